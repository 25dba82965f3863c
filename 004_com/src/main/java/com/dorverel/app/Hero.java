/*
 * Runs the hero actor. It loads and saves the hero's look and progress under its role id, turns
 * key, touch and quest events into state changes, and runs a per-frame state machine for idle,
 * walking, dashing, skill casting, knockback and death. fromStream calls loadView to pick the role
 * and read saved data, then setup to load quests, items and hotbar and to build two skill tables
 * split by drawing depth; skillTables is null until setup runs. handleEvent and handleCommand feed
 * input, changeState sets speed, animation and skill data for each new state, and update advances
 * timers, moves the actor and chains queued skills. Static fields hold the combo counter, HUD
 * positions, potion cooldowns and the slow-phase timer, shared by every instance.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import com.dorverel.app.engine.Bytes;
import com.dorverel.app.engine.DataStream;
import com.dorverel.app.engine.EventHandler;
import com.dorverel.app.engine.Graphics2;
import com.dorverel.app.engine.ItemSlot;
import com.dorverel.app.engine.Strings;

/**
 * loadView adds it once as a GameEvent listener, and from then on handleEvent receives typed
 * events whose int arrays are read by position.
 */
public final class Hero extends Actor implements EventHandler  {

	/**
	 * Parsed from text index 2 of the set id in data column 14 of the item in equipment slot 4; 0
	 * when that slot is emptied or the item has no set id.
	 */
	public int equipAttack = 0;
	/**
	 * Same rule as equipAttack, but for equipment slot 0.
	 */
	public int equipDefense = 0;
	/**
	 * Skill built by ensureCompanion from class info column 27; only the GameMain.player instance
	 * paints and updates it, and releaseCompanion or onCompanionGone drops it.
	 */
	private Skill companion;
	/** 升级特效 */
	private static Effect hitEffect;
	//主角停止输入
	public static boolean inputLocked = false;

	/**
	 * Passed to move() as its third argument for every step update takes.
	 */
	public static boolean moveEnabled = false;

	/**
	 * Milliseconds of the slow phase that resetBattle sets to 5000. While it is positive, update
	 * subtracts the frame time and sends every third frame through GameMain.tickLagged, paint
	 * skips frames whose counter is a multiple of 3, and applyInput and touch events are ignored.
	 */
	private static long slowTimer;
	private static int frameCounter;

	/**
	 * usePotion refuses another HP potion while this is above zero and sets it to 5000 after one
	 * is used.
	 */
	public static int bloodCooldown;
	/**
	 * MP counterpart of bloodCooldown.
	 */
	public static int blueCooldown;

	/**
	 * Index 0 holds skills whose depth is below this actor's Z and index 1 the rest, keyed by
	 * Integer skill id; for a non-player instance paint draws table 0 before the actor and table 1
	 * after it, so the split sets the draw order.
	 */
	private Hashtable[] skillTables;
	private int heldKeyMask; // 当前持续按住的方向键组合（按键优先用这个）
	private int pendingKeyMask;// 上一次按下方向键时的组合，用于双击检测
	private long dashTimer;// 双击检测计时器（毫秒），>0 表示正在等待第二次按下
	private long stunTimer;// 冲刺剩余时间（毫秒）
	private int lastKeyMask; // 触发冲刺的方向键组合

	/**
	 * Set by the 0x820 attack key; changeState to 1, 3 or 12–17 and hotbar keys during state 6
	 * clear it.
	 */
	public boolean autoFighting;
	private boolean initialized = false; // 隐藏帧设置与事件注册只执行一次
	private boolean needsRefresh = true; // 下次 setup 时重新载入存档数据

	/**
	 * Follow-up skill id copied from param 20 of the running skill on entering state 6;
	 * resetAttack sets it back to 0.
	 */
	private int  nextSkillId=0;
	/**
	 * Key mask copied from param 21; a press sharing a bit with it during state 6 queues
	 * nextSkillId. resetAttack sets it back to 1.
	 */
	private int  nextSkillFlag = 1;
	/**
	 * When true, the follow-up is started by update or handleCommand once the current skill
	 * finishes.
	 */
	private boolean skillQueued = false;
	/** 连击累计数 */
	private static int comboCount;
	/** 连击加成百分比 */
	public static int comboBonusPercent;
	/** 连击显示倒计时（毫秒，3 秒） */
	private static int comboTimer;
	/** 连击数特效 */
	private static Effect comboEffect;
	/** 连击计数板特效 */
	private static Effect comboFrame;
	/** 连击计数板绘制坐标 */
	private static int hudX, hudY, hudOffset = 20;
	/** 连击数与加成文字坐标 */
	private static int comboBaseX, comboBaseY, comboTextX, comboTextY;
	/**
	 * Copied from cmd[1] in setAction; paint draws nothing while it is 2, and onCompanionGone
	 * resets it to 0.
	 */
	private int  pendingFlag = 0;
	/**
	 * The next setup refills HP and MP once and then clears this.
	 */
	public static boolean saveRequested = false;
	/**
	 * Cache for hasSave; loadView and deleteSave reset it.
	 */
	private boolean hasSaveData = false;
	/**
	 * Set by setup; the first paint with flag 0x40 clear switches to state 1 and clears it.
	 */
	private boolean returnToIdle = false;
	/**
	 * Speed stored by touch command 2; update uses it for X and 80% of it for Y until clearQueue
	 * zeroes it.
	 */
	private int queuedCommand = 0;
	/**
	 * resetRage(int) caps it at 100; the 0x40 key needs exactly 100 and empties it.
	 */
	private int rage;

	/**
	 * Reads an int id, two shorts for position, one skipped byte and a direction byte, in that
	 * order, then runs loadView and setup so the returned hero is ready to update.
	 */
	public static Hero fromStream(DataStream dis) {
		Hero hero = new Hero();
		int sid=dis.readInt();

		short x = dis.readShort();
		short y = dis.readShort();
		dis.readByte(); //未使用
		byte dir = dis.readByte();
		hero.setX(x);
		hero.setY(y);
		hero.setId(sid);
		// Role 0 has neither low bit, so it is kept as 0; the direction byte becomes the default
		// skill, and a negative byte makes loadView fall back to stats[9].
		hero.loadView(0, dir);
		hero.setup();

		return hero;
	}

	public Hero() {

		super();
		// The PlayerData keeps this hero as its owner; quest rewards reach gainExp and addGold
		// through pd.owner.
		playerData = new PlayerData(this);

	}

	public final int getStage() {
		return playerData.roleId;
	}

	/**
	 * 根据职业 id 载入外观存档。
	 *
	 * @param id
	 *            职业 ID
	 */
	public final void loadView(int id, int defaultSkill) {
		// Bit 0 wins over bit 1: id 3 becomes 1, id 2 stays 2, and an id with neither bit, such as
		// 0 or 4, is used unchanged.
		if ((id & 0x01) != 0) {
			id = 1;
		} else if ((id & 0x02) != 0) {
			id = 2;
		}
		PlayerData data = (PlayerData) playerData;
		data.roleId = id;

		hasSaveData = false;
		// The key joins a fixed prefix with the role id, so each role has its own appearance
		// record.
		String csKey = Strings.key("GZ2-MCVIEW", playerData.roleId);
		byte[] saveBytes = Bytes.load(csKey);
		if (saveBytes != null) {
			hasSaveData = true;
			DataStream dis = new DataStream(saveBytes);
			// One look id followed by eight part shorts, the same 18-byte layout that saveData
			// writes.
			short lookId = dis.readShort();
			short[] lastData = new short[8];
			for (int i = 0; i < lastData.length; i++)
				lastData[i] = dis.readShort();
			setAppearance(lookId, lastData, -1);
			((PlayerData) playerData).load();

		} else {
			((PlayerData) playerData).load();
			// With no record, PlayerData.load must run first so stats[15] can supply the look id.
			setAppearance(playerData.stats[15], null, -1);

		}
		// From here the name playerData means the stats array and hides the field.
		int[] playerData = data.stats;
		if (defaultSkill < 0)
			defaultSkill = playerData[9];
		setBaseSkill(defaultSkill);
		attach(this);

		initialize();

		// Hidden frames, event registration and flag 32 happen only on the first call; later role
		// loads skip them.
		if (!initialized) {
			int[] hideFrames = {2, 5, 6, 7};
			hiddenFrames = hideFrames;
			GameEvent.register(this); // 注册为事件监听者
			setFlag(32, true);

			initialized = true;
		}
		// Makes the next setup reload quests, items, role data and hotbar for the role id just
		// chosen.
		needsRefresh = true;
	}

