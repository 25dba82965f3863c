/*
 * Loads the skill tree from /skill_tree.ini on first use and looks up entries by id.
 */
package com.dorverel.app;

import java.util.Hashtable;

import com.dorverel.graphics.IniLoader;

public final class SkillTree {
    static Hashtable skillTree;

    /**
     * 加载技能树，skillTree 不为 null 时表示已加载过。
     * 数据来自 /skill_tree.ini 文件
     */
    public static void loadTree() {
        if(skillTree != null) return;

        skillTree = IniLoader.load("/skill_tree.ini", 0, 1, "skillTree", "UTF-8");
    }

    public static short[] getTreeEntry(final int id) {
        if(skillTree == null) {
            loadTree();
        }
        // Keys are boxed Integers; an id without an entry returns null.
        return (short[])skillTree.get(new Integer(id));
    }
}
