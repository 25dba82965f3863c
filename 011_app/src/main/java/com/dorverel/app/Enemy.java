/*
 * Drives one map enemy. The constructor builds it from a row of short values loaded by EnemyData,
 * and create schedules a repeating timer whose ticks arrive through handleEvent(Message) as the AI
 * decision point. setState picks velocities and onStep picks the animation, while update runs each
 * frame: it ticks skills and cooldowns, finishes timed states, moves the unit and revives it after
 * respawnTime. The inherited priority field is read everywhere as the current state. Elite enemies
 * share the static counters eliteCount2 and eliteKilled, which stack their HUD bars 25 pixels
 * apart from y 59, and an elite's death posts a code-170 message so that the remaining bars move
 * up.
 */
package com.dorverel.app;

import com.dorverel.app.graphics.DataReader;
import com.dorverel.app.graphics.Font;
import com.dorverel.app.graphics.Graphics2;
import com.dorverel.app.graphics.ScreenUtil;
import com.dorverel.app.graphics.ViewListener;

/**
 * Enemy entity managing AI states, skill selection, aggro/chase behavior,
 * and elite enemy tracking with HUD overlay bar.
 */
public final class Enemy extends BattleUnit implements ViewListener {
    /**
     * Set to the current time when the dying animation finishes, and compared against respawnTime
     * in update; cleared on respawn.
     */
    private long deathTime = 0L;
    /**
     * Holds the effect built from whichever of the two effect blocks last had a positive id at
     * index 2; it is painted at the enemy's screen position every frame.
     */
    private Effect effect;
    /**
     * The static block sets this to 3 before any instance exists, so every per-instance slot array
     * gets three entries.
     */
    private static int SLOT_COUNT;
    /**
     * Lowered by frame time in update; a slot may start a skill only while its value is zero or
     * below.
     */
    private int[] cooldowns = new int[SLOT_COUNT]; // skill slot cooldowns
    /**
     * pickSkill writes this (0, 1 or 2) and tryUseSkill reads it, so pickSkill must run first.
     */
    private int slot = 0;   // current slot index
    /**
     * Filled at construction from the row's skill ids; tryUseSkill creates any slot that is still
     * empty.
     */
    private Skill[] skills = new Skill[SLOT_COUNT];
    /**
     * Tile coordinates from map data, restored when the enemy respawns.
     */
    private int spawnX;
    private int spawnY;
    private String name;
    /**
     * Both ranges are half-widths of the square test in isInRange, in pixels.
     */
    private int chaseRange;
    private int attackRange;
    /**
     * thinkInterval is a random value from 2000 to 3000 that becomes the AI timer interval;
     * thinkRepeat is passed to the timer as its repeat count.
     */
    private int thinkInterval;
    private int thinkRepeat;
    /**
     * Measured in Graphics2.currentTime() units; zero or below means the enemy never revives.
     */
    private int respawnTime;
    /**
     * These three are weights, not percentages: decideIdleAction draws a roll over their sum.
     */
    private int chaseChance;
    private int retreatChance;
    private int waitChance;
    /**
     * Set after update turns the enemy toward its target, so the next onStep reapplies the
     * animation even when the state has not changed.
     */
    private boolean directionChanged = false;
    /**
     * -1 marks the bounds as not yet measured; paint fills them in once a display exists.
     */
    private int boundsWidth = -1;
    private int boundsHeight = -1;
    private int typeId;
    /**
     * Copied from stats.totals[13] when a chase state begins and zeroed when waiting (state 8); it
     * is multiplied by frame time to move the enemy.
     */
    private int chaseSpeed;
    /**
     * Six item/chance pairs, each chance compared against a roll of random(0, 100) at death.
     */
    private int[] dropItems = new int[6];
    private int[] dropChances = new int[6];
    private boolean elite = false;
    /**
     * This elite's position in the HUD stack, which sets barY.
     */
    private int eliteIndex = 0;
    private int barX = 0;
    private int barY = 0;  // elite HUD bar Y offset
    /**
     * The number of elite bar slots in use; it rises on construction or respawn of an elite and
     * falls when one dies.
     */
    public static int eliteCount2;
    /**
     * Incremented by every living enemy that receives a code-170 message, and reset to 0 by a
     * dying elite.
     */
    private static int eliteKilled;
    /**
     * Both sprites are shared statics loaded by the first enemy that needs them.
     */
    private static Font hpBarSprite;
    private static Font iconSprite;
    /**
     * Measured from glyph 107, the frame that is drawn clipped as the HP fill.
     */
    private static int hpBarWidth;
    private static int hpBarHeight;
    /**
     * Set from event data in handleEvent2, and used as movement only outside the chase and slide
     * states while stunned is true. Every setState zeroes it through clearStun.
     */
    private int stunSpeed = 0;
    private boolean stunned = false;

