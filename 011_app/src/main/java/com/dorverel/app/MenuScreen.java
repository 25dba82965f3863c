/*
 * Builds and runs one on-screen menu from the static row table read out of /menu.ini. A root row
 * is picked by id, the rows nested under it are copied by reference into entries, and the title,
 * box size and scroll window are worked out from them. Once open() registers it, handleEvent turns
 * key and pointer presses into moves of currentIndex, descents to child levels through a packed
 * history stack, and steps back out. A confirmed row with no children sends a type-3 Message
 * carrying its action fields. draw() renders the box, title and visible rows each frame and
 * scrolls focusIndex one row at a time so the highlighted row stays inside bounds.
 */
package com.dorverel.app;

import java.util.Hashtable;
import java.util.Vector;

import engine.ByteReader;
import engine.Font;
import engine.Graphics2;
import engine.ImageDrawer;
import engine.IniLoader;
import engine.Sprite;

public final class MenuScreen extends SpriteObject
{
    /**
     * Bit passed to setState and hasState while the menu is shown; close() does nothing unless it
     * is set, and draw() needs it or STATE_CLOSE.
     */
    static final int STATE_OPEN = 16;
    /**
     * While set, draw still runs, but the cursor is hidden and the current row uses alpha 0
     * instead of the highlight.
     */
    static final int STATE_CLOSE = 2;
    /**
     * open() adds this bit to entries carrying FLAG_THEME_WHITE or FLAG_WIDE. Because it lies
     * inside the mask 3 tested by moveSelection and computeVisible, those entries then take the
     * flagged branch there.
     */
    private static final int FLAG_HOLD = 2;
    /**
     * Used as the mask 3, covering bits 0 and 1 including FLAG_HOLD, rather than as a single bit.
     */
    private static final int FLAG_SELECTABLE = 3;
    private static final int FLAG_THEME_WHITE = 8;
    private static final int FLAG_WIDE = 16;
    /**
     * Static, so other code can tell whether any menu is open: open() sets it and close() clears
     * it.
     */
    public static boolean active;
    /**
     * Game state captured by GameContext.saveState in open() and handed back to restoreState in
     * close().
     */
    private int[] savedState;
    /**
     * Upper bound on rowsBefore: 10 normally, or 1 for terminal menus read by readFrom, which
     * switches draw to the single-row band.
     */
    private int visibleLimit;
    // 渲染时长度
    private int rowsBefore;
    private boolean showFrame;
    private boolean showLabel;
    private String label;
    /**
     * Three optional decoration sprites, one per slot in the icon arrays below; open() creates
     * them only for slots with a non-negative resource id and frame.
     */
    private Sprite[] icons;
    private Sprite cursor;
    /**
     * Sprite sheet 8, loaded on the first drawEffect in large layout and released in close().
     */
    private Font effectImage;
    /**
     * Set when any row under the root has a non-negative image field (8, 9 or 10), or when the
     * menu is terminal. It adds 10 px to row step, top padding and title height, and draws rows as
     * image frames.
     */
    private boolean largeLayout;
    /**
     * Frame of effectImage used as the title instead of text; -1 means the text label is used.
     */
    private int iconIndex;
    /**
     * In mode 1, close() clears the entries, and popState on an empty stack closes the menu.
     */
    private int menuMode;
    /**
     * Holds references to menuData rows, not copies, so writes to an entry (open's flag bits,
     * setItemOrigin) change the shared static table for later menus too.
     */
    private Vector entries;
    private int entryCount;
    /**
     * Index into entries of the highlighted row.
     */
    private int currentIndex;
    /**
     * Index into entries of the first row drawn; draw moves it to scroll.
     */
    private int focusIndex;
    /**
     * Index into menuData of the root row, not the menu id itself; -1 when there is none.
     */
    private int selectedId;
    private int[] bounds;
    /**
     * Each slot packs currentIndex into the high 16 bits and focusIndex into the low 16. For
     * example, current 3 and focus 1 give 0x30001. confirmSelection pushes only while stackDepth
     * is below 4.
     */
    private int[] historyStack;
    private int stackDepth;
    /**
     * Handler target id given to the type-3 Message sent when a row without children is confirmed.
     */
    private int pendingKey;
    /**
     * Last vertical direction, -1 up or 1 down; draw reuses it to scroll when the highlighted row
     * was not drawn.
     */
    private int moveDir;
    /**
     * Set by readFrom for the root ids isTerminal recognises. It selects the single-row band, the
     * wider box and cursor frame 8.
     */
    private boolean terminal;
    /**
     * Becomes 2 after any key or pointer action. A pointer tap confirms only when it is 2 and
     * lands on the row already current, so a first tap on a new row only highlights it.
     */
    private static int inputState;
    /**
     * Added to the 120 px box width in layoutMenu. Terminal menus force it to 24, and goBack from
     * the root of id 121 sets it to scrollStep.
     */
    private static int extraWidth;
    private static int extraHeight;
    private static int scrollStep;
    private static int reserved;
    private int[] iconResIds;
    private int[] iconFrames;
    private int[] iconRawX;
    private int[] iconRawY;
    private int[] iconX;
    private int[] iconY;
    /**
     * One int row per menu.ini entry, in ascending key order. Field 0 is the id, 1 the nesting
     * level, 2 the text id and 3 the flags. Fields 4 to 6 are the message payload, 7 an alternate
     * text id, 8 a title image frame, and 9 and 10 the highlighted and normal row image frames.
     */
    private static int[][] menuData;
    private static boolean dataLoaded;
    /**
     * Cached by drawSharedImage on first use and shared by all menus.
     */
    private static Font sharedImage;
    private static boolean drawFlag;
    private static int imageOffsetX;
    private static int imageOffsetY;

