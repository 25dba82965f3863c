/*
 * Base for a positioned, sprite-drawn game actor that keeps a fixed-point position, a view
 * definition, eight ref-counted frame images and movement and status state. Views are resolved
 * lazily: setView, refreshView, accept or drawFrame turn charViewDef or frameId into a cached
 * Sprite2 held by a reusable Sprite, then attach the image slots. Each frame commitRender advances
 * the animation and queues the actor, and drawFrame later paints it at the offset from
 * computeOffset. moveTo steps the position through map collision with clamping and sliding, and
 * reset returns every cache reference so the instance can be reused.
 */
package com.dorverel.app;

import javax.microedition.lcdui.Image;
import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;
import app.game.Listener;

public abstract class SpriteActor implements GameStateSerializable {

	protected SpriteActor parent;

	protected boolean active = false;

	protected int life;

	protected int layer;

	protected int extraCount;

	protected int posX;
	protected int posY;
	private int posZ;
	private int packedPos;

	protected int offsetX;
	protected int offsetY;

	public boolean mirrored = false;

	protected boolean autoRender = true;

	/**
	 * Value -1 means no view definition; refreshView then builds the sprite straight from frameId.
	 */
	private int charViewDef = -1;

	protected Sprite renderer = null;

	/**
	 * Eight image slots whose references are counted in ImageCache; setFrameImage and reset
	 * release them.
	 */
	private Image[] frameImages;

	/**
	 * Eight image ids, one per slot, that override the view definition's defaults once loaded.
	 */
	private short[] frameData;

	protected int frameId = -1;

	protected int frameIndex = -1;

	/**
	 * Returns the sprite definition and all eight images to their caches before clearing state, so
	 * the counts stay balanced; the zGlobal entry is removed by the current id before id becomes
	 * -1.
	 */
	public void reset() {
		data = null;
		Sprite r = renderer;
		if (r != null) {
			SpriteCache.releaseSprite(r.getDefinition());
			r.setDefinition(null);
		}
		Image[] imgs = frameImages;
		if(imgs!=null){
			for (int i = 0; i < 8; i++) {
				ImageCache.decrementRef(imgs[i]);
			}
			frameImages =null;
		}
		frameData = null;
		frameId = -1;
		frameIndex = -1;
		charViewDef = -1;
		layer = 0;
		posX = 0;
		posY = 0;
		posZ = 0;
		offsetX = 0;
		offsetY = 0;
		mirrored = false;
		autoRender = true;
		state = 0;
		dirX = 0;
		velocityX = 0;
		velocityY = 0;
		keyMask = 0;
		pendingX = 0;
		moveFlag = -1;
		statusFlags=0;
		zGlobal.removeObject(id);
		id = -1;
	}

	public final void setTileX(int tx) {
		setPosX(GameEngine.intToFixed(tx));
	}

	public final void setTileY(int ty) {
		setPosY(GameEngine.intToFixed(ty));
	}

	public final void setTileZ(int tz) {
		setPosZ(GameEngine.intToFixed(tz));
	}

	public final void setTile(int x, int y) {
		setTileX(x);
		setTileY(y);
	}

	public final void setPosX(int x) {
		posX = x;
		updatePacked();
	}

	public final void setPosY(int y) {
		posY = y;
		updatePacked();
	}

	/**
	 * Writes x and y without calling updatePacked, so getPacked keeps its old value until another
	 * setter runs; the boolean is not read.
	 */
	public final void setPos(int x, int y, boolean z) {
		posX = x;
		posY = y;
	}

	private void setPosZ(int z) {
		posZ = z;
		updatePacked();
	}

	public final int getTileX() {
		return GameEngine.fixedToIntRound(posX);
	}

	public final int getTileY() {
		return GameEngine.fixedToIntRound(posY);
	}

	public final int getZ() {
		return posZ;
	}

	// packs the rounded z, y and x into one sortable value
	private void updatePacked() {
		packedPos = (GameEngine.fixedToIntRound(posZ) << 16)
				+ (GameEngine.fixedToIntRound(posY) << 8)
				+ GameEngine.fixedToIntRound(posX);
	}

