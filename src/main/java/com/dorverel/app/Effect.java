/*
 * Plays one visual effect described by a row of the effect table, which is loaded lazily from
 * /effect.ini. The effect is either a sprite animation or, when the row's mode column (index 5) is
 * 1, a number drawn digit by digit. The create factories either take an instance from a static
 * pool of up to 20 recycled effects and register it with MessageDispatcher, or build a fresh one;
 * init then copies the row into fields. Each onRender call counts the duration down, positions the
 * effect and recycles it when done, and draw paints the animation or the digits. Sequence effects
 * step through a list of effect ids from /effectsequence.ini: draw advances the index and onRender
 * loads the next row.
 */
package com.dorverel.app;

import java.util.Hashtable;
import app.game.ConfigParser;
import app.game.GameEngine;
import app.game.Layers;
import app.game.Sprite2;

public final class Effect extends SpriteActor {
    private int effectId;
    private boolean inPool;
    /**
     * Milliseconds left before the effect counts as finished; copied from row index 4 and reduced
     * by onRender.
     */
    private long duration;
    /**
     * Set once duration reaches zero; cleared whenever a row is played, restarted or loaded.
     */
    private boolean finished;
    private int priority;
    /**
     * Vertical offset from row index 6, added to the painted y and to the y used by followTarget.
     */
    private int yOffset;
    private int number;
    private String numberText;

    /**
     * Effect ids played in turn by sequence effects; a non-positive entry or the end of the array
     * stops the run.
     */
    private short[] sequence = null;
    private int sequenceIndex;
    /**
     * Frame index of the digit 0 in digit mode; digit d is painted with frame digitBase + d.
     */
    private int digitBase;
    private boolean looping;

    /**
     * Position step from row indexes 7 and 8; onRender adds it to the position on each call.
     */
    private int effectOffsetX;
    private int effectOffsetY;

    /**
     * Recycled auto-rendered effects used as a stack; poolCount is the number of filled slots at
     * the front.
     */
    private static Effect[] pool = new Effect[20];
    private static int poolCount = 0;

    /**
     * Cached /effect.ini rows keyed by effect id; every Effect that loads the same id gets the
     * same short array.
     */
    private static Hashtable effectTable;
    private short[] effectData;
    private static Hashtable sequenceTable;

    public final int getEffectId() {
        return effectId;
    }

    /**
     * True until recycle has set move flag 11.
     */
    public final boolean hitTest() {
        return moveFlag != 11;
    }

    /**
     * Reloads the row only when the id changes, then restarts timing and animation; a duration of
     * -2 passes loop count 1, any other value passes -1.
     */
    public final void play(int id) {
        if (id != effectId) {
            effectData = loadData(id);
            effectId = id;
        }
        setMoveFlag(3);

        duration = effectData[4];

        renderer.setAnimation(effectData[1], effectData[4] == -2 ? 1 : -1);
        renderer.setAnimation(0);
        finished = false;
    }

    /**
     * Same as play without reloading; if no row was ever loaded, it only sets the move flag back
     * to 3.
     */
    public final void restart() {
        setMoveFlag(3);
        if (effectData == null) return;
        duration = effectData[4];
        renderer.setAnimation(effectData[1], effectData[4] == -2 ? 1 : -1);
        renderer.setAnimation(0);
        finished = false;
    }

    /**
     * Loads the row for effectId and copies its columns into fields: index 0 is the sprite id, 1
     * is the digit base or animation index, 3 is the draw priority used as tile z, 4 is the
     * duration, 5 is the mode, and 6 to 8 are offsets. An unknown id leaves effectData null and
     * stops after the move flag is set.
     */
    private void init(int effectId, boolean autoRender) {
        this.effectId = effectId;
        this.autoRender = autoRender;
        short[] fx = loadData(effectId);
        effectData = fx;
        setMoveFlag(3);
        if (fx == null) return;
        setFrameId(fx[0]);
        int sprId = fx[0];
        // In mode 1 the effect draws digits, so index 1 is the digit base rather than an animation
        // index.
        boolean direct = fx[5] == 1;
        if (direct) {
            digitBase = fx[1];
        } else {
            setFrameIndex(fx[1]);
        }
        duration = fx[4];
        priority = fx[3];
        yOffset = fx[6];
        effectOffsetX = fx[7];
        effectOffsetY = fx[8];
        setTileZ(priority);

        // A duration of -2 plays the animation once and never times out; any other value passes -1
        // as the loop count.
        int loop = -1;
        if (fx[4] == -2) loop = 1;

        new StringBuffer()
                .append("Creat 特效 id:").append(effectId)
                .append(",spr:").append(sprId)
                .append(",anim:").append(frameIndex)
                .append(",res:").append(SpriteCache.getSpriteName(sprId));

        // A negative sprite id leaves the drawable unset.
        if (sprId >= 0) {
            setDrawable(SpriteCache.getSprite(sprId));
            if (!direct) {
                setFrameIndex(frameIndex, loop);
            }
        }
    }

