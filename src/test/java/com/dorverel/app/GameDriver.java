package com.dorverel.app;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import app.game.GameEngine;

/**
 * Runs the MIDlet in MicroEmulator, headless and in this JVM, and plays it as a player does:
 * keys go through the emulator's event queue, the way the device hands them to the canvas.
 * Each test class runs in a JVM of its own (the game keeps its state in statics).
 */
final class GameDriver {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int DOWN = -2;
	static final int KEY_5 = 53;

	private GameDriver() {
	}

	/** Starts JYWrapper and answers the wrapper's "sound on?" page with the left soft key (yes). */
	static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
				"com.dorverel.app.JYWrapper"});
		waitFor("the wrapper's sound page", () -> "SOF".equals(GameCanvas.page));
		press(LEFT_SOFT);
	}

	/** Starts the game and waits for the opening menu behind the title animation. */
	static void startToOpeningMenu() throws Exception {
		start();
		waitFor("the title animation", () -> GameContext.titleMode && sceneState() == 4 && staticInt(GameContext.class, "titleStep") >= 2);
		press(KEY_5);
		waitFor("the opening menu", () -> GameContext.doubleTapFired && GameMenu.active2 && GameContext.isOpeningStage());
	}

	/** GameContext's scene state: 3 loading, 4 running. */
	static int sceneState() throws Exception {
		return staticInt(GameContext.class, "state");
	}

	static int staticInt(Class owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}

	static Displayable current() {
		return Display.getDisplay(JYWrapper.instance).getCurrent();
	}

	/** Presses and releases a key on the canvas shown, from the emulator's event queue. */
	static void press(final int keyCode) {
		final Displayable canvas = current();
		Display.getDisplay(JYWrapper.instance).callSerially(() -> {
			if (canvas instanceof GameCanvas) {
				((GameCanvas) canvas).keyPressed(keyCode);
			} else {
				((GameEngine) canvas).keyPressed(keyCode);
				((GameEngine) canvas).keyReleased(keyCode);
			}
		});
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
