/*
 * Caches Sprite2 objects by sprite id with a holder count per sprite, building each one on demand
 * from its sprite.ini row and its binary resource. getSprite loads or reuses a sprite and adds a
 * holder; releaseSprite takes one away and lowers its image's count in ImageCache. purgeUnused
 * then drops sprites with no holders, and flushAll purges both caches. removeSprite drops a sprite
 * at once whatever its count, and both loaders call flushAll when memory runs out.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.game.ConfigParser;
import app.game.TilesetHelper;
import app.game.Sprite2;
import app.game.DataReader;

public final class SpriteCache
{
  /**
   * Never placed in the tables; releaseSprite and removeSprite ignore it.
   */
  private static final Sprite2 emptySprite = new Sprite2();
  private static boolean loaded = false;

  /** 精灵集合 */
  private static Hashtable sprites; // key: spryte id , value : Sprite2
  /** 精灵引用 */
  private static Hashtable spriteRefs; // key: Sprite2 , value: short[]{ 0:引用计数 , 1:sprite id }
  /** 精灵信息 */
  private static Hashtable spriteInfos; // 精灵配置信息

  /** 初始化 SpriteCache */
  public static void init() {
    if (!loaded) {
      // Rows are keyed by Integer sprite id: column 0 turns palette building and data release on,
      // column 2 is the resource name, and column 3 makes the sprite load its image through
      // ImageCache.
      spriteInfos = ConfigParser.loadTable("/sprite.ini", 0, 4, "SPR", "UTF-8");
      sprites = new Hashtable();
      spriteRefs = new Hashtable();
      loaded = true;
    }
  }

  /**
   * 根据id获取精灵
   * @param sid id
   */
  public static Sprite2 getSprite(int sid) {
    if (!loaded)
      init();

    Sprite2 s = null;
    Integer key = new Integer(sid);
    s = (Sprite2)sprites.get(key);
    if (s == null) {
      DataReader sinfo = (DataReader)spriteInfos.get(key);
      if (sinfo != null) {
        // fmm is passed as both fmm and broken, so a sprite whose palette images are built also
        // frees its raw data.
        boolean fmm = sinfo.getInt(0)!=0;
        s = loadSprite(sid, 1, fmm, fmm, sinfo.getInt(3)!=0);
      }

      if (s != null) {
        sprites.put(key, s);
        // The count starts at 0 and is raised just below, so a fresh sprite is returned with a
        // count of 1.
        spriteRefs.put(s, new short[]{ 0, (short)sid });
      }
    }
    if (s != null)
      ((short[])spriteRefs.get(s))[0]++;
    return s;
  }

  private static Sprite2 parseSprite(byte[] bytes, int defaultPId, boolean fmm, boolean broken) {
    Sprite2 s = null;
    s = new Sprite2();
    s.load(bytes, 0);
    if (fmm) {
      // A palette image is built for each bit set in defaultPId, lowest first, stopping once no
      // higher bits remain or paletteCount is reached. getSprite passes 1, so only palette 0 is
      // built; 5 would build palettes 0 and 2.
      for (int i = 0; (defaultPId>>i)!=0 && i < s.paletteCount; i++) {
        if (((defaultPId>>i) & 1) != 0) {
          s.buildPaletteImages(i, 0, -1, -1);
        }
      }
    }
    if (fmm && broken)
      s.releaseData();
    return s;
  }

  private static Sprite2 loadSprite(int sid, int defaultPId, boolean fmm, boolean broken, boolean isNewImage) {
    Sprite2 s = null;

    // The data path is the name from column 2 plus the suffix from GameContext.getSuffix(5).
    String path = new StringBuffer().append("/").append(getSpriteName(sid)).append(GameContext.getSuffix(5)).toString();

    try {
      byte[] bytes = null;
      bytes = TilesetHelper.toBytes(path);

      if (bytes == null) {
        StringBuffer stringBuffer2 = new StringBuffer().append("the sprite:").append(path).append(" id:").append(sid).append(" is miss!!");
        return null;
      }

      // 数据长度不足, 视为无效精灵
      if (bytes.length < 26)
      {
        return null;
      }

      s = parseSprite(bytes, defaultPId, fmm, broken);

      if (isNewImage) {
        // ImageCache adds .png, so this reads /name.png; a null result is thrown and caught below,
        // and the parsed sprite is returned without an image.
        String filename = "/" + getSpriteName(sid);
        Image image = ImageCache.loadImageByName(filename);

        if(null==image)
        {
          throw new Exception(new StringBuffer().append("Load Image Error! ").append(filename).toString());
        }
        s.setImage(0, image);
      }

    } catch (OutOfMemoryError oome) {
      // After the flush, whatever was parsed before the error, or null, is returned.
      SpriteCache.flushAll();
    }  catch (Exception e) {
      // 加载失败时返回已解析的精灵或 null
    }

    return s;
  }

  /** 根据spriteid 获取资源名 */
  public static String getSpriteName(int sid)
  {
    Integer key = new Integer(sid);
    String name = null;
    DataReader sinfo = (DataReader) spriteInfos.get(key);
    if (sinfo != null)
      name = sinfo.getString(2);
    return name;
  }

  /** 释放精灵--单次 */
  public static void releaseSprite(Sprite2 s) {
    short fileIdx = -1;
    if (s!=null && s != emptySprite) {
      short[] ref = (short[]) spriteRefs.get(s);
      if (ref == null)
        return;
      fileIdx = ref[1];

      // Counts for ids where GameContext.isUnlockRange holds are never lowered, so purgeUnused
      // keeps those sprites until removeSprite; other counts stop at 0.
      if (!GameContext.isUnlockRange(fileIdx)) {
        if (s.getImage(0) != null) {
          DataReader sinfo = (DataReader) spriteInfos.get(new Integer(fileIdx));
          if (sinfo != null) {
            boolean broken = sinfo.getInt(3) != 0;
            if (broken) {
              // Only sprites with column 3 set took an ImageCache reference in loadSprite, so only
              // they give one back.
              ImageCache.decrementRef(s.getImage(0));
            }
          }
        }
        if (ref != null && ref[0] > 0) {
          ref[0]--;
        }
      }
    }
  }

  /** 移除精灵及其引用, 并释放相关图片 */
  public static void removeSprite(Sprite2 s) {
    if (s!=null && s != emptySprite) {
      short fileIdx = -1;
      short[] ref = (short[]) spriteRefs.get(s);
      if (ref == null)
        return;
      else
        fileIdx = ref[1];

      if (s.getImage(0) != null) {
        DataReader sinfo = (DataReader) spriteInfos.get(new Integer(fileIdx));
        if (sinfo != null) {
          boolean broken = sinfo.getInt(3) != 0;
          if (broken) {
            // Here the image leaves ImageCache outright, whatever its count, rather than being
            // counted down.
            ImageCache.release(s.getImage(0));
          }
        }
      }

      Integer key = new Integer(fileIdx);
      sprites.remove(key);
      spriteRefs.remove(s);
      return;
    }
  }

  /** 清理未引用的Sprite */
  public static final void purgeUnused() {
    if (!loaded)
      return;
    // nuke all unused images
    Enumeration e = sprites.keys();
    while (e.hasMoreElements()) {
      Integer key = (Integer)e.nextElement();
      Sprite2 s = (Sprite2)sprites.get(key);
      short[] ref = (short[]) spriteRefs.get(s);
      // Only sprites with no holders go; their images stay in ImageCache until its own purge.
      if (ref[0] <= 0) {
        sprites.remove(key);
        spriteRefs.remove(s);
      }
    }
  }

  /** 刷新所有Sprite及Image的内存占用 */
  public static void flushAll() {
    SpriteCache.purgeUnused();
    ImageCache.purgeUnused();
    TilesetHelper.pause(true, 1);
  }
}
