/*
 * Keeps one small int per payment record in a static array and persists the whole array, one byte
 * per entry, as record 1 of an RMS RecordStore named by storeName. hasPayment answers separately:
 * id 1 is delegated to ItemCheck, and any other id reads a "PAY"-prefixed value that counts as
 * paid when it parses to at least one int.
 */
package com.dorverel.app;

import javax.microedition.rms.RecordStore;

public final class PaymentRecord {
    int value;
    static PaymentRecord[] records;
    static IndexChangeListener listener;
    static boolean loaded;
    static String storeName;

    /**
     * index is 1-based: 1 reads records[0].
     */
    static int getValue(int index) {
        return records[index - 1].value;
    }

    static boolean hasPayment(int payId) {
        if (payId == 1) {
            return ItemCheck.isPaid(payId);
        }
        int[] values = TextUtil.parseInts(JYWrapper.instance.readValue(new StringBuffer().append("PAY").append(payId).toString(), "RMS"));
        return values != null && values.length != 0;
    }

    /**
     * Leaves values unchanged when the store is empty, cannot be opened, or holds a record of
     * another length; exceptions are printed and swallowed.
     */
    static void loadRecords() {
        int count = PaymentRecord.records.length;
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // stored data of another length is ignored
        if (data != null && data.length == count) {
            for (int i = 0; i < count; ++i) {
                PaymentRecord.records[i].value = data[i];
            }
        }
    }

    /**
     * Each value is cast to byte, so anything outside -128..127 wraps. The first save adds the
     * record, and later saves overwrite record 1.
     */
    static void saveRecords() {
        RecordStore recordStore;
        int count = PaymentRecord.records.length;
        byte[] data = new byte[count];
        int i = 0;
        while (i < count) {
            data[i] = (byte)PaymentRecord.records[i].value;
            ++i;
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
