package com.dorverel.app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import app.game.GameEngine;
import jy.sms.SmsBilling;

/**
 * Pay point 5 (skill points): learning with no point left opens the PAY5 page. Unpaid (the billing stand-in's answer)
 * nothing is granted; set paid by this test, the same gate grants its 5 points once.
 */
public class PayTest {

	/** Waits for the wrapper to show pay point n's page and give the screen back; the right soft key resumes play. */
	static void backFromPayPage(final int point) throws Exception {
		// All four must hold together, because payIndex alone is set before the page has shown and
		// the game screen has come back.
		GameDriver.waitFor("pay point " + point + "'s page and back", () -> GameDriver.staticInt(GameCanvas.class, "payIndex") == point
				&& GameCanvas.scene == null && Display.getDisplay(JYWrapper.instance).getCurrent() instanceof GameEngine
				&& !GameFlags.loaded);
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "play resumed", () -> !GameEngine.resumePending);
	}

	@Test
	public void theSkillPointGateShowsItsPageAndGrantsOnlyWhenPaid() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		final int[] base = GameContext.hero.stats.getBaseStats();
		// With no skill point left, learning goes to pay point 5 instead of spending a point.
		base[22] = 0; // the new hero's point spent
		GameDriver.openMainMenuTab(2);
		GameDriver.pressUntil(GameDriver.FIRE, "skill 2's menu", () -> GameMenu.showing);
		GameDriver.chooseMenuItem(0, "learn", () -> GameDriver.staticInt(GameCanvas.class, "payIndex") == 5);
		backFromPayPage(5);
		assertEquals("unpaid: nothing granted", 0, base[22]);
		// Counts the grants of pay point 5, so it must stay 0 while unpaid.
		assertEquals(0, GameFlags.slots[4].progress);

		// This is a static setting, so it stays paid for every later pay call in the same run.
		SmsBilling.setPaid(true);
		GameDriver.waitFor("the end of the notice", () -> !GameDriver.noticeShown());
		GameDriver.pressUntil(GameDriver.FIRE, "skill 2's menu", () -> GameMenu.showing);
		// Either condition ends the wait, since the page or the points may come first.
		GameDriver.chooseMenuItem(0, "learn", () -> GameFlags.loaded || base[22] > 0);
		backFromPayPage(5);
		GameDriver.waitFor("the points", () -> base[22] > 0);
		// The extra second lets a second grant show up, so the next check proves the 5 points
		// arrived only once.
		Thread.sleep(1000);
		assertEquals("paid: 5 points, once", 5, base[22]);
		assertEquals(1, GameFlags.slots[4].progress);
	}
}
