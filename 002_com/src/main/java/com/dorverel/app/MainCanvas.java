package com.dorverel.app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.game.GameCanvas;
import app.game.Sprite;

/**
 * Canvas that shows the screens described in the configuration file.
 * This class manages sprites, animations, sounds, text, and user input for those screens.
 * It implements the Runnable interface to support threading for its loop.
 * 
 * Screen types: 1 is shown for a fixed time, 2 waits for a key choice,
 * 3 is a payment screen.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /* =========================
     * State
     * ========================= */
    /** Current screen state: [screen type, remaining display time] */
    private static int[] state = new int[2];
    
    /** Result storage for menu selections */
    private static int[] result = new int[2];

    /* =========================
     * Sprites
     * ========================= */
    /** Number of sprites currently loaded on screen */
    private static int spriteCount;
    
    /** Array of Sprite objects for rendering */
    private static Sprite[] sprites;
    
    /** X position of each sprite as percentage of screen width */
    private static byte[] spriteX;
    
    /** Y position of each sprite as percentage of screen height */
    private static byte[] spriteY;
    
    /** Drawing anchor for each sprite */
    private static byte[] spriteAnim;

    /** Current animation frame index for each sprite */
    private static int[] frameIndex;
    
    /** Animation timer for each sprite */
    private static int[] frameTimer;

    /* =========================
     * Sounds
     * ========================= */
    /** Number of sounds currently loaded */
    private static int soundCount;
    
    /** Array of sound filenames */
    private static String[] soundNames;
    
    /** Array of MIDP Player objects for sound playback */
    private static Player[] players;
    
    /** Array of MIME types for the sounds */
    private static String[] soundTypes;

    /* =========================
     * Texts
     * ========================= */
    /** Number of text elements on screen */
    private static int textCount;
    
    /** Array of text strings to display */
    private static String[] texts;
    
    /** X position of each text as percentage of screen width */
    private static byte[] textX;
    
    /** Y position of each text as percentage of screen height */
    private static byte[] textY;
    
    /** RGB color for each text element */
    private static int[] textColors;
    
    /** Anchor for each text element */
    private static byte[] textAnchors;

    /* =========================
     * Keys
     * ========================= */
    /** Number of key bindings */
    private static int keyMapCount;
    
    /** Key codes that can be pressed */
    private static int[] keyCodes;
    
    /** Response value for each key */
    private static int[] keyResponses;
    
    /** Read position in the key queue */
    private static int keyReadPos = 0;
    
    /** Write position in the key queue */
    private static int keyWritePos = 0;
    
    /** Circular buffer for pending key presses */
    private static int[] keyQueue = new int[16];

    /* =========================
     * Others
     * ========================= */
    /** Choice made on the MOREGAME screen: 1 ends the loop, 0 resumes the game */
    private static int moreGame;
    
    /** Font used for rendering text */
    private static Font textFont = Font.getFont(0, 0, 8);
    
    /** Payment screen ID to display */
    private static int payId;
    
    /** Form created while a payment screen runs */
    public static DefaultForm menu;
    
    /** Canvas to return to from the payment screen */
    private static Canvas returnCanvas;
    
    /** Name of the current payment screen */
    private static String payScreenName;

    /**
     * Singleton instance of MainCanvas.
     */
    private static MainCanvas instance;
    /** Flag indicating if the loop is running */
    private boolean running;
    /** Flag indicating if the canvas is paused */
    public boolean paused;
    
    /** Timestamp of the previous frame */
    private long lastTime;
    
    /** Timestamp of current frame for timing calculations */
    private long now;
    
    /** Flag to track if screen dimensions have been measured */
    private boolean sizeKnown;
    
    /** Background color of the current screen */
    private int bgColor;
    
    /** Current screen ID being displayed (e.g., "BEG", "SOF", etc.) */
    public static String screenName;
    
    /** Cleared when the EXIT screen is declined */
    private static String pendingExit;
    
    /** Hashtable created by the constructor */
    private static Hashtable cache;
    
    /** Left soft key touch area bounds [x, y, width, height] */
    private static int[] softKeyLeftRect = {0, 300, 30, 20};
    
    /** Right soft key touch area bounds [x, y, width, height] */
    private static int[] softKeyRightRect = {210, 300, 30, 20};

    /**
     * Clears all loaded sprites and releases their memory.
     * Called when unloading a screen.
     */
    private static void clearSprites() {
        try {
            int i;
            for(i = 0; i < spriteCount; ++i) {
                sprites[i] = null;
            }

            spriteCount = 0;
            sprites = null;
            spriteX = null;
            spriteY = null;
            spriteAnim = null;
        } catch (Exception e) {
        }
    }

    /**
     * Updates sprite animations based on their frame delays.
     * Called once per frame.
     */
    private static void updateSprites() {
        // The value getPixelValue returns for the current frame is how many passes that frame
        // stays. With a value of 3, a frame shows for three loop passes before frameIndex moves
        // on. frameIndex wraps to 0 at the count from getFrameIndex.
        for (int i = 0; i < spriteCount; i++) {
            int delay = sprites[i].getPixelValue(0, frameIndex[i]);
            if (++frameTimer[i] >= delay) {
                frameTimer[i] = 0;
                if (++frameIndex[i] >= sprites[i].getFrameIndex(0)) {  
                    frameIndex[i] = 0;
                }
            }
        }
    }

    /**
     * Loads all sounds referenced in a screen configuration section.
     * Reads sound filenames from the config and initializes players.
     * @param sectionName The configuration section containing sound definitions
     */
    private static void loadSounds(String sectionName) {
        // If SC is zero or less, soundCount becomes 0 and no player starts. The arrays from the
        // previous screen are left as they were.
        if ((soundCount = JYWrapper.config.getInt(sectionName, "SC")) > 0) {
            soundNames = new String[soundCount];
            players = new Player[soundCount];
            soundTypes = new String[soundCount];

            for(int i = 0; i < soundCount; ++i) {
                soundNames[i] = JYWrapper.config.getStr(sectionName, "SND" + i);
            }
        }

        startSounds();
    }

    /**
     * Starts all loaded sounds by creating MIDP Player instances.
     */
    private static void startSounds() {
        for(int i = 0; i < soundCount; ++i) {
            // Players are created and started while the screen loads, so its sounds begin as soon
            // as it appears.
            players[i] = createPlayer(soundNames[i], soundTypes[i], 60);
        }

    }

    /**
     * Creates a MIDP Player instance for playing a sound file.
     * Detects MIDI and WAV files by header and sets the matching MIME type.
     * 
     * @param soundFile The filename of the sound resource
     * @param mimeType MIME type used when the header is not recognized
     * @param volume Not used; the volume level is always 60
     * @return Started Player instance, or null if sound is disabled or loading fails
     */
    private static Player createPlayer(String soundFile, String mimeType, int volume) {
        // The sound setting is checked when each player is made, so a change made on a screen only
        // affects screens loaded after it.
        if (!JYWrapper.soundEnabled) {
            return null;
        } else {
            try {
                InputStream is = GameCanvas.getResource("/" + soundFile);
                byte[] audioData = GameCanvas.readAll(is);
                is.close();

                StringBuffer header = new StringBuffer();
                // A file shorter than four bytes throws here and ends in the catch below, which
                // returns null.
                header.append((char) audioData[0]);
                header.append((char) audioData[1]);
                header.append((char) audioData[2]);
                header.append((char) audioData[3]);

                String headerStr = header.toString();
                String detectedMimeType = mimeType;
                
                // Detect MIDI format by magic bytes
                if (headerStr.equals("MThd")) {
                    detectedMimeType = "audio/midi";
                }
                // Detect WAV format by magic bytes
                else if (headerStr.equals("RIFF")) {
                    detectedMimeType = "audio/x-wav";
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(audioData);
                Player player = Manager.createPlayer(bais, detectedMimeType);
                player.realize();

                // The level is fixed at 60 on the 0 to 100 scale of VolumeControl.
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(60);
                }

                player.prefetch();
                player.start();
                bais.close();
                return player;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure leaves this sound's slot null, and unloadScreen skips null players.
                return null;
            }
        }
    }

    /**
     * Loads key mappings from a screen configuration section.
     * Key mappings define which keys can be pressed and the responses they give.
     * @param sectionName Configuration section containing key mappings
     */
    private static void loadKeys(String sectionName) {
        // Entries K0 to Kn-1 and R0 to Rn-1 pair each mapped key with its response. If KC is zero
        // or less, the count becomes 0 and no key matches.
        if ((keyMapCount = JYWrapper.config.getInt(sectionName, "KC")) > 0) {
            keyCodes = new int[keyMapCount];
            keyResponses = new int[keyMapCount];

            for(int i = 0; i < keyMapCount; ++i) {
                keyCodes[i] = JYWrapper.config.getInt(sectionName, "K" + i);
                keyResponses[i] = JYWrapper.config.getInt(sectionName, "R" + i);
            }
        }

    }

    /**
     * Clears all key mappings.
     */
    private static void clearKeys() {
        keyCodes = null;
        keyResponses = null;
        keyMapCount = 0;
    }

    /**
     * Converts a key code to its corresponding response.
     * @param keyCode The mapped key code
     * @return The response value, or -1 if key is not mapped
     */
    private static int keyToResponse(int keyCode) {
        // When a key code appears twice, the first entry wins.
        for(int i = 0; i < keyMapCount; ++i) {
            if (keyCodes[i] == keyCode) {
                return keyResponses[i];
            }
        }

        return -1;
    }

    /**
     * Loads text elements from a screen configuration section.
     * @param sectionName Configuration section containing text definitions
     */
    private static void loadTexts(String sectionName) {
        // PX, PY and A are cast to byte, so they must lie between -128 and 127. Percentages from 0
        // to 100 fit.
        if ((textCount = JYWrapper.config.getInt(sectionName, "PC")) > 0) {
            texts = new String[textCount];
            textX = new byte[textCount];
            textY = new byte[textCount];
            textAnchors = new byte[textCount];
            textColors = new int[textCount];

            for(int i = 0; i < textCount; ++i) {
                texts[i] = JYWrapper.config.getStr(sectionName, "P" + i);
                textX[i] = (byte)JYWrapper.config.getInt(sectionName, "PX" + i);
                textY[i] = (byte)JYWrapper.config.getInt(sectionName, "PY" + i);
                textAnchors[i] = (byte)JYWrapper.config.getInt(sectionName, "A" + i);
                textColors[i] = JYWrapper.config.getInt(sectionName, "C" + i);
            }
        }

    }

    /**
     * Clears all loaded text elements.
     */
    private static void clearTexts() {
        texts = null;
        textX = null;
        textY = null;
        textAnchors = null;
        textColors = null;
        textCount = 0;
    }

    /**
     * Loads the key mappings of a choice screen.
     * @param sectionName Configuration section of the screen
     */
    private static void loadOptions(String sectionName) {
        loadKeys(sectionName);
    }

    /**
     * Loads the key mappings of a payment screen and reads its OP, ID and PT entries.
     * @param sectionName Configuration section of the screen
     */
    private static void loadMenuData(String sectionName) {
        loadKeys(sectionName);
        JYWrapper.config.getStr(sectionName, "OP");
        JYWrapper.config.getStr(sectionName, "ID");
        JYWrapper.config.getInt(sectionName, "PT");
    }

    /**
     * Shows the payment screen with the specified ID and pauses the game.
     * @param returnTo Canvas to return to after payment
     * @param paymentId Payment screen identifier
     */
    public static void showPayScreen(Canvas returnTo, int paymentId) {
        returnCanvas = returnTo;
        payId = paymentId;
        // A paymentId of 3 loads the section "PAY3".
        payScreenName = "PAY" + payId;
        instance.loadScreen(screenName = payScreenName);
        Display.getDisplay(JYWrapper.wrapper).setCurrent(instance);
        // The canvas loop has to run again to drive the payment screen. The game is paused only
        // after the display has moved to this canvas.
        instance.paused = false;
        JYWrapper.wrapper.pauseBase();
        // returnCanvas is set only while the screen loads, so loadScreen can use it if the section
        // is missing.
        returnCanvas = null;
    }

    /* =========================
     * Keypad
     * ========================= */
    /**
     * Retrieves the next pressed key from the input queue.
     * Uses a circular buffer to queue keys pressed between frame updates.
     * @return The next key code in the queue, or 0 if empty
     */
    private static int nextKey() {
        // A zero slot means empty, so a key code of 0 can never be queued. The read position moves
        // only when a key is actually taken.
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
     * Event handler called when a key is pressed.
     * Adds the key to the circular input queue; the key is dropped when the queue is full.
     * @param keyCode The MIDP key code
     */
    public final void keyPressed(int keyCode) {
        // If the slot still holds an unread key, the buffer is full. The new key is dropped rather
        // than overwriting the old one.
        if (keyQueue[keyWritePos] == 0) {
            keyQueue[keyWritePos] = keyCode;
            if (++keyWritePos >= 16) {
                keyWritePos = 0;
            }
        }

    }

    /* =========================
     * Game
     * ========================= */

    /**
     * Constructor for MainCanvas.
     * Initializes the canvas, enables full-screen mode, initializes key maps,
     * and retrieves the background color from the config file.
     */
    public MainCanvas() {
        instance = this;
        this.running = true;
        this.paused = false;
        this.lastTime = 0L;
        this.now = 0L;
        this.sizeKnown = false;
        this.bgColor = 0;
        this.setFullScreenMode(true);
        JYWrapper.screenWidth = this.getWidth();
        JYWrapper.screenHeight = this.getHeight();
        GameCanvas.initKeyMaps();
        int i = 0;
        if (cache == null) {
            cache = new Hashtable();
        }

        // loadScreen does not set the background colour, so the first screen's colour is read
        // here. Later screens get theirs in reloadScreen.
        this.bgColor = JYWrapper.config.getHex("BEG", "BGCOLOR");
    }

    /**
     * Paints the current frame to the graphics context.
     * Handles lazy screen size measurement and renders background, sprites, and text.
     * @param g Graphics context to paint on
     */
    protected final void paint(Graphics g) {
        // The size is read again at the first paint, after full-screen mode has been applied in
        // the constructor.
        if (!this.sizeKnown) {
            this.sizeKnown = true;
            JYWrapper.screenWidth = this.getWidth();
            JYWrapper.screenHeight = this.getHeight();
        }

        if (this.running) {
            g.setColor(this.bgColor);
            g.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
            g.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
            // With no sprites, the screen is painted black over the background colour.
            if (spriteCount <= 0) {
                g.setColor(0);
                g.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
                g.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight);
            }

            for (int i = 0; i < spriteCount; i++) {
                // Positions are percentages of the screen size. On a screen 240 pixels wide, an X
                // of 50 draws at 120.
                sprites[i].drawFrame(g, 0, frameIndex[i], JYWrapper.screenWidth * spriteX[i] / 100, JYWrapper.screenHeight * spriteY[i] / 100, spriteAnim[i]);
            }

            for (int i = 0; i < textCount; i++) {
                g.setColor(textColors[i]);
                g.setFont(textFont);
                g.drawString(texts[i], textX[i] * JYWrapper.screenWidth / 100, textY[i] * JYWrapper.screenHeight / 100, textAnchors[i]);
            }
        }
    }

    /**
     * Main loop that runs in a separate thread.
     * Handles frame timing, input processing and screen transitions.
     * Ends the application when the loop stops or fails.
     */
    public final void run() {
        try {
            while (this.running) {
                // While the game has control, the loop only checks the flag every 100 ms.
                if (this.paused) {
                    Thread.sleep(100L);
                    continue;
                }

                this.now = System.currentTimeMillis();
                if (this.lastTime == 0L) {
                    this.lastTime = this.now;
                }

                // The step is capped at 200 ms, so a long stall shortens a timed screen by no more
                // than that. Under 100 ms the loop sleeps for the rest; a 30 ms step sleeps 70 ms.
                // That sleep is not counted in this step but in the next one.
                int deltaTime = (int)(this.now - this.lastTime);
                this.lastTime = this.now;
                if (deltaTime > 200) {
                    deltaTime = 200;
                } else if (deltaTime < 100) {
                    Thread.sleep((long)(100 - deltaTime));
                }

                this.repaint();
                this.serviceRepaints();
                // With no current screen, reloadScreen starts again from BEG.
                if (screenName == null) {
                    this.reloadScreen();
                    continue;
                }

                int key;
                switch (state[0]) {
                    case 1:
                        // A type 1 screen counts D down by real elapsed time. A D of 3000 lasts
                        // about 30 passes of 100 ms.
                        state[1] -= deltaTime;
                        if (state[1] <= 0) {
                            this.reloadScreen();
                        } else {
                            updateSprites();
                        }
                        break;
                    case 2:
                        boolean responseKey = false;
                        // Only one key is taken per pass. An unmapped key is removed and ignored,
                        // and only a mapped key moves on to the next screen.
                        if ((key = nextKey()) != 0) {
                            int response;
                            if ((response = keyToResponse(GameCanvas.getKeyMapping(key))) >= 0) {
                                setResult(0, response);
                                if (screenName.equals("SOF")) {
                                    // A response of 1 turns sound on, and any other mapped
                                    // response turns it off.
                                    boolean soundOn = response == 1;
                                    JYWrapper.soundEnabled = soundOn;
                                    GameScreen.ready = soundOn;
                                } else if (screenName.equals("MOREGAME")) {
                                    if (response == 1) {
                                        moreGame = 1;
                                    } else {
                                        moreGame = 0;
                                    }
                                } else if (screenName.equals("EXIT") && response != 1) {
                                    pendingExit = null;
                                }

                                responseKey = true;
                            }

                            if (responseKey) {
                                this.reloadScreen();
                            }
                        }

                        updateSprites();
                        break;
                    case 3:
                        if (menu == null) {
                            menu = new DefaultForm();
                        }

                        // If there is a canvas to return to, the display goes back to it and the
                        // payment screen is unloaded. Otherwise the screen moves on to its N
                        // entry.
                        if (returnCanvas != null) {
                            Display.getDisplay(JYWrapper.wrapper).setCurrent(returnCanvas);
                            this.unloadScreen(screenName);
                        } else {
                            this.reloadScreen();
                        }

                        if ((key = nextKey()) != 0) {
                            int responseVal;
                            // Unlike the choice screen, only responses above 0 are stored here.
                            if ((responseVal = keyToResponse(GameCanvas.getKeyMapping(key))) > 0) {
                                setResult(0, responseVal);
                            }
                        }
                        break;
                }
            }

            // Leaving the loop, normally or through an exception, ends the application.
            JYWrapper.wrapper.destroyApp(true);
            JYWrapper.wrapper.notifyDestroyed();
        } catch (Exception e) {
            JYWrapper.wrapper.destroyApp(true);
            JYWrapper.wrapper.notifyDestroyed();
        }

    }

    /**
     * Unloads the current screen and loads the one named by its N entry,
     * or loads BEG when no screen is current.
     */
    private void reloadScreen() {
        if (screenName != null) {
            // N must be read before unloadScreen runs, because unloadScreen sets screenName to
            // null.
            String nextScreen = JYWrapper.config.getStr(screenName, "N");
            this.unloadScreen(screenName);
            screenName = nextScreen;
            this.bgColor = JYWrapper.config.getHex(screenName, "BGCOLOR");
        } else {
            screenName = "BEG";
        }

        this.loadScreen(screenName);
    }

    /**
     * Loads a screen from the configuration file.
     * Loads sprites, texts, sounds, and key mappings specific to that screen.
     * When the section does not exist, either resumes the game or stops the loop,
     * depending on the MOREGAME choice.
     * @param sectionName Configuration section defining the screen
     * @return always 0
     */
    public final int loadScreen(String sectionName) {
        // The type is reset first, so a missing section leaves type 0, which the loop's switch
        // ignores.
        state[0] = 0;
        if (sectionName != null) {
            ConfigParser parser = JYWrapper.config;
            if (parser.sections.get(sectionName) != null) {
                if (result != null) {
                    for(int i = 0; i < 2; ++i) {
                        result[i] = 0;
                    }
                }

                // T selects the screen type: 1 is timed, 2 waits for a key choice, 3 is payment.
                state[0] = JYWrapper.config.getInt(sectionName, "T");

                try {
                    if ((spriteCount = JYWrapper.config.getInt(sectionName, "AC")) > 0) {
                        sprites = new Sprite[spriteCount];
                        spriteX = new byte[spriteCount];
                        spriteY = new byte[spriteCount];
                        spriteAnim = new byte[spriteCount];
                        frameIndex = new int[spriteCount];
                        frameTimer = new int[spriteCount];

                        for(int i = 0; i < spriteCount; ++i) {
                            sprites[i] = new Sprite();
                            Sprite sprite = sprites[i];
                            String fileName = JYWrapper.config.getStr(sectionName, "S" + i);
                            InputStream stream = GameCanvas.getResource("/" + fileName);
                            JYWrapper.config.getStr("CNF", "USEBOS");
                            sprite.load(GameCanvas.readAll(stream), 0);
                            if (JYWrapper.config.getInt("CNF", "CACH") != 0) {
                                sprite.cachePalette(0, 0, -1, -1);
                                sprite.releaseBuffers();
                            }

                            // Like the text entries, AX, AY and AA are cast to byte and must fit
                            // between -128 and 127.
                            spriteX[i] = (byte)JYWrapper.config.getInt(sectionName, "AX" + i);
                            spriteY[i] = (byte)JYWrapper.config.getInt(sectionName, "AY" + i);
                            spriteAnim[i] = (byte)JYWrapper.config.getInt(sectionName, "AA" + i);
                        }
                    }
                } catch (Exception e) {
                }

                loadTexts(sectionName);
                loadSounds(sectionName);
                switch (state[0]) {
                    case 1:
                        state[1] = JYWrapper.config.getInt(sectionName, "D");
                        break;
                    case 2:
                        loadOptions(sectionName);
                        break;
                    case 3:
                        loadMenuData(sectionName);
                }

                return 0;
            }
        }

        // Reached when the section does not exist or the name is null. With a MOREGAME choice of
        // 0, the canvas pauses and the game starts or resumes. With 1, the loop stops and run ends
        // the application.
        switch (moreGame) {
            case 0:
                instance.paused = true;
                if (returnCanvas != null) {
                    instance.paused = true;
                    instance.unloadScreen(screenName);
                    returnCanvas = null;
                    screenName = null;
                }

                instance.repaint();
                instance.serviceRepaints();
                JYWrapper.wrapper.startBase();
                break;
            case 1:
                this.running = false;
        }

        return 0;
    }

    /**
     * Unloads the current screen and releases all its resources.
     * Clears sprites, texts, key mappings, and sounds based on screen type.
     * @param sectionName Name of the screen to unload
     * @return always 0
     */
    private int unloadScreen(String sectionName) {
        // The type-specific cleanup relies on state[0] still holding the type of the screen being
        // unloaded.
        switch (state[0]) {
            case 1:
                clearTexts();
                clearSprites();
                break;
            case 2:
                clearKeys();
                break;
            case 3:
                clearKeys();
                payScreenName = null;
                menu = null;
                break;
        }

        screenName = null;
        clearSprites();
        clearTexts();

        for(int i = 0; i < soundCount; ++i) {
            // Each player has its own try, so one failed release does not stop the others.
            try {
                if (players[i] != null) {
                    // Player states 400, 300 and 200 are STARTED, PREFETCHED and REALIZED. Each
                    // step lowers the state so the next check matches, taking a playing sound all
                    // the way to closed.
                    if (players[i].getState() == 400) {
                        players[i].stop();
                    }

                    if (players[i].getState() == 300) {
                        players[i].deallocate();
                    }

                    if (players[i].getState() == 200) {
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
        soundNames = null;
        return 0;
    }

    /**
     * Stores a result value; it is always written to the first slot.
     * @param resultIndex Index in the result array (not used)
     * @param resultValue Value to store
     */
    private static void setResult(int resultIndex, int resultValue) {
        if (result == null) {
            result = new int[2];
        }

        result[0] = resultValue;
    }

    /**
     * Event handler called when the pointer (touch) is pressed.
     * Does nothing.
     * @param x X coordinate of touch
     * @param y Y coordinate of touch
     */
    public final void pointerPressed(int x, int y) {
    }

    /**
     * Tests if touch coordinates fall within a rectangular hit area.
     * @param touchX X coordinate of touch
     * @param touchY Y coordinate of touch
     * @param rect Rectangle bounds [x, y, width, height]
     * @return true if the touch point is within the rectangle
     */
    private static boolean hitTest(int touchX, int touchY, int[] rect) {
        int right = rect[0] + rect[2];
        int bottom = rect[1] + rect[3];
        // The edges are inclusive, with one extra pixel on the left and top. The left rectangle
        // accepts x from -1 to 30 and y from 299 to 320.
        if (touchX + 1 < rect[0]) {
            return false;
        } else if (touchX > right) {
            return false;
        } else if (touchY + 1 < rect[1]) {
            return false;
        } else {
            return touchY <= bottom;
        }
    }

    /**
     * Event handler called when the pointer (touch) is released.
     * Detects hits on soft key areas and translates them to key presses.
     * @param x X coordinate of touch release
     * @param y Y coordinate of touch release
     */
    public final void pointerReleased(int x, int y) {
        if (hitTest(x, y, softKeyLeftRect)) {
            // Touches on these areas are queued as key codes -6 and -7, so they go through the
            // same mapping as keypad presses.
            this.keyPressed(-6);
        } else if (hitTest(x, y, softKeyRightRect)) {
            this.keyPressed(-7);
        }

    }

    /**
     * Event handler called when the canvas is hidden.
     */
    public final void hideNotify() {
    }

    /**
     * Event handler called when the canvas is shown.
     * Clears the paused flag.
     */
    public final void showNotify() {
        // Showing the canvas lets its loop run again. hideNotify leaves the flag unchanged.
        this.paused = false;
    }
}
