/*
 * Draws a string inside a clipped box with optional scrolling and letter-by-letter reveal, all
 * through one static font Sprite shared by every instance and by the static helpers. setText
 * measures the string and resets the scroll offsets; each updateScroll call moves the offset after
 * a 2 second pause and reveals one more character; paint clips to the box and draws the current
 * slice. Palette choices made through setFontSize or drawText stay on the shared font, so later
 * draws that set no palette use whatever was set last.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import javax.microedition.lcdui.Graphics;

public class ScrollText {

    private String text;           // 待显示的文本
    private int x;                 // 显示区域左上角 X
    private int y;                 // 显示区域左上角 Y
    private int boxWidth;          // 显示区域宽度
    private int boxHeight;         // 显示区域高度
    private int mode;              // 滚动模式 (1=上滚,2=下滚,3=左滚,4=右滚)
    private int scrollStep;        // 每次滚动的像素步长
    private int alignFlags;        // 对齐方式标志
    private long lastScrollTime;   // 上次滚动时间
    private int textHeight;        // 文本总高度
    private int lineWidth;         // 单行文本总宽度
    private int textLength;        // 文本字符串长度
    private int scrollX = 0;       // 水平滚动偏移
    private int scrollY = 0;       // 垂直滚动偏移
    private int visibleChars = 0;  // 已显示的字符数
    private boolean enabled = false;
    private short[] charWidths;    // 换行信息

    /**
     * Values are grouped in pairs and handed unchanged to font.setFontParams by loadFont.
     */
    private static int[] palette = {
            16777215, 0,
            16711680, 0,
            65280, 0,
            65535, 0,
            16776960, 0,
            15728782, 16777215,
            15885601, 0,
            16777215, -1,
            16711680, -1,
            65280, -1,
            255, -1,
            16776960, -1,
            8388736, -1,
            15885601, -1,
            8355711, 0,
            0, 16777215,
            15466636, 16777215,
            16225308, 0,
            16225308, -1
    };
    /**
     * Shared by all instances and static helpers, so its palette and spacing settings carry over
     * between calls.
     */
    private static Sprite font = new Sprite();

    // =========== 初始化和配置 ===========

    public static ScrollText create(String text, int x, int y, int width, int height, int mode, int scrollStep, int alignFlags) {
        ScrollText scrollText = new ScrollText();
        scrollText.setLayout(x, y, width, height, mode, scrollStep, alignFlags);
        scrollText.setText(text);
        return scrollText;
    }

    // 查询方法

    public final boolean isFullyShown() {
        return visibleChars >= textLength;
    }

    public final void showAll() {
        visibleChars = textLength;
    }

    public final void hideAll() {
        visibleChars = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setLayout(int x, int y, int width, int height, int mode, int scrollStep, int alignFlags) {
        this.x = x;
        this.y = y;
        this.boxWidth = width;
        this.boxHeight = height;
        this.mode = mode;
        this.scrollStep = scrollStep;
        this.alignFlags = alignFlags;
    }

    // 设置要滚动的文本
    public final void setText(String text) {
        this.text = text;
        this.textLength = text.length();
        this.scrollX = 0;
        this.scrollY = 0;
        // 非水平滚动模式需要换行计算
        if (mode != 3 && mode != 4) {
            short[] wraps = font.wrapText(this.text, boxWidth);
            charWidths = new short[wraps.length];
            // Copied so that charWidths is a separate array from the one wrapText returned.
            System.arraycopy(wraps, 0, charWidths, 0, wraps.length);
            // 计算文本高度
            textHeight = font.getFontHeight(charWidths[0]);
            new StringBuffer().append("文本高度：").append(textHeight);
        }
        // 获取单行文本宽度
        font.getFontWidth(this.text, null);
        lineWidth = Sprite.lastTextWidth;
        lastScrollTime = GameCanvas.now;
        // New text is shown in full at once; the reveal effect applies only after hideAll.
        showAll();
    }

    public final String getText() {
        return text;
    }

    // =========== 核心每帧更新 ===========
    public final void updateScroll() {
        switch (mode) {
            case 1: // 向上滚动
                // Scrolling happens only when the content overflows the box, and only once more
                // than 2000 ms have passed since setText. With boxHeight 40, textHeight 100 and
                // step 2, scrollY falls by 2 per call; once it drops below -100 it is reset to 40
                // so the text re-enters from the bottom.
                if (textHeight > boxHeight) {
                    if (scrollY + textHeight < 0) {
                        scrollY = boxHeight;
                    }
                    if (GameCanvas.now - lastScrollTime > 2000L) {
                        scrollY -= scrollStep;
                    }
                }
                break;
            case 2: // 向下滚动
                if (textHeight > boxHeight) {
                    if (scrollY - textHeight > 0) {
                        scrollY = -textHeight;
                    }
                    if (GameCanvas.now - lastScrollTime > 2000L) {
                        scrollY += scrollStep;
                    }
                }
                break;
            case 3: // 向左滚动
                // Horizontal modes wrap the same way using lineWidth and boxWidth, re-entering
                // from the opposite edge.
                if (lineWidth > boxWidth) {
                    if (scrollX + lineWidth < 0) {
                        scrollX = boxWidth;
                    }
                    if (GameCanvas.now - lastScrollTime > 2000L) {
                        scrollX -= scrollStep;
                    }
                }
                break;
            case 4: // 向右滚动
                if (lineWidth > boxWidth) {
                    if (scrollX - lineWidth > 0) {
                        scrollX = -lineWidth;
                    }
                    if (GameCanvas.now - lastScrollTime > 2000L) {
                        scrollX += scrollStep;
                    }
                }
                break;
        }
        // 逐字显示
        if (!isFullyShown()) {
            visibleChars++;
        }
    }

    // 在屏幕上绘制滚动文本
    public final void paint() {
        int clipMargin = 0;
        // 根据滚动模式计算裁剪边距
        switch (mode) {
            case 1: // 向上
                clipMargin = 2;
                break;
        }
        // 设置裁剪区域
        int clipX = x;
        int clipY = y + clipMargin;
        int clipW = boxWidth;
        // Mode 1 shrinks the clip by 2 px at top and bottom and shifts the text down by the same
        // margin.
        int clipH = boxHeight - (clipMargin << 1);
        Graphics g = GameCanvas.graphics;
        g.setClip(clipX, clipY, clipW, clipH);
        // 计算偏移坐标
        int textX = x + scrollX;
        int textY = y + scrollY + clipMargin;
        // These bits match the javax.microedition.lcdui.Graphics anchors HCENTER 1, VCENTER 2,
        // RIGHT 8 and BOTTOM 32; right and bottom take precedence over centring.
        if ((alignFlags & 8) != 0) {
            // 右对齐
            textX += boxWidth;
        } else if ((alignFlags & 1) != 0) {
            // 中间对齐
            textX += boxWidth >> 1;
        }
        // The vertical-centre branch recomputes textY from y, so it drops clipMargin.
        if ((alignFlags & 32) != 0) {
            // 底部对齐
            textY += boxHeight;
        } else if ((alignFlags & 2) != 0) {
            // 垂直居中
            textY = y + scrollY + (boxHeight >> 1);
        }
        // 根据模式绘制文本
        if (mode == 3 || mode == 4) {
            // 水平滚动模式：单行绘制
            font.drawFixedFontTextAlignedGeo(GameCanvas.graphics, getVisibleText(), textX, textY, alignFlags, true);
        } else {
            // 垂直滚动模式：多行换行绘制
            font.cellSpacing = 2;
            font.drawWrapped(GameCanvas.graphics, getVisibleText(), charWidths, textX, textY, 0, 0xFFFFFFFF, alignFlags, -1);
            font.updateSpacing();
        }
        // 恢复裁剪区域
        GameCanvas.graphics.setClip(0, 0, 176, 208);
    }

    // 返回当前应显示的文本（支持逐字显示效果）
    private String getVisibleText() {
        if (isFullyShown()) {
            return text;
        }
        // 用空字符填充未显示部分，保持文本长度不变
        StringBuffer sb = new StringBuffer();
        // Padding with NUL characters keeps the string at textLength characters, so the wrap
        // offsets computed from the full text still index into it; for "Hello" with visibleChars 2
        // this gives "He" plus three NULs.
        sb.append(text.substring(0, visibleChars));
        sb.setLength(textLength);
        return sb.toString();
    }

    public final int getTextHeight() {
        return textHeight;
    }

    // =========== 静态工具方法 ===========

    public static void setFontSize(int fontIndex) {
        font.setPalette(fontIndex);
    }

    public static void loadFont(String fontPath) {
        font.loadFont(fontPath);
        font.setFontParams(palette);
    }

    public static void drawTextAt(Graphics g, String text, int x, int y, int alignFlags) {
        font.drawFixedFontTextAlignedGeo(g, text, x, y, alignFlags, true);
    }

    public static void drawText(Graphics g, String text, int fontIndex, int x, int y, int alignFlags) {
        font.setPalette(fontIndex);
        font.drawFixedFontTextAlignedGeo(g, text, x, y, alignFlags, true);
    }

    public static void drawTextWrapped(Graphics g, String text, int fontIndex, int x, int y, int maxWidth, int color, int lineSpacing, int backColor) {
        short[] wraps = font.wrapText(text, maxWidth);
        font.setPalette(fontIndex);
        font.drawWrapped(g, text, wraps, x, y, 0, -1, 3, -1);
    }
}
