/*
 * Runs the game as a numbered scene state machine. onUpdate sends enter (0), update (1) and exit
 * (3) events to runState for the current state, and onPaint clears the screen and sends the draw
 * event (2). requestState only records a target; the switch happens at the start of the next
 * onUpdate. Startup and level changes pass through state 4, which spreads loading and unloading
 * over several update ticks chosen by gameResult and then moves to resultState. All scene data
 * lives in static fields shared with other classes, and onPaint also watches key sequences that
 * toggle flags.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import engine.GameCanvasBase;
import engine.SpriteImage;
import engine.TileLayer;

/**
 * Builds on GameCanvasBase, whose static screen, screen size, frame counters and key queries are
 * used throughout. The lifecycle hooks onUpdate, onPaint, onEvent and onPause are overridden here
 * to drive the scenes.
 */
public final class GameScreen extends GameCanvasBase {

    /**
     * When true, several scene entries call MusicPlayer.play(0, -1) right after stopping music.
     */
    public static boolean skipIntro = false;

    // frame timing
    private static int    fpsCounter;
    /**
     * Last computed frames-per-second value, refreshed roughly once a second while the FPS overlay
     * is on.
     */
    private static int    fps;
    /**
     * Start of the current FPS sampling window, compared against GameCanvasBase.nowMillis.
     */
    private static long   fpsStartTime;
    /**
     * Copy of GameCanvasBase.frameDelta taken on each update of state 5, readable by other
     * classes.
     */
    public  static int    lastFrameTime = 0;

    // scene state machine
    public static int     state;
    /**
     * Target of a pending transition, or -1 when none has been requested.
     */
    private static int    nextState;
    /**
     * Set by requestState and consumed at the start of onUpdate, which then runs the old state's
     * exit event.
     */
    private static boolean statePending;
    /**
     * Forces the enter event of the current state on the next onUpdate. It starts as true so the
     * very first update enters state 0.
     */
    private static boolean stateFirstFrame;
    /**
     * Update ticks spent in the current state. It is reset to 0 just before the enter event.
     */
    private static int    stateFrames;
    /**
     * Milliseconds spent in the current state, summed from frameDelta on each update.
     */
    private static int    stateTime;

    // entity / game data
    static EntityRegistry saveData = new EntityRegistry();
    /**
     * Menu object whose tick and paint run in the menu and battle scenes. Its selectedIndex and
     * canDraw fields are read and written here.
     */
    static MenuScreen     gameData = new MenuScreen();

    // timed fade / background fill
    private static long   fadeStart    = 0L;
    /**
     * Length of the timed fill in milliseconds. 0 means no fill is running, and drawTimedFill sets
     * it back to 0 once it has run out.
     */
    private static long   fadeDuration = 0L;
    /**
     * ARGB colour of the timed fill. An alpha byte of 0xFF takes the opaque path in drawTimedFill,
     * while anything else, such as this default with alpha 0x77, goes through setClearColor and
     * fillRectArea.
     */
    private static int    backgroundColor = 0x77000000;
    public  static boolean fillBackground = false;
    /**
     * Reports whether a timed fill is showing. drawTimedFill keeps it in line with fadeDuration on
     * every call.
     */
    private static boolean timerActive  = false;

    // phased loading state
    private static volatile boolean   busy = false;
    /**
     * Tile layer shown on the loading screen. It is built lazily from sprite 2 once
     * ResourceLoader.tableCache exists, then advanced on every draw.
     */
    private static volatile TileLayer resultView;
    private static volatile boolean   loadingDone = false;
    /**
     * Selects the loading plan of state 4: 0 means one phase, 1 four, 2 two and 3 five. It must be
     * set before state 4's enter event runs.
     */
    public  static volatile int       gameResult;
    /**
     * State requested once loading finishes. It is set back to -1 after that request.
     */
    public  static volatile int       resultState;
    /**
     * Index of the loading phase that the next state 4 update will run. It starts at 0 on enter.
     */
    private static volatile int       phaseIndex;
    private static volatile int       phaseCount;
    private static volatile boolean   phaseActive;
    private static volatile boolean   phaseDone;
    /**
     * Once true, loadResources returns at once, so the full bootstrap runs only one time per
     * process.
     */
    private static volatile boolean   resourcesLoaded;
    /**
     * String id of the loading-screen message. On entering state 4 it is replaced with a random id
     * from randomRange(320, 344).
     */
    private static int    messageId = 321;

    /**
     * Time of the first onPaint call. 0 means no frame has been painted yet.
     */
    private static long startMillis = 0L;
    public  static boolean timeExpired = false;

    // key-code sequences checked in onPaint
    private static int[] seqA = { 0x10, 0x11, 0x07, 0x0F, 0x0A, 0x0F, 17 };
    /**
     * Number of leading entries of seqA matched so far. It is reset to 0 by any other key, and by
     * completing the sequence.
     */
    private static int   seqAIndex;
    /**
     * Seven-entry sequence checked only in state 5. Key 23 also counts as a match at any position,
     * and completing the sequence flips invincibleMode.
     */
    private static int[] seqB = { 0x10, 0x11, 0x07, 0x09, 0x0D, 0x0F, 17 };
    private static int   seqBIndex;
    /**
     * Public flag toggled by seqB. When set, onPaint draws a text label near the top centre of the
     * screen.
     */
    public  static boolean invincibleMode;
    /**
     * Seven-entry sequence checked in state 5; completing it flips superMode.
     */
    private static int[] seqC = { 0x10, 0x11, 0x07, 0x0F, 0x09, 0x0F, 17 };
    private static int   seqCIndex;
    public  static boolean superMode;
    /**
     * The only sequence checked in every state. Completing it flips showFps.
     */
    private static int[] seqD = { 0x10, 0x11, 0x07, 0x0F, 0x0C, 0x0F, 17 };
    private static int   seqDIndex;
    private static boolean showFps;
    /**
     * Checked in state 5. Completing it only resets its index and ends the checks for that frame.
     */
    private static int[] seqE = { 0x10, 0x11, 0x07, 0x0F, 0x0D, 0x0F, 17 };
    private static int   seqEIndex;
    /**
     * Checked last, in state 5. Completing it flips debugUnlocked.
     */
    private static int[] seqF = { 0x10, 0x11, 0x07, 0x0F, 0x07, 0x0F, 17 };
    private static boolean debugUnlocked;
    private static int   seqFIndex;
    /**
     * Guards CinematicEngine.loadGame so the loading phases call it only once until
     * setPendingInit(true) re-arms it.
     */
    private static boolean pendingInit = true;
    /**
     * Checked in state 5. Key 22 also counts as a match at any position, and completing the
     * sequence flips secretMode.
     */
    private static int[] seqG = { 0x10, 0x11, 0x07, 0x0F, 0x0F, 0x0F, 17 };
    public  static boolean secretMode;

