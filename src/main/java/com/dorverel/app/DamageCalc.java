/*
 * Returns the value for an attacker type and effect index from a table loaded from
 * /att_restrain.ini on the first call. An unknown type or a missing table gives 100.
 */
package com.dorverel.app;

import app.game.ConfigParser;

import java.util.Hashtable;

public final class DamageCalc {
  private static Hashtable table;
  private static boolean loaded = false;

  public static int getRestrain(int attackerType, int effectId)
  {
    short[] ret = null;
    if ((!loaded) && (!loaded))
    {
      table = ConfigParser.loadTable("/att_restrain.ini", 0, 1, "ATT", "UTF-8");
      loaded = true;
    }
    if (table != null) {
      ret = (short[])table.get(new Integer(attackerType));
    }
    if (ret != null) {
      return ret[effectId];
    }
    return 100;
  }
}
