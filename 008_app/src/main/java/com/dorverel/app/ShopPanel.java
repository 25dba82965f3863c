/*
 * A shop screen that lists one shop's item ids as a scrolling icon grid above an info box, moves a
 * selection cursor with the keys and buys the selected item. onOpen loads the id list, caching it
 * per shop id in a table held on ShopData. It then runs layout and loadItemInfo in that order,
 * because the text wrapping in loadItemInfo depends on the grid width that layout computes. Key
 * events move the selection and refresh the cached detail fields that paint draws. Confirming
 * opens a quantity dialog, and its result comes back as an event of type 3 with tag 116, which
 * checks gold and bag room before sending the purchase.
 */
package com.dorverel.app;

import java.util.Hashtable;

public final class ShopPanel extends GamePage {
   private int gridX;
   private int infoY;
   private int gridWidth;
   private int infoHeight;
   private int gridOriginX;
   private int gridOriginY;
   private int gridPixelWidth;
   private int gridPixelHeight;
   private int visibleRows;
   private int columns;
   private int totalRows;
   /**
    * Stays null until onOpen fills it, and onClose clears it again, so the next opening picks up
    * the list for whatever shop id is current then.
    */
   private int[] itemIds = null;
   private int itemCount;
   /**
    * A linear cell index (row * columns + col), which may point past itemCount onto an empty cell
    * of the visible grid.
    */
   private int selectedIndex;
   private String itemDescription = "";
   private String itemName = "";
   private String typeName = "";
   private String professionName = "";
   private String attributeText = "";
   private String gradeText = "";
   private int requiredLevel;
   private int itemType;
   /**
    * Holds 24 slots filled from the item's stat strings; paint gives names only to indexes 0 to
    * 11.
    */
   private int[] statBonuses = null;
   private short[] descriptionLines = null;
   /**
    * The vertical offset from the last detail line down to the price line.
    */
   private int lineHeight = 0;
   private boolean meetsLevel = false;
   private boolean meetsProfession = false;

   public final void layout(int mode) {
      super.layout(mode);
      // Takes the 31 px header and 25 px footer off the height, and 24 px of side margin off the
      // width.
      int areaHeight = super.screenHeight - 31 - 25;
      int areaWidth = super.screenWidth - 24;
      int contentHeight = areaHeight - 4;
      // the item grid takes 40% of the content height
      int gridAreaHeight = contentHeight * 40 / 100;
      // Each cell is 22 px including a 4 px gap, and a leftover of at least 18 px still fits one
      // more cell, because the last cell needs no gap. For example, 80 px gives 3 rows with 14 px
      // left, so 3 rows; 216 px of width gives 9 columns with 18 px left, so 10 columns.
      this.visibleRows = gridAreaHeight / 22 + gridAreaHeight % 22 / 18;
      this.columns = areaWidth / 22 + areaWidth % 22 / 18;
      // Ceiling division: 23 items in 10 columns gives 2 full rows plus 1, so 3 rows.
      this.totalRows = this.itemCount / this.columns + (this.itemCount % this.columns != 0 ? 1 : 0);
      // The -4 and +4 cancel, so the grid is exactly columns * 22 px wide.
      this.gridPixelWidth = this.columns * 22 - 4 + 4;
      this.gridPixelHeight = this.visibleRows * 22 - 4 + 4;
      this.gridOriginX = super.panelX + (super.screenWidth - this.gridPixelWidth >> 1);
      int infoAreaHeight = contentHeight - this.gridPixelHeight;
      // infoAreaHeight equals areaHeight - 4 - gridPixelHeight, so the bracketed term works out to
      // zero and the grid sits directly under the 31 px header.
      this.gridOriginY = super.panelY + 31 + (areaHeight - this.gridPixelHeight - 4 - infoAreaHeight >> 1);
      this.gridWidth = this.gridPixelWidth;
      this.infoHeight = infoAreaHeight;
      this.gridX = this.gridOriginX;
      // The info box starts 4 px below the grid and reuses the grid's x position and width.
      this.infoY = this.gridOriginY + this.gridPixelHeight + 4;
   }

