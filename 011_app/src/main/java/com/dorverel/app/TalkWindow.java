/*
 * Shows a dialogue box whose text is either fetched by id or passed in. Game.screen wraps the text
 * into a line table, a layout chosen by mode places the box, and each frame draws it with a
 * typewriter reveal, an optional avatar and title sprite, and a vertical scroll in modes 129 and
 * 257. startTalk or startTalkById must run first, because they set the text and mode and call
 * setupLayout, which fills attributes and layoutData for draw and handleKeyEvent. Key messages
 * arrive through handleEvent and advance pages or close the window. sideMode, titleSprite,
 * talkerTable, scrollTick and mIsInputEnable are static and shared by every window.
 */
package com.dorverel.app;

import java.util.Hashtable;

import graphics.Font;
import graphics.Graphics2;
import graphics.IniLoader;
import graphics.Sprite;
import graphics.TextRenderer;

public final class TalkWindow extends SpriteObject
{

	private String talkText;
	/**
	 * visibleStart and visibleCount select the page of wrapped lines that is drawn, counted in
	 * lines and kept inside layoutData[0] by setVisibleRange.
	 */
	private int visibleStart;
	private int visibleCount;
	private int talkId;
	private int headWidth;
	private Sprite avatarSprite;
	private static Sprite titleSprite;
	private int delayTimer;
	private int mode;
	private int alignFlags = 3;
	private boolean showFrame;
	private int inputMask2;
	/**
	 * Copy of the wrapText result: index 0 is the line count, and entry 1+((n-1)<<1) is read as
	 * the character index where 1-based line n ends.
	 */
	private short[] layoutData;
	public static boolean sideMode = false;
	private boolean paused = false;
	private boolean long0 = false;
	private static boolean mIsInputEnable = true;
	private static int scrollTick = 0;
	private long time;
	private int moveDir = 1;
	private int moveStep = -1;
	private int textHeight;
	private int moveBase;
	private int scrollOffset;
	/**
	 * Number of characters revealed so far. The reveal advances one character each charDelay
	 * frames, counted by tickCount.
	 */
	private int charIndex;
	private int tickCount;
	private int charDelay;
	private static Hashtable talkerTable;

	/**
	 * Mode bit 2 makes the window timed: maxChars becomes a countdown that update lowers by frame
	 * time. Without that bit the window registers for key messages. For example, mode 42 has the
	 * bit (32+8+2) and mode 21 (16+4+1) does not.
	 */
	public final void startTalkById(int talkid, int textId, int zoom, int titleId, int maxChars)
	{
	    talkText = TextManager.getText(textId);
	    StringBuffer sb = new StringBuffer();
	    sb.append(talkid).append(" ").append(talkText).append(" talk:").append(zoom).append(" talkName:").append(titleId);
	    resetText();
	    TextManager.getText(titleId);
	    this.talkId = zoom;
	    mode = talkid;
	    // Static, so it describes whichever window started last, until close clears it.
	    sideMode = mode == 21 || mode == 69;
	    if((mode & 0x2) != 0)
	        delayTimer = maxChars;
	    else
	    {
	       actions = new int[] {
	            2
	        };
	        Message.registerListener(this);
	        delayTimer = 0;
	    }
	    setState(16, true);
	    setState(2, true);
	    setupLayout();
	    // 2080 equals 0x820, the key bits handleKeyEvent reacts to. Because it has none of the
	    // 0xc0000 bits, handleEvent skips keys that carry those bits.
	    inputMask2 = 2080;
	}

	/**
	 * Same sequence as startTalkById, but it takes the text directly instead of looking it up.
	 */
	public final void startTalk(int talkid, String talkText, int zoom, int titleId, int maxChars)
	{
	    this.talkText = talkText;
	    StringBuffer sb = new StringBuffer();
	    sb.append(talkid).append(" ").append(this.talkText).append(" talk:").append(zoom).append(" talkName:").append(titleId);
	    resetText();
	    TextManager.getText(titleId);
	    this.talkId = zoom;
	    mode = talkid;
	    sideMode = mode == 21 || mode == 69;
	    if((mode & 0x2) != 0)
	        delayTimer = maxChars;
	    else
	    {
	       actions = new int[] {
	            2
	        };
	        Message.registerListener(this);
	        delayTimer = 0;
	    }
	    setState(16, true);
	    setState(2, true);
	    setupLayout();
	    inputMask2 = 2080;
	}

