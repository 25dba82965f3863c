/*
 * Runs one data-driven menu at a time on the shared GameState.menuScreen instance. loadMenuTable
 * parses the "MENU" table into a static cache of int rows keyed by menu id, and switchMenu must
 * not run before it. switchMenu fetches a row and openMenu builds the MenuItem array and panel
 * geometry from it. Each frame, update forwards the pressed key as a type-0 event, and paint draws
 * either the item list or one of three full-screen overlays. handleEvent moves the selection on
 * type-0 events; activating an item posts that item's actionId, which comes back into handleEvent
 * as another event type. closeMenu uses previousMenuId to reopen the menu that was showing before.
 */
package com.dorverel.app;

import java.util.Hashtable;

// Menu系统 — 菜单界面管理（创建/显示/事件处理/布局）

public class MenuScreen implements EventHandler {
    /**
     * Text id drawn as the menu title when it is not -1. openMenu also counts it as one extra row
     * when centring the panel. It is read from fields[1] of the menu row.
     */
    private int iconId = 0;
    /**
     * Full-screen background from fields[2], or null when that field is negative. paint clears the
     * screen to black before drawing it at headerX.
     */
    private engine.Frame headerImage;
    private int headerX = 0;
    private int itemCount = 0;
    /**
     * From fields[12]. Mode 0 shows only the selected item at y 220 between two arrow buttons.
     * Mode 2 shows only the selected item at y 180 in a 78-high panel. Any other value lists every
     * item with a cursor beside the selected row.
     */
    private int layoutMode = 1;
    private int scrollOffset = 0;
    private int scrollLimit = 0;
    private boolean visible = false;
    /**
     * Package-visible gate set by openMenu; update and paint do nothing while it is false.
     */
    boolean ready = false;
    private MenuItem[] items;
    /**
     * The popup and tag picked in menu 16 are kept here until menu 48 handles action 306 or 307.
     */
    private Popup pendingPopup;
    private int savedTag = 0;
    private MenuData menuData;
    private engine.Display2 leftButton;
    private engine.Display2 rightButton;
    /**
     * Static and shared by every instance. Each key is an Integer menu id and each value is that
     * menu's parsed int row. It stays null until loadMenuTable runs.
     */
    private static Hashtable menuCache;
    /**
     * -1 means no menu is open; isActive and update both test this value.
     */
    int menuId = -1;
    int selectedIndex = 0;
    /**
     * Holds one level of history: the id that setMenuId replaced. closeMenu reopens this menu.
     */
    private int previousMenuId = -1;
    /**
     * actionId of the item most recently activated from the listed menus; it is posted as an
     * event.
     */
    private int pendingMessage = 0;
    /**
     * tabCount stays at 1, so the modulo in the key handling always brings tabIndex back to 0.
     */
    private int tabCount = 1;
    private int tabIndex = 0;
    /**
     * Number of pages in the status overlay. Page n shows text id 301+n, so the four pages use ids
     * 301 to 304.
     */
    private int pageCount = 4;
    private int pageIndex = 0;
    private int purchaseCount = 0;
    /**
     * Panel rectangle filled behind the item list. openMenu sets it, except for map menus.
     */
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Static decoration sprites drawn only for map menus in layout 0. loadOverlays creates each
     * one once.
     */
    static engine.Display2 headerSprite;
    static engine.Display2 frameSprite;
    static engine.Display2 footerSprite;
    /**
     * At most the three overlay flags below replace the item list. 202, 203 and 204 events set
     * them, and the key handled as back clears all of them.
     */
    private boolean statusOpen = false;
    private boolean infoOpen = false;
    private boolean optionsOpen = false;
    /**
     * Scrolling labels for the status and info overlays. paint creates each one on first use and
     * then only replaces its text when the text changes.
     */
    private TextSprite pageLabel;
    private String pageText = "";
    private TextSprite infoLabel;
    private String infoText = "";

    /**
     * Saves the id being replaced before storing the new one. Each menu switch therefore
     * overwrites the single history slot.
     */
    private void setMenuId(int id) {
        this.previousMenuId = this.menuId;
        this.menuId = id;
    }

    /**
     * Clears both ids first, so closeMenu takes its early branch and reopens nothing.
     */
    private void resetMenu() {
        this.menuId = -1;
        this.previousMenuId = -1;
        this.headerImage = null;
        closeMenu();
    }

    /**
     * Reopening goes through switchMenu and openMenu, and that calls setMenuId again. For example,
     * closing A with previous B opens B with previous A, so closing B afterwards reopens A.
     */
    private void closeMenu() {
        ScreenManager.remove(this);
        this.visible = false;
        this.ready = false;
        // With no previous menu, or when the previous one was 47, the menu just closes.
        // setMenuId(-1) would copy the current id into previousMenuId, so the next line clears it
        // again.
        if (this.previousMenuId == -1 || this.previousMenuId == 47) {
            setMenuId(-1);
            this.previousMenuId = -1;
            return;
        }
        int savedMenu = this.previousMenuId;
        switchMenu(this.previousMenuId);
        // openMenu rebuilds the items with their default state. For these reopened menus, item 1
        // is then enabled again only when no saved game exists. Each case falls through to the
        // return.
        switch (savedMenu) {
            case 8:
            case 51:
            case 52:
            case 0:
                setItemEnabled(1, !GameState.hasSavedGame);
            default:
                return;
        }
    }

