/*
 * Builds and runs the inventory screen. It lays out a stat strip, a row of equipped items, five
 * bag tabs and a scrolling item grid. Each frame it draws them from the hero's stats and
 * ItemStorage bags. Key events move a cell cursor or switch tabs, and menu actions use, equip,
 * unequip, inspect or discard the selected item. show() must run before drawing: it loads stats,
 * resets the selection, takes the equipped array, computes the layout through enterTab and then
 * sets the labels. selectedTab and selectedCell are shared by draw, accept, selectCell and
 * showTooltip, and every bag lookup is indexed by them.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.GameEngine;
import app.game.TextRenderer;

/**
 * Uses width, height, left, top, moveFlag, itemIndex, stats and statDelta inherited from
 * MainMenuScreen, so the layout depends on the base class having set these before enterTab runs.
 */
public final class InventoryScreen extends MainMenuScreen {

    // ── Tab labels: inventory bag tabs ─────────────────────────────────────────
    // Equipment, materials, medicine, quest, other
    private static String[] tabNames2 = { "装备", "材料", "药品", "任务", "其他" };

    // ── Attribute/stat labels (6) ───────────────────────────────────────────────
    private static String[] attributeNames = { "攻击", "防御", "闪避", "命中", "暴击", "掉率" };

    static {
        // Alternative label sets; built but never used
        String[] altTabNames = { "装备", "材料", "药品", "其他", "宝物" };
        String[] altAttributeNames = { "攻击", "防御", "闪避", "命中", "暴击", "韧性" };
    }

    // ── State ───────────────────────────────────────────────────────────────────
    private int selectedTab;
    // Linear index of the selected bag cell, -1 when no cell is selected
    private int selectedCell;
    // Bag indices of the equipped items
    private int[] items;
    /**
     * Taken once in show() from items.length, and used by draw as the bound for the equipped-item
     * row.
     */
    private int itemCount;

    // ── Layout ──────────────────────────────────────────────────────────────────
    // Stat strip
    private int panelWidth;
    /**
     * Height of the stat strip in pixels: 19 px per row minus a trailing 4 px gap.
     */
    private int listHeight;
    private int originX;
    private int originY;
    /**
     * Number of stat rows needed to fit the six stats at `columns` per row.
     */
    private int rows;
    /**
     * Stats per row at a 70 px pitch, taken from panelWidth in enterTab.
     */
    private int columns;

    // Equipped item strip
    private int listWidth;
    /**
     * Height of the equipped-item strip, used to place the tab bar below it.
     */
    private int cellHeight;
    private int itemsX;
    private int itemsY;

    // Tab bar
    private int tabButtonHeight;
    private int tabX;
    private int tabY;

    // Inventory bag grid
    private int gridWidth;
    private int gridHeight;
    private int gridX;
    private int gridY;
    /**
     * Grid rows that fit the grid height. draw and accept treat this as the scroll window size.
     */
    private int visibleRows;
    private int visibleColumns;

    // Frame around the stat strip
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;

    /**
     * Labels start as null and are only given arrays at the end of show(), after the layout is
     * computed.
     */
    public InventoryScreen() {

        super();
        statLabels = null;
        tabLabels = null;
    }

