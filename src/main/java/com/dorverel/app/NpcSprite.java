/*
 * Builds a map NPC from a binary record and drives its interaction each frame. load reads a fixed
 * sequence of fields into a 22-slot bounds array, adjusts position and palette from task or stage
 * progress, then registers the NPC with MessageDispatcher. accept and onRender both route into
 * doAction, which plays a sound or completes NPC tasks and then gives an item, opens a shop or
 * changes stage. draw paints a shadow, the name label and a task icon whose frame comes from
 * updateIcon or setMode. reset must run to unregister what load registered.
 */
package com.dorverel.app;

import app.game.DataReader2;
import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;

public final class NpcSprite extends SpriteActor{
	/**
	 * Created lazily from sprite 117, in load or in draw; its animation index is iconFrame.
	 */
	private Sprite taskIcon;
	/**
	 * Zero hides the task icon; 19, 21 and 20 correspond to task state or mode 1, 2 and 3.
	 */
	private int iconFrame;
	boolean bonus;
	/**
	 * A positive mode pins iconFrame, because updateIcon returns early, and it moves the icon 50
	 * pixels down in draw.
	 */
	int mode;
	private String label;
	private SpriteActor target;

	/**
	 * Keeps the opening-stage tip from being rebuilt every frame while the hero stays inside the
	 * trigger box; cleared when the hero leaves.
	 */
	private boolean npcTipAnswered;

	public NpcSprite() {
		// Slots 0 to 20 are filled by load; slot 21 caches the label height that draw measures.
		bounds = new int[22];
		iconFrame = 0;
		mode = 0;
	}

	/**
	 * The reader must sit at the start of a record, because the fields are read in a fixed order
	 * with no tags.
	 */
	public static NpcSprite load(DataReader2 df) {
		NpcSprite self = new NpcSprite();
		self.setLayer(df.readByte());
		int x = df.readShort();
		int y = df.readShort();
		self.setTile(x, y);
		short sprite_id = df.readShort();
		short frame = df.readShort();
		int palette = df.readInt();
		if (frame == 22 && palette == 4) {
			self.bonus = true;
		}
		// A negative sprite id falls back to a frame id with a refreshed view.
		if (sprite_id >= 0) {
			self.setView(sprite_id, null, palette);
		} else {
			self.setFrameId(frame);
			self.refreshView();
		}
		int[] arr = self.bounds;
		arr[0] = df.readShort();// tx0
		arr[1] = df.readShort();// ty0
		arr[2] = df.readShort();// width
		arr[3] = df.readShort();// height
		arr[4] = df.readInt();// type
		arr[5] = df.readInt();// data
		arr[6] = df.readInt();// data2
		arr[7] = df.readInt();// nchapter
		arr[8] = df.readInt();// nstage
		arr[9] = df.readShort();// tx1
		arr[10] = df.readShort();// ty1
		arr[11] = df.readInt();// mapid
		arr[12] = df.readShort();// sfxid
		arr[13] = df.readShort();// npcid
		arr[14] = df.readShort();// taskInvolved
		arr[15] = df.readInt();// taskInvolvedStage
		arr[16] = df.readInt();
		arr[17] = df.readShort();
		arr[18] = df.readShort();
		arr[19] = df.readShort();
		arr[20] = df.readInt();
		self.cacheId = arr[13];
		self.target = GameContext.hero;
		self.label = TextCache.getText(arr[19]);
		// Slot 16 holds initial status bits; bit 64 blocks doAction and bit 4 hides and silences
		// the NPC.
		self.setStatus(arr[16], true);
		/*
		 * Handle moving objects
		 */
		if (!GameContext.isOpeningStage()) {

			// Actor positions load once on first use; later NPCs reuse them.
			if(!TaskManager.positionsLoaded){
				TaskManager.loadActorPositions(0);
			}
			int chapter= GameContext.getChapterId();
			int stage= GameContext.getStageId();
			int npcid= arr[13];
			int[] posInfo = TaskManager.getActorPosition(chapter, stage, npcid);
			if (posInfo != null) {
				// Only records with posInfo[4] <= 0 override the tile and palette; posInfo[3] == 0
				// sets status 64, which disables interaction.
				if(posInfo[4]<=0){
					self.setTile(posInfo[0], posInfo[1]);
					palette = posInfo[2];
					self.setStatus(64, posInfo[3] == 0);
				}
			}
			// With exp 12 and class 0 the mode becomes 3 and iconFrame becomes 20. With exp 9 the
			// mode becomes -1, which clears the icon but still lets updateIcon replace it.
			if (chapter == 1 && stage == 1 && npcid == 126 && GameContext.hero != null) {
				int[] stats = GameContext.hero.getStats().getBaseStats();
				int exp = stats[21];
				int class_i = stats[20];
				if (exp >= 10 && class_i == 0) {
					self.setMode(3);
				} else {
					self.setMode(-1);
				}
			}

		} else {
			int nChapter = arr[7];
			int nStage = arr[8];
			StringBuffer sb = new StringBuffer();
			sb.append("npc :").append(self.layer).append(" chapter:").append(nChapter).append(" stage:").append(nStage);
			// The palette shows stage progress: a base of 0 becomes 1 when the stage can be
			// entered and 2 when it is also done.
			if (GameContext.canEnterStage(nChapter, nStage)) {
				palette += 1;
				if (GameContext.isStageDone(nChapter, nStage)) {
					palette += 1;
				}
			}
		}
		if (self.taskIcon == null) {
			self.taskIcon = Sprite.create();
			Sprite2 s = SpriteCache.getSprite(117);
			self.taskIcon.setDefinition(s);
		}
		self.setFrameIndex(palette,-1);
		// Type 0 gets two data bytes and type 1 gets one; other types keep whatever data was
		// already set.
		switch (arr[4]) {
		case 0:
			byte pairData[] = { 5, 2 };
			self.data = pairData;
			break;
		case 1:
			byte singleData[] = { 5 };
			self.data = singleData;
			break;
		default:
			break;
		}
		// Must be balanced by reset, which unregisters.
		MessageDispatcher.register(self);
		return self;
	}

