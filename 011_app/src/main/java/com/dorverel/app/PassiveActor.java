/*
 * Declares a SpriteObject subtype with an int array, a static flag and a shared static table; its
 * message handler accepts nothing.
 */
package com.dorverel.app;

import java.util.Hashtable;

public final class PassiveActor extends SpriteObject {
	int[] extraIds;

	static boolean enabled;

	public static Hashtable registry;

	PassiveActor() {}

	public final boolean handleEvent(final Message m) { // ignores every message
		return false;
	}
}
