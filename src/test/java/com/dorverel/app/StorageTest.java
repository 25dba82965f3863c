/*
 * Plays a deposit and a withdrawal through the warehouse panels by sending keys until a named
 * condition on game state holds. One helper opens the system menu and takes the panel from
 * GameMain by reflection; another finds an item's warehouse slot. Saving, wiping the slots and
 * loading in between shows the warehouse comes back from the save.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The warehouse (system menu: 存入仓库 155, 取出仓库 156): iron ore (an item without attributes) and two potions of three
 * go in, are saved, loaded, and come out, the panels' cursor resting on each.
 */
public class StorageTest {

	@Test
	public void aDepositIsKeptAcrossALoadAndWithdrawn() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		// Three potions (2001) and one ore (2003) go into the bag, so the deposits below leave one
		// potion and no ore there.
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(2001, 3, null));
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(2003, 1, null));

		final MainMenuScreen deposit = systemMenu(3, "the deposit", 155);
		GameDriver.pressUntil(GameDriver.FIRE, "into the bag", () -> deposit.moveFlag == 2);
		GameDriver.pressUntil(GameDriver.RIGHT, "the materials", () -> GameDriver.field(deposit, "selectedTab") == 1);
		GameDriver.pressUntil(GameDriver.FIRE, "the ore's cell", () -> GameDriver.field(deposit, "selectedSlot") == 0);
		GameDriver.pressUntil(GameDriver.FIRE, "how many", () -> GameDriver.picker());
		GameDriver.pressUntil(GameDriver.FIRE, "the ore in", () -> GameDriver.stored(2003) == 1);
		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		// The cursor has to leave the cells before RIGHT can switch tabs.
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "out of the cells", () -> GameDriver.field(deposit, "selectedSlot") < 0);
		GameDriver.pressUntil(GameDriver.RIGHT, "the potions", () -> GameDriver.field(deposit, "selectedTab") == 2);
		GameDriver.pressUntil(GameDriver.FIRE, "the potions' cell", () -> GameDriver.field(deposit, "selectedSlot") == 0);
		GameDriver.pressUntil(GameDriver.FIRE, "how many", () -> GameDriver.picker());
		// The picker starts at one, and one RIGHT raises it to two, as the warehouse count of two
		// just after shows.
		GameDriver.keys(GameDriver.RIGHT);
		GameDriver.pressUntil(GameDriver.FIRE, "two in", () -> GameDriver.stored(2001) == 2);
		// Three potions less the two deposited leaves one in the bag.
		assertEquals(1, ItemStorage.countItem(2001));

		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "out of the cells", () -> GameDriver.field(deposit, "selectedSlot") < 0);
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "out of the warehouse", () -> !GameContext.menuLayer.hasStatus(16));
		SaveLoadTest.save();
		SaveLoadTest.backToTitle();
		java.util.Arrays.fill(ItemStorage.slots, null); // what a restart leaves of the warehouse in memory
		GameDriver.chooseMenuItem(2, "load", () -> GameContext.getChapterId() == 21);
		// Waiting for the potion count of two, and not only for scene state 4, makes sure the load
		// has refilled the wiped slots.
		GameDriver.waitFor("the saved stage", () -> GameDriver.sceneState() == 4 && GameDriver.stored(2001) == 2);

		final MainMenuScreen withdraw = systemMenu(4, "the withdrawal", 156);
		GameDriver.pressUntil(GameDriver.FIRE, "into the warehouse", () -> withdraw.moveFlag == 2);
		// The cursor goes to whatever slot the load put the ore in, found by searching the slots.
		cursorTo(withdraw, 2003);
		GameDriver.pressUntil(GameDriver.FIRE, "how many", () -> GameDriver.picker());
		GameDriver.pressUntil(GameDriver.FIRE, "the ore out", () -> GameDriver.stored(2003) == 0);
		assertEquals(1, ItemStorage.countItem(2003));
		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		cursorTo(withdraw, 2001);
		GameDriver.pressUntil(GameDriver.FIRE, "how many", () -> GameDriver.picker());
		// With no RIGHT this time, the picker's starting one is withdrawn, so the warehouse goes
		// from 2 to 1 and the bag from 1 to 2.
		GameDriver.pressUntil(GameDriver.FIRE, "one out", () -> GameDriver.stored(2001) == 1);
		assertEquals(2, ItemStorage.countItem(2001));
	}

	/**
	 * Opens the system menu with the right soft key and picks the given entry. It returns the
	 * first panel of the GameMain array that command selects: 155 reads equipActions, and any
	 * other value reads inventoryActions.
	 */
	private static MainMenuScreen systemMenu(int item, String what, int command) throws Exception {
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "the system menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(item, what, () -> GameContext.menuLayer.hasStatus(16));
		java.lang.reflect.Field actions = GameMain.class.getDeclaredField(command == 155 ? "equipActions" : "inventoryActions");
		actions.setAccessible(true);
		return ((MainMenuScreen[]) actions.get(null))[0];
	}

	/** Moves the withdrawal panel's cursor onto the warehouse's slot of an item. */
	private static void cursorTo(MainMenuScreen withdraw, int itemId) throws Exception {
		int slot = 0;
		// Scans up from slot 0 to the first slot whose field 1 equals itemId. The item must be
		// present, or the index runs past the array and throws.
		while (ItemStorage.slots[slot] == null || ItemStorage.slots[slot].getInt(1) != itemId) {
			slot++;
		}
		GameDriver.moveCursor(withdraw, "selectedIndex", slot);
	}
}
