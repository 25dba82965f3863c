/*
 * Draws the in-game heads-up display each frame, after init() has worked out the layout. init()
 * computes the panel, quick-bar, radar and ticker positions once into static fields, guarded by
 * initialized, and refreshes the player's bars on every call. draw() paints the bottom panel with
 * level, clipped bars, six quick-bar slots with cooldown overlays and a ready blink, and a rage
 * gauge. It then paints a minimap of NPCs, the player and enemies, a scrolling ticker, the enemy
 * count, an alarm border and a timed progress message. showMessage and setScrollMessages only
 * store static state that draw later consumes, and draw itself counts down the shared hero item
 * cooldowns.
 */
package com.dorverel.app;

import graphics.Font;
import graphics.Graphics2;
import graphics.Log;
import graphics.ScreenUtil;
import graphics.Sprite;

public final class Hud extends SpriteObject {
	/**
	 * Set by the first init call; later calls keep the static layout and skip recomputing it.
	 */
	private static boolean initialized;
	private static int panelWidth;
	private static int panelHeight;
	private static int panelX;
	private static int panelY;
	private static int healthBarHeight;
	private static int manaBarHeight;
	private static int expBarHeight;
	/**
	 * Full pixel widths of the three bar frames; the matching *Value fields are clip widths in the
	 * same pixel units.
	 */
	public static int healthBarMax;
	public static int manaBarMax;
	public static int expBarMax;
	private static int slotsWidth;
	private static int slotsHeight;
	private static int slotsX;
	private static int slotsY;
	private static int slotWidth;
	private static int slotHeight;
	private static int slotIconWidth;
	private static int slotIconHeight;
	private static int slotSpacing = 2;
	public static int healthValue;
	public static int manaValue;
	public static int expValue;
	public static boolean alarm;
	private Font font = null;
	private static String message = "";
	/**
	 * Width in pixels, 0 to 60, of the message progress strip, as computed by showMessage.
	 */
	private static int messageProgress = 100;
	public static boolean messageDirty = false;
	/**
	 * Milliseconds left before the message is cleared, restarted at 3000 whenever messageDirty is
	 * seen.
	 */
	private static int messageTimer = 0;
	/**
	 * Number of blinking draws still to show once progress has reached zero.
	 */
	private static int messageHold = 0;
	private static int messageX = 0;
	private static int messageY = 0;
	private static int scrollWidth = 0;
	private static int scrollX = 0;
	/**
	 * Moves 2 px left per frame; the ticker text is drawn at scrollWidth + scrollOffset.
	 */
	private static int scrollOffset = 0;
	private static String[] scrollMessages = null;
	private static int scrollIndex = 0;
	/**
	 * Stands in for a null ticker list so that draw can always index into it.
	 */
	private static String[] emptyScroll = new String[] { "" };
	/**
	 * Per-slot ready-blink state: the counter climbs each frame until the blink completes, then
	 * the done flag stops it.
	 */
	private static boolean[] slotBlinkDone = new boolean[6];
	private static int[] slotBlinkCounter = new int[6];
	private static int radarX;
	private static int radarY;
	private static int radarWidth;
	private static int radarHeight;
	private static int mapMinY;
	private static int mapRangeY;
	private static int enemyCountY;

	/**
	 * Returns false for every message without looking at it.
	 */
	public final boolean handleEvent(Message _message) {
		return false;
	}

