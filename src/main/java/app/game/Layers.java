/*
 * Records per-name timing samples between beginSample and endSample calls. It paints an overlay
 * showing either an FPS and memory bar or a paged table of those samples, plus a short cheat
 * message. Key codes passed to handleCheatKey advance matchers in cheatTable, and a completed
 * sequence pages the table, clears samples, toggles a mode or forwards its id to the listener. All
 * state is static and shared, and init must run before sampling, painting the table or paging,
 * because the collections start null.
 */
package app.game;

import com.dorverel.app.GameContext;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Layers {

	
	/**
	 * Maps a sample name to its Integer position; indexFor grows this, samples and sampleNames
	 * together, so one index reaches both the array and its name.
	 */
	private static Hashtable indexByName;
	// Each sample: [0] units, [1] start time, [2] end time, [3] accumulated time, [4] max accumulated time
	private static Vector samples;
	private static Vector sampleNames;
	
	/**
	 * Page p of the table shows samples from p * linesPerPage up to the next linesPerPage entries.
	 */
	private static int pageIndex = 0;
	private static int linesPerPage = 10;
	private static Font overlayFont;
	private static boolean profilingEnabled = false;
	private static boolean fpsEnabled = false;

	// Each row: cheat id, next position to match, then the key sequence
	private static final int[][] cheatTable = {
			{1,2,65536,131072,128,128,64,131072},
			{2,2,65536,131072,8192,8192,64,131072},
			{3,2,65536,131072,64,64,64,131072},
			{4,2,65536,131072,65536,65536,64,131072},
			{5,2,65536,131072,32768,8192,512,128,131072},
			{6,2,65536,131072,65536,131072,128,32768,131072},
			{7,2,65536,131072,65536,65536,128,131072},
			{10,2,65536,131072,128,512,8192,32768,131072},
			{11,2,65536,131072,128,32768,128,32768,131072},
			{12,2,65536,131072,128,32768,256,32768,131072},
			{13,2,65536,131072,128,32768,512,32768,131072},
			{25,2,65536,131072,512,32768,128,32768,131072},
			{26,2,65536,131072,512,32768,256,32768,131072},
			{27,2,65536,131072,512,32768,512,32768,131072},
			{28,2,65536,131072,512,32768,1024,32768,131072},
			{29,2,65536,131072,512,32768,2048,32768,131072},
	};
	/**
	 * Drawn centred by paint until cheatMessageTimer reaches 1000.
	 */
	private static String cheatMessage = null;
	private static int cheatMessageTimer = 0;

	private static CheatListener cheatListener;

	public static final void setCheatListener(CheatListener cheatListener) {
		Layers.cheatListener = cheatListener;
	}

	public static boolean cheatToggle;
	
	/**
	 * Appends a zeroed five-slot array and the name on first use of a name; e.g. on empty
	 * collections "draw" gets 0, and the next new name gets 1.
	 */
	private static int indexFor(final String name) {
		
		Object temp;
		int result;
		
		if ((temp = indexByName.get(name)) == null) {
			result = samples.size();
			samples.addElement(new long[5]);
			sampleNames.addElement(name);
			indexByName.put(name, new Integer(result));
		}
		else {
			result = ((Integer)temp).intValue();
		}
		
		return result;
		
	}
	
	/**
	 * height is not used; each collection starts with room for 50 entries and grows by one.
	 */
	public static final void init(int height) {
		samples = new Vector(50, 1);
		sampleNames = new Vector(50, 1);
		indexByName = new Hashtable(50);
		linesPerPage = 10;
	}
	
	/**
	 * indexByName.size() equals samples.size() because indexFor adds to both; slots 0 to 3 are
	 * cleared, and the max in slot 4 only when resetMax is set.
	 */
	public static final void resetSamples(final boolean resetMax) {
		
		for (int i = indexByName.size() - 1; i >= 0; --i) {
			final long sample[] = (long[]) samples.elementAt(i);
			
			for (int ii = 0; ii <= 3; ++ii) {
				sample[ii] = 0;
			}
			
			if (resetMax) {
				sample[4] = 0;
			}
			
		}
		
	}

	/**
	 * While profiling is off nothing is recorded and no names are registered.
	 */
	public static final void beginSample(final String name) {
		
		if (!profilingEnabled) {
			return;
		}
		
		final long now = System.currentTimeMillis();
		final int index = indexFor(name);
		final long sample[] = (long[]) samples.elementAt(index);
		sample[1] = now;
		
	}
	
	/**
	 * Adds the span since the last start for this name; e.g. a start at 1000 and an end at 1016
	 * add 16 ms, and units goes to the count.
	 */
	public static final void endSample(final String name, final int units) {
		
		if (!profilingEnabled) {
			return;
		}
		
		final long now = System.currentTimeMillis();
		final int index = indexFor(name);
		final long sample[] = (long[]) samples.elementAt(index);
		sample[2] = now;
		sample[3] += sample[2] - sample[1];
		sample[0] += units;
		
	}
	
	public static final void paint(final Graphics graphics, final int x, final int y, final int width) {

		if (cheatMessage != null) {
			graphics.setColor(0xFF);
			graphics.drawString(cheatMessage, GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
			// Grows by the engine's elapsedMillis on each paint, so the message lasts about one
			// second of painting.
			cheatMessageTimer += GameEngine.elapsedMillis;

			if (cheatMessageTimer >= 1000) {
				cheatMessage = null;
				cheatMessageTimer = 0;
			}
		}

		// Returning here means FPS mode hides the profiling table even when both are on.
		if (fpsEnabled) {
			if (overlayFont == null) {
				overlayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);
			}

			graphics.setFont(overlayFont);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, width, 12);
			graphics.setColor(0);
			if (GameEngine.frameDelta != 0) {
				// Rate is 1000 / frameDelta, e.g. 40 gives 25; memory is in KB by shifting right
				// 10.
				String fps = new StringBuffer().append("FPS:")
						.append(1000 / GameEngine.frameDelta).append(" ")
						.append("TotalM:")
						.append(Runtime.getRuntime().totalMemory() >> 10)
						.append(" FreeM:")
						.append(Runtime.getRuntime().freeMemory() >> 10)
						.toString();
				graphics.drawString(fps, 0, -3, 0);
			}
			return;
		}

		if (!profilingEnabled) {
			return;
		}

		long time = 0;
		int lineNum = 1;
		int sampleCount = samples.size();
		int initialIdx = pageIndex * linesPerPage;
		
		if (overlayFont == null) {
			overlayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		
		graphics.setFont(overlayFont);
		graphics.setColor(0xffffff);
		// Covers a header line plus one 12-pixel row per table line.
		graphics.fillRect(0, 0, width, (1 + linesPerPage) * 12);
		
		graphics.setColor(0);
		
		if (GameEngine.elapsedMillis != 0 && 0 != GameEngine.frameDelta) {
			StringBuffer sb = new StringBuffer();

			sb.append(1000 / GameEngine.frameDelta)
					.append(" ")
					.append(1000 / GameEngine.elapsedMillis)
					.append(" ")
					.append("*#0#,*7,*9").append(" t:")
					.append(Runtime.getRuntime().totalMemory() >> 10)
					.append(" f:").append(Runtime.getRuntime().freeMemory() >> 10);
			graphics.drawString(sb.toString(), 0, -3, 0);
		}
		
		// Raises each max to the current accumulated time before drawing, so the max column holds
		// the largest total seen at paint time.
		for (int i = samples.size() - 1; i >= 0; --i) {
			final long[] sample = (long[]) samples.elementAt(i);
			final long prevMax = sample[4];
			final long time2 = sample[3];
			
			if (time2 > prevMax) {
				sample[4] = time2;
			}
		}
		
		// Draw table
		for (int i = 0; i < linesPerPage; ++i) {
			final int idx = i + initialIdx;
			
			if (idx >= sampleCount) {
				break;
			}
			
			final long[] sample = (long[]) samples.elementAt(idx);
			final String sampleName = (String) sampleNames.elementAt(idx);
			
			StringBuffer sb;
			
			sb = new StringBuffer();
			
			sb.append(sampleName);
			sb.append(" ");
			sb.append(sample[0]);
			sb.append(" ");
			sb.append(sample[3]);
			sb.append(" ");
			sb.append(sample[4]);
			
			// Rows start 12 pixels below the header, shifted up 3 like the header text.
			graphics.drawString(sb.toString(), 0, 0 + lineNum * 12 - 3, Graphics.TOP | Graphics.LEFT);
			++lineNum;
		}
		
	}

	public static void handleCheatKey(final int keyCode) {

		// Slot 1 of each row is its match position, starting at 2. A matching key moves it on; any
		// other key resets it to 2 without rechecking that key. Every row sees every key, so
		// sequences sharing a prefix advance together.
		for (int i = cheatTable.length - 1; i >= 0; --i) {
			int cI = cheatTable[i][1];
			if (cI < cheatTable[i].length)
				if (cheatTable[i][cI] != keyCode) {
					cheatTable[i][1] = 2;
				}
				else {
					cheatTable[i][1] += 1;
				}

			cI = cheatTable[i][1];
			if (cI >= cheatTable[i].length) {
				switch (cheatTable[i][0]) {
					case 1: {
						
						if (--pageIndex < 0) {
							// Wraps to the last page; e.g. 25 samples at 10 per page gives page 2.
							pageIndex = sampleNames.size() / linesPerPage;
						}
						
					}
					break;
					
					case 2: {
						
						// E.g. 25 samples on page 2: moving to 3 gives 30 >= 25, so it wraps to 0.
						if ((++pageIndex) * linesPerPage >= sampleNames.size()) {
							pageIndex = 0;
						}
						
					}
					break;
					
					case 3: {
						// Clear samples
						Layers.resetSamples(true);
					}
					break;
										
					case 4: {

						profilingEnabled = !profilingEnabled;

					}
					break;

					case 5: {

						GameContext.hero.setAutoFight(true);

					}
					break;

					case 6: {
						GameContext.toggleDevMode();
					}
					break;
					case 7: {
						fpsEnabled = !fpsEnabled;
					}
					break;

					case 25: {
						cheatToggle = !cheatToggle;
					}
					break;

					// Ids without a case go to the listener, and the message shows only when a
					// listener is set.
					default: {
						if (cheatListener != null) {
							cheatListener.onCheat(cheatTable[i][0]);
							cheatMessage = new StringBuffer()
									.append("Cheat [").append(cheatTable[i][0]).append("] Enabled!")
									.toString();
							cheatMessageTimer = 0;
						}
					}
					break;
					
				}

				// Restarts the row so the same sequence can fire again.
				cI = cheatTable[i][1] = 2;
			}
		}
	}

}
