/*
 * Builds, drives and saves the player-controlled character: combat, movement, progression, items
 * and saved state. `load` reads an id, position and facing from a `ByteReader`. It then calls
 * `setup`, which restores the look from the record store and registers the character for input,
 * and `initSkills`, which reloads the per-character stores when flagged and builds the two skill
 * tables. Each frame the game calls `update` and `draw`, while `handleInput` turns key, hit and
 * command events into state changes through `setState`, which sets speeds and animations. Combo
 * counters, potion timers, partner effect and achievement progress are static, so they are shared
 * by every instance and survive a `reset`. Gold, experience, level and skill points are read from
 * and written into the int arrays returned by the character data's `getProps` and `getStats`.
 */
package com.dorverel.app;

import engine.ByteReader;
import engine.Graphics2;
import engine.InputListener;
import engine.ItemSlot;
import engine.RecordKeys;
import engine.RecordStore2;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Subclass of `GameActor` that also listens for its own input; `setup` registers it with
 * `InputEvent` at most once, guarded by `registered`.
 */
public final class PlayerCharacter extends GameActor implements InputListener {
   /**
    * Two skill tables keyed by `Integer` skill id. Index 0 is drawn beneath the sprite and index 1
    * above it. They are built once in `initSkills` and extended lazily when a skill is cast that
    * is not in them yet.
    */
   private Hashtable[] skillTables;
   /**
    * Shared level-up animation, created on the first level gained and restarted on later ones;
    * `update` and `draw` advance and paint it while it exists.
    */
   private static Effect levelUpEffect;
   /**
    * When set, `takeDamage` ignores damage and `handleInput` skips incoming hit events.
    */
   public static boolean invincible = false;
   /**
    * Passed to `moveBy` as its third argument on every movement step in `update`.
    */
   public static boolean noClip = false;
   /**
    * Direction mask of the last direction key pressed; `startMove` prefers it over the keys it is
    * given, and it is cleared when a matching key is released.
    */
   private int heldDirKeys;
   private int lastTapKeys;
   /**
    * Milliseconds left in which a second tap on the same direction starts a dash. Set to 500 on a
    * tap and counted down in `update` only while in state 1 or 3.
    */
   private long doubleTapTimer;
   /**
    * Dash length in milliseconds, taken from the job data when state 5 begins; when it runs out,
    * `update` returns to normal movement.
    */
   private long dashTimer;
   private int dashDirKeys;
   /**
    * Copied from `result[1]` in `onSkillEnd`; while it equals 2, `draw` paints nothing.
    */
   private int skillResult = 0;
   /**
    * Follow-up skill read from the current skill's data when state 6 starts; 0 or less means no
    * chain is possible.
    */
   private int nextSkillId = 0;
   /**
    * Key mask that must be pressed during a cast to queue `nextSkillId`; it falls back to 1 in
    * `clearCombo`.
    */
   private int nextSkillKey = 1;
   /**
    * Set when the chain key is pressed in time; `update` then casts `nextSkillId` once the current
    * animation ends.
    */
   private boolean comboQueued = false;
   /**
    * Screen-space combo layout, computed on the first `drawCombo` call while `comboLabelX` is
    * still 0 and offset by the camera each time it is drawn.
    */
   private static int comboLabelX;
   private static int comboLabelY;
   /**
    * Horizontal gap between the combo label and the hit counter to its left.
    */
   private static int comboNumberOffset = 20;
   private static int comboNumberX;
   private static int comboNumberY;
   /**
    * Milliseconds before an idle combo breaks; each counted hit from the second one on sets it to
    * 3000.
    */
   private static int comboTimer;
   private static Effect comboNumberEffect;
   private static Effect comboLabelEffect;
   /**
    * Hits in the current combo. It is cleared when `comboTimer` runs out in `update` and on
    * `reset`.
    */
   private static int comboCount;
   /**
    * Percentage damage bonus earned by the current combo, set by the tier table in `addComboHit`.
    */
   public static int comboDamageBonus;
   private static int bonusTextX;
   private static int bonusTextY;
   /**
    * Forward push speed set by a skill event; while it is positive and no dash is active it drives
    * movement in `update`.
    */
   private int pushSpeed = 0;
   private boolean attacking;
   private boolean skillQueued;
   /**
    * Guards the one-time input registration in `setup`, so calling `setup` again does not register
    * the listener twice.
    */
   private boolean registered = false;
   /**
    * When true, `initSkills` reloads the item log, warehouse, records and shortcut bar for the
    * current character before building skills; `markForReload` sets it again.
    */
   private boolean needsReload = true;
   /**
    * Asks `draw` to switch to state 1 on the first frame in which flag 64 is clear.
    */
   private boolean pendingIdle = false;
   /**
    * Cached result of the look-record lookup; it is cached once true, so `hasSave` keeps querying
    * the store only while it is false.
    */
   private boolean hasSaveData = false;
   /**
    * When set, the next `initSkills` restores full HP and MP and clears the flag.
    */
   public static boolean refillOnLoad = false;
   /**
    * Milliseconds of protection after `revive`. While positive, damage is ignored and the
    * character blinks.
    */
   public static long reviveProtection;
   /**
    * Frame counter used for the blink: on every third frame `update` uses a frozen update and
    * `draw` paints nothing.
    */
   private static int blinkCounter;
   /**
    * Milliseconds the speech text stays visible, lowered by the frame time inside `draw`.
    */
   private int sayTimer;
   private static String sayText = null;
   /**
    * Notice ids passed to `Game.showNotices` when a level-up crosses 10; the next four arrays
    * serve the 20, 25, 30 and 40 thresholds.
    */
   private static int[] level10Notices = {701, 702, 703, 704};
   private static int[] level20Notices = {705};
   private static int[] level25Notices = {706};
   private static int[] level30Notices = {707};
   private static int[] level40Notices = {708, 709};
   /**
    * Shortcut values placed into the first six shortcut slots when god mode fills the skill bar.
    */
   private static int[] godModeShortcuts = {31, 48, 47, 54, 34, 37};
   /**
    * Milliseconds of potion cooldown; set to 10000 by a potion and reset by the mana-regeneration
    * cleanup in `update`.
    */
   public static int potionCooldown;
   private static int[] hpPotionIds = {2009, 2008, 2007, 2003, 2002, 2001, 2014, 2013};
   /**
    * Mana potion ids tried in this order when a shortcut skill lacks mana; each id is used until
    * it fails before moving to the next.
    */
   private static int[] mpPotionIds = {2012, 2011, 2010, 2006, 2005, 2004, 2014, 2013};
   /**
    * Timed mana-regeneration state started by the first mana potion; `update` adds
    * `mpRegenPerTick` once per elapsed second.
    */
   private static boolean mpRegenActive;
   private static int mpRegenTotal;
   private static int mpRegenPerTick;
   private static int mpRegenTicks;
   /**
    * Map `{group, index}` pairs on which the return scroll is refused.
    */
   private static int[][] noReturnMaps = {{1, 1}, {5, 1}, {9, 1}, {14, 1}};
   /**
    * Direction key mask pointing to the nearest living monster within `autoAimRange`, or -1 when
    * none is in reach; refreshed each frame in `update`.
    */
   private static int nearestEnemyDir;
   /**
    * Set when the attack key queues a chain while an enemy is near, so the chained skill first
    * turns toward that enemy.
    */
   private static boolean turnOnCombo;
   /**
    * Auto-aim reach; a monster must be within this many units on each axis and in straight-line
    * distance.
    */
   private static int autoAimRange = 50;
   /**
    * Partner-skill charge from 0 to 100; the partner skill needs a full 100 and empties it.
    */
   private int rage = 100;
   /**
    * Partner skill to cast with the 0x40 key; values of 0 or less make that key show a message
    * instead.
    */
   private int partnerSkillId;
   private static boolean partnerEffectActive;
   private static Effect partnerEffect;
   /**
    * Five achievement tracks. Progress values are saved as single bytes and done flags as 1 or 0
    * in the achievement record.
    */
   private static int[] achievementProgress = new int[5];
   private static boolean[] achievementDone = new boolean[5];
   /**
    * Set when a track crosses a threshold; `update` waits one `achievementTimer` period outside
    * cutscenes before it shows the popup and gives the reward.
    */
   private static boolean achievementPending;
   /**
    * Separate flag for track 0, whose popup depends on the bracket the progress reached.
    */
   private static boolean achievementZeroPending;
   private static int achievementTimer = 1000;

   /**
    * Reads the player record in this order: int uid, short x, short y, a byte that is read and
    * discarded, then a byte for facing. It then runs `setup` with character id 0 and `initSkills`,
    * so the returned character is registered, skinned and armed.
    */
   public static PlayerCharacter load(ByteReader reader) {
      PlayerCharacter player = new PlayerCharacter();
      int uid = reader.readInt();
      short x = reader.readShort();
      short y = reader.readShort();
      reader.readByte();
      byte facing = reader.readByte();
      player.setPosX(x);
      player.setPosY(y);
      player.setUid(uid);
      player.setup(0, facing);
      player.initSkills();
      return player;
   }

   /**
    * Counts one hit and updates the combo display and damage bonus. The counter and label only
    * appear from the second hit on, and each such hit restarts the 3000 ms `comboTimer`. Positions
    * are screen offsets plus the camera position, so the effects stay fixed on screen.
    */
   public static void addComboHit() {
      int cameraX = Game.camera.getX();
      int cameraY = Game.camera.getY();
      int numberX = comboNumberX + cameraX;
      int numberY = comboNumberY + cameraY;
      int labelX = comboLabelX + cameraX;
      int labelY = comboLabelY + cameraY;
      int count = ++comboCount;
      if(count >= 2) {
         comboTimer = 3000;
         Effect numberEffect = comboNumberEffect;
         Effect labelEffect = comboLabelEffect;
         // The display effects are created on first use, and later hits only reposition them and
         // update the counter value.
         if(numberEffect == null) {
            comboNumberEffect = Effect.createCounter(2, null, count, false, true, numberX, numberY);
            comboLabelEffect = Effect.create(26, false, labelX, labelY);
         } else {
            labelEffect.reset(26, false, true, labelX, labelY);
            numberEffect.setValue(count, null, numberX, numberY);
         }
      }

      // Damage bonus tiers with ascending bounds, one return per tier. For example, 55 hits falls
      // in [50,100) and gives 60. Fewer than 20 hits leaves the bonus unchanged here, and from
      // 1010 hits on it stays at 300.
      if(comboCount >= 20 && comboCount < 50) {
         comboDamageBonus = 30;
         return;
      }
      if(comboCount >= 50 && comboCount < 100) {
         comboDamageBonus = 60;
         return;
      }
      if(comboCount >= 100 && comboCount < 170) {
         comboDamageBonus = 90;
         return;
      }
      if(comboCount >= 170 && comboCount < 260) {
         comboDamageBonus = 120;
         return;
      }
      if(comboCount >= 260 && comboCount < 370) {
         comboDamageBonus = 150;
         return;
      }
      if(comboCount >= 370 && comboCount < 500) {
         comboDamageBonus = 180;
         return;
      }
      if(comboCount >= 500 && comboCount < 650) {
         comboDamageBonus = 210;
         return;
      }
      if(comboCount >= 650 && comboCount < 820) {
         comboDamageBonus = 240;
         return;
      }
      if(comboCount >= 820 && comboCount < 1010) {
         comboDamageBonus = 270;
         return;
      }
      if(comboCount >= 1010) {
         comboDamageBonus = 300;
      }
   }

