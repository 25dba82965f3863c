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
import app.game.RecordKeys;
import core.OptionHandler;

public final class GameMain extends SpriteActor implements OptionHandler {

    private static boolean levelPending = false;

    private static BaseScreen2[] primaryActions = new BaseScreen2[] {
            new LevelInfoScreen(),
            new InventoryScreen(),
            new SkillTree(),
            new FriendPanel(),
            new TaskScreen()
    };

    private static BaseScreen2[] secondaryActions = new BaseScreen2[] {
            new TaskScreen()
    };

    public static BaseScreen2[] rowActions = new BaseScreen2[] {
            new ShopScreen()
    };

    public static BaseScreen2[] skillActions = new BaseScreen2[] {
            new ItemStoreScreen()
    };

    public static BaseScreen2[] shopActions = new BaseScreen2[] {
            new ShopCraftScene()
    };

    private static BaseScreen2[] equipActions = new BaseScreen2[] {
            new BagDepositScreen()
    };

    private static BaseScreen2[] inventoryActions = new BaseScreen2[] {
            new BagWithdrawScreen()
    };

    private static BaseScreen2[] illustrationActions = new BaseScreen2[] {
            new CollectionPanel()
    };

    /** 当前关卡资源包（p.p），开头为偏移表 */
    private static byte[] layoutData;

    public GameMain() {
        byte[] depth = { 1, 3 };
        data = depth;
        GameEvent.setFallback(this);
        Layers.register(this);
    }

    public final boolean handleOption(int n) {
        boolean processed = false;
        switch (n) {
            case 10:
                MainCharacter.debugFlagA = !MainCharacter.debugFlagA;
                processed = true;
                break;
            case 11:
                MainCharacter.debugFlagB = !MainCharacter.debugFlagB;
                processed = true;
                break;
            // 升5级
            case 12:
                SceneManager.hero.levelUp(5);
                processed = true;
                break;
            // 加1万金币
            case 13:
                SceneManager.hero.addGold(10000);
                processed = true;
                break;
        }
        return processed;
    }