	/**
	 * Clamps the page to the line count. For example, with 5 lines, a start of 3 and a count of 4,
	 * the count becomes 2.
	 */
	private void setVisibleRange(int visibleStart, int visibleCount)
	    {
	        this.visibleStart = visibleStart;
	        this.visibleCount = visibleCount;
	        if(layoutData == null)
	            return;
	        int max = layoutData[0];
	        if(this.visibleStart + this.visibleCount > max)
	            this.visibleCount = max - this.visibleStart;
	        if(this.visibleStart > max)
	            this.visibleStart = max;
	    }

	/**
	 * Sets the screen style before wrapping so text is measured in it: style 2 when the mode
	 * shares a bit with 0x55 (21 & 0x55 = 21), otherwise 0 (42 & 0x55 = 0). The style is reset to
	 * 0 at the end.
	 */
	private void setupLayout()
	{
	    if(attributes == null)
	        attributes = new int[10];
	    Game.screen.setStyle((mode & 0x55) == 0 ? 0 : 2);
	    if(titleSprite == null)
	    {
	        titleSprite = Sprite.create();
	        titleSprite.setData(SpriteCache.getSprite(117));
	        titleSprite.setAnchor(16);
	    }

	    if(talkId > 0)
	    {
	        int cid = talkId;
	        // talker.ini is loaded on first need and cached statically. Entries are keyed by
	        // talkId; entry[0] is the sprite id, entry[1] the frame for mode 21 and entry[2] the
	        // frame for the other modes.
	        if(talkerTable == null && talkerTable == null)
	            talkerTable = IniLoader.load("/talker.ini", 0, 1, "TALK", "UTF-8");
	        short[] entry = talkerTable == null ? null : (short[])talkerTable.get(new Integer(cid));
	        Font spr = entry == null ? null : SpriteCache.getSprite(entry[0]);
	        // With no sprite, headWidth stays 0, so the layouts below reserve no room for an
	        // avatar.
	        if(spr == null)
	        {
	            avatarSprite = null;
	            headWidth = 0;
	            StringBuffer sb = new StringBuffer();
	            sb.append("\u6709\u5934\u50CF\u5B9A\u4E49\uFF0C\u6CA1\u6709sprite\u652F\u6301\uFF01").append(talkId);
	        } else
	        {
	            // Releases the previous avatar's cache entry before a new sprite replaces it.
	            if(avatarSprite != null)
	                SpriteCache.release(avatarSprite.getResourceId());
	            short frame = mode == 21 ? entry[1] : entry[2];
	            Sprite sprite = avatarSprite = Sprite.create();
	            sprite.setData(spr);
	            sprite.setAnimation(frame, -1);
	            int limit[] = sprite.getFrameBounds(frame, 0);
	            // Avatar width is the frame's right bound minus its left bound; bounds 10..58 give
	            // 48.
	            headWidth = limit[2] - limit[0];
	        }
	    }
	    else
	    {
	        avatarSprite = null;
	        headWidth = 0;
	    }
	    switch(mode)
	    {
	    case 21: // '\025'
	        int cx = Graphics2.getHeight() >> 1;
	        int sy = cx - 20;
	        // Layout flag 20 (0x10|4) puts the box's top-left corner at (0, sy-70). On a 320-high
	        // screen sy is 140, so the top sits at 70. The negative right margin narrows the wrap
	        // width, for example 240-48-4 = 188, so the text stays clear of the avatar at the
	        // right edge.
	        layoutBox(Graphics2.getWidth(), 72, 0, sy - 70, 0, -headWidth - 4, 20, 20, 36, true);
	        if(avatarSprite != null)
	            avatarSprite.setPosition(Graphics2.getWidth(), sy);
	        if(titleSprite != null)
	            if(avatarSprite != null)
	                titleSprite.setPosition(Graphics2.getWidth() - headWidth, attributes[1] + attributes[3]);
	            else
	                titleSprite.setPosition((attributes[0] + attributes[2]) - 10, attributes[1] + attributes[3]);
	        break;

	    case 41: // ')'
	        // The box is half the screen wide, or 160 pixels on screens narrower than 320.
	        int midX = Graphics2.getWidth() >> 1;
	        if(Graphics2.getWidth() < 320)
	            midX = 320 >> 1;
	        if(avatarSprite != null)
	        {
	            layoutBox(Graphics2.getWidth() - 20, Graphics2.getHeight() >> 1, 10, Graphics2.getHeight() >> 1, 0, 0, 20, 20, 20, false);
	            avatarSprite.setPosition(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1);
	            avatarSprite.setPlayMode(1);
	            charDelay = 3;
	        } else
	        {
	            layoutBox(midX, -1, Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 0, 0, 3, 3, 33, true);
	        }
	        showAllText();
	        int extra = 0;
	        // When the last line nearly fills the wrap width, layoutBox sets long0, and the title
	        // and frame move down one line height.
	        if(long0)
	            extra = Game.screen.getLineHeight();
	        if(titleSprite != null)
	            titleSprite.setPosition((attributes[0] + attributes[2]) - 10, attributes[1] + attributes[3] + extra);
	        break;

	    case 42: // '*'
	        int midX2 = Graphics2.getWidth() >> 1;
	        if(Graphics2.getWidth() < 320)
	            midX2 = 320 >> 1;
	        // Box height comes from the text (-1). It is centred horizontally, and its vertical
	        // centre is a third of the way down the screen. The reveal then starts at the end of
	        // the first page.
	        layoutBox(midX2, -1, Graphics2.getWidth() >> 1, Graphics2.getHeight() / 3 - 2, 0, 0, 3, 3, -1, true);
	        setCharIndex(visibleStart + visibleCount);
	        break;

	    case 129: // '\201'
	    case 257: // '\u0101'
	        int midX3 = Graphics2.getWidth() >> 1;
	        if(Graphics2.getWidth() < 320)
	            midX3 = 320 >> 1;
	        moveDir = 1;
	        moveStep = -1;
	        // Text y is base + moveStep * scrollOffset. With moveStep -1 (mode 129) the text rises
	        // as the offset grows; mode 257 scales the offset by 256 instead.
	        if(mode == 257)
	            moveStep = 256;
	        // Countdown, reduced by frame time once the text has scrolled past, before the window
	        // closes.
	        time = 1000L;
	        cx = Graphics2.getHeight() >> 1;
	        int cx2 = Graphics2.getWidth() >> 1;
	        if(avatarSprite != null)
	        {
	            layoutBox(Graphics2.getWidth() - 50, cx - 30, 25, cx, 0, 0, 20, 17, 33, false);
	            avatarSprite.setPosition(cx2, cx);
	            avatarSprite.setPlayMode(1);
	        } else
	        {
	            layoutBox(midX3, cx, cx2, cx, 0, 0, 3, 3, 33, true);
	        }
	        showAllText();
	        // Sets the count to every line without clamping, so the whole text is drawn and the
	        // clip rectangle hides what lies outside the box.
	        visibleCount = layoutData[0];
	        if(titleSprite != null)
	            titleSprite.setPosition(cx2, Graphics2.getHeight() - 10);
	        break;

	    case 69: // 'E'
	        int cx3 = Graphics2.getHeight() - 20;
	        int sy3 = cx3 - 70;
	        // The avatar is at the left edge here, so marginLeft pushes the text start right by
	        // headWidth+20 and marginRight takes the same amount off the wrap width.
	        layoutBox(Graphics2.getWidth(), 72, 0, sy3, headWidth + 20, -headWidth - 20, 20, 20, 40, true);
	        if(avatarSprite != null)
	            avatarSprite.setPosition(0, cx3);
	        if(titleSprite != null)
	            titleSprite.setPosition(attributes[4] - 10, attributes[1] + attributes[3]);
	        break;
	    }
	    Game.screen.setStyle(0);
	}

