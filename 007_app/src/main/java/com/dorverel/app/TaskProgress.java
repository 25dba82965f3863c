/*
 * Extends BaseStore with five item slots, initially -1, and skill queries for an owning Battle.
 * isComplete and isAvailable read the two bytes returned by getLevel. canUnlock checks a class
 * rule, up to three prerequisite levels, and a cost against owner.getSkillPoints(). loadProgress,
 * saveProgress and clearProgress wrap the base load, save and clear steps and keep the slots as
 * five shorts in a record named "G-QU1RM" plus storeId.
 */
package com.dorverel.app;

import engine.ByteReader;
import engine.RecordStore2;

public final class TaskProgress extends BaseStore {
   Battle owner = null;

   public TaskProgress(Battle owner) {
      this.owner = owner;
      this.slots = new int[5];

      for(int i = 0; i < 5; ++i) {
         this.slots[i] = -1;
      }

   }

   /**
    * Negative ids are rejected before getLevel is called.
    */
   public final boolean isComplete(int id) {
      if (id < 0) {
         return false;
      } else {
         byte[] level = this.getLevel(id);
         // Complete means the two level bytes are equal: {3, 3} is complete, {2, 3} is not.
         if (level[0] == level[1]) {
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean isAvailable(int id) {
      if (id < 0) {
         return false;
      } else {
         // Available means the first level byte is above zero.
         return this.getLevel(id)[0] > 0;
      }
   }

   public final boolean canUnlock(int id) {
      if (id < 0) {
         return false;
      } else {
         short[] data = SkillInfo.getData(id);
         short requiredClass = data[0];
         int ownClass = this.getStats()[20];
         // The class rule applies only when the required class is not -1 or 0 and differs from the
         // own class. Own classes 0 and 1 then fail; 5 accepts 1; 9 accepts 1 or 5; 17, 33 and 65
         // accept 1, 5 or 9. Any other class passes when the bits overlap, for example own 3 with
         // required 2.
         if (requiredClass != -1 && ownClass != requiredClass && requiredClass != 0) {
            switch(ownClass) {
            case 0:
               return false;
            case 1:
               return false;
            case 5:
               if (requiredClass != 1) {
                  return false;
               }
               break;
            case 9:
               if (requiredClass != 1 && requiredClass != 5) {
                  return false;
               }
               break;
            case 17:
               if (requiredClass != 1 && requiredClass != 5 && requiredClass != 9) {
                  return false;
               }
               break;
            case 33:
               if (requiredClass != 1 && requiredClass != 5 && requiredClass != 9) {
                  return false;
               }
               break;
            case 65:
               if (requiredClass != 1 && requiredClass != 5 && requiredClass != 9) {
                  return false;
               }
               break;
            default:
               if ((requiredClass & ownClass) == 0) {
                  return false;
               }
            }
         }

         // prerequisites are stored as (id, required level) pairs
         for(int i = 3; i <= 7; i += 2) {
            // The pairs are read at indexes 3/4, 5/6 and 7/8; the first id of 0 or below ends the
            // check early.
            short prerequisite = data[i];
            if (prerequisite <= 0) {
               break;
            }

            short requiredLevel = data[i + 1];
            if (this.getLevel(prerequisite)[0] < requiredLevel) {
               return false;
            }
         }

         // data[1] is compared with the owner's skill points, so a cost of 2 with 2 points passes.
         if (data[1] <= this.owner.getSkillPoints()) {
            return true;
         } else {
            return false;
         }
      }
   }

   public final void loadProgress() {
      this.setLoaded(false);
      this.loadBase();
      byte[] data;
      // When no record exists, the slots keep their current values, which are -1 after
      // construction.
      if ((data = RecordStore2.load("G-QU1RM" + this.storeId)) != null) {
         ByteReader reader = new ByteReader(data);
         int[] slots = this.slots;

         for(int i = 0; i < 5; ++i) {
            slots[i] = reader.readShort();
         }
      }

      // afterLoad runs after the slots are restored and before the store is marked ready.
      this.afterLoad();
      this.setReady(true);
   }

   public final void saveProgress() {
      this.beforeSave();
      this.saveBase();
      // Ten bytes hold exactly five 16-bit slot values.
      byte[] data = new byte[10];
      ByteReader writer = new ByteReader(data);
      int length = this.slots.length;

      // drop slots whose item no longer belongs to that slot
      for(int i = 0; i < length; ++i) {
         int itemIndex;
         // A slot is cleared when the slot type of its item's attribute 1 differs from the slot's
         // index. For example, an item in slot 2 whose type is 4 becomes -1 before the write.
         if ((itemIndex = this.slots[i]) >= 0 && ItemData.getSlotType(Warehouse.getItem(0, itemIndex).getAttribute(1)) != i) {
            this.slots[i] = -1;
         }
      }

      // The write loop is fixed at five entries, matching the array created in the constructor and
      // the ten-byte buffer.
      for(int i = 0; i < 5; ++i) {
         writer.writeShort(this.slots[i]);
      }

      RecordStore2.save("G-QU1RM" + this.storeId, data);
      ItemData.refresh();
   }

   public final void clearProgress() {
      this.beforeClear();
      this.clearBase();
      // After the delete, a later loadProgress finds no record and leaves the in-memory slots as
      // they are.
      RecordStore2.delete("G-QU1RM" + this.storeId);
   }
}
