/*
 * Builds an interactive map NPC from a binary record, then each frame checks whether its target
 * (the player by default) stands inside its trigger box, and runs the configured behaviour: music,
 * a script, a talk, a command or a stage jump. fromStream reads the record into the 22-slot attrs
 * array, adjusts depth and position from map progress, and registers the widget for input. onEvent
 * and update both route into triggerAction through overlaps. update, refreshIcon and setTier
 * choose the status icon that draw paints above the label. dispose must run to undo the
 * registration.
 */
package com.dorverel.app;

import engine.ByteReader;
import engine.Frame;
import engine.Graphics2;
import engine.Sprite;

/**
 * NPC精灵控件
 */
public final class NpcSprite extends Widget {
	private Sprite iconSprite;
	/**
	 * Frame index in the icon sprite; 0 means no icon is drawn.
	 */
	private int iconIndex = 0;
	private String label;
	boolean isSpecial;

	/**
	 * A positive tier is a forced icon state that refreshIcon will not overwrite and that shifts
	 * the icon 50 pixels down in draw.
	 */
	int tier = 0;

	private Widget target;
	/**
	 * Remembers that the map-mode tip is on screen, so it is posted once on entry and cleared once
	 * on exit.
	 */
	private boolean tipShown;

	public NpcSprite() {
		// Slots 0 to 20 come from the stream; slot 21 caches the label's vertical offset, computed
		// lazily in draw.
		this.attrs = new int[22];
	}

	/**
	 * 从流中构建
	 */
	public static NpcSprite fromStream(ByteReader ds) {
		NpcSprite npc = new NpcSprite();
		// The read order and widths below must match the record layout exactly, because a single
		// misread shifts every later field.
		npc.setLayer(ds.readByte());
		npc.setPosition(ds.readShort(), ds.readShort());
		short spriteNo = ds.readShort();
		short index = ds.readShort();
		int depth = ds.readInt();

		// Tested against the raw depth, before the map-mode increments below change it.
		if (index == 22 && depth == 4) {
			npc.isSpecial = true;
		}

		if (spriteNo >= 0) {
			// 加载精灵
			npc.loadSprite(spriteNo, null, depth);
		} else {
			npc.setIndex(index);
			npc.initFrames();
		}

		// Slots 0 to 3 are the trigger box offset and size used by overlaps.
		int[] a = npc.attrs;
		a[0] = ds.readShort();
		a[1] = ds.readShort();
		a[2] = ds.readShort();
		a[3] = ds.readShort();
		// 触发方式
		a[4] = ds.readInt();
		// 行为类型
		a[5] = ds.readInt();
		a[6] = ds.readInt();
		// 章节、关卡
		a[7] = ds.readInt();
		a[8] = ds.readInt();
		a[9] = ds.readShort();
		a[10] = ds.readShort();
		a[11] = ds.readInt();
		a[12] = ds.readShort();
		a[13] = ds.readShort();
		a[14] = ds.readShort();

		a[15] = ds.readInt();
		a[16] = ds.readInt();
		a[17] = ds.readShort();
		a[18] = ds.readShort();
		a[19] = ds.readShort();
		a[20] = ds.readInt();
		// 目标
		npc.target = Game.player;
		npc.label = StringTable.get(a[19]);

		npc.setFlag(a[16], true);

		if (Game.isMapMode()) {
			int chapterIndex = a[7];
			int stageIndex = a[8];
			new StringBuffer().append("npc :").append(npc.layerId).append(" chapter:").append(chapterIndex)
					.append(" stage:").append(stageIndex);
			if (Game.isMapUnlocked(chapterIndex, stageIndex)) {
				// Depth rises by one for an unlocked stage and one more if it is cleared, so a
				// depth of 4 becomes 6 for a cleared stage.
				depth++;
				if (Game.isMapCleared(chapterIndex, stageIndex)) {
					depth++;
				}
			}
		} else {
			if (!MapData.initialized) {
				MapData.init(0);
			}

			int mapId = Game.getMapX();
			int groupType = Game.getMapY();
			int itemId = a[13];
			int[] item = MapData.findEntry(mapId, groupType, itemId);
			// A stored entry overrides position and depth only while its fifth field is zero or
			// less; flag 64, which blocks triggering, is set when its fourth field is 0.
			if (item != null && item[4] <= 0) {
				npc.setPosition(item[0], item[1]);
				depth = item[2];
				npc.setFlag(64, item[3] == 0);
			}

			// Map 1, group 1, item 126 gets tier 3 only for a player at level 10 or above whose
			// status slot 20 is 0; otherwise it gets tier -1. update repeats the same check.
			if (mapId == 1 && groupType == 1 && itemId == 126) {
				if (Game.player != null) {
					int[] playerStatus = Game.player.getStatus().toArray();

					int level = playerStatus[21];
					int songFlag = playerStatus[20];
					if (level >= 10 && songFlag == 0) {
						npc.setTier(3);
					} else {
						npc.setTier(-1);
					}
				}
			}
		}

		if (npc.iconSprite == null) {
			npc.iconSprite = Sprite.create();
			Frame frame = ResourceManager.loadFrame(117);
			npc.iconSprite.setFrame(frame);
		}

		npc.setDepth(depth, -1);

		// Trigger modes other than 0 and 1 keep whatever frames the sprite loading produced.
		switch (a[4]) {
		case 0:
			npc.frames = new byte[] { 5, 2 };
			break;
		case 1:
			npc.frames = new byte[] { 5 };
			break;
		}

		// Paired with InputEvent.unregister in dispose.
		InputEvent.register(npc);
		return npc;
	}

