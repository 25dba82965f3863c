package com.dorverel.app;

import app.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the game application.
 * This class extends MIDlet and manages the game lifecycle.
 * 
 * The MIDlet initializes the game screen and handles application state transitions
 * (start, pause, destroy) through standard MIDP lifecycle methods.
 */
public class JMIDlet extends MIDlet {
    /** Singleton instance of the MIDlet */
    public static JMIDlet midletInstance = null;
    
    /** Reference to the main game screen */
    public static GameScreen game = null;

    /**
     * Constructor for the MIDlet.
     * Loads the game classes by name up front.
     */
    public JMIDlet() {
        // Loading each class by name runs its static initialisation at startup. One try covers
        // every name, so a class that fails to load skips all the names after it.
        try {
            Class.forName("a.c");
            Class.forName("a.a");
            Class.forName("com.dorverel.app.ae");
            Class.forName("com.dorverel.app.s");
            Class.forName("com.dorverel.app.u");
            Class.forName("com.dorverel.app.v");
            Class.forName("com.dorverel.app.e");
            Class.forName("com.dorverel.app.h");
            Class.forName("com.dorverel.app.i");
            Class.forName("com.dorverel.app.j");
            Class.forName("com.dorverel.app.l");
            Class.forName("com.dorverel.app.m");
            Class.forName("com.dorverel.app.n");
            Class.forName("com.dorverel.app.k");
            Class.forName("com.dorverel.app.f");
            Class.forName("com.dorverel.app.o");
            Class.forName("com.dorverel.app.r");
            Class.forName("com.dorverel.app.ab");
            Class.forName("com.dorverel.app.ad");
        } catch (Exception e) {
            e.printStackTrace();
        }

        midletInstance = this;
    }

    /**
     * Called when the MIDlet is started or resumed.
     * Creates the game screen if it doesn't already exist.
     */
    public void startApp() {
        // The game screen is built and initialised only once. Later starts only re-enter it.
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.init();
        }

        game.onEnter();
    }

    /**
     * Called when the MIDlet is paused.
     * Delegates to the game screen's onLeave method.
     */
    public void pauseApp() {
        // This relies on startApp having run first, because game stays null until then.
        game.onLeave();
    }

    /**
     * Called when the MIDlet is being destroyed.
     * Sets the game state to -1 once the game screen exists.
     * @param unconditional whether the MIDlet must be destroyed
     */
    public void destroyApp(boolean unconditional) {
        if (game != null) {
            // Only the shared state flag is set here. The game screen object itself is left in
            // place.
            GameCanvas.state = -1;
        }
    }
}
