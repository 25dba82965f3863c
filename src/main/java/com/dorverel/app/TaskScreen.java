/*
 * Shows the task log as three stacked panels for main, side and hidden tasks. show copies
 * TaskManager's ordered task list into one int[8] row per task, split by type, and enterTab lays
 * out the panels for the screen size; draw then renders headers, visible rows, counters and a
 * scroll bar from that state. accept works in two modes: while selecting is false the up and down
 * keys move focus between panels, and once a confirm key enters a non-empty panel they move that
 * panel's cursor instead; setMoveFlag leaves that mode.
 */
package com.dorverel.app;

import app.game.GameEngine;

public final class TaskScreen extends MainMenuScreen {
    /**
     * Main panel rectangle and row count, set by enterTab; the height includes a 15-pixel header
     * row above the task rows.
     */
    private int mainPanelX;
    private int mainPanelY;
    private int mainPanelWidth;
    private int mainPanelHeight;
    private int mainVisibleRows;

    /**
     * Side panel layout, placed 4 pixels below the main panel.
     */
    private int branchPanelX;
    private int branchPanelY;
    private int branchPanelWidth;
    private int branchPanelHeight;
    private int branchVisibleRows;

    /**
     * Right edge for right-aligned status text, 12 pixels left of left + width.
     */
    private int textRightX;

    /**
     * Hidden panel layout, placed 4 pixels below the side panel.
     */
    private int hiddenPanelX;
    private int hiddenPanelY;
    private int hiddenPanelWidth;
    private int hiddenPanelHeight;
    private int hiddenVisibleRows;

    /**
     * Each row is an int[8]: id, type, status, name text id, popup text id, counter flag, required
     * count and current count.
     */
    private int[][] hiddenTasks = null;
    private int hiddenCount;
    private int hiddenCursor;

    private int[][] mainTasks = null;
    private int[][] branchTasks = null;

    private int mainCount;
    private int branchCount;

    /**
     * Cursors index the panel's row array; draw scrolls its window so the cursor stays visible.
     */
    private int mainCursor;
    private int branchCursor;

    /**
     * 0 main, 1 side, 2 hidden; -1 after back.
     */
    private int focusedPanel = -1;
    /**
     * Row total of the panel when selection began; draw compares it with the visible rows to
     * decide on a scroll bar.
     */
    private int scrollTotal = 0;
    private int scrollPos;
    /**
     * True while up and down move a cursor inside the focused panel rather than focus between
     * panels.
     */
    private boolean selecting;

    public final void show() {
        super.show();

        // Each entry gives task id, type and status in TaskManager order; the three counts must
        // match how many entries of each type it holds, since they size the arrays filled below.
        int[][] taskOrder = TaskManager.getTaskOrder();
        int idxCount = taskOrder.length;
        this.mainCount = TaskManager.getMainCount();
        this.branchCount = TaskManager.getSideCount();
        this.hiddenCount = TaskManager.getHiddenCount();

        this.mainTasks = new int[this.mainCount][];
        this.branchTasks = new int[this.branchCount][];
        this.hiddenTasks = new int[this.hiddenCount][];

        int mainIndex = 0;
        int branchIndex = 0;
        int hiddenIndex = 0;

        for (int i = 0; i < idxCount; i++) {
            int askId = taskOrder[i][0];
            int askType = taskOrder[i][1];
            int askStatus = taskOrder[i][2];

            short[] askInfo = TaskManager.getTask(askId);

            // Task record fields 1, 2, 9, 10 and 16 become the row's name text, popup text,
            // counter flag, required count and current count.
            int[] result = {askId, askType, askStatus, askInfo[1], askInfo[2], askInfo[9], askInfo[10], askInfo[16]};

            switch (askType) {
                // Type 0 goes to the side panel, 1 to main and 3 to hidden; any other type is not
                // shown.
                case 0: // branch
                    // Since later rows overwrite it, the cursor opens on the last task with status
                    // 2 or 3, or keeps its old value if there is none.
                    if (askStatus == 2 || askStatus == 3) {
                        this.branchCursor = branchIndex;
                    }
                    this.branchTasks[branchIndex++] = result;
                    break;
                case 1: // main
                    if (askStatus == 2 || askStatus == 3) {
                        this.mainCursor = mainIndex;
                    }
                    this.mainTasks[mainIndex++] = result;
                    break;
                default:
                    break;
                case 3: // hidden
                    if (askStatus == 2 || askStatus == 3) {
                        this.hiddenCursor = hiddenIndex;
                    }
                    this.hiddenTasks[hiddenIndex++] = result;
                    break;
            }
        }

        // Opens with the main panel focused and its count as the scroll total.
        this.focusedPanel = 0;
        this.scrollTotal = this.mainCount;
        this.enterTab(4);
    }

