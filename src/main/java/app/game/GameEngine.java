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
    private static boolean painting;
    private static long lastFrameTime;
    public static long frameDelta = 1L;
    public static int elapsedMillis;
    public static int lastElapsed;
    private static long lastPaintTime;
    private static int totalElapsed;
    public static int frameCount;

    public static int keysPressed;
    public static int keysReleased;
    private static int keyState;
    private static int heldKeys;
    private static int pressedBuffer;
    private static int releasedBuffer;
    private static int timerRemaining;
    private static Hashtable keyMap;
    private static Hashtable actionKeyMap;
    private static int pointerX;
    private static int pointerY;
    private static Random random;
    private static int[] sortIndex;
    private static int[] sortKeys;
    private static int[] lookupTable;
    private static int bytesRead;
    private static boolean emulatorEvents;
    private static int cachedFillColor;
    private static int[] fillPixels;
    private static Image fillTile;

    static
    {
        runState = -1;
        screenWidth = -1;
        screenHeight = -1;
        framePeriod = 62;
        pointerX = -1;
        pointerY = -1;
        bytesRead = 0;
        emulatorEvents = (System.getProperty("EMU://EndNamedEvent") != null);
    }

    public void update() { }

    public void tick() { }

    public GameEngine(final Object o, final Object o2) {
        super();
        this.runState = -1;
        this.painting = true;
        this.midlet = (MIDlet)o;
        this.display = (Display)o2;
        this.initDisplay();
        initKeyMaps();
        final long lastPaintTime = System.currentTimeMillis();
        this.lastFrameTime = lastPaintTime;
        this.lastPaintTime = lastPaintTime;
        if (this.runState < 0) {
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            final long currentTimeMillis = System.currentTimeMillis();
            if (this.random == null) {
                this.random = new Random(currentTimeMillis);
            }
            else {
                this.random.setSeed(currentTimeMillis);
            }
            this.runState = 0;
            if (this.display != null) {
                this.display.callSerially(this);
            }
        }
    }

    public void pause() {
        if (!this.paused) {
            this.paused = true;
        }
        this.resumePending = true;
        this.pointerX = -1;
        this.pointerY = -1;
    }

    public void resume() {
        if (this.paused) {
            final long frameStartTime = System.currentTimeMillis();
            this.frameStartTime = frameStartTime;
            this.lastFrameTime = frameStartTime;
            this.lastPaintTime = frameStartTime;
            this.paused = false;
            this.initDisplay();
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

    public void sizeChanged(final int n, final int n2) {
    }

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

    public static final void stop() {
        runState = -1;
    }

    public void run() {
        try {
            painting = false;
            if (runState >= 0) {
                if (!paused) {
                    this.repaint();
                    this.serviceRepaints();
                    Layers.resetSamples(false);
                    if (resumePending) {
                        if (isKeyPressed(524288)) {
                            resumePending = false;
                        }
                    }
                    else {
                        this.tick();
                    }
                    final long currentTimeMillis = System.currentTimeMillis();
                    if (lastFrameTime > currentTimeMillis) {
                        lastFrameTime = currentTimeMillis;
                    }
                    if (frameLimited) {
                        Thread.sleep(Math.max(0L, framePeriod - (currentTimeMillis - lastFrameTime)));
                    }
                    frameDelta = System.currentTimeMillis() - lastFrameTime;
                    lastFrameTime = currentTimeMillis;
                }
                else {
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

    public void paint(final Graphics graphics) {
        if (paused || painting) {
            return;
        }
        painting = true;
        keysPressed = pressedBuffer;
        final int n = pressedBuffer & releasedBuffer;
        if (n != 0) {
            keysReleased = (releasedBuffer & ~n);
            releasedBuffer = n;
        }
        else {
            keysReleased = releasedBuffer;
            releasedBuffer = 0;
        }
        keyState &= ~keysReleased;
        keyState |= keysPressed;
        pressedBuffer = 0;
        if (timerRemaining > 0) {
            if (timerRemaining != Integer.MAX_VALUE) {
                timerRemaining -= elapsedMillis;
            }
            clearKeyState();
        }
        frameStartTime = System.currentTimeMillis();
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
        if (resumePending) {
            final int screenWidth = getScreenWidth();
            final int screenHeight = getScreenHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16711680);
            graphics.drawString("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\u6e38\u620f\uff01", screenWidth >> 1, screenHeight >> 1, 33);
        }
    }

    public void pointerPressed(final int pointerX, final int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    protected void pointerDragged(final int pointerX, final int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    protected void pointerReleased(final int pointerX, final int pointerY) {
        if (pointerX < 30 && pointerY > this.screenHeight - 20) {
            this.keyPressed(-6);
        }
        else if (pointerX > this.screenWidth - 30 && pointerY > this.screenHeight - 20) {
            this.keyPressed(-7);
        }
    }

    public void keyPressed(final int n) {
        final int keyToMask = keyToMask(n);
        pressedBuffer |= keyToMask;
        heldKeys |= keyToMask;
    }

    public void keyReleased(final int n) {
        final int keyToMask = keyToMask(n);
        releasedBuffer |= keyToMask;
        heldKeys &= ~keyToMask;
    }

    public static int keyToMask(final int n) {
        final Integer key = new Integer(n);
        if (keyMap == null) {
            return 0;
        }
        final Integer n2 = (Integer)keyMap.get(key);
        if (n2 != null) {
            return n2;
        }
        final Integer n3 = (Integer)actionKeyMap.get(key);
        if (n3 != null) {
            return n3;
        }
        return 1;
    }

    private static void clearKeyState() {
        keyState = (keysPressed = (keysReleased = 0));
        pressedBuffer = (releasedBuffer = (heldKeys = 0));
    }

    public static boolean isKeyPressed(final int mask) {
        if ((keysPressed & mask) != 0x0) {
            return true;
        }
        return false;
    }

    public static void loadTable(final String s) {
        String s2 = s;
        if (!s.startsWith("/")) {
            s2 = new StringBuffer().append("/").append(s).toString();
        }
        lookupTable = (int[])readArray(getResourceStream(s2));
    }

    public static final int log2(int n) {
        int n2 = 0;
        while (n >> n2 > 1) {
            ++n2;
        }
        return n2;
    }

    public static int randomRange(final int n, final int n2) {
        int n3;
        if (n2 != n) {
            int nextInt;
            if ((nextInt = getRandomNumber()) < 0) {
                nextInt = -nextInt;
            }
            n3 = n + nextInt % (n2 - n);
        }
        else {
            n3 = n2;
        }
        return n3;
    }

    public static final int getRandomNumber() {
        return random.nextInt();
    }

    public static int lookupScaled(final int n) {
        int n2;
        if (n >= 65536) {
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        n2 = lookupTable[n >> 24] << 8;
                    }
                    else {
                        n2 = lookupTable[n >> 22] << 7;
                    }
                }
                else if (n >= 67108864) {
                    n2 = lookupTable[n >> 20] << 6;
                }
                else {
                    n2 = lookupTable[n >> 18] << 5;
                }
            }
            else if (n >= 1048576) {
                if (n >= 4194304) {
                    n2 = lookupTable[n >> 16] << 4;
                }
                else {
                    n2 = lookupTable[n >> 14] << 3;
                }
            }
            else if (n >= 262144) {
                n2 = lookupTable[n >> 12] << 2;
            }
            else {
                n2 = lookupTable[n >> 10] << 1;
            }
        }
        else if (n >= 256) {
            if (n >= 4096) {
                if (n >= 16384) {
                    n2 = lookupTable[n >> 8];
                }
                else {
                    n2 = lookupTable[n >> 6] >> 1;
                }
            }
            else if (n >= 1024) {
                n2 = lookupTable[n >> 4] >> 2;
            }
            else {
                n2 = lookupTable[n >> 2] >> 3;
            }
        }
        else if (n >= 0) {
            n2 = lookupTable[n] >> 4;
        }
        else {
            n2 = 0;
        }
        return n2;
    }

    public static boolean intersectsBounds(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        if (n3 < n5) {
            return false;
        }
        if (n > n7) {
            return false;
        }
        if (n4 < n6) {
            return false;
        }
        if (n2 > n8) {
            return false;
        }
        return true;
    }

    public static boolean intersectsRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int n9 = n + n3;
        final int n10 = n2 + n4;
        final int n11 = n5 + n7;
        final int n12 = n6 + n8;
        if (n9 < n5) {
            return false;
        }
        if (n > n11) {
            return false;
        }
        if (n10 < n6) {
            return false;
        }
        if (n2 > n12) {
            return false;
        }
        return true;
    }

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

    public static final int absValue(final int n) {
        return Math.abs(n);
    }

    public static InputStream getResourceStream(final String s) {
        InputStream resourceAsStream;
        resourceAsStream = ((Object)zGlobal.instance).getClass().getResourceAsStream(s);
        return resourceAsStream;
    }

    public static final long getFrameStartTime() {
        return frameStartTime;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    public static final void setDrawColor(final int n) {
        currentGraphics.setColor(n);
    }

    public static final void setClip(final int n, final int n2, final int n3, final int n4) {
        setClipTo(currentGraphics, n, n2, n3, n4);
    }

    static final int getClipX(final Graphics graphics) {
        int clipX;
        clipX = graphics.getClipX();
        return clipX;
    }

    static final int getClipY(final Graphics graphics) {
        int clipY;
        clipY = graphics.getClipY();
        return clipY;
    }

    static final int getClipWidth(final Graphics graphics) {
        int clipWidth;
        clipWidth = graphics.getClipWidth();
        return clipWidth;
    }

    static final int getClipHeight(final Graphics graphics) {
        int clipHeight;
        clipHeight = graphics.getClipHeight();
        return clipHeight;
    }

    static final void clipRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.clipRect(n, n2, n3, n4);
    }

    static final void setClipTo(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3, n4);
    }

    static final boolean isVisible(final Graphics graphics) {
        return TilesetHelper.hasGraphics(graphics);
    }

    public static final void drawLine(final int n, final int n2, final int n3, final int n4) {
        currentGraphics.drawLine(n, n2, n3, n4);
    }

    public static final void fillScreenRect(final int n, final int n2, final int n3, final int n4) {
        fillRect(currentGraphics, n, n2, n3, n4);
    }

    static final void fillRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.fillRect(n, n2, n3, n4);
    }

    public static final void drawRect(final int n, final int n2, final int n3, final int n4) {
        currentGraphics.drawRect(n, n2, n3, n4);
    }

    public static final void drawText(final String s, final int n, final int n2, final int n3) {
        // The anchor argument is ignored; text is always drawn with anchor 0.
        int justifyFlag = 0;
        if ((justifyFlag & 0x2) != 0x0) {
            justifyFlag = ((justifyFlag & 0xFFFFFFFD) | 0x40);
        }
        try {
            currentGraphics.drawString(s, n, n2, justifyFlag);
        }
        catch (final Exception ex) {}
    }

    static final Image createImage(final int[] array, final int n, final int n2, final boolean b) {
        Image image;
        image = Image.createRGBImage(array, n, n2, b);
        return image;
    }

    static final void drawPixels(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        drawPixelsWithFlags(graphics, array, 0, n2, n3, n4, n5, n6, true, 0);
    }

    static final void drawPixelsWithFlags(final Graphics graphics, int[] array, final int n, int n2, final int n3, final int n4, int n5, int n6, final boolean b, final int n7) {
        if (n7 != 0) {
            if ((n7 & 0x4) != 0x0) {
                final int n8 = n5;
                n5 = n6;
                n6 = n8;
                n2 = n5;
            }
            array = Sprite2.transformPixels(array, n5, n6, n7);
        }
        graphics.drawRGB(array, n, n2, n3, n4, n5, n6, b);
    }

    static short readShortLE(final byte[] array, int n) {
        return (short)((array[n++] & 0xFF) | (array[n] & 0xFF) << 8);
    }

    // Header byte: high nibble is the element encoding (or nesting depth),
    // low three bits the array kind, bit 3 selects a 16-bit length.
    private static Object readArray(final InputStream inputStream) {
        Object o = null;
        try {
            final int header = readCountedByte(inputStream);
            final int n = header >> 4;
            final int n2 = header & 0x7;
            int readShort;
            if ((header & 0x8) != 0x0) {
                readShort = readShort(inputStream);
            }
            else {
                readShort = readCountedByte(inputStream);
            }
            switch (n2) {
                case 0: {
                    final byte[] array = new byte[readShort];
                    for (int i = 0; i < readShort; ++i) {
                        array[i] = (byte)readCountedByte(inputStream);
                    }
                    return array;
                }
                case 1: {
                    final short[] array2 = new short[readShort];
                    if (n == 0) {
                        for (int j = 0; j < readShort; ++j) {
                            array2[j] = (byte)readCountedByte(inputStream);
                        }
                    }
                    else {
                        for (int k = 0; k < readShort; ++k) {
                            array2[k] = (short)readShort(inputStream);
                        }
                    }
                    return array2;
                }
                case 2: {
                    final int[] array3 = new int[readShort];
                    if (n == 0) {
                        for (int l = 0; l < readShort; ++l) {
                            array3[l] = (byte)readCountedByte(inputStream);
                        }
                    }
                    else if (n == 1) {
                        for (int n3 = 0; n3 < readShort; ++n3) {
                            array3[n3] = (short)readShort(inputStream);
                        }
                    }
                    else {
                        for (int n4 = 0; n4 < readShort; ++n4) {
                            array3[n4] = ((readCountedByte(inputStream) & 0xFF) | (readCountedByte(inputStream) & 0xFF) << 8 | (readCountedByte(inputStream) & 0xFF) << 16 | (readCountedByte(inputStream) & 0xFF) << 24);
                        }
                    }
                    return array3;
                }
                default: {
                    switch (n2 & 0x3) {
                        case 0: {
                            if (n == 2) {
                                final byte[][] array4 = new byte[readShort][];
                                for (int n5 = 0; n5 < readShort; ++n5) {
                                    array4[n5] = (byte[])readArray(inputStream);
                                }
                                return array4;
                            }
                            final byte[][][] array5 = new byte[readShort][][];
                            for (int n6 = 0; n6 < readShort; ++n6) {
                                array5[n6] = (byte[][])readArray(inputStream);
                            }
                            return array5;
                        }
                        case 1: {
                            if (n == 2) {
                                final short[][] array6 = new short[readShort][];
                                for (int n7 = 0; n7 < readShort; ++n7) {
                                    array6[n7] = (short[])readArray(inputStream);
                                }
                                return array6;
                            }
                            final short[][][] array7 = new short[readShort][][];
                            for (int n8 = 0; n8 < readShort; ++n8) {
                                array7[n8] = (short[][])readArray(inputStream);
                            }
                            return array7;
                        }
                        default: {
                            if (n == 2) {
                                final int[][] array8 = new int[readShort][];
                                for (int n9 = 0; n9 < readShort; ++n9) {
                                    array8[n9] = (int[])readArray(inputStream);
                                }
                                return array8;
                            }
                            final int[][][] array9 = new int[readShort][][];
                            for (int n10 = 0; n10 < readShort; ++n10) {
                                array9[n10] = (int[][])readArray(inputStream);
                            }
                            return array9;
                        }
                    }
                }
            }
        }
        catch (final Exception ex) {
            return o;
        }
    }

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

    static void logEvent(final String s) {
        if (emulatorEvents) {
            new StringBuffer().append("EMU://BeginNamedEvent:").append(s);
        }
    }

    static void initHook() {
    }

    public static void setFillColor(final int cachedFillColor) {
        if (cachedFillColor != GameEngine.cachedFillColor || GameEngine.fillTile == null) {
            GameEngine.cachedFillColor = cachedFillColor;
            GameEngine.fillPixels = Sprite2.tempPixels;
            if (GameEngine.fillPixels == null) {
                GameEngine.fillPixels = new int[4096];
            }
            int n = 4096;
            while (--n >= 0) {
                GameEngine.fillPixels[n] = cachedFillColor;
            }
            GameEngine.fillTile = createImage(GameEngine.fillPixels, 64, 64, true);
            GameEngine.fillPixels = null;
        }
    }

    public static void fillTiled(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int n5 = (n > clipX) ? n : clipX;
        final int n6 = (n2 > clipY) ? n2 : clipY;
        final int n7 = ((n + n3 < clipX + clipWidth) ? (n + n3) : (clipX + clipWidth)) - n5;
        final int n8 = ((n2 + n4 < clipY + clipHeight) ? (n2 + n4) : (clipY + clipHeight)) - n6;
        if (n7 <= 0 || n8 <= 0) {
            return;
        }
        setClipTo(graphics, n5, n6, n7, n8);
        final int right = n7 + n5;
        final int bottom = n8 + n6;
        for (int x = n5; x < right; x += 64) {
            for (int y = n6; y < bottom; y += 64) {
                try {
                    graphics.drawImage(GameEngine.fillTile, x, y, 20);
                }
                catch (final Exception ex) {}
            }
        }
        setClipTo(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static final int fixedToIntRound(final int n) {
        return n + 128 >> 8;
    }

    public static final int intToFixed(final int n) {
        return n << 8;
    }

    public static byte[] readAllBytes(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        int i = 0;
        try {
            final byte[] b = new byte[1000];
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((i = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, i);
            }
            return outputStream.toByteArray();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
