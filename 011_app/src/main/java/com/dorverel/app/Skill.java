/*
 * Runs one skill instance in battle: a row of short values loaded per skill id drives a state
 * machine that waits out a cast delay, moves the skill sprite, reports collision data by message
 * and plays a closing animation. create builds the instance in state 8, and attach moves it to
 * state 1. update then steps it from 1 to 3 to 4 to 8 each frame, with state 2 as the cancel path
 * when the owner or the needed target is gone. Position and speed live in the inherited tile
 * position, velX/velY and aux0/aux1, which prepareMove sets and update advances; aux2 holds the
 * team and aux3 the skill id, both passed on in messages and in the damage lookup. Reaching state
 * 8 calls recycle, which either restores timers for reuse or, in sync mode, clears everything and
 * parks the object in a small static pool.
 */
package com.dorverel.app;

import java.util.Vector;

import com.dorverel.graphics.Graphics2;
import com.dorverel.graphics.Log;

public final class Skill extends SpriteObject {

    private static final int POOL_SIZE = 20;
    /**
     * recycle stores sync-mode instances here, at most POOL_SIZE of them; cacheCount is the number
     * of filled slots.
     */
    private static Skill[] pool = new Skill[POOL_SIZE];
    private static int cacheCount = 0;

    static {
        new Vector();
    }

    /**
     * Skill table row from PlayerStats.getSkillData, read at fixed indices: 1 view id, 2/3/4
     * animations for states 1/3/4, 16 cast delay, 19 and 30 effect ids, 23 move mode, 24 duration,
     * 26 movement flags, 27 speed, 28 acceleration.
     */
    protected short[] data;
    private BattleUnit owner;
    private BattleUnit targetUnit;
    /**
     * Duration left in state 3: loaded from data[24], zeroed when the move mode reports done, set
     * to -1 by the screen clamp, and decremented by tickCountdown in mode -1.
     */
    private int remainingTime;
    /**
     * Cast delay for state 1, counted down by Graphics2.frameDelta.
     */
    private int delayTimer;
    /**
     * Frame-time timer for move modes above 0 and mode -1, loaded in setState(3).
     */
    private int moveTimer;
    private Effect ownerEffects;
    private Effect targetEffects;
    /**
     * Fixed destination for flag value 4 and for the mode -3 arrival test; prepareMove refreshes
     * it on every call when flag bit 1 is set.
     */
    private int targetX, targetY;

    public final short[] getData() {

        return data;
    }

    /**
     * Last logical collision origin reported; -1 means none yet, so the first frame with a valid
     * origin is always treated as changed.
     */
    private int lastTargetX = -1, lastTargetY = -1;

    /**
     * Instances are made only through create.
     */
    private Skill() {
    }

    public final int getTypeId() {

        return this.data[12];
    }

    /**
     * Called from setState(8) before the base state changes. Sync mode empties the object,
     * announces it with Message.postObject, releases it and pools it. Otherwise only the timers
     * and keyFlags are restored from data and facing, so attach can start the same instance again.
     */
    private void recycle() {

        this.owner = null;
        this.targetUnit = null;
        this.targetX = this.targetY = 0;
        clearMoveVelocity();
        this.moveTimer = 0;
        this.lastTargetX = this.lastTargetY = -1;
        if(this.syncEnabled) {
            //
            // 同步处理，是在发出消息前把自身对象及其相关对象、
            // 数据等相关内容清空。
            //
            if(this.targetEffects != null) {
                this.targetEffects.recycle();
                this.targetEffects = null;
            }
            if(this.ownerEffects != null) {
                this.ownerEffects.recycle();
                this.ownerEffects = null;
            }
            this.delayTimer = this.remainingTime = 0;
            this.aux2 = this.aux3 = 0;
            Message.postObject(this);
            release();
            // Once POOL_SIZE objects are cached, the instance is not added.
            if(cacheCount < POOL_SIZE) pool[cacheCount++] = this;
        }
        else {
            //
            // 非同步处理，重置计时器与朝向以便再次使用。
            //
            this.delayTimer = this.data[16];
            this.remainingTime = this.data[24];
            // keyFlags goes back to the sprite's facing so the next prepareMove picks that
            // direction.
            this.keyFlags = this.facing;
        }
    }

