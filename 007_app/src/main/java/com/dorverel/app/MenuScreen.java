/*
 * Shows a scrollable menu panel whose entries are int rows from a shared table loaded from
 * "/menu.ini". setMenu collects the rows after the chosen row that have a deeper column-1 level,
 * and layoutBounds centres a panel sized by how many of them sit at one level. handleEvent turns
 * key messages into moveCursor, select and cancel calls. select goes down into a child level,
 * pushing the packed cursor onto history, or on a leaf dispatches a type 3 Message built from row
 * columns 4 to 6. open and close pair up: they acquire and release sprite frames through
 * ResourceCache, register and unregister with Message, and save and restore the soft keys.
 */
package com.dorverel.app;

import java.util.Hashtable;
import java.util.Vector;
import engine.Sprite;
import engine.Frame;
import engine.ByteReader;
import engine.Graphics2;
import engine.ConfigLoader;
import engine.RecordKeys;

public final class MenuScreen extends Widget
{
 public static boolean active;
 /**
  * Soft-key state captured in open and handed back to Game.restoreSoftKeys in close.
  */
 private int[] lastState;
 private int scrollStep;
 private int sameRowCount;
 private boolean showBackdrop;
 private boolean showTitle;
 private String title;
 private Sprite[] sprites;
 private Sprite arrowSprite;
 private Frame iconFrame;
 private boolean hasIcons;
 private int iconIndex;
 private int kind;
 private Vector items;
 private int itemCount;
 private int selected;
 private int focus;
 private int menuId;
 /**
  * Panel rectangle as x, y, width, height; rebuilt by every layoutBounds call.
  */
 private int[] bounds;
 /**
  * Stack of packed cursor states, (selected << 16) + focus, pushed by select and popped by goBack;
  * select stops pushing at depth 4.
  */
 private int[] history;
 private int historyDepth;
 private int stateParam;
 private int dir;
 private boolean compact;
 /**
  * Three decoration slots filled by fromStream; -1 in the id or frame column means open creates no
  * sprite for that slot.
  */
 private int[] slotIds;
 private int[] slotFrames;
 private int[] slotXs;
 private int[] slotYs;
 private int[] slotOffsetX;
 private int[] slotOffsetY;
 /**
  * Set to 2 by every key navigation; a pointer confirm only activates an item when this is already
  * 2 and the item is selected.
  */
 private static int navMode;
 private static int spareMode;
 private static int offsetX;
 private static int offsetY;
 private static int shakeAmount;
 private static int spareFlag;
 /**
  * Menu rows in ascending key order; column 0 is the menu id and column 1 the nesting level, and
  * items hold these same arrays, not copies.
  */
 private static int[][] table;
 private static boolean loaded;
 private static Frame tileFrame;
 private static boolean tileReady;
 private static int tileX;
 private static int tileY;
 
 /**
  * Restores the previous cursor state, or, at the root of a kind-1 menu, resumes the game for
  * menus 20 and -1 and closes unless the menu is 90, 200 or 204.
  */
 private void goBack()
 {
  if(this.historyDepth > 0)
  {
   this.historyDepth--;
   // High 16 bits hold selected and low 16 bits hold focus, matching the packing in select.
   this.selected = this.history[this.historyDepth] >> 16;
   this.focus = this.history[this.historyDepth] & 0xFFFF;
   // The title and row count must be recomputed before layoutBounds, because the panel height
   // depends on sameRowCount and on whether a title exists.
   updateTitle(this.focus + this.menuId);
   countSameRow(this.focus);
   layoutBounds();
   if(this.historyDepth == 0 && isSpecial())
   {
    Game.setSoftKeys(3,-1,true);
   }
  }
  else if(this.kind == 1)
  {
   if(this.menuId == indexOf(20) || this.menuId == indexOf(-1))
   {
    Game.resume(true);
   }
   if(this.menuId != indexOf(90) && this.menuId != indexOf(200) && this.menuId != indexOf(204))
   {
    close();
   }
  }
 }
 
