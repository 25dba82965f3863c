/*
 * Models the player character: its stats, inventory, skills, buffs, equipment, quests, experience
 * and gold live in static fields, while movement, input handling, targeting and drawing work on
 * the instance. loadMcConfig and loadExpTable must fill playerData and expTable before the first
 * create, because initData reads base stats from playerData on the first load and the level
 * thresholds from expTable every time. initData then restores saved data through loadState, folds
 * equipment bonuses into the effective stats with recalcStats and idles the player. Each frame
 * update advances timers, buffs, the state machine, movement and level-ups; handleMessage turns
 * key input and hit messages into state changes; render draws sprite, buff bubble and hp/mp bars.
 * Because the game state is static it outlives any one instance, and clearState resets it for a
 * new game.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.Entity;
import app.game.GameCanvas;
import app.game.Sprite2;

/**
 * Entity added to the stage by create; fields used here without a declaration, such as state,
 * direction, posX, posY, screenX, screenY, sprite and hitBox, are inherited. Positions are fixed
 * point: pixel values are turned into position units with << 8, and GameCanvas.toPixel converts
 * them back.
 */
class PlayerCharacter extends GameObject implements Entity {

    /** EXP table rows, keyed by level */
    private static Hashtable expTable;
    /**
     * Set once the level passes the last usable EXP row; while set, addExp gives nothing and
     * canLevelUp stays false. clearState does not reset it.
     */
    private static boolean levelCapped = false;

    // Effective (already-boosted) stats
    static int maxHp = 0, maxMp = 0;
    /**
     * Current hp and mp; setHp and setMp keep them between 0 and the base value plus equipment
     * bonus, while skill casting subtracts from mp directly after checking that the cost fits.
     */
    static int hp = 0, mp = 0;
    static int attack = 0;
    static int defense = 0, agility = 0, evasion = 0, accuracy = 0, luck = 0;
    // Base (unboosted) stats
    static int baseHp = 0, baseMp = 0;
    static int baseAttack = 0;
    static int baseDefense = 0, baseAgility = 0, baseEvasion = 0, baseAccuracy = 0, baseLuck = 0;

    /**
     * Gold; addGold clamps it to 0..9999999, while purchases, crafting, selling and the return
     * scroll change it directly after their own checks.
     */
    static int gold = 0;
    static int level = 1;
    static int exp = 0;
    /**
     * Cumulative exp needed for the next level, taken from column 1 of the EXP row for level + 1;
     * canLevelUp compares exp against it.
     */
    private static int nextLevelExp = 0;
    /**
     * Column 1 of the current level's EXP row, or 0 at level 1; applyDeathPenalty only takes exp
     * earned above this mark.
     */
    private static int prevLevelExp = 0;

    // {skillId, level} pairs; id 0 = empty
    static int[][] skillSlots = new int[4][2];
    // Fixed buff slots, filled by initBuffs
    private static Buff[] buffs = new Buff[7];
    /**
     * Set to the shop id of the last npc the player interacted with, 0 when that npc has no shop.
     */
    int targetNpcId = 0;
    /**
     * Length of the array clearState allocates for inventory: 96 ints hold 48 {itemId, count}
     * pairs, the same count loadState reads.
     */
    private static int inventoryCapacity = 96;
    // {itemId, count} pairs
    static int[] inventory = new int[96];
    /**
     * Set by addItem when canAddItem refuses; compactInventory clears it as soon as it passes a
     * free slot.
     */
    static boolean inventoryFull = false;
    /**
     * Extra inventory slots on top of the base 8; updateSlotCount must run after it changes so the
     * three derived sizes follow.
     */
    private static int bonusSlots = 0;
    private static int slotCount;
    private static int rowCapacity;
    private static int inventoryLength;

    static {
        // With no bonus slots: 8 slots, 8 * 6 = 48 entries and 48 << 1 = 96 ints, which matches
        // the 96-int inventory array. Every inventory scan stops at inventoryLength.
        slotCount = 8 + bonusSlots;
        rowCapacity = slotCount * 6;
        inventoryLength = rowCapacity << 1;
    }
    /**
     * Number of occupied inventory slots: insertItem adds one each time it claims an empty slot,
     * and the removal methods subtract one when a stack reaches zero.
     */
    static int itemKinds;
    // Item IDs equipped in 3 slots
    private static int[] equipment = new int[3];
    // Equipment mastery levels for the 3 slots (0-5)
    private static int equipLevelWeapon = 0;
    private static int equipLevelArmor = 0;
    private static int equipLevelAccessory = 0;
    /**
     * Per-category slot counters kept by insertItem and the removals: ids 0-99 count as potions,
     * 100-199 as materials, 200-299 as equipment and 300-399 as quest items.
     */
    static int equipCount;
    static int materialCount;
    static int questItemCount;
    static int potionCount;
    private boolean fightFlag = false;
    private boolean autoMove = false;
    // Recent on-screen messages, oldest first
    static String[] chatLog = new String[4];
    /**
     * Id of the last message shown through StageController.showMessage or Resources.getString;
     * most actions overwrite it just before showing it, and canUpgradeSkill shows whatever value
     * it already holds when it refuses.
     */
    private int lastMessageCode = 0;
    /**
     * Duration passed with shown messages; openLuckyBag sets it to 500 after its own notice and
     * equip puts it back to 1000.
     */
    private int messageDuration = 1000;
    /**
     * Raised after a refused skill book, a lucky bag, a skill upgrade or a failed purchase;
     * nothing in this class clears it.
     */
    public boolean hasPendingUpdate = false;

    /**
     * While 1, every input message in the idle state calls Item.reset.
     */
    static int mode = 1;
    /**
     * Set by requestReset and consumed by the next idle input message, which resets items and
     * skips interaction and attacks for that message; while set it also stops the attack combo
     * from chaining.
     */
    private static boolean resetPending = false;
    /**
     * Square box of side 2 * viewOffset centred on the player's screen position, rewritten in
     * place every update; getCameraBounds hands out this same array.
     */
    private static int[] cameraBounds = new int[4];
    // Half size of the camera box around the player
    private static int viewOffset = 0;
    /**
     * Direction, animation id and loop argument used by the last setState; comparing against them
     * lets setState skip restarting an unchanged animation.
     */
    private int lastDirection = 0;
    private int lastAnim = 0;
    private int lastAnimFlag = 0;
    /**
     * Values from the MC config: 0-7 base stats, 12 the camera half size and 13-17 the attack
     * combo frame marks. loadMcConfig creates it once.
     */
    private static PlayerData playerData;

    // Base stats are read from the config only while this is set
    private static boolean firstLoad = true;
    /**
     * True until initData has loaded the save, and setNeedsSetup can raise it again; addSkill
     * checks it to stay quiet while saved skills are restored.
     */
    private static boolean needsSetup = true;
    /**
     * Result of the last removal: true once a matching stack was found and reduced.
     */
    private static boolean itemLost = false;
    /**
     * Set when a stack reaches zero and is marked with id -1; compactInventory does nothing unless
     * it is set.
     */
    private static boolean inventoryDirty = false;

    // Lowest mana cost among learned skills
    private static int cooldownMin = 0;
    /**
     * Mana cost of the skill most recently attempted; autoUsePotions drinks mana potions until mp
     * reaches it.
     */
    private static int pendingCost = 0;
    /**
     * Cached counts for getSkillCount and getNormalSkillCount; 0 means not yet counted, and
     * addSkill resets both.
     */
    private int cachedSkillCount = 0;
    private int cachedNormalSkillCount = 0;
    /**
     * Time of the last buff tick, used to tick buffs at most once a second.
     */
    private long lastBuffTick = 0;
    /**
     * Set by takeDamage when a living player loses hp; update spawns effect 6 once and clears it.
     */
    private boolean hitFlash = false;
    /**
     * Per-frame speed on each axis, kept in 0..26 by setState; update multiplies it by
     * GameScreen.speedScale before moving.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Sign of movement on each axis (-1 or 1), set by setDirection; 0 until the first direction is
     * chosen.
     */
    private int dirX;
    private int dirY;
    /**
     * Time of the last successful skill cast, checked against the skill's cooldown field.
     */
    private long lastSkillTime;
    /**
     * Set when the player enters state 5; update waits 1000 ms after it before opening menu 42.
     */
    private long lastHitTime;
    /**
     * Damage dealt by the most recent takeDamage; render shakes the sprite while it is non-zero,
     * and update sets it back to 0 each frame.
     */
    private int lastDamage;
    // Nearest monster in front of the player
    private Monster targetEntity;
    private long lastMessageTime;
    /**
     * Clock value shared by updateMessages and updateQuestMessages; both set it to GameCanvas.now.
     */
    private long messageClock;

    /** Creates the player, registers it with the stage and initializes it */
	public static GameObject create(int x, int[] entry) {
		// applyParams runs before the player is added to stage list 0, and initData runs after
		// registration, pointing TaskManager.player at this object.
		PlayerCharacter player = new PlayerCharacter();
		player.applyParams(0, entry);
        StageController.addToList(player, 0);

        player.initData();
        return player;
    }

    /** Loads the player's base parameters from the MC config section once */
    public static void loadMcConfig() {
        // Only the first call parses; the MC section is removed from the reader afterwards.
        if (playerData != null) return;
        playerData = PlayerData.create();

        ConfigReader cfg = ConfigReader.getInstance();
        Hashtable mc = cfg.getSection("MC");
        // 0-7 base stats, 12 camera half size, 13-17 attack frame marks
        int[] vals = new int[18];
        // DEFINE fills vals from index 0 and ATTACK follows straight after it, so DEFINE must
        // supply exactly 13 numbers for the attack marks to land at 13-17, and the two lists
        // together may not exceed 18 entries or arraycopy throws.
        int[] defVals = ConfigReader.splitToInts((String)mc.get("DEFINE"), 0, ",", 0);
        int[] atkVals = ConfigReader.splitToInts((String)mc.get("ATTACK"), 0, ",", 0);
        System.arraycopy(defVals, 0, vals, 0,                defVals.length);
        System.arraycopy(atkVals, 0, vals, defVals.length, atkVals.length);

        playerData.setValues(vals);

        cfg.removeSection("MC");
	}

    /** Loads the exp-per-level table from the EXP config section into expTable */
    public static void loadExpTable() {
        // Same once-only guard as loadMcConfig; the EXP section is removed after parsing.
        if (expTable != null) return;
        expTable = new Hashtable();

        ConfigReader cfg = ConfigReader.getInstance();
        Hashtable sec = cfg.getSection("EXP");
        // Without an EXP section the table stays empty, and isMaxLevel then reports the cap at any
        // level.
        if (sec == null) return;

        // LVC gives the row count and rows are named LV1..LVn, but each row is keyed by its own
        // first number rather than by n. Column 1 is the cumulative exp threshold for that level
        // and columns 2-9 hold the stat gains onLevelUp adds.
        int lvCount = Integer.parseInt((String)sec.get("LVC"));
        for (int i = 0; i < lvCount; i++) {
            int[] rec = ConfigReader.splitToInts((String)sec.get("LV" + (i+1)), 0, ",", 0);
            // A repeated level key replaces the earlier row, which also lowers expTable.size() and
            // so the level cap.
            expTable.put(new Integer(rec[0]), rec); // key = level
        }

        cfg.removeSection("EXP");
	}

    /** Returns the EXP table row for a level, or null if there is none */
    private static int[] getExpEntry(int level) {
        // Callers index the result at once, so the table needs a row for every level from 2 up to
        // its size.
        return (int[])expTable.get(new Integer(level));
    }

    /** Loads base stats and saved state on first use, then resets the runtime state */
    public final void initData() {
        // Base stats come from the config only on the first load; later inits keep the base stats
        // already held, whether they came from a save or from level-ups.
        if (firstLoad) {
            firstLoad = false;
            // Index order follows the config layout: 5 is accuracy, 6 luck and 7 evasion, which
            // differs from the order the fields are declared in.
            baseHp = playerData.values[0];
            baseMp = playerData.values[1];
            baseAttack = playerData.values[2];
            baseDefense = playerData.values[3];
            baseAgility = playerData.values[4];
            baseEvasion = playerData.values[7];
            baseAccuracy = playerData.values[5];
            baseLuck = playerData.values[6];
            viewOffset = playerData.values[12];
        }

        // Registers this instance as the player TaskManager works with; activeQuests is kept if it
        // already exists.
        TaskManager.player = this;
        if (activeQuests == null) {
            activeQuests = new Vector();
        }
        // Buffs must exist before loadState, because addBuffFromId reads buffId on every slot.
        initBuffs();

        // The save is read only while needsSetup is true; later inits keep the in-memory state.
        // Full hp and mp are given only when GameScreen.spawnX is 0.
        if (needsSetup) {
            loadState();
            needsSetup = false;
            if (GameScreen.spawnX == 0) {
                restoreFull();
            }
        }

        // Effective stats and both exp thresholds are rebuilt from whatever base values and level
        // are now held.
        recalcStats();
        updateNextLevelExp(level);
        updatePrevLevelExp(level);

        // Per-instance movement, animation and timing state is cleared, and setState(0) selects
        // the idle animation with zero speed.
        lastDirection = 0;
        lastAnim = 0;
        lastAnimFlag = 0;
        lastHitTime = 0L;
        lastSkillTime = 0L;
        moveDx = 0;
        moveDy = 0;
        dirX = 0;
        dirY = 0;
        pendingAction = null;
        setState(0);
    }

    /** Refreshes derived slot counts; call after changing bonusSlots */
    private static void updateSlotCount() {
        // Each slot holds 6 entries of two ints each, so the inventory length is slots * 6 * 2.
        slotCount = 8 + bonusSlots;
        rowCapacity = slotCount * 6;
        inventoryLength = rowCapacity << 1;
    }

    public static int getSlotCount() {
        return slotCount;
    }

    public static int getBonusSlots() {
        return bonusSlots;
    }

    /** Recalculates effective stats from base values plus equipment bonuses */
    private void recalcStats() {
        // Each effective stat is base plus the summed equipment column: 0 hp, 1 mp, 2 attack, 3
        // defense, 4 agility, 5 accuracy, 6 luck, 7 evasion. Buffs and consumable gains are not
        // included, so any gain applyItemEffect added to attack and the other combat stats is
        // dropped here. hp and mp are not clamped to the new maxima; equip does that itself.
        maxHp = baseHp + getEquipBonus()[0];
        maxMp = baseMp + getEquipBonus()[1];
        defense = baseDefense + getEquipBonus()[3];
        attack = baseAttack + getEquipBonus()[2];
        defense = baseDefense + getEquipBonus()[3];
        agility = baseAgility + getEquipBonus()[4];
        accuracy = baseAccuracy + getEquipBonus()[5];
        evasion = baseEvasion + getEquipBonus()[7];
        luck = baseLuck + getEquipBonus()[6];
    }

    /** Applies full hp/mp restore with current equipment bonuses */
    public final void restoreFull() {
        // Fills hp and mp to their caps of base plus equipment bonus, the same values recalcStats
        // gives maxHp and maxMp.
        setHp(baseHp + getEquipBonus()[0]);
        setMp(baseMp + getEquipBonus()[1]);
    }

