/*
 * Runs the game as a state machine driven by the canvas frame loop, with all state held in static
 * fields. onUpdate applies a change queued by requestState: it runs the exit phase (3) of the old
 * state, switches state, then runs the entry phase (0) and the per-frame update phase (1) of the
 * new state in the same frame. onRender runs the draw phase (2), then matches key sequences and
 * draws debug overlays. State 4 is a loading transition that runs one numbered step per update
 * frame and then queues transitionNext. Table loading reads "/all.ini" through ConfigReader, which
 * is opened with init and closed with release around each batch of loaders.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
    /**
     * Gates music: states 2, 3 and 5 call playSound only while this is true.
     */
    public static boolean ready;
    /**
     * frameCount, fps and lastFpsTime feed the FPS overlay in onRender; they change only while
     * showFps is on.
     */
    private static int frameCount;
    private static int fps;
    private static long lastFpsTime;
    public static int lastTick;
    /**
     * Current state id. dispatchPhase handles 0 to 5 and 7, and onUpdate replaces it only with a
     * value queued by requestState.
     */
    public static int state;
    /**
     * Queued state, or -1 when nothing is queued. It is only read when stateChangePending is true.
     */
    private static int nextState;
    private static boolean stateChangePending;
    /**
     * When true, the next onUpdate resets the per-state counters and runs the entry phase.
     */
    private static boolean firstFrame;
    /**
     * stateFrames and stateTime count update frames and summed frameDelta since the current state
     * was entered.
     */
    private static int stateFrames;
    private static int stateTime;
    static StageController session;
    static GameMenu player;
    /**
     * timerStart, timerDuration and timerActive are set by startTimer and stopTimer and advanced
     * by updateTimer.
     */
    private static long timerStart;
    private static long timerDuration;
    public static boolean timerRepeat;
    private static boolean timerActive;
    /**
     * Cleared when a transition finishes.
     */
    private static volatile boolean busy;
    /**
     * Animated sprite drawn during transitions. It is created on the first transition frame that
     * finds the sprite table loaded, and it is kept afterwards.
     */
    private static volatile Sprite2 loadingScreen;
    private static volatile boolean loading;
    /**
     * Which transition state 4 runs: 0, 1, 2 or 3. Each picks its own number of steps and its own
     * per-step work.
     */
    public static volatile int transitionType;
    /**
     * State to queue once the transition finishes. It is reset to -1 afterwards.
     */
    public static volatile int transitionNext;
    /**
     * transitionStep counts completed steps, and transitionSteps is the step count chosen in the
     * transition's entry phase.
     */
    private static volatile int transitionStep;
    private static volatile int transitionSteps;
    private static volatile boolean transitionRunning;
    private static volatile boolean transitionDone;
    private static volatile boolean initialized;
    /**
     * Text id shown during transitions of type 2 and 3. It is picked again on every transition
     * entry.
     */
    private static int messageId;
    /**
     * Forces state 5 to redraw its tile layers on the next draw, even when the sub-screen panel is
     * still valid.
     */
    static boolean forceRedraw;
    /**
     * Set on the first render. timeExpired turns true once more than 600000000 ms have passed
     * since then.
     */
    private static long startTime;
    public static boolean timeExpired;
    /**
     * Each cheatSeqN array is a seven-key sequence, and cheatIndexN counts how many of its keys
     * have matched so far. onRender advances or resets them.
     */
    private static int[] cheatSeq1;
    private static int cheatIndex1;
    private static int[] cheatSeq2;
    private static int cheatIndex2;
    public static boolean cheatFlag2;
    private static int[] cheatSeq3;
    private static int cheatIndex3;
    public static boolean cheatFlag3;
    private static int[] cheatSeq4;
    private static int cheatIndex4;
    private static boolean showFps;
    private static int[] cheatSeq5;
    private static int cheatIndex5;
    private static int[] cheatSeq6;
    private static boolean cheatFlag6;
    private static int cheatIndex6;
    private static int[] cheatSeq7;
    private static int cheatIndex7;
    public static boolean cheatFlag7;
    /**
     * Starts true, so the first transition of type 1 or 3 calls CutsceneManager.loadState once and
     * then clears it. setNeedsCleanup can arm it again.
     */
    private static boolean needsCleanup;
    /**
     * Text ids for the left and right soft key labels. A value of -1 draws no label.
     */
    private static int leftSoftKeyText;
    private static int rightSoftKeyText;
    /**
     * leftKeyDown and rightKeyDown record whether the soft key was held on the last draw, which
     * selects the label style.
     */
    private static boolean leftKeyDown;
    private static boolean rightKeyDown;
    public static boolean softKeysVisible;
    /**
     * Current player character. It is cleared by clearLevel and by transition type 2.
     */
    static PlayerCharacter stage;
    /**
     * Amount of gold added by onEnter for prompt counts 2 and any count without its own branch.
     */
    public static int defaultWait;
    /**
     * Set by requestPrompt so the next onEnter while paused processes BaseForm's count.
     */
    private static boolean waitRequested;
    public static boolean hasStarted;
    /**
     * spawnX and spawnY are passed to StageController.enterStage during step 3 of a type 3
     * transition.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean gamePaused;
    public static boolean musicOn;
    public static int score;
    public static int speedLevel;
    public static int weaponLevel;
    /**
     * Each button rect holds four ints passed to pointInRect in pointerReleased.
     */
    private static int[] pauseButtonRect;
    private static int[] menuButtonRect;
    private static int[] key1ButtonRect;
    private static int[] key3ButtonRect;
    private static int[] key7ButtonRect;
    private static int[] key9ButtonRect;

    /**
     * The canvas starts in state 0 with firstFrame set, so the first onUpdate runs state 0's entry
     * phase and then its update phase.
     */
    public GameScreen(Object obj, Object obj2) {
        super(obj, obj2);
        // Pairs the MIDP keypad codes 50, 52, 54, 56 and 53 (digits 2, 4, 6, 8 and 5) with the
        // indices 8, 10, 12, 14 and 11.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        state = 0;
        nextState = -1;
        stateChangePending = false;
        firstFrame = true;
        stateFrames = 0;
        stateTime = 0;
    }

    /**
     * Only queues the change, and the switch happens at the start of the next onUpdate. A second
     * call before then overwrites the first target.
     */
    public static void requestState(int newState) {
        nextState = newState;
        stateChangePending = true;
    }

    /**
     * Routes one phase of the current state: 0 entry, 1 per-frame update, 2 drawing, 3 exit. The
     * phase numbers follow the call sites in onUpdate and onRender.
     */
    private void dispatchPhase(int i) {
        switch (state) {
            case 0:
                int i2 = i;
                switch (i2) {
                    case 0:
                        // State 0 entry sets up the view lists, pushes session as a screen, and
                        // pre-fills the view and int-array pools.
                        ViewPool.initLists();
                        ViewPool.pushScreen(session);
                        ViewPool.fillPool();
                        IntArrayPool.fillPool();
                        return;
                    case 1:
                        // State 0 lasts exactly one update frame, because its first update already
                        // queues state 2.
                        requestState(2);
                        return;
                    case 2:
                        graphics.setColor(0);
                        int i3 = screenWidth;
                        int i4 = screenHeight;
                        Graphics graphics2 = graphics;
                        graphics2.fillRect(0, 0, i3, i4);
                        return;
                    case 3:
                        // State 0's exit loads the sprite and sound tables while all.ini is open,
                        // closes it, then builds sprite 1 so state 2 can draw it.
                        ConfigReader.init("/all.ini");
                        SpriteManager.loadSpriteTable();
                        SoundPlayer.loadSoundTable();
                        ConfigReader.release();
                        SpriteManager.buildSprite(1, 2, true, true);
                        return;
                    default:
                        return;
                }
            case 1:
                int i5 = i;
                if (i5 == 0) {
                    // State 1 shows menu 47 with index 1 preselected, a left soft key labelled
                    // with text 0, and no right label.
                    GameMenu.showMenu(47);
                    GameMenu gameMenu = player;
                    int i6 = 1;
                    GameMenu gameMenu2 = gameMenu;
                    gameMenu.selectedIndex = i6;
                    setSoftKeys(0, -1, true);
                    return;
                } else if (i5 == 1) {
                    // Each update in this menu state calls onHide on the menu and flushes the view
                    // pool, the same per-frame pair state 3 and state 5 use.
                    player.onHide();
                    ViewPool.flush();
                    return;
                } else if (i5 == 2) {
                    player.paint();
                    if (player.loaded) {
                        // Draws text 211 centred horizontally at a quarter of the screen height
                        // minus 18, only once the menu has loaded.
                        ScrollText.drawTextWrapped(graphics, SpriteManager.getText(211), 6, screenWidth >> 1, (screenHeight >> 2) - 18, screenWidth, 30, 0, 3);
                        drawSoftKeys();
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 2:
                int i7 = i;
                if (i7 == 0) {
                    // State 2's entry restarts the music: it stops the current sound and plays
                    // sound 0 only when ready.
                    SoundPlayer.stopSound();
                    if (ready) {
                        SoundPlayer.playSound(0, -1);
                        return;
                    }
                    return;
                } else if (i7 == 1) {
                    SoundPlayer.resumeSound();
                    // Pressing key index 5 or 11 starts a type 1 transition through state 4, which
                    // then enters state 3.
                    if (isKeyPressed(5) || isKeyPressed(11)) {
                        transitionType = 1;
                        transitionNext = 3;
                        requestState(4);
                        return;
                    }
                    return;
                } else if (i7 == 2) {
                    graphics.setColor(0);
                    int i8 = screenWidth;
                    int i9 = screenHeight;
                    Graphics graphics3 = graphics;
                    graphics3.fillRect(0, 0, i8, i9);
                    // Draws sprite 1 with palette 1. If the sprite is not loaded, the screen stays
                    // black.
                    Sprite sprite = SpriteManager.getSprite(1);
                    if (sprite != null) {
                        sprite.setPalette(1);
                        Graphics graphics4 = graphics;
                        Sprite sprite2 = sprite;
                        sprite.drawModules(graphics4, 0, 0, 0, 0, 0, 0);
                        // Blinks the second module group: tickCount % 16 is 9 to 15 on 7 of every
                        // 16 ticks, and the group is drawn only then.
                        if (tickCount % 16 > 8) {
                            Graphics graphics5 = graphics;
                            Sprite sprite3 = sprite;
                            sprite.drawModules(graphics5, 2, 88, 208, 0, 0, 0);
                            return;
                        }
                        return;
                    }
                    return;
                } else if (i7 == 3) {
                    // Leaving state 2 rebuilds sprite 1, releasing it first and then building it
                    // with argument 1 instead of 2.
                    SpriteManager.releaseSprite(1);
                    SpriteManager.buildSprite(1, 1, true, true);
                    return;
                } else {
                    return;
                }
            case 3:
                int i10 = i;
                if (i10 == 0) {
                    // State 3 shows menu 51. Item 1 is enabled and preselected only while musicOn
                    // is false.
                    GameMenu.showMenu(51);
                    GameMenu.setItemEnabled(1, !musicOn);
                    if (!musicOn) {
                        GameMenu gameMenu3 = player;
                        int i11 = 1;
                        GameMenu gameMenu4 = gameMenu3;
                        gameMenu3.selectedIndex = i11;
                    }
                    setSoftKeys(0, -1, true);
                    SoundPlayer.stopSound();
                    if (ready) {
                        SoundPlayer.playSound(0, -1);
                        return;
                    }
                    return;
                } else if (i10 == 1) {
                    SoundPlayer.resumeSound();
                    player.onHide();
                    ViewPool.flush();
                    return;
                } else if (i10 == 2) {
                    player.paint();
                    if (player.loaded) {
                        // Message boxes are ticked only after the menu has loaded.
                        MessageBox.tickAll();
                        drawSoftKeys();
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                int i12 = i;
                GameScreen gameScreen = this;
                if (i12 == 0) {
                    // Transition entry stops the timer, any current cutscene channel, pending
                    // views and sound before loading begins.
                    stopTimer();
                    if (CutsceneManager.hasCurrentChannel()) {
                        CutsceneManager.stopChannel(CutsceneManager.currentChannel);
                    }
                    ViewPool.clearPending();
                    SoundPlayer.stopSound();
                    GameScreen gameScreen2 = gameScreen;
                    transitionDone = false;
                    transitionRunning = true;
                    transitionStep = 0;
                    // Step counts by type: 0 takes 1, 1 takes 4, 2 takes 2, 3 takes 5. Any other
                    // type keeps the previous transitionSteps.
                    switch (transitionType) {
                        case 0:
                            transitionSteps = 1;
                            break;
                        case 1:
                            transitionSteps = 4;
                            break;
                        case 2:
                            transitionSteps = 2;
                            break;
                        case 3:
                            transitionSteps = 5;
                            break;
                    }
                    // Picks the text shown by the transition draw phase for types 2 and 3.
                    int i13 = GameCanvas.randomInRange(320, 344);
                    messageId = i13;
                    int i14 = i13;
                    return;
                } else if (i12 == 1) {
                    switch (transitionType) {
                        case 0:
                            // Type 0 does everything in its single step: it loads every table
                            // once, through loadResources.
                            loadResources();
                            break;
                        case 1:
                            // Type 1 runs steps 0 to 3. Step 0 only sleeps, step 1 loads tables,
                            // step 2 restores cutscene state once, and step 3 loads id lists and
                            // the sprites they need.
                            switch (transitionStep) {
                                case 1:
                                    loadResources();
                                    break;
                                case 2:
                                    if (needsCleanup) {
                                        CutsceneManager.loadState();
                                        boolean z = false;
                                        needsCleanup = z;
                                        boolean z2 = z;
                                        break;
                                    }
                                    break;
                                case 3:
                                    CutsceneManager.loadIdLists();
                                    // Each flag id's sprite is loaded with a 2 ms pause between
                                    // sprites.
                                    Enumeration enumeration = CutsceneManager.getFlagIds().elements();
                                    while (enumeration.hasMoreElements()) {
                                        int intValue = ((Integer) enumeration.nextElement()).intValue();
                                        SpriteManager.ensureSprite(intValue);
                                        gameScreen.sleep(2);
                                    }
                                    flushMessages();
                                    GameMenu.loadPromptIcons();
                                    break;
                            }
                            sleep(1);
                            break;
                        case 2:
                            // Type 2 tears the level down in step 0 and reloads trigger sprites
                            // and prompt icons in step 1.
                            switch (transitionStep) {
                                case 0:
                                    StageController.clearAll();
                                    Item.clearPool();
                                    Hud.reset();
                                    session.reset();
                                    // The player character is updated once more before its sprite
                                    // and reference are dropped.
                                    stage.update();
                                    stage.sprite = null;
                                    stage = null;
                                    clearLevel();
                                    TaskManager.resetAll();
                                    releaseUnusedResources();
                                    break;
                                case 1:
                                    flushMessages();
                                    GameMenu.loadPromptIcons();
                                    break;
                            }
                            break;
                        case 3:
                            // Type 3 runs steps 0 to 4. Step 0 releases trigger sprites and prompt
                            // icons, step 1 clears items and the level, step 2 only sleeps, step 3
                            // restores state and places entities, and step 4 loads active sprites.
                            switch (transitionStep) {
                                case 0:
                                    StageController.clearAll();
                                    Enumeration enumeration2 = CutsceneManager.getTriggerIds().elements();
                                    while (enumeration2.hasMoreElements()) {
                                        int intValue2 = ((Integer) enumeration2.nextElement()).intValue();
                                        SpriteManager.releaseSprite(intValue2);
                                    }
                                    // Drops the three prompt icon references so their images can
                                    // be reclaimed.
                                    ViewPool.enqueue(player);
                                    if (GameMenu.promptIcon1 != null) {
                                        GameMenu.promptIcon1 = null;
                                    }
                                    if (GameMenu.promptIcon2 != null) {
                                        GameMenu.promptIcon2 = null;
                                    }
                                    if (GameMenu.promptIcon3 != null) {
                                        GameMenu.promptIcon3 = null;
                                        break;
                                    }
                                    break;
                                case 1:
                                    Item.clearPool();
                                    clearLevel();
                                    break;
                                case 3:
                                    // Asks for garbage collection before the new stage state is
                                    // loaded.
                                    System.gc();
                                    if (needsCleanup) {
                                        CutsceneManager.loadState();
                                        boolean z3 = false;
                                        needsCleanup = z3;
                                        boolean z4 = z3;
                                    }
                                    TaskManager.restoreState();
                                    // Step 3 places the stage at spawnX and spawnY, which
                                    // startLevelTransition stored before queueing the transition.
                                    placeEntities();
                                    releaseUnusedResources();
                                    break;
                                case 4:
                                    Enumeration enumeration3 = CutsceneManager.getActiveIds().elements();
                                    while (enumeration3.hasMoreElements()) {
                                        int intValue3 = ((Integer) enumeration3.nextElement()).intValue();
                                        SpriteManager.ensureSprite(intValue3);
                                        gameScreen.sleep(2);
                                    }
                                    // Last step of a type 3 transition: loads active sprites,
                                    // updates stage objects and resets the cutscene manager.
                                    StageController.updateObjects();
                                    CutsceneManager.reset();
                                    break;
                            }
                            sleep(2);
                            break;
                    }
                    // The step counter advances after each step's work. For type 3 (5 steps),
                    // steps 0 to 4 run on five frames, and after step 4 the counter reaches 5 and
                    // marks the transition done.
                    if (!transitionDone && (transitionStep = transitionStep + 1) >= transitionSteps) {
                        transitionDone = true;
                    }
                    boolean z5 = false;
                    // Queues the target state once the last step has run. The switch itself
                    // happens at the start of the next update.
                    if (transitionRunning && transitionDone) {
                        requestState(transitionNext);
                        transitionRunning = false;
                        transitionNext = -1;
                        z5 = true;
                    }
                    if (z5) {
                        busy = false;
                        return;
                    }
                    return;
                } else if (i12 == 2) {
                    graphics.setColor(0);
                    int i15 = screenWidth;
                    int i16 = screenHeight;
                    Graphics graphics6 = graphics;
                    graphics6.fillRect(0, 0, i15, i16);
                    // Only types 2 and 3 show the random message text, centred on screen.
                    if (transitionType != 0 && transitionType != 1) {
                        String text = SpriteManager.getText(messageId);
                        int i17 = screenWidth >> 1;
                        int i18 = screenHeight >> 1;
                        int i19 = screenWidth - 40;
                        int i20 = (screenWidth >> 1) + 40;
                        if (text != null && transitionType != 1) {
                            ScrollText.drawTextWrapped(graphics, text, 6, i17, i18, i19, i20, 0, 3);
                        }
                    }
                    // The loading sprite is created once the sprite table exists, placed at 88,208
                    // and given a velocity of (0, -1). Later frames advance it by frameDelta
                    // before drawing.
                    if (loadingScreen == null) {
                        if (SpriteManager.sprites != null) {
                            SpriteManager.ensureSprite(2);
                            loadingScreen = new Sprite2();
                            loadingScreen.setSprite(SpriteManager.getSprite(2));
                            loadingScreen.setPosition(88, 208);
                            loadingScreen.setVelocity(0, -1);
                            loadingScreen.draw();
                            return;
                        }
                        return;
                    }
                    loadingScreen.advance(frameDelta);
                    loadingScreen.draw();
                    return;
                } else {
                    return;
                }
            case 5:
                int i21 = i;
                GameScreen gameScreen3 = this;
                if (i21 == 0) {
                    // State 5 entry sets the gameplay soft keys (36 left, 29 right), resumes a
                    // saved chapter's cutscene channel and then clears it, and prepares the
                    // effect, skill and item pools.
                    setSoftKeys(36, 29, true);
                    if (StageController.savedChapter > 0) {
                        CutsceneManager.startChannel(CutsceneManager.findChannel(StageController.savedChapter));
                        StageController.savedChapter = 0;
                    }
                    TaskManager.update();
                    if (ready) {
                        SoundPlayer.playSound(0, -1);
                    }
                    SkillEffect.initPool();
                    EffectObject.initPool();
                    Item.initPool();
                    return;
                } else if (i21 == 1) {
                    // Records this frame's delta for other code before the session update.
                    lastTick = frameDelta;
                    SoundPlayer.resumeSound();
                    StageController.showNextDialog();
                    session.update();
                    player.onHide();
                    ViewPool.flush();
                    // Cutscene channels advance only while no message box is active, but the
                    // camera updates every frame.
                    if (!MessageBox.anyActive()) {
                        CutsceneManager.updateChannel();
                    }
                    CutsceneManager.updateCamera();
                    return;
                } else if (i21 != 2 || stateChangePending) {
                    return;
                } else {
                    // Redraws the tile layers when the sub-screen panel is invalid or a redraw was
                    // forced. The loop passes null graphics for layers 0 to rowCount - 3, then
                    // layer 0 is drawn to the screen. With rowCount 4, layers 0 and 1 get null,
                    // then layer 0 is drawn.
                    if (!session.getSubScreen().isPanelValid() || forceRedraw) {
                        int i22 = TileMap.rowCount - 1;
                        for (int i23 = 0; i23 < i22; i23++) {
                            if (i23 != TileMap.rowCount - 2) {
                                Sprite2.drawLayer((Graphics) null, 0, 0, i23);
                            }
                        }
                        Sprite2.drawLayer(graphics, 0, 0, 0);
                    }
                    updateTimer();
                    session.render();
                    player.paint();
                    forceRedraw = false;
                    CutsceneManager.drawOverlay();
                    // Soft key labels are hidden while a cutscene channel is current.
                    if (!CutsceneManager.hasCurrentChannel()) {
                        drawSoftKeys();
                        return;
                    }
                    return;
                }
            case 7:
                return;
            default:
                new StringBuffer().append("State [").append(state).append("] is undefined.").toString();
                return;
        }
    }

    /**
     * Starts a timer measured against now. While it runs, updateTimer blanks the screen.
     */
    public static void startTimer(int i, int i2, boolean z) {
        timerStart = now;
        timerDuration = (long) i;
        timerRepeat = z;
        timerActive = true;
    }

    /**
     * Zeroing the duration ends the blanking on the next updateTimer call.
     */
    public static void stopTimer() {
        timerDuration = 0;
        timerStart = 0;
        timerRepeat = false;
        timerActive = false;
    }

    public static boolean isTimerActive() {
        return timerActive;
    }

    /**
     * While the duration is nonzero, each call fills a 176x208 area black and reports active. Once
     * more than the duration has passed since the start, the duration drops to 0, so the following
     * call reports inactive. A negative duration never expires here.
     */
    public static void updateTimer() {
        if (timerDuration != 0) {
            timerActive = true;
            graphics.setColor(0);
            Graphics graphics2 = graphics;
            graphics2.fillRect(0, 0, 176, 208);
        } else {
            timerActive = false;
        }
        if (timerDuration > 0 && now - timerStart > timerDuration) {
            timerDuration = 0;
        }
    }

    /**
     * Pauses the calling thread and discards any interruption or other exception.
     */
    public static void sleep(int i) {
        try {
            Thread.sleep((long) i);
        } catch (Exception e) {
        }
    }

    /**
     * Loads every game table at most once per run, guarded by initialized. Every loader between
     * ConfigReader.init and release reads the open all.ini, so new table loaders belong inside
     * that span.
     */
    private static void loadResources() {
        if (!initialized) {
            SpriteManager.loadTexts();
            System.gc();
            ConfigReader.init("/all.ini");
            DoorObject.loadDoorTable();
            // Builds the trigger table from the LISTDOOR section, whose keys are "0" up to size -
            // 1. Each value is split on commas into ints, and the section is removed once copied.
            if (Trigger.triggerTable == null) {
                Trigger.triggerTable = new Hashtable();
                ConfigReader instance = ConfigReader.getInstance();
                Hashtable section = instance.getSection("LISTDOOR");
                int size = section.size();
                for (int i = 0; i < size; i++) {
                    int[] splitToInts = ConfigReader.splitToInts((String) section.get(String.valueOf(i)), 0, ",", 1);
                    Trigger.triggerTable.put(new Integer(i), splitToInts);
                }
                instance.removeSection("LISTDOOR");
            }
            sleep(1);
            MenuItem.loadItemTable();
            GameMenu.loadMenuTable();
            sleep(1);
            SpriteManager.loadSpriteTable();
            SoundPlayer.loadSoundTable();
            sleep(1);
            SkillEffect.loadSkills();
            EffectObject.loadEffectTable();
            Enemy.loadEnemyTable();
            Npc.loadNpcTable();
            sleep(1);
            Item.loadItemTable();
            Item.loadTransmuteTable();
            Item.loadBagTable();
            PlayerCharacter.loadExpTable();
            sleep(1);
            Buff.loadBuffTable();
            PanelScreen.loadPanelTable();
            PanelScreen.loadStyleTable();
            sleep(1);
            TaskManager.loadTasks();
            Hud.loadHeadIndices();
            ShopTable.loadShopData();
            MessageBox.loadPopData();
            MessageBox.loadTalkerData();
            PlayerCharacter.loadMcConfig();
            ConfigReader.release();
            sleep(1);
            // The font and sprite 4 are loaded after the config file is released, since they do
            // not read it.
            ScrollText.loadFont("/jy.png");
            SpriteManager.ensureSprite(4);
            sleep(1);
            initialized = true;
        }
    }

    /**
     * Queues a type 3 transition into gameplay. The spawn point is stored here and used during the
     * transition's step 3, because requestState only sets flags.
     */
    public static void startLevelTransition(int spawnX2, int spawnY2) {
        transitionType = 3;
        transitionNext = 5;
        requestState(4);
        spawnX = spawnX2;
        spawnY = spawnY2;
    }

    /**
     * Loads each trigger id's sprite with a 2 ms pause between loads. During type 1 transitions,
     * sprite 1 is rebuilt with argument 2 instead of just being ensured.
     */
    private static void flushMessages() {
        Enumeration enumeration = CutsceneManager.getTriggerIds().elements();
        while (enumeration.hasMoreElements()) {
            int intValue = ((Integer) enumeration.nextElement()).intValue();
            if (intValue == 1 && transitionType == 1) {
                SpriteManager.buildSprite(intValue, 2, true, true);
            } else {
                SpriteManager.ensureSprite(intValue);
            }
            sleep(2);
        }
    }

    /**
     * A failure while entering the stage is printed and swallowed, so the transition still counts
     * its steps and finishes.
     */
    private static void placeEntities() {
        try {
            StageController.enterStage(spawnX, spawnY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the session, drops the player character and its buffs if present, clears cutscene
     * targets and state, and releases tile layers 0 to rowCount - 2.
     */
    private static void clearLevel() {
        session.reset();
        if (stage != null) {
            stage.sprite = null;
            PlayerCharacter.clearBuffs();
            stage = null;
        }
        CutsceneManager.clearTarget();
        CutsceneManager.clearAll();
        for (int i = 0; i < TileMap.rowCount - 1; i++) {
            Sprite2.releaseLayer(i);
        }
        CutsceneManager.clearActive();
    }

    /**
     * Releases every loaded sprite whose id is neither flagged nor active in CutsceneManager. It
     * runs after the new stage state is loaded, so sprites that stage needs are kept.
     */
    private static void releaseUnusedResources() {
        Enumeration keys = SpriteManager.getSpriteInfo().keys();
        while (keys.hasMoreElements()) {
            Object nextElement = keys.nextElement();
            int intValue = ((Integer) nextElement).intValue();
            if (!CutsceneManager.isFlagSet(intValue) && !CutsceneManager.isActive(intValue)) {
                SpriteManager.releaseSprite(intValue);
            }
        }
    }

    /**
     * Pauses sound before the base class handles leaving.
     */
    public final void onLeave() {
        SoundPlayer.pauseSound();
        super.onLeave();
    }

    /**
     * When returning from a pause, forces a redraw, reactivates a loaded menu, refocuses a valid
     * sub-screen panel and pushes view 150. It then handles any prompt queued by requestPrompt
     * before the base class runs.
     */
    public final void onEnter() {
        if (GameCanvas.paused) {
            forceRedraw = true;
            if (player.loaded) {
                player.active = true;
            }
            if (session.getSubScreen().isPanelValid()) {
                session.getSubScreen().onFocus(true);
                player.goBack();
            }
            ViewPool.pushView(ViewPool.obtain(150, (Object) null));
            if (waitRequested) {
                waitRequested = false;
                // hasStarted is set just before the branches, so each count takes its first
                // branch. Count 1 clears hold flags and adds 10000 gold. Count 4 adds 10000 gold
                // and calls teleportTo. Counts 5, 6 and 7 call buyItem with 83, 81 and 85, with 5
                // and 6 also adding 10000 gold. Count 2 and any unlisted count add defaultWait.
                int count = BaseForm.getCount();
                if (count > 0) {
                    hasStarted = true;
                    if (count == 1) {
                        if (hasStarted) {
                            CutsceneManager.clearHoldFlags();
                            stage.addGold(10000);
                        } else {
                            StageController.clearDialogs();
                            startLevelTransition(spawnX, spawnY);
                        }
                    } else if (count == 4) {
                        if (hasStarted) {
                            stage.addGold(10000);
                            stage.teleportTo(PlayerCharacter.baseHp, PlayerCharacter.baseMp);
                        } else {
                            StageController.showHint(3, 205, 1000);
                        }
                    } else if (count == 5) {
                        if (hasStarted) {
                            stage.buyItem(83, 1, 0);
                            stage.addGold(10000);
                        } else {
                            GameMenu.showMenu(44);
                        }
                    } else if (count == 6) {
                        if (hasStarted) {
                            stage.buyItem(81, 1, 0);
                            stage.addGold(10000);
                        } else {
                            GameMenu.showMenu(44);
                        }
                    } else if (count == 7) {
                        if (hasStarted) {
                            stage.buyItem(85, 1, 0);
                        } else {
                            GameMenu.showMenu(44);
                        }
                    } else if (count == 2) {
                        if (hasStarted) {
                            stage.addGold(defaultWait);
                        } else {
                            GameMenu.showMenu(44);
                        }
                    } else if (hasStarted) {
                        stage.addGold(defaultWait);
                    } else {
                        StageController.showHint(3, 205, 1000);
                    }
                }
                if (hasStarted) {
                    showStatusMessage();
                }
                // The count is reset after each handled prompt, so the same result is not applied
                // twice.
                BaseForm.resetCount();
            }
        }
        super.onEnter();
    }

    /**
     * Draws the current state, matches key sequences against the highest pressed key, then draws
     * the FPS and memory bar and the cheatFlag2 banner on top.
     */
    public final void onRender() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // 600000000 ms is about 6.9 days of run time since the first render.
        if (System.currentTimeMillis() - startTime > 600000000L) {
            timeExpired = true;
        }
        GameScreen gameScreen = this;
        gameScreen.dispatchPhase(2);
        int highestKeyPressed = getHighestKeyPressed();
        // a completed sequence ends the key checks for this frame
        cheatCheck: {
            // A sequence advances when the highest pressed key equals its next expected key, and
            // resets on any other key. A value of -1 (no key) keeps its progress. All seven
            // sequences share their first four keys, so one press can advance several at once.
            if (state == 3 && highestKeyPressed == cheatSeq1[cheatIndex1]) {
                cheatIndex1++;
                if (cheatIndex1 == cheatSeq1.length) {
                    cheatIndex1 = 0;
                    break cheatCheck;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex1 = 0;
            }
            // For this sequence, key 23 also counts as a match at any position. Completing it
            // toggles cheatFlag2.
            if (state == 5 && (highestKeyPressed == cheatSeq2[cheatIndex2] || highestKeyPressed == 23)) {
                cheatIndex2++;
                if (cheatIndex2 == cheatSeq2.length) {
                    cheatIndex2 = 0;
                    cheatFlag2 = !cheatFlag2;
                    break cheatCheck;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex2 = 0;
            }
            if (state == 5 && highestKeyPressed == cheatSeq3[cheatIndex3]) {
                cheatIndex3++;
                if (cheatIndex3 == cheatSeq3.length) {
                    cheatIndex3 = 0;
                    cheatFlag3 = !cheatFlag3;
                    break cheatCheck;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex3 = 0;
            }
            // For this sequence, key 22 also counts as a match at any position. Completing it
            // toggles cheatFlag7.
            if (state == 5 && (highestKeyPressed == cheatSeq7[cheatIndex7] || highestKeyPressed == 22)) {
                StringBuffer stringBuffer = new StringBuffer();
                StringBuffer append = stringBuffer.append(highestKeyPressed);
                String str = " ssss";
                stringBuffer.append(str).toString();
                cheatIndex7++;
                if (cheatIndex7 == cheatSeq7.length) {
                    cheatIndex7 = 0;
                    cheatFlag7 = !cheatFlag7;
                    break cheatCheck;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex7 = 0;
            }
            // Unlike the other sequences, this one is matched in every state. Pressing 16, 17, 7,
            // 15, 12, 15, 17 toggles the FPS overlay.
            if (highestKeyPressed == cheatSeq4[cheatIndex4]) {
                cheatIndex4++;
                if (cheatIndex4 == cheatSeq4.length) {
                    cheatIndex4 = 0;
                    showFps = !showFps;
                    break cheatCheck;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex4 = 0;
            }
            if (state == 5 && highestKeyPressed == cheatSeq5[cheatIndex5]) {
                cheatIndex5++;
                if (cheatIndex5 == cheatSeq5.length) {
                    cheatIndex5 = 0;
                    break cheatCheck;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex5 = 0;
            }
            // Being last, this check also runs in frames where no earlier sequence completed.
            // Completing it toggles cheatFlag6.
            if (state == 5 && highestKeyPressed == cheatSeq6[cheatIndex6]) {
                cheatIndex6++;
                if (cheatIndex6 == cheatSeq6.length) {
                    cheatIndex6 = 0;
                    cheatFlag6 = !cheatFlag6;
                }
            } else if (highestKeyPressed != -1) {
                cheatIndex6 = 0;
            }
        }
        if (showFps) {
            frameCount++;
            long j = now;
            // Recomputes fps once more than 1000 have passed since the last sample. For example,
            // 25 frames over 1250 gives 1000 * 25 / 1250 = 20.
            if (j - lastFpsTime > 1000) {
                fps = 1000 * frameCount / (int) (j - lastFpsTime);
                frameCount = 0;
                lastFpsTime = j;
            }
            int i3 = screenWidth;
            int i4 = screenHeight;
            Graphics graphics2 = graphics;
            // Resets the clip to the full screen so the bar is not cut off by a clip left by the
            // state's drawing.
            graphics2.setClip(0, 0, i3, i4);
            graphics.setColor(-16777216);
            int i5 = screenWidth;
            Graphics graphics3 = graphics;
            graphics3.fillRect(0, 0, i5, 20);
            graphics.setColor(16776960);
            StringBuffer stringBuffer2 = new StringBuffer();
            StringBuffer append2 = stringBuffer2.append("FPS = ");
            StringBuffer append3 = stringBuffer2.append(fps);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT in MIDP Graphics, so the FPS value sits at
            // the left of the bar and the free/total memory in KB at the right.
            drawText(stringBuffer2.toString(), 5, 5, 20);
            long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
            long freeMemory = Runtime.getRuntime().freeMemory() / 1024;
            StringBuffer stringBuffer3 = new StringBuffer();
            StringBuffer append4 = stringBuffer3.append("MEM: ");
            StringBuffer append5 = stringBuffer3.append(freeMemory);
            StringBuffer append6 = stringBuffer3.append("/");
            StringBuffer append7 = stringBuffer3.append(totalMemory);
            drawText(stringBuffer3.toString(), 171, 5, 24);
        }
        // Draws the banner text 24 pixels left of centre, 50 pixels from the top, while cheatFlag2
        // is on.
        if (cheatFlag2) {
            graphics.setColor(16773666);
            StringBuffer stringBuffer4 = new StringBuffer();
            StringBuffer append8 = stringBuffer4.append("-无敌模式-");
            int i6 = screenWidth >> 1;
            drawText(stringBuffer4.toString(), i6 - 24, 50, 20);
        }
    }

    /**
     * The exit phase must run before state changes so it acts on the old state. The entry and
     * update phases then run in the same frame for the new state.
     */
    public final void onUpdate() {
        GameScreen gameScreen = this;
        if (stateChangePending) {
            gameScreen.dispatchPhase(3);
            stateChangePending = false;
            firstFrame = true;
            state = nextState;
            nextState = -1;
        }
        if (firstFrame) {
            firstFrame = false;
            stateFrames = 0;
            stateTime = 0;
            gameScreen.dispatchPhase(0);
        }
        gameScreen.dispatchPhase(1);
        stateFrames++;
        stateTime += frameDelta;
    }

    /**
     * Arms the one-time CutsceneManager.loadState call in the next type 1 or type 3 transition.
     */
    public static void setNeedsCleanup(boolean z) {
        needsCleanup = z;
    }

    /**
     * Shows text 104 when CutsceneManager.saveState returns true, otherwise 121. With a player
     * character present, the hint is skipped if an update is pending, that flag is cleared, and
     * restoreFull is called.
     */
    public static void showStatusMessage() {
        int i = 121;
        if (CutsceneManager.saveState()) {
            i = 104;
        }
        if (stage != null) {
            if (!stage.hasPendingUpdate) {
                StageController.showHint(3, i, 1000);
            }
            stage.hasPendingUpdate = false;
            stage.restoreFull();
            return;
        }
        StageController.showHint(3, i, 1000);
    }

    /**
     * A label is drawn with style argument 1 while its key index (18 left, 19 right) is pressed,
     * and 15 otherwise. Labels sit at x 2 and x 148 on row 193, with anchor TOP|LEFT.
     */
    private static void drawSoftKeys() {
        if (softKeysVisible) {
            if (isKeyPressed(18)) {
                leftKeyDown = true;
            } else {
                leftKeyDown = false;
            }
            if (isKeyPressed(19)) {
                rightKeyDown = true;
            } else {
                rightKeyDown = false;
            }
            int i = 15;
            if (leftKeyDown) {
                i = 1;
            }
            if (leftSoftKeyText != -1) {
                ScrollText.drawText(graphics, SpriteManager.getText(leftSoftKeyText), i, 2, 193, 20);
            }
            int i2 = 15;
            if (rightKeyDown) {
                i2 = 1;
            }
            if (rightSoftKeyText != -1) {
                ScrollText.drawText(graphics, SpriteManager.getText(rightSoftKeyText), i2, 148, 193, 20);
            }
        }
    }

    /**
     * Makes the labels visible and stores both text ids. Pass -1 to hide one side's label.
     */
    public static void setSoftKeys(int i, int i2, boolean z) {
        softKeysVisible = true;
        int i3 = i2;
        int i4 = i;
        leftSoftKeyText = i;
        rightSoftKeyText = i3;
    }

    /**
     * waitRequested is set even when a menu already exists and false is returned. The canvas opens
     * only when MainCanvas.menu is null.
     */
    public static boolean requestPrompt(int i) {
        waitRequested = true;
        if (MainCanvas.menu == null) {
            MainCanvas.openCanvas(JMIDlet.game, i);
            return true;
        }
        return false;
    }

    /**
     * True when any of BaseForm entries 7, 6, 5 or 2 is enabled.
     */
    public static boolean isDirectionHeld() {
        return BaseForm.isPayEnabled(7) || BaseForm.isPayEnabled(6) || BaseForm.isPayEnabled(5) || BaseForm.isPayEnabled(2);
    }

    /**
     * Clamps to 0 to 7 before showing the status message, so 9 becomes 7 and -1 becomes 0.
     */
    public static void setWeaponLevel(int i) {
        weaponLevel = i;
        if (weaponLevel > 7) {
            weaponLevel = 7;
        } else if (weaponLevel < 0) {
            weaponLevel = 0;
        }
        showStatusMessage();
    }

    /**
     * Only the upper bound is clamped, so 5 becomes 2 while a negative value is kept.
     */
    public static void setSpeedLevel(int i) {
        speedLevel = i;
        if (speedLevel > 2) {
            speedLevel = 2;
        }
        showStatusMessage();
    }

    /**
     * Restores the same spawn point the static initializer sets.
     */
    public static void resetSpawn() {
        spawnX = 0;
        spawnY = 2;
    }

    protected final void pointerDragged(int i, int i2) {
    }

    protected final void pointerPressed(int i, int i2) {
    }

    /**
     * Converts a touch release into a key press. The first matching rect wins: codes -6 and -7 for
     * the two corner buttons, and the digit codes 49, 51, 55 and 57 (keys 1, 3, 7, 9) for the
     * bottom row.
     */
    protected final void pointerReleased(int i, int i2) {
        GameCanvas gameCanvas = this;
        if (pointInRect(i, i2, pauseButtonRect)) {
            gameCanvas.keyPressed(-6);
        } else if (pointInRect(i, i2, menuButtonRect)) {
            gameCanvas.keyPressed(-7);
        } else if (pointInRect(i, i2, key1ButtonRect)) {
            gameCanvas.keyPressed(49);
        } else if (pointInRect(i, i2, key3ButtonRect)) {
            gameCanvas.keyPressed(51);
        } else if (pointInRect(i, i2, key7ButtonRect)) {
            gameCanvas.keyPressed(55);
        } else if (pointInRect(i, i2, key9ButtonRect)) {
            gameCanvas.keyPressed(57);
        }
    }

    static {
        boolean z = false;
        new Vector();
        ready = z;
        lastTick = 0;
        session = new StageController();
        player = new GameMenu();
        timerStart = 0;
        timerDuration = 0;
        timerRepeat = z;
        timerActive = z;
        busy = z;
        loading = z;
        // Text id used by the transition draw phase until the first transition entry picks a
        // random one.
        messageId = 321;
        forceRedraw = z;
        startTime = 0;
        timeExpired = z;
        int[] iArr = new int[7];
        cheatSeq1 = iArr;
        cheatSeq1[0] = 16;
        cheatSeq1[1] = 17;
        cheatSeq1[2] = 7;
        cheatSeq1[3] = 15;
        cheatSeq1[4] = 10;
        cheatSeq1[5] = 15;
        cheatSeq1[6] = 17;
        int[] iArr2 = new int[7];
        cheatSeq2 = iArr2;
        cheatSeq2[0] = 16;
        cheatSeq2[1] = 17;
        cheatSeq2[2] = 7;
        cheatSeq2[3] = 9;
        cheatSeq2[4] = 13;
        cheatSeq2[5] = 15;
        cheatSeq2[6] = 17;
        int[] iArr3 = new int[7];
        cheatSeq3 = iArr3;
        cheatSeq3[0] = 16;
        cheatSeq3[1] = 17;
        cheatSeq3[2] = 7;
        cheatSeq3[3] = 15;
        cheatSeq3[4] = 9;
        cheatSeq3[5] = 15;
        cheatSeq3[6] = 17;
        int[] iArr4 = new int[7];
        cheatSeq4 = iArr4;
        cheatSeq4[0] = 16;
        cheatSeq4[1] = 17;
        cheatSeq4[2] = 7;
        cheatSeq4[3] = 15;
        cheatSeq4[4] = 12;
        cheatSeq4[5] = 15;
        cheatSeq4[6] = 17;
        int[] iArr5 = new int[7];
        cheatSeq5 = iArr5;
        cheatSeq5[0] = 16;
        cheatSeq5[1] = 17;
        cheatSeq5[2] = 7;
        cheatSeq5[3] = 15;
        cheatSeq5[4] = 13;
        cheatSeq5[5] = 15;
        cheatSeq5[6] = 17;
        int[] iArr6 = new int[7];
        cheatSeq6 = iArr6;
        cheatSeq6[0] = 16;
        cheatSeq6[1] = 17;
        cheatSeq6[2] = 7;
        cheatSeq6[3] = 15;
        cheatSeq6[4] = 7;
        cheatSeq6[5] = 15;
        cheatSeq6[6] = 17;
        int[] iArr7 = new int[7];
        cheatSeq7 = iArr7;
        cheatSeq7[0] = 16;
        cheatSeq7[1] = 17;
        cheatSeq7[2] = 7;
        cheatSeq7[3] = 15;
        cheatSeq7[4] = 15;
        cheatSeq7[5] = 15;
        cheatSeq7[6] = 17;
        // True at start so the first qualifying transition restores cutscene state.
        needsCleanup = true;
        leftSoftKeyText = -1;
        rightSoftKeyText = -1;
        leftKeyDown = z;
        rightKeyDown = z;
        softKeysVisible = true;
        // Gold amount applied by onEnter for prompt counts without their own branch.
        defaultWait = 100000;
        waitRequested = z;
        spawnX = 0;
        spawnY = 2;
        gamePaused = z;
        // With music on, state 3's menu leaves item 1 disabled and not preselected.
        musicOn = true;
        score = 0;
        speedLevel = 0;
        weaponLevel = 0;
        // Bottom-row touch buttons: pause and menu at the two corners (x 0 and 210, y 300), and
        // four 16x16 digit buttons from x 73 to 151 at y 302.
        int[] iArr8 = new int[4];
        pauseButtonRect = iArr8;
        pauseButtonRect[0] = 0;
        pauseButtonRect[1] = 300;
        pauseButtonRect[2] = 30;
        pauseButtonRect[3] = 20;
        int[] iArr9 = new int[4];
        menuButtonRect = iArr9;
        menuButtonRect[0] = 210;
        menuButtonRect[1] = 300;
        menuButtonRect[2] = 30;
        menuButtonRect[3] = 20;
        int[] iArr10 = new int[4];
        key1ButtonRect = iArr10;
        key1ButtonRect[0] = 73;
        key1ButtonRect[1] = 302;
        key1ButtonRect[2] = 16;
        key1ButtonRect[3] = 16;
        int[] iArr11 = new int[4];
        key3ButtonRect = iArr11;
        key3ButtonRect[0] = 99;
        key3ButtonRect[1] = 302;
        key3ButtonRect[2] = 16;
        key3ButtonRect[3] = 16;
        int[] iArr12 = new int[4];
        key7ButtonRect = iArr12;
        key7ButtonRect[0] = 125;
        key7ButtonRect[1] = 302;
        key7ButtonRect[2] = 16;
        key7ButtonRect[3] = 16;
        int[] iArr13 = new int[4];
        key9ButtonRect = iArr13;
        key9ButtonRect[0] = 151;
        key9ButtonRect[1] = 302;
        key9ButtonRect[2] = 16;
        key9ButtonRect[3] = 16;
    }
}
