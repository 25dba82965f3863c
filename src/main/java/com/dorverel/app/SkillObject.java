/*
 * Runs one skill projectile or area effect as a state machine that per-frame onRender calls drive.
 * create fills an instance from the skill's short array and leaves it in state 8. setup attaches a
 * caster and target and enters state 1, which counts down a delay. State 3 then places the object,
 * moves it each frame and dispatches collision messages. When its hit points reach zero it enters
 * state 4, and once that animation finishes it returns to state 8; state 2 cancels straight to 8.
 * setMoveFlag does each state's entry work and picks the animation, while draw paints the sprite
 * and whichever start or hit effect is present.
 */
package com.dorverel.app;

import java.util.Vector;

import app.game.GameEngine;
import app.game.Sprite;

public final class SkillObject extends SpriteActor {
    /**
     * Caster: the starting position, the receiver of commands and onReset, and, under one movement
     * mode, moved along with the skill. Cleared on entering state 8.
     */
    private BattleActor parent;
    private BattleActor target;
    /**
     * Per-skill table from PlayerStats.getSkillData. Indices used here include 1 to 4 for sprite
     * and animations, 16 for start delay, 23 for lifetime mode, 24 for hit points and 26 for
     * movement flags.
     */
    private short[] skillData;
    /**
     * Destination point, fixed when skillData[26] is exactly 4 and refreshed from the target when
     * its bit 0 is set; also the arrival point for lifetime mode -3.
     */
    private int targetX;
    private int targetY;
    /**
     * Remaining hits; state 3 ends the skill once this is zero or less.
     */
    private int hitPoints;
    /**
     * Milliseconds left before state 1 may move on to state 3.
     */
    private int delay;
    /**
     * Milliseconds of lifetime left in state 3 for the timed lifetime modes.
     */
    private int timeLeft;
    /**
     * Animation frame and palette that last produced a collision box, so each pair yields at most
     * one box in a row; -1 means none yet.
     */
    private int lastFrameX = -1;
    private int lastFrameY = -1;
    private int hitCount;
    private int damageCount;
    /**
     * Effects made in create when autoRender is false; draw and onRender use the start effect if
     * present, otherwise the hit effect.
     */
    private Effect startEffect;
    private Effect hitEffect;
    /**
     * Fixed-size store of torn-down instances; poolSize counts the filled slots from index 0 and
     * never passes 20.
     */
    private static SkillObject[] pool = new SkillObject[20];
    private static int poolSize = 0;

    static {
        new Vector();
    }

    public final short[] getData() {
        return this.skillData;
    }

    private SkillObject() {
    }

    /**
     * Reattaches a caster and target and enters state 1; skillData must already be set by create.
     * Speeds are zeroed so no motion carries over, and the key mask and facing copy the caster's.
     */
    public final void setup(BattleActor parent, BattleActor target) {
        this.parent = parent;
        this.target = target;
        if (this.skillData[26] == 4) {
            this.targetX = this.target.getTileX();
            this.targetY = this.target.getTileY();
        }
        this.resetSpeed();
        this.keyMask = this.parent.facingMask;
        this.setFacingMask(this.parent.facingMask);
        this.setMoveFlag(1);
    }

    /**
     * Only the key code is kept; the press flag has no effect.
     */
    public final void setKey(int keyCode, boolean press) {
        this.keyMask = keyCode;
    }

