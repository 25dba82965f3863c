/*
 * Shows the task log as three stacked panels: main tasks (category 1), hidden tasks (category 3)
 * and side tasks (all other categories). open splits the rows from ItemLog.getTasks() into three
 * arrays of eight-int entries and preselects the last in-progress or submittable task in each
 * panel, then layoutPanels sizes the panels from the screen bounds. In handleInput, key mask 258
 * moves focus to the previous panel and 16388 to the next. Mask 264224 enters detail mode for a
 * non-empty panel; there the first two masks move the selection instead. onKeyPress turns key 1
 * into key 2 to leave detail mode. paint draws each panel's visible window of rows and, in detail
 * mode, a scroll bar for the focused panel.
 */
package com.dorverel.app;

import engine.Graphics2;

public final class TaskMenu extends BaseScreen {
   private int col1X;
   private int rowY;
   private int colWidth;
   private int colHeight;
   /**
    * Row counts per panel are computed in layoutPanels; the hidden panel always gets 1.
    */
   private int visibleRowsMain;
   private int col2X;
   private int col2Y;
   private int col2Width;
   private int col2Height;
   private int visibleRowsSub;
   private int textX;
   private int col3X;
   private int col3Y;
   private int col3Width;
   private int col3Height;
   private int visibleRowsHidden;
   private int[][] hiddenTasks = null;
   private int hiddenCount;
   private int hiddenSelected;
   private int[][] mainTasks = null;
   private int[][] subTasks = null;
   private int mainCount;
   private int subCount;
   private int mainSelected;
   private int subSelected;
   /**
    * -1 while the screen is not open; otherwise 0 for main, 1 for side and 2 for hidden, clamped
    * to that range by handleInput.
    */
   private int focusedColumn = -1;
   /**
    * Total used by the scroll bar. open sets it to mainCount, and entering detail mode sets it to
    * the focused panel's count.
    */
   private int scrollTotal = 0;
   private int scrollPos;
   /**
    * True while the selection of the focused panel, rather than the panel focus, is being moved.
    */
   private boolean inDetail;

   public final void open() {
      super.open();
      int[][] tasks = ItemLog.getTasks();
      int length = tasks.length;
      this.mainCount = ItemLog.getMainCount();
      this.subCount = ItemLog.getSideCount();
      this.hiddenCount = ItemLog.getHiddenCount();
      // Each array is filled by a running index, so the per-category counts from ItemLog must
      // match the rows in getTasks, or a store runs past an array's end.
      this.mainTasks = new int[this.mainCount][];
      this.subTasks = new int[this.subCount][];
      this.hiddenTasks = new int[this.hiddenCount][];
      int mainIndex = 0;
      int subIndex = 0;
      int hiddenIndex = 0;

      for(int i = 0; i < length; ++i) {
         int taskId = tasks[i][0];
         int category = tasks[i][1];
         int status = tasks[i][2];
         short[] data = ItemLog.getTaskData(taskId);
         // Entry layout: [0] task id, [1] category, [2] status, then data[1] (name text id),
         // data[2] (description text id), data[9] (counter flag), data[10] (required count) and
         // data[16] (current progress), as read by paint and handleInput.
         int[] entry = new int[]{taskId, category, status, data[1], data[2], data[9], data[10], data[16]};
         switch(category) {
         case 1:
            // The loop keeps going after a match, so the last task with status 2 or 3 in each
            // category wins. With no match, the selection keeps its earlier value, which is 0
            // after reset.
            if (status == 2 || status == 3) {
               this.mainSelected = mainIndex;
            }

            this.mainTasks[mainIndex++] = entry;
            break;
         case 3:
            if (status == 2 || status == 3) {
               this.hiddenSelected = hiddenIndex;
            }

            this.hiddenTasks[hiddenIndex++] = entry;
            break;
         default:
            if (status == 2 || status == 3) {
               this.subSelected = subIndex;
            }

            this.subTasks[subIndex++] = entry;
         }
      }

      // Focus starts on the main panel, and the scroll total is preset to that panel's count.
      this.focusedColumn = 0;
      this.scrollTotal = this.mainCount;
      this.layoutPanels(4);
   }

