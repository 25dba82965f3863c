/*
 * Serves as the MIDlet entry point and holds two global registries. The object table maps ids,
 * counting up from 1, to registered objects. A separate cache is keyed by each actor's cacheId.
 * startApp creates the GameContext on first start and resumes it on every start. pauseApp pauses
 * it, and destroyApp drops the table and the context.
 */
package com.dorverel.app;

import app.game.Frame;
import app.game.FrameNode;
import app.game.Layers;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class zGlobal extends MIDlet {
	private static int nextId = 1;
	private static Frame objectTable = new Frame();
	private static Frame cachedObjects = new Frame();
	public static zGlobal instance;
	public static GameContext game;
	private static boolean started;
	
	public zGlobal() {
		super();
		zGlobal.instance = this;
		// Layers and the message pool are set up in the constructor, before the first startApp.
		Layers.init(10);
		MessageDispatcher.initPool();
	}
	
	public static final SpriteActor getObject(final int n) {
		return (SpriteActor) zGlobal.objectTable.get(n);
	}
	
	/**
	 * Ids are never reused. The object receives its id through setIndex before it is inserted.
	 */
	public static final int registerObject(final GameStateSerializable object) {
		final int id = zGlobal.nextId++;
		object.setIndex(id);
		zGlobal.objectTable.put(id, object);
		return id;
	}
	
	/**
	 * Unlinks key n directly from the bucket chains. The index is n with its sign bit masked off,
	 * reduced by a mask for power-of-two sizes and by modulo otherwise. So n=13 maps to bucket 5
	 * of 8, or bucket 3 of 10. The count drops only when a node matches.
	 */
	public static final void removeObject(final int n) {
		final Frame table = zGlobal.objectTable;
		table.keys = null;
		int index;
		if (table.powerOfTwo) {
			index = n & 0x7fffffff & table.buckets.length - 1;
		}
		else {
			index = (n & 0x7fffffff) % table.buckets.length;
		}
		FrameNode entry;
		if ((entry = table.buckets[index]) != null) {
			FrameNode previous = null;
			do {
				if (entry.key == n) {
					if (previous == null) {
						table.buckets[index] = entry.next;
					}
					else {
						previous.next = entry.next;
					}
					table.count--;
					return;
				}
				previous = entry;
			} while ((entry = entry.next) != null);
		}
	}
	
	public static final Frame getObjectTable() {
		return zGlobal.objectTable;
	}
	
	public static final void cacheObject(final SpriteActor screen) {
		if (screen == null) {
			return;
		}
		// Only actors with a positive cacheId are cached.
		final int cacheId = screen.cacheId;
		if (cacheId > 0) {
			zGlobal.cachedObjects.put(cacheId, screen);
		}
	}
	
	public static final void clearCache() {
		zGlobal.cachedObjects.clear();
	}
	
	public static final SpriteActor getCachedObject(final int n) {
		return (SpriteActor) zGlobal.cachedObjects.get(n);
	}
	
	protected void destroyApp(final boolean unconditional) {
		zGlobal.objectTable = null;
		zGlobal.game = null;
		zGlobal.started = false;
	}
	
	protected void pauseApp() {
		zGlobal.game.pause();
	}
	
	protected void startApp() {
		if (!zGlobal.started) {
			zGlobal.started = true;
		}
		if (zGlobal.game == null) {
			zGlobal.game = new GameContext(this, Display.getDisplay(this));
		}
		zGlobal.game.resume();
	}
}
