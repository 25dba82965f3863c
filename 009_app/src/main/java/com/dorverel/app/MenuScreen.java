/*
 * Runs the game's configurable menus: definitions are read once from the MENU config section into
 * a static table keyed by menu id, and showMenu opens one on the shared GameScreen.gameData
 * instance by building MenuItem objects from that definition and registering the instance with
 * InputDispatcher. tick turns the last pressed key into a code-0 dispatcher, and handleInput moves
 * the selection or, on confirm, pushes the chosen item's actionId as a new code that the same
 * switch handles by restarting, opening panels, buying or closing. paint draws the background,
 * banners or popup frame, items, arrows and three full-screen overlays. closeMenu reopens the
 * previous menu, giving a one-step back chain.
 */
package com.dorverel.app;

import java.util.Hashtable;

import engine.GameCanvasBase;
import engine.SpriteImage;
import engine.TileLayer;

public class MenuScreen implements InputHandler {

    /**
     * Resource string id drawn as the menu title, taken from definition value 1; -1 means no
     * title, which also removes one row from the popup height calculation.
     */
    private int iconId = 0;
    /**
     * Loaded from the resource id in definition value 2 when that id is zero or more, otherwise
     * null; when set, paint clears the whole screen to black before drawing it.
     */
    private SpriteImage background;
    /**
     * Horizontal position passed to background.draw, taken from definition value 3.
     */
    private int backgroundX = 0;
    /**
     * Number of items built by openMenu and the modulus used to wrap selectedIndex; for menu 50 it
     * is replaced by the slot limit or by 2.
     */
    private int itemCount = 0;
    /**
     * Definition value 12: 0 shows only the selected item at y 220 with both arrow buttons, 2
     * shows only the selected item at y 180 in a fixed-height frame, and any other value draws the
     * whole list.
     */
    private int layoutMode = 1;
    private int pendingIndex = 0;
    private int pendingFlag = 0;

    /**
     * Both ready and canDraw must be true for paint to draw; openMenu sets both, and closeMenu and
     * tick (on menu -1) clear both together.
     */
    private boolean ready = false;
    boolean canDraw = false;
    /**
     * Array of length itemCount rebuilt by each openMenu; handleInput and paint index it with
     * selectedIndex.
     */
    private MenuItem[] items;

    /**
     * Popup chosen from menu 16, held until menu 48 is confirmed or cancelled, when it is closed
     * and cleared.
     */
    private Popup pendingPanel;
    /**
     * Data value of the menu 16 item, copied into HudRenderer.lastChoice when menu 48 is answered
     * either way.
     */
    private int pendingValue = 0;
    /**
     * Holds the current definition: value 1 is the title, 2 the background, 3 its x, 4 the item
     * count, 12 the layout, and values from 5 on are item ids.
     */
    private DataRecord menuData;
    /**
     * Both arrow buttons are created lazily from image resource 4 the first time any menu opens
     * and then reused by every later menu; left plays action 1, right action 2.
     */
    private TileLayer leftButton;
    private TileLayer rightButton;

    /**
     * Maps an Integer menu id to its int array definition, whose first value is that same id;
     * built once by loadMenus and read by showMenu.
     */
    private static Hashtable menuTable;
    //----------------------------------------------------

    int menuId = -1;// 菜单编号
    /**
     * Wrapped into 0..itemCount-1 by handleInput and reset to 0 by openMenu, so callers that want
     * the second item preselected set it to 1 after showMenu.
     */
    int selectedIndex = 0;// 选中的项目索引
    private int previousMenuId = -1;// 上个菜单
    /**
     * Last actionId pushed by a confirm, kept only as a record of that action.
     */
    private int messageId = 0;
    /**
     * Cycled by the help overlay; with subCount fixed at 1, subIndex stays 0.
     */
    private int subCount = 1;
    private int subIndex = 0;
    /**
     * The page overlay has pageSize pages; pageIndex wraps in 0..pageSize-1 and selects string 301
     * + pageIndex, and it is reset to 0 when the overlay closes.
     */
    private int pageSize = 4;
    private int pageIndex = 0;
    /**
     * Only used inside the menu 50 confirm, where it is set from the item argument and cleared
     * straight away.
     */
    private int pendingAmount = 0;
    /**
     * Frame rectangle computed by openMenu for menus that are not simple and drawn by paint while
     * no overlay is showing.
     */
    private int popupX = 0;
    private int popupY = 0;
    private int popupWidth = 0;
    private int popupHeight = 0;
    /**
     * Shared by every instance, created once by loadBanners, and drawn only for simple menus with
     * layoutMode 0; each stays null if its image fails to load.
     */
    static TileLayer headerBanner;
    static TileLayer menuBanner;
    static TileLayer footerBanner;
    /**
     * While any of these three overlay flags is set, the item list and arrows are not drawn and
     * the direction keys page or cycle the overlay instead of moving the selection.
     */
    private boolean showPageDialog = false;
    private boolean showNoticeDialog = false;
    private boolean showHelpDialog = false;
    /**
     * Each ScrollingText is created on first use and only given new text when the resource string
     * differs, so the same page keeps its scroll state across frames.
     */
    private ScrollingText pageText;
    private String pageTextValue = "";
    private ScrollingText noticeText;
    private String noticeTextValue = "";
//==============================================================
    /**更换当前的菜单id*/
    private void changeMenu(int menuTwan) {
        // Recording the menu being replaced lets closeMenu reopen it; calling this twice in a row
        // therefore forgets the older menu.
        previousMenuId = menuId;
        menuId = menuTwan;
    }

    private void resetMenu() {
        // Clearing previousMenuId before closeMenu stops the back chain, so the call ends with no
        // menu open.
        previousMenuId = menuId = -1;
        background = null;
        closeMenu();
    }