    /**
     * Returns to the level saved by the last push: it unpacks the current and focus indices, then
     * refreshes the title, row count and box. A terminal menu back at depth 0 collapses to the
     * single-row band. With an empty stack in mode 1 it closes the menu instead, unless the root
     * row is that of id 90.
     */
    private void popState()
    {
        if (stackDepth > 0)
        {
            stackDepth--;
            // The high half is currentIndex and the low half focusIndex; the mask limits focus to
            // 0..65535.
            currentIndex = historyStack[stackDepth] >> 16;
            focusIndex = historyStack[stackDepth] & 0xFFFF;
            if ((terminal) && (stackDepth == 0))
            {
                // A terminal menu at the top shows one row and no title, matching layoutMenu's
                // single-row case.
                visibleLimit = 1;
                showLabel = false;
                label = null;
                iconIndex = -1;
            }
            else
            {
                loadItemText(focusIndex + selectedId);
            }

            // computeVisible must run before layoutMenu, because layoutMenu sizes the box from
            // rowsBefore.
            computeVisible(focusIndex);
            layoutMenu();
            if ((stackDepth == 0) && (isTerminal()))
            {
                GameContext.navigate(-1, -1, true);
                return;
            }

        }
        else if (menuMode == 1)
        {
            // Roots of ids 20 and 500 mark the tutorial done when backed out of, as close() also
            // does.
            if ((selectedId == indexOfId(20)) || (selectedId == indexOfId(500)))
            {
                GameContext.setTutorialDone(true);
            }

            if (selectedId != indexOfId(90))
            {
                close();
            }

        }

    }

    /**
     * Starts with the normal layout: frame and title shown, no sprites yet, up to ten rows, and an
     * empty five-slot history. resetItems then fills every icon slot with -1.
     */
    private MenuScreen()
    {
        savedState = new int[2];
        
        showFrame = true;
        showLabel = true;
        label = null;
        icons = null;
        cursor = null;
        effectImage = null;
        iconIndex = -1;
        selectedId = -1;
        stackDepth = 0;
        pendingKey = 0;
        moveDir = -1;
        entries = new Vector();
        int[] defaultActions = {2, 5, 3};
        actions = defaultActions;
        visibleLimit = 10;
        historyStack = new int[5];
        resetItems();
    }

    /**
     * Allocates fresh icon arrays filled with -1. When sprites exist, it also releases each image
     * to SpriteCache and recycles the sprite. From the constructor icons is still null, so only
     * the -1 fill runs there.
     */
    private void resetItems()
    {
        iconResIds = new int[3];
        iconFrames = new int[3];
        iconRawX = new int[3];
        iconRawY = new int[3];
        iconX = new int[3];
        iconY = new int[3];
        Sprite[] sprites = icons;
        for (int i = 0; i < 3; i++)
        {
            if (sprites != null)
            {
                SpriteCache.release(sprites[i].getImage());
                sprites[i].setImage(null);
                Sprite.recycle(sprites[i]); 
                sprites[i] = null;
            }

            iconResIds[i] = -1;
            iconFrames[i] = -1;
            iconRawX[i] = -1;
            iconRawY[i] = -1;
            iconX[i] = -1;
            iconY[i] = -1;
        }

    }

