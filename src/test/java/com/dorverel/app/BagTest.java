/*
 * Plays the bag tab through its keys: a sword is equipped and taken off, which raises and restores
 * attack (total stat 4), and a potion is drunk, which raises life. Items are added straight to
 * storage, so their notice has to close before any menu key is taken.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's bag tab: a sword (a5) equipped and taken off, a potion (H100) drunk. */
public class BagTest {

	@Test
	public void equippingRaisesAttackAndAPotionHeals() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		final MainCharacter hero = GameContext.hero;
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(3001, 1, null));
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(2001, 2, null));
		// The attack before the sword, the base for the +5 and back again.
		final int attack = hero.stats.getTotalStats()[4];
		GameDriver.closeNotice("the handbook's notice (2 of its 14 items known)");

		final InventoryScreen bag = (InventoryScreen) GameDriver.openMainMenuTab(1);
		GameDriver.pressUntil(GameDriver.FIRE, "the first cell", () -> GameDriver.field(bag, "selectedCell") == 0);
		GameDriver.pressUntil(GameDriver.FIRE, "the sword's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "equip", () -> hero.stats.getTotalStats()[4] == attack + 5);
		GameDriver.pressUntil(GameDriver.FIRE, "the worn sword's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "take off", () -> hero.stats.getTotalStats()[4] == attack);

		// Life set low so the heal shows: 10 becomes 110, a heal of 100.
		hero.life = 10;
		// The right soft key leaves the cells, selectedCell dropping below zero, before the left
		// and right keys can change tabs.
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "out of the cells", () -> GameDriver.field(bag, "selectedCell") < 0);
		GameDriver.pressUntil(GameDriver.RIGHT, "the materials", () -> GameDriver.field(bag, "selectedTab") == 1);
		GameDriver.pressUntil(GameDriver.RIGHT, "the potions", () -> GameDriver.field(bag, "selectedTab") == 2);
		GameDriver.pressUntil(GameDriver.FIRE, "the first potion", () -> GameDriver.field(bag, "selectedCell") == 0);
		GameDriver.pressUntil(GameDriver.FIRE, "the potion's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "drink", () -> hero.life > 10);
		assertEquals(110, hero.life);
		// One of the two potions added is left.
		assertEquals(1, ItemStorage.countItem(2001));
	}
}
