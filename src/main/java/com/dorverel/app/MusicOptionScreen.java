/*
 * Shows an options screen with one music setting, which one key toggles while another closes the
 * screen. GameContext.loaded serves as the on/off flag. onEnter and onExit register and unregister
 * with MessageDispatcher, and they save and restore the hint icons for the time the screen is
 * open.
 */
package com.dorverel.app;

import app.game.GameEngine;

public final class MusicOptionScreen extends SpriteActor {

   private int[] savedState;

   /**
    * Status 32 is set at creation, and status 16 marks the screen as open for draw and onExit.
    */
   public MusicOptionScreen() {
      this.savedState = new int[2];
      this.setStatus(32, true);
      byte[] actionList = new byte[]{2};
      this.data = actionList;
   }

   public final void draw() {
      if(this.hasStatus(16)) {
         GameEngine.setDrawColor(0);
         GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
         GameContext.uiFont.setColorIndex(0);
         GameContext.uiFont.drawString(GameEngine.currentGraphics, "选项", GameEngine.getScreenWidth() >> 1, 15, 3);
         String label = "音乐：";
         String value = "关";
         if(GameContext.loaded) {
            value = "开";
         }

         label = (new StringBuffer()).append(label).append(value).toString();
         GameContext.uiFont.drawString(GameEngine.currentGraphics, label, GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 3);
      }
   }

   public final void onEnter() {
      this.setStatus(16, true);
      MessageDispatcher.register(this);
      this.savedState = GameContext.getHintIds();
      GameContext.setHintIconsFlag(1, 2, true);
   }

   public final void onExit() {
      // The status 16 check keeps a second call from unregistering or restoring the hints again.
      if(this.hasStatus(16)) {
         this.setStatus(16, false);
         MessageDispatcher.unregister(this);
         // Restores the hint ids saved in onEnter.
         GameContext.setHintIconsFromArray(this.savedState, true);
      }
   }

   public final boolean accept(MessageDispatcher message) {
      int[] data = message.getArgs();
      // Only type 2 with data[0] equal to 1 is acted on, and keys is a bit mask taken from
      // data[1].
      switch(message.getType()) {
      case 2:
         int keys = data[1];
         if(data[0] != 1) {
            return true;
         }

         if((keys & 524288) != 0) {
            this.onExit();
            return true;
         }

         // toggle background music
         if((keys & 262144) != 0) {
            // Turning the flag on restarts track 0 after the stop, while turning it off leaves
            // playback stopped.
            GameContext.loaded = !GameContext.loaded;
            SoundManager.stop();
            if(GameContext.loaded) {
               SoundManager.play(0, -1);
            }
         }
      // Case 2 falls through to here, so every message is reported as handled.
      default:
         return true;
      }
   }
}
