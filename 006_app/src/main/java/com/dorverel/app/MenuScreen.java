package com.dorverel.app;

import engine.DataReader;
import engine.FramePainter;
import engine.IniLoader;
import engine.Sprite;
import engine.Util;
import engine.Widget;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cascading menu screen.
 *
 * <p>Menu data is loaded from menu.ini and stored as a flat list of int
 * arrays: [id, level, labelId, flags, eventType, param1, param2].</p>
 */
public final class MenuScreen extends Actor {
    /** Set while a menu screen is shown */
    public static boolean active;

    private int menuType; // 1 = items are cleared on hide
    private Vector items; // flat list of int[] menu items
    private int itemCount;
    private int currentIndex; // selected item
    private int cursorIndex; // first visible item
    private int currentId; // table index of the loaded menu
    private int maxVisible; // max visible items

    private int[] bounds; // [x, y, w, h] computed bounds
    private int[] history; // navigation history stack
    private int historyDepth;
    private int sourceId; // target id of dispatched events

    private boolean showBackground;
    private boolean showLabel;
    private String label;
    private int[] savedSize = new int[2];
    private int direction; // -1 or 1

    private Widget[] icons; // 3 animated icons
    private int[] iconX;
    private int[] iconY;
    private int[] iconWidth;
    private int[] iconHeight;
    private int[] iconPixelWidth;
    private int[] iconPixelHeight;

    private Widget focusIcon; // cursor highlight icon

    private int sameLevelCount; // number of items at current level

    /** cursor row positions computed during layout */
    private static short[] rowY;

    /** display mode: set to 2 by navigation and layout */
    private static int mode = 1;

    private static int extraWidth = 0;

    private static int extraHeight = 0;

    private static int scrollStep = 50;

    private static int reserved = 0;

    // frame sprite for background rendering (lazy-init)
    private static Sprite font = null;
    private static boolean fontDrawn = false;
    private static int fontX;
    private static int fontY;

    // menu table loaded from menu.ini (2D: [index][id, level, label, flags, event, param1, param2])
    private static int[][] menuTable;
    private static boolean tableLoaded;

    private MenuScreen() {
        items = new Vector();
        defaultSizes = new int[] {2, 5, 3};
        direction = -1;
        historyDepth = 0;
        sourceId = 0;
        showBackground = true;
        showLabel = true;
        label = null;
        focusIcon = null;
        maxVisible = 6;
        if (maxVisible <= 0) {
            maxVisible = 1;
        }
        history = new int[5];
        resetIcons();
    }

    /**
     * Allocates the icon arrays, marks every entry as unset and releases
     * existing icon widgets.
     */
    private void resetIcons() {
        iconX = new int[3];
        iconY = new int[3];
        iconWidth = new int[3];
        iconHeight = new int[3];
        iconPixelWidth = new int[3];
        iconPixelHeight = new int[3];
        Widget[] oldIcons = icons;
        for (int i = 0; i < 3; i++) {
            if (oldIcons != null) {
                TextRes.release(oldIcons[i].getSprite());
                oldIcons[i].setSprite(null);
                Widget.recycle(oldIcons[i]);
                oldIcons[i] = null;
            }
            iconX[i] = -1;
            iconY[i] = -1;
            iconWidth[i] = -1;
            iconHeight[i] = -1;
            iconPixelWidth[i] = -1;
            iconPixelHeight[i] = -1;
        }
    }