    /**
     * Clones the row before writing, so the cached table array shared with other effects of the
     * same id keeps its value.
     */
    public final void setDuration(int value) {
        duration = value;
        effectData = effectData.clone();
        effectData[4] = (short) value;
    }

    /**
     * Pops the last pooled instance and clears its slot, or allocates a new one when the pool is
     * empty.
     */
    private static Effect obtainFromPool() {
        Effect fx;
        if (poolCount > 0) {
            new StringBuffer().append("zEffect.Create by Pool s_poolCount = ").append(poolCount);
            poolCount--;
            fx = pool[poolCount];
            pool[poolCount] = null;
        } else {
            new StringBuffer().append("zEffect.Create by New s_poolCount = ").append(poolCount);
            fx = new Effect();
        }
        fx.inPool = true;
        return fx;
    }

    public final boolean isDead() {
        return moveFlag == 11;
    }

    public final void setMoveFlag(int moveFlag) {
        super.setMoveFlag(moveFlag);
    }

    /**
     * Marks the effect dead in every case. Only auto-rendered effects are then reset, unregistered
     * and pushed back onto the pool; when 20 are already pooled, the instance is just not stored.
     * Effects that are not auto-rendered keep their state.
     */
    public final void recycle() {
        setMoveFlag(11);
        if (!autoRender) return;
        effectOffsetY = 0;
        effectOffsetX = 0;
        yOffset = 0;
        duration = 0L;
        parent = null;
        effectId = -1;
        finished = false;
        sequence = null;
        sequenceIndex = -1;
        digitBase = -1;
        MessageDispatcher.unregister(this);
        reset();
        inPool = false;
        if (poolCount < 20) {
            pool[poolCount++] = this;
        } else {
            new StringBuffer().append(getClass().getName()).append(" is out of pool..effect");
        }
    }

    /**
     * Auto-rendered effects come from the pool and are registered for messages. Others are fresh
     * and get move flag 1 after init, so onRender and draw, which need flag 3, skip them until
     * play or restart.
     */
    public static Effect create(int effectId, SpriteActor parent, boolean autoRender) {
        Effect fx;
        if (autoRender) {
            fx = obtainFromPool();
            byte[] bytes = {5};
            fx.data = bytes;
            MessageDispatcher.register(fx);
        } else {
            fx = new Effect();
        }
        fx.parent = parent;
        fx.init(effectId, autoRender);
        if (!autoRender) fx.setMoveFlag(1);
        return fx;
    }

    public static Effect create(int effectId, SpriteActor parent) {
        return create(effectId, parent, true);
    }

    /**
     * Places the effect before init. A pooled instance had its parent cleared in recycle and a new
     * one has none, so onRender positions it from its own coordinates.
     */
    public static Effect createAt(int effectId, boolean autoRender, int x, int y) {
        Effect fx;
        if (autoRender) {
            fx = obtainFromPool();
            byte[] bytes = {5};
            fx.data = bytes;
            MessageDispatcher.register(fx);
        } else {
            fx = new Effect();
        }
        fx.autoRender = autoRender;
        fx.setPosition(x, y);
        fx.init(effectId, autoRender);
        return fx;
    }

