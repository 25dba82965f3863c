/*
 * Draws and drives an inventory screen with four stacked areas: six hero attribute lines with up
 * or down markers, a strip of equipped slots, a row of five category tabs, and a scrolling grid of
 * the selected tab's bag from InventoryManager. layout turns the screen size into the positions
 * and counts stored in the int fields, and onPaint and the key handling read them. onEnter reloads
 * items, resets the selection and then runs layout. onEvent moves the cursor or switches tabs and
 * handles item commands. After a cursor move, the selection refreshes the preview through
 * selectItem and the name tip through showItemTip.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.InventoryItem;
import engine.ScreenUtil;

public final class ItemListScreen extends BaseScreen {
    /**
     * Tab index 0 to 4; it picks both InventoryManager.bags[selectedTab] and the label in
     * categoryNames. Tab 0 is the only tab whose selection previews an item and whose cells show
     * no amount badge.
     */
    private int selectedTab;
    /**
     * Grid slot under the cursor, counted row by row across visibleCols. -1 means no cell is
     * focused, and then left and right keys switch tabs instead of moving the cursor.
     */
    private int selectedItemIndex;
    private String[] attributeNames;
    private String[] categoryNames;
    /**
     * The hero's equipped ids, taken in onEnter; a negative entry is drawn as an empty box.
     */
    private int[] itemIds;
    private int itemCount;
    private int contentWidth;
    private int listHeight;
    private int gridX;
    private int gridY;
    /**
     * Lines needed to show six attributes at columns per line; set only by layout.
     */
    private int rows;
    /**
     * Number of 70-pixel attribute cells that fit across contentWidth.
     */
    private int columns;
    private int listContentWidth;
    private int rowHeight;
    private int listX;
    private int listY;
    private int labelHeight;
    private int tabX;
    private int tabY;
    private int gridWidth;
    private int gridHeight;
    private int gridStartX;
    private int gridStartY;
    /**
     * Counts of 22-pixel item cells that fit in the grid area; also the scroll window used by
     * onPaint, onEvent and showItemTip.
     */
    private int visibleRows;
    private int visibleCols;
    /**
     * Rectangle that frames the attribute block with a 2-pixel margin on each side.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    
    public ItemListScreen() {
        // Indexed by the same i that reads attrModifiers[i + 4] and attrValues[i + 4] in onPaint,
        // whose loop expects exactly six entries.
        this.attributeNames = new String[]{"攻击", "防御", "闪避", "命中", "暴击", "韧性"};
        // One label per tab; the order matches the tab index used for bags, the discard refusal on
        // tab 3 and the confirm sounds.
        this.categoryNames = new String[]{"装备", "材料", "药品", "其他", "宝物"};
    }
    
    @Override
    public final void layout(final int n) {
        // The areas are stacked top to bottom (attributes, equipped strip, tabs, grid). Each y is
        // built from the one above it, so the order of these assignments matters.
        super.layout(n);
        this.contentWidth = this.width - 20;
        this.columns = this.contentWidth / 70;
        // Half of this leftover is added to gridX so the attribute columns are centred. Example:
        // width 240 gives contentWidth 220, 3 columns and a leftover of 10, so the block starts 5
        // pixels further right.
        final int remainder = this.contentWidth % 70;
        if (this.columns < 6) {
            // Ceiling of 6 / columns: 3 columns give 2 lines and 4 columns give 1 + 1 = 2 lines.
            // Six or more columns fit everything on one line.
            this.rows = 6 / this.columns + ((6 % this.columns != 0) ? 1 : 0);
        }
        else {
            this.rows = 1;
        }
        // Lines are 19 pixels apart; the last line does not need the trailing 4-pixel gap.
        this.listHeight = this.rows * 19 - 4;
        this.gridX = this.left + 8 + 2 + (remainder >> 1);
        this.gridY = this.top + 31;
        final int[] equipIds;
        this.listContentWidth = (equipIds = GameContext.hero.getStats().equipIds).length * 26 - 8;
        this.rowHeight = 18;
        this.listX = this.left + (this.width - this.listContentWidth >> 1);
        this.listY = this.gridY + this.listHeight + 6;
        this.labelHeight = 16;
        this.tabX = this.left + 8 + 2;
        this.tabY = this.listY + this.rowHeight + 6;
        this.gridStartX = this.left + 8 + 2;
        this.gridStartY = this.tabY + this.labelHeight + 4;
        // The grid gets whatever height is left below the tabs, minus a 30-pixel bottom margin.
        this.gridHeight = this.height - (this.gridStartY - this.top) - 30;
        this.gridWidth = this.width - 20;
        // Cells are 22 pixels apart, and a leftover of at least 18 pixels counts as one more cell.
        // Height 100 gives 4 + 12/18 = 4 rows, while 106 gives 4 + 1 = 5.
        this.visibleRows = this.gridHeight / 22 + this.gridHeight % 22 / 18;
        this.visibleCols = this.gridWidth / 22 + this.gridWidth % 22 / 18;
        this.clipX = this.left + 8 + 2 - 2;
        this.clipY = this.gridY - 2;
        this.clipWidth = this.contentWidth + 4;
        this.clipHeight = this.listHeight + 4;
    }
    
    private void selectItem(final int n) {
        // Only the equipment tab previews; other tabs leave the preview untouched.
        if (this.selectedTab != 0) {
            return;
        }
        super.previewItem(InventoryManager.getItem(0, n));
    }
    
    @Override
    public final void onEnter() {
        super.onEnter();
        // The items are reloaded before the selection resets, and layout runs last so the strip
        // width uses the equipped count just read.
        this.reloadItems();
        this.selectedTab = 0;
        this.selectedItemIndex = -1;
        this.itemIds = GameContext.hero.getStats().equipIds;
        this.itemCount = this.itemIds.length;
        this.layout(1);
    }
    
    @Override
    public final void setState(final int i) {
        final ItemListScreen self = this;
        int j = i;
        // Leaving state 2 while a cell is selected passes 2 to the base instead of the requested
        // state, and drops the tab 0 preview.
        if (self.state == 2 && self.selectedItemIndex >= 0) {
            j = 2;
            if (self.selectedTab == 0) {
                self.clearPreview();
            }
        }
        // Every state change returns focus to the tab row and hides the name tip.
        selectedItemIndex = -1;
         super.setState(j);
        GameContext.hideTip();
        
    }
    
    @Override
    public final void onPaint() {
        // Nothing is drawn unless flag 0x10 is set.
        if (!this.hasFlag(0x10)) {
            return;
        }
        super.onPaint();

        // The attribute block's background and outline are filled first so the labels are drawn on
        // top.
        Graphics2.setColor(0);
        Graphics2.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        Graphics2.setColor(7500402);
        Graphics2.drawRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        for (int i = 0; i < 6; ++i) {
            GameContext.textRenderer.setStyle(3);
            GameContext.textRenderer.drawText(Graphics2.font, this.attributeNames[i], this.gridX + i % this.columns * 70, this.gridY + i / this.columns * 19, 20);
            switch (this.attrModifiers[i + 4]) {
                default: {
                    break;
                }
                case -1: {
                    GameContext.textRenderer.setStyle(1);
                    BaseScreen.iconSheet.drawFrame(Graphics2.font, 91, this.gridX + 30 + 30 + i % this.columns * 70, this.gridY + 3 + i / this.columns * 19, 0);
                    break;
                }
                case 0: {
                    GameContext.textRenderer.setStyle(0);
                    break;
                }
                case 1: {
                    GameContext.textRenderer.setStyle(2);
                    BaseScreen.iconSheet.drawFrame(Graphics2.font, 90, this.gridX + 30 + 30 + i % this.columns * 70, this.gridY + 3 + i / this.columns * 19, 0);
                    break;
                }
            }
            GameContext.textRenderer.drawText(Graphics2.font, new StringBuffer().append("").append(this.attrValues[i + 4]).toString(), this.gridX + 30 + i % this.columns * 70, this.gridY + i / this.columns * 19, 20);
        }
        Graphics2.setColor(16777215);
        for (int j = 0; j < this.itemCount; ++j) {
            BaseScreen.drawSlotBox(this.listX + j * 26, this.listY);
            // A negative id is an empty equipped slot, so only its box is drawn.
            if (this.itemIds[j] >= 0) {
                final InventoryItem item;
                final int itemId = (item = InventoryManager.getItem(0, this.itemIds[j])).get(1);
                BaseScreen.drawIcon(itemId, this.listX + j * 26 + 2, this.listY + 2);
            }
            // The slot under hoverIndex gets an extra outline around its box.
            if (this.hoverIndex == j) {
                Graphics2.setColor(16773666);
                Graphics2.drawRect(this.listX + j * 26, this.listY, 19, 19);
            }
        }
        Graphics2.setColor(16777215);
        for (int k = 0; k < 5; ++k) {
            Graphics2.setColor(0);
            Graphics2.fillRect(this.tabX + k * 30, this.tabY, 28, 16);
            Graphics2.setColor(14606287);
            Graphics2.drawRect(this.tabX + k * 30, this.tabY, 28, 16);
            // The selected tab only gets style 6 while the screen is in state 2.
            if (this.selectedTab == k) {
                final ItemListScreen self = this;
                if (self.state == 2) {
                    GameContext.textRenderer.setStyle(6);
                }
                else {
                    GameContext.textRenderer.setStyle(0);
                }
            }
            else {
                GameContext.textRenderer.setStyle(0);
            }
            GameContext.textRenderer.drawText(Graphics2.font, this.categoryNames[k], this.tabX + k * 30 + 1, this.tabY + 1, 20);
        }
        // When nothing is selected, -1 / visibleCols truncates to 0, so the grid shows from the
        // first row.
        final int cursorRow = this.selectedItemIndex / this.visibleCols;
        final int itemCount = InventoryManager.bags[this.selectedTab].length;
        final int visibleRows = this.visibleRows;
        final int visibleCols = this.visibleCols;
        final int gridStartX = this.gridStartX;
        final int gridStartY = this.gridStartY;
        for (int row = 0; row < visibleRows; ++row) {
            for (int col = 0; col < visibleCols; ++col) {
                final int cellX = gridStartX + col * 22;
                final int cellY = gridStartY + row * 22;
                BaseScreen.drawSlotBox(cellX, cellY);
                GameContext.textRenderer.setStyle(0);
                // The grid scrolls only once the cursor passes the last visible row, and it keeps
                // the cursor on the bottom row. With 4 visible rows and 5 columns, index 23 gives
                // cursorRow 4 and firstRow 1, so drawn row 0 shows slots 5 to 9.
                int firstRow = cursorRow - visibleRows + 1;
                if (firstRow < 0) {
                    firstRow = 0;
                }
                final int slot = (row + firstRow) * visibleCols + col;
                // Cells past the end of the bag are marked with "X", while empty slots inside the
                // bag stay blank.
                if (slot < itemCount) {
                    final InventoryItem slotItem;
                    final int itemId;
                    if ((itemId = (slotItem = InventoryManager.getItem(this.selectedTab, slot)).get(1)) > 0) {
                        final int amount = slotItem.get(2);
                        BaseScreen.drawIcon(itemId, cellX + 2, cellY + 2);
                        // Amount badges are shown on every tab except the equipment tab.
                        if (this.selectedTab != 0) {
                            BaseScreen.drawBadge(cellX + 19, cellY + 11, amount, 5, 1);
                        }
                        if (slotItem.get(3) == 1) {
                            BaseScreen.drawEquipMark(cellX, cellY);
                        }
                    }
                }
                else {
                    GameContext.textRenderer.drawText(Graphics2.font, "X", cellX + 4, cellY + 2, 20);
                }
            }
        }
        if (this.selectedItemIndex >= 0) {
            Graphics2.setColor(16711680);
            int cursorOffset;
            if (cursorRow >= visibleRows) {
                cursorOffset = (visibleRows - 1) * 22;
            }
            else {
                cursorOffset = cursorRow * 22;
            }
            BaseScreen.drawCursor(gridStartX + this.selectedItemIndex % visibleCols * 22, gridStartY + cursorOffset);
        }
        // Ceiling division: 23 items in 5 columns need 5 rows, so a scroll bar appears when only 4
        // fit.
        final int rowCount = itemCount / visibleCols + ((itemCount % visibleCols != 0) ? 1 : 0);
        if (rowCount > visibleRows) {
            final int barRight = this.left + this.width - 5;
            BaseScreen.drawScrollBar(barRight - 3, gridStartY, 3, visibleRows * 22 - 4, cursorRow, visibleRows, rowCount);
        }
        
    }
    
    @Override
    public final boolean onEvent(final Message message) {
        final int[] data = message.getData();
        switch (message.getType()) {
            // Type 3 carries a command code in data[0], and each branch below acts on the item at
            // selectedItemIndex in the current tab.
            case 3: {
                final int command;
                if ((command = data[0]) == 113) {
                    final int itemId = InventoryManager.getItem(this.selectedTab, this.selectedItemIndex).get(1);
                    GameContext.itemUser.useItem(itemId, 1);
                    break;
                }
                if (command == 109) {
                    // Only the potion tab uses the bottle; the tip is refreshed on every tab.
                    if (this.selectedTab == 2) {
                        GameContext.hero.useBottle(this.selectedItemIndex);
                    }
                    this.showItemTip();
                    break;
                }
                if (command == 111) {
                    // Equip and unequip change the bags, so the item list is reloaded right after.
                    GameContext.hero.equipItem(this.selectedItemIndex);
                    this.reloadItems();
                    break;
                }
                if (command == 112) {
                    GameContext.hero.unequipItem(this.selectedItemIndex);
                    this.reloadItems();
                    break;
                }
                if (command == 119) {
                    final InventoryItem item;
                    // Entry 10 of the item data is the text id of the item name. The dialog
                    // receives the stack amount and command 110, the value the next branch
                    // handles.
                    final short nameId = ItemTable.getItemData((item = InventoryManager.getItem(this.selectedTab, this.selectedItemIndex)).get(1))[10];
                    GameContext.showConfirm("-丢弃-", TextUtil.getText(nameId), -1, item.get(2), 110, GameContext.priceTag.handle);
                    break;
                }
                if (command == 110) {
                    // data[1] is the amount to remove. Tab 3 items cannot be removed, and a toast
                    // and popup are shown instead.
                    if (this.selectedTab != 3) {
                        final int count;
                        final InventoryItem item;
                        final int itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedItemIndex)).get(1);
                        InventoryManager.removeFromBag(this.selectedTab, count = data[1], this.selectedItemIndex);
                        TaskManager.onItemAction(itemId, count, 2);
                    }
                    else {
                        GameContext.showToast("任务物品无法丢弃！", 1000);
                        GameContext.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                    }
                    // The slot may now be empty or smaller, so the preview and tip are rebuilt.
                    this.selectItem(this.selectedItemIndex);
                    this.showItemTip();
                    break;
                }
                if (command == 115) {
                    final InventoryItem item = InventoryManager.getItem(this.selectedTab, this.selectedItemIndex);
                    GameContext.itemInfoView.show(item, true);
                    break;
                }
                break;
            }
            case 2: {
                // Type 2 carries a key bit mask in data[1]; each branch tests one mask in order,
                // so only the first match is handled.
                final int pressed = data[1];
                final int length = InventoryManager.bags[this.selectedTab].length;
                final int visibleCols = this.visibleCols;
                final int rowCount = length / this.visibleCols + ((length % this.visibleCols != 0) ? 1 : 0);
                int maxRows;
                // The cursor may travel over the whole visible grid even when the bag is shorter.
                // It can therefore rest on an "X" cell, which the confirm branch ignores.
                if (rowCount > this.visibleRows) {
                    maxRows = rowCount;
                }
                else {
                    maxRows = this.visibleRows;
                }
                // Moves up one row; a move above the top row is undone, so the cursor stays put.
                if ((pressed & 0x102) != 0x0) {
                    if (this.selectedItemIndex >= 0) {
                        this.selectedItemIndex -= visibleCols;
                        if (this.selectedItemIndex < 0) {
                            this.selectedItemIndex += visibleCols;
                        }
                        this.selectItem(this.selectedItemIndex);
                        this.showItemTip();
                        break;
                    }
                    break;
                }
                else if ((pressed & 0x4004) != 0x0) {
                    // Moves down one row; a move past the last cell of maxRows rows is undone.
                    if (this.selectedItemIndex >= 0) {
                        this.selectedItemIndex += visibleCols;
                        if (this.selectedItemIndex > visibleCols * maxRows - 1) {
                            this.selectedItemIndex -= visibleCols;
                        }
                        this.selectItem(this.selectedItemIndex);
                        this.showItemTip();
                        break;
                    }
                    break;
                }
                else if ((pressed & 0x408) != 0x0) {
                    // Moves left with a floor of 0. With no cell focused, it cycles tabs backward:
                    // 0 goes to 4.
                    if (this.selectedItemIndex >= 0) {
                        --this.selectedItemIndex;
                        if (this.selectedItemIndex < 0) {
                            this.selectedItemIndex = 0;
                        }
                        this.selectItem(this.selectedItemIndex);
                        this.showItemTip();
                        break;
                    }
                    this.selectedTab = (this.selectedTab - 1 + 5) % 5;
                    break;
                }
                else if ((pressed & 0x1010) != 0x0) {
                    // Moves right with a ceiling of the last cell. With no cell focused, it cycles
                    // tabs forward: 4 goes to 0.
                    if (this.selectedItemIndex >= 0) {
                        ++this.selectedItemIndex;
                        if (this.selectedItemIndex > visibleCols * maxRows - 1) {
                            this.selectedItemIndex = visibleCols * maxRows - 1;
                        }
                        this.selectItem(this.selectedItemIndex);
                        this.showItemTip();
                        break;
                    }
                    this.selectedTab = (this.selectedTab + 1 + 5) % 5;
                    break;
                }
                else {
                    // Confirm first moves focus from the tabs into the grid at slot 0. A second
                    // confirm on a real item hides the tip and plays the sound for the current
                    // tab.
                    if ((pressed & 0x40820) != 0x0) {
                        confirm: {
                            if (this.selectedItemIndex < 0) {
                                this.selectedItemIndex = 0;
                                if (this.selectedTab == 0) {
                                    this.selectItem(this.selectedItemIndex);
                                }
                                this.showItemTip();
                                break;
                            }
                            // A slot past the bag's end or with an id of 0 or less makes confirm
                            // do nothing.
                            if (this.selectedItemIndex >= length) {
                                break confirm;
                            }
                            int sound = -1;
                            final InventoryItem item;
                            if ((item = InventoryManager.getItem(this.selectedTab, this.selectedItemIndex)).get(1) <= 0) {
                                break confirm;
                            }
                            GameContext.hideTip();
                            switch (this.selectedTab) {
                                case 0: {
                                    // On the equipment tab, the sound depends on item field 3, the
                                    // same field that makes onPaint draw the equip mark.
                                    sound = ((item.get(3) == 0) ? 40 : 47);
                                    break;
                                }
                                case 1: {
                                    sound = 84;
                                    break;
                                }
                                case 2: {
                                    sound = 30;
                                    break;
                                }
                                case 3: {
                                    sound = 56;
                                    break;
                                }
                                case 4: {
                                    sound = 84;
                                    break;
                                }
                            }
                            if (sound > 0) {
                                GameContext.playSound(sound, GameContext.priceTag.handle);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        
        // Every message is reported as handled, whatever its type.
        return true;
    }
    
    private void showItemTip() {
        final InventoryItem item;
        final int itemId;
        // An empty slot hides any tip instead of showing a blank one.
        if ((itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedItemIndex)).get(1)) <= 0) {
            GameContext.hideTip();
            return;
        }
        final String s = TextUtil.getText(ItemTable.getItemData(itemId)[10]);
        final int cols = this.visibleCols;
        final int visibleRows = this.visibleRows;
        final int col = this.selectedItemIndex % cols;
        final int row = this.selectedItemIndex / cols;
        final int halfCols = cols >> 1;
        final int halfRows = visibleRows >> 1;
        int offsetY = row * 22;
        // The row is clamped the same way onPaint places the cursor, so the tip follows the drawn
        // cell when the grid is scrolled.
        if (row >= this.visibleRows) {
            offsetY = (this.visibleRows - 1) * 22;
        }
        final int cellX = this.gridStartX + this.selectedItemIndex % this.visibleCols * 22;
        final int cellY = this.gridStartY + offsetY;
        int anchor = 20;
        // getTextWidth reads the width from this measure call, so the measure must come first.
        GameContext.textRenderer.measureText(s, null);
        final int textWidth = ScreenUtil.getTextWidth();
        int tipX;
        int tipY;
        // The tip goes right of the cell in the left half of the columns, and left of the cell
        // with anchor 24 otherwise. It goes below the cell in the upper half of the rows and above
        // it in the lower half. With 8 columns, col 5 is in the right half.
        if (col < halfCols) {
            tipX = cellX + 18 + 3 + 2;
            if (row < halfRows) {
                tipY = cellY + 9;
            }
            else {
                tipY = cellY - 9;
            }
        }
        else {
            tipX = cellX - 3;
            if (row < halfRows) {
                tipY = cellY + 9;
            }
            else {
                tipY = cellY - 9;
            }
            anchor = 24;
        }
        
        GameContext.showToast(s, 2000);
        GameContext.showTip(tipX, tipY, textWidth + 2, -1, anchor);
    }
}