	/** 进入场景：载入存档数据、装备加成与技能表 */
	public final void setup() {
		layer = 1;
		returnToIdle = true;
		// Calls the superclass directly, so this class's changeState, with its animation and speed
		// changes, does not run here.
		super.changeState(-1);
		if (needsRefresh) {
			// The quest reset and hotbar clear run before the per-role loads, and the block runs
			// again only after loadView or requestRefresh.
			QuestManager.reset();
			GameMain.hotbar.clear();
			int stage = playerData.roleId;
			QuestManager.load(stage);
			ItemManager.load(stage);
			ItemManager.loadShared();
			GameMain.loadRole(stage);
			GameMain.hotbar.load(stage);
			needsRefresh = false;
		}
		// Stats are recalculated before equipment is read for the set bonuses below.
		playerData.recalculate(true);
		int length = playerData.equipment.length;
		// Value 1 of an equipped item is its data id; column 14 of that data is a set id whose
		// text index 2 is parsed as the bonus.
		for (int i = 0; i < length; i++) {
			int itemId = playerData.equipment[i];
			if (itemId >= 0) {
				int vid = ItemManager.getItem(0, itemId).getValue(1);
				if (vid > 0) {
					if (i == 4) {
						short setId = ItemData.getData(vid)[14];
						equipAttack = setId > 0 ? Integer
								.valueOf(ItemData.getTexts(setId)[2]) : 0;
					}
					if (i == 0) {
						short setId = ItemData.getData(vid)[14];
						equipDefense = setId > 0 ? Integer
								.valueOf(ItemData.getTexts(setId)[2]) : 0;
					}
				}
			}
		}
		// Built once; later setups keep the existing tables, and prepareSkill and castSkill add
		// skills missing from them.
		if (skillTables == null) {
			skillTables = new Hashtable[2];
			skillTables[0] = new Hashtable(3);
			skillTables[1] = new Hashtable(6);
			Hashtable skills = playerData.skills;
			Enumeration enu = skills.keys();
			while (enu.hasMoreElements()) {
				Integer key = (Integer) enu.nextElement();
				int skillId = key.intValue();
				short[] info = SkillData.getSkillInfo(skillId);
				// Only skills with info[0] equal to 1 get a Skill object here; setAutoMode passes
				// info[0] 2 skills to setAttackSkill instead.
				if (1 == info[0]) {
					Skill skill;
					// info[15] 3 marks a skill made without a target; castSkill also skips its
					// target check for these.
					if (info[15] == 3) {
						skill = Skill.create(skillId, this, null, layer, false);
					} else {
						skill = Skill.create(skillId, this, target, layer, false);
					}
					if (Graphics2.depthOf(info[9]) < getZ()) {
						skillTables[0].put(key, skill);
					} else {
						skillTables[1].put(key, skill);
					}
					// Column 22 is a sound id that is preloaded when positive; castSkill plays it
					// on use.
					if (info[22] > 0) {
						GameMain.loadSound(info[22], 0, true);
					}
				}
			}
		}
		// Called on GameMain.player, which need not be this instance.
		GameMain.player.ensureCompanion();
		setActive(true);
		if (saveRequested) {
			refreshHealth();
			saveRequested = false;
		}
	}

	/** 回满 HP/MP */
	public final void refreshHealth() {
		// Refills to the current maxima, so levelUp, learnSkill and setAutoMode call it after
		// changing stats.
		hp = getMaxHp();
		mp = getMaxMp();
		updateHpDisplay();
		updateMpDisplay();
	}

	/** 将角色数据以字节流形式存入 Data Store */
	public final void saveData() {
		int id = playerData.roleId;
		// Nine shorts make 18 bytes: the look id and eight appearance parts, matching what
		// loadView reads.
		byte[] bytes = new byte[9 * 2];
		DataStream dos = new DataStream(bytes);
		dos.writeShort(getAppearanceId());
		short[] appearance = getAppearance();
		for (int i = 0; i < 8; i++) {
			dos.writeShort(appearance[i]);
		}
		byte[] bs = bytes;
		String csKey =Strings.key("GZ2-MCVIEW", id);
		Bytes.save(csKey, bs);
		((PlayerData) this.playerData).save();
		// The other stores are saved under the same role id, so loadView and setup can find them
		// again.
		QuestManager.save(id);
		ItemManager.save(id);
		ItemManager.saveShared();
		GameMain.saveRole(id);
		GameMain.saveGlobal();
		GameMain.hotbar.save(id);

	}

	/** 检查 Data Store 中是否存在对应职业的存档 */
	public final boolean hasSave() {
		// A true result is cached; a false one is checked against the store again on every call.
		if (!hasSaveData) {
			String csKey = Strings.key("GZ2-MCVIEW", playerData.roleId);
			hasSaveData = Bytes.load(csKey) != null;
		}
		return hasSaveData;
	}

	/** 重置战斗状态：回满 HP/MP，取消当前动作/输入/技能队列，恢复待命，怒气加满 */
	public final void resetBattle() {
		// Starts a 5-second slow phase counted down in update; frameCounter restarts so the
		// every-third-frame pattern begins fresh.
		slowTimer = 5000L;
		frameCounter = 0;
		refreshHealth();
		GameMain.hotbar.resetCooldowns();
		GameMain.refreshHud();
		resetAttack();
		resetState();
		enableControls();
		changeState(1);
		// resetRage(int) adds, so adding 100 to any non-negative rage gives the full 100.
		resetRage(100);
	}

	/** 发放编号 364 的物品 */
	public final void showInfo(int eventId) {
		// The event id is the second argument of ItemData.create, with 364 fixed as the first;
		// ItemManager.addItem decides whether it is stored.
		int iid = eventId;
		int cid = 364;
		ItemSlot container = ItemData.create(cid, iid, null);

		ItemManager.addItem(container);
	}

	/** 下次 setup 时重新载入存档数据 */
	public final void requestRefresh() {
		needsRefresh = true;
	}

	/** 删除角色时清理存储 */
	public final void deleteSave() {
		// Removes the appearance record and the player, item, quest, role, global and archive data
		// for this role id; clearing hasSaveData makes hasSave check the store again.
		int stage = playerData.roleId;
		hasSaveData = false;
		String csKey = Strings.key("GZ2-MCVIEW", stage);
		Bytes.delete(csKey);
		((PlayerData) playerData).delete();
		ItemManager.delete(stage);
		QuestManager.delete(stage);
		GameMain.deleteRole(stage);
		GameMain.deleteGlobal();
		RoleArchive.delete(stage);
	}

	/** 死亡惩罚：扣除 20% 经验和 10% 金币 */
	public final void rest() {
		// Progress index 17 is the exp into the level and 18 is gold. Example: 1000 exp and 500
		// gold lose 200 exp and 50 gold.
		int[] playerData = this.playerData.getProgress();
		int hp = playerData[17];
		int mp = playerData[18];
		int expSteal = (hp * 20 / 100);
		int goldSteal = (mp * 10 / 100);
		int[] playerData1 = this.playerData.getProgress();
		int expSteal1;
		if ((expSteal1 = playerData1[17]) < expSteal)
			expSteal = expSteal1;
		playerData1[17] -= expSteal;
		// Display type 6 is used for the exp-loss number, while spendGold below shows gold with
		// type 7.
		GameMain.showFloatingText("" + expSteal, 6);
		updateExpDisplay();
		spendGold(goldSteal);

	}

	/** 绘制角色、技能特效和召唤兽 */
	public final void paint() {
		// Flag 16 gates both paint and update; stop and newGame clear it.
		if (!hasFlag(16))
			return;
		if (this.pendingFlag == 2) {
			return;
		}
		// During the slow phase, frames whose counter is a multiple of 3 are not drawn.
		if ((slowTimer > 0L) && (frameCounter % 3 == 0)) {// 减速中

			return;
		}
		if (this.returnToIdle && !hasFlag(0x40)) {
			this.returnToIdle = false;
			changeState(1);
		}
		preparePaint();
		// A non-player instance draws table 0 under the actor and table 1 over it; the player
		// instance draws only its companion after itself.
		if (GameMain.player != this) {
			updateTable(0);
		}
		super.paint();
		if (hitEffect!= null)
			hitEffect.paint();
		if (GameMain.player == this) {
			if (companion != null)
				this.companion.paint();
		} else {
			updateTable(1);
		}

	}

	/** 增加金币，上限一亿 */
	public final boolean addGold(int money) {
		int[] playerData = this.playerData.getProgress();
		// Refuses only when gold is already at the cap; otherwise it adds and then clamps, so
		// 99,999,990 plus 50 ends at 100,000,000 and still returns true.
		if (playerData[18] >= 100000000)
			return false;
		playerData[18] += money;
		GameMain.showFloatingText("" + money, 5);
		if (playerData[18] > 100000000)
			playerData[18] = 100000000;
		return true;
	}

	public final boolean spendGold(int money) {
		int[] playerData = this.playerData.getProgress();

		// Returns true in every case; canAfford holds the balance test.
		playerData[18] -= money;
		GameMain.showFloatingText("" + money, 7);
		return true;
	}

	public final boolean canAfford(int money) {
		// Spending exactly all gold leaves 0 and is allowed.
		int leftGold = playerData.getProgress()[18] - money;
		if (leftGold >= 0)
			return true;
		return false;
	}

