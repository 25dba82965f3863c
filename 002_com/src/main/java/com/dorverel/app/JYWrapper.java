package com.dorverel.app;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

import app.game.GameCanvas;

/**
 * Wrapper MIDlet that extends JMIDlet with configuration parsing capabilities.
 * This class reads a configuration file and sets up the game environment.
 * It provides entry points for startup, pause, and destroy operations.
 * 
 * The wrapper reads the Config.ini file, which describes the screens shown
 * before the game and the key values.
 */
public class JYWrapper extends JMIDlet {
    /** Singleton instance of the wrapper MIDlet */
    public static JYWrapper wrapper;
    
    /** Global flag for sound enable/disable state */
    public static boolean soundEnabled;
    
    /** Key values read from the KEY section of the configuration */
    private static int[] configValues = new int[21];

    /** Configuration parser for reading and parsing INI files */
    public static ConfigParser config;
    
    /** Screen width in pixels */
    public static int screenWidth = 0;
    
    /** Screen height in pixels */
    public static int screenHeight = 0;
    /** Canvas that shows the configured screens */
    private static MainCanvas canvas;
    
    /** Thread running the canvas loop */
    private Thread gameThread;

    /**
     * Constructor for JYWrapper.
     * Reads the configuration file from resources, parses it line by line,
     * reads the key values and initializes the key maps.
     * If configuration reading fails, the application terminates.
     */
    public JYWrapper() {
        wrapper = this;
        config = new ConfigParser();
        InputStream stream = GameCanvas.getResource("/Config.ini");

        try {
            ConfigParser parser = config;
            String text = ConfigParser.readAll(stream);
            int length = text.length();
            int pos = 0;
            int lineStart = 0;

            // A line may end in "\n", "\r" or "\r\n". The line is closed at the terminator's
            // index, and then pos moves past the terminator.
            while (pos < length) {
                switch (text.charAt(pos)) {
                    case '\n':
                    case '\r':
                        parser.parseLine(text, lineStart, pos++);
                        // a "\r\n" pair ends a single line
                        if (pos < length && text.charAt(pos) == 10) {
                            ++pos;
                        }

                        lineStart = pos;
                        break;
                    default:
                        ++pos;
                }
            }

            // A last line with no line break is parsed only if it has at least two characters, so
            // a single trailing character is ignored.
            if (lineStart < length - 1) {
                parser.parseLine(text, lineStart, length);
            }

            int i = 0;

            // KEY entries are looked up by the slot number as a string, so slot 5 reads the key
            // "5". The key maps are built only after all 21 slots are filled.
            while (true) {
                if (i >= 21) {
                    GameCanvas.initKeyMaps();
                    break;
                }

                configValues[i] = config.getInt("KEY", "" + i);
                ++i;
            }
        } catch (Exception e) {
            // If the configuration cannot be read or parsed, the application ends here.
            e.printStackTrace();
            this.destroyApp(true);
            this.notifyDestroyed();
        }

    }

    /**
     * Called when the MIDlet is started or activated.
     * Creates the main canvas if needed, loads the initial screen,
     * starts the canvas thread if not already running, or resumes the game.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        }

        // BEG is the first screen, and it is loaded only on the very first start.
        if (MainCanvas.screenName == null) {
            MainCanvas.screenName = "BEG";
            canvas.loadScreen(MainCanvas.screenName);
        }

        // The first start gives the display to the canvas and starts its loop. Later starts resume
        // the game only while the canvas is paused, which is while the game has control.
        if (this.gameThread == null) {
            Display.getDisplay(this).setCurrent(canvas);
            this.gameThread = new Thread(canvas);
            this.gameThread.start();
        } else if (canvas.paused) {
            try {
                super.startApp();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Called when the MIDlet is being destroyed.
     * Invokes the parent MIDlet's destroyApp method.
     * @param unconditional whether the MIDlet must be destroyed
     */
    public void destroyApp(boolean unconditional) {
        try {
            super.destroyApp(unconditional);
        } catch (Exception e) {
        }

    }

    /**
     * Called when the MIDlet is paused.
     * Only pauses if the canvas thread is running and the canvas is paused.
     */
    public void pauseApp() {
        // The game is paused only while it has control, which the paused canvas shows. While
        // configured screens are shown, this call does nothing.
        if (this.gameThread != null && canvas.paused) {
            super.pauseApp();
        }

    }

    /**
     * Invokes the base MIDlet pause.
     */
    public final void pauseBase() {
        // Lets MainCanvas reach the base pause without the paused-canvas check in pauseApp.
        super.pauseApp();
    }

    /**
     * Invokes the base MIDlet start.
     */
    public final void startBase() {
        try {
            super.startApp();
        } catch (Exception e) {
        }

    }
}
