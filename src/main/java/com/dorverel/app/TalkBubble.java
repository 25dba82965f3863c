/*
 * Shows one dialogue box on screen: wrapped text in an optionally bordered panel, with a
 * speaker-name label, a shared name sprite and an optional portrait looked up per speaker. setTalk
 * or setTalkId loads the text and mode, then prepareSprites picks the portrait and calls
 * layoutBox, which fills bounds and the line table that draw, setRange and accept all read. draw
 * reveals text a character at a time, or scrolls it upward in modes 129 and 257. accept pages
 * through the text on input messages, and onRender counts down a timer for timed modes. close
 * releases the portrait, unregisters and sends a closing event; the talking flag, name sprite,
 * tick counter and talker table are static and shared by every bubble.
 */
package com.dorverel.app;
import app.game.Sprite2;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.game.ConfigParser;
import app.game.GameEngine;
import app.game.Sprite;

import app.game.TextRenderer;

public final class TalkBubble extends SpriteActor {
   private String text;
   private String talkerName;
   /**
    * First line index of the page being shown; setRange keeps it and visibleCount within
    * layout[0].
    */
   private int offset;
   private int visibleCount;
   private int talkId;
   private int portraitWidth;
   private Sprite portrait;
   private static Sprite nameSprite;
   private int timer;
   private int mode;
   /**
    * Text anchor bits copied from layoutBox's textAnchor; draw uses bits 1 and 2 to centre the
    * text origin and passes the value on to drawLines.
    */
   private int alignment = 3;
   private boolean bordered;
   /**
    * Line table from computeLineBreaks: layout[0] is the line count, and line i (counting from 0)
    * owns the pair at 1+2i and 2+2i. The first of the pair is compared with charIndex as the
    * character position ending that line, and layoutBox reads the second of the last line as its
    * width.
    */
   private short[] layout;
   /**
    * True only while a mode 21 or 69 bubble is open; set by setTalk or setTalkId and cleared by
    * close.
    */
   public static boolean talking = false;
   private boolean spareFlag = false;
   private boolean wideText = false;
   private static boolean inputEnabled = true;
   /**
    * Frame parity counter for scrolling, shared by all bubbles because it is static.
    */
   private static int tick = 0;
   /**
    * Milliseconds left, once scrolled text has fully passed, before close is called; modes 129 and
    * 257 set it to 1000.
    */
   private long countdown;
   private int speed = 1;
   private int scrollDirection = -1;
   /**
    * Pixel height of all wrapped lines plus one line spacing, used to tell when scrolling is
    * finished.
    */
   private int textLength;
   private int textTop;
   private int scrollPos;
   /**
    * Number of characters revealed by the typewriter effect; at or past the text length all text
    * is shown.
    */
   private int charIndex;
   private int frameCounter;
   /**
    * charIndex advances once every this many drawn frames; 1 reveals a character each frame.
    */
   private int revealDivisor;
   private static Hashtable talkTable;

   /**
    * Mode bit 2 makes the bubble timed, so onRender counts timer down; without it the bubble
    * registers with MessageDispatcher and gets timer 0. Statuses 16 and 2 are set before
    * prepareSprites so onRender and draw act on the new bubble.
    */
   public final void setTalkId(int mode, int textId, int talkId, int nameId, int timer) {
      this.text = TextCache.getText(textId);
      new StringBuffer().append(mode).append(" ").append(this.text).append(" talk:").append(talkId).append(" talkName:").append(nameId);
      // resetText only needs text, so it can run before mode is stored.
      this.resetText();
      this.talkerName = TextCache.getText(nameId);
      this.talkId = talkId;
      this.mode = mode;
      if (this.mode != 21 && this.mode != 69) {
         talking = false;
      } else {
         talking = true;
      }

      // Example: mode 42 is 32+8+2, so 42 & 2 is 2 and the given timer is kept; mode 21 is 16+4+1
      // and takes the registering branch.
      if ((this.mode & 2) != 0) {
         this.timer = timer;
      } else {
         // A one-byte payload holding 2 goes into the inherited data field before registering;
         // close undoes the registration.
         byte[] payload = new byte[1];
         payload[0] = 2;
         super.data = payload;
         MessageDispatcher.register(this);
         this.timer = 0;
      }

      this.setStatus(16, true);
      this.setStatus(2, true);
      this.prepareSprites();
   }

