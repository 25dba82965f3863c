package com.dorverel.app;

import java.util.Hashtable;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

/**
 * Dialog/speech actor that displays text with an optional sprite,
 * shown and dismissed via the {@link ViewPool} navigation stack.
 */
final class Actor extends GameObject {

	/** Popup configuration data (box position, size, colours, etc.). */
	static int[][] popData;
	/** Talker table: each row holds a sprite ID and a cell index. */
	private static int[][] talkerData;

	/** Reference to the primary actor. */
	public static Actor primary;
	/** Reference to the secondary actor. */
	public static Actor secondary;
	/** Reference to the tertiary actor. */
	public static Actor tertiary;
	/** Reference to the quaternary actor. */
	public static Actor quaternary;

	/** Display text box for showing this actor's dialog. */
	private TextBox display;

	/** Whether dismissing this actor also marks it as finished. */
	private boolean repeat;

	/** Last tick timestamp in milliseconds. */
	private long lastTickMillis = 0L;

	/** Interval in milliseconds before a simple display is marked finished. */
	private long intervalMillis = 500L;

	/** Bubble indicator sprite drawn beside the dialog box. */
	private Sprite2 bubble;

	/**
	 * Loads popup configuration data from the config reader (once).
	 * Each value row contains box position, size, and colour parameters.
	 */
	static void loadPopData() {
		// The POP section is removed after parsing, so a second call could not rebuild the table.
		// This guard keeps the first result.
		if (popData != null) {
			return;
		}
		ConfigReader cfg = ConfigReader.getInstance();
		Hashtable popSection = cfg.getSection("POP");
		int count = popSection.size();
		popData = new int[count][];
		for (int i = 0; i < count; i++) {
			// Rows are read by the keys "0" to count-1, so the section's keys must run
			// contiguously from 0.
			String val = (String) popSection.get(String.valueOf(i));
			int[] parsed = ConfigReader.splitToInts(val, 0, ",", 0);
			popData[i] = new int[parsed.length];
			System.arraycopy(parsed, 0, popData[i], 0, parsed.length);
		}
		// Dropping the section makes this loader one-shot; the null guard above depends on popData
		// staying set.
		cfg.removeSection("POP");
	}

	/**
	 * Loads talker sprite cell mapping data from the config reader (once).
	 */
	static void loadTalkerData() {
		if (talkerData != null) {
			return;
		}
		ConfigReader cfg = ConfigReader.getInstance();
		Hashtable talkerSection = cfg.getSection("TALKER");
		talkerData = new int[talkerSection.size()][];
		for (int i = 0; i < talkerSection.size(); i++) {
			talkerData[i] = new int[2];
			// Each TALKER row needs at least two comma-separated integers: sprite ID, then cell.
			// Otherwise parseInt or the array access throws.
			String[] parts = ConfigReader.split((String) talkerSection.get(String.valueOf(i)), 0, ",");
			talkerData[i][0] = Integer.parseInt(parts[0]);
			talkerData[i][1] = Integer.parseInt(parts[1]);
		}
		cfg.removeSection("TALKER");
	}

	/**
	 * Checks whether any actor is currently showing dialog.
	 *
	 * @return true if the primary or secondary actor is not finished and has
	 *         flag 2 set, or the tertiary actor is not finished
	 */
	public static boolean anyActive() {
		// Flag 4 marks an actor finished and flag 2 marks it showing. The tertiary slot counts as
		// active while unfinished even without flag 2, and the quaternary slot is never checked.
		if (Actor.primary != null && !Actor.primary.hasFlag(4) && Actor.primary.hasFlag(2)) return true;
		if (Actor.secondary != null && !Actor.secondary.hasFlag(4) && Actor.secondary.hasFlag(2)) return true;
		return Actor.tertiary != null && !Actor.tertiary.hasFlag(4);
	}

	/**
	 * Paints all non-null actors in the primary, secondary, and tertiary
	 * slots.
	 */
	public static void tickAll() {
		// This only paints. The timer in tick() is not advanced here.
		if (Actor.primary != null) Actor.primary.paint();
		if (Actor.secondary != null) Actor.secondary.paint();
		if (Actor.tertiary != null) Actor.tertiary.paint();
	}

	/** Set the actor's displayed text */
	public final void showText(String text, int autoAdvance) {
		String prefix = this.equals(Actor.primary) ? " mc:" : " other:";
		new StringBuffer().append(prefix).append(text);
		// The box is created with the layout from data.values 4 to 8 only the first time;
		// afterwards only the text changes. This needs data set by setup or setupSimple first.
		if (this.display == null) {
			this.display = TextBox.create(text, this.data.values[5],
				this.data.values[6], this.data.values[7], this.data.values[4],
				1, this.data.values[8], 3);
		} else {
			this.display.setText(text);
		}
	}

