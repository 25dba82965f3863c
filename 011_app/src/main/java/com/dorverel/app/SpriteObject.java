/*
 * Base for in-game objects that combines a position held in fixed-point units, a sprite with up to
 * eight swappable part images, and flags for movement, input and state. Callers set a view or a
 * default sprite first. After that, update advances the animation and draw or paintTo render it,
 * and both rebuild the sprite on demand if it is missing. Positions change through setters or
 * moveTo, and each setter also refreshes a packed pixel coordinate. Cached fonts and images are
 * handed back in release, which also returns the handle to zGlobal.
 */
package com.dorverel.app;

import com.dorverel.app.engine.Font;
import com.dorverel.app.engine.Graphics2;
import com.dorverel.app.engine.GraphicsContext;
import com.dorverel.app.engine.Sprite;
import javax.microedition.lcdui.Image;

/**
 * 游戏内非界面元素，NPC等的基类
 */
public abstract class SpriteObject implements MessageHandler {

    /**
     * Clears all fields back to their unloaded values and returns cached resources. The sprite's
     * font goes back to SpriteCache and every non-null part image goes back to ImageCache before
     * the arrays are dropped, so nothing is released twice after a later reuse.
     */
    public void release() {
        actionList = null;
        if (display != null) {
            SpriteCache.release(display.getFont());
            display.setFont(null);
        }
        if (images != null) {
            for (int i = 0; i < 8; i++) {
                ImageCache.release(images[i]);
            }
            images = null;
        }
        viewDef = null;

        defaultViewDefIdx = -1;
        animId = -1;
        charViewDef = -1;

        layerId = 0;
        xPosFixed = yPosFixed = zPosFixed = 0;
        screenX = screenY = 0;
        paused = false;
        syncFlag = true;

        aux0 = aux1 = 0;

        speedX = speedY = 0;
        busyTimer = 0;
        keyBits = 0;

        priority = -1;

        stateFlags = 0;

        // Hands the handle back before it is set to -1. The value -1 is the same "none" marker
        // used by the view and animation fields.
        zGlobal.releaseHandle(handle);
        handle = -1;
    }
    /**
     * Handle passed to zGlobal.releaseHandle in release. getLayerCount and setMode read and write
     * this same field, and StageNpc passes it to Game.showDialog.
     */
    int handle;
    //===========全局数据===================//
    /**
     * 层ID
     */
    protected int layerId;
    /**
     * X坐标
     */
    protected int xPosFixed;
    /**
     * Y坐标
     */
    protected int yPosFixed;
    /**
     * Z坐标 层得顺序差
     */
    private int zPosFixed;
    /**
     * 层的xyz坐标
     */
    private int posXYZ;
    protected int screenX;
    protected int screenY;
    public boolean paused = false;
    protected boolean syncFlag = true;
    /**
     * Id in the ViewDef table; -1 means none, and restoreView then falls back to
     * defaultViewDefIdx.
     */
    private int charViewDef = -1;
    //===========图形渲染给==============//
    /**
     * 显示的动画
     */
    protected Sprite display = null;
    /**
     * 部件图片
     */
    private Image[] images;
    /**
     * 视角定义表
     */
    private short[] viewDef;
    /**
     * 动画集
     */
    protected int defaultViewDefIdx = -1;
    /**
     * 动画ID
     */
    protected int animId = -1;
    //===========行动控制=================//
    /**
     * 动作控制
     */
    int[] actionList;
    /*本层的数据*/
    protected int[] attributes;
    protected int aux0, aux1;
    /**
     * 速度(X,Y),固定小数
     */
    protected int speedX, speedY;
    protected int keyBits;
    /**
     * Starts at 0x1010, which getDirection maps to direction 1.
     */
    protected int inputBits = 0x1010;
    protected int busyTimer;
    int priority;
    /**
     * 生命计数
     */
    protected int lives;
    /**
     * 附加标志
     */
    protected int stateFlags;
    protected int tag;
    protected int extra;
    protected int timer;
    protected int aux2;
    protected SpriteObject parent;

    public final void setTileX(int x) {
        final int px = Graphics2.toFixed(x);
        setPosX(px);
    }

    public final void setTileY(int y) {
        final int py = Graphics2.toFixed(y);
        setPosY(py);
    }

