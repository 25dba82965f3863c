/*
 * Drives the game's menu screen: it loads every menu definition from the config "MENU" section
 * into a static table, builds the items of one chosen menu, paints it in one of three layouts or
 * as a full-screen info, text or help page, and turns key presses into actions. showMenu looks up
 * a definition, runs loadMenu on the GameScreen.player instance and pushes that instance onto the
 * InputEvent screen stack. On confirm, accept usually queues a new event whose id is the selected
 * item's extra, and that event comes back into accept as one of the 200–403 action cases. goBack
 * pops the screen and reopens previousMenuId. loadMenuTable must run before showMenu, which reads
 * menuTable directly.
 */
package com.dorverel.app;

import java.util.Hashtable;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

//添加UI界面菜单
public class GameMenu implements TaskCallback {


    /**
     * Text id drawn as the header; -1 means no header, which also drops one row from the box
     * height in loadMenu.
     */
    private int titleId = 0;
    /**
     * Full-screen image drawn behind the menu; null skips both the black fill and the image in
     * paint.
     */
    private Sprite background;
    private int backgroundX = 0;
    /**
     * Number of items, used as the modulus when selection wraps; for menu 50 loadMenu may replace
     * the table's value.
     */
    private int itemCount = 0;
    /**
     * Read from definition index 12; any value other than 0 and 2 takes the list branches in
     * paint.
     */
    private int layoutMode = 1; // 0=底部单项, 2=弹窗, 1=列表
    private int extraValue = 0;
    private int extraIndex = 0;
    /**
     * active and loaded are both set by loadMenu and cleared by goBack and onHide; paint draws
     * only while both are true.
     */
    boolean active = false;
    boolean loaded = false;
    /**
     * One entry per item, rebuilt on every loadMenu; accept indexes it with selectedIndex.
     */
    private MenuItem[] items;
    private DoorObject subPanel; // 菜单16中创建，菜单48中关闭
    /**
     * Holds the param of the item confirmed in menu 16.
     */
    private int selectedValue = 0;
    /**
     * Definition layout as read by loadMenu: [1] title text, [2] background image (negative for
     * none), [3] background x, [4] item count, [5 + i] item type of item i, [12] layout mode.
     */
    private IntArrayPool menuData;
    private Sprite2 leftButton; // 左键精灵
    private Sprite2 rightButton; // 右键精灵
    /**
     * Maps an Integer menu id to its int[] definition, whose first element is that same id.
     */
    private static Hashtable menuTable;
    /**
     * -1 means no menu is open; isMenuOpen and paint test for it.
     */
    int menuId = -1;
    int selectedIndex = 0;
    /**
     * Menu that goBack reopens; -1 or 47 means nothing is reopened.
     */
    private int previousMenuId = -1;
    /**
     * Extra of the last confirmed item, queued as the next event id.
     */
    private int pendingItemType = 0;
    /**
     * Help-view page counter; with pageCount at 1 the wraparound always leaves pageIndex at 0.
     */
    private int pageCount = 1;
    private int pageIndex = 0;
    /**
     * The info view shows text id 0x12d + infoPageIndex, so four pages use four consecutive text
     * ids.
     */
    private int infoPageCount = 4;
    private int infoPageIndex = 0;
    private int pendingAmount = 0;
    /**
     * Box geometry computed by loadMenu for non-main menus and drawn by paint as the bordered
     * frame.
     */
    private int boxX = 0;
    private int boxY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;
    /**
     * Shared prompt icons, created once by loadPromptIcons and drawn only on main menus in layout
     * 0.
     */
    static Sprite2 promptIcon1;
    static Sprite2 promptIcon2;
    static Sprite2 promptIcon3;
    /**
     * While any of these three views is set, the item list is hidden, confirm does not act on
     * items, and the arrow keys page the view instead of moving the selection.
     */
    private boolean infoVisible = false;
    private boolean textVisible = false;
    private boolean helpVisible = false;
    /**
     * Created on first display, then reused with setText when the string changes.
     */
    private ScrollText infoText;
    private String infoString = "";
    private ScrollText textPanel;
    private String textString = "";

    /**
     * Stores the old id before switching; goBack depends on this. Going back from A to B leaves
     * previousMenuId at A, because showMenu(B) passes through here while menuId is still A.
     */
    private void changeMenu(int newMenuId) {
        this.previousMenuId = this.menuId;
        this.menuId = newMenuId;
    }

    // 关闭菜单并清空状态
    private void resetMenu() {
        this.menuId = -1;
        this.previousMenuId = -1;
        this.background = null;
        goBack();
    }

    // 关闭当前菜单，有上一级菜单时返回上一级
    public final void goBack() {
        // Popping before showMenu lets showMenu push the player again if it is no longer on top.
        InputEvent.popScreen(this);

        this.active = false;
        this.loaded = false;

        // Nothing is reopened after menu 47.
        if (this.previousMenuId != -1 && this.previousMenuId != 47) {
            int backId = this.previousMenuId;

            // 恢复菜单
            showMenu(backId);

            // For these menus, item 1 is enabled only while music is off.
            if (backId == 0 || backId == 52 || backId == 51 || backId == 8) {
                setItemEnabled(1, !GameScreen.musicOn);
            }
        } else {
            // changeMenu(-1) copies the old id into previousMenuId, so it is cleared again on the
            // next line.
            changeMenu(-1);
            this.previousMenuId = -1;
        }
    }

