/*
 * Runs short-lived visual effects, each driven by a short[] row from /effect.ini keyed by effect
 * id, and for some effects also by a chain of ids from /effectsequence.ini. The factory methods
 * build or reuse an instance and call setup, which copies the row's sprite, animation, z,
 * duration, base y and offsets into fields. Each tick, update counts down the duration, follows a
 * parent or the player, steps any sequence and recycles the effect. draw renders either a sprite
 * or a number drawn digit by digit. Both tables load lazily into static Hashtables shared by every
 * instance, and recycle returns pooled effects to a static stack of at most 20.
 */
package com.dorverel.app;

import java.util.Hashtable;

public final class Effect extends SpriteObject
{
	/**
	 * Capacity of the reuse stack; a recycled effect that finds the stack full is not kept.
	 */
	private static final int MAX_POOL = 20;
	private int effectId;
	private int number;
	private int frameIndex;
	private String numberText;
	private int baseY;
	private int offsetX;
	private int offsetY;
	/**
	 * Chain of effect ids from /effectsequence.ini; only createSequence sets it and recycle clears
	 * it.
	 */
	private short[] frameSequence = null;
	/**
	 * The row object held by the shared table, not a copy, so writes to it reach every effect
	 * loaded with the same id.
	 */
	private short[] currentData;
	/**
	 * Time left for the current row, reduced by Graphics2.frameDelta in update; a duration of -2
	 * is never counted down.
	 */
	private long remaining;
	private boolean finished;
	private boolean looping;
	/**
	 * Set when create hands the effect out for pooled use, cleared once recycle stacks it.
	 */
	private boolean pooled;
	private int spriteIndex;
	private int numberBase;
	/**
	 * LIFO stack: slots below poolCount hold recycled effects, create pops from the top and nulls
	 * that slot.
	 */
	private static Effect[] pool = new Effect[MAX_POOL];
	private static int poolCount = 0;
	private static Hashtable effectTable;
	private static Hashtable sequenceTable;

	public final int getEffectId()
	{
		return this.effectId;
	}

	public final boolean isOnScreen()
	{
		// True in every state but priority 11, the value recycle passes to setState; screen bounds
		// are not tested.
		return super.priority != 11;
	}

	private void restart(final int n)
	{
		// The row is reloaded only for a different id; effectId itself is left unchanged.
		if (n != this.effectId)
		{
			this.currentData = loadData(n);
		}
		super.setState(3);
		this.remaining = this.currentData[3];
		// Direction 1 for a -2 duration and -1 otherwise, the same mapping setup passes to
		// setAnim.
		super.display.setDirection(this.currentData[1], ((this.currentData[3] == -2) ? 1 : -1));
		super.display.resetTimer(0);
		this.finished = false;
	}

	private void setup(final int n, final boolean syncEnabled)
	{
		this.effectId = n;
		super.syncEnabled = syncEnabled;
		this.currentData = loadData(n);
		super.setState(3);
		// An id missing from effect.ini leaves all other fields as they were.
		if (this.currentData == null)
		{
			return;
		}
		// Data layout: [0] sprite, [1] animation or digit base, [2] z, [3] duration,
		// [4] kind (1 = number, 2 = screen centred), [5] base y, [6]/[7] x/y offset
		super.setDefaultViewId(this.currentData[0]);
		final short n2 = this.currentData[0];
		final boolean b = this.currentData[4] == 1;
		// Number effects (kind 1) use [1] as the glyph index of digit 0 instead of an animation.
		if (b)
		{
			this.numberBase = this.currentData[1];
		}
		else
		{
			super.setAnimIndex(this.currentData[1]);
		}
		this.remaining = this.currentData[3];
		this.spriteIndex = this.currentData[2];
		this.baseY = this.currentData[5];
		this.offsetX = this.currentData[6];
		this.offsetY = this.currentData[7];
		super.setZ(this.spriteIndex);
		final int n3 = (this.currentData[3] == -2) ? 1 : -1;
		new StringBuffer().append("Creat ");
		new StringBuffer().append("特效 id:").append(this.effectId).append(",spr:").append(n2).append(",anim:").append(super.animIndex).append(",res:")
				.append(SpriteCache.getSpriteName(n2));
		// A negative sprite id sets no renderer and no animation.
		if (n2 >= 0)
		{
			super.setRenderer(SpriteCache.getSprite(n2));
			if (!b)
			{
				super.setAnim(super.animIndex, n3);
			}
		}
	}