    /**
     * Creates an Enemy entity from the enemy table.
     * @param typeId enemy type ID for stat lookup
     */
    private Enemy(int typeId) {
        this.actions = new int[]{5, 6, 3};
        // Registers for message dispatch; release unregisters.
        Message.register(this);
        // The stats are replaced with EnemyData and filled for typeId before any totals are read
        // below (indices 10, 13 and 15).
        this.stats = new EnemyData();
        this.typeId = typeId;
        this.faction = 2;
        EnemyData enemyData = (EnemyData) this.stats;
        enemyData.applyData(typeId);
        short[] data = EnemyData.loadEnemyData(typeId);
        // Index 59 of the row marks an elite.
        this.elite = data[59] == 1;

        // Setup elite enemy HUD bar if applicable
        if (this.elite) {
            // The new elite takes the next slot, so the third elite gets index 2 and barY = 59 + 2
            // * 25 = 109.
            this.eliteIndex = eliteCount2;
            this.barX = Graphics2.getWidth() >> 1;
            this.barY = 59 + this.eliteIndex * 25;
            ++eliteCount2;
            // Only elites draw an HP bar, so the first elite loads it.
            if (hpBarSprite == null) {
                hpBarSprite = SpriteCache.getSprite(4);
                hpBarWidth = hpBarSprite.getGlyphWidth(107);
                hpBarHeight = hpBarSprite.getGlyphHeight(107);
            }
        }

        if (iconSprite == null) {
            iconSprite = SpriteCache.getSprite(19);
        }

        this.chaseRange = data[9];
        this.attackRange = data[10];
        this.respawnTime = data[3];
        this.name = TextManager.getText(data[0]); // enemy name

        // Item drops and their chances (indices 21-32)
        int[] items = this.dropItems;
        // i = 0 reads indices 21 and 22 and i = 5 reads 31 and 32: item ids sit at odd offsets and
        // their chances just after.
        int[] chances = this.dropChances;

        for (int i = items.length - 1; i >= 0; --i) {
            items[i] = data[21 + (i << 1)];
            chances[i] = data[22 + (i << 1)];
        }

        // AI behavior chances (indices 36-38)
        this.chaseChance = data[36];
        // The weights come from indices 36, 37 and 38 of the row.
        this.retreatChance = data[37];
        this.waitChance = data[38];
        this.element = data[41]; // element
        // Starts lives at totals[10], which also serves as the maximum for the HP bar and the HUD
        // message.
        this.lives = this.stats.totals[10];

        // Two effect blocks are copied: 8 values from index 43 and 9 from index 51.
        short[] firstEffect = new short[8];
        short[] secondEffect = new short[9];
        System.arraycopy(data, 43, firstEffect, 0, firstEffect.length);
        System.arraycopy(data, 51, secondEffect, 0, secondEffect.length);

        short effectId;
        // A first value of -1 means no effect. When both blocks carry a positive id at index 2,
        // the second display replaces the first reference.
        if (firstEffect[0] != -1) {
            this.stats.applyEffect(firstEffect[0], 0, firstEffect, this.handle);
            if ((effectId = firstEffect[2]) > 0) {
                this.effect = Effect.createAt(effectId, false, 0, 0);
            }
        }

        if (secondEffect[0] != -1) {
            this.stats.applyEffect(secondEffect[0], 0, secondEffect, this.handle);
            if ((effectId = secondEffect[2]) > 0) {
                this.effect = Effect.createAt(effectId, false, 0, 0);
            }
        }

        // The display must exist before the setLooping call and before setState(1), which animates
        // through onStep.
        this.initSprite(this.stats.totals[15], null, -1);
        this.addListener(this);
        this.initState();
        this.display.setLooping(false);
        // 1032 is the facing that setState and update pair with moving toward smaller x.
        this.setDirection(1032);
        this.setState(1);

        // Create fixed skill slots from base table
        short[] skillTable = EnemyData.loadEnemyData(this.typeId);

        // Slot i reads its id at 11 + 2i, so slots 0, 1 and 2 take indices 11, 13 and 15, the same
        // ids pickSkill chooses between.
        for (int i = SLOT_COUNT - 1; i >= 0; --i) {
            short skillId;
            if ((skillId = skillTable[11 + (i << 1)]) > 0) {
                this.skills[i] = Skill.create(skillId, this, null, this.faction, false);
            }
        }
    }