	public final int getPacked() {
		return packedPos;
	}

	/**
	 * Screen offset relative to the active sprite group, or absolute when there is none; e.g. posX
	 * rounding to 40 and group x rounding to 10 gives offsetX 30.
	 */
	public final void computeOffset() {
		if (GameContext.spriteGroup == null) {
			offsetX = GameEngine.fixedToIntRound(posX);
			offsetY = GameEngine.fixedToIntRound(posY);
		} else {
			offsetX = GameEngine.fixedToIntRound(posX)
					- GameEngine
							.fixedToIntRound(GameContext.spriteGroup.posX);
			offsetY = GameEngine.fixedToIntRound(posY)
					- GameEngine
							.fixedToIntRound(GameContext.spriteGroup.posY);
		}
	}

	/**
	 * True only when the renderer's rect, given as left, top, right, bottom and turned into width
	 * and height, overlaps a screen-sized area at the group's rounded position.
	 */
	public boolean hitTest() {
		if (renderer != null && renderer.getDefinition() != null) {
			int[] imgRect = renderer == null ? null : renderer.getRect(
					GameEngine.fixedToIntRound(this.posX),
					GameEngine.fixedToIntRound(this.posY),
					renderer.getTransform());
			if (imgRect == null) {
				return false;
			}
			int left = GameContext.spriteGroup == null ? 0 : GameContext.spriteGroup.posX, top = GameContext.spriteGroup == null ? 0 : GameContext.spriteGroup.posY;
			return GameEngine.intersectsRect(imgRect[0], imgRect[1], imgRect[2]
					- imgRect[0], imgRect[3] - imgRect[1], GameEngine
					.fixedToIntRound(left), GameEngine
					.fixedToIntRound(top), GameEngine.getScreenWidth(),
					GameEngine.getScreenHeight());
		}
		return false;
	}

	public final void setLayer(int l) {
		layer = l;
	}

	public final int getLayer() {
		return layer;
	}

	public final void setIndex(int v) {
		id = v;
	}

	public final int getCount() {
		return id;
	}

	public final int getViewDefId() {
		return charViewDef;
	}

	public final short[] getFrameData() {
		return frameData;
	}

	protected final void setFrameId(int t) {
		frameId = t;
	}

	/**
	 * A negative fi keeps the current frame index.
	 */
	protected final void setView(int viewDef, short[] frames, int fi) {
		charViewDef = viewDef;
		loadFrameData(frames);
		if (fi >= 0) {
			this.frameIndex = fi;
		}
		applyView();
	}

	/**
	 * With no array given, copies entries 3 to 10 of the definition's char data; a given array is
	 * copied from index 0 and needs at least eight entries.
	 */
	private void loadFrameData(short[] frames) {
		int offset = 0;
		if (frames == null) {
			frames = CharViewConfig.getCharData(charViewDef);
			offset = 3;
		}
		if (frameData == null) {
			frameData = new short[8];
		}
		System.arraycopy(frames, offset, frameData, 0,
				8);
	}

	protected final void refreshView() {
		if (charViewDef == -1) {
			if (frameId >= 0) {
				setDrawable(SpriteCache.getSprite(frameId));
				setFrameIndex(frameIndex, -1);
			}
		} else {
			applyView();
		}

	}

	/**
	 * An unknown definition falls back to id 1. Entry 2 is the sprite id: a negative one stops
	 * before images are set, and a changed one releases the old definition before loading the new
	 * one. Slots come from frameData if loaded, otherwise from data entries 3 to 10.
	 */
	private void applyView() {
		short[] data = CharViewConfig.getCharData(charViewDef);
		if (data == null) {
			new StringBuffer().append("设置的View define ID错误! layerID:").append(
					layer).append(" charViewDef:").append(charViewDef);
			charViewDef = 1;
			data = CharViewConfig.getCharData(charViewDef);
		}

		int frame = data[2];
		if(frame<0)
			return;
		if (frame != frameId) {
			frameId = frame;
			if(renderer!=null){
				SpriteCache.releaseSprite(renderer.getDefinition());
			}
			setDrawable(SpriteCache.getSprite(frameId));
		} else {
			if (renderer == null) {
				setDrawable(SpriteCache.getSprite(frameId));
			}
		}
		this.setFrameIndex(frameIndex, -1);

		int offset = 3;
		short[] frames = data;
		if (frameData != null) {
			offset = 0;
			frames = frameData;
		}
		for (int i = 0; i < 8; i++) {
			setFrameImage(i, frames[offset
					+ i]);
		}
	}

