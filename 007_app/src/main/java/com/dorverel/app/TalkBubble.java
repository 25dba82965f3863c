package com.dorverel.app;

import java.util.Hashtable;

import engine.ConfigLoader;
import engine.Frame;
import engine.Graphics2;
import engine.Sprite;
import engine.TextRenderer;

public final class TalkBubble extends Widget {
	private Sprite portrait;
	private static Sprite cursor;
	private int portraitWidth;
	
	// text and context
	private String text;
	private String nameText;
	private int talkId;
	private int mode;
	private int delay;
	private int visibleStart;
	private int visibleCount;
	private int alignFlags = 3;
	private boolean showFrame;
	private short[] textOffsets;
	
	public static boolean talking = false;
	private boolean active = false;
	private boolean overflowed = false;
	
	private static boolean inputEnabled = true;
	private static int blinkCounter = 0; 
	private long timeLeft;
	private int speed = 1; 
	private int direction = -1;
	private int textWidth;
	private int textAreaHeight;
	private int scrollPos;
	
	// text rendering state
	/** index in the text of the current char to be drawn */
	private int charIndex;
	
	private int charTick;
	
	/**
	 * the number of ticks to turn before drawing next char
	 */
	private int charsPerTick;
	
	// talker.ini lookup table
	private static Hashtable talkConfig;
	
	public final void showTalk(int mode, int text, int talk, int talkName, int delay) {
		this.text = TextTable.getText(text);
		new StringBuffer().append(mode).append(" ").append(this.text).append(" talk:")
			.append(talk).append(" talkName:").append(talkName);
		resetCharIndex();
		this.nameText = TextTable.getText(talkName);
		
		this.talkId = talk;
		this.mode = mode;
		if (this.mode == 21 || this.mode == 69) {
			// Static, so it reflects the last bubble shown. It is true only for modes 21 and 69
			// and is cleared by close.
			talking = true;
		} else {
			talking = false;
		}
		// Bit 2 selects timed removal; otherwise the bubble waits for type 2 events.
		if ((this.mode & 2) != 0) {
			// needs to be removed after a delay
			this.delay = delay;
		} else {
			// stays until dismissed by a key
			listenedEvents = new byte[]{2};
			Message.register(this);
			this.delay = 0;
		}
		setFlag(16, true);
		setFlag(2, true);
		refreshLayout();
	}

	/**
	 * Same as showTalk, but takes the text itself instead of a text id.
	 */
	public final void showTalkText(int mode, String txt, int talk,
			int talkName, int delay) {
		this.text = txt;
		new StringBuffer().append(mode).append(" ").append(this.text).append(" talk:")
		.append(talk).append(" talkName:").append(talkName);
		resetCharIndex();
		this.nameText = TextTable.getText(talkName);
		
		this.talkId = talk;
		this.mode = mode;
		if (this.mode == 21 || this.mode == 69) {
			talking = true;
		} else {
			talking = false;
		}
		if ((this.mode & 2) != 0) {
			// needs to be removed after a delay
			this.delay = delay;
		} else {
			// stays until dismissed by a key
			listenedEvents = new byte[]{2};
			Message.register(this);
			this.delay = 0;
		}
		setFlag(16, true);
		setFlag(2, true);
		refreshLayout();
	}
	
	private void setScroll(int start, int count) {
		visibleStart = start;
		visibleCount = count;
		
		// ensure within boundary
	
		if (textOffsets == null) return;
		
		int lineCount = textOffsets[0];
		
		// textOffsets[0] is the line count; the page is cut so it ends at the last line.
		if (visibleStart + visibleCount > lineCount) {
			visibleCount = lineCount - visibleStart;
		}
		
        if (visibleStart > lineCount) {
        	visibleStart = lineCount;
		}
	}
	
