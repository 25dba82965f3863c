package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Task 1: the town guard (60, 100) speaks and gives it through his script; one slime killed pays 100 gold and 100 experience. */
public class QuestTest {

	@Test
	public void aKillTaskTakenFromTheGuardCompletesAndPays() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		final short[] task = TaskManager.getTask(1);
		// Index 14 is the task's state: 1 offered, 2 taken, 4 paid.
		assertEquals("offered", 1, task[14]);

		GameDriver.holdUntil(GameDriver.UP, "the guard's row", () -> GameContext.hero.getTileY() <= 104);
		GameDriver.holdUntil(GameDriver.LEFT, "the guard", () -> GameContext.hero.getTileX() <= 72);
		GameDriver.pressUntil(GameDriver.FIRE, "the guard's words (script command 53)", () -> GameContext.talkActive);
		GameDriver.pressUntil(GameDriver.FIRE, "the words read", () -> !GameContext.talkActive);
		assertEquals("taken", 2, task[14]);

		GameDriver.holdUntil(GameDriver.DOWN, "the way west's row", () -> GameContext.hero.getTileY() >= 256);
		GameDriver.westToBattleStage();
		GameDriver.answerQte();
		final BattleActor slime = (BattleActor) GameContext.monsters[0];
		// Read after the battle starts, so only the kill and the task count towards the 100.
		final int gold = GameContext.hero.getGold();
		// Stops within 16 of the slime, close enough for the attack to reach it.
		GameDriver.holdUntil(GameDriver.LEFT, "the slime", () -> GameContext.hero.getTileX() - slime.getTileX() <= 16);
		GameDriver.pressUntil(GameDriver.FIRE, "the kill", () -> slime.isDead());

		GameDriver.waitFor("the reward", () -> task[14] == 4);
		GameDriver.waitFor("the gold", () -> GameContext.hero.getGold() >= gold + 100);
		// the kill's 30 tripled (pay point 9, unlocked at start) and the task's 100: levels 1 (40) and 2 (140), 10 on
		assertEquals(3, GameContext.hero.getLevel());
		assertEquals(10, GameContext.hero.stats.getBaseStats()[18]);
	}
}