	/**
	 * Builds the renderer on first use so listeners can be dispatched before anything has been
	 * drawn.
	 */
	public final void accept(Listener listener) {
		if (renderer == null) {
			this.refreshView();
		}
		if (renderer != null) {
			renderer.dispatch(listener);
		}
	}

	protected final void setFrameIndex(int index) {
		this.frameIndex = index;
	}

	/**
	 * The offset is passed straight to the sprite's setAnimation; without a renderer only the
	 * index is stored.
	 */
	protected final void setFrameIndex(int index, int offset) {
		this.frameIndex = index;
		Sprite sprite = renderer;
		if (sprite != null) {
			sprite.setAnimation(this.frameIndex, offset, true);
		}
	}

	/**
	 * Advances the animation unless paused, and queues the actor for drawing only while autoRender
	 * is set.
	 */
	protected final void commitRender() {
		if (renderer == null) {
			return;
		}
		if (!renderer.isPaused()) {
			renderer.update();
		}
		if (autoRender) {
			GameContext.addActor(this);
		}
	}

	protected void onRender() {
		commitRender();
	}

	protected void draw() {
		drawFrame();
	}

	/**
	 * A null definition is ignored; one Sprite is created on first use and then only has its
	 * definition swapped.
	 */
	public void setDrawable(Sprite2 s) {
		if (s == null) {
			return;
		}
		Sprite r = renderer;
		if (r == null) {
			r = renderer = Sprite.create();
		}
		r.setDefinition(s);
	}

	/**
	 * Releases the slot's previous image before loading the new one, so each slot holds one
	 * reference at most.
	 */
	private void setFrameImage(int index, int idx) {
		if (renderer == null) {
			return;
		}
		if (index < 0 || index >= 8) {
			return;
		}
		Image[] arr = frameImages;
		if (arr == null) {
			arr = frameImages = new Image[8];
		}
		if (arr[index] != null) {
			ImageCache.decrementRef(frameImages[index]);
		}
		arr[index] = ImageCache.loadImageById(idx);
	}

	/**
	 * Index must be 0 to 7, since frames[index] is read before setFrameImage checks the range;
	 * negative or unchanged values are ignored.
	 */
	public final void setFrameValue(int index, int value) {
		if (frameData == null) {
			loadFrameData(null);
		}
		short[] frames = frameData;
		if (frames[index] == value || value < 0) {
			return;
		}
		frames[index] = (short) value;
		setFrameImage(index, value);
	}

	/**
	 * Attaches this actor's image slots to the definition right before painting, then draws at
	 * offsetX/offsetY as last set by computeOffset.
	 */
	public final void drawFrame() {
		Sprite r = renderer;
		if (r == null) {
			refreshView();
			r = renderer;
			if (r == null) {
				return;
			}
		}
		if (r != null && r.getDefinition() != null) {
			if(frameImages!=null){
				Sprite2 ss;
				(ss = r.getDefinition()).setImages(frameImages);
			}
			r.setPosition(offsetX,offsetY);
			r.paint();
		}
	}

	byte[] data;

	public final int[] getBounds() {
		return bounds;
	}

	protected int[] bounds;

	protected int state;

	protected int dirX;

	protected int velocityX;

	protected int velocityY;

	protected int keyMask;

	/**
	 * Default mask maps to facing 0 in getFacing.
	 */
	protected int facingMask = 258;
	protected int pendingX;
	protected int pendingY;
	protected int statusFlags;
	int id;
	protected int camp;
	protected int skillId;
	/** Key of a stage object in zGlobal's per-stage cache (an NPC's npc id; 0: not cached): portals and scripts find it. */
	public int cacheId;

