/*
 * Shows a scrollable grid of skills taken from the player's task progress and lets the player move
 * a selection over it, bind a hotkey, spend skill points and open a details popup. onShow copies
 * the id and kind grids and classifies every id into a state from 0 to 3. layout turns the screen
 * bounds into title and grid positions, and paint draws the visible rows, the selected skill's
 * name, the point total, the cursor and a scrollbar. handleEvent either moves the selection or
 * runs a command on the selected skill. refreshStates recomputes the state grid after a point is
 * spent, or on the next paint when the static refreshPending flag is set; paint and handleEvent
 * both index the grids that onShow fills, so onShow must run first.
 */
package com.dorverel.app;

import engine.Frame;
import engine.Graphics2;
import engine.Sprite;

/**
 * Every row of skillIds, skillStates and skillKinds has the same length, so one (row, col) pair
 * addresses all three grids. Rows can differ in length, and ids that are zero or negative mark
 * empty cells.
 */
public final class SkillTreePanel extends BaseScreen {
    /**
     * The selected column and row are absolute indexes into the grids, not screen positions. They
     * are reset to 0 by reset.
     */
    private int selectedCol;
    private int selectedRow;
    /**
     * Index of the first grid row that paint draws. The up and down handlers move it by one row
     * whenever the selection would leave the window of visibleRows rows.
     */
    private int scrollRow;
    private int[][] skillIds = null;
    /**
     * Holds one state per skill: 3 when the skill is available and complete, 2 when it is
     * available but not complete, 1 when it can be unlocked, and 0 otherwise. Only 0 counts as
     * locked.
     */
    private int[][] skillStates = null;
    /**
     * For each cell, selects which connector lines paint draws out of it: 1 draws a horizontal
     * line, 2 a vertical line, 3 both, and any other value none.
     */
    private int[][] skillKinds = null;
    private int rowCount;
    /**
     * The smaller of rowCount and the number of rows that fit in the layout height.
     */
    private int visibleRows;
    /**
     * The widest row's column count. layout uses it to centre the grid horizontally.
     */
    private int maxColCount;
    private int gridX;
    private int gridY;
    private int titleX;
    private int titleY;
    /**
     * The flag is static, so a refresh requested while one panel is shown is picked up by
     * whichever instance paints next. handleEvent sets it after opening the feature reached
     * through key 166.
     */
    private static boolean refreshPending;

    /**
     * Builds the grids only while skillIds is null, meaning on the first show or after reset, and
     * only when progress exists. Later shows keep the cached states and only redo the layout.
     */
    public final void onShow() {
        super.onShow();
        TaskProgress progress = (TaskProgress) Game.player.getTaskProgress();
        if (this.skillIds == null && progress != null) {
            this.skillIds = progress.getSkillIds();
            this.skillKinds = progress.getSkillKinds();

            this.rowCount = this.skillIds.length;
            this.skillStates = new int[this.rowCount][];

            for (int row = 0; row < this.rowCount; row++) {
                int colCount = this.skillIds[row].length;
                // Keeps a running maximum. For example, row lengths 3, 5 and 4 leave maxColCount
                // at 5.
                this.maxColCount = this.maxColCount > colCount ? this.maxColCount : colCount;
                this.skillStates[row] = new int[colCount];

                for (int col = 0; col < colCount; col++) {
                    int skillId = this.skillIds[row][col];
                    // Same classification as refreshStates: availability is tested first, so an
                    // available skill gets state 2 or 3 even if canUnlock would also return true.
                    if (progress.isAvailable(skillId)) {
                        if (progress.isComplete(skillId)) {
                            setState(row, col, 3);
                        } else {
                            setState(row, col, 2);
                        }
                    } else if (progress.canUnlock(skillId)) {
                        setState(row, col, 1);
                    } else {
                        setState(row, col, 0);
                    }
                }
            }
        }

        layout(2);
    }