	private void refreshLayout() {
		if (layout == null) {
			// Slots: 0-3 bubble x, y, width, height; 4-5 text x, y; 6 wrap width; 7-9 name x, y,
			// anchor.
			layout = new int[10];
		}
		
		// Of the laid-out modes only 42 (0x2A) has none of these bits and gets alignment 2. It is
		// set before layoutBubble wraps the text and reset to 0 at the end.
		if ((mode & 0x55) != 0) {
			Game.textRenderer.setAlignment(0);
		} else {
			Game.textRenderer.setAlignment(2);
		}
		
		// The cursor is static: it is created once and shared by every bubble.
		if (cursor == null) {
			cursor = Sprite.create();
			cursor.setData(ResourceCache.load(117));
			cursor.setAnimation(25);
		}
		
		// prepare the portrait
		if (talkId > 0) {
			final int talk = talkId;
			// cache the talker table
			if (talkConfig == null) {
				talkConfig = ConfigLoader.load(
				"/talker.ini", 0, 1, 
					"TALK", "UTF-8");
			}
			
			// Row per talk id: [0] portrait resource, [1] image for mode 21, [2] image for other
			// modes.
			final short[] tail = talkConfig == null ? 
				null : (short[]) talkConfig.get(new Integer(talk));
			final int spriteId = tail == null ? -1 : tail[0];
			final Frame portraitFrame = tail == null ? null : ResourceCache.load(spriteId);
			
			if (portraitFrame == null) {
				portrait = null;
				portraitWidth = 0;
				new StringBuffer().append("有头像定义，没有sprite支持！")
					.append(talkId);
				
			} else {
				if (portrait != null) {
					// free the old portrait
					ResourceCache.release(portrait.getData());
				}
				
				final short imageIndex;
				if (mode == 21) {
					imageIndex = tail[1];
				} else {
					imageIndex = tail[2];
				}
				final Sprite portraitSprite;
				portrait = portraitSprite = Sprite.create();
				portraitSprite.setData(portraitFrame);
				portraitSprite.setAction(imageIndex, -1);
				
				// bounds of the portrait frame
				final int[] aabb = portraitSprite.getBounds(imageIndex, 0);
				
				portraitWidth = aabb[2] - aabb[0];
			}
		} else {
			portrait = null;
			portraitWidth = 0;
		}
		
		final Sprite portraitSprite = portrait;
		
		switch (mode) {
		case 21: {
			// talk bubble above the portrait
			final int margin = 20;
			final int bubbleMaxWidth = 74;
			final int offsetYfromPortrait = 68;
			final int arrowAlign = 36;
			final int bubbleMaxHeight = 20;
			
			// Example: screen height 320 gives middle 120, portrait y 140, bubble bottom 72 and
			// anchor y 69.
			final int screenMiddle = (Graphics2.screenHeight() >> 1) - 40;
			int portraitY = screenMiddle + margin;
			final int bubbleMaxBottom = portraitY - offsetYfromPortrait;
			
			// The wrap width loses portraitWidth + 6, so text stays clear of the portrait at the
			// right edge.
			layoutBubble(Graphics2.screenWidth(), bubbleMaxWidth, 0, bubbleMaxBottom - 3
				, 0, -portraitWidth - 6, bubbleMaxHeight, bubbleMaxHeight
				, arrowAlign
				, true);
			
			// draw portrait
			if (portraitSprite != null) {
				portraitSprite.setPosition(Graphics2.screenWidth(), portraitY);
				
			}
			
			if (cursor != null) {
				if (portraitSprite != null) {
					cursor.setPosition(Graphics2.screenWidth() - portraitWidth
						, layout[1] + layout[3]);
				} else {
					cursor.setPosition(layout[0] + layout[2] - 10
						, layout[1] + layout[3]);
				}
			}
			break;
		}
		case 69: {
			// talk bubble near the bottom, portrait at the left edge
			final int bigBubbleMargin = 0;
			final int bigBubbleOffsetYfromPortrait = 68;
			final int bigBubbleMaxHeight = 20;
			final int portraitY = Graphics2.screenHeight() - 25;
			final int bigBubbleMaxBottom = portraitY - bigBubbleOffsetYfromPortrait;
			
			final int bigBubbleMaxWidth = 74;
			
			// Text is pushed right and the wrap width narrowed by portraitWidth + 20 to clear the
			// portrait at x 0.
			layoutBubble(Graphics2.screenWidth(), bigBubbleMaxWidth, bigBubbleMargin
				, bigBubbleMaxBottom - 3
				, portraitWidth + 20, -portraitWidth - 20
				, bigBubbleMaxHeight, bigBubbleMaxHeight, 40
				, true);
			
			// draw the portrait
			if (portraitSprite != null) {
				portraitSprite.setPosition(0, portraitY);
			}
			
			if (cursor != null) {
				cursor.setPosition(layout[4] - 10
					, layout[1] + layout[3]);
			}
			break;
		}
		case 42: {
			// bubble centred on the upper third of the screen
			int midX = (Graphics2.screenWidth() >> 1);
			
			// Narrow screens still get a 160-pixel-wide bubble.
			if (Graphics2.screenWidth() < 320) 
				midX = 160;
			
			// Height -1 sizes the bubble to the text; nameAlign -1 skips the name layout.
			layoutBubble(midX
				, -1, Graphics2.screenWidth() >> 1, (Graphics2.screenHeight() / 3) - 3
				, 0, 0, 3, 3, -1
				, true);
			// with no charDisplayDelay
			showCharsUpTo(visibleStart + visibleCount);
			break;
		}
		case 41: {
			// bubble at the screen center, or beside the portrait
			int midX = (Graphics2.screenWidth() >> 1);
			
			if (Graphics2.screenWidth() < 320) 
				midX = 160;
			
			final int bigMargin = 0;
			final int bigArrowAlign = 33;
			final int bigBubbleMaxHeight = -1;
			
			// calc the proper width of bubble with wrapped text
			if (portraitSprite != null) {
			layoutBubble(Graphics2.screenWidth() - 20
				, Graphics2.screenHeight() >> 1, 10, Graphics2.screenHeight() >> 1
				, bigMargin, bigMargin, 20, 20, 20
				, false);

			// draw the portrait
				portraitSprite.setPosition(Graphics2.screenWidth() >> 1, Graphics2.screenHeight() >> 1);
				portraitSprite.setTransform(1);
				charsPerTick = 3;

			} else {
				layoutBubble(midX, bigBubbleMaxHeight, Graphics2.screenWidth() >> 1
					, Graphics2.screenHeight() >> 1
					, bigMargin, bigMargin, 3, 3, bigArrowAlign
					, true);
			}
			showAllChars();
			int overflowOffset = 0;
			if (overflowed) {
				overflowOffset = Game.textRenderer.getLineHeight();
			}
			
			if (cursor != null) {
				cursor.setPosition(layout[0] + layout[2] - 10
					, layout[1] + layout[3] + overflowOffset);
			}
			break;
		}
		case 129: {
			// prepare scroll
			int midX = (Graphics2.screenWidth() >> 1);
			
			if (Graphics2.screenWidth() < 320) 
				midX = 160;
			
			speed = 1;
			direction = -1;
			// Counts down in frameTime units once the text has scrolled past.
			timeLeft = 1000;
			
			int sprite = 33;
			int size = 10;
			int screenHCenter =  Graphics2.screenHeight() >> 1;
			int screenLeft = 25;
			int HCenter =  Graphics2.screenWidth() >> 1;
			
			if (portraitSprite != null) {
				layoutBubble(Graphics2.screenWidth() - 2 * screenLeft
				, screenHCenter - 30 - 80 + 40, screenLeft, screenHCenter + 80 - 40
			, 0
			, 0
			, 20, 17
			, sprite , false);
			
			portraitSprite.setPosition(HCenter, screenHCenter);
				portraitSprite.setTransform(1);
			
			} else {
				int bubbleCenter = midX;
			layoutBubble(bubbleCenter
				, screenHCenter - 30
			, HCenter, screenHCenter
			, 0, 0
			, 3
			, 17
			, sprite
			, false);
			}
			
			
			showAllChars();
			// Every line is visible, since the whole text scrolls through the clip.
			visibleCount = textOffsets[0];
			// show the cursor
			if (cursor != null) {
				cursor.setPosition(HCenter, Graphics2.screenHeight() - size);
			}
			break;
		}
		case 257: {
			// prepare scroll
			int midX = (Graphics2.screenWidth() >> 1);
			
			if (Graphics2.screenWidth() < 320) 
				midX = 160;
			
			speed = 1;
			direction = 256;
			timeLeft = 1000;
			int sprite = 33;
			int size = 10;
			int screenHCenter =  Graphics2.screenHeight() >> 1;
			int screenLeft = 25;
			int HCenter =  Graphics2.screenWidth() >> 1;
			if (portraitSprite != null) {
			layoutBubble(Graphics2.screenWidth() - 2 * screenLeft, screenHCenter - 30
				, screenLeft, screenHCenter
				, 0, 0
				, 20, 17
				, sprite , false);
			portraitSprite.setPosition(HCenter, screenHCenter);
				portraitSprite.setTransform(1);
			} else {
				int bubbleCenter = midX;
			layoutBubble(bubbleCenter
				, screenHCenter, HCenter, screenHCenter
				, 0, 0
				, 3
				, 3
				, sprite
				, true);
			}
			
			showAllChars();
			visibleCount = textOffsets[0];
			// show the cursor
			if (cursor != null) {
				cursor.setPosition(HCenter, Graphics2.screenHeight() - size);
			}
			break;
		}
		default:
			;
		}
		
		Game.textRenderer.setAlignment(0);
	}

