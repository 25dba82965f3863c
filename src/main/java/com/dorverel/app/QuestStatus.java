/*
 * Adds skill checks and equipment saving to PlayerStats for one MainCharacter. isComplete and
 * hasProgress read the state bytes that getSkillState returns, and meetsRequirements combines a
 * SkillTreeTable row with the job in total stats slot 20, prerequisite skill levels and the
 * owner's level. loadState, saveState and deleteState pair the base stat and skill records with a
 * 20-byte record of five equipped item ids, keyed by variant.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.DataReader2;
import app.game.RecordStore2;

public final class QuestStatus extends PlayerStats {
    MainCharacter owner = null;

    public QuestStatus(MainCharacter owner) {
        super();
        this.owner = owner;
        // Five equipment slots, -1 meaning empty; the array index is the slot type that saveState
        // checks.
        this.equippedIds = new int[5];
        for (int i = 0; i < 5; i++) {
            this.equippedIds[i] = -1;
        }
    }

    public final boolean isComplete(int skillId) {
        if (skillId < 0) {
            return false;
        }
        byte[] state;
        // True when the first two state bytes are equal, e.g. {3, 3}; {2, 3} is not complete.
        if ((state = super.getSkillState(skillId))[0] == state[1]) {
            return true;
        }
        return false;
    }

    public final boolean hasProgress(int skillId) {
        if (skillId < 0) {
            return false;
        }
        if (super.getSkillState(skillId)[0] > 0) {
            return true;
        }
        return false;
    }

    public final boolean meetsRequirements(int skillId) {
        if (skillId < 0) {
            return false;
        }
        // Tree layout read here: [0] required job, [1] minimum owner level, then up to three
        // prerequisite (skill id, level) pairs at [3..4], [5..6] and [7..8].
        final short[] tree = SkillTreeTable.getTree(skillId);
        final short requiredJob = tree[0];
        final int jobId = super.getTotalStats()[20];
        // Required job -1 or 0, or an exact match, skips the job check; otherwise jobs 0 and 1
        // fail, 5 accepts 1, 9 accepts 1 or 5, 17, 33 and 65 accept 1, 5 or 9, and any other job
        // passes when the bits overlap, e.g. job 3 with required 2.
        if (requiredJob != -1) {
            if (jobId != requiredJob) {
                if (requiredJob != 0) {
                    switch (jobId) {
                        case 0: {
                            return false;
                        }
                        case 1: {
                            return false;
                        }
                        case 5: {
                            if (requiredJob != 1) {
                                return false;
                            }
                            break;
                        }
                        case 9: {
                            if (requiredJob != 1 && requiredJob != 5) {
                                return false;
                            }
                            break;
                        }
                        case 17: {
                            if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                                return false;
                            }
                            break;
                        }
                        case 33: {
                            if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                                return false;
                            }
                            break;
                        }
                        case 65: {
                            if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                                return false;
                            }
                            break;
                        }
                        default: {
                            if ((requiredJob & jobId) == 0) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        for (int i = 3; i <= 7; i += 2) {
            final int preSkillId = tree[i];
            // The first id of 0 or below ends the list, so later pairs are not read.
            if (preSkillId <= 0) {
                break;
            }
            final int preLevel = tree[i + 1];
            final byte[] skillState = super.getSkillState(preSkillId);
            // Each prerequisite needs its first state byte at or above the listed level, e.g.
            // level 2 fails on {1, 5} and passes on {2, 5}.
            if (skillState[0] < preLevel) {
                return false;
            }
        }
        // Checked last: a tree[1] of 10 passes only at owner level 10 or higher.
        if (tree[1] <= this.owner.getLevel()) {
            return true;
        }
        return false;
    }

    public final void loadState() {
        this.loadStats(false);
        this.loadSkills();
        // If the equipment record is missing, equippedIds keeps its current values, all -1 for a
        // new object.
        final byte[] loadRecord = RecordStore2.readRecord("G-QU1RM" + super.variant);
        if (loadRecord != null) {
            final DataReader2 dataReader2 = new DataReader2(loadRecord);
            final int[] equippedIds = this.equippedIds;
            for (int i = 0; i < 5; ++i) {
                equippedIds[i] = dataReader2.readInt();
            }
        }
        // Totals and skills are rebuilt only after stats, skills and equipment have all been read.
        this.recalcTotals();
        this.refreshSkills(true);
    }

    public final void saveState() {
        this.saveStats();
        this.saveSkills();
        // 20 bytes hold five 4-byte ints.
        final byte[] buffer = new byte[20];
        final DataReader2 dataReader2 = new DataReader2(buffer);
        final int length = this.equippedIds.length;
        for (int i = 0; i < length; ++i) {
            final int itemId = this.equippedIds[i];
            if (itemId >= 0) {
                final DataReader slot = ItemStorage.getBagSlot(0, itemId);
                // An id whose bag item no longer fits slot i is cleared in the live array as well
                // as in the record.
                if (ItemSprite.getSlotType(slot.getInt(1)) != i) {
                    this.equippedIds[i] = -1;
                }
            }
        }
        for (int j = 0; j < 5; ++j) {
            dataReader2.writeInt(this.equippedIds[j]);
        }
        RecordStore2.writeRecord("G-QU1RM" + super.variant, buffer);
        ItemSprite.saveCounts();
    }

    public final void deleteState() {
        this.deleteStats();
        this.deleteSkills();
        // Removes the stat, skill and equipment records that saveState writes.
        RecordStore2.deleteRecord("G-QU1RM" + super.variant);
    }
}
