/*
 * Sets up enemy stats from rows of /enemy.ini and counts how often each listed enemy id has been
 * killed. The kill counts live in a static table of id-count pairs, which is saved to and loaded
 * from a record store as interleaved bytes. initStats raises an enemy's hp and exp, and for some
 * ids its gold and mp, once its count is above zero.
 */
package com.dorverel.app;

import java.util.Hashtable;
import app.game.ConfigParser;
import app.game.RecordStore2;

public final class Enemy2 extends PlayerStats {
    private static boolean loaded;
    private static Hashtable enemyTable;

    private static byte[] specialIds = {0x68};
    /**
     * Rows of {enemy id, kill count}. Counts are bytes, so a 128th increment wraps to -128, and
     * initStats then treats the enemy as never killed.
     */
    private static byte[][] killCounts = {
            {0x65, 0},
            {0x66, 0},
            {0x67, 0},
            {0x68, 0},
            {0x69, 0},
            {0x6F, 0},
            {0x70, 0},
            {0x71, 0},
            {0x72, 0}
    };

    public static final int[][] enemyStats = {
            {0x6F, 8000, 2015, 1000, 2013, 1000, 2014, 1000, 3068, 150, -1, 0, -1, 0},
            {0x70, 8000, 2015, 1000, 2013, 1000, 2014, 1000, 3068, 150, -1, 0, -1, 0},
            {0x71, 8000, 2015, 1000, 2013, 1000, 2014, 1000, 3068, 150, -1, 0, -1, 0},
            {0x72, 8000, 2015, 1000, 2013, 1000, 2014, 1000, 3068, 150, -1, 0, -1, 0},
            {0x65, 10000, 2015, 1000, 2013, 1000, 2014, 1000, 3215, 160, 3214, 160, -1, 0},
            {0x66, 10000, 2015, 1000, 2013, 100, 2014, 1000, 3214, 80, 3213, 70, -1, 0},
            {0x67, 10000, 2015, 1000, 2013, 100, 2014, 1000, 3213, 70, 3212, 60, -1, 0},
            {0x69, 10000, 2015, 1000, 2013, 100, 2014, 1000, 3212, 60, 3211, 50, -1, 0}
    };

    /**
     * Parses /enemy.ini once; an unknown id returns null.
     */
    public static final short[] getEnemyData(int enemyId) {
        if (!loaded && !loaded) {
            enemyTable = ConfigParser.loadTable("/enemy.ini", 0, 1, "ENEMY", "UTF-8");
            loaded = true;
        }
        return (short[]) enemyTable.get(new Integer(enemyId));
    }

    /**
     * Copies table columns into baseStats; an id missing from the table leaves the stats
     * untouched. Example: id 0x66 killed twice, with column 17 at 500 and column 19 at 30, gives
     * stats[0] = 500 + 400 + 100 = 1000 and stats[2] = 300 + 30000 + 20000 = 50300.
     */
    protected final void initStats(int enemyId) {
        short[] data = getEnemyData(enemyId);
        if (data == null) return;

        int[] stats = baseStats;
        stats[20] = -1;
        stats[4] = data[4];
        stats[21] = data[7];
        stats[5] = data[5];

        byte killCount = getKillCount(enemyId);
        short hp = data[17];
        // Column 19 is multiplied by 10 before any bonus.
        int exp = data[19] * 10;
        short gold = data[20];
        short mp = data[18];

        if (killCount > 0) {
            // Ids 0x65 to 0x6E get the larger bonuses plus flat gold and mp increases; other
            // killed ids only raise stats[0] and stats[2].
            if (enemyId >= 0x65 && enemyId < 0x6F) {
                stats[0] = hp + 400 + killCount * 50;
                stats[2] = exp + 30000 + killCount * 10000;
                stats[3] = gold + 600;
                stats[1] = mp + 300;
            } else {
                stats[0] = hp + 180 + killCount * 50;
                stats[2] = exp + 10000 + killCount * 5000;
                stats[3] = gold;
                stats[1] = mp;
            }
        } else {
            stats[0] = hp;
            stats[2] = exp;
            stats[3] = gold;
            stats[1] = mp;
        }

        stats[15] = data[1];
        stats[13] = data[2];

        recalcEquipment(false);
        refreshSkills(true);
    }

    /**
     * True only for ids in specialIds, which holds just 0x68.
     */
    public static boolean isSpecialId(int enemyId) {
        int length = specialIds.length;
        for (int i = 0; i < length; i++) {
            if (enemyId == specialIds[i]) return true;
        }
        return false;
    }

    /**
     * Ids not in killCounts report 0.
     */
    public static byte getKillCount(int enemyId) {
        int length = killCounts.length;
        for (int i = 0; i < length; i++) {
            if (enemyId == killCounts[i][0]) return killCounts[i][1];
        }
        return 0;
    }

    /**
     * Ids not in the table are ignored.
     */
    public static void incrementKillCount(int enemyId) {
        int length = killCounts.length;
        for (int i = 0; i < length; i++) {
            if (enemyId == killCounts[i][0]) {
                killCounts[i][1] = (byte) (killCounts[i][1] + 1);
            }
        }
    }

    /**
     * Flattens the 9 rows into 18 bytes: id, count, id, count, in row order.
     */
    public static void saveKillCounts() {
        int length = killCounts.length * 2;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = killCounts[i / 2][i % 2];
        }
        RecordStore2.writeRecord("SPECIAL_ENEMY_KILLED_TIMES_RMS", data);
    }

    /**
     * A missing or short record leaves the in-memory counts unchanged; a valid one overwrites the
     * id column as well as the counts.
     */
    public static void loadKillCounts() {
        int length = killCounts.length * 2;
        byte[] data = RecordStore2.readRecord("SPECIAL_ENEMY_KILLED_TIMES_RMS");
        if (data != null && data.length >= length) {
            for (int i = 0; i < length; i++) {
                killCounts[i / 2][i % 2] = data[i];
            }
        }
    }

    /**
     * Deletes the stored record and zeroes every count while keeping the ids.
     */
    public static void resetKillCounts() {
        RecordStore2.deleteRecord("SPECIAL_ENEMY_KILLED_TIMES_RMS");
        int length = killCounts.length;
        for (int i = 0; i < length; i++) {
            killCounts[i][1] = 0;
        }
    }
}