 private MenuScreen()
 {
  this.sprites = null;
  this.arrowSprite = null;
  this.iconFrame = null;
  this.iconIndex = -1;
  this.items = new Vector();
  this.menuId = 0;
  this.allowedKinds = new byte[] { 2, 5 };
  // Step of 1 or less makes paint pin focus to selected, which turns off windowed scrolling.
  this.scrollStep = 6;
  if(this.scrollStep <= 0)
  {
   this.scrollStep = 1;
  }
  this.showBackdrop = true;
  this.showTitle = true;
  this.title = null;
  this.lastState = new int[2];
  this.history = new int[5];
  this.historyDepth = 0;
  this.stateParam = 0;
  this.dir = -1;
  this.compact = false;
  // sprites is still null here, so this only fills the slot arrays with -1.
  resetSlots();
 }
 
 private void resetSlots()
 {
  this.slotIds = new int[3];
  this.slotFrames = new int[3];
  this.slotXs = new int[3];
  this.slotYs = new int[3];
  this.slotOffsetX = new int[3];
  this.slotOffsetY = new int[3];
  Sprite[] sArr = this.sprites;
  for(int i = 0; i < 3; i++)
  {
   if(sArr != null)
   {
    ResourceCache.release(sArr[i].getFrame());
    sArr[i].setFrame(null);
    Sprite.release(sArr[i]);
    sArr[i] = null;
   }
   this.slotIds[i] = -1;
   this.slotFrames[i] = -1;
   this.slotXs[i] = -1;
   this.slotYs[i] = -1;
   this.slotOffsetX[i] = -1;
   this.slotOffsetY[i] = -1;
  }
 }
 
 /**
  * Walks the list circularly from focus or selected, looking for an entry whose level equals the
  * current level plus fixed. Deeper entries are skipped and a shallower one ends the search, so a
  * match stays inside the current group. With levels [1,2,2,1], selected 0 and fixed 1, the target
  * is 2 and position 1 matches; with fixed 0, positions 1 and 2 are skipped and position 3
  * matches. The loop gives up after itemCount tries.
  */
 private boolean moveCursor(int step, boolean moveFocus, int fixed)
 {
  int pos = moveFocus ? this.focus : this.selected;
  boolean found = false;
  Vector v = this.items;
  int[] ref = (int[])v.elementAt(pos);
  int targetY = ref[1] + fixed;
  for(int tries = 0, count = this.itemCount; tries++ < count;)
  {
   pos += step;
   if(pos < 0)
   {
    pos += count;
   }
   if(pos >= count)
   {
    pos -= count;
   }
   ref = (int[])v.elementAt(pos);
   if((ref[3] & 3) != 0)
   {
    // a flagged entry stops the search without counting as a match
    if(((int[])v.elementAt((pos + step + count) % count))[1] != targetY)
    {
     continue;
    }
   }
   else
   {
    if(ref[1] > targetY)
    {
     continue;
    }
    if(ref[1] >= targetY)
    {
     found = true;
    }
   }
   break;
  }
  if(found)
  {
   if(moveFocus)
   {
    this.focus = pos;
   }
   else
   {
    this.selected = pos;
    // A child-level move also resets the scroll top to the new selection.
    if(fixed != 0)
    {
     this.focus = this.selected;
    }
   }
  }
  return found;
 }
 
