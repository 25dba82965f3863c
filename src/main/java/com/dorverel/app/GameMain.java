/*
 * Runs the game's top-level flow: it handles dispatched messages and script commands, and it loads
 * each stage from a packed resource file. accept sends type-2 input to the menu or action tied to
 * the top or bottom hint id, and sends type-3 messages to handleScriptCommand, which switches on a
 * command number. handleState works as a stepped loader. Step 21 puts the scene table in
 * GameContext.pendingTable, reads the p.p package into layoutData and builds map layers from it.
 * Step 22 loads the stage script and object records, then drops layoutData. levelPending is set by
 * command 100 and used up by step 19.
 */
package com.dorverel.app;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import app.game.GameEngine;
import app.game.DataReader;
import app.game.DataReader2;
import app.game.ConfigParser;
import app.game.Layers;
import app.game.Sprite2;
import app.game.Tileset;
import app.game.TilesetHelper;
import app.game.CheatListener;

/**
 * One instance acts as the dispatcher's fallback handler and as the debug-key listener for Layers.
 * All menu lists and loading state are static, so every instance shares them.
 */
public final class GameMain extends SpriteActor implements CheatListener {

    /**
     * Set by script command 100 (new game) and cleared by load step 19. While it is true, step 19
     * resets the hero and loads the first stage itself instead of falling through.
     */
    private static boolean levelPending = false;

    /**
     * Built once when the class loads. It is shown when the hint id resolves to 11 in accept, and
     * by command 139 with screen 1. It holds its own TaskScreen instance, separate from the one in
     * secondaryActions.
     */
    private static MainMenuScreen[] primaryActions = new MainMenuScreen[] {
            new LevelInfoScreen(),
            new InventoryScreen(),
            new SkillTree(),
            new FriendPanel(),
            new TaskScreen()
    };

    /**
     * Shown by command 139 with screen 3.
     */
    private static MainMenuScreen[] secondaryActions = new MainMenuScreen[] {
            new TaskScreen()
    };

    /**
     * Shown by command 139 with screen 5, at the position given in cmd[2] through showAt.
     */
    public static MainMenuScreen[] rowActions = new MainMenuScreen[] {
            new ShopScreen()
    };

    /**
     * Shown by command 139 with screen 7.
     */
    public static MainMenuScreen[] skillActions = new MainMenuScreen[] {
            new ItemStoreScreen()
    };

    /**
     * Shown by command 139 with screen 9 at cmd[2]. Command 154 also shows it, always at position
     * 0.
     */
    public static MainMenuScreen[] shopActions = new MainMenuScreen[] {
            new ShopCraftScene()
    };

    /**
     * Shown by command 155.
     */
    private static MainMenuScreen[] equipActions = new MainMenuScreen[] {
            new BagDepositScreen()
    };

    /**
     * Shown by command 156.
     */
    private static MainMenuScreen[] inventoryActions = new MainMenuScreen[] {
            new BagWithdrawScreen()
    };

    /**
     * Shown by command 171, unless the hero is in auto fight.
     */
    private static MainMenuScreen[] illustrationActions = new MainMenuScreen[] {
            new CollectionPanel()
    };

    /** 当前关卡资源包（p.p），开头为偏移表 */
    private static byte[] layoutData;

    /**
     * The value of the inherited data field is set here and not read again in this class.
     */
    public GameMain() {
        byte[] depth = { 1, 3 };
        data = depth;
        // Registering here means that, once constructed, this object receives the messages routed
        // to the dispatcher's fallback and the key codes passed to onCheat.
        MessageDispatcher.setFallback(this);
        Layers.setCheatListener(this);
    }

    public final boolean onCheat(int n) {
        // Only the four codes below return true. Any other code leaves processed false, so the
        // caller can treat it as not handled.
        boolean processed = false;
        switch (n) {
            case 10:
                // Each press flips the flag, so sending code 10 twice restores the original state.
                // Code 11 works the same way for noClip.
                MainCharacter.inputLocked = !MainCharacter.inputLocked;
                processed = true;
                break;
            case 11:
                MainCharacter.noClip = !MainCharacter.noClip;
                processed = true;
                break;
            // 升5级
            case 12:
                // This uses GameContext.hero without a null check, so codes 12 and 13 expect a
                // hero to exist already.
                GameContext.hero.levelUp(5);
                processed = true;
                break;
            // 加1万金币
            case 13:
                GameContext.hero.addGold(10000);
                processed = true;
                break;
        }
        return processed;
    }