    /**
     * Creates an enemy from map data.
     * @param in data stream
     * @return Enemy instance
     */
    public static Enemy create(DataReader in) {
        // Fields are read as id, tile x, tile y and type, in the order the map stream stores them.
        int id = in.readInt();
        short tileX = in.readShort();
        short tileY = in.readShort();
        int type = in.readInt();
        Enemy enemy = new Enemy(type);
        enemy.spawnX = tileX;
        enemy.spawnY = tileY;
        enemy.setTileX(tileX);
        enemy.setTileY(tileY);
        enemy.setId(id);
        new StringBuffer().append("enemy ").append(id).append("\u7684\u5750\u6807 x:").append(enemy.getPixelX()).append(" y\uff1a")
                .append(enemy.getPixelY());
        // Each enemy gets its own random think interval, so the AI ticks of a group do not line
        // up.
        enemy.thinkInterval = Graphics2.random(2000, 3000);
        enemy.thinkRepeat = -1;
        enemy.setSolid(false);

        // Schedule the periodic AI timer
        long startTime = TimerQueue.elapsedTime + 10L;
        // The timer first fires 10 after the current elapsed time, then every thinkInterval; its
        // payload {3} matches the data[0] == 3 check in the type-4 branch of handleEvent.
        long interval = enemy.thinkInterval;
        long repeat = enemy.thinkRepeat;
        int[] timerData = new int[]{3};
        TimerQueue.addTimer(Timer.create(startTime, interval, repeat, 4, timerData, enemy.handle));

        return enemy;
    }

    /**
     * Elites, and any enemy in the casting state 6, report unstoppable; all others defer to the
     * base class.
     */
    public final boolean isUnstoppable() {
        if (this.elite) {
            return true;
        }
        if (this.priority == 6) {
            return true;
        }
        return super.isUnstoppable();
    }

    /**
     * Core state machine dispatcher.
     * Switches on state, sets velocity, and calls super.setState() for animation.
     */
    public final void setState(int state) {
        // Every state change drops any push speed.
        this.clearStun();

        switch (state) {
         case 6:
            // Casting skill
            Skill skill;
            // Reads the cast time from skill parameter 18; tryUseSkill sets partner before state 6
            // is entered.
            if ((skill = this.partner) != null) {
                this.castTime = skill.getParams()[18];
            }
            break;
         case 7:
         case 9:
         case 10:
            // States 9 and 7 move toward the target and 10 away from it. Without a live target the
            // method returns early, so neither the animation nor the state changes. Example with
            // range 20: enemy at (100, 100) and target at (100, 40) gives dy = 60, so state 9 sets
            // velY = -1, facing 258 and velX = 0, while state 10 sets velY = +1. When both offsets
            // reach the range the x branch runs last, so its facing wins while velY keeps its
            // value.
            if (this.owner != null && !this.owner.isDead()) {
                int direction = state == 10 ? -1 : 1;
                this.chaseSpeed = this.stats.totals[13];

                // Track target position
                int dx = this.getPixelX() - this.owner.getPixelX();
                int dy = this.getPixelY() - this.owner.getPixelY();
                int range = Game.getRange();

                if (Graphics2.abs(dy) >= range) {
                    if (dy > 0) {
                        this.velY = direction * -1;
                        this.setDirection(258);
                    } else {
                        this.velY = direction * 1;
                        this.setDirection(16388);
                    }
                    this.velX = 0;
                }

                if (Graphics2.abs(dx) >= range) {
                    if (dx > 0) {
                        this.velX = direction * -1;
                        this.setDirection(1032);
                    } else {
                        this.velX = direction * 1;
                        this.setDirection(4112);
                    }
                }
                break;
            }
            return;
         case 8:
            // Waiting clears the chase speed, so update does not move the enemy.
            this.chaseSpeed = 0;
            break;
         case 11:
            // Death: drop items, add gold, notify events
            int[] chances = this.dropChances;
            // Each drop slot is rolled on its own: a chance of 30 drops when random(0, 100)
            // returns less than 30. The item lands within 15 pixels of the enemy's x.
            int[] items = this.dropItems;
            int length = this.dropItems.length;

            for (int i = 0; i < length; ++i) {
                if (Graphics2.random(0, 100) < chances[i]) {
                    int x = this.getPixelX() + Graphics2.random(-15, 15);
                    int y = this.getPixelY();
                    WeaponItemSprite.obtain(items[i], new int[]{x, y}, 118);
                }
            }

            // Notify task system
            TaskManager.onKill(this.typeId);
            // Gold comes from index 4 of the enemy row.
            Game.onEnemyDefeated(this.typeId, 1);

            // Add gold
            Game.player.addGold(EnemyData.loadEnemyData(this.typeId)[4]);

            // Elite kill: post event message
            if (this.elite) {
                // The message carries code 170 and this elite's index, so the enemies that receive
                // it can close the gap in the bar stack.
                Message message;
                Message.post(message = Message.obtain(3, new int[]{170, this.eliteIndex}, null, 0, 0));
                --eliteCount2;
                this.eliteIndex = 0;
                eliteKilled = 0;
            }
            break;
         case 17:
            // The pushed state takes its slide speed from buff 2, entry 2. The first matching bit
            // of pushDirection, checked in the order 258, 16388, 1032, 4112, sets a single axis of
            // velocity.
            this.slideSpeed = this.stats.buffs[2][2];
            int pushMask;
            if (((pushMask = this.pushDirection) & 258) != 0) {
                this.velY = -1;
                this.velX = 0;
            } else if ((pushMask & 16388) != 0) {
                this.velY = 1;
                this.velX = 0;
            } else if ((pushMask & 1032) != 0) {
                this.velX = -1;
                this.velY = 0;
            } else if ((pushMask & 4112) != 0) {
                this.velX = 1;
                this.velY = 0;
            }
            this.keyFlags = pushMask;
            break;
         default:
            break;
        }

        // onStep runs before super.setState, so priority still holds the old state and onStep can
        // tell whether the state really changed. timer is then set to keyFlags, which is what
        // onStep compares against next time.
        this.onStep(state);
        super.setState(state);
        this.timer = this.keyFlags;
    }

