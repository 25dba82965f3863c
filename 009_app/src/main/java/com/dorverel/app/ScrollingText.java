/*
 * Displays a string inside a clipped box and can scroll it in one of four directions or reveal it
 * one character at a time. setText or updateText measures the text through the shared static
 * renderer, update advances the scroll offset and reveal count once per call, and draw paints the
 * visible part at the current offset. Horizontal modes measure the whole text's width, and all
 * other modes wrap the text to the box width. The renderer's font, size and palette are static, so
 * they are shared by every instance and by the static draw helpers.
 */
package com.dorverel.app;

import engine.GameCanvasBase;
import engine.SpriteImage;
import javax.microedition.lcdui.Graphics;

/**
 * 滚动文本：支持水平/垂直滚动、逐字显示与强制滚动。
 */
public class ScrollingText {

    private String text;
    private int textLength;

    private int x;
    private int y;
    private int width;
    private int height;

    private int offsetX = 0;
    private int offsetY = 0;

    private int scrollMode;
    private int scrollStep;
    private int align;

    private long lastTime;
    private int visibleCount = 0;

    /**
     * Wrapped glyph data for non-horizontal modes, copied from the renderer's result; draw passes
     * it with the text to drawGlyphs.
     */
    private short[] glyphs;
    /**
     * Value of renderer.glyphWidth for the first wrapped entry; the vertical scroll modes compare
     * it with the box height.
     */
    private int firstCharWidth;
    private int textWidthTotal;

    /**
     * When true, the text scrolls even if it fits inside the box.
     */
    private boolean forced = false;

    /**
     * One renderer is shared by all instances, so a size change made anywhere affects every later
     * measurement and draw.
     */
    public static SpriteImage renderer = new SpriteImage();

    static final int SCROLL_UP = 1;
    static final int SCROLL_DOWN = 2;
    static final int SCROLL_LEFT = 3;
    static final int SCROLL_RIGHT = 4;
    private static int[] palette = { 0xffffff, 0, 0xff0000, 0, 0x00ff00, 0, 0x00ffff, 0,
            0xffff00, 0, 0xf0008e, 0xffffff, 0xf26521, 0, 0xffffff, 0xffffffff, 0xff0000, 0xffffffff,
            0x00ff00, 0xffffffff, 0x0000ff, 0xffffffff, 0xffff00, 0xffffffff, 0x800080, 0xffffffff, 0xf26521, 0xffffffff,
            0x7f7f7f, 0, 0, 0xffffff, 0xec008c, 0xffffff,
            0xf7941c, 0, 0xf7941c, 0xffffffff };

    /**
     * setLayout must run before setText, because setText reads scrollMode and width to choose
     * between wrapping and width measurement.
     */
    public static ScrollingText create(String text, int x, int y, int w, int h, int smode, int sstep,
            int align) {
        ScrollingText st = new ScrollingText();
        st.setLayout(x, y, w, h, smode, sstep, align);
        st.setText(text);
        return st;
    }

    public final boolean isFullyShown() {
        // The reveal is complete once visibleCount reaches the text length; an empty string counts
        // as fully shown at once.
        if (visibleCount >= textLength) return true;
        else return false;
    }

    public final void showAll() {
        visibleCount = textLength;
    }

    public final void hideAll() {
        visibleCount = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setLayout(int x, int y, int w, int h, int smode, int sstep, int align) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.scrollMode = smode;
        this.scrollStep = sstep;
        this.align = align;
    }

