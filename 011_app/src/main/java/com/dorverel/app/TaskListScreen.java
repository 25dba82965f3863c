/*
 * Shows the task log as three stacked boxes, for tasks of category 1, category 3 and every other
 * category, each with a heading, a window of title rows and a status per row. enter sorts
 * TaskManager's ordered tasks into the three lists and puts each cursor on the last task in status
 * 2 or 3. layoutColumns sizes the boxes from the panel, and refreshTitles caches the titles for
 * the rows each cursor makes visible. Input has two modes: collapsed, keys choose a box; expanded,
 * they move that box's cursor, show detail text or switch screen. paintTasks draws from the same
 * cursors and cached titles.
 */
package com.dorverel.app;

import graphics.Graphics2;

public final class TaskListScreen
extends BaseScreen {
    /**
     * Each row is the eight-int array built in enter; row order follows TaskManager's task order.
     */
    private int[][] mainTasks = null;
    private int[][] subTasks = null;
    private int[][] hiddenTasks = null;
    /**
     * These counts come from TaskManager and size the arrays, so they must equal the number of
     * tasks enter sorts into each category.
     */
    private int mainCount;
    private int subCount;
    private int hiddenCount;
    /**
     * Index of the selected task within its list; it also fixes the visible window, which scrolls
     * only far enough to keep the cursor on the last visible row.
     */
    private int mainCursor;
    private int subCursor;
    private int hiddenCursor;
    /**
     * 0, 1 or 2 selects the first, second or third box; it is -1 before enter runs and after
     * reset.
     */
    private int activeTab = -1;
    /**
     * List length passed to the scroll bar; set from the active box's count in enter and whenever
     * a box expands.
     */
    private int scrollTotal = 0;
    private int scrollOffset;
    /**
     * When false, the keys move between boxes; when true, they move the active box's cursor.
     */
    private boolean expanded;
    /**
     * Row capacity of each box, set by layoutColumns; the third box always gets one row.
     */
    private int mainVisibleRows;
    private int subVisibleRows;
    private int hiddenVisibleRows;
    private int mainColX;
    private int mainColY;
    private int mainWidth;
    private int mainHeight;
    private int subColX;
    private int subColY;
    private int subWidth;
    private int subHeight;
    private int hiddenColX;
    private int hiddenColY;
    private int hiddenWidth;
    private int hiddenHeight;
    /**
     * Right edge for right-aligned status text; progress counts end 40 pixels to the left of it.
     */
    private int detailX;
    /**
     * Titles for the visible window only, indexed by row rather than by task index; refreshTitles
     * rebuilds them.
     */
    private String[] mainTitles;
    private String[] subTitles;
    private String[] hiddenTitles;

    public final void enter() {
        super.enter();
        // Each row carries the task id at [0], its category at [1] and its status at [2].
        int[][] taskOrder = TaskManager.getTaskOrder();
        int taskTotal = taskOrder.length;
        this.mainCount = TaskManager.getMainLineCount();
        this.subCount = TaskManager.getBranchLineCount();
        this.hiddenCount = TaskManager.getHiddenLineCount();
        this.mainTasks = new int[this.mainCount][];
        this.subTasks = new int[this.subCount][];
        this.hiddenTasks = new int[this.hiddenCount][];
        int mainIndex = 0;
        int subIndex = 0;
        int hiddenIndex = 0;
        // Category 1 goes to the first list and 3 to the third; anything else falls through the
        // switch to the second. Within a list, a later task in status 2 or 3 overwrites an earlier
        // cursor, so the cursor ends on the last such task, or keeps its previous value when there
        // is none.
        for (int i = 0; i < taskTotal; ++i) {
            int taskId = taskOrder[i][0];
            int category = taskOrder[i][1];
            int status = taskOrder[i][2];
            short[] taskData = TaskManager.getTaskData(taskId);
            // id, category, status, title text id, detail text id, then the progress values
            int[] task = new int[]{taskId, category, status, taskData[1], taskData[2], taskData[9], taskData[10], taskData[16]};
            switch (category) {
                case 1: {
                    if (status == 2 || status == 3) {
                        this.mainCursor = mainIndex;
                    }
                    this.mainTasks[mainIndex++] = task;
                    continue;
                }
                case 3: {
                    if (status == 2 || status == 3) {
                        this.hiddenCursor = hiddenIndex;
                    }
                    this.hiddenTasks[hiddenIndex++] = task;
                    continue;
                }
            }
            if (status == 2 || status == 3) {
                this.subCursor = subIndex;
            }
            this.subTasks[subIndex++] = task;
        }
        // layoutColumns must run before refreshTitles, because the visible row counts it sets
        // decide how many titles are built.
        this.activeTab = 0;
        this.scrollTotal = this.mainCount;
        this.layoutColumns(4);
        this.refreshTitles();
    }

    /**
     * For each list, builds titles for min(visibleRows, count) rows starting at the first visible
     * index. For example, with 3 visible rows and cursor 5, first is 3 and rows 3 to 5 get titles.
     * A list whose cursor is not below its count, including an empty list, is skipped and keeps
     * its old titles.
     */
    private void refreshTitles() {
        if (this.mainTasks != null && this.mainCursor < this.mainCount) {
            int[][] tasks = this.mainTasks;
            int rows = this.mainVisibleRows > this.mainCount ? this.mainCount : this.mainVisibleRows;
            int first = 0;
            if (this.mainCursor > this.mainVisibleRows - 1) {
                first = this.mainCursor - this.mainVisibleRows + 1;
            }
            this.mainTitles = new String[rows];
            for (int i = 0; i < rows; ++i) {
                this.mainTitles[i] = TextManager.getText(tasks[first + i][3]);
            }
        }
        if (this.subTasks != null && this.subCursor < this.subCount) {
            int[][] tasks = this.subTasks;
            int rows = this.subVisibleRows > this.subCount ? this.subCount : this.subVisibleRows;
            int first = 0;
            if (this.subCursor > this.subVisibleRows - 1) {
                first = this.subCursor - this.subVisibleRows + 1;
            }
            this.subTitles = new String[rows];
            for (int i = 0; i < rows; ++i) {
                this.subTitles[i] = TextManager.getText(tasks[first + i][3]);
            }
        }
        if (this.hiddenTasks != null && this.hiddenCursor < this.hiddenCount) {
            int[][] tasks = this.hiddenTasks;
            int rows = this.hiddenVisibleRows > this.hiddenCount ? this.hiddenCount : this.hiddenVisibleRows;
            int first = 0;
            if (this.hiddenCursor > this.hiddenVisibleRows - 1) {
                first = this.hiddenCursor - this.hiddenVisibleRows + 1;
            }
            this.hiddenTitles = new String[rows];
            for (int i = 0; i < rows; ++i) {
                this.hiddenTitles[i] = TextManager.getText(tasks[first + i][3]);
            }
        }
    }

    public final void layoutColumns(int mode) {
        super.layoutColumns(mode);
        // The inner area drops 28 pixels at the top and 27 at the bottom; 53 more are reserved
        // before the area is cut into 15-pixel rows.
        int innerHeight = this.panelHeight - 28 - 27;
        int innerWidth = this.panelWidth - 18;
        // Example: panelHeight 200 gives innerHeight 145 and rowCount (145 - 53) / 15 = 6.
        int rowCount = (innerHeight - 53) / 15;
        int halfRows = rowCount >> 1;
        // halfRows is a divisor here, so rowCount must be at least 2, which needs panelHeight of
        // at least 138. With rowCount 6, halfRows is 3 and the first box gets 3 + 3 % 3 = 3 rows;
        // with 7 it gets 3 + 4 % 3 = 4.
        this.mainVisibleRows = halfRows + (rowCount - halfRows) % halfRows;
        this.mainColX = this.panelX + 7 + 2;
        // The whole difference is shifted right, centring the rows: 145 - 90 - 53 = 2 gives an
        // offset of 1 below panelY + 28.
        this.mainColY = this.panelY + 28 + (innerHeight - (halfRows << 1) * 15 - 53 >> 1);
        this.mainWidth = innerWidth;
        // The extra 15 pixels hold the box heading, which paintTasks draws at the box's top edge,
        // with rows starting 15 pixels lower.
        this.mainHeight = 15 + this.mainVisibleRows * 15;
        // The second box takes the remaining rows less one, e.g. 6 - 3 - 1 = 2; the boxes are
        // stacked 4 pixels apart.
        this.subVisibleRows = rowCount - this.mainVisibleRows - 1;
        this.subColX = this.mainColX;
        this.subColY = this.mainColY + this.mainHeight + 4;
        this.subWidth = this.mainWidth;
        this.subHeight = 15 + this.subVisibleRows * 15;
        this.hiddenVisibleRows = 1;
        this.hiddenColX = this.mainColX;
        this.hiddenColY = this.subColY + this.subHeight + 4;
        this.hiddenWidth = this.mainWidth;
        this.hiddenHeight = 15 + this.hiddenVisibleRows * 15;
        this.detailX = this.panelX + this.panelWidth - 7 - 2 - 3;
    }

    /**
     * Returns to the state before enter: lists, tab, cursors and expansion; enter rebuilds the
     * lists when the screen is next entered.
     */
    public final void reset() {
        super.reset();
        this.mainTasks = null;
        this.subTasks = null;
        this.activeTab = -1;
        this.mainCursor = 0;
        this.subCursor = 0;
        this.hiddenCursor = 0;
        this.expanded = false;
    }

    /**
     * Draws nothing until base flag 16 is set; each box is then filled black one pixel beyond its
     * bounds and framed at the same rectangle.
     */
    public final void paintTasks() {
        if (!this.hasFlag(16)) {
            return;
        }
        super.paintTasks();
        GameContext.textRenderer.setColorIndex(0);
        Graphics2.setColor(0);
        Graphics2.fillRect(this.mainColX - 1, this.mainColY - 1, this.mainWidth + 2, this.mainHeight + 2);
        Graphics2.fillRect(this.subColX - 1, this.subColY - 1, this.subWidth + 2, this.subHeight + 2);
        Graphics2.fillRect(this.hiddenColX - 1, this.hiddenColY - 1, this.hiddenWidth + 2, this.hiddenHeight + 2);
        // Only screenState 2 highlights a frame; in any other state all three frames stay white.
        int state = this.screenState;
        // the frame of the selected tab is drawn in red
        Graphics2.setColor(0xFFFFFF);
        if (state == 2 && this.activeTab == 0) {
            Graphics2.setColor(0xFF0000);
        }
        Graphics2.drawRect(this.mainColX - 1, this.mainColY - 1, this.mainWidth + 2, this.mainHeight + 2);
        Graphics2.setColor(0xFFFFFF);
        if (state == 2 && this.activeTab == 1) {
            Graphics2.setColor(0xFF0000);
        }
        Graphics2.drawRect(this.subColX - 1, this.subColY - 1, this.subWidth + 2, this.subHeight + 2);
        Graphics2.setColor(0xFFFFFF);
        if (state == 2 && this.activeTab == 2) {
            Graphics2.setColor(0xFF0000);
        }
        Graphics2.drawRect(this.hiddenColX - 1, this.hiddenColY - 1, this.hiddenWidth + 2, this.hiddenHeight + 2);
        int mainRowY = this.mainColY + 15;
        int subRowY = this.subColY + 15;
        int hiddenRowY = this.hiddenColY + 15;
        // Heading color 0 marks the expanded box; every other heading uses 14.
        if (this.expanded && this.activeTab == 0) {
            GameContext.textRenderer.setColorIndex(0);
        } else {
            GameContext.textRenderer.setColorIndex(14);
        }
        GameContext.textRenderer.drawString(Graphics2.font, "\u4e3b\u7ebf\u4efb\u52a1", this.panelX + (this.panelWidth >> 1), this.mainColY, 17);
        if (this.mainTasks != null && this.mainCursor < this.mainCount) {
            int[][] tasks = this.mainTasks;
            int rows = this.mainVisibleRows > this.mainCount ? this.mainCount : this.mainVisibleRows;
            int first;
            if (this.mainCursor > this.mainVisibleRows - 1) {
                first = this.mainCursor - this.mainVisibleRows + 1;
            } else {
                first = 0;
            }
            // In the expanded box, the cursor row gets color 2 and the others 0. When collapsed,
            // every row is 14, and a box that is not the expanded one keeps its heading's 14.
            for (int row = 0; row < rows; ++row) {
                int index = row + first;
                int status = tasks[index][2];
                int progressFlag = tasks[index][5];
                if (this.expanded) {
                    if (this.activeTab == 0) {
                        if (index == this.mainCursor) {
                            GameContext.textRenderer.setColorIndex(2);
                        } else {
                            GameContext.textRenderer.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.textRenderer.setColorIndex(14);
                }
                // Index 5 enables a current/target count, shown only for statuses 2 and 3; for
                // example, current 3 and target 5 shows "3/5".
                if (progressFlag > 0 && (status == 2 || status == 3)) {
                    int target = tasks[index][6];
                    int current = tasks[index][7];
                    String progress = new StringBuffer().append(current).append("/").append(target).toString();
                    GameContext.textRenderer.drawString(Graphics2.font, progress, this.detailX - 40, mainRowY + row * 15, 24);
                }
                String statusText = "???";
                String title = this.mainTitles[row];
                // Statuses 0 and 1 hide both the title and the status as "???". Statuses 2, 3 and
                // 4 show the title with their own status text, and any other value shows the title
                // with "???".
                switch (status) {
                    case 0:
                    case 1: {
                        statusText = "???";
                        title = "???";
                        break;
                    }
                    case 2: {
                        statusText = "\u8fdb\u884c\u4e2d";
                        break;
                    }
                    case 3: {
                        statusText = "\u53ef\u63d0\u4ea4";
                        break;
                    }
                    case 4: {
                        statusText = "\u5df2\u63d0\u4ea4";
                        break;
                    }
                }
                GameContext.textRenderer.drawString(Graphics2.font, title, this.mainColX, mainRowY + row * 15, 20);
                GameContext.textRenderer.drawString(Graphics2.font, statusText, this.detailX, mainRowY + row * 15, 24);
            }
        }
        if (this.expanded && this.activeTab == 1) {
            GameContext.textRenderer.setColorIndex(0);
        } else {
            GameContext.textRenderer.setColorIndex(14);
        }
        GameContext.textRenderer.drawString(Graphics2.font, "\u652f\u7ebf\u4efb\u52a1", this.panelX + (this.panelWidth >> 1), this.subColY, 17);
        // Same window, color and status rules as the first box, applied to the second list.
        if (this.subTasks != null && this.subCursor < this.subCount) {
            int[][] tasks = this.subTasks;
            int rows = this.subVisibleRows > this.subCount ? this.subCount : this.subVisibleRows;
            int first;
            if (this.subCursor > this.subVisibleRows - 1) {
                first = this.subCursor - this.subVisibleRows + 1;
            } else {
                first = 0;
            }
            for (int row = 0; row < rows; ++row) {
                int index = row + first;
                int status = tasks[index][2];
                int progressFlag = tasks[index][5];
                if (this.expanded) {
                    if (this.activeTab == 1) {
                        if (index == this.subCursor) {
                            GameContext.textRenderer.setColorIndex(2);
                        } else {
                            GameContext.textRenderer.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.textRenderer.setColorIndex(14);
                }
                if (progressFlag > 0 && (status == 2 || status == 3)) {
                    int target = tasks[index][6];
                    int current = tasks[index][7];
                    String progress = new StringBuffer().append(current).append("/").append(target).toString();
                    GameContext.textRenderer.drawString(Graphics2.font, progress, this.detailX - 40, subRowY + row * 15, 24);
                }
                String statusText = "???";
                String title = this.subTitles[row];
                switch (status) {
                    case 0:
                    case 1: {
                        statusText = "???";
                        title = "???";
                        break;
                    }
                    case 2: {
                        statusText = "\u8fdb\u884c\u4e2d";
                        break;
                    }
                    case 3: {
                        statusText = "\u53ef\u63d0\u4ea4";
                        break;
                    }
                    case 4: {
                        statusText = "\u5df2\u63d0\u4ea4";
                        break;
                    }
                }
                GameContext.textRenderer.drawString(Graphics2.font, title, this.subColX, subRowY + row * 15, 20);
                GameContext.textRenderer.drawString(Graphics2.font, statusText, this.detailX, subRowY + row * 15, 24);
            }
        }
        if (this.expanded && this.activeTab == 2) {
            GameContext.textRenderer.setColorIndex(0);
        } else {
            GameContext.textRenderer.setColorIndex(14);
        }
        GameContext.textRenderer.drawString(Graphics2.font, "\u9690\u85cf\u4efb\u52a1", this.panelX + (this.panelWidth >> 1), this.hiddenColY, 17);
        // Same rules again for the third list, whose window is a single row.
        if (this.hiddenTasks != null && this.hiddenCursor < this.hiddenCount) {
            int[][] tasks = this.hiddenTasks;
            int rows = this.hiddenVisibleRows > this.hiddenCount ? this.hiddenCount : this.hiddenVisibleRows;
            int first;
            if (this.hiddenCursor > this.hiddenVisibleRows - 1) {
                first = this.hiddenCursor - this.hiddenVisibleRows + 1;
            } else {
                first = 0;
            }
            for (int row = 0; row < rows; ++row) {
                int index = row + first;
                int status = tasks[index][2];
                int progressFlag = tasks[index][5];
                if (this.expanded) {
                    if (this.activeTab == 2) {
                        if (index == this.hiddenCursor) {
                            GameContext.textRenderer.setColorIndex(2);
                        } else {
                            GameContext.textRenderer.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.textRenderer.setColorIndex(14);
                }
                if (progressFlag > 0 && (status == 2 || status == 3)) {
                    int target = tasks[index][6];
                    int current = tasks[index][7];
                    String progress = new StringBuffer().append(current).append("/").append(target).toString();
                    GameContext.textRenderer.drawString(Graphics2.font, progress, this.detailX - 40, hiddenRowY + row * 15, 24);
                }
                String statusText = "???";
                String title = this.hiddenTitles[row];
                switch (status) {
                    case 0:
                    case 1: {
                        statusText = "???";
                        title = "???";
                        break;
                    }
                    case 2: {
                        statusText = "\u8fdb\u884c\u4e2d";
                        break;
                    }
                    case 3: {
                        statusText = "\u53ef\u63d0\u4ea4";
                        break;
                    }
                    case 4: {
                        statusText = "\u5df2\u63d0\u4ea4";
                        break;
                    }
                }
                GameContext.textRenderer.drawString(Graphics2.font, title, this.hiddenColX, hiddenRowY + row * 15, 20);
                GameContext.textRenderer.drawString(Graphics2.font, statusText, this.detailX, hiddenRowY + row * 15, 24);
            }
        }
        // Only an expanded box shows a bar. scrollOffset is re-read from the active cursor on
        // every paint, so it follows cursor moves, while the total is the count fixed when the box
        // expanded.
        if (this.expanded) {
            int barY = 0;
            int total = this.scrollTotal;
            int visible = 0;
            switch (this.activeTab) {
                case 0: {
                    barY = mainRowY;
                    visible = this.mainVisibleRows;
                    this.scrollOffset = this.mainCursor;
                    break;
                }
                case 1: {
                    barY = subRowY;
                    visible = this.subVisibleRows;
                    this.scrollOffset = this.subCursor;
                    break;
                }
                case 2: {
                    barY = hiddenRowY;
                    visible = this.hiddenVisibleRows;
                    this.scrollOffset = this.hiddenCursor;
                    break;
                }
            }
            // No bar when the whole list fits, e.g. 2 tasks in a 3-row box.
            if (total > visible) {
                BaseScreen.drawScrollBar(this.panelX + this.panelWidth - 4 - 3, barY, 3, visible * 15, this.scrollOffset, visible, total);
            }
        }
    }

    /**
     * A command 1 while a box is expanded collapses it and reaches the base class as command 2
     * instead; any other command passes through unchanged.
     */
    public final void handleCommand(int command) {
        if (command == 1 && this.expanded) {
            this.expanded = false;
            command = 2;
        }
        super.handleCommand(command);
    }

    /**
     * Always returns true. Message type 2 carries a key mask in data[1]; type 3 with data[0] equal
     * to 115 shows the selected task's detail text.
     */
    public final boolean handleInput(Message message) {
        int[] data = message.getData();
        switch (message.getType()) {
            case 2: {
                int keys = data[1];
                // Mask 0x102 is tested before 0x4004, so a mask with bits of both acts as 0x102
                // only. Collapsed, it moves the selection toward box 0 and stops there; expanded,
                // it moves the cursor up and stops at 0.
                if ((keys & 0x102) != 0) {
                    if (!this.expanded) {
                        if (this.activeTab > 0) {
                            --this.activeTab;
                        }
                        break;
                    }
                    switch (this.activeTab) {
                        case 0: {
                            if (this.mainCursor > 0) {
                                --this.mainCursor;
                            }
                            break;
                        }
                        case 1: {
                            if (this.subCursor > 0) {
                                --this.subCursor;
                            }
                            break;
                        }
                        case 2: {
                            if (this.hiddenCursor > 0) {
                                --this.hiddenCursor;
                            }
                            break;
                        }
                    }
                    // Rebuilds the titles so the window follows the cursor; all three lists are
                    // rebuilt, not only the active one.
                    this.refreshTitles();
                    break;
                }
                // Mirror of the above: the selection moves toward box 2, or the cursor toward
                // count - 1.
                if ((keys & 0x4004) != 0) {
                    if (!this.expanded) {
                        if (this.activeTab < 2) {
                            ++this.activeTab;
                        }
                        break;
                    }
                    switch (this.activeTab) {
                        case 0: {
                            if (this.mainCursor < this.mainCount - 1) {
                                ++this.mainCursor;
                            }
                            break;
                        }
                        case 1: {
                            if (this.subCursor < this.subCount - 1) {
                                ++this.subCursor;
                            }
                            break;
                        }
                        case 2: {
                            if (this.hiddenCursor < this.hiddenCount - 1) {
                                ++this.hiddenCursor;
                            }
                            break;
                        }
                    }
                    this.refreshTitles();
                    break;
                }
                // Acts only when no bit of 0x408 or 0x1010 is set and some bit of 0x40820 is; e.g.
                // 0x20 alone passes, 0x28 does not.
                if ((keys & 0x408) == 0 && (keys & 0x1010) == 0 && (keys & 0x40820) != 0) {
                    if (!this.expanded) {
                        int count = 0;
                        switch (this.activeTab) {
                            case 0: {
                                count = this.mainCount;
                                break;
                            }
                            case 1: {
                                count = this.subCount;
                                break;
                            }
                            case 2: {
                                count = this.hiddenCount;
                                break;
                            }
                        }
                        // An empty box never expands, which keeps the cursor lookups below inside
                        // their arrays.
                        if (count > 0) {
                            this.expanded = true;
                            switch (this.activeTab) {
                                case 0: {
                                    this.scrollTotal = this.mainCount;
                                    this.scrollOffset = this.mainCursor;
                                    break;
                                }
                                case 1: {
                                    this.scrollTotal = this.subCount;
                                    this.scrollOffset = this.subCursor;
                                    break;
                                }
                                case 2: {
                                    this.scrollTotal = this.hiddenCount;
                                    this.scrollOffset = this.hiddenCursor;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // In expanded mode, tasks in status 0 or 1, which are shown as "???", are
                    // ignored; any other status switches to screen 56 with the shop menu's screen
                    // id.
                    int status = 0;
                    switch (this.activeTab) {
                        case 0: {
                            status = this.mainTasks[this.mainCursor][2];
                            break;
                        }
                        case 1: {
                            status = this.subTasks[this.subCursor][2];
                            break;
                        }
                        case 2: {
                            status = this.hiddenTasks[this.hiddenCursor][2];
                            break;
                        }
                    }
                    if (status != 0 && status != 1) {
                        ShopMenu shopMenu = GameContext.shopMenu;
                        GameContext.changeScreen(56, shopMenu.screenId);
                    }
                }
                break;
            }
            case 3: {
                if (data[0] == 115) {
                    int textId = 0;
                    switch (this.activeTab) {
                        case 0: {
                            // An empty list has count 0 and cursor 0, so this early return keeps
                            // it from being indexed.
                            if (this.mainCursor >= this.mainCount) {
                                return true;
                            }
                            textId = this.mainTasks[this.mainCursor][4];
                            break;
                        }
                        case 1: {
                            if (this.subCursor >= this.subCount) {
                                return true;
                            }
                            textId = this.subTasks[this.subCursor][4];
                            break;
                        }
                        case 2: {
                            if (this.hiddenCursor >= this.hiddenCount) {
                                return true;
                            }
                            textId = this.hiddenTasks[this.hiddenCursor][4];
                            break;
                        }
                    }
                    // Index 4 of the row is the detail text id; with activeTab outside 0..2,
                    // textId stays 0.
                    GameContext.showMessage(TextManager.getText(textId));
                }
                break;
            }
        }
        return true;
    }
}
