/*
 * Shows the combine recipes for the current menu id as a scrolling grid of result items, with a
 * detail panel for the selected item and a popup that lists its materials, bag counts, success
 * rate and gold. open() sets the title, loads the recipe rows and lays out the page, then fills
 * the cached detail strings that paint() draws. handleEvent() moves selectedIndex or popupScroll,
 * and every grid move reloads those caches through refreshSelection() and loadItemInfo(). Each
 * recipe row holds the result id at [0], gold at [1], rate at [2], then id/count pairs from [3].
 * The static hiddenShop and confirmPending flags are shared by every instance, and reset() clears
 * confirmPending.
 */
package com.dorverel.app;

public final class CombineMenu extends GamePage {

	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int listRows;
	private int listCols;
	/**
	 * Counts grid rows needed for all items, not screens; it is compared with listRows to decide
	 * scrolling and to bound cursor movement.
	 */
	private int listPages;
	private int popupX;
	private int popupY;
	private int popupHeight;
	/**
	 * Visible material rows in the popup, at most 4 from layout; opening the popup caps it at
	 * popupCount instead.
	 */
	private int popupRows;
	/**
	 * Index of the material row the popup cursor is on; paint scrolls so this row stays visible.
	 */
	private int popupScroll;
	private boolean popupOpen;
	private int popupCount;
	private int[][] items;
	private int itemCount;
	private int selectedIndex;
	/**
	 * Filled when the popup opens with {itemId, count, bag quantity} for each of the four material
	 * slots.
	 */
	private int[][] popupEntries = new int[4][];
	private String descText = "";
	private String nameText = "";
	private String categoryText = "";
	private String rankText = "";
	private String attrText = "";
	private String gradeText = "";
	/**
	 * Read from record slot 4, compared with the player's level for canAfford, then raised to at
	 * least 1 for display.
	 */
	private int cost;
	private int itemId;
	/**
	 * Holds 24 values filled by AttributeParser; paint walks every entry but has labels only for
	 * indices 0 to 11.
	 */
	private int[] statValues = null;
	private short[] descBitmap = null;
	/**
	 * Menu ids for which open() sets hiddenShop, changing the title, the confirm prompt and the
	 * flag passed to tryCombine.
	 */
	private static int[] shopTypes = { 5, 6, 7, 8 };
	private static boolean hiddenShop;
	private static boolean confirmPending;
	private boolean canAfford = false;
	private boolean matchesClass = false;

	/**
	 * Sizes the grid, detail panel and popup from the page box, so it must run after itemCount is
	 * known.
	 */
	public final void layoutPanels(int screenW) {
		super.layoutPanels(screenW);
		// Usable height once the 31-px header and 30-px footer are removed.
		int allH = super.height - 31 - 30;
		int tabH = (super.width - 24);
		// The grid gets 40% of the usable height; the detail panel gets what is left.
		int listAreaH = (allH - 2) * 40 / 100;
		// Cells are 22 px; a remainder of at least 18 px fits one more cell because the last cell
		// needs no 4-px gap, e.g. 106 gives 4 + 18/18 = 5 rows while 100 gives 4.
		this.listRows = listAreaH / 22 + listAreaH % 22 / 18;
		this.listCols = tabH / 22 + tabH % 22 / 18;
		// Rounds up, e.g. 10 items in 4 columns gives 2 + 1 = 3 rows.
		this.listPages = this.itemCount / this.listCols + ((this.itemCount % this.listCols != 0) ? 1 : 0);
		this.listWidth = this.listCols * 22 - 4 + 4;
		this.listHeight = this.listRows * 22 - 4 + 4;
		this.listX = super.left + (super.width - this.listWidth >> 1);
		int descH = allH - 2 - this.listHeight;
		// The centring term is zero because descH takes all remaining height, so the grid starts
		// right under the header.
		this.listY = super.top + 31 + (allH - this.listHeight - 2 - descH >> 1);
		this.panelWidth = this.listWidth;
		this.panelHeight = descH;
		this.panelX = this.listX;
		this.panelY = this.listY + this.listHeight + 2;
		// Also removes room for the name and success-rate lines drawn above the materials and the
		// gold line below them.
		int popupAreaH = super.height - 31 - 30 - 16 - 20 - 12;
		this.popupRows = popupAreaH / 22 + popupAreaH % 22 / 18;
		// A recipe has four material pairs, so more rows would never be filled.
		if (this.popupRows > 4) {
			this.popupRows = 4;
		}
		this.popupHeight = this.popupRows * 22 - 4 + 4;
		this.popupX = this.listX;
		this.popupY = super.top + 31 + 16 + 12 + (popupAreaH - this.popupHeight >> 1);
	}

