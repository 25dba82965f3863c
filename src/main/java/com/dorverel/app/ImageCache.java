/*
 * Caches Images loaded from PNG resources, by numeric id or by name, and counts how many holders
 * use each one. On a miss, a lookup loads the file, stores it and raises its count. Callers lower
 * the count with decrementRef, and purgeUnused drops every entry whose count is zero or less,
 * while release drops one entry at once. The tables are created lazily by the first load.
 */
package com.dorverel.app;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
  /**
   * ref[1] is the key number release uses: a number below 10000 is an Integer key in images, while
   * 10000 and up is mapped to a name key through keysByName.
   */
  private static Hashtable refCounts; // 记录 Image对象的引用计数, key: Image, value: short[]{ 0:引用计数 , 1:key编号 }
  private static Hashtable images; // key: String/Integer, value: Image
  private static Hashtable keysByName; // key: Integer(编号), value: String
  private static short nextNameKey;
  private static Image blankImage;

  /** 减少Image引用计数 */
  public static final void decrementRef(Image i) {
    if (i == null)
      return;
    short[] ref = (short[]) refCounts.get(i);
    if (ref != null) {
      ref[0]--;
    }
  }

  private static void initCache() {
    images = new Hashtable();
    refCounts = new Hashtable();
    blankImage = Image.createImage(1, 1);
    // The blank image starts with a count of 1 and key number 0, so release never removes it, and
    // purgeUnused keeps it unless decrementRef runs more often than loads returned it.
    refCounts.put(blankImage, new short[]{1, 0});
    Integer iKey = new Integer(-1);
    images.put(iKey, blankImage);
    keysByName = new Hashtable();
  }

  /** 从缓存中移除Image */
  public static final void release(Image i) {
    if (i == null)
      return;

    short[] ref = (short[]) refCounts.get(i);

    // Only key numbers above 0 are removable, and the entry goes whatever its count. Example:
    // after loadImageById(42) the ref is {n,42}, so Integer 42 is removed from images.
    if (ref != null && ref[1] > 0) {
      Object key = null;
      short fileIndex = ref[1];
      if (fileIndex >= 10000) { // 按文件名加载的key
        key = keysByName.get(new Integer(ref[1]));
        keysByName.remove(new Integer(ref[1]));
      } else {
        key = new Integer(ref[1]);
      }
      refCounts.remove(i);
      images.remove(key);
    }
  }

  /**
   * 按文件名 加载 Image
   */
  public static final Image loadImageByName(String name) {
    if (null == images)
      initCache();
    Image i = (Image)images.get(name);
    if (null == i) {
      try {
        i = Image.createImage(name + ".png");
        images.put(name, i);
        // Names get key numbers from 10000 upward in load order (first name 10000, second 10001),
        // which keeps them apart from id keys in release.
        short fno = (short)(10000 + nextNameKey++);
        short[] ref = new short[]{ 0, fno };
        keysByName.put(new Integer(fno), name);
        refCounts.put(i, ref);
      } catch (Exception e) {
        StringBuffer stringBuffer = new StringBuffer().append("Can't load /").append(name).append(".png");
        // A failed name load caches nothing and returns null, so the next call tries the file
        // again.
        i = null;
      } catch (OutOfMemoryError oome) {
        SpriteCache.flushAll();
      }
    }
    // Every successful lookup, cached or fresh, adds one holder.
    if (null != i)
      ((short[])refCounts.get(i))[0]++;
    return i;
  }

  /** 按文件ID 加载 Image */
  public static final Image loadImageById(int fno) {
    if (images == null)
      initCache();

    Integer key = new Integer(fno);
    Image i = (Image) images.get(key);
    if (i == null) {
      try {
        // Unlike name loads, a leading slash is added here.
        i = Image.createImage("/"+String.valueOf(fno)+".png");
        images.put(key, i);
        short no = (short)fno;
        short[] ref = new short[]{ 0, no };
        refCounts.put(i, ref);
      } catch (IOException e) {
        // return a blank 1x1 image as the default
        StringBuffer stringBuffer = new StringBuffer().append("Can't load /").append(String.valueOf(fno)).append(".png");
        // A failed id load returns the shared blank image and counts it as a holder instead of
        // returning null.
        i = blankImage;
      } catch (OutOfMemoryError oome) {
        SpriteCache.flushAll();
        i = blankImage;
      }
    }

    ((short[])refCounts.get(i))[0]++;

    return i;
  }

  /** 清理主存中未引用的Images */
  public static final void purgeUnused() {
    if (null == images)
      return;

    // nuke all unused images
    Enumeration e = images.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Image ci = (Image)images.get(key);
      short[] ref = (short[]) refCounts.get(ci);
      // Entries counted down to zero or below leave all three tables; the keysByName removal only
      // matters for name keys.
      if (ref[0] <= 0) {
        images.remove(key);
        refCounts.remove(ci);
        keysByName.remove(new Integer(ref[1]));
      }
    }
  }
}