	public final int getGold() {
		return playerData.getProgress()[18];
	}

	/** 获得经验，够数时升级 */
	public final boolean gainExp(int exp) {
		// Progress index 20 is the level and 17 the exp held toward the next one.
		int[] perk = playerData.getProgress();
		int levelUp = 0;
		int curExp = perk[17];
		int tmpLevel = 0;
		// Only levels below 60 take exp; any other level returns false with nothing shown.
		if ((tmpLevel = perk[20]) < 99 && tmpLevel < 60) {
			// In the non-full version, level 45 and up gains exactly 1 exp per call, or 3 when
			// tripling is on.
			if (!GameMain.fullVersion && tmpLevel >= 45)
				exp = 1;
			if (GameMain.tripleExp) {
				exp *= 3;
			}
			GameMain.showFloatingText("" + exp, 4);

			int expNeed = expForLevel(tmpLevel);

			// Each pass takes one level. Example: level 1 with 50 exp gaining 100: 83 needed ≤
			// 150, so one level, 67 left, and 242 needed for level 2 is not reached.
			while (expNeed <= curExp + exp) {
				levelUp++;
				// Stops after 99 levels in one call and pins the stored exp at the level-99 value.
				if (levelUp >= 99) {
					perk[17] = expForLevel(99);
					break;
				}
				exp -= expNeed - curExp;
				curExp = 0;
				expNeed = expForLevel(tmpLevel + levelUp);
			}
			if (levelUp > 0) {
				perk[17] = exp;
				boolean levelupSuccess = levelUp(levelUp);
				if (levelupSuccess) {
					// The level-up effect is a single static object, created on first use and
					// restarted later.
					if (hitEffect == null)
						hitEffect = Effect.create(55, this, false);
					else
						hitEffect.restart(55, this, false);
				}
			} else {
				perk[17] += exp;
			}

			updateExpDisplay();
			return true;
		}
		return false;
	}

	/** 提升 lvlCount 级，超过等级上限时返回 false */
	public final boolean levelUp(int lvlCount) {

		int[] perk = playerData.getProgress();

		// Levels are added first and then checked; at the clamp it returns false and grants no
		// skill points, stats or refill.
		perk[20] += lvlCount;

		int curFriendLv = 11;

		// Feature 11's prompt appears when a non-full version reaches level 45 or more, before the
		// cap check.
		if (FeatureGate.isEnabled(curFriendLv) && GameMain.promptsEnabled
				&& !GameMain.fullVersion && perk[20] >= 45) {
			GameMain.showPrompt(curFriendLv);
		}
		if (perk[20] > 60) {
			perk[20] = 60;
			perk[17] = expForLevel(60);
			return false;
		}
		if (perk[20] > 99) {
			perk[20] = 99;
			perk[17] = expForLevel(99);
			return false;
		}
		int dLevel = lvlCount;
		// Index 21 is the skill point pool: one point per level gained.
		perk[21] += dLevel;

		// Index 19 holds the current class id, which picks the growth rule.
		int curLevelSkillId = perk[19];

		applyLevelStats(curLevelSkillId);

		playerData.updateStats();

		refreshHealth(); // 升级时恢复满血满蓝

		return true;
	}

	/** 消耗一个技能点，技能等级加 1 */
	public final boolean upgradeSkill(int id) {
		// With no points nothing changes; otherwise byte 0 of the level pair goes up by one, byte
		// 1 is kept, and a new array replaces the entry.
		int skillPoint = playerData.getProgress()[21];
		if (skillPoint <= 0)
			return false;
		byte[] skill = playerData.getSkillLevel(id);
		int curLevel = skill[0] + 1;
		int sverLevel = skill[1];
		playerData.getProgress()[21]--;
		playerData.skills.put(new Integer(id),
				new byte[] { (byte) curLevel, (byte) sverLevel });
		int curFriendLv = SkillData.getSkillInfo(id)[0];
		// Skills with info[0] equal to 2 affect derived stats, so playerData is rebuilt.
		if (curFriendLv == 2)
			playerData.rebuild(true);
		return true;
	}

	/** 返还所有已学技能点 */
	public final void refundSkillPoints() {
		Hashtable skills = playerData.skills;
		int totalSkillPt = playerData.getProgress()[21];
		Enumeration enu = skills.keys();
		while (enu.hasMoreElements()) {
			Integer key = (Integer) enu.nextElement();
			byte[] vl = (byte[]) skills.get(key);
			// Adds every current level back to the pool and zeroes it in place; a pool of 2 with
			// skills at 3 and 1 ends at 6.
			totalSkillPt += vl[0];
			vl[0] = 0;
		}
		playerData.getProgress()[21] = totalSkillPt;

		// Hotbar entries of type 2 hold skills; they are emptied because every skill is now level
		// 0.
		for (int a = 0; a < 6; a++) {
			int[] skillMap = GameMain.hotbar.getSlot(a);

			if (skillMap[0] == 2) {
				skillMap[0] = -1;
				skillMap[1] = -1;
			}
		}
	}

	/** 按职业和等级计算基础属性 */
	private void applyLevelStats(int levelId) {
		// Writes baseStats, taking the level from its index 20; level 1 gives the raw class
		// values, and callers run updateStats afterwards.
		PlayerData data = (PlayerData) playerData;
		int[] perk = data.baseStats;
		short[] bs = SkillData.getClassInfo(levelId);
		int curLv = perk[20] - 1;
		// Ids 1, 257 and 513 add 3 per level to index 0; ids 2, 1026 and 2050 add 3 to index 3
		// instead; both add 1 to index 1 and 2 to index 2. Example: class 1 at level 5 gives index
		// 0 = bs[0] + 12 and index 2 = bs[3] + 8. Other ids change nothing.
		switch (levelId) {
		case 1:
		case 257:
		case 513:
			perk[1] = bs[1] + curLv;

			perk[0] = bs[0] + curLv * 3;

			perk[2] = bs[3] + (curLv << 1);

			perk[3] = bs[2] + curLv;

			return;
		case 2:
		case 1026:
		case 2050:
			perk[1] = bs[1] + curLv;

			perk[0] = bs[0] + curLv;

			perk[2] = bs[3] + (curLv << 1);

			perk[3] = bs[2] + curLv * 3;

			break;
		default:
			break;
		}
	}

	/** 转职：需脱下全部装备，并满足等级、金币和道具条件 */
	public final boolean learnSkill(int skillId) {
		// Any equipment slot holding an id of 0 or more blocks the class change.
		boolean weared = false;
		for (int id : playerData.equipment) {
			if (id >= 0) {
				weared = true;
				break;
			}
		}
		if (weared) {
			GameMain.showMessage("身上还有装备，为了不影响转职，请全部脱下来！", 3000);
			return false;
		}
		// 检查条件
		PlayerData pd = (PlayerData) this.playerData;
		// Class info columns 14–17 are the required level, gold, item id and item count; an item
		// id below 0 or a count of 0 means no item is needed.
		short[] needData = SkillData.getClassInfo(skillId);
		int[] perk = pd.getProgress();
		short needGold = needData[15];
		short needItemId = needData[16];
		short needItemCount = needData[17];
		if (perk[20] < needData[14]) {
			GameMain.showMessage("条件不满足！", 3000);
			return false;

		}
		if (perk[18] < needGold) {
			GameMain.showMessage("条件不满足！", 3000);
			return false;

		}
		if (needItemId >= 0 && needItemCount > 0
				&& ItemManager.countOf(needItemId) < needItemCount) {
			GameMain.showMessage("条件不满足！", 3000);
			return false;

		}
		// Gold and items are taken only after every check has passed.
		perk[18] -= needGold;
		if (needItemId >= 0 && needItemCount > 0) {
			ItemManager.removeItems(needItemId, needItemCount);
			QuestManager.notifyItem(needItemId, needItemCount, 2);
		}
		// Growth for the new id is applied before index 19 changes, at the current level.
		applyLevelStats(skillId);
		perk[19] = skillId;
		perk[15] = needData[4];
		perk[16] = needData[9];
		perk[13] = needData[5];
		perk[14] = needData[6];
		perk[22] = needData[8];
		pd.updateStats();
		refreshHealth();

		// The look comes from column 4 of the new class's info.
		setAppearance(SkillData.getClassInfo(pd.getProgress()[19])[4], null, -1);
		GameMain.fx.play(3);
		return true;
	}

	public final boolean isAutoMode() {
		return autoMode;
	}

