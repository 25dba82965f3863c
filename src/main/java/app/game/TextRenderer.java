package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    private BitmapFont font;
    private int[] glyphData = null;
    private int offsetX;
    private int clipBottom;
    private boolean useCache = false;
    private static int savedColorIndex;
    private int colorCount;
    private int colorIndex;
    private static int maxLineWidth;
    private static int totalHeight;
    private int fontHeight;
    private int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private boolean underline = false;
    private boolean shadow = false;
    private static short[] breakBuffer;
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private static int rangeLimit = -1;
    private int[] colors;
    private static boolean escapesDisabled = false;

    public TextRenderer(String fontName, int[] colorValues) {
        this.useCache = true;
        this.font = new BitmapFont(fontName);
        if (this.useCache) {
            this.spaceWidth = 6;
            this.font.spaceWidth = this.spaceWidth;
        } else {
            this.spaceWidth = 6;
        }
        if (this.useCache) {
            this.fontHeight = this.font.getCharHeight();
        } else {
            this.fontHeight = 19;
        }
        this.lineSpacing = this.fontHeight >> 2;
        if (this.useCache) {
            this.charSpacing = 1;
        } else {
            this.charSpacing = 1;
        }
        this.offsetX = 0;
        this.clipBottom = GameEngine.getScreenHeight();
        if (this.useCache) {
            this.colors = colorValues;
            this.colorCount = this.colors.length >> 1;
        }
        initCache();
    }

    public final void clearCache() {
        if (this.useCache && this.font != null) {
            BitmapFont.cacheSize = 250;
            if (BitmapFont.cacheImages != null) {
                for (int index = BitmapFont.cacheImages.length - 1; index >= 0; index--) {
                    BitmapFont.cacheImages[index] = null;
                }
            }
            if (BitmapFont.cacheKeys != null) {
                for (int index = BitmapFont.cacheKeys.length - 1; index >= 0; index--) {
                    BitmapFont.cacheKeys[index] = 0;
                }
            }
            BitmapFont.cacheChars = null;
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < 250; index++) {
                buffer.append(" ");
            }
            BitmapFont.cacheChars = buffer.toString();
        }
    }

    private void drawChar(Graphics graphics, char ch, int x, int y) {
        graphics.setFont(null);
        int shadowColor;
        if ((shadowColor = ((int[]) null)[(this.colorIndex << 1) + 1]) >= 0) {
            graphics.setColor(shadowColor);
            graphics.drawChar(ch, x, y - 1, 0);
        }
        graphics.setColor(((int[]) null)[this.colorIndex << 1]);
        graphics.drawChar(ch, x - 1, y - 2, 0);
    }

    private void initCache() {
        BitmapFont.cacheSize = 250;
        BitmapFont.cacheImages = new Image[250];
        BitmapFont.cacheKeys = new int[250];
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < 250; index++) {
            buffer.append(" ");
        }
        BitmapFont.cacheChars = buffer.toString();
        BitmapFont.cacheIndex = 0;
        BitmapFont.cachedCount = 0;
    }

    public static final int getMaxLineWidth() {
        return maxLineWidth;
    }

    public static final int getTotalHeight() {
        return totalHeight;
    }

    public final int getLineSpacing() {
        return this.lineSpacing;
    }

    public final void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public final int getFontHeight() {
        return this.fontHeight;
    }

    public final int getHeight() {
        return this.fontHeight;
    }

    public final int getHeightOfLines(int lines) {
        return (lines * this.fontHeight) + ((lines - 1) * this.lineSpacing);
    }

    public final int countLinesFitting(int height) {
        return height / (this.fontHeight + this.lineSpacing);
    }

    // Result layout: [0] = line count, then pairs of (end index, line width) per line.
    public final short[] computeLineBreaks(String text, int maxWidth) {
        if (breakBuffer == null) {
            breakBuffer = new short[300];
        }
        int length = text.length();
        short lineWidth = 0;
        short count = 1;
        for (int index = 0; index < length; index++) {
            char ch;
            if ((ch = text.charAt(index)) == '\n') {
                short[] buffer = breakBuffer;
                short next = (short) (count + 1);
                buffer[count] = (short) index;
                short[] buffer1 = breakBuffer;
                count = (short) (next + 1);
                buffer1[next] = lineWidth;
                lineWidth = 0;
            } else if (ch == '\\') {
                index++;
                char ch1;
                if ((ch1 = text.charAt(index)) == 'n') {
                    short[] buffer = breakBuffer;
                    short next = (short) (count + 1);
                    buffer[count] = (short) (index + 1);
                    short[] buffer1 = breakBuffer;
                    count = (short) (next + 1);
                    buffer1[next] = lineWidth;
                    lineWidth = 0;
                }
            } else {
                int charWidth = charWidth2(ch);
                if ((lineWidth += charWidth + this.charSpacing) > maxWidth) {
                    short[] buffer = breakBuffer;
                    short next = (short) (count + 1);
                    buffer[count] = (short) index;
                    short[] buffer1 = breakBuffer;
                    count = (short) (next + 1);
                    int trimmed = lineWidth - charWidth2(ch);
                    buffer1[next] = (short) (trimmed - this.charSpacing);
                    lineWidth = 0;
                    index--;
                }
            }
        }
        short[] buffer = breakBuffer;
        short next = (short) (count + 1);
        buffer[count] = (short) length;
        short[] buffer1 = breakBuffer;
        short end = (short) (next + 1);
        buffer1[next] = lineWidth;
        breakBuffer[0] = (short) (end >> 1);
        return breakBuffer;
    }

    public final void drawLines(Graphics graphics, String text, short[] lineInfo, int x, int y, int firstLine, int lineCount, int flags) {
        int unused = -1;
        int flagBits = flags;
        int lines = lineCount;
        int first = firstLine;
        int py = y;
        int px = x;
        short[] lineData = lineInfo;
        String str = text;
        Graphics g = graphics;
        int length = str.length();
        short totalLines = lineData[0];
        int fontHeight = this.fontHeight;
        if (lines == -1) {
            lines = totalLines;
        }
        if (first + lines > totalLines) {
            lines = totalLines - first;
        }
        int lineStep = fontHeight + this.lineSpacing;
        if ((flagBits & 0x20) != 0) {
            py -= lineStep * (lines - 1);
        } else if ((flagBits & 2) != 0) {
            py -= lineStep * (lines - 1) >> 1;
        }
        savedColorIndex = this.colorIndex;
        int lineIdx = 0;
        for (int line = first; line < totalLines && lineIdx <= lines - 1; line++, lineIdx++) {
            rangeStart = line > 0 ? (int) lineData[(line - 1 << 1) + 1] : 0;
            rangeEnd = lineData[(line << 1) + 1];
            if (rangeStart < length && str.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int lx = px;
            int ly = py + lineIdx * lineStep;
            if ((flagBits & 0x2b) != 0) {
                if ((flagBits & 8) != 0) {
                    lx = px - lineData[line + 1 << 1];
                } else if ((flagBits & 1) != 0) {
                    lx = px - (lineData[line + 1 << 1] >> 1);
                }
                if ((flagBits & 0x20) != 0) {
                    if (this.useCache) {
                        ly -= this.fontHeight;
                    } else {
                        ly -= this.fontHeight;
                    }
                } else if ((flagBits & 2) != 0) {
                    if (this.useCache) {
                        ly -= this.fontHeight >> 1;
                    } else {
                        ly -= this.fontHeight >> 1;
                    }
                }
            }
            drawText(g, str, lx, ly, 0, false);
        }
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        setColorIndex(savedColorIndex);
    }

    public final void measureText(String text) {
        measure(text, null);
    }

    // Stores the result in maxLineWidth and totalHeight.
    public final void measure(String text, char[] chars) {
        if (text == null && chars == null) {
            return;
        }
        maxLineWidth = 0;
        totalHeight = this.fontHeight;
        int width = 0;
        int hasText = text != null ? 1 : 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end;
        if (hasText != 0) {
            end = rangeEnd >= 0 ? rangeEnd : text.length();
        } else {
            end = rangeEnd >= 0 ? rangeEnd : chars.length;
        }
        boolean shadowOn = this.shadow;
        for (int idx = start; idx < end; idx++) {
            char c;
            if ((c = hasText != 0 ? text.charAt(idx) : chars[idx]) == '\\') {
                idx++;
                if (!escapesDisabled && (hasText != 0 ? text.charAt(idx) : chars[idx]) == '^') {
                    shadowOn = !shadowOn;
                }
                if ((hasText != 0 ? text.charAt(idx) : chars[idx]) == 'n') {
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                    width = 0;
                    int total = totalHeight;
                    int spacing = this.lineSpacing;
                    totalHeight = total + (spacing + this.fontHeight);
                }
            } else {
                if (c <= ' ') {
                    if (c == ' ' || this.useCache && c == '|') {
                        if (c == ' ') {
                            width += this.spaceWidth;
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += this.spaceWidth;
                        continue;
                    }
                    if (c == '\n') {
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        width = 0;
                        int total = totalHeight;
                        int spacing = this.lineSpacing;
                        totalHeight = total + (spacing + this.fontHeight);
                        continue;
                    }
                    if (c == '\u0001') {
                        idx++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    idx++;
                }
                int charW = charWidth2(hasText != 0 ? (int) text.charAt(idx) : (int) chars[idx]);
                width += charW + this.charSpacing;
                if (shadowOn) {
                    width++;
                }
            }
        }
        if (width > maxLineWidth) {
            maxLineWidth = width;
        }
        if (maxLineWidth > 0) {
            maxLineWidth -= this.charSpacing;
        }
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int flags) {
        drawText(graphics, text, x, y, flags, true);
    }

    // Escapes: "\_" toggles underline, "\^" toggles double-drawn glyphs, "\n" breaks the line, "\<digit>" selects a colour.
    private void drawText(Graphics graphics, String text, int x, int y, int flags, boolean saveColor) {
        boolean saveColors = saveColor;
        int alignFlags = flags;
        int baseY = y;
        int baseX = x;
        Object unused = null;
        String str = text;
        Graphics g = graphics;
        GameEngine.logEvent("DrawString");
        if (str != null) {
            int top = baseY;
            int hasText = str != null ? 1 : 0;
            measure(str, null);
            if ((alignFlags & 0x2b) != 0) {
                if ((alignFlags & 8) != 0) {
                    baseX -= maxLineWidth;
                } else if ((alignFlags & 1) != 0) {
                    baseX -= maxLineWidth >> 1;
                }
                if ((alignFlags & 0x20) != 0) {
                    top -= totalHeight;
                } else if ((alignFlags & 2) != 0) {
                    top -= totalHeight >> 1;
                }
            }
            int cx = baseX;
            int cy = top;
            if (saveColors) {
                savedColorIndex = this.colorIndex;
            }
            int startIdx = rangeStart >= 0 ? rangeStart : 0;
            int endIdx;
            if (hasText != 0) {
                endIdx = rangeEnd >= 0 ? rangeEnd : str.length();
            } else {
                endIdx = rangeEnd >= 0 ? rangeEnd : ((Object[]) null).length;
            }
            if (rangeLimit >= 0 && endIdx > rangeLimit) {
                endIdx = rangeLimit;
            }
            BitmapFont font = this.font;
            int bottom = this.clipBottom;
            boolean underlineOn = this.underline;
            boolean shadowOn = this.shadow;
            boolean cached = this.useCache;
            for (int idx = startIdx; idx < endIdx; idx++) {
                char c;
                if ((c = hasText != 0 ? str.charAt(idx) : ((char[]) null)[idx]) == '\\') {
                    idx++;
                    if (!escapesDisabled) {
                        char c1;
                        if ((c1 = hasText != 0 ? str.charAt(idx) : ((char[]) null)[idx]) == '_') {
                            underlineOn = this.underline = !underlineOn;
                        } else if (c1 == '^') {
                            shadowOn = this.shadow = !shadowOn;
                        } else if (c1 == 'n') {
                            cx = baseX;
                            int spacing = this.lineSpacing;
                            cy += spacing + this.fontHeight;
                        } else {
                            setColorIndex((c1 & 0xff) - 48);
                        }
                    }
                } else if (c <= ' ') {
                    if (!cached || c != '|') {
                        if (c == ' ') {
                            if (underlineOn) {
                                if (cached) {
                                    int ux = cx + ((this.spaceWidth - charWidth2(95)) >> 1);
                                    if (cy >= 0 && cy <= bottom) {
                                        font.drawChar(g, '_', ux, cy);
                                    }
                                } else {
                                    int ux = cx + ((this.spaceWidth - charWidth2(95)) >> 1);
                                    if (cy >= 0 && cy <= bottom) {
                                        drawChar(g, '_', ux, cy);
                                    }
                                }
                            }
                            cx += this.spaceWidth;
                        } else if (c == '\n') {
                            cx = baseX;
                            int spacing = this.lineSpacing;
                            cy += spacing + this.fontHeight;
                        }
                    }
                } else {
                    if (cached) {
                        if (cy >= 0 && cy <= bottom) {
                            font.drawChar(g, hasText != 0 ? str.charAt(idx) : ((char[]) null)[idx], cx, cy);
                        }
                    } else if (cy >= 0 && cy <= bottom) {
                        drawChar(g, hasText != 0 ? str.charAt(idx) : ((char[]) null)[idx], cx, cy);
                    }
                    if (underlineOn) {
                        if (cached) {
                            int ux = cx + ((charWidth2(hasText != 0 ? (int) str.charAt(idx) : (int) ((char[]) null)[idx]) - charWidth2(95)) >> 1);
                            if (cy >= 0 && cy <= bottom) {
                                font.drawChar(g, '_', ux, cy);
                            }
                        } else {
                            int ux = cx + ((charWidth2(hasText != 0 ? (int) str.charAt(idx) : (int) ((char[]) null)[idx]) - charWidth2(95)) >> 1);
                            if (cy >= 0 && cy <= bottom) {
                                drawChar(g, '_', ux, cy);
                            }
                        }
                    }
                    if (shadowOn) {
                        cx++;
                        if (cached) {
                            if (cy >= 0 && cy <= bottom) {
                                font.drawChar(g, hasText != 0 ? str.charAt(idx) : ((char[]) null)[idx], cx, cy);
                            }
                        } else if (cy >= 0 && cy <= bottom) {
                            drawChar(g, hasText != 0 ? str.charAt(idx) : ((char[]) null)[idx], cx, cy);
                        }
                    }
                    cx += charWidth2(hasText != 0 ? (int) str.charAt(idx) : (int) ((char[]) null)[idx]) + this.charSpacing;
                }
            }
            if (saveColors) {
                setColorIndex(savedColorIndex);
            }
            GameEngine.initHook();
            return;
        }
    }

    private final int charWidth2(int code) {
        if (this.useCache) {
            return this.font.getCharWidth((char) code);
        }
        return ((Font) null).charWidth((char) code);
    }

    public final void setColorIndex(int index) {
        if (index < this.colorCount && index >= 0) {
            this.colorIndex = index;
        } else {
            this.colorIndex = 0;
            return;
        }
        int idx = this.colorIndex;
        BitmapFont font = this.font;
        int[] colorArray = this.colors;

        if (this.useCache && font != null && colorArray != null) {
            if ((idx << 1) + 1 < colorArray.length) {
                font.setStyleId(idx);
                font.setColor(colorArray[idx << 1]);
                font.setSecondaryColor(colorArray[(idx << 1) + 1]);
            }
        }
    }

    public static void setEscapesEnabled(boolean enabled) {
        escapesDisabled = !enabled;
    }
}
