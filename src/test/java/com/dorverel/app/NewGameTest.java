/*
 * Starts a new game and checks where it lands: stage 1, the hero active at level 1 on tile (120,
 * 160), and hint ids 11 and 12 for the stage's soft keys. SaveLoadTest expects the same tile after
 * a load.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameEntersTheFirstStageWithTheHero() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		assertEquals(1, GameContext.getStageId());
		assertTrue(GameContext.hero.hasStatus(16));
		assertEquals(120, GameContext.hero.getTileX());
		assertEquals(160, GameContext.hero.getTileY());
		assertEquals("the stage's soft keys: main menu and system menu", 11, GameContext.topHintId);
		assertEquals(12, GameContext.bottomHintId);
		assertEquals(1, GameContext.hero.getLevel());
	}
}
