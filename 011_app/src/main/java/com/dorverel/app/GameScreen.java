/*
 * Receives the game's messages and turns them into menu, dialog, save and scene changes, and it
 * also loads stage data. The constructor makes it the default handler for Message, so key input
 * (type 2) and action codes (type 3) reach handleEvent, which passes actions to handleAction keyed
 * on data[0]. onSceneEvent runs the load steps. Event 20 reads the stage ini, its music and its
 * object records through loadStage, and event 21 builds the background layers from the ini's INT
 * entry. State is shared through Game's static fields and levelLoadPending: action 100 sets the
 * flag, and event 18 clears it while loading the pending stage.
 */
package com.dorverel.app;

import com.dorverel.app.graphics.ByteReader;
import com.dorverel.app.graphics.CommandListener;
import com.dorverel.app.graphics.Font;
import com.dorverel.app.graphics.Graphics2;
import com.dorverel.app.graphics.IniLoader;
import com.dorverel.app.graphics.ItemEntry;
import com.dorverel.app.graphics.KeyEncoder;
import com.dorverel.app.graphics.Log;
import com.dorverel.app.graphics.TileLayer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends SpriteObject implements CommandListener {
    private static boolean levelLoadPending = false;   // set by a new game; scene event 18 then loads the pending stage

    /**
     * Each screen set is built once when the class loads, and the same instances are passed to
     * setScreens every time that set is opened.
     */
    private static BaseScreen[] itemSetA = new BaseScreen[]{new CharacterStatusView(), new ItemListScreen(), new ShopListScreen(), new TaskListScreen()};
    private static BaseScreen[] itemSetB = new BaseScreen[]{new TaskListScreen()};
    public static BaseScreen[] itemSetC = new BaseScreen[]{new ShopItemPanel()};
    public static BaseScreen[] itemSetD = new BaseScreen[]{new ItemSellPanel()};
    public static BaseScreen[] itemSetE = new BaseScreen[]{new SynthesisScreen()};
    private static BaseScreen[] itemSetF = new BaseScreen[]{new WarehouseMenu()};
    private static BaseScreen[] itemSetG = new BaseScreen[]{new BackpackMenu()};

    /**
     * The action list {1, 3} is set before the object registers with Message and Log, so it is in
     * place before any message can arrive.
     */
    public GameScreen() {
        actions = new int[]{1, 3};
        Message.setDefaultHandler(this);
        Log.register(this);
    }

    /**
     * Returns true only for commands 10 to 13; any other value falls through the switch and is
     * reported as unhandled.
     */
    public final boolean onCommand(int command) {
        boolean result = false;
        switch (command) {
            case 10:
                Hero.paused3 = !Hero.paused3;
                result = true;
                break;
            case 11:
                Hero.invulnerable2 = !Hero.invulnerable2;
                result = true;
                break;
            case 12:
                Game.hero.levelUp(5);
                result = true;
                break;
            case 13:
                Game.hero.addGold(10000);
                result = true;
                break;
        }
        return result;
    }

    /**
     * Type 2 carries key input, type 3 carries an action code, and type 4 is always consumed;
     * every other type is left unhandled.
     */
    public final boolean handleEvent(Message msg) {
        switch (msg.getType()) {
            case 2:
                // while music plays, key input is swallowed unless it is unlocked
                if (Game.music.isPlaying() && !GameState.inputUnlocked && !Game.music.stopped) {
                    return true;
                }

                // Key data is read as data[0], which must be non-zero, and data[1], a key value,
                // so messages without data skip all of this.
                if (msg.getData() != null) {
                    switch (msg.getType()) {
                        case 2:
                            if (msg.getData()[0] != 0) {
                                int keyAction = -1;
                                // Only the two values 262144 and 524288 are mapped, to
                                // Game.leftKeyCode and Game.rightKeyCode; any other key leaves
                                // keyAction at -1, and the switch below then does nothing.
                                switch (msg.getData()[1]) {
                                    case 262144:
                                        if (Game.hero != null) {
                                            Game.hero.onMenuExit();
                                        }

                                        keyAction = Game.leftKeyCode;
                                        break;
                                    case 524288:
                                        if (Game.hero != null) {
                                            Game.hero.onMenuExit();
                                        }

                                        keyAction = Game.rightKeyCode;
                                }

                                // keyAction is the code already configured in Game for that key.
                                // Code 11 opens the four-screen set, code 12 opens a dialog and
                                // code 13 resets the game.
                                switch (keyAction) {
                                    case 11:
                                        Game.screens.setScreens(itemSetA);
                                        break;
                                    case 12:
                                        // The dialog depends on the premium check. A premium game
                                        // opens dialog 20 and any other opens dialog 500, and both
                                        // are opened with this screen's handle.
                                        int dialogId = 20;
                                        if (!Game.isPremium()) {
                                            dialogId = 500;
                                        }

                                        Game.setBusy(false);
                                        Game.openDialog(dialogId, this.handle);
                                        break;
                                    case 13:
                                        // The reset happens only while Game.music reports looping;
                                        // otherwise code 13 is ignored.
                                        if (Game.music.isLooping()) {
                                            Game.reset();
                                        }
                                }
                            }
                            break;
                        default:
                    }

                    // This check runs after the key has been acted on, so the key both does its
                    // mapped action and ends the QTE.
                    if (GameState.inputUnlocked && GameState.qteExitOnKey) {
                        Game.qte.onExit();
                    }
                }
                // Key messages that got this far return false even when they opened a menu, so
                // other handlers still see the key.
                return false;
            case 3:
                return this.handleAction(msg);
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Dispatches on the action code in data[0], and later indexes into data[1..7] read arguments.
     * The return value is the local handled flag, and many cases (97, 130 to 168 except 150 to
     * 153, and 200) leave it false even when they act. For example, action 139 opens a screen set
     * yet still returns false.
     */
    private boolean handleAction(Message msg) {
        int[] data;
        if ((data = msg.getData()) == null) {
            return false;
        } else {
            boolean handled = false;
            switch (data[0]) {
                // In god mode saving is refused with a message. Otherwise the hero state is saved
                // and a confirmation plus an effect at the screen centre are shown.
                case 96:
                    if (Game.hero.isGodMode()) {
                        Game.showMessage("此时无法存档！", 1000);
                    } else {
                        Game.hero.saveState();
                        Game.showMessage("存档成功！", 1000);
                        // The shift halves the screen size, so on a 240 by 320 screen the effect
                        // spawns at (120, 160).
                        Game.spawnEffectAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 80, -1, 33);
                    }

                    handled = true;
                    break;
                case 97:
                    Game.menu.open();
                    break;
                // The save is deleted and the save menu cleared, and unlike 96 no god-mode check
                // comes first.
                case 98:
                    Game.hero.deleteSave();
                    handled = true;
                    Game.showMessage("删除存档成功！", 1000);
                    Game.spawnEffectAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 120, -1, 33);
                    Game.saveMenu.clear();
                    break;
                case 99:
                    if (Game.canAct()) {
                        handled = true;
                        Game.saveMenu.refresh();
                    }
                    break;
                // Starts over. A missing hero is created, its save deleted and entered at (0, 0);
                // an existing hero has its save deleted, is marked for reload, and supplies its
                // slot. Nothing happens unless Game.canAct() allows it.
                case 100:
                    if (Game.canAct()) {
                        int slot = 0;
                        if (Game.hero == null) {
                            (Game.hero = new Hero()).deleteSave();
                            Game.hero.enter(0, 0);
                        } else {
                            Game.hero.deleteSave();
                            Game.hero.markReload();
                            slot = Game.hero.getSlot();
                        }

                        // The stats table is loaded for the slot chosen above, 0 for a new hero,
                        // before the scene change to 26 is requested.
                        BattleUnit.loadStatsTable(slot);
                        Game.changeScene(26, 1, -1, -1, 0);
                        handled = true;
                        // This flag makes scene event 18 load the pending stage file. Action 101
                        // leaves it unset, so that path does not reload the stage that way.
                        GameScreen.levelLoadPending = true;
                        Hero.pendingReset = true;
                    }
                    break;
                // Same as 100 but without deleting the save. It goes to scene 1, and a missing
                // hero just means slot 0.
                case 101:
                    if (Game.canAct()) {
                        int reloadSlot = 0;
                        if (Game.hero != null) {
                            Game.hero.markReload();
                            reloadSlot = Game.hero.getSlot();
                        }

                        BattleUnit.loadStatsTable(reloadSlot);
                        Game.changeScene(1, 1, -1, -1, 0);
                        Hero.pendingReset = true;
                        handled = true;
                    }
                    break;
                case 102:
                    handled = true;
                    break;
                case 103:
                    Game.helpPanel.open();
                    handled = true;
                    break;
                case 104:
                    // The indicator is flagged and posted first, and its fields are then filled
                    // in. Position and centre are set to half the screen size, and its text is
                    // wrapped to the screen width minus 40, so a 240-wide screen wraps at 200
                    // pixels.
                    Indicator indicator;
                    (indicator = Game.indicator).setState(16, true);
                    Message.post(indicator);
                    indicator.now = Game.nowTick();
                    Game.openPanel(-1, 2, true);
                    indicator.posX = Graphics2.getWidth() >> 1;
                    indicator.posY = Graphics2.getHeight() >> 1;
                    indicator.centerX = Graphics2.getWidth() >> 1;
                    indicator.size = 15;
                    indicator.text = Game.textLayout.wrap(indicator.textId, Graphics2.getWidth() - 40);
                    handled = true;
                    break;
                case 105:
                    Graphics2.resetInput();
                    handled = true;
                    break;
                case 106:
                    Game.screens.clear();
                    handled = true;
                    break;
                // Before returning to scene 0 a god-mode hero only has the mode switched off,
                // while any other hero is saved.
                case 107:
                    Game.screens.clear();
                    if (Game.hero.isGodMode()) {
                        Game.hero.setGodMode(false);
                    } else {
                        Game.hero.saveState();
                    }

                    Game.changeScene(0, 2, 0, 0, 0);
                    handled = true;
                    break;
                // 120 mutes and then restarts sound with play(0, -1), and 121 unmutes and only
                // stops sound. Actions 152 and 153 change the same flag through
                // Game.refreshMusic() instead.
                case 120:
                    Game.musicMuted = true;
                    SoundManager.stop();
                    SoundManager.play(0, -1);
                    handled = true;
                    break;
                case 121:
                    Game.musicMuted = false;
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
                // The HUD is always hidden. data[1] then picks mode 1, which closes everything, or
                // mode 2, which spawns an effect from data[2..5] with a trailing 1, so mode 2
                // needs at least six data values.
                case 130:
                    Game.hudVisible = false;
                    int mode;
                    if ((mode = data[1]) == 1) {
                        Game.closeAll();
                    } else if (mode == 2) {
                        Game.spawnEffect(new int[]{data[2], data[3], data[4], data[5], 1});
                    }
                    break;
                case 131:
                    Game.reset();
                    break;
                case 134:
                    Game.showMenu(data[1], data[2], data[3]);
                    break;
                case 135:
                    Game.refreshView();
                    break;
                case 136:
                    // All seven arguments come from data[1..7], so this action needs eight data
                    // values.
                    TaskManager.setActorInfo(data[1], data[2], data[3], data[4], data[5], data[6], data[7]);
                    break;
                // Undoes 138. It enables flag 64 on hero and stage, disables flag 16 on the
                // overlay, cancels pending actions and turns talk input off. The hero's action is
                // reset before its flag is set, and each object is skipped when null.
                case 137:
                    if (Game.hero != null) {
                        Game.hero.resetAction();
                        Game.hero.setEnabled(64, true);
                    }

                    if (Game.overlay != null) {
                        Game.overlay.setEnabled(16, false);
                    }

                    if (Game.stage != null) {
                        Game.stage.setEnabled(64, true);
                    }

                    Game.cancelActions();
                    TalkWindow.disableInput();
                    Game.refreshView();
                    EffectSpawner.reset();
                    break;
                // Opposite of 137. Flag 64 is cleared on hero and stage and flag 16 set on the
                // overlay, and talk input is turned on.
                case 138:
                    if (Game.hero != null) {
                        Game.hero.setEnabled(64, false);
                        Game.hero.resetAction();
                    }

                    if (Game.overlay != null) {
                        Game.overlay.setEnabled(16, true);
                    }

                    if (Game.stage != null) {
                        Game.stage.setEnabled(64, false);
                    }

                    // The panel (11, 12) is opened only when BaseScreen.demo is false.
                    if (!BaseScreen.demo) {
                        Game.openPanel(11, 12, true);
                    }

                    TalkWindow.enableInput();
                    break;
                // data[1] names the screen set, and data[2] is used as a start page only by sets 5
                // and 9. Ids not listed here, such as 2, do nothing.
                case 139:
                    int setId = data[1];
                    int page = data[2];
                    switch (setId) {
                        case 1:
                            Game.screens.setScreens(itemSetA);
                            break;
                        case 3:
                            Game.screens.setScreens(itemSetB);
                            break;
                        case 5:
                            Game.screens.setScreens(itemSetC, page);
                            break;
                        case 7:
                            Game.screens.setScreens(itemSetD);
                            break;
                        case 9:
                            Game.screens.setScreens(itemSetE, page);
                            break;
                        case 13:
                            Game.sidePanel.open();
                    }
                    break;
                case 140:
                    Game.hero.setSlot(data[1]);
                    break;
                // A purchase here costs 10000 gold. With 12000 gold the hero keeps 2000 and tryBuy
                // gets true as its last argument; with 9000 nothing is spent, tryBuy gets false
                // and a failure message is shown.
                case 141:
                    int itemId = data[1];
                    if (Game.hero.getGold() >= 10000) {
                        Game.hero.spendGold(10000);
                        Game.tryBuy(itemId, true, true);
                    } else {
                        Game.tryBuy(itemId, true, false);
                        Game.showMessage("购买失败，金币不足！", 1500);
                    }
                    break;
                case 142:
                    Game.tryBuy(data[1], true, false);
                    break;
                // Checks run in order: god mode refuses, then requirement 5 together with
                // Game.unlocked decides between the forge path and the not-open message. The forge
                // path opens dialog 131 if the forge is unlocked and otherwise unlocks feature 5.
                case 144:
                    if (Game.hero.isGodMode()) {
                        Game.showMessage("此时无法装备中转！", 1000);
                        break;
                    }

                    if (Requirement.check(5) && Game.unlocked) {
                        if (Game.forgeUnlocked) {
                            Game.openDialog(131, Game.gameScreen.handle);
                        } else {
                            Game.openFeature(5);
                        }
                    } else {
                        Game.showMessage("此功能尚未开放！", 1000);
                        Game.showPrompt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                    }
                    break;
                case 145:
                    Game.hero.setGodMode(data[1] == 1);
                    break;
                // If requirement 4 passes, Game.unlocked decides between opening feature 4 and
                // closing the NPC menu, or showing the not-open message. If it fails, the NPC menu
                // is closed and the hero's stats are refreshed.
                case 150:
                    if (Requirement.check(4)) {
                        if (Game.unlocked) {
                            Game.openFeature(4);
                            if (Game.npcMenu != null) {
                                Game.npcMenu.close();
                            }
                        } else {
                            Game.showMessage("此功能尚未开放！", 1000);
                            Game.showPrompt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                        }
                    } else {
                        if (Game.npcMenu != null) {
                            Game.npcMenu.close();
                        }

                        Game.hero.refreshStats();
                    }

                    // Reported as handled on every branch above.
                    handled = true;
                    break;
                case 151:
                    Game.clearAll();
                    Game.hero.resetStatus();
                    Game.hero.drainMana();
                    handled = true;
                    break;
                case 152:
                    Game.musicMuted = true;
                    Game.refreshMusic();
                    handled = true;
                    break;
                case 153:
                    Game.musicMuted = false;
                    Game.refreshMusic();
                    handled = true;
                    break;
                // queryOnly is set before the synthesis set opens at page 0, so the screen already
                // sees query mode when it starts.
                case 154:
                    if (Game.hero.isGodMode()) {
                        Game.showMessage("此时无法对合成物品查询！", 1000);
                    } else {
                        SynthesisScreen.queryOnly = true;
                        Game.screens.setScreens(itemSetE, 0);
                    }
                    break;
                case 155:
                    Game.screens.setScreens(itemSetF);
                    break;
                case 156:
                    Game.screens.setScreens(itemSetG);
                    break;
                // Codes 160 to 168 each map to one fixed Game.selectMenu id, for example 163 to
                // menu 10.
                case 160:
                    Game.selectMenu(2);
                    break;
                case 161:
                    Game.selectMenu(8);
                    break;
                // Menu 6 opens only while Game.skillActive is false; otherwise a message and a
                // prompt at the screen centre are shown.
                case 162:
                    if (!Game.skillActive) {
                        Game.selectMenu(6);
                    } else {
                        Game.showMessage("此功能已经激活！", 1000);
                        Game.showPrompt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                    }
                    break;
                case 163:
                    Game.selectMenu(10);
                    break;
                case 164:
                    Game.selectMenu(12);
                    break;
                case 165:
                    Game.selectMenu(13);
                    break;
                case 166:
                    Game.selectMenu(9);
                    break;
                case 167:
                    Game.selectMenu(5);
                    break;
                case 168:
                    Game.selectMenu(11);
                    break;
                case 180:
                    Game.taskMenu.open();
                    handled = true;
                    break;
                // The message is forwarded whole, but handled stays false, so this action always
                // returns false whatever the forwarded handler returns.
                case 200:
                    Game.eventHandler.handleEvent(msg);
                    break;
                case 250:
                    String url = "";

                    try {
                        ((MIDlet) JYWrapper.midlet).platformRequest(url);
                    } catch (Exception e) {
                    }
            }

            // Codes with no case, such as 110, return false as well.
            return handled;
        }
    }

    /**
     * Builds one tile layer per "LC" ini entry with a positive column count. Each entry's
     * sub-layers come from "L" entries, and every sub-layer gets three resources named by its
     * prefix plus the texts 0, 1 and 2. The layer at activeLayer goes to the draw and overlay
     * lists instead of its slot. scrollX and scrollY are the viewport size from the INT entry; a
     * negative value is replaced by the size the active layer reports.
     */
    private static void loadTileLayers(int scrollX, int scrollY, int layerCount, int activeLayer) {
        Game.allocLayers(layerCount);
        String format = Game.getText(0);
        String imgFmt = Game.getText(1);
        String collision = Game.getText(2);

        for (int i = 0; i < layerCount; ++i) {
            ItemEntry entry;
            // An "LC" entry holds the sub-layer count, tile size and position at indexes 0 to 3.
            // Indexes with no entry, or with count 0, leave their slot untouched.
            if ((entry = (ItemEntry) Game.iniTable.get("LC" + i)) != null) {
                int cols = entry.getInt(0);
                int tileSize = entry.getInt(1);
                int posX = entry.getInt(2);
                int posY = entry.getInt(3);
                if (cols > 0) {
                    TileLayer layer = new TileLayer();
                    int mapW = Game.stage.getWidth();
                    int mapH = Game.stage.getHeight();
                    // All per-sub-layer arrays are sized from cols, so every index j below must be
                    // less than cols.
                    layer.layerCount = cols;
                    layer.tileInfo = new int[10];
                    layer.layerInfo = new int[layer.layerCount][16];
                    layer.layerData = new byte[layer.layerCount][2][];
                    layer.layerImages = new Image[layer.layerCount][1];
                    layer.layerGraphics = new Graphics[layer.layerCount][1];
                    layer.layerSprites = new Font[layer.layerCount];
                    layer.layerOffsetX = new int[layer.layerCount];
                    layer.layerOffsetY = new int[layer.layerCount];
                    int[] size;
                    (size = layer.tileInfo)[0] = mapW;
                    size[1] = mapH;
                    int shiftX = Graphics2.shiftFor(tileSize);
                    int shiftY = Graphics2.shiftFor(tileSize);
                    if (1 << shiftX != tileSize) {
                        new StringBuffer().append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile width").append(shiftX);
                    }

                    if (1 << shiftY != tileSize) {
                        new StringBuffer().append("Tileset_Init. using zJYLibConfig.tileset_UseTileShift with non power of 2 tile height").append(shiftY);
                    }

                    // Width and height use the same tile size. For tileSize 16 the shift is 4,
                    // giving size 16 and mask 15 in both [2..4] and [5..7]. The stored size is 1
                    // << shift, so it matches tileSize only when tileSize is a power of two.
                    size[3] = shiftX;
                    size[2] = 1 << shiftX;
                    size[4] = size[2] - 1;
                    size[6] = shiftY;
                    size[5] = 1 << shiftY;
                    size[7] = size[5] - 1;
                    layer.initialized = true;
                    layer.setPosition(posX, posY);

                    for (int j = 0; j < cols; ++j) {
                        // Keys join the layer and sub-layer indexes as text, so layer 1, sub-layer
                        // 2 reads "L12". The entry gives the sprite id, the offsets, the tile
                        // width and the resource prefix at index 5.
                        ItemEntry part = (ItemEntry) Game.iniTable.get("L" + i + "" + j);
                        Font sprite = SpriteCache.getSprite(part.getInt(0));
                        int offsetX = part.getInt(1);
                        int offsetY = part.getInt(2);
                        int tileW = part.getInt(3);
                        String prefix = part.getString(5);
                        layer.setLayerData(j, KeyEncoder.readResource(prefix + format), KeyEncoder.readResource(prefix + imgFmt), KeyEncoder.readResource(prefix + collision), sprite, tileW, 16, 2, 2);
                        layer.setLayerOffset(j, offsetX, offsetY);
                    }

                    // The active layer is registered at position 0 in both lists.
                    if (i == activeLayer) {
                        Game.addLayer(layer, 0);
                        Game.addOverlay(layer, 0);
                        // A viewport is set here only when at least one given size is negative,
                        // and only the negative one is replaced.
                        if (scrollX < 0 || scrollY < 0) {
                            if (scrollX < 0) {
                                int[] info = layer.layerInfo[0];
                                int width;
                                if (!layer.initialized) {
                                    width = -1;
                                } else if (layer.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerWidth: nLayer invalid : ").append(0);
                                    width = -1;
                                } else {
                                    // A size is taken from layerInfo[0] indexes 4 and 5 only when
                                    // both [0] and [1] are 1; otherwise the result is -1.
                                    width = info[0] == 1 && info[1] == 1 ? info[4] : -1;
                                }

                                scrollX = width;
                            }

                            if (scrollY < 0) {
                                int[] info = layer.layerInfo[0];
                                int height;
                                if (!layer.initialized) {
                                    height = -1;
                                } else if (layer.layerCount <= 0) {
                                    new StringBuffer().append("Tileset_GetLayerHeight: nLayer invalid : ").append(0);
                                    height = -1;
                                } else {
                                    height = info[0] == 1 && info[1] == 1 ? info[5] : -1;
                                }

                                scrollY = height;
                            }

                            Game.setViewport(scrollX, scrollY);
                        }

                        layer.setLoop(0, true);
                        // Clearing the reference makes the setLayer call below store null in slot
                        // i, so the active layer is reachable only through the lists it was added
                        // to.
                        layer = null;
                    }

                    Game.setLayer(i, layer);
                }
            }
        }

    }

    /**
     * Replaces slot layerIndex with a one-image layer. A negative width or height falls back to
     * the screen size, so createTileLayer(2, 7, 0, 0, 100, 80, -1, -1) on a 240 by 320 screen
     * makes a 240 by 320 layer.
     */
    public static void createTileLayer(int layerIndex, int imageId, int posX, int posY, int areaW, int areaH, int width, int height) {
        Game.clearLayer(layerIndex);
        TileLayer layer = new TileLayer();
        if (width < 0) {
            width = Graphics2.getWidth();
        }

        if (height < 0) {
            height = Graphics2.getHeight();
        }

        layer.init(1, areaW, areaH, width, height);
        layer.setPosition(posX, posY);
        layer.setLayerImage(0, ImageCache.loadById(imageId), 0, 0);
        Game.setLayer(layerIndex, layer);
    }

    /**
     * Reads the ini table that scene event 20 loads, so event 20 must have run first. INT indexes
     * 1 and 2 give the viewport, 6 chooses image layers over tile layers, 7 and 8 give the stage
     * size, 9 the layer count and 10 the camera layer.
     */
    private void loadIntLayout() {
        Game.iniTable.get("STR");
        ItemEntry layout = (ItemEntry) Game.iniTable.get("INT");
        int viewW = layout.getInt(1);
        int viewH = layout.getInt(2);
        boolean imageLayers = layout.getInt(6) != 0;
        int stageW = layout.getInt(7);
        int stageH = layout.getInt(8);
        if (stageW < 0) {
            stageW = Graphics2.getWidth();
        }

        if (stageH < 0) {
            stageH = Graphics2.getHeight();
        }

        // The stage is sized before any layer is built, because both layer paths read Game.stage's
        // width and height.
        Game.stage.setSize(stageW, stageH);
        int layerCount = layout.getInt(9);
        int cameraLayer = layout.getInt(10);
        if (layerCount > 0) {
            if (imageLayers) {
                Game.setViewport(viewW, viewH);
                Game.allocLayers(layerCount);

                for (int i = 0; i < layerCount; ++i) {
                    ItemEntry entry;
                    if ((entry = (ItemEntry) Game.iniTable.get("IC" + i)) != null) {
                        int count = entry.getInt(0);
                        int tile = entry.getInt(1);
                        int posX = entry.getInt(2);
                        int posY = entry.getInt(3);
                        int areaW = entry.getInt(4);
                        int areaH = entry.getInt(5);
                        if (areaW < 0) {
                            areaW = Game.getTileWidth();
                        }

                        if (areaH < 0) {
                            areaH = Game.getTileHeight();
                        }

                        if (cameraLayer == i) {
                            // this entry only describes the camera area, snapped to the tile grid
                            Game.setTileSize(tile);
                            int[] camera;
                            (camera = new int[4])[0] = posX / tile * tile;
                            camera[1] = posY / tile * tile;
                            camera[2] = areaW / tile * tile;
                            camera[3] = areaH / tile * tile;
                            Game.setCamera(camera);
                        } else if (count > 0) {
                            TileLayer layer;
                            (layer = new TileLayer()).init(count, areaW, areaH, Game.stage.getWidth(), Game.stage.getHeight());
                            layer.setPosition(posX, posY);

                            for (int j = 0; j < count; ++j) {
                                ItemEntry part;
                                int imageId = (part = (ItemEntry) Game.iniTable.get("I" + i + "" + j)).getInt(0);
                                int offsetX = part.getInt(1);
                                int offsetY = part.getInt(2);
                                layer.setLayerImage(j, ImageCache.loadById(imageId), offsetX, offsetY);
                            }

                            Game.setLayer(i, layer);
                        }
                    }
                }
                // On the image path the viewport is set once up front, even when it is negative.
                return;
            }
            loadTileLayers(viewW, viewH, layerCount, cameraLayer);
            return;
        }

        // With no layers the viewport changes only when both sizes are positive.
        if (viewW > 0 && viewH > 0) {
            Game.setViewport(viewW, viewH);
        }

    }

    /**
     * Reads a stage as a run of records, each starting with a type byte. The type is looked up in
     * the obj.ini table, whose int[] value holds the record size at index 0.
     */
    private static void loadStage(String path) {
        new StringBuffer().append("加载的关卡：").append(path);
        byte[] data;
        // A stage resource that cannot be read is silently skipped.
        if ((data = KeyEncoder.readResource(path)) == null) {
            return;
        } else {
            if (Game.objTable == null) {
                Game.objTable = IniLoader.load("/obj.ini", 0, 0, "obj", "UTF-8");
            }

            ByteReader reader = new ByteReader(data);

            // each record starts with its type byte; obj.ini gives the record size per type
            while (reader.pos < reader.data.length) {
                // After a record is handled the reader seeks to its start plus its size. That size
                // covers the type byte, so any bytes a reader leaves unread are skipped. Types 7,
                // 9 and 21 are skipped this way: a type-7 record at 10 of size 6 moves the reader
                // to 16.
                int start = reader.pos;
                byte type = reader.readByte();
                int recordSize = ((int[]) Game.objTable.get(new Integer(type)))[0];
                SpriteObject obj = null;
                switch (type) {
                    case 1:
                        byte flagValue = reader.readByte();
                        Game.setFlag(Game.flagIndex(), flagValue);
                        break;
                    case 2:
                        int[] kill;
                        (kill = Game.killInfo)[0] = reader.readShort();
                        kill[1] = reader.readShort();
                        kill[2] = reader.readByte();
                        kill[4] = reader.readShort();
                        new StringBuffer().append("需要杀敌：").append(kill[1]).append(" 数量：").append(kill[2]);
                        break;
                    case 3:
                        // With no hero yet the record builds one. Otherwise it is read as an int
                        // layer id and two shorts, which move and reactivate the existing hero.
                        if (Game.hero == null) {
                            Game.hero = Hero.readFrom(reader);
                        } else {
                            int layerId = reader.readInt();
                            short x = reader.readShort();
                            short y = reader.readShort();
                            Game.hero.setPos(x, y);
                            Game.hero.activate();
                            Game.hero.layerId = layerId;
                        }

                        obj = Game.hero;
                        break;
                    case 4:
                        Enemy enemy;
                        obj = enemy = Enemy.fromStream(reader);
                        if (enemy != null) {
                            Game.addEnemy(enemy);
                        }
                        break;
                    case 5:
                        StageNpc npc;
                        obj = npc = StageNpc.load(reader);
                        // An NPC is added only while Game has none, so only the first readable NPC
                        // record of a stage is added.
                        if (!Game.hasNpc() && npc != null) {
                            Game.addNpc(npc);
                        }
                        break;
                    case 6:
                        obj = Scene.load(reader);
                        break;
                    case 7:
                    case 9:
                    case 21:
                        break;
                    case 20:
                        (Game.menu = MenuScreen.readFrom(reader, true)).open();
                        break;
                    default:
                        new StringBuffer().append("invalid type: ").append(type).append("!");
                }

                // Release is called for every record, with obj null for types other than 3 to 6.
                zGlobal.release(obj);
                reader.seek(start + recordSize, 0);
            }

            // The table is dropped after each stage and loaded again the next time.
            Game.objTable = null;
        }
    }

    /**
     * Events 16 and 19 do nothing, and any event not listed sets Game.nextScene to 25.
     */
    protected final void onSceneEvent(int event) {
        switch (event) {
            case 16:
                break;
            case 17:
                Graphics2.inputLocked = false;
                break;
            case 18:
                TaskManager.rebuildIndexes();
                String pendingStage;
                // The flag is cleared before loading, and nothing loads unless both a pending
                // stage name and the flag are present. TaskManager indexes are rebuilt either way.
                if ((pendingStage = Game.getPendingStage()) != null && levelLoadPending) {
                    levelLoadPending = false;
                    loadStage(pendingStage + Game.getText(3));
                }
                break;
            case 19:
                break;
            case 20:
                // Reads LAYOUT from the stage ini: string 0 is the stage name and string 1 the
                // music name, each completed by a text suffix (3 for the stage, 4 for music).
                Game.iniTable = IniLoader.load(Game.stageIni, 3, 4, "S", "UTF-8");
                Game.layoutEntry = (ItemEntry) Game.iniTable.get("LAYOUT");
                byte[] musicData;
                // Music is loaded and posted only when its resource exists, and the stage is
                // loaded in either case.
                if ((musicData = KeyEncoder.readResource(Game.layoutEntry.getString(1) + Game.getText(4))) != null) {
                    Game.music.load(musicData);
                    Message.post(Game.music);
                }

                loadStage(Game.layoutEntry.getString(0) + Game.getText(3));
                break;
            case 21:
                // Runs only on event 21 and relies on the table read by event 20.
                loadIntLayout();
                break;
            default:
                Game.nextScene = 25;
        }

    }
}