   public final void layoutPanels(int mode) {
      super.layoutPanels(mode);
      // The space between a 28-px top band and a 27-px bottom band holds the three panels.
      int listHeight = this.height - 28 - 27;
      int innerWidth = this.width - 18;
      // The 53 reserved pixels are three 15-px title rows plus two 4-px gaps; the rest is split
      // into 15-px rows. Example with height 320: listHeight 265, totalRows (265-53)/15 = 14.
      int totalRows = (listHeight - 53) / 15;
      int halfRows = totalRows >> 1;
      // With 14 rows, halfRows is 7 and main gets 7 + 7 % 7 = 7. With 13 rows, halfRows is 6 and
      // main gets 6 + 7 % 6 = 7. The modulo needs halfRows above zero, so listHeight must be at
      // least 83 (two rows).
      this.visibleRowsMain = halfRows + (totalRows - halfRows) % halfRows;
      this.col1X = this.left + 7 + 2;
      // Centres the block vertically using halfRows*2 rows. For height 320 the offset is (265 -
      // 210 - 53) >> 1 = 1.
      this.rowY = this.top + 28 + (listHeight - (halfRows << 1) * 15 - 53 >> 1);
      this.colWidth = innerWidth;
      // The extra 15 px is the panel's title row; the task rows start below it.
      this.colHeight = 15 + this.visibleRowsMain * 15;
      // Side gets what is left after main and the single hidden row: with 14 rows, 14 - 7 - 1 = 6.
      this.visibleRowsSub = totalRows - this.visibleRowsMain - 1;
      this.col2X = this.col1X;
      this.col2Y = this.rowY + this.colHeight + 4;
      this.col2Width = this.colWidth;
      this.col2Height = 15 + this.visibleRowsSub * 15;
      this.visibleRowsHidden = 1;
      this.col3X = this.col1X;
      this.col3Y = this.col2Y + this.col2Height + 4;
      this.col3Width = this.colWidth;
      this.col3Height = 15 + this.visibleRowsHidden * 15;
      // Right edge for status text, 12 px inside the screen; status is drawn right-aligned (anchor
      // 24) and counters 40 px further left.
      this.textX = this.left + this.width - 7 - 2 - 3;
   }

   /**
    * Returns the screen to its unopened state. Setting the selections back to 0 makes open start
    * from the first entry when no task is in progress.
    */
   public final void reset() {
      super.reset();
      this.mainTasks = null;
      this.subTasks = null;
      this.focusedColumn = -1;
      this.mainSelected = 0;
      this.subSelected = 0;
      this.hiddenSelected = 0;
      this.inDetail = false;
   }