    /**
     * Rebinds the skill to a caster and target and starts the cast. With movement flags exactly 4,
     * the target's position at this moment becomes the fixed destination. setState(1) also plays
     * the owner effect and the cast animation.
     */
    public final void attach(BattleUnit owner, BattleUnit target) {

        this.owner = owner;
        this.targetUnit = target;
        if(this.data[26] == 4) {
            this.targetX = this.targetUnit.getPixelX();
            this.targetY = this.targetUnit.getPixelY();
        }
        clearMoveVelocity();
        this.keyFlags = this.owner.facing;
        setFlags(this.owner.facing);
        setState(1);
    }

    /**
     * Only stores the flags; prepareMove and the acceleration step in update read them later.
     */
    public final void setKeyFlags(int keyFlags, boolean immediate) {

        this.keyFlags = keyFlags;
    }

    /**
     * Runs the entry action for the new state, then the base setState, then picks the animation
     * for states 1, 3 and 4 from data[2..4]. The entry actions read this.state, which still holds
     * the previous state at that point.
     */
    public final void setState(int objectState) {

        short effectId;
        switch(objectState) {

        case 1:
            //
            // 播放效果光效(自身)
            //
            if((effectId = this.data[19]) > 0) {

                // Sync mode spawns a shared effect; otherwise the instance's own ownerEffects,
                // which create prepared for the same id, is played.
                if(this.syncEnabled) Effect.spawn(effectId, this.owner);

                else this.ownerEffects.play(effectId, this.owner, false);
            }
            break;

        case 2:
            if (this.owner != null) {
                // Cancel path: the owner is told its skill was interrupted, and update moves the
                // skill to state 8 on the next frame.
                this.owner.interruptSkill();
            }
            break;

        case 3:
            // Entering state 3 is only valid from state 1. Otherwise only a log text is built and
            // the placement is skipped, though the base state still changes below.
            if(this.state != 1) {
                StringBuffer s = new StringBuffer();
                s.append("zSkillObject.Start() at , try to Double Start!!  m_state:").append(this.state);
            }
            else {
                // Start point: flag bit 4 places the skill on the target, using its live position
                // when bit 1 is also set and the stored destination otherwise. Without bit 4 the
                // skill starts on the owner.
                if((this.data[26] & 4) != 0) {
                    if((this.data[26] & 1) != 0) {

                        setTileX(this.targetUnit.getPixelX());

                        setTileY(this.targetUnit.getPixelY());
                    }
                    else {
                        setTileX(this.targetX);
                        setTileY(this.targetY);
                    }
                }
                else {
                    setTileX(this.owner.getPixelX());

                    setTileY(this.owner.getPixelY());
                }

                setZ(this.data[9]);
                // Must follow the placement, because the direction toward the target is computed
                // from the current pixel position.
                prepareMove();
                short moveMode;
                // A mode above 0 uses its own value as the time, and mode -1 takes its time from
                // data[25]; other modes leave moveTimer unchanged.
                if((moveMode = this.data[23]) > 0) this.moveTimer = this.data[23];

                else if(moveMode == -1) this.moveTimer = this.data[25];
            }
            break;

        case 8:
            // The hit effect plays only when the skill ends from state 4, not when it is cancelled
            // from state 2.
            if(this.state == 4 && (effectId = this.data[30]) > 0) {

                if(this.syncEnabled) Effect.spawn(effectId, this.targetUnit);

                else this.targetEffects.play(effectId, this.targetUnit, false);
            }
            // Recycle runs before super.setState(8), so the base state becomes 8 after the reset.
            this.recycle();
            break;
        }

        super.setState(objectState);
        // loop stays -1 for the cast animation and for the moving animation except in mode -2.
        // Mode -2 and state 4 pass 1, so isAnimDone can end them.
        int loop = -1;
        int anim;
        // A negative view id skips animation changes, and states other than 1, 3 and 4 also keep
        // the current animation.
        if(this.data[1] >= 0) {

            switch(objectState) {

            case 3:
                anim = this.data[3];
                if(this.data[23] == -2) loop = 1;
                break;

            case 1:
                anim = this.data[2];
                break;

            case 4:
                anim = this.data[4];
                loop = 1;
                break;

            default:
                return;
            }

            // Negative indices, which draw treats as hidden, are passed on without the offset.
            if(anim >= 0) anim += this.getAnimOffset();

            setAnim(anim, loop);
        }
    }

