/*
 * Keeps one global done flag that callers set, read and reset to false.
 */
package com.dorverel.app;

public final class ProgressFlag {
	private static boolean done = false;

	public static void setDone(boolean val) { done = val; }
	public static boolean isDone() { return done; }
	public static void reset() { done = false; }
}
