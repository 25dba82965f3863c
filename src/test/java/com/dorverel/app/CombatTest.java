package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The battle stage (1-2): the hero at x 200, a slime at x 150 on his row (it stands still and does no harm, 7 life,
 * drops a potion and 10 gold), a wolf far to the north-west; one slime killed opens the portal above it to the field.
 */
public class CombatTest {

	@Test
	public void aKillGivesExperienceAndADropAndOpensThePortal() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toBattleStage();
		final BattleActor slime = (BattleActor) GameContext.monsters[0];
		// Base stat 18 is experience. It is read before the kill so the gain is checked as a
		// difference.
		final int exp = GameContext.hero.stats.getBaseStats()[18];
		final int gold = GameContext.hero.getGold();
		assertEquals(0, ItemStorage.countItem(2001));

		// Stops within 16 of the slime, coming from x 200 toward its x 150, so fire reaches it.
		GameDriver.holdUntil(GameDriver.LEFT, "the slime", () -> GameContext.hero.getTileX() - slime.getTileX() <= 16);
		GameDriver.pressUntil(GameDriver.FIRE, "the kill", () -> slime.isDead());
		GameDriver.waitFor("the experience", () -> GameContext.hero.stats.getBaseStats()[18] > exp);
		// the slime's 30, tripled (pay point 9 is in force and GameContext starts with triple experience unlocked)
		assertEquals(2, GameContext.hero.getLevel());
		// 90 is gained and 40 is taken by the step to level 2.
		assertEquals(exp + 90 - 40, GameContext.hero.stats.getBaseStats()[18]);
		assertEquals("the kill opens the portal", 1, GameContext.teleportState[5]);

		// The drop lands beside him and is picked up without a step: potions go from 0 to 1 and
		// gold rises by 10.
		GameDriver.waitFor("the drop picked up where it falls, beside him", () -> ItemStorage.countItem(2001) == 1 && GameContext.hero.getGold() == gold + 10);
		GameDriver.holdUntil(GameDriver.UP, "the portal", () -> GameContext.getChapterId() == 21);
	}
}