    /**
     * Steps circularly by direction from focusIndex (moveFocus) or from currentIndex, looking for
     * a plain entry whose level equals the start entry's level plus levelOffset. Deeper plain
     * entries are skipped, and a shallower one stops the search. An entry with a bit of mask 3 is
     * skipped only when the entry after it is not at the target level; otherwise it stops the
     * search without a match. Returns false after entryCount steps with the indices unchanged.
     */
    private boolean moveSelection(int direction, boolean moveFocus, int levelOffset)
    {
        int focusIndex = moveFocus?this.focusIndex : currentIndex;
        boolean found = false;
        Vector list;
        int[] start;
        int level = (start = (int[])(list = entries).elementAt(focusIndex))[1] + levelOffset;
        int entryCount = this.entryCount;
        int steps = 0;
        while (steps++ < entryCount)
        {
            // Wraps both ways. With 5 entries, index 0 and direction -1 gives -1 + 5 = 4, and
            // index 4 with direction 1 gives 5 - 5 = 0.
            if ((focusIndex += direction) < 0)
                focusIndex += entryCount;
            if (focusIndex >= entryCount)
                focusIndex -= entryCount;
            int[] candidate;
            if (((candidate = (int[])list.elementAt(focusIndex))[3] & FLAG_SELECTABLE) != 0)
            {
                int[] next;
                // The neighbour index adds entryCount before the modulo, so a step of -1 from 0
                // stays non-negative.
                if ((next = (int[])list.elementAt((focusIndex + direction + entryCount) % entryCount))[1] != level)
                {
                    continue;
                }
            }
            else
            {
                if (candidate[1] > level)
                {
                    continue;
                }
                if (candidate[1] >= level)
                {
                    found = true;
                }
            }

            break;
        }

        if (found)
        {
            if (moveFocus)
            {
                this.focusIndex = focusIndex;
            }
            else
            {
                currentIndex = focusIndex;
                // On a descent, focus also jumps to the found child so its list is drawn from the
                // top.
                if (levelOffset != 0)
                {
                    this.focusIndex = currentIndex;
                }
            }
        }

        return found;
    }

    /**
     * Tries to descend into the children of the current row. The state is pushed first, while
     * fewer than four are stacked, so a descent can later be undone by popState. With no children,
     * popState restores the pushed indices at once and the row acts as a leaf. Bit 64 closes the
     * menu; an action field other than 108 sends a type-3 Message with fields 4 to 6; 108 backs
     * out one level.
     */
    private  final void confirmSelection()
    {MenuScreen self = this;
    if (stackDepth < 4)
    {
        self.visibleLimit = 10;
        self.historyStack[self.stackDepth] = (self.currentIndex << 16) + self.focusIndex;
        self.stackDepth++;
    }

    if (!moveSelection(1, false, 1))
    {
        popState();
        int[] entry = (int[])entries.elementAt(currentIndex);
        // Read before close(), which zeroes pendingKey, so the message still goes to the right
        // target.
        int pendingKey = this.pendingKey;
        if ((entry[3] & 64) != 0)
        {
            close();
        }

        if (entry[4] != 108)
        {Message message;
            // Message.dispatch delivers it at once and then returns it to the pool.
            Message.dispatch(message = Message.obtain(3, new int[]{entry[4], entry[5], entry[6]}, null, 0, pendingKey));
            return;
        }

        goBack();
    }
    else
    {
        int row = currentIndex + selectedId;
        loadItemText(row);
        computeVisible(currentIndex);
        layoutMenu();
        // When this row's id is one isConfirmKey accepts, the highlight moves on by one row, as
        // open() does for the root.
        if (isConfirmKey(menuData[row][0]))
        {
            moveSelection(1, false, 0);
        }

        if (terminal)
        {
            GameContext.navigate(-1, -1, true);
            return;
        }

        GameContext.navigate(1, 2, true);
    }}

    /**
     * Backs out one level. The extra width and height used by layoutMenu are cleared first, except
     * that the root row of id 121 keeps a width of scrollStep (50) and zero height for the layout
     * popState then recomputes.
     */
    private  final void goBack()
    {MenuScreen self;
    resetExtra();
    self = this;
    if (self.selectedId == indexOfId(121))
    {
        int scrollStep = MenuScreen.scrollStep;
        int height = 0;
        int width = scrollStep;
        extraWidth = scrollStep;
        extraHeight=height;
    }

    self.popState();}

    /**
     * Consumes every event while audio plays outside a QTE. Only type-2 messages are acted on,
     * with data[0] non-zero for a press and data[1] the key code, and every type-2 message is
     * reported handled. Up codes set moveDir to -1 and down codes to 1. Confirm codes with a third
     * data value are pointer taps on that entry index, and 524288 backs out.
     */
    public final boolean handleEvent(Message message)
    {
        if ((GameContext.audio.isPlaying()) && (!QteScreen.started))
        {
            return true;
        }
        boolean handled = false;
        switch (message.getType())
        {
            case 2:
                if (message.getData()[0] != 0)
                {
                    switch (message.getData()[1])
                    {
                        case 2:
                        case 8:
                        case 256:
                        case 1024:
                            moveDir = -1;
                            inputState = 2;
                            moveSelection(moveDir, false, 0);
                            break;
                        case 4:
                        case 16:
                        case 4096:
                        case 16384:
                            moveDir =1;
                            inputState = 2;
                            moveSelection(moveDir, false, 0);
                            break;
                        case 32:
                        case 2048:
                        case 262144:
                            if (message.getData().length > 2)
                            {
                                int index = message.getData()[2];
                                // A second tap on the same row confirms it; a first tap only
                                // highlights it.
                                if ((inputState == 2) && (currentIndex == index))
                                {
                                    confirmSelection();
                                }
                                else
                                {
                                    inputState = 2;
                                    currentIndex = index;
                                }
                            }
                            else
                            {
                                confirmSelection();
                            }
                            break;
                        case 524288:
                            goBack();
                    }
                }

                handled = true;
        }
        // Checked for every message, so a finished QTE closes the global menu even when the event
        // was not a press.
        if ((QteScreen.started) && (QteScreen.finished))
        {
            GameContext.menu.close();
        }
        return handled;
    }