    /**
     * Does the entry work for the new state, hands the change to the base class, then picks the
     * animation. Checks of this.moveFlag in the first switch run before super.setMoveFlag replaces
     * it, so they see the state being left.
     */
    public final void setMoveFlag(int state) {
        short eid;
        switch (state) {
            case 1: {
                // skillData[19] is the start effect id; only positive ids show one, on the caster.
                if ((eid = this.skillData[19]) <= 0) break;
                if (this.autoRender) {
                    Effect.create(eid, this.parent);
                    break;
                }
                // Reuses the effect built in create instead of creating a new one.
                this.startEffect.change(eid, this.parent, false);
                break;
            }
            case 2: {
                if (this.parent == null) break;
                this.parent.onTick();
                break;
            }
            case 3: {
                new StringBuffer().append(this.id).append(" zSkillObject.Start():").append(this.skillId).append(" guid:").append(this.id).append(" parent:").append(this.parent);
                new StringBuffer().append(this.parent.layer).append("");
                // State 3 is set up only when coming from state 1; from any other state the
                // position is left as it was, though the base state still changes below.
                if (this.moveFlag != 1) {
                    new StringBuffer().append("zSkillObject.Start() at , try to Double Start!!  m_state:").append(this.moveFlag);
                    break;
                }
                // Bit 4 of skillData[26] starts the skill at the target, at its live tile when bit
                // 0 is also set, else at the stored point; without bit 4 it starts on the caster.
                if ((this.skillData[26] & 4) != 0) {
                    if ((this.skillData[26] & 1) != 0) {
                        this.setTileX(this.target.getTileX());
                        this.setTileY(this.target.getTileY());
                    } else {
                        this.setTileX(this.targetX);
                        this.setTileY(this.targetY);
                    }
                } else {
                    this.setTileX(this.parent.getTileX());
                    this.setTileY(this.parent.getTileY());
                }
                this.setTileZ(this.skillData[9]);
                // Computes the starting speeds from the position just set.
                this.updateTargetDirection();
                // A positive skillData[23] is itself the lifetime in milliseconds. A value of -1
                // takes the lifetime from skillData[25]. Other values use no timer.
                if ((eid = this.skillData[23]) > 0) {
                    this.timeLeft = this.skillData[23];
                    break;
                }
                if (eid != -1) break;
                this.timeLeft = this.skillData[25];
                break;
            }
            case 8: {
                // The hit effect shows only when the skill ends from state 4, not when it is
                // cancelled through state 2.
                if (this.moveFlag == 4) {
                    if ((eid = this.skillData[30]) > 0) {
                        if (this.autoRender) {
                            Effect.create(eid, this.target);
                        } else {
                            this.hitEffect.change(eid, this.target, false);
                        }
                    }
                }
                // Clears references and motion so nothing carries into a later setup.
                this.parent = null;
                this.target = null;
                this.targetX = 0;
                this.targetY = 0;
                this.resetSpeed();
                this.timeLeft = 0;
                this.lastFrameX = -1;
                this.lastFrameY = -1;
                this.hitCount = 0;
                if (this.autoRender) {
                    if (this.hitEffect != null) {
                        this.hitEffect.recycle();
                        this.hitEffect = null;
                    }
                    if (this.startEffect != null) {
                        this.startEffect.recycle();
                        this.startEffect = null;
                    }
                    this.delay = 0;
                    this.skillId = 0;
                    this.camp = 0;
                    this.hitPoints = 0;
                    new StringBuffer().append(this.id).append(" \u9500\u6bc1\uff0c\u4ece globle\u91cc\u9762\u5220\u9664\uff01").append(" skillID:").append(this.skillId);
                    MessageDispatcher.unregister(this);
                    this.reset();
                    // return the object to the pool while there is room
                    if (poolSize >= 20) break;
                    SkillObject.pool[poolSize] = this;
                    ++poolSize;
                    break;
                }
                // Without autoRender the object stays usable, so delay, hit points and key mask
                // are reloaded ready for the next setup.
                this.delay = this.skillData[16];
                this.hitPoints = this.skillData[24];
                this.keyMask = this.facingMask;
                break;
            }
        }
        // From here on moveFlag holds the new state.
        super.setMoveFlag(state);
        // skillData[1] is the sprite id; a negative id leaves the animation alone.
        if ((eid = this.skillData[1]) < 0) {
            return;
        }
        int idx;
        // Default loop argument is -1. State 4, and state 3 under lifetime mode -2, pass 1
        // instead; mode -2 ends the skill when the renderer reports the animation finished.
        int loop = -1;
        switch (state) {
            case 1: {
                idx = this.skillData[2];
                break;
            }
            case 3: {
                idx = this.skillData[3];
                if (this.skillData[23] != -2) break;
                loop = 1;
                break;
            }
            case 4: {
                idx = this.skillData[4];
                loop = 1;
                break;
            }
            // States 2 and 8 keep the current animation.
            default: {
                return;
            }
        }
        // A non-negative base index is offset by the facing, so each direction has its own
        // animation; for example, base 6 with facing 2 plays animation 8. A negative index passes
        // through unchanged.
        if (idx >= 0) {
            idx += this.getFacing();
        }
        this.setFrameIndex(idx, loop);
    }

