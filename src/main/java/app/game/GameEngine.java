/*
 * Drives a full-screen game loop on a MIDP canvas and offers static helpers for input, timing,
 * drawing and resource loading. The constructor shows the canvas, builds the key maps and queues
 * run() through Display.callSerially. Each run() forces a paint, which latches buffered keys,
 * measures elapsed time and calls update() with currentGraphics set. It then calls tick() unless a
 * resume prompt is up, sleeps out the frame and re-queues itself. Key and pointer callbacks only
 * set buffer bits, so game code sees the same input for a whole frame. All state is static and
 * shared by every instance.
 */
package app.game;

import com.dorverel.app.zGlobal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends Canvas implements Runnable
{
    /**
     * When true, run() sleeps so that passes start no closer than framePeriod milliseconds apart;
     * when false the loop re-queues itself without waiting.
     */
    public static boolean frameLimited = true;

    public static Graphics currentGraphics;
    public static boolean paused;
    public static boolean resumePending;

    private static int runState;
    private static long frameStartTime;
    private static int screenWidth;
    private static int screenHeight;
    private static MIDlet midlet;
    private static Display display;
    private static int framePeriod;
    /**
     * Set by paint and cleared at the start of each run(), so paint draws at most once per loop
     * pass; it starts true so nothing is drawn before the first run().
     */
    private static boolean painting;
    private static long lastFrameTime;
    /**
     * Milliseconds measured in run() from the previous frame mark to the moment after this pass's
     * sleep.
     */
    public static long frameDelta = 1L;
    /**
     * Milliseconds between the last two paints, clamped to 0..1000 in paint.
     */
    public static int elapsedMillis;
    public static int lastElapsed;
    private static long lastPaintTime;
    private static int totalElapsed;
    public static int frameCount;

    /**
     * Bits of keys pressed since the previous paint; each bit is visible for one frame only.
     */
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Bits of keys treated as down, rebuilt in paint from the latched presses and releases.
     */
    private static int keyState;
    private static int heldKeys;
    /**
     * Filled by the key callbacks between paints and consumed by paint; releasedBuffer may carry a
     * deferred release over to the next paint.
     */
    private static int pressedBuffer;
    private static int releasedBuffer;
    /**
     * While positive, paint clears all key state every frame and counts this down by elapsed
     * milliseconds; Integer.MAX_VALUE blocks input without counting down.
     */
    private static int timerRemaining;
    private static Hashtable keyMap;
    private static Hashtable actionKeyMap;
    private static int pointerX;
    private static int pointerY;
    private static Random random;
    private static int[] sortIndex;
    private static int[] sortKeys;
    /**
     * Filled by loadTable and read by lookupScaled, which indexes it up to 255.
     */
    private static int[] lookupTable;
    /**
     * Running count of bytes taken by readCountedByte across all reads; nothing here resets it.
     */
    private static int bytesRead;
    private static boolean emulatorEvents;
    private static int cachedFillColor;
    private static int[] fillPixels;
    private static Image fillTile;

    static
    {
        // The -1 values mark the loop as not running and the screen size and pointer as unknown; a
        // framePeriod of 62 ms gives roughly 16 frames per second.
        runState = -1;
        screenWidth = -1;
        screenHeight = -1;
        framePeriod = 62;
        pointerX = -1;
        pointerY = -1;
        bytesRead = 0;
        // Read once at class load; it only decides whether logEvent builds its event text.
        emulatorEvents = (System.getProperty("EMU://EndNamedEvent") != null);
    }

    public void update() { }

    public void tick() { }

    /**
     * Casts the two arguments to MIDlet and Display, so other types throw ClassCastException. The
     * order matters: the canvas is made current and full screen before getWidth and getHeight are
     * read, and run() is queued last, after the key maps, clocks and random generator exist.
     */
    public GameEngine(final Object midlet, final Object display) {
        super();
        this.runState = -1;
        this.painting = true;
        this.midlet = (MIDlet)midlet;
        this.display = (Display)display;
        this.initDisplay();
        initKeyMaps();
        final long lastPaintTime = System.currentTimeMillis();
        this.lastFrameTime = lastPaintTime;
        this.lastPaintTime = lastPaintTime;
        if (this.runState < 0) {
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            final long currentTimeMillis = System.currentTimeMillis();
            // The generator is static, so a second instance reseeds the existing one with the
            // current time instead of replacing it.
            if (this.random == null) {
                this.random = new Random(currentTimeMillis);
            }
            else {
                this.random.setSeed(currentTimeMillis);
            }
            this.runState = 0;
            if (this.display != null) {
                // Starts the loop: run() executes later on the event thread and queues itself
                // again at the end of each pass.
                this.display.callSerially(this);
            }
        }
    }

    /**
     * Called from hideNotify. It sets resumePending even when already paused, so after resuming
     * the game stays frozen behind the prompt until mask 524288 is pressed. The pointer is reset
     * to -1 so an old touch position is not reused.
     */
    public void pause() {
        if (!this.paused) {
            this.paused = true;
        }
        this.resumePending = true;
        this.pointerX = -1;
        this.pointerY = -1;
    }

    /**
     * Does nothing unless paused. It resets all three time marks to now so the first frame after
     * resuming does not count the hidden time. It shows the canvas again and clears key state so
     * keys pressed or released while hidden are dropped.
     */
    public void resume() {
        if (this.paused) {
            final long frameStartTime = System.currentTimeMillis();
            this.frameStartTime = frameStartTime;
            this.lastFrameTime = frameStartTime;
            this.lastPaintTime = frameStartTime;
            this.paused = false;
            this.initDisplay();
            // When painting is true a paint has already run since the last loop pass and the next
            // run() will request another, so only the false case needs a repaint here.
            if (!this.painting) {
                this.repaint();
            }
            clearKeyState();
        }
    }

    public void hideNotify() {
        this.pause();
    }

    public void showNotify() {
        this.resume();
    }

    public void sizeChanged(final int width, final int height) {
    }

    /**
     * Makes this canvas current only if it is not already, then switches to full-screen mode and
     * waits 10 ms; an interrupt only prints its trace.
     */
    private void initDisplay() {
        if (this.display != null && this.display.getCurrent() != this) {
            this.display.setCurrent((Displayable)this);
        }
        this.setFullScreenMode(true);
        try {
            Thread.sleep(10L);
        }
        catch (final InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps key codes to single-bit masks. Codes 48 to 57, the MIDP digit keys, get bits 64 through
     * 32768 in order, 42 and 35 get 65536 and 131072, and the negative codes get the remaining
     * bits. keyToMask checks keyMap before actionKeyMap, and each call rebuilds both tables.
     */
    public static void initKeyMaps() {
        actionKeyMap = new Hashtable();
        keyMap = new Hashtable();
        keyMap.put(new Integer(0), new Integer(1));
        keyMap.put(new Integer(48), new Integer(64));
        keyMap.put(new Integer(49), new Integer(128));
        keyMap.put(new Integer(50), new Integer(256));
        keyMap.put(new Integer(51), new Integer(512));
        keyMap.put(new Integer(52), new Integer(1024));
        keyMap.put(new Integer(53), new Integer(2048));
        keyMap.put(new Integer(54), new Integer(4096));
        keyMap.put(new Integer(55), new Integer(8192));
        keyMap.put(new Integer(56), new Integer(16384));
        keyMap.put(new Integer(57), new Integer(32768));
        keyMap.put(new Integer(35), new Integer(131072));
        keyMap.put(new Integer(42), new Integer(65536));
        keyMap.put(new Integer(-6), new Integer(262144));
        keyMap.put(new Integer(-7), new Integer(524288));
        actionKeyMap.put(new Integer(-5), new Integer(32));
        actionKeyMap.put(new Integer(-1), new Integer(2));
        actionKeyMap.put(new Integer(-2), new Integer(4));
        actionKeyMap.put(new Integer(-3), new Integer(8));
        actionKeyMap.put(new Integer(-4), new Integer(16));
    }

    /**
     * The loop does not end at once: the next run() sees the negative state and calls
     * notifyDestroyed.
     */
    public static final void stop() {
        runState = -1;
    }

    /**
     * One pass of the game loop, always entered through Display.callSerially. repaint and
     * serviceRepaints finish this frame's paint, which latches input, before tick reads it.
     * callSerially is the last step, so passes never overlap. While paused it only sleeps 1 ms and
     * re-queues. A negative runState or an escaping exception falls through to notifyDestroyed.
     */
    public void run() {
        try {
            painting = false;
            if (runState >= 0) {
                if (!paused) {
                    this.repaint();
                    this.serviceRepaints();
                    Layers.resetSamples(false);
                    // While the resume prompt is up tick() is skipped. Only mask 524288 among this
                    // frame's presses dismisses it; that mask comes from key -7 or a tap in the
                    // bottom-right corner.
                    if (resumePending) {
                        if (isKeyPressed(524288)) {
                            resumePending = false;
                        }
                    }
                    else {
                        this.tick();
                    }
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Guards against the clock moving backwards, which would make the sleep below
                    // longer than a frame.
                    if (lastFrameTime > currentTimeMillis) {
                        lastFrameTime = currentTimeMillis;
                    }
                    if (frameLimited) {
                        // Sleeps for what is left of the frame: with framePeriod 62 and 20 ms
                        // spent since lastFrameTime it sleeps 42 ms, and a pass that took longer
                        // than 62 ms sleeps 0.
                        Thread.sleep(Math.max(0L, framePeriod - (currentTimeMillis - lastFrameTime)));
                    }
                    frameDelta = System.currentTimeMillis() - lastFrameTime;
                    // frameDelta includes the sleep, but the mark is the time read before
                    // sleeping, so the next pass measures its elapsed time from that earlier
                    // point.
                    lastFrameTime = currentTimeMillis;
                }
                else {
                    // Keeps the mark from lying in the future while paused; resume() resets it to
                    // now anyway.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                this.display.callSerially(this);
                return;
            }
        }
        catch (final Exception ex) {
            new StringBuffer().append("!!FATAL ERROR!! in cGame.run().").append(ex);
            ex.printStackTrace();
            runState = -1;
        }
        this.midlet.notifyDestroyed();
    }

    /**
     * Returns at once while paused or when a paint already ran this pass. Otherwise it turns the
     * key buffers into this frame's input, updates the timing fields, runs update() with
     * currentGraphics set, and draws the resume prompt on top when one is pending. An exception
     * from update() sets runState to -1, so the next run() ends the MIDlet.
     */
    public void paint(final Graphics graphics) {
        if (paused || painting) {
            return;
        }
        painting = true;
        keysPressed = pressedBuffer;
        // A key both pressed and released since the last paint keeps its release in the buffer for
        // one more paint. It therefore shows in keysPressed and keyState this frame and in
        // keysReleased next frame. Example: a quick tap of mask 32 gives both buffers 32, so this
        // frame's keysReleased lacks 32 and the next frame's has it.
        final int pressedAndReleased = pressedBuffer & releasedBuffer;
        if (pressedAndReleased != 0) {
            keysReleased = (releasedBuffer & ~pressedAndReleased);
            releasedBuffer = pressedAndReleased;
        }
        else {
            keysReleased = releasedBuffer;
            releasedBuffer = 0;
        }
        // Releases are removed before presses are added, so a key released and pressed again
        // within one interval stays down.
        keyState &= ~keysReleased;
        keyState |= keysPressed;
        pressedBuffer = 0;
        if (timerRemaining > 0) {
            if (timerRemaining != Integer.MAX_VALUE) {
                // Counts down by the previous frame's elapsedMillis, since the new value is
                // computed further down.
                timerRemaining -= elapsedMillis;
            }
            clearKeyState();
        }
        frameStartTime = System.currentTimeMillis();
        // Clamped to 0..1000 so a clock jump or a long stall advances game time by at most one
        // second.
        elapsedMillis = (int)(frameStartTime - lastPaintTime);
        if (elapsedMillis < 0) {
            elapsedMillis = 0;
        }
        if (elapsedMillis > 1000) {
            elapsedMillis = 1000;
        }
        lastElapsed = elapsedMillis;
        lastPaintTime = frameStartTime;
        totalElapsed += elapsedMillis;
        ++frameCount;
        BitmapFont.cachedCount = 0;
        try {
            currentGraphics = graphics;
            this.update();
        }
        catch (final Exception ex) {
            new StringBuffer().append("!!FATAL ERROR!! in Game_paint().").append(ex);
            ex.printStackTrace();
            runState = -1;
        }
        // Covers the frame just drawn with black and a centred red message anchored at its bottom
        // edge; anchor 33 is HCENTER plus BOTTOM.
        if (resumePending) {
            final int screenWidth = getScreenWidth();
            final int screenHeight = getScreenHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16711680);
            graphics.drawString("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\u6e38\u620f\uff01", screenWidth >> 1, screenHeight >> 1, 33);
        }
    }

    /**
     * Only records the position; presses and drags are not turned into keys.
     */
    public void pointerPressed(final int pointerX, final int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    protected void pointerDragged(final int pointerX, final int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    /**
     * A release within 30 pixels of the left edge and 20 of the bottom is fed in as key -6, and
     * one in the same band at the right edge as key -7. That is how a touch screen produces masks
     * 262144 and 524288; releases elsewhere are ignored.
     */
    protected void pointerReleased(final int pointerX, final int pointerY) {
        if (pointerX < 30 && pointerY > this.screenHeight - 20) {
            this.keyPressed(-6);
        }
        else if (pointerX > this.screenWidth - 30 && pointerY > this.screenHeight - 20) {
            this.keyPressed(-7);
        }
    }

    /**
     * Only sets buffer bits, which paint later turns into keysPressed. heldKeys follows the key
     * between paints and is cleared along with the rest by clearKeyState.
     */
    public void keyPressed(final int keyCode) {
        final int keyToMask = keyToMask(keyCode);
        pressedBuffer |= keyToMask;
        heldKeys |= keyToMask;
    }

    public void keyReleased(final int keyCode) {
        final int keyToMask = keyToMask(keyCode);
        releasedBuffer |= keyToMask;
        heldKeys &= ~keyToMask;
    }

    /**
     * Returns 0 before initKeyMaps has run. Codes in neither table map to 1, the same bit as code
     * 0, so unknown keys still register as a press.
     */
    public static int keyToMask(final int keyCode) {
        final Integer key = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        }
        final Integer mask = (Integer)keyMap.get(key);
        if (mask != null) {
            return mask;
        }
        final Integer actionMask = (Integer)actionKeyMap.get(key);
        if (actionMask != null) {
            return actionMask;
        }
        return 1;
    }

    /**
     * Drops both the latched and the buffered input; resume calls it, and so does paint while
     * timerRemaining is positive.
     */
    private static void clearKeyState() {
        keyState = (keysPressed = (keysReleased = 0));
        pressedBuffer = (releasedBuffer = (heldKeys = 0));
    }

    /**
     * True if any bit of mask was pressed since the previous paint; a key that stays held is
     * reported only in its first frame.
     */
    public static boolean isKeyPressed(final int mask) {
        if ((keysPressed & mask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * A leading slash is added so the path resolves from the root of the resources. A missing
     * resource leaves lookupTable null because readArray returns null on any error. Data that is
     * not a flat int array throws ClassCastException here.
     */
    public static void loadTable(final String name) {
        String path = name;
        if (!name.startsWith("/")) {
            path = new StringBuffer().append("/").append(name).toString();
        }
        lookupTable = (int[])readArray(getResourceStream(path));
    }

    /**
     * Floor of the base-2 logarithm for positive values, found by shifting until at most 1
     * remains: 40 gives 5, since 40 >> 5 is 1. Values of 1 or less, negatives included, give 0.
     */
    public static final int log2(int value) {
        int bits = 0;
        while (value >> bits > 1) {
            ++bits;
        }
        return bits;
    }

    /**
     * For max above min the result lies in min..max-1: with min 3 and max 7 it is 3 plus a value
     * from 0 to 3. Equal bounds return that bound.
     */
    public static int randomRange(final int min, final int max) {
        int result;
        if (max != min) {
            int nextInt;
            if ((nextInt = getRandomNumber()) < 0) {
                nextInt = -nextInt;
            }
            result = min + nextInt % (max - min);
        }
        else {
            result = max;
        }
        return result;
    }

    public static final int getRandomNumber() {
        return random.nextInt();
    }

    /**
     * Picks a branch by the size of value and drops an even number of low bits, 2k, so the index
     * lands in 64..255 (0..255 below 256, 64..127 at the top). The entry is then shifted k bits
     * relative to the >>4 used for the smallest range. Example: 5000 falls in 4096..16383, so
     * index 5000 >> 6 = 78 and the result is table[78] >> 1. Negative values give 0, and the table
     * needs at least 256 entries.
     */
    public static int lookupScaled(final int value) {
        int root;
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        root = lookupTable[value >> 24] << 8;
                    }
                    else {
                        root = lookupTable[value >> 22] << 7;
                    }
                }
                else if (value >= 67108864) {
                    root = lookupTable[value >> 20] << 6;
                }
                else {
                    root = lookupTable[value >> 18] << 5;
                }
            }
            else if (value >= 1048576) {
                if (value >= 4194304) {
                    root = lookupTable[value >> 16] << 4;
                }
                else {
                    root = lookupTable[value >> 14] << 3;
                }
            }
            else if (value >= 262144) {
                root = lookupTable[value >> 12] << 2;
            }
            else {
                root = lookupTable[value >> 10] << 1;
            }
        }
        else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    root = lookupTable[value >> 8];
                }
                else {
                    root = lookupTable[value >> 6] >> 1;
                }
            }
            else if (value >= 1024) {
                root = lookupTable[value >> 4] >> 2;
            }
            else {
                root = lookupTable[value >> 2] >> 3;
            }
        }
        else if (value >= 0) {
            root = lookupTable[value] >> 4;
        }
        else {
            root = 0;
        }
        return root;
    }

    /**
     * Edges are inclusive: boxes that only touch, such as right1 10 and left2 10, count as
     * intersecting.
     */
    public static boolean intersectsBounds(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        if (right1 < left2) {
            return false;
        }
        if (left1 > right2) {
            return false;
        }
        if (bottom1 < top2) {
            return false;
        }
        if (top1 > bottom2) {
            return false;
        }
        return true;
    }

    /**
     * Turns position plus size into right and bottom edges and applies the same inclusive test, so
     * a rectangle at x 0 with width 10 and one at x 10 intersect.
     */
    public static boolean intersectsRect(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        final int right1 = x1 + width1;
        final int bottom1 = y1 + height1;
        final int right2 = x2 + width2;
        final int bottom2 = y2 + height2;
        if (right1 < x2) {
            return false;
        }
        if (x1 > right2) {
            return false;
        }
        if (bottom1 < y2) {
            return false;
        }
        if (y1 > bottom2) {
            return false;
        }
        return true;
    }

    /**
     * Returns indices 0..end-1 with the slice start..end-1 reordered so their keys ascend; entries
     * outside the slice stay as identity. The index array lives in a static field and is reused
     * while its length equals end, so each call overwrites the array the last call returned.
     * Example: keys {30, 10, 20}, start 0, end 3 give {1, 2, 0}.
     */
    public static int[] sortByKey(final int[] sortKeys, final int n, final int n2, final int start, final int end) {
        GameEngine.sortKeys = sortKeys;
        int index = end;
        if (GameEngine.sortIndex != null && GameEngine.sortIndex.length != index) {
            GameEngine.sortIndex = null;
        }
        if (GameEngine.sortIndex == null) {
            GameEngine.sortIndex = new int[index];
        }
        while (--index >= 0) {
            GameEngine.sortIndex[index] = index;
        }
        if (start < end) {
            quickSort(start, end - 1);
        }
        return GameEngine.sortIndex;
    }

    /**
     * Partitions sortIndex between low and high around the key of the first index, filling the
     * hole the pivot left from alternate ends; equal keys may land on either side. The left part
     * is sorted by recursion and the right part by looping, so only left parts add recursion
     * depth.
     */
    private static void quickSort(int low, int high) {
        while (true) {
            final int first = low;
            final int last = high;
            final int pivot = GameEngine.sortIndex[low];
            final int pivotKey = GameEngine.sortKeys[pivot];
            while (low < high) {
                while (GameEngine.sortKeys[GameEngine.sortIndex[high]] >= pivotKey && low < high) {
                    --high;
                }
                if (low != high) {
                    GameEngine.sortIndex[low] = GameEngine.sortIndex[high];
                    ++low;
                }
                while (GameEngine.sortKeys[GameEngine.sortIndex[low]] <= pivotKey && low < high) {
                    ++low;
                }
                if (low == high) {
                    continue;
                }
                GameEngine.sortIndex[high] = GameEngine.sortIndex[low];
                --high;
            }
            // low and high have met at the hole, which is the pivot's final place.
            GameEngine.sortIndex[low] = pivot;
            final int split = low;
            low = first;
            high = last;
            if (low < split) {
                quickSort(low, split - 1);
            }
            if (high <= split) {
                break;
            }
            low = split + 1;
        }
    }

    public static final int absValue(final int value) {
        return Math.abs(value);
    }

    /**
     * Resolves through the class of zGlobal.instance, which must be set before any resource is
     * loaded; Class.getResourceAsStream gives null for a missing path.
     */
    public static InputStream getResourceStream(final String path) {
        return zGlobal.instance.getClass().getResourceAsStream(path);
    }

    /**
     * Time read at the start of the current paint.
     */
    public static final long getFrameStartTime() {
        return frameStartTime;
    }

    /**
     * Width and height are read once in the constructor after full-screen mode; sizeChanged does
     * not update them.
     */
    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * These static draw helpers act on currentGraphics, which paint sets just before update();
     * called elsewhere they use the last frame's Graphics, or null before the first paint.
     */
    public static final void setDrawColor(final int color) {
        currentGraphics.setColor(color);
    }

    public static final void setClip(final int x, final int y, final int width, final int height) {
        setClipTo(currentGraphics, x, y, width, height);
    }

    static final int getClipX(final Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(final Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(final Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(final Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void clipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClipTo(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isVisible(final Graphics graphics) {
        return TilesetHelper.hasGraphics(graphics);
    }

    public static final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        currentGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillScreenRect(final int x, final int y, final int width, final int height) {
        fillRect(currentGraphics, x, y, width, height);
    }

    static final void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawRect(final int x, final int y, final int width, final int height) {
        currentGraphics.drawRect(x, y, width, height);
    }

    public static final void drawText(final String text, final int x, final int y, final int anchor) {
        // The anchor argument is ignored; text is always drawn with anchor 0.
        int justifyFlag = 0;
        if ((justifyFlag & 0x2) != 0x0) {
            justifyFlag = ((justifyFlag & 0xFFFFFFFD) | 0x40);
        }
        // A failure in drawString is dropped so one bad string does not stop the rest of the
        // frame.
        try {
            currentGraphics.drawString(text, x, y, justifyFlag);
        }
        catch (final Exception ex) {}
    }

    static final Image createImage(final int[] pixels, final int width, final int height, final boolean alpha) {
        return Image.createRGBImage(pixels, width, height, alpha);
    }

    static final void drawPixels(final Graphics graphics, final int[] pixels, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean alpha) {
        drawPixelsWithFlags(graphics, pixels, 0, scanLength, x, y, width, height, true, 0);
    }

    /**
     * Bit 4 of transform swaps width and height before transformPixels runs, and each row is then
     * as long as the new width.
     */
    static final void drawPixelsWithFlags(final Graphics graphics, int[] pixels, final int offset, int scanLength, final int x, final int y, int width, int height, final boolean alpha, final int transform) {
        if (transform != 0) {
            if ((transform & 0x4) != 0x0) {
                final int swap = width;
                width = height;
                height = swap;
                scanLength = width;
            }
            pixels = Sprite2.transformPixels(pixels, width, height, transform);
        }
        graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, alpha);
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234, and the pair is read as a signed 16-bit
     * value.
     */
    static short readShortLE(final byte[] bytes, int offset) {
        return (short)((bytes[offset++] & 0xFF) | (bytes[offset] & 0xFF) << 8);
    }

    // Header byte: high nibble is the element encoding (or nesting depth),
    // low three bits the array kind, bit 3 selects a 16-bit length.
    private static Object readArray(final InputStream inputStream) {
        // Flat kinds 0, 1 and 2 give byte, short and int arrays. Kinds 3 to 7 give arrays of
        // arrays whose element type is kind & 3 (0 byte, 1 short, otherwise int). They are
        // two-dimensional when the high nibble is 2 and three-dimensional otherwise, and each
        // inner array is read recursively with its own header. Any exception, a null stream
        // included, yields null.
        try {
            final int header = readCountedByte(inputStream);
            // Example: header 0x12 means an int array with an 8-bit length whose elements are
            // stored as signed 16-bit values.
            final int encoding = header >> 4;
            final int kind = header & 0x7;
            int length;
            if ((header & 0x8) != 0x0) {
                // Unsigned little-endian 16-bit length, allowing up to 65535 elements; the 8-bit
                // form allows up to 255.
                length = readShort(inputStream);
            }
            else {
                length = readCountedByte(inputStream);
            }
            switch (kind) {
                case 0: {
                    final byte[] array = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        array[i] = (byte)readCountedByte(inputStream);
                    }
                    return array;
                }
                case 1: {
                    final short[] array2 = new short[length];
                    if (encoding == 0) {
                        for (int i = 0; i < length; ++i) {
                            // Encoding 0 stores one byte per element, sign-extended through the
                            // byte cast.
                            array2[i] = (byte)readCountedByte(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < length; ++i) {
                            array2[i] = (short)readShort(inputStream);
                        }
                    }
                    return array2;
                }
                case 2: {
                    final int[] array3 = new int[length];
                    if (encoding == 0) {
                        for (int i = 0; i < length; ++i) {
                            array3[i] = (byte)readCountedByte(inputStream);
                        }
                    }
                    else if (encoding == 1) {
                        for (int i = 0; i < length; ++i) {
                            array3[i] = (short)readShort(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < length; ++i) {
                            // Encodings above 1 read four bytes per element, least significant
                            // first.
                            array3[i] = ((readCountedByte(inputStream) & 0xFF) | (readCountedByte(inputStream) & 0xFF) << 8 | (readCountedByte(inputStream) & 0xFF) << 16 | (readCountedByte(inputStream) & 0xFF) << 24);
                        }
                    }
                    return array3;
                }
                default: {
                    switch (kind & 0x3) {
                        case 0: {
                            if (encoding == 2) {
                                final byte[][] array4 = new byte[length][];
                                for (int i = 0; i < length; ++i) {
                                    array4[i] = (byte[])readArray(inputStream);
                                }
                                return array4;
                            }
                            final byte[][][] array5 = new byte[length][][];
                            for (int i = 0; i < length; ++i) {
                                array5[i] = (byte[][])readArray(inputStream);
                            }
                            return array5;
                        }
                        case 1: {
                            if (encoding == 2) {
                                final short[][] array6 = new short[length][];
                                for (int i = 0; i < length; ++i) {
                                    array6[i] = (short[])readArray(inputStream);
                                }
                                return array6;
                            }
                            final short[][][] array7 = new short[length][][];
                            for (int i = 0; i < length; ++i) {
                                array7[i] = (short[][])readArray(inputStream);
                            }
                            return array7;
                        }
                        default: {
                            if (encoding == 2) {
                                final int[][] array8 = new int[length][];
                                for (int i = 0; i < length; ++i) {
                                    array8[i] = (int[])readArray(inputStream);
                                }
                                return array8;
                            }
                            final int[][][] array9 = new int[length][][];
                            for (int i = 0; i < length; ++i) {
                                array9[i] = (int[][])readArray(inputStream);
                            }
                            return array9;
                        }
                    }
                }
            }
        }
        catch (final Exception ex) {
            return null;
        }
    }

    /**
     * At end of stream read returns -1, which is passed on without being counted; readShort masks
     * it to 255.
     */
    private static int readCountedByte(final InputStream inputStream) throws IOException {
        final int read;
        if ((read = inputStream.read()) >= 0) {
            ++bytesRead;
        }
        return read;
    }

    private static int readShort(final InputStream inputStream) throws IOException {
        return (readCountedByte(inputStream) & 0xFF) | (readCountedByte(inputStream) & 0xFF) << 8;
    }

    static void logEvent(final String name) {
        if (emulatorEvents) {
            new StringBuffer().append("EMU://BeginNamedEvent:").append(name);
        }
    }

    static void initHook() {
    }

    /**
     * Rebuilds the 64 by 64 tile only when the colour changes or no tile exists yet. When
     * Sprite2.tempPixels exists its first 4096 entries are overwritten, so that buffer must hold
     * at least 4096 ints; the reference is dropped afterwards. The image is made with alpha on, so
     * the colour is read as ARGB.
     */
    public static void setFillColor(final int cachedFillColor) {
        if (cachedFillColor != GameEngine.cachedFillColor || GameEngine.fillTile == null) {
            GameEngine.cachedFillColor = cachedFillColor;
            GameEngine.fillPixels = Sprite2.tempPixels;
            if (GameEngine.fillPixels == null) {
                GameEngine.fillPixels = new int[4096];
            }
            int i = 4096;
            while (--i >= 0) {
                GameEngine.fillPixels[i] = cachedFillColor;
            }
            GameEngine.fillTile = createImage(GameEngine.fillPixels, 64, 64, true);
            GameEngine.fillPixels = null;
        }
    }

    /**
     * Fills the part of the rectangle inside the current clip with the tile from setFillColor,
     * which must be called first. It narrows the clip to that part and steps the tile every 64
     * pixels from its top-left corner (anchor 20 is TOP plus LEFT). The clip trims the last column
     * and row, and the caller's clip is then restored. Example: a 100 by 50 area draws tiles at x
     * offsets 0 and 64 and y offset 0.
     */
    public static void fillTiled(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int left = (x > clipX) ? x : clipX;
        final int top = (y > clipY) ? y : clipY;
        final int visibleWidth = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;
        final int visibleHeight = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;
        // An area wholly outside the clip, or one with zero or negative size, draws nothing.
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }
        setClipTo(graphics, left, top, visibleWidth, visibleHeight);
        final int right = visibleWidth + left;
        final int bottom = visibleHeight + top;
        for (int tileX = left; tileX < right; tileX += 64) {
            for (int tileY = top; tileY < bottom; tileY += 64) {
                try {
                    graphics.drawImage(GameEngine.fillTile, tileX, tileY, 20);
                }
                catch (final Exception ex) {}
            }
        }
        setClipTo(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Values are 8.8 fixed point, and adding 128 rounds half up: 384 (1.5) gives 2, 383 gives 1,
     * and -384 gives -1 because the shift floors.
     */
    public static final int fixedToIntRound(final int fixed) {
        return fixed + 128 >> 8;
    }

    /**
     * 3 becomes 768; values of 8388608 or more overflow.
     */
    public static final int intToFixed(final int value) {
        return value << 8;
    }

    /**
     * Copies the stream in 1000-byte chunks until read returns -1; a null stream or an IOException
     * gives null.
     */
    public static byte[] readAllBytes(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        int count = 0;
        try {
            final byte[] buffer = new byte[1000];
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
