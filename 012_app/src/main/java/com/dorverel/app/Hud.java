/*
 * Draws the in-game overlay each frame: a top status bar with level digits and a progress gauge, a
 * six-slot skill and item bar with cooldown covers and ready flashes, a minimap, a scrolling
 * ticker, a timed message with a red bar, a blinking red border and a skill-point hint. initHud
 * measures frames from the shared image set once and places the slots through ItemList. paintHud
 * then reads those positions and the per-slot data from GameEngine on every frame. Layout and
 * timer state is mostly static, so it is shared by all instances and kept between shows.
 */
package com.dorverel.app;

import core.GameCanvas;
import core.Image;
import core.ItemSprite;
import core.Profiler;
import core.ScreenInfo;

public final class Hud extends GameScreen {
	/**
	 * Set by the first initHud call. Later calls only rebind imageSet, so the layout is measured
	 * once per process.
	 */
	private static boolean initialized;
	private static int frameWidth;
	private static int hudHeight;
	private static int hudTop;
	public static int leftIconWidth;
	public static int leftIconWidthDefault;
	public static int centerIconWidth;
	private static int slotRowWidth;
	private static int slotBoxHeight;
	private static int slotStartX;
	private static int slotY;
	private static int slotWidth;
	private static int slotHeight;
	private static int hudIconHeight;
	private static int slotGap;
	public static int leftIconDrawWidth;
	public static int rightIconWidth;
	public static int centerIconDrawWidth;
	public static boolean showBorder;
	private Image imageSet;
	/**
	 * An empty string means no message. paintHud empties it when messageTimer runs out.
	 */
	private static String message;
	/**
	 * The red bar's fill in pixels out of an 88 px track, set by showMessage. A value of zero or
	 * less switches the message to blink mode.
	 */
	private static int messageBarWidth;
	public static boolean messageFlash;
	private static int messageTimer;
	/**
	 * The blink budget used when there is no bar. Each visible blink frame spends one unit.
	 */
	private static int messageBlink;
	private static int hintTimer;
	/**
	 * Cycles through 0 to 9. The hint text shows on frames 0 to 4, so it blinks with a 10-frame
	 * period.
	 */
	private byte hintFrame;
	private static int scrollX;
	private static int scrollPadA;
	private static int scrollWidth;
	private static int scrollPadB;
	/**
	 * Moves 2 px left on each paint. The current ticker line is drawn at scrollWidth +
	 * scrollOffset.
	 */
	private static int scrollOffset;
	private static String[] scrollLines;
	private static int scrollIndex;
	private static String[] emptyScroll;
	/**
	 * Per-slot flags for the ready flash. Each flag is set once its flash sequence has finished.
	 */
	private static boolean[] slotFlashDone;
	private static int[] slotFlashCount;
	private static int minimapX;
	private static int minimapY;
	private static int minimapWidth;
	private static int minimapHeight;
	private static int minimapPadX;
	private static int mapExtent;
	public static boolean targetLocked;
	public static int targetX;
	public static int targetY;
	
	public Hud() {
		super();
		this.imageSet = null;
		this.hintFrame = 0;
	}
	