    public final boolean accept(GameEvent ev) {
        switch (ev.getType()) {
            case 2: {
                GameEvent evt = ev;
                SpriteActor self = this;
                MusicPlayer musicCheck;
                if (SceneManager.musicPlayer.isPlaying() && !QteScreen.active4 &&
                    !(musicCheck = SceneManager.musicPlayer).locked) {
                    return true;
                }
                if (evt.getArgs() != null) {
                    switch (evt.getType()) {
                        case 2:
                            if (evt.getArgs()[0] != 0 && evt.getArgs().length > 1) {
                                int target = -1;
                                switch (evt.getArgs()[1]) {
                                    case 262144:
                                        if (SceneManager.hero != null) {
                                            SceneManager.hero.resetAttackState();
                                        }
                                        target = SceneManager.topHintId;
                                        break;
                                    case 524288:
                                        if (SceneManager.hero != null) {
                                            SceneManager.hero.resetAttackState();
                                        }
                                        target = SceneManager.bottomHintId;
                                        break;
                                }
                                MainCharacter hero;
                                switch (target) {
                                    case 11:
                                        SceneManager.menuLayer.showScreens(primaryActions);
                                        break;
                                    case 12:
                                        if ((hero = SceneManager.hero).moveFlag != 5) {
                                            int delay = 250;
                                            if (SceneManager.isFastMode()) {
                                                delay = 20;
                                            }
                                            SceneManager.setHudVisible(false);
                                            SceneManager.showToast(delay, self.ownerId);
                                        }
                                        break;
                                    case 13:
                                        if (SceneManager.musicPlayer.canSkip()) {
                                            SceneManager.clearPopupQueue();
                                            SceneManager.stopFlash();
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                    if (QteScreen.active4 && QteScreen.finished) {
                        SceneManager.battleLayer.stop();
                    }
                }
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
    private boolean handleScriptCommand(GameEvent ev) {
        int[] cmd;
        if ((cmd = ev.getArgs()) == null) {
            return false;
        }
        boolean handled = false;
        switch (cmd[0]) {
            // 存档
            case 96:
                if (SceneManager.hero.isAutoFight()) {
                    SceneManager.showMessage("此时无法存档！", 2000);
                } else {
                    SceneManager.hero.markDirty();
                    SceneManager.showMessage("存档成功！", 2000);
                    SceneManager.placeMessageBox(GameEngine.getScreenWidth() >> 1,
                            GameEngine.getScreenHeight() >> 1, 80, -1, 33);
                }
                handled = true;
                break;
            case 97:
                SceneManager.overlayPanel.open();
                break;
            // 删除存档
            case 98:
                SceneManager.hero.clearSave();
                handled = true;
                SceneManager.showMessage("删除存档成功！", 1000);
                SceneManager.placeMessageBox(GameEngine.getScreenWidth() >> 1,
                        GameEngine.getScreenHeight() >> 1, 120, -1, 33);
                SceneManager.npcLayer.reset();
                break;
            case 99:
                if (SceneManager.isOpeningStage()) {
                    handled = true;
                    SceneManager.npcLayer.begin();
                }
                break;
            // 新游戏
            case 100:
                if (SceneManager.isOpeningStage()) {
                    SceneManager.changeStage(21, 1, -1, -1, 0);
                    handled = true;
                    levelPending = true;
                    MainCharacter.needRefresh = true;
                }
                break;
            // 读取存档
            case 101:
                if (SceneManager.isOpeningStage()) {
                    if (!SceneManager.hasSave) {
                        SceneManager.showMessage("没有存档！请开始新游戏！", 1000);
                        SceneManager.placeMessage(
                                GameEngine.getScreenWidth() >> 1,
                                GameEngine.getScreenHeight() >> 1, 33);
                        SceneManager.overlayPanel.open();
                    } else {
                        MainCharacter.needRefresh = true;
                        StageState.reset(0);
                        if (SceneManager.hero != null) {
                            SceneManager.hero.loadSave();
                            SceneManager.hero.init(0, 0);
                            SceneManager.hero.start();
                        }
                        SceneManager.loadMainCityState();
                        SceneManager.loadChapterState();
                        FriendPanel.loadData();
                        AchievementSystem.reload();
                        MainCharacter.loadAchievements();
                        AchievementData.reset();
                        if (SceneManager.chapterSaveChapter > 0
                                && SceneManager.chapterSaveChapter <= 20) {
                            if (SceneManager.chapterSaveChapter != SceneManager.bossLayer.chapter) {
                                SceneManager.bossLayer.chapter = (byte)SceneManager.chapterSaveChapter;
                                SceneManager.bossLayer.loadChapter(SceneManager.bossLayer.chapter);
                            }
                            SceneManager.bossLayer.stage = (byte)SceneManager.chapterSaveStage;
                            SceneManager.bossLayer.setProgress(SceneManager.chapterSaveChapter,
                                    SceneManager.chapterSaveStage);
                        }
                        SceneManager.waitFrame(100);
                        SceneManager.changeStage(SceneManager.chapterSaveChapter,
                                SceneManager.chapterSaveStage, SceneManager.chapterSaveX,
                                SceneManager.chapterSaveY, SceneManager.chapterSaveDirection);
                        handled = true;
                    }
                }
                break;
            case 102: {
                String url = "http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID";
                try {
                    if (!url.equals("")) {
                        ((MIDlet)zGlobal.midlet).platformRequest(url);
                    }
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                handled = true;
                break;
            }
            case 103:
                SceneManager.tipLayer.open();
                handled = true;
                break;
            case 104: {
                ItemLayer itemLayer;
                (itemLayer = SceneManager.itemLayer).setStatus(16, true);
                GameEvent.dispatch(itemLayer);
                itemLayer.hintIds = SceneManager.getHintIds();
                SceneManager.setHintIcons(-1, 2, true);
                ItemLayer layer = itemLayer;
                itemLayer.textX = GameEngine.getScreenWidth() >> 1;
                layer.textY = GameEngine.getScreenHeight() >> 1;
                layer.boxWidth = GameEngine.getScreenWidth() >> 1;
                layer.lineGap = 15;
                layer.lines = SceneManager.uiFont.wrapText(layer.text,
                    GameEngine.getScreenWidth() - 40);
                handled = true;
                break;
            }
            case 105:
                GameEngine.requestExit();
                handled = true;
                break;
            case 106:
                SceneManager.menuLayer.close();
                handled = true;
                break;
            case 107:
                SceneManager.menuLayer.close();
                SceneManager.changeStage(0, 2, 0, 0, 0);
                handled = true;
                break;
            // 开启声音
            case 120:
                SceneManager.loaded = true;
                SoundManager.stop();
                SoundManager.play(0, -1);
                handled = true;
                break;
            // 关闭声音
            case 121:
                SceneManager.loaded = false;
                SoundManager.stop();
                handled = true;
                break;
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
                SceneManager.cutsceneBusy = false;
                int mode;
                if ((mode = cmd[1]) == 1) {
                    SceneManager.processPopupQueue();
                } else if (mode == 2) {
                    SceneManager.queuePopupRequest(new int[] {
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
                TextCache.textPools[1].clear();
                SceneManager.clearPopupQueue();
                break;
            case 134:
                SceneManager.setOverlay(cmd[1], cmd[2], cmd[3]);
                break;
            case 135:
                SceneManager.resetOverlay();
                break;
            case 136:
                TaskManager.setActorInfo(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7],
                        cmd[8]);
                break;
            case 137: {
                if (SceneManager.hero != null) {
                    SceneManager.hero.resetCombat();
                    SceneManager.hero.setStatus(64, true);
                }
                if (SceneManager.hudOverlay != null) {
                    SceneManager.hudOverlay.setStatus(16, false);
                }
                if (SceneManager.spriteGroup != null) {
                    SceneManager.spriteGroup.setStatus(64, true);
                }
                SceneManager.hideHints();
                TalkBubble.disableInput();
                SceneManager.resetOverlay();
                Effects.clear();
                break;
            }
            case 138:
                if (SceneManager.hero != null) {
                    SceneManager.hero.setStatus(64, false);
                    SceneManager.hero.resetCombat();
                }
                if (SceneManager.hudOverlay != null) {
                    SceneManager.hudOverlay.setStatus(16, true);
                }
                if (SceneManager.spriteGroup != null) {
                    SceneManager.spriteGroup.setStatus(64, false);
                }
                if (!BaseScreen2.screenActive && !GameMenu.active2) {
                    SceneManager.setHintIcons(11, 12, true);
                }
                TalkBubble.enableInput();
                break;
            case 139: {
                int screenId = cmd[1];
                int screenArg = cmd[2];
                switch (screenId) {
                    case 1:
                        SceneManager.menuLayer.showScreens(primaryActions);
                        break;
                    case 3:
                        SceneManager.menuLayer.showScreens(secondaryActions);
                        break;
                    case 5:
                        SceneManager.menuLayer.showScreensAt(rowActions, screenArg);
                        break;
                    case 7:
                        SceneManager.menuLayer.showScreens(skillActions);
                        break;
                    case 9:
                        SceneManager.menuLayer.showScreensAt(shopActions, screenArg);
                        break;
                    case 13:
                        SceneManager.objectLayer.open();
                        break;
                }
                break;
            }
            case 140:
                SceneManager.hero.applyScriptEffect(cmd[1]);
                break;
            case 141:
                TaskManager.setNpcBinding(cmd[1], cmd[2], cmd[3], cmd[4]);
                break;
            // 设置自动战斗状态
            case 145:
                SceneManager.hero.setAutoFight(cmd[1] == 1);
                break;
            case 150: {
                int feature = 3;
                if (Condition.isUnlocked(3)) {
                    if (SceneManager.featureOpen) {
                        SceneManager.openExternalMenu(feature);
                        if (SceneManager.popupPanel != null) {
                            SceneManager.popupPanel.close();
                        }
                    } else {
                        SceneManager.showMessage("此功能尚未开放！", 1000);
                        SceneManager.placeMessage(
                                GameEngine.getScreenWidth() >> 1,
                                GameEngine.getScreenHeight() >> 1, 33);
                    }
                } else {
                    if (SceneManager.popupPanel != null) {
                        SceneManager.popupPanel.close();
                    }
                    SceneManager.hero.openStatusPanel();
                }
                handled = true;
                break;
            }
            case 151:
                SceneManager.enterSavedStage();
                SceneManager.hero.prepareStage();
                SceneManager.hero.refreshHud();
                handled = true;
                break;
            case 152:
                SceneManager.loaded = true;
                SceneManager.enterMainCity();
                handled = true;
                break;
            case 153:
                SceneManager.loaded = false;
                SceneManager.enterMainCity();
                handled = true;
                break;
            // 合成物品查询
            case 154:
                if (SceneManager.hero.isAutoFight()) {
                    SceneManager.showMessage("此时无法对合成物品查询！", 1000);
                } else {
                    ShopCraftScene.setQueryMode(true);
                    SceneManager.menuLayer.showScreensAt(shopActions, 0);
                }
                break;
            case 155:
                SceneManager.menuLayer.showScreens(equipActions);
                break;
            case 156:
                SceneManager.menuLayer.showScreens(inventoryActions);
                break;
            case 160:
                SceneManager.tryOpenFeature(2);
                break;
            case 161:
                SceneManager.tryOpenFeature(7);
                break;
            case 162:
                if (SceneManager.hero.getData().getBaseStats()[21] < 40) /* 40级以下功能关闭 */{
                    SceneManager.showMessage("请先达到40级！", 3000);
                    SceneManager.placeMessage(GameEngine.getScreenWidth() >> 1,
                            GameEngine.getScreenHeight() >> 1, 33);
                } else {
                    SceneManager.tryOpenFeature(4);
                }
                break;
            case 163:
                SceneManager.tryOpenFeature(9);
                break;
            case 165:
                SceneManager.tryOpenFeature(5);
                break;
            case 166:
                SceneManager.tryOpenFeature(8);
                break;
            case 167:
                SceneManager.tryOpenFeature(11);
                break;
            case 168:
                SceneManager.tryOpenFeature(10);
                break;
            // 物品图鉴
            case 171:
                if (SceneManager.hero.isAutoFight()) {
                    SceneManager.showMessage("此时无法查看物品图鉴！", 1000);
                } else {
                    SceneManager.menuLayer.showScreens(illustrationActions);
                }
                break;
            // 大地图
            case 172:
                if (SceneManager.hero == null) {
                    handled = true;
                    break;
                }
                if (SceneManager.hero.isAutoFight()) {
                    SceneManager.showMessage("此时无法进入大地图！", 1000);
                }
                else if (SceneManager.bossLayer != null) {
                    SceneManager.bossLayer.prepare();
                    SceneManager.bossLayer.open();
                }
                handled = true;
                break;
            case 180:
                if (Condition.isUnlocked(1) && !SceneManager.featureOpen) {
                    SceneManager.musicPlayer.pause();
                    SceneManager.openExternalMenu(1);
                }
                break;
            case 181: {
                if (SceneManager.musicPlayer.isPlaying()) {
                    SceneManager.musicPlayer.stop();
                }
                int musicId2 = 0x29;
                if (Condition.isUnlocked(1) && !SceneManager.featureOpen) {
                    musicId2 = 9;
                }
                SceneManager.musicPlayer.play(musicId2);
                break;
            }
            case 182: {
                if (SceneManager.musicPlayer.isPlaying()) {
                    SceneManager.musicPlayer.stop();
                }
                int musicId3 = 0x2C;
                if (Condition.isUnlocked(1) && !SceneManager.featureOpen) {
                    musicId3 = 18;
                }
                SceneManager.musicPlayer.play(musicId3);
                break;
            }
            case 183:
                if (SceneManager.musicPlayer.isPlaying()) {
                    SceneManager.musicPlayer.stop();
                }
                SceneManager.musicPlayer.play(0x14);
                break;
            case 200:
                SceneManager.panelLayer.handleEvent(ev);
                break;
            case 251:
                SceneManager.redeem(cmd[1]);
                break;
            // 兑换，消耗7个宝石（物品3068）
            case 252: {
                int rewardId = cmd[1];
                if (ItemStorage.countItem(3068) >= 7) {
                    ItemStorage.removeItemCount(3068, 7);
                    SceneManager.redeem(rewardId);
                } else {
                    SceneManager.showMessage("兑换失败，宝石不足！", 1500);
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
        SceneManager.allocTilemaps(countSomething);
        String name0 = SceneManager.getSuffix(0);
        String name1 = SceneManager.getSuffix(1);
        String name2 = SceneManager.getSuffix(2);
        byte[] sharedData = null;
        for (int i = 0; i < countSomething; ++i) {
            DataReader groupEntry;
            if ((groupEntry = (DataReader) SceneManager.pendingTable.get("LC" + i)) != null) {
                int layers = groupEntry.getInt(0);
                int tileSize = groupEntry.getInt(1);
                int originX = groupEntry.getInt(2);
                int originY = groupEntry.getInt(3);
                if (layers > 0) {
                    Tileset ts = new Tileset();
                    int viewW = SceneManager.spriteGroup.getViewWidth();
                    int viewH = SceneManager.spriteGroup.getViewHeight();
                    ts.layerCount = layers;
                    ts.params = new int[10];
                    ts.layerInfo = new int[ts.layerCount][16];
                    ts.handle = new byte[ts.layerCount][2][];
                    ts.images = new Image[ts.layerCount][1];
                    ts.graphics = new Graphics[ts.layerCount][1];
                    ts.sprite = new Sprite2[ts.layerCount];
                    ts.inlineSpot = new int[ts.layerCount];
                    ts.layerPosY = new int[ts.layerCount];
                    int[] params;
                    (params = ts.params)[0] = viewW;
                    params[1] = viewH;
                    int log2W = GameEngine.log2(tileSize);
                    int log2H = GameEngine.log2(tileSize);
                    if (1 << log2W != tileSize) {
                        new StringBuffer().append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile width").append(log2W);
                    }
                    if (1 << log2H != tileSize) {
                        new StringBuffer().append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile height").append(log2H);
                    }
                    params[3] = log2W;
                    params[2] = 1 << log2W;
                    params[4] = params[2] - 1;
                    params[6] = log2H;
                    params[5] = 1 << log2H;
                    params[7] = params[5] - 1;
                    ts.tileShift = true;
                    ts.setOrigin(originX, originY);
                    for (int layer = 0; layer < layers; ++layer) {
                        DataReader layerEntry;
                        Sprite2 sprite = SpriteCache.loadSpriteById((layerEntry = (DataReader) SceneManager.pendingTable.get("L" + i + "" + layer)).getInt(0));
                        int lx = layerEntry.getInt(1);
                        int ly = layerEntry.getInt(2);
                        int lz = layerEntry.getInt(3);
                        String string = layerEntry.getString(5);
                        // 第一份数据在所有层之间共用
                        if (sharedData == null) {
                            sharedData = readStageData(string + name0);
                        }
                        ts.addLayer(layer, sharedData, readStageData(string + name1),
                                i == startLayer ? null : readStageData(string + name2),
                                sprite, lz, 16, 2, 2);
                        ts.setLayerSize(layer, lx, ly);
                    }
                    if (i == startLayer) {
                        SceneManager.setActiveTileset(ts, 0);
                        SceneManager.fillTileFlags(ts, 0);
                        if (tileWidth < 0 || tileHeight < 0) {
                            if (tileWidth < 0) {
                                int[] info = ts.layerInfo[0];
                                int width;
                                if (!ts.tileShift) {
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
                                int[] info = ts.layerInfo[0];
                                int height;
                                if (!ts.tileShift) {
                                    height = -1;
                                } else if (ts.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerHeight: nLayer invalid : ").append(0);
                                    height = -1;
                                } else {
                                    height = info[0] == 1 && info[1] == 1 ? info[5] : -1;
                                }
                                tileHeight = height;
                            }
                            SceneManager.setCameraPos(tileWidth, tileHeight);
                        }
                        ts.finish(0, true);
                        ts = null;
                    }
                    SceneManager.setTilemap(i, ts);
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
        SceneManager.disposeTilemap(id);
        Tileset tileset = new Tileset();
        if (viewX < 0) {
            viewX = GameEngine.getScreenWidth();
        }
        if (viewY < 0) {
            viewY = GameEngine.getScreenHeight();
        }
        tileset.setupTiles(1, layerWidth, layerHeight, viewX, viewY);
        tileset.setOrigin(originX, originY);
        tileset.addImageLayer(0, ImageCache.loadImageById(imageId), 0, 0);
        SceneManager.setTilemap(id, tileset);
    }

    private void loadLayoutConfig() {
        DataReader layoutEntry;
        int tileWidth = (layoutEntry = (DataReader) SceneManager.pendingTable.get("INT")).getInt(1);
        int tileHeight = layoutEntry.getInt(2);
        int imageMode = layoutEntry.getInt(6) != 0 ? 1 : 0;
        int viewWidth = layoutEntry.getInt(7);
        int viewHeight = layoutEntry.getInt(8);
        if (viewWidth < 0) {
            viewWidth = GameEngine.getScreenWidth();
        }
        if (viewHeight < 0) {
            viewHeight = GameEngine.getScreenHeight();
        }
        SceneManager.spriteGroup.setViewSize(viewWidth, viewHeight);
        int layerCount = layoutEntry.getInt(9);
        int mainLayer = layoutEntry.getInt(10);
        if (layerCount > 0) {
            if (imageMode != 0) {
                SceneManager.setCameraPos(tileWidth, tileHeight);
                SceneManager.allocTilemaps(layerCount);
                for (int group = 0; group < layerCount; ++group) {
                    DataReader groupEntry;
                    if ((groupEntry = (DataReader) SceneManager.pendingTable.get("IC" + group)) != null) {
                        int imageCount = groupEntry.getInt(0);
                        int tileSize = groupEntry.getInt(1);
                        int originX = groupEntry.getInt(2);
                        int originY = groupEntry.getInt(3);
                        int width = groupEntry.getInt(4);
                        int height = groupEntry.getInt(5);
                        if (width < 0) {
                            width = SceneManager.getCameraX();
                        }
                        if (height < 0) {
                            height = SceneManager.getCameraY();
                        }
                        if (mainLayer == group) {
                            SceneManager.setTileSize(tileSize);
                            int[] cameraBounds;
                            (cameraBounds = new int[4])[0] = originX / tileSize * tileSize;
                            cameraBounds[1] = originY / tileSize * tileSize;
                            cameraBounds[2] = width / tileSize * tileSize;
                            cameraBounds[3] = height / tileSize * tileSize;
                            SceneManager.setCameraBounds(cameraBounds);
                        }
                        else if (imageCount > 0) {
                            Tileset tileset;
                            (tileset = new Tileset()).setupTiles(imageCount, width,
                                    height, SceneManager.spriteGroup.getViewWidth(),
                                    SceneManager.spriteGroup.getViewHeight());
                            tileset.setOrigin(originX, originY);
                            for (int layer = 0; layer < imageCount; ++layer) {
                                DataReader imageEntry;
                                int imageId = (imageEntry = (DataReader) SceneManager.pendingTable.get("I" + group + "" + layer)).getInt(0);
                                int x = imageEntry.getInt(1);
                                int y = imageEntry.getInt(2);
                                tileset.addImageLayer(layer, ImageCache.loadImageById(imageId), x, y);
                            }
                            SceneManager.setTilemap(group, tileset);
                        }
                    }
                }
                return;
            }
            buildTileLayers(tileWidth, tileHeight, layerCount, mainLayer);
            return;
        }
        if (tileWidth > 0 && tileHeight > 0) {
            SceneManager.setCameraPos(tileWidth, tileHeight);
        }
    }

    private void loadStage(String string) {
        new StringBuffer().append("加载的关卡：").append(string);
        byte[] stageData;
        if ((stageData = readStageData(string)) == null) {
            return;
        }
        Hashtable hashtable = ConfigParser.loadTable("/obj.ini", 0, 0, "obj", "UTF-8");
        DataReader2 reader = new DataReader2(stageData);
        while (reader.position < reader.data.length) {
            int start = reader.position;
            byte type = reader.readByte();
            // obj.ini 中记录每种对象的数据长度
            int size = ((int[]) hashtable.get(new Integer(type)))[0];
            SpriteActor actor = null;
            switch (type) {
                case 1: {
                    byte stageId = reader.readByte();
                    SceneManager.setStageIds(SceneManager.getChapterId(), stageId);
                    break;
                }
                case 2: {
                    int[] params;
                    (params = SceneManager.teleportParams)[0] = reader.readShort();
                    params[1] = reader.readShort();
                    params[2] = reader.readByte();
                    params[4] = reader.readShort();
                    new StringBuffer().append("需要杀敌：").append(params[1]).append(" 数量：").append(params[2]);
                    break;
                }
                // 主角
                case 3:
                    if (SceneManager.hero == null) {
                        SceneManager.hero = MainCharacter.load(reader);
                    }
                    else {
                        int layer = reader.readInt();
                        short tileX = reader.readShort();
                        short tileY = reader.readShort();
                        SceneManager.hero.setTile(tileX, tileY);
                        SceneManager.hero.start();
                        SceneManager.hero.layer = layer;
                    }
                    actor = SceneManager.hero;
                    break;
                case 4: {
                    Monster monster;
                    actor = monster = Monster.readFrom(reader);
                    if (monster != null) {
                        SceneManager.addMonster(monster);
                    }
                    break;
                }
                case 5: {
                    PatrolSprite patrol;
                    actor = patrol = PatrolSprite.load(reader);
                    if (!SceneManager.isSafeZone() && patrol != null) {
                        SceneManager.addEffectSprite(patrol);
                    }
                    break;
                }
                case 7:
                    break;
                case 6:
                    actor = Decor.fromStream(reader);
                    break;
                case 9:
                    break;
                case 12:
                    actor = NpcSprite.load(reader);
                    break;
                case 20:
                    (SceneManager.overlayPanel = GameMenu.fromStream(reader, true)).open();
                    break;
                case 21:
                    break;
                default:
                    new StringBuffer().append("invalid type: ").append(type).append("!");
                    break;
            }
            zGlobal.track(actor);
            reader.skip(start + size, 0);
        }
        hashtable.clear();
    }

    /** 从 layoutData 中按 p.ini 的序号取出一个文件的数据 */
    private static byte[] readStageData(String path) {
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
            if ((prevPos = ((pos >> 2) - 1 << 2) + 2) < 0) {
                begin = (layoutData[0] + (layoutData[1] << 8) << 2) + 2;
            } else {
                begin = (layoutData[prevPos] & 0xff) + (layoutData[prevPos + 1] << 8 & 0xffff)
                        + (layoutData[prevPos + 2] << 16 & 0xffffff) + (layoutData[prevPos + 3] << 24);
            }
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
                GameEngine.keyWaiting = false;
                return;
            case 19: {
                TaskManager.indexTasks();
                String stagePath = SceneManager.getStagePath();
                if (levelPending) {
                    levelPending = false;
                    if (SceneManager.hero == null) {
                        SceneManager.hero = new MainCharacter();
                    }
                    SceneManager.hero.clearSave();
                    SceneManager.hero.init(0, 0);
                    SceneManager.bossLayer.resetProgress();
                    StageState.reset(0);
                    AchievementData.reset();
                    if (stagePath != null) {
                        loadStage(stagePath + SceneManager.getSuffix(3));
                    }
                    return;
                }
                break;
            }
            // 加载文本
            case 20: {
                int chapterId;
                if ((chapterId = SceneManager.getChapterId()) > 0) {
                    TextCache.loadTexts(chapterId);
                    return;
                }
                break;
            }
            case 21: {
                DataReader layoutEntry = (DataReader) (SceneManager.pendingTable = ConfigParser.loadTable(
                        SceneManager.stageIniPath, 3, 4, "S", "UTF-8")).get("LAYOUT");
                String mapPath;
                int index = (mapPath = layoutEntry.getString(1) + SceneManager.getSuffix(4)).indexOf("/", 1);
                String folder = mapPath.substring(0, index);
                layoutData = RecordKeys.readResource(folder + "/p.p");
                loadLayoutConfig();
                return;
            }
            case 22: {
                DataReader layoutEntry = (DataReader) SceneManager.pendingTable.get("LAYOUT");
                String string = layoutEntry.getString(1) + SceneManager.getSuffix(4);
                byte[] scriptData;
                if ((scriptData = readStageData(string)) != null) {
                    SceneManager.musicPlayer.load(scriptData);
                    GameEvent.dispatch(SceneManager.musicPlayer);
                }
                loadStage(layoutEntry.getString(0) + SceneManager.getSuffix(3));
                layoutData = null;
                return;
            }
            default:
                SceneManager.state = 25;
                break;
        }
    }
}