   /**
    * Draws the combo label, hit count and bonus text at the right side of the screen, only while
    * both effects exist and the combo has at least two hits.
    */
   public static void drawCombo() {
      // Layout is computed once. For example, a 240x320 screen gives label (190, 83), number at x
      // 170, and bonus text at (230, 118).
      if(comboLabelX == 0) {
         comboLabelX = Graphics2.getScreenWidth() - 50;
         comboLabelY = Graphics2.getScreenHeight() * 26 / 100;
         comboNumberX = comboLabelX - comboNumberOffset;
         comboNumberY = comboLabelY;
         bonusTextX = Graphics2.getScreenWidth() - 10;
         bonusTextY = comboLabelY + 35;
      }

      Effect numberEffect = comboNumberEffect;
      Effect labelEffect = comboLabelEffect;
      if(numberEffect != null && labelEffect != null && comboCount >= 2) {
         int cameraX = Game.camera.getX();
         int cameraY = Game.camera.getY();
         int numberX = comboNumberX + cameraX;
         int numberY = comboNumberY + cameraY;
         int labelX = comboLabelX + cameraX;
         int labelY = comboLabelY + cameraY;
         numberEffect.setPosition(numberX, numberY);
         labelEffect.setPosition(labelX, labelY);
         labelEffect.draw();
         numberEffect.draw();
         String text = new StringBuffer().append("\\0\u4f24\u5bb3\u52a0\u6210\uff1a").append(comboDamageBonus).append("%").toString();
         int textY = bonusTextY;
         // The bonus line is drawn only once a bonus tier has been reached, which happens at 20
         // hits.
         if(comboDamageBonus > 0) {
            Game.textRenderer.drawString(Graphics2.graphics, text, bonusTextX, textY, 24);
         }
      }
   }

   /**
    * The character data object is created with this character as owner. The shared combo effects
    * are created here if needed, so `drawCombo` and `addComboHit` can rely on them once any player
    * exists.
    */
   public PlayerCharacter() {
      this.data = new TextLayout(this);
      if(comboNumberEffect == null || comboLabelEffect == null) {
         comboNumberEffect = Effect.createCounter(2, null, 0, false, true, 0, 0);
         comboLabelEffect = Effect.create(26, false, 0, 0);
      }
   }

   /**
    * Normalises the character id from its low bits: bit 1 gives id 1, otherwise bit 2 gives id 2,
    * otherwise the value is kept; for example, 3 becomes 1. It then restores look and data, sets
    * facing, adds the character to the scene and registers input once. Finally it flags the stores
    * for reload by the next `initSkills`.
    */
   public final void setup(int characterId, int facing) {
      if((characterId & 1) != 0) {
         characterId = 1;
      } else if((characterId & 2) != 0) {
         characterId = 2;
      }

      BaseStore store;
      (store = (TextLayout) this.data).characterId = characterId;
      this.hasSaveData = false;
      byte[] saved;
      // With a saved look record, the 18-byte look (one short id and eight part shorts) is applied
      // before the data loads. Without one, the data loads first, because the look id comes from
      // `stats[15]`.
      if((saved = RecordStore2.load(RecordKeys.make("GZ2-MCVIEW", this.data.characterId))) != null) {
         this.hasSaveData = true;
         ByteReader reader = new ByteReader(saved);
         short lookId = reader.readShort();
         short[] parts = new short[8];

         for(int i = 0; i < 8; ++i) {
            parts[i] = reader.readShort();
         }

         this.setLook(lookId, parts, -1);
         ((TextLayout) this.data).load();
      } else {
         ((TextLayout) this.data).load();
         this.setLook(this.data.getStats()[15], null, -1);
      }

      int[] stats = store.getStats();
      // A negative facing means the saved facing in `stats[9]` is used.
      if(facing < 0) {
         facing = stats[9];
      }

      this.setFacing(facing);
      addToScene(this);
      this.reloadSprite();
      if(!this.registered) {
         // Input types this listener asks for; `handleInput` switches on the event type.
         this.inputTypes = new byte[]{2, 5, 6, 7};
         InputEvent.register(this);
         this.setFlag(32, true);
         this.registered = true;
      }

      this.needsReload = true;
   }

   /**
    * Prepares the character for play. It sets faction 1, queues the switch to idle for `draw`,
    * reloads the per-character stores if `needsReload` is set, recalculates stats and builds the
    * skill tables the first time. It also applies the pending refill, chooses the partner skill
    * and sets the map level from the item equipped in slot 4.
    */
   public final void initSkills() {
      this.faction = 1;
      this.pendingIdle = true;
      // `super.setState` is called directly so that the subclass state logic, which reads
      // `currentSkill`, does not run before skills exist.
      super.setState(-1);
      if(this.needsReload) {
         ItemLog.reset();
         Game.shortcutBar.clearSlots();
         int characterId = this.data.characterId;
         ItemLog.load(characterId);
         Warehouse.load(characterId);
         Game.loadRecord(characterId);
         Game.shortcutBar.load(characterId);
         this.needsReload = false;
      }

      this.data.recalculate(true);
      this.data.refresh();
      int length = this.data.equipment.length;

      for(int slot = 0; slot < length; ++slot) {
         int itemIndex;
         int itemId;
         // Equipment entries are warehouse indexes, with negative values meaning empty. For slots
         // 4 and 0 the item's data[16] names a bonus entry whose third string is parsed as an
         // integer, and a non-numeric string there would throw `NumberFormatException`.
         if((itemIndex = this.data.equipment[slot]) >= 0 && (itemId = Warehouse.getItem(0, itemIndex).getInt(1)) > 0) {
            int bonusId;
            if(slot == 4 && (bonusId = ItemData.getItemData(itemId)[16]) > 0) {
               Integer.valueOf(ItemData.getStrings(bonusId)[2]).intValue();
            }

            if(slot == 0 && (bonusId = ItemData.getItemData(itemId)[16]) > 0) {
               Integer.valueOf(ItemData.getStrings(bonusId)[2]).intValue();
            }
         }
      }

      if(this.skillTables == null) {
         this.skillTables = new Hashtable[2];
         this.skillTables[0] = new Hashtable(3);
         this.skillTables[1] = new Hashtable(6);
         // Only skills the character owns whose data[0] is 1 are created. Each goes into the lower
         // table when its depth from data[9] is below the character's z, and into the upper table
         // otherwise.
         Enumeration keys = this.data.getSkills().keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            int skillId = key.intValue();
            short[] skillData = BaseStore.getSkillData(skillId);
            if(1 == skillData[0]) {
               Skill skill;
               // Skills whose data[15] is 3 are created without a target; all others aim at the
               // current target.
               if(skillData[15] == 3) {
                  skill = Skill.create(skillId, this, null, this.faction, false);
               } else {
                  skill = Skill.create(skillId, this, this.target, this.faction, false);
               }

               if(Graphics2.toDepth(skillData[9]) < this.getZ()) {
                  this.skillTables[0].put(key, skill);
                  new StringBuffer().append("~~~~~~~~~~~~~~~~~~~under mc load skill :").append(skillId)
                        .append("~~~~~~~~~~~~~~~~~~~~~~~~");
               } else {
                  this.skillTables[1].put(key, skill);
                  new StringBuffer().append("~~~~~~~~~~~~~~~~~~~up mc load skill :").append(skillId)
                        .append("~~~~~~~~~~~~~~~~~~~~~~~~");
               }

               // A positive data[22] is the skill's sound, which is loaded here so that casting
               // can play it.
               if(skillData[22] > 0) {
                  Game.loadSound(skillData[22], 0, true);
               }
            }
         }

         int skillId = 1;

         // Skill ids 1 to 20 are always created into the lower table. `castSkill` looks ids up to
         // 20 there, so a lookup for one of these ids finds the skill already built.
         for(int index = 0; index < 20; ++index) {
            Integer key = new Integer(skillId);
            short[] skillData;
            Skill skill;
            if((skillData = BaseStore.getSkillData(key.intValue()))[15] == 3) {
               skill = Skill.create(key.intValue(), this, null, this.faction, false);
            } else {
               skill = Skill.create(key.intValue(), this, this.target, this.faction, false);
            }

            ++skillId;
            this.skillTables[0].put(key, skill);
         }
      }

      this.setActive(true);
      if(refillOnLoad) {
         this.refill();
         refillOnLoad = false;
      }