    /**
     * Per-frame step that does nothing in state 8. Delays are counted in the units of
     * Graphics2.frameDelta.
     */
    protected final void update() {

        boolean done = false;
        int state;
        if((state = this.state) == 8) return;

        Log.begin("skill_update");
        updateAnim();
        // Only one effect set is advanced, the owner's if present and otherwise the target's; draw
        // makes the same choice.
        if(this.ownerEffects != null) this.ownerEffects.update();
        else if(this.targetEffects != null) this.targetEffects.update();

        switch(state) {
        case 1:
            // A negative delay never sets done here, so the skill stays in state 1 until a cancel
            // check fires.
            if (this.data[16] >= 0) {
                if (this.delayTimer <= 0) done = true;
                else {
                    this.delayTimer -= Graphics2.frameDelta;
                }
            }
            // The cancel checks win over the delay result, so the skill cannot start while the
            // owner has state 12. When data[15] is 3, the target is not checked.
            if(this.owner == null || this.owner.hasState(12)) {
                setState(2);
            }
            else if(this.data[15] != 3 && (this.targetUnit == null || this.targetUnit.isDead())) {
                setState(2);
            }
            else {
                if(done) {
                    setState(3);
                    if(this.owner != null) {
                        // The owner gets event {1, data[29]} once, as the skill starts moving.
                        this.owner.notifyEvent(new int[]{1, this.data[29]});
                    }
                }
            }
            break;

        case 2:
            setState(8);
            break;

        case 3:
            Log.begin("skill_Move");
            done = false;
            short s = this.data[23];
            // End tests by move mode s: modes above 0 and mode -1 wait for moveTimer, -2 waits for
            // the animation played once, and -3 waits for the exact target pixel. Any other mode
            // ends only through remainingTime.
            if(this.remainingTime > 0) {
                if(s > 0) {
                    if(this.moveTimer > 0) {
                        this.moveTimer -= Graphics2.frameDelta;
                    }
                    else {
                        done = true;
                    }
                }
                else {
                    switch(s) {
                    case -2:
                        if(this.display.isAnimDone()) done = true;
                        break;

                    case -1:
                        if(this.moveTimer > 0) {
                            this.moveTimer -= Graphics2.frameDelta;
                        }
                        else done = true;
                        break;
                    case -3:
                        if(this.getPixelX() == this.targetX && this.getPixelY() == this.targetY) done = true;
                        break;
                    }
                }
            }
            if(done) {
                this.remainingTime = 0;
            }
            // A duration of 0 or less from data[24] ends the move on the first frame. On ending,
            // the owner receives the skill id and the closing animation starts.
            if (this.remainingTime <= 0) {
                this.remainingTime = 0;
                if (this.owner != null) {
                    this.owner.handleMessage(new int[]{this.aux3});
                }
                setState(4);
            }
            else {
                Message msg = null;
                Log.begin("skill_Move_msg");
                // Collision is reported only when the display has frame data and a logical origin
                // of at least 0, and only when that origin changed since the last report, so a
                // static frame sends no repeats.
                if(this.display != null && this.display.getFrameData() != null && this.display.getLogicalX() >= 0) {
                    int logicalX = this.display.getLogicalX();
                    int logicalY = this.display.getLogicalY();
                    if(!(this.lastTargetX == logicalX && this.lastTargetY == logicalY)) {
                        this.lastTargetX = logicalX;
                        this.lastTargetY = logicalY;
                        int[] move = calcMoveTarget(this.lastTargetX, this.lastTargetY, 0);
                        // A message is built only if move[2] or move[3] is nonzero. Message 6
                        // carries kind 1, the team, a follow flag set for mode -1, the skill
                        // position plus move[0] and move[1], move[2], move[3], the owner handle
                        // and the skill id.
                        if(move[2] != 0 || move[3] != 0) {
                            int follow = this.data[23] == -1 ? 1 : 0;
                            int[] args = new int[]{ 1, this.aux2, follow, this.getPixelX() + move[0], this.getPixelY() + move[1], move[2], move[3], this.owner.handle, this.aux3 };

                            msg = Message.obtain(6, args, null, this.handle, -1);
                        }
                    }
                }
                else {
                    StringBuffer beginLog = new StringBuffer();
                    beginLog.append(this.handle).append(" 空的碰撞框");
                }
                if(msg != null) Message.post(msg);
                short flags;
                // Flag bit 1 re-aims at the target every frame through prepareMove, so the skill
                // follows a moving target.
                if(((flags = this.data[26]) & 1) != 0) prepareMove();

                if(this.data[17] == 2) {
                    // 主角跟随技能水平移动，限制在可视范围内
                    int minX = Game.getWidth() >> 1;
                    // minX is half the width and maxX the rest: width 240 gives 120 and 120, and
                    // width 241 gives 120 and 121. A step past either bound is clamped and sets
                    // remainingTime to -1, which ends the move on the next update.
                    int maxX = Game.getWidth() - minX;
                    int x = this.getPixelX() + this.aux0 * this.velX;

                    if(x < minX) {
                        x = minX;
                        this.remainingTime = -1;
                    }
                    else if(x > maxX) {
                        x = maxX;
                        this.remainingTime = -1;
                    }
                    this.setTileX(x);
                    // The owner is moved onto the skill every frame, so the caster travels with
                    // it.
                    this.owner.setTile(this.getPixelX(), this.getPixelY());
                    StringBuffer beginLog = new StringBuffer();
                    beginLog.append("主角跟随技能移动到 x:").append(this.getPixelX()).append(" y:").append(this.getPixelY());
                }
                else {
                    int x = this.getPixelX(), y = this.getPixelY();
                    // Flags 0x2 and 0x8 scale aux0/aux1 by velX/velY, flags 0x3 and 0x9 add
                    // aux0/aux1 directly, and 0x5 sits on the target unit; other values keep the
                    // current position.
                    switch(flags) {
                    case 0x2:
                    case 0x8:
                        int dirX = this.velX;
                        int dirY = this.velY;
                        x += this.aux0 * dirX;
                        y += this.aux1 * dirY;
                        break;

                    case 0x3:
                    case 0x9:
                        x += this.aux0;
                        y += this.aux1;
                        break;

                    case 0x5:
                        x = this.targetUnit.getPixelX();
                        y = this.targetUnit.getPixelY();
                        break;
                    }
                    // Snapping within 4 pixels on both axes lets the exact-match arrival test of
                    // mode -3 succeed with coarse steps. For example, target (100,50) and next
                    // position (97,52) give dx 3 and dy 2, so the skill lands on (100,50). Flag
                    // value 3 is excluded from snapping.
                    if(s == -3 || (flags & 1) != 0) {
                        if(flags != 3) {
                            int dx, dy;
                            dx = Graphics2.abs(this.targetX - x);
                            dy = Graphics2.abs(this.targetY - y);
                            if(dx < 4 && dy < 4) {
                                x = this.targetX;
                                y = this.targetY;
                            }
                        }
                    }
                    this.setTile(x, y);
                }

                // 按移动方向累加速度
                short accel = this.data[28];
                // Acceleration from data[28] applies unless flag bit 8 is set. 0x4106 is the union
                // of the up and down bits prepareMove tests, and 0x1418 the union of left and
                // right. A negative value slows the speed down to 0 without reversing it.
                if((flags & 8) == 0) {
                    if((this.keyFlags & 0x4106) != 0) {
                        this.aux1 += accel;
                        if(this.aux1 < 0) this.aux1 = 0;
                    }
                    else if((this.keyFlags & 0x1418) != 0) {
                        this.aux0 += accel;
                        if(this.aux0 < 0) this.aux0 = 0;
                    }
                }

                Log.end("skill_Move_msg", 1);
            }

            Log.end("skill_Move", 1);
            break;

        case 4:
            // Waits for the closing animation, played once, then finishes.
            if (this.display.isAnimDone()) setState(8);
            break;
        }

        Log.end("skill_update", 1);
    }