    /**
     * Moves the cursor to the next/previous item at the target level.
     * @param direction positive=next, negative=previous
     * @param isAlternate whether to move alternate cursor
     * @param flag added to the start level; non-zero also syncs the first visible item
     * @return true if an item at the target level was found
     */
    private boolean selectIndex(int direction, boolean isAlternate, int flag) {
        int i = 0;
        int matchIndex = -1;

        if (isAlternate) {
            i = cursorIndex;
        } else {
            i = currentIndex;
        }

        Vector list = items;
        // The target level is the start item's level plus flag, so flag 1 looks for a child of the
        // start item. Example: a start at level 1 with flag 1 matches only if the next
        // non-separated item has level 2. A level 1 or 0 item there ends the search with no match.
        int targetLevel = ((int[]) list.elementAt(i))[1] + flag;
        int itemCount = this.itemCount;
        int c = 0;

        // Takes at most itemCount steps, wraps around at both ends of the list, and skips items
        // deeper than the target level.
        while (c++ < itemCount) {
            i += direction;
            if (i < 0) {
                i += itemCount;
            }
            if (i >= itemCount) {
                i -= itemCount;
            }

            int[] item = (int[]) list.elementAt(i);

            if ((item[3] & 3) != 0) { // separated
                // A separated item whose next neighbour is at the target level ends the search
                // without a match.
                if (((int[]) list.elementAt((i + direction + itemCount) % itemCount))[1] == targetLevel) {
                    break; // stop without a match
                }
            } else if (item[1] <= targetLevel) { // same or higher level
                if (item[1] >= targetLevel) {
                    // Only an item exactly at the target level counts as a match. An item at a
                    // higher level ends the search.
                    matchIndex = 1; // mark as found
                }
                break;
            }
        }

        if (matchIndex >= 0) { // found a new cursor position
            if (isAlternate) {
                this.cursorIndex = i;
            } else {
                currentIndex = i;
                if (flag != 0) {
                    cursorIndex = currentIndex;
                }
            }
        }

        return matchIndex >= 0;
    }

    /**
     * Activates the currently selected menu item. If the item has children,
     * opens them as a submenu. Otherwise dispatches the item's event.
     */
    private final void activate() {
        int[] item; // int[] of the activated item

        if (historyDepth < 4) {
            // Both indexes are packed into one int, so each must stay within 0..65535. Only four
            // levels are kept, and deeper positions are not recorded.
            history[historyDepth] = (currentIndex << 16) + cursorIndex; // store cursor position
            historyDepth++;
        }

        // Item i of items is table row currentId + 1 + i, and a child directly follows its parent.
        // So currentIndex + currentId below is the parent's table row, and the parent's label
        // becomes the submenu title.
        if (selectIndex(1, false, 1)) { // child item found, open submenu
            // set title text
            setCurrentLabel(currentIndex + currentId);

            // count items in current submenu
            countSameLevel(currentIndex);

            // menu id 121 gets extra width
            if (currentIndex + currentId == findIndexById(121)) {
                // Adds scrollStep to the width. Example: with scrollStep 50 the content is 170
                // wide.
                setExtraSize(scrollStep, 0);
            }

            // compute bounds for submenu
            computeBounds();

            // layout menu items
            layoutItems();
            GameManager.startTransition(1, 2, true);
        } else { // no child item, dispatch the item's event
            // No submenu opens, so this undoes the history entry pushed above and restores the
            // previous cursor.
            popHistory(); // restore cursor on previous level

            item = (int[]) items.elementAt(currentIndex);
            // Read before hide, because hide sets sourceId back to 0.
            int sourceEventId = sourceId; // cache source id

            // Flag 64 closes the menu before its event is dispatched.
            if ((item[3] & 64) != 0) {
                hide();
            }

            // Event 108 acts as back. Other items dispatch event type 3 carrying eventType, param1
            // and param2.
            if (item[4] != 108) {
                GameEvent.dispatch(
                    GameEvent.obtain(3, new int[]{item[4], item[5], item[6]}, null, 0, sourceEventId));
            } else {
                activateAlt();
            }
        }
    }

    /**
     * Back action. Resets the extra size, pops back to the previous level
     * and lays out the items again.
     */
    private final void activateAlt() {
        resetExtraSize(); // restore normal size

        // Menu 121 keeps its extra width after the reset above.
        if (currentId == findIndexById(121)) {
            setExtraSize(scrollStep, 0);
        }

        popHistory();
        layoutItems();
    }