   /**
    * Same steps as setTalkId, but the given string is used directly; nameId is still resolved
    * through TextCache.
    */
   public final void setTalk(int mode, String text, int talkId, int nameId, int timer) {
      this.text = text;
      new StringBuffer().append(mode).append(" ").append(this.text).append(" talk:").append(talkId).append(" talkName:").append(nameId);
      this.resetText();
      this.talkerName = TextCache.getText(nameId);
      this.talkId = talkId;
      this.mode = mode;
      if (this.mode != 21 && this.mode != 69) {
         talking = false;
      } else {
         talking = true;
      }

      if ((this.mode & 2) != 0) {
         this.timer = timer;
      } else {
         byte[] payload = new byte[1];
         payload[0] = 2;
         super.data = payload;
         MessageDispatcher.register(this);
         this.timer = 0;
      }

      this.setStatus(16, true);
      this.setStatus(2, true);
      this.prepareSprites();
   }

   /**
    * Sets page start and size, then clamps so the page ends at the last line. Example: with 7
    * lines, setRange(6, 3) keeps offset 6 and cuts visibleCount to 1. Without a layout the values
    * are stored unclamped.
    */
   private void setRange(int start, int count) {
      this.offset = start;
      this.visibleCount = count;
      if (this.layout != null) {
         short lineCount = this.layout[0];
         if (this.offset + this.visibleCount > lineCount) {
            this.visibleCount = lineCount - this.offset;
         }

         if (this.offset > lineCount) {
            this.offset = lineCount;
         }

      }
   }

