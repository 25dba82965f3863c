/*
 * Opens the skill tree tab of the main menu and learns skill 2 with the new hero's single point.
 * It then moves one column right and tries skill 4. stats is the hero's live PlayerStats, so base
 * slot 22 is read as the point count and getSkillState(n)[0] as a skill's learned level.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's skill tree: a new hero's one skill point learns skill 2; skill 4 is then refused. */
public class SkillTreeTest {

	@Test
	public void learningASkillSpendsAPointAndIsRefusedWithoutOne() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		final PlayerStats stats = GameContext.hero.stats;
		assertEquals(1, stats.getBaseStats()[22]);
		assertEquals(0, stats.getSkillState(2)[0]);

		final SkillTree tree = (SkillTree) GameDriver.openMainMenuTab(2);
		GameDriver.pressUntil(GameDriver.FIRE, "skill 2's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "learn", () -> stats.getSkillState(2)[0] == 1);
		assertEquals(0, stats.getBaseStats()[22]);

		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		// The notice from learning skill 2 must end first; column 1 holds skill 4.
		GameDriver.pressUntil(GameDriver.RIGHT, "skill 4", () -> GameDriver.field(tree, "selectedCol") == 1);
		GameDriver.pressUntil(GameDriver.FIRE, "skill 4's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "learn", () -> GameDriver.noticeShown());
		// Skill 4 stays at level 0 because slot 22 dropped to 0 when skill 2 was learned.
		assertEquals("refused: no point left", 0, stats.getSkillState(4)[0]);
	}
}
