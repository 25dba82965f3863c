/*
 * A SpriteActor whose accept returns false for every message.
 */
package com.dorverel.app;

import java.util.Hashtable;

public final class NoopActor extends SpriteActor {

    int[] slots;

    static boolean enabled;

    public static Hashtable registry;

    NoopActor() {}

    public final boolean accept(MessageDispatcher msg) {
        return false;
    }
}