   /**
    * Loads the portrait for talkId, then lays out box, text, name label and sprites for the
    * current mode; modes other than 21, 41, 42, 69, 129 and 257 get no layout here.
    */
   private void prepareSprites() {
      if (this.bounds == null) {
         this.bounds = new int[10];
      }

      // Spacing must be set before layoutBox, which measures with it. 85 covers bits 1, 4, 16 and
      // 64, so among the laid-out modes only 42 (32+8+2) gets spacing 2; it is put back to 0 at
      // the end.
      if ((this.mode & 85) != 0) {
         GameContext.uiFont.setLineSpacing(0);
      } else {
         GameContext.uiFont.setLineSpacing(2);
      }

      // Built once, then shared and repositioned by every bubble.
      if (nameSprite == null) {
         nameSprite = Sprite.create();
         nameSprite.setDefinition(SpriteCache.getSprite(117));
         nameSprite.setAnimation(25);
      }

      if (this.talkId > 0) {
         // Loaded on first use and kept; if loading yields null, every portrait lookup gives null.
         if (talkTable == null) {
            talkTable = ConfigParser.loadTable("/talker.ini", 0, 1, "TALK", "UTF-8");
         }

         short[] entry = talkTable == null ? null : (short[])talkTable.get(new Integer(this.talkId));
         Sprite2 data;
         if ((data = entry == null ? null : SpriteCache.getSprite(entry[0])) == null) {
            this.portrait = null;
            this.portraitWidth = 0;
            new StringBuffer().append("有头像定义，没有sprite支持！").append(this.talkId);
         } else {
            // The old portrait's definition goes back to SpriteCache before a new one is made,
            // matching the release in close.
            if (this.portrait != null) {
               SpriteCache.releaseSprite(this.portrait.getDefinition());
            }

            // Entry holds the sprite id, then the animation for mode 21 and for the other modes
            short animation = this.mode == 21 ? entry[1] : entry[2];
            Sprite created = Sprite.create();
            this.portrait = created;
            created.setDefinition(data);
            created.setAnimation(animation, -1);
            int[] frameBox = created.getBounds(animation, 0);
            // Width comes from frame 0 of the chosen animation and narrows the wrap width in modes
            // 21 and 69.
            this.portraitWidth = frameBox[2] - frameBox[0];
         }
      } else {
         this.portrait = null;
         this.portraitWidth = 0;
      }

      Sprite face = this.portrait;
      switch(this.mode) {
      // Full-width box of height 74 above screen centre, with text wrapped short of the portrait
      // at the right edge. Example: screen height 320 gives baseY 120 and box top 120 - 68 - 3 =
      // 49, so the box spans 49 to 123.
      case 21: {
         int baseY = (GameEngine.getScreenHeight() >> 1) - 40;
         this.layoutBox(GameEngine.getScreenWidth(), 74, 0, baseY - 68 - 3, 0, -this.portraitWidth - 6, 20, 20, 36, true);
         if (face != null) {
            face.setPosition(GameEngine.getScreenWidth(), baseY);
         }

         if (nameSprite != null) {
            if (face != null) {
               nameSprite.setPosition(GameEngine.getScreenWidth() - this.portraitWidth, this.bounds[1] + this.bounds[3]);
            } else {
               nameSprite.setPosition(this.bounds[0] + this.bounds[2] - 10, this.bounds[1] + this.bounds[3]);
            }
         }
         break;
      }
      // Box width is half the screen, or 160 on screens narrower than 320; width 240 would give
      // 120, so 160 is used.
      case 41: {
         int screenWidth = GameEngine.getScreenWidth();
         int boxWidth = screenWidth >> 1;
         if (screenWidth < 320) {
            boxWidth = 160;
         }

         // With a portrait, a wide box fills the lower half and the portrait is centred; without
         // one, the box is centred and sized to its text (height -1).
         if (face != null) {
            this.layoutBox(GameEngine.getScreenWidth() - 20, GameEngine.getScreenHeight() >> 1, 10, GameEngine.getScreenHeight() >> 1, 0, 0, 20, 20, 20, false);
            face.setPosition(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1);
            face.setAnchor(1);
            this.revealDivisor = 3;
         } else {
            this.layoutBox(boxWidth, -1, GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 0, 0, 3, 3, 33, true);
         }

         this.revealAll();
         int extraHeight = 0;
         // When layoutBox set wideText, draw makes the box one font line taller, so the name
         // sprite moves down by the same amount.
         if (this.wideText) {
            extraHeight = GameContext.uiFont.getHeight();
         }

         if (nameSprite != null) {
            nameSprite.setPosition(this.bounds[0] + this.bounds[2] - 10, this.bounds[1] + this.bounds[3] + extraHeight);
         }
         break;
      }
      case 42: {
         int screenWidth = GameEngine.getScreenWidth();
         int boxWidth = screenWidth >> 1;
         if (screenWidth < 320) {
            boxWidth = 160;
         }

         // nameAnchor -1 leaves the label fields of bounds as they were. charIndex is then put at
         // the end of the first page, so that page appears at once.
         this.layoutBox(boxWidth, -1, GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() / 3 - 3, 0, 0, 3, 3, -1, true);
         this.setVisibleCount(this.offset + this.visibleCount);
         break;
      }
      case 69: {
         // Bottom-of-screen variant of 21: the portrait sits at the left edge, and the text origin
         // moves right by portraitWidth + 20 while the wrap width shrinks by the same amount.
         int baseY = GameEngine.getScreenHeight() - 25;
         int boxBottom = baseY - 68;
         this.layoutBox(GameEngine.getScreenWidth(), 74, 0, boxBottom - 3, this.portraitWidth + 20, -this.portraitWidth - 20, 20, 20, 40, true);
         if (face != null) {
            face.setPosition(0, baseY);
         }

         if (nameSprite != null) {
            nameSprite.setPosition(this.bounds[4] - 10, this.bounds[1] + this.bounds[3]);
         }
         break;
      }
      // Scrolling mode: speed, direction and the 1000 ms end countdown are reset, and the whole
      // text is revealed so draw can scroll it through a clipped area.
      case 129: {
         int screenWidth = GameEngine.getScreenWidth();
         int boxWidth = screenWidth >> 1;
         if (screenWidth < 320) {
            boxWidth = 160;
         }

         this.speed = 1;
         this.scrollDirection = -1;
         this.countdown = 1000L;
         int centerY = GameEngine.getScreenHeight() >> 1;
         int centerX = GameEngine.getScreenWidth() >> 1;
         if (face != null) {
            this.layoutBox(GameEngine.getScreenWidth() - 50, centerY - 30 - 80, 25, centerY + 80, 0, 0, 20, 17, 33, false);
            face.setPosition(centerX, centerY);
            face.setAnchor(1);
         } else {
            this.layoutBox(boxWidth, centerY - 30, centerX, centerY, 0, 0, 3, 17, 33, false);
         }

         this.revealAll();
         // Overrides the page size from layoutBox so no line is cut off while scrolling.
         this.visibleCount = this.layout[0];
         if (nameSprite != null) {
            nameSprite.setPosition(centerX, GameEngine.getScreenHeight() - 10);
         }
         break;
      }
      // Differs from 129 in box heights, and in the portrait-less box using text anchor 3 and a
      // border.
      case 257: {
         int screenWidth = GameEngine.getScreenWidth();
         int boxWidth = screenWidth >> 1;
         if (screenWidth < 320) {
            boxWidth = 160;
         }

         this.speed = 1;
         this.scrollDirection = -1;
         this.countdown = 1000L;
         int centerY = GameEngine.getScreenHeight() >> 1;
         int centerX = GameEngine.getScreenWidth() >> 1;
         if (face != null) {
            this.layoutBox(GameEngine.getScreenWidth() - 50, centerY - 30, 25, centerY, 0, 0, 20, 17, 33, false);
            face.setPosition(centerX, centerY);
            face.setAnchor(1);
         } else {
            this.layoutBox(boxWidth, centerY, centerX, centerY, 0, 0, 3, 3, 33, true);
         }

         this.revealAll();
         this.visibleCount = this.layout[0];
         if (nameSprite != null) {
            nameSprite.setPosition(centerX, GameEngine.getScreenHeight() - 10);
         }
         break;
      }
      default:
         break;
      }

      // Restores the default spacing after layout; close does the same.
      GameContext.uiFont.setLineSpacing(0);
   }

