/*
 * Runs a menu screen that shows one of several in-game panels: hero stats, skills, a pack grid or
 * list, equipment, a shop, recipe lists and task lists. The player browses them with keys. A
 * static list of panel ids, set by show or setPanelIds, is indexed by panelIndex. openPanel looks
 * up the panel's row and style in two tables loaded by loadPanelTable and loadStyleTable, builds
 * the panel's id list, and expands each id into a 17-column row through buildRowData. paint draws
 * from those rows whenever a redraw is due; accept reacts to keys by moving the selection,
 * switching panels, opening menus or closing the screen through clearState and ViewPool.popScreen.
 */
package com.dorverel.app;

import java.util.Hashtable;

import game.AnimatedSprite;
import app.game.GameCanvas;
import app.game.Sprite;

public class PanelScreen implements TaskCallback {
    /**
     * Single-panel id lists; openPanel maps id 5 and id 10 to index 0, their only position.
     */
    public static final int[] FIVE_PANELS = new int[]{5};

    /**
     * Multi-panel groups: openPanel turns ids 12 to 15 into index id-12, ids 1 to 4 into id-1 and
     * id 11 into the last index of ITEM_PANELS, which matches each id's place in these arrays.
     */
    public static final int[] CHAR_PANELS;
    public static final int[] ITEM_PANELS;
    public static final int[] TEN_PANELS;

    /**
     * Ids of the panels the player can flip between, shared by every instance; null while no panel
     * is open, which is what isPanelValid and show test.
     */
    private static int[] panelIds;

    /**
     * Shop id for panel 5 or a single task id for panel 10, set by show; 0 gives the shop no list,
     * and a negative value makes panel 10 list the hero's npc tasks instead.
     */
    private int cachedId;
    /**
     * Position of the current panel within panelIds; the left and right keys move it, clamped to
     * the array bounds.
     */
    private int panelIndex;

    /**
     * Ids of the entries in the current panel as returned by getPanelRowList; zero or negative
     * entries become rows of -1 in itemRows.
     */
    private int[] itemList;

    /**
     * Snapshot of 13 hero values taken when panel 1 opens: max hp, max mp, hp, mp, level, exp,
     * next-level exp and six stats. paint reads this copy, so later changes show only after the
     * panel is reopened.
     */
    private int[] statValues;

    private boolean confirming;

    /**
     * Selected entry, used as an index into itemList and itemRows; in the pack grid it is a slot
     * number that can exceed the list length.
     */
    private int itemIndex;

    /**
     * Page of 18 grid slots that contains itemIndex; paint recomputes it, and drawIcon uses it to
     * place the scroll thumb.
     */
    private int pageIndex;

    /**
     * True while the pack panel is in item-selection mode; the confirm key enters it through
     * resetSelection and the back key leaves it.
     */
    private boolean hasSelection;

    /**
     * Row built by buildRowData for the selected entry. It is null when the list is empty or the
     * index is past its end; updateDescription and the confirm handlers read it.
     */
    private int[] currentRow;

    private ActorData statSource;

    /**
     * One 17-column row per itemList entry, built by refreshItems; paint reads names, animations
     * and prices from it.
     */
    private int[][] itemRows;

    /**
     * Module of panelImage drawn as the panel's header icon; -1 draws none.
     */
    private int iconId;

    private int scrollOffset;

    /**
     * Time of the last redraw granted by updateTimer; because it is static, every instance shares
     * the 500 ms throttle.
     */
    private static long lastTick;

    /**
     * Text shown in the info box under the list, rebuilt by updateDescription.
     */
    private String descText;

    /**
     * Set when the screen must repaint; paint clears it at the end, and updateTimer, onFocus and
     * accept set it again.
     */
    private boolean needsRedraw;

    /**
     * Sprite that plays each row's animation (row column 2) at the row's position; setPanelImage
     * sets its image.
     */
    private AnimatedSprite cursorFrame;

    private AnimatedSprite detailCursor;

    private AnimatedSprite arrowLeft;

    private AnimatedSprite arrowRight;

    private AnimatedSprite selectCursor;

    /**
     * Sprite loaded from style column 1; it supplies the modules drawn here, such as digits, bars,
     * frames and icons.
     */
    private Sprite panelImage;

    /**
     * Style-table row for the open panel: column 1 is the sprite id and column 2 the background
     * module. Columns 5 and 6 are the detail cursor's sprite and animation, and column 5 is also
     * panel 1's cursor image. Column 8 is the number of list rows visible at once.
     */
    private int[] styleValues;

    /**
     * Panel rows keyed by panel id; column 1 holds the style id, which is also compared with 1, 6
     * and 7 to choose layouts.
     */
    private static Hashtable panelTable;

    /**
     * Style rows keyed by style id, filled once by loadStyleTable.
     */
    private static Hashtable styleTable;

    /**
     * Number of six-slot rows in the pack grid, set from GameData.getPackRowCount when the pack
     * list is built; the grid has columnCount*6 slots, shown 3 rows per page.
     */
    private static int columnCount;

    /**
     * Scroll thumb geometry: barMin is the thumb's height, barMax the track's height, barStep the
     * pixels per step and barOffset the thumb's current offset, which is clamped so the thumb
     * stays inside the track.
     */
    private int barOffset;
    private int barMin;
    private int barMax;
    private int barStep;

    /**
     * Highlighted tab on the pack panel outside grid mode, kept between 0 and 3.
     */
    private int subIndex;

    private int subScroll;

    /**
     * Scrolling label for the selected row's name; it is created on first use and moved to each
     * new row.
     */
    private ScrollText itemLabel;

    /**
     * Scrolling box for descText, created on the first paint that has a current row.
     */
    private ScrollText infoLabel;

    /**
     * Set through setGlobalFlag and tested when buildRowData prices items.
     */
    private static boolean globalFlag;

    static
    {
        CHAR_PANELS = new int[]{12, 13, 14};
        ITEM_PANELS = new int[]{1, 2, 3, 4, 11};
        TEN_PANELS = new int[]{10};
        // Zero means no redraw has been timed yet; updateTimer then starts the interval from the
        // current time.
        lastTick = 0L;
        // Placeholder grid size until a pack list sets the real row count.
        columnCount = 3;
        globalFlag = false;
    }

    {
        this.cachedId = 0;
        this.panelIndex = 0;
        this.itemIndex = 0;
        this.pageIndex = 0;
        // No header icon until openPanel picks one.
        this.iconId = -1;
        this.descText = "";
        // Start dirty so the first paint draws everything.
        this.needsRedraw = true;
        this.barOffset = 0;
        this.barMin = 0;
        this.barMax = 0;
        this.barStep = 0;
    }

    /**
     * Replaces the shared id list without opening anything; a later openPanel indexes into it.
     */
    public static void setPanelIds(int[] ids)
    {
        panelIds = ids;
    }

    public final int getItemIndex()
    {
        return this.itemIndex;
    }

    /**
     * Opens the panel with the given id. It picks the id's index in panelIds, resets the
     * selection, loads the style and creates missing sprites. It then builds either the stat
     * snapshot (id 1) or the id list and its rows. Ids outside the switch keep the previous
     * panelIndex. The list comes from getPanelId(), so panelIds must already hold the id at the
     * computed index; for example, id 3 with ITEM_PANELS gives index 2, and panelIds[2] is 3.
     */
    public final void openPanel(int panelType)
    {
        switch (panelType)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                this.panelIndex = panelType - 1;
                break;
            case 5:
                this.panelIndex = panelType - 5;
                break;
            case 10:
                this.panelIndex = panelType - 10;
                break;
            case 11:
                this.panelIndex = ITEM_PANELS.length - 1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                this.panelIndex = panelType - 12;
                break;
        }

        // Selection and tab state restart on every open, including a switch made with the left and
        // right keys.
        this.itemIndex = 0;
        this.subIndex = 0;
        this.subScroll = 0;
        this.scrollOffset = 0;
        // The style id is column 1 of the panel row; an id missing from panelTable yields no row
        // here.
        int styleId = getPanelRow(panelType)[1];
        this.styleValues = (int[]) styleTable.get(new Integer(styleId));

        // Sprites are created once and kept across openings; releaseImages drops some of them so
        // they are rebuilt here.
        if (this.cursorFrame == null) {
            this.cursorFrame = new AnimatedSprite();
        }

