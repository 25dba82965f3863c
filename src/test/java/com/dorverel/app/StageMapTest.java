package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The stage map (system menu "地图", command 172) from the jar's /damap_<n>.bin; the left soft key shows the world. */
public class StageMapTest {

	@Test
	public void theStageMapOpensAndTogglesTheWorldView() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		GameDriver.systemMenu(5, "the stage map", () -> GameContext.bossLayer.hasStatus(16));
		final int world = GameDriver.staticInt(StageMapScreen.class, "worldView");
		GameDriver.pressUntil(GameDriver.LEFT_SOFT, "the other view", () -> GameDriver.staticInt(StageMapScreen.class, "worldView") != world);
	}
}
