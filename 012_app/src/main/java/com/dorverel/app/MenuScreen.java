/*
 * Builds and runs a nested menu on the game canvas from rows of a table read once from /menu.ini,
 * each row an int array whose column 0 is an id and column 1 a nesting level. createMenu or
 * readMenu loads the table if needed, then selectMenu copies the rows after the chosen header row,
 * stopping at the first shallower one, into entries. show registers for input, builds sprites and
 * lays out rows, and close undoes that. handleEvent moves cursorIndex through findNextEntry, opens
 * children through activateSelected (pushing cursor and focus onto a short history) or backs out
 * through confirmSelection and popHistory. draw renders backdrop, title and the visible rows of
 * the current level from focus, and scrolls focus one step per frame to keep the selection on
 * screen.
 */
package com.dorverel.app;

import engine.ByteReader;
import engine.ConfigReader;
import engine.GameCanvas;
import engine.Image;
import engine.ItemSprite;
import engine.Renderer;

import java.util.Hashtable;
import java.util.Vector;

//===============================================================================================
// MenuScreen - Menu system
//===============================================================================================

public final class MenuScreen extends GameScreen
{

   /**
    * Static, so it reflects whichever menu was shown or closed last; show sets it and close clears
    * it.
    */
   public static boolean active = false;
   /**
    * Filled by show from Game.getSoftKeys and handed to Game.restoreSoftKeys by close on non-touch
    * devices.
    */
   private int[] savedSoftKeys = new int[2]; //打开菜单前的软键状态
   /**
    * Set to 6 by the constructor; values of 1 or less make draw and layoutEntries pin focus to
    * cursorIndex and hit-test against the first row position instead of the current row.
    */
   private int menuStyle;
   /**
    * Count of entries at the current level from countSameRow; computeBounds multiplies it by the
    * row height to size the panel.
    */
   private int sameRowCount;
   private boolean drawBackground = true;
   private boolean hasTitle = true;
   private String title = null;
   private ItemSprite[] sprites = null;
   private ItemSprite cursorSprite = null;
   private Image iconImage = null; //菜单图标图片
   private boolean hasIcons; //菜单项是否使用图标
   private int labelImageNo = -1;
   private int menuType; //菜单类型
   /**
    * Holds the menuTable row arrays themselves, inserted by reference, so writes such as
    * setEntryOffset and the flag bits set in show change the table rows too. Column 2 is a label
    * string index, column 3 flag bits, columns 4 to 6 the event payload, columns 9 and 10 icon
    * frames.
    */
   private Vector entries;
   private int entryCount; //菜单项数量
   /**
    * draw and layoutEntries also borrow this field as a walk pointer while stepping through rows.
    */
   private int cursorIndex; //当前选中项索引
   /**
    * Where drawing and layout of the current level start; draw moves it to scroll.
    */
   private int focus; //首个可见项索引
   /**
    * Index into menuTable of the header row, not the id in column 0; entries[i] is
    * menuTable[menuId + 1 + i]. close of a type 1 menu sets it to -1.
    */
   private int menuId; //菜单ID
   /**
    * Replaced with a new array by each computeBounds call.
    */
   private int[] bounds; //菜单边界 [x, y, w, h]
   /**
    * Room for five, but activateSelected pushes only while historyDepth is below 4. Example:
    * cursor 3 and focus 1 pack to 196609.
    */
   private int[] history; //焦点历史 (cursorIndex<<16)+focus
   private int historyDepth = 0;
   /**
    * Passed as the last argument of the event posted when a leaf entry is activated.
    */
   private int pendingAction = 0;
   /**
    * draw scrolls focus in this direction when the selected row was not drawn at all.
    */
   private int lastDirection = -1; //最近一次移动方向
   /**
    * Set by readMenu for root menus; narrows the panel to 144 wide, pins it at x 15 and switches
    * the cursor sprite to image 6.
    */
   private boolean cursorVisible;

   /**
    * Static, like centerX and itemWidth, so the getters report the menu laid out last.
    */
   private static short[] rowPositions;
   private static short centerX;
   private static short itemWidth;
   /**
    * Starts at 1; layoutEntries and every navigation key set it to 2, and a confirm with an entry
    * index only activates the already-selected row while it is 2.
    */
   private static int navMode = 1;
   /**
    * Reset to 1 by layoutEntries; draw sets -1 when the pointer is on a text row with shop enabled
    * and counts it back up otherwise. Arrows beside the selection show while it is positive
    * without a cursor, or while it is -1.
    */
   private static int arrowState = 1;
   /**
    * Added to the panel size by computeBounds; setOffsets and resetOffsets change them.
    */
   private static int extraWidth = 0;
   private static int extraHeight = 0;
   /**
    * Menus 121, 114 and 200 widen the panel by this, e.g. from 240 to 290.
    */
   private static int specialExtraWidth = 50;
   private static int spareOffset = 0;

   //精灵初始化参数
   private int[] spriteImage, spriteAnim, spriteXPercent, spriteYPercent, spriteX, spriteY;