	/**
	 * Fills attributes: 0 and 1 are the box x and y, 2 and 3 its width and height, 4 and 5 the
	 * text origin, 6 the wrap width, and 7 to 9 a tail anchor when mode1 > 0. In the mode bits,
	 * 0x10, 0x20 and 2 place y at the top, bottom or centre, and 4, 8 and 1 place x at the left,
	 * right or centre. For example, w 160, x 120 and mode 3 give x = 120-80 = 40. When no bit
	 * matches, the old value is kept.
	 */
	public final void layoutBox(int w, int validHeight, int x, int y, int marginLeft, int marginRight, int mode, int alignFlags, int mode1, boolean tail)
	{
	    attributes[2] = w;
	    attributes[6] = attributes[2] + marginRight;
	    short[] dim = Game.screen.wrapText(talkText, attributes[6]);
	    // Text height is the height of dim[0] lines plus line spacing. A negative validHeight
	    // sizes the box to this height plus 4.
	    int fontHeight = Game.screen.getLinesHeight(dim[0]) + Game.screen.getLineSpacing();
	    textHeight = fontHeight;
	    long0 = false;
	    // the last line of a mode 41 window reaches the right edge
	    if(this.mode == 41)
	    {
	        int idx = dim[dim[0] << 1];
	        if(idx + 20 >= attributes[6])
	            long0 = true;
	    }
	    if(validHeight < 0)
	        attributes[3] = fontHeight + 4;
	    else
	        attributes[3] = validHeight;
	    if((mode & 0x10) != 0)
	        attributes[1] = y;
	    else
	    if((mode & 0x20) != 0)
	        attributes[1] = y - attributes[3];
	    else
	    if((mode & 2) != 0)
	        attributes[1] = y - (attributes[3] >> 1);
	    if((mode & 4) != 0)
	        attributes[0] = x;
	    else
	    if((mode & 8) != 0)
	        attributes[0] = x - attributes[2];
	    else
	    if((mode & 1) != 0)
	        attributes[0] = x - (attributes[2] >> 1);
	    // alignFlags picks the text origin the same way, inset 2 pixels from the box edge. draw
	    // later adds half the box size for the centring bits 1 and 2.
	    if((alignFlags & 0x10) != 0)
	        attributes[5] = attributes[1] + 2;
	    else
	    if((alignFlags & 0x20) != 0)
	        attributes[5] = (attributes[1] + attributes[3]) - 2;
	    else
	    if((alignFlags & 2) != 0)
	        attributes[5] = attributes[1];
	    if((alignFlags & 4) != 0)
	        attributes[4] = attributes[0] + 2;
	    else
	    if((alignFlags & 8) != 0)
	        attributes[4] = (attributes[0] + attributes[2]) - 2;
	    else
	    if((alignFlags & 1) != 0)
	        attributes[4] = attributes[0];
	    if(mode1 > 0)
	    {
	        attributes[9] = mode1;
	        attributes[8] = attributes[1] - 2;
	        attributes[7] = Graphics2.getWidth() >> 1;
	        if((mode1 & 4) != 0)
	            attributes[7] = attributes[0] + 20;
	        else
	        if((mode1 & 8) != 0)
	            attributes[7] = (attributes[0] + attributes[2]) - 20;
	        else
	        if((mode1 & 1) != 0)
	            attributes[7] = attributes[0] + (attributes[2] >> 1);
	    }
	    attributes[4] += marginLeft;
	    this.alignFlags = alignFlags;
	    showFrame = tail;
	    layoutData = new short[dim.length];
	    System.arraycopy(dim, 0, layoutData, 0, dim.length);
	    setVisibleRange(0, Game.screen.getLineCapacity(attributes[3]));
	}

