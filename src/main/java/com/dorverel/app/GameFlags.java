/*
 * Holds one progress value per slot in a static array and stores the whole array as a single byte
 * record in the MIDP record store. loadProgress copies record 1 into the slots only when its
 * length equals the slot count, and saveProgress writes one byte per slot back, so slots must be
 * filled and recordName set before either call.
 */
package com.dorverel.app;

import javax.microedition.rms.RecordStore;

public final class GameFlags {
    static GameFlags[] slots;

    static IndexChangeListener listener;

    static String recordName;

    static boolean loaded;

    int progress;

    /**
     * slotIndex is 1-based: slot 1 reads slots[0].
     */
    static int getProgress(int slotIndex) {
        return slots[slotIndex - 1].progress;
    }

    static void loadProgress() {
        int totalSlotCount = slots.length;
        byte[] buffer = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0) {
                buffer = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
        }
        // A missing or wrong-length record leaves every slot as it was; bytes are signed, so a
        // saved 200 reads back as -56.
        if (buffer != null && buffer.length == totalSlotCount) {
            for (int i = 0; i < totalSlotCount; i++) {
                slots[i].progress = buffer[i];
            }
        }
    }

    static void saveProgress() {
        int totalSlotCount = slots.length;
        byte[] buffer = new byte[totalSlotCount];
        for (int i = 0; i < totalSlotCount; i++) {
            buffer[i] = (byte) slots[i].progress;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buffer, 0, buffer.length);
            } else {
                rs.addRecord(buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
        }
    }
}
