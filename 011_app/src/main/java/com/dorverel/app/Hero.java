/*
 * Runs the player hero: it loads and saves each job's appearance and progress through Storage
 * under KeyEncoder.encode("GZ2-MCVIEW", job), turns key events into movement, dash, potion, skill
 * and joint-attack actions, and drives a state machine whose per-state setup lives in setState,
 * whose animation choice lives in onStep and whose per-frame timers run in update. Skills are
 * cached in two Hashtables split by draw layer against the hero's Z, so draw can paint one set
 * under the sprite and one over it. Experience, gold, level and skill points sit at indices 18,
 * 19, 21 and 22 of the stats progress array. The combo counter, its effects, the revive timer and
 * the potion cooldowns are static and shared by every instance.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import engine.ByteReader;
import engine.Callback;
import engine.GameCanvas;
import engine.Item;
import engine.KeyEncoder;
import engine.Storage;

// 玩家控制的英雄，继承 BattleUnit，包含技能池、连击、属性计算、转职/重置、角色特效等。
public final class Hero extends BattleUnit implements Callback {

	/**
	 * Attack value read from attribute string 2 of the ring linked to the item in equipment slot
	 * 4; it is set to 0 when that item has no ring and when slot 4 is unequipped.
	 */
	public int ringAttack = 0;
	/**
	 * Same as ringAttack, but for equipment slot 0.
	 */
	public int ringDefense = 0;
	/**
	 * Built once in activate. Index 0 holds skills whose layer, from
	 * GameCanvas.layerOf(skillData[9]), is below getZ(), and index 1 holds the rest. startSkill
	 * always uses index 1. disposeSkillPools sets this back to null so the next activate rebuilds
	 * it.
	 */
	private Hashtable[] skillPools; // 技能池：[0]=层级低于角色 [1]=其余
	/**
	 * Shared level-up effect: created on the first successful level-up and reused through resetOn
	 * after that, so only one instance exists.
	 */
	private static Effect levelUpEffect;
	/**
	 * While true, takeDamage returns early and handleEvent ignores hit events.
	 */
	public static boolean invincible = false;
	/**
	 * Passed through to super.move as its collision-ignore argument.
	 */
	public static boolean ignoreCollision = false;
	/**
	 * Last direction key held down, cleared when that key is released. startMove prefers it over
	 * the key it is given, so releasing one of two held directions keeps the hero moving the right
	 * way.
	 */
	private int heldDirection;
	/**
	 * A direction press stores its key here and opens a 500 ms dashWindow. A second press that
	 * shares bits with this key before the window runs out starts a dash (state 5).
	 */
	private int bufferedKey;
	private long dashWindow;
	/**
	 * Dash length in ms, loaded from job data index 7 on entering state 5. When it reaches zero,
	 * update ends the dash through startMove.
	 */
	private long dashTime;
	/**
	 * Direction key of the current dash. Bits 0x1418 give the dash a horizontal speed in setState.
	 */
	private int dashKey;
	/**
	 * Copied from ev[1] in onSkillEnd. draw skips the hero while it is 2, and onJointSkillEnd
	 * resets it to 0.
	 */
	private int skillEndState = 0;
	/**
	 * Chain combo state: entering state 6 loads the follow-up skill id and its key mask from skill
	 * data indices 20 and 21. A matching key press during the skill sets chainQueued, and update
	 * or onCommand then starts the follow-up. resetChain restores mask 1.
	 */
	private int nextSkillId = 0;
	private int chainKeyMask = 1;
	private boolean chainQueued = false;
	/**
	 * Combo HUD layout offsets in screen space. drawComboBar computes them on first use, and they
	 * are added to the player's position whenever the effects are placed.
	 */
	private static int comboIconX;
	private static int comboIconY;
	private static int comboDigitsGap = 20;
	private static int comboDigitsX;
	private static int comboDigitsY;
	/**
	 * Remaining display time in ms. It is set to 3000 by each hit from the second one on and
	 * reduced by frameTime in update; when it runs out, count and bonus reset to 0.
	 */
	private static int comboTimer;
	private static Effect comboDigitsEffect;
	private static Effect comboIconEffect;
	private static int comboCount;
	/**
	 * Damage bonus percent shown in the combo bar. updateComboTier sets it in steps of 30 from 20
	 * hits up to 300 at 1010 hits.
	 */
	public static int comboBonus;
	private static int comboTextX;
	private static int comboTextY;
	/**
	 * Movement speed forced by command 2. It takes priority over walking speed in update, is
	 * outranked only by attackTarget, and is cleared by clearCharge.
	 */
	private int chargeValue = 0;
	public boolean attacking;
	/**
	 * Keeps GameEvent.register from running more than once per instance, even though enter can be
	 * called many times.
	 */
	private boolean eventsRegistered = false;
	/**
	 * Set by enter and markReload. The next activate then reloads tasks, inventory and progress
	 * for the job and clears the flag.
	 */
	private boolean needsReload = true;
	/**
	 * Set by activate. The first draw with flag 64 clear then switches the hero to state 1.
	 */
	private boolean pendingIdle = false;
	/**
	 * Caches whether a saved view record exists for the current job. It is cleared in enter and
	 * deleteSave, and hasSaveData re-checks storage only while it is false.
	 */
	private boolean hasSavedView = false;
	public static boolean refreshOnActivate = false;
	/**
	 * Set to 5000 ms by resetBattle. While it is positive, damage and hits are ignored, and every
	 * third frame both draw and update are skipped, which makes the hero blink.
	 */
	private static long reviveTimer;
	private static int reviveFrame;
	/**
	 * Set to 5000 after a health or mana potion takes effect. While it is above zero, usePotion
	 * refuses that kind of potion.
	 */
	public static int bloodCooldown;
	public static int blueCooldown;
	/**
	 * Capped at 100 by addRage. At 100, key bit 0x40 triggers the joint attack, which empties it
	 * again.
	 */
	private int rage;
	/**
	 * Joint skill of the job, made by createJointSkill from job data index 27 with Game.hero as
	 * its owner.
	 */
	private Skill jointSkill;

	/**
	 * 从存档数据读取角色
	 */
	public static Hero readFrom(ByteReader in) {
		// Fields are read in a fixed order that the writer must match: int job, short x, short y,
		// one skipped byte, then a status byte.
		Hero hero = new Hero();
		int job = in.readInt();
		int x = in.readShort();
		int y = in.readShort();
		in.readByte();
		int status = in.readByte();
		hero.setX(x);
		hero.setY(y);
		// The stored job goes into the unit id. enter then receives 0 as the job and the status
		// byte as the view id, and activate loads the rest.
		hero.setUnitId(job);
		hero.enter(0, status);
		hero.activate();
		return hero;
	}
	/**
	 * Counts one more hit. From the second hit on, it restarts the 3000 ms display and creates or
	 * resets the digits and icon effects at the player's position plus the layout offsets. It then
	 * picks the bonus tier; below 20 hits no branch matches, so the bonus keeps its value, which
	 * is 0 after resetAll or after the timer expires.
	 */
	public static void updateComboTier() {
		int cameraX = Game.player.getX();
		int cameraY = Game.player.getY();
		int digitsX = comboDigitsX + cameraX;
		int digitsY = comboDigitsY + cameraY;
		int iconX = comboIconX + cameraX;
		int iconY = comboIconY + cameraY;
		int tier = ++comboCount;
		if (tier >= 2) {
			comboTimer = 3000;
			Effect digits = comboDigitsEffect;
			Effect icon = comboIconEffect;
			// Both effects are created together, so a non-null digits effect means the icon exists
			// as well. Later calls reset both in place instead of allocating new ones.
			if (digits == null) {
				comboDigitsEffect = Effect.createNumber(2, null, tier, false, true, digitsX, digitsY);
				comboIconEffect = Effect.create(26, false, iconX, iconY);
			} else {
				icon.reset(26, false, true, iconX, iconY);
				digits.resetNumber(tier, null, digitsX, digitsY);
			}
		}
		// 根据连击数更新加成
		if (comboCount >= 20 && comboCount < 50) {
			comboBonus = 30;
		} else if (comboCount >= 50 && comboCount < 100) {
			comboBonus = 60;
		} else if (comboCount >= 100 && comboCount < 170) {
			comboBonus = 90;
		} else if (comboCount >= 170 && comboCount < 260) {
			comboBonus = 120;
		} else if (comboCount >= 260 && comboCount < 370) {
			comboBonus = 150;
		} else if (comboCount >= 370 && comboCount < 500) {
			comboBonus = 180;
		} else if (comboCount >= 500 && comboCount < 650) {
			comboBonus = 210;
		} else if (comboCount >= 650 && comboCount < 820) {
			comboBonus = 240;
		} else if (comboCount >= 820 && comboCount < 1010) {
			comboBonus = 270;
		} else if (comboCount >= 1010) {
			comboBonus = 300;
		}
	}
	/**
	 * 绘制连击数与伤害加成
	 */
	public static void drawComboBar() {
		// A zero comboIconX means the layout has not been computed yet. On a 480x320 screen the
		// icon lands at 430,83, the digits at 410,83 and the text at 470,118.
		if (comboIconX == 0) {
			comboIconX = GameCanvas.getWidth() - 50;
			comboIconY = (GameCanvas.getHeight() * 26) / 100;
			comboDigitsX = comboIconX - comboDigitsGap;
			comboDigitsY = comboIconY;
			comboTextX = GameCanvas.getWidth() - 10;
			comboTextY = comboIconY + 35;
		}
		Effect digits = comboDigitsEffect;
		Effect icon = comboIconEffect;
		// Nothing is drawn until both effects exist and at least two hits have landed.
		if (digits == null || icon == null || comboCount < 2) {
			return;
		}
		int offsetX = Game.player.getX();
		int offsetY = Game.player.getY();
		int digitsX = comboDigitsX + offsetX;
		int digitsY = comboDigitsY + offsetY;
		int iconX = comboIconX + offsetX;
		int iconY = comboIconY + offsetY;
		digits.setPosition(digitsX, digitsY);
		icon.setPosition(iconX, iconY);
		icon.draw();
		digits.draw();
		Game.hud.setColor(0);
		Game.hud.drawString(GameCanvas.font, "连击伤害加成：" + comboBonus + "%", comboTextX, comboTextY, 24);
	}

	public Hero() {
		super();
		// Several methods cast stats to SkillProgress, so it must stay that type.
		this.stats = new SkillProgress(this);
	}

	/**
	 * 进入状态，设置职业和外观
	 */
	public final void enter(final int job, final int viewId) {
		// Bit 0 of the job wins over bit 1, and other values pass through unchanged. For example,
		// 3 becomes 1, 6 becomes 2 and 4 stays 4.
		int realJob = job;
		if ((job & 1) != 0) {
			realJob = 1;
		} else if ((job & 2) != 0) {
			realJob = 2;
		}
		((SkillProgress)this.stats).job = realJob;
		hasSavedView = false;
		String key = KeyEncoder.encode("GZ2-MCVIEW", this.stats.job);
		// The saved view record is 18 bytes: a default look id followed by 8 part ids, exactly as
		// saveState writes them.
		byte[] data = Storage.load(key);
		if (data != null) {
			hasSavedView = true;
			ByteReader in = new ByteReader(data);
			short defaultId = in.readShort();
			short[] ids = new short[8];
			for (int i = 0; i < 8; i++) {
				ids[i] = in.readShort();
			}
			super.setAppearance(defaultId, ids, -1);
			((SkillProgress)this.stats).loadView();
		} else {
			((SkillProgress)this.stats).loadView();
			super.setAppearance(this.stats.totals[15], null, -1);
		}
		int[] statsArray = this.stats.totals;
		// A negative viewId falls back to totals[9].
		final int skillGroupIndex = viewId < 0 ? statsArray[9] : viewId;
		super.setDefaultViewId(skillGroupIndex);
		attach(this);
		super.init();
		// Registers for event types 2, 5, 6 and 7 and sets flag 32, only on the first enter.
		if (!this.eventsRegistered) {
			int[] aiModes = { 2, 5, 6, 7 };
			this.listenedEvents = aiModes;
			GameEvent.register(this);
			this.setFlag(32, true);
			this.eventsRegistered = true;
		}
		this.needsReload = true;
	}

	/**
	 * 状态进入时调用，必要时重新加载进度并初始化技能池
	 */
	public final void activate() {
		this.faction = 1;
		this.pendingIdle = true;
		super.setState(-1);
		// The reload order matters: tasks are reset and the shortcut slots cleared before task,
		// inventory and progress data for the job are loaded.
		if (this.needsReload) {
			TaskManager.reset();
			Game.inventory.clearSlots();
			int job = this.stats.job;
			TaskManager.load(job);
			InventoryManager.load(job);
			InventoryManager.afterLoad();
			Game.loadProgress(job);
			Game.inventory.load(job);
			this.needsReload = false;
		}
		// Recalculates first so the equipment array read below is current.
		this.stats.recalculate(true);
		int[] equips = this.stats.equipment;
		int count = equips.length;
		String[] data = null;
		int i = 0;
		// Only slots 0 and 4 affect ring values, and a negative id marks an empty slot.
		// Integer.valueOf throws NumberFormatException if attribute 2 is not a number.
		while (i < count) {
			int id = equips[i];
			if (id >= 0) {
				Item item = InventoryManager.getItem(0, id);
				int dataId = item.getInt(1);
				if (dataId > 0) {
					if (i == 4) {
						short[] detail = WeaponItemSprite.getData(dataId);
						int ringId = detail[14];
						if (ringId > 0) {
							data = WeaponItemSprite.getAttributes(ringId);
							this.ringAttack = Integer.valueOf(data[2]);
						} else {
							this.ringAttack = 0;
						}
					}
					if (i == 0) {
						short[] detail = WeaponItemSprite.getData(dataId);
						int ringId = detail[14];
						if (ringId > 0) {
							data = WeaponItemSprite.getAttributes(ringId);
							this.ringDefense = Integer.valueOf(data[2]);
						} else {
							this.ringDefense = 0;
						}
					}
				}
			}
			i++;
		}
		// Pools are built only once. Only skills of type 1 (skillData[0]) are added, keyed by
		// their Integer id.
		if (this.skillPools == null) {
			this.skillPools = new Hashtable[2];
			this.skillPools[0] = new Hashtable(3);
			this.skillPools[1] = new Hashtable(6);
			final Hashtable skillMap = this.stats.skillLevels;
			final Enumeration ids = skillMap.keys();
			while (ids.hasMoreElements()) {
				final Integer skillKey = (Integer)ids.nextElement();
				final int skillId = skillKey.intValue();
				final short[] skillData = CharacterStats.getSkillData(skillId);
				short skillType = skillData[0];
				if (1 == skillType) {
					Skill skill;
					// Skills with targeting mode 3 get no target, which matches castSkill letting
					// them fire without an owner.
					if (skillData[15] == 3) {
						skill = Skill.create(skillId, this, null, this.faction, false);
					} else {
						skill = Skill.create(skillId, this, this.owner, this.faction, false);
					}
					final int layer = GameCanvas.layerOf(skillData[9]);
					if (layer < this.getZ()) {
						this.skillPools[0].put(skillKey, skill);
					} else {
						this.skillPools[1].put(skillKey, skill);
					}
					// Preloads the id in skill data index 22, which castSkill plays as the cast
					// sound.
					short assistSkillId = skillData[22];
					if (assistSkillId > 0) {
						Game.preload(assistSkillId, 0, true);
					}
				}
			}
		}
		// Called on Game.hero, not on this, so the joint hero's skill exists before any joint
		// attack.
		Game.hero.createJointSkill();
		this.setEnabled(true);
		// One-shot request: stats are refilled once and the flag is cleared again.
		if (refreshOnActivate) {
			this.refreshStats();
			refreshOnActivate = false;
		}
	}

	/**
	 * 绘制指定层的技能
	 */
	private void drawSkillPool(int layerIndex) {
		if (this.skillPools != null) {
			Hashtable pool = this.skillPools[layerIndex];
			Enumeration en = pool.elements();
			for (; en.hasMoreElements(); ) {
				Skill skill = (Skill)en.nextElement();
				if (skill != null) {
					skill.draw();
				}
			}
		}
	}
	/**
	 * 回满血蓝并刷新状态栏
	 */
	public final void refreshStats() {
		// Sets hp and mp (the extra field) to their maximums, then recomputes both bar widths.
		this.hp = this.getMaxHp();
		this.extra = this.getMaxMp();
		this.refreshHp();
		this.refreshMana();
	}
	/**
	 * 扣除 20% 经验和 10% 金币
	 */
	public final void drainMana() {
		// Takes 20% of experience and 10% of gold, rounding down. For example, exp 1234 loses 246
		// and gold 999 loses 99. The gold goes through spendGold, which shows its own floating
		// text.
		int[] statsArr = this.stats.getProgress();
		int exp = statsArr[18];
		int gold = statsArr[19];
		int expCost = (exp * 20) / 100;
		int goldCost = (gold * 10) / 100;
		int actualExpLoss = expCost;
		int[] current = this.stats.getProgress();
		int currentExp = current[18];
		if (currentExp < actualExpLoss) {
			actualExpLoss = currentExp;
		}
		current[18] -= actualExpLoss;
		Game.showFloatingText("" + actualExpLoss, 6);
		this.refreshHud();
		this.spendGold(goldCost);
	}
	/**
	 * 复活：回满血蓝，并在一段时间内不受伤害
	 */
	public final void resetBattle() {
		// Sets the 5000 ms revive grace period first, then refills stats and clears combat state,
		// and ends in state 1 with full rage.
		reviveTimer = 5000L;
		reviveFrame = 0;
		this.refreshStats();
		Game.inventory.reset();
		Game.clearEffects();
		this.resetChain();
		this.clearBattle();
		this.loadDefaults();
		this.setState(1);
		this.addRage(100);
	}
	/**
	 * 获得指定物品
	 */
	public final void useItem(int typeId) {
		// By the createItem(type, count, null) calls elsewhere in this class, typeId is passed as
		// the count of item type 364.
		int n = typeId;
		Item item = WeaponItemSprite.createItem(364, n, null);
		InventoryManager.add(item);
	}
	/**
	 * 获取当前职业
	 */
	public final int getSlot() {
		return this.stats.job;
	}
	/**
	 * 保存外观与进度
	 */
	public final void saveState() {
		int job = this.stats.job;
		// 9 shorts, the look id and then 8 part ids, in the same layout that enter reads back.
		byte[] data = new byte[18];
		ByteReader out = new ByteReader(data);
		out.writeShort(this.getLookId());
		short[] params = super.getPartIds();
		int i = 0;
		for (int j = 8; i < j; ++i) {
			out.writeShort(params[i]);
		}
		String key = KeyEncoder.encode("GZ2-MCVIEW", job);
		Storage.save(key, data);
		((SkillProgress)this.stats).saveView();
		TaskManager.save(job);
		InventoryManager.save(job);
		InventoryManager.afterSave();
		Game.saveProgress(job);
		Game.saveGlobals();
		Game.inventory.save(job);
	}
	/**
	 * 是否有已保存状态
	 */
	public final boolean hasSaveData() {
		// A true result stays cached until enter or deleteSave clears it.
		if (!this.hasSavedView) {
			String key = KeyEncoder.encode("GZ2-MCVIEW", this.stats.job);
			byte[] data = Storage.load(key);
			this.hasSavedView = data != null;
		}
		return this.hasSavedView;
	}
	/**
	 * 存档加载标记
	 */
	public final void markReload() {
		this.needsReload = true;
	}
	/**
	 * 清理本地数据
	 */
	public final void deleteSave() {
		// Removes the saved view, skill view, inventory, tasks, progress, globals and save slot
		// for the current job.
		int job = this.stats.job;
		this.hasSavedView = false;
		String key = KeyEncoder.encode("GZ2-MCVIEW", job);
		Storage.delete(key);
		((SkillProgress)this.stats).deleteView();
		InventoryManager.delete(job);
		TaskManager.delete(job);
		Game.deleteProgress(job);
		Game.deleteGlobals();
		SaveSlots.delete(job);
	}
	/**
	 * 绘制
	 */
	public final void draw() {
		// Flag 16 gates drawing, update, input and commands; resetAll and endJointSkill clear it.
		if (!this.hasFlag(16)) {
			return;
		}
		if (this.skillEndState == 2) {
			return;
		}
		if (reviveTimer > 0L && reviveFrame % 3 == 0) {
			return;
		}
		// Flag 64 also stops update logic. The state switch waits until it is clear.
		if (this.pendingIdle && !super.hasFlag(64)) {
			this.pendingIdle = false;
			this.setState(1);
		}
		this.drawEffects();
		// 层级较低的技能先绘制
		if (Game.hero != this) {
			this.drawSkillPool(0);
		}
		// 绘制角色
		super.draw();
		if (levelUpEffect != null) {
			levelUpEffect.draw();
		}
		// 其余技能后绘制
		if (Game.hero == this) {
			if (this.jointSkill != null) { // 合击技能
				this.jointSkill.draw();
			}
		} else {
			this.drawSkillPool(1);
		}
	}
	/**
	 * 增加金币
	 */
	public final boolean addGold(int amount) {
		// Gold is capped at 100,000,000. The call returns false only when gold is already at the
		// cap. For example, 99,999,990 plus 50 is clamped to 100,000,000 and returns true.
		int[] totalCache = this.stats.getProgress();
		int current = totalCache[19];
		if (current >= 100000000) {
			return false;
		}
		totalCache[19] += amount;
		current = totalCache[19];
		Game.showFloatingText(amount+"", 5);
		if (current > 100000000) {
			totalCache[19] = 100000000;
		}
		return true;
	}
	/**
	 * 使用金币
	 */
	public final boolean spendGold(int amount) {
		// Subtracts without checking the balance; canAfford is the separate check.
		int[] totalCache = this.stats.getProgress();
		totalCache[19] -= amount;
		Game.showFloatingText(amount+"", 7);
		return true;
	}
	/**
	 * 判断是否有足够金币
	 */
	public final boolean canAfford(int amount) {
		int[] totalCache = this.stats.getProgress();
		int current = totalCache[19];
		// For example, with 300 gold an amount of 300 passes and 301 fails.
		if (current - amount < 0) {
			return false;
		}
		return true;
	}
	/**
	 * 获取当前金币
	 */
	public final int getGold() {
		int[] totalCache = this.stats.getProgress();
		return totalCache[19];
	}
	/**
	 * 增加经验，自动升级并计算多级跳
	 */
	public final boolean gainExp(int expAmount) {
		// Refuses once the level reaches 60. Before Game.unlocked, each gain from level 45 on
		// counts as 1, or 3 with triple experience. expForLevel(L) is the experience needed to
		// leave level L.
		int[] totalCache = this.stats.getProgress();
		int curExp = totalCache[18];
		int curLevel = totalCache[21];
		if (curLevel >= 99 || curLevel >= 60) {
			return false;
		}
		int gainExp = expAmount;
		if (!Game.unlocked && curLevel >= 45) {
			gainExp = 1;
		}
		if (Game.tripleExp) {
			gainExp *= 3;
		}
		Game.showFloatingText(gainExp + "", 4);
		int requiredExp = Hero.expForLevel(curLevel);
		int leveledUp = 0;
		// Multi-level loop. For example, at level 1 with 0 exp a gain of 200 meets the 83 needed,
		// leaving 117 with 242 needed for level 2, so one level is gained and exp becomes 117. At
		// 99 levels the loop stops.
		while (requiredExp <= curExp + gainExp) {
			leveledUp++;
			if (leveledUp >= 99) {
				totalCache[18] = Hero.expForLevel(99);
				break;
			}
			gainExp -= (requiredExp - curExp);
			curExp = 0;
			requiredExp = Hero.expForLevel(curLevel + leveledUp);
		}
		if (leveledUp > 0) {
			totalCache[18] = gainExp;
			boolean success = this.levelUp(leveledUp);
			if (success) {
				if (levelUpEffect == null) {
					levelUpEffect = Effect.createOn(55, this, false);
				} else {
					levelUpEffect.resetOn(55, this, false);
				}
			}
		} else {
			totalCache[18] += gainExp;
		}
		this.refreshHud();
		return true;
	}
	/**
	 * 尝试升级
	 */
	public final boolean levelUp(int gainedLevels) {
		// Adds levels, shows hint 11 once level 45 is reached while still locked, and clamps at 60
		// by setting exp to expForLevel(60) and returning false. Otherwise it grants one skill
		// point per level and rebuilds base stats for the job at index 20.
		int[] totalCache = this.stats.getProgress();
		totalCache[21] += gainedLevels;
		if (Requirement.isPending(11)) {
			if (Game.hintsEnabled && !Game.unlocked && totalCache[21] >= 45) {
				Game.showHint(11);
			}
		}
		if (totalCache[21] > 60) {
			totalCache[21] = 60;
			totalCache[18] = Hero.expForLevel(60);
			return false;
		} else if (totalCache[21] > 99) {
			totalCache[21] = 99;
			totalCache[18] = Hero.expForLevel(99);
			return false;
		} else {
			totalCache[22] += gainedLevels;
			int job = totalCache[20];
			this.applyStats(job);
			this.stats.refresh();
			this.refreshStats();
			return true;
		}
	}
	/**
	 * 消耗一个技能点提升技能等级
	 */
	public final boolean hasSkillPoint(int skillId) {
		// Spends one skill point to raise the skill one level, storing a new byte array as the
		// entry. Passive skills (type 2) then update the passive bonuses.
		CharacterStats sp = this.stats;
		int[] totalCache = sp.getProgress();
		if (totalCache[22] <= 0) {
			return false;
		}
		byte[] data = sp.getSkillLevel(skillId);
		byte level = data[0];
		byte state = data[1];
		byte nextLevel = (byte)(level + 1);
		sp.getProgress()[22]--;
		sp.skillLevels.put(new Integer(skillId), new byte[] { nextLevel, state });
		short[] skillData = CharacterStats.getSkillData(skillId);
		if (skillData[0] == 2) {
			sp.updatePassives(true);
		}
		return true;
	}
	/**
	 * 重置技能，返还已分配的技能点
	 */
	public final void collectStock() {
		// Refunds every assigned skill level as points. For example, 5 unspent points plus skills
		// at levels 3 and 2 gives 10. Shortcut slots holding skills (kind 2) are emptied as well.
		CharacterStats sp = this.stats;
		Hashtable h = sp.skillLevels;
		int points = this.stats.getProgress()[22];
		Enumeration keys = h.keys();
		while (keys.hasMoreElements()) {
			byte[] info = (byte[])h.get((Integer)keys.nextElement());
			points += info[0];
			info[0] = 0;
		}
		this.stats.getProgress()[22] = points;
		for (int i = 0; i < 6; i++) {
			int[] s = Game.inventory.getSkillSlot(i);
			if (s[0] == 2) {
				s[0] = -1;
				s[1] = -1;
			}
		}
	}
	/**
	 * 按职业与等级计算基础属性
	 */
	private void applyStats(int viewId) {
		// Writes into baseStats from job data using the level in baseStats[21], with growth as
		// level minus 1. For jobs 1, 257 and 513, index 0 gains 3 per level; for jobs 2, 1026 and
		// 2050, index 3 does. Index 2 gains 2 per level in both. Any other id leaves the stats
		// unchanged.
		SkillProgress sp = (SkillProgress)this.stats;
		int[] totalCache = sp.baseStats;
		short[] base = CharacterStats.getJobData(viewId);
		int level = totalCache[21];
		int growth = level - 1;
		switch (viewId) {
		case 1:
		case 257:
		case 513:
			totalCache[1] = base[1] + growth;
			totalCache[0] = base[0] + growth * 3;
			totalCache[2] = base[3] + (growth << 1);
			totalCache[3] = base[2] + growth;
			break;
		case 2:
		case 1026:
		case 2050:
			totalCache[1] = base[1] + growth;
			totalCache[0] = base[0] + growth;
			totalCache[2] = base[3] + (growth << 1);
			totalCache[3] = base[2] + growth * 3;
			break;
		}
	}
	/**
	 * 转职
	 */
	public final boolean useHealPotion(int targetView) {
		// Job change. Every equipment slot must be empty. It then needs level at least jobData[14]
		// and gold at least jobData[15], and, if jobData[16] is an item id and jobData[17] is a
		// count above 0, that many of the item. On success it charges the gold, removes the items,
		// switches the job and its stat fields, and refreshes the appearance.
		int[] slots = this.stats.equipment;
		// 身上有装备时不能转职
		boolean equipped = false;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] >= 0) {
				equipped = true;
				break;
			}
		}
		if (equipped) {
			Game.showMessage("身上还有装备，为了不影响转职，请全部脱下来！", 3000);
			return false;
		}
		CharacterStats sp = (SkillProgress)this.stats;
		short[] jobData = CharacterStats.getJobData(targetView);
		int[] totalCache = sp.getProgress();
		short needGold = jobData[15];
		short needItem = jobData[16];
		short needCount = jobData[17];
		if (totalCache[21] >= jobData[14] && totalCache[19] >= needGold
				&& (needItem < 0 || needCount <= 0 || InventoryManager.count(needItem) >= needCount)) {
			totalCache[19] -= needGold;
			if (needItem >= 0 && needCount > 0) {
				InventoryManager.remove(needItem, needCount);
				TaskManager.notifyItem(needItem, needCount, 2);
			}
			this.applyStats(targetView);
			totalCache[20] = targetView;
			totalCache[15] = jobData[4];
			totalCache[16] = jobData[9];
			totalCache[13] = jobData[5];
			totalCache[14] = jobData[6];
			totalCache[23] = jobData[8];
			sp.refresh();
			this.refreshStats();
			super.setAppearance(CharacterStats.getJobData(sp.getProgress()[20])[4], null, -1);
			Game.screen.show(3);
			return true;
		}
		Game.showMessage("条件不满足！", 3000);
		return false;
	}
	/**
	 * 是否为神装/神技状态
	 */
	public final boolean isGodMode() {
		return this.godMode;
	}
	/**
	 * 玩家升级为神/还原为普通人
	 */
	public final void setGodMode(boolean enabled) {
		// Enabling sets level 99, raises every skill in the tree to the value in its entry's
		// second byte, applies passives, and puts active skills into the first 6 shortcut slots.
		// Every positive id in the tree must have a skillLevels entry. Disabling sets level 1,
		// zeroes all skills, passives, slots and rage.
		int[] totalCache = this.stats.getProgress();
		Hashtable skills = this.stats.skillLevels;
		this.godMode = enabled;
		if (enabled) {
			// 等级满级
			totalCache[21] = 99;
			this.applyStats(totalCache[20]);
			// 技能满级 并分配至槽
			int slotIndex = 0;
			int[][] shortcutSkillIds = this.stats.getSkillTree();
			int row = 0;
			for (int rows = shortcutSkillIds.length; row < rows; ++row) {
				int col = 0;
				for (int cols = shortcutSkillIds[row].length; col < cols; ++col) {
					int skillId = shortcutSkillIds[row][col];
					if (skillId > 0) {
						byte[] skillProgressInfo = (byte[])skills.get(new Integer(skillId));
						skillProgressInfo[0] = skillProgressInfo[1];
						short[] skillConfig = CharacterStats.getSkillData(skillId);
						if (skillConfig[0] == 2) {
							this.stats.setPassiveLevel(skillId, skillProgressInfo[0]);
						} else {
							if (slotIndex < 6) { // 快捷栏最多6个
								Game.inventory.setSlot(slotIndex, 2, skillId);
							}
							++slotIndex;
						}
					}
				}
			}
			this.addRage(100);
		} else {
			// 等级重置为1
			totalCache[21] = 1;
			this.applyStats(totalCache[20]);
			// 技能清空
			Enumeration skillIt = skills.elements();
			for (; skillIt.hasMoreElements(); ) {
				byte[] skillProgressInfo = (byte[])skillIt.nextElement();
				skillProgressInfo[0] = 0;
			}
			this.stats.clearPassives();
			// 技能栏清空
			Game.inventory.clearSlots();
			// 清空怒气
			this.clearRage();
		}
		this.stats.refresh();
		this.refreshStats();
	}
	/**
	 * 获取目标等级经验
	 */
	public static int expForLevel(int targetLv) {
		// 50L² + 9L + 24, multiplied by 1.5 for levels 20 to 29 and doubled from level 30 on. For
		// example, level 20 gives 20204 × 1.5 = 30306 and level 30 gives 45294 × 2 = 90588. Level
		// 0 gives 24, so the value is never zero for a non-negative level.
		if (targetLv < 0) {
			return 0;
		}
		int baseExp = targetLv * 50 * targetLv + targetLv * 9 + 24;
		int adjustedExp = baseExp;
		if (targetLv >= 20 && targetLv < 30) {
			adjustedExp = (baseExp * 15) / 10;
		} else if (targetLv >= 30) {
			adjustedExp = baseExp << 1;
		}
		return adjustedExp;
	}
	/**
	 * 获取当前等级
	 */
	public final int getLevel() {
		int[] totalCache = this.stats.getProgress();
		int level = totalCache[21];
		return level;
	}
	/**
	 * 按类型查找药水并使用
	 */
	private void usePotionOfType(int n) {
		// A negative index means no potion of that kind was found.
		int index = InventoryManager.findPotion(n);
		if (index >= 0) {
			this.usePotion(index);
		}
	}
	/**
	 * 使用药水
	 */
	public final void usePotion(int index) {
		// Only items with ids 1 to 8, a count above 0 and item type 2 count as potions. The bonus
		// string is parsed into a temporary 24-slot array whose indices 10 and 11 give hp and mp
		// restore amounts.
		Item[] pouches = InventoryManager.bags[2];
		if (pouches == null) {
			return;
		}
		Item pouch = pouches[index];
		if (pouch == null) {
			return;
		}
		int[] pouchData = pouch.getValues();
		int pouchId = pouchData[1];
		int pouchCount = pouchData[2];
		if (pouchId > 0 && pouchId <= 8) {
			if (pouchCount <= 0) {
				return;
			}
			short[] itemData = WeaponItemSprite.getData(pouchId);
			int itemType = itemData[0];
			if (itemType != 2) {
				return;
			}
			String[] itemInfo = pouch.getStrings();
			int[] totalCache = new int[24];
			this.stats.parseBonus(totalCache, itemInfo[0], null);
			int LIFE = totalCache[10];
			int RAGE = totalCache[11];
			int maxHp = this.getMaxHp();
			int maxRage = this.getMaxMp();
			int restoredHp = 0;
			int restoredRage = 0;
			Object hint = null;
			// Health comes first. Each restore is capped at the maximum; for example, 80/100 hp
			// plus 50 gives 100. A cooldown refusal returns before anything is consumed.
			if (this.hp < maxHp && LIFE > 0) {
				if (Hero.bloodCooldown > 0) {
					if (Config.useDialogs) {
						hint = "血瓶使用冷却中！";
						Game.showDialog("血瓶使用冷却中！");
						return;
					} else {
						Game.showFloatingText("血瓶使用冷却中！", 0);
						return;
					}
				}
				this.hp += LIFE;
				if (this.hp > maxHp) {
					this.hp = maxHp;
				}
				restoredHp = 1;
				this.refreshHp();
				Hero.bloodCooldown = 5000;
			}
			// The mana part is skipped when health was just restored and mana is on cooldown, so
			// the potion is still used for its health part.
			if (this.extra < maxRage && RAGE > 0 && !(restoredHp == 1 && Hero.blueCooldown > 0)) {
				if (Hero.blueCooldown > 0) {
					if (Config.useDialogs) {
						hint = "蓝瓶使用冷却中！";
						Game.showDialog("蓝瓶使用冷却中！");
						return;
					} else {
						Game.showFloatingText("蓝瓶使用冷却中！", 0);
						return;
					}
				}
				this.extra += RAGE;
				if (this.extra > maxRage) {
					this.extra = maxRage;
				}
				restoredRage = 1;
				this.refreshMana();
				Hero.blueCooldown = 5000;
			}
			// If nothing was restored, the item is kept. Otherwise one is consumed from bag 2 at
			// this index.
			if (restoredHp == 0 && restoredRage == 0) {
				if (Config.useDialogs) {
					hint = "血量/蓝量已满！";
					Game.showDialog("血量/蓝量已满！");
					return;
				} else {
					Game.showFloatingText("血量/蓝量已满！", 0);
					return;
				}
			}
			InventoryManager.consume(2, 1, index);
			return;
		}
	}
	public final void equipItem(int slot) {
		// Checks job totals[20] and level totals[21] against the item. Visual parts 0 to 7 take
		// detail[3], and part 6 also sets part 7 from the gem level when it is above 0.
		if (slot < 0) {
			return;
		}
		Item item = InventoryManager.getItem(0, slot);
		int dataId = item.getInt(1);
		boolean b = WeaponItemSprite.canEquip(dataId, this.stats.totals[20], this.stats.totals[21]);
		if (!b) {
			Game.showMessage("条件不满足!", 1500);
			return;
		}
		short[] detail = WeaponItemSprite.getData(dataId);
		short equipType = detail[6];
		if (equipType >= 0 && equipType < 8) {
			super.setPart(equipType, detail[3]);
		}
		if (equipType == 6) {
			int gemLevel = WeaponItemSprite.getGemLevel(dataId);
			if (gemLevel > 0) {
				super.setPart(7, gemLevel);
			}
		}
		// The item that held this slot index goes back through swapEquip before the new slot is
		// recorded.
		int slotIndex = WeaponItemSprite.getSlotIndex(dataId);
		int s = this.stats.equipment[slotIndex];
		InventoryManager.swapEquip(s, slot);
		this.stats.equipment[slotIndex] = slot;
		String[] cache = null;
		switch (slotIndex) {
		case 0:
			detail = WeaponItemSprite.getData(dataId);
			equipType = detail[14];
			if (equipType > 0) {
				cache = WeaponItemSprite.getAttributes(equipType);
				this.ringDefense = Integer.valueOf(cache[2]);
			} else {
				this.ringDefense = 0;
			}
			break;
		case 4:
			detail = WeaponItemSprite.getData(dataId);
			equipType = detail[14];
			if (equipType > 0) {
				cache = WeaponItemSprite.getAttributes(equipType);
				this.ringAttack = Integer.valueOf(cache[2]);
			} else {
				this.ringAttack = 0;
			}
			break;
		}
		this.stats.recalculate(true);
	}
	public final void unequipItem(int slot) {
		// Restores the job's default look for the part from ViewDefs data, offset by 3, with part
		// 6 also restoring part 7 from index 10.
		Item item = InventoryManager.getItem(0, slot);
		int dataId = item.getInt(1);
		int equipType = WeaponItemSprite.getPart(dataId);
		if (equipType > 0) {
			short lookId = CharacterStats.getJobData(this.stats.getProgress()[20])[4];
			short[] viewData = ViewDefs.getData(lookId);
			super.setPart(equipType, viewData[equipType + 3]);
			if (equipType == 6) {
				super.setPart(7, viewData[10]);
			}
		}
		int statesIndex = WeaponItemSprite.getSlotIndex(dataId);
		InventoryManager.unequip(this.stats.equipment[statesIndex]);
		switch (statesIndex) {
		case 0:
			this.ringDefense = 0;
			break;
		case 4:
			this.ringAttack = 0;
			break;
		}
		// Current hp and mp move by the change in totals[10] and totals[11]. For example, a max hp
		// drop from 500 to 450 takes 50 off hp.
		int[] totals = this.stats.totals;
		int n = totals[10];
		int z = totals[11];
		this.stats.equipment[statesIndex] = -1;
		this.stats.recalculate(true);
		int nLEW = totals[10];
		int zLEW = totals[11];
		if (n != nLEW) {
			this.hp += (nLEW - n);
		}
		if (z != zLEW) {
			this.extra += (zLEW - z);
		}
	}
	/**
	 * 按键映射及输入监听。
	 */
	public final boolean handleEvent(GameEvent event) {
		// Key events are type 2: data[0] is 1 for a press and 0 for a release, and data[1] holds
		// the key bits. 0x551e is the union of the four direction masks 0x102, 0x4004, 0x408 and
		// 0x1010.
		if (!this.hasFlag(16)) {
			return false;
		}
		// 当前合击英雄不响应
		if (Game.hero == this) {
			return false;
		}
		boolean aa;
		int[] y;
		aa = false;
		y = event.getData();
		switch (event.getType()) {
		case 2:
			// In town only walking is handled (states 1 and 3), and the event always counts as
			// consumed.
			if (Game.inTown()) {
				int townState = this.priority;
				switch (townState) {
				case 1:
				case 3:
					if (y[0] == 1) {
						int inkey = y[1];
						if ((inkey & 0x551e) != 0) {
							this.startMove(inkey);
						}
					}
					if (townState == 3 && y[0] == 0) {
						this.setState(1);
					}
					break;
				default:
					break;
				}
				aa = true;
				break;
			}
			int[] eventData = y;
			boolean consumed;
			if (this.hasFlag(64)) {
				consumed = false;
			} else if (eventData == null) {
				consumed = false;
			} else {
				int key = eventData[1];
				// Keys with bits in 0xc0000 are left unconsumed for other listeners.
				if ((key & 0xc0000) != 0) {
					consumed = false;
				} else {
					// While a cutscene plays, keys are ignored unless a QTE is active, yet they
					// still count as consumed.
					if (!Game.cutscene.isPlaying() || QteScreen.active) {
						// 方向键按下/松开
						if ((key & 0x551e) != 0) {
							if (eventData[0] == 0) {
								this.setKeyHeld(key, false);
								if ((this.heldDirection & key) != 0) {
									this.heldDirection = 0;
								}
							} else if (eventData[0] == 1) {
								this.setKeyHeld(key, true);
								this.heldDirection = key;
							}
						}
						int state = this.priority;
						switch (state) {
						case 1:
						case 3:
							if (eventData[0] == 1) {
								// A second press of the same direction inside the 500 ms window
								// starts a dash straight away, with the same direction priority as
								// startMove.
								if (this.dashWindow > 0L && (this.bufferedKey & key) != 0) {
									// 连按同一方向：冲刺
									this.dashKey = key;
									if ((key & 0x102) != 0) {
										super.velY = -1;
										super.velX = 0;
									} else if ((key & 0x4004) != 0) {
										super.velY = 1;
										super.velX = 0;
									} else if ((key & 0x408) != 0) {
										super.velX = -1;
										super.velY = 0;
									} else if ((key & 0x1010) != 0) {
										super.velX = 1;
										super.velY = 0;
									}
									super.setFlags(key);
									this.setState(5);
								} else {
									if ((key & 0x551e) != 0) {
										this.dashWindow = 500L; // 有效缓冲500毫秒
										this.bufferedKey = key;
										this.startMove(key);
									} else if ((key & 0x3a280) != 0) {
										// slotForKey gives the kind, the id and, at index 2, the
										// cooldown. Kind 1 is a potion and kind 2 is a skill.
										int[] decodedKey = Game.inventory.slotForKey(key);
										if (decodedKey[0] == 1) {
											this.usePotionOfType(decodedKey[1]);
										} else if (decodedKey[0] == 2) {
											this.castSkill(decodedKey, key);
										}
									} else if ((key & 0x820) != 0) {
										// The basic attack starts the job's default skill id from
										// totals[23].
										this.startSkill(this.stats.totals[23]);
										this.attacking = true;
									} else if ((key & 0x40) != 0 && this.rage >= 100) {
										this.clearRage();
										Hero g2 = Game.hero;
										if (g2.priority != 6) {
											this.setState(99);
											short[] d = CharacterStats.getJobData(g2.stats.job);
											g2.setFlag(16, true);
											g2.setFlags(this.inputMask);
											int xSpeed = d[28];
											int ySpeed = d[29];
											if ((this.inputMask & 0x408) != 0) {
												xSpeed = -xSpeed;
											}
											if ((this.inputMask & 0x102) != 0) {
												ySpeed = -ySpeed;
											}
											g2.moveTo(this.getX() + xSpeed, this.getY() + ySpeed);
											if (g2.jointSkill == null) {
												g2.createJointSkill();
											}
											g2.partner = g2.jointSkill;
											g2.jointSkill.restart(g2, null);
											g2.resetChain();
											short assistSkillId = g2.jointSkill.params[22];
											if (assistSkillId > 0) {
												Game.playSound(assistSkillId, 3);
											}
											g2.setState(6);
										}
									}
									// Any action above that left a skill in partner moves this
									// hero into the skill state.
									if (this.partner != null) {
										this.setState(6);
									}
								}
							}
							// Releasing a key while moving re-evaluates movement from the keys
							// still held.
							if (state == 3 && eventData[0] == 0) {
								this.startMove(this.keyFlags);
							}
							break;
						// 技能施放
						case 6:
							// During a skill, potions can always be used, but another skill can
							// only be cast once castPhase reaches 4. castPhase comes from skill
							// data index 18 and is zeroed by castSkill.
							if (eventData[0] == 1) {
								int[] decodedKey = Game.inventory.slotForKey(key);
								if ((key & 0x3a280) != 0) {
									this.attacking = false;
									if (decodedKey[0] == 1) {
										this.usePotionOfType(decodedKey[1]);
									} else if (decodedKey[0] == 2) {
										if (this.castPhase == 4) {
											this.castSkill(decodedKey, key);
										}
									}
									break;
								}
								// A key matching the current chain mask queues the follow-up
								// skill, provided one exists and canChain(0) allows it.
								if ((key & this.chainKeyMask) != 0 && this.nextSkillId > 0 && this.stats.canChain(0)) {
									this.chainQueued = true;
								}
							}
							break;
						default:
							break;
						}
					}
					consumed = true;
				}
			}
			aa = consumed;
			break;
		case 4:
			aa = this.handleAction(y);
			break;
		case 6:
			if (y == null) {
				aa = true;
			} else {
				switch (y[0]) {
				case 1:
					// Only hits of kind 1 with sub-kind 2 apply, and only when the hero is alive,
					// not invincible and not reviving. The event is left unconsumed.
					if (y[1] == 2 && !this.isDead() && !Hero.invincible && Hero.reviveTimer <= 0L) {
						this.onHit(y);
					}
					break;
				}
				aa = false;
			}
			break;
		// 任务
		case 7:
			int[] data = event.getData();
			// Task commands: data[1] is the task id, data[2] the new status and data[3] the NPC.
			// task[14] holds the status and task[15] the assigned NPC.
			switch (data[0]) {
			case 1: {
				SkillProgress sp = (SkillProgress)this.stats;
				short taskId = (short)data[1];
				byte flag = (byte)data[2];
				byte npcId = (byte)data[3];
				String log = " CMD处理命令：" + taskId + " 转成flag：" + flag + " 给npc：" + npcId;
				short[] task = TaskManager.getTask(taskId);
				// Setting the status a task already has does nothing. A task already at status 4
				// cannot change.
				if (task[14] != flag) {
					if (task[14] == 4) {
						String finishedLog = "任务：" + taskId + " 已经被完成，无法接受";
						break;
					}
					// Status 0 and 4 detach the task from any NPC, and status 4 also plays a
					// sound.
					if (flag == 4 || flag == 0) {
						npcId = -1;
						if (flag == 4) {
							Game.playSound(-1, 2);
						}
					}
					task[14] = flag;
					task[15] = npcId;
					TaskManager.assignNpc(npcId, taskId);
					switch (flag) {
					// 接受任务
					case 2: {
						// On acceptance, the task's starting item (task[5] × task[6]) is granted.
						// A goal type of 0 or less marks the task as status 3 at once, and goal
						// type 1 reports the count of items already held.
						short itemType = task[5];
						short itemCount = task[6];
						if (itemType != -1 && InventoryManager.add(WeaponItemSprite.createItem(itemType, itemCount, null))) {
							TaskManager.notifyItem(itemType, itemCount, 1);
						}
						short goal = task[8];
						if (goal <= 0) {
							task[14] = 3;
						} else if (goal == 1) {
							TaskManager.notifyItem(task[9], task[10], 4);
						}
						break;
					}
					// 任务完成时结算
					case 4: {
						// Tasks with bit 2 set in task[3], other than value 3, go back to status 1
						// after finishing so they can be taken again. The rewards are task[13] exp
						// and task[12] gold.
						if ((task[3] & 2) != 0 && task[3] != 3) {
							task[14] = 1;
						}
						short expReward = task[13];
						if (expReward > 0) {
							sp.player.gainExp(expReward);
						}
						short goldReward = task[12];
						if (goldReward > 0) {
							sp.player.addGold(goldReward);
						}
						// Goal type 2 resets the counter in task[16], and goal type 1 takes the
						// collected items task[9] × task[10] away.
						short goal = task[8];
						if (goal == 2) {
							task[16] = 0;
						} else if (goal == 1) {
							short itemId = task[9];
							TaskManager.notifyItem(itemId, task[10], 2);
							InventoryManager.remove(itemId, task[10]);
						}
						break;
					}
					default:
						break;
					}
					TaskManager.refresh();
				}
				break;
			}
			case 2: { // 获得物品
				int itemType = data[1];
				int itemCount = data[2];
				if (InventoryManager.add(WeaponItemSprite.createItem(itemType, itemCount, null))) {
					TaskManager.notifyItem(itemType, itemCount, 1);
				}
				break;
			}
			default:
				break;
			}
			aa = true;
			break;
		default:
			break;
		}
		// When a QTE shows the keypad, a consumed event also releases the keypad.
		if (QteScreen.active) {
			if (QteScreen.showKeypad) {
				if (aa) {
					Game.keypad.release();
				}
			}
		}
		return aa;
	}
	/**
	 * 松开所有按键
	 */
	public final void onMenuExit() {
		// Clears all held keys and stops walking, so a menu opened mid-stride does not leave the
		// hero moving.
		this.keyFlags = 0;
		if (this.priority == 3) {
			this.setState(1);
		}
	}
	/**
	 * 清理战斗相关状态，重置所有动作标志
	 */
	public final void clearBattle() {
		// Stops all movement and charge, restores the pose for an interrupted state 12 or 17, and
		// returns a living hero to idle.
		this.heldDirection = 0;
		this.keyFlags = 0;
		this.aux1 = 0;
		this.aux0 = 0;
		this.attackTarget = 0;
		this.clearCharge();
		switch (this.priority) {
		case 12:
			this.stats.setPose(3);
			break;
		case 17:
			this.stats.setPose(2);
			break;
		}
		if (!this.isDead()) {
			this.setState(1);
		}
	}
	/**
	 * 加载默认配置
	 */
	private void loadDefaults() {
		this.stats.setStatus(24, true);
		this.stats.setStatus(15, true);
		this.stats.setStatus(16, true);
		this.stats.setStatus(1, true);
		this.stats.setStatus(4, true);
		this.stats.setStatus(5, true);
		this.stats.setStatus(16, true);
		this.stats.setStatus(16, true);
	}
	/**
	 * 重置操作、动作与连击状态
	 */
	public final void resetAll() {
		// Full reset: dash buffers and chain are cleared, the current skill is dropped, the hero
		// is hidden (flag 16), and the static combo is zeroed.
		this.resetChain();
		this.bufferedKey = 0;
		this.dashWindow = 0L;
		this.dashTime = 0L;
		this.dashKey = 0;
		this.keyFlags = 1;
		// 清除当前技能
		this.partner = null;
		this.setFlag(16, false);
		this.clearBattle();
		this.loadDefaults();
		Hero.comboCount = 0;
		Hero.comboBonus = 0;
		Hero.comboTimer = 0;
		this.resetMotion();
	}
	/**
	 * 创建技能实例
	 */
	private void startSkill(int l) {
		// Always uses pool 1 whatever the skill's layer, creating and caching the skill on first
		// use, then restarts it against the current target.
		this.partner = (Skill)this.skillPools[1].get(new Integer(l));
		if (this.partner == null) {
			this.partner = Skill.create(l, this, this.owner, this.faction, false);
			this.skillPools[1].put(new Integer(l), this.partner);
		}
		this.partner.restart(this, this.owner);
	}
	/**
	 * 释放技能：检查目标、蓝量与冷却
	 */
	private void castSkill(int[] decodedKey, int inkey) {
		// Needs a target unless the targeting mode (index 15) is 3. Mana cost is skill data index
		// 10 plus 20 per level; for example, base 30 at level 3 costs 90. God mode skips the mana
		// cost but not the cooldown.
		int keyIndex = decodedKey[1];
		short[] skillState = CharacterStats.getSkillData(keyIndex);
		short skillType = skillState[22];
		byte[] skill_data = this.stats.getSkillLevel(keyIndex);
		byte skillLevel = skill_data[0];
		int upkeepMP = skillState[10];
		int delayMS = skillState[11] & 65535;
		boolean enough = false;
		if (!(skillState[15] == 3) && this.owner == null) {
			Game.showMessage("没有目标！", 3000);
		} else {
			int mpCost = upkeepMP + skillLevel * 20;
			if (mpCost > this.extra) {
				Game.showFloatingText("蓝不够！", 0);
			} else {
				int[] skillConfig = Game.inventory.slotForKey(inkey);
				if (skillConfig[2] > 0) {
					Game.showFloatingText("技能冷却中！", 0);
				} else {
					if (!this.godMode) {
						this.extra -= mpCost;
						this.refreshMana();
					}
					// The cooldown is written into the shortcut slot, and the & 65535 reads the
					// short as unsigned.
					skillConfig[2] = delayMS;
					enough = true;
				}
			}
		}
		if (enough) {
			if (skillType > 0) {
				Game.playSound(skillType, 0);
			}
			this.castPhase = 0;
			BattleUnit targetUnit = null;
			if (skillState[15] != 3) {
				targetUnit = this.owner;
			}
			// Picks the pool by layer as in activate. A skill found there is restarted; a new one
			// is only created and cached.
			int pool_index = 1;
			int layer = GameCanvas.layerOf(skillState[9]);
			if (layer < this.getZ()) {
				pool_index = 0;
			}
			this.partner = (Skill)this.skillPools[pool_index].get(new Integer(keyIndex));
			if (this.partner == null) {
				Skill skill = Skill.create(keyIndex, this, targetUnit, this.faction, false);
				this.partner = skill;
				this.skillPools[pool_index].put(new Integer(keyIndex), skill);
			} else {
				this.partner.restart(this, targetUnit);
			}
			// Only forces state 6 here when already in state 6; from other states, handleEvent's
			// partner check does it.
			if (this.priority == 6) {
				this.clearCharge();
				if (this.partner != null) {
					this.setState(6);
				}
			}
		}
	}
	/**
	 * 基于玩家按下的按键，更新角色速度和状态
	 */
	private void startMove(int inkey) {
		// With no direction bits the hero goes idle. Otherwise the held direction wins over the
		// argument, and up, down, left, right are tested in that order; for example, 0x0C matches
		// 0x4004 first and moves down.
		int inkey2 = inkey;
		if ((inkey2 & 0x551e) == 0) {
			this.setState(1);
			return;
		}
		// 保持当前移动方向
		if ((this.heldDirection & 0x551e) != 0) {
			inkey2 = this.heldDirection;
		}
		if ((inkey2 & 0x102) != 0) {
			super.velY = -1;
			super.velX = 0;
		} else if ((inkey2 & 0x4004) != 0) {
			super.velY = 1;
			super.velX = 0;
		} else if ((inkey2 & 0x408) != 0) {
			super.velX = -1;
			super.velY = 0;
		} else if ((inkey2 & 0x1010) != 0) {
			super.velX = 1;
			super.velY = 0;
		}
		super.setFlags(inkey2);
		this.setState(3);
	}
	/**
	 * 清除连招状态
	 */
	protected final void resetChain() {
		// Mask 1 is the neutral chain mask restored after every skill.
		this.chainQueued = false;
		this.stats.setPose(0);
		this.nextSkillId = 0;
		this.chainKeyMask = 1;
	}
	/**
	 * 角色动画控制
	 */
	public final void onStep(int state) {
		// The animation index is a base value plus the facing offset. Skills use animation data
		// index 13 when it is not negative, flipping when index 16 is negative.
		int dirOffset = super.getDirectionOffset();
		int anim = -1;
		int dirFlag = -1;
		switch (state) {
		case 6:
			short[] d = this.partner.getData();
			anim = 9;
			short aInt = d[13];
			if (aInt >= 0) {
				anim = aInt;
				if (d[16] < 0) {
					dirFlag = 1;
				}
			}
			break;
		case 14:
			anim = 13;
			break;
		case 15:
			anim = 13;
			break;
		case 16:
			anim = 13;
			break;
		case 17:
			anim = 13;
			break;
		case 99:
			anim = 87;
			dirFlag = 1;
			break;
		}
		// Idle, walk and other looping animations are reapplied only when the state or facing
		// changed, so repeated setState calls do not restart them. onStep runs before
		// super.setState, so priority still holds the old state here.
		if (super.priority != state || super.counter != super.inputMask) {
			switch (state) {
			case 1:
				if (Game.inTown()) {
					anim = 78;
				} else {
					anim = 1;
				}
				break;
			case 3:
				if (Game.inTown()) {
					anim = 78;
				} else {
					anim = 5;
				}
				break;
			case 4:
				anim = 17;
				dirFlag = 1;
				break;
			case 5:
				anim = 73;
				break;
			case 11:
				anim = 21;
				break;
			case 12:
				anim = 25;
				dirFlag = 1;
				break;
			case 13:
				anim = 29;
				break;
			}
		}
		if (anim >= 0) {
			super.setAnim(anim + dirOffset, dirFlag);
		}
		super.counter = super.inputMask;
	}
	/**
	 * 切换状态
	 */
	public final void setState(int nextState) {
		// Exit cleanup runs only on a real change of state or key flags. Every path then runs
		// onStep, records the key flags in timer and zeroes both speeds before the new state sets
		// them.
		int from = super.priority;
		if (from != nextState || super.timer != super.keyFlags) {
			switch (nextState) {
			case 1:
				String log = "从状态：" + from + " 转到quit！";
				this.clearCharge();
				this.attacking = false;
				break;
			case 4:
				this.clearBattle();
				break;
			case 3:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				this.clearCharge();
				this.attacking = false;
				break;
			}
		}
		this.onStep(nextState);
		super.setState(nextState);
		super.timer = super.keyFlags;
		super.aux1 = 0;
		super.aux0 = 0;
		SkillProgress sp = (SkillProgress)this.stats;
		int[] t = sp.totals;
		int speed;
		switch (nextState) {
		case 1:
			break;
		// 移动
		case 3:
			// Vertical speed is 80% of horizontal. For example, totals[13] = 100 gives aux1 80
			// when moving vertically.
			speed = t[13];
			if (super.velY != 0) {
				super.aux1 = (speed * 80) / 100;
			}
			if (super.velX != 0) {
				super.aux0 = speed;
			}
			break;
		// 冲刺
		case 5:
			this.dashWindow = 0L;
			this.bufferedKey = 0;
			this.dashTime = CharacterStats.getJobData(t[20])[7];
			speed = t[14];
			if (super.velY != 0) {
				super.aux1 = (speed * 80) / 100;
			}
			if ((this.dashKey & 0x1418) != 0) {
				super.aux0 = speed;
			}
			break;
		// 释放技能
		case 6:
			// Entering a skill loads castPhase and the chain data. A negative follow-up id leaves
			// the previous mask and queue in place.
			short[] d = this.partner.getData();
			super.castPhase = d[18];
			this.nextSkillId = d[20];
			if (this.nextSkillId >= 0) {
				sp.prepare(0, this.nextSkillId, null, -1);
				this.chainKeyMask = d[21];
				this.chainQueued = false;
			}
			break;
		case 11:
			Stage stage = Game.stage;
			Game.signal(90, stage.stageId);
			break;
		case 17:
			// Knockback speed comes from modifiers[2][2], and its direction from actionFlags.
			super.attackTarget = sp.modifiers[2][2];
			if ((super.actionFlags & 0x102) != 0) {
				super.velY = -1;
				super.velX = 0;
			} else if ((super.actionFlags & 0x4004) != 0) {
				super.velY = 1;
				super.velX = 0;
			} else if ((super.actionFlags & 0x408) != 0) {
				super.velX = -1;
				super.velY = 0;
			} else if ((super.actionFlags & 0x1010) != 0) {
				super.velX = 1;
				super.velY = 0;
			}
			break;
		default:
			super.aux0 = 0;
			super.aux1 = 0;
			break;
		}
	}
	/**
	 * 每帧逻辑。
	 */
	public final void update() {
		// Order: inventory tick, base update (skipped every third frame while reviving), level-up
		// effect, then, unless flag 64 is set, targeting, combo, skills, state timers and
		// movement.
		if (!this.hasFlag(16)) {
			return;
		}
		Game.inventory.tick();
		if (Hero.reviveTimer > 0L) {
			Hero.reviveTimer -= GameCanvas.frameTime;
			Hero.reviveFrame++;
			if (Hero.reviveFrame % 3 == 0) {
				Game.skipFrame(this);
			} else {
				super.update();
			}
		} else {
			super.update();
		}
		if (levelUpEffect != null) {
			levelUpEffect.update();
		}
		if (super.hasFlag(64)) {
			return;
		}
		this.createJointSkill();
		if (!this.isDead()) {
			// 自动寻敌
			this.findTarget();
			// The combo only counts down while both effects exist. Avatar.maxCombo keeps the
			// highest count reached.
			Effect digits = Hero.comboDigitsEffect;
			Effect icon = Hero.comboIconEffect;
			if (Hero.comboTimer > 0) {
				if (digits != null) {
					if (icon != null) {
						Hero.comboTimer -= GameCanvas.frameTime;
						if (Hero.comboCount > Avatar.maxCombo) {
							Avatar.maxCombo = Hero.comboCount;
						}
						if (Hero.comboTimer > 0) {
							digits.update();
							icon.update();
						} else {
							Hero.comboTimer = 0;
							Hero.comboCount = 0;
							Hero.comboBonus = 0;
						}
					}
				}
			}
		}
		if (Game.hero == this) {
			if (this.jointSkill != null) { // 合击技能
				this.jointSkill.update();
			}
		} else {
			if (this.skillPools != null) {
				int i = 1;
				for (; i >= 0; --i) {
					Enumeration en = this.skillPools[i].elements();
					for (; en.hasMoreElements(); ) {
						Skill el = (Skill)en.nextElement();
						if (el != null) {
							el.update();
						}
					}
				}
			}
		}
		switch (super.priority) {
		case 1:
		case 3:
			if (this.dashWindow > 0) {
				this.dashWindow -= GameCanvas.frameTime;
			}
			break;
		case 4:
			if (this.model.isFinished()) {
				this.setState(11);
			}
			break;
		// 冲刺
		case 5:
			if (this.dashTime > 0) {
				this.dashTime -= GameCanvas.frameTime;
				if (this.dashTime <= 0) {
					this.dashKey = 0;
					this.startMove(super.keyFlags);
				}
			}
			break;
		// 技能中
		case 6:
			if (Game.hero == this) {
				if (this.model.isFinished()) {
					this.endJointSkill();
				}
			} else {
				// When a skill's animation ends, onSkillEnd with code 2 clears the skill. A queued
				// follow-up then starts straight away; otherwise the hero resumes moving from its
				// held keys.
				if (this.model.isFinished()) {
					if (this.partner == null) {
						this.startMove(super.keyFlags);
						this.resetChain();
					} else {
						int[] ev = { 2, -1 };
						this.partner.setState(3);
						this.onSkillEnd(ev);
						if (this.partner == null) {
							if (this.chainQueued) {
								int cachedSkillId = this.nextSkillId;
								this.startSkill(cachedSkillId);
								this.resetChain();
								this.setState(6);
							} else {
								this.resetChain();
								this.startMove(super.keyFlags);
							}
						}
					}
				} else if (this.partner == null && this.chainQueued && this.nextSkillId > 0) {
					this.clearCharge();
					int cachedSkillId = this.nextSkillId;
					this.startSkill(cachedSkillId);
					this.resetChain();
					this.setState(6);
				}
			}
			break;
		case 12:
			if (this.model.isFinished()) {
				super.attackTarget = 0;
				this.stats.setPose(3);
				this.setState(1);
			}
			break;
		case 17:
			if (super.attackTarget == 0) {
				this.stats.setPose(2);
				this.setState(1);
			}
			break;
		case 99:
			if (this.model.isFinished()) {
				this.setState(1);
			}
			break;
		}
		if (this.isDead()) {
			return;
		}
		// 移动
		int td = GameCanvas.frameTime;
		int vx = super.aux0;
		int vy = super.aux1;
		// Speeds are per ms, scaled by frameTime. Knockback speed comes first, then charge speed.
		// For example, attackTarget 10 with a 33 ms frame moves 330 by 264.
		if (super.attackTarget > 0) {
			vx = super.attackTarget;
			vy = (vx * 80) / 100;
		} else if (this.chargeValue > 0) {
			vx = this.chargeValue;
			vy = (vx * 80) / 100;
		}
		if (vx != 0 || vy != 0) {
			int dx = vx * td;
			int dy = vy * td;
			boolean moved = super.move(dx, dy, Hero.ignoreCollision, true);
			// A blocked move cancels any dash buffer. Except in skill or knockback states, it also
			// re-evaluates movement from the held keys.
			if (!moved) {
				this.dashWindow = 0L;
				this.bufferedKey = 0;
				this.dashTime = 0L;
				switch (super.priority) {
				case 6:
				case 12:
				case 17:
					break;
				default:
					this.startMove(super.keyFlags);
					break;
				}
			}
			// Knockback decays each frame by integer division. For example, 90 with divisor 3
			// becomes 30, 10, 3, 1 and then 0, which ends state 17 on the next update.
			if (super.attackTarget > 0) {
				int[][] modifierTable = this.stats.modifiers;
				if (super.priority == 17) {
					int c = modifierTable[2][3];
					super.attackTarget /= c;
				} else {
					int b = modifierTable[3][3];
					if (b > 0) {
						super.attackTarget /= b;
					} else {
						super.attackTarget /= 3;
					}
				}
			}
		}
	}
	/**
	 * 自动寻找敌人
	 */
	private void findTarget() {
		// With no target, it scans the first 15 enemy entries (stopping at the first null) and
		// keeps the nearest one in front by Manhattan distance, as long as that is under 5000. An
		// existing target is kept while it is in front, inside the screen rectangle at the
		// player's position, alive and not hidden. Otherwise it is dropped and the loop rescans
		// once.
		while (true) {
			if (this.owner == null) {
				int closestDis = 5000;
				int px = this.getX();
				int py = this.getY();
				for (int i = 0; i < 15; ++i) {
					final Enemy enemie = (Enemy)Game.enemies[i];
					if (enemie == null) {
						break;
					}
					final int ex = enemie.getX();
					final int ey = enemie.getY();
					if (this.isInFront(px, py, ex, ey)) {
						int curDis = GameCanvas.abs(px - ex) + GameCanvas.abs(py - ey);
						if (curDis < closestDis) {
							this.owner = enemie;
							closestDis = curDis;
						}
					}
				}
				return;
			}
			Sprite target = this.owner;
			if (this.isInFront(this.getX(), this.getY(), this.owner.getX(), this.owner.getY())
					&& GameCanvas.intersects(target.getX(), target.getY(), 0, 0, Game.player.getX(), Game.player.getY(), GameCanvas.getWidth(), GameCanvas.getHeight())
					&& !this.owner.isDead() && !this.owner.isHidden()) {
				return;
			}
			this.owner = null;
		}
	}
	/**
	 * 判断指定位置是否在角色面向的前方。
	 */
	private boolean isInFront(int x, int y, int tx, int ty) {
		final int inputMask = super.inputMask;
		boolean ahead;
		// Facing comes from inputMask. The up, down and left checks accept targets on the same
		// line, while the right check needs tx > x.
		if ((inputMask & 0x102) != 0 && ty <= y) {
			ahead = true;
		} else if ((inputMask & 0x1010) != 0 && tx > x) {
			ahead = true;
		} else if ((inputMask & 0x4004) != 0 && ty >= y) {
			ahead = true;
		} else if ((inputMask & 0x408) != 0 && tx <= x) {
			ahead = true;
		} else {
			ahead = false;
		}
		return ahead;
	}

	/**
	 * 获取碰撞包围盒。
	 */
	public final int[] getHitBox() {
		// A 40×40 box centred on the hero's position.
		return new int[] { this.getX() - 20, this.getY() - 20, 40, 40 };
	}
	/**
	 * 清除蓄力移动速度。
	 */
	private void clearCharge() {
		if (this.chargeValue > 0) {
			this.chargeValue = 0;
		}
	}
	/**
	 * cmd[4] selects the action and cmd[3] carries its value. The call always returns false.
	 */
	public final boolean onCommand(int[] cmd) {
		if (!this.hasFlag(16)) {
			return false;
		}
		if (this.hasFlag(64)) {
			return false;
		}
		switch (cmd[4]) {
		case 1:
			// End of a skill phase: code 3 keeps the current state so a queued follow-up can start
			// immediately.
			if (this.priority == 6) {
				if (this.partner != null) {
					int[] ev = { 3, -1 };
					this.partner.setState(3);
					this.onSkillEnd(ev);
					if (this.chainQueued && this.nextSkillId > 0) {
						this.clearCharge();
						this.partner = null;
						this.startSkill(this.nextSkillId);
						this.resetChain();
						this.setState(6);
					}
				}
			}
			break;
		case 2:
			// Starts a charge at speed cmd[3] in the current facing direction.
			this.chargeValue = cmd[3];
			int inkey = super.inputMask;
			if ((inkey & 0x102) != 0) {
				super.velY = -1;
				super.velX = 0;
			} else if ((inkey & 0x4004) != 0) {
				super.velY = 1;
				super.velX = 0;
			} else if ((inkey & 0x408) != 0) {
				super.velX = -1;
				super.velY = 0;
			} else if ((inkey & 0x1010) != 0) {
				super.velX = 1;
				super.velY = 0;
			}
			break;
		case 3:
			this.clearCharge();
			break;
		case 4:
			int atkerViewId = cmd[0];
			int hit = cmd[3];
			Game.spawnHit(atkerViewId, hit, 0);
			break;
		case 5:
			Game.clearEffects();
			break;
		}
		return false;
	}
	/**
	 * 当前属性
	 */
	public final SkillProgress getStats() {
		return (SkillProgress)this.stats;
	}
	/**
	 * 受到伤害
	 */
	protected final void takeDamage(int dam, boolean param2) {
		// Invincibility and the revive grace period both block damage before the base class sees
		// it.
		if (invincible) {
			return;
		}
		if (reviveTimer > 0L) {
			return;
		}
		super.takeDamage(dam, param2);
	}
	/**
	 * 技能结束
	 */
	public final void onSkillEnd(int[] ev) {
		// The skill is cleared in every case. End code 3 keeps the state so the caller can chain;
		// any other code returns a living hero to idle.
		this.partner = null;
		this.skillEndState = ev[1];
		int state = ev[0];
		if (state != 3) {
			if (!this.isDead()) {
				this.setState(1);
			}
		}
	}
	/**
	 * 取消当前技能
	 */
	public final void cancelSkill() {
		this.partner = null;
		this.resetChain();
		if (!this.isDead()) {
			this.setState(1);
		}
	}
	/**
	 * 合击技能结束
	 */
	public final void onJointSkillEnd(int[] ev) {
		this.skillEndState = 0;
		// Only the joint hero reacts, and only to the end of its own joint skill, matched by unit
		// id. It hides itself once its animation has finished.
		if (Game.hero == this) {
			if (ev[0] == this.jointSkill.unitId) {
				this.jointSkill = null;
				if (this.model.isFinished()) {
					this.endJointSkill();
				}
			}
		}
	}
	/**
	 * 获取对应技能
	 */
	public final Skill getSkill(int l) {
		// The active unit looks in pool 1 first, then pool 0. Any other instance gets its joint
		// skill.
		if (Game.activeUnit == this) {
			Integer key = new Integer(l);
			Skill skill = (Skill)this.skillPools[1].get(key);
			if (skill == null) {
				skill = (Skill)this.skillPools[0].get(key);
			}
			return skill;
		}
		return this.jointSkill;
	}
	/**
	 * 刷新血条
	 */
	protected final void refreshHp() {
		// A zero maximum leaves the bar untouched. For example, a 100-pixel bar at 150/1000 hp is
		// 15 wide, which is 15% and marks hp as low (20% or less).
		int maxHp = this.getMaxHp();
		if (maxHp == 0) {
			return;
		}
		StatusBar.hpWidth = (StatusBar.hpBarWidth * getHp()) / maxHp;
		if (StatusBar.hpBarWidth > 0) {
			int hpPercent = (StatusBar.hpWidth * 100) / StatusBar.hpBarWidth;
			if (hpPercent <= 20) {
				StatusBar.lowHp = true;
			} else {
				StatusBar.lowHp = false;
			}
		} else {
			StatusBar.lowHp = false;
		}
	}
	/**
	 * 刷新蓝条
	 */
	protected final void refreshMana() {
		int maxMp = this.getMaxMp();
		if (maxMp == 0) {
			return;
		}
		StatusBar.mpWidth = (StatusBar.mpBarWidth * getMp()) / maxMp;
	}
	/**
	 * 刷新经验条
	 */
	protected final void refreshHud() {
		int l = this.getLevel();
		int exp = getExp();
		int maxExp = Hero.expForLevel(l);
		// The divisor is expForLevel(level), which is at least 24 for any non-negative level.
		StatusBar.expWidth = (StatusBar.expBarWidth * exp) / maxExp;
	}
	/**
	 * 资源释放。
	 */
	protected final void disposeSkillPools() {
		// Releases each skill's model resource before disposing it, then nulls the pools so
		// activate builds them again.
		if (this.skillPools == null) {
			return;
		}
		int i = this.skillPools.length - 1;
		for (; i >= 0; --i) {
			Enumeration enumeration = this.skillPools[i].elements();
			while (enumeration.hasMoreElements()) {
				Skill skill = (Skill)enumeration.nextElement();
				ResourceCache.release(skill.model.getResource());
				skill.dispose();
			}
			this.skillPools[i].clear();
			this.skillPools[i] = null;
		}
		this.skillPools = null;
	}
	/**
	 * 创建角色合击技能
	 */
	private void createJointSkill() {
		int job = this.stats.job;
		short[] d = CharacterStats.getJobData(job);
		short jointId = d[27];
		// Created only once per instance, owned by Game.hero in faction 1. It also preloads the
		// sound id that the joint attack plays.
		if (this.jointSkill == null) {
			this.jointSkill = Skill.create(jointId, Game.hero, null, 1, false);
			short[] jointData = CharacterStats.getSkillData(jointId);
			Game.preload(jointData[22], 3, true);
		}
	}
	/**
	 * 释放合击技能
	 */
	public final void disposeJointSkill() {
		if (this.jointSkill != null) {
			ResourceCache.release(this.jointSkill.model.getResource());
			this.jointSkill.dispose();
			this.jointSkill = null;
		}
	}
	/**
	 * 增加怒气
	 */
	public final void addRage(int amount) {
		rage += amount;
		// For example, 80 + 50 is capped at 100.
		if (rage > 100) {
			rage = 100;
		}
	}
	/**
	 * 获取当前怒气值
	 */
	public final int getRage() {
		// God mode always reports full rage, and clearRage does nothing in god mode.
		if (this.godMode) {
			return 100;
		}
		return rage;
	}
	private void clearRage() {
		if (this.godMode) {
			return;
		}
		rage = 0;
	}
	public final void endJointSkill() {
		// Hides the joint hero (flag 16) and returns it to idle.
		this.setFlag(16, false);
		this.setState(1);
	}
}