    /**
     * Takes a pixel value and stores it converted to fixed point, like setTileX and setTileY.
     * setPosX and setPosY instead take values that are already fixed.
     */
    public final void setZ(final int z) {
        zPosFixed = Graphics2.toFixed(z);
        updatePacked();
    }

    public final void setTile(final int x, final int y) {
        setTileX(x);
        setTileY(y);
    }

    public final void setPosX(final int x) {
        xPosFixed = x;
        updatePacked();
    }

    public final void setPosY(final int y) {
        yPosFixed = y;
        updatePacked();
    }

    public final void setPos(final int x, final int y, boolean vertical) {
        xPosFixed = x;
        yPosFixed = y;

    }

    public final int getPixelX() {
        return Graphics2.toPixel(xPosFixed);
    }

    public final int getPixelY() {
        return Graphics2.toPixel(yPosFixed);
    }

    public final int getZ() {
        return zPosFixed;
    }

    /**
     * Puts pixel z in the bits above 16, pixel y at shift 8 and pixel x in the low bits. For
     * example, x=5, y=2, z=1 gives 65536 + 512 + 5 = 66053. Because the parts are added rather
     * than masked, a coordinate of 256 or more spills into the next field.
     */
    private void updatePacked() {

        int packed = Graphics2.toPixel(zPosFixed) << 16;
        packed += Graphics2.toPixel(yPosFixed) << 8;
        packed += Graphics2.toPixel(xPosFixed);
        posXYZ = packed;
    }

    public final int getPacked() {
        return posXYZ;
    }

    public final void setLayerId(int id) {
        layerId = id;
    }

    public final int getViewId() {
        return charViewDef;
    }

    public final short[] getViewDef() {
        return viewDef;
    }

    protected final void setDefaultViewId(int id) {
        defaultViewDefIdx = id;
    }

    /**
     * Records the view id and copies its eight part ids (a null def means "read from the ViewDef
     * table"). A negative anim keeps the current animation, and then the view is applied.
     */
    protected final void setView(final int id, short[] def, int anim) {
        charViewDef = id;
        loadViewDef(def);
        if (anim >= 0) {
            animId = anim;
        }

        applyView();
    }

    /**
     * A null def is read from ViewDef.getView(charViewDef) starting at offset 3, because that
     * entry keeps its part ids after three header shorts. The target array is allocated once and
     * then reused.
     */
    private void loadViewDef(short[] def) {
        boolean special = def == null;
        int offset = 0;
        if (special) {
            def = ViewDef.getView(charViewDef);
            offset = 3;
        }
        if (viewDef == null) {
            viewDef = new short[8];
        }
        System.arraycopy(def, offset, viewDef, 0, 8);
    }

    /**
     * Without a view id, only a default sprite index of 0 or more can rebuild the sprite; with a
     * view id, applyView does the work.
     */
    protected final void restoreView() {
        if (charViewDef == -1) {
            if (defaultViewDefIdx >= 0) {
                setRenderer(SpriteCache.getSprite(defaultViewDefIdx));
                setAnim(animId, -1);
            }
        } else {
            applyView();
        }
    }

    /**
     * Resolves the view entry, swaps in the sprite named by its index 2, replays animId and then
     * loads all eight part images.
     */
    private void applyView() {
        short[] downlevelDef = ViewDef.getView(charViewDef);
        if (downlevelDef == null) {
            new StringBuffer().append("设置的View define ID错误! layerID:").
                    append(layerId).append(" charViewDef:").append(charViewDef);
            // An unknown view id falls back to view 1, so the entry read below is never null
            // unless view 1 is missing too.
            charViewDef = 1;
            downlevelDef = ViewDef.getView(charViewDef);
        }
        // A negative sprite index leaves the sprite and parts unchanged and skips the animation
        // call.
        int defaultAnim = downlevelDef[2];
        if (defaultAnim < 0) {
            return;
        }
        // When the sprite index changes, the old font goes back to SpriteCache before the new one
        // is fetched, so each font stays counted once.
        if (defaultAnim != defaultViewDefIdx) {
            defaultViewDefIdx = defaultAnim;
            if (display != null) {
                SpriteCache.release(display.getFont());
            }
            setRenderer(SpriteCache.getSprite(defaultViewDefIdx));

        } else if (display == null) {
            setRenderer(SpriteCache.getSprite(defaultViewDefIdx));
        }
        setAnim(animId, -1);
        // Part ids held locally in viewDef take precedence over the table entry. setView fills
        // viewDef just before calling here, so the table path serves only when viewDef is still
        // null.
        short[] override = null;
        int offset = 3;
        if (viewDef != null) {
            override = viewDef;
            offset = 0;
        } else {
            override = downlevelDef;
        }

        int imageId;
        for (int i = 0; i < 8; i++) {
            imageId = override[offset + i];
            applyPartImage(i, imageId);
        }

    }

