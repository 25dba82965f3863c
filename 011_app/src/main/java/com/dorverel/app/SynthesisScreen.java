/*
 * Shows the recipe rows that TransTable loads for the current screenType in two views. One is a
 * grid of result items with an info panel for the selected one. The other lists up to four
 * ingredient pairs with held and required counts and the gold cost. onEnter loads the rows, sizes
 * the layout and fills the cached texts. handleInput moves m_selectedIndex or m_scrollOffset,
 * refreshes those caches, and enters the ingredient view on confirm (m_inDetail, switchScreen(9)).
 * The overridden setState backs out of that view (switchScreen(8)). paint reads only the cached
 * fields. The static m_isOperate changes the title and what confirm does inside the ingredient
 * view.
 */
package com.dorverel.app;

import com.dorverel.app.graphics.Graphics2;

public final class SynthesisScreen extends BaseScreen {

    private int m_itemCount;
    private int m_gridCols;
    private int m_gridRows;
    private int m_gridPages;
    private int m_gridX;
    private int m_gridY;
    private int m_gridW;
    private int m_gridH;
    private int m_listX;
    private int m_listY;
    private int m_listH;
    private int m_listVisibleRows;
    private int m_listCount;
    private int m_detailX;
    private int m_detailY;
    private int m_detailW;
    private int m_detailH;
    /**
     * Four entries built on confirm in the grid view, each {ingredient id, required count, count
     * the inventory holds}; entry i mirrors the i-th ingredient pair of the selected row.
     */
    private int[][] m_slots;
    /**
     * Recipe rows from TransTable: index 0 is read as the result item id, index 1 as the gold
     * cost, and from index 3 on come (ingredient id, count) pairs, so pair i sits at 2*i+3 and
     * 2*i+4.
     */
    private int[][] m_items;

    private String m_itemName;
    private String m_itemDesc;
    private short[] m_descLines;

    private int m_requiredCoins;
    private int[] m_stats;
    /**
     * In the ingredient view this is the highlighted ingredient index; the first visible row is
     * derived from it so that it stays on the last visible row while scrolling down.
     */
    private int m_scrollOffset;

    /**
     * Item type code taken from itemData[0]; values 1 to 4 make paint draw the wrapped description
     * instead of stat lines.
     */
    private int m_extra;
    /**
     * Static flag read on entry (title) and on confirm in the ingredient view; onExit resets it,
     * so it only lasts for one visit.
     */
    public static boolean m_isOperate;
    private String m_typeName;
    private String m_rankName;
    private String m_attrName;
    private String m_gradeLabel;
    private boolean m_canAffordCoins;
    private boolean m_needRank;
    private String[] m_ingredientNames;
    /**
     * Selects between the grid view and the ingredient view in both paint and handleInput.
     */
    private boolean m_inDetail;
    private int m_selectedIndex;

    /**
     * Text fields start empty so that paint's equals check on m_gradeLabel and the text draws work
     * before loadItemInfo has run.
     */
    public SynthesisScreen() {
        this.m_slots = new int[4][];
        this.m_itemName = "";
        this.m_itemDesc = "";
        this.m_typeName = "";
        this.m_rankName = "";
        this.m_attrName = "";
        this.m_gradeLabel = "";
        this.m_canAffordCoins = false;
        this.m_needRank = false;
    }

    @Override
	public void onEnter() {
        super.onEnter();
        // Calls the base setState directly, so the override below, which would back out of the
        // ingredient view or flag an exit, is not run on entry.
        super.setState(2);
        this.m_selectedIndex = 0;
        final TransTable transTable = TransTable.load(screenType);
        if (!m_isOperate) {
            switch (screenType) {
                case 1: {
                    this.setTitle("宝物商店");
                    break;
                }
                default: {
                    this.setTitle("合成");
                    break;
                }
            }
        }
        else {
            this.setTitle("合成查询");
        }
        this.m_items = transTable.getRows();
        this.m_itemCount = this.m_items.length;
        // Layout has to run before loadItemInfo, because the description is wrapped to m_detailW,
        // and before loadSlotNames, which sizes its array from m_listVisibleRows.
        this.layout(8);
        this.loadItemInfo();
        this.updateDetail();
        this.loadSlotNames();
    }