	public final byte[] toBytes() {
		return data;
	}

	public final void apply(MessageDispatcher event) {
		this.accept(event);
	}

	/**
	 * Moves by distance and distanceY scaled by velocityX and velocityY, in steps of at most
	 * maxStep each; e.g. with a tile size of 16, maxStep is 2048 and a distance of 5000 runs as
	 * 2048, 2048 and 904. Returns false when blocked or clamped, and true after a slide or a clear
	 * move.
	 */
	protected final boolean moveTo(int distance, int distanceY, boolean noClip,
			boolean flag2) {
		int dt = GameEngine.elapsedMillis;
		int distY = distanceY;
		int half = GameContext.getTileSize() >> 1;
		// a single step never exceeds half a tile in fixed point
		int maxStep = half << 8;
		// Positions are kept between half a tile and the camera value minus half a tile.
		int limitX = GameContext.getCameraX() - half;
		int limitY = GameContext.getCameraY() - half;
		boolean inside = true;
		boolean hitX = false;
		boolean hitY = false;
		boolean reachedDest = true;
		int vx = this.velocityX;
		int vy = this.velocityY;
		int x = this.posX;
		int y = this.posY;
		int stepX, stepY;

		for (int dist = distance; dist > 0 || distY > 0; dist -= stepX, distY -= stepY) {
			int tileX = GameEngine.fixedToIntRound(x);
			int tileY = GameEngine.fixedToIntRound(y);
			stepX = dist > maxStep ? maxStep : dist;
			stepY = distY > maxStep ? maxStep : distY;
			int nx = x + stepX * vx;
			int ny = y + stepY * vy;
			// clamp to the map borders
			if (GameEngine.fixedToIntRound(nx) < half) {
				nx = GameEngine.intToFixed(half);
				hitX = true;
				inside = false;
			} else {
				if (GameEngine.fixedToIntRound(nx) > limitX) {
					nx = GameEngine.intToFixed(limitX);
					hitX = true;
					inside = false;
				}
			}
			if (GameEngine.fixedToIntRound(ny) < half) {
				ny = GameEngine.intToFixed(half);
				hitY = true;
				inside = false;
			} else {
				if (GameEngine.fixedToIntRound(ny) > limitY) {
					ny = GameEngine.intToFixed(limitY);
					hitY = true;
					inside = false;
				}
			}

			x = nx;
			y = ny;
			// 先判断是否与地图碰撞
			if (!noClip
					&& GameContext.isBlockedAt(GameEngine
							.fixedToIntRound(x), GameEngine
							.fixedToIntRound(y))) {
				// Tests each axis on its own, new x with the old row and new y with the old
				// column, to find which axis blocks; if only x blocks, y keeps its move, and if x
				// is clear but y blocks, both snap back to the old tile.
				if (GameContext.isBlockedAt(GameEngine
						.fixedToIntRound(x), tileY)) {
					dist = 0;
					x = GameEngine.intToFixed(tileX);
					hitX = true;
				}

				if (GameContext.isBlockedAt(tileX, GameEngine
						.fixedToIntRound(y))) {
					distY = 0;
					y = GameEngine.intToFixed(tileY);
					hitY = true;
				} else {
					x = GameEngine.intToFixed(tileX);
					y = GameEngine.intToFixed(tileY);
				}
			}

			// Blocked on both axes: stop and store the last position.
			if (hitX & hitY) {
				reachedDest = false;
				break;
			}
			// Any clamp ends the walk at the clamped position.
			if (!inside) {
				break;
			}
			boolean slid = false;
			int slideX = 0;
			int slideY = 0;
			if (hitX | hitY) {
				reachedDest = false;
				// Slide length grows with frame time: 30 per millisecond across and 24 per
				// millisecond along the other axis, both capped at maxStep.
				slideX = dt * 30 > maxStep ? maxStep : dt * 30;
				slideY = dt * 24 > maxStep ? maxStep : dt * 24;
			}

			// blocked on one axis: try to slide past the obstacle
			if (hitX) {
				// Tries the row one tile above first, then the one below, and writes the position
				// directly through the setters.
				dist = 0;
				x = GameEngine.intToFixed(tileX);
				int newTileX = GameEngine.fixedToIntRound(nx);
				if (!GameContext.isBlockedAt(newTileX, tileY
						- GameContext.getTileSize())) {
					slid = true;
					setPosX(GameEngine
							.intToFixed(tileX));
					setPosY(GameEngine
							.intToFixed(tileY)
							- slideY);
				} else {
					if (!GameContext.isBlockedAt(newTileX, tileY
							+ GameContext.getTileSize())) {
						slid = true;
						setPosX(GameEngine
								.intToFixed(tileX));
						setPosY(GameEngine
								.intToFixed(tileY)
								+ slideY);
					}
				}
			}
			if (hitY) {
				distY = 0;
				y = GameEngine.intToFixed(tileY);
				int newTileY = GameEngine.fixedToIntRound(ny);
				if (!GameContext.isBlockedAt(tileX
						- GameContext.getTileSize(), newTileY)) {
					slid = true;
					setPosX(GameEngine.intToFixed(tileX)
							- slideX);
					setPosY(GameEngine
							.intToFixed(tileY));
				} else {
					if (!GameContext.isBlockedAt(tileX
							+ GameContext.getTileSize(), newTileY)) {
						slid = true;
						setPosX(GameEngine
								.intToFixed(tileX)
								+ slideX);
						setPosY(GameEngine
								.intToFixed(tileY));
					}
				}
			}
			// A slide sets the position itself, so the method returns before the final store.
			if (slid) {
				return true;
			}
		}

		// Stores the final position, which also refreshes the packed value.
		setPosX(x);
		setPosY(y);
		return reachedDest;
	}