   // bounds: 0-3 box x/y/width/height, 4-5 text origin, 6 wrap width, 7-9 name label x/y/anchor
   public final void layoutBox(int width, int height, int anchorX, int anchorY, int textOffsetX, int wrapDelta, int boxAnchor, int textAnchor, int nameAnchor, boolean border) {
      this.bounds[2] = width;
      this.bounds[6] = this.bounds[2] + wrapDelta;
      short[] lines = GameContext.uiFont.computeLineBreaks(this.text, this.bounds[6]);
      // The extra line spacing is kept in textLength for the scroll end test.
      int textHeight = GameContext.uiFont.getHeightOfLines(lines[0]) + GameContext.uiFont.getLineSpacing();
      this.textLength = textHeight;
      this.wideText = false;
      if (this.mode == 41) {
         short lastLineWidth = lines[lines[0] << 1];
         if (lastLineWidth + 20 + (this.bounds[6] - lastLineWidth >> 1) >= this.bounds[6]) {
            this.wideText = true;
         }
      }

      if (height < 0) {
         this.bounds[3] = textHeight + 6;
      } else {
         this.bounds[3] = height;
      }

      if ((boxAnchor & 16) != 0) {
         this.bounds[1] = anchorY;
      } else if ((boxAnchor & 32) != 0) {
         this.bounds[1] = anchorY - this.bounds[3];
      } else if ((boxAnchor & 2) != 0) {
         this.bounds[1] = anchorY - (this.bounds[3] >> 1);
      }

      if ((boxAnchor & 4) != 0) {
         this.bounds[0] = anchorX;
      } else if ((boxAnchor & 8) != 0) {
         this.bounds[0] = anchorX - this.bounds[2];
      } else if ((boxAnchor & 1) != 0) {
         this.bounds[0] = anchorX - (this.bounds[2] >> 1);
      }

      // Vertical text origin is 3 pixels inside the top or bottom edge, or at the top edge when
      // centring; draw completes centring by adding half the box height.
      if ((textAnchor & 16) != 0) {
         this.bounds[5] = this.bounds[1] + 3;
      } else if ((textAnchor & 32) != 0) {
         this.bounds[5] = this.bounds[1] + this.bounds[3] - 3;
      } else if ((textAnchor & 2) != 0) {
         this.bounds[5] = this.bounds[1];
      }

      // Horizontal origin is 3 pixels inside the left or right edge, or at the left edge when
      // centring; draw adds half the width.
      if ((textAnchor & 4) != 0) {
         this.bounds[4] = this.bounds[0] + 3;
      } else if ((textAnchor & 8) != 0) {
         this.bounds[4] = this.bounds[0] + this.bounds[2] - 3;
      } else if ((textAnchor & 1) != 0) {
         this.bounds[4] = this.bounds[0];
      }

      // A name anchor of 0 or less leaves the label fields untouched. The label y is 3 above the
      // box top, and x starts at screen centre unless a bit moves it 20 pixels in from an edge or
      // to box centre.
      if (nameAnchor > 0) {
         this.bounds[9] = nameAnchor;
         this.bounds[8] = this.bounds[1] - 3;
         this.bounds[7] = GameEngine.getScreenWidth() >> 1;
         if ((nameAnchor & 4) != 0) {
            this.bounds[7] = this.bounds[0] + 20;
         } else if ((nameAnchor & 8) != 0) {
            this.bounds[7] = this.bounds[0] + this.bounds[2] - 20;
         } else if ((nameAnchor & 1) != 0) {
            this.bounds[7] = this.bounds[0] + (this.bounds[2] >> 1);
         }
      }

      // Added after anchoring, so the shift applies whatever anchor was used.
      this.bounds[4] += textOffsetX;
      this.alignment = textAnchor;
      this.bordered = border;
      this.layout = new short[lines.length];
      System.arraycopy(lines, 0, this.layout, 0, lines.length);
      // countLinesFitting uses the spacing prepareSprites set before this call.
      this.setRange(0, GameContext.uiFont.countLinesFitting(this.bounds[3]));
   }