	public final void setAutoMode(boolean isAuto) {
		// On: level 99, every skill in the tree at its max byte, attack skills set and up to six
		// others in hotbar slots 0–5, full rage. Off: level 1, every level 0, hotbar cleared, rage
		// emptied.
		int[] perk = this.playerData.getProgress();
		Hashtable skills = playerData.skills;

		this.autoMode = isAuto;
		if (isAuto) {
			perk[20] = 99;
			this.applyLevelStats(perk[19]);
			int skillPos = 0;
			int[][] skills1 = this.playerData.getSkillTree();
			int m = skills1.length;
			int skillId;
			for (int curSkillSlot = 0; curSkillSlot < m; curSkillSlot++) {
				for (int n = skills1[curSkillSlot].length, k = 0; k < n; k++) {
					skillId = skills1[curSkillSlot][k];
					if (skillId > 0) {
						byte[] skill = (byte[]) skills.get(new Integer(skillId));
						skill[0] = skill[1]; // level = maxLevel
						if (SkillData.getSkillInfo(skillId)[0] == 2) {
							this.playerData.setAttackSkill(skillId, skill[0]);
						} else {
							if (skillPos < 6) { // 非攻击技能放入快捷键
								GameMain.hotbar.setSlot(skillPos, 2, skillId);
							}
							skillPos++;
						}
					}
				}
			}
			// Rage is filled after the skills are set.
			resetRage(100);
		} else {
			// 等级重置为 1，清空所有技能等级
			perk[20] = 1;
			this.applyLevelStats(perk[19]);
			for (Enumeration enu = skills.elements(); enu.hasMoreElements();) {
				byte[] skill = (byte[]) enu.nextElement();
				skill[0] = 0;
			}
			this.playerData.resetSkills();
			GameMain.hotbar.clear();
			// The no-argument resetRage skips while autoMode is on; autoMode is already false
			// here, so rage becomes 0.
			resetRage();
		}
		this.playerData.updateStats();
		refreshHealth(); // 升降级后恢复满血满蓝
	}

	/** 该等级升级所需经验 */
	public static int expForLevel(int level) {
		// The base is 50L² + 9L + 24, ×1.5 for levels 20–29 and ×2 from 30. Example: level 10
		// needs 5114, level 20 needs 30306, level 30 needs 90588.
		if (level < 0)
			return 0;
		int exp = level * (level * 50 + 9) + 24;
		if (level >= 20 && level < 30)
			exp = exp * 15 / 10;
		else if (level >= 30)
			exp <<= 1;
		return exp;
	}

	public final int getLevel() {
		return playerData.getProgress()[20];
	}

	private void useItemAt(int gridKey) {
		// Maps a hotbar grid key to a slot in item group 2; a negative result means no item.
		int g = ItemManager.slotOf(gridKey);
		if (g >= 0)
			usePotion(g);
	}

	public final void usePotion(int itemSort) {
		// Only slots holding data ids 1–8 with a positive count and data sort 2 can be used.
		ItemSlot[] array2D = ItemManager.slots[2];
		if (array2D == null)
			return;

		ItemSlot container;
		if ((container = array2D[itemSort]) == null)
			return;
		int[] val = container.getValues();

		int itemID = val[1];
		int b = val[2]; // countNum
		if (itemID > 0 && itemID <= 8) {
			if (b <= 0) {
				return;
			}
			short[] item = ItemData.getData(itemID);
			short sort = item[0];
			if (sort != 2) {
				return;
			}
			String[] vall = container.getTexts();

			// parseEffects fills a 23-int buffer from the item's first text; index 10 is the HP
			// gain and 11 the MP gain.
			int[] itd = new int[23];
			playerData.parseEffects(itd, vall[0], null);
			int addHP = itd[10];
			int addMP = itd[11];
			boolean f1 = false, f2 = false;

			int maxHP = getMaxHp();
			int maxMP = getMaxMp();


			// A bar is restored only when it is below max and the item gives that resource; HP
			// 90/100 with +50 ends at 100.
			if (hp < maxHP && addHP > 0) {
				if (bloodCooldown > 0) {
					String chatString = "血瓶使用冷却中！";
					if (Options.useChat) {
						GameMain.showChat(chatString);
					} else {
						GameMain.showFloatingText(chatString, 0);
					}
					return;
				}
				hp += addHP;
				if (hp > maxHP)
					hp = maxHP;
				f1=true;

				updateHpDisplay();
				bloodCooldown = 5000;
			}

			if (mp < maxMP && addMP > 0) {
				if (blueCooldown > 0) {
					String chatString = "蓝瓶使用冷却中！";
					if (Options.useChat) {
						GameMain.showChat(chatString);
					} else {
						GameMain.showFloatingText(chatString, 0);
					}
					return;
				}
				mp += addMP;
				if (mp > maxMP)
					mp = maxMP;
				f2=true;
				updateMpDisplay();
				blueCooldown = 5000;
			}

			// If neither bar changed, the item is kept.
			if (!f1 && !f2) {
				String ss = "血量/蓝量已满！";
				if (Options.useChat) {
					GameMain.showChat(ss);
				} else {
					GameMain.showFloatingText(ss, 0);
				}
				return;
			}

			// One unit is taken from the group-2 slot that was used.
			ItemManager.consume(2, 1, itemSort);
		}
	}

	public final void equipItem(int id) {
		if (id < 0)
			return;
		ItemSlot equip = ItemManager.getItem(0, id);
		int vid = equip.getValue(1);

		// Checked against stats 19 and 20, the same indexes that hold class and level in the
		// progress data.
		if (ItemData.meetsRequirement(vid,
				playerData.stats[19],
				playerData.stats[20]) == false) {
			GameMain.showMessage("条件不满足!", 1500);

			return;
		}
		short[] ibs = ItemData.getData(vid);
		short rolePos = ibs[6];
		// Part indexes 0–7 change the look; part 6 also sets part 7 from the synergy id when it is
		// positive.
		if (rolePos >= 0 && rolePos < 8) {
			setPart(rolePos, ibs[3]);
		}
		if (rolePos == 6) {
			int synerId = ItemData.getSynergy(vid);
			if (synerId > 0) {
				setPart(7, synerId);
			}
		}
		// getSlot gives the equipment slot; the item already there is swapped out before the new
		// id is stored.
		int f = ItemData.getSlot(vid);
		ItemManager
				.swapEquip(playerData.equipment[f],
						id);
		playerData.equipment[f] = id;
		switch (f) {
		case 0:
			equipDefense = ItemData.getData(vid)[14] > 0 ? Integer
					.valueOf(ItemData.getTexts(ItemData.getData(vid)[14])[2]) : 0;
			break;
		case 4:
			equipAttack = ItemData.getData(vid)[14] > 0 ? Integer
					.valueOf(ItemData.getTexts(ItemData.getData(vid)[14])[2]) : 0;
			break;
		default:
			break;
		}


		playerData.recalculate(true);

	}

	public final void unequipItem(int id) {
		ItemSlot equip = ItemManager
				.getItem(0, id);
		int fid = equip.getValue(1);

		// A part index above 0 goes back to the class suit's default: entry sort+3, with part 7
		// from entry 10 when part 6 is removed.
		int sort = ItemData.getPartIndex(fid);
		if (sort > 0) {
			short skillPos = SkillData.getClassInfo(playerData
					.getProgress()[19])[4];
			short[] suitMsgs = SuitData.get(skillPos);
			setPart(sort, suitMsgs[sort
					+ 3]);

			if (sort == 6)
				setPart(7,
						suitMsgs[10]);
		}
		int oq = ItemData.getSlot(fid);
		ItemManager
				.unequip(playerData.equipment[oq]);

		switch (oq) {
		case 0:
			equipDefense = 0;
			break;
		case 4:
			equipAttack = 0;
			break;
		default:
			break;
		}
		// Stats 10 and 11 are compared before and after recalculation and the change is applied to
		// hp and mp; a drop from 500 to 400 lowers hp by 100.
		int[] stats = playerData.stats;
		int cur_hp = stats[10];
		int cur_mp = stats[11];

		playerData.equipment[oq] = -1;
		playerData.recalculate(true);

		int new_hp = stats[10];
		int new_mp = stats[11];
		if (cur_hp != new_hp) {
			hp += new_hp - cur_hp;
		}
		if (cur_mp != new_mp) {
			mp += new_mp - cur_mp;
		}
	}