	/**
	 * Sets or clears the given bits of keyMask; several keys can be held at once.
	 */
	public void setKey(int type, boolean press) {
		if (press) {
			keyMask |= type;
			new StringBuffer().append("按键：").append(type);
		} else {
			keyMask &= ~type;
			new StringBuffer().append("释放键：").append(type);
		}
	}

	public final void setFacingMask(int type) {
		this.facingMask = type;
	}

	public void setMoveFlag(int f) {
		this.moveFlag = f;
	}

	int moveFlag;

	public void onTick(int pass) {

	}

	/**
	 * Mask groups are tested in order and the first match wins, so a mask matching several groups
	 * takes the earliest; no match gives 0, like the first group.
	 */
	public final int getFacing() {
		int type = 0;
		int mask = this.facingMask;
		if ((mask & 0x102) != 0) {
			type = 0;
		} else if ((mask & 0x4004) != 0) {
			type = 2;
		} else if ((mask & 0x408) != 0) {
			type = 3;
		} else if ((mask & 0x1010) != 0) {
			type = 1;
		}
		return type;
	}

	/**
	 * Tests bit 4 of the status flags.
	 */
	public final boolean isFlagged() {
		return (statusFlags & 4) != 0;
	}

	public final void clearStatus() {
		statusFlags = 0;
	}

	/**
	 * Sets or clears every bit of flag at once.
	 */
	public final void setStatus(int flag, boolean set) {
		if (set) {
			statusFlags |= flag;
		} else {
			statusFlags &= ~flag;
		}
	}

	public final boolean hasStatus(int mask) {
		return (statusFlags & mask) != 0;
	}

	/**
	 * Returns null without a sprite definition; otherwise a new four-int array filled by the
	 * definition's getFrameBounds.
	 */
	public final int[] project(int x, int y, int sin) {
		int v[] = null;
		Sprite r = renderer;
		if (r != null && r.getDefinition() != null) {
			v = new int[4];
			Sprite2 ps;
			(ps = r.getDefinition()).getFrameBounds(v, x, y, sin, 0);
		}
		return v;
	}

	public abstract boolean accept(MessageDispatcher event);

	/**
	 * Zero or negative life counts as dead.
	 */
	public boolean isDead(){
		return life<=0;
	}

}