   /**
    * Rows kept in ascending config key order; selectMenu and the menuId + cursorIndex lookups
    * depend on children following their header row in this order.
    */
   private static int[][] menuTable;
   private static boolean menuTableLoaded;
   /**
    * Loaded lazily by drawBackdrop and cached for all menus.
    */
   private static Image backdropImage = null; //背景装饰图片
   /**
    * draw sets it true just before painting the panel, so drawBackdrop does the painting.
    */
   private static boolean drawEnabled = false; //背景绘制启用
   /**
    * Tile width taken from frame 5 of the backdrop image; the height below comes from frame 3.
    */
   private static int imageWidth;       // 背景图 frame 宽
   private static int imageHeight;      // 背景图 frame 高


   //===============================================
   // 历史后退
   //===============================================
   private void popHistory()
   {
      // Restores the cursor and focus pushed by activateSelected, then rebuilds title, row count
      // and bounds for that level; menuId + focus is the table row just before entries[focus].
      if (historyDepth > 0) {
         historyDepth--;
         int packed = history[historyDepth];
         // cursorIndex sits in the high 16 bits and focus in the low 16; 196609 gives 3 and 1.
         cursorIndex = packed >> 16;
         focus = packed & 0xFFFF;
         loadEntryLabel(focus + menuId);
         countSameRow(focus);
         computeBounds();
         // Back at the root level with no history left, the soft keys return to the pair show uses
         // for root menus and nothing closes.
         if (historyDepth == 0 && isRootMenu()) {
            Game.setSoftKeys(3, -1, true);
            return;
         }
      } else if (menuType == 1) {
         if (menuId == findMenuIndex(20) || menuId == findMenuIndex(-1))
            Game.setFlag(true);

         if (menuId != findMenuIndex(90) && menuId != findMenuIndex(200) && menuId != findMenuIndex(204))
            close();
      }
   }


   //===============================================
   // 初始化菜单系统
   //===============================================
   private MenuScreen()
   {
      // history holds packed cursor/focus pairs; resetSlots fills the sprite parameters with -1 so
      // show creates no decorative sprites until readMenu fills them.
      entries = new Vector();
      byte[] menuTypes = {2, 5};
      this.menuTypes = menuTypes;
      menuStyle = 6;
      if (menuStyle <= 0) menuStyle = 1;
      history = new int[5];
      resetSlots();
   }


   private void resetSlots()
   {
      // Fresh arrays on each call; -1 in any slot makes show leave that slot without a sprite.
      spriteImage = new int[3];
      spriteAnim = new int[3];
      spriteXPercent = new int[3];
      spriteYPercent = new int[3];
      spriteX = new int[3];
      spriteY = new int[3];
      ItemSprite[] sprites = this.sprites;
      for (int i = 0; i < 3; i++) {
         if (sprites != null) {
            // 释放图片
            Image img = sprites[i].getImage();
            ImageLoader.release(img);
            sprites[i].setImage(null);
            ItemSprite.release(sprites[i]);
            sprites[i] = null;
         }
         spriteImage[i] = -1;
         spriteAnim[i] = -1;
         spriteXPercent[i] = -1;
         spriteYPercent[i] = -1;
         spriteX[i] = -1;
         spriteY[i] = -1;
      }
   }


   public final void resetSelection(int index)
   {
      cursorIndex = 1;
   }


   //===============================================
   // 查找下一个可用菜单项
   // useFocus: true=用focus指针, false=用cursorIndex指针
   // dir: 方向 (1=下一项, -1=上一项)
   //===============================================
   private boolean findNextEntry(int dir, boolean useFocus, int levelOffset)
   {
      boolean found = false;
      int idx;
      if (useFocus) {
         idx = this.focus;
      } else {
         idx = this.cursorIndex;
      }
      Vector v = this.entries;
      int[] entry = (int[]) v.elementAt(idx);
      // Target level is the start entry's level plus levelOffset: 0 moves among siblings, 1 looks
      // for a child.
      int targetLevel = entry[1] + levelOffset;
      int count = 0;
      int max = this.entryCount;
      // Walks circularly at most entryCount steps. Deeper rows are skipped, a row at the target
      // level is a hit, and a shallower row ends the search without moving. Example: levels
      // [1,2,2,1] with cursor 0 and levelOffset 1 give target 2 and land on index 1; moving down
      // from index 2 meets level 1 at index 3 and fails.
      while (count++ < max) {
         idx += dir;
         if (idx < 0) idx += max;
         if (idx >= max) idx -= max;
         entry = (int[]) v.elementAt(idx);
         // Rows with either of the two low flag bits are never landed on; the row beyond decides:
         // a different level keeps walking, the target level ends the search without a hit.
         if ((entry[3] & 3) != 0) {
            // 按相邻项的层级判断
            int[] next = (int[]) v.elementAt((idx + dir + max) % max);
            if (next[1] != targetLevel) continue;
         } else {
            if (entry[1] > targetLevel) continue;
            if (entry[1] >= targetLevel) found = true;
         }
         break;
      }
      if (found) {
         if (useFocus)
            focus = idx;
         else {
            cursorIndex = idx;
            // A successful descent also moves focus, so the child level is laid out and drawn from
            // its first row.
            if (levelOffset != 0) focus = cursorIndex;
         }
      }
      return found;
   }


