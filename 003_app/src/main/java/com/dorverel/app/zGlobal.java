/*
 * MIDlet entry point that sets up timing, settings, loading and resources when constructed, then
 * creates the game screen on first start and forwards start and pause to it. It holds two static
 * int-keyed maps: a registry that gives managed components increasing ids, and a table of
 * components stored under their own key. Registration sets the id on the component before
 * inserting it, and unregister unlinks the entry straight from the registry's buckets.
 */
package com.dorverel.app;

import app.tiles.IntMap;
import app.tiles.IntMapEntry;
import app.tiles.Settings;
import core.Engine;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class zGlobal extends MIDlet {
   public static zGlobal instance;
   public static GameScreen gameScreen;

   public zGlobal() {
      instance = this;
      Clock.startTime = System.currentTimeMillis();
      Settings.init(10);
      Clock.init();
      Loader.init();
      Resources.init();
   }

   public static final Component getComponent(int id) {
      return (Component)registry.get(id);
   }

   public static final int register(ManagedComponent component) {
      // Ids start at 1 and rise by one per call; unregistering never lowers nextId, so an id is
      // not handed out twice.
      int id = nextId++;
      ManagedComponent target = component;
      target.setId(id);
      registry.put(id, target);
      return id;
   }

   public static final void unregister(int id) {
      IntMap map = registry;
      // Drops the map's cache before its buckets change.
      map.cache = null;
      // Bucket index: mask for power-of-two tables, modulo otherwise
      int index;
      if (map.powerOfTwo) {
         // Masking with 0x7fffffff clears the sign bit so negative ids give a valid index, e.g. id
         // -1 becomes 0x7fffffff, and in a 16-slot table & 15 gives slot 15.
         index = id & 0x7fffffff & map.table.length - 1;
      } else {
         index = (id & 0x7fffffff) % map.table.length;
      }

      IntMapEntry entry;
      if ((entry = map.table[index]) != null) {
         IntMapEntry previous = null;
         do {
            // Only the first entry with this key is unlinked; an absent id leaves the map and its
            // size unchanged.
            if (entry.key == id) {
               if (previous == null) {
                  map.table[index] = entry.next;
               } else {
                  previous.next = entry.next;
               }
               map.size--;
               return;
            }
            previous = entry;
         } while ((entry = entry.next) != null);
      }
   }

   public static final IntMap getRegistry() {
      return registry;
   }

   public static final void storeComponent(Component component) {
      if (component == null) {
         return;
      }

      Component stored;
      int key;
      // Components whose key is zero or negative are not stored.
      if ((key = (stored = component).key) > 0) {
         componentTable.put(key, stored);
      }
   }

   public static final void clearComponents() {
      componentTable.clear();
   }

   public static final Component getStoredComponent(int key) {
      return (Component)componentTable.get(key);
   }

   public static int queryValue(int key) {
      return Engine.getValue(key);
   }

   public static void resetValues() {
      Engine.reset();
   }

   protected void destroyApp(boolean unconditional) {
      registry = null;
      gameScreen = null;
      started = false;
   }

   protected void pauseApp() {
      // Relies on startApp having run first, since that is where gameScreen is created.
      gameScreen.onPause();
   }

   protected void startApp() {
      if (!started) {
         started = true;
      }

      // The screen is built once and reused on each later start.
      if (gameScreen == null) {
         gameScreen = new GameScreen(this, Display.getDisplay(this));
      }

      gameScreen.onStart();
   }

   private static int nextId = 1;
   private static IntMap registry = new IntMap();
   private static IntMap componentTable = new IntMap();
   private static boolean started = false;
}
