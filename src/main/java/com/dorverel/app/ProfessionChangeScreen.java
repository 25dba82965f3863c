/*
 * A profession-change menu. show() collects from PlayerStats.mcDataTable the job records whose
 * field 12 equals the hero's current job, plus job 129 when the hero is job 17, 33 or 65. It
 * builds a character panel and an optional icon sprite for each match and picks the starting
 * selection. accept() turns key events into selection moves, a confirmation popup, or leaving.
 * draw() paints the panels with the selected one on top, runs a white fade in state 3 that hands
 * over to state 2, and shows a success line in state 2. back() clears status 16, unregisters from
 * MessageDispatcher and drops every per-visit array, so show() must run before draw() or accept()
 * touch them again.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Sprite;
import app.game.TextRenderer;
import app.game.TilesetHelper;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ProfessionChangeScreen extends MainMenuScreen {

   private MainCharacter hero;

   /**
    * Title box geometry; -1 means not yet laid out, and drawProfessionPanel fills each value once,
    * the first time state 1 is drawn.
    */
   private int titleX = -1;
   private int titleY = -1;
   private int titleWidth = -1;
   private int titleHeight = -1;
   private String prompt = "\u8bf7\u9009\u62e9\u8981\u8f6c\u7684\u804c\u4e1a";  // "请选择要转的职业"
   /**
    * Holds the prompt's measured line width from TextRenderer.getMaxLineWidth(), not a height;
    * staying at -1 is what triggers the one-time title layout.
    */
   private int fontHeight = -1;

   /**
    * Table keys of the matching jobs; its length is the job count that every loop and layout
    * switch uses.
    */
   private short[] jobIds;
   /**
    * Sized to the whole table, but only slots 0 to jobIds.length-1 line up with jobIds, because
    * unmatched records are overwritten by the next one read.
    */
   private short[][] jobRecords;
   private int selectedIndex;
   private SpriteActor[] jobPanels;
   /**
    * Animation index (record field 9) played by a panel while it is selected; unselected panels
    * are switched to animation 3 in accept().
    */
   private int[] jobFrames;
   private Sprite[] jobIcons;
   /**
    * Filled lazily per selected index in drawProfessionPanel, together with the cached line breaks
    * in jobNameData.
    */
   private String[] jobNames;
   /**
    * Record field 20 of the selected job, passed to TextCache.getText for the confirmation label.
    */
   private int currentJobId;
   private short[][] jobNameData;

    boolean opened;
    /**
     * Fade state for moveFlag 3: fadeAlpha runs 0 to 255, fadeStep is a fixed-point alpha gain per
     * millisecond, and fadeTimer counts down the hold after full white.
     */
    private int fadeTimer;
    private int fadeAlpha;
    private int fadeStep;

   /**
    * Centers a 240x320 layout, so a 320x480 screen gives originX 40 and originY 80; show()
    * recomputes both in case the screen size changed.
    */
   private int originX = (GameEngine.getScreenWidth()  - 240) / 2;
   private int originY = (GameEngine.getScreenHeight() - 320) / 2;

   public ProfessionChangeScreen() {
      // Stores a one-byte array holding 2 in the inherited SpriteActor data field.
      byte[] bs = new byte[]{2};
      ((SpriteActor) this).data = bs;
   }

   public final void show() {
      super.show();
      this.hero = GameContext.hero;
      this.opened = true;
      // Status 16 is the visible flag that draw() and back() test before doing anything.
      setStatus(16, true);
      MessageDispatcher.register(this);
      this.setMoveFlag(1);
      GameContext.setHintIconsFlag(1, 2, true);
      MainMenuScreen.menuView.setAnimation(0);
      this.loadIconSet(MainMenuScreen.spriteSheet, 3, 5);
      this.originX = (GameEngine.getScreenWidth() - 240) / 2;
      this.originY = (GameEngine.getScreenHeight() - 320) / 2;
      // Base stat 20 is the hero's job id, compared against field 12 of each record.
      int heroJob = this.hero.getStats().getBaseStats()[20];
      Hashtable table = PlayerStats.mcDataTable;
      int size = table.size();
      // Sized to the full table as an upper bound; only the first count entries are meaningful.
      short[] ids = new short[size];
      byte[] defaultFlags = new byte[size];
      this.jobRecords = new short[size][];
      int count = 0;
      Enumeration keys = table.keys();

      // keep jobs that follow the hero's current job; jobs 17, 33 and 65 may also change to job 129
      boolean matches;
      while (keys.hasMoreElements()) {
         Integer key = (Integer) keys.nextElement();
         this.jobRecords[count] = (short[]) table.get(key);
         // For example, a hero with job 33 keeps every record whose field 12 is 33, and also key
         // 129 whatever its field 12 holds; a failed match leaves count unchanged, so the next
         // record overwrites that slot.
         matches = this.jobRecords[count][12] == heroJob || (heroJob == 17 || heroJob == 33 || heroJob == 65) && key.intValue() == 129;
         if (matches) {
            ids[count] = (short) key.intValue();
            defaultFlags[count] = (byte) this.jobRecords[count][13];
            ++count;
         }
      }

      // With no match a popup is shown and back() runs at once, clearing status 16 so draw()
      // paints nothing.
      if (count <= 0) {
         GameContext.showTextPopupInstance("\u6682\u65f6\u6ca1\u6709\u65b0\u7684\u804c\u4e1a\u53ef\u4f9b\u8f6c\u804c\uff01");  // "暂时没有新的职业可供转职！"
         this.back();
      } else {
         this.jobIds = new short[count];
         System.arraycopy(ids, 0, this.jobIds, 0, count);
         // The array type is SpriteActor, but every element is a MainCharacter built below.
         this.jobPanels = new MainCharacter[count];
         this.jobFrames = new int[count];
         this.jobIcons = new Sprite[count];
         SpriteActor[] panels = this.jobPanels;
         Sprite[] icons = this.jobIcons;
         this.selectedIndex = 0;

         for (int i = 0; i < count; ++i) {
            // A record whose field 13 is zero becomes the initial selection; if several qualify
            // the last one wins, and if none do index 0 is used.
            boolean isDefault = defaultFlags[i] == 0;
            if (isDefault) {
               this.selectedIndex = i;
            }

            panels[i] = new MainCharacter();
            panels[i].setView(this.jobRecords[i][4], null, 3);
            this.jobFrames[i] = this.jobRecords[i][9];
            panels[i].offsetX = (GameEngine.getScreenWidth() >> 1);
            panels[i].offsetY = 150;
            // A negative field 21 means the job has no icon, and that icons slot stays null.
            if (this.jobRecords[i][21] >= 0) {
               icons[i] = Sprite.create();
               icons[i].setDefinition(SpriteCache.getSprite(this.jobRecords[i][21]));
               icons[i].setAnimation(this.jobRecords[i][22], -1);
               icons[i].setPosition(GameEngine.getScreenWidth() >> 1, 150);
            }
         }

         // Only the selected panel is given its job animation here; the others keep what setView
         // set until a selection change.
         panels[this.selectedIndex].renderer.setAnimation(this.jobFrames[this.selectedIndex]);
         this.currentJobId = this.jobRecords[this.selectedIndex][20];
      }
   }

   public final void setMoveFlag(int flag) {

      // State 3 restarts the fade: 255 converted to fixed point and divided by 1000 lets alpha
      // reach 255 after about 1000 ms of elapsed time.
      switch (flag) {
         case 2:
            GameContext.setHintIconsFlag(3, -1, true);
            break;
         case 3:
            this.fadeAlpha = 0;
            this.fadeStep = GameEngine.intToFixed(255) / 1000;
            this.fadeTimer = 0;
      }

      // The subclass prepares its state first so the parent sees the new flag only after the fade
      // values are reset.
      super.setMoveFlag(flag);
   }

   public final void back() {
      // The status check makes repeated calls harmless: after the first call status 16 is off and
      // nothing more is released.
      boolean visible = hasStatus(16);
      if (visible) {
         setStatus(16, false);
         MainMenuScreen.showing = false;
         GameContext.setHintIconsFlag(11, 12, true);
         MessageDispatcher.unregister(this);
         this.jobIcons = null;
         int i;
         if (this.jobIds != null) {
            // Panels are reset before being dropped; jobIds is used for the bound because it
            // matches jobPanels in length.
            for (i = this.jobIds.length - 1; i >= 0; --i) {
               this.jobPanels[i].reset();
               this.jobPanels[i] = null;
            }
         }

         this.jobPanels = null;
         this.jobFrames = null;
         this.jobIds = null;
         if (this.jobRecords != null) {
            for (i = this.jobRecords.length - 1; i >= 0; --i) {
               this.jobRecords[i] = null;
            }

            this.jobRecords = null;
         }

         this.opened = false;
         if (this.jobNames != null) {
            for (i = this.jobNames.length - 1; i >= 0; --i) {
               this.jobNames[i] = null;
            }

            this.jobNames = null;
         }

         if (this.jobNameData != null) {
            for (i = this.jobNameData.length - 1; i >= 0; --i) {
               this.jobNameData[i] = null;
            }

            this.jobNameData = null;
         }
      }
   }

   /**
    * Paints a black background, then draws according to moveFlag: 1 is selection, 3 is selection
    * under the fade, and 2 is the result.
    */
   public final void draw() {
      boolean visible = hasStatus(16);
      if (visible) {
         GameEngine.setDrawColor(0);
         GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
         int screenState = this.moveFlag;
         switch (screenState) {
            case 1:
            case 3:
               this.drawProfessionPanel();
               // Positions for one, two or three panels are fixed offsets from originX; selectedX
               // also places the cursor drawn below.
               int selectedX = this.originX + 174;
               int count = this.jobIds.length;
               int leftX;
               int middleX;
               int rightX;
               int panelX;
               switch (count) {
                  case 1:
                     selectedX = this.originX + 120;
                     this.jobPanels[this.selectedIndex].offsetX = selectedX;
                     this.jobPanels[this.selectedIndex].offsetY = 145;
                     this.jobPanels[this.selectedIndex].commitRender();
                     this.jobPanels[this.selectedIndex].drawFrame();
                     break;
                  case 2:
                     leftX = this.originX + 66;
                     rightX = this.originX + 174;
                     if (this.selectedIndex == 0) {
                        selectedX = leftX;
                     } else {
                        selectedX = rightX;
                     }

                     // the selected panel is drawn last so it stays on top
                     for (int i = count - 1; i >= 0; --i) {
                        if (this.selectedIndex == i) {
                           if (i == 0) {
                              // Reaching index 0 while it is selected leaves nothing more to draw,
                              // so the loop simply ends.
                              break;
                           }
                        } else {
                           panelX = leftX;
                           if (i == 1) {
                              panelX = rightX;
                           }

                           this.jobPanels[i].offsetX = panelX;
                           this.jobPanels[i].offsetY = 145;
                           this.jobPanels[i].commitRender();
                           this.jobPanels[i].drawFrame();
                        }
                     }

                     this.jobPanels[this.selectedIndex].offsetX = selectedX;
                     this.jobPanels[this.selectedIndex].offsetY = 145;
                     this.jobPanels[this.selectedIndex].commitRender();
                     this.jobPanels[this.selectedIndex].drawFrame();
                     break;
                  case 3:
                     leftX = this.originX + 62;
                     middleX = this.originX + 120;
                     rightX = this.originX + 178;
                     if (this.selectedIndex == 0) {
                        selectedX = leftX;
                     } else if (this.selectedIndex == 1) {
                        selectedX = middleX;
                     } else {
                        selectedX = rightX;
                     }

                     // Same back-to-front order as the two-panel case, so the selected panel is
                     // painted after its neighbours.
                     for (int i = count - 1; i >= 0; --i) {
                        if (this.selectedIndex == i) {
                           if (i == 0) {
                              break;
                           }
                        } else {
                           panelX = leftX;
                           if (i == 1) {
                              panelX = middleX;
                           } else if (i == 2) {
                              panelX = rightX;
                           }

                           this.jobPanels[i].offsetX = panelX;
                           this.jobPanels[i].offsetY = 145;
                           this.jobPanels[i].commitRender();
                           this.jobPanels[i].drawFrame();
                        }
                     }

                     this.jobPanels[this.selectedIndex].offsetX = selectedX;
                     this.jobPanels[this.selectedIndex].offsetY = 145;
                     this.jobPanels[this.selectedIndex].commitRender();
                     this.jobPanels[this.selectedIndex].drawFrame();
                     break;
                  default:
                     break;
               }

               // The cursor only appears when there is more than one job to choose from, and sits
               // above the selected panel at y 110.
               if (count > 1) {
                  MainMenuScreen.menuView.update(GameEngine.elapsedMillis);
                  MainMenuScreen.menuView.setPosition(selectedX, 110);
                  MainMenuScreen.menuView.paint();
               }

               if (screenState == 3) {
                  // fade to white, hold for 1500 ms, then switch to the result state
                  GameContext.setHintIconsFlag(-1, -1, false);
                  // fadeAlpha goes in the top byte of a white ARGB color, so the overlay moves
                  // from transparent to opaque white.
                  GameEngine.setFillColor(this.fadeAlpha << 24 | 16777215);
                  GameEngine.fillTiled(GameEngine.currentGraphics, 0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                  if (this.fadeAlpha < 255) {
                     // Gain scales with frame time: fadeStep times elapsed milliseconds is
                     // 255*elapsed/1000 in fixed point, so a 16 ms frame adds about 4.
                     this.fadeAlpha += GameEngine.fixedToIntRound(this.fadeStep * GameEngine.elapsedMillis);
                     if (this.fadeAlpha > 255) {
                        this.fadeAlpha = 255;
                     }
                  }

                  if (this.fadeTimer > 0) {
                     this.fadeTimer -= GameEngine.elapsedMillis;
                     if (this.fadeTimer <= 0) {
                        this.fadeTimer = 0;
                        this.setMoveFlag(2);
                        // Returning right after the switch to state 2 skips the timer restart
                        // check below for this frame.
                        return;
                     }
                  }

                  // The 1500 ms hold starts only once alpha is fully opaque and no countdown is
                  // running.
                  if (this.fadeTimer == 0 && this.fadeAlpha == 255) {
                     this.fadeTimer = 1500;
                  }
               }
               break;
            case 2:
               this.drawProfessionPanel();
               // Only the chosen job's panel is shown, at the offsets it kept from the last
               // selection frame.
               this.jobPanels[this.selectedIndex].commitRender();
               this.jobPanels[this.selectedIndex].drawFrame();
         }
      }
   }

   private void drawProfessionPanel() {
      // Bottom text frame is 170x80 at originX+35, originY+180; text below is centered on its
      // middle at +85, +40.
      TilesetHelper.drawFrame(this.originX + 35, this.originY + 180, 170, 80, MainMenuScreen.spriteSheet, this.panelSkin, this.panelBorder, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1358954496, true);
      if (this.moveFlag == 1) {
         if (this.jobNames == null) {
            int count = this.jobIds.length;
            this.jobNames = new String[count];
            this.jobNameData = new short[count][];
         }

         if (this.jobNames[this.selectedIndex] == null) {
            this.jobNames[this.selectedIndex] = TextCache.getText(this.jobRecords[this.selectedIndex][19]);
            // Breaking at width 170 matches the frame width, and the copy into jobNameData keeps
            // the breaks for later frames.
            short[] lineBreaks = GameContext.uiFont.computeLineBreaks(this.jobNames[this.selectedIndex], 170);
            int length = lineBreaks.length;
            this.jobNameData[this.selectedIndex] = new short[length];
            System.arraycopy(lineBreaks, 0, this.jobNameData[this.selectedIndex], 0, length);
         }

         GameContext.uiFont.setColorIndex(0);
         GameContext.uiFont.setLineSpacing(1);
         GameContext.uiFont.drawLines(GameEngine.currentGraphics, this.jobNames[this.selectedIndex], this.jobNameData[this.selectedIndex], this.originX + 35 + 85, this.originY + 180 + 40, 0, -1, 3);
         GameContext.uiFont.setLineSpacing(0);
      } else if (this.moveFlag == 2) {
         GameContext.uiFont.setColorIndex(0);
         GameContext.uiFont.drawString(GameEngine.currentGraphics, "\\1\u606d\u559c\\0,\\4\u8f6c\u804c\u6210\u529f\uff01\\0", this.originX + 35 + 85, this.originY + 180 + 40, 3);  // "恭喜" / "转职成功！"
      }

      if (this.moveFlag == 1) {
         // Title layout runs once: height is two font lines and width is the prompt width plus two
         // line heights of padding. With a 16-pixel line and a 128-pixel prompt this gives 160x32,
         // with titleX at originX+40 and titleY at originY+44.
         if (this.fontHeight == -1) {
            GameContext.uiFont.measureText(this.prompt);
            this.fontHeight = TextRenderer.getMaxLineWidth();
            int lineHeight = GameContext.uiFont.getHeight();
            if (this.titleHeight == -1) {
               this.titleHeight = lineHeight << 1;
            }

            if (this.titleWidth == -1) {
               this.titleWidth = this.fontHeight + (lineHeight << 1);
            }

            if (this.titleX == -1) {
               this.titleX = this.originX + 120 - (this.titleWidth >> 1);
            }

            if (this.titleY == -1) {
               this.titleY = this.originY + 60 - lineHeight;
            }
         }

         TilesetHelper.drawFrame(this.titleX, this.titleY, this.titleWidth, this.titleHeight, MainMenuScreen.spriteSheet, this.panelSkin, this.panelBorder, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1358954496, true);
         GameContext.uiFont.setColorIndex(6);
         GameContext.uiFont.drawString(GameEngine.currentGraphics, this.prompt, this.originX + 120, this.titleY + (this.titleHeight >> 1), 3);
      }
   }

   /**
    * Handles only type 2 events from source 1 and returns true for every event, so this screen
    * consumes all input while registered.
    */
   public final boolean accept(MessageDispatcher event) {
       switch (event.getType()) {
           case 2:
               int[] args = event.getArgs();
               int keys = args[1];
               int source = args[0];
               switch (source) {
                   case 1:
                       switch (this.moveFlag) {
                           case 1:
                               if ((keys & 524288) != 0) {
                                   this.back();
                               } else {
                                   int count;
                                   int frame;
                                   if ((keys & 1032) != 0) {
                                       count = this.jobIds.length;
                                       // Adding count before the modulo keeps the value
                                       // non-negative, so index 0 of 3 wraps to (0+3-1)%3 = 2.
                                       this.selectedIndex = (this.selectedIndex + count - 1) % count;
                                       if (count > 1) {
                                           // All panels are refreshed so the newly selected one
                                           // plays its job animation and every other one shows
                                           // animation 3.
                                           for (int i = count - 1; i >= 0; --i) {
                                               frame = 3;
                                               if (i == this.selectedIndex) {
                                                   frame = this.jobFrames[i];
                                               }

                                               this.jobPanels[i].renderer.setAnimation(frame);
                                           }
                                       }

                                       this.currentJobId = this.jobRecords[this.selectedIndex][20];
                                   } else if ((keys & 4112) != 0) {
                                       count = this.jobIds.length;
                                       // Forward move wraps the same way, so the last index
                                       // returns to 0.
                                       this.selectedIndex = (this.selectedIndex + count + 1) % count;
                                       if (count > 1) {
                                           for (int i = count - 1; i >= 0; --i) {
                                               frame = 3;
                                               if (i == this.selectedIndex) {
                                                   frame = this.jobFrames[i];
                                               }

                                               this.jobPanels[i].renderer.setAnimation(frame);
                                           }
                                       }

                                       this.currentJobId = this.jobRecords[this.selectedIndex][20];
                                   } else if ((keys & 264224) != 0) {
                                       GameContext.showToast(68, -1);
                                       GameContext.popupPanel.setItemPosition(0, this.jobIds[this.selectedIndex], 0);
                                       GameContext.popupPanel.setLabel((new StringBuffer("\u8f6c\u804c")).append(TextCache.getText(this.currentJobId)).append("?").toString());
                                   }
                               }
                               break;
                           case 2:
                               // In the result state this key bit is the only input handled, and
                               // it closes the screen.
                               if ((keys & 262144) != 0) {
                                   this.back();
                               }
                       }
               }

               return true;

           default:
               return true;
       }
   }
}
