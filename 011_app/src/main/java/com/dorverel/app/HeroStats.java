/*
 * Holds a hero's skill status table and five equipment slot ids, and moves both to and from
 * storage under keys built from the job. initialize fills the table from a saved stream of 4-byte
 * records; when nothing is saved it seeds every skill in the panel table at level 0. It then loads
 * the slot ids and recomputes totals. saveSkills writes both back in the same layouts, and
 * clearSaved deletes the keys. isDone, hasProgress and canUnlock read table entries whose first
 * byte is the current level and second the maximum level, as initialize fills them.
 */
package com.dorverel.app;

import graphics.DataBuffer;
import graphics.KeyEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HeroStats
extends CharacterStats {
    /**
     * Hero whose level canUnlock compares with the tree entry's level requirement.
     */
    Hero player = null;

    /**
     * -1 marks an empty slot; it is the same value saveSkills writes when it clears an id that
     * does not match its slot.
     */
    public HeroStats(Hero hero) {
        this.player = hero;
        this.equipIds = new int[5];
        int i = 0;
        while (i < 5) {
            this.equipIds[i] = -1;
            ++i;
        }
    }

    /**
     * Expects five shorts, the 10 bytes saveSkills writes; when nothing is stored, the slot ids
     * keep their current values.
     */
    private void loadCounts() {
        byte[] data;
        if ((data = graphics.Storage.load(new StringBuffer().append("G-QU1RM").append(this.job).toString())) == null) return;
        DataBuffer buffer = new DataBuffer(data);
        int[] ids = this.equipIds;
        int i = 0;
        while (i < 5) {
            ids[i] = buffer.readShort();
            ++i;
        }
    }

    /**
     * Compares for equality rather than greater-or-equal, so a skill counts as done only once its
     * level exactly reaches its maximum.
     */
    public final boolean isDone(int skillId) {
        if (skillId < 0) return false;
        byte[] status = this.getStatusData(skillId);
        if (status[0] != status[1]) return false;
        return true;
    }

    public final boolean hasProgress(int skillId) {
        if (skillId < 0) return false;
        if (this.getStatusData(skillId)[0] <= 0) return false;
        return true;
    }

    public final boolean canUnlock(int skillId) {
        if (skillId < 0) {
            return false;
        }
        short[] entry = SkillTree.getTreeEntry(skillId);
        // The first tree value passes when it is -1, 1 or 2, or when it equals totals[20]; for
        // example 4 passes only while totals[20] is 4.
        if (entry[0] != -1 && this.totals[20] != entry[0] && entry[0] != 1 && entry[0] != 2) {
            return false;
        }
        // up to three required skills, each followed by its required level
        int i = 3;
        while (i <= 7) {
            short requiredId = entry[i];
            // A zero or negative id ends the list early, so the pairs after it are not checked.
            if (requiredId <= 0) break;
            short requiredLevel = entry[i + 1];
            if (this.getStatusData(requiredId)[0] < requiredLevel) {
                return false;
            }
            i += 2;
        }
        // entry[1] is the minimum hero level, and being exactly at it is enough.
        if (entry[1] <= this.player.getLevel()) return true;
        return false;
    }

    public final void initialize() {
        this.recalcSkills(false);
        CharacterStats stats = this;
        byte[] data = graphics.Storage.load(KeyEncoder.buildKey("GZ2-RNSKILLTR", stats.job));
        if (stats.statusTable == null) {
            stats.statusTable = new Hashtable();
        }
        Hashtable table = stats.statusTable;
        if (data != null) {
            // Each record is a short id, a level byte and a max byte, so a 10-byte stream yields 2
            // records and the trailing bytes are ignored.
            int count = data.length / 4;
            DataBuffer buffer = new DataBuffer(data);
            int i = 0;
            while (i < count) {
                int skillId = buffer.readShort();
                byte level = buffer.readByte();
                byte maxLevel = buffer.readByte();
                table.put(new Integer(skillId), new byte[]{level, maxLevel});
                ++i;
            }
        } else {
            // With no saved data, every positive id in the panel grid starts at level 0 with its
            // maximum taken from index 2 of its tree entry; zero and negative cells are skipped.
            int[][] panels = stats.getPanelTable();
            int panelCount = panels.length;
            int i = 0;
            while (i < panelCount) {
                int j = panels[i].length - 1;
                while (j >= 0) {
                    int skillId = panels[i][j];
                    if (skillId > 0) {
                        Integer key = new Integer(skillId);
                        byte[] entry = new byte[2];
                        entry[0] = 0;
                        // The tree entries are loaded on first need, before the lookup below.
                        if (SkillTree.entries == null) {
                            SkillTree.loadEntries();
                        }
                        entry[1] = (byte) ((short[]) SkillTree.entries.get(new Integer(skillId)))[2];
                        table.put(key, entry);
                    }
                    --j;
                }
                ++i;
            }
        }
        // Runs only after the table is complete; the slot ids and totals are recomputed last.
        stats.refreshSkills(false);
        this.loadCounts();
        this.recalcTotals();
    }

    public final void saveSkills() {
        this.save();
        Hashtable table = this.statusTable;
        // Four bytes per entry, the layout initialize reads back; the reader does not depend on
        // Hashtable enumeration order.
        byte[] data = new byte[table.size() << 2];
        DataBuffer buffer = new DataBuffer(data);
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            short skillId = key.shortValue();
            byte[] entry = (byte[])table.get(key);
            buffer.writeShort(skillId);
            buffer.writeByte(entry[0]);
            buffer.writeByte(entry[1]);
        }
        graphics.Storage.save(KeyEncoder.buildKey("GZ2-RNSKILLTR", this.job), buffer.data);
        // Five shorts, the size loadCounts reads.
        byte[] slotData = new byte[10];
        DataBuffer slotBuffer = new DataBuffer(slotData);
        int slotCount = this.equipIds.length;
        for (int i = 0; i < slotCount; ++i) {
            int itemId = this.equipIds[i];
            // clear an id whose item does not belong to this slot
            if (itemId > 0 && WeaponItemSprite.getEquipSlot(InventoryManager.getItem(0, itemId).getProperty(1)) != i) {
                this.equipIds[i] = -1;
            }
        }
        // Written after the check above, so the stored ids all match their slots.
        int i = 0;
        while (i < 5) {
            slotBuffer.writeShort(this.equipIds[i]);
            ++i;
        }
        graphics.Storage.save(new StringBuffer().append("G-QU1RM").append(this.job).toString(), slotData);
    }

    /**
     * Also removes a third key built with the same helper, which this class does not write itself.
     */
    public final void clearSaved() {
        graphics.Storage.delete(KeyEncoder.buildKey("GZ2-MCBA", this.job));
        graphics.Storage.delete(KeyEncoder.buildKey("GZ2-RNSKILLTR", this.job));
        graphics.Storage.delete(new StringBuffer().append("G-QU1RM").append(this.job).toString());
    }
}
