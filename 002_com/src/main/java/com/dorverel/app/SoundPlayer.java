package com.dorverel.app;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import app.game.GameCanvas;

/**
 * Sound effect player
 *
 */
public final class SoundPlayer {

	/** The player that is playing the currently played audio file */
	private static Player currentPlayer;

	/** Index of the last started sound, -1 before any*/
	private static int currentSound = -1;

	/** Number of loops played last time */
	private static int currentLoops = 1;

	/** Index of the sound that was playing when interrupted, -1 if none*/
	private static int pausedSound = -1;

	/** Audio file name*/
	private static String[] soundNames;

	/** Audio file name index for each sound index*/
	private static int[] soundIds;

	/**
	 * Load information about the game's sound effects from the data file
	 */
	public static void loadSoundTable() {
		ConfigReader ini = ConfigReader.getInstance();
		Hashtable t = ini.getSection("SOUND");
		// ARRAY maps each sound index to a name index, so playSound(i) plays
		// soundNames[soundIds[i]].
		soundIds = ConfigReader.splitToInts((String) t.get("ARRAY"), 0, ",", 0);
		{
			// Names are stored under the keys "0" to NUM-1; a missing key leaves a null name.
			int count = ini.getInt("SOUND", "NUM");
			soundNames = new String[count];
			for (int i = 0; i < count; i++)
				soundNames[i] = (String) t.get(String.valueOf(i));
		}
		ini.removeSection("SOUND");
	}

	/**
	 * Create a sound player
	 * 
	 * @param ix
	 *            Index of sound file names
	 * 
	 * @return Created player
	 */
	private static Player playerFor(int ix) {
		return createPlayer(soundNames[ix]);
	}

	/**
	 * Create a player with the value specified in this method
	 * 
	 * @param name
	 *            Sound file names
	 * 
	 * @return Player, or null if it could not be created
	 */
	private static Player createPlayer(String name) {
		String type = "audio/midi";
		// MIDI is the default; only a ".wav" suffix, in any case, selects WAV.
		if (name.toLowerCase().endsWith(".wav")) {
			type = "audio/x-wav";
		}
		try {
			Player p = Manager.createPlayer(GameCanvas.getResource("/" + name), type);
			p.prefetch();
			return p;
		} catch (IOException e) {
			new StringBuffer().append("io异常：").append(e.toString());
		} catch (MediaException e) {
			new StringBuffer().append("media异常：").append(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null on any failure; playSound skips starting when it gets null.
		return null;
	}

	/**
	 * Play the specified sound
	 * 
	 * @param sound
	 *            Specify the index of the audio file to be played
	 * @param loops
	 *            Loop times, -1 means infinite loops
	 */
	public static void playSound(int sound, int loops) {
		if (!GameScreen.ready)
			return;
		if (currentPlayer == null) {
			currentPlayer = playerFor(soundIds[sound]);
		} else if (sound != currentSound) {
			stopSound();
			currentPlayer.close();
			currentPlayer = null;
			currentPlayer = playerFor(soundIds[sound]);
		} else if (currentPlayer.getState() == 400) {
			return;
		}
		if (currentPlayer != null)
			try {
				currentPlayer.setLoopCount(loops);
				currentPlayer.start();
				// Sound and loop count are recorded only after start() succeeds.
				currentSound = sound;
				currentLoops = loops;
			} catch (MediaException e) {
				new StringBuffer().append("播放异常：").append(e.toString());
			}
	}

	/** stop the currently playing audio file*/
	public static void stopSound() {
		if (currentPlayer == null)
			return;
		try {
			currentPlayer.stop();
		} catch (MediaException e) {
			new StringBuffer().append("停止player异常：").append(e.toString());
		}
	}

	/** Release all resources occupied by sound players*/
	public static void releaseSound() {
		stopSound();
		currentPlayer = null;
	}

	/** Pause the current audio file playback*/
	public static void pauseSound() {
		// A sound is remembered only if it was actually playing, so resume does not revive one
		// that had already ended.
		if (currentPlayer != null && currentPlayer.getState() == 400) {
			pausedSound = currentSound;
			stopSound();
		}
		new StringBuffer().append("声音pause：").append(pausedSound);
	}

	/** Return to the suspended audio file and play it again*/
	public static void resumeSound() {
		if (pausedSound >= 0) {
			new StringBuffer().append("中断回来重新播放声音：").append(pausedSound);
			// Resumes with the loop count of the last start.
			playSound(pausedSound, currentLoops);
			pausedSound = -1;
		} else {
			// With nothing paused, sound 0 loops forever, except in states 0, 1, 4 and 6.
			if (GameScreen.state != 4 && GameScreen.state != 0 && GameScreen.state != 1
					&& GameScreen.state != 6)
				playSound(0, -1);
		}
	}
}
