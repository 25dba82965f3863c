package com.dorverel.app;

import com.dorverel.app.graphics.IniLoader;
import java.util.Hashtable;

/**
 * Loads enemy definitions from /enemy.ini using IniLoader with section "ENEMY".
 * Static cache shared across all EnemyData instances.
 */
public final class EnemyData extends CharacterStats {
    private static boolean tableLoaded = false;
    private static Hashtable enemyTable = null;

    /** Loads enemy data by ID, lazy-initializing the ini table on first use. */
    public static final short[] loadEnemyData(int id) {
        // The table is parsed from /enemy.ini on the first call and reused afterwards; an unknown
        // id gives null.
        if (tableLoaded || tableLoaded) {
            return (short[])enemyTable.get(new Integer(id));
        } else {
            enemyTable = IniLoader.load("/enemy.ini", 0, 1, "ENEMY", "UTF-8");
            tableLoaded = true;
            return (short[])enemyTable.get(new Integer(id));
        }
    }

    /** Applies enemy base stats into the internal stat array. */
    protected final void applyData(int id) {
        short[] data;
        // Unknown enemy ids leave the stats unchanged.
        if ((data = loadEnemyData(id)) == null) {
            return;
        }

        int[] values = super.stats;

        values[20] = 0;
        values[4] = data[4];
        values[21] = data[7];
        values[5] = data[5];
        values[1] = data[18];
        values[0] = data[17];
        values[2] = data[19];
        values[3] = data[20];
        values[3] = data[20];
        values[15] = data[1];
        values[13] = data[2];
        // The derived totals are recalculated only after all base values are written.
        this.recalcEquipBonus(false);
        this.recalcSkills(true);
    }
}