	public final boolean handleEvent(GameEvent event) {
		// Does nothing and returns false when inactive or when this is GameMain.player.
		if (!hasFlag(16))
			return false;
		if (GameMain.player == this) {
			return false;
		}
		boolean result = false;
		int[] data = event.getData();
		switch (event.getType()) {
		// Type 2 is key input: data[0] is 1 on press and 0 on release, and data[1] is the key
		// mask.
		case 2: {
			// While transformed only movement works: direction presses start walking and a release
			// in state 3 returns to idle.
			if (GameMain.isTransformed()) {
				int curState = state;
				switch (curState) {
				case 1:
				case 3: {
					int mask;
					if (data[0] == 1 && ((mask = data[1]) & 0x551e) != 0) {
						startMove(mask);
					}
					if (curState == 3 && data[0] == 0) {
						changeState(1);
					}
					break;
				}
				default:
					break;
				}
				result = true;
				break;
			}
			boolean handled;
			if (hasFlag(64)) {
				handled = false;
			} else if (data == null) {
				handled = false;
			} else {
				int combinedKey = data[1];
				// Masks with any 0xc0000 bit are left unhandled for other listeners.
				if ((combinedKey & 0xc0000) != 0) {
					handled = false;
				} else {
					// During a cutscene keys are ignored unless in touch mode, but the event still
					// counts as handled.
					if (!GameMain.cutscene.isPlaying() || Input.touchMode) {
						if ((combinedKey & 0x551e) != 0) {
							if (data[0] == 0) {
								setKeyState(combinedKey, false);
								// Releasing any key of the held combination clears heldKeyMask, so
								// startMove falls back to the mask it is given.
								if ((heldKeyMask & combinedKey) != 0)
									heldKeyMask = 0;
							} else if (data[0] == 1) {
								setKeyState(combinedKey, true);
								heldKeyMask = combinedKey;
							}
						}

						int curState = state;
						switch (curState) {
						case 1:
						case 3:
							if (data[0] == 1) {
								// 短时间内同方向再次按下触发冲刺
								if (dashTimer > 0L
										&& (pendingKeyMask & combinedKey) != 0) {
									// A second press inside the 500 ms window that shares a bit
									// with the first one starts a dash in state 5; otherwise a
									// direction press opens a new window.
									lastKeyMask = combinedKey;
									if ((combinedKey & 0x102) != 0) {
										dirY = -1;
										dirX = 0;
									} else if ((combinedKey & 0x4004) != 0) {
										dirY = 1;
										dirX = 0;
									} else if ((combinedKey & 0x408) != 0) {
										dirX = -1;
										dirY = 0;
									} else if ((combinedKey & 0x1010) != 0) {
										dirX = 1;
										dirY = 0;
									}
									setFacing(combinedKey);
									changeState(5);
								} else {

									if ((combinedKey & 0x551e) != 0) {
										dashTimer = 500L;
										pendingKeyMask = combinedKey;// 存储按下的方向
										startMove(combinedKey);
									} else if ((combinedKey & 0x3a280) != 0) {
										// Hotbar action type 1 uses an item at action[1] and type
										// 2 casts the skill at action[1].
										int[] action = GameMain.hotbar
												.getAction(combinedKey);
										if (action[0] == 1)
											useItemAt(action[1]);
										else if (action[0] == 2) {
											castSkill(action,
													combinedKey);
										}
									} else if ((combinedKey & 0x820) != 0) {
										// The attack key starts the basic attack skill from stats
										// 22.
										prepareSkill(playerData.stats[22]);
										autoFighting = true;
									} else if ((combinedKey & 0x40) != 0
											&& rage >= 100) {
										// 怒气满时召唤兽附身
										resetRage();
										Hero c = GameMain.player;
										if (c.state != 6) {
											changeState(99);
											short[] params = SkillData
													.getClassInfo(c.playerData.roleId);
											c.setFlag(16, true);

											// 转向对方
											c.setFacing(facing);
											int deltX = params[28];
											int deltY = params[29];
											if ((facing & 0x408) != 0)
												deltX = -deltX;
											if ((facing & 0x102) != 0)
												deltY = -deltY;
											c.setPosition(getX() + deltX, getY() + deltY);

											if (c.companion == null)
												c.ensureCompanion();
											c.currentSkill = c.companion;
											c.companion.start(c, null);
											c.resetAttack();
											short m2Pid = c.companion.params[22];
											if (m2Pid > 0) {
												GameMain.playSfx(m2Pid, 3);
											}

											c.changeState(6);
										}
									}
									// Any branch above that left a current skill moves into state
									// 6.
									if (currentSkill != null) {
										changeState(6);
									}
								}
							}
							if (curState == 3 && data[0] == 0) {
								startMove(moveKeys);
							}
							break;
						// Hotbar keys in state 6 turn off auto fighting; items act at once, skills
						// only when skillPhase is 4, and the follow-up key queues the next skill
						// if playerData.hasSlot(0).
						case 6:
							if (data[0] == 1) {
								int[] action2 = GameMain.hotbar
										.getAction(combinedKey);
								if ((combinedKey & 0x3a280) != 0) {
									autoFighting = false;
									if (action2[0] == 1) {
										useItemAt(action2[1]);
										break;
									}
									if (action2[0] == 2 && skillPhase == 4) {
										castSkill(action2, combinedKey);
									}
									break;
								}
								if ((combinedKey & nextSkillFlag) != 0 && nextSkillId > 0
										   && this.playerData.hasSlot(0))
								{
									skillQueued = true;
								}
							}
							break;
						default:
							break;
						}
					}
					handled = true;
				}
			}
			result = handled;
			break;
		}
		case 4:
			result = handleMessage(data);
			break;
		// Type 6 is touch input; onTouch runs only for data[1] 2 while alive, unlocked and not
		// slowed, and the event is never reported as handled.
		case 6: {
			switch (data[0]) {
			case 1:
				if (data[1] == 2 && !isDead() && !inputLocked && slowTimer <= 0L) {
					onTouch(data);
				}
				break;
			default:
				break;
			}
			result = false;
			break;
		}
		// Type 7 carries quest commands (cmd[0] 1) and item grants (cmd[0] 2).
		case 7: {
			int[] cmd = event.getData();
			switch (cmd[0]) {
			case 1: {
				PlayerData pd = (PlayerData) playerData;
				short questId = (short) cmd[1];
				byte flag = (byte) cmd[2];
				byte npc = (byte) cmd[3];
				new StringBuffer().append(" CMD处理命令：").append(questId)
						.append(" 转成flag：").append(flag).append(" 给npc：")
						.append(npc);
				short[] quest;
				// quest[14] is the quest state; a command repeating it does nothing, and a quest
				// in state 4 refuses any change.
				if ((quest = QuestManager.getQuest(questId))[14] != flag) {
					if (quest[14] == 4) {
						new StringBuffer().append("任务：").append(questId)
								.append(" 已经被完成，无法接受");
						break;
					}
					// States 4 and 0 unlink the npc by storing -1; state 4 also plays sound -1 on
					// channel 2.
					if (flag == 4 || flag == 0) {
						npc = -1;
						if (flag == 4) {
							GameMain.playSfx(-1, 2);
						}
					}
					quest[14] = (short) flag;
					quest[15] = (short) npc;
					QuestManager.assign(npc, questId);
					switch (flag) {
					// State 2 grants item quest[5] × quest[6]; a goal type (quest[8]) of 0 or less
					// jumps straight to state 3, and goal 1 reports the item quest[9] × quest[10].
					case 2: {
						short itemId = quest[5];
						short count = quest[6];
						if (itemId != -1 && ItemManager.addItem(ItemData.create(itemId, count, null))) {
							QuestManager.notifyItem(itemId, count, 1);
						}
						short goal;
						if ((goal = quest[8]) <= 0) {
							quest[14] = 3;
							break;
						}
						if (goal == 1) {
							QuestManager.notifyItem(quest[9], quest[10], 4);
						}
						break;
					}
					// State 4 falls back to 1 when quest[3] has bit 2 and isn't exactly 3, pays
					// exp from quest[13] and gold from quest[12], zeroes quest[16] for goal 2, and
					// takes the goal items for goal 1.
					case 4: {
						if ((quest[3] & 2) != 0 && quest[3] != 3) {
							quest[14] = 1;
						}
						short exp;
						if ((exp = quest[13]) > 0) {
							pd.owner.gainExp(exp);
						}
						short gold;
						if ((gold = quest[12]) > 0) {
							pd.owner.addGold(gold);
						}
						short goal;
						if ((goal = quest[8]) == 2) {
							quest[16] = 0;
							break;
						}
						if (goal == 1) {
							short itemId;
							QuestManager.notifyItem(itemId = quest[9], quest[10], 2);
							ItemManager.removeItems(itemId, quest[10]);
						}
						break;
					}
					default:
						break;
					}
					QuestManager.refresh();
				}
				break;
			}
			case 2: {
				int itemId = cmd[1];
				int count = cmd[2];
				if (ItemManager.addItem(ItemData.create(itemId, count, null))) {
					QuestManager.notifyItem(itemId, count, 1);
				}
				break;
			}
			default:
				break;
			}
			result = true;
			break;
		}
		default:
			break;
		}
		// The touch pad is refreshed only for handled events in visible touch mode.
		if (Input.touchMode && Input.touchVisible && result)
			GameMain.touchPad.refresh();

		return result;
	}

	public final int[] getHitBox() {
		// A 40×40 box centred on the position: at (100, 60) it returns {80, 40, 40, 40}.
		int width = 40, height = 40;
		int borderLeft = getX() - width / 2;
		int borderTop = getY() - height / 2;

		return new int[] { borderLeft, borderTop, width, height };
	}

	private void clearQueue() {
		if (queuedCommand > 0)
			queuedCommand = 0;
	}