    /**
     * Per-frame update: renders the present effect, then advances the state machine. State 8 is
     * idle and skips everything, including commitRender.
     */
    protected final void onRender() {
        MessageDispatcher msg;
        int flag = this.moveFlag;
        if (flag == 8) {
            return;
        }
        this.commitRender();
        if (this.startEffect != null) {
            this.startEffect.onRender();
        } else if (this.hitEffect != null) {
            this.hitEffect.onRender();
        }
        switch (flag) {
            case 1: {
                boolean canAttack = false;
                // A negative skillData[16] never lets the skill start. The delay is tested before
                // it is reduced, so the start lands one frame after it reaches zero: delay 100
                // with 60 ms frames goes 100, 40, -20, then starts.
                if (this.skillData[16] >= 0) {
                    if (this.delay <= 0) {
                        canAttack = true;
                    } else {
                        this.delay -= GameEngine.elapsedMillis;
                    }
                }
                // Cancels through state 2 when the caster is gone or has status 12.
                if (this.parent == null || this.parent.hasStatus(12)) {
                    this.setMoveFlag(2);
                    return;
                }
                // A skillData[15] of 3 lets the skill go ahead without a living target.
                if (this.skillData[15] != 3 && (this.target == null || this.target.isDead())) {
                    this.setMoveFlag(2);
                    return;
                }
                if (!canAttack) break;
                this.setMoveFlag(3);
                if (this.parent == null) break;
                this.parent.handleCommand(new int[]{1, this.skillData[29]});
                break;
            }
            case 3: {
                msg = null;
                // Lifetime checks run only while hit points remain; each mode may zero them on
                // this frame.
                if (this.hitPoints > 0) {
                    short time;
                    // The positive mode and mode -1 both count timeLeft down by the frame's
                    // elapsed milliseconds and zero the hit points once it is used up; mode -1 can
                    // also lose hit points through onHit.
                    if ((time = this.skillData[23]) > 0) {
                        if (this.timeLeft > 0) {
                            this.timeLeft -= GameEngine.elapsedMillis;
                        } else {
                            new StringBuffer().append(this.id).append(" \u65f6\u95f4\u5230\uff0c\u6b7b\u4ea1\uff01");
                            this.hitPoints = 0;
                        }
                    } else {
                        switch (time) {
                            case -1: {
                                if (this.timeLeft > 0) {
                                    this.timeLeft -= GameEngine.elapsedMillis;
                                    break;
                                }
                                new StringBuffer().append(this.id).append(" \u65f6\u95f4\u5230\uff0c\u6b7b\u4ea1\uff01");
                                this.hitPoints = 0;
                                break;
                            }
                            case -2: {
                                if (!this.renderer.isFinished()) break;
                                new StringBuffer().append(this.id).append(" \u52a8\u753b\u5b8c\uff0c\u6b7b\u4ea1\uff01");
                                this.hitPoints = 0;
                                break;
                            }
                            case -3: {
                                // Mode -3 ends only on exact arrival at the stored point;
                                // updateMovement snaps onto it within 4 units for most movement
                                // flags.
                                if (this.getTileX() != this.targetX || this.getTileY() != this.targetY) break;
                                new StringBuffer().append(this.id).append(" \u5230\u8fbe\u5730\u70b9\uff0c\u6b7b\u4ea1\uff01");
                                this.hitPoints = 0;
                            }
                        }
                    }
                }
                // On running out, the caster is notified through onReset and the skill enters
                // state 4, skipping collision and movement this frame.
                if (this.hitPoints <= 0) {
                    new StringBuffer().append(this.id).append(" \u6b7b\u4ea1\uff0c\u8f6c\u5230\u6b7b\u4ea1\u72b6\u6001\uff01\uff01");
                    this.hitPoints = 0;
                    if (this.parent != null) {
                        (new int[1])[0] = this.skillId;
                        this.parent.onReset();
                    }
                    this.setMoveFlag(4);
                    return;
                }
                Sprite s = this.renderer;
                new StringBuffer().append("\u6280\u80fd:").append(this.skillId).append(" \u52a8\u753b\u51fa\u73b0\u78b0\u649e\u6b21\u6570\uff1a").append(++this.hitCount);
                // A box is built only when a sprite definition and a current frame exist, and only
                // when the frame or palette differs from the last box's. A box of zero width and
                // height sends nothing.
                if (s != null && s.getDefinition() != null && s.getCurrentFrame() >= 0) {
                    int frameX = s.getCurrentFrame();
                    int frameY = s.getCurrentPalette();
                    if (this.lastFrameX == frameX && this.lastFrameY == frameY) {
                        new StringBuffer().append(this.id).append(" \u5df2\u7ecf\u4ea7\u751f\u8fc7frame\u7684\u4e0d\u518d\u4ea7\u751f\u4f24\u5bb3\u6846\u4e86\uff01\uff01\uff01");
                    } else {
                        this.lastFrameX = frameX;
                        this.lastFrameY = frameY;
                        // The result is used as x offset, y offset, width and height, the offsets
                        // being added to the skill's tile below.
                        int[] rect = this.project(this.lastFrameX, this.lastFrameY, 0);
                        if (rect[2] == 0 && rect[3] == 0) {
                            new StringBuffer().append(this.id).append(" \u7a7a\u7684\u78b0\u649e\u6846");
                        } else {
                            new StringBuffer().append(this.id).append(" \u78b0\u649e\u6846 x:").append(rect[0] + this.offsetX).append(" y:").append(rect[1] + this.offsetY).append(" w:").append(rect[2]).append(" h:").append(rect[3]).append(" \u5b9e\u9645\u4ea7\u751f\u6b21\u6570:").append(++this.damageCount);
                            // Payload: 1, camp, 1 when lifetime mode is -1 else 0, the box offset
                            // by the skill's tile, its size, the caster id and the skill id; this
                            // object's id is the sender. parent must be non-null here.
                            msg = MessageDispatcher.obtain(6, new int[]{1, this.camp, this.skillData[23] == -1 ? 1 : 0, this.getTileX() + rect[0], this.getTileY() + rect[1], rect[2], rect[3], this.parent.id, this.skillId}, null, this.id, -1);
                        }
                    }
                } else {
                    new StringBuffer().append(this.id).append(" \u7a7a\u7684\u78b0\u649e\u6846");
                }
                if (msg != null) {
                    MessageDispatcher.dispatchOrQueue(msg);
                }
                // Movement runs after the collision test, so the box uses the position from before
                // this frame's move.
                this.updateMovement();
                return;
            }
            case 2: {
                new StringBuffer().append(this.id).append(" \u53d6\u6d88\uff0c\u7ed9\u65bd\u6cd5\u8005\u53d1\u9001\u4e00\u4e2a\u6d88\u606f\u3002");
                // Cancelling tears down at once, with no state 4 animation or hit effect.
                this.setMoveFlag(8);
                break;
            }
            case 4: {
                // Waits for the end animation before tearing down.
                if (this.renderer.isFinished()) {
                    this.setMoveFlag(8);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Moves the skill one frame. state and dirX hold the horizontal and vertical step sizes, and
     * velocityX and velocityY hold their signs, except that flags 3 and 9 add state and dirX
     * without the signs. Bit 0 of skillData[26] re-aims at the target first, and skillData[28]
     * then adds acceleration to one step size.
     */
    private void updateMovement() {
        short flag = this.skillData[26];
        if ((flag & 1) != 0) {
            this.updateTargetDirection();
        }
        // A skillData[17] of 2 drags the caster along with the skill.
        if (this.skillData[17] == 2) {
            int dz = this.state;
            int dx = this.dirX;
            // Half a tile is both the largest step and the margin kept from each edge; the upper
            // edges are the camera values less that margin. Example: half tile 8 and a horizontal
            // step of 20 moves 8, 8, then 4.
            int tileSize = GameContext.getTileSize() >> 1;
            int maxX = GameContext.getCameraX() - tileSize;
            int maxY = GameContext.getCameraY() - tileSize;
            boolean blocked = false;
            int dirX = this.velocityX;
            int dirY = this.velocityY;
            // move in steps of at most half a tile, stopping at the map edge or a blocked cell
            while (dz > 0 || dx > 0) {
                int curX = this.getTileX();
                int curY = this.getTileY();
                int stepX = dz > tileSize ? tileSize : dz;
                int stepY = dx > tileSize ? tileSize : dx;
                int nextX = curX + stepX * dirX;
                int nextY = curY + stepY * dirY;
                // Reaching an edge clamps to it and ends the loop there.
                if (nextX < tileSize) {
                    nextX = tileSize;
                    blocked = true;
                } else if (nextX > maxX) {
                    nextX = maxX;
                    blocked = true;
                }
                if (nextY < tileSize) {
                    nextY = tileSize;
                    blocked = true;
                } else if (nextY > maxY) {
                    nextY = maxY;
                    blocked = true;
                }
                if (blocked) {
                    this.setTile(nextX, nextY);
                    break;
                }
                // A blocked cell keeps the last free position.
                if (GameContext.isBlockedAt(nextX, nextY)) {
                    this.setTile(curX, curY);
                    break;
                }
                dz -= stepX;
                dx -= stepY;
                this.setTile(nextX, nextY);
            }
            // The caster is put on the skill's final tile, so parent must not be null here.
            this.parent.setTile(this.getTileX(), this.getTileY());
            new StringBuffer().append("\u4e3b\u89d2\u8ddf\u968f\u6280\u80fd\u79fb\u52a8\u5230 x:").append(this.getTileX()).append(" y:").append(this.getTileY());
        } else {
            int nx = this.getTileX();
            int ny = this.getTileY();
            switch (flag) {
                case 2: 
                case 8: {
                    nx += this.state * this.velocityX;
                    ny += this.dirX * this.velocityY;
                    break;
                }
                case 3: 
                case 9: {
                    nx += this.state;
                    ny += this.dirX;
                    break;
                }
                // Flag 5 jumps straight onto the target's tile each frame.
                case 5: {
                    nx = this.target.getTileX();
                    ny = this.target.getTileY();
                    break;
                }
            }
            // Snaps to the stored point when within 4 units on both axes, for lifetime mode -3 or
            // flags with bit 0 set, but never for flag 3. Example: point (100, 50) and next
            // position (97, 52) become (100, 50).
            if (!(this.skillData[23] != -3 && (flag & 1) == 0 || flag == 3)) {
                int dx = GameEngine.absValue(this.targetX - nx);
                int dy = GameEngine.absValue(this.targetY - ny);
                if (dx < 4 && dy < 4) {
                    nx = this.targetX;
                    ny = this.targetY;
                }
            }
            this.setTile(nx, ny);
        }
        new StringBuffer().append(this.id).append(" \u8ddf\u65b0\u5230\u65b0\u5750\u6807,x:").append(this.getTileX()).append("\u3000y\uff1a").append(this.getTileY());
        short accel = this.skillData[28];
        new StringBuffer().append("Skill Accelerate:").append(accel);
        // Bit 3 of skillData[26] turns acceleration off. 0x4106 is 0x102 | 0x4004, the masks that
        // choose vertical motion in updateTargetDirection, so it grows dirX; 0x1418 is 0x408 |
        // 0x1010 and grows state. Clamping at 0 lets a negative acceleration slow the skill to a
        // stop.
        if ((flag & 8) == 0) {
            if ((this.keyMask & 0x4106) != 0) {
                this.dirX += accel;
                if (this.dirX < 0) {
                    this.dirX = 0;
                }
            } else if ((this.keyMask & 0x1418) != 0) {
                this.state += accel;
                if (this.state < 0) {
                    this.state = 0;
                }
            }
        }
    }

    /**
     * Recomputes step sizes and signs from skillData[26], using skillData[27] as speed. With bit 0
     * set the stored point first follows the target. Values of skillData[26] other than 2, 3, 8
     * and 9 leave the speeds unchanged.
     */
    private void updateTargetDirection() {
        if ((this.skillData[26] & 1) != 0) {
            this.targetX = this.target.getTileX();
            this.targetY = this.target.getTileY();
        }
        short speed = this.skillData[27];
        switch (this.skillData[26]) {
            case 8: 
            case 9: {
                int tx = this.target.getTileX();
                int ty = this.target.getTileY();
                int dx = tx - this.getTileX();
                int dy = ty - this.getTileY();
                // Scales the vector to the target by speed over lookupScaled of the squared
                // distance; when that returns 0 the previous speeds stay.
                int len = GameEngine.lookupScaled(dx * dx + dy * dy);
                if (len != 0) {
                    this.state = dx * speed / len;
                    this.dirX = dy * speed / len;
                }
                if (this.skillData[26] != 8) {
                    this.resetSpeed();
                    return;
                }
                // Flag 8 splits the result into signs in velocityX and velocityY and absolute step
                // sizes, the form updateMovement multiplies back; a sign stays as it was when the
                // target is level on that axis.
                if (tx > this.getTileX()) {
                    this.velocityX = 1;
                } else if (tx < this.getTileX()) {
                    this.velocityX = -1;
                }
                if (ty > this.getTileY()) {
                    this.velocityY = 1;
                } else if (ty < this.getTileY()) {
                    this.velocityY = -1;
                }
                this.state = GameEngine.absValue(this.state);
                this.dirX = GameEngine.absValue(this.dirX);
                return;
            }
            case 2: 
            case 3: {
                // Flags 2 and 3 move straight in the key direction at full speed. Masks are tested
                // in order, so the first match wins; with no match the speeds stay zero after
                // resetSpeed.
                int keyMask = this.keyMask;
                this.resetSpeed();
                if ((keyMask & 0x102) != 0) {
                    this.velocityY = -1;
                    this.dirX = speed;
                    return;
                }
                if ((keyMask & 0x4004) != 0) {
                    this.velocityY = 1;
                    this.dirX = speed;
                    return;
                }
                if ((keyMask & 0x408) != 0) {
                    this.velocityX = -1;
                    this.state = speed;
                    return;
                }
                if ((keyMask & 0x1010) != 0) {
                    this.velocityX = 1;
                    this.state = speed;
                    return;
                }
                new StringBuffer().append("\u6b63\u65b9\u5411\u901f\u5ea6\uff0cspeedx\uff1a").append(this.state).append(" y:").append(this.dirX).append(" speed:").append(speed);
            }
        }
    }

    private void resetSpeed() {
        this.velocityX = 0;
        this.velocityY = 0;
        this.dirX = 0;
        this.state = 0;
    }

    /**
     * Skips idle skills and any whose skillData[29] is 1. The sprite is hidden when the current
     * state's animation index is negative (skillData[2], [3] or [4] for states 1, 3 and 4), but
     * the start or hit effect is still drawn.
     */
    public final void draw() {
        if (this.moveFlag == 8) {
            return;
        }
        if (this.skillData[29] == 1) {
            return;
        }
        boolean drawImg = true;
        if (this.moveFlag == 1 && this.skillData[2] < 0) {
            drawImg = false;
        } else if (this.moveFlag == 4 && this.skillData[4] < 0) {
            drawImg = false;
        } else if (this.moveFlag == 3 && this.skillData[3] < 0) {
            drawImg = false;
        }
        this.computeOffset();
        if (drawImg && this.renderer != null) {
            this.renderer.setPosition(this.offsetX, this.offsetY);
            this.renderer.paint();
        }
        if (this.startEffect != null) {
            this.startEffect.draw();
        } else if (this.hitEffect != null) {
            this.hitEffect.draw();
        }
    }

    /**
     * Only lifetime mode -1 loses a hit point per hit; state 3 in onRender then ends the skill
     * when none remain.
     */
    public final void onHit() {
        if (this.skillData[23] == -1) {
            new StringBuffer().append(this.id).append(" \u78b0\u649e\u5230\u76ee\u6807\uff0c\u51cf\u8840\u4e00\u6b21\uff0c\u6b7b\u4ea1\uff01");
            --this.hitPoints;
        }
    }

    /**
     * Damage is the caster's total stat 4 less armorValue, clamped at 0. A bonus row replaces it
     * when byte 0 of getSkillState gives a level above 0. Element 0 picks the mode: 0 scales by a
     * percent, anything else sets a flat value. Element at the level's index holds the value.
     * Example: stat 50, armor 10, level 2, row {"0","120","150"} gives 40 * 150 / 100 = 60.
     * Non-numeric entries throw NumberFormatException.
     */
    public final int calcDamage(int armorValue) {
        PlayerStats playerStats = this.parent.getStats();
        String[] bonusStr = PlayerStats.getSkillBonusText(this.skillId);
        int attackBase = playerStats.getTotalStats()[4];
        int result = attackBase - armorValue;
        if (bonusStr != null) {
            int bonusLevel = 0;
            byte[] state;
            if ((state = playerStats.getSkillState(this.skillId)) != null) {
                bonusLevel = state[0];
            }
            if (bonusLevel > 0) {
                int bonusValue = Integer.parseInt(bonusStr[1 + bonusLevel - 1]);
                result = Integer.parseInt(bonusStr[0]) == 0 ? result * bonusValue / 100 : bonusValue;
            }
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Builds a fresh instance for skillId, copying hit points and start delay from its data and
     * facing the caster's way; parent must be non-null. Effects are made once here and reused
     * later through change. It ends in state 8 through the base class only, so none of
     * setMoveFlag(8)'s teardown or hit effect runs; setup then brings it to state 1.
     */
    public static final SkillObject create(int skillId, BattleActor parent, BattleActor target, int camp, boolean isMonsterFire) {
        SkillObject s = new SkillObject();
        new StringBuffer().append("skill guid:").append(s.id);
        s.parent = parent;
        s.target = target;
        s.camp = camp;
        s.autoRender = false;
        s.skillId = skillId;
        s.state = 0;
        s.dirX = 0;
        s.hitCount = 0;
        s.skillData = PlayerStats.getSkillData(skillId);
        s.hitPoints = s.skillData[24];
        s.delay = s.skillData[16];
        if (s.skillData[26] == 4 && s.target != null) {
            s.targetX = s.target.getTileX();
            s.targetY = s.target.getTileY();
        }
        s.keyMask = s.parent.facingMask;
        s.setFacingMask(s.parent.facingMask);
        int sus;
        if (s.autoRender) {
            s.data = new byte[]{5};
            MessageDispatcher.register(s);
        } else {
            if ((sus = s.skillData[19]) > 0) {
                s.startEffect = Effect.create(sus, s.parent, false);
            }
            if ((sus = s.skillData[30]) > 0) {
                s.hitEffect = Effect.create(sus, s.target, false);
            }
        }
        // The sprite is fetched from SpriteCache only when the frame id changes or no renderer
        // exists yet.
        if ((sus = s.skillData[1]) != s.frameId || s.renderer == null) {
            s.frameId = sus;
            s.setDrawable(SpriteCache.getSprite(s.frameId));
        }
        s.superSetMoveFlag(8);
        return s;
    }

    public final boolean accept(MessageDispatcher msg) {
        return false;
    }

    public final SpriteActor getParent() {
        return this.parent;
    }

    /**
     * Drops effect references without recycling or resetting them, then resets only the base
     * class.
     */
    public final void clearEffects() {
        this.startEffect = null;
        this.hitEffect = null;
        super.reset();
    }

    /**
     * Base class and effects are reset only under autoRender; the effect references are dropped in
     * every case.
     */
    public final void reset() {
        if (this.autoRender) {
            super.reset();
            if (this.startEffect != null) {
                this.startEffect.reset();
            }
            if (this.hitEffect != null) {
                this.hitEffect.reset();
            }
        }
        this.startEffect = null;
        this.hitEffect = null;
    }

    // changes state through the base class only, skipping this class's state handling
    private void superSetMoveFlag(int state) {
        super.setMoveFlag(state);
    }
}