   public final void onOpen() {
      super.onOpen();
      super.setState(2);
      this.selectedIndex = 0;
      this.needsRedraw = true;
      int shopId = GamePage.shopId;
      // The shared cache is created lazily the first time any shop opens.
      if (!ShopData.cacheReady) {
         ShopData.cache = new Hashtable();
         ShopData.cacheReady = true;
      }

      Integer key = new Integer(shopId);
      ShopData data;
      // On a miss, the "VND" + shopId section of /vnd.ini is loaded and its id array is read from
      // key 0. The entry is cached even when that key is absent, so a later opening finds the same
      // null list.
      if ((data = (ShopData)ShopData.cache.get(key)) == null) {
         Hashtable table = Engine.resourceLoader.loadTable("/vnd.ini", 0, 0, "VND" + shopId, "UTF-8");
         data = new ShopData();
         ShopData.cache.put(key, data);
         data.itemIds = (int[])table.get(new Integer(0));
      }

      // A list that is already present is kept. Only onClose resets it, so a reopened panel reads
      // the cache again.
      if (this.itemIds == null) {
         this.itemIds = data.itemIds;
      }

      // An undefined shop is shown as an empty grid.
      if (this.itemIds == null) {
         (new StringBuffer()).append("未定义商铺：").append(GamePage.shopId);
         this.itemCount = 0;
      } else {
         this.itemCount = this.itemIds.length;
      }

      // itemCount must be set before layout, because layout uses it for totalRows.
      this.layout(6);
      this.loadItemInfo();
      this.updateSelectedItem();
   }

   public final void onClose() {
      super.onClose();
      this.itemIds = null;
   }

