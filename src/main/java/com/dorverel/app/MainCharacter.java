/*
 * Runs the player-controlled battle character: it loads and saves the character, turns key events
 * into movement, dashes, attacks, skill casts and item use, and advances all of this once per
 * frame. load() builds an instance, init() restores the saved view and stats, and start() reloads
 * persistent state when marked dirty and builds the skill tables. After that the loop calls
 * accept() for events, onRender() for per-frame logic and draw() for painting. Status 16 gates
 * most work and is set by start(), so those methods do nothing until start() has run. Combo
 * counter, damage bonus, potion regeneration, rage display and achievement progress are static and
 * shared by every instance.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.DataReader2;
import app.game.GameEngine;
import app.game.Listener;
import app.game.TilesetHelper;
import app.game.RecordStore2;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MainCharacter extends BattleActor implements Listener {
   /**
    * Two tables keyed by Integer skill id: table 0 holds skills drawn beneath the character
    * (including base skills 1 to 20), table 1 holds skills drawn above it. Built once in start()
    * and filled lazily by castSkill() and useSkillSlot().
    */
   private Hashtable[] skillMaps;
   private static Effect levelUpEffect;
   /**
    * While true, takeDamage() ignores hits and accept() skips incoming attack events of type 6.
    */
   public static boolean inputLocked = false;
   public static boolean noClip = false;
   /**
    * Direction bits of the key currently held down. moveByKey() prefers it over the key it was
    * passed, so releasing a second key keeps the first direction.
    */
   private int heldKey;
   private int lastTapKey;
   /**
    * Milliseconds left in the double-tap window. It is set to 500 on a direction press and counted
    * down in onRender() while walking or idle.
    */
   private long doubleTapTimer;
   /**
    * Milliseconds left in a dash. setMoveFlag(5) loads it from the job data, and onRender()
    * returns to walking when it runs out.
    */
   private long dashTimer;
   private int dashKey;
   /**
    * Set from handleCommand(). A value of 2 stops draw() from painting the character at all.
    */
   private int hideState = 0;
   /**
    * Follow-up skill of the cast in progress, taken from skill data in setMoveFlag(6).
    * resetCombat() resets it to 0.
    */
   private int nextSkillId = 0;
   /**
    * Key mask that must be pressed during a cast to queue nextSkillId as a chained cast.
    */
   private int nextSkillKey = 1;
   private boolean chainRequested = false;
   private static int comboX;
   private static int comboY;
   /**
    * Horizontal pixel distance between the combo label and the combo number on screen.
    */
   private static int comboGap = 20;
   private static int comboTextX;
   private static int comboTextY;
   /**
    * Milliseconds the combo display stays up. Each hit from the second onward resets it to 3000,
    * and when it expires onRender() clears the count and the bonus.
    */
   private static int comboTimer;
   private static Effect comboNumberEffect;
   private static Effect comboLabelEffect;
   private static int comboCount;
   /**
    * Damage bonus percentage shown under the combo. addCombo() raises it in tiers, and it falls
    * back to 0 when the combo ends or on respawn.
    */
   public static int damageBonus;
   private static int bonusTextX;
   private static int bonusTextY;
   private int slideSpeed = 0;
   private boolean attackHeld;
   private boolean skillHeld;
   private boolean registered = false;
   /**
    * When true, start() reloads tasks, bags, storage, chapter data and panel slots for the current
    * variant. It is true after init() and markDirty(), and start() clears it.
    */
   private boolean isDirty = true;
   private boolean justStarted = false;
   private boolean savedViewExists = false;
   public static boolean pendingRefresh = false;
   /**
    * Milliseconds of invincibility left. While positive, hits are ignored and the sprite blinks by
    * skipping every third frame.
    */
   public static long invincibleTime;
   private static int blinkCounter;
   /**
    * Milliseconds the head message stays visible. showMessage() sets it and draw() counts it down.
    */
   private int amount;
   private static String headMessage = null;
   /**
    * Item id lists handed to GameContext.startRoll() when levelUp() crosses levels 10, 20, 25, 30
    * and 40.
    */
   private static int[] level10Rewards;

   static {
      level10Rewards = new int[]{701, 702, 703, 704};
   }

   private static int[] level20Rewards;

   static {
      level20Rewards = new int[]{705};
   }

   private static int[] level25Rewards;

   static {
      level25Rewards = new int[]{706};
   }

   private static int[] level30Rewards;

   static {
      level30Rewards = new int[]{707};
   }

   private static int[] level40Rewards;

   static {
      level40Rewards = new int[]{708, 709};
   }

   private static int[] autoSkillSlots;

   static {
      // Fixed ids that setAutoFight(true) writes into panel slots 0 to 5, one per active skill it
      // finds.
      autoSkillSlots = new int[]{31, 48, 47, 54, 34, 37};
   }

   /**
    * Milliseconds before another pure HP potion may be used. While a mana potion is regenerating,
    * the same counter also measures how far the regeneration has got.
    */
   public static int medicineCooldown;
   private static int[] hpPotionIds;

   static {
      hpPotionIds = new int[]{2009, 2008, 2007, 2003, 2002, 2001, 2014, 2013};
   }

   /**
    * Mana potion item ids, tried in this order when a skill cast lacks mana.
    */
   private static int[] mpPotionIds;

   static {
      mpPotionIds = new int[]{2012, 2011, 2010, 2006, 2005, 2004, 2014, 2013};
   }

   /**
    * Mana regeneration state started by useMedicine(): the total gain, the gain per one-second
    * step, and the number of steps already applied.
    */
   private static boolean mpRegenActive;
   private static int mpRegenTotal;
   private static int mpRegenStep;
   private static int mpRegenTicks;
   /**
    * Pairs of chapter id and stage id where the return scroll is refused.
    */
   private static int[][] noReturnStages;

   static {
      noReturnStages = new int[][]{{1, 1}, {5, 1}, {9, 1}, {14, 1}};
   }

   /**
    * Direction key that points toward the nearest living enemy within autoAimRange, or -1 when
    * none is in range. onRender() recomputes it every frame.
    */
   private static int nearestEnemyKey;
   private static boolean faceEnemyOnChain;
   /**
    * Largest per-axis tile distance, and largest scaled distance, at which an enemy counts for
    * auto-aim.
    */
   private static int autoAimRange = 50;
   /**
    * Rage from 0 to 100. Casting the partner skill needs 100 and empties it.
    */
   private int rage = 100;
   private int partnerSkillId;
   private static boolean rageEffectActive;
   private static Effect rageEffect;
   /**
    * Progress of the five achievements, as percentages. Entries 5 to 9 of the saved record hold
    * the matching done flags.
    */
   private static int[] achievementProgress;

   static {
      achievementProgress = new int[5];
   }

   private static boolean[] achievementDone;

   static {
      achievementDone = new boolean[5];
   }

   private static boolean achievementPending;
   private static boolean firstAchievementPending;
   /**
    * Milliseconds to wait between achievement checks in onRender().
    */
   private static int achievementTimer = 1000;

   /**
    * Reads, in order, an int layer, a short tile X, a short tile Y, one skipped byte and a byte
    * start frame. It then runs init() with variant 0 and start(), so the returned character is
    * ready to play.
    */
   public static MainCharacter load(DataReader2 reader) {
      MainCharacter character = new MainCharacter();
      int mode = reader.readInt();
      short hudX = reader.readShort();
      short hudY = reader.readShort();
      reader.readByte();
      byte frame = reader.readByte();
      character.setTileX(hudX);
      character.setTileY(hudY);
      character.setLayer(mode);
      character.init(0, frame);
      character.start();
      return character;
   }

   /**
    * Counts one combo hit. From the second hit onward it restarts the 3000 ms display timer and
    * shows the count beside the label, creating both effects only if the number effect is missing.
    * Positions are screen offsets plus the camera tile position, so the display stays fixed on
    * screen.
    */
   public static void addCombo() {
      int camX = GameContext.spriteGroup.getTileX();
      int camY = GameContext.spriteGroup.getTileY();
      int textX = comboTextX + camX;
      int textY = comboTextY + camY;
      int labelX = comboX + camX;
      int labelY = comboY + camY;
      int count = ++comboCount;
      if (count >= 2) {
         comboTimer = 3000;
         Effect numberEffect = comboNumberEffect;
         Effect labelEffect = comboLabelEffect;
         if (numberEffect == null) {
            comboNumberEffect = Effect.createSequence(2, null, count, false, true, textX, textY);
            comboLabelEffect = Effect.createAt(26, false, labelX, labelY);
         } else {
            labelEffect.showAt(26, false, true, labelX, labelY);
            numberEffect.playSequence(count, null, textX, textY);
         }
      }

      // Bonus tiers: a count of 20 to 49 gives 30, 50 to 99 gives 60, and so on up to 300 from
      // 1010. For example, the 100th hit sets 90. Below 20 the bonus is left as it was.
      if (comboCount >= 20 && comboCount < 50) {
         damageBonus = 30;
         return;
      }
      if (comboCount >= 50 && comboCount < 100) {
         damageBonus = 60;
         return;
      }
      if (comboCount >= 100 && comboCount < 170) {
         damageBonus = 90;
         return;
      }
      if (comboCount >= 170 && comboCount < 260) {
         damageBonus = 120;
         return;
      }
      if (comboCount >= 260 && comboCount < 370) {
         damageBonus = 150;
         return;
      }
      if (comboCount >= 370 && comboCount < 500) {
         damageBonus = 180;
         return;
      }
      if (comboCount >= 500 && comboCount < 650) {
         damageBonus = 210;
         return;
      }
      if (comboCount >= 650 && comboCount < 820) {
         damageBonus = 240;
         return;
      }
      if (comboCount >= 820 && comboCount < 1010) {
         damageBonus = 270;
         return;
      }
      if (comboCount >= 1010) {
         damageBonus = 300;
      }
   }

   /**
    * Paints the combo label, the number and the bonus text when at least two hits are counted.
    * Positions are recomputed from the camera every frame.
    */
   public static void drawCombo() {
      // screen positions are computed on first use
      if (comboX == 0) {
         // A comboX of 0 marks the positions as not yet computed. They depend on the screen size,
         // so they are set on the first call.
         comboX = GameEngine.getScreenWidth() - 50;
         comboY = GameEngine.getScreenHeight() * 26 / 100;
         comboTextX = comboX - comboGap;
         comboTextY = comboY;
         bonusTextX = GameEngine.getScreenWidth() - 10;
         bonusTextY = comboY + 35;
      }

      Effect numberEffect = comboNumberEffect;
      Effect labelEffect = comboLabelEffect;
      if (numberEffect != null && labelEffect != null && comboCount >= 2) {
         int camX = GameContext.spriteGroup.getTileX();
         int camY = GameContext.spriteGroup.getTileY();
         int textX = comboTextX + camX;
         int textY = comboTextY + camY;
         int labelX = comboX + camX;
         int labelY = comboY + camY;
         numberEffect.setPosition(textX, textY);
         labelEffect.setPosition(labelX, labelY);
         labelEffect.draw();
         numberEffect.draw();
         String text = new StringBuffer().append("\\0伤害加成：").append(damageBonus).append("%").toString();
         int textTop = bonusTextY;
         // The bonus line is skipped while the bonus is 0, so combos under 20 show only the count.
         if (damageBonus > 0) {
            GameContext.uiFont.drawString(GameEngine.currentGraphics, text, bonusTextX, textTop, 24);
         }
      }
   }

   /**
    * Creates the shared combo effects once, so that addCombo() and drawCombo() normally find them
    * ready for any instance.
    */
   public MainCharacter() {
      this.stats = new QuestStatus(this);
      if (comboNumberEffect == null || comboLabelEffect == null) {
         comboNumberEffect = Effect.createSequence(2, null, 0, false, true, 0, 0);
         comboLabelEffect = Effect.createAt(26, false, 0, 0);
      }

   }

   /**
    * Sets the save variant, restores the view, stats and start frame, and registers the character
    * with the dispatcher once.
    */
   public final void init(int variant, int frame) {
      // Bit 1 wins over bit 2: a variant of 3 becomes 1. Any value with neither bit is kept as
      // passed.
      if ((variant & 1) != 0) {
         variant = 1;
      } else if ((variant & 2) != 0) {
         variant = 2;
      }

      ((QuestStatus)this.stats).variant = variant;
      this.savedViewExists = false;
      byte[] saved;
      // The saved view record is 18 bytes: a short view id followed by eight shorts of frame data,
      // the same layout that saveAll() writes.
      if ((saved = RecordStore2.readRecord(TilesetHelper.concatInt("GZ2-MCVIEW", this.stats.variant))) != null) {
         this.savedViewExists = true;
         DataReader2 reader = new DataReader2(saved);
         short viewId = reader.readShort();
         short[] frames = new short[8];

         for(int i = 0; i < 8; ++i) {
            frames[i] = reader.readShort();
         }

         // With a saved view, the view is set from the record before the state is loaded.
         this.setView(viewId, frames, -1);
         ((QuestStatus)this.stats).loadState();
      } else {
         ((QuestStatus)this.stats).loadState();
         // Without a saved view, the state must be loaded first, because the view id is read from
         // total stat 15.
         this.setView(this.stats.getTotalStats()[15], null, -1);
      }

      int[] totals = this.stats.getTotalStats();
      // A negative frame means use the default frame from total stat 9.
      if (frame < 0) {
         frame = totals[9];
      }

      this.setFrameIndex(frame);
      this.accept((Listener) this);
      this.refreshView();
      // The registered flag keeps repeated init() calls from registering the character with
      // MessageDispatcher more than once.
      if (!this.registered) {
         this.data = new byte[]{(byte)2, (byte)5, (byte)6, (byte)7};
         MessageDispatcher.register(this);
         this.setStatus(32, true);
         this.registered = true;
      }

      this.isDirty = true;
   }

   /**
    * Puts the character into play for camp 1. It reloads persistent data if init() or markDirty()
    * left it dirty, recalculates equipment, builds the skill tables once, sets status 16 and picks
    * targets.
    */
   public final void start() {
      this.camp = 1;
      this.justStarted = true;
      super.setMoveFlag(-1);
      this.initIdleTimer(false);
      // The reset must come before the loads, so that data left from another variant is cleared
      // before the current variant is read in.
      if (this.isDirty) {
         TaskManager.reset();
         GameContext.panelLayer.resetSlots();
         int variant = this.stats.variant;
         TaskManager.loadProgress(variant);
         ItemStorage.loadBags(variant);
         ItemStorage.loadStorage();
         GameContext.loadChapterDefine(variant);
         GameContext.panelLayer.loadSlots(variant);
         this.isDirty = false;
      }

      this.stats.recalcEquipment(true);
      this.stats.recalcAllEquipment();
      int slotCount = this.stats.equippedIds.length;

      // Walks each equipment slot that holds a bag index with a real item id. Slots 0 and 4 look
      // up the item's attribute record.
      for(int slot = 0; slot < slotCount; ++slot) {
         int bagSlot;
         int itemId;
         if ((bagSlot = this.stats.equippedIds[slot]) >= 0 && (itemId = ItemStorage.getBagSlot(0, bagSlot).getInt(1)) > 0) {
            int attrId;
            if (slot == 4 && (attrId = ItemSprite.getAttributes(itemId)[16]) > 0) {
               String[] attrs = ItemSprite.getItemAttrs(attrId);
               Integer.valueOf(attrs[2]).intValue();
            }

            if (slot == 0 && (attrId = ItemSprite.getAttributes(itemId)[16]) > 0) {
               String[] attrs = ItemSprite.getItemAttrs(attrId);
               Integer.valueOf(attrs[2]).intValue();
            }
         }
      }

      // The skill tables are built only when missing, so calling start() again keeps existing
      // skill objects.
      if (this.skillMaps == null) {
         this.skillMaps = new Hashtable[2];
         this.skillMaps[0] = new Hashtable(3);
         this.skillMaps[1] = new Hashtable(6);
         Hashtable levels = this.stats.getSkillLevels();
         Enumeration keys = levels.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            int skillId = key.intValue();
            short[] data = PlayerStats.getSkillData(skillId);
            // Only learned skills whose data type is 1 are created here. Skills with target type 3
            // get no target.
            if (1 == data[0]) {
               SkillObject skill;
               if (data[15] == 3) {
                  skill = SkillObject.create(skillId, this, null, this.camp, false);
               } else {
                  skill = SkillObject.create(skillId, this, this.target, this.camp, false);
               }

               // Skills whose height from data field 9, converted to fixed point, is below the
               // character's Z go in the lower table, so they are drawn before the sprite.
               if (GameEngine.intToFixed(data[9]) < this.getZ()) {
                  this.skillMaps[0].put(key, skill);
                  new StringBuffer().append("~~~~~~~~~~~~~~~~~~~under mc load skill :").append(skillId).append("~~~~~~~~~~~~~~~~~~~~~~~~");
               } else {
                  this.skillMaps[1].put(key, skill);
                  new StringBuffer().append("~~~~~~~~~~~~~~~~~~~up mc load skill :").append(skillId).append("~~~~~~~~~~~~~~~~~~~~~~~~");
               }

               // Skill data field 22, when positive, is passed to GameContext.showBlockingFrame()
               // while the skill is loaded.
               if (data[22] > 0) {
                  GameContext.showBlockingFrame(data[22], 0, true);
               }
            }
         }

         int skillId = 1;

         // Base skills 1 to 20 always go in table 0. This matches castSkill(), which looks up
         // every id up to 20 there.
         for(int i = 0; i < 20; ++i) {
            Integer key = new Integer(skillId);
            short[] data = PlayerStats.getSkillData(key.intValue());
            SkillObject skill;
            if (data[15] == 3) {
               skill = SkillObject.create(key.intValue(), this, null, this.camp, false);
            } else {
               skill = SkillObject.create(key.intValue(), this, this.target, this.camp, false);
            }

            ++skillId;
            this.skillMaps[0].put(key, skill);
         }
      }

      // Status 16 is set only here, so draw(), accept(), onRender() and handleFrameEvent() stay
      // inactive until start() has run.
      this.setStatus(16, true);
      // pendingRefresh lets other code ask for HP and MP to be refilled the next time start()
      // runs.
      if (pendingRefresh) {
         this.refreshStats();
         pendingRefresh = false;
      }

      this.initTargets();
      int[] equipped;
      int bagSlot;
      int itemId;
      // If the slot 4 equipment is a real item, its attribute 7 becomes the shared BattleActor
      // idle delay.
      if ((equipped = this.stats.equippedIds) != null && (bagSlot = equipped[4]) >= 0 && (itemId = ItemStorage.getBagSlot(0, bagSlot).getInt(1)) > 0) {
         applyIdleDelay(itemId);
      }

   }

   /**
    * Sends event 2101 with value 1, then equips bag slot 0.
    */
   public final void useFirstSkill() {
      sendEvent(2101, 1, null);
      this.equipSlot(0);
   }

   /**
    * Copies attribute 7 of the item into the static BattleActor.idleDelay, which every actor
    * shares.
    */
   private static void applyIdleDelay(int itemId) {
      int[] attrs = ItemSprite.getAttributes(itemId);
      BattleActor.idleDelay = attrs[7];
   }

   /**
    * Draws every skill in one table. draw() calls it with 0 before the sprite and 1 after.
    */
   private void drawSkills(int index) {
      if (this.skillMaps != null) {
         Enumeration elems = this.skillMaps[index].elements();

         while (elems.hasMoreElements()) {
            SkillObject skill = (SkillObject)elems.nextElement();
            if (skill != null) {
               skill.draw();
            }
         }
      }
   }

   /**
    * Refills HP to the getSpeed() value and MP to the getAccuracy() value, then updates both HUD
    * bars.
    */
   public final void refreshStats() {
      this.life = this.getSpeed();
      this.extraCount = this.getAccuracy();
      this.afterDamage();
      this.refreshMp();
   }

   /**
    * Takes 30% of experience and 10% of gold. For example, 1000 exp and 500 gold lose 300 exp and
    * 50 gold. The exp loss is capped at the current exp, then the exp bar is redrawn and the gold
    * is spent.
    */
   public final void applyDeathPenalty() {
      int[] base = this.stats.getBaseStats();
      int exp = base[18];
      int gold = base[19];
      int expLoss = exp * 30 / 100;
      int goldLoss = gold * 10 / 100;
      int[] current = this.stats.getBaseStats();
      int currentExp;
      if ((currentExp = current[18]) < expLoss) {
         expLoss = currentExp;
      }

      current[18] -= expLoss;
      GameContext.addHintLine((new StringBuffer()).append("").append(expLoss).toString(), 6);
      this.refreshGold();
      this.spendGold(goldLoss);
   }

   /**
    * Restores the character after death: 30 seconds of invincibility, full HP and MP, cleared
    * cooldowns and overlay, idle state, default buffs off and full rage.
    */
   public final void resetForNewLife() {
      invincibleTime = 30000L;
      blinkCounter = 0;
      this.refreshStats();
      GameContext.panelLayer.clearCooldowns();
      GameContext.resetOverlay();
      this.resetCombat();
      this.resetAttackState();
      this.setDefaultFlags();
      this.setMoveFlag(1);
      this.addRage(100);
   }

   public static void sendAchievement(int achId) {
      sendEvent(3068, achId, null);
   }

   /**
    * Adds the item icon built from eventId and value to storage. The name argument is not used.
    */
   private static void sendEvent(int eventId, int value, String name) {
      ItemStorage.addItem(ItemSprite.createItemIcon(eventId, value, null));
   }

   public final int getState() {
      return this.stats.variant;
   }

   /**
    * Saves everything for the current variant. The view record uses the 18-byte layout that init()
    * reads, followed by stats, tasks, bags, storage, stage, city, chapter, friend state,
    * achievements, kill counts and panel slots.
    */
   public final void saveAll() {
      int variant = this.stats.variant;
      byte[] buffer = new byte[18];
      DataReader2 writer = new DataReader2(buffer);
      writer.writeShort(this.getViewDefId());
      short[] frames = this.getFrameData();

      for(int i = 0; i < 8; ++i) {
         writer.writeShort(frames[i]);
      }

      RecordStore2.writeRecord(TilesetHelper.concatInt("GZ2-MCVIEW", variant), buffer);
      ((QuestStatus)this.stats).saveState();
      TaskManager.saveProgress(variant);
      ItemStorage.saveBags(variant);
      ItemStorage.saveStorage();
      GameContext.saveStageProgress(variant);
      GameContext.saveMainCityState();
      GameContext.saveChapterState();
      FriendPanel.saveState();
      // Achievement record: bytes 0 to 4 hold progress, bytes 5 to 9 hold 1 for done and 0
      // otherwise. loadAchievements() reads the same layout.
      byte[] achievements = new byte[10];

      for(int i = 0; i < 5; ++i) {
         achievements[i] = (byte)achievementProgress[i];
      }

      for(int i = 5; i < 10; ++i) {
         achievements[i] = (byte)(achievementDone[i - 5] ? 1 : 0);
      }

      RecordStore2.writeRecord("ACHIEVEMENT_RMS", achievements);
      Enemy2.saveKillCounts();
      GameContext.saveOpenCgFlag();
      GameContext.panelLayer.saveSlots(variant);
   }

   /**
    * Returns the cached flag when it is true, and otherwise checks the record store again, so a
    * record written later is still found.
    */
   public final boolean hasSavedView() {
      if (!this.savedViewExists) {
         this.savedViewExists = RecordStore2.readRecord(TilesetHelper.concatInt("GZ2-MCVIEW", this.stats.variant)) != null;
      }

      return this.savedViewExists;
   }

   /**
    * Makes the next start() reload persistent state.
    */
   public final void markDirty() {
      this.isDirty = true;
   }

   /**
    * Deletes every saved record for the current variant and the shared ones, and resets
    * achievements, kill counts, item counts, key slots and camera flags in memory.
    */
   public final void clearSave() {
      int variant = this.stats.variant;
      this.savedViewExists = false;
      RecordStore2.deleteRecord(TilesetHelper.concatInt("GZ2-MCVIEW", variant));
      ((QuestStatus)this.stats).deleteState();
      ItemStorage.clearBags(variant);
      TaskManager.clearProgress(variant);
      GameContext.deleteStageProgress(variant);
      GameContext.deleteMainCityState();
      GameContext.deleteChapterState();
      FriendPanel.resetFriends();
      RecordStore2.deleteRecord("ACHIEVEMENT_RMS");
      resetAchievements();
      Enemy2.resetKillCounts();
      GameContext.clearOpenCgFlag();
      ItemSprite.clearCounts();
      KeySetupWidget.deleteSlots(variant);
      GameContext.resetCameraFlags();
      this.partnerSkillId = -1;
      resetAchievements();
   }

   /**
    * Paints the character. It skips painting before start(), while hideState is 2, and on every
    * third frame of invincibility to make the sprite blink.
    */
   public final void draw() {
      if (!this.hasStatus(16)) {
         return;
      }
      if (this.hideState == 2) {
         return;
      }
      // blink while invincible
      if (invincibleTime > 0L && blinkCounter % 3 == 0) {
         return;
      }
      // The first draw after start() without status 64 moves the character from its start state to
      // idle.
      if (this.justStarted && !this.hasStatus(64)) {
         this.justStarted = false;
         this.setMoveFlag(1);
      }

      
      // The order gives layering: lower skills, then the sprite, the level-up effect, then upper
      // skills.
      this.drawSkills(0);
      super.draw();
      if (levelUpEffect != null) {
         levelUpEffect.draw();
      }

      this.drawSkills(1);
      // The head message shows for as many milliseconds as amount holds. A value of 0 or less
      // hides it.
      if (headMessage != null && this.amount > 0) {
         GameContext.uiFont.setColorIndex(0);
         GameContext.uiFont.drawString(GameEngine.currentGraphics, headMessage, this.offsetX, this.offsetY - 36, 33);
         this.amount -= GameEngine.elapsedMillis;
      }
   }

   /**
    * The message is static, so it is shared, while the 2000 ms lifetime belongs to this instance.
    */
   public final void showMessage(String text) {
      headMessage = text;
      this.amount = 2000;
   }

   /**
    * Adds gold up to a cap of 100,000,000. It returns false without changes when gold is already
    * at the cap. For example, 99,999,990 plus 50 is clamped to 100,000,000 and returns true.
    * Amounts of 0 or less change nothing but still return true.
    */
   public final boolean addGold(int amount) {
      int[] base;
      if ((base = this.stats.getBaseStats())[19] >= 100000000) {
         return false;
      } else {
         if (amount > 0) {
            base[19] += amount;
            GameContext.addHintLine((new StringBuffer()).append("").append(amount).toString(), 5);
            if (base[19] > 100000000) {
               base[19] = 100000000;
            }
         }

         return true;
      }
   }

   /**
    * Subtracts a positive amount and always returns true. It does not check the balance;
    * canAfford() does that.
    */
   public final boolean spendGold(int amount) {
      int[] base = this.stats.getBaseStats();
      if (amount > 0) {
         base[19] -= amount;
         GameContext.addHintLine((new StringBuffer()).append("").append(amount).toString(), 7);
      }

      return true;
   }

   public final boolean canAfford(int amount) {
      return this.stats.getBaseStats()[19] - amount >= 0;
   }

   public final int getGold() {
      return this.stats.getBaseStats()[19];
   }

   /**
    * Adds experience, possibly over several levels, and returns false only at level 99 or above.
    * Each level needs expForLevel(level) and leftover exp carries over. For example, level 1 with
    * 0 exp gains 100: 40 is needed, the level rises once and 60 remains, which is less than the
    * 140 needed for level 2, so exp ends at 60.
    */
   public final boolean addExp(int amount) {
      int[] base = this.stats.getBaseStats();
      int levels = 0;
      int exp = base[18];
      int level;
      if ((level = base[21]) >= 99) {
         return false;
      }

      // When pay option 10 is on and the cap is not unlocked, a character at level 45 or above
      // gains only 1 exp per call, or 3 with the triple option unlocked.
      if (BaseForm.isPayEnabled(10) && !GameContext.levelCapUnlocked && level >= 45) {
         amount = 1;
         if (BaseForm.isPayEnabled(9) && GameContext.tripleExpUnlocked) {
            amount = 3;
         }
      }

      GameContext.addHintLine((new StringBuffer()).append("").append(amount).toString(), 4);
      int needed = expForLevel(level);

      while (needed <= exp + amount) {
         // The loop stops after 99 levels in one call and sets exp to the level 99 requirement.
         if (++levels >= 99) {
            base[18] = expForLevel(99);
            break;
         }

         amount -= needed - exp;
         exp = 0;
         needed = expForLevel(level + levels);
      }

      if (levels > 0) {
         base[18] = amount;
         // The level-up effect is created once and reused through change() on later level-ups.
         if (this.levelUp(levels)) {
            if (levelUpEffect == null) {
               levelUpEffect = Effect.create(55, this, false);
            }

            levelUpEffect.change(55, this, false);
         }
      } else {
         base[18] += amount;
      }

      this.refreshGold();
      return true;
   }

   /**
    * Raises the level and returns false if it was clamped at 99. Rewards roll only for the first
    * bracket the old level falls in: going from 8 to 22 rolls only the level 10 list. Each level
    * gained adds one skill point (base stat 22), and the stats are rebuilt for the job in base
    * stat 20.
    */
   public final boolean levelUp(int levels) {
      int[] base = this.stats.getBaseStats();
      int oldLevel = base[21];
      int newLevel = oldLevel + levels;
      if (oldLevel < 10) {
         if (newLevel >= 10) {
            GameContext.startRoll(level10Rewards, 5000);
         }
      } else if (oldLevel < 20) {
         if (newLevel >= 20) {
            GameContext.startRoll(level20Rewards, 5000);
         }
      } else if (oldLevel < 25) {
         if (newLevel >= 25) {
            GameContext.startRoll(level25Rewards, 5000);
         }
      } else if (oldLevel < 30) {
         if (newLevel >= 30) {
            GameContext.startRoll(level30Rewards, 5000);
         }
      } else if (oldLevel < 40 && newLevel >= 40) {
         GameContext.startRoll(level40Rewards, 5000);
      }

      base[21] += levels;
      // Reaching level 45 with pay option 10 on, the feature open and the cap not unlocked opens
      // external menu 10.
      if (BaseForm.isPayEnabled(10) && GameContext.featureOpen && !GameContext.levelCapUnlocked && base[21] >= 45) {
         GameContext.openExternalMenu(10);
      }

      if (base[21] > 99) {
         base[21] = 99;
         base[18] = expForLevel(99);
         return false;
      } else {
         base[22] += levels;
         HudWidget.startLevelUpTimer();
         this.applyStatsForLevel(base[20]);
         this.stats.recalcTotals();
         this.refreshStats();
         return true;
      }
   }

   /**
    * Spends one skill point to raise the skill's level by one, capped at its maximum. Returns
    * false when no points are left. Type 2 skills also make the stats refresh their skill bonuses.
    */
   public final boolean useItem(int skillId) {
      PlayerStats stats = this.stats;
      if (stats.getBaseStats()[22] <= 0) {
         return false;
      } else {
         byte[] state = stats.getSkillState(skillId);
         byte level = state[0];
         byte maxLevel = state[1];
         byte next;
         if ((next = (byte)(level + 1)) > maxLevel) {
            next = maxLevel;
         }

         stats.getBaseStats()[22]--;
         stats.getSkillLevels().put(new Integer(skillId), new byte[]{next, maxLevel});
         if (PlayerStats.getSkillData(skillId)[0] == 2) {
            stats.refreshSkills(true);
         }

         return true;
      }
   }

   /**
    * Refunds the levels of every learned skill except paired partner skills into skill points and
    * sets those levels to 0. It then clears every panel slot of type 2, since those skills may no
    * longer be usable.
    */
   public final void resetSkillPoints() {
      Hashtable levels = this.stats.getSkillLevels();
      int points = this.stats.getBaseStats()[22];
      Enumeration keys = levels.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         byte[] state = (byte[])levels.get(key);
         boolean isPartnerSkill = false;
         int count = PlayerStats.pairedSkills.length;
         int skillId = key.intValue();

         for(int i = 0; i < count; ++i) {
            int first = PlayerStats.pairedSkills[i][0];
            int second = PlayerStats.pairedSkills[i][1];
            if (skillId == first || skillId == second) {
               isPartnerSkill = true;
               break;
            }
         }

         if (!isPartnerSkill) {
            points += state[0];
            state[0] = 0;
         }
      }

      this.stats.getBaseStats()[22] = points;

      for(int slot = 0; slot < 6; ++slot) {
         int[] slotData;
         if ((slotData = GameContext.panelLayer.getSlot(slot))[0] == 2) {
            slotData[0] = -1;
            slotData[1] = -1;
         }
      }

   }

   public final void addSkillPoints(int amount) {
      int[] base = this.stats.getBaseStats();
      base[22] += amount;
   }

   /**
    * For each pair, sets the first skill to level 2 of 2 and gives the second skill the first
    * skill's level with a maximum of 2. The argument is not used.
    */
   public final void unlockAllSkills(byte unused) {
      Hashtable levels = this.stats.getSkillLevels();
      int count = PlayerStats.pairedSkills.length;

      for(int i = 0; i < count; ++i) {
         int first;
         if ((first = PlayerStats.pairedSkills[i][0]) > 0) {
            levels.put(new Integer(first), new byte[]{2, 2});
         }

         byte[] state = (byte[])levels.get(new Integer(first));
         int second;
         if ((second = PlayerStats.pairedSkills[i][1]) > 0) {
            levels.put(new Integer(second), new byte[]{state[0], 2});
         }
      }
   }

   /**
    * Rebuilds base stats 0 to 3 from the job table plus one point per level above 1. At level 10
    * the bonus is 9, so in the first group stat 0 becomes job[0] + 18 and the rest get +9. The
    * second group doubles stat 3 instead. Other job ids leave the stats unchanged.
    */
   private void applyStatsForLevel(int jobId) {
      int[] values = ((QuestStatus)this.stats).baseStats;
      short[] job = PlayerStats.getMcData(jobId);
      int bonus = values[21] - 1;
      switch (jobId) {
         case 0:
         case 1:
         case 5:
         case 9:
         case 17:
         case 33:
         case 65:
         case 129:
            values[1] = job[1] + bonus;
            values[0] = job[0] + (bonus << 1);
            values[2] = job[2] + bonus;
            values[3] = job[3] + bonus;
            break;
         case 2:
         case 1026:
         case 2050:
            values[1] = job[1] + bonus;
            values[0] = job[0] + bonus;
            values[2] = job[2] + bonus;
            values[3] = job[3] + (bonus << 1);
            break;
         default:
            break;
      }
   }

   /**
    * Changes to a new job when the level (job field 14), gold cost, required item count and an
    * empty equipment set all allow it. It pays the cost, copies the job's view, move speeds,
    * attack skill and stat indices, recalculates, and sets achievement 3 to 100.
    */
   public final boolean changeJob(int jobId) {
      QuestStatus status = (QuestStatus)this.stats;
      short[] job = PlayerStats.getMcData(jobId);
      int[] base = status.getBaseStats();
      // Job 129 at level 40 or higher is refused until the pay option unlocks it.
      if (jobId == 129 && base[21] >= 40) {
         if (BaseForm.isPayEnabled(4) && !GameContext.ultimateUnlocked) {
            GameContext.openExternalMenu(4);
            return false;
         }
      }

      short cost = job[15];
      short itemId = job[16];
      short itemCount = job[17];
      if (base[21] >= job[14] && (cost <= 0 || base[19] >= cost) && (itemId < 0 || itemCount <= 0 || ItemStorage.countItem(itemId) >= itemCount)) {
         int[] equipped = this.stats.equippedIds;
         boolean hasEquipment = false;

         // Any equipped slot blocks the change with a message; every entry in equippedIds must be
         // negative.
         for(int i = 0; i < equipped.length; ++i) {
            if (equipped[i] >= 0) {
               hasEquipment = true;
               break;
            }
         }

         if (hasEquipment) {
            GameContext.showMessage("身上还有装备，为了不影响转职，请全部脱下来！", 3000);
            return false;
         }

         base[19] -= cost;
         if (itemId >= 0 && itemCount > 0) {
            ItemStorage.removeItemCount(itemId, itemCount);
            TaskManager.onItemChange(itemId, itemCount, 2);
         }

         this.applyStatsForLevel(jobId);
         base[20] = jobId;
         base[15] = job[4];
         base[16] = job[9];
         base[13] = job[5];
         base[14] = job[6];
         base[23] = job[8];
         status.recalcTotals();
         this.refreshStats();
         this.setView(PlayerStats.getMcData(status.getBaseStats()[20])[4], null, -1);
         MainCharacter.setAchievementProgress(3, 100);
         return true;
      }

      GameContext.showMessage("条件不满足！", 3000);
      return false;
   }

   /**
    * Reports the invulnerable flag, which setAutoFight() uses as its on/off state.
    */
   public final boolean isAutoFight() {
      return this.invulnerable;
   }

   /**
    * Turning it on switches to job 129 at level 99 and fills every panel skill to its maximum
    * level. Turning it off returns to job 0 at level 1 with all skill levels zeroed, the first
    * skill of each pair at level 1 of 1, and empty panel slots.
    */
   public final void setAutoFight(boolean auto) {
      int[] base = this.stats.getBaseStats();
      Hashtable levels = this.stats.getSkillLevels();
      this.invulnerable = auto;
      if (auto) {
         short[] job = PlayerStats.getMcData(129);
         base[20] = 129;
         base[21] = 99;
         base[23] = job[8];
         this.applyStatsForLevel(base[20]);
         int panelSlot = 0;
         int[][] rows = this.stats.getPanelRows();
         int rowCount = rows.length;

         for(int row = 0; row < rowCount; ++row) {
            int colCount = rows[row].length;

            for(int col = 0; col < colCount; ++col) {
               int skillId;
               if ((skillId = rows[row][col]) > 0) {
                  byte[] state;
                  (state = (byte[])levels.get(new Integer(skillId)))[0] = state[1];
                  // Type 2 skills add their bonus through the stats. Other skills take the next
                  // panel slot, up to six.
                  if (PlayerStats.getSkillData(skillId)[0] == 2) {
                     this.stats.applySkillBonus(skillId, state[0]);
                  } else {
                     if (panelSlot < 6) {
                        GameContext.panelLayer.setSlot(panelSlot, 2, autoSkillSlots[panelSlot]);
                     }

                     ++panelSlot;
                  }
               }
            }
         }

         this.setView(PlayerStats.getMcData(this.stats.getBaseStats()[20])[4], null, -1);
         this.addRage(100);
      } else {
         base[21] = 1;
         base[20] = 0;
         this.applyStatsForLevel(base[20]);
         base[23] = PlayerStats.getMcData(0)[8];
         Enumeration states = levels.elements();

         while(states.hasMoreElements()) {
            ((byte[])states.nextElement())[0] = 0;
         }

         int count = PlayerStats.pairedSkills.length;

         for(int i = 0; i < count; ++i) {
            int first;
            if ((first = PlayerStats.pairedSkills[i][0]) > 0) {
               levels.put(new Integer(first), new byte[]{1, 1});
            }
         }

         this.stats.resetSkillBonus();
         GameContext.panelLayer.resetSlots();
         this.resetRage();
      }

      this.stats.recalcTotals();
      this.refreshStats();
   }

   /**
    * Exp needed to finish a level is 30 times the level squared plus 10 times the level. Level 1
    * needs 40, level 2 needs 140 and level 10 needs 3100. Negative levels need 0.
    */
   public static int expForLevel(int level) {
      return level < 0 ? 0 : level * 30 * level + level * 10;
   }

   public final int getLevel() {
      return this.stats.getBaseStats()[21];
   }

   /**
    * Uses the last bag slot found for the item id as medicine. Returns false when the item is not
    * held or cannot be used.
    */
   private boolean tryUseFromSlot(int itemId) {
      int slot;
      if ((slot = ItemStorage.findLastSlot(itemId)) >= 0) {
         return this.useMedicine(slot);
      } else {
         return false;
      }
   }

   /**
    * Drinks the potion in bag 2 at the given slot. It returns false while HP is negative, in move
    * state 11, or when the slot is empty, has count 0 or is not a type 2 item. HP and MP gains
    * come from bonus fields 10 and 11 parsed from the item's first string.
    */
   public final boolean useMedicine(int slot) {
      if (this.life >= 0 && this.moveFlag != 11) {
         DataReader[] bag;
         if ((bag = ItemStorage.bags[2]) == null) {
            return false;
         }
         DataReader item;
         if ((item = bag[slot]) == null) {
            return false;
         }
         int[] fields = item.getData();
         int itemId = fields[1];
         if (fields[2] <= 0) {
            return false;
         }
         if (ItemSprite.getAttributes(itemId)[0] != 2) {
            return false;
         }

         String[] strings = item.getStrings();
         int[] bonus = new int[24];
         this.stats.applyBonusString(bonus, strings[0], null);
         int hpGain = bonus[10];
         int mpGain = bonus[11];
         int maxHp = this.getSpeed();
         int maxMp = this.getAccuracy();
         boolean hpUsed = false;
         boolean mpUsed = false;
         // The cooldown blocks only potions that restore HP and no MP. Potions that restore mana
         // ignore it.
         if (medicineCooldown > 0 && hpGain > 0 && mpGain <= 0) {
            if (Device.popupMode) {
               GameContext.showMessage("药品使用冷却中！", 1000);
               GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
            } else {
               GameContext.addHintLine("药品使用冷却中！", 0);
            }

            return false;
         }

         if (this.life < maxHp && hpGain > 0) {
            this.life += hpGain;
            if (this.life > maxHp) {
               this.life = maxHp;
            }

            this.afterDamage();
            hpUsed = true;
            // A pure HP potion starts a 10 second cooldown, unless a mana regeneration is running
            // and already drives the same counter.
            if (mpGain <= 0 && !mpRegenActive) {
               medicineCooldown = 10000;
            }
         }

         if (this.extraCount < maxMp && mpGain > 0) {
            if (!mpRegenActive) {
               // mana is restored over time in update()
               mpRegenTotal = mpGain;
               // The gain is spread over ten one-second steps. A 200 MP potion gives 20 per step,
               // applied in onRender(). A second mana potion while regeneration runs is applied at
               // once instead.
               mpRegenStep = mpGain * 1000 / 10000;
               mpRegenActive = true;
               mpRegenTicks = 0;
               medicineCooldown = 10000;
            } else {
               this.extraCount += mpGain;
               if (this.extraCount > maxMp) {
                  this.extraCount = maxMp;
               }

               this.refreshMp();
            }

            mpUsed = true;
         }

         // One potion is used up only when HP or MP actually rose. With both full it only shows a
         // message but still returns true.
         if (!hpUsed && !mpUsed) {
            if (Device.popupMode) {
               GameContext.showMessage("血量/蓝量已满！", 1000);
               GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
            } else {
               GameContext.addHintLine("血量/蓝量已满！", 0);
            }
         } else {
            ItemStorage.removeFromBag(2, 1, slot);
         }

         return true;
      }

      return false;
   }

   /**
    * Uses item 2015 from bag 4 to return to the saved stage. It is refused in any chapter and
    * stage listed in noReturnStages, when the count is 0, or when the item type is not 4.
    */
   public final boolean useReturnScroll(int slot) {
      DataReader[] bag;
      if ((bag = ItemStorage.bags[4]) == null) {
         return false;
      }
      DataReader item;
      if ((item = bag[slot]) == null) {
         return false;
      }
      int[] fields = item.getData();
      int itemId = fields[1];
      int count = fields[2];
      if (itemId != 2015) {
         return false;
      }

      int stageCount = noReturnStages.length;
      boolean allowed = true;

      for(int i = 0; i < stageCount; ++i) {
         int chapter = noReturnStages[i][0];
         int stage = noReturnStages[i][1];
         if (GameContext.getChapterId() == chapter && GameContext.getStageId() == stage) {
            allowed = false;
            break;
         }
      }

      if (!allowed) {
         GameContext.showTextPopupInstance("暂时无法使用回城卷轴！");
         return false;
      } else if (count <= 0) {
         return false;
      } else if (ItemSprite.getAttributes(itemId)[0] != 4) {
         return false;
      } else {
         ItemStorage.removeFromBag(4, 1, slot);
         GameContext.enterSavedStage();
         return true;
      }
   }

   /**
    * Equips the item at the given bag slot if the total stats 20 and 21 allow it. It updates the
    * frame value for the item's attribute 6 slot, moves the item between the old and new equipment
    * slots, counts set pieces and recalculates equipment.
    */
   public final void equipSlot(int slot) {
      if (slot < 0) {
         return;
      }

      int itemId;
      if (!ItemSprite.canUse(itemId = ItemStorage.getBagSlot(0, slot).getInt(1), this.stats.getTotalStats()[20], this.stats.getTotalStats()[21])) {
         GameContext.showMessage("条件不满足!", 1500);
         return;
      }

      int[] attrs;
      int statIndex;
      if ((statIndex = (attrs = ItemSprite.getAttributes(itemId))[6]) >= 0 && statIndex < 8) {
         this.setFrameValue(statIndex, attrs[3]);
      }

      // Index 6 is the slot that also controls the idle delay, through attribute 7 of the item.
      if (statIndex == 6) {
         applyIdleDelay(itemId);
      }

      int slotType = ItemSprite.getSlotType(itemId);
      // The item in the slot of the same type is unequipped before this slot's index is recorded.
      ItemStorage.unequipAndEquip(this.stats.equippedIds[slotType], slot);
      this.stats.equippedIds[slotType] = slot;
      switch (slotType) {
         case 0: {
            int attrId;
            if ((attrId = ItemSprite.getAttributes(itemId)[16]) > 0) {
               String[] itemAttrs = ItemSprite.getItemAttrs(attrId);
               Integer.valueOf(itemAttrs[2]).intValue();
            }
            break;
         }
         case 4: {
            int attrId;
            if ((attrId = ItemSprite.getAttributes(itemId)[16]) > 0) {
               String[] itemAttrs = ItemSprite.getItemAttrs(attrId);
               Integer.valueOf(itemAttrs[2]).intValue();
            }
            break;
         }
         default:
            break;
      }

      if (PlayerStats.isSetItem(itemId)) {
         this.stats.updateSetCount(itemId, true);
      }

      this.stats.recalcEquipment(true);
   }

   /**
    * Removes the item at the given bag slot. It restores the job's default frame value for the
    * item's slot, recalculates equipment, then shifts current HP and MP by the change in their
    * maximums. For example, losing 50 max HP from a character at 30 HP leaves it at 1, never
    * lower.
    */
   public final void unequipSlot(int slot) {
      int itemId = ItemStorage.getBagSlot(0, slot).getInt(1);
      int statIndex;
      // The value returned by getPrice() is used here as the frame slot index and is compared with
      // 6 like attribute 6 in equipSlot().
      if ((statIndex = ItemSprite.getPrice(itemId)) > 0) {
         short viewId = PlayerStats.getMcData(this.stats.getBaseStats()[20])[4];
         short[] charData = CharViewConfig.getCharData(viewId);
         this.setFrameValue(statIndex, charData[statIndex + 3]);
         if (statIndex == 6) {
            BattleActor.loadTimerConfig(this.stats.getTotalStats()[20]);
         }
      }

      int slotType = ItemSprite.getSlotType(itemId);
      ItemStorage.unequip(this.stats.equippedIds[slotType]);
      // The totals array is read again after recalcEquipment(), which relies on getTotalStats()
      // returning an array updated in place.
      int[] totals = this.stats.getTotalStats();
      int oldMaxHp = totals[10];
      int oldMaxMp = totals[11];
      this.stats.equippedIds[slotType] = -1;
      if (PlayerStats.isSetItem(itemId)) {
         this.stats.updateSetCount(itemId, false);
      }

      this.stats.recalcEquipment(true);
      int newMaxHp = totals[10];
      int newMaxMp = totals[11];
      if (oldMaxHp != newMaxHp) {
         this.life = Math.max(1, this.life + newMaxHp - oldMaxHp);
      }

      if (oldMaxMp != newMaxMp) {
         this.extraCount = Math.max(0, this.extraCount + newMaxMp - oldMaxMp);
      }

   }

   /**
    * Handles dispatcher events and returns whether the event was consumed. Type 2 is key input,
    * type 4 goes to handleEvent(), type 6 is an incoming attack and type 7 is a task or item
    * command. Nothing is handled before start() has set status 16.
    */
   public final boolean accept(MessageDispatcher event) {
      if (!this.hasStatus(16)) {
         return false;
      }

      boolean handled = false;
      int[] args = event.getArgs();
      switch (event.getType()) {
         case 2: {
            // In the opening stage only direction presses move the character, and a release in
            // state 3 returns it to idle. The event is always consumed.
            if (GameContext.isOpeningStage()) {
               int mode;
               switch (mode = this.moveFlag) {
                  case 1:
                  case 3: {
                     int key;
                     if (args[0] == 1 && ((key = args[1]) & 0x551e) != 0) {
                        this.moveByKey(key);
                     }

                     if (mode == 3 && args[0] == 0) {
                        this.setMoveFlag(1);
                     }
                     break;
                  }
                  default:
                     break;
               }

               handled = true;
               break;
            }

            boolean consumed;
            if (this.hasStatus(64)) {
               consumed = false;
            } else {
               boolean result = true;
               if (args == null) {
                  consumed = false;
               } else {
                  int key;
                  // Keys with bits 0xc0000 are left for other listeners. While music plays and the
                  // QTE is unfinished, every key is swallowed.
                  if (((key = args[1]) & 0xc0000) != 0) {
                     consumed = false;
                  } else if (GameContext.musicPlayer.isPlaying() && !QteScreen.finished) {
                     consumed = true;
                  } else {
                     // 0x551e: direction keys
                     if ((key & 0x551e) != 0) {
                        // args[0] is 1 for press and 0 for release. Releasing a key that overlaps
                        // the held key clears the held key.
                        if (args[0] == 0) {
                           this.setKey(key, false);
                           if ((this.heldKey & key) != 0) {
                              this.heldKey = 0;
                           }
                        } else if (args[0] == 1) {
                           this.setKey(key, true);
                           this.heldKey = key;
                        }
                     }

                     int mode;
                     switch (mode = this.moveFlag) {
                        case 1:
                        case 3:
                           if (args[0] == 1) {
                              // a second tap of the same direction starts a dash
                              if (this.doubleTapTimer > 0L && (this.lastTapKey & key) != 0) {
                                 this.dashKey = key;
                                 // These four masks map to negative Y, positive Y, negative X and
                                 // positive X velocity. The same mapping is used in moveByKey(),
                                 // setMoveFlag(17) and handleFrameEvent().
                                 if ((key & 0x102) != 0) {
                                    this.velocityY = -1;
                                    this.velocityX = 0;
                                 } else if ((key & 0x4004) != 0) {
                                    this.velocityY = 1;
                                    this.velocityX = 0;
                                 } else if ((key & 0x408) != 0) {
                                    this.velocityX = -1;
                                    this.velocityY = 0;
                                 } else if ((key & 0x1010) != 0) {
                                    this.velocityX = 1;
                                    this.velocityY = 0;
                                 }

                                 this.setFacingMask(key);
                                 this.setMoveFlag(5);
                              } else {
                                 if ((key & 0x551e) != 0) {
                                    this.doubleTapTimer = 500L;
                                    this.lastTapKey = key;
                                    this.moveByKey(key);
                                 } else if ((key & 0x3a280) != 0) {
                                    int[] slotData;
                                    if ((slotData = GameContext.panelLayer.getSlotForFlags(key))[0] == 1) {
                                       this.tryUseFromSlot(slotData[1]);
                                    } else if (slotData[0] == 2) {
                                       this.useSkillSlot(slotData, key);
                                    }
                                 } else if ((key & 0x820) != 0) {
                                    // The attack key first turns the character toward the nearest
                                    // enemy when one is in range, then casts the job's attack
                                    // skill from total stat 23.
                                    if (nearestEnemyKey > 0) {
                                       this.moveByKey(nearestEnemyKey);
                                    }

                                    this.castSkill(this.stats.getTotalStats()[23]);
                                    this.attackHeld = true;
                                    // result is false after an attack, so the event is not marked
                                    // consumed and other listeners still see it.
                                    result = false;
                                 } else if ((key & 0x40) != 0) {
                                    // The partner skill needs a partner (set from the friend
                                    // panel) and full rage. Casting it plays its sound, shows the
                                    // rage effect and empties rage.
                                    if (this.partnerSkillId > 0) {
                                       if (this.rage >= 100) {
                                          this.castSkill(this.partnerSkillId);
                                          short soundId;
                                          if ((soundId = PlayerStats.getSkillData(this.partnerSkillId)[22]) > 0) {
                                             GameContext.queueUnit(soundId, 0, true);
                                          }

                                          rageEffectActive = true;
                                          if (rageEffect != null) {
                                             rageEffect.play(30);
                                          }

                                          this.resetRage();
                                       } else {
                                          GameContext.addHintLine("\\1怒气未满！\\0", 0);
                                          GameContext.addHintLine(new StringBuffer().append("当前怒气：\\2").append(this.rage).append("\\0%").toString(), 0);
                                       }
                                    } else {
                                       GameContext.addHintLine("\\1请先开启队友！\\0", 0);
                                    }
                                 }

                                 // Any of the branches above that set pendingAction moves the
                                 // character into the casting state 6.
                                 if (this.pendingAction != null) {
                                    this.setMoveFlag(6);
                                 }
                              }
                           }

                           if (mode == 3 && args[0] == 0) {
                              this.moveByKey(this.keyMask);
                           }
                           break;
                        case 6:
                           if (args[0] == 1) {
                              // During a cast, once an attack is held, a direction press cancels
                              // the cast, clears the chain and starts walking.
                              if (this.attackHeld && (key & 0x551e) != 0) {
                                 this.doubleTapTimer = 500L;
                                 this.lastTapKey = key;
                                 this.moveByKey(key);
                                 this.pendingAction = null;
                                 this.resetCombat();
                                 this.attackHeld = false;
                                 break;
                              }

                              int[] slotData = GameContext.panelLayer.getSlotForFlags(key);
                              if ((key & 0x3a280) != 0) {
                                 this.attackHeld = false;
                                 this.skillHeld = false;
                                 if (slotData[0] == 1) {
                                    this.tryUseFromSlot(slotData[1]);
                                    break;
                                 }

                                 // A skill slot interrupts a cast only when state2 is 4, which
                                 // setMoveFlag(6) loads from skill data field 18.
                                 if (slotData[0] == 2 && this.state2 == 4) {
                                    this.useSkillSlot(slotData, key);
                                 }
                                 break;
                              }

                              // Pressing the chain key while buff 0 is active queues nextSkillId.
                              // onRender() starts it when the current animation ends.
                              if ((key & this.nextSkillKey) != 0 && this.nextSkillId > 0 && this.stats.isBuffActive(0)) {
                                 this.chainRequested = true;
                                 if ((key & 0x820) != 0 && nearestEnemyKey > 0) {
                                    faceEnemyOnChain = true;
                                 }
                              }
                           }
                           break;
                        default:
                           break;
                     }

                     consumed = result;
                  }
               }
            }

            handled = consumed;
            break;
         }
         case 4:
            handled = this.handleEvent(args);
            break;
         case 6: {
            if (args != null) {
               switch (args[0]) {
                  case 1:
                     // Only attack events of subtype 2 are applied, and not while dead, locked or
                     // invincible. They are never consumed.
                     if (args[1] == 2 && !this.isDead() && !inputLocked && invincibleTime <= 0L) {
                        this.performAttack(args);
                     }
                     break;
                  default:
                     break;
               }
            }

            handled = false;
            break;
         }
         case 7: {
            int[] command;
            switch ((command = event.getArgs())[0]) {
               case 1: {
                  QuestStatus status = (QuestStatus)this.stats;
                  // Command 1 moves a task to state flag and assigns it to npcId. A task already
                  // in state 4 is not changed.
                  short taskId = (short)command[1];
                  byte flag = (byte)command[2];
                  byte npcId = (byte)command[3];
                  new StringBuffer().append(" CMD处理命令：").append(taskId).append(" 转成flag：").append(flag).append(" 给npc：").append(npcId);
                  short[] task;
                  if ((task = TaskManager.getTask(taskId))[14] != flag) {
                     if (task[14] == 4) {
                        new StringBuffer().append("任务：").append(taskId).append(" 已经被完成，无法接受");
                        break;
                     }

                     // States 4 and 0 detach the task from any NPC, and state 4 also queues unit
                     // 100.
                     if (flag == 4 || flag == 0) {
                        npcId = -1;
                        if (flag == 4) {
                           GameContext.queueUnit(100, 2, false);
                        }
                     }

                     task[14] = (short)flag;
                     task[15] = (short)npcId;
                     TaskManager.addNpcTask(npcId, taskId);
                     switch (flag) {
                        case 2: {
                           short itemId = task[5];
                           short itemCount = task[6];
                           if (itemId != -1 && ItemStorage.addItem(ItemSprite.createItemIcon(itemId, itemCount, null))) {
                              TaskManager.onItemChange(itemId, itemCount, 1);
                           }

                           short goalType;
                           // In state 2, a task with no goal type is moved straight to state 3.
                           // Goal type 1 reports the current count of the goal item.
                           if ((goalType = task[8]) <= 0) {
                              task[14] = 3;
                              break;
                           }

                           if (goalType == 1) {
                              TaskManager.onItemChange(task[9], task[10], 4);
                           }
                           break;
                        }
                        case 4: {
                           // Completing a task gives 100 exp per point in task field 13 and gold
                           // from field 12. Goal type 1 removes the goal items, and goal type 2
                           // resets field 16.
                           if ((task[3] & 2) != 0 && task[3] != 3) {
                              task[14] = 1;
                           }

                           short exp;
                           if ((exp = task[13]) > 0) {
                              status.owner.addExp(exp * 100);
                           }

                           short gold;
                           if ((gold = task[12]) > 0) {
                              status.owner.addGold(gold);
                           }

                           short goalType;
                           if ((goalType = task[8]) == 2) {
                              task[16] = 0;
                              break;
                           }

                           if (goalType == 1) {
                              short goalItem = task[9];
                              TaskManager.onItemChange(goalItem, task[10], 2);
                              ItemStorage.removeItemCount(goalItem, task[10]);
                           }
                           break;
                        }
                        default:
                           break;
                     }

                     TaskManager.refreshHints();
                     if (flag == 4) {
                        short type = TaskManager.getTask(taskId)[3];
                        // Achievement 3 becomes the percentage of tasks of this type in the
                        // counted state. For example, 3 of 12 gives 25.
                        setAchievementProgress(3, TaskManager.countTasksInState(type) * 100 / TaskManager.getCountByType(type));
                     }
                  }
                  break;
               }
               case 2: {
                  int itemId = command[1];
                  int count = command[2];
                  if (ItemStorage.addItem(ItemSprite.createItemIcon(itemId, count, null))) {
                     TaskManager.onItemChange(itemId, count, 1);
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

      // Any handled event while the QTE is finished and still showing stops the battle layer.
      if (QteScreen.finished && QteScreen.showing && handled) {
         GameContext.battleLayer.stop();
      }

      return handled;
   }

   public final void releaseKeys() {
      this.keyMask = 0;
      if (this.moveFlag == 3) {
         this.setMoveFlag(1);
      }
   }

   /**
    * Clears held keys, movement and knockback, removes the buff tied to state 12 or 17 if that is
    * the current state, and returns to idle unless dead.
    */
   public final void resetAttackState() {
      this.heldKey = 0;
      this.keyMask = 0;
      this.dirX = 0;
      this.state = 0;
      this.pendingCost = 0;
      this.clearSlide();
      switch (this.moveFlag) {
         case 12:
            this.stats.removeBuff(3);
            break;
         case 17:
            this.stats.removeBuff(2);
            break;
         default:
            break;
      }

      if (!this.isDead()) {
         this.setMoveFlag(1);
      }
   }

   private void setDefaultFlags() {
      this.stats.deactivateBuff(24, true);
      this.stats.deactivateBuff(15, true);
      this.stats.deactivateBuff(16, true);
      this.stats.deactivateBuff(1, true);
      this.stats.deactivateBuff(4, true);
      this.stats.deactivateBuff(5, true);
   }

   /**
    * Clears all input, dash, combo and effect state, and clears status 16, which stops drawing and
    * input until start() sets it again. Every skill object is switched to state 8.
    */
   public final void resetForRespawn() {
      this.resetCombat();
      this.lastTapKey = 0;
      this.doubleTapTimer = 0L;
      this.dashTimer = 0L;
      this.dashKey = 0;
      this.keyMask = 1;
      this.pendingAction = null;
      this.setStatus(16, false);
      this.resetAttackState();
      this.setDefaultFlags();
      comboCount = 0;
      damageBonus = 0;
      comboTimer = 0;
      this.clearEffectTimers();
      if (this.skillMaps != null) {
         for (int layer = 1; layer >= 0; layer--) {
            Enumeration elems = this.skillMaps[layer].elements();

            while (elems.hasMoreElements()) {
               SkillObject skill;
               if ((skill = (SkillObject)elems.nextElement()) != null) {
                  skill.setMoveFlag(8);
               }
            }
         }
      }
   }

   /**
    * Selects the skill to cast next. Ids up to 20 are looked up in table 0 and others in table 1.
    * A missing skill is created and cached so later casts reuse it.
    */
   private void castSkill(int skillId) {
      int layer = 1;
      if (skillId <= 20) {
         layer = 0;
      }

      this.pendingAction = (SkillObject)this.skillMaps[layer].get(new Integer(skillId));
      if (this.pendingAction == null) {
         new StringBuffer().append("!!!!!@@@@普通技能 skillID:").append(skillId).append(" 没有初始化到!!!!");
         this.pendingAction = SkillObject.create(skillId, this, this.target, this.camp, false);
         this.skillMaps[layer].put(new Integer(skillId), this.pendingAction);
      }

      this.pendingAction.setup(this, this.target);
   }

   /**
    * Casts the skill in a panel slot after its checks pass. It needs a target unless the target
    * type is 3, mana of base cost plus 20 per level (cost 30 at level 2 is 70), and a zero
    * cooldown for the pressed key's slot. On success it pays the mana unless auto fight is on and
    * starts the slot cooldown of field 11 seconds.
    */
   private void useSkillSlot(int[] slotData, int key) {
      int skillId = slotData[1];
      short[] data = PlayerStats.getSkillData(skillId);
      short soundId = data[22];
      byte level = this.stats.getSkillState(skillId)[0];
      short baseCost = data[10];
      int cooldown = data[11] * 1000;
      boolean ready;
      checks: {
         if (data[15] != 3 && this.target == null) {
            GameContext.showMessage("没有目标！", 3000);
            ready = false;
         } else {
            int cost;
            manaCheck: {
               if ((cost = baseCost + level * 20) > this.extraCount) {
                  // Potions are tried only when the cost fits within maximum mana. A successful
                  // drink keeps the same index, so that potion is tried again until mana covers
                  // the cost or a call fails.
                  if (cost <= this.getAccuracy()) {
                     // drink mana potions until the cost is covered
                     int count = mpPotionIds.length;
                     int index = 0;
                     boolean restored;
                     while (true) {
                        if (index >= count) {
                           restored = false;
                           break;
                        }

                        if (!this.tryUseFromSlot(mpPotionIds[index])) {
                           index++;
                           continue;
                        }

                        if (this.extraCount >= cost) {
                           restored = true;
                           break;
                        }
                     }

                     if (restored) {
                        break manaCheck;
                     }
                  }

                  GameContext.addHintLine("蓝不够！", 0);
                  ready = false;
                  break checks;
               }
            }

            int[] keySlot;
            if ((keySlot = GameContext.panelLayer.getSlotForFlags(key))[2] > 0) {
               GameContext.addHintLine("技能冷却中！", 0);
               ready = false;
            } else {
               if (!this.invulnerable) {
                  this.extraCount -= cost;
                  this.refreshMp();
               }

               keySlot[2] = cooldown;
               ready = true;
            }
         }
      }

      if (ready) {
         if (soundId > 0) {
            GameContext.queueUnit(soundId, 0, true);
         }

         this.state2 = 0;
         BattleActor skillTarget = null;
         if (data[15] != 3) {
            skillTarget = this.target;
         }

         int layer = 1;
         // Lower-layer placement follows the same height test as start(), and ids up to 20 always
         // go in table 0.
         if (GameEngine.intToFixed(data[9]) < this.getZ() || skillId <= 20) {
            layer = 0;
         }

         this.pendingAction = (SkillObject)this.skillMaps[layer].get(new Integer(skillId));
         if (this.pendingAction == null) {
            new StringBuffer().append("skillID:").append(skillId).append(" 没有初始化到!!!!");
            SkillObject created;
            this.pendingAction = created = SkillObject.create(skillId, this, skillTarget, this.camp, false);
            this.skillMaps[layer].put(new Integer(skillId), created);
            created.setup(this, skillTarget);
         } else {
            this.pendingAction.setup(this, skillTarget);
         }

         // While already casting, the new skill replaces the current one and state 6 is entered
         // again, which reloads its chain data.
         if (this.moveFlag == 6) {
            this.clearSlide();
            if (this.pendingAction != null) {
               this.setMoveFlag(6);
            }
         }
      }
   }

   /**
    * Starts walking in the key's direction, or the held direction if one exists. A key without
    * direction bits makes the character idle.
    */
   private void moveByKey(int key) {
      if ((key & 0x551e) == 0) {
         this.setMoveFlag(1);
         return;
      }

      if ((this.heldKey & 0x551e) != 0) {
         key = this.heldKey;
      }

      if ((key & 0x102) != 0) {
         this.velocityY = -1;
         this.velocityX = 0;
      } else if ((key & 0x4004) != 0) {
         this.velocityY = 1;
         this.velocityX = 0;
      } else if ((key & 0x408) != 0) {
         this.velocityX = -1;
         this.velocityY = 0;
      } else if ((key & 0x1010) != 0) {
         this.velocityX = 1;
         this.velocityY = 0;
      }

      this.setFacingMask(key);
      this.setMoveFlag(3);
   }

   /**
    * Drops any queued chain and removes the buff that allows chaining.
    */
   protected final void resetCombat() {
      this.chainRequested = false;
      this.stats.removeBuff(0);
      this.nextSkillId = 0;
      this.nextSkillKey = 1;
   }

   /**
    * Picks the animation for a state and plays it at the action index plus the facing base.
    * Casting uses the skill's action (field 13) or 9, looping once when field 16 is negative, and
    * states 14 to 17 always use 25. Other states change the animation only when the state or the
    * facing has changed since the last call.
    */
   public final void updateAnimation(int state) {
      int base = this.getFacing();
      short action = -1;
      int loop = -1;
      switch (state) {
         case 6: {
            short[] data = this.pendingAction.getData();
            action = 9;
            short skillAction;
            if ((skillAction = data[13]) >= 0) {
               action = skillAction;
               if (data[16] < 0) {
                  loop = 1;
               }
            }
            break;
         }
         case 14:
            action = 25;
            break;
         case 15:
            action = 25;
            break;
         case 16:
            action = 25;
            break;
         case 17:
            action = 25;
            break;
         default:
            break;
      }

      if (this.moveFlag != state || this.pendingX != this.facingMask) {
         switch (state) {
            case 1:
               if (GameContext.isOpeningStage()) {
                  action = 1;
                  break;
               }
               action = 1;
               break;
            case 3:
               if (GameContext.isOpeningStage()) {
                  action = 5;
                  break;
               }
               action = 5;
               break;
            case 4:
               action = 29;
               loop = 1;
               break;
            case 5:
               action = 69;
               break;
            case 11:
               action = 33;
               break;
            case 12:
               action = 25;
               loop = 1;
               break;
            case 13:
               action = 25;
               break;
            default:
               break;
         }
      }

      if (action >= 0) {
         this.setFrameIndex(action + base, loop);
      }

      this.pendingX = this.facingMask;
   }

   /**
    * Switches the movement state and sets its speeds. state feeds X movement and dirX feeds Y
    * movement in onRender(). Vertical speed is 80% of the stat, so a walk speed of 10 moves 10
    * horizontally or 8 vertically.
    */
   public final void setMoveFlag(int state) {
      int oldMode;
      // pendingY records the key mask seen at the last switch, so entering the same state with
      // different keys still runs the reset.
      if ((oldMode = this.moveFlag) != state || this.pendingY != this.keyMask) {
         switch (state) {
            case 1: {
               this.keyMask = 0;
               this.dirX = 0;
               this.state = 0;
               new StringBuffer().append("从状态：").append(oldMode).append(" 转到quit！");
               this.clearSlide();
               this.attackHeld = false;
               this.skillHeld = false;
               break;
            }
            case 3:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
               this.clearSlide();
               this.attackHeld = false;
               this.skillHeld = false;
               break;
            case 4:
               this.resetAttackState();
               break;
            default:
               break;
         }
      }

      this.updateAnimation(state);
      super.setMoveFlag(state);
      this.pendingY = this.keyMask;
      this.dirX = 0;
      this.state = 0;
      QuestStatus status = (QuestStatus)this.stats;
      int[] totals = status.getTotalStats();
      switch (state) {
         case 1:
            return;
         case 3: {
            int speed = totals[13];
            if (this.velocityY != 0) {
               this.dirX = speed * 80 / 100;
            }

            if (this.velocityX != 0) {
               this.state = speed;
               return;
            }
            break;
         }
         case 5: {
            this.doubleTapTimer = 0L;
            this.lastTapKey = 0;
            // A dash lasts the time in job field 7 and uses total stat 14 as its speed. Horizontal
            // speed applies only when the dash key is horizontal.
            this.dashTimer = PlayerStats.getMcData(totals[20])[7];
            int speed = totals[14];
            if (this.velocityY != 0) {
               this.dirX = speed * 80 / 100;
            }

            if ((this.dashKey & 0x1418) != 0) {
               this.state = speed;
               return;
            }
            break;
         }
         case 6: {
            // Casting loads state2 from skill field 18 and the chain skill and key from fields 20
            // and 21, and opens the chain window by activating buff 0.
            short[] data = this.pendingAction.getData();
            this.state2 = data[18];
            this.nextSkillId = data[20];
            if (this.nextSkillId >= 0) {
               status.tryActivate(0, this.nextSkillId, null, -1);
               this.nextSkillKey = data[21];
               this.chainRequested = false;
            }

            new StringBuffer().append("技能施法，m_nextSkillID：").append(this.nextSkillId).append(" m_nextSkillKey:").append(this.nextSkillKey);
            return;
         }
         case 11:
            GameContext.showToast(90, GameContext.gameData.id);
            return;
         case 17:
            // State 17 takes its knockback speed from buff 2 and moves along the facing it was hit
            // from.
            this.pendingCost = status.buffs[2][2];
            if ((this.hitFacingMask & 0x102) != 0) {
               this.velocityY = -1;
               this.velocityX = 0;
               return;
            }

            if ((this.hitFacingMask & 0x4004) != 0) {
               this.velocityY = 1;
               this.velocityX = 0;
               return;
            }

            if ((this.hitFacingMask & 0x408) != 0) {
               this.velocityX = -1;
               this.velocityY = 0;
               return;
            }

            if ((this.hitFacingMask & 0x1010) != 0) {
               this.velocityX = 1;
               this.velocityY = 0;
               return;
            }
            break;
         default:
            this.state = 0;
            this.dirX = 0;
            break;
      }
   }

   /**
    * Per-frame update. It counts down panel cooldowns, checks achievements, applies mana
    * regeneration and invincibility, updates the target, combo and auto-aim key, advances skills,
    * runs the current state, and finally moves the character.
    */
   public final void onRender() {
      if (!this.hasStatus(16)) {
         return;
      }

      GameContext.panelLayer.decrementCooldowns();
      // Achievements are checked once a second and only while no music plays.
      if (!GameContext.musicPlayer.isPlaying() && achievementPending) {
         if (achievementTimer >= 0) {
            achievementTimer -= GameEngine.elapsedMillis;
         } else {
            achievementTimer = 1000;
            int noticeId = -1;

            for (int i = 0; i < 5; i++) {
               int progress = achievementProgress[i];
               switch (i) {
                  case 0:
                     // Achievement 0 shows a milestone notice for its progress bracket. At 100 it
                     // is marked done and sends event 2130, otherwise it sends event 3068.
                     if (!achievementDone[0] && firstAchievementPending) {
                        firstAchievementPending = false;
                        achievementPending = false;
                        if (progress >= 10 && progress < 25) {
                           noticeId = 715;
                        } else if (progress >= 20 && progress < 50) {
                           noticeId = 716;
                        } else if (progress >= 50 && progress < 75) {
                           noticeId = 717;
                        } else if (progress >= 75 && progress < 90) {
                           noticeId = 718;
                        } else if (progress >= 90 && progress < 100) {
                           noticeId = 719;
                        } else if (progress >= 100) {
                           noticeId = 710;
                           achievementDone[0] = true;
                        }

                        GameContext.queuePopupRequest(new int[]{41, noticeId, -1, -1, 1});
                        if (progress >= 100) {
                           sendEvent(2130, 1, null);
                           break;
                        }

                        sendAchievement(1);
                     }
                     break;
                  case 1:
                     if (progress >= 100 && !achievementDone[1]) {
                        achievementPending = false;
                        achievementDone[1] = true;
                        noticeId = 711;
                        GameContext.queuePopupRequest(new int[]{41, 711, -1, -1, 1});
                        sendEvent(2230, 1, null);
                     }
                     break;
                  case 2:
                     if (progress >= 100 && !achievementDone[2]) {
                        achievementPending = false;
                        achievementDone[2] = true;
                        noticeId = 712;
                        GameContext.queuePopupRequest(new int[]{41, 712, -1, -1, 1});
                        sendEvent(2330, 1, null);
                     }
                     break;
                  case 3:
                     if (progress >= 100 && !achievementDone[3]) {
                        achievementPending = false;
                        achievementDone[3] = true;
                        noticeId = 713;
                        GameContext.queuePopupRequest(new int[]{41, 713, -1, -1, 1});
                        sendEvent(2430, 1, null);
                     }
                     break;
                  case 4:
                     if (progress >= 100 && !achievementDone[4]) {
                        achievementPending = false;
                        achievementDone[4] = true;
                        noticeId = 714;
                        GameContext.queuePopupRequest(new int[]{41, 714, -1, -1, 1});
                        sendEvent(2530, 1, null);
                     }
                     break;
                  default:
                     break;
               }
            }
         }
      }

      if (mpRegenActive && mpRegenTotal > 0) {
         int elapsedRegen;
         // Regeneration progress is 10000 minus medicineCooldown, so it advances only as that
         // counter falls. One step is applied at each full second, including one at once at 0.
         // Everything is cleared once progress reaches 10000.
         if ((elapsedRegen = 10000 - medicineCooldown) >= mpRegenTicks * 1000) {
            mpRegenTicks++;
            int maxMp = this.getAccuracy();
            if (this.extraCount < maxMp) {
               this.extraCount += mpRegenStep;
               if (this.extraCount > maxMp) {
                  this.extraCount = maxMp;
               }

               this.refreshMp();
            }
         }

         if (elapsedRegen >= 10000) {
            mpRegenTotal = 0;
            mpRegenStep = 0;
            mpRegenTicks = 0;
            medicineCooldown = 0;
            mpRegenActive = false;
         }
      }

      if (invincibleTime > 0L) {
         invincibleTime -= (long)GameEngine.elapsedMillis;
         // Every third frame only commits rendering instead of running the full actor update,
         // matching the frames draw() skips.
         if (++blinkCounter % 3 == 0) {
            this.commitRender();
         } else {
            super.onRender();
         }
      } else {
         super.onRender();
      }

      if (levelUpEffect != null) {
         levelUpEffect.onRender();
      }

      if (this.hasStatus(64)) {
         return;
      }

      if (!this.isDead()) {
         this.findTarget();
         Effect numberEffect = comboNumberEffect;
         Effect labelEffect = comboLabelEffect;
         if (comboTimer > 0 && numberEffect != null && labelEffect != null) {
            int remaining = comboTimer - GameEngine.elapsedMillis;
            comboTimer = remaining;
            if (remaining > 0) {
               numberEffect.onRender();
               labelEffect.onRender();
            } else {
               comboTimer = 0;
               comboCount = 0;
               damageBonus = 0;
            }
         }

         // remember the direction key pointing at the nearest enemy in range
         int nearest = autoAimRange;
         int key = -1;
         int x = this.getTileX();
         int y = this.getTileY();
         Enemy enemy;
         // Monsters are scanned until the first empty entry, at most 15. An enemy is nearer when
         // its scaled distance from lookupScaled is smaller.
         for (int i = 0; i < 15 && (enemy = (Enemy)GameContext.monsters[i]) != null; i++) {
            if (!enemy.isDead()) {
               int enemyX = enemy.getTileX();
               int enemyY = enemy.getTileY();
               int dx;
               int dy;
               if (GameEngine.absValue(dx = x - enemyX) <= autoAimRange && GameEngine.absValue(dy = y - enemyY) <= autoAimRange) {
                  int distance = GameEngine.lookupScaled(dy * dy + dx * dx);
                  if (nearest > distance) {
                     nearest = distance;
                     // The key points toward the enemy along its larger axis. An enemy at smaller
                     // X than the character gives the negative X key, and one at smaller Y gives
                     // the negative Y key.
                     if (GameEngine.absValue(dx) >= GameEngine.absValue(dy)) {
                        if (dx >= 0) {
                           key = 1032;
                        } else {
                           key = 4112;
                        }
                     } else if (dy >= 0) {
                        key = 258;
                     } else {
                        key = 16388;
                     }
                  }
               }
            }
         }

         nearestEnemyKey = key;
      }

      if (this.skillMaps != null) {
         // Upper skills are updated before lower ones, in the same order resetForRespawn() uses.
         for (int layer = 1; layer >= 0; layer--) {
            Enumeration elems = this.skillMaps[layer].elements();

            while (elems.hasMoreElements()) {
               SkillObject skill;
               if ((skill = (SkillObject)elems.nextElement()) != null) {
                  skill.onRender();
               }
            }
         }
      }

      switch (this.moveFlag) {
         case 1:
         case 3:
            if (this.doubleTapTimer > 0L) {
               this.doubleTapTimer -= (long)GameEngine.elapsedMillis;
            }
            break;
         case 4:
            // State 4 moves to 11 once its animation finishes.
            if (this.renderer.isFinished()) {
               this.setMoveFlag(11);
            }
            break;
         case 5:
            if (this.dashTimer > 0L) {
               long remaining = this.dashTimer - GameEngine.elapsedMillis;
               this.dashTimer = remaining;
               if (remaining <= 0L) {
                  this.dashKey = 0;
                  this.moveByKey(this.keyMask);
               }
            }
            break;
         case 6:
            // When a cast animation ends with no action pending, a queued chain starts its skill
            // (first turning to the enemy if requested); otherwise the character walks or idles.
            if (this.renderer.isFinished()) {
               if (this.pendingAction == null) {
                  if (this.chainRequested && this.nextSkillId > 0) {
                     new StringBuffer().append("从module，连续技满足条件，创建连续技能：").append(this.nextSkillId);
                     if (faceEnemyOnChain) {
                        if (nearestEnemyKey > 0) {
                           this.moveByKey(nearestEnemyKey);
                           this.attackHeld = true;
                        }

                        faceEnemyOnChain = false;
                     }

                     this.clearSlide();
                     this.pendingAction = null;
                     this.castSkill(this.nextSkillId);
                     this.resetCombat();
                     this.setMoveFlag(6);
                     break;
                  }

                  this.moveByKey(this.keyMask);
                  this.resetCombat();
                  break;
               }

               // A pending action is started, and handleCommand() clears it. If it is still clear
               // afterwards, the chain or walking follows.
               this.pendingAction.setMoveFlag(3);
               this.handleCommand(new int[]{2, -1});
               if (this.pendingAction == null) {
                  if (this.chainRequested) {
                     this.castSkill(this.nextSkillId);
                     this.resetCombat();
                     this.setMoveFlag(6);
                     break;
                  }

                  this.resetCombat();
                  this.moveByKey(this.keyMask);
               }
            }
            break;
         case 12:
            if (this.renderer.isFinished()) {
               this.pendingCost = 0;
               this.stats.removeBuff(3);
               this.setMoveFlag(1);
            }
            break;
         case 17:
            // Knockback ends once its speed has decayed to zero.
            if (this.pendingCost == 0) {
               this.stats.removeBuff(2);
               this.setMoveFlag(1);
            }
            break;
         default:
            break;
      }

      if (this.isDead()) {
         return;
      }

      int elapsed = GameEngine.elapsedMillis;
      int moveX = this.state;
      int moveY = this.dirX;
      // Knockback speed overrides the slide speed, which overrides the state speed, and each uses
      // 80% for Y.
      if (this.pendingCost > 0) {
         moveX = this.pendingCost;
         moveY = this.pendingCost * 80 / 100;
      } else {
         int slide;
         if ((slide = this.slideSpeed) > 0) {
            moveX = slide;
            moveY = slide * 80 / 100;
         }
      }

      if (moveX == 0 && moveY == 0) {
         return;
      }

      // A blocked move cancels double-tap and dash. Outside casting, states 12 and 17 it makes the
      // character walk or idle by the current keys.
      if (!this.moveTo(moveX * elapsed, moveY * elapsed, noClip, false)) {
         this.doubleTapTimer = 0L;
         this.lastTapKey = 0;
         this.dashTimer = 0L;
         switch (this.moveFlag) {
            case 6:
            case 12:
            case 17:
               break;
            default:
               this.moveByKey(this.keyMask);
               break;
         }
      }

      // Knockback decays each frame by division. With a divisor of 3, a speed of 90 goes 30, 10,
      // 3, 1, 0. State 17 divides by buff 2 field 3, other states by buff 3 field 3 when positive,
      // else by 3.
      if (this.pendingCost > 0) {
         int[][] table = this.stats.buffs;
         if (this.moveFlag == 17) {
            this.pendingCost /= table[2][3];
            return;
         }

         int divisor;
         if ((divisor = table[3][3]) > 0) {
            this.pendingCost /= divisor;
            return;
         }

         this.pendingCost /= 3;
      }
   }

   /**
    * Keeps the current target while it is in front of the character, on screen, alive and without
    * status 4. Otherwise it clears the target and loops once more to pick the living enemy in
    * front with the smallest X plus Y distance, under 5000.
    */
   private void findTarget() {
      while (true) {
         if (this.target == null) {
            int best = 5000;
            int x = this.getTileX();
            int y = this.getTileY();
            Enemy enemy;
            for (int i = 0; i < 15 && (enemy = (Enemy)GameContext.monsters[i]) != null; i++) {
               if (!enemy.isDead()) {
                  int enemyX = enemy.getTileX();
                  int enemyY = enemy.getTileY();
                  int distance;
                  if (this.isInFront(x, y, enemyX, enemyY) && (distance = GameEngine.absValue(x - enemyX) + GameEngine.absValue(y - enemyY)) < best) {
                     this.target = enemy;
                     best = distance;
                  }
               }
            }

            return;
         }

         if (this.isInFront(this.getTileX(), this.getTileY(), this.target.getTileX(), this.target.getTileY())
               && GameEngine.intersectsRect(this.target.getTileX(), this.target.getTileY(), 0, 0, GameContext.spriteGroup.getTileX(), GameContext.spriteGroup.getTileY(), GameEngine.getScreenWidth(), GameEngine.getScreenHeight())
               && !this.target.isDead() && !this.target.hasStatus(4)) {
            return;
         }

         this.target = null;
      }
   }

   /**
    * Tests whether a point lies on the side the character faces. Points level with the character
    * count for negative X and both Y directions but not for positive X.
    */
   private boolean isInFront(int x, int y, int otherX, int otherY) {
      boolean inFront = false;
      int facing;
      if (((facing = this.facingMask) & 0x102) != 0 && otherY <= y) {
         inFront = true;
      } else if ((facing & 0x1010) != 0 && otherX > x) {
         inFront = true;
      } else if ((facing & 0x4004) != 0 && otherY >= y) {
         inFront = true;
      } else if ((facing & 0x408) != 0 && otherX <= x) {
         inFront = true;
      }

      return inFront;
   }

   /**
    * Returns a 40 by 40 box centred on the tile position.
    */
   public final int[] getHitBox() {
      return new int[]{this.getTileX() - 20, this.getTileY() - 20, 40, 40};
   }

   private void clearSlide() {
      if (this.slideSpeed > 0) {
         this.slideSpeed = 0;
      }
   }

   /**
    * Applies an animation frame event by its type in field 4 and always returns false. Type 1
    * starts the pending action while keeping the state, type 2 slides along the facing at the
    * speed in field 3, type 3 stops sliding, and types 4 and 5 set and clear the overlay.
    */
   public final boolean handleFrameEvent(int[] frameEvent) {
      if (!this.hasStatus(16)) {
         return false;
      }

      if (this.hasStatus(64)) {
         return false;
      }

      switch (frameEvent[4]) {
         case 1: {
            if (this.moveFlag == 6 && this.pendingAction != null) {
               this.pendingAction.setMoveFlag(3);
               this.handleCommand(new int[]{3, -1});
            }
            break;
         }
         case 2: {
            this.slideSpeed = frameEvent[3];
            int facing;
            if (((facing = this.facingMask) & 0x102) != 0) {
               this.velocityY = -1;
               this.velocityX = 0;
               break;
            }

            if ((facing & 0x4004) != 0) {
               this.velocityY = 1;
               this.velocityX = 0;
               break;
            }

            if ((facing & 0x408) != 0) {
               this.velocityX = -1;
               this.velocityY = 0;
               break;
            }

            if ((facing & 0x1010) != 0) {
               this.velocityX = 1;
               this.velocityY = 0;
            }
            break;
         }
         case 3:
            this.clearSlide();
            break;
         case 4:
            GameContext.setOverlay(frameEvent[0], frameEvent[3], 0);
            break;
         case 5:
            GameContext.resetOverlay();
            break;
         default:
            break;
      }

      return false;
   }

   public final QuestStatus getQuestStatus() {
      return (QuestStatus)this.stats;
   }

   /**
    * Damage is ignored while input is locked or invincibility remains.
    */
   protected final void takeDamage(int damage, boolean critical) {
      if (!inputLocked && invincibleTime <= 0L) {
         super.takeDamage(damage, critical);
         return;
      }
   }

   /**
    * Clears the pending action and stores result[1] as hideState. Unless result[0] is 3 or the
    * character is dead, it returns to idle.
    */
   public final void handleCommand(int[] result) {
      this.pendingAction = null;
      this.hideState = result[1];
      if (result[0] != 3 && !this.isDead()) {
         this.setMoveFlag(1);
      }
   }

   /**
    * Cancels the action and any chain and returns to idle unless dead.
    */
   public final void onTick() {
      this.pendingAction = null;
      this.resetCombat();
      if (!this.isDead()) {
         this.setMoveFlag(1);
      }
   }

   public final void onReset() {
      this.hideState = 0;
   }

   /**
    * Looks in the upper table first, then the lower one. Returns null when the id is in neither.
    */
   public final SkillObject getAction(int skillId) {
      Integer key = new Integer(skillId);
      SkillObject skill;
      if ((skill = (SkillObject)this.skillMaps[1].get(key)) == null) {
         skill = (SkillObject)this.skillMaps[0].get(key);
      }

      return skill;
   }

   /**
    * Sets the HP bar width in proportion to HP. For a fill width of 100 and 15 of 100 HP the width
    * is 15, which is at or below 20% and sets flashing. A maximum of 0 leaves the bar unchanged.
    */
   protected final void afterDamage() {
      int maxHp;
      if ((maxHp = this.getSpeed()) == 0) {
         return;
      }

      HudWidget.barAWidth = HudWidget.fillWidthA * this.getHp() / maxHp;
      if (HudWidget.fillWidthA > 0 && HudWidget.barAWidth * 100 / HudWidget.fillWidthA <= 20) {
         HudWidget.flashing = true;
         return;
      }

      HudWidget.flashing = false;
   }

   protected final void refreshMp() {
      int maxMp;
      if ((maxMp = this.getAccuracy()) == 0) {
         return;
      }

      // Scales the second HUD bar by getMaxHp() divided by the getAccuracy() maximum, and skips it
      // when that maximum is 0.
      HudWidget.barBWidth = HudWidget.fillWidthB * this.getMaxHp() / maxMp;
   }

   protected final void refreshGold() {
      // Scales the third bar by exp against the level requirement. At level 2, with 140 needed, 70
      // exp gives half the fill width.
      HudWidget.barCWidth = HudWidget.fillWidthC * this.stats.getBaseStats()[18] / expForLevel(this.getLevel());
   }

   /**
    * Rage is capped at 100. Values below 0 are not clamped.
    */
   public final void addRage(int amount) {
      this.rage += amount;
      if (this.rage > 100) {
         this.rage = 100;
      }
   }

   public final int getRage() {
      if (this.invulnerable) {
         return 100;
      }

      return this.rage;
   }

   public final void setPartnerSkill(int skillId) {
      this.partnerSkillId = skillId;
   }

   /**
    * Takes the partner skill from the first marked friend among the first four, and creates the
    * shared rage effect once near the top centre of the screen.
    */
   private void initTargets() {
      if (FriendPanel.flags != null) {
         for (int i = 0; i < 4; i++) {
            if (FriendPanel.marked[i]) {
               this.partnerSkillId = PlayerStats.pairedSkills[i][0];
               break;
            }
         }
      }

      if (rageEffect == null) {
         rageEffect = Effect.createAt(30, false, GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 3);
      }
   }

   /**
    * Advances the rage effect while it plays and stops showing it once the effect reports dead.
    */
   public static void updateRageEffect() {
      if (rageEffectActive && rageEffect != null) {
         rageEffect.onRender();
         if (rageEffect.isDead()) {
            rageEffectActive = false;
         }
         return;
      }
   }

   public static void drawRageEffect() {
      if (rageEffectActive && rageEffect != null) {
         rageEffect.draw();
         return;
      }
   }

   /**
    * In auto fight rage is never emptied, matching getRage() always reporting 100.
    */
   private void resetRage() {
      if (this.invulnerable) {
         return;
      }

      this.rage = 0;
   }

   /**
    * Stores progress for achievements 0 to 4, ignoring other indices. Achievements 1 to 4 become
    * pending at 100 if not done. Achievement 0 becomes pending when progress crosses the next
    * milestone above the previous value, for example from 20 to 30 crosses 25. The milestones are
    * 10, 25, 50, 75, 90 and 100.
    */
   public static void setAchievementProgress(int index, int progress) {
      if (index >= 0 && index < 5) {
         int previous = achievementProgress[index];
         switch (index) {
            case 0:
               if (!achievementDone[0]) {
                  if (previous >= 0 && previous < 10) {
                     if (progress >= 10) {
                        achievementPending = true;
                        firstAchievementPending = true;
                     }
                     break;
                  }

                  if (previous >= 10 && previous < 25) {
                     if (progress >= 25) {
                        achievementPending = true;
                        firstAchievementPending = true;
                     }
                     break;
                  }

                  if (previous >= 25 && previous < 50) {
                     if (progress >= 50) {
                        achievementPending = true;
                        firstAchievementPending = true;
                     }
                     break;
                  }

                  if (previous >= 50 && previous < 75) {
                     if (progress >= 75) {
                        achievementPending = true;
                        firstAchievementPending = true;
                     }
                     break;
                  }

                  if (previous >= 75 && previous < 90) {
                     if (progress >= 90) {
                        achievementPending = true;
                        firstAchievementPending = true;
                     }
                     break;
                  }

                  if (progress >= 100) {
                     achievementPending = true;
                     firstAchievementPending = true;
                  }
               }
               break;
            case 1:
               if (progress >= 100 && !achievementDone[1]) {
                  achievementPending = true;
               }
               break;
            case 2:
               if (progress >= 100 && !achievementDone[2]) {
                  achievementPending = true;
               }
               break;
            case 3:
               if (progress >= 100 && !achievementDone[3]) {
                  achievementPending = true;
               }
               break;
            case 4:
               if (progress >= 100 && !achievementDone[4]) {
                  achievementPending = true;
               }
               break;
            default:
               break;
         }

         achievementProgress[index] = progress;
      }
   }

   /**
    * Replaces the arrays instead of clearing them, so any reference kept to the old arrays keeps
    * the old values.
    */
   private static void resetAchievements() {
      achievementProgress = new int[5];
      achievementDone = new boolean[5];
      achievementPending = false;
      firstAchievementPending = false;
   }

   /**
    * Reads the 10-byte record written by saveAll(). Without a record the values in memory are
    * kept.
    */
   public static void loadAchievements() {
      byte[] saved;
      if ((saved = RecordStore2.readRecord("ACHIEVEMENT_RMS")) != null) {
         for (int i = 0; i < 5; i++) {
            achievementProgress[i] = saved[i];
         }

         for (int i = 5; i < 10; i++) {
            achievementDone[i - 5] = saved[i] == 1;
         }
      }
   }
}