	public final void initHud() {
		// Layout already exists. Only a new instance needs its imageSet taken from the shared
		// image.
		if (Hud.initialized) {
			if (this.imageSet == null && GameScreen.sharedImage != null) {
				this.imageSet = GameScreen.sharedImage.getImage();
			}
			return;
		}
		Hud.initialized = true;
		// Loads image set 4 into the shared slot on first use, so every instance draws from the
		// same frames.
		if (GameScreen.sharedImage == null) {
			this.setSharedImage(ImageLoader.load(4));
		}
		this.imageSet = GameScreen.sharedImage.getImage();
		Hud.frameWidth = this.imageSet.getFrameWidth(100);
		final int[] bounds = new int[4];
		this.imageSet.getFrameBounds(bounds, 100, 0, 0, 0);
		// A frame whose top lies above the anchor is clamped to 0, so hudHeight counts only the
		// part below the anchor.
		if (bounds[1] < 0) {
			bounds[1] = 0;
		}
		Hud.hudHeight = bounds[3] - bounds[1];
		Hud.hudTop = GameCanvas.getScreenHeight() - Hud.hudHeight;
		this.imageSet.getFrameWidth(105);
		Hud.hudIconHeight = this.imageSet.getFrameHeight(105);
		Hud.slotWidth = this.imageSet.getFrameWidth(136);
		Hud.slotHeight = this.imageSet.getFrameHeight(136);
		Hud.slotGap = 10;
		// Six slots with a gap before each slot and one after the last. With slotWidth 36 and a
		// gap of 10 this gives (36+10)*6+10 = 286 px.
		Hud.slotRowWidth = (Hud.slotWidth + Hud.slotGap) * 6 + Hud.slotGap;
		Hud.slotBoxHeight = Hud.slotHeight;
		// Shift binds looser than minus, so this is (screenWidth - rowWidth)/2. For example, a 320
		// px screen gives 17.
		Hud.slotStartX = GameCanvas.getScreenWidth() - Hud.slotRowWidth >> 1;
		Hud.slotY = Hud.hudTop - Hud.slotBoxHeight + 2;
		for (int slot = 0; slot < 6; ++slot) {
			// Slot i starts at slotStartX + i*(slotWidth+gap). paintHud reads these positions back
			// through getSlotPositions.
			ItemList.setSlotPosition(slot, Hud.slotStartX + slot * (Hud.slotWidth + Hud.slotGap), Hud.slotY);
		}
		this.imageSet.getFrameHeight(101);
		this.imageSet.getFrameHeight(102);
		this.imageSet.getFrameHeight(103);
		// The draw widths are the clip widths paintHud uses for the icon strips. Only the left one
		// is seeded here.
		Hud.leftIconDrawWidth = (Hud.leftIconWidth = this.imageSet.getFrameWidth(101));
		Hud.rightIconWidth = (Hud.leftIconWidthDefault = this.imageSet.getFrameWidth(102));
		Hud.centerIconWidth = this.imageSet.getFrameWidth(103);
		Hud.minimapHeight = (Hud.minimapWidth = 40);
		Hud.minimapPadX = 0;
		Hud.mapExtent = GameEngine.getMapHeight();
		// Right-aligned with a 2 px margin. The 40x40 box is also the scale target for
		// drawMinimap.
		Hud.minimapX = GameCanvas.getScreenWidth() - Hud.minimapWidth - 2;
		Hud.minimapY = 1;
		Hud.scrollX = 62;
		// The ticker spans from x = 62 to 62 px short of the right edge.
		Hud.scrollWidth = GameCanvas.getScreenWidth() - 124;
	}
	
	/**
	 * Never claims an input event.
	 */
	public final boolean onEvent(final InputEvent event) {
		return false;
	}
	