	/** Load dialog/popup data and set up the actor with text and sprite */
	public final void setup(int actorType, int popDataIndex, int stringIndex,
			int talkerIndex, boolean repeat) {
		boolean hasSprite;
		int rows;
		int rowSpacing; int borderWidth; int borderHeight;
		this.data = ActorData.obtain();
		// popDataIndex must be a row loaded by loadPopData. setValues copies the row, so this
		// actor's values can change without touching the shared table.
		this.data.setValues(Actor.popData[popDataIndex]);
		this.type = actorType;
		rowSpacing = this.data.values[5];
		borderWidth = this.data.values[6];
		borderHeight = this.data.values[7];
		// The default is 20 rows; style 2 limits the box to 3.
		rows = 20;
		int yOffset = this.data.values[4];
		int borderStyle = this.data.values[8];
		if (this.data.values[0] == 2) {
			rows = 3;
		}
		// Set up the talker sprite
		hasSprite = false;
		// An out-of-range talkerIndex such as -1 means no sprite. getSprite never loads, so the
		// talker sprite must already be loaded or it is treated as missing.
		if (talkerIndex >= 0 && talkerIndex < Actor.talkerData.length) {
			Sprite spr = SpriteManager.getSprite(Actor.talkerData[talkerIndex][0]);
			if (spr == null) {
				if (this.sprite != null) {
					this.sprite = null;
				}
				hasSprite = false;
			} else {
				this.setImage(spr);
				this.cellY = Actor.talkerData[talkerIndex][1];
				hasSprite = true;
			}
		} else {
			if (this.sprite != null) {
				this.sprite = null;
			}
			hasSprite = false;
		}
		// Adjust right margin when no sprite is present
		if (!hasSprite && (this.data.values[0] == 0 || this.data.values[0] == 1)) {
			borderHeight = GameCanvas.screenWidth - this.data.values[5];
		}
		// Create or update the text box
		String prefix = this.equals(Actor.primary) ? " mc:" : " other:";
		new StringBuffer().append(prefix).append(SpriteManager.getText(stringIndex));
		if (this.display == null) {
			this.display = TextBox.create(SpriteManager.getText(stringIndex), rowSpacing,
				borderWidth, borderHeight, yOffset, 1, borderStyle, rows);
		} else {
			// The layout is reapplied on reuse so a previous setup's size and rows do not carry
			// over.
			this.display.setLayout(rowSpacing, borderWidth, borderHeight, yOffset, 1, borderStyle, rows);
			this.display.setText(SpriteManager.getText(stringIndex));
		}
		// A yOffset of -1 centres the box vertically. Subtraction binds tighter than >>, so with a
		// height of 41 the offset is (208 - 41) >> 1 = 83, and rows become 6.
		if (yOffset == -1) {
			int height = this.display.getTextHeight() + 1;
			this.display.setLayout(rowSpacing, 208 - height >> 1,
				borderHeight, height, 1, borderStyle, 6);
		}
		// The text starts hidden so endFrame can reveal it step by step.
		this.display.hideAll();

		this.repeat = repeat;
		// All other flags are cleared: flag 2 (showing) is set and flag 4 (finished) is reset.
		this.flags = 0;
		this.setFlag(2, true);
		this.setFlag(4, false);
	}

	/** Simplified setup: show text immediately with a simple text box on a fixed timer */
	public final void setupSimple(int popDataIndex, int stringIndex, int tickInterval) {
		// The display finishes once intervalMillis has passed from now. The sprite and repeat left
		// by an earlier setup are not touched.
		this.intervalMillis = tickInterval;
		this.lastTickMillis = GameCanvas.now;
		this.data = ActorData.obtain();
		this.data.setValues(Actor.popData[popDataIndex]);
		int rows = 3;
		String prefix = this.equals(Actor.primary) ? " mc:" : " other:";
		new StringBuffer().append(prefix).append(SpriteManager.getText(stringIndex));
		if (this.display == null) {
			this.display = TextBox.create(SpriteManager.getText(stringIndex),
				this.data.values[5], this.data.values[6],
				this.data.values[7], this.data.values[4],
				1, this.data.values[8], rows);
		} else {
			this.display.setLayout(this.data.values[5], this.data.values[6],
				this.data.values[7], this.data.values[4],
				1, this.data.values[8], rows);
			this.display.setText(SpriteManager.getText(stringIndex));
		}
		this.flags = 0;
		this.setFlag(2, true);
	}

	/** Tick updates for simple display: waits for interval, then marks for auto-clear */
	public final void tick() {
		if (this.hasFlag(4)) {
			return;
		}
		// For example, starting at 1000 with an interval of 500, the actor finishes at the first
		// tick where now >= 1500.
		boolean tickReady = GameCanvas.now - this.lastTickMillis >= this.intervalMillis;
		if (tickReady) {
			this.setFlag(4, true);
			// The redraw is forced so the finished box is cleared from the screen.
			GameScreen.forceRedraw = true;
		}
	}