   //===============================================
   // 激活当前选中的菜单项
   //===============================================
   private final void activateSelected()
   {
      // Pushes before trying to descend; when no child exists, popHistory takes the same pair back
      // off.
      if (historyDepth < 4) {
         history[historyDepth] = (cursorIndex << 16) + focus;
         historyDepth++;
      }
      // A row one level deeper below the cursor opens a submenu; otherwise the entry is a leaf and
      // runs its action.
      if (!findNextEntry(1, false, 1)) {
         // 没有子菜单，执行菜单项动作
         popHistory();
         int idx = cursorIndex;
         int[] entry = (int[]) entries.elementAt(idx);
         int action = pendingAction;
         // Flag 0x40 closes the menu before the action runs.
         if ((entry[3] & 0x40) != 0) {
            close();
         }
         // Action code 108 steps back a level instead of posting; any other code posts an event of
         // type 3 carrying columns 4 to 6 and pendingAction.
         if (entry[4] != 108) {
            InputEvent evt = InputEvent.create(3, new int[]{entry[4], entry[5], entry[6]}, null, 0, action);
            InputEvent.post(evt);
         } else
            confirmSelection();
      } else {
         // Since entries[i] is table row menuId + 1 + i, this is the table row just before the new
         // cursor entry; its columns 7, 8 or 2 give the submenu heading.
         int menuIdx = cursorIndex + menuId;
         loadEntryLabel(menuIdx);
         countSameRow(cursorIndex);
         // Menus 121 and 114 widen the panel by specialExtraWidth and switch the cursor sprite to
         // animation 17 before the bounds are computed.
         if (menuIdx == findMenuIndex(121) || menuIdx == findMenuIndex(114)) {
            setOffsets(specialExtraWidth, 0);
            if (cursorSprite != null)
               cursorSprite.setAnimation(17);
         }
         computeBounds();
         layoutEntries();
         int item = menuTable[menuIdx][0];
         // When the opened row's id is listed in isSpecialMenu, the cursor steps once past the
         // first row of the new level.
         if (isSpecialMenu(item)) findNextEntry(1, false, 0);
         if (!Config.hideSoftKeys) Game.setSoftKeys(3, 2, true);
      }
   }


   //===============================================
   // 确认当前选择，关闭当前菜单层
   //===============================================
   private final void confirmSelection()
   {
      // Clears the extra width first and re-applies it for 121 and 114 so those panels stay wide;
      // other menus restore cursor animation 16 when no cursor is shown.
      resetOffsets();
      if (menuId == findMenuIndex(121) || menuId == findMenuIndex(114))
         setOffsets(specialExtraWidth, 0);
      else if (cursorSprite != null && !cursorVisible)
         cursorSprite.setAnimation(16);

      // popHistory restores the parent level's cursor, focus and bounds; layoutEntries then
      // recomputes row positions for it.
      popHistory();
      layoutEntries();
   }


   public final boolean handleEvent(InputEvent evt)
   {
      // While music plays and the touch panel is off, every event is swallowed by returning true
      // with no action.
      if (Game.music.isPlaying() && !TouchPanel.active) {
         //播放中且触摸面板未激活时忽略事件
         return true;
      } else {
         boolean consumed = false;
         switch (evt.getType()) {
            // Type 2 carries key data: element 0 non-zero means pressed, element 1 is the key
            // mask, and an optional element 2 names an entry index.
            case 2:
               if (evt.getData()[0] != 0) {
                  int keyMask = evt.getData()[1];
                  // Each test accepts either of two mask groups, so two different keys drive the
                  // same move.
                  if ((keyMask & 0x102) != 0 || (keyMask & 0x408) != 0) {
                     //上一项
                     lastDirection = -1;
                     navMode = 2;
                     findNextEntry(lastDirection, false, 0);
                  } else if ((keyMask & 0x4004) != 0 || (keyMask & 0x1010) != 0) {
                     //下一项
                     lastDirection = 1;
                     navMode = 2;
                     findNextEntry(lastDirection, false, 0);
                  } else if ((keyMask & 0x40820) != 0) {
                     //确认键触发
                     if (evt.getData().length > 2) {
                        int i = evt.getData()[2];
                        if (navMode == 2 && cursorIndex == i)
                           activateSelected();
                        else {
                           navMode = 2;
                           cursorIndex = i;
                        }
                     } else
                        activateSelected();
                  } else if ((keyMask & 0x80000) != 0) {
                     //返回键触发
                     confirmSelection();
                  }
               }
               // Type 2 events are reported consumed even when element 0 is zero.
               consumed = true;
               break;
            default:
               break;
         }

         if (TouchPanel.active && TouchPanel.pendingClose)
            Game.touchInput.close();

         return consumed;
      }
   }


   public final void refresh()
   {
      updateSpriteClip();
   }


   public final void setPendingAction(int action)
   {
      pendingAction = action;
   }


