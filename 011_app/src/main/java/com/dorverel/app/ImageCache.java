/*
 * Caches images loaded from .png resources, either by name or by numeric id, and counts how many
 * callers hold each one. Both load methods create the tables on first use, load the file on a
 * miss, and add one to the use count on every return. release subtracts one and leaves removal to
 * purgeUnused, which drops every image whose count has reached zero. evict removes one image at
 * once, whatever its count.
 */
package com.dorverel.app;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
	/**
	 * Keys are the name String for loadByName, an Integer id for loadById, and Integer -1 for the
	 * blank image.
	 */
	private static Hashtable images;
	// Per image: { use count, key }; keys from 10000 up stand for images loaded by name
	private static Hashtable refCounts;
	private static Hashtable nameKeys;
	private static short nextKey;
	private static Image blankImage;

	/**
	 * The blank image starts with count 1 and key 0, so purgeUnused keeps it and evict, which
	 * needs a key above zero, never removes it.
	 */
	private static void init()
	{
		images = new Hashtable();
		refCounts = new Hashtable();
		blankImage = Image.createImage(1, 1);
		Integer key = new Integer(-1);
		images.put(key, blankImage);
		short[] ref = new short[]
		{ 1, 0 };
		refCounts.put(blankImage, ref);
		nameKeys = new Hashtable();
	}

	public static final void evict(Image img)
	{
		if (img == null)
		{
			return;
		}
		short[] ref;
		if ((ref = (short[]) refCounts.get(img)) != null && ref[1] > 0)
		{
			Object objId;
			// A key of 10000 or more came from loadByName, so it is mapped back to the name that
			// images is keyed by, and that mapping is dropped too.
			if (ref[1] >= 10000)
			{
				objId = nameKeys.get(new Integer(ref[1]));
				nameKeys.remove(new Integer(ref[1]));
			}
			else
			{
				objId = new Integer(ref[1]);
			}
			refCounts.remove(img);
			images.remove(objId);
		}
	}

	public static final void release(Image img)
	{
		if (img == null)
		{
			return;
		}
		short[] ref;
		if ((ref = (short[]) refCounts.get(img)) != null)
		{
			ref[0]--;
		}
	}

	public static final Image loadByName(String name)
	{
		if (images == null)
		{
			init();
		}
		Image image;
		if ((image = (Image) images.get(name)) == null)
		{
			try
			{
				// The name is used as given, with only ".png" added; SpriteCache passes names that
				// already start with "/".
				image = Image.createImage(new StringBuffer().append(name).append(".png").toString());
				images.put(name, image);
				// Synthetic keys count up from 10000: the first name loaded gets 10000, the next
				// 10001.
				short id = (short) (nextKey + 10000);
				++nextKey;
				short[] ref = new short[]
				{ 0, id };
				nameKeys.put(new Integer(id), name);
				refCounts.put(image, ref);
			}
			catch (Exception ex)
			{
				new StringBuffer().append("Can't load /").append(name).append(".png");
				image = null;
			}
			catch (OutOfMemoryError error)
			{
				// No image is cached here and no retry is made, so a failed load returns null.
				SpriteCache.clearAll();
			}
		}
		if (image != null)
		{
			short[] psRef = (short[]) refCounts.get(image);
			psRef[0] = (short) (psRef[0] + 1);
		}
		return image;
	}

	public static final Image loadById(int id)
	{
		if (images == null)
		{
			init();
		}
		Integer id2 = new Integer(id);
		Image image;
		if ((image = (Image) images.get(id2)) == null)
		{
			try
			{
				image = Image.createImage(new StringBuffer().append("/").append(String.valueOf(id)).append(".png").toString());
				images.put(id2, image);
				short[] ref = new short[]
				{ 0, (short) id };
				refCounts.put(image, ref);
			}
			catch (IOException ex)
			{
				new StringBuffer().append("Can't load /").append(String.valueOf(id)).append(".png");
				// A missing file falls back to the shared blank image, whose count is raised
				// below, so loadById always returns an image.
				image = blankImage;
			}
			catch (OutOfMemoryError error)
			{
				SpriteCache.clearAll();
				image = blankImage;
			}
		}
		short[] psRef = (short[]) refCounts.get(image);
		psRef[0] = (short) (psRef[0] + 1);
		return image;
	}

	public static final void purgeUnused()
	{
		if (images == null)
		{
			return;
		}
		Enumeration keys = images.keys();
		while (keys.hasMoreElements())
		{
			Object iRef = keys.nextElement();
			Image img = (Image) images.get(iRef);
			short[] ref;
			// Images at zero or below are dropped; for id-loaded images the nameKeys removal finds
			// nothing.
			if ((ref = (short[]) refCounts.get(img))[0] <= 0)
			{
				images.remove(iRef);
				refCounts.remove(img);
				nameKeys.remove(new Integer(ref[1]));
			}
		}
	}
}