    @Override
	public void layout(final int n) {
        super.layout(n);
        // Height left between the 31-pixel title area and the 30-pixel bottom area; width keeps a
        // 12-pixel margin on each side.
        final int n2 = this.height - (31 + 30);
        final int width = this.width - 24;
        int h = n2 - 2;
        // the item grid takes about 40% of the available height
        this.m_gridRows = 40 * h / 100;
        // Counts 22-pixel cells, where a remainder of at least 18 pixels counts as one more cell;
        // e.g. h = 200 gives 80 pixels, 80 / 22 = 3 with remainder 14, below 18, so 3 rows.
        this.m_gridRows = this.m_gridRows / 22 + this.m_gridRows % 22 / 18;
        this.m_gridCols = width / 22 + width % 22 / 18;
        // Number of item rows, the ceiling of itemCount / gridCols; e.g. 10 items in 4 columns
        // give 2 + 1 = 3 rows.
        this.m_gridPages = this.m_itemCount / this.m_gridCols + ((this.m_itemCount % this.m_gridCols != 0) ? 1 : 0);
        this.m_gridW = 22 * this.m_gridCols - 4 + 4;
        this.m_gridH = 22 * this.m_gridRows - 4 + 4;
        this.m_gridX = this.screenX + (this.width - this.m_gridW >> 1);
        h -= this.m_gridH;
        // Since h now equals n2 - 2 - m_gridH, the centering term works out to zero and the grid
        // starts right under the title area.
        this.m_gridY = this.screenY + 31 + (n2 - this.m_gridH - 2 - h >> 1);
        this.m_detailW = this.m_gridW;
        // The info panel gets the height left below the grid, offset 2 pixels under it.
        this.m_detailH = h;
        this.m_detailX = this.m_gridX;
        this.m_detailY = this.m_gridY + this.m_gridH + 2;
        // Room for the ingredient list: the same area minus 16 pixels for the item name, 20 for
        // the gold line and 4 of spacing.
        final int h2 = this.height - (31 + 30) - 16 - 20 - 4;
        this.m_listVisibleRows = h2 / 22 + h2 % 22 / 18;
        // Capped at 4 because a row holds four ingredient pairs.
        if (this.m_listVisibleRows > 4) {
            this.m_listVisibleRows = 4;
        }
        this.m_listH = 22 * this.m_listVisibleRows - 4 + 4;
        this.m_listX = this.m_gridX;
        this.m_listY = this.screenY + 31 + 16 + 4 + (h2 - this.m_listH >> 1);
    }

    @Override
	public void onExit() {
        super.onExit();
        this.exitPending = false;
        this.m_inDetail = false;
        m_isOperate = false;
    }

