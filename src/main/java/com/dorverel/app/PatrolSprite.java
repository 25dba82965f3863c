/*
 * Moves a sprite along one axis at a fixed speed each frame. When it passes the far edge of its
 * bounds, it wraps to the opposite edge with a random offset on the other axis. load reads its
 * record from a stream, scatters the start point, sizes the wrap margin from the renderer's first
 * frame and sets velocity from the direction. onRender then advances and wraps the sprite, and
 * draw paints the renderer at the computed offset.
 */
package com.dorverel.app;

import app.game.DataReader2;
import app.game.GameEngine;

/**
 * 巡逻精灵。
 * <p>
 * 沿固定方向移动，越过边界后在对侧重新出现。
 */
public final class PatrolSprite extends SpriteActor {

    /** 移动方向 (1=右, 2=下, 3=左, 4=上) */
    private int direction;
    /** 每帧移动距离 */
    private int speed;
    /** 到达边界后重生的参考位置 X */
    private int savedX;
    /** 到达边界后重生的参考位置 Y */
    private int savedY;
    /** 越界余量 X（取自渲染器） */
    private int boundX;
    /** 越界余量 Y（取自渲染器） */
    private int boundY;

    /**
     * 构造并注册为消息接收者
     */
    public PatrolSprite() {
        // Registration happens in the constructor, so each instance leaves the dispatcher only
        // through reset.
        data = new byte[]{5};
        MessageDispatcher.register(this);
    }

    /**
     * 从数据流加载巡逻精灵。
     *
     * @param dis 数据输入流
     * @return 构造好的巡逻精灵
     */
    public static PatrolSprite load(DataReader2 dis) {
        PatrolSprite sp = new PatrolSprite();
        // Record layout: an int layer order, then seven shorts for x, y, frame id, frame index,
        // direction, speed and one more, read in this order so the stream stays aligned.
        int order        = dis.readInt();
        short spawnX     = dis.readShort();
        short spawnY     = dis.readShort();
        short animId     = dis.readShort();
        short mdlId      = dis.readShort();
        short dirRaw     = dis.readShort();
        short spdRaw     = dis.readShort();
        short padding    = dis.readShort();

        sp.setTileX(spawnX);
        sp.setTileY(spawnY);
        // Scatters the start on the axis across the movement, within a quarter screen of the
        // stored point.
        sp.placeRandomly(spawnX, spawnY, dirRaw);

        sp.setTileZ(10);
        sp.setLayer(order);
        sp.setFrameId(animId);
        sp.setFrameIndex(mdlId);
        sp.refreshView();

        // 以渲染器的帧尺寸作为越界余量
        if (sp.renderer != null) {
            // Without a renderer the margins stay 0, and the sprite wraps exactly at the bounds.
            sp.boundX = sp.renderer.getDefinition()
                    .getFrameWidth(0);
            sp.boundY = sp.renderer.getDefinition()
                    .getFrameHeight(0);
        }

        // Saved after scattering, so later respawns jitter around the scattered start, not the raw
        // stored point.
        sp.savedX = sp.getTileX();
        sp.savedY = sp.getTileY();

        short rawDir = dirRaw;
        sp.direction = rawDir;
        // A direction outside 1 to 4 leaves velocity unchanged, and onRender then never wraps.
        switch (dirRaw) {
            case 1:
                sp.velocityX = 1;
                sp.velocityY = 0;
                break;
            case 2:
                sp.velocityX = 0;
                sp.velocityY = 1;
                break;
            case 3:
                sp.velocityX = -1;
                sp.velocityY = 0;
                break;
            case 4:
                sp.velocityX = 0;
                sp.velocityY = -1;
                break;
        }
        sp.speed = spdRaw;

        return sp;
    }

    /**
     * 每帧回调，处理移动和边界重生。
     */
    protected final void onRender() {
        commitRender();

        int spd  = speed;
        int spd2 = speed;
        int dir  = direction;


        int vx = velocityX;
        int vy = velocityY;

        int tx = getTileX();
        int ty = getTileY();

        int nx = tx + spd * vx;
        int ny = ty + spd2 * vy;

        boolean needReset = false;

        // Bounds run from minus the margin to the margin plus the camera offset; for example,
        // boundX 16, camera X 320, x 335 and speed 3 give nx 338 > 336, so x wraps to -16.
        int maxX = boundX + GameContext.getCameraX();
        int minX = -boundX;
        int maxY = boundY + GameContext.getCameraY();
        int minY = -boundY;

        // 方向与边界检测
        switch (dir) {
            case 1: // 向右
                if (nx > maxX) {
                    nx = minX;
                    needReset = true;
                }
                break;
            case 2: // 向下
                if (ny > maxY) {
                    ny = minY;
                    needReset = true;
                }
                break;
            case 3: // 向左
                if (nx < minX) {
                    nx = maxX;
                    needReset = true;
                }
                break;
            case 4: // 向上
                if (ny < minY) {
                    ny = maxY;
                    needReset = true;
                }
                break;
        }

        // On a wrap the new position is set first, then placeRandomly overwrites the cross axis
        // with savedX or savedY plus a random offset.
        if (needReset) {
            setTileX(nx);
            setTileY(ny);
            placeRandomly(savedX, savedY, dir);
        }

        // 未越界时正常位移
        if (!needReset) {
            setTileX(nx);
            setTileY(ny);
        }
    }

    /**
     * 到达边界后在屏幕边缘随机重生。
     *
     * @param x   源参考位置 tileX
     * @param y   源参考位置 tileY
     * @param dir 离开方向
     */
    private void placeRandomly(int x, int y, int dir) {
        // Offsets reach about a quarter of the screen width for X and height for Y; for example, a
        // screen height of 320 allows about -80 to 80.
        int range = GameEngine.getScreenWidth() >> 2;
        int range2 = GameEngine.getScreenHeight() >> 2;

        switch (dir) {
            case 1: // 水平移动 → X 保持，Y 随机偏移
            case 3:
                setTileY(y + GameEngine.randomRange(-range2, range2));
                break;
            case 2: // 垂直移动 → Y 保持，X 随机偏移
            case 4:
                setTileX(x + GameEngine.randomRange(-range, range));
                break;
        }
    }

    /**
     * 将精灵绘制到帧缓冲区。
     */
    public final void draw() {
        computeOffset();
        if (renderer != null) {
            renderer.setPosition(offsetX, offsetY);
            renderer.paint();
        }
    }

    public final boolean accept(MessageDispatcher payload) {
        return false;
    }

    @Override
    public final void reset() {
        // Unregisters before the base reset so the dispatcher drops this instance.
        MessageDispatcher.unregister(this);
        super.reset();
    }
}
