package com.dorverel.app;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

/**
 * Manages the stage's game objects, dialogs and hints
 */
public final class StageController implements TaskCallback {

	/** Owner reference, released on reset */
	private Sprite2 owner;

	/** The head pointer of the game object linked list */
	private static GameObject[] objectHeads = new GameObject[1];

	/** The list of game objects currently visible on screen */
	private static GameObject[] visibleObjects = new GameObject[200];

	/** Number of visible objects */
	private static int visibleCount;

	/** List of collected visible game objects */
	static GameObject[] collectedObjects = new GameObject[20];

	/** Number of collected objects */
	static int collectedCount;

	/** List of blocking game objects */
	static GameObject[] pendingObjects = new GameObject[30];

	/** Number of blocking objects */
	static int pendingCount;

	/** List of Game Objects requiring Special Processing */
	private static GameObject[] specialObjects = new GameObject[3];

	/** Number of objects requiring special processing */
	private static int specialCount;

	/** Whether objects of type 3 are allowed to enter the sorting list*/
	private static boolean allowType3 = true;

	/** Queue of pending dialogs */
	private static Vector dialogQueue = new Vector();

	/** Dialog state flag, cleared by resetFlags */
	public static boolean dialogPending;

	/** Dialog state flag, cleared by resetFlags */
	public static boolean dialogShown;

	/** The stage number of the stored game map*/
	public static int savedStage;

	/** The number of chapters where the game map is stored*/
	public static int savedChapter;

	/** Panel screen shown over the stage */
	private PanelScreen subScreen;

	public StageController() {
		subScreen = new PanelScreen();
	}

	/** Find the<code>GameObject</code>with a specified ID in the object list */
	public static GameObject findById(int target) {
		if (target <= 0)
			return null;
		GameObject cur = objectHeads[0];
		while (cur != null) {
			if (cur.id == target)
				return cur;
			cur = cur.nextObj;
		}
		return null;
	}

	/**
	 * Refresh the images of the game objects and collect the visible, blocking and special objects
	 */
	static void updateObjects() {
		for (int k = 0; k <= 0; k++) {
			GameObject current = objectHeads[k];
			pendingCount = 0;

			while (current != null) {
				// The next link is read first, so the walk goes on even if current is unlinked.
				GameObject next = current.nextObj;
				if (current.isVisible())
					collectedObjects[collectedCount++] = current;

				// Objects whose sprite is available get their image and position refreshed
				Sprite newSprite = SpriteManager.getSprite(current.cellX);

				if (newSprite != null) {
					current.setImage(newSprite);
					current.placeAt(current.cellY, -1);
					if (current.type == 0) {
						((PlayerCharacter) current).updateAnimFrame();
					} else if (current.isBlocking()) {
						pendingObjects[pendingCount++] = current;
					} else if (current.type == 5
							|| current.type == 6) {
						specialObjects[specialCount++] = current;
					}
					CutsceneManager.addActor(current);
				}

				current = next;
			}
		}
	}

	/**
	 * Quicksort the array of game objects using their comparison
	 * 
	 * @param arr
	 *            The array to be rearranged
	 * @param left
	 *            The index of the starting position of the expected rearrangement
	 * @param right
	 *            The end index of the expected rearrangement
	 */
	private static void quickSort(GameObject[] arr, int left, int right) {
		int li = left, ri = right;
		GameObject pivot = arr[left];
		while (li < ri) {
			while (arr[ri].compareTo(pivot) == -1 && li < ri)
				ri--;
			arr[li] = arr[ri];
			while (arr[li].compareTo(pivot) == 1 && li < ri)
				li++;
			arr[ri] = arr[li];
		}
		arr[li] = pivot;
		if (li - 1 > left)
			quickSort(arr, left, li - 1);
		if (right > li + 1)
			quickSort(arr, li + 1, right);
	}

	/** Delete all game objects and empty the object lists*/
	static void clearAll() {
		// The loop relies on remove() advancing the head; sprites are dropped first.
		for (int k = 0; k <= 0; k++) {
			// remove() unlinks the head object from the list
			while (objectHeads[k] != null) {
				objectHeads[k].sprite = null;
				objectHeads[k].remove();
			}
		}
		visibleCount = 0;
		// Fresh arrays drop the references held by the old lists.
		visibleObjects = new GameObject[200];
		collectedCount = 0;
		collectedObjects = new GameObject[20];
		pendingCount = 0;
		pendingObjects = new GameObject[30];
		specialCount = 0;
		specialObjects = new GameObject[3];
	}

