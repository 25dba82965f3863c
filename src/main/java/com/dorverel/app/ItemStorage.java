/*
 * Keeps the player's five item bags and a 49-slot storage as static arrays of DataReader records.
 * In each record, field 1 is the item id, field 2 the count and field 3 the equipped flag. An
 * item's category, from ItemSprite.getCategory, picks both its bag and its stack limit, and
 * getSlotsOf also leaves that limit in stackSize for checkSpace to read. Adding runs planStacking
 * to list slots with room, then fillSlots to spread the count over them. Removing lowers a slot's
 * count and sets the shared dirty flag when a slot empties; compactSlots then shifts the remaining
 * items forward. Bags and storage are saved to and loaded from byte records through RecordStore2.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.DataReader2;
import app.game.TilesetHelper;
import app.game.RecordStore2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ItemStorage extends SpriteActor {

    /** 仓库的槽位数量 */
    public static final int ITEM_SPACE = 49;

    /** 各包裹的槽位数量 */
    private static byte[] bagSizes = {28, 56, 21, 14, 14};

    /** 所有包裹的槽位数组 */
    public static DataReader[][] bags = new DataReader[5][];

    /** 仓库中的全部物品 */
    public static DataReader[] slots = new DataReader[ITEM_SPACE];

    /** 各类物品的堆叠数量上限 */
    private static byte[] stackLimits = {1, 99, 99, 99, 99};

    /** 当前包裹的堆叠数量上限，由 getSlotsOf 设置 */
    private static byte stackSize;

    /** 最近一次查找到的同类物品槽位号 */
    private static int curIndex = -1;

    private static int lastIndex = 0;

    /** 有槽位被清空，需要整理 */
    private static boolean dirty;

    /**
     * Instances hold no state of their own and refuse every dispatched message.
     */
    public final boolean accept(MessageDispatcher d) {
        return false;
    }

    /**
     * 把物品放入背包，成功时显示获取提示并记录到图鉴。
     */
    public static boolean addItemWithMessage(DataReader item) {
        if (item == null) {
            return false;
        }

        int[] itemData = item.getData();

        // All six int fields are required, because field 1 is read as the id and field 2 as the
        // count.
        if (itemData == null || itemData.length < 6) {
            return false;
        }

        int count = itemData[2];
        int itemID = itemData[1];

        if (count <= 0) {
            new StringBuffer().append("Item 数量 : ").append(count).append("小于1");
            return false;
        }

        int[] itemAttrs = ItemSprite.getAttributes(itemID);

        if (itemAttrs == null) {
            return false;
        }

        // This call also sets stackSize. A null result means the category falls outside 0 to 4.
        DataReader[] slots = getSlotsOf(itemID);

        if (slots == null) {
            new StringBuffer().append("Item ID : ").append(itemID).append("超出范围。");
            return false;
        }

        Vector plan = planStacking(slots, item);

        new StringBuffer().append("add Item ").append(itemID).append("数量 : ").append(count);

        // If the plan's total room is below count, fillSlots returns false before touching any
        // slot, so a failed add changes nothing.
        boolean result = fillSlots(slots, plan, item);

        if (result) {
            String itemName = TextCache.getText(itemAttrs[12]);
            // 显示获取物品信息
            GameContext.addHintLine(new StringBuffer().append(itemName).append("\\1x\\0").append(count).toString(), 1);
            // The item is recorded only after it has really been placed.
            ItemSprite.markKnown(itemID);
        }

        return result;
    }

    /**
     * 从仓库指定槽位取出指定数量的物品，并显示提示。
     */
    public static void removeItemWithMessage(int slotIndex, int count) {
        // slotIndex must lie in 0 to 48; the method does no range check.
        DataReader reader = slots[slotIndex];

        if (reader == null) {
            return;
        }

        int current = reader.getInt(2);

        if (current == 0) {
            return;
        }

        int newCount = current - count;

        // Asking for more than the slot holds does nothing. Taking exactly what it holds empties
        // it.
        if (newCount < 0) {
            return;
        }

        // The name is looked up while field 1 still holds the id, because the next block may
        // overwrite it with -1.
        int[] itemAttrs = ItemSprite.getAttributes(reader.getInt(1));
        String itemName = TextCache.getText(itemAttrs[12]);

        if (newCount == 0) {
            dirty = true;
            // An id of -1 together with the count of 0 set below marks the slot as empty for
            // planStacking, isBagFull and compactSlots.
            reader.setField(1, -1);
        }

        reader.setField(2, newCount);
        // This compacts only when the removal emptied a slot and set dirty.
        compactSlots(slots);
        GameContext.addHintLine(new StringBuffer().append("从仓库中取出：").append(itemName).append("\\1x\\0").append(count).toString(), 0);
    }

    /**
     * 统计仓库开头连续的非空槽位数。
     */
    public static int getStoredSlotCount() {
        int used = 0;
        int length = slots.length;

        // Counting stops at the first empty slot. It relies on compaction keeping items at the
        // front; for a layout of A, B, empty, C the result would be 2.
        for (int i = 0; i < length && slots[i].getInt(1) > 0 && slots[i].getInt(2) > 0; i++) {
            used++;
        }

        return used;
    }

    /**
     * 检查物品所属包裹的空间。
     * 返回 -1 表示物品无效，2 表示包裹已满，4 表示需要的槽位超过包裹大小，否则返回 1。
     */
    public static int checkSpace(int itemID, int count) {
        if (itemID < 0) {
            return -1;
        }

        int[] itemAttrs = ItemSprite.getAttributes(itemID);

        if (itemAttrs == null) {
            return -1;
        }

        // This call sets stackSize, which the arithmetic below divides by, so it must come before
        // those lines.
        DataReader[] bag = getSlotsOf(itemID);

        if (bag == null) {
            return -1;
        }

        int length = bag.length;
        boolean found = false;

        // The search skips the last slot, so a matching stack there counts as not found.
        for (int i = 0; i < length - 1; i++) {
            if (bag[i].getInt(1) == itemID) {
                curIndex = i;
                found = true;
                break;
            }
        }

        int result;

        if (found) {
            int[] data = bag[curIndex].getData();

            if (data[2] < stackSize) {
                // The free room in the matched stack is used first. For a stack of 95 with a limit
                // of 99, adding 30 leaves 26 to place. If the stack has more room than is asked
                // for, count becomes negative, and the check below still sets needed to 1.
                count = count - (stackSize - data[2]);
            }

            // This is a ceiling division, e.g. 150 items at 99 per stack gives 1 plus 1 for the
            // remainder, so needed is 2.
            int needed = count / stackSize;

            if (count % stackSize != 0) {
                needed++;
            }

            // needed is compared with the bag's total slot count, not with the number of free
            // slots.
            if (needed > bag.length) {
                result = 4;
            } else {
                result = 1;
            }
        } else {
            // A bag counts as full only when its last slot holds an item, which relies on
            // compaction keeping items at the front.
            if (isBagFull(bag)) {
                return 2;
            }

            int needed = count / stackSize;

            if (count % stackSize != 0) {
                needed++;
            }

            if (needed > bag.length) {
                result = 4;
            } else {
                result = 1;
            }
        }

        return result;
    }

    /**
     * 把所有包裹写入存档。每个包裹先写入各槽位的 6 个 short 字段，再写入各槽位的文字。
     */
    public static void saveBags(int saveSlot) {
        for (int bagIndex = 0; bagIndex < 5; bagIndex++) {
            // Each bag has its own record, named from its index and the save slot, so several save
            // slots can coexist.
            RecordStore2.writeRecord(TilesetHelper.concatInt(new StringBuffer().append("GZ-RMSPACK_").append(bagIndex).toString(), saveSlot), toRecord(bags[bagIndex]));
            new StringBuffer().append("背包数据GZ-RMSPACK_INT").append(bagIndex)
                    .append("保存成功");
        }
    }

    /**
     * 一个包裹（或仓库）的记录：先写入各槽位的 6 个 short 字段，再写入各槽位的文字。
     */
    private static byte[] toRecord(DataReader[] bag) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        int length = bag.length;
        // length * 6 << 1 parses as (length * 6) << 1, which is 12 bytes per slot; a 28-slot bag
        // needs 336 bytes.
        byte[] fieldBytes = new byte[length * 6 << 1];
        DataReader2 writer = new DataReader2(fieldBytes);

        for (int i = 0; i < length; i++) {
            int[] data = bag[i].getData();
            new StringBuffer().append("保存包裹，物品id：").append(data[1])
                    .append(" 数量：").append(data[2]).append(" 装备：").append(data[3] == 1);
            String[] strings = bag[i].getStrings();

            // Only the first string is saved, and a null or empty one is saved as an empty string.
            // Every slot therefore writes exactly one UTF entry, which keeps fromRecord reading in
            // step with the slots.
            try {
                if (strings != null) {
                    if (strings[0] != null && strings[0].length() != 0) {
                        out.writeUTF(strings[0]);
                    } else {
                        out.writeUTF("");
                    }
                } else {
                    out.writeUTF("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int j = 0; j < 6; j++) {
                // The cast keeps only the low 16 bits, so every field must fit in a short to
                // survive saving.
                writer.writeShort((short) data[j]);
            }
        }

        int fieldLength = fieldBytes.length;
        byte[] stringBytes = byteStream.toByteArray();
        // The layout is all slots' fields first, then all slots' strings in slot order.
        byte[] record = new byte[fieldLength + stringBytes.length];
        System.arraycopy(fieldBytes, 0, record, 0, fieldLength);
        System.arraycopy(stringBytes, 0, record, fieldLength, stringBytes.length);
        return record;
    }

    /**
     * 把仓库写入记录 GZ-RMSSTORAGE（与包裹同样的格式）。
     */
    public static void saveStorage() {
        // The storage has one record that does not depend on the save slot.
        RecordStore2.writeRecord("GZ-RMSSTORAGE", toRecord(slots));
    }

    /**
     * 读取仓库；没有记录时仓库为空。
     */
    public static void loadStorage() {
        byte[] record = RecordStore2.readRecord("GZ-RMSSTORAGE");

        if (record != null) {
            fromRecord(slots, record);
        } else {
            // With no record, all 49 slots get fresh readers holding six zeros and one null
            // string.
            for (int i = 0; i < slots.length; i++) {
                slots[i] = DataReader.create();
                slots[i].setIntValues(new int[6]);
                slots[i].setStringValues(new String[1]);
            }
        }
    }

    /**
     * 从存档读取所有包裹；缺少某个包裹的记录时，把全部包裹重置为空。
     */
    public static void loadBags(int saveSlot) {
        int[] emptyData = new int[6];
        String[] emptyStrings = new String[1];

        for (int bagIndex = 0; bagIndex < 5; bagIndex++) {
            byte[] record = RecordStore2.readRecord(TilesetHelper.concatInt(new StringBuffer().append("GZ-RMSPACK_").append(bagIndex).toString(), saveSlot));

            if (record != null) {
                bags[bagIndex] = new DataReader[bagSizes[bagIndex]];
                fromRecord(bags[bagIndex], record);
                new StringBuffer().append("背包数据GZ-RMSPACK_").append(bagIndex)
                        .append("获取成功");
            } else {
                // A single missing record resets all five bags, including those loaded earlier in
                // this loop. Later iterations still load their own records if they exist.
                for (int j = 0; j < 5; j++) {
                    bags[j] = new DataReader[bagSizes[j]];

                    for (int k = bags[j].length - 1; k >= 0; k--) {
                        bags[j][k] = DataReader.create();
                        // Every emptied slot receives the same emptyData and emptyStrings arrays.
                        bags[j][k].setIntValues(emptyData);
                        bags[j][k].setStringValues(emptyStrings);
                    }
                }
            }
        }
    }

    /**
     * 按 toRecord 的格式读出一个包裹（或仓库）的各槽位。
     */
    private static void fromRecord(DataReader[] bag, byte[] record) {
        String[] emptyStrings = new String[1];
        DataReader2 reader = new DataReader2(record);
        int length = bag.length;
        // This must match toRecord's layout of 12 bytes per slot.
        int fieldLength = length * 6 << 1;
        int[] fields = new int[6];
        // The record must hold at least 12 bytes per slot; otherwise stringLength is negative and
        // arraycopy throws.
        int stringLength = record.length - fieldLength;
        byte[] stringBytes = new byte[stringLength];
        System.arraycopy(record, fieldLength, stringBytes, 0, stringLength);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(stringBytes);
        DataInputStream in = new DataInputStream(byteStream);

        for (int i = 0; i < length; i++) {
            bag[i] = DataReader.create();

            for (int j = 0; j < 6; j++) {
                // The same fields array is filled and passed to setIntValues for every slot.
                fields[j] = reader.readShort();
            }

            new StringBuffer().append("加载包裹，索引：").append(i)
                    .append(" 物品id：").append(fields[1])
                    .append(" 数量：").append(fields[2]).append(" 装备：")
                    .append(fields[3] == 1);
            bag[i].setIntValues(fields);

            try {
                String text;

                // If readUTF fails, the exception is printed and that slot keeps its int fields
                // without strings being set.
                if ((text = in.readUTF()) != null) {
                    bag[i].setStringValues(new String[]{text});
                } else {
                    bag[i].setStringValues(emptyStrings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        byteStream.reset();
    }

    /**
     * 清空所有包裹并删除对应的存档记录。
     */
    public static void clearBags(int saveSlot) {
        if (bags != null) {
            int[] emptyData = new int[6];
            String[] emptyStrings = new String[1];

            // Each of the five records for this save slot is deleted, even for bags that are null.
            for (int bagIndex = bags.length - 1; bagIndex >= 0; bagIndex--) {
                if (bags[bagIndex] != null) {
                    for (int i = bags[bagIndex].length - 1; i >= 0; i--) {
                        bags[bagIndex][i].setIntValues(emptyData);
                        bags[bagIndex][i].setStringValues(emptyStrings);
                    }
                }

                RecordStore2.deleteRecord(TilesetHelper.concatInt(new StringBuffer().append("GZ-RMSPACK_").append(bagIndex).toString(), saveSlot));
            }
        }
    }

    /**
     * 把物品放入仓库，成功时显示放入提示。
     */
    public static boolean addItem(DataReader item) {
        if (item == null) {
            return false;
        }

        int[] itemData = item.getData();

        if (itemData == null || itemData.length < 6) {
            return false;
        }

        int count = itemData[2];
        int itemID = itemData[1];

        if (count <= 0) {
            new StringBuffer().append("Item 数量 : ").append(count).append("小于1");
            return false;
        }

        int[] itemAttrs = ItemSprite.getAttributes(itemID);

        if (itemAttrs == null) {
            return false;
        }

        // Storage applies the category's limit through planStacking and does not call getSlotsOf,
        // so stackSize is left unchanged.
        Vector plan = planStacking(slots, item);
        boolean result = fillSlots(slots, plan, item);

        if (result) {
            String itemName = TextCache.getText(itemAttrs[12]);
            // 显示放入仓库的物品
            GameContext.addHintLine(new StringBuffer().append("放入仓库：").append(itemName).append("\\1x\\0").append(count).toString(), 0);
        }

        return result;
    }

    /**
     * 计算物品可以放入哪些槽位。
     * 返回的每项为 {槽位号, 可放数量}，最后一项为 {可放总数}。
     */
    private static Vector planStacking(DataReader[] bag, DataReader item) {
        int[] itemData = item.getData();
        int itemID = itemData[1];
        int total = 0;
        Vector plan = new Vector(3, 1);

        int itemType = ItemSprite.getCategory(itemID);
        byte limit = stackLimits[itemType];

        int slotCount = bag.length;

        for (int i = 0; i < slotCount; i++) {
            // Slots holding a different positive id are skipped. An id of 0 or -1 counts as empty
            // and so qualifies, along with stacks of the same item.
            if (bag[i].getInt(1) > 0 && !(bag[i].getData()[1] == item.getData()[1])) {
                continue;
            }

            // With a limit of 99, a same-item stack of 90 adds {i, 9} and an empty slot adds {i,
            // 99}; full stacks add nothing.
            int remaining = limit - bag[i].getInt(2);

            if (remaining > 0) {
                plan.addElement(new int[]{i, remaining});
                total += remaining;
            }
        }

        plan.addElement(new int[]{total});
        return plan;
    }

    /**
     * 按 planStacking 的结果把物品放入槽位；可放总数不足时返回 false。
     */
    private static boolean fillSlots(DataReader[] bag, Vector plan, DataReader item) {
        int[] itemData = item.getData();
        String[] itemStrings = item.getStrings();
        int count = itemData[2];
        int itemID = itemData[1];
        int planSize = plan.size();
        // The last element is the single-value total appended by planStacking.
        int totalAfterFit = ((int[]) plan.elementAt(planSize - 1))[0];

        if (totalAfterFit < count) {
            return false;
        }

        int added = 0;

        // The loop runs to planSize - 2 to leave out that total element.
        for (int i = 0; i <= planSize - 2; i++) {
            int[] slotInfo = (int[]) plan.elementAt(i);
            int slotIndex = slotInfo[0];
            int maxFit = slotInfo[1];
            int[] targetData = bag[slotIndex].getData();

            if (targetData[1] == itemID) {
                // 相同物品：在原有数量上叠加
                if (count > maxFit) {
                    targetData[2] += maxFit;
                    count -= maxFit;
                    added += maxFit;
                } else {
                    targetData[2] += count;
                    added += count;
                    count = 0;
                }
            } else {
                // 空槽：写入新数据
                targetData[0] = itemData[0];
                targetData[1] = itemID;

                if (count > maxFit) {
                    targetData[2] = maxFit;
                    count -= maxFit;
                    added += maxFit;
                } else {
                    targetData[2] = count;
                    added += count;
                    count = 0;
                }
            }

            bag[slotIndex].setIntValues(targetData);
            // Every slot the item is spread over gets the item's strings array.
            bag[slotIndex].setStringValues(itemStrings);

            // For example, 30 items with a plan of {0, 9} and {1, 99} put 9 in slot 0 and 21 in
            // slot 1, then stop.
            if (count <= 0) {
                break;
            }
        }

        // 第三个包裹有变化时发送通知
        if (added > 0 && bag == bags[2]) {
            int[] flagInfo = {200, itemID};
            MessageDispatcher e = MessageDispatcher.obtain(3, flagInfo, null, -1, -1);
            MessageDispatcher.dispatch(e);
        }

        return true;
    }

    /**
     * 从指定包裹的指定槽位取出指定数量的物品，并整理包裹。
     */
    public static void removeFromBag(int bagIndex, int count, int slotIndex) {
        if (bagIndex < 0) {
            return;
        }
        // Unlike removeFromBagAt, this checks for negative indexes and a null bag before removing.
        // Indexes past the end are not checked.
        if (slotIndex < 0) {
            return;
        }

        DataReader[] slots = bags[bagIndex];

        if (slots == null) {
            return;
        }

        reduceSlot(slots, count, slotIndex);
        compactSlots(slots);
    }

    /**
     * 从指定包裹的指定槽位取出指定数量的物品，不检查参数。
     */
    public static void removeFromBagAt(int bagIndex, int count, int slotIndex) {
        DataReader[] slots = bags[bagIndex];
        reduceSlot(slots, count, slotIndex);
        compactSlots(slots);
    }

    /**
     * 减少指定槽位的物品数量；数量减到 0 时清除该槽位的物品 id。
     */
    private static void reduceSlot(DataReader[] vdata, int count, int slotIndex) {
        DataReader reader = vdata[slotIndex];

        if (reader == null) {
            return;
        }

        // Slots with a count of 0 are left alone, as are requests larger than the count at the
        // next check.
        if (reader.getInt(2) == 0) {
            return;
        }

        int remaining = reader.getInt(2) - count;

        if (remaining < 0) {
            return;
        }

        int itemID = reader.getInt(1);
        int[] itemAttrs = ItemSprite.getAttributes(itemID);
        // The name is read before field 1 can be overwritten with -1 below.
        String itemName = TextCache.getText(itemAttrs[12]);

        if (remaining == 0) {
            dirty = true;
            reader.setField(1, -1);
        }

        reader.setField(2, remaining);

        // For the category 2 bag, this notification goes out even when count is 0 and nothing
        // changed.
        if (vdata == bags[2]) {
            int[] flagInfo = {200, itemID};
            MessageDispatcher e = MessageDispatcher.obtain(3, flagInfo, null, -1, -1);
            MessageDispatcher.dispatch(e);
        }

        // The hint appears only for a positive count.
        if (count > 0) {
            // 显示取出数量
            GameContext.addHintLine(new StringBuffer().append(itemName).append("\\1x\\0").append(count).toString(), 2);
        }
    }

    /**
     * 读取指定包裹槽位中的物品数量。
     */
    public static int getBagItemCount(int bagIndex, int slotIndex) {
        DataReader[] bag = bags[bagIndex];
        int count = 0;

        // Neither index is range-checked, so an invalid one throws.
        if (bag[slotIndex] != null) {
            count = bag[slotIndex].getInt(2);
        }

        return count;
    }

    /**
     * 判断包裹的最后一个槽位是否已有物品。
     */
    public static boolean isBagFull(DataReader[] bag) {
        // Only the last slot is inspected; this is reliable only while compaction keeps items
        // packed at the front.
        if (bag[bag.length - 1].getInt(1) > 0) {
            return true;
        }
        return false;
    }

    /**
     * 从背包中取出指定 id 的物品共指定数量；数量不足时不做任何事。
     */
    public static void removeItemCount(int itemID, int count) {
        if (itemID < 0) {
            return;
        }

        if (count < 0) {
            return;
        }

        DataReader[] slots = getSlotsOf(itemID);

        if (slots == null) {
            return;
        }

        Vector plan = new Vector(5, 1);
        int accumulated = 0;
        // The scan runs from the last slot backwards and stops as soon as the matching stacks
        // gathered hold enough.
        int i = slots.length - 1;

        for (; i >= 0; i--) {
            if (slots[i].getInt(1) == itemID) {
                int available = slots[i].getInt(2);
                accumulated += available;
                plan.addElement(new int[]{i, available});

                if (accumulated >= count) {
                    break;
                }
            }
        }

        if (plan.size() == 0) {
            return;
        }

        // Both checks return before any slot changes, so a shortfall removes nothing.
        if (accumulated < count) {
            return;
        }

        // The plan is replayed from its last entry, which is the lowest slot found, so each slot
        // gives min(count, held). Example: stacks of 99 in slot 1 and 10 in slot 3, with count 50,
        // give the plan [{3,10},{1,99}]. Slot 1 loses 50 and count drops to 0. Slot 3 then gets
        // reduceSlot with 0, which leaves it unchanged.
        for (i = plan.size() - 1; i >= 0; i--) {
            int remaining = count;

            if (count < ((int[]) plan.elementAt(i))[1]) {
                remaining = count;
            } else {
                remaining = ((int[]) plan.elementAt(i))[1];
            }

            reduceSlot(slots, remaining, ((int[]) plan.elementAt(i))[0]);
            count -= remaining;
        }

        // This runs once after all reductions; it acts only if one of them emptied a slot.
        compactSlots(slots);
    }

    /**
     * 卸下第一个包裹中 toUnequip 位置的装备，并装备 toEquip 位置的装备；位置为负时跳过。
     */
    public static void unequipAndEquip(int toUnequip, int toEquip) {
        new StringBuffer().append("卸装装备,包裹位置:").append(toUnequip).append("  加载的装备位置：").append(toEquip);

        // Field 3 set to 1 marks equipped. Both positions must be valid slots of bag 0, because
        // getBagSlot returns null otherwise.
        if (toUnequip >= 0) {
            DataReader key = getBagSlot(0, toUnequip);
            int[] data = key.getData();
            data[3] = 0;
        }

        if (toEquip >= 0) {
            DataReader key = getBagSlot(0, toEquip);
            int[] data = key.getData();
            data[3] = 1;
        } else {
            new StringBuffer().append("卸装装备,包裹位置:").append(toUnequip).append("  加载的装备位置：").append(toEquip);
        }
    }

    /**
     * 卸下第一个包裹中指定位置的装备。
     */
    public static void unequip(int slotIndex) {
        new StringBuffer().append("卸装装备,包裹位置:").append(slotIndex);
        // slotIndex must be a valid slot of bag 0.
        DataReader key = getBagSlot(0, slotIndex);
        int[] data = key.getData();
        data[3] = 0;
    }

    /**
     * 返回指定包裹的指定槽位；位置超出范围时返回 null。
     */
    public static DataReader getBagSlot(int bagIndex, int slotIndex) {
        if (bagIndex < 0 || bagIndex >= bags.length) {
            return null;
        }

        if (slotIndex < 0 || slotIndex >= bags[bagIndex].length) {
            return null;
        }

        return bags[bagIndex][slotIndex];
    }

    /**
     * 统计背包中指定 id 物品的总数量。
     */
    public static int countItem(int itemIndex) {
        if (itemIndex < 0) {
            return -1;
        }

        int[] attrs = ItemSprite.getAttributes(itemIndex);

        if (attrs == null) {
            return -1;
        }

        DataReader[] slots = getSlotsOf(itemIndex);

        if (slots == null) {
            return -1;
        }

        int total = 0;
        int i = slots.length - 1;

        for (; i >= 0; i--) {
            int[] data = slots[i].getData();

            // Every matching slot is summed. For example, stacks of 99 and 5 give 104.
            if (data[1] == itemIndex) {
                total += data[2];
            }
        }

        return total;
    }

    /**
     * 统计背包中指定 id 物品的总数量，已装备的每个槽位少算一个。
     */
    public static int countItemExcludingEquipped(int itemIndex) {
        if (itemIndex < 0) {
            return -1;
        }

        int[] attrs = ItemSprite.getAttributes(itemIndex);

        if (attrs == null) {
            return -1;
        }

        DataReader[] slots = getSlotsOf(itemIndex);

        if (slots == null) {
            return -1;
        }

        int total = 0;
        int i = slots.length - 1;

        for (; i >= 0; i--) {
            int[] data = slots[i].getData();

            if (data[1] == itemIndex) {
                total += data[2];
                // Each equipped matching slot takes one off the total; slots of 3 and 1 (equipped)
                // give 3.
                if (data[3] == 1) {
                    // 不计已装备的那一个
                    total--;
                }
            }
        }

        return total;
    }

    /**
     * 返回存放指定 id 物品的最后一个槽位号，找不到则返回 -1。
     */
    public static int findLastSlot(int itemIndex) {
        if (itemIndex < 0) {
            return -1;
        }

        int[] attrs = ItemSprite.getAttributes(itemIndex);

        if (attrs == null) {
            return -1;
        }

        DataReader[] slots = getSlotsOf(itemIndex);

        if (slots == null) {
            return -1;
        }

        int i = slots.length - 1;

        for (; i >= 0; i--) {
            int[] data = slots[i].getData();

            // Searching from the end returns the highest index whose count is positive.
            if (data[1] == itemIndex && data[2] > 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 整理包裹：把有物品的槽位前移，清空腾出的槽位。
     */
    private static void compactSlots(DataReader[] vdata) {
        // Nothing moves unless a count reached zero since the last compaction.
        if (!dirty) {
            return;
        }

        QuestStatus hero = null;
        int validIndex = 0;
        int slotCount = vdata.length;
        int i = 0;

        // Only bag 0 holds equipment whose positions the hero records.
        if (vdata == bags[0]) {
            hero = GameContext.hero.getQuestStatus();
        }

        for (i = 0; i <= slotCount - 1; i++) {
            DataReader reader = vdata[i];
            int itemID = reader.getInt(1);
            int count = reader.getInt(2);

            // Empty slots are skipped, and validIndex stays put so the next item fills the gap.
            // Example: A, empty, B, C becomes A, B, C, empty.
            if (count <= 0 || itemID < 0) {
                continue;
            }

            if (validIndex != i) {
                int[] sourceData = vdata[i].getData();
                String[] sourceStrings = vdata[i].getStrings();

                if (sourceStrings == null) {
                    sourceStrings = new String[1];
                }

                // 移动数据到有效位置
                vdata[validIndex].setIntValues(sourceData);
                vdata[validIndex].setStringValues(sourceStrings);

                // 更新已装备物品所在的槽位
                if (hero != null && reader.getInt(3) == 1) {
                    int slotType = ItemSprite.getSlotType(itemID);
                    hero.equippedIds[slotType] = validIndex;
                }

                // Fresh arrays are used so the cleared slot shares nothing with the data just
                // moved.
                int[] emptyData = new int[6];
                String[] emptyStrings = {""};
                vdata[i].setIntValues(emptyData);
                vdata[i].setStringValues(emptyStrings);
            }

            validIndex++;
        }

        dirty = false;
    }

    /**
     * 返回指定物品所属的包裹，并设置该包裹的堆叠上限。
     */
    public static DataReader[] getSlotsOf(int itemIndex) {
        int idx = ItemSprite.getCategory(itemIndex);

        if (idx < 0 || idx >= 5) {
            return null;
        }

        // Category 0 gives a stack size of 1; categories 1 to 4 give 99.
        stackSize = stackLimits[idx];
        return bags[idx];
    }
}