	public final void draw() {
		// State 16 is set by init and cleared by hide; without it nothing is drawn.
		if (!this.hasState(16)) {
			return;
		}
		// fill colour with alpha channel
		Graphics2.setAlphaColor(-1358954496);
		Log.begin("HUD_Bottom");
		if (this.font != null) {
			this.font.paintFrame(Graphics2.font, 103, panelX, panelY, 0);
			this.drawNumber(panelX + 95, panelY + 4, Game.player.getLevel(), 3, 0);
			// The clip is healthValue pixels wide, so only that much of the bar frame shows, e.g.
			// 30 of a 60-px bar shows half.
			Graphics2.setClip(panelX + 2, panelY + 5, healthValue, healthBarHeight);
			this.font.paintFrame(Graphics2.font, 100, panelX + 2, panelY + 5, 0);
			Graphics2.setClip(panelX + 107, panelY + 5, manaValue, manaBarHeight);
			this.font.paintFrame(Graphics2.font, 101, panelX + 107, panelY + 5, 0);
			Graphics2.setClip(panelX + 11, panelY + 14, expValue, expBarHeight);
			this.font.paintFrame(Graphics2.font, 102, panelX + 11, panelY + 14, 0);
			// Restores the full-screen clip so the slot and gauge drawing below is not cut off.
			Graphics2.setClip(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
			int _slotX = 0;
			int _hX = 0;
			// Several slots may share one cooldown, so each of the two hero cooldowns is
			// decremented at most once per frame.
			boolean _lowTicked = false;
			boolean _highTicked = false;
			if (!ProgressFlag.isDone()) {
				ProgressFlag.setDone(true);
			}
			int[] _slotPos = SlotPositions.getPositions();
			for (int _slot = 0; _slot < 6; ++_slot) {
				// Positions are stored as flat x,y pairs, so slot 2 reads indices 4 and 5.
				int _sx = _slotPos[_slot << 1];
				int _sy = _slotPos[(_slot << 1) + 1];
				this.font.paintFrame(Graphics2.font, 104, _sx, _sy, 0);
				int[] _slotInfo = Game.quickBar.getSlotInfo(_slot);
				_sx += 2;
				_sy += 2;
				Sprite _ic;
				if ((_ic = Game.quickBar.icons[_slot]) != null && _slotInfo[1] > 0) {
					_ic.setPosition(_sx, _sy);
					_ic.update();
					_ic.paint();
				}
				if (_slotInfo[0] == 1) {
					// slotInfo[1] chooses the cooldown: 1 to 4 use the low one, 5 to 8 the high
					// one.
					if ((_hX = _slotInfo[1]) > 0) {
						if (_hX > 0 && _hX <= 4) {
							_slotX = Hero.lowItemCooldown;
							if (Hero.lowItemCooldown > 0 && !_lowTicked) {
								Hero.lowItemCooldown -= Graphics2.frameTime;
							}
							_lowTicked = true;
						} else if (_hX >= 5 && _hX <= 8) {
							_slotX = Hero.highItemCooldown;
							if (Hero.highItemCooldown > 0 && !_highTicked) {
								Hero.highItemCooldown -= Graphics2.frameTime;
							}
							_highTicked = true;
						}
						if (_slotX > 0) {
							Graphics2.setColor(0);
							// The dark overlay height scales the cooldown over 5000, e.g. 2500
							// gives 2500*16/5000 = 8 px, half the 16-px icon.
							Graphics2.fillRect(_sx, _sy, 16, _slotX * 16 / 5000);
							slotBlinkDone[_slot] = false;
						} else if (!slotBlinkDone[_slot]) {
							// Counter goes 1,2,...,6; even counts fill the icon white, and at 6 it
							// resets to 0, which also fills, so three flashes over six frames and
							// then it stops until a new cooldown clears the flag.
							int[] array = slotBlinkCounter;
							int n = _slot;
							++array[n];
							if (slotBlinkCounter[_slot] > 5) {
								slotBlinkDone[_slot] = true;
								slotBlinkCounter[_slot] = 0;
							}
							if (slotBlinkCounter[_slot] % 2 == 0) {
								Graphics2.setColor(16777215);
								Graphics2.fillRect(_sx, _sy, 16, 16);
							}
						}
						// Right-aligned count in number style 5, ending at the icon's right edge.
						this.drawNumber(_sx + 16, _sy + 16 - 7, _slotInfo[6], 5, 1);
					}
				} else if (_slotInfo[1] > 0) {
					// Other slots carry their own remaining time in slotInfo[2] and total in
					// slotInfo[3], e.g. 3 of 12 gives a 4-px overlay.
					int _max = _slotInfo[3];
					if ((_slotX = _slotInfo[2]) > 0) {
						Graphics2.setColor(0);
						Graphics2.fillRect(_sx, _sy, 16, _slotX * 16 / _max);
						slotBlinkDone[_slot] = false;
					} else if (!slotBlinkDone[_slot]) {
						int[] array2 = slotBlinkCounter;
						int n2 = _slot;
						++array2[n2];
						if (slotBlinkCounter[_slot] > 5) {
							slotBlinkDone[_slot] = true;
							slotBlinkCounter[_slot] = 0;
						}
						if (slotBlinkCounter[_slot] % 2 == 0) {
							Graphics2.setColor(16777215);
							Graphics2.fillRect(_sx, _sy, 16, 16);
						}
					}
				}
				this.font.paintFrame(Graphics2.font, 84 + _slot, _sx + 9, _sy, 0);
			}
			int _rage = Game.player.getRage();
			this.font.paintFrame(Graphics2.font, 110, Graphics2.getWidth() >> 1, panelY, 0);
			int _rageX = (Graphics2.getWidth() >> 1) - 10;
			// Maps rage 0 to 100 onto 21 px, e.g. rage 50 gives 10 px, filling upward from panelY.
			int _ragept = _rage * 21 / 100;
			int _rageY = panelY - _ragept;
			Graphics2.setClip(_rageX, _rageY, 21, _ragept);
			// Once the gauge is full it flashes for 3 of every 10 frames, using a clip widened by
			// 5 px on each side.
			if (_ragept >= 21 && Graphics2.frameCount % 10 < 3) {
				Graphics2.setClip(_rageX - 5, _rageY - 5, 31, _ragept + 10);
				this.font.paintFrameDirect(112, Graphics2.getWidth() >> 1, panelY,
						0);
			} else {
				this.font.paintFrame(Graphics2.font, 111, Graphics2.getWidth() >> 1, panelY, 0);
			}
			Graphics2.setClip(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
		}
		Log.end("HUD_Bottom", 1);
		Log.begin("HUD_SM");
		Log.begin("HUD_SM_alpha");
		Graphics2.fillAlphaRect(Graphics2.font, radarX - 1, radarY - 1, radarWidth + 2, radarHeight + 2);
		Log.end("HUD_SM_alpha", 1);
		Graphics2.setColor(16777215);
		Graphics2.drawRect(radarX - 1, radarY - 1, radarWidth + 2, radarHeight + 2);
		int _mapW = Game.getMapWidth();
		Log.begin("HUD_SM_NPC");
		SpriteObject[] _obj = Game.npcs;
		int _n = _obj.length;
		Font _f = null;
		for (int _i = 0; _i < _n; ++_i) {
			if (_obj[_i] != null) {
				// World position scaled to the radar, e.g. x 600 on a 1200-px map with a 60-px
				// radar lands 30 px in.
				int _px = radarX + _obj[_i].getPixelX() * radarWidth / _mapW;
				int _py = radarY + (_obj[_i].getPixelY() - mapMinY) * radarHeight / mapRangeY;

				int[] _ai;
				int _t = (_ai = _obj[_i].getAttributes())[5];
				// Only NPCs without state 4 whose display has frames are plotted; attribute 5
				// equal to 3 gets a plain marker, all others also get task icons.
				if (!_obj[_i].hasState(4) && _obj[_i].display != null && _obj[_i].display.getFrameCount() > 0) {
					if (_t == 3) {
						Graphics2.setColor(16776960);
						Graphics2.fillRect(_px, _py, 3, 3);
					} else {
						Graphics2.setColor(65280);
						Graphics2.fillRect(_px, _py, 3, 3);
						int[] _taskIds;
						// Icons for all of the NPC's tasks are painted at the same spot from the
						// last id to the first, so the first id ends up on top; sprite 117 is
						// fetched at most once per draw.
						if ((_taskIds = TaskManager.getTaskIdsForNpc(_ai[13])) != null && _taskIds.length != 0) {
							for (int j = _taskIds.length - 1; j >= 0; --j) {
								short _si = TaskManager.getTaskData(_taskIds[j])[14];
								if (_f == null) {
									_f = SpriteCache.getSprite(117);
								}
								switch (_si) {
								case 1: {
									_f.paintFrame(Graphics2.font, 46, _px, _py - 3,
											0);
									continue;
								}
								case 2: {
									_f.paintFrame(Graphics2.font, 44, _px, _py - 3,
											0);
									continue;
								}
								case 3: {
									_f.paintFrame(Graphics2.font, 45, _px, _py - 3,
											0);
									continue;
								}
								default: {
									continue;
								}
								}
							}
						}
					}
				}
			}
		}
		Log.end("HUD_SM_NPC", 1);
		Log.begin("HUD_SM_MC");
		Graphics2.setColor(65535);
		Graphics2.fillRect(radarX + Game.player.getPixelX() * radarWidth / _mapW,
				radarY + (Game.player.getPixelY() - mapMinY) * radarHeight / mapRangeY, 3, 3);
		Log.end("HUD_SM_MC", 1);
		Log.begin("HUD_SM_ENEMY");
		Graphics2.setColor(16711680);
		_obj = Game.enemies;
		_n = _obj.length;
		// The loop ends at the first null, so enemies after a gap are not plotted; priority 11
		// enemies are skipped.
		for (int i = 0; i < _n && _obj[i] != null; ++i) {
			if (_obj[i].priority != 11) {
				Graphics2.fillRect(radarX + _obj[i].getPixelX() * radarWidth / _mapW,
						radarY + (_obj[i].getPixelY() - mapMinY) * radarHeight / mapRangeY, 3, 3);
			}
		}
		Log.end("HUD_SM_ENEMY", 1);
		Log.end("HUD_SM", 1);
		Log.begin("HUD_SCROLLMSG");
		Log.begin("SCROLLM_SETCOLOR");
		// The ticker band spans the top of the screen up to the radar.
		Graphics2.fillAlphaRect(Graphics2.font, 0, 0, scrollWidth, 16);
		Log.end("SCROLLM_SETCOLOR", 1);

		Graphics2.setClip(2, 1, scrollWidth - 3, 14);
		Game.textFont.setStyle(6);
		if (scrollMessages == null) {
			scrollMessages = emptyScroll;
		}
		Log.begin("SCROLLM_DRAW");
		scrollOffset -= 2;
		if (scrollIndex < scrollMessages.length
				&& scrollMessages[scrollIndex] != null) {
			Game.textFont.drawString(Graphics2.font, scrollMessages[scrollIndex],
					scrollWidth + scrollOffset, 1, 20);
		}
		// With scrollWidth 150 and 100-px text, the next message starts once the offset passes
		// -250, i.e. after 126 frames.
		int _sw = ScreenUtil.getLastStringWidth();
		// the message has scrolled fully out on the left: move to the next one
		if (scrollOffset < 0 && Graphics2.abs(scrollOffset) > _sw + scrollWidth) {
			scrollOffset = 0;
			++scrollIndex;
			// Wraps to the first message at the end of the array or at the first null entry.
			if (scrollIndex >= scrollMessages.length
					|| scrollMessages[scrollIndex] == null) {
				scrollIndex = 0;
			}
		}
		Log.end("SCROLLM_DRAW", 1);
		Graphics2.setClip(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
		Log.end("HUD_SCROLLMSG", 1);
		Log.begin("HUD_ENEMY_NUM");
		Game.drawEnemyCount(Graphics2.getWidth() - 2, enemyCountY + 2);
		Log.end("HUD_ENEMY_NUM", 1);
		// A 3-px border is shown for 3 of every 8 frames while alarm is set.
		if (alarm && Graphics2.frameCount % 8 < 3) {
			Graphics2.setColor(16711680);
			Graphics2.fillRect(0, 0, Graphics2.getWidth(), 3);
			Graphics2.fillRect(0, 0, 3, Graphics2.getHeight());
			Graphics2.fillRect(Graphics2.getWidth() - 3, 0, 3, Graphics2.getHeight());
			Graphics2.fillRect(0, Graphics2.getHeight() - 3, Graphics2.getWidth(), 3);
		}
		if (message == null || message.equals("")) {
			return;
		}
		int _x = Graphics2.getWidth() - 3;
		// The message sits below the radar, one text line plus 4 px lower.
		int _y = radarHeight + 1;
		_y += (Game.textFont.getLineHeight() + 2 + 2);

		// A new message restarts the 3000 ms timer; if its progress is already zero, an 8-draw
		// blink hold starts.
		if (messageDirty) {
			messageDirty = false;
			messageTimer = 3000;
			if (messageProgress <= 0 && messageHold == 0) {
				messageHold = 8;
			}
		} else {
			// With no new message, the timer counts down by frame time and the text is cleared at
			// zero.
			messageTimer -= Graphics2.frameTime;
			if (messageTimer < 0) {
				messageTimer = 0;
			}
			if (messageTimer <= 0 && message != null && !message.equals("")) {
				message = "";
				messageHold = 0;
			}
		}
		if (message == null || message.equals("")) {
			return;
		}
		// Drawn every frame while progress is above zero; at zero only every third frame, and each
		// of those draws uses up one hold, so 8 holds give about 24 frames before the timer is
		// zeroed.
		if (messageProgress > 0
				|| (messageProgress <= 0 && Graphics2.frameCount % 3 == 0)) {
			if (messageProgress <= 0) {
				--messageHold;
				if (messageHold <= 0) {
					messageHold = 0;
					messageTimer = 0;
				}
			}
			int _h = Game.textFont.getLineHeight();
			Game.textFont.drawString(Graphics2.font, message, _x, _y, 24);
			_y += _h + 1;
			Graphics2.setColor(0);
			// Strip of 60 px: background, a filled part messageProgress wide, then an outline.
			Graphics2.fillRect(_x - 60, _y, 60, 3);
			Graphics2.setColor(16711680);
			Graphics2.fillRect(_x - 60, _y, messageProgress, 3);
			Graphics2.setColor(16777215);
			Graphics2.drawRect(_x - 60, _y, 60, 3);
		}
	}

	/**
	 * Stores the text; for an empty text or max <= 0 it clears messageDirty and keeps the old
	 * progress, otherwise progress = cur*60/max, e.g. 30 of 120 gives 15. It does not set
	 * messageDirty itself.
	 */
	public static void showMessage(String _msg, int _cur, int _max) {
		message = _msg;
		if (message == null || message.equals("") || _max <= 0) {

			messageDirty = false;
		} else {
			messageProgress = _cur * 60 / _max;
		}
	}

	/**
	 * scrollIndex and scrollOffset carry over; draw's bounds check handles an index past the end
	 * of a shorter list.
	 */
	public static final void setScrollMessages(String[] _a) {
		scrollMessages = _a;
		if (scrollMessages == null) {
			scrollMessages = emptyScroll;
		}
	}

	/**
	 * Clearing state 16 makes draw return at once.
	 */
	public final void hide() {
		this.setState(16, false);
	}

	public final void init() {
		this.setState(16, true);
		if (!initialized) {
			initialized = true;
			if (this.display == null) {
				this.setSprite(SpriteCache.getSprite(4));
				this.font = this.display.getViewDef();
			}
			panelWidth = this.font.getFrameWidth(103);
			int[] _r = new int[4];
			this.font.getFrameRect(_r, 103, 0, 0, 0);
			// A negative top is clamped so the panel height counts only the rows below the frame
			// origin.
			if (_r[1] < 0) {
				_r[1] = 0;
			}
			panelHeight = _r[3] - _r[1];
			// Subtraction binds tighter than the shift, so this centres the panel, e.g. (240 -
			// 176) >> 1 = 32.
			panelX = Graphics2.getWidth() - panelWidth >> 1;
			panelY = Graphics2.getHeight() - panelHeight - 1;
			slotIconWidth = this.font.getFrameWidth(105);
			slotIconHeight = this.font.getFrameHeight(105);
			slotWidth = this.font.getFrameWidth(104);
			slotHeight = this.font.getFrameHeight(104);
			slotsWidth = (slotWidth + slotSpacing) * 6 + slotIconWidth;
			slotsHeight = slotHeight;
			slotsX = Graphics2.getWidth() - slotsWidth >> 1;
			// Subtracting -2 places the slot row 2 px lower, overlapping the panel.
			slotsY = panelY - slotsHeight - -2;
			int _ox = 0;
			for (int _i = 0; _i < 6; ++_i) {
				if (_i == 3) {
					// From slot 3 on, a gap of one icon width plus spacing splits the row into two
					// groups of three.
					_ox = slotIconWidth + slotSpacing;
				}
				SlotPositions.setPosition(_i, slotsX + _i * (slotWidth + slotSpacing) + _ox, slotsY);
			}
			healthBarHeight = this.font.getFrameHeight(100);
			manaBarHeight = this.font.getFrameHeight(101);
			expBarHeight = this.font.getFrameHeight(102);
			healthBarMax = this.font.getFrameWidth(100);
			healthValue = healthBarMax;
			manaBarMax = this.font.getFrameWidth(101);
			manaValue = manaBarMax;
			expBarMax = this.font.getFrameWidth(102);
			radarWidth = 60;
			// The radar is 60 by 30 px, and its height also sets where the enemy count and message
			// go.
			radarHeight = radarWidth >> 1;
			mapMinY = Game.mapBounds[1] - 20;
			mapRangeY = Game.mapBounds[3] + 20;
			radarX = Graphics2.getWidth() - radarWidth - 2;
			radarY = 1;
			enemyCountY = 1 + radarHeight + 2;
			// The ticker runs from the left edge to 3 px short of the radar.
			scrollWidth = Graphics2.getWidth() - radarWidth - 3;
		}
		// These refreshes run on every init, not only the first.
		Game.player.afterDamage();
		Game.player.refreshMana();
		Game.player.refreshHud();
	}

	/**
	 * Draws the digits of _value from the frames of a style and returns the horizontal advance:
	 * positive when drawn rightwards from _x, negative when right-aligned to end at _x. Each digit
	 * advances by its frame width plus 1.
	 */
	private int drawNumber(int _x, int _y, int _value, int _type, int _alignRight) {
		String _s;
		int _l = (_s = String.valueOf(_value)).length();
		int _ox = 0;
		int _base = 0;
		// frame index of the digit 0 for each number style
		switch (_type) {
		case 0: {
			_base = 20;
			break;
		}
		case 1: {
			_base = 31;
			break;
		}
		case 2: {
			_base = 42;
			break;
		}
		case 3: {
			_base = 53;
			break;
		}
		case 4: {
			_base = 64;
			break;
		}
		case 5: {
			_base = 74;
			break;
		}
		default: {
			_base = 0;
			break;
		}
		}
		if (_l == 0) {
			return 0;
		}
		if (_alignRight == 0) {
			for (int _i = 0; _i < _l; ++_i) {
				int _id;
				// The frame is the style base plus the digit, e.g. style 3 and digit 7 give 53 + 7
				// = 60.
				this.font.paintFrame(Graphics2.font, _base + ((_id = _base + _s.charAt(_i) - 48) - _base), _x + _ox,
						_y, 0);
				_ox += this.font.getFrameWidth(_id) + 1;
			}
		} else {
			// Walks the digits from last to first and steps left before painting each one, so the
			// final digit ends at _x.
			for (int _i = _l - 1; _i >= 0; --_i) {
				int _id;
				_ox -= this.font.getFrameWidth(_base + (_id = _base + _s.charAt(_i) - 48) - _base) + 1;
				this.font.paintFrame(Graphics2.font, _base + (_id - _base), _x + _ox, _y,
						0);
			}
		}
		return _ox;
	}
}
