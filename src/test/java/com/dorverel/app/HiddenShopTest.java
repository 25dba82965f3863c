/*
 * Walks the hero from the town start up to the hidden merchant with seven of item 3068 in the bag,
 * then steps through the shop screen with fire presses until the exchange question appears. Each
 * press loop polls the state of GameMain.shopActions[0] (its title, moveFlag and m_materialCount).
 * The popup's private label is read by reflection to check the question's text.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/** The town's hidden merchant (120, 40): table 5 is a hidden shop, whose synthesis asks to exchange (7 gems: a sword). */
public class HiddenShopTest {

	@Test
	public void theHiddenShopExchangesGems() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		// The seven gems go in before the walk, so the first exchange has all it asks for; the end
		// of the test expects every one spent.
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(3068, 7, null));
		GameDriver.holdUntil(GameDriver.UP, "the hidden merchant", () -> GameContext.hero.getTileY() <= 56);

		final MainMenuScreen shop = GameMain.shopActions[0];
		GameDriver.pressUntil(GameDriver.FIRE, "the hidden shop", () -> GameContext.menuLayer.hasStatus(16) && !shop.title.equals(""));
		assertEquals("隐藏商店", shop.title);
		GameDriver.pressUntil(GameDriver.FIRE, "into the exchanges", () -> shop.moveFlag == 2);
		GameDriver.pressUntil(GameDriver.FIRE, "the first exchange's gems", () -> GameDriver.field(shop, "m_materialCount") == 1);
		GameDriver.pressUntil(GameDriver.FIRE, "the question", () -> GameMenu.showing);
		Field label = GameMenu.class.getDeclaredField("label");
		label.setAccessible(true);
		assertEquals("确定兑换吗？", label.get(GameContext.popupPanel));
		// Choosing item 0 confirms the exchange, and the wait ends once one of item 3001 is in
		// storage.
		GameDriver.chooseMenuItem(0, "exchange", () -> ItemStorage.countItem(3001) == 1);
		assertEquals(0, ItemStorage.countItem(3068));
	}
}