    /**
     * Sets the velocity from movement flags data[26]. Flags 0x8/0x9 aim at the target unit, with
     * aux0/aux1 as signed components scaled to speed data[27]. Flags 0x2/0x3 pick one axis from
     * keyFlags, storing the sign in velX/velY and the speed in aux0/aux1. Other flag values keep
     * the current velocity.
     */
    private void prepareMove() {

        if((this.data[26] & 1) != 0) {
            this.targetX = this.targetUnit.getPixelX();
            this.targetY = this.targetUnit.getPixelY();
        }

        short speed = this.data[27];
        int x = 0;
        int y = 0;
        int dist;
        switch(this.data[26]) {

        case 0x8:
        case 0x9:
            x = this.targetUnit.getPixelX();
            y = this.targetUnit.getPixelY();
            clearMoveVelocity();
            x -= this.getPixelX();
            y -= this.getPixelY();
            // Example: offset (30, 40) gives distance 50, so speed 10 yields aux0 6 and aux1 8,
            // with integer division truncating toward zero. A zero distance is raised to 1 to
            // avoid division by zero.
            dist = y * y + x * x;
            dist = Graphics2.sqrt(dist);
            if(dist == 0) dist = 1;
            this.aux0 = (x * speed) / dist;
            this.aux1 = (y * speed) / dist;
            break;

        case 0x2:
        case 0x3:
            int flags = this.keyFlags;
            clearMoveVelocity();
            // Directions are checked in the order up, down, left, right, so when several direction
            // bits are set the first match wins.
            if((flags & 0x102) != 0) {
                this.velY = -1;
                this.aux1 = speed;
            }
            else if((flags & 0x4004) != 0) {
                this.velY = 1;
                this.aux1 = speed;
            }
            else if((flags & 0x408) != 0) {
                this.velX = -1;
                this.aux0 = speed;
            }
            else if((flags & 0x1010) != 0) {
                this.velX = 1;
                this.aux0 = speed;
            }
            break;
        }
    }

