/*
 * Runs the game from launch to the opening menu, then checks that sound is on, loading is done and
 * the driver's game is the global one.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void theWrapperPagesLeadThroughTheTitleToTheOpeningMenu() throws Exception {
		GameDriver.startToOpeningMenu();
		assertTrue("sound on, as answered on the wrapper page", JYWrapper.soundOn && GameContext.loaded);
		assertSame(GameDriver.current(), zGlobal.game);
		assertTrue(GameContext.overlayPanel.hasStatus(16));
	}
}
