/*
 * Walks to the merchant with no gold and tries a purchase, which sends the game to pay point 2's
 * page. After the gold cheat it buys one potion and sells it back. The shop and the selling screen
 * are different MainMenuScreen objects, GameMain.rowActions[0] and GameMain.skillActions[0], and
 * each step waits on their moveFlag, tab or cursor fields.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The town merchant (180, 100), menu 80: shop 1 (a potion for 50 first) and selling (a potion back for 25); gold short: pay point 2. */
public class ShopTest {

	@Test
	public void buyingNeedsTheGoldAndSellingPaysThePrice() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		GameDriver.holdUntil(GameDriver.UP, "the merchant's row", () -> GameContext.hero.getTileY() <= 104);
		GameDriver.holdUntil(GameDriver.RIGHT, "the merchant", () -> GameContext.hero.getTileX() >= 168);
		final MainCharacter hero = GameContext.hero;
		assertEquals(0, hero.getGold());

		merchantMenu(0, "the shop");
		GameDriver.pressUntil(GameDriver.FIRE, "into the shop", () -> GameContext.menuLayer.hasStatus(16) && shop().moveFlag == 2);
		buyOne();
		// With 0 gold the purchase opens pay point 2's page, and PayTest.backFromPayPage waits for
		// that page and resumes play; neither the potion count nor the gold changes.
		PayTest.backFromPayPage(2);
		assertEquals("no gold, no potion", 0, ItemStorage.countItem(2001));
		assertEquals(0, hero.getGold());

		GameDriver.goldCheat();
		buyOne();
		GameDriver.waitFor("the potion", () -> ItemStorage.countItem(2001) == 1);
		// The cheat raises the gold from 0 to 10000, so one potion at 50 leaves 9950.
		assertEquals(10000 - 50, hero.getGold());

		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		// The first loop stops when the shop is back at moveFlag 1 or already closed. The second
		// finishes closing, so both paths end with the menu layer down before the merchant is
		// spoken to again.
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "out of the shop", () -> !GameContext.menuLayer.hasStatus(16) || shop().moveFlag == 1);
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "out of the shop", () -> !GameContext.menuLayer.hasStatus(16));
		merchantMenu(1, "selling");
		final MainMenuScreen sell = GameMain.skillActions[0];
		GameDriver.pressUntil(GameDriver.FIRE, "into the bag", () -> sell.moveFlag == 2);
		// Tab 2 holds the potions, so the cursor moves right twice from tab 0.
		GameDriver.pressUntil(GameDriver.RIGHT, "the materials", () -> GameDriver.field(sell, "selectedTab") == 1);
		GameDriver.pressUntil(GameDriver.RIGHT, "the potions", () -> GameDriver.field(sell, "selectedTab") == 2);
		GameDriver.pressUntil(GameDriver.FIRE, "the potion", () -> GameDriver.field(sell, "selectedIndex") == 0);
		GameDriver.pressUntil(GameDriver.FIRE, "how many", () -> GameDriver.picker());
		GameDriver.pressUntil(GameDriver.FIRE, "sold", () -> ItemStorage.countItem(2001) == 0);
		// Selling pays 25, half the 50 paid: 9950 + 25 = 10025.
		assertEquals(10000 - 50 + 25, hero.getGold());
	}

	/**
	 * Fire opens the merchant's menu; item 0 is the shop and item 1 is selling, and either one
	 * opens the menu layer.
	 */
	private static void merchantMenu(int item, String what) throws Exception {
		GameDriver.pressUntil(GameDriver.FIRE, "the merchant's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(item, what, () -> GameContext.menuLayer.hasStatus(16));
	}


	private static MainMenuScreen shop() {
		return GameMain.rowActions[0];
	}

	/** Fire on the first item on sale, fire again to take one. */
	private static void buyOne() throws Exception {
		// Ends once the quantity picker has opened and closed; the gold and count checks
		// afterwards show whether the one was bought.
		GameDriver.pressUntil(GameDriver.FIRE, "how many", () -> GameDriver.picker());
		GameDriver.pressUntil(GameDriver.FIRE, "one", () -> !GameDriver.picker());
	}
}
