/*
 * Runs the sell screen: a row of five tab buttons, a grid of inventory slots for the selected tab,
 * and an info box for the selected item. handleInput moves the selection and opens a count dialog
 * to sell. The dialog's answer comes back as a type 3 message, which removes the items and adds
 * gold. After every selection change, showSellTip, loadItemInfo and applySelectedItem refresh the
 * price tip, the cached text fields and the detail view. paint only reads those cached fields and
 * the layout values that layout computes.
 */
package com.dorverel.app;

public final class ItemSellPanel extends BaseScreen {
	/**
	 * Index into InventoryManager.items and tabNames, kept in 0..4 by the wrap-around in
	 * handleInput.
	 */
	private int selectedTab;
	/**
	 * -1 means focus is on the tab row. Otherwise it is a slot index in the current tab, and it
	 * may point past the last item, up to columns * totalRows - 1.
	 */
	private int selectedIndex;
	private int panelWidth;
	private int tabHeight;
	private int tabX;
	private int tabY;
	private int gridWidth;
	private int gridHeight;
	private int gridX;
	private int gridY;
	private int visibleRows;
	private int columns;
	private int infoX;
	private int infoY;
	private int infoWidth;
	private int infoHeight;
	/**
	 * Drawn 30 pixels apart in this order, so the order must match the InventoryManager tab
	 * indexes; tab 3 is refused for sale in handleInput.
	 */
	private String[] tabNames = new String[]{"装备", "材料", "药品", "其他", "宝物"};
	/**
	 * This field and the ones below cache the selected item's details; loadItemInfo writes them
	 * and paint reads them.
	 */
	private String description = "";
	private String itemName = "";
	private String typeText = "";
	private String jobText = "";
	private String attributeText = "";
	private String gradeText = "";
	private int requiredLevel;
	private int itemType;
	/**
	 * Holds 24 entries filled by parseStats; paint gives labels only to entries 0 to 11.
	 */
	private int[] statValues = null;
	private short[] descriptionLines = null;
	private boolean meetsLevel = false;
	private boolean meetsJob = false;

	/**
	 * close(2) also resets selectedIndex, then the tab and selection are reset explicitly before
	 * the layout is recomputed.
	 */
	public final void enter() {
		super.enter();
		super.close(2);
		this.selectedTab = 0;
		this.selectedIndex = -1;
		this.layout(7);
	}

	/**
	 * Splits the content area below the 31-pixel title and above the 25-pixel bottom margin: about
	 * half goes to the slot grid, 16 pixels to the tabs, and the rest to the info box.
	 */
	public final void layout(int aid) {
		super.layout(aid);
		int contentHeight = this.height - 31 - 25;
		int contentWidth = this.width - 24;
		int gridArea = (contentHeight - 2) * 50 / 100;
		// Slots step 22 pixels, and a leftover of 18 or more adds one more slot. For example, a
		// content height of 264 gives gridArea 131 and (111 / 22) = 5 rows with a leftover of 1,
		// so 5 rows.
		this.visibleRows = (gridArea - 16 - 4) / 22 + (gridArea - 16 - 4) % 22 / 18;
		// Same rule for columns: a width of 216 gives 9 full steps plus a leftover of 18, so 10
		// columns.
		this.columns = contentWidth / 22 + contentWidth % 22 / 18;
		this.panelWidth = 152;
		this.tabHeight = 16;
		this.gridWidth = this.columns * 22 - 4 + 4;
		this.gridHeight = this.visibleRows * 22 - 4 + 4;
		// The info box takes whatever height remains, so a taller grid shrinks it.
		int infoArea = contentHeight - 2 - this.tabHeight - this.gridHeight;
		int panelSpan = this.panelWidth > this.gridWidth ? this.panelWidth : this.gridWidth;
		// Centres the wider of the tab strip (152 pixels) and the grid horizontally in the window.
		this.tabX = this.left + (this.width - panelSpan >> 1);
		this.tabY = this.top + 31 + (contentHeight - this.tabHeight - this.gridHeight - 4 - 2 - infoArea >> 1);
		this.gridX = this.tabX;
		this.gridY = this.tabY + this.tabHeight + 4;
		this.infoWidth = this.panelWidth > this.gridWidth ? this.panelWidth : this.gridWidth;
		this.infoHeight = infoArea;
		this.infoX = this.gridX;
		this.infoY = this.gridY + this.gridHeight + 2;
	}