    private static int   seqGIndex;

    // per-scene HUD / misc fields
    private static int    hintLeft  = -1;
    /**
     * String id for the bottom-right hint. -1 hides that hint in drawHud.
     */
    private static int    hintRight = -1;
    /**
     * Held state of key 18, recomputed on each drawHud call and used to pick the left hint colour.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    public  static boolean hudVisible = true;
    /**
     * Active battle object. Loading phases, unloadLevel and refreshMusic clear it or null-check
     * it, but onEvent calls it directly.
     */
    static Player         battleScene;
    /**
     * Timer length passed to battleScene.startTimer when the polled value is 2 or unmatched.
     */
    public  static int    waitDuration = 100000;
    /**
     * Set by showDialog. The next onEvent consumes it and reads one polled key value.
     */
    private static boolean pendingDialog = false;
    /**
     * Set to true in onEvent just before the branches that read it, so each polled value takes its
     * battleScene arm.
     */
    public  static boolean resultPending;
    public  static int    levelId;
    /**
     * Stage passed with levelId to EntityRegistry.loadLevel. resetLevel puts it back to 2.
     */
    public  static int    levelStage = 2;
    public  static boolean locked;
    /**
     * Drives whether menu item 1 is enabled on entering state 3. Item 1 is enabled when this is
     * false.
     */
    public  static boolean musicEnabled = true;
    public  static int    selectedIndex = 0;
    public  static int    difficulty    = 0;
    public  static int    unitSlot      = 0;
    /**
     * Four-int touch area handed to GameCanvasBase.contains; a release inside it is turned into
     * keyPressed(-6).
     */
    private static int[]  rectBack = { 0, 300, 30, 20 };
    /**
     * Touch area at the opposite bottom corner from rectBack; a release inside it becomes
     * keyPressed(-7).
     */
    private static int[]  rectMenu = { 210, 300, 30, 20 };
    /**
     * First of four small touch buttons along the bottom row, spaced 26 pixels apart starting at x
     * = 73.
     */
    private static int[]  rectKey1 = { 73, 302, 16, 16 };
    private static int[]  rectKey3 = { 99, 302, 16, 16 };
    private static int[]  rectKey5 = { 125, 302, 16, 16 };
    private static int[]  rectKey7 = { 151, 302, 16, 16 };

    // ------------------------------------------------------------------ //
    //  Constructor
    // ------------------------------------------------------------------ //

    public GameScreen(Object o, Object o2) {
        // The base class receives both arguments unchanged.
        super(o, o2);
        // Maps key codes 50, 52, 54, 56 and 53 (the character codes of '2', '4', '6', '8' and '5')
        // to game keys 8, 10, 12, 14 and 11.
        GameCanvasBase.mapKey(false, 50, 8);
        GameCanvasBase.mapKey(false, 52, 10);
        GameCanvasBase.mapKey(false, 54, 12);
        GameCanvasBase.mapKey(false, 56, 14);
        GameCanvasBase.mapKey(false, 53, 11);

        // Starts at state 0 with stateFirstFrame true and no pending transition, so the first
        // onUpdate runs state 0's enter and then its update.
        state            = 0;
        nextState        = -1;
        statePending     = false;
        stateFirstFrame  = true;
        stateFrames      = 0;
        stateTime        = 0;
    }

    // ------------------------------------------------------------------ //
    //  State machine
    // ------------------------------------------------------------------ //

    public static void requestState(int next) {
        // Only records the target. The current state keeps running its update, and a draw can
        // still follow, until the next onUpdate runs the exit and enter events.
        nextState    = next;
        // A second call before the next onUpdate overwrites nextState, so the last request wins.
        statePending = true;
    }