    /**
     * Nulling skillIds makes the next onShow reload the grids from the task progress. Selection
     * and scroll go back to the top-left cell.
     */
    public final void reset() {
        super.reset();

        this.selectedRow = this.selectedCol = 0;
        this.scrollRow = 0;
        if (this.skillIds != null) {
            this.skillIds = null;
        }
    }

    /**
     * Works out the usable height by subtracting the title, points, name and status bands from the
     * panel height, then derives how many 28-pixel rows fit and where the grid and the title
     * start.
     */
    public final void layout(int alignment) {
        super.layout(alignment);
        int statusBarHeight = 6;
        int pointsHeight = 16;
        int nameHeight = 30;
        int titleHeight = 31;
        int usableHeight = this.height - titleHeight - statusBarHeight - pointsHeight - nameHeight;
        // Shift binds looser than subtraction, so this is (width - 45) / 2. That centres the
        // 45-pixel title box: with a width of 176, the title box starts at left + 65.
        this.titleX = this.left + (this.width - 45 >> 1);
        this.titleY = this.top + titleHeight;
        int slotHeight = 18;
        int cellHeight = 28;
        // a trailing partial row still counts when a whole slot fits into it
        int rowsVisible = usableHeight / cellHeight + usableHeight % cellHeight / slotHeight;

        this.visibleRows = rowsVisible > this.rowCount ? this.rowCount : rowsVisible;
        int slotWidth = 18;
        int cellWidth = 28;
        // The last column needs no trailing gap, so the gap is removed once. Four columns give 4 ×
        // 28 − 10 = 102 pixels, and a width of 176 then puts gridX at left + 37.
        int gridWidth = this.maxColCount * cellWidth - (cellWidth - slotWidth);
        this.gridX = this.left + (this.width - gridWidth >> 1);
        this.gridY = this.titleY + pointsHeight + statusBarHeight;
    }

