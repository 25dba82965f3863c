/*
 * Shows one modal text box through a single shared instance. show stores the text, payload and
 * extra actions, registers for messages and sets the showing flag. While that flag is set, draw2
 * paints the box, and handleEvent turns a matching key press into a type-3 message, then runs the
 * extra actions and resets the dialog.
 */
package com.dorverel.app;

import engine.Graphics2;

public final class Dialog extends SpriteObject
{
	public static boolean isShowing()
	{
		return instance.hasState(STATE_SHOWING);
	}
	
	public static void show(String content, int okAction, int okX, int okY, int contentWidth, int[] paramsOK, int[] extras)
	{
		instance.title = content;
		instance.cancelEvent = 142;
		instance.okEvent = 141;
		instance.payload = paramsOK;
		instance.actions = new int[]{2};
		Message.registerListener(instance);
		instance.extras = extras;
		Game.openScene(3, 4, true);
		instance.setState(Dialog.STATE_SHOWING, true);
	}
	
	/**
	 * Every static method works on this one object, so a second show replaces the first one's text
	 * and payload.
	 */
	private static Dialog instance = new Dialog();

	public static void draw2()
	{
		if (!instance.hasState(STATE_SHOWING))
			return;
		// Three quarters of the screen width: for a width of 240 this is 120 + 60 = 180.
		final int MAX_WIDTH = (Graphics2.getWidth() >> 1) + (Graphics2.getWidth() >> 2);
		// The layout is computed once and kept until the dialog closes and sets frame back to
		// null.
		if (instance.frame == null) {	
			instance.frame = Game.textPainter.layout(instance.title, MAX_WIDTH);
		}
		// frame[0] 为文本行数
		final int H = (instance.frame[0] + 2) * Game.textPainter.getLineHeight();
		Draw.drawSharedImage((Graphics2.getWidth() - MAX_WIDTH) >> 1, (Game.getScreenHeight() - H) >> 1, MAX_WIDTH, H);
		Game.textPainter.drawTextBox(Graphics2.font, instance.title, Graphics2.getWidth() >> 1, Game.getScreenHeight() >> 1, 3);
	}
		
	public boolean handleEvent(Message message)
	{
		switch (message.getType()) {
			case 2:
				int data[] = message.getData();
				
				if (data[0] == 1) {
					boolean close = false;
					int pressed = data[1];
					
					// The 0x40820 mask is tested first, so a press matching both masks counts as
					// ok. The event code goes in front of the payload: with payload {5, 7}, ok
					// sends {141, 5, 7}.
					if ((pressed & 0x40820) != 0) {
						int[] args = new int[this.payload.length + 1];
						args[0] = instance.okEvent;
						System.arraycopy(this.payload, 0, args, 1, this.payload.length);
						Message.dispatch(Message.obtain(3, args, null, -1, -1));
						close = true;
					} else if ((pressed & 0x80000) != 0) {
						int[] args = new int[this.payload.length + 1];
						args[0] = instance.cancelEvent;
						System.arraycopy(this.payload, 0, args, 1, this.payload.length);
						Message.dispatch(Message.obtain(3, args, null, -1, -1));
						close = true;
					}
					
					if (close) {
						Message.unregisterListener(instance);
						if (this.extras != null)
							Game.runActions(this.extras, true);
						this.frame = null;
						this.payload = null;
						instance.setState(Dialog.STATE_SHOWING, false);
					}
				}
			break;
		}
		return true;
	}
	
	private String title = null;
	private int okEvent;
	private int cancelEvent;
	private int[] extras = new int[2];//actions
	private short[] frame = null;
	private int[] payload = null;
	
	private static final int STATE_SHOWING = 16;
}