	/**
	 * 触控类操作
	 * 
	 * @return 是否处理掉事件，不再上报
	 */
	public boolean onEvent(InputEvent event) {
		// Flag 4 suppresses all input, updating and drawing.
		if (hasFlag(4)) {
			return false;
		}

		boolean handled = false;
		switch (event.getType()) {
		case 2: {
			int[] param;
			if (overlaps(target)) {
				// 音乐播放中不响应按键
				if (!Game.music.isPlaying() && (param = event.getData()) != null) {
					int type = param[0];
					int data = param[1];
					if (type == 1) {
						// Only key data with any of the 0x820 bits set fires the action, and only
						// while the target overlaps and no music is playing.
						if ((data & 0x820) != 0) {
							handled = triggerAction(false);
						}
					}
				}
			}
			break;
		}
		case 3:
			int[] array = event.getData();
			int buttonType = array[0];
			if (buttonType == 101) {
				// Buttons 101 and 102 post their command with attrs[6] as the argument; button
				// values other than these two are ignored.
				Game.events.post(Command.ACTIVATE, attrs[6]);
			} else if (buttonType == 102) {
				Game.events.post(Command.SEARCH, attrs[6]);
			}
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * 执行触发行为
	 * 
	 * @param isPlayerMove
	 *            是否是玩家靠近触发
	 */
	private boolean triggerAction(boolean isPlayerMove) {
		if (hasFlag(64)) {
			return false;
		}

		// In trigger mode 0 the player's animation is reset before acting.
		if (attrs[4] == 0) {
			Game.player.resetAnim();
		}

		boolean success = true;

		int musicId = attrs[12];
		int musicFlag = attrs[14];

		if (musicId > 0) {
			int actionType = attrs[5];
			if (actionType == 6) {
				isPlayerMove = true;
			}

			// With a music id set, the track plays unconditionally when attrs[14] is 0 or less;
			// otherwise it plays only when column 14 of that row equals attrs[15], and a mismatch
			// reports failure.
			boolean trig = false;

			if (musicFlag > 0) {
				int index = MapData.getRow(musicFlag)[14];
				if (attrs[15] == index) {
					trig = true;
				} else {
					success = false;
				}
			} else {
				trig = true;
			}

			if (trig) {
				if (isPlayerMove) {
					// Clearing the id on proximity triggers, which behaviour 6 always counts as,
					// makes the track play only once.
					attrs[12] = 0;
				}
				Game.music.play(musicId);
			}
		} else {
			// Behaviours run only while the item in attrs[13] is not in state 1.
			int itemState = MapData.getState(attrs[13]);
			if (itemState != 1) {
				switch (attrs[5]) {
				case 0: {
					if (attrs[17] != -1 || attrs[18] != -1) {
						int[] val = { attrs[17], attrs[18] };
						int rowIndex = Graphics2.random(0, val.length);
						// Picks one of the two script ids at random and falls back to the other
						// when the pick is -1; when both are -1 the call fails.
						Game.playScript(new int[] { 21, val[rowIndex] != -1 ? val[rowIndex] : val[1 - rowIndex], attrs[20], attrs[19], 0 });
					} else {
						success = false;
					}
					break;
				}
				case 1: {
					Game.showTalk(80, frame);
					break;
				}
				case 2: {
					Game.events.post(Command.OPEN, attrs[6]);
					break;
				}
				case 3: {
					// 进入副本地图
					int mapX = attrs[7];
					int mapY = attrs[8];

					if (Game.isMapUnlocked(mapX, mapY)) {
						// 地图是否处于锁定状态
						if (Game.isMapLocked(mapX, mapY) && !Game.isUnlockOverride()) {
							Game.showMessage("请先到达10级！", 1500);
						} else {
							int nextChapter = mapX;
							// The save is updated only for chapters 1 to 20, and setChapter is
							// called only when the chapter actually changes.
							if (nextChapter > 0 && nextChapter <= 20) {
								if (nextChapter != Game.save.chapter) {
									Game.save.chapter = (byte) nextChapter;
									Game.save.setChapter(Game.save.chapter);
								}
								Game.save.stage = (byte) mapY;
								Game.save.applyStage(mapX, mapY);
							}
							Game.enterStage(mapX, mapY, attrs[9], attrs[10], attrs[11]);
						}
					} else {
						Game.showMessage("尚未开启！", 1500);
					}
					break;
				}
				case 6: {
					if (musicId <= 0) {
						success = false;
					}
					break;
				}
				default:
					break;
				}
			}
		}
		return success;
	}

	/**
	 * 更新状态
	 */
	public void update() {
		if (hasFlag(4)) {
			return;
		}

		updateMotion();

		// Falls back to the player in case it was null when fromStream ran.
		if (target == null) {
			target = Game.player;
		}
		if (Game.isMapMode()) {
			// 地图模式显示章节名称
			if (overlaps(target)) {
				if (!tipShown) {
					int mapX = attrs[7];
					int mapY = attrs[8];
					StringBuffer sbuff = new StringBuffer();
					if (Game.isMapUnlocked(mapX, mapY)) {
						sbuff.append(StringTable.get(Game.getChapterTitle(mapX)));
						sbuff.append("\n");
						sbuff.append(StringTable.get(Game.getStageTitle(mapX)));
					} else {
						sbuff.append("地图未解锁！\n有关联任务未接或任务尚未进行到此程度！");
					}
					Game.clearMessage();
					// 显示
					Game.showMessage(sbuff.toString(), -1);
					// The tip is centred horizontally, 90 pixels above the bottom edge.
					Game.setMessagePosition(Graphics2.screenWidth() >> 1, Graphics2.screenHeight() - 90, 17, false);
				}
				tipShown = true;
			} else {
				if (tipShown) {
					Game.clearMessage();
					tipShown = false;
				}
			}
		} else {
			// In trigger mode 1 the action fires on proximity on every update while the target
			// overlaps and no music plays.
			boolean autoTrigger = (attrs[4] == 1);
			// 监听玩家是否靠近
			if (autoTrigger && !Game.music.isPlaying()) {
				if (overlaps(target)) {
					triggerAction(true);
				}
			}
		}
		refreshIcon();

		if (attrs[5] == 3) {

			int mapId = Game.getMapX();
			int groupType = Game.getMapY();
			int itemId = attrs[13];

			if (!MapData.loaded) {
				MapData.load();
			}

			int[] item = MapData.lookup(mapId, groupType, itemId);
			if (item != null) {
				// For behaviour 3 the tier follows column 14 of the row named by the looked-up
				// entry, which also disables refreshIcon whenever that value is positive.
				int type = MapData.getRow(item[0])[14];
				setTier(type);
			}
		}

		if (attrs[5] == 3) {

			int mapId = Game.getMapX();
			int groupType = Game.getMapY();
			int itemId = attrs[13];

			if (mapId == 1 && groupType == 1 && itemId == 126) {
				if (Game.player != null) {
					int[] playerStatus = Game.player.getStatus().toArray();

					int level = playerStatus[21];
					int songFlag = playerStatus[20];
					if (level >= 10 && songFlag == 0) {
						setTier(3);
					} else {
						setTier(-1);
					}
				}
			}
		}

		if (iconSprite != null) {
			iconSprite.update();
		}

	}

	public void dispose() {
		InputEvent.unregister(this);
		super.dispose();
	}

	/**
	 * 刷新
	 */
	private void refreshIcon() {
		// 外部已设置tier时不刷新
		if (tier > 0) {
			return;
		}

		// The loop runs from the last child to the first and overwrites iconIndex each time, so
		// the first child's column 14 decides the icon: 1 gives 19, 2 gives 21, 3 gives 20.
		int[] objs = MapData.getChildren(attrs[13]);

		if (objs == null || objs.length == 0) {
			// 默认展示内容
			iconIndex = 0;
			return;
		}

		int i = objs.length - 1;
		for (; i >= 0; i--) {
			int id = objs[i];
			short[] item = MapData.getRow(id);
			switch (item[14]) {
			case 1:
				iconIndex = 19;
				break;
			case 2:
				iconIndex = 21;
				break;
			case 3:
				iconIndex = 20;
				break;
			default:
				iconIndex = 0;
				break;
			}
		}
	}

	/**
	 * 强制设置tier
	 * 
	 * @param tier
	 */
	public void setTier(int tier) {
		this.tier = tier;
		// Uses the same value-to-frame mapping as refreshIcon, so forced and derived tiers show
		// the same icons.
		switch (tier) {
		case 1:
			iconIndex = 19;
			break;
		case 2:
			iconIndex = 21;
			break;
		case 3:
			iconIndex = 20;
			break;
		default:
			iconIndex = 0;
			break;
		}
	}

	public void draw() {
		if (hasFlag(4)) {
			return;
		}

		prepareDraw();

		if (attrs[5] != 3 && attrs[5] != 5 && body != null
				&& body.getSprite() != null && visibleWidth > 0) {
			Sprite map = Game.map;
			if (body.getWidth() != 0 && map != null) {
				map.setPosition(posX, posY);
				map.flush();
			}
		}
		drawShadow();

		if (label != null) {
			// The label height is measured once from the body bounds (bottom minus top) and cached
			// in attrs[21].
			if (attrs[21] <= 0) {
				if (body != null) {
					int bodyWidth = body.getWidth();
					int[] rect = body.getBounds(bodyWidth, body.getHeight());
					attrs[21] = rect[3] - rect[1];
				}
			}
			Game.hud.setAlign(0);
			Game.hud.drawString(Graphics2.ANCHOR, label, posX, posY - attrs[21], 33);
		}
		if (iconIndex > 0) {
			Sprite sprite = iconSprite;
			if (sprite == null) {
				sprite = iconSprite = Sprite.create();
				Frame frame = ResourceManager.loadFrame(117);
				sprite.setFrame(frame);
			}
			int offsetHeight = 0;
			if (tier > 0) {
				offsetHeight = 50;
			}
			if (sprite != null) {
				sprite.setFrameIndex(iconIndex);
				// The icon sits 33 pixels above the label offset, or 17 below it when a tier is
				// forced.
				sprite.setPosition(posX, posY - attrs[21] - 33 + offsetHeight);
				sprite.flush();
			}
		}
	}

	/**
	 * 检测目标是否位于触发区域内
	 * 
	 * @param target
	 */
	private boolean overlaps(Widget target) {
		if (target == null) {
			return false;
		}
		// A negative width or height disables triggering altogether.
		if (attrs[2] < 0 || attrs[3] < 0) {
			StringBuffer sbuff = new StringBuffer();
			sbuff.append("zNPC with LayerID ");
			sbuff.append(target.layerId);
			sbuff.append(" W,H error");
			return false;
		}
		int sx = attrs[0];
		int sy = attrs[1];
		int sw = attrs[2];
		int sh = attrs[3];

		int tx = target.getX();
		int ty = target.getY();
		// The target is passed with both corners at its own position, so it is tested as a point
		// against this box, which spans from position plus offset to that plus width and height.
		int ttx = tx;
		int tty = ty;
		int ttw = tx;
		int tth = ty;

		int xx = getX() + sx;
		int yy = getY() + sy;

		int xw = (xx + sw);
		int yh = (yy + sh);
		boolean ret2 = Graphics2.intersects(ttx, tty, ttw, tth, xx, yy, xw, yh);
		return ret2;
	}

}