    /**
     * Single dispatch point for every scene. The outer switch picks the scene from state and the
     * inner one picks the event: 0 enter, 1 update, 2 draw, 3 exit. Events a scene does not handle
     * fall through to a plain return.
     */
    private void runState(int event) {
        switch (state) {

            // ---------------------------------------------------------------
            case 0: // Init screen
                switch (event) {
                    case 0: // enter: clear events, bind data
                        // The event queue is cleared and rebound to saveData before anything else
                        // can post to it.
                        GameEvent.clearAll();
                        GameEvent.setRegistry(saveData);
                        GameEvent.reset();
                        DataRecord.reset();
                        return;

                    case 1: // update: immediately transition to state 2
                        // State 0 lasts one update. The transition to the intro takes effect on
                        // the next onUpdate, after the exit branch below has loaded config, music
                        // and sprite 1.
                        requestState(2);
                        return;

                    case 2: // draw: fill black
                        GameCanvasBase.screen.setColor(0x000000);
                        GameCanvasBase.screen.fillRect(0, 0,
                            GameCanvasBase.screenWidth,
                            GameCanvasBase.screenHeight);
                        return;

                    case 3: // exit: load all.ini, clear cache, init music, load sprite 1
                        ConfigLoader.load("/all.ini");
                        ResourceLoader.clearCache();
                        MusicPlayer.init();
                        ConfigLoader.release();
                        // Sprite 1 is loaded with mode 2 here. The intro's exit later unloads it
                        // and reloads it with mode 1.
                        ResourceLoader.load(1, 2, false, false);
                        return;
                }
                return;

            // ---------------------------------------------------------------
            case 1: // Menu / main menu
                switch (event) {
                    case 0: // enter
                        // Opens menu 0x2F with item 1 preselected, and shows hint string 0 on the
                        // left only (-1 hides the right hint).
                        MenuScreen.showMenu(0x2F);
                        gameData.selectedIndex = 1;
                        setHints(0, -1, true);
                        return;

                    case 1: // update
                        gameData.tick();
                        GameEvent.flush();
                        return;

                    case 2: // draw background + menu
                        gameData.paint();
                        if (gameData.canDraw) {
                            // Wrapped text string 211, centred horizontally and placed 18 pixels
                            // above the quarter-height line; it is drawn only when the menu
                            // reports canDraw.
                            ScrollingText.drawWrapped(
                                GameCanvasBase.screen,
                                ResourceLoader.getString(211),
                                6,
                                GameCanvasBase.screenWidth >> 1,
                                (GameCanvasBase.screenHeight >> 2) - 18,
                                GameCanvasBase.screenWidth,
                                30,
                                0,
                                3);
                            drawHud();
                        }
                        return;
                }
                return;

            // ---------------------------------------------------------------
            case 2: // Intro animation screen
                switch (event) {
                    case 0: // enter: stop music, optionally start intro music
                        MusicPlayer.stopMusic();
                        if (skipIntro) {
                            MusicPlayer.play(0, -1);
                        }
                        return;

                    case 1: // update: advance music, skip on key
                        MusicPlayer.update();
                        // Holding key 5 or 11 ends the intro by queuing the four-phase startup
                        // load (gameResult 1) that leads to the menu of state 3.
                        if (GameCanvasBase.isKeyHeld(5) || GameCanvasBase.isKeyHeld(11)) {
                            gameResult  = 1;
                            resultState = 3;
                            requestState(4);
                        }
                        return;

                    case 2: { // draw: black screen + animated logo
                        GameCanvasBase.screen.setColor(0x000000);
                        GameCanvasBase.screen.fillRect(0, 0,
                            GameCanvasBase.screenWidth,
                            GameCanvasBase.screenHeight);
                        SpriteImage logo = ResourceLoader.getSprite(1);
                        if (logo != null) {
                            logo.setFrame(1);
                            logo.draw(GameCanvasBase.screen, 0, 0, 0, 0, 0, 0);
                            // Blinks the second logo draw. With frameCounter % 16 greater than 8,
                            // it appears on frames 9 to 15 of every 16, which is 7 frames on and 9
                            // off.
                            int frameCount = GameCanvasBase.frameCounter % 16;
                            if (frameCount > 8) {
                                logo.draw(GameCanvasBase.screen, 2, 120, 320, 0, 0, 0);
                            }
                        }
                        return;
                    }

                    case 3: // exit: swap logo sprite
                        // The sprite loaded in state 0's exit is unloaded here and reloaded with
                        // mode 1 for the scenes that follow.
                        ResourceLoader.unloadResource(1);
                        ResourceLoader.load(1, 1, false, false);
                        return;
                }
                return;

            // ---------------------------------------------------------------
            case 3: // Menu shown after loading
                switch (event) {
                    case 0: // enter
                        MenuScreen.showMenu(0x33);
                        // Item 1 is enabled only while musicEnabled is false, and in that case it
                        // is also preselected.
                        MenuScreen.setItemEnabled(1, !musicEnabled);
                        if (!musicEnabled) {
                            gameData.selectedIndex = 1;
                        }
                        setHints(0, -1, true);
                        MusicPlayer.stopMusic();
                        if (skipIntro) {
                            MusicPlayer.play(0, -1);
                        }
                        return;

                    case 1: // update
                        MusicPlayer.update();
                        gameData.tick();
                        GameEvent.flush();
                        return;

                    case 2: // draw
                        gameData.paint();
                        if (gameData.canDraw) {
                            Overlay.show();
                            drawHud();
                        }
                        return;
                }
                return;

            // ---------------------------------------------------------------
            case 4: { // Phased loading / level transition
                switch (event) {
                    // Sets up the phased load. phaseCount comes from gameResult: for example,
                    // startLevel sets 3, which gives five phases (0 to 4), each run on its own
                    // update tick.
                    case 0: // enter: reset timer, stop cinematic, prepare the loading phases
                        resetTimer();
                        // Any running cinematic is stopped and the event queue reset before
                        // resources start being released.
                        if (CinematicEngine.isActive()) {
                            CinematicEngine.stopAction(CinematicEngine.currentAction);
                        }
                        GameEvent.resetQueue();
                        MusicPlayer.stopMusic();
                        GameScreen.phaseDone = false;
                        GameScreen.phaseActive = true;
                        GameScreen.phaseIndex = 0;
                        // A gameResult outside 0 to 3 leaves phaseCount from the previous load.
                        switch (gameResult) {
                            case 0: phaseCount = 1; break;
                            case 1: phaseCount = 4; break;
                            case 2: phaseCount = 2; break;
                            case 3: phaseCount = 5; break;
                        }
                        messageId = GameCanvasBase.randomRange(320, 344);
                        return;

                    case 1: // update: advance current loading phase
                        // Each update runs the work of one phase and then advances phaseIndex. For
                        // gameResult 1, phase 0 has no work, phase 1 bootstraps resources, phase 2
                        // loads the cinematic game once, and phase 3 loads the type1 and type3
                        // resources and the menu banners.
                        switch (gameResult) {
                            case 0:
                                loadResources();
                                break;
                            case 1:
                                switch (phaseIndex) {
                                    case 1: loadResources(); break;
                                    case 2:
                                        if (pendingInit) {
                                            CinematicEngine.loadGame();
                                            pendingInit = false;
                                        }
                                        break;
                                    case 3: {
                                        CinematicEngine.loadIdLists();
                                        Vector ids = CinematicEngine.getType1Ids();
                                        Enumeration enm = ids.elements();
                                        while (enm.hasMoreElements()) {
                                            Integer id = (Integer) enm.nextElement();
                                            ResourceLoader.loadResource(id.intValue());
                                            // A 2 ms sleep after each resource load spaces out the
                                            // work within the tick.
                                            pause(2);
                                        }
                                        processPendingItems();
                                        MenuScreen.loadBanners();
                                        break;
                                    }
                                }
                                pause(1);
                                break;
                            case 2:
                                switch (phaseIndex) {
                                    // Tears down the running level. battleScene is set to null
                                    // before unloadLevel, so unloadLevel's own battle branch is
                                    // skipped here.
                                    case 0:
                                        EntityRegistry.clearAll();
                                        Stage.clear();
                                        HudRenderer.reset();
                                        saveData.clearData();
                                        battleScene.stop();
                                        battleScene.battleData = null;
                                        battleScene = null;
                                        unloadLevel();
                                        Animator.reset();
                                        releaseUnused();
                                        break;
                                    case 1:
                                        processPendingItems();
                                        MenuScreen.loadBanners();
                                        break;
                                }
                                break;
                            case 3:
                                // Level start in five phases: 0 drops entities, type3 resources
                                // and banners; 1 clears the stage and level data; 2 is idle; 3
                                // collects garbage, loads the cinematic game once, loads the level
                                // and frees unused resources; 4 reloads the disabled ids and
                                // resets cinematic state.
                                switch (phaseIndex) {
                                    case 0:
                                        EntityRegistry.clearAll();
                                        releaseUnits();
                                        // Each banner reference is dropped so its memory can be
                                        // reclaimed before the level loads.
                                        if (MenuScreen.headerBanner != null) MenuScreen.headerBanner = null;
                                        if (MenuScreen.menuBanner   != null) MenuScreen.menuBanner   = null;
                                        if (MenuScreen.footerBanner != null) MenuScreen.footerBanner = null;
                                        break;
                                    case 1:
                                        Stage.clear();
                                        unloadLevel();
                                        break;
                                    case 2:
                                        break;
                                    case 3:
                                        System.gc();
                                        if (pendingInit) {
                                            CinematicEngine.loadGame();
                                            pendingInit = false;
                                        }
                                        Animator.update();
                                        // Loads levelId and levelStage, which startLevel stored
                                        // before this phase runs.
                                        startGame();
                                        // Runs after the level has loaded, so only resources that
                                        // are neither type1 nor disabled ids are freed.
                                        releaseUnused();
                                        break;
                                    case 4: {
                                        Vector disabled = CinematicEngine.getDisabledIds();
                                        Enumeration enm = disabled.elements();
                                        while (enm.hasMoreElements()) {
                                            Integer id = (Integer) enm.nextElement();
                                            ResourceLoader.loadResource(id.intValue());
                                            pause(2);
                                        }
                                        EntityRegistry.clearEntities();
                                        CinematicEngine.reset();
                                        break;
                                    }
                                }
                                pause(2);
                                break;
                        }
                        // Example with phaseCount 5: the fifth update runs phase 4, moves
                        // phaseIndex to 5 and sets phaseDone. That same update then requests
                        // resultState.
                        if (!phaseDone) {
                            int idx = phaseIndex + 1;
                            phaseIndex = idx;
                            if (idx >= phaseCount) {
                                phaseDone = true;
                            }
                        }
                        // phaseActive makes the request happen once. resultState becomes -1 so a
                        // stale target is not reused.
                        if (phaseActive && phaseDone) {
                            requestState(resultState);
                            phaseActive = false;
                            resultState = -1;
                            busy = false;
                        }
                        return;

                    case 2: { // draw: loading screen / result image
                        GameCanvasBase.screen.setColor(0x000000);
                        GameCanvasBase.screen.fillRect(0, 0,
                            GameCanvasBase.screenWidth,
                            GameCanvasBase.screenHeight);
                        // The random message is drawn only for gameResult 2 and 3. The startup
                        // load and the single-phase load show just the black screen and the tile
                        // layer.
                        if (gameResult != 0 && gameResult != 1) {
                            String msg = ResourceLoader.getString(messageId);
                            int cx = GameCanvasBase.screenWidth >> 1;
                            int cy = GameCanvasBase.screenHeight >> 1;
                            int left  = GameCanvasBase.screenWidth - 40;
                            int right = (GameCanvasBase.screenWidth >> 1) + 40;
                            if (msg != null && gameResult != 1) {
                                ScrollingText.drawWrapped(
                                    GameCanvasBase.screen, msg, 6, cx, cy, left, right, 0, 3);
                            }
                        }
                        if (resultView == null) {
                            // The tile layer is created only after ResourceLoader.tableCache
                            // exists, so early frames show a plain black screen.
                            if (ResourceLoader.tableCache != null) {
                                ResourceLoader.loadResource(2);
                                resultView = new TileLayer();
                                resultView.setImage(ResourceLoader.getSprite(2));
                                resultView.setSize(120, 320);
                                resultView.setOffset(0, -1);
                                resultView.redraw();
                            }
                        } else {
                            // Advances the layer by the frame's elapsed time; the layer keeps its
                            // state across frames, so it continues from where the last draw left
                            // it.
                            resultView.advance(GameCanvasBase.frameDelta);
                            resultView.redraw();
                        }
                        return;
                    }
                }
                return;
            }

            // ---------------------------------------------------------------
            case 5: { // Standard level (battle) screen
                switch (event) {
                    case 0: // enter: set hints, start pending cinematic, reset subsystems
                        // Shows hint 36 on the left and hint 29 on the right.
                        setHints(36, 29, true);
                        // A pending action id greater than 0 starts its cinematic once and is then
                        // cleared, so re-entering the state does not replay it.
                        if (EntityRegistry.pendingActionId > 0) {
                            CinematicEngine.startCinematic(
                                CinematicEngine.indexOfActionId(
                                    EntityRegistry.pendingActionId));
                            EntityRegistry.pendingActionId = 0;
                        }
                        Animator.release();
                        if (skipIntro) {
                            MusicPlayer.play(0, -1);
                        }
                        NotificationBar.clear();
                        EventDispatcher.clear();
                        Stage.unloadA();
                        return;

                    case 1: // update: advance all subsystems
                        // Publishes this tick's frame delta before the subsystems run, so they can
                        // read lastFrameTime.
                        lastFrameTime = GameCanvasBase.frameDelta;
                        MusicPlayer.update();
                        EntityRegistry.loadLevel();
                        saveData.tick();
                        gameData.tick();
                        GameEvent.flush();
                        // Pending cinematic finishes are checked only while no overlay is active.
                        if (!Overlay.isActive()) {
                            CinematicEngine.checkPendingFinish();
                        }
                        CinematicEngine.updateCamera();
                        return;

                    case 2: // draw: background, entities, HUD
                        // Skips drawing once a transition is queued, so a scene that is about to
                        // run its exit is not drawn on that frame.
                        if (statePending) {
                            return;
                        }
                        // Layers below the last are drawn with a null target, then layer 0 is
                        // drawn onto the screen. For example, a levelCount of 3 gives null-target
                        // draws of layers 0 and 1.
                        int bgLayer = CollisionMap.levelCount - 1;
                        for (int i = 0; i < bgLayer; i++) {
                            TileLayer.drawLayer(null, 0, 0, i);
                        }
                        TileLayer.drawLayer(GameCanvasBase.screen, 0, 0, 0);
                        drawTimedFill();
                        saveData.draw();
                        gameData.paint();
                        CinematicEngine.drawPendingBars();
                        // The HUD is hidden while a cinematic is active.
                        if (!CinematicEngine.isActive()) {
                            drawHud();
                        }
                        return;
                }
                return;
            }

            // ---------------------------------------------------------------
            case 7: // nothing to do
                return;

            default:
                new StringBuffer().append("State [").append(state).append("] is undefined.");
                return;
        }
    }