    @Override
	public void paint() {
        super.paint();
        if (!m_inDetail) {
            final int selectedIndex = this.m_selectedIndex;
            // Row and column of the selection within the grid of gridCols columns.
            final int n = selectedIndex / this.m_gridCols;
            final int n2 = selectedIndex % this.m_gridCols;
            Graphics2.setColor(0);
            Game.textDrawer.setTextStyle(0);
            BaseScreen.drawTitleBar(this.screenX + (this.width >> 1), this.screenY);
            Game.textDrawer.drawText(Graphics2.font, this.title, this.screenX + (this.width >> 1), this.screenY + 13, 3);
            Graphics2.setColor(0);
            Graphics2.fillRect(this.m_detailX - 2, this.m_detailY - 2, this.m_detailW, this.m_detailH + 4);
            Graphics2.setColor(7500402);
            Graphics2.drawRect(this.m_detailX - 2, this.m_detailY - 2, this.m_detailW, this.m_detailH + 4);
            // The selection can point past the last item because movement is bounded by the grid,
            // not by itemCount, so only a real row with a positive result id gets its info drawn.
            if (this.m_itemCount > 0 && selectedIndex < this.m_itemCount && selectedIndex >= 0) {
                final int[] array = this.m_items[selectedIndex];
                int itemId_m_extra = array[0];
                if (itemId_m_extra > 0) {
                    // Right-hand column of the info panel, 77 pixels from the panel's right edge;
                    // stat values in odd positions also use it.
                    final int rankX = this.m_detailX + (this.m_detailW - 77);
                    Game.textDrawer.drawText(Graphics2.font, this.m_itemName, this.m_detailX + (this.m_detailW >> 1), this.m_detailY, 17);
                    if (this.m_gradeLabel.equals("")) {
                        Game.textDrawer.drawText(Graphics2.font, "普通", this.m_detailX + this.m_detailW - 4, this.m_detailY, 24);
                    }
                    else {
                        Game.textDrawer.drawText(Graphics2.font, String.valueOf(this.m_gradeLabel) + "级", this.m_detailX + this.m_detailW - 4, this.m_detailY, 24);
                    }
                    Game.textDrawer.setTextStyle(6);
                    Game.textDrawer.drawText(Graphics2.font, "等级：", this.m_detailX, this.m_detailY + 14, 20);
                    Game.textDrawer.drawText(Graphics2.font, "职业：", rankX, this.m_detailY + 14, 20);
                    Game.textDrawer.drawText(Graphics2.font, "类型：", this.m_detailX, this.m_detailY + 28, 20);
                    Game.textDrawer.drawText(Graphics2.font, "属性：", rankX, this.m_detailY + 28, 20);
                    // Style 8 marks a value the player does not meet, style 0 one that is met; the
                    // rank line below uses m_needRank the same way.
                    if (!this.m_canAffordCoins) {
                        Game.textDrawer.setTextStyle(8);
                    }
                    else {
                        Game.textDrawer.setTextStyle(0);
                    }
                    Game.textDrawer.drawText(Graphics2.font, String.valueOf("") + this.m_requiredCoins, this.m_detailX + 35, this.m_detailY + 14, 20);
                    if (!this.m_needRank) {
                        Game.textDrawer.setTextStyle(8);
                    }
                    else {
                        Game.textDrawer.setTextStyle(0);
                    }
                    Game.textDrawer.drawText(Graphics2.font, this.m_rankName, rankX + 35, this.m_detailY + 14, 20);
                    Game.textDrawer.setTextStyle(0);
                    Game.textDrawer.drawText(Graphics2.font, this.m_typeName, this.m_detailX + 35, this.m_detailY + 28, 20);
                    Game.textDrawer.drawText(Graphics2.font, this.m_attrName, rankX + 35, this.m_detailY + 28, 20);
                    Graphics2.setColor(16777215);
                    Graphics2.fillRect(this.m_detailX - 2, this.m_detailY + 42, this.m_detailW, 1);
                    final int length = this.m_stats.length;
                    int n3 = 0;
                    String itemName = "";
                    final int n4 = 0;
                    final int n5 = 0;
                    // item types 1..4 show their description instead of stat values
                    if (this.m_extra <= 4 && this.m_extra > 0) {
                        int n6 = this.m_detailY + 42 + 1;
                        if (this.m_itemDesc != null && this.m_descLines != null && this.m_itemDesc != "") {
                            Game.textDrawer.setTextStyle(0);
                            // Re-wrapped every frame to the panel width minus 2 before drawing.
                            this.m_descLines = Game.textDrawer.wrapText(this.m_itemDesc, this.m_detailW - 2);
                            Game.textDrawer.drawText(Graphics2.font, this.m_itemDesc, this.m_descLines, this.m_detailX, n6, 0, -1, 20);
                        }
                    }
                    else {
                        // Only positive stat values are listed, two per line: n3 counts those
                        // drawn, odd counts go to the right column and the line is 3 + n3/2 lines
                        // of 14 pixels; e.g. the third stat drawn (n3 = 2) lands in the left
                        // column at m_detailY + 57.
                        for (int i = 0; i < length; ++i) {
                            final int itemNum = this.m_stats[i];
                            if (itemNum > 0) {
                                int m_detailX = this.m_detailX;
                                if (n3 % 2 != 0) {
                                    m_detailX = rankX;
                                }
                                final int n7 = this.m_detailY + 14 * (3 + n3 / 2) + 1;
                                switch (i) {
                                    case 0: {
                                        itemName = "力量";
                                        break;
                                    }
                                    case 2: {
                                        itemName = "体力";
                                        break;
                                    }
                                    case 1: {
                                        itemName = "敏捷";
                                        break;
                                    }
                                    case 3: {
                                        itemName = "幸运";
                                        break;
                                    }
                                    case 4: {
                                        itemName = "攻击";
                                        break;
                                    }
                                    case 5: {
                                        itemName = "防御";
                                        break;
                                    }
                                    case 6: {
                                        itemName = "闪避";
                                        break;
                                    }
                                    case 7: {
                                        itemName = "命中";
                                        break;
                                    }
                                    case 8: {
                                        itemName = "暴击";
                                        break;
                                    }
                                    case 9: {
                                        itemName = "韧性";
                                        break;
                                    }
                                    case 10: {
                                        itemName = "血量";
                                        break;
                                    }
                                    case 11: {
                                        itemName = "蓝量";
                                        break;
                                    }
                                }
                                Game.textDrawer.setTextStyle(0);
                                if (!itemName.equals("")) {
                                    ++n3;
                                    Game.textDrawer.drawText(Graphics2.font, String.valueOf(itemName) + "：", m_detailX, n7, 20);
                                    final int n8 = m_detailX + 33;
                                    // Each stat index may carry a direction in arrowTypes: -1
                                    // draws sprite 91 with style 1, 1 draws sprite 90 with style 2
                                    // and 0 draws plain text; the marker sits 32 pixels right of
                                    // the value.
                                    if (i < BaseScreen.arrowTypes.length) {
                                        switch (BaseScreen.arrowTypes[i]) {
                                            case -1: {
                                                Game.textDrawer.setTextStyle(1);
                                                BaseScreen.spriteDrawer.drawSprite(Graphics2.font, 91, n8 + 32, n7 + 2, 0);
                                                break;
                                            }
                                            case 0: {
                                                Game.textDrawer.setTextStyle(0);
                                                break;
                                            }
                                            case 1: {
                                                Game.textDrawer.setTextStyle(2);
                                                BaseScreen.spriteDrawer.drawSprite(Graphics2.font, 90, n8 + 32, n7 + 2, 0);
                                                break;
                                            }
                                        }
                                    }
                                    Game.textDrawer.drawText(Graphics2.font, new StringBuffer().append(itemNum).toString(), n8, n7, 20);
                                }
                            }
                        }
                    }
                }
            }
            for (int j = 0; j < this.m_gridRows; ++j) {
                for (int k = 0; k < this.m_gridCols; ++k) {
                    final int n9 = this.m_gridX + k * 22;
                    final int n10 = this.m_gridY + j * 22;
                    BaseScreen.drawSlotFrame(n9, n10);
                    Game.textDrawer.setTextStyle(0);
                    // First visible row: once the selected row passes the visible rows, the grid
                    // scrolls so that it is the bottom row; e.g. with 3 visible rows and selected
                    // row 5, rows 3 to 5 are shown.
                    int n11 = n - this.m_gridRows + 1;
                    if (n11 < 0) {
                        n11 = 0;
                    }
                    final int n12 = (j + n11) * this.m_gridCols + k;
                    // Cells past the last item stay as empty frames.
                    if (n12 < this.m_itemCount) {
                        BaseScreen.drawItemIcon(this.m_items[n12][0], n9 + 2, n10 + 2);
                    }
                }
            }
            if (selectedIndex >= 0) {
                Graphics2.setColor(16711680);
                int n13 = this.m_gridX + n2 * 22;
                int n14 = this.m_gridY + n * 22;
                // Pins the cursor to the bottom visible row, matching the scrolling above.
                if (n >= this.m_gridRows) {
                    n14 = this.m_gridY + (this.m_gridRows - 1) * 22;
                }
                BaseScreen.drawCursor(n13, n14);
            }
            final int n15 = this.m_gridRows;
            final int n16 = this.m_gridPages;
            // The scroll bar appears only when there are more item rows than visible rows, and its
            // position is the selected row.
            if (this.m_gridPages > this.m_gridRows) {
                BaseScreen.drawScrollBar(this.screenX + this.width - 5 - 3, this.m_gridY, 3, n15 * 22 - 4, n, n15, n16);
            }
        }
        else {
            // Ingredient view: one panel covering the whole content area.
            Graphics2.setColor(0);
            Graphics2.fillRect(this.screenX + 10 - 2, this.screenY + 31 - 2, this.width - 20 + 4, this.height - 31 - 30 + 4);
            Graphics2.setColor(7500402);
            Graphics2.drawRect(this.screenX + 10 - 2, this.screenY + 31 - 2, this.width - 20 + 4, this.height - 31 - 30 + 4);
            Game.textDrawer.setTextStyle(0);
            BaseScreen.drawTitleBar(this.screenX + (this.width >> 1), this.screenY);
            Game.textDrawer.drawText(Graphics2.font, this.title, this.screenX + (this.width >> 1), this.screenY + 13, 3);
            Graphics2.setColor(16777215);
            Game.textDrawer.setTextStyle(0);
            if (this.m_itemCount > 0 && this.m_selectedIndex < this.m_itemCount && this.m_selectedIndex >= 0) {
                final int[] array2 = this.m_items[this.m_selectedIndex];
                if (array2[0] > 0) {
                    Game.textDrawer.drawText(Graphics2.font, this.m_itemName, this.m_detailX + (this.m_detailW >> 1), this.screenY + 31 + 2, 17);
                }
                int n17;
                // Same first-visible rule as the grid, applied to m_scrollOffset.
                if ((n17 = this.m_scrollOffset - this.m_listVisibleRows + 1) < 0) {
                    n17 = 0;
                }
                // ingredients are stored from index 3 on as (itemId, count) pairs
                for (int l = 0; l < this.m_listVisibleRows; ++l) {
                    final int n18 = array2[(l + n17 << 1) + 3];
                    final int n19 = array2[(l + n17 << 1) + 4];
                    final int countItem = InventoryManager.countItem(n18);
                    // The held count is prefixed with \1 when short of the required count and with
                    // \2 when enough, while the required count always uses \2.
                    String s = "\\1" + countItem + "\\0/" + "\\2" + n19 + "\\0";
                    if (countItem >= n19) {
                        s = "\\2" + countItem + "\\0/" + "\\2" + n19 + "\\0";
                    }
                    BaseScreen.drawSlotFrame(this.m_listX, this.m_listY + l * 22);
                    BaseScreen.drawItemIcon(n18, this.m_listX + 2, this.m_listY + l * 22 + 2);
                    // Names come from m_ingredientNames, which loadSlotNames filled for the scroll
                    // offset in effect when it was called.
                    Game.textDrawer.drawText(Graphics2.font, this.m_ingredientNames[l], this.m_listX + 1 + 18 + 2, this.m_listY + 3 + l * 22, 20);
                    Game.textDrawer.drawText(Graphics2.font, s, this.screenX + this.width - 20, this.m_listY + 3 + l * 22, 24);
                }
                final int n20 = array2[1];
                // The gold line is drawn only for a positive cost, with the \1 prefix when the
                // player's gold is below it.
                if (n20 > 0) {
                    String s2 = "\\2";
                    if (Game.playerData.getGold() < n20) {
                        s2 = "\\1";
                    }
                    Game.textDrawer.drawText(Graphics2.font, "需要金币：" + s2 + array2[1] + "\\0", this.screenX + (this.width >> 1), this.screenY + this.height - 30 - 20, 17);
                }
                final int m_listVisibleRows = this.m_listVisibleRows;
                final int m_listCount = this.m_listCount;
                // The scroll bar appears only when there are more ingredients than visible rows.
                if (m_listCount > m_listVisibleRows) {
                    BaseScreen.drawScrollBar(this.screenX + this.width - 5 - 3, this.m_listY, 3, m_listVisibleRows * 22 - 4, this.m_scrollOffset, m_listVisibleRows, m_listCount);
                }
            }
        }
    }

