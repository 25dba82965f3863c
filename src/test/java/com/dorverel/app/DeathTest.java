package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The battle stage's wolf (north-west, 200 attack) kills a new hero; the death menu takes him back to town. */
public class DeathTest {

	@Test
	public void aFallenHeroGetsTheDeathMenuAndGoesBackToTownWithLife() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toBattleStage();
		GameDriver.holdUntil(GameDriver.UP, "the wolf's row", () -> GameContext.hero.getTileY() <= 70 || GameMenu.active2);
		GameDriver.holdUntil(GameDriver.LEFT, "the wolf", () -> GameMenu.active2);
		assertTrue(GameContext.hero.isDead());

		GameDriver.chooseMenuItem(1, "back to town", () -> GameContext.getChapterId() == 1 && GameContext.getStageId() == 1);
		GameDriver.waitFor("the town", () -> GameDriver.sceneState() == 4);
		assertFalse(GameContext.hero.isDead());
		assertTrue(GameContext.hero.life > 0);
	}
}