    // ------------------------------------------------------------------ //
    //  Timer / fade helpers
    // ------------------------------------------------------------------ //

    public static void startTimedFade(int duration, int color, boolean fill) {
        // The fill starts now and is drawn by drawTimedFill until duration milliseconds have
        // passed. A duration of 0 leaves fadeDuration at 0, so no fill is drawn.
        fadeStart       = GameCanvasBase.nowMillis;
        fadeDuration    = duration;
        backgroundColor = color;
        fillBackground  = fill;
        timerActive     = true;
    }

    public static void resetTimer() {
        // Stops any fill at once. The next drawTimedFill call also leaves timerActive false.
        fadeDuration    = 0L;
        fadeStart       = 0L;
        fillBackground  = false;
        timerActive     = false;
    }

    public static boolean isTimerActive() {
        return timerActive;
    }

    /**
     * Called each battle draw between the tile layers and the entities. The fill covers a fixed
     * 240x320 area instead of the queried screen size.
     */
    public static void drawTimedFill() {
        if (fadeDuration != 0L) {
            timerActive = true;
            int alphaPart = backgroundColor & 0xFF000000;
            // An alpha byte of exactly 0xFF uses a plain opaque fillRect with the alpha stripped.
            // Any other alpha goes through the base class's setClearColor and fillRectArea.
            if (alphaPart == 0xFF000000) {
                int rgb = backgroundColor & 0x00FFFFFF;
                GameCanvasBase.screen.setColor(rgb);
                GameCanvasBase.screen.fillRect(0, 0, 240, 320);
            } else {
                GameCanvasBase.setClearColor(backgroundColor);
                GameCanvasBase.fillRectArea(GameCanvasBase.screen, 0, 0, 240, 320);
            }
        } else {
            timerActive = false;
        }
        // Expiry is checked after drawing, so the last frame inside the window still shows the
        // fill. For example, with a 500 ms duration the fill ends on the first call more than 500
        // ms after the start.
        if (fadeDuration > 0L && GameCanvasBase.nowMillis - fadeStart > fadeDuration) {
            fadeDuration = 0L;
        }
    }

