package com.dorverel.app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The battle stage (1-2): the hero at x 200, a slime at x 150 and a wolf at x 80 on his row. */
public class CombatTest {

	static int life(SpriteActor actor) throws Exception {
		Field life = SpriteActor.class.getDeclaredField("life");
		life.setAccessible(true);
		return life.getInt(actor);
	}

	@Test
	public void anAttackLowersTheSlimesLife() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.holdUntil(GameDriver.LEFT, "the town", () -> GameContext.getChapterId() == 1);
		GameDriver.waitFor("the town", () -> GameDriver.sceneState() == 4);
		GameDriver.holdUntil(GameDriver.LEFT, "the battle stage", () -> GameContext.getStageId() == 2);
		GameDriver.waitFor("the battle stage", () -> GameDriver.sceneState() == 4);
		final SpriteActor slime = GameContext.monsters[0];
		final int full = life(slime);
		assertTrue(full > 0);

		GameDriver.holdUntil(GameDriver.LEFT, "the slime", () -> Math.abs(GameContext.hero.getTileX() - slime.getTileX()) <= 10);
		GameDriver.pressUntil(GameDriver.FIRE, "a hit", () -> life(slime) < full);
	}
}