	public final boolean accept(MessageDispatcher msg) {
		// Hidden NPCs consume no messages.
		if(hasStatus(4)){
			return false;
		}
		boolean result = false;
		switch (msg.getType()) {
		case 2:
			// Type 2 carries input. It needs the hero inside the box, no music playing, args[0] ==
			// 1 and a key with a bit in 0x820 set, for example 0x800.
			if (overlaps(target) && (!GameContext.musicPlayer.isPlaying())) {
				int args[] = msg.getArgs();
				if (args != null) {
					int key = args[1];
					boolean padSouth = args[0] == 1;
					if (padSouth && (key & 0x820) != 0) {
						result = doAction(false);
					}
				}
			}
			break;
		case 3:
			// Type 3 opens the row or skill menu, passing bounds[6].
			int value = msg.getArgs()[0];
			if(value == 101){
				GameContext.menuLayer.showAt(GameMain.rowActions, bounds[6]);
			}else if (value == 102){
				GameContext.menuLayer.showAt(GameMain.skillActions, bounds[6]);
			}
			break;
		}

		return result;
	}

	private boolean doAction(boolean timed) {
		// Status 64, set from position data, disables every action.
		if (this.hasStatus(64)) {
			return false;
		}
		if (bounds[4] == 0) {
			GameContext.hero.releaseKeys();
		}
		boolean result = true;
		int sound = bounds[12];
		int task_id = bounds[14];
		boolean canPlay = false;
		// A positive sound id takes the sound path only. A task gate requires the task state in
		// field 14 to equal bounds[15]; for example, task 5 in state 2 with bounds[15] == 2 plays.
		// In timed mode the id is zeroed, so the sound plays once.
		if (sound > 0) {
			if (bounds[5] == 6) {
				timed = true;
			}
			if (task_id <= 0) {
				canPlay = true;
			} else if (bounds[15] == TaskManager.getTask(task_id)[14]) {
				canPlay = true;
			} else {
				result = false;
			}
			if (canPlay == true) {
				if (timed) {
					bounds[12] = 0;
				}
				GameContext.musicPlayer.start(sound);
			}
		} else {
			int taskResult;
			// A result of 1 means NPC tasks were handled, so the data-type behaviour below is
			// skipped.
			taskResult = TaskManager.finishNpcTasks(bounds[13]);
			if (taskResult == 1) {
				result = true;
			} else {
				result = true;
				switch (bounds[5]) {
				case 0:
					// Both reward slots at -1 mean there is nothing to give; otherwise one of the
					// two is chosen by a random index.
					if (bounds[17] == -1 && bounds[18] == -1) {
						result = false;
					} else {
						int args[] = { bounds[17], bounds[18] };
						int item = args[GameEngine.randomRange(0, args.length)];
						int data[] = {21, item, bounds[20], bounds[19], 0 };
						GameContext.queuePopupRequest(data);
					}

					break;

				case 1:
					GameContext.showToast(80, id);
					break;

				case 2:
					GameContext.menuLayer.showAt(GameMain.shopActions, bounds[6]);
					break;

				case 3:
					int chapter = bounds[7];
					int layer = bounds[8];
					// Entry needs the stage open and, for special unlocks, canLevelUp; each
					// failure shows a 1.5-second message and skips the stage change.
					if (!GameContext.canEnterStage(chapter, layer)) {
						GameContext.showMessage("尚未开启！", 1500);
						break;
					}
					if(GameContext.isSpecialUnlock(chapter, layer)){
						if(!GameContext.canLevelUp()){
							GameContext.showMessage("请先到达10级！",1500);
							break;
						}
					}
					// Chapters 1 to 20 also sync the boss layer, reloading its map only when the
					// chapter differs.
					if (chapter > 0 && chapter <= 20) {
						if (chapter != GameContext.bossLayer.currentStage) {
							GameContext.bossLayer.currentStage = (byte) chapter;
							GameContext.bossLayer.loadMap(GameContext.bossLayer.currentStage);
						}
						GameContext.bossLayer.selected = (byte) layer;
						GameContext.bossLayer.unlockStage(chapter, layer);
					}

					// The target tile comes from slots 9 and 10 and the map id from slot 11.
					GameContext.changeStage(chapter, layer, bounds[9], bounds[10], bounds[11]);
					break;

				case 6:
					// In this branch sound is never positive, so type 6 always reports false.
					if (sound <= 0) {
						result = false;
					}
					break;
				}
			}
		}
		return result;
	}

