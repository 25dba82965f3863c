/*
 * NPCs built from npcTable rows. Each row is keyed by an integer type and holds a title id, a
 * flag, a kind, and then task ids. createNpc registers each NPC on StageController list 0 and
 * stores its task ids in ActorData. updateAllBubbles checks those tasks' TaskManager states to
 * choose a marker animation above each pending NPC. Type 7 NPCs are never drawn; they act as zones
 * that complete a ready task, or start its cutscene, when the stage object's hit box overlaps
 * them. paint draws a rounded backdrop, the sprite, the title text and the marker.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

class Npc extends GameObject
{
	/**
	 * Frame height of the sprite's animation, measured on the first paint that reaches it. 0 means
	 * not measured yet.
	 */
	private int labelOffset = 0;
	/**
	 * Task marker above the NPC, set by updateAllBubbles. It is null while none of the NPC's tasks
	 * is accepted, submitted or ready.
	 */
	private Sprite2 nameSprite;

	private static Hashtable npcTable;
	private int titleId;
	int taskId;
	int npcKind;
	int npcFlag;

	/**
	 * The row "5,1,2,101,102" gives titleId 5, npcFlag 1, npcKind 2 and tasks [101, 102]. If there
	 * is no row for x, only taskId is set. loadNpcTable must have run, or npcTable is null.
	 */
	public static GameObject createNpc(int id, int[] data, int x)
	{
		Npc npc = new Npc();

		npc.applyParams(id, data);

		StageController.addToList(npc, 0);

		int taskType = x;

		int[] npcData = (int[])npcTable.get(new Integer(taskType));

		npc.taskId = taskType;

		if (npcData == null) {
			return npc;
		}

		npc.npcKind = npcData[2];

		npc.titleId = npcData[0];

		npc.npcFlag = npcData[1];
		int taskCount = npcData.length - 3;

		StringBuffer sb = new StringBuffer();
		sb.append("~~~~~~~~~~~~~~~~~~~~~~ type:").append(taskType).append(" task:").append(taskCount);

		// With no task ids, this method does not create ActorData.
		if (taskCount > 0) {
			npc.data = ActorData.obtain();
			int[] taskList = new int[taskCount];
			System.arraycopy(npcData, 3, taskList, 0, taskCount);
			npc.data.setValues(taskList);
		}

		return npc;
	}

	/**
	 * Each key in the NPC section is parsed as a decimal type. If the section is missing, the
	 * table stays empty and is not retried, because it is already non-null.
	 */
	static void loadNpcTable()
	{
		if (npcTable != null)
		{
			return;
		}

		npcTable = new Hashtable();

		ConfigReader info = ConfigReader.getInstance();
		Hashtable template = info.getSection("NPC");
		if (template == null)
		{
			return;
		}

		for (Enumeration enu = template.keys(); enu.hasMoreElements(); )
		{
			Object key = enu.nextElement();
			int npcType = Integer.parseInt((String)key);
			int[] values = ConfigReader.splitToInts((String)template.get(key), 0, ",", 0);

			npcTable.put(new Integer(npcType), values);
		}

		info.removeSection("NPC");
	}

	private int[] getDataArray()
	{
		if (data == null)
			return null;
		return data.values;
	}

	/**
	 * Works in two passes: it counts tasks whose state is accepted, submitted or ready, then
	 * copies those tasks in order. For tasks [101, 102, 103] with only 102 ready, it returns
	 * [102]. It returns an empty array when no task matches and null when there is no task data.
	 */
	public final int[] getSpecialItems()
	{
		int[] tasks = getDataArray();
		if (tasks == null)
		{
			return null;
		}

		int count = 0;
		for (int i = 0; i < tasks.length; i++)
		{
			int state = TaskManager.getState(tasks[i]);
			if ((TaskManager.isAccepted(state)) || (TaskManager.isSubmitted(state)) || (TaskManager.isReady(state)))
			{
				count++;
			}
		}

		int[] specialTasks = new int[count];
		int index = 0;
		for (int i = 0; i < specialTasks.length; i++)
		{
			while (index < tasks.length)
			{
				int state = TaskManager.getState(tasks[index]);
				if ((TaskManager.isAccepted(state)) || (TaskManager.isSubmitted(state)) || (TaskManager.isReady(state)))
				{
					specialTasks[i] = tasks[index];
					index++;
					break;
				}

				index++;
			}
		}

		return specialTasks;
	}

	/**
	 * Returns the first task whose field 2 is 2 or 3 and whose state is accepted or submitted, or
	 * -1 if none.
	 */
	public final int findQuestItem()
	{
		int[] tasks = getDataArray();
		if (tasks == null)
		{
			return -1;
		}

		for (int i = 0; i < tasks.length; i++)
		{
			int state = TaskManager.getState(tasks[i]);
			int taskType = TaskManager.getValue(tasks[i], 2);
			if (((taskType == 2) || (taskType == 3)) && ((TaskManager.isAccepted(state)) || (TaskManager.isSubmitted(state))))
			{
				return tasks[i];
			}
		}

		return -1;
	}

	final boolean isBlocking()
	{
		return true;
	}

	/**
	 * A square centred on the NPC. With tileSize 16, size is 26 and the box is -26, -26, 52, 52.
	 */
	final void updateHitBox() {
		int size = Constants.tileSize + 10;
		hitBox = new int[] { -size, -size, size << 1, size << 1 };
	}

	public final void update()
	{
		// Runs at most once until updated is cleared again.
		if (updated) {
			return;
		}

		updated = true;

		if (hasFlag(4)) {
			return;
		}

		updateAnimation();

		// While a cutscene channel is active, animation still advances but trigger zones are not
		// checked.
		if (CutsceneManager.hasCurrentChannel()) {
			return;
		}

		switch (type) {
		case 99:
			return;
		case 2:
			return;
		case 7:
			// Type 7: the stage object's hit box must overlap this NPC's box, and this NPC's task
			// must be ready. Both positions are passed through roundDiv256 before the hit box
			// offsets are added.
			if ((GameCanvas.rectOverlaps(GameCanvas.roundDiv256(GameScreen.stage.posX) + GameScreen.stage.hitBox[0], GameCanvas.roundDiv256(GameScreen.stage.posY) + GameScreen.stage.hitBox[1], GameScreen.stage.hitBox[2], GameScreen.stage.hitBox[3], GameCanvas.roundDiv256(posX) + hitBox[0], GameCanvas.roundDiv256(posY) + hitBox[1], hitBox[2], hitBox[3])) && (TaskManager.isReady(TaskManager.getState(taskId))))
			{
				int cinematics = TaskManager.getValue(taskId, 8);

				StringBuffer sb = new StringBuffer();
				sb.append("触发trigger。。。任务：").append(taskId).append(" cinematics:").append(cinematics);

				// When task field 8 is positive, it names a cutscene to start; otherwise the task
				// completes at once. Flag 4 then stops later updates, so the zone fires only once.
				if (cinematics > 0) {
					CutsceneManager.startChannel(CutsceneManager.findChannel(cinematics));
				} else {
					TaskManager.completeTask(taskId);
				}

				setFlag(4, true);
				GameCanvas.clearKeyStates();
				return;
			}

			break;
		}
	}

	public final void paint()
	{
		if (type == 7) {
			return;
		}

		if ((hasFlag(4)) || (hasFlag(64))) {
			return;
		}

		updateScreenPos();

		int useId;
		if (sprite != null) {
			int offsetY = sprite.getAnimation();
			// Nothing is drawn unless the sprite's animation index is above 0.
			if (offsetY > 0) {
				GameCanvas.graphics.setColor(1709312);

				GameCanvas.graphics.fillRoundRect(screenX - 1 - 13, screenY - 2 - 5, 25, 15, 30, 30);

				sprite.source.setFrame(frame);

				sprite.setPosition(screenX, screenY);
				sprite.draw();

				if (labelOffset == 0)
				{
					labelOffset = sprite.source.getFrameHeight(sprite.source.getAnimFrame(offsetY, 0));
				}

				useId = screenX;
				int useOriginY = screenY - labelOffset;
				// A title is drawn only when titleId is positive. It is raised 10 pixels for type
				// 99 and lowered 7 for every other type.
				if (titleId > 0) {
					if (type == 99)
						useOriginY -= 10;
					else {
						useOriginY += 7;
					}

					String label = SpriteManager.getText(titleId);
					if (label != null) {
						ScrollText.setFontSize(15);
						try {
							ScrollText.drawTextAt(GameCanvas.graphics, label, useId, useOriginY, 33);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (nameSprite != null) {
					nameSprite.setPosition(useId, useOriginY - 15);
					nameSprite.draw();
				}
			}
		}
	}

	/**
	 * Every pending object is cast to Npc, so the list must hold only Npcs. Marker priority: a
	 * submitted task (isAccepted) plays 10. Otherwise, when findQuestItem finds a task, an
	 * accepted task (hasQuest) plays 11 ahead of a ready one (9). When it finds none, ready (9)
	 * comes ahead of accepted (11).
	 */
	public static void updateAllBubbles()
	{
		int i = 0;
		while (i < StageController.pendingCount)
		{
			Npc npc = (Npc)StageController.pendingObjects[i];
			if (npc.type == 7)
			{
				i++;
			}
			else
			{
				int[] specialTasks = npc.getSpecialItems();
				if ((specialTasks == null) || (specialTasks.length <= 0))
				{
					npc.nameSprite = null;
				}
				else
				{
					if (npc.nameSprite == null)
					{
						npc.nameSprite = new Sprite2();
						Sprite nameSprite = SpriteManager.getSprite(41);
						if (nameSprite != null)
							npc.nameSprite.setSprite(nameSprite);
					}
					boolean isAccepted = false;
					boolean isReady = false;
					boolean hasQuest = false;
					for (int k = 0; k < specialTasks.length; k++)
					{
						// The if/else chain counts each task under one state only, checking ready
						// first, then submitted, then accepted.
						int state = TaskManager.getState(specialTasks[k]);
						if (TaskManager.isReady(state))
						{
							isReady = true;
						} else if (TaskManager.isSubmitted(state))
						{
							isAccepted = true;
						} else if (TaskManager.isAccepted(state)) {
							hasQuest = true;
						}
					}
					int npcX = npc.screenX;
					int npcY = npc.screenY - npc.sprite.source.getFrameHeight(npc.sprite.getFrame());
					npc.nameSprite.setPosition(npcX, npcY);

					if (isAccepted)
					{
						npc.nameSprite.playAnimation(10, -1);
					}
					else
					{
						int questItem = npc.findQuestItem();
						if (questItem >= 0) {
							if (hasQuest)
								npc.nameSprite.playAnimation(11, -1);
							else if (isReady)
								npc.nameSprite.playAnimation(9, -1);
						}
						else if (isReady)
							npc.nameSprite.playAnimation(9, -1);
						else if (hasQuest)
							npc.nameSprite.playAnimation(11, -1);
					}
				}
				i++;
			}
		}
	}

	/**
	 * Both the body sprite and the marker advance by the same frame delta.
	 */
	final void updateAnimation()
	{
		int delta = GameCanvas.frameDelta;

		if (sprite != null) {
			sprite.advance(delta);
		}
		if (nameSprite != null)
			nameSprite.advance(delta);
	}
}