	public final void setDuration(final int n)
	{
		this.remaining = n;
		// Writes into the shared table row, so effects loaded later with this id also get the new
		// duration.
		this.currentData[3] = (short) n;
	}

	public final boolean isDead()
	{
		return super.priority == 11;
	}

	@Override
	public final void setState(final int n)
	{
		super.setState(n);
	}

	@Override
	public final void recycle()
	{
		super.setState(11);
		// Every effect is marked dead, but only those whose syncEnabled is true, as create(…,
		// true) sets it, are reset and stacked for reuse.
		if (!super.syncEnabled)
		{
			return;
		}
		// Reset to empty values (-1 ids and indices) so a reused instance carries nothing from its
		// last use.
		this.offsetX = 0;
		this.offsetY = 0;
		this.baseY = 0;
		this.remaining = 0L;
		super.parent = null;
		this.effectId = -1;
		this.finished = false;
		this.frameSequence = null;
		this.frameIndex = -1;
		this.numberBase = -1;
		final Object pooled = this;
		Message.post((Effect) pooled);
		super.release();
		((Effect) pooled).pooled = false;
		if (Effect.poolCount < MAX_POOL)
		{
			Effect.pool[Effect.poolCount] = (Effect) pooled;
			++Effect.poolCount;
		}
		else
		{
			new StringBuffer().append(pooled.getClass().getName()).append(" is out of pool..").append("effect");
		}
	}

	public static Effect create(final int n, final SpriteObject parent, final boolean b)
	{
		final Effect effect;
		// b selects pooling: a pooled effect is popped from the stack or allocated, flagged, given
		// action 5 and dispatched; otherwise a fresh instance is built.
		if (b)
		{
			Effect effect2;
			if (Effect.poolCount > 0)
			{
				final StringBuffer sb = new StringBuffer();
				sb.append("zEffect").append(".Create by Pool ");
				sb.append("s_poolCount = ").append(Effect.poolCount);
				final Effect[] pool = Effect.pool;
				final int n2 = Effect.poolCount - 1;
				effect2 = pool[n2];
				Effect.pool[n2] = null;
				--Effect.poolCount;
			}
			else
			{
				final StringBuffer sb2 = new StringBuffer();
				sb2.append("zEffect").append(".Create by New ");
				sb2.append("s_poolCount = ").append(Effect.poolCount);
				effect2 = new Effect();
			}
			effect2.pooled = true;
			(effect = effect2).actions = new int[]
			{ 5 };
			Message.dispatch(effect);
		}
		else
		{
			effect = new Effect();
		}
		effect.parent = parent;
		// b becomes syncEnabled here, which later decides whether recycle pools the effect.
		effect.setup(n, b);
		if (!b)
		{
			// Non-pooled effects leave create in state 1 rather than the 3 that setup sets; update
			// and draw act only at priority 3.
			effect.setState(1);
		}
		return effect;
	}

	public static Effect create(final int n, final SpriteObject spriteObject)
	{
		return create(n, spriteObject, true);
	}

	public final void playOnce(final int n, final boolean b, final boolean b2, final int n2, final int n3)
	{
		this.setPosition(n2, n3);
		// Always plays effect 26, whatever the arguments, restarting it when it is already loaded.
		if (26 == this.effectId)
		{
			this.restart(26);
		}
		else
		{
			this.setup(26, false);
		}
		// With looping set, update recycles it only when its parent dies; with syncEnabled false,
		// recycle never pools it.
		this.looping = true;
		super.syncEnabled = false;
	}
	
	public static Effect createAt(final int n_effectID, final boolean b, final int n_x, final int n_y) {
		final Effect effect = new Effect ();
		// Not pooled, and the state stays 3 from setup, so it is active at once, unlike create(…,
		// false).
		effect.syncEnabled = false;
		effect.setPosition (n_x, n_y);
		effect.setup (n_effectID, false);
		return effect;
	}