   /**
    * For timed modes (bit 2) with status 16, subtracts the frame's elapsed milliseconds; a timer
    * of -1 never expires. The bubble closes on the frame after reaching 0. Example: timer 1000
    * with 16 ms frames reaches 8 after 62 frames, is clamped to 0 on the 63rd and closes on the
    * 64th.
    */
   protected final void onRender() {
      if (this.hasStatus(16)) {
         int remaining;
         if ((remaining = this.timer) != -1) {
            if ((this.mode & 2) != 0) {
               if (remaining <= 0) {
                  this.timer = 0;
                  this.close();
               } else {
                  if ((remaining -= GameEngine.elapsedMillis) < 0) {
                     remaining = 0;
                  }

                  this.timer = remaining;
               }
            }

         }
      }
   }

   /**
    * Releases the portrait, clears status, resets mode, timer and scroll, unregisters and sends
    * event code 0. With mode 0, draw no longer scrolls or paints the name sprite if the bubble is
    * shown again.
    */
   public final void close() {
      if (this.portrait != null) {
         SpriteCache.releaseSprite(this.portrait.getDefinition());
         this.portrait.release();
         this.portrait = null;
      }

      this.clearStatus();
      this.timer = 0;
      this.mode = 0;
      this.scrollPos = 0;
      talking = false;
      GameContext.uiFont.setLineSpacing(0);
      MessageDispatcher.unregister(this);
      this.sendEvent(0);
   }

   /**
    * Dispatches a type 3 message from this bubble's id with args {130, code}; close sends code 0,
    * and accept adds code 1 after a mode 21 or 69 bubble finishes.
    */
   private void sendEvent(int code) {
      int[] args = new int[2];
      args[0] = 130;
      args[1] = code;
      MessageDispatcher.dispatch(MessageDispatcher.obtain(3, args, null, this.id, -1));
   }

