package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Auto-fight (system menu "自动战斗", command 145 with 1): the hero becomes job 129 at level 99. */
public class AutoFightTest {

	@Test
	public void autoFightTurnsTheHeroIntoTheDemoJob() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.systemMenu(9, "auto-fight", () -> GameContext.hero.isAutoFight());
		// Base stat 20 holds the job, which auto-fight sets to 129.
		assertEquals(129, GameContext.hero.stats.getBaseStats()[20]);
		assertEquals(99, GameContext.hero.getLevel());
		// Entry 1 of hot key slot 0 is set by the switch.
		assertEquals("its skills on the hot keys", 31, GameContext.panelLayer.getSlot(0)[1]);
	}
}