 private final void select()
 {
  // Capped below the array length, so deeper levels reuse the top slot's state without growing.
  if(this.historyDepth < 4)
  {
   this.history[this.historyDepth] = (this.selected << 16) + this.focus;
   this.historyDepth++;
  }
  // No child at the next level means the selection is a leaf.
  if(!moveCursor(1,false,1))
  {
   // Pops the state that was just pushed, so the cursor is unchanged.
   goBack();
   int[] ref = (int[])this.items.elementAt(this.selected);
   // Copied before close, because close zeroes the stateParam field.
   int stateParam = this.stateParam;
   if((ref[3] & 0x40) != 0)
   {
    close();
   }
   // Action 108 backs out instead of sending a message; any other action goes out as type 3 with
   // columns 4 to 6 and stateParam as the target.
   if(ref[4] != 108)
   {
    Message.dispatch(Message.obtain(3,new int[] {ref[4],ref[5],ref[6]},null,0,stateParam));
    return;
   }
   cancel();
  }
  else
  {
   // The sum of selected and menuId is used as the table row index for the title, the menu-121
   // check and the selectability check.
   int i = this.selected + this.menuId;
   updateTitle(i);
   countSameRow(this.selected);
   if(i == indexOf(121))
   {
    setOffset(shakeAmount,0);
    if(this.arrowSprite != null)
    {
     this.arrowSprite.setAnimation(17);
    }
   }
   layoutBounds();
   // For the listed action codes the cursor then steps to the next entry at the same level.
   if(isSelectable(table[i][0]))
   {
    moveCursor(1,false,0);
   }
   if(!BaseScreen.softKeysLocked)
   {
    Game.setSoftKeys(3,2,true);
   }
  }
 }
 
 private final void cancel()
 {
  clearOffset();
  if(this.menuId == indexOf(121))
  {
   setOffset(shakeAmount,0);
  }
  else if(this.arrowSprite != null && !this.compact)
  {
   this.arrowSprite.setAnimation(16);
  }
  goBack();
 }
 
 /**
  * Swallows all input while a cutscene plays unless Settings allows it. Every type 2 message
  * counts as consumed, including ones whose first argument is zero; any other type is returned as
  * not consumed.
  */
 public final boolean handleEvent(Message msg)
 {
  if(Game.cutscene.isPlaying())
  {
   if(!Settings.inputWhilePlaying)
   {
    return true;
   }
  }
  boolean consumed = false;
  switch(msg.type())
  {
   case 2:
    if(msg.args()[0] != 0)
    {
     int keys = msg.args()[1];
     // args[1] is a key bitmask: 0x102 or 0x408 moves up, 0x4004 or 0x1010 moves down, 0x40820
     // confirms and 0x80000 cancels.
     if((keys & 0x102) != 0 || (keys & 0x408) != 0)
     {
      this.dir = -1;
      navMode = 2;
      moveCursor(this.dir,false,0);
     }
     else if((keys & 0x4004) != 0 || (keys & 0x1010) != 0)
     {
      this.dir = 1;
      navMode = 2;
      moveCursor(this.dir,false,0);
     }
     else if((keys & 0x40820) != 0)
     {
      // A third argument names an item; a first confirm on it only selects it, and a second
      // confirm while it is still selected activates it.
      if(msg.args().length > 2)
      {
       int openedMenu = msg.args()[2];
       if(navMode == 2 && this.selected == openedMenu)
       {
        select();
       }
       else
       {
        navMode = 2;
        this.selected = openedMenu;
       }
      }
      else
      {
       select();
      }
     }
     else if((keys & 0x80000) != 0)
     {
      cancel();
     }
    }
    consumed = true;
    break;
  }
  if(Settings.inputWhilePlaying)
  {
   if(Settings.closeOverlayOnKey)
   {
    Game.overlay.close();
   }
  }
  return consumed;
 }
 
 public final void refresh()
 {
  refreshSprites();
 }
 
 public final void setStateParam(int value)
 {
  this.stateParam = value;
 }
 