    /**
     * Each section's Y is derived from the one above it, so the assignments must stay in this
     * order. Example: width 200 gives panelWidth 180, columns 2, leftover 40, rows 3, listHeight
     * 53 and originX left+30.
     */
    public final void enterTab(int mode) {
        super.enterTab(mode);
        panelWidth = width - 20;
        columns = panelWidth / 70;
        int leftover = panelWidth % 70;
        if (columns < 6) {
            // enough rows to fit all 6 stats
            rows = 6 / columns + (6 % columns != 0 ? 1 : 0);
        } else {
            rows = 1;
        }
        listHeight = rows * 19 - 4;
        // Half the leftover width is added so the stat columns sit centred in the panel.
        originX = super.left + 8 + 2 + (leftover >> 1);
        originY = super.top + 31;
        // strip width: per-item width 26
        listWidth = GameContext.hero.getStats().equippedIds.length * 26 - 8;
        // strip height
        cellHeight = 18;
        // itemsX: centred horizontally
        itemsX = super.left + (width - listWidth >> 1);
        // itemsY: below list area + 6
        itemsY = originY + listHeight + 6;
        // tabs row
        tabX = super.left + 8 + 2;
        // Tab bar sits 6 px below the equipped-item strip.
        tabY = itemsY + cellHeight + 6;
        tabButtonHeight = 16;
        // inventory bag grid
        gridX = super.left + 8 + 2;
        // The grid starts 4 px under the 16 px tab buttons.
        gridY = tabY + tabButtonHeight + 4;
        // Whatever height remains below gridY, less a 30 px bottom margin, goes to the grid.
        gridHeight = height - (gridY - super.top) - 30;
        gridWidth = width - 20;
        // Visible grid rows and columns (cell pitch 22, a partial cell counts if at least 18 wide)
        visibleRows = gridHeight / 22 + ((gridHeight % 22) / 18);
        visibleColumns = gridWidth / 22 + ((gridWidth % 22) / 18);
        // Frame: expands slightly beyond stat strip borders
        frameX = super.left + 8 + 2 - 2;
        frameY = originY - 2;
        frameWidth = panelWidth + 4;
        frameHeight = listHeight + 4;
    }

    // Only equipment cells update the stat preview
    private void selectCell(int cell) {
        // Because the guard leaves only tab 0, the cell is always read from bag 0 before being
        // handed to applyUpdate.
        if (selectedTab != 0) return;
        super.applyUpdate(ItemStorage.getBagSlot(0, cell));
    }

    /**
     * loadStats runs before the equipped array is read, and enterTab needs equippedIds.length for
     * the strip width. The labels are set last.
     */
    public final void show() {
        super.show();
        loadStats();
        selectedTab = 0;
        selectedCell = -1;
        // Holds the hero's array reference itself, not a copy, while itemCount stays fixed at its
        // length here.
        items = GameContext.hero.getStats().equippedIds;
        itemCount = items.length;
        enterTab(1);
        // Set labels to inventory-specific values
        statLabels = attributeNames;
        tabLabels = tabNames2;
    }

    /**
     * Leaving the grid while moveFlag is 2 and a cell is selected forces the code to 2. On the
     * equipment tab it also resets the stat preview. The selection is always cleared, and
     * drawRollNext is the same call showTooltip uses for an empty cell.
     */
    public final void setMoveFlag(int code) {
        if (moveFlag == 2 && selectedCell >= 0) {
            code = 2;
            if (selectedTab == 0) {
                resetStats();
            }
        }
        selectedCell = -1;
        super.setMoveFlag(code);
        GameContext.drawRollNext();
    }