	public static void markConfirmed(boolean flag) {
		// Ignores the argument; while set, a confirm inside the popup calls setMode(1) instead of
		// the prompt, until reset() clears it.
		CombineMenu.confirmPending = true;
	}

	public final void open() {
		super.open();
		super.setMode(2);
		this.selectedIndex = 0;
		CombineMenu menu = this;
		RecipeTable recipes = RecipeTable.forMenu(GamePage.menuId);
		// Static, so it must be recomputed on every open or a previous shop's value would persist.
		CombineMenu.hiddenShop = false;
		int arrayLen = CombineMenu.shopTypes.length;
		for (int shopIdx = 0; shopIdx < arrayLen; shopIdx++) {
			if (GamePage.menuId == CombineMenu.shopTypes[shopIdx]) {
				CombineMenu.hiddenShop = true;
				break;
			}
		}
		if (CombineMenu.hiddenShop) {
			menu.setTitle("隐藏商店");
		} else {
			menu.setTitle("合成");
		}
		menu.items = recipes.getRecipes();
		menu.itemCount = menu.items.length;
		// Layout runs after itemCount is set because listPages depends on it, and before
		// loadItemInfo because text wrapping uses panelWidth.
		this.layoutPanels(8);
		this.loadItemInfo();
		this.refreshSelection();
	}

	public final void reset() {
		super.reset();
		repaintPending = false;
		this.popupOpen = false;
		CombineMenu.confirmPending = false;
	}