	/**
	 * @param bigBubbleMaxWidth width of the bubble
	 * @param bigBubbleMaxHeight height of the bubble; if negative, calculated from the text
	 * @param bigBubbleLeft anchor x of the bubble
	 * @param bigBubbleTop anchor y of the bubble
	 * @param bigBubbleLeftMargin extra x offset of the text
	 * @param bigBubbleRightMargin added to the width to get the wrap width
	 * @param bubbleAlign anchor of the bubble
	 * @param textAlign anchor of the text
	 * @param nameAlign anchor of the talker name, ignored if not positive
	 * @param frame whether draw the frame
	 */
	public final void layoutBubble(int bigBubbleMaxWidth, int bigBubbleMaxHeight, int bigBubbleLeft, int bigBubbleTop, int bigBubbleLeftMargin, int bigBubbleRightMargin, int bubbleAlign
			, int textAlign, int nameAlign, boolean frame) {
		// Align bits: 0x10 top, 0x20 bottom, 2 vertical centre, 4 left, 8 right, 1 horizontal
		// centre. For example, 20 is top-left and 3 is centred. On an axis with no bit set, the
		// value from the previous layout stays.
		layout[2] = bigBubbleMaxWidth;
		
		layout[6] = layout[2] + bigBubbleRightMargin;
		final short[] s = Game.textRenderer.wrapText(text, layout[6]);
		final int w = Game.textRenderer.getLinesHeight(s[0]) 
			+ Game.textRenderer.getLineSpacing();
		// Holds the total height of the wrapped text; the scroll modes compare the scrolled
		// distance against it.
		textWidth = w;
		overflowed = false;
		if (mode == 41) {
			// Index s[0] << 1 is the second entry of the last line's pair; with 3 lines it reads
			// s[6].
			final short lastLineXOffset = s[(s[0]) << 1];
			
			// Example: wrap width 200 and last line offset 170 give 170 + 20 + 15 = 205, which is
			// at least 200, so the bubble is marked overflowed. Paint and the cursor then add one
			// line height.
			int offsetX = lastLineXOffset + 20 
				+ ((layout[6] - lastLineXOffset) >> 1);	
			if (offsetX >= layout[6]) {
				// the last line is too long, need an extra line for it
				overflowed = true;
			}
		}
		if (bigBubbleMaxHeight < 0) {
			// Text sits 3 pixels in from the top and bottom edges.
			layout[3] = w + 6;
		} else {
			layout[3] = bigBubbleMaxHeight;
		}
		
		// adjust the bubble to fit align
		if ((bubbleAlign & 0x10) != 0) {
			// adjust the y coord to fit the align
			layout[1] = bigBubbleTop;
		} else if ((bubbleAlign & 0x20) != 0) {
			// adjust the y to fit the align
			layout[1] = bigBubbleTop - layout[3];
		} else if ((bubbleAlign & 2) != 0) {
			layout[1] = bigBubbleTop - (layout[3] >> 1);
		}
		
		if ((bubbleAlign & 4) != 0) {
			// adjust the x coord to fit the align
			layout[0] = bigBubbleLeft;
		} else if ((bubbleAlign & 8) != 0) {
			// adjust the x to fit the align
			layout[0] = bigBubbleLeft - layout[2];
		} else if ((bubbleAlign & 1) != 0) {
			layout[0] = bigBubbleLeft - (layout[2] >> 1);
		}
		
		// adjust the text ypos to fit the align
		if ((textAlign & 0x10) != 0) {
			layout[5] = layout[1] + 3;
		} else if ((textAlign & 0x20) != 0) {
			layout[5] = layout[1] + layout[3] - 3;
		} else if ((textAlign & 2) != 0) {
			layout[5] = layout[1];
		}
		// adjust the text xpos to fit the align
		if ((textAlign & 4) != 0) {
			layout[4] = layout[0] + 3;
		} else if ((textAlign & 8) != 0) {
			layout[4] = layout[0] + layout[2] - 3;
		} else if ((textAlign & 1) != 0) {
			layout[4] = layout[0];
		}
		
		if (nameAlign > 0) {
			layout[9] = nameAlign;
			layout[8] = layout[1] - 3;
			layout[7] = Graphics2.screenWidth() >> 1;
			// adjust the x coord to fit the align
			if ((nameAlign & 4) != 0) {
				layout[7] = layout[0] + 20;
			} else if ((nameAlign & 8) != 0) {
				layout[7] = layout[0] + layout[2] - 20;
			} else if ((nameAlign & 1) != 0) {
				layout[7] = layout[0] + (layout[2] >> 1);
			}
		}
		
		// The margin is applied after alignment, so it shifts the text only.
		layout[4] += bigBubbleLeftMargin;
		
		alignFlags = textAlign;
		showFrame = frame;
		textOffsets = new short[s.length];
		System.arraycopy(s, 0, textOffsets, 0, s.length);
		
		setScroll(0, Game.textRenderer.getLinesFitting(layout[3]));
	}