    /**
     * Like render, this rebuilds a missing sprite first. If that still yields nothing, drawing is
     * skipped.
     */
    public final void paintTo(GraphicsContext g) {
        if (display == null) {
            restoreView();
        }
        if (display != null) {
            display.paintTo(g);
        }
    }

    protected final void setAnimId(int id) {
        animId = id;
    }

    /**
     * Stores the id even with no sprite, so restoreView can replay it later. A loops value of -1
     * is what every call in this code passes.
     */
    protected final void setAnim(int anim, int loops) {
        animId = anim;
        if (display != null) {
            display.playAnim(anim, loops, true);
        }
    }

    /**
     * Advances frames only while the sprite is still playing. Objects with syncFlag set (the
     * default) are reported to Game.syncSprite every call.
     */
    protected final void updateAnim() {
        if (display == null) {
            return;
        }
        if (!display.isStopped()) {
            display.update();
        }
        if (syncFlag) {
            Game.syncSprite(this);
        }
    }

    protected void update() {
        updateAnim();
    }

    protected void draw() {
        render();
    }

    /**
     * A null font is ignored, so a failed cache lookup keeps the current sprite. The Sprite object
     * is created once and only its font is replaced.
     */
    public void setRenderer(Font font) {
        if (font == null) {
            return;
        }
        if (display == null) {
            display = Sprite.create();
        }
        display.setFont(font);
    }

    /**
     * Ignored until a sprite exists or if the slot is outside 0..7. The old image in the slot is
     * released before the new id is loaded, keeping the cache counts balanced.
     */
    private void applyPartImage(int index, int id) {
        if (display == null) {
            return;
        }
        if (index < 0 || index >= 8) {
            return;
        }
        if (images == null) {
            images = new Image[8];
        }
        Image img = null;
        if (images[index] != null) {
            ImageCache.release(images[index]);
        }
        img = ImageCache.loadById(id);
        images[index] = img;
    }

    /*--供外部设置(部件换装)，缓存自己部件数据，并设置到font上，用于替换显示--*/
    public final void setPart(int index, final int id) {
        if (viewDef == null) {
            loadViewDef(null);
        }
        if (viewDef[index] != id && id >= 0) {
            viewDef[index] = (short) id;
            applyPartImage(index, id);
        }
    }

    /**
     * Gives the part images to the font every frame, because several objects may share one cached
     * font. Then it draws at the screen position that updateScreenPos computed.
     */
    public final void render() {

        if (display == null) {
            restoreView();

            if (display == null) {
                return;
            }
        }

        if (display != null && display.getFont() != null) {
            Font fd = display.getFont();
            if (images != null) {
                fd.setImages(images);
            }
            display.setPosition(screenX, screenY);
            display.paint();
        }
    }

    public final int[] getAttributes() {
        return attributes;
    }

    public final int getLayerCount() {
        return handle;
    }

    public final void setMode(int mode) {
        this.handle = mode;
    }

    public final int[] getState() {
        return actionList;
    }

    /**事件机制*/
    public abstract boolean handleEvent(GameEvent e);

    /**
     * Delivers the event synchronously to this object's handleEvent; the result is dropped.
     */
    public final void postEvent(GameEvent e) {
        handleEvent(e);
    }