	/** 触屏指令处理 */
	public final boolean handleCommand(int[] cmd) {
		if (!hasFlag(16))
			return false;
		if (hasFlag(64))
			return false;
		// cmd[4] selects the action; the method returns false in every case.
		switch (cmd[4]) {
		case 1:
			// Ends the running skill and, if a follow-up was queued, starts it at once.
			if (state == 6 && currentSkill != null) {
				currentSkill.changeState(3);
				setAction(new int[] {3, -1 });
				if (skillQueued && nextSkillId > 0) {
					clearQueue();
					currentSkill = null;
					prepareSkill(nextSkillId);
					resetAttack();
					changeState(6);
				}
			}
			break;
		case 2:
			// Stores a speed from cmd[3] and aims dirX/dirY along the current facing.
			queuedCommand = cmd[3];
			int faceDir = facing;
			if ((faceDir & 0x102) != 0) {
				dirY = -1;
				dirX = 0;
			} else if ((faceDir & 0x4004) != 0) {
				dirY = 1;
				dirX = 0;
			} else if ((faceDir & 0x408) != 0) {
				dirX = -1;
				dirY = 0;
			} else if ((faceDir & 0x1010) != 0) {
				dirX = 1;
				dirY = 0;
			}
			break;
		case 3:
			clearQueue();
			break;
		case 4:
			GameMain.applyEffect(cmd[0], cmd[3], 0);
			break;
		case 5:
			GameMain.refreshHud();
			break;
		default:
			break;
		}

		return false;
	}

	public final PlayerData getPlayerData() {
		return (PlayerData) playerData;
	}

	protected final void applyInput(int dirs, boolean pressed) {
		// Input is dropped while locked or during the slow phase.
		if (inputLocked)
			return;
		if (slowTimer > 0L) {
			return;
		}
		super.applyInput(dirs, pressed);
	}

	/** 技能结束：清除当前技能，非 3 类结束时回到待机 */
	public final void setAction(int[] cmd) {
		this.currentSkill = null;
		// cmd[0] 3 keeps the current state; any other value returns a living actor to idle.
		this.pendingFlag = cmd[1];
		switch (cmd[0]) {
		case 3:
			break;
		default:
			if (!isDead())
				changeState(1);
			break;

		}
	}

	public final void cancelAction() {
		this.currentSkill = null;

		resetAttack();
		if (!isDead())
			changeState(1);
	}

	public final void onCompanionGone(int[] companion2) {
		this.pendingFlag = 0;
		// Only the player instance drops its companion, and only when companion2[0] matches its
		// uid; it stops itself if its own animation has ended.
		if (GameMain.player != this)
			return;
		if (companion2[0] == this.companion.uid) {
			this.companion = null;
			if (animator.isFinished()) {
				stop();
			}
		}
	}

	/**
	 * 根据技能 id 获取技能，非当前焦点角色时返回召唤兽。
	 *
	 * @param sidx
	 *            技能 id
	 */
	public final Skill getSkill(int sidx) {
		// The focused instance looks in table 1 first, then table 0; any other instance gets its
		// companion.
		if (GameMain.focus == this) {
			Integer i = new Integer(sidx);
			Skill b = (Skill) this.skillTables[1].get(i);
			if (b == null)
				b = (Skill) this.skillTables[0].get(i);
			return b;
		} else
			return this.companion;
	}

	public final void changeState(int newState) {
		int oldState = state;
		// Side effects run only on a real change of state or move keys.
		if (oldState != newState || lastMoveKeys != moveKeys) {
			switch (newState) {
			case 1:
				 new StringBuffer().append("从状态：").append(oldState)
						.append(" 转到quit！");
			// State 1 falls through to this cleanup: the queue is cleared and auto fighting turned
			// off.
			case 3:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				clearQueue();
				autoFighting = false;
				break;
			case 4:
				resetState();
				break;
			default:
				break;
			}

		}

		// The animation is chosen before super.changeState stores the new state, because
		// updateAnimation compares against the old one.
		updateAnimation(newState);
		super.changeState(newState);

		lastMoveKeys = moveKeys;

		speedY = 0;
		speedX = 0;

		SkillData sd = playerData;
		int[] data = sd.stats;
		switch (newState) {
		case 1:
			return;
		// Walking uses stats 13, 80% on Y: speed 10 gives speedX 10 or speedY 8.
		case 3: {
			int speed = data[13];
			if (dirY != 0) {
				speedY = (speed  * 80) / 100;
			}
			if (dirX != 0) {
				speedX = speed ;

			}
			break;
		}
		// A dash ends the double-press window, lasts for class info column 7, and uses stats 14; X
		// speed applies only when the triggering mask has a 0x1418 bit.
		case 5: {
			dashTimer = 0L;
			pendingKeyMask = 0;
			stunTimer = SkillData.getClassInfo(data[19])[7];
			int speed = data[14];
			if (dirY != 0) {
				speedY = (speed  * 80) / 100; // 上下方向按 80% 速度
			}
			if ((lastKeyMask & 0x1418) != 0) {
				speedX = speed ;
			}

			break;
		}
		// Entering a skill caches its phase (param 18), follow-up id (20) and trigger mask (21);
		// any follow-up id of 0 or more is preloaded.
		case 6: {
			short[] skl = currentSkill.getParams();
			skillPhase = skl[18];
			nextSkillId = skl[20];
			if (nextSkillId >= 0) {
				sd.loadSkill(0, nextSkillId, null, -1);
				nextSkillFlag = skl[21];
				skillQueued = false;
			}
			break;
		}
		case 11:
			// Reached when the death animation ends; it switches to scene 90, passing the current
			// scene id.
			GameMain.switchScene(90, GameMain.world.sceneId);
			break;
		case 17:
			// Knockback strength comes from motion[2][2] and its direction from knockbackDir.
			knockback = sd.motion[2][2];
			if ((knockbackDir & 0x102) != 0) {
				dirY = -1;
				dirX = 0;
			} else if ((knockbackDir & 0x4004) != 0) {
				dirY = 1;
				dirX = 0;
			} else if ((knockbackDir & 0x408) != 0) {
				dirX = -1;
				dirY = 0;
			} else if ((knockbackDir & 0x1010) != 0) {
				dirX = 1;
				dirY = 0;
			}
			break;
		default :
			speedX = 0;
			speedY = 0;
			break;
		}
	}

	public final void update() {

		if (!hasFlag(16))
			return;
		GameMain.hotbar.tick();

		if (slowTimer > 0L) {

			slowTimer -= (long) Graphics2.frameTime;

			// 减速中每 3 帧走一次简化更新
			if (++frameCounter % 3 == 0) {

				GameMain.tickLagged(this);
			} else {
				super.update();
			}
		} else {
			super.update();
		}

		if (hitEffect != null)
			hitEffect.update();

		// With flag 64 set, only the animation and effects above advance.
		if (hasFlag(64))
			return;

		ensureCompanion();
		if (!isDead()) {
			findTarget();
			// While the 3-second display runs, Stats.maxCombo is raised to the current count; on
			// expiry the count and bonus go back to 0.
			if (comboTimer > 0 && comboEffect != null && comboFrame != null) {
				comboTimer -= Graphics2.frameTime;
				if (comboCount > Stats.maxCombo)
					Stats.maxCombo = comboCount;
				if (comboTimer > 0) {
					comboEffect.update();
					comboFrame.update();
				} else {
					comboTimer = 0;
					comboCount = 0;
					comboBonusPercent = 0;
				}
			}
		}

		if (GameMain.player == this) {
				if (companion != null)
					companion.update();
		} else {
			if (skillTables != null) {
				Enumeration enu;
				for (int j = 1; j >= 0; j--) {
					for (enu = skillTables[j].elements(); enu.hasMoreElements();) {
						Skill skill;
						if ((skill = (Skill) enu.nextElement()) != null) {
							skill.update();
						}
					}
				}
			}
		}

		switch (state) {
		case 1:
		case 3:
			// Counts down the double-press window opened in handleEvent.
			if (dashTimer > 0L) {
				dashTimer -= (long) Graphics2.frameTime;
			}
			break;
		case 4: {
			if (animator.isFinished()) {
				changeState(11);
			}
			break;
		}
		case 5: {

			// When the dash time runs out, walking resumes with the keys still held, or the hero
			// idles.
			if (stunTimer > 0L) {
				long elapseTime = Graphics2.frameTime;
				if ((stunTimer -= elapseTime) <= 0L) {
					// 冲刺结束
					lastKeyMask = 0;
					startMove(moveKeys);
				}
			}
			break;
		}

		case 6:
			// The player instance stops itself once its skill animation ends.
			if (GameMain.player == this) {
				if (animator.isFinished()) {
					stop();
				}
				break;
			}
			if (animator.isFinished()) {
				// 动作完成
				if (currentSkill == null) {
					startMove(moveKeys);
					resetAttack();

				} else {
					// setAction clears currentSkill; a queued follow-up then restarts state 6,
					// otherwise walking resumes from the held keys.
					currentSkill.changeState(3);
					setAction(new int[] {
							2,
							-1 });
					Skill nskill = currentSkill;
					if (nskill == null) {
						if (skillQueued) {
							// 执行下一个技能攻击
							prepareSkill(nextSkillId);
							resetAttack();
							changeState(6);
						} else {

							resetAttack();
							startMove(moveKeys);
						}
					}

				}
				break;

			}
			if (currentSkill == null && skillQueued && nextSkillId > 0) {
				// 当前技能已结束，释放下一个技能
				clearQueue();
				prepareSkill(nextSkillId);
				resetAttack();
				changeState(6);
			}
			break;

		// Hurt recovery: state 12 ends with its animation and sets mode 3, state 17 ends when
		// knockback is 0 and sets mode 2.
		case 12:
			if (animator.isFinished()) {
				knockback = 0;
				playerData.setMode(3);
				changeState(1);
			}
			break;
		case 17:
			if (knockback == 0) {
				playerData.setMode(2);
				changeState(1);
			}
			break;
		case 99:
			if (animator.isFinished()) {
				changeState(1);
			}
			break;
		default:
			break;
		}
		if (isDead())
			return;

		// Displacement is speed × frame time, and knockback or a queued command replaces speed
		// with Y at 80%: knockback 6 over 50 ms moves 300 by 200.
		int elapse = Graphics2.frameTime;
		int wantDx = speedX;
		int wantDy = speedY;

		if (knockback > 0) {
			wantDx = knockback;
			wantDy = knockback * 80 / 100;
		} else if (queuedCommand > 0) {
			wantDx = queuedCommand;
			wantDy = queuedCommand * 80 / 100;
		}
		if (wantDx != 0 || wantDy != 0) {
			int bW2 = wantDx * elapse;
			int bH2 = wantDy * elapse;
			// On a blocked move any dash ends; outside states 6, 12 and 17 the actor restarts
			// walking or idles from the held keys.
			if (!this.move(bW2, bH2, moveEnabled,
					true)) {
				// 被阻挡：取消冲刺
				dashTimer = 0L;
				pendingKeyMask = 0;
				stunTimer = 0L;

				switch (state) {
				case 6:
				case 12:
				case 17:
					break;
				default:
					startMove(moveKeys);
					break;
				}
			}
		}

		// Knockback shrinks by integer division each frame, by motion[2][3] in state 17, else by
		// motion[3][3] when positive, else by 3: 10 becomes 3, 1, 0.
		if (knockback > 0) {
			int[][] sc = playerData.motion;

			if (state == 17) {
				knockback /= sc[2][3];
				return;
			}

			int defenceTime = sc[3][3];
			if (defenceTime > 0) {
				knockback /= defenceTime;
				return;
			}

			knockback /= 3;

		}
	}