	/**
	 * Runs only while state 16 is set, and a delayTimer of -1 stops it. Timed modes count down by
	 * frame time, clamp at zero and close on the following update. For example, 50 with a frame
	 * time of 33 goes 17, then 0, then closes.
	 */
	protected final void update()
	{
	    if(!hasState(16))
	        return;
	    if(delayTimer == -1)
	        return;
	    if((mode & 2) != 0)
	        if(delayTimer > 0)
	        {
	            delayTimer -= Graphics2.frameTime;
	            if(delayTimer < 0)
	                delayTimer = 0;
	        } else
	        {
	            delayTimer = 0;
	            close();
	        }
	}

	/**
	 * Setting mode to 0 makes the later draw and key handling match none of the mode cases. The
	 * result posted is 0.
	 */
	public final void close()
	{
	    if(avatarSprite != null)
	    {
	        SpriteCache.release(avatarSprite.getResourceId());
	        avatarSprite.dispose();
	        avatarSprite = null;
	    }
	    clearStates();
	    delayTimer = 0;
	    mode = 0;
	    scrollOffset = 0;
	    sideMode = false;
	    Game.screen.setStyle(0);
	    Message.unregisterListener(this);
	    posResult(0);
	}

	/**
	 * Dispatches a type-3 message carrying {130, result}, addressed by this window's handle.
	 */
	private void posResult(int result)
	{
	    int res[] = {
	        130, result
	    };
	    Message.dispatch(Message.obtain(3, res, null, handle, -1));
	}

