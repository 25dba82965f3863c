/*
 * Shows a black full-screen page with a fixed title and the text of /txtabout.ini, read as UTF-8
 * when the object is built. Drawing and closing only act while state flag 16 is set, and closing
 * clears that flag, posts this object as a message and restores the scene stored in menuPos.
 */
package com.dorverel.app;

import graphics.Graphics2;
import graphics.ImageDrawer;

public final class AboutScreen extends SpriteObject {
	String text = "";
	int textX;
	int textY;
	int titleX;
	int titleY;
	int[] menuPos = new int[2];
	short[] lineWidths = null;

	public AboutScreen() {
		setState(32, true);
		int[] conds = {2};
		this.actions = conds;
		// A failed read or decode is swallowed, so text stays empty and draw still works.
		try {
			byte[] rawData = ImageDrawer.readResource("/txtabout.ini");
			if (rawData != null) {
				this.text = new String(rawData, "UTF-8");
			}

		} catch (Exception ex) {
		}
	}

	public final void draw() {
		if (!hasState(16)) return;

		Graphics2.setColor(0);
		Graphics2.fillRect(0, 0, Graphics2.width(), Graphics2.height());
		GameContext.drawer.setColorIndex(0);
		GameContext.drawer.drawText(Graphics2.font, "关于", this.titleX, this.titleY, 3);
		GameContext.drawer.drawText(Graphics2.font, this.text, this.lineWidths, this.textX, this.textY, 0, -1, 3);
	}

	public final void onBack() {
		if (!hasState(16)) return;

		setState(16, false);
		Message.post(this);
		GameContext.restoreScene(this.menuPos, true);
	}

	public final boolean handleEvent(Message msg) {
		int[] header = msg.getData();

		switch (msg.getType()) {
			case 2:
				int mask = header[1];

				// Only a type-2 message whose second data word has bit 0x80000 set closes the
				// page.
				if ((mask & 0x80000) != 0) {
					onBack();
				}

				break;
		}

		return true;
	}
}