    /**
     * Type 2 is input, type 3 is a script command, and type 4 is always reported as handled. Every
     * other type returns false.
     */
    public final boolean accept(MessageDispatcher ev) {
        switch (ev.getType()) {
            case 2: {
                MessageDispatcher evt = ev;
                ScriptRunner musicCheck;
                // While the music player is playing, isn't suspended, and no QTE screen is up, the
                // input is consumed at once (true) and none of the hint actions below can fire.
                if (GameContext.musicPlayer.isPlaying() && !QteScreen.showing &&
                    !(musicCheck = GameContext.musicPlayer).suspended) {
                    return true;
                }
                if (evt.getArgs() != null) {
                    switch (evt.getType()) {
                        case 2:
                            // args[0] must be non-zero and there must be at least two arguments.
                            // args[1] then chooses between two codes, and each code first clears
                            // the hero's attack state and then takes one of the two hint ids.
                            if (evt.getArgs()[0] != 0 && evt.getArgs().length > 1) {
                                int target = -1;
                                switch (evt.getArgs()[1]) {
                                    case 262144:
                                        if (GameContext.hero != null) {
                                            GameContext.hero.resetAttackState();
                                        }
                                        target = GameContext.topHintId;
                                        break;
                                    case 524288:
                                        if (GameContext.hero != null) {
                                            GameContext.hero.resetAttackState();
                                        }
                                        target = GameContext.bottomHintId;
                                        break;
                                }
                                MainCharacter hero;
                                switch (target) {
                                    case 11:
                                        GameContext.menuLayer.show(primaryActions);
                                        break;
                                    case 12:
                                        // When the hero's moveFlag is 5 this does nothing.
                                        // Otherwise the HUD is hidden and a toast is shown for
                                        // 250, or 20 when the device flag check passes, with this
                                        // object's id.
                                        if ((hero = GameContext.hero).moveFlag != 5) {
                                            int delay = 250;
                                            if (GameContext.checkDeviceFlag()) {
                                                delay = 20;
                                            }
                                            GameContext.setHudVisible(false);
                                            GameContext.showToast(delay, this.id);
                                        }
                                        break;
                                    case 13:
                                        // The popup queue is cleared and the flash stopped only
                                        // when finishAll reports success.
                                        if (GameContext.musicPlayer.finishAll()) {
                                            GameContext.clearPopupQueue();
                                            GameContext.stopFlash();
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                    // This check runs for every type-2 event that has arguments, whichever hint
                    // action ran. A QTE that has finished stops the battle layer here.
                    if (QteScreen.showing && QteScreen.finished) {
                        GameContext.battleLayer.stop();
                    }
                }
                // A type-2 event that reaches this point reports false, even when a menu was
                // opened above.
                return false;
            }
            case 3:
                return handleScriptCommand(ev);
            case 4:
                return true;
        }
        return false;
    }

    /** 处理脚本命令，cmd[0] 为命令号 */
    private boolean handleScriptCommand(MessageDispatcher ev) {
        // Returns the handled flag. Many commands below do their work without setting it, so they
        // still return false, for example 97, 130 to 141, 154 to 171 and 180 to 252.
        int[] cmd;
        if ((cmd = ev.getArgs()) == null) {
            return false;
        }
        boolean handled = false;
        switch (cmd[0]) {
            // 存档
            case 96:
                // Saving is refused during auto fight. A successful save shows a message and then
                // a styled popup at the screen centre, where width >> 1 halves the width (240
                // gives 120).
                if (GameContext.hero.isAutoFight()) {
                    GameContext.showMessage("此时无法存档！", 2000);
                } else {
                    GameContext.hero.saveAll();
                    GameContext.showMessage("存档成功！", 2000);
                    GameContext.showPopupWithStyle(GameEngine.getScreenWidth() >> 1,
                            GameEngine.getScreenHeight() >> 1, 80, -1, 33);
                }
                handled = true;
                break;
            case 97:
                GameContext.overlayPanel.open();
                break;
            // 删除存档
            case 98:
                // After the save is cleared, the NPC layer is reset so the opening scene starts
                // from its initial state.
                GameContext.hero.clearSave();
                handled = true;
                GameContext.showMessage("删除存档成功！", 1000);
                GameContext.showPopupWithStyle(GameEngine.getScreenWidth() >> 1,
                        GameEngine.getScreenHeight() >> 1, 120, -1, 33);
                GameContext.npcLayer.reset();
                break;
            case 99:
                // Commands 99, 100 and 101 act only on the opening stage. In any other stage they
                // do nothing and return false.
                if (GameContext.isOpeningStage()) {
                    handled = true;
                    GameContext.npcLayer.enterScene();
                }
                break;
            // 新游戏
            case 100:
                if (GameContext.isOpeningStage()) {
                    // Starts the first stage. levelPending makes load step 19 build a new hero and
                    // load its object file, rather than keeping the previous state.
                    GameContext.changeStage(21, 1, -1, -1, 0);
                    handled = true;
                    levelPending = true;
                    MainCharacter.pendingRefresh = true;
                }
                break;
            // 读取存档
            case 101:
                if (GameContext.isOpeningStage()) {
                    // With openCgFlag false, there is nothing to load, so the message is shown and
                    // the overlay menu is reopened.
                    if (!GameContext.openCgFlag) {
                        GameContext.showMessage("没有存档！请开始新游戏！", 1000);
                        GameContext.showPopupAtCenter(
                                GameEngine.getScreenWidth() >> 1,
                                GameEngine.getScreenHeight() >> 1, 33);
                        GameContext.overlayPanel.open();
                    } else {
                        // Restores every saved subsystem before changing stage, so the new stage
                        // sees the loaded values.
                        MainCharacter.pendingRefresh = true;
                        BattleActor.loadTimerConfig(0);
                        if (GameContext.hero != null) {
                            GameContext.hero.markDirty();
                            GameContext.hero.init(0, 0);
                            GameContext.hero.start();
                        }
                        GameContext.loadMainCityState();
                        GameContext.loadChapterState();
                        FriendPanel.loadState();
                        Enemy2.loadKillCounts();
                        MainCharacter.loadAchievements();
                        ItemSprite.loadCounts();
                        // Only chapters 1 to 20 touch the boss map. The map is reloaded only when
                        // the saved chapter differs from the current one, so loading into the same
                        // chapter skips loadMap. The byte casts are exact for this range.
                        if (GameContext.chapterSaveChapter > 0
                                && GameContext.chapterSaveChapter <= 20) {
                            if (GameContext.chapterSaveChapter != GameContext.bossLayer.currentStage) {
                                GameContext.bossLayer.currentStage = (byte)GameContext.chapterSaveChapter;
                                GameContext.bossLayer.loadMap(GameContext.bossLayer.currentStage);
                            }
                            GameContext.bossLayer.selected = (byte)GameContext.chapterSaveStage;
                            GameContext.bossLayer.unlockStage(GameContext.chapterSaveChapter,
                                    GameContext.chapterSaveStage);
                        }
                        // The wait comes before changeStage, which then places the hero at the
                        // saved chapter, stage, x, y and direction.
                        GameContext.waitFrame(100);
                        GameContext.changeStage(GameContext.chapterSaveChapter,
                                GameContext.chapterSaveStage, GameContext.chapterSaveX,
                                GameContext.chapterSaveY, GameContext.chapterSaveDirection);
                        handled = true;
                    }
                }
                break;
            case 102: {
                String url = "http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID";
                try {
                    // The request goes through the MIDlet held in zGlobal.instance. A
                    // ConnectionNotFoundException is only printed, and the command still counts as
                    // handled.
                    if (!url.equals("")) {
                        ((MIDlet)zGlobal.instance).platformRequest(url);
                    }
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                handled = true;
                break;
            }
            case 103:
                GameContext.tipLayer.start();
                handled = true;
                break;
            case 104: {
                AboutScreen itemLayer;
                (itemLayer = GameContext.itemLayer).setStatus(16, true);
                MessageDispatcher.register(itemLayer);
                itemLayer.lastState = GameContext.getHintIds();
                GameContext.setHintIconsFlag(-1, 2, true);
                AboutScreen layer = itemLayer;
                // Body text is centred on screen and the title is centred at y = 15. Line breaks
                // are computed for the screen width minus 40, so a 240-pixel screen wraps at 200.
                itemLayer.textX = GameEngine.getScreenWidth() >> 1;
                layer.textY = GameEngine.getScreenHeight() >> 1;
                layer.titleX = GameEngine.getScreenWidth() >> 1;
                layer.titleY = 15;
                layer.index = GameContext.uiFont.computeLineBreaks(layer.text,
                    GameEngine.getScreenWidth() - 40);
                handled = true;
                break;
            }
            case 105:
                GameEngine.stop();
                handled = true;
                break;
            case 106:
                GameContext.menuLayer.hide();
                handled = true;
                break;
            case 107:
                GameContext.menuLayer.hide();
                GameContext.changeStage(0, 2, 0, 0, 0);
                handled = true;
                break;
            // 开启声音
            case 120:
                // GameContext.loaded follows the sound setting: true when sound is turned on,
                // false when turned off. Stopping first keeps two tracks from playing together.
                GameContext.loaded = true;
                SoundManager.stop();
                SoundManager.play(0, -1);
                handled = true;
                break;
            // 关闭声音
            case 121:
                GameContext.loaded = false;
                SoundManager.stop();
                handled = true;
                break;
            // Commands 122 to 125 are accepted as handled without any action.
            case 122:
                handled = true;
                break;
            case 123:
                handled = true;
                break;
            case 124:
                handled = true;
                break;
            case 125:
                handled = true;
                break;
            case 130: {
                // cmd[1] picks the mode: 1 processes the popup queue and 2 queues a new request.
                // Mode 2 needs cmd[2] to cmd[5], and 1 is appended as the fifth field. Any other
                // mode only clears talkActive.
                GameContext.talkActive = false;
                int mode;
                if ((mode = cmd[1]) == 1) {
                    GameContext.processPopupQueue();
                } else if (mode == 2) {
                    GameContext.queuePopupRequest(new int[] {
                            cmd[2],
                            cmd[3],
                            cmd[4],
                            cmd[5],
                            1
                    });
                }
                break;
            }
            case 131:
                // Clears text pool 1 together with the popup queue, so queued popups cannot refer
                // to text that has been removed.
                TextCache.textPools[1].clear();
                GameContext.clearPopupQueue();
                break;
            case 134:
                GameContext.setOverlay(cmd[1], cmd[2], cmd[3]);
                break;
            case 135:
                GameContext.resetOverlay();
                break;
            case 136:
                // Needs at least nine elements, cmd[0] to cmd[8]. A shorter command throws
                // ArrayIndexOutOfBoundsException.
                TaskManager.setActorInfo(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7],
                        cmd[8]);
                break;
            case 137: {
                // Command 137 is paired with 138. Here status 64 is set on the hero and sprite
                // group, status 16 is cleared on the HUD, and hints, talk input, the overlay and
                // screen shake are all turned off.
                if (GameContext.hero != null) {
                    GameContext.hero.resetCombat();
                    GameContext.hero.setStatus(64, true);
                }
                if (GameContext.hudOverlay != null) {
                    GameContext.hudOverlay.setStatus(16, false);
                }
                if (GameContext.spriteGroup != null) {
                    GameContext.spriteGroup.setStatus(64, true);
                }
                GameContext.hideHints();
                TalkBubble.disableInput();
                GameContext.resetOverlay();
                EffectSpawner.stopShake();
                break;
            }
            case 138:
                // Reverses command 137. Here the hero's status 64 is cleared before resetCombat,
                // the opposite order to 137.
                if (GameContext.hero != null) {
                    GameContext.hero.setStatus(64, false);
                    GameContext.hero.resetCombat();
                }
                if (GameContext.hudOverlay != null) {
                    GameContext.hudOverlay.setStatus(16, true);
                }
                if (GameContext.spriteGroup != null) {
                    GameContext.spriteGroup.setStatus(64, false);
                }
                // Hint icons 11 and 12 come back only when no main menu or game menu is showing,
                // so they don't appear over an open menu.
                if (!MainMenuScreen.showing && !GameMenu.showing) {
                    GameContext.setHintIconsFlag(11, 12, true);
                }
                TalkBubble.enableInput();
                break;
            case 139: {
                int screenId = cmd[1];
                int screenArg = cmd[2];
                // Screen ids other than the six listed are ignored. Screens 5 and 9 pass cmd[2] to
                // showAt as the start position.
                switch (screenId) {
                    case 1:
                        GameContext.menuLayer.show(primaryActions);
                        break;
                    case 3:
                        GameContext.menuLayer.show(secondaryActions);
                        break;
                    case 5:
                        GameContext.menuLayer.showAt(rowActions, screenArg);
                        break;
                    case 7:
                        GameContext.menuLayer.show(skillActions);
                        break;
                    case 9:
                        GameContext.menuLayer.showAt(shopActions, screenArg);
                        break;
                    case 13:
                        GameContext.objectLayer.show();
                        break;
                }
                break;
            }
            case 140:
                // setMoveFlag(3) runs only when changeJob returns true for the job id in cmd[1].
                if (GameContext.hero.changeJob(cmd[1])) {
                    GameContext.objectLayer.setMoveFlag(3); // the job screen's result: fade, then 转职成功
                }
                break;
            case 141:
                TaskManager.setNpcBinding(cmd[1], cmd[2], cmd[3], cmd[4]);
                break;
            // 设置自动战斗状态
            case 145:
                // Only a value of exactly 1 turns auto fight on. Any other value turns it off.
                GameContext.hero.setAutoFight(cmd[1] == 1);
                break;
            case 150: {
                int feature = 3;
                // When isPayEnabled(3) is true, what happens depends on featureOpen: the external
                // menu opens, or a not-open message appears. When it is false, the popup panel is
                // closed and the hero's death penalty is applied instead.
                if (BaseForm.isPayEnabled(3)) {
                    if (GameContext.featureOpen) {
                        GameContext.openExternalMenu(feature);
                        if (GameContext.popupPanel != null) {
                            GameContext.popupPanel.close();
                        }
                    } else {
                        GameContext.showMessage("此功能尚未开放！", 1000);
                        GameContext.showPopupAtCenter(
                                GameEngine.getScreenWidth() >> 1,
                                GameEngine.getScreenHeight() >> 1, 33);
                    }
                } else {
                    if (GameContext.popupPanel != null) {
                        GameContext.popupPanel.close();
                    }
                    GameContext.hero.applyDeathPenalty();
                }
                handled = true;
                break;
            }
            case 151:
                // Re-enters the saved stage first, then resets the hero for a new life and
                // recalculates stats from the reset state.
                GameContext.enterSavedStage();
                GameContext.hero.resetForNewLife();
                GameContext.hero.refreshStats();
                handled = true;
                break;
            case 152:
                // Commands 152 and 153 both enter the main city and differ only in the loaded flag
                // they set first.
                GameContext.loaded = true;
                GameContext.enterMainCity();
                handled = true;
                break;
            case 153:
                GameContext.loaded = false;
                GameContext.enterMainCity();
                handled = true;
                break;
            // 合成物品查询
            case 154:
                if (GameContext.hero.isAutoFight()) {
                    GameContext.showMessage("此时无法对合成物品查询！", 1000);
                } else {
                    // The confirm flag is set before the craft scene is shown, so ShopCraftScene
                    // sees it when it opens at position 0.
                    ShopCraftScene.setConfirmPending(true);
                    GameContext.menuLayer.showAt(shopActions, 0);
                }
                break;
            case 155:
                GameContext.menuLayer.show(equipActions);
                break;
            case 156:
                GameContext.menuLayer.show(inventoryActions);
                break;
            case 160:
                // Commands 160 to 168 each pass a fixed feature id to openFeature. Only 162 has a
                // condition.
                GameContext.openFeature(2);
                break;
            case 161:
                GameContext.openFeature(7);
                break;
            case 162:
                // Base stat index 21 is compared with 40, so a value of 39 shows the message for
                // 3000 and 40 opens feature 4.
                if (GameContext.hero.getStats().getBaseStats()[21] < 40) /* 40级以下功能关闭 */{
                    GameContext.showMessage("请先达到40级！", 3000);
                    GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1,
                            GameEngine.getScreenHeight() >> 1, 33);
                } else {
                    GameContext.openFeature(4);
                }
                break;
            case 163:
                GameContext.openFeature(9);
                break;
            case 165:
                GameContext.openFeature(5);
                break;
            case 166:
                GameContext.openFeature(8);
                break;
            case 167:
                GameContext.openFeature(11);
                break;
            case 168:
                GameContext.openFeature(10);
                break;
            // 物品图鉴
            case 171:
                if (GameContext.hero.isAutoFight()) {
                    GameContext.showMessage("此时无法查看物品图鉴！", 1000);
                } else {
                    GameContext.menuLayer.show(illustrationActions);
                }
                break;
            // 大地图
            case 172:
                // With no hero the command is still handled, but nothing happens.
                if (GameContext.hero == null) {
                    handled = true;
                    break;
                }
                if (GameContext.hero.isAutoFight()) {
                    GameContext.showMessage("此时无法进入大地图！", 1000);
                }
                else if (GameContext.bossLayer != null) {
                    // The view is centred before entering, so the boss map opens on its current
                    // focus.
                    GameContext.bossLayer.centerView();
                    GameContext.bossLayer.enter();
                }
                handled = true;
                break;
            case 180:
                // Opens external menu 1 only when isPayEnabled(1) is true and featureOpen is
                // false, after setting the music player's skip flags.
                if (BaseForm.isPayEnabled(1) && !GameContext.featureOpen) {
                    GameContext.musicPlayer.setSkipFlags();
                    GameContext.openExternalMenu(1);
                }
                break;
            case 181: {
                // Music commands 181 to 183 stop any current track before starting the next. 181
                // and 182 pick another track id under the same condition as command 180.
                if (GameContext.musicPlayer.isPlaying()) {
                    GameContext.musicPlayer.stop();
                }
                int musicId2 = 0x29;
                if (BaseForm.isPayEnabled(1) && !GameContext.featureOpen) {
                    musicId2 = 9;
                }
                GameContext.musicPlayer.start(musicId2);
                break;
            }
            case 182: {
                if (GameContext.musicPlayer.isPlaying()) {
                    GameContext.musicPlayer.stop();
                }
                int musicId3 = 0x2C;
                if (BaseForm.isPayEnabled(1) && !GameContext.featureOpen) {
                    musicId3 = 18;
                }
                GameContext.musicPlayer.start(musicId3);
                break;
            }
            case 183:
                if (GameContext.musicPlayer.isPlaying()) {
                    GameContext.musicPlayer.stop();
                }
                GameContext.musicPlayer.start(0x14);
                break;
            case 200:
                // The whole event, not just cmd, is forwarded to the panel layer.
                GameContext.panelLayer.accept(ev);
                break;
            case 251:
                // cmd[1] is passed straight to the shop action handler.
                GameContext.handleShopAction(cmd[1]);
                break;
            // 兑换，消耗7个宝石（物品3068）
            case 252: {
                int rewardId = cmd[1];
                // The count is checked before removing, so stock never goes negative. Holding 9
                // leaves 2, and holding 6 fails with nothing taken.
                if (ItemStorage.countItem(3068) >= 7) {
                    ItemStorage.removeItemCount(3068, 7);
                    GameContext.handleShopAction(rewardId);
                } else {
                    GameContext.showMessage("兑换失败，宝石不足！", 1500);
                }
                break;
            }
        }
        return handled;
    }

    /**
     * 构建瓦片地图层。
     */
    private void buildTileLayers(int tileWidth, int tileHeight, int countSomething, int startLayer) {
        // Tile-based map path. Each group's layers read three files made from the layer's base
        // name plus suffixes 0, 1 and 2. Every slot up to countSomething is allocated first. A
        // group with no "LC" entry, or with a layer count of 0, gets no setTilemap call.
        GameContext.allocTilemaps(countSomething);
        String name0 = GameContext.getSuffix(0);
        String name1 = GameContext.getSuffix(1);
        String name2 = GameContext.getSuffix(2);
        // Declared outside the loop, so the suffix-0 data is read once, from the first layer
        // found, and reused for every layer of every group.
        byte[] sharedData = null;
        for (int i = 0; i < countSomething; ++i) {
            DataReader groupEntry;
            if ((groupEntry = (DataReader) GameContext.pendingTable.get("LC" + i)) != null) {
                int layers = groupEntry.getInt(0);
                int tileSize = groupEntry.getInt(1);
                int originX = groupEntry.getInt(2);
                int originY = groupEntry.getInt(3);
                if (layers > 0) {
                    Tileset ts = new Tileset();
                    int viewW = GameContext.spriteGroup.getWidth();
                    int viewH = GameContext.spriteGroup.getHeight();
                    ts.layerCount = layers;
                    // The Tileset is filled in by hand. Each per-layer array is sized by
                    // layerCount, and viewport holds the view size followed by shift, size and
                    // mask for the tiles.
                    ts.viewport = new int[10];
                    ts.layerState = new int[ts.layerCount][16];
                    ts.layerData = new byte[ts.layerCount][2][];
                    ts.layerImages = new Image[ts.layerCount][1];
                    ts.layerGraphics = new Graphics[ts.layerCount][1];
                    ts.layerRenderers = new Sprite2[ts.layerCount];
                    ts.offsetX = new int[ts.layerCount];
                    ts.offsetY = new int[ts.layerCount];
                    int[] params;
                    (params = ts.viewport)[0] = viewW;
                    params[1] = viewH;
                    int log2W = GameEngine.log2(tileSize);
                    int log2H = GameEngine.log2(tileSize);
                    if (1 << log2W != tileSize) {
                        new StringBuffer().append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile width").append(log2W);
                    }
                    if (1 << log2H != tileSize) {
                        new StringBuffer().append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile height").append(log2H);
                    }
                    // For tileSize 16, log2 gives 4, so params[3] = 4, params[2] = 16 and
                    // params[4] = 15. Height uses the same tileSize, so slots 5 to 7 repeat these
                    // values.
                    params[3] = log2W;
                    params[2] = 1 << log2W;
                    params[4] = params[2] - 1;
                    params[6] = log2H;
                    params[5] = 1 << log2H;
                    params[7] = params[5] - 1;
                    ts.initialized = true;
                    ts.setCameraPosition(originX, originY);
                    for (int layer = 0; layer < layers; ++layer) {
                        DataReader layerEntry;
                        // Layer entries are keyed "L" + group + layer, so group 1, layer 2 reads
                        // "L12". Field 0 is the sprite id and field 5 the base file name.
                        Sprite2 sprite = SpriteCache.getSprite((layerEntry = (DataReader) GameContext.pendingTable.get("L" + i + "" + layer)).getInt(0));
                        int lx = layerEntry.getInt(1);
                        int ly = layerEntry.getInt(2);
                        int lz = layerEntry.getInt(3);
                        String string = layerEntry.getString(5);
                        // 第一份数据在所有层之间共用
                        if (sharedData == null) {
                            sharedData = readStageData(string + name0);
                        }
                        // The main group (startLayer) gets null as its third data file. Every
                        // other group loads the suffix-2 file.
                        ts.loadLayer(layer, sharedData, readStageData(string + name1),
                                i == startLayer ? null : readStageData(string + name2),
                                sprite, lz, 16, 2, 2);
                        ts.setOffset(layer, lx, ly);
                    }
                    // The main group supplies the tile flags and, when a tile size was passed as
                    // negative, the camera size. ts is then set to null, so this group's tilemap
                    // slot gets null.
                    if (i == startLayer) {
                        GameContext.initTileFlags(ts, 0);
                        GameContext.fillTileFlags(ts, 0);
                        if (tileWidth < 0 || tileHeight < 0) {
                            if (tileWidth < 0) {
                                // initialized was set just above and layers > 0, so only the last
                                // branch can apply. The width is info[4] when info[0] and info[1]
                                // are both 1, and -1 otherwise.
                                int[] info = ts.layerState[0];
                                int width;
                                if (!ts.initialized) {
                                    width = -1;
                                } else if (ts.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerWidth: nLayer invalid : ").append(0);
                                    width = -1;
                                } else {
                                    width = info[0] == 1 && info[1] == 1 ? info[4] : -1;
                                }
                                tileWidth = width;
                            }
                            if (tileHeight < 0) {
                                // Same rule as the width: info[5] when info[0] and info[1] are
                                // both 1, otherwise -1.
                                int[] info = ts.layerState[0];
                                int height;
                                if (!ts.initialized) {
                                    height = -1;
                                } else if (ts.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerHeight: nLayer invalid : ").append(0);
                                    height = -1;
                                } else {
                                    height = info[0] == 1 && info[1] == 1 ? info[5] : -1;
                                }
                                tileHeight = height;
                            }
                            GameContext.setCameraPos(tileWidth, tileHeight);
                        }
                        ts.resetLayer(0, true);
                        ts = null;
                    }
                    GameContext.setTilemap(i, ts);
                }
            }
        }
    }

    /**
     * 创建一层图片地图
     * id 层id
     * imageId 图象ID
     * originX 原点x
     * originY 原点y
     * layerWidth 层宽
     * layerHeight 层高
     * viewX 视图宽，小于0时取屏幕宽
     * viewY 视图高，小于0时取屏幕高
     */
    public static void buildMapLayer(int id, int imageId, int originX, int originY, int layerWidth,
            int layerHeight, int viewX, int viewY) {
        // The old tilemap at id is disposed before the new one is stored, so that slot never holds
        // two.
        GameContext.disposeTilemap(id);
        Tileset tileset = new Tileset();
        if (viewX < 0) {
            viewX = GameEngine.getScreenWidth();
        }
        if (viewY < 0) {
            viewY = GameEngine.getScreenHeight();
        }
        // Makes a single-layer tileset with one image at offset 0,0. A view size passed as
        // negative is replaced by the screen size above.
        tileset.init(1, layerWidth, layerHeight, viewX, viewY);
        tileset.setCameraPosition(originX, originY);
        tileset.addLayer(0, ImageCache.loadImageById(imageId), 0, 0);
        GameContext.setTilemap(id, tileset);
    }

    private void loadLayoutConfig() {
        DataReader layoutEntry;
        // Reads the "INT" entry from pendingTable, so load step 21 must fill pendingTable first.
        // Fields 1 and 2 are tile width and height, 6 is the image-mode flag, 7 and 8 are the view
        // size, 9 is the group count and 10 is the main group.
        int tileWidth = (layoutEntry = (DataReader) GameContext.pendingTable.get("INT")).getInt(1);
        int tileHeight = layoutEntry.getInt(2);
        int imageMode = layoutEntry.getInt(6) != 0 ? 1 : 0;
        int viewWidth = layoutEntry.getInt(7);
        int viewHeight = layoutEntry.getInt(8);
        // A negative view size falls back to the screen, so -1 on a 176-pixel-wide screen gives
        // 176.
        if (viewWidth < 0) {
            viewWidth = GameEngine.getScreenWidth();
        }
        if (viewHeight < 0) {
            viewHeight = GameEngine.getScreenHeight();
        }
        GameContext.spriteGroup.setSize(viewWidth, viewHeight);
        int layerCount = layoutEntry.getInt(9);
        int mainLayer = layoutEntry.getInt(10);
        if (layerCount > 0) {
            // Image mode builds picture layers from the "IC" and "I" entries. Otherwise
            // buildTileLayers handles tile groups. Both paths return once the layers are built.
            if (imageMode != 0) {
                GameContext.setCameraPos(tileWidth, tileHeight);
                GameContext.allocTilemaps(layerCount);
                for (int group = 0; group < layerCount; ++group) {
                    DataReader groupEntry;
                    if ((groupEntry = (DataReader) GameContext.pendingTable.get("IC" + group)) != null) {
                        int imageCount = groupEntry.getInt(0);
                        int tileSize = groupEntry.getInt(1);
                        int originX = groupEntry.getInt(2);
                        int originY = groupEntry.getInt(3);
                        int width = groupEntry.getInt(4);
                        int height = groupEntry.getInt(5);
                        // A negative group size falls back to the camera values, read after
                        // setCameraPos above.
                        if (width < 0) {
                            width = GameContext.getCameraX();
                        }
                        if (height < 0) {
                            height = GameContext.getCameraY();
                        }
                        // The main group builds no tileset. It only sets the tile size and camera
                        // bounds, each rounded down to a tile multiple: with tileSize 16, originX
                        // 37 becomes 32 and width 250 becomes 240.
                        if (mainLayer == group) {
                            GameContext.setTileSize(tileSize);
                            int[] cameraBounds;
                            (cameraBounds = new int[4])[0] = originX / tileSize * tileSize;
                            cameraBounds[1] = originY / tileSize * tileSize;
                            cameraBounds[2] = width / tileSize * tileSize;
                            cameraBounds[3] = height / tileSize * tileSize;
                            GameContext.setCameraBounds(cameraBounds);
                        }
                        else if (imageCount > 0) {
                            Tileset tileset;
                            (tileset = new Tileset()).init(imageCount, width,
                                    height, GameContext.spriteGroup.getWidth(),
                                    GameContext.spriteGroup.getHeight());
                            tileset.setCameraPosition(originX, originY);
                            for (int layer = 0; layer < imageCount; ++layer) {
                                DataReader imageEntry;
                                // Image entries are keyed "I" + group + layer. Field 0 is the
                                // image id and fields 1 and 2 are its offset.
                                int imageId = (imageEntry = (DataReader) GameContext.pendingTable.get("I" + group + "" + layer)).getInt(0);
                                int x = imageEntry.getInt(1);
                                int y = imageEntry.getInt(2);
                                tileset.addLayer(layer, ImageCache.loadImageById(imageId), x, y);
                            }
                            GameContext.setTilemap(group, tileset);
                        }
                    }
                }
                return;
            }
            buildTileLayers(tileWidth, tileHeight, layerCount, mainLayer);
            return;
        }
        // With no layers, the camera size is set only when both tile sizes are positive.
        if (tileWidth > 0 && tileHeight > 0) {
            GameContext.setCameraPos(tileWidth, tileHeight);
        }
    }

    private void loadStage(String string) {
        new StringBuffer().append("加载的关卡：").append(string);
        byte[] stageData;
        // When the stage file is not found in the package, nothing is loaded and no records are
        // read.
        if ((stageData = readStageData(string)) == null) {
            return;
        }
        Hashtable hashtable = ConfigParser.loadTable("/obj.ini", 0, 0, "obj", "UTF-8");
        DataReader2 reader = new DataReader2(stageData);
        // Records are read one after another until the buffer ends. Each record starts with its
        // type byte, and its total length comes from obj.ini.
        while (reader.position < reader.buffer.length) {
            int start = reader.position;
            byte type = reader.readByte();
            // obj.ini 中记录每种对象的数据长度
            int size = ((int[]) hashtable.get(new Integer(type)))[0];
            SpriteActor actor = null;
            switch (type) {
                case 1: {
                    byte stageId = reader.readByte();
                    // The stage id byte is stored together with the current chapter id.
                    GameContext.setStageIds(GameContext.getChapterId(), stageId);
                    break;
                }
                case 2: {
                    int[] params;
                    (params = GameContext.teleportState)[0] = reader.readShort();
                    params[1] = reader.readShort();
                    params[2] = reader.readByte();
                    params[4] = reader.readShort();
                    new StringBuffer().append("需要杀敌：").append(params[1]).append(" 数量：").append(params[2]);
                    break;
                }
                // 主角
                case 3:
                    // The first stage creates the hero from the stream. Later stages read only
                    // layer, tileX and tileY, then move and restart the existing hero.
                    if (GameContext.hero == null) {
                        GameContext.hero = MainCharacter.load(reader);
                    }
                    else {
                        int layer = reader.readInt();
                        short tileX = reader.readShort();
                        short tileY = reader.readShort();
                        GameContext.hero.setTile(tileX, tileY);
                        GameContext.hero.start();
                        GameContext.hero.layer = layer;
                    }
                    actor = GameContext.hero;
                    break;
                case 4: {
                    Enemy monster;
                    actor = monster = Enemy.readFrom(reader);
                    // A record that produces no monster is not added to the monster list, but the
                    // null actor still goes on to cacheObject below.
                    if (monster != null) {
                        GameContext.addMonster(monster);
                    }
                    break;
                }
                case 5:
                    actor = PatrolSprite.load(reader);
                    break;
                case 7:
                    break;
                case 6:
                    actor = Decor.fromStream(reader);
                    break;
                case 9:
                    break;
                case 12: {
                    // the NPC list of the minimap and the task marks (HudWidget, TaskManager read it as NpcSprites)
                    NpcSprite npc;
                    actor = npc = NpcSprite.load(reader);
                    // NPCs are added as effect sprites only outside the opening stage.
                    if (!GameContext.isOpeningStage() && npc != null) {
                        GameContext.addEffectSprite(npc);
                    }
                    break;
                }
                case 20:
                    (GameContext.overlayPanel = GameMenu.fromStream(reader, true)).open();
                    break;
                case 21:
                    break;
                default:
                    new StringBuffer().append("invalid type: ").append(type).append("!");
                    break;
            }
            // Every record passes its actor here, which is null for the types that create none.
            zGlobal.cacheObject(actor);
            // Moves to the next record using the length from obj.ini, whatever the case actually
            // read. Unread fields, and types 7, 9, 21 and unknown types, are stepped over.
            reader.skip(start + size, 0);
        }
        hashtable.clear();
    }

    /** 从 layoutData 中按 p.ini 的序号取出一个文件的数据 */
    private static byte[] readStageData(String path) {
        // The first slash is skipped, so for "/a/b" the folder is "/a" and the key into that
        // folder's p.ini is "b". The path needs a slash after position 0, or substring throws.
        // Reads layoutData, which is set only during load steps 21 and 22.
        int index = path.indexOf("/", 1);
        String folder = path.substring(0, index);
        String[] entry;
        if ((entry = (String[]) ConfigParser.loadTable(folder + "/p.ini", 3, 3, "p",
                "UTF-8").get(path.substring(index + 1))) != null && entry.length > 0 && !entry[0].equals("")) {
            // 偏移表：2字节头之后每项为4字节小端的结束位置
            int pos = (Integer.parseInt(entry[0]) << 2) + 2;
            int end = (layoutData[pos] & 0xff) + (layoutData[pos + 1] << 8 & 0xffff)
                    + (layoutData[pos + 2] << 16 & 0xffffff) + (layoutData[pos + 3] << 24);
            int prevPos;
            int begin;
            // For n = 0, prevPos is -2, so the start is taken from the 2-byte header. A header
            // count of 3 gives (3 << 2) + 2 = 14, just past the table. For n > 0 the start is the
            // previous entry's end, at byte 4n - 2.
            if ((prevPos = ((pos >> 2) - 1 << 2) + 2) < 0) {
                begin = ((layoutData[0] & 0xff) + (layoutData[1] << 8 & 0xffff) << 2) + 2;
            } else {
                begin = (layoutData[prevPos] & 0xff) + (layoutData[prevPos + 1] << 8 & 0xffff)
                        + (layoutData[prevPos + 2] << 16 & 0xffffff) + (layoutData[prevPos + 3] << 24);
            }
            // The slice is copied into a new array, so callers don't hold a view into layoutData,
            // which is later cleared.
            byte[] result = new byte[end - begin];
            System.arraycopy(layoutData, begin, result, 0, result.length);
            return result;
        }
        return null;
    }

    protected final void handleState(int n) {
        switch (n) {
            case 17:
                return;
            case 18:
                // Step 18 only clears the engine's resumePending flag.
                GameEngine.resumePending = false;
                return;
            case 19: {
                // Tasks are indexed on every pass through step 19, whether or not a new game is
                // pending.
                TaskManager.indexTasks();
                String stagePath = GameContext.getChapterOption();
                // Consumes the flag from command 100, so the reset runs once. It creates a hero if
                // needed, clears its save, resets the boss-map save, loads the first stage's
                // object file, and returns before reaching the default step.
                if (levelPending) {
                    levelPending = false;
                    if (GameContext.hero == null) {
                        GameContext.hero = new MainCharacter();
                    }
                    GameContext.hero.clearSave();
                    GameContext.hero.init(0, 0);
                    GameContext.bossLayer.resetSave();
                    BattleActor.loadTimerConfig(0);
                    ItemSprite.loadCounts();
                    if (stagePath != null) {
                        loadStage(stagePath + GameContext.getSuffix(3));
                    }
                    return;
                }
                break;
            }
            // 加载文本
            case 20: {
                int chapterId;
                // Texts load only for a chapter id above 0. Otherwise step 20 ends without
                // loading.
                if ((chapterId = GameContext.getChapterId()) > 0) {
                    TextCache.loadTexts(chapterId);
                    return;
                }
                break;
            }
            case 21: {
                // Loads the scene table into pendingTable, where loadLayoutConfig, buildTileLayers
                // and step 22 find their entries. "LAYOUT" field 1 plus suffix 4 names a file
                // whose folder holds the p.p package.
                DataReader layoutEntry = (DataReader) (GameContext.pendingTable = ConfigParser.loadTable(
                        GameContext.sceneFile, 3, 4, "S", "UTF-8")).get("LAYOUT");
                String mapPath;
                int index = (mapPath = layoutEntry.getString(1) + GameContext.getSuffix(4)).indexOf("/", 1);
                String folder = mapPath.substring(0, index);
                layoutData = TilesetHelper.toBytes(folder + "/p.p");
                loadLayoutConfig();
                return;
            }
            case 22: {
                // Uses pendingTable from step 21. The script file is cut from the package and, if
                // present, loaded into the music player and registered for messages.
                DataReader layoutEntry = (DataReader) GameContext.pendingTable.get("LAYOUT");
                String string = layoutEntry.getString(1) + GameContext.getSuffix(4);
                byte[] scriptData;
                if ((scriptData = readStageData(string)) != null) {
                    GameContext.musicPlayer.load(scriptData);
                    MessageDispatcher.register(GameContext.musicPlayer);
                }
                // Objects are loaded from field 0 plus suffix 3. layoutData is released only after
                // this, since loadStage also reads from it.
                loadStage(layoutEntry.getString(0) + GameContext.getSuffix(3));
                layoutData = null;
                return;
            }
            default:
                // Any step number without its own case sets loadStep to 25.
                GameContext.loadStep = 25;
                break;
        }
    }
}