 public final void open()
 {
  // Flag 16 marks the screen open, and paint and close check it.
  setFlag(16,true);
  setFlag(2,false);
  active = true;
  Vector v = this.items;
  for(int i = this.itemCount - 1; i >= 0; i--)
  {
   int[] item = (int[])v.elementAt(i);
   // Entries with flag 8 or 0x10 gain flag 2, which moveCursor and countSameRow treat as skipped;
   // the table rows themselves are changed, so the mark outlasts this screen.
   if((item[3] & 8) != 0)
   {
    item[3] |= 2;
   }
   if((item[3] & 0x10) != 0)
   {
    item[3] |= 2;
   }
  }
  Message.register(this);
  if(this.sprites == null)
  {
   this.sprites = new Sprite[3];
  }
  Sprite[] sArr = this.sprites;
  int[] slotIds = this.slotIds;
  int[] slotFrames = this.slotFrames;
  int[] sOffX = this.slotOffsetX;
  int[] sOffY = this.slotOffsetY;
  for(int i = 0; i < 3; i++)
  {
   if(sArr[i] == null && slotIds[i] >= 0 && slotFrames[i] >= 0)
   {
    sArr[i] = Sprite.create();
    sArr[i].setFrame(ResourceCache.acquire(slotIds[i]));
    sArr[i].setAnimation(slotFrames[i]);
    sArr[i].setPosition(sOffX[i],sOffY[i]);
   }
  }
  if(this.arrowSprite == null)
  {
   this.arrowSprite = Sprite.create();
  }
  // Default arrow is resource 4 at animation 16; compact menus use resource 6 at animation 0, and
  // menus 121 and 200 switch to animation 17.
  int arrowId = 4;
  int arrowFrame = 16;
  if(this.compact)
  {
   arrowId = 6;
   arrowFrame = 0;
  }
  if(this.menuId == indexOf(121) || this.menuId == indexOf(200))
  {
   arrowFrame = 17;
  }
  this.arrowSprite.setFrame(ResourceCache.acquire(arrowId));
  this.arrowSprite.setAnimation(arrowFrame);
  if(isSelectable(table[this.menuId][0]))
  {
   moveCursor(1,false,0);
  }
  this.lastState = Game.getSoftKeys();
  if(!BaseScreen.softKeysLocked)
  {
   if(isSpecial() || this.menuId == indexOf(90) || this.menuId == indexOf(110) || this.menuId == indexOf(200) || this.menuId == indexOf(204))
   {
    Game.setSoftKeys(3,-1,true);
   }
   else
   {
    Game.setSoftKeys(3,2,true);
   }
  }
 }
 
 /**
  * Does nothing unless open. Kind-1 menus drop their items and set menuId to -1, so setMenu must
  * run again before another open.
  */
 public final void close()
 {
  if(!isOpen(16))
  {
   return;
  }
  if(this.menuId == indexOf(20) || this.menuId == indexOf(250) || this.menuId == indexOf(200) || this.menuId == indexOf(204))
  {
   Game.resume(true);
  }
  this.focus = 0;
  this.selected = 0;
  this.stateParam = 0;
  this.historyDepth = 0;
  clearOffset();
  Sprite[] sArr;
  if((sArr = this.sprites) != null)
  {
   for(int i = 0; i < 3; i++)
   {
    if(sArr[i] != null)
    {
     ResourceCache.release(sArr[i].getFrame());
     sArr[i] = null;
    }
   }
  }
  if(this.kind == 1)
  {
   this.items.removeAllElements();
   this.itemCount = 0;
   this.title = null;
   this.menuId = -1;
  }
  setFlag(16,false);
  Message.unregister(this);
  active = false;
  if(this.hasIcons)
  {
   // The icon flag survives close only for menus that are not kind 1.
   this.hasIcons = this.kind != 1;
   ResourceCache.release(this.iconFrame);
   this.iconFrame = null;
  }
  for(int i = 0; i < 3; i++)
  {
   if(this.sprites[i] != null && this.slotIds[i] >= 0 && this.slotFrames[i] >= 0)
   {
    ResourceCache.release(this.sprites[i].getFrame());
   }
  }
  if(!BaseScreen.softKeysLocked)
  {
   Game.restoreSoftKeys(this.lastState,true);
  }
 }
 
 private void drawIcon(int id, int x, int y)
 {
  if(!this.hasIcons)
  {
   return;
  }
  if(this.iconFrame == null)
  {
   this.iconFrame = ResourceCache.acquire(6);
  }
  if(this.iconFrame != null)
  {
   this.iconFrame.drawFrame(id,x,y,0);
  }
 }
 
