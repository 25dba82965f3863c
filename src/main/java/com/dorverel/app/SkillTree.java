/*
 * Shows the hero's skills as a scrollable grid of icons and handles moving a selection through it,
 * spending points on a skill, starting key setup for it and opening a detail popup. show() builds
 * the id, link and state grids from the hero's stats, and enterTab() works out the layout from the
 * panel size. draw() paints the visible rows and a bottom bar with the point count and the
 * selected skill's name, and accept() turns key and command messages into selection moves or
 * actions. skillStates caches a 0 to 3 class per cell; refreshStates() recomputes it after a point
 * is spent, or on the next draw once the static needsRefresh flag is set. back() drops the id grid
 * so the next show() rebuilds it.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;

public final class SkillTree
extends MainMenuScreen {
    /**
     * Index of the top row currently on screen; selectedRow is an absolute row index, so the
     * on-screen row is selectedRow - firstRow.
     */
    private int firstRow;
    private int selectedRow;
    private int selectedCol;
    /**
     * Ragged grid of skill ids, one array per row; a cell with id <= 0 draws no icon, and the key
     * handlers skip cells whose id is negative.
     */
    private int[][] skillIds = null;
    /**
     * Same shape as skillIds; 0 means locked, 1 means requirements met, 2 means progress exists
     * but is not complete, 3 means complete, as assigned in show() and refreshStates().
     */
    private int[][] skillStates = null;
    /**
     * Connector code per cell, read in draw(): 1, 2 or 3 pick which lines are drawn from the cell;
     * any other value draws none.
     */
    private int[][] skillLinks = null;
    private int rowCount;
    private int visibleRows;
    /**
     * Widest row length seen while building, used to centre the grid horizontally.
     */
    private int maxCols;
    private int gridX;
    private int gridY;
    private int titleX;
    private int titleY;
    /**
     * Static so it is shared by every instance; set by command 166 after the external menu opens,
     * and cleared by draw() once the states are recomputed.
     */
    private static boolean needsRefresh;

    @Override
    public final void show() {
        // The grids are built only while skillIds is null, which holds on first use and after
        // back(); otherwise the cached grids and states are reused as they are.
        super.show();
        QuestStatus heroData = (QuestStatus)GameContext.hero.getStats();
        if (this.skillIds == null && heroData != null) {
            this.skillIds = heroData.getPanelRows();
            this.skillLinks = heroData.getPanelLineRows();
            this.rowCount = this.skillIds.length;
            this.skillStates = new int[this.rowCount][];
            int i = 0;
            while (i < this.rowCount) {
                int length = this.skillIds[i].length;
                // Running maximum of row lengths; e.g. rows of length 3, 5 and 4 leave maxCols at
                // 5.
                this.maxCols = this.maxCols > length ? this.maxCols : length;
                this.skillStates[i] = new int[length];
                int j = 0;
                while (j < length) {
                    int id = this.skillIds[i][j];
                    // Progress is checked before requirements, so a skill with progress is always
                    // 2 or 3 even if meetsRequirements would now return false.
                    if (heroData.hasProgress(id)) {
                        if (heroData.isComplete(id)) {
                            this.setState(i, j, 3);
                        } else {
                            this.setState(i, j, 2);
                        }
                    } else if (heroData.meetsRequirements(id)) {
                        this.setState(i, j, 1);
                    } else {
                        this.setState(i, j, 0);
                    }
                    ++j;
                }
                ++i;
            }
        }
        // Layout always comes from tab 2 here and has to run after the grids are built, since it
        // reads rowCount and maxCols.
        this.enterTab(2);
    }

    @Override
    public final void back() {
        super.back();
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.firstRow = 0;
        // Only skillIds is cleared; the other grids are replaced on the next show() because its
        // build step is gated on this field alone.
        if (this.skillIds != null) {
            this.skillIds = null;
        }
    }

    @Override
    public final void enterTab(int tab) {
        super.enterTab(tab);
        // Height left for rows after the title, gaps and the bottom bar (83 pixels in total); e.g.
        // a 200-pixel panel leaves 117.
        int gridHeight = this.height - 31 - 6 - 16 - 30;
        // Centres the 45-pixel title box: a width of 176 gives left + 65.
        this.titleX = this.left + (this.width - 45 >> 1);
        this.titleY = this.top + 31;
        int fitRows;
        // Each full row costs 28 pixels (an 18-pixel cell plus a 10-pixel gap), and a leftover of
        // at least 18 still fits one last row without its gap: 117 gives 4 + 5/18 = 4 rows, while
        // 131 gives 4 + 19/18 = 5. The result is capped at rowCount.
        if ((fitRows = gridHeight / 28 + gridHeight % 28 / 18) > this.rowCount) {
            this.visibleRows = this.rowCount;
        } else {
            this.visibleRows = fitRows;
        }
        // Grid width is maxCols * 28 - 10 because the last column needs no trailing gap; with 5
        // columns and width 176 that is 130, so the grid starts 23 pixels in.
        this.gridX = this.left + (this.width - (this.maxCols * 28 - 10) >> 1);
        this.gridY = this.titleY + 16 + 6;
    }

    @Override
    public final void draw() {
        super.draw();
        // Recomputes states here because command 166 only raises the flag before opening an
        // external menu; the recompute waits for the next frame.
        if (needsRefresh) {
            this.refreshStates();
            needsRefresh = false;
        }
        GameEngine.setDrawColor(7500402);
        GameEngine.drawRect(this.titleX - 2, this.titleY - 1, 45, 16);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u6280\u80fd\u6811", this.titleX, this.titleY, 20);
        int shownRows = this.visibleRows;
        int[][] skillIds = this.skillIds;
        int row = 0;
        // Draws only the rows firstRow to firstRow + visibleRows - 1, so scrolling is handled
        // entirely by firstRow.
        while (row < shownRows) {
            int length = skillIds[this.firstRow + row].length;
            int col = 0;
            while (col < length) {
                int cellX;
                int cellY;
                // Lines start at the cell's centre (offset 9 in an 18-pixel cell) and span 28
                // pixels, which reaches the centre of the next cell to the right or below.
                int lineX = (cellX = this.gridX + col * 28) + 9;
                int lineY = (cellY = this.gridY + row * 28) + 9;
                short[] skillData = PlayerStats.getSkillData(skillIds[this.firstRow + row][col]);
                int state = this.skillStates[this.firstRow + row][col];
                GameEngine.setDrawColor(16777215);
                // connector lines: 1 = to the right, 2 = downwards, 3 = both
                switch (this.skillLinks[this.firstRow + row][col]) {
                    case 1: {
                        GameEngine.fillScreenRect(lineX, lineY, 28, 2);
                        break;
                    }
                    case 2: {
                        GameEngine.fillScreenRect(lineX, lineY, 2, 28);
                        break;
                    }
                    case 3: {
                        GameEngine.fillScreenRect(lineX, lineY, 28, 2);
                        GameEngine.fillScreenRect(lineX, lineY, 2, 28);
                        break;
                    }
                }
                // Cells whose id is not positive show only their connector lines, which lets empty
                // slots carry links between real skills.
                if (skillIds[this.firstRow + row][col] > 0) {
                    MainMenuScreen.sendTap(cellX, cellY);
                    GameContext.uiFont.setColorIndex(0);
                    // Entries 5 and 6 of the skill data pick the icon sprite and its animation
                    // frame; one shared itemView sprite is reused for every cell, created lazily
                    // on first use.
                    Sprite2 icon = SpriteCache.getSprite(skillData[5]);
                    short frame = skillData[6];
                    if (MainMenuScreen.itemView == null) {
                        MainMenuScreen.itemView = Sprite.create();
                    }
                    if (MainMenuScreen.itemView != null) {
                        MainMenuScreen.itemView.setDefinition(icon);
                        MainMenuScreen.itemView.setPosition(cellX + 2, cellY + 2);
                        MainMenuScreen.itemView.setAnimation(frame);
                        MainMenuScreen.itemView.update();
                        MainMenuScreen.itemView.paint();
                    }
                    // Prints the hero's current level for the skill (entry 0 of its state record)
                    // at the cell's lower right.
                    MainMenuScreen.drawNumber(cellX + 19, cellY + 11, GameContext.hero.getStats().getSkillState(skillIds[this.firstRow + row][col])[0], 5, 1);
                    // Only state 0 counts as locked, so requirement-met but unlearned skills
                    // (state 1) draw without the overlay.
                    if (SkillTree.isLocked(state)) {
                        GameEngine.fillTiled(GameEngine.currentGraphics, cellX + 1, cellY + 1, 18, 18);
                    }
                }
                ++col;
            }
            ++row;
        }
        // The bottom bar describes the selected cell and indexes skillIds by absolute selectedRow,
        // so it is valid even when that row has scrolled off.
        short[] skillData = PlayerStats.getSkillData(skillIds[this.selectedRow][this.selectedCol]);
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(this.left + 8, this.top + this.height - 30 - 12, this.width - 16, 16);
        GameEngine.setDrawColor(7500402);
        GameEngine.drawRect(this.left + 8, this.top + this.height - 30 - 12, this.width - 16, 16);
        GameContext.uiFont.setColorIndex(3);
        // The point count is entry 22 of the base stats, but it is shown as 0 while the hero is in
        // auto-fight.
        int points = GameContext.hero.getStats().getBaseStats()[22];
        if (GameContext.hero.isAutoFight()) {
            points = 0;
        }
        GameContext.uiFont.drawString(GameEngine.currentGraphics, new StringBuffer().append("技能点：").append(points).toString(), this.left + 10, this.top + this.height - 30 - 12 + 1, 20);
        GameContext.uiFont.setColorIndex(0);
        short nameId = -1;
        if (skillData != null) {
            nameId = skillData[7];
        }
        // The name is drawn from the right margin (x at left + width - 10, anchor 24 rather than
        // the 20 used for the points label); when the cell has no skill data, nameId stays -1, and
        // the extra placeholder text is drawn in the same spot.
        GameContext.uiFont.drawString(GameEngine.currentGraphics, TextCache.getText(nameId), this.left + this.width - 10, this.top + this.height - 30 - 12 + 1, 24);
        if (nameId < 0) {
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "pls set name", this.left + this.width - 10, this.top + this.height - 30 - 12 + 1, 24);
        }
        // The selection frame is drawn only when the inherited moveFlag is 2, at the selected
        // cell's on-screen row.
        if (this.moveFlag == 2 && this.selectedRow >= 0 && this.selectedCol >= 0) {
            GameEngine.setDrawColor(16711680);
            MainMenuScreen.sendHold(this.gridX + this.selectedCol * 28, this.gridY + (this.selectedRow - this.firstRow) * 28);
        }
        int totalRows;
        // A progress bar appears only when not every row fits; its height covers the visible cells
        // and gaps, e.g. 4 rows give 4 * 18 + 3 * 10 = 102 pixels.
        if ((totalRows = this.rowCount) > this.visibleRows) {
            MainMenuScreen.drawProgressBar(this.left + this.width - 5 - 3, this.gridY, 3, this.visibleRows * 18 + (this.visibleRows - 1) * 10, this.selectedRow, this.visibleRows, totalRows);
        }
    }

    @Override
    public final boolean accept(MessageDispatcher messageDispatcher) {
        int[] args;
        args = messageDispatcher.getArgs();
        switch (messageDispatcher.getType()) {
            // Type 2 messages carry key bits in args[1]; the masks are tested in order and only
            // the first match acts, because each branch breaks.
            case 2: {
                int totalRows = this.rowCount;
                int[][] ids = this.skillIds;
                int rowLength = this.skillIds[this.selectedRow].length;
                int keys = args[1];
                // Moves the selection up a row and scrolls up when it would leave the top;
                // firstRow falls by one, which is enough because the selection moves one row at a
                // time.
                if ((keys & 258) != 0) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                    }
                    if (this.selectedRow - this.firstRow < 0) {
                        --this.firstRow;
                    }
                    // If the cell under the kept column has a negative id, the selection jumps to
                    // the first column of the new row whose id is positive; when there is none,
                    // the column stays as it was.
                    if (ids[this.selectedRow][this.selectedCol] < 0) {
                        int length = this.skillIds[this.selectedRow].length;
                        int col = 0;
                        while (col < length) {
                            if (ids[this.selectedRow][col] > 0) {
                                this.selectedCol = col;
                                break;
                            }
                            ++col;
                        }
                    }
                    break;
                }
                // Moving down mirrors moving up: it stops at the last row and scrolls once the
                // selection reaches visibleRows below firstRow.
                if ((keys & 16388) != 0) {
                    if (this.selectedRow < totalRows - 1) {
                        ++this.selectedRow;
                    }
                    if (this.selectedRow - this.firstRow >= this.visibleRows) {
                        ++this.firstRow;
                    }
                    if (ids[this.selectedRow][this.selectedCol] < 0) {
                        int length = this.skillIds[this.selectedRow].length;
                        int col = 0;
                        while (col < length) {
                            if (ids[this.selectedRow][col] > 0) {
                                this.selectedCol = col;
                                break;
                            }
                            ++col;
                        }
                    }
                    break;
                }
                // Moving left starts one column left (or stays at column 0) and walks further left
                // past negative ids. In row [5, -1, -1, 7], moving left from column 3 visits 2 and
                // 1 and stops on column 0 with id 5, which is selected. If the walk ends on a
                // non-positive id, the selection does not move.
                if ((keys & 1032) != 0) {
                    int start = this.selectedCol > 0 ? this.selectedCol - 1 : this.selectedCol;
                    int col = start;
                    int id = ids[this.selectedRow][start];
                    while (id < 0 && col > 0) {
                        id = ids[this.selectedRow][--col];
                    }
                    if (id > 0) {
                        this.selectedCol = col;
                    }
                    break;
                }
                if ((keys & 4112) != 0) {
                    // Moving right is the mirror case, bounded by the length of the selected row;
                    // moving right from the last column re-tests the current cell and changes
                    // nothing.
                    int start = this.selectedCol < rowLength - 1 ? this.selectedCol + 1 : this.selectedCol;
                    int col = start;
                    int id = ids[this.selectedRow][start];
                    while (id < 0 && col < rowLength - 1) {
                        id = ids[this.selectedRow][++col];
                    }
                    if (id > 0) {
                        this.selectedCol = col;
                    }
                    break;
                }
                // Confirm key: a locked skill (state 0) shows toast 56 and returns at once, states
                // 1 to 3 fall through to toast 51, and any other state returns without a toast.
                if ((keys & 264224) != 0) {
                    int state = this.skillStates[this.selectedRow][this.selectedCol];
                    int id = ids[this.selectedRow][this.selectedCol];
                    switch (state) {
                        case 0: {
                            new StringBuffer().append("未激活技能:").append(id);
                            GameContext.showToast(56, GameContext.menuLayer.id);
                            return true;
                        }
                        case 1: 
                        case 3: {
                            new StringBuffer().append("已经达到最高等级技能:").append(id);
                            break;
                        }
                        case 2: {
                            break;
                        }
                        default: {
                            return true;
                        }
                    }
                    new StringBuffer().append("选中技能:").append(id);
                    GameContext.showToast(51, GameContext.menuLayer.id);
                    break;
                }
                break;
            }
            // Type 3 messages carry a command code in args[0]; each one acts on the currently
            // selected cell.
            case 3: {
                String message = null;
                int command = args[0];
                int state = this.skillStates[this.selectedRow][this.selectedCol];
                int skillId = this.skillIds[this.selectedRow][this.selectedCol];
                // Command 113 starts key setup for the skill. It is refused for locked cells and
                // for passive skills (entry 0 of the skill data equal to 2), and it needs a
                // learned level above 0 first.
                if (command == 113) {
                    if (!SkillTree.isLocked(state)) {
                        PlayerStats playerStats = (QuestStatus)GameContext.hero.getStats();
                        if (PlayerStats.getSkillData(skillId)[0] == 2) {
                            GameContext.showMessage(message = "\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u8bbe\u7f6e\u70ed\u952e\uff01", 1000);
                            GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                            break;
                        }
                        if (playerStats.getSkillState(skillId)[0] > 0) {
                            int hotkeySkill = this.skillIds[this.selectedRow][this.selectedCol];
                            GameContext.panelLayer.enterKeySetup(hotkeySkill, 2);
                            break;
                        }
                        GameContext.showMessage(message = "\u8bf7\u5148\u5b66\u4e60\u8be5\u6280\u80fd\uff01", 1000);
                        GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                        break;
                    }
                    break;
                }
                // Command 114 spends a point on the skill. Locked cells and state 3 only get a
                // message. When paid feature 8 is enabled, the level is capped at 5 + resetCount:
                // with resetCount 2, a skill at level 7 opens external menu 8 if featureOpen, or
                // else shows the max-level message.
                if (command == 114) {
                    if (!SkillTree.isLocked(state)) {
                        if (state != 3) {
                            if (BaseForm.isPayEnabled(8) && ((QuestStatus)GameContext.hero.getStats()).getSkillState(skillId)[0] >= 5 + GameContext.resetCount) {
                                if (GameContext.featureOpen) {
                                    GameContext.openExternalMenu(8);
                                    break;
                                }
                                GameContext.showMessage(message = "此技能等级已满，无法继续加点！", 1000);
                                GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                                break;
                            }
                            // Success depends on hero.useItem returning true; the states are then
                            // recomputed at once, because a new level can change the states of
                            // this and later skills.
                            if (GameContext.hero.useItem(skillId)) {
                                message = "加点成功！";
                                this.refreshStates();
                            } else {
                                message = "技能点数不够！";
                                // On failure the not-enough-points message is shown, and external
                                // menu 5 also opens only when paid feature 5 is enabled and
                                // featureOpen is set.
                                if (BaseForm.isPayEnabled(5) && GameContext.featureOpen) {
                                    GameContext.openExternalMenu(5);
                                }
                            }
                        } else {
                            message = "此技能等级已满，无法继续加点！";
                        }
                    } else {
                        message = "此技能还未激活！";
                    }
                    GameContext.showMessage(message, 1000);
                    GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                    break;
                }
                // Command 115 builds a multi-line text from the skill data, the tree table and the
                // hero's skill state, then shows it in a text popup.
                if (command == 115) {
                    int infoId = this.skillIds[this.selectedRow][this.selectedCol];
                    short[] skillData = PlayerStats.getSkillData(infoId);
                    String skillName = TextCache.getText(skillData[7]);
                    String description = TextCache.getText(skillData[8]);
                    int manaCost = skillData[10];
                    short skillType = skillData[0];
                    PlayerStats playerStats = (QuestStatus)GameContext.hero.getStats();
                    byte[] record = playerStats.getSkillState(infoId);
                    byte level = record[0];
                    int maxLevel = record[1];
                    // With paid feature 8 on and auto-fight off, a maximum above 5 becomes 5 +
                    // resetCount, then is capped at 10: a record maximum of 10 gives 8 when
                    // resetCount is 3, and 10 again when resetCount is 7.
                    if (BaseForm.isPayEnabled(8) && !GameContext.hero.isAutoFight()) {
                        if (maxLevel > 5) {
                            maxLevel = 5 + GameContext.resetCount;
                        }
                        if (maxLevel > 10) {
                            maxLevel = 10;
                        }
                    }
                    int nextLevel = level + 1;
                    // Mana cost grows by 20 per current level, and only for skills with a positive
                    // base cost: base 30 at level 2 gives 70.
                    if (manaCost > 0) {
                        manaCost += level * 20;
                    }
                    String jobName = "";
                    short[] treeData = SkillTreeTable.getTree(infoId);
                    short requiredJob = treeData[0];
                    short requiredLevel = treeData[1];
                    short prereq1 = treeData[3];
                    short prereq1Level = treeData[4];
                    short prereq2 = treeData[5];
                    short prereq2Level = treeData[6];
                    short prereq3 = treeData[7];
                    short prereq3Level = treeData[8];
                    StringBuffer stringBuffer;
                    // The hero's job is entry 20 of the total stats, compared against the required
                    // job from entry 0 of the tree row.
                    int heroJob = playerStats.getTotalStats()[20];
                    // mark the job red when the hero's job cannot use this skill
                    if (requiredJob != -1 && heroJob != requiredJob && requiredJob != 0) {
                        switch (heroJob) {
                            case 0: {
                                jobName = "\\1";
                                break;
                            }
                            case 1: {
                                jobName = "\\1";
                                break;
                            }
                            case 5: {
                                if (requiredJob != 1) {
                                    jobName = "\\1";
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                if (requiredJob != 1 && requiredJob != 5) {
                                    jobName = "\\1";
                                    break;
                                }
                                break;
                            }
                            case 17: {
                                if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                                    jobName = "\\1";
                                    break;
                                }
                                break;
                            }
                            case 33: {
                                if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                                    jobName = "\\1";
                                    break;
                                }
                                break;
                            }
                            case 65: {
                                if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                                    jobName = "\\1";
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // Appends the name of the required job after any prefix; -1 and any code not
                    // listed fall to the default name.
                    switch (requiredJob) {
                        case 0: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("初心者").toString();
                            break;
                        }
                        case 1: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("战士").toString();
                            break;
                        }
                        case 2: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("法师").toString();
                            break;
                        }
                        case 5: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("怒战士").toString();
                            break;
                        }
                        case 9: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("狂战士").toString();
                            break;
                        }
                        case 17: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("冰魔剑士").toString();
                            break;
                        }
                        case 33: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("火魔勇士").toString();
                            break;
                        }
                        case 65: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("混沌骑士").toString();
                            break;
                        }
                        case 129: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("狂魔斗士").toString();
                            break;
                        }
                        case 257: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("狂战士").toString();
                            break;
                        }
                        case 513: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("魔战士").toString();
                            break;
                        }
                        case 1026: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("寒冰魔导").toString();
                            break;
                        }
                        case 2050: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("火焰魔导").toString();
                            break;
                        }
                        default: {
                            stringBuffer = new StringBuffer().append(jobName);
                            jobName = new StringBuffer().append(stringBuffer).append("任意").toString();
                        }
                    }
                    String currentBonus = "";
                    String nextBonus = "";
                    String[] bonusTexts = PlayerStats.getSkillBonusText(infoId);
                    if (bonusTexts != null) {
                        // bonusTexts is indexed by level: the current text uses index level
                        // (nextLevel - 1), and the next-level text uses level + 1, read only while
                        // below the maximum.
                        if (level > 0) {
                            currentBonus = playerStats.applyBonusString(new int[24], bonusTexts[nextLevel - 1], bonusTexts);
                        }
                        if (level < maxLevel) {
                            nextBonus = playerStats.applyBonusString(new int[24], bonusTexts[nextLevel], bonusTexts);
                        }
                    }
                    stringBuffer = new StringBuffer();
                    stringBuffer.append(skillName);
                    stringBuffer.append("\n");
                    stringBuffer.append(new StringBuffer().append("Lv：").append(level).append("/").append(maxLevel).toString());
                    stringBuffer.append("\n");
                    if (manaCost > 0) {
                        stringBuffer.append(new StringBuffer().append("耗蓝：").append(manaCost).toString());
                        stringBuffer.append("\n");
                    }
                    String typeName = skillType == 2 ? "被动" : "主动";
                    stringBuffer.append(new StringBuffer().append("类型：").append(typeName).toString());
                    stringBuffer.append("\n");
                    // \0 is appended after the job name to end any \1 prefix set above.
                    stringBuffer.append(new StringBuffer().append("职业：").append(jobName).append("\\0").toString());
                    stringBuffer.append("\n");
                    // The required level gets the \1 marker only when it is above the hero's
                    // current level.
                    if (requiredLevel > GameContext.hero.getLevel()) {
                        stringBuffer.append(new StringBuffer().append("需求等级：\\1").append(requiredLevel).append("\\0").toString());
                    } else {
                        stringBuffer.append(new StringBuffer().append("需求等级：").append(requiredLevel).toString());
                    }
                    stringBuffer.append("\n");
                    stringBuffer.append("前置技能：");
                    short[] prereqData = null;
                    // Each of up to three prerequisites with a positive id gets its own line, and
                    // its level is wrapped in \1 and \0 when the hero's level in that skill is
                    // below it.
                    if (prereq1 > 0) {
                        stringBuffer.append("\n");
                        String prereqName = TextCache.getText((prereqData = PlayerStats.getSkillData(prereq1))[7]);
                        if (prereq1Level > playerStats.getSkillState(prereq1)[0]) {
                            stringBuffer.append(new StringBuffer().append(prereqName).append("(Lv:").append("\\1").append(prereq1Level).append("\\0)").toString());
                        } else {
                            stringBuffer.append(new StringBuffer().append(prereqName).append("(Lv:").append(prereq1Level).append(")").toString());
                        }
                    }
                    if (prereq2 > 0) {
                        stringBuffer.append("\n");
                        String prereqName = TextCache.getText((prereqData = PlayerStats.getSkillData(prereq2))[7]);
                        if (prereq2Level > playerStats.getSkillState(prereq2)[0]) {
                            stringBuffer.append(new StringBuffer().append(prereqName).append("(Lv:").append("\\1").append(prereq2Level).append("\\0)").toString());
                        } else {
                            stringBuffer.append(new StringBuffer().append(prereqName).append("(Lv:").append(prereq2Level).append(")").toString());
                        }
                    }
                    if (prereq3 > 0) {
                        stringBuffer.append("\n");
                        String prereqName = TextCache.getText((prereqData = PlayerStats.getSkillData(prereq3))[7]);
                        if (prereq3Level > playerStats.getSkillState(prereq3)[0]) {
                            stringBuffer.append(new StringBuffer().append(prereqName).append("(Lv:").append("\\1").append(prereq3Level).append("\\0)").toString());
                        } else {
                            stringBuffer.append(new StringBuffer().append(prereqName).append("(Lv:").append(prereq3Level).append(")").toString());
                        }
                    }
                    // prereqData is set only inside the prerequisite branches, so it stays null
                    // exactly when no prerequisite has a positive id, and the none text is
                    // appended instead.
                    if (prereqData == null) {
                        stringBuffer.append("无");
                    }
                    stringBuffer.append("\n");
                    stringBuffer.append(new StringBuffer().append("描述：").append(description).toString());
                    stringBuffer.append("\n");
                    // The current bonus appears only once the skill has been learned, and the
                    // next-level block appears only while below the (possibly capped) maximum.
                    if (level > 0) {
                        stringBuffer.append(currentBonus);
                        stringBuffer.append("\n");
                    }
                    if (level < maxLevel) {
                        stringBuffer.append(new StringBuffer().append("下一等级：").append(nextLevel).toString());
                        stringBuffer.append("\n");
                        stringBuffer.append(nextBonus);
                    }
                    message = stringBuffer.toString();
                    GameContext.showTextPopupInstance(message);
                    break;
                }
                // Command 166 either opens external menu 8 and marks the states for refresh on the
                // next draw, shows a not-open message, or, when paid feature 8 is disabled, calls
                // hero.onTick(). Any other command does nothing.
                if (command != 166) break;
                if (BaseForm.isPayEnabled(8)) {
                    if (GameContext.featureOpen) {
                        GameContext.openExternalMenu(8);
                        SkillTree.needsRefresh = true;
                        break;
                    }
                    GameContext.showMessage(message = "此功能尚未开放！", 1000);
                    GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                    break;
                }
                GameContext.hero.onTick();
            }
        }
        // Every message reaching this handler is reported as handled, including unknown types.
        return true;
    }

    private static boolean isLocked(int state) {
        if (state == 0) {
            return true;
        }
        return false;
    }

    private void setState(int row, int col, int state) {
        this.skillStates[row][col] = state;
    }

    /**
     * Uses the same classification as show() over the existing grid shape and overwrites every
     * cell's state; it depends on skillIds and skillStates having been built by show().
     */
    private void refreshStates() {
        int rows = this.rowCount;
        QuestStatus questStatus = (QuestStatus)GameContext.hero.getStats();
        int[][] ids = this.skillIds;
        int row = 0;
        while (row < rows) {
            int length = ids[row].length;
            int col = 0;
            while (col < length) {
                int id = ids[row][col];
                if (questStatus.hasProgress(id)) {
                    if (questStatus.isComplete(id)) {
                        this.setState(row, col, 3);
                    } else {
                        this.setState(row, col, 2);
                    }
                } else if (questStatus.meetsRequirements(id)) {
                    this.setState(row, col, 1);
                } else {
                    this.setState(row, col, 0);
                }
                ++col;
            }
            ++row;
        }
    }
}