    @Override
	public void setState(int n) {
        // Any state change while the stage is 2 is intercepted: in the ingredient view it forces
        // state 2, clears m_inDetail and switches back to screen 8; in the grid view it marks
        // exitPending before passing the state on.
        if (super.stage == 2) {
            if (this.m_inDetail) {
                n = 2;
                this.m_inDetail = false;
                BaseScreen.switchScreen(8);
            }
            else {
                this.exitPending = true;
            }
        }
        super.setState(n);
    }

    private void loadSlotNames() {
        int n;
        // First visible ingredient offset, the same rule paint uses, so index i lines up with
        // paint's row l.
        if ((n = this.m_scrollOffset - this.m_listVisibleRows + 1) < 0) {
            n = 0;
        }
        // Guards against a selection past the rows, which grid movement allows.
        if (this.m_selectedIndex > this.m_items.length - 1) {
            return;
        }
        final int[] array = this.m_items[this.m_selectedIndex];
        this.m_ingredientNames = new String[this.m_listVisibleRows];
        for (int i = 0; i < this.m_listVisibleRows; ++i) {
            final int n2 = array[(i + n << 1) + 3];
            // Pairs with a non-positive id leave a null entry in the name array.
            if (n2 > 0) {
                final short[] itemData = WeaponItemSprite.getItemData(n2);
                this.m_ingredientNames[i] = TextManager.getText(itemData[10]);
            }
        }
    }