 private void drawCursor(int xOffset, int y)
 {
  if(isOpen(2))
  {
   return;
  }
  if(this.arrowSprite != null)
  {
   this.arrowSprite.setPosition(this.bounds[0] + xOffset,y);
   this.arrowSprite.draw();
  }
 }
 
 /**
  * Draws slot sprites, the backdrop, the title, then one window of items starting at focus, the
  * scroll top. The loop walks with moveCursor, which changes selected, so selected and focus are
  * saved first and restored afterwards. Drawing stops when the next row would leave the panel,
  * after itemCount rows, on reaching a shallower level, or on wrapping back to focus.
  */
 public final void paint()
 {
  if(!isOpen(16) && !isOpen(2))
  {
   return;
  }
  if(Game.suspended && !Game.redrawWhenSuspended)
  {
   return;
  }
  refreshSprites();
  int clipX = Graphics2.getWidth();
  int clipY = Graphics2.getHeight();
  Sprite[] sArr;
  if((sArr = this.sprites) != null)
  {
   for(int i = 0; i < 3; i++)
   {
    if(sArr[i] != null)
    {
     sArr[i].draw();
    }
   }
  }
  if(this.showBackdrop)
  {
   if(!this.hasIcons)
   {
    int yPos = this.bounds[0]; int color = this.bounds[1]; int xPos = this.bounds[2]; int w = this.bounds[3];
    boolean tiled = tileReady = true;
    if(tiled)
    {
     // The tile frame and its part sizes are cached in statics and shared by all menu screens.
     if(tileFrame == null)
     {
      Frame tile = ResourceCache.acquire(4);
      tileFrame = tile;
      tileX = tile.getFrameWidth(5);
      tileY = tile.getFrameHeight(3);
     }
     if(tileReady && tileFrame != null)
     {
      RecordKeys.drawPanel(yPos,color,xPos,w,tileFrame,tileX,tileY,3,4,5,6,7,8,9,10,2,-1,true);
     }
    }
    else
    {
     Graphics2.fillRect(Graphics2.graphics,yPos,color,xPos,w);
     Graphics2.setColor(0x00FFFFFF);
     Graphics2.drawLine(yPos,color - 1,yPos + xPos,color - 1);
     Graphics2.drawLine(yPos,color + w,yPos + xPos,color + w);
     Graphics2.drawLine(yPos - 1,color,yPos - 1,color + w);
     Graphics2.drawLine(yPos + xPos,color,yPos + xPos,color + w);
    }
   }
  }
  if(this.showTitle)
  {
   if(this.title != null || this.iconIndex >= 0)
   {
    // Centred horizontally in the panel, 20 pixels below its top.
    int tx = this.bounds[0] + (this.bounds[2] >> 1);
    int ty = this.bounds[1] + 20;
    if(this.iconIndex < 0)
    {
     Game.font.setPalette(0);
     Game.font.drawString(Graphics2.graphics,this.title,tx,ty,3);
    }
    else
    {
     drawIcon(this.iconIndex,tx,ty);
    }
   }
  }
  int itemCnt = 0;
  int backupSel = this.selected;
  if(this.scrollStep <= 1)
  {
   this.focus = this.selected;
  }
  int backupFocus = this.focus;
  int boundsCopy[];
  (boundsCopy = new int[4])[0] = this.bounds[0];
  boundsCopy[1] = this.bounds[1];
  boundsCopy[2] = this.bounds[2];
  boundsCopy[3] = this.bounds[3];
  int itemGap = 20;
  int itemHeight = 20;
  int titleHeight = 25;
  if(this.hasIcons)
  {
   itemGap += 10;
   itemHeight += 10;
   titleHeight += 10;
   boundsCopy[0] = boundsCopy[0];
   // Icon rows are 10 pixels taller, so drawing starts 20 pixels higher.
   boundsCopy[1] = boundsCopy[1] - 20;
  }
  int drawX = boundsCopy[0] + (boundsCopy[2] >> 1);
  int drawY = boundsCopy[1] + itemHeight;
  if(this.showTitle)
  {
   drawY += titleHeight;
  }
  int cursorY = -1;
  int tmpGap = itemGap;
  this.selected = this.focus;
  Vector v;
  int curRow = ((int[])(v = this.items).elementAt(this.selected))[1];
  int totalItems = this.itemCount;
  int iconIdx = -1;
  while(drawY < boundsCopy[1] + boundsCopy[3] && itemCnt++ < totalItems)
  {
   int[] item = (int[])v.elementAt(this.selected);
   // Rows with id 0x10F draw fixed icons 0x1A and 0x22 in place of their own.
   boolean isHeader = item[0] == 0x10F;
   int highIcon = item[9];
   if(this.selected == backupSel)
   {
    if(isOpen(2))
    {
     Game.font.setPalette(0);
    }
    else
    {
     Game.font.setPalette(2);
    }
    cursorY = drawY;
    if(this.hasIcons)
    {
     // Highlighted rows use icon column 9 and other rows use column 10.
     iconIdx = item[9];
    }
    if(isHeader)
    {
     iconIdx = 0x1A;
     highIcon = 0x1A;
    }
    if(this.compact)
    {
     if(iconIdx > 0)
     {
      drawCursor(72,cursorY - 2);
     }
    }
    else
    {
     drawCursor(59,cursorY - 2);
    }
   }
   else
   {
    Game.font.setPalette(0);
    if(this.hasIcons)
    {
     iconIdx = item[10];
    }
    if(isHeader)
    {
     iconIdx = 0x22;
    }
   }
   if(item[1] < curRow)
   {
    break;
   }
   if(item[1] > curRow)
   {
    continue;
   }
   if(iconIdx >= 0)
   {
    if(this.compact && iconIdx != highIcon)
    {
     drawIcon(6,drawX,drawY - 2);
    }
    drawIcon(iconIdx,drawX,drawY);
   }
   else
   {
    Game.font.drawString(Graphics2.graphics,TextTable.get(item[2]),drawX,drawY,3);
   }
   drawY += tmpGap;
   if(!moveCursor(1,false,0) || this.selected == this.focus)
   {
    break;
   }
  }
  this.selected = backupSel;
  this.focus = backupFocus;
  // Each paint moves the scroll top by at most one entry; if the highlighted row was not drawn at
  // all, focus moves in the last navigation direction.
  if(cursorY >= 0)
  {
   // scroll so the highlighted row stays inside the panel
   int[] backsBounds = this.bounds;
   if(cursorY < backsBounds[1])
   {
    moveCursor(-1,true,0);
   }
   else if(cursorY + tmpGap > backsBounds[1] + backsBounds[3])
   {
    moveCursor(1,true,0);
   }
  }
  else
  {
   moveCursor(this.dir,true,0);
  }
  Graphics2.setClip(0,0,clipX,clipY);
 }
 
