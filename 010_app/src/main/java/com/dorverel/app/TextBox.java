/*
 * A clipped text region drawn with one static Frame font that every instance and the static
 * helpers share. create applies the layout and then the text; setText lays out the wrapped lines
 * for the vertical modes, measures the width, resets the scroll offsets and reveals all
 * characters. Each frame, scroll() moves the offset in the chosen direction once 2000 ms have
 * passed since setText, and it reveals one more character when the text is partly hidden. paint()
 * clips to the box, applies the anchor, draws the revealed text and resets the clip to a fixed
 * 240x320 area.
 */
package com.dorverel.app;

import engine.Display;
import engine.Frame;
import javax.microedition.lcdui.Graphics;

public class TextBox
{
    private int x;
    private int y;
    private int width;
    private int height;
    
    /**
     * Pixels moved per scroll() call once the start delay has passed.
     */
    private int scrollStep;
    
    /**
     * Line layout from font.layoutText for this width, built only in the vertical modes; paint
     * passes it back to the font when drawing.
     */
    private short[] charWidths;
    
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Set only by setText; scrolling starts once more than 2000 ms have passed since then.
     */
    private long lastScrollTime;
    private int anchor;
    
    private String text;
    private int textLength;
    

    
    private int scrollMode;
    
    
    public static final int SCROLL_VERTICAL_UP = 1;
    public static final int SCROLL_VERTICAL_DOWN = 2;
    public static final int SCROLL_HORIZONTAL_LEFT = 3;
    public static final int SCROLL_HORIZONTAL_RIGHT = 4;
    
    /**
     * Count of revealed characters: setText sets it to textLength, hideAll sets it to 0 and each
     * scroll() call adds one.
     */
    private int visibleCount = 0;
    private boolean forceScroll = false;

    private static int[] colors = new int[]
    {
        0xffffff, 0, 0xff0000, 0, 0x00ff00, 0, 0x00ffff, 0,
        0xffff00, 0, 0xf0008e, 0xffffff, 0xf26521, 0, 0xffffff, -1,
        0xff0000, -1, 0x00ff00, -1, 0x0000ff, -1, 0xffff00, -1,
        0x800080, -1, 0xf26521, -1, 0x7f7f7f, 0, 0, 0xffffff,
        0xec008c, 0xffffff, 0xf7941c, 0, 0xf7941c, -1
    };
    /**
     * Size and colour changes made through setFontSize, init or drawTextAt carry over to every
     * later draw.
     */
    static public Frame font;

	static {
	    font = new Frame();
	}
    public static TextBox create(String text, int x, int y, int w, int h, int scrollMode, int scrollStep, int anchor)
    {
        TextBox tb = new TextBox();
        tb.setLayout(x, y, w, h, scrollMode, scrollStep, anchor);
        tb.setText(text);
        return tb;
    }

    public final boolean isFullyShown()
    {
        // Also true for empty text, where both values are 0.
        return visibleCount >= textLength;
    }
    
    public final void showAll()
    {
        visibleCount = textLength;
    }
    
    public final void hideAll()
    {
        visibleCount = 0;
    }
    
    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    
    public final void setLayout(int x, int y, int w, int h, int scrollMode, int scrollStep, int anchor)
    {
        this.x = x;
        this.y = y;
        
        width = w;
        height = h;
        
        this.scrollMode = scrollMode;
        this.scrollStep = scrollStep;
        this.anchor = anchor;
    }

    public final void setText(String text)
    {
        this.text = text;
        textLength = this.text.length();
        scrollX = 0;
        scrollY = 0;
        
        // Horizontal modes draw a single line, so they need only textWidth, and charWidths keeps
        // whatever it held before.
        if (this.scrollMode != SCROLL_HORIZONTAL_LEFT && this.scrollMode != SCROLL_HORIZONTAL_RIGHT) {
            short[] ws = font.layoutText(this.text, width);
            charWidths = new short[ws.length];
            System.arraycopy(ws, 0, charWidths, 0, ws.length);
            textHeight = font.charWidth(charWidths[0]);
            new StringBuffer().append("\u6587\u672c\u9ad8\u5ea6\uff1a").append(textHeight);
        }
        font.measure(this.text, null);
        // measuredWidth is a static result of the measure call just made, so it has to be read
        // straight after it.
        textWidth = Frame.measuredWidth;

        lastScrollTime = Display.currentTime;
        showAll();
    }
    
    /**
     * Unlike setText, this keeps scrollX, scrollY and lastScrollTime, so a running scroll carries
     * on with the new text.
     */
    public final void setTextKeepState(String text)
    {
        this.text = text;
        textLength = this.text.length();
        if (this.scrollMode != SCROLL_HORIZONTAL_LEFT && this.scrollMode != SCROLL_HORIZONTAL_RIGHT) {
            short[] ws = font.layoutText(this.text, width);
            charWidths = new short[ws.length];
            System.arraycopy(ws, 0, charWidths, 0, ws.length);
            
            textHeight = font.charWidth(charWidths[0]);
        }        
        font.measure(this.text, null);
        textWidth = Frame.measuredWidth;

        showAll();
    }
    
    public final String getText()
    {
        return text;
    }
    private int textHeight;    private int textWidth;
    
    
    public final void setForceScroll(boolean force)
    {
        forceScroll = force;
    }
    
