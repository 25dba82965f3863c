/*
 * Wraps text at character boundaries for MIDP screens. changLine measures how many characters of
 * the remaining text fit in one line, and ajustDrawString repeatedly cuts off that many, draws the
 * lines below one another and stops drawing at lastY.
 */
package com.dorrevik.j2me.smspack.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextAjust {
    /**
     * Returns the length of the next line. That is either the index just after a '\n', which the
     * caller drops when drawing, or the index of the first character that would overflow
     * lineWidth. A result of 0 means the rest fits on one line with no newline.
     */
    public static int changLine(String str, Font font, int lineWidth) {
        int wd = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '\n') {
                return i + 1;
            }
            wd += font.charWidth(ch);
            if (wd > lineWidth) {
                return i;
            }
        }
        return 0;
    }

    public static int getStringWidth(String str, Font font) {
        int wd = 0;
        
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            wd += font.charWidth(ch);
        }
        
        return wd;
    }

    /**
     * @param startIndex 从第是几行开始显示，为0就是从第一行开始
     * @return 含两项的长度为2的数组，第一项是返回最后一行的y值，第二项是返回有多少行看不见
     */
    public static int[] ajustDrawString(Graphics g, String strText, Font font,
            int lineWidth, int lastY, int startIndex, int x, int y, int yDis) {
        // Lines before startIndex are consumed without moving y, and MIDP treats anchor 0 as
        // TOP|LEFT. The returned y is where the next line would start, except after the final
        // piece, which is drawn without advancing y.
        int currentInd = 0, hiddenIndex = 0;
        while (true) {
            int nPos = changLine(strText, font, lineWidth);
            if (nPos == 0) {
                if (currentInd >= startIndex && y < lastY) {
                    g.drawString(strText, x, y, 0);
                }
                ++currentInd;
                break;
            }
            String subStr;
            if (strText.charAt(nPos - 1) == '\n') {
                subStr = strText.substring(0, nPos - 1);
            } else {
                subStr = strText.substring(0, nPos);
            }
            if (currentInd >= startIndex && y < lastY) {
                g.drawString(subStr, x, y, 0);
                y += font.getHeight() + yDis;
            }
            if (y >= lastY) {
                ++hiddenIndex;
            }
            ++currentInd;
            strText = strText.substring(nPos, strText.length());
        }

        return new int[] { y, hiddenIndex };
    }
}
