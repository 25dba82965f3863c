/*
 * Shows a multi-page game panel that can hold player stats, skills, bag items, equipment, quests
 * or recipes, and handles its input. openPanel stores the static panelIds list and an item key,
 * then calls setPanel, which maps a panel id to a cursor position, looks up its style row, builds
 * the sprite layers it lacks, and loads either a player stat snapshot (panel 1) or a list of ids
 * expanded into 17-field row records. handleInput changes cursorIndex, selectedIndex or subIndex
 * and calls setPanel or updateInfoText again, while paint reads that shared state every frame.
 * loadPanelTable and loadStyleTable must fill the static tables before setPanel runs, because
 * findPanel and the style lookup read them without a null check.
 */
package com.dorverel.app;

import java.util.Hashtable;

import engine.GameCanvasBase;
import engine.SpriteImage;
import engine.TileLayer;

public class PanelScreen implements InputHandler {
    /**
     * Panel id groups; setPanel's cursor arithmetic matches these layouts, e.g. panel 13 gets
     * cursor 1, its index in groupTwelveToFourteen.
     */
    public static final int[] groupFive = new int[]{5};
    public static final int[] groupTwelveToFourteen = new int[]{12, 13, 14};
    /**
     * Panel 11 sits at the last position of this group, so setPanel puts its cursor at length 5
     * minus 1, index 4.
     */
    public static final int[] groupOneToFour = new int[]{1, 2, 3, 4, 11};
    public static final int[] groupTen = new int[]{10};
    /**
     * Set by openPanel and read by getPanelData: for panel 5 it keys ItemCache.lists (0 means no
     * list), and for panel 10 a value of 0 or more is shown as the only task id.
     */
    private int itemKey = 0;
    /**
     * Index into panelIds; currentKind returns panelIds[cursorIndex], so this must stay below
     * panelIds.length.
     */
    private int cursorIndex = 0;
    /**
     * Row in items and rowData; in the style-6 grid it is a cell index across all pages, 18 cells
     * per page.
     */
    private int selectedIndex = 0;
    /**
     * Recomputed in paint as selectedIndex / 18 and then read by drawScrollBar, so the scroll
     * thumb follows the page drawn last.
     */
    private int pageIndex = 0;
    private int[] items;
    private int[] stats;
    private int rowOffset;
    private boolean confirming;
    /**
     * Set by enterList only when items exist; grid navigation and the panel-3 confirm key act on
     * the list only while this is true.
     */
    private boolean inList;
    /**
     * Highlighted column in panel 3 list mode, kept between 0 and 3 by the up and down handlers.
     */
    private int subIndex;
    private int unusedOffset;
    /**
     * One 17-int record per entry of items, parallel by index; entries with id 0 or less are
     * filled with -1 so drawing code can test field 2 against -1.
     */
    private int[][] rowData;
    /**
     * Record of the selected entry in the layout produced by loadItemStats, or null when nothing
     * valid is selected; paint and updateInfoText both skip their text when it is null.
     */
    private int[] currentItem;
    private DataRecord dataCache;
    /**
     * Icon frames drawn by paint, set per panel in setPanel; -1 means no icon.
     */
    private int iconFrameA = -1;
    private int iconFrameB = -1;
    private String infoText = "";
    private TileLayer cursor;
    private TileLayer selectBox;
    private TileLayer leftArrow;
    private TileLayer rightArrow;
    private TileLayer downArrow;
    private SpriteImage spriteSheet;
    /**
     * Style row from styleTable: index 1 is the sprite id, 2 the background frame, 5 the cursor or
     * select-box sprite, 6 its animation, and 8 the number of visible list rows.
     */
    private int[] style;
    private static int[] panelIds;
    private static Hashtable panelTable;
    private static Hashtable styleTable;
    /**
     * Number of six-cell grid rows across all pages, set from Player.getBagPageCount in
     * getPanelData; the grid holds pageSize * 6 cells, e.g. 3 rows give 18 cells on one page.
     */
    private static int pageSize = 3;
    private TextWidget itemText;
    private TextWidget infoLabel;
    /**
     * Scroll bar state filled by resetScroll: scrollMin is the thumb height, scrollMax the track
     * height, and scrollStep the pixels moved per row or page.
     */
    private int scrollPx = 0;
    private int scrollMin = 0;
    private int scrollMax = 0;
    private int scrollStep = 0;
    /**
     * Static, so it applies to every instance; only loadItemStats reads it when pricing items.
     */
    private static boolean forceFlag = false;

