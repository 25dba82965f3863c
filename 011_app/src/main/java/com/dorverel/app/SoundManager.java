/*
 * Plays one sound at a time through a single MMAPI Player. loadSoundTable reads sound file names
 * from /sound.ini, and play swaps in a new prefetched player whenever the sound id changes. pause
 * and resume stop and restart that player, remembering which sound was playing. The static player,
 * currentSound and currentLoops are shared by every method, so loadSoundTable must run before
 * play.
 */
package com.dorverel.app;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import com.dorverel.graphics.Graphics2;
import com.dorverel.graphics.IniLoader;

public final class SoundManager {

    private static String[] soundNames;
    private static Hashtable soundTable;

    private static int[] soundIndex;

    private static Player player;
    private static int currentSound = -1;
    private static int currentLoops = 1;
    private static int pausedSound = -1;

    private static boolean loaded = false;

    /**
     * 加载 /sound.ini 文件
     */
    public static void loadSoundTable() {

        // The ini file is read only once, but the name arrays are rebuilt from the table on every
        // call.
        if(!loaded) {

            if(soundTable == null) soundTable = IniLoader.load("/sound.ini", 0, 3, "SOUND", "UTF-8");
            loaded = true;
        }
        int size = soundTable.size();
        soundNames = new String[size];
        soundIndex = new int[size];

        // Table keys must be Integers from 0 to size-1, since a missing key yields null and a
        // NullPointerException; column 0 holds the file name.
        for(int index = 0; index < size; index++) {
            Integer k = new Integer(index);
            String[] data = (String[])soundTable.get(k);
            soundNames[index] = data[0];
            soundIndex[index] = index;
        }
    }

    private static Player createPlayer(String afileName) {

        // Names ending in .wav, in any case, open as audio/x-wav and all others as MIDI; any
        // failure returns null, and play then skips starting.
        String fileType = "audio/midi";
        Player player;
        if(afileName.toLowerCase().endsWith(".wav")) { fileType ="audio/x-wav"; }
        try {
            player = Manager.createPlayer(Graphics2.openResource("/".concat(afileName)), fileType);
            player.prefetch();
            return player;

        } catch(IOException io) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("io异常：").append(io.toString());
        } catch(MediaException media) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("media异常：").append(media.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 播放音频，。SoundID, the id of sound to play。
     * @param sound int
     * @param loops int
     */
    public static void play(int sound, int loops) {
        if(!com.dorverel.app.Game.g_soundEnabled) {
            return;
        }
        // A new sound stops and closes the old player first. The same sound already in state 400
        // (STARTED) returns, and the same sound after a stop restarts on its existing player.
        if(sound != currentSound) {
            if(player != null) {
                stop();
                player.close();
            }
            player = createPlayer(soundNames[soundIndex[sound]]);
        }
        else if(player.getState() == 400) {
            return;
        }
        if(player != null) {
            try {
                player.setLoopCount(loops);
                player.start();
                // currentSound and currentLoops change only after start succeeds.
                currentSound = sound;
                currentLoops = loops;

            } catch(MediaException media) {

                StringBuffer buffer = new StringBuffer();
                buffer.append("播放异常：").append(media.toString());
            }
        }
    }

    public static void stop() {

        if (player == null) return;
        try {
            player.stop();
        } catch(MediaException media) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("停止player异常：").append(media.toString());
        }
    }

    public static void pause() {
        // Only a sound that is playing is remembered, so pausing during silence keeps the earlier
        // pausedSound.
        if(player != null) if(player.getState() == 400) {
            pausedSound = currentSound;
            stop();
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("声音pause：").append(pausedSound);
    }

    public static void resume() {

        // Nothing resumes while Graphics2.gamePaused is set. The sound restarts with the last loop
        // count, and pausedSound is cleared so a second resume does nothing.
        if (!Graphics2.gamePaused) {
            if(pausedSound >= 0) {
                play(pausedSound, currentLoops);
                pausedSound = -1;
            }
        }
    }
}
