/*
 * Presents a hierarchical in-game menu whose entries come from a static table read once from
 * /menu.ini, where each row is an int array with the id in column 0, the nesting level in column
 * 1, text ids in columns 2 and 7, flag bits in column 3, a message payload in columns 4 to 6 and
 * icon ids in columns 8 to 10. A menu takes the table rows that follow its own row and holds them
 * as items, and moveCursor walks them by level, so a deeper row is a child of the row above it.
 * selectItem either descends into children, saving the cursor on a small history stack that
 * popHistory unwinds, or dispatches the item's payload as a message. open and close register the
 * menu with the dispatcher and manage its sprites, and draw renders the frame, the header and one
 * level of items, scrolling topIndex to keep the selection visible. The table, the size offsets
 * and the pointer-tap state are static, so every menu instance shares them.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader2;
import app.game.GameEngine;
import app.game.TilesetHelper;
import app.game.Sprite;
import app.game.Sprite2;
import java.util.Hashtable;
import java.util.Vector;

public final class GameMenu extends SpriteActor {
   /**
    * Set by open and cleared by close; static, so it tracks whichever instance changed it last.
    */
   public static boolean   showing             = false;

   private static final int MAX_SPRITES        = 3;

   private static final int MENU_TYPE_TEXTONLY = 1;

   /**
    * Hint icon ids saved in open and restored in close, so the menu puts back whatever hints were
    * shown before it.
    */
   private int[]            screenBounds        = new int[2];
   private int              moveSteps;
   private int              itemsAtLevel;

   private boolean          showFrame          = true;
   private boolean          showLabel          = true;
   private String           label              = null;

   private Sprite[]        sprites            = null;
   private Sprite          cursorSprite       = null;
   private Sprite2          hintImage             = null;
   private boolean          largeLayout;
   private int              iconId             = -1;

   private int              menuType;
   private Vector           items;
   private int              itemCount;
   private int              selectedIndex;
   private int              topIndex;
   private int              currentId;
   private int[]            menuBounds;
   /**
    * Cursor stack: each entry packs the selected index in the high 16 bits and the top index in
    * the low 16 bits; selectItem pushes at most 4 entries.
    */
   private int[]            history;
   private int              historySize        = 0;
   private int              argument           = 0;
   /**
    * Direction of the last up or down key, which draw uses to scroll when the selected item was
    * not drawn.
    */
   private int              pendingDir         = -1;
   private boolean          compact;

   /**
    * Pointer state: 2 after a key or tap moved the cursor, so a second tap on the same row
    * activates it.
    */
   private static int       state3              = 1;
   private static int       lastState          = state3;
   /**
    * Static size additions read by computeLayout; a menu that sets them changes the layout of any
    * menu laid out afterwards until resetOffsets runs.
    */
   private static int       extraWidth            = 0;
   private static int       extraHeight            = 0;
   private static int       defaultY           = 50;
   private static int       spareCounter       = 0;

   private int[]            spriteXPercent;
   private int[]            spriteYPercent;
   private int[]            spriteWPercent;
   private int[]            spriteHPercent;
   private int[]            spriteXPixel;
   private int[]            spriteYPixel;

   /**
    * All menu rows, ordered by their numeric key in the config file; table indices, not ids, are
    * what currentId and indexOfId return.
    */
   private static int[][]   menuTable;
   private static boolean   tableLoaded;

   private static Sprite2  menuImage          = null;
   private static boolean   drawEnabled        = false;
   private static int       menuAnchorX;
   private static int       menuAnchorY;

   /**
    * Restores the previous level from the stack, re-reading the header and item count and redoing
    * the layout, so the frame size fits the restored level.
    */
   private void popHistory() {
      if (historySize > 0) {
         historySize--;
         // each history entry holds the selected index in the high 16 bits and the top index in the low 16 bits
         selectedIndex = history[historySize] >> 16;
         topIndex = history[historySize] & 0xffff;
         applyItemInfo(topIndex + currentId);
         countItemsAt(topIndex);
         computeLayout();
         if (historySize == 0 && isTopLevel()) {
            GameContext.setHintIconsFlag(3, -1, true);
         }
         return;
      }
      // With an empty stack, a text-only menu closes itself unless it is one of menus 90, 200 or
      // 204, which stay open on cancel.
      if (menuType == MENU_TYPE_TEXTONLY) {
         // indexOfId returns -1 for an id absent from the table, so after close clears currentId
         // to -1 these comparisons match for any absent id.
         if (currentId == indexOfId(20) || currentId == indexOfId(-1)) {
            GameContext.setHudVisible(true);
         }
         if (currentId != indexOfId(90) && currentId != indexOfId(200) && currentId != indexOfId(204)) {
            close();
         }
      }
   }

   /**
    * moveSteps of 6 keeps draw from pinning topIndex to the selection, so the list can scroll
    * independently.
    */
   private GameMenu() {
      items = new Vector();
      data = new byte[] { 2, 5 };
      moveSteps = 6;
      if (moveSteps <= 0) {
         moveSteps = 1;
      }
      history = new int[5];
      resetSprites();
   }

   /**
    * Clears all sprite slot settings to -1, which open reads as an empty slot, and recycles any
    * sprites still held.
    */
   private void resetSprites() {
      spriteXPercent = new int[MAX_SPRITES];
      spriteYPercent = new int[MAX_SPRITES];
      spriteWPercent = new int[MAX_SPRITES];
      spriteHPercent = new int[MAX_SPRITES];
      spriteXPixel = new int[MAX_SPRITES];
      spriteYPixel = new int[MAX_SPRITES];
      Sprite[] arr = sprites;
      for (int i = 0; i < MAX_SPRITES; i++) {
         if (arr != null) {
            SpriteCache.releaseSprite(arr[i].getDefinition());
            arr[i].setDefinition(null);
            Sprite.recycle(arr[i]);
            arr[i] = null;
         }
         spriteXPercent[i] = -1;
         spriteYPercent[i] = -1;
         spriteWPercent[i] = -1;
         spriteHPercent[i] = -1;
         spriteXPixel[i] = -1;
         spriteYPixel[i] = -1;
      }
   }

   /**
    * Walks the items circularly from the selection (or from topIndex when updateView is true)
    * looking for the next item at the start item's level plus minLevel. Rows deeper than that
    * target are skipped, a row at the target level is taken, and a shallower row ends the search
    * with no move. Rows with flag bit 0 or 1 set are skipped, except that the search stops without
    * moving when the row after them is at the target level. With minLevel 1 this finds the first
    * child: from an item at level 2 it accepts a following level-3 row, but stops at a level-2
    * sibling, which means the item is a leaf.
    */
   private boolean moveCursor(int dir, boolean updateView, int minLevel) {
      boolean moved = false;
      int idx = updateView ? topIndex : selectedIndex;
      int limit = 0;
      int[] current;
      int next = (current = (int[]) items.elementAt(idx))[1] + minLevel;
      // Bounded by itemCount steps, so a full circle without a match ends the loop instead of
      // spinning.
      for (int total = itemCount; limit++ < total;) {
         idx += dir;
         if (idx < 0) {
            idx += total;
         }
         if (idx >= total) {
            idx -= total;
         }
         if (((current = (int[]) items.elementAt(idx))[3] & 3) != 0) {
            if (((int[]) items.elementAt((idx + dir + total) % total))[1] != next) {
               continue;
            }
            break;
         }
         if (current[1] > next) {
            continue;
         }
         if (current[1] >= next) {
            moved = true;
         }
         break;
      }

      if (moved) {
         if (updateView) {
            topIndex = idx;
         } else {
            selectedIndex = idx;
            // Descending into children also scrolls the view so that the first child is at the
            // top.
            if (minLevel != 0) {
               topIndex = selectedIndex;
            }
         }
      }
      return moved;
   }

   private final void selectItem() {
      // The current position is pushed before trying to descend, so that descending can be undone
      // by popHistory.
      boolean pushed = historySize < 4;
      if (pushed) {
         history[historySize] = selectedIndex << 16 | topIndex;
         historySize++;
      }

      // A child was found, so the menu switches to that level; the header comes from the table row
      // selectedIndex rows after currentId, which is one row before the child itself, because the
      // items start at currentId + 1.
      if (moveCursor(1, false, 1)) {
         int menuId = selectedIndex + currentId;
         applyItemInfo(menuId);
         countItemsAt(selectedIndex);

         if (menuId == indexOfId(121) || menuId == indexOfId(114)) {
            setOffsets(defaultY, 0);
            if (cursorSprite != null) {
               cursorSprite.setAnimation(17);
            }
         }

         computeLayout();

         // For the listed header ids the cursor starts on the second entry of the new level.
         if (isMenuKey(menuTable[menuId][0])) {
            moveCursor(1, false, 0);
         }

         if (!MainMenuScreen.showing) {
            GameContext.setHintIconsFlag(3, 2, true);
         }
         return;
      }

      // No children: the speculative push is undone, restoring the cursor as it was before the
      // call.
      if (pushed) {
         popHistory();
      }
      int[] item = (int[]) items.elementAt(selectedIndex);
      // The argument is read before close, because close resets it to 0.
      int arg = argument;

      if ((item[3] & 0x40) != 0) {
         close();
      }

      // Action 108 acts like a cancel key; any other action is sent as a type-3 message carrying
      // columns 4 to 6 and the argument.
      if (item[4] == 108) {
         cancelSelection();
      } else {
         MessageDispatcher event;
         MessageDispatcher.dispatch(event = MessageDispatcher.obtain(3, new int[] { item[4], item[5], item[6] }, null, 0, arg));
      }
   }

   /**
    * Clears the shared size offsets and restores the cursor animation for this menu before
    * stepping back one level.
    */
   private final void cancelSelection() {
      resetOffsets();
      if (currentId == indexOfId(121) || currentId == indexOfId(114)) {
         setOffsets(defaultY, 0);
      } else if (cursorSprite != null && !compact) {
         cursorSprite.setAnimation(16);
      }
      popHistory();
   }

   /**
    * While music plays and no quick-time screen is up, every event is consumed without action. For
    * key events (type 2 with a non-zero first argument), bits in 0x102 or 0x408 move the cursor
    * back, bits in 0x4004 or 0x1010 move it forward, 0x40820 selects and 0x80000 cancels. A select
    * that carries a row number selects that row on the first tap and activates it on a second tap
    * on the same row.
    */
   public final boolean accept(MessageDispatcher event) {
      if (GameContext.musicPlayer.isPlaying() && !QteScreen.showing) {
         return true;
      }

      boolean keyHandled = false;
      switch (event.getType()) {
      case 2:
         if (event.getArgs()[0] != 0) {
            int mask;
            if (((mask = event.getArgs()[1]) & 0x102) != 0 || (mask & 0x408) != 0) {
               pendingDir = -1;
               state3 = 2;
               moveCursor(pendingDir, false, 0);
            } else if ((mask & 0x4004) != 0 || (mask & 0x1010) != 0) {
               pendingDir = 1;
               state3 = 2;
               moveCursor(pendingDir, false, 0);
            } else if ((mask & 0x40820) != 0) {
               if (event.getArgs().length > 2) {
                  int row = event.getArgs()[2];
                  if (state3 == 2 && selectedIndex == row) {
                     selectItem();
                  } else {
                     state3 = 2;
                     selectedIndex = row;
                  }
               } else {
                  selectItem();
               }
            } else if ((mask & 0x80000) != 0) {
               cancelSelection();
            }
         }
         keyHandled = true;
         break;
      }

      if (QteScreen.showing && QteScreen.finished) {
         GameContext.battleLayer.stop();
      }

      return keyHandled;
   }

   public final void onRender() {
      releaseImages();
   }

   public final void setArgument(int arg) {
      argument = arg;
   }

   /**
    * Must run before the menu takes input or draws, because it sets status 16, which close and
    * draw check, and registers the menu with the dispatcher.
    */
   public final void open() {
      setStatus(16, true);
      setStatus(2, false);
      showing = true;

      Vector items = this.items;
      for (int i = itemCount - 1; i >= 0; i--) {
         int[] item;
         // Items flagged 8 or 16 get bit 2, which moveCursor and countItemsAt treat as not
         // selectable.
         if (((item = (int[]) items.elementAt(i))[3] & 8) != 0) {
            item[3] |= 2;
         }
         if ((item[3] & 16) != 0) {
            item[3] |= 2;
         }
      }

      MessageDispatcher.register(this);

      if (this.sprites == null) {
         this.sprites = new Sprite[MAX_SPRITES];
      }
      Sprite[] sprites = this.sprites;
      int[] xPct = spriteXPercent;
      int[] yPct = spriteYPercent;
      int[] xPx = spriteXPixel;
      int[] yPx = spriteYPixel;
      // A slot is built only when its first two values are non-negative; open uses them as the
      // sprite resource and the animation, and places the sprite at the pixel position that
      // fromStream computed.
      for (int i = 0; i < MAX_SPRITES; i++) {
         if (sprites[i] == null && xPct[i] >= 0 && yPct[i] >= 0) {
            sprites[i] = Sprite.create();
            sprites[i].setDefinition(SpriteCache.getSprite(xPct[i]));
            sprites[i].setAnimation(yPct[i]);
            sprites[i].setPosition(xPx[i], yPx[i]);
         }
      }

      if (cursorSprite == null) {
         cursorSprite = Sprite.create();
      }
      int cursorResId = 4;
      int cursorAnim = 16;
      // Compact menus use cursor resource 6 with animation 0 instead of resource 4 with animation
      // 16.
      if (compact) {
         cursorResId = 6;
         cursorAnim = 0;
      }
      if (currentId == indexOfId(121) || currentId == indexOfId(200) || currentId == indexOfId(114)) {
         cursorAnim = 17;
      }
      cursorSprite.setDefinition(SpriteCache.getSprite(cursorResId));
      cursorSprite.setAnimation(cursorAnim);

      if (isMenuKey(menuTable[currentId][0])) {
         moveCursor(1, false, 0);
      }

      screenBounds = GameContext.getHintIds();

      if (!MainMenuScreen.showing) {
         if (isTopLevel() || currentId == indexOfId(90) || currentId == indexOfId(110) || currentId == indexOfId(200) || currentId == indexOfId(204)) {
            GameContext.setHintIconsFlag(3, -1, true);
         } else {
            GameContext.setHintIconsFlag(3, 2, true);
         }
      }
   }

   /**
    * Does nothing unless open ran, so repeated closes are harmless.
    */
   public final void close() {
      if (!hasStatus(16)) {
         return;
      }

      if (currentId == indexOfId(20) || currentId == indexOfId(250) || currentId == indexOfId(200) || currentId == indexOfId(204)) {
         GameContext.setHudVisible(true);
      }

      topIndex = 0;
      selectedIndex = 0;
      argument = 0;
      historySize = 0;
      resetOffsets();

      Sprite[] sprites;
      if ((sprites = this.sprites) != null) {
         for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
               SpriteCache.releaseSprite(sprites[i].getDefinition());
               sprites[i] = null;
            }
         }
      }

      // Text-only menus are emptied and cleared to currentId -1, so they must be filled again with
      // setCurrentMenu before the next open.
      if (menuType == MENU_TYPE_TEXTONLY) {
         items.removeAllElements();
         itemCount = 0;
         label = null;
         currentId = -1;
      }

      setStatus(16, false);
      MessageDispatcher.unregister(this);
      showing = false;

      if (largeLayout) {
         if (menuType == MENU_TYPE_TEXTONLY) {
            largeLayout = false;
         }
         SpriteCache.releaseSprite(hintImage);
         hintImage = null;
      }

      for (int i = 0; i < MAX_SPRITES; i++) {
         if (sprites[i] != null && spriteXPercent[i] >= 0 && spriteYPercent[i] >= 0) {
            SpriteCache.releaseSprite(sprites[i].getDefinition());
         }
      }

      if (!MainMenuScreen.showing && !MessagePanel.isVisible()) {
         GameContext.setHintIconsFromArray(screenBounds, true);
      }
   }

   /**
    * Draws one frame of icon resource 6, loaded on first use; it only draws for large layouts.
    */
   private void drawHint(int frameIndex, int x, int y) {
      if (!largeLayout) {
         return;
      }
      if (hintImage == null) {
         hintImage = SpriteCache.getSprite(6);
      }
      if (hintImage != null) {
         hintImage.paintFrameAt(frameIndex, x, y, 0);
      }
   }

   /**
    * The x offset is taken from the menu's left edge; status 2 hides the cursor.
    */
   private void drawCursorAt(int x, int y) {
      if (hasStatus(2)) {
         return;
      }
      if (cursorSprite != null) {
         cursorSprite.setPosition(menuBounds[0] + x, y);
         cursorSprite.paint();
      }
   }

   /**
    * Draws while the menu is open (status 16) or in state 2, which shows it with no cursor and
    * uncolored text.
    */
   public final void draw() {
      if (!hasStatus(16) && !hasStatus(2)) {
         return;
      }
      if (GameContext.titleMode && !GameContext.doubleTapFired) {
         return;
      }

      // Advances sprite and cursor animations by the elapsed frame time before painting.
      releaseImages();
      int screenW = GameEngine.getScreenWidth();
      int screenH = GameEngine.getScreenHeight();

      Sprite[] sprites;
      if ((sprites = this.sprites) != null) {
         for (int i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i] != null) {
               sprites[i].paint();
            }
         }
      }

      if (showFrame && !largeLayout) {
         int[] layout;
         int x = (layout = menuBounds)[0];
         int y = layout[1];
         int w = layout[2];
         int h = layout[3];
         drawEnabled = true;
         if (true) {
            drawFrame(x, y, w, h);
         } else {
            GameEngine.fillTiled(GameEngine.currentGraphics, x, y, w, h);
            GameEngine.setDrawColor(16777215);
            GameEngine.drawLine(x, y - 1, x + w, y - 1);
            GameEngine.drawLine(x, y + h, x + w, y + h);
            GameEngine.drawLine(x - 1, y, x - 1, y + h);
            GameEngine.drawLine(x + w, y, x + w, y + h);
         }
      }

      if (showLabel && (label != null || iconId >= 0)) {
         int[] layout;
         int tx = (layout = menuBounds)[0] + (layout[2] >> 1);
         int ty = layout[1] + 20;
         if (iconId < 0) {
            GameContext.uiFont.setColorIndex(0);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, label, tx, ty, 3);
         } else {
            drawHint(iconId, tx, ty);
         }
      }

      // The loop reuses selectedIndex as its walking position, starting at topIndex and moving
      // with moveCursor; the real selection and top are saved here and restored after the loop.
      int iter = 0;
      int savedSelected = selectedIndex;
      if (moveSteps <= 1) {
         topIndex = selectedIndex;
      }
      int savedTop = topIndex;

      int[] frame = new int[] { menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3] };

      int itemH = 20;
      int topMargin = 20;
      int labelH = 25;
      if (largeLayout) {
         topMargin += 10;
         itemH += 10;
         labelH += 10;
         frame[0] = frame[0];
         frame[1] = frame[1];
      }

      int centerX = frame[0] + (frame[2] >> 1);
      int startY = frame[1] + topMargin;
      if (showLabel) {
         startY += labelH;
      }

      int selectedY = -1;
      int spacing = itemH;
      selectedIndex = topIndex;
      int baseLevel = ((int[]) items.elementAt(selectedIndex))[1];
      int totalItems = itemCount;
      int selectedIcon = -1;

      // Stops at the frame's bottom edge, after itemCount rows, at a row shallower than the first
      // drawn row, or when the walk wraps back to topIndex.
      while (startY < frame[1] + frame[3] && iter++ < totalItems) {
         int[] item = (int[]) items.elementAt(selectedIndex);
         // Menu 271 always shows icons 36 (selected) and 37 (unselected) instead of text.
         boolean infiniteType = item[0] == 271;
         int iconId = item[9];
         // For large layouts column 9 is the icon of the selected item and column 10 that of the
         // others.
         if (selectedIndex == savedSelected) {
            if (hasStatus(2)) {
               GameContext.uiFont.setColorIndex(0);
            } else {
               GameContext.uiFont.setColorIndex(2);
            }
            selectedY = startY;
            if (largeLayout) {
               selectedIcon = item[9];
            }
            if (infiniteType) {
               selectedIcon = 36;
               iconId = 36;
            }
            if (compact) {
               if (selectedIcon > 0) {
                  drawCursorAt(72, selectedY - 2);
               }
            } else {
               drawCursorAt(59, selectedY - 2);
            }
         } else {
            GameContext.uiFont.setColorIndex(0);
            if (largeLayout) {
               selectedIcon = item[10];
            }
            if (infiniteType) {
               selectedIcon = 37;
            }
         }

         if (item[1] < baseLevel) {
            break;
         }
         if (item[1] > baseLevel) {
            continue;
         }
         if (selectedIcon >= 0) {
            if (compact && selectedIcon != iconId) {
               drawHint(6, centerX, startY - 2);
            }
            drawHint(selectedIcon, centerX, startY);
         } else {
            GameContext.uiFont.drawString(GameEngine.currentGraphics, TextCache.getText(item[2]), centerX, startY, 3);
         }

         startY += spacing;
         if (!moveCursor(1, false, 0) || selectedIndex == topIndex) {
            break;
         }
      }

      selectedIndex = savedSelected;
      topIndex = savedTop;
      // Keeps the selection in view by moving topIndex one step: up when the selected row would
      // start above the frame, down when it would end below it. Otherwise topIndex moves one step
      // in the last key direction.
      if (selectedY >= 0) {
         int h = spacing;
         int y = selectedY;
         int[] area = menuBounds;
         if (y < area[1]) {
            this.moveCursor(-1, true, 0);
         } else if (y + h > area[1] + area[3]) {
            this.moveCursor(1, true, 0);
         }
      } else {
         moveCursor(pendingDir, true, 0);
      }

      GameEngine.setClip(0, 0, screenW, screenH);
   }

   /**
    * Items are the table rows after the menu's row, up to the first row with a lower level, so
    * rows at the menu's own level are taken as well. For example, with levels 0, 1, 1, 2, 0
    * starting at the menu row, the three middle rows plus the level-2 row are taken and the final
    * 0 ends the scan. An unknown id leaves the menu empty with currentId -1.
    */
   public final void setCurrentMenu(int menuId) {
      currentId = indexOfId(menuId);
      if (currentId < 0) {
         return;
      }
      int total = menuTable.length;
      int baseLevel = menuTable[currentId][1];
      int j;
      int[] entry;
      for (j = currentId + 1; j < total && (entry = menuTable[j])[1] >= baseLevel; j++) {
         // Any taken row with an icon in columns 8 to 10 switches the whole menu to the taller
         // icon layout.
         if (!largeLayout && (menuTable[j][8] >= 0 || menuTable[j][9] >= 0 || menuTable[j][10] >= 0)) {
            largeLayout = true;
         }
         items.insertElementAt(entry, itemCount++);
      }

      applyItemInfo(currentId);
      countItemsAt(0);

      if (currentId == indexOfId(121) || currentId == indexOfId(200) || currentId == indexOfId(114)) {
         setOffsets(defaultY, 0);
         if (!compact && cursorSprite == null) {
            cursorSprite = Sprite.create();
            cursorSprite.setDefinition(SpriteCache.getSprite(4));
            cursorSprite.setAnimation(17);
         }
      }

      computeLayout();
   }

   /**
    * Header ids whose menus open with the cursor on their second entry.
    */
   private static boolean isMenuKey(int menuId) {
      if (menuId != 110 && menuId != 16 && menuId != 2 && menuId != 23 && menuId != 92 && menuId != 34 && menuId != 5) {
         return false;
      }
      return true;
   }

   public final void setItemPosition(int index, int x, int y) {
      int[] item;
      (item = (int[]) items.elementAt(index))[5] = x;
      item[6] = y;
   }

   /**
    * An icon in column 8 replaces the text header. Otherwise the text id is column 7, falling back
    * to column 2, and a text id of 0 or below hides the header.
    */
   private void applyItemInfo(int menuId) {
      iconId = menuTable[menuId][8];
      if (iconId >= 0) {
         showLabel = true;
         label = null;
         return;
      }
      int textId;
      if ((textId = menuTable[menuId][7]) < 0) {
         textId = menuTable[menuId][2];
      }
      if (menuId == indexOfId(101)) {
         textId = 19;
      }
      showLabel = textId > 0;
      if (showLabel) {
         label = TextCache.getText(textId);
      } else {
         label = null;
      }
   }

   public final void setLabel(String text) {
      label = text;
      showLabel = text != null;
   }

   private static void setOffsets(int x, int y) {
      extraWidth = x;
      extraHeight = y;
   }

   private static void resetOffsets() {
      extraWidth = 0;
      extraHeight = 0;
   }

   /**
    * Frame size in pixels: width 120 plus extraWidth, height rows times row height plus the top
    * margin and extraHeight, plus the header when there is one, centred on the screen. For
    * example, 3 rows with a text header on a 240x320 screen give height 3*20 + 20 + 25 = 105, with
    * x = 60 and y = 107. Compact menus are pinned to x 15 and moved 30 pixels lower.
    */
   private void computeLayout() {
      int itemH = 20;
      int topMargin = 20;
      int labelH = 25;
      if (largeLayout) {
         itemH += 10;
         topMargin += 10;
         labelH += 10;
      }

      if (compact) {
         extraWidth = 24;
      }

      int w = 120 + extraWidth;
      int h = itemsAtLevel * itemH + topMargin + extraHeight;
      int x = (GameEngine.getScreenWidth() - w) >> 1;

      if (label != null || iconId >= 0) {
         h += labelH;
      }

      menuBounds = new int[4];
      int y = (GameEngine.getScreenHeight() - h) >> 1;

      if (compact) {
         x = 15;
         y += 30;
      }

      menuBounds[0] = x;
      menuBounds[1] = y;
      menuBounds[2] = w;
      menuBounds[3] = h;
   }

   /**
    * Counts the selectable items at the level of the given item, starting there and stopping at
    * the first shallower row; the count sizes the frame in computeLayout.
    */
   private void countItemsAt(int index) {
      itemsAtLevel = 0;
      if (items == null) {
         return;
      }
      int[] item;
      int baseLevel = (item = (int[]) items.elementAt(index))[1];
      int count = 0;
      int total = itemCount;
      int j = index;
      while (j < total) {
         int level = (item = (int[]) items.elementAt(j++))[1];
         if ((item[3] & 3) != 0) {
            if (baseLevel > level) {
               break;
            }
         } else {
            if (baseLevel > level) {
               break;
            }
            if (baseLevel == level) {
               itemsAtLevel++;
            }
         }
      }
   }

   public static GameMenu create(int menuId, int action, boolean keepOld) {
      if (!tableLoaded) {
         loadMenuTable();
      }
      GameMenu menu = new GameMenu();
      menu.menuType = action;
      menu.setCurrentMenu(menuId);
      return menu;
   }

   /**
    * Reads the menu type, skips two bytes and reads the menu id; id 1 is mapped to 270 on screens
    * wider than 240 pixels and to 280 otherwise.
    */
   public static GameMenu fromStream(DataReader2 stream, boolean keepOld) {
      if (!tableLoaded) {
         loadMenuTable();
      }

      GameMenu menu = new GameMenu();
      menu.menuType = stream.read();
      stream.read();
      stream.read();

      short menuId = stream.readShort();
      if (menuId == 1) {
         if ((GameEngine.getScreenWidth() > 240)) {
            menuId = 270;
         } else {
            menuId = 280;
         }
      }

      // currentId is set early so that compact is known before setCurrentMenu computes the layout.
      menu.currentId = indexOfId(menuId);
      if (menu.isTopLevel()) {
         menu.compact = true;
      }

      menu.setCurrentMenu(menuId);

      int screenW = GameEngine.getScreenWidth();
      int screenH = GameEngine.getScreenHeight();

      // Each of the three sprite slots takes four bytes; the last two are percentages of the
      // screen size, so 50 on a 240-pixel-wide screen places the sprite at x 120.
      for (int i = 0; i < MAX_SPRITES; i++) {
         menu.spriteXPercent[i] = stream.read();
         menu.spriteYPercent[i] = stream.read();
         menu.spriteWPercent[i] = stream.read();
         menu.spriteHPercent[i] = stream.read();
         menu.spriteXPixel[i] = menu.spriteWPercent[i] * screenW / 100;
         menu.spriteYPixel[i] = menu.spriteHPercent[i] * screenH / 100;
      }

      return menu;
   }

   /**
    * Linear search; returns the table index of the first row with this id, or -1.
    */
   private static int indexOfId(int menuId) {
      int count = menuTable.length;
      for (int i = 0; i < count; i++) {
         if (menuTable[i][0] == menuId) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Copies the config rows in ascending key order, removing each one as it is found until the
    * table is empty, so gaps in the keys are closed up in the array.
    */
   private static void loadMenuTable() {
      if (tableLoaded) {
         return;
      }
      Hashtable entries = ConfigParser.loadTable("/menu.ini", 0, 0, "MENU", "UTF-8");
      menuTable = new int[entries.size()][];

      int idx = 0;
      for (int key = 0; !entries.isEmpty(); key++) {
         Integer keyObj = new Integer(key);
         int[] data;
         if ((data = (int[]) entries.get(keyObj)) != null) {
            menuTable[idx] = data;
            idx++;
            entries.remove(keyObj);
         }
      }

      tableLoaded = true;
   }

   private void releaseImages() {
      int delta = GameEngine.elapsedMillis;
      for (int i = 0; i < MAX_SPRITES && sprites != null; i++) {
         if (sprites[i] != null) {
            sprites[i].update(delta);
         }
      }
      if (cursorSprite != null) {
         cursorSprite.update(delta);
      }
   }

   /**
    * True for the listed top-level ids; as with every indexOfId check, a cleared currentId of -1
    * also matches when an id is absent from the table.
    */
   private boolean isTopLevel() {
      if (currentId != indexOfId(1) && currentId != indexOfId(-1) && currentId != indexOfId(-1) && currentId != indexOfId(230) && currentId != indexOfId(270) && currentId != indexOfId(280)) {
         return false;
      }
      return true;
   }

   /**
    * Loads frame resource 4 once and caches the corner sizes from its frames 5 and 3; it only
    * draws after draw has set drawEnabled.
    */
   public static void drawFrame(int x, int y, int w, int h) {
      if (menuImage == null) {
         menuImage = SpriteCache.getSprite(4);
         menuAnchorX = menuImage.getFrameWidth(5);
         menuAnchorY = menuImage.getFrameHeight(3);
      }
      if (drawEnabled) {
         if (menuImage != null) {
            TilesetHelper.drawFrame(x, y, w, h, menuImage, menuAnchorX, menuAnchorY, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
         }
      }
   }
}
