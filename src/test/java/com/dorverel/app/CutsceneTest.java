package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The battle stage opens with its script 1 (3 s, named by the stage's kill-portal record): input waits for it, and the
 * script's QTE prompt (command 73: fire or 5) stays up under another key and closes on the key it asks for.
 */
public class CutsceneTest {

	@Test
	public void aStageScriptPlaysFirstHoldsTheInputAndAsksItsQte() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		GameDriver.westToBattleStage();
		// The script plays as music, and its prompt shows while it plays.
		GameDriver.waitFor("the battle stage's script and its QTE prompt",
				() -> GameContext.musicPlayer.isPlaying() && QteScreen.showing);

		final int x = GameContext.hero.getTileX();
		GameDriver.keys(GameDriver.LEFT, GameDriver.LEFT);
		assertTrue("another key leaves the prompt up", QteScreen.showing);
		// The 3 s script may end before this check, and only then may he have stepped.
		if (GameContext.musicPlayer.isPlaying()) {
			assertEquals("no step while the script plays", x, GameContext.hero.getTileX());
		}
		GameDriver.pressUntil(GameDriver.FIRE, "the QTE answered", () -> !QteScreen.showing);
		GameDriver.waitFor("the script's end", () -> !GameContext.musicPlayer.isPlaying());
		// Once the script ends, the held key moves him again.
		GameDriver.holdUntil(GameDriver.LEFT, "a step after it", () -> GameContext.hero.getTileX() < x);
	}
}
