/*
 * Saves a game, deletes the saves from the opening menu, and checks that both record stores are
 * gone and that load only shows a notice.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

import app.game.RecordStore2;

public class DeleteSaveTest {

	@Test
	public void afterDeletingThereIsNothingToLoad() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		SaveLoadTest.save();
		SaveLoadTest.backToTitle();

		// Item 3 deletes; the wait ends once openCgFlag is false.
		GameDriver.chooseMenuItem(3, "delete", () -> !GameContext.openCgFlag);
		assertNull(RecordStore2.readRecord("CHAPTER_RMS"));
		assertNull(RecordStore2.readRecord("GZ2-MCVIEW0"));

		GameDriver.chooseMenuItem(2, "load", () -> GameDriver.noticeShown());
		// Waiting 1 s gives any stage load time to start before the check.
		Thread.sleep(1000);
		assertTrue("load stays on the opening menu", GameContext.isOpeningStage() && GameMenu.showing);
	}
}
