/*
 * Shows the slots of one of five category tabs as a scrolling grid with a detail panel, and lets
 * the player pick a stack to deposit through an amount menu. A selectedIndex of -1 is tab mode,
 * where left and right cycle the tabs. Confirm then enters grid mode at cell 0, where the arrows
 * move a cursor and confirm opens the menu tagged 142. The result comes back as a type 3 message
 * with that tag and the amount, and goes to Warehouse.store and, on success, Warehouse.moveIn.
 * layout must run before paint or key handling, since both divide by the gridCols it computes;
 * onEnter calls it.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.ItemSlot;

public final class StorageScreen extends BaseScreen {
    private int detailWidth;
    private int detailX;
    private int detailHeight;
    private int detailY;
    private int gridHeight;
    /**
     * Grid width in pixels, gridCols * 22, since the -4 and +4 cancel; compared with panelWidth to
     * size the tab row and the detail panel.
     */
    private int gridWidthBase;
    private int panelWidth;
    private int buttonHeight;
    private int tabY;
    /**
     * Row-major cell index within the current tab; -1 means no cell is selected, and left and
     * right then switch tabs instead of moving a cursor.
     */
    private int selectedIndex;
    /**
     * One label per tab; its length must match the fixed count of 5 used in tab cycling and in
     * paint.
     */
    private String[] categoryNames;
    private int gridX;
    private int gridY;
    private int gridRows;
    private int gridCols;
    private int tabX;
    /**
     * Tab 0 to 4, selecting which row of Warehouse.storageSlots is listed and acted on.
     */
    private int selectedTab;

    public StorageScreen() {
        categoryNames = new String[]{"装备", "材料", "药品", "任务", "其他"};
    }

    /**
     * Handles key input (type 2) and the menu result (type 3); it returns true for every message,
     * so none is passed on.
     */
    public final boolean handleEvent(final Message message) {
        final int[] inputData = message.getParams();
        switch (message.getType()) {
            // key input
            case 2: {
                // params[1] holds the key bits; each direction tests its own mask and only the
                // first matching branch runs, so up wins over down, left and right.
                final int keys = inputData[1];
                final int length = Warehouse.storageSlots[this.selectedTab].length;
                final int gridCols = this.gridCols;
                // Row count is ceil(length / gridCols), but never below gridRows, so the cursor
                // can also reach the padding cells drawn with X. For example, 13 slots in 6
                // columns give 2 + 1 = 3 rows, raised to 4 when gridRows is 4.
                final int totalRows = (length / this.gridCols + ((length % this.gridCols != 0) ? 1 : 0) > this.gridRows) ? (length / this.gridCols + ((length % this.gridCols != 0) ? 1 : 0)) : this.gridRows;
                // up
                if ((keys & 0x102) != 0x0) {
                    if (this.selectedIndex >= 0) {
                        // A step up from the top row would go negative, so it is undone and the
                        // cursor stays in place.
                        if ((this.selectedIndex -= this.gridCols) < 0) {
                            this.selectedIndex += this.gridCols;
                        }
                        break;
                    }
                    break;
                }
                // down
                else if ((keys & 0x4004) != 0x0) {
                    if (this.selectedIndex >= 0) {
                        // The bound is the last cell of totalRows rows; a step past it is undone.
                        if ((this.selectedIndex += this.gridCols) > this.gridCols * totalRows - 1) {
                            this.selectedIndex -= this.gridCols;
                            break;
                        }
                        break;
                    }
                    break;
                }
                // left: move the cursor, or switch tab while no cell is selected
                else if ((keys & 0x408) != 0x0) {
                    if (this.selectedIndex >= 0) {
                        // Left stops at cell 0 rather than wrapping, unlike the tab cycling below.
                        if (--this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        }
                        break;
                    }
                    // Adding 5 before the modulo keeps the result non-negative, so tab 0 goes to
                    // tab 4.
                    this.selectedTab = (this.selectedTab - 1 + 5) % 5;
                    break;
                }
                // right: move the cursor, or switch tab while no cell is selected
                else if ((keys & 0x1010) != 0x0) {
                    if (this.selectedIndex >= 0) {
                        if (++this.selectedIndex > this.gridCols * totalRows - 1) {
                            this.selectedIndex = this.gridCols * totalRows - 1;
                            break;
                        }
                        break;
                    }
                    else {
                        // Right cycles the tabs forward, so tab 4 goes to tab 0.
                        this.selectedTab = (this.selectedTab + 1 + 5) % 5;
                        break;
                    }
                }
                // confirm
                else {
                    if ((keys & 0x40820) == 0x0) {
                        break;
                    }
                    // Confirm in tab mode only enters grid mode at the first cell and clears
                    // backEnabled; setState restores backEnabled once the selection is gone.
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        this.backEnabled = false;
                        break;
                    }
                    // Indices at or past length are the padding cells and hold no slot.
                    if (this.selectedIndex >= length) {
                        break;
                    }
                    final ItemSlot slot = Warehouse.getSlot(this.selectedTab, this.selectedIndex);
                    final int itemId = slot.getValue(1);
                    // A slot whose id is 0 or less is empty and opens nothing.
                    if (itemId <= 0) {
                        break;
                    }
                    // Items on tab 3 are refused with a centred message instead of the menu.
                    if (this.selectedTab == 3) {
                        final String warning = "任务物品请勿放入仓库！";
                        Game.showMessage("任务物品请勿放入仓库！", 1000);
                        Game.showMessageAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                        break;
                    }
                    // A slot whose value 3 is 1 is refused as well; paint marks the same slots
                    // with a highlight.
                    if (slot.getValue(3) == 1) {
                        final String warning = "请先把该装备卸除！";
                        Game.showMessage("请先把该装备卸除！", 1000);
                        Game.showMessageAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                        break;
                    }
                    // Tag 142 comes back as inputData[0] in the type 3 branch. That branch reads
                    // selectedTab and selectedIndex again, so the selection in force when the menu
                    // closes decides which slot is deposited.
                    Game.showMenu("-存入-", TextTable.getString(ItemData.findStats(itemId)[12]), 0, Warehouse.slotY(this.selectedTab, this.selectedIndex), 142, Game.player.frame);
                    break;
                }
            }
            // menu result
            case 3: {
                switch (inputData[0]) {
                    case 142: {
                        final int amount = inputData[1];
                        final ItemSlot slot = Warehouse.getSlot(this.selectedTab, this.selectedIndex);
                        final int itemId = slot.getValue(1);
                        String result = null;
                        String extra = null;
                        // Only the third extra string, when present, is carried into the new slot.
                        final String[] extras = slot.getExtras();
                        if (extras.length > 2 && extras[2] != null) {
                            extra = extras[2];
                        }
                        result = "存入成功！";
                        // Items are moved and logged only when Warehouse.store accepts the new
                        // slot; otherwise the failure text replaces the success text and nothing
                        // else changes.
                        if (Warehouse.store(ItemData.createSlot(itemId, amount, extra))) {
                            Warehouse.moveIn(this.selectedTab, amount, this.selectedIndex);
                            ItemLog.record(itemId, amount, 2);
                        }
                        else {
                            result = "存入失败！请检查仓库剩余容量！";
                        }
                        Game.showMessage(result, 1000);
                        // The message is placed at the screen centre, using half the width and
                        // half the height.
                        Game.showMessageAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                        break;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Draws nothing unless flag 16 is set. Otherwise it draws the tabs, titles, the selected
     * item's details, the visible rows of the grid, the cursor and, when needed, a scroll bar.
     */
    public final void paint() {
        if (!this.hasFlag(16)) {
            return;
        }
        super.paint();
        for (int i = 0; i < 5; ++i) {
            Graphics2.setColor(0);
            Graphics2.fillRect(this.tabX + i * 30, this.tabY, 28, 16);
            Graphics2.setColor(14606287);
            Graphics2.drawRect(this.tabX + i * 30, this.tabY, 28, 16);
            // Only the selected tab gets text colour 6, and only in state 2; all other tabs use
            // colour 0.
            if (this.selectedTab == i) {
                if (this.state == 2) {
                    Game.textPainter.setTextColor(6);
                }
                else {
                    Game.textPainter.setTextColor(0);
                }
            }
            else {
                Game.textPainter.setTextColor(0);
            }
            Game.textPainter.drawText(Graphics2.font, this.categoryNames[i], this.tabX + i * 30 + 1, this.tabY + 1, 20);
        }
        Game.textPainter.setTextColor(0);
        drawTitle(this.originX + (this.screenWidth >> 1), this.originY);
        Game.textPainter.drawText(Graphics2.font, "存入", this.originX + (this.screenWidth >> 1), this.originY + 13, 3);
        Game.textPainter.drawText(Graphics2.font, "我的背包", this.tabX - 2, this.tabY - 16, 20);
        // With selectedIndex -1, Java integer division gives row 0 and column -1. The cursor is
        // not drawn then, and row 0 keeps the view at the top.
        final int selectedRow = this.selectedIndex / this.gridCols;
        final int selectedCol = this.selectedIndex % this.gridCols;
        final int length = Warehouse.storageSlots[this.selectedTab].length;
        Graphics2.setColor(0);
        Graphics2.fillRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
        Graphics2.setColor(7500402);
        Graphics2.drawRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
        // Details need an index inside 0..length-1 and, below, an item id above 0.
        if (length > 0 && this.selectedIndex < length && this.selectedIndex >= 0) {
            final int itemId = Warehouse.getSlot(this.selectedTab, this.selectedIndex).getValue(1);
            if (itemId > 0) {
                final int[] stats = ItemData.findStats(itemId);
                final String description = TextTable.getString(stats[13]);
                final String itemName = TextTable.getString(stats[12]);
                String typeText = "";
                final String[] names = ItemData.getNames(stats[16]);
                if (names != null) {
                    // The type text is the first name for stats[16] passed through the current
                    // TaskProgress's wrapText; when there are no names it stays empty.
                    typeText = ((TaskProgress)Game.progress.getCurrent()).wrapText(new int[24], names[0], null);
                }
                // The sale price is read from stats[10].
                final int price = stats[10];
                final StringBuffer sb = new StringBuffer(itemName);
                sb.append("：\n");
                sb.append(typeText);
                sb.append("，");
                sb.append(description);
                sb.append("\n\\0出售价格：\\2");
                sb.append(price);
                // layoutText breaks the text to the panel width minus 2 before it is drawn.
                Game.textPainter.drawText(Graphics2.font, sb.toString(), Game.textPainter.layoutText(sb.toString(), this.detailWidth - 2), this.detailX, this.detailY, 0, -1, 20);
            }
        }
        final int gridRows = this.gridRows;
        final int gridCols = this.gridCols;
        final int gridX = this.gridX;
        final int gridY = this.gridY;
        for (int j = 0; j < gridRows; ++j) {
            for (int k = 0; k < gridCols; ++k) {
                final int cellX = gridX + k * 22;
                final int cellY = gridY + j * 22;
                drawCellFrame(cellX, cellY);
                Game.textPainter.setTextColor(0);
                // scroll so that the selected row stays visible
                int firstRow;
                // The view scrolls only once the selected row passes the last visible row. For
                // example, with gridRows 3 and selected row 4, firstRow is 2, so rows 2 to 4 are
                // shown.
                if ((firstRow = selectedRow - gridRows + 1) < 0) {
                    firstRow = 0;
                }
                // Maps the on-screen cell to a slot index by shifting the row by firstRow.
                final int slotIndex = (j + firstRow) * gridCols + k;
                if (slotIndex < length) {
                    final ItemSlot slot = Warehouse.getSlot(this.selectedTab, slotIndex);
                    final int cellItemId = slot.getValue(1);
                    if (cellItemId > 0) {
                        final int count = slot.getValue(2);
                        drawItemIcon(cellItemId, cellX + 2, cellY + 2);
                        drawCount(cellX + 19, cellY + 11, count, 5, 1);
                        // This is the same value 3 flag that blocks a deposit in handleEvent.
                        if (slot.getValue(3) == 1) {
                            drawHighlight(cellX, cellY);
                        }
                    }
                }
                else {
                    // Cells past the tab's slot count are padding and are marked X.
                    Game.textPainter.drawText(Graphics2.font, "X", cellX + 4, cellY + 2, 20);
                }
            }
        }
        if (this.selectedIndex >= 0) {
            Graphics2.setColor(16711680);
            final int cursorX = gridX + selectedCol * 22;
            int cursorY = gridY + selectedRow * 22;
            // A selected row below the view is scrolled into the last visible row, so the cursor
            // is clamped there to match firstRow.
            if (selectedRow >= gridRows) {
                cursorY = gridY + (gridRows - 1) * 22;
            }
            drawCursor(cursorX, cursorY);
        }
        // Unlike in handleEvent, this count is not raised to gridRows, so the bar appears only
        // when the slots need more rows than fit.
        final int totalRows = length / gridCols + ((length % gridCols != 0) ? 1 : 0);
        if (totalRows > gridRows) {
            // The bar sits 8 pixels in from the right edge of the screen and spans the grid height
            // minus the final 4-pixel gap.
            drawScrollBar(this.originX + this.screenWidth - 5 - 3, gridY, 3, gridRows * 22 - 4, selectedRow, gridRows, totalRows);
        }
    }

    /**
     * Each entry starts in state 2 on tab 0 in tab mode, then rebuilds the layout for screen id
     * 10.
     */
    public final void onEnter() {
        super.onEnter();
        super.setState(2);
        this.selectedTab = 0;
        this.selectedIndex = -1;
        this.layout(10);
    }

    public final void onExit() {
        super.onExit();
        // Leaves backEnabled off for the next entry, which does not set it.
        this.backEnabled = false;
    }

    /**
     * A request for state 1 while a cell is selected becomes state 2, so the first back step only
     * leaves grid mode. From tab mode it sets backEnabled instead. Every call drops the selection
     * to -1.
     */
    public final void setState(int state) {
        if (state == 1) {
            if (this.selectedIndex >= 0) {
                state = 2;
            }
            else {
                this.backEnabled = true;
            }
        }
        this.selectedIndex = -1;
        super.setState(state);
    }

    /**
     * Works out the grid and panel geometry from the screen size that super.layout sets; later
     * fields depend on earlier ones, so the order matters.
     */
    public final void layout(final int screenId) {
        super.layout(screenId);
        final int contentHeight = this.screenHeight - 31 - 25 - 12;
        final int contentWidth = this.screenWidth - 24;
        final int innerHeight = contentHeight - 2;
        final int gridArea = innerHeight * 50 / 100;
        // Half the inner height goes to the tab row plus the grid; removing the 16-pixel tab row
        // and a 4-pixel gap leaves the height for grid rows.
        final int rowSpace = gridArea - 16 - 4;
        // Each cell takes 22 pixels including a 4-pixel gap, so a remainder of 18 or more still
        // fits one more cell. For example, rowSpace 62 gives 2 full rows plus 18 / 18 = 1, so 3
        // rows; columns use the same rule.
        this.gridRows = rowSpace / 22 + rowSpace % 22 / 18;
        this.gridCols = contentWidth / 22 + contentWidth % 22 / 18;
        this.panelWidth = 152;
        this.buttonHeight = 16;
        this.gridWidthBase = this.gridCols * 22 - 4 + 4;
        this.gridHeight = this.gridRows * 22 - 4 + 4;
        final int detailSpace = innerHeight - this.buttonHeight - this.gridHeight;
        // Centres the wider of the 152-pixel panel and the grid; minus binds tighter than >>, so
        // the whole difference is halved.
        this.tabX = this.originX + (this.screenWidth - ((this.panelWidth > this.gridWidthBase) ? this.panelWidth : this.gridWidthBase) >> 1);
        // When detailSpace is substituted, the bracket reduces to -4, so tabY is always originY +
        // 41 for any screen size.
        this.tabY = this.originY + 31 + 12 + (contentHeight - this.buttonHeight - this.gridHeight - 4 - 2 - detailSpace >> 1);
        this.gridX = this.tabX;
        this.gridY = this.tabY + this.buttonHeight + 4;
        this.detailWidth = ((this.panelWidth > this.gridWidthBase) ? this.panelWidth : this.gridWidthBase);
        this.detailHeight = detailSpace;
        this.detailX = this.gridX;
        // The detail panel starts 2 pixels below the grid and takes the rest of the inner height.
        this.detailY = this.gridY + this.gridHeight + 2;
    }
}
