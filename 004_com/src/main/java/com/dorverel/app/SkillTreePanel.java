/*
 * Shows the player's skill grid as a scrollable panel of icons joined by connector lines, with a
 * cursor, a status bar for skill points and the selected skill's name, and handlers for moving the
 * cursor, assigning hotkeys, spending points, showing details and resetting. loadSkills must run
 * before paint or handleEvent. It fetches the id grid from the player, loads the connector table
 * once per player, gives each cell a state (0 unavailable, 1 learnable, 2 learned, 3 learned and
 * active) and then lays out. layout turns the panel size into the visible row count and grid
 * origin that paint and the scroll logic share. reset clears the selection and drops the grid so
 * the next load rebuilds it.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.Image;
import engine.IniReader;
import engine.SpriteRenderer;
import java.util.Hashtable;

/**
 * Overrides the PanelBase hooks loadSkills, reset, layout, paint and handleEvent. The three int
 * grids below are indexed [row][col], and paint expects skillStates and skillMarks to cover every
 * cell of skillIds.
 */
public final class SkillTreePanel extends PanelBase {

    /**
     * Row height used to count visible rows; SLOT_SIZE - 10 (18) is the smallest leftover height
     * that still counts as one more row.
     */
    private static final int SLOT_SIZE = 28;
    /**
     * Distance between cell origins in both directions; layout and the scrollbar treat it as 18 px
     * of content plus a 10 px gap.
     */
    private static final int CELL_SIZE = 28;
    private static final int MARGIN = 6;

    /**
     * Number of rows in skillIds, set by loadSkills.
     */
    private int rowCount;
    /**
     * selRow and selCol index the whole grid, not the visible window; paint subtracts scrollRow to
     * place the cursor.
     */
    private int selRow;
    private int selCol;
    /**
     * First grid row drawn; paint reads rows scrollRow to scrollRow + visibleRows - 1, so the key
     * handler moves it to keep selRow inside that window.
     */
    private int scrollRow;
    private int visibleRows;

    /**
     * Positive ids are drawn as skills; up and down snap away from negative cells, and left and
     * right skip over them; a zero cell is not drawn and stops horizontal moves.
     */
    private int[][] skillIds = null;
    private int[][] skillStates = null;
    /**
     * Connector code per cell: 1 draws a line to the right neighbour, 2 a line to the cell below,
     * 3 both. It refers to the player's lineCache arrays.
     */
    private int[][] skillMarks = null;
    /**
     * Widest row seen. loadSkills only raises it, and nothing here lowers it.
     */
    private int maxCols;

    /**
     * Origins computed in layout and read by paint.
     */
    private int gridX;
    private int gridY;
    private int titleX;
    private int titleY;
    