	public final void onRender() {
		if (this.hasStatus(4)) {
			return;
		}
		commitRender();
		boolean userNpcInput = false;
		// The hero may have been null when load ran.
		if (target == null) {
			target = GameContext.hero;
		}

		// On the opening stage, entering the box shows the chapter tip once and leaving it clears
		// the tip.
		if (GameContext.isOpeningStage()) {
			if (overlaps(target) == true) {
				if (!this.npcTipAnswered) {
					StringBuffer sb;
					int chapter = bounds[7];
					int layer = bounds[8];
					sb = new StringBuffer();
					if (GameContext.canEnterStage(chapter, layer)) {
						sb.append(TextCache.getText(GameContext.getChapterLevel(chapter)));
						sb.append("\n");
						sb.append(TextCache.getText(GameContext.getChapterSize(chapter)));
					} else {
						sb.append("地图未解锁！\n有关联任务未接或任务尚未进行到此程度！");
					}
					GameContext.drawRollNext();
					GameContext.showMessage(sb.toString(), -1);
					GameContext.showCenteredPopup(
							GameEngine.getScreenWidth()>>1,
							GameEngine.getScreenHeight()-90,
							17,
							false
						);
				}
				this.npcTipAnswered = true;
			} else {
				if (this.npcTipAnswered) {
					GameContext.drawRollNext();
					this.npcTipAnswered = false;
				}
			}
		} else if (bounds[4] == 1 && !GameContext.musicPlayer.isPlaying() && overlaps(target)) {
			userNpcInput = true;
			doAction(userNpcInput);
		}
		updateIcon();
		if (bounds[5] == 3) {
			int chapter = GameContext.getChapterId();
			int stage = GameContext.getStageId();
			int npcid = bounds[13];
			// Bindings load lazily on first query.
			if (!TaskManager.bindingsLoaded) {
				TaskManager.loadBindings();
			}
			int[] bind = TaskManager.getNpcBinding(chapter, stage, npcid);
			if (bind != null) {
				short[] taskInfo = TaskManager.getTask(bind[0]);
				this.setMode(taskInfo[14]);
			}
		}

		// Runs after the binding lookup, so the level check for NPC 126 has the last word on mode.
		if (bounds[5] == 3) {
			int chapter = GameContext.getChapterId();
			int stage = GameContext.getStageId();
			int npcid = bounds[13];
			if (chapter == 1 && stage == 1 && npcid == 126 && GameContext.hero != null) {
				int[] stats = GameContext.hero.getStats().getBaseStats();
				int exp = stats[21];
				int class_i = stats[20];
				if (exp >= 10 && class_i == 0) {
					this.setMode(3);
				} else {
					this.setMode(-1);
				}
			}
		}
		if (taskIcon != null) {
			taskIcon.update();
		}
	}

