package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The battle stage opens with its script 1 (1.5 s, named by the stage's kill-portal record): input waits for it. */
public class CutsceneTest {

	@Test
	public void aStageScriptPlaysFirstAndHoldsTheInput() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toBattleStage();
		GameDriver.waitFor("the battle stage's script", () -> GameContext.musicPlayer.isPlaying());

		final int x = GameContext.hero.getTileX();
		GameDriver.keys(GameDriver.LEFT, GameDriver.LEFT);
		if (GameContext.musicPlayer.isPlaying()) {
			assertEquals("no step while the script plays", x, GameContext.hero.getTileX());
		}
		GameDriver.waitFor("the script's end", () -> !GameContext.musicPlayer.isPlaying());
		GameDriver.holdUntil(GameDriver.LEFT, "a step after it", () -> GameContext.hero.getTileX() < x);
	}
}
