/*
 * Tracks quest progress: task rows loaded from /task.ini are kept as short arrays keyed by id.
 * indexTasks builds three lookup tables that map an NPC handle, a kill target or an item target to
 * a comma-joined list of task ids. Kill and item events update a row's counter and state,
 * finishNpcTasks settles the tasks held by an NPC, and refreshHints rebuilds up to two HUD hint
 * lines from active tasks. saveProgress and loadProgress store each row's state, handle and
 * counter in RecordStore2 records, plus per-layer actor positions and NPC bindings.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader2;
import app.game.TilesetHelper;
import app.game.RecordStore2;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TaskManager {

    /**
     * Task rows keyed by Integer id. Columns used here: 0 sort order, 1 name text, 2 description
     * text, 3 type (1 main, 3 hidden, otherwise side), 8 condition type (1 item, 2 kill), 9
     * condition target, 10 required count, 14 state, 15 NPC handle, 16 counter, and 4, 7, 11 sound
     * ids.
     */
    private static Hashtable taskTable;
    /**
     * Each of these three maps an Integer key (NPC handle, enemy id or item id) to a StringBuffer
     * of comma-joined task ids, e.g. 12 → "3,7".
     */
    private static Hashtable npcTasks;
    private static Hashtable killTasks;
    private static Hashtable itemTasks;
    /**
     * Task id to formatted hint text, one map for main-type tasks and one for all others; addHint
     * fills them and updateHints reads them.
     */
    private static Hashtable mainHints = null;
    private static Hashtable sideHints = null;
    /**
     * Per-type task totals, incremented by indexTasks and recomputed from scratch by getTaskOrder.
     */
    private static int mainCount = 0;
    private static int sideCount = 0;
    private static int hiddenCount = 0;
    /**
     * Keyed by "chapter-stage-layer"; each value is {x, y, anim, AI flag, mode}.
     */
    private static Hashtable actorPositions = new Hashtable();
    /**
     * Set once the position record has been read, so loadProgress reads it only once until reset
     * clears the flag.
     */
    public static boolean positionsLoaded = false;
    /**
     * Same key form as actorPositions; each value is a one-element array holding an NPC id.
     */
    private static Hashtable npcBindings = new Hashtable();
    public static boolean bindingsLoaded = false;

    /**
     * Drops the task table so the next load rereads the file, which also resets every row's state.
     * Expects indexTasks to have created the three index tables, since they are cleared here.
     */
    public static void reset() {
        taskTable = null;
        positionsLoaded = false;
        if (actorPositions != null) {
            actorPositions.clear();
        }
        clearBindings();
        npcTasks.clear();
        killTasks.clear();
        itemTasks.clear();
        mainHints = null;
        sideHints = null;
        HudWidget.setScrollLines((String[]) null);
    }

    /**
     * Loads the table only once; reset sets taskTable to null to force a reread.
     */
    private static void loadTaskFile() {
        if (taskTable != null) {
            return;
        }
        taskTable = ConfigParser.loadTable("/task.ini", 0, 1, "TASK", "UTF-8");
    }

    /**
     * Returns the live row, so writes to it change the in-memory state that saveProgress stores;
     * an unknown id gives null.
     */
    public static short[] getTask(int taskID) {
        return (short[]) taskTable.get(new Integer(taskID));
    }

    /**
     * Rebuilds the three indexes from the current rows. The type counters are only incremented
     * here, so a second call adds to the earlier totals.
     */
    public static void indexTasks() {
        if (taskTable == null) {
            loadTaskFile();
        }
        if (npcTasks == null) {
            npcTasks = new Hashtable();
        } else {
            npcTasks.clear();
        }
        if (killTasks == null) {
            killTasks = new Hashtable();
        } else {
            killTasks.clear();
        }
        if (itemTasks == null) {
            itemTasks = new Hashtable();
        } else {
            itemTasks.clear();
        }
        for (Enumeration keys = taskTable.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            short[] taskData = (short[]) taskTable.get(key);
            // Every task is listed under its NPC handle; addIndex skips negative handles.
            addIndex(npcTasks, ((Integer) key).intValue(), taskData[15]);
            short targetId;
            // Condition type 2 indexes the task by enemy id for advanceKillTasks; any other
            // positive type indexes it by item id for onItemChange.
            if ((targetId = taskData[8]) > 0) {
                if (targetId == 2) {
                    addIndex(killTasks, ((Integer) key).intValue(), taskData[9]);
                } else {
                    addIndex(itemTasks, ((Integer) key).intValue(), taskData[9]);
                }
            }
            short taskState;
            switch (taskState = taskData[3]) {
                case 1:
                    mainCount++;
                    break;
                case 3:
                    hiddenCount++;
                    break;
                default:
                    sideCount++;
                    break;
            }
        }
    }

    /**
     * Appends the id to the list under handle, creating the list on first use; e.g. adding 3 then
     * 7 under handle 12 yields "3,7". Duplicates are not checked.
     */
    private static void addIndex(Hashtable idx, int taskID, int handle) {
        if (handle < 0) {
            return;
        }
        StringBuffer sb;
        if ((sb = (StringBuffer) idx.get(new Integer(handle))) == null) {
            idx.put(new Integer(handle), new StringBuffer().append(taskID));
            return;
        }
        sb.append(",").append(taskID);
    }

    /**
     * Parses the list back into ints; returns null when the table or the key is absent.
     */
    private static int[] getIndex(Hashtable idx, int handle) {
        if (idx != null) {
            StringBuffer sb;
            if ((sb = (StringBuffer) idx.get(new Integer(handle))) == null) {
                return null;
            }
            return (int[]) ConfigParser.parseTokens(sb.toString(), 0, ",", 0);
        }
        return null;
    }

    public static int[] getTasksForNpc(int handle) {
        return getIndex(npcTasks, handle);
    }

    /**
     * addIndex takes the task id before the handle, hence the swapped order.
     */
    public static void addNpcTask(int handle, int taskID) {
        addIndex(npcTasks, taskID, handle);
    }

    /**
     * Walks the NPC's tasks in list order and stops at the first id with no row. Any task whose
     * state is neither 0 nor 2 is removed from this NPC's list. State 1 or 3 plays the sound from
     * column 4 or 11 and yields 1, and state 2 yields 2. The last such task decides the result,
     * e.g. states 3 then 2 return 2; -1 means none matched.
     */
    public static int finishNpcTasks(int npcId) {
        int result = -1;
        int[] taskIds;
        if ((taskIds = getIndex(npcTasks, npcId)) == null) {
            return -1;
        }
        for (int i = 0; i < taskIds.length; i++) {
            short[] task;
            if ((task = getTask(taskIds[i])) == null) {
                break;
            }
            short completeType;
            if ((completeType = task[14]) != 0
                    && completeType != 2) {
                StringBuffer sb;
                int matchId = taskIds[i];
                int npcKey = npcId;
                Hashtable tbl = npcTasks;
                Hashtable tbl2 = npcTasks;
                int key = npcId;
                String s = (sb = (StringBuffer) tbl2.get(new Integer(key))).toString();
                String sep = ",";
                int[] arr = (int[]) ConfigParser.parseTokens(s, 0, sep, 0);
                // The key is removed first and put back only if ids remain, so an NPC whose last
                // task is removed drops out of the index. The loop keeps using the list read
                // before the removal.
                tbl.remove(new Integer(npcKey));
                StringBuffer filtered = new StringBuffer();
                for (int j = 0; j < arr.length; j++) {
                    if (arr[j] != matchId) {
                        if (filtered.length() > 0) {
                            filtered.append(",");
                        }
                        filtered.append(arr[j]);
                    }
                }
                if (filtered.length() > 0) {
                    tbl.put(new Integer(npcKey), filtered);
                }
                new StringBuffer().append("把任务：").append(taskIds[i]).append(" 从npc：").append(npcId).append(" 去掉！！");
            }
            switch (completeType) {
                case 3:
                case 1: {
                    short completeSound;
                    if ((completeSound = task[completeType == 1 ? 4 : 11]) > 0) {
                        GameContext.musicPlayer.start(completeSound);
                    }
                    result = 1;
                    break;
                }
                case 2:
                    result = 2;
                    break;
            }


        }
        return result;
    }

    /**
     * Counts one kill of enemy npcId for each indexed task in state 2. It shows a progress or
     * completion line through the hero, then refreshes the hints.
     */
    public static void advanceKillTasks(int npcId) {
        int[] taskIds;
        if ((taskIds = getIndex(killTasks, npcId)) == null) {
            return;
        }
        int count;
        if ((count = taskIds.length) == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int taskId;
            short[] task;
            if ((task = getTask(taskId = taskIds[i])) == null) {
                continue;
            }
            if (task[14] != 2) {
                continue;
            }
            // E.g. with a count of 5, a counter at 4 becomes 5: the completion text replaces the
            // progress text and the state moves to 3, after which further kills skip this task.
            task[16]++;
            if (task[16] > 0) {
                short cNameId = Enemy2.getEnemyData(npcId)[0];
                String desc = new StringBuffer().append(TextCache.getText(cNameId)).append("\\0:").append(task[16]).append("/").append(task[10]).toString();
                if (task[16] >= task[10]) {
                    String cname = TextCache.getText(task[1]);
                    desc = new StringBuffer().append("\\0任务:\\2").append(cname).append("\\0完成!").toString();
                }
                GameContext.hero.showMessage(desc);
            }
            // On reaching the count exactly, column 7's sound plays. Without that sound, a task
            // with no NPC handle (column 15 negative) sends message 7 {1, id, 4, -1} to the hero
            // and plays column 11.
            if (task[16] == task[10]) {
                task[14] = 3;
                short progressSnd;
                if ((progressSnd = task[7]) > 0) {
                    GameContext.musicPlayer.start(progressSnd);
                } else if (task[15] < 0) {
                    MessageDispatcher.dispatch(MessageDispatcher.obtain(7, new int[]{1, taskId, 4, -1}, null, -1, GameContext.hero.id));
                    if ((progressSnd = task[11]) > 0) {
                        GameContext.musicPlayer.start(progressSnd);
                    }
                }
            }
        }
        refreshHints();
    }

    /**
     * Actions 1 and 3 add delta and fall into case 4, which only rechecks completion. Action 2
     * subtracts, floors the counter at 0, and moves a state-3 task back to 2 when it falls below
     * the count. E.g. required 3, counter 2, action 1 with delta 1 gives counter 3 and state 3;
     * action 2 with delta 1 from 3 gives 2 and state 2. Returns false in every case.
     */
    public static boolean onItemChange(int itemId, int delta, int action) {
        int[] taskIds;
        if ((taskIds = getIndex(itemTasks, itemId)) == null) {
            return false;
        }
        int count;
        if ((count = taskIds.length) == 0) {
            return false;
        }
        String cname = null;
        for (int i = 0; i < count; i++) {
            int taskId;
            short[] task;
            short required = (task = getTask(taskId = taskIds[i]))[10];
            // state keeps the value from before this change, so the message below also appears for
            // a task that was active on entry and has just completed.
            short state = task[14];
            if (task != null) {
                short current = task[16];
                switch (action) {
                    case 1:
                    case 3:
                        current += delta;
                    case 4:
                        if (state == 2 && current >= required) {
                            task[14] = 3;
                            StringBuffer sb;
                            if (action != 3) {
                                sb = new StringBuffer().append("@@@@@").append("  action:").append(action).append(" 不是从捡物品跟新任务状态。 taskID：").append(taskId).append(" itemID:").append(itemId);
                            }
                            short progressSnd;
                            // With no column-7 sound and no NPC handle, completion is announced by
                            // message 7 to the hero; no sound is played here.
                            if ((progressSnd = task[7]) <= 0
                                    && task[15] < 0) {
                                MessageDispatcher.dispatch(MessageDispatcher.obtain(7, new int[]{1, taskId, 4, -1}, null, -1, GameContext.hero.id));
                            }
                        }
                        break;
                    case 2:
                        current -= delta;
                        if (current < 0) {
                            current = 0;
                        }
                        if (state == 3 && current < required) {
                            task[14] = 2;
                        }
                        break;
                }
                // Written back to the short column; the compound additions above narrow the result
                // to short.
                task[16] = current;
            }
            if (state == 2 && task[16] > 0) {
                int nameId = ItemSprite.getAttributes(itemId)[12];
                String desc = new StringBuffer().append(TextCache.getText(nameId)).append("\\0：").append(task[16]).append("/").append(task[10]).toString();
                if (task[16] >= task[10]) {
                    String cname02 = TextCache.getText(task[1]);
                    desc = new StringBuffer().append("\\0任务：\\2").append(cname02).append("\\0完成!").toString();
                }
                GameContext.hero.showMessage(desc);
            }
        }
        refreshHints();
        return false;
    }

    /**
     * Shows at most two lines, taken from mainHints whenever it has any entry and from sideHints
     * otherwise; unused slots stay null. Hashtable order decides which entries appear.
     */
    private static void updateHints() {
        if (mainHints == null && sideHints == null) {
            HudWidget.setScrollLines((String[]) null);
            return;
        }
        String[] lines = new String[2];
        if (mainHints.size() > 0) {
            Enumeration keys = mainHints.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                String line = (String) mainHints.get(key);
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] == null) {
                        lines[i] = line;
                        break;
                    }
                }
            }

        } else {
            Enumeration keys = sideHints.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                String line = (String) sideHints.get(key);
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] == null) {

                        lines[i] = line;
                        break;
                    }
                }
            }
        }
        HudWidget.setScrollLines(lines);
    }

    /**
     * Adds or rewrites a hint for every task in state 2 or 3, and drops the hint of each task in
     * state 4 when both maps exist; other states leave hints alone. The result is then pushed to
     * the HUD.
     */
    public static void refreshHints() {
        Enumeration keys = taskTable.keys();
        while (keys.hasMoreElements()) {
            int taskId;
            short[] task;
            short state;
            if ((state = (task = getTask(taskId = ((Integer) keys.nextElement()).intValue()))[14]) != 2
                    && state != 3) {
                if (state == 4) {
                    Integer key = new Integer(taskId);
                    if (mainHints != null && sideHints != null) {
                        if (mainHints.containsKey(key)) {
                            mainHints.remove(key);
                            continue;
                        }
                        if (sideHints.containsKey(key)) {
                            sideHints.remove(key);
                            continue;
                        }
                        continue;
                    }
                    continue;
                }
                continue;
            }
            addHint(taskId);
        }
        updateHints();
    }

    /**
     * Builds one line in this order: a label, the task name, a type tag, the condition word with
     * counter/required (only for tasks with a positive target and count), then the description
     * text.
     */
    private static void addHint(int taskId) {
        StringBuffer sb = new StringBuffer();
        short[] task;
        short taskState = (task = getTask(taskId))[3];
        short nameId = task[1];
        short descId = task[2];
        short condType = task[8];
        short condTarget = task[9];
        short condAmount = task[10];
        short condProgress = task[16];
        sb.append("\\0任务：");
        sb.append(new StringBuffer().append("\\2").append(TextCache.getText(nameId)).append("\\0").toString());
        switch (taskState) {
            case 1:
                sb.append("\\1[主线]\\0");
                break;
            case 3:
                sb.append("\\1[隐藏]\\0");
                break;
            default:
                sb.append("\\1[支线]\\0");
                break;
        }
        sb.append("，");
        if (condType != 0 && condTarget > 0 && condAmount > 0) {
            if (condType != 0) {
                switch (condType) {
                    case 1:
                        sb.append("物品");
                        break;
                    case 2:
                        sb.append("杀敌");
                        break;
                }
            }
            sb.append(new StringBuffer().append("\\6").append(condProgress).append("\\0/\\1").append(condAmount).append("\\0").toString());
            sb.append("，");
        }
        sb.append(TextCache.getText(descId));
        if (mainHints == null) {
            mainHints = new Hashtable();
        }
        // Once two main hints are stored, the method returns before either map changes, so no side
        // hint is added and existing entries keep their old text.
        if (mainHints.size() >= 2) {
            return;
        }
        if (taskState == 1) {
            mainHints.put(new Integer(taskId), sb.toString());
        }
        if (sideHints == null) {
            sideHints = new Hashtable();
        }
        if (sideHints.size() >= 2) {
            return;
        }
        if (taskState != 1) {
            sideHints.put(new Integer(taskId), sb.toString());
        }
    }

    /**
     * Returns rows {id, type, state, sort order}, sorted by column 0 ascending; e.g. orders 3,1,2
     * come out as 1,2,3. The counts are recomputed here with type 0 as side, and types other than
     * 0, 1 and 3 are not counted.
     */
    public static int[][] getTaskOrder() {
        int count = taskTable.size();
        int[][] orderArray = new int[count][4];
        int index = count - 1;
        mainCount = 0;
        sideCount = 0;
        hiddenCount = 0;
        for (Enumeration keys = taskTable.keys(); keys.hasMoreElements();) {
            int taskId;
            short[] task;
            short taskState = (task = getTask(taskId = ((Integer) keys.nextElement()).intValue()))[3];
            short taskProgress = task[14];
            short taskOrder = task[0];
            orderArray[index][0] = taskId;
            orderArray[index][1] = taskState;
            orderArray[index][2] = taskProgress;
            orderArray[index][3] = taskOrder;
            index--;
            switch (taskState) {
                case 0:
                    sideCount++;
                    continue;
                case 1:
                    mainCount++;
                    continue;
                case 3:
                    hiddenCount++;
            }
        }
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                int cmpOrder;
                // Swaps whenever the later row's order is not greater, so after each outer pass
                // slot i holds the smallest remaining order.
                if ((cmpOrder = orderArray[i][3]) >= orderArray[j][3]) {
                    int[] tmp = orderArray[i];
                    orderArray[i] = orderArray[j];
                    orderArray[j] = tmp;
                }
            }
        }
        return orderArray;
    }

    public static int getMainCount() {
        return mainCount;
    }

    public static int getSideCount() {
        return sideCount;
    }

    public static int getHiddenCount() {
        return hiddenCount;
    }

    /**
     * Types 1 and 3 map to their own counts; any other value reports the side count.
     */
    public static int getCountByType(int taskType) {
        switch (taskType) {
            case 1:
                return mainCount;
            case 3:
                return hiddenCount;
            default:
                return sideCount;
        }
    }

    /**
     * Counts tasks of the given type (column 3) whose state is 4.
     */
    public static int countTasksInState(int taskType) {
        int count = 0;
        for (Enumeration keys = taskTable.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            short[] task;
            short taskState = (task = (short[]) taskTable.get(key))[14];
            short taskMode;
            if ((taskMode = task[3]) != taskType) {
                continue;
            }
            if (taskState != 4) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Writes 6 bytes per task: short id, byte state, byte NPC handle, short counter. The position
     * buffer is sized at 16 bytes per entry, matching three key shorts and five value shorts.
     * Bindings are saved last. Does nothing if the task table was never loaded.
     */
    public static void saveProgress(int slot) {
        if (taskTable == null) {
            return;
        }
        byte[] data = new byte[taskTable.size() * 6];
        DataReader2 writer = new DataReader2(data);
        for (Enumeration keys = taskTable.keys(); keys.hasMoreElements();) {
            int taskId;
            short[] task = getTask(taskId = ((Integer) keys.nextElement()).intValue());
            writer.writeShort(taskId);
            writer.writeByte(task[14]);
            writer.writeByte(task[15]);
            writer.writeShort(task[16]);
        }
        RecordStore2.writeRecord(TilesetHelper.concatInt("GZ2_TASK", slot), data);
        int slot01 = slot;
        writer = new DataReader2(new byte[actorPositions.size() << 4]);
        int i = 0;
        for (Enumeration keysAll = actorPositions.keys(); keysAll.hasMoreElements();) {
            String key01 = (String) keysAll.nextElement();
            int[] node = (int[]) actorPositions.get(key01);
            // The key is split back into chapter, stage and layer; empty parts are not written.
            String[] parts = ConfigParser.splitToStrings(key01, 0, "-");
            int length;
            StringBuffer info = null;
            for (int j = 0, length01 = length = parts.length; j < length01; j++) {
                if (info == null) {
                    info = new StringBuffer("actor rms i: ");
                }
                String inStr = j == 0 ? "chapter:" : (j == 1 ? "stage:" : "layerid:");
                if (parts[j] != null && !parts[j].equals("")) {
                    info.append(new StringBuffer().append(inStr).append(Integer.parseInt(parts[j])).toString());
                }
                if (parts[j] != null && !parts[j].equals("")) {
                    writer.writeShort(Integer.parseInt(parts[j]));
                }
            }
            new StringBuffer().append(info.toString()).append(" posx:").append(node[0]).append(" posy:").append(node[1]);
            writer.writeShort(node[0]);
            writer.writeShort(node[1]);
            writer.writeShort(node[2]);
            writer.writeShort(node[3]);
            writer.writeShort(node[4]);
        }
        RecordStore2.writeRecord(new StringBuffer().append("GZ-RAIFN").append(slot01).toString(), (writer = writer).buffer);
        saveBindings();
    }

    /**
     * Deletes the slot's task and position records and the shared binding record, then resets
     * memory so the next load starts from the file.
     */
    public static void clearProgress(int slot) {
        RecordStore2.deleteRecord(TilesetHelper.concatInt("GZ2_TASK", slot));
        RecordStore2.deleteRecord(TilesetHelper.concatInt("GZ-RAIFN", slot));
        RecordStore2.deleteRecord("GZ2-BINDING_NPC");
        clearBindings();
        reset();
    }

    /**
     * Restores state, handle and counter for each saved row, reading data.length/6 entries; ids
     * with no row are not written. Without a saved record it returns before indexing or loading
     * positions and bindings.
     */
    public static void loadProgress(int slot) {
        if (taskTable == null) {
            loadTaskFile();
        }
        String key;
        byte[] data;
        if ((data = RecordStore2.readRecord(key = TilesetHelper.concatInt("GZ2_TASK", slot))) == null) {
            return;
        }
        DataReader2 reader = new DataReader2(data);
        for (int i = data.length / 6 - 1; i >= 0; i--) {
            short profileId = reader.readShort();
            byte state = reader.readByte();
            byte direction = reader.readByte();
            short progress = reader.readShort();
            short[] task;
            if ((task = getTask(profileId)) != null) {
                task[14] = state;
                task[15] = direction;
                task[16] = progress;
            }
            // Rows saved as active (state 2 or 3) get their hints at once.
            if (state == 2
                    || state == 3) {
                addHint(profileId);
            }
        }

        updateHints();
        // Indexing runs after column 15 is restored, so the NPC lists reflect the saved handles
        // rather than the file's.
        indexTasks();
        // Each flag limits its record to a single read until reset or clearBindings clears it.
        if (!positionsLoaded) {
            loadActorPositions(slot);
        }
        if (!bindingsLoaded) {
            loadBindings();
        }
    }

    /**
     * Creates or overwrites the {x, y, anim, AI, mode} entry for chapter-stage-layer. A positive
     * mode is also applied at once to every effect sprite whose bounds entry 13 equals layerId,
     * and each such sprite is cast to NpcSprite.
     */
    public static void setActorInfo(int chapter, int stage, int layerId, int posX, int posY, int anim, int enableAI, int mode) {
        new StringBuffer().append("set info").append(", chapter:").append(chapter).append(" stage:").append(stage).append(" layerid:").append(layerId).append(" posx:").append(posX).append(" posy:").append(posY).append(" anim:").append(anim).append(" enableAI:").append(enableAI == 1);
        StringBuffer sb;
        String key02 = (sb = new StringBuffer()).append(chapter).append("-").append(stage).append("-").append(layerId).toString();
        int[] node;
        if ((node = (int[]) actorPositions.get(key02)) == null) {
            int[] data = new int[5];
            data[0] = posX;
            data[1] = posY;
            data[2] = anim;
            data[3] = enableAI;
            data[4] = mode;
            actorPositions.put(key02, data);
        } else {
            node[0] = posX;
            node[1] = posY;
            node[2] = anim;
            node[3] = enableAI;
            node[4] = mode;
        }
        if (mode > 0) {
            SpriteActor[] sprites;
            int length = (sprites = GameContext.effectSprites).length;
            for (int i = 0; i < length; i++) {
                if (sprites[i] != null
                        && layerId == sprites[i].getBounds()[13]) {
                    ((NpcSprite) sprites[i]).setMode(mode);
                }
            }
        }
    }

    /**
     * Replaces all positions with the saved ones, passing eight shorts (16 bytes) per entry to
     * setActorInfo, so saved modes also reach the current sprites. The flag is set even when no
     * record exists.
     */
    public static void loadActorPositions(int slot) {
        String key;
        byte[] data;
        if ((data = RecordStore2.readRecord(key = new StringBuffer().append("GZ-RAIFN").append(slot).toString())) != null) {
            DataReader2 reader = new DataReader2(data);
            if (actorPositions == null) {
                actorPositions = new Hashtable();
            } else {
                actorPositions.clear();
            }
            int j = 0;
            for (int i = data.length; j < i; j += 16) {
                setActorInfo(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
            }
        }
        positionsLoaded = true;
    }

    /**
     * Returns the stored array itself, or null; later setActorInfo calls change that array in
     * place.
     */
    public static int[] getActorPosition(int chapter, int stage, int layer) {
        StringBuffer sb;
        String key = (sb = new StringBuffer()).append(chapter).append("-").append(stage).append("-").append(layer).toString();
        int[] npcBind = (int[]) actorPositions.get(key);
        return npcBind;
    }

    /**
     * Creates or overwrites the one-element binding for chapter-stage-layer.
     */
    public static void setNpcBinding(int chapter, int stage, int layer, int npcId) {
        StringBuffer sb;
        String key = (sb = new StringBuffer()).append(chapter).append("-").append(stage).append("-").append(layer).toString();
        int[] npcBind;
        if ((npcBind = (int[]) npcBindings.get(key)) == null) {
            int[] binding = new int[]{npcId};
            npcBindings.put(key, binding);
        } else {
            npcBind[0] = npcId;
        }
    }

    /**
     * Writes 8 bytes per binding, three key shorts then the NPC id; loadBindings reads them back
     * in the same order.
     */
    private static void saveBindings() {
        DataReader2 writer = new DataReader2(new byte[npcBindings.size() << 3]);
        int i = 0;
        for (Enumeration keys = npcBindings.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            int[] node = (int[]) npcBindings.get(key);
            String[] parts = ConfigParser.splitToStrings(key, 0, "-");
            for (int j = 0, length = parts.length; j < length; j++) {
                if (parts[j] == null || parts[j].equals("")) {
                    continue;
                }
                writer.writeShort(Integer.parseInt(parts[j]));
            }
            writer.writeShort(node[0]);
        }
        writer = writer;
        RecordStore2.writeRecord("GZ2-BINDING_NPC", writer.buffer);
    }

    /**
     * Replaces the bindings with the saved ones; the flag is set even when nothing was saved.
     */
    public static void loadBindings() {
        String key = "GZ2-BINDING_NPC";
        byte[] data;
        if ((data = RecordStore2.readRecord("GZ2-BINDING_NPC")) != null) {
            DataReader2 reader = new DataReader2(data);
            if (npcBindings == null) {
                npcBindings = new Hashtable();
            } else {
                npcBindings.clear();
            }
            int j = 0;
            for (int i = data.length; j < i; j += 8) {
                setNpcBinding(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
            }
        }
        bindingsLoaded = true;
    }

    public static int[] getNpcBinding(int chapter, int stage, int layer) {
        StringBuffer sb;
        String key = (sb = new StringBuffer()).append(chapter).append("-").append(stage).append("-").append(layer).toString();
        int[] npcBind = (int[]) npcBindings.get(key);
        return npcBind;
    }

    /**
     * Also clears the flag, so the next loadProgress reads the binding record again.
     */
    private static void clearBindings() {
        bindingsLoaded = false;
        if (npcBindings != null) {
            npcBindings.clear();
        }

    }

}
