/*
 * Shows the item collection as a scrolling list of {itemId, state} pairs taken from ItemSprite,
 * with a completion percentage underneath. Entries with state 0 appear as "???" with a placeholder
 * icon, entries with state 1 get a badge, and other states show plainly. show loads the list and
 * picks the initial selection, then calls enterTab to lay out the grid. draw renders the slice of
 * rows that ends at the selection. accept moves the selection, and on confirm shows the item's
 * icon and turns state 1 into 2. back clears the list so the next opening reloads it.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.GameEngine;

public final class CollectionPanel extends MainMenuScreen {
	/**
	 * Copied from ItemSprite.knownCount on each show; it is used only for the completion
	 * percentage.
	 */
	private int completedCount;

	private int gridX;

	private int gridY;

	private int cellWidth;

	private int gridHeight;

	/**
	 * Number of rows that fit in the grid area. draw uses it as the number of visible rows and as
	 * the scroll window size, and the jump keys in accept use it as their step.
	 */
	private int columns;

	private int rowCount;

	private int selectedIndex;

	/**
	 * Makes the loop in show select only the first state-1 entry; back clears it.
	 */
	private boolean initialized;

	/**
	 * Each element is {itemId, state}. It is null until show loads it and is set back to null by
	 * back.
	 */
	private int[][] entries = null;

	private int entryCount;

	public final void show() {
		super.show();
		super.setMoveFlag(2);
		// Loaded only when null, so state changes made by accept stay in place until back discards
		// the array.
		if (this.entries == null) {
			this.entries = ItemSprite.getCountPairs();
		}

		this.entryCount = this.entries.length;
		this.completedCount = ItemSprite.knownCount;

		// Select the first newly activated entry
		for (int i = 0; i < this.entryCount; ++i) {
			// With no state-1 entry, selectedIndex keeps its value from the previous opening,
			// because back never resets it.
			if (1 == this.entries[i][1] && !this.initialized) {
				this.selectedIndex = i;
				this.initialized = true;
			}
		}

		this.enterTab(12);
		this.visible = true;
		this.enabled = false;
	}

	public final void enterTab(int tab) {
		super.enterTab(tab);
		int areaHeight = this.height - 31 - 25;
		// Full 22-pixel rows, plus one more when the remainder is at least 18 pixels. Example:
		// height 200 gives area 144, then 144/22 = 6 and remainder 12 < 18, so 6 rows.
		this.columns = areaHeight / 22 + areaHeight % 22 / 18;
		this.rowCount = this.entryCount;
		this.cellWidth = 160;
		this.gridHeight = this.columns * 22 - 4 + 4;
		this.gridX = this.left + 8;
		// Centers the grid vertically in the area below the 31-pixel header.
		this.gridY = this.top + 31 + (areaHeight - this.gridHeight >> 1);
	}

	public final void back() {
		super.back();
		this.visible = false;
		this.enabled = true;
		this.entries = null;
		this.completedCount = 0;
		this.initialized = false;
	}

	public final void draw() {
		if (!hasStatus(16)) {
			return;
		}

		super.draw();
		GameContext.uiFont.setColorIndex(0);
		MainMenuScreen.sendRelease(this.left + (this.width >> 1), this.top);
		GameContext.uiFont.drawString(GameEngine.currentGraphics, "物品图鉴", this.left + (this.width >> 1),
				this.top + 13, 3);
		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(0, 0, 0, 0);
		GameEngine.setDrawColor(7500402);
		GameEngine.drawRect(0, 0, 0, 0);
		int boxX = this.left + (this.width - 90 >> 1);
		int boxY = this.top + this.height - 16 - 7;
		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(boxX, boxY, 90, 16);
		GameEngine.setDrawColor(7500402);
		GameEngine.drawRect(boxX, boxY, 90, 16);
		// Integer percentage, forced up to 1 so that any progress shows as non-zero. Example: 1 of
		// 150 gives 0, which becomes 1%.
		int percent = this.completedCount * 100 / this.entryCount;
		if (this.completedCount > 0 && percent <= 0) {
			percent = 1;
		}

		GameContext.uiFont.drawString(GameEngine.currentGraphics, "完成度：" + percent + "%",
				this.left + (this.width >> 1), this.top + this.height - 8 - 7, 3);
		// The window keeps the selection on the last visible row once it passes the first page.
		// Example: 6 rows with selection 8 gives first = 3, so rows 3..8 are drawn.
		int first = this.selectedIndex - this.columns + 1 > 0 ? this.selectedIndex - this.columns + 1 : 0;

		for (int row = 0; row < this.columns; ++row) {
			int index = row + first;
			int cellX = this.gridX;
			int cellY = this.gridY + row * 22;
			int textX = cellX + 18 + 3;
			int textY = cellY;
			int textWidth = this.cellWidth - 18 - 3;
			GameEngine.setDrawColor(0);
			GameEngine.fillScreenRect(textX, textY, textWidth, 19);
			GameEngine.setDrawColor(7500402);
			GameEngine.drawRect(textX, textY, textWidth, 19);
			int itemId = this.entries[index][0];
			int state = this.entries[index][1];
			int[] attributes = ItemSprite.getAttributes(itemId);
			StringBuffer label;
			(label = new StringBuffer()).append("\\0[");
			int number;
			// Numbers are 1-based and zero-padded to three digits, e.g. index 6 becomes "[007]";
			// from 1000 on they grow wider.
			if ((number = index + 1) < 10) {
				label.append(new StringBuffer().append("00").append(number).toString());
			} else if (number < 100) {
				label.append(new StringBuffer().append("0").append(number).toString());
			} else {
				label.append(number);
			}

			label.append("]");
			String name = TextCache.getText(attributes[12]);
			// Hidden entries keep their number but not their name.
			if (state == 0) {
				name = "???";
			}

			label.append(name);
			MainMenuScreen.sendTap(cellX, cellY);
			if (state == 0) {
				MainMenuScreen.sendSoftKey(cellX + 2, cellY + 2);
			} else {
				MainMenuScreen.loadItem(itemId, cellX + 2, cellY + 2);
			}

			GameContext.uiFont.drawString(GameEngine.currentGraphics, label.toString(), textX + 2, cellY + 9 + 1, 6);
			if (this.selectedIndex == index) {
				GameEngine.setDrawColor(267386880);
				GameEngine.drawRect(textX, textY, textWidth, 19);
			}

			// The badge is painted only for state 1 and only when spriteSheet is loaded.
			if (isActivated(state)) {
				int iconX = cellX + this.cellWidth - 18;
				int iconY = cellY + 2;
				if (spriteSheet != null) {
					spriteSheet.paintFrameAt(120, iconX, iconY, 0);
				}
			}
		}

		int centerX = this.left + (this.width >> 1);
		int upY = this.gridY - 3;
		int downY = this.gridY + this.gridHeight + 3;
		int centerY = this.top + (this.height >> 1);
		int rightX = this.left + this.width;
		// Arrow indicators are drawn only in directions where the selection can still move.
		if (this.selectedIndex > 0) {
			MainMenuScreen.animate(0, centerX, upY);
		}

		if (this.selectedIndex < this.rowCount - 1) {
			MainMenuScreen.animate(1, centerX, downY);
		}

		if (this.selectedIndex > 0) {
			MainMenuScreen.animate(2, this.left, centerY);
		}

		if (this.selectedIndex < this.entryCount - 1) {
			MainMenuScreen.animate(3, rightX, centerY);
		}

	}

	public final void setMoveFlag(int flag) {
		super.setMoveFlag(flag);
	}

	public final boolean accept(MessageDispatcher event) {
		int[] args = event.getArgs();
		switch (event.getType()) {
		case 2:
			int keyCode = args[1];

			// The first two masks step by one and the next two jump by a page, each clamped to
			// 0..entryCount-1. The last mask confirms.
			if ((keyCode & 258) != 0) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				}
			} else if ((keyCode & 16388) != 0) {
				if (this.selectedIndex < this.entryCount - 1) {
					++this.selectedIndex;
				}
			} else if ((keyCode & 1032) != 0) {
				if (this.selectedIndex > 0) {
					this.selectedIndex -= this.columns;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
				}
			} else if ((keyCode & 4112) != 0) {
				if (this.selectedIndex < this.entryCount - 1) {
					this.selectedIndex += this.columns;
					if (this.selectedIndex > this.entryCount - 1) {
						this.selectedIndex = this.entryCount - 1;
					}
				}
			} else if ((keyCode & 264224) != 0) {
				// Any state other than 0, 1 or 2 also takes the rejection path.
				int state = this.entries[this.selectedIndex][1];
				int itemId = this.entries[this.selectedIndex][0];
				if (state != 2 && !isActivated(state)) {
					GameContext.showMessage("暂未激活该物品！", 1000);
					GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1,
							33);
					break;
				}

				if (this.selectedIndex <= this.entryCount - 1) {
					int iconId;
					if ((iconId = this.entries[this.selectedIndex][0]) <= 0) {
						GameContext.effectLayer.back();
					} else {
						DataReader icon = ItemSprite.createItemIcon(iconId, 1, null);
						GameContext.effectLayer.show(icon);
					}
				}

				// Viewing a newly activated entry marks it as seen
				if (isActivated(state)) {
					// Stores the viewed state through ItemSprite and updates the local copy, so
					// the badge disappears on the next draw.
					ItemSprite.markFailed(itemId, 2);
					this.entries[this.selectedIndex][1] = 2;
				}
			}
		// Case 2 falls through here unless it hits the break; either way the event is reported as
		// handled.
		default:
			return true;
		}
		return true;
	}

	private static boolean isActivated(int state) {
		return state == 1;
	}
}