    private void clearMoveVelocity() {

        this.velX = 0;
        this.velY = 0;
        this.aux0 = 0;
        this.aux1 = 0;
    }

    /**
     * Draws nothing in state 8 or when data[29] is 1. A negative animation index for the current
     * state hides the sprite, but its screen position is still updated and the effects are still
     * drawn.
     */
    public final void draw() {

        int state;
        if((state = this.state) == 8) return;

        if(this.data[29] == 1) return;

        int visible = 1;
        if(state == 1 && this.data[2] < 0) visible = 0;
        else if(state == 4 && this.data[4] < 0) visible = 0;
        else if(state == 3 && this.data[3] < 0) visible = 0;

        updateScreenPos();
        if(visible != 0) render();

        if(this.ownerEffects != null) this.ownerEffects.draw();
        else if(this.targetEffects != null) this.targetEffects.draw();
    }

    /**
     * Counts calls, not frame time, and only in move mode -1, so the data[24] duration runs out
     * after that many calls while moveTimer runs in parallel.
     */
    public final void tickCountdown() {

        if(this.data[23] == -1) this.remainingTime -= 1;
    }

    /**
     * Attack is totals[4] from the player's stats when the owner is the player unit, otherwise
     * from the owner's stats. The level read from getStatusData selects bonus[level]: if bonus[0]
     * is 0 that value is a percentage of attack minus defense, otherwise it replaces the damage
     * outright. Example: attack 120, defense 20 and bonus[2] = 150 at level 2 in percent mode
     * gives 150. No lower bound is applied, and a non-numeric table entry throws
     * NumberFormatException.
     */
    public final int calcDamage(int defense) {
        PlayerStats player_stats;
        if(this.owner == Game.playerUnit) player_stats = Game.player.getStats();
        else player_stats = this.owner.getStats();
        String[] bonus = PlayerStats.getSkillBonusData(this.aux3);
        int totalAtk = player_stats.totals[4];
        int atkDamage = totalAtk - defense;
        if(bonus != null) {
            int index = 0;
            byte[] levelData;
            if((levelData = player_stats.getStatusData(this.aux3)) != null) {
                index = levelData[0];
            }
            if(index > 0) {
                int skillAtkRadio = Integer.parseInt(bonus[index + 1 - 1]);
                if(Integer.parseInt(bonus[0]) == 0) atkDamage = atkDamage * skillAtkRadio/100;
                else atkDamage = skillAtkRadio;
            }
        }
        return atkDamage;
    }

