/*
 * Starts a new game, picks up one of item 2001, then opens the handbook from the system menu and
 * reads the handbook panel's private fields by reflection. The panel is taken from GameMain's
 * static illustrationActions array, so the system menu must have created it before the test waits
 * on its status 16 and visibility.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The item handbook (system menu "图鉴", command 171) lists the items seen: a potion picked up. */
public class HandbookTest {

	@Test
	public void theHandbookListsAnItemSeen() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		// knownCount is 0 in a new game and 1 after a single pickup, so the add call is what
		// records the item as seen.
		assertEquals(0, ItemSprite.knownCount);
		ItemStorage.addItemWithMessage(ItemSprite.createItemIcon(2001, 1, null));
		assertEquals(1, ItemSprite.knownCount);

		GameDriver.systemMenu(6, "the handbook", () -> GameContext.menuLayer.hasStatus(16));
		java.lang.reflect.Field actions = GameMain.class.getDeclaredField("illustrationActions");
		actions.setAccessible(true);
		final CollectionPanel handbook = (CollectionPanel) ((MainMenuScreen[]) actions.get(null))[0];
		GameDriver.waitFor("the handbook drawn", () -> handbook.hasStatus(16) && handbook.visible);
		assertEquals(1, GameDriver.field(handbook, "completedCount"));
		java.lang.reflect.Field entries = CollectionPanel.class.getDeclaredField("entries");
		entries.setAccessible(true);
		int[][] places = (int[][]) entries.get(handbook);
		// entries is indexed by place in the handbook's table, not by order seen, so place 0 holds
		// 2001 and place 9 holds 3202.
		assertEquals("each item at its place (item column 17)", 2001, places[0][0]);
		assertEquals(3202, places[9][0]);
	}
}