	/**
	 * Add the game object to the specified list head pointer
	 * 
	 * @param gameObj
	 *            The game object node being added
	 * @param lkh
	 *            Which object linked list head pointer is set for it
	 */
	static void addToList(GameObject gameObj, int lkh) {
		gameObj.slot = lkh;
		gameObj.prevObj = null;
		// New objects are inserted at the head, so the list runs newest first.
		gameObj.nextObj = objectHeads[lkh];
		if (gameObj.nextObj != null)
			gameObj.nextObj.prevObj = gameObj;
		objectHeads[lkh] = gameObj;
	}

	/** Get the head pointer of the object linked list*/
	static GameObject getHead(int lkh) {
		return objectHeads[0];
	}

	/** Sets the head pointer of the object linked list on the specified channel number*/
	static void setHead(int lkh, GameObject gameObj) {
		objectHeads[lkh] = gameObj;
	}

	/**
	 * Cache the dialog information in a global list
	 * 
	 * @param popId
	 *            The pop-up ID
	 * @param textId
	 *            The ID of the dialog text in the language package
	 * @param type
	 *            The talk ID
	 * @param arrowRight
	 *            Flag passed to the dialog setup
	 */
	public static void addDialog(int popId, int textId, int type, boolean arrowRight) {
		new StringBuffer().append("dialog_start!!!!!!!!! popID:").append(popId).append(" textID:").append(textId)
				.append(" talkID:").append(type);
		dialogQueue.addElement(new int[] { popId, textId, type, arrowRight ? 1 : 0 });

		// In fast-forward, the queue and open dialogs are dropped at once.
		if (CutsceneManager.fastForward) {
			clearDialogs();
		}
	}

	/** Display the contents of the next dialog panel in the cache*/
	public static void showNextDialog() {
		// One queued dialog per call, and none while an actor is active.
		if (Actor.anyActive()) {
			return;
		}
		if (dialogQueue.size() > 0) {
			int[] dialogData = (int[]) dialogQueue.firstElement();
			// Take a dialog out
			int popID = dialogData[0];
			int textID = dialogData[1];
			int talkID = dialogData[2];
			boolean arrowRight = dialogData[3] == 1;

			Actor actor = new Actor();
			int slot = 200;
			Actor targetActor = null;

			// Reuse the actor already bound to the character type
			int charType = Actor.popData[popID][0];
			// popData[popID][0] picks which bound actor is reused; other types leave targetActor
			// null and use an actor that is not stored.
			if (charType == 0) {
				if (Actor.primary != null) {
					targetActor = Actor.primary;
					targetActor.setup(slot, popID, textID, talkID, arrowRight);
				} else {
					// The new actor becomes the bound one, but targetActor stays null so it is set
					// up below.
					Actor.primary = actor;
				}
			} else if (charType == 1) {
				if (Actor.secondary != null) {
					targetActor = Actor.secondary;
					targetActor.nextActor = null;
					targetActor.setup(slot, popID, textID, talkID, arrowRight);
				} else {
					Actor.secondary = actor;
				}
			} else if (charType == 2 || charType == 4) {
				if (Actor.tertiary != null) {
					targetActor = Actor.tertiary;
					targetActor.setup(slot, popID, textID, talkID, arrowRight);
				} else {
					Actor.tertiary = actor;
				}
			}

			// No actor to reuse: set up the new one
			if (targetActor == null) {
				// Positions are shifted left by 8, for example 88 becomes 22528, as in showHint.
				actor.setupParams(slot, new int[] { Actor.popData[charType][9] << 8, Actor.popData[charType][10] << 8,
						2560 });
				actor.setup(slot, popID, textID, talkID, arrowRight);
				actor.id = 100000;
				targetActor = actor;
			}

			// Push the actor so the dialog is shown
			ViewPool.pushScreen((TaskCallback) targetActor);
			// The dialog leaves the queue only after its actor is pushed.
			dialogQueue.removeElementAt(0);
			System.gc();
		}
	}

	/** Clear the content of the dialog panel in the cache pool*/
	public static void clearDialogs() {
		// The bound actors are popped and closed but kept, so later dialogs reuse them.
		if (Actor.primary != null) {
			ViewPool.popScreen(Actor.primary);
			Actor.primary.close(4, true);
		}
		if (Actor.secondary != null) {
			ViewPool.popScreen(Actor.secondary);
			Actor.secondary.close(4, true);
		}
		if (Actor.tertiary != null) {
			ViewPool.popScreen(Actor.tertiary);
			Actor.tertiary.close(4, true);
		}
		dialogQueue.removeAllElements();
	}

	/**
	 * Show a hint; the pop-up ID is always 3
	 * 
	 * @param popId
	 *            Not used
	 * @param textId
	 *            The ID of the hint text in the language package
	 * @param type
	 *            The talk ID
	 */
	public static void showHint(int popId, int textId, int type) {
		new StringBuffer().append("hint!!!!!!!!! popID:").append(3).append(" textID:").append(textId);
		int slot = 200;
		int popID = 3;
		int textID = textId;
		int talkID = type;

		// The hint actor is created once and then reused; popId is ignored.
		if (Actor.quaternary != null) {
			Actor.quaternary.setupSimple(popID, textID, talkID);
		} else {
			Actor.quaternary = new Actor();
			Actor.quaternary.setupParams(slot, new int[] { 22528, 26624, 2560 });
			Actor.quaternary.setupSimple(popID, textID, talkID);
		}
	}