    /**
     * Builds an unpooled sequence effect: init loads the first id of the list, and the number is
     * drawn when that row is in digit mode. With a parent the effect tracks it; otherwise it sits
     * at x, y.
     */
    public static Effect createSequence(int sequenceId, BattleActor parent, int number, boolean autoRender, boolean looping, int x, int y) {
        Effect fx = new Effect();
        fx.parent = parent;
        fx.sequenceIndex = 0;
        int seqId = sequenceId;
        if (sequenceTable == null && sequenceTable == null) {
            sequenceTable = ConfigParser.loadTable("/effectsequence.ini", 0, 1, "ES", "UTF-8");
        }
        fx.sequence = (short[]) sequenceTable.get(new Integer(seqId));
        fx.looping = looping;
        fx.init(fx.sequence[fx.sequenceIndex], false);
        fx.setNumber(number);
        if (parent != null) {
            fx.followTarget(parent);
        } else {
            fx.setPosition(x, y);
        }
        return fx;
    }

    /**
     * Always shows effect 26 at x, y. It is set to looping and not auto-rendered, so onRender
     * never recycles it and recycle keeps its state.
     */
    public final void showAt(int id, boolean z, boolean z2, int x, int y) {
        setPosition(x, y);
        if (26 == effectId) {
            play(26);
        } else {
            init(26, false);
        }
        looping = true;
        autoRender = false;
    }

    /**
     * Restarts the sequence from its first entry; sequence must already be set, as createSequence
     * does.
     */
    public final void playSequence(int number, BattleActor parent, int x, int y) {
        if (parent != null) {
            followTarget(parent);
        } else {
            setPosition(x, y);
        }
        setNumber(number);
        sequenceIndex = 0;
        setMoveFlag(3);
        loadFrame(sequence[sequenceIndex]);
    }

    /**
     * If the id matches, or the new row uses the same sprite (row index 0), the effect is just
     * replayed. Otherwise the current sprite definition is released to SpriteCache before init
     * loads the new one.
     */
    public final void change(int id, SpriteActor parent, boolean z) {
        short[] fx = loadData(id);
        if (id == effectId || (effectData != null && fx[0] == effectData[0])) {
            play(id);
            return;
        }
        this.parent = parent;
        if (renderer != null) {
            Sprite2 sprite = renderer.getDefinition();
            if (sprite != null) {
                SpriteCache.releaseSprite(sprite);
            }
        }
        init(id, false);
    }

    /**
     * Swaps in another row for a sequence step without changing the sprite. The old yOffset is
     * taken off y before the new one is added, so offsets replace each other: tileY 100, old
     * offset 10 and new offset 4 give y 94.
     */
    private void loadFrame(int id) {
        short[] fx = loadData(id);
        effectData = fx;
        digitBase = fx[1];
        duration = fx[4];
        int x = getTileX();
        int y = getTileY() - yOffset;
        yOffset = fx[6];
        y += fx[6];
        effectOffsetX = fx[7];
        effectOffsetY = fx[8];
        setPosition(x, y);
        finished = false;
    }

    /**
     * Parses /effect.ini on first use; an id missing from the table returns null.
     */
    private static short[] loadData(int id) {
        if (effectTable == null && effectTable == null) {
            effectTable = ConfigParser.loadTable("/effect.ini", 0, 1, "effect", "UTF-8");
        }
        return (short[]) effectTable.get(new Integer(id));
    }

