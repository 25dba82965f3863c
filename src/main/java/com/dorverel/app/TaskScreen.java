package com.dorverel.app;

import app.game.GameEngine;

public final class TaskScreen extends MainMenuScreen {
    private int panelX7;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int visibleRows;

    private int panelX2;
    private int panelY2;
    private int panelWidth2;
    private int panelHeight2;
    private int visibleRows2;

    private int textRightX;

    private int panelX3;
    private int panelY3;
    private int panelWidth3;
    private int panelHeight3;
    private int visibleRows3;

    private int[][] hiddenTasks = null;
    private int hiddenCount;
    private int hiddenCursor;

    private int[][] mainTasks = null;
    private int[][] branchTasks = null;

    private int mainCount;
    private int branchCount;

    private int mainCursor;
    private int branchCursor;

    private int focusedPanel = -1;
    private int scrollTotal = 0;
    private int scrollPos;
    private boolean selecting;

    public final void show() {
        super.show();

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

            int[] result = {askId, askType, askStatus, askInfo[1], askInfo[2], askInfo[9], askInfo[10], askInfo[16]};

            switch (askType) {
                case 0: // branch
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

        this.focusedPanel = 0;
        this.scrollTotal = this.mainCount;
        this.enterTab(4);
    }

    public final void enterTab(int i) {
        super.enterTab(i);
        int contentHeight = this.height - 28 - 27;
        int panelwidth = this.width - 18;
        int visibleLines = (contentHeight - 53) / 15;
        // main panel takes about half of the rows
        int halfLines = visibleLines >> 1;
        this.visibleRows = halfLines + (visibleLines - halfLines) % halfLines;
        this.panelX7 = this.left + 7 + 2;
        this.panelY = this.top + 28 + (contentHeight - (halfLines << 1) * 15 - 53 >> 1);
        this.panelWidth = panelwidth;
        this.panelHeight = 15 + this.visibleRows * 15;

        int remainingLines = visibleLines - this.visibleRows - 1;
        this.visibleRows2 = remainingLines;
        this.panelX2 = this.panelX7;
        this.panelY2 = this.panelY + this.panelHeight + 4;
        this.panelWidth2 = this.panelWidth;
        this.panelHeight2 = 15 + this.visibleRows2 * 15;

        this.visibleRows3 = 1;
        this.panelX3 = this.panelX7;
        this.panelY3 = this.panelY2 + this.panelHeight2 + 4;
        this.panelWidth3 = this.panelWidth;
        this.panelHeight3 = 15 + this.visibleRows3 * 15;

        this.textRightX = this.left + this.width - 7 - 2 - 3;
    }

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
        if (!this.hasStatus(16)) {
            return;
        }

        super.draw();
        GameContext.uiFont.setColorIndex(0);

        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(this.panelX7 - 1, this.panelY - 1, this.panelWidth + 2, this.panelHeight + 2);
        GameEngine.fillScreenRect(this.panelX2 - 1, this.panelY2 - 1, this.panelWidth2 + 2, this.panelHeight2 + 2);
        GameEngine.fillScreenRect(this.panelX3 - 1, this.panelY3 - 1, this.panelWidth3 + 2, this.panelHeight3 + 2);

        int moveFlagHold = this.moveFlag;
        GameEngine.setDrawColor(0xFFFFFF);
        if (moveFlagHold == 2 && this.focusedPanel == 0) {
            GameEngine.setDrawColor(0xFF0000);
        }
        GameEngine.drawRect(this.panelX7 - 1, this.panelY - 1, this.panelWidth + 2, this.panelHeight + 2);

        GameEngine.setDrawColor(0xFFFFFF);
        if (moveFlagHold == 2 && this.focusedPanel == 1) {
            GameEngine.setDrawColor(0xFF0000);
        }
        GameEngine.drawRect(this.panelX2 - 1, this.panelY2 - 1, this.panelWidth2 + 2, this.panelHeight2 + 2);

        GameEngine.setDrawColor(0xFFFFFF);
        if (moveFlagHold == 2 && this.focusedPanel == 2) {
            GameEngine.setDrawColor(0xFF0000);
        }
        GameEngine.drawRect(this.panelX3 - 1, this.panelY3 - 1, this.panelWidth3 + 2, this.panelHeight3 + 2);

        int labelName = 0;
        int askStatus1 = this.panelY + 15;
        int askStatus2 = this.panelY2 + 15;
        int askStatus3 = this.panelY3 + 15;

        if (this.selecting && this.focusedPanel == 0) {
            GameContext.uiFont.setColorIndex(0);
        } else {
            GameContext.uiFont.setColorIndex(14);
        }

        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u4e3b\u7ebf\u4efb\u52a1", this.left + (width >> 1), this.panelY, 17);

        if (this.mainTasks != null && this.mainCursor < this.mainCount) {
            labelName = this.visibleRows > this.mainCount ? this.mainCount : this.visibleRows;

            int firstRow = this.mainCursor > this.visibleRows - 1 ? this.mainCursor - this.visibleRows + 1 : 0;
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
                        if (taskIndex == this.mainCursor) {
                            GameContext.uiFont.setColorIndex(2);
                        } else {
                            GameContext.uiFont.setColorIndex(0);
                        }
                    }
                } else {
                    GameContext.uiFont.setColorIndex(14);
                }
                if (killCount > 0 && (askStatus == 2 || askStatus == 3)) {
                    killRequired = this.mainTasks[taskIndex][6];
                    killNow = this.mainTasks[taskIndex][7];

                    ln = new StringBuffer().append(killNow).append("/").append(killRequired).toString();

                    GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX - 40, askStatus1 + index * 15, 24);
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
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ask, this.panelX7, askStatus1 + index * 15, 20);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX, askStatus1 + index * 15, 24);
            }
        }
        if (this.selecting && this.focusedPanel == 1) {
            GameContext.uiFont.setColorIndex(0);
        } else {
            GameContext.uiFont.setColorIndex(14);
        }
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u652F\u7EBF\u4EFB\u52A1", this.left + (width >> 1), this.panelY2, 17);

        if (this.branchTasks != null && this.branchCursor < this.branchCount) {
            labelName = this.visibleRows2 > this.branchCount ? this.branchCount : this.visibleRows2;

            int firstRow = this.branchCursor > this.visibleRows2 - 1 ? this.branchCursor - this.visibleRows2 + 1 : 0;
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

                    GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX - 40, askStatus2 + index * 15, 24);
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
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ask, this.panelX2, askStatus2 + index * 15, 20);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX, askStatus2 + index * 15, 24);
            }
        }

        if (this.selecting && this.focusedPanel == 2) {
            GameContext.uiFont.setColorIndex(0);
        } else {
            GameContext.uiFont.setColorIndex(14);
        }
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "\u9690\u85CF\u4EFB\u52A1", this.left + (width >> 1), this.panelY3, 17);

        if (this.hiddenTasks != null && this.hiddenCursor < this.hiddenCount) {
            labelName = this.visibleRows3 > this.hiddenCount ? this.hiddenCount : this.visibleRows3;

            int firstRow = this.hiddenCursor > this.visibleRows3 - 1 ? this.hiddenCursor - this.visibleRows3 + 1 : 0;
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

                    GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX - 40, askStatus3 + index * 15, 24);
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
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ask, this.panelX3, askStatus3 + index * 15, 20);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, ln, this.textRightX, askStatus3 + index * 15, 24);
            }
        }
        if (this.selecting) {
            int barY = 0;
            int taskCountGoal = this.scrollTotal;
            int taskCountReal = 0;
            switch (this.focusedPanel) {
                case 0:
                    barY = askStatus1;
                    taskCountReal = this.visibleRows;
                    this.scrollPos = this.mainCursor;
                    break;
                case 1:
                    barY = askStatus2;
                    taskCountReal = this.visibleRows2;
                    this.scrollPos = this.branchCursor;
                    break;
                case 2:
                    barY = askStatus3;
                    taskCountReal = this.visibleRows3;
                    this.scrollPos = this.hiddenCursor;
                    break;
            }
            if (taskCountGoal > taskCountReal) {
                MainMenuScreen.drawProgressBar(this.left + this.width - 4 - 3, barY, 3, taskCountReal * 15, this.scrollPos, taskCountReal, taskCountGoal);
            }
        }
    }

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
                int key = args[1];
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
                if ((key & 0x408) != 0) {
                    break;
                }
                if ((key & 0x1010) != 0) {
                    break;
                }
                if ((key & 0x40820) != 0) {
                    if (this.selecting) {
                        int localX2 = 0;
                        switch (this.focusedPanel) {
                            case 0:
                                localX2 = this.mainTasks[this.mainCursor][2];
                                break;
                            case 1:
                                localX2 = this.branchTasks[this.branchCursor][2];
                                break;
                            case 2:
                                localX2 = this.hiddenTasks[this.hiddenCursor][2];
                        }
                        if (localX2 != 0 && localX2 != 1) {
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
        return true;
    }
}