	public final void reset() {
		MessageDispatcher.unregister(this);
		super.reset();
	}

	private void updateIcon() {
		if (mode > 0) {
			return;
		}
		// The loop runs from the last task to the first, so the lowest-index task with state 1 to
		// 3 wins. For states [2, 1], index 1 sets 19, then index 0 sets 21.
		int[] tasks = TaskManager.getTasksForNpc(bounds[13]);
		if (tasks != null && tasks.length != 0) {
			iconFrame = 0;
			for (int index = tasks.length - 1; index >= 0; --index) {
				short[] task = TaskManager.getTask(tasks[index]);
				short state = task[14];
				switch (state) {
				case 1:
					iconFrame = 19;
					break;
				case 2:
					iconFrame = 21;
					break;
				case 3:
					iconFrame = 20;
					break;
					
				default:
					break;
				}
			}
		} else {
			iconFrame = 0;
		}
	}

	/*
	 * Set the sprite mode
	 */
	public final void setMode(int mode) {
		// Modes other than 1 to 3 clear the icon; a mode of zero or below also leaves updateIcon
		// free to set it each frame.
		this.mode = mode;
		switch (this.mode) {
		case 1:
			this.iconFrame = 19;
			break;
		case 2:
			this.iconFrame = 21;
			break;
		case 3:
			iconFrame = 20;
			break;

		default:
			iconFrame = 0;
			break;
		}
	}

	public final void draw() {
		if (this.hasStatus(4)){
			return;
		}
		computeOffset();
		// A shadow is drawn only for data types other than 3 and 5, and only when the frame index
		// and the current animation frame are both nonzero.
		if(bounds[5]!=3 && bounds[5]!=5){
			if (renderer != null && renderer.getDefinition() != null
					&& frameIndex > 0) {
				Sprite shadow =GameContext.loadingBar;
				int currentFrame = renderer.getCurrentFrame();
				boolean isShow = false;
				if(currentFrame != 0){
					isShow = true;
				}
				isShow = isShow&&(shadow != null);
				if (isShow) {
					shadow.setPosition(offsetX, offsetY);
					shadow.paint();
				}
			}
		}
		drawFrame();
		if (label != null) {
			// The label height is measured once from the current frame, as bottom minus top, and
			// reused after that.
			if (bounds[21] <= 0) {
				if (renderer != null) {
					int frameBounds[] = renderer.getBounds(renderer.getCurrentFrame(), renderer.getCurrentPalette());
					bounds[21] = frameBounds[3] - frameBounds[1];
				}
			}
			GameContext.uiFont.setColorIndex(0);
			GameContext.uiFont.drawString(GameEngine.currentGraphics, label, offsetX, offsetY - bounds[21], 33);
		}
		if (iconFrame > 0) {
			Sprite icon = taskIcon;
			if (icon == null) {
				icon = taskIcon = Sprite.create();
				Sprite2 sprite = SpriteCache.getSprite(117);
				icon.setDefinition(sprite);
			}
			int flashOffset = 0;
			// The icon sits 33 pixels above the label height, dropped by 50 while a mode is
			// pinned.
			if (mode > 0) {
				flashOffset = 50;
			}
			if (icon != null) {
				icon.setAnimation(iconFrame);
				icon.setPosition(offsetX, offsetY - bounds[21]-33 + flashOffset);
				icon.paint();
			}
		}

	}

	private boolean overlaps(SpriteActor s) {
		if (s == null) {
			return false;
		}
		// Trigger Box to Box
		int[] arr = bounds;
		// The target is tested as a single tile point against the box offset from this NPC's tile.
		// Tile (10, 5) with offsets (-1, 0) and size (2, 1) spans x 9 to 11 and y 5 to 6. A
		// negative width or height never overlaps.
		if (arr[2] >= 0 && arr[3] >= 0) {
			int x	= s.getTileX();
			int y	= s.getTileY();
			int x2	= x;
			int y2	= y;
			int x0	= getTileX()+arr[0];
			int y0	= getTileY()+arr[1];
			int x1	= x0 + arr[2];
			int y1	= y0 + arr[3];
			return GameEngine.intersectsBounds(x, y, x2, y2, x0, y0, x1, y1);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("zNPC with LayerID ").append(s.layer).append(" W,H error");
			return false;
		}

	}

}
