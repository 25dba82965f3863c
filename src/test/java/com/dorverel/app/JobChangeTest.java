package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The town's job master (180, 200) opens the job change (his script); jobs 1 and 2 follow job 0 from level 10. */
public class JobChangeTest {

	@Test
	public void aJobChangeIsRefusedBelowItsLevelAndDoneAbove() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		GameDriver.holdUntil(GameDriver.UP, "the job master's row", () -> GameContext.hero.getTileY() <= 204);
		GameDriver.holdUntil(GameDriver.RIGHT, "the job master", () -> GameContext.hero.getTileX() >= 168);
		final int[] base = GameContext.hero.stats.getBaseStats();

		GameDriver.pressUntil(GameDriver.FIRE, "the job change", () -> GameContext.objectLayer.hasStatus(16));
		GameDriver.pressUntil(GameDriver.FIRE, "the confirmation", () -> GameMenu.active2);
		GameDriver.chooseMenuItem(0, "change", () -> GameDriver.noticeShown());
		assertEquals("level 1: refused", 0, base[20]);

		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		GameDriver.levelCheat();
		GameDriver.levelCheat();
		assertEquals(11, base[21]);
		GameDriver.pressUntil(GameDriver.FIRE, "the confirmation", () -> GameMenu.active2);
		GameDriver.chooseMenuItem(0, "change", () -> base[20] != 0);
		assertTrue(base[20] == 1 || base[20] == 2);
	}
}