	public final void paint() {
		super.paint();
		// Draws either the grid with the detail panel or, when the popup is open, a full-page
		// material list.
		if (!this.popupOpen) {
			int curRow = this.selectedIndex / this.listCols;
			int curCol = this.selectedIndex % this.listCols;
			Display.instance.SetColor(0);
			GameCore.textRenderer.isControl(0);
			GamePage.drawTitle(super.left + (super.width >> 1), super.top);
			GameCore.textRenderer.drawText(Display.instance.canvas, super.title, super.left + (super.width >> 1), super.top + 13, 3);
			Display.instance.SetColor(0);
			Display.instance.FillRectangle(this.panelX - 2, this.panelY - 2, this.panelWidth, this.panelHeight + 4);
			Display.instance.SetColor(7500402);
			Display.instance.DrawRectangle(this.panelX - 2, this.panelY - 2, this.panelWidth, this.panelHeight + 4);
			if (this.itemCount > 0 && this.selectedIndex < this.itemCount && this.selectedIndex >= 0) {
				int[] recipe;
				int itemId;
				// A non-positive result id leaves the detail panel empty.
				if ((itemId = (recipe = this.items[this.selectedIndex])[0]) > 0) {
					// Left edge of the right-hand column of labels, 110 px in from the panel's
					// right edge.
					int px3 = this.panelX + this.panelWidth - 110;
					GameCore.textRenderer.drawText(Display.instance.canvas, this.nameText, this.panelX + (this.panelWidth >> 1), this.panelY, 17);
					// An empty grade, from a record grade outside 1 to 5, shows a fixed fallback
					// label instead of a letter.
					if (this.gradeText.equals("")) {
						GameCore.textRenderer.drawText(Display.instance.canvas, "普通", this.panelX + this.panelWidth - 4, this.panelY, 24);
					} else {
						GameCore.textRenderer.drawText(Display.instance.canvas, this.gradeText + "级", this.panelX + this.panelWidth - 4, this.panelY, 24);
					}
					GameCore.textRenderer.isControl(6);
					GameCore.textRenderer.drawText(Display.instance.canvas, "等级：", this.panelX, this.panelY + 16, 20);
					GameCore.textRenderer.drawText(Display.instance.canvas, "职业：", px3, this.panelY + 16, 20);
					GameCore.textRenderer.drawText(Display.instance.canvas, "类型：", this.panelX, this.panelY + 32, 20);
					GameCore.textRenderer.drawText(Display.instance.canvas, "属性：", px3, this.panelY + 32, 20);
					// The cost number is drawn in a second colour when the player's level is below
					// it.
					if (!this.canAfford) {
						GameCore.textRenderer.isControl(8);
					} else {
						GameCore.textRenderer.isControl(0);
					}
					GameCore.textRenderer.drawText(Display.instance.canvas, "" + this.cost, this.panelX + 45, this.panelY + 16, 20);
					if (!this.matchesClass) {
						GameCore.textRenderer.isControl(8);
					} else {
						GameCore.textRenderer.isControl(0);
					}
					GameCore.textRenderer.drawText(Display.instance.canvas, this.rankText, px3 + 45, this.panelY + 16, 20);
					GameCore.textRenderer.isControl(0);
					GameCore.textRenderer.drawText(Display.instance.canvas, this.categoryText, this.panelX + 45, this.panelY + 32, 20);
					GameCore.textRenderer.drawText(Display.instance.canvas, this.attrText, px3 + 45, this.panelY + 32, 20);
					Display.instance.SetColor(16777215);
					Display.instance.FillRectangle(this.panelX - 2, this.panelY + 48, this.panelWidth, 1);
					int attrLen = this.statValues.length;
					int numLines = 0;
					String statName = "";
					int statY = 0;
					// Uses the record's own id from loadItemInfo, not the recipe id; ids 1 to 4
					// show the wrapped description instead of stats.
					if (this.itemId <= 4 && this.itemId > 0) {
						statY = this.panelY + 48 + 1;
						if (this.descText != null && this.descBitmap != null && this.descText != "") {
							GameCore.textRenderer.isControl(0);
							this.descBitmap = GameCore.textRenderer.wrap(this.descText, this.panelWidth - 2);
							GameCore.textRenderer.drawWrapped(Display.instance.canvas, this.descText, this.descBitmap, this.panelX, statY, 0, -1, 20);
						}
					} else {
						// Only positive stats are drawn, two per line, alternating left and right
						// columns; numLines 0 draws at panelY+49 on the left, 1 at the same y on
						// the right, 2 at panelY+65 on the left.
						int statIdx = 0;
						while (statIdx < attrLen) {
							int statVal;
							if ((statVal = this.statValues[statIdx]) > 0) {
								int px_field = this.panelX;
								if (numLines % 2 != 0) {
									px_field = px3 + 14;
								}
								statY = this.panelY + 16 * (3 + numLines / 2) + 1;
								switch (statIdx) {
									case 0: {
										statName = "力量";
										break;
									}
									case 1: {
										statName = "敏捷";
										break;
									}
									case 2: {
										statName = "体力";
										break;
									}
									case 3: {
										statName = "幸运";
										break;
									}
									case 4: {
										statName = "攻击";
										break;
									}
									case 5: {
										statName = "防御";
										break;
									}
									case 6: {
										statName = "闪避";
										break;
									}
									case 7: {
										statName = "命中";
										break;
									}
									case 8: {
										statName = "暴击";
										break;
									}
									case 9: {
										statName = "韧性";
										break;
									}
									case 10: {
										statName = "血量";
										break;
									}
									case 11: {
										statName = "蓝量";
										break;
									}
								}
								GameCore.textRenderer.isControl(0);
								if (!statName.equals("")) {
									++numLines;
									GameCore.textRenderer.drawText(Display.instance.canvas, statName + "：", px_field, statY, 20);
									px_field += 43;
									// slotFlags comes from the base page; -1 and 1 choose a colour
									// and draw an icon 32 px right of the value, 0 draws plain
									// text.
									if (statIdx < slotFlags.length) {
										switch (slotFlags[statIdx]) {
											case -1: {
												GameCore.textRenderer.isControl(1);
												GamePage.imageDrawer.drawIcon(Display.instance.canvas, 91, px_field + 32, statY + 2, 0);
												break;
											}
											case 0: {
												GameCore.textRenderer.isControl(0);
												break;
											}
											case 1: {
												GameCore.textRenderer.isControl(2);
												GamePage.imageDrawer.drawIcon(Display.instance.canvas, 90, px_field + 32, statY + 2, 0);
												break;
											}
										}
									}
									GameCore.textRenderer.drawText(Display.instance.canvas, statVal + "", px_field, statY, 20);
								}
							}
							++statIdx;
						}
					}
				}
			}
			int lr = 0;
			while (lr < this.listRows) {
				int lc = 0;
				while (lc < this.listCols) {
					int slotX = this.listX + lc * 22;
					int slotY = this.listY + lr * 22;
					GamePage.drawSlot(slotX, slotY);
					GameCore.textRenderer.isControl(0);
					int pageStart;
					// Scrolls so the selected row stays in the last visible row, e.g. 4 visible
					// rows and curRow 6 give pageStart 3, showing rows 3 to 6.
					if ((pageStart = curRow - this.listRows + 1) < 0) {
						pageStart = 0;
					}
					int slotIdx2;
					// Slots past the last item are drawn empty.
					if ((slotIdx2 = (lr + pageStart) * this.listCols + lc) < this.itemCount) {
						GamePage.drawItemIcon(this.items[slotIdx2][0], slotX + 2, slotY + 2);
					}
					++lc;
				}
				++lr;
			}
			if (this.selectedIndex >= 0) {
				Display.instance.SetColor(16711680);
				int selX = this.listX + curCol * 22;
				int selY = this.listY + curRow * 22;
				// When scrolled, the selected row is always the bottom visible one, so the
				// selector is clamped there.
				if (curRow >= this.listRows) {
					selY = this.listY + (this.listRows - 1) * 22;
				}
				GamePage.drawSelector(selX, selY);
			}
			int visibleRows = this.listRows;
			int pageCount;
			if ((pageCount = this.listPages) > visibleRows) {
				GamePage.drawScrollBar(super.left + super.width - 5 - 3, this.listY, 3, visibleRows * 22 - 4, curRow, visibleRows, pageCount);
			}
		} else {
			Display.instance.SetColor(0);
			Display.instance.FillRectangle(super.left + 10 - 2, super.top + 31 - 2, super.width - 20 + 4, super.height - 31 - 30 + 4);
			Display.instance.SetColor(7500402);
			Display.instance.DrawRectangle(super.left + 10 - 2, super.top + 31 - 2, super.width - 20 + 4, super.height - 31 - 30 + 4);
			GameCore.textRenderer.isControl(0);
			GamePage.drawTitle(super.left + (super.width >> 1), super.top);
			GameCore.textRenderer.drawText(Display.instance.canvas, super.title, super.left + (super.width >> 1), super.top + 13, 3);
			Display.instance.SetColor(16777215);
			GameCore.textRenderer.isControl(0);
			if (this.itemCount > 0 && this.selectedIndex < this.itemCount && this.selectedIndex >= 0) {
				int[] recipe2 = this.items[this.selectedIndex];
				int itemId2;
				if ((itemId2 = recipe2[0]) > 0) {
					// Record slot 12 is the same name string id loadItemInfo uses.
					int itemName = ItemData.getRecord(itemId2)[12];
					GameCore.textRenderer.drawText(Display.instance.canvas, StringTable.lookup(itemName), this.panelX + (this.panelWidth >> 1), super.top + 31 + 2, 17);
					int colorTag;
					String rateColor;
					// The rate picks one of four colour escapes: up to 49, 50 to 79, 80 to 99, and
					// 100 or more.
					if ((colorTag = recipe2[2]) <= 49) {
						rateColor = "\\1";
					} else if (colorTag >= 50 && colorTag <= 79) {
						rateColor = "\\4";
					} else if (colorTag >= 80 && colorTag <= 99) {
						rateColor = "\\3";
					} else {
						rateColor = "\\2";
					}
					GameCore.textRenderer.drawText(Display.instance.canvas, "\\0成功几率：" + rateColor + colorTag + "\\0%", this.panelX + (this.panelWidth >> 1), super.top + 31 + 2 + 14, 17);
				}
				int scrollTop = this.popupRows;
				// Same scrolling rule as the grid, e.g. 2 rows and popupScroll 3 start at entry 2.
				int scrollStart = this.popupScroll - scrollTop + 1 > 0 ? this.popupScroll - scrollTop + 1 : 0;
				int ei = 0;
				while (ei < scrollTop) {
					// Shift binds after addition, so entry k reads its id at recipe[2k+3] and its
					// count at recipe[2k+4].
					int ei2 = ei + scrollStart << 1;
					int itemId_ = recipe2[ei2 + 3];
					int itemCount_ = recipe2[ei2 + 4];
					int quantity = ItemBag.countOf(itemId_);
					int itemName_ = ItemData.getRecord(itemId_)[12];
					String itemName2 = StringTable.lookup(itemName_);
					// The bag count switches colour once it reaches the required count.
					String itemStr2 = "\\1" + quantity + "\\0/\\2" + itemCount_ + "\\0";
					if (quantity >= itemCount_) {
						itemStr2 = "\\2" + quantity + "\\0/\\2" + itemCount_ + "\\0";
					}
					GamePage.drawSlot(this.popupX, this.popupY + ei * 22);
					GamePage.drawItemIcon(itemId_, this.popupX + 2, this.popupY + ei * 22 + 2);
					GameCore.textRenderer.drawText(Display.instance.canvas, itemName2, this.popupX + 1 + 18 + 2, this.popupY + 3 + ei * 22, 20);
					GameCore.textRenderer.drawText(Display.instance.canvas, itemStr2, super.left + super.width - 20, this.popupY + 3 + ei * 22, 24);
					++ei;
				}
				int requiredGold;
				// The gold line is drawn only for a positive price, coloured by whether the player
				// has enough gold.
				if ((requiredGold = recipe2[1]) > 0) {
					String goldColor = "\\2";
					if (GameCore.player.getGold() < requiredGold) {
						goldColor = "\\1";
					}
					String displayVal = "需要金币：" + goldColor + recipe2[1] + "\\0";
					GameCore.textRenderer.drawText(Display.instance.canvas, displayVal, super.left + (super.width >> 1), super.top + super.height - 30 - 20, 17);
				}
				int visibleRows = this.popupRows;
				int entryTotal;
				if ((entryTotal = this.popupCount) > visibleRows) {
					GamePage.drawScrollBar(super.left + super.width - 5 - 3, this.popupY, 3, visibleRows * 22 - 4, this.popupScroll, visibleRows, entryTotal);
				}
			}
		}
		// Paint consumes the redraw request set by handleEvent.
		GameCore.needsRedraw = false;
	}