        // Only panels whose row type is 7 get the detail cursor, fixed at (35, 83).
        if (isPanelSeven() && this.detailCursor == null) {
            this.detailCursor = new AnimatedSprite();
            this.detailCursor.setSprite(ResourceLoader.getSprite(this.styleValues[5]));
            this.detailCursor.setAnimation(this.styleValues[6], -1);
            this.detailCursor.setPosition(35, 83);
        }

        if (this.panelImage == null) {
            this.panelImage = ResourceLoader.getSprite(this.styleValues[1]);
        }

        // The two arrows and the selection cursor are frames 1, 2 and 3 of the style sprite.
        if (this.arrowLeft == null) {
            this.arrowLeft = new AnimatedSprite();
            this.arrowLeft.setSprite(ResourceLoader.getSprite(this.styleValues[1]));
            this.arrowLeft.setFrame(1);
        }

        if (this.arrowRight == null) {
            this.arrowRight = new AnimatedSprite();
            this.arrowRight.setSprite(ResourceLoader.getSprite(this.styleValues[1]));
            this.arrowRight.setFrame(2);
        }

        if (this.selectCursor == null) {
            this.selectCursor = new AnimatedSprite();
            this.selectCursor.setSprite(ResourceLoader.getSprite(this.styleValues[1]));
            this.selectCursor.setFrame(3);
        }

        // Panel 1 needs no list: it copies hero values and uses style sprite 5 for cursorFrame.
        if (isPanelOne()) {
            this.statValues = new int[13];
            this.statValues[0] = GameData.maxHp;
            this.statValues[1] = GameData.maxMp;
            this.statValues[2] = GameData.hp;
            this.statValues[3] = GameData.mp;
            this.statValues[4] = GameData.level;
            this.statValues[5] = GameData.exp;
            this.statValues[6] = GameData.getNextLevelExp();
            this.statValues[7] = GameData.statLeft1;
            this.statValues[8] = GameData.statLeft2;
            this.statValues[9] = GameData.statLeft3;
            this.statValues[10] = GameData.statRight1;
            this.statValues[11] = GameData.statRight2;
            this.statValues[12] = GameData.statRight3;
            setPanelImage(ResourceLoader.getSprite(this.styleValues[5]));
        } else {
            // Other panels build their entry list. With entries, the first row, all rows and the
            // scroll bar geometry are prepared; otherwise currentRow is cleared, so text and price
            // drawing are skipped.
            this.itemList = getPanelRowList(getPanelId());
            if (!isItemListEmpty()) {
                this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                refreshItems();
                computeScrollBar();
            } else
                this.currentRow = null;
        }
        // Header icon module per panel id; ids 10 and 11 have none.
        switch (panelType) {
            case 2:
                this.iconId = 33;
                break;
            case 3:
                this.iconId = 39;
                break;
            case 4:
                this.iconId = 38;
                break;
            case 5:
                this.iconId = 41;
                break;
            case 11:
                this.iconId = -1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                this.iconId = 42;
                break;
            case 1:
                this.iconId = 32;
                break;
            case 10:
                this.iconId = -1;
                break;
        }

        // The pack grid starts with an empty info box; text appears once an item is picked in
        // selection mode.
        updateDescription();