    protected final void update() {
    	if (!hasFlag(16)) return;
    	// -1 keeps the bubble until it is closed.
    	if (delay == -1) {
    		// no disappear
    		return;
    	}
		// Only modes with bit 2 expire; among the laid-out modes that is 42. The close happens on
		// the update after the delay reaches 0.
		if ((mode & 2) != 0) {
			// needs to be removed after a delay
			if (delay > 0) {
				delay -= Graphics2.frameTime;
				if (delay < 0) delay = 0;
			} else {
				this.delay = 0;
				close();
			}
		}
    }
	
    public final void close() {
		if (portrait != null) {
			// free the portrait
			ResourceCache.release(portrait.getData());
			portrait.destroy();
			portrait = null;
		}
		detach();
		delay = 0;
		mode = 0;
		scrollPos = 0;
		talking = false;
		Game.textRenderer.setAlignment(0);
		Message.unregister(this);
		// Notifies the target with a type 3 message {130, 0}.
		postEvent(0);
	}
    
	private void postEvent(int index) {
		Message.send(Message.create(3, new int[]{
				130, index}, null, target, -1));
	}
	
	protected final void paint() {
		if (!hasFlag(2)) return;
		
		int overflowOffset = 0;
		if (overflowed) {
			overflowOffset = Game.textRenderer.getLineHeight();
		}
		
		final int[] l = layout;
		
		// draw background
		if (showFrame) {
			int x = l[0];
			int y = l[1];
			int w = l[2];
			int h = l[3] + overflowOffset;
			
			// With noAlpha set, only the border is drawn.
			if (!Game.noAlpha) {
				Graphics2.setAlphaColor(0xAF000000);
				Graphics2.fillAlphaRect(Graphics2.graphics, x, y, w, h);
			}
			Graphics2.setColor(0xFFFFFF);
			Graphics2.fillRect(x, y - 1, w, 1);
			Graphics2.fillRect(x, y + h, w, 1);
			Graphics2.fillRect(x - 1, y, 1, h);
			Graphics2.fillRect(x + w, y, 1, h);
		}
		// draw text
		if (text != null) {
			int posX = l[4];
			int posY = l[5];
			// adjust text pos
			
			if ((alignFlags & 1) != 0) {
				// adjust the x coord to fit the align
				posX += l[2] >> 1;
			}
			if ((alignFlags & 2) != 0) {
				posY += l[3] >> 1;
			}
			
			final boolean scrolling = mode == 129 || mode == 257;
			if (scrolling) {
				textAreaHeight = l[3] - 20;
				int clipY = l[5] + textAreaHeight;
				
				// advance the scroll every other frame
				if ((blinkCounter % 2) == 0) {
					blinkCounter = 0;
					scrollPos += speed;
				}
				blinkCounter += 1;
				// With direction -1, the text starts at the bottom of the text area and moves up.
				posY = clipY + (direction * scrollPos);
				// Once the scroll passes the area height plus the text height, timeLeft runs down
				// and the bubble closes.
				if ((scrollPos - textAreaHeight) >= textWidth) {
					timeLeft = timeLeft - (Graphics2.frameTime);
					if (timeLeft <= 0) {
						close();
					}
				}
				Graphics2.setClip(l[4], l[5]
				, l[2], l[3]);
			}
			
			// An inactive bubble (flag 16 cleared) draws with style 14 and no outline; the outline
			// is turned back on after drawing.
			if (hasFlag(16)) {
				Game.textRenderer.setStyle(0);
			} else {
				Game.textRenderer.setStyle(14);
				TextRenderer.setOutline(false);
			}
			
			Game.textRenderer.drawText(
				Graphics2.graphics, rendererText(), 
				textOffsets
				, posX, posY
				, visibleStart, visibleCount
				, alignFlags);
			TextRenderer.setOutline(true);
			
			// 10-pixel translucent bars cover the top and bottom of the clip, then the clip is
			// reset to the full screen.
			if (scrolling) {
				Graphics2.setAlphaColor(0xAF000000);
				Graphics2.fillAlphaRect(Graphics2.graphics, l[4]
				    , l[5], l[2], 10);
				Graphics2.fillAlphaRect(Graphics2.graphics, l[4]
				    , l[5] + l[3] - 10, l[2], 10);
				Graphics2.setClip(0, 0, Graphics2.screenWidth(), Graphics2.screenHeight());
			}
		}
		
		// draw cursor
		if (cursor != null && (mode & 1) != 0) {
			cursor.animate();
			cursor.draw();
		}
		
		// draw portrait
		if (talkId > 0 && portrait != null) {
			portrait.animate();
			portrait.draw();
		}
		
		// draw talker name
		if(nameText != null && !nameText.equals("")){
			Game.textRenderer.measure(nameText);
			final int nw = TextRenderer.getMeasuredWidth();
			final int nh = TextRenderer.getMeasuredHeight();
			int nx = l[7];
			int ny = l[8];
			final int align = l[9];
			int frameX = nx - 2;
			int frameY = ny - nh - 1;
			int frameW = nw + 4;
			int frameH = nh + 2;
			// 33 centres the frame on nx and 40 ends it at nx; other anchors start it at nx.
			switch (align) {
			case 33:
				frameX -= nw >> 1;
				break;
			case 40:
				frameX -= nw;
				break;
			default:
				break;
			}
			
			Graphics2.setAlphaColor(0xAF000000);
			Graphics2.fillAlphaRect(Graphics2.graphics, frameX, frameY, frameW, frameH);
			Graphics2.setColor(0xffffff);	
			Graphics2.drawRect(frameX, frameY, frameW, frameH);
			Game.textRenderer.setStyle(2);
			Game.textRenderer.drawString(Graphics2.graphics, nameText, nx, ny, align);
		}
	}
	