	/** 按状态选择并播放动画 */
	public final void updateAnimation(int newState) {
		// The animation id is a base plus a state offset; span 1 is passed for states 4, 12 and 99
		// and for skills whose param 16 is negative.
		int msaug = getAnimationBase();
		int ffv = -1;
		int span = -1;
		switch (newState) {
		// The skill state uses param 13 when it is 0 or more, else offset 9.
		case 6: {
			short[] player = currentSkill.getParams();
			ffv = 9;
			short img = player[13];
			if (img >= 0) {
				ffv = img;
				if (player[16] < 0)
					span = 1;
			}
			break;
		}
		case 14:
			ffv = 13;
			break;
		case 15:
			ffv = 13;
			break;
		case 16:
			ffv = 13;
			break;
		case 17:
			ffv = 13;
			break;
		case 99:
			ffv = 87;
			span = 1;
			break;
		default:
			break;
		}
		// These offsets are applied only on a change of state or facing; transformed idle and walk
		// both use 78.
		if (state != newState || lastFacing != facing) {
			switch (newState) {
			case 1:
				if (GameMain.isTransformed())
					ffv = 78;
				else
					ffv = 1;
				break;
			case 3:
				if (GameMain.isTransformed())
					ffv = 78;
				else
					ffv = 5;
				break;
			case 4:
				ffv = 17;
				span = 1;
				break;
			case 5:
				ffv = 73;
				break;
			case 11:
				ffv = 21;
				break;
			case 12:
				ffv = 25;
				span = 1;
				break;
			case 13:
				ffv = 29;
				break;
			default:
				break;
			}
		}
		if (ffv >= 0)
			playAnimation(ffv + msaug, span);
		lastFacing = facing;
	}

	public final void onLanded() {

		moveKeys = 0;
		if (state == 3) {
			changeState(1);
		}
	}

	public final void resetState() {
		// Clears movement and knockback; leaving state 12 or 17 this way sets the same mode that
		// update sets on their normal recovery.
		heldKeyMask = 0;
		moveKeys = 0;
		speedY = 0;
		speedX = 0;
		knockback = 0;
		clearQueue();

		switch (state) {
		case 12:
			playerData.setMode(3);
			break;
		case 17:
			playerData.setMode(2);
			break;
		default:
			break;
		}
		if (!isDead()) {

			changeState(1);
		}

	}

	private void enableControls() {
		playerData.enable(24, true);
		playerData.enable(15, true);
		playerData.enable(16, true);
		playerData.enable(1, true);
		playerData.enable(4, true);
		playerData.enable(5, true);
		playerData.enable(16, true);
		playerData.enable(16, true);
	}

	public final void newGame() {

		resetAttack();
		pendingKeyMask = 0;
		dashTimer = 0L;
		stunTimer = 0L;

		lastKeyMask = 0;

		this.moveKeys = 1;
		this.currentSkill = null;

		// With flag 16 clear, paint and update do nothing until it is set again.
		setFlag(16, false);

		this.resetState();
		enableControls();
		comboCount = 0;
		comboBonusPercent = 0;
		comboTimer = 0;
		resetMotion();
	}

	/** 从技能表取出或创建技能并指向当前目标 */
	private void prepareSkill(int skillId) {
		// Looks only in table 1 and stores any newly made skill there.
		this.currentSkill = (Skill) this.skillTables[1].get(new Integer(skillId));
		if (this.currentSkill == null) {
			this.currentSkill = Skill.create(skillId, this, this.target, this.layer, false);
			this.skillTables[1].put(new Integer(skillId), this.currentSkill);
		}
		this.currentSkill.start(this, this.target);
	}

	/** 释放快捷栏技能 */
	private void castSkill(int[] action, int skill) {
		// Checks run in order: target (unless info[15] is 3), MP cost of info[10] + 20 × level,
		// then hotbar cooldown slot[2]; base 30 at level 2 costs 70.
		int skillId = action[1];
		short[] skillData = SkillData.getSkillInfo(skillId);
		short pri = skillData[22];
		byte level = playerData.getSkillLevel(skillId)[0];

		short baseMp = skillData[10];
		// Read unsigned, so a stored -1 becomes 65535.
		int cooldown = skillData[11] & 0xffff;
		boolean success;
		if (skillData[15] != 3 && target == null) {
			GameMain.showMessage("没有目标！", 3000);
			success = false;
		} else {
			int cost = baseMp + level * 20;
			if (cost > mp) {
				GameMain.showFloatingText("蓝不够！", 0);
				success = false;
			} else {
				int[] slot = GameMain.hotbar.getAction(skill);
				if (slot[2] > 0) {
					GameMain.showFloatingText("技能冷却中！", 0);
					success = false;
				} else {
					// Auto mode skips the MP cost but still starts the cooldown.
					if (!autoMode) {
						mp -= cost;
						updateMpDisplay();
					}
					slot[2] = cooldown;
					success = true;
				}
			}
		}
		if (success) {

			if (pri > 0) {
				GameMain.playSfx(pri, 0);
			}
			skillPhase = 0;
			Actor skillTarget = null;
			if (skillData[15] != 3)
				skillTarget = target;

			int index = 1;
			// Uses the same depth split as setup, so the skill is drawn on the matching side of
			// the actor.
			if (Graphics2.depthOf(skillData[9]) < getZ()) {
				index = 0;
			}

			currentSkill = (Skill) this.skillTables[index].get(new Integer(skillId));
			// Existing skills are restarted with start; a new one gets its target through create.
			if (this.currentSkill == null) {
				Skill created = Skill.create(skillId, this, skillTarget, this.layer, false);
				currentSkill = created;
				this.skillTables[index].put(new Integer(skillId), created);
			} else {
				currentSkill.start(this, skillTarget);
			}

			// Only a cast during state 6 re-enters state 6 here; other states rely on the
			// currentSkill check in handleEvent.
			if (state == 6) {
				clearQueue();
				if (currentSkill != null)
					changeState(6);
			}
		}
	}

	// 按方向键开始移动，无方向键时回到待机
	private void startMove(int keyMask) {
		// No direction bits means idle; otherwise a held combination wins, and the order
		// negative-Y, positive-Y, negative-X, positive-X makes diagonal masks move vertically.
		if ((keyMask & 0x551e) == 0) {
			changeState(1);
			return;
		}
		int move = keyMask;
		if ((heldKeyMask & 0x551e) != 0) {
			move = heldKeyMask;
		}
		if ((move & 0x102) != 0) {
			dirY = -1;
			dirX = 0;
		} else if ((move & 0x4004) != 0) {
			dirY = 1;
			dirX = 0;
		} else if ((move & 0x408) != 0) {
			dirX = -1;
			dirY = 0;
		} else if ((move & 0x1010) != 0) {
			dirX = 1;
			dirY = 0;
		}
		setFacing(move);
		changeState(3);
	}