        if (isItemPanel())
            this.descText = "";
    }

    /**
     * Opens a panel and pushes this screen, unless a panel is already open (panelIds set). The
     * panel object comes from the game session, so one instance serves every opening; clearState
     * nulls panelIds so the next call succeeds.
     */
    public static void show(int[] ids, int panelType, int cached)
    {
        PanelScreen panel = GameScreen.session.getPanel();
        if (!panel.isPanelValid())
        {
            panelIds = ids;
            panel.cachedId = cached;
            panel.openPanel(panelType);
            ViewPool.pushScreen(panel);
        }
    }

    /**
     * True for a null or zero-length list; guards the reads of itemList.
     */
    private boolean isItemListEmpty() {
        if (this.itemList == null) {
            return true;
        }
        if (this.itemList.length == 0) {
            return true;
        }

        return false;
    }

    /**
     * Replaces the id list without rebuilding rows; call refreshItems afterwards so itemRows
     * matches.
     */
    public final void setItemList(int[] list) {
        this.itemList = list;
    }

    /**
     * Rebuilds itemRows from itemList and the currentRow for itemIndex. A row whose id is zero or
     * negative is filled with -1, so its animation column reads -1 and no animation plays. Also
     * points cursorFrame at sprite 5.
     */
    public final void refreshItems() {
        if (isItemListEmpty())
            return;

        int count = this.itemList.length;
        this.itemRows = new int[count][17];
        for (int r = 0; r < count; r++) {
            for (int c = 0; c < 17; c++) {
                if (this.itemList[r] > 0)
                    this.itemRows[r][c] = buildRowData(this.itemList[r])[c];
                else {
                    this.itemRows[r][c] = -1;
                }
            }
        }
        setPanelImage(ResourceLoader.getSprite(5));

        // itemIndex may lie past the end once the list is shorter; then no row is selected.
        if (this.itemIndex < this.itemList.length)
            this.currentRow = buildRowData(this.itemList[this.itemIndex]);
        else
            this.currentRow = null;
    }

    /**
     * Number of panels the left and right keys can reach; 0 when no list is set.
     */
    private static int panelCount()
    {
        if (panelIds == null) {
            return 0;
        }
        return panelIds.length;
    }

    /**
     * Column 1 of the panel's row, or -1 for a negative id, such as the one getPanelId returns
     * when no list is set.
     */
    private static int getPanelType(int panelId)
    {
        if (panelId < 0) {
            return -1;
        }
        return getPanelRow(panelId)[1];
    }

    /**
     * Limits redraws to one per 500 ms of GameCanvas.now. needsRedraw is set only when at least
     * 500 ms have passed since lastTick, which then moves to now. Example: with lastTick 1000, now
     * 1400 gives false; now 1500 gives true and sets lastTick to 1500.
     */
    public final void updateTimer() {
        if (lastTick == 0L) {
            lastTick = GameCanvas.now;
        }
        if (GameCanvas.now - 500L < lastTick) {
            this.needsRedraw = false;
            return;
        }
        this.needsRedraw = true;
        lastTick = GameCanvas.now;
    }

    /**
     * Any focus change forces a full repaint, whichever way it goes.
     */
    public final void onFocus(boolean focused) {
        this.needsRedraw = true;
    }

    /**
     * Draws the whole panel when needsRedraw or GameScreen.redrawAll is set; otherwise the
     * previous frame stays on screen. The order is background, header icon, switch arrows, panel
     * body, info text, scroll bar, gold, price and mastery grade.
     */
    public final void paint() {
        if (!isPanelValid())
            return;

        if (this.needsRedraw || GameScreen.redrawAll) {
            ResourceLoader.getSprite(this.styleValues[1]).drawModules(GameCanvas.graphics, this.styleValues[2], 0, -27, 0, 0, 0);

            if (this.iconId >= 0) {
                this.panelImage.drawModules(GameCanvas.graphics, this.iconId, 72, 11, 0, 0, 0);
            }

            // Arrows show only for panels whose type is not 1 and while switching is allowed; the
            // left arrow needs a panel before the current one, the right arrow a panel after it.
            if (getPanelType(getPanelId()) != 1 && !GameScreen.hero.isSwitchLocked()) {
                if (this.panelIndex > 0 && this.arrowLeft != null) {
                    this.arrowLeft.setFrame(1);
                    this.arrowLeft.setPosition(15, 11);
                    this.arrowLeft.paint();
                }

                if (this.panelIndex < panelCount() - 1 && this.arrowRight != null) {
                    this.arrowRight.setPosition(150, 11);
                    this.arrowRight.paint();
                }
            }

            // Panel 1 shows the level, hp and mp as current/max with bars, exp progress as a
            // percentage within the current level, and six stats in two columns.
            if (isPanelOne()) {
                drawNumber(54, 79, this.statValues[4], 0, true);
                drawLabelValue(164, 38, this.statValues[2], this.statValues[0], 1);
                drawBar(100, 44, this.statValues[2], this.statValues[0], 89);
                drawLabelValue(164, 55, this.statValues[3], this.statValues[1], 2);
                drawBar(100, 61, this.statValues[3], this.statValues[1], 90);

                // Exp is measured from the current level's base: exp 150, base 100 and next 300
                // give 50 of 200, drawn as 25 percent.
                int curExp = this.statValues[5] - GameData.getLevelBaseExp();
                int nextExp = this.statValues[6] - GameData.getLevelBaseExp();
                drawNumber(152, 72, curExp * 100 / nextExp, 0, true);
                this.panelImage.drawModules(GameCanvas.graphics, 110, 152, 72, 0, 0, 0);
                drawBar(100, 78, curExp, nextExp, 91);

                drawNumber(85, 103, this.statValues[7], 0, true);
                drawNumber(85, 127, this.statValues[8], 0, true);
                drawNumber(85, 151, this.statValues[9], 0, true);
                drawNumber(165, 103, this.statValues[10], 0, true);
                drawNumber(165, 127, this.statValues[11], 0, true);
                drawNumber(165, 151, this.statValues[12], 0, true);
            } else {
                if (isPanelThreeMode()) {
                    if (isItemPanel()) {
                        // grid of 3 rows by 6 columns, 18 slots per page
                        this.pageIndex = this.itemIndex / 18;
                        int rowBase = this.pageIndex * 18;
                        int rowCount;
                        // Rows on this page are what is left of columnCount after earlier pages,
                        // at most 3. Example: columnCount 5 and itemIndex 20 give page 1, rowBase
                        // 18 and 2 rows.
                        int rows = (rowCount = columnCount - this.pageIndex * 3) > 3 ? 3 : rowCount;

                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < 6; col++) {
                                this.panelImage.drawModules(GameCanvas.graphics, 18, 10 + col * 25, 37 + row * 25, 0, 0, 0);

                                // Slot rowBase+col+row*6 gets contents only when it lies within
                                // itemRows; other slots show just the frame. The count is the
                                // hero's pack slot count, drawn in digit font 3.
                                if (!isItemListEmpty() && rowBase + col + row * 6 < this.itemRows.length) {
                                    if (this.itemRows[rowBase + col + row * 6][2] != -1) {
                                        setCursorAnimation(this.itemRows[rowBase + col + row * 6][2], -1);

                                        this.cursorFrame.setPosition(13 + col * 25, 40 + row * 25);
                                        this.cursorFrame.paint();
                                    }

                                    drawNumber(30 + col * 25, 40 + row * 25, GameScreen.hero.getPackSlotCount(rowBase + col + row * 6), 3, true);
                                }
                            }
                        }

                        if (this.hasSelection && this.selectCursor != null) {
                            // The cursor cell is column itemIndex%6 and page row itemIndex/6%3;
                            // itemIndex 20 gives column 2, row 0, at (60, 37).
                            this.selectCursor.setPosition(10 + this.itemIndex % 6 * 25, 37 + this.itemIndex / 6 % 3 * 25);
                            this.selectCursor.paint();
                        }
                    } else {
                        // Tab highlight: subIndex 0 to 2 move it down by 25 px; subIndex 3 keeps
                        // it on the last row at y 82 while the labels scroll.
                        if (this.subIndex > 2) {
                            this.panelImage.drawModules(GameCanvas.graphics, 22, 6, 82, 0, 0, 0);
                        } else {
                            this.panelImage.drawModules(GameCanvas.graphics, 22, 6, 32 + 25 * this.subIndex, 0, 0, 0);
                        }
                        for (int r = 0; r < 3; r++) {
                            int idx = r;
                            // From subIndex 2 on, the three labels start at module 34+subIndex-2,
                            // so subIndex 3 shows modules 35 to 37.
                            if (this.subIndex >= 2) {
                                idx = this.subIndex - 2 + r;
                            }

                            this.panelImage.drawModules(GameCanvas.graphics, idx + 34, 10, 40 + r * 25, 0, 0, 0);
                        }

                        paintItemRows(42, 38);
                    }
                } else {
                    // Body layout by panel: the x given to paintItemRows leaves room for tabs (42)
                    // or the detail cursor (70); most lists start at y 38, and the remaining ids
                    // at y 16.
                    if (isPanelTwelveFifteen()) {
                        paintItemRows(12, 38);
                    } else {
                        if (isPanelFour()) {
                            if (isPanelSeven()) {
                                paintItemRows(70, 38);
                            } else {
                                paintItemRows(42, 38);
                            }
                        } else if (isPanelTwo() || isPanelEleven())
                            paintItemRows(12, 38);
                        else {
                            paintItemRows(12, 16);
                        }
                    }
                }

                // Info box below the list; panel 1 and empty lists skip it. Its text is replaced
                // only when it changed, so the scroll position survives repaints.
                if (getPanelId() != 1 && this.currentRow != null) {
                    if (this.infoLabel == null) {
                        this.infoLabel = ScrollText.create(this.descText, 9, 116, 162, 50, 1, 1, 20);
                        ScrollText.setFontSize(15);
                    } else if (!this.infoLabel.getText().equals(this.descText)) {
                        this.infoLabel.setText(this.descText);
                    }

                    this.infoLabel.updateScroll();
                    this.infoLabel.paint();
                }
            }

            // Scroll bar; panel 5 draws it 10 px higher.
            if (isPanelFive())
                drawIcon(160, 28);
            else {
                drawIcon(160, 38);
            }

            drawNumber(164, 175, GameData.gold, 0, true);

            // Price of the selected row (column 5) for the shop, recipe and pack panels, shown
            // only when itemIndex has a row.
            if (isPanelFive() || isPanelTwelveFifteen() || isPanelThreeMode()) {
                int cur = this.itemIndex;
                if (this.itemRows != null && cur < this.itemRows.length) {
                    ScrollText.drawText(GameCanvas.graphics, "价格：", 0, 10, 171, 20);
                    drawNumber(45, 177, getRowValue(cur, 5), 0, false);
                }

            }

            // Mastery grade for the selected equipment slot. A level n from 1 to 4 shows 'E' minus
            // n, so 1 gives D and 4 gives A; above 4 shows S, and 0 or less shows a fixed word.
            if (isPanelFour()) {
                int equipLevel = GameData.getMasteryLevel(this.itemIndex);

                char gradeChar = (char) (69 - equipLevel);
                if (equipLevel > 4)
                    gradeChar = 'S';
                String gradeText;
                if (equipLevel > 0)
                    gradeText = String.valueOf(gradeChar);
                else
                    gradeText = "无";
                ScrollText.drawText(GameCanvas.graphics, new StringBuffer().append("精通等级:").append("\\1").append(gradeText).toString(), 0, 10, 171, 20);
            }
        }

        // Cleared even when nothing was drawn, so updateTimer, onFocus or accept must set it
        // again.
        this.needsRedraw = false;
    }

    /**
     * Rebuilds descText for currentRow: a name prefix for pack-grid items, level, damage and mana
     * for skills, then the row's description text. Recipe requirements or task progress are put in
     * front. The text stays empty when no row is selected. The backslash codes inside the strings
     * are passed on to ScrollText as they are.
     */
    public final void updateDescription() {
        this.descText = "";

        if (this.currentRow == null) {
            return;
        }

        if (isItemPanel()) {
            this.descText = ResourceLoader.getText(this.currentRow[3]);
            this.descText = new StringBuffer().append(this.descText).append("：").toString();
        }

        if (isPanelTwo()) {
            // Skill id and level come from the hero's skill slot at itemIndex, the same order
            // getPanelRowList used for the skill list.
            int skillId = GameData.skillSlots[this.itemIndex][0];
            int skillLevel = GameData.skillSlots[this.itemIndex][1];
            this.descText = new StringBuffer().append(this.descText).append("\\2当前等级：\\1").append(skillLevel).append("\\0\n").toString();
            this.descText = new StringBuffer().append(this.descText).append("\\2当前伤害：\\1").append(GameData.getSkillDamage(skillId, skillLevel)).append("\\0\n").toString();
            this.descText = new StringBuffer().append(this.descText).append("\\2需要魔法：\\1").append(GameData.getSkillManaCost(skillId, skillLevel)).append("\\0").toString();
        }

        this.descText = new StringBuffer().append(this.descText).append(ResourceLoader.getText(this.currentRow[4])).toString();

        // Recipe rows carry up to four requirement pairs in columns 8 to 15 and the success rate
        // in 16. A pair is listed only when both its id and count are positive, and each pair
        // after the first gets a separator. Owned counts come from the hero; the product name and
        // the earlier text follow on a new line.
        if (isPanelTwelveFifteen()) {
            int itemId = this.currentRow[0];
            int req1 = this.currentRow[8];
            int req1Count = this.currentRow[9];
            int req2 = this.currentRow[10];
            int req2Count = this.currentRow[11];
            int req3 = this.currentRow[12];
            int req3Count = this.currentRow[13];
            int req4 = this.currentRow[14];
            int req4Count = this.currentRow[15];
            int rate = this.currentRow[16];

            StringBuffer buffer = new StringBuffer();
            buffer.append("需要：");

            if ((req1 > 0) && (req1Count > 0)) {
                buffer.append(ResourceLoader.getText(Rules.getItemField(req1, 18)));
                buffer.append(new StringBuffer().append("：\\6").append(GameScreen.hero.getItemCount(req1)).append("\\0/\\1").append(req1Count).toString());
            }
            if ((req2 > 0) && (req2Count > 0)) {
                buffer.append("\\0+");
                buffer.append(ResourceLoader.getText(Rules.getItemField(req2, 18)));
                buffer.append(new StringBuffer().append("：\\6").append(GameScreen.hero.getItemCount(req2)).append("\\0/\\1").append(req2Count).toString());
            }
            if ((req3 > 0) && (req3Count > 0)) {
                buffer.append("\\0+");
                buffer.append(ResourceLoader.getText(Rules.getItemField(req3, 18)));
                buffer.append(new StringBuffer().append("：\\6").append(GameScreen.hero.getItemCount(req3)).append("\\0/\\1").append(req3Count).toString());
            }
            if ((req4 > 0) && (req4Count > 0)) {
                buffer.append("\\0+");
                buffer.append(ResourceLoader.getText(Rules.getItemField(req4, 18)));
                buffer.append(new StringBuffer().append("：\\6").append(GameScreen.hero.getItemCount(req4)).append("\\0/\\1").append(req4Count).toString());
            }
            buffer.append(new StringBuffer().append("\\0,成功几率：\\1").append(rate).append("%").toString());

            String itemName = ResourceLoader.getText(Rules.getItemField(itemId, 18));
            buffer.append("\n");
            buffer.append(new StringBuffer().append(itemName).append("：").append("\\2").toString());

            buffer.append(this.descText);
            this.descText = buffer.toString();
        }

        // Task progress reads task fields 9 to 12 and 15 to 16. The item line needs an id of 0 or
        // more and a positive count, and the kill line compares field 25 with field 12. The level
        // line is skipped when field 15 is 99.
        if (isPanelEleven()) {
            int itemId = TaskManager.getValue(this.currentRow[0], 9);
            int count1 = TaskManager.getValue(this.currentRow[0], 10);
            int count2 = TaskManager.getValue(this.currentRow[0], 11);
            int count3 = TaskManager.getValue(this.currentRow[0], 12);
            int level1 = TaskManager.getValue(this.currentRow[0], 15);
            int level2 = TaskManager.getValue(this.currentRow[0], 16);

            StringBuffer buffer = new StringBuffer();
            if ((itemId >= 0) && (count1 > 0)) {
                int owned = GameScreen.hero.getItemCount(itemId);
                buffer.append(new StringBuffer().append("物品：").append(owned).append("/").append(count1).toString());
            }

            if ((count2 >= 0) && (count3 > 0)) {
                int kills = TaskManager.getValue(this.currentRow[0], 25);
                buffer.append(new StringBuffer().append("杀敌：").append(kills).append("/").append(count3).toString());
            }

            if ((level1 > 0) && (level2 > 0) && (level1 != 99)) {
                int statValue = GameData.getLevelOf(level1);
                buffer.append(new StringBuffer().append("等级：").append(statValue).append("/").append(level2).toString());
            }

            // When no progress line was added the description follows directly; otherwise a
            // newline separates them.
            if (((itemId < 0) || (count1 <= 0)) && ((count2 < 0) || (count3 <= 0)) && ((level1 <= 0) || (level2 <= 0) || (level1 == 99)))
            {
                buffer.append(this.descText);
                this.descText = buffer.toString();
            }
            else
            {
                buffer.append("\n");
                buffer.append(this.descText);
                this.descText = buffer.toString();
            }
        }
    }

    /**
     * Draws a vertical list starting at (x, y), 25 px per row, showing at most styleValues[8]
     * rows. The window scrolls so the selection stays in the last visible slot: with 4 visible
     * rows and itemIndex 6, rows 3 to 6 are drawn. Each slot gets a frame, a filled box, the row
     * animation or a fallback icon, the highlight, the name and panel-specific extras.
     */
    private void paintItemRows(int x, int y)
    {
        if (isItemListEmpty()) {
            return;
        }

        // Visible rows are the smaller of the style's row count and the list length.
        int rowsShown = this.itemList.length - this.styleValues[8] > 0 ? this.styleValues[8] : this.itemList.length;
        for (int slot = 0; slot < rowsShown; slot++) {
            int rowIndex = slot;
            if (this.itemIndex > rowsShown - 1)
                rowIndex = this.itemIndex - (rowsShown - 1) + slot;
            this.panelImage.drawModules(GameCanvas.graphics, 18, x - 3, y - 3 + slot * 25, 0, 0, 0);

            int boxWidth = 125;
            if ((isPanelThreeMode()) || (isPanelFour())) {
                boxWidth = 80;
            }
            GameCanvas.setDrawColor(188, 182, 173);
            GameCanvas.graphics.fillRect(x - 3 + 22, y - 3 + slot * 25, boxWidth, 22);

            // Rows with an animation in column 2 play it in cursorFrame; on type-7 panels a row
            // without one draws module 97 plus its row index.
            if (this.itemRows[rowIndex][2] != -1) {
                setCursorAnimation(this.itemRows[rowIndex][2], -1);

                this.cursorFrame.setPosition(x, y + slot * 25);
                this.cursorFrame.paint();
            } else if (isPanelSeven()) {
                this.panelImage.drawModules(GameCanvas.graphics, rowIndex + 97, x, y + slot * 25, 0, 0, 0);
            }

            // Highlight placement depends on the panel: none for the pack list, x 89 or 61 for
            // equipment, y 13 for panels 5 and 10, and (31, 35) for the rest.
            if (this.itemIndex == rowIndex) {
                if ((isPanelThreeMode()) || (isPanelFour())) {
                    if (!isPanelThreeMode()) {
                        if (isPanelSeven())
                            drawFrame(89, 35);
                        else
                            drawFrame(61, 35);
                    }
                }
                else if (!isPanelFive()) {
                    if (getPanelId() != 10)
                        drawFrame(31, 35);
                    else {
                        drawFrame(31, 13);
                    }
                }
                else drawFrame(31, 13);

            }

            int textY = y + 2 + slot * 25 - 1;
            int textX = x + 20;
            int row = rowIndex;

            String text;
            // A missing name draws a blank instead of nothing.
            if ((text = ResourceLoader.getText(this.itemRows[row][3])) == null)
                text = " ";
            int fontMode = 0;
            int textWidth = 120;
            if (isPanelFour())
                textWidth = 80;
            // Task names use font mode 14 for accepted tasks on panel 10 and 2 for submitted ones.
            if (isPanelTenOrEleven()) {
                textWidth = 125;
                int rowId = this.itemRows[row][0];
                int state = TaskManager.getState(rowId);
                if ((TaskManager.isAccepted(state)) && (getPanelId() == 10))
                    fontMode = 14;
                else if (TaskManager.isSubmitted(state))
                    fontMode = 2;
            }
            // Only the selected row uses the scrolling label. Other rows are drawn once, clipped
            // to textWidth, and the clip is reset to the full screen afterwards.
            if (this.currentRow != null) {
                if (row == this.itemIndex) {
                    if (this.itemLabel == null) {
                        this.itemLabel = ScrollText.create(text, textX, textY, textWidth, 15, 3, 1, 20);
                    }
                    else if (!this.itemLabel.getText().equals(text)) {
                        this.itemLabel.setText(text);
                        this.itemLabel.setLayout(textX, textY, textWidth, 15, 3, 1, 20);
                    }

                    this.itemLabel.setPosition(textX, textY);
                    this.itemLabel.updateScroll();
                    ScrollText.setFontSize(fontMode);
                    this.itemLabel.paint();
                } else {
                    GameCanvas.graphics.setClip(textX, textY, textWidth, 15);
                    ScrollText.setFontSize(fontMode);
                    ScrollText.drawTextAt(GameCanvas.graphics, text, textX, textY, 20);
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
            else {
                GameCanvas.graphics.setClip(textX, textY, textWidth, 15);
                ScrollText.setFontSize(fontMode);
                ScrollText.drawTextAt(GameCanvas.graphics, text, textX, textY, 20);
                GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            // The pack list shows the hero's owned count of the row's item, 85 px right of x.
            if (isPanelThreeMode()) {
                int countY = y + 2 + slot * 25;
                int countX = x + 20 + 65;
                ScrollText.setFontSize(15);
                int slotIndex = row;
                int itemId = this.itemRows[slotIndex][0];
                int owned = GameScreen.hero.getItemCount(itemId);
                ScrollText.drawTextAt(GameCanvas.graphics, new StringBuffer().append("x").append(owned).toString(), countX, countY, 20);
            }

            // Equipment panels add the detail cursor on type 7, or three fixed slot icons at x 10
            // otherwise.
            if (isPanelFour()) {
                if (isPanelSeven()) {
                    if (this.detailCursor != null)
                        this.detailCursor.paint();
                }
                else {
                    this.panelImage.drawModules(GameCanvas.graphics, 34, 10, 40, 0, 0, 0);
                    this.panelImage.drawModules(GameCanvas.graphics, 35, 10, 65, 0, 0, 0);
                    this.panelImage.drawModules(GameCanvas.graphics, 36, 10, 90, 0, 0, 0);
                }
            }
        }
    }

    public final boolean isPanelFive()
    {
        if (getPanelId() == 5) {
            return true;
        }

        return false;
    }

    /**
     * True for panel ids 1 to 4 and 11, the ids of ITEM_PANELS.
     */
    public final boolean isPanelSimple()
    {
        if ((getPanelId() > 0) && (getPanelId() <= 4)) {
            return true;
        }

        if (getPanelId() == 11) {
            return true;
        }

        return false;
    }

    public final boolean isPanelThree()
    {
        if (getPanelId() == 3) {
            return true;
        }

        return false;
    }

    public final boolean isPanelTwelveToFifteen()
    {
        if ((getPanelId() >= 12) && (getPanelId() <= 15)) {
            return true;
        }

        return false;
    }

    /**
     * Both task panels, which share the task row layout in buildRowData.
     */
    private boolean isPanelTenOrEleven()
    {
        if ((getPanelId() == 11) || (getPanelId() == 10)) {
            return true;
        }

        return false;
    }

    /**
     * Grid mode of the pack, where column 1 of the panel row equals 6.
     */
    public final boolean isItemPanel() {
        if (getPanelType(getPanelId()) == 6) {
            return true;
        }

        return false;
    }

    /**
     * Enters grid selection at slot 0 and rebuilds the selected row, scroll bar and text. On an
     * empty list none of this happens and hasSelection keeps its value.
     */
    public final void resetSelection() {
        this.itemIndex = 0;
        if (!isItemListEmpty()) {
            this.hasSelection = true;
        }
        if (!isItemListEmpty()) {
            this.currentRow = buildRowData(this.itemList[this.itemIndex]);
            computeScrollBar();
            updateDescription();
        }
    }

    /**
     * Type-7 panels draw the detail cursor and use the wider list offset.
     */
    private boolean isPanelSeven()
    {
        if (getPanelType(getPanelId()) == 7) {
            return true;
        }

        return false;
    }

    /**
     * itemRows must be built and row must be below its length.
     */
    private int getRowValue(int row, int col)
    {
        return this.itemRows[row][col];
    }

    /**
     * Sets the scroll step so the last page or entry puts the thumb at the bottom. The grid has
     * one step per 3-row page after the first, so columnCount 7 gives 2 steps and 6 gives 1. Lists
     * have one step per entry after the first, so itemList must be non-null. Example: a track
     * height of 100 with 2 steps gives barStep 50.
     */
    public final void computeScrollBar() {
        this.barOffset = 0;
        this.barMin = this.panelImage.getHeight(23);

        int steps;
        if (isItemPanel()) {
            if (columnCount > columnCount / 3 * 3) {
                steps = columnCount / 3;
            } else {
                steps = columnCount / 3 - 1;
            }
        } else {
            steps = this.itemList.length - 1;
        }

        this.barMax = this.panelImage.getHeight(24);
        if (steps > 0) {
            this.barStep = (this.barMax / steps);
        } else
            this.barStep = 0;
    }

    /**
     * Draws the scroll track and thumb at x 160 for every panel except 1 and 4; the thumb moves by
     * page in the grid and by entry in lists. Example: barMax 100, barMin 12 and barStep 50 on
     * page 2 give 100, clamped to 88 so the thumb's bottom meets the track's.
     */
    private void drawIcon(int x, int y)
    {
        if ((getPanelId() == 1) || (getPanelId() == 4)) {
            return;
        }

        if (isItemPanel()) {
            this.barOffset = (this.pageIndex * this.barStep);
        } else {
            this.barOffset = (this.itemIndex * this.barStep);
        }

        if (this.barOffset > this.barMax - this.barMin) {
            this.barOffset = (this.barMax - this.barMin);
        }

        this.panelImage.drawModules(GameCanvas.graphics, 24, 160, y, 0, 0, 0);
        this.panelImage.drawModules(GameCanvas.graphics, 23, 159, y + this.barOffset, 0, 0, 0);
    }

    /**
     * Fills the highlight bar of the selected row in black and puts the selection cursor 22 px to
     * its left. The y offset follows the same scrolling as paintItemRows, so with 4 visible rows
     * any itemIndex of 3 or more lands in the last slot.
     */
    private void drawFrame(int x, int y)
    {
        if ((getPanelId() == 1) || (isItemListEmpty())) {
            return;
        }

        int width = 125;
        if ((getPanelId() == 3) || (getPanelId() == 4)) {
            width = 80;
        }
        GameCanvas.graphics.setColor(0);
        int yOffset;
        if (this.itemIndex > this.styleValues[8] - 1)
            yOffset = (this.styleValues[8] - 1) * 25;
        else {
            yOffset = this.itemIndex * 25;
        }
        GameCanvas.graphics.fillRect(x, y + yOffset, width, 22);

        if (this.selectCursor != null) {
            this.selectCursor.setPosition(x - 22, y + yOffset);
            this.selectCursor.paint();
        }
    }

    /**
     * Draws a decimal number with panelImage digit modules and returns the drawn width. Each font
     * is ten consecutive modules starting at 48, 58, 68 or 78, and digit d uses base+d, found by
     * subtracting '0' (48) from its character. Each digit is followed by 1 px. Right alignment
     * measures first, so the number ends at x. Example: 25 in font 0 uses modules 50 and 53.
     */
    private int drawNumber(int x, int y, int value, int fontIndex, boolean rightAlign)
    {
        String digits = String.valueOf(value);
        int length = digits.length();
        int width = 0;
        int drawn = 0;
        int base = 0;

        switch (fontIndex) {
            case 0:
                base = 48;
                break;
            case 1:
                base = 58;
                break;
            case 2:
                base = 68;
                break;
            case 3:
                base = 78;
        }

        if (length == 0) {
            return 0;
        }

        if (rightAlign) {
            for (int k = 0; k < length; k++) {
                int frame = base + digits.charAt(k) - 48;
                width += this.panelImage.getWidth(frame) + 1;
            }
            for (int k = 0; k < length; k++) {
                int frame = base + digits.charAt(k) - 48;
                this.panelImage.drawModules(GameCanvas.graphics, frame, x + drawn - width, y, 0, 0, 0);
                drawn += this.panelImage.getWidth(frame) + 1;
            }

        } else {
            for (int k = 0; k < length; k++) {
                int frame = base + digits.charAt(k) - 48;
                this.panelImage.drawModules(GameCanvas.graphics, frame, x + drawn, y, 0, 0, 0);
                drawn += this.panelImage.getWidth(frame) + 1;
            }

        }

        return drawn;
    }

    // draws "value/labelId" right-aligned at x = 164
    private void drawLabelValue(int x, int y, int value, int labelId, int fontIndex)
    {
        // The second number is drawn first so its width is known. Separator module 88 goes at
        // 164-width-7, and the first number is right-aligned to end at that same x. Example: a 20
        // px second number puts the separator at 137 and the first number ending at 137.
        int width = drawNumber(164, y, labelId, fontIndex, true);
        this.panelImage.drawModules(GameCanvas.graphics, 88, 164 - width - 7, y, 0, 0, 0);
        width += 7;
        drawNumber(164 - width, y, value, fontIndex, true);
    }

    /**
     * Shows value out of max by clipping the full bar module to the filled share of its width,
     * drawn at x 100. A max of 0 or less is replaced by value, and when both are then at or below
     * zero the bar is drawn full. Example: a 60 px bar with 30 of 120 shows 15 px. The clip is
     * reset to 176 by 208 afterwards.
     */
    private void drawBar(int x, int y, int value, int max, int frame)
    {
        int curValue = value;
        int barMaxValue = max;
        int frameWidth = this.panelImage.getWidth(frame);
        int frameHeight = this.panelImage.getHeight(frame);

        if (max <= 0) {
            barMaxValue = value;
        }
        if ((value == barMaxValue) && (value <= 0)) {
            curValue = 1;
            barMaxValue = 1;
        }

        int clipWidth = frameWidth * curValue / barMaxValue;
        int clipHeight = frameHeight;

        GameCanvas.graphics.setClip(100, y, clipWidth, clipHeight);

        this.panelImage.drawModules(GameCanvas.graphics, frame, 100, y, 0, 0, 0);

        GameCanvas.graphics.setClip(0, 0, 176, 208);
    }

    /**
     * True while a panel list is set and the current id is non-negative; show refuses to reopen
     * while this holds.
     */
    public final boolean isPanelValid() {
        if (getPanelId() >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Drops the lists and rows, clears the hero's selecting and confirming flags and nulls the
     * shared panelIds. That makes isPanelValid false and lets show open a panel again. itemIndex
     * and the sprites are kept.
     */
    public final void clearState() {
        this.panelIndex = 0;
        if (this.itemList != null) {
            this.itemList = null;
        }

        if (this.statValues != null) {
            this.statValues = null;
        }
        if (this.itemRows != null) {
            this.itemRows = null;
        }

        if (this.currentRow != null) {
            this.currentRow = null;
        }
        GameScreen.hero.setSelecting(false);
        GameScreen.hero.setConfirming(false);

        if (panelIds != null)
            panelIds = null;
    }

    /**
     * Drops three sprites so openPanel recreates them; the arrows and the selection cursor are
     * kept.
     */
    public final void releaseImages()
    {
        this.cursorFrame = null;
        this.detailCursor = null;
        this.panelImage = null;
    }

    private boolean isPanelOne() {
        if (getPanelId() == 1)
            return true;
        return false;
    }

    private boolean isPanelThreeMode() {
        if (getPanelId() == 3)
            return true;
        return false;
    }

    private boolean isPanelTwo() {
        if (getPanelId() == 2) {
            return true;
        }

        return false;
    }

    private boolean isPanelEleven() {
        if (getPanelId() == 11)
            return true;
        return false;
    }

    private boolean isPanelFour() {
        if (getPanelId() == 4) {
            return true;
        }

        return false;
    }

    private boolean isPanelTwelveFifteen() {
        if ((getPanelId() >= 12) && (getPanelId() <= 15)) {
            return true;
        }

        return false;
    }

    /**
     * Handles input in view state 0, where every call marks the screen for redraw, and always
     * returns true. Back closes the panel or leaves grid selection on panel 3. Left and right move
     * the grid cursor or switch panels. Up and down move the grid by a row, or move the list or
     * tab selection. Confirm runs the per-panel action. Branches that move the selection rebuild
     * currentRow and descText.
     */
    public final boolean accept(ViewPool event) {
        switch (event.getState()) {
            case 0:
                this.needsRedraw = true;

                if (GameCanvas.isKeyPressed(19)) {
                    if ((isPanelThreeMode()) && (this.hasSelection)) {
                        this.confirming = false;
                        this.hasSelection = false;
                        this.descText = "";
                    } else {
                        clearState();
                        ViewPool.popScreen(this);
                        GameScreen.changeState(36, 29, true);
                    }
                } else if ((GameCanvas.isKeyPressed(3)) || (GameCanvas.isKeyPressed(10))) {
                    if (isItemPanel()) {
                        if (this.hasSelection) {
                            // The grid cursor wraps from slot 0 to the last slot, columnCount*6-1;
                            // slots past the list end have no row and clear the text.
                            if (this.itemIndex != 0)
                                this.itemIndex -= 1;
                            else {
                                this.itemIndex = (columnCount * 6 - 1);
                            }
                            if ((!isItemListEmpty()) && (this.itemIndex < this.itemList.length)) {
                                this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                                updateDescription();
                            } else {
                                this.descText = "";
                            }

                        } else if (!GameScreen.hero.isSwitchLocked()) {
                            // Without grid selection the key switches to the previous panel,
                            // stopping at 0, and reopens it.
                            this.panelIndex = ((this.panelIndex - 1 < 0) ? 0 : this.panelIndex - 1);
                            openPanel(getPanelId());
                        }
                    } else if ((GameScreen.hero.isSwitchLocked()) || (isPanelFive())) {
                    } else {
                        // Reached only when switching is not locked and the panel is not the shop.
                        this.panelIndex = ((this.panelIndex - 1 < 0) ? 0 : this.panelIndex - 1);
                        openPanel(getPanelId());
                        new StringBuffer().append("cur index:").append(this.panelIndex).append(" panel id:").append(getPanelId());
                    }
                }
                else if ((GameCanvas.isKeyPressed(4)) || (GameCanvas.isKeyPressed(12))) {
                    if (isItemPanel()) {
                        if (this.hasSelection) {
                            // Moving right from the last slot wraps to 0.
                            if (this.itemIndex < columnCount * 6 - 1)
                                this.itemIndex += 1;
                            else {
                                this.itemIndex = 0;
                            }
                            if ((!isItemListEmpty()) && (this.itemIndex < this.itemList.length)) {
                                this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                                updateDescription();
                            } else {
                                this.descText = "";
                            }

                        } else if (!GameScreen.hero.isSwitchLocked()) {
                            // Next panel, clamped to the last index of panelIds.
                            this.panelIndex = ((this.panelIndex + 1 > panelCount() - 1) ? panelCount() - 1 : this.panelIndex + 1);
                            openPanel(getPanelId());
                        }
                    } else if ((GameScreen.hero.isSwitchLocked()) || (isPanelFive())) {
                    } else {
                        this.panelIndex = ((this.panelIndex + 1 > panelCount() - 1) ? panelCount() - 1 : this.panelIndex + 1);
                        openPanel(getPanelId());
                        new StringBuffer().append("cur index:").append(this.panelIndex).append(" panel id:").append(getPanelId());
                    }
                }
                else if ((GameCanvas.isKeyPressed(1)) || (GameCanvas.isKeyPressed(8))) {
                    if (!isPanelOne()) {
                        if (isItemPanel()) {
                            if (this.hasSelection) {
                                // Up moves a row of 6; from the top row it wraps to the same
                                // column on the bottom row, so columnCount 3 and slot 2 give slot
                                // 14.
                                if (this.itemIndex - 6 < 0)
                                    this.itemIndex += 6 * (columnCount - 1);
                                else {
                                    this.itemIndex -= 6;
                                }
                                if ((!isItemListEmpty()) && (this.itemIndex < this.itemList.length)) {
                                    this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                                    updateDescription();
                                } else {
                                    this.descText = "";
                                }

                            }

                        }
                        else {
                            // On panel 3 outside grid mode, up moves the tab; on other lists it
                            // moves the selection, stopping at 0.
                            if (isPanelThree())
                                this.subIndex = ((this.subIndex - 1 < 0) ? 0 : this.subIndex - 1);
                            else {
                                this.itemIndex = ((this.itemIndex - 1 < 0) ? 0 : this.itemIndex - 1);
                                if (!isItemListEmpty())
                                    this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                            }
                            updateDescription();
                        }
                    }
                }
                else if ((GameCanvas.isKeyPressed(2)) || (GameCanvas.isKeyPressed(14))) {
                    if (!isPanelOne()) {
                        if (isItemPanel()) {
                            if (this.hasSelection)
                            {
                                // Down moves a row; from the bottom row it wraps to the top, so
                                // slot 14 with columnCount 3 goes back to 2.
                                if (this.itemIndex < 6 * (columnCount - 1))
                                    this.itemIndex += 6;
                                else {
                                    this.itemIndex -= 6 * (columnCount - 1);
                                }
                                if ((!isItemListEmpty()) && (this.itemIndex < this.itemList.length)) {
                                    this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                                    updateDescription();
                                } else {
                                    this.descText = "";
                                }
                            }
                        }
                        else {
                            // Tabs stop at 3, and the list selection stops at the last entry.
                            if (isPanelThree())
                                this.subIndex = ((this.subIndex + 1 > 3) ? 3 : this.subIndex + 1);
                            else if (!isItemListEmpty()) {
                                this.itemIndex = ((this.itemIndex + 1 > this.itemList.length - 1) ? this.itemList.length - 1 : this.itemIndex + 1);

                                this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                            }
                            updateDescription();
                        }
                    }
                }
                else if ((GameCanvas.isKeyPressed(5)) || (GameCanvas.isKeyPressed(11)) || (GameCanvas.isKeyPressed(18))) {
                    switch (getPanelId()) {
                        case 3:
                            new StringBuffer().append("m_itemIndex = ").append(this.itemIndex);
                            if (this.hasSelection) {
                                // In grid selection the menu depends on the lock and the item id:
                                // 50 while locked, 30 for ids 1 to 99, 31 otherwise. Without
                                // selection, confirm enters selection mode.
                                if ((this.itemIndex < this.itemList.length) && (this.currentRow != null)) {
                                    if (GameScreen.hero.isSwitchLocked()) {
                                        MenuManager.showMenu(50);
                                    } else if ((this.currentRow[0] > 0) && (this.currentRow[0] < 100))
                                        MenuManager.showMenu(30);
                                    else {
                                        MenuManager.showMenu(31);
                                    }
                                    if (!isItemListEmpty())
                                        this.currentRow = buildRowData(this.itemList[this.itemIndex]);
                                }
                            } else
                                resetSelection();
                            break;
                        case 10:
                            // A submitted task either starts the cutscene channel in row column 6
                            // or is completed, and the panel closes either way. A ready task
                            // starts the channel in column 5. Failing that, task field 2 equal to
                            // 1 makes it acceptable and closes the panel. Otherwise menu 46 opens
                            // with the task id stored on the player. Tasks that are not ready
                            // leave the panel as it is.
                            int taskId = getRowValue(this.itemIndex, 0);
                            int taskState = TaskManager.getState(taskId);

                            if (!TaskManager.isSubmitted(taskState)) {
                                if (!TaskManager.isReady(taskState)) {
                                    if (!TaskManager.isAccepted(taskState)) break;
                                    new StringBuffer().append("该任务已经接受！").append(taskId); break;
                                }

                                int rewardId;
                                if ((rewardId = getRowValue(this.itemIndex, 5)) > 0) {
                                    clearState();
                                    GameScreen.changeState(36, 29, true);
                                    CutsceneManager.startChannel(CutsceneManager.findChannel(rewardId));
                                    clearState();
                                    ViewPool.popScreen(this); break;
                                }
                                int acceptFlag;
                                if ((acceptFlag = TaskManager.getValue(taskId, 2)) == 1) {
                                    TaskManager.makeAcceptable(taskId);
                                    clearState();
                                    ViewPool.popScreen(this);
                                } else if (!isItemListEmpty()) {
                                    MenuManager.showMenu(46);
                                    GameScreen.player.pendingAction = 1;
                                    GameScreen.player.setItemValue(306, taskId);
                                }
                            }
                            else {
                                int targetId;
                                if ((targetId = getRowValue(this.itemIndex, 6)) > 0) {
                                    clearState();
                                    GameScreen.changeState(36, 29, true);
                                    CutsceneManager.startChannel(CutsceneManager.findChannel(targetId));
                                } else {
                                    TaskManager.completeTask(taskId);
                                    // Completing the task moves the selection up one before the
                                    // list is rebuilt.
                                    this.itemIndex = ((this.itemIndex - 1 < 0) ? 0 : this.itemIndex - 1);

                                    openPanel(getPanelId());
                                }
                                clearState();
                                ViewPool.popScreen(this);
                            }
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            // Recipe panels open menu 37 and mark a pending action on the player.
                            MenuManager.showMenu(37);

                            GameScreen.player.pendingAction = 1;
                            break;
                        case 5:
                            MenuManager.showMenu(50);
                    }

                }

                break;
        }

        return true;
    }

    /**
     * Returns the row for an id, or null if absent; loadPanelTable must have run first.
     */
    private static int[] getPanelRow(int panelId)
    {
        return (int[]) panelTable.get(new Integer(panelId));
    }

    /**
     * Returns the row array itself, so changes through it affect this screen.
     */
    public final int[] getCurrentRow()
    {
        return this.currentRow;
    }

    /**
     * -1 without a panel list; otherwise panelIndex must lie within panelIds.
     */
    private int getPanelId() {
        if (panelIds == null) {
            return -1;
        }
        return panelIds[this.panelIndex];
    }

    /**
     * Fills panelTable once from the PANEL config section. PNLC gives the count, and PNL1 to PNLn
     * are comma-separated integers keyed by their first value, so a later row with the same first
     * value replaces the earlier one. The section is then removed from the reader, and the null
     * check stops a second read.
     */
    static void loadPanelTable()
    {
        if (panelTable == null) {
            panelTable = new Hashtable();

            ConfigReader reader = ConfigReader.getInstance();
            Hashtable section = reader.getSection("PANEL");
            int count = Integer.parseInt((String)section.get("PNLC"));
            for (int index = 0; index < count; index++)
            {
                int[] values = ConfigReader.splitToInts((String)section.get(new StringBuffer().append("PNL").append(index + 1).toString()), 0, ",", 0);

                panelTable.put(new Integer(values[0]), values);
            }

            reader.removeSection("PANEL");
        }
    }

    /**
     * Same scheme for styles: STLC gives the count, rows STL1 to STLn are keyed by their first
     * value, and the STYLE section is removed afterwards.
     */
    static void loadStyleTable() {
        if (styleTable == null) {
            styleTable = new Hashtable();

            ConfigReader reader = ConfigReader.getInstance();
            Hashtable section = reader.getSection("STYLE");
            int count = Integer.parseInt((String)section.get("STLC"));
            for (int index = 0; index < count; index++)
            {
                int[] values = ConfigReader.splitToInts((String)section.get(new StringBuffer().append("STL").append(index + 1).toString()), 0, ",", 0);

                styleTable.put(new Integer(values[0]), values);
            }

            reader.removeSection("STYLE");
        }
    }

    /**
     * Builds the id list for a panel id; unhandled ids give null, which callers treat as empty.
     * Shop lists come from ShopTable by cachedId. Recipe panels 12 to 15 use recipes whose result
     * lies in a 100-id band starting at 200, 100, 300 or 1. Skills come from the hero's slots and
     * equipment from three equipped ids. Tasks come from cachedId, the hero's npc or the task
     * list.
     */
    public final int[] getPanelRowList(int panelType)
    {
        int[] result = null;

        switch (panelType)
        {
            case 5:
                result = this.cachedId == 0 ? null : (int[]) ShopTable.shopData.get(new Integer(this.cachedId));
                break;
            case 12:
                result = buildItemRows(200);
                break;
            case 13:
                result = buildItemRows(100);
                break;
            case 14:
                result = buildItemRows(300);
                break;
            case 15:
                result = buildItemRows(1);
                break;
            case 2:
                {
                    int count;
                    int[] list = new int[count = GameScreen.hero.getSkillCount()];
                    for (int skill = 0; skill < count; skill++)
                        list[skill] = GameData.getSkillSlot(skill)[0];
                    result = list;
                    break;
                }
            case 3:
                {
                    // Sets the grid's row count used by paint, the scroll bar and the cursor wrap.
                    columnCount = GameData.getPackRowCount();
                    int[] list;
                    if (!isItemPanel()) {
                        list = buildMagicPack(200);
                    } else {
                        int kinds;
                        // Grid mode keeps one entry per pack kind. packItems stores pairs with the
                        // id at even positions, and entries whose id is missing from Rules.items
                        // stay 0.
                        list = new int[kinds = GameData.packSize];

                        for (int kind = 0; kind < kinds; kind++) {
                            int packPos = kind << 1;
                            if (Rules.items.containsKey(new Integer(GameData.packItems[packPos])))
                                list[kind] = GameData.packItems[packPos];
                        }
                    }
                    result = list;
                    break;
                }
            case 4:
                {
                    int[] list = new int[3];
                    list[0] = GameData.getFirstEquipped(0);
                    list[1] = GameData.getSecondEquipped(0);
                    list[2] = GameData.getThirdEquipped(0);
                    result = list;
                    break;
                }
            case 10:
                // A non-negative cachedId shows that one task; otherwise the npc's task ids are
                // listed.
                if (this.cachedId >= 0)
                    result = new int[] { this.cachedId };
                else {
                    Npc npc = GameScreen.hero.npc;
                    result = npc.getTaskIds();
                }
                break;
            case 11:
                result = buildTaskList();
        }

        return result;
    }

    /**
     * Collects pack item ids from minId to minId+98 that exist in Rules.items into an array sized
     * by the matching pack count. Ids go in pack order, each into the first free slot. It returns
     * early once the last slot is taken, and unused slots stay 0. Other minId values give size 0
     * and an empty array.
     */
    private static int[] buildMagicPack(int minId)
    {
        int slotCount = 0;

        switch (minId) {
            case 1:
                slotCount = GameData.packCount1;
                break;
            case 100:
                slotCount = GameData.packCount100;
                break;
            case 200:
                slotCount = GameData.packCount200;
                break;
            case 300:
                slotCount = GameData.packCount300;
        }

        new StringBuffer().append("mc pack size ========== ").append(slotCount);
        int[] pack = new int[slotCount];
        int kinds = GameData.packSize;
        for (int kind = 0; kind < kinds; kind++) {
            int itemId;
            if (((itemId = GameData.packItems[(kind << 1)]) < minId) || (itemId >= minId + 100 - 1) || (!Rules.items.containsKey(new Integer(itemId)))) continue;
            for (int slot = 0; slot < slotCount; slot++) {
                if (pack[slot] == 0) {
                    pack[slot] = itemId;
                    new StringBuffer().append("mc pack add : ").append(itemId);
                    break;
                }if (pack[(slotCount - 1)] > 0) {
                    return pack;
                }
            }
        }
        return pack;
    }

    /**
     * Collects recipe ids 1 to recipes.size() whose result (field 1) lies in minId to minId+99,
     * for example result 250 for minId 200, into an array sized by the matching recipe count. Only
     * ids up to the table size are tried. Unused slots stay 0.
     */
    private static int[] buildItemRows(int minId) {
        int slotCount = 0;
        switch (minId) {
            case 1:
                slotCount = Rules.recipeCount1;
                break;
            case 100:
                slotCount = Rules.recipeCount100;
                break;
            case 200:
                slotCount = Rules.recipeCount200;
                break;
            case 300:
                slotCount = Rules.recipeCount300;
        }

        new StringBuffer().append("transmute size = ").append(slotCount);
        int[] list = new int[slotCount];
        int size = Rules.recipes.size();

        for (int recipeId = 1; recipeId <= size; recipeId++) {
            int value;
            if ((!Rules.recipes.containsKey(new Integer(recipeId))) || ((value = Rules.getRecipeField(recipeId, 1)) - minId < 0) || (value - minId >= 100)) continue;
            for (int slot = 0; slot < slotCount; slot++) {
                if (list[slot] == 0) {
                    list[slot] = recipeId;
                    break;
                }if (list[(slotCount - 1)] > 0) {
                    return list;
                }
            }
        }
        return list;
    }

    /**
     * Counts accepted or submitted tasks, then fills an array of that size in a second pass. j
     * carries over between slots, so each match is taken once and in the original order. Returns
     * null when there are no task ids.
     */
    private static int[] buildTaskList()
    {
        int[] tasks;
        if ((tasks = GameData.getTaskIds()) == null) {
            return null;
        }
        int count = 0;
        for (int index = 0; index < tasks.length; index++) {
            new StringBuffer().append("task[i]L:").append(tasks[index]);
            int state;
            if ((!TaskManager.isAccepted(state = TaskManager.getState(tasks[index]))) && (!TaskManager.isSubmitted(state)))
                continue;
            count++;
        }

        int[] list = new int[count];
        int j = 0;
        for (int slot = 0; slot < count; slot++) {
            for (; j < tasks.length; j++) {
                int state;
                if ((!TaskManager.isAccepted(state = TaskManager.getState(tasks[j]))) && (!TaskManager.isSubmitted(state)))
                    continue;
                list[slot] = tasks[j];
                j++;
                break;
            }
        }
        return list;
    }

    public final int getZero()
    {
        return 0;
    }

    public static void setGlobalFlag(boolean flag)
    {
        globalFlag = flag;
    }

    // row layout: [0] id, [2] animation, [3] name text, [4] description text, [5] price
    private int[] buildRowData(int itemId)
    {
        // Null for ids of 0 or less or when the list is empty; refreshItems turns such ids into -1
        // rows itself.
        if (itemId <= 0) {
            return null;
        }
        if (isItemListEmpty()) {
            return null;
        }
        // Item rules are loaded on first use.
        if (Rules.items == null)
            Rules.load();
        int[] row = new int[17];
        // statSource holds the source data of the latest row built.
        this.statSource = ActorData.obtain();
        // Skill rows copy columns 21 to 24 of the skill data, and row columns 4 and 5 both get
        // column 24.
        if (getPanelId() == 2) {
            int[] skillData = SkillEffect.getSkill(itemId);
            this.statSource.load(skillData);
            row[0] = itemId;
            row[1] = this.statSource.values[21];
            row[2] = this.statSource.values[22];
            row[3] = this.statSource.values[23];
            row[4] = this.statSource.values[24];
            row[5] = this.statSource.values[24];
        } else if (isPanelTwelveFifteen()) {
            int[] itemData = Rules.getRecipe(itemId);
            this.statSource.load(itemData);
            int[] info = Rules.getItem(this.statSource.values[1]);

            row[0] = this.statSource.values[1];
            row[1] = info[1];
            row[2] = info[2];
            row[3] = info[18];
            row[4] = info[19];
            row[8] = this.statSource.values[2];
            row[9] = this.statSource.values[3];
            row[10] = this.statSource.values[4];
            row[11] = this.statSource.values[5];
            row[12] = this.statSource.values[6];
            row[13] = this.statSource.values[7];
            row[14] = this.statSource.values[8];
            row[15] = this.statSource.values[9];
            row[16] = this.statSource.values[12];
            row[5] = (this.statSource.values[10] * GameScreen.hero.getPriceRate() / 100);
        } else if (isPanelTenOrEleven()) {
            row[0] = itemId;
            row[1] = 5;
            row[2] = 24;
            if (TaskManager.isSubmitted(TaskManager.getState(itemId))) {
                row[2] = 26;
            }
            row[3] = TaskManager.getValue(itemId, 0);
            row[4] = TaskManager.getValue(itemId, 1);
            row[5] = TaskManager.getValue(itemId, 8);
            row[6] = TaskManager.getValue(itemId, 17);
        } else {
            int[] itemData = Rules.getItem(itemId);
            this.statSource.load(itemData);

            row[0] = itemId;
            row[1] = this.statSource.values[1];
            row[2] = this.statSource.values[2];
            row[3] = this.statSource.values[18];
            row[4] = this.statSource.values[19];

            // The price is field 17, or 16 on panel 3, times a multiplier when the item has one,
            // then scaled by the price rate percent with integer division.
            ActorData src = this.statSource;
            int power = src.values[17];
            if (isPanelThree()) {
                power = src.values[16];
            }
            if (GameData.hasPriceMultiplier(itemId)) {
                power *= GameData.getPriceMultiplier(Rules.getItemField(itemId, 14));
            }
            if (globalFlag)
                row[5] = (power * GameScreen.hero.getPriceRate() / 100);
            else
                row[5] = (power * GameScreen.hero.getPriceRate() / 100);
        }
        return row;
    }

    /**
     * Gives cursorFrame a new image, creating it if needed; a null image leaves it unchanged.
     */
    private void setPanelImage(Sprite image)
    {
        if (image == null) {
            return;
        }
        if (this.cursorFrame == null) {
            this.cursorFrame = new AnimatedSprite();
        }
        this.cursorFrame.setSprite(image);
    }

    /**
     * Switches cursorFrame to the given animation with loop count -1, when cursorFrame exists.
     */
    private void setCursorAnimation(int row, int value)
    {
        int loopCount = -1;
        int target = row;

        if (this.cursorFrame != null)
            this.cursorFrame.changeAnimation(target, loopCount, true);
    }
}