    // ------------------------------------------------------------------ //
    //  Resource loading helpers
    // ------------------------------------------------------------------ //

    /** pause(ms) is the raw Thread.sleep wrapper used during loading. */
    public static void pause(int ms) {
        try {
            // Any exception, including an interrupt, is swallowed, so callers always continue
            // after the sleep.
            Thread.sleep(ms);
        } catch (Exception e) {
            // ignored
        }
    }

    /** loadResources: full resource bootstrap, run once. */
    private static void loadResources() {
        int doorCount;
        Hashtable configTable;

        // The flag is set only at the very end, so an exception partway through leaves it false
        // and a later call starts over.
        if (resourcesLoaded) {
            return;
        }

        ResourceLoader.reset();
        System.gc();
        ConfigLoader.load("/all.ini");
        Preloader.run();

        // The door table is built only once. LISTDOOR entries are looked up under the string keys
        // "0" to size-1, parsed as comma-separated ints, and stored under Integer keys. The
        // section is then removed from the config.
        if (DoorTable.doors == null) {
            DoorTable.doors = new Hashtable();
            ConfigLoader cfg = ConfigLoader.getInstance();
            configTable = cfg.getTable("LISTDOOR");
            doorCount   = configTable.size();
            for (int i = 0; i < doorCount; i++) {
                String raw = (String) configTable.get(String.valueOf(i));
                int[] parsed = ConfigLoader.parseInts(raw, 0, ",", 1);
                DoorTable.doors.put(new Integer(i), parsed);
            }
            cfg.remove("LISTDOOR");
        }

        // The short sleeps between groups of loads spread the work out.
        pause(1);
        Cache.init();
        MenuScreen.loadMenus();
        pause(1);

        ResourceLoader.clearCache();
        MusicPlayer.init();
        pause(1);

        NotificationBar.init();
        EventDispatcher.load();
        Blip.init();
        Enemy.init();
        pause(1);

        Stage.loadA();
        Stage.loadB();
        Stage.loadC();
        Player.init();
        pause(1);

        BulletEmitter.loadTable();
        PanelScreen.loadPanelTable();
        PanelScreen.loadStyleTable();
        pause(1);

        Animator.load();
        HudRenderer.loadHudLayout();
        Assets.load();
        Overlay.load();
        Overlay.init();
        Player.release();
        ConfigLoader.release();
        pause(1);

        // Loads the font image used by ScrollingText and then resource 4, after ConfigLoader has
        // been released.
        ScrollingText.loadFont("/jy.png");
        ResourceLoader.loadResource(4);
        pause(1);

        resourcesLoaded = true;
    }

