/*
 * Runs the screen for moving items from the player's bag into storage, with a row of five category
 * tabs, a scrolling grid of bag slots and a detail panel for the item under the cursor. show
 * resets to the tab bar and calls enterTab, which computes all the layout fields that draw and
 * accept use afterwards. selectedSlot decides where input goes: at -1, left and right change tabs;
 * at 0 or more, the keys move a cursor over the grid. Confirming a stored item opens an amount
 * dialogue tagged 142, and its answer comes back to accept as a type 3 message, which completes
 * the transfer.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.GameEngine;

public final class BagDepositScreen extends MainMenuScreen {

    private int selectedTab;
    private int selectedSlot; // -1 = tab bar, >=0 = slot cursor on grid
    private int panelWidth;
    private int headerHeight;
    private int tabStartX;
    private int tabY;
    private int gridWidth;
    private int gridHeight;
    private int gridX;
    private int gridY;
    private int gridRows;
    private int gridCols;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Five labels, one per tab; draw indexes this with selectedTab, and tab navigation wraps
     * modulo 5, so the array must keep exactly five entries.
     */
    private String[] categoryNames = new String[]{"装备", "材料", "药品", "任务", "其他"};

    public final void show() {
        super.show();
        super.setMoveFlag(2);
        this.selectedTab = 0;
        this.selectedSlot = -1;
        // enterTab passes the id to the base screen and fills every grid and panel coordinate; it
        // must run before the first draw, because draw divides by gridCols.
        this.enterTab(10);
    }

    public final void enterTab(int tab) {
        super.enterTab(tab);
        // Example with a 240x320 screen: availHeight = 320-68 = 252, availWidth = 216,
        // contentHeight = 250, listAreaHeight = 125.
        int availHeight = height - 31 - 25 - 12;
        int availWidth = width - 24;
        int contentHeight = availHeight - 2;
        int listAreaHeight = contentHeight * 50 / 100;
        int tileSize = 22;
        int usableWidth = listAreaHeight - 16 - 4;
        // A leftover of 18 px or more fits one more tile, because the last tile needs no 4-px gap.
        // With usableWidth 105: 105/22 = 4, 105%22 = 17, 17/18 = 0, giving 4 rows. With availWidth
        // 216: 9 full tiles plus a leftover of 18, giving 10 columns.
        this.gridRows = usableWidth / tileSize + (usableWidth % tileSize) / 18;
        int gridColsCount = availWidth / tileSize + (availWidth % tileSize) / 18;
        this.gridCols = gridColsCount;
        this.panelWidth = 152;
        this.headerHeight = 16;
        // The -4 and +4 cancel, so the grid spans tileSize per column (10 columns give 220 px).
        this.gridWidth = tileSize * gridColsCount - 4 + 4;
        this.gridHeight = tileSize * this.gridRows - 4 + 4;
        // Height left over below the header and grid becomes the detail panel. In the example it
        // is 250-16-88 = 146.
        int remainingHeight = contentHeight - this.headerHeight - this.gridHeight;
        int maxWidth = this.panelWidth > this.gridWidth ? this.panelWidth : this.gridWidth;
        // Tabs, grid and panel share one left edge, which centres whichever is wider: the 152-px
        // tab strip or the grid.
        this.tabStartX = this.left + (this.width - maxWidth >> 1);
        // Centres the tab, grid and panel stack vertically under a 43-px top band. In the example
        // (252-16-88-6-146)>>1 = -2, so tabY = top+41.
        this.tabY = this.top + 31 + 12 + ((availHeight - this.headerHeight - this.gridHeight - 4 - 2 - remainingHeight) >> 1);
        this.gridX = this.tabStartX;
        this.gridY = this.tabY + this.headerHeight + 4;
        this.listWidth = this.panelWidth > this.gridWidth ? this.panelWidth : this.gridWidth;
        this.listHeight = remainingHeight;
        this.listX = this.gridX;
        this.listY = this.gridY + this.gridHeight + 2;
    }

    public final void back() {
        super.back();
        // Leaving the screen also clears visible, the same flag that confirming from the tab bar
        // clears.
        this.visible = false;
    }

    public final void draw() {
        // Nothing, including the base frame, is drawn until status bit 16 is set.
        if (!this.hasStatus(16)) return;
        super.draw();

        int tileSize = 22;
        for (int tab = 0; tab < 5; tab++) {
            GameEngine.setDrawColor(0);
            // Tabs are 28 px wide, placed every 30 px, so the five tabs span 148 px of the 152-px
            // panelWidth.
            GameEngine.fillScreenRect(this.tabStartX + tab * 30, this.tabY, 28, 16);
            GameEngine.setDrawColor(14606287);
            GameEngine.drawRect(this.tabStartX + tab * 30, this.tabY, 28, 16);
            if (this.selectedTab == tab) {
                // The selected tab takes colour index 6 only in move mode 2; in any other mode
                // every tab uses index 0.
                if (this.moveFlag == 2) {
                    GameContext.uiFont.setColorIndex(6);
                } else {
                    GameContext.uiFont.setColorIndex(0);
                }
            } else {
                GameContext.uiFont.setColorIndex(0);
            }
            GameContext.uiFont.drawString(GameEngine.currentGraphics,
                    this.categoryNames[tab],
                    this.tabStartX + tab * 30 + 1,
                    this.tabY + 1, 20);
        }
        GameContext.uiFont.setColorIndex(0);
        this.sendRelease(this.left + (this.width >> 1), this.top);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "存入",
                this.left + (this.width >> 1), this.top + 13, 3);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "我的背包",
                this.tabStartX - 2, this.tabY - 16, 20);
        // On the tab bar selectedSlot is -1, which gives cursorRow 0 and cursorCol -1 under Java's
        // truncating division. Only cursorRow is used then, and it does not affect scrolling.
        int cursorRow = this.selectedSlot / this.gridCols;
        int cursorCol = this.selectedSlot % this.gridCols;
        int totalItems = ItemStorage.bags[this.selectedTab].length;
        int itemX = this.listX;
        int itemY = this.listY;
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(itemX - 2, itemY - 2, this.listWidth, this.listHeight);
        GameEngine.setDrawColor(7500402);
        GameEngine.drawRect(itemX - 2, itemY - 2, this.listWidth, this.listHeight);
        // The detail panel is filled only when the cursor sits on an existing slot whose item id
        // is positive; otherwise it stays an empty framed box.
        if (totalItems > 0 && this.selectedSlot < totalItems && this.selectedSlot >= 0) {
            DataReader selectedItem = ItemStorage.getBagSlot(this.selectedTab, this.selectedSlot);
            int itemId = selectedItem.getInt(1);
            if (itemId > 0) {
                int[] itemData = ItemSprite.getAttributes(itemId);
                String itemName = TextCache.getText(itemData[13]);
                String categoryName = TextCache.getText(itemData[12]);
                String effectText = "";
                String[] effects = ItemSprite.getItemAttrs(itemData[16]);
                if (effects != null) {
                    QuestStatus heroStatus = (QuestStatus) GameContext.hero.getStats();
                    int[] values = new int[24];
                    // The hero's stats object formats the first attribute string of the item,
                    // starting from a new, zero-filled buffer of 24 ints.
                    effectText = heroStatus.applyBonusString(values, effects[0], null);
                }
                int sellPrice = itemData[10];
                StringBuffer descBuffer = new StringBuffer(categoryName);
                descBuffer.append("：\n");
                descBuffer.append(effectText);
                descBuffer.append("，");
                descBuffer.append(itemName);
                descBuffer.append("\n\\0出售价格：\\2");
                descBuffer.append(sellPrice);
                // The text is wrapped to the panel width minus 2 px, and the same string is then
                // drawn with those break widths.
                short[] lineWidths = GameContext.uiFont.computeLineBreaks(descBuffer.toString(), this.listWidth - 2);
                GameContext.uiFont.drawLines(GameEngine.currentGraphics, descBuffer.toString(), lineWidths,
                        this.listX, this.listY, 0, -1, 20);
            }
        }

        int rows = this.gridRows;
        int cols = this.gridCols;
        int gridBaseX = this.gridX;
        int gridBaseY = this.gridY;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int tileX = gridBaseX + col * tileSize;
                int tileY = gridBaseY + row * tileSize;
                this.sendTap(tileX, tileY);
                GameContext.uiFont.setColorIndex(0);
                // Scrolls just far enough to keep the cursor row on the last visible row. With 4
                // rows and cursorRow 6, rows 3 to 6 are shown; when cursorRow is below rows,
                // nothing scrolls.
                int firstVisibleRow = cursorRow - rows + 1;
                if (firstVisibleRow < 0) firstVisibleRow = 0;
                int itemIndex = (row + firstVisibleRow) * cols + col;
                if (itemIndex < totalItems) {
                    DataReader slot = ItemStorage.getBagSlot(this.selectedTab, itemIndex);
                    int slotItemId = slot.getInt(1);
                    if (slotItemId > 0) {
                        int slotStack = slot.getInt(2);
                        this.loadItem(slotItemId, tileX + 2, tileY + 2);
                        this.drawNumber(tileX + 19, tileY + 11, slotStack, 5, 1);
                        int isEquipped = slot.getInt(3);
                        if (isEquipped == 1) {
                            this.sendSelect(tileX, tileY);
                        }
                    }
                } else {
                    // Grid cells past the end of the bag show an X mark. Slots that exist but hold
                    // id 0 are left blank.
                    GameContext.uiFont.drawString(GameEngine.currentGraphics, "X",
                            tileX + 4, tileY + 2, 20);
                }
            }
        }

        if (this.selectedSlot >= 0) {
            GameEngine.setDrawColor(16711680);
            int cursorX = gridBaseX + cursorCol * tileSize;
            int cursorY = gridBaseY + cursorRow * tileSize;
            // When the grid has scrolled, the cursor frame stays pinned to the bottom visible row,
            // to match the scroll offset above.
            if (cursorRow >= rows) {
                cursorY = gridBaseY + (rows - 1) * tileSize;
            }
            this.sendHold(cursorX, cursorY);
        }

        int pageSize = rows * tileSize - 4;
        // This is the number of rows the bag needs (ceiling of items / cols), not a page count.
        // The scrollbar appears only when that exceeds the visible rows.
        int pageItems = totalItems / cols + (totalItems % cols == 0 ? 0 : 1);
        if (pageItems > rows) {
            this.drawProgressBar(this.left + this.width - 5 - 3, gridBaseY, 3, pageSize, cursorRow, rows, pageItems);
        }
    }

    public final void setMoveFlag(int flag) {
        // A flag of 1 while the cursor is on the grid becomes 2, which returns input to the tab
        // bar. A flag of 1 on the tab bar instead sets visible. In both cases the slot cursor is
        // reset to -1.
        if (flag == 1) {
            if (this.selectedSlot >= 0) {
                flag = 2;
            } else {
                this.visible = true;
            }
        }
        this.selectedSlot = -1;
        super.setMoveFlag(flag);
    }

    public final boolean accept(MessageDispatcher msg) {
        int[] args = msg.getArgs();
        switch (msg.getType()) {
            case 2: {
                // args[1] holds the key bits. Each direction is tested as a mask, and only the
                // first matching branch runs.
                int keys = args[1];
                int totalItems = ItemStorage.bags[this.selectedTab].length;
                int cols = this.gridCols;
                int pageItems = totalItems / this.gridCols + (totalItems % this.gridCols == 0 ? 0 : 1);
                // The cursor may reach any cell of the visible grid even when the bag holds fewer
                // items, so the upper bound is cols times the larger of the needed rows and
                // gridRows.
                int displayPages = pageItems > this.gridRows ? pageItems : this.gridRows;

                if ((keys & 0x102) != 0) {
                    // Keys in 0x102 move the cursor up one row; a move that would go past the top
                    // row is undone. On the tab bar they do nothing.
                    if (this.selectedSlot >= 0) {
                        this.selectedSlot -= cols;
                        if (this.selectedSlot < 0) {
                            this.selectedSlot += cols;
                        }
                    }
                } else if ((keys & 0x4004) != 0) {
                    if (this.selectedSlot >= 0) {
                        this.selectedSlot += cols;
                        // A downward move that would pass the last allowed cell is undone, so the
                        // cursor keeps its column.
                        if (this.selectedSlot > cols * displayPages - 1) {
                            this.selectedSlot -= cols;
                        }
                    }
                } else if ((keys & 0x408) != 0) {
                    if (this.selectedSlot >= 0) {
                        this.selectedSlot--;
                        if (this.selectedSlot < 0) {
                            this.selectedSlot = 0;
                        }
                    } else {
                        // On the tab bar, left wraps from tab 0 to tab 4. The +5 keeps the operand
                        // of % from going negative.
                        this.selectedTab = (this.selectedTab - 1 + 5) % 5;
                    }
                } else if ((keys & 0x1010) != 0) {
                    if (this.selectedSlot >= 0) {
                        this.selectedSlot++;
                        if (this.selectedSlot > cols * displayPages - 1) {
                            this.selectedSlot = cols * displayPages - 1;
                        }
                    } else {
                        this.selectedTab = (this.selectedTab + 1 + 5) % 5;
                    }
                } else if ((keys & 0x40820) != 0) {
                    // Confirming on the tab bar enters the grid at slot 0. Confirming on a grid
                    // slot acts only when the slot exists and holds a positive item id.
                    if (this.selectedSlot < 0) {
                        this.selectedSlot = 0;
                        this.visible = false;
                    } else if (this.selectedSlot < totalItems) {
                        DataReader selectedSlot = ItemStorage.getBagSlot(this.selectedTab, this.selectedSlot);
                        int itemId = selectedSlot.getInt(1);
                        if (itemId > 0) {
                            // Items on tab 3 and slots whose field 3 equals 1 are refused with a
                            // one-second message instead of opening the dialogue.
                            if (this.selectedTab == 3) {
                                String taskMsg = "任务物品请勿放入仓库！";
                                GameContext.showMessage("任务物品请勿放入仓库！", 1000);
                                GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                            } else if (selectedSlot.getInt(3) == 1) {
                                String equipMsg = "请先把该装备卸除！";
                                GameContext.showMessage("请先把该装备卸除！", 1000);
                                GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                            } else {
                                int[] itemData = ItemSprite.getAttributes(itemId);
                                int nameIndex = itemData[12];
                                int maxAmount = ItemStorage.getBagItemCount(this.selectedTab, this.selectedSlot);
                                // Asks for an amount from 0 to the slot's bag count. Command id
                                // 142 ties the reply to the case 3 branch below.
                                GameContext.showDialogue("-存入-", TextCache.getText(nameIndex), 0, maxAmount, 142, GameContext.menuLayer.id);
                            }
                        }
                    }
                }
                return true;
            }
            case 3: {
                int commandId = args[0];
                if (commandId == 142) {
                    int amount = args[1];
                    // The reply uses the current selectedTab and selectedSlot, so both must still
                    // point to the slot that opened the dialogue.
                    DataReader bagItem = ItemStorage.getBagSlot(this.selectedTab, this.selectedSlot);
                    int itemId = bagItem.getInt(1);
                    String[] itemParams = bagItem.getStrings();
                    String warehouseText = null;
                    if (itemParams.length > 2 && itemParams[2] != null) {
                        warehouseText = itemParams[2];
                    }
                    DataReader warehouseItem = ItemSprite.createItemIcon(itemId, amount, warehouseText);
                    String resultMsg = "存入成功！";
                    // The item is removed from the bag, and task progress is reported with code 2,
                    // only after storage has accepted it. A failed add leaves the bag unchanged
                    // and shows the capacity message.
                    if (ItemStorage.addItem(warehouseItem)) {
                        ItemStorage.removeFromBagAt(this.selectedTab, amount, this.selectedSlot);
                        TaskManager.onItemChange(itemId, amount, 2);
                    } else {
                        resultMsg = "存入失败！请检查仓库剩余容量！";
                    }
                    GameContext.showMessage(resultMsg, 1000);
                    GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
