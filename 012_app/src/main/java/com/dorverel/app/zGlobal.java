package com.dorverel.app;

import core.GameCanvas;
import core.HashEntry;
import core.IntHashtable;
import core.Profiler;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class zGlobal extends MIDlet {
	private static int nextId = 1;
	private static IntHashtable objectTable = new IntHashtable();
	private static IntHashtable cachedObjects = new IntHashtable();
	public static zGlobal instance;
	public static GameEngine game;
	private static boolean started;
	
	public zGlobal() {
		super();
		zGlobal.instance = this;
		long now;
		GameClock.startTime = (now = System.currentTimeMillis());
		Profiler.init(10);
		GameClock.init();
		GameConfig.load();
		InputEvent.initialize();
	}
	
	public static final GameScreen getObject(final int n) {
		return (GameScreen) zGlobal.objectTable.get(n);
	}
	
	public static final int registerObject(final GameStateSerializable object) {
		final int id = zGlobal.nextId++;
		object.setId(id);
		zGlobal.objectTable.put(id, object);
		return id;
	}
	
	public static final void removeObject(final int n) {
		final IntHashtable table = zGlobal.objectTable;
		table.cachedEntry = null;
		int index;
		if (table.powerOfTwo) {
			index = n & 0x7fffffff & table.buckets.length - 1;
		}
		else {
			index = (n & 0x7fffffff) % table.buckets.length;
		}
		HashEntry entry;
		if ((entry = table.buckets[index]) != null) {
			HashEntry previous = null;
			do {
				if (entry.key == n) {
					if (previous == null) {
						table.buckets[index] = entry.next;
					}
					else {
						previous.next = entry.next;
					}
					table.size--;
					return;
				}
				previous = entry;
			} while ((entry = entry.next) != null);
		}
	}
	
	public static final IntHashtable getObjectTable() {
		return zGlobal.objectTable;
	}
	
	public static final void cacheObject(final GameScreen screen) {
		if (screen == null) {
			return;
		}
		final int cacheId = screen.cacheId;
		if (cacheId > 0) {
			zGlobal.cachedObjects.put(cacheId, screen);
		}
	}
	
	public static final void clearCache() {
		zGlobal.cachedObjects.clear();
	}
	
	public static final GameScreen getCachedObject(final int n) {
		return (GameScreen) zGlobal.cachedObjects.get(n);
	}
	
	public static int getStringById(final int n) {
		return GameCanvas.getStringById(n);
	}
	
	public static void releaseResources() {
		GameCanvas.releaseResources();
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
			zGlobal.game = new GameEngine(this, Display.getDisplay(this));
		}
		zGlobal.game.resume();
	}
}