    public static void setPanelIds(int[] ids) {
        panelIds = ids;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Initialises the screen for a panel id: cursor position, selection reset, style, layers, data
     * and the info text, in that order, because the data loading reads currentKind() and the text
     * reads currentItem.
     */
    public final void setPanel(int panel) {
        // Maps the id to its position in panelIds, e.g. panel 3 goes to 2 and panel 15 to 3; ids
        // not listed leave cursorIndex as it was.
        switch (panel) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.cursorIndex = panel - 1;
                break;
            case 5:
                this.cursorIndex = panel - 5;
                break;
            case 10:
                this.cursorIndex = panel - 10;
                break;
            case 11:
                this.cursorIndex = groupOneToFour.length - 1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                this.cursorIndex = panel - 12;
                break;
        }
        // Each switch starts at the first row and column, so selections never carry over between
        // panels.
        this.selectedIndex = 0;
        this.subIndex = 0;
        this.unusedOffset = 0;
        this.rowOffset = 0;
        // The id must be a key of panelTable, since findPanel returns null for unknown ids and
        // indexing it then throws; its column 1 is the style id.
        int id = PanelScreen.findPanel(panel)[1];
        this.style = (int[])styleTable.get(new Integer(id));
        // The cursor layer is made once and reused; later code only swaps its sprite and
        // animation.
        if (this.cursor == null) {
            this.cursor = new TileLayer();
        }
        // Only style-7 panels get the select box, placed at a fixed 67,152.
        if (this.isKindSeven() && this.selectBox == null) {
            this.selectBox = new TileLayer();
            this.selectBox.setSprite(ResourceLoader.loadSprite(this.style[5]));
            this.selectBox.setAnimation(this.style[6], -1);
            this.selectBox.setPosition(67, 152);
        }
        // The sheet is loaded only on first use, so later panel switches keep the sprite of the
        // style active at that time.
        if (this.spriteSheet == null) {
            this.spriteSheet = ResourceLoader.loadSprite(this.style[1]);
        }
        // Each arrow gets its own layer on the style sprite, using frames 1, 2 and 3 for left,
        // right and down.
        if (this.leftArrow == null) {
            this.leftArrow = new TileLayer();
            this.leftArrow.setSprite(ResourceLoader.loadSprite(this.style[1]));
            this.leftArrow.setFrame(1);
        }
        if (this.rightArrow == null) {
            this.rightArrow = new TileLayer();
            this.rightArrow.setSprite(ResourceLoader.loadSprite(this.style[1]));
            this.rightArrow.setFrame(2);
        }
        if (this.downArrow == null) {
            this.downArrow = new TileLayer();
            this.downArrow.setSprite(ResourceLoader.loadSprite(this.style[1]));
            this.downArrow.setFrame(3);
        }
        // Panel 1 takes a snapshot of the player stats; paint reads these slots, not live fields,
        // so the values stay as they were when the panel opened.
        if (this.isKindOne()) {
            this.stats = new int[13];
            this.stats[0] = Player.maxHp;
            this.stats[1] = Player.maxMp;
            this.stats[2] = Player.hp;
            this.stats[3] = Player.mp;
            this.stats[4] = Player.level;
            this.stats[5] = Player.exp;
            this.stats[6] = Player.getNextLevelExp();
            this.stats[7] = Player.attack;
            this.stats[8] = Player.defense;
            this.stats[9] = Player.speed;
            this.stats[10] = Player.hitRate;
            this.stats[11] = Player.dodgeRate;
            this.stats[12] = Player.critRate;
            this.setCursorSprite(ResourceLoader.loadSprite(this.style[5]));
        } else {
            // currentKind() equals panel here only when the cursor mapping above matches panelIds;
            // an empty list leaves currentItem and rowData null so paint draws no rows.
            this.items = this.getPanelData(this.currentKind());
            if (!this.isItemsEmpty()) {
                this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                this.buildRowData();
                this.resetScroll();
            } else {
                this.currentItem = null;
                this.rowData = null;
            }
        }
        // Panels 5, 10 and 12-15 set no iconFrameB and keep the previous value, but paint draws
        // that icon only on panels 1-4 and 11, which all set it.
        switch (panel) {
            case 1: {
                this.iconFrameA = 32;
                this.iconFrameB = 43;
                break;
            }
            case 2: {
                this.iconFrameA = 33;
                this.iconFrameB = 44;
                break;
            }
            case 3: {
                this.iconFrameA = 39;
                this.iconFrameB = 45;
                break;
            }
            case 4: {
                this.iconFrameA = 38;
                this.iconFrameB = 46;
                break;
            }
            case 5: {
                this.iconFrameA = 41;
                break;
            }
            case 10: {
                this.iconFrameA = 40;
                break;
            }
            case 11: {
                this.iconFrameA = 40;
                this.iconFrameB = 47;
                break;
            }
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                this.iconFrameA = 42;
                break;
            }
        }
        // Style-6 grid panels then drop the text so the grid opens with no description until a
        // cell is chosen.
        this.updateInfoText();
        if (this.isKindSix()) {
            this.infoText = "";
        }
    }

    /**
     * Does nothing while a panel is already open; otherwise it replaces the static id list, sets
     * up the panel and registers the screen for input events.
     */
    public static void openPanel(int[] ids, int id, int itemIndex) {
        PanelScreen panelScreen = GameState.saveData.getPanelScreen();
        if (panelScreen.hasPanel()) {
            return;
        }
        panelIds = ids;
        panelScreen.itemKey = itemIndex;
        panelScreen.setPanel(id);
        InputEvent.addHandler(panelScreen);
    }

    private boolean isItemsEmpty() {
        if (this.items == null) {
            return true;
        }
        if (this.items.length == 0) {
            return true;
        }
        return false;
    }

    public final void setItems(int[] items) {
        this.items = items;
    }

    /**
     * Fills rowData with one record per entry, calling loadItemStats for every field of entries
     * with an id above 0 and writing -1 into all 17 fields of empty slots.
     */
    public final void buildRowData() {
        if (this.isItemsEmpty()) {
            return;
        }
        int length = this.items.length;
        this.rowData = new int[length][17];
        for (int i = 0; i < length; ++i) {
            for (int j = 0; j < 17; ++j) {
                if (this.items[i] > 0) {
                    this.rowData[i][j] = this.loadItemStats(this.items[i])[j];
                    continue;
                }
                this.rowData[i][j] = -1;
            }
        }
        // Replaces the cursor sprite with sprite 5, which supplies the icon animations played by
        // setIcon.
        this.setCursorSprite(ResourceLoader.loadSprite(5));
        // A selection left beyond a shorter list gives no current item instead of an index error.
        if (this.selectedIndex < this.items.length) {
            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
        } else {
            this.currentItem = null;
        }
    }

    private static int panelCount() {
        if (panelIds == null) {
            return 0;
        }
        return panelIds.length;
    }

    /**
     * Returns the style-id column of the panel table, or -1 for a negative id.
     */
    private static int panelKind(int id) {
        if (id < 0) {
            return -1;
        }
        return PanelScreen.findPanel(id)[1];
    }

    /**
     * Advances the animation of each layer that exists by the canvas tick; layers not yet built
     * are skipped.
     */
    public final void releaseSprites() {
        if (this.selectBox != null) {
            this.selectBox.update(GameCanvasBase.tick);
        }
        if (this.downArrow != null) {
            this.downArrow.update(GameCanvasBase.tick);
        }
        if (this.leftArrow != null) {
            this.leftArrow.update(GameCanvasBase.tick);
        }
        if (this.rightArrow != null) {
            this.rightArrow.update(GameCanvasBase.tick);
        }
        if (!this.hasPanel()) {
            return;
        }
    }

    /**
     * Draws nothing unless a panel is open; the rest reads style, spriteSheet and the data set by
     * setPanel, so it must run after setPanel.
     */
    public final void paint() {
        if (!this.hasPanel()) {
            return;
        }
        SpriteImage frame = ResourceLoader.loadSprite(this.style[1]);
        frame.drawFrame(GameCanvasBase.graphics, this.style[2], 32, 42, 0, 0, 0);
        int iconId = this.iconFrameA;
        SpriteImage sheet = this.spriteSheet;
        if (iconId >= 0) {
            sheet.drawFrame(GameCanvasBase.graphics, iconId, 104, 57, 0, 0, 0);
        }
        int iconB = this.iconFrameB;
        // The second icon is drawn only on character panels, shifted 17 pixels per frame past 43,
        // e.g. frame 45 is drawn at x 80 + 2*17 = 114.
        if (!(iconB < 0 || !this.isCharacterPanel())) {
            int row = iconB - 43;
            sheet.drawFrame(GameCanvasBase.graphics, iconB, 80 + row * 17, 81, 0, 0, 0);
        }
        // This is the style id from panelKind; panel arrows are skipped for style 1 and during
        // battle, the left one shown when a previous panel exists and the right one when a next
        // one does.
        int itemsPerPage = PanelScreen.panelKind(this.currentKind());
        if (itemsPerPage != 1) {
            if (!GameState.battleScene.isInBattle()) {
                if (this.cursorIndex > 0 && this.leftArrow != null) {
                    this.leftArrow.setFrame(1);
                    this.leftArrow.setPosition(47, 80);
                    this.leftArrow.paint();
                }
                if (this.cursorIndex < PanelScreen.panelCount() - 1 && this.rightArrow != null) {
                    this.rightArrow.setPosition(182, 80);
                    this.rightArrow.paint();
                }
            }
        }
        // Stat panel layout: level, HP and MP as ratio plus bar, experience as a percentage and
        // bar, then six combat stats in two columns.
        if (this.isKindOne()) {
            this.drawNumber(86, 148, this.stats[4], 0, true);
            this.drawRatio(196, 107, this.stats[2], this.stats[0], 1);
            this.drawBar(132, 113, this.stats[2], this.stats[0], 89);
            this.drawRatio(196, 124, this.stats[3], this.stats[1], 2);
            this.drawBar(132, 130, this.stats[3], this.stats[1], 90);
            // Experience progress is measured from the current level's base, e.g. base 100, exp
            // 150, next level 200 gives 50 of 100, so 50 percent; the next-level value must exceed
            // the base.
            int curHp = this.stats[5] - Player.getLevelBaseExp();
            int maxHp = this.stats[6] - Player.getLevelBaseExp();
            int ratio = curHp * 100 / maxHp;
            this.drawNumber(184, 141, ratio, 0, true);
            this.spriteSheet.drawFrame(GameCanvasBase.graphics, 110, 184, 141, 0, 0, 0);
            this.drawBar(132, 147, curHp, maxHp, 91);
            this.drawNumber(117, 172, this.stats[7], 0, true);
            this.drawNumber(117, 196, this.stats[8], 0, true);
            this.drawNumber(117, 220, this.stats[9], 0, true);
            this.drawNumber(197, 172, this.stats[10], 0, true);
            this.drawNumber(197, 196, this.stats[11], 0, true);
            this.drawNumber(197, 220, this.stats[12], 0, true);
        } else {
            // Panel 3 without the grid: the column highlight is drawn 25 pixels lower per
            // subIndex, e.g. 1 gives y 126, and from 3 it stays at 151.
            if (this.isKindThree()) {
                if (!this.isKindSix()) {
                    if (this.subIndex > 2) {
                        SpriteImage sheet2 = this.spriteSheet;
                        sheet2.drawFrame(GameCanvasBase.graphics, 22, 38, 151, 0, 0, 0);
                    } else {
                        SpriteImage sheet3 = this.spriteSheet;
                        sheet3.drawFrame(GameCanvasBase.graphics, 22, 38, 101 + 25 * this.subIndex, 0, 0, 0);
                    }
                    for (int i = 0; i < 3; ++i) {
                        int idx = i;
                        // From subIndex 2 the three column labels shift by one, so subIndex 3
                        // shows frames 35 to 37 instead of 34 to 36.
                        if (this.subIndex >= 2) {
                            idx = this.subIndex - 2 + i;
                        }
                        SpriteImage sheet4 = this.spriteSheet;
                        sheet4.drawFrame(GameCanvasBase.graphics, 34 + idx, 42, 109 + i * 25, 0, 0, 0);
                    }
                    this.drawList(74, 107);
                } else {
                    // grid of 6 columns by 3 rows, 18 slots per page
                    this.pageIndex = this.selectedIndex / 18;
                    int startIdx = this.pageIndex * 18;
                    // Rows on this page are the rows left after earlier pages, capped at 3; e.g.
                    // pageSize 5 on page 1 leaves 2 rows.
                    int rem = PanelScreen.pageSize - this.pageIndex * 3;
                    int rows = rem > 3 ? 3 : rem;
                    for (int i = 0; i < rows; ++i) {
                        for (int j = 0; j < 6; ++j) {
                            SpriteImage shopBox = this.spriteSheet;
                            shopBox.drawFrame(GameCanvasBase.graphics, 18, 42 + j * 25, 106 + i * 25, 0, 0, 0);
                            // Cell boxes are drawn even past the data, but icons and counts only
                            // for cells that have a record; cell index is page start + column +
                            // row * 6.
                            if (this.isItemsEmpty() || startIdx + j + i * 6 >= this.rowData.length) continue;
                            if (this.rowData[startIdx + j + i * 6][2] != -1) {
                                this.setIcon(this.rowData[startIdx + j + i * 6][2], -1);
                                this.cursor.setPosition(45 + j * 25, 109 + i * 25);
                                this.cursor.paint();
                            }
                            this.drawNumber(62 + j * 25, 109 + i * 25, GameState.battleScene.getSlotCount(startIdx + j + i * 6), 3, true);
                        }
                    }
                    if (this.inList && this.downArrow != null) {
                        // The arrow marks the selected cell by its column and its row within the
                        // page, e.g. index 20 is column 2, row 0, so it goes to 92,106.
                        this.downArrow.setPosition(42 + this.selectedIndex % 6 * 25, 106 + this.selectedIndex / 6 % 3 * 25);
                        this.downArrow.paint();
                    }
                }
            } else if (this.isKindTwo()) {
                this.drawList(44, 107);
            } else if (this.isKindFour()) {
                if (this.isKindSeven()) {
                    this.drawList(102, 107);
                } else {
                    this.drawList(74, 107);
                }
            } else if (this.isKindEleven() || this.isKindTwelveToFifteen()) {
                this.drawList(44, 107);
            } else {
                this.drawList(44, 85);
            }
            // The description widget is made once and only reset when the text changes, so the
            // widget can keep its own display state between frames.
            if (this.currentKind() != 1 && this.currentItem != null) {
                if (this.infoLabel == null) {
                    this.infoLabel = TextWidget.create(this.infoText, 41, 185, 162, 50, 1, 1, 20);
                    TextWidget.setFontSize(15);
                } else if (!this.infoLabel.getText().equals(this.infoText)) {
                    this.infoLabel.setText(this.infoText);
                }
                this.infoLabel.update();
                this.infoLabel.paint();
            }
        }
        // Panel 5 places the scroll track 10 pixels higher, matching its list origin at y 85.
        if (this.isKindFive()) {
            this.drawScrollBar(192, 97);
        } else {
            this.drawScrollBar(192, 107);
        }
        this.drawNumber(196, 244, Player.money, 0, true);
        // Panels 3, 5 and 12-15 show the price, taken from field 5 of the selected row, only while
        // that row exists.
        if (this.isKindFive() || this.isKindTwelveToFifteen() || this.isKindThree()) {
            if (this.rowData != null && this.selectedIndex < this.rowData.length) {
                TextWidget.drawColored(GameCanvasBase.graphics, "\u4ef7\u683c\uff1a", 0, 42, 240, 20);
                this.drawNumber(77, 246, this.rowValue(this.selectedIndex, 5), 0, false);
            }
        }
        if (this.isKindFour()) {
            // Mastery grades map 1 to 4 onto the letters D, C, B and A (character 69 minus the
            // level), values above 4 show S, and 0 or less uses the other label string.
            int growth = Player.getMasteryLevel(this.selectedIndex);
            char majorIdx = (char)(69 - growth);
            if (growth > 4) {
                majorIdx = 'S';
            }
            String lvlStr = growth > 0 ? String.valueOf(majorIdx) : "\u65e0";
            lvlStr = new StringBuffer().append("\u7cbe\u901a\u7b49\u7ea7:").append("\\1").append(lvlStr).toString();
            TextWidget.drawColored(GameCanvasBase.graphics, lvlStr, 0, 42, 240, 20);
        }
    }

    /**
     * Rebuilds infoText from currentItem, adding parts in order: a name prefix for style 6, skill
     * lines for panel 2, the description, then recipe or quest lines placed before it.
     */
    public final void updateInfoText() {
        this.infoText = "";
        if (this.currentItem == null) {
            return;
        }
        if (this.isKindSix()) {
            // Field 3 of the record is the name text id, so the grid shows the item name before
            // its description.
            this.infoText = ResourceLoader.getText(this.currentItem[3]);
            StringBuffer stringBuffer = new StringBuffer();
            String string = this.infoText;
            this.infoText = String.valueOf(stringBuffer.append(string).append("\uff1a"));
        }
        if (this.isKindTwo()) {
            // Player.skills is indexed by the same row as the list, which getPanelData filled from
            // the skill entries in that order.
            int skillId = Player.skills[this.selectedIndex][0];
            int skillLevel = Player.skills[this.selectedIndex][1];
            StringBuffer stringBuffer = new StringBuffer();
            String string = this.infoText;
            this.infoText = String.valueOf(stringBuffer.append(string).append("\\2\u5f53\u524d\u7b49\u7ea7\uff1a\\1").append(skillLevel).append("\\0\n"));
            stringBuffer = new StringBuffer();
            string = this.infoText;
            this.infoText = String.valueOf(stringBuffer.append(string).append("\\2\u5f53\u524d\u4f24\u5bb3\uff1a\\1").append(Player.getSkillDamage(skillId, skillLevel)).append("\\0\n"));
            stringBuffer = new StringBuffer();
            string = this.infoText;
            this.infoText = String.valueOf(stringBuffer.append(string).append("\\2\u9700\u8981\u9b54\u6cd5\uff1a\\1").append(Player.getSkillManaCost(skillId, skillLevel)).append("\\0"));
        }
        StringBuffer desc = new StringBuffer();
        String prev = this.infoText;
        // Field 4 of the record holds the description text id for every record layout.
        this.infoText = String.valueOf(desc.append(prev).append(ResourceLoader.getText(this.currentItem[4])));
        // Recipe records keep material ids and counts as pairs in fields 8 to 15 and the success
        // rate in field 16, as stored by loadItemStats.
        if (this.isKindTwelveToFifteen()) {
            int recipeId = this.currentItem[0];
            int material1 = this.currentItem[8];
            int count1 = this.currentItem[9];
            int material2 = this.currentItem[10];
            int count2 = this.currentItem[11];
            int material3 = this.currentItem[12];
            int count3 = this.currentItem[13];
            int material4 = this.currentItem[14];
            int count4 = this.currentItem[15];
            int successRate = this.currentItem[16];
            String mat1Name = null;
            String mat2Name = null;
            String mat3Name = null;
            String mat4Name = null;
            StringBuffer sb = new StringBuffer();
            sb.append("\u9700\u8981\uff1a");
            // A material is listed only when both its id and count are above 0, with the owned
            // count shown against the needed one; each later pair is joined to the list by a
            // separator string.
            if (material1 > 0 && count1 > 0) {
                int matType = ItemTable.getItemField(material1, 18);
                mat1Name = ResourceLoader.getText(matType);
                sb.append(mat1Name);
                sb.append(String.valueOf(new StringBuffer().append("\uff1a\\6").append(GameState.battleScene.getItemCount(material1)).append("\\0/\\1").append(count1)));
            }
            if (material2 > 0 && count2 > 0) {
                sb.append("\\0+");
                int itemType = ItemTable.getItemField(material2, 18);
                mat2Name = ResourceLoader.getText(itemType);
                sb.append(mat2Name);
                sb.append(String.valueOf(new StringBuffer().append("\uff1a\\6").append(GameState.battleScene.getItemCount(material2)).append("\\0/\\1").append(count2)));
            }
            if (material3 > 0 && count3 > 0) {
                sb.append("\\0+");
                int itemType = ItemTable.getItemField(material3, 18);
                mat3Name = ResourceLoader.getText(itemType);
                sb.append(mat3Name);
                sb.append(String.valueOf(new StringBuffer().append("\uff1a\\6").append(GameState.battleScene.getItemCount(material3)).append("\\0/\\1").append(count3)));
            }
            if (material4 > 0 && count4 > 0) {
                sb.append("\\0+");
                int itemType = ItemTable.getItemField(material4, 18);
                mat4Name = ResourceLoader.getText(itemType);
                sb.append(mat4Name);
                sb.append(String.valueOf(new StringBuffer().append("\uff1a\\6").append(GameState.battleScene.getItemCount(material4)).append("\\0/\\1").append(count4)));
            }
            sb.append(String.valueOf(new StringBuffer().append("\\0,\u6210\u529f\u51e0\u7387\uff1a\\1").append(successRate).append("%")));
            // Field 0 of a recipe record is the produced item id, so its name heads the
            // description line.
            int recipeType = ItemTable.getItemField(recipeId, 18);
            String recipeName = ResourceLoader.getText(recipeType);
            sb.append("\n");
            sb.append(String.valueOf(new StringBuffer().append(recipeName).append("\uff1a").append("\\2")));
            sb.append(this.infoText);
            this.infoText = sb.toString();
        }
        // Quest progress lines come from task fields 9-10 (item and count), 11-12 (kill type and
        // count, with progress in field 25) and 15-16 (level), where level type 99 is left out.
        if (this.isKindEleven()) {
            int itemId = this.currentItem[0];
            int targetItem = AttrTable.getTaskField(itemId, 9);
            int itemCount = AttrTable.getTaskField(itemId, 10);
            int killType = AttrTable.getTaskField(itemId, 11);
            int killCount = AttrTable.getTaskField(itemId, 12);
            int levelType = AttrTable.getTaskField(itemId, 15);
            int levelNeeded = AttrTable.getTaskField(itemId, 16);
            StringBuffer sb = new StringBuffer();
            if (targetItem >= 0 && itemCount > 0) {
                int have = GameState.battleScene.getItemCount(targetItem);
                sb.append(String.valueOf(new StringBuffer().append("\u7269\u54c1\uff1a").append(have).append("/").append(itemCount)));
            }
            if (killType >= 0 && killCount > 0) {
                int kills = AttrTable.getTaskField(itemId, 25);
                sb.append(String.valueOf(new StringBuffer().append("\u6740\u654c\uff1a").append(kills).append("/").append(killCount)));
            }
            if (levelType > 0 && levelNeeded > 0 && levelType != 99) {
                int heroLevel = Player.getCharacterLevel(levelType);
                sb.append(String.valueOf(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(heroLevel).append("/").append(levelNeeded)));
            }
            // A line break is added only when at least one progress line was written, so the
            // description follows directly otherwise.
            if (targetItem >= 0 && itemCount > 0 || killType >= 0 && killCount > 0 || levelType > 0 && levelNeeded > 0 && levelType != 99) {
                sb.append("\n");
            }
            sb.append(this.infoText);
            this.infoText = sb.toString();
        }
    }

    // Draws the visible rows of a list panel, scrolled so the selection stays on screen.
    private void drawList(int x, int y) {
        if (this.isItemsEmpty()) {
            return;
        }
        int nrows = this.items.length;
        // Visible rows are the smaller of the list length and style[8], e.g. 10 items with
        // style[8] 4 show 4 rows.
        nrows = nrows - this.style[8] > 0 ? this.style[8] : nrows;
        for (int i = 0; i < nrows; ++i) {
            int selectedIdx = i;
            // Once the selection passes the last visible row, the window ends on it, e.g.
            // selectedIndex 7 with 4 rows shows entries 4 to 7.
            if (this.selectedIndex > nrows - 1) {
                selectedIdx = this.selectedIndex - (nrows - 1) + i;
            }
            this.spriteSheet.drawFrame(GameCanvasBase.graphics, 18, x - 3, y - 3 + i * 25, 0, 0, 0);
            int width = 125;
            if (this.isKindThree() || this.isKindFour()) {
                width = 80;
            }
            GameCanvasBase.setColor(188, 182, 173);
            GameCanvasBase.graphics.fillRect(x - 3 + 22, y - 3 + i * 25, width, 22);
            // Field 2 holds the icon animation played on the shared cursor layer; style 7 rows
            // without one use sheet frame 97 plus the entry index.
            if (this.rowData[selectedIdx][2] != -1) {
                this.setIcon(this.rowData[selectedIdx][2], -1);
                this.cursor.setPosition(x, y + i * 25);
                this.cursor.paint();
            } else if (this.isKindSeven()) {
                this.spriteSheet.drawFrame(GameCanvasBase.graphics, selectedIdx + 97, x, y + i * 25, 0, 0, 0);
            }
            // drawHighlight works out its own row offset, and it matches the window above because
            // both keep the selection on the last visible row.
            if (this.selectedIndex == selectedIdx) {
                if (!this.isKindThree() && !this.isKindFour()) {
                    if (this.isKindFive()) {
                        this.drawHighlight(63, 82);
                    } else {
                        int panelId = this.currentKind();
                        boolean panelType = panelId == 10;
                        if (!panelType) {
                            this.drawHighlight(63, 104);
                        } else {
                            this.drawHighlight(63, 82);
                        }
                    }
                } else if (!this.isKindThree()) {
                    if (this.isKindSeven()) {
                        this.drawHighlight(121, 104);
                    } else {
                        this.drawHighlight(93, 104);
                    }
                }
            }
            int textY = i * 25 + y + 2;
            int textX = x + 20;
            String itemName = ResourceLoader.getText(this.rowData[selectedIdx][3]);
            if (itemName == null) {
                itemName = " ";
            }
            int color = 0;
            int odata = 120;
            if (this.isKindFour()) {
                odata = 80;
            }
            // Quest rows use colour 14 when accepted in panel 10 and colour 2 when finished; other
            // panels keep colour 0.
            if (this.isKindTenOrEleven()) {
                odata = 125;
                int state = AttrTable.getTaskState(this.rowData[selectedIdx][0]);
                if (AttrTable.isAccepted(state) && this.currentKind() == 10) {
                    color = 14;
                } else if (AttrTable.isFinished(state)) {
                    color = 2;
                }
            }
            // Without a current item every row is drawn clipped to its slot; otherwise only the
            // selected row goes through the persistent itemText widget, which is moved to the row
            // on every frame.
            if (this.currentItem == null) {
                GameCanvasBase.graphics.setClip(textX, textY, odata, 15);
                TextWidget.setFontSize(color);
                TextWidget.drawString(GameCanvasBase.graphics, itemName, textX, textY, 20);
                GameCanvasBase.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            } else if (selectedIdx == this.selectedIndex) {
                if (this.itemText == null) {
                    this.itemText = TextWidget.create(itemName, textX, textY, odata, 15, 3, 1, 20);
                } else if (!this.itemText.getText().equals(itemName)) {
                    this.itemText.setText(itemName);
                    this.itemText.setBounds(textX, textY, odata, 15, 3, 1, 20);
                }
                this.itemText.setPosition(textX, textY);
                this.itemText.update();
                TextWidget.setFontSize(color);
                this.itemText.paint();
            } else {
                GameCanvasBase.graphics.setClip(textX, textY, odata, 15);
                TextWidget.setFontSize(color);
                TextWidget.drawString(GameCanvasBase.graphics, itemName, textX, textY, 20);
                GameCanvasBase.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            }
            // Panel 3 rows add the owned count 85 pixels right of the list origin.
            if (this.isKindThree()) {
                int batX = x + 20 + 65;
                int batY = i * 25 + y + 2;
                TextWidget.setFontSize(15);
                TextWidget.drawString(GameCanvasBase.graphics, new StringBuffer().append("x").append(GameState.battleScene.getItemCount(this.rowData[selectedIdx][0])).toString(), batX, batY, 20);
            }
            // Panel 4 draws its select box or its three fixed label frames on each row pass, at
            // positions that do not depend on the row.
            if (this.isKindFour()) {
                if (this.isKindSeven()) {
                    if (this.selectBox != null) {
                        this.selectBox.paint();
                    }
                } else {
                    this.spriteSheet.drawFrame(GameCanvasBase.graphics, 34, 42, 109, 0, 0, 0);
                    this.spriteSheet.drawFrame(GameCanvasBase.graphics, 35, 42, 134, 0, 0, 0);
                    this.spriteSheet.drawFrame(GameCanvasBase.graphics, 36, 42, 159, 0, 0, 0);
                }
            }
        }
    }

    public final boolean isKindFive() {
        if (this.currentKind() == 5) {
            return true;
        }
        return false;
    }

    /**
     * True for panel ids 1 to 4 and 11, the same ids as groupOneToFour.
     */
    public final boolean isCharacterPanel() {
        if (this.currentKind() > 0 && this.currentKind() <= 4) {
            return true;
        }
        if (this.currentKind() == 11) {
            return true;
        }
        return false;
    }

    public final boolean isKindThreeFlag() {
        if (this.currentKind() == 3) {
            return true;
        }
        return false;
    }

    public final boolean isTransmutePanel() {
        if (this.currentKind() >= 12 && this.currentKind() <= 15) {
            return true;
        }
        return false;
    }

    private boolean isKindTenOrEleven() {
        if (this.currentKind() != 11 && this.currentKind() != 10) {
            return false;
        }
        return true;
    }

    /**
     * Tests the style id from the panel table, not the panel id, unlike most of the checks here.
     */
    public final boolean isKindSix() {
        if (PanelScreen.panelKind(this.currentKind()) == 6) {
            return true;
        }
        return false;
    }

    /**
     * Always restarts at the first entry; with an empty list inList stays as it was and no item,
     * scroll or text is loaded.
     */
    public final void enterList() {
        this.selectedIndex = 0;
        if (!this.isItemsEmpty()) {
            this.inList = true;
        }
        if (!this.isItemsEmpty()) {
            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
            this.resetScroll();
            this.updateInfoText();
        }
    }

    private boolean isKindSeven() {
        if (PanelScreen.panelKind(this.currentKind()) == 7) {
            return true;
        }
        return false;
    }

    private int rowValue(int index, int field) {
        return this.rowData[index][field];
    }

    /**
     * Spreads the track over the list: step = track height / (entries - 1), e.g. a 100-pixel track
     * and 5 items give 25; the grid divides by pages minus one, e.g. pageSize 7 gives 2 and
     * pageSize 6 gives 1, and a divisor of 0 or less leaves the thumb at the top.
     */
    public final void resetScroll() {
        this.scrollPx = 0;
        this.scrollMin = this.spriteSheet.getFrameHeight(23);
        int divisor;
        if (this.isKindSix()) {
            divisor = PanelScreen.pageSize > PanelScreen.pageSize / 3 * 3 ? PanelScreen.pageSize / 3 : PanelScreen.pageSize / 3 - 1;
        } else {
            divisor = this.items.length - 1;
        }
        this.scrollMax = this.spriteSheet.getFrameHeight(24);
        if (divisor > 0) {
            this.scrollStep = this.scrollMax / divisor;
        } else {
            this.scrollStep = 0;
        }
    }

    /**
     * Panels 1 and 4 have no scroll bar; the track is drawn at x 192 with the thumb one pixel left
     * of it.
     */
    private void drawScrollBar(int x, int y) {
        if (this.currentKind() == 1 || this.currentKind() == 4) {
            return;
        }
        if (this.isKindSix()) {
            this.scrollPx = this.pageIndex * this.scrollStep;
        } else {
            this.scrollPx = this.selectedIndex * this.scrollStep;
        }
        // Keeps the thumb inside the track, e.g. track 100, thumb 20, step 25 and selection 4 give
        // 100, clamped to 80.
        if (this.scrollPx > this.scrollMax - this.scrollMin) {
            this.scrollPx = this.scrollMax - this.scrollMin;
        }
        this.spriteSheet.drawFrame(GameCanvasBase.graphics, 24, 192, y, 0, 0, 0);
        this.spriteSheet.drawFrame(GameCanvasBase.graphics, 23, 191, y + this.scrollPx, 0, 0, 0);
    }

    /**
     * Fills a black bar 125 pixels wide, or 80 on panels 3 and 4, on the selected row, capped at
     * the last visible row (style[8] - 1), and puts the down arrow 22 pixels to its left.
     */
    private void drawHighlight(int x, int y) {
        if (this.currentKind() == 1) {
            return;
        }
        if (this.isItemsEmpty()) {
            return;
        }
        int width = 125;
        if (this.currentKind() == 3 || this.currentKind() == 4) {
            width = 80;
        }
        GameCanvasBase.graphics.setColor(0);
        int i = this.selectedIndex > this.style[8] - 1 ? (this.style[8] - 1) * 25 : this.selectedIndex * 25;
        GameCanvasBase.graphics.fillRect(x, y + i, width, 22);
        if (this.downArrow != null) {
            this.downArrow.setPosition(x - 22, y + i);
            this.downArrow.paint();
        }
    }

    // Draws a number with digit frames; when right-aligned the number ends at x.
    private int drawNumber(int x, int y, int value, int type, boolean alignRight) {
        // Each digit d is drawn as frame base + d, with base 48, 58, 68 or 78 for types 0 to 3,
        // e.g. type 1 and digit 7 give frame 65; the result is the drawn width including a
        // one-pixel gap after every digit.
        int fma;
        String valString = String.valueOf(value);
        int len = valString.length();
        int width = 0;
        int fmb = 0;
        int totalWidth = 0;
        switch (type) {
            case 0: {
                fmb = 48;
                break;
            }
            case 1: {
                fmb = 58;
                break;
            }
            case 2: {
                fmb = 68;
                break;
            }
            case 3: {
                fmb = 78;
                break;
            }
        }
        if (len == 0) {
            return 0;
        }
        int i = 0;
        // Right alignment first adds up all glyph widths and then draws from x minus that total,
        // so the last gap ends at x.
        if (alignRight) {
            while (i < len) {
                fma = fmb + valString.charAt(i) - 48;
                totalWidth += this.spriteSheet.getFrameWidth(fma) + 1;
                ++i;
            }
            for (i = 0; i < len; ++i) {
                fma = fmb + valString.charAt(i) - 48;
                this.spriteSheet.drawFrame(GameCanvasBase.graphics, fma, x + width - totalWidth, y, 0, 0, 0);
                width += this.spriteSheet.getFrameWidth(fma) + 1;
            }
        } else {
            while (i < len) {
                fma = fmb + valString.charAt(i) - 48;
                this.spriteSheet.drawFrame(GameCanvasBase.graphics, fma, x + width, y, 0, 0, 0);
                width += this.spriteSheet.getFrameWidth(fma) + 1;
                ++i;
            }
        }
        return width;
    }

    // Draws "value/max" right-aligned at x = 196.
    private void drawRatio(int x, int y, int value, int max, int type) {
        // The separator frame 88 goes 7 pixels left of where the maximum starts, and the value is
        // then right-aligned to end at that same point.
        int xstart = this.drawNumber(196, y, max, type, true);
        this.spriteSheet.drawFrame(GameCanvasBase.graphics, 88, 196 - xstart - 7, y, 0, 0, 0);
        this.drawNumber(196 - (xstart += 7), y, value, type, true);
    }

    /**
     * Shows current/max by clipping the full bar frame to a fraction of its width, e.g. a 60-pixel
     * frame at 30 of 120 shows 15 pixels; a max of 0 or less takes the current value, and both at
     * 0 or below show a full bar.
     */
    private void drawBar(int x, int y, int current, int max, int fmType) {
        int fmWidth = this.spriteSheet.getFrameWidth(fmType);
        int fmHeight = this.spriteSheet.getFrameHeight(fmType);
        if (max <= 0) {
            max = current;
        }
        if (current == max && current <= 0) {
            current = 1;
            max = 1;
        }
        int barWidth = fmWidth * current / max;
        GameCanvasBase.graphics.setClip(132, y, barWidth, fmHeight);
        this.spriteSheet.drawFrame(GameCanvasBase.graphics, fmType, 132, y, 0, 0, 0);
        GameCanvasBase.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * True only while panelIds is set and the entry under the cursor is 0 or more.
     */
    public final boolean hasPanel() {
        if (this.currentKind() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the panel data and the static id list so hasPanel turns false and openPanel can open a
     * new panel; the sprite layers stay until releaseResources.
     */
    public final void close() {
        this.cursorIndex = 0;
        if (this.items != null) {
            this.items = null;
        }
        if (this.stats != null) {
            this.stats = null;
        }
        if (this.rowData != null) {
            this.rowData = null;
        }
        if (this.currentItem != null) {
            this.currentItem = null;
        }
        // Un-pauses and unlocks the battle scene when the panel closes.
        GameState.battleScene.setPaused(false);
        GameState.battleScene.setLocked(false);
        if (panelIds != null) {
            panelIds = null;
        }
    }

    public final void releaseResources() {
        this.cursor = null;
        this.selectBox = null;
        this.spriteSheet = null;
    }

    private boolean isKindOne() {
        if (this.currentKind() == 1) {
            return true;
        }
        return false;
    }

    private boolean isKindThree() {
        if (this.currentKind() == 3) {
            return true;
        }
        return false;
    }

    private boolean isKindTwo() {
        if (this.currentKind() == 2) {
            return true;
        }
        return false;
    }

    private boolean isKindEleven() {
        if (this.currentKind() == 11) {
            return true;
        }
        return false;
    }

    private boolean isKindFour() {
        if (this.currentKind() == 4) {
            return true;
        }
        return false;
    }

    private boolean isKindTwelveToFifteen() {
        if (this.currentKind() >= 12 && this.currentKind() <= 15) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleInput(InputEvent event) {
        switch (event.getType()) {
            case 0: {
                // Key code 19 in panel 3 list mode only leaves the list; everywhere else it closes
                // the panel, removes the handler and changes game state.
                if (GameCanvasBase.isKeyPressed(19)) {
                    if (this.isKindThree() && this.inList) {
                        this.confirming = false;
                        this.inList = false;
                        this.infoText = "";
                        break;
                    }
                    this.close();
                    InputEvent.removeHandler(this);
                    GameState.changeState(36, 29, true);
                    break;
                }
                if (GameCanvasBase.isKeyPressed(3) || GameCanvasBase.isKeyPressed(10)) {
                    if (this.isKindSix()) {
                        // In the grid the selection steps back one cell and wraps from 0 to the
                        // last cell, pageSize * 6 - 1, e.g. 17 for 3 rows; cells past the data
                        // clear the text.
                        if (this.inList) {
                            if (this.selectedIndex != 0) {
                                --this.selectedIndex;
                            } else {
                                this.selectedIndex = PanelScreen.pageSize * 6 - 1;
                            }
                            if (this.isItemsEmpty() || this.selectedIndex >= this.items.length) {
                                this.infoText = "";
                                break;
                            }
                            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                            this.updateInfoText();
                            break;
                        }
                        if (GameState.battleScene.isInBattle()) break;
                        // Otherwise the cursor moves to the previous panel, held at 0, and
                        // setPanel rebuilds everything for the new id; this is blocked during
                        // battle and, outside the grid, on panel 5.
                        this.cursorIndex = this.cursorIndex - 1 < 0 ? 0 : this.cursorIndex - 1;
                        this.setPanel(this.currentKind());
                        break;
                    }
                    if (GameState.battleScene.isInBattle() || this.isKindFive()) break;
                    this.cursorIndex = this.cursorIndex - 1 < 0 ? 0 : this.cursorIndex - 1;
                    this.setPanel(this.currentKind());
                    new StringBuffer().append("cur index:").append(this.cursorIndex).append(" panel id:").append(this.currentKind());
                    break;
                }
                if (GameCanvasBase.isKeyPressed(4) || GameCanvasBase.isKeyPressed(12)) {
                    if (this.isKindSix()) {
                        if (this.inList) {
                            // Forward stepping in the grid wraps from the last cell back to 0.
                            if (this.selectedIndex < PanelScreen.pageSize * 6 - 1) {
                                ++this.selectedIndex;
                            } else {
                                this.selectedIndex = 0;
                            }
                            if (this.isItemsEmpty() || this.selectedIndex >= this.items.length) {
                                this.infoText = "";
                                break;
                            }
                            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                            this.updateInfoText();
                            break;
                        }
                        if (GameState.battleScene.isInBattle()) break;
                        // Panel switching forward stops at the last entry of panelIds.
                        this.cursorIndex = this.cursorIndex + 1 > PanelScreen.panelCount() - 1 ? PanelScreen.panelCount() - 1 : this.cursorIndex + 1;
                        this.setPanel(this.currentKind());
                        break;
                    }
                    if (GameState.battleScene.isInBattle() || this.isKindFive()) break;
                    this.cursorIndex = this.cursorIndex + 1 > PanelScreen.panelCount() - 1 ? PanelScreen.panelCount() - 1 : this.cursorIndex + 1;
                    this.setPanel(this.currentKind());
                    new StringBuffer().append("cur index:").append(this.cursorIndex).append(" panel id:").append(this.currentKind());
                    break;
                }
                if (GameCanvasBase.isKeyPressed(1) || GameCanvasBase.isKeyPressed(8)) {
                    if (this.isKindOne()) break;
                    if (this.isKindSix()) {
                        if (this.inList) {
                            // Moving up a grid row wraps to the bottom row in the same column,
                            // e.g. index 2 with pageSize 3 becomes 2 + 12 = 14.
                            if (this.selectedIndex - 6 < 0) {
                                this.selectedIndex += 6 * (PanelScreen.pageSize - 1);
                            } else {
                                this.selectedIndex -= 6;
                            }
                            if (this.isItemsEmpty() || this.selectedIndex >= this.items.length) {
                                this.infoText = "";
                                break;
                            }
                            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                            this.updateInfoText();
                            break;
                        }
                        break;
                    } else if (this.isKindThree()) {
                        // Panel 3 list mode moves the column highlight instead of the row, then
                        // still rebuilds the text from the unchanged current item.
                        this.subIndex = this.subIndex - 1 < 0 ? 0 : this.subIndex - 1;
                    } else {
                        this.selectedIndex = this.selectedIndex - 1 < 0 ? 0 : this.selectedIndex - 1;
                        if (!this.isItemsEmpty()) {
                            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                        }
                    }
                    this.updateInfoText();
                    break;
                }
                if (GameCanvasBase.isKeyPressed(2) || GameCanvasBase.isKeyPressed(14)) {
                    if (this.isKindOne()) break;
                    if (this.isKindSix()) {
                        if (this.inList) {
                            // Moving down from the bottom grid row wraps to the top row, e.g.
                            // index 14 with pageSize 3 becomes 14 - 12 = 2.
                            if (this.selectedIndex < 6 * (PanelScreen.pageSize - 1)) {
                                this.selectedIndex += 6;
                            } else {
                                this.selectedIndex -= 6 * (PanelScreen.pageSize - 1);
                            }
                            if (this.isItemsEmpty() || this.selectedIndex >= this.items.length) {
                                this.infoText = "";
                                break;
                            }
                            this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                            this.updateInfoText();
                            break;
                        }
                        break;
                    } else if (this.isKindThree()) {
                        this.subIndex = this.subIndex + 1 > 3 ? 3 : this.subIndex + 1;
                    } else if (!this.isItemsEmpty()) {
                        // The selection stops at the last entry; an empty list leaves it
                        // unchanged.
                        this.selectedIndex = this.selectedIndex + 1 > this.items.length - 1 ? this.items.length - 1 : this.selectedIndex + 1;
                        this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                    }
                    this.updateInfoText();
                    break;
                }
                // The keys below confirm the selection and are handled by panel id.
                if (!(GameCanvasBase.isKeyPressed(5) || GameCanvasBase.isKeyPressed(11) || GameCanvasBase.isKeyPressed(18))) break;
                switch (this.currentKind()) {
                    case 3: {
                        new StringBuffer().append("m_itemIndex = ").append(this.selectedIndex);
                        // In panel 3 the first confirm enters the list; later ones open menu 50 in
                        // battle, 30 for item ids 1 to 99 and 31 for others, then reload the
                        // selected record.
                        if (this.inList) {
                            if (this.selectedIndex < this.items.length) {
                                if (GameState.battleScene.isInBattle()) {
                                    MenuScreen.showMenu(50);
                                } else if (this.currentItem == null) {
                                    break;
                                } else if (this.currentItem[0] > 0 && this.currentItem[0] < 100) {
                                    MenuScreen.showMenu(30);
                                } else {
                                    MenuScreen.showMenu(31);
                                }
                                if (!this.isItemsEmpty()) {
                                    this.currentItem = this.loadItemStats(this.items[this.selectedIndex]);
                                }
                            }
                            break;
                        }
                        this.enterList();
                        break;
                    }
                    case 5: {
                        MenuScreen.showMenu(50);
                        break;
                    }
                    case 10: {
                        if (this.isItemsEmpty()) break;
                        // Panel 10 acts on the selected task's state, taking its id from field 0
                        // of the row record.
                        int itemNo = this.rowValue(this.selectedIndex, 0);
                        int state = AttrTable.getTaskState(itemNo);
                        if (AttrTable.isFinished(state)) {
                            // A finished task runs its action from record field 6 as a cinematic,
                            // or is completed directly and the panel rebuilt one row up; either
                            // way the panel then closes.
                            int actionId = this.rowValue(this.selectedIndex, 6);
                            if (actionId > 0) {
                                this.close();
                                GameState.changeState(36, 29, true);
                                CinematicEngine.startCinematic(CinematicEngine.indexOfActionId(actionId));
                            } else {
                                AttrTable.finishTask(itemNo);
                                this.selectedIndex = this.selectedIndex - 1 < 0 ? 0 : this.selectedIndex - 1;
                                this.setPanel(this.currentKind());
                            }
                            this.close();
                            InputEvent.removeHandler(this);
                            break;
                        }
                        if (AttrTable.isAvailable(state)) {
                            // An available task with an action in field 5 starts that cinematic
                            // and closes; type 1 tasks are accepted at once; other types open menu
                            // 46 with the task id stored as parameter 306.
                            int actionId = this.rowValue(this.selectedIndex, 5);
                            if (actionId > 0) {
                                this.close();
                                GameState.changeState(36, 29, true);
                                CinematicEngine.startCinematic(CinematicEngine.indexOfActionId(actionId));
                                this.close();
                                InputEvent.removeHandler(this);
                                break;
                            }
                            int type = AttrTable.getTaskField(itemNo, 2);
                            if (type == 1) {
                                AttrTable.acceptTask(itemNo);
                                this.close();
                                InputEvent.removeHandler(this);
                                break;
                            }
                            if (!this.isItemsEmpty()) {
                                MenuScreen.showMenu(46);
                                GameState.gameData.selection = 1;
                                GameState.gameData.setParam(306, itemNo);
                            }
                            break;
                        }
                        if (!AttrTable.isAccepted(state)) break;
                        new StringBuffer().append("\u8be5\u4efb\u52a1\u5df2\u7ecf\u63a5\u53d7\uff01").append(itemNo);
                        break;
                    }
                    case 12: 
                    case 13: 
                    case 14: 
                    // Recipe panels open menu 37 with selection 1.
                    case 15: {
                        MenuScreen.showMenu(37);
                        GameState.gameData.selection = 1;
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the panel-table row whose first value equals the id, or null when no such row was
     * loaded.
     */
    private static int[] findPanel(int panelId) {
        int[] ret = (int[])panelTable.get(new Integer(panelId));
        return ret;
    }

    public final int[] getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Returns -1 without an id list, which makes hasPanel false and every panel-id check fail.
     */
    private int currentKind() {
        if (panelIds == null) {
            return -1;
        }
        return panelIds[this.cursorIndex];
    }

    /**
     * Loads once: PNLC holds the row count and PNL1 to PNLn each hold a comma list whose first
     * value is the key, after which the config section is released.
     */
    static void loadPanelTable() {
        if (panelTable == null) {
            panelTable = new Hashtable();
            ConfigLoader loader = ConfigLoader.getInstance();
            Hashtable descData = loader.getSection("PANEL");
            int count = Integer.parseInt((String)descData.get("PNLC"));
            for (int i = 0; i < count; ++i) {
                int[] data = ConfigLoader.parseInts((String)descData.get(new StringBuffer().append("PNL").append(i + 1).toString()), 0, ",", 0);
                PanelScreen.panelTable.put(new Integer(data[0]), data);
            }
            loader.release("PANEL");
        }
    }

    /**
     * Same pattern as the panel table, with STLC as the count and STL1 to STLn as rows keyed by
     * their first value.
     */
    static void loadStyleTable() {
        if (styleTable == null) {
            styleTable = new Hashtable();
            ConfigLoader loader = ConfigLoader.getInstance();
            Hashtable descData = loader.getSection("STYLE");
            int count = Integer.parseInt((String)descData.get("STLC"));
            for (int i = 0; i < count; ++i) {
                int[] data = ConfigLoader.parseInts((String)descData.get(new StringBuffer().append("STL").append(i + 1).toString()), 0, ",", 0);
                PanelScreen.styleTable.put(new Integer(data[0]), data);
            }
            loader.release("STYLE");
        }
    }

    /**
     * Returns the ids listed by a panel id, or null when it has none; for panel 3 it also sets the
     * static pageSize, which the grid and scroll code read.
     */
    public final int[] getPanelData(int panelId) {
        int[] ret = null;
        switch (panelId) {
            case 2: {
                int skillCount = GameState.battleScene.getSkillCount();
                int[] skillIds = new int[skillCount];
                for (int i = 0; i < skillCount; ++i) {
                    skillIds[i] = Player.getSkillEntry(i)[0];
                }
                ret = skillIds;
                break;
            }
            case 3: {
                PanelScreen.pageSize = Player.getBagPageCount();
                int[] bagItems;
                // The grid takes every bag slot (ids sit at even positions of Player.bag) and
                // leaves 0 where the id is not in the item table, so cell positions follow bag
                // slots.
                if (this.isKindSix()) {
                    int len = Player.bagSize;
                    bagItems = new int[len];
                    for (int i = 0; i < len; ++i) {
                        int slot = i << 1;
                        if (ItemTable.items.containsKey(new Integer(Player.bag[slot]))) {
                            bagItems[i] = Player.bag[slot];
                        }
                    }
                } else {
                    bagItems = PanelScreen.loadBuyItems(200);
                }
                ret = bagItems;
                break;
            }
            case 4: {
                // Panel 4 always lists three slots, read from the equipment getters with argument
                // 0.
                int[] equipIds = new int[]{Player.getWeapon(0), Player.getArmor(0), Player.getAccessory(0)};
                ret = equipIds;
                break;
            }
            case 5: {
                if (this.itemKey == 0) {
                    ret = null;
                    break;
                }
                int key = this.itemKey;
                int[] stored = (int[])ItemCache.lists.get(new Integer(key));
                ret = stored;
                break;
            }
            case 10: {
                ret = this.itemKey >= 0 ? new int[]{this.itemKey} : GameState.battleScene.enemy.getTaskIds();
                break;
            }
            case 11: {
                ret = PanelScreen.buildTaskItems();
                break;
            }
            case 12: {
                ret = PanelScreen.loadTransmute(200);
                break;
            }
            case 13: {
                ret = PanelScreen.loadTransmute(100);
                break;
            }
            case 14: {
                ret = PanelScreen.loadTransmute(300);
                break;
            }
            case 15: {
                ret = PanelScreen.loadTransmute(1);
            }
        }
        return ret;
    }

    /**
     * Collects known bag ids from baseId to baseId + 98 into an array sized by that group's pack
     * size, e.g. base 200 takes 200 to 298; unused slots stay 0, and filling stops once the last
     * slot is taken.
     */
    private static int[] loadBuyItems(int baseId) {
        StringBuffer stringBuffer;
        int capacity = 0;
        switch (baseId) {
            case 1: {
                capacity = Player.packSize1;
                break;
            }
            case 100: {
                capacity = Player.packSize100;
                break;
            }
            case 200: {
                capacity = Player.packSize200;
                break;
            }
            case 300: {
                capacity = Player.packSize300;
                break;
            }
        }
        stringBuffer = new StringBuffer();
        stringBuffer.append("mc pack size ========== ").append(capacity);
        int[] sortedBuy = new int[capacity];
        int len = Player.bagSize;
        int count = 0;
        for (int i = 0; i < len; ++i) {
            int itemId = Player.bag[i << 1];
            if (itemId < baseId || itemId >= baseId + 100 - 1) continue;
            if (ItemTable.items.containsKey(new Integer(itemId))) {
                int j = 0;
                while (j < capacity) {
                    if (sortedBuy[j] == 0) {
                        sortedBuy[j] = itemId;
                        StringBuffer stringBuffer2 = new StringBuffer();
                        stringBuffer2.append("mc pack add : ").append(itemId);
                        break;
                    }
                    if (sortedBuy[capacity - 1] > 0) {
                        return sortedBuy;
                    }
                    ++j;
                }
                continue;
            }
        }
        return sortedBuy;
    }

    /**
     * Lists recipe ids 1 to the table size whose result class lies from baseId to baseId + 99, in
     * id order, into an array sized by the recipe count for that base; filling stops when the
     * array is full.
     */
    private static int[] loadTransmute(int baseId) {
        int capacity = 0;
        switch (baseId) {
            case 1: {
                capacity = ItemTable.recipeCount1;
                break;
            }
            case 100: {
                capacity = ItemTable.recipeCount100;
                break;
            }
            case 200: {
                capacity = ItemTable.recipeCount200;
                break;
            }
            case 300: {
                capacity = ItemTable.recipeCount300;
            }
        }
        new StringBuffer().append("transmute size = ").append(capacity);
        int[] sortedTransmute = new int[capacity];
        int count = 0;
        int tableSize = ItemTable.recipes.size();
        int i = 1;
        while (i <= tableSize) {
            if (ItemTable.recipes.containsKey(new Integer(i))) {
                int itemClass = ItemTable.getRecipeField(i, 1);
                if (itemClass - baseId >= 0 && itemClass - baseId < 100) {
                    for (int j = 0; j < capacity; ++j) {
                        if (sortedTransmute[j] == 0) {
                            sortedTransmute[j] = i;
                            break;
                        }
                        if (sortedTransmute[capacity - 1] <= 0) continue;
                        return sortedTransmute;
                    }
                }
            }
            ++i;
        }
        return sortedTransmute;
    }

    /**
     * Returns the accepted or finished tasks in their original order, in two passes: one counts
     * matches to size the array, the other copies them, picking up the scan where the last match
     * was found.
     */
    private static int[] buildTaskItems() {
        int[] taskCount = Player.getTasks();
        if (taskCount == null) {
            return null;
        }
        int count = 0;
        for (int i = 0; i < taskCount.length; ++i) {
            new StringBuffer().append("task[i]L:").append(taskCount[i]);
            int state = AttrTable.getTaskState(taskCount[i]);
            if (!AttrTable.isAccepted(state) && !AttrTable.isFinished(state)) continue;
            ++count;
        }
        int[] taskArray = new int[count];
        int i = 0;
        int n = 0;
        while (n < count) {
            while (i < taskCount.length) {
                int state = AttrTable.getTaskState(taskCount[i]);
                if (AttrTable.isAccepted(state) || AttrTable.isFinished(state)) {
                    taskArray[n] = taskCount[i++];
                    break;
                }
                ++i;
            }
            ++n;
        }
        return taskArray;
    }

    public final int kindOffset() {
        return 0;
    }

    public static void setForceFlag(boolean on) {
        forceFlag = on;
    }

    /**
     * Builds a 17-int record: 0 id, 1-2 icon data, 3 name text id, 4 description text id, 5 price,
     * 6 task action, 8-15 recipe material pairs, 16 success rate; it returns null for ids of 0 or
     * less or while items is empty, so items must be set first.
     */
    private int[] loadItemStats(int itemId) {
        int[] unequipped;
        if (itemId <= 0) {
            return null;
        }
        if (this.isItemsEmpty()) {
            return null;
        }
        if (ItemTable.items == null) {
            ItemTable.load();
        }
        int[] record = new int[17];
        // The DataRecord is loaded again for each branch, so its values are copied into the new
        // record before the next call can overwrite them.
        DataRecord dataRecord = this.dataCache = DataRecord.getInstance();
        if (this.currentKind() == 2) {
            unequipped = StatsTable.getSkillData(itemId);
            dataRecord.load(unequipped);
            record[0] = itemId;
            record[1] = dataRecord.values[21];
            record[2] = dataRecord.values[22];
            record[3] = dataRecord.values[23];
            record[4] = dataRecord.values[24];
            record[5] = dataRecord.values[24];
        } else if (this.isKindTwelveToFifteen()) {
            // For recipes, field 0 becomes the produced item and the price is recipe field 10
            // scaled by the price rate, e.g. 250 at rate 80 gives 200 with integer division.
            unequipped = ItemTable.getRecipe(itemId);
            dataRecord.load(unequipped);
            int itemRef = dataRecord.values[1];
            unequipped = ItemTable.getItem(itemRef);
            record[0] = itemRef;
            record[1] = unequipped[1];
            record[2] = unequipped[2];
            record[3] = unequipped[18];
            record[4] = unequipped[19];
            record[8] = dataRecord.values[2];
            record[9] = dataRecord.values[3];
            record[10] = dataRecord.values[4];
            record[11] = dataRecord.values[5];
            record[12] = dataRecord.values[6];
            record[13] = dataRecord.values[7];
            record[14] = dataRecord.values[8];
            record[15] = dataRecord.values[9];
            record[16] = dataRecord.values[12];
            record[5] = dataRecord.values[10] * GameState.battleScene.getPriceRate() / 100;
        } else if (this.isKindTenOrEleven()) {
            // Task records use fixed icon values 5 and 24, or 26 when the task is finished.
            record[0] = itemId;
            record[1] = 5;
            record[2] = 24;
            if (AttrTable.isFinished(AttrTable.getTaskState(itemId))) {
                record[2] = 26;
            }
            record[3] = AttrTable.getTaskField(itemId, 0);
            record[4] = AttrTable.getTaskField(itemId, 1);
            record[5] = AttrTable.getTaskField(itemId, 8);
            record[6] = AttrTable.getTaskField(itemId, 17);
        } else {
            unequipped = ItemTable.getItem(itemId);
            dataRecord.load(unequipped);
            record[0] = itemId;
            record[1] = dataRecord.values[1];
            record[2] = dataRecord.values[2];
            record[3] = dataRecord.values[18];
            record[4] = dataRecord.values[19];
            // Items take their price from field 17, or field 16 on panel 3, multiplied for refined
            // items before the price rate is applied.
            int c = dataRecord.values[17];
            if (this.isKindThreeFlag()) {
                c = dataRecord.values[16];
            }
            if (Player.isRefined(itemId)) {
                c *= Player.getRefineMultiplier(ItemTable.getItemField(itemId, 14));
            }
            if (PanelScreen.forceFlag) {
                record[5] = c * GameState.battleScene.getPriceRate() / 100;
            } else {
                record[5] = c * GameState.battleScene.getPriceRate() / 100;
            }
        }
        return record;
    }

    /**
     * Ignores a null sprite and creates the cursor layer if needed, so callers can pass a failed
     * load safely.
     */
    private void setCursorSprite(SpriteImage sprite) {
        if (sprite == null) {
            return;
        }
        if (this.cursor == null) {
            this.cursor = new TileLayer();
        }
        this.cursor.setSprite(sprite);
    }

    /**
     * Plays the icon animation on the single shared cursor layer, which callers then move and
     * paint once for each cell or row.
     */
    private void setIcon(int row, int col) {
        if (this.cursor != null) {
            this.cursor.playAnimation(row, col, true);
        }
    }
}