    /**
     * Runs only while the table is null. After the first call the section is gone, so later calls
     * must return early.
     */
    public static void loadMenuTable() {
        if (menuTable == null) {
            menuTable = new Hashtable();
            ConfigReader cr = ConfigReader.getInstance();
            Hashtable section = cr.getSection("MENU");

            //字符串转int
            int mc = Integer.parseInt((String) section.get("MC"));
            for (int i = 0; i < mc; i++) {

                //split转int
                int[] menuDef = ConfigReader.splitToInts((String) section.get("M" + (i + 1)), 0, ",", 0);
                // The first number is the key; a repeated id replaces the earlier definition.
                menuTable.put(new Integer(menuDef[0]), menuDef);
            }
            // 读取完成后释放 MENU section
            cr.removeSection("MENU");
        }
    }

    //菜单加载核心
    private void loadMenu(int id, int[] menuDef) {
        // changeMenu runs first, so the menu-50 checks and isMainMenu below already see the new
        // id.
        changeMenu(id);
        this.menuData = IntArrayPool.obtain();
        if (menuDef == null) {
            String errMsg = "Menu没有定义，id：" + menuId;
        }
        this.menuData.setValues(menuDef);
        // Copies the definition fields into the fields that paint and accept read.
        int bgImageId = this.menuData.values[2];//把menu表的参数绑定
        this.backgroundX = this.menuData.values[3];
        this.itemCount = this.menuData.values[4];
        this.titleId = this.menuData.values[1];
        this.layoutMode = this.menuData.values[12];
        this.items = new MenuItem[this.itemCount];
        //菜单50：选项数量按面板状态决定
        if (menuId == 50) {
            PanelScreen mp = GameScreen.session.getPanel();
            //特殊处理，限制菜单产生槽位
            if (mp.hasSlotLimit() && (GameScreen.stage.isFightFlagSet()
                    || GameScreen.stage.getAutoMove())) {
                this.itemCount = GameScreen.stage.getSlotAmount(mp.getSelectedSlot());
            }
            if (mp.isBuyMode()) {
                int slot = mp.getSelectedData()[0];
                if (Item.setPosX(slot)) {
                    this.itemCount = 2;
                }
            }
            this.items = new MenuItem[this.itemCount];
        }

        //初始化左右键精灵
        if (this.leftButton == null) {
            this.leftButton = new Sprite2();
            this.leftButton.setImage(SpriteManager.getSprite(4));
            this.leftButton.setMode(1);
        }
        if (this.rightButton == null) {
            this.rightButton = new Sprite2();
            this.rightButton.setImage(SpriteManager.getSprite(4));
            this.rightButton.setMode(2);
        }
        //初始化items
        for (int i = 0; i < this.itemCount; i++) {
            // Every menu-50 item is type 500. Under the fight flag or auto-move, values run 1..n;
            // otherwise they run 0..n-1, and the 306 handler ignores an amount of 0. Example: 3
            // items with the fight flag give 1, 2, 3.
            if (menuId == 50) {
                this.items[i] = MenuItem.create(500);
                if (this.items[i] != null) {
                    if (GameScreen.stage.isFightFlagSet()
                            || GameScreen.stage.getAutoMove()) {
                        //值从1开始
                        this.items[i].value = i + 1;
                    } else {
                        this.items[i].value = i;
                    }
                }
            } else {
                // Other menus take item type i from definition index 5 + i.
                this.items[i] = MenuItem.create(this.menuData.values[i + 5]);
            }
        }
        if (bgImageId >= 0) {
            this.background = SpriteManager.getSprite(bgImageId);
        } else {
            this.background = null;
        }
        this.selectedIndex = 0;
        // Main and overlay menus get soft keys (0, -1); all other menus get (0, 1).
        if (isMainMenu() || isOverlayMenu()) {
            GameScreen.setSoftKeys(0, -1, true);
        } else {
            GameScreen.setSoftKeys(0, 1, true);
        }
        this.active = true;
        this.loaded = true;
        if (!isMainMenu()) { //非主页面初始化
            // Example with screenHeight 208, 3 items and a title: startY = (208 - 4*18)/2 - 20 =
            // 48 and bgH = 60 + 54 = 114. In layout 2, bgH is 78 and startY = (208 - 78) >> 1 =
            // 65. Seven or more items exceed 170 and are capped.
            int startY = (GameCanvas.screenHeight - (this.items.length + (this.titleId == -1 ? 0 : 1)) * 18) / 2 - 20;
            int bgH = 60 + this.items.length * 18;
            if (this.layoutMode == 2) {
                bgH = 78;
                startY = GameCanvas.screenHeight - bgH >> 1;
            }
            if (bgH > 170) {
                bgH = 170;
            }
            // A box 108 wide starting at x 34 is centred on x 88, half of the 176-pixel fill width
            // used in paint.
            int bgX = 34;
            this.boxX = bgX;
            this.boxY = startY;
            this.boxWidth = 108;
            this.boxHeight = bgH;
        }
    }