    /**
     * Moves by toX and toY steps of speedX and speedY, keeping the pixel position at least half a
     * view width from each map edge. The move is cut into chunks so that collision is checked
     * along the way. It returns false when it stopped early, which happens when either axis is
     * blocked if disableSlide is set, and only when both are blocked otherwise. The final position
     * is stored in any case.
     */
    protected final boolean moveTo(int toX, int toY, boolean ignoreCollision,
            boolean disableSlide) {
        boolean complete = true;
        int targetX = toX;
        int targetY = toY;
        // The same half-width serves as the margin on both axes, so h ignores the view height.
        int w = Game.getViewWidth() >> 1;
        int h = w;
        int edgeRight = Game.getMapWidth() - w;
        int edgeBottom = Game.getMapHeight() - h;
        int prevX, prevY;
        int deltaX, deltaY;
        boolean blockedX = false;
        boolean blockedY = false;
        int stepX = speedX;
        int stepY = speedY;
        int destX = xPosFixed;
        int destY = yPosFixed;

        // Runs while either axis still has steps left. An axis that is blocked or finished goes to
        // zero or below and adds nothing more.
        while (targetX > 0 || targetY > 0) {
            prevX = Graphics2.toPixel(destX);
            prevY = Graphics2.toPixel(destY);
            //防止速度长度过大移动距离过大造成碰撞效果失效
            deltaX = targetX > (w << 8) ? (w << 8) : targetX;
            deltaY = targetY > (h << 8) ? (h << 8) : targetY;

            // For example, with a view width of 240, w is 120 and each chunk is at most 30720
            // steps, so 40000 steps take two passes: 30720, then 9280.
            int newXFixed = destX + deltaX * stepX;
            int newYFixed = destY + deltaY * stepY;
            int newX = Graphics2.toPixel(newXFixed);
            int newY = Graphics2.toPixel(newYFixed);
            // A pixel past the margin is pinned to the margin and counts as blocked on that axis,
            // just as a wall would.
            if (newX < w) {
                newXFixed = Graphics2.toFixed(w);
                                blockedX = true;
            } else if (newX > edgeRight) {
                newXFixed = Graphics2.toFixed(edgeRight);
                                blockedX = true;
            }

            if (newY < h) {
                newYFixed = Graphics2.toFixed(h);
                                blockedY = true;
            } else if (newY > edgeBottom) {
                newYFixed = Graphics2.toFixed(edgeBottom);
                             blockedY = true;
            }
            //地图越界的矫正
            destX = newXFixed;
            destY = newYFixed;
            if (!ignoreCollision) {
                // When the combined move is blocked, each axis is tried alone against the other's
                // previous pixel. A blocked X is reverted. If Y alone is blocked, Y is reverted;
                // otherwise both coordinates go back to the previous pixel for this chunk.
                if(   Game.isBlocked(Graphics2.toPixel(destX) , Graphics2.toPixel(destY) ) ){
                    //试着只移动X
                    if( Game.isBlocked(Graphics2.toPixel(destX), prevY) ){
                        targetX = 0;
                        blockedX = true;
                        destX = Graphics2.toFixed(prevX);
                    }
                    if( Game.isBlocked( prevX, Graphics2.toPixel(destY)) ){
                        targetY = 0;
                        blockedY = true;
                        destY = Graphics2.toFixed(prevY);
                    }else{
                        destX = Graphics2.toFixed(prevX);
                        destY = Graphics2.toFixed(prevY);
                    }
                }
            }
            if(disableSlide){
                if(( blockedX | blockedY)){
                    complete = false;
                    break;
                }
            }else{
                if((  blockedX &  blockedY)){
                    complete = false;
                    break;
                }
            }
            // A blocked flag stays set for the rest of the call, so a blocked axis is zeroed and
            // pinned to its previous pixel on every later chunk too.
            if (blockedX) {
                targetX = 0;
                destX = Graphics2.toFixed(prevX);
                
            }
            if (blockedY) {
                targetY = 0;
                destY = Graphics2.toFixed(prevY);               
            }
            
            targetX -= deltaX;
            targetY -= deltaY;
        }
        setPosX(destX);
        setPosY(destY);
        return complete;
    }

    /**
     * Screen position is map pixels minus the camera's pixels, or the map pixels themselves when
     * there is no camera.
     */
    public final void updateScreenPos() {
        if (Game.camera == null) {
            screenX = Graphics2.toPixel(xPosFixed);
            screenY = Graphics2.toPixel(yPosFixed);
        } else {
            screenX = Graphics2.toPixel(xPosFixed)-
                    Graphics2.toPixel(Game.camera.xPosFixed);
            screenY = Graphics2.toPixel(yPosFixed)-
                    Graphics2.toPixel(Game.camera.yPosFixed);
        }
    }

