/*
 * Base for stage objects: it keeps position in 1/256 units, a flag bitset, config data, an
 * optional sprite and links in the doubly linked lists whose heads StageController keeps per slot.
 * Position setters set flag 1 whenever a coordinate changes, and applyParams always sets it. tick
 * runs at most once per pass through the updated field, render draws relative to the camera, and
 * subclasses override the update, drawing and state queries.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

public class GameObject implements TaskCallback {

    /**
     * Index of the list in StageController that holds this object; unlink sets it back to -1.
     */
    int slot = -1;
    int type;
    int id;
    /**
     * Fixed-point coordinates: setTileX shifts whole units left by 8, and roundDiv256 converts
     * them back.
     */
    int posX;
    int posY;
    private int posZ;
    int offsetX;
    int offsetY;
    
    int screenX;
    int screenY;
    /**
     * Bit 1 marks a position change, bit 4 makes tick skip its work and render skip drawing, and
     * bit 64 skips only rendering.
     */
    int flags;
    IntArrayPool data;
    int frame = 0;
    
    Sprite2 sprite;
    int cellX = -1;
    int cellY = -1;

    int unusedA = 0;
    int stateBits = 0;
    int unusedC = 0;
    int[] hitBox = null;
    public boolean pooled = false;
    GameObject prevObj;
    GameObject nextObj;
    protected boolean updated;

    public void initData() {
        data = IntArrayPool.obtain();
    }
	
    /**
     * Clears all flags first, then marks bit 1 even if the position did not change. params must
     * hold at least x, y and z.
     */
    public final void applyParams(int type, int[] params) {
        flags = 0;
        this.type = type;
        setPosX(params[0]);
        setPosY(params[1]);
        setPosZ(params[2]);
        setFlag(1, true);
    }

    /**
     * A null image is ignored; otherwise the Sprite2 wrapper is created once and only its image is
     * swapped later.
     */
    public final void setImage(Sprite image) {
        if (image == null) {
            return;
        } else {
            if (sprite == null) {
                sprite = new Sprite2();
            }
            sprite.setImage(image);
        }
    }

    public final void placeAt(int x, int y) {
    	if (sprite != null) {
    		sprite.setPosition(x, y, true);
    	}
    }

    public final void setCell(int cellX, int cellY) {
        this.cellX = cellX;
        this.cellY = cellY;
    }

    public final void setTilePos(int tileX, int tileY) {
        setTileX(tileX);
        setTileY(tileY);
    }

    public final void setPixelPos(int x, int y) {
        setPosX(x);
        setPosY(y);
    }

    final void setTileX(int tileX) {
        setPosX(tileX << 8);
    }

    final void setTileY(int tileY) {
        setPosY(tileY << 8);
    }

    final void setTileZ(int tileZ) {
        setPosZ(tileZ << 8);
    }

    /**
     * Bit 1 is set only when the value actually changes.
     */
    private void setPosX(int x) {
        if (this.posX != x) {
            setFlag(1, true);
        }
        this.posX = x;
    }

    private void setPosY(int y) {
        if (this.posY != y) {
            setFlag(1, true);
        }
        this.posY = y;
    }

    private void setPosZ(int z) {
        if (this.posZ != z) {
            setFlag(1, true);
        }
        this.posZ = z;
    }

    // Hit box of one tile, centered on the object.
    void initHitBox() {
        int s = TileMap.tileSize;
        hitBox = new int[] { -(s >> 1), -(s >> 1), s, s };
    }

    final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    final void updateScreenPos() {
        screenX = GameCanvas.roundDiv256(posX) - Sprite2.getCameraX(0);
        screenY = GameCanvas.roundDiv256(posY) - Sprite2.getCameraY(0);
    }

    public int getHeight() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    /**
     * The first matching mask wins, so stateBits with bits from both 1028 and 2304 still gives
     * order 0; with only a 2304 bit and base 5 the result is 7.
     */
    public final int drawOrder(int base) {
        int order = 0;
        if ((stateBits & 1028) != 0) {
            order = 0;
        } else if ((stateBits & 2304) != 0) {
            order = 2;
        } else if ((stateBits & 4112) != 0) {
            order = 3;
        } else if ((stateBits & 8256) != 0) {
            order = 1;
        }
        return order + base;
    }

    private long sortKey() {
        // Packs z above bit 40, y in bits 20 to 39 and x in the low 20 bits. The ordering holds
        // only while whole-unit x and y stay between 0 and 1048575.
        long key = ((long) GameCanvas.roundDiv256(posZ) << 40) + ((long) GameCanvas.roundDiv256(posY) << 20) + (long) GameCanvas.roundDiv256(posX);
        return key;
    }

    final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    void tick() {
        if (updated) {
            return;
        }
        // updated is set before the flag 4 check, so a hidden object still counts as ticked for
        // this pass.
        updated = true;
        if (hasFlag(4)) {
            return;
        }
        applyScale();
    }

    void applyScale() {
        if (sprite != null) {
        	int delta;
            if (CutsceneManager.hasCurrentChannel()) {
            	// During a cutscene channel the sprite advances at 10/16 speed, so a frameDelta of
            	// 32 becomes 20.
            	delta = GameCanvas.frameDelta * 10 / 16;
            } else {
            	delta = GameCanvas.frameDelta;
            }
            sprite.setFrameDelta(delta);
        }
    }

    public void render() {
        if (hasFlag(4)) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        updateScreenPos();
        // Any exception from drawing is swallowed, so one bad sprite does not stop rendering.
        try {
            if (sprite != null) {
                sprite.image.drawPalette(frame);
                sprite.setScreenPos(screenX, screenY);
                sprite.update();
            }
        } catch (Exception e) {
        }
    }

    void unlink() {
        if (prevObj != null) {
            prevObj.nextObj = nextObj;
        } else if (slot != -1 || nextObj != null) {
            StageController.setHead(slot, nextObj);
        }
        if (nextObj != null) {
            nextObj.prevObj = prevObj;
        }
        slot = -1;
        nextObj = null;
        prevObj = null;
    }

    boolean isDead() {
        return false;
    }

    boolean isBlocking() {
        return false;
    }

    boolean isVisible() {
        return false;
    }

    void onEvent(int id) {
    }

    static int randomSpread(int base, int pct, int range) {
        if (base <= 0) {
            return 0;
        }
        // Spreads base by a random percentage plus a random absolute amount. With base 200, a
        // percentage draw of 5 adds 10 before the range term; a base of 0 or less always gives 0.
        return 0 + base * GameCanvas.randomInRange(-pct, pct + 1) / 100 + GameCanvas.randomInRange(-range, range + 1);
    }

    /**
     * Returns a new array of pixel bounds, or null when there is no sprite, image or valid frame.
     */
    public final int[] getScreenBounds() {
        if (sprite != null && sprite.image != null && sprite.getFrame() >= 0) {
            int[] bounds = new int[4];
            sprite.image.measure(bounds, sprite.getFrame(), sprite.getModuleIndex(), GameCanvas.roundDiv256(posX), GameCanvas.roundDiv256(posY), 0);
            return bounds;
        }
        return null;
    }

    public int[] getHitBox() {
        return hitBox;
    }

    public final boolean isOnScreen() {
        // Types 200, 101 and 0 always count as on screen.
        if (type != 200 && type != 101 && type != 0) {
            int[] bounds;
            if ((bounds = getScreenBounds()) == null) {
                // With no bounds the fixed-point position is compared with the camera: 45056 is
                // 176 << 8 and 53248 is 208 << 8, the same 176 by 208 area the pixel branch uses.
                if (posX < CutsceneManager.camX || posY < CutsceneManager.camY || posX > CutsceneManager.camX + 45056 || posY > CutsceneManager.camY + 53248) {
                    return false;
                }
                return true;
            } else {
                if (bounds[2] < GameCanvas.roundDiv256(CutsceneManager.camX) || bounds[3] < GameCanvas.roundDiv256(CutsceneManager.camY) || bounds[0] > GameCanvas.roundDiv256(CutsceneManager.camX) + 176 || bounds[1] > GameCanvas.roundDiv256(CutsceneManager.camY) + 208) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Never returns 0: a larger sortKey sorts first, and equal keys return 1.
     */
    public final int compareTo(GameObject obj) {
        if (this.sortKey() > obj.sortKey()) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
	public boolean accept(ViewPool view){
		return false;
	}
}