    private void closeMenu() {
        // Unregisters first so the instance only gets input again if a previous menu is reopened
        // through showMenu.
        InputDispatcher.remove(this);
        canDraw = ready = false;
        // 判断，如果上个菜单不为空，则呼出上个菜单。
        if (previousMenuId != -1 && previousMenuId != 47) {
            // Copied because showMenu reaches changeMenu, which overwrites previousMenuId with the
            // menu being closed.
            int backMenuId = previousMenuId;
            showMenu(previousMenuId);
            // After returning to menus 0, 52, 51 or 8, item 1 is enabled only when
            // GameScreen.musicEnabled is false.
            if (backMenuId == 0 || backMenuId == 52 || backMenuId == 51 || backMenuId == 8) {
                setItemEnabled(1, !GameScreen.musicEnabled);
            }
            return;
        }
        // changeMenu stores the closing menu as previous, so the next line clears it to leave the
        // chain empty.
        changeMenu(-1);
        previousMenuId = -1;
    }

    /**
     * Only the first call builds the table: MC gives the entry count, and entries M1..Mn are comma
     * lists whose first number becomes the key; for example an entry starting with 16 is stored
     * under Integer 16. The section is released afterwards.
     */
    public static void loadMenus() {

        if (menuTable == null) {
            menuTable = new Hashtable();
            ConfigLoader loader = ConfigLoader.getInstance();
            Hashtable sectionData = loader.getSection("MENU");
            int count = Integer.parseInt((String) sectionData.get("MC"));
            for (int i = 0; i < count; i++) {
                int[] values = ConfigLoader.parseIntArray((String) sectionData.get("M" + (i + 1)), 0, ",", 0);
                menuTable.put(new Integer(values[0]), values);
            }
            loader.release("MENU");
        }
    }

    //在这里打开菜单
    private void openMenu(final int menuId, final int[] data) {
        // Must run before the field reads below; the parameter shadows the field, so the code uses
        // this.menuId for the new id.
        changeMenu(menuId);

        menuData = DataRecord.create();
        if (data == null)
            new StringBuffer().append("Menu没有定义，id：").append(this.menuId);
        menuData.load(data);
        final int bgId = menuData.values[2];
        backgroundX = menuData.values[3];
        itemCount = menuData.values[4];
        iconId = menuData.values[1];
        layoutMode = menuData.values[12];

        // Menu 50 picks a quantity: in slot or pair mode the count comes from the battle scene's
        // limit for the panel's slot, and a unique catalog item overrides it to 2.
        if (this.menuId == 50) {
            PanelScreen panelPage = GameScreen.saveData.getPanel();
            if (panelPage.hasPanel()) {
                if (GameScreen.battleScene.isSlotMode() || GameScreen.battleScene.isPairMode())
                    itemCount = GameScreen.battleScene.getSlotLimit(panelPage.getSlot());

            }

            if (panelPage.isItemSelected()) {
                final int equipId = panelPage.getItemData()[0];
                if (Catalog.isUnique(equipId)) {
                    itemCount = 2;
                }
            }
        }

        items = new MenuItem[itemCount];

        if (leftButton == null) {
            leftButton = new TileLayer();
            final SpriteImage image = ResourceLoader.loadImage(4);
            leftButton.setImage(image);
            leftButton.setAction(1);
        }
        if (rightButton == null) {
            rightButton = new TileLayer();
            final SpriteImage image = ResourceLoader.loadImage(4);
            rightButton.setImage(image);
            rightButton.setAction(2);
        }

        for (int i = 0; i < itemCount; i++) {

            // Every menu 50 item uses definition 500 and carries a quantity argument: in slot or
            // pair mode these are 1..itemCount, otherwise 0..itemCount-1. With three items in slot
            // mode the arguments are 1, 2 and 3.
            if (this.menuId == 50) {
                items[i] = MenuItem.create(500);
                // A null item is left in the array; paint and handleInput would then fail on it
                // when it is selected.
                if (items[i] != null) {
                    if (GameScreen.battleScene.isSlotMode() || GameScreen.battleScene.isPairMode()) {
                        items[i].argument = i + 1;
                    } else {
                        items[i].argument = i;
                    }
                }
            } else {
                // Other menus take item ids from definition values 5 onward, so the definition
                // must hold at least itemCount ids after index 4.
                items[i] = MenuItem.create(menuData.values[i + 5]);

            }
        }

        if (bgId >= 0) {
            background = ResourceLoader.loadImage(bgId);
        } else {
            background = null;
        }

        this.selectedIndex = 0;

        // Simple menus and menu 42 show hint 0 with -1 as the second hint value; all others show
        // hints 0 and 1.
        if (isSimpleMenu() || isMenu42()) {
            GameScreen.setHints(0, -1, true);
        } else {
            GameScreen.setHints(0, 1, true);
        }

        ready = true;
        canDraw = true;

        if (!isSimpleMenu()) {
            // Centers the item rows, plus one row for a title, on screenWidth and lifts them 20
            // pixels. For example, 3 items with a title give (screenWidth - 72) / 2 - 20 and a
            // height of 3 * 18 + 60 = 114. Layout 2 uses a fixed 78 high frame centered as
            // (screenWidth - 78) >> 1, since the shift binds after the subtraction.
            int offsetY = (GameCanvasBase.screenWidth - ((items.length + (iconId == -1 ? 0 : 1)) * 18)) / 2 - 20;
            int rectHeight = items.length * 18 + 60;
            if (this.layoutMode == 2) {
                rectHeight = 78;
                offsetY = GameCanvasBase.screenWidth - 78 >> 1;
            }
            popupX = 50;
            popupY = offsetY;
            popupWidth = 140;
            popupHeight = rectHeight;
        }
    }

