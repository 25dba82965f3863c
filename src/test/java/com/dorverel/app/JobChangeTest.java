/*
 * Walks to the job master and tries a job change at level 1, then raises the level twice with the
 * cheat and changes to job 2. base is the hero's stats array, which the game keeps updating, so
 * the asserts read slot 20 for the job, slot 21 for the level and slots 0 to 3 for the stats
 * without fetching the array again. After the change the achievement notice is closed and the
 * warehouse is counted, then one more level checks that the stats grow.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The town's job master (180, 200) opens the job change (his script); jobs 1 and 2 follow job 0 from level 10:
 * job 2 is taken, its stats follow it and its level, the achievement's reward arrives. */
public class JobChangeTest {

	@Test
	public void aJobChangeIsRefusedBelowItsLevelAndDoneAbove() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		GameDriver.holdUntil(GameDriver.UP, "the job master's row", () -> GameContext.hero.getTileY() <= 204);
		GameDriver.holdUntil(GameDriver.RIGHT, "the job master", () -> GameContext.hero.getTileX() >= 168);
		// Later waits poll base[20] directly, which works only because this array is the one the
		// game writes to.
		final int[] base = GameContext.hero.stats.getBaseStats();

		GameDriver.pressUntil(GameDriver.FIRE, "the job change", () -> GameContext.objectLayer.hasStatus(16));
		GameDriver.pressUntil(GameDriver.FIRE, "the confirmation", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "change", () -> GameDriver.noticeShown());
		assertEquals("level 1: refused", 0, base[20]);

		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		GameDriver.levelCheat();
		GameDriver.levelCheat();
		// Two cheats take the hero from level 1 to 11, above the level 10 that jobs 1 and 2 need.
		assertEquals(11, base[21]);
		final ProfessionChangeScreen jobs = GameContext.objectLayer;
		int job2 = 0;
		// The job screen's own list is searched for id 2, so the cursor lands on job 2 whatever
		// its row.
		while (((short[]) GameDriver.fieldValue(jobs, "jobIds"))[job2] != 2) {
			job2++;
		}
		GameDriver.moveCursor(jobs, "selectedIndex", job2);
		GameDriver.pressUntil(GameDriver.FIRE, "the confirmation", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "change to 魔战士", () -> base[20] == 2);
		assertArrayEquals("job 2's stats at level 11 (intellect first)", new int[] {14, 16, 15, 28}, Arrays.copyOf(base, 4));

		GameDriver.waitFor("转职成功", () -> jobs.moveFlag == 2);
		GameDriver.pressUntil(GameDriver.LEFT_SOFT, "the job screen closed", () -> !jobs.hasStatus(16));
		GameDriver.closeNotice("the job change's achievement");
		assertEquals("its reward, in the warehouse", 1, GameDriver.stored(2430));
		// Only the job change's reward, 2430, is expected in the warehouse; item 3068 must stay at
		// 0.
		assertEquals("and not the handbook's, which is below a tenth", 0, GameDriver.stored(3068));
		GameDriver.levelCheat();
		assertArrayEquals("the stats grow with the level", new int[] {19, 21, 20, 38}, Arrays.copyOf(base, 4));
	}
}
