/*
 * Plays one sound at a time through a single shared MMAPI Player. load reads the sound table once
 * and builds the index-to-file-name arrays. play replaces the player whenever the requested index
 * changes. pause and resume stop the current sound and later restart it with its last loop count.
 * Playback is skipped while GameContext.loaded is false.
 */
package com.dorverel.app;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import app.game.ConfigParser;
import app.game.GameEngine;

public final class SoundManager {
    private static Hashtable sounds;
    private static String[] soundNames;
    private static int[] soundIds;
    private static Player player;
    private static int currentIndex = -1;
    private static int currentLoop = 1;
    private static int pausedIndex = -1;
    private static boolean loaded = false;

    /**
     * The table is read only once, but the name arrays are rebuilt on every call; rows must be
     * keyed 0 to size-1, and column 0 is taken as the file name.
     */
    public static void load() {
        if (!loaded) {
            if (sounds == null) {
                sounds = ConfigParser.loadTable("/sound.ini", 0, 3, "SOUND", "UTF-8");
            }
            loaded = true;
        }
        int size = sounds.size();
        soundNames = new String[size];
        soundIds = new int[size];
        for (int i = 0; i < size; ++i) {
            Integer id = new Integer(i);
            String[] params = (String[])sounds.get(id);
            SoundManager.soundNames[i] = params[0];
            SoundManager.soundIds[i] = i;
        }
    }

    private static Player createPlayer(String resourceName) {
        // Names ending in .wav, in any letter case, play as WAV and all others as MIDI. Any
        // failure in creation or prefetch returns null.
        String type = "audio/midi";
        if (resourceName.toLowerCase().endsWith(".wav")) {
            type = "audio/x-wav";
        }
        try {
            Player p = Manager.createPlayer(GameEngine.getResourceStream(new StringBuffer().append("/").append(resourceName).toString()), type);
            p.prefetch();
            return p;
        }
        catch (IOException e) {
            new StringBuffer().append("io\u5f02\u5e38\uff1a").append(e.toString());
        }
        catch (MediaException e) {
            new StringBuffer().append("media\u5f02\u5e38\uff1a").append(e.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void play(int index, int loop) {
        if (!GameContext.loaded) {
            return;
        }
        // A new index closes the old player before making the next, so a failed creation leaves no
        // player and keeps the old currentIndex. The same index returns early while already
        // STARTED (400) and otherwise restarts the existing player.
        if (index != currentIndex) {
            if (player != null) { player.close(); }
            player = SoundManager.createPlayer(soundNames[soundIds[index]]);
        } else if (player.getState() == 400) {
            return;
        }
        if (player != null) {
            try {
                // currentIndex and currentLoop change only after start succeeds.
                player.setLoopCount(loop);
                player.start();
                currentIndex = index;
                currentLoop = loop;
            }
            catch (MediaException e) {
                new StringBuffer().append("\u64ad\u653e\u5f02\u5e38\uff1a").append(e.toString());
            }
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        // The player and currentIndex are kept, so play with the same index restarts it.
        try {
            player.stop();
        }
        catch (MediaException e) {
            new StringBuffer().append("\u505c\u6b62player\u5f02\u5e38\uff1a").append(e.toString());
        }
    }

    public static void pause() {
        // Only a STARTED player is recorded for resume; pausing a stopped sound leaves pausedIndex
        // as it was.
        if (player != null && player.getState() == 400) {
            pausedIndex = currentIndex;
            SoundManager.stop();
        }
        new StringBuffer().append("\u58f0\u97f3pause\uff1a").append(pausedIndex);
    }

    public static void resume() {
        // Replays with the last loop count and clears the mark, so a second resume does nothing.
        if (pausedIndex >= 0) {
            SoundManager.play(pausedIndex, currentLoop);
            pausedIndex = -1;
        }
    }
}
