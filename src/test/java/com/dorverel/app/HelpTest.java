package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The system menu (right soft key in a stage): help (txthelp.ini) opens and closes; "返回" resumes play. */
public class HelpTest {

	@Test
	public void helpOpensFromTheSystemMenuAndPlayResumes() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.systemMenu(1, "help", () -> GameContext.tipLayer.hasStatus(16));
		// The right soft key closes help.
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "help closed", () -> !GameContext.tipLayer.hasStatus(16));

		// Item 11, 返回, closes the menu. The step that follows shows play resumed.
		GameDriver.systemMenu(11, "resume", () -> !GameMenu.showing);
		final int x = GameContext.hero.getTileX();
		GameDriver.holdUntil(GameDriver.RIGHT, "a step", () -> GameContext.hero.getTileX() > x);
	}
}