    public final void onRender() {
        // Only effects with move flag 3 update.
        if (moveFlag != 3) return;
        // When the parent has been recycled, the effect is recycled too, except effect 98.
        if (parent != null && parent.moveFlag == 11 && effectId != 98) {
            recycle();
            return;
        }

        short[] fx = effectData;
        // Example: a duration of 300 with elapsedMillis of 50 sets finished on the sixth call.
        // Rows with -2 never time out.
        if (fx[4] != -2) {
            if (duration > 0L) {
                duration = duration - (long) GameEngine.elapsedMillis;
            }
            if (duration <= 0L) {
                finished = true;
            }
        }
        commitRender();

        // In digit mode onRender only tracks the parent and advances the sequence. When the step
        // is finished, or on every call for -2 rows, it loads the row at sequenceIndex, which draw
        // has advanced. Past the end or at a non-positive entry, it recycles the effect, or resets
        // the index to 0 when looping.
        if (fx[5] == 1) {
            Layers.beginSample("NumEupd");
            if (this.parent != null) {
                this.followTarget(this.parent);
            }
            if (this.effectData[4] != -2) {
                short[] seq;
                if (this.finished && (seq = this.sequence) != null) {
                    int idx = this.sequenceIndex;
                    if (idx < seq.length && seq[idx] > 0) {
                        this.loadFrame(seq[idx]);
                    } else {
                        if (!this.looping) {
                            this.recycle();
                        } else {
                            this.sequenceIndex = 0;
                        }
                    }
                }
            } else {
                short[] seq;
                if ((seq = this.sequence) != null) {
                    int idx = this.sequenceIndex;
                    if (idx < seq.length && seq[idx] > 0) {
                        this.loadFrame(seq[idx]);
                    } else {
                        if (!this.looping) {
                            this.recycle();
                        } else {
                            this.sequenceIndex = 0;
                        }
                    }
                }
            }
            Layers.endSample("NumEupd", 1);
            return;
        }

        // The offsets are added to the current position, so non-zero offsets move the effect by
        // that amount per call. Mode 2 pins it to the screen centre, and a parent overrides both,
        // placing it one unit below the parent's y.
        int x = getTileX() + this.effectOffsetX;
        int y = this.getTileY() + this.effectOffsetY;
        short[] data = this.effectData;
        if (data[5] == 2) {
            x = GameContext.spriteGroup.getTileX() + (GameEngine.getScreenWidth() >> 1);
            y = GameContext.spriteGroup.getTileY() + (GameEngine.getScreenHeight() >> 1);
        } else if (this.parent != null) {
            x = this.parent.getTileX();
            y = this.parent.getTileY() + 1;
        }
        // Non-looping effects end on timeout when the duration is non-negative, and otherwise when
        // the renderer reports its animation finished.
        if (!this.looping) {
            if (data[4] >= 0) {
                if (this.finished) this.recycle();
            } else if (this.renderer.isFinished()) {
                this.recycle();
            }
        }
        this.setPosition(x, y);
    }

    public final void setPosition(int x, int y) {
        setTileX(x);
        setTileY(y);
    }

    /**
     * An inactive target shifts the effect 38 units up; yOffset is then added.
     */
    private void followTarget(SpriteActor target) {
        int adjust = 0;
        if (!target.active) adjust = 38;
        setPosition(target.getTileX(), target.getTileY() - adjust + yOffset);
    }

    private void setNumber(int number) {
        this.number = number;
        numberText = String.valueOf(this.number);
    }

    /**
     * Paints only active effects: in digit mode it draws numberText with the sprite's digit
     * frames, otherwise it paints the renderer at the computed offset.
     */
    public final void draw() {
        if (moveFlag != 3) return;
        computeOffset();
        if (effectData[5] == 1) {
            int paintX = offsetX;
            int paintY = offsetY;
            int x = paintX;
            Layers.beginSample("NumEdraw");
            Sprite2 sprite = this.renderer.getDefinition();
            if (this.number >= 0) {
                int startX = x;
                String str = this.numberText;
                int spacing = 0;
                int len = str.length();
                int frame = this.digitBase;
                // digits are painted from the last one leftwards, 17 px apart
                for (int i = len - 1; i >= 0; i--) {
                    // Subtracting 48 ('0') turns the character into its digit: "125" with
                    // digitBase 10 paints frames 15, 12 and 11 at startX, startX-17 and startX-34.
                    int frameIndex = frame + str.charAt(i) - 48;
                    sprite.paintFrameAt(frameIndex, startX + spacing, paintY, 0);
                    spacing -= 17;
                }
                short[] seq;
                // Once the step has timed out, draw moves to the next sequence entry. When
                // looping, the index is held on the last slot, or stepped back off a non-positive
                // entry, so onRender keeps reloading the final row.
                if (this.duration <= 0L && (seq = this.sequence) != null) {
                    int idx = ++this.sequenceIndex;
                    if (this.looping) {
                        if (idx > seq.length - 1) {
                            this.sequenceIndex = seq.length - 1;
                        } else if (seq[idx] <= 0) {
                            this.sequenceIndex = idx - 1;
                        }
                    }
                }
            }
            Layers.endSample("NumEdraw", 1);
            return;
        }
        // Sprite mode adds the row's vertical offset to the computed paint position.
        offsetY += yOffset;
        if (renderer != null) {
            renderer.setPosition(offsetX, offsetY);
            renderer.paint();
        }
    }

    /**
     * Declines every message.
     */
    public final boolean accept(MessageDispatcher event) {
        return false;
    }
}
