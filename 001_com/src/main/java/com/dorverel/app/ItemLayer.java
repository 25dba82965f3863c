package com.dorverel.app;

import app.game.GameEngine;

/** Full-screen text panel (script command 104): the text centred in lines; the right soft key closes it. */
public final class ItemLayer extends SpriteActor {
	public int[] hintIds;
	public int textX;
	public int textY;
	public int boxWidth;
	public int lineGap;
	public short[] lines;
	public String text;

	public ItemLayer() {
		setStatus(32, true);
		data = new byte[] {2};
	}

	public final void draw() {
		if (!hasStatus(16)) {
			return;
		}
		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
		GameContext.uiFont.setColorIndex(0);
		GameContext.uiFont.drawLines(GameEngine.currentGraphics, text, lines, textX, textY, 0, -1, 3);
	}

	public final void close() {
		if (!hasStatus(16)) {
			return;
		}
		setStatus(16, false);
		MessageDispatcher.unregister(this);
		GameContext.setHintIconsFromArray(hintIds, true);
	}

	public final boolean accept(MessageDispatcher event) {
		int[] args = event.getArgs();
		if (event.getType() == 2 && args[0] == 1 && (args[1] & 0x80000) != 0) {
			close();
		}
		return true;
	}
}
