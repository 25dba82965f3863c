package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The opening menu's 关于 (command 104): the about page shows /txtabout.ini until the right soft key. */
public class AboutTest {

	@Test
	public void theAboutPageShowsItsTextUntilTheRightSoftKey() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.chooseMenuItem(7, "the about page", () -> GameContext.itemLayer.hasStatus(16));
		// Only the page's opening words from /txtabout.ini are checked, so the rest of the text
		// may change.
		assertTrue(GameContext.itemLayer.text.startsWith("多维勒动作RPG"));
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "the page closed", () -> !GameContext.itemLayer.hasStatus(16));
		assertTrue("the opening menu under it", GameMenu.showing);
	}
}
