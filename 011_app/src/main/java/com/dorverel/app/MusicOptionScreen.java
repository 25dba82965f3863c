package com.dorverel.app;

import com.dorverel.app.engine.Graphics2;

public final class MusicOptionScreen extends SpriteObject {

   private int[] savedState;

   public MusicOptionScreen() {
      this.savedState = new int[2];
      this.setState(32, true);
      int[] actionList = new int[]{2};
      this.actions = actionList;
   }

   public final void draw() {
      if(this.hasState(16)) {
         Graphics2.setAlpha(0);
         Graphics2.fillRect(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
         Game.textPainter.setAnchor(0);
         Game.textPainter.drawText(Graphics2.font, "选项", Graphics2.getWidth() >> 1, 15, 3);
         String label = "音乐：";
         String value = "关";
         if(Game.musicOn) {
            value = "开";
         }

         label = (new StringBuffer()).append(label).append(value).toString();
         Game.textPainter.drawText(Graphics2.font, label, Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 3);
      }
   }

   public final void onEnter() {
      this.setState(16, true);
      Message.registerListener(this);
      this.savedState = Game.saveAudio();
      Game.openMenu(1, 2, true);
   }

   public final void onExit() {
      if(this.hasState(16)) {
         this.setState(16, false);
         Message.unregisterListener(this);
         Game.closeMenu(this.savedState, true);
      }
   }

   public final boolean handleEvent(Message message) {
      int[] data = message.getData();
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
            Game.musicOn = !Game.musicOn;
            SoundManager.stop();
            if(Game.musicOn) {
               SoundManager.play(0, -1);
            }
         }
      default:
         return true;
      }
   }
}
