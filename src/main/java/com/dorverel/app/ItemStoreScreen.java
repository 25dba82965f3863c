/*
 * Runs a sell screen over the hero's bag: a row of five category tabs, a scrolling grid of item
 * cells and an info panel for the highlighted item. show resets the state and enterTab computes
 * every coordinate that draw and showPriceTip later read. Input arrives through accept. Each move
 * of the selection refreshes the cached item fields through showPriceTip, loadItemInfo and
 * applySelectedItem, and draw only paints from those fields. A confirm on a sellable item opens a
 * quantity dialogue tagged 117. Its reply removes the items and credits price times amount in
 * gold.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.GameEngine;
import app.game.TextRenderer;

public final class ItemStoreScreen extends MainMenuScreen {
   /**
    * Index 0..4 into ItemStorage.bags and into the tab labels; it wraps in both directions when
    * changed from the tab row.
    */
   private int selectedTab;
   /**
    * -1 means focus is on the tab row; otherwise a bag slot index in row-major order over gridCols
    * columns. It may run past the bag's item count up to the last cell of the grid.
    */
   private int selectedIndex;
   private int panelWidth;
   private int rowHeight;
   private int selectorX;
   private int panelY;
   private int gridWidth;
   private int gridHeight;
   private int gridX;
   private int gridY;
   /**
    * Visible grid rows and columns, derived in enterTab from the screen size with 22-pixel cells.
    */
   private int gridRows;
   private int gridCols;
   /**
    * Info panel box placed below the grid, with the same width as the selector row or the grid,
    * whichever is wider.
    */
   private int infoX;
   private int infoY;
   private int infoWidth;
   private int infoHeight;
   /**
    * Replaced by defaultCategoryNames in show, so these labels are only seen before show runs.
    */
   private String[] categoryNames = new String[]{"装备", "材料", "药品", "其他", "宝物"};
   private static String[] defaultCategoryNames;
   private String itemDesc = "";
   private String itemName = "";
   private String itemKind = "";
   private String attrName = "";
   private String itemProp = "";
   private String itemGrade = "";
   /**
    * Cached details of the selected item, filled by loadItemInfo and only read by draw.
    */
   private int itemLevel;
   private int itemType;
   /**
    * One value per stat index parsed from the slot's stat text; draw names indices 0 to 11.
    */
   private int[] itemBonus = null;
   /**
    * Line breaks for itemDesc at infoWidth - 2 pixels, so they must be recomputed if enterTab
    * changes the width.
    */
   private short[] descLines = null;
   /**
    * Whether the hero meets the level and job requirements; a false value draws that value with
    * colour index 8.
    */
   private boolean levelMet = false;
   private boolean attrMet = false;

   /**
    * Puts focus on the tab row with the first tab chosen. enterTab(7) runs before the labels are
    * swapped so that the layout exists before the first draw.
    */
   public final void show() {
      super.show();
      super.setMoveFlag(2);
      this.selectedTab = 0;
      this.selectedIndex = -1;
      this.enterTab(7);
      this.categoryNames = defaultCategoryNames;
   }

   /**
    * Derives all grid and panel geometry from the inherited screen size. Example with width 240
    * and height 320: repeat 264, total 216, aux 262, gridSpace 111, giving 5 rows and 10 columns,
    * a 220 by 110 grid and infoHeight 136.
    */
   public final void enterTab(int areaCode) {
      super.enterTab(areaCode);
      int itemSize = 22;
      int gapSize = 4;
      int pad = 2;
      // Height left after 31 pixels at the top and 25 at the bottom; half of it, less 2 padding,
      // goes to the selector row and grid.
      int repeat = super.height - 31 - 25;
      int total = super.width - 24;
      int aux = repeat - pad;
      int auxHalf = aux * 50 / 100;
      int gridSpace = auxHalf - 16 - gapSize;
      // a partly visible cell counts when at least 18 of its 22 pixels fit
      this.gridRows = gridSpace / itemSize + gridSpace % itemSize / (itemSize - 4);
      this.gridCols = total / itemSize + total % itemSize / (itemSize - 4);
      int selectorWidth = 152;
      this.panelWidth = selectorWidth;
      this.rowHeight = 16;
      // The -4 and +4 cancel, so the grid is exactly 22 pixels per cell.
      this.gridWidth = this.gridCols * itemSize - gapSize + gapSize;
      this.gridHeight = this.gridRows * itemSize - gapSize + gapSize;
      // The info panel takes what the tab row and grid leave of aux.
      int infoHeight = aux - this.rowHeight - this.gridHeight;
      selectorWidth = this.panelWidth;
      int gridW = this.gridWidth;
      // The selector and info boxes are as wide as the wider of the 152-pixel tab row and the
      // grid; they are centred horizontally.
      if (selectorWidth <= gridW) {
         selectorWidth = gridW;
      }

      this.selectorX = super.left + (super.width - selectorWidth >> 1);
      // Because infoHeight equals repeat - 18 - gridHeight, the shift term is always -4 >> 1 = -2,
      // so panelY is always top + 29.
      this.panelY = super.top + 31 + (repeat - this.rowHeight - this.gridHeight - gapSize - pad - infoHeight >> 1);
      this.gridX = this.selectorX;
      this.gridY = this.panelY + this.rowHeight + gapSize;
      selectorWidth = this.panelWidth;
      gridW = this.gridWidth;
      if (selectorWidth <= gridW) {
         selectorWidth = gridW;
      }

      this.infoWidth = selectorWidth;
      this.infoHeight = infoHeight;
      this.infoX = this.gridX;
      // The info box starts half a gap below the grid, and draw insets its frame 2 pixels up and
      // left.
      this.infoY = this.gridY + this.gridHeight + (gapSize >> 1);
   }

   /**
    * Besides the inherited handling, it clears the inherited visible flag.
    */
   public final void back() {
      super.back();
      super.visible = false;
   }

   /**
    * Paints nothing unless status bit 16 is set. The order is tab row, title, info panel, grid,
    * selection frame and then the scroll bar.
    */
   public final void draw() {
      if (this.hasStatus(16)) {
         super.draw();
         // Five 28 by 16 buttons, 30 pixels apart; the chosen tab gets colour index 6 only while
         // the move flag is 2.
         for(int tab = 0; tab < 5; ++tab) {
            GameEngine.setDrawColor(0);
            GameEngine.fillScreenRect(this.selectorX + tab * 30, this.panelY, 28, 16);
            GameEngine.setDrawColor(14606287);
            GameEngine.drawRect(this.selectorX + tab * 30, this.panelY, 28, 16);
            if (this.selectedTab == tab) {
               if (this.moveFlag == 2) {
                  GameContext.uiFont.setColorIndex(6);
               } else {
                  GameContext.uiFont.setColorIndex(0);
               }
            } else {
               GameContext.uiFont.setColorIndex(0);
            }

            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.categoryNames[tab], this.selectorX + tab * 30 + 1, this.panelY + 1, 20);
         }

         GameContext.uiFont.setColorIndex(0);
         sendRelease(super.left + (super.width >> 1), super.top);
         GameContext.uiFont.drawString(GameEngine.currentGraphics, "卖", super.left + (super.width >> 1), super.top + 13, 3);
         // Row and column of the selection. With -1, Java's truncating division gives row 0 and
         // column -1.
         int texOffsetY = this.selectedIndex / this.gridCols;
         int itemOffsetX = this.selectedIndex % this.gridCols;
         int itemCount = ItemStorage.bags[this.selectedTab].length;
         int px = this.infoX;
         int py = this.infoY;
         int pwidth = this.infoWidth;
         int pheight = this.infoHeight;
         GameEngine.setDrawColor(0);
         GameEngine.fillScreenRect(px - 2, py - 2, pwidth, pheight);
         GameEngine.setDrawColor(7500402);
         GameEngine.drawRect(px - 2, py - 2, pwidth, pheight);
         DataReader item;
         // Item details are drawn only for an in-range selection whose slot holds a positive item
         // id. The fields read below come from the last loadItemInfo call.
         if (itemCount > 0 && this.selectedIndex < itemCount && this.selectedIndex >= 0 && (item = ItemStorage.getBagSlot(this.selectedTab, this.selectedIndex)).getInt(1) > 0) {
            int rightX = this.infoX + this.infoWidth - 90;
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.itemName, this.infoX + (this.infoWidth >> 1), this.infoY, 17);
            // An empty grade string, which loadItemInfo sets for grade codes outside 1 to 5, is
            // shown as the plain "普通" label.
            if (this.itemGrade.equals("")) {
               GameContext.uiFont.drawString(GameEngine.currentGraphics, "普通", this.infoX + this.infoWidth - 4, this.infoY, 24);
            } else {
               GameContext.uiFont.drawString(GameEngine.currentGraphics, this.itemGrade + "级", this.infoX + this.infoWidth - 4, this.infoY, 24);
            }

            GameContext.uiFont.setColorIndex(6);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "等级：", this.infoX, this.infoY + 14, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "职业：", rightX, this.infoY + 14, 20);
            // The type label is looked up again on each frame from the cached itemType.
            this.itemKind = ItemSprite.getCategoryName(this.itemType);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "类型：", this.infoX, this.infoY + 28, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "属性：", rightX, this.infoY + 28, 20);
            if (!this.levelMet) {
               GameContext.uiFont.setColorIndex(8);
            } else {
               GameContext.uiFont.setColorIndex(0);
            }

            GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + this.itemLevel, this.infoX + 35, this.infoY + 14, 20);
            if (!this.attrMet) {
               GameContext.uiFont.setColorIndex(8);
            } else {
               GameContext.uiFont.setColorIndex(0);
            }

            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.attrName, rightX + 35, this.infoY + 14, 20);
            GameContext.uiFont.setColorIndex(0);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.itemKind, this.infoX + 35, this.infoY + 28, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.itemProp, rightX + 35, this.infoY + 28, 20);
            GameEngine.setDrawColor(16777215);
            GameEngine.fillScreenRect(this.infoX - 2, this.infoY + 42, this.infoWidth, 1);
            // px is reused here as the bonus count and pwidth below as the y of each stat line.
            px = this.itemBonus.length;
            pheight = 0;
            String attrName = "";
            int nowY = 0;
            int j = 0;
            // Types 1 to 4 show the wrapped description under the divider; all other types list
            // the positive stat bonuses.
            if (this.itemType <= 4 && this.itemType > 0) {
               py = this.infoY + 42 + 1;
               GameContext.uiFont.setColorIndex(0);
               if (this.itemDesc != "" && this.descLines != null) {
                  GameContext.uiFont.drawLines(GameEngine.currentGraphics, this.itemDesc, this.descLines, this.infoX, py, 0, -1, 20);
               }
            } else {
               for(int i = 0; i < px; ++i) {
                  int num;
                  if ((num = this.itemBonus[i]) > 0) {
                     int nextY = this.infoX;
                     // Bonuses fill two columns: even counts go at infoX and odd counts at rightX
                     // + 14. Each pair shares one 14-pixel line, starting on the fourth line
                     // (offset 3 * 14) of the panel.
                     if (nowY % 2 != 0) {
                        nextY = rightX + 14;
                     }

                     pwidth = this.infoY + (3 + nowY / 2) * 14 + 1;
                     switch(i) {
                     case 0:
                        attrName = "力量";
                        break;
                     case 1:
                        attrName = "敏捷";
                        break;
                     case 2:
                        attrName = "体力";
                        break;
                     case 3:
                        attrName = "幸运";
                        break;
                     case 4:
                        attrName = "攻击";
                        break;
                     case 5:
                        attrName = "防御";
                        break;
                     case 6:
                        attrName = "闪避";
                        break;
                     case 7:
                        attrName = "命中";
                        break;
                     case 8:
                        attrName = "暴击";
                        break;
                     case 9:
                        attrName = "韧性";
                        break;
                     case 10:
                        attrName = "血量";
                        break;
                     case 11:
                        attrName = "蓝量";
                        break;
                     default:
                        break;
                     }

                     GameContext.uiFont.setColorIndex(0);
                     if (!attrName.equals("")) {
                        ++nowY;
                        GameContext.uiFont.drawString(GameEngine.currentGraphics, attrName + "：", nextY, pwidth, 20);
                        nextY += 33;
                        // statDelta picks the value colour and an arrow frame for -1 (colour 1,
                        // frame 91) and 1 (colour 2, frame 90), drawn 32 pixels right of the
                        // value.
                        if (i < statDelta.length) {
                           switch(statDelta[i]) {
                           case -1:
                              GameContext.uiFont.setColorIndex(1);
                              spriteSheet.drawFrameAt(GameEngine.currentGraphics, 91, nextY + 32, pwidth + 2, 0);
                              break;
                           case 0:
                              GameContext.uiFont.setColorIndex(0);
                              break;
                           case 1:
                              GameContext.uiFont.setColorIndex(2);
                              spriteSheet.drawFrameAt(GameEngine.currentGraphics, 90, nextY + 32, pwidth + 2, 0);
                           }
                        }
                     }

                     // The value is drawn 33 pixels right of the label's x.
                     GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + num, nextY, pwidth, 20);
                  }
               }
            }
         }

         py = this.gridRows;
         int maxCols = this.gridCols;
         pwidth = this.gridX;
         pheight = this.gridY;

         int j;
         int itemY;
         int topRow;
         for(j = 0; j < py; ++j) {
            for(itemY = 0; itemY < maxCols; ++itemY) {
               int colX = pwidth + itemY * 22;
               topRow = pheight + j * 22;
               sendTap(colX, topRow);
               GameContext.uiFont.setColorIndex(0);
               // First visible row: the grid scrolls so that a selection below the visible area
               // sits on the bottom row. Example with 5 rows and 10 columns: index 73 is row 7, so
               // rows 3 to 7 are shown.
               int topRowx = this.selectedIndex / this.gridCols - py + 1;
               if (topRowx < 0) {
                  topRowx = 0;
               }

               int startIndex = j + topRowx;
               int itemIndex = startIndex * maxCols + itemY;
               // Cells past the bag's item count show an "X". Slots with item id 0 are left
               // without an icon.
               if (itemIndex < itemCount) {
                  DataReader cellItem;
                  int iconId;
                  if ((iconId = (cellItem = ItemStorage.getBagSlot(this.selectedTab, itemIndex)).getInt(1)) > 0) {
                     int amount = cellItem.getInt(2);
                     loadItem(iconId, colX + 2, topRow + 2);
                     // Stack counts are drawn for every tab but the first. On the first tab, a
                     // slot whose field 3 is 1 gets the sendSelect mark instead, and field 3 equal
                     // to 1 is what blocks the sale in accept.
                     if (this.selectedTab != 0) {
                        drawNumber(colX + 19, topRow + 11, amount, 5, 1);
                     } else if (cellItem.getInt(3) == 1) {
                        sendSelect(colX, topRow);
                     }
                  }
               } else {
                  GameContext.uiFont.drawString(GameEngine.currentGraphics, "X", colX + 4, topRow + 2, 20);
               }
            }
         }

         if (this.selectedIndex >= 0) {
            GameEngine.setDrawColor(16711680);
            itemY = pwidth + itemOffsetX * 22;
            topRow = pheight + texOffsetY * 22;
            // The frame row is clamped to the last visible row, matching the scroll rule used for
            // the grid.
            if (texOffsetY >= py) {
               topRow = pheight + (py - 1) * 22;
            }

            sendHold(itemY, topRow);
         }

         // Rows actually used, rounded up; the scroll bar appears only when they exceed the
         // visible rows and uses the selection's row as its position.
         j = itemCount / maxCols + (itemCount % maxCols != 0 ? 1 : 0);
         if (j > py) {
            drawProgressBar(super.left + super.width - 5 - 3, pheight, 3, py * 22 - 4, texOffsetY, py, j);
         }

      }
   }

   /**
    * Mode 1 while a cell is selected is turned into mode 2, which returns focus to the tab row
    * instead of setting the inherited visible flag. Every call drops the selection.
    */
   public final void setMoveFlag(int mode) {
      if (mode == 1) {
         if (this.selectedIndex >= 0) {
            mode = 2;
         } else {
            super.visible = true;
         }
      }

      this.selectedIndex = -1;
      super.setMoveFlag(mode);
      GameContext.drawRollNext();
   }

   /**
    * Type 2 messages carry a key bitmask in args[1] and drive navigation or selling. Type 3
    * messages with args[0] 117 are the sale dialogue's reply. It always returns true.
    */
   public final boolean accept(MessageDispatcher message) {
      int[] args = message.getArgs();
      switch(message.getType()) {
      case 2: {
         int keys = args[1];
         int itemCount = ItemStorage.bags[this.selectedTab].length;
         int cols = this.gridCols;
         int usedRows;
         // Navigation spans the larger of the used rows and the visible rows. Example: 23 items,
         // 10 columns and 5 grid rows give 3 used rows, so the selection can reach index 49, past
         // the last item.
         int rowCount = (usedRows = itemCount / this.gridCols + (itemCount % this.gridCols != 0 ? 1 : 0)) > this.gridRows ? usedRows : this.gridRows;
         // Mask 258 moves up a row. A move above the first row is undone, so the selection stays
         // put.
         if ((keys & 258) != 0) {
            if (this.selectedIndex >= 0) {
               this.selectedIndex -= cols;
               if (this.selectedIndex < 0) {
                  this.selectedIndex += cols;
               }

               // The cached info is refreshed only when the new index holds a bag entry. Otherwise
               // draw hides the panel text because of its own range check.
               if (this.selectedIndex < itemCount) {
                  this.showPriceTip();
                  this.loadItemInfo();
                  this.applySelectedItem();
               }
            }
            break;
         }

         // Mask 16388 moves down a row, and the move is undone if it would pass the last navigable
         // cell.
         if ((keys & 16388) != 0) {
            if (this.selectedIndex >= 0) {
               this.selectedIndex += cols;
               if (this.selectedIndex > cols * rowCount - 1) {
                  this.selectedIndex -= cols;
               }

               if (this.selectedIndex < itemCount) {
                  this.showPriceTip();
                  this.loadItemInfo();
                  this.applySelectedItem();
               }
            }
            break;
         }

         // Mask 1032 moves left within the grid, clamped at 0. From the tab row it cycles tabs
         // backwards, so 0 goes to 4.
         if ((keys & 1032) != 0) {
            if (this.selectedIndex >= 0) {
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = 0;
               }

               if (this.selectedIndex < itemCount) {
                  this.showPriceTip();
                  this.loadItemInfo();
                  this.applySelectedItem();
               }
            } else {
               this.selectedTab = (this.selectedTab - 1 + 5) % 5;
            }
            break;
         }

         // Mask 4112 moves right, clamped to the last navigable cell, or cycles tabs forward from
         // the tab row.
         if ((keys & 4112) != 0) {
            if (this.selectedIndex >= 0) {
               ++this.selectedIndex;
               if (this.selectedIndex > cols * rowCount - 1) {
                  this.selectedIndex = cols * rowCount - 1;
               }

               if (this.selectedIndex < itemCount) {
                  this.showPriceTip();
                  this.loadItemInfo();
                  this.applySelectedItem();
               }
            } else {
               this.selectedTab = (this.selectedTab + 1 + 5) % 5;
            }
            break;
         }

         // Mask 264224 confirms. From the tab row it enters the grid at index 0; inside the grid
         // it starts a sale.
         if ((keys & 264224) != 0) {
            if (this.selectedIndex < 0) {
               this.selectedIndex = 0;
               super.visible = false;
               if (this.selectedIndex < itemCount) {
                  this.showPriceTip();
                  this.loadItemInfo();
                  this.applySelectedItem();
               }
               break;
            }

            if (this.selectedIndex < itemCount) {
               DataReader item = ItemStorage.getBagSlot(this.selectedTab, this.selectedIndex);
               int itemId = item.getInt(1);
               GameContext.drawRollNext();
               if (itemId > 0) {
                  // Tab 3 is labelled "任务" in defaultCategoryNames, and its items are refused with
                  // a popup.
                  if (this.selectedTab == 3) {
                     GameContext.showMessage("任务物品无法出售！", 1000);
                     GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                     break;
                  }

                  // Equipped gear, marked by slot field 3 being 1, must be removed before it can
                  // be sold.
                  if (item.getInt(3) == 1) {
                     GameContext.showMessage("请先把该装备卸除！", 1000);
                     GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                     break;
                  }

                  int[] attrs = ItemSprite.getAttributes(itemId);
                  int nameId = attrs[12];
                  int price = attrs[10];
                  int count = ItemStorage.getBagItemCount(this.selectedTab, this.selectedIndex);
                  SceneSwitcher menuLayer = GameContext.menuLayer;
                  // The unit price attrs[10] and the stack count go to the dialogue. Code 117 tags
                  // the reply that arrives back here as a type 3 message.
                  GameContext.showDialogue("-卖出-", TextCache.getText(nameId), price, count, 117, menuLayer.id);
               }
            }
         }
         break;
      }
      case 3: {
         // Acts on the slot that is still selected, so the selection must not change while the
         // dialogue is open.
         if (args[0] == 117) {
            int amount = args[1];
            DataReader item = ItemStorage.getBagSlot(this.selectedTab, this.selectedIndex);
            int itemId = item.getInt(1);
            int price = ItemSprite.getAttributes(itemId)[10];
            // Total gold is unit price times the chosen amount, for example 15 times 4 gives 60.
            int gold = price * amount;
            ItemStorage.removeFromBagAt(this.selectedTab, amount, this.selectedIndex);
            TaskManager.onItemChange(itemId, amount, 2);
            GameContext.hero.addGold(gold);
            // The refresh runs after removal, so an emptied slot takes the empty branches of
            // showPriceTip and loadItemInfo.
            this.showPriceTip();
            this.loadItemInfo();
            this.applySelectedItem();
         }
         break;
      }
      default:
         break;
      }

      return true;
   }

   /**
    * Passes the selected slot to the inherited update; it is called after each selection change
    * that lands on a bag entry.
    */
   private void applySelectedItem() {
      super.applyUpdate(ItemStorage.getBagSlot(this.selectedTab, this.selectedIndex));
   }

   /**
    * Fills the cached fields draw needs from the item's attribute table. For an empty slot, only
    * the description is cleared.
    */
   private void loadItemInfo() {
      DataReader item;
      int itemId;
      if ((itemId = (item = ItemStorage.getBagSlot(this.selectedTab, this.selectedIndex)).getInt(1)) > 0) {
         int[] attrs = ItemSprite.getAttributes(itemId);
         this.itemName = TextCache.getText(attrs[12]);
         this.itemDesc = TextCache.getText(attrs[13]);
         this.itemType = attrs[0];
         // Wraps the description to the info panel's inner width.
         this.descLines = GameContext.uiFont.computeLineBreaks(this.itemDesc, this.infoWidth - 2);
         this.itemLevel = attrs[4];
         // The level check uses the raw requirement, before a requirement of 0 or less is shown as
         // 1.
         if (GameContext.hero.getLevel() >= this.itemLevel) {
            this.levelMet = true;
         } else {
            this.levelMet = false;
         }

         switch(attrs[14]) {
         case 1:
            this.itemGrade = "D";
            break;
         case 2:
            this.itemGrade = "C";
            break;
         case 3:
            this.itemGrade = "B";
            break;
         case 4:
            this.itemGrade = "A";
            break;
         case 5:
            this.itemGrade = "S";
            break;
         default:
            this.itemGrade = "";
         }

         if (this.itemLevel <= 0) {
            this.itemLevel = 1;
         }

         int element = 0;
         // A fresh 24-entry array on each call, so bonuses never carry over from the previous
         // item.
         this.itemBonus = new int[24];
         String[] itemAttrs = ItemSprite.getItemAttrs(attrs[16]);
         String statText = item.getString(0);
         // Bonuses and the element apply only when the item has an attribute row and a stat
         // string. Otherwise element 0 is named. itemAttrs[2] must parse as an integer.
         if (itemAttrs != null && statText != null) {
            ((QuestStatus)GameContext.hero.getStats()).applyBonusString(this.itemBonus, statText, null);
            element = Integer.valueOf(itemAttrs[2]);
         }

         this.itemProp = ItemSprite.getElementName(element);
         int jobMask = attrs[5];
         // Met when the hero's total stat 20 shares a bit with the job mask. Example: mask 5 and
         // stat 1 give 1 & 5 = 1, which is met.
         if ((GameContext.hero.getStats().getTotalStats()[20] & jobMask) != 0) {
            this.attrMet = true;
         } else {
            this.attrMet = false;
         }

         // The exact mask picks the job label; masks not listed fall to "任意".
         switch(jobMask) {
         case 0:
            this.attrName = "初心者";
            break;
         case 1:
            this.attrName = "战士";
            break;
         case 2:
            this.attrName = "法师";
            break;
         case 5:
            this.attrName = "怒战士";
            break;
         case 9:
            this.attrName = "狂战士";
            break;
         case 17:
            this.attrName = "冰魔剑士";
            break;
         case 33:
            this.attrName = "火魔勇士";
            break;
         case 65:
            this.attrName = "混沌骑士";
            break;
         case 129:
            this.attrName = "狂魔斗士";
            break;
         case 257:
            this.attrName = "狂战士";
            break;
         case 513:
            this.attrName = "魔战士";
            break;
         case 1026:
            this.attrName = "寒冰魔导";
            break;
         case 2050:
            this.attrName = "火焰魔导";
            break;
         default:
            this.attrName = "任意";
            return;
         }
      } else {
         this.itemDesc = "";
      }
   }

   /**
    * Shows the selected item's sell price in a 2-second tip beside its grid cell, or takes the
    * drawRollNext path when the slot is empty.
    */
   private void showPriceTip() {
      int itemId;
      if ((itemId = ItemStorage.getBagSlot(this.selectedTab, this.selectedIndex).getInt(1)) > 0) {
         String tip = "\\0出售价格：\\2" + ItemSprite.getAttributes(itemId)[10] + "\\0";
         int cols = this.gridCols;
         int rows = this.gridRows;
         int col = this.selectedIndex % cols;
         int row = this.selectedIndex / cols;
         int halfCols = cols >> 1;
         int halfRows = rows >> 1;
         int rowOffset = row * 22;
         // Like draw, rows past the visible area are pinned to the bottom visible row.
         if (row >= this.gridRows) {
            rowOffset = (this.gridRows - 1) * 22;
         }

         int cellX = this.gridX + this.selectedIndex % this.gridCols * 22;
         int cellY = this.gridY + rowOffset;
         int anchor = 20;
         // measure has to run first, because getMaxLineWidth reads the width of the text it last
         // measured, and that width sizes the popup.
         GameContext.uiFont.measure(tip, null);
         int textWidth = TextRenderer.getMaxLineWidth();
         int tipX;
         int tipY;
         // place the tip on the side of the cell facing the grid centre
         if (col < halfCols) {
            tipX = cellX + 18 + 3 + 2;
            if (row < halfRows) {
               tipY = cellY + 9;
            } else {
               tipY = cellY - 9;
            }
         } else {
            tipX = cellX - 3;
            if (row < halfRows) {
               tipY = cellY + 9;
            } else {
               tipY = cellY - 9;
            }

            // Right-half cells use anchor 24, the value draw uses for the grade drawn against the
            // panel's right edge, with x 3 pixels left of the cell.
            anchor = 24;
         }

         GameContext.showMessage(tip, 2000);
         GameContext.showPopupWithStyle(tipX, tipY, textWidth + 2, -1, anchor);
      } else {
         GameContext.drawRollNext();
      }
   }

   static {
      // Tab labels installed by show. Index 3 is the quest tab that accept refuses to sell from.
      defaultCategoryNames = new String[]{"装备", "材料", "药品", "任务", "其他"};
   }
}