    public final void enterTab(int i) {
        super.enterTab(i);
        // 28 pixels above the panels and 27 more come off the height, then 53 pixels, three
        // 15-pixel headers plus two 4-pixel gaps, before dividing into 15-pixel lines.
        int contentHeight = this.height - 28 - 27;
        int panelwidth = this.width - 18;
        int visibleLines = (contentHeight - 53) / 15;
        // main panel takes about half of the rows
        int halfLines = visibleLines >> 1;
        // Main gets half the lines plus (rest % half): 12 lines give 6 + 0 = 6 rows, 11 lines give
        // 5 + 6 % 5 = 6.
        this.mainVisibleRows = halfLines + (visibleLines - halfLines) % halfLines;
        this.mainPanelX = this.left + 7 + 2;
        // Centres the block in the leftover pixels: height 300 gives content 245, 12 lines and an
        // offset of (245 - 180 - 53) >> 1 = 6 below top + 28.
        this.mainPanelY = this.top + 28 + (contentHeight - (halfLines << 1) * 15 - 53 >> 1);
        this.mainPanelWidth = panelwidth;
        this.mainPanelHeight = 15 + this.mainVisibleRows * 15;

        // The side panel gets what is left after the main rows and the one line kept for the
        // hidden panel: 12 lines give 12 - 6 - 1 = 5.
        int remainingLines = visibleLines - this.mainVisibleRows - 1;
        this.branchVisibleRows = remainingLines;
        this.branchPanelX = this.mainPanelX;
        this.branchPanelY = this.mainPanelY + this.mainPanelHeight + 4;
        this.branchPanelWidth = this.mainPanelWidth;
        this.branchPanelHeight = 15 + this.branchVisibleRows * 15;

        // The hidden panel shows one task row at a time.
        this.hiddenVisibleRows = 1;
        this.hiddenPanelX = this.mainPanelX;
        this.hiddenPanelY = this.branchPanelY + this.branchPanelHeight + 4;
        this.hiddenPanelWidth = this.mainPanelWidth;
        this.hiddenPanelHeight = 15 + this.hiddenVisibleRows * 15;

        this.textRightX = this.left + this.width - 7 - 2 - 3;
    }

    /**
     * Clears the main and side rows, focus, cursors and selection so the next show starts again in
     * panel-focus mode.
     */
    public final void back() {
        super.back();

        this.mainTasks = null;
        this.branchTasks = null;
        this.focusedPanel = -1;
        this.mainCursor = 0;
        this.branchCursor = 0;
        this.hiddenCursor = 0;
        this.selecting = false;
    }