	public final void setMode(int mode) {
		// While state is 2, a mode change with the popup open only closes the popup and keeps mode
		// 2; otherwise it flags a repaint and passes through.
		if (state == 2) {
			if (this.popupOpen) {
				mode = 2;
				this.popupOpen = false;
				GamePage.setCursorMode(8);
			} else {
				repaintPending = true;
			}
		}
		super.setMode(mode);
	}

	/**
	 * Always returns true; type 3 events try a combine, type 2 events move or confirm.
	 */
	public final boolean handleEvent(InputEvent event) {
		boolean result = true;
		int[] data = event.getData();
		switch (event.getType()) {
			case 3: {
				GameCore.needsRedraw = true;
				int keyCode;
				// Key 118 combines the selected recipe when the index names a real recipe.
				if ((keyCode = data[0]) == 118 && this.selectedIndex < this.itemCount) {
					int[] recipe;
					int itemId = (recipe = this.items[this.selectedIndex])[0];
					// A full bag stops here, before the lock check, and skips the panel reload.
					if (ItemBag.isFull(ItemBag.keyOf(itemId))) {
						GameCore.showToast("背包已满！", 1000);
						GameCore.showHintAt(Display.instance.getWidth() >> 1, Display.instance.getHeight() >> 1, 33);
						break;
					}
					if (!RecipeTable.isLocked(itemId)) {
						// tryCombine receives the whole recipe row and the shared hidden-shop
						// flag.
						if (!RecipeTable.tryCombine(recipe, CombineMenu.hiddenShop)) {
							// cannot combine
						}
					} else {
						GameCore.showToast("此物品还未开放！", 1000);
						GameCore.showHintAt(Display.instance.getWidth() >> 1, Display.instance.getHeight() >> 1, 33);
					}
					// Reloads the panel so it reflects the player's state after the attempt.
					this.loadItemInfo();
				}
				break;
			}
			case 2: {
				GameCore.needsRedraw = true;
				// Direction and confirm are bit flags in data[1]; the first matching group wins.
				int cmd = data[1];
				int cols = this.listCols;
				// The larger of needed and visible rows bounds down and right moves, so the cursor
				// can reach empty slots past itemCount; refreshSelection and loadItemInfo then
				// return without changing anything.
				int effectiveCount = this.listPages > this.listRows ? this.listPages : this.listRows;
				if ((cmd & 258) != 0) {
					// up
					if (this.popupOpen) {
						if (this.popupScroll > 0) {
							--this.popupScroll;
						}
					} else {
						// Moves up one row; if that goes negative the step is undone, so the top
						// row stays put.
						if (this.selectedIndex >= 0 && (this.selectedIndex -= cols) < 0) {
							this.selectedIndex += cols;
						}
						this.refreshSelection();
						this.loadItemInfo();
					}
				} else if ((cmd & 16388) != 0) {
					// down
					if (this.popupOpen) {
						if (this.popupScroll < this.popupCount - 1) {
							++this.popupScroll;
						}
					} else {
						// Moves down one row and undoes it if it passes the last slot of the
						// bounded grid.
						if (this.selectedIndex >= 0 && (this.selectedIndex += cols) > cols * effectiveCount - 1) {
							this.selectedIndex -= cols;
						}
						this.refreshSelection();
						this.loadItemInfo();
					}
				} else if ((cmd & 1032) != 0) {
					// left
					if (!this.popupOpen) {
						// Left and right step through the flat index, so they wrap across row
						// ends.
						if (this.selectedIndex >= 0 && --this.selectedIndex < 0) {
							this.selectedIndex = 0;
						}
						this.refreshSelection();
						this.loadItemInfo();
					}
				} else if ((cmd & 4112) != 0) {
					// right
					if (!this.popupOpen) {
						if (this.selectedIndex >= 0 && ++this.selectedIndex > cols * effectiveCount - 1) {
							this.selectedIndex = cols * effectiveCount - 1;
						}
						this.refreshSelection();
						this.loadItemInfo();
					}
				} else if ((cmd & 264224) != 0) {
					// confirm: open the material popup, or act on it when already open
					if (this.selectedIndex < this.itemCount) {
						if (this.popupOpen) {
							// With confirmPending set, setMode(1) closes the popup through the
							// override above.
							if (CombineMenu.confirmPending) {
								this.setMode(1);
								break;
							}
							GameCore.playSound(95, GameCore.cursor.frameIndex);
							if (CombineMenu.hiddenShop) {
								GameCore.dialog.showMessage("确定兑换吗？");
							}
						} else {
							// Opening the popup: scroll to the top and count slots whose id and
							// count are both non-negative.
							this.popupScroll = 0;
							CombineMenu menu = this;
							int[] recipe =
								menu.items[menu.selectedIndex];
							int entryCount = 4;
							int ri = 0;
							while (ri < 4) {
								int slotIdx = ri << 1;
								int itemId = recipe[slotIdx + 3];
								int itemCount = recipe[slotIdx + 4];
								int bagQuantity = ItemBag.countOf(itemId);
								if (itemId < 0 || itemCount < 0) {
									--entryCount;
								}
								menu.popupEntries[ri] = new int[] { itemId, itemCount, bagQuantity };
								++ri;
							}
							menu.popupCount = entryCount;
							// Recomputes the popup rows and caps them at the real material count,
							// replacing the layout value.
							int popupHeightAvailable = menu.height - 31 - 30 - 16 - 20 - 12;
							menu.popupRows = popupHeightAvailable / 22 + popupHeightAvailable % 22 / 18;
							if (menu.popupRows > menu.popupCount) {
								menu.popupRows = menu.popupCount;
							}
							menu.popupHeight = menu.popupRows * 22 - 4 + 4;
							// The popup list is indented 10 px from the grid.
							menu.popupX = menu.listX + 10;
							menu.popupY = menu.top + 31 + 16 + 12 + (popupHeightAvailable - menu.popupHeight >> 1);
						}
						// Both branches leave the popup open, so cursor mode 9 is set.
						if (!this.popupOpen) {
							this.popupOpen = true;
						}
						if (this.popupOpen) {
							GamePage.setCursorMode(9);
						} else {
							GamePage.setCursorMode(8);
						}
					}
				}
				break;
			}
		}
		return result;
	}

