package com.dorverel.app;

import static org.junit.Assert.*;

import app.game.GameEngine;
import org.junit.Test;

/** A tap on the screen's bottom corners is a soft key (GameContext.pointerReleased): left opens the main menu. */
public class TouchTest {

	@Test
	public void aTapOnTheLeftCornerIsTheLeftSoftKey() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		// tapped again while it shows nothing, as a key is pressed again (GameDriver.pressUntil)
		for (int i = 0; i < 5 && !GameContext.menuLayer.hasStatus(16); i++) {
			// 10 pixels in from the left and bottom edges, inside the left soft key's corner.
			GameDriver.tap(10, GameEngine.getScreenHeight() - 10);
			Thread.sleep(2000);
		}
		assertTrue("the main menu", GameContext.menuLayer.hasStatus(16));
	}
}