	public static void enableInput() {
		inputEnabled = true;
	}
	
	public static void disableInput() {
		inputEnabled = false;
	}
	
	public final boolean handleEvent(Message e) {
		switch (e.getType()) {
		case 2:
			final int[] p = e.getParams();
			final int command = p[1];
			
			// inputEnabled gates only this close and the return value below; page handling runs
			// regardless.
			if (inputEnabled && (command & 0x80000) != 0) {
				switch (mode) {
				case 41: 
					close();
					break;
				default:
					;
				}
			}
			
			// Commands with bit 0x40000 or 0x80000 stop here.
			if ((command & 0xc0000) != 0) return inputEnabled;
			
			final int action = p[0];
			// Action 1 with 0x820 pages or speeds up the scroll; action 0 restores normal scroll
			// speed.
			if (action == 1) {
				if ((command & 0x820) != 0) {
					switch (mode) {
					case 21:
					case 69:
						// go next page
						// determine if it is within actually display text window
						int line = visibleStart + visibleCount;
						if (line < textOffsets[0]) {
							// Offset entry for zero-based line (line - 1), the last line of the
							// current page; charIndex at or past it means the page is fully
							// revealed.
							int index = textOffsets[1 + (((line - 1) << 1))];
							if (charIndex >= index /* complete */) {
							
							// go to next page of text
							setScroll(visibleStart + visibleCount, visibleCount);
							} else {
								// go to end of page
								showCharsUpTo(visibleStart + visibleCount);
							}
						} else {
			
							if (charIndex >= /* complete */ ((text != null ? text.length() : 0))) {
								// quit display
								final int closedMode = mode;
								close();
								if (closedMode == 21 || closedMode == 69) {
									// disable the update
									setFlag(16, false);
									// Update stops but painting stays on; the listener gets event
									// 0 from close and then event 1.
									setFlag(2, true);
									
									// post the event to listener
									postEvent(1);
								}
							} else {
								showAllChars();
							}
						}
						break;
					case 41:
						close();
						break;
					case 129:
					case 257:
						// quickly scroll text
						speed = 3;
						break;
					}
				}
			} else if (action == 0) {
				if ((command & 0x820) != 0) {
					switch (mode) {
					case 129:
					case 257:
						speed = 1;
						break;
					}
				}
			}
			break;
		}
		// Checked on every event, whatever its type.
		if (QteEvent.started) {
			if (QteEvent.failed) {
				Game.qteEvent.onFailed();
			}
		}
		return true;
	}

