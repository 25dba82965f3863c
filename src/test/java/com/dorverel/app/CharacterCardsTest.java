/*
 * Opens the character cards from the opening menu, backs out, then opens them again, moves to the
 * second card, views its page, leaves menu 59 with its 返回 item, and starts a new game from that
 * menu.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterCardsTest {

	@Test
	public void theCardsShowBothJobsAndTheGameStartsFromACard() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.chooseMenuItem(1, "the cards", () -> GameContext.npcLayer.hasStatus(16));
		// topHintId becoming 1 is the sign that the cards have loaded; keys before that do
		// nothing.
		GameDriver.waitFor("the cards to load", () -> GameContext.topHintId == 1);
		assertFalse("the opening menu closes under the cards", GameMenu.showing);
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back", () -> !GameContext.npcLayer.hasStatus(16) && GameMenu.showing);

		final CharViewScene cards = GameContext.npcLayer;
		GameDriver.chooseMenuItem(1, "the cards again", () -> cards.hasStatus(16));
		// moveFlag 1 means the card list is up and takes keys, and 2 means a card's page is open.
		GameDriver.waitFor("the cards to load", () -> cards.moveFlag == 1);
		GameDriver.pressUntil(GameDriver.RIGHT, "the second card", () -> GameDriver.field(cards, "selected") == 1);
		GameDriver.waitFor("the cards to settle", () -> cards.moveFlag == 1);
		GameDriver.pressUntil(GameDriver.FIRE, "its page", () -> cards.moveFlag == 2);
		assertEquals("魔战士", GameDriver.fieldValue(cards, "nameText"));
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the cards", () -> cards.moveFlag == 1);
		GameDriver.pressUntil(GameDriver.FIRE, "the page again", () -> cards.moveFlag == 2);
		GameDriver.pressUntil(GameDriver.FIRE, "menu 59", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(1, "返回", () -> !GameMenu.showing);
		// The 返回 item closes only the menu; the card page stays open.
		assertEquals(2, cards.moveFlag);
		GameDriver.pressUntil(GameDriver.FIRE, "menu 59 again", () -> GameMenu.showing);
		// newGame chooses item 0 of menu 59 and waits for chapter 21, the first stage.
		GameDriver.newGame(); // as a 初心者: the loader starts every new game at job 0
	}
}