    /**
     * Handles navigation history pop. Goes back one level, or closes the menu
     * when no level is left.
     */
    private void popHistory() {
        if (historyDepth > 0) {
            historyDepth--;
            currentIndex = history[historyDepth] >> 16; // get index
            cursorIndex = history[historyDepth] & 0xFFFF; // get cursor position
            setCurrentLabel(cursorIndex + currentId); // set text
            countSameLevel(cursorIndex); // count items of this level
            computeBounds(); // recompute bounds

            if ((historyDepth == 0) && (currentId == findIndexById(1))) {
                GameManager.startTransition(1, -1, true);
            }
        } else { // no level left
            // Only type-1 menus close when back is used at the top level.
            if (menuType == 1) {
                if ((currentId == findIndexById(20))
                || (currentId == findIndexById(500))) {
                    GameManager.onMenuClosed(true);
                }

                // Menu 90 stays open when back is used at its top level.
                if (currentId != findIndexById(90)) {
                    hide();
                }
            }
        }
    }

    /**
     * Handles events for this menu. Move events move the cursor up/down;
     * fire events activate the selected item; back events return from a submenu.
     */
    public final boolean handleEvent(GameEvent event) {
        // Input is swallowed while media plays, unless input during playback is allowed.
        if (GameManager.mediaPlayer.isPlaying() && !InputSettings.allowDuringPlayback) {
            return true;
        }

        boolean result = false;
        int eventType = event.getType();

        switch (eventType) {
            case 2: // key event
                if (event.getParams()[0] != 0) {
                    switch (event.getParams()[1]) {
                        case 2: case 8: case 256: case 1024: // previous item
                            direction = -1;
                            // mode is static, so every menu shares it.
                            mode = 2;
                            selectIndex(direction, false, 0);
                            break;

                        case 4: case 16: case 4096: case 16384: // next item
                            direction = 1;
                            mode = 2;
                            selectIndex(direction, false, 0);
                            break;

                        case 32: case 2048: case 262144:
                            if (event.getParams().length > 2) { // params[2] = item index
                                int clickedCursor = event.getParams()[2];
                                // A click on another item only selects it, and a second click on
                                // the selected item activates it.
                                if ((mode == 2) && (currentIndex == clickedCursor)) {
                                    activate();
                                } else {
                                    mode = 2;
                                    currentIndex = clickedCursor;
                                }
                            } else { // activate current
                                activate();
                            }
                            break;

                        case 524288: // back
                            activateAlt();
                            break;
                    }
                }
                result = true;
                break;
        }

        if (InputSettings.allowDuringPlayback && InputSettings.closeOnInput) {
            GameManager.popup.hide();
        }

        return result;
    }

    public final void refresh() {
        applyIconScale();
    }

    public final void setSourceId(int id) {
        sourceId = id;
    }

    /**
     * Activates this menu screen. Sets state flags, marks flagged items as
     * separated, registers for events, initializes icons, starts the opening
     * transition, records the current view and lays out the items.
     */
    public final void show() {
        setFlag(16, true);

        setFlag(2, false);

        active = true;

        // mark items with flag 8 or 16 as separated
        Vector list = items;
        for (int i = itemCount - 1; i >= 0; i--) {
            int[] item = (int[]) list.elementAt(i);

            if ((item[3] & 8) != 0) {
                // Flags 8 and 16 both set bit 2, so navigation and countSameLevel treat the item
                // as separated.
                item[3] |= 2;
            }
            if ((item[3] & 16) != 0) {
                item[3] |= 2;
            }
        }

        // register for events
        GameEvent.register(this);

        // allocate 3 menu icons
        MenuScreen menu = this;

        if (icons == null) {
            icons = new Widget[3];
        }

        Widget[] current = icons;
        int[] ids = iconX;
        int[] anims = iconY;
        int[] px = iconPixelWidth;
        int[] py = iconPixelHeight;

        for (int i = 0; i < 3; i++) {
            // An icon is created only when iconX and iconY are both non-negative. iconX gives the
            // sprite id and iconY the animation. Both stay -1 unless readFrom has filled them.
            if (current[i] == null && ids[i] >= 0 && anims[i] >= 0) {
                current[i] = Widget.obtain();
                current[i].setSprite(TextRes.load(ids[i]));
                current[i].setAnimation(anims[i]);
                current[i].setPosition(px[i], py[i]);
            }
        }

        // allocate cursor icon
        if (menu.focusIcon == null) {
            menu.focusIcon = Widget.obtain();
        }

        menu.focusIcon.setSprite(TextRes.load(21));
        menu.focusIcon.setAnimation(7);

        // remember the view state
        savedSize = GameManager.saveView();

        // start "open menu" transition
        if (!GameCore.transitionsDisabled) {
            if ((currentId == findIndexById(1))
            || (currentId == findIndexById(90))
            || (currentId == findIndexById(110))) {
                GameManager.startTransition(1, -1, true);
            } else  {
                GameManager.startTransition(1, 2, true);
            }
        }

        // layout menu items
        layoutItems();
    }