	public static Effect createSequence(int n, BattleUnit sprite, int n2, boolean preventRecovery, boolean recycle, int n3, int n4)
	{
		Effect effect = new Effect();
		effect.parent = sprite;
		effect.frameIndex = 0;
		if (Effect.sequenceTable == null && Effect.sequenceTable == null)
		{
			Effect.sequenceTable = engine.IniLoader.load("/effectsequence.ini", 0, 1, "ES", "UTF-8");
		}
		effect.frameSequence = (short[]) Effect.sequenceTable.get(new Integer(n));
		effect.looping = recycle;
		// The first id in the chain supplies the first row; frameIndex stays 0, and the recycle
		// argument became looping above.
		effect.setup(effect.frameSequence[effect.frameIndex], false);
		effect.setNumber(n2);
		if (sprite != null)
		{
			effect.followTarget(sprite);
		}
		else
		{
			effect.setPosition(n3, n4);
		}
		return effect;
	}

	public final void playSequence(final int n, final BattleUnit battleUnit, final int n2, final int n3)
	{
		if (battleUnit != null)
		{
			this.followTarget(battleUnit);
		}
		else
		{
			this.setPosition(n2, n3);
		}
		this.setNumber(n);
		this.frameIndex = 0;
		super.setState(3);
		// Restarts at the first chain entry; setFrame keeps the current renderer and effectId.
		this.setFrame(this.frameSequence[this.frameIndex]);
	}

	public final void play(final int n, final SpriteObject parent, final boolean b)
	{
		final short[] data = loadData(n);
		// A matching id or sprite id restarts the running effect instead of running setup again.
		if (n == this.effectId || (this.currentData != null && data[0] == this.currentData[0]))
		{
			this.restart(n);
			return;
		}
		super.parent = parent;
		this.setup(n, false);
	}

	private void setFrame(final int n)
	{
		this.currentData = loadData(n);
		this.numberBase = this.currentData[1];
		this.remaining = this.currentData[3];
		final int x = this.getPixelX(), y;
		// Swaps the old baseY for the new one in y and keeps x: pixel y 100, old baseY 10, new
		// baseY 4 gives 94.
		final int i = (y = this.getPixelY() - this.baseY) + ((this.baseY = this.currentData[5]));
		this.offsetX = this.currentData[6];
		this.offsetY = this.currentData[7];
		this.setPosition(x, i);
		this.finished = false;
	}

	private static short[] loadData(final int n)
	{
		if (Effect.effectTable == null && Effect.effectTable == null)
		{
			Effect.effectTable = engine.IniLoader.load("/effect.ini", 0, 1, "effect", "UTF-8");
		}
		// An id absent from the table yields null.
		return (short[]) Effect.effectTable.get(new Integer(n));
	}

	@Override
	public final void update()
	{
		if (super.priority == 3)
		{
			// An effect is recycled as soon as its parent is dead.
			if (super.parent != null && super.parent.priority == 11)
			{
				this.recycle();
				return;
			}
			final short[] currentData = this.currentData;
			// 0xFFFFFFFE is the int -2, so a -2 duration never counts down and never finishes by
			// time.
			if (currentData[3] != 0xFFFFFFFE)
			{
				if (this.remaining > 0L)
				{
					this.remaining -= engine.Graphics2.frameDelta;
				}
				if (this.remaining <= 0L)
				{
					this.finished = true;
				}
			}
			super.updateAnim();
			if (currentData[4] == 1)
			{
				if (super.parent != null)
				{
					this.followTarget(super.parent);
				}
				if (this.currentData[3] != 0xFFFFFFFE)
				{
					// When time runs out, the chain entry at frameIndex is loaded if it is
					// positive; past the end or at a non-positive entry the chain restarts when
					// looping, else the effect is recycled. draw advances frameIndex.
					if (this.finished)
					{
						if (this.frameSequence != null)
						{
							if (this.frameIndex < this.frameSequence.length && this.frameSequence[this.frameIndex] > 0)
							{
								this.setFrame(this.frameSequence[this.frameIndex]);
								return;
							}
							if (this.looping)
							{
								this.frameIndex = 0;
								return;
							}
							this.recycle();
						}
					}
					return;
				}
				// With a -2 duration the current chain entry is reloaded on every tick.
				if (this.frameSequence != null)
				{
					if (this.frameIndex < this.frameSequence.length && this.frameSequence[this.frameIndex] > 0)
					{
						this.setFrame(this.frameSequence[this.frameIndex]);
						return;
					}
					if (!this.looping)
					{
						this.recycle();
						return;
					}
					this.frameIndex = 0;
				}
			}
			else
			{
				// Sprite effects default to their own position plus offsets; kind 2 or a parent
				// overrides that.
				int n = super.getPixelX() + this.offsetX;
				int n2 = this.getPixelY() + this.offsetY;
				if (this.currentData[4] == 2)
				{
					// Centred on the screen around the player
					n = Game.player.getPixelX() + (engine.Graphics2.getScreenWidth() >> 1);
					n2 = Game.player.getPixelY() + (engine.Graphics2.getScreenHeight() >> 1);
				}
				else if (super.parent != null)
				{
					n = super.parent.getPixelX();
					n2 = super.parent.getPixelY() + 1;
				}
				if (!this.looping)
				{
					// Non-negative durations end by time; negative ones end when the display's
					// animation is done.
					if (this.currentData[3] >= 0)
					{
						if (this.finished)
						{
							this.recycle();
						}
					}
					else if (super.display.isAnimationDone())
					{
						this.recycle();
					}
				}
				// Still runs after a recycle in this tick.
				this.setPosition(n, n2);
			}
		}
	}