    /**
     * Rebuilds the grid only while skillIds is null, which is after construction or reset; later
     * calls only redo the layout.
     */
    public final void loadSkills() {
        super.loadSkills();
        PlayerData p = (PlayerData) GameMain.playerHolder.get();
        if (skillIds == null && p != null) {
            int[][] ids = skillIds = p.getSkillGrid();
            // The parsed table is stored on the player, so the file is read once per player object
            // and reused after reset.
            if (p.lineCache == null) {
                String iniFile = "/panelstline.ini";
                // Flag bit value 2 selects the alternate line file.
                if ((p.flags & 2) != 0) {
                    iniFile = "/panelstline1.ini";
                }
                Hashtable iniData = IniReader.read(iniFile, 0, 0, "panelSTLine", "UTF-8");
                // The loop reads keys 0 to size - 1, so the table's keys must run consecutively
                // from 0.
                int numGroups = iniData.size();
                p.lineCache = new int[numGroups][];
                for (int i = 0; i < numGroups; i++) {
                    int[] groupData = (int[]) iniData.get(new Integer(i));
                    // Each entry is a count followed by that many codes, e.g. {3, 1, 0, 2} gives
                    // lineCache[i] = {1, 0, 2}; a count of 0 or less leaves that row null.
                    int len = groupData[0];
                    if (len > 0) {
                        p.lineCache[i] = new int[len];
                        System.arraycopy(groupData, 1, p.lineCache[i], 0, len);
                    }
                }
            }
            // Assigned by reference, so skillMarks and the player's cache are the same arrays.
            skillMarks = p.lineCache;
            rowCount = ids.length;
            skillStates = new int[rowCount][];
            // Learned beats learnable, and learned and active beats learned; refreshStates repeats
            // these rules.
            for (int r = 0; r < rowCount; r++) {
                int cols = ids[r].length;
                maxCols = maxCols > cols ? maxCols : cols;
                skillStates[r] = new int[cols];
                for (int c = 0; c < cols; c++) {
                    int skillId = ids[r][c];
                    if (p.isLearned(skillId)) {
                        if (p.isActive(skillId)) {
                            setState(r, c, 3);
                        } else {
                            setState(r, c, 2);
                        }
                    } else if (p.canLearn(skillId) || GameMain.cheatMode) {
                        setState(r, c, 1);
                    } else {
                        setState(r, c, 0);
                    }
                }
            }
        }
        // Runs on every call, so a repeated loadSkills still re-lays out the panel.
        layout(2);
    }

    /**
     * Both branches return false, so the lock frame in paint and the not-activated message in
     * handleEvent are not reached through this check.
     */
    private static boolean isLocked(int flag) {
        if (flag == 0) {
            return false;
        } else {
            return false;
        }
    }

    public final void reset() {
        super.reset();
        selCol = 0;
        selRow = 0;
        scrollRow = 0;
        // Nulling the grid makes the next loadSkills fetch ids and rebuild states; the connector
        // table stays cached on the player.
        if (skillIds != null) {
            skillIds = null;
        }
    }