    /**
     * Ignores every message.
     */
    public final boolean handleEvent(Message message) {

        return false;
    }

    /**
     * Builds a fresh instance for one skill id, with timers from data[24] and data[16], the team
     * in aux2 and the skill id in aux3. In the local branch, the owner and target effect objects
     * are created up front so setState can play them later. The sprite is reloaded only if the
     * view id differs or no display exists. setBaseState(8) bypasses setState's recycle, so update
     * and draw do nothing until attach.
     */
    public static final Skill create(int skillId, BattleUnit owner, BattleUnit target, int team, boolean syncEnabled) {
        Skill skill = new Skill();
        StringBuffer beginLog = new StringBuffer();
        beginLog.append("skill guid:");
        beginLog.append(skill.handle);
        skill.owner = owner;
        skill.targetUnit = target;
        skill.aux2 = team;
        skill.syncEnabled = false;
        skill.aux3 = skillId;
        skill.aux0 = skill.aux1 = 0;
        skill.data = PlayerStats.getSkillData(skillId);
        skill.remainingTime = skill.data[24];
        skill.delayTimer = skill.data[16];
        short s;
        if(skill.data[26] == 4) {
            skill.targetX = skill.targetUnit.getPixelX();
            skill.targetY = skill.targetUnit.getPixelY();
        }
        skill.keyFlags = skill.owner.facing;
        skill.setFlags(skill.owner.facing);
        if(skill.syncEnabled) {
            skill.actions = new int[]{ 5 };
            Message.dispatch(skill);
        }
        else {
            if((s = skill.data[19]) > 0) {
                skill.ownerEffects = Effect.create(s, skill.owner, false);
            }
            if((s = skill.data[30]) > 0) {
                skill.targetEffects = Effect.create(s, skill.targetUnit, false);
            }
        }
        if((s = skill.data[1]) != skill.defaultViewId || skill.display == null) {
            skill.defaultViewId = s;
            skill.setRenderer(SpriteCache.getSprite(skill.defaultViewId));
        }
        skill.setBaseState(8);
        return skill;
    }

    public final SpriteObject getOwner() {
        return owner;
    }

    /**
     * Drops the effect references without releasing them, then releases the base sprite.
     */
    public final void clearEffects(){
        ownerEffects = targetEffects = null;
        super.release();
    }

    /**
     * The base sprite and the effects are released only in sync mode; in both modes the effect
     * references are cleared.
     */
    public final void release() {
        if(this.syncEnabled) {
            super.release();
            if(this.ownerEffects != null) this.ownerEffects.release();
            if (this.targetEffects != null) this.targetEffects.release();
        }
        this.ownerEffects = this.targetEffects = null;
    }

    // 绕过本类的状态处理，直接设置基类状态
    private void setBaseState(int state) {
        super.setState(state);
    }

}
