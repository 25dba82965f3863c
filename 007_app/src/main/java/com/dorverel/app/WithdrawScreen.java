/*
 * Lists the entries of Warehouse.slots as a scrolling grid with a detail panel, and lets the
 * player take out an amount of the selected stack through a menu tagged 143. There are no tabs:
 * the cursor starts on cell 0 and back stays enabled. itemCount comes from Warehouse.getCount on
 * entry and after each withdrawal, and layout derives the row count pageCount from it, so onEnter
 * sets itemCount before calling layout. Arrow keys move the cursor, confirm opens the menu, and
 * the type 3 result moves the items only if Warehouse.canAccept allows it.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.ItemSlot;

public final class WithdrawScreen extends BaseScreen {
    /**
     * Rows needed for itemCount entries, ceil(itemCount / gridCols); set only in layout and used
     * as the scroll range.
     */
    private int pageCount;
    private int gridX;
    private int detailWidth;
    private int gridCols;
    private int gridWidth;
    private int detailHeight;
    private int gridRows;
    /**
     * Number of entries read from Warehouse.getCount; grid cells at or past it are empty.
     */
    private int itemCount;
    private int detailY;
    private int detailX;
    private int gridY;
    private int gridHeight;
    /**
     * Row-major cell index; it starts at 0, and every key step is clamped, so it never goes below
     * 0.
     */
    private int selectedIndex;

    public WithdrawScreen() {
    }

    /**
     * Handles key input (type 2) and the tagged menu result (type 3), returning true for every
     * message.
     */
    public final boolean handleEvent(Message message) {
        int[] params = message.getParams();
        switch (message.getType()) {
            // key input
            case 2:
                int keys = params[1];
                int gridCols = this.gridCols;
                // Movement spans at least gridRows rows, so the cursor can also reach empty cells
                // at or past itemCount.
                int totalRows = this.pageCount > this.gridRows ? this.pageCount : this.gridRows;
                // up
                if ((keys & 0x102) != 0) {
                    if (this.selectedIndex >= 0) {
                        this.selectedIndex -= gridCols;
                        // A step up from the top row is undone.
                        if (this.selectedIndex < 0) {
                            this.selectedIndex += gridCols;
                        }
                    }
                // down
                } else if ((keys & 0x4004) != 0) {
                    if (this.selectedIndex >= 0) {
                        this.selectedIndex += gridCols;
                        // A step down past the last cell of totalRows rows is undone.
                        if (this.selectedIndex > gridCols * totalRows - 1) {
                            this.selectedIndex -= gridCols;
                        }
                    }
                // left
                } else if ((keys & 0x408) != 0) {
                    if (this.selectedIndex >= 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            // Left stops at cell 0.
                            this.selectedIndex = 0;
                        }
                    }
                // right
                } else if ((keys & 0x1010) != 0) {
                    if (this.selectedIndex >= 0) {
                        ++this.selectedIndex;
                        // Right stops at the last cell of totalRows rows rather than wrapping.
                        if (this.selectedIndex > gridCols * totalRows - 1) {
                            this.selectedIndex = gridCols * totalRows - 1;
                        }
                    }
                // confirm
                } else if ((keys & 0x40820) != 0 && this.selectedIndex < this.itemCount) {
                    ItemSlot slot = Warehouse.slots[this.selectedIndex];
                    int itemId = slot.getValue(1);
                    int count = slot.getValue(2);
                    int[] stats = ItemData.findStats(itemId);
                    // The slot's count is passed to showMenu along with tag 143, which the result
                    // branch matches.
                    Game.showMenu("-取出-", TextTable.getString(stats[12]), 0, count, 143, Game.player.frame);
                }

                StringBuffer debugText = new StringBuffer();
                debugText = debugText.append("m_itemIndex = ");
                debugText = debugText.append(this.selectedIndex);
                break;
            // menu result
            case 3:
                switch (params[0]) {
                    case 143:
                        int amount = params[1];
                        ItemSlot slot = Warehouse.slots[this.selectedIndex];
                        int itemId = slot.getValue(1);
                        String result = "成功取出！";
                        String extra = null;
                        String[] extras = slot.getExtras();
                        // Only the third extra string, when present, goes into the new slot.
                        if (extras.length > 2 && extras[2] != null) {
                            extra = extras[2];
                        }

                        ItemSlot newSlot = ItemData.createSlot(itemId, amount, extra);
                        // Warehouse.canAccept is checked first. Only on success are the items
                        // moved out and logged with code 3; otherwise the failure text replaces
                        // the success text.
                        if (Warehouse.canAccept(newSlot)) {
                            Warehouse.moveOut(this.selectedIndex, amount);
                            ItemLog.record(itemId, amount, 3);
                        } else {
                            result = "取出失败！请检查背包剩余空间！";
                        }

                        // itemCount is read again whether or not the move happened, so the bounds
                        // used by paint and confirm follow the current count.
                        this.itemCount = Warehouse.getCount();
                        Game.showMessage(result, 1000);
                        Game.showMessageAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                }
        }

        return true;
    }

    /**
     * Draws only while flag 16 is set: the title, the list caption, details for the selected
     * entry, the visible grid rows, the cursor and the scroll bar.
     */
    public final void paint() {
        if (this.hasFlag(16)) {
            super.paint();
            int selectedIndex = this.selectedIndex;
            int gridCols = this.gridCols;
            int selectedRow = selectedIndex / gridCols;
            int selectedCol = selectedIndex % gridCols;
            Graphics2.setColor(7500402);
            Game.textPainter.setTextColor(0);
            drawTitle(this.originX + (this.screenWidth >> 1), this.originY);
            Game.textPainter.drawText(Graphics2.font, "取出", this.originX + (this.screenWidth >> 1), this.originY + 13, 3);
            Game.textPainter.drawText(Graphics2.font, "道具列表", this.gridX - 2, this.gridY - 16, 20);
            Graphics2.setColor(0);
            Graphics2.fillRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
            Graphics2.setColor(7500402);
            Graphics2.drawRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
            // Details need an index inside 0..itemCount-1.
            if (this.itemCount > 0 && selectedIndex < this.itemCount && selectedIndex >= 0) {
                ItemSlot slot = Warehouse.slots[selectedIndex];
                int itemId = slot.getValue(1);
                int[] stats = ItemData.findStats(itemId);
                String typeText = "";
                String[] names = null;
                if (stats != null) {
                    names = ItemData.getNames(stats[16]);
                }

                if (names != null) {
                    TaskProgress progress = (TaskProgress)Game.progress.getCurrent();
                    int[] wrapBuffer = new int[24];
                    typeText = progress.wrapText(wrapBuffer, names[0], null);
                }

                short[] lines;
                if (itemId > 0) {
                    String description = TextTable.getString(stats[13]);
                    String itemName = TextTable.getString(stats[12]);
                    int level = stats[4];
                    // A level of 0 or less is shown as 1.
                    if (level <= 0) {
                        level = 1;
                    }

                    String jobName = "任意";
                    // The job code in stats[5] picks the job label; any code not listed keeps the
                    // default label set just above.
                    switch (stats[5]) {
                        case 0:
                            jobName = "初心者";
                            break;
                        case 1:
                            jobName = "战士";
                            break;
                        case 2:
                            jobName = "法师";
                            break;
                        case 5:
                            jobName = "怒战士";
                            break;
                        case 9:
                            jobName = "狂战士";
                            break;
                        case 17:
                            jobName = "冰魔剑士";
                            break;
                        case 33:
                            jobName = "火魔勇士";
                            break;
                        case 65:
                            jobName = "混沌骑士";
                            break;
                        case 129:
                            jobName = "狂魔斗士";
                            break;
                        case 257:
                            jobName = "狂战士";
                            break;
                        case 513:
                            jobName = "魔战士";
                            break;
                        case 1026:
                            jobName = "寒冰魔导";
                            break;
                        case 2050:
                            jobName = "火焰魔导";
                    }

                    // The price comes from stats[11], while the deposit screen shows stats[10].
                    int price = stats[11];
                    StringBuffer text;
                    (text = new StringBuffer(itemName)).append("：\n");
                    text.append("等级：" + level + "，职业：" + jobName);
                    text.append("\n");
                    text.append(typeText);
                    text.append("，");
                    text.append(description);
                    text.append("\n");
                    text.append("\\0价格：\\2");
                    text.append(price);
                    lines = Game.textPainter.layoutText(text.toString(), this.detailWidth - 2);
                    Game.textPainter.drawText(Graphics2.font, text.toString(), lines, this.detailX, this.detailY, 0, -1, 20);
                }
            }

            int gridRows = this.gridRows;
            int gridX = this.gridX;
            int gridY = this.gridY;
            int itemCount = this.itemCount;

            for (int row = 0; row < gridRows; ++row) {
                for (int col = 0; col < gridCols; ++col) {
                    int cellX = gridX + col * 22;
                    int cellY = gridY + row * 22;
                    drawCellFrame(cellX, cellY);
                    Game.textPainter.setTextColor(0);
                    // scroll so that the selected row stays visible
                    int firstRow;
                    // The view scrolls only once the selected row passes the last visible row. For
                    // example, with gridRows 2 and selected row 5, firstRow is 4, so rows 4 and 5
                    // are shown.
                    if ((firstRow = selectedRow - gridRows + 1) < 0) {
                        firstRow = 0;
                    }

                    int slotIndex = (row + firstRow) * gridCols + col;
                    // Cells at or beyond itemCount are left as bare frames, with no X marker.
                    if (slotIndex < itemCount) {
                        ItemSlot cellSlot = Warehouse.slots[slotIndex];
                        int cellItemId = cellSlot.getValue(1);
                        int count = cellSlot.getValue(2);
                        drawItemIcon(cellItemId, cellX + 2, cellY + 2);
                        // The icon is drawn for every entry in range, but the count only for ids
                        // above 0.
                        if (cellItemId > 0) {
                            drawCount(cellX + 19, cellY + 11, count, 5, 1);
                        }
                    }
                }
            }

            if (selectedIndex >= 0) {
                Graphics2.setColor(16711680);
                int cursorX = gridX + selectedCol * 22;
                int cursorY = gridY + selectedRow * 22;
                // A selected row below the view is drawn in the last visible row, matching
                // firstRow above.
                if (selectedRow >= gridRows) {
                    cursorY = gridY + (gridRows - 1) * 22;
                }

                drawCursor(cursorX, cursorY);
            }

            int pageCount;
            // The scroll bar is drawn only when the rows needed exceed the visible rows; pageCount
            // keeps the value from the last layout call.
            if ((pageCount = this.pageCount) > gridRows) {
                drawScrollBar(this.originX + this.screenWidth - 5 - 3, gridY, 3, gridRows * 22 - 4, selectedRow, gridRows, pageCount);
            }

        }
    }

    /**
     * Starts at cell 0 with back enabled and reads itemCount before layout for screen id 11,
     * because layout uses itemCount to compute pageCount.
     */
    public final void onEnter() {
        super.onEnter();
        super.setState(2);
        this.selectedIndex = 0;
        this.backEnabled = true;
        this.itemCount = Warehouse.getCount();
        this.layout(11);
    }

    public final void onExit() {
        super.onExit();
    }

    /**
     * Computes grid and detail geometry from the current screen size and itemCount.
     */
    public final void layout(int screenId) {
        super.layout(screenId);
        int contentHeight = this.screenHeight - 31 - 25 - 12;
        int contentWidth = this.screenWidth - 24;
        int innerHeight = contentHeight - 2 - 2;
        // 40 percent of the inner height goes to the grid, and the same 18-of-22 rule counts a
        // partial cell as a row.
        int gridArea = innerHeight * 40 / 100;
        this.gridRows = gridArea / 22 + gridArea % 22 / 18;
        this.gridCols = contentWidth / 22 + contentWidth % 22 / 18;
        // Ceiling division: 13 entries in 6 columns give 2 + 1 = 3 rows.
        this.pageCount = this.itemCount / this.gridCols + ((this.itemCount % this.gridCols != 0) ? 1 : 0);
        this.gridWidth = this.gridCols * 22 - 4 + 4;
        this.gridHeight = this.gridRows * 22 - 4 + 4;
        // Centres the grid horizontally; minus binds before >>, so the whole difference is halved.
        this.gridX = this.originX + (this.screenWidth - this.gridWidth >> 1);
        int detailSpace = innerHeight - this.gridHeight;
        // When detailSpace is substituted, the bracket is 0, so gridY is originY + 43.
        this.gridY = this.originY + 31 + 12 + (contentHeight - this.gridHeight - 4 - detailSpace >> 1);
        this.detailWidth = this.gridWidth;
        this.detailHeight = detailSpace;
        this.detailX = this.gridX;
        // The detail panel sits 4 pixels under the grid and takes the remaining inner height.
        this.detailY = this.gridY + this.gridHeight + 4;
    }
}