    /**
     * Deactivates this menu screen. Resets extra size and cursor, frees icons,
     * clears the items list if this is a type-1 menu, unregisters from
     * events, and restores the view.
     */
    public final void hide() {
        // A menu that is not shown returns at once, so a second hide does nothing.
        if (!hasFlag(16)) {
            return;
        }

        if ((currentId == findIndexById(20))
        || (currentId == findIndexById(500))) {
            GameManager.onMenuClosed(true);
        }

        MenuScreen menu = this;

        // reset cursor state
        cursorIndex = 0;
        menu.currentIndex = 0;
        menu.sourceId = 0;
        menu.historyDepth = 0;
        resetExtraSize();

        // release menu icons
        Widget[] current;
        if ((current = menu.icons) != null) {
            for (int i = 0; i < 3; i++) {
                if (current[i] != null) {
                    TextRes.release(current[i].getSprite());
                    current[i] = null;
                }
            }
        }

        // clear items
        if (menu.menuType == 1) {
            // Type-1 menus drop their items and set currentId to -1, so loadMenu must run again
            // before the next show.
            menu.items.removeAllElements();
            menu.itemCount = 0;
            menu.label = null;
            menu.currentId = -1;
        }

        setFlag(16, false);
        GameEvent.unregister(this);
        active = false;

        // release remaining icon resources
        for (int i = 0; i < 3; i++) {
            if (icons[i] != null && iconX[i] >= 0 && iconY[i] >= 0) {
                TextRes.release(icons[i].getSprite());
            }
        }

        // restore the view
        if (!GameCore.transitionsDisabled) {
            // Restores the view saved in show.
            GameManager.restoreView(savedSize, true);
        }
    }