	public final void setPosition(final int n, final int n2)
	{
		this.setTileX(n);
		this.setTileY(n2);
	}

	private void followTarget(final SpriteObject spriteObject)
	{
		// Sets x to the target's x and y to the target's y minus its bounds height plus baseY: y
		// 200, height 48, baseY -10 gives 142.
		final int boundsHeight = spriteObject.getBoundsHeight(2, 0);
		this.setPosition(spriteObject.getPixelX(), spriteObject.getPixelY() - boundsHeight + this.baseY);
	}

	private void setNumber(final int number)
	{
		this.number = number;
		this.numberText = String.valueOf(this.number);
	}

	@Override
	public final void draw()
	{
		if (super.priority == 3)
		{
			this.updateScreenPos();
			if (this.currentData[4] == 1)
			{
				final int screenX = super.screenX;
				final int screenY = super.screenY;
				final engine.Sprite font = super.display.getFont();
				// A negative number draws nothing and skips the sequence step below.
				if (this.number < 0)
				{
					return;
				}
				final String numberText = this.numberText;
				final int length = numberText.length();
				int n = 0;
				int n2 = 0;
				final int numberBase = this.numberBase;
				// Digits are drawn from the last one leftwards
				for (int i = length - 1; i >= 0; --i)
				{
					// numberBase plus the digit's value ('0' is 48): base 10 and digit '7' give
					// glyph 17.
					final int n3 = numberBase + numberText.charAt(i) - 48;
					final int n4 = screenX + n2;
					final int charWidth;
					// Steps left by 14 for widths under 20, 20 for widths of 20 to 29, and 30
					// otherwise, negatives included; so 305 is drawn as 5 at screenX with 0 and 3
					// to its left.
					final int n5 = ((charWidth = font.getCharWidth(n3)) >= 0 && charWidth < 20) ? 14 : ((charWidth >= 20 && charWidth < 30) ? 20 : 30);
					font.drawChar(n3, n4, screenY, 0);
					n2 -= n5;
				}
				// Once time is out, moves to the next entry; looping chains clamp at the last
				// index or step back before a non-positive entry, while others may pass the end,
				// which update treats as the chain's end.
				if (this.remaining <= 0L && this.frameSequence != null)
				{
					final short[] frameSequence = this.frameSequence;
					final short[] array = frameSequence;
					final int frameIndex = this.frameIndex + 1;
					this.frameIndex = frameIndex;
					if (this.looping)
					{
						final int n6 = frameIndex;
						if (n6 > frameSequence.length - 1)
						{
							this.frameIndex = frameSequence.length - 1;
						}
						else if (array[n6] <= 0)
						{
							this.frameIndex = n6 - 1;
							return;
						}
					}
				}
			}
			else
			{
				// Sprite effects are drawn lowered by baseY.
				super.screenY += this.baseY;
				super.render();
			}
		}
	}

	@Override
	public final boolean handleEvent(final Message message)
	{
		// Consumes no messages.
		return false;
	}
}