	protected final void draw()
	{
	    if(!hasState(2))
	        return;
	    int offset = 0;
	    if(long0)
	        offset = Game.screen.getLineHeight();
	    int attr[] = attributes;
	    if(showFrame)
	        MenuScreen.drawFrame(attr[0], attr[1], attr[2], attr[3] + offset);
	    if(talkText != null)
	    {
	        int sx = attr[4];
	        int sy = attr[5];
	        if((alignFlags & 1) != 0)
	            sx += attr[2] >> 1;
	        if((alignFlags & 2) != 0)
	            sy += attr[3] >> 1;
	        // scrollTick is static and increases every frame, so the offset grows by moveDir every
	        // second frame. A held key raises moveDir from 1 to 3. The base starts the text 20
	        // pixels above the box bottom.
	        if(mode == 129 || mode == 257)
	        {
	            // scrolling text, closes a while after the last line has passed
	            moveBase = attr[3] - 20;
	            int base = attr[5] + moveBase;
	            if(scrollTick % 2 == 0)
	            {
	                scrollTick = 0;
	                scrollOffset += moveDir;
	            }
	            scrollTick++;
	            sy = base + moveStep * scrollOffset;
	            if(scrollOffset - moveBase >= textHeight)
	            {
	                time -= (long)Graphics2.frameTime;
	                if(time <= 0L)
	                    close();
	            }
	            Graphics2.setClip(attr[4], attr[5], attr[2], attr[3]);
	        }
	        if(hasState(16))
	        {
	            Game.screen.setColorIndex(0);
	        } else
	        {
	            Game.screen.setColorIndex(14);
	            TextRenderer.setShadowEnabled(false);
	        }
	        // typewriter effect: reveal one more character every charDelay frames
	        String text;
	        if(charIndex >= 0 && charIndex < talkText.length())
	        {
	            StringBuffer buffer = new StringBuffer(talkText.substring(0, charIndex));
	            buffer.setLength(talkText.length());
	            tickCount++;
	            if(charIndex < layoutData[1 + (visibleStart + visibleCount - 1 << 1)] && tickCount % charDelay == 0)
	                charIndex++;
	            text = buffer.toString();
	        } else
	        {
	            text = talkText;
	        }
	        Game.screen.drawText(Graphics2.font, text, layoutData, sx, sy, visibleStart, visibleCount, alignFlags);
	        TextRenderer.setShadowEnabled(true);
	        if(mode == 129 || mode == 257)
	        {
	            // Covers 10-pixel bands at the top and bottom of the box, then restores the
	            // full-screen clip that was narrowed above.
	            Graphics2.setColor(-1358954496);
	            Graphics2.fillRect(Graphics2.font, attr[4], attr[5], attr[2], 10);
	            Graphics2.fillRect(Graphics2.font, attr[4], (attr[5] + attr[3]) - 10, attr[2], 10);
	            Graphics2.setClip(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
	        }
	    }
	    // Only odd modes draw the title. Modes 21, 41, 69, 129 and 257 are odd; mode 42 is not.
	    if(titleSprite != null && (mode & 1) != 0)
	    {
	        titleSprite.tick();
	        titleSprite.paint();
	    }
	    if(talkId > 0 && avatarSprite != null)
	    {
	        avatarSprite.tick();
	        avatarSprite.paint();
	    }
	}

	public static void enableInput()
	{
	    mIsInputEnable = true;
	}

	public static void disableInput()
	{
	    mIsInputEnable = false;
	}

	/**
	 * In modes 21 and 69 a press does one of three things. If more lines follow, it either turns
	 * the page when the current page is fully revealed or jumps the reveal to the page end. On the
	 * last page, it shows all the text, or closes once every character is visible. Mode 41 closes
	 * on any press, and the scroll modes speed up while the key is held.
	 */
	private void handleKeyEvent(int action, int key)
	{
	    if(action == 1)
	    {
	        if((key & inputMask2) != 0)
	            switch(mode)
	            {
	            case 21: // '\025'
	            case 69: // 'E'
	                if((visibleStart + visibleCount) < layoutData[0])
	                {
	                    boolean skip_text = false;
	                    if(charIndex >= layoutData[1 + ((visibleStart + visibleCount - 1 << 1))])
	                        skip_text = true;
	                    if(skip_text)
	                        setVisibleRange(visibleStart + visibleCount, visibleCount);
	                    else
	                        setCharIndex(visibleStart + visibleCount);
	                } else
	                {
	                    boolean stop = false;
	                    String eio = talkText;
	                    int finish_c = 0;
	                    int len = 0;
	                    if(eio != null)
	                        len = eio.length();
	                    finish_c = len;
	                    int last_c = charIndex;
	                    stop = last_c >= finish_c;
	                    if(stop)
	                    {
	                        close();
	                        // close() resets mode to 0
	                        if(mode == 21 || mode == 69)
	                        {
	                            setState(16, false);
	                            setState(2, true);
	                            posResult(1);
	                        }
	                    } else
	                    {
	                        showAllText();
	                    }
	                }
	                break;

	            case 41: // ')'
	                close();
	                break;

	            case 129: // '\201'
	            case 257: // '\u0101'
	                moveDir = 3;
	                break;
	            }
	    } else
	    if(action == 0 && (key & 0x820) != 0)
	    {
	        switch(mode)
	        {
	        case 129: // '\201'
	        case 257: // '\u0101'
	            moveDir = 1;
	            break;
	        }
	    }
	}

	/**
	 * Only type-2 messages are handled, with data[0] as the action and data[1] as the key. The two
	 * early returns skip both handling and the QTE exit check that follows.
	 */
	public final boolean handleEvent(Message msg)
	{
	    switch(msg.getType())
	    {
	    case 2: // '\002'
	        int data[] = msg.getData();
	        int keyCode = data[1];
	        if((keyCode & 0xc0000) != 0 && (inputMask2 & 0xc0000) == 0)
	            return mIsInputEnable;
	        if(Game.music.isPlaying() && Game.music.locked && inputMask2 == 0x80000)
	            return false;
	        handleKeyEvent(data[0], keyCode);
	        break;
	    }
	    if(QteScreen.started && QteScreen.finished)
	        Game.qteScreen.onExit();
	    return true;
	}

	/**
	 * During a QTE the text appears at once; otherwise the reveal restarts at one character per
	 * frame.
	 */
	private void resetText()
	{
	    if(QteScreen.started)
	    {
	        showAllText();
	    } else
	    {
	        charIndex = 0;
	        tickCount = 0;
	        charDelay = 1;
	    }
	}

	private void showAllText()
	{
	    if(talkText != null)
	        charIndex = talkText.length();
	}

	private void setCharIndex(int line)
	{
	    int last = 1 + ((line - 1) << 1);
	    charIndex = layoutData[last];
	}
}