   public final void show()
   {
      // Flag 16 marks the menu open for close and draw; flag 2 is cleared, which makes draw use
      // font 2 for the selected row.
      setFlag(16, true);
      setFlag(2, false);
      active = true;
      Vector entries = this.entries;
      int idx = entryCount - 1;
      // Entries flagged with value 8 or 16 in column 3 gain value 2, which findNextEntry and
      // countSameRow treat as a row not to land on; the shared arrays keep this in menuTable.
      while (idx >= 0) {
         int[] entry = (int[]) entries.elementAt(idx);
         if ((entry[3] & 8) != 0) entry[3] |= 2;
         if ((entry[3] & 16) != 0) entry[3] |= 2;
         idx--;
      }
      InputEvent.register(this);
      MenuScreen menu = this;
      if (menu.sprites == null) menu.sprites = new ItemSprite[3];
      // 加载精灵
      ItemSprite[] sprites = menu.sprites;
      int[] imageNo = menu.spriteImage;
      int[] anim = menu.spriteAnim;
      int[] x = menu.spriteX;
      int[] y = menu.spriteY;
      int slot = 0;
      while (slot < 3) {
         // Only slots whose image and animation are both non-negative get a sprite; sprites
         // already present are kept.
         if (sprites[slot] == null && imageNo[slot] >= 0 && anim[slot] >= 0) {
            sprites[slot] = ItemSprite.create();
            sprites[slot].setImage(ImageLoader.load(imageNo[slot]));
            sprites[slot].setAnimation(anim[slot]);
            sprites[slot].setPosition(x[slot], y[slot]);
         }
         slot++;
      }
      if (menu.cursorSprite == null) menu.cursorSprite = ItemSprite.create();
      // Cursor uses image 4 with animation 16 by default, image 6 with animation 0 when
      // cursorVisible, and animation 17 on menus 121, 200 and 114.
      int cursorImageNo = 4;
      int cursorAnim = 16;
      if (menu.cursorVisible) {
         cursorImageNo = 6;
         cursorAnim = 0;
      }
      if (menu.menuId == findMenuIndex(121) || menu.menuId == findMenuIndex(200) || menu.menuId == findMenuIndex(114))
         cursorAnim = 17;
      menu.cursorSprite.setImage(ImageLoader.load(cursorImageNo));
      menu.cursorSprite.setAnimation(cursorAnim);
      layoutEntries();
      if (isSpecialMenu(menuTable[menuId][0]))
         findNextEntry(1, false, 0);

      // Soft keys are saved before being changed so close can restore them; root menus and 90,
      // 110, 200, 204 get the root pair, others the submenu pair.
      savedSoftKeys = Game.getSoftKeys();
      if (!Config.hideSoftKeys)
         if (isRootMenu() || menuId == findMenuIndex(90) || menuId == findMenuIndex(110) || menuId == findMenuIndex(200) || menuId == findMenuIndex(204))
            Game.setSoftKeys(3, -1, true);
         else
            Game.setSoftKeys(3, 2, true);
   }


   public final void close()
   {
      // Returns unless show set flag 16, so a second call does nothing.
      if (!getFlag(16)) return;

      // Ids 20, 250, 200 and 204 raise the game flag on closing.
      if (this.menuId == findMenuIndex(20) || this.menuId == findMenuIndex(250) || this.menuId == findMenuIndex(200) || this.menuId == findMenuIndex(204))
         Game.setFlag(true);

      MenuScreen menu = this;
      // Navigation is reset so a reopened menu starts at the first entry with empty history and no
      // extra width.
      menu.focus = 0;
      menu.cursorIndex = 0;
      menu.pendingAction = 0;
      menu.historyDepth = 0;
      resetOffsets();

      // 释放精灵
      ItemSprite[] sprites = menu.sprites;
      if (sprites != null) {
         int j = 0;
         while (j < 3) {
            if (sprites[j] != null) {
               Image img = sprites[j].getImage();
               ImageLoader.release(img);
               sprites[j] = null;
            }
            j++;
         }
      }

      // Type 1 menus drop their entries and menuId, so they need selectMenu again before reuse;
      // other types keep their entries for a later show.
      if (menu.menuType == 1) {
         menu.entries.removeAllElements();
         menu.entryCount = 0;
         menu.title = null;
         menu.menuId = -1;
      }
      setFlag(16, false);
      InputEvent.unregister(this);
      active = false;
      // The icon image loaded by drawOverlay is released and reloaded on next use.
      if (hasIcons) {
         hasIcons = false;
         ImageLoader.release(iconImage);
         iconImage = null;
      }

      for (int i = 0; i < 3; i++) {
         if (this.sprites[i] != null && spriteImage[i] >= 0 && spriteAnim[i] >= 0) {
            ImageLoader.release(this.sprites[i].getImage());
         }
      }

      // Soft keys come back only on non-touch devices and when they are not hidden by config.
      if (!Config.hideSoftKeys && !Platform.isTouchDevice())
         Game.restoreSoftKeys(savedSoftKeys, true);
   }


   private void drawOverlay(int frame, int x, int y)
   {
      // Icon frames come from image 6, loaded on first use; without icon columns nothing is drawn,
      // which also hides label images.
      if (!hasIcons) return;

      if (iconImage == null)
         iconImage = ImageLoader.load(6);

      if (iconImage != null)
         iconImage.drawFrame(frame, x, y, 0);
   }


