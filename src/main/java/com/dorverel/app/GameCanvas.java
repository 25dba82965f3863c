/*
 * Runs a sequence of pages described by sections of the parsed configuration, each showing
 * animated sprites, text lines and sounds before handing on to the section named by its "N" key.
 * setPage loads a section into shared static arrays, leavePage releases them, and run is the loop
 * thread that ticks about every 100 ms, repaints, and acts on the page type in state[0]: 1 counts
 * down a duration, 2 maps a queued key to a menu result, 3 starts a payment. A missing section
 * ends the sequence, either pausing this canvas and resuming the game or stopping the loop so the
 * application is destroyed. Keys and pointer taps reach the loop through a 16-slot ring buffer.
 */
package com.dorverel.app;

import jy.sms.SmsBilling;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.game.GameEngine;
import app.game.Sprite2;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Slot 0 holds the current page type read from key "T" (0 when none); slot 1 holds the
	 * milliseconds left on a timed page.
	 */
	private static int[] state = new int[2];
	/**
	 * Result of the last menu or payment key; setPage zeroes both slots on entering a page.
	 */
	private static int[] stateResult = new int[2];
	private static Graphics screenGraphics = null;
	
	// sprites
	private static int spriteCount;
	/**
	 * Parallel arrays indexed by sprite and sized by "AC"; X and Y are percentages of the layout
	 * area, frameIndex and frameTick track animation.
	 */
	private static Sprite2[] sprites;
	private static byte[] spriteX;
	private static byte[] spriteY;
	private static byte[] spriteAlign;
	private static int[] frameIndex;
	private static int[] frameTick;
	
	// sounds
	private static int soundCount;
	/**
	 * Paths, players and media types share an index; soundTypes entries stay null, so createPlayer
	 * relies on the file header to pick a type.
	 */
	private static String[] soundPaths;
	private static Player[] players;
	private static String[] soundTypes;
	
	// texts
	private static int textCount;
	/**
	 * Text lines: X is a percentage of screen width, Y is in pixels, and the anchor goes straight
	 * to drawString.
	 */
	private static String[] texts;
	private static byte[] textX;
	private static short[] textY;
	private static int[] textColor;
	private static byte[] textAnchor;
	
	// keys
	private static int mapCount;
	/**
	 * Pairs read from "K<i>" and "R<i>": a key mask and the result it maps to.
	 */
	private static int[] mapKeys;
	private static int[] mapValues;
	
	private static boolean initialized = false;
	private static int textScroll = 0;
	private static int scrollBase = 0;
	private static int scrollFrom = -1;
	private static int barColor = 0x9BC4E3;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static int payIndex;
	public static DefaultForm scene;
	/**
	 * Canvas to show again after a payment page; showPayment sets it and clears it again before
	 * returning.
	 */
	private static Canvas returnCanvas;
	private static String payPage;

	/**
	 * Ring buffer of pending key codes; a 0 slot means empty, so a key code of 0 can't be queued.
	 */
	private static int[] keyQueue = new int[16];
	private static int keyReadPos = 0;
	private static int keyWritePos = 0;
	private static GameCanvas self;
	private boolean running = true;
	public boolean paused = false;
	private long lastTime = 0;
	private long now = 0;
	private boolean sizeInitialized = false;
	private int bgColor = 0;
	
	public static String page;
	
	/**
	 * Set by the MOREGAME menu: 1 makes a missing next page stop the loop, 0 makes it resume the
	 * game.
	 */
	private static int menuMode;
	private static String exitPage;
	
	private static Hashtable cache;
	/**
	 * Dropping the arrays makes paint and updateSprites see a count of 0; any exception is
	 * ignored.
	 */
	private static void clearSprites() {
		try {
			for (int i = 0; i < spriteCount; ++i) {
				sprites[i] = null;
			}
			spriteCount = 0;
			sprites = null;
			spriteX = null;
			spriteY = null;
			spriteAlign = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Advances each sprite once per loop tick: the value getPaletteIndex(0, frame) returns is how
	 * many ticks that frame stays, and getModuleRef(0) is where the index wraps to 0. With a value
	 * of 3, a frame shows for three ticks, about 300 ms.
	 */
	private static void updateSprites() {
		for (int i = 0; i < spriteCount; ++i) {
			int frameTime;
			frameTime = sprites[i].getPaletteIndex(0, frameIndex[i]);
			++frameTick[i];

			if (frameTick[i] >= frameTime) {
				frameTick[i] = 0;
				++frameIndex[i];
				if (frameIndex[i] >= sprites[i].getModuleRef(0)) {
					frameIndex[i] = 0;
				}
			}
		}
	}
	
	/**
	 * Reads the "SC" count and "SND<i>" paths, then starts a player for each at once, so a page's
	 * sounds play as soon as it is set.
	 */
	private static void loadSounds(String section) {
		soundCount = JYWrapper.config.getInt(section, "SC");
		if (soundCount > 0) {
			soundPaths = new String[soundCount];
			players = new Player[soundCount];
			soundTypes = new String[soundCount];
			for (int i = 0; i < soundCount; ++i) {
				soundPaths[i] = JYWrapper.config.getStr(section, "SND" + i);
			}
		}
		
		startSounds();
	}

	private static void startSounds() {
		for (int i = 0; i < soundCount; ++i) {
			players[i] = createPlayer(soundPaths[i], soundTypes[i], 60);
		}
	}
		
	/**
	 * Returns null when sound is off or anything fails, including a file shorter than four bytes;
	 * a returned player is already started at volume level 60.
	 */
	private static Player createPlayer(String fileName, String mediaType, int volume) {
		if (!JYWrapper.soundOn) {
			return null;
		}

		Player player = null;
		try {
			InputStream is = GameEngine.getResourceStream("/" + fileName);
			byte[] buffer = GameEngine.readAllBytes(is);
			is.close();
			
			// The first four bytes pick the media type: "MThd" gives MIDI, "RIFF" gives WAV, and
			// any other header keeps the type passed in.
			StringBuffer sb = new StringBuffer();
			sb.append((char)buffer[0]);
			sb.append((char)buffer[1]);
			sb.append((char)buffer[2]);
			sb.append((char)buffer[3]);
			String flag = sb.toString();
			if (flag.equals("MThd")) {
				mediaType = "audio/midi";
			} else if (flag.equals("RIFF")) {
				mediaType = "audio/x-wav";
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			player = Manager.createPlayer(bais, mediaType);
			// realize must come before getControl, because an unrealized player offers no
			// controls.
			player.realize();
			VolumeControl vc = (VolumeControl)((Controllable) player).getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(60);
			}
			player.prefetch();
			player.start();
			bais.close();
			return player;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * When "KC" is 0 or less the arrays are not replaced, but mapKey then searches none of them.
	 */
	private static void loadKeyMap(String section) {
		mapCount = JYWrapper.config.getInt(section, "KC");
		if (mapCount > 0) {
			mapKeys = new int[mapCount];
			mapValues = new int[mapCount];
			for (int i = 0; i < mapCount; ++i) {
				mapKeys[i] = JYWrapper.config.getInt(section, "K" + i);
				mapValues[i] = JYWrapper.config.getInt(section, "R" + i);
			}
		}		
	}
	
	private static void clearKeyMap() {
		mapCount = 0;
		mapKeys = null;
		mapValues = null;		
	}
	
	/**
	 * Returns -1 for an unmapped key so callers can tell it from a valid result of 0.
	 */
	private static int mapKey(int key) {
		for (int j = 0; j < mapCount; ++j) {
			if (mapKeys[j] == key) {
				return mapValues[j];
			}
		}
		return -1;
	}
	
	/**
	 * Reads the "PC" count and keys P, PX, PY, A and C per line; PX is cast to byte, which keeps
	 * values up to 127 intact, and PY to short.
	 */
	private static void loadTexts(String section) {
		textCount = JYWrapper.config.getInt(section, "PC");
		if (textCount > 0) {
			texts = new String[textCount];
			textX = new byte[textCount];
			textY = new short[textCount];
			textAnchor = new byte[textCount];
			textColor = new int[textCount];
			for (int i = 0; i < textCount; ++i) {
				texts[i] = JYWrapper.config.getStr(section, "P" + i);
				textX[i] = (byte)JYWrapper.config.getInt(section, "PX" + i);
				textY[i] = (short)JYWrapper.config.getInt(section, "PY" + i);
				textAnchor[i] = (byte)JYWrapper.config.getInt(section, "A" + i);
				textColor[i] = JYWrapper.config.getInt(section, "C" + i);
			}
		}
	}

	private static void clearTexts() {
		textCount = 0;
		texts = null;
		textX = null;
		textY = null;
		textAnchor = null;
		textColor = null;
	}
	
	private static void loadMenuKeys(String section) {
		loadKeyMap(section);
	}
	
	/**
	 * Switches this canvas to section "PAY<index>" (index 2 gives "PAY2"), shows it and suspends
	 * the game; the payment itself happens later on the loop thread once the canvas is shown.
	 */
	public static void showPayment(Canvas canvas, int index) {
		GameCanvas.returnCanvas = canvas;
		payIndex = index;
		
		payPage = "PAY" + (payIndex);
		
		self.setPage(page = payPage);
		Display.getDisplay(JYWrapper.instance).setCurrent(self);
		self.paused = false;
		JYWrapper.instance.suspendGame();
		GameCanvas.returnCanvas = null;
	}
	
	/**
	 * Only the key map is kept; OP, ID and PT are read without storing, and the run loop reads OP
	 * and ID again from the page.
	 */
	private static void loadPaySettings(String section) {
		loadKeyMap(section);
		JYWrapper.config.getStr(section, "OP");
		JYWrapper.config.getStr(section, "ID");
		JYWrapper.config.getInt(section, "PT");
	}
	
	/**
	 * Returns 0 and leaves the position unchanged when the slot is empty; otherwise empties the
	 * slot and advances, wrapping at 16.
	 */
	private static int pollKey() {
		int key = keyQueue[keyReadPos];
		if (keyQueue[keyReadPos] != 0) {
			keyQueue[keyReadPos] = 0;
			if (++keyReadPos >= 16) {
				keyReadPos = 0;
			}
		}
		return key;
	}
	
	/**
	 * Adds the key only if the write slot is free, so with 16 keys pending a new key is dropped
	 * rather than overwriting an unread one.
	 */
	public final void keyPressed(int key) {
		if (keyQueue[keyWritePos] == 0) {
			keyQueue[keyWritePos] = key;
			if (++keyWritePos >= 16) {
				keyWritePos = 0;
			}			
		}		
	}

	protected final void pointerPressed(int x, int y) {
	}
	
	/**
	 * A release inside the 100-pixel square at the bottom-left corner queues key code -6, at the
	 * bottom-right corner -7; other taps are ignored.
	 */
	protected final void pointerReleased(int x, int y) {
		int width = getWidth();
		int height = getHeight();
		if ((x > 0 && x < 100 && y > height - 100 && y < height)) {
			this.keyPressed(-6);
		} else if (x > width - 100 && x < width && y > height - 100 && y < height) {
			this.keyPressed(-7);
		}
	}
	
	/**
	 * Stores itself as the static self used by showPayment, and takes the starting background
	 * colour from the "BEG" section.
	 */
	public GameCanvas() {
		self = this;
		setFullScreenMode(true);

		JYWrapper.screenWidth = GameEngine.getScreenWidth();
		JYWrapper.screenHeight = GameEngine.getScreenHeight();
		// The engine's screen size is replaced at once by this canvas's own size; paint repeats
		// this on its first call.
		JYWrapper.screenWidth = getWidth();
		JYWrapper.screenHeight = getHeight();
		
		GameEngine.initKeyMaps();
		
		if (cache == null) {
			cache = new Hashtable();
		}
		
		bgColor = JYWrapper.config.getHex("BEG", "BGCOLOR");
	}

	protected final void paint(Graphics g) {
		// The first Graphics seen is kept because setPage's exit branch paints with it outside
		// paint.
		if (screenGraphics == null) {
			screenGraphics = g;
		}
		if (!sizeInitialized) {
			sizeInitialized = true;
			JYWrapper.screenWidth = GameEngine.getScreenWidth();
			JYWrapper.screenHeight = GameEngine.getScreenHeight();
			JYWrapper.screenWidth = getWidth();
			JYWrapper.screenHeight = getHeight();
		}
		if (running) {
			// set background
			g.setColor(bgColor);
			g.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
			g.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
			
			// draw sprites
			if (spriteCount > 0) {
				//range between 0~100
				if (JYWrapper.screenWidth > 240) {
					// Screens wider than 240 place sprites in a centered 240-pixel column: width
					// 320 gives offset 40, and a spriteX of 50 lands at 40 + 120 = 160.
					int offset = (JYWrapper.screenWidth - 240) / 2;
					for (int i = 0; i < spriteCount; ++i) {
						sprites[i].drawFrame(g, 0, frameIndex[i], offset + (spriteX[i] * 240 / 100), JYWrapper.screenHeight * spriteY[i] / 100, spriteAlign[i]);
					}
				} else {
					for (int i = 0; i < spriteCount; ++i) {
						// Narrower screens scale X by the full width; Y is always a percentage of
						// the height, so 25 on a 320-high screen gives 80.
						sprites[i].drawFrame(g, 0, frameIndex[i], JYWrapper.screenWidth * spriteX[i] / 100, JYWrapper.screenHeight * spriteY[i] / 100, spriteAlign[i]);
					}
				}
			} else {
				// With no sprites the page is cleared to black, overriding the configured
				// background.
				g.setColor(0x0);
				g.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
				g.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
			}

			// draw texts
			int height = font.getHeight();
			int y = height + 1;
			// The notice is drawn only on the "SOF" page of a 640-wide screen, one font height
			// plus one pixel above the bottom.
			if ("SOF".equals(page) && JYWrapper.screenWidth == 640) {
				g.setColor(0xFFFFFF);
				g.setFont(font);
				g.drawString("本游戏仅支持横屏", JYWrapper.screenWidth >> 1, JYWrapper.screenHeight - y, Graphics.HCENTER | Graphics.TOP);
			}
			
			// Pages with texts are painted white over any sprites, then get bars of font height +
			// 1 at top and bottom.
			if (textCount > 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
				g.setColor(barColor);
				g.fillRect(0, 0, JYWrapper.screenWidth, y);
				g.fillRect(0, JYWrapper.screenHeight - y, JYWrapper.screenWidth, y);
			}
			
			for (int i = 0; i < textCount; ++i) {
				g.setColor(textColor[i]);
				g.setFont(font);
				y = textY[i];
				// With scrollFrom at -1 every index takes this branch, so textScroll is added to
				// no line.
				if (i >= scrollFrom) {
					if (scrollFrom == i) {
					}
				} else {
					y += textScroll;
				}
				// X is a percentage of the width: 50 on a 240-wide screen puts the anchor at 120.
				g.drawString(texts[i], textX[i] * JYWrapper.screenWidth / 100, y, textAnchor[i]);
			}
		}
	}

	/**
	 * Each pass is spaced about 100 ms apart, repaints synchronously, then acts on the page type;
	 * when running turns false or an exception escapes, the application is destroyed.
	 */
	public final void run() {
		try {
			long delta;
			long elapsed;
			int key;
			while (this.running) {
				if (this.paused) {
					Thread.sleep(100);
					continue;
				}
				
				now = System.currentTimeMillis();
				if (lastTime == 0) {
					lastTime = now;
				}
				// delta is the time since the last pass, capped at 200 ms; if only 30 ms passed
				// the thread sleeps 70 ms more, and that sleep counts toward the next pass's
				// delta.
				delta = (int)(now - lastTime);
				lastTime = now;

				if (delta > 200) {
					delta = 200;
				} else if (delta < 100) {
					Thread.sleep(100 - (int)delta);
				}
				
				this.repaint();
				this.serviceRepaints();
				elapsed = (int)delta;
				
				// A null page, as after leavePage, restarts the sequence at "BEG" through
				// goToNextPage.
				if (page == null) {
					goToNextPage();
					continue;
				}
				
				switch (state[0]) {
				case 1: // timed page
					// state[1] counts down in milliseconds, so a "D" of 1000 ends after about ten
					// passes.
					if ((state[1] -= elapsed) <= 0) {
						this.goToNextPage();
					} else {
						updateSprites();
					}					
					break;
				case 2: //menu
					boolean returned = false;
					if ((key = this.pollKey()) != 0) {
						// Keys become a mask through GameEngine, then a result through the page's
						// map; unmapped keys are consumed with no effect.
						if ((key = mapKey(GameEngine.keyToMask(key))) >= 0) {
							setResult(0, key);
							if (page.equals("SOF")) {
								// On "SOF" result 1 turns sound on and any other result off, which
								// affects players created for later pages.
								JYWrapper.soundOn = key == 1;
							} else if (page.equals("MOREGAME")) {
								if (key == 1) {
									menuMode = 1;
								} else {
									menuMode = 0;
								}
							} else if (page.equals("EXIT")) {
								if (key != 1) {
									exitPage = null;
								}
							}
							returned = true;
						}
						if (returned) {
							this.goToNextPage();
						}
					}
					
					updateSprites();
					break;
				case 3: //payment
					if (!this.isShown()) {
						break; // the page acts once shown, so that the game's resume comes after its hideNotify
					}
					// scene stays set until leavePage, so the payment call runs once per payment
					// page even though this case runs every pass.
					if (scene == null) {
						scene = new DefaultForm();
						// BaseForm.counter takes the payment index only when SmsBilling.pay
						// returns true.
						if (SmsBilling.pay(JYWrapper.config.getStr(page, "OP"), JYWrapper.config.getStr(page, "ID"), payIndex)) {
							BaseForm.counter = payIndex;
						}
					}
					// With a return canvas the display goes back to it and the page is left;
					// otherwise the sequence moves on to this page's "N".
					if (returnCanvas != null) {
						Display.getDisplay(JYWrapper.instance).setCurrent(returnCanvas);
						this.leavePage(page);
					} else {
						this.goToNextPage();
					}

					if ((key = this.pollKey()) != 0) {
						int ret = -1;
						if (scene != null) {
							ret = mapKey(GameEngine.keyToMask(key)); 
							if (ret > 0) {
								setResult(0, ret);
							}
						}
					}
					break;
				}
			}					
			
			JYWrapper.instance.destroyApp(true);
			JYWrapper.instance.notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
			JYWrapper.instance.destroyApp(true);
			JYWrapper.instance.notifyDestroyed();
		}
	}

	/**
	 * "N" is read before leavePage because leavePage nulls page; a missing "N" leaves page null,
	 * which setPage treats as the end of the sequence.
	 */
	private void goToNextPage() {
		if (page != null) {
			String next = JYWrapper.config.getStr(page, "N");
			this.leavePage(page);
			page = next;
			bgColor = JYWrapper.config.getHex(page, "BGCOLOR");
		} else {
			page = "BEG";
		}
		this.setPage(page);		
	}
	
	public final int setPage(String section) {
		// Type 0 makes the run loop do nothing, and it stays 0 when the section is missing.
		state[0] = 0;
		
		if (section != null && JYWrapper.config.sections.get(section) != null) {
			if (stateResult != null) {
				for (int i = 0; i < 2; ++i) {
					stateResult[i] = 0;
				}
			}
			
			state[0] = JYWrapper.config.getInt(section, "T");
			try {
				// Failures while loading sprites are ignored and loading goes on with texts and
				// sounds.
				if ((spriteCount = JYWrapper.config.getInt(section, "AC")) > 0) {
					sprites = new Sprite2[spriteCount];
					spriteX = new byte[spriteCount];
					spriteY = new byte[spriteCount];
					spriteAlign = new byte[spriteCount];
		
					frameIndex = new int[spriteCount];
					frameTick = new int[spriteCount];
					for (int i = 0; i < spriteCount; ++i) {
						sprites[i] = new Sprite2();
						Sprite2 sprite = sprites[i];
						String path = JYWrapper.config.getStr(section, "S" + i);
						InputStream is = GameEngine.getResourceStream("/" + path);
						JYWrapper.config.getStr("CNF", "USEBOS");
						sprite.load(GameEngine.readAllBytes(is), 0);
						// With "CACH" nonzero the sprite's images are built once and its raw data
						// released.
						if (JYWrapper.config.getInt("CNF", "CACH") != 0) {
							sprite.buildPaletteImages(0, 0, -1, -1);
							sprite.releaseData();
						}
						spriteX[i] = (byte)JYWrapper.config.getInt(section, "AX" + i);
						spriteY[i] = (byte)JYWrapper.config.getInt(section, "AY" + i);
						spriteAlign[i] = (byte)JYWrapper.config.getInt(section, "AA" + i);
					}
				}
			} catch (Exception e) {
			}
			
			this.loadTexts(section);
			this.loadSounds(section);
			// Each page type reads its extras: "D" for a timed page, the key map for menu and
			// payment pages.
			switch (state[0]) {
			case 1:
				state[1] = JYWrapper.config.getInt(section, "D");
				break;
			case 2:
				this.loadMenuKeys(section);
				break;
			case 3:
				this.loadPaySettings(section);
				break;
			default:
				break;
			}

			return 0;
		}
		
		//exit
		switch (menuMode) {
		case 0:
			self.paused = true;
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
			// With a pending return canvas the page is also left and the canvas cleared.
			if (returnCanvas != null) {
				self.paused = true;
				self.leavePage(page);
				returnCanvas = null;
				page = null;
				this.repaint();
				this.serviceRepaints();
			}
			// on the display's thread, after the hideNotify the game was sent when this page showed
			Display.getDisplay(JYWrapper.instance).callSerially(new Runnable() {
				public void run() {
					JYWrapper.instance.resumeGame();
				}
			});
			self.repaint();
			self.serviceRepaints();
			break;
		case 1:
			this.running = false;
			break;
		}
		return 0;
	}
	
	/**
	 * Frees what the page type loaded, then always clears page, sprites, texts and players; each
	 * player steps from started to prefetched to realized through stop, deallocate and close, with
	 * errors reported per player.
	 */
	private int leavePage(String section) {
		switch (state[0]) {
		case 1:
			this.clearTexts();
			this.clearSprites();
			break;
		case 2:
			this.clearKeyMap();
			break;
		case 3:
			this.clearKeyMap();
			payPage = null;
			scene = null;
			break;
		default:
			break;
		}

		page = null;
		this.clearSprites();
		this.clearTexts();
		
		for (int i = 0; i < soundCount; ++i) {
			try {
				if (players[i] != null) {
					if (players[i].getState() == Player.STARTED) {
						players[i].stop();
					}
					if (players[i].getState() == Player.PREFETCHED) {
						players[i].deallocate();
					}
					if (players[i].getState() == Player.REALIZED) {
						players[i].close();
					}
					
					players[i] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		players = null;
		soundCount = 0;
		soundPaths = null;
		
		return 0;
	}

	/**
	 * Writes slot 0 whatever index is passed, recreating the array if it is null.
	 */
	private static void setResult(int index, int value) {
		if (stateResult == null) {
			stateResult = new int[2];
		}
		stateResult[0] = value;
	}
	
	public final void hideNotify() {
	}

	/**
	 * Showing the canvas unpauses the loop, including after the exit branch paused it.
	 */
	public final void showNotify() {
		this.paused = false;
	}
}