    public final void update()
    {
        updateImages();
    }

    public final void setPendingKey(int key)
    {
        pendingKey = key;
    }

    /**
     * Must run before the menu can receive input or draw. It sets STATE_OPEN, registers for
     * messages, builds the icon and cursor sprites, and saves the game state that close() will
     * restore.
     */
    public final void open()
    {
        setState(STATE_OPEN, true);
        setState(STATE_CLOSE, false);
        active = true;
        Vector list = entries;
        // Adds FLAG_HOLD to the shared menuData rows, so the change outlives this menu.
        for (int i = entryCount - 1; i >= 0; i--)
        {
            int[] entry;
            if (((entry = (int[])list.elementAt(i))[3] & FLAG_THEME_WHITE) != 0)
            {
                entry[3] |= FLAG_HOLD;
            }

            if ((entry[3] & FLAG_WIDE) != 0)
            {
                entry[3] |= FLAG_HOLD;
            }

        }
        if (terminal)
        {
            largeLayout = true;
        }

        Message.register(this);MenuScreen self = this;
        if (icons == null)
        {
            self.icons = new Sprite[3];
        }

        Sprite[] sprites = self.icons;
        int[] resIds = self.iconResIds;
        int[] frames = self.iconFrames;
        int[] xs = self.iconX;
        int[] ys = self.iconY;
        for (int i = 0; i < 3; i++)
        {
            // A slot is built only once, and only when readFrom supplied both a resource id and a
            // frame.
            if ((sprites[i] == null) && (resIds[i] >= 0) && (frames[i] >= 0))
            {
                sprites[i] = Sprite.create();
                sprites[i].setImage(SpriteCache.getSprite(resIds[i]));
                sprites[i].setFrame(frames[i]);
                sprites[i].setPosition(xs[i], ys[i]);
            }
        }

        if (self.cursor == null)
        {
            self.cursor = Sprite.create();
        }

        // The cursor uses sprite sheet 21: frame 7 normally, frame 8 in terminal menus.
        int frame = 7;
        if (self.terminal)
        {
            frame = 8;
        }

        self.cursor.setImage(SpriteCache.getSprite(21));
        self.cursor.setFrame(frame);
        // Roots whose id isConfirmKey accepts open with the next reachable row highlighted.
        if (isConfirmKey(menuData[selectedId][0]))
        {
            moveSelection(1, false, 0);
        }

        savedState = GameContext.saveState();
        // When BaseScreen.debug is set, the navigate calls are skipped.
        if (!BaseScreen.debug)
        {
            if ((selectedId == indexOfId(90)) || (selectedId == indexOfId(110)))
            {
                GameContext.navigate(1, -1, true);
                return;
            }

            if (isTerminal())
            {
                GameContext.navigate(-1, -1, true);
                return;
            }

            GameContext.navigate(1, 2, true);
        }

    }

    /**
     * Does nothing unless the menu is open. Otherwise it resets the indices and history, frees the
     * icon images, and in mode 1 also clears entries and the root. It then unregisters and frees
     * the large-layout image. Outside debug, and when no Dialog shows, it restores the state saved
     * in open().
     */
    public final void close()
    {
        if (!hasState(STATE_OPEN))
        {
            return;
        }

        if ((selectedId == indexOfId(20)) || (selectedId == indexOfId(500)))
        {
            GameContext.setTutorialDone(true);
        }MenuScreen self = this;
        // Indices return to 0, so a reopened menu starts at the top.
        focusIndex = 0;
        self.currentIndex = 0;
        self.pendingKey = 0;
        self.stackDepth = 0;
        resetExtra();
        Sprite[] sprites;
        if ((sprites = self.icons) != null)
        {
            for (int i = 0; i < 3; i++)
            {
                if (sprites[i] != null)
                {
                    SpriteCache.release(sprites[i].getImage());
                    sprites[i] = null;
                }

            }

        }

        if (self.menuMode == 1)
        {
            // In other modes the entries stay, and a later open() shows the same rows.
            self.entries.removeAllElements();
            self.entryCount = 0;
            self.label = null;
            self.selectedId = -1;
        }

        setState(STATE_OPEN, false);
        Message.unregister(this);
        active = false;
        if (largeLayout)
        {
            largeLayout = false;
            SpriteCache.release(effectImage);
            effectImage = null;
        }

        for (int i = 0; i < 3; i++)
        {
            if ((icons[i] != null) && (iconResIds[i] >= 0) && (iconFrames[i] >= 0))
            {
                SpriteCache.release(icons[i].getImage());
            }
        }

        if ((!BaseScreen.debug) && (!Dialog.isShowing()))
        {
            GameContext.restoreState(savedState, true);
        }

    }

