package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Skill 2 (5 mp at level 0, 3 s cooldown, no target needed) on hot key 1, set as the skill tree sets it. */
public class SkillTest {

	@Test
	public void aSkillCostsManaAndWaitsOutItsCooldown() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		final MainCharacter hero = GameContext.hero;
		// Hot key 1 (slot 0) gets skill 2.
		GameContext.panelLayer.setSlot(0, 2, 2);
		final int[] slot = GameContext.panelLayer.getSlot(0);
		// extraCount is read as the hero's mana.
		final int mana = hero.extraCount;

		GameDriver.pressUntil(GameDriver.KEY_1, "the skill", () -> hero.extraCount < mana);
		assertEquals(mana - 5, hero.extraCount);
		// slot[2] is the cooldown countdown; a cast is refused while it is above 0.
		assertTrue("the cooldown runs", slot[2] > 0);
		// A single press inside the 3 s cooldown must leave the mana unchanged.
		GameDriver.keys(GameDriver.KEY_1);
		assertEquals("no cast while it cools down", mana - 5, hero.extraCount);

		GameDriver.waitFor("the end of the cooldown", () -> slot[2] <= 0);
		GameDriver.pressUntil(GameDriver.KEY_1, "the skill again", () -> hero.extraCount < mana - 5);
		assertEquals(mana - 10, hero.extraCount);
	}
}