    /**
     * Runs only once, because a non-null cache skips the load. "MC" holds the row count and rows
     * "M1" to "Mcount" hold comma-separated ints. The first int of each row is its key, so a row
     * starting with 12 is stored under key 12. If "MC" is absent, Integer.parseInt(null) throws
     * NumberFormatException.
     */
    public static void loadMenuTable() {
        if (menuCache == null) {
            menuCache = new Hashtable();
            ResourceLoader loader = ResourceLoader.getInstance();
            Hashtable table = loader.readTable("MENU");
            int count = Integer.parseInt((String) table.get("MC"));
            for (int i = 0; i < count; i++) {
                int[] values = ResourceLoader.parseInts((String) table.get("M" + (i + 1)), 0, ",", 0);
                menuCache.put(new Integer(values[0]), values);
            }
            loader.release("MENU");
        }
    }

    /**
     * Sets up every piece of state that paint and handleEvent read for the given menu. values is
     * the cached row, passed to MenuData.load.
     */
    private void openMenu(int menuId, int[] values) {
        setMenuId(menuId);
        this.menuData = MenuData.create();
        if (values == null) {
            new StringBuffer().append("Menu没有定义，id：").append(this.menuId);
        }
        this.menuData.load(values);
        // Layout of the row: fields[1] is the title text, [2] the header sprite, [3] the header x,
        // [4] the item count and [12] the layout mode. Item ids start at fields[5].
        int headerId = this.menuData.fields[2];
        this.headerX = this.menuData.fields[3];
        this.itemCount = this.menuData.fields[4];
        this.iconId = this.menuData.fields[1];
        this.layoutMode = this.menuData.fields[12];
        this.items = new MenuItem[this.itemCount];
        // Menu 50 ignores the table's item count. In sell or use mode with items held, the count
        // comes from clampCount on the player's id. It becomes 2 when the player is tradable and
        // the shop is unlocked, and the array is then reallocated to that size.
        if (this.menuId == 50) {
            Player player = GameState.playerRef.get();
            if (player.hasItems() && (GameState.gameData.inSellMode() || GameState.gameData.inUseMode())) {
                this.itemCount = GameState.gameData.clampCount(player.getId());
            }
            if (player.isTradable() && Shop.isUnlocked(player.getValues()[0])) {
                this.itemCount = 2;
            }
            this.items = new MenuItem[this.itemCount];
        }
        // Both arrow buttons use sprite 4 on layers 1 and 2. They are created once and reused by
        // every later menu.
        if (this.leftButton == null) {
            this.leftButton = new engine.Display2();
            this.leftButton.setFrame(GameAssets.getSprite(4));
            this.leftButton.setLayer(1);
        }
        if (this.rightButton == null) {
            this.rightButton = new engine.Display2();
            this.rightButton.setFrame(GameAssets.getSprite(4));
            this.rightButton.setLayer(2);
        }
        for (int i = 0; i < this.itemCount; i++) {
            // Every menu-50 item uses template 500. Its value is the quantity it offers: 1..n in
            // sell or use mode, otherwise 0..n-1.
            if (this.menuId == 50) {
                this.items[i] = MenuItem.create(500);
                if (this.items[i] != null) {
                    if (GameState.gameData.inSellMode() || GameState.gameData.inUseMode()) {
                        this.items[i].value = i + 1;
                    } else {
                        this.items[i].value = i;
                    }
                }
            } else {
                this.items[i] = MenuItem.create(this.menuData.fields[i + 5]);
            }
        }
        if (headerId >= 0) {
            this.headerImage = GameAssets.getSprite(headerId);
        } else {
            this.headerImage = null;
        }
        // Every open starts on the first item. Callers that need another row assign selectedIndex
        // after switchMenu returns.
        this.selectedIndex = 0;
        if (isMapMenu() || isTradeMenu()) {
            GameState.switchTo(0, -1, true);
        } else {
            GameState.switchTo(0, 1, true);
        }
        this.visible = true;
        this.ready = true;
        // The centred value becomes the panel's top y, while x stays at 50 and width at 140. For
        // example, screenWidth 240, three items and a title give (240-72)/2-20 = 64 and height
        // 60+54 = 114. Layout 2 gives y (240-78)>>1 = 81 and height 78.
        if (!isMapMenu()) {
            int left = ((engine.Display.screenWidth - ((this.items.length + (this.iconId == -1 ? 0 : 1)) * 18)) / 2) - 20;
            int height = 60 + (this.items.length * 18);
            if (this.layoutMode == 2) {
                height = 78;
                left = (engine.Display.screenWidth - 78) >> 1;
            }
            int x = 50;
            int y = left;
            this.panelX = x;
            this.panelY = y;
            this.panelWidth = 140;
            this.panelHeight = height;
        }
    }