    /**
     * The frame rectangle holds left, top, right and bottom, and is turned into x, y, width and
     * height. It is tested against a screen-sized box at the camera's pixel origin, or at 0,0
     * without a camera.
     */
    public boolean isOnScreen() {
        if (display != null && display.getFont() != null) {
            int px = Graphics2.toPixel(xPosFixed);
            int py = Graphics2.toPixel(yPosFixed);
            int[] rect = display.getFrameBounds(px, py, display.getMode());
            if (rect == null) {
                return false;
            }
            if (Graphics2.intersects(
                    rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1],
                    Game.camera == null ? 0 : Graphics2.toPixel(Game.camera.xPosFixed),
                    Game.camera == null ? 0 : Graphics2.toPixel(Game.camera.yPosFixed),
                    Graphics2.getWidth(), Graphics2.getHeight())) {
                return true;
            }
        }
        return false;
    }

    public void onStep(int event) {
    }

    public void setKey(int key, final boolean pushed) {
        if (pushed) {
            keyBits |= key;
            new StringBuffer().append("按键：").append(key);
        } else {
            keyBits &= (~key);
            new StringBuffer().append("释放键：").append(key);
        }
    }

    /**
     * Drops bits 0x4106, then falls back to 0x1010 when neither the new bits nor the current ones
     * hold any direction bits. A zero result leaves inputBits unchanged. For example, flag 0x2
     * masks to 0: if inputBits is 0x1010, nothing changes; if it is 0x102, it becomes 0x1010.
     */
    public final void setFlags(int flag) {
        flag &= ~0x4106;
        int actualFlags = flag;
        if ((flag & 0x551e) == 0
                && (inputBits & 0x1418) == 0) {
            actualFlags = 0x1010;
        }
        if (actualFlags != 0) {
            inputBits = actualFlags;
        }
    }

    public void setPriority(int key) {
        priority = key;
    }

    /**
     * Masks are tested in this order and the first match wins, so 0x102 beats the others. When no
     * mask matches, the result is 0, the same as the first case.
     */
    public final int getDirection() {
        int dir = 0;

        if ((inputBits & 0x102) != 0) {
            dir = 0;
        } else if ((inputBits & 0x4004) != 0) {
            dir = 2;
        } else if ((inputBits & 0x408) != 0) {
            dir = 3;
        } else if ((inputBits & 0x1010) != 0) {
            dir = 1;
        }
        return dir;
    }

    /**
     * State bit 4 is the one that StageNpc's update, draw and handleEvent all check before doing
     * anything.
     */
    public final boolean isBusy() {

        if ((stateFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    public final void clearStates() {
        stateFlags = 0;

    }

    /*--供外部设置，缓存自己    --*/
    public final void setState(final int state, final boolean enable) {
        if (enable) {
            stateFlags |= state;
        } else {
            stateFlags &= (~state);
        }
    }

    public final boolean hasState(final int state) {
        if ((stateFlags & state) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Height is bottom minus top of the rectangle returned by display.getBounds(2, 0). It is 0
     * when there is no sprite, no font, or a negative current animation.
     */
    public final int getBoundsHeight(int interval, int maxLoop) {

        if (display != null && display.getFont() != null && display.getAnim() >= 0) {
            int[] bounds = null;
            bounds = display.getBounds(2, 0);
            return bounds[3] - bounds[1];
        } else {
            return 0;
        }
    }

    /**
     * Returns a new four-int array filled by the font, or null when there is no sprite.
     */
    public final int[] getBounds(int mode, int x, int y) {
        int[] bounds = null;
        if (display != null) {
            bounds = new int[4];
            Font font;
            font = display.getFont();
            font.fillBounds(mode, x, y, bounds, 0);
        }
        return bounds;

    }

    /**
     * lives starts at 0, so an object counts as dead until lives is set above 0.
     */
    public boolean isDead() {
        if (lives <= 0) {
            return true;
        }

        return false;
    }
}