   public final void draw()
   {
      // Skips unless open (flag 16) or flag 2 is set, and also while Game.ready is true and
      // Game.busy false.
      if (!getFlag(16) && !getFlag(2)) return;

      if (Game.ready && !Game.busy) return;

      updateSpriteClip();
      int screenW = GameCanvas.getWidth();
      int screenH = GameCanvas.getHeight();

      ItemSprite[] sprites = this.sprites;
      int idx = 0;
      while (idx < 3) {
         if (sprites != null && sprites[idx] != null)
            sprites[idx].draw();
         idx++;
      }

      // Without icons a panel is painted over bounds before the rows.
      if (drawBackground && !hasIcons) {
         int[] b = bounds;
         int destX = b[0];
         int destY = b[1];
         int destW = b[2];
         int destH = b[3];
         drawEnabled = true;
         // At the root with empty history the panel grows by one eighth of its size on each side:
         // 240 by 187 grows by 30 and 23 to 300 by 233.
         if (historyDepth == 0 && isRootMenu()) {
            // 根菜单背景向外扩展
            int dx = destW >> 3;
            int dy = destH >> 3;
            destW += dx << 1;
            destH += dy << 1;
            destX -= dx;
            destY -= dy;
         }
         if (drawEnabled)
            drawBackdrop(destX, destY, destW, destH);
         else {
            GameCanvas.fillRect(GameCanvas.graphics, destX, destY, destW, destH);
            GameCanvas.setColor(0xFFFFFF);
            GameCanvas.drawLine(destX, destY - 1, destX + destW, destY - 1);
            GameCanvas.drawLine(destX, destY + destH, destX + destW, destY + destH);
            GameCanvas.drawLine(destX - 1, destY, destX - 1, destY + destH);
            GameCanvas.drawLine(destX + destW, destY, destX + destW, destY + destH);
         }
      }
      MenuScreen menu = this;
      // The title is centered 30 px below the panel top; a label image takes precedence over text.
      if (hasTitle && (menu.title != null || menu.labelImageNo >= 0)) {
         int[] b = menu.bounds;
         int tx = b[0] + (b[2] >> 1);
         int ty = b[1] + 30;
         if (menu.labelImageNo >= 0)
            menu.drawOverlay(menu.labelImageNo, tx, ty);
         else {
            Game.hudText.setFont(0);
            Game.hudText.drawString(GameCanvas.graphics, menu.title, tx, ty, 3);
         }
      }

      int count = 0;
      // cursorIndex is borrowed as the walk pointer below and restored after the loop; savedCursor
      // keeps the real selection.
      int savedCursor = this.cursorIndex;
      if (menuStyle <= 1) focus = cursorIndex;
      int savedFocus = focus;

      int[] itemBounds = new int[4];
      itemBounds[0] = this.bounds[0];
      itemBounds[1] = this.bounds[1];
      itemBounds[2] = this.bounds[2];
      itemBounds[3] = this.bounds[3];

      // Row step 30, top margin 30 and title height 37, each 10 larger with icons, are the same
      // constants layoutEntries and computeBounds use for row positions and panel size.
      int step = 30;
      int top = 30;
      int titleH = 37;
      if (hasIcons) {
         step += 10;
         top += 10;
         titleH += 10;
      }

      int drawX = itemBounds[0] + (itemBounds[2] >> 1);
      int drawY = itemBounds[1] + top;
      if (hasTitle)
         drawY += titleH;

      int selectedY = -1;
      int rowStep = step;
      this.cursorIndex = this.focus;
      Vector v = this.entries;
      // Only rows at the level of the focus entry are drawn.
      int drawBase = ((int[]) v.elementAt(this.cursorIndex))[1];
      int maxItems = this.entryCount;
      int icon = -1;
      int showArrows = 1;

      // Stops at the panel bottom or after entryCount rows.
      while (drawY < itemBounds[1] + itemBounds[3] && count++ < maxItems) {
         int[] item = (int[]) v.elementAt(this.cursorIndex);
         // Entry id 271 forces icon frame 36 when selected and 37 otherwise.
         boolean isToggle = item[0] == 271;
         int selectedIcon = item[9];
         if (this.cursorIndex == savedCursor) {
            if (getFlag(2))
               Game.hudText.setFont(0);
            else
               Game.hudText.setFont(2);

            selectedY = drawY;
            if (hasIcons) icon = item[9];
            if (isToggle) {
               icon = 36;
               selectedIcon = 36;
            }
            // The cursor sprite is drawn 72 px right of the panel left and 2 px above the selected
            // row.
            if (cursorVisible && icon > 0) {
               int cursorY = selectedY - 2;
               if (!getFlag(2) && cursorSprite != null) {
                  cursorSprite.setPosition(bounds[0] + 72, cursorY);
                  cursorSprite.draw();
               }
            }
         } else {
            Game.hudText.setFont(0);
            if (hasIcons) icon = item[10];
            if (isToggle) icon = 37;
         }
         // A shallower row ends the current level.
         if (item[1] < drawBase) break;

         if (item[1] > drawBase) continue;

         if (icon >= 0) {
            if (cursorVisible && icon != selectedIcon) {
               // 触摸点落在该行时使用高亮帧
               int frame = 6;
               int pointerX = GameCanvas.getPointerX();
               int pointerY = GameCanvas.getPointerY();
               int rowX = centerX - (itemWidth >> 1);
               int rowY = rowPositions[0] - 15;
               if (menuStyle > 1) rowY = drawY - 15;
               // The hit box is the row width less one pixel per side and 28 high, centered on the
               // row's text line; with the pointer inside, the background frame changes from 6 to
               // 0.
               if (GameCanvas.isInside(pointerX, pointerY, new int[]{rowX + 1, rowY + 1, itemWidth - 2, 28}))
                  frame = 0;
               drawOverlay(frame, drawX, drawY - 2);
            }
            drawOverlay(icon, drawX, drawY);
         } else {
            int pointerX = GameCanvas.getPointerX();
            int pointerY = GameCanvas.getPointerY();
            int rowX = centerX - (itemWidth >> 1);
            int rowY = rowPositions[0] - 15;
            if (menuStyle > 1) rowY = drawY - 15;
            if (GameCanvas.isInside(pointerX, pointerY, new int[]{rowX + 1, rowY + 1, itemWidth - 2, 28})) {
               // With shopEnabled, a pointer on a text row draws frames 143 and 144 of the cursor
               // image 15 px inside the row ends and hides the pulsing arrows; otherwise
               // arrowState counts back toward 1.
               if (TouchInputController.shopEnabled) {
                  if (cursorSprite != null) {
                     cursorSprite.getImage().drawFrame(143, centerX - (itemWidth >> 1) + 15, drawY - 15, 0);
                     cursorSprite.getImage().drawFrame(144, centerX + (itemWidth >> 1) - 15, drawY - 15, 0);
                  }
                  showArrows = 0;
                  arrowState = -1;
               } else if (arrowState <= 0) {
                  arrowState++;
               }
            }
            Game.hudText.drawString(GameCanvas.graphics, StringTable.get(item[2]), drawX, drawY, 3);
         }

         drawY += rowStep;
         // Stops when no further sibling exists or when the walk wraps back to focus, so each row
         // is drawn once.
         if (!findNextEntry(1, false, 0) || this.cursorIndex == this.focus) break;
      }

      this.cursorIndex = savedCursor;
      focus = savedFocus;
      // Focus scrolls one row per frame: up when the selected row is above the panel top, down
      // when its bottom passes the panel bottom, and in lastDirection when the selection was not
      // drawn.
      if (selectedY >= 0) {
         // 选中项超出可见区域时滚动
         int[] b = this.bounds;
         if (selectedY < b[1]) {
            findNextEntry(-1, true, 0);
         } else if (selectedY + rowStep > b[1] + b[3]) {
            findNextEntry(1, true, 0);
         }
      } else
         findNextEntry(lastDirection, true, 0);

      if (!cursorVisible && arrowState > 0 || showArrows != 0 && arrowState == -1) {
         int half = itemWidth >> 1;
         // Every third frame the arrows shift 2 px inward, giving a pulse.
         if (GameCanvas.frameCounter % 3 == 0) half -= 2;
         if (cursorSprite != null) {
            cursorSprite.getImage().drawFrame(143, centerX - half, selectedY - 15, 0);
            cursorSprite.getImage().drawFrame(144, centerX + half, selectedY - 15, 0);
         }
      }
      // Clip goes back to the full screen for later drawing.
      GameCanvas.setClip(0, 0, screenW, screenH);
   }