	@Override
	protected final void resetAttack() {

		skillQueued = false;
		playerData.setMode(0);
		nextSkillId = 0;
		nextSkillFlag = 1;
	}

	// 保持面前可见的目标，否则重新寻找最近的目标
	private void findTarget() {
		boolean hold = false;
		// The target is kept while it is in front, on screen, alive and not removed.
		if (target != null && isFacing(getX(), getY(), target.getX(), target.getY())
				&& Graphics2.intersects(target.getX(), target
						.getY(), 0, 0,
						GameMain.camera.getX(),
						GameMain.camera.getY(),
						Graphics2.screenWidth(), Graphics2
								.screenHeight())
				&& !target.isDead()
				&& !target.isRemoved()) {
			hold = true;
		}
		if (!hold) {
			target = null;

			// Otherwise up to 15 units are scanned, stopping at the first null, for the nearest in
			// front by Manhattan distance under 5000; units at (30, 40) and (60, 0) away give 70
			// and 60, so the second is picked.
			int minDist = 5000;
			int x = getX();
			int y = getY();
			Unit npc;

			int i = 0;
			for (; i < 15; i++) {
				npc = (Unit) GameMain.units[i];
				if (npc == null) {
					break;
				}
				int nx = npc.getX();
				int ny = npc.getY();
				if (isFacing(x, y, nx, ny)) {
					int dist = Graphics2.abs(x - nx)
							+ Graphics2.abs(y - ny);
					if (dist < minDist) {
						target = npc;
						minDist = dist;
					}
				}
			}
		}
	}

	private void ensureCompanion() {
		int warriorId = playerData.roleId;
		short[] warriorInfo = SkillData.getClassInfo(warriorId);
		// Column 27 of the class info is the companion skill, made with GameMain.player as owner
		// on layer 1, with its sound preloaded.
		short monsterId = warriorInfo[27];

		if (companion == null) {
			this.companion = Skill.create(monsterId, GameMain.player, null, 1, false);

			GameMain.loadSound(SkillData.getSkillInfo(monsterId)[22], 3, true);

		}
	}

	public final void releaseCompanion() {
		if (this.companion != null) {
			// Its animation resource is released before dispose, and the field is nulled so
			// ensureCompanion can rebuild it.
			ResourceCache.release(this.companion.animator.getResource());
			this.companion.dispose();
			companion = null;
		}
	}

	// 目标是否在面朝方向上
	private boolean isFacing(int bx, int by, int dx, int dy) {
		boolean b = false;
		int t = facing;
		// Vertical facings accept the same row, rightward needs strictly greater X, and leftward
		// accepts the same X.
		if ((t & 0x102) != 0 && dy <= by) {
			b = true;
		} else if ((t & 0x1010) != 0 && dx > bx) {

			b = true;
		} else if ((t & 0x4004) != 0 && dy >= by) {
			b = true;
		} else if ((t & 0x408) != 0 && dx <= bx) {

			b = true;
		}
		return b;
	}

	private void updateTable(int id) {
		if (skillTables == null)
			return;
		Enumeration enu;
		enu = skillTables[id].elements();
		while (enu.hasMoreElements()) {
			Skill skill;
			if ((skill = (Skill) enu.nextElement()) != null) {
				skill.paint();
			}
		}

	}

	protected final void updateHpDisplay() {

		int maxHp = getMaxHp();
		// A zero maximum skips the update to avoid dividing by zero; low HP is flagged at 20% of
		// the bar width or less, so 15/100 HP is low.
		if (maxHp == 0)
			return;
		HudState.hpBar = HudState.hpBarWidth * getHp() / maxHp;
		if (HudState.hpBarWidth > 0 && (HudState.hpBar * 100 / HudState.hpBarWidth) <= 20)
			HudState.lowHp = true;
		else
			HudState.lowHp = false;
	}

	protected final void updateMpDisplay() {
		int maxMp = getMaxMp();
		if (maxMp == 0)
			return;
		HudState.mpBar = HudState.mpBarWidth * getMp() / maxMp;

	}

	protected final void updateExpDisplay() {
		// expForLevel returns at least 24 for any non-negative level, so the divisor is never zero
		// there.
		HudState.expBar = HudState.expBarWidth
				* getExp() / expForLevel(getLevel());
	}

	/**
	 * Called once per hit; from the second hit the 3000 ms display restarts.
	 */
	public static void updateCombo() {
		int dx = GameMain.camera.getX();
		int dy = GameMain.camera.getY();

		int fx = comboBaseX + dx;
		int fy = comboBaseY + dy;

		int hx = hudX + dx;
		int hy = hudY + dy;

		comboCount ++;
		if (comboCount >= 2) {
			comboTimer = 3000;

			// Both effects are made together on the first display and then reused, so testing
			// comboEffect alone covers both.
			if (comboEffect != null) {

				comboFrame.reset(26, false, true, hx, hy);
				comboEffect.reset(comboCount, null, fx, fy);

			} else {
				comboEffect = Effect.create(2, null, comboCount, false ,true, fx, fy);
				comboFrame = Effect.create(26, false, hx, hy);
			}
		}
		/*
		 * 20–49 连击 +30% 50–99 连击 +60% 100–169 连击 +90% 170–259 连击 +120% 260–369 连击 +150% 370–499 连击 +180% 500–649 连击 +210% 650–819 连击 +240% 820–1009 连击 +270% 1010+ 连击 +300%
		 */
		if (comboCount >= 20&&comboCount<50) {
			comboBonusPercent=30;
		} else if (comboCount>=50&&comboCount<100) {
			comboBonusPercent=60;
		}else if (comboCount>=100&&comboCount<170) {
			comboBonusPercent=90;
		}else if (comboCount>=170&&comboCount<260) {
			comboBonusPercent=120;
		}else if (comboCount>=260&&comboCount<370) {
			comboBonusPercent=150;
		}else if (comboCount>=370&&comboCount<500) {
			comboBonusPercent=180;
		}else if (comboCount>=500&&comboCount<650) {
			comboBonusPercent=210;
		}else if (comboCount>=650&&comboCount<820) {
			comboBonusPercent=240;
		}else if (comboCount>=820&&comboCount<1010) {
			comboBonusPercent=270;
		}else if (comboCount>=1010) {
			comboBonusPercent=300;
		}
	}

	public static void drawCombo() {
		// 首次调用时计算 HUD 绘制坐标
		if (hudX == 0) {
			hudX = Graphics2.screenWidth() - 50;
			hudY = Graphics2.screenHeight() * 26 / 100;
			comboBaseX = hudX - hudOffset;
			comboBaseY = hudY;
			comboTextX = Graphics2.screenWidth() - 10;
			comboTextY = hudY + 35;
		}
		Effect fx = comboEffect;
		Effect f = comboFrame;
		// Nothing is drawn until two hits have made the effects.
		if (fx == null || f == null || comboCount < 2)
			return;

		int dx = GameMain.camera.getX();
		int dy = GameMain.camera.getY();

		int fxBaseX = comboBaseX + dx;
		int fxBaseY = comboBaseY + dy;
		int fHudX = hudX + dx;
		int fHudY = hudY + dy;

		fx.setPosition(fxBaseX, fxBaseY);
		f.setPosition(fHudX, fHudY);

		f.paint();
		fx.paint();

		GameMain.painter.setColor(0);
		GameMain.painter.drawString(Graphics2.font, "连击伤害加成："+comboBonusPercent+"%",
				comboTextX, comboTextY, 24);
	}

	protected final void clearSkills() {
		if (this.skillTables == null) {
			return;
		}
		// Each skill's animation resource is released before dispose; the nulled tables make the
		// next setup rebuild them.
		for (int i = this.skillTables.length - 1; i >= 0; i--) {
			for (Enumeration enu = skillTables[i].elements(); enu
					.hasMoreElements();) {
				Skill skill = (Skill) enu.nextElement();
				ResourceCache.release(skill.animator.getResource());
				skill.dispose();
			}

			this.skillTables[i].clear();
			this.skillTables[i] = null;
		}

		this.skillTables = null;
	}

	public final void resetRage(int dValue) {
		 // Adds rather than sets and clamps only the top: 70 + 50 gives 100.
		 rage+=dValue;
		if (rage >100) {
			rage=100;
		}
	}

	public final int getRage() {
		// Auto mode always reports full rage.
		if (autoMode)
			return 100;
		return rage;
	}

	private void resetRage() {
		if (autoMode)
			return;
		rage = 0;
	}

	public final void stop() {
		// Clears flag 16 and idles, so paint and update stop until the flag is set again.
		setFlag(16, false);
		changeState(1);
	}

}