    /** Adds a consumable's gains to the effective stats */
    private void applyItemEffect(int itemId, boolean add) {
        // Ids of 0 or below do nothing. Item data columns: 10 hp, 11 mp, 3 attack, 4 defense, 5
        // agility, 7 accuracy, 6 evasion, 9 luck. hp and mp go through setHp and setMp and stay
        // within their caps; the combat stats grow on the effective values only, which lasts until
        // the next recalcStats.
        if (itemId <= 0) return;
        setHp(hp + Item.getItemData(itemId)[10]);
        setMp(mp + Item.getItemData(itemId)[11]);
        attack  += Item.getItemData(itemId)[3];
        defense += Item.getItemData(itemId)[4];
        agility += Item.getItemData(itemId)[5];
        accuracy += Item.getItemData(itemId)[7];
        evasion += Item.getItemData(itemId)[6];
        luck    += Item.getItemData(itemId)[9];
    }

    /** Converts an item's stat columns into the 8-entry bonus layout */
    private static int[] getItemBonus(int itemId) {
        int[] s = new int[8];
        // An empty or unequipped slot (0 or -1) yields all zeros, so it adds nothing to the sums.
        // The column mapping matches applyItemEffect: item column 6 lands in s[7] and column 9 in
        // s[6].
        if (itemId <= 0) return s;
        s[0] = Item.getItemData(itemId)[10];
        s[1] = Item.getItemData(itemId)[11];
        s[2] = Item.getItemData(itemId)[3];
        s[3] = Item.getItemData(itemId)[4];
        s[4] = Item.getItemData(itemId)[5];
        s[5] = Item.getItemData(itemId)[7];
        s[7] = Item.getItemData(itemId)[6];
        s[6] = Item.getItemData(itemId)[9];
        return s;
    }

    /** Sums all 3 equipped-slot bonuses into a single [8] array. */
    private int[] getEquipBonus() {
        // For each of the 8 indexes the three slot bonuses are fetched again and added; a weapon
        // with attack 5 and an accessory with attack 2 give total[2] = 7.
        int[] total = new int[8];
        for (int i = 0; i < 8; i++) {
            total[i] = getItemBonus(getWeaponId(0))[i]
                     + getItemBonus(getArmorId(0))[i]
                     + getItemBonus(getAccessoryId(0))[i];
        }
        return total;
    }

    /** Controls whether base stats are read from the config on the next init */
    public static void setFirstLoad(boolean val) {
        // initData only reads the config stats while this is true and clears it itself.
        firstLoad = val;
    }

    /** Controls whether the saved state is loaded on the next init */
    public static void setNeedsSetup(boolean val) {
        needsSetup = val;
    }

    /** Restores saved data or initializes defaults */
    private void loadState() {
        // No save data means a fresh character with default gold, gear and skills. Otherwise
        // fields are read in a fixed order and width: level byte, exp int, base hp and mp ints,
        // attack and defense shorts, agility, accuracy, luck and evasion bytes, gold int, 7 buff
        // bytes, 4 skill id/level byte pairs, a bonus-slot byte, 48 short/byte item pairs, 3
        // mastery bytes, 3 equipment shorts and 6 quest ints. Changing any width or the order
        // shifts every field after it.
        byte[] raw = CutsceneManager.getSaveData();
        if (raw != null) {
            CutsceneManager.setScript(raw, 3);
            byte level = CutsceneManager.readByte();
            PlayerCharacter.level = level;
            int exp = CutsceneManager.readInt();
            PlayerCharacter.exp = exp;
            int baseHp = CutsceneManager.readInt();  PlayerCharacter.baseHp = baseHp;
            int baseMp = CutsceneManager.readInt();  PlayerCharacter.baseMp = baseMp;
            short baseAtk = CutsceneManager.readShort();       PlayerCharacter.baseAttack = baseAtk;   // base ATK (without weapon)
            short baseDef = CutsceneManager.readShort();       PlayerCharacter.baseDefense = baseDef; // base DEF (without armor)
            byte baseAgi = CutsceneManager.readByte();     PlayerCharacter.baseAgility = baseAgi;
            byte baseAcc = CutsceneManager.readByte();     PlayerCharacter.baseAccuracy = baseAcc;
            byte baseLck = CutsceneManager.readByte();     PlayerCharacter.baseLuck = baseLck;
            byte baseEva = CutsceneManager.readByte();     PlayerCharacter.baseEvasion = baseEva;
            int gold = CutsceneManager.readInt();
            PlayerCharacter.gold = gold;
            // Active buff ids first, then skills.
            for (int b = 0; b < 7; b++) {
                // Each saved byte goes through addBuffFromId, which switches on the matching slot;
                // an id that matches no slot changes nothing.
                addBuffFromId(CutsceneManager.readByte());
            }
            for (int i = 0; i < 4; i++) {
                int skillId = CutsceneManager.readByte();
                int skillLv = CutsceneManager.readByte();
                // addSkill refuses ids not in the skill table, duplicates and levels of 0 or
                // below, so empty pairs leave their slot free.
                addSkill(skillId, skillLv);
            }

            // Extra inventory rows
            byte savedBonus = CutsceneManager.readByte();
            if (savedBonus > 0 && bonusSlots + savedBonus <= 0) {
                bonusSlots += savedBonus;
                updateSlotCount();
            }
            // 48 inventory entries
            for (int i = 0; i < 48; i++) {
                int id = CutsceneManager.readShort();
                int qty = CutsceneManager.readByte();
                // Items are reinserted through addItem, which skips ids outside 1-599 and zero
                // counts, restacks them and adds to itemKinds and the category counters; an item
                // 81 also switches its buff back on.
                addItem(id, qty);
            }
            // Equipment levels (3 slots, 1 byte each)
            setEquipLevel(0, CutsceneManager.readByte());   // weapon
            setEquipLevel(1, CutsceneManager.readByte());   // armor
            setEquipLevel(2, CutsceneManager.readByte());   // accessory
            // Equipment slots (3 items saved)
            short wId = CutsceneManager.readShort();  PlayerCharacter.equipment[0] = wId;
            short aId = CutsceneManager.readShort();  PlayerCharacter.equipment[1] = aId;
            short acId = CutsceneManager.readShort();  PlayerCharacter.equipment[2] = acId;
            // Active quest ids
            int[] questIds = new int[6];
            CutsceneManager.readInts(questIds, 0, questIds.length);
            // Make sure the player is clean before importing quests
            if (activeQuests != null && activeQuests.size() > 0) activeQuests.removeAllElements();
            for (int qi = 0; qi < questIds.length; qi++) {
                // Each known saved quest is added without a notice; quests whose state field 2 is
                // 2 or 3 get flag bit 4, and TaskManager.update runs once per quest.
                if (TaskManager.exists(questIds[qi])) {
                    this.addQuest(questIds[qi], false);
                    int qId = questIds[qi];
                    int qState = TaskManager.getState(qId, 2);
                    if (qState == 2 || qState == 3) {
                        TaskManager.setFlagBit(qId, 4);
                    }
                    TaskManager.update();
                }
            }

            CutsceneManager.restoreScript();
        } else {
            // Defaults for a fresh character
            PlayerCharacter.gold = 5000;
            PlayerCharacter.equipment[0] = 200;
            PlayerCharacter.equipment[1] = 100;
            PlayerCharacter.equipment[2] = 300;
            this.addSkill(1, 1); // base skills
            this.addSkill(2, 1);
            this.addSkill(3, 1);
            this.addSkill(4, 1);
            // Item 81 is applied straight away through grantItem, which only switches on its buff;
            // item 85 goes into the inventory, where getPriceRate turns it into a 50 percent rate.
            if (BaseForm.isPayEnabled(6)) this.grantItem(81, 1);
            if (BaseForm.isPayEnabled(7) && !hasItem(85)) this.addItem(85, 1);
        }
    }

    /** Clears all player state (called at the start of every new game) */
    public final void clearState() {
        // Resets current stats, level, skills, inventory, equipment, mastery levels, buffs and
        // quests. Gold, base stats, levelCapped, the category counters and the load flags are left
        // as they are.
        hp = 0;
        mp = 0;
        attack = 0;
        defense = 0;
        agility = 0;
        evasion = 0;
        accuracy = 0;
        luck = 0;
        level = 1;
        exp = 0;
        itemKinds = 0;
        skillSlots = new int[4][2];
        inventory = new int[inventoryCapacity];
        bonusSlots = 0;
        updateSlotCount();
        equipment = new int[3];
        equipLevelWeapon = 0;
        equipLevelArmor = 0;
        equipLevelAccessory = 0;
        // All seven buff slots become null; the next initData refills them through initBuffs, and
        // code that reads buffs[n].active expects that to have happened first.
        buffs = new Buff[7];
        // With both quest maps gone, refreshQuestList clears the quest panel text.
        activeQuests = null;
        questLog = null;
        refreshQuestList();
    }


    // -- buff helpers --

    /** Creates the buff for every empty slot; slot i holds buff i + 1 */
    private void initBuffs() {
        // Slot index is id - 1, and other methods read slots by position: slot 0's value scales
        // movement speed, slots 1 and 3 block input and movement, slot 4 boosts exp and slot 5
        // triggers autoUsePotions. Existing slots are kept, so running buffs survive a re-init.
        int length = buffs.length;
        for (int i = 0; i < length; i++) {
            if (buffs[i] == null) {
                buffs[i] = Buff.create(i + 1);
            }
        }
    }

    /** Switches on the buff with the given id if it is not already running */
    private void addBuffFromId(int id) {
        // Every slot is checked and must be non-null. An inactive match is switched on, given this
        // player as owner if it has none, and activated; an already active match is left running,
        // so repeated calls do not restart it.
        int length = buffs.length;
        for (int i = 0; i < length; i++) {
            if (buffs[i].buffId == id) {
                if (buffs[i].active == 0) {
                    new StringBuffer().append("buff:").append(id).append("\u5f00\u542f\uff01");
                    buffs[i].active = 1;
                    if (buffs[i].owner == null) {
                        buffs[i].owner = this;
                    }
                    buffs[i].activate();
                } else {
                    new StringBuffer().append("buff:").append(id).append("\u4e0d\u5b58\u5728\uff01");
                }
            }
        }
    }

    // Slot that was emptied by the most recent unequip.
    private static int lastUnequipped = 0;

    /**
     * Set by script command 1 after its skill is released; update clears it when the cancel
     * countdown ends.
     */
    boolean skillReady = false;
    boolean skillCancel = false; // while set, update only counts skillTimer down
    /**
     * Frames left while skillCancel is set; update counts it down by one per call.
     */
    int skillTimer = 0;
    // Skill currently being cast
    private SkillEffect pendingAction;
    /**
     * Cleared by resetHitCounts.
     */
    private int hitCountA;
    private int hitCountB;

    // Npc last interacted with
    public Npc interactTarget;

    /**
     * Active quest ids as Integer objects, at most 6; created on demand and dropped by clearState.
     */
    private static Vector activeQuests;

    /** Info text of each active quest, keyed by quest id */
    private static Hashtable questLog;
    /**
     * Four-line ticker of quest accept and complete notices, created by the first addQuestMessage.
     */
    public static String[] questMessages;

    /**
     * Time the quest ticker last changed; a line scrolls out 1.2 s after it.
     */
    private static long lastQuestMessageTime = 0L;
    // Post-revive invincibility, in ms
    private static long invincibleTimer;
    // Frame counter for the invincibility blink
    private static int frameCounter;

    // -- inventory --

    public static boolean hasItem(int itemId) {
        // Only ids 1-599 are looked up; ids sit at even indexes, and a stack removed but not yet
        // compacted carries id -1, so it never matches.
        if (itemId > 0 && itemId < 600) {
            for (int i = 0; i < inventoryLength; i += 2) {
                if (inventory[i] == itemId) {
                    return true;
                }
            }
        } else {
            new StringBuffer().append("\u6b64item:").append(itemId).append(" \u4e0d\u5b58\u5728!");
        }
        return false;
    }

    public final int getItemCount(int itemId) {
        // hasItem rejects missing ids quickly; the loop then steps two ints per entry (the inner
        // i++ plus the loop's own) and adds every matching stack, so stacks of 10 and 4 of the
        // same potion give 14.
        int total = 0;
        if (hasItem(itemId)) {
            for (int i = 0; i < inventoryLength; i++) {
                if (inventory[i] == itemId) {
                    i++;
                    total += inventory[i];
                } else {
                    i++;
                }
            }
        }
        return total;
    }

    public final int getItemCountAt(int slot) {
        int index;
        // A slot number maps to index slot * 2 and the count sits in the next int; slot 5 gives
        // index 10 and count inventory[11]. Indexes outside the used length give 0.
        if ((index = slot << 1) >= 0 && index <= inventoryLength - 1 && isEvenIndex(index)) {
            return inventory[index + 1];
        }
        new StringBuffer().append("\u6b64itemIndex:").append(index).append(" \u4e0d\u5b58\u5728!");
        return 0;
    }