    public final void layout(int mode) {
        super.layout(mode);
        // Space left for rows after the 31 px title offset, the margin, the 16 px title box and
        // the 30 px status area, i.e. panelH - 83.
        int listHeight = panelH - 31 - MARGIN - 16 - 30;
        titleX = panelX + ((panelW - 45) >> 1);
        titleY = panelY + 31;
        // Whole rows plus one more if at least 18 px remain: panelH 220 gives 137 / 28 = 4 with 25
        // left, 25 / 18 = 1, so 5 rows; panelH 200 gives 117, which is 4 rows with 5 left, so 4.
        visibleRows = (listHeight / SLOT_SIZE) + (listHeight % SLOT_SIZE / (SLOT_SIZE - 10));
        // Capping at rowCount keeps paint from reading past the last grid row when the panel is
        // taller than the tree.
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }
        // Centres the widest row, whose width drops the trailing 10 px gap: maxCols 4 gives 102
        // px, and with panelW 176 gridX = panelX + 37.
        gridX = panelX + ((panelW - (maxCols * CELL_SIZE - 10)) >> 1);
        gridY = titleY + 16 + MARGIN;
    }

    public final void paint() {
        super.paint();
        Graphics2.setColor(7500402);
        Graphics2.drawRect(titleX - 2, titleY - 1, 45, 16);
        GameMain.textRenderer.drawString(Graphics2.canvas, "技能树", titleX, titleY, 20);

        // Needs loadSkills to have filled skillIds, skillStates and skillMarks.
        int visible = visibleRows;
        int[][] grid = skillIds;
        Graphics2.setAlpha(-1358954496);
        for (int row = 0; row < visible; row++) {
            // Rows may differ in length, so the column count is taken per row.
            int cols = grid[scrollRow + row].length;
            for (int col = 0; col < cols; col++) {
                int sx = gridX + col * CELL_SIZE;
                int sy = gridY + row * CELL_SIZE;
                int skillId = grid[scrollRow + row][col];
                short[] skillInfo = SkillData.info(skillId);
                int state = skillStates[scrollRow + row][col];

                // The line starts 9 px into the cell and is 28 px long, one cell pitch, so it ends
                // at the same point in the right or lower neighbour; it is drawn before the icon,
                // which covers its start.
                int lx = sx + 9;
                int ly = sy + 9;
                Graphics2.setColor(0xFFFFFF);
                switch (skillMarks[scrollRow + row][col]) {
                    case 1:
                        Graphics2.fillRect(lx, ly, 28, 2);
                        break;
                    case 2:
                        Graphics2.fillRect(lx, ly, 2, 28);
                        break;
                    case 3:
                        Graphics2.fillRect(lx, ly, 28, 2);
                        Graphics2.fillRect(lx, ly, 2, 28);
                        break;
                }
                // Cells with id 0 or less show only their connector lines.
                if (skillId > 0) {
                    drawSlotBg(sx, sy);
                    GameMain.textRenderer.setFont(0);
                    Image icon = ImageCache.get(skillInfo[5]);
                    short frame = skillInfo[6];
                    // The renderer is created once and reused; if create returns null the icon is
                    // skipped but the slot and level number still draw.
                    if (renderer == null) {
                        renderer = SpriteRenderer.create();
                    }
                    if (renderer != null) {
                        renderer.setImage(icon);
                        renderer.setPosition(sx + 2, sy + 2);
                        renderer.setFrame(frame);
                        renderer.update();
                        renderer.draw();
                    }
                    // Index 0 of getLevels is the current level, drawn over the right part of the
                    // slot.
                    int level = GameMain.playerHolder.get().getLevels(skillId)[0];
                    drawNumber(sx + 19, sy + 11, level, 5, 1);
                    if (isLocked(state)) {
                        Graphics2.drawFrame(Graphics2.canvas, sx + 1, sy + 1, 18, 18);
                    }
                }
            }
        }

        // SkillData.info may return null here; the name lookup below then falls back to nameId -1.
        short[] selInfo = SkillData.info(skillIds[selRow][selCol]);
        Graphics2.setColor(0);
        // The status bar sits 42 px above the panel's bottom edge and spans the panel width minus
        // 16 px.
        Graphics2.fillRect(panelX + MARGIN + 2, panelY + panelH - 30 - 12, panelW - 16, 16);
        Graphics2.setColor(7500402);
        Graphics2.drawRect(panelX + MARGIN + 2, panelY + panelH - 30 - 12, panelW - 16, 16);
        GameMain.textRenderer.setFont(3);
        GameMain.textRenderer.drawString(Graphics2.canvas, "技能点：" + GameMain.playerHolder.get().getStats()[21], panelX + MARGIN + 4, panelY + panelH - 30 - 12 + 1, 20);
        GameMain.textRenderer.setFont(0);
        short nameId = -1;
        if (selInfo != null) {
            nameId = selInfo[7];
        }
        GameMain.textRenderer.drawString(Graphics2.canvas, TextUtil.text(nameId), panelX + panelW - MARGIN - 4, panelY + panelH - 30 - 12 + 1, 24);
        // A negative name id draws a placeholder text at the same spot as the name.
        if (nameId < 0) {
            GameMain.textRenderer.drawString(Graphics2.canvas, "pls set name", panelX + panelW - MARGIN - 4, panelY + panelH - 30 - 12 + 1, 24);
        }

        // The cursor is shown only while focusState is 2, offset by scrollRow into the visible
        // window.
        if (focusState == 2 && selRow >= 0 && selCol >= 0) {
            Graphics2.setColor(0xFF0000);
            drawCursor(gridX + selCol * CELL_SIZE, gridY + (selRow - scrollRow) * CELL_SIZE);
        }
        int total = rowCount;
        if (total > visibleRows) {
            // Bar height is visibleRows * 18 + (visibleRows - 1) * 10, e.g. 4 rows give 102 px,
            // the drawn grid height without the last gap; selRow is passed as the position.
            drawScrollbar(panelX + panelW - 5 - 3, gridY, 3, visibleRows * (CELL_SIZE - 10) + (visibleRows - 1) * 10, selRow, visibleRows, total);
        }
    }

    /**
     * Every path returns true. Type 2 events carry a key mask in args[1], and type 3 events carry
     * an action code in args[0].
     */
    public final boolean handleEvent(GameEvent evt) {
        int[] args = evt.getArgs();
        int rows = rowCount;
        int[][] ids = skillIds;

        switch (evt.getType()) {
            case 2:
                int keys = args[1];
                // Taken from the current row before any move; only the right-move branch uses it.
                int cols = ids[selRow].length;
                if ((keys & 0x102) != 0) {
                    if (selRow > 0) {
                        selRow--;
                    }
                    // selRow only drops by one and was at or above scrollRow, so scrollRow moves
                    // back by at most one and stays at or above 0.
                    if (selRow - scrollRow < 0) {
                        scrollRow--;
                    }
                    // If the new row holds a negative id in the same column, the cursor jumps to
                    // that row's first positive cell, or stays if none is positive; zero cells are
                    // left as they are.
                    int sv = ids[selRow][selCol];
                    if (sv < 0) {
                        int rowLen = ids[selRow].length;
                        for (int c = 0; c < rowLen; c++) {
                            if (ids[selRow][c] > 0) {
                                selCol = c;
                                break;
                            }
                        }
                    }
                } else if ((keys & 0x4004) != 0) {
                    if (selRow < rows - 1) {
                        selRow++;
                    }
                    // Mirrors the up case: when selRow passes the bottom of the window the window
                    // moves down one row.
                    if (selRow - scrollRow >= visibleRows) {
                        scrollRow++;
                    }
                    int sv = ids[selRow][selCol];
                    if (sv < 0) {
                        int rowLen = ids[selRow].length;
                        for (int c = 0; c < rowLen; c++) {
                            if (ids[selRow][c] > 0) {
                                selCol = c;
                                break;
                            }
                        }
                    }
                } else if ((keys & 0x408) != 0) {
                    // Steps left over negative ids and moves only if it lands on a positive one:
                    // row {5, -1, -1, 8} with selCol 3 walks 2, 1, 0 and selects column 0; a zero
                    // cell stops the walk without moving.
                    int nc = selCol;
                    if (nc > 0) {
                        nc--;
                    }
                    int val = ids[selRow][nc];
                    while (val < 0 && nc > 0) {
                        nc--;
                        val = ids[selRow][nc];
                    }
                    if (val > 0) {
                        selCol = nc;
                    }
                } else if ((keys & 0x1010) != 0) {
                    // Same walk to the right, bounded by the last column of the current row.
                    int nc = selCol;
                    if (nc < cols - 1) {
                        nc++;
                    }
                    int val = ids[selRow][nc];
                    while (val < 0 && nc < cols - 1) {
                        nc++;
                        val = ids[selRow][nc];
                    }
                    if (val > 0) {
                        selCol = nc;
                    }
                } else if ((keys & 0x40820) != 0) {
                    int state = skillStates[selRow][selCol];
                    int skillId = ids[selRow][selCol];
                    // State 0 opens dialog 56; states 1 and 3 fall through into case 2, so all
                    // three open dialog 51.
                    switch (state) {
                        case 0:
                            new StringBuffer().append("未激活技能:").append(skillId);
                            GameMain.openDialog(56, GameMain.dialog.ownerId);
                            return true;
                        case 1:
                        case 3:
                            new StringBuffer().append("已经达到最高等级技能:").append(skillId);
                        case 2:
                            new StringBuffer().append("选中技能:").append(skillId);
                            GameMain.openDialog(51, GameMain.dialog.ownerId);
                            return true;
                    }
                    return true;
                }
                break;
            case 3:
                // Collects the text for the shared toast at the end of action 114; checks that
                // exit early show their own toast instead.
                Object msg = null;
                int action = args[0];
                int state = skillStates[selRow][selCol];
                int skillId = ids[selRow][selCol];
                if (action == 113) {
                    if (!isLocked(state)) {
                        PlayerData player = (PlayerData) GameMain.playerHolder.get();
                        short[] info = SkillData.info(skillId);
                        // Skills of kind 2 are passive and are refused a hotkey; any other kind is
                        // passed to assignHotkey.
                        if (info[0] == 2) {
                            msg = "被动技能无法设置热键！";
                            GameMain.showToast("被动技能无法设置热键！", 1000);
                            GameMain.showTip(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                            break;
                        }
                        int level = player.getLevels(skillId)[0];
                        if (level > 0) {
                        }
                        GameMain.hotkeys.assignHotkey(ids[selRow][selCol], 2);
                    }
                    break;
                }
                if (action == 114) {
                    if (!isLocked(state)) {
                        // Checks run in order: already at max (state 3), level cap, required
                        // character level, then learn; the first failing check shows its message
                        // and stops.
                        if (state == 3) {
                            msg = "此技能等级已满，无法继续加点！";
                            GameMain.showToast("此技能等级已满，无法继续加点！", 1000);
                            GameMain.showTip(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                            break;
                        }
                        PlayerData player = (PlayerData) GameMain.playerHolder.get();
                        byte[] levels = player.getLevels(skillId);
                        byte level = levels[0];
                        byte maxLevel = levels[1];
                        short[] info = SkillInfo.get(skillId);
                        int pLevel = GameMain.playerHolder.getLevel();
                        short reqLevel = info[1];
                        // With feature gate 9 open the cap is 10 plus the bonus, e.g. bonus 2
                        // blocks adding a point at level 12.
                        if (FeatureGate.isOpen(9) && (level >= 10 + GameMain.skillBonus)) {
                            msg = "当前技能已达上限等级\\2" + level + "\\0，每次洗点增加上限1点，该技能最高上限为\\2" + maxLevel + "\\0。";
                            GameMain.showToast("当前技能已达上限等级\\2" + level + "\\0，每次洗点增加上限1点，该技能最高上限为\\2" + maxLevel + "\\0。", 1000);
                            GameMain.showTip(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                            break;
                        }
                        if (reqLevel > pLevel) {
                            msg = "当前等级\\2" + pLevel + "\\0，学习该技能要求等级\\2" + reqLevel + "\\0。";
                            GameMain.showToast("当前等级\\2" + pLevel + "\\0，学习该技能要求等级\\2" + reqLevel + "\\0。", 1000);
                            GameMain.showTip(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                            break;
                        }
                        // On success refreshStates recomputes every cell, not only the one just
                        // raised.
                        if (GameMain.playerHolder.learn(skillId)) {
                            msg = "加点成功！";
                            refreshStates();
                        } else {
                            msg = "技能点数不够！";
                        }
                    } else {
                        msg = "此技能还未激活！";
                    }
                    // Shows the success, not-enough-points or not-activated text; the earlier
                    // checks already showed theirs and broke out before here.
                    GameMain.showToast((String) msg, 1000);
                    GameMain.showTip(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                    break;
                }
                if (action == 115) {
                    int id = ids[selRow][selCol];
                    // From SkillData.info, index 0 is the kind, 7 the name text id, 8 the
                    // description text id and 10 the base MP cost.
                    short[] info = SkillData.info(id);
                    String name = TextUtil.text(info[7]);
                    String desc = TextUtil.text(info[8]);
                    int mpCost = info[10];
                    short kind = info[0];
                    SkillData player = (PlayerData) GameMain.playerHolder.get();
                    byte[] levels = player.getLevels(id);
                    byte level = levels[0];
                    int maxLevel = levels[1];
                    // Caps the shown maximum while the gate is open and the player is not
                    // uncapped: a stored max of 15 with bonus 1 shows 11; a stored max of 10 or
                    // less is kept.
                    if (FeatureGate.isOpen(9) && !GameMain.playerHolder.isUncapped() && maxLevel > 10) {
                        maxLevel = 10 + GameMain.skillBonus;
                    }
                    int nextLevel = level + 1;
                    // Cost grows 20 per current level when there is a base cost, e.g. base 30 at
                    // level 3 gives 90; zero-cost skills omit the line.
                    if (mpCost > 0) {
                        mpCost += level * 20;
                    }
                    // From SkillInfo.get, index 0 is the job, 1 the required level, and 3 to 8
                    // hold three prerequisite id and level pairs.
                    short[] req = SkillInfo.get(id);
                    short job = req[0];
                    short reqLevel = req[1];
                    short pre1 = req[3];
                    short pre1Lv = req[4];
                    short pre2 = req[5];
                    short pre2Lv = req[6];
                    short pre3 = req[7];
                    short pre3Lv = req[8];
                    // "\\1" marks the job in warning colour when it does not match the player's
                    String jobColor = "";
                    int playerJob = player.attrs[19];
                    // Jobs -1, 1 and 2 are never marked, nor is a job equal to the player's
                    // attrs[19]; -1 matches no case below and is shown as the default name.
                    if (job != -1 && playerJob != job && job != 1 && job != 2) {
                        jobColor = "\\1";
                    }
                    String jobName;
                    switch (job) {
                        case 0:
                            jobName = jobColor + "初心者";
                            break;
                        case 1:
                            jobName = jobColor + "战士";
                            break;
                        case 2:
                            jobName = jobColor + "法师";
                            break;
                        case 5:
                            jobName = jobColor + "怒战士";
                            break;
                        case 9:
                            jobName = jobColor + "狂战士";
                            break;
                        case 17:
                            jobName = jobColor + "冰魔剑士";
                            break;
                        case 33:
                            jobName = jobColor + "火魔勇士";
                            break;
                        case 65:
                            jobName = jobColor + "混沌骑士";
                            break;
                        case 129:
                            jobName = jobColor + "狂魔斗士";
                            break;
                        case 257:
                            jobName = jobColor + "狂战士";
                            break;
                        case 513:
                            jobName = jobColor + "魔战士";
                            break;
                        case 1026:
                            jobName = jobColor + "寒冰魔导";
                            break;
                        case 2050:
                            jobName = jobColor + "火焰魔导";
                            break;
                        default:
                            jobName = jobColor + "任意";
                            break;
                    }
                    // Level texts are indexed by level; texts[level + 1] is read only while level
                    // is below the possibly capped maximum.
                    String[] texts = SkillData.levelTexts(id);
                    String curText = "";
                    String nextText = "";
                    if (texts != null) {
                        if (level > 0) {
                            // Each call gets a fresh int[23].
                            curText = player.formatLevelText(new int[23], texts[level], texts);
                        }
                        if (level < maxLevel) {
                            nextText = player.formatLevelText(new int[23], texts[level + 1], texts);
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(name);
                    buffer.append("\n");
                    buffer.append("Lv：" + level + "/" + maxLevel);
                    buffer.append("\n");
                    if (mpCost > 0) {
                        buffer.append("耗蓝：" + mpCost);
                        buffer.append("\n");
                    }
                    String kindName;
                    if (kind == 2) {
                        kindName = "被动";
                    } else {
                        kindName = "主动";
                    }
                    buffer.append("类型：" + kindName);
                    buffer.append("\n");
                    buffer.append("职业：" + jobName + "\\0");
                    buffer.append("\n");
                    // The required level is wrapped in the same \\1 ... \\0 markers when it is
                    // above the player's level.
                    if (reqLevel > GameMain.playerHolder.getLevel()) {
                        buffer.append("需求等级：\\1" + reqLevel + "\\0");
                    } else {
                        buffer.append("需求等级：" + reqLevel);
                    }
                    buffer.append("\n");
                    buffer.append("前置技能：");
                    // preInfo records whether any prerequisite was written; if all three ids are 0
                    // or less it stays null and the none marker is appended.
                    short[] preInfo = null;
                    if (pre1 > 0) {
                        buffer.append("\n");
                        String preName = TextUtil.text((preInfo = SkillData.info(pre1))[7]);
                        // A prerequisite is marked when the player's current level in it is below
                        // the level required.
                        if (pre1Lv > player.getLevels(pre1)[0]) {
                            buffer.append(preName + "(Lv:" + "\\1" + pre1Lv + "\\0)");
                        } else {
                            buffer.append(preName + "(Lv:" + pre1Lv + ")");
                        }
                    }
                    if (pre2 > 0) {
                        buffer.append("\n");
                        String preName = TextUtil.text((preInfo = SkillData.info(pre2))[7]);
                        if (pre2Lv > player.getLevels(pre2)[0]) {
                            buffer.append(preName + "(Lv:" + "\\1" + pre2Lv + "\\0)");
                        } else {
                            buffer.append(preName + "(Lv:" + pre2Lv + ")");
                        }
                    }
                    if (pre3 > 0) {
                        buffer.append("\n");
                        String preName = TextUtil.text((preInfo = SkillData.info(pre3))[7]);
                        if (pre3Lv > player.getLevels(pre3)[0]) {
                            buffer.append(preName + "(Lv:" + "\\1" + pre3Lv + "\\0)");
                        } else {
                            buffer.append(preName + "(Lv:" + pre3Lv + ")");
                        }
                    }
                    if (preInfo == null) {
                        buffer.append("无");
                    }
                    buffer.append("\n");
                    buffer.append("描述：" + desc);
                    buffer.append("\n");
                    // Current-level text appears only once the skill is learned; the next-level
                    // block only while the level is below the shown maximum.
                    if (level > 0) {
                        buffer.append(curText);
                        buffer.append("\n");
                    }
                    if (level < maxLevel) {
                        buffer.append("下一等级：" + nextLevel);
                        buffer.append("\n");
                        buffer.append(nextText);
                    }
                    GameMain.showInfo(buffer.toString());
                    break;
                }
                if (action == 166) {
                    // With gate 9 open this either shows the not-open toast or opens feature 9;
                    // resetSkills runs only when the gate is closed.
                    if (FeatureGate.isOpen(9)) {
                        if (!GameMain.featureOpen) {
                            msg = "此功能尚未开放！";
                            GameMain.showToast("此功能尚未开放！", 1000);
                            GameMain.showTip(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                            break;
                        } else {
                            GameMain.openFeature(9);
                            break;
                        }
                    }
                    GameMain.playerHolder.resetSkills();
                }
        }
        return true;
    }

    private void setState(int row, int col, int state) {
        skillStates[row][col] = state;
    }

    /**
     * Applies the same state rules as loadSkills to the existing grid, leaving ids, connectors,
     * selection and scroll unchanged; requires a loaded grid.
     */
    private void refreshStates() {
        int rows = rowCount;
        PlayerData player = (PlayerData) GameMain.playerHolder.get();
        int[][] ids = skillIds;
        for (int r = 0; r < rows; r++) {
            int cols = ids[r].length;
            for (int c = 0; c < cols; c++) {
                int skillId = ids[r][c];
                if (player.isLearned(skillId)) {
                    if (player.isActive(skillId)) {
                        setState(r, c, 3);
                    } else {
                        setState(r, c, 2);
                    }
                } else if (player.canLearn(skillId) || GameMain.cheatMode) {
                    setState(r, c, 1);
                } else {
                    setState(r, c, 0);
                }
            }
        }
    }
}