	/** Draw the dialog box, sprite, and text. */
	public final void paint() {
		// Finished actors and actors not showing draw nothing.
		if (this.hasFlag(4)) {
			return;
		}
		if (!this.hasFlag(2)) {
			return;
		}
		if (!this.hasFlag(2)) {
			this.endFrame();
		}
		// Draw the bordered dialog background
		int textHeight = this.data.values[4];
		int boxY = this.data.values[2];
		// This centring matches setup but adds 10 of padding. Text 30 high gives a box of 40 at y
		// (208 - 40) >> 1 = 84.
		if (textHeight == -1) {
			textHeight = this.display.getTextHeight() + 10;
			boxY = 208 - textHeight >> 1;
		}
		CutsceneManager.drawBorderedBox(this.data.values[1], boxY,
			this.data.values[3], textHeight, 0);
		// Draw the talker sprite
		if (this.sprite != null) {
			this.hasFlag(2);
			this.sprite.image.setMode(0);
			int spriteCell = this.cellY;
			int spriteX = GameCanvas.roundDiv256(this.posX);
			int spriteY = GameCanvas.roundDiv256(this.posY);
			// A sprite drawing failure is printed and swallowed so the dialog text still paints.
			try {
				if (this.sprite.image != null) {
					this.sprite.image.drawModules(GameCanvas.graphics,
						spriteCell, spriteX, spriteY, 0, 0, 0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (this.hasFlag(2)) {
			// Text is painted after the box and sprite so it appears on top.
			this.endFrame();
			// Dialog box layout and bubble indicator
			int boxStartX = this.data.values[1];
			int boxStartY = this.data.values[2];
			int boxWidth = this.data.values[3];
			int boxHeight = this.data.values[4];
			if (boxHeight == -1) {
				boxHeight = this.display.getTextHeight() + 10;
				boxStartY = 208 - boxHeight >> 1;
			}
			int style = this.data.values[0];
			if (style == 2 || style == 4 ||
				style == 0 || style == 1) {
				// The bubble is built on its first paint and only positioned and updated from the
				// next paint on. Sprite 41 must already be loaded, or the bubble stays without an
				// image.
				if (this.bubble == null) {
					this.bubble = new Sprite2();
					Sprite bubbleSprite = SpriteManager.getSprite(41);
					if (bubbleSprite != null) {
						this.bubble.setImage(bubbleSprite);
						this.bubble.setFrame(14);
					}
				} else {
					if (style == 1) {
						// Style 1: bubble at a fixed x position below the box
						this.bubble.setPosition(176, boxStartY + boxHeight);
					} else {
						// Other styles: bubble at the bottom-right corner of the box
						this.bubble.setPosition(boxStartX + boxWidth, boxStartY + boxHeight);
					}
					this.bubble.setDelta(GameCanvas.frameDelta);
					this.bubble.update();
				}
			}
		}
	}

	/** Advance text rendering one step (typewriter), helper for paint() */
	private void endFrame() {
		// The scroll step runs before painting so each frame shows the newly revealed text. The
		// font size is set here each time because setFontSize is static and shared between boxes.
		this.display.updateScroll();
		TextBox.setFontSize(0);
		this.display.paint();
	}

	/** Handle input: on key press, advance or dismiss the dialog. Returns false when key 18 or 19 is pressed. */
	public final boolean accept(ViewPool screen) {
		// Keys 11 and 5 act in two steps. The first press reveals all remaining text, and a press
		// while fully shown dismisses. Styles 0 and 1 are marked finished only when repeat is set;
		// styles 2 and 4 always are. Other styles ignore these keys.
		if (GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5)) {
			if (this.data.values[0] == 0) {
				if (!(display.isFullyShown() ? false : true)) {
					ViewPool.popScreen(this);
					this.setFlag(2, false);
					if (this.repeat) {
						this.setFlag(4, true);
					}
				} else {
					this.display.showAll();
				}
			} else if (this.data.values[0] == 1) {
				if (!(display.isFullyShown() ? false : true)) {
					ViewPool.popScreen(this);
					this.setFlag(2, false);
					if (this.repeat) {
						this.setFlag(4, true);
					}
				} else {
					this.display.showAll();
				}
			} else if (this.data.values[0] == 2) {
				if (!(display.isFullyShown() ? false : true)) {
					this.setFlag(2, false);
					ViewPool.popScreen(this);
					this.setFlag(4, true);
				} else {
					this.display.showAll();
				}
			} else if (this.data.values[0] == 4) {
				if (!(display.isFullyShown() ? false : true)) {
					this.setFlag(2, false);
					ViewPool.popScreen(this);
					this.setFlag(4, true);
				} else {
					this.display.showAll();
				}
			}
		}
		// This is checked on every call, including the one that just dismissed the dialog.
		return !GameCanvas.isKeyPressed(18) && !GameCanvas.isKeyPressed(19);
	}
}
