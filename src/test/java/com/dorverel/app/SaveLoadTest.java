/*
 * Saves a game after one gold cheat, uses the cheat again, goes back to the title and loads. It
 * then checks that the loaded hero has only the saved gold and position. save and backToTitle both
 * open the system menu with the right soft key, so both must be called inside a stage.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest {

	/** In a stage: system menu (right soft key), first item "存档". */
	static void save() throws Exception {
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "system menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "save", () -> GameContext.openCgFlag);
	}

	/** In a stage: system menu, third item "返回标题". */
	static void backToTitle() throws Exception {
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "system menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(2, "back to the title", () -> GameContext.titleMode);
		// Waiting for the cursor to be back on item 0 lets the caller choose opening-menu items by
		// their index from the top.
		GameDriver.waitFor("the opening menu, its cursor on the first item", () -> GameMenu.showing && GameContext.isOpeningStage()
				&& GameDriver.sceneState() == 4 && GameDriver.menuCursor() == 0);
	}

	@Test
	public void loadRestoresWhatWasSaved() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.goldCheat();
		save();
		// This cheat comes after the save, so a loaded gold of 10000 shows that nothing it changed
		// survived the load.
		GameDriver.goldCheat();
		backToTitle();

		// Item 2 of the opening menu is load; the wait ends when the loaded game reports chapter
		// 21.
		GameDriver.chooseMenuItem(2, "load", () -> GameContext.getChapterId() == 21);
		GameDriver.waitFor("the saved stage", () -> GameDriver.sceneState() == 4);
		assertEquals(1, GameContext.getStageId());
		assertEquals(10000, GameContext.hero.getGold());
		assertEquals(120, GameContext.hero.getTileX());
		assertEquals(160, GameContext.hero.getTileY());
	}
}