   public final void selectMenu(int id)
   {
      // Stores the table index, not the id; an unknown id leaves menuId at -1 and builds nothing.
      menuId = findMenuIndex(id);
      if (menuId < 0) return;

      int length = menuTable.length;
      int level = menuTable[menuId][1];
      int[] entry;
      // Appends following rows until the first one shallower than the header; a non-negative
      // column 8, 9 or 10 in any of them switches hasIcons on.
      for (int i = menuId + 1; i < length && (entry = menuTable[i])[1] >= level; i++) {
         if (!hasIcons && (menuTable[i][8] >= 0 || menuTable[i][9] >= 0 || menuTable[i][10] >= 0))
            hasIcons = true;

         entries.insertElementAt(entry, entryCount);
         entryCount++;
      }

      loadEntryLabel(menuId);
      countSameRow(0);
      // Menus 121, 200 and 114 widen the panel and, when no cursor is shown and none exists yet,
      // get a cursor sprite with image 4 and animation 17.
      if (menuId == findMenuIndex(121) || menuId == findMenuIndex(200) || menuId == findMenuIndex(114)) {
         setOffsets(specialExtraWidth, 0);
         if (!cursorVisible && cursorSprite == null) {
            cursorSprite = ItemSprite.create();
            cursorSprite.setImage(ImageLoader.load(4));
            cursorSprite.setAnimation(17);
         }
      }

      computeBounds();
   }


   /**
    * Holds each entry's row baseline minus 15, or -99 for entries not laid out.
    */
   public static short[] getRowPositions()
   {
      return rowPositions;
   }


   public static short getItemWidth()
   {
      return itemWidth;
   }


   public static short getCenterX()
   {
      return centerX;
   }