	private void refreshSelection() {
		// Indexes past the last recipe, reachable by down and right moves, are ignored.
		if (this.selectedIndex > this.items.length - 1) {
			return;
		}
		int[] recipe;
		int itemId = (recipe = this.items[this.selectedIndex])[0];
		// Loads the base page with the record that ItemData.findRecord returns for the result id.
		super.loadRecord(ItemData.findRecord(itemId, 1, null));
	}

	private void loadItemInfo() {
		if (this.selectedIndex > this.items.length - 1) {
			return;
		}
		int[] recipe;
		int itemId;
		// A non-positive result id clears only descText; the other cached fields keep their
		// previous values.
		if ((itemId = (recipe = this.items[this.selectedIndex])[0]) > 0) {
			int[] data = ItemData.getRecord(itemId);
			this.nameText = StringTable.lookup(data[12]);
			this.descText = StringTable.lookup(data[13]);
			this.descBitmap = GameCore.textRenderer.wrap(this.descText, this.panelWidth - 2);
			this.cost = data[4];
			// Compares the player's level, not gold, with record slot 4.
			if (GameCore.player.getLevel() >= this.cost) {
				this.canAfford = true;
			} else {
				this.canAfford = false;
			}
			switch (data[14]) {
				case 1: {
					this.gradeText = "D";
					break;
				}
				case 2: {
					this.gradeText = "C";
					break;
				}
				case 3: {
					this.gradeText = "B";
					break;
				}
				case 4: {
					this.gradeText = "A";
					break;
				}
				case 5: {
					this.gradeText = "S";
					break;
				}
				default: {
					this.gradeText = "";
					break;
				}
			}
			// Applied after the level check, so a record value of 0 passes the check as 0 but
			// displays as 1.
			if (this.cost <= 0) {
				this.cost = 1;
			}
			String[] skills = null;
			int skillIdx = 0;
			// A fresh zeroed array each time, so an item without skills shows no stats.
			this.statValues = new int[24];
			if ((skills = ItemData.getSkills(data[16])) != null) {
				AttributeParser parser = (AttributeParser) GameCore.player.getAttributes();
				// skills[0] fills the stat array and skills[2] is parsed as the skill index for
				// the attribute name; without skills the index stays 0.
				parser.parse(this.statValues, skills[0], null);
				skillIdx = Integer.valueOf(skills[2]);
			}
			this.attrText = ItemData.getSkillName(skillIdx);
			this.itemId = data[0];
			this.categoryText = ItemData.getTypeName(this.itemId);
			int classReq = data[5];
			// Slot 20 of the player's stats is matched bitwise, e.g. requirement 5 and player
			// value 1 share bit 1 and match, while requirement 0 never matches.
			int playerClass = GameCore.player.getAttributes().getStatArray()[20];
			this.matchesClass = false;
			if ((playerClass & classReq) != 0) {
				this.matchesClass = true;
			}
			// Requirements not listed here get a fallback label.
			switch (classReq) {
				case 0: {
					this.rankText = "初心者";
					break;
				}
				case 1: {
					this.rankText = "战士";
					break;
				}
				case 2: {
					this.rankText = "法师";
					break;
				}
				case 5: {
					this.rankText = "怒战士";
					break;
				}
				case 9: {
					this.rankText = "狂战士";
					break;
				}
				case 17: {
					this.rankText = "冰魔剑士";
					break;
				}
				case 33: {
					this.rankText = "火魔勇士";
					break;
				}
				case 65: {
					this.rankText = "混沌骑士";
					break;
				}
				case 129: {
					this.rankText = "狂魔斗士";
					break;
				}
				case 257: {
					this.rankText = "狂战士";
					break;
				}
				case 513: {
					this.rankText = "魔战士";
					break;
				}
				case 1026: {
					this.rankText = "寒冰魔导";
					break;
				}
				case 2050: {
					this.rankText = "火焰魔导";
					break;
				}
				default: {
					this.rankText = "任意";
					break;
				}
			}
		} else {
			this.descText = "";
		}
	}
}
