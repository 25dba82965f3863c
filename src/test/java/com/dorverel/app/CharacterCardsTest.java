package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterCardsTest {

	@Test
	public void theCardsShowBothJobsAndGoBackToTheOpeningMenu() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.chooseMenuItem(1, "the cards", () -> GameContext.npcLayer.hasStatus(16));
		GameDriver.waitFor("the cards to load", () -> GameContext.topHintId == 1);
		assertFalse("the opening menu closes under the cards", GameMenu.active2);
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back", () -> !GameContext.npcLayer.hasStatus(16) && GameMenu.active2);
	}
}
