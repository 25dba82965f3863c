/*
 * Shows a full-screen about page. The constructor loads UTF-8 text from /txtabout.ini and leaves
 * it empty on any failure. draw paints a black screen, the title and the text, but only while
 * status bit 16 is set. close unregisters from MessageDispatcher and restores the hint icons from
 * lastState.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.TilesetHelper;

public final class AboutScreen extends SpriteActor {
    String text = "";
    int textX, textY, titleX, titleY;
    int[] lastState = new int[2];
    short[] index = null;// 文字显示用的缓冲区

    public AboutScreen() {
	setStatus(32, true);
	data = new byte[] { 2 };

	try {
	    byte[] data = TilesetHelper.toBytes("/txtabout.ini");
	    if (data != null)
		text = new String(data, "UTF-8");
	} catch (Exception e) {
	}
    }

    public final void draw() {
	if (!hasStatus(16))
	    return;

	GameEngine.setDrawColor(0);
	GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

	GameContext.uiFont.setColorIndex(0);
	GameContext.uiFont.drawString(GameEngine.currentGraphics, "关于", titleX, titleY,
		3);
	GameContext.uiFont.drawLines(GameEngine.currentGraphics, text, index, textX, textY, 0, 0xffffffff,
		3);
    }

    public final void close() {
	if (!hasStatus(16))
	    return;

	setStatus(16, false);
	MessageDispatcher.unregister(this);
	GameContext.setHintIconsFromArray(lastState, true);
    }

    public final boolean accept(MessageDispatcher evt) {
	int[] allKey = evt.getArgs();

	switch (evt.getType()) {
	case 2:
	    // Closes only when event type 2 carries bit 0x80000 in args[1]; every other event is
	    // ignored yet still returns true.
	    if (((allKey[1]) & 0x80000) != 0)
		close();
	    break;
	}
	return (true);
    }
}