   /**
    * Draws only while status 2 is set: background and border, the text (typewritten or scrolling),
    * the name sprite, the portrait and the name label. Status 16 picks text colour index 0;
    * otherwise index 14 is used with escapes off, and they are turned back on after drawing.
    */
   protected final void draw() {
      if (this.hasStatus(2)) {
         int extraHeight = 0;
         if (this.wideText) {
            extraHeight = GameContext.uiFont.getHeight();
         }

         int[] box = this.bounds;
         // The border lines sit one pixel outside the box on each side; the fill is skipped while
         // GameContext.fading is set.
         if (this.bordered) {
            int x = box[0];
            int y = box[1];
            int width = box[2];
            int height = box[3] + extraHeight;
            if (!GameContext.fading) {
               GameEngine.setFillColor(-1358954496);
               GameEngine.fillTiled(GameEngine.currentGraphics, x, y, width, height);
            }

            GameEngine.setDrawColor(16777215);
            GameEngine.fillScreenRect(x, y - 1, width, 1);
            GameEngine.fillScreenRect(x, y + height, width, 1);
            GameEngine.fillScreenRect(x - 1, y, 1, height);
            GameEngine.fillScreenRect(x + width, y, 1, height);
         }

         if (this.text != null) {
            int textX = box[4];
            int textY = box[5];
            if ((this.alignment & 1) != 0) {
               textX += box[2] >> 1;
            }

            if ((this.alignment & 2) != 0) {
               textY += box[3] >> 1;
            }

            // Text starts textTop pixels below its origin, 20 above the box bottom, and moves up
            // by scrollPos. Example: box height 130 and textLength 200 give textTop 110, so the
            // countdown starts once scrollPos reaches 310, about 620 frames at speed 1.
            if (this.mode == 129 || this.mode == 257) {
               this.textTop = box[3] - 20;
               int scrollBase = box[5] + this.textTop;
               // Scroll position advances every second frame
               if (tick % 2 == 0) {
                  tick = 0;
                  this.scrollPos += this.speed;
               }

               ++tick;
               textY = scrollBase + this.scrollDirection * this.scrollPos;
               if (this.scrollPos - this.textTop >= this.textLength) {
                  this.countdown -= (long)GameEngine.elapsedMillis;
                  if (this.countdown <= 0L) {
                     this.close();
                  }
               }

               // The clip is reset to the full screen after the edge bands are painted.
               GameEngine.setClip(box[4], box[5], box[2], box[3]);
            }

            if (this.hasStatus(16)) {
               GameContext.uiFont.setColorIndex(0);
            } else {
               GameContext.uiFont.setColorIndex(14);
               TextRenderer.setEscapesEnabled(false);
            }

            TextRenderer font = GameContext.uiFont;
            Graphics graphics = GameEngine.currentGraphics;
            String shown;
            if (this.charIndex >= 0 && this.charIndex < this.text.length()) {
               // Typewriter effect: revealed prefix padded to the full length
               StringBuffer buffer;
               (buffer = new StringBuffer(this.text.substring(0, this.charIndex))).setLength(this.text.length());
               // charIndex stops at the end position of the page's last line, so later pages wait
               // for accept.
               this.frameCounter++;
               if (this.charIndex < this.layout[1 + (this.offset + this.visibleCount - 1 << 1)] && this.frameCounter % this.revealDivisor == 0) {
                  ++this.charIndex;
               }

               // setLength pads with null characters, keeping the full length so the line table's
               // positions still index the string.
               shown = buffer.toString();
            } else {
               shown = this.text;
            }

            // Only lines offset to offset + visibleCount - 1 are drawn.
            font.drawLines(graphics, shown, this.layout, textX, textY, this.offset, this.visibleCount, this.alignment);
            TextRenderer.setEscapesEnabled(true);
            // Bands 10 pixels high over the top and bottom of the text area hide lines as they
            // enter and leave.
            if (this.mode == 129 || this.mode == 257) {
               GameEngine.setFillColor(-1358954496);
               GameEngine.fillTiled(GameEngine.currentGraphics, box[4], box[5], box[2], 10);
               GameEngine.fillTiled(GameEngine.currentGraphics, box[4], box[5] + box[3] - 10, box[2], 10);
               GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            }
         }

         // Painted only for modes with bit 1 set, so not for 42.
         if (nameSprite != null && (this.mode & 1) != 0) {
            nameSprite.update();
            nameSprite.paint();
         }

         if (this.talkId > 0 && this.portrait != null) {
            this.portrait.update();
            this.portrait.paint();
         }

         if (this.talkerName != null && !this.talkerName.equals("")) {
            GameContext.uiFont.measureText(this.talkerName);
            int nameWidth = TextRenderer.getMaxLineWidth();
            int nameHeight = TextRenderer.getTotalHeight();
            int nameX = box[7];
            int nameY = box[8];
            int nameAnchor = box[9];
            int labelX = nameX - 2;
            int labelY = nameY - nameHeight - 1;
            int labelWidth = nameWidth + 4;
            int labelHeight = nameHeight + 2;
            // Anchor 33 centres the label on nameX and 40 ends it at nameX; other values start it
            // at nameX. Example: width 40, nameX 100 and anchor 33 give labelX 100 - 2 - 20 = 78
            // and width 44, spanning 78 to 122.
            switch(nameAnchor) {
            case 33:
               labelX -= nameWidth >> 1;
               break;
            case 40:
               labelX -= nameWidth;
               break;
            default:
               break;
            }

            GameEngine.setFillColor(-1358954496);
            GameEngine.fillTiled(GameEngine.currentGraphics, labelX, labelY, labelWidth, labelHeight);
            GameEngine.setDrawColor(16777215);
            GameEngine.drawRect(labelX, labelY, labelWidth, labelHeight);
            GameContext.uiFont.setColorIndex(2);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.talkerName, nameX, nameY, nameAnchor);
         }

      }
   }

   /**
    * inputEnabled is static, so it gates the close key and accept's return value for every bubble.
    */
   public static void enableInput() {
      inputEnabled = true;
   }

   public static void disableInput() {
      inputEnabled = false;
   }

   /**
    * Handles type 2 messages, where args[1] is a key bit mask and args[0] is 1 or 0; other types
    * reach only the final check. Returns true, except that a key in mask 786432 returns
    * inputEnabled and skips the rest.
    */
   public final boolean accept(MessageDispatcher event) {
      switch(event.getType()) {
      case 2:
         int[] args;
         int keys = (args = event.getArgs())[1];
         // Bit 524288 closes a mode 41 bubble when input is enabled; other modes ignore it.
         if (inputEnabled && (keys & 524288) != 0) {
            switch(this.mode) {
            case 41:
               this.close();
            default:
            }
         }

         if ((keys & 786432) != 0) {
            return inputEnabled;
         }

         // Keys in mask 2080 advance the dialogue on state 1; in modes 129 and 257 they set scroll
         // speed to 3 until a state 0 message restores 1.
         if (args[0] == 1) {
            if ((keys & 2080) != 0) {
               switch(this.mode) {
               case 21:
               case 69:
                  // If the page's last character is revealed, move to the next page; otherwise
                  // finish the current page first. Example: 7 lines at 3 per page go 0-2, 3-5,
                  // then 6 alone after setRange clamps.
                  if (this.offset + this.visibleCount < this.layout[0]) {
                     int nextLine = this.offset + this.visibleCount;
                     boolean pageShown = this.charIndex >= this.layout[1 + (nextLine - 1 << 1)];
                     if (pageShown) {
                        this.setRange(this.offset + this.visibleCount, this.visibleCount);
                     } else {
                        this.setVisibleCount(this.offset + this.visibleCount);
                     }
                  } else {
                     // On the last page, the first press reveals everything and the next one
                     // closes.
                     int length = 0;
                     if (this.text != null) {
                        length = this.text.length();
                     }

                     boolean allShown = this.charIndex >= length;
                     if (allShown) {
                        // mode is read before close resets it to 0. The bubble is then kept
                        // visible without status 16, so draw shows it in colour index 14, and
                        // event 1 follows close's event 0.
                        int closedMode = this.mode;
                        this.close();
                        if (closedMode == 21 || closedMode == 69) {
                           this.setStatus(16, false);
                           this.setStatus(2, true);
                           this.sendEvent(1);
                        }
                     } else {
                        this.revealAll();
                     }
                  }
                  break;
               case 41:
                  this.close();
                  break;
               case 129:
               case 257:
                  this.speed = 3;
                  break;
               default:
                  break;
               }
            }
         } else if (args[0] == 0 && (keys & 2080) != 0) {
            switch(this.mode) {
            case 129:
            case 257:
               this.speed = 1;
            default:
            }
         }
         break;
      default:
         break;
      }

      // Stops the battle layer once a shown QTE screen has finished, on every message that gets
      // this far.
      if (QteScreen.showing && QteScreen.finished) {
         GameContext.battleLayer.stop();
      }

      return true;
   }

   /**
    * While a QTE screen is showing, the text appears in full; otherwise the typewriter restarts
    * from the first character at one character per frame.
    */
   private void resetText() {
      if (QteScreen.showing) {
         this.revealAll();
      } else {
         this.charIndex = 0;
         this.frameCounter = 0;
         this.revealDivisor = 1;
      }
   }

   /**
    * With null text, charIndex is left as it was.
    */
   private void revealAll() {
      if (this.text != null) {
         this.charIndex = this.text.length();
      }

   }

   // Reveals the text up to the end of the given line
   private void setVisibleCount(int line) {
      this.charIndex = this.layout[1 + (line - 1 << 1)];
   }
}