   //===============================================
   // 布局菜单项的位置坐标
   //===============================================
   private void layoutEntries()
   {
      if (entryCount == 0) {
         return;
      }

      // Every layout re-arms the arrows and navMode.
      arrowState = 1;
      navMode = 2;
      // -99 marks entries with no on-screen row.
      rowPositions = new short[entryCount];
      int idx = rowPositions.length - 1;

      while (idx >= 0) {
         rowPositions[idx] = -99;
         idx--;
      }

      int iterCount = 0;
      if (menuStyle <= 1) {
         focus = cursorIndex;
      }

      int[] bounds = this.bounds;
      int centerXRaw = bounds[0] + (bounds[2] >> 1);
      int entryHeight = 30;
      int titleMargin = 30;
      int titleOffset = 37;
      if (hasIcons) {
         entryHeight = entryHeight + 10;
         titleMargin = titleMargin + 10;
         titleOffset = titleOffset + 10;
      }

      int yStart = bounds[1] + titleMargin;
      if (hasTitle) {
         yStart = yStart + titleOffset;
      }

      int yOffset = entryHeight;
      // cursorIndex is used as the walk pointer from focus and is left where the walk stopped.
      cursorIndex = focus;
      if (entries != null && entries.size() != 0) {
         int baseLevel = ((int[]) entries.elementAt(cursorIndex))[1];
         centerX = (short) centerXRaw;
         itemWidth = (short) bounds[2];

         int[] entry;
         while (yStart < bounds[1] + bounds[3] && iterCount++ < entryCount
               && (entry = (int[]) entries.elementAt(cursorIndex))[1] >= baseLevel) {
            if (entry[1] > baseLevel) {
               continue;
            }
            // Same spacing as draw: panel top 66 with a title gives a first value of 66 + 30 + 37
            // - 15 = 118, then 30 more per row.
            rowPositions[cursorIndex] = (short) (yStart - 15);
            yStart = yStart + yOffset;
            if (!findNextEntry(1, false, 0) || cursorIndex == focus) {
               break;
            }
         }
      }
   }


   //===============================================
   // 静态方法：判断是否为特殊菜单
   //===============================================
   private static boolean isSpecialMenu(int menuId)
   {
      // Compares against entry ids from column 0, not table indexes.
      if (menuId != 110 && menuId != 16 && menuId != 2 && menuId != 23 && menuId != 92 && menuId != 34 && menuId != 5) {
         return false;
      }
      return true;
   }


   //===============================================
   // 设置首个菜单项的参数
   //===============================================
   public final void setEntryOffset(int slot, int param, int extra)
   {
      // Writes the event payload of the first entry; that array is the table row itself, so the
      // value stays for later menus built from it.
      int[] entry = (int[]) entries.elementAt(0);
      entry[5] = param;
      entry[6] = 0;
   }


   //===============================================
   // 加载菜单项标签
   //===============================================
   private void loadEntryLabel(int menuIndex)
   {
      // A non-negative column 8 is a label image, drawn through drawOverlay, and wins over text.
      labelImageNo = menuTable[menuIndex][8];
      if (labelImageNo >= 0) {
         hasTitle = true;
         title = null;
         return;
      }

      // Title string index comes from column 7, falling back to column 2; the row for id 101
      // always uses string 19, and an index of 0 or less means no title.
      int titleIdx = menuTable[menuIndex][7];
      if (titleIdx < 0) {
         titleIdx = menuTable[menuIndex][2];
      }

      if (menuIndex == findMenuIndex(101)) {
         titleIdx = 19;
      }

      hasTitle = titleIdx > 0;
      if (hasTitle) {
         title = StringTable.get(titleIdx);
         return;
      }
      title = null;
   }


   //===============================================
   // 设置菜单标题
   //===============================================
   public final void setLabel(String text)
   {
      // A null text also turns off the title area.
      title = text;
      hasTitle = text != null;
   }


   //===============================================
   // 设置偏移
   //===============================================
   private static void setOffsets(int width, int height)
   {
      MenuScreen.extraWidth = width;
      MenuScreen.extraHeight = height;
   }


   //===============================================
   // 重置偏移
   //===============================================
   private static void resetOffsets()
   {
      extraWidth = 0;
      extraHeight = 0;
   }


   //===============================================
   // 计算菜单边界 [x, y, w, h]
   //===============================================
   private void computeBounds()
   {
      int itemH = 30;
      int titleAdj = 30;
      int titleH = 37;
      if (hasIcons) {
         itemH = itemH + 10;
         titleAdj = titleAdj + 10;
         titleH = titleH + 10;
      }

      // Width is 240, or 144 when cursorVisible, plus extraWidth.
      int w = 120 + (cursorVisible ? 24 : 120) + extraWidth;

      // Rows times 30 (40 with icons) plus a 30 margin; with a title added below, 4 rows give 187.
      int h = sameRowCount * itemH + titleAdj + extraHeight;

      // Shift binds looser than subtraction, so this is (screen width - w) / 2: a 320 wide screen
      // with w 240 gives x 40.
      int dispX = GameCanvas.getWidth() - w >> 1;
      if (title != null || labelImageNo >= 0)
         h += titleH; //有标题偏移

      // A new array each call, so earlier references to bounds keep the old values.
      int[] newBounds = bounds = new int[4];
      int dispY = GameCanvas.getHeight() - h >> 1;
      // With cursorVisible the panel is pinned 15 px from the left and moved 30 px down from
      // center.
      if (cursorVisible) {
         dispX = 15;
         dispY += 30;
      }

      newBounds[0] = dispX;
      newBounds[1] = dispY;
      newBounds[2] = w;
      newBounds[3] = h;
   }


   //===============================================
   // 计算同级菜单项数量
   //===============================================
   private void countSameRow(int startIdx)
   {
      // Counts rows at the start row's level from startIdx onward, stopping at the first shallower
      // row; deeper and flagged rows are not counted. Levels [1,2,2,1] from index 1 give 2.
      sameRowCount = 0;
      if (entries == null) return;

      int[] entry = (int[]) entries.elementAt(startIdx);
      int targetLevel = entry[1];
      int max = entryCount;
      int idx = startIdx;

      while (idx < max) {
         entry = (int[]) entries.elementAt(idx++);
         int level = entry[1];
         if ((entry[3] & 3) != 0) {
            if (targetLevel > level) return;
            continue;
         }
         if (targetLevel > level)
            break;
         if (targetLevel == level)
            sameRowCount++;
      }
   }


