/*
 * Walks the new hero toward the wolf until it kills him and the death menu shows, backs out of the
 * in-place revive's pay page unpaid, and then takes the menu's way back to town, where he stands
 * alive.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The battle stage's wolf (north-west, 200 attack) kills a new hero; reviving in place (pay point 3) unpaid brings the
 * death menu back, which then takes him back to town.
 */
public class DeathTest {

	@Test
	public void aFallenHeroGetsTheDeathMenuAndGoesBackToTownWithLife() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toBattleStage();
		final SpriteActor wolf = GameContext.monsters[1];
		long end = System.currentTimeMillis() + 60000;
		// Each step goes along the longer axis to the wolf, for example dx -30 and dy 10 give
		// LEFT, for half a second or until the menu shows. After 60 s the loop stops, and the
		// check below fails.
		while (!GameMenu.showing && System.currentTimeMillis() < end) {
			int dx = wolf.getTileX() - GameContext.hero.getTileX();
			int dy = wolf.getTileY() - GameContext.hero.getTileY();
			int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT) : (dy < 0 ? GameDriver.UP : GameDriver.DOWN);
			final long step = System.currentTimeMillis() + 500;
			GameDriver.holdUntil(key, "a step to the wolf", () -> GameMenu.showing || System.currentTimeMillis() > step);
		}
		assertTrue(GameContext.hero.isDead());

		GameDriver.chooseMenuItem(0, "原地复活 (pay point 3)", () -> GameDriver.staticInt(GameCanvas.class, "payIndex") == 3);
		PayTest.backFromPayPage(3);
		GameDriver.waitFor("unpaid: the death menu again", () -> GameMenu.showing);
		assertTrue(GameContext.hero.isDead());
		// Backing out unpaid leaves pay slot 2's progress at zero.
		assertEquals("no pay counter moves", 0, GameFlags.slots[2].progress);
		// Item 1 of the death menu leads to chapter 1, stage 1.
		GameDriver.chooseMenuItem(1, "back to town", () -> GameContext.getChapterId() == 1 && GameContext.getStageId() == 1);
		GameDriver.waitFor("the town", () -> GameDriver.sceneState() == 4);
		assertFalse(GameContext.hero.isDead());
		assertTrue(GameContext.hero.life > 0);
	}
}
