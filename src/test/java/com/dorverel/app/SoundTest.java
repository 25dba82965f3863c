package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Music off and on from the system menu (commands 121, 120): the game's sound switch follows. */
public class SoundTest {

	@Test
	public void musicTurnsOffAndOn() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		assertTrue("the start's answer: sound on", GameContext.loaded);
		// Items 8 and 7 of the system menu; GameContext.loaded is the switch that the sound
		// follows.
		GameDriver.systemMenu(8, "music off", () -> !GameContext.loaded);
		GameDriver.systemMenu(7, "music on", () -> GameContext.loaded);
	}
}