 /**
  * Appends every row that follows the menu row with a deeper level, stopping at the first row at
  * or above the menu's level. Any child with an icon or title column at 0 or above turns on icon
  * mode for the whole menu. An id missing from the table leaves menuId at -1 and changes nothing
  * else.
  */
 public final void setMenu(int id)
 {
  this.menuId = indexOf(id);
  if(this.menuId < 0)
  {
   return;
  }
  int total = table.length;
  int baseIndentLevel = table[this.menuId][1];
  for(int i = this.menuId + 1; i < total; i++)
  {
   if(table[i][1] > baseIndentLevel)
   {
    if(!this.hasIcons)
    {
     if(table[i][8] >= 0 || table[i][9] >= 0 || table[i][10] >= 0)
     {
      this.hasIcons = true;
     }
    }
    this.items.insertElementAt(table[i],this.itemCount);
    this.itemCount++;
    continue;
   }
   break;
  }
  updateTitle(this.menuId);
  countSameRow(0);
  if(this.menuId == indexOf(121) || this.menuId == indexOf(200))
  {
   // Menus 121 and 200 widen the panel by shakeAmount pixels through the static offset.
   setOffset(shakeAmount,0);
   if(!this.compact && this.arrowSprite == null)
   {
    this.arrowSprite = Sprite.create();
    this.arrowSprite.setFrame(ResourceCache.acquire(4));
    this.arrowSprite.setAnimation(17);
   }
  }
  layoutBounds();
 }
 