    public final void scroll()
    {
        switch (scrollMode)
        {
            case SCROLL_VERTICAL_UP:
            	if( textHeight  > height || forceScroll)
            	{
	                // Wraps around: with height 100, textHeight 150 and step 2, scrollY falls 0,
	                // -2 and so on until it goes below -150, then restarts at 100 below the box.
	                if (scrollY + textHeight < 0)
	                {
	                    scrollY = height;
	                }
	                if (Display.currentTime - lastScrollTime > 2000L)
	                {
	                    scrollY -= scrollStep;
	                }            		
            	}
                break;
            case SCROLL_VERTICAL_DOWN:
            	if(textHeight  > height || forceScroll)
            	{
	                // Mirror of the upward case: once the top edge passes textHeight below the
	                // origin, the text restarts at -textHeight.
	                if (scrollY - textHeight > 0)
	                {
	                    scrollY = (-textHeight);
	                }
	                
	                if (Display.currentTime - lastScrollTime > 2000L)
	                {
	                    scrollY += scrollStep;
	                }
            	}
                break;
            case SCROLL_HORIZONTAL_LEFT:
                if (textWidth > width || forceScroll)
                {
                    // Once the right end has passed the left edge, the text re-enters from the
                    // right side of the box.
                    if (scrollX + textWidth < 0)
                        scrollX = width;
                    if (Display.currentTime - lastScrollTime > 2000L)
                        scrollX -= scrollStep;
                }
                break;
            case SCROLL_HORIZONTAL_RIGHT:
                if (textWidth > width || forceScroll)
                {
                    if (scrollX - textWidth > 0)
                        scrollX = -textWidth;
                    if (Display.currentTime - lastScrollTime > 2000L)
                        scrollX += scrollStep;
                }
                break;
        }
        // The typewriter reveal runs on every call, whatever the mode or delay, one character per
        // frame.
        if (!isFullyShown())
        {
            visibleCount ++;
        }    }

    public final int getScrollX()
    {
        return scrollX;
    }
    
    public final int getWidth(){
       return width;
    }
    
    public final void setScrollX(int scrollX)
    {
        this.scrollX = scrollX;
    }
    
    public final void paint()
    {        
        // Only SCROLL_VERTICAL_UP reserves 2 px at the top and the bottom, which shrinks the clip
        // height by 4.
        int border = 0;        
        switch (scrollMode)
        {
            case SCROLL_VERTICAL_UP:
                border = 2;
                break;
        }

        int clipX = x;
    	int clipY = y + border;
    	int clipW = width;
    	int clipH = height - (border << 1);

    	Graphics g = Display.graphics;
    	g.setClip(clipX, clipY, clipW, clipH);
    	int tx = x + scrollX;
    	int ty = y + scrollY + border;    	
		// Anchor bits move the draw origin inside the box: RIGHT to the right edge, HCENTER to the
		// middle.
		if ((anchor & Graphics.RIGHT) != 0) {
            tx += width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            tx += width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            ty += height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER sets ty outright, so the border offset is not added.
            ty = y + scrollY + (height >> 1);
        }
        
    	if (scrollMode == SCROLL_HORIZONTAL_LEFT || scrollMode == SCROLL_HORIZONTAL_RIGHT) { 
    		font.drawText(Display.graphics, getVisibleText(), tx, ty, anchor, true);
    	} else {
    		font.clipMode = 2;
   			font.drawText( Display.graphics, getVisibleText(), charWidths, tx, ty, 0, -1, anchor, -1);
   			font.flush();
    	}
    	// The clip is restored to a fixed rectangle so later drawing is not limited to this box.
    	Display.graphics.setClip(0, 0, 240, 320);
      }
    
    private String getVisibleText()
    {
        if (isFullyShown())
        {
            return text;
        }
        // A partial reveal pads back to textLength with null characters, so the drawn string keeps
        // the full length the layout was computed for.
        StringBuffer sb = new StringBuffer();
        sb.append(text.substring(0, visibleCount));
        sb.setLength(textLength);
        return sb.toString();
    }
    
    public final int getTextHeight()
    {
        return textHeight;
    }

    public final int getTextWidth()
    {
        return textWidth;
    }
    
    public static void setFontSize(int sizeIndex)
    {
    	font.setFontSize( sizeIndex );
        
    }
    
    public static void init( String textKey )
    {
    	font.setText(textKey);
    	font.setColors(colors);
    }    
    /**
     * Changes the shared font size, and the change stays for later TextBox paints.
     */
    public static void drawTextAt(Graphics g, String text, int font, int x, int y, int anchor)
    {
    	TextBox.font.setFontSize( font );
        TextBox.font.drawText( g, text, x, y, anchor, true );
    }

    public static void drawTextAligned(Graphics g, String text, int x, int y, int anchor)
    {
    	font.drawText(g, text, x, y, anchor, true);
    }    
    
    /**
     * Lays out the text for the given width and draws it in one call, and also changes the shared
     * font size.
     */
    public static void drawTextWrapped(Graphics g, String text, int font, int x, int y, int width, int height, int anchor, int align)
    {
        TextBox.font.setFontSize( font );
        
        short[] ws = TextBox.font.layoutText( text, width );
 
        TextBox.font.drawText( g, text, ws, x, y, 0, -1, 3, -1);
    }    
}
