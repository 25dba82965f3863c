package app.game;

import com.dorverel.app.JMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base canvas that owns the game thread, frame timing and key state; subclasses supply onUpdate
 * and onRender. All state is static, so only one canvas can be active at a time.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * When set, the game loop sleeps to throttle the frame rate.
	 * Enabled by default.
	 */

	private static boolean			throttle				= true;

	/* Graphics info: */
	public static Graphics			graphics				= null;
	private static DirectGraphics	directGraphics			= null;
	private static Graphics			cachedGraphics			= null;

	// state flags
	public static boolean			paused;
	public static int				state;
	public static long				now;

	// screen size
	public static int				screenWidth				= 176;
	public static int				screenHeight			= 208;

	// fields
	private static Display			display;
	private static boolean			painting;
	private static MIDlet			midlet;
	/**
	 * About 83 ms, which caps the loop near 12 frames per second.
	 */
	private static int				frameDelay				= 1000 / 12;
	private long					lastFrameTime;
	public static int				frameDelta;
	private static long				lastTick;
	private static int				totalTime;
	public static int				frameCount;

	// opens this URL on application exit
	public static String			pendingUrl				= null;

	// key states
	private static int				pressedThisFrame;
	private static int				releasedThisFrame;
	private static int				keyState;
	private static int				downKeys;
	private static int				pressedMask;
	private static int				releasedMask;

	// while positive, key input is cleared every frame
	private static int				timer;

	// key mapping table
	private static Hashtable		keyMap;
	private static Hashtable		softKeyMap;

	// random number generator
	private static Random			random;

	// record store used for data storage
	private static RecordStore		recordStore;

	// set when the emulator reports named event support
	private static boolean			emulatorMode			= System.getProperty("EMU://EndNamedEvent") != null;

	// used for drawing rectangles
	private static int				fillColor;
	private static int[]			fillBuffer;

	// constructor receives references to the MIDlet and its display
	public GameCanvas(Object m, Object d)
	{
		// -1 lets start2 proceed. Setting painting to true makes paint() return early until run()
		// has set up the display.
		state = -1;
		painting = true;
		midlet = (MIDlet) m;
		display = (Display) d;

		setupDisplay();
		initKeyMaps();

		lastTick = System.currentTimeMillis();
		lastFrameTime = lastTick;

		// start up canvas
		start2();
	}

	// seeds the random generator and starts the game thread
	public final void start2()
	{
		// Already running; continuing would start a second game thread.
		if (state >= 0)
			return;

		screenWidth = 176;
		screenHeight = 208;

		long timeSeed = System.currentTimeMillis();

		if (random == null)
			random = new Random(timeSeed);
		else
			random.setSeed(timeSeed);

		state = 0;

		new Thread(this).start();
	}

	// called when UI is temporarily suspended
	public void pause()
	{
		if (paused)
			return;
		paused = true;
	}

	// returns UI to application after a pause
	public void resume()
	{
		if (!paused)
			return;

		// Restarting the clocks keeps the paused time out of the next frameDelta.
		now = System.currentTimeMillis();
		lastTick = now;
		lastFrameTime = now;

		paused = false;
		setupDisplay();

		if (!painting)
			repaint();

		// Keys held or released while hidden would otherwise stay stuck in keyState.
		clearKeyStates();
	}

	// called when canvas is hidden
	public void hideNotify()
	{
		pause();
	}

	// called when canvas is made visible again
	public void showNotify()
	{
		resume();
	}

	// called when canvas size changes (ignored)
	public void sizeChanged(int w, int h)
	{
	}

	// sets canvas as active display object, and full screen UI
	private void setupDisplay()
	{
		if (display == null)
			return;
		display.setCurrent(this);
		setFullScreenMode(true);

		try
		{
			// give framework a chance to copy canvas
			Thread.sleep(10);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	// called each update cycle if canvas is not paused
	public void onUpdate()
	{
	}

	// called each render cycle if canvas is not paused
	public void onRender()
	{
	}

	// initializes default hardware key mappings
	public static void initKeyMaps()
	{
		// Mapped ids must stay below 24, because the key scans look only at bits 0 to 23.
		softKeyMap = new Hashtable();
		keyMap = new Hashtable();

		// initialize mapping for numeric (and related) keys
		keyMap.put(new Integer('0'), new Integer(6));
		keyMap.put(new Integer('1'), new Integer(7));
		keyMap.put(new Integer('2'), new Integer(8));
		keyMap.put(new Integer('3'), new Integer(9));
		keyMap.put(new Integer('4'), new Integer(10));
		keyMap.put(new Integer('5'), new Integer(11));
		keyMap.put(new Integer('6'), new Integer(12));
		keyMap.put(new Integer('7'), new Integer(13));
		keyMap.put(new Integer('8'), new Integer(14));
		keyMap.put(new Integer('9'), new Integer(15));
		keyMap.put(new Integer('#'), new Integer(17));
		keyMap.put(new Integer('*'), new Integer(16));

		// soft keys
		keyMap.put(new Integer(-6), new Integer(18));
		keyMap.put(new Integer(-7), new Integer(19));

		// handle remaining mappings with a second table
		softKeyMap.put(new Integer(-5), new Integer(5));
		softKeyMap.put(new Integer(-1), new Integer(1));
		softKeyMap.put(new Integer(-2), new Integer(2));
		softKeyMap.put(new Integer(-3), new Integer(3));
		softKeyMap.put(new Integer(-4), new Integer(4));
		// Both entries use code 0, and Hashtable.put replaces the earlier value, so code 0 maps to
		// 23.
		softKeyMap.put(new Integer(0), new Integer(22));
		softKeyMap.put(new Integer(0), new Integer(23));
	}

	// sets basic callback and timing mechanisms
	public void run()
	{
		try
		{
			setupDisplay();
			painting = false;

			while (state >= 0)
			{
				if (!paused)
				{
					// request a repaint and wait for it to complete
					repaint();
					// serviceRepaints blocks until paint() has run, so each frame renders before
					// onUpdate.
					serviceRepaints();
					onUpdate();

					// sleep to throttle
					long t = System.currentTimeMillis();

					// in case system time jumps backwards
					lastFrameTime = Math.min(lastFrameTime, t);

					// Sleeps whatever is left of frameDelay after paint and update, with a minimum
					// of 1 ms. A frame that took 30 ms sleeps 53 ms.
					if (throttle)
						Thread.sleep(Math.max(1, frameDelay - (t - lastFrameTime)));

					lastFrameTime = System.currentTimeMillis();
				}
				else
				{
					// in case system time jumps backwards
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1);
				}
			}
		}
		catch (Exception e)
		{
			new StringBuffer().append("!!FATAL ERROR!! in cGame.run().").append(e);
			e.printStackTrace();
			// Ending the loop shuts the MIDlet down below.
			state = -1;
		}

		// garbage collector needs to run NOW
		System.gc();

		if (pendingUrl != null)
		{
			openUrl(pendingUrl);
			pendingUrl = null;
		}

		// quit MIDlet
		midlet.notifyDestroyed();
	}

	// updates per-frame key state and timing, then renders
	public void paint(Graphics g)
	{
		// punch out if paused, or painting is already in progress elsewhere
		if (paused || painting)
			return;

		// Blocks reentry from a repaint arriving while this frame is still rendering.
		painting = true;

		// setup per-frame key info
		pressedThisFrame = pressedMask;

		// These are keys both pressed and released since the last frame. Their release is held
		// back one frame so the press still registers: a tap on key 5 between frames sets bit 5 in
		// keyState now and clears it on the next frame.
		int tmpReleasedMask = (pressedMask & releasedMask);

		if (tmpReleasedMask != 0)
		{
			// there are buttons that weren't pressed this frame,
			// but WERE released this frame
			releasedThisFrame = (releasedMask & ~tmpReleasedMask);
			releasedMask = tmpReleasedMask;
		}
		else
		{
			releasedThisFrame = releasedMask;
			releasedMask = 0;
		}

		// build overall key state:
		// clear keys released this frame
		keyState &= (~releasedThisFrame);

		// set keys pressed this frame
		keyState |= pressedThisFrame;

		// get ready for next frame
		pressedMask = 0;

		// update timer after processing key input
		if (timer > 0)
		{
			if (timer != Integer.MAX_VALUE)
				timer -= frameDelta;

			// clear key input while timer is counting
			clearKeyStates();
		}

		// calculates delta ticks since last frame
		now = System.currentTimeMillis();
		// Clamped to 0..1000 ms so that a backwards clock step or a long stall cannot produce a
		// negative or huge update step.
		frameDelta = (int) (now - lastTick);

		if (frameDelta < 0)
			frameDelta = 0;

		if (frameDelta > 1000)
			frameDelta = 1000;

		lastTick = now;

		// total game running time (from init to destroy)
		totalTime += frameDelta;

		// total frame count (from init to destroy)
		frameCount++;

		try
		{
			// remember the graphics used for this frame
			graphics = g;

			// fetch DirectGraphics only when the graphics object changes
			if (directGraphics == null || cachedGraphics != graphics)
			{
				directGraphics = DirectUtils.getDirectGraphics(graphics);
				cachedGraphics = graphics;
			}

			onRender();
		}
		catch (Exception e)
		{
			new StringBuffer().append("!!FATAL ERROR!! in Game_paint().").append(e);
			e.printStackTrace();
			state = -1;
		}

		painting = false;
	}

	// key pressed
	public void keyPressed(int keyCode)
	{
		// translate hardware keyCode to application's key map
		byte key = getKeyMapping(keyCode);

		// set corresponding key bit
		int keyBit = (1 << key);

		// set pressed state
		pressedMask |= keyBit;

		// set down state
		downKeys |= keyBit;
	}

	// pointer released: taps in the bottom corners act as soft keys
	protected void pointerReleased(int px, int py)
	{
		// Taps in the bottom 30 rows of the 176x208 screen, within 40 px of either side, press a
		// soft key. Only a press is sent.
		if (px < 40 && py > 178)
			keyPressed(-6);
		else if (px > 136 && py > 178)
			keyPressed(-7);
	}

	// key released
	public void keyReleased(int keyCode)
	{
		// translate hardware keyCode to application's key map
		byte key = getKeyMapping(keyCode);

		// set corresponding key bit
		int keyBit = (1 << key);

		// set released state
		releasedMask |= keyBit;

		// reset down state
		downKeys &= ~keyBit;
	}

	// maps keys to a user defined state for processing
	public static void mapKey(boolean needEvent, int keyCode, int userKey)
	{
		// remove previous mapping
		Integer jMESkey = new Integer(keyCode);

		Integer oldState;
		// keyMap is consulted before softKeyMap, so a mapping made here also overrides the
		// defaults in the second table.
		if ((oldState = (Integer) keyMap.get(jMESkey)) != null)
			keyMap.remove(jMESkey);

		// store in keymap...
		keyMap.put(jMESkey, new Integer(userKey));
	}

	// function translates hardware key input to application's key map
	public static byte getKeyMapping(int keyCode)
	{
		byte mappedKey = 0;
		Integer state;
		Integer jMEKey = new Integer(keyCode);

		if (keyMap == null)
			return mappedKey;

		// if key is not mapped, state is null
		if ((state = (Integer) keyMap.get(jMEKey)) != null)
			mappedKey = state.byteValue();
		// if still not found, check the second table...
		else if ((state = (Integer) softKeyMap.get(jMEKey)) != null)
			mappedKey = state.byteValue();

		return mappedKey;
	}

	// clears all recorded input
	public static void clearKeyStates()
	{
		pressedThisFrame = 0;
		releasedThisFrame = 0;
		keyState = 0;
		downKeys = 0;
		pressedMask = 0;
		releasedMask = 0;
	}

	// returns compound key state value
	public static int getKeyState()
	{
		return keyState;
	}

	// returns the highest key state for any key that is currently down
	public static int getHighestKeyState()
	{
		// Scans bits 23 down to 0 and returns -1 when no key is held.
		for (int i = 24; --i >= 0;)
		{
			if ((keyState & (1 << i)) != 0)
				return i;
		}

		return -1;
	}

	// returns true if a key is currently pressed
	public static boolean isKeyDown(int keyState)
	{
		// The argument is a key id (a bit index), not a mask; the field is qualified because the
		// parameter shadows it.
		if ((GameCanvas.keyState & (1 << keyState)) != 0)
			return true;

		return false;
	}

	// returns id of the highest key pressed on the keyboard this frame
	public static int getHighestKeyPressed()
	{
		if (pressedThisFrame == 0)
			return -1;

		// highest key is always id of bit that is set
		for (int i = 24; --i >= 0;)
		{
			if ((pressedThisFrame & (1 << i)) != 0)
				return i;
		}

		return -1;
	}

	// returns true if a key was pressed this frame
	public static boolean isKeyPressed(int pressedThisFrame)
	{
		if ((GameCanvas.pressedThisFrame & (1 << pressedThisFrame)) != 0)
			return true;

		return false;
	}

	// integer log2 of a positive value (exponent for powers of two)
	static final int log2(int squarePowerOfTwo)
	{
		int i = 0;
		// Floor of log2: 64 gives 6, 100 gives 6, and 0 or 1 give 0.
		while ((squarePowerOfTwo >> i) > 1)
			i++;
		return i;
	}

	// returns a random number between min (inclusive) and max (exclusive)
	public static int randomInRange(int min, int max)
	{
		if (max == min)
			return max;

		int n = random.nextInt();

		if (n < 0)
			n = -n;

		// Example: randomInRange(3, 7) takes n % 4, giving 3 to 6.
		return min + (n % (max - min));
	}

	// returns a raw random integer
	public static final int nextRandom()
	{
		return random.nextInt();
	}

	// returns whether two axis-aligned boxes overlap in any way
	public static boolean boxesOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
			int bottom2)
	{
		// Edges are inclusive, so boxes that only touch count as overlapping. Through
		// rectOverlaps, (0,0,10,10) and (10,0,5,5) overlap.
		if (right1 < left2)
			return false;

		if (left1 > right2)
			return false;

		if (bottom1 < top2)
			return false;

		if (top1 > bottom2)
			return false;

		return true;
	}

	// returns whether two (x, y, w, h) specified rectangles overlap in any way
	public static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return boxesOverlap(x1, y1, x1 + w1, y1 + h1, x2, y2, x2 + w2, y2 + h2);
	}

	// returns whether a point overlaps a rectangle
	public static boolean pointInRect(int x, int y, int[] rect)
	{
		// rect holds x, y, width and height.
		return rectOverlaps(x, y, 1, 1, rect[0], rect[1], rect[2], rect[3]);
	}

	// find square root for fixed-point number
	public static int fixedSqrt(int number)
	{
		// Input and output have 8 fraction bits, with 256 as 1.0: 1024 (4.0) gives 512 (2.0).
		if (number == 0 || number == 256)
			return number;

		long xk_minus_one = number;
		long nn = 1 << 30;
		long xk = 0;

		for (; nn >= 256; nn = nn >> 1)
		{
			long t = xk + nn;

			if (xk_minus_one >= t)
			{
				xk_minus_one = xk_minus_one - t;
				xk = (t + nn);
			}

			xk_minus_one = xk_minus_one << 1;
		}

		return (int) (xk >> 12);
	}

	/**
	 * Utility functions
	 */

	public static InputStream getResource(String fragName)
	{
		// Returns null when the resource does not exist. Names should begin with '/', as loadFont
		// ensures.
		InputStream in = JMIDlet.midletInstance.getClass().getResourceAsStream(fragName);
		return in;
	}

	public static final void setDrawColor(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public static final void drawText(String text, int x, int y, int flag)
	{
		// drawString does not accept Graphics.VCENTER (2), so it is swapped for BASELINE (64).
		if ((flag & 2) != 0)
		{
			flag = (flag & ~2) | 64;
		}

		try
		{
			graphics.drawString(text, x, y, flag);
		}
		catch (Exception e)
		{
		}
	}

	static final void drawPixels(Graphics g, int[] data, int offset, int scanLength, int x, int y, int frameWidth,
			int frameHeight, boolean processAlpha, int trans)
	{
		if (trans != 0)
		{
			// swap width and height if frame dimensions also need to
			// be transformed to match size of destination rectangle
			if ((trans & 4) != 0)
			{
				int iVar = frameWidth;
				frameWidth = frameHeight;
				frameHeight = iVar;
				scanLength = frameWidth;
			}

			// rotate/flip frame to match final rendered orientation
			data = Sprite.rotatePixels(data, frameWidth, frameHeight, trans);
		}

		// draw the frame data to the backbuffer
		g.drawRGB(data, 0, scanLength, x, y, frameWidth, frameHeight, processAlpha);
	}

	private static boolean openUrl(String url)
	{
		try
		{
			return midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			new StringBuffer().append("PlatformRequest.Failed with url ").append(url).append(" with exception ")
					.append(e.getMessage());
		}

		return false;
	}

	// read a 16-bit little endian integer
	static short readShort(byte[] src, int offset)
	{
		// The sign comes from the high byte: 0xff, 0xff reads as -1.
		return (short) ((src[offset++] & 0xff) | ((src[offset] & 0xff) << 8));
	}

	private static void closeRecordStore()
	{
		if (recordStore == null)
			return;

		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			new StringBuffer().append("ERROR! Failed closing RMS: ").append(e);
		}

		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException
	{
		new StringBuffer().append(" Open recordstore : ").append(name);
		recordStore = RecordStore.openRecordStore(name, true);
	}

	public static byte[] loadRecord(String storeName)
	{
		return readRecord(storeName);
	}

	private static byte[] readRecord(String storeName)
	{
		byte[] bytes = null;

		try
		{
			openRecordStore(storeName);

			// All data lives in record 1. Reading a store that does not exist creates it empty,
			// because create is true, and returns null.
			if (recordStore.getNumRecords() > 0)
				bytes = recordStore.getRecord(1);
		}
		catch (RecordStoreException e)
		{
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
			bytes = null;
		}

		closeRecordStore();
		return bytes;
	}

	public static void saveRecord(String storeName, byte[] bytes)
	{
		// bytes must be non-null.
		int len = bytes.length;

		try
		{
			openRecordStore(storeName);

			// The first addRecord in a new store receives id 1, which is the id read back.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, bytes, 0, len);
			else
				recordStore.addRecord(bytes, 0, len);
		}
		catch (RecordStoreException e)
		{
			new StringBuffer().append("ERROR! Failed writing into RMS: ").append(e);
		}

		closeRecordStore();
	}

	// logs a named event for emulator profiling
	static void logNamedEvent(String eventName)
	{
		if (emulatorMode)
			new StringBuffer().append("EMU://BeginNamedEvent:").append(eventName);
	}

	// intentionally empty
	static void onShutdown()
	{
	}

	/**
	 * Solid rectangle filling
	 */

	public static void setFillColor(int argbFillColor)
	{
		// test to see if we need to build a new color table
		if (argbFillColor != fillColor || fillBuffer == null)
		{
			// color match test failed, build new fill color table
			fillColor = argbFillColor;

			// 4096 = 64 x 64, exactly one full tile.
			if (fillBuffer == null)
				fillBuffer = new int[4096];

			int i = 4096;

			while (--i >= 0)
				fillBuffer[i] = fillColor;
		}
	}

	public static void fillRect(Graphics graphics, int x, int y, int width, int height)
	{
		// save current clip
		int cx = graphics.getClipX(), cy = graphics.getClipY();
		int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();

		// rectX,rectY = max(x, cx)
		int rectX = (x > cx) ? x : cx;
		int rectY = (y > cy) ? y : cy;

		// rectWidth = min(x + width, cx + cw) - rectX
		int rectWidth = (x + width < cx + cw) ? (x + width) : (cx + cw);
		rectWidth -= rectX;

		// rectHeight = min(y + height, cy + ch) - rectY;
		int rectHeight = (y + height < cy + ch) ? (y + height) : (cy + ch);
		rectHeight -= rectY;

		// if clipped rectangle has positive area
		if (rectWidth > 0 && rectHeight > 0)
		{
			// Narrowing the clip to the rectangle cuts off 64x64 tiles that overhang the right or
			// bottom edge.
			graphics.setClip(rectX, rectY, rectWidth, rectHeight);

			int rectSize = rectWidth * rectHeight;

			// small rectangles can draw immediately
			if (rectSize < 4096)
			{
				drawPixels(graphics, fillBuffer, 0, rectWidth, rectX, rectY, rectWidth, rectHeight, true, 0);
			}
			else
			{
				int right = rectWidth + rectX;
				int bottom = rectHeight + rectY;

				// large rectangles blit in 64x64 chunks, cut off by the clip
				for (int bx = rectX; bx < right; bx += 64)
				{
					for (int by = rectY; by < bottom; by += 64)
					{
						drawPixels(graphics, fillBuffer, 0, 64, bx, by, 64, 64, true, 0);
					}
				}
			}

			// restore clipping
			graphics.setClip(cx, cy, cw, ch);
		}
	}

	// rounded division by 256 for fixed point values
	public static final int roundDiv256(int i)
	{
		// Halves round up: 384 (1.5) gives 2, 383 gives 1, and -384 gives -1.
		return (i + 128) >> 8;
	}

	public static byte[] readAll(InputStream is)
	{
		try
		{
			byte[] buf = new byte[1000];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int n;

			// Returns null on a read error; the stream is never closed here, so the caller must
			// close it.
			while ((n = is.read(buf)) != -1)
				baos.write(buf, 0, n);

			return baos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

}