   public final boolean handleEvent(InputEvent event) {
      int[] args = event.getArgs();
      // Type 2 carries key bits in args[1]. Type 3 carries a dialog result, with its tag in
      // args[0] and the chosen count in args[1].
      switch(event.getType()) {
      case 2: {
         GameView.busy = true;
         int keys = args[1];
         int cols = this.columns;
         // Navigation covers at least the visible rows, so the cursor can move onto the empty
         // cells of a partly filled screen.
         int rows = this.totalRows > this.visibleRows ? this.totalRows : this.visibleRows;
         // Each mask tests a group of key bits. The first matching branch wins, so one event moves
         // the cursor once at most.
         if ((keys & 258) != 0) {
            // up: one row back
            if (this.selectedIndex >= 0) {
               // Moving up from the top row is undone: with 10 columns, index 3 becomes -7 and
               // goes back to 3.
               this.selectedIndex -= cols;
               if (this.selectedIndex < 0) {
                  this.selectedIndex += cols;
               }
            }

            // Details are reloaded only for a real item. On an empty cell, paint shows no details
            // because the index is past itemCount.
            if (this.selectedIndex < this.itemCount) {
               this.loadItemInfo();
               this.updateSelectedItem();
            }
         } else if ((keys & 16388) != 0) {
            // down: one row forward
            if (this.selectedIndex >= 0) {
               // Moving past the last navigable cell is undone: with 10 columns and 3 rows, index
               // 25 becomes 35, which is above 29, so it returns to 25.
               this.selectedIndex += cols;
               if (this.selectedIndex > cols * rows - 1) {
                  this.selectedIndex -= cols;
               }
            }

            if (this.selectedIndex < this.itemCount) {
               this.loadItemInfo();
               this.updateSelectedItem();
            }
         } else if ((keys & 1032) != 0) {
            // left
            if (this.selectedIndex >= 0) {
               // Because the index is linear, moving left from the start of a row goes to the end
               // of the previous row. It stops at 0.
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = 0;
               }
            }

            if (this.selectedIndex < this.itemCount) {
               this.loadItemInfo();
               this.updateSelectedItem();
            }
         } else if ((keys & 4112) != 0) {
            // right
            if (this.selectedIndex >= 0) {
               // Moving right also runs across rows, and is clamped at the last navigable cell.
               ++this.selectedIndex;
               if (this.selectedIndex > cols * rows - 1) {
                  this.selectedIndex = cols * rows - 1;
               }
            }

            if (this.selectedIndex < this.itemCount) {
               this.loadItemInfo();
               this.updateSelectedItem();
            }
         } else if ((keys & 264224) != 0 && this.selectedIndex < this.itemCount) {
            // confirm: ask how many to buy
            int[] record = DataTable.getItemRecord(this.itemIds[this.selectedIndex]);
            // record[12] is the name's string id and record[11] the unit price. Tag 116 ties the
            // dialog's answer back to the type 3 branch below.
            GameView.showTradeDialog("-买入-", StringTable.lookup(record[12]), record[11], -1, 116, GameView.cursorInfo.cursorFrame);
         }

         (new StringBuffer()).append("m_itemIndex = ").append(this.selectedIndex);
         break;
      }
      case 3:
         GameView.busy = true;
         if (args[0] == 116) {
            int count = args[1];
            int itemId = this.itemIds[this.selectedIndex];
            int[] record = DataTable.getItemRecord(itemId);
            // The total cost is the unit price times the count, for example 50 * 3 = 150.
            int cost = record[11] * count;
            (new StringBuffer()).append("buy item:").append(itemId).append(" conut :").append(count).append(", need cost :").append(cost);
            String message = "金币不足！";
            // Bag room is checked before any gold is taken. Gold is deducted locally and the
            // purchase is sent only when both checks pass.
            if (GameView.player.canAfford(cost)) {
               Engine.ItemSource item = DataTable.createItem(itemId, count, (int[])null);
               String result = "请确认背包空间足够！";
               if (ItemBag.hasRoom(item)) {
                  GameView.player.spendGold(cost);
                  ShopNet.send(itemId, count, 3);
                  result = "购买成功！";
               }

               GameView.showMessage(result, 1000);
               GameView.showAt(Engine.Graphics.getWidth() >> 1, Engine.Graphics.getHeight() >> 1, 33);
               break;
            }

            // When the player cannot afford the item, a pending confirmation opens confirm dialog
            // 2 instead of showing a message. Otherwise the message text is swapped only when
            // Confirm.ask(2) returns true.
            if (Confirm.ask(2)) {
               if (GameView.confirmPending) {
                  GameView.openConfirm(2);
                  break;
               }

               message = "金钱不够！";
            }

            GameView.showMessage(message, 1000);
            GameView.showAt(Engine.Graphics.getWidth() >> 1, Engine.Graphics.getHeight() >> 1, 33);
         }
         break;
      default:
         break;
      }

