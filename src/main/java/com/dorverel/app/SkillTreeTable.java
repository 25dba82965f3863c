/*
 * Lazily loads the skill tree table from /skill_tree.ini on first use and looks up its short
 * arrays by integer key.
 */
package com.dorverel.app;

import java.util.Hashtable;

import app.game.ConfigParser;

public final class SkillTreeTable {
    static Hashtable skillTrees;

    public static void loadTree() {
        if (skillTrees != null) {
            return;
        }
        skillTrees = ConfigParser.loadTable("/skill_tree.ini", 0, 1, "skillTree", "UTF-8");
    }

    public static short[] getTree(int targetType) {
        if (skillTrees == null) {
            SkillTreeTable.loadTree();
        }
        // Returns null for a key with no row.
        return (short[])skillTrees.get(new Integer(targetType));
    }
}
