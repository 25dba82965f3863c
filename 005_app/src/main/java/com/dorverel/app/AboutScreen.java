package com.dorverel.app;

import engine.Drawer;
import engine.GameCanvas;

public final class AboutScreen extends Widget {
    String text = "";
    int textX, textY, titleX, titleY;
    int[] lastState = new int[2];
    short[] index = null;// 文字显示用的缓冲区

    public AboutScreen() {
	setFlag(32, true);
	layoutTypes = new byte[] { 2 };

	try {
	    byte[] data = Drawer.loadResource("/txtabout.ini");
	    if (data != null)
		text = new String(data, "UTF-8");
	} catch (Exception e) {
	}
    }

    public final void paint() {
	if (!hasFlag(16))
	    return;

	GameCanvas.setColor(0);
	GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

	Game.font.setStyle(0);
	Game.font.drawString(GameCanvas.graphics, "关于", titleX, titleY,
		3);
	Game.font.drawText(GameCanvas.graphics, text, index, textX, textY, 0, 0xffffffff,
		3);
    }

    public final void onExit() {
	if (!hasFlag(16))
	    return;

	setFlag(16, false);
	GameEvent.removeListener(this);
	Game.restoreState(lastState, true);
    }

    public final boolean handleEvent(GameEvent evt) {
	int[] allKey = evt.getData();

	switch (evt.getType()) {
	case 2:
	    if (((allKey[1]) & 0x80000) != 0)
		onExit();
	    break;
	}
	return (true);
    }
}
