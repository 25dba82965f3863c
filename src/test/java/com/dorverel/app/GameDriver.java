package com.dorverel.app;

import static org.junit.Assert.assertEquals;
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
 * A key the game takes while it is busy (loading, a notice up, a menu opening) does nothing,
 * as it does for a player: the helpers press again until the key's effect shows.
 */
final class GameDriver {

	/**
	 * Key codes as the canvas gets them: negative for soft and direction keys, ASCII for digits
	 * ('1' is 49, '5' is 53).
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int KEY_1 = 49;
	static final int KEY_5 = 53;

	private GameDriver() {
	}

	/** Starts JYWrapper and answers the wrapper's "sound on?" page with the left soft key (yes). */
	static void start() throws Exception {
		// Saves are kept in memory (--rms memory), and the screen is 240 by 320.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
				"com.dorverel.app.JYWrapper"});
		waitFor("the wrapper's sound page", () -> "SOF".equals(GameCanvas.page));
		press(LEFT_SOFT);
	}

	/** Starts the game and waits for the opening menu behind the title animation. */
	static void startToOpeningMenu() throws Exception {
		start();
		// Waits for titleStep 2 so that the title takes the 5 key.
		waitFor("the title animation", () -> GameContext.titleMode && sceneState() == 4 && staticInt(GameContext.class, "titleStep") >= 2);
		pressUntil(KEY_5, "the title", () -> GameContext.doubleTapFired);
		waitFor("the opening menu, its cursor on the first item", () -> GameContext.doubleTapFired && GameMenu.showing
				&& GameContext.isOpeningStage() && menuCursor() == 0);
	}

	/** Presses keys one after another, a few frames apart. */
	static void keys(int... keyCodes) throws Exception {
		for (int i = 0; i < keyCodes.length; i++) {
			press(keyCodes[i]);
			Thread.sleep(200);
		}
	}

	/** Holds a direction key down until a condition holds, then lets it go; pressed again while the hero does not move. */
	static void holdUntil(final int keyCode, String what, Callable<Boolean> condition) throws Exception {
		// Calls keyPressed on the engine directly, because press() would release the key at once.
		final GameEngine canvas = (GameEngine) current();
		// 30 s in all, however many times the key is pressed again.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out holding a key for " + what + " (" + state() + ")");
				}
				int x = GameContext.hero.getTileX();
				int y = GameContext.hero.getTileY();
				Display.getDisplay(JYWrapper.instance).callSerially(() -> canvas.keyPressed(keyCode));
				// Waits at least 600 ms, then for as long as he keeps moving between checks 150 ms
				// apart.
				long moving = System.currentTimeMillis() + 600;
				while (!condition.call() && (System.currentTimeMillis() < moving
						|| x != GameContext.hero.getTileX() || y != GameContext.hero.getTileY())) {
					x = GameContext.hero.getTileX();
					y = GameContext.hero.getTileY();
					Thread.sleep(150);
				}
				// He stopped short: the key is released and pressed again after 600 ms, since a
				// key taken while busy does nothing.
				if (!condition.call()) {
					Display.getDisplay(JYWrapper.instance).callSerially(() -> canvas.keyReleased(keyCode));
					Thread.sleep(600);
				}
			}
		} finally {
			// Released even on failure, so no key stays held into the next step.
			Display.getDisplay(JYWrapper.instance).callSerially(() -> canvas.keyReleased(keyCode));
		}
	}

	/** Presses a key until its effect shows; again only after two seconds (a busy machine is slow to show it). */
	static void pressUntil(int keyCode, String what, Callable<Boolean> effect) throws Exception {
		// Five presses, 2 s each: at most 10 s before failing.
		for (int i = 0; i < 5; i++) {
			press(keyCode);
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end) {
				if (effect.call()) {
					return;
				}
				Thread.sleep(50);
			}
		}
		fail("no effect of the key: " + what + " (" + state() + ")");
	}

	/** The menu shown on top, opened from a stage (popupPanel) or by the stage itself (overlayPanel). */
	static GameMenu menu() {
		GameMenu popup = GameContext.popupPanel;
		// Returns the popup when it is shown, and otherwise the overlay panel.
		return popup != null && popup.hasStatus(16) ? popup : GameContext.overlayPanel;
	}

	/**
	 * Reads the cursor again after 400 ms to catch a move from a press taken late.
	 */
	private static int settled() throws Exception {
		Thread.sleep(400);
		return menuCursor();
	}

	static int menuCursor() throws Exception {
		Field cursor = GameMenu.class.getDeclaredField("selectedIndex");
		cursor.setAccessible(true);
		return cursor.getInt(menu());
	}

	/** Moves the menu cursor down to an item and chooses it; the choice is seen in its effect. */
	static void chooseMenuItem(int index, String what, Callable<Boolean> effect) throws Exception {
		waitFor("a menu", () -> GameMenu.showing);
		waitFor("the end of a notice", () -> !noticeShown());
		int cursor;
		// a press taken late still moves the cursor: the cursor must stay on the item a moment before fire
		while ((cursor = menuCursor()) != index || settled() != index) {
			final int from = menuCursor();
			// A late move may already have put the cursor on the item, so it presses only when the
			// cursor is off it.
			if (from != index) {
				// Each press must move the cursor off `from`, one item at a time.
				pressUntil(from < index ? DOWN : UP, "menu cursor", () -> menuCursor() != from);
			}
		}
		pressUntil(FIRE, what, effect);
	}

	/** Moves a panel's cursor (an int field of it) with the left and right keys onto an index. */
	static void moveCursor(final Object panel, final String cursor, int index) throws Exception {
		while (field(panel, cursor) != index) {
			final int from = field(panel, cursor);
			pressUntil(from < index ? RIGHT : LEFT, "the cursor", () -> field(panel, cursor) != from);
		}
	}

	/** Enters a cheat's key sequence until its effect holds: a key taken by the stage's start breaks a sequence. */
	static void cheat(Callable<Boolean> effect, int... sequence) throws Exception {
		// Up to five tries. It stops as soon as the effect holds, so a sequence that was taken is
		// never entered twice.
		for (int i = 0; i < 5 && !effect.call(); i++) {
			keys(sequence);
			Thread.sleep(300);
		}
	}

	/** Cheat 13 (key sequence * # 1 9 3 9 #): +10000 gold. */
	static void goldCheat() throws Exception {
		final int gold = GameContext.hero.getGold();
		// ASCII key codes: 42 is '*', 35 is '#', 49 is '1', 57 is '9', 51 is '3'.
		cheat(() -> GameContext.hero.getGold() != gold, 42, 35, 49, 57, 51, 57, 35);
		// Exactly +10000; a sequence taken twice would show here.
		assertEquals(gold + 10000, GameContext.hero.getGold());
	}

	/** Cheat 12 (key sequence * # 1 9 2 9 #): five levels up. */
	static void levelCheat() throws Exception {
		final int level = GameContext.hero.getLevel();
		// Same as the gold cheat, with 50 ('2') in place of '3'.
		cheat(() -> GameContext.hero.getLevel() != level, 42, 35, 49, 57, 50, 57, 35);
		assertEquals(level + 5, GameContext.hero.getLevel());
	}

	/** In a stage: the system menu (right soft key), then an item of it. */
	static void systemMenu(int item, String what, Callable<Boolean> effect) throws Exception {
		pressUntil(RIGHT_SOFT, "the system menu", () -> GameMenu.showing);
		chooseMenuItem(item, what, effect);
	}

	/** From the opening menu: new game, up to the first stage running with the hero. */
	static void newGame() throws Exception {
		// The first stage is chapter 21. The hero exists only once it has loaded.
		chooseMenuItem(0, "new game", () -> GameContext.getChapterId() == 21);
		waitFor("the first stage", () -> sceneState() == 4 && GameContext.hero != null);
	}

	/** From the first stage: west to the town. */
	static void toTown() throws Exception {
		// The town is chapter 1.
		holdUntil(LEFT, "the town", () -> GameContext.getChapterId() == 1);
		waitFor("the town", () -> sceneState() == 4);
	}

	/** From the first stage: west to the town, west again to the battle stage; answers its opening QTE. */
	static void toBattleStage() throws Exception {
		toTown();
		westToBattleStage();
		answerQte();
	}

	/** Walks west into the battle stage, whose opening script then plays and asks a QTE (fire or 5). */
	static void westToBattleStage() throws Exception {
		// The battle stage is stage 2 of the town's chapter.
		holdUntil(LEFT, "the battle stage", () -> GameContext.getStageId() == 2);
		waitFor("the battle stage", () -> sceneState() == 4);
	}

	static void answerQte() throws Exception {
		waitFor("the opening script's QTE prompt", () -> QteScreen.showing);
		pressUntil(FIRE, "the QTE answered", () -> !QteScreen.showing);
	}

	/** Opens the main menu (left soft key in a stage), moves to a tab and enters it; returns the tab's screen. */
	static MainMenuScreen openMainMenuTab(int tab) throws Exception {
		pressUntil(LEFT_SOFT, "the main menu", () -> GameContext.menuLayer.hasStatus(16));
		// Steps right one tab at a time, and each press must reach the next index.
		while (staticInt(SceneSwitcher.class, "currentIndex") != tab) {
			final int next = staticInt(SceneSwitcher.class, "currentIndex") + 1;
			pressUntil(RIGHT, "the next tab", () -> staticInt(SceneSwitcher.class, "currentIndex") == next);
		}
		// The tab's screen, read from GameMain's private primaryActions at the tab's index.
		Field actions = GameMain.class.getDeclaredField("primaryActions");
		actions.setAccessible(true);
		final MainMenuScreen screen = ((MainMenuScreen[]) actions.get(null))[tab];
		// moveFlag 2 marks the screen entered.
		pressUntil(FIRE, "into the tab", () -> screen.moveFlag == 2);
		return screen;
	}

	/** Waits for a notice that waits for fire (an achievement: the handbook's first items, a kill count) and closes it. */
	static void closeNotice(String what) throws Exception {
		waitFor(what, () -> GameContext.talkActive);
		pressUntil(FIRE, "the notice closed", () -> !GameContext.talkActive);
	}

	/** GameContext's scene state: 3 loading, 4 running. */
	static int sceneState() throws Exception {
		return staticInt(GameContext.class, "state");
	}

	/** What a failed wait saw. */
	static String state() throws Exception {
		// Scene, stage, menu, pause and hint flags, so a timeout message shows where the game
		// stood.
		return "scene " + sceneState() + " stage " + GameContext.getChapterId() + "-" + GameContext.getStageId() + " menu "
				+ GameMenu.showing + (GameMenu.showing ? " cursor " + menuCursor() : "") + " resume pending "
				+ GameEngine.resumePending + " paused " + GameEngine.paused + " hints " + GameContext.topHintId + "/"
				+ GameContext.bottomHintId + " talk " + GameContext.talkActive + " main menu " + GameContext.menuLayer.hasStatus(16);
	}

	/** The message notice (popup slot 3) is up. */
	static boolean noticeShown() throws Exception {
		return noticeText() != null;
	}

	/** The text of the notice shown (GameContext's popup slot 3), null while none shows. */
	static String noticeText() throws Exception {
		// popupSlots is private. Slot 3 holds the notice.
		Field slots = GameContext.class.getDeclaredField("popupSlots");
		slots.setAccessible(true);
		TalkBubble notice = ((TalkBubble[]) slots.get(null))[3];
		// A notice that exists but is not shown counts as none.
		if (notice == null || !notice.hasStatus(16)) {
			return null;
		}
		Field text = TalkBubble.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(notice);
	}

	/** An int field of a game object. */
	static int field(Object owner, String name) throws Exception {
		// Unboxes the value, so a field that is not an int throws.
		return (Integer) fieldValue(owner, name);
	}

	/** A field of a game object. */
	static Object fieldValue(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** How many of an item the warehouse (ItemStorage.slots) holds. */
	static int stored(int itemId) {
		int count = 0;
		for (int i = 0; i < ItemStorage.slots.length; i++) {
			// Sums every slot of the item: entry 1 is the item id and entry 2 its count.
			if (ItemStorage.slots[i] != null && ItemStorage.slots[i].getInt(1) == itemId) {
				count += ItemStorage.slots[i].getInt(2);
			}
		}
		return count;
	}

	/** The quantity picker (GameContext.showDialogue) is up. */
	static boolean picker() throws Exception {
		Field field = GameContext.class.getDeclaredField("dialogue");
		field.setAccessible(true);
		QuantityPicker picker = (QuantityPicker) field.get(null);
		// A picker that exists but is hidden counts as not up.
		return picker != null && picker.hasStatus(16);
	}

	/** A static int or boolean (1 for true) of a game class. */
	static int staticInt(Class owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// A boolean reads as 1 or 0 so conditions can compare it as an int. Any other type goes
		// through getInt.
		return field.getType() == boolean.class ? (field.getBoolean(null) ? 1 : 0) : field.getInt(null);
	}

	static Displayable current() {
		return Display.getDisplay(JYWrapper.instance).getCurrent();
	}

	/** Presses and releases a key on the canvas shown, from the emulator's event queue. */
	/** Taps the screen at a point (pointer pressed, then released), as on a touch screen. */
	static void tap(final int x, final int y) {
		// The cast works only while a GameContext canvas is shown.
		final GameContext canvas = (GameContext) current();
		Display.getDisplay(JYWrapper.instance).callSerially(() -> {
			// Press and release run in one serial call on the event thread.
			canvas.pointerPressed(x, y);
			canvas.pointerReleased(x, y);
		});
	}

	static void press(final int keyCode) {
		final Displayable canvas = current();
		// Runs on the event thread, as the device delivers keys.
		Display.getDisplay(JYWrapper.instance).callSerially(() -> {
			// A GameCanvas (the wrapper's pages) gets only the press. The engine gets a press and
			// then a release.
			if (canvas instanceof GameCanvas) {
				((GameCanvas) canvas).keyPressed(keyCode);
			} else {
				((GameEngine) canvas).keyPressed(keyCode);
				((GameEngine) canvas).keyReleased(keyCode);
			}
		});
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 30 s, checked every 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (" + state() + ")");
			}
			Thread.sleep(50);
		}
	}
}