    /**
     * Gives every item whose actionId is 306 the same argument, whatever its position; requires
     * items to be built by openMenu first.
     */
    public final void setItemArgByType(final int itemType, final int arg) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].actionId == 306) {
                items[i].argument = arg;
            }
        }
    }

    /**
     * Does nothing if that menu is already open, or if a Dialog instance exists and isOpen(4) is
     * false; an id missing from the table passes null to openMenu.
     */
    public static void showMenu(final int menuId) {
        if (GameScreen.gameData.menuId == menuId) return;
        if (Dialog.instance != null) {
            if (!Dialog.instance.isOpen(4)) {
                return;
            }
        }
        GameScreen.gameData.openMenu(menuId, (int[]) menuTable.get(new Integer(menuId)));
        // make sure the menu receives input
        if (InputDispatcher.current() != GameScreen.gameData) {
            InputDispatcher.push(GameScreen.gameData);
        }
    }

    /**
     * Static, so it always acts on GameScreen.gameData's items; indexes outside the array are
     * ignored, so with 3 items index 3 does nothing.
     */
    public static void setItemEnabled(int itemIndex, boolean enabled) {

        if (GameScreen.gameData.items == null) {
            return;
        }

        if (itemIndex < 0 || itemIndex > GameScreen.gameData.items.length - 1)
            return;

        GameScreen.gameData.items[itemIndex].enabled = enabled;
    }

    public final void tick() {
        // Each frame with a key pending, a code-0 dispatcher carrying that key is pushed, which
        // reaches handleInput's case 0 where key states are read.
        if (canDraw) {
            if (GameCanvasBase.getLastKey() != -1) {
                final InputDispatcher inputDispatcher = InputDispatcher.create(0, null);
                final int[] args = new int[1];
                args[0] = GameCanvasBase.getLastKey();
                inputDispatcher.setArgs(args, null);
                InputDispatcher.push(inputDispatcher);
            }
            if (leftButton != null) {
                leftButton.update(GameCanvasBase.frameTime);
            }
            if (rightButton != null) {
                rightButton.update(GameCanvasBase.frameTime);
            }
            switch (menuId) {
            // Catches menus set to -1 through changeMenu alone, as in the menu 43 cancel, and
            // stops input and drawing for them.
            case -1:
                InputDispatcher.remove(this);
                canDraw = ready = false;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Each banner is built once and only if its image loads; images 86 and 3 are preloaded first.
     * All three sit at 120,160 and differ only in the animation index they play.
     */
    public static void loadBanners() {
        SpriteImage image;
        if (headerBanner == null) {
            if ((image = ResourceLoader.loadImage(92)) != null) {
                headerBanner = new TileLayer();
                headerBanner.setImage(image);
                headerBanner.setPosition(120, 160);
                headerBanner.playAnimation(0, -1);
            }
        }
        if (menuBanner == null) {
            ResourceLoader.preload(86);
            if ((image = ResourceLoader.loadImage(86)) != null) {
                menuBanner = new TileLayer();
                menuBanner.setImage(image);
                menuBanner.setPosition(120, 160);
                menuBanner.playAnimation(4, -1);
            }
        }
        if (footerBanner == null) {
            ResourceLoader.preload(3);
            if ((image = ResourceLoader.loadImage(3)) != null) {
                footerBanner = new TileLayer();
                footerBanner.setImage(image);
                footerBanner.setPosition(120, 160);
                footerBanner.playAnimation(41, -1);
            }
        }
    }

    public final void paint() {

        // Nothing is drawn unless a menu id is set and openMenu has finished.
        if (ready && canDraw && isMenuActive()) {

            if (background != null) {
                GameCanvasBase.graphics.setColor(0);
                // The full 240 by 320 fill clears the previous frame where the background image
                // does not cover it.
                GameCanvasBase.graphics.fillRect(0, 0, 240, 320);
                background.draw(GameCanvasBase.graphics, this.backgroundX, 0, 0, 0, 0, 0);
            }

            if (isSimpleMenu() && layoutMode == 0) {
                if (headerBanner != null) {
                    // Banners advance by frameTime only while painted, so their animation pauses
                    // when another layout is shown.
                    headerBanner.update(GameCanvasBase.frameTime);
                    headerBanner.paint();
                }
                if (menuBanner != null) {
                    menuBanner.update(GameCanvasBase.frameTime);
                    menuBanner.paint();
                }
                if (footerBanner != null) {
                    footerBanner.update(GameCanvasBase.frameTime);
                    footerBanner.paint();
                }
            } else {
                // The popup frame is hidden behind overlays so their translucent fill does not
                // show it.
                if (!isSimpleMenu() && !showPageDialog && !showHelpDialog && !showNoticeDialog)
                    CinematicEngine.drawFrame(popupX, popupY, popupWidth, popupHeight, 0);
            }

            if (!this.showPageDialog && !showNoticeDialog && !showHelpDialog) {

                // titleY counts one extra row for the title and the list starts 30 pixels lower;
                // with 3 items titleY is (screenWidth - 72) / 2. Layout 2 instead centers a single
                // 18 pixel row.
                int titleY = (GameCanvasBase.screenWidth - (items.length + 1) * 18) / 2;
                int listY = titleY + 30;
                if (this.layoutMode == 2)
                    titleY = GameCanvasBase.screenWidth - 18 >> 1;
                int centerX = 120;
                // The title is drawn only for list and compact layouts with a title id, wrapped to
                // half the screen height plus 20.
                if (this.layoutMode != 0 && iconId != -1) {
                    final int titleWidth = (GameCanvasBase.screenHeight >> 1) + 20;
                    final String iconName = ResourceLoader.getString(iconId);
                    ScrollingText.drawWrapped(GameCanvasBase.graphics, iconName, 4, centerX, titleY, titleWidth, 30, 0, 3);
                }
                final int menusize = this.items.length;

                if (layoutMode == 0) {
                    // Single-item layouts draw just the selected entry, using flag 2 for layout 0
                    // and flag 1 for layout 2; the list gives flag 2 to the selected row and 0 to
                    // the rest.
                    items[selectedIndex].draw(2, centerX, 220);
                } else if (layoutMode == 2) {
                    items[selectedIndex].draw(1, centerX, 180);
                } else {// 展现的菜单
                    for (int i = 0; i < menusize; i++) {
                        int flag = 0;
                        if (this.selectedIndex == i) {
                            flag = 2;
                        }
                        items[i].draw(flag, centerX, listY + 18 * i);
                    }
                }

                // Aligns the arrow with the selected row: with selectedIndex 2 it is at listY +
                // 23, drawn 5 pixels lower.
                final int indicatorY = listY - 13 + 18 * selectedIndex;
                int indicatorX = 70;
                if (layoutMode == 0) {
                    if (leftButton != null) {
                        leftButton.setPosition(75, 212);
                        leftButton.paint();
                    }
                    if (rightButton != null) {
                        rightButton.setPosition(150, 212);
                        rightButton.paint();
                    }
                } else if (layoutMode == 2) {
                    if (leftButton != null) {
                        leftButton.setPosition(95, 172);
                        leftButton.paint();
                    }
                    if (rightButton != null) {
                        rightButton.setPosition(130, 172);
                        rightButton.paint();
                    }
                } else {
                    // Menus 44 and 16 move the list arrow 20 pixels left, to x 50.
                    if (menuId == 44 || menuId == 16) {
                        indicatorX -= 20;
                    }
                    if (rightButton != null) {
                        rightButton.setPosition(indicatorX, indicatorY + 5);
                        rightButton.paint();
                    }
                }
            }

            if (showPageDialog) {
                // 0xAF000000 darkens the screen with a translucent black before the page overlay
                // title (string 8) is drawn.
                GameCanvasBase.setColor(0xAF000000);
                GameCanvasBase.fillRect(GameCanvasBase.graphics, 0, 0, 240, 320);
                GameScreen.setHints(-1, 1, true);
                final int infoTitleY = 10;
                final String infoTitle = ResourceLoader.getString(8);
                ScrollingText.drawText(GameCanvasBase.graphics, infoTitle, 4, 120, infoTitleY, 3);
            }

            if (showPageDialog) {
                final int pageLeftX = 98;
                final int pageLeftY = 310;
                ScrollingText.drawText(GameCanvasBase.graphics, "<", 0, pageLeftX, pageLeftY, 3);
                int starX = 120;
                int starY = 310;
                starX -= 15;
                // Draws a counter such as "<", "3" and "/4>" for pageIndex 2, whose body text is
                // string 303.
                String text = String.valueOf(this.pageIndex + 1);
                ScrollingText.drawText(GameCanvasBase.graphics, text, 8, starX, starY, 3);
                text = new StringBuffer().append("/").append(pageSize).append(">").toString();
                ScrollingText.drawText(GameCanvasBase.graphics, text, 0, 120, starY, 3);
                pageTextValue = ResourceLoader.getString(301 + pageIndex);
                if (pageText == null) {
                    pageText = ScrollingText.create(pageTextValue, 19, 30, 202, 270, 1, 1, 20);
                } else if (!pageText.getText().equals(pageTextValue)) {
                    pageText.setText(pageTextValue);
                }
                pageText.update();
                // The font size is set just before each scrolling text draw, since drawing is done
                // with shared static state.
                ScrollingText.setFontSize(15);
                pageText.draw();
            }

            if (showNoticeDialog) {
                GameCanvasBase.setColor(0xAF000000);
                GameCanvasBase.fillRect(GameCanvasBase.graphics, 0, 0, 240, 320);
                GameScreen.setHints(-1, 1, true);
                int noticeTitleY = 10;
                final String noticeTitle = ResourceLoader.getString(9);
                ScrollingText.drawText(GameCanvasBase.graphics, noticeTitle, 4, 120, noticeTitleY, 3);

                // The notice overlay has one page, string 401, in a narrower 180 by 200 box.
                noticeTextValue = ResourceLoader.getString(401);
                if (noticeText == null) {
                    noticeText = ScrollingText.create(noticeTextValue, 30, 80, 180, 200, 1, 1, 17);
                } else if (!noticeText.getText().equals(noticeTextValue)) {
                    noticeText.setText(noticeTextValue);
                }
                noticeText.update();
                ScrollingText.setFontSize(15);
                noticeText.draw();
            }

            if (showHelpDialog) {
                GameCanvasBase.setColor(0xAF000000);
                GameCanvasBase.fillRect(GameCanvasBase.graphics, 0, 0, 240, 320);
                // Unlike the other overlays, the help overlay sets hint 0 on the left as well as
                // hint 1.
                GameScreen.setHints(0, 1, true);
                final int keyTitleY = 10;
                final String keyTitle = ResourceLoader.getString(7);
                ScrollingText.drawText(GameCanvasBase.graphics, keyTitle, 4, 120, keyTitleY, 3);
                final int helpContentY = 120 - 50;
                final String helpContent = ResourceLoader.getString(211);
                ScrollingText.drawWrapped(GameCanvasBase.graphics, helpContent, 7, 120, helpContentY, 180, 50, 0, 3);
                final int currentY = 160;
                // The status line joins string 26 with string 27 when GameScreen.dummyFlag is true
                // and 28 when false; confirming inside this overlay toggles that flag.
                String helpText = new StringBuffer().append(ResourceLoader.getString(26)).append("：")
                        .append(ResourceLoader.getString(27 + (GameScreen.dummyFlag ? 0 : 1))).toString();
                ScrollingText.drawText(GameCanvasBase.graphics, helpText, 0, 120, currentY, 3);
            }
        }
    }

    private boolean isSimpleMenu() {
        // Simple menus use the banner and full-screen layouts, show no back hint and cannot be
        // closed with key 19.
        return menuId == 0 || menuId == 8 || menuId == 52 || menuId == 51 || menuId == 7 || menuId == 40;
    }
    private boolean isMenu47() {
        return menuId == 47;
    }
    public final boolean isMenuActive() {
        return menuId != -1;
    }
    private boolean isMenu42() {
        return menuId == 42;
    }

    public final boolean handleInput(InputDispatcher inputDispatcher) {
        InputHandler inputHandler;
        // A handler attached to the dispatcher takes the input instead of this menu.
        if ((inputHandler = inputDispatcher.getHandler()) != null)
            return inputHandler.handleInput(inputDispatcher);
        int vibrateCode;
        final int command = inputDispatcher.getCode();
        PanelScreen panelPage = null;
        if (GameScreen.saveData != null) {
            panelPage = GameScreen.saveData.getPanel();
        }

        switch (command) {
        case 0:
            // Keys 18, 11 and 5 confirm; any other key state is read as navigation.
            if (!(GameCanvasBase.isKeyPressed(18) || GameCanvasBase.isKeyPressed(11) || GameCanvasBase.isKeyPressed(5))) {
                if (GameCanvasBase.isKeyPressed(19)) {
                    // Key 19 first closes any overlay and restores the menu's hints; only with no
                    // overlay does it close the menu, and never for simple menus or menus 47 and
                    // 42.
                    if (showPageDialog || showNoticeDialog || showHelpDialog) {
                        showPageDialog = false;
                        showNoticeDialog = false;
                        showHelpDialog = false;
                        pageIndex = 0;
                        if (isSimpleMenu()) {
                            GameScreen.setHints(0, -1, true);
                        } else {
                            GameScreen.setHints(0, 1, true);
                        }
                    } else if (!isSimpleMenu() && !isMenu47() && !isMenu42()) {
                        // Quantity mode is switched off on the way out, matching case 301 which
                        // switches it on before opening menu 50.
                        GameScreen.battleScene.setQuantityMode(false);
                        closeMenu();

                        if (GameScreen.saveData.getPanel().isLastPanel()) {
                            GameScreen.setHints(0, 1, true);
                        } else {
                            GameScreen.setHints(36, 29, true);
                        }
                    }
                } else if (GameCanvasBase.isKeyPressed(14) || GameCanvasBase.isKeyPressed(2)) {
                    if (!(showPageDialog || showNoticeDialog || showHelpDialog)) {
                        selectedIndex++;
                        selectedIndex %= itemCount;
                    }
                    if (showHelpDialog) {
                        subIndex++;
                        subIndex %= subCount;
                    }
                    if (showPageDialog) {
                        pageIndex++;
                        if (pageIndex > pageSize - 1) {
                            pageIndex = 0;
                        }
                    }
                } else if (GameCanvasBase.isKeyPressed(8) || GameCanvasBase.isKeyPressed(1)) {
                    if (!(showPageDialog || showNoticeDialog || showHelpDialog)) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                        selectedIndex %= itemCount;
                    }
                    if (showHelpDialog) {
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = subCount - 1;
                        }
                        subIndex %= subCount;
                    }
                    if (showPageDialog) {
                        pageIndex--;
                        if (pageIndex < 0) {
                            pageIndex = pageSize - 1;
                        }
                    }
                } else if (GameCanvasBase.isKeyPressed(10) || GameCanvasBase.isKeyPressed(3)) {
                    if (!(showPageDialog || showNoticeDialog || showHelpDialog)) {
                        selectedIndex--;

                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                        selectedIndex %= itemCount;
                    }
                    if (showPageDialog) {
                        pageIndex--;
                        if (pageIndex < 0) {
                            pageIndex = pageSize - 1;
                        }
                    }
                } else if (GameCanvasBase.isKeyPressed(12) || GameCanvasBase.isKeyPressed(4)) {
                    if (!(showPageDialog || showNoticeDialog || showHelpDialog)) {
                        selectedIndex++;
                        selectedIndex %= itemCount;
                    }
                    if (showPageDialog) {
                        pageIndex++;
                        if (pageIndex > pageSize - 1) {
                            pageIndex = 0;
                        }
                    }
                }
            } else {

                // Confirm inside an overlay only acts in help, where it toggles dummyFlag and
                // stops or starts sound 0.
                if (showPageDialog || showNoticeDialog || showHelpDialog) {
                    if (showHelpDialog) {
                        GameScreen.dummyFlag = !GameScreen.dummyFlag;
                        if (!GameScreen.dummyFlag) {
                            SoundPlayer.stop();
                        } else {
                            SoundPlayer.play(0, -1);
                        }
                    }
                } else {

                    MenuItem item = items[selectedIndex];
                    // A disabled item swallows the confirm and reports it as handled.
                    if (!item.enabled)
                        return true;

                    switch (menuId) {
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
                        // For these menus the item's actionId is pushed as a new dispatcher code,
                        // which comes back to this switch as one of the action cases below.
                        item = items[selectedIndex];
                        messageId = item.actionId;
                        new StringBuffer().append("putmsg: ").append(messageId);
                        InputDispatcher.push(InputDispatcher.create(messageId, null));
                        break;

                    case 16:
                        // The popup and value are kept for menu 48. closeMenu reopens the previous
                        // menu first, so menu 48's own previous menu becomes that one, and closing
                        // 48 returns there rather than to 16.
                        pendingPanel = (Popup) Popup.get(items[selectedIndex].argument);
                        pendingValue = items[selectedIndex].data;
                        closeMenu();
                        showMenu(48);
                        break;

                    case 20:
                        // The item argument goes to GameScreen.selectedIndex, then menu 16 opens
                        // and items at or beyond the unlocked level are disabled. With argument 0
                        // and difficulty 1 the level is 7 and nothing is disabled; with difficulty
                        // 0 and unitSlot 3, items 3 to 6 are disabled.
                        GameScreen.selectedIndex = items[selectedIndex].argument;
                        selectedIndex = 0;
                        closeMenu();
                        showMenu(16);
                        int level = 0;
                        switch (GameScreen.selectedIndex) {
                        case 0:
                            if (GameScreen.difficulty > 0) {
                                level = 7;
                            } else {
                                level = GameScreen.unitSlot;
                            }
                            break;

                        case 1:
                            if (GameScreen.difficulty > 1) {
                                level = 7;
                            } else {
                                level = GameScreen.unitSlot;
                            }
                            break;

                        case 2:
                            level = GameScreen.unitSlot;
                            break;

                        default:
                            break;
                        }

                        // Seven indexes are checked; those beyond the new menu's length are
                        // ignored by setItemEnabled.
                        for (int i = 0; i < 7; ++i) {
                            if (i > level - 1) {
                                setItemEnabled(i, false);
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
                break;
            }
            break;

        case 200:
            // With music off, play is frozen and menu 7 opens with its second item preselected.
            // Otherwise saves are deleted and, with no break, execution continues into case 208's
            // restart steps.
            if (!GameScreen.musicEnabled) {
                Player.setInputLocked(true);
                Player.setFrozen(true);
                InputDispatcher.remove(this);
                showMenu(7);
                selectedIndex = 1;
                break;
            } else {
                CinematicEngine.deleteSaves();
                Player.setFrozen(true);
                GameScreen.locked = true;
            }
        case 208:
            // Restarts: flags a pending init, locks input, resets the level and all menus, then
            // requests state 4 with result type 3 and result state 5.
            GameScreen.setPendingInit(true);
            Player.setInputLocked(true);
            GameProgress.setFlag(true);
            GameScreen.resetLevel();
            resetMenu();
            GameScreen.resultType = 3;
            GameScreen.resultState = 5;
            GameScreen.requestState(4);
            break;
        case 203:
            // Each of these three codes only raises an overlay flag; paint and the navigation keys
            // do the rest.
            showPageDialog = true;
            break;
        case 202:
            showHelpDialog = true;
            break;
        case 204:
            showNoticeDialog = true;
            break;
        case 209:
            // Opens menu 43 when the player holds item 86, else dialog 4 if inventory slot 4 is
            // available, else a notice.
            closeMenu();
            if (Player.hasItem(86))
                showMenu(43);

            else if (Inventory.has(4))
                GameScreen.showDialog(4);

            else
                EntityRegistry.showNotice(3, 120, 1000);

            break;
        case 213:
            // Dialog 5 needs inventory slot 5 and a player below max level; otherwise a message or
            // notice is shown, and the menu closes either way.
            if (Inventory.has(5)) {
                if (Player.isMaxLevel()) {
                    Player.showMessage("你已经满级！", 1500);
                } else {
                    GameScreen.showDialog(5);
                }
            } else {
                EntityRegistry.showNotice(3, 209, 1500);
            }
            closeMenu();
            GameScreen.setHints(36, 29, true);
            break;
        case 206:
            closeMenu();
            showMenu(38);
            // Set after showMenu because openMenu resets the selection to 0; case 721 does the
            // same for menu 40.
            selectedIndex = 1;
            break;
        case 205:
            // Removes only the handler instead of calling closeMenu, so no previous menu is
            // reopened before menu 40 appears.
            InputDispatcher.remove(this);
            showMenu(40);
            selectedIndex = 1;
            break;
        case 216:
            // Sound is shut down before a fixed string is passed to CinematicEngine.setLabel.
            SoundPlayer.shutdown();
            final String url = "http://wap.gameportal.example/?from=game";
            CinematicEngine.setLabel(url);
            break;
        case 210:
            closeMenu();
            showMenu(44);
            break;
        case 207:
            // Menu 42 also leaves the battle scene mode before popup 15 closes and the level
            // resets.
            if (menuId == 42) {
                GameScreen.battleScene.exitMode();
            }
            Popup popup = (Popup) Popup.get(15);
            popup.close();

            resetMenu();
            GameScreen.resetLevel();
            break;
        case 211:
            if (Inventory.has(2)) {
                GameScreen.showDialog(2);
                // The wait duration is taken from the selected item only when dialog 2 is shown.
                GameScreen.waitDuration = items[selectedIndex].argument;
            }

            closeMenu();
            GameScreen.setHints(36, 29, true);
            break;
        case 212:
            closeMenu();
            if (GameScreen.saveData.getPanel().isLastPanel()) {
                GameScreen.setHints(0, 1, true);
            } else {
                GameScreen.setHints(36, 29, true);
            }
            break;

        case 214:
            if (Inventory.has(6)) {
                EntityRegistry.showNotice(3, 117, 1000);
            } else {
                EntityRegistry.showNotice(3, 209, 1500);
            }
            closeMenu();
            GameScreen.setHints(36, 29, true);
            break;
        case 215:
            // If item 85 is already held, a notice is shown; otherwise one is consumed to open
            // dialog 7, and a failed consume shows notice 150.
            if (Inventory.has(7)) {
                if (Player.hasItem(85)) {
                    EntityRegistry.showNotice(3, 117, 1000);
                } else if (Player.consume(85, 1)) {
                    GameScreen.showDialog(7);
                } else {
                    EntityRegistry.showNotice(3, 150, 2000);
                }
            } else {
                EntityRegistry.showNotice(3, 209, 1500);
            }
            closeMenu();
            GameScreen.setHints(36, 29, true);
            break;

        case 300:
            // vibrateCode holds the panel's slot. The slot is marked whether or not equipping
            // works, and only a failed equip reshows panel page 3 and refreshes it.
            vibrateCode = panelPage.getSlot();
            boolean effectApplied = Player.tryEquip(vibrateCode);
            GameScreen.battleScene.markSlot(vibrateCode);
            if (!effectApplied) {
                GameScreen.saveData.getPanel().showPage(GameScreen.saveData.getPanel().findPage(3));
                GameScreen.saveData.getPanel().refreshList();
                GameScreen.saveData.getPanel().refreshInfo();
                GameScreen.saveData.getPanel().refreshStatus();
            }
            closeMenu();
            break;
        case 305:
            closeMenu();
            // Browse mode is set before the panel opens so it starts with its selection reset.
            GameScreen.battleScene.setBrowseMode(true);
            PanelScreen.openPanel(PanelScreen.groupOneToFour, 3, 0);
            panelPage = GameScreen.saveData.getPanel();
            panelPage.resetSelection();
            break;

        case 301:
            closeMenu();
            // Quantity mode must be on before menu 50 opens, since openMenu reads the slot limit
            // from the battle scene.
            GameScreen.battleScene.setQuantityMode(true);
            showMenu(50);
            break;
        case 302:
            final int[] equipData = panelPage.getItemData();
            // All branches use the first item data value; the panel then returns to page 3.
            if (!panelPage.isSingleSlot()) {
                switch (panelPage.getSlotType()) {
                case 0:
                    GameScreen.battleScene.useItem(equipData[0]);
                    break;

                case 1:
                    GameScreen.battleScene.useItem(equipData[0]);
                    break;

                case 2:
                    GameScreen.battleScene.useItem(equipData[0]);
                    break;

                default:
                    break;
                }
            } else {
                GameScreen.battleScene.useItem(equipData[0]);
            }
            GameScreen.saveData.getPanel().showPage(GameScreen.saveData.getPanel().findPage(3));
            GameScreen.saveData.getPanel().refreshList();
            GameScreen.saveData.getPanel().refreshInfo();
            closeMenu();
            break;
        case 304:
            closeMenu();
            int groupNum = 5;
            int itemTypeGroup = GameScreen.battleScene.currentGroup;
            // An argument other than -1 forces that group, and the force flag is raised only for
            // this openPanel call.
            final int forceFiveGroup = items[selectedIndex].argument;
            if (forceFiveGroup != -1) {
                itemTypeGroup = forceFiveGroup;
                PanelScreen.setForceFlag(true);
            }
            PanelScreen.openPanel(PanelScreen.groupFive, groupNum, itemTypeGroup);
            PanelScreen.setForceFlag(false);
            break;

        case 310:
            closeMenu();
            PanelScreen.setPanelIds(PanelScreen.groupTwelveToFourteen);
            // The panel is switched to page 12 and pushed so it receives input next.
            panelPage.setPanel(12);
            InputDispatcher.push(panelPage);

            break;

        case 401:
            closeMenu();
            showMenu(33);
            break;

        case 402:
            closeMenu();
            PanelScreen.openPanel(PanelScreen.groupOther, 10, -1);
            GameScreen.setHints(0, 1, true);
            break;

        case 403:
            closeMenu();
            PanelScreen.openPanel(PanelScreen.groupTwelveToFourteen, 12, 0);
            GameScreen.setHints(0, 1, true);
            break;

        case 306: {
            // the menu is closed afterwards unless the action already did so
            boolean closeAfter = true;
            // Runs the confirm action of the current menu, then sets hints and closes unless the
            // branch already handled closing.
            switch (menuId) {
            case 4:
                // Exceptions from refreshing music are printed and the menu still closes.
                try {
                    GameScreen.refreshMusic();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                break;
            case 43:
                if (GameScreen.battleScene.canEnter()) {
                    GameScreen.battleScene.enterAt(Player.cursorX, Player.cursorY);
                }
                break;
            case 38:
                // Resets the level and menus and requests state 4 with result type 2 and result
                // state 3.
                GameScreen.resetLevel();
                resetMenu();
                GameScreen.resultType = 2;
                GameScreen.resultState = 3;
                GameScreen.requestState(4);
                GameScreen.battleScene.resetState();
                break;
            case 40:// 离开
                // Exit tears down sound, units, caches, engine id lists, catalog and player before
                // calling AppExit with the CNF URL setting.
                SoundPlayer.shutdown();
                GameScreen.pause();
                GameScreen.releaseUnits();
                ResourceLoader.clearSpriteCache();
                ResourceLoader.clearTextCache();
                CinematicEngine.clearType3Ids();
                CinematicEngine.clearDisabledIds();
                Blip.clear();
                Catalog.reset();
                Player.reset();
                System.gc();
                AppExit.exit(JMIDlet.instance, "EXIT", 1, JYWrapper.settings.get("CNF", "URL"));
                break;
            case 7:
                // Same restart as codes 200 and 208, also clearing HudRenderer.currentTarget.
                CinematicEngine.deleteSaves();
                Player.setFrozen(true);
                GameScreen.setPendingInit(true);
                Player.setInputLocked(true);
                GameProgress.setFlag(true);
                GameScreen.resetLevel();
                resetMenu();
                GameScreen.resultType = 3;
                GameScreen.resultState = 5;
                GameScreen.requestState(4);
                GameScreen.locked = true;
                HudRenderer.currentTarget = null;
                break;
            case 46:
                final MenuItem menuItem = items[selectedIndex];
                // Applies the effect from the item argument, then closes the panel and removes it
                // from input.
                GameProgress.applyEffect(menuItem.argument);
                GameScreen.saveData.getPanel().closePanel();
                InputDispatcher.remove(GameScreen.saveData.getPanel());
                break;
            case 47:
                GameScreen.dummyFlag = true;
                closeMenu();
                GameScreen.resultType = 1;
                GameScreen.resultState = 2;
                GameScreen.requestState(4);
                break;
            case 48:
                // Confirming menu 48 refreshes music; the popup from menu 16 is closed and its
                // value is published either way.
                GameScreen.refreshMusic();
                if (pendingPanel != null) {
                    pendingPanel.close();
                }
                pendingPanel = null;
                HudRenderer.lastChoice = pendingValue;
                break;
            case 37:
                // Restores stats from the record only when the panel has one; data indexes 0, 8 to
                // 16 and 5 are passed in the order restoreStats takes.
                final int[] dm = GameScreen.saveData.getPanel().getItemData();
                if (GameScreen.saveData.getPanel().hasRecord()) {
                    final int level2 = dm[0];
                    final int hp2 = dm[8];
                    final int attack2 = dm[9];
                    final int defense2 = dm[10];
                    final int exp2 = dm[11];
                    final int mp2 = dm[12];
                    final int maxMp2 = dm[13];
                    final int param3 = dm[14];
                    final int param4 = dm[15];
                    final int gold = dm[5];
                    final int job = dm[16];
                    GameScreen.battleScene.restoreStats(level2, hp2, attack2, defense2, exp2, mp2, maxMp2, param3, param4, gold, job);
                    GameScreen.saveData.getPanel().refreshList();
                    GameScreen.saveData.getPanel().refreshInfo();
                }
                break;
            case 50:
                // Closes first and skips the shared close at the end, since a second closeMenu
                // would act on the menu it just reopened.
                closeMenu();
                closeAfter = false;
                final int mallItemIndex = items[selectedIndex].argument;
                pendingAmount = mallItemIndex;
                final int[] memData2 = GameScreen.saveData.getPanel().getItemData();
                final int amount = pendingAmount;
                pendingAmount = 0;
                // The item argument is the amount: a selected item is bought only for amounts
                // above zero, so in plain mode the first item, argument 0, buys nothing.
                if (amount > 0 && GameScreen.saveData.getPanel().isItemSelected()) {
                    final int itemId2 = memData2[0];
                    final int level3 = memData2[5];
                    if (GameScreen.battleScene.buy(itemId2, amount, level3)) {
                        if (Catalog.isEquipment(itemId2)) {
                            GameScreen.saveData.getPanel().showPage(GameScreen.saveData.getPanel().findPage(5));
                            GameScreen.saveData.getPanel().refreshList();
                            GameScreen.saveData.getPanel().refreshInfo();
                            GameScreen.saveData.getPanel().refreshStatus();
                        }
                        // In group 6 a successful buy also saves the game and shows a dialog
                        // joining strings 105 and 206.
                        if (GameScreen.battleScene.currentGroup == 6) {
                            final String successText = ResourceLoader.getString(105);
                            final String dialogText = new StringBuffer().append(successText).append("\n\\6")
                                    .append(ResourceLoader.getString(206)).toString();
                            CinematicEngine.saveGame();
                            EntityRegistry.showNotice(3, 105, 1000);
                            Dialog.instance.show(dialogText, 3);
                            GameScreen.saveData.getPanel().refreshList();
                            GameScreen.saveData.getPanel().refreshInfo();
                        } else {
                            // suppressNotice hides one success notice and is then cleared.
                            if (!GameScreen.battleScene.suppressNotice) {
                                EntityRegistry.showNotice(3, 105, 1000);
                            }
                            GameScreen.battleScene.suppressNotice = false;
                        }
                    }
                } else if (GameScreen.saveData.getPanel().isEquipSelected()) {
                    if (GameScreen.battleScene.isSlotMode()) {
                        // With an equipment slot selected, slot mode applies the amount to that
                        // slot; pair mode applies it to slot shifted left by one, so slot 2 uses
                        // index 4, and only if the item is accepted.
                        GameScreen.battleScene.applySlotAmount(panelPage.getSlot(), amount);
                        GameScreen.saveData.getPanel().showPage(GameScreen.saveData.getPanel().findPage(3));
                        GameScreen.saveData.getPanel().refreshList();
                        GameScreen.saveData.getPanel().refreshInfo();
                    } else if (GameScreen.battleScene.isPairMode()) {
                        GameScreen.battleScene.setQuantityMode(false);
                        final int equippedItemId = panelPage.getItemData()[0];
                        if (GameScreen.battleScene.acceptsItem(equippedItemId)) {
                            GameScreen.battleScene.applyPairAmount(panelPage.getSlot() << 1, amount);
                            GameScreen.saveData.getPanel().showPage(GameScreen.saveData.getPanel().findPage(3));
                            GameScreen.saveData.getPanel().refreshList();
                            GameScreen.saveData.getPanel().refreshInfo();
                        }
                    }
                }
                break;
            default:
                break;
            }

            // Simple menus and menu 47 get the no-back hint; others show hints by whether the
            // panel is on its last page.
            if (isSimpleMenu() || isMenu47()) {
                GameScreen.setHints(0, -1, true);
            } else if (GameScreen.saveData != null) {
                if (GameScreen.saveData.getPanel().isLastPanel()) {
                    GameScreen.setHints(0, 1, true);
                } else {
                    GameScreen.setHints(36, 29, true);
                }
            }
            if (closeAfter) {
                closeMenu();
            }
            break;
        }
        case 307: {
            boolean closeAfter = true;
            // Cancelling menu 43 leaves the battle mode, closes popup 15, sets menu -1 and resets
            // the level, then breaks early without setting hints.
            if (menuId == 43) {
                GameScreen.battleScene.exitMode();
                closeMenu();
                Popup popup2 = (Popup) Popup.get(15);
                popup2.close();
                changeMenu(-1);
                GameScreen.resetLevel();
                break;
            } else if (menuId == 47) {
                // Menu 47 answers no: dummyFlag is cleared and the same result state is requested
                // as on confirm.
                GameScreen.dummyFlag = false;
                GameScreen.resultType = 1;
                GameScreen.resultState = 2;
                GameScreen.requestState(4);
            } else if (menuId == 48) {
                if (pendingPanel != null) {
                    pendingPanel.close();
                }
                pendingPanel = null;
                HudRenderer.lastChoice = pendingValue;
            } else if (menuId == 38) {
                // Menu 38 opens menu 1 when no key is held and menu 2 otherwise, after closing
                // itself.
                closeAfter = false;
                closeMenu();
                if (!GameScreen.isAnyKeyHeld()) {
                    showMenu(1);
                } else {
                    showMenu(2);
                }
            }

            if (isSimpleMenu() || isMenu47()) {
                GameScreen.setHints(0, -1, true);
            } else if (GameScreen.saveData.getPanel().isLastPanel()) {
                GameScreen.setHints(0, 1, true);
            } else {
                GameScreen.setHints(36, 29, true);
            }
            if (closeAfter) {
                closeMenu();
            }
            break;
        }

        default:
            break;
        }
        // Every input not handed to another handler is reported as handled.
        return true;
    }
}
