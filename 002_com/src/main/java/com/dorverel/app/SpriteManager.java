package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Central sprite and text resource cache.
 * <p>
 * Manages on-demand loading of sprites from ROM resources. Sprite info
 * (resource path + flags) is cached from the {@code SPR} config section.
 * Actual sprite binary data is loaded lazily -- only when {@link #ensureSprite}
 * or {@link #buildSprite} is called. Configurable text strings are loaded
 * from the {@code /text.ini} file.
 *
 * <h3>Sprite caching flags</h3>
 * The second element of each SPR entry is a flags value: 0 means
 * "cache palette 0 and release buffers after loading".
 * Any other value loads the sprite without caching or releasing.
 *
 * @see ConfigReader
 * @see Sprite
 */
final class SpriteManager {

    /** Loaded sprite array indexed by sprite ID. Lazily populated by
     *  {@link #ensureSprite(int)} or {@link #buildSprite(int, int, boolean, boolean)}. */
    public static Sprite[] sprites;

    /** Cached SPR section info: spriteId &rarr; String[2] {path, flags}.
     *  Populated once by {@link #loadSpriteTable()}. */
    private static Hashtable spriteInfo;

    /** Configurable text strings loaded from {@code /text.ini}.
     *  Maps Integer string-ID &rarr; String value. */
    private static Hashtable texts;

    /**
     * Ensures sprite at the given index is loaded from disk.
     * If already loaded, does nothing. Reads the resource path from
     * the cached SPR config section and decides palette/release
     * flags based on the stored flags value.
     *
     * @param index sprite ID to load
     */
    public static void ensureSprite(int index) {
        // sprites must already be allocated by loadSpriteTable.
        if (index < 0 || index >= sprites.length) {
            return;
        }
        if (sprites[index] == null) {
            // Check the SPR config for resource path and flags
            boolean usePalette = false;
            // loadSpriteTable stores Integer keys, so a String key would never match here.
            String[] info = (String[]) spriteInfo.get(new Integer(index));
            if (info != null) {
                // A flags value of "0" means the palette is cached and buffers are released. A
                // missing entry loads with neither. A non-numeric value throws
                // NumberFormatException.
                int flags = Integer.parseInt(info[1]);
                if (flags == 0) {
                    usePalette = true;
                }
            }
            // cFlags 1 selects palette 0 only. Passing usePalette twice ties caching and releasing
            // together.
            buildSprite(index, 1, usePalette, usePalette);
        }
    }

    /**
     * Creates and loads a sprite image from ROM resources.
     * <p>
     * The sprite is stored at the resource path recorded in the SPR section
     * config (relative to the JAR root by inserting {@code "/"} at index 0).
     * Palettes listed in the bitmask {@code cFlags} are cached if
     * {@code loadPalette} is true, and buffers are released after loading
     * if both {@code loadPalette} and {@code isPrologue} are true.
     *
     * @param index      sprite resource ID
     * @param cFlags     bitmask of palettes to cache (bit N = palette N)
     * @param loadPalette whether to cache selected palettes
     * @param isPrologue  if true together with loadPalette, releases buffers after loading
     */
    public static void buildSprite(int index, int cFlags,
            boolean loadPalette, boolean isPrologue) {
        Sprite sprite = new Sprite();
        // Resolve the resource path from the cached SPR section
        byte[] data = null;
        String resPath = null;
        if (spriteInfo == null) {
            resPath = null;
        } else {
            String[] resInfo = (String[]) spriteInfo.get(new Integer(index));
            resPath = resInfo != null ? resInfo[0] : null;
        }
        // SPR paths are stored relative; the leading "/" makes them absolute resource paths.
        resPath = new StringBuffer().append("/").append(resPath).toString();
        data = SpriteManager.readFileBytes(resPath);
        // Nothing is stored for a missing file, so getSprite keeps returning null and ensureSprite
        // tries again on its next call.
        if (data == null) {
            new StringBuffer("the sprite:").append(resPath).append(" id:").append(index).append(" is miss!!");
            return;
        }

        // Load the sprite from the byte array
        if (data.length < 26) {
            // Files shorter than 26 bytes are skipped the same way, with nothing stored.
            return;
        }
        sprite.load(data, 0);
        // Cache selected palettes as drawable images
        for (int i = 0; cFlags >> i != 0 && i < sprite.paletteCount; i++) {
            if ((cFlags >> i & 1) != 0 && loadPalette) {
                sprite.cachePalette(i, 0, -1, -1);
            }
        }
        // Reclaim module data if permanent caching is requested
        if (loadPalette && isPrologue) {
            sprite.releaseBuffers();
        }
        // Before the table exists, a built sprite is discarded.
        if (sprites == null) {
            return;
        }
        // A loaded sprite is never replaced; call releaseSprite first to reload one.
        if (sprites[index] == null) {
            sprites[index] = sprite;
        }
    }

    /**
     * Initialises the sprite table by reading the {@code SPR} section from the
     * {@link ConfigReader}. Runs only once. After loading, the SPR section is
     * removed from the ConfigReader.
     */
    public static void loadSpriteTable() {
        if (spriteInfo != null) {
            return;
        }
        spriteInfo = new Hashtable();
        ConfigReader cfg = ConfigReader.getInstance();
        Hashtable sprSection = cfg.getSection("SPR");
        // The array is sized by entry count, so SPR IDs are expected to run from 0 to count-1.
        sprites = new Sprite[sprSection.size()];
        Enumeration keys = sprSection.keys();
        while (keys.hasMoreElements()) {
            String idStr = (String) keys.nextElement();
            String[] val = ConfigReader.split((String) sprSection.get(idStr), 0, ",");
            // A non-numeric key throws NumberFormatException from Integer.valueOf.
            spriteInfo.put(Integer.valueOf(idStr), val);
        }
        // Free the raw SPR entries now that they're cached
        cfg.removeSection("SPR");

    }

    /**
     * Returns the cached SPR section info table mapping sprite IDs
     * to String[] containing the resource path and caching flags.
     *
     * @return sprite info hashtable
     */
    public static Hashtable getSpriteInfo() {
        return spriteInfo;
    }

    /**
     * Reads the complete contents of a resource file as a byte array.
     *
     * @param path resource path within the JAR
     * @return bytes from the resource, or null if not found
     */
    public static byte[] readFileBytes(String path) {
        byte[] data = null;
        try {
            GameScreen.sleep(1);
            InputStream raw = GameCanvas.getResource(path);
            // Any failure, including a missing resource, is reported as null.
            data = GameCanvas.readAll(raw);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Drops the loaded sprite at the given index. Does nothing if the index
     * is out of bounds.
     *
     * @param index sprite ID to release
     */
    public static void releaseSprite(int index) {
        if (index < 0 || index >= sprites.length) {
            return;
        }
        if (sprites != null) {
            sprites[index] = null;
        }
    }

    /**
     * Retrieves a loaded sprite by ID without triggering a load.
     *
     * @param index sprite ID
     * @return the loaded Sprite, or null if not yet loaded
     */
    public static Sprite getSprite(int index) {
        // Negative IDs, or calls before the table exists, give null. This never triggers a load.
        if (index < 0) {
            return null;
        } else if (sprites != null) {
            return sprites[index];
        } else {
            return null;
        }
    }

    /**
     * Retrieves a configurable text string by its ID.
     * <p>
     * Lookup strategy: try {@code Integer} key first, then {@code String}
     * key, then fall back to an empty string. After a {@code String}-key
     * lookup the entry is re-keyed as an Integer.
     *
     * @param index text ID
     * @return the text string (never null; empty string if not found)
     */
    public static String getText(int index) {
        Integer key = new Integer(index);
        String str = "";
        if (texts != null) {
            // First try Integer key (already promoted)
            String val = (String) texts.get(key);
            if (val != null) {
                str = val;
            } else {
                // Try String key (raw from config)
                String keyStr = String.valueOf(index);
                // A missing ID is cached as "" under its Integer key, so later lookups skip the
                // String probe. For example, the raw key "7" holding "Hi" moves to Integer 7.
                if ((str = (String) texts.get(keyStr)) == null) {
                    str = "";
                }
                // Promote key from String to Integer
                texts.remove(keyStr);
                texts.put(key, str);
            }
        }
        return str;
    }

    /**
     * Loads configurable text strings from the {@code /text.ini} resource file.
     */
    public static void loadTexts() {
        if (texts == null) {
            texts = new Hashtable();
        }
        // A separate reader is used so text.ini sections do not mix with the shared config.
        ConfigReader cfg = new ConfigReader();
        try {
            cfg.load(GameCanvas.getResource("/text.ini"));
        } catch (Exception exTxt) {
            // A missing or unreadable text file is ignored
        }
        // The table is replaced by the TEXT section, whose keys start as Strings until getText
        // promotes them.
        texts = cfg.getSection("TEXT");
    }

}
