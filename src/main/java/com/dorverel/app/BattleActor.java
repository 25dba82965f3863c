/*
 * Base class for combat actors: it keeps the actor's effect timers, resolves incoming hits into
 * damage and status effects, and turns buff events into animation states. The constructor builds
 * two damage-number sequences, a hit effect, and one shared effect per status type found in the
 * skill table. onRender and draw advance and paint these timers after the actor's own frame.
 * performAttack runs the hit pipeline (box overlap, dodge roll, hero bonuses, variance,
 * takeDamage, statuses). The static timer settings must be loaded by loadTimerConfig before
 * initIdleTimer, and reset releases every timer before passing to the superclass.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Sprite;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BattleActor extends SpriteActor {
    protected PlayerStats stats;
    protected BattleActor target;
    /**
     * Sub-state read while moveFlag is 6: 1 blocks the control statuses, 2 or 4 cancels
     * pendingAction on a hit, and 3 ignores the hit entirely.
     */
    protected int state2 = 0;
    /**
     * Static, so every actor shares it; the value comes from the last job passed to
     * loadTimerConfig.
     */
    protected static int idleDelay;
    protected boolean invulnerable = false;
    private static int moveDelay;
    private int[] cachedStats;
    /**
     * Index 0 shows normal hits and misses; index 1 shows hits flagged as critical by takeDamage.
     */
    private Effect[] attackTimers;
    private Effect idleTimer;
    private Effect deathTimer;
    private Effect hitTimer;
    /**
     * Indexed directly by status type (0..34), so every status type read from skill data must stay
     * below 35.
     */
    private Effect[] effectTimers;
    protected SkillObject pendingAction = null;
    /**
     * Copied from skill data when a push replaces a status in performAttack.
     */
    protected int pendingCost = 0;
    /**
     * Key mask of the last skill that hit; its bits pick the push direction.
     */
    protected int hitFacingMask;

    public BattleActor() {
        attackTimers = new Effect[2];
        // Slot 0 is built on sequence 1 and slot 1 on sequence 3.
        for (int i = 1; i >= 0; i--) {
            attackTimers[i] = Effect.createSequence(i == 0 ? 1 : 3, this, 0, false, false, -1, -1);
            attackTimers[i].setMoveFlag(11);
        }
        hitTimer = Effect.create(25, this, false);
        hitTimer.setMoveFlag(11);
        effectTimers = new Effect[35];
        Hashtable hashtable = PlayerStats.getSkillTable();
        for (Enumeration enumeration = hashtable.elements(); enumeration.hasMoreElements(); ) {
            short skillData[] = (short[]) enumeration.nextElement();
            // Each skill row has two status slots, 8 shorts apart: j = 0 reads the type at 31 and
            // effect at 33, while j = 1 reads 39 and 41.
            for (int j = 1; j >= 0; j--) {
                int slotOffset = j << 3;
                short statusType = skillData[31 + slotOffset];
                if (statusType <= 0) {
                    continue;
                }
                short effectId = skillData[33 + slotOffset];
                // The first skill seen with a given status type supplies its effect; later skills
                // with the same type reuse it, so one timer per type is shared by all skills.
                if (statusType > 0 && effectTimers[statusType] == null) {
                    effectTimers[statusType] = Effect.create(effectId, this, false);
                }
            }
        }
    }

    /**
     * Reads the static delays, so loadTimerConfig must run first; otherwise both are still 0.
     */
    protected final void initIdleTimer(boolean moving) {
        int effectId = idleDelay;
        if (moving) {
            effectId = moveDelay;
        }
        idleTimer = Effect.create(effectId, this, false);
        idleTimer.setMoveFlag(11);
    }

    protected final void initDeathTimer() {
        deathTimer = Effect.create(98, this, false);
        deathTimer.setMoveFlag(11);
    }

    /**
     * Stores two fields of the job row in the shared statics; it should run before any actor calls
     * initIdleTimer.
     */
    protected static void loadTimerConfig(int job) {
        short jobData[] = PlayerStats.getMcData(job);
        idleDelay = jobData[23];
        moveDelay = jobData[26];
    }

    /**
     * Updates the actor before its timers: status effects from index 34 down, then attack
     * sequences, idle, hit and death timers. Idle and death timers may not exist yet, hence the
     * null checks.
     */
    protected void onRender() {
        commitRender();
        if (effectTimers != null) {
            for (int i = 34; i >= 0; i--) {
                if (effectTimers[i] != null) {
                    effectTimers[i].onRender();
                }
            }
        }
        for (int j = 1; j >= 0; j--) {
            attackTimers[j].onRender();
        }
        if (idleTimer != null) {
            idleTimer.onRender();
        }
        hitTimer.onRender();
        if (deathTimer != null) {
            deathTimer.onRender();
        }
    }

    protected void draw() {
        Sprite sprite;
        // The loading-bar sprite is painted under the actor's frame, only while the renderer is
        // past frame 0 and frameIndex is positive.
        if (renderer != null && frameIndex > 0) {
            int i = renderer.getCurrentFrame();
            if (i != 0 && (sprite = GameContext.loadingBar) != null) {
                sprite.setPosition(offsetX, offsetY);
                sprite.paint();
            }
        }
        // The frame is drawn before the timers so effects and damage numbers appear on top of the
        // actor.
        drawFrame();
        if (effectTimers != null) {
            for (int j = 34; j >= 0; j--) {
                if (effectTimers[j] != null) {
                    effectTimers[j].draw();
                }
            }
        }
        for (int k = 1; k >= 0; k--) {
            attackTimers[k].draw();
        }
        if (idleTimer != null) {
            idleTimer.draw();
        }
        hitTimer.draw();
        if (deathTimer != null) {
            deathTimer.draw();
        }
    }

    /**
     * Recycles the status effects but keeps the array and references, unlike reset, which also
     * clears them.
     */
    protected final void clearEffectTimers() {
        if (effectTimers == null) {
            return;
        }
        for (int i = 34; i >= 0; i--) {
            if (effectTimers[i] != null) {
                effectTimers[i].recycle();
            }
        }

    }

    public final PlayerStats getStats() {
        return stats;
    }

    protected void onIdle() {
    }

    /**
     * Damage below 1 is raised to 1, so every hit shows a number. While invulnerable, life is kept
     * but the number still plays. A true flag chooses the second sequence and starts a screen
     * shake. Life at or below zero switches to move flag 4 before afterDamage runs.
     */
    protected void takeDamage(int i, boolean flag) {
        int j = 0;
        if (i <= 0) {
            i = 1;
        }
        if (!invulnerable) {
            life -= i;
        }
        if (flag) {
            j = 1;
            EffectSpawner.startShake(200, 0, 5, 22);
        }
        attackTimers[j].playSequence(i, this, 0, 0);
        if (life <= 0) {
            setMoveFlag(4);
        }
        afterDamage();
    }

    protected abstract void afterDamage();

    /**
     * An actor counts as dead in move flag 4 or 11, with life at or below zero, or when status bit
     * 8 is set.
     */
    public final boolean isDead() {
        switch (moveFlag) {
            case 4:
            case 11:
                return true;
        }
        if (life > 0 && (statusFlags & 8) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public abstract void handleCommand(int args[]);

    /**
     * args[3..6] hold the attacking rectangle, args[7] and args[8] name the attacker and its
     * action, and args[2] == 1 makes the action register the hit. Returns true whenever the
     * rectangle overlaps this actor's box, even when a dodge, buff or state stops the damage. An
     * active buff 4 skips everything and returns false.
     */
    protected final boolean performAttack(int args[]) {
        boolean touched = false;
        if (!stats.isBuffActive(4)) {
            int x = args[3];
            int y = args[4];
            int width = args[5];
            int height = args[6];
            int box[];
            // The cached box gives an offset and size relative to the actor's tile position.
            if ((box = getCachedStats()) != null
                    && GameEngine.intersectsRect(x, y, width, height, getTileX() + box[0], getTileY() + box[1], box[2], box[3])) {
                int actorId = args[7];
                int actionId = args[8];
                SkillObject skillobject = ((BattleActor) zGlobal.getObject(actorId)).getAction(actionId);
                if (args[2] == 1) {
                    skillobject.onHit();
                }
                attack: {
                    int buffs[][] = stats.buffs;
                    // While buff 11 is active, the overlap still counts as a touch but has no
                    // effect.
                    if (buffs[11][0] <= 0) {
                        hitFacingMask = skillobject.keyMask;
                        int skillId = skillobject.skillId;
                        int baseDamage = skillobject.calcDamage(stats.getTotalStats()[5]);
                        int damage = baseDamage;
                        if (moveFlag == 6) {
                            switch (state2) {
                                case 2:
                                case 4:
                                    SkillObject skillobject2;
                                    if ((skillobject2 = pendingAction) != null) {
                                        skillobject2.setMoveFlag(2);
                                        onIdle();
                                    }
                                    break;
                                case 3:
                                    break attack;
                                default:
                                    break;
                            }
                        }
                        short skillData[] = PlayerStats.getSkillData(skillId);
                        boolean critical = false;
                        boolean byHero = false;
                        // Buff 6 blocks damage unless the skill's field 12 is non-zero, and an
                        // actor with no life left takes no more damage.
                        if ((buffs[6][0] <= 0 || skillData[12] != 0) && life > 0) {
                            SpriteActor attacker = zGlobal.getObject(skillobject.getParent().id);
                            if (attacker != null) {
                                BattleActor battleactor = (BattleActor) attacker;
                                // attacker's stat 7 against this actor's stat 6 decides whether the hit lands
                                int accuracy = battleactor.stats.getTotalStats()[7];
                                // With accuracy 60 against stat 6 of 40, hitChance is 60*100/100 =
                                // 60, and a roll above 60 misses. Ratios of 100 or more never
                                // miss.
                                int hitChance = accuracy * 100 / (accuracy + stats.getTotalStats()[6]);
                                boolean missed;
                                if (hitChance < 100 && GameEngine.randomRange(0, 100) > hitChance) {
                                    // The miss cue depends on the attacker: the hero triggers the
                                    // hit effect, while others play a zero in the normal number
                                    // sequence.
                                    if (battleactor == GameContext.hero) {
                                        hitTimer.change(25, this, false);
                                    } else {
                                        attackTimers[0].playSequence(0, this, 0, 0);
                                    }
                                    missed = true;
                                } else {
                                    missed = false;
                                }
                                // When MainCharacter.noClip is set, a missed hit still goes on to
                                // apply damage.
                                if (missed && !MainCharacter.noClip) {
                                    break attack;
                                }
                            }
                            if (attacker == GameContext.hero) {
                                BattleActor hero = (BattleActor) attacker;
                                // Crit chance is half of stat 8, capped at 80. With stat 8 at 200,
                                // it is 100, then capped to 80.
                                int chance = hero.stats.getTotalStats()[8] >> 1;
                                if (chance > 80) {
                                    chance = 80;
                                }
                                int dealt = baseDamage;
                                int doubled = dealt << 1;
                                if (GameEngine.randomRange(0, 100) < chance) {
                                    dealt = doubled;
                                }
                                critical = baseDamage < dealt;
                                byHero = true;
                                // With dealt = 50 and damageBonus = 20, damage = 50*120/100 = 60.
                                // noClip adds 9000 after that, and a running invincibleTime
                                // doubles the result.
                                damage = dealt * (MainCharacter.damageBonus + 100) / 100;
                                if (MainCharacter.noClip) {
                                    damage += 9000;
                                }
                                if (MainCharacter.invincibleTime > 0L) {
                                    damage <<= 1;
                                }
                            }
                            int taken;
                            // Adds a percentage scaled by randomRange(-5, 6). With damage 60 and a
                            // roll of -5, taken = 60 - 3 = 57. Results at or below zero are raised
                            // to 1.
                            if ((taken = damage + GameEngine.randomRange(-5, 6) * damage / 100) <= 0) {
                                taken = 1;
                            }
                            takeDamage(taken, critical);
                        }
                        // Only hero hits add to the combo and rage, but the idle timer restarts
                        // either way.
                        if (byHero) {
                            idleTimer.restart();
                            MainCharacter.addCombo();
                            GameContext.hero.addRage(1);
                        } else {
                            idleTimer.restart();
                        }
                        if (!isDead()) {
                            switch (moveFlag) {
                                case 4:
                                case 11:
                                    break;
                                default:
                                    // Visits the two status slots, at 31 and 39. In each one,
                                    // slot+7 is the proc chance (100 or more always applies),
                                    // slot+5 and slot+6 are push values, slot+1 is the duration,
                                    // and slot+2 enables the effect timer.
                                    for (int slot = 31; slot < 47; slot += 8) {
                                        short statusType;
                                        short chance;
                                        if ((statusType = skillData[slot]) >= 0
                                                && ((chance = skillData[slot + 7]) >= 100 || GameEngine.randomRange(0, 100) <= chance)) {
                                            // In move state 6 with state2 1, statuses 1 to 5 and
                                            // 14 are ignored; other statuses still apply.
                                            if (moveFlag == 6 && state2 == 1) {
                                                switch (statusType) {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 14:
                                                        continue;
                                                    default:
                                                        break;
                                                }
                                            } else if (buffs[3][0] > 0) {
                                                // While buff 3 is active, statuses 1 to 3 become a
                                                // push instead of being applied.
                                                boolean pushed = false;
                                                switch (statusType) {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                        pushed = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (pushed) {
                                                    pendingCost = skillData[slot + 5];
                                                    buffs[3][3] = skillData[slot + 6];
                                                    // push in the direction given by the skill flags
                                                    int flags = hitFacingMask;
                                                    // The mask tests are checked in order and the first
                                                    // match wins: 0x102 sets velocityY -1, 0x4004 sets
                                                    // velocityY 1, 0x408 sets velocityX -1, and 0x1010
                                                    // sets velocityX 1. No match leaves velocity
                                                    // unchanged.
                                                    if ((flags & 0x102) != 0) {
                                                        velocityY = -1;
                                                        velocityX = 0;
                                                        continue;
                                                    }
                                                    if ((flags & 0x4004) != 0) {
                                                        velocityY = 1;
                                                        velocityX = 0;
                                                        continue;
                                                    }
                                                    if ((flags & 0x408) != 0) {
                                                        velocityX = -1;
                                                        velocityY = 0;
                                                        continue;
                                                    }
                                                    if ((flags & 0x1010) != 0) {
                                                        velocityX = 1;
                                                        velocityY = 0;
                                                    }
                                                    continue;
                                                }
                                            }
                                            short params[] = new short[7];
                                            System.arraycopy(skillData, slot, params, 0, 7);
                                            stats.tryActivate(statusType, baseDamage, params, id);
                                            // The state changes only if tryActivate actually left
                                            // the buff running; each control status maps to its
                                            // own move flag.
                                            if (buffs[statusType][0] > 0) {
                                                switch (statusType) {
                                                    case 1:
                                                        setMoveFlag(14);
                                                        break;
                                                    case 2:
                                                        setMoveFlag(17);
                                                        break;
                                                    case 3:
                                                        setMoveFlag(12);
                                                        break;
                                                    case 4:
                                                        setMoveFlag(13);
                                                        break;
                                                    case 5:
                                                        setMoveFlag(16);
                                                        break;
                                                    case 14:
                                                        setMoveFlag(15);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (skillData[slot + 2] > 0) {
                                                    short duration = skillData[slot + 1];
                                                    if (effectTimers != null) {
                                                        effectTimers[statusType].restart();
                                                        effectTimers[statusType].setDuration(duration);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                touched = true;
            }
        }
        return touched;
    }

    /**
     * args[0] == 1 applies buff args[1] and args[0] == 2 removes it; any other code is ignored.
     * Every path returns true.
     */
    protected final boolean handleEvent(int args[]) {
        int buffId = args[1];
        switch (args[0]) {
            default:
                return true;

            case 1:
                if (isDead()) {
                    return true;
                }
                switch (buffId) {
                    // Buffs 15 and 16 do not stack again. Each event deals the damage stored in
                    // the buff's field 2, and that damage is never marked critical.
                    case 15:
                    case 16:
                        takeDamage(stats.buffs[buffId][2], false);
                        return true;
                }
                stats.applyBuff(buffId);
                return true;

            case 2:
                stats.removeBuff(buffId);
                break;
        }
        // Only removal reaches this point. When a control status (1, 4, 5 or 14) ends on a living
        // actor, it goes back to move flag 1.
        switch (buffId) {
            case 1:
            case 4:
            case 5:
            case 14:
                if (!isDead()) {
                    setMoveFlag(1);
                }
                return true;
        }
        return true;
    }

    public abstract void onTick();

    /**
     * Computed once on first use from project(0, 0, 1), giving x offset, y offset, width and
     * height. Later changes are not seen because the cache is never rebuilt.
     */
    public final int[] getCachedStats() {
        if (cachedStats == null) {
            cachedStats = project(0, 0, 1);
        }
        return cachedStats;
    }

    public final int getHp() {
        return life;
    }

    /**
     * Max HP is stored in the inherited extraCount field.
     */
    public final int getMaxHp() {
        return extraCount;
    }

    public final void setHp(int i) {
        life = i;
    }

    public final void setMaxHp(int i) {
        extraCount = i;
    }

    public final int getAttack() {
        return stats.getTotalStats()[12];
    }

    public final int getSpeed() {
        return stats.getTotalStats()[10];
    }

    public final int getAccuracy() {
        return stats.getTotalStats()[11];
    }

    public final int getEvasion() {
        return stats.getBaseStats()[18];
    }

    public abstract SkillObject getAction(int i);

    public abstract void onReset();

    /**
     * Recycles and drops every status effect, and drops the other timers, before the superclass
     * reset. onRender and draw expect attackTimers and hitTimer to exist, so they must not run on
     * a reset actor.
     */
    public void reset() {
        target = null;
        for (int i = 1; i >= 0; i--) {
            if (attackTimers[i] != null) {
                attackTimers[i] = null;
            }
        }

        attackTimers = null;
        idleTimer = null;
        hitTimer = null;
        deathTimer = null;
        if (effectTimers != null) {
            for (int j = 34; j >= 0; j--) {
                if (effectTimers[j] != null) {
                    effectTimers[j].recycle();
                    effectTimers[j] = null;
                }
            }

            effectTimers = null;
        }
        super.reset();
    }
}
