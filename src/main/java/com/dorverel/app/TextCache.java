/*
 * Holds text strings in pools chosen by id divided by 10000, fills them from /txtN.ini tables, and
 * hands back an empty string for ids never loaded.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import app.game.ConfigParser;
import app.game.Frame;

public final class TextCache
{
  /**
   * Nothing in this class creates the array, so it must be set, with a pool at each index in use,
   * before getText or loadTexts runs.
   */
  static Frame[] textPools;

  public static String getText(int sid)
  {
    // Example: id 20315 reads pool 2.
    int i = sid / 10000;
    String r = (String)textPools[i].get(sid);
    // A missing text is stored as the empty string, so later lookups find it in the pool.
    if (null == r) {
      r = "";
      textPools[i].put(sid, r);
    }
    return r;
  }

  public static void loadTexts(int txtId)
  {
    String fn = "/txt" + txtId + ".ini";
    String prefix = "TXT" + txtId;
    Hashtable pairs = ConfigParser.loadTable(fn, 0, 3, prefix, "UTF-8");
    if (pairs != null) {
      Enumeration keys = pairs.keys();
      while (keys.hasMoreElements()) {
        Integer key = (Integer)keys.nextElement();
        int IntKey = key.intValue();
        String[] value = (String[])pairs.get(key);
        pairs.remove(key);
        // Only the first string of each row is kept.
        textPools[(IntKey / 10000)].put(IntKey, value[0]);
      }
      pairs.clear();
    }
  }
}