 /**
  * True only for action codes 110, 16, 2, 23, 92, 34 and 5.
  */
 private static boolean isSelectable(int action)
 {
  if(action != 110 && action != 16 && action != 2 && action != 23 && action != 92 && action != 34 && action != 5)
  {
   return false;
  }
  return true;
 }
 
 public final void resetFirst(int a, int b, int c)
 {
  // Writes into the shared table row, so the change persists for later menus that use this row.
  int[] first = (int[])this.items.elementAt(0);
  first[5] = b;
  first[6] = 0;
 }
 
 /**
  * Icon column 8 takes priority over text. Otherwise column 7 is used, falling back to column 2; a
  * text id of 0 or below means no title.
  */
 private void updateTitle(int id)
 {
  this.iconIndex = table[id][8];
  if(this.iconIndex >= 0)
  {
   this.showTitle = true;
   this.title = null;
   return;
  }
  int titleId;
  if((titleId = table[id][7]) < 0)
  {
   titleId = table[id][2];
  }
  if(id == indexOf(101))
  {
   titleId = 19;
  }
  this.showTitle = titleId > 0;
  if(this.showTitle)
  {
   this.title = TextTable.get(titleId);
  }
  else
  {
   this.title = null;
  }
 }
 
 public final void setTitle(String str)
 {
  this.title = str;
  this.showTitle = str != null;
 }
 
 private static void setOffset(int x, int y)
 {
  offsetX = x;
  offsetY = y;
 }
 
 private static void clearOffset()
 {
  offsetX = 0;
  offsetY = 0;
 }
 
 /**
  * Width is 120 plus offsetX, and height is one row plus sameRowCount gaps plus offsetY, plus 25
  * for a title. With no icons, three rows and a title, h = 20 + 60 + 25 = 105; on a 240 by 320
  * screen, x = (240 - 120) >> 1 = 60 and y = (320 - 105) >> 1 = 107. The shift applies after the
  * subtraction because >> binds more loosely than -.
  */
 private void layoutBounds()
 {
  int itemGap = 20;
  int itemHeight = 20;
  int height = 25;
  if(this.hasIcons)
  {
   itemGap += 10;
   itemHeight += 10;
   height += 10;
  }
  if(this.compact)
  {
   // offsetX is static, so this widening also applies to any later layout.
   offsetX = 24;
  }
  int w = 120 + offsetX;
  int h = itemHeight + this.sameRowCount * itemGap + offsetY;
  int x = Graphics2.getWidth() - w >> 1;
  int y;
  if(this.title != null || this.iconIndex >= 0)
  {
   h += height;
  }
  this.bounds = new int[4];
  this.bounds[1] = y = Graphics2.getHeight() - h >> 1;
  if(this.compact)
  {
   x = 15;
   y += 30;
  }
  this.bounds[0] = x;
  this.bounds[1] = y;
  this.bounds[2] = w;
  this.bounds[3] = h;
 }
 
 /**
  * Counts unflagged entries from start onward that share start's level, stopping at the first
  * entry at a shallower level, flagged or not.
  */
 private void countSameRow(int start)
 {
  this.sameRowCount = 0;
  if(this.items == null)
  {
   return;
  }
  int[] first = (int[])this.items.elementAt(start);
  int baseIndent = first[1];
  int total = this.itemCount;
  for(int i = start; i < total; i++)
  {
   int[] item = (int[])this.items.elementAt(i);
   int indent = item[1];
   if((item[3] & 3) != 0)
   {
    if(baseIndent > indent)
    {
     return;
    }
   }
   else
   {
    if(baseIndent > indent)
    {
     return;
    }
    if(baseIndent == indent)
    {
     this.sameRowCount++;
    }
   }
  }
 }
 
