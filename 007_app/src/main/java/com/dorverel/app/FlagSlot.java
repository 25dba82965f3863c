/*
 * Keeps a static array of slot objects whose integer values are stored one byte per slot in record
 * 1 of the record store named by recordName. getValue takes a 1-based number, so 1 reads slots[0].
 * loadFlags copies stored bytes back only when the record length equals the slot count. saveFlags
 * overwrites record 1, or adds it when the store is empty.
 */
package com.dorverel.app;

import javax.microedition.rms.RecordStore;

public final class FlagSlot {
   static FlagSlot[] slots;
   static FlagListener listener;
   static String recordName;
   static boolean busy;
   int value;

   static int getValue(int number) {
      return slots[number - 1].value;
   }

   static void loadFlags() {
      int length = slots.length;
      byte[] data = null;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() > 0) {
            data = store.getRecord(1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A missing record, a failed read or a record of a different length leaves every slot value
      // unchanged.
      if (data != null && data.length == length) {
         for(int i = 0; i < length; ++i) {
            slots[i].value = data[i];
         }

      }
   }

   static void saveFlags() {
      int length = slots.length;
      byte[] data = new byte[length];

      for(int i = 0; i < length; ++i) {
         // The cast keeps only the low 8 bits, so a value of 200 is stored as -56 and loads back
         // as -56.
         data[i] = (byte)slots[i].value;
      }

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