    //动态调整
    public final void setItemValue(int index, int newValue) {
        // Sets the value of every item whose extra is 0x132, the id handled as case 306 in accept.
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].extra == 0x132) {
                this.items[i].value = newValue;
            }
        }
    }

    /**
     * Static, but it always loads into GameScreen.player. It does nothing if that menu is already
     * open, or if Actor.quaternary exists without flag 4.
     */
    public static void showMenu(int menuId) {
        if (GameScreen.player.menuId == menuId) {
            return;
        }
        if (Actor.quaternary != null && !Actor.quaternary.hasFlag(4)) {
            return;
        }
        // The lookup is null for an id that has no definition.
        GameScreen.player.loadMenu(menuId, (int[]) menuTable.get(new Integer(menuId)));
        if (!GameScreen.session.getPanel().isMenuMode()) {
            GameScreen.forceRedraw = true;
        }
        // Pushes only when the player is not already on top, so the stack holds no duplicate
        // entry.
        if (InputEvent.topScreen() != GameScreen.player) {
            InputEvent.pushScreen(GameScreen.player);
        }
    }

    //设置选项是否可用
    public static void setItemEnabled(int index, boolean enabled) {
        // Ignored when there are no items or the index is out of range; with 3 items, index 3 does
        // nothing.
        if (GameScreen.player.items == null) {
            return;
        }
        if (index < 0 || index > GameScreen.player.items.length - 1) {
            return;
        }
        MenuItem item = GameScreen.player.items[index];
        item.enabled = enabled;
    }

    /**
     * While loaded, each call re-posts the highest held key as a type 0 event, which accept
     * handles as a key press. It also advances both button animations and closes the screen once
     * menuId has become -1.
     */
    public final void onHide() {
        if (!this.loaded) {
            return;
        }
        if (GameCanvas.getHighestKeyState() != -1) {
            InputEvent keyEvent = InputEvent.obtain(0, null);
            int[] keyData = new int[1];
            keyData[0] = GameCanvas.getHighestKeyState();
            keyEvent.setData(keyData, null);
            InputEvent.enqueue(keyEvent);
        }
        if (this.leftButton != null) {
            this.leftButton.advance(GameCanvas.frameDelta);
        }
        if (this.rightButton != null) {
            this.rightButton.advance(GameCanvas.frameDelta);
        }
        switch (this.menuId) {
            case -1:
                InputEvent.popScreen(this);
                this.active = false;
                this.loaded = false;
                break;
        }
    }

    //加载提示图标
    public static void loadPromptIcons() {
        // Each icon is created only once, and only if its sprite is found. Sprites 86 and 3 are
        // ensured before lookup; sprite 92 is looked up directly. All three sit at (88, 104) with
        // different animations.
        if (promptIcon1 == null) {
            Sprite spr = SpriteManager.getSprite(92);
            if (spr != null) {
                promptIcon1 = new Sprite2();
                promptIcon1.setImage(spr);
                promptIcon1.setPosition(88, 104);
                promptIcon1.setAnimation(0, -1);
            }
        }
        if (promptIcon2 == null) {
            SpriteManager.ensureSprite(86);
            Sprite spr = SpriteManager.getSprite(86);
            if (spr != null) {
                promptIcon2 = new Sprite2();
                promptIcon2.setImage(spr);
                promptIcon2.setPosition(88, 104);
                promptIcon2.setAnimation(4, -1);
            }
        }
        if (promptIcon3 == null) {
            SpriteManager.ensureSprite(3);
            Sprite spr = SpriteManager.getSprite(3);
            if (spr != null) {
                promptIcon3 = new Sprite2();
                promptIcon3.setImage(spr);
                promptIcon3.setPosition(88, 104);
                promptIcon3.setAnimation(41, -1);
            }
        }
    }

    /**
     * Draws nothing unless the menu is active, loaded and has an id.
     */
    public final void paint() {
        if (!this.active || !this.loaded) {
            return;
        }
        if (!isMenuOpen()) {
            return;
        }
        if (this.background != null) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            this.background.drawModules(GameCanvas.graphics, this.backgroundX, 0, 0, 0, 0, 0);
        }
        // Main menus in layout 0 show the prompt icons. Other menus get the bordered box from
        // loadMenu, but only when no full-screen view is open.
        if (isMainMenu() && this.layoutMode == 0) {
            if (promptIcon1 != null) {
                promptIcon1.advance(GameCanvas.frameDelta);
                promptIcon1.paint();
            }
            if (promptIcon2 != null) {
                promptIcon2.advance(GameCanvas.frameDelta);
                promptIcon2.paint();
            }
            if (promptIcon3 != null) {
                promptIcon3.advance(GameCanvas.frameDelta);
                promptIcon3.paint();
            }
        } else if (!isMainMenu() && !infoVisible && !helpVisible && !textVisible) {
            CutsceneManager.drawBorderedBox(this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
        }
        int itemBaseY;
        int itemX;
        if (!infoVisible && !textVisible && !helpVisible) {
            // Unlike loadMenu, this always counts a title row. Example with screenHeight 208 and 3
            // items: itemBaseY = (208 - 72)/2 = 68, so the items sit at y 98, 116 and 134.
            itemBaseY = (GameCanvas.screenHeight - (items.length + 1) * 18) / 2;
            int snakeItemY = itemBaseY + 30;
            int snakeTitleY = GameCanvas.screenHeight - 18 >> 1;
            int headerY = layoutMode == 2 ? snakeTitleY : itemBaseY;
            // No header is drawn for menus 51 and 52, or in layout 0.
            if (menuId != 51 && menuId != 52) {
                if (layoutMode != 0) {
                    itemX = 88;
                    int iconX = (GameCanvas.screenWidth >> 1) + 20;
                    if (titleId != -1) {
                        ScrollText.drawTextWrapped(GameCanvas.graphics, SpriteManager.getText(titleId), 4, itemX, headerY, iconX, 30, 0, 3);
                    }
                }
            }
            // Layouts 0 and 2 draw only the selected item. The list draws every item, using state
            // 2 for the selected one and 0 for the rest.
            if (layoutMode == 0) {
                items[selectedIndex].draw(2, 88, 164);
            } else if (layoutMode == 2) {
                items[selectedIndex].draw(1, 88, 124);
            } else {
                itemX = 88;

                for (int i = 0; i < items.length; i++) {
                    int state = 0;
                    if (selectedIndex == i) {
                        state = 2;
                    }
                    items[i].draw(state, itemX, snakeItemY + 18 * i);
                }
            }
            // In the list, the right button works as a cursor: for selection 1 with items starting
            // at 98, y = 98 - 13 + 18 + 5 = 108. Menu 44 moves it 5 pixels left.
            int arrowX = 38;
            int arrowY = snakeItemY - 13 + selectedIndex * 18;
            if (layoutMode == 0) {
                if (leftButton != null) {
                    leftButton.setPosition(43, 156);
                    leftButton.paint();
                }
                if (rightButton != null) {
                    rightButton.setPosition(118, 156);
                    rightButton.paint();
                }
            } else if (layoutMode == 2) {
                if (leftButton != null) {
                    leftButton.setPosition(63, 116);
                    leftButton.paint();
                }
                if (rightButton != null) {
                    rightButton.setPosition(98, 116);
                    rightButton.paint();
                }
            } else {
                if (menuId == 44 || menuId == 16) {
                    if (menuId == 44) {
                        arrowX -= 5;
                    }
                }
                if (rightButton != null) {
                    rightButton.setPosition(arrowX, arrowY + 5);
                    rightButton.paint();
                }
            }
        }

        // The page label shows infoPageIndex + 1 over infoPageCount. The text is fetched on every
        // frame, and the ScrollText is updated only when the page's string changes.
        if (this.infoVisible) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            GameScreen.setSoftKeys(-1, 1, true);
            ScrollText.drawText(GameCanvas.graphics, SpriteManager.getText(8), 4, 88, 10, 3);
            ScrollText.drawText(GameCanvas.graphics, "<", 0, 66, 0xc6, 3);
            ScrollText.drawText(GameCanvas.graphics, String.valueOf(this.infoPageIndex + 1), 8, 73, 0xc6, 3);
            StringBuffer pageBuf = new StringBuffer();
            pageBuf.append("/").append(this.infoPageCount).append(">");
            ScrollText.drawText(GameCanvas.graphics, pageBuf.toString(), 0, 88, 0xc6, 3);
            int messageId = 0x12d + this.infoPageIndex;
            this.infoString = SpriteManager.getText(messageId);
            if (this.infoText == null) {
                this.infoText = ScrollText.create(this.infoString, 0x13, 0x1e, 138, 0x9e, 1, 1, 0x14);
            } else if (!this.infoText.getText().equals(this.infoString)) {
                this.infoText.setText(this.infoString);
            }
            this.infoText.updateScroll();
            ScrollText.setFontSize(15);
            this.infoText.paint();
        }


        // Shows text 405 under header 9 in its own scroll panel, created on first use.
        if (this.textVisible) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            GameScreen.setSoftKeys(-1, 1, true);
            ScrollText.drawText(GameCanvas.graphics, SpriteManager.getText(9), 4, 88, 10, 3);
            this.textString = SpriteManager.getText(405);
            if (this.textPanel == null) {
                this.textPanel = ScrollText.create(this.textString, 10, 37, 156, 200, 1, 1, 17);
            } else if (!this.textPanel.getText().equals(this.textString)) {
                this.textPanel.setText(this.textString);
            }
            this.textPanel.updateScroll();
            ScrollText.setFontSize(15);
            this.textPanel.paint();
        }


        // The status line joins text 26 with text 27 when GameScreen.ready is true, or text 28
        // when it is false; confirm in this view toggles ready.
        if (this.helpVisible) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
            GameScreen.setSoftKeys(0, 1, true);
            ScrollText.drawText(GameCanvas.graphics, SpriteManager.getText(7), 4, 88, 10, 3);
            String helpDesc = SpriteManager.getText(211);
            ScrollText.drawTextWrapped(GameCanvas.graphics, helpDesc, 7, 88, 70, 180, 50, 0, 3);
            int stateIdx = GameScreen.ready ? 0 : 1;
            int stateTextId = 26;
            String stateText = SpriteManager.getText(stateTextId);
            StringBuffer stateBuf = new StringBuffer();
            stateBuf.append(stateText).append("：").append(SpriteManager.getText(27 + stateIdx));
            String stateLine = stateBuf.toString();
            ScrollText.drawText(GameCanvas.graphics, stateLine, 0, 88, 104, 3);
        }
    }
    /**
     * These ids count as main menus: they get soft keys (0, -1), no bordered box, and the back key
     * is ignored.
     */
    private boolean isMainMenu() {
        return this.menuId == 0 || this.menuId == 8 || this.menuId == 52
                || this.menuId == 51 || this.menuId == 7 || this.menuId == 40;
    }
    /**
     * Menu 47 also ignores the back key, and goBack never reopens it.
     */
    private boolean isPurchaseMenu() {
        return this.menuId == 47;
    }
    public final boolean isMenuOpen() {
        return this.menuId != -1;
    }
    private boolean isOverlayMenu() {
        return this.menuId == 42;
    }
    /**
     * An event with a target goes straight to that target. Type 0 is a key press. Every other type
     * is an action id, mostly queued from an item's extra.
     */
    public final boolean accept(InputEvent event) {
        TaskCallback task = event.getTarget();
        if (task != null) {
            return task.accept(event);
        }
        int type = event.getId();
        PanelScreen mp = null;
        if (GameScreen.session != null) {
            // mp is null when there is no session; the action cases that use mp assume a session
            // exists.
            mp = GameScreen.session.getPanel();
        }
        switch (type) {
            case 0:
                // 确认键
                if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5)) {
                    // In a full-screen view only help reacts to confirm: it toggles ready, then
                    // stops sound when ready turns false or plays sound 0 when it turns true.
                    if (this.infoVisible || this.textVisible || this.helpVisible) {
                        if (this.helpVisible) {
                            GameScreen.ready = !GameScreen.ready;
                            if (!GameScreen.ready) {
                                SoundPlayer.stopSound();
                                break;
                            }
                            SoundPlayer.playSound(0, -1);
                        }
                        break;
                    }
                    // A disabled item swallows the confirm.
                    if (!this.items[this.selectedIndex].enabled) {
                        return true;
                    }
                    switch (this.menuId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 46:
                        case 47:
                        case 48:
                        case 50:
                        case 51:
                        case 52: {
                            // The item's extra is queued as a new event, which a later pass of
                            // accept handles in one of the action cases.
                            this.pendingItemType = this.items[this.selectedIndex].extra;
                            new StringBuffer().append("putmsg: ").append(this.pendingItemType);
                            InputEvent.enqueue(InputEvent.obtain(this.pendingItemType, null));
                            break;
                        }
                        case 16: {
                            // The door stays in subPanel until menu 48 is confirmed or cancelled.
                            // goBack comes before showMenu(48) so that the current menu closes
                            // first.
                            this.subPanel = (DoorObject) DoorObject.createDoorById(this.items[this.selectedIndex].value);
                            this.selectedValue = this.items[this.selectedIndex].param;
                            goBack();
                            showMenu(48);
                            break;
                        }
                        case 20: {
                            // Mode 0 unlocks all 7 levels once modeProgress > 0, and mode 1 once
                            // it is > 1. Otherwise unlockedLevels applies, and mode 2 always uses
                            // unlockedLevels.
                            GameScreen.selectedMode = this.items[this.selectedIndex].value;
                            this.selectedIndex = 0;
                            goBack();
                            showMenu(16);
                            int unlocked = 0;
                            switch (GameScreen.selectedMode) {
                                case 0:
                                    if (GameScreen.modeProgress > 0) {
                                        unlocked = 7;
                                        break;
                                    }
                                    unlocked = GameScreen.unlockedLevels;
                                    break;
                                case 1:
                                    if (GameScreen.modeProgress > 1) {
                                        unlocked = 7;
                                        break;
                                    }
                                    unlocked = GameScreen.unlockedLevels;
                                    break;
                                case 2:
                                    unlocked = GameScreen.unlockedLevels;
                                    break;
                            }
                            // 未解锁的选项设为不可用
                            for (int i = 0; i < 7; i++) {
                                if (i > unlocked - 1) {
                                    setItemEnabled(i, false);
                                }
                            }
                            break;
                        }
                    }
                } else if (GameCanvas.isKeyPressed(19)) {
                    // 返回键
                    if (this.infoVisible || this.textVisible || this.helpVisible) {
                        // Back first closes any full-screen view and resets the info page, then
                        // restores the soft keys for the current menu.
                        this.infoVisible = false;
                        this.textVisible = false;
                        this.helpVisible = false;
                        this.infoPageIndex = 0;
                        if (!isMainMenu()) {
                            GameScreen.setSoftKeys(0, 1, true);
                        } else {
                            GameScreen.setSoftKeys(0, -1, true);
                        }
                        GameScreen.forceRedraw = true;
                        break;
                    }
                    // Main, purchase and overlay menus cannot be left with the back key.
                    if (isMainMenu() || isPurchaseMenu() || isOverlayMenu()) {
                        break;
                    }
                    // Auto-move is cleared so that a menu 50 opened through case 301 does not
                    // carry it further.
                    GameScreen.stage.setAutoMove(false);
                    goBack();
                    if (GameScreen.session.getPanel().isMenuMode()) {
                        GameScreen.setSoftKeys(0, 1, true);
                    } else {
                        GameScreen.setSoftKeys(36, 29, true);
                    }
                } else if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
                    if (!this.infoVisible && !this.textVisible && !this.helpVisible) {
                        // Wraps forward: with 3 items, selection 2 goes to 0.
                        this.selectedIndex++;
                        this.selectedIndex %= this.itemCount;
                    }
                    // In the info view the page wraps from 3 back to 0.
                    if (this.helpVisible) {
                        this.pageIndex++;
                        this.pageIndex %= this.pageCount;
                    }
                    if (this.infoVisible) {
                        this.infoPageIndex++;
                        if (this.infoPageIndex > this.infoPageCount - 1) {
                            this.infoPageIndex = 0;
                        }
                    }
                } else if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1)) {
                    // Wraps backward: selection 0 goes to itemCount - 1.
                    if (!this.infoVisible && !this.textVisible && !this.helpVisible) {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.itemCount - 1;
                        }
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.helpVisible) {
                        this.pageIndex--;
                        if (this.pageIndex < 0) {
                            this.pageIndex = this.pageCount - 1;
                        }
                        this.pageIndex %= this.pageCount;
                    }
                    if (this.infoVisible) {
                        this.infoPageIndex--;
                        if (this.infoPageIndex < 0) {
                            this.infoPageIndex = this.infoPageCount - 1;
                        }
                    }
                } else if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3)) {
                    // This key pair moves backward like the previous one but does not page the
                    // help view.
                    if (!this.infoVisible && !this.textVisible && !this.helpVisible) {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.itemCount - 1;
                        }
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.infoVisible) {
                        this.infoPageIndex--;
                        if (this.infoPageIndex < 0) {
                            this.infoPageIndex = this.infoPageCount - 1;
                        }
                    }
                } else if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4)) {
                    // This key pair moves forward but does not page the help view.
                    if (!this.infoVisible && !this.textVisible && !this.helpVisible) {
                        this.selectedIndex++;
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.infoVisible) {
                        this.infoPageIndex++;
                        if (this.infoPageIndex > this.infoPageCount - 1) {
                            this.infoPageIndex = 0;
                        }
                    }
                }
                // Every key event is consumed, including unhandled keys.
                return true;
            // With musicOn set there is no break, so the steps of case 208 follow. With music off,
            // menu 7 opens with its second item selected; selectedIndex is set after showMenu
            // because loadMenu resets it to 0.
            case 200:
                if (GameScreen.musicOn) {
                    CutsceneManager.deleteStores();
                    PlayerCharacter.setFirstLoad(true);
                    GameScreen.paused = true;
                } else {
                    PlayerCharacter.setNeedsSetup(true);
                    PlayerCharacter.setFirstLoad(true);
                    InputEvent.popScreen(this);
                    showMenu(7);
                    this.selectedIndex = 1;
                    break;
                }
            // Sets the cleanup and setup flags, closes every menu, then requests state 4 with
            // transition type 3 and next value 5.
            case 208:
                GameScreen.setNeedsCleanup(true);
                PlayerCharacter.setNeedsSetup(true);
                TaskManager.setLoaded(true);
                GameScreen.resetSpawn();
                resetMenu();
                GameScreen.transitionType = 3;
                GameScreen.transitionNext = 5;
                GameScreen.requestState(4);
                break;
            case 202:
                // These three only set a view flag; paint draws the view and the key branch pages
                // or closes it.
                this.helpVisible = true;
                break;
            case 203:
                this.infoVisible = true;
                break;
            case 204:
                this.textVisible = true;
                break;
            case 205: {
                // No goBack here, so when showMenu(40) passes through changeMenu, the current menu
                // becomes previousMenuId.
                InputEvent.popScreen(this);
                showMenu(40);
                this.selectedIndex = 1;
                break;
            }
            case 206: {
                goBack();
                showMenu(38);
                this.selectedIndex = 1;
                break;
            }
            case 207: {
                // Pending stage work is cleared only when coming from menu 42; door 15 then exits
                // and every menu closes.
                if (this.menuId == 42) {
                    GameScreen.stage.clearPending();
                }
                DoorObject door = (DoorObject) DoorObject.createDoorById(15);
                door.triggerExit();
                resetMenu();
                GameScreen.resetSpawn();
                break;
            }
            case 209: {
                goBack();
                // Opens menu 43 when PlayerCharacter.setPosY(86) returns true. Otherwise it
                // requests prompt 4 if payment 4 is enabled, or shows hint 120.
                if (PlayerCharacter.setPosY(86)) {
                    showMenu(43);
                    break;
                }
                if (BaseForm.isPayEnabled(4)) {
                    GameScreen.requestPrompt(4);
                    break;
                }
                StageController.showHint(3, 120, 1000);
                break;
            }
            case 210: {
                goBack();
                showMenu(44);
                break;
            }
            case 211: {
                if (BaseForm.isPayEnabled(2)) {
                    GameScreen.requestPrompt(2);
                    // The value is read before goBack, which may load another menu and replace
                    // items.
                    int val = (items[selectedIndex]).value;
                    GameScreen.cheatSeq6 = val;
                }
                goBack();
                GameScreen.setSoftKeys(36, 29, true);
                break;
            }
            case 212: {
                goBack();
                if (GameScreen.session.getPanel().isMenuMode()) {
                    GameScreen.setSoftKeys(0, 1, true);
                } else {
                    GameScreen.setSoftKeys(36, 29, true);
                }
                break;
            }
            case 213: {
                if (BaseForm.isPayEnabled(5)) {
                    // A player at max level gets a message instead of prompt 5; hint 209 is shown
                    // when payment 5 is disabled.
                    if (PlayerCharacter.isMaxLevel()) {
                        PlayerCharacter.showMessage("你已经满级！", 1500);
                    } else {
                        GameScreen.requestPrompt(5);
                    }
                } else {
                    StageController.showHint(3, 209, 1500);
                }
                goBack();
                GameScreen.setSoftKeys(36, 29, true);
                break;
            }
            case 214: {
                if (BaseForm.isPayEnabled(6)) {
                    StageController.showHint(3, 117, 1000);
                } else {
                    StageController.showHint(3, 209, 1500);
                }
                goBack();
                GameScreen.setSoftKeys(36, 29, true);
                break;
            }
            case 215: {
                if (BaseForm.isPayEnabled(7)) {
                    // If setPosY(85) is true, hint 117 is shown. Otherwise prompt 7 is requested
                    // when the item can be added, or hint 150 is shown when it cannot.
                    if (PlayerCharacter.setPosY(85)) {
                        StageController.showHint(3, 117, 1000);
                    } else if (PlayerCharacter.canAddItem(85, 1)) {
                        GameScreen.requestPrompt(7);
                    } else {
                        StageController.showHint(3, 150, 2000);
                    }
                } else {
                    StageController.showHint(3, 209, 1500);
                }
                goBack();
                GameScreen.setSoftKeys(36, 29, true);
                break;
            }
            case 216: {
                // Releases sound before passing a fixed string to CutsceneManager.setLabel.
                SoundPlayer.releaseSound();
                String url = "http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID";
                CutsceneManager.setLabel(url);
                break;
            }
            case 300: {
                int selectedSlot = mp.getSelectedSlot();
                // The scroll check runs before useSlot, so it reflects the slot before use. When
                // it is false, the panel switches to tab 3 and refreshes.
                boolean hasScroll = PlayerCharacter.isReturnScroll(selectedSlot);
                GameScreen.stage.useSlot(selectedSlot);
                if (!hasScroll) {
                    int idx = GameScreen.session.getPanel().getTabIndex(3);
                    GameScreen.session.getPanel().setTabIndex(idx);
                    GameScreen.session.getPanel().refreshItems();
                    GameScreen.session.getPanel().refreshDisplay();
                    GameScreen.session.getPanel().refreshEquipment();
                }
                goBack();
                break;
            }
            case 301: {
                goBack();
                GameScreen.stage.setAutoMove(true);
                showMenu(50);
                break;
            }
            case 302: {
                int[] slotData = mp.getSelectedData();
                // Every branch calls useItem with the same first field of the selected data.
                if (!mp.isDirectUse()) {
                    switch (mp.getItemCategory()) {
                        case 0:
                            GameScreen.stage.useItem(slotData[0]);
                            break;
                        case 1:
                            GameScreen.stage.useItem(slotData[0]);
                            break;
                        case 2:
                            GameScreen.stage.useItem(slotData[0]);
                            break;
                    }
                } else {
                    GameScreen.stage.useItem(slotData[0]);
                }
                int idx = GameScreen.session.getPanel().getTabIndex(3);
                GameScreen.session.getPanel().setTabIndex(idx);
                GameScreen.session.getPanel().refreshItems();
                GameScreen.session.getPanel().refreshDisplay();
                goBack();
                break;
            }
            case 304: {
                goBack();
                int target = GameScreen.stage.targetNpcId;
                // Read after goBack, from whichever items array goBack left in place. A value
                // other than -1 replaces the target NPC and sets the global flag, which is cleared
                // again once enterPanel returns.
                int idVal = (items[selectedIndex]).value;
                if (idVal != -1) {
                    target = idVal;
                    PanelScreen.setGlobalFlag(true);
                }
                PanelScreen.enterPanel(PanelScreen.FIVE_PANELS, 5, target);
                PanelScreen.setGlobalFlag(false);
                break;
            }
            case 305: {
                goBack();
                GameScreen.stage.setPanelMode(true);
                PanelScreen.enterPanel(PanelScreen.CHAR_PANELS, 3, 0);
                // mp is fetched again after enterPanel before its selection is reset.
                mp = GameScreen.session.getPanel();
                mp.resetSelection();
                break;
            }
            case 306: {
                // When false, the goBack at the end is skipped; menu 50 sets it because it has
                // already called goBack.
                boolean continueInput = true;

                switch (this.menuId) {
                    case 4:
                        // Any exception from the status message is printed and then ignored.
                        try {
                            GameScreen.showStatusMessage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        // The same reset as case 208, plus deleting stores, pausing and clearing
                        // Hud.labels.
                        CutsceneManager.deleteStores();
                        PlayerCharacter.setFirstLoad(true);
                        GameScreen.setNeedsCleanup(true);
                        PlayerCharacter.setNeedsSetup(true);
                        TaskManager.setLoaded(true);
                        GameScreen.resetSpawn();
                        resetMenu();
                        GameScreen.transitionType = 3;
                        GameScreen.transitionNext = 5;
                        GameScreen.requestState(4);
                        GameScreen.paused = true;
                        Hud.labels = null;
                        break;
                    case 37:
                        int[] selectedSlot = GameScreen.session.getPanel().getSelectedData();
                        if (GameScreen.session.getPanel().isEquipMode()) {
                            // Equips using fixed fields of the selected slot data; the panel is
                            // refreshed only in equip mode.
                            GameScreen.stage.equipItem(selectedSlot[0], selectedSlot[8], selectedSlot[9],
                                    selectedSlot[10], selectedSlot[11], selectedSlot[12],
                                    selectedSlot[13], selectedSlot[14], selectedSlot[15],
                                    selectedSlot[5], selectedSlot[16]);
                            GameScreen.session.getPanel().refreshItems();
                            GameScreen.session.getPanel().refreshDisplay();
                        }
                        break;
                    case 38:
                        GameScreen.resetSpawn();
                        resetMenu();
                        GameScreen.transitionType = 2;
                        GameScreen.transitionNext = 3;
                        GameScreen.requestState(4);
                        GameScreen.stage.resetStage();
                        break;
                    case 40:
                        GameCanvas.state = -1;
                        break;
                    case 43:
                        if (GameScreen.stage.canRestore()) {
                            GameScreen.stage.restore(PlayerCharacter.baseHp,
                                    PlayerCharacter.baseMp);
                        }
                        break;
                    case 46:
                        // Accepts the task whose id is the item's value, refreshes tasks and pops
                        // the panel screen.
                        TaskManager.acceptTask((this.items[this.selectedIndex]).value);
                        PanelScreen tp = GameScreen.session.getPanel();
                        tp.refreshTasks();
                        InputEvent.popScreen(GameScreen.session.getPanel());
                        break;
                    case 47:
                        GameScreen.ready = true;
                        goBack();
                        GameScreen.transitionType = 1;
                        GameScreen.transitionNext = 2;
                        GameScreen.requestState(4);
                        break;
                    case 48:
                        GameScreen.showStatusMessage();
                        // 关闭菜单16中创建的面板
                        if (this.subPanel != null) {
                            this.subPanel.triggerExit();
                        }
                        this.subPanel = null;
                        break;
                    case 50: {
                        goBack();
                        continueInput = false;
                        // The amount is the item value: 1..n under the fight flag or auto-move,
                        // otherwise starting at 0. pendingAmount is zeroed at once, so only the
                        // local amount is used afterwards.
                        int saveSlot = this.items[this.selectedIndex].value;
                        this.pendingAmount = saveSlot;
                        int[] saveData = GameScreen.session.getPanel().getSelectedData();
                        int amount = this.pendingAmount;
                        this.pendingAmount = 0;
                        // A successful trade of equipment switches to tab 5. NPC 6 gets a combined
                        // text of texts 105 and 206 and skips the hasPendingUpdate handling.
                        // Otherwise hint 105 is shown unless an update is pending, and the flag is
                        // then cleared.
                        if (amount > 0 && GameScreen.session.getPanel().isBuyMode()) {
                            int itemId = saveData[0];
                            int subSlotId = saveData[5];
                            if (GameScreen.stage.tradeItem(itemId, amount,
                                    subSlotId)) {
                                if (Item.isEquipment(itemId)) {
                                    int idx = GameScreen.session.getPanel().getTabIndex(5);
                                    GameScreen.session.getPanel().setTabIndex(idx);
                                    GameScreen.session.getPanel().refreshItems();
                                    GameScreen.session.getPanel().refreshDisplay();
                                    GameScreen.session.getPanel().refreshEquipment();
                                }
                                if (GameScreen.stage.targetNpcId == 6) {
                                    String str = new StringBuffer().append(SpriteManager.getText(105)).append("\n\\6").append(SpriteManager.getText(206)).toString();
                                    CutsceneManager.saveState();
                                    StageController.showHint(3, 105, 1000);
                                    Actor.quaternary.showText(str, 3);
                                    GameScreen.session.getPanel().refreshItems();
                                    GameScreen.session.getPanel().refreshDisplay();
                                    break;
                                }
                                if (!GameScreen.stage.hasPendingUpdate) {
                                    StageController.showHint(3, 105, 1000);
                                }
                                GameScreen.stage.hasPendingUpdate = false;
                            }
                            break;
                        }
                        // Store mode stores the amount under the fight flag. Under auto-move it
                        // clears auto-move, and if the item can be equipped it moves it from slot
                        // index times two; for example, slot 3 becomes 6.
                        if (GameScreen.session.getPanel().isStoreMode()) {
                            if (GameScreen.stage.isFightFlagSet()) {
                                GameScreen.stage.storeItem(mp.getSelectedSlot(),
                                        amount);
                                int idx = GameScreen.session.getPanel().getTabIndex(3);
                                GameScreen.session.getPanel().setTabIndex(idx);
                                GameScreen.session.getPanel().refreshItems();
                                GameScreen.session.getPanel().refreshDisplay();
                                break;
                            }
                            if (GameScreen.stage.getAutoMove()) {
                                GameScreen.stage.setAutoMove(false);
                                int slotIdx = mp.getSelectedData()[0];
                                if (GameScreen.stage.canEquipItem(slotIdx)) {
                                    int bagSlot = mp.getSelectedSlot() << 1;
                                    GameScreen.stage.moveItem(bagSlot,
                                            amount);
                                    int idx = GameScreen.session.getPanel().getTabIndex(3);
                                    GameScreen.session.getPanel().setTabIndex(idx);
                                    GameScreen.session.getPanel().refreshItems();
                                    GameScreen.session.getPanel().refreshDisplay();
                                }
                            }
                        }
                        break;
                    }
                }

                // Only this block checks for a null session before picking soft keys.
                if (!isMainMenu() && !isPurchaseMenu()) {
                    if (GameScreen.session != null) {
                        if (GameScreen.session.getPanel().isMenuMode()) {
                            GameScreen.setSoftKeys(0, 1, true);
                        } else {
                            GameScreen.setSoftKeys(36, 29, true);
                        }
                    }
                } else {
                    GameScreen.setSoftKeys(0, -1, true);
                }
                if (continueInput) {
                    goBack();
                }
                break;
            }
            case 307: {
                boolean continueInput = true;
                // Cancel on menu 43 mirrors case 207, then returns without changing soft keys.
                if (this.menuId == 43) {
                    GameScreen.stage.clearPending();
                    goBack();
                    DoorObject door = (DoorObject) DoorObject.createDoorById(15);
                    door.triggerExit();
                    changeMenu(-1);
                    GameScreen.resetSpawn();
                    break;
                }
                if (this.menuId == 47) {
                    GameScreen.ready = false;
                    GameScreen.transitionType = 1;
                    GameScreen.transitionNext = 2;
                    GameScreen.requestState(4);
                } else if (this.menuId == 48) {
                    if (this.subPanel != null) {
                        this.subPanel.triggerExit();
                    }
                    this.subPanel = null;
                } else if (this.menuId == 38) {
                    // Menu 38 opens menu 1 or 2 depending on whether the game has started.
                    // continueInput is false so the closing goBack does not shut the new menu.
                    continueInput = false;
                    goBack();
                    if (!GameScreen.isGameStarted()) {
                        showMenu(1);
                    } else {
                        showMenu(2);
                    }
                }
                if (!isMainMenu() && !isPurchaseMenu()) {
                    if (GameScreen.session.getPanel().isMenuMode()) {
                        GameScreen.setSoftKeys(0, 1, true);
                    } else {
                        GameScreen.setSoftKeys(36, 29, true);
                    }
                } else {
                    GameScreen.setSoftKeys(0, -1, true);
                }
                if (continueInput) {
                    goBack();
                }
                break;
            }
            case 310: {
                // The panel is prepared and opened on the mp fetched at the top, then pushed so it
                // receives input.
                goBack();
                PanelScreen.preparePanel(PanelScreen.TWELVE_PANELS);
                mp.openPanel(12);
                InputEvent.pushScreen(mp);
                break;
            }
            case 401: {
                goBack();
                showMenu(33);
                break;
            }
            case 402: {
                goBack();
                PanelScreen.enterPanel(PanelScreen.TEN_PANELS, 10, -1);
                GameScreen.setSoftKeys(0, 1, true);
                break;
            }
            case 403: {
                goBack();
                PanelScreen.enterPanel(PanelScreen.TWELVE_PANELS, 12, 0);
                GameScreen.setSoftKeys(0, 1, true);
                break;
            }
        }

        // Action events are consumed as well.
        return true;
    }
}