 public static MenuScreen create(int menuId, int kind, boolean extra)
 {
  if(!loaded)
  {
   loadTable();
  }
  MenuScreen screen = new MenuScreen();
  screen.kind = kind;
  screen.setMenu(menuId);
  return screen;
 }
 
 /**
  * Reads the kind byte, skips two bytes, then reads a short menu id, where 1 maps to 270 or 280 by
  * layout. Then it reads three slots of four bytes each: resource id, animation, and x and y as
  * percentages of the screen, so x 50 on a width of 240 gives 120.
  */
 public static MenuScreen fromStream(ByteReader reader, boolean extra)
 {
  if(!loaded)
  {
   loadTable();
  }
  MenuScreen screen = new MenuScreen();
  screen.kind = reader.readByte();
  reader.readByte();
  reader.readByte();
  short menuId;
  if((menuId = reader.readShort()) == 1)
  {
   if(Game.altMenuLayout)
   {
    menuId = 270;
   }
   else
   {
    menuId = 280;
   }
  }
  // Set before isSpecial and setMenu, so compact is already decided when setMenu lays out the
  // panel.
  screen.menuId = indexOf(menuId);
  if(screen.isSpecial())
  {
   screen.compact = true;
  }
  screen.setMenu(menuId);
  int w = Graphics2.getWidth(); int h = Graphics2.getHeight();
  for(int i = 0; i < 3; i++)
  {
   screen.slotIds[i] = reader.readByte();
   screen.slotFrames[i] = reader.readByte();
   screen.slotXs[i] = reader.readByte();
   screen.slotYs[i] = reader.readByte();
   screen.slotOffsetX[i] = screen.slotXs[i] * w / 100;
   screen.slotOffsetY[i] = screen.slotYs[i] * h / 100;
  }
  return screen;
 }
 
 /**
  * Linear search of column 0; returns -1 when no row has the id.
  */
 private static int indexOf(int menuId)
 {
  for(int i = 0, total = table.length; i < total; i++)
  {
   if(table[i][0] == menuId)
   {
    return i;
   }
  }
  return -1;
 }
 
 private static void loadTable()
 {
  if(!loaded)
  {
   Hashtable ht = ConfigLoader.load("/menu.ini",0,0,"MENU","UTF-8");
   int idx = 0;
   table = new int[ht.size()][];
   // rows are keyed by ascending integers; missing keys are skipped
   for(int i = 0; !ht.isEmpty(); i++)
   {
    Integer key = new Integer(i);
    int[] value;
    if((value = (int[])ht.get(key)) != null)
    {
     table[idx++] = value;
     ht.remove(key);
    }
   }
   loaded = true;
  }
 }
 
 private void refreshSprites()
 {
  // Every sprite is advanced by the same frame delta, so animations keep pace with real frame
  // time.
  int mask = Graphics2.frameDelta;
  for(int i = 0; i < 3 && this.sprites != null; i++)
  {
   if(this.sprites[i] != null)
   {
    this.sprites[i].update(mask);
   }
  }
  if(this.arrowSprite != null)
  {
   this.arrowSprite.update(mask);
  }
 }
 
 private boolean isSpecial()
 {
  if(this.menuId != indexOf(1) && this.menuId != indexOf(-1) && this.menuId != indexOf(-1) && this.menuId != indexOf(230) && this.menuId != indexOf(270) && this.menuId != indexOf(280))
  {
   return false;
  }
  return true;
 }
 
 static 
 {
  active = false;
  navMode = 1;
  spareMode = 1;
  offsetX = 0;
  offsetY = 0;
  // Horizontal widening applied to menus 121 and 200.
  MenuScreen.shakeAmount = 50;
  spareFlag = 0;
  MenuScreen.table = null;
  MenuScreen.loaded = false;
  MenuScreen.tileFrame = null;
  MenuScreen.tileReady = false;
 }
}
