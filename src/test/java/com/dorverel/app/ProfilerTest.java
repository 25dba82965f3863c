/*
 * Reads Layers' private static sampleNames vector by reflection and checks that it is empty in a
 * fresh game. The test then enters the cheat and waits until the run and paint samples show up.
 */
package com.dorverel.app;

import static org.junit.Assert.*;

import app.game.Layers;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

/** Cheat 4 (key sequence * # * * 0 #) turns the profiler overlay on: the frame's parts are timed and listed. */
public class ProfilerTest {

	@Test
	public void theProfilerCheatTimesTheFrame() throws Exception {
		GameDriver.startToOpeningMenu();
		GameDriver.newGame();
		final Field field = Layers.class.getDeclaredField("sampleNames");
		field.setAccessible(true);
		final Vector names = (Vector) field.get(null);
		assertTrue("nothing timed while it is off", names.isEmpty());

		// The key codes are the characters * # * * 0 #, and the wait polls Layers.profilingEnabled
		// until it reads 1.
		GameDriver.cheat(() -> GameDriver.staticInt(Layers.class, "profilingEnabled") == 1, 42, 35, 42, 42, 48, 35);
		GameDriver.waitFor("the frame's samples", () -> names.contains("run") && names.contains("paint"));
	}
}
