/*
 * Runs quick-time events one at a time. enqueue stores six-int requests in a static queue while no
 * event is running. startPending moves the oldest request into the given widget: it registers the
 * widget for messages, loads the title text and an optional sprite centred on screen, clears world
 * flag 64 and sets started. While flag 16 is set, paint draws the sprite and a blinking title bar,
 * and handleInput walks through up to three key masks, setting finished at the end. reset undoes
 * that setup, calls Game.endEvent, restores world flag 64 and clears both static flags so the next
 * request can start.
 */
package com.dorverel.app;

import engine.Frame;
import engine.Graphics2;
import engine.Sprite;
import java.util.Vector;

public final class QteEvent extends Widget {
   /**
    * Each element is an int[6]: three key masks, title text id, animation resource id and
    * animation index. A negative animation index keeps the sprite's initial animation.
    */
   private static Vector pendingQueue = new Vector(2);
   public static boolean started;
   public static boolean finished;
   private int[] qteKeys = new int[3];
   private int qteIndex;
   private String title;
   private Sprite effect;

   public static void startPending(QteEvent event) {
      if (!started) {
         if (!Game.suspended) {
            if (pendingQueue != null && pendingQueue.size() > 0) {
               int[] entry = (int[])pendingQueue.elementAt(0);
               // The request is removed before setup, so a request whose setup is skipped is not
               // retried.
               pendingQueue.removeElementAt(0);
               int firstKey = entry[0];
               int secondKey = entry[1];
               int thirdKey = entry[2];
               int titleId = entry[3];
               int animationId = entry[4];
               int animationIndex = entry[5];
               if (!started) {
                  event.setFlag(16, true);
                  Message.register(event);
                  event.qteKeys[0] = firstKey;
                  event.qteKeys[1] = secondKey;
                  event.qteKeys[2] = thirdKey;
                  event.title = TextTable.getText(titleId);
                  // The sprite is placed at the screen centre; paint later applies the world view
                  // offset as its camera.
                  int centerX = Graphics2.getWidth() >> 1;
                  int centerY = Graphics2.getHeight() >> 1;
                  Frame frame;
                  if ((frame = ResourceCache.load(animationId)) != null) {
                     event.effect = new Sprite(frame, centerX, centerY);
                     if (event.effect != null && animationIndex >= 0) {
                        event.effect.setAnimation(animationIndex);
                     }
                  }

                  if (Game.world != null) {
                     Game.world.setFlag(64, false);
                  }

                  // Until reset clears it, started blocks both enqueue and further calls to
                  // startPending.
                  started = true;
               }
            }
         }
      }
   }

   public QteEvent() {
      this.setFlag(32, true);
      byte[] modes = new byte[1];
      modes[0] = 2;
      // The single input mode 2 matches the only message type that handleInput acts on.
      this.inputModes = modes;
   }

   public static void enqueue(int firstKey, int secondKey, int thirdKey, int titleId, int animationId, int animationIndex) {
      if (!started) {
         pendingQueue.addElement(new int[]{firstKey, secondKey, thirdKey, titleId, animationId, animationIndex});
      }
   }

   public final void onEnter() {
      if (this.hasFlag(16)) {
      }
   }

   public final void reset() {
      if (this.hasFlag(16)) {
         this.setFlag(16, false);
         Message.unregister(this);
         this.title = null;
         if (this.effect != null) {
            // Gives back the frame that startPending obtained from ResourceCache.load.
            ResourceCache.release(this.effect.getFrame());
            this.effect = null;
         }

         this.qteIndex = 0;
         Game.endEvent();
         if (Game.world != null) {
            Game.world.setFlag(64, true);
         }

         started = false;
         finished = false;
      }
   }

   public final void paint() {
      if (this.hasFlag(16)) {
         if (this.effect != null) {
            this.effect.update();
            if (Game.world != null) {
               this.effect.setCamera(Game.world.viewX, Game.world.viewY);
            }

            this.effect.draw();
         }

         // blink the title bar
         if (Graphics2.frameCount % 40 <= 4) {
            // White for 5 frames out of every 40 (remainders 0 to 4), black for the other 35.
            Graphics2.setColor(16777215);
         } else {
            Graphics2.setColor(0);
         }

         // The bar starts at y 38 and is 4 px taller than the font, which leaves 2 px above and
         // below the title drawn at y 40.
         Graphics2.fillRect(0, 38, Graphics2.getWidth(), 4 + Game.font.getHeight());
         Game.font.setStyle(17);
         Game.font.drawString(Graphics2.graphics, this.title, Graphics2.getWidth() >> 1, 40, 17);
      }
   }

   public final boolean handleInput(Message message) {
      boolean passOn = true;
      switch(message.getType()) {
      case 2:
         int[] params;
         // Only messages whose first parameter is 1 are tested; params[1] carries key bits that
         // are compared with the current mask.
         if ((params = message.getParams())[0] == 1) {
            boolean handled = false;
            // Any shared bit is a match, so a mask with several bits accepts any one of those
            // keys.
            if ((params[1] & this.qteKeys[this.qteIndex]) != 0) {
               new StringBuffer().append("处理QTE!!!").append(this.qteIndex + 1);
               handled = true;
               // Example with masks {A, B, 0}: pressing A moves qteIndex to 1, then pressing B
               // moves it to 2, and because mask 0 is 1 or less, finished is set. A request with
               // three real masks finishes on the third match.
               if (this.qteIndex >= this.qteKeys.length - 1) {
                  finished = true;
               } else {
                  ++this.qteIndex;
                  if (this.qteKeys[this.qteIndex] <= 1) {
                     finished = true;
                  }
               }
            }

            // A matched key makes the method return false; a missed key and every other message
            // return true.
            passOn = !handled;
         }
      // Case 2 falls through into default, so every path returns passOn.
      default:
         return passOn;
      }
   }
}
