/*
 * Defines a map NPC that is read from a binary stream. It reacts when the target sprite's pixel
 * point enters a rectangle offset from its own position, by playing a music track, sending a
 * command, showing a dialog, sending an item-set event or entering another stage. load fills the
 * attribute array that every other method reads. Slots 0–3 give the rectangle, slot 4 picks
 * event-driven or per-frame triggering, slot 5 picks the action, and slots 7–11 give the
 * destination and entry values. Both handleEvent and update funnel into tryTrigger. In map mode,
 * update instead shows a stage tip while the player stays inside the rectangle.
 */
package com.dorverel.app;

import com.dorverel.app.engine.ByteReader;
import com.dorverel.app.engine.Graphics2;
import com.dorverel.app.engine.Sprite;

public final class StageNpc extends SpriteObject {

    /**
     * Layer index used for the task icon, recomputed by updateIcon every frame; 0 means draw no
     * icon.
     */
    private int iconId = 0;
    /**
     * Text looked up from slot 19 in load and drawn above the sprite when not null.
     */
    private String title;
    /**
     * 停留在地图出口，切门的标志量
     */
    private boolean opening = false;
    //地图模式的处理
    private boolean mapShown;
    /**
     * Created lazily in draw the first time iconId is non-zero, then updated each frame by update.
     */
    private Sprite icon;
    /**
     * Sprite whose pixel point is tested by overlapsSprite; load sets it to the player.
     */
    private SpriteObject target;

    public StageNpc() {
        // Slots 0–20 are filled by load; slot 21 starts at 0 and caches the title's vertical
        // offset computed in draw.
        this.attributes = new int[22];
    }

    /**
     * Reads fields in a fixed order with fixed widths (byte, short or int), so the order here must
     * match the stream exactly.
     */
    public static StageNpc load(ByteReader byteReader) {

        StageNpc sprite = new StageNpc();
        sprite.setLayerId(byteReader.readByte());
        // Java evaluates arguments left to right, so the first short read is the first setTile
        // argument.
        sprite.setTile(byteReader.readShort(), byteReader.readShort());

        //动作和animId
        short art = byteReader.readShort();
        short defaultViewDefIdx = byteReader.readShort();
        int animId = byteReader.readInt();
        // A non-negative art value selects an explicit view with animId; a negative one falls back
        // to the default view index.
        if (art >= 0) {
            sprite.setView(art, null, animId);
        } else {
            sprite.setDefaultViewId(defaultViewDefIdx);
            sprite.restoreView();
        }
        int[] attrs = sprite.attributes;
        //传送相关
        attrs[0] = byteReader.readShort();
        attrs[1] = byteReader.readShort();
        attrs[2] = byteReader.readShort();
        attrs[3] = byteReader.readShort();
        attrs[4] = byteReader.readInt();
        attrs[5] = byteReader.readInt();
        attrs[6] = byteReader.readInt();
        attrs[7] = byteReader.readInt();
        attrs[8] = byteReader.readInt();
        attrs[9] = byteReader.readShort();
        attrs[10] = byteReader.readShort();
        attrs[11] = byteReader.readInt();
        attrs[12] = byteReader.readShort();	//musicID
        attrs[13] = byteReader.readInt();
        attrs[14] = byteReader.readShort();		//taskID
        attrs[15] = byteReader.readInt();	// required task state
        attrs[16] = byteReader.readInt();	//state
        attrs[17] = byteReader.readShort();
        attrs[18] = byteReader.readShort();
        attrs[19] = byteReader.readShort();	//hintID

        attrs[20] = byteReader.readInt();
        sprite.target = Game.player;
        sprite.title = TextManager.getText(attrs[19]);
        // State 4 set here makes handleEvent, update and draw return at once.
        sprite.setState(attrs[16], true);
        //地图模式的处理
        if (Game.isMapMode()) {
            int mapID = attrs[7];
            int stageID = attrs[8];
            new StringBuffer().append("npc :").
                    append(sprite.layerId).append(" chapter:").append(mapID).
                    append(" stage:").append(stageID);
            // The base animId becomes a status frame: locked keeps it, unlocked adds 1, cleared
            // adds 2. For example, base 10 gives 11 when unlocked and 12 when also cleared.
            if (Game.isUnlocked(mapID, stageID)) {
                animId++;
                if (Game.isCleared(mapID, stageID)) {
                    animId++;
                }
            }
        } else {
            // Outside map mode, the task system may override tile, animation and open state for
            // the actor id in slot 13.
            int[] info = TaskManager.getActorInfo(
                    Game.getChapter(), Game.getStage(), attrs[13]);
            if (info != null) {
                sprite.setTile(info[0], info[1]);
                animId = info[2];
                //[3] 0 close, otherwise open
                sprite.setState(64, info[3] == 0);
            }
        }
        // Applied after both branches so the adjusted animId takes effect.
        sprite.setAnim(animId, -1);
        //--地图模式的处理
        switch (attrs[4]) {
            case 0:
                sprite.actionList = new int[]{5, 2};
                break;
            case 1:
                sprite.actionList = new int[]{5};
                break;
        }

        // Paired with the unregister call in release, which must run before the NPC is dropped.
        GameEvent.registerListener(sprite);
        return sprite;
    }