    /**
     * Draws one frame of sprite sheet 8 at (x, y), loading the sheet on first use; does nothing
     * outside large layout.
     */
    private void drawEffect(int frame, int x, int y)
    {
        if (!largeLayout)
        {
            return;
        }

        if (effectImage == null)
        {
            effectImage = SpriteCache.getSprite(8);
        }

        if (effectImage != null)
        {
            effectImage.place(frame, x, y, 0);
        }

    }

    /**
     * Places the cursor offsetX pixels right of the box's left edge; it is hidden while
     * STATE_CLOSE is set.
     */
    private void drawCursor(int offsetX, int y)
    {
        if (hasState(STATE_CLOSE))
        {
            return;
        }

        if (cursor != null)
        {
            cursor.setPosition(bounds[0] + offsetX, y);
            cursor.render();
        }

    }

    /**
     * Renders icons, box, title and rows. Rows are walked by using currentIndex as a cursor from
     * focusIndex via moveSelection, so both indices are saved first and restored after. The walk
     * stops at the box bottom, after entryCount rows, at a shallower entry, when no next row is
     * found, or on wrapping to the first row drawn. Afterwards focus moves at most one row to
     * bring the highlight into the box.
     */
    public final void draw()
    {
        if ((!hasState(STATE_OPEN)) && (!hasState(STATE_CLOSE)))
        {
            return;
        }

        if ((GameContext.paused) && (!GameContext.forceDraw))
        {
            return;
        }

        updateImages();
        int screenWidth = Graphics2.getWidth();
        int screenHeight = Graphics2.getHeight();
        MenuScreen frameScreen = this;
        MenuScreen spareScreen = this;
        Sprite[] sprites;
        if ((sprites = icons) != null)
        {
            for (int index = 0; index < 3; index++)
            {
                if (sprites[index] != null)
                {
                    sprites[index].render();
                }
            }

        }

        // The box is skipped for large layout and terminal menus. drawFlag is set true here, so
        // the shared image is drawn rather than drawFrame.
        if ((frameScreen.showFrame) && (!frameScreen.largeLayout))
        {
            int[] rect;
            int left = (rect = frameScreen.bounds)[0];
            int top = rect[1];
            int width = rect[2];
            int height = rect[3];
            drawFlag = true;
            if (!frameScreen.terminal)
            {
                if (drawFlag)
                {
                    drawSharedImage(left, top, width, height);
                }
                else
                {
                    drawFrame(left, top, width, height);
                }
            }
        }

        MenuScreen labelScreen = this;
        if ((showLabel) && ((labelScreen.label != null) || (labelScreen.iconIndex >= 0)))
        {
            int[] rect;
            // The title is centred horizontally, 20 px below the box top.
            int labelX = (rect = labelScreen.bounds)[0] + (rect[2] >> 1);
            int labelY = rect[1] + 20;
            if (labelScreen.iconIndex < 0)
            {
                GameContext.textRenderer.setAlpha(0);
                GameContext.textRenderer.drawText(Graphics2.font, labelScreen.label, labelX, labelY, 3);
            }
            else
            {
                labelScreen.drawEffect(labelScreen.iconIndex, labelX, labelY);
            }
        }

        int drawn = 0;
        int currentIndex = this.currentIndex;
        int focusIndex = this.focusIndex;
        int[] area = new int[4];
        area[0] = bounds[0];
        area[1] = bounds[1];
        area[2] = bounds[2];
        area[3] = bounds[3];
        // These sizes must match layoutMenu: rows 20 px apart, 20 px top padding and 25 px for the
        // title, each 10 px more in large layout.
        int rowStep = 20;
        int topPadding = 20;
        int labelHeight = 25;
        if (largeLayout)
        {
            rowStep += 10;
            topPadding += 10;
            labelHeight += 10;
            area[0] = area[0];
            area[1] = area[1];
        }

        int centerX = area[0] + (area[2] >> 1);
        int rowY = area[1] + topPadding;
        if (showLabel)
        {
            rowY += labelHeight;
        }

        int selectedY = -1;
        int rowHeight = rowStep;
        // From here currentIndex walks the rows, while the local currentIndex holds the real
        // highlight.
        this.currentIndex = this.focusIndex;
        Vector list = entries;
        int level = ((int[])list.elementAt(this.currentIndex))[1];
        int entryCount = this.entryCount;
        int imageFrame = -1;
        if (visibleLimit > 1)
        {
            while ((rowY < area[1] + area[3]) && (drawn++ < entryCount))
            {
                int[] entry = (int[])list.elementAt(this.currentIndex);
                // The highlighted row uses alpha 2 unless closing, and in large layout field 9
                // gives its image frame.
                if (this.currentIndex == currentIndex)
                {
                    if (hasState(STATE_CLOSE))
                    {
                        GameContext.textRenderer.setAlpha(0);
                    }
                    else
                    {
                        GameContext.textRenderer.setAlpha(2);
                    }

                    selectedY = rowY;
                    if (largeLayout)
                    {
                        imageFrame = entry[9];
                    }

                    if ((terminal) && (imageFrame > 0))
                    {
                        drawCursor(72, selectedY - 2);
                    }

                }
                else
                {
                    GameContext.textRenderer.setAlpha(0);
                    if (largeLayout)
                    {
                        imageFrame = entry[10];
                    }

                }

                // A shallower entry ends this level's list.
                if (entry[1] < level)
                {
                    break;
                }

                if (entry[1] <= level)
                {
                    if (imageFrame >= 0)
                    {
                        drawEffect(imageFrame, centerX, rowY);
                    }
                    else
                    {
                        String text = TextManager.getText(entry[2]);
                        GameContext.textRenderer.drawText(Graphics2.font, text, centerX, rowY, 3);
                    }

                    rowY += rowHeight;
                    // Stops when moveSelection finds no next row or wraps back to focusIndex, so
                    // no row is drawn twice.
                    if ((!moveSelection(1, false, 0)) || (this.currentIndex == this.focusIndex))
                    {
                        break;
                    }

                }

            }

        }
        else if ((terminal) && (stackDepth == 0))
        {
            // In single-row terminal mode, a full-width band 24 px tall, centred on rowY, holds
            // only the highlighted entry, with the cursor 69 px in.
            Graphics2.setAlphaColor(-1358954496);
            Graphics2.fillRect(Graphics2.font, 0, rowY - 12, Graphics2.getWidth(), 24);
            int[] entry = (int[])list.elementAt(currentIndex);
            GameContext.textRenderer.setAlpha(2);
            if (largeLayout)
            {
                int frame;
                if ((frame = entry[9]) != -1)
                {
                    drawEffect(frame, centerX, rowY);
                }

            }
            else
            {
                String text = TextManager.getText(entry[2]);
                GameContext.textRenderer.drawText(Graphics2.font, text, centerX, rowY, 3);
            }

            drawCursor(69, rowY);
        }

        this.currentIndex = currentIndex;
        this.focusIndex = focusIndex;
        // Scrolls one row per frame: focus steps back if the highlighted row lies above the box
        // top, and forward if its bottom passes the box bottom. Example: box top 87, height 145,
        // row step 20; a row at y 225 ends at 245, past 232, so focus moves down one.
        if (selectedY >= 0)
        {
            int height = rowHeight;
            int y = selectedY;
            MenuScreen scrollScreen = this;
            int[] rect = bounds;
            if (y < rect[1])
            {
                scrollScreen.moveSelection(-1, true, 0);
            }
            else if (y + height > rect[1] + rect[3])
            {
                scrollScreen.moveSelection(1, true, 0);
            }

        }
        else
        {
            // The highlighted row was not drawn, so focus keeps stepping in the last key direction
            // until it is.
            moveSelection(moveDir, true, 0);
        }

        if (!terminal)
        {
            drawCursor(14, selectedY - 2);
        }

        Graphics2.repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Finds the root row and copies each following menuData row whose level is at least the root's
     * into entries, stopping at the first shallower row. An unknown id returns early with
     * selectedId -1 and entries unchanged. It switches to large layout when any copied row has an
     * image field of 0 or more, then sets the title, row count and box.
     */
    public final void selectMenu(int menuId)
    {
        selectedId = indexOfId(menuId);
        if (selectedId < 0)
        {
            return;
        }

        int length = menuData.length;
        int level = menuData[selectedId][1];
        int index = selectedId + 1;
        int[] row;
        while ((index < length) && ((row = menuData[index])[1] >= level))
        {
            if ((!largeLayout) && ((menuData[index][8] >= 0) || (menuData[index][9] >= 0)
                                   || (menuData[index][10] >= 0)))
            {
                largeLayout = true;
            }

            int[] item = row;
            int entryCount = this.entryCount;
            int[] inserted = item;
            int position = entryCount;
            MenuScreen self = this;
            entries.insertElementAt(inserted, position);
            self.entryCount++;
            index++;
        }

        loadItemText(selectedId);
        computeVisible(0);
        layoutMenu();
    }

    /**
     * True for exactly seven menu ids; open and confirmSelection then move the highlight on by one
     * row.
     */
    private static boolean isConfirmKey(int id)
    {
        return (id == 110) || (id == 16) ||
               (id == 2) || (id == 509)
               || (id == 92) || (id == 34) ||( id == 5);
    }

    /**
     * Writes param into field 5 of the first entry and 0 into field 6. Those fields are part of
     * the payload a confirmed row sends, and the write lands in the shared menuData row.
     */
    public final void setItemOrigin(int kind, int param, int extra)
    {
        int[] first;
        (first = (int[])entries.elementAt(0))[5] = param;
        first[6] = 0;
    }

    /**
     * Chooses the title for a menuData row. A non-negative field 8 uses that image frame and no
     * text. Otherwise field 7 gives the text id, or field 2 when field 7 is negative, and the row
     * of id 101 is forced to text 19. A text id of 0 or less hides the title.
     */
    private void loadItemText(int row)
    {
        iconIndex = menuData[row][8];
        if (iconIndex >= 0)
        {
            showLabel = true;
            label = null;
            return;
        }

        int textId;
        if ((textId = menuData[row][7]) < 0)
        {
            textId = menuData[row][2];
        }

        if (row == indexOfId(101))
        {
            textId = 19;
        }

        showLabel = textId > 0;
        if (showLabel)
        {
            label = TextManager.getText(textId);
            return;
        }

        label = null;
    }

    /**
     * Overrides the title text, and null hides it. No layout runs here, so the box height changes
     * only on the next layoutMenu.
     */
    public final void setLabel(String s)
    {
        label = s;
        showLabel = s != null;
    }

    private static void resetExtra()
    {
        extraWidth = 0;
        extraHeight = 0;
    }

    /**
     * Centres the box on screen. Width is 120 plus extraWidth. Height is rowsBefore rows plus top
     * padding and extraHeight, plus the title height when there is a title. Since '-' binds
     * tighter than '>>', left is (screenWidth - width) / 2. Example: 5 rows with a title on a
     * 240x320 screen give height 5*20 + 20 + 25 = 145, left 60 and top 87.
     */
    private void layoutMenu()
    {
        int rowStep = 20;
        int topPadding = 20;
        int labelHeight = 25;
        if (largeLayout)
        {
            rowStep += 10;
            topPadding += 10;
            labelHeight += 10;
        }

        if (terminal)
        {
            extraWidth = 24;
        }

        int width = 120 + extraWidth;
        int height = rowsBefore * rowStep + topPadding + extraHeight;
        int left = Graphics2.getWidth() - width >> 1;
        if ((label != null) || (iconIndex >= 0))
        {
            height += labelHeight;
        }

        int[] rect = bounds = new int[4];
        int top = Graphics2.getHeight() - height >> 1;
        if ((terminal) && (visibleLimit <= 1))
        {
            // A terminal menu showing one row sits 50 px above the screen bottom, 20 px tall.
            top = Graphics2.getHeight() - 40 - 10;
            height = 20;
        }

        rect[0] = left;
        rect[1] = top;
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Counts plain entries at the level of entries[start], from start onward, until a shallower
     * entry appears. Deeper entries, and flagged ones (mask 3) at that level or deeper, are passed
     * over. The count is capped at visibleLimit. Example: levels 1, 2, 1, 1, 0 with no flags from
     * start 0 give 3.
     */
    private void computeVisible(int start )
    {
        rowsBefore = 0;
        if (entries == null)
        {
            return;
        }

        int[] first;
        int level = (first = (int[])entries.elementAt(start))[1];
        int index = start;
        int skipped = 0;
        int entryCount = this.entryCount;
        while (index < entryCount)
        {
            int[] item;
            int itemLevel = (item = (int[])entries.elementAt(index++))[1];
            if ((item[3] & 3) != 0)
            {
                if (level <= itemLevel)
                {
                    continue;
                }

            }
            else if (level <= itemLevel)
            {
                if (level == itemLevel)
                {
                    rowsBefore++;
                }

                continue;
            }

            break;
        }

        if (rowsBefore > visibleLimit)
        {
            rowsBefore = visibleLimit;
        }

    }

    /**
     * Factory for menus built in code: it loads the shared table on first use, then fills the menu
     * from the root id.
     */
    public static MenuScreen create(int menuId,int menuMode, boolean flag)
    {
        if (!dataLoaded)
        {
            loadMenuData();
        }

        MenuScreen menu;
        (menu = new MenuScreen()).menuMode = menuMode;
        menu.selectMenu(menuId);
        return menu;
    }

    /**
     * Reads a menu from a stream: a mode byte, two ignored bytes, a short root id, then three icon
     * slots of four bytes each. terminal and visibleLimit are set before selectMenu because its
     * layoutMenu call uses them.
     */
    public static MenuScreen readFrom(ByteReader reader, boolean flag)
    {
        if (!dataLoaded)
        {
            loadMenuData();
        }

        MenuScreen menu;
        (menu = new MenuScreen()).menuMode = reader.readByte();
        reader.readByte();
        reader.readByte();
        short menuId=reader.readShort();
        menu.selectedId = indexOfId(menuId);
        if (menu.isTerminal())
        {
            menu.terminal = true;
            menu.visibleLimit = 1;
        }

        menu.selectMenu(menuId);
        int width = Graphics2.getWidth();
        int height = Graphics2.getHeight();
        int index = 0;
        while (index < 3){
            menu.iconResIds[index] = reader.readByte();
            menu.iconFrames[index] = reader.readByte();
            menu.iconRawX[index] = reader.readByte();
            menu.iconRawY[index] = reader.readByte();
            // stored positions are percentages of the screen size
            menu.iconX[index] = menu.iconRawX[index] * width / 100;
            // Same scaling for y: a stored 25 on a 320 px screen gives 80; multiplying before
            // dividing keeps integer precision.
            menu.iconY[index] = menu.iconRawY[index] * height / 100;
            index++;
            }
        return menu;
    }

    /**
     * Linear search of menuData for the row whose field 0 equals id; returns its index, or -1 when
     * absent.
     */
    private static int indexOfId(int id)
    {
        int length = menuData.length;
        for (int index = 0; index < length; index++)
        {
            if (menuData[index][0] == id)
            {
                return index;
            }

        }

        return -1;
    }

    /**
     * IniLoader returns rows keyed by Integer. Probing keys 0, 1, 2 and so on, and removing each
     * row found, fills menuData in ascending key order and skips gaps until the table is empty.
     * This relies on every key being a non-negative Integer.
     */
    private static void loadMenuData()
    {
        if (!dataLoaded)
        {
            Hashtable hashtable;
            menuData = new int[(hashtable = IniLoader.load("/menu.ini", 0, 0, "MENU", "UTF-8")).size()][];
            int count = 0;
            int key = 0;
            while (!hashtable.isEmpty())
            {
                Integer integer;
                int[] row;
                if ((row = (int[])hashtable.get(integer = new Integer
                                               (key))) != null)
                {
                    menuData[count] = row;
                    count++;
                    hashtable.remove(integer);
                }

                key++;
            }

            dataLoaded = true;
        }
    }

    /**
     * Advances the icon and cursor animations by the frame time; runs from both update() and
     * draw().
     */
    private void updateImages()
    {
        int frameTime = Graphics2.frameTime;
        for (int j = 0; j < 3 && icons != null; j++)
        {
            if (icons[j] != null)
                icons[j].tick(frameTime);
        }

        if (cursor != null)
            cursor.tick(frameTime);

    }

    /**
     * True when the root row is that of id 1, 230 or 512.
     */
    private boolean isTerminal()
    {
        if ((selectedId != indexOfId(1)) && 
            (selectedId != indexOfId(230)) && (selectedId != indexOfId(512)))
        {
            return false;
        }

        return true;
    }

    /**
     * Fills the box with a preset alpha colour and draws a one-pixel border just outside it, at
     * y-1, y+height, x-1 and x+width.
     */
    public static void drawFrame(int x, int y, int width, int height)
    {
        Graphics2.setAlphaColor(-1358954496);
        Graphics2.fillRect(Graphics2.font, x, y, width, height);
        Graphics2.setColor(16777215);
        Graphics2.drawLine(x, y - 1, x + width, y - 1);
        Graphics2.drawLine(x, y + height, x + width, y + height);
        Graphics2.drawLine(x - 1, y, x - 1, y + height);
        Graphics2.drawLine(x + width, y, x + width, y + height);
    }

    /**
     * Loads sprite sheet 4 once and caches the offsets of its frames 5 and 3 in static fields,
     * then draws the box with ImageDrawer using that sheet.
     */
    public static void drawSharedImage(int x, int y, int width, int height)
    {
        if (sharedImage == null)
        {
            Font sprite=SpriteCache.getSprite(4);
            sharedImage=sprite;
            Font alias=sprite;
            int frameX=5;
            int frameY=3;
            imageOffsetX=sprite.getOffsetX(frameX);
            imageOffsetY=alias.getOffsetY(frameY);
        }

        if ((drawFlag) && (sharedImage != null))
        {
            ImageDrawer.draw(x, y, width, height, sharedImage, imageOffsetX, imageOffsetY, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
        }

    }

    /**
     * Defaults: no menu active, input state 1 so a first pointer tap only highlights, and a scroll
     * step of 50 for goBack.
     */
    static
    {
        active = false;
        inputState = 1;
        extraWidth = 0;
        extraHeight = 0;
        scrollStep = 50;
        reserved = 0;
        dataLoaded = false;
        sharedImage = null;
        drawFlag = false;
    }
}
