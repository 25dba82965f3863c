/*
 * Runs a quick-time key prompt that is queued as six ints and later started on a screen object.
 * enqueue stores three key masks, a text id, a sprite id and an animation index. startQueued takes
 * the oldest entry, registers the screen for messages and clears player state 64. handleEvent then
 * steps through the masks as matching keys arrive and sets finished. onExit undoes the start and
 * resets the static flags so the next entry can run.
 */
package com.dorverel.app;

import java.util.Vector;

import graphics.Font;
import graphics.Graphics2;
import graphics.Sprite;

public final class QteScreen extends SpriteObject {
	/**
	 * Each entry is { mask0, mask1, mask2, labelId, spriteId, animation }.
	 */
	private static Vector queue = new Vector(2);

	/**
	 * Set by startQueued and cleared by onExit; while set, no new entries are queued or started.
	 */
	public static boolean started;

	public static boolean finished;

	private int[] masks;

	/**
	 * Index into masks of the key expected next, from 0 to 2.
	 */
	private int step;

	private String label;

	private Sprite effect;

	/**
	 * Does nothing while a prompt runs, while GameContext.locked is set, or when the queue is
	 * empty.
	 */
	public static void startQueued(final QteScreen screen) {
		if (started) {
			return;
		}
		if (GameContext.locked) {
			return;
		}
		if (queue == null || queue.size() <= 0) {
			return;
		}
		final int[] data = (int[]) queue.elementAt(0);
		queue.removeElementAt(0);
		final int keyMask0 = data[0];
		final int keyMask1 = data[1];
		final int keyMask2 = data[2];
		final int labelId = data[3];
		final int spriteId = data[4];
		final int spriteOffsetY = data[5];
		if (started) {
			return;
		}
		screen.setState(16, true);
		Message.registerListener(screen);
		screen.masks[0] = keyMask0;
		screen.masks[1] = keyMask1;
		screen.masks[2] = keyMask2;
		screen.label = TextManager.getText(labelId);
		// The effect sprite starts at the screen centre, e.g. (120, 160) on a 240x320 screen.
		final int cx = Graphics2.getScreenWidth() >> 1;
		final int cy = Graphics2.getScreenHeight() >> 1;
		Font spr;
		if ((spr = SpriteCache.getSprite(spriteId)) != null) {
			screen.effect = new Sprite(spr, cx, cy);
			// A negative value keeps the sprite's default animation.
			if (screen.effect != null && spriteOffsetY >= 0) {
				screen.effect.setAnimation(spriteOffsetY);
			}
		}
		if (GameContext.player != null) {
			GameContext.player.setState(64, false);
		}
		started = true;
	}

	public QteScreen() {
		masks = new int[3];
		// The listener is set up for message type 2, the only type handleEvent acts on.
		setState(32, true);
		int[] types = { 2 };
		eventTypes = types;
	}

	public static void enqueue(final int keyMask0, final int keyMask1, final int keyMask2, final int labelId, final int spriteId, final int spriteOffsetY) {
		if (started) {
			return;
		}
		queue.addElement(new int[] { keyMask0, keyMask1, keyMask2, labelId, spriteId, spriteOffsetY });
	}

	public final void update() {
		if (!hasState('\u0010')) {
			return;
		}
	}

	public final void onExit() {
		if (!hasState('\u0010')) {
			return;
		}
		setState('\u0010', false);
		Message.unregisterListener(this);
		label = null;
		effect = null;
		step = 0;
		// step is reset to 0 so that the next prompt starts at its first mask; player state '@'
		// (64) is restored.
		GameContext.onQteEnd();
		if (GameContext.player != null) {
			GameContext.player.setState('@', true);
		}
		started = false;
		finished = false;
	}

	public final void draw() {
		if (!hasState('\u0010')) {
			return;
		}
		if (effect != null) {
			effect.update();
			if (GameContext.player != null) {
				// The effect is moved to the player's position every frame.
				effect.setOffset(GameContext.player.posX, GameContext.player.posY);
			}
			effect.draw();
		}
		// The prompt blinks: hidden for the first 11 frames of every 40
		final int n = Graphics2.frameCount % 40;
		// For example, frameCount 50 gives n = 10 and nothing is drawn, while 51 gives n = 11, so
		// a black band is filled from y = 38 and the label is drawn centred at y = 40.
		if (n <= 10) {
			Graphics2.setColor(0xFFFFFF);
		} else {
			Graphics2.setColor(0);
			Graphics2.fillRect(0, 38, Graphics2.getScreenWidth(), 4 + GameContext.defaultFont.getHeight());
			GameContext.defaultFont.setAnchor(17);
			GameContext.defaultFont.drawString(Graphics2.graphics, label, Graphics2.getScreenWidth() >> 1, 40, 17);
		}
	}

	public final boolean handleEvent(final Message msg) {
		boolean result = true;
		switch (msg.getType()) {
		case 2:
			final int[] data;
			// Only events whose first value is 1 are checked; all others return true.
			if ((data = msg.getData())[0] != 1) {
				break;
			}
			// A key matching the current step's mask advances the sequence and is consumed
			boolean ok = false;
			if ((data[1] & masks[step]) != 0) {
				ok = true;
				new StringBuffer().append("\u5904\u7406QTE!!!").append(step + 1);
				// The sequence ends after the last mask or when the next mask is 0 or 1; with
				// masks {4, 8, 0}, key 4 moves to step 1 and key 8 moves to step 2, where the 0
				// sets finished.
				if (step >= masks.length - 1) {
					finished = true;
				} else {
					step++;
					if (masks[step] <= 1) {
						finished = true;
					}
				}
			}
			// A matched key returns false and anything else returns true.
			result = !ok;
			break;
		}
		return result;
	}
}