    public final void draw() {
        // Nothing is drawn until status 16 is set.
        if (!hasStatus(16)) {
            return;
        }
        super.draw();
        GameEngine.setDrawColor(0);
        // The frame is filled first and then outlined, so the stat text drawn next appears on top.
        GameEngine.fillScreenRect(frameX, frameY, frameWidth, frameHeight);
        GameEngine.setDrawColor(7500402);
        GameEngine.drawRect(frameX, frameY, frameWidth, frameHeight);
        for (int i = 0; i < 6; i++) {
            GameContext.uiFont.setColorIndex(6);
            // Stat i goes to column i%columns at 70 px and row i/columns at 19 px. With columns 4,
            // stat 5 lands in column 1, row 1.
            GameContext.uiFont.drawString(GameEngine.currentGraphics, statLabels[i], originX + (i % columns) * 70, originY + (i / columns) * 19, 20);
            // Stat change indicator
            switch (statDelta[i + 4]) {
                case -1:
                    GameContext.uiFont.setColorIndex(1);
                    MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 91, originX + 30 + 30 + (i % columns) * 70, originY + 3 + (i / columns) * 19, 0);
                    break;

                case 0:
                    GameContext.uiFont.setColorIndex(0);
                    break;

                case 1:
                    GameContext.uiFont.setColorIndex(2);
                    MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 90, originX + 30 + 30 + (i % columns) * 70, originY + 3 + (i / columns) * 19, 0);
                    break;
            }
            // The value is drawn 30 px right of its label, in the colour chosen by the switch.
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + stats[i + 4], originX + 30 + (i % columns) * 70, originY + (i / columns) * 19, 20);
        }

        // Equipped items row
        GameEngine.setDrawColor(0xffffff);
        // Equipped slots sit at a 26 px pitch starting at the centred itemsX.
        for (int j = 0; j < itemCount; j++) {
            MainMenuScreen.sendTap(itemsX + j * 26, itemsY);
            // InventoryScreen.items[] stores bag indices (not item IDs).
            if (items[j] >= 0) {
                DataReader entry = ItemStorage.getBagSlot(0, items[j]);
                int itemId = entry.getInt(1);
                MainMenuScreen.loadItem(itemId, itemsX + j * 26 + 2, itemsY + 2);
            }
            // itemIndex comes from the base class and picks which equipped slot gets the highlight
            // box.
            if (itemIndex == j) {
                GameEngine.setDrawColor(0xfff222);
                GameEngine.drawRect(itemsX + j * 26, itemsY, 19, 19);
            }
        }

        GameEngine.setDrawColor(0xffffff);
        // Tab buttons
        for (int i = 0; i < 5; i++) {
            GameEngine.setDrawColor(0);
            GameEngine.fillScreenRect(tabX + i * 30, tabY, 28, 16);
            GameEngine.setDrawColor(0xdedfcf);
            GameEngine.drawRect(tabX + i * 30, tabY, 28, 16);
            // A tab is highlighted only when it is the selected one and moveFlag is 2.
            if (selectedTab == i && moveFlag == 2) {
                GameContext.uiFont.setColorIndex(6);
            } else {
                GameContext.uiFont.setColorIndex(3);
            }
            GameContext.uiFont.drawString(GameEngine.currentGraphics, tabLabels[i], tabX + i * 30 + 1, tabY + 1, 20);
        }
        // selectedCell is a linear bag index; convert to screen row for scroll calculation
        int activeRow = selectedCell / visibleColumns;

        // Size of the current tab's bag. It bounds both the grid drawing and the scrollbar.
        int totalSlots = ItemStorage.bags[selectedTab].length;
        int rows = visibleRows;
        int cols = visibleColumns;
        int startX = gridX;
        int startY = gridY;
        // If activeRow is past the visible rows, scroll so it becomes the last visible row.
        int item_index = 0;
        for (int gridRow = 0; gridRow < rows; gridRow++) {
            for (int gridCol = 0; gridCol < cols; gridCol++) {
                int item_x = startX + gridCol * 22;
                int item_y = startY + gridRow * 22;
                MainMenuScreen.sendTap(item_x, item_y);
                GameContext.uiFont.setColorIndex(0);
                // First bag row on screen, chosen so the cursor row is the last visible row. With
                // rows 4 and activeRow 6 this gives 3, so bag rows 3 to 6 are shown. With no
                // selection, selectedCell -1 divides to row 0.
                int actual_row = activeRow - rows + 1;
                if (actual_row < 0) {
                    actual_row = 0;
                }
                // Converts the on-screen cell back to a linear bag index, adding the scroll offset
                // to the row.
                item_index = (actual_row + gridRow) * cols + gridCol;
                // A slot inside the bag but with id 0 gets only its cell frame. An index past the
                // bag's end gets the empty placeholder.
                if (item_index < totalSlots) {
                    DataReader entry = ItemStorage.getBagSlot(selectedTab, item_index);
                    int itemId = entry.getInt(1);
                    if (itemId > 0) {
                        int count = entry.getInt(2);
                        MainMenuScreen.loadItem(itemId, item_x + 2, item_y + 2);
                        // Stack counts are drawn on every tab except equipment. Equipment instead
                        // gets a marker when field 3 of the slot is 1.
                        if (selectedTab != 0) {
                            MainMenuScreen.drawNumber(item_x + 19, item_y + 11, count, 5, 1);
                        } else if (entry.getInt(3) == 1) {
                            // equipped marker
                            MainMenuScreen.sendSelect(item_x, item_y);
                        }
                    }
                } else if (MainMenuScreen.spriteSheet != null) {
                    // empty slot
                    MainMenuScreen.spriteSheet.paintFrameAt(19, item_x + 4, item_y + 2, 0);
                } else {
                    // 'X' empty slot placeholder
                    GameContext.uiFont.drawString(GameEngine.currentGraphics, "X", item_x + 4, item_y + 2, 20);
                }
            }
        }

        if (selectedCell >= 0) {
            // cursor
            GameEngine.setDrawColor(0xff0000);
            // Clamped to the last visible row, matching the scroll offset used for the grid above.
            int screen_row = activeRow * 22;
            if (activeRow >= rows) {
                screen_row = (rows - 1) * 22;
            }
            MainMenuScreen.sendHold(gridX + (selectedCell % visibleColumns) * 22, gridY + screen_row);
        }
        // Ceiling division of the bag size by columns: 23 slots over 5 columns gives 5 rows.
        int totalRows = totalSlots / visibleColumns + (totalSlots % visibleColumns != 0 ? 1 : 0);
        // Scrollbar when the bag has more rows than fit
        if (totalRows > visibleRows) {
            // The scrollbar sits 8 px in from the panel's right edge and is as tall as the visible
            // grid less 4 px.
            MainMenuScreen.drawProgressBar(super.left + width - 5 - 3, gridY, 3, visibleRows * 22 - 4, activeRow, visibleRows, totalRows);
        }
    }

    // Always consumes the event.
    public final boolean accept(MessageDispatcher evt) {
        // args[1] carries key flags for type 2 events, and args[0] carries the chosen action for
        // type 3 events.
        int[] args = evt.getArgs();
        switch (evt.getType()) {

            case 2:
                // Key input
                int hClickFlags = args[1];
                int hItemCount = ItemStorage.bags[selectedTab].length;
                int hColumns = visibleColumns;
                int hRows = visibleRows;
                int scrollRows;
                // Down and right are capped at the last cell of scrollRows rows. That is all bag
                // rows when they overflow the grid, otherwise the visible row count.
                if (hItemCount / visibleColumns + (hItemCount % visibleColumns != 0 ? 1 : 0) > visibleRows) {
                    scrollRows = hItemCount / visibleColumns + (hItemCount % visibleColumns != 0 ? 1 : 0);
                } else {
                    scrollRows = hRows;
                }
                if ((hClickFlags & 0x102) != 0) {
                    // Up: move selection up one row.
                    if (selectedCell >= 0) {
                        // A move above the top row is undone, so the cursor stays in place.
                        selectedCell -= hColumns;
                        if (selectedCell < 0) {
                            selectedCell += hColumns;
                        }
                        // When the new cell lies past the bag's end, there is no preview or
                        // tooltip, but the event is still consumed below.
                        if (selectedCell < hItemCount) {
                            selectCell(selectedCell);
                            showTooltip();
                            return true;
                        }
                    }
                } else if ((hClickFlags & 0x4004) != 0) {
                    // Down: move selection down one row.
                    if (selectedCell >= 0) {
                        selectedCell += hColumns;
                        // Example: 5 columns and scrollRows 4 allow a cell index of at most 19, so
                        // a move beyond it is undone.
                        if (selectedCell > hColumns * scrollRows - 1) {
                            selectedCell -= hColumns;
                        }
                        if (selectedCell < hItemCount) {
                            selectCell(selectedCell);
                            showTooltip();
                            return true;
                        }
                    }
                } else if ((hClickFlags & 0x408) != 0) {
                    // Left: move selection left one cell; without a selection, switch tab.
                    if (selectedCell >= 0) {
                        // Moves through the linear index, so from the first cell of a row it goes
                        // to the end of the row above, stopping at 0.
                        selectedCell--;
                        if (selectedCell < 0) {
                            selectedCell = 0;
                        }
                        if (selectedCell < hItemCount) {
                            selectCell(selectedCell);
                            showTooltip();
                            return true;
                        }
                    } else {
                        // Adding 5 before the modulo keeps the index non-negative, so tab 0 wraps
                        // to 4.
                        selectedTab = (selectedTab - 1 + 5) % 5;
                    }
                } else if ((hClickFlags & 0x1010) != 0) {
                    // Right: move selection right one cell; without a selection, switch tab.
                    if (selectedCell >= 0) {
                        selectedCell++;
                        if (selectedCell > hColumns * scrollRows - 1) {
                            selectedCell = hColumns * scrollRows - 1;
                        }
                        if (selectedCell < hItemCount) {
                            selectCell(selectedCell);
                            showTooltip();
                            return true;
                        }
                    } else {
                        // Tab 4 wraps to 0, since (4+1+5)%5 is 0.
                        selectedTab = (selectedTab + 1 + 5) % 5;
                    }
                } else if ((hClickFlags & 0x40820) != 0) {
                    // Confirm: enter the grid, or open the action menu for the selected item
                    if (selectedCell < 0) {
                        // The first confirm enters the grid at cell 0 instead of opening a menu.
                        selectedCell = 0;
                        if (selectedTab == 0) {
                            selectCell(selectedCell);
                        }
                        showTooltip();
                        return true;
                    }
                    // Cells past the bag's end have no slot to act on.
                    if (selectedCell >= hItemCount) {
                        return true;
                    }
                    int popupMenu = -1;
                    DataReader hItemEntry = ItemStorage.getBagSlot(selectedTab, selectedCell);
                    int hItemId = hItemEntry.getInt(1);
                    if (hItemId > 0) {
                        // Any open tooltip popup is closed before the action menu is shown.
                        GameContext.drawRollNext();
                        switch (selectedTab) {
                            case 0:
                                // unequipped and equipped items get different menus
                                int hItemEnhLevel = hItemEntry.getInt(3);
                                // Field 3 of an equipment slot is the equipped marker drawn in the
                                // grid, and it chooses between the two menus.
                                popupMenu = (hItemEnhLevel == 0) ? 40 : 47;
                                break;
                            case 1:
                                popupMenu = 208;
                                break;
                            case 2:
                                popupMenu = 30;
                                break;
                            case 3:
                                popupMenu = 56;
                                break;
                            case 4:
                                if (hItemId == 2015) {
                                    popupMenu = 84;
                                    break;
                                }
                                popupMenu = 56;
                                break;
                        }
                    }
                    if (popupMenu > 0) {
                        // The chosen menu is opened over the menu layer, and its action returns as
                        // a type 3 event.
                        GameContext.showToast(popupMenu, GameContext.menuLayer.id);
                    }
                }
                break;

            // Every action below works on the current selectedTab and selectedCell left by key
            // navigation.
            case 3:
                // Action chosen from a menu
                int menuId = args[0];
                // Opens key setup for the selected item's id.
                if (menuId == 113) {
                    int hItemId = ItemStorage.getBagSlot(selectedTab, selectedCell).getInt(1);
                    GameContext.panelLayer.enterKeySetup(hItemId, 1);

                } else if (menuId == 109) {
                    // use medicine or other item
                    if (selectedTab == 2) {
                        // Only the medicine tab and tab 4 have a use action. Any other tab just
                        // refreshes the tooltip.
                        GameContext.hero.useMedicine(selectedCell);
                    } else if (selectedTab == 4) {
                        GameContext.hero.useReturnScroll(selectedCell);
                    }
                    showTooltip();
                } else if (menuId == 111) {
                    // Stats are reloaded after equipping or unequipping so the strip and its
                    // deltas match the new gear.
                    GameContext.hero.equipSlot(selectedCell);
                    loadStats();
                } else if (menuId == 112) {
                    GameContext.hero.unequipSlot(selectedCell);
                    loadStats();

                } else if (menuId == 119) {
                    // ask how many to discard; the answer comes back as action 110
                    DataReader entry = ItemStorage.getBagSlot(selectedTab, selectedCell);
                    int itemId = entry.getInt(1);
                    int[] attrs = ItemSprite.getAttributes(itemId);
                    // The dialogue's limit is the slot's count in field 2, and its answer returns
                    // as action 110. The early return skips the tooltip refresh.
                    GameContext.showDialogue("-丢弃-", TextCache.getText(attrs[12]), -1, entry.getInt(2), 110, GameContext.menuLayer.id);
                    return true;
                } else if (menuId == 110) {
                    // discard; quest items cannot be discarded
                    if (selectedTab != 3) {
                        // The quantity chosen in the discard dialogue.
                        int act = args[1];
                        DataReader entry = ItemStorage.getBagSlot(selectedTab, selectedCell);
                        int itemId = entry.getInt(1);
                        // The item id is read before removal and passed to TaskManager together
                        // with the discarded quantity.
                        ItemStorage.removeFromBag(selectedTab, act, selectedCell);
                        TaskManager.onItemChange(itemId, act, 2);
                    } else {
                        String message = "任务物品无法丢弃！";
                        GameContext.showMessage(message, 1000);
                        // The warning popup is centred on the screen.
                        GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                    }

                    // Refreshes the preview and tooltip for whatever now occupies the cell.
                    selectCell(selectedCell);
                    showTooltip();
                } else if (menuId == 115) {
                    DataReader entry = ItemStorage.getBagSlot(selectedTab, selectedCell);
                    // Hands the whole slot entry to the effect layer for display.
                    GameContext.effectLayer.show(entry);

                }
                break;
        }

        // Every event is reported as handled, whatever its type or outcome.
        return true;
    }

    // Shows the selected item's name next to its cell, or closes the popup for an empty cell.
    private void showTooltip() {
        // Reads the slot for the current tab and cell, and an id of 0 or less means the cell is
        // empty.
        DataReader entry = ItemStorage.getBagSlot(selectedTab, selectedCell);
        int key = entry.getInt(1);
        if (key <= 0) {
            GameContext.drawRollNext();
            return;
        }
        // Field 12 of the item's attributes is the text key for its name, the same one used for
        // the discard dialogue title text.
        String name = TextCache.getText(ItemSprite.getAttributes(key)[12]);
        // grid position for tooltip origin
        int cols = visibleColumns;
        int rows = visibleRows;
        int col = selectedCell % cols;
        int row = selectedCell / cols;
        // The grid is split in halves to choose the popup side. With 8 columns, columns 0 to 3 put
        // the popup to the right of the cell.
        int halfCols = cols >> 1;
        int halfRows = rows >> 1;
        int rowOffset = row * 22;
        // The row is clamped to the last visible row, matching the cursor position in draw.
        if (row >= visibleRows) {
            rowOffset = (visibleRows - 1) * 22;
        }
        int cellX = gridX + (selectedCell % visibleColumns) * 22;
        int cellY = gridY + rowOffset;
        // Left half of the grid: tooltip to the right of the cell; right half: to the left.
        // Upper half: below the cell centre; lower half: above it.
        int tx = cellX;
        int ty = cellY;
        int anchor = 20;
        GameContext.uiFont.measure(name, null);
        // measure must run first, because the width is read from TextRenderer afterwards.
        int pw = TextRenderer.getMaxLineWidth();
        if (col < halfCols) {
            // anchor=20 (left-aligned)
            int tx2 = tx + 18 + 3 + 2;
            if (row < halfRows) {
                GameContext.showMessage(name, 2000);
                // 9 px is half of the 18 px icon, so the popup sits below the cell centre in the
                // upper half of the grid.
                GameContext.showPopupWithStyle(tx2, ty + 9, pw + 2, -1, anchor);
                return;
            }
            GameContext.showMessage(name, 2000);
            GameContext.showPopupWithStyle(tx2, ty - 9, pw + 2, -1, anchor);
            return;
        }
        // anchor=24 (right-aligned)
        int tx3 = tx - 3;
        anchor = 24;
        if (row < halfRows) {
            GameContext.showMessage(name, 2000);
            GameContext.showPopupWithStyle(tx3, ty + 9, pw + 2, -1, anchor);
            return;
        }
        GameContext.showMessage(name, 2000);
        // Lower half of the grid: the popup sits 9 px above the cell origin.
        GameContext.showPopupWithStyle(tx3, ty - 9, pw + 2, -1, anchor);
    }

    // Stat labels shown in the stat strip
    private String[] statLabels;
    // Tab button labels
    private String[] tabLabels;
}
