/*
 * Has the town smith make armour 3002: the materials are added, gold comes from the cheat, the
 * hero walks to the smith, and the recipe is chosen and confirmed. The materials, the fee and the
 * product are checked afterwards.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The town smith (60, 200), recipes trans1.ini: armour 3002 from 2 iron ore and 1 wood for 100 gold, always made. */
public class CraftTest {

	@Test
	public void aSynthesisTakesTheMaterialsAndTheGoldAndMakesTheProduct() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		// Two of 2003 and one of 2005, exactly what the recipe takes, so both counts fall to zero.
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(2003, 2, null));
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(2005, 1, null));
		GameDriver.closeNotice("the handbook's notice (2 of its 14 items known)");
		GameDriver.goldCheat();
		// He goes up to row 204 first and then left to x 72, which puts him beside the smith at
		// (60, 200).
		GameDriver.holdUntil(GameDriver.UP, "the smith's row", () -> GameContext.hero.getTileY() <= 204);
		GameDriver.holdUntil(GameDriver.LEFT, "the smith", () -> GameContext.hero.getTileX() <= 72);

		final MainMenuScreen smith = GameMain.shopActions[0];
		GameDriver.pressUntil(GameDriver.FIRE, "the smith's recipes", () -> GameContext.menuLayer.hasStatus(16));
		GameDriver.pressUntil(GameDriver.FIRE, "into the recipes", () -> smith.moveFlag == 2);
		// m_materialCount 2 shows the first recipe's two material kinds are listed.
		GameDriver.pressUntil(GameDriver.FIRE, "the first recipe's materials", () -> GameDriver.field(smith, "m_materialCount") == 2);
		GameDriver.pressUntil(GameDriver.FIRE, "the confirmation", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "make it", () -> ItemStorage.countItem(3002) == 1);
		assertEquals(0, ItemStorage.countItem(2003));
		assertEquals(0, ItemStorage.countItem(2005));
		// 9900 is the cheat's 10000 less the 100 fee, with no gold held before the cheat.
		assertEquals(10000 - 100, GameContext.hero.getGold());
	}
}