   public final void paint() {
      if (this.hasFlag(16)) {
         super.paint();
         Game.font.setStyle(0);
         Graphics2.setColor(0);
         // Each panel gets a black background 1 px larger than its area on every side; the border
         // drawn next uses the same rectangle.
         Graphics2.fillRect(this.col1X - 1, this.rowY - 1, this.colWidth + 2, this.colHeight + 2);
         Graphics2.fillRect(this.col2X - 1, this.col2Y - 1, this.col2Width + 2, this.col2Height + 2);
         Graphics2.fillRect(this.col3X - 1, this.col3Y - 1, this.col3Width + 2, this.col3Height + 2);
         int state = this.state;
         Graphics2.setColor(16777215);
         // Only when the base state is 2 is the focused panel's border drawn red (0xFF0000);
         // otherwise all borders are white.
         if (state == 2 && this.focusedColumn == 0) {
            Graphics2.setColor(16711680);
         }

         Graphics2.drawRect(this.col1X - 1, this.rowY - 1, this.colWidth + 2, this.colHeight + 2);
         Graphics2.setColor(16777215);
         if (state == 2 && this.focusedColumn == 1) {
            Graphics2.setColor(16711680);
         }

         Graphics2.drawRect(this.col2X - 1, this.col2Y - 1, this.col2Width + 2, this.col2Height + 2);
         Graphics2.setColor(16777215);
         if (state == 2 && this.focusedColumn == 2) {
            Graphics2.setColor(16711680);
         }

         Graphics2.drawRect(this.col3X - 1, this.col3Y - 1, this.col3Width + 2, this.col3Height + 2);
         // Task rows begin one row below each panel's top, because the top row holds the panel
         // title.
         int mainRowY = this.rowY + 15;
         int subRowY = this.col2Y + 15;
         int hiddenRowY = this.col3Y + 15;
         // The title uses style 0 when its panel is the detail panel and style 14 otherwise. Rows
         // of the other panels keep this style 14, because the style switch below runs only for
         // the focused panel.
         if (this.inDetail && this.focusedColumn == 0) {
            Game.font.setStyle(0);
         } else {
            Game.font.setStyle(14);
         }

         Game.font.drawString(Graphics2.graphics, "主线任务", this.left + (this.width >> 1), this.rowY, 17);
         int[][] list;
         // Nothing is listed when the selection is not below the count, which also covers an empty
         // panel.
         if ((list = this.mainTasks) != null && this.mainSelected < this.mainCount) {
            // The window is limited to the list size, so 3 main tasks with 7 visible rows draw 3
            // rows.
            int rows = this.visibleRowsMain > this.mainCount ? this.mainCount : this.visibleRowsMain;
            int first;
            // Once the selection passes the window, it stays on the bottom row. Example: 7 visible
            // rows and mainSelected 9 give first 3, showing entries 3 to 9.
            if (this.mainSelected > this.visibleRowsMain - 1) {
               first = this.mainSelected - this.visibleRowsMain + 1;
            } else {
               first = 0;
            }

            for(int row = 0; row < rows; ++row) {
               int index = row + first;
               int nameId = list[index][3];
               int status = list[index][2];
               int counted = list[index][5];
               if (this.inDetail) {
                  if (this.focusedColumn == 0) {
                     // In detail mode the selected row uses style 2 and the other rows of this
                     // panel use style 0.
                     if (index == this.mainSelected) {
                        Game.font.setStyle(2);
                     } else {
                        Game.font.setStyle(0);
                     }
                  }
               } else {
                  Game.font.setStyle(14);
               }

               // The counter is shown only for counted tasks in status 2 or 3, as
               // progress/required; progress 3 of 5 prints "3/5".
               if (counted > 0 && (status == 2 || status == 3)) {
                  int required = list[index][6];
                  int progress = list[index][7];
                  String counter = progress + "/" + required;
                  Game.font.drawString(Graphics2.graphics, counter, this.textX - 40, mainRowY + row * 15, 24);
               }

               String statusText = "???";
               String name = TextTable.getText(nameId);
               // Status 0 and 1 hide both name and status as "???"; 2 shows in progress, 3 ready
               // to submit and 4 submitted. Other values show the name with "???" as status.
               switch(status) {
               case 0:
               case 1:
                  statusText = "???";
                  name = "???";
                  break;
               case 2:
                  statusText = "进行中";
                  break;
               case 3:
                  statusText = "可提交";
                  break;
               case 4:
                  statusText = "已提交";
               }

               // The name is drawn left-aligned from the panel's left edge (anchor 20), on the
               // same baseline row as the status.
               Game.font.drawString(Graphics2.graphics, name, this.col1X, mainRowY + row * 15, 20);
               Game.font.drawString(Graphics2.graphics, statusText, this.textX, mainRowY + row * 15, 24);
            }
         }

         if (this.inDetail && this.focusedColumn == 1) {
            Game.font.setStyle(0);
         } else {
            Game.font.setStyle(14);
         }

         Game.font.drawString(Graphics2.graphics, "支线任务", this.left + (this.width >> 1), this.col2Y, 17);
         // The side panel repeats the main panel's logic, using subTasks, subSelected and
         // visibleRowsSub.
         if ((list = this.subTasks) != null && this.subSelected < this.subCount) {
            int rows = this.visibleRowsSub > this.subCount ? this.subCount : this.visibleRowsSub;
            int first;
            // Example: 6 visible side rows with subSelected 8 give first 3, so entries 3 to 8 are
            // drawn.
            if (this.subSelected > this.visibleRowsSub - 1) {
               first = this.subSelected - this.visibleRowsSub + 1;
            } else {
               first = 0;
            }

            for(int row = 0; row < rows; ++row) {
               int index = row + first;
               int nameId = list[index][3];
               int status = list[index][2];
               int counted = list[index][5];
               if (this.inDetail) {
                  // Style changes here only while the side panel has the detail focus.
                  if (this.focusedColumn == 1) {
                     if (index == this.subSelected) {
                        Game.font.setStyle(2);
                     } else {
                        Game.font.setStyle(0);
                     }
                  }
               } else {
                  Game.font.setStyle(14);
               }

               if (counted > 0 && (status == 2 || status == 3)) {
                  int required = list[index][6];
                  int progress = list[index][7];
                  String counter = progress + "/" + required;
                  Game.font.drawString(Graphics2.graphics, counter, this.textX - 40, subRowY + row * 15, 24);
               }

               String statusText = "???";
               String name = TextTable.getText(nameId);
               switch(status) {
               case 0:
               case 1:
                  statusText = "???";
                  name = "???";
                  break;
               case 2:
                  statusText = "进行中";
                  break;
               case 3:
                  statusText = "可提交";
                  break;
               case 4:
                  statusText = "已提交";
               }

               Game.font.drawString(Graphics2.graphics, name, this.col2X, subRowY + row * 15, 20);
               Game.font.drawString(Graphics2.graphics, statusText, this.textX, subRowY + row * 15, 24);
            }
         }

         if (this.inDetail && this.focusedColumn == 2) {
            Game.font.setStyle(0);
         } else {
            Game.font.setStyle(14);
         }

         Game.font.drawString(Graphics2.graphics, "隐藏任务", this.left + (this.width >> 1), this.col3Y, 17);
         // The hidden panel uses the same logic, with hiddenTasks and hiddenSelected.
         if ((list = this.hiddenTasks) != null && this.hiddenSelected < this.hiddenCount) {
            int rows = this.visibleRowsHidden > this.hiddenCount ? this.hiddenCount : this.visibleRowsHidden;
            int first;
            // With a single visible row, first always equals hiddenSelected, so only the selected
            // hidden task is shown.
            if (this.hiddenSelected > this.visibleRowsHidden - 1) {
               first = this.hiddenSelected - this.visibleRowsHidden + 1;
            } else {
               first = 0;
            }

            for(int row = 0; row < rows; ++row) {
               int index = row + first;
               int nameId = list[index][3];
               int status = list[index][2];
               int counted = list[index][5];
               if (this.inDetail) {
                  if (this.focusedColumn == 2) {
                     if (index == this.hiddenSelected) {
                        Game.font.setStyle(2);
                     } else {
                        Game.font.setStyle(0);
                     }
                  }
               } else {
                  Game.font.setStyle(14);
               }

               // Hidden tasks show the same counter as the other panels, under the same status 2
               // or 3 rule.
               if (counted > 0 && (status == 2 || status == 3)) {
                  int required = list[index][6];
                  int progress = list[index][7];
                  String counter = progress + "/" + required;
                  Game.font.drawString(Graphics2.graphics, counter, this.textX - 40, hiddenRowY + row * 15, 24);
               }

               String statusText = "???";
               String name = TextTable.getText(nameId);
               switch(status) {
               case 0:
               case 1:
                  statusText = "???";
                  name = "???";
                  break;
               case 2:
                  statusText = "进行中";
                  break;
               case 3:
                  statusText = "可提交";
                  break;
               case 4:
                  statusText = "已提交";
               }

               // Hidden rows are drawn at the hidden panel's left edge, below its title row.
               Game.font.drawString(Graphics2.graphics, name, this.col3X, hiddenRowY + row * 15, 20);
               Game.font.drawString(Graphics2.graphics, statusText, this.textX, hiddenRowY + row * 15, 24);
            }
         }

         if (this.inDetail) {
            int barY = 0;
            // The total comes from scrollTotal, which is fixed when detail mode was entered; the
            // position is refreshed below from the focused panel every frame.
            int total = this.scrollTotal;
            int rows = 0;
            switch(this.focusedColumn) {
            case 0:
               barY = mainRowY;
               rows = this.visibleRowsMain;
               this.scrollPos = this.mainSelected;
               break;
            case 1:
               barY = subRowY;
               rows = this.visibleRowsSub;
               this.scrollPos = this.subSelected;
               break;
            case 2:
               barY = hiddenRowY;
               rows = this.visibleRowsHidden;
               this.scrollPos = this.hiddenSelected;
            }

            // No bar appears when the whole list fits. Otherwise a 3-px-wide bar runs the height
            // of the visible rows, 7 px inside the right edge.
            if (total > rows) {
               BaseScreen.drawScrollBar(this.left + this.width - 4 - 3, barY, 3, rows * 15, this.scrollPos, rows, total);
            }
         }

      }
   }

