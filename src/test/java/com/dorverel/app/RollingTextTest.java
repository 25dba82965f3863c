package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 10 reached: its lines (texts 701-704) roll one after another in the notice slot, five seconds each. */
public class RollingTextTest {

	@Test
	public void levelTenRollsItsLinesInTurn() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		GameDriver.levelCheat();
		GameDriver.levelCheat();
		final String first = TextCache.getText(701);
		final String second = TextCache.getText(702);
		// Equal lines would let the second wait pass at once without proving that the lines roll.
		assertNotEquals("two lines of its own", first, second);
		GameDriver.waitFor("the first line", () -> first.equals(GameDriver.noticeText()));
		GameDriver.waitFor("the second line", () -> second.equals(GameDriver.noticeText()));
	}
}