    /**
     * Draws the title box, the visible rows, the description bar, the cursor and, when needed, the
     * scrollbar. It assumes onShow has already filled the grids.
     */
    public final void paint() {
        super.paint();
        // Clearing the flag after refreshing means a pending request triggers exactly one
        // refreshStates call.
        if (refreshPending) {
            refreshStates();
            refreshPending = false;
        }

        int bgColor = 7500402;
        Graphics2.setColor(bgColor);
        int titleWidth = 45;
        int titleHeight = 16;
        int titleOffset = 2;
        int titleShift = 1;
        Graphics2.drawRect(this.titleX - titleOffset, this.titleY - titleShift, titleWidth, titleHeight);
        Game.textPainter.drawText(Graphics2.canvas, "技能树", this.titleX, this.titleY, 20);

        for (int row = 0; row < this.visibleRows; row++) {
            int rowX = this.gridX;
            // Screen rows count from scrollRow, so grid row scrollRow + row is drawn at gridY +
            // row × 28.
            int rowY = this.gridY + row * 28;
            int colCount = this.skillIds[this.scrollRow + row].length;

            for (int col = 0; col < colCount; col++) {
                int cellX = rowX + col * 28;
                int cellY = rowY;
                short[] skillData = Progress.getSkillData(this.skillIds[this.scrollRow + row][col]);
                int state = this.skillStates[this.scrollRow + row][col];

                // Lines start at the slot centre (9 pixels into the 18-pixel slot) and are 28
                // pixels long, so they reach the centre of the neighbour to the right or below.
                // They are drawn before the slot so the slot covers their start.
                int lineX = cellX + 9;
                int lineY = cellY + 9;
                Graphics2.setColor(16777215);
                int lineStyle = this.skillKinds[this.scrollRow + row][col];
                int lineThickness = 2;
                int lineLength = 28;

                switch (lineStyle) {
                    case 1:
                        Graphics2.fillRect(lineX, lineY, lineLength, lineThickness);
                        break;
                    case 2:
                        Graphics2.fillRect(lineX, lineY, lineThickness, lineLength);
                        break;
                    case 3:
                        Graphics2.fillRect(lineX, lineY, 28, 2);
                        Graphics2.fillRect(lineX, lineY, 2, 28);
                }

                // Only positive ids get a slot, icon and level. Empty cells still show the
                // connector lines chosen by skillKinds, which lets lines pass through gaps in the
                // tree.
                if (this.skillIds[this.scrollRow + row][col] > 0) {
                    drawSlotBase(cellX, cellY);
                    Game.textPainter.setTextColor(0);
                    Frame iconFrame = ResourceCache.getFrame(skillData[5]);
                    short iconFlag = skillData[6];
                    // The sprite is created on first use and then re-pointed at each icon in turn.
                    // If creation fails, icons are skipped but the rest of the cell is still
                    // drawn.
                    if (iconSprite == null) {
                        iconSprite = Sprite.create();
                    }

                    if (iconSprite != null) {
                        iconSprite.setFrame(iconFrame);
                        iconSprite.setPosition(cellX + 2, cellY + 2);
                        iconSprite.setFlags(iconFlag);
                        iconSprite.update();
                        iconSprite.draw();
                    }

                    // Draws the first byte of getLevelInfo, the value the other handlers treat as
                    // the current level, to the right of the icon.
                    drawNumber(cellX + 19, cellY + 11, Game.player.getTaskProgress().getLevelInfo(this.skillIds[this.scrollRow + row][col])[0], 5, 1);

                    // Only state 0 gets the extra overlay over the slot, so unlockable, learnt and
                    // completed skills look alike here.
                    if (isLocked(state)) {
                        Graphics2.drawImage(Graphics2.canvas, cellX + 1, cellY + 1, 18, 18);
                    }
                }
            }
        }

        // The bottom bar always describes the selected cell, wherever the grid is scrolled.
        short[] selectedSkill = Progress.getSkillData(this.skillIds[this.selectedRow][this.selectedCol]);
        int descY = this.top + this.height - 30;
        int descHeight = 12;
        int descBoxHeight = 16;
        int descPadding = 10;
        int descLabelInset = 1;
        Graphics2.setColor(0);
        Graphics2.fillRect(this.left + 8, descY - 12, this.width - 16, descBoxHeight);
        Graphics2.setColor(7500402);
        Graphics2.drawRect(this.left + 8, descY - 12, this.width - 16, descBoxHeight);
        Game.textPainter.setTextColor(3);
        // The point total comes from index 22 of the stat block, but it is shown as 0 whenever the
        // player reports points as hidden.
        int availablePoints = Game.player.getTaskProgress().getStatBlock()[22];
        if (Game.player.isPointsHidden()) {
            availablePoints = 0;
        }

        Game.textPainter.drawText(Graphics2.canvas, "技能点：" + availablePoints, this.left + descPadding, descY - descHeight + descLabelInset, 20);
        Game.textPainter.setTextColor(0);
        // Index 7 of the skill data is the text id of the skill name. If no data is found, -1 is
        // used, and the placeholder text below is drawn over the same right-aligned spot.
        short descId = -1;
        if (selectedSkill != null) {
            descId = selectedSkill[7];
        }

        Game.textPainter.drawText(Graphics2.canvas, TextTable.getText(descId), this.left + this.width - descPadding, descY - descHeight + descLabelInset, 24);
        if (descId < 0) {
            Game.textPainter.drawText(Graphics2.canvas, "pls set name", this.left + this.width - descPadding, descY - descHeight + descLabelInset, 24);
        }

        // The cursor is drawn only while focusMode is 2. Its row is converted to a screen row by
        // subtracting scrollRow.
        if (this.focusMode == 2 && this.selectedRow >= 0 && this.selectedCol >= 0) {
            Graphics2.setColor(16711680);
            drawCursor(this.gridX + this.selectedCol * 28, this.gridY + (this.selectedRow - this.scrollRow) * 28);
        }

        if (this.rowCount > this.visibleRows) {
            int scrollX = this.left + this.width - 5 - 3;
            int scrollY = this.gridY;
            int scrollWidth = 3;
            // Equals visibleRows × 28 − 10, the span from the top of the first slot to the bottom
            // of the last. Four rows give 72 + 30 = 102 pixels.
            int scrollHeight = this.visibleRows * 18 + (this.visibleRows - 1) * 10;
            drawScrollbar(scrollX, scrollY, scrollWidth, scrollHeight, this.selectedRow, this.visibleRows, this.rowCount);
        }
    }

