/*
 * Loads sprites described in /sprite.ini and caches them by id, with a use count per sprite.
 * getSprite loads a sprite on a miss through loadSprite and parseSprite; for entries that ask for
 * it, a separate image comes from ImageCache. release lowers the count, skipping resident sprites,
 * and purgeUnused drops sprites whose count is zero. evict drops one sprite and its image at once.
 * clearAll purges both caches and the drawer cache, and both caches call it when a load runs out
 * of memory.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import graphics.Font;
import graphics.ImageDrawer;
import graphics.IniLoader;
import graphics.InventoryItem;
import graphics.Log;

import javax.microedition.lcdui.Image;

public final class SpriteCache
{
	/**
	 * Ini records keyed by Integer id; int 0 turns on palette caching, string 2 is the file name,
	 * and int 3 asks for a separate image.
	 */
	private static Hashtable spriteInfos;
	private static Hashtable sprites;
	// Per sprite: { use count, sprite id }
	private static Hashtable refCounts;
	private static boolean loaded = false;
	/**
	 * Never added to refCounts, so release and evict return at once for it.
	 */
	private static final Font emptySprite = new Font();

	public static void init()
	{
		if (!loaded)
		{
			spriteInfos = IniLoader.load("/sprite.ini", 0, 4, "SPR", "UTF-8");
			sprites = new Hashtable();
			refCounts = new Hashtable();
			loaded = true;
		}
	}

	public static Font getSprite(int id)
	{
		if (!loaded)
		{
			init();
		}
		Integer key = new Integer(id);
		Font spr;
		if ((spr = (Font) sprites.get(key)) == null)
		{
			InventoryItem info;
			if ((info = (InventoryItem) spriteInfos.get(key)) != null)
			{
				// Field 0 sets both flags, so when the palette caches are built the raw data is
				// also freed.
				boolean outlineMask = info.getInt(0) != 0;
				spr = loadSprite(id, 1, outlineMask, outlineMask, info.getInt(3) != 0);
			}
			// A failed load caches nothing, so the next call tries again, and null is returned
			// without touching any count.
			if (spr != null)
			{
				sprites.put(key, spr);
				short[] ref = new short[]
				{ 0, (short) id };
				refCounts.put(spr, ref);
			}
		}
		if (spr != null)
		{
			short[] psRef = (short[]) refCounts.get(spr);
			psRef[0] = (short) (psRef[0] + 1);
		}
		return spr;
	}

	private static Font parseSprite(byte[] buf, int landscape, boolean outlineMask, boolean outlineMaskClear)
	{
		Font spr = new Font();
		spr.load(buf, 0);
		if (outlineMask)
		{
			// Build the cache for each palette whose bit is set
			for (int i = 0; landscape >> i != 0 && i < spr.paletteCount; i++)
			{
				if ((landscape >> i & 1) != 0)
				{
					spr.buildCache(i, 0, -1, -1);
				}
			}
		}
		if (outlineMask && outlineMaskClear)
		{
			// Raw data is freed only after the caches are built from it.
			spr.freeData();
		}
		return spr;
	}

	private static Font loadSprite(int id, int landscape, boolean outlineMask, boolean outlineMaskClear, boolean imgType)
	{
		Font spr = null;
		byte[] buf = null;
		// The path is "/" plus the ini name plus the extension from
		// GameContext.getFileExtension(5).
		String filename = new StringBuffer().append("/").append(getSpriteName(id)).append(GameContext.getFileExtension(5)).toString();
		try
		{
			if ((buf = ImageDrawer.loadBytes(filename)) == null)
			{
				new StringBuffer().append("the sprite:").append(filename).append(" id:").append(id).append(" is miss!!");
				return null;
			}
			// Buffers shorter than 26 bytes are rejected and null is returned.
			if (buf.length < 26)
			{
				return null;
			}
			spr = parseSprite(buf, 1, outlineMask, outlineMaskClear);
			if (imgType)
			{
				String imgName;
				Image img;
				// The image path "/" + name makes ImageCache read "/name.png" and raises its
				// count, which release later balances through ImageCache.release.
				if ((img = ImageCache.loadByName(imgName = new StringBuffer().append("/").append(getSpriteName(id)).toString())) == null)
				{
					// The exception is caught below, so the parsed sprite is still returned,
					// without an image.
					throw new Exception(new StringBuffer().append("Load Image Error! ").append(imgName).toString());
				}
				spr.setImage(0, img);
			}
		}
		catch (OutOfMemoryError error)
		{
			// After the purge, spr is returned as it stands, null if parsing had not finished.
			clearAll();
		}
		catch (Exception ex)
		{
		}
		return spr;
	}

	public static String getSpriteName(int id)
	{
		// Needs spriteInfos to be loaded already, and returns null for an id with no ini entry.
		InventoryItem info = (InventoryItem) spriteInfos.get(new Integer(id));
		String name = null;
		if (info != null)
		{
			name = info.getString(2);
		}
		return name;
	}

	public static void release(Font spr)
	{
		if (spr == null)
		{
			return;
		}
		if (spr == emptySprite)
		{
			return;
		}
		short[] ref;
		if ((ref = (short[]) refCounts.get(spr)) == null)
		{
			return;
		}
		int id = ref[1];
		// Resident sprites keep their count and their image, so purgeUnused never drops them once
		// they are counted.
		if (GameContext.isResidentSprite(id))
		{
			return;
		}
		if (spr.getImage(0) != null)
		{
			InventoryItem info;
			if ((info = (InventoryItem) spriteInfos.get(new Integer(id))) != null)
			{
				boolean imgType = info.getInt(3) != 0;
				if (imgType)
				{
					ImageCache.release(spr.getImage(0));
				}
			}
		}
		// The count stops at zero and never goes negative.
		if (ref != null && ref[0] > 0)
		{
			ref[0]--;
		}
	}

	/**
	 * Unlike release, this skips no resident sprite and ignores the count.
	 */
	public static void evict(Font spr)
	{
		if (spr == null)
		{
			return;
		}
		if (spr == emptySprite)
		{
			return;
		}
		short[] ref;
		if ((ref = (short[]) refCounts.get(spr)) == null)
		{
			return;
		}
		int id = ref[1];
		if (spr.getImage(0) != null)
		{
			InventoryItem info;
			if ((info = (InventoryItem) spriteInfos.get(new Integer(id))) != null)
			{
				boolean imgType = info.getInt(3) != 0;
				if (imgType)
				{
					ImageCache.evict(spr.getImage(0));
				}
			}
		}
		sprites.remove(new Integer(id));
		refCounts.remove(spr);
	}

	public static final void purgeUnused()
	{
		if (!loaded)
		{
			return;
		}
		Enumeration keys = sprites.keys();
		while (keys.hasMoreElements())
		{
			Integer iRef = (Integer) keys.nextElement();
			Font spr = (Font) sprites.get(iRef);
			short[] ref;
			// Only sprites are dropped here; their images stay counted in ImageCache until it
			// purges them.
			if ((ref = (short[]) refCounts.get(spr))[0] <= 0)
			{
				sprites.remove(iRef);
				refCounts.remove(spr);
			}
		}
	}

	public static void clearAll()
	{
		Log.begin("clearCache");
		// Sprites are purged first, then images, then the drawer cache.
		purgeUnused();
		ImageCache.purgeUnused();
		ImageDrawer.clearCache(true, 1);
		Log.end("clearCache", 1);
	}
}
