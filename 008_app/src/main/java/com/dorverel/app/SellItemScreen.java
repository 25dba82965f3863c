/*
 * Runs a sell screen over a bag split into five tabs. layoutPage sizes a tab row, an item grid and
 * a detail panel from the screen size, and drawPage paints all three from cached fields. Key
 * events move selectedIndex, where -1 means focus is on the tab row. After each move onto a real
 * item, showPriceTip, loadItemInfo and applySelection run in that order to refresh the tip, the
 * detail fields and the base page's comparison. Confirming opens a count dialog, and its result
 * event (type 3) removes the sold count, reports it to ItemUpgrade and pays the player.
 */
package com.dorverel.app;

/**
 * Holds the selection and layout state between events; handleTouch, loadItemInfo and showPriceTip
 * write it, and drawPage only reads it.
 */
public final class SellItemScreen extends GamePage {
    /**
     * Index into ItemBag.items, kept in 0..4 by the wrap-around arithmetic in handleTouch.
     */
    private int selectedTab;
    /**
     * Linear cell index row * columns + column over all rows, not just the visible ones; it can
     * point past the last item, up to columns * rows - 1.
     */
    private int selectedIndex;
    private int panelWidth;
    private int headerHeight;

    /**
     * Top-left of the tab row; the cells start one header plus 4 pixels lower, at cellOriginY.
     */
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int cellOriginX;
    private int cellOriginY;
    private int visibleRows;
    private int columns;

    private int detailX;
    private int detailY;
    private int detailWidth;
    private int detailHeight;

    /**
     * Five tab labels drawn by index; initPage swaps in the shared static set before the first
     * draw.
     */
    private String[] tabNames = new String[]{"装备", "材料", "药品", "其他", "宝物"};
    private static String[] defaultTabNames = new String[]{"装备", "材料", "药品", "任务", "其他"};
    /**
     * Detail values cached by loadItemInfo so drawPage does no item lookups per frame.
     */
    private String itemDescription = "";
    private String itemTitle = "";
    private String itemTypeName = "";
    private String classLabel = "";
    private String extraText = "";
    private String grade = "";
    private int requiredLevel;
    private int itemType;
    /**
     * Filled with 24 slots by loadItemInfo; drawPage only names indices 0 to 11.
     */
    private int[] stats = null;
    private short[] descriptionLines = null;
    private boolean meetsLevel = false;
    private boolean meetsClass = false;

    @Override
    public void initPage() {
        super.initPage();
        // The base action runs before the fields below are reset, so its effects are overwritten
        // where they overlap.
        super.handleAction(2);
        this.selectedTab = 0;
        // Focus starts on the tab row, so left and right switch tabs until confirm enters the
        // grid.
        this.selectedIndex = -1;
        // Geometry must exist before drawPage divides by columns.
        this.layoutPage(7);
        this.tabNames = defaultTabNames;
    }

    @Override
    public void layoutPage(int mode) {
        super.layoutPage(mode);

        // Example with a 240 x 320 screen: availHeight 264, availWidth 216, innerHeight 262.
        int availHeight = this.screenHeight - 31 - 25;
        int availWidth = this.screenWidth - 24;
        int innerHeight = availHeight - 2;
        // the item grid takes half of the inner height, minus the tab row
        int gridArea = innerHeight * 50 / 100 - 18 - 4;
        // Cells step 22 pixels, but a last cell needs only 18, so a remainder of at least 18 adds
        // a row: 109 / 22 = 4, remainder 21, giving 5 rows.
        this.visibleRows = gridArea / 22 + gridArea % 22 / 18;
        // Same rule across: 216 / 22 = 9, remainder 18, giving 10 columns.
        this.columns = availWidth / 22 + availWidth % 22 / 18;
        this.panelWidth = 190;
        this.headerHeight = 18;
        // The -4 and +4 cancel, so this is columns * 22; 220 in the example.
        this.gridWidth = this.columns * 22 - 4 + 4;
        this.gridHeight = this.visibleRows * 22 - 4 + 4;

        // The detail panel gets whatever height the header and grid leave: 262 - 18 - 110 = 134.
        int detailArea = innerHeight - this.headerHeight - this.gridHeight;

        // The wider of the fixed 190-pixel panel and the grid decides horizontal centring.
        int frameWidth = this.panelWidth > this.gridWidth ? this.panelWidth : this.gridWidth;

        // Example: (240 - 220) >> 1 puts the frame 10 pixels right of originX.
        this.gridX = this.originX + (this.screenWidth - frameWidth >> 1);
        // Centres the whole stack vertically below the 31-pixel top offset; in the example 264 -
        // 18 - 110 - 4 - 2 - 134 = -4, shifted to -2, so gridY = originY + 29.
        this.gridY = this.originY + 31 + (availHeight - this.headerHeight - this.gridHeight - 4 - 2 - detailArea >> 1);
        this.cellOriginX = this.gridX;
        this.cellOriginY = this.gridY + this.headerHeight + 4;

        this.detailWidth = this.panelWidth > this.gridWidth ? this.panelWidth : this.gridWidth;

        this.detailHeight = detailArea;
        this.detailX = this.cellOriginX;
        // The detail panel begins 2 pixels under the last grid row.
        this.detailY = this.cellOriginY + this.gridHeight + 2;
    }