	/** Returns the panel screen*/
	public final PanelScreen getSubScreen() {
		return subScreen;
	}

	/**
	 * When the user interacts with the game, this method will be executed with the<code>ViewPool</code>
	 * 
	 * @param view
	 * 
	 * @return whether the event was handled
	 */
	public final boolean accept(ViewPool view) {

		// While a cutscene channel runs, every input is consumed. Key 19 clears dialogs if
		// skipping is allowed; key 18 also ends the stage via a level transition.
		if (CutsceneManager.hasCurrentChannel()) {
			if (GameCanvas.isKeyPressed(19)) {
				if (CutsceneManager.canSkip())
					clearDialogs();
			} else if (GameCanvas.isKeyPressed(18)) {
				if (CutsceneManager.resumeSkip()) {
					clearDialogs();
					GameScreen.stopTimer();
					GameScreen.startLevelTransition(0, 1);
				}
			}
			return true;
		} else {
			// A pushed screen receives the input before the stage does.
			TaskCallback custom = view.getScreen();
			if (custom != null) {
				return custom.accept(view);
			} else {
				switch (view.getId()) {
				case 0:
					int lastKey = view.getAttrs().values[0];
					if (GameCanvas.isKeyPressed(18)) {
						new StringBuffer().append("press menu ok!!!!  ").append(lastKey);
						// The item panel opens only with no panel open, the stage alive and no
						// actor active.
						if (!subScreen.isPanelValid()) {
							if (!GameScreen.stage.isDead() && !Actor.anyActive()) {
								PanelScreen.setPanelIds(PanelScreen.ITEM_PANELS);
								subScreen.openPanel(1);
								ViewPool.pushScreen(subScreen);
								GameScreen.setCommands(0, 1, true);
								GameScreen.softKeysVisible = true;
								if (((GameObject) GameScreen.stage).unusedC == 1) {
									GameScreen.stage.setState(0);
								}
							}
						}
						return true;
					} else if (GameCanvas.isKeyPressed(19)) {
						new StringBuffer().append("press menu back!!!!   ").append(lastKey);
						if (Actor.anyActive()) {
							return true;
						}
						if (subScreen.isPanelValid()) {
							return true;
						}
						if (GameScreen.player.menuId != -1) {
							// Leaves the switch, so the event is reported as unhandled.
							break;
						}
						int menuType = GameScreen.isDirectionHeld() ? 2 : 1;
						GameMenu.showMenu(menuType);
						if (((GameObject) GameScreen.stage).unusedC == 1) {
							GameScreen.stage.setState(0);
						}
						return true;
					} else {
						GameScreen.stage.accept(view);
					}
					return true;
				case 100: {
					GameObject sub = objectHeads[0];
					while (sub != null) {
						GameObject nextObj = sub.nextObj;
						// Only type 0 and live type 1 objects get the event; the first to accept
						// it stops the walk.
						if (sub.type == 0
								|| (sub.type == 1 && !sub.isDead())) {
							if (sub.accept(view)) {
								return true;
							}
						}
						sub = nextObj;
					}
				}
					return true;
				case 150:
					// Whichever of render or accept sees the flag first shows hint 104, with talk
					// ID 1500 here and 1000 in render.
					if (GameScreen.hasStarted) {
						GameScreen.hasStarted = false;
						showHint(3, 104, 1500);
					} else {
						if (CutsceneManager.hasCurrentChannel()) {
							return true;
						}
						if (BaseForm.getCount() == 2 || BaseForm.getCount() == 5 || BaseForm.getCount() == 6
								|| BaseForm.getCount() == 7) {
							return true;
						}
						if (!GameScreen.isDirectionHeld()) {
							GameMenu.showMenu(1);
						} else {
							GameMenu.showMenu(2);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Advances the stage, its game objects and the pending key input by one frame
	 */
	public final void update() {
		if (GameScreen.player.loaded) {
			return;
		}

		StageController self = this;
		int keyOnce = GameCanvas.frameDelta;

		// While a panel is open, game objects and item collection pause and only the panel timer
		// runs.
		if (self.subScreen.isPanelValid()) {
			self.subScreen.updateTimer();
		} else {
			if (!Actor.anyActive()) {
				for (int k = 0; k <= 0; k++) {
					GameObject current = objectHeads[k];
					while (current != null) {
						// The next link is read before update(), so the walk goes on if update
						// unlinks current.
						GameObject next = current.nextObj;
						// Cleared before each object's update, so the flag covers only the current
						// frame.
						current.updated = false;
						current.update();
						current = next;
					}
				}
				Item.collectItems();
			}
		}

		// The held key becomes an id 0 event, handled by the case 0 branch of accept.
		if (GameCanvas.getHighestKeyState() != -1) {
			ViewPool viewPool = ViewPool.obtain(0, null);
			viewPool.applyValues(new int[] { GameCanvas.getHighestKeyState() }, null);
			ViewPool.enqueue(viewPool);
		}

		if (Actor.quaternary != null) {
			Actor.quaternary.update();
		}

		TaskManager.processTasks();
	}

	/** Draws the visible game objects, the HUD, the panel screen and the hint */
	public final void render() {
		if (GameScreen.hasStarted) {
			GameScreen.hasStarted = false;
			showHint(3, 104, 1000);
		}

		if (!subScreen.isPanelValid()) {
			Item.drawAll();
			for (int k = 0; k <= 0; k++) {
				GameObject current = objectHeads[k];
				visibleCount = 0;
				while (current != null) {
					GameObject next = current.nextObj;
					// The walk stops once index 198 is reached, so at most 198 objects are sorted
					// and painted.
					if (current.isOnScreen() && visibleCount < 200) {
						// While the timer is active, types 3, 5 and 6 are not drawn; type 3 also
						// needs allowType3.
						if (!GameScreen.isTimerActive() || current.type != 3 && current.type != 5
								&& current.type != 6) {
							if (current.type != 3 || allowType3) {
								visibleObjects[visibleCount] = current;
								if (visibleCount >= 198)
									break;
								visibleCount++;
							}
						}
					}
					current = next;
				}
				// Objects comparing greater come first and are painted first, so smaller ones are
				// drawn on top.
				quickSort(visibleObjects, 0, visibleCount - 1);
				for (int i = 0; i < visibleCount; i++) {
					visibleObjects[i].paint();
				}
			}
		}

		if (!subScreen.isPanelValid() && !GameScreen.player.isMenuOpen()) {
			Hud.loaded = false;
		} else {
			Hud.loaded = true;
		}

		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 192, 176, 16);

		if (!CutsceneManager.hasCurrentChannel()) {
			if (!subScreen.isPanelValid() && !GameScreen.player.isMenuOpen())
				Hud.paint();
		}
		subScreen.paint();

		if (GameScreen.timerRepeat)
			GameScreen.updateTimer();
		Actor.tickAll();
		if (Actor.quaternary != null)
			Actor.quaternary.paint();
	}

	/** Reset status variable*/
	public static void resetFlags() {
		dialogPending = false;
		dialogShown = false;
	}

	public final void reset() {
		owner = null;
		subScreen.releaseImages();

		resetFlags();
	}

	/**
	 * When entering the game, determine the map information to be used and load the map
	 * 
	 * @param chapter
	 *            Chapter number
	 * @param stage
	 *            Stage number
	 */
	public static void enterStage(int chapter, int stage) {

		new StringBuffer().append("进入：").append(chapter).append(" chapter,").append(stage).append(" stage!");

		String path = "/chapter" + chapter + ".ini";
		ConfigReader ini = new ConfigReader();
		try {
			ini.load(GameCanvas.getResource(path));
		} catch (IOException e) {
			e.printStackTrace();
		}

		Hashtable chapterN = ini.getSection("CHAPTER");
		Hashtable stageN = null;
		TileMap.mapNames = ConfigReader.split((String) chapterN.get("SUFFIX"), 0, ",");

		if (chapter == 0) {
			String[] majort;
			majort = ConfigReader.split((String) chapterN.get("OPTION"), 0, ",");
			CutsceneManager.runScript(SpriteManager.readFileBytes(majort[0]));

			// A saved stage replaces the requested one only once, because savedStage is reset to
			// 0.
			if (GameScreen.paused && savedStage > 0) {
				stage = savedStage;
				savedStage = 0;
				GameScreen.paused = false;
			}
		}

		stageN = ini.getSection("STAGE" + stage);
		TileMap.load(stageN);

		// LA lists the script file first and the channel file second.
		String[] command = ConfigReader.split((String) stageN.get("LA"), 0, ",");
		CutsceneManager.runScript(SpriteManager.readFileBytes(command[0]));
		CutsceneManager.loadChannels(SpriteManager.readFileBytes(command[1]));

		// LBBP is optional; only its first value is used.
		String speedValue = (String) stageN.get("LBBP");
		if (speedValue != null) {
			int[] speedLevels = ConfigReader.splitToInts(speedValue, 0, ",", 1);
			Enemy.setSpeedScale(speedLevels[0]);
		}

		TaskManager.locked = true;
		TaskManager.update();
		Npc.updateAllBubbles();
	}
}