	public final void leave() {
		super.leave();
		// Cleared so that a later close(1) starts from the not-yet-closing state.
		this.closing = false;
	}

	public final void paint() {
		// When prepareFrame refuses the frame, nothing is drawn.
		if (!this.prepareFrame(16)) {
			return;
		}

		super.paint();

		for (int tab = 0; tab < 5; ++tab) {
			graphics.Graphics2.setColor(0);
			graphics.Graphics2.fillRect(this.tabX + tab * 30, this.tabY, 28, 16);
			graphics.Graphics2.setColor(14606287);
			graphics.Graphics2.drawRect(this.tabX + tab * 30, this.tabY, 28, 16);
			// The active tab is highlighted only while the screen is in state 2.
			if (this.selectedTab == tab && this.state == 2) {
				Game.textRenderer.setTextColor(6);
			} else {
				Game.textRenderer.setTextColor(0);
			}

			Game.textRenderer.drawString(graphics.Graphics2.font, this.tabNames[tab], this.tabX + tab * 30 + 1, this.tabY + 1, 20);
		}

		Game.textRenderer.setTextColor(0);
		BaseScreen.drawTitleBar(this.left + (this.width >> 1), this.top);
		Game.textRenderer.drawString(graphics.Graphics2.font, "卖", this.left + (this.width >> 1), this.top + 13, 3);
		// With selectedIndex -1 this gives row 0 and column -1. The column is used only once
		// selectedIndex >= 0, and row 0 keeps the scroll at the top.
		int row = this.selectedIndex / this.columns;
		int column = this.selectedIndex % this.columns;
		int count = InventoryManager.items[this.selectedTab].length;
		graphics.Graphics2.setColor(0);
		graphics.Graphics2.fillRect(this.infoX - 2, this.infoY - 2, this.infoWidth, this.infoHeight);
		graphics.Graphics2.setColor(7500402);
		graphics.Graphics2.drawRect(this.infoX - 2, this.infoY - 2, this.infoWidth, this.infoHeight);
		graphics.ItemEntry item;
		int itemId;
		// The info box is filled only when the selection points at a real item with a positive id;
		// otherwise it stays an empty frame.
		if (count > 0 && this.selectedIndex < count && this.selectedIndex >= 0 && (itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedIndex)).getValue(1)) > 0) {
			int jobX = this.infoX + this.infoWidth - 80;
			Game.textRenderer.drawString(graphics.Graphics2.font, this.itemName, this.infoX + (this.infoWidth >> 1), this.infoY, 17);
			// A grade of 0 or an unknown grade leaves gradeText empty, which is shown as "普通"
			// instead of a letter grade.
			if (this.gradeText.equals("")) {
				Game.textRenderer.drawString(graphics.Graphics2.font, "普通", this.infoX + this.infoWidth - 4, this.infoY, 24);
			} else {
				Game.textRenderer.drawString(graphics.Graphics2.font, this.gradeText + "级", this.infoX + this.infoWidth - 4, this.infoY, 24);
			}

			Game.textRenderer.setTextColor(6);
			Game.textRenderer.drawString(graphics.Graphics2.font, "等级：", this.infoX, this.infoY + 14, 20);
			Game.textRenderer.drawString(graphics.Graphics2.font, "职业：", jobX, this.infoY + 14, 20);
			this.typeText = WeaponItemSprite.getTypeName(this.itemType);
			Game.textRenderer.drawString(graphics.Graphics2.font, "类型：", this.infoX, this.infoY + 28, 20);
			Game.textRenderer.drawString(graphics.Graphics2.font, "属性：", jobX, this.infoY + 28, 20);
			// The level and job values use colour 8 when the player fails that requirement and
			// colour 0 otherwise.
			if (!this.meetsLevel) {
				Game.textRenderer.setTextColor(8);
			} else {
				Game.textRenderer.setTextColor(0);
			}

			Game.textRenderer.drawString(graphics.Graphics2.font, "" + this.requiredLevel, this.infoX + 35, this.infoY + 14, 20);
			if (!this.meetsJob) {
				Game.textRenderer.setTextColor(8);
			} else {
				Game.textRenderer.setTextColor(0);
			}

			Game.textRenderer.drawString(graphics.Graphics2.font, this.jobText, jobX + 35, this.infoY + 14, 20);
			Game.textRenderer.setTextColor(0);
			Game.textRenderer.drawString(graphics.Graphics2.font, this.typeText, this.infoX + 35, this.infoY + 28, 20);
			Game.textRenderer.drawString(graphics.Graphics2.font, this.attributeText, jobX + 35, this.infoY + 28, 20);
			graphics.Graphics2.setColor(16777215);
			graphics.Graphics2.fillRect(this.infoX - 2, this.infoY + 42, this.infoWidth, 1);
			int statCount = this.statValues.length;
			int shown = 0;
			String label = "";
			// Item types 1 to 4 show the wrapped description; every other type shows the list of
			// stats.
			if (this.itemType > 4 || this.itemType <= 0) {
				// Stats are laid out in two columns below the header lines.
				for (int stat = 0; stat < statCount; ++stat) {
					int value;
					if ((value = this.statValues[stat]) > 0) {
						int textX = this.infoX;
						if (shown % 2 != 0) {
							textX = jobX;
						}

						// Stats go two per row: shown 0 goes at infoX on infoY+43, shown 1 at jobX
						// on the same row, and shown 2 at infoY+57.
						int textY = this.infoY + 14 * (3 + shown / 2) + 1;
						switch (stat) {
							case 0:
								label = "力量";
								break;
							case 1:
								label = "敏捷";
								break;
							case 2:
								label = "体力";
								break;
							case 3:
								label = "幸运";
								break;
							case 4:
								label = "攻击";
								break;
							case 5:
								label = "防御";
								break;
							case 6:
								label = "闪避";
								break;
							case 7:
								label = "命中";
								break;
							case 8:
								label = "暴击";
								break;
							case 9:
								label = "韧性";
								break;
							case 10:
								label = "血量";
								break;
							case 11:
								label = "蓝量";
						}

						Game.textRenderer.setTextColor(0);
						if (!label.equals("")) {
							++shown;
							Game.textRenderer.drawString(graphics.Graphics2.font, label + "：", textX, textY, 20);
							textX += 33;
							// statCompare values of -1 and 1 set a colour and draw icon frame 91
							// or 90 beside the value; 0 draws the value plainly.
							if (stat < statCompare.length) {
								switch (statCompare[stat]) {
									case -1:
										Game.textRenderer.setTextColor(1);
										BaseScreen.iconSprite.drawFrame(graphics.Graphics2.font, 91, textX + 32, textY + 2, 0);
										break;
									case 0:
										Game.textRenderer.setTextColor(0);
										break;
									case 1:
										Game.textRenderer.setTextColor(2);
										BaseScreen.iconSprite.drawFrame(graphics.Graphics2.font, 90, textX + 32, textY + 2, 0);
								}
							}
						}

						// textX has moved 33 pixels right when a label was drawn, so the value
						// follows its label.
						Game.textRenderer.drawString(graphics.Graphics2.font, "" + value, textX, textY, 20);
					}
				}
			} else {
				int textY = this.infoY + 42 + 1;
				Game.textRenderer.setTextColor(0);
				if (this.description != "" && this.descriptionLines != null) {
					Game.textRenderer.drawWrapped(graphics.Graphics2.font, this.description, this.descriptionLines, this.infoX, textY, 0, -1, 20);
				}
			}
		}

		int rows = this.visibleRows;
		int columns = this.columns;
		int startX = this.gridX;
		int startY = this.gridY;

		for (int gridRow = 0; gridRow < rows; ++gridRow) {
			for (int gridColumn = 0; gridColumn < columns; ++gridColumn) {
				int cellX = startX + gridColumn * 22;
				int cellY = startY + gridRow * 22;
				BaseScreen.drawSlot(cellX, cellY);
				Game.textRenderer.setTextColor(0);
				// Scroll so that the selected row stays on the last visible row.
				int firstRow = row - rows + 1;
				if (firstRow < 0) {
					firstRow = 0;
				}

				int index = (gridRow + firstRow) * columns + gridColumn;
				// Cells beyond the tab's item count show "X"; cells whose entry id is not positive
				// stay blank.
				if (index < count) {
					graphics.ItemEntry entry;
					int entryId;
					if ((entryId = (entry = InventoryManager.getItem(this.selectedTab, index)).getValue(1)) > 0) {
						int amount = entry.getValue(2);
						BaseScreen.drawItemIcon(entryId, cellX + 2, cellY + 2);
						BaseScreen.drawNumber(cellX + 19, cellY + 11, amount, 5, 1);
						// Value 3 of an entry set to 1 marks it as equipped; handleInput refuses
						// to sell such entries.
						if (entry.getValue(3) == 1) {
							BaseScreen.drawEquippedMark(cellX, cellY);
						}
					}
				} else {
					Game.textRenderer.drawString(graphics.Graphics2.font, "X", cellX + 4, cellY + 2, 20);
				}
			}
		}

		if (this.selectedIndex >= 0) {
			graphics.Graphics2.setColor(16711680);
			int cursorX = startX + column * 22;
			int cursorY = startY + row * 22;
			// Matches the scrolling above: a row past the view keeps the cursor on the last
			// visible row.
			if (row >= rows) {
				cursorY = startY + (rows - 1) * 22;
			}

			BaseScreen.drawCursor(cursorX, cursorY);
		}

		int totalRows;
		// totalRows is count divided by columns, rounded up; the scroll bar appears only when the
		// rows do not all fit.
		if ((totalRows = count / columns + (count % columns != 0 ? 1 : 0)) > rows) {
			BaseScreen.drawScrollBar(this.left + this.width - 5 - 3, startY, 3, rows * 22 - 4, row, rows, totalRows);
		}
	}

	/**
	 * Mode 1 with a slot selected becomes mode 2, leaving the grid for the tab row; with no slot
	 * selected it marks the screen as closing. Either way the selection and any tip are cleared.
	 */
	public final void close(int mode) {
		if (mode == 1) {
			if (this.selectedIndex >= 0) {
				mode = 2;
			} else {
				this.closing = true;
			}
		}

		this.selectedIndex = -1;
		super.close(mode);
		Game.hideTip();
	}

	public final boolean handleInput(Message message) {
		int[] args = message.getArgs();
		switch (message.getType()) {
			case 2: {
				int keys = args[1];
				int count = InventoryManager.items[this.selectedTab].length;
				int columns = this.columns;
				// Raised to at least visibleRows, so the cursor can move over the empty cells that
				// fill the visible grid.
				int totalRows = count / this.columns + (count % this.columns != 0 ? 1 : 0);
				if (totalRows <= this.visibleRows) {
					totalRows = this.visibleRows;
				}

				if ((keys & 258) != 0) {
					// Up
					if (this.selectedIndex >= 0) {
						// Moving up from the first row undoes the step. For example, with 10
						// columns, index 3 becomes -7 and then 3 again.
						this.selectedIndex -= columns;
						if (this.selectedIndex < 0) {
							this.selectedIndex += columns;
						}

						this.showSellTip();
						this.loadItemInfo();
						this.applySelectedItem();
					}
				} else if ((keys & 16388) != 0) {
					// Down
					if (this.selectedIndex >= 0) {
						this.selectedIndex += columns;
						if (this.selectedIndex > columns * totalRows - 1) {
							this.selectedIndex -= columns;
						}

						this.showSellTip();
						this.loadItemInfo();
						this.applySelectedItem();
					}
				} else if ((keys & 1032) != 0) {
					// Left: previous slot, or previous tab while no slot is selected
					if (this.selectedIndex >= 0) {
						--this.selectedIndex;
						if (this.selectedIndex < 0) {
							this.selectedIndex = 0;
						}

						this.showSellTip();
						this.loadItemInfo();
						this.applySelectedItem();
					} else {
						// Adding 5 before the modulo keeps the result non-negative, so tab 0 wraps
						// to tab 4.
						this.selectedTab = (this.selectedTab - 1 + 5) % 5;
					}
				} else if ((keys & 4112) != 0) {
					// Right: next slot, or next tab while no slot is selected
					if (this.selectedIndex >= 0) {
						++this.selectedIndex;
						if (this.selectedIndex > columns * totalRows - 1) {
							this.selectedIndex = columns * totalRows - 1;
						}

						this.showSellTip();
						this.loadItemInfo();
						this.applySelectedItem();
					} else {
						this.selectedTab = (this.selectedTab + 1 + 5) % 5;
					}
				} else if ((keys & 264224) != 0) {
					// Confirm
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
						this.closing = false;
						this.showSellTip();
						this.loadItemInfo();
						this.applySelectedItem();
					} else if (this.selectedIndex < count) {
						graphics.ItemEntry item;
						int itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedIndex)).getValue(1);
						Game.hideTip();
						if (itemId > 0) {
							// Tab 3 is never sold; the message says quest items cannot be sold.
							if (this.selectedTab == 3) {
								String questNotice = "任务物品无法出售！";
								Game.setTip("任务物品无法出售！", 1000);
								Game.showTipCentered(graphics.Graphics2.getWidth() >> 1, graphics.Graphics2.getHeight() >> 1, 33);
							} else if (item.getValue(3) == 1) {
								String equippedNotice = "请先把该装备卸除！";
								Game.setTip("请先把该装备卸除！", 1000);
								Game.showTipCentered(graphics.Graphics2.getWidth() >> 1, graphics.Graphics2.getHeight() >> 1, 33);
							} else {
								short[] data;
								short nameId = (data = WeaponItemSprite.getItemData(itemId))[10];
								// The sell price is data[8] * 3. The same formula is repeated in
								// case 3 and in showSellTip, so all three must stay in step.
								int price = data[8] * 3;
								int owned = InventoryManager.getCount(this.selectedTab, this.selectedIndex);
								// 117 marks the answer of this sell dialog (see case 3).
								Game.openCountDialog("-卖出-", TextManager.getText(nameId), price, owned, 117, Game.activeWindow.windowId);
							}
						}
					}
				}
				break;
			}
			case 3: {
				int dialogId;
				if ((dialogId = args[0]) == 117) {
					int sold = args[1];
					graphics.ItemEntry item;
					// Relies on selectedTab and selectedIndex being unchanged since the dialog was
					// opened, because the sale is applied to that slot.
					int itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedIndex)).getValue(1);
					short[] data;
					int price = (data = WeaponItemSprite.getItemData(itemId))[8] * 3;
					// For example, data[8] = 10 gives a price of 30, and selling 4 gives 120 gold.
					int total = price * sold;
					InventoryManager.removeItem(this.selectedTab, sold, this.selectedIndex);
					TaskManager.updateItemProgress(itemId, sold, 2);
					Game.player.addGold(total);
					// Refreshed because the slot may now hold fewer items or none; showSellTip
					// hides the tip if the id is no longer positive.
					this.showSellTip();
					this.loadItemInfo();
					this.applySelectedItem();
				}
				break;
			}
			default:
				break;
		}

		// Every message is reported as handled, whatever its type.
		return true;
	}

	private void applySelectedItem() {
		// Hands the selected entry to the base class detail view; it is called after loadItemInfo
		// at every selection change.
		super.showItemDetail(InventoryManager.getItem(this.selectedTab, this.selectedIndex));
	}

	/**
	 * Reads the item's data row and fills the cached fields that paint shows. Nothing changes when
	 * the id is not positive, except that the description is cleared.
	 */
	private void loadItemInfo() {
		graphics.ItemEntry item;
		int itemId;
		if ((itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedIndex)).getValue(1)) > 0) {
			short[] data;
			short nameId = (data = WeaponItemSprite.getItemData(itemId))[10];
			short descriptionId = data[11];
			this.itemName = TextManager.getText(nameId);
			this.description = TextManager.getText(descriptionId);
			this.itemType = data[0];
			// Wrapped to infoWidth - 2, so the layout must already be computed before a selection
			// is made.
			this.descriptionLines = Game.textRenderer.wrapText(this.description, this.infoWidth - 2);
			this.requiredLevel = data[4];
			// Compared before the clamp below, so a stored level of 0 or less always passes and is
			// then shown as 1.
			if (Game.player.getLevel() >= this.requiredLevel) {
				this.meetsLevel = true;
			} else {
				this.meetsLevel = false;
			}

			short grade = data[12];
			switch (grade) {
				case 1:
					this.gradeText = "D";
					break;
				case 2:
					this.gradeText = "C";
					break;
				case 3:
					this.gradeText = "B";
					break;
				case 4:
					this.gradeText = "A";
					break;
				case 5:
					this.gradeText = "S";
					break;
				default:
					this.gradeText = "";
			}

			if (this.requiredLevel <= 0) {
				this.requiredLevel = 1;
			}

			String[] bonus;
			int attribute = 0;
			// A fresh 24-entry array on each call, so stats from the previous item never remain.
			this.statValues = new int[24];
			// data[14] selects the bonus entry. Its first string is parsed into statValues, and
			// its third must be an integer attribute index, or Integer.valueOf throws
			// NumberFormatException.
			if ((bonus = WeaponItemSprite.getBonusInfo(data[14])) != null) {
				SkillProgress progress;
				(progress = (SkillProgress) Game.player.getStats()).parseStats(this.statValues, bonus[0], null);
				attribute = Integer.valueOf(bonus[2]);
			}

			this.attributeText = WeaponItemSprite.getAttributeName(attribute);
			short jobMask = data[5];
			CharacterStats stats;
			int playerJob = (stats = Game.player.getStats()).totals[20];
			// The job matches when the player's job value shares any bit with the item's mask.
			if ((playerJob & jobMask) != 0) {
				this.meetsJob = true;
			} else {
				this.meetsJob = false;
			}

			String jobName;
			// Only these exact mask values have a job name; any other mask is shown as "任意".
			switch (jobMask) {
				case 0:
					jobName = "初心者";
					break;
				case 1:
					jobName = "战士";
					break;
				case 2:
					jobName = "法师";
					break;
				case 5:
					jobName = "怒战士";
					break;
				case 9:
					jobName = "狂战士";
					break;
				case 17:
					jobName = "冰魔剑士";
					break;
				case 33:
					jobName = "火魔勇士";
					break;
				case 65:
					jobName = "混沌骑士";
					break;
				case 129:
					jobName = "狂魔斗士";
					break;
				case 257:
					jobName = "狂战士";
					break;
				case 513:
					jobName = "魔战士";
					break;
				case 1026:
					jobName = "寒冰魔导";
					break;
				case 2050:
					jobName = "火焰魔导";
					break;
				default:
					jobName = "任意";
			}

			this.jobText = jobName;
		} else {
			this.description = "";
		}
	}

	private void showSellTip() {
		graphics.ItemEntry item;
		int itemId;
		if ((itemId = (item = InventoryManager.getItem(this.selectedTab, this.selectedIndex)).getValue(1)) > 0) {
			short[] data;
			int price = (data = WeaponItemSprite.getItemData(itemId))[8] * 3;
			String tip = "\\0出售价格：\\2" + price + "\\0";
			int columns = this.columns;
			int rows = this.visibleRows;
			int column = this.selectedIndex % columns;
			int row = this.selectedIndex / columns;
			// Half the grid size decides which side of the cell the tip opens on.
			int halfColumns = columns >> 1;
			int halfRows = rows >> 1;
			int offsetY = row * 22;
			// Same clamp as the cursor in paint, so the tip stays beside the cursor when the view
			// has scrolled.
			if (row >= this.visibleRows) {
				offsetY = (this.visibleRows - 1) * 22;
			}

			int cellX = this.gridX + this.selectedIndex % this.columns * 22;
			int cellY = this.gridY + offsetY;
			int anchor = 20;
			// Measured before getTextHeight is read, and that height is then passed on as the tip
			// height.
			Game.textRenderer.measureText(tip, null);
			int textHeight = graphics.ScreenUtil.getTextHeight();
			int tipX;
			int tipY;
			// The tip opens towards the centre of the grid.
			if (column < halfColumns) {
				tipX = cellX + 18 + 3 + 2;
				if (row < halfRows) {
					tipY = cellY + 9;
				} else {
					tipY = cellY - 9;
				}
			} else {
				tipX = cellX - 3;
				if (row < halfRows) {
					tipY = cellY + 9;
				} else {
					tipY = cellY - 9;
				}

				anchor = 24;
			}

			Game.setTip(tip, 2000);
			Game.showTipAt(tipX, tipY, textHeight + 2, -1, anchor);
		} else {
			Game.hideTip();
		}
	}
}