    /** startLevel(levelId, stage): begin a new level. */
    public static void startLevel(int id, int stage) {
        // Sets up a five-phase load that ends in the battle state 4 → 5. levelId and levelStage
        // can be stored after requestState because the transition only happens on the next
        // onUpdate.
        gameResult  = 3;
        resultState = 5;
        requestState(4);
        levelId    = id;
        levelStage = stage;
    }

    /** processPendingItems: iterate type3 IDs and load them. */
    private static void processPendingItems() {
        // Loads every type3 id with a 2 ms sleep after each. The loads are called from loading
        // phases of the startup, teardown and level loads.
        Vector ids = CinematicEngine.getType3Ids();
        Enumeration enm = ids.elements();
        while (enm.hasMoreElements()) {
            Integer id = (Integer) enm.nextElement();
            int rid = id.intValue();
            // resource 1 is loaded with mode 2 while the intro loading runs
            if (rid == 1 && gameResult == 1) {
                ResourceLoader.load(rid, 2, false, false);
            } else {
                ResourceLoader.loadResource(rid);
            }
            pause(2);
        }
    }

    /** releaseUnits: unload the type3 resources and rebind the event queue. */
    public static void releaseUnits() {
        // Unloads each type3 id without sleeping, then binds the event queue to gameData.
        Vector ids = CinematicEngine.getType3Ids();
        Enumeration enm = ids.elements();
        while (enm.hasMoreElements()) {
            Integer id = (Integer) enm.nextElement();
            ResourceLoader.unloadResource(id.intValue());
        }
        GameEvent.bind(gameData);
    }