    /**
     * Every item whose actionId is 306 gets len as its value; the value argument is not read.
     */
    public final void setItemsValue(int value, int len) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].actionId == 306) {
                this.items[i].value = len;
            }
        }
    }

    /**
     * Does nothing when that menu is already showing, so the selection is kept. It also does
     * nothing when PageScreen.spareScreen exists and refuses accepts(4). Otherwise it opens the
     * cached row on the shared instance and makes that instance the active screen.
     */
    public static void switchMenu(int menuId) {
        if (GameState.menuScreen.menuId == menuId) {
            return;
        }
        if (PageScreen.spareScreen == null || PageScreen.spareScreen.accepts(4)) {
            GameState.menuScreen.openMenu(menuId, (int[]) menuCache.get(new Integer(menuId)));
            if (ScreenManager.getActive() != GameState.menuScreen) {
                ScreenManager.setActive(GameState.menuScreen);
                return;
            }
            return;
        }
    }

    /**
     * Always acts on the shared menuScreen. It ignores indexes outside the array, so callers can
     * disable slot numbers beyond the item count without checking first.
     */
    public static void setItemEnabled(int index, boolean enabled) {
        if (GameState.menuScreen.items == null) {
            return;
        }
        if (index >= 0 && index <= GameState.menuScreen.items.length - 1) {
            GameState.menuScreen.items[index].enabled = enabled;
        }
    }

    /**
     * Converts the current key code into a type-0 event for ScreenManager, which handleEvent later
     * receives. It also advances the arrow-button animations.
     */
    public final void update() {
        if (!this.ready) {
            return;
        }
        if (engine.Display.getKeyCode() != -1) {
            ScreenManager keyEvent = ScreenManager.find(0, null);
            keyEvent.send(new int[]{engine.Display.getKeyCode()}, null);
            ScreenManager.add(keyEvent);
        }
        if (this.leftButton != null) {
            this.leftButton.update(engine.Display.frameTime);
        }
        if (this.rightButton != null) {
            this.rightButton.update(engine.Display.frameTime);
        }
        // A menu id cleared to -1 by anything other than closeMenu, such as the early return for
        // action 307 in menu 43, removes the screen here on the next frame.
        switch (this.menuId) {
            case -1:
                ScreenManager.remove(this);
                this.visible = false;
                this.ready = false;
                return;
        }
    }

    /**
     * Each sprite is built only when it is null and its frame is found, so a frame that is missing
     * now is tried again on a later call. Sprites 86 and 3 go through ensureSprite first; 92 is
     * only looked up. All three sit at 120,160 and differ by their offsets.
     */
    public static void loadOverlays() {
        engine.Frame icon;
        if (headerSprite == null && (icon = GameAssets.getSprite(92)) != null) {
            headerSprite = new engine.Display2();
            headerSprite.setFrame(icon);
            headerSprite.setPosition(120, 160);
            headerSprite.setOffset(0, -1);
        }
        if (frameSprite == null) {
            GameAssets.ensureSprite(86);
            engine.Frame frame;
            if ( ( frame = GameAssets.getSprite( 86 ) ) != null ) {
                frameSprite = new engine.Display2();
                frameSprite.setFrame( frame );
                frameSprite.setPosition( 120, 160 );
                frameSprite.setOffset(4, -1);
            }
        }
        if (footerSprite == null) {
            GameAssets.ensureSprite(3);

            engine.Frame footer;
            if ( ( footer = GameAssets.getSprite( 3 ) ) != null ) {
                footerSprite = new engine.Display2();
                footerSprite.setFrame( footer );
                footerSprite.setPosition( 120, 160 );
                footerSprite.setOffset(41, -1);
            }
        }
    }

    /**
     * Draws nothing while the menu is hidden, not ready or has id -1.
     */
    public final void paint() {
        if (!this.visible || !this.ready || !isActive()) {
            return;
        }
        if (this.headerImage != null) {
            engine.Display.graphics.setColor(0);
            engine.Display.graphics.fillRect(0, 0, 240, 320);
            this.headerImage.draw(engine.Display.graphics, this.headerX, 0, 0, 0, 0, 0);
        }
        // These sprites advance their animation only while they are painted here, not in update.
        if (isMapMenu() && this.layoutMode == 0) {
            if (headerSprite != null) {
                headerSprite.update(engine.Display.frameTime);
                headerSprite.draw();
            }
            if (frameSprite != null) {
                frameSprite.update(engine.Display.frameTime);
                frameSprite.draw();
            }
            if (footerSprite != null) {
                footerSprite.update(engine.Display.frameTime);
                footerSprite.draw();
            }
        } else if (!isMapMenu() && !this.statusOpen && !this.optionsOpen && !this.infoOpen) {
            GraphicsUtil.fillPanel(this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0);
        }
        if (GameState.busy) {
            TextSprite.drawTextAligned(engine.Display.graphics, GameAssets.getText(145), 120, 20, 17);
        }
        if (!this.statusOpen && !this.infoOpen && !this.optionsOpen) {
            // Unlike openMenu, this always counts one extra row. With screenWidth 240 and three
            // items, menuTop is (240-72)/2+30 = 114, so rows are drawn at 114, 132 and 150, and
            // labelY is 84.
            int menuTop = ((engine.Display.screenWidth - ((this.items.length + 1) * 18)) / 2) + 30;
            int labelY = (engine.Display.screenWidth - ((this.items.length + 1) * 18)) / 2;
            if (this.layoutMode == 2) {
                labelY = (engine.Display.screenWidth - 18) >> 1;
            }
            if (this.layoutMode != 0) {
                int labelX = (engine.Display.canvasWidth >> 1) + 20;
                if (this.iconId != -1) {
                    TextSprite.drawTextWrapped(engine.Display.graphics, GameAssets.getText(this.iconId), 4, 120, labelY, labelX, 30, 0, 3);
                }
            }
            // The selected item uses state 2 in the list and in layout 0, and state 1 in layout 2.
            if (this.layoutMode == 0) {
                this.items[this.selectedIndex].draw(2, 120, 220);
            } else if (this.layoutMode == 2) {
                this.items[this.selectedIndex].draw(1, 120, 180);
            } else {
                for (int i = 0; i < this.items.length; i++) {
                    int state = 0;
                    if (this.selectedIndex == i) {
                        state = 2;
                    }
                    this.items[i].draw(state, 120, menuTop + (i * 18));
                }
            }
            // The right button acts as the list cursor, drawn 5 below selectedY. With menuTop 114
            // and selection 1, selectedY is 114-13+18 = 119 and the cursor sits at y 124. Menus 44
            // and 16 move it left to x 50.
            int selectedY = (menuTop - 13) + (this.selectedIndex * 18);
            int buttonX = 70;
            if (this.layoutMode == 0) {
                if (this.leftButton != null) {
                    this.leftButton.setPosition(75, 212);
                    this.leftButton.draw();
                }
                if (this.rightButton != null) {
                    this.rightButton.setPosition(150, 212);
                    this.rightButton.draw();
                }
            } else if (this.layoutMode == 2) {
                if (this.leftButton != null) {
                    this.leftButton.setPosition(95, 172);
                    this.leftButton.draw();
                }
                if (this.rightButton != null) {
                    this.rightButton.setPosition(130, 172);
                    this.rightButton.draw();
                }
            } else {
                if (this.menuId == 44 || this.menuId == 16) {
                    buttonX = 50;
                }
                if (this.rightButton != null) {
                    this.rightButton.setPosition(buttonX, selectedY + 5);
                    this.rightButton.draw();
                }
            }
        }
        // Each frame redraws the "<" page ">" indicator against pageCount and fetches the text for
        // the current page. setText runs only when the page has changed, so the label's scroll
        // position survives from frame to frame.
        if (this.statusOpen) {
            engine.Display.setColor(-1358954496);
            engine.Display.fillRect(engine.Display.graphics, 0, 0, 240, 320);
            GameState.switchTo(-1, 1, true);
            TextSprite.drawTextAt(engine.Display.graphics, GameAssets.getText(8), 4, 120, 10, 3);
            TextSprite.drawTextAt(engine.Display.graphics, "<", 0, 98, 310, 3);
            TextSprite.drawTextAt(engine.Display.graphics, String.valueOf(this.pageIndex + 1), 8, 105, 310, 3);
            TextSprite.drawTextAt(engine.Display.graphics, "/" + this.pageCount + ">", 0, 120, 310, 3);
            this.pageText = GameAssets.getText(this.pageIndex + 301);
            if (this.pageLabel == null) {
                this.pageLabel = TextSprite.create(this.pageText, 19, 30, 202, 270, 1, 1, 20);
            } else if (!this.pageLabel.getText().equals(this.pageText)) {
                this.pageLabel.setText(this.pageText);
            }
            this.pageLabel.scroll();
            TextSprite.setFontSize(15);
            this.pageLabel.paint();
        }
        // Info overlay: always shows text 401 under title text 9, using the same lazy label
        // pattern as the status pages.
        if (this.infoOpen) {
            engine.Display.setColor(-1358954496);
            engine.Display.fillRect(engine.Display.graphics, 0, 0, 240, 320);
            GameState.switchTo(-1, 1, true);
            TextSprite.drawTextAt(engine.Display.graphics, GameAssets.getText(9), 4, 120, 10, 3);
            this.infoText = GameAssets.getText(401);
            if (this.infoLabel == null) {
                this.infoLabel = TextSprite.create(this.infoText, 30, 80, 180, 200, 1, 1, 17);
            } else if (!this.infoLabel.getText().equals(this.infoText)) {
                this.infoLabel.setText(this.infoText);
            }
            this.infoLabel.scroll();
            TextSprite.setFontSize(15);
            this.infoLabel.paint();
        }


        // Shows the sound setting as text 26 followed by text 27 when sound is on or 28 when it is
        // off. The confirm key toggles it in handleEvent.
        if (this.optionsOpen) {
            engine.Display.setColor(-1358954496);
            engine.Display.fillRect(engine.Display.graphics, 0, 0, 240, 320);
            GameState.switchTo(0, 1, true);
            TextSprite.drawTextAt(engine.Display.graphics, GameAssets.getText(7), 4, 120, 10, 3);
            TextSprite.drawTextWrapped(engine.Display.graphics, GameAssets.getText(211), 7, 120, 70, 180, 50, 0, 3);
            String line1 = GameAssets.getText(26);
            int soundIndex = GameState.soundOn ? 0 : 1;
            String line2 = line1 + "：" + GameAssets.getText(27 + soundIndex);
            TextSprite.drawTextAt(engine.Display.graphics, line2, 0, 120, 160, 3);
        }
    }

    /**
     * For these ids openMenu skips the panel and passes -1 to switchTo, paint may draw the
     * decoration sprites, and the back key is ignored.
     */
    private boolean isMapMenu() {
        return this.menuId == 0 || this.menuId == 8 || this.menuId == 52 || this.menuId == 51 || this.menuId == 7 || this.menuId == 40;
    }

    private boolean isSettingsMenu() {
        return this.menuId == 47;
    }

    public final boolean isActive() {
        return this.menuId != -1;
    }

    private boolean isTradeMenu() {
        return this.menuId == 42;
    }

    /**
     * Events carrying their own handler are passed on unchanged. Every other event returns true,
     * including the default case. player stays null when GameState.playerRef is null, and the
     * cases that call player directly need it to be set.
     */
    public final boolean handleEvent(ScreenManager screen) {
        EventHandler handler = screen.getHandler();
        if (handler != null) {
            return handler.handleEvent(screen);
        }
        int eventType = screen.getType();
        Player player = null;
        if (GameState.playerRef != null) {
            player = GameState.playerRef.get();
        }
        switch (eventType) {
            case 0:
                // Key codes 18, 11 or 5 activate. In the options overlay they toggle sound and
                // restart or stop playback to match; in the status and info overlays they do
                // nothing. A disabled item also swallows the key.
                if (engine.Display.isKeyDown(18) || engine.Display.isKeyDown(11) || engine.Display.isKeyDown(5)) {
                    if (this.statusOpen || this.infoOpen || this.optionsOpen) {
                        if (this.optionsOpen) {
                            GameState.soundOn = !GameState.soundOn;
                            if (!GameState.soundOn) {
                                AudioControl.stopSound();
                            } else {
                                AudioControl.playSound(0, -1);
                            }
                        }
                        return true;
                    }
                    MenuItem selected = this.items[this.selectedIndex];
                    if (!selected.enabled) {
                        return true;
                    }
                    // For these menus the item's actionId is posted as a new event, which returns
                    // to this method through one of the numbered cases below. Menu ids not listed
                    // here, with no default, ignore activation.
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
                        case 52:
                            this.pendingMessage = this.items[this.selectedIndex].actionId;
                            new StringBuffer().append("putmsg: ").append(this.pendingMessage);
                            ScreenManager.add(ScreenManager.find(this.pendingMessage, null));
                            break;
                        // Saves the chosen popup and tag for menu 48, whose 306 and 307 actions
                        // close that popup and pass the tag to Session.
                        case 16:
                            this.pendingPopup = (Popup) Popup.find(this.items[this.selectedIndex].value);
                            this.savedTag = this.items[this.selectedIndex].tag;
                            closeMenu();
                            switchMenu(48);
                            break;
                        // Opens menu 16 and then disables every row past maxSlots. For example,
                        // kind 0 with kindCount 0 and kindLimit 3 gives maxSlots 3, so rows 3 to 6
                        // are disabled. An unlisted kind leaves maxSlots at 0 and disables all
                        // seven rows.
                        case 20:
                            GameState.selectedKind = this.items[this.selectedIndex].value;
                            this.selectedIndex = 0;
                            closeMenu();
                            switchMenu(16);
                            int maxSlots = 0;
                            switch (GameState.selectedKind) {
                                case 0:
                                    if (GameState.kindCount > 0) {
                                        maxSlots = 7;
                                    } else {
                                        maxSlots = GameState.kindLimit;
                                    }
                                    break;
                                case 1:
                                    if (GameState.kindCount > 1) {
                                        maxSlots = 7;
                                    } else {
                                        maxSlots = GameState.kindLimit;
                                    }
                                    break;
                                case 2:
                                    maxSlots = GameState.kindLimit;
                                    break;
                            }
                            for (int i = 0; i < 7; i++) {
                                if (i > maxSlots - 1) {
                                    setItemEnabled(i, false);
                                }
                            }
                            break;
                    }
                } else if (engine.Display.isKeyDown(19)) {
                    if (!this.statusOpen && !this.infoOpen && !this.optionsOpen) {
                        if (isMapMenu() || isSettingsMenu() || isTradeMenu()) {
                            return true;
                        }
                        GameState.gameData.setPending(false);
                        closeMenu();
                        if (GameState.playerRef.get().canAct()) {
                            GameState.switchTo(0, 1, true);
                        } else {
                            GameState.switchTo(36, 29, true);
                        }
                    } else {
                        this.statusOpen = false;
                        this.infoOpen = false;
                        this.optionsOpen = false;
                        this.pageIndex = 0;
                        if (!isMapMenu()) {
                            GameState.switchTo(0, 1, true);
                        } else {
                            GameState.switchTo(0, -1, true);
                        }
                    }
                } else if (engine.Display.isKeyDown(14) || engine.Display.isKeyDown(2)) {
                    if (!this.statusOpen && !this.infoOpen && !this.optionsOpen) {
                        this.selectedIndex++;
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.optionsOpen) {
                        this.tabIndex++;
                        this.tabIndex %= this.tabCount;
                    }
                    if (this.statusOpen) {
                        this.pageIndex++;
                        if (this.pageIndex > this.pageCount - 1) {
                            this.pageIndex = 0;
                        }
                    }
                } else if (engine.Display.isKeyDown(8) || engine.Display.isKeyDown(1)) {
                    if (!this.statusOpen && !this.infoOpen && !this.optionsOpen) {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.itemCount - 1;
                        }
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.optionsOpen) {
                        this.tabIndex--;
                        if (this.tabIndex < 0) {
                            this.tabIndex = this.tabCount - 1;
                        }
                        this.tabIndex %= this.tabCount;
                    }
                    if (this.statusOpen) {
                        this.pageIndex--;
                        if (this.pageIndex < 0) {
                            this.pageIndex = this.pageCount - 1;
                        }
                    }
                } else if (engine.Display.isKeyDown(10) || engine.Display.isKeyDown(3)) {
                    if (!this.statusOpen && !this.infoOpen && !this.optionsOpen) {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.itemCount - 1;
                        }
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.statusOpen) {
                        this.pageIndex--;
                        if (this.pageIndex < 0) {
                            this.pageIndex = this.pageCount - 1;
                        }
                    }
                } else if (engine.Display.isKeyDown(12) || engine.Display.isKeyDown(4)) {
                    if (!this.statusOpen && !this.infoOpen && !this.optionsOpen) {
                        this.selectedIndex++;
                        this.selectedIndex %= this.itemCount;
                    }
                    if (this.statusOpen) {
                        this.pageIndex++;
                        if (this.pageIndex > this.pageCount - 1) {
                            this.pageIndex = 0;
                        }
                    }
                }
                return true;
            // While busy, the event is ignored. Without a saved game it opens menu 7 with row 1
            // preselected; the assignment follows switchMenu because openMenu resets the selection
            // to 0. Otherwise it tears the session down and sets next state 3/5 with phase 4.
            case 200:
                if (GameState.busy) {
                    return true;
                }
                if (!GameState.hasSavedGame) {
                    Inventory.setLocked(true);
                    Inventory.setActive(true);
                    ScreenManager.remove(this);
                    switchMenu(7);
                    this.selectedIndex = 1;
                    return true;
                }
                GraphicsUtil.stopAll();
                Inventory.setActive(true);
                GameState.needsRefresh = true;
                if (!GameState.busy) {
                    GameState.setPaused(true);
                    Inventory.setLocked(true);
                    Music.setEnabled(true);
                    GameState.resetSession();
                    resetMenu();
                    GameState.nextState = 3;
                    GameState.nextSubState = 5;
                    GameState.setPhase(4);
                }
                return true;
            // Runs the current menu's action, then restores the view to match the menu type and
            // player state, then closes the menu. Menu 50 closes itself first and clears
            // shouldCloseMenu so the menu is not closed twice.
            case 306:
                boolean shouldCloseMenu = true;
                switch (this.menuId) {
                    case 4:
                        try {
                            GameState.cleanupLevel();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 7:
                        GraphicsUtil.stopAll();
                        Inventory.setActive(true);
                        GameState.setPaused(true);
                        Inventory.setLocked(true);
                        Music.setEnabled(true);
                        GameState.resetSession();
                        resetMenu();
                        GameState.nextState = 3;
                        GameState.nextSubState = 5;
                        GameState.setPhase(4);
                        GameState.needsRefresh = true;
                        Session.cachedPage = null;
                        break;
                    case 37:
                        // Copies eleven player values into setStats: indices 0, 8 to 15, 5 and 16,
                        // in that order. This runs only when the player has stats.
                        int[] values = GameState.playerRef.get().getValues();
                        if (GameState.playerRef.get().hasStats()) {
                            int health = values[0];
                            int level = values[8];
                            int attack = values[9];
                            int defense = values[10];
                            int speed = values[11];
                            int luck = values[12];
                            int agility = values[13];
                            int intel = values[14];
                            int stamina = values[15];
                            int mood = values[5];
                            int special = values[16];
                            GameState.gameData.setStats(health, level, attack, defense, speed, luck, agility, intel, stamina, mood, special);
                            GameState.playerRef.get().refresh();
                            GameState.playerRef.get().refreshBag();
                        }
                        break;
                    case 38:
                        GameState.resetSession();
                        resetMenu();
                        GameState.nextState = 2;
                        GameState.nextSubState = 3;
                        GameState.setPhase(4);
                        GameState.gameData.resetLevel();
                        break;
                    case 40:
                        // Stops sound, saves and releases every cache, then hands control to
                        // Launcher with an address read from the "CNF" settings.
                        AudioControl.stopAllSounds();
                        GameState.saveAll();
                        GameState.releaseAll();
                        GameAssets.clearSpriteInfo();
                        GameAssets.unloadAllSprites();
                        GraphicsUtil.releaseImages();
                        GraphicsUtil.releaseCache();
                        GameData.reset();
                        Shop.reset();
                        Inventory.clearAll();
                        System.gc();
                        String url = JYWrapper.settings.get("CNF", "URL");
                        Launcher.open(JMIDlet.midlet, "EXIT", 1, url);
                        break;
                    case 43:
                        if (GameState.gameData.canPlace()) {
                            GameState.gameData.setSlot(Inventory.slotX, Inventory.slotY);
                        }
                        break;
                    case 46:
                        Music.select(this.items[this.selectedIndex].value);
                        GameState.playerRef.get().finish();
                        ScreenManager.remove(GameState.playerRef.get());
                        break;
                    case 47:
                        GameState.soundOn = true;
                        closeMenu();
                        GameState.nextState = 1;
                        GameState.nextSubState = 2;
                        GameState.setPhase(4);
                        break;
                    case 48:
                        GameState.cleanupLevel();
                        if (this.pendingPopup != null) {
                            this.pendingPopup.close();
                        }
                        this.pendingPopup = null;
                        Session.savedTag = this.savedTag;
                        break;
                    case 50:
                        closeMenu();
                        shouldCloseMenu = false;
                        // The chosen quantity is read from the selected item before any use.
                        // Tradable players with a positive count call tryPurchase with shop index
                        // values[0] and cost values[5].
                        this.purchaseCount = this.items[this.selectedIndex].value;
                        int[] itemValues = GameState.playerRef.get().getValues();
                        // the chosen count is consumed once
                        int count = this.purchaseCount;
                        this.purchaseCount = 0;
                        if (count > 0 && GameState.playerRef.get().isTradable()) {
                            int shopIndex = itemValues[0];
                            int cost = itemValues[5];
                            if (GameState.gameData.tryPurchase(shopIndex, count, cost)) {
                                if (Shop.isCompleted(shopIndex)) {
                                    GameState.playerRef.get().apply(GameState.playerRef.get().getSlot(5));
                                    GameState.playerRef.get().refresh();
                                    GameState.playerRef.get().refreshBag();
                                    GameState.playerRef.get().commit();
                                }
                                // Last slot 6 shows text 105 and 206 together. Otherwise text 105
                                // is shown only when the warned flag is clear, and the flag is
                                // cleared in either case.
                                if (GameState.gameData.lastSlot == 6) {
                                    String warning = GameAssets.getText(105) + "\n\\6" + GameAssets.getText(206);
                                    GraphicsUtil.clearEffects();
                                    MessageBox.show(3, 105, 1000);
                                    PageScreen.spareScreen.showMessage(warning, 3);
                                    GameState.playerRef.get().refresh();
                                    GameState.playerRef.get().refreshBag();
                                } else if (!GameState.gameData.warned) {
                                    MessageBox.show(3, 105, 1000);
                                    GameState.gameData.warned = false;
                                } else {
                                    GameState.gameData.warned = false;
                                }
                            }
                        } else if (!GameState.playerRef.get().canDeal()) {
                            shouldCloseMenu = false;
                        } else if (GameState.gameData.inSellMode()) {
                            GameState.gameData.applyUse(player.getId(), count);
                            GameState.playerRef.get().apply(GameState.playerRef.get().getSlot(3));
                            GameState.playerRef.get().refresh();
                            GameState.playerRef.get().refreshBag();
                        } else if (GameState.gameData.inUseMode()) {
                            GameState.gameData.setPending(false);
                            int buyItemId = player.getValues()[0];
                            if (GameState.gameData.canAfford(buyItemId)) {
                                GameState.gameData.applyBonus(player.getId() << 1, count);
                                GameState.playerRef.get().apply(GameState.playerRef.get().getSlot(3));
                                GameState.playerRef.get().refresh();
                                GameState.playerRef.get().refreshBag();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Skipped entirely when playerRef is null. Map and settings menus always take the
                // -1 variant.
                if (!isMapMenu() && !isSettingsMenu()) {
                    if (GameState.playerRef != null) {
                        if (GameState.playerRef.get().canAct()) {
                            GameState.switchTo(0, 1, true);
                        } else {
                            GameState.switchTo(36, 29, true);
                        }
                    }
                } else {
                    GameState.switchTo(0, -1, true);
                }
                if (shouldCloseMenu) {
                    closeMenu();
                }
                return true;
            // These three cases only raise a flag. From then on paint draws that overlay and the
            // key handling routes input to it.
            case 202:
                this.optionsOpen = true;
                return true;
            case 203:
                this.statusOpen = true;
                return true;
            case 204:
                this.infoOpen = true;
                return true;
            // Removes the screen before opening menu 40 with row 1 preselected. The event is
            // ignored while busy.
            case 205:
                if (GameState.busy) {
                    return true;
                }
                ScreenManager.remove(this);
                switchMenu(40);
                this.selectedIndex = 1;
                return true;
            case 206:
                closeMenu();
                switchMenu(38);
                this.selectedIndex = 1;
                return true;
            // Only trade menu 42 confirms the trade data. Popup 15 is closed and the menu and
            // session are reset in either case.
            case 207:
                if (this.menuId == 42) {
                    GameState.gameData.confirm();
                }
                Popup popup = (Popup) Popup.find(15);
                popup.close();
                resetMenu();
                GameState.resetSession();
                // Same teardown as the saved-game path of event 200, but without stopAll,
                // Inventory.setActive or needsRefresh.
                return true;
            case 208:
                if (!GameState.busy) {
                    GameState.setPaused(true);
                    Inventory.setLocked(true);
                    Music.setEnabled(true);
                    GameState.resetSession();
                    resetMenu();
                    GameState.nextState = 3;
                    GameState.nextSubState = 5;
                    GameState.setPhase(4);
                }
                return true;
            // Opens menu 43 when inventory has 86. Otherwise it uses key state 4 if pressed, or
            // shows message 120.
            case 209:
                closeMenu();
                if (Inventory.has(86)) {
                    switchMenu(43);
                    return true;
                } else if (KeyState.isPressed(4)) {
                    GameState.consume(4);
                    return true;
                } else {
                    MessageBox.show(3, 120, 1000);
                    return true;
                }
            case 210:
                closeMenu();
                switchMenu(44);
                return true;
            // The selected item's value is read before closeMenu. closeMenu can reopen an earlier
            // menu and rebuild items, and the item would then be gone.
            case 211:
                if (KeyState.isPressed(2)) {
                    GameState.consume(2);
                    GameState.selectedArg = this.items[this.selectedIndex].value;
                }
                closeMenu();
                GameState.switchTo(36, 29, true);
                return true;
            case 212:
                closeMenu();
                if (GameState.playerRef.get().canAct()) {
                    GameState.switchTo(0, 1, true);
                } else {
                    GameState.switchTo(36, 29, true);
                }
                return true;
            // Key state 5 is used unless the inventory is at max level, and a notice appears in
            // that case. Without key state 5, message 209 is shown. This and the next two cases
            // always end by closing the menu and calling switchTo(36, 29).
            case 213:
                if (KeyState.isPressed(5)) {
                    if (!Inventory.isMaxLevel()) {
                        GameState.consume(5);
                    } else {
                        Inventory.showText("你已经满级！", 1500);
                    }
                } else {
                    MessageBox.show(3, 209, 1500);
                }
                closeMenu();
                GameState.switchTo(36, 29, true);
                return true;
            case 214:
                if (KeyState.isPressed(6)) {
                    MessageBox.show(3, 117, 1000);
                } else {
                    MessageBox.show(3, 209, 1500);
                }
                closeMenu();
                GameState.switchTo(36, 29, true);
                return true;
            // With key state 7, holding 85 shows message 117. A count of 1 for 85 consumes key
            // state 7 instead, and otherwise message 150 is shown.
            case 215:
                if (KeyState.isPressed(7)) {
                    if (Inventory.has(85)) {
                        MessageBox.show(3, 117, 1000);
                    } else if (Inventory.hasCount(85, 1)) {
                        GameState.consume(7);
                    } else {
                        MessageBox.show(3, 150, 2000);
                    }
                } else {
                    MessageBox.show(3, 209, 1500);
                }
                closeMenu();
                GameState.switchTo(36, 29, true);
                return true;
            // Stops all sounds and opens a fixed web address with GraphicsUtil.openUrl; the menu
            // stays open.
            case 216:
                AudioControl.stopAllSounds();
                String url2 = "http://portal.example/gamecms/go/jpgd";
                GraphicsUtil.openUrl(url2);
                return true;
            // Always records the player's id as selected. Slot 3 is applied and committed only
            // when the inventory does not hold that id yet.
            case 300:
                boolean has = Inventory.hasItem(player.getId());
                GameState.gameData.setSelected(player.getId());
                if (!has) {
                    GameState.playerRef.get().apply(GameState.playerRef.get().getSlot(3));
                    GameState.playerRef.get().refresh();
                    GameState.playerRef.get().refreshBag();
                    GameState.playerRef.get().commit();
                }
                closeMenu();
                return true;
            // Sets pending before opening menu 50, whose items openMenu sizes from the sell and
            // use modes.
            case 301:
                closeMenu();
                GameState.gameData.setPending(true);
                switchMenu(50);
                return true;
            // Every branch adds values2[0]. A non-special player whose kind is outside 0 to 2 adds
            // nothing, but slot 3 is still applied.
            case 302:
                int[] values2 = player.getValues();
                if (!player.isSpecial()) {
                    switch (player.getKind()) {
                        case 0:
                            GameState.gameData.addItem(values2[0]);
                            break;
                        case 1:
                            GameState.gameData.addItem(values2[0]);
                            break;
                        case 2:
                            GameState.gameData.addItem(values2[0]);
                            break;
                    }
                } else {
                    GameState.gameData.addItem(values2[0]);
                }
                GameState.playerRef.get().apply(GameState.playerRef.get().getSlot(3));
                GameState.playerRef.get().refresh();
                GameState.playerRef.get().refreshBag();
                closeMenu();
                return true;
            default:
                return true;
            // Falls back to the last slot number when the selected item's value is -1. Otherwise
            // the item's value is sent with Player busy set around the send.
            case 304:
                closeMenu();
                int slotNum = GameState.gameData.lastSlot;
                MenuItem slotItem = this.items[this.selectedIndex];
                if (slotItem.value != -1) {
                    slotNum = slotItem.value;
                    Player.setBusy(true);
                }
                Player.send(Player.KIND_STAT, 5, slotNum);
                Player.setBusy(false);
                return true;
            case 305:
                closeMenu();
                GameState.gameData.setBrowsing(true);
                Player.send(Player.KIND_LIST, 3, 0);
                GameState.playerRef.get().rebuild();
                return true;
            // Menu 43 confirms, closes popup 15 and returns early. setMenuId(-1) after closeMenu
            // drops any menu that closeMenu reopened. Menu 38 reopens menu 1, or menu 2 on a first
            // run, and so skips the final close.
            case 307:
                boolean shouldCloseMenu2 = true;
                if (this.menuId == 43) {
                    GameState.gameData.confirm();
                    closeMenu();
                    Popup popup2 = (Popup) Popup.find(15);
                    popup2.close();
                    setMenuId(-1);
                    GameState.resetSession();
                    return true;
                }
                if (this.menuId == 47) {
                    GameState.soundOn = false;
                    GameState.nextState = 1;
                    GameState.nextSubState = 2;
                    GameState.setPhase(4);
                } else if (this.menuId == 48) {
                    if (this.pendingPopup != null) {
                        this.pendingPopup.close();
                    }
                    this.pendingPopup = null;
                    Session.savedTag = this.savedTag;
                } else if (this.menuId == 38) {
                    shouldCloseMenu2 = false;
                    closeMenu();
                    if (!GameState.isFirstRun()) {
                        switchMenu(1);
                    } else {
                        switchMenu(2);
                    }
                }
                if (!isMapMenu() && !isSettingsMenu()) {
                    if (GameState.playerRef.get().canAct()) {
                        GameState.switchTo(0, 1, true);
                    } else {
                        GameState.switchTo(36, 29, true);
                    }
                } else {
                    GameState.switchTo(0, -1, true);
                }
                if (shouldCloseMenu2) {
                    closeMenu();
                }
                return true;
            // Closes the menu, sends the main request, moves the player to stage 12 and makes the
            // player the active screen.
            case 310:
                closeMenu();
                Player.send(Player.KIND_MAIN);
                player.setStage(12);
                ScreenManager.setActive(player);
                return true;
            case 401:
                closeMenu();
                switchMenu(33);
                return true;
            // 402 and 403 both close the menu, send a request of their kind and restore the normal
            // view with switchTo(0, 1).
            case 402:
                closeMenu();
                Player.send(Player.KIND_BUY, 10, -1);
                GameState.switchTo(0, 1, true);
                return true;
            case 403:
                closeMenu();
                Player.send(Player.KIND_MAIN, 12, 0);
                GameState.switchTo(0, 1, true);
                return true;
        }
    }

}