    /**
     * Resets both offsets and restarts the two-second scroll delay; text must not be null.
     */
    public final void setText(String text) {
        this.text = text;
        this.textLength = this.text.length();
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.scrollMode != SCROLL_LEFT && this.scrollMode != SCROLL_RIGHT) {
            // Only modes other than left and right wrap, so an unknown scrollMode is also treated
            // as vertical.
            short[] wrapped = renderer.wrap(this.text, this.width);
            this.glyphs = new short[wrapped.length];
            System.arraycopy(wrapped, 0, this.glyphs, 0, wrapped.length);
            // Needs wrap to return at least one entry, or indexing fails.
            this.firstCharWidth = renderer.glyphWidth(this.glyphs[0]);
            new StringBuffer().append("文本高度：").append(this.firstCharWidth);
        }
        renderer.layout(this.text, null);
        // The width of the whole text is read from the static lastWidth that the preceding layout
        // call sets, so the two calls must stay together.
        this.textWidthTotal = SpriteImage.lastWidth;
        this.lastTime = GameCanvasBase.currentTime;
        showAll();
    }

    /**
     * Unlike setText, this keeps the current offsets and lastTime, so a scroll that is already
     * running continues without a new delay.
     */
    public final void updateText(String text) {
        this.text = text;
        this.textLength = this.text.length();
        if (this.scrollMode != SCROLL_LEFT && this.scrollMode != SCROLL_RIGHT) {
            short[] tt = renderer.wrap(this.text, this.width);
            this.glyphs = new short[tt.length];
            System.arraycopy(tt, 0, this.glyphs, 0, tt.length);
            this.firstCharWidth = renderer.glyphWidth(this.glyphs[0]);
        }
        renderer.layout(this.text, null);
        this.textWidthTotal = SpriteImage.lastWidth;
        showAll();
    }

    public final String getText() {
        return this.text;
    }

    public final void setForced(boolean f) {
        this.forced = f;
    }

    /**
     * Meant to be called once per frame; each call moves the offset by scrollStep after the
     * two-second delay, and it wraps the text back to the far side once the text has fully left
     * the box.
     */
    public final void update() {
        switch (scrollMode) {
        case SCROLL_UP:
            if (this.firstCharWidth > this.height || this.forced) {
                // For example, with height 40, extent 100 and step 2, offsetY falls by 2 each call
                // until it passes -100, then jumps to 40 so the text enters again from below.
                if (this.offsetY + this.firstCharWidth < 0) {
                    this.offsetY = this.height;
                }
                // lastTime is set only by setText, so scrolling starts 2000 ms after the last
                // setText.
                if (GameCanvasBase.currentTime - this.lastTime > 2000L) {
                    this.offsetY -= this.scrollStep;
                }
            }
            break;

        case SCROLL_DOWN:
            if (this.firstCharWidth > this.height || this.forced) {
                if (this.offsetY - this.firstCharWidth > 0) {
                    this.offsetY = -this.firstCharWidth;
                }
                if (GameCanvasBase.currentTime - this.lastTime > 2000L) {
                    this.offsetY += this.scrollStep;
                }
            }
            break;

        case SCROLL_LEFT:
            if (this.textWidthTotal > this.width || this.forced) {
                if (this.offsetX + this.textWidthTotal < 0) {
                    this.offsetX = this.width;
                }
                if (GameCanvasBase.currentTime - this.lastTime > 2000L) {
                    this.offsetX -= this.scrollStep;
                }
            }
            break;

        case SCROLL_RIGHT:
            if (this.textWidthTotal > this.width || this.forced) {
                if (this.offsetX - this.textWidthTotal > 0) {
                    this.offsetX = -this.textWidthTotal;
                }
                if (GameCanvasBase.currentTime - this.lastTime > 2000L) {
                    this.offsetX += this.scrollStep;
                }
            }
        }
        // Typewriter reveal: after hideAll, each update shows one more character until all are
        // shown.
        if (!isFullyShown()) this.visibleCount++;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setOffsetX(int ox) {
        this.offsetX = ox;
    }

    public final void draw() {
        int yaddMore = 0;
        switch (scrollMode) {
        case SCROLL_UP:
            // When scrolling up, the clip is inset by 2 pixels at the top and bottom.
            yaddMore = 2;
            break;

        default:
            break;

        }
        GameCanvasBase.graphics.setClip(this.x, y + yaddMore, this.width, this.height
                - (yaddMore << 1));
        int drawx = this.x + offsetX;
        int drawy = y + offsetY + yaddMore;
        if ((this.align & Graphics.RIGHT) != 0) {
            drawx += this.width;
        }
        else if ((this.align & Graphics.HCENTER) != 0) {
            drawx += this.width >> 1;
        }
        if ((this.align & Graphics.BOTTOM) != 0) {
            drawy += height;
        }
        else if ((this.align & Graphics.VCENTER) != 0) {
            // Vertical centring recomputes drawy from y, so it drops the 2-pixel inset that was
            // added above.
            drawy = y + offsetY + (height >> 1);
        }
        if (scrollMode == SCROLL_LEFT || scrollMode == SCROLL_RIGHT) {
            renderer.drawString(GameCanvasBase.graphics, getVisibleText(), drawx, drawy,
                    this.align, true);
        }
        else {
            // Vertical modes draw through the wrapped glyph path and flush the renderer
            // afterwards.
            renderer.mode = 2;
            renderer.drawGlyphs(GameCanvasBase.graphics, getVisibleText(), this.glyphs, drawx,
                    drawy, 0, -1, this.align, -1);
            renderer.flush();
        }
        // Restores a fixed 240 by 320 clip instead of the clip that was active before.
        GameCanvasBase.graphics.setClip(0, 0, 240, 320);
    }

    private String getVisibleText() {
        if (this.isFullyShown()) {
            return this.text;
        }
        // 未显示的部分以空字符补足原长度
        StringBuffer SB = new StringBuffer();
        SB.append(text.substring(0, this.visibleCount));
        SB.setLength(this.textLength);
        return SB.toString();
    }

    public final int getFirstCharWidth() {
        return this.firstCharWidth;
    }

    public final int getTextWidthTotal() {
        return textWidthTotal;
    }

    // 字符串处理
    public static void setFontSize(int offsetSize) {
        renderer.setSize(offsetSize);
    }

    /**
     * Also installs the class palette on the shared renderer.
     */
    public static void loadFont(String ranger) {
        renderer.setFont(ranger);
        renderer.setPalette(palette);
    }

    /**
     * 设置为 fontsize 大小的字体 并绘制文本
     */
    public static void drawWithSize(Graphics g, String text, int fontsize, int x, int y, int anchor) {
        // The size stays set on the shared renderer after this call returns.
        renderer.setSize(fontsize);
        renderer.drawString(g, text, x, y, anchor, true);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        renderer.drawString(g, text, x, y, anchor, true);
    }

    public static void drawWrapped(Graphics g, String text, int fontsize, int x, int y, int width,
            int lineH, int maxLines, int anchor) {
        renderer.setSize(fontsize);
        // Wraps to the given width and draws the glyphs at x and y with the given anchor.
        short[] tt = renderer.wrap(text, width);
        renderer.drawGlyphs(g, text, tt, x, y, 0, -1, anchor, -1);
    }

}
