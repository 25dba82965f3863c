/*
 * Runs the screen for taking items out of storage back into the bag, with a single scrolling grid
 * over the stored slots and a detail panel below it. show caches the stored slot count and then
 * calls enterTab, which sizes the grid and derives pageCount from that count. Key messages move
 * selectedIndex or, on confirm, open an amount dialogue tagged 143. The reply arrives as a type 3
 * message, which adds the item to the bag, removes it from storage and refreshes the count.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.GameEngine;

public final class BagWithdrawScreen extends MainMenuScreen {

	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int gridX;
	private int gridY;
	private int gridWidth;
	private int gridHeight;
	private int gridRows;
	private int gridCols;
	private int pageCount;
	private int itemCount;
	private int selectedIndex; // current slot cursor position

	public final void enterTab(int tab) {
		super.enterTab(tab);
		int availHeight = height - 31 - 25 - 12;
		int availWidth = width - 24;
		int contentHeight = availHeight - 4;
		// Example with a 240x320 screen: availHeight 252, contentHeight 248, listAreaHeight 99.
		// Then 99/22 = 4 and 99%22 = 11 (below 18, so no extra tile), giving 4 rows; the columns
		// come to 10 as in the deposit layout.
		int listAreaHeight = contentHeight * 40 / 100;
		this.gridRows = listAreaHeight / 22 + listAreaHeight % 22 / 18;
		int gridColsCount = availWidth / 22 + availWidth % 22 / 18;
		this.gridCols = gridColsCount;
		// This is the ceiling of itemCount / cols, so itemCount must be set before this runs. With
		// 23 items and 10 columns it gives 3.
		this.pageCount = this.itemCount / gridColsCount + (this.itemCount % gridColsCount == 0 ? 0 : 1);
		this.gridWidth = 22 * gridColsCount - 4 + 4;
		this.gridHeight = 22 * gridRows - 4 + 4;
		// The grid is centred horizontally, and the detail panel below it takes whatever height
		// the grid leaves.
		this.gridX = this.left + (this.width - this.gridWidth >> 1);
		int remainingHeight = contentHeight - this.gridHeight;
		this.gridY = this.top + 31 + 12 + ((availHeight - this.gridHeight - 4 - remainingHeight) >> 1);
		this.listWidth = this.gridWidth;
		this.listHeight = remainingHeight;
		this.listX = this.gridX;
		this.listY = this.gridY + this.gridHeight + 4;
	}

	public final void show() {
		super.show();
		super.setMoveFlag(2);
		this.selectedIndex = 0;
		this.visible = true;
		// The count is read before enterTab because pageCount is computed from it there.
		this.itemCount = ItemStorage.getStoredSlotCount();
		this.enterTab(11);
	}

	public final void back() {
		super.back();
	}

	public final boolean accept(MessageDispatcher msg) {
		int[] args = msg.getArgs();
		switch (msg.getType()) {
			case 2: {
				int keys = args[1];
				int cols = this.gridCols;
				// The cursor's reach covers the larger of the needed rows and the visible rows, so
				// it can rest on empty cells past itemCount.
				int pages = this.pageCount > this.gridRows ? this.pageCount : this.gridRows;
				if ((keys & 258) != 0) {
					if (this.selectedIndex >= 0) {
						this.selectedIndex -= cols;
						if (this.selectedIndex < 0) {
							this.selectedIndex += cols;
						}
					}
				} else if ((keys & 16388) != 0) {
					if (this.selectedIndex >= 0) {
						this.selectedIndex += cols;
						if (this.selectedIndex > cols * pages - 1) {
							this.selectedIndex -= cols;
						}
					}
				} else if ((keys & 1032) != 0) {
					if (this.selectedIndex >= 0) {
						this.selectedIndex--;
						if (this.selectedIndex < 0) {
							this.selectedIndex = 0;
						}
					}
				} else if ((keys & 4112) != 0) {
					if (this.selectedIndex >= 0) {
						this.selectedIndex++;
						if (this.selectedIndex > cols * pages - 1) {
							this.selectedIndex = cols * pages - 1;
						}
					}
				} else if ((keys & 264224) != 0 && this.selectedIndex < this.itemCount) {
					DataReader slot = ItemStorage.slots[this.selectedIndex];
					int itemId = slot.getInt(1);
					int amount = slot.getInt(2);
					int[] itemData = ItemSprite.getAttributes(itemId);
					int nameIndex = itemData[12];
					GameContext.showDialogue("-取出-", TextCache.getText(nameIndex), 0, amount, 143, GameContext.menuLayer.id);
				}
				StringBuffer debug = new StringBuffer();
				debug.append("m_itemIndex = ");
				debug.append(this.selectedIndex);
				return true;
			}
			case 3: {
				int commandId = args[0];
				if (commandId == 143) {
					int amount = args[1];
					// The reply reads the slot at selectedIndex, which must still be the one that
					// opened the dialogue.
					DataReader slot = ItemStorage.slots[this.selectedIndex];
					int itemId = slot.getInt(1);
					String resultMsg = "成功取出！";
					String[] names = slot.getStrings();
					String itemName = null;
					if (names.length > 2 && names[2] != null) {
						itemName = names[2];
					}
					DataReader item = ItemSprite.createItemIcon(itemId, amount, itemName);
					// Storage is reduced, and task progress reported with code 3, only after the
					// bag has accepted the new item; a failed add leaves storage as it was.
					if (ItemStorage.addItemWithMessage(item)) {
						ItemStorage.removeItemWithMessage(this.selectedIndex, amount);
						TaskManager.onItemChange(itemId, amount, 3);
					} else {
						resultMsg = "取出失败！请检查背包剩余空间！";
					}
					// The count is re-read so that an emptied slot stops being drawn or confirmed.
					this.itemCount = ItemStorage.getStoredSlotCount();
					GameContext.showMessage(resultMsg, 1000);
					GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
				}
				return true;
			}
			default:
				return true;
		}
	}

	public final void draw() {
		if (!this.hasStatus(16)) return;
		super.draw();

		// Cursor cell within the full item list. Drawing maps it into the visible rows through the
		// scroll offset below.
		int cursorRow = this.selectedIndex / this.gridCols;
		int cursorCol = this.selectedIndex % this.gridCols;
		int tileSize = 22;
		int startX = this.gridX;
		int startY = this.gridY;

		GameEngine.setDrawColor(7500402);
		GameContext.uiFont.setColorIndex(0);
		this.sendRelease(this.left + (this.width >> 1), this.top);
		GameContext.uiFont.drawString(GameEngine.currentGraphics, "取出", this.left + (this.width >> 1), this.top + 13, 3);
		GameContext.uiFont.drawString(GameEngine.currentGraphics, "道具列表", startX - 2, startY - 16, 20);

		int itemX = this.listX;
		int itemY = this.listY;
		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(itemX - 2, itemY - 2, this.listWidth, this.listHeight);
		GameEngine.setDrawColor(7500402);
		GameEngine.drawRect(itemX - 2, itemY - 2, this.listWidth, this.listHeight);
		if (this.itemCount > 0 && this.selectedIndex < this.itemCount && this.selectedIndex >= 0) {
			int itemId = ItemStorage.slots[this.selectedIndex].getInt(1);
			int[] itemData = ItemSprite.getAttributes(itemId);
			String effectText = "";
			String[] effects = null;
			if (itemData != null) {
				effects = ItemSprite.getItemAttrs(itemData[16]);
			}
			if (effects != null) {
				QuestStatus heroStatus = (QuestStatus) GameContext.hero.getStats();
				int[] values = new int[24];
				effectText = heroStatus.applyBonusString(values, effects[0], null);
			}
			if (itemId > 0) {
				String itemName = TextCache.getText(itemData[13]);
				String categoryName = TextCache.getText(itemData[12]);
				int levelRequirement = itemData[4];
				// A level requirement of zero or below is shown as 1.
				if (levelRequirement <= 0) {
					levelRequirement = 1;
				}
				String levelText = String.valueOf(levelRequirement);
				String jobText = "任意";
				// Maps the class code in attribute 5 to a label. Any code not listed keeps the
				// default label.
				switch (itemData[5]) {
					case 0: jobText = "初心者"; break;
					case 1: jobText = "战士"; break;
					case 2: jobText = "法师"; break;
					case 5: jobText = "怒战士"; break;
					case 9: jobText = "狂战士"; break;
					case 17: jobText = "冰魔剑士"; break;
					case 33: jobText = "火魔勇士"; break;
					case 65: jobText = "混沌骑士"; break;
					case 129: jobText = "狂魔斗士"; break;
					case 257: jobText = "狂战士"; break;
					case 513: jobText = "魔战士"; break;
					case 1026: jobText = "寒冰魔导"; break;
					case 2050: jobText = "火焰魔导"; break;
				}
				int price = itemData[11];
				StringBuffer descBuffer = new StringBuffer(categoryName);
				descBuffer.append("：\n");
				descBuffer.append("等级：");
				descBuffer.append(levelText);
				descBuffer.append("，");
				descBuffer.append("职业：");
				descBuffer.append(jobText);
				descBuffer.append("\n");
				descBuffer.append(effectText);
				descBuffer.append("，");
				descBuffer.append(itemName);
				descBuffer.append("\n\\0价格：\\2");
				descBuffer.append(price);
				short[] lineWidths = GameContext.uiFont.computeLineBreaks(descBuffer.toString(), this.listWidth - 2);
				GameContext.uiFont.drawLines(GameEngine.currentGraphics, descBuffer.toString(), lineWidths, itemX, itemY, 0, -1, 20);
			}
		}

		int rows = this.gridRows;
		int totalItems = this.itemCount;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < this.gridCols; col++) {
				int tileX = startX + col * tileSize;
				int tileY = startY + row * tileSize;
				this.sendTap(tileX, tileY);
				GameContext.uiFont.setColorIndex(0);
				// Scrolls so that the cursor row is the last visible row once it moves past the
				// visible grid. With 4 rows and cursorRow 5, rows 2 to 5 are shown.
				int firstVisibleRow = cursorRow - rows + 1;
				if (firstVisibleRow < 0) firstVisibleRow = 0;
				int itemIndex = (row + firstVisibleRow) * this.gridCols + col;
				if (itemIndex < totalItems) {
					DataReader slot = ItemStorage.slots[itemIndex];
					int slotItemId = slot.getInt(1);
					int amount = slot.getInt(2);
					this.loadItem(slotItemId, tileX + 2, tileY + 2);
					// The icon is drawn for every existing slot, but the stack count only when the
					// item id is positive.
					if (slotItemId > 0) {
						this.drawNumber(tileX + 19, tileY + 11, amount, 5, 1);
					}
				}
			}
		}

		if (this.selectedIndex >= 0) {
			GameEngine.setDrawColor(16711680);
			int cursorX = startX + cursorCol * tileSize;
			int cursorY = startY + cursorRow * tileSize;
			// When the grid has scrolled, the cursor frame is pinned to the bottom visible row.
			if (cursorRow >= rows) {
				cursorY = startY + (rows - 1) * tileSize;
			}
			this.sendHold(cursorX, cursorY);
		}

		int pageSize = rows * tileSize - 4;
		int totalPages = this.pageCount;
		// The scrollbar appears only when the stored rows exceed the visible rows. cursorRow gives
		// its position out of totalPages.
		if (totalPages > rows) {
			this.drawProgressBar(this.left + this.width - 5 - 3, startY, 3, pageSize, cursorRow, rows, totalPages);
		}
	}
}