   public final void onKeyPress(int key) {
      // In detail mode, key 1 only leaves detail mode: the base handler receives key 2 instead of
      // key 1.
      if (key == 1 && this.inDetail) {
         key = 2;
         this.inDetail = false;
      }

      super.onKeyPress(key);
   }

   public final boolean handleInput(Message message) {
      int[] params = message.getParams();
      switch(message.getType()) {
      case 2:
         int keys = params[1];
         // Mask 258: in detail mode this moves the selection up one, stopping at 0; otherwise it
         // moves focus to the previous panel, stopping at the main panel.
         if ((keys & 258) != 0) {
            if (this.inDetail) {
               switch(this.focusedColumn) {
               case 0:
                  if (this.mainSelected > 0) {
                     --this.mainSelected;
                  }
                  break;
               case 1:
                  if (this.subSelected > 0) {
                     --this.subSelected;
                  }
                  break;
               case 2:
                  if (this.hiddenSelected > 0) {
                     --this.hiddenSelected;
                  }
               }
            } else if (this.focusedColumn > 0) {
               --this.focusedColumn;
            }
         } else if ((keys & 16388) != 0) {
            if (this.inDetail) {
               switch(this.focusedColumn) {
               case 0:
                  if (this.mainSelected < this.mainCount - 1) {
                     ++this.mainSelected;
                  }
                  break;
               case 1:
                  if (this.subSelected < this.subCount - 1) {
                     ++this.subSelected;
                  }
                  break;
               case 2:
                  if (this.hiddenSelected < this.hiddenCount - 1) {
                     ++this.hiddenSelected;
                  }
               }
            } else if (this.focusedColumn < 2) {
               ++this.focusedColumn;
            }
         } else if ((keys & 1032) != 0) {
         } else if ((keys & 4112) != 0) {
         } else if ((keys & 264224) != 0) {
            // Mask 264224 outside detail mode enters it only when the focused panel has at least
            // one task, and sets the scroll state for that panel.
            if (!this.inDetail) {
               int count = 0;
               switch(this.focusedColumn) {
               case 0:
                  count = this.mainCount;
                  break;
               case 1:
                  count = this.subCount;
                  break;
               case 2:
                  count = this.hiddenCount;
               }

               if (count > 0) {
                  this.inDetail = true;
                  switch(this.focusedColumn) {
                  case 0:
                     this.scrollTotal = this.mainCount;
                     this.scrollPos = this.mainSelected;
                     break;
                  case 1:
                     this.scrollTotal = this.subCount;
                     this.scrollPos = this.subSelected;
                     break;
                  case 2:
                     this.scrollTotal = this.hiddenCount;
                     this.scrollPos = this.hiddenSelected;
                  }
               }
            } else {
               // Inside detail mode, screen 56 opens for the player's actor unless the selected
               // task has status 0 or 1, the ones shown as "???".
               int status = 0;
               switch(this.focusedColumn) {
               case 0:
                  status = this.mainTasks[this.mainSelected][2];
                  break;
               case 1:
                  status = this.subTasks[this.subSelected][2];
                  break;
               case 2:
                  status = this.hiddenTasks[this.hiddenSelected][2];
               }

               if (status != 0 && status != 1) {
                  Game.openScreen(56, Game.player.actorId);
               }
            }
         }
         break;
      case 3:
         // A type-3 message with code 115 shows the selected task's description text (entry slot
         // 4). It indexes the selected entry directly, so the focused panel must hold a task.
         if (params[0] == 115) {
            int descriptionId = 0;
            switch(this.focusedColumn) {
            case 0:
               descriptionId = this.mainTasks[this.mainSelected][4];
               break;
            case 1:
               descriptionId = this.subTasks[this.subSelected][4];
               break;
            case 2:
               descriptionId = this.hiddenTasks[this.hiddenSelected][4];
            }

            Game.showText(TextTable.getText(descriptionId));
         }
      }

      // Returns true for every message type and every branch.
      return true;
   }
}