	private void resetCharIndex() {
		// During a QTE the text appears in full at once.
		if (QteEvent.started) {
			showAllChars();
		} else {
			charIndex = 0;
			charTick = 0;
			charsPerTick = 1;
		}
	}
	
	/**
	 * text revealed so far, padded to the full length; advances the
	 * reveal by one char every charsPerTick ticks
	 */
	private String rendererText() {
		// A negative charIndex or a complete reveal returns the text unchanged.
		if (charIndex >= 0 && charIndex < text.length()) {
			StringBuffer buffer = new StringBuffer(text.substring(0, charIndex));
			// Pads with '\0' so the string keeps its full length and the textOffsets still index
			// it.
			buffer.setLength(text.length());
			charTick++;
			// The reveal stops at the end of the last visible line, so a page never shows text
			// from the next one. It advances one char every charsPerTick calls, and this runs once
			// per paint.
			if (charIndex < textOffsets[1 + ((visibleStart + visibleCount - 1) << 1)]
					&& charTick % charsPerTick == 0) {
				charIndex++;
			}
			return buffer.toString();
		}
		return text;
	}
	
	private void showAllChars() {
		charIndex = text != null ? text.length() : 0;
	}
	
	private void showCharsUpTo(int index) {
		charIndex = textOffsets[1 + ((index - 1) << 1)];
	}
}