    public final void draw() {
        // Nothing is drawn unless status bit 16 is set.
        if (!this.hasStatus(16)) {
            return;
        }

        super.draw();
        GameContext.uiFont.setColorIndex(0);

        // Each panel first gets a black fill one pixel larger on every side than its rectangle.
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(this.mainPanelX - 1, this.mainPanelY - 1, this.mainPanelWidth + 2, this.mainPanelHeight + 2);
        GameEngine.fillScreenRect(this.branchPanelX - 1, this.branchPanelY - 1, this.branchPanelWidth + 2, this.branchPanelHeight + 2);
        GameEngine.fillScreenRect(this.hiddenPanelX - 1, this.hiddenPanelY - 1, this.hiddenPanelWidth + 2, this.hiddenPanelHeight + 2);

        int moveFlagHold = this.moveFlag;
        GameEngine.setDrawColor(0xFFFFFF);
        // The outline turns red for the focused panel only while moveFlag is 2; otherwise all
        // three are white.
        if (moveFlagHold == 2 && this.focusedPanel == 0) {
            GameEngine.setDrawColor(0xFF0000);
        }
        GameEngine.drawRect(this.mainPanelX - 1, this.mainPanelY - 1, this.mainPanelWidth + 2, this.mainPanelHeight + 2);

        GameEngine.setDrawColor(0xFFFFFF);
        if (moveFlagHold == 2 && this.focusedPanel == 1) {
            GameEngine.setDrawColor(0xFF0000);
        }
        GameEngine.drawRect(this.branchPanelX - 1, this.branchPanelY - 1, this.branchPanelWidth + 2, this.branchPanelHeight + 2);

        GameEngine.setDrawColor(0xFFFFFF);
        if (moveFlagHold == 2 && this.focusedPanel == 2) {
            GameEngine.setDrawColor(0xFF0000);
        }
        GameEngine.drawRect(this.hiddenPanelX - 1, this.hiddenPanelY - 1, this.hiddenPanelWidth + 2, this.hiddenPanelHeight + 2);

        int labelName = 0;
        int mainTextY = this.mainPanelY + 15;
        int branchTextY = this.branchPanelY + 15;
        int hiddenTextY = this.hiddenPanelY + 15;

        // The header uses colour 0 while its panel is being browsed and 14 otherwise; rows of a
        // panel not being browsed keep that 14.
        if (this.selecting && this.focusedPanel == 0) {
            GameContext.uiFont.setColorIndex(0);
        } else {
            GameContext.uiFont.setColorIndex(14);
        }

        // Anchor values 17, 20 and 24 in this method match MIDP Graphics HCENTER|TOP, LEFT|TOP and
        // RIGHT|TOP.
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u4e3b\u7ebf\u4efb\u52a1", this.left + (width >> 1), this.mainPanelY, 17);

        // An empty panel, or a cursor at or past the row count, draws only the header.
        if (this.mainTasks != null && this.mainCursor < this.mainCount) {
            // Draws at most the visible row count, fewer when the panel holds fewer tasks.
            labelName = this.mainVisibleRows > this.mainCount ? this.mainCount : this.mainVisibleRows;

            // Keeps the cursor on the last visible row once it passes the window: 6 visible rows
            // and cursor 8 show rows 3 to 8.
            int firstRow = this.mainCursor > this.mainVisibleRows - 1 ? this.mainCursor - this.mainVisibleRows + 1 : 0;
            for (int index = 0; index < labelName; ++index) {
                int taskIndex = index + firstRow;
                int askNameId = this.mainTasks[taskIndex][3];
                int askStatus = this.mainTasks[taskIndex][2];
                int killCount = this.mainTasks[taskIndex][5];
                int killNow = 0;
                int killRequired = 0;
                String ln = "???";
                String ask = TextCache.getText(askNameId);
                if (this.selecting) {
                    if (this.focusedPanel == 0) {
                        // Within the browsed panel the cursor row uses colour 2 and the others 0.
                        if (taskIndex == this.mainCursor) {
                            GameContext.uiFont.setColorIndex(2);
                        } else {
                            GameContext.uiFont.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.uiFont.setColorIndex(14);
                }
                // A task with a counter flag and status 2 or 3 shows current/required 40 pixels
                // left of the status text, e.g. current 3 and required 10 give 3/10.
                if (killCount > 0 && (askStatus == 2 || askStatus == 3)) {
                    killRequired = this.mainTasks[taskIndex][6];
                    killNow = this.mainTasks[taskIndex][7];

                    ln = new StringBuffer().append(killNow).append("/").append(killRequired).toString();

                    GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX - 40, mainTextY + index * 15, 24);
                }
                // Status 0 or 1 hides both name and status as ???; 2, 3 and 4 get their own
                // labels, and other values keep ???.
                switch (askStatus) {
                    case 0:
                    case 1:
                        ln = "???";
                        ask = "???";
                        break;
                    case 2:
                        ln = "进行中";
                        break;
                    case 3:
                        ln = "可提交";
                        break;
                    case 4:
                        ln = "已提交";
                        break;
                    default:
                        break;
                }
                // Task rows start 15 pixels below the panel top, under the header, one every 15
                // pixels.
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ask, this.mainPanelX, mainTextY + index * 15, 20);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX, mainTextY + index * 15, 24);
            }
        }
        if (this.selecting && this.focusedPanel == 1) {
            GameContext.uiFont.setColorIndex(0);
        } else {
            GameContext.uiFont.setColorIndex(14);
        }
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u652F\u7EBF\u4EFB\u52A1", this.left + (width >> 1), this.branchPanelY, 17);

