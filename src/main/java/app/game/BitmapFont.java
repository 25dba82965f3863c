/*
 * Loads a bitmap font from a resource and draws its characters onto a Graphics. The loader fills
 * chars, widths, glyphOffsets and bitmapData, which renderGlyph later indexes. Drawing either
 * decodes a glyph into an ARGB buffer each time, or goes through a static image cache shared by
 * every instance. The cache path is used only when cacheSize is positive and the static
 * cacheImages, cacheKeys and cacheChars have been set up elsewhere. Colors from setColor and
 * setSecondaryColor take effect when a glyph is decoded.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    // Replaces the color bits of drawn pixels unless its alpha is fully opaque
    private int tintColor = 0xFF000000;

    // Glyph data arrays
    private char[] chars;
    private byte[] widths;
    private byte[] bitmapData;
    /**
     * Holds charCount+1 entries: glyph i occupies bitmapData from glyphOffsets[i] up to, but not
     * including, glyphOffsets[i+1].
     */
    private int[] glyphOffsets;
    /**
     * A scratch buffer reused by every draw, sized 2*charHeight*charHeight, so a glyph fits only
     * if its width is at most 2*charHeight.
     */
    private int[] pixels;
    private String charset;

    // Style properties
    private int color;
    private int secondaryColor;
    private boolean hasSecondaryColor;
    public int spaceWidth;

    // Font metrics
    private int charCount;
    private int bitDepth;
    private int charHeight;

    // Internal bit manipulation shifts and masks
    private int rowShift;
    private int pixelMask;
    private int bitShift;
    private int valueMask;

    // State flag
    private boolean loaded = false;

    // Glyph render cache
    public static int cacheSize = 0;
    public static int cacheIndex;
    public static Image[] cacheImages;
    public static int[] cacheKeys;
    /**
     * Holds one character per slot, parallel to cacheKeys and cacheImages, so that indexOf on it
     * locates a slot.
     */
    public static String cacheChars;
    public static int cachedCount = 0;

    private static int instanceCount = 0;
    private int instanceId;
    private int styleId;
    private boolean dirty = false;

    public BitmapFont() {
        instanceCount++;
        instanceId = instanceCount;
    }

    public BitmapFont(String path) {
        instanceCount++;
        instanceId = instanceCount;
        loadFont(path);
    }

    private boolean loadFont(String path) {
        color = 0xFF000000;
        secondaryColor = 0xFF000000;
        hasSecondaryColor = true;
        bitDepth = 1;
        spaceWidth = 6;

        // This runs outside the try, so an empty path throws StringIndexOutOfBoundsException
        // instead of returning false.
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }

        try {
            InputStream in = GameEngine.getResourceStream(path);
            if (in == null) {
                String dbg = "!!!Error!!! Can't load bitmap font data: " + path;
                return false;
            }

            charCount = in.read();
            if (charCount == -1) {
                return false;
            }
            int b2 = in.read();
            if (b2 == -1) {
                return false;
            }
            // The count is little-endian, low byte first: bytes 0x2C then 0x01 give 300.
            charCount |= b2 << 8;

            chars = new char[charCount];
            widths = new byte[charCount];

            charHeight = in.read();
            if (charHeight == -1) {
                return false;
            }
            pixels = new int[(charHeight * charHeight) << 1];
            bitDepth = in.read();

            // Converts a pixel index to a byte index: depth 1 gives shift 3 (8 pixels per byte),
            // depth 2 gives shift 2 (4 pixels per byte).
            rowShift = 4 - bitDepth;
            // Any depth other than 1 uses the 2-bit layout.
            if (bitDepth == 1) {
                pixelMask = 7;
                valueMask = 1;
                bitShift = 0;
            } else {
                pixelMask = 3;
                valueMask = 3;
                bitShift = 1;
            }

            glyphOffsets = new int[charCount + 1];
            int totalOffset = 0;
            glyphOffsets[0] = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] headerBuf = new byte[2];
            byte[] dataBuf = new byte[1000];
            char[] charsRef = chars;
            int shiftVal = rowShift;

            for (int i = 0; i < charCount; i++) {
                int bytesRead = in.read(headerBuf, 0, 2);
                if (bytesRead == -1) {
                    return false;
                }
                // Character codes are stored as little-endian 16-bit values, like the count.
                charsRef[i] = (char) ((headerBuf[0] & 0xFF) | ((headerBuf[1] & 0xFF) << 8));

                int w = in.read();
                if (w == -1) {
                    return false;
                }
                widths[i] = (byte) w;

                // Example: width 6, height 10, depth 1 gives (60 >> 3) + 1 = 8 bytes.
                int dataSize = 1 + ((widths[i] * charHeight) >> shiftVal);
                bytesRead = in.read(dataBuf, 0, dataSize);

                glyphOffsets[i + 1] = glyphOffsets[i] + dataSize;
                // Glyph bytes are appended in file order, so the running offsets index directly
                // into the final bitmapData.
                baos.write(dataBuf, 0, dataSize);

                if (bytesRead == -1) {
                    return false;
                }
            }

            in.close();
            bitmapData = baos.toByteArray();
            baos.close();
            charset = new String(charsRef);
            loaded = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void setColor(int c) {
        // Forces full alpha, so the color passed in needs no alpha bits.
        color = c | 0xFF000000;
    }

    public final void setSecondaryColor(int c) {
        // Passing -1 turns off the secondary color, and pixels that would use it become
        // transparent.
        if (c == -1) {
            hasSecondaryColor = false;
        } else {
            hasSecondaryColor = true;
            secondaryColor = c | 0xFF000000;
        }
    }

    /**
     * Returns the horizontal advance. A space returns spaceWidth without drawing, '|' is
     * zero-width, and characters missing from the font return 0.
     */
    public final int drawChar(Graphics g, char ch, int x, int y) {
        if (ch == ' ') {
            return spaceWidth;
        }
        if (ch == '|') {
            return 0;
        }

        if (cacheSize > 0 && styleId >= 0) {
            return drawCachedChar(g, ch, x, y);
        }

        if (!loaded) {
            return 0;
        }

        int idx = indexOfChar(ch);
        if (idx == -1) {
            return 0;
        }

        int charWidth = widths[idx];

        // Despite its name, true means draw. It turns false only when the Graphics is visible and
        // the glyph box lies wholly outside the clip, e.g. x=101 with clipX 0 and clip width 100.
        boolean skipClip = true;
        if (GameEngine.isVisible(g) &&
                (x + charWidth <= g.getClipX() || x > g.getClipX() + g.getClipWidth() ||
                        y + charHeight <= g.getClipY() || y > g.getClipY() + g.getClipHeight())) {
            skipClip = false;
        }

        if (skipClip) {
            renderGlyph(idx, pixels);
            GameEngine.drawPixels(g, pixels, 0, charWidth, x, y, charWidth, charHeight, true);
        }

        return charWidth;
    }

    public final void setStyleId(int id) {
        styleId = id;
    }

    /**
     * Follows the same clip test as drawChar, but draws through cached Images keyed by character,
     * font instance and style.
     */
    private int drawCachedChar(Graphics g, char ch, int x, int y) {
        if (!loaded) {
            return 0;
        }

        int idx = indexOfChar(ch);
        if (idx == -1) {
            return 0;
        }

        int charWidth = widths[idx];
        boolean skipClip = true;

        if (GameEngine.isVisible(g) &&
                (x + charWidth <= g.getClipX() ||
                        x > g.getClipX() + g.getClipWidth() ||
                        y + charHeight <= g.getClipY() ||
                        y > g.getClipY() + g.getClipHeight())) {
            skipClip = false;
        }

        if (!skipClip) {
            return charWidth;
        }

        int cacheIdx = cacheChars.indexOf(ch);
        // Puts styleId in the low 8 bits and instanceId above them, so the same character in
        // another font or style gets its own slot; a styleId above 255 overlaps the instance bits.
        int cacheKey = styleId | instanceId << 8;

        // Look for a cached image of this char rendered with the same font and style
        if (cacheIdx >= 0 && cacheKeys[cacheIdx] != cacheKey) {
            boolean needsRegen = true;
            // Scans later occurrences of ch in cacheChars for a matching key. When indexOf returns
            // -1, the loop condition ends the scan.
            while (cacheIdx >= 0 && cacheIdx < cacheSize) {
                cacheIdx = cacheChars.indexOf(ch, cacheIdx);
                if (cacheIdx < 0) {
                    continue;
                }
                if (cacheKeys[cacheIdx] == cacheKey) {
                    needsRegen = false;
                    break;
                }
                cacheIdx++;
            }
            if (needsRegen) {
                cacheIdx = -1;
            }
        }

        if (cacheIdx < 0) {
            renderGlyph(idx, pixels);
            int[] glyphPixels = pixels;

            // The index advances before writing, so with cacheIndex starting at 0 the first entry
            // lands in slot 1. Once cachedCount reaches cacheSize, each miss builds a throwaway
            // image on every draw.
            if (cachedCount < cacheSize) {
                cacheIndex = (cacheIndex + 1) % cacheSize;
                // cacheChars must be at least cacheSize long, or setCharAt throws.
                StringBuffer sb = new StringBuffer(cacheChars);
                sb.setCharAt(cacheIndex, ch);
                cacheChars = sb.toString();
                cacheKeys[cacheIndex] = cacheKey;
                try {
                    cacheImages[cacheIndex] = GameEngine.createImage(glyphPixels, charWidth, charHeight, true);
                } catch (Exception e) {
                }
                cachedCount++;
                g.drawImage(cacheImages[cacheIndex], x, y, 0);
            } else {
                try {
                    Image tmp = GameEngine.createImage(glyphPixels, charWidth, charHeight, true);
                    g.drawImage(tmp, x, y, 0);
                } catch (Exception e) {
                }
            }
        } else {
            g.drawImage(cacheImages[cacheIdx], x, y, 0);
        }

        return charWidth;
    }

    public final int getCharHeight() {
        return charHeight;
    }

    /**
     * Applies drawChar's width rules without drawing, for measuring text.
     */
    public final int getCharWidth(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }
        if (ch == '|') {
            return 0;
        }
        int idx = indexOfChar(ch);
        if (idx == -1) {
            return 0;
        }
        return widths[idx];
    }

    /**
     * Linear search where the first match wins, so a duplicated character code always resolves to
     * its earlier glyph.
     */
    private int indexOfChar(char ch) {
        return charset.indexOf(ch);
    }

    private void renderGlyph(int idx, int[] pixelBuffer) {
        int totalPixels = charHeight * widths[idx];
        int byteOffset = 0;
        int pixelOffset = 0;

        if (pixelBuffer == null) {
            pixelBuffer = new int[totalPixels];
        }

        int shiftAmount = rowShift;
        int maskVal = pixelMask;
        int bitPos = bitShift;
        byte[] bmpData = bitmapData;
        int[] offsets = glyphOffsets;
        int fontColor = color;
        boolean hasSecColor = hasSecondaryColor;
        int secColor = secondaryColor;
        int tint = tintColor;

        int i = totalPixels;
        // Decodes from the last pixel down to the first.
        while (--i >= 0) {
            // Depth 1, i=10: byte offsets[idx]+1, shift (10&7)<<0 = 2, mask 1. Depth 2, i=5: byte
            // offsets[idx]+1, shift (5&3)<<1 = 2, mask 3.
            int bitBlock = bmpData[offsets[idx] + (i >> shiftAmount)] >> ((i & maskVal) << bitPos) &
                    valueMask;
            // Subtracting one maps stored 1 to the primary color, stored 2 or 3 to the secondary
            // color, and stored 0 (which becomes -1) to transparent.
            int pixelVal = --bitBlock;

            if (pixelVal == 0) {
                pixelBuffer[i] = 0xF000000 | fontColor;
            } else if (hasSecColor && pixelVal > 0) {
                pixelBuffer[i] = 0xF000000 | secColor;
            } else {
                pixelBuffer[i] = 0;
            }

            // Keeps the pixel's RGB and ORs the tint into it, so a black font color with tint
            // 0x80FF0000 yields exactly 0x80FF0000.
            if (pixelBuffer[i] != 0 && (tint & 0xFF000000) != 0xFF000000) {
                pixelBuffer[i] &= 0xFFFFFF;
                pixelBuffer[i] |= tint;
            }
        }
    }
}