   //===============================================
   // 创建菜单 (从菜单表)
   //===============================================
   public static MenuScreen createMenu(int menuId, int menuType, boolean flag)
   {
      // Sprite slots stay at -1 here, so show draws no decorative sprites for menus built this
      // way.
      if (!menuTableLoaded)
         loadMenuTable();

      MenuScreen menu = new MenuScreen();
      menu.menuType = menuType;
      menu.selectMenu(menuId);
      return menu;
   }


   //===============================================
   // 从字节流读取菜单
   //===============================================
   public static MenuScreen readMenu(ByteReader reader, boolean flag)
   {
      if (!menuTableLoaded)
         loadMenuTable();

      MenuScreen menu = new MenuScreen();
      // Reads the menu type, two skipped bytes and a short menu id, then three sprite slots of
      // image, animation, x percent and y percent.
      menu.menuType = reader.readByte();
      reader.readByte();
      reader.readByte();
      short menuId = reader.readShort();
      // Id 1 is replaced by 270 on small screens and 280 otherwise.
      if (menuId == 1) {
         if (Game.smallScreen)
            menuId = 270;
         else
            menuId = 280;
      }

      // menuId is set before selectMenu so isRootMenu can decide cursorVisible first;
      // computeBounds inside selectMenu needs it for width and position.
      menu.menuId = findMenuIndex(menuId);
      if (menu.isRootMenu())
         menu.cursorVisible = true;
      menu.selectMenu(menuId);

      int scrW = GameCanvas.getWidth();
      int scrH = GameCanvas.getHeight();

      int slot = 0;
      while (slot < 3) {
         menu.spriteImage[slot] = reader.readByte();
         menu.spriteAnim[slot] = reader.readByte();
         menu.spriteXPercent[slot] = reader.readByte();
         menu.spriteYPercent[slot] = reader.readByte();
         // Positions are percentages of the screen size: 50 on a 240 wide screen gives x 120.
         menu.spriteX[slot] = menu.spriteXPercent[slot] * scrW / 100;
         menu.spriteY[slot] = menu.spriteYPercent[slot] * scrH / 100;
         slot++;
      }

      return menu;
   }


   //===============================================
   // 查找菜单表索引
   //===============================================
   private static int findMenuIndex(int menuId)
   {
      // Linear search on column 0; the first match wins and -1 means no row has that id.
      int len = menuTable.length;
      int idx = 0;
      while (idx < len) {
         if (menuTable[idx][0] == menuId) return idx;
         idx++;
      }
      return -1;
   }


   //===============================================
   // 加载菜单表
   //===============================================
   private static void loadMenuTable()
   {
      if (!menuTableLoaded) {
         // The hashtable is keyed by Integer row number; rows are taken out in ascending key
         // order, skipping absent keys, until it is empty.
         Hashtable tbl = ConfigReader.read("/menu.ini", 0, 0, "MENU", "UTF-8");
         menuTable = new int[tbl.size()][];
         int row = 0;
         int idx = 0;
         while (!tbl.isEmpty()) {
            Integer key = new Integer(idx);
            int[] entry = (int[]) tbl.get(key);
            if (entry != null) {
               menuTable[row++] = entry;
               tbl.remove(key);
            }
            idx++;
         }
         menuTableLoaded = true;
      }
   }


   //===============================================
   // 更新精灵
   //===============================================
   private void updateSpriteClip()
   {
      // Advances every sprite by the frame clip; both draw and refresh call this.
      int clip = GameCanvas.frameClip;
      int idx = 0;
      while (idx < 3 && sprites != null) {
         if (sprites[idx] != null)
            sprites[idx].update(clip);
         idx++;
      }
      if (cursorSprite != null)
         cursorSprite.update(clip);
   }


   //===============================================
   // 判断是否根菜单
   //===============================================
   private boolean isRootMenu()
   {
      // True when menuId is the table row of id 1, -1, 230, 270 or 280.
      if (menuId != findMenuIndex(1) && menuId != findMenuIndex(-1) &&
          menuId != findMenuIndex(-1) &&
          menuId != findMenuIndex(230) &&
          menuId != findMenuIndex(270) &&
          menuId != findMenuIndex(280)) {
         return false;
      } else {
         return true;
      }
   }


   //===============================================
   // 绘制菜单背景
   //===============================================
   public static void drawBackdrop(int x, int y, int w, int h)
   {
      // The image and its tile size are cached statically on first use.
      if (backdropImage == null) {
         Image img = ImageLoader.load(4);
         backdropImage = img;
         imageWidth = img.getFrameWidth(5);
         imageHeight = img.getFrameHeight(3);
      }

      // Renderer.draw receives the rectangle, the image, the tile size and frame numbers 3 to 10
      // and 2.
      if (drawEnabled && backdropImage != null)
         Renderer.draw(x, y, w, h,
            backdropImage, imageWidth, imageHeight,
            3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
   }
}