    /**
     * Paints the menu: draws the icons, the background frame and the title
     * label, then enumerates all items at the current level rendering each
     * one. Highlights the selected item. Also draws the focus icon.
     */
    public final void paint() {
        if (!hasFlag(16) && !hasFlag(2)) {
            return;
        }

        // skip while a transition is pending
        if (GameManager.busy && !GameManager.ready) {
            return;
        }

        // update icon scale
        applyIconScale();

        // cache screen size
        int screenW = Util.getScreenWidth();
        int screenH = Util.getScreenHeight();
        MenuScreen menu = this;

        // paint icons
        Widget[] pixels;
        if ((pixels = menu.icons) != null) {
            for (int ii = 0; ii < 3; ii++) {
                if (pixels[ii] != null) {
                    pixels[ii].paint();
                }
            }
        }

        // paint background frame
        if (menu.showBackground) {
            int[] bd = menu.bounds;

            int bx = bd[0];
            int by = bd[1];
            int bw = bd[2];
            int bh = bd[3];
            fontDrawn = true;

            if ((((1) * (2)) != 0)) {
                // lazy-init frame sprite and metrics
                if (font == null) {
                    // The frame sprite and its metrics are loaded once and shared by all menus.
                    font = TextRes.load(4);
                    fontX = font.getWidth(5);
                    fontY = font.getHeight(3);
                }
                if (fontDrawn && font != null) {
                    FramePainter.draw(bx, by, bw, bh, font, fontX, fontY, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
                }
            } else {
                drawFrame(bx, by, bw, bh);
            }
        }

        // draw label
        MenuScreen menu3;

        if (showLabel && (menu3 = menu).label != null) {
            int[] bd2 = menu3.bounds;
            int labelX = bd2[0] + (bd2[2] >> 1);
            int labelY = bd2[1] + 20;

            GameManager.textRenderer.setStyle(0);
            GameManager.textRenderer.drawString(Util.graphics,
                menu3.label, labelX, labelY, 3);
        }

        // paint menu items in order
        int ti = 0; // iteration counter
        int savedCursorIdx = currentIndex; // cache selected index

        if (maxVisible <= 1) { // if displayable items <= 1
            // With at most one visible item, the first visible item follows the selection.
            cursorIndex = currentIndex; // then copy select value for sync
        }

        int savedLineH = cursorIndex; // cache first visible index

        // set iterator position to cursor index
        int lineH = 20; // line height
        int[] area = bounds; // cache bounds
        int tx = area[0] + (area[2] >> 1);
        int ty = area[1] + lineH;

        // adjust value if show title
        if (showLabel) {
            // The title adds 25 pixels before the first row, the same offset used by layoutItems
            // and computeBounds.
            ty += 25;
        }

        int highTY = -1; // y-pos of highlight

        // selectIndex moves currentIndex, so currentIndex serves as the loop iterator and is
        // restored after the loop.
        currentIndex = cursorIndex; // set iterator
        Vector list = items; // cache
        // paint needs bounds to be set and items to be non-empty.
        int level = ((int[]) (list.elementAt(currentIndex)))[1];

        // clip out of bounds region
        Util.setClip(area[0], area[1], area[2], area[3]);

        // enumerate same level items in order
        while (ty < area[1] + area[3] && ti++ < itemCount) {
            int[] item = (int[]) (list.elementAt(currentIndex));

            // set whether the item is highlighted
            if (currentIndex == savedCursorIdx) {
                if (hasFlag(2)) {
                    GameManager.textRenderer.setStyle(0);
                } else {
                    GameManager.textRenderer.setStyle(2);
                }
                highTY = ty;
            } else {
                GameManager.textRenderer.setStyle(0);
            }

            if (item[1] < level) { // left the current level
                break;
            }

            if (item[1] > level) { // deeper item; skip
                continue;
            }

            // draw label text of the item
            GameManager.textRenderer.drawString(Util.graphics,
                StringTable.get(item[2]), tx, rowY[currentIndex], 3);

            // ty only tracks whether rows still fit and where the highlight sits. The text itself
            // is drawn at the rowY position set by layoutItems.
            ty += lineH;

            // move cursor to another same level
            if (!selectIndex(1, false, 0) || currentIndex == cursorIndex) {
                break;
            }
        }

        // restore cursor index
        currentIndex = savedCursorIdx;
        cursorIndex = savedLineH;

        // make sure selected row is visible
        if (highTY >= 0) {
            int imy = highTY;
            MenuScreen menu4 = this;
            int[] bd3 = bounds;
            if (imy < bd3[1]) {
                // A highlight above or below the bounds shifts the first visible item by one step
                // per paint.
                menu4.selectIndex(-1, true, 0);
            } else if (imy + 20 > bd3[1] + bd3[3]) {
                menu4.selectIndex(1, true, 0);
            }
        } else { // selection not drawn, scroll towards it
            // Scrolls one item per paint in the last move direction until the selection is drawn.
            selectIndex(direction, true, 0);
        }

        // cursor icon position
        int ix = 14;
        int iy = highTY - 2;
        MenuScreen menu5 = this;

        // paint cursor icon
        if (!hasFlag(2)) {
            if (menu5.focusIcon != null) {
                area = menu5.bounds;
                menu5.focusIcon.setPosition(area[0] + ix, iy);
                menu5.focusIcon.paint();
            }
        }

        // restore clipping
        Util.setClip(0, 0, screenW, screenH);
    }

    /**
     * Loads a menu tree from menu.ini by root id. Finds all sub-items starting
     * from the given index, adds them to the items Vector, counts same-level
     * items, computes label string and bounds.
     */
    public final void loadMenu(int id) {
        // search menu table by id
        if ((currentId = findIndexById(id)) < 0) {
            // An unknown id leaves currentId at -1 and loads nothing.
            return;
        }

        // copy sub-items to memory
        int tl = menuTable.length; // cache table length
        int startIndex = currentId; // cache start index
        int startLevel = menuTable[startIndex][1]; // get start level
        int level;

        // Copies the rows after the root while they are deeper than the root, stopping at the
        // first row at the root's level or above. Example: a root at index 10 with level 0,
        // followed by rows at levels 1, 2, 1, 0, copies rows 11 to 13. Rows are appended, because
        // items is not cleared here.
        for (int i = startIndex + 1;
            i < tl && (level = menuTable[i][1]) > startLevel; i++) { // load items within sub-level from table
            int[] item = menuTable[i];
            int itemIndex = itemCount;

            // The row array from menuTable is stored itself, not a copy. Flag changes in show and
            // writes in setFirstItemValue therefore change the shared table row for every menu
            // built from it.
            items.insertElementAt(item, itemIndex);
            itemCount++;
        }

        // set text for this menu
        setCurrentLabel(currentId); // set label for title
        countSameLevel(0); // count same level items

        // menu id 121 gets extra width
        if (currentId == findIndexById(121)) {
            setExtraSize(scrollStep, 0);
        }

        computeBounds(); // calculate menu bounds
    }

    /**
     * Computes Y positions for each menu item row. Enumerates same level items
     * starting from cursorIndex, positioning each row and advancing by one row height.
     */
    private void layoutItems() {
        if (itemCount == 0) {
            return;
        }

        mode = 2;

        int ti = 0; // iteration counter
        int iy = 0; // y-position to paint current item

        // table length
        rowY = new short[itemCount];
        if (maxVisible <= 1) {
            cursorIndex = currentIndex;
        }

        // set iterator position
        int[] area = bounds; // cache bounds
        iy = area[1] + 20;

        if (showLabel) {
            iy += 25;
        }

        currentIndex = cursorIndex; // set iterator

        Vector list = items;
        int level; // level of the first visible item

        if (list == null || list.size() == 0) {
            return;
        }

        level = ((int[]) (list.elementAt(currentIndex)))[1];

        // enumerate same level items in order
        int[] item;
        // Stops at the bottom of the bounds, after itemCount steps, or at the first item above the
        // starting level.
        while (iy < area[1] + area[3] && ti++ < itemCount && (item = (int[]) (list.elementAt(currentIndex)))[1] >= level) {
            if (item[1] > level) { // deeper item; skip
                continue;
            }

            rowY[currentIndex] = (short) iy;

            // prepare next part
            iy += 20;

            // move cursor to another same level
            if (!selectIndex(1, false, 0) || currentIndex == cursorIndex) {
                break;
            }
        }
    }

    /**
     * Overrides the value fields of the first item.
     */
    public final void setFirstItemValue(int slot, int count, int extra) {
        // Writes into the shared table row, so the value stays in menuTable.
        int[] ival = (int[]) items.elementAt(0);
        ival[5] = count;
        ival[6] = 0;
    }

    // Setters

    public final void setLabel(String s) {
        label = s;
        // A null label also hides the title row.
        showLabel = s != null;
    }

    private void setCurrentLabel(int index) {
        int label = menuTable[index][2];

        if (index == findIndexById(101)) {
            label = 19; // fixed text id for menu id 101
        }

        // A label id of 0 or below shows no title.
        showLabel = label > 0;
        if (showLabel) {
            this.label = StringTable.get(label);
        } else {
            this.label = null;
        }
    }

    private void countSameLevel(int index) {
        sameLevelCount = 0;
        if (items == null) {
            return;
        }
        int i = 0; // iteration counter
        int[] item = (int[]) items.elementAt(index);
        int startLevel = item[1];
        int count = itemCount;

        // Counts non-separated items at the start level until an item above that level is reached.
        // Deeper items are not counted. The count sets the frame height.
        for (i = index; i < count; i++) {
            item = (int[]) items.elementAt(i);
            int level = item[1];
            if ((item[3] & 3) != 0) {
                if (startLevel > level) { // separated item outside this level ends the count
                    break;
                }
                continue;
            }
            if (startLevel > level) {
                break; // item outside this level ends the count
            } else if (startLevel == level) { // same level item
                sameLevelCount++; // update result
            }
        }
    }

    /**
     * Calculates screen-space bounds for the menu. Centers the menu vertically
     * and horizontally based on label presence and same-level item count.
     */
    private void computeBounds() {
        int contentW = 120 + extraWidth; // content width
        int contentH = sameLevelCount * 20 + 20 + extraHeight; // content height: count same level items
        // Shift binds looser than minus, so this computes (screen width - contentW) >> 1.
        int contentX = Util.getScreenWidth() - contentW >> 1; // content left
        int contentY;

        if (label != null) {
            contentH = contentH + 25;
        }

        bounds = (new int[4]);
        // Example: 4 items with a title on a 240x320 screen give height 4*20+20+25 = 125, width
        // 120, x = 60 and y = 97.
        contentY = (Util.getScreenHeight() - contentH) >> 1;

        bounds[0] = contentX; // x
        bounds[1] = contentY; // y
        bounds[2] = contentW; // width
        bounds[3] = contentH; // height
    }

    /**
     * Passes the current Util scale to the menu icons and the cursor icon.
     */
    private void applyIconScale() {
        int scale = Util.scale;

        // update icons
        for (int i = 0; i < 3 && icons != null; i++) {
            if (icons[i] != null) {
                icons[i].setScale(scale);
            }
        }

        // update cursor
        if (focusIcon != null) {
            focusIcon.setScale(scale);
        }
    }

    public static void drawFrame(int x, int y, int width, int height) {
        // background
        Util.setColorAlpha(0xAF000000);
        Util.fillRect(Util.graphics, x, y, width, height);

        // border
        Util.setColor(0x00FFFFFF);

        // top and bottom
        Util.drawLine(x, y - 1, x + width, y - 1);
        // The top line at y - 1 and the bottom line at y + height put the border one pixel outside
        // the filled rectangle.
        Util.drawLine(x, y + height, x + width, y + height);

        // left and right
        Util.drawLine(x - 1, y, x - 1, y + height);
        Util.drawLine(x + width, y, x + width, y + height);
    }

    public static MenuScreen create(int rootId, int menuType, boolean isOption) {
        if (!tableLoaded) {
            // The table is loaded once and then shared by all menus.
            loadMenuTable();
        }
        MenuScreen menu = new MenuScreen();
        menu.menuType = menuType;
        menu.loadMenu(rootId);
        return menu;
    }

    public static MenuScreen readFrom(DataReader stream, boolean isOption) {
        if (!tableLoaded) {
            loadMenuTable();
        }
        MenuScreen menu = new MenuScreen();
        // Stream order is a menu type byte, two skipped bytes, the menu id int, then four bytes
        // for each of the three icons.
        menu.menuType = stream.read();
        stream.read();
        stream.read();
        menu.loadMenu(stream.readInt());
        int w = Util.getScreenWidth();
        int h = Util.getScreenHeight();
        for (int i = 0; i < 3; i++) {
            menu.iconX[i] = stream.read();
            menu.iconY[i] = stream.read();
            menu.iconWidth[i] = stream.read();
            menu.iconHeight[i] = stream.read();
            // Icon positions are read as percentages of the screen size. Example: 25 on a 240
            // pixel wide screen gives 60.
            menu.iconPixelWidth[i] = menu.iconWidth[i] * w / 100;
            menu.iconPixelHeight[i] = menu.iconHeight[i] * h / 100;
        }
        return menu;
    }

    private static int findIndexById(int id) {
        int len = menuTable.length;
        for (int i = 0; i < len; i++) {
            if (menuTable[i][0] == id) {
                return i;
            }
        }
        // The first row with the id wins, and -1 is returned when none has it.
        return -1;
    }

    private static void loadMenuTable() {
        if (!tableLoaded) {
            Hashtable table = IniLoader.load("/menu.ini", 0, 0, "MENU", "UTF-8");

            menuTable = new int[table.size()][];

            int index = 0;
            // Rows are taken in ascending Integer key order, and missing keys are skipped. The
            // loop ends only once every entry has been removed.
            for (int i = 0; !table.isEmpty(); i++) {
                Integer key = new Integer(i);
                int[] value = (int[]) table.get(key);
                if (value != null) {
                    menuTable[index++] = value;
                    table.remove(key);
                }
            }

            tableLoaded = true;
        }
    }

    private static void setExtraSize(int w, int h) { extraWidth = w; extraHeight = h; }

    private static void resetExtraSize() { extraWidth = 0; extraHeight = 0; }
}