      // Every event is reported as handled, whatever its type.
      return true;
   }

   public final void paint() {
      // Nothing is drawn unless the base page has flag 16 set.
      if (!super.hasFlag(16)) {
         return;
      }

      super.paint();
      int index = this.selectedIndex;
      int cols = this.columns;
      // Gives the selection's row and column in the full, unscrolled grid.
      int selectedRow = index / cols;
      int selectedCol = index % cols;
      Engine.Graphics.setColor(7500402);
      GameView.TextRenderer.setStyle(0);
      GamePage.drawFrame(super.panelX + (super.screenWidth >> 1), super.panelY);
      GameView.TextRenderer.drawText(Engine.Graphics.canvas, "买", super.panelX + (super.screenWidth >> 1), super.panelY + 13, 3);
      Engine.Graphics.setColor(0);
      Engine.Graphics.fillRect(this.gridX - 2, this.infoY - 2, this.gridWidth, this.infoHeight);
      Engine.Graphics.setColor(7500402);
      Engine.Graphics.drawRect(this.gridX - 2, this.infoY - 2, this.gridWidth, this.infoHeight);
      int itemId;
      // Details are drawn only when the selection is on a real entry whose id is positive.
      if (this.itemCount > 0 && index < this.itemCount && index >= 0 && (itemId = this.itemIds[index]) > 0) {
         // The right-hand detail column starts 110 px in from the info box's right edge.
         int rightColumnX = this.gridX + this.gridWidth - 110;
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, this.itemName, this.gridX + (this.gridWidth >> 1), this.infoY, 17);
         if (this.gradeText.equals("")) {
            GameView.TextRenderer.drawText(Engine.Graphics.canvas, "普通", this.gridX + this.gridWidth - 4, this.infoY, 24);
         } else {
            GameView.TextRenderer.drawText(Engine.Graphics.canvas, this.gradeText + "级", this.gridX + this.gridWidth - 4, this.infoY, 24);
         }

         GameView.TextRenderer.setStyle(6);
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, "等级：", this.gridX, this.infoY + 16, 20);
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, "职业：", rightColumnX, this.infoY + 16, 20);
         this.typeName = DataTable.getTypeName(this.itemType);
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, "类型：", this.gridX, this.infoY + 32, 20);
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, "属性：", rightColumnX, this.infoY + 32, 20);
         // Style 8 marks a level or profession the player does not meet, and style 0 draws it
         // normally.
         if (!this.meetsLevel) {
            GameView.TextRenderer.setStyle(8);
         } else {
            GameView.TextRenderer.setStyle(0);
         }

         GameView.TextRenderer.drawText(Engine.Graphics.canvas, "" + this.requiredLevel, this.gridX + 45, this.infoY + 16, 20);
         if (!this.meetsProfession) {
            GameView.TextRenderer.setStyle(8);
         } else {
            GameView.TextRenderer.setStyle(0);
         }

         GameView.TextRenderer.drawText(Engine.Graphics.canvas, this.professionName, rightColumnX + 45, this.infoY + 16, 20);
         GameView.TextRenderer.setStyle(0);
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, this.typeName, this.gridX + 45, this.infoY + 32, 20);
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, this.attributeText, rightColumnX + 45, this.infoY + 32, 20);
         Engine.Graphics.setColor(16777215);
         Engine.Graphics.fillRect(this.gridX - 2, this.infoY + 48, this.gridWidth, 1);
         int statCount = this.statBonuses.length;
         int shown = 0;
         String label = "";
         int lineY = 0;
         // Item types 1 to 4 show their wrapped description. Every other type lists its positive
         // stat bonuses.
         if (this.itemType <= 4 && this.itemType > 0) {
            lineY = this.infoY + 48 + 1;
            GameView.TextRenderer.setStyle(0);
            // The description is wrapped again on every paint, at the box width less 2 px.
            if (this.itemDescription != "" && this.descriptionLines != null) {
               this.descriptionLines = GameView.TextRenderer.wrapText(this.itemDescription, this.gridWidth - 2);
               GameView.TextRenderer.drawLines(Engine.Graphics.canvas, this.itemDescription, this.descriptionLines, this.gridX, lineY, 0, -1, 20);
            }
         } else {
            for(int stat = 0; stat < statCount; ++stat) {
               int value = this.statBonuses[stat];
               if (value > 0) {
                  // two stats per line
                  int textX = this.gridX;
                  // Shown stats alternate between the left column and the right column (14 px past
                  // it), two to a line.
                  if (shown % 2 != 0) {
                     textX = rightColumnX + 14;
                  }

                  // Stats begin on the fourth detail row: shown values 0 and 1 go at infoY + 49,
                  // and 2 and 3 at infoY + 65.
                  lineY = this.infoY + 16 * (3 + shown / 2) + 1;
                  switch(stat) {
                  case 0:
                     label = "力量";
                     break;
                  case 1:
                     label = "敏捷";
                     break;
                  case 2:
                     label = "体力";
                     break;
                  case 3:
                     label = "幸运";
                     break;
                  case 4:
                     label = "攻击";
                     break;
                  case 5:
                     label = "防御";
                     break;
                  case 6:
                     label = "闪避";
                     break;
                  case 7:
                     label = "命中";
                     break;
                  case 8:
                     label = "暴击";
                     break;
                  case 9:
                     label = "韧性";
                     break;
                  case 10:
                     label = "血量";
                     break;
                  case 11:
                     label = "蓝量";
                     break;
                  default:
                     break;
                  }

                  GameView.TextRenderer.setStyle(0);
                  if (!label.equals("")) {
                     ++shown;
                     GameView.TextRenderer.drawText(Engine.Graphics.canvas, label + "：", textX, lineY, 20);
                     // The value is drawn 43 px to the right of its label.
                     textX += 43;
                     if (stat < this.separatorStyles.length) {
                        switch(this.separatorStyles[stat]) {
                        case -1:
                           GameView.TextRenderer.setStyle(1);
                           GamePage.ImageDrawer.draw(Engine.Graphics.canvas, 91, textX + 32, lineY + 2, 0);
                           break;
                        case 0:
                           GameView.TextRenderer.setStyle(0);
                           break;
                        case 1:
                           GameView.TextRenderer.setStyle(2);
                           GamePage.ImageDrawer.draw(Engine.Graphics.canvas, 90, textX + 32, lineY + 2, 0);
                           break;
                        default:
                           break;
                        }
                     }

                     GameView.TextRenderer.drawText(Engine.Graphics.canvas, "" + value, textX, lineY, 20);
                  }
               }
            }
         }

         int price = DataTable.getItemRecord(itemId)[11];
         // The price goes one lineHeight below the last line drawn; lineY stays 0 if no stat line
         // was drawn.
         GameView.TextRenderer.drawText(Engine.Graphics.canvas, "\\0价格：\\2" + price, this.gridX, lineY + this.lineHeight, 20);
      }

      int rows = this.visibleRows;
      int originX = this.gridOriginX;
      int originY = this.gridOriginY;
      int count = this.itemCount;
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            int cellX = originX + col * 22;
            int cellY = originY + row * 22;
            GamePage.drawCellFrame(cellX, cellY);
            GameView.TextRenderer.setStyle(0);
            // scroll so the selected row stays visible
            int firstRow = selectedRow - rows + 1;
            if (firstRow < 0) {
               firstRow = 0;
            }

            int cellIndex = (row + firstRow) * cols + col;
            if (cellIndex < count) {
               GamePage.drawItemIcon(this.itemIds[cellIndex], cellX + 2, cellY + 2);
            }
         }
      }

      if (index >= 0) {
         Engine.Graphics.setColor(16711680);
         int cursorX = originX + selectedCol * 22;
         int cursorY = originY + selectedRow * 22;
         // Once the view has scrolled, the cursor is pinned to the bottom visible row.
         if (selectedRow >= rows) {
            cursorY = originY + (rows - 1) * 22;
         }

         GamePage.drawCursor(cursorX, cursorY);
      }

      int total = this.totalRows;
      // The scroll bar appears only when there are more rows than fit on screen.
      if (total > rows) {
         GamePage.drawScrollBar(super.panelX + super.screenWidth - 5 - 3, originY, 3, rows * 22 - 4, selectedRow, rows, total);
      }

      // Clears the busy flag that handleEvent sets.
      GameView.busy = false;
   }

   private void updateSelectedItem() {
      // Only a real entry is passed to the base page, as a single unit.
      if (this.selectedIndex <= this.itemCount - 1) {
         Engine.ItemSource item = DataTable.createItem(this.itemIds[this.selectedIndex], 1, (int[])null);
         super.setSelectedItem(item);
      }
   }

   private void loadItemInfo() {
      if (this.selectedIndex <= this.itemCount - 1) {
         int itemId = this.itemIds[this.selectedIndex];
         if (itemId > 0) {
            int[] record = DataTable.getItemRecord(itemId);
            this.itemName = StringTable.lookup(record[12]);
            this.itemDescription = StringTable.lookup(record[13]);
            this.itemType = record[0];
            // Uses gridWidth, so layout has to run before this method.
            this.descriptionLines = GameView.TextRenderer.wrapText(this.itemDescription, this.gridWidth - 2);
            if (this.itemType <= 4 && this.itemType > 0) {
               // For described types, the price offset is the first wrapped line's height plus the
               // renderer's line gap, so at least one wrapped line is expected.
               this.lineHeight = GameView.TextRenderer.measureLine(this.descriptionLines[0]) + GameView.TextRenderer.getLineGap();
            } else {
               this.lineHeight = 16;
            }

            this.requiredLevel = record[4];
            if (GameView.player.getLevel() >= this.requiredLevel) {
               this.meetsLevel = true;
            } else {
               this.meetsLevel = false;
            }

            // Grades 1 to 5 show as D, C, B, A and S, and any other grade shows as an empty
            // string, which paint replaces with a default label.
            switch(record[14]) {
            case 1:
               this.gradeText = "D";
               break;
            case 2:
               this.gradeText = "C";
               break;
            case 3:
               this.gradeText = "B";
               break;
            case 4:
               this.gradeText = "A";
               break;
            case 5:
               this.gradeText = "S";
               break;
            default:
               this.gradeText = "";
            }

            // The level is clamped to 1 after meetsLevel is computed, so a level of 0 is displayed
            // as 1 and always counts as met.
            if (this.requiredLevel <= 0) {
               this.requiredLevel = 1;
            }

            int attribute = 0;
            // A fresh array is made for each selection, so no bonuses carry over from the previous
            // item.
            this.statBonuses = new int[24];
            String[] statStrings = DataTable.getStatStrings(record[16]);
            if (statStrings != null) {
               ((AttributeParser)GameView.player.getProperties()).setStats(this.statBonuses, statStrings[0], (int[])null);
               // statStrings[0] fills the bonuses and statStrings[2] holds the numeric attribute
               // id.
               attribute = Integer.valueOf(statStrings[2]);
            }

            this.attributeText = DataTable.getAttributeName(attribute);
            int profession = record[5];
            // The profession is a bit mask, and sharing any bit with the player's stat 20 meets
            // it. For example, 5 (bits 1 and 4) against a player value of 1 is met.
            if ((GameView.player.getProperties().getStats()[20] & profession) != 0) {
               this.meetsProfession = true;
            } else {
               this.meetsProfession = false;
            }

            // Only the exact mask values listed get their own name, and any other value shows the
            // catch-all label.
            switch(profession) {
            case 0:
               this.professionName = "初心者";
               return;
            case 1:
               this.professionName = "战士";
               return;
            case 2:
               this.professionName = "法师";
               return;
            case 5:
               this.professionName = "怒战士";
               return;
            case 9:
               this.professionName = "狂战士";
               return;
            case 17:
               this.professionName = "冰魔剑士";
               return;
            case 33:
               this.professionName = "火魔勇士";
               return;
            case 65:
               this.professionName = "混沌骑士";
               return;
            case 129:
               this.professionName = "狂魔斗士";
               return;
            case 257:
               this.professionName = "狂战士";
               return;
            case 513:
               this.professionName = "魔战士";
               return;
            case 1026:
               this.professionName = "寒冰魔导";
               return;
            case 2050:
               this.professionName = "火焰魔导";
               return;
            default:
               this.professionName = "任意";
            }
         } else {
            // A non-positive id clears only the description and leaves the other detail fields as
            // they were.
            this.itemDescription = "";
         }
      }
   }
}