        // Same row logic as the main panel, applied to the side rows and cursor.
        if (this.branchTasks != null && this.branchCursor < this.branchCount) {
            labelName = this.branchVisibleRows > this.branchCount ? this.branchCount : this.branchVisibleRows;

            int firstRow = this.branchCursor > this.branchVisibleRows - 1 ? this.branchCursor - this.branchVisibleRows + 1 : 0;
            for (int index = 0; index < labelName; ++index) {
                int taskIndex = index + firstRow;
                int askNameId = this.branchTasks[taskIndex][3];
                int askStatus = this.branchTasks[taskIndex][2];
                int killCount = this.branchTasks[taskIndex][5];
                int killNow = 0;
                int killRequired = 0;
                String ln = "???";
                String ask = TextCache.getText(askNameId);
                if (this.selecting) {
                    if (this.focusedPanel == 1) {
                        if (taskIndex == this.branchCursor) {
                            GameContext.uiFont.setColorIndex(2);
                        } else {
                            GameContext.uiFont.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.uiFont.setColorIndex(14);
                }
                if (killCount > 0 && (askStatus == 2 || askStatus == 3)) {
                    killRequired = this.branchTasks[taskIndex][6];
                    killNow = this.branchTasks[taskIndex][7];

                    ln = new StringBuffer().append(killNow).append("/").append(killRequired).toString();

                    GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX - 40, branchTextY + index * 15, 24);
                }
                switch (askStatus) {
                    case 0:
                    case 1:
                        ln = "???";
                        ask = "???";
                        break;
                    case 2:
                        ln = "进行中";
                        break;
                    case 3:
                        ln = "可提交";
                        break;
                    case 4:
                        ln = "已提交";
                        break;
                    default:
                        break;
                }
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ask, this.branchPanelX, branchTextY + index * 15, 20);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX, branchTextY + index * 15, 24);
            }
        }

        if (this.selecting && this.focusedPanel == 2) {
            GameContext.uiFont.setColorIndex(0);
        } else {
            GameContext.uiFont.setColorIndex(14);
        }
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u9690\u85CF\u4EFB\u52A1", this.left + (width >> 1), this.hiddenPanelY, 17);

        // Same again for the hidden panel, whose single visible row makes the window follow the
        // cursor exactly: cursor 3 shows row 3 only.
        if (this.hiddenTasks != null && this.hiddenCursor < this.hiddenCount) {
            labelName = this.hiddenVisibleRows > this.hiddenCount ? this.hiddenCount : this.hiddenVisibleRows;

            int firstRow = this.hiddenCursor > this.hiddenVisibleRows - 1 ? this.hiddenCursor - this.hiddenVisibleRows + 1 : 0;
            for (int index = 0; index < labelName; ++index) {
                int taskIndex = index + firstRow;
                int askNameId = this.hiddenTasks[taskIndex][3];
                int askStatus = this.hiddenTasks[taskIndex][2];
                int killCount = this.hiddenTasks[taskIndex][5];
                int killNow = 0;
                int killRequired = 0;
                String ln = "???";
                String ask = TextCache.getText(askNameId);
                if (this.selecting) {
                    if (this.focusedPanel == 2) {
                        if (taskIndex == this.hiddenCursor) {
                            GameContext.uiFont.setColorIndex(2);
                        } else {
                            GameContext.uiFont.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.uiFont.setColorIndex(14);
                }
                if (killCount > 0 && (askStatus == 2 || askStatus == 3)) {
                    killRequired = this.hiddenTasks[taskIndex][6];
                    killNow = this.hiddenTasks[taskIndex][7];

                    ln = new StringBuffer().append(killNow).append("/").append(killRequired).toString();

                    GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX - 40, hiddenTextY + index * 15, 24);
                }
                switch (askStatus) {
                    case 0:
                    case 1:
                        ln = "???";
                        ask = "???";
                        break;
                    case 2:
                        ln = "进行中";
                        break;
                    case 3:
                        ln = "可提交";
                        break;
                    case 4:
                        ln = "已提交";
                        break;
                    default:
                        break;
                }
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ask, this.hiddenPanelX, hiddenTextY + index * 15, 20);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX, hiddenTextY + index * 15, 24);
            }
        }
        // The bar follows the browsed panel's text top, visible rows and cursor, against the total
        // recorded when selection began; scrollPos is refreshed here on each draw.
        if (this.selecting) {
            int barY = 0;
            int taskCountGoal = this.scrollTotal;
            int taskCountReal = 0;
            switch (this.focusedPanel) {
                case 0:
                    barY = mainTextY;
                    taskCountReal = this.mainVisibleRows;
                    this.scrollPos = this.mainCursor;
                    break;
                case 1:
                    barY = branchTextY;
                    taskCountReal = this.branchVisibleRows;
                    this.scrollPos = this.branchCursor;
                    break;
                case 2:
                    barY = hiddenTextY;
                    taskCountReal = this.hiddenVisibleRows;
                    this.scrollPos = this.hiddenCursor;
                    break;
            }
            // Drawn only when that total exceeds the visible rows, as a 3-pixel bar 7 pixels in
            // from the right edge and as tall as the rows.
            if (taskCountGoal > taskCountReal) {
                MainMenuScreen.drawProgressBar(this.left + this.width - 4 - 3, barY, 3, taskCountReal * 15, this.scrollPos, taskCountReal, taskCountGoal);
            }
        }
    }

    /**
     * A request for flag 1 while rows are being browsed becomes flag 2 and ends browsing, so that
     * step returns to panel focus instead of passing 1 on.
     */
    public final void setMoveFlag(int newFlag) {
        if (newFlag == 1 && this.selecting) {
            newFlag = 2;
            this.selecting = false;
        }
        super.setMoveFlag(newFlag);
    }

    public final boolean accept(MessageDispatcher msg) {
        int[] args = msg.getArgs();
        switch (msg.getType()) {
            case 2:
                // args[1] is a key bitmask; the groups are tested in order, so a press with bits
                // from two groups is handled by the first only.
                int key = args[1];
                // 0x102 moves up: the cursor stops at 0, the focus at the main panel.
                if ((key & 0x102) != 0) {
                    if (this.selecting) {
                        switch (this.focusedPanel) {
                            case 0:
                                if (this.mainCursor > 0) {
                                    this.mainCursor -= 1;
                                }
                                break;
                            case 1:
                                if (this.branchCursor > 0) {
                                    this.branchCursor -= 1;
                                }
                                break;
                            case 2:
                                if (this.hiddenCursor > 0) {
                                    this.hiddenCursor -= 1;
                                }
                                break;
                        }
                    } else if (this.focusedPanel > 0) {
                        this.focusedPanel -= 1;
                    }
                    break;
                }
                // 0x4004 moves down: the cursor stops at count - 1, the focus at the hidden panel.
                if ((key & 0x4004) != 0) {
                    if (this.selecting) {
                        switch (this.focusedPanel) {
                            case 0:
                                if (this.mainCursor < this.mainCount - 1) {
                                    this.mainCursor += 1;
                                }
                                break;
                            case 1:
                                if (this.branchCursor < this.branchCount - 1) {
                                    this.branchCursor += 1;
                                }
                                break;
                            case 2:
                                if (this.hiddenCursor < this.hiddenCount - 1) {
                                    this.hiddenCursor += 1;
                                }
                                break;
                        }
                    } else if (this.focusedPanel < 2) {
                        this.focusedPanel += 1;
                    }
                    break;
                }
                // 0x408 and 0x1010 are taken with no effect.
                if ((key & 0x408) != 0) {
                    break;
                }
                if ((key & 0x1010) != 0) {
                    break;
                }
                // 0x40820 confirms: while browsing it shows toast 56 for any task whose status is
                // not 0 or 1; otherwise it starts browsing the focused panel.
                if ((key & 0x40820) != 0) {
                    if (this.selecting) {
                        int askStatus = 0;
                        switch (this.focusedPanel) {
                            case 0:
                                askStatus = this.mainTasks[this.mainCursor][2];
                                break;
                            case 1:
                                askStatus = this.branchTasks[this.branchCursor][2];
                                break;
                            case 2:
                                askStatus = this.hiddenTasks[this.hiddenCursor][2];
                        }
                        if (askStatus != 0 && askStatus != 1) {
                            GameContext.showToast(56, GameContext.menuLayer.moveFlag);
                        }
                    } else {
                        int total = 0;
                        switch (this.focusedPanel) {
                            case 0:
                                total = this.mainCount;
                                break;
                            case 1:
                                total = this.branchCount;
                                break;
                            case 2:
                                total = this.hiddenCount;
                        }
                        // Browsing starts only if the panel holds a task, recording its total and
                        // cursor for the scroll bar; an empty panel stays in panel-focus mode.
                        if (total > 0) {
                            this.selecting = true;
                            switch (this.focusedPanel) {
                                case 0:
                                    this.scrollTotal = this.mainCount;
                                    this.scrollPos = this.mainCursor;
                                    break;
                                case 1:
                                    this.scrollTotal = this.branchCount;
                                    this.scrollPos = this.branchCursor;
                                    break;
                                case 2:
                                    this.scrollTotal = this.hiddenCount;
                                    this.scrollPos = this.hiddenCursor;
                            }
                        }
                    }
                }
                break;
            case 3:
                // Message type 3 with argument 115 shows the popup text (field 4) of the focused
                // panel's cursor row.
                if (args[0] == 115) {
                    int x = 0;
                    switch (this.focusedPanel) {
                        case 0:
                            x = this.mainTasks[this.mainCursor][4];
                            break;
                        case 1:
                            x = this.branchTasks[this.branchCursor][4];
                            break;
                        case 2:
                            x = this.hiddenTasks[this.hiddenCursor][4];
                    }
                    GameContext.showTextPopupInstance(TextCache.getText(x));
                }
                break;
        }
        // Returns true for every message type and key.
        return true;
    }
}
