package com.dorverel.app;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The stage map (system menu "地图", command 172) from the jar's /damap_<n>.bin, its nodes at their stage numbers:
 * it marks the stage the hero stands in, opens the visited ones, titles itself with the chapter; the left soft key
 * shows the world.
 */
public class StageMapTest {

	@Test
	public void theMapMarksTheHerosStageInTheTownAndTheBattleStage() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.toTown();
		// The stage map is the screen held in bossLayer.
		final StageMapScreen map = GameContext.bossLayer;
		openMap("主城");
		assertEquals("the chapter map's title", "第一章", text("titleTextId"));
		assertEquals("the scrolling line", "主城与郊外：去郊外除掉史莱姆吧。", text("hintTextId"));
		// Stage 2 is checked before the hero has ever entered it.
		assertFalse("the battle stage, not visited yet, is locked", unlocked(2));
		final int world = GameDriver.staticInt(StageMapScreen.class, "worldView");
		// The left soft key toggles the view, so a second press has to bring back the first value.
		GameDriver.pressUntil(GameDriver.LEFT_SOFT, "the other view", () -> GameDriver.staticInt(StageMapScreen.class, "worldView") != world);
		GameDriver.pressUntil(GameDriver.LEFT_SOFT, "back to the chapter", () -> GameDriver.staticInt(StageMapScreen.class, "worldView") == world);
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "the map closed", () -> !map.hasStatus(16));

		GameDriver.westToBattleStage();
		GameDriver.answerQte();
		openMap("郊外");
		// The town stays open after the hero leaves it, because a stage that was entered stays
		// unlocked.
		assertTrue("the visited town stays open", unlocked(1));
		assertTrue(unlocked(2));
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "the map closed", () -> !map.hasStatus(16));
	}

	private static void openMap(String marked) throws Exception {
		GameDriver.systemMenu(5, "the stage map", () -> GameContext.bossLayer.hasStatus(16));
		String[] labels = (String[]) GameDriver.fieldValue(GameContext.bossLayer, "labels");
		// The node at the map's selected index is the one marked as the hero's.
		assertEquals("the node marked", marked, labels[GameContext.bossLayer.selected]);
	}

	/** A text the map reads from /damap_1.bin, through the map's own text table. */
	private static String text(String idField) throws Exception {
		// The id field is a short; the boxed Short is unboxed for getText.
		return TextCache.getText((Short) GameDriver.fieldValue(GameContext.bossLayer, idField));
	}

	/** Whether chapter 1's stage is open on the map (StageMapScreen.isUnlocked: a stage entered). */
	private static boolean unlocked(int stage) throws Exception {
		// The method is private, so it is called by reflection with chapter 1 and the stage.
		Method isUnlocked = StageMapScreen.class.getDeclaredMethod("isUnlocked", int.class, int.class);
		isUnlocked.setAccessible(true);
		return (Boolean) isUnlocked.invoke(GameContext.bossLayer, 1, stage);
	}
}
