/*
 * Keeps every task's config row and state word in a static table and moves tasks between states.
 * loadTasks fills the table from the reader's TASK section and must run before lookups.
 * acceptTask, submitTask, completeTask and makeAcceptable rewrite the state word and then call
 * update, which marks a pass as pending and sets when it may run. processTasks walks all tasks,
 * promotes those whose requirements hold to the ready bit 32, and moves accepted or submitted
 * tasks according to isAvailable.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import app.game.GameCanvas;

public class TaskManager
{
    /**
     * When true, update behaves as it does during a cutscene channel: it makes the pass due at
     * once and runs it.
     */
    static boolean locked;
    /**
     * Read by the requirement checks, acceptTask and completeTask; resetAll sets it to null, so it
     * must be assigned again before those run.
     */
    static PlayerCharacter player;
    // Task id -> int row; index 26 of each row holds the task's state bits.
    private static Hashtable tasks;
    /**
     * processTasks does nothing while GameCanvas.now is below this value.
     */
    private static long deadline = 0;
    /**
     * Stays true until processTasks finishes a full walk over the table.
     */
    private static boolean pending = true;
    /**
     * Allows one restoreState run; restoreState clears it and setLoaded sets it again.
     */
    private static boolean loaded = true;
    
    static boolean isCompleted(int taskId)
    {
        return hasBit(taskId, 16);
    }
    
    static boolean isAccepted(int taskId)
    {
        return hasBit(taskId, 4);
    }
    
    static boolean isSubmitted(int taskId)
    {
        return hasBit(taskId, 8);
    }
    
    static boolean isReady(int taskId)
    {
        return hasBit(taskId, 32);
    }
    
    /**
     * Replaces the state word rather than adding a bit: every bit except 64 is dropped and newFlag
     * is written, while newFlag 64 toggles that bit. E.g. state 68 (64|4) with newFlag 8 becomes
     * 72, and with newFlag 64 it becomes 4.
     */
    static void setFlagBit(int taskId, int newFlag)
    {
        int stateIdx = 26;
        int currentState = getValue(taskId, stateIdx);
        boolean flag64 = hasBit(currentState, 64);
        
        if (newFlag == 64)
        {
            currentState = flag64 ? (currentState & ~0x40) : (currentState | 0x40);
        }
        else
        {
            currentState = newFlag;
            if (flag64) currentState |= 0x40;
        }
        
        setValue(taskId, stateIdx, currentState);
    }
    
    private static boolean hasBit(int flags, int mask)
    {
        if ((flags & mask) != 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the table once; later calls return at once. A TASK section must be loaded and each
     * value must hold at least 25 comma-separated ints. Each row copies values 0..24, leaves index
     * 25 at 0 and starts state index 26 at 2.
     */
    static void loadTasks()
    {
        if (tasks != null) return;
        tasks = new Hashtable();
        ConfigReader cr = ConfigReader.getInstance();
        Hashtable taskSection = cr.getSection("TASK");
        Enumeration keys = taskSection.keys();
        
        while (keys.hasMoreElements())
        {
            int[] taskData = new int[27];
            Object keyObj;
            int taskId = Integer.parseInt((String) (keyObj = keys.nextElement()));
            Object dataString;
            int[] parsed = ConfigReader.splitToInts((String) (dataString = taskSection.get(keyObj)), 0, ",", 0);
            System.arraycopy(parsed, 0, taskData, 0, 25);
            taskData[26] = 2;
            StringBuffer sb = new StringBuffer();
            sb.append("%%%  taskID:"); StringBuffer sb1 = sb.append(taskId); StringBuffer sb2 = sb.append(" value:"); StringBuffer sb3 = sb.append((String) taskSection.get(keyObj)); StringBuffer sb4 = sb.append(" length:"); StringBuffer sb5 = sb.append(parsed.length);
            tasks.put(new Integer(taskId), taskData);
        }
        
        // Drops the raw TASK strings from the shared reader; the guard above means loadTasks never
        // reads them again.
        cr.removeSection("TASK");
    }
    
    /**
     * Returns -1 for negative or unknown ids, which callers cannot tell from a stored -1; field
     * must lie in 0..26.
     */
    static int getValue(int taskId, int field)
    {
        if (taskId >= 0)
        {
            int[] taskData;
            if ((taskData = (int[]) tasks.get(new Integer(taskId))) == null)
            {
                StringBuffer sb = new StringBuffer();
                StringBuffer sb1 = sb.append("\u5f97\u4efb\u52a1\u53c2\u6570\u7684\u65f6\u5019\u53d1\u73b0\u8fd9\u4e2a\u4efb\u52a1\u6ca1\u6709\uff1a");
                StringBuffer sb2 = sb.append(taskId);
                return -1;
            }
            return taskData[field];
        }
        return -1;
    }
    
    /**
     * Ids not in the table are ignored, including every id before loadTasks has run.
     */
    static void setValue(int taskId, int field, int value)
    {
        if (exists(taskId))
        {
            Object taskEntry;
            int[] taskData = (int[]) (taskEntry = tasks.get(new Integer(taskId)));
            taskData[field] = value;
        }
    }
    
    /**
     * Writes state 2 straight into each row, so unlike setFlagBit it clears bit 64 too.
     */
    static void resetAll()
    {
        player = null;
        Enumeration taskIds = tasks.keys();
        while (taskIds.hasMoreElements())
        {
            Object id;
            setValue(((Integer) (id = taskIds.nextElement())).intValue(), 26, 2);
        }
    }
    
    /**
     * Outside a cutscene channel and while unlocked, only the first call after a pass sets the
     * deadline 1000 past GameCanvas.now, so later changes share one pass; e.g. at now 5000 the
     * pass may run from 6000. Otherwise the pass is due now and runs here.
     */
    public static void update()
    {
        if (!CutsceneManager.hasCurrentChannel() && !locked)
        {
            if (!pending)
            {
                pending = true;
                deadline = GameCanvas.now + 1000;
            }
        }
        else
        {
            pending = true;
            deadline = GameCanvas.now;
            processTasks();
        }
    }
    
    /**
     * Field 2 selects the rule: kinds 2 and 3 become ready from state 2 or from completed (16), so
     * a completed one can be offered again, while kind 1 becomes ready only from state 2; each
     * kind also needs meetsRequirements.
     */
    public static void processTasks()
    {
        if (!pending) return;
        if (tasks != null)
        {
            if (GameCanvas.now < deadline) return;
            Enumeration taskIds = tasks.keys();
            
            while (taskIds.hasMoreElements())
            {
                Object idObj;
                Integer id = (Integer) (idObj = taskIds.nextElement());
                int taskIdVal = id.intValue();
                // Read once per task, so the checks below still see the state from before any
                // setFlagBit in this iteration.
                int flags = getValue(taskIdVal, 26);
                if ((getValue(taskIdVal, 2) == 3 && (hasBit(flags, 2) || hasBit(flags, 16))) && meetsRequirements(taskIdVal))
                {
                    setFlagBit(taskIdVal, 32);
                    StringBuffer sb = new StringBuffer();
                    sb.append("\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskIdVal); StringBuffer sb2 = sb.append(" \u53d8\u6210\u53ef\u63a5");
                }
                
                if (getValue(taskIdVal, 2) == 1 && hasBit(flags, 2) && meetsRequirements(taskIdVal))
                {
                    setFlagBit(taskIdVal, 32);
                    StringBuffer sb = new StringBuffer();
                    sb.append("\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskIdVal); StringBuffer sb2 = sb.append(" \u53d8\u6210\u53ef\u63a5");
                }
                
                if (getValue(taskIdVal, 2) == 2 && (hasBit(flags, 2) || hasBit(flags, 16)) && meetsRequirements(taskIdVal))
                {
                    setFlagBit(taskIdVal, 32);
                    StringBuffer sb = new StringBuffer();
                    sb.append("\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskIdVal); StringBuffer sb2 = sb.append(" \u53d8\u6210\u53ef\u63a5");
                }
                
                // Only accepted (4) or submitted (8) tasks go on; isAvailable moves them to 8
                // while its checks hold and back to 4 when they stop holding.
                if (!hasBit(flags, 4) && !hasBit(flags, 8))
                {
                    continue;
                }
                
                if (isAvailable(taskIdVal))
                {
                    setFlagBit(taskIdVal, 8);
                }
                else
                {
                    setFlagBit(taskIdVal, 4);
                }
            }
            
            // Reached only after a full walk; an early return on the deadline leaves the pass
            // pending.
            pending = false;
            Npc.updateAllBubbles();
        }
    }
    
    /**
     * All three checks must pass. Field 5 names a task that must be completed (negative skips it);
     * fields 6 and 7 give an item id and the count the player must hold (negative id skips it);
     * fields 3 and 4 give a stat id and its minimum (0 or less skips it).
     */
    private static boolean meetsRequirements(int taskId)
    {
        int prereqTask = getValue(taskId, 5);
        int statId = 6;
        boolean prereqOk = false;
        boolean countOk = false;
        boolean questTypeOk = false;
        int requiredStat;
        int reqTypeVal;
        
        if (prereqTask >= 0)
        {
            // An unknown prerequisite id gives -1, whose bit 16 is set, so it counts as completed.
            int prereqFlags = getValue(prereqTask, 26);
            if (hasBit(prereqFlags, 16))
            {
                prereqOk = true;
            }
        }
        else
        {
            prereqOk = true;
        }
        
        // countItem is reached only when field 6 is non-negative, so player may be null only for
        // tasks without an item check.
        if ((requiredStat = getValue(taskId, statId)) < 0 || getValue(taskId, 7) <= player.countItem(requiredStat))
        {
            countOk = true;
        }
        
        if ((reqTypeVal = getValue(taskId, 3)) > 0)
        {
            int reqValue = getValue(taskId, 4);
            int playerVal = PlayerCharacter.getStatValue(reqTypeVal);
            if (playerVal >= reqValue)
            {
                questTypeOk = true;
            }
        }
        else
        {
            questTypeOk = true;
        }
        
        if (prereqOk && countOk && questTypeOk)
        {
            return true;
        }
        return false;
    }
    
    /**
     * All checks must pass: fields 15 and 16 give a stat id and its minimum (0 or less skips it),
     * fields 9 and 10 give an item id and count (negative id skips it), and when field 11 is
     * non-negative, index 25 of the row must reach field 12.
     */
    public static boolean isAvailable(int taskId)
    {
        boolean itemOk = false;
        boolean statOk = false;
        boolean flagOk = false;
        int everA;
        
        // A value of 99 means the task only needs its own submitted bit
        if ((everA = getValue(taskId, 15)) == 99)
        {
            // Without bit 8, statOk stays false, so the method ends false whatever the later
            // checks give.
            int state = getState(taskId);
            if (hasBit(state, 8))
            {
                return true;
            }
        }
        else if (everA > 0)
        {
            int reqValue = getValue(taskId, 16);
            if (PlayerCharacter.getStatValue(everA) >= reqValue)
            {
                statOk = true;
            }
        }
        else
        {
            statOk = true;
        }
        
        int requiredItem;
        if ((requiredItem = getValue(taskId, 9)) >= 0)
        {
            int requiredCount = getValue(taskId, 10);
            if (player.countItem(requiredItem) >= requiredCount)
            {
                itemOk = true;
            }
        }
        else
        {
            itemOk = true;
        }
        
        int completedTasksReq;
        if ((completedTasksReq = getValue(taskId, 11)) >= 0)
        {
            int completedThreshold = getValue(taskId, 12);
            // loadTasks leaves index 25 at 0, so with no later write a threshold of 3 fails and a
            // threshold of 0 passes.
            int completedCount = getValue(taskId, 25);
            if (completedCount >= completedThreshold)
            {
                flagOk = true;
            }
        }
        else
        {
            flagOk = true;
        }
        
        if (itemOk && statOk && flagOk)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Unknown ids give 0 rather than -1, so no state bit tests true for them.
     */
    public static int getState(int taskId)
    {
        if (exists(taskId))
        {
            return getValue(taskId, 26);
        }
        return 0;
    }
    
    /**
     * Sets the ready bit whatever the requirements say, dropping any accepted, submitted or
     * completed bit but keeping 64.
     */
    public static void makeAcceptable(int taskId)
    {
        if (exists(taskId))
        {
            int currentState = getValue(taskId, 26);
            setFlagBit(taskId, 32);
            StringBuffer sb = new StringBuffer();
            sb.append("\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskId); StringBuffer sb2 = sb.append(" \u53d8\u6210\u53ef\u63a5");
            update();
        }
        return;
    }
    
    /**
     * Refuses tasks that are already submitted or completed; the accepted bit is not required
     * first.
     */
    public static void submitTask(int taskId)
    {
        if (exists(taskId))
        {
            int currentState = getValue(taskId, 26);
            if (!hasBit(currentState, 16) && !hasBit(currentState, 8))
            {
                setFlagBit(taskId, 8);
                update();
            }
            else
            {
                StringBuffer sb = new StringBuffer();
                sb.append("\u4efb\u52a1"); StringBuffer sb1 = sb.append(taskId); StringBuffer sb2 = sb.append(" \u5df2\u7ecf\u63d0\u4ea4\u6216\u5df2\u7ecf\u5b8c\u6210\uff01");
            }
        }
        return;
    }
    
    public static boolean exists(int taskId)
    {
        if (tasks == null) return false;
        return tasks.containsKey(new Integer(taskId));
    }
    
    /**
     * Only bit 4 is checked, so a submitted or completed task can be accepted again, which
     * replaces that bit with 4 and adds the quest again.
     */
    public static void acceptTask(int taskId)
    {
        if (exists(taskId))
        {
            int currentState = getValue(taskId, 26);
            if (hasBit(currentState, 4))
            {
                StringBuffer sb = new StringBuffer();
                sb.append("\u5df2\u7ecf\u63a5\u53d7\u4e86\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskId);
            }
            else
            {
                setFlagBit(taskId, 4);
                player.addQuest(taskId, true);
                StringBuffer sb = new StringBuffer();
                sb.append("\u63a5\u53d7\u4e86\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskId);
                update();
            }
        }
        return;
    }
    
    /**
     * The completed bit is set before rewards are paid, so a second call stops at the guard.
     * Rewards come from row fields 18 (money), 21 (experience), 19 and 20 (stat id and points),
     * and 22 to 24 (item ids).
     */
    public static void completeTask(int taskId)
    {
        if (exists(taskId))
        {
            int currentState = getValue(taskId, 26);
            if (hasBit(currentState, 16))
            {
                StringBuffer sb = new StringBuffer();
                sb.append("\u5df2\u7ecf\u5b8c\u6210\u4e86\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskId);
                return;
            }
            
            StringBuffer sb = new StringBuffer();
            sb.append("\u5b8c\u6210\u4e86\u4efb\u52a1\uff1a"); StringBuffer sb1 = sb.append(taskId);
            setFlagBit(taskId, 16);
            player.removeQuest(taskId);
            int money = getValue(taskId, 18);
            int exp = getValue(taskId, 21);
            int stat = getValue(taskId, 19);
            int statPoints = getValue(taskId, 20);
            int item1 = getValue(taskId, 22);
            int item2 = getValue(taskId, 23);
            int item3 = getValue(taskId, 24);
            
            if (stat > 0)
            {
                sb.append("\u589e\u52a0\u4e86\u5c5e\u6027\uff1a"); StringBuffer sb2 = sb.append(stat); StringBuffer sb3 = sb.append(" \u70b9\u6570\uff1a"); StringBuffer sb4 = sb.append(statPoints);
                PlayerCharacter.addStatValue(stat, statPoints);
            }
            
            if (exp > 0)
            {
                sb.append("\u589e\u52a0\u4e86\u7ecf\u9a8c\uff1a\uff1a"); StringBuffer sb5 = sb.append(exp);
                player.gainExp(exp);
            }
            
            // Any nonzero amount, negative included, goes to addGold, while experience and stat
            // need positive values.
            if (money != 0)
            {
                sb.append("\u589e\u52a0\u4e86\u94b1\u5e01\uff1a"); StringBuffer sb6 = sb.append(money);
                player.addGold(money);
            }
            
            // Each item id of 0 or more is granted once; a negative id leaves that slot empty.
            if (item1 >= 0)
            {
                sb.append("\u83b7\u5f97\u4e86\u7269\u54c1\uff1a"); StringBuffer sb7 = sb.append(item1);
                player.grantItem(item1, 1);
            }
            
            if (item2 >= 0)
            {
                sb.append("\u83b7\u5f97\u4e86\u7269\u54c1\uff1a"); StringBuffer sb8 = sb.append(item2);
                player.grantItem(item2, 1);
            }
            
            if (item3 >= 0)
            {
                sb.append("\u83b7\u5f97\u4e86\u7269\u54c1\uff1a"); StringBuffer sb9 = sb.append(item3);
                player.grantItem(item3, 1);
            }
            
            // The new completed bit can satisfy other tasks' prerequisites, so a pass is
            // scheduled.
            update();
        }
        return;
    }
    
    /**
     * Collects every task whose field 2 is 1, whatever its state, as flat id/state pairs. The
     * first walk only sizes the array, and the second fills it in the same order because the table
     * does not change between them. E.g. tasks 7 (state 32) and 9 (state 4) give {7, 32, 9, 4}.
     */
    public static int[] getReadyTasks()
    {
        int count = 0;
        Enumeration taskIds = tasks.keys();
        
        while (taskIds.hasMoreElements())
        {
            Object idObj;
            int taskId = ((Integer) (idObj = taskIds.nextElement())).intValue();
            if (getValue(taskId, 2) == 1)
            {
                count++;
            }
        }
        
        int[] result = new int[count << 1];
        int i = 0;
        Enumeration taskIds2 = tasks.keys();
        
        while (taskIds2.hasMoreElements())
        {
            Object idObj2;
            int taskId = ((Integer) (idObj2 = taskIds2.nextElement())).intValue();
            if (getValue(taskId, 2) == 1)
            {
                int flags = getValue(taskId, 26);
                result[i] = taskId;
                result[i + 1] = flags;
                i += 2;
            }
        }
        
        return result;
    }
    
    public static void setLoaded(boolean loaded)
    {
        TaskManager.loaded = loaded;
    }
    
    /**
     * Runs once per setLoaded(true) and clears loaded even when no data comes back. The bytes are
     * handed to CutsceneManager as its script and read back as data.length/2 shorts, and setValue
     * applies them as id/state pairs, which skips unknown ids.
     */
    public static void restoreState()
    {
        if (!loaded) return;
        boolean restored = false;
        loaded = false;
        byte[] data;
        if ((data = CutsceneManager.getTaskData()) != null)
        {
            CutsceneManager.setScript(data, 0);
        }
        
        if (data == null) return;
        int dataLen = data.length / 2;
        int[] taskStates = new int[dataLen];
        int i = 0;
        
        while (i < dataLen)
        {
            taskStates[i++] = CutsceneManager.readShort();
        }
        
        i = 0;
        // The number of shorts must be even: 8 bytes give 4 shorts, which are two id/state pairs.
        // An odd count would read past the array.
        while (i < taskStates.length)
        {
            int taskId = taskStates[i++];
            int state = taskStates[i++];
            setValue(taskId, 26, state);
        }
        
        CutsceneManager.restoreScript();
    }
}
