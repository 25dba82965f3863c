/*
 * Keeps the game's item state in static arrays: a 49-slot storage array and five category bags
 * sized from bagSizes. Each slot is an ItemEntry whose attrs hold the item id at index 1, the
 * count at 2 and the equipped flag at 3. Adding goes through findStackSlots, which lists slots
 * with room under the category's stack limit, and then distributeItem, which fills them only if
 * the whole count fits. Removing lowers counts through reduceSlot or takeFromStorage, which mark
 * an emptied slot with id -1 and set needsCompact, and compactSlots then shifts occupied slots
 * forward. Storage and each bag are saved as one record: six shorts per slot, then one UTF name
 * per slot.
 */
package com.dorverel.app;

import com.dorverel.app.engine.ByteReader;
import com.dorverel.app.engine.ItemEntry;
import com.dorverel.app.engine.KeyEncoder;
import com.dorverel.app.engine.Storage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class InventoryManager extends SpriteObject {

   public static ItemEntry[] items;
   /**
    * One array per item category, indexed by the value getBag takes from
    * WeaponItemSprite.getItemCategory. Entries stay null until loadBags fills them, and most bag
    * methods assume that every slot holds an ItemEntry.
    */
   public static ItemEntry[][] bags = new ItemEntry[5][];
   /**
    * Slot counts per bag, used by loadBags to size each array. A stored record must match them,
    * because loadBags derives the attribute block length from these sizes and not from the record.
    */
   private static byte[] bagSizes;
   /**
    * Stack limit of the category last looked up by getBag. checkStorageSpace reads it right after
    * calling getBag, so that call must come first.
    */
   private static byte stackLimit;
   /**
    * Slot of the matching stack found by checkStorageSpace, read back right after the search.
    */
   private static int lastIndex;
   private static int bagIndex;
   /**
    * Most units one slot may hold, per category: category 0 holds single pieces and the others
    * hold up to 99.
    */
   private static byte[] stackLimits;
   /**
    * Shared by all bags and the storage array. It is set when a slot's count reaches zero, and
    * compactSlots does nothing unless it is set, clearing it afterwards.
    */
   private static boolean needsCompact;


    static {
        items = new ItemEntry[49];
        byte[] bagPages = new byte[]{(byte)5, (byte)6, (byte)4, (byte)2, (byte)2};
        byte[] bagColumns = new byte[]{(byte)5, (byte)5, (byte)5, (byte)5, (byte)5};
        // Index i is the slot count of bag i; with the limits below, bag 1 holds at most 56 × 99
        // units.
        bagSizes = new byte[]{(byte)28, (byte)56, (byte)21, (byte)14, (byte)14};
        lastIndex = -1;
        bagIndex = 0;
        stackLimits = new byte[]{(byte)1, (byte)99, (byte)99, (byte)99, (byte)99};
    }

   /**
    * Puts the whole count of an item into the storage array, or none of it. The per-slot limit
    * comes from the item's category even though the target is the storage array. Returns false for
    * a null item, fewer than six attributes, a count below one, an id without item data, or too
    * little room; on success it posts a message with the name and count.
    */
   public static boolean addToStorage(ItemEntry item) {
      int[] attrs;
      if(item == null || (attrs = item.getAttrs()) == null || attrs.length < 6) {
         return false;
      }

      int count = attrs[2];
      int itemId = attrs[1];
      if(count <= 0) {
         "Item 数量 : ".concat(String.valueOf(count)).concat("\u5c0f\u4e8e1");
         return false;
      }

      short[] itemData;
      if((itemData = WeaponItemSprite.getItemData(itemId)) == null) {
         return false;
      }

      Vector slots = findStackSlots(items, item);
      boolean added;
      String itemName;
      if(added = distributeItem(items, slots, item)) {
         // Index 10 of the item data is passed to TextManager to get the displayed name.
         itemName = TextManager.getText(itemData[10]);
         Game.showMessage((new StringBuffer()).append("放入仓库：").append(itemName).append("\\1x\\0").append(count).toString(), 0);
      }

      return added;
   }

   /**
    * Lowers a storage slot's count by amount; nothing changes when the entry is null, already
    * empty, or holds less than amount. For example, a count of 5 with amount 5 leaves 0, so the id
    * becomes -1, needsCompact is raised and compactSlots closes the gap. The slot index must lie
    * within items.
    */
   public static void takeFromStorage(int slot, int amount) {
      ItemEntry entry;
      if((entry = items[slot]) == null) {
         return;
      }

      int remaining;
      if((remaining = entry.getAttr(2)) == 0) {
         return;
      }

      if((remaining -= amount) < 0) {
         return;
      }

      short[] itemData;
      String itemName = TextManager.getText((itemData = WeaponItemSprite.getItemData(entry.getAttr(1)))[10]);
      if(remaining == 0) {
         needsCompact = true;
         // An id of -1 makes compactSlots skip the slot and lets findStackSlots treat it as empty.
         entry.setAttr(1, -1);
      }

      entry.setAttr(2, remaining);
      compactSlots(items);
      Game.showMessage((new StringBuffer()).append("从仓库中取出：").append(itemName).append("\\1x\\0").append(amount).toString(), 0);
   }

   /**
    * Counts leading occupied slots and stops at the first one whose id or count is at or below
    * zero. The answer equals the number of filled slots only while compaction keeps them at the
    * front, and every slot must hold an entry, as loadStorage ensures.
    */
   public static int countFilledSlots() {
      int count = 0;

      for(int slot = 0, length = items.length; slot < length; ++slot) {
         ItemEntry entry = items[slot];
         if(entry.getAttr(1) <= 0 || entry.getAttr(2) <= 0) {
            return count;
         }

         ++count;
      }

      return count;
   }

   /**
    * Tells whether amount units of an item fit in its category bag. It returns -1 for a negative
    * id, missing item data or no bag; 1 when the units fit; 2 when no stack of the item exists and
    * the last slot is taken; and 4 when more slots are needed than are free. getBag also sets
    * stackLimit, which the slot arithmetic below uses.
    */
   public static int checkStorageSpace(int itemId, int amount) {
      if(itemId < 0) {
         return -1;
      }

      short[] itemData;
      if((itemData = WeaponItemSprite.getItemData(itemId)) == null) {
         return -1;
      }

      ItemEntry[] bag;
      if((bag = getBag(itemId)) == null) {
         return -1;
      }

      // look for a slot already holding this item; the last slot is not checked
      boolean found = false;
      for(int slot = 0; slot < bag.length - 1; ++slot) {
         if(bag[slot].getAttr(1) == itemId) {
            lastIndex = slot;
            found = true;
            break;
         }
      }

      if(found) {
         // Units first top up the existing stack: with stackLimit 99, a stack of 90 and amount 20,
         // 9 go onto the stack and 11 remain.
         int[] attrs = bag[lastIndex].getAttrs();
         if(attrs[2] < stackLimit) {
            amount = Math.max(0, amount - (stackLimit - attrs[2]));
         }

         // Rounds up: 11 units need one slot, 99 need one, and 100 need two.
         int slotsNeeded = amount / stackLimit;
         if(amount % stackLimit != 0) {
            ++slotsNeeded;
         }

         // Free slots are counted only when the last slot is empty, so with that slot taken the
         // result is 4 even when the existing stack absorbs every unit.
         if(!isBagFull(bag)) {
            ItemEntry[] sameBag = getBag(itemId);
            String empty = new String("");
            // skip trailing slots without a name
            int named = sameBag.length;
            while(named > 0) {
               String name = sameBag[named - 1].getName(0);
               if(name != null && !name.equals(empty)) {
                  break;
               }

               --named;
            }

            // Free slots are the unnamed ones at the end; compactSlots writes an empty name into
            // each slot it clears, so these are the slots behind the last filled one.
            int freeSlots = sameBag.length - named;
            if(slotsNeeded <= freeSlots) {
               return 1;
            }
         }

         return 4;
      } else if(isBagFull(bag)) {
         return 2;
      } else {
         int slotsNeeded = amount / stackLimit;
         if(amount % stackLimit != 0) {
            ++slotsNeeded;
         }

         // Here the needed slots are compared with the whole bag length, not with the slots still
         // free.
         return slotsNeeded > bag.length ? 4 : 1;
      }
   }

   /**
    * Writes each loaded bag to its own record, under a key built from "GZ-RMSPACK_" plus the bag
    * number and encoded with saveSlot. Bags that are null are not written.
    */
   public static void saveBags(int saveSlot) {
      ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
      DataOutputStream nameOut = new DataOutputStream(nameBuffer);

      for(int bag = 0; bag < 5; ++bag) {
         if(bags[bag] != null) {
            int length = bags[bag].length;
            // Six shorts per slot at two bytes each give 12 bytes a slot, so bag 0 with 28 slots
            // takes 336 bytes.
            byte[] attrBytes = new byte[length * 6 << 1];
            ByteReader writer = new ByteReader(attrBytes);

            for(int slot = 0; slot < length; ++slot) {
               int[] attrs = bags[bag][slot].getAttrs();
               (new StringBuffer()).append("保存包裹，物品id：").append(attrs[1]).append(" 数量：").append(attrs[2]).append(" 装备：").append(attrs[3] == 1);
               String[] names;
               // Exactly one UTF string is written per slot, empty when there is no name, so
               // loadBags can read the names back slot by slot.
               if((names = bags[bag][slot].getNames()) != null && names[0] != null && names[0].length() != 0) {
                  try {
                     nameOut.writeUTF(names[0]);
                  } catch (Exception e) {
                     ;
                  }
               } else {
                  try {
                     nameOut.writeUTF("");
                  } catch (Exception e) {
                     ;
                  }
               }

               for(int i = 0; i < 6; ++i) {
                  // Attributes are narrowed to short, so values outside -32768..32767 do not
                  // survive a save and load.
                  writer.writeShort((short)attrs[i]);
               }
            }

            // record layout: attribute shorts followed by the UTF names
            int attrLength = attrBytes.length;
            byte[] nameBytes = nameBuffer.toByteArray();
            byte[] record = new byte[attrLength + nameBytes.length];
            System.arraycopy(attrBytes, 0, record, 0, attrLength);
            System.arraycopy(nameBytes, 0, record, attrLength, nameBytes.length);
            // The reset makes the next bag's record start without this bag's names.
            nameBuffer.reset();
            Storage.save(KeyEncoder.encode((new StringBuffer()).append("GZ-RMSPACK_").append(bag).toString(), saveSlot), record);
            (new StringBuffer()).append("背包数据GZ-RMSPACK_INT").append(bag).append("保存成功");
         }
      }

   }

   /**
    * Rebuilds each bag from its record, sizing it from bagSizes and splitting the record at size ×
    * 12 bytes into the attribute block and the UTF names. A name that cannot be read leaves that
    * slot's names unset instead of stopping the load.
    */
   public static void loadBags(int saveSlot) {
      int[] emptyAttrs = new int[6];
      String[] emptyNames = new String[1];

      for(int bag = 0; bag < 5; ++bag) {
         String key;
         byte[] data;
         if((data = Storage.load(key = KeyEncoder.encode((new StringBuffer()).append("GZ-RMSPACK_").append(bag).toString(), saveSlot))) != null) {
            ByteReader reader = new ByteReader(data);
            bags[bag] = new ItemEntry[bagSizes[bag]];
            int length = bags[bag].length;
            int attrLength = length * 6 << 1;
            int[] attrs = new int[6];
            int nameLength = data.length - attrLength;
            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(data, attrLength, nameBytes, 0, nameLength);
            ByteArrayInputStream nameStream = new ByteArrayInputStream(nameBytes);
            DataInputStream nameIn = new DataInputStream(nameStream);

            for(int slot = 0; slot < length; ++slot) {
               // A fresh entry is created for each slot, while the same attrs buffer is refilled
               // and passed to setAttrs every time.
               bags[bag][slot] = ItemEntry.create();

               for(int i = 0; i < 6; ++i) {
                  attrs[i] = reader.readShort();
               }

               (new StringBuffer()).append("加载包裹，bao裹：").append(bag).append(" 索引：").append(slot).append(" 物品id：").append(attrs[1]).append(" 数量：").append(attrs[2]).append(" 装备：").append(attrs[3] == 1);
               bags[bag][slot].setAttrs(attrs);

               try {
                  String name;
                  if((name = nameIn.readUTF()) != null) {
                     bags[bag][slot].setNames(new String[]{name});
                  } else {
                     bags[bag][slot].setNames(emptyNames);
                  }
               } catch (Exception e) {
                  ;
               }
            }

            nameStream.reset();
            (new StringBuffer()).append("背包数据GZ-RMSPACK_").append(bag).append("获取成功");
         } else {
            // A missing record resets all five bags to empty entries, including bags already
            // loaded earlier in this loop; later bags are still read from their own records.
            for(int resetBag = 0; resetBag < 5; ++resetBag) {
               bags[resetBag] = new ItemEntry[bagSizes[resetBag]];

               for(int slot = bags[resetBag].length - 1; slot >= 0; --slot) {
                  bags[resetBag][slot] = ItemEntry.create();
                  bags[resetBag][slot].setAttrs(emptyAttrs);
                  bags[resetBag][slot].setNames(emptyNames);
               }
            }
         }
      }

   }

   /**
    * Writes the storage array in the same layout as saveBags, under the fixed key "GZ-RMSSTORAGE",
    * which does not depend on a save slot. A null slot writes neither shorts nor a name, so later
    * slots move forward in the record and the end of the attribute block stays zero.
    */
   public static void saveStorage() {
      ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();
      DataOutputStream nameOut = new DataOutputStream(nameBuffer);
      int length = items.length;
      byte[] attrBytes = new byte[length * 6 << 1];
      ByteReader writer = new ByteReader(attrBytes);

      for(int slot = 0; slot < length; ++slot) {
         if(items[slot] != null) {
            int[] attrs = items[slot].getAttrs();
            String[] names;
            if((names = items[slot].getNames()) != null && names[0] != null && names[0].length() != 0) {
               try {
                  nameOut.writeUTF(names[0]);
               } catch (Exception e) {
                  ;
               }
            } else {
               try {
                  nameOut.writeUTF("");
               } catch (Exception e) {
                  ;
               }
            }

            for(int i = 0; i < 6; ++i) {
               writer.writeShort((short)attrs[i]);
            }
         }
      }

      int attrLength = attrBytes.length;
      byte[] nameBytes = nameBuffer.toByteArray();
      byte[] record = new byte[attrLength + nameBytes.length];
      System.arraycopy(attrBytes, 0, record, 0, attrLength);
      System.arraycopy(nameBytes, 0, record, attrLength, nameBytes.length);
      nameBuffer.reset();
      Storage.save("GZ-RMSSTORAGE", record);
   }

   /**
    * Reads the storage record back into all 49 slots, creating a new entry for each. Without a
    * record, every slot gets zeroed attributes and a name array holding null.
    */
   public static void loadStorage() {
      int[] emptyAttrs = new int[6];
      String[] emptyNames = new String[1];

      byte[] data = Storage.load("GZ-RMSSTORAGE");
      int length = items.length;
      if(data != null) {
         ByteReader reader = new ByteReader(data);
         int attrLength = length * 6 << 1;
         int[] attrs = new int[6];
         // Names start after 49 × 12 = 588 bytes of attributes.
         int nameLength = data.length - attrLength;
         byte[] nameBytes = new byte[nameLength];
         System.arraycopy(data, attrLength, nameBytes, 0, nameLength);
         ByteArrayInputStream nameStream = new ByteArrayInputStream(nameBytes);
         DataInputStream nameIn = new DataInputStream(nameStream);

         for(int slot = 0; slot < length; ++slot) {
            items[slot] = ItemEntry.create();

            for(int i = 0; i < 6; ++i) {
               attrs[i] = reader.readShort();
            }

            items[slot].setAttrs(attrs);

            try {
               String name;
               if((name = nameIn.readUTF()) != null) {
                  items[slot].setNames(new String[]{name});
               } else {
                  items[slot].setNames(emptyNames);
               }
            } catch (Exception e) {
               ;
            }
         }

         nameStream.reset();
      } else {
         for(int slot = 0; slot < length; ++slot) {
            items[slot] = ItemEntry.create();
            items[slot].setAttrs(emptyAttrs);
            items[slot].setNames(emptyNames);
         }

      }
   }

   /**
    * Sets every loaded bag's entries to zero attributes and deletes the stored record of all five
    * bag numbers for saveSlot, whether the bag is loaded or not.
    */
   public static void deleteBags(int saveSlot) {
      if(bags != null) {
         int[] emptyAttrs = new int[6];
         String[] emptyNames = new String[1];

         for(int bag = bags.length - 1; bag >= 0; --bag) {
            if(bags[bag] != null) {
               for(int slot = bags[bag].length - 1; slot >= 0; --slot) {
                  bags[bag][slot].setAttrs(emptyAttrs);
                  bags[bag][slot].setNames(emptyNames);
               }
            }

            Storage.delete(KeyEncoder.encode((new StringBuffer()).append("GZ-RMSPACK_").append(bag).toString(), saveSlot));
         }
      }

   }

   /**
    * Acts on no event and always returns false.
    */
   public final boolean handleEvent(Message message) {
      return false;
   }

   /**
    * Adds an item to the bag of its category, with the same all-or-nothing rule as addToStorage.
    * When getBag gives null, because the category is outside 0..4 or the bag is still null, the
    * item is refused. On success the message is posted with type 1.
    */
   public static boolean addItemByType(ItemEntry item) {
      int[] attrs;
      if(item == null || (attrs = item.getAttrs()) == null || attrs.length < 6) {
         return false;
      }

      int count = attrs[2];
      int itemId = attrs[1];
      if(count <= 0) {
         "Item 数量 : ".concat(String.valueOf(count)).concat("小于1");
         return false;
      } else {
         short[] itemData;
         if((itemData = WeaponItemSprite.getItemData(itemId)) == null) {
            return false;
         } else {
            ItemEntry[] bag;
            if((bag = getBag(itemId)) == null) {
               (new StringBuffer()).append("Item ID : ").append(itemId).append("超出范围。");
               return false;
            } else {
               Vector slots = findStackSlots(bag, item);
               (new StringBuffer()).append("add Item ").append(itemId).append("数量 : ").append(count);
               boolean added;
               if(added = distributeItem(bag, slots, item)) {
                  String itemName = TextManager.getText(itemData[10]);
                  Game.showMessage((new StringBuffer()).append(itemName).append("\\1x\\0").append(count).toString(), 1);
               }

               return added;
            }
         }
      }
   }

   // Returns {slot, free space} pairs for slots that are empty or hold the same item, followed by {total free space}.
   private static Vector findStackSlots(ItemEntry[] bag, ItemEntry item) {
      int itemId = item.getAttrs()[1];
      Vector slots = new Vector(3, 1);
      int total = 0;
      // The per-slot limit follows the item's category, whichever array is scanned.
      byte limit = stackLimits[WeaponItemSprite.getItemCategory(itemId)];
      int length = bag.length;

      for(int slot = 0; slot < length; ++slot) {
         // Slots with an id at or below zero count as empty, and slots holding another item are
         // skipped.
         if(bag[slot].getAttr(1) > 0 && bag[slot].getAttrs()[1] != item.getAttrs()[1]) {
            continue;
         }

         int space;
         if((space = limit - bag[slot].getAttr(2)) > 0) {
            slots.addElement(new int[]{slot, space});
            total += space;
         }
      }

      // The total goes last, so callers read it at index size - 1 and the pairs at 0..size - 2.
      // Under limit 99, a stack of 95 in slot 0 and an empty slot 1 give {0, 4}, {1, 99}, {103}.
      slots.addElement(new int[]{total});
      return slots;
   }

   /**
    * Spreads the item's count over the listed slots and returns false, leaving the bag untouched,
    * when the total room is below the count. Slots already holding the item are topped up, while
    * empty ones take the item's attrs[0], its id and as many units as fit. With {0, 4}, {1, 99},
    * {103} and 10 units, slot 0 gains 4 and slot 1 gets 6.
    */
   private static boolean distributeItem(ItemEntry[] bag, Vector slots, ItemEntry item) {
      int[] attrs = item.getAttrs();
      String[] names = item.getNames();
      int remaining = attrs[2];
      int itemId = attrs[1];
      int size = slots.size();
      int capacity;
      if((capacity = ((int[])slots.elementAt(size - 1))[0]) < remaining) {
         return false;
      } else {
         int added = 0;

         for(int i = 0; i <= size - 2; ++i) {
            int[] slotInfo = (int[])slots.elementAt(i);
            int slot = slotInfo[0];
            int space = slotInfo[1];
            int[] slotAttrs = bag[slot].getAttrs();
            // Slots come in bag order, so an empty slot placed before a partial stack is filled
            // first.
            if(slotAttrs[1] == itemId) {
               if(remaining > space) {
                  slotAttrs[2] += space;
                  remaining -= space;
                  added += space;
               } else {
                  slotAttrs[2] += remaining;
                  added += remaining;
                  remaining = 0;
               }
            } else {
               slotAttrs[0] = attrs[0];
               slotAttrs[1] = itemId;
               if(remaining > space) {
                  slotAttrs[2] = space;
                  remaining -= space;
                  added += space;
               } else {
                  slotAttrs[2] = remaining;
                  added += remaining;
                  remaining = 0;
               }
            }

            bag[slot].setAttrs(slotAttrs);
            // Each filled slot receives the item's names array.
            bag[slot].setNames(names);
            if(remaining <= 0) {
               break;
            }
         }

         // A change to bag 2 is announced with message type 3 and args {200, itemId}; reduceSlot
         // does the same on removal.
         if(added > 0 && bag == bags[2]) {
            Message.dispatch(Message.obtain(3, new int[]{200, itemId}, null, -1, -1));
         }

         // Both callers reject counts below one, and capacity covers the count, so reaching this
         // point means every unit was placed.
         return true;
      }
   }

   /**
    * Removes amount from one bag slot and then compacts. A negative bag number or slot, or a null
    * bag, is ignored; otherwise the bag number and slot must be in range.
    */
   public static void removeFromBag(int bagNumber, int amount, int slot) {
      if(bagNumber >= 0 && slot >= 0) {
         ItemEntry[] bag;
         if((bag = bags[bagNumber]) == null) {
            return;
         }

         reduceSlot(bag, amount, slot);
         compactSlots(bag);
      }
   }

   /**
    * Removes amount units of an item from its category bag, or nothing when the bag holds fewer.
    * The scan runs backward from the last slot and stops once enough units are found; removal then
    * runs over the found slots from the lowest index up. Example: 5 units in slot 3 and 4 in slot
    * 7 with amount 6 collect {7, 4} and then {3, 5}, so slot 3 loses 5 and slot 7 loses 1.
    */
   public static void removeItems(int itemId, int amount) {
      if(itemId >= 0 && amount >= 0) {
         ItemEntry[] bag;
         if((bag = getBag(itemId)) == null) {
            return;
         }

         Vector found = new Vector(5, 1);
         int slotCount = 0;
         int total = 0;

         int slot;
         for(slot = bag.length - 1; slot >= 0; --slot) {
            if(bag[slot].getAttr(1) == itemId) {
               slotCount = bag[slot].getAttr(2);
               total += slotCount;
               found.addElement(new int[]{slot, slotCount});
               if(total >= amount) {
                  break;
               }
            }
         }

         if(found.size() == 0) {
            return;
         }

         if(total >= amount) {
            for(slot = found.size() - 1; slot >= 0; --slot) {
               int[] entry = (int[])found.elementAt(slot);
               // Once amount reaches zero, any remaining found slot gets reduceSlot with 0, which
               // keeps its count.
               slotCount = amount < entry[1]?amount:entry[1];
               reduceSlot(bag, slotCount, entry[0]);
               amount -= slotCount;
            }

            compactSlots(bag);
            return;
         }
      }

   }

   /**
    * Does the same as removeFromBag but without its range and null checks, so the bag must be
    * loaded and the slot valid.
    */
   public static void removeFromBagSlot(int bagNumber, int amount, int slot) {
      ItemEntry[] bag;
      reduceSlot(bag = bags[bagNumber], amount, slot);
      compactSlots(bag);
   }

   /**
    * Lowers one slot's count by amount; a null entry, an empty slot, or amount above the count
    * leaves it unchanged. Reaching zero sets the id to -1 and raises needsCompact, but compaction
    * is left to the caller. A message with the name and amount is posted only for a positive
    * amount.
    */
   private static void reduceSlot(ItemEntry[] bag, int amount, int slot) {
      ItemEntry entry;
      if((entry = bag[slot]) == null) {
         return;
      }

      int remaining;
      if((remaining = entry.getAttr(2)) == 0) {
         return;
      }

      if((remaining -= amount) < 0) {
         return;
      }

      int itemId;
      short[] itemData;
      // The name is looked up before the id is cleared, so the message still names the removed
      // item.
      String itemName = TextManager.getText((itemData = WeaponItemSprite.getItemData(itemId = entry.getAttr(1)))[10]);
      if(remaining == 0) {
         needsCompact = true;
         entry.setAttr(1, -1);
      }

      entry.setAttr(2, remaining);
      if(bag == bags[2]) {
         Message.dispatch(Message.obtain(3, new int[]{200, itemId}, null, -1, -1));
      }

      if(amount > 0) {
         Game.showMessage((new StringBuffer()).append(itemName).append("\\1x\\0").append(amount).toString(), 2);
      }
   }

   /**
    * Returns 0 for a null entry; the bag must be loaded and both indices in range.
    */
   public static int getItemCount(int bagNumber, int slot) {
      ItemEntry entry;
      return (entry = bags[bagNumber][slot]) != null?entry.getAttr(2):0;
   }

   /**
    * Checks only the last slot, which is taken only when every earlier slot is, as long as
    * compactSlots keeps filled slots at the front.
    */
   private static boolean isBagFull(ItemEntry[] bag) {
      if(bag[bag.length - 1].getAttr(1) > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the equipped flag, attrs index 3, within bag 0: it clears the flag at previousSlot and
    * sets it at newSlot, skipping either step for a negative slot.
    */
   public static void setEquipped(int previousSlot, int newSlot) {
      (new StringBuffer()).append("卸装装备,包裹位置:").append(previousSlot).append("  加载的装备位置：").append(newSlot);
      if(previousSlot >= 0) {
         int[] attrs = getItem(0, previousSlot).getAttrs();
         attrs[3] = 0;
      }

      if(newSlot >= 0) {
         getItem(0, newSlot).getAttrs()[3] = 1;
      } else {
         (new StringBuffer()).append("卸装装备,包裹位置:").append(previousSlot).append("  加载的装备位置：").append(newSlot);
      }
   }

   /**
    * Clears the equipped flag of a bag 0 slot; the slot must exist, because getItem gives null
    * when it is out of range.
    */
   public static void unequipItem(int slot) {
      (new StringBuffer()).append("卸装装备,包裹位置:").append(slot);
      int[] attrs = getItem(0, slot).getAttrs();
      attrs[3] = 0;
   }

   /**
    * Returns null for a bag number or slot out of range; a bag number in range must point to a
    * loaded bag.
    */
   public static ItemEntry getItem(int bagNumber, int slot) {
      return bagNumber < 0 || bagNumber >= bags.length?null:(slot < 0 || slot >= bags[bagNumber].length?null:bags[bagNumber][slot]);
   }

   /**
    * Sums the counts of every slot holding the item in its category bag. -1 means a negative id,
    * no item data or no bag, and 0 means none is held.
    */
   public static int countItem(int itemId) {
      if(itemId < 0) {
         return -1;
      } else {
         short[] itemData;
         if((itemData = WeaponItemSprite.getItemData(itemId)) == null) {
            return -1;
         } else {
            ItemEntry[] bag;
            if((bag = getBag(itemId)) == null) {
               return -1;
            } else {
               int total = 0;

               for(int slot = bag.length - 1; slot >= 0; --slot) {
                  int[] attrs;
                  if((attrs = bag[slot].getAttrs())[1] == itemId) {
                     total += attrs[2];
                  }
               }

               return total;
            }
         }
      }
   }

   /**
    * Works like countItem but subtracts one unit for each equipped slot, so counts of 1 (equipped)
    * and 3 give 3.
    */
   public static int countAvailable(int itemId) {
      if(itemId < 0) {
         return -1;
      } else {
         short[] itemData;
         if((itemData = WeaponItemSprite.getItemData(itemId)) == null) {
            return -1;
         } else {
            ItemEntry[] bag;
            if((bag = getBag(itemId)) == null) {
               return -1;
            } else {
               int total = 0;

               for(int slot = bag.length - 1; slot >= 0; --slot) {
                  int[] attrs;
                  if((attrs = bag[slot].getAttrs())[1] == itemId) {
                     total += attrs[2];
                     // an equipped piece is not available
                     if(attrs[3] == 1) {
                        --total;
                     }
                  }
               }

               return total;
            }
         }
      }
   }

   /**
    * Returns the highest slot index holding the item with a positive count, or -1.
    */
   public static int findLastSlot(int itemId) {
      if(itemId < 0) {
         return -1;
      } else {
         short[] itemData;
         if((itemData = WeaponItemSprite.getItemData(itemId)) == null) {
            return -1;
         } else {
            ItemEntry[] bag;
            if((bag = getBag(itemId)) == null) {
               return -1;
            } else {
               for(int slot = bag.length - 1; slot >= 0; --slot) {
                  int[] attrs;
                  if((attrs = bag[slot].getAttrs())[1] == itemId && attrs[2] > 0) {
                     return slot;
                  }
               }

               return -1;
            }
         }
      }
   }

   // Moves occupied slots to the front and keeps equipment indices of the first bag up to date.
   private static void compactSlots(ItemEntry[] bag) {
      // Runs only after a slot was emptied, and occupied slots, with a count above zero and an id
      // of zero or more, keep their order. Example: counts 0, 5, 0, 3 move slot 1 to 0 and slot 3
      // to 1, leaving slots 2 and 3 empty.
      if(needsCompact) {
         int target = 0;
         int length = bag.length;
         CharacterStats stats = null;
         if(bag == bags[0]) {
            // Compacting bag 0 needs the current screen to be a PlayerStats, whose equipIds record
            // the slot index of each equipped item.
            stats = (PlayerStats)Game.screens.getCurrent();
         }

         for(int slot = 0; slot <= length - 1; ++slot) {
            ItemEntry entry = bag[slot];
            int itemId = entry.getAttr(1);
            if(entry.getAttr(2) > 0 && itemId >= 0) {
               if(target != slot) {
                  int[] attrs = bag[slot].getAttrs();
                  String[] names;
                  if((names = bag[slot].getNames()) == null) {
                     names = new String[1];
                  }

                  bag[target].setAttrs(attrs);
                  bag[target].setNames(names);
                  if(stats != null && entry.getAttr(3) == 1) {
                     int equipSlot = WeaponItemSprite.getEquipSlot(itemId);
                     stats.equipIds[equipSlot] = target;
                  }

                  // The source slot gets new zero attributes and an empty name, which
                  // checkStorageSpace counts as free.
                  int[] clearedAttrs = new int[6];
                  String[] clearedNames = new String[]{""};
                  bag[slot].setAttrs(clearedAttrs);
                  bag[slot].setNames(clearedNames);
               }

               ++target;
            }
         }

         needsCompact = false;
      }
   }

   /**
    * Returns the bag of the item's category, or null for a category outside 0..4 or a bag still
    * null. As a side effect it stores that category's limit in stackLimit.
    */
   private static ItemEntry[] getBag(int itemId) {
      int category;
      if((category = WeaponItemSprite.getItemCategory(itemId)) < 0 || category >= 5) {
         return null;
      }

      stackLimit = stackLimits[category];
      return bags[category];
   }
}