    /** startGame: load level entity data for current levelId/levelStage. */
    private static void startGame() {
        try {
            // Exceptions from loading are printed and not rethrown, so the loading phase still
            // advances.
            EntityRegistry.loadLevel(levelId, levelStage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** unloadLevel: destructor for level-scoped resources. */
    private static void unloadLevel() {
        // Level-scoped teardown. The tile layers released are layers 0 to levelCount-2, the same
        // range the battle draw loop uses.
        saveData.clearData();
        if (battleScene != null) {
            battleScene.battleData = null;
            Player.releaseAll();
            battleScene = null;
        }
        CinematicEngine.clearFocus();
        CinematicEngine.resetState();
        int bgLayer = CollisionMap.levelCount - 1;
        for (int i = 0; i < bgLayer; i++) {
            TileLayer.release(i);
        }
        CinematicEngine.clearDisabledIds();
    }

    /** releaseUnused: free loaded resources that are neither type1 nor disabled ids. */
    private static void releaseUnused() {
        // Every key in the loader table is treated as an Integer resource id. Only ids that are
        // neither type1 nor disabled ids are unloaded.
        Hashtable table = ResourceLoader.getTable();
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            int id = ((Integer) key).intValue();
            if (!CinematicEngine.isType1Id(id) && !CinematicEngine.isDisabledId(id)) {
                ResourceLoader.unloadResource(id);
            }
        }
    }

    /** processQueue: free all type1 resources. */
    public static void processQueue() {
        // Unloads every type1 id without sleeping.
        Vector ids = CinematicEngine.getType1Ids();
        Enumeration enm = ids.elements();
        while (enm.hasMoreElements()) {
            ResourceLoader.unloadResource(((Integer) enm.nextElement()).intValue());
        }
    }

    // ------------------------------------------------------------------ //
    //  MIDlet lifecycle overrides
    // ------------------------------------------------------------------ //

    public final void onPause() {
        // Music is released before the base class handles the pause.
        MusicPlayer.release();
        super.onPause();
    }

    public final void onEvent() {
        // While the canvas is running, each call posts event 150 before the base class's own
        // handling.
        if (GameCanvasBase.running) {
            GameEvent ev = GameEvent.create(150, null);
            GameEvent.post(ev);
            // The dialog flag is consumed once. KeyInput.pollPressed is read a single time, and
            // its events are cleared afterwards even when it returned 0 or less.
            if (pendingDialog) {
                pendingDialog = false;
                int cheat = KeyInput.pollPressed();
                // Each polled value from 1 to 7 picks a different battleScene action. Values 1, 2,
                // 4, 5 and 6 also restart its timer, with 2 and unmatched values using
                // waitDuration instead of 10000 ms.
                if (cheat > 0) {
                    resultPending = true;
                    if (cheat == 1) {
                        if (resultPending) {
                            CinematicEngine.clearTrackFlag4();
                            battleScene.startTimer(10000);
                        } else {
                            EntityRegistry.loadSave();
                            startLevel(GameScreen.levelId, levelStage);
                        }
                    } else if (cheat == 4) {
                        if (resultPending) {
                            battleScene.startTimer(10000);
                            battleScene.moveTo(Player.targetX, Player.targetY);
                        } else {
                            EntityRegistry.showMessage(3, 0xCD, 1000);
                        }
                    } else if (cheat == 5) {
                        if (resultPending) {
                            battleScene.applyEffect(0x53, 1, 0);
                            battleScene.startTimer(10000);
                        } else {
                            MenuScreen.showMenu(0x2C);
                        }
                    } else if (cheat == 6) {
                        if (resultPending) {
                            battleScene.applyEffect(0x51, 1, 0);
                            battleScene.startTimer(10000);
                        } else {
                            MenuScreen.showMenu(0x2C);
                        }
                    } else if (cheat == 7) {
                        if (resultPending) {
                            battleScene.applyEffect(0x55, 1, 0);
                        } else {
                            MenuScreen.showMenu(0x2C);
                        }
                    } else if (cheat == 2) {
                        if (resultPending) {
                            battleScene.startTimer(waitDuration);
                        } else {
                            MenuScreen.showMenu(0x2C);
                        }
                    } else if (resultPending) {
                        battleScene.startTimer(waitDuration);
                    } else {
                        EntityRegistry.showMessage(3, 0xCD, 1000);
                    }
                }
                // After a handled value the battle scene is resumed through refreshMusic, which
                // may also show a status message.
                if (resultPending) {
                    refreshMusic();
                }
                KeyInput.clearEvents();
            }
        }
        super.onEvent();
    }

    public final void onPaint() {
        // The first paint records the start time. After 600,000,000 ms (about 6.9 days) of uptime,
        // timeExpired becomes true and stays true.
        if (startMillis == 0L) {
            startMillis = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - startMillis > 600000000L) {
            timeExpired = true;
        }

        int clipW = GameCanvasBase.screenWidth;
        int clipH = GameCanvasBase.screenHeight;
        // Every frame resets the clip and clears to black before the state's draw event, so scenes
        // draw on a blank full-screen canvas.
        GameCanvasBase.screen.setClip(0, 0, clipW, clipH);
        GameCanvasBase.screen.setColor(0x000000);
        GameCanvasBase.screen.fillRect(0, 0,
            GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);

        GameScreen inner = this;
        inner.runState(2);

        // Key polled after drawing. -1 means no key this frame and leaves every sequence index
        // unchanged.
        int key = GameCanvasBase.pollKey();

        // a completed sequence skips the remaining checks for this frame
        sequences: {
            if (state == 3 && key == seqA[seqAIndex]) {
                seqAIndex = seqAIndex + 1;
                if (seqAIndex == seqA.length) {
                    seqAIndex   = 0;
                    break sequences;
                }
            } else if (key != -1) {
                seqAIndex = 0;
            }

            // Key 23 advances this sequence at any position. Seven presses of 23 in state 5
            // complete it just as the listed codes do.
            if (state == 5 && (key == seqB[seqBIndex] || key == 23)) {
                seqBIndex = seqBIndex + 1;
                if (seqBIndex == seqB.length) {
                    seqBIndex       = 0;
                    invincibleMode  = !invincibleMode;
                    break sequences;
                }
            } else if (key != -1) {
                seqBIndex = 0;
            }

            if (state == 5 && key == seqC[seqCIndex]) {
                seqCIndex = seqCIndex + 1;
                if (seqCIndex == seqC.length) {
                    seqCIndex = 0;
                    superMode = !superMode;
                    break sequences;
                }
            } else if (key != -1) {
                seqCIndex = 0;
            }

            if (state == 5 && (key == seqG[seqGIndex] || key == 22)) {
                StringBuffer dsb3 = new StringBuffer();
                dsb3.append(key).append(" ssss");
                seqGIndex = seqGIndex + 1;
                if (seqGIndex == seqG.length) {
                    seqGIndex  = 0;
                    secretMode = !secretMode;
                    break sequences;
                }
            } else if (key != -1) {
                seqGIndex = 0;
            }

            // Unlike the others, this check is not tied to a state, so the FPS toggle works in any
            // scene.
            if (key == seqD[seqDIndex]) {
                seqDIndex = seqDIndex + 1;
                if (seqDIndex == seqD.length) {
                    seqDIndex = 0;
                    showFps   = !showFps;
                    break sequences;
                }
            } else if (key != -1) {
                seqDIndex = 0;
            }

            if (state == 5 && key == seqE[seqEIndex]) {
                seqEIndex = seqEIndex + 1;
                if (seqEIndex == seqE.length) {
                    seqEIndex = 0;
                    break sequences;
                }
            } else if (key != -1) {
                seqEIndex = 0;
            }

            if (state == 5 && key == seqF[seqFIndex]) {
                seqFIndex = seqFIndex + 1;
                if (seqFIndex == seqF.length) {
                    seqFIndex     = 0;
                    debugUnlocked = !debugUnlocked;
                }
            } else if (key != -1) {
                seqFIndex = 0;
            }
        }

        if (showFps) {
            fpsCounter = fpsCounter + 1;
            long now = GameCanvasBase.nowMillis;
            // Frames are counted per paint, and the rate is recomputed once more than a second has
            // passed. For example, 45 frames over 1,500 ms give 1000 * 45 / 1500 = 30.
            if (now - fpsStartTime > 1000L) {
                fps = 1000 * fpsCounter / (int) (now - fpsStartTime);
                fpsCounter    = 0;
                fpsStartTime  = now;
            }
            int dw = GameCanvasBase.screenWidth;
            int dh = GameCanvasBase.screenHeight;
            GameCanvasBase.screen.setClip(0, 0, dw, dh);
            GameCanvasBase.screen.setColor(0xFF000000);
            // Draws a 20-pixel strip across the top of the screen with the FPS on the left and the
            // free/total heap in kilobytes on the right.
            GameCanvasBase.screen.fillRect(0, 0, GameCanvasBase.screenWidth, 20);
            GameCanvasBase.screen.setColor(0xFFFF00);
            StringBuffer fpsSb = new StringBuffer();
            fpsSb.append("FPS = ").append(fps);
            GameCanvasBase.drawString(fpsSb.toString(), 5, 5, 20);
            long totalMem = Runtime.getRuntime().totalMemory() / 1024L;
            long freeMem  = Runtime.getRuntime().freeMemory()  / 1024L;
            StringBuffer memSb = new StringBuffer();
            memSb.append("MEM: ").append(freeMem).append("/").append(totalMem);
            GameCanvasBase.drawString(memSb.toString(), 235, 5, 24);
        }

        // Drawn after the state's draw, so the label sits on top of the scene.
        if (invincibleMode) {
            GameCanvasBase.screen.setColor(0xFFF222);
            GameCanvasBase.drawString("-无敌模式-",
                (GameCanvasBase.screenWidth >> 1) - 24, 50, 0x14);
        }
    }

    public final void onUpdate() {
        GameScreen inner = this;

        // The old state gets its exit event before state changes, so its cleanup still runs under
        // the old state number.
        if (statePending) {
            inner.runState(3); // notify old state: clean up
            statePending    = false;
            stateFirstFrame = true;
            state           = nextState;
            nextState       = -1;
        }

        // The enter event runs on the same tick as the switch and before the first update, with
        // the frame and time counters already set to 0.
        if (stateFirstFrame) {
            stateFirstFrame = false;
            stateFrames     = 0;
            stateTime       = 0;
            inner.runState(0); // notify new state: initialise
        }

        // Update runs every tick, including the tick that entered the state.
        inner.runState(1); // update active state

        stateFrames++;
        // Elapsed time is summed from the base class's frame delta, not from the wall clock.
        stateTime += GameCanvasBase.frameDelta;
    }

    public static void setPendingInit(boolean v) {
        // Setting this to true makes the next loading phase that checks it call
        // CinematicEngine.loadGame again.
        pendingInit = v;
    }

    // ------------------------------------------------------------------ //
    //  Music / gameplay helpers
    // ------------------------------------------------------------------ //

    /** refreshMusic: show a status message (unless the battle scene suppresses it) and resume the battle scene. */
    public static void refreshMusic() {
        // Message 0x79 is the default and 0x68 is used when CinematicEngine.saveGame() returns
        // true. saveGame runs on every call, whether or not a message is shown.
        int msgId = 0x79;
        if (CinematicEngine.saveGame()) {
            msgId = 0x68;
        }
        if (battleScene != null) {
            // A resume that the battle scene has already requested suppresses the message. The
            // flag is then cleared, so only that one message is skipped.
            if (!battleScene.resumeRequested) {
                EntityRegistry.showMessage(3, msgId, 1000);
            }
            battleScene.resumeRequested = false;
            battleScene.resume();
        } else {
            EntityRegistry.showMessage(3, msgId, 1000);
        }
    }

    /** drawHud: draw left/right bottom hint text with highlight on key hold. */
    private static void drawHud() {
        if (!hudVisible) {
            return;
        }
        // Keys 18 and 19 control the left and right hints. A held key draws its hint in colour
        // 0x01 instead of 0x0F.
        if (GameCanvasBase.isKeyHeld(18)) {
            leftHeld = true;
        } else {
            leftHeld = false;
        }
        if (GameCanvasBase.isKeyHeld(19)) {
            rightHeld = true;
        } else {
            rightHeld = false;
        }
        int leftColor  = leftHeld  ? 0x01 : 0x0F;
        int rightColor = rightHeld ? 0x01 : 0x0F;
        if (hintLeft != -1) {
            // The left hint is drawn at x = 2 and the right one at x = 0xD4 (212), both at y =
            // 305, near the bottom of a 320-pixel screen.
            ScrollingText.drawWithSize(
                GameCanvasBase.screen,
                ResourceLoader.getString(hintLeft),
                leftColor, 2, 305, 0x14);
        }
        if (hintRight != -1) {
            ScrollingText.drawWithSize(
                GameCanvasBase.screen,
                ResourceLoader.getString(hintRight),
                rightColor, 0xD4, 305, 0x14);
        }
    }

    /** setHints(left, right, persist): store left/right hint string IDs for HUD. */
    public static void setHints(int left, int right, boolean persist) {
        // Every call makes the HUD visible again, even if hudVisible had been set false elsewhere.
        hudVisible = true;
        hintLeft   = left;
        hintRight  = right;
    }

    /** showDialog(id): open a dialog by id; returns false if one is already open. */
    public static boolean showDialog(int id) {
        // pendingDialog is set before the check, so onEvent will poll input on its next call even
        // when no new dialog was loaded.
        pendingDialog = true;
        if (DialogScreen.pendingLoad == null) {
            DialogScreen.load(JMIDlet.display, id);
            return true;
        }
        return false;
    }

    /** isAnyKeyHeld: returns true if any of keys 7,6,5,2 are currently held. */
    public static boolean isAnyKeyHeld() {
        return KeyInput.isDown(7)
            || KeyInput.isDown(6)
            || KeyInput.isDown(5)
            || KeyInput.isDown(2);
    }

    /** setUnitSlot(slot): set active unit slot (0-7) and refresh music. */
    public static void setUnitSlot(int slot) {
        // Clamped to 0 to 7, so 9 becomes 7 and -2 becomes 0. refreshMusic then shows the status
        // message and resumes the battle scene.
        unitSlot = slot;
        if (unitSlot > 7) {
            unitSlot = 7;
        } else if (unitSlot < 0) {
            unitSlot = 0;
        }
        refreshMusic();
    }

    /** setDifficulty(diff): set difficulty (at most 2) and refresh music. */
    public static void setDifficulty(int diff) {
        difficulty = diff;
        // Only the upper bound is applied, so 5 becomes 2 while values of 2 or less are stored as
        // given.
        if (difficulty > 2) {
            difficulty = 2;
        }
        refreshMusic();
    }

    /** resetLevel: reset levelId=0, levelStage=2. */
    public static void resetLevel() {
        // Restores the same defaults the fields start with.
        levelId    = 0;
        levelStage = 2;
    }

    // ------------------------------------------------------------------ //
    //  Pointer input
    // ------------------------------------------------------------------ //

    protected final void pointerDragged(int x, int y) {
        // no-op
    }

    protected final void pointerPressed(int x, int y) {
        // no-op
    }

    protected final void pointerReleased(int x, int y) {
        // Checks run in order and only the first matching area sends a key. A release outside all
        // six areas does nothing.
        if (GameCanvasBase.contains(x, y, rectBack)) {
            keyPressed(-6);
        } else if (GameCanvasBase.contains(x, y, rectMenu)) {
            keyPressed(-7);
        } else if (GameCanvasBase.contains(x, y, rectKey1)) {
            keyPressed(49); // '1'
        } else if (GameCanvasBase.contains(x, y, rectKey3)) {
            keyPressed(51); // '3'
        } else if (GameCanvasBase.contains(x, y, rectKey5)) {
            keyPressed(55); // '7'
        } else if (GameCanvasBase.contains(x, y, rectKey7)) {
            keyPressed(57); // '9'
        }
    }
}