    @Override
    public void resetState() {
        super.resetState();
        // Clears the exit request that handleAction raises on a back action with no selection.
        this.exitPending = false;
    }

    @Override
    public void drawPage() {
        // Nothing is drawn, and busy is not cleared, while the page is inactive.
        if (!this.isActive(16)) {
            return;
        }
        super.drawPage();
        // Tabs are 34 pixels wide on a 38-pixel step, so five fit in 186 pixels of the 190-pixel
        // panel.
        for (int tab = 0; tab < 5; ++tab) {
            GameCanvas.Graphics.setColor(0);
            GameCanvas.Graphics.fillRect(this.gridX + tab * 38, this.gridY, 34, 18);
            GameCanvas.Graphics.setColor(14606287);
            GameCanvas.Graphics.drawRect(this.gridX + tab * 38, this.gridY, 34, 18);
            // The selected tab is highlighted only while state is 2; otherwise it looks like the
            // others.
            if (this.selectedTab == tab) {
                if (this.state == 2) {
                    GameView.textRenderer.setColorIndex(6);
                } else {
                    GameView.textRenderer.setColorIndex(0);
                }
            } else {
                GameView.textRenderer.setColorIndex(0);
            }
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, this.tabNames[tab], this.gridX + tab * 38 + 1, this.gridY + 1, 20);
        }
        GameView.textRenderer.setColorIndex(0);
        GamePage.drawTitleBar(this.originX + (this.screenWidth >> 1), this.originY);
        GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "\u5356", this.originX + (this.screenWidth >> 1), this.originY + 13, 3);
        // With selectedIndex -1, Java division gives row 0 and remainder -1, so scrolling uses row
        // 0 and the cursor is skipped below.
        int selectedRow = this.selectedIndex / this.columns;
        int selectedColumn = this.selectedIndex % this.columns;
        int itemCount = ItemBag.items[this.selectedTab].length;
        GameCanvas.Graphics.setColor(0);
        GameCanvas.Graphics.fillRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
        GameCanvas.Graphics.setColor(7500402);
        GameCanvas.Graphics.drawRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
        // The detail panel is filled only for an in-range selection whose slot holds an item id
        // above zero; the text comes from the last loadItemInfo call.
        if (itemCount > 0 && this.selectedIndex < itemCount && this.selectedIndex >= 0 && ItemBag.getItem(this.selectedTab, this.selectedIndex).getValue(1) > 0) {
            int rightColumnX = this.detailX + this.detailWidth - 110;
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, this.itemTitle, this.detailX + (this.detailWidth >> 1), this.detailY, 17);
            // An empty grade, set by loadItemInfo for unknown grade codes, shows a fixed label
            // instead of a letter.
            if (this.grade.equals("")) {
                GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "\u666E\u901A", this.detailX + this.detailWidth - 4, this.detailY, 24);
            } else {
                GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, this.grade + "\u7EA7", this.detailX + this.detailWidth - 4, this.detailY, 24);
            }
            GameView.textRenderer.setColorIndex(6);
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "\u7B49\u7EA7\uFF1A", this.detailX, this.detailY + 16, 20);
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "\u804C\u4E1A\uFF1A", rightColumnX, this.detailY + 16, 20);
            this.itemTypeName = ItemData.getTypeName(this.itemType);
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "\u7C7B\u578B\uFF1A", this.detailX, this.detailY + 32, 20);
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "\u5C5E\u6027\uFF1A", rightColumnX, this.detailY + 32, 20);
            // Colour index 8 flags a level requirement the player does not meet; the class value
            // below uses the same rule.
            if (!this.meetsLevel) {
                GameView.textRenderer.setColorIndex(8);
            } else {
                GameView.textRenderer.setColorIndex(0);
            }
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "" + this.requiredLevel, this.detailX + 45, this.detailY + 16, 20);
            if (!this.meetsClass) {
                GameView.textRenderer.setColorIndex(8);
            } else {
                GameView.textRenderer.setColorIndex(0);
            }
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, this.classLabel, rightColumnX + 45, this.detailY + 16, 20);
            GameView.textRenderer.setColorIndex(0);
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, this.itemTypeName, this.detailX + 45, this.detailY + 32, 20);
            GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, this.extraText, rightColumnX + 45, this.detailY + 32, 20);
            GameCanvas.Graphics.setColor(16777215);
            // One-pixel divider between the header lines and the stats or description area.
            GameCanvas.Graphics.fillRect(this.detailX - 2, this.detailY + 48, this.detailWidth, 1);
            int statCount = this.stats.length;
            int shownStats = 0;
            String label = "";
            // Types 1 to 4 show the wrapped description; every other type shows the stat list.
            if (this.itemType <= 4 && this.itemType > 0) {
                int textY = this.detailY + 48 + 1;
                GameView.textRenderer.setColorIndex(0);
                if (this.itemDescription != "" && this.descriptionLines != null) {
                    GameView.textRenderer.drawWrapped(GameCanvas.Graphics.graphics, this.itemDescription, this.descriptionLines, this.detailX, textY, 0, -1, 20);
                }
            } else {
                // Stats are laid out two per line, left then right, skipping values of zero or
                // less.
                for (int statIndex = 0; statIndex < statCount; ++statIndex) {
                    int value = this.stats[statIndex];
                    if (value <= 0) continue;
                    int statX = this.detailX;
                    if (shownStats % 2 != 0) {
                        statX = rightColumnX + 14;
                    }
                    // Position comes from shownStats before it is incremented: stats 0 and 1 share
                    // line y + 49, stat 2 starts line y + 65.
                    int statY = this.detailY + 16 * (3 + shownStats / 2) + 1;
                    switch (statIndex) {
                        case 0: {
                            label = "\u529B\u91CF";
                            break;
                        }
                        case 1: {
                            label = "\u654F\u6377";
                            break;
                        }
                        case 2: {
                            label = "\u4F53\u529B";
                            break;
                        }
                        case 3: {
                            label = "\u5E78\u8FD0";
                            break;
                        }
                        case 4: {
                            label = "\u653B\u51FB";
                            break;
                        }
                        case 5: {
                            label = "\u9632\u5FA1";
                            break;
                        }
                        case 6: {
                            label = "\u95EA\u907F";
                            break;
                        }
                        case 7: {
                            label = "\u547D\u4E2D";
                            break;
                        }
                        case 8: {
                            label = "\u66B4\u51FB";
                            break;
                        }
                        case 9: {
                            label = "\u97E7\u6027";
                            break;
                        }
                        case 10: {
                            label = "\u8840\u91CF";
                            break;
                        }
                        case 11: {
                            label = "\u84DD\u91CF";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    GameView.textRenderer.setColorIndex(0);
                    if (!label.equals("")) {
                        ++shownStats;
                        GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, label + "\uFF1A", statX, statY, 20);
                        statX += 43;
                        // trendFlags comes from the base page; -1 and 1 draw a marker icon and
                        // recolour the value, 0 leaves it plain, and an index past its length
                        // keeps the current colour.
                        if (statIndex < this.trendFlags.length) {
                            switch (this.trendFlags[statIndex]) {
                                case -1: {
                                    GameView.textRenderer.setColorIndex(1);
                                    GamePage.ImageDrawer.drawFrame(GameCanvas.Graphics.graphics, 91, statX + 32, statY + 2, 0);
                                    break;
                                }
                                case 0: {
                                    GameView.textRenderer.setColorIndex(0);
                                    break;
                                }
                                case 1: {
                                    GameView.textRenderer.setColorIndex(2);
                                    GamePage.ImageDrawer.drawFrame(GameCanvas.Graphics.graphics, 90, statX + 32, statY + 2, 0);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    // The value is drawn 43 pixels right of its label, in the colour the trend
                    // switch left set.
                    GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "" + value, statX, statY, 20);
                }
            }
        }
        int visibleRows = this.visibleRows;
        int columns = this.columns;
        int cellOriginX = this.cellOriginX;
        int cellOriginY = this.cellOriginY;
        for (int row = 0; row < visibleRows; ++row) {
            for (int column = 0; column < columns; ++column) {
                int cellX = cellOriginX + column * 22;
                int cellY = cellOriginY + row * 22;
                GamePage.drawSlot(cellX, cellY);
                GameView.textRenderer.setColorIndex(0);
                // scroll so that the selected row stays visible
                int firstRow = selectedRow - visibleRows + 1;
                if (firstRow < 0) {
                    firstRow = 0;
                }
                int index = (row + firstRow) * columns + column;
                // Cells past the end of the tab's item list get a placeholder mark instead of an
                // icon.
                if (index < itemCount) {
                    GameCanvas.ItemSource item = ItemBag.getItem(this.selectedTab, index);
                    int itemId = item.getValue(1);
                    if (itemId > 0) {
                        int amount = item.getValue(2);
                        GamePage.drawItemIcon(itemId, cellX + 2, cellY + 2);
                        // Non-equipment tabs show the stack count; the first tab shows an equipped
                        // mark instead when value 3 is 1.
                        if (this.selectedTab != 0) {
                            GamePage.drawNumber(cellX + 19, cellY + 11, amount, 5, 1);
                        } else if (item.getValue(3) == 1) {
                            GamePage.drawEquippedMark(cellX, cellY);
                        }
                    }
                } else {
                    GameView.textRenderer.drawString(GameCanvas.Graphics.graphics, "X", cellX + 4, cellY + 2, 20);
                }
            }
        }
        if (this.selectedIndex >= 0) {
            GameCanvas.Graphics.setColor(16711680);
            int cursorX = cellOriginX + selectedColumn * 22;
            int cursorY = cellOriginY + selectedRow * 22;
            // Clamps the cursor to the bottom visible row, matching the scroll offset used for the
            // cells.
            if (selectedRow >= visibleRows) {
                cursorY = cellOriginY + (visibleRows - 1) * 22;
            }
            GamePage.drawCursor(cursorX, cursorY);
        }
        // Ceiling division: 23 items over 10 columns gives 3 rows, so the scroll bar appears only
        // when that exceeds visibleRows.
        int totalRows = itemCount / columns + (itemCount % columns != 0 ? 1 : 0);
        if (totalRows > visibleRows) {
            GamePage.drawScrollBar(this.originX + this.screenWidth - 5 - 3, cellOriginY, 3, visibleRows * 22 - 4, selectedRow, visibleRows, totalRows);
        }
        // Releases the flag set when handleTouch processes a key event.
        GameView.busy = false;
    }

    @Override
    public void handleAction(int action) {
        // A back action inside the grid becomes action 2 and only leaves the grid; on the tab row
        // it asks to exit.
        if (action == 1) {
            if (this.selectedIndex >= 0) {
                action = 2;
            } else {
                this.exitPending = true;
            }
        }
        // Every action drops the selection and hides the price tip, returning focus to the tab
        // row.
        this.selectedIndex = -1;
        super.handleAction(action);
        GameView.hideTip();
    }

    @Override
    public boolean handleTouch(InputEvent inputEvent) {
        int[] params = inputEvent.getParams();
        switch (inputEvent.getType()) {
            case 2: {
                // params[1] carries a key bit mask; each test below accepts either of two bits for
                // the same direction.
                int keys = params[1];
                GameView.busy = true;
                int itemCount = ItemBag.items[this.selectedTab].length;
                int columns = this.columns;
                // Ceiling of items per row count, raised to at least visibleRows so the cursor can
                // move over empty visible cells.
                int rows = itemCount / this.columns + (itemCount % this.columns != 0 ? 1 : 0);
                rows = rows > this.visibleRows ? rows : this.visibleRows;
                if ((keys & 0x102) != 0) {
                    // up
                    if (this.selectedIndex >= 0) {
                        this.selectedIndex -= columns;
                        // Moving above the first row is undone, leaving the cursor where it was.
                        if (this.selectedIndex < 0) {
                            this.selectedIndex += columns;
                        }
                        // Info is refreshed only on a real item; on an empty cell the detail panel
                        // simply stops drawing.
                        if (this.selectedIndex < itemCount) {
                            this.showPriceTip();
                            this.loadItemInfo();
                            this.applySelection();
                        }
                    }
                } else if ((keys & 0x4004) != 0) {
                    // down
                    if (this.selectedIndex >= 0) {
                        this.selectedIndex += columns;
                        // Example with 10 columns and 5 rows: the last cell is 49, so moving down
                        // from 45 to 55 is undone back to 45.
                        if (this.selectedIndex > columns * rows - 1) {
                            this.selectedIndex -= columns;
                        }
                        if (this.selectedIndex < itemCount) {
                            this.showPriceTip();
                            this.loadItemInfo();
                            this.applySelection();
                        }
                    }
                } else if ((keys & 0x408) != 0) {
                    // left: previous item, or previous tab while no item is selected
                    if (this.selectedIndex >= 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        }
                        if (this.selectedIndex < itemCount) {
                            this.showPriceTip();
                            this.loadItemInfo();
                            this.applySelection();
                        }
                    } else {
                        // Adding 5 before the modulo keeps the result non-negative: tab 0 wraps to
                        // 4.
                        this.selectedTab = (this.selectedTab - 1 + 5) % 5;
                    }
                } else if ((keys & 0x1010) != 0) {
                    // right: next item, or next tab while no item is selected
                    if (this.selectedIndex >= 0) {
                        ++this.selectedIndex;
                        if (this.selectedIndex > columns * rows - 1) {
                            // Right stops at the last cell instead of wrapping to the next row's
                            // start.
                            this.selectedIndex = columns * rows - 1;
                        }
                        if (this.selectedIndex < itemCount) {
                            this.showPriceTip();
                            this.loadItemInfo();
                            this.applySelection();
                        }
                    } else {
                        // Tab 4 wraps to (4 + 1 + 5) % 5 = 0.
                        this.selectedTab = (this.selectedTab + 1 + 5) % 5;
                    }
                } else if ((keys & 0x40820) != 0) {
                    // confirm: enter the grid, or offer the selected item for sale
                    if (this.selectedIndex < 0) {
                        // Confirm on the tab row enters the grid at the first cell; with an empty
                        // tab no info is loaded.
                        this.selectedIndex = 0;
                        this.exitPending = false;
                        if (this.selectedIndex < itemCount) {
                            this.showPriceTip();
                            this.loadItemInfo();
                            this.applySelection();
                        }
                    } else if (this.selectedIndex < itemCount) {
                        GameCanvas.ItemSource item = ItemBag.getItem(this.selectedTab, this.selectedIndex);
                        int itemId = item.getValue(1);
                        GameView.hideTip();
                        if (itemId > 0) {
                            // Items in tab 3, and equipped items below, are refused with a
                            // one-second centred tip, and no dialog opens.
                            if (this.selectedTab == 3) {
                                GameView.showTip("\u4EFB\u52A1\u7269\u54C1\u65E0\u6CD5\u51FA\u552E\uFF01", 1000);
                                GameView.placeTip(GameCanvas.Graphics.getWidth() >> 1, GameCanvas.Graphics.getHeight() >> 1, 33);
                                return true;
                            }
                            if (item.getValue(3) == 1) {
                                GameView.showTip("\u8BF7\u5148\u628A\u8BE5\u88C5\u5907\u5378\u9664\uFF01", 1000);
                                GameView.placeTip(GameCanvas.Graphics.getWidth() >> 1, GameCanvas.Graphics.getHeight() >> 1, 33);
                                return true;
                            }
                            // info[10] is the per-unit price, the same value the price tip shows;
                            // info[12] is the name's string id.
                            int[] info = ItemData.getInfo(itemId);
                            int nameId = info[12];
                            int price = info[10];
                            int owned = ItemBag.getCount(this.selectedTab, this.selectedIndex);
                            // The 117 passed here comes back as params[0] of the type-3 event
                            // handled below, alongside the chosen count.
                            GameView.openCountDialog("-\u5356\u51FA-", StringTable.get(nameId), price, owned, 117, GameView.cursor.id);
                        }
                    }
                }
                break;
            }
            case 3: {
                // 117: result of the sell-count dialog
                if (params[0] != 117) break;
                int soldCount = params[1];
                // Uses the current tab and index, so the selection must not change while the
                // dialog is open.
                GameCanvas.ItemSource item = ItemBag.getItem(this.selectedTab, this.selectedIndex);
                int itemId = item.getValue(1);
                // Item id and price are read before removal so they still describe the sold item.
                int price = ItemData.getInfo(itemId)[10];
                // Example: price 30 and 4 sold pay 120 gold.
                int total = price * soldCount;
                ItemBag.remove(this.selectedTab, soldCount, this.selectedIndex);
                ItemUpgrade.notifyChange(itemId, soldCount, 2);
                GameView.player.addGold(total);
                // Refreshes for whatever now sits in the slot; if it emptied, the tip is hidden
                // and the description cleared.
                this.showPriceTip();
                this.loadItemInfo();
                this.applySelection();
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Hands the currently selected bag entry to the base page's compareWith.
     */
    private void applySelection() {
        super.compareWith(ItemBag.getItem(this.selectedTab, this.selectedIndex));
    }

    /**
     * Copies the selected item's data into the cached detail fields; on an empty slot only the
     * description is cleared and the rest keep their old values.
     */
    private void loadItemInfo() {
        GameCanvas.ItemSource itemSource = ItemBag.getItem(this.selectedTab, this.selectedIndex);
        int itemId = itemSource.getValue(1);
        if (itemId > 0) {
            int[] info = ItemData.getInfo(itemId);
            this.itemTitle = StringTable.get(info[12]);
            this.itemDescription = StringTable.get(info[13]);
            this.itemType = info[0];
            // Wraps to the panel width minus 2, matching the x used when drawPage draws the text.
            this.descriptionLines = GameView.textRenderer.wrapLines(this.itemDescription, this.detailWidth - 2);
            this.requiredLevel = info[4];
            // The check runs before the clamp below, so a requirement of 0 is always met yet
            // displayed as 1.
            if (GameView.player.getLevel() >= this.requiredLevel) {
                this.meetsLevel = true;
            } else {
                this.meetsLevel = false;
            }
            // Grade codes 1 to 5 map to letters D up to S; any other code leaves the grade empty.
            switch (info[14]) {
                case 1: {
                    this.grade = "D";
                    break;
                }
                case 2: {
                    this.grade = "C";
                    break;
                }
                case 3: {
                    this.grade = "B";
                    break;
                }
                case 4: {
                    this.grade = "A";
                    break;
                }
                case 5: {
                    this.grade = "S";
                    break;
                }
                default: {
                    this.grade = "";
                }
            }
            if (this.requiredLevel <= 0) {
                this.requiredLevel = 1;
            }
            int attribute = 0;
            // A fresh array each call keeps stats from a previous item from leaking into this one.
            this.stats = new int[24];
            String[] bonus = ItemData.getBonus(info[16]);
            String bonusText = itemSource.getString(0);
            // Bonus stats are parsed only when both the bonus table entry and the item's own
            // string exist; otherwise stats stay zero and the attribute is 0.
            if (bonus != null && bonusText != null) {
                AttributeParser attributeParser = (AttributeParser)GameView.player.getAttributes();
                attributeParser.parse(this.stats, bonusText, null);
                // Integer.valueOf throws NumberFormatException if the table text is not a number.
                attribute = Integer.valueOf(bonus[2]);
            }
            this.extraText = ItemData.getAttributeName(attribute);
            // bit mask of the classes allowed to use the item
            int classMask = info[5];
            int playerClass = GameView.player.getAttributes().getValues()[20];
            // Any shared bit allows use: a mask of 5 (bits 0 and 2) matches a player value of 1.
            this.meetsClass = (playerClass & classMask) == 0 ? false : true;
            // The label matches exact mask values only; any other combination gets the default
            // label.
            switch (classMask) {
                case 0: {
                    this.classLabel = "\u521D\u5FC3\u8005";
                    break;
                }
                case 1: {
                    this.classLabel = "\u6218\u58EB";
                    break;
                }
                case 2: {
                    this.classLabel = "\u6CD5\u5E08";
                    break;
                }
                case 5: {
                    this.classLabel = "\u6012\u6218\u58EB";
                    break;
                }
                case 9: {
                    this.classLabel = "\u72C2\u6218\u58EB";
                    break;
                }
                case 17: {
                    this.classLabel = "\u51B0\u9B54\u5251\u58EB";
                    break;
                }
                case 33: {
                    this.classLabel = "\u706B\u9B54\u52C7\u58EB";
                    break;
                }
                case 65: {
                    this.classLabel = "\u6DF7\u6C8C\u9A91\u58EB";
                    break;
                }
                case 129: {
                    this.classLabel = "\u72C2\u9B54\u6597\u58EB";
                    break;
                }
                case 257: {
                    this.classLabel = "\u72C2\u6218\u58EB";
                    break;
                }
                case 513: {
                    this.classLabel = "\u9B54\u6218\u58EB";
                    break;
                }
                case 1026: {
                    this.classLabel = "\u5BD2\u51B0\u9B54\u5BFC";
                    break;
                }
                case 2050: {
                    this.classLabel = "\u706B\u7130\u9B54\u5BFC";
                    break;
                }
                default: {
                    this.classLabel = "\u4EFB\u610F";
                }
            }
        } else {
            this.itemDescription = "";
        }
    }

    private void showPriceTip() {
        GameCanvas.ItemSource itemSource = ItemBag.getItem(this.selectedTab, this.selectedIndex);
        int itemId = itemSource.getValue(1);
        if (itemId > 0) {
            // The price comes from info[10], the same per-unit field the sale credits.
            String tip = "\\0出售价格：\\2" + ItemData.getInfo(itemId)[10] + "\\0";
            int columns = this.columns;
            int rows = this.visibleRows;
            int column = this.selectedIndex % columns;
            int row = this.selectedIndex / columns;
            int halfColumns = columns >> 1;
            int halfRows = rows >> 1;
            int offsetY = row * 22;
            // Same clamp as the cursor in drawPage, so the tip follows the cell actually on
            // screen.
            if (row >= this.visibleRows) {
                offsetY = (this.visibleRows - 1) * 22;
            }
            int cellX = this.cellOriginX + this.selectedIndex % this.columns * 22;
            int cellY = this.cellOriginY + offsetY;
            int anchor = 20;
            // measure must run first; getWidth then reads the width it recorded.
            GameView.textRenderer.measure(tip, null);
            int textWidth = GameCanvas.TextMetrics.getWidth();
            int tipX;
            int tipY;
            // place the tip on the side of the cell facing the grid centre
            if (column < halfColumns) {
                tipX = cellX + 18 + 3 + 2;
                if (row < halfRows) {
                    tipY = cellY + 9;
                } else {
                    tipY = cellY - 9;
                }
            } else {
                // The left-side tip uses anchor 24 against cellX - 3, the right side anchor 20
                // against cellX + 23.
                tipX = cellX - 3;
                if (row < halfRows) {
                    tipY = cellY + 9;
                } else {
                    tipY = cellY - 9;
                }
                anchor = 24;
            }
            GameView.showTip(tip, 2000);
            GameView.placeTipBox(tipX, tipY, textWidth + 2, -1, anchor);
            return;
        }
        // An empty slot clears any tip left from the previous selection.
        GameView.hideTip();
    }
}