    /**
     * Message type 2 moves the selection or confirms it, and type 3 runs a command chosen by
     * data[0]. Every path returns true, so every message reaches this panel is reported as
     * handled.
     */
    public final boolean handleEvent(Message message) {
        int[] data = message.getData();
        int cursorRow = 0;
        int cursorCol = 0;

        switch (message.getType()) {
            case 2: {
                int rowCount = this.rowCount;
                int[][] ids = this.skillIds;
                // The column count is taken from the row selected before any move. The right-move
                // branch uses it as its bound.
                int colCount = this.skillIds[this.selectedRow].length;
                int type = data[1];

                // Moves the selection up one row, stopping at row 0. It scrolls up when the
                // selection rises above the first visible row.
                if ((type & 0x102) != 0) {
                    if (this.selectedRow > 0) {
                        this.selectedRow -= 1;
                    }

                    if (this.selectedRow - this.scrollRow < 0) {
                        this.scrollRow -= 1;
                    }

                    // After a vertical move, if the kept column holds a negative id in the new
                    // row, the selection jumps to the first positive id in that row. If none
                    // exists, the column is left unchanged.
                    if (ids[this.selectedRow][this.selectedCol] < 0) {
                        int rowColCount = ids[this.selectedRow].length;

                        for (cursorCol = 0; cursorCol < rowColCount; cursorCol++) {
                            if (ids[this.selectedRow][cursorCol] > 0) {
                                this.selectedCol = cursorCol;
                                break;
                            }
                        }
                    }
                } else if ((type & 0x4004) != 0) {
                    // Moves the selection down one row, stopping at the last row. It scrolls when
                    // the selection passes the last visible row, keeping selectedRow − scrollRow
                    // below visibleRows.
                    if (this.selectedRow < rowCount - 1) {
                        this.selectedRow += 1;
                    }

                    if (this.selectedRow - this.scrollRow >= this.visibleRows) {
                        this.scrollRow += 1;
                    }

                    if (ids[this.selectedRow][this.selectedCol] < 0) {
                        int rowColCount2 = ids[this.selectedRow].length;

                        for (cursorCol = 0; cursorCol < rowColCount2; cursorCol++) {
                            if (ids[this.selectedRow][cursorCol] > 0) {
                                this.selectedCol = cursorCol;
                                break;
                            }
                        }
                    }
                } else if ((type & 0x408) != 0) {
                    // Moves left one column, then keeps stepping left past negative ids. A zero id
                    // ends the scan, and the move only takes effect if it lands on a positive id.
                    // For the row [5, -1, -1, 7] with column 3 selected, the scan visits 2, 1 and
                    // then 0, and selects column 0.
                    int col = this.selectedCol;
                    if (col > 0) {
                        col--;
                    }

                    int id = ids[this.selectedRow][col];

                    while (id < 0 && col > 0) {
                        col--;
                        id = ids[this.selectedRow][col];
                    }

                    if (id > 0) {
                        this.selectedCol = col;
                    }
                } else if ((type & 0x1010) != 0) {
                    // The mirror of the left move, bounded by colCount − 1. If the scan reaches
                    // the end of the row without finding a positive id, the selection stays where
                    // it was.
                    int col = this.selectedCol;
                    if (col < colCount - 1) {
                        col++;
                    }

                    int id = ids[this.selectedRow][col];

                    while (id < 0 && col < colCount - 1) {
                        col++;
                        id = ids[this.selectedRow][col];
                    }

                    if (id > 0) {
                        this.selectedCol = col;
                    }
                } else if ((type & 0x40820) != 0) {
                    int state = this.skillStates[this.selectedRow][this.selectedCol];
                    int skillId = this.skillIds[this.selectedRow][this.selectedCol];

                    switch (state) {
                        case 0:
                            StringBuffer sb = new StringBuffer();
                            sb.append("未激活技能:").append(skillId);
                            Player player = Game.hero;
                            Game.openMenu(56, player.menu);
                            return true;
                        case 1:
                        case 3:
                            StringBuffer sb2 = new StringBuffer();
                            sb2.append("已经达到最高等级技能:").append(skillId);
                        case 2:
                            StringBuffer sb3 = new StringBuffer();
                            sb3.append("选中技能:").append(skillId);
                            Player player2 = Game.hero;
                            Game.openMenu(51, player2.menu);
                            return true;
                        default:
                            return true;
                    }
                }
                break;
            }
            case 3: {
                // data[0] picks the command. All four commands act on the currently selected cell.
                int key = data[0];
                int state = this.skillStates[this.selectedRow][this.selectedCol];
                int[][] ids = this.skillIds;
                int skillId = ids[this.selectedRow][this.selectedCol];

                // Hotkey binding. It does nothing for a locked skill and refuses a passive skill,
                // one whose data[0] is 2. Otherwise the skill is bound to slot 2 of the skill bar,
                // but only once its level is above 0.
                if (key == 113) {
                    if (!isLocked(state)) {
                        TaskProgress taskProgress = (TaskProgress) Game.player.getTaskProgress();
                        short[] skillData = Progress.getSkillData(skillId);
                        if (skillData[0] == 2) {
                            String msg = "被动技能无法设置热键！";
                            Game.showMessage("被动技能无法设置热键！", 1000);
                            int halfWidth = Graphics2.screenWidth() >> 1;
                            int halfHeight = Graphics2.screenHeight() >> 1;
                            // Every refusal in this method shows a one-second message and then an
                            // alert centred on the screen. The halving shifts compute the screen
                            // centre.
                            Game.showAlertAt(halfWidth, halfHeight, 33);
                            break;
                        }

                        int level = taskProgress.getLevelInfo(skillId)[0];
                        if (level > 0) {
                            int id = ids[this.selectedRow][this.selectedCol];
                            Game.skillBar.assignKey(id, 2);
                            break;
                        }

                        String msg = "请先学习该技能！";
                        Game.showMessage("请先学习该技能！", 1000);
                        int halfWidth = Graphics2.screenWidth() >> 1;
                        int halfHeight = Graphics2.screenHeight() >> 1;
                        Game.showAlertAt(halfWidth, halfHeight, 33);
                        break;
                    }
                } else if (key == 114) {
                    String msg;
                    if (!isLocked(state)) {
                        boolean maxed = state == 3;
                        if (!maxed) {
                            int featureId = 8;
                            if (FeatureGate.isEnabled(8)) {
                                TaskProgress taskProgress = (TaskProgress) Game.player.getTaskProgress();
                                int level = taskProgress.getLevelInfo(skillId)[0];
                                // With bonusLevel 2, a skill at level 7 hits the cap here and
                                // addSkillPoint is never called.
                                if (level >= 5 + Game.bonusLevel) {
                                    if (Game.premium) {
                                        Game.openFeature(8);
                                        break;
                                    }

                                    String msg2 = "此技能等级已满，无法继续加点！";
                                    Game.showMessage("此技能等级已满，无法继续加点！", 1000);
                                    int halfWidth2 = Graphics2.screenWidth() >> 1;
                                    int halfHeight2 = Graphics2.screenHeight() >> 1;
                                    Game.showAlertAt(halfWidth2, halfHeight2, 33);
                                    break;
                                }
                            }

                            // On success the states are recomputed at once, because the extra
                            // level can make this skill complete or make dependent skills
                            // unlockable. On failure, premium players may be sent to feature 5 if
                            // that feature is on.
                            if (Game.player.addSkillPoint(skillId)) {
                                msg = "加点成功！";
                                refreshStates();
                            } else {
                                msg = "技能点数不够！";
                                int featureId2 = 5;
                                if (FeatureGate.isEnabled(5) && Game.premium) {
                                    Game.openFeature(5);
                                }
                            }
                        } else {
                            msg = "此技能等级已满，无法继续加点！";
                        }
                    } else {
                        msg = "此技能还未激活！";
                    }

                    Game.showMessage(msg, 1000);
                    int halfWidth = Graphics2.screenWidth() >> 1;
                    int halfHeight = Graphics2.screenHeight() >> 1;
                    Game.showAlertAt(halfWidth, halfHeight, 33);
                    break;
                } else if (key == 115) {
                    int selectedId = ids[this.selectedRow][this.selectedCol];
                    int baseId = selectedId;
                    int infoId = selectedId;
                    short[] skillData = Progress.getSkillData(selectedId);
                    String name = TextTable.getText(skillData[7]);
                    String desc = TextTable.getText(skillData[8]);
                    int cost = skillData[10];
                    int activeType = skillData[0];

                    TaskProgress taskProgress = (TaskProgress) Game.player.getTaskProgress();
                    byte[] levelInfo = taskProgress.getLevelInfo(infoId);
                    int level = levelInfo[0];
                    int maxLevel = levelInfo[1];
                    int featureId = 8;
                    // When feature 8 is on and points are shown, any maximum above 5 becomes 5 +
                    // bonusLevel, and the result is capped at 10. For example, a maximum of 8 with
                    // bonusLevel 7 becomes 12 and is then capped to 10.
                    if (FeatureGate.isEnabled(8) && !Game.player.isPointsHidden()) {
                        if (maxLevel > 5) {
                            maxLevel = 5 + Game.bonusLevel;
                        }

                        if (maxLevel > 10) {
                            maxLevel = 10;
                        }
                    }

                    int nextLevel = level + 1;
                    // Only skills with a positive base cost show a cost, and the shown cost grows
                    // by 20 per current level. A base of 30 at level 3 shows 90.
                    if (cost > 0) {
                        cost += level * 20;
                    }

                    short[] info = SkillInfo.getInfo(infoId);
                    short requiredType = info[0];
                    short requiredLevel = info[1];
                    short pre1Id = info[3];
                    short pre1Level = info[4];
                    short pre2Id = info[5];
                    short pre2Level = info[6];
                    short pre3Id = info[7];
                    short pre3Level = info[8];
                    String typeName = "";
                    int[] stats = taskProgress.getStats();
                    int playerType = stats[20];
                    // Applies only when the skill needs a specific class other than type 0 and the
                    // player's class differs. The player's class then decides, case by case,
                    // whether the required class gets the same marker prefix that later wraps
                    // unmet requirement values.
                    if (requiredType != -1 && playerType != requiredType && requiredType != 0) {
                        switch (playerType) {
                            case 0:
                                typeName = "\\1";
                                break;
                            case 1:
                                typeName = "\\1";
                                break;
                            case 5:
                                if (requiredType != 1) {
                                    typeName = "\\1";
                                }
                                break;
                            case 9:
                                if (requiredType != 1 && requiredType != 5) {
                                    typeName = "\\1";
                                }
                                break;
                            case 17:
                                if (requiredType != 1 && requiredType != 5 && requiredType != 9) {
                                    typeName = "\\1";
                                }
                                break;
                            case 33:
                                if (requiredType != 1 && requiredType != 5 && requiredType != 9) {
                                    typeName = "\\1";
                                }
                                break;
                            case 65:
                                if (requiredType != 1 && requiredType != 5 && requiredType != 9) {
                                    typeName = "\\1";
                                }
                        }
                    }

                    String jobName = "";
                    // Maps the required class code to its display name. Any code not listed,
                    // including -1, falls to the default label.
                    switch (requiredType) {
                        case 0:
                            jobName = "" + typeName + "初心者";
                            break;
                        case 1:
                            jobName = "" + typeName + "战士";
                            break;
                        case 2:
                            jobName = "" + typeName + "法师";
                            break;
                        case 5:
                            jobName = "" + typeName + "怒战士";
                            break;
                        case 9:
                            jobName = "" + typeName + "狂战士";
                            break;
                        case 17:
                            jobName = "" + typeName + "冰魔剑士";
                            break;
                        case 33:
                            jobName = "" + typeName + "火魔勇士";
                            break;
                        case 65:
                            jobName = "" + typeName + "混沌骑士";
                            break;
                        case 129:
                            jobName = "" + typeName + "狂魔斗士";
                            break;
                        case 257:
                            jobName = "" + typeName + "狂战士";
                            break;
                        case 513:
                            jobName = "" + typeName + "魔战士";
                            break;
                        case 1026:
                            jobName = "" + typeName + "寒冰魔导";
                            break;
                        case 2050:
                            jobName = "" + typeName + "火焰魔导";
                            break;
                        default:
                            jobName = "" + typeName + "任意";
                    }

                    String[] skillDescs = Progress.getSkillDescs(infoId);
                    String currentDesc = "";
                    String nextLevelDesc = "";
                    // Texts are indexed by level: the current text is skillDescs[level] and the
                    // next is skillDescs[level + 1], so at level 2 entries 2 and 3 are used. Each
                    // is formatted only when it will be shown below.
                    if (skillDescs != null) {
                        if (level > 0) {
                            currentDesc = taskProgress.formatText(new int[24], skillDescs[level + 1 - 1], skillDescs);
                        }

                        if (level < maxLevel) {
                            nextLevelDesc = taskProgress.formatText(new int[24], skillDescs[level + 1], skillDescs);
                        }
                    }

                    StringBuffer info2 = new StringBuffer();
                    info2.append(name);
                    info2.append("\n");
                    String levelStr = "" + "Lv：" + level;
                    levelStr = levelStr + "/" + maxLevel;
                    info2.append(levelStr);
                    info2.append("\n");
                    if (cost > 0) {
                        String costStr = "" + "耗蓝：" + cost;
                        info2.append(costStr);
                        info2.append("\n");
                    }

                    String typeLabel;
                    if (activeType == 2) {
                        typeLabel = "被动";
                    } else {
                        typeLabel = "主动";
                    }

                    String typeStr = "" + "类型：" + typeLabel;
                    info2.append(typeStr);
                    info2.append("\n");
                    typeStr = "" + "职业：" + jobName + "\\0";
                    info2.append(typeStr);
                    info2.append("\n");
                    int playerLevel = Game.player.getLevel();
                    // The required level is wrapped in the marker pair only when it is above the
                    // player's level, and shown plain otherwise.
                    if (requiredLevel > playerLevel) {
                        String reqStr = "" + "需求等级：\\1" + requiredLevel + "\\0";
                        info2.append(reqStr);
                    } else {
                        String reqStr = "" + "需求等级：" + requiredLevel;
                        info2.append(reqStr);
                    }

                    info2.append("\n");
                    info2.append("前置技能：");
                    short[] preSkillData = null;
                    // Each prerequisite with a positive id adds a line with its name and required
                    // level. The level is wrapped in the marker pair while the player's level in
                    // that skill is below it.
                    if (pre1Id > 0) {
                        info2.append("\n");
                        preSkillData = Progress.getSkillData(pre1Id);
                        String skillName = TextTable.getText(preSkillData[7]);
                        byte[] preLevelInfo = taskProgress.getLevelInfo(pre1Id);
                        if (pre1Level > preLevelInfo[0]) {
                            info2.append("" + skillName + "(Lv:" + "\\1" + pre1Level + "\\0)");
                        } else {
                            info2.append("" + skillName + "(Lv:" + pre1Level + ")");
                        }
                    }

                    if (pre2Id > 0) {
                        info2.append("\n");
                        preSkillData = Progress.getSkillData(pre2Id);
                        String skillName = TextTable.getText(preSkillData[7]);
                        byte[] preLevelInfo = taskProgress.getLevelInfo(pre2Id);
                        if (pre2Level > preLevelInfo[0]) {
                            info2.append("" + skillName + "(Lv:" + "\\1" + pre2Level + "\\0)");
                        } else {
                            info2.append("" + skillName + "(Lv:" + pre2Level + ")");
                        }
                    }

                    if (pre3Id > 0) {
                        info2.append("\n");
                        preSkillData = Progress.getSkillData(pre3Id);
                        String skillName = TextTable.getText(preSkillData[7]);
                        byte[] preLevelInfo = taskProgress.getLevelInfo(pre3Id);
                        if (pre3Level > preLevelInfo[0]) {
                            info2.append("" + skillName + "(Lv:" + "\\1" + pre3Level + "\\0)");
                        } else {
                            info2.append("" + skillName + "(Lv:" + pre3Level + ")");
                        }
                    }

                    // preSkillData is set only by the prerequisite blocks, so it is still null
                    // exactly when all three ids are zero or negative. In that case the
                    // placeholder entry is appended.
                    if (preSkillData == null) {
                        info2.append("无");
                    }

                    info2.append("\n");
                    info2.append("" + "描述：" + desc);
                    info2.append("\n");
                    if (level > 0) {
                        info2.append(currentDesc);
                        info2.append("\n");
                    }

                    // The next-level line and its text are left out once the level reaches the
                    // maximum computed above.
                    if (level < maxLevel) {
                        info2.append("" + "下一等级：" + nextLevel);
                        info2.append("\n");
                        info2.append(nextLevelDesc);
                    }

                    String info3 = info2.toString();
                    Game.showInfo(info3);
                    break;
                } else if (key == 166) {
                    int featureId = 8;
                    if (FeatureGate.isEnabled(8)) {
                        if (Game.premium) {
                            Game.openFeature(8);
                            refreshPending = true;
                            break;
                        }

                        String msg = "此功能尚未开放！";
                        Game.showMessage("此功能尚未开放！", 1000);
                        int halfWidth = Graphics2.screenWidth() >> 1;
                        int halfHeight = Graphics2.screenHeight() >> 1;
                        Game.showAlertAt(halfWidth, halfHeight, 33);
                        break;
                    }

                    Game.player.openSkillTree();
                }
            }
        }

        return true;
    }

    /**
     * Only state 0 counts as locked. State 1 (unlockable) still passes the hotkey and point
     * checks.
     */
    private static boolean isLocked(int state) {
        return state == 0;
    }

    private void setState(int row, int col, int state) {
        this.skillStates[row][col] = state;
    }

    /**
     * Applies the onShow classification again to the existing grids without reloading them from
     * progress, so skillIds must already be filled. States are overwritten in place.
     */
    private void refreshStates() {
        int rowCount = this.rowCount;
        TaskProgress taskProgress = (TaskProgress) Game.player.getTaskProgress();
        int[][] ids = this.skillIds;

        for (int row = 0; row < rowCount; row++) {
            int colCount = ids[row].length;

            for (int col = 0; col < colCount; col++) {
                int skillId = this.skillIds[row][col];
                if (taskProgress.isAvailable(skillId)) {
                    if (taskProgress.isComplete(skillId)) {
                        setState(row, col, 3);
                    } else {
                        setState(row, col, 2);
                    }
                } else if (taskProgress.canUnlock(skillId)) {
                    setState(row, col, 1);
                } else {
                    setState(row, col, 0);
                }
            }
        }
    }
}
