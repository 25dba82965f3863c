/*
 * Keeps game text in two string tables, choosing the table by id / 10000. init must run before
 * anything else. loadTexts fills table 0 from /txt0.ini, getText looks ids up, and clearTable
 * empties table 1.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import graphics.StringTable;
import graphics.IniLoader;

public final class TextManager {

    private static StringTable[] tables;

    public static void init() {
        tables = new StringTable[2];
        for (int i = 0; i < 2; i++) {
            tables[i] = new StringTable();
        }
    }

    public static String getText(int id) {
        // Ids are grouped by ten thousands, one table per group
        int idx = id / 10000;
        
        // For example, id 12345 gives table 1, while ids of 20000 or more give an index past the
        // two tables.
        String s = (String) tables[idx].get(id);
        if (s == null) {
            // A missing id is stored as "", so later lookups find it and return "".
            tables[idx].put(id, "");
            return "";
        }
        return s;
    }

    public static void loadTexts(int stageIdx, int blockIdx) {
        String filename = new StringBuffer().append("/txt").append(0).append(".ini").toString();
        Hashtable texts;
        if ((texts = IniLoader.load(filename, 0, 3, "TXT", "UTF-8")) != null) {
            Enumeration e = texts.keys();
            while (e.hasMoreElements()) {
                Object id;
                String text;
                String[] idxText;
                // Each ini value is a String array whose first element is the text, and every id
                // goes into table 0.
                idxText = (String[]) texts.get(id = (Integer) e.nextElement());
                texts.remove((Integer) id);
                text = idxText[0];
                tables[0].put(((Integer) id).intValue(), text);
            }
            texts.clear();
        }
    }
    
    public static void clearTable(int index) {
        tables[1].clear();
    }
}
