/*
 * Runs scripted cinematics over a scrolling camera, and also spawns level entities from a byte
 * stream and reads and writes the save records. Every read and write goes through one static
 * cursor (scriptData, readPos) that has a single saved slot, so each setScriptBuffer must be
 * paired with a restoreScriptBuffer. loadScript indexes a script into actions made of tracks, and
 * playAction arms the tracks of one action. After that, updateActive calls runTrackStep each frame
 * until no track of the action has keyframes left, and then it replays or stops the action. Tracks
 * move the camera or actors and fire commands, and updateCamera follows the focus entity with a
 * lagging offset, clamps to the map, adds shake and passes the offset to the tile layers. All
 * state is static, so there is one camera and at most one running action.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class CinematicEngine {

    /**
     * In MODE_LERP the camera glides away from moveStartX/Y over moveDuration. In MODE_FOLLOW the
     * lag is shaped by the battle scene's state and direction flags.
     */
    private static final int MODE_LERP = 0;
    private static final int MODE_FOLLOW = 1;

    private static int cameraState;
    /**
     * Top-left of the view in 8.8 fixed point (pixels shifted left by 8). Tile layers receive it
     * through toPixels.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Lag in 8.8 fixed point, subtracted from the centred position every frame; a nonzero value
     * makes the view trail or lead the target.
     */
    private static int velX;
    private static int velY;
    /**
     * While non-null, updateCamera overwrites cameraX/Y from this entity every frame; only with it
     * cleared do script camera moves stick.
     */
    private static Entity focusTarget;
    private static int focusOffsetX;
    private static int focusOffsetY;
    /**
     * Glide bookkeeping for MODE_LERP: time spent so far, total length, and the camera position
     * when the glide began.
     */
    private static int moveElapsed;
    private static int moveDuration;
    private static int moveStartX;
    private static int moveStartY;
    private static int[] shake;
    /**
     * Whole save record from the last loadGame, kept for getSaveData; only its first three bytes
     * are decoded here. It is null before a load and after deleteSaves.
     */
    private static byte[] saveBuffer;
    private static byte[] taskSaveBuffer;
    /**
     * Id lists filled by loadIdLists from the resource table; disabledIds also collects tile ids
     * from runScript records.
     */
    private static Vector type3Ids;
    private static Vector type1Ids;
    private static Vector disabledIds;
    /**
     * Shared cursor for every read* and write* helper; readPos is both the read and the write
     * position.
     */
    private static byte[] scriptData;
    private static int readPos;
    /**
     * One-level slot that setScriptBuffer fills and restoreScriptBuffer returns to.
     */
    private static byte[] savedScriptData;
    private static int savedReadPos;
    /**
     * The loaded cinematic script. playAction and runTrackStep reopen it at stored offsets instead
     * of keeping it as the cursor.
     */
    private static byte[] scriptBytes;
    /**
     * For each action, its script id and its track count. An action's tracks fill a contiguous run
     * of the track arrays, which trackStartIndex locates.
     */
    private static int actionCount;
    private static short[] actionIds;
    private static byte[] trackCounts;
    private static int resourceCount;
    /**
     * Sprites that type-3 tracks may use, addressed by the track's operand; the array holds a
     * single slot (see the static initialiser).
     */
    private static Engine.SpriteImage[] resources;
    private static int actorCount;
    /**
     * Entities that tracks can drive, with 300 slots. A slot can turn null when resetTrack
     * releases a sprite effect, and actorCount does not shrink when that happens.
     */
    private static Entity[] actors;
    private static int trackTotal;
    /**
     * Byte offset of each track header in scriptBytes; trackLength holds the header plus all of
     * its keyframes.
     */
    private static short[] trackStartPos;
    private static boolean[] trackActive;
    private static short[] trackLength;
    /**
     * Time the track has reached, in the units of Game.lastFrameTime. Keyframe times are script
     * shorts multiplied by 100.
     */
    private static int[] trackTime;
    /**
     * 0 moves nothing, 1 moves the camera, 2 drives a registered actor found by id, 3 drives a
     * sprite effect created by playAction.
     */
    private static byte[] trackType;
    /**
     * Bit 0x1 interpolates between keyframes, bit 0x2 mirrors playAction's isEnd argument, and bit
     * 0x4 holds the track in updateActive unless bit 0x8 is also set.
     */
    private static int[] trackFlags;
    private static int[] trackActor;
    /**
     * Offset of the track's next keyframe in scriptBytes, or -1 once the track has finished or
     * been reset.
     */
    private static int[] trackResumePos;
    /**
     * Per-time-unit velocity in 8.8 fixed point toward the move target of the next keyframe, set
     * by runTrackStep's lookahead.
     */
    private static int[] trackDx;
    private static int[] trackDy;
    /**
     * Index into actionIds, not the script id; -1 means nothing is playing.
     */
    static int currentAction;
    private static boolean loopRequested;
    /**
     * When true, updateActive replays the action after its tracks finish instead of stopping it.
     */
    private static boolean holdFlag;
    /**
     * Set by track command 71. It shows caption 142 and is consumed by checkPendingStart.
     */
    private static boolean pendingStart;
    /**
     * While true, playAction refuses to start anything; it is set during fast-forwards.
     */
    static boolean suspended;
    /**
     * Set by track command 73. It shows caption 149 and is consumed by checkPendingFinish.
     */
    private static boolean pendingFinish;
    /**
     * A value of 0 means waitTimer is counting down and tracks are held; the countdown then sets
     * it to 1.
     */
    private static int waitState;
    private static int waitTimer;

    /**
     * Clears the lag and any glide, then places the camera using toPixels of the battle scene's
     * position. setFocus then switches to MODE_FOLLOW on that scene. With no battle scene the
     * camera sits at 0,0 and focus is cleared.
     */
    static void reset() {
        cameraState = MODE_LERP;
        velX = 0;
        velY = 0;
        focusTarget = null;
        focusOffsetX = 0;
        focusOffsetY = 0;
        moveElapsed = 0;
        moveDuration = 0;
        moveStartX = 0;
        moveStartY = 0;
        if (Game.battleScene != null) {
            cameraX = Engine.GameCanvasBase.toPixels((Game.battleScene).posX);
            cameraY = Engine.GameCanvasBase.toPixels((Game.battleScene).posY);
        } else {
            cameraX = 0;
            cameraY = 0;
        }
        setFocus(Game.battleScene);
    }

    /**
     * The camera then keeps its last position; only shake and script tracks change it.
     */
    static void clearFocus() {
        focusTarget = null;
    }

    /**
     * Takes pixels and stores 8.8 fixed point: 10, 20 becomes 2560, 5120.
     */
    private static void setCameraPos(final int x, final int y) {
        cameraX = x << 8;
        cameraY = y << 8;
    }

    /**
     * A null target only clears focus and leaves cameraState unchanged.
     */
    private static void setFocus(final Entity target) {
        if (target != null) {
            focusTarget = target;
            resetFocusOffset();
            cameraState = MODE_FOLLOW;
        } else {
            focusTarget = null;
        }
    }

    /**
     * Starts a glide from the current camera position toward the target that lasts 500 units of
     * frameDelta. A null target changes nothing.
     */
    private static void focusSmooth(final Entity target, final int duration) {
        if (target != null) {
            focusTarget = target;
            moveDuration = 500;
            moveElapsed = 0;
            moveStartX = cameraX;
            moveStartY = cameraY;
            resetFocusOffset();
            cameraState = MODE_LERP;
        }
    }

    private static void resetFocusOffset() {
        if (focusTarget != null) {
            focusOffsetX = 0;
            focusOffsetY = 0;
        }
    }

    /**
     * Computes the ideal centred position, adjusts the lag velX/velY by the mode rules, eases the
     * lag toward a flag-driven target, subtracts it, clamps to layer 0, adds shake, and finally
     * offsets the tile layers.
     */
    static void updateCamera() {
        if (focusTarget != null) {
            int speedX = 0;
            int speedY = 0;
            // Recovers roughly the previous frame's centred position by adding the lag back; that
            // frame's clamping and shake are included in it.
            final int lastCamX = cameraX + velX;
            final int lastCamY = cameraY + velY;
            // Centre the view on the target; positions are 8.8 fixed point.
            cameraX = focusTarget.posX - 120 * 256;
            cameraY = focusTarget.posY - 160 * 256;
            final int dt = Engine.GameCanvasBase.frameDelta;
            switch (cameraState) {
                case MODE_LERP:
                    // The lag absorbs any jump in the centred position since the last frame, so
                    // the view starts where it was and then eases as the lag decays. This is what
                    // produces the glide.
                    velX += cameraX - lastCamX;
                    velY += cameraY - lastCamY;
                    // While glide time remains, the decay speed is the displacement since the
                    // glide start spread over the remaining time, scaled by this frame's delta.
                    if (moveElapsed >= 0 && moveElapsed < moveDuration) {
                        // Clamping the remaining time to at least 1 keeps the divisions below from
                        // dividing by zero.
                        final int duration = ((moveDuration - moveElapsed > 0) ? (moveDuration - moveElapsed) : 1);
                        final int displacementX = Math.abs(moveStartX - cameraX);
                        int maxSpeedX = Engine.GameCanvasBase.toPixels(displacementX) * dt;
                        // Divide first when the shift would overflow.
                        if (maxSpeedX > 8388607) {
                            maxSpeedX /= duration;
                            maxSpeedX <<= 8;
                        } else {
                            maxSpeedX = (maxSpeedX << 8) / duration;
                        }
                        final int displacementY = Math.abs(moveStartY - cameraY);
                        int maxSpeedY = Engine.GameCanvasBase.toPixels(displacementY) * dt;
                        if (maxSpeedY > 8388607) {
                            maxSpeedY /= duration;
                            maxSpeedY <<= 8;
                        } else {
                            maxSpeedY = (maxSpeedY << 8) / duration;
                        }
                        speedX = maxSpeedX;
                        speedY = maxSpeedY;
                    } else {
                        // Once glide time is over, the speed equals the current lag, so the lag
                        // reaches a zero target in one frame.
                        speedX = Math.abs(velX);
                        speedY = Math.abs(velY);
                    }
                    moveElapsed += dt;
                    // The camera returns to follow mode when the lag is gone or the glide time has
                    // run out.
                    if ((velX == 0 && velY == 0) || moveElapsed >= moveDuration) {
                        cameraState = MODE_FOLLOW;
                    }
                    break;
                case MODE_FOLLOW:
                    // Only the battle scene gets the flag-driven lag; any other focus stays locked
                    // on centre with zero lag.
                    if (focusTarget == Game.battleScene) {
                        switch (((Entity) (Game.battleScene)).state) {
                            // In state 1 a direction flag grows the lag by dt*204/70 per frame, up
                            // to 6144 (24 px); for example, dt = 70 adds 204. An axis with no flag
                            // instead gets that amount as its decay speed.
                            case 1:
                                if ((((Entity) (Game.battleScene)).flags & 0x404) != 0x0) {
                                    velY += (dt * 204 / 70);
                                    if (Math.abs(velY) > 6144) {
                                        velY = 6144;
                                    }
                                } else if ((((Entity) (Game.battleScene)).flags & 0x900) != 0x0) {
                                    velY -= (dt * 204 / 70);
                                    if (Math.abs(velY) > 6144) {
                                        velY = -6144;
                                    }
                                } else {
                                    speedY = (dt * 204 / 70);
                                }
                                if ((((Entity) (Game.battleScene)).flags & 0x2040) != 0x0) {
                                    // The horizontal axis uses 153/70 and a 4608 (18 px) cap,
                                    // three quarters of the vertical values.
                                    velX -= (dt * 153 / 70);
                                    if (Math.abs(velX) > 4608) {
                                        velX = -4608;
                                    }
                                } else if ((((Entity) (Game.battleScene)).flags & 0x1010) != 0x0) {
                                    velX += (dt * 153 / 70);
                                    if (Math.abs(velX) > 4608) {
                                        velX = 4608;
                                    }
                                } else {
                                    speedX = (dt * 153 / 70);
                                }
                                break;
                            default:
                                // In any other state both axes only decay toward the target lag.
                                speedY = (dt * 204 / 70);
                                speedX = (dt * 153 / 70);
                                break;
                        }
                    } else {
                        velX = 0;
                        velY = 0;
                    }
                    break;
                default:
                    break;
            }
            // Target lag is 2048 (8 px) vertically and 1536 (6 px) horizontally, with the sign set
            // by the flag pair; without flags, or when the focus is not the battle scene, the
            // target is 0.
            int targetVelY = 0;
            if (focusTarget == Game.battleScene) {
                if ((((Entity) (Game.battleScene)).flags & 0x900) != 0x0) {
                    targetVelY = -2048;
                } else if ((((Entity) (Game.battleScene)).flags & 0x404) != 0x0) {
                    targetVelY = 2048;
                }
            }
            int targetVelX = 0;
            if (focusTarget == Game.battleScene) {
                if ((((Entity) (Game.battleScene)).flags & 0x2040) != 0x0) {
                    targetVelX = -1536;
                } else if ((((Entity) (Game.battleScene)).flags & 0x1010) != 0x0) {
                    targetVelX = 1536;
                }
            }
            // The lag steps toward the target by the speed without overshooting. For example, velY
            // 1000 with speedY 204 and target 0 becomes 796, while velY 100 becomes 0.
            if (velY > targetVelY) {
                velY = ((velY - speedY > targetVelY) ? (velY - speedY) : targetVelY);
            }
            if (velY < targetVelY) {
                velY = ((velY + speedY < targetVelY) ? (velY + speedY) : targetVelY);
            }
            if (velX > targetVelX) {
                velX = ((velX - speedX > targetVelX) ? (velX - speedX) : targetVelX);
            }
            if (velX < targetVelX) {
                velX = ((velX + speedX < targetVelX) ? (velX + speedX) : targetVelX);
            }
            cameraX -= velX;
            cameraY -= velY;
            // Clamping keeps 0 <= cameraX and cameraX + mapX <= layer 0 width, all in 8.8; the Y
            // axis uses height and mapY the same way.
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX + (CollisionMap.mapX << 8) > (Engine.TileLayer.getLayerWidth(0) << 8)) {
                cameraX = ((Engine.TileLayer.getLayerWidth(0) - CollisionMap.mapX) << 8);
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + (CollisionMap.mapY << 8) > (Engine.TileLayer.getLayerHeight(0) << 8)) {
                cameraY = ((Engine.TileLayer.getLayerHeight(0) - CollisionMap.mapY) << 8);
            }
        }
        // shake: [0..1] offset, [2..3] step, [4..5] range, [6] remaining time
        if (shake[6] > 0) {
            // The offset below still applies on the frame the timer reaches zero.
            shake[6] -= Game.lastFrameTime;
            if (shake[6] <= 0) {
                shake[6] = 0;
            }
            // The offset moves by step times the frame time. Once it passes the range it is pinned
            // to +range or -range by the step's sign and the step reverses, giving a triangle
            // wave.
            shake[0] += shake[2] * Game.lastFrameTime;
            if (Math.abs(shake[0]) > Math.abs(shake[4])) {
                if (shake[2] > 0) {
                    shake[0] = shake[4];
                } else {
                    shake[0] = -shake[4];
                }
                shake[2] = -shake[2];
            }
            shake[1] += shake[3] * Game.lastFrameTime;
            if (Math.abs(shake[1]) > Math.abs(shake[5])) {
                if (shake[3] > 0) {
                    shake[1] = shake[5];
                } else {
                    shake[1] = -shake[5];
                }
                shake[3] = -shake[3];
            }
            // Shake is added after clamping, so it can push the view past the map edges.
            cameraX += shake[0];
            cameraY += shake[1];
        }
        // Layers 0 to levelCount-2 receive the pixel offset; the last layer is left unchanged.
        for (int layer = 0; layer < CollisionMap.levelCount - 1; ++layer) {
            Engine.TileLayer.setLayerOffset(layer, Engine.GameCanvasBase.toPixels(cameraX), Engine.GameCanvasBase.toPixels(cameraY));
        }
    }

    static void initShake(final int duration, final int rangeX, final int rangeY, final int time) {
        // The step is set so that one sweep across the full span of twice the range takes `time`,
        // so `time` must not be zero. For example, rangeX 4 gives shake[4] 1024, and with time 64
        // the step is 32 per unit. A zero range leaves the old offset, which the first update pins
        // to 0.
        shake[6] = duration;
        if (rangeX != 0) {
            shake[0] = (Engine.GameCanvasBase.nextRandom() % rangeX - (rangeX >> 1)) << 8;
        }
        if (rangeY != 0) {
            shake[1] = (Engine.GameCanvasBase.nextRandom() % rangeY - (rangeY >> 1)) << 8;
        }
        shake[4] = rangeX << 8;
        shake[5] = rangeY << 8;
        shake[2] = (shake[4] << 1) / time;
        shake[3] = (shake[5] << 1) / time;
    }

    /**
     * right and bottom act as width and height. Style 1 only fills; any other style adds a white
     * double border with 4-px diagonal lines across each corner.
     */
    public static void drawFrame(int left, int top, int right, int bottom, final int style) {
        Engine.GameCanvasBase.resetClip(-1358954496);
        Engine.GameCanvasBase.fillRect(Engine.GameCanvasBase.graphics, left, top, right, bottom);
        if (style == 1) {
            return;
        }
        Engine.GameCanvasBase.graphics.setColor(16777215);
        // The border begins one pixel left of the fill. Horizontal lines are clipped to x 0..239,
        // while the vertical lines and diagonals use the unclipped values.
        --left;
        // The vertical edges and corners use the values before clamping.
        final int unclampedLeft = left;
        final int unclampedRight = right;
        if (left < 0) {
            right += left;
            left = 0;
        }
        // For example, left 200 and right 60 become a width of 39, so the horizontal lines run
        // from 200 to 239.
        if (left + right > 240) {
            right = 240 - left - 1;
        }
        Engine.GameCanvasBase.drawLine(left, top, left + right, top);
        Engine.GameCanvasBase.drawLine(left, top - 1, left + right, top - 1);
        Engine.GameCanvasBase.drawLine(left, top + bottom + 1, left + right, top + bottom + 1);
        Engine.GameCanvasBase.drawLine(left, top + bottom, left + right, top + bottom);
        Engine.GameCanvasBase.drawLine(unclampedLeft, top, unclampedLeft, top + bottom);
        Engine.GameCanvasBase.drawLine(unclampedLeft - 1, top, unclampedLeft - 1, top + bottom);
        Engine.GameCanvasBase.drawLine(unclampedLeft, top + 4, unclampedLeft + 4, top);
        Engine.GameCanvasBase.drawLine(unclampedLeft, top + bottom - 4, unclampedLeft + 4, top + bottom);
        Engine.GameCanvasBase.drawLine(unclampedLeft + unclampedRight + 1, top, unclampedLeft + unclampedRight + 1, top + bottom);
        Engine.GameCanvasBase.drawLine(unclampedLeft + unclampedRight, top, unclampedLeft + unclampedRight, top + bottom);
        Engine.GameCanvasBase.drawLine(unclampedLeft + unclampedRight - 4, top, unclampedLeft + unclampedRight, top + 4);
        Engine.GameCanvasBase.drawLine(unclampedLeft + unclampedRight - 4, top + bottom, unclampedLeft + unclampedRight, top + bottom - 4);
    }

    public static byte[] getSaveData() {
        // This is null until loadGame finds a record, and again after deleteSaves.
        return saveBuffer;
    }

    public static byte[] getTaskSaveData() {
        // This is null when no task record existed at load time, even if the main record did.
        return taskSaveBuffer;
    }

    public static boolean saveGame() {
        try {
            // 221 bytes is the exact total of the layout below: 4 header bytes, 12 for
            // exp/gold/coins, 4 for the bonuses, 4 stats, 4 for luck, 7 attributes, 8 equip bytes,
            // 1 flag byte, 144 for 48 skill/slot pairs, 3 counters, 6 timer bytes and 24 history
            // bytes.
            final byte[] data = new byte[221];
            setScriptBuffer(data, 0);
            // Byte 0 is written as 0 and musicEnabled is set false, so loadGame's readBool
            // restores the same false.
            Game.musicEnabled = false;
            scriptData[readPos++] = 0;
            // Bytes 1 and 2 must stay unitSlot then difficulty, because loadGame reads them back
            // in that order.
            writeByte(Game.unitSlot);
            writeByte(Game.difficulty);
            writeByte(Player.level);
            writeInt(Player.exp);
            writeInt(Player.gold);
            writeInt(Player.coins);
            writeShort(Player.maxHpBonus);
            writeShort(Player.maxMpBonus);
            writeByte(Player.strength);
            writeByte(Player.agility);
            writeByte(Player.intelligence);
            writeByte(Player.vitality);
            writeInt(Player.luck);
            for (int i = 0; i < 7; ++i) {
                writeByte(Player.getAttribute(i));
            }
            for (int i = 0; i < 4; ++i) {
                writeByte(Player.getEquipSlots(i)[0]);
                writeByte(Player.getEquipSlots(i)[1]);
            }
            writeByte(Player.getFlags());
            for (int i = 0; i < 48; ++i) {
                writeShort(Player.getSkillLevel(i));
                writeByte(Game.battleScene.getSlotValue(i));
            }
            writeByte(Player.getCounter(0));
            writeByte(Player.getCounter(1));
            writeByte(Player.getCounter(2));
            writeShort(Player.getTimer(0));
            writeShort(Player.getCooldown(0));
            writeShort(Player.getDelay(0));
            // The history is padded with zeros to six ints, and a null history writes six zeros. A
            // history longer than six makes arraycopy throw, which the catch turns into false.
            final int[] prevHealData = Player.getHistory();
            final int[] cloneArrayData = new int[6];
            if (prevHealData != null) {
                System.arraycopy(prevHealData, 0, cloneArrayData, 0, prevHealData.length);
            }
            for (int i = 0; i < cloneArrayData.length; ++i) {
                writeInt(cloneArrayData[i]);
            }
            // Restoring before the second setScriptBuffer keeps the caller's buffer in the saved
            // slot; otherwise the slot would hold this save buffer.
            restoreScriptBuffer();
            Engine.GameCanvasBase.saveBytes("GZ1", data);
            for (int i = 0; i < data.length; ++i) {
                new StringBuffer().append("data[").append(i).append("]=").append(data[i]);
            }
            final int[] ids = TaskManager.getTaskIds();
            // Two bytes per task id, written as the low 16 bits, little-endian. An empty id list
            // stores a zero-length record.
            final byte[] taskData = new byte[ids.length << 1];
            setScriptBuffer(taskData, 0);
            for (int i = 0; i < ids.length; ++i) {
                writeShort(ids[i]);
            }
            restoreScriptBuffer();
            Engine.GameCanvasBase.saveBytes("GZ1_TASK", taskData);
        } catch (Exception ex) {
            // Any failure returns false; the main record may already have been stored when the
            // task record fails.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean loadGame() {
        // Only musicEnabled, unitSlot and difficulty are decoded; the full record stays in
        // saveBuffer. The result is true whether or not the task record exists.
        saveBuffer = Engine.GameCanvasBase.loadBytes("GZ1");
        if (saveBuffer == null) {
            return false;
        }
        setScriptBuffer(saveBuffer, 0);
        Game.musicEnabled = readBool();
        Game.unitSlot = readByte();
        Game.difficulty = readByte();
        restoreScriptBuffer();
        taskSaveBuffer = Engine.GameCanvasBase.loadBytes("GZ1_TASK");
        return true;
    }

    public static void deleteSaves() {
        // Each deletion has its own catch, so a missing first store does not skip the second.
        // Afterwards the settings return to music on, difficulty 0 and unit slot 0.
        try {
            RecordStore.deleteRecordStore("GZ1");
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("GZ1_TASK");
        } catch (RecordStoreException ex2) {
        }
        saveBuffer = null;
        taskSaveBuffer = null;
        Game.musicEnabled = true;
        Game.difficulty = 0;
        Game.unitSlot = 0;
    }

    public static void loadIdLists() {
        // The lists are replaced before loading, so a null table leaves three empty, non-null
        // lists.
        type3Ids = new Vector();
        type1Ids = new Vector();
        disabledIds = new Vector();
        final Hashtable table = ResourceLoader.loadTable();
        if (table == null) {
            return;
        }
        final Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            // Keys are Integer ids and values are String arrays whose index 2 holds the numeric
            // type. A non-numeric type throws NumberFormatException.
            final int id = ((Integer) key).intValue();
            final String[] arr = (String[]) table.get(key);
            final int type = Integer.parseInt(arr[2]);
            // Type 3 keeps every id, type 1 keeps only non-negative ids, and other types are
            // ignored. Duplicates are skipped, and Hashtable enumeration order decides the vector
            // order.
            if (type == 3) {
                if (type3Ids == null) {
                    type3Ids = new Vector();
                }
                if (!type3Ids.contains(new Integer(id))) {
                    type3Ids.addElement(new Integer(id));
                }
            } else {
                if (type != 1) {
                    continue;
                }
                if (id < 0) {
                    continue;
                }
                if (type1Ids == null) {
                    type1Ids = new Vector();
                }
                if (type1Ids.contains(new Integer(id))) {
                    continue;
                }
                type1Ids.addElement(new Integer(id));
            }
        }
    }

    public static void clearType3Ids() {
        // It only empties a list that already exists; a null list stays null.
        if (type3Ids != null) {
            type3Ids = new Vector();
        }
    }

    public static Vector getType3Ids() {
        return type3Ids;
    }

    public static Vector getType1Ids() {
        return type1Ids;
    }

    public static boolean isType1Id(final int id) {
        // This returns false when loadIdLists has never run.
        return type1Ids != null && type1Ids.contains(new Integer(id));
    }

    public static void addDisabledId(final int id) {
        // Negative ids are ignored and duplicates are added once, so the vector acts as a set.
        if (id < 0) {
            return;
        }
        if (disabledIds == null) {
            disabledIds = new Vector();
        }
        if (!disabledIds.contains(new Integer(id))) {
            disabledIds.addElement(new Integer(id));
        }
    }

    public static void clearDisabledIds() {
        // After this call the list is always non-null and empty.
        if (disabledIds == null) {
            disabledIds = new Vector();
        }
        if (disabledIds.size() > 0) {
            disabledIds.removeAllElements();
        }
    }

    public static Vector getDisabledIds() {
        return disabledIds;
    }

    public static boolean isDisabledId(final int id) {
        // This returns false when the list was never created.
        return disabledIds != null && disabledIds.contains(new Integer(id));
    }

    public static void runScript(final byte[] data) {
        // Reads typed records until the buffer ends. Each record starts with an unsigned type
        // byte, and positions are signed pixel shorts converted to 8.8 in the reused arr. An
        // unknown type consumes only its type byte, so every type in the stream must be one
        // handled here.
        setScriptBuffer(data, 0);
        final int[] arr = new int[3];
        while (readPos < scriptData.length) {
            final int b;
            switch (b = readUByte()) {
                default: {
                    new StringBuffer().append("invalid type: ").append(b).append("!");
                    break;
                }
                case 1: {
                    // Record 1 carries one operand byte.
                    EntityRegistry.sceneMode = readUByte();
                    break;
                }
                case 2: {
                    final short v = readShort();
                    // Record 2's value is kept only while musicEnabled is true; otherwise
                    // sceneParam becomes 0.
                    if (Game.musicEnabled) {
                        EntityRegistry.sceneParam = v;
                    } else {
                        EntityRegistry.sceneParam = 0;
                    }
                    break;
                }
                case 3: {
                    // Record 3 has an id (u16), x and y, then two tile bytes. The created player
                    // becomes Game.battleScene, which the camera and later portal records depend
                    // on.
                    final int eId = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final byte playerId = readByte();
                    final byte disablePlayerId = readByte();
                    final Player player = (Player) Player.create(0, arr);
                    player.setTile(playerId, disablePlayerId);
                    addDisabledId(playerId);
                    player.id = eId;
                    player.activate();
                    Game.battleScene = player;
                    break;
                }
                case 4: {
                    final int blipId = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final short heroId = readShort();
                    // The Blip kind is heroId + Game.selectedIndex, and the banner shows for sums
                    // from 100 to 498. For example, 95 + 10 = 105 shows it.
                    final Blip blip = (Blip) Blip.create(1, arr, heroId + Game.selectedIndex);
                    blip.id = blipId;
                    blip.activate();
                    if (heroId + Game.selectedIndex >= 100 && heroId + Game.selectedIndex < 499) {
                        EntityRegistry.showBanner = true;
                    }
                    if (blip != null) {
                        addDisabledId(blip.linkId);
                    }
                    break;
                }
                case 5: {
                    final int objectId = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final byte x = readByte();
                    final byte y = readByte();
                    final byte type = readByte();
                    Enemy enemy;
                    // Kind 99 is used only when the type byte is 99, and kind 2 otherwise; the
                    // type byte is passed as the third argument in both cases.
                    if (type == 99) {
                        enemy = (Enemy) Enemy.create(99, arr, type);
                    } else {
                        enemy = (Enemy) Enemy.create(2, arr, type);
                    }
                    if (enemy != null) {
                        enemy.setTile(x, y);
                        addDisabledId(x);
                        enemy.id = objectId;
                        enemy.activate();
                    }
                    break;
                }
                case 6: {
                    final int markerId = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final byte i = readByte();
                    final short markerType = readShort();
                    // The trailing byte is read and dropped to keep the stream aligned.
                    readByte();
                    final SpriteEffect spriteEffect = (SpriteEffect) SpriteEffect.create(3, 0, arr);
                    spriteEffect.setTile(i, markerType);
                    addDisabledId(i);
                    spriteEffect.id = markerId;
                    spriteEffect.activate();
                    break;
                }
                case 7: {
                    // Record 7 consumes eight operand bytes and creates nothing.
                    readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    readShort();
                    break;
                }
                case 8: {
                    final int actorId = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final byte effectId = readByte();
                    final byte effectParam = readByte();
                    // The third byte becomes the Marker's create argument. This case does not call
                    // activate, unlike cases 3 to 6.
                    final Marker marker = (Marker) Marker.create(5, arr, readByte());
                    marker.setTile(effectId, effectParam);
                    addDisabledId(effectId);
                    marker.id = actorId;
                    break;
                }
                case 9: {
                    final int level = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final byte slotIndex = readByte();
                    final byte value = readByte();
                    // The first four shorts become the enemy's params and the fifth is its kind;
                    // this enemy is not activated here.
                    final int param0 = readShort();
                    final int param1 = readShort();
                    final int param2 = readShort();
                    final int param3 = readShort();
                    final int spawnType = readShort();
                    final Enemy enemy2 = (Enemy) Enemy.create(7, arr, spawnType);
                    enemy2.setTile(slotIndex, value);
                    addDisabledId(slotIndex);
                    enemy2.id = level;
                    final int[] list = {param0, param1, param2, param3};
                    enemy2.params = list;
                    break;
                }
                case 11: {
                    final int portalId = readUShort();
                    arr[0] = readShort() << 8;
                    arr[1] = readShort() << 8;
                    arr[2] = 0;
                    final byte px = readByte();
                    final byte py = readByte();
                    final byte itemId = readByte();
                    final Portal portal = new Portal();
                    portal.init(6, arr);
                    final Portal portal2 = portal;
                    portal2.data = DataRecord.create();
                    // Definitions are keyed by itemId + 6. When one is missing, a message with the
                    // id is built and null is still passed to setValues.
                    final int[] values = (int[]) Portal.portalDefs.get(new Integer(itemId + 6));
                    if (values == null) {
                        new StringBuffer().append("\u4f20\u9001\u95e8\u6ca1\u6709\u5b9a\u4e49\uff0cid\uff1a").append(itemId);
                    }
                    portal2.data.setValues(values);
                    // The portal gets an owner only if a player record has already set
                    // Game.battleScene.
                    if (Game.battleScene != null) {
                        portal2.owner = Game.battleScene;
                    }
                    World.add(portal2);
                    EntityRegistry.add(portal, 0);
                    portal.setTile(px, py);
                    addDisabledId(px);
                    portal.id = portalId;
                    break;
                }
            }
        }
        // This returns the cursor to whatever buffer was active before the call.
        restoreScriptBuffer();
    }

    public static void setScriptBuffer(final byte[] buffer, int offset) {
        // Only one previous buffer is kept, and a second set before a restore replaces it. A null
        // current buffer is not saved, so the slot keeps its older content. A negative offset is
        // treated as 0.
        if (scriptData != null) {
            savedScriptData = scriptData;
            savedReadPos = readPos;
        }
        scriptData = buffer;
        if (offset < 0) {
            offset = 0;
        }
        readPos = offset;
    }

    public static void restoreScriptBuffer() {
        scriptData = savedScriptData;
        readPos = savedReadPos;
    }

    // Values in script and save data are little-endian.
    private static boolean readBool() {
        // Only a byte equal to 1 is true; 0 and 2 are both false.
        return (scriptData[readPos++] & 0xFF) == 0x1;
    }

    private static int readUByte() {
        // Unsigned byte in the range 0..255; for example, 0xFF reads as 255.
        return scriptData[readPos++] & 0xFF;
    }

    private static int readUShort() {
        // Unsigned, low byte first: 0x34 0x12 gives 0x1234 = 4660. No bounds check is made, so
        // reading past the end throws ArrayIndexOutOfBoundsException.
        return (scriptData[readPos++] & 0xFF) + ((scriptData[readPos++] & 0xFF) << 8);
    }

    public static byte readByte() {
        // Signed, so 0xFF reads as -1; runScript relies on this for tile ids and addDisabledId
        // drops the negatives.
        return scriptData[readPos++];
    }

    public static short readShort() {
        // The same byte order as readUShort, but the cast sign-extends, so 0xFF 0xFF gives -1
        // instead of 65535.
        return (short) ((scriptData[readPos++] & 0xFF) + ((scriptData[readPos++] & 0xFF) << 8));
    }

    public static int readInt() {
        // Four bytes, least significant first: 0x78 0x56 0x34 0x12 gives 0x12345678.
        return (scriptData[readPos++] & 0xFF) | ((scriptData[readPos++] & 0xFF) << 8) | ((scriptData[readPos++] & 0xFF) << 16) | ((scriptData[readPos++] & 0xFF) << 24);
    }

    public static void readInts(final int[] buffer, int offset, final int count) {
        // Reads count ints in order into buffer[0] to buffer[count-1].
        for (int i = 0; i < count; ++i) {
            buffer[i] = readInt();
        }
    }

    private static void skipBytes(final int count) {
        // This only moves the cursor; an overrun shows up on the next read.
        readPos += count;
    }

    private static void writeByte(final int value) {
        // The writers use the same cursor as the readers, so each write advances readPos.
        scriptData[readPos++] = (byte) value;
    }

    private static void writeShort(final int value) {
        // Only the low 16 bits are stored, little-endian, matching readShort and readUShort.
        scriptData[readPos++] = (byte) value;
        scriptData[readPos++] = (byte) (value >> 8);
    }

    private static void writeInt(final int value) {
        scriptData[readPos++] = (byte) value;
        scriptData[readPos++] = (byte) (value >> 8);
        scriptData[readPos++] = (byte) (value >> 16);
        scriptData[readPos++] = (byte) (value >>> 24);
    }

    static void addActor(final Entity actor) {
        // A null actor, or one arriving when all 300 slots are full, is silently dropped. A new
        // actor's index is the actorCount before the call, which playAction relies on for type-3
        // tracks.
        if (actor == null) {
            return;
        }
        if (actorCount >= actors.length) {
            return;
        }
        actors[actorCount++] = actor;
    }

    static boolean isActive() {
        // An action is active from playAction until stopAction sets currentAction back to -1.
        return currentAction >= 0;
    }

    static void resetState() {
        // Slots are only nulled here, not released, and all track tables are dropped, so a
        // loadScript must follow before any play.
        for (int i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < resourceCount; ++i) {
            resources[i] = null;
        }
        resourceCount = 0;
        scriptBytes = null;
        trackStartPos = null;
        trackActive = null;
        trackLength = null;
        trackTime = null;
        trackType = null;
        trackFlags = null;
        trackActor = null;
        trackResumePos = null;
        trackDx = null;
        trackDy = null;
        actionIds = null;
        trackCounts = null;
        currentAction = -1;
        waitTimer = 0;
        waitState = -1;
        suspended = false;
    }

    static void loadScript(final byte[] data) {
        // The layout is a count byte, then (id short, track-count byte) per action, then each
        // track as a type byte, a flags byte, an optional 2-byte operand and a short keyframe
        // count. Each keyframe holds a 2-byte time, a command-count byte and its commands. A null
        // data array keeps the old tables but still resets playback.
        if (data != null) {
            scriptBytes = data;
            setScriptBuffer(data, 0);
            actionCount = readUByte();
            actionIds = new short[actionCount];
            trackCounts = new byte[actionCount];
            trackTotal = 0;
            for (int i = 0; i < actionCount; ++i) {
                actionIds[i] = readShort();
                trackCounts[i] = readByte();
                trackTotal += trackCounts[i];
            }
            trackStartPos = new short[trackTotal];
            trackActive = new boolean[trackTotal];
            trackLength = new short[trackTotal];
            trackTime = new int[trackTotal];
            trackType = new byte[trackTotal];
            trackFlags = new int[trackTotal];
            trackActor = new int[trackTotal];
            trackResumePos = new int[trackTotal];
            trackDx = new int[trackTotal];
            trackDy = new int[trackTotal];
            for (int i = 0; i < trackTotal; ++i) {
                // Offsets are stored as shorts, so tracks must start within the first 32767 bytes.
                trackStartPos[i] = (short) readPos;
                trackType[i] = readByte();
                trackFlags[i] = readByte();
                if (trackType[i] == 2 || trackType[i] == 3) {
                    // Types 2 and 3 carry an actor id or sprite index that playAction reads later.
                    skipBytes(2);
                }
                // This walk only measures the track; skipOperand must match every command's
                // operand size or the lengths shift.
                for (short eventCount = readShort(), j = 0; j < eventCount; ++j) {
                    skipBytes(2);
                    for (int byteCount = readByte(), k = 0; k < byteCount; ++k) {
                        final int type = readUByte();
                        skipOperand(type);
                    }
                }
                // For example, a track starting at 10 whose last keyframe ends at 45 gets a length
                // of 35.
                trackLength[i] = (short) (readPos - trackStartPos[i]);
            }
            restoreScriptBuffer();
        }
        for (int j = 0; j <= 0; ++j) {
            // Sprite 0 loads once into the single resource slot. A later loadScript without
            // resetState finds the slot full and drops the new sprite.
            final Engine.SpriteImage spriteImage = ResourceLoader.loadSprite(0);
            if (resourceCount < resources.length) {
                resources[resourceCount++] = spriteImage;
            }
        }
        // Playback always starts idle; playAction or startCinematic has to be called.
        currentAction = -1;
        waitState = -1;
        waitTimer = 0;
        pendingStart = false;
        suspended = false;
    }

    // Skips the operand bytes of a script command.
    private static void skipOperand(final int v) {
        // For commands that runTrackStep executes, each size equals the bytes it reads: 13 is a
        // byte plus two shorts (5), 53 is a flag plus three shorts (7), and 69 is four bytes, a
        // short and a flag (7). Commands not listed here have no operands.
        switch (v) {
            case 11:
                skipBytes(4);
                break;
            case 12:
                skipBytes(4);
                break;
            case 13:
                skipBytes(5);
                break;
            case 21:
                skipBytes(4);
                break;
            case 22:
                skipBytes(2);
                break;
            case 31:
                skipBytes(4);
                break;
            case 32:
                skipBytes(4);
                break;
            case 23:
                skipBytes(4);
                break;
            case 24:
                skipBytes(4);
                break;
            case 27:
                skipBytes(2);
                break;
            case 26:
                skipBytes(2);
                break;
            case 25:
                skipBytes(2);
                break;
            case 41:
                skipBytes(4);
                break;
            case 42:
                skipBytes(1);
                break;
            case 44:
                skipBytes(4);
                break;
            case 43:
                skipBytes(4);
                break;
            case 45:
                skipBytes(2);
                break;
            case 46:
                skipBytes(2);
                break;
            case 47:
                skipBytes(2);
                break;
            case 66:
                skipBytes(1);
                break;
            case 50:
                skipBytes(2);
                break;
            case 51:
                skipBytes(2);
                break;
            case 34:
                skipBytes(4);
                break;
            case 38:
                skipBytes(4);
                break;
            case 35:
                skipBytes(4);
                break;
            case 37:
                readShort();
                break;
            case 36:
                skipBytes(8);
                break;
            case 39:
                skipBytes(6);
                break;
            case 52:
                skipBytes(4);
                break;
            case 53:
                skipBytes(7);
                break;
            case 54:
                skipBytes(1);
                break;
            case 69:
                skipBytes(7);
                break;
            case 55:
                skipBytes(2);
                break;
            case 56:
                skipBytes(2);
                break;
            case 57:
                break;
            case 58:
                break;
            case 59:
                skipBytes(2);
                break;
            case 60:
                skipBytes(2);
                break;
            case 63:
                break;
            case 64:
                break;
            case 61:
                skipBytes(3);
                break;
            case 62:
                skipBytes(3);
                break;
            case 67:
                skipBytes(2);
                break;
            case 68:
                skipBytes(2);
                break;
            case 71:
                skipBytes(1);
                break;
            case 65:
                skipBytes(2);
                break;
            case 72:
                break;
            case 70:
                skipBytes(1);
                break;
            case 73:
                skipBytes(1);
                break;
        }
    }

    private static void resetTrack(final int i) {
        // An out-of-range index is ignored. Otherwise the runtime state is cleared and the actor
        // loses the tracked flag 256. Actors flagged 512, which are the sprite effects made for
        // type-3 tracks, are released and their slot nulled.
        if (i >= trackTotal || i < 0) {
            return;
        }
        trackActive[i] = false;
        trackDx[i] = 0;
        trackDy[i] = 0;
        trackResumePos[i] = -1;
        trackTime[i] = 0;
        if (trackActor[i] < 0) {
            return;
        }
        if (actors[trackActor[i]] == null) {
            return;
        }
        actors[trackActor[i]].setFlag(256, false);
        if (actors[trackActor[i]].hasFlag(512)) {
            actors[trackActor[i]].release();
            actors[trackActor[i]] = null;
        }
    }

    public static void setLabel(final String label) {
        // pendingIndex -1 goes with the new label; track command 57 sets the same index without
        // changing the label.
        Engine.GameCanvasBase.pendingLabel = label;
        Engine.GameCanvasBase.pendingIndex = -1;
    }

    static int indexOfActionId(final int id) {
        // Maps a script action id to the index used by startCinematic and the track arrays, or -1
        // if absent.
        for (int i = 0; i < actionCount; ++i) {
            if (actionIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int trackStartIndex(final int actionId) {
        // Sums the track counts of the earlier actions. For example, counts [2, 3, 1] put action
        // 2's first track at index 5.
        if (actionId >= actionCount || actionId < 0) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < actionId; ++i) {
            offset += trackCounts[i];
        }
        return offset;
    }

    static boolean startCinematic(final int actionId) {
        // actionId is an index into actionIds. The action starts from its first keyframe with no
        // fast-forward, no hold and no end flag.
        new StringBuffer().append("@@@@@@@@@@\u5f00\u59cb\u8fd0\u884ccinematics\uff1a").append(actionIds[actionId]);
        return playAction(actionId, 0, false, false);
    }

    private static boolean playAction(int actionId, int timeNeed, final boolean isHit, final boolean isEnd) {
        // A negative index, or a call during a fast-forward, starts nothing.
        if (actionId < 0 || suspended) {
            return false;
        }
        if (timeNeed < 0) {
            timeNeed = 0;
        }
        // Stopping the current action also glides the camera back to the battle scene and resets
        // Game's timer, so every start begins from there.
        stopAction(currentAction);
        currentAction = actionId;
        loopRequested = isHit;
        holdFlag = isEnd;
        final int start;
        if ((start = trackStartIndex(currentAction)) < 0) {
            return false;
        }
        waitState = -1;
        for (int i = 0; i < trackCounts[currentAction]; ++i) {
            final int idx;
            if ((idx = start + i) >= trackTotal) {
                continue;
            }
            if (idx < 0) {
                continue;
            }
            resetTrack(idx);
            trackActive[idx] = true;
            // The +2 skips the type and flags bytes, so types 2 and 3 read their operand next.
            setScriptBuffer(scriptBytes, trackStartPos[idx] + 2);
            switch (trackType[idx]) {
                case 2: {
                    // The id must match an actor added with addActor, because the found index is
                    // used directly as an array index.
                    final short aId = readShort();
                    int found = -1;
                    for (int k = 0; k < actorCount; ++k) {
                        if (actors[k] != null && actors[k].id == aId) {
                            found = k;
                            break;
                        }
                    }
                    trackActor[idx] = found;
                    actors[trackActor[idx]].setFlag(256, true);
                    break;
                }
                case 3: {
                    final short spriteIdx = readShort();
                    // The new effect's index is actorCount before addActor appends it.
                    trackActor[idx] = actorCount;
                    final SpriteEffect spriteEffect = (SpriteEffect) SpriteEffect.create(3, 0, new int[]{0, 0, 0});
                    spriteEffect.setSprite(resources[spriteIdx]);
                    // Flag 512 marks the effect for release in resetTrack, and 256 is the same
                    // tracked flag that type-2 actors get and resetTrack clears.
                    spriteEffect.setFlag(512, true);
                    spriteEffect.setFlag(256, true);
                    spriteEffect.setFlag(8, true);
                    addActor(spriteEffect);
                    break;
                }
            }
            // This skips the keyframe count, so the track resumes at its first keyframe time.
            skipBytes(2);
            trackResumePos[idx] = readPos;
            if (isEnd) {
                trackFlags[idx] |= 0x2;
            } else {
                trackFlags[idx] &= ~0x2;
            }
            restoreScriptBuffer();
        }
        // A positive timeNeed fast-forwards each track by timeNeed*100, one frame time per step,
        // with nested starts blocked. For example, 3 with a frame time of 50 runs 5 steps, and 0
        // runs one step.
        suspended = (timeNeed > 0);
        for (int j = 0; j < trackCounts[currentAction]; ++j) {
            int time = timeNeed * 100;
            do {
                runTrackStep(start + j, currentAction);
            } while ((time -= Game.lastFrameTime) > Game.lastFrameTime);
        }
        suspended = false;
        return true;
    }

    static void stopAction(final int actionId) {
        // With actionId -1 there are no tracks to reset and the battle scene's state is left
        // alone; otherwise Game.battleScene must exist.
        if (actionId >= 0) {
            final int start;
            if ((start = trackStartIndex(actionId)) != -1) {
                for (int i = 0; i < trackCounts[actionId]; ++i) {
                    resetTrack(start + i);
                }
            }
            if (((Entity) (Game.battleScene)).state != 0) {
                Game.battleScene.setState(0);
            }
        }
        currentAction = -1;
        focusSmooth(Game.battleScene, 500);
        loopRequested = true;
        holdFlag = false;
        pendingStart = false;
        waitState = -1;
        waitTimer = 0;
        Game.resetTimer();
    }

    static void clearTrackFlag4() {
        // Clears bit 0x4 on every track of every action, so updateActive resumes the tracks it was
        // holding.
        for (int i = 0; i < actionIds.length; ++i) {
            if (i != -1) {
                final int start;
                if ((start = trackStartIndex(i)) != -1) {
                    for (int j = 0; j < trackCounts[i]; ++j) {
                        final int idx;
                        if ((idx = start + j) >= 0 && (trackFlags[idx] & 0x4) != 0x0) {
                            trackFlags[idx] &= ~0x4;
                        }
                    }
                }
            }
        }
    }

    private static boolean isActionDone(final int actionId) {
        // An action is finished when none of its tracks is both active and still holding
        // keyframes; -1 counts as finished.
        if (actionId == -1) {
            return true;
        }
        final int start;
        if ((start = trackStartIndex(actionId)) != -1) {
            for (int i = 0; i < trackCounts[actionId]; ++i) {
                if (trackActive[start + i] && trackResumePos[start + i] != -1) {
                    return false;
                }
            }
        }
        return true;
    }

    static void updateActive() {
        // This runs once per frame: it either counts down a wait or steps the eligible tracks,
        // then replays or stops the action once its tracks are exhausted.
        if (!isActive()) {
            return;
        }
        if (waitState == 0) {
            if (waitState == 0) {
                // Tracks are held for the whole wait, and the first call after waitTimer reaches 0
                // moves on to stepping.
                waitTimer -= Game.lastFrameTime;
                if (waitTimer <= 0) {
                    waitState = 1;
                }
            }
            return;
        }
        final int action = currentAction;
        if (trackCounts.length > 0) {
            for (int start = trackStartIndex(action), end = trackCounts[action] + start, i = start; i < end; ++i) {
                if (trackActive[i]) {
                    // A track with bit 0x4 is skipped unless bit 0x8 is also set.
                    if ((trackFlags[i] & 0x4) == 0x0 || (trackFlags[i] & 0x8) != 0x0) {
                        runTrackStep(i, action);
                    }
                }
            }
        }
        if (isActionDone(currentAction)) {
            // With holdFlag the action restarts with the same flags, so it repeats until something
            // calls stopAction.
            if (holdFlag) {
                playAction(currentAction, 0, loopRequested, holdFlag);
            } else {
                stopAction(currentAction);
            }
        }
    }

    static boolean checkPendingStart() {
        // Consumes the request set by command 71. A running action is played to its end at once,
        // with nested starts blocked, then shake is cut and the camera snaps onto the battle scene
        // with no lag.
        if (pendingStart) {
            if (isActive()) {
                suspended = true;
                // Each pass steps one frame time, and the loop ends when the tracks run out or
                // stopAction sets currentAction to -1.
                while (!isActionDone(currentAction)) {
                    updateActive();
                }
                suspended = false;
                shake[6] = 0;
                setFocus(Game.battleScene);
                velX = 0;
                velY = 0;
                updateCamera();
            }
            pendingStart = false;
            Engine.GameCanvasBase.notifyDone();
            return true;
        }
        return false;
    }

    static boolean checkPendingFinish() {
        // Consumes the request set by command 73 and signals the canvas once.
        if (pendingFinish) {
            pendingFinish = false;
            Engine.GameCanvasBase.notifyDone();
            return true;
        }
        return false;
    }

    private static void moveActor(final Entity actor, final int x, final int y) {
        // x and y are 8.8 fixed point; a null actor is ignored.
        if (actor != null) {
            actor.setPosition(x, y);
        }
    }

    private static void setActorParam(final Entity actor, final int param) {
        if (actor != null) {
            // The animation is set with -1 as its second argument; a null actor is ignored.
            actor.animator.setAnimation(param, -1);
        }
    }

    static void drawPendingBars() {
        // While an action runs, black bars 22 px high cover the top and bottom. The pending
        // captions are drawn with ResourceLoader strings 142 (at y 212) and 149 (at y 2).
        if (!isActive()) {
            return;
        }
        Engine.GameCanvasBase.graphics.setColor(0);
        Engine.GameCanvasBase.graphics.fillRect(0, 0, Engine.GameCanvasBase.screenWidth, 22);
        Engine.GameCanvasBase.graphics.fillRect(0, Engine.GameCanvasBase.screenHeight - 22, Engine.GameCanvasBase.screenWidth, 22);
        if (pendingStart) {
            TextWidget.drawWithSize(Engine.GameCanvasBase.graphics, ResourceLoader.loadString(142), 15, 212, 305, 20);
        }
        if (pendingFinish) {
            TextWidget.drawWithSize(Engine.GameCanvasBase.graphics, ResourceLoader.loadString(149), 15, 2, 305, 20);
        }
    }

    private static boolean runTrackStep(final int idx, final int actionId) {
        // Advances one track by one frame time, fires every keyframe whose time has been reached,
        // and between keyframes moves the camera or actor by the velocity from the lookahead. It
        // always returns false.
        final int dt = Game.lastFrameTime;
        if (idx >= trackTotal) {
            return false;
        }
        if (idx < 0) {
            return false;
        }
        // Finished tracks, and tracks without a valid actor index, do nothing; type 0 and 1 tracks
        // keep the actor index from the table.
        if (trackResumePos[idx] < 0) {
            return false;
        }
        if (trackActor[idx] < 0) {
            return false;
        }
        int time = trackTime[idx] + dt;
        do {
            setScriptBuffer(scriptBytes, trackResumePos[idx]);
            // Keyframe times are stored in script units and multiplied by 100, so 5 means 500.
            final int nextTime = readShort() * 100;
            if (time >= nextTime) {
                trackTime[idx] = nextTime;
                for (int eventCount = readUByte(), i = 0; i < eventCount; ++i) {
                    int cx;
                    int cy;
                    switch (readUByte()) {
                        case 13: {
                            // The first operand picks another track of the same action by its
                            // offset from the action's first track, and the camera glides to that
                            // track's actor. The two shorts are skipped.
                            final int junctionIdx = readUByte();
                            readShort();
                            readShort();
                            final int start = trackStartIndex(actionId);
                            final Entity target = actors[trackActor[start + junctionIdx]];
                            focusSmooth(target, 500);
                            break;
                        }
                        case 11: {
                            final short x = readShort();
                            final short y = readShort();
                            cx = x;
                            cy = y;
                            // Command 11 sets the top-left corner in pixels, and a negative
                            // coordinate keeps the current value on that axis. It also clears
                            // focus so that updateCamera stops overriding the position.
                            if (cx < 0) {
                                cx = Engine.GameCanvasBase.toPixels(cameraX);
                            }
                            if (cy < 0) {
                                cy = Engine.GameCanvasBase.toPixels(cameraY);
                            }
                            setCameraPos(cx, cy);
                            setFocus(null);
                            break;
                        }
                        case 12: {
                            final short x2 = readShort();
                            final short y2 = readShort();
                            cx = x2;
                            cy = y2;
                            // Command 12 gives the view centre instead; subtracting 120, 160
                            // matches updateCamera's centring, and a negative coordinate keeps the
                            // current centre.
                            if (cx < 0) {
                                cx = Engine.GameCanvasBase.toPixels(cameraX) + 120;
                            }
                            if (cy < 0) {
                                cy = Engine.GameCanvasBase.toPixels(cameraY) + 160;
                            }
                            setCameraPos(cx - 120, cy - 160);
                            setFocus(null);
                            break;
                        }
                        case 21: {
                            final short x3 = readShort();
                            // Absolute actor position in pixels, converted to 8.8.
                            cx = x3 << 8;
                            final short y3 = readShort();
                            cy = y3 << 8;
                            moveActor(actors[trackActor[idx]], cx, cy);
                            break;
                        }
                        case 22: {
                            final short param = readShort();
                            setActorParam(actors[trackActor[idx]], param);
                            break;
                        }
                        case 23: {
                            final int mask = readInt();
                            // Only bit 0x800000 of the mask is acted on, and it sets flag 64;
                            // command 24 clears it again.
                            if ((mask & 0x800000) != 0x0) {
                                actors[trackActor[idx]].setFlag(64, true);
                            }
                            break;
                        }
                        case 24: {
                            final int mask = readInt();
                            if ((mask & 0x800000) != 0x0) {
                                actors[trackActor[idx]].setFlag(64, false);
                            }
                            break;
                        }
                        case 26: {
                            final short animId = readShort();
                            actors[trackActor[idx]].setAction(animId);
                            break;
                        }
                        case 27: {
                            final short moveSpeed = readShort();
                            actors[trackActor[idx]].speed = moveSpeed;
                            break;
                        }
                        case 37: {
                            readShort();
                            break;
                        }
                        case 41: {
                            final short ax = readShort();
                            final short ay = readShort();
                            cx = ax;
                            cy = ay;
                            moveActor(actors[trackActor[idx]], cx << 8, cy << 8);
                            break;
                        }
                        case 43: {
                            final int mask2 = readInt();
                            if ((mask2 & 0x800000) != 0x0) {
                                actors[trackActor[idx]].setFlag(64, true);
                            }
                            break;
                        }
                        case 44: {
                            final int mask2 = readInt();
                            if ((mask2 & 0x800000) != 0x0) {
                                actors[trackActor[idx]].setFlag(64, false);
                            }
                            break;
                        }
                        case 45: {
                            final short p1 = readShort();
                            actors[trackActor[idx]].animator.motion.setSpeed(p1);
                            break;
                        }
                        case 46: {
                            readShort();
                            break;
                        }
                        case 47: {
                            final short animId2 = readShort();
                            actors[trackActor[idx]].setAction(animId2);
                            break;
                        }
                        case 50: {
                            final short actorId = readShort();
                            final Entity actor;
                            if ((actor = EntityRegistry.getById(actorId)) != null) {
                                actor.setFlag(8, true);
                            }
                            break;
                        }
                        case 51: {
                            final short actorId = readShort();
                            final Entity actor;
                            if ((actor = EntityRegistry.getById(actorId)) != null) {
                                actor.setFlag(4, true);
                                break;
                            }
                            new StringBuffer().append("try to destroy a null actor:").append(actorId);
                            break;
                        }
                        case 53: {
                            // The operand order is flag, spawn parameter, sprite id and frame
                            // index, which is seven bytes as skipOperand expects.
                            final boolean spawnFlag = readBool();
                            final short spawnParam = readShort();
                            final short spriteId = readShort();
                            final short frameIdx = readShort();
                            EntityRegistry.spawn(spriteId, spawnParam, frameIdx, spawnFlag);
                            break;
                        }
                        case 71: {
                            pendingStart = readBool();
                            break;
                        }
                        case 59: {
                            final short taskId = readShort();
                            TaskManager.enableTask(taskId);
                            break;
                        }
                        case 60: {
                            final short taskId = readShort();
                            TaskManager.disableTask(taskId);
                            break;
                        }
                        case 67: {
                            final short taskId = readShort();
                            TaskManager.showTask(taskId);
                            break;
                        }
                        case 68: {
                            final short taskId = readShort();
                            TaskManager.hideTask(taskId);
                            break;
                        }
                        case 74: {
                            // This command has no operand bytes.
                            AudioManager.playSound(1);
                            break;
                        }
                        case 31: {
                            // These commands read and drop their operands only to keep the cursor
                            // aligned with the next command.
                            readShort();
                            readShort();
                            break;
                        }
                        case 32: {
                            readShort();
                            readShort();
                            break;
                        }
                        case 34: {
                            readShort();
                            readShort();
                            break;
                        }
                        case 38: {
                            readShort();
                            readShort();
                            break;
                        }
                        case 35: {
                            readShort();
                            readShort();
                            break;
                        }
                        case 42: {
                            final int p3 = readUByte();
                            setActorParam(actors[trackActor[idx]], p3);
                            break;
                        }
                        case 72: {
                            Game.resetTimer();
                            break;
                        }
                        case 73: {
                            pendingFinish = readBool();
                            break;
                        }
                        case 69: {
                            final int r = readUByte();
                            final int g = readUByte();
                            final int b = readUByte();
                            final int a = readUByte();
                            final short duration = readShort();
                            // The channels pack as RGBA with red in the top byte: r 255, g 0, b 0,
                            // a 128 gives 0xFF000080.
                            final int color = r << 24 | g << 16 | b << 8 | a;
                            Game.startTimedFade(duration, color, readBool());
                            break;
                        }
                        case 70: {
                            final byte difficulty = readByte();
                            Game.setDifficulty(difficulty);
                            break;
                        }
                        case 36: {
                            readShort();
                            readShort();
                            readShort();
                            readShort();
                            break;
                        }
                        case 65: {
                            // Java evaluates arguments left to right, so the first byte is the
                            // first argument.
                            Game.startLevel(readByte(), readByte());
                            break;
                        }
                        case 39: {
                            readShort();
                            readShort();
                            readShort();
                            break;
                        }
                        case 61: {
                            final short slot = readShort();
                            final byte value = readByte();
                            Game.battleScene.setMotion(slot, value);
                            break;
                        }
                        case 62: {
                            final short slot = readShort();
                            final byte value = readByte();
                            Game.battleScene.setDirection(slot, value);
                            break;
                        }
                        case 63: {
                            Game.refreshMusic();
                            break;
                        }
                        case 57: {
                            Engine.GameCanvasBase.pendingIndex = -1;
                            break;
                        }
                        case 58: {
                            EntityRegistry.clearAll();
                            break;
                        }
                        case 64: {
                            // loadGame's own set and restore pair brings the cursor back to this
                            // keyframe, so the following commands still read correctly.
                            loadGame();
                            break;
                        }
                        case 66: {
                            final byte unitId2 = readByte();
                            Game.setUnitSlot(unitId2);
                            break;
                        }
                    }
                }
                // When the keyframe ended the track, the track is marked finished and the time is
                // zeroed so the loop stops.
                if (readPos >= trackStartPos[idx] + trackLength[idx]) {
                    time = 0;
                    trackResumePos[idx] = -1;
                } else {
                    trackResumePos[idx] = readPos;
                    final int lastTime = trackTime[idx];
                    // The next keyframe's time and command count are peeked without moving
                    // trackResumePos.
                    final int peekedTime = readShort() * 100;
                    final int count = readUByte();
                    int targetScript = 0;
                    // Look ahead for the next move command to derive a per-tick velocity.
                    switch (trackType[idx]) {
                        case 1:
                        case 2:
                        case 3: {
                            // Camera tracks look for command 11, actor tracks for 21 and
                            // sprite-effect tracks for 41; other commands are skipped by size
                            // while searching.
                            if (3 == trackType[idx]) {
                                targetScript = 41;
                            } else if (2 == trackType[idx]) {
                                targetScript = 21;
                            } else {
                                targetScript = 11;
                            }
                            int nextOp = readUByte();
                            for (int i2 = 1; i2 < count && nextOp != targetScript; nextOp = readUByte(), ++i2) {
                                skipOperand(nextOp);
                            }
                            trackDx[idx] = 0;
                            trackDy[idx] = 0;
                            if (nextOp == targetScript) {
                                int startX = 0;
                                int startY = 0;
                                if (1 == trackType[idx]) {
                                    startX = cameraX;
                                    startY = cameraY;
                                } else {
                                    startX = actors[trackActor[idx]].posX;
                                    startY = actors[trackActor[idx]].posY;
                                }
                                final short endX;
                                final int ex = (endX = readShort()) << 8;
                                final short endY;
                                final int ey = (endY = readShort()) << 8;
                                // A velocity is set only when the gap is more than 100; shorter
                                // gaps make the move a jump when the keyframe fires. A negative
                                // target leaves that axis still. For example, x 2560 moving to 30
                                // px (7680) over 600 - 200 gives 12.
                                if (peekedTime - lastTime > 100) {
                                    if (ex >= 0) {
                                        trackDx[idx] = (ex - startX) / (peekedTime - lastTime);
                                    }
                                    if (ey >= 0) {
                                        trackDy[idx] = (ey - startY) / (peekedTime - lastTime);
                                    }
                                }
                            }
                            break;
                        }
                        case 0: {
                            break;
                        }
                    }
                }
            } else if ((trackFlags[idx] & 0x1) != 0x0) {
                switch (trackType[idx]) {
                    case 1: {
                        int cx = cameraX;
                        int cy = cameraY;
                        // Without a keyframe due, and with interpolation bit 0x1 set, the position
                        // advances by velocity times the elapsed time. For example, velocity 12
                        // over 50 moves it 600, about 2.3 px.
                        final int deltaSteps = time - trackTime[idx];
                        cx += trackDx[idx] * deltaSteps;
                        cy += trackDy[idx] * deltaSteps;
                        cameraX = cx;
                        cameraY = cy;
                        trackTime[idx] = time;
                        break;
                    }
                    case 2:
                    case 3: {
                        int cx = actors[trackActor[idx]].posX;
                        int cy = actors[trackActor[idx]].posY;
                        final int deltaSteps = time - trackTime[idx];
                        cx += trackDx[idx] * deltaSteps;
                        cy += trackDy[idx] * deltaSteps;
                        moveActor(actors[trackActor[idx]], cx, cy);
                        trackTime[idx] = time;
                        break;
                    }
                    case 0: {
                        trackTime[idx] = time;
                        break;
                    }
                }
            } else {
                // Without interpolation, only the track time advances, and positions change only
                // when keyframes fire.
                trackTime[idx] = time;
            }
            restoreScriptBuffer();
        } while (trackResumePos[idx] >= 0 && time > trackTime[idx]);
        return false;
    }

    static {
        cameraState = 0;
        cameraX = 0;
        cameraY = 0;
        velX = 0;
        velY = 0;
        CinematicEngine.focusTarget = null;
        focusOffsetX = 0;
        focusOffsetY = 0;
        CinematicEngine.moveElapsed = 0;
        moveDuration = 0;
        // Shake uses seven slots, resources has a single slot and actors has 300, and these sizes
        // bound addActor and loadScript.
        CinematicEngine.shake = new int[7];
        CinematicEngine.saveBuffer = null;
        CinematicEngine.taskSaveBuffer = null;
        CinematicEngine.scriptData = null;
        CinematicEngine.readPos = 0;
        CinematicEngine.savedScriptData = null;
        CinematicEngine.savedReadPos = 0;
        CinematicEngine.actionCount = 0;
        CinematicEngine.resourceCount = 0;
        CinematicEngine.resources = new Engine.SpriteImage[1];
        CinematicEngine.actorCount = 0;
        CinematicEngine.actors = new Entity[300];
        CinematicEngine.trackTotal = 0;
        CinematicEngine.currentAction = -1;
        CinematicEngine.loopRequested = false;
        CinematicEngine.holdFlag = false;
        CinematicEngine.pendingStart = false;
        CinematicEngine.suspended = false;
        CinematicEngine.pendingFinish = false;
        CinematicEngine.waitState = -1;
        CinematicEngine.waitTimer = 0;
    }
}
