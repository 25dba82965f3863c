package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The first stage: a walled field, the old man at x 176, the way to the town at x 40 (both on the hero's row). */
public class ExploreTest {

	@Test
	public void theHeroWalksTalksAndTakesTheWayToTheTown() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		assertTrue("the HUD is up in a stage", GameContext.hudOverlay.hasStatus(16));

		GameDriver.holdUntil(GameDriver.RIGHT, "the wall", () -> GameContext.hero.getTileX() >= 216);
		// After the key is released, a pause lets any late step show; he must still be at 216.
		Thread.sleep(500);
		assertEquals("the border tiles stop him", 216, GameContext.hero.getTileX());

		GameDriver.holdUntil(GameDriver.LEFT, "the old man", () -> GameContext.hero.getTileX() <= 180);
		GameDriver.pressUntil(GameDriver.FIRE, "talk", () -> GameContext.talkActive);

		// Each check presses fire to move the talk on. pressed() returns false, so only the talk's
		// end ends the wait.
		GameDriver.waitFor("the end of the talk", () -> !GameContext.talkActive || pressed(GameDriver.FIRE));
		GameDriver.toTown();
		assertEquals(1, GameContext.getStageId());
		assertEquals(120, GameContext.hero.getTileX());
		assertEquals(260, GameContext.hero.getTileY());

		// Slot 0 holds an NpcSprite once the town is built.
		assertTrue("the minimap's NPCs", GameContext.effectSprites[0] instanceof NpcSprite);
		final SpriteActor bird = patrol();
		final int x = bird.getTileX();
		// The patrol moves on its own, with no key held.
		GameDriver.waitFor("the patrol flying on", () -> bird.getTileX() != x);
	}

	/** The first PatrolSprite among the actors the dispatcher updates each frame (its list 5). */
	private static SpriteActor patrol() throws Exception {
		// listeners is private, so it is read through reflection.
		java.lang.reflect.Field lists = MessageDispatcher.class.getDeclaredField("listeners");
		lists.setAccessible(true);
		java.util.Vector actors = ((java.util.Vector[]) lists.get(null))[5];
		for (int i = 0; i < actors.size(); i++) {
			if (actors.elementAt(i) instanceof PatrolSprite) {
				return (SpriteActor) actors.elementAt(i);
			}
		}
		throw new AssertionError("no patrol in the town");
	}

	/**
	 * Presses a key from inside a wait's condition. It always returns false, so it never ends the
	 * wait by itself.
	 */
	private static boolean pressed(int keyCode) throws Exception {
		GameDriver.keys(keyCode);
		return false;
	}
}