    @Override
	public boolean handleInput(final Message message) {
        final int[] data = message.getData();
        switch (message.getType()) {
            // Message type 3 with code 118 composes the selected row; a screenType of 1 passes
            // true to TransTable.compose.
            case 3: {
                final int n = data[0];
                if (n == 118 && this.m_selectedIndex < this.m_itemCount) {
                    final int[] array = this.m_items[this.m_selectedIndex];
                    final int n2 = array[0];
                    new StringBuffer().append("合成物品 item:").append(n2);
                    // Rows whose result TransTable marks as special are not composed; a notice
                    // shows for 1000 and showAt is called at the screen center with 33.
                    if (!TransTable.isSpecial(n2)) {
                        if (!TransTable.compose(array, screenType == 1)) {}
                    }
                    else {
                        Game.showNotice("此物品还未开放！", 1000);
                        Game.showAt(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                    }
                    // Reloads the cached info so the affordability and rank flags reflect the
                    // player after the attempt.
                    this.loadItemInfo();
                    break;
                }
                break;
            }
            case 2: {
                // up
                if ((data[1] & 0x102) != 0x0) {
                    if (!this.m_inDetail) {
                        if (this.m_selectedIndex >= 0) {
                            // Moving up a row is undone if it would go negative, so the selection
                            // stays in row 0.
                            this.m_selectedIndex -= this.m_gridCols;
                            if (this.m_selectedIndex < 0) {
                                this.m_selectedIndex += this.m_gridCols;
                            }
                        }
                        this.updateDetail();
                        this.loadItemInfo();
                    }
                    else if (this.m_scrollOffset > 0) {
                        --this.m_scrollOffset;
                    }
                }
                // down
                else if ((data[1] & 0x4004) != 0x0) {
                    if (!this.m_inDetail) {
                        if (this.m_selectedIndex >= 0) {
                            this.m_selectedIndex += this.m_gridCols;
                            // The bound is gridCols * max(gridPages, gridRows) - 1; e.g. 5
                            // columns, 3 item rows and 4 visible rows give 19. This can exceed
                            // itemCount - 1, which paint and confirm check separately.
                            if (this.m_selectedIndex > this.m_gridCols * ((this.m_gridPages > this.m_gridRows) ? this.m_gridPages : this.m_gridRows) - 1) {
                                this.m_selectedIndex -= this.m_gridCols;
                            }
                        }
                        this.updateDetail();
                        this.loadItemInfo();
                    }
                    else if (this.m_scrollOffset < this.m_listCount - 1) {
                        ++this.m_scrollOffset;
                    }
                }
                // left
                else if ((data[1] & 0x408) != 0x0) {
                    if (!this.m_inDetail) {
                        if (this.m_selectedIndex >= 0) {
                            --this.m_selectedIndex;
                            if (this.m_selectedIndex < 0) {
                                this.m_selectedIndex = 0;
                            }
                        }
                        this.updateDetail();
                        this.loadItemInfo();
                    }
                }
                // right
                else if ((data[1] & 0x1010) != 0x0) {
                    if (!this.m_inDetail) {
                        if (this.m_selectedIndex >= 0) {
                            ++this.m_selectedIndex;
                            // Clamped to the same bound as moving down.
                            if (this.m_selectedIndex > this.m_gridCols * ((this.m_gridPages > this.m_gridRows) ? this.m_gridPages : this.m_gridRows) - 1) {
                                this.m_selectedIndex = this.m_gridCols * ((this.m_gridPages > this.m_gridRows) ? this.m_gridPages : this.m_gridRows) - 1;
                            }
                        }
                        this.updateDetail();
                        this.loadItemInfo();
                    }
                }
                // confirm
                else if ((data[1] & 0x40820) != 0x0 && this.m_selectedIndex < this.m_itemCount) {
                    // In the ingredient view without m_isOperate, confirm sends message 95 to the
                    // shop menu handle and, on screenType 1, also opens a confirm dialog; with
                    // m_isOperate it calls setState(1), which the override turns into leaving the
                    // view.
                    if (this.m_inDetail) {
                        if (!m_isOperate) {
                            Game.sendMessage(95, Game.m_shopMenu.handle);
                            if (screenType == 1) {
                                Game.confirmDialog.show("确定兑换吗？");
                            }
                        }
                        else {
                            this.setState(1);
                            break;
                        }
                    }
                    else {
                        this.m_scrollOffset = 0;
                        final int[] array2 = this.m_items[this.m_selectedIndex];
                        int n3 = 4;
                        // Builds slots for all four pairs; each pair with a negative id or count
                        // lowers m_listCount, e.g. two such pairs leave 2.
                        for (int i = 0; i < 4; ++i) {
                            final int n4 = array2[(i << 1) + 3];
                            final int n5 = array2[(i << 1) + 4];
                            final int countItem = InventoryManager.countItem(n4);
                            if (n4 < 0 || n5 < 0) {
                                --n3;
                            }
                            this.m_slots[i] = new int[] { n4, n5, countItem };
                        }
                        this.m_listCount = n3;
                        final int n6 = this.height - (31 + 30) - 16 - 20 - 4;
                        // Same fit rule as layout, but capped at m_listCount instead of 4, and the
                        // list is shifted 10 pixels right.
                        this.m_listVisibleRows = n6 / 22 + n6 % 22 / 18;
                        if (this.m_listVisibleRows > this.m_listCount) {
                            this.m_listVisibleRows = this.m_listCount;
                        }
                        this.m_listH = 22 * this.m_listVisibleRows - 4 + 4;
                        this.m_listX = this.m_gridX + 10;
                        this.m_listY = this.screenY + 31 + 16 + 4 + (n6 - this.m_listH >> 1);
                        this.loadSlotNames();
                    }
                    // After either branch m_inDetail is true, so switchScreen(9) runs.
                    if (!this.m_inDetail) {
                        this.m_inDetail = true;
                    }
                    if (this.m_inDetail) {
                        BaseScreen.switchScreen(9);
                    }
                    else {
                        BaseScreen.switchScreen(8);
                    }
                }
                new StringBuffer().append("m_itemIndex = ").append(this.m_selectedIndex);
                break;
            }
        }
        return true;
    }

    private void updateDetail() {
        if (this.m_selectedIndex > this.m_items.length - 1) {
            return;
        }
        final int[] array = this.m_items[this.m_selectedIndex];
        // The selected result item's info is built by createItemInfo(id, 1, null) and handed to
        // the base class's handleInput to process.
        super.handleInput(WeaponItemSprite.createItemInfo(array[0], 1, null));
    }

    private void loadItemInfo() {
        if (this.m_selectedIndex > this.m_items.length - 1) {
            return;
        }
        final int[] array = this.m_items[this.m_selectedIndex];
        final int m_extra = array[0];
        if (m_extra > 0) {
            // itemData indices read here: 0 type, 4 the value drawn in the first info row, 5 a bit
            // mask, 10 name text id, 11 description text id, 12 grade, 14 attribute entry.
            final short[] itemData = WeaponItemSprite.getItemData(m_extra);
            this.m_itemName = TextManager.getText(itemData[10]);
            this.m_itemDesc = TextManager.getText(itemData[11]);
            this.m_descLines = Game.textDrawer.wrapText(this.m_itemDesc, this.m_detailW - 2);
            this.m_requiredCoins = itemData[4];
            // Affordability is checked before the clamp to at least 1 below, so a stored 0 counts
            // as met but is displayed as 1.
            if (Game.playerData.getCoins() >= this.m_requiredCoins) {
                this.m_canAffordCoins = true;
            }
            else {
                this.m_canAffordCoins = false;
            }
            // Grades 1 to 5 map to D through S; any other value leaves the label empty, and paint
            // then draws its fallback label.
            switch (itemData[12]) {
                default: {
                    this.m_gradeLabel = "";
                    break;
                }
                case 1: {
                    this.m_gradeLabel = "D";
                    break;
                }
                case 2: {
                    this.m_gradeLabel = "C";
                    break;
                }
                case 3: {
                    this.m_gradeLabel = "B";
                    break;
                }
                case 4: {
                    this.m_gradeLabel = "A";
                    break;
                }
                case 5: {
                    this.m_gradeLabel = "S";
                    break;
                }
            }
            if (this.m_requiredCoins <= 0) {
                this.m_requiredCoins = 1;
            }
            int int1 = 0;
            this.m_stats = new int[24];
            final String[] itemAttrs;
            // When an attribute entry exists, its text at 0 fills the 24-slot stat array through
            // PlayerStats.fillStatValues and its text at 2 becomes the element id; Integer.valueOf
            // throws NumberFormatException on non-numeric text. Without an entry the stats stay
            // zero and element 0 is used.
            if ((itemAttrs = WeaponItemSprite.getItemAttrs(itemData[14])) != null) {
                ((PlayerStats) Game.playerData.getStats()).fillStatValues(this.m_stats, itemAttrs[0], null);
                int1 = Integer.valueOf(itemAttrs[2]);
            }
            this.m_attrName = WeaponItemSprite.getElementName(int1);
            this.m_extra = itemData[0];
            this.m_typeName = WeaponItemSprite.getTypeName(this.m_extra);
            final short n = itemData[5];
            final int totals = Game.playerData.getStats().totals[20];
            // True when any bit of itemData[5] is also set in the player's totals[20]; e.g. mask 5
            // (bits 0 and 2) against 1 gives true, and a mask of 0 is never met.
            if ((totals & n) != 0x0) {
                this.m_needRank = true;
            }
            else {
                this.m_needRank = false;
            }
            // The rank label matches itemData[5] by exact value; values not listed fall back to
            // the default label.
            switch (n) {
                default: {
                    this.m_rankName = "任意";
                    break;
                }
                case 0: {
                    this.m_rankName = "初心者";
                    break;
                }
                case 1: {
                    this.m_rankName = "战士";
                    break;
                }
                case 2: {
                    this.m_rankName = "法师";
                    break;
                }
                case 5: {
                    this.m_rankName = "怒战士";
                    break;
                }
                case 9: {
                    this.m_rankName = "狂战士";
                    break;
                }
                case 17: {
                    this.m_rankName = "冰魔剑士";
                    break;
                }
                case 33: {
                    this.m_rankName = "火魔勇士";
                    break;
                }
                case 65: {
                    this.m_rankName = "混沌骑士";
                    break;
                }
                case 129: {
                    this.m_rankName = "狂魔斗士";
                    break;
                }
                case 257: {
                    this.m_rankName = "狂战士";
                    break;
                }
                case 513: {
                    this.m_rankName = "魔战士";
                    break;
                }
                case 1026: {
                    this.m_rankName = "寒冰魔导";
                    break;
                }
                case 2050: {
                    this.m_rankName = "火焰魔导";
                    break;
                }
            }
            return;
        }
        // A row without a positive result id clears only the description; the other fields keep
        // the previous item's values, which paint does not show for such rows.
        this.m_itemDesc = "";
    }
}