    /**
     * Sets the animation based on state and direction.
     * @param state state being entered
     */
    public final void onStep(int state) {
        // The base animation ids in this method step by four, and the direction value is added to
        // pick the variant.
        int directionOffset = this.getDirection();
        int loop = -1;
        int anim = -1;
        switch (state) {
         case 6:
            // Skill casting: use the partner skill's animation
            short[] params = this.partner.getParams();
            // Uses the partner skill's animation from parameter 13 when it is non-negative, and
            // plays it once when parameter 16 is negative; otherwise it uses 9. partner must be
            // set here.
            anim = 9;
            short skillAnim;
            if ((skillAnim = params[13]) >= 0) {
                anim = skillAnim;
                if (params[16] < 0) {
                    loop = 1;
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
         default:
            break;
        }

        // Animation is reapplied only on a state change, a key flag change or a new facing, so a
        // running loop is not restarted on every call.
        if (this.priority != state || this.timer != this.keyFlags || this.directionChanged) {
            this.directionChanged = false;

            switch (state) {
             case 1:
             case 8:
                anim = 1;
                break;
             case 4:
                anim = 17;
                loop = 1;
                break;
             case 7:
                anim = 5; // walking
                break;
             case 9:
             case 10:
                anim = 5; // walking
                break;
             case 11:
                anim = 21; // dying
                loop = 1;
                break;
             case 12:
                loop = 1;
                anim = 25;
                break;
             case 13:
                loop = 1;
                anim = 29;
                break;
             default:
                break;
            }

            this.setAnim(anim + directionOffset, loop);
        }
    }

    /**
     * Checks if the target is within the given pixel range of this enemy.
     */
    private boolean isInRange(BattleUnit target, int range) {
        // The test is a square box with inclusive edges. With range 30 at (100, 100), a target at
        // (130, 70) is in range and one at (131, 100) is not. A null or dead target is never in
        // range.
        if (target != null && !target.isDead()) {
            int targetX = target.getPixelX();
            int targetY = target.getPixelY();
            if (targetX < this.getPixelX() - range) {
                return false;
            } else if (targetX > this.getPixelX() + range) {
                return false;
            } else if (targetY < this.getPixelY() - range) {
                return false;
            } else {
                return targetY <= this.getPixelY() + range;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears the partner skill.
     */
    protected final void onHitReset() {
        // Drops the link to the casting skill.
        this.partner = null;
    }

    /** Picks chase, retreat or wait by weighted chance. */
    private void decideIdleAction() {
        // Example with weights 50/30/20: a roll below 50 approaches (9), or retreats (10) when the
        // target is already within half the game range. A roll of 50 to 79 retreats, and anything
        // higher waits (8). With no live target the enemy idles (1).
        if (this.owner != null && !this.owner.isDead()) {
            int roll;
            if ((roll = Graphics2.random(0, this.chaseChance + this.retreatChance + this.waitChance)) < this.chaseChance) {
                if (this.isInRange(this.owner, Game.getRange() >> 1)) {
                    this.setState(10);
                } else {
                    this.setState(9);
                }
            } else if (roll < this.chaseChance + this.retreatChance) {
                this.setState(10);
            } else {
                this.setState(8);
            }
        } else {
            this.setState(1);
        }
    }

    private boolean tryUseSkill(int skillId) {
        boolean started = false;
        // Nothing starts while the current slot is cooling down. A skill whose data[15] is 3 is
        // cast without a target.
        if (this.cooldowns[this.slot] <= 0) {
            BattleUnit target;
            if (CharacterStats.getSkillData(skillId)[15] == 3) {
                target = null; // no target
            } else {
                target = this.owner;
            }

            // An empty slot is created and attached. An existing skill is reattached only while
            // its own state is 8; otherwise it is still running and no cast starts.
            if (this.skills[this.slot] == null) {
                this.skills[this.slot] = Skill.create(skillId, this, target, this.faction, false);
                this.skills[this.slot].attach(this, target);
                started = true;
            } else if (this.skills[this.slot].priority == 8) {
                this.skills[this.slot].attach(this, target);
                started = true;
            }

            if (started) {
                // On success the cooldown is loaded from skill data index 11, and partner is set
                // so that setState(6) can read the cast time.
                this.cooldowns[this.slot] = CharacterStats.getSkillData(skillId)[11]; // cooldown
                this.partner = this.skills[this.slot];
            }
        }

        return started;
    }

    private int pickSkill() {
        // The thresholds add up. With data[12] = 40 and data[16] = 30, a roll of 25 picks slot 0,
        // a roll of 55 picks slot 2 and a roll of 80 picks slot 1. A chosen id of zero or below
        // falls back to slot 0's id, and callers skip the turn if that is not positive either.
        int roll = Graphics2.random(0, 100);
        short[] data;
        short skillId;
        if ((data = EnemyData.loadEnemyData(this.typeId))[11] > 0 && roll <= data[12]) {
            skillId = data[11];
            this.slot = 0;
        } else if (data[15] > 0 && roll <= data[12] + data[16]) {
            skillId = data[15];
            this.slot = 2;
        } else {
            skillId = data[13];
            this.slot = 1;
        }

        if (skillId <= 0) {
            this.slot = 0;
            skillId = data[11];
        }

        return skillId;
    }

    /**
     * Main event dispatch.
     */
    public final boolean handleEvent(Message message) {
        boolean handled = false;
        int[] data = message.getData();
        // While sound is playing, the timer (4) and hit (6) branches report the message as handled
        // without acting, which pauses the AI.
        boolean playing = Game.sound.isPlaying();

        switch (message.getType()) {
         case 3:
            // Dead enemies and enemies waiting to respawn ignore broadcasts.
            if (!this.isDead() && !this.hasState(8)) {
                boolean allKilled = false;
                if (data != null) {
                    switch (data[0]) {
                     case 170:
                        // Elite kill tracking: a dead elite with a lower index shifts this bar up
                        int index = data[1];
                        // Example: elites with indices 0, 1 and 2 are alive and index 0 dies, so
                        // the elite at index 2 moves to index 1 and barY = 84. Only elites move
                        // their bar.
                        if (index < this.eliteIndex) {
                            --this.eliteIndex;
                            if (this.elite && eliteCount2 > 0) {
                                this.barY = 59 + this.eliteIndex * 25;
                            }
                        }

                        // The message is handled only when the shared eliteKilled count, after
                        // this increment, equals eliteCount2.
                        allKilled = ++eliteKilled == eliteCount2;
                        break;
                     default:
                        break;
                    }
                }
                handled = allKilled;
            } else {
                handled = false;
            }
            break;
         case 4:
            if (playing) {
                handled = true;
            } else {
                // In the hit-reaction state 12 or the pushed state 17 the timer counts as handled,
                // though the AI branch below still runs.
                switch (this.priority) {
                 case 12:
                 case 17:
                    handled = true;
                    break;
                 default:
                    break;
                }

                if (data[0] == 3) {
                    // AI timer fired: check range, decide behavior
                    if (!this.isDead()) {
                        // Only the idle state (1) and the movement states (7 to 10) act on an AI
                        // tick. Idle attacks in attack range, picks an idle action within
                        // chaseRange and chases (7) beyond it. If pickSkill finds no id, nothing
                        // happens this tick.
                        switch (this.priority) {
                         case 1:
                            if (this.isInRange(this.owner, this.attackRange)) {
                                int skillId;
                                if ((skillId = this.pickSkill()) > 0) {
                                    if (this.tryUseSkill(skillId)) {
                                        this.setState(6); // cast
                                    } else {
                                        this.decideIdleAction();
                                    }
                                }
                            } else if (this.isInRange(this.owner, this.chaseRange)) {
                                this.decideIdleAction();
                            } else {
                                this.setState(7); // chase target
                            }
                            break;
                         case 7:
                         case 8:
                         case 9:
                         case 10:
                            this.decideAttack();
                            break;
                         default:
                            break;
                        }
                    }
                } else {
                    // Timers other than the AI tick go to the inherited handler.
                    handled = this.handleTimer(data);
                }
            }
            break;
         case 6:
            if (playing) {
                handled = true;
            } else {
                if (!this.isDead() && !this.hasState(8) && data != null) {
                    switch (data[0]) {
                     case 1:
                        // Only non-elites show the HUD name and HP, since elites draw their own
                        // bar. messageDirty keeps a shown message from being overwritten.
                        if (data[1] == 1 && this.checkHit(data) && !Hud.messageDirty && !this.elite) {
                            // Show the name and HP of a non-elite enemy
                            Hud.messageDirty = true;
                            Hud.showMessage(this.name, this.lives, this.stats.totals[10]);
                        }
                        break;
                     default:
                        break;
                    }
                }
                // Always reports unhandled, so other listeners still receive the hit.
                handled = false;
            }
            break;
         default:
            break;
        }

        return handled;
    }

    /**
     * AI attack decision: if in range, pick skill; otherwise decide idle action.
     */
    private void decideAttack() {
        // Behaves like the idle branch of the AI tick, except that a target outside attack range
        // leads to an idle choice rather than a chase.
        if (!this.isDead()) {
            if (this.isInRange(this.owner, this.attackRange)) {
                int skillId;
                if ((skillId = this.pickSkill()) > 0) {
                    if (this.tryUseSkill(skillId)) {
                        this.setState(6);
                    } else {
                        this.decideIdleAction();
                    }
                }
            } else {
                this.decideIdleAction();
            }
        }
    }

    /**
     * Main per-frame logic method for enemy AI.
     * Handles respawn, AI targeting, movement, skill cooldowns, and attack logic.
     */
    public final void update() {
        // Dead units return at once unless they are in state 11 or 4, so those animations can
        // still play out.
        int state = this.priority;
        boolean playing = Game.sound.isPlaying();

        if (this.isDead() && state != 11 && state != 4) {
            return;
        }

        if (this.hasState(8)) {
            // Wait for the respawn timer
            if (this.respawnTime <= 0 || Graphics2.currentTime() - this.deathTime < this.respawnTime) {
                // Example: with respawnTime 5000 and a death at 10000, the enemy revives once
                // currentTime reaches 15000.
                return;
            }
            this.deathTime = 0L;

            // Respawn: reset stats and position
            this.lives = this.stats.totals[10];
            // A fresh cooldown array makes every slot ready again.
            this.cooldowns = new int[SLOT_COUNT];
            this.setTileX(this.spawnX);
            this.setTileY(this.spawnY);
            this.setStateFlag(8, false);
            this.clearStun();
            this.stats.resetBuff(2, true);
            this.stats.resetBuff(3, true);
            this.stats.resetBuff(24, true);
            this.stats.resetBuff(15, true);
            this.stats.resetBuff(16, true);
            this.stats.resetBuff(1, true);
            this.stats.resetBuff(4, true);
            this.stats.resetBuff(5, true);
            this.stats.resetBuff(16, true);
            this.stats.resetBuff(16, true);

            // Elite respawn: reassign bar index
            if (this.elite) {
                // A revived elite takes the slot at the end of the current stack.
                this.eliteIndex = eliteCount2;
                this.barY = 59 + eliteCount2 * 25;
                ++eliteCount2;
            }

            this.setState(1); // idle on respawn
        } else {
            if (!playing) {
                // AI targeting: drop a dead player, otherwise target the player
                BattleUnit player = Game.player;
                // The target is cleared while the player is dead, and an enemy with no target
                // takes the player.
                if (player != null && player.isDead() && this.owner != null) {
                    this.owner = null;
                } else if (this.owner == null) {
                    this.owner = player;
                }

                // Face the target unless casting a skill
                if (this.priority != 6 && this.owner != null) {
                    // The larger axis offset decides the facing, and ties go horizontal: dx = -40
                    // and dy = 10 give 4112. A casting enemy keeps its facing.
                    int dx = this.getPixelX() - this.owner.getPixelX();
                    int dy = this.getPixelY() - this.owner.getPixelY();
                    int direction;
                    if (Graphics2.abs(dx) >= Graphics2.abs(dy)) {
                        if (dx >= 0) {
                            direction = 1032;
                        } else {
                            direction = 4112;
                        }
                    } else if (dy >= 0) {
                        direction = 258;
                    } else {
                        direction = 16388;
                    }

                    this.setDirection(direction);
                    this.directionChanged = true;
                }
            }

            super.update();
        }

        if (playing) {
            return;
        }

        // Update skills and their cooldowns
        for (int i = SLOT_COUNT - 1; i >= 0; --i) {
            // Every slotted skill updates each frame, not just the one being cast.
            if (this.skills[i] != null) {
                this.skills[i].update();
            }
        }

        for (int i = 0; i < SLOT_COUNT; ++i) {
            if (this.cooldowns[i] > 0) {
                // Cooldowns can go below zero, which still counts as ready.
                this.cooldowns[i] -= Graphics2.frameTime;
            }
        }

        // State-specific completion handlers
        switch (this.priority) {
         // After state 4's animation the enemy enters the dying state.
         case 4:
            if (this.display.isFinished()) {
                this.setState(11);
            }
            break;
         case 6:
            // Skill casting: cleanup partner and decide the next action
            if (this.display.isFinished()) {
                // The skill is set to state 3, and handleEvent({3}) clears partner without
                // re-deciding; decideIdleAction then picks the next move.
                if (this.partner != null) {
                    this.partner.setState(3);
                    this.handleEvent(new int[]{3});
                    this.partner = null;
                }
                this.decideIdleAction();
            }
            break;
         case 9:
            // Chasing: return to idle when the target is gone or in range
            if (this.owner != null && !this.owner.isDead() && !this.isInRange(this.owner, Game.getRange())) {
                // Approaching continues while the target is alive and outside the full game range;
                // otherwise the enemy idles.
                break;
            }
            this.setState(1);
            break;
         case 11:
            // Dying: mark dead after the death animation
            if (this.display.isFinished()) {
                // Flag 8 and the timestamp start the respawn wait checked at the top of this
                // method.
                this.setStateFlag(8, true);
                this.deathTime = Graphics2.currentTime();
            }
            break;
         case 12:
            if (this.display.isFinished()) {
                // After the hit animation the slide and buff 3 are cleared, and the enemy
                // reconsiders.
                this.slideSpeed = 0;
                this.stats.clearBuff(3);
                this.decideAttack();
            }
            break;
         case 17:
            // The pushed state ends once the slide has decayed to zero.
            if (this.slideSpeed == 0) {
                this.stats.clearBuff(2);
                this.decideAttack();
            }
            break;
         default:
            break;
        }

        // Movement for the current state
        int currentState = this.priority;
        // Slide states (12 and 17) use a fixed frame time of 76 instead of the real one. Vertical
        // speed is 80 percent of horizontal with integer division: chaseSpeed 5 with frameTime 40
        // gives moveTo(200, 160).
        int frameTime = Graphics2.frameTime;
        int moveX = 0;
        int moveY = 0;
        if (currentState != 12 && currentState != 17) {
            if (currentState != 7 && currentState != 9 && currentState != 10) {
                if (this.stunned && this.stunSpeed > 0) {
                    moveX = this.stunSpeed;
                    moveY = this.stunSpeed * 80 / 100;
                }
            } else if (this.chaseSpeed > 0) {
                moveX = this.chaseSpeed;
                moveY = this.chaseSpeed * 80 / 100;
            }
        } else {
            frameTime = 76;
            if (this.slideSpeed > 0) {
                moveX = this.slideSpeed;
                moveY = this.slideSpeed * 80 / 100;
            }
        }

        if (moveX == 0 && moveY == 0) {
            return;
        }

        this.moveTo(moveX * frameTime, moveY * frameTime, false, false);
        // The slide decays each frame by division. State 17 divides by buffs[2][3]; other states
        // divide by buffs[3][3] when it is positive, otherwise by 3. With the fallback, 10 becomes
        // 3, then 1, then 0.
        if (this.slideSpeed > 0) {
            if (currentState == 17) {
                this.slideSpeed /= this.stats.buffs[2][3];
                return;
            }

            int divisor;
            if ((divisor = this.stats.buffs[3][3]) > 0) {
                this.slideSpeed /= divisor;
                return;
            }

            this.slideSpeed /= 3;
            new StringBuffer()
                    .append("\u654c\u4eba,\u6ca1\u6709\u51cf\u901f,\u53ea\u597d\u7528\u56fa\u5b9a\u503c/3\u4e86!m_state:")
                    .append(currentState);
        }
    }

    /**
     * Draws the effect overlay, skills, and the elite HUD name bar.
     */
    public final void paint() {
        // The screen position is refreshed first. The effect is drawn beneath the body and the
        // skills on top of it.
        this.updateScreenPos();
        if (this.effect != null && this.effect.display != null) {
            this.effect.display.setPosition(this.screenX, this.screenY);
            this.effect.display.advance();
            this.effect.display.paint();
        }

        super.paint();

        for (int i = SLOT_COUNT - 1; i >= 0; --i) {
            if (this.skills[i] != null) {
                this.skills[i].paint();
            }
        }

        // Cache bounding box for this enemy's sprite
        if (this.boundsWidth == -1 && this.boundsHeight == -1 && this.display != null) {
            // Measured once and cached; the width is rect[2] - rect[0] and the height rect[3] -
            // rect[1].
            int[] rect = this.display.getFrameRect(2, 0);
            this.boundsWidth = rect[2] - rect[0];
            this.boundsHeight = rect[3] - rect[1];
        }

        // Render elite HUD name bar
        if (this.elite) {
            // The elite bar is hidden once lives reach zero.
            if (this.lives > 0) {
                Game.messageRenderer.setFontSize(6);
                Game.messageRenderer.drawText(Graphics2.font, this.name, this.barX, this.barY, 17);
                // The element icon sits at the right end of the centered name. Elements 3, 4 and 6
                // have icons; any other element draws none.
                int halfNameWidth = ScreenUtil.getNameWidth() >> 1;
                int iconX = this.barX + halfNameWidth;
                int iconY = this.barY;
                int icon = -1;
                switch (this.element) {
                 case 3:
                    icon = 151;
                    break;
                 case 4:
                    icon = 150;
                    break;
                 case 6:
                    icon = 152;
                    break;
                 default:
                    break;
                }

                if (icon > 0) {
                    iconSprite.drawFrame(Graphics2.font, icon, iconX, iconY, 0);
                }

                int barLeft = this.barX - (hpBarWidth >> 1);
                int barTop = this.barY + 15;
                int barHeight = hpBarHeight;
                // Example: hpBarWidth 100, lives 30 and maximum 120 give a 25-pixel fill. Frame
                // 108 is drawn at full width, then 107 inside the clip, and the clip is reset to
                // the full screen so later drawing is not cut off.
                int fillWidth = hpBarWidth * this.lives / this.stats.totals[10];
                hpBarSprite.drawFrame(Graphics2.font, 108, barLeft, barTop, 0);
                Graphics2.setClip(barLeft, barTop, fillWidth, barHeight);
                hpBarSprite.drawFrame(Graphics2.font, 107, barLeft, barTop, 0);
                Graphics2.setClip(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
            }
        }
    }

    protected final void afterDamage() {
    }

    private void clearStun() {
        // Only the speed is reset; the stunned flag stays until event subtype 3 clears it.
        if (this.stunSpeed > 0) {
            this.stunSpeed = 0;
        }
    }

    /**
     * Dispatches by subType (data[4]):
     * 1: end a casting partner skill, 2: start being pushed,
     * 3: stop being pushed, 4: spawn effect, 5: close HUD.
     * Always returns false.
     */
    public final boolean handleEvent2(int[] data) {
        if (Game.sound.isPlaying()) {
            return false;
        } else {
            switch (data[4]) {
             case 1:
                Skill skill;
                // Ends the cast only while in state 6. handleEvent({3}) clears partner without
                // re-deciding, and update's state-6 branch then picks the next move.
                if (this.priority == 6 && (skill = this.partner) != null) {
                    skill.setState(3);
                    this.handleEvent(new int[]{3});
                    this.partner = null;
                }
                break;
             case 2:
                // Push speed comes from data[3]. The first matching bit of inputMask sets a single
                // axis of velocity, and keyFlags is set so that onStep sees the change.
                this.stunSpeed = data[3];
                int mask = this.inputMask;

                if ((mask & 258) != 0) {
                    this.velY = -1;
                    this.velX = 0;
                } else if ((mask & 16388) != 0) {
                    this.velY = 1;
                    this.velX = 0;
                } else if ((mask & 1032) != 0) {
                    this.velX = -1;
                    this.velY = 0;
                } else if ((mask & 4112) != 0) {
                    this.velX = 1;
                    this.velY = 0;
                }

                this.keyFlags = mask;
                this.stunned = true;
                break;
             case 3:
                this.stunned = false;
                this.clearStun();
                break;
             case 4:
                Game.spawnEffect(data[0], data[3], 0);
                break;
             case 5:
                Game.closeAll();
                break;
             default:
                break;
            }

            return false;
        }
    }

    /**
     * Releases all resources.
     */
    public final void release() {
        // The slot arrays are set to null here, so update and paint must not run after release.
        if (this.effect != null) {
            this.effect.release();
        }

        this.effect = null;
        this.dropItems = null;
        this.dropChances = null;
        this.cooldowns = null;

        for (int i = SLOT_COUNT - 1; i >= 0; --i) {
            if (this.skills[i] != null) {
                // The skill's sprite is evicted while its display still exists, before the skill
                // is destroyed.
                SpriteCache.evict(this.skills[i].display.getOwnerSprite());
                this.skills[i].destroy();
            }

            this.skills[i] = null;
        }

        this.skills = null;
        Message.unregister(this);
        SpriteCache.release(iconSprite);
        super.release();
    }

    /**
     * Skill-end callback.
     * Resets the partner reference and re-evaluates behavior unless the code is 3.
     */
    public final void handleEvent(int[] data) {
        // Code 3 only clears the link; any other code also re-decides the attack.
        this.partner = null;
        int code;
        if ((code = data[0]) != 3) {
            this.decideAttack();
        }
    }

    /**
     * Clears the partner and returns to idle if casting.
     */
    public final void onFinish() {
        // A cast that ends early returns the enemy to idle.
        this.partner = null;
        if (this.priority == 6) {
            this.setState(1);
        }
    }

    /** Callback stub; does nothing. */
    public final void handleMessage(int[] data) {
    }

    /**
     * Returns a skill by target ID.
     */
    public final Skill getPartner(int id) {
        // Slots are scanned from last to first, so when two skills share the id the higher slot
        // wins; the result is null if none matches.
        Skill found = null;
        for (int i = SLOT_COUNT - 1; i >= 0; --i) {
            if (this.skills[i] != null && this.skills[i].aux3 == id) {
                found = this.skills[i];
                break;
            }
        }

        return found;
    }

    static {
        // Runs at class load, before any instance arrays are sized by SLOT_COUNT.
        SLOT_COUNT = 3;
        hpBarSprite = null;
        iconSprite = null;
    }
}