    /**
     * Returns tryTrigger's result for a qualifying type-2 event, and false otherwise. Type-3
     * commands 101 and 102 forward slot 6 as item-set queries.
     */
    public final boolean handleEvent(GameEvent e) {
        boolean ret = false;
        if (hasState(4)) {
            return ret;
        }
        int[] attrs = attributes;
        int[] args;
        switch (e.getType()) {
            case 2:
                // Skipping while a track plays keeps a second trigger from starting over the
                // running one.
                if (overlapsSprite(target) && !Game.music.isPlaying()) {
                    args = e.getData();
                    int flags = args[1];
                    if (args[0] == 1) {
                        if ((flags & 0x820) != 0) {
                            ret = tryTrigger(false);
                        }
                    }
                }
                break;
            case 3:
                args = e.getData();
                int cmd = args[0];
                if (cmd == 101) {
                    Game.eventQueue.sendEvent(EventType.QUREY_ITEMSET_C, attrs[6]);
                } else if (cmd == 102) {
                    Game.eventQueue.sendEvent(EventType.QUREY_ITEMSET_D, attrs[6]);
                }
                break;
        }
        return ret;
    }

    /**
     * Returns false when state 64 blocks it, or for action 0 when slots 17 and 18 are both -1;
     * otherwise true. A positive slot 12 takes the music path, and any other value takes the
     * task-and-action path.
     */
    private boolean tryTrigger(boolean onPreClick) {
        if (hasState(64)) {
            return false;
        }
        int[] attrs = attributes;
        if (attrs[4] == 0) {
            Game.player.stop();
        }

        int musicIndex = attrs[12];
        int taskIndex = attrs[14];
        boolean ret = true;
        boolean success;
        if (musicIndex > 0) {
            // Action 6 forces one-shot behaviour even when triggered by an event.
            if (attrs[5] == 6) {
                onPreClick = true;
            }
            success = true;
            // The track plays only when the task's state (entry 14 of its data) equals the
            // required state in slot 15.
            if (taskIndex > 0) {
                short[] taskDef = TaskManager.getTaskData(taskIndex);
                int taskState = taskDef[14];
                if (attrs[15] != taskState) {
                    success = false;
                }
                if (Game.getChapter() == 3 && Game.getStage() == 3 && Game.lockBypass) {
                    success = false;
                }
            }
            if (success) {
                if (onPreClick) {
                    // Zeroing slot 12 sends every later trigger down the task-and-action path
                    // instead of replaying the track.
                    attrs[12] = 0;
                }
                Game.music.playTrack(musicIndex);
            }
        } else {
            // A result of 1 stops here; any other result runs the action chosen by slot 5.
            int result = TaskManager.removeNpcTask(attrs[13]);
            success = result != 1;
            if (success) {
                switch (attrs[5]) {
                    case 0:
                        ret = false;
                        // When either slot is not -1, one of slots 17 and 18 is chosen at random
                        // and sent as a command together with slots 20 and 19.
                        if (attrs[17] != -1 || attrs[18] != -1) {
                            int left = attrs[17];
                            int top = attrs[18];
                            int[] dirActions = {left, top};
                            int rand = Graphics2.randInt(0, dirActions.length);
                            int[] cmdEvent = {21, dirActions[rand],
                                attrs[20], attrs[19], 0};
                            Game.sendCommand(cmdEvent);
                            ret = true;
                        }
                        break;
                    case 1:
                        Game.showDialog(80, handle);
                        break;
                    case 2:
                        Game.eventQueue.sendEvent(EventType.SET_ITEMSET_E, attrs[6]);
                        break;
                    case 3:
                        // Entry position values come from slots 9–11. In map mode, the stage
                        // summary is marked finished and its stats reset first.
                        int mapId = attrs[7];
                        int stageId = attrs[8];
                        if (Game.isUnlocked(mapId, stageId)) {
                            if (Game.isMapMode()) {
                                StageSummary.finished = true;
                                StageSummary.resetStats();
                            }
                            int oldMapId = Game.getChapter();
                            // changedStage is raised only when moving into chapter 1 from a
                            // different chapter.
                            if (oldMapId != mapId) {
                                if (mapId == 1) {
                                    if (mapId == 1) {
                                        Game.changedStage = true;
                                    }
                                }
                            }
                            Game.enterStage(mapId, stageId, attrs[9], attrs[10], attrs[11]);
                        } else {
                            Game.showMessage("没解锁！", 1500);
                        }
                        break;
                    // Without a summary, this acts like action 3. With one, the first trigger
                    // starts it and later triggers wait for state 16 to clear before entering the
                    // stage.
                    case 5: //满足条件时先显示过场动画，然后进地图

                        mapId = attrs[7];
                        stageId = attrs[8];
                        if (Game.isUnlocked(mapId, stageId)) {

                            if (Game.summary == null) {
                                int oldMapId = Game.getChapter();
                                if (oldMapId != mapId) {
                                    if (mapId == 1) {
                                        if (mapId == 1) {
                                            Game.changedStage = true;
                                        }
                                    }
                                }
                                Game.enterStage(mapId, stageId, attrs[9], attrs[10], attrs[11]);
                            } else {
                                //--动画没在播放时，才通知 播放，否则 只等待  其结束
                                if (!opening) {
                                    // The opening flag keeps repeated triggers from restarting the
                                    // summary while it is still showing.
                                    opening = true;
                                    Game.summary.setState(32, true);
                                    Game.summary.enter(attrs[6]);

                                    Game.npcSprite.setState(16, false);
                                }
                                // Once the summary no longer holds state 16, the stage is entered
                                // and the flag is cleared for the next visit. With slot 4 equal to
                                // 1 this check repeats every frame.
                                if (!Game.summary.hasState(16)) {
                                    int oldMapId = Game.getChapter();
                                    if (oldMapId != mapId) {
                                        if (mapId == 1) {
                                            Game.changedStage = true;
                                        }
                                    }
                                    Game.enterStage(mapId, stageId, attrs[9], attrs[10], attrs[11]);
                                    opening = false;
                                }
                            }
                        } else {
                            Game.showMessage("没解锁！", 1500);
                        }
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * Frame step: advances animation, runs map-tip or auto-trigger logic, then refreshes the task
     * icon.
     */
    public final void update() {
        if (hasState(4)) {
            return;
        }
        updateAnim();
        int[] attrs = attributes;
        if (Game.isMapMode()) {
            // mapShown makes the message appear once on entering and hide once on leaving, rather
            // than every frame.
            if (overlapsSprite(target)) {
                if (!mapShown) {

                    int mapId = attrs[7];
                    int stageId = attrs[8];
                    StringBuffer buf = new StringBuffer();
                    if (Game.isUnlocked(mapId, stageId)) {
                        String name = TextManager.getText(Game.getTitleId(mapId));
                        String tip = TextManager.getText(Game.getDescId(mapId));
                        buf.append(name);
                        buf.append("\n");
                        buf.append(tip);
                    } else { // 未解锁时 显示提示语
                        buf.append("地图未解锁！\n有关联任务未接或任务尚未进行到此程度！");
                    }
                    Game.hideMenu();
                    Game.showMessage(buf.toString(), -1);
                    // The tip is centred horizontally, 90 pixels above the bottom of the screen.
                    final int x = Graphics2.getWidth() >> 1;
                    final int y = Graphics2.getHeight() - 90;
                    Game.showTip(x, y, 17, false);
                }
                mapShown = true;
            } else {
                if (mapShown) {
                    //关闭提示
                    Game.hideMenu();
                    mapShown = false;
                }
            }
        } else if (attrs[4] == 1) {
            // Per-frame triggering for slot 4 equal to 1 passes onPreClick as true, so a music
            // track here plays only once.
            if (!Game.music.isPlaying() && overlapsSprite(target)) {
                tryTrigger(true);
            }
        }
        updateIcon();
        if (icon != null) {
            icon.update();
        }
    }

    public final void release() {
        GameEvent.unregisterListener(this);
        super.release();
    }

    /**
     * Scans tasks from last to first, so the earliest task with state 1, 2 or 3 wins. For example,
     * states [3, 1] set 9 at i=1, then 10 at i=0, giving 10.
     */
    private void updateIcon() {
        int[] taskIds = TaskManager.getTaskIdsForNpc(attributes[13]);
        if (taskIds == null || taskIds.length == 0) {
            iconId = 0;
            return;
        }
        iconId = 0;
        for (int i = taskIds.length - 1; i >= 0; i--) {
            int taskID = taskIds[i];
            short[] taskDef = TaskManager.getTaskData(taskID);
            int taskState = taskDef[14];
            switch (taskState) {
                case 1:
                    iconId = 9;
                    break;
                case 2:
                    iconId = 11;
                    break;
                case 3:
                    iconId = 10;
                    break;
                default:
                    break;
            }
        }
    }

    public final void draw() {
        if (hasState(4)) {
            return;
        }
        int[] attrs = attributes;
        updateScreenPos();

        // The effect layer is painted under the NPC only for actions other than 3 and 5, and only
        // with a font, a positive animId and a non-zero current animation.
        if (attrs[5] != 3 && attrs[5] != 5
                && display != null && display.getFont() != null && animId > 0) {
            Sprite gfx = Game.effectLayer;
            boolean add = display.getAnim() != 0;
            if (add && gfx != null) {
                gfx.setLayer(1);
                gfx.setPosition(screenX, screenY);
                gfx.paint();
            }
        }
        render();
        if (title != null) {
            // Computed once from the current frame's bounds as bottom minus top. For example, top
            // -48 and bottom 0 give 48, so the title sits 48 pixels above screenY.
            if (attrs[21] <= 0 && display != null) {
                int index = display.getAnim();
                int[] bounds = display.getBounds(index, display.getFrame());
                attrs[21] = bounds[3] - bounds[1];
            }
            final int x = screenX;
            final int y = screenY - attrs[21] ;
            Game.textDrawer.setTextColor(0x00000000);
            Game.textDrawer.drawString(Graphics2.font, title, x, y, 33);
        }
        if (iconId > 0) {
            if (icon == null) {
                icon = Sprite.create();
                icon.setFont(SpriteCache.getSprite(117));
            }
            if (icon != null) {
                icon.setLayer(iconId);
                final int x = screenX;
                // The icon is placed 20 pixels above the title position.
                final int y = screenY - attrs[21] - 20;
                icon.setPosition(x, y);
                icon.paint();
            }
        }
    }

    /**
     * Tests the target's pixel point against a rectangle at this NPC's pixel position plus offsets
     * (slots 0 and 1), sized by slots 2 and 3. For example, NPC (100,200) with -16, -32, 32, 32
     * gives (84,168)–(116,200). A negative size returns false.
     */
    private boolean overlapsSprite(SpriteObject thiz) {
        if (thiz == null) {
            return false;
        }
        int[] attribs = attributes;
        if (attribs[2] < 0 || attribs[3] < 0) {
            new StringBuffer().append("zNPC with LayerID ").
                    append(thiz.layerId).append(" W,H error");
            return false;
        }
        int x1 = thiz.getPixelX();
        int y1 = thiz.getPixelY();
        int x2 = this.getPixelX() + attribs[0];
        int y2 = this.getPixelY() + attribs[1];
        return Graphics2.overlaps(x1, y1, x1, y1, x2, y2, x2 + attribs[2], y2 + attribs[3]);
    }
}