	public final void paintHud() {
		// Flag 16 is the visibility switched by showHud and hideHud. When it is clear, nothing at
		// all is drawn.
		if (!this.hasFlag(16)) {
			return;
		}
		GameCanvas.setAlphaColor(-1358954496);
		Profiler.begin("HUD_Bottom");
		// The status bar and slot bar need imageSet. The minimap, ticker and message below still
		// draw without it.
		if (this.imageSet != null) {
			Hud.hudTop = 21;
			final int centerX = GameCanvas.getScreenWidth() >> 1;
			this.imageSet.drawFrame(GameCanvas.graphics, 100, centerX, Hud.hudTop, 0);
			this.drawNumber(centerX, Hud.hudTop + 4, GameEngine.player.getLevel(), 3, 0);
			// Each icon frame is drawn at the same anchor but clipped to its own strip. The left
			// strip ends 14 px left of centre and the right strip starts 14 px right of it.
			// Narrowing a draw width hides part of that icon.
			GameCanvas.setClip(centerX - Hud.leftIconWidth - 14, Hud.hudTop, Hud.leftIconDrawWidth, Hud.hudHeight);
			this.imageSet.drawFrame(GameCanvas.graphics, 101, centerX, Hud.hudTop, 0);
			GameCanvas.setClip(centerX + 14, Hud.hudTop, Hud.rightIconWidth, Hud.hudHeight);
			this.imageSet.drawFrame(GameCanvas.graphics, 102, centerX, Hud.hudTop, 0);
			GameCanvas.setClip(centerX - (Hud.centerIconWidth >> 1), Hud.hudTop, Hud.centerIconDrawWidth, Hud.hudHeight);
			this.imageSet.drawFrame(GameCanvas.graphics, 103, centerX, Hud.hudTop, 0);
			GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			final int percent = GameEngine.player.getProgressPercent();
			this.imageSet.drawFrame(GameCanvas.graphics, 122, GameCanvas.getScreenWidth() >> 1, Hud.hudTop, 0);
			final int barX = (GameCanvas.getScreenWidth() >> 1) - 10;
			// The gauge is 21 px tall at 100% and fills upward from hudTop+42. For example, 50%
			// gives 50*21/100 = 10 px.
			final int barHeight = percent * 21 / 100;
			final int barY = Hud.hudTop - barHeight + 42;
			GameCanvas.setClip(barX, barY, 21, barHeight);
			// Below full, the fill frame draws normally. At full it draws normally on 7 of every
			// 10 frames. On the other 3 it draws frame 124 inside a clip widened by 5 px on each
			// side.
			if (barHeight < 21 || GameCanvas.frameCounter % 10 >= 3) {
				this.imageSet.drawFrame(GameCanvas.graphics, 123, GameCanvas.getScreenWidth() >> 1, Hud.hudTop, 0);
			}
			else {
				GameCanvas.setClip(barX - 5, barY - 5, 31, barHeight + 10);
				this.imageSet.paintFrame(124, GameCanvas.getScreenWidth() >> 1, Hud.hudTop, 0);
			}
			GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			// A pending pause tap is consumed here. The hover highlight is skipped on that frame.
			if (TouchInputController.pauseTapped) {
				TouchInputController.pauseTapped = false;
				GameCanvas.pauseGame();
			}
			else {
				final int pointerX = GameCanvas.getPointerX();
				final int pointerY = GameCanvas.getPointerY();
				final int middle = GameCanvas.getScreenWidth() >> 1;
				// A pointer within 30 px of the centre horizontally and between y 20 and y 60
				// highlights the top bar with frame 138.
				if (pointerX > middle - 30 && pointerX < middle + 30 && pointerY > 20 && pointerY < 60) {
					this.imageSet.paintFrame(138, middle, Hud.hudTop + 30, 0);
				}
			}
			if (!TouchInputController.isEnabled()) {
				TouchInputController.setEnabled(true);
			}
			// carried over between slots unless reassigned
			int cooldown = 0;
			// The potion timer ticks once per paint, not once per slot, so every potion slot shows
			// the same cooldown.
			if (Cooldown.potionTimer > 0) {
				Cooldown.potionTimer -= GameCanvas.frameDelta;
			}
			final int[] positions = ItemList.getSlotPositions();
			for (int i = 0; i < 6; ++i) {
				// Positions are interleaved as x, y pairs, one pair per slot.
				int slotX = positions[i << 1];
				int slotTop = positions[(i << 1) + 1];
				this.imageSet.drawFrame(GameCanvas.graphics, 136, slotX, slotTop, 0);
				final int[] info = GameEngine.slots.getSlotInfo(i);
				// Content is inset 2 px inside the slot frame. The hit box and overlays below
				// subtract the inset again to cover the full 40x40 cell.
				slotX += 2;
				slotTop += 2;
				ItemSprite sprite;
				// An empty slot (info[1] <= 0) draws only its frame.
				if ((sprite = GameEngine.slots.sprites[i]) != null && info[1] > 0) {
					sprite.setPosition(slotX, slotTop);
					final int frame = sprite.getFrame();
					// Type 2 slots switch to frame 25+(frame-1), so frame 3 becomes 27. Other
					// slots keep their frame but move 9 px in. The original frame is restored
					// afterwards, unless it was -1.
					if (info[0] == 2) {
						sprite.setFrame(25 + (frame - 1));
					}
					else {
						sprite.setPosition(slotX + 9, slotTop + 9);
					}
					sprite.update();
					sprite.draw();
					if (frame != -1) {
						sprite.setFrame(frame);
					}
				}
				if (TouchInputController.shopEnabled) {
					final int pointerX = GameCanvas.getPointerX();
					final int pointerY = GameCanvas.getPointerY();
					if (pointerX >= slotX - 2 && pointerX <= slotX - 2 + 40 && pointerY >= slotTop - 2 && pointerY <= slotTop - 2 + 40) {
						this.imageSet.paintFrame(138, slotX - 2 + 20, slotTop - 2 + 20, 0);
					}
				}
				// Type 1 slots are items: ids 2001 to 2014 use the shared potion timer and all
				// other ids have none. Every other type uses info[2] remaining out of info[3].
				if (info[0] == 1) {
					final int itemId;
					if ((itemId = info[1]) > 0) {
						if (itemId >= 2001 && itemId <= 2014) {
							cooldown = Cooldown.potionTimer;
						}
						else {
							cooldown = 0;
						}
						if (cooldown > 0) {
							// The cover height scales the timer against 10000. For example, 5000
							// left covers 5000*40/10000 = 20 px from the top.
							GameCanvas.setClip(slotX - 2, slotTop - 2, 40, cooldown * 40 / 10000);
							this.imageSet.paintFrame(136, slotX - 2, slotTop - 2, 0);
							GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
						}
						else if (!Hud.slotFlashDone[i]) {
							Hud.slotFlashCount[i]++;
							if (Hud.slotFlashCount[i] > 5) {
								Hud.slotFlashDone[i] = true;
								Hud.slotFlashCount[i] = 0;
							}
							if (Hud.slotFlashCount[i] % 2 == 0) {
								GameCanvas.setColor(16777215);
								GameCanvas.graphics.fillArc(slotX - 2, slotTop - 2, 40, 40, 0, 360);
							}
						}
						// Draws the stack count info[6] right-aligned in style 5 digits.
						this.drawNumber(slotX + 16, slotTop + 16 - 7, info[6], 5, 1);
					}
				}
				else if (info[1] > 0) {
					final int total = info[3];
					if ((cooldown = info[2]) > 0) {
						// The cover height is info[2] of info[3]: 3 of 12 gives 3*40/12 = 10 px.
						// Clearing the done flag while cooling makes the next ready moment flash
						// again.
						GameCanvas.setClip(slotX - 2, slotTop - 2, 40, cooldown * 40 / total);
						this.imageSet.paintFrame(136, slotX - 2, slotTop - 2, 0);
						GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
						Hud.slotFlashDone[i] = false;
					}
					else if (!Hud.slotFlashDone[i]) {
						Hud.slotFlashCount[i]++;
						if (Hud.slotFlashCount[i] > 5) {
							Hud.slotFlashDone[i] = true;
							Hud.slotFlashCount[i] = 0;
						}
						if (Hud.slotFlashCount[i] % 2 == 0) {
							GameCanvas.setColor(16777215);
							GameCanvas.graphics.fillArc(slotX - 2, slotTop - 2, 40, 40, 0, 360);
						}
					}
				}
			}
		}
		Profiler.end("HUD_Bottom", 1);
		Profiler.begin("HUD_SM");
		// The minimap box is placed 51 px below minimapY and 10 px left of minimapX.
		final int mapY = Hud.minimapY + 51;
		final int mapX = Hud.minimapX - 10;
		if (!GameEngine.player.isHudHidden()) {
			drawMinimap(mapX, mapY);
		}
		Profiler.end("HUD_SM", 1);
		Profiler.begin("HUD_SCROLLMSG");
		if (!GameEngine.player.isHudHidden()) {
			Profiler.begin("SCROLLM_SETCOLOR");
			GameCanvas.setColor(0);
			GameCanvas.fillRect(Hud.scrollX, 0, Hud.scrollWidth, 16);
			Profiler.end("SCROLLM_SETCOLOR", 1);
			GameCanvas.setClip(Hud.scrollX + 2, 1, Hud.scrollWidth - 3, 14);
			if (Hud.scrollLines == null) {
				Hud.scrollLines = Hud.emptyScroll;
			}
			Profiler.begin("SCROLLM_DRAW");
			// Text enters at the ticker's right edge and moves 2 px left per paint.
			Hud.scrollOffset -= 2;
			if (Hud.scrollIndex < Hud.scrollLines.length && Hud.scrollLines[Hud.scrollIndex] != null) {
				GameEngine.font.drawString(GameCanvas.graphics, Hud.scrollLines[Hud.scrollIndex], Hud.scrollWidth + Hud.scrollOffset, 1, 20);
			}
			final int lineWidth = ScreenInfo.getLineWidth();
			// Once the offset passes lineWidth plus the band width, the next line starts. It wraps
			// to index 0 at the end of the array or at the first null entry.
			if (Hud.scrollOffset < 0 && -Hud.scrollOffset > lineWidth + Hud.scrollWidth) {
				Hud.scrollOffset = 0;
				if (++Hud.scrollIndex >= Hud.scrollLines.length || Hud.scrollLines[Hud.scrollIndex] == null) {
					Hud.scrollIndex = 0;
				}
			}
			Profiler.end("SCROLLM_DRAW", 1);
			GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
		Profiler.end("HUD_SCROLLMSG", 1);
		if (Hud.message != null && !Hud.message.equals("")) {
			// Keeps the message clear of the minimap. A 320 px screen gives 273, so the bar spans
			// x 185 to 273.
			final int messageRight = GameCanvas.getScreenWidth() - 3 - (Hud.minimapWidth + 2 + 2);
			if (Hud.messageFlash) {
				Hud.messageFlash = false;
				Hud.messageTimer = 3000;
				// With no bar, a budget of 8 blinks is armed. The text then shows only on frames
				// divisible by 3, and each shown frame spends one unit. After 8 of them the timer
				// is zeroed and the message is cleared on the next paint.
				if (Hud.messageBarWidth <= 0 && Hud.messageBlink == 0) {
					Hud.messageBlink = 8;
				}
			}
			else {
				Hud.messageTimer -= GameCanvas.frameDelta;
				if (Hud.messageTimer < 0) {
					Hud.messageTimer = 0;
				}
				if (Hud.messageTimer <= 0 && Hud.message != null && !Hud.message.equals("")) {
					Hud.message = "";
					Hud.messageBlink = 0;
				}
			}
			if (Hud.message != null && !Hud.message.equals("") && (Hud.messageBarWidth > 0 || (Hud.messageBarWidth <= 0 && GameCanvas.frameCounter % 3 == 0))) {
				if (Hud.messageBarWidth <= 0 && --Hud.messageBlink <= 0) {
					Hud.messageBlink = 0;
					Hud.messageTimer = 0;
				}
				final int fontHeight = GameEngine.font.getHeight();
				GameEngine.font.drawString(GameCanvas.graphics, Hud.message, messageRight - 44, 34, 17);
				final int barTop = 34 + (fontHeight + 1);
				GameCanvas.setColor(0);
				GameCanvas.fillRect(messageRight - 88, barTop, 88, 3);
				GameCanvas.setColor(16711680);
				// Draws a red fill of messageBarWidth over an 88 px black track with a white
				// outline.
				GameCanvas.fillRect(messageRight - 88, barTop, Hud.messageBarWidth, 3);
				GameCanvas.setColor(16777215);
				GameCanvas.drawRect(messageRight - 88, barTop, 88, 3);
			}
		}
		// The border shows on 3 of every 8 frames.
		if (Hud.showBorder && GameCanvas.frameCounter % 8 < 3) {
			GameCanvas.setColor(16711680);
			GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), 3);
			GameCanvas.fillRect(0, 0, 3, GameCanvas.getScreenHeight());
			GameCanvas.fillRect(GameCanvas.getScreenWidth() - 3, 0, 3, GameCanvas.getScreenHeight());
			GameCanvas.fillRect(0, GameCanvas.getScreenHeight() - 3, GameCanvas.getScreenWidth(), 3);
		}
		// A mode of -99 is treated as unset. It resolves once, to 1 with touch enabled and to 2
		// otherwise.
		if (TouchInputController.mode == -99) {
			if (GameEngine.isTouchEnabled()) {
				TouchInputController.mode = 1;
			}
			else {
				TouchInputController.mode = 2;
			}
		}
		TouchInputController.paint(0, 51);
		if (Hud.hintTimer > 0 && (GameEngine.player == null || !GameEngine.player.isHudHidden())) {
			Hud.hintTimer -= GameCanvas.frameDelta;
			final int skillPoints;
			// Shows stat 22 only while it is positive, with the label drawn before the number.
			if (GameEngine.player != null && this.hintFrame <= 4 && (skillPoints = GameEngine.player.getStats().getValues()[22]) > 0) {
				GameEngine.font.setStyle(16);
				GameEngine.font.drawString(GameCanvas.graphics, new StringBuffer("技能点：").append(skillPoints).toString(), 67, 60, 20);
			}
			++this.hintFrame;
			if (this.hintFrame == 10) {
				this.hintFrame = 0;
			}
		}
	}
	
	/**
	 * Stores the message and sets the bar to n/n2 of 88 px, so 3 of 4 gives 66. A null or empty
	 * message, or n2 <= 0, only clears messageFlash and keeps the old bar width.
	 */
	public static void showMessage(final String message, final int n, final int n2) {
		Hud.message = message;
		if (Hud.message == null || Hud.message.equals("") || n2 <= 0) {
			Hud.messageFlash = false;
		}
		else {
			Hud.messageBarWidth = n * 88 / n2;
		}
	}
	
	public static void startHint() {
		Hud.hintTimer = 60000;
	}
	
	/**
	 * A null array is replaced by emptyScroll so that paintHud never indexes null.
	 */
	public static final void setScrollLines(final String[] array) {
		Hud.scrollLines = array;
		if (Hud.scrollLines == null) {
			Hud.scrollLines = Hud.emptyScroll;
		}
	}
	
	public final void hideHud() {
		this.setFlag(16, false);
	}
	
	public final void showHud() {
		this.setFlag(16, true);
		// Called after setting the flag so imageSet is ready before the next paint.
		this.initHud();
		if (GameEngine.player != null) {
			GameEngine.player.refreshStatus();
			GameEngine.player.refreshSkillBar();
			GameEngine.player.refreshItemBar();
		}
	}
	
	/**
	 * Draws each decimal digit as frame base+digit. Styles 0 to 5 pick the base, and any other
	 * style leaves it at 0. With align 0 the digits go right from x and the width is returned.
	 * Otherwise they end at x and minus the width is returned. Each glyph advances by its frame
	 * width plus 1. For example, 42 in style 3 draws frames 57 and then 55.
	 */
	private int drawNumber(final int x, final int y, final int number, final int style, final int align) {
		final String value = String.valueOf(number);
		final int length = value.length();
		int offset = 0;
		int baseFrame = 0;
		switch (style) {
		case 0: {
			baseFrame = 20;
			break;
		}
		case 1: {
			baseFrame = 31;
			break;
		}
		case 3: {
			baseFrame = 53;
			break;
		}
		case 4: {
			baseFrame = 64;
			break;
		}
		case 5: {
			baseFrame = 74;
			break;
		}
		case 2: {
			baseFrame = 42;
			break;
		}
		}
		if (length == 0) {
			return 0;
		}
		if (align == 0) {
			for (int i = 0; i < length; ++i) {
				final int frame = baseFrame + value.charAt(i) - 48;
				this.imageSet.drawFrame(GameCanvas.graphics, frame, x + offset, y, 0);
				offset += this.imageSet.getFrameWidth(frame) + 1;
			}
		}
		else {
			for (int j = length - 1; j >= 0; --j) {
				final int frame = baseFrame + value.charAt(j) - 48;
				offset -= this.imageSet.getFrameWidth(frame) + 1;
				this.imageSet.drawFrame(GameCanvas.graphics, frame, x + offset, y, 0);
			}
		}
		return offset;
	}
	
	public static void setTarget(final int x, final int y, final boolean locked) {
		Hud.targetX = x;
		Hud.targetY = y;
		Hud.targetLocked = locked;
	}
	
	/**
	 * Scales world coordinates into the 40x40 box as coordinate*40/mapSize + origin. For example,
	 * x 600 on a 1200 px wide map lands 20 px in. mapExtent is re-read from the map height on
	 * every call.
	 */
	public static void drawMinimap(final int x, final int y) {
		final int frameX = x - 1;
		final int frameY = y - 1;
		final int frameW = Hud.minimapWidth + 2;
		final int frameH = Hud.minimapHeight + 2;
		GameCanvas.setColor(0);
		// The box background changes colour while the pointer is inside button rectangle 2.
		if (TouchInputController.shopEnabled && TouchInputController.buttonRects[2] != null) {
			if (GameCanvas.isInside(GameCanvas.getPointerX(), GameCanvas.getPointerY(), TouchInputController.buttonRects[2])) {
				GameCanvas.setColor(16716049);
			}
		}
		GameCanvas.fillRect(frameX, frameY, frameW, frameH);
		GameCanvas.setColor(16777215);
		GameCanvas.drawRect(frameX, frameY, frameW, frameH);
		// Reports the box to TouchInputController so taps on the minimap can be matched.
		TouchInputController.setMinimapBounds(frameX, frameY, frameW, frameH);
		final int mapId = GameEngine.getMapId();
		final int nameId = GameEngine.getMapNameId(mapId);
		GameEngine.font.setStyle(0);
		GameEngine.font.drawString(GameCanvas.graphics, StringTable.getString(nameId), x + Hud.minimapWidth, y + Hud.minimapHeight + 2, 24);
		final int mapWidth = GameEngine.getMapWidth();
		final GameScreen[] objects;
		final int length = (objects = GameEngine.objects).length;
		Image icons = null;
		Hud.mapExtent = GameEngine.getMapHeight();
		for (int n = 0; n < length; ++n) {
			if (objects[n] != null) {
				final int dotX = objects[n].getX() * Hud.minimapWidth / mapWidth + x;
				final int dotY = objects[n].getY() * Hud.minimapHeight / Hud.mapExtent + y;
				// Objects that scale outside the box are skipped.
				if (dotY <= Hud.minimapHeight + y && dotX >= x && dotY >= y && dotX <= x + Hud.minimapWidth) {
					final int[] properties = objects[n].getProperties();
					final int kind = properties[5];
					if (objects[n].hasFlag(4)) {
						continue;
					}
					// Kind 3 pickups get a cyan dot if highlighted and a yellow dot otherwise,
					// plus a quality marker.
					if (kind == 3) {
						if (((Pickup)objects[n]).highlighted) {
							GameCanvas.setColor(65535);
						}
						else {
							GameCanvas.setColor(16776960);
						}
						GameCanvas.fillRect(dotX, dotY, 3, 3);
						final int eQuality = ((Pickup)objects[n]).quality;
						// The icon set loads at most once per call, and only if a marker is
						// needed.
						if (icons == null) {
							icons = ImageLoader.load(117);
						}
						switch (eQuality) {
						case 1: {
							icons.drawFrame(GameCanvas.graphics, 20, dotX, dotY - 3, 0);
							break;
						}
						case 2: {
							icons.drawFrame(GameCanvas.graphics, 18, dotX, dotY - 3, 0);
							break;
						}
						case 3: {
							icons.drawFrame(GameCanvas.graphics, 19, dotX, dotY - 3, 0);
							break;
						}
						}
					}
					else {
						final int[] itemIds;
						// Other objects draw only quality markers, with no dot. All markers land
						// on the same spot, and the reverse loop leaves index 0 on top.
						if ((itemIds = ItemTable.getItemIds(properties[13])) != null) {
							if (itemIds.length == 0) {
								continue;
							}
							for (int k = itemIds.length - 1; k >= 0; --k) {
								final int itemId;
								final short quality = ItemTable.getItemData(itemId = itemIds[k])[14];
								if (icons == null) {
									icons = ImageLoader.load(117);
								}
								switch (quality) {
								case 1: {
									icons.drawFrame(GameCanvas.graphics, 20, dotX, dotY - 3, 0);
									break;
								}
								case 2: {
									icons.drawFrame(GameCanvas.graphics, 18, dotX, dotY - 3, 0);
									break;
								}
								case 3: {
									icons.drawFrame(GameCanvas.graphics, 19, dotX, dotY - 3, 0);
									break;
								}
								}
							}
						}
					}
				}
			}
		}
		GameCanvas.setColor(16777215);
		GameCanvas.fillRect(GameEngine.player.getX() * Hud.minimapWidth / mapWidth + x, GameEngine.player.getY() * Hud.minimapHeight / Hud.mapExtent + y, 3, 3);
		GameCanvas.setColor(16711680);
		final GameScreen[] monsters;
		final int length2 = (monsters = GameEngine.monsters).length;
		for (int l = 0; l < length2; ++l) {
			// The array is read as packed: the first null entry ends the loop.
			if (monsters[l] == null) {
				break;
			}
			if (monsters[l].objectType == 11) {
				continue;
			}
			final int dotX = monsters[l].getX() * Hud.minimapWidth / mapWidth + x;
			final int dotY = monsters[l].getY() * Hud.minimapHeight / Hud.mapExtent + y;
			GameCanvas.fillRect(dotX, dotY, 3, 3);
			// Marked monsters get a white outline, and the colour is reset to red for the next
			// dot.
			if (!((Character)monsters[l]).isMarked()) {
				continue;
			}
			GameCanvas.setColor(16777215);
			GameCanvas.drawRect(dotX - 1, dotY - 1, 4, 4);
			GameCanvas.setColor(16711680);
		}
	}
	
	static {
		// initHud later replaces slotGap 2 with 10.
		Hud.message = "";
		Hud.messageBarWidth = 100;
		Hud.messageFlash = false;
		Hud.messageTimer = 0;
		Hud.messageBlink = 0;
		Hud.hintTimer = 0;
		Hud.scrollX = 0;
		Hud.scrollPadA = 0;
		Hud.scrollWidth = 0;
		Hud.scrollPadB = 0;
		Hud.scrollOffset = 0;
		Hud.scrollLines = null;
		Hud.scrollIndex = 0;
		Hud.emptyScroll = new String[] { "" };
		Hud.slotFlashDone = new boolean[6];
		Hud.slotFlashCount = new int[6];
		Hud.slotGap = 2;
	}
}
