/*
 * Holds the game's tasks as short arrays read from /task.ini, keyed by task id, and keeps each
 * task's live state, linked id and progress in slots 14, 15 and 16 of those arrays. rebuildIndexes
 * builds three reverse lookups stored as comma lists: slot 15 to task ids, and slot 9 to task ids
 * for kill tasks and for item tasks. onKill and onItemAction use those lookups to advance
 * progress, grant rewards through Game.inventory and dispatch completion messages, then
 * refreshTasks rebuilds the HUD hint lines. saveProgress and loadSave persist the per-task slots
 * and a separate table of actor states through Storage. Task data must be loaded, through
 * rebuildIndexes or loadSave, before the lookups and getters run.
 */
package com.dorverel.app;

import com.dorverel.app.util.ByteReader;
import com.dorverel.app.util.IniLoader;
import com.dorverel.app.util.KeyEncoder;
import com.dorverel.app.util.Storage;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TaskManager {
	/**
	 * Task id to short array; null until loadTaskFile runs, and reset sets it back to null so the
	 * file is read again.
	 */
	private static Hashtable tasks;
	private static Hashtable npcTaskIndex;
	private static Hashtable killTaskIndex;
	private static Hashtable itemTaskIndex;
	/**
	 * Task id to its formatted HUD hint line; addHint stops adding once it holds ten entries.
	 */
	private static Hashtable pendingHints = null;
	/**
	 * These three counts are filled only by getTaskOrder, so their getters return the values from
	 * its last call.
	 */
	private static int mainLineCount = 0;
	private static int branchLineCount = 0;
	private static int hiddenLineCount = 0;
	/**
	 * Key "chapter-stage-layerId" to {posx, posy, anim, enableAI}; written by setActorInfo and
	 * saved and restored alongside the task slots.
	 */
	private static Hashtable actorStates = new Hashtable();	

	/**
	 * Dropping tasks means the next loadTaskFile reads /task.ini again, which discards all
	 * in-memory progress.
	 */
	public static void reset() {
		tasks = null;
		npcTaskIndex.clear();
		killTaskIndex.clear();
		itemTaskIndex.clear();
		pendingHints = null;
		Hud.setScrollMessages((String[])null);
	}

	private static void loadTaskFile() {
		if (tasks != null) return;
		tasks = IniLoader.load("/task.ini", 0, 1, "TASK", "UTF-8");
	}

	/**
	 * Returns the array stored in tasks itself, so writes to its slots change the live task state
	 * that saveProgress persists.
	 */
	public static short[] getTaskData(int id) {
		return (short[]) tasks.get(new Integer(id));
	}

	/**
	 * Must run again after slot 15 changes, as loadSave does, because the NPC index is keyed by
	 * that slot.
	 */
	public static void rebuildIndexes() { 
		if (tasks == null) loadTaskFile();
		if (npcTaskIndex == null) npcTaskIndex = new Hashtable();
		else npcTaskIndex.clear();
		if (killTaskIndex == null) killTaskIndex = new Hashtable();
		else killTaskIndex.clear();
		if (itemTaskIndex == null) itemTaskIndex = new Hashtable();
		else itemTaskIndex.clear();
		for (Enumeration e = tasks.keys(); e.hasMoreElements(); ) {
			Object obj = e.nextElement();
			short[] task = (short[]) tasks.get(obj);
			addToIndex(npcTaskIndex, ((Integer) obj).intValue(), task[15]);
			// A slot 8 value of 2 files the task under the kill index, and any other positive
			// value under the item index; both are keyed by slot 9.
			short flag = task[8];
			if (flag > 0) {
				if (flag == 2) {
					addToIndex(killTaskIndex, ((Integer) obj).intValue(), task[9]);
				} else {
					addToIndex(itemTaskIndex, ((Integer) obj).intValue(), task[9]);
				}
			}
		}
	}

	/**
	 * The index is keyed by value, and key is appended to that entry's comma list; negative values
	 * are skipped. Example: tasks 7 and 9 that both have slot 15 equal to 3 give entry 3 -> "7,9".
	 * Duplicates are not checked.
	 */
	private static void addToIndex(Hashtable index, int key, int value) {
		if (value < 0) return;
		Integer k = new Integer(value);
		StringBuffer sb = (StringBuffer) index.get(k);
		if (sb == null) {
			index.put(k, new StringBuffer().append(key));
		} else {
			sb.append(",").append(key);
		}
	}

	/**
	 * Returns null when the index has not been built or has no entry; otherwise
	 * IniLoader.parseList turns the comma list into ints.
	 */
	private static int[] getFromIndex(Hashtable index, int key) {
		StringBuffer sb;
		if (index == null) return null;
		sb = (StringBuffer) index.get(new Integer(key));
		if (sb == null) return null;
		return (int[]) IniLoader.parseList(sb.toString(), 0, ",", 0);
	}

	public static int[] getTaskIdsForNpc(int npcId) {
		return getFromIndex(npcTaskIndex, npcId);
	}

	/**
	 * Appends taskId under npcId, the same direction that rebuildIndexes uses for slot 15.
	 */
	public static void linkNpcTask(int npcId, int taskId) {
		addToIndex(npcTaskIndex, taskId, npcId);
	}

	/**
	 * Walks the tasks linked to npcId in list order, and a null task ends the walk. Tasks whose
	 * slot 14 is 1 or 3 return 1 and grant a reward, 2 returns 2, and any other value leaves the
	 * result unchanged. The last match wins, and -1 means there was no list or no match.
	 */
	public static int removeNpcTask(int npcId) {
		short[] task;
		short taskType;
		int result = -1;
		short reward;
		int[] taskIds = getTaskIdsForNpc(npcId);
		if (taskIds == null) return -1;
		for (int i = 0; i < taskIds.length; i++) {
			task = getTaskData(taskIds[i]);
			if (task == null) break;
			taskType = task[14];
			// Slot 14 values other than 0 and 2 unlink the task from this NPC. The list is rebuilt
			// without that id and dropped when empty. taskIds was copied earlier, so the loop is
			// unaffected.
			if (taskType != 0 && taskType != 2) {
				// remove from npc task index
				Integer npcKey = new Integer(npcId);
				Hashtable map = npcTaskIndex;
				StringBuffer sb = (StringBuffer) map.get(npcKey);
				int[] ids = (int[]) IniLoader.parseList(sb.toString(), 0, ",", 0);
				map.remove(npcKey);
				StringBuffer newsb = new StringBuffer();
				for (int j = 0; j < ids.length; j++) {
					if (ids[j] != taskIds[i]) {
						if (newsb.length() > 0) newsb.append(",");
						newsb.append(ids[j]);
					}
				}
				if (newsb.length() > 0) map.put(npcKey, newsb);
				new StringBuffer().append("把任务：").append(taskIds[i]).append(" 从npc：").append(npcId).append(" 去掉！！");
			}
			switch (taskType) {
				case 1:
				case 3:
					// Value 1 takes its reward from slot 4 and value 3 from slot 11; zero or
					// negative means no item.
					reward = task[taskType == 1 ? 4 : 11];
					if (reward > 0) {
						Game.inventory.add(reward);
					}
					result = 1;
					break;
				case 2:
					result = 2;
					break;
				default:
					continue;
			}
		}
		return result;
	}

	/**
	 * Only tasks whose slot 14 is 2 count kills.
	 */
	public static void onKill(int monsterId) {
		int[] taskIds = getFromIndex(killTaskIndex, monsterId);
		if (taskIds == null) return;
		int len = taskIds.length;
		if (len == 0) return;
		for (int i = 0; i < len; i++) {
			int taskId = taskIds[i];
			short[] task = getTaskData(taskId);
			if (task == null) continue;
			if (task[14] != 2) continue;
			task[16]++;
			// The exact equality check fires once. Example: with a target of 3, the third kill
			// sets state 3, and a fourth kill only raises the count.
			if (task[16] != task[10]) continue;
			task[14] = 3;
			short reward = task[7];
			if (reward > 0) {
				Game.inventory.add(reward);
			} else if (task[15] < 0) {
				task[14] = 4;
				Game.notify(-1, 2);
				Hero hero = Game.hero;
				Message msg = Message.obtain(7, new int[]{taskId, 4, -1}, null, -1, hero.handle);
				Message.dispatch(msg);
				short endReward = task[11];
				if (endReward > 0) {
					Game.inventory.add(endReward);
				}
			}
		}
		refreshTasks();
	}
	/**
	 * Action 1 or 3 adds count and action 4 adds nothing; each then checks completion against the
	 * state read before the switch. Action 2 subtracts count, clamped at 0, and moves state 3 back
	 * to 2 when progress drops below target. Example: target 5, progress 4, action 1 with count 2
	 * gives 6, state 3. Returns false on every path.
	 */
	public static boolean onItemAction(int itemId, int count, int action) {
		int[] taskIds = getFromIndex(itemTaskIndex, itemId);
		if (taskIds == null) return false;
		int len = taskIds.length;
		if (len == 0) return false;
		for (int i = 0; i < len; i++) {
			int taskId = taskIds[i];
			short[] task = getTaskData(taskId);
			int target = task[10];
			short taskState = task[14];
			if (task != null) {
				short progress = task[16];
				switch (action) {
					case 1:
					case 3:
						progress += count;
					// Cases 1 and 3 fall through into this check on purpose, so gaining items can
					// complete a task.
					case 4:
						if (taskState == 2 && progress >= target) {
							task[14] = 3;
							if (action != 3) {
								StringBuffer sb = new StringBuffer();
								sb.append("@@@@@  ").append("action:").append(action).append(" 不是从捡物品跟新任务状态。 ").append("taskID：").append(taskId).append(" itemID:").append(itemId);
							}
							short reward = task[7];
							if (reward <= 0 && task[15] < 0) {
								task[14] = 4;
								Game.notify(-1, 2);
								Hero hero = Game.hero;
								Message msg = Message.obtain(7, new int[]{1, taskId, 4, -1}, null, -1, hero.handle);
								Message.dispatch(msg);
							}
						}
						break;
					// Example: state 3 with progress 6 and target 5; removing 3 leaves 3, which is
					// below 5, so the state returns to 2.
					case 2:
						progress -= count;
						if (progress < 0) progress = 0;
						if (taskState != 3 || progress >= target) break;
						task[14] = 2;
						break;
				}
				// Any other action value writes progress back unchanged.
				task[16] = progress;
			}
		}
		refreshTasks();
		return false;
	}

	/**
	 * Copies at most ten hints into a fixed array of ten, in Hashtable enumeration order; unused
	 * cells stay null.
	 */
	private static void refreshHints() {
		if (pendingHints == null) {
			Hud.setScrollMessages((String[])null);
			return;
		}
		Enumeration e = pendingHints.keys();
		String[] messages = new String[10];
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			String hint = (String) pendingHints.get(obj);
			for (int i = 0; i < messages.length; i++) {
				if (messages[i] == null) {
					messages[i] = hint;
					break;
				}
			}
		}
		Hud.setScrollMessages(messages);
	}

	/**
	 * Rebuilds the hint text for every task in state 2 or 3 and removes the hints of tasks in
	 * state 4.
	 */
	public static void refreshTasks() {
		for (Enumeration e = tasks.keys(); e.hasMoreElements(); ) {
			int taskId = ((Integer) e.nextElement()).intValue();
			short[] task = getTaskData(taskId);
			short state = task[14];
			if (state == 2 || state == 3) {
				addHint(taskId);
			} else if (state == 4) {
				Integer key = new Integer(taskId);
				if (pendingHints != null && pendingHints.containsKey(key)) {
					pendingHints.remove(key);
				}
			}
		}
		refreshHints();
	}

	/**
	 * Builds one HUD line from the name text, a line label taken from slot 3, an optional progress
	 * count (slot 16 / slot 10) and the description. It is called on every refresh, so the text is
	 * rebuilt from the current slots.
	 */
	private static void addHint(int taskId) {
		StringBuffer sb = new StringBuffer();
		short[] task = getTaskData(taskId);
		short subType = task[3];
		short nameId = task[1];
		short descId = task[2];
		short type = task[8];
		short param = task[9];
		short target = task[10];
		short limit = task[16];
		sb.append("\\0任务：");
		sb.append("\\2").append(TextManager.getText(nameId)).append("\\0");
		switch (subType) {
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
		// The progress count shows only when slots 8, 9 and 10 are all positive or nonzero as
		// tested.
		if (type != 0 && param > 0 && target > 0 && type != 0) {
			switch (type) {
				case 1:
					sb.append("物品");
					break;
				case 2:
					sb.append("杀敌");
					break;
			}
			sb.append("\\6").append(limit).append("\\0").append("/\\1")
					.append(target).append("\\0");
			sb.append("，");
		}
		sb.append(TextManager.getText(descId));
		if (pendingHints == null) {
			pendingHints = new Hashtable();
		}
		// At ten entries nothing is stored, which also blocks updates to tasks already listed.
		if (pendingHints.size() >= 10) return;
		pendingHints.put(new Integer(taskId), sb.toString());
		refreshHints();
	}

	/**
	 * Returns rows {id, slot 3, slot 14, slot 0}, sorted by slot 0 ascending, and recounts tasks
	 * per slot 3 value: 1, 3 or any other.
	 */
	public static int[][] getTaskOrder() {
		int totalTasks = tasks.size();
		int[][] result = new int[totalTasks][4];
		int index = totalTasks - 1;
		mainLineCount = 0;
		branchLineCount = 0;
		hiddenLineCount = 0;
		
		for (Enumeration e = tasks.keys(); e.hasMoreElements(); ) {
			int taskId = ((Integer) e.nextElement()).intValue();
			short[] task = getTaskData(taskId);
			short lineType = task[3];
			int taskState = task[14];
			short order = task[0];
			
			result[index][0] = taskId;
			result[index][1] = lineType;
			result[index][2] = taskState;
			result[index][3] = order;
			index--;
			
			switch (lineType) {
				case 1:
					mainLineCount++;
					break;
				case 3:
					hiddenLineCount++;
					break;
				default:
					branchLineCount++;
					break;
			}
		}
		
		// Sort by order value (ascending)
		for (int i = 0; i < totalTasks; i++) {
			// The swap also happens when the orders are equal, so tasks with the same order value
			// can end up in any relative order.
			for (int j = i + 1; j < totalTasks; j++) {
				int orderI = result[i][3];
				int orderJ = result[j][3];
				if (orderI < orderJ) continue;
				int[] temp = result[i];
				result[i] = result[j];
				result[j] = temp;
			}
		}
		return result;
	}

	public static int getMainLineCount() {
		return mainLineCount;
	}

	public static int getBranchLineCount() {
		return branchLineCount;
	}

	public static int getHiddenLineCount() {
		return hiddenLineCount;
	}

	/**
	 * Each task takes 6 bytes: a short id, a byte from slot 14, a byte from slot 15 and a short
	 * from slot 16. Each actor entry takes 10 bytes: three bytes from the key parts, then three
	 * shorts and a byte.
	 */
	public static void saveProgress(int slot) {
		if (tasks == null) return;
		byte[] data = new byte[tasks.size() * 6];
		ByteReader writer = new ByteReader(data);
		for (Enumeration e = tasks.keys(); e.hasMoreElements(); ) {
			int taskId = ((Integer) e.nextElement()).intValue();
			short[] task = getTaskData(taskId);
			writer.writeShort(taskId);
			writer.writeByte(task[14]);
			writer.writeByte(task[15]);
			writer.writeShort(task[16]);
		}
		Storage.write(KeyEncoder.encode("GZ2_TASK", slot), data);
		int raifnSlot = slot;
		// setActorInfo always builds keys of three parts, which keeps each entry at exactly 10
		// bytes.
		byte[] rf = new byte[actorStates.size() * 10];
		ByteReader rw = new ByteReader(rf);
		Enumeration ekeys = actorStates.keys();
		String key;
		int[] value;
		while (ekeys.hasMoreElements()) {
			key = (String) ekeys.nextElement();
			value = (int[]) actorStates.get(key);
			String[] parts = IniLoader.split(key, 0, "-");
			int len = parts.length;
			StringBuffer sb = null;
			for (int i = 0; i < len; i++) {
				if (sb == null) {
					sb = new StringBuffer("actor rms i: ");
				}
				sb.append((i == 0) ? "chapter:" : (i == 1) ? "stage:" : "layerid:")
						.append(Integer.parseInt(parts[i]));
				rw.writeByte(Integer.parseInt(parts[i]));
			}
			sb.append(" posx:").append(value[0]).append(" posy:").append(value[1]);
			rw.writeShort(value[0]);
			rw.writeShort(value[1]);
			rw.writeShort(value[2]);
			rw.writeByte(value[3]);
		}
		Storage.write(new StringBuffer().append("GZ-RAIFN").append(raifnSlot).toString(), rw.data);
	}

	public static void deleteSave(int slot) {
		Storage.delete(KeyEncoder.encode("GZ2_TASK", slot));
		Storage.delete(KeyEncoder.encode("GZ-RAIFN", slot));
	}

	/**
	 * Restores the three slots for every stored id still present in tasks and queues hints for
	 * states 2 and 3. The actor table is replaced only when its record exists.
	 */
	public static void loadSave(int slot) {
		if (tasks == null) loadTaskFile();
		String key = KeyEncoder.encode("GZ2_TASK", slot);
		byte[] data = Storage.read(key);
		if (data == null) return;
		ByteReader reader = new ByteReader(data);
		for (int i = data.length / 6 - 1; i >= 0; i--) {
			int taskId = reader.readShort();
			byte taskState = reader.readByte();
			byte taskType = reader.readByte();
			short limit = reader.readShort();
			short[] task = getTaskData(taskId);
			if (task != null) {
				task[14] = taskState;
				task[15] = taskType;
				task[16] = limit;
			}
			if (taskState == 2 || taskState == 3) {
				addHint(taskId);
			}
		}
		// Rebuilding here makes the NPC index follow the restored slot 15 values.
		rebuildIndexes();
		key = new StringBuffer().append("GZ-RAIFN").append(slot).toString();
		data = Storage.read(key);
		if (data == null) return;
		reader = new ByteReader(data);
		if (actorStates == null) {
			actorStates = new Hashtable();
		} else {
			actorStates.clear();
		}
		int len = data.length;
		int pos = 0;
		// Reads in the same field order saveProgress writes, 10 bytes per entry.
		while (pos < len) {
			pos += 10;
			int chapter = reader.readByte();
			int stage = reader.readByte();
			int layerId = reader.readByte();
			int posx = reader.readShort();
			int posy = reader.readShort();
			int anim = reader.readShort();
			int enableAI = reader.readByte();
			setActorInfo(chapter, stage, layerId, posx, posy, anim, enableAI);
		}
	}

	/**
	 * Example: 2, 5, 13 is stored under "2-5-13". An existing array is updated in place, so arrays
	 * returned earlier by getActorInfo see the change.
	 */
	public static void setActorInfo(int chapter, int stage, int layerId, int posx, int posy, int anim, int enableAI) {
		new StringBuffer().append("set info, chapter:").append(chapter).append(" stage:").append(stage)
				.append(" layerid:").append(layerId).append(" posx:").append(posx).append(" posy:").append(posy)
				.append(" anim:").append(anim).append(" enableAI:").append(enableAI == 1);
		StringBuffer sb = new StringBuffer();
		sb.append(chapter).append("-").append(stage).append("-").append(layerId);
		String key = sb.toString();
		int[] value = (int[]) actorStates.get(key);
		if (value == null) {
			value = new int[]{posx, posy, anim, enableAI};
			actorStates.put(key, value);
		} else {
			value[0] = posx;
			value[1] = posy;
			value[2] = anim;
			value[3] = enableAI;
		}
	}

	/**
	 * Returns null when no state was set for that chapter, stage and layer.
	 */
	public static int[] getActorInfo(int chapter, int stage, int layerId) {
		StringBuffer sb = new StringBuffer();
		sb.append(chapter).append("-").append(stage).append("-").append(layerId);
		String key = sb.toString();
		return (int[]) actorStates.get(key);
	}
}