      this.initPartner();
      int[] equipment;
      int weaponIndex;
      int itemId;
      // The weapon equipped in slot 4 decides the map level, the same way equipping an item with
      // look slot 6 does in `equip`.
      if((equipment = this.data.equipment) != null && (weaponIndex = equipment[4]) >= 0 && (itemId = Warehouse.getItem(0, weaponIndex).getInt(1)) > 0) {
         setMapLevel(itemId);
      }
   }

   /**
    * Adds one item 2101 to the warehouse and equips warehouse index 0, so the weapon is expected
    * to land at that index.
    */
   public final void giveStarterWeapon() {
      giveItem(2101, 1, null);
      this.equip(0);
   }

   private static void setMapLevel(int itemId) {
      GameActor.mapLevel = ItemData.getItemData(itemId)[7];
   }

   /**
    * Draws every skill in one table; `draw` uses this with layer 0 before the body sprite and
    * layer 1 after it.
    */
   private void drawSkills(int layer) {
      if(this.skillTables != null) {
         Enumeration skills = this.skillTables[layer].elements();

         while(skills.hasMoreElements()) {
            Skill skill;
            if((skill = (Skill) skills.nextElement()) != null) {
               skill.draw();
            }
         }
      }
   }

   public final void refill() {
      this.hp = this.getMaxHp();
      this.mp = this.getMaxMp();
      this.updateHpBar();
      this.updateMpBar();
   }

   /**
    * Applies the death penalty: 30% of current experience and 10% of gold. For example, 1000 exp
    * and 500 gold lose 300 exp and 50 gold. The experience loss is clamped to the experience held;
    * the gold loss goes through `spendGold`, which also shows it as floating text.
    */
   public final void applyDeathPenalty() {
      int[] props = this.data.getProps();
      int exp = props[18];
      int gold = props[19];
      int expLoss = exp * 30 / 100;
      int goldLoss = gold * 10 / 100;
      int[] current;
      int currentExp;
      if((currentExp = (current = this.data.getProps())[18]) < expLoss) {
         expLoss = currentExp;
      }

      current[18] -= expLoss;
      Game.showFloatingText(new StringBuffer().append("").append(expLoss).toString(), 6);
      this.updateExpBar();
      this.spendGold(goldLoss);
   }

   /**
    * Brings the character back with full HP and MP and 30 seconds of damage protection. It clears
    * combo, movement and cooldowns, re-enables the six switches from `resetFlags` and refills
    * rage.
    */
   public final void revive() {
      reviveProtection = 30000L;
      blinkCounter = 0;
      this.refill();
      Game.shortcutBar.resetCooldowns();
      Game.resetView();
      this.clearCombo();
      this.stopAction();
      this.resetFlags();
      this.setState(1);
      this.addRage(100);
   }

   public static void giveRewardItem(int count) {
      giveItem(3068, count, null);
   }

   /**
    * Creates the item stack and adds it to the warehouse; the return value of `Warehouse.add` is
    * not checked here, so a full warehouse is not reported.
    */
   private static void giveItem(int itemId, int count, String name) {
      Warehouse.add(ItemData.createItem(itemId, count, null));
   }

   public final int getMcId() {
      return this.data.characterId;
   }

   /**
    * Saves every per-character store. The 18-byte look record mirrors what `setup` reads.
    * Achievements are stored in one 10-byte record: five progress bytes, then five done flags as 1
    * or 0.
    */
   public final void save() {
      int characterId = this.data.characterId;
      byte[] lookData = new byte[18];
      ByteReader writer;
      (writer = new ByteReader(lookData)).writeShort(this.getLookId());
      short[] parts = this.getParts();

      for(int i = 0; i < 8; ++i) {
         writer.writeShort(parts[i]);
      }

      RecordStore2.save(RecordKeys.make("GZ2-MCVIEW", characterId), lookData);
      ((TextLayout) this.data).save();
      ItemLog.save(characterId);
      Warehouse.save(characterId);
      Game.saveRecord(characterId);
      Game.saveMapState();
      Game.saveFlags();
      Mission.save();
      byte[] achievements = new byte[10];

      // The cast to byte keeps only the low 8 bits of each progress value.
      for(int i = 0; i < 5; ++i) {
         achievements[i] = (byte) achievementProgress[i];
      }

      for(int i = 5; i < 10; ++i) {
         achievements[i] = (byte) (achievementDone[i - 5] ? 1 : 0);
      }

      RecordStore2.save("ACHIEVEMENT_RMS", achievements);
      Quests.save();
      Game.saveMisc();
      Game.shortcutBar.save(characterId);
   }

   /**
    * Returns true once a look record for this character id is found; a false answer is re-checked
    * against the store on every call.
    */
   public final boolean hasSave() {
      if(!this.hasSaveData) {
         this.hasSaveData = RecordStore2.load(RecordKeys.make("GZ2-MCVIEW", this.data.characterId)) != null;
      }

      return this.hasSaveData;
   }

   public final void markForReload() {
      this.needsReload = true;
   }

   /**
    * Deletes every per-character record and resets game-wide state, including the item data, the
    * game and the achievement arrays, and clears the partner skill id.
    */
   public final void deleteSave() {
      int characterId = this.data.characterId;
      this.hasSaveData = false;
      RecordStore2.delete(RecordKeys.make("GZ2-MCVIEW", characterId));
      ((TextLayout) this.data).delete();
      Warehouse.delete(characterId);
      ItemLog.delete(characterId);
      Game.deleteRecord(characterId);
      Game.deleteMapState();
      Game.deleteFlags();
      Mission.delete();
      RecordStore2.delete("ACHIEVEMENT_RMS");
      resetAchievements();
      Quests.delete();
      Game.deleteMisc();
      ItemData.reset();
      Records.delete(characterId);
      Game.resetGame();
      this.partnerSkillId = -1;
      resetAchievements();
   }

   /**
    * Draws nothing while flag 16 is clear, while `skillResult` is 2 or on blink frames. Otherwise
    * it draws the shadow, the lower skills, the sprite, the level-up effect, the upper skills and
    * any speech text 36 units above the screen position.
    */
   public final void draw() {
      if(!this.hasFlag(16)) {
         return;
      }
      if(this.skillResult == 2) {
         return;
      }
      // blink while the revive protection runs
      if(reviveProtection > 0L && blinkCounter % 3 == 0) {
         return;
      }
      // Completes the idle switch queued by `initSkills` once flag 64 is no longer set.
      if(this.pendingIdle && !this.hasFlag(64)) {
         this.pendingIdle = false;
         this.setState(1);
      }

      this.drawShadow();
      this.drawSkills(0);
      super.draw();
      if(levelUpEffect != null) {
         levelUpEffect.draw();
      }

      this.drawSkills(1);
      if(sayText != null && this.sayTimer > 0) {
         Game.textRenderer.setColor(0);
         Game.textRenderer.drawString(Graphics2.graphics, sayText, this.screenX, this.screenY - 36, 33);
         this.sayTimer -= Graphics2.frameTime;
      }
   }

   /**
    * The text is shared by all players, while the 2000 ms display time is kept on this instance
    * and counted down in `draw`.
    */
   public final void say(String text) {
      sayText = text;
      this.sayTimer = 2000;
   }

   /**
    * Adds gold up to a cap of 100,000,000. The call returns false only when the cap is already
    * reached; zero or negative amounts change nothing but still return true. For example,
    * 99,999,950 plus 100 stores 100,000,000.
    */
   public final boolean addGold(int amount) {
      int[] props;
      if((props = this.data.getProps())[19] >= 100000000) {
         return false;
      }
      if(amount > 0) {
         props[19] += amount;
         Game.showFloatingText(new StringBuffer().append("").append(amount).toString(), 5);
         if(props[19] > 100000000) {
            props[19] = 100000000;
         }
      }

      return true;
   }

   /**
    * Subtracts positive amounts and shows them as floating text. No lower bound is applied here,
    * and `canAfford` reports whether the result would stay at or above zero.
    */
   public final boolean spendGold(int amount) {
      int[] props = this.data.getProps();
      if(amount > 0) {
         props[19] -= amount;
         Game.showFloatingText(new StringBuffer().append("").append(amount).toString(), 7);
      }

      return true;
   }

   public final boolean canAfford(int amount) {
      return this.data.getProps()[19] - amount >= 0;
   }

   public final int getGold() {
      return this.data.getProps()[19];
   }

   /**
    * Adds experience and rolls over into new levels. At level 99 nothing is added and false is
    * returned. The level-up loop stops after 99 levels; the gain passes through `addLevels`, and
    * the level-up effect plays only if that call reports success.
    */
   public final boolean addExp(int amount) {
      int[] props = this.data.getProps();
      int levelsGained = 0;
      int exp = props[18];
      int level;
      if((level = props[21]) >= 99) {
         return false;
      }
      // While guide 10 is active and the level limit is not lifted, every gain from level 45 on
      // becomes 1, or 3 when guide 9 and the experience boost are both active.
      if(Guide.isActive(10) && !Game.levelLimitLifted && level >= 45) {
         amount = 1;
         if(Guide.isActive(9) && Game.expBoost) {
            amount = 3;
         }
      }

      Game.showFloatingText(new StringBuffer().append("").append(amount).toString(), 4);
      int needed = calcExpNeeded(level);

      // Each pass spends what is needed to finish the current level and starts the next from zero.
      // Example: level 5 with 700 exp gains 200; 800 needed is at most 900, so 100 remains; level
      // 6 needs 1140, so the loop ends with 100 exp and one level gained.
      while(needed <= exp + amount) {
         if(++levelsGained >= 99) {
            props[18] = calcExpNeeded(99);
            break;
         }

         amount -= needed - exp;
         exp = 0;
         needed = calcExpNeeded(level + levelsGained);
      }

      if(levelsGained > 0) {
         props[18] = amount;
         if(this.addLevels(levelsGained)) {
            if(levelUpEffect == null) {
               levelUpEffect = Effect.createFollowing(55, this, false);
            }

            levelUpEffect.restart(55, this, false);
         }
      } else {
         props[18] += amount;
      }

      this.updateExpBar();
      return true;
   }

   /**
    * Raises the level by `count` and shows milestone notices. Only the bracket containing the old
    * level is checked, so going from 8 to 23 shows only the level-10 notices. Skill points grow by
    * `count`, base stats are rebuilt for the current job, and HP and MP are refilled.
    */
   public final boolean addLevels(int count) {
      int[] props = this.data.getProps();
      int oldLevel = props[21];
      int newLevel = oldLevel + count;
      if(oldLevel < 10) {
         if(newLevel >= 10) {
            Game.showNotices(level10Notices, 5000);
         }
      } else if(oldLevel < 20) {
         if(newLevel >= 20) {
            Game.showNotices(level20Notices, 5000);
         }
      } else if(oldLevel < 25) {
         if(newLevel >= 25) {
            Game.showNotices(level25Notices, 5000);
         }
      } else if(oldLevel < 30) {
         if(newLevel >= 30) {
            Game.showNotices(level30Notices, 5000);
         }
      } else if(oldLevel < 40 && newLevel >= 40) {
         Game.showNotices(level40Notices, 5000);
      }

      props[21] += count;
      if(Guide.isActive(10) && Game.levelHintEnabled && !Game.levelLimitLifted && props[21] >= 45) {
         Game.triggerGuide(10);
      }

      // Past 99 the level is clamped, experience is set to the full level-99 amount, and false is
      // returned before skill points or stats change.
      if(props[21] > 99) {
         props[21] = 99;
         props[18] = calcExpNeeded(99);
         return false;
      }

      props[22] += count;
      Hud.onLevelUp();
      this.applyJobBaseStats(props[20]);
      this.data.updateStats();
      this.refill();
      return true;
   }

   /**
    * Spends one skill point to raise a skill's level, stopping at its maximum, and stores a new
    * {level, max} pair. Skills whose data[0] is 2 cause passives to be re-applied. Returns false
    * without change when no points remain.
    */
   public final boolean upgradeSkill(int skillId) {
      BaseStore store;
      if((store = this.data).getProps()[22] <= 0) {
         return false;
      }

      byte[] levels;
      byte level = (levels = store.getSkillLevel(skillId))[0];
      byte maxLevel = levels[1];
      byte newLevel;
      if((newLevel = (byte) (level + 1)) > maxLevel) {
         newLevel = maxLevel;
      }

      store.getProps()[22]--;
      store.getSkills().put(new Integer(skillId), new byte[]{newLevel, maxLevel});
      if(BaseStore.getSkillData(skillId)[0] == 2) {
         store.applyPassives(true);
      }

      return true;
   }

   /**
    * Refunds every skill level, except skills listed in `skillPairs`, back into skill points; for
    * example, levels 3 and 2 on two other skills add 5 points. It then empties the first six
    * shortcut slots that held skills (type 2), since those skills are now at level 0.
    */
   public final void resetSkillPoints() {
      Hashtable skills = this.data.getSkills();
      int points = this.data.getProps()[22];
      Enumeration keys = skills.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer) keys.nextElement();
         byte[] levels = (byte[]) skills.get(key);
         boolean isBasic = false;
         int length = BaseStore.skillPairs.length;
         int skillId = key.intValue();

         for(int i = 0; i < length; ++i) {
            int first = BaseStore.skillPairs[i][0];
            int second = BaseStore.skillPairs[i][1];
            if(skillId == first || skillId == second) {
               isBasic = true;
               break;
            }
         }

         if(!isBasic) {
            points += levels[0];
            levels[0] = 0;
         }
      }

      this.data.getProps()[22] = points;

      for(int i = 0; i < 6; ++i) {
         int[] slot;
         if((slot = Game.shortcutBar.getSlot(i))[0] == 2) {
            slot[0] = -1;
            slot[1] = -1;
         }
      }
   }

   public final void addSkillPoints(int count) {
      int[] props = this.data.getProps();
      props[22] += count;
   }

   /**
    * Sets the first skill of each pair to level 2 of 2 when its id is positive. The second skill
    * gets the first one's current level with a maximum of 2.
    */
   public final void unlockAllSkills(byte mode) {
      Hashtable skills = this.data.getSkills();
      int length = BaseStore.skillPairs.length;

      for(int i = 0; i < length; ++i) {
         int first;
         if((first = BaseStore.skillPairs[i][0]) > 0) {
            skills.put(new Integer(first), new byte[]{2, 2});
         }

         byte[] levels = (byte[]) skills.get(new Integer(first));
         int second;
         if((second = BaseStore.skillPairs[i][1]) > 0) {
            skills.put(new Integer(second), new byte[]{levels[0], 2});
         }
      }
   }

   /**
    * Only the listed job ids get base stats. Each starts from the job's table values plus one
    * point per level above 1 in three stats and two points per level in props[0]. For example, at
    * level 10 the bonus is 9, so props[0] becomes its base plus 18.
    */
   private void applyJobBaseStats(int jobId) {
      TextLayout character;
      int[] props = (character = (TextLayout) this.data).props;
      short[] jobData = BaseStore.getJobData(jobId);
      int bonus = props[21] - 1;
      switch(jobId) {
      case 0:
      case 1:
      case 5:
      case 9:
      case 17:
      case 33:
      case 65:
      case 129:
         props[1] = jobData[1] + bonus;
         props[0] = jobData[0] + (bonus << 1);
         props[2] = jobData[2] + bonus;
         props[3] = jobData[3] + bonus;
         break;
      default:
         break;
      }
   }

   /**
    * Changes the job if the level, gold and item requirements in job data [14] to [17] are met and
    * nothing is equipped. It then pays the cost, applies the job's base and table stats, refills,
    * switches to the job's look and opens menu page 3.
    */
   public final boolean changeJob(int jobId) {
      BaseStore store = (TextLayout) this.data;
      short[] jobData = BaseStore.getJobData(jobId);
      int[] props = store.getProps();
      // Job 129 from level 40 on is stopped by guide 4 until the job change is allowed, and the
      // guide is shown instead.
      if(jobId == 129 && props[21] >= 40) {
         if(Guide.isActive(4) && !Game.jobChangeAllowed) {
            Game.triggerGuide(4);
            return false;
         }
      }

      short goldCost = jobData[15];
      short itemId = jobData[16];
      short itemCount = jobData[17];
      // Gold is checked only when the cost is positive, and items only when the id is non-negative
      // and the count positive.
      if(props[21] >= jobData[14] && (goldCost <= 0 || props[19] >= goldCost) && (itemId < 0 || itemCount <= 0 || Warehouse.count(itemId) >= itemCount)) {
         int[] equipment;
         int length = (equipment = this.data.equipment).length;
         boolean equipped = false;

         for(int i = 0; i < length; ++i) {
            if(equipment[i] >= 0) {
               equipped = true;
               break;
            }
         }

         if(equipped) {
            Game.showMessage("\u8eab\u4e0a\u8fd8\u6709\u88c5\u5907\uff0c\u4e3a\u4e86\u4e0d\u5f71\u54cd\u8f6c\u804c\uff0c\u8bf7\u5168\u90e8\u8131\u4e0b\u6765\uff01", 3000);
            return false;
         }

         props[19] -= goldCost;
         if(itemId >= 0 && itemCount > 0) {
            Warehouse.remove(itemId, itemCount);
            ItemLog.record(itemId, itemCount, 2);
         }

         this.applyJobBaseStats(jobId);
         props[20] = jobId;
         props[15] = jobData[4];
         props[16] = jobData[9];
         props[13] = jobData[5];
         props[14] = jobData[6];
         props[23] = jobData[8];
         store.updateStats();
         this.refill();
         this.setLook(BaseStore.getJobData(store.getProps()[20])[4], null, -1);
         Game.menu.setPage(3);
         return true;
      }

      Game.showMessage("\u6761\u4ef6\u4e0d\u6ee1\u8db3\uff01", 3000);
      return false;
   }

   public final boolean isGodMode() {
      return this.godMode;
   }

   /**
    * Switching on sets job 129 at level 99 and raises every skill in the tree to its maximum.
    * Passives are applied and the first six active skills fill the shortcut bar. Switching off
    * returns to job 0 at level 1, zeroes every skill level and restores the paired skills to {1,
    * 1}. Both paths then update stats and refill.
    */
   public final void setGodMode(boolean godMode) {
      int[] props = this.data.getProps();
      Hashtable skills = this.data.getSkills();
      this.godMode = godMode;
      if(godMode) {
         short[] jobData = BaseStore.getJobData(129);
         props[20] = 129;
         props[21] = 99;
         props[23] = jobData[8];
         this.applyJobBaseStats(props[20]);
         int activeCount = 0;
         int[][] tree;
         int length = (tree = this.data.getSkillTree()).length;

         for(int row = 0; row < length; ++row) {
            int rowLength = tree[row].length;

            for(int column = 0; column < rowLength; ++column) {
               int skillId;
               if((skillId = tree[row][column]) > 0) {
                  byte[] levels;
                  (levels = (byte[]) skills.get(new Integer(skillId)))[0] = levels[1];
                  if(BaseStore.getSkillData(skillId)[0] == 2) {
                     this.data.setPassiveLevel(skillId, levels[0]);
                  } else {
                     if(activeCount < 6) {
                        // The slots receive fixed values from `godModeShortcuts`, not the skill
                        // ids read from the tree.
                        Game.shortcutBar.setSlot(activeCount, 2, godModeShortcuts[activeCount]);
                     }

                     ++activeCount;
                  }
               }
            }
         }

         this.setLook(BaseStore.getJobData(this.data.getProps()[20])[4], null, -1);
         this.addRage(100);
      } else {
         props[21] = 1;
         props[20] = 0;
         this.applyJobBaseStats(props[20]);
         props[23] = BaseStore.getJobData(0)[8];
         Enumeration values = skills.elements();

         while(values.hasMoreElements()) {
            ((byte[]) values.nextElement())[0] = 0;
         }

         int length = BaseStore.skillPairs.length;

         for(int i = 0; i < length; ++i) {
            int first;
            if((first = BaseStore.skillPairs[i][0]) > 0) {
               skills.put(new Integer(first), new byte[]{1, 1});
            }
         }

         this.data.resetSkills();
         Game.shortcutBar.clearSlots();
         this.clearRage();
      }

      this.data.updateStats();
      this.refill();
   }

   /**
    * Experience needed for a level, 30·L² + 10·L; negative levels need 0. For example, level 5
    * needs 800 and level 99 needs 295,020.
    */
   public static int calcExpNeeded(int level) {
      if(level < 0) {
         return 0;
      }
      return level * 30 * level + level * 10;
   }

   public final int getLevel() {
      return this.data.getProps()[21];
   }

   /**
    * Uses the first warehouse entry found with this item id; returns false when none is held.
    */
   private boolean useItemOfType(int itemId) {
      int index;
      if((index = Warehouse.findItem(itemId)) >= 0) {
         return this.usePotion(index);
      }
      return false;
   }

   /**
    * Drinks the potion at a warehouse index. It is refused for negative HP, state 11, an empty
    * slot or stack, or a non-potion item. HP is added at once. MP starts a timed regeneration, or
    * is added at once while one is already running. The stack loses one item only when HP or MP
    * was actually restored.
    */
   public final boolean usePotion(int index) {
      if(this.hp >= 0 && this.state != 11) {
         ItemSlot[] potions;
         if((potions = Warehouse.items[2]) == null) {
            return false;
         }

         ItemSlot item;
         if((item = potions[index]) == null) {
            return false;
         }

         int[] info;
         int itemId = (info = item.getInts())[1];
         if(info[2] <= 0) {
            return false;
         }
         if(ItemData.getItemData(itemId)[0] != 2) {
            return false;
         }

         String[] texts = item.getStrings();
         int[] effect = new int[24];
         // The item's first string is parsed into the same stat layout the character uses; indexes
         // 10 and 11 hold the HP and MP restored.
         this.data.parseStats(effect, texts[0], null);
         int hpGain = effect[10];
         int mpGain = effect[11];
         int maxHp = this.getMaxHp();
         int maxMp = this.getMaxMp();
         boolean hpUsed = false;
         boolean mpUsed = false;
         // The cooldown blocks only potions that restore HP and no MP.
         if(potionCooldown > 0 && hpGain > 0 && mpGain <= 0) {
            if(FeatureGate.largeScreen) {
               Game.showMessage("\u836f\u54c1\u4f7f\u7528\u51b7\u5374\u4e2d\uff01", 1000);
               Game.setMessagePosition(Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 33);
            } else {
               Game.showFloatingText("\u836f\u54c1\u4f7f\u7528\u51b7\u5374\u4e2d\uff01", 0);
            }

            return false;
         }

         if(this.hp < maxHp && hpGain > 0) {
            this.hp += hpGain;
            if(this.hp > maxHp) {
               this.hp = maxHp;
            }

            this.updateHpBar();
            hpUsed = true;
            // A pure HP potion starts the 10-second cooldown unless mana regeneration already owns
            // that timer.
            if(mpGain <= 0 && !mpRegenActive) {
               potionCooldown = 10000;
            }
         }

         if(this.mp < maxMp && mpGain > 0) {
            if(!mpRegenActive) {
               // mana comes back in ten steps, one per second
               mpRegenTotal = mpGain;
               // The per-tick amount is a tenth of the potion's mana; for example, 250 gives 25
               // per tick.
               mpRegenPerTick = mpGain * 1000 / 10000;
               mpRegenActive = true;
               mpRegenTicks = 0;
               potionCooldown = 10000;
            } else {
               this.mp += mpGain;
               if(this.mp > maxMp) {
                  this.mp = maxMp;
               }

               this.updateMpBar();
            }

            mpUsed = true;
         }

         if(!hpUsed && !mpUsed) {
            if(FeatureGate.largeScreen) {
               Game.showMessage("\u8840\u91cf/\u84dd\u91cf\u5df2\u6ee1\uff01", 1000);
               Game.setMessagePosition(Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 33);
            } else {
               Game.showFloatingText("\u8840\u91cf/\u84dd\u91cf\u5df2\u6ee1\uff01", 0);
            }
         } else {
            Warehouse.consume(2, 1, index);
         }

         return true;
      }

      return false;
   }

   /**
    * Uses a return scroll from warehouse group 4. It must be item 2015, have a positive count, be
    * of item type 4 and not be used on a map listed in `noReturnMaps`. It then consumes one and
    * sends the player to town.
    */
   public final boolean useReturnScroll(int index) {
      ItemSlot[] scrolls;
      if((scrolls = Warehouse.items[4]) == null) {
         return false;
      }

      ItemSlot item;
      if((item = scrolls[index]) == null) {
         return false;
      }

      int[] info;
      int itemId = (info = item.getInts())[1];
      int count = info[2];
      if(itemId != 2015) {
         return false;
      }

      int length = noReturnMaps.length;
      boolean allowed = true;

      for(int i = 0; i < length; ++i) {
         int group = noReturnMaps[i][0];
         int mapIndex = noReturnMaps[i][1];
         if(Game.getMapGroup() == group && Game.getMapIndex() == mapIndex) {
            allowed = false;
            break;
         }
      }

      if(!allowed) {
         Game.showDialog("\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528\u56de\u57ce\u5377\u8f74\uff01");
         return false;
      }
      if(count <= 0) {
         return false;
      }
      if(ItemData.getItemData(itemId)[0] != 4) {
         return false;
      }

      Warehouse.consume(4, 1, index);
      Game.returnToTown();
      return true;
   }

   /**
    * Equips warehouse index `index` after checking the item against `stats[20]` and `stats[21]`.
    * It updates the matching look part, stores the index in the item's slot and applies any equip
    * effect before recalculating stats. Negative indexes are ignored.
    */
   public final void equip(int index) {
      if(index < 0) {
         return;
      }

      int itemId;
      if(!ItemData.canEquip(itemId = Warehouse.getItem(0, index).getInt(1), this.data.getStats()[20], this.data.getStats()[21])) {
         Game.showMessage("\u6761\u4ef6\u4e0d\u6ee1\u8db3!", 1500);
         return;
      }

      int[] itemData;
      int lookSlot;
      // Only look slots 0 to 7 change the body parts; slot 6 also sets the map level from the
      // item.
      if((lookSlot = (itemData = ItemData.getItemData(itemId))[6]) >= 0 && lookSlot < 8) {
         this.setPart(lookSlot, itemData[3]);
      }

      if(lookSlot == 6) {
         setMapLevel(itemId);
      }

      int slot = ItemData.getSlot(itemId);
      // The warehouse gets both the index previously in this slot and the new one, so the two
      // entries can be swapped.
      Warehouse.equip(this.data.equipment[slot], index);
      this.data.equipment[slot] = index;
      switch(slot) {
      case 0: {
         int bonusId;
         if((bonusId = ItemData.getItemData(itemId)[16]) > 0) {
            Integer.valueOf(ItemData.getStrings(bonusId)[2]).intValue();
         }
         break;
      }
      case 4: {
         int bonusId;
         if((bonusId = ItemData.getItemData(itemId)[16]) > 0) {
            Integer.valueOf(ItemData.getStrings(bonusId)[2]).intValue();
         }
         break;
      }
      default:
         break;
      }

      if(BaseStore.hasEquipEffect(itemId)) {
         this.data.setEquipEffect(itemId, true);
      }

      this.data.recalculate(true);
   }

   /**
    * Unequips the item at warehouse index `index`, restores the job's default part for its look
    * slot and removes its effect. Current HP and MP move by the same amount as their maximums. For
    * example, max HP 500 to 450 with 480 HP leaves 430; HP never drops below 1 and MP never below
    * 0.
    */
   public final void unequip(int index) {
      int itemId;
      int lookSlot;
      if((lookSlot = ItemData.getLookSlot(itemId = Warehouse.getItem(0, index).getInt(1))) > 0) {
         this.setPart(lookSlot, Appearance.getParts(BaseStore.getJobData(this.data.getProps()[20])[4])[lookSlot + 3]);
         if(lookSlot == 6) {
            GameActor.resetMapLevel(this.data.getStats()[20]);
         }
      }

      int slot = ItemData.getSlot(itemId);
      Warehouse.unequip(this.data.equipment[slot]);
      int[] stats;
      int oldMaxHp = (stats = this.data.getStats())[10];
      int oldMaxMp = stats[11];
      this.data.equipment[slot] = -1;
      if(BaseStore.hasEquipEffect(itemId)) {
         this.data.setEquipEffect(itemId, false);
      }

      this.data.recalculate(true);
      int newMaxHp = stats[10];
      int newMaxMp = stats[11];
      if(oldMaxHp != newMaxHp) {
         this.hp = Math.max(1, this.hp + newMaxHp - oldMaxHp);
      }

      if(oldMaxMp != newMaxMp) {
         this.mp = Math.max(0, this.mp + newMaxMp - oldMaxMp);
      }
   }

   /**
    * Handles the four event types. Type 2 is keys, type 4 is triggers, type 6 is incoming hits and
    * type 7 is quest and item commands. Nothing is handled while flag 16 is clear. The return
    * value tells the caller whether the event was consumed.
    */
   public final boolean handleInput(InputEvent event) {
      if(!this.hasFlag(16)) {
         return false;
      }

      boolean handled = false;
      int[] params = event.getParams();
      switch(event.getType()) {
      case 2: {
         // In auto mode keys can only start movement from state 1 or 3, and a release in state 3
         // stops it.
         if(Game.isAutoMode()) {
            int currentState;
            switch(currentState = this.state) {
            case 1:
            case 3: {
               int keys;
               // 0x551e: all direction keys
               if(params[0] == 1 && ((keys = params[1]) & 0x551e) != 0) {
                  this.startMove(keys);
               }

               if(currentState == 3 && params[0] == 0) {
                  this.setState(1);
               }
               break;
            }
            default:
               break;
            }

            handled = true;
            break;
         }

         boolean result;
         if(this.hasFlag(64)) {
            result = false;
         } else {
            boolean keepResult = true;
            if(params == null) {
               result = false;
            } else {
               int keys;
               // Keys with any bit in 0xc0000 are left for other listeners.
               if(((keys = params[1]) & 0xc0000) != 0) {
                  result = false;
               } else if(Game.cutscene.isPlaying() && !QteEvent.active) {
                  result = true;
               } else {
                  // A press remembers the direction as `heldDirKeys`; a release clears it only if
                  // it matches the key let go.
                  if((keys & 0x551e) != 0) {
                     if(params[0] == 0) {
                        this.setKey(keys, false);
                        if((this.heldDirKeys & keys) != 0) {
                           this.heldDirKeys = 0;
                        }
                     } else if(params[0] == 1) {
                        this.setKey(keys, true);
                        this.heldDirKeys = keys;
                     }
                  }

                  int currentState;
                  switch(currentState = this.state) {
                  case 1:
                  case 3:
                     if(params[0] == 1) {
                        // a second tap of the same direction starts a dash
                        if(this.doubleTapTimer > 0L && (this.lastTapKeys & keys) != 0) {
                           this.dashDirKeys = keys;
                           // The four direction masks: 0x102 is up (dirY -1), 0x4004 down, 0x408
                           // left and 0x1010 right; together they make 0x551e.
                           if((keys & 0x102) != 0) {
                              this.dirY = -1;
                              this.dirX = 0;
                           } else if((keys & 0x4004) != 0) {
                              this.dirY = 1;
                              this.dirX = 0;
                           } else if((keys & 0x408) != 0) {
                              this.dirX = -1;
                              this.dirY = 0;
                           } else if((keys & 0x1010) != 0) {
                              this.dirX = 1;
                              this.dirY = 0;
                           }

                           this.faceKeys(keys);
                           this.setState(5);
                        } else {
                           if((keys & 0x551e) != 0) {
                              this.doubleTapTimer = 500L;
                              this.lastTapKeys = keys;
                              this.startMove(keys);
                           } else if((keys & 0x3a280) != 0) {
                              int[] slot;
                              if((slot = Game.shortcutBar.getSlotForKey(keys))[0] == 1) {
                                 this.useItemOfType(slot[1]);
                              } else if(slot[0] == 2) {
                                 this.castShortcutSkill(slot, keys);
                              }
                           } else if((keys & 0x820) != 0) {
                              if(nearestEnemyDir > 0) {
                                 this.startMove(nearestEnemyDir);
                              }

                              this.castSkill(this.data.getStats()[23]);
                              this.attacking = true;
                              keepResult = false;
                           } else if((keys & 0x40) != 0) {
                              if(this.partnerSkillId > 0) {
                                 if(this.rage >= 100) {
                                    this.castSkill(this.partnerSkillId);
                                    short soundId;
                                    if((soundId = BaseStore.getSkillData(this.partnerSkillId)[22]) > 0) {
                                       Game.playSound(soundId, 0, true);
                                    }

                                    partnerEffectActive = true;
                                    if(partnerEffect != null) {
                                       partnerEffect.setLoops(30);
                                    }

                                    this.clearRage();
                                 } else {
                                    Game.showFloatingText("\\1\u6012\u6c14\u672a\u6ee1\uff01\\0", 0);
                                    Game.showFloatingText(new StringBuffer()
                                          .append("\u5f53\u524d\u6012\u6c14\uff1a\\2")
                                          .append(this.rage).append("\\0%").toString(), 0);
                                 }
                              } else {
                                 Game.showFloatingText("\\1\u8bf7\u5148\u5f00\u542f\u961f\u53cb\uff01\\0", 0);
                              }
                           }

                           // Any skill started by these keys moves the character into the casting
                           // state.
                           if(this.currentSkill != null) {
                              this.setState(6);
                           }
                        }
                     }

                     // Releasing a key while moving re-evaluates movement; `startMove` returns to
                     // state 1 when no direction bit remains.
                     if(currentState == 3 && params[0] == 0) {
                        this.startMove(this.heldKey);
                     }
                     break;
                  case 6:
                     if(params[0] == 1) {
                        // During a basic attack a direction press breaks the chain and starts
                        // moving, arming the double-tap window.
                        if(this.attacking && (keys & 0x551e) != 0) {
                           this.doubleTapTimer = 500L;
                           this.lastTapKeys = keys;
                           this.startMove(keys);
                           this.currentSkill = null;
                           this.clearCombo();
                           this.attacking = false;
                           break;
                        }

                        int[] slot = Game.shortcutBar.getSlotForKey(keys);
                        if((keys & 0x3a280) != 0) {
                           this.attacking = false;
                           this.skillQueued = false;
                           if(slot[0] == 1) {
                              this.useItemOfType(slot[1]);
                              break;
                           }

                           // A shortcut skill can interrupt the current cast only once its cast
                           // phase has reached 4.
                           if(slot[0] == 2 && this.castPhase == 4) {
                              this.castShortcutSkill(slot, keys);
                           }
                           break;
                        }

                        // Pressing the chain key during the cast, with a follow-up skill set and
                        // the data's readiness check 0 passing, queues that follow-up for
                        // `update`.
                        if((keys & this.nextSkillKey) != 0 && this.nextSkillId > 0 && this.data.isReady(0)) {
                           this.comboQueued = true;
                           if((keys & 0x820) != 0 && nearestEnemyDir > 0) {
                              turnOnCombo = true;
                           }
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  result = keepResult;
               }
            }
         }

         handled = result;
         break;
      }
      case 4:
         handled = this.handleTrigger(params);
         break;
      case 6:
         if(params != null) {
            switch(params[0]) {
            case 1:
               // Hit events with `params[1]` equal to 2 are applied only to a living character
               // without invincibility or revive protection. The event is still reported as
               // unconsumed.
               if(params[1] == 2 && !this.isDead() && !invincible && reviveProtection <= 0L) {
                  this.handleHit(params);
               }
               break;
            default:
               break;
            }
         }

         handled = false;
         break;
      case 7: {
         int[] command;
         switch((command = event.getParams())[0]) {
         case 1: {
            TextLayout character = (TextLayout) this.data;
            short questId = (short) command[1];
            byte newFlag = (byte) command[2];
            byte npcId = (byte) command[3];
            new StringBuffer().append(" CMD\u5904\u7406\u547d\u4ee4\uff1a").append(questId)
                  .append(" \u8f6c\u6210flag\uff1a").append(newFlag).append(" \u7ed9npc\uff1a")
                  .append(npcId);
            short[] quest;
            // A quest changes only when the new flag differs from the stored one, and one at flag
            // 4 can no longer change.
            if((quest = ItemLog.getQuest(questId))[14] != newFlag) {
               if(quest[14] == 4) {
                  new StringBuffer().append("\u4efb\u52a1\uff1a").append(questId)
                        .append(" \u5df2\u7ecf\u88ab\u5b8c\u6210\uff0c\u65e0\u6cd5\u63a5\u53d7");
                  break;
               }

               // Flags 4 and 0 detach the quest from any NPC; flag 4 also plays sound 100.
               if(newFlag == 4 || newFlag == 0) {
                  npcId = -1;
                  if(newFlag == 4) {
                     Game.playSound(100, 2, false);
                  }
               }

               quest[14] = (short) newFlag;
               quest[15] = (short) npcId;
               ItemLog.assignNpc(npcId, questId);
               switch(newFlag) {
               case 2: {
                  // Accepting (flag 2) gives the start item from `quest[5]` and `quest[6]`. A
                  // quest with no goal in `quest[8]` jumps straight to flag 3, and goal type 1
                  // records the required item.
                  short rewardItem = quest[5];
                  short rewardCount = quest[6];
                  if(rewardItem != -1 && Warehouse.add(ItemData.createItem(rewardItem, rewardCount, null))) {
                     ItemLog.record(rewardItem, rewardCount, 1);
                  }

                  short goal;
                  if((goal = quest[8]) <= 0) {
                     quest[14] = 3;
                     break;
                  }

                  if(goal == 1) {
                     ItemLog.record(quest[9], quest[10], 4);
                  }
                  break;
               }
               case 4: {
                  // Quests with bit 2 of `quest[3]` set, other than value 3, go back to flag 1
                  // after completion.
                  if((quest[3] & 2) != 0 && quest[3] != 3) {
                     quest[14] = 1;
                  }

                  short expReward;
                  if((expReward = quest[13]) > 0) {
                     // The experience reward is stored in hundreds; for example, 5 gives 500 exp.
                     character.owner.addExp(expReward * 100);
                  }

                  short goldReward;
                  if((goldReward = quest[12]) > 0) {
                     character.owner.addGold(goldReward);
                  }

                  short goal;
                  if((goal = quest[8]) == 2) {
                     quest[16] = 0;
                     break;
                  }

                  // Goal type 1 removes the required item count from the warehouse; goal type 2
                  // resets `quest[16]` instead.
                  if(goal == 1) {
                     short itemId;
                     ItemLog.record(itemId = quest[9], quest[10], 2);
                     Warehouse.remove(itemId, quest[10]);
                  }
                  break;
               }
               default:
                  break;
               }

               ItemLog.refresh();
               if(newFlag == 4) {
                  short group = ItemLog.getQuest(questId)[3];
                  // Achievement 3 tracks completed quests in the group as a percentage; for
                  // example, 3 of 12 gives 25.
                  setAchievementProgress(3, ItemLog.completedCount(group) * 100 / ItemLog.totalCount(group));
               }
            }
            break;
         }
         case 2: {
            int itemId = command[1];
            int count = command[2];
            if(Warehouse.add(ItemData.createItem(itemId, count, null))) {
               ItemLog.record(itemId, count, 1);
            }
            break;
         }
         default:
            break;
         }

         handled = true;
         break;
      }
      default:
         break;
      }

      // A consumed event during a QTE that waits for input refreshes the QTE view.
      if(QteEvent.active && QteEvent.waitingInput && handled) {
         Game.qteView.refresh();
      }

      return handled;
   }

   /**
    * Drops the held key and ends walking; other states are kept.
    */
   public final void releaseMove() {
      this.heldKey = 0;
      if(this.state == 3) {
         this.setState(1);
      }
   }

   /**
    * Stops all motion and push. States 12 and 17 leave their stances 3 and 2 set before a living
    * character returns to idle.
    */
   public final void stopAction() {
      this.heldDirKeys = 0;
      this.heldKey = 0;
      this.speedY = 0;
      this.speedX = 0;
      this.dashSpeed = 0;
      this.clearPush();
      switch(this.state) {
      case 12:
         this.data.setStance(3);
         break;
      case 17:
         this.data.setStance(2);
         break;
      default:
         break;
      }

      if(!this.isDead()) {
         this.setState(1);
      }
   }

   private void resetFlags() {
      this.data.setSwitch(24, true);
      this.data.setSwitch(15, true);
      this.data.setSwitch(16, true);
      this.data.setSwitch(1, true);
      this.data.setSwitch(4, true);
      this.data.setSwitch(5, true);
   }

   /**
    * Puts the character into an inert state: flag 16 is cleared so `update`, `draw` and input do
    * nothing until it is set again. Combo, dash and buffs are cleared and every skill is set to
    * state 8. `heldKey` becomes 1, which holds no direction bit.
    */
   public final void reset() {
      this.clearCombo();
      this.lastTapKeys = 0;
      this.doubleTapTimer = 0L;
      this.dashTimer = 0L;
      this.dashDirKeys = 0;
      this.heldKey = 1;
      this.currentSkill = null;
      this.setFlag(16, false);
      this.stopAction();
      this.resetFlags();
      comboCount = 0;
      comboDamageBonus = 0;
      comboTimer = 0;
      this.clearBuffs();
      if(this.skillTables != null) {
         for(int layer = 1; layer >= 0; --layer) {
            Enumeration skills = this.skillTables[layer].elements();

            while(skills.hasMoreElements()) {
               Skill skill;
               if((skill = (Skill) skills.nextElement()) != null) {
                  skill.setState(8);
               }
            }
         }
      }
   }

   /**
    * Casts a skill from the tables: ids up to 20 come from the lower table, others from the upper.
    * A skill missing from the table is created, cached and started at the current target.
    */
   private void castSkill(int skillId) {
      int layer = 1;
      if(skillId <= 20) {
         layer = 0;
      }

      this.currentSkill = (Skill) this.skillTables[layer].get(new Integer(skillId));
      if(this.currentSkill == null) {
         new StringBuffer().append("!!!!!@@@@\u666e\u901a\u6280\u80fd skillID:").append(skillId)
               .append(" \u6ca1\u6709\u521d\u59cb\u5316\u5230!!!!");
         this.currentSkill = Skill.create(skillId, this, this.target, this.faction, false);
         this.skillTables[layer].put(new Integer(skillId), this.currentSkill);
      }

      this.currentSkill.start(this, this.target);
   }

   /**
    * Casts the skill in a shortcut slot. It needs a target unless data[15] is 3, and mana of
    * data[10] plus 20 per level; for example, base 30 at level 3 costs 90. It also needs the
    * shortcut's cooldown at 0. On success it charges mana, except in god mode, starts the cooldown
    * and starts the skill.
    */
   private void castShortcutSkill(int[] slot, int keys) {
      int skillId;
      short[] skillData;
      short soundId = (skillData = BaseStore.getSkillData(skillId = slot[1]))[22];
      byte level = this.data.getSkillLevel(skillId)[0];
      short baseCost = skillData[10];
      short cooldown = skillData[11];
      boolean ready;
      check: {
         if(skillData[15] != 3 && this.target == null) {
            Game.showMessage("\u6ca1\u6709\u76ee\u6807\uff01", 3000);
            ready = false;
         } else {
            int cost;
            manaOk: {
               if((cost = baseCost + level * 20) > this.mp) {
                  if(cost <= this.getMaxMp()) {
                     // drink mana potions until the cost is covered
                     int length = mpPotionIds.length;
                     int index = 0;
                     boolean refilled;
                     // The same potion id is used again until it fails before the next id is
                     // tried. The first mana potion only starts regeneration in `usePotion`, so
                     // the cost is met by later potions that add their mana at once.
                     while(true) {
                        if(index >= length) {
                           refilled = false;
                           break;
                        }
                        if(!this.useItemOfType(mpPotionIds[index])) {
                           ++index;
                           continue;
                        }
                        if(this.mp >= cost) {
                           refilled = true;
                           break;
                        }
                     }

                     if(refilled) {
                        break manaOk;
                     }
                  }

                  Game.showFloatingText("\u84dd\u4e0d\u591f\uff01", 0);
                  ready = false;
                  break check;
               }
            }

            int[] shortcut;
            // Index 2 of the shortcut holds its remaining cooldown; a value above 0 blocks the
            // cast.
            if((shortcut = Game.shortcutBar.getSlotForKey(keys))[2] > 0) {
               Game.showFloatingText("\u6280\u80fd\u51b7\u5374\u4e2d\uff01", 0);
               ready = false;
            } else {
               if(!this.godMode) {
                  this.mp -= cost;
                  this.updateMpBar();
               }

               shortcut[2] = cooldown;
               ready = true;
            }
         }
      }

      if(ready) {
         if(soundId > 0) {
            Game.playSound(soundId, 0, true);
         }

         this.castPhase = 0;
         GameActor skillTarget = null;
         if(skillData[15] != 3) {
            skillTarget = this.target;
         }

         int layer = 1;
         // Unlike `castSkill`, the table is chosen by depth as in `initSkills`, and ids up to 20
         // still use the lower table.
         if(Graphics2.toDepth(skillData[9]) < this.getZ() || skillId <= 20) {
            layer = 0;
         }

         this.currentSkill = (Skill) this.skillTables[layer].get(new Integer(skillId));
         if(this.currentSkill == null) {
            new StringBuffer().append("skillID:").append(skillId).append(" \u6ca1\u6709\u521d\u59cb\u5316\u5230!!!!");
            Skill skill;
            this.currentSkill = skill = Skill.create(skillId, this, skillTarget, this.faction, false);
            this.skillTables[layer].put(new Integer(skillId), skill);
            skill.start(this, skillTarget);
         } else {
            this.currentSkill.start(this, skillTarget);
         }

         if(this.state == 6) {
            this.clearPush();
            if(this.currentSkill != null) {
               this.setState(6);
            }
         }
      }
   }

   /**
    * Starts walking in a direction. A mask without direction bits sends the character to idle
    * instead. A held direction key takes priority, and vertical bits are tested first, so a mixed
    * mask walks up or down.
    */
   private void startMove(int keys) {
      if((keys & 0x551e) == 0) {
         this.setState(1);
         return;
      }

      if((this.heldDirKeys & 0x551e) != 0) {
         keys = this.heldDirKeys;
      }

      if((keys & 0x102) != 0) {
         this.dirY = -1;
         this.dirX = 0;
      } else if((keys & 0x4004) != 0) {
         this.dirY = 1;
         this.dirX = 0;
      } else if((keys & 0x408) != 0) {
         this.dirX = -1;
         this.dirY = 0;
      } else if((keys & 0x1010) != 0) {
         this.dirX = 1;
         this.dirY = 0;
      }

      this.faceKeys(keys);
      this.setState(3);
   }

   /**
    * Ends any chain: unqueues it, clears the follow-up id and restores the default chain key and
    * stance 0.
    */
   protected final void clearCombo() {
      this.comboQueued = false;
      this.data.setStance(0);
      this.nextSkillId = 0;
      this.nextSkillKey = 1;
   }

   /**
    * Picks the animation for a state and plays it at `getAnimBase()` plus the index. States 6 and
    * 14 to 17 set theirs on every call. The other states are chosen only when the state or facing
    * changed, which avoids restarting the same loop.
    */
   public final void updateAnim(int newState) {
      int base = this.getAnimBase();
      short anim = -1;
      int loop = -1;
      switch(newState) {
      case 6: {
         short[] skillData = this.currentSkill.getData();
         anim = 9;
         short skillAnim;
         // A skill's own animation in data[13] replaces the default 9, and it plays once when
         // data[16] is negative.
         if((skillAnim = skillData[13]) >= 0) {
            anim = skillAnim;
            if(skillData[16] < 0) {
               loop = 1;
            }
         }
         break;
      }
      case 14:
         anim = 25;
         break;
      case 15:
         anim = 25;
         break;
      case 16:
         anim = 25;
         break;
      case 17:
         anim = 25;
         break;
      default:
         break;
      }

      if(this.state != newState || this.lastAnimDirection != this.direction) {
         switch(newState) {
         case 1:
            if(Game.isAutoMode()) {
               anim = 1;
               break;
            }
            anim = 1;
            break;
         case 3:
            if(Game.isAutoMode()) {
               anim = 5;
               break;
            }
            anim = 5;
            break;
         case 4:
            anim = 29;
            loop = 1;
            break;
         case 5:
            anim = 69;
            break;
         case 11:
            anim = 33;
            break;
         case 12:
            anim = 25;
            loop = 1;
            break;
         case 13:
            anim = 25;
            break;
         default:
            break;
         }
      }

      if(anim >= 0) {
         this.playAnim(anim + base, loop);
      }

      this.lastAnimDirection = this.direction;
   }

   /**
    * Switches state, runs the exit and entry work and sets speeds. Cleanup runs only when the
    * state or held key changed. Vertical speed is always 80% of horizontal; for example, a speed
    * of 10 moves 8 vertically.
    */
   public final void setState(int newState) {
      int currentState;
      // Leaving for idle or a movement-type state drops push, attack and queued-skill flags; state
      // 4 stops all action.
      if((currentState = this.state) != newState || this.lastHeldKey != this.heldKey) {
         switch(newState) {
         case 1:
            this.heldKey = 0;
            this.speedY = 0;
            this.speedX = 0;
            new StringBuffer().append("\u4ece\u72b6\u6001\uff1a").append(currentState)
                  .append(" \u8f6c\u5230quit\uff01");
            this.clearPush();
            this.attacking = false;
            this.skillQueued = false;
            break;
         case 3:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            this.clearPush();
            this.attacking = false;
            this.skillQueued = false;
            break;
         case 4:
            this.stopAction();
            break;
         default:
            break;
         }
      }

      // The animation is chosen before the base state changes, because `updateAnim` compares
      // against the old state.
      this.updateAnim(newState);
      super.setState(newState);
      this.lastHeldKey = this.heldKey;
      this.speedY = 0;
      this.speedX = 0;
      BaseStore store;
      int[] stats = (store = (TextLayout) this.data).getStats();
      switch(newState) {
      case 1:
         return;
      case 3: {
         int speed = stats[13];
         if(this.dirY != 0) {
            this.speedY = speed * 80 / 100;
         }

         if(this.dirX != 0) {
            this.speedX = speed;
            return;
         }
         break;
      }
      case 5: {
         this.doubleTapTimer = 0L;
         this.lastTapKeys = 0;
         // Dash length comes from job data[7] and dash speed from `stats[14]`. Horizontal speed is
         // set only when the dash keys contain a left or right bit (0x1418).
         this.dashTimer = BaseStore.getJobData(stats[20])[7];
         int speed = stats[14];
         if(this.dirY != 0) {
            this.speedY = speed * 80 / 100;
         }

         if((this.dashDirKeys & 0x1418) != 0) {
            this.speedX = speed;
            return;
         }
         break;
      }
      case 6: {
         short[] skillData = this.currentSkill.getData();
         // Entering the cast reads the cast phase and chain data from the current skill, so
         // `currentSkill` must be set before `setState(6)`. The follow-up skill is preloaded.
         this.castPhase = skillData[18];
         this.nextSkillId = skillData[20];
         if(this.nextSkillId >= 0) {
            store.preloadSkill(0, this.nextSkillId, null, -1);
            this.nextSkillKey = skillData[21];
            this.comboQueued = false;
         }

         new StringBuffer().append("\u6280\u80fd\u65bd\u6cd5\uff0cm_nextSkillID\uff1a").append(this.nextSkillId)
               .append(" m_nextSkillKey:").append(this.nextSkillKey);
         return;
      }
      case 11:
         Game.openScreen(90, Game.shop.npcId);
         return;
      case 17:
         // State 17 starts a slide at `moveParams[2][2]` in the direction of `dashKeys`.
         this.dashSpeed = store.moveParams[2][2];
         if((this.dashKeys & 0x102) != 0) {
            this.dirY = -1;
            this.dirX = 0;
            return;
         }
         if((this.dashKeys & 0x4004) != 0) {
            this.dirY = 1;
            this.dirX = 0;
            return;
         }
         if((this.dashKeys & 0x408) != 0) {
            this.dirX = -1;
            this.dirY = 0;
            return;
         }
         if((this.dashKeys & 0x1010) != 0) {
            this.dirX = 1;
            this.dirY = 0;
            return;
         }
         break;
      default:
         this.speedX = 0;
         this.speedY = 0;
         break;
      }
   }

   /**
    * Runs one frame for a character with flag 16 set, in this order: shortcut bar, achievements,
    * mana regeneration, protection blink, base update and level-up effect. From there, if flag 64
    * is clear: combo timer, target and auto-aim, skills, state timers and movement.
    */
   public final void update() {
      if(!this.hasFlag(16)) {
         return;
      }

      Game.shortcutBar.update();
      if(!Game.cutscene.isPlaying() && achievementPending) {
         // Pending achievements wait for one `achievementTimer` period (1000 ms) outside cutscenes
         // before the popup and reward.
         if(achievementTimer >= 0) {
            achievementTimer -= Graphics2.frameTime;
         } else {
            achievementTimer = 1000;
            int noticeId = -1;

            for(int i = 0; i < 5; ++i) {
               int progress = achievementProgress[i];
               switch(i) {
               case 0:
                  if(!achievementDone[0] && achievementZeroPending) {
                     achievementPending = false;
                     achievementZeroPending = false;
                     // Track 0 picks its popup from the bracket the progress reached. From 100 it
                     // completes and gives item 2130; otherwise it gives one reward item.
                     if(progress >= 10 && progress < 25) {
                        noticeId = 715;
                     } else if(progress >= 20 && progress < 50) {
                        noticeId = 716;
                     } else if(progress >= 50 && progress < 75) {
                        noticeId = 717;
                     } else if(progress >= 75 && progress < 90) {
                        noticeId = 718;
                     } else if(progress >= 90 && progress < 100) {
                        noticeId = 719;
                     } else if(progress >= 100) {
                        noticeId = 710;
                        achievementDone[0] = true;
                     }

                     Game.showPopup(new int[]{41, noticeId, -1, -1, 1});
                     if(progress >= 100) {
                        giveItem(2130, 1, null);
                        break;
                     }

                     giveRewardItem(1);
                  }
                  break;
               case 1:
                  if(progress >= 100 && !achievementDone[1]) {
                     achievementPending = false;
                     achievementDone[1] = true;
                     noticeId = 711;
                     Game.showPopup(new int[]{41, 711, -1, -1, 1});
                     giveItem(2230, 1, null);
                  }
                  break;
               case 2:
                  if(progress >= 100 && !achievementDone[2]) {
                     achievementPending = false;
                     achievementDone[2] = true;
                     noticeId = 712;
                     Game.showPopup(new int[]{41, 712, -1, -1, 1});
                     giveItem(2330, 1, null);
                  }
                  break;
               case 3:
                  if(progress >= 100 && !achievementDone[3]) {
                     achievementPending = false;
                     achievementDone[3] = true;
                     noticeId = 713;
                     Game.showPopup(new int[]{41, 713, -1, -1, 1});
                     giveItem(2430, 1, null);
                  }
                  break;
               case 4:
                  if(progress >= 100 && !achievementDone[4]) {
                     achievementPending = false;
                     achievementDone[4] = true;
                     noticeId = 714;
                     Game.showPopup(new int[]{41, 714, -1, -1, 1});
                     giveItem(2530, 1, null);
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      if(mpRegenActive && mpRegenTotal > 0) {
         int elapsed;
         // Elapsed time is 10000 minus `potionCooldown`, and a tick fires whenever it reaches the
         // next whole second; tick 0 fires at once. Regeneration ends once 10000 ms have elapsed.
         if((elapsed = 10000 - potionCooldown) >= mpRegenTicks * 1000) {
            ++mpRegenTicks;
            int maxMp = this.getMaxMp();
            if(this.mp < maxMp) {
               this.mp += mpRegenPerTick;
               if(this.mp > maxMp) {
                  this.mp = maxMp;
               }

               this.updateMpBar();
            }
         }

         if(elapsed >= 10000) {
            mpRegenTotal = 0;
            mpRegenPerTick = 0;
            mpRegenTicks = 0;
            potionCooldown = 0;
            mpRegenActive = false;
         }
      }

      if(reviveProtection > 0L) {
         reviveProtection -= (long) Graphics2.frameTime;
         // On every third frame the world update is frozen for the character; the same frames are
         // skipped in `draw`, which makes it blink.
         if(++blinkCounter % 3 == 0) {
            Game.updateFrozen(this);
         } else {
            super.update();
         }
      } else {
         super.update();
      }

      if(levelUpEffect != null) {
         levelUpEffect.update();
      }

      if(this.hasFlag(64)) {
         return;
      }

      if(!this.isDead()) {
         this.findTarget();
         Effect numberEffect = comboNumberEffect;
         Effect labelEffect = comboLabelEffect;
         // Combo effects animate while the timer runs; when it expires the count and bonus go back
         // to zero.
         if(comboTimer > 0 && numberEffect != null && labelEffect != null) {
            int remaining = comboTimer - Graphics2.frameTime;
            comboTimer = remaining;
            if(remaining > 0) {
               numberEffect.update();
               labelEffect.update();
            } else {
               comboTimer = 0;
               comboCount = 0;
               comboDamageBonus = 0;
            }
         }

         // remember the direction of the nearest monster for auto-aim
         int nearest = autoAimRange;
         int dirKeys = -1;
         int x = this.getX();
         int y = this.getY();
         Monster monster;

         for(int i = 0; i < 15 && (monster = (Monster) Game.monsters[i]) != null; ++i) {
            if(!monster.isDead()) {
               int monsterX = monster.getX();
               int monsterY = monster.getY();
               int dx;
               int dy;
               // The dominant axis picks the direction mask. A monster to the left (dx ≥ 0) gives
               // 1032, which is 0x408, and one to the right 4112 (0x1010). A monster above gives
               // 258 (0x102) and one below 16388 (0x4004), the same masks `startMove` reads.
               if(Graphics2.abs(dx = x - monsterX) <= autoAimRange && Graphics2.abs(dy = y - monsterY) <= autoAimRange) {
                  int distance = Graphics2.sqrt(dy * dy + dx * dx);
                  if(nearest > distance) {
                     nearest = distance;
                     if(Graphics2.abs(dx) >= Graphics2.abs(dy)) {
                        if(dx >= 0) {
                           dirKeys = 1032;
                        } else {
                           dirKeys = 4112;
                        }
                     } else if(dy >= 0) {
                        dirKeys = 258;
                     } else {
                        dirKeys = 16388;
                     }
                  }
               }
            }
         }

         nearestEnemyDir = dirKeys;
      }

      if(this.skillTables != null) {
         // Skills are updated from the upper table down to the lower one.
         for(int layer = 1; layer >= 0; --layer) {
            Enumeration skills = this.skillTables[layer].elements();

            while(skills.hasMoreElements()) {
               Skill skill;
               if((skill = (Skill) skills.nextElement()) != null) {
                  skill.update();
               }
            }
         }
      }

      switch(this.state) {
      case 1:
      case 3:
         if(this.doubleTapTimer > 0L) {
            this.doubleTapTimer -= (long) Graphics2.frameTime;
         }
         break;
      case 4:
         // State 4 moves on to state 11 once its animation ends.
         if(this.animation.isDone()) {
            this.setState(11);
         }
         break;
      case 5:
         if(this.dashTimer > 0L) {
            long remaining = this.dashTimer - Graphics2.frameTime;
            this.dashTimer = remaining;
            if(remaining <= 0L) {
               this.dashDirKeys = 0;
               this.startMove(this.heldKey);
            }
         }
         break;
      case 6:
         // When a cast animation ends, a queued follow-up is cast at once, turning toward the
         // nearest enemy first if `turnOnCombo` asked for it. Otherwise the skill is ended through
         // `onSkillEnd`, and a queued chain is still honoured before the character returns to
         // walking.
         if(this.animation.isDone()) {
            if(this.currentSkill == null) {
               if(this.comboQueued && this.nextSkillId > 0) {
                  new StringBuffer()
                        .append("\u4ecemodule\uff0c\u8fde\u7eed\u6280\u6ee1\u8db3\u6761\u4ef6\uff0c\u521b\u5efa\u8fde\u7eed\u6280\u80fd\uff1a")
                        .append(this.nextSkillId);
                  if(turnOnCombo) {
                     if(nearestEnemyDir > 0) {
                        this.startMove(nearestEnemyDir);
                        this.attacking = true;
                     }

                     turnOnCombo = false;
                  }

                  this.clearPush();
                  this.currentSkill = null;
                  this.castSkill(this.nextSkillId);
                  this.clearCombo();
                  this.setState(6);
                  break;
               }

               this.startMove(this.heldKey);
               this.clearCombo();
               break;
            }

            this.currentSkill.setState(3);
            this.onSkillEnd(new int[]{2, -1});
            if(this.currentSkill == null) {
               if(this.comboQueued) {
                  this.castSkill(this.nextSkillId);
                  this.clearCombo();
                  this.setState(6);
                  break;
               }

               this.clearCombo();
               this.startMove(this.heldKey);
            }
         }
         break;
      case 12:
         if(this.animation.isDone()) {
            this.dashSpeed = 0;
            this.data.setStance(3);
            this.setState(1);
         }
         break;
      case 17:
         if(this.dashSpeed == 0) {
            this.data.setStance(2);
            this.setState(1);
         }
         break;
      default:
         break;
      }

      if(this.isDead()) {
         return;
      }

      int frameTime = Graphics2.frameTime;
      int moveX = this.speedX;
      int moveY = this.speedY;
      // A dash overrides push speed, and both move vertically at 80% of their speed. Distance is
      // speed times frame time.
      if(this.dashSpeed > 0) {
         moveX = this.dashSpeed;
         moveY = this.dashSpeed * 80 / 100;
      } else {
         int push;
         if((push = this.pushSpeed) > 0) {
            moveX = push;
            moveY = push * 80 / 100;
         }
      }

      if(moveX == 0 && moveY == 0) {
         return;
      }

      // A blocked move cancels double-tap and dash timers. Outside casting and states 12 and 17 it
      // also re-evaluates walking from the held key.
      if(!this.moveBy(moveX * frameTime, moveY * frameTime, noClip, false)) {
         this.doubleTapTimer = 0L;
         this.lastTapKeys = 0;
         this.dashTimer = 0L;
         switch(this.state) {
         case 6:
         case 12:
         case 17:
            break;
         default:
            this.startMove(this.heldKey);
            break;
         }
      }

      if(this.dashSpeed > 0) {
         int[][] moveParams = this.data.moveParams;
         if(this.state == 17) {
            // Dash speed decays every frame by `moveParams[2][3]` in state 17, otherwise by
            // `moveParams[3][3]` or by 3 when that is not positive. For example, 9 becomes 3, then
            // 1, then 0.
            this.dashSpeed /= moveParams[2][3];
            return;
         }

         int divisor;
         if((divisor = moveParams[3][3]) > 0) {
            this.dashSpeed /= divisor;
            return;
         }

         this.dashSpeed /= 3;
      }
   }

   /**
    * Keeps the current target while it stays in front of the character, on screen, alive and
    * visible. Otherwise it clears the target and loops once more to search. The search picks the
    * nearest living monster in front by Manhattan distance under 5000, scanning up to 15 monster
    * slots until the first empty one.
    */
   private void findTarget() {
      while(true) {
         if(this.target == null) {
            int nearest = 5000;
            int x = this.getX();
            int y = this.getY();
            Monster monster;

            for(int i = 0; i < 15 && (monster = (Monster) Game.monsters[i]) != null; ++i) {
               if(!monster.isDead()) {
                  int monsterX = monster.getX();
                  int monsterY = monster.getY();
                  int distance;
                  if(this.isFacing(x, y, monsterX, monsterY) && (distance = Graphics2.abs(x - monsterX) + Graphics2.abs(y - monsterY)) < nearest) {
                     this.target = monster;
                     nearest = distance;
                  }
               }
            }

            return;
         }

         Entity current;
         if(this.isFacing(this.getX(), this.getY(), this.target.getX(), this.target.getY())
               && Graphics2.intersects((current = this.target).getX(), current.getY(), 0, 0, Game.camera.getX(), Game.camera.getY(), Graphics2.getScreenWidth(), Graphics2.getScreenHeight())
               && !this.target.isDead() && !this.target.isHidden()) {
            return;
         }

         this.target = null;
      }
   }

   /**
    * True when the other point lies on the side the character faces: above or level for up,
    * strictly right for right, below or level for down, and left or level for left.
    */
   private boolean isFacing(int x, int y, int otherX, int otherY) {
      boolean facing = false;
      int dir;
      if(((dir = this.direction) & 0x102) != 0 && otherY <= y) {
         facing = true;
      } else if((dir & 0x1010) != 0 && otherX > x) {
         facing = true;
      } else if((dir & 0x4004) != 0 && otherY >= y) {
         facing = true;
      } else if((dir & 0x408) != 0 && otherX <= x) {
         facing = true;
      }

      return facing;
   }

   /**
    * A 40 by 40 box centred on the character's position.
    */
   public final int[] getBounds() {
      return new int[]{this.getX() - 20, this.getY() - 20, 40, 40};
   }

   private void clearPush() {
      if(this.pushSpeed > 0) {
         this.pushSpeed = 0;
      }
   }

   /**
    * Handles events sent by a running skill through code `event[4]`. Code 1 ends the cast while
    * keeping the state, 2 starts a push of `event[3]` in the facing direction, 3 stops the push, 4
    * starts a screen effect and 5 resets the view. Returns false in every case.
    */
   public final boolean handleSkillEvent(int[] event) {
      if(!this.hasFlag(16)) {
         return false;
      }
      if(this.hasFlag(64)) {
         return false;
      }

      switch(event[4]) {
      case 1:
         if(this.state == 6 && this.currentSkill != null) {
            this.currentSkill.setState(3);
            this.onSkillEnd(new int[]{3, -1});
         }
         break;
      case 2: {
         this.pushSpeed = event[3];
         int dir;
         if(((dir = this.direction) & 0x102) != 0) {
            this.dirY = -1;
            this.dirX = 0;
            break;
         }
         if((dir & 0x4004) != 0) {
            this.dirY = 1;
            this.dirX = 0;
            break;
         }
         if((dir & 0x408) != 0) {
            this.dirX = -1;
            this.dirY = 0;
            break;
         }
         if((dir & 0x1010) != 0) {
            this.dirX = 1;
            this.dirY = 0;
         }
         break;
      }
      case 3:
         this.clearPush();
         break;
      case 4:
         Game.startEffect(event[0], event[3], 0);
         break;
      case 5:
         Game.resetView();
         break;
      default:
         break;
      }

      return false;
   }

   public final TextLayout getCharacterData() {
      return (TextLayout) this.data;
   }

   protected final void takeDamage(int damage, boolean critical) {
      if(!invincible && reviveProtection <= 0L) {
         super.takeDamage(damage, critical);
      }
   }

   /**
    * Clears the current skill and records the outcome. A result kind other than 3 returns a living
    * character to idle.
    */
   public final void onSkillEnd(int[] result) {
      this.currentSkill = null;
      this.skillResult = result[1];
      if(result[0] != 3 && !this.isDead()) {
         this.setState(1);
      }
   }

   public final void cancelSkill() {
      this.currentSkill = null;
      this.clearCombo();
      if(!this.isDead()) {
         this.setState(1);
      }
   }

   public final void resetSkillResult() {
      this.skillResult = 0;
   }

   /**
    * Looks the skill up in the upper table first, then the lower one; returns null if neither has
    * it.
    */
   public final Skill getSkill(int skillId) {
      Integer key = new Integer(skillId);
      Skill skill;
      if((skill = (Skill) this.skillTables[1].get(key)) == null) {
         skill = (Skill) this.skillTables[0].get(key);
      }

      return skill;
   }

   protected final void updateHpBar() {
      int maxHp;
      if((maxHp = this.getMaxHp()) == 0) {
         return;
      }

      // The bar width scales with HP; for example, a 100-pixel bar, 30 HP of 200 gives 15, which
      // is at most 20% and turns on the low-HP warning.
      Hud.hpBarWidth = Hud.hpBarMax * this.getHp() / maxHp;
      if(Hud.hpBarMax > 0 && Hud.hpBarWidth * 100 / Hud.hpBarMax <= 20) {
         Hud.lowHp = true;
         return;
      }

      Hud.lowHp = false;
   }

   protected final void updateMpBar() {
      int maxMp;
      if((maxMp = this.getMaxMp()) == 0) {
         return;
      }

      Hud.mpBarWidth = Hud.mpBarMax * this.getMp() / maxMp;
   }

   /**
    * The bar scales with the experience held against the amount needed for the current level.
    */
   protected final void updateExpBar() {
      Hud.expBarWidth = Hud.expBarMax * this.getExp() / calcExpNeeded(this.getLevel());
   }

   /**
    * Rage is capped at 100; no lower bound is applied here.
    */
   public final void addRage(int amount) {
      this.rage += amount;
      if(this.rage > 100) {
         this.rage = 100;
      }
   }

   public final int getRage() {
      // God mode always reports full rage, and `clearRage` leaves rage untouched in god mode.
      if(this.godMode) {
         return 100;
      }
      return this.rage;
   }

   public final void setPartnerSkill(int partnerSkillId) {
      this.partnerSkillId = partnerSkillId;
   }

   /**
    * With a current mission, the first selected of the four entries picks the partner skill from
    * the matching pair. The partner effect is created once, centred horizontally at an eighth of
    * the screen height.
    */
   private void initPartner() {
      if(Mission.current != null) {
         for(int i = 0; i < 4; ++i) {
            if(Mission.selected[i]) {
               this.partnerSkillId = BaseStore.skillPairs[i][0];
               break;
            }
         }
      }

      if(partnerEffect == null) {
         partnerEffect = Effect.create(30, false, Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 3);
      }
   }

   public static void updatePartnerEffect() {
      if(partnerEffectActive && partnerEffect != null) {
         partnerEffect.update();
         if(partnerEffect.isFinished()) {
            partnerEffectActive = false;
         }
      }
   }

   public static void drawPartnerEffect() {
      if(partnerEffectActive && partnerEffect != null) {
         partnerEffect.draw();
      }
   }

   private void clearRage() {
      if(this.godMode) {
         return;
      }

      this.rage = 0;
   }

   /**
    * Stores progress for one of five tracks and flags a pending reward when a threshold is
    * crossed. Track 0 fires on crossing 10, 25, 50, 75 and 90 from the bracket below; tracks 1 to
    * 4 fire at 100. Completed tracks never fire again, and out-of-range indexes are ignored.
    */
   public static void setAchievementProgress(int index, int progress) {
      if(index >= 0 && index < 5) {
         int previous = achievementProgress[index];
         switch(index) {
         case 0:
            if(!achievementDone[0]) {
               if(previous >= 0 && previous < 10) {
                  if(progress >= 10) {
                     achievementPending = achievementZeroPending = true;
                  }
                  break;
               }
               if(previous >= 10 && previous < 25) {
                  if(progress >= 25) {
                     achievementPending = achievementZeroPending = true;
                  }
                  break;
               }
               if(previous >= 25 && previous < 50) {
                  if(progress >= 50) {
                     achievementPending = achievementZeroPending = true;
                  }
                  break;
               }
               if(previous >= 50 && previous < 75) {
                  if(progress >= 75) {
                     achievementPending = achievementZeroPending = true;
                  }
                  break;
               }
               if(previous >= 75 && previous < 90) {
                  if(progress >= 90) {
                     achievementPending = achievementZeroPending = true;
                  }
                  break;
               }
               if(progress >= 100) {
                  achievementPending = achievementZeroPending = true;
               }
            }
            break;
         case 1:
            if(progress >= 100 && !achievementDone[1]) {
               achievementPending = true;
            }
            break;
         case 2:
            if(progress >= 100 && !achievementDone[2]) {
               achievementPending = true;
            }
            break;
         case 3:
            if(progress >= 100 && !achievementDone[3]) {
               achievementPending = true;
            }
            break;
         case 4:
            if(progress >= 100 && !achievementDone[4]) {
               achievementPending = true;
            }
            break;
         default:
            break;
         }

         achievementProgress[index] = progress;
      }
   }

   private static void resetAchievements() {
      achievementProgress = new int[5];
      achievementDone = new boolean[5];
      achievementPending = false;
      achievementZeroPending = false;
   }

   /**
    * Restores achievement progress and done flags from the 10-byte record written by `save`;
    * without a record the arrays keep their values.
    */
   public static void loadAchievements() {
      byte[] saved;
      if((saved = RecordStore2.load("ACHIEVEMENT_RMS")) != null) {
         for(int i = 0; i < 5; ++i) {
            achievementProgress[i] = saved[i];
         }

         for(int i = 5; i < 10; ++i) {
            achievementDone[i - 5] = saved[i] == 1;
         }
      }
   }
}
