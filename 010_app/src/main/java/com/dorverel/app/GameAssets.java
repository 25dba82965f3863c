/*
 * Loads sprite frames and text strings from packaged resources and caches them in static tables.
 * loadSpriteInfo must run first: it reads the SPR section into spriteInfo, mapping each numeric id
 * to its comma-separated fields, and sizes the sprites array to the section's entry count.
 * ensureSprite and loadSprite read the bytes through readResource and fill an empty slot;
 * unloadSprite and unloadAllSprites empty slots so they can be loaded again. getText serves
 * strings from the TEXT section that loadTexts reads from /text.ini.
 */
package com.dorverel.app;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

final class GameAssets
{
    /**
     * Indexed by sprite id; a null slot means the sprite is not loaded.
     */
    public static engine.Frame[] sprites;

    private static Hashtable spriteInfo;
    private static Hashtable texts;

    public static void ensureSprite(int i)
    {
        if (i < 0 || i >= sprites.length)
            return;
        if (sprites[i] == null)
        {
            boolean flag = false;
            String as[] = null;
            if (spriteInfo != null)
                as = (String[])spriteInfo.get(new Integer(i));
            // A second field of 0 caches image 0 and then releases the raw data; any other value,
            // or no entry, loads the frame with nothing cached.
            if (as != null && Integer.parseInt(as[1]) == 0)
                flag = true;
            loadSprite(i, 1, flag, flag);
        }
    }

    /**
     * j is a bit mask of image indexes to cache, used only when flag is true; flag1 together with
     * flag also releases the raw data. Example: j = 5 (binary 101) caches images 0 and 2, and the
     * loop stops once j >> j1 is 0 or the frame has no more images.
     */
    public static void loadSprite(int i, int j, boolean flag, boolean flag1)
    {
        engine.Frame frame = new engine.Frame();
        String as[] = null;
        String s = null;
        if (spriteInfo != null)
            as = (String[])spriteInfo.get(new Integer(i));
        if (as != null)
            s = as[0];
        String s1 = (new StringBuffer()).append("/").append(s).toString();
        byte abyte0[] = readResource(s1);
        
        if (abyte0 == null)
        { // Error check.
	    	String s2 = (new StringBuffer()).append("the sprite:").append(s1).append(" id:").append(i).append(" is miss!!").toString();
	    	return;
        }
        
        // Data shorter than 26 bytes is dropped and no slot is filled.
        if(abyte0.length < 26)
        {
      		return;
        }
        
        frame.load(abyte0, 0);
        for (int j1 = 0; j >> j1 != 0 && j1 < frame.imageCount; j1++)
            if ((j >> j1 & 1) != 0 && flag)
                frame.cacheImage(j1, 0, -1, -1);

        if (flag && flag1)
        {
            frame.releaseData();
        }
        // A slot that is already filled keeps its frame.
        if (sprites != null && sprites[i] == null)
            sprites[i] = frame;
    }

    public static void clearSpriteInfo()
    {
        spriteInfo = null;
    }

    public static void loadSpriteInfo()
    {
        if (spriteInfo == null)
        {
            spriteInfo = new Hashtable();
            ResourceLoader resourceloader = ResourceLoader.getInstance();
            Hashtable hashtable = resourceloader.getSection("SPR");
            sprites = new engine.Frame[hashtable.size()];
            Enumeration enumeration = hashtable.keys();
            while (enumeration.hasMoreElements())
            {
                String s = (String)enumeration.nextElement();
                String s1 = (String)hashtable.get(s);
                String as[] = ResourceLoader.split(s1, 0, ",");
                spriteInfo.put(Integer.valueOf(s), as);
            }

            resourceloader.freeSection("SPR");
        }
    }

    public static Hashtable getSpriteInfo()
    {
        return spriteInfo;
    }

    public static byte[] readResource(String s)
    {
        try
        {
            // Each read sets state 1 in GameState before opening the stream; any exception prints
            // its trace and yields null.
            GameState.setState(1);
            InputStream inputstream = engine.Display.openStream(s);
            return engine.Display.readFully(inputstream);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    public static void unloadSprite(int i)
    {
        if (i < 0 || i >= sprites.length)
            return;
        if (sprites != null)
            sprites[i] = null;
    }

    public static void unloadAllSprites()
    {
        for (int i = 0; i < sprites.length; i++)
            unloadSprite(i);

    }

    public static engine.Frame getSprite(int i)
    {
        if (i < 0)
            return null;
        if (sprites != null)
            return sprites[i];
        else
            return null;
    }

    public static String getText(int i)
    {
        String s = "";
        if (texts != null)
        {
            s = (String)texts.get(new Integer(i));
            // The ini text keys ids as strings, so the first lookup moves the entry under an
            // Integer key, storing "" for a missing id. Example: getText(7) misses Integer 7,
            // finds "7", then stores it under Integer 7.
            if (s == null)
            {
                s = (String)texts.get(String.valueOf(i));
                if (s == null)
                    s = "";
                texts.remove(String.valueOf(i));
                texts.put(new Integer(i), s);
            }
        }
        return s;
    }

    public static void loadTexts()
    {
        if (texts == null)
            texts = new Hashtable();
        ResourceLoader resourceloader = new ResourceLoader();
        try
        {
            resourceloader.load(engine.Display.openStream("/text.ini"));
        }
        catch (Exception exception) { }
        // A failed load is ignored, and the table is still replaced by whatever the TEXT section
        // returns.
        texts = resourceloader.getSection("TEXT");
    }
}