    /** Applies an item's effect count times without taking it from the inventory */
    private void grantItem(int itemId, int count) {
        // Applies an item's effect count times without taking anything from the inventory; buyItem
        // uses it for instant-use purchases and loadState for the starter item 81. The return
        // scroll is handled first and at most once: when GameScreen.spawnX is 0 it only shows
        // message 129.
        if (itemId == 7) {
            if (GameScreen.spawnX == 0) {
                lastMessageCode = 129;
                StageController.showMessage(3, lastMessageCode, messageDuration);
                return;
            }
            new StringBuffer().append("\u56de\u57ce Item :").append(itemId).append("\u88ab\u4f7f\u7528");
            useReturnScroll();
            return;
        }
        // The range 81..81 admits only item 81, whose sole effect is its buff.
        if (itemId >= 81 && itemId <= 81) {
            activateItemBuff(itemId);
            return;
        }
        int equipSlot = 0;
        int equipLevel = 0;
        // Item field 14 names the skill an item upgrades, fields 12 and 13 a mastery book's slot
        // and level. Both checks run before any effect: canLearnEquipLevel accepts only the very
        // next mastery level, and canUpgradeSkill also refuses a skill that is not learned yet.
        int skillId = Item.getItemField(itemId, 14);
        if (itemId >= 11 && itemId <= 25) {
            equipSlot = Item.getItemField(itemId, 12);
            equipLevel = Item.getItemField(itemId, 13);
            if (!canLearnEquipLevel(equipSlot, equipLevel)) {
                return;
            }
        }
        if (skillId > 0 && !canUpgradeSkill(skillId)) {
            new StringBuffer().append("\u6280\u80fd :").append(skillId).append("\u5df2\u6ee1\u7ea7\uff01");
            hasPendingUpdate = true;
            lastMessageCode = 134;
            StageController.showMessage(3, lastMessageCode, messageDuration);
            return;
        }
        // Dispatch by id range: 1-6 consumables, 82 and 83 add one and five levels, 91-94 raise a
        // skill by one, 11-25 set mastery, 8 opens a lucky bag. The mastery check ran once, so
        // each repeat sets the same level again.
        for (int n = 0; n < count; n++) {
            if (itemId > 0 && itemId <= 6) {
                applyItemEffect(itemId, true);
                new StringBuffer().append("\u836f\u54c1 Item :").append(itemId).append("\u88ab\u4f7f\u7528");
            } else if (itemId >= 82 && itemId <= 83) {
                new StringBuffer().append("\u7b49\u7ea7\u63d0\u5347\u4e66 Item :").append(itemId)
                        .append("\u88ab\u4f7f\u7528");
                if (itemId == 82) {
                    levelUpBy(1);
                } else if (itemId == 83) {
                    levelUpBy(5);
                }
            } else if (itemId >= 91 && itemId <= 94) {
                new StringBuffer().append("\u6280\u80fd\u4e66 Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                upgradeSkill(skillId, 1);
            } else if (itemId >= 11 && itemId <= 25) {
                new StringBuffer().append("\u88c5\u5907\u7cbe\u901a\u4e66 Item :").append(itemId)
                        .append("\u88ab\u4f7f\u7528");
                setEquipLevel(equipSlot, equipLevel);
            } else if (itemId == 7) {
                new StringBuffer().append("\u56de\u57ce Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                useReturnScroll();
            } else if (itemId >= 8 && itemId <= 8) {
                new StringBuffer().append("\u798f\u888b Item :").append(itemId).append("\u88ab\u5f00\u542f");
                openLuckyBag(itemId);
            }
        }
    }

    /** Uses one item with the given id from the inventory */
    private void useItemById(int itemId) {
        // Consumes one unit with removeItems and applies the effect only if that removal
        // succeeded; autoUsePotions and useReviveItem call it. The return scroll is never removed
        // here, as useReturnScroll charges gold instead. An id that matches no branch, such as 86
        // from useReviveItem, is just consumed.
        if (itemId == 7) {
            if (GameScreen.spawnX == 0) {
                lastMessageCode = 129;
                StageController.showMessage(3, lastMessageCode, messageDuration);
                return;
            }
            new StringBuffer().append("\u56de\u57ce Item :").append(itemId).append("\u88ab\u4f7f\u7528");
            useReturnScroll();
            return;
        }
        int equipSlot = 0;
        int equipLevel = 0;
        int skillId = Item.getItemField(itemId, 14);
        if (itemId >= 11 && itemId <= 25) {
            equipSlot = Item.getItemField(itemId, 12);
            equipLevel = Item.getItemField(itemId, 13);
            if (!canLearnEquipLevel(equipSlot, equipLevel)) {
                return;
            }
        }
        if (skillId > 0 && !canUpgradeSkill(skillId)) {
            new StringBuffer().append("\u6280\u80fd :").append(skillId).append("\u5df2\u6ee1\u7ea7\uff01");
            hasPendingUpdate = true;
            lastMessageCode = 134;
            StageController.showMessage(3, lastMessageCode, messageDuration);
            return;
        }
        // removeItems takes the unit from the earliest stacks first and reports false when none is
        // held, in which case nothing happens.
        if (removeItems(itemId, 1)) {
            if (itemId > 0 && itemId <= 6) {
                applyItemEffect(itemId, true);
                new StringBuffer().append("\u836f\u54c1 Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                return;
            }
            if (itemId >= 82 && itemId <= 83) {
                new StringBuffer().append("\u7b49\u7ea7\u63d0\u5347\u4e66 Item :").append(itemId)
                        .append("\u88ab\u4f7f\u7528");
                if (itemId == 82) {
                    levelUpBy(1);
                    return;
                }
                if (itemId == 83) {
                    levelUpBy(5);
                    return;
                }
            } else {
                if (itemId >= 91 && itemId <= 94) {
                    new StringBuffer().append("\u6280\u80fd\u4e66 Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                    upgradeSkill(skillId, 1);
                    return;
                }
                if (itemId >= 11 && itemId <= 25) {
                    new StringBuffer().append("\u88c5\u5907\u7cbe\u901a\u4e66 Item :").append(itemId)
                            .append("\u88ab\u4f7f\u7528");
                    setEquipLevel(equipSlot, equipLevel);
                    return;
                }
                if (itemId == 7) {
                    new StringBuffer().append("\u56de\u57ce Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                    useReturnScroll();
                    return;
                }
                if (itemId >= 8 && itemId <= 8) {
                    new StringBuffer().append("\u798f\u888b Item :").append(itemId).append("\u88ab\u5f00\u542f");
                    openLuckyBag(itemId);
                }
            }
        }
    }

    /** Uses one item from the given inventory slot */
    public final void useItemAt(int slot) {
        int index;
        // Same checks and effects as useItemById, but the unit comes from the chosen slot's own
        // stack through removeItemAt. The slot must map to an even index inside the used length.
        if ((index = slot << 1) >= 0 && index <= inventoryLength - 1 && isEvenIndex(index)) {
            int itemId = inventory[index];
            // canUseItem shows message 135 for items with no use effect.
            if (!canUseItem(itemId)) {
                new StringBuffer().append("Item:").append(itemId).append("\u4e0d\u80fd\u88ab\u4f7f\u7528");
                return;
            }
            if (itemId == 7) {
                if (GameScreen.spawnX == 0) {
                    lastMessageCode = 129;
                    StageController.showMessage(3, lastMessageCode, messageDuration);
                    return;
                }
                new StringBuffer().append("\u56de\u57ce Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                useReturnScroll();
                return;
            }
            int equipSlot = 0;
            int equipLevel = 0;
            int skillId = Item.getItemField(itemId, 14);
            if (itemId >= 11 && itemId <= 25) {
                equipSlot = Item.getItemField(itemId, 12);
                equipLevel = Item.getItemField(itemId, 13);
                if (!canLearnEquipLevel(equipSlot, equipLevel)) {
                    return;
                }
            }
            if (skillId > 0 && !canUpgradeSkill(skillId)) {
                new StringBuffer().append("\u6280\u80fd :").append(skillId).append("\u5df2\u6ee1\u7ea7\uff01");
                hasPendingUpdate = true;
                lastMessageCode = 134;
                StageController.showMessage(3, lastMessageCode, messageDuration);
                return;
            }
            // removeItemAt fails without change when the stack is short, so the effect is skipped.
            if (removeItemAt(index, 1)) {
                if (itemId > 0 && itemId <= 6) {
                    applyItemEffect(itemId, true);
                    new StringBuffer().append("\u836f\u54c1 Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                    return;
                }
                if (itemId >= 82 && itemId <= 83) {
                    new StringBuffer().append("\u7b49\u7ea7\u63d0\u5347\u4e66 Item :").append(itemId)
                            .append("\u88ab\u4f7f\u7528");
                    if (itemId == 82) {
                        levelUpBy(1);
                        return;
                    }
                    if (itemId == 83) {
                        levelUpBy(5);
                        return;
                    }
                } else {
                    if (itemId >= 91 && itemId <= 94) {
                        new StringBuffer().append("\u6280\u80fd\u4e66 Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                        upgradeSkill(skillId, 1);
                        return;
                    }
                    if (itemId >= 11 && itemId <= 25) {
                        new StringBuffer().append("\u88c5\u5907\u7cbe\u901a\u4e66 Item :").append(itemId)
                                .append("\u88ab\u4f7f\u7528");
                        setEquipLevel(equipSlot, equipLevel);
                        return;
                    }
                    if (itemId == 7) {
                        new StringBuffer().append("\u56de\u57ce Item :").append(itemId).append("\u88ab\u4f7f\u7528");
                        useReturnScroll();
                        return;
                    }
                    if (itemId >= 8 && itemId <= 8) {
                        new StringBuffer().append("\u798f\u888b Item :").append(itemId).append("\u88ab\u5f00\u542f");
                        openLuckyBag(itemId);
                    }
                }
            }
            return;
        }
        new StringBuffer().append("\u6b64itemIndex:").append(index).append(" \u4e0d\u5b58\u5728!");
    }

    private boolean canUseItem(int itemId) {
        // Usable ids: 1-6, 7, 8, 11-25, 82-83 and 91-94, the same ranges the use methods dispatch
        // on.
        if (itemId > 0 && itemId <= 6 || itemId >= 82 && itemId <= 83 || itemId >= 91 && itemId <= 94
                || itemId >= 11 && itemId <= 25 || itemId == 7 || itemId >= 8 && itemId <= 8) {
            return true;
        }
        lastMessageCode = 135;
        StageController.showMessage(3, lastMessageCode, messageDuration);
        return false;
    }

    /** Rolls a prize from the bag's tiers and hands it to the player */
    private boolean openLuckyBag(int bagId) {
        // Only item 8 is a bag. Fields 9-11 give the chances of the first three tiers and fields
        // 1-8 their from/to ranges into Item.itemPool; chances 50, 30 and 15 send rolls below 50
        // to tier one, 50-79 to tier two, 80-94 to tier three and the rest to tier four.
        if (!(bagId >= 8 && bagId <= 8)) {
            return false;
        }
        int prize = 0;
        int chanceA = Item.getBagField(bagId, 9);
        int chanceB = Item.getBagField(bagId, 10);
        int chanceC = Item.getBagField(bagId, 11);
        int roll;
        int from;
        int to;
        if ((roll = GameCanvas.random(0, 100)) < chanceA) {
            from = Item.getBagField(bagId, 1);
            to = Item.getBagField(bagId, 2);
        } else if (roll < chanceA + chanceB) {
            from = Item.getBagField(bagId, 3);
            to = Item.getBagField(bagId, 4);
        } else if (roll < chanceA + chanceB + chanceC) {
            from = Item.getBagField(bagId, 5);
            to = Item.getBagField(bagId, 6);
        } else {
            from = Item.getBagField(bagId, 7);
            to = Item.getBagField(bagId, 8);
        }
        int pick;
        // The pool index is drawn between from - 1 and to; an index past the pool's end leaves the
        // prize at 0.
        if ((pick = GameCanvas.random(from - 1, to)) < Item.itemPool.length) {
            prize = Item.itemPool[pick];
        }
        addOrDropItem(prize, 1);
        int nameId = Item.getItemField(prize, 18);
        lastMessageCode = 108;
        messageDuration = 1000;
        StringBuffer buffer = new StringBuffer();
        buffer.append(Resources.getString(127));
        buffer.append(Resources.getString(nameId));
        buffer.append("\\11\\0" + Resources.getString(128) + "\n\\6" + Resources.getString(206));
        showNotice(buffer.toString(), messageDuration);
        // The shorter duration stays in effect for later messages until equip restores 1000.
        messageDuration = 500;
        hasPendingUpdate = true;
        GameScreen.refreshHud();
        return true;
    }

    public static boolean isReturnScroll(int slot) {
        // slot must be below 48, as the id is read without a range check.
        return inventory[slot << 1] == 7;
    }

    private void useReturnScroll() {
        int cost;
        // The fee is item 7's field 17. With enough gold it is paid and logged, the top panel is
        // closed and dismissed, and a fade leads into GameScreen.switchTo(36, 29, true); with an
        // empty panel stack it stops after charging. Without gold payment flow 3 is offered if
        // enabled, otherwise message 100 shows.
        if (hasGold(cost = Item.getItemField(7, 17))) {
            gold -= cost;
            addMessage(" ", 0);
            addMessage("\\0\u56de\u57ce\u82b1\u91d1\u5e01\uff1a\\1" + cost, 10);
            Panel top;
            if ((top = GameScreen.panelStack.top()) == null) {
                return;
            }
            top.close();
            Message.dismiss(GameScreen.panelStack.top());
            ScreenFade fade = (ScreenFade) ScreenFade.create(15);
            fade.start();
            GameScreen.switchTo(36, 29, true);
            return;
        }
        if (BaseForm.isPayEnabled(3)) {
            GameScreen.requestPayment(3);
            return;
        }
        lastMessageCode = 100;
        StageController.showMessage(3, lastMessageCode, messageDuration);
    }

    public final void sellItem(int slot, int count) {
        // The id is read before the range check, so slot must be below 48. Untradable items show
        // message 209. Gold rises by the item's field 16 times count only if the stack held
        // enough: price 30 and count 3 pay 90.
        int index = slot << 1;
        int itemId = inventory[index];
        boolean tradable;
        if (!(tradable = Item.isTradable(itemId))) {
            lastMessageCode = 209;
            StageController.showMessage(3, lastMessageCode, messageDuration);
        }
        if (!tradable) {
            return;
        }
        if (index >= 0 && index <= inventoryLength - 1 && isEvenIndex(index)) {
            int price = Item.getItemData(inventory[index])[16];
            if (removeItemAt(index, count)) {
                new StringBuffer().append("sell : ").append(inventory[index]);
                gold += price * count;
            }
            return;
        }
        new StringBuffer().append("\u6b64itemIndex:").append(index).append(" \u4e0d\u5b58\u5728!");
    }

    /** Puts the item into the inventory, or drops it next to the player when it is full */
    public final void addOrDropItem(int itemId, int count) {
        // When the inventory is full the item is dropped at the player's pixel position plus
        // GameCanvas.random(-5, 5) on each axis, converted back to position units with << 8.
        if (addItem(itemId, count)) {
            addMessage(Resources.getString(Item.getItemData(itemId)[18]) + "\\1x" + count, 1);
            TaskManager.update();
            return;
        }
        int[] pos = new int[3];
        pos[0] = (GameCanvas.toPixel(posX) + GameCanvas.random(-5, 5)) << 8;
        pos[1] = (GameCanvas.toPixel(posY) + GameCanvas.random(-5, 5)) << 8;
        pos[2] = 0;
        Item.spawn(102, pos, itemId, true);
    }

    public final boolean pickUpItem(Item item) {
        // Takes one unit; false means the inventory was full and the caller keeps the ground item.
        if (addItem(item.itemId, 1)) {
            addMessage(Resources.getString(Item.getItemData(item.itemId)[18]) + "\\1x1", 1);
            TaskManager.update();
            return true;
        }
        return false;
    }

    public static int[] getCameraBounds() {
        return cameraBounds;
    }

    public static void requestReset() {
        resetPending = true;
    }

    // -- messages --

    public final void addMessage(String text, int kind) {
        String prefix = "";
        // The kind selects a prefix; kinds without a case, such as 3, 10 and -1, get none.
        switch (kind) {
            case 0:
                prefix = "";
                break;
            case 1:
                prefix = "\u83b7\u5f97\uff1a";
                break;
            case 2:
                prefix = "\u5931\u53bb\uff1a";
                break;
            case 4:
                prefix = "\u83b7\u5f97\u7ecf\u9a8c\uff1a\\3";
                break;
            case 5:
                prefix = "\u83b7\u5f97\u91d1\u94b1\uff1a\\3";
                break;
            case 6:
                prefix = "\u5931\u53bb\u7ecf\u9a8c\uff1a\\1";
                break;
            case 7:
                prefix = "\u5931\u53bb\u91d1\u94b1\uff1a\\1";
                break;
            case 8:
                prefix = "\u88c5\u5907\u4e86\uff1a";
                break;
            case 9:
                prefix = "\u5931\u53bb\u91d1\u94b1\uff1a\\3";
                break;
            case 11:
                prefix = "\u4f60\u5df2\u7ecf\u6ee1\u7ea7\uff01";
                break;
            default:
                break;
        }
        // The first message into an empty log starts the scroll timer.
        if (chatLog[0] == null) {
            lastMessageTime = GameCanvas.now;
        }
        // Free entries fill from the front; when all four are used the rest shift down one and the
        // new text takes the last entry, so [a, b, c, d] plus e becomes [b, c, d, e].
        for (int i = 0; i < chatLog.length; i++) {
            if (chatLog[i] == null) {
                chatLog[i] = prefix + text;
                return;
            }
        }
        // Log is full: drop the oldest entry
        for (int i = 0; i < chatLog.length; i++) {
            if (i == chatLog.length - 1) {
                chatLog[i] = prefix + text;
            } else {
                chatLog[i] = chatLog[i + 1];
            }
        }
    }

    /** Scrolls the oldest message out every 1.2 seconds */
    private void updateMessages() {
        // An empty log resets the clock so the next message starts a fresh wait.
        if (chatLog[0] == null) {
            messageClock = 0L;
            return;
        }
        // On the first call after a message the clock is set to lastMessageTime, which gives a
        // zero gap; later calls use the current time. A message logged at 1000 ms scrolls out on
        // the first update at or after 2200 ms, and the next one 1200 ms after that.
        if (messageClock == 0L) {
            messageClock = lastMessageTime;
        } else {
            messageClock = GameCanvas.now;
        }
        if (messageClock - lastMessageTime >= 1200L) {
            lastMessageTime = messageClock;
            for (int i = 0; i < chatLog.length; i++) {
                if (i == chatLog.length - 1) {
                    chatLog[i] = null;
                } else {
                    chatLog[i] = chatLog[i + 1];
                }
            }
        }
        messageClock = GameCanvas.now;
    }

    private static void clearMessages() {
        // Used when the death menu opens, so old messages do not stay on screen.
        if (chatLog == null) {
            return;
        }
        for (int i = 0; i < chatLog.length; i++) {
            chatLog[i] = null;
        }
    }

    /** Checks whether count items fit; consumables stack to 10 per slot, others take a slot each */
    public static boolean canAddItem(int itemId, int count) {
        boolean fits = false;
        // Items with ids below 100 stack up to 10 per slot; all others take one slot each.
        int stackMax = 1;
        if (itemId < 100) {
            stackMax = 10;
        }
        int freeSlots = 0;
        int total = count;
        // Usable slots are empty ones (id 0 or below) plus, for stackable items, existing stacks
        // of the same id, whose counts join the total. The check passes when those slots can hold
        // ceil(total / stackMax) stacks: one stack of 7 potions and 2 empty slots take 15 more, as
        // 22 needs 3 stacks. Non-stackable items need one empty slot per unit.
        for (int i = 0; i < inventoryLength && i <= inventoryLength - 1; i += 2) {
            if (inventory[i] == itemId) {
                if (stackMax == 10) {
                    freeSlots++;
                    total += inventory[i + 1];
                }
            } else if (inventory[i] <= 0) {
                freeSlots++;
            }
        }
        if (freeSlots > 0) {
            int rest = total % stackMax;
            int needed = total / stackMax;
            if (rest > 0) {
                needed++;
            }
            if (freeSlots >= needed) {
                fits = true;
            }
        }
        if (!fits) {
            new StringBuffer().append("\u5305\u88f9\u5224\u65ad\u6ee1\u3002\u3002\u3002itemID:").append(itemId)
                    .append(" num:").append(count).append(" canUseGridCount:").append(freeSlots);
        }
        return fits;
    }

    private boolean addItem(int itemId, int count) {
        // Valid ids are 1-599 with a positive count. A full inventory sets inventoryFull, logs
        // message 122 and a blank entry, and returns false without changing anything.
        if (itemId > 0 && itemId < 600 && count > 0) {
            if (canAddItem(itemId, count)) {
                insertItem(itemId, count);
                return true;
            }
            inventoryFull = true;
            lastMessageCode = 122;
            addMessage(Resources.getString(lastMessageCode), 3);
            addMessage("", 0);
            return false;
        }
        new StringBuffer().append("\u6b64item:").append(itemId).append(" \u4e0d\u5b58\u5728!");
        return false;
    }

    private void insertItem(int itemId, int count) {
        // Walks the pairs, topping up a matching stack below its limit or claiming the first slot
        // whose count is 0, and calls itself for any overflow. Adding 25 potions to an empty
        // inventory claims slot 0 with 10 and recurses with 15; that call skips the full slot 0
        // and claims slot 1 with 10, and the next call puts 5 in slot 2.
        int stackMax = 1;
        if (itemId < 100) {
            stackMax = 10;
        }
        int i = 0;
        while (i < inventoryLength) {
            int total = inventory[i + 1] + count;
            // total is the stack's count plus the amount to add; it decides whether the stack or
            // the new slot overflows.
            if (itemId == inventory[i] && inventory[i + 1] < stackMax) {
                // Top up an existing stack; the overflow goes to another slot
                if (total > stackMax) {
                    // When the last pair's count is already taken there is no free slot for the
                    // overflow, so the top-up is abandoned without change.
                    if (inventory[inventoryLength - 1] > 0) {
                        return;
                    }
                    inventory[i + 1] = stackMax;
                    insertItem(itemId, total - stackMax);
                } else {
                    inventory[i + 1] += count;
                }
                new StringBuffer().append("3 \u5f97\u5230\u4e86item:").append(itemId).append(" \u6570\u91cf\uff1a")
                        .append(count);
                activateItemBuff(itemId);
                break;
            }
            // A pair counts as free when its count is 0, whether its id is 0 or the -1 left by a
            // removal.
            i++;
            if (inventory[i] != 0) {
                i++;
                continue;
            }
            inventory[i - 1] = itemId;
            if (total > stackMax) {
                inventory[i] = stackMax;
                insertItem(itemId, total - stackMax);
                new StringBuffer().append("1  \u5f97\u5230\u4e86item:").append(itemId).append(" \u6570\u91cf\uff1a")
                        .append(stackMax).append(" count:").append(total).append(" packGridMax:").append(stackMax);
            } else {
                inventory[i] += count;
                new StringBuffer().append("2  \u5f97\u5230\u4e86item:").append(itemId).append(" \u6570\u91cf\uff1a")
                        .append(count);
            }
            activateItemBuff(itemId);
            // Only newly claimed slots count towards itemKinds and the category counters; topping
            // up a stack does not.
            itemKinds++;
            if (itemId >= 0 && itemId < 100) {
                potionCount++;
            } else if (itemId >= 100 && itemId < 200) {
                materialCount++;
            } else if (itemId >= 200 && itemId < 300) {
                equipCount++;
            } else if (itemId >= 300 && itemId < 400) {
                questItemCount++;
            }
            break;
        }
        // Signals update to rebuild the quest texts, which show item counts; set on every call,
        // including the recursive ones.
        TaskManager.itemsChanged = true;
    }

    public static int getItemIdAt(int slot) {
        int index = slot << 1;
        // Slots 48 and above read as empty.
        if (slot < 48) {
            return inventory[index];
        }
        return 0;
    }

    // -- skills --

    private boolean addSkill(int skillId, int skillLevel) {
        boolean added = false;
        // Only a known, not yet learned skill at level 1 or above is added, into the first slot
        // whose id is 0 or below; with all four slots used nothing is added.
        if (SkillEffect.skillTable.containsKey(new Integer(skillId)) && !hasSkill(skillId) && skillLevel > 0) {
            int i = 0;
            while (i < 4) {
                if (skillSlots[i][0] > 0) {
                    i++;
                    continue;
                }
                skillSlots[i][0] = skillId;
                skillSlots[i][1] = skillLevel;
                int cost = SkillEffect.getSkillField(skillId, 4);
                // cooldownMin keeps the lowest field-4 cost among added skills, with 0 meaning
                // none yet.
                if (cooldownMin > cost || cooldownMin == 0) {
                    cooldownMin = cost;
                }
                added = true;
                break;
            }
            // Message 132 is shown only outside the initial load.
            if (added && !needsSetup) {
                lastMessageCode = 132;
                StageController.showMessage(3, lastMessageCode, messageDuration);
            }
            // Both counts are cleared so they are counted again on next use.
            cachedNormalSkillCount = 0;
            cachedSkillCount = 0;
            return added;
        }
        return false;
    }

    /** Raises a learned skill by one level, capped at 50 */
    private boolean upgradeSkill(int skillId, int amount) {
        boolean upgraded = false;
        if (skillSlots == null) {
            return false;
        }
        int i = 0;
        while (i < 4) {
            if (skillSlots[i][0] != skillId) {
                i++;
                continue;
            }
            // The level rises by one per call; a level that would pass 50 stays at 50 and the call
            // reports false, as it does for a skill that is not learned.
            skillSlots[i][1]++;
            if (skillSlots[i][1] > 50) {
                skillSlots[i][1] = 50;
                upgraded = false;
            } else {
                upgraded = true;
            }
            break;
        }
        if (upgraded) {
            hasPendingUpdate = true;
            lastMessageCode = 132;
            StageController.showMessage(3, lastMessageCode, messageDuration);
        }
        return upgraded;
    }

    public static int getSkillLevel(int skillId) {
        if (skillSlots == null) {
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            if (skillSlots[i][0] == skillId) {
                return skillSlots[i][1];
            }
        }
        return 0;
    }

    private boolean canUpgradeSkill(int skillId) {
        boolean allowed = false;
        if (skillSlots == null) {
            return false;
        }
        int i = 0;
        while (i < 4) {
            if (skillSlots[i][0] != skillId) {
                i++;
                continue;
            }
            // A learned skill below level 50 can be upgraded; at 50 message 134 is set. An
            // unlearned skill also returns false, and the message in lastMessageCode is shown on
            // every refusal.
            if (skillSlots[i][1] < 50) {
                allowed = true;
            } else {
                lastMessageCode = 134;
                allowed = false;
            }
            break;
        }
        if (!allowed) {
            StageController.showMessage(3, lastMessageCode, messageDuration);
        }
        return allowed;
    }

    private static boolean hasSkill(int skillId) {
        if (skillSlots == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (skillSlots[i][0] == skillId) {
                return true;
            }
        }
        return false;
    }

    public final int getSkillCount() {
        // A cached count of 0 is treated as not computed, so with no skills the slots are scanned
        // on every call.
        if (cachedSkillCount > 0) {
            return cachedSkillCount;
        }
        int count = 0;
        for (int i = 0; i < skillSlots.length; i++) {
            if (skillSlots[i][0] > 0) {
                count++;
            }
        }
        cachedSkillCount = count;
        return count;
    }

    public final int getNormalSkillCount() {
        if (cachedNormalSkillCount > 0) {
            return cachedNormalSkillCount;
        }
        int count = 0;
        for (int i = 0; i < skillSlots.length; i++) {
            int skillId;
            // Skills with ids 1-99 count as normal.
            if ((skillId = skillSlots[i][0]) > 0 && skillId < 100) {
                count++;
            }
        }
        cachedNormalSkillCount = count;
        return count;
    }

    public static int[] getSkillSlot(int slot) {
        // Returns the live {id, level} pair, so writes to it change the slot; null for slots 4 and
        // up.
        if (slot < skillSlots.length) {
            return skillSlots[slot];
        }
        return null;
    }

    // -- buffs --

    /** Stops the buff granted by an item once it leaves the inventory */
    private void deactivateItemBuff(int itemId) {
        // Only item 81 carries a buff, whose id is item field 15. The first slot with that buff id
        // is switched off; this runs when a stack of the item empties.
        if (itemId >= 81 && itemId <= 81) {
            int buffId = Item.getItemField(itemId, 15);
            if (!noBuffs()) {
                for (int i = 0; i < 7; i++) {
                    if (buffs[i].buffId == buffId) {
                        buffs[i].active = 0;
                        return;
                    }
                }
            }
        }
    }

    private void activateItemBuff(int itemId) {
        // Called for each addition, and addBuffFromId leaves an already running buff alone, so
        // extra units do not restart it.
        if (itemId >= 81 && itemId <= 81) {
            addBuffFromId(Item.getItemField(itemId, 15));
        }
    }

    public static void clearBuffOwners() {
        int length = buffs.length;
        for (int i = 0; i < length; i++) {
            buffs[i].owner = null;
        }
    }

    public static int getActiveBuffId(int slot) {
        // 0 when the slot is out of range or its buff is not running.
        if (slot < buffs.length && buffs[slot].active == 1) {
            return buffs[slot].buffId;
        }
        return 0;
    }

    private static boolean noBuffs() {
        // True only when all seven slots are null, as after clearState and before initBuffs.
        for (int i = 0; i < 7; i++) {
            if (buffs[i] != null) {
                return false;
            }
        }
        return true;
    }

    /** Ticks the buffs at most once per second */
    private void updateBuffs(long now) {
        // lastBuffTick moves only when the buffs tick, so after a tick at 1000 ms the next comes
        // at or after 2000 ms; while the player is dead nothing ticks.
        if (now - this.lastBuffTick < 1000L) {
            return;
        }
        if (!noBuffs() && !isDead()) {
            this.lastBuffTick = now;
            for (int i = 0; i < 7; i++) {
                if (buffs[i] != null) {
                    buffs[i].tick(now);
                }
            }
        }
    }

    // -- input and messages --

    public final boolean handleMessage(Message msg) {
        // A dead player ignores every message. Type 0 carries input and type 100 a hit; false is
        // returned for dead players and unhandled types.
        if (isDead()) {
            return false;
        }
        switch (msg.getType()) {
            case 0: {
                // Buff slots 1 and 3 keep the player from acting
                if (buffs[1].active != 1 && buffs[3].active != 1) {
                    // Direction codes, checked in the order up, down, left, right: 1028 (0x404),
                    // 2304 (0x900), 4112 (0x1010) and 8256 (0x2040); setDirection, move and
                    // findTarget test the same bits. Both new presses and held keys are read.
                    int pressedDir = 0;
                    if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
                        pressedDir = 1028;
                    } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
                        pressedDir = 2304;
                    } else if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10)) {
                        pressedDir = 4112;
                    } else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
                        pressedDir = 8256;
                    }
                    int heldDir = 0;
                    if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) {
                        heldDir = 1028;
                    } else if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) {
                        heldDir = 2304;
                    } else if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
                        heldDir = 4112;
                    } else if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
                        heldDir = 8256;
                    }
                    // A held direction only counts when none was just pressed
                    int heldOnly = pressedDir == 0 ? heldDir : 0;
                    // States: 0 idle, 1 walking, 3 attacking, 4 falling after hp reached 0, 5
                    // dead, 6 casting a skill; only 0, 1 and 3 react to input here.
                    switch (state) {
                        case 0: {
                            boolean handled = false;
                            // A pending reset consumes this message: items reset and interaction
                            // and attacks are skipped.
                            if (resetPending) {
                                resetPending = false;
                                Item.reset();
                                handled = true;
                            }
                            if (mode == 1) {
                                Item.reset();
                            }
                            if (!handled) {
                                // Attack near an npc opens its interaction instead of attacking;
                                // the first active npc (type 7 excluded) whose hit box overlaps
                                // the player's wins, and each break below leaves the npc loop.
                                if (isAttackPressed()) {
                                    for (int n = 0; n < StageController.npcCount; n++) {
                                        Npc npc;
                                        if ((npc = (Npc) StageController.npcs[n]).isActive() && npc.npcType != 7) {
                                            if (GameCanvas.intersects(GameCanvas.toPixel(npc.posX) + npc.hitBox[0],
                                                    GameCanvas.toPixel(npc.posY) + npc.hitBox[1], npc.hitBox[2],
                                                    npc.hitBox[3], GameCanvas.toPixel(posX) + hitBox[0],
                                                    GameCanvas.toPixel(posY) + hitBox[1], hitBox[2], hitBox[3])) {
                                                interactTarget = npc;
                                                if (npc.npcType == 99) {
                                                    Menu.open(4);
                                                    break;
                                                }
                                                new StringBuffer().append("\u4e0enpc\u4ea4\u4e92\u4e86\uff1a")
                                                        .append(npc.npcId);
                                                // Menu choice: quests plus shop open menu 5, quests
                                                // plus npc id 100 open menu 6, quests alone go by
                                                // quest status, a shop alone opens menu 33 and npc
                                                // 100 alone the store panel. Npc type 99 and npcs
                                                // with none of these leave handled false, so input
                                                // handling continues below.
                                                int[] quests = interactTarget.getQuestIds();
                                                int shopId = interactTarget.shopId;
                                                targetNpcId = shopId;
                                                boolean hasQuests = quests != null && quests.length > 0;
                                                boolean hasShop = shopId > 0;
                                                boolean isSpecial = npc.npcId == 100;
                                                handled = hasQuests | hasShop | isSpecial;
                                                if (hasQuests && hasShop) {
                                                    Menu.open(5);
                                                    break;
                                                }
                                                if (hasQuests && isSpecial) {
                                                    Menu.open(6);
                                                    break;
                                                }
                                                if (hasQuests) {
                                                    int questId;
                                                    // A current quest in an accept state opens dialog
                                                    // 8115 when its state field 2 is 2 and 8220
                                                    // otherwise; an available one opens its quest panel.
                                                    // With no current quest the quest panel opens with
                                                    // -1.
                                                    if ((questId = interactTarget.getCurrentQuest()) >= 0) {
                                                        int status;
                                                        if (TaskManager.isAcceptState(status = TaskManager.getStatus(questId))) {
                                                            StageController.startDialog(1,
                                                                    TaskManager.getState(questId, 2) == 2 ? 8115 : 8220,
                                                                    interactTarget.dialogId, true);
                                                            break;
                                                        }
                                                        if (TaskManager.isAvailableState(status)) {
                                                            Panel.open(Panel.questPanel, 10, questId);
                                                            GameScreen.switchTo(0, 1, true);
                                                        }
                                                        break;
                                                    }
                                                    Panel.open(Panel.questPanel, 10, -1);
                                                    GameScreen.switchTo(0, 1, true);
                                                    break;
                                                }
                                                if (hasShop) {
                                                    Menu.open(33);
                                                    GameScreen.switchTo(0, 1, true);
                                                    break;
                                                }
                                                if (isSpecial) {
                                                    Panel.open(Panel.storePanel, 12, 0);
                                                    GameScreen.switchTo(0, 1, true);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Without an interaction: a new direction press starts walking,
                                // attack starts the combo, and the four skill keys pick skill
                                // slots 0-3. A held direction goes through the break to walking.
                                if (!handled) {
                                    if (heldOnly == 0) {
                                        if (pressedDir != 0) {
                                            setDirection(pressedDir);
                                            setState(1);
                                            return true;
                                        }
                                        if (isAttackPressed()) {
                                            setState(3);
                                            return true;
                                        }
                                        if (GameCanvas.isKeyPressed(7) || GameCanvas.isKeyPressed(9)
                                                || GameCanvas.isKeyPressed(13) || GameCanvas.isKeyPressed(15)) {
                                            int skillId = 0;
                                            int skillLevel = 0;
                                            if (GameCanvas.isKeyPressed(7)) {
                                                skillId = skillSlots[0][0];
                                                skillLevel = skillSlots[0][1];
                                            } else if (GameCanvas.isKeyPressed(9)) {
                                                skillId = skillSlots[1][0];
                                                skillLevel = skillSlots[1][1];
                                            } else if (GameCanvas.isKeyPressed(13)) {
                                                skillId = skillSlots[2][0];
                                                skillLevel = skillSlots[2][1];
                                            } else if (GameCanvas.isKeyPressed(15)) {
                                                skillId = skillSlots[3][0];
                                                skillLevel = skillSlots[3][1];
                                            }
                                            new StringBuffer().append("skillID = ").append(skillId);
                                            boolean cast;
                                            // An empty slot shows message 133. The cost is the
                                            // skill's field 4 times its level, and buff slot 5 may
                                            // drink potions before mp is checked.
                                            if (skillId == 0) {
                                                lastMessageCode = 133;
                                                addMessage(Resources.getString(lastMessageCode), -1);
                                                cast = false;
                                            } else {
                                                int cost;
                                                pendingCost = cost = getSkillCost(skillId, skillLevel);
                                                if (buffs[5].active == 1) {
                                                    autoUsePotions();
                                                }
                                                // Refused with 115 when mp is short, and with 116
                                                // while now - lastSkillTime is below the skill's
                                                // field 3: with an 800 ms cooldown, a cast at 10000
                                                // blocks another at 10500, as 10500 - 10000 - 800 is
                                                // negative.
                                                if (mp - cost < 0) {
                                                    lastMessageCode = 115;
                                                    addMessage(Resources.getString(lastMessageCode), -1);
                                                    cast = false;
                                                } else if (GameCanvas.now - lastSkillTime
                                                        - SkillEffect.getSkillField(skillId, 3) < 0L) {
                                                    lastMessageCode = 116;
                                                    addMessage(Resources.getString(lastMessageCode), -1);
                                                    cast = false;
                                                } else {
                                                    // Target types 0 and 4 need a monster in front
                                                    int targetType = SkillEffect.getSkillField(skillId, 6);
                                                    // Target types 0 and 4 take the monster findTarget
                                                    // chose in the last update and are refused with 144
                                                    // when there is none; other types cast with no
                                                    // target.
                                                    boolean needsTarget = targetType == 0 || targetType == 4;
                                                    if (needsTarget && targetEntity == null) {
                                                        lastMessageCode = 144;
                                                        addMessage(Resources.getString(lastMessageCode), -1);
                                                        cast = false;
                                                    } else {
                                                        Monster target = null;
                                                        if (needsTarget) {
                                                            target = targetEntity;
                                                        }
                                                        // mp and the cooldown clock change only after
                                                        // SkillEffect.cast returns, and the cast is kept in
                                                        // pendingAction so state 6 can wait for it.
                                                        pendingAction = SkillEffect.cast(this, target, skillId, skillLevel);
                                                        mp -= cost;
                                                        lastSkillTime = GameCanvas.now;
                                                        cast = true;
                                                    }
                                                }
                                            }
                                            if (cast) {
                                                // A cast spawns effect 14 at the player's position
                                                // and enters state 6.
                                                int[] pos = new int[3];
                                                pos[0] = GameCanvas.toPixel(posX) << 8;
                                                pos[1] = GameCanvas.toPixel(posY) << 8;
                                                pos[2] = 2560;
                                                EffectManager.spawn(101, 14, pos);
                                                setState(6);
                                                return true;
                                            }
                                        }
                                        // Skill keys consume the message whether or not a skill
                                        // was cast.
                                        return true;
                                    }
                                    break;
                                }
                            }
                            return true;
                        }
                        case 1:
                            // Walking with no held-only direction: a new press turns and keeps
                            // walking, otherwise the player stops.
                            if (heldOnly == 0) {
                                if (pressedDir != 0) {
                                    setDirection(pressedDir);
                                    setState(1);
                                    return true;
                                }
                                setState(0);
                                return true;
                            }
                            // Tests whether the held key and the current facing together include
                            // both vertical codes (0xd04) or both horizontal ones (0x3050); either
                            // way the player ends facing heldOnly in state 1.
                            if (((heldOnly | direction) & 0xd04 ^ 0xd04) != 0
                                    && ((heldOnly | direction) & 0x3050 ^ 0x3050) != 0) {
                                break;
                            }
                            setDirection(heldOnly);
                            setState(1);
                            return true;
                        case 3: {
                            int phase;
                            // Holding attack chains the combo: once the animation finishes on a
                            // frame inside a phase whose mark is positive, setState(3) starts the
                            // next phase.
                            if (!resetPending && isAttackHeld() && sprite.isFinished()
                                    && (phase = getAttackPhase()) >= 0) {
                                if (playerData.values[phase + 13] > 0) {
                                    setState(3);
                                    return true;
                                }
                            }
                            return true;
                        }
                        default:
                            return true;
                    }
                    // Reached from the idle state's held-direction break and from the walking
                    // check.
                    setDirection(heldOnly);
                    setState(1);
                }
                return true;
            }
            case 100: {
                // Only hits whose payload starts with 0 are handled. The hit box, in screen
                // coordinates, is tested against the player's bounds offset by screenX and
                // screenY.
                if (msg.getData().values[0] == 0) {
                    int hitX = msg.getData().values[1];
                    int hitY = msg.getData().values[2];
                    int hitW = msg.getData().values[3];
                    int hitH = msg.getData().values[4];
                    int damage = msg.getData().values[5];
                    int[] box = getBounds();
                    if (GameCanvas.intersects(hitX, hitY, hitW, hitH, screenX + box[0], screenY + box[1], box[2], box[3])) {
                        // God mode and the post-revive window swallow the hit without damage.
                        if (GameScreen.godMode || invincibleTimer > 0L) {
                            return true;
                        }
                        takeDamage(damage);
                        // The sender must be a SkillEffect; its buffId, unless -1, is applied to
                        // the player.
                        SkillEffect skill = (SkillEffect) msg.getSender();
                        new StringBuffer().append("skill = ").append(skill.getSkillId());
                        int buffId;
                        if ((buffId = skill.buffId) != -1) {
                            addBuffFromId(buffId);
                        }
                        if (skill != null) {
                            skill.takeDamage(0);
                        }
                    }
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    final void takeDamage(int damage) {
        int dealt;
        // dealt is damage plus variance minus defense, with negative results replaced by
        // GameCanvas.random(0, 2): 40 damage, +3 variance and 20 defense deal 23.
        if ((dealt = damage + GameObject.variance(damage, 10, 1) - defense) < 0) {
            dealt = GameCanvas.random(0, 2);
        }
        EffectManager.showNumber(51, this, dealt);
        // The flash only shows for a living player who lost hp.
        if (hp > 0 && dealt > 0) {
            hitFlash = true;
        }
        hp -= dealt;
        lastDamage = dealt;
        if (hp <= 0) {
            hp = 0;
            setState(4);
            return;
        }
        // Reaching 0 hp enters state 4 and skips auto-potions; otherwise buff slot 5 lets
        // autoUsePotions react.
        if (buffs[5].active == 1) {
            autoUsePotions();
        }
    }

    /** Returns which attack combo step the current frame belongs to, or -1 */
    private int getAttackPhase() {
        // Config values 13-17 mark the first frame of each of five phases, and a phase lasts four
        // frames: a mark of 9 covers frames 9-12. Marks of 0 or below are unused phases.
        int frame = sprite.getFrame();
        for (int i = 0; i < 5; i++) {
            int mark;
            if ((mark = playerData.values[i + 13]) > 0 && frame >= mark && frame < mark + 4) {
                return i;
            }
        }
        return -1;
    }

    public final int getTimeSinceSkill() {
        int elapsed;
        // A negative gap, with the clock behind the last cast, reads as 10000000 ms.
        if ((elapsed = (int) (GameCanvas.now - lastSkillTime)) < 0) {
            elapsed = 10000000;
        }
        return elapsed;
    }

    private void setDirection(int dir) {
        direction = dir;
        // Vertical bits set dirY and horizontal bits dirX; the other axis keeps its old sign,
        // which does not move the player because setState zeroes the speed on the axis not walked
        // along.
        if ((direction & 0x404) != 0) {
            dirY = -1;
        } else if ((direction & 0x900) != 0) {
            dirY = 1;
        }
        if ((direction & 0x1010) != 0) {
            dirX = -1;
            return;
        }
        if ((direction & 0x2040) != 0) {
            dirX = 1;
        }
    }

    private static boolean isAttackPressed() {
        // Keys 5 and 11 both count as attack.
        return GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11);
    }

    private static boolean isAttackHeld() {
        return GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11);
    }

    // -- update and render --

    public final void update() {
        // updated is set here and never cleared in this class, so update runs at most once until
        // something else resets it. Flag 4 stops both update and render.
        if (updated) {
            return;
        }
        updated = true;
        if (hasFlag(4)) {
            return;
        }
        if (GameScreen.goldCheat) {
            addGold(9999999);
            GameScreen.goldCheat = false;
        }
        // While skillCancel is set, each call only counts skillTimer down; reaching 0 clears both
        // skill flags, and normal updates resume on the following call.
        if (skillCancel) {
            if (skillTimer > 0) {
                skillTimer--;
                return;
            }
            skillCancel = false;
            skillReady = false;
            return;
        }
        // The invincibility window shrinks by the frame time; render blinks while it stays
        // positive.
        if (invincibleTimer > 0L) {
            invincibleTimer -= (long) GameCanvas.frameTime;
        }
        updateSprites();
        // During cutscenes sprites still animate but the rest of the update pauses.
        if (CutsceneManager.isPlaying()) {
            return;
        }
        // Item changes rebuild questLog from a new table for every active quest, so item counts in
        // the quest texts stay current.
        if (TaskManager.itemsChanged) {
            TaskManager.itemsChanged = false;
            questLog = null;
            questLog = new Hashtable();
            Enumeration quests = activeQuests.elements();
            while (quests.hasMoreElements()) {
                buildQuestInfo((Integer) quests.nextElement());
            }
            refreshQuestList();
        }
        updateBuffs(GameCanvas.now);
        // Buff slot 0's value scales the speed by percent each frame: 50 turns a speed of 20 into
        // 10.
        if (buffs[0].active == 1) {
            int rate = buffs[0].value;
            moveDx = moveDx * rate / 100;
            moveDy = moveDy * rate / 100;
        }
        // With viewOffset 40 and the player drawn at (100, 80), the box is (60, 40, 80, 80).
        int left = screenX - viewOffset;
        int top = screenY - viewOffset;
        int width = viewOffset + viewOffset;
        int height = viewOffset + viewOffset;
        if (cameraBounds != null) {
            cameraBounds[0] = left;
            cameraBounds[1] = top;
            cameraBounds[2] = width;
            cameraBounds[3] = height;
        }
        findTarget();
        lastDamage = 0;
        switch (state) {
            case 1:
                // Walking ends as soon as no movement key bit in 0x551e is down.
                if ((GameCanvas.getKeyState() & 0x551e) == 0) {
                    setState(0);
                }
                break;
            case 3:
                if (!isAttackPressed() && !isAttackHeld() && sprite.isFinished()) {
                    setState(0);
                }
                break;
            case 4:
                // The fall animation leads to state 5; a second after entering it, every update
                // clears messages and opens menu 42.
                if (sprite.isFinished()) {
                    setState(5);
                }
                break;
            case 5:
                if (GameCanvas.now - lastHitTime > 1000L) {
                    clearMessages();
                    Menu.open(42);
                }
                break;
            case 6:
                // Casting ends when both the cast animation and the skill effect are done; the
                // effect is released before idling.
                if (sprite.isFinished() && !pendingAction.isRunning()) {
                    pendingAction.release();
                    setState(0);
                }
                break;
            default:
                break;
        }
        // Movement happens after the state changes, so an idle or dead player with zero speed does
        // not move.
        int scale = GameScreen.speedScale;
        move(direction, moveDx * scale, moveDy * scale);
        // At most one level is gained per frame; levelUpBy loops instead.
        if (canLevelUp()) {
            level++;
            onLevelUp(level);
            new StringBuffer().append("MC level Up! Level : ").append(level).append(" exp : ").append(exp)
                    .append(" nexeLevelExp : ").append(nextLevelExp);
        }
        if (hitFlash) {
            int[] pos = new int[3];
            pos[0] = GameCanvas.toPixel(posX) << 8;
            pos[1] = GameCanvas.toPixel(posY) << 8;
            pos[2] = 2560;
            EffectManager.spawn(101, 6, pos);
            hitFlash = false;
        }
        updateMessages();
        updateQuestMessages();
    }

    final void updateSprites() {
        int dt = GameCanvas.frameTime;
        if (sprite != null) {
            sprite.update(dt);
        }
        if (bubbleSprite != null) {
            bubbleSprite.update(dt);
        }
    }

    /** Picks the nearest living monster on the side the player faces */
    private void findTarget() {
        this.targetEntity = null;
        for (int n = 0; n < StageController.monsterCount; n++) {
            Monster monster = (Monster) StageController.monsters[n];
            // Monsters with flag 4 are skipped, and a monster counts as in front when it lies on
            // the faced side of the player's row or column, anywhere along the other axis.
            if (!monster.hasFlag(4)) {
                int mx = GameCanvas.toPixel(monster.posX);
                int my = GameCanvas.toPixel(monster.posY);
                boolean inFront = (direction & 0x404) != 0 && my <= GameCanvas.toPixel(posY)
                        || (direction & 0x900) != 0 && my >= GameCanvas.toPixel(posY)
                        || (direction & 0x1010) != 0 && mx <= GameCanvas.toPixel(posX)
                        || (direction & 0x2040) != 0 && mx >= GameCanvas.toPixel(posX);
                if (!inFront) {
                    continue;
                }
                boolean closer;
                if (this.targetEntity == null) {
                    closer = true;
                } else {
                    // Distance is Manhattan distance in pixels; a later monster must be strictly
                    // closer to replace the current one, so on a tie the earlier one stays.
                    int oldDist = Math.abs(GameCanvas.toPixel(posX) - GameCanvas.toPixel(targetEntity.posX))
                            + Math.abs(GameCanvas.toPixel(posY) - GameCanvas.toPixel(targetEntity.posY));
                    int newDist = Math.abs(GameCanvas.toPixel(posX) - GameCanvas.toPixel(monster.posX))
                            + Math.abs(GameCanvas.toPixel(posY) - GameCanvas.toPixel(monster.posY));
                    closer = newDist < oldDist;
                }
                if (closer) {
                    this.targetEntity = monster;
                }
            }
        }
    }

    public final void render() {
        // Flags 4 and 64 both hide the player.
        if (hasFlag(4)) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        // Blink while invincible
        if (invincibleTimer > 0L && ++frameCounter % 3 == 0) {
            // frameCounter advances only while invincible, and every third such frame is skipped,
            // giving the blink.
            return;
        }
        updateScreenPos();
        // The rounded rectangle is filled before the sprite so it sits under it.
        GameCanvas.graphics.setColor(1709312);
        GameCanvas.graphics.fillRoundRect(screenX - 20, screenY - 4, 36, 15, 30, 30);
        boolean anyBuff = false;
        if (buffs != null) {
            // The scan stops at the first null slot; any running buff shows the bubble, loaded
            // from asset 84 when first needed.
            for (int i = 0; i < 7 && buffs[i] != null; i++) {
                if (buffs[i].active == 1) {
                    anyBuff = true;
                    break;
                }
            }
        }
        if (anyBuff) {
            if (bubbleSprite == null) {
                bubbleSprite = new Sprite2();
                bubbleSprite.load(Resources.getAsset(84));
                bubbleSprite.setAnimation(0, -1);
            }
            bubbleSprite.setPosition(screenX, screenY);
            bubbleSprite.draw();
        }
        if (this.sprite != null) {
            this.sprite.animSet.setLayer(layer);
            // Shake away from the hit direction while taking damage
            int shakeX;
            // While damage is recorded the sprite is offset by GameCanvas.random(5, 8) pixels
            // opposite its facing: facing left moves it right, facing up moves it down.
            if (lastDamage != 0) {
                if ((direction & 0x1010) != 0) {
                    shakeX = GameCanvas.random(5, 8);
                } else if ((direction & 0x2040) != 0) {
                    shakeX = -GameCanvas.random(5, 8);
                } else {
                    shakeX = 0;
                }
            } else {
                shakeX = 0;
            }
            int shakeY;
            if (lastDamage != 0) {
                if ((direction & 0x404) != 0) {
                    shakeY = GameCanvas.random(5, 8);
                } else if ((direction & 0x900) != 0) {
                    shakeY = -GameCanvas.random(5, 8);
                } else {
                    shakeY = 0;
                }
            } else {
                shakeY = 0;
            }
            this.sprite.setPosition(screenX + shakeX, screenY + shakeY);
            this.sprite.draw();
        }
        // Bars are 30 pixels wide at base hp and mp, hp above mp, 3 pixels each: hp 50 of base 200
        // draws 30 * 50 / 200 = 7 pixels. baseHp and baseMp must be non-zero.
        int hpWidth = 30 * hp / baseHp;
        int mpWidth = 30 * mp / baseMp;
        Graphics g = GameCanvas.graphics;
        g.setColor(16711680);
        g.fillRect(screenX - 15, screenY - 44, hpWidth, 3);
        GameCanvas.graphics.setColor(255);
        GameCanvas.graphics.fillRect(screenX - 15, screenY - 44 + 3, mpWidth, 3);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(screenX - 15, screenY - 44, 30, 6);
    }

    /** Removes count items with the given id, across stacks */
    private boolean removeItem(int itemId, int count, int messageKind) {
        // Ids 1-399 only, and the whole count must be held or nothing is taken. Stacks are emptied
        // in order until count is met: taking 12 from stacks of 10 and 4 clears the first and
        // leaves 2 in the second.
        if (itemId > 0 && itemId < 400) {
            if (count > 0 && getItemCount(itemId) >= count) {
                itemLost = false;
                int remaining = count;
                for (int i = 0; i < inventoryLength; i++) {
                    if (itemId == inventory[i]) {
                        itemLost = true;
                        i++;
                        if (inventory[i] >= remaining) {
                            inventory[i] -= remaining;
                            new StringBuffer().append("\u5931\u53bb\u4e86item:").append(itemId)
                                    .append(" \u6570\u91cf\uff1a").append(remaining);
                            remaining = 0;
                        } else {
                            remaining -= inventory[i];
                            new StringBuffer().append("\u5931\u53bb\u4e86item:").append(itemId)
                                    .append(" \u6570\u91cf\uff1a").append(inventory[i]);
                            inventory[i] = 0;
                        }
                        // A stack that still holds units ends the walk; an emptied one is marked
                        // with id -1 and leaves the counters and any item buff.
                        if (inventory[i] != 0) {
                            break;
                        }
                        inventoryDirty = true;
                        itemKinds--;
                        inventory[i - 1] = -1;
                        if (itemId >= 0 && itemId < 100) {
                            potionCount--;
                        } else if (itemId >= 100 && itemId < 200) {
                            materialCount--;
                        } else if (itemId >= 200 && itemId < 300) {
                            equipCount--;
                        } else if (itemId >= 300 && itemId < 400) {
                            questItemCount--;
                        }
                        deactivateItemBuff(itemId);
                        if (remaining == 0) {
                            break;
                        }
                    } else {
                        i++;
                        // A pair with count 0 ends the walk, which relies on compaction keeping
                        // used stacks at the front.
                        if (inventory[i] == 0) {
                            break;
                        }
                    }
                }
                // Compaction, the log message of the given kind and a quest update follow every
                // successful removal.
                compactInventory();
                addMessage(Resources.getString(Item.getItemData(itemId)[18]) + "\\1x" + count, messageKind);
                TaskManager.itemsChanged = true;
                TaskManager.update();
                return itemLost;
            }
            return false;
        }
        new StringBuffer().append("\u6b64item:").append(itemId).append(" \u4e0d\u5b58\u5728!");
        return false;
    }

    public final boolean isFightFlag() {
        return fightFlag;
    }

    public final void setFightFlag(boolean fightFlag) {
        this.fightFlag = fightFlag;
    }

    public final boolean isAutoMove() {
        return autoMove;
    }

    public final void setAutoMove(boolean autoMove) {
        this.autoMove = autoMove;
    }

    /**
     * Shows message 210 for an untradable item.
     */
    public final boolean checkTradable(int itemId) {
        boolean tradable;
        if (!(tradable = Item.isTradable(itemId))) {
            lastMessageCode = 210;
            StageController.showMessage(3, lastMessageCode, messageDuration);
        }
        return tradable;
    }

    public final boolean removeItems(int itemId, int count) {
        return removeItem(itemId, count, 2);
    }

    /** Removes count items from the stack at the given array index */
    public final boolean removeItemAt(int index, int count) {
        // index must be an even array index inside the used length, that is slot * 2.
        if (inventory == null) {
            return false;
        }
        if (index >= 0 && index <= inventoryLength - 1 && isEvenIndex(index)) {
            if (count <= 0) {
                return false;
            }
            itemLost = false;
            int itemId = inventory[index];
            // The stack at index itself is the one used; there is no partial removal, so a stack
            // with fewer than count units fails without change.
            for (int i = index; i < inventoryLength; i++) {
                if (itemId == inventory[i] && !itemLost) {
                    itemLost = true;
                    i++;
                    if (inventory[i] < count) {
                        new StringBuffer().append("item = ").append(itemId).append("\u6570\u76ee\u4e0d\u591f\uff01");
                        return false;
                    }
                    inventory[i] -= count;
                    new StringBuffer().append("\u5931\u53bb\u4e86item:").append(itemId).append(" \u6570\u91cf\uff1a")
                            .append(count);
                    if (inventory[i] == 0) {
                        inventoryDirty = true;
                        itemKinds--;
                        // An emptied stack is marked -1 and compacted away below, updating
                        // itemKinds, the category counters and item 81's buff.
                        inventory[i - 1] = -1;
                        if (itemId >= 0 && itemId < 100) {
                            potionCount--;
                        } else if (itemId >= 100 && itemId < 200) {
                            materialCount--;
                        } else if (itemId >= 200 && itemId < 300) {
                            equipCount--;
                        } else if (itemId >= 300 && itemId < 400) {
                            questItemCount--;
                        }
                        deactivateItemBuff(itemId);
                    }
                    break;
                }
                i++;
                if (inventory[i] == 0) {
                    break;
                }
            }
            compactInventory();
            addMessage(Resources.getString(Item.getItemData(itemId)[18]) + "\\1x" + count, 2);
            TaskManager.itemsChanged = true;
            TaskManager.update();
            return itemLost;
        }
        new StringBuffer().append("\u6b64itemIndex:").append(index).append(" \u4e0d\u5b58\u5728!");
        return false;
    }

    private boolean removeEquipItem(int itemId) {
        return removeItem(itemId, 1, 8);
    }

    /** Moves stacks forward over slots emptied by removals */
    private static void compactInventory() {
        // Runs only after a stack was emptied. Live pairs, with id not -1 and a non-zero count,
        // move to the front in order and the vacated pairs become {-1, 0}: [5,3, -1,0, 7,2]
        // becomes [5,3, 7,2, -1,0]. Any gap clears inventoryFull.
        if (!inventoryDirty) {
            return;
        }
        int write = 0;
        for (int i = 0; i < inventoryLength; i++) {
            if (inventory[i] != -1 && inventory[i + 1] != 0) {
                if (write != i) {
                    inventory[write] = inventory[i];
                    inventory[write + 1] = inventory[i + 1];
                    inventory[i] = -1;
                    inventory[i + 1] = 0;
                }
                i++;
                write += 2;
            } else {
                if (inventoryFull) {
                    inventoryFull = false;
                }
                i++;
            }
        }
        inventoryDirty = false;
    }

    private static boolean isEvenIndex(int index) {
        return index % 2 == 0;
    }

    /** Crafts resultId from up to four ingredients (id -1 = unused) for a gold fee */
    public final boolean craft(int resultId, int item1, int count1, int item2, int count2, int item3, int count3,
            int item4, int count4, int cost, int successRate) {
        StringBuffer buffer = new StringBuffer();
        int have;
        // Ingredient slots with id -1 are skipped. The first missing ingredient is named in a
        // notice with string 137 and nothing is taken.
        if (item1 != -1 && ((have = getItemCount(item1)) <= 0 || have < count1)) {
            new StringBuffer().append("\u5408\u6210\u5931\u8d25\uff01item1= ").append(item1)
                    .append("\u6570\u76ee\u4e0d\u591f!");
            int nameId = Item.getItemField(item1, 18);
            buffer.append("\\1" + Resources.getString(nameId) + "\\0" + Resources.getString(137));
            showNotice(buffer.toString(), messageDuration);
            return false;
        }
        if (item2 != -1 && ((have = getItemCount(item2)) <= 0 || have < count2)) {
            new StringBuffer().append("\u5408\u6210\u5931\u8d25\uff01item2= ").append(item2)
                    .append("\u6570\u76ee\u4e0d\u591f!");
            int nameId = Item.getItemField(item2, 18);
            buffer.append("\\1" + Resources.getString(nameId) + "\\0" + Resources.getString(137));
            showNotice(buffer.toString(), messageDuration);
            return false;
        }
        if (item3 != -1 && ((have = getItemCount(item3)) <= 0 || have < count3)) {
            new StringBuffer().append("\u5408\u6210\u5931\u8d25\uff01item3= ").append(item3)
                    .append("\u6570\u76ee\u4e0d\u591f!");
            int nameId = Item.getItemField(item3, 18);
            buffer.append("\\1" + Resources.getString(nameId) + "\\0" + Resources.getString(137));
            showNotice(buffer.toString(), messageDuration);
            return false;
        }
        if (item4 != -1 && ((have = getItemCount(item4)) <= 0 || have < count4)) {
            new StringBuffer().append("\u5408\u6210\u5931\u8d25\uff01item4= ").append(item4)
                    .append("\u6570\u76ee\u4e0d\u591f!");
            int nameId = Item.getItemField(item4, 18);
            buffer.append("\\1" + Resources.getString(nameId) + "\\0" + Resources.getString(137));
            showNotice(buffer.toString(), messageDuration);
            return false;
        }
        // Ingredients and the fee are taken before the success roll, so a failed roll loses both;
        // with successRate 70 any roll above 70 fails. removeItems ignores the -1 slots because it
        // only accepts ids 1-399.
        if (gold >= cost) {
            removeItems(item1, count1);
            removeItems(item2, count2);
            removeItems(item3, count3);
            removeItems(item4, count4);
            gold -= cost;
            if (successRate < GameCanvas.random(0, 100)) {
                buffer.append("\\1" + Resources.getString(103));
                showNotice(buffer.toString(), messageDuration);
                return false;
            }
            addOrDropItem(resultId, 1);
            new StringBuffer().append("\u5408\u6210\u6210\u529f\uff1aitem = ").append(resultId);
            buffer.append("\\1" + Resources.getString(106));
            showNotice(buffer.toString(), messageDuration);
            return true;
        }
        buffer.append("\\1" + Resources.getString(100));
        showNotice(buffer.toString(), messageDuration);
        return false;
    }

    // -- equipment --

    private void unequip(int slot, int offset) {
        // Clears the slot to -1 and recomputes stats; the removed id is left in lastUnequipped for
        // the caller to return to the inventory.
        if (offset >= 0 && equipment != null && slot + offset <= equipment.length) {
            int oldId = equipment[slot + offset];
            new StringBuffer().append("\u5378\u9664\uff1a").append(oldId);
            equipment[slot + offset] = -1;
            recalcStats();
            lastUnequipped = oldId;
            TaskManager.update();
        }
    }

    /** Equips an item if the slot's mastery level allows its tier */
    public final void equip(int itemId) {
        // Mastery tiers: a slot at mastery level n allows items whose id minus the range base is
        // at most n * 10. With armor mastery 2, ids 100-120 are allowed and 135 shows message 95 +
        // 35 / 10 = 98. Ids outside 100-399 are always refused with 95.
        lastMessageCode = 95;
        messageDuration = 1000;
        boolean allowed = false;
        if (itemId >= 100 && itemId < 200) {
            if (itemId - 100 <= equipLevelArmor * 10) {
                allowed = true;
            } else {
                lastMessageCode += (itemId - 100) / 10;
            }
        } else if (itemId >= 200 && itemId < 300) {
            if (itemId - 200 <= equipLevelWeapon * 10) {
                allowed = true;
            } else {
                lastMessageCode += (itemId - 200) / 10;
            }
        } else if (itemId >= 300 && itemId < 400) {
            if (itemId - 300 <= equipLevelAccessory * 10) {
                allowed = true;
            } else {
                lastMessageCode += (itemId - 300) / 10;
            }
        }
        if (!allowed) {
            StageController.showMessage(3, lastMessageCode, messageDuration);
            new StringBuffer().append("\u4e0d\u80fd\u88c5\u5907\uff1a").append(itemId);
            return;
        }
        // Swap order: the old piece leaves the slot, the new one is set, one unit is taken from
        // the inventory under message kind 8, and the old id goes back through addItem, which
        // ignores an empty slot's -1 or 0.
        if (itemId >= 100 && itemId < 200) {
            if (equipment != null) {
                unequip(1, 0);
                equipment[1] = itemId;
                removeEquipItem(itemId);
                addItem(lastUnequipped, 1);
            }
        } else if (itemId >= 200 && itemId < 300) {
            if (equipment != null) {
                unequip(0, 0);
                equipment[0] = itemId;
                removeEquipItem(itemId);
                addItem(lastUnequipped, 1);
            }
        } else {
            if (itemId < 300 || itemId >= 400) {
                new StringBuffer().append("\u88c5\u5907\uff1a").append(itemId).append("\u4e0d\u5b58\u5728\uff01");
                return;
            }
            if (equipment != null) {
                unequip(2, 0);
                equipment[2] = itemId;
                removeEquipItem(itemId);
                addItem(lastUnequipped, 1);
            }
        }
        // After the swap hp and mp are cut to the new maxima if they exceed them.
        recalcStats();
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public static int getEquipLevel(int slot) {
        switch (slot) {
            case 0:
                return equipLevelWeapon;
            case 1:
                return equipLevelArmor;
            case 2:
                return equipLevelAccessory;
            default:
                return -1;
        }
    }

    /** Mastery books only work for exactly the next level of their slot */
    private boolean canLearnEquipLevel(int slot, int newLevel) {
        // Accepts only the next mastery level on a slot. Messages: 131 when accepted, 130 when
        // already reached and newLevel + 121 when a level is skipped, so a level-3 book at weapon
        // mastery 1 shows 124. Slots of 3 or more and levels outside 0-5 return false without a
        // message.
        if (slot < 3 && newLevel >= 0 && newLevel <= 5) {
            int result = 0;
            switch (slot) {
                case 0:
                    if (newLevel - equipLevelWeapon == 1) {
                        result = 1;
                        break;
                    }
                    if (newLevel > equipLevelWeapon + 1) {
                        result = 3;
                        break;
                    }
                    if (newLevel <= equipLevelWeapon) {
                        result = 2;
                    }
                    break;
                case 1:
                    if (newLevel - equipLevelArmor == 1) {
                        result = 1;
                        break;
                    }
                    if (newLevel > equipLevelArmor + 1) {
                        result = 3;
                        break;
                    }
                    if (newLevel <= equipLevelArmor) {
                        result = 2;
                    }
                    break;
                case 2:
                    if (newLevel - equipLevelAccessory == 1) {
                        result = 1;
                        break;
                    }
                    if (newLevel > equipLevelAccessory + 1) {
                        result = 3;
                        break;
                    }
                    if (newLevel <= equipLevelAccessory) {
                        result = 2;
                    }
                    break;
                default:
                    break;
            }
            switch (result) {
                case 0:
                case 3:
                    lastMessageCode = newLevel + 123 - 2;
                    break;
                case 1:
                    lastMessageCode = 131;
                    break;
                case 2:
                    lastMessageCode = 130;
                    break;
                default:
                    break;
            }
            StageController.showMessage(3, lastMessageCode, messageDuration);
            return result == 1;
        }
        return false;
    }

    private static void setEquipLevel(int slot, int newLevel) {
        // Values outside 0-5 or slots outside 0-2 are ignored.
        if (slot < 3 && newLevel >= 0 && newLevel <= 5) {
            switch (slot) {
                case 0:
                    equipLevelWeapon = newLevel;
                    return;
                case 1:
                    equipLevelArmor = newLevel;
                    return;
                case 2:
                    equipLevelAccessory = newLevel;
                    break;
                default:
                    break;
            }
        }
    }

    public static int getWeaponId(int slot) {
        // -1 when equipment is null, which getItemBonus treats as an empty slot.
        if (equipment == null) {
            return -1;
        }
        return equipment[0];
    }

    public static int getArmorId(int slot) {
        if (equipment == null) {
            return -1;
        }
        return equipment[1];
    }

    public static int getAccessoryId(int slot) {
        if (equipment == null) {
            return -1;
        }
        return equipment[2];
    }

    private void setHp(int value) {
        // The cap is recomputed from base hp plus equipment: with a cap of 200, 230 becomes 200
        // and -5 becomes 0. setMp works the same way on mp.
        hp = value;
        int cap = baseHp + getEquipBonus()[0];
        if (hp > cap) {
            hp = cap;
            return;
        }
        if (hp < 0) {
            hp = 0;
        }
    }

    private void setMp(int value) {
        mp = value;
        int cap = baseMp + getEquipBonus()[1];
        if (mp > cap) {
            mp = cap;
            return;
        }
        if (mp < 0) {
            mp = 0;
        }
    }

    /** Takes the facing from the current animation frame */
    public final void syncDirection() {
        // Frames count from 1 in groups of four facings: (frame - 1) % 4 gives 0 up, 1 right, 2
        // down, 3 left, so frame 6 faces right. Frame 0 keeps the current facing.
        if (sprite.getFrame() > 0) {
            int facing;
            if ((facing = (sprite.getFrame() - 1) % 4) == 0) {
                setDirection(1028);
            } else if (facing == 1) {
                setDirection(8256);
            } else if (facing == 2) {
                setDirection(2304);
            } else if (facing == 3) {
                setDirection(4112);
            }
        }
        sprite.applyTo(this);
    }

    // -- experience and gold --

    public final void addExp(int amount) {
        // Buff slot 4 adds its value as a percent before the cap check: 40 exp with value 50 gives
        // 60. At the cap nothing is added or logged.
        if (buffs[4].active == 1) {
            amount += amount * buffs[4].value / 100;
            new StringBuffer().append("\u53cc\u500d\u7ecf\u9a8c\uff1aexp = ").append(amount);
        }
        if (levelCapped) {
            return;
        }
        exp += amount;
        addMessage(String.valueOf(amount), 4);
    }

    public static boolean isMaxLevel() {
        // With 50 table rows the highest level is 49.
        return level >= expTable.size() - 1;
    }

    private void levelUpBy(int levels) {
        // Past the cap it pins exp and logs full level. Otherwise exp is raised to the threshold
        // of min(level + levels, max level) and levels are gained in a loop: from level 3, five
        // levels move exp to row 8's threshold and the loop stops at level 8, since row 9's
        // threshold is higher. An active exp buff enlarges this gain too.
        int maxLevel = expTable.size() - 1;
        if (level > maxLevel) {
            levelCapped = true;
            exp = nextLevelExp;
            addMessage("", 11);
            return;
        }
        int target = levels + level;
        if (levels + level > maxLevel) {
            target = maxLevel;
        }
        addExp(getExpEntry(target)[1] - exp);
        while (canLevelUp()) {
            level++;
            onLevelUp(level);
        }
    }

    public static int getNextLevelExp() {
        return nextLevelExp;
    }

    public static int getPrevLevelExp() {
        return prevLevelExp;
    }

    private static void updateNextLevelExp(int lv) {
        // Levels past the last usable row set levelCapped and pin exp to the threshold already
        // stored; otherwise the threshold comes from row lv + 1.
        if (lv <= 0) {
            return;
        }
        if (lv > expTable.size() - 1) {
            levelCapped = true;
            exp = nextLevelExp;
            return;
        }
        nextLevelExp = getExpEntry(lv + 1)[1];
    }

    private static void updatePrevLevelExp(int lv) {
        // Level 1 and levels beyond the table give 0.
        if (lv <= expTable.size() && lv > 1) {
            prevLevelExp = getExpEntry(lv)[1];
            return;
        }
        prevLevelExp = 0;
    }

    /** Adds the new level's stat gains and refills hp/mp */
    private void onLevelUp(int lv) {
        // Each level-up plays sound 200 and spawns effect 2 near the player, updates both
        // thresholds, adds row lv's gains (columns 8 hp, 9 mp, 2 attack, 3 defense, 4 agility, 6
        // accuracy, 5 evasion, 7 luck) to the base stats and refills hp and mp.
        GameScreen.playSound(200, -1, false);
        int[] pos = new int[3];
        pos[0] = (GameCanvas.toPixel(posX) - 1) << 8;
        pos[1] = (GameCanvas.toPixel(posY) + 2) << 8;
        pos[2] = 2560;
        EffectManager.spawn(101, 2, pos);
        updateNextLevelExp(lv);
        updatePrevLevelExp(lv);
        int[] row = getExpEntry(lv);
        baseHp = row[8] + baseHp;
        baseMp = row[9] + baseMp;
        baseAttack = row[2] + baseAttack;
        baseDefense = row[3] + baseDefense;
        baseAgility = row[4] + baseAgility;
        baseAccuracy = row[6] + baseAccuracy;
        baseEvasion = row[5] + baseEvasion;
        baseLuck = row[7] + baseLuck;
        recalcStats();
        setHp(maxHp);
        setMp(maxMp);
        TaskManager.update();
        lastMessageCode = 108;
        // Levels 5 and 10 grant a lucky bag
        if (level == 5 || level == 10) {
            // Levels 5 and 10 each add one item 8, the lucky bag, with messages 207 and 208; other
            // levels log message 108.
            addItem(8, 1);
            if (level == 5) {
                lastMessageCode = 207;
            } else if (level == 10) {
                lastMessageCode = 208;
            }
        }
        addMessage(Resources.getString(lastMessageCode), 10);
    }

    private static boolean canLevelUp() {
        if (levelCapped) {
            return false;
        }
        return exp >= nextLevelExp;
    }

    public final void addGold(int amount) {
        new StringBuffer().append("\u589e\u52a0\u91d1\u94b1\uff1a").append(amount);
        // The result is clamped to 0..9999999; gains log under kind 5 and losses under kind 9.
        if ((gold += amount) > 9999999) {
            gold = 9999999;
        }
        if (gold < 0) {
            gold = 0;
        }
        if (amount >= 0) {
            addMessage(String.valueOf(amount), 5);
            return;
        }
        addMessage(String.valueOf(amount), 9);
    }

    public final boolean buyItem(int itemId, int count, int price) {
        int cost;
        // Instant-use items are paid for and applied through grantItem; others are paid for only
        // after addItem stores them, and a full inventory shows message 150. Lacking gold shows a
        // notice.
        if (hasGold(cost = price * count)) {
            if (Item.isInstantUse(itemId)) {
                gold -= cost;
                grantItem(itemId, count);
                return true;
            }
            if (addItem(itemId, count)) {
                gold -= cost;
                addMessage(Resources.getString(Item.getItemData(itemId)[18]) + "\\1x" + count, 1);
                TaskManager.update();
                return true;
            }
            hasPendingUpdate = true;
            lastMessageCode = 150;
            StageController.showMessage(3, lastMessageCode, messageDuration);
        } else {
            showNotice("\u91d1\u5e01\u4e0d\u8db3\uff01", messageDuration);
        }
        return false;
    }

    /** Price percentage; items 85 and 84 give discounts */
    public final int getPriceRate() {
        // Item 85 takes precedence over 84, so with both held the rate is 50.
        int rate = 100;
        if (hasItem(85)) {
            rate = 50;
        } else if (hasItem(84)) {
            rate = 80;
        }
        return rate;
    }

    public static boolean isSkillBook(int itemId) {
        return itemId >= 91 && itemId <= 94;
    }

    private static boolean hasGold(int amount) {
        return gold - amount >= 0;
    }

    public final int getAttack() {
        return attack;
    }

    final boolean isDead() {
        // A player in the fall state 4 already counts as dead, since hp is 0 there.
        return state == 5 || hp <= 0;
    }

    final void setState(int newState) {
        // Speed is zeroed on entering idle or death only when the state or facing changes;
        // entering death also stamps lastHitTime.
        if (state != newState || lastDirection != direction) {
            switch (newState) {
                case 0:
                    moveDx = 0;
                    moveDy = 0;
                    break;
                case 5:
                    lastHitTime = GameCanvas.now;
                    moveDx = 0;
                    moveDy = 0;
                    break;
                default:
                    break;
            }
        }
        int anim = 0;
        int loop = -1;
        // Animation ids: 1 idle, 5 walk, the phase mark for attacks, 21 fall, 25 dead and 29 cast;
        // attacks, fall and cast pass 1 as the second setAnimation argument, the rest -1.
        switch (newState) {
            case 0:
                anim = getAnimId(1);
                break;
            case 1:
                anim = getAnimId(5);
                break;
            case 3: {
                // Continue with the next combo step
                int phase;
                // The combo advances from the phase of the current frame: phases 0-3 move to the
                // next one, and anything else, including phase 4, restarts at 0. A negative mark
                // falls back to the first phase's mark.
                if ((phase = getAttackPhase()) >= 0 && phase < 4) {
                    if (phase < 4) {
                        phase++;
                    }
                } else {
                    phase = 0;
                }
                int mark;
                if ((mark = playerData.values[phase + 13]) < 0) {
                    anim = getAnimId(playerData.values[13]);
                } else {
                    anim = getAnimId(mark);
                }
                loop = 1;
                break;
            }
            case 4:
                anim = getAnimId(21);
                loop = 1;
                break;
            case 5:
                anim = getAnimId(25);
                break;
            case 6:
                anim = getAnimId(29);
                loop = 1;
                break;
            default:
                break;
        }
        // The animation restarts only when its id or loop value changes.
        if (lastAnim != anim || lastAnimFlag != loop) {
            setAnimation(anim, loop);
            lastAnim = anim;
            lastAnimFlag = loop;
        }
        state = newState;
        lastDirection = direction;
        int addX = 0;
        int addY = 0;
        switch (state) {
            case 0:
            case 4:
            case 5:
                break;
            case 1:
                // Walking adds 17 to the speed on the faced axis and cancels the other axis's
                // speed; a second walk step from 17 reaches 34 and is clamped to 26.
                if ((direction & 0x3050) != 0) {
                    addX = 17;
                } else {
                    addX = 0 - moveDx;
                }
                if ((direction & 0xd04) != 0) {
                    addY = 17;
                    break;
                }
                addY = 0 - moveDy;
                break;
            case 3: {
                int phase;
                if ((phase = getAttackPhase()) < 0) {
                    phase = 0;
                }
                // The third combo step lunges forward
                if (phase == 2) {
                    // The third combo phase (index 2) lunges with speed 8 along the faced axis;
                    // every other phase stands still.
                    if ((direction & 0x3050) != 0) {
                        moveDx = 8;
                        break;
                    }
                    if ((direction & 0xd04) != 0) {
                        moveDy = 8;
                    }
                    break;
                }
                moveDx = 0;
                moveDy = 0;
                break;
            }
            default:
                moveDx = 0;
                moveDy = 0;
                break;
        }
        // Both speeds end in 0..26.
        moveDx += addX;
        if (moveDx < 0) {
            moveDx = 0;
        } else if (moveDx > 26) {
            moveDx = 26;
        }
        moveDy += addY;
        if (moveDy < 0) {
            moveDy = 0;
            return;
        }
        if (moveDy > 26) {
            moveDy = 26;
        }
    }

    /** Moves in half-tile steps, clamped to the map; returns false when a wall stops the move */
    private boolean move(int dir, int dx, int dy) {
        // Buff slots 1 and 3 freeze the player here as well as in input handling. Speeds are in
        // position units and are spent in pieces of at most half a tile.
        if (buffs[1].active != 1 && buffs[3].active != 1) {
            int remainingY = dy;
            int margin = TileMap.tileSize >> 1;
            int step = TileMap.tileSize >> 1;
            int halfTile = TileMap.tileSize >> 1;
            int stepX;
            int stepY;
            for (int remainingX = dx; remainingX > 0 || remainingY > 0; remainingX -= stepX, remainingY -= stepY) {
                int tileX = GameCanvas.toPixel(posX);
                int tileY = GameCanvas.toPixel(posY);
                // With 16-pixel tiles each piece is at most 8 << 8 = 2048 units on each axis.
                stepX = remainingX > (step << 8) ? step << 8 : remainingX;
                stepY = remainingY > (step << 8) ? step << 8 : remainingY;
                int newX = posX + stepX * dirX;
                int newY = posY + stepY * dirY;
                // Each piece is clamped so the pixel position stays half a tile inside the map
                // edges.
                if (GameCanvas.toPixel(newX) < margin) {
                    newX = margin << 8;
                } else if (GameCanvas.toPixel(newX) > Sprite2.getMapWidth(0) - margin) {
                    newX = (Sprite2.getMapWidth(0) - margin) << 8;
                }
                if (GameCanvas.toPixel(newY) < margin) {
                    newY = margin << 8;
                } else if (GameCanvas.toPixel(newY) > Sprite2.getMapHeight(0) - margin) {
                    newY = (Sprite2.getMapHeight(0) - margin) << 8;
                }
                setPosition(newX, newY);
                // Snap the previous position to the tile centre on the moving axis
                if ((dir & 0x404) != 0) {
                    // The old pixel position is snapped to its tile centre on the moving axis:
                    // with 16-pixel tiles, y 37 becomes 37 / 16 * 16 + 8 = 40. These centres are
                    // used to slide around walls.
                    tileY = tileY / TileMap.tileSize * TileMap.tileSize + halfTile;
                }
                if ((dir & 0x900) != 0) {
                    tileY = tileY / TileMap.tileSize * TileMap.tileSize + halfTile;
                }
                if ((dir & 0x1010) != 0) {
                    tileX = tileX / TileMap.tileSize * TileMap.tileSize + halfTile;
                }
                if ((dir & 0x2040) != 0) {
                    tileX = tileX / TileMap.tileSize * TileMap.tileSize + halfTile;
                }
                if (!GameScreen.noClip) {
                    // Collision uses isBlocked with argument 5 and is skipped under
                    // GameScreen.noClip. When blocked, horizontal moves try the snapped row and
                    // vertical moves the snapped column; if neither is free the player goes to the
                    // snapped old position. Every blocked piece ends the move with false.
                    if (TileMap.isBlocked(GameCanvas.toPixel(posX), GameCanvas.toPixel(posY), 5)) {
                        if ((dir & 0x3050) != 0) {
                            if (!TileMap.isBlocked(GameCanvas.toPixel(posX), tileY, 5)) {
                                setTileY(tileY);
                                return false;
                            }
                        }
                        if ((dir & 0xd04) != 0) {
                            if (!TileMap.isBlocked(tileX, GameCanvas.toPixel(posY), 5)) {
                                setTileX(tileX);
                                return false;
                            }
                        }
                        setTilePos(tileX, tileY);
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static int getSkillCost(int skillId, int skillLevel) {
        // A skill with field-4 cost 6 at level 3 costs 18 mp; damage uses field 5 the same way.
        return SkillEffect.getSkillField(skillId, 4) * skillLevel;
    }

    public static int getSkillDamage(int skillId, int skillLevel) {
        return SkillEffect.getSkillField(skillId, 5) * skillLevel;
    }

    public final int getFaction() {
        return 0;
    }

    public final int getRadius() {
        return 150;
    }

    public final void resetHitCounts() {
        hitCountA = 0;
        hitCountB = 0;
    }

    // -- quests --

    /** Adds a quest to the active list (at most 6) */
    public final void addQuest(int questId, boolean notify) {
        // Duplicates are ignored and a seventh quest is refused. notify adds an accept line to the
        // quest ticker; the quest text is built at once.
        if (activeQuests == null) {
            activeQuests = new Vector();
        }
        if (!hasQuest(questId)) {
            if (activeQuests.size() >= 6) {
                return;
            }
            activeQuests.addElement(new Integer(questId));
            if (notify) {
                addQuestMessage(questId, 4);
            }
            buildQuestInfo(questId);
        }
    }

    /** Finishes a quest: drops it from the lists and takes the quest items */
    public final void removeQuest(int questId) {
        if (activeQuests == null) {
            return;
        }
        // Finishing a quest logs a completion line, drops its text and takes its quest items:
        // field 9 names the item and field 10 the count. Quests with a kill target in field 11
        // have their kill counter, field 25, reset.
        if (hasQuest(questId)) {
            activeQuests.removeElement(new Integer(questId));
            addQuestMessage(questId, 16);
            if (questLog != null) {
                questLog.remove(new Integer(questId));
                refreshQuestList();
            }
            int itemId;
            if ((itemId = TaskManager.getState(questId, 9)) > 0) {
                removeItems(itemId, TaskManager.getState(questId, 10));
            }
            if (TaskManager.getState(questId, 11) >= 0) {
                TaskManager.setState(questId, 25, 0);
            }
        }
    }

    public static int[] getActiveQuestIds() {
        // null stands for no quests, whether the vector is missing or empty.
        if (activeQuests == null) {
            return null;
        }
        int size;
        if ((size = activeQuests.size()) == 0) {
            return null;
        }
        int[] ids = new int[size];
        int i = 0;
        Enumeration quests = activeQuests.elements();
        while (quests.hasMoreElements()) {
            ids[i] = (Integer) quests.nextElement();
            i++;
        }
        return ids;
    }

    public static boolean hasQuest(int questId) {
        // Ids of 0 or below never count as held.
        if (questId <= 0) {
            return false;
        }
        if (activeQuests == null) {
            return false;
        }
        return activeQuests.contains(new Integer(questId));
    }

    /** Scrolls the oldest quest message out every 1.2 seconds */
    private void updateQuestMessages() {
        if (questMessages == null) {
            return;
        }
        messageClock = GameCanvas.now;
        // One line scrolls out each 1.2 s, counted from the last addition or scroll; the array
        // stays allocated once emptied.
        if (messageClock - lastQuestMessageTime > 1200L) {
            lastQuestMessageTime = messageClock;
            for (int i = 0; i < questMessages.length; i++) {
                if (i < questMessages.length - 1) {
                    questMessages[i] = questMessages[i + 1];
                } else {
                    questMessages[i] = null;
                }
            }
        }
    }

    private static void addQuestMessage(int questId, int questState) {
        // New lines fill the first free entry; a full ticker shifts up and puts the new line last.
        // TaskManager decides from the state whether the accept or complete prefix is used.
        lastQuestMessageTime = GameCanvas.now;
        if (questMessages == null) {
            questMessages = new String[4];
        }
        int nameId = TaskManager.getState(questId, 0);
        for (int i = 0; i < questMessages.length; i++) {
            if (questMessages[i] == null) {
                if (TaskManager.isAcceptState(questState)) {
                    questMessages[i] = "\u63a5\u53d7\uff1a" + Resources.getString(nameId);
                    return;
                }
                if (TaskManager.isCompleteState(questState)) {
                    questMessages[i] = "\u5b8c\u6210\uff1a" + Resources.getString(nameId);
                }
                return;
            }
        }
        for (int i = 0; i < questMessages.length; i++) {
            if (i < questMessages.length - 1) {
                questMessages[i] = questMessages[i + 1];
            } else if (TaskManager.isAcceptState(questState)) {
                questMessages[i] = "\u63a5\u53d7\uff1a" + Resources.getString(nameId);
            } else if (TaskManager.isCompleteState(questState)) {
                questMessages[i] = "\u5b8c\u6210\uff1a" + Resources.getString(nameId);
            }
        }
    }

    /** Builds the progress text of a quest and stores it in questLog */
    private void buildQuestInfo(int questId) {
        // Builds one text from quest fields: 0 name, 1 description, 9/10 item and count, 11/12
        // kill target and count, 15/16 stat id and required value, plus the kill progress in 25.
        // Each goal with a positive requirement adds a have/need part, stat 99 excluded.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\\0\u4efb\u52a1\uff1a");
        int nameId = TaskManager.getState(questId, 0);
        int descId = TaskManager.getState(questId, 1);
        int needItem = TaskManager.getState(questId, 9);
        int needCount = TaskManager.getState(questId, 10);
        int killTarget = TaskManager.getState(questId, 11);
        int killCount = TaskManager.getState(questId, 12);
        int statId = TaskManager.getState(questId, 15);
        int statNeeded = TaskManager.getState(questId, 16);
        TaskManager.getState(questId, 2);
        buffer.append("\\2" + Resources.getString(nameId) + "\\0\uff0c");
        if (needItem >= 0 && needCount > 0) {
            int have = getItemCount(needItem);
            buffer.append("\u7269\u54c1\uff1a\\6" + have + "\\0/\\1" + needCount + "\\0");
        }
        if (killTarget >= 0 && killCount > 0) {
            int killed = TaskManager.getState(questId, 25);
            buffer.append("\u6740\u654c\uff1a\\6" + killed + "\\0/\\1" + killCount + "\\0");
        }
        if (statId > 0 && statNeeded > 0 && statId != 99) {
            int current = getStat(statId);
            buffer.append("\u7b49\u7ea7\uff1a\\6" + current + "\\0/\\1" + statNeeded + "\\0");
        }
        if (needItem >= 0 && needCount > 0 || killTarget >= 0 && killCount > 0
                || statId > 0 && statNeeded > 0 && statId != 99) {
            buffer.append("\uff0c");
        }
        buffer.append(ConfigReader.formatText(Resources.getString(descId)));
        // Tracked quests with a goal get string 143 appended.
        if (TaskManager.isTracked(questId)
                && (needItem > 0 && needCount > 0 || killTarget > 0 && killCount > 0 || statId > 0 && statNeeded > 0)) {
            buffer.append(Resources.getString(143));
        }
        if (questLog == null) {
            questLog = new Hashtable();
        }
        // At six stored texts any further put is refused, including a replacement for a quest
        // already stored.
        if (questLog.size() >= 6) {
            return;
        }
        questLog.put(new Integer(questId), buffer.toString());
        refreshQuestList();
    }

    private static void refreshQuestList() {
        if (questLog == null) {
            QuestPanel.setText("");
            return;
        }
        Enumeration keys = questLog.keys();
        // At most six texts are shown, in Hashtable enumeration order, which need not match the
        // order quests were added.
        String[] lines = new String[6];
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            String text = (String) questLog.get(key);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] == null) {
                    lines[i] = text;
                    break;
                }
            }
        }
        QuestPanel.lines = lines;
    }

    /** Stat checked by quests: 1 level, 2 base hp, 3 base mp */
    public static int getStat(int statId) {
        // Unknown ids give 0.
        if (statId == 1) {
            return level;
        }
        if (statId == 2) {
            return baseHp;
        }
        if (statId == 3) {
            return baseMp;
        }
        return 0;
    }

    public static void addStat(int statId, int amount) {
        // Changes the value directly; a level changed this way neither updates the exp thresholds
        // nor applies the stat gains of onLevelUp.
        if (statId == 1) {
            level += amount;
            return;
        }
        if (statId == 2) {
            baseHp += amount;
            return;
        }
        if (statId == 3) {
            baseMp += amount;
        }
    }

    // -- death --

    /** Brings the player back with 5 seconds of invincibility */
    public final void revive(int hpValue, int mpValue) {
        // setState(0) leaves the fall or death state, and the 5000 ms window starts with a fresh
        // blink count.
        setHp(hpValue);
        setMp(mpValue);
        setState(0);
        invincibleTimer = 5000L;
        frameCounter = 0;
    }

    /** Takes 30% of this level's exp and 10% of the gold */
    public final void applyDeathPenalty() {
        // Only exp above the current level's threshold is at risk: with exp 1500 over a threshold
        // of 1000, 150 is lost. Gold loses 10 percent rounded down, 5000 becoming 4500, and is set
        // to 0 when nothing would remain. hp and mp are then refilled.
        int lostExp = (exp - prevLevelExp) * 30 / 100;
        exp = exp - lostExp;
        addMessage(" ", 0);
        addMessage(String.valueOf(lostExp), 6);
        int lostGold = gold * 10 / 100;
        if (gold - lostGold > 0) {
            gold = gold - lostGold;
            addMessage(String.valueOf(lostGold), 7);
        } else {
            gold = 0;
            addMessage(String.valueOf(gold), 7);
        }
        restoreFull();
    }

    public final boolean useReviveItem() {
        // Item 86 is consumed through useItemById only if held.
        if (hasItem(86)) {
            useItemById(86);
            return true;
        }
        return false;
    }

    /** Drinks potions while hp is below 20% or mp is short of the pending skill cost */
    private void autoUsePotions() {
        // Each pass uses at most one hp potion, trying 3, then 1, then 5, while hp is below 20
        // percent of base hp (60 for base 300), then at most one mp potion, trying 4, then 2, then
        // 6. It stops when mp already covers pendingCost, when maxMp could never cover it, or when
        // mp potions run out.
        do {
            int threshold = baseHp * 20 / 100;
            if (hp < threshold) {
                if (hasItem(3)) {
                    if (canUseItem(3)) {
                        useItemById(3);
                    }
                } else if (hasItem(1)) {
                    if (canUseItem(1)) {
                        useItemById(1);
                    }
                } else if (hasItem(5) && canUseItem(5)) {
                    useItemById(5);
                }
            }
            if (maxMp < pendingCost) {
                return;
            }
            if (mp >= pendingCost) {
                return;
            }
            if (hasItem(4)) {
                useItemById(4);
            } else if (hasItem(2)) {
                useItemById(2);
            } else if (hasItem(6)) {
                useItemById(6);
            }
        } while ((hasItem(4) || hasItem(2) || hasItem(6)) && mp < pendingCost);
    }

    public static void showNotice(String text, int duration) {
        // Shows message 0 and places the text in the Hud with argument 3.
        StageController.showMessage(3, 0, duration);
        Hud.instance.showText(text, 3);
    }

    /** Handles a script command; args[4] selects the command */
    public final boolean handleScriptEvent(int[] args) {
        // Command 1 casts skill args[1] at level 1 with no target and releases it at once, marking
        // skillReady; 4 runs a cutscene script and 5 plays a sound. false is always returned.
        switch (args[4]) {
            case 1:
                if (args[1] > 0) {
                    SkillEffect.cast(this, null, args[1], 1).release();
                    skillReady = true;
                    skillCancel = false;
                }
                break;
            case 4:
                CutsceneManager.runScript(args[1], args[2], args[3], args[0]);
                break;
            case 5:
                GameScreen.playSound(args[1], args[0], false);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Buff bubble sprite, created by render the first time a buff is running.
     */
    private Sprite2 bubbleSprite;
}
