/*
 * Shows the crafting list picked by the current menu cursor position. show() loads the recipe
 * table from ItemSynthesis, lays out an icon grid and a detail panel through enterTab, and caches
 * detail text for the selected recipe. accept() handles input: in grid mode the arrow keys move
 * selectedIndex and re-cache the details, and confirm switches to a compose view listing up to
 * four required materials, the gold cost and the success rate. In compose view a second confirm
 * raises a prompt, and a type-3 message with code 118 runs the synthesis. Cursor positions 5 to 8
 * mark a hidden shop, which changes the title and the prompt label.
 */
package com.dorverel.app;
import app.game.*;

public final class ShopCraftScene extends MainMenuScreen {
	/**
	 * True while the compose view (materials, cost, rate) replaces the item grid; draw, accept and
	 * setMoveFlag all branch on it.
	 */
	private boolean composing;

	private int m_materialCount;

	/**
	 * Recipe rows: [0] result item id, [1] gold cost, [2] success rate percent, then material
	 * id/count pairs at [3+2k] and [4+2k] for k = 0..3.
	 */
	private int[][] items;

	private int itemCount;

	/**
	 * Can move past the last item, up to gridCols * max(gridPageCount, gridRows) - 1, so every
	 * reader first checks it against itemCount or items.length.
	 */
	private int selectedIndex;

	private int[][] m_materialSlots = new int[4][];

	private String descText = "";

	private String nameText = "";

	private String typeText = "";

	private String levelText = "";

	private String attrText = "";

	private String gradeText = "";

	private int price;

	private int itemId;

	private int[] attrValues = null;

	/**
	 * Line-break table for descText, recomputed whenever the description is drawn or reloaded.
	 */
	private short[] textLayout = null;

	private static int[] hiddenShopTypes = new int[] { 5, 6, 7, 8 };

	private static boolean hiddenShop;

	/**
	 * Static, so setConfirmPending can set it from outside this screen; back clears it.
	 */
	private static boolean confirmPending;

	public final void enterTab(int tab) {
		super.enterTab(tab);
		// Content excludes a 31-pixel header and a 30-pixel footer; with height 240 the content is
		// 179 high.
		int contentHeight = this.height - 31 - 30;
		int contentWidth = this.width - 24;
		int listAreaHeight = contentHeight - 2;
		// the grid takes 40% of the content area, the rest goes to the info panel
		int gridArea = listAreaHeight * 40 / 100;
		// A cell is 22 pixels, and a leftover of 18 or more still fits one icon, so it counts as a
		// row. With gridArea 70: 70/22 = 3, 70%22 = 4, 4/18 = 0, giving 3 rows.
		gridRows = gridArea / 22 + gridArea % 22 / 18;
		gridCols = contentWidth / 22 + contentWidth % 22 / 18;
		// Item rows rounded up, used as the scroll total: 25 items in 10 columns gives 2 + 1 = 3.
		gridPageCount = itemCount / gridCols + (itemCount % gridCols != 0 ? 1 : 0);
		// The -4 and +4 cancel, so the width is exactly gridCols * 22.
		gridWidth = gridCols * 22 - 4 + 4;
		gridHeight = gridRows * 22 - 4 + 4;
		gridX = this.left + (this.width - gridWidth >> 1);
		int remaining = listAreaHeight - gridHeight;
		// Centres the grid vertically inside the part of the content left after the detail panel's
		// height.
		gridY = this.top + 31 + (contentHeight - gridHeight - 2 - remaining >> 1);
		listWidth = gridWidth;
		listHeight = remaining;
		detailX = gridX;
		// The detail panel sits 2 pixels below the grid and uses the remaining list height.
		detailY = gridY + gridHeight + 2;
		// Compose-view material area: content height minus the 16-, 20- and 12-pixel bands kept
		// for the name, rate and cost lines.
		int materialArea = this.height - 31 - 30 - 16 - 20 - 12;
		m_materialRows = materialArea / 22 + materialArea % 22 / 18;
		// Capped at 4 because a recipe row holds at most four material pairs.
		if (m_materialRows > 4) {
			m_materialRows = 4;
		}
		m_materialHeight = m_materialRows * 22 - 4 + 4;
		m_materialX = gridX;
		m_materialY = this.top + 31 + 16 + 12 + (materialArea - m_materialHeight >> 1);
	}

	/**
	 * When set, confirm in the compose view calls setMoveFlag(1) instead of raising the
	 * confirmation prompt.
	 */
	public static void setConfirmPending(boolean flag) {
		confirmPending = flag;
	}

	public final void show() {
		super.show();
		super.setMoveFlag(2);
		this.selectedIndex = 0;
		// The recipe table is chosen by the menu cursor position at the moment the screen opens.
		ItemSynthesis itemSynthesis = ItemSynthesis
				.forId(MainMenuScreen.cursorPos);
		hiddenShop = false;
		for (int i = 0, length = hiddenShopTypes.length; i < length; i++) {
			if (MainMenuScreen.cursorPos == hiddenShopTypes[i]) {
				hiddenShop = true;
				break;
			}
		}
		if (hiddenShop) {
			this.setTitle("隐藏商店");
		} else {
			this.setTitle("合成");
		}
		this.items = itemSynthesis.getTable();
		this.itemCount = this.items.length;
		// Layout must run before loadItemInfo, which wraps the description to listWidth - 2.
		this.enterTab(8);
		loadItemInfo();
		refreshSelection();
	}

	/**
	 * Also resets the static flags, so the next show starts in grid mode with no pending
	 * confirmation.
	 */
	public final void back() {
		super.back();

		this.visible = false;
		composing = false;
		confirmPending = false;
	}

	public final void draw() {
		super.draw();
		if (composing) {
			GameEngine.setDrawColor(0);
			GameEngine.fillScreenRect(this.left + 10 - 2, this.top
					+ 31 - 2, this.width - 20 + 4,
					this.height - 31 - 30 + 4);
			GameEngine.setDrawColor(0x727272);
			GameEngine.drawRect(this.left + 10 - 2,
					this.top + 31 - 2,
					this.width - 20 + 4, this.height
							- 31 - 30 + 4);
			GameContext.uiFont.setColorIndex(0);
			sendRelease(this.left + (this.width >> 1), this.top);
			GameContext.uiFont.drawString(GameEngine.currentGraphics, this.title,
					this.left + (this.width >> 1), this.top + 13,
					3);
			GameEngine.setDrawColor(0xFFFFFF);
			GameContext.uiFont.setColorIndex(0);
			// Nothing below the title is drawn when the selection points past the table.
			if (this.itemCount <= 0 || selectedIndex >= this.itemCount
					|| selectedIndex < 0) {
				return;
			}
			int[] entry = this.items[selectedIndex];
			int id = entry[0];
			if (id > 0) {
				int[] attrs = ItemSprite.getAttributes(id);
				String name = TextCache.getText(attrs[12]);
				GameContext.uiFont.drawString(GameEngine.currentGraphics, name,
						this.detailX + (this.listWidth >> 1),
						this.top + 31 + 2,
						17);

				int successRate = entry[2];
				String colorStr;
				// Colour code by rate band: 45 gives \1, 65 gives \4, 90 gives \3, and 100 or more
				// gives \2.
				if (successRate <= 49) {
					colorStr = "\\1";
				} else if (successRate >= 50 && successRate <= 79) {
					colorStr = "\\4";
				} else if (successRate >= 80 && successRate <= 99) {
					colorStr = "\\3";
				} else {
					colorStr = "\\2";
				}
				String rateStr = "\\0成功几率：" + colorStr + successRate + "\\0%";
				GameContext.uiFont.drawString(GameEngine.currentGraphics, rateStr,
								this.detailX + (this.listWidth >> 1), this.top
										+ 31 + 2 + 14,
								17);
			}
			// Scroll window that keeps m_materialIndex on the last visible row: with index 3 and 2
			// rows, firstIndex is 2, so slots 2 and 3 are shown.
			int firstIndex = this.m_materialIndex - this.m_materialRows + 1;
			firstIndex = firstIndex > 0 ? firstIndex : 0;
			for (int i = 0; i < this.m_materialRows; i++) {
				// Each material takes two ints, so slot k starts at entry[3 + 2k].
				int realIndex = (i + firstIndex) << 1;
				int materialId = entry[3 + realIndex];
				int materialCount = entry[4 + realIndex];
				int hasCount = ItemStorage.countItem(materialId);
				String materialName = TextCache
						.getText(ItemSprite.getAttributes(materialId)[12]);
				String countStr = "\\1" + hasCount + "\\0/\\2" + materialCount
						+ "\\0";
				// Once the held count reaches the required count, both numbers use the same colour
				// code.
				if (hasCount >= materialCount) {
					countStr = "\\2" + hasCount + "\\0/\\2" + materialCount
							+ "\\0";
				}
				MainMenuScreen.sendTap(m_materialX, m_materialY + i
						* 22);
				MainMenuScreen.loadItem(materialId, m_materialX + 2,
						m_materialY + i * 22 + 2);
				GameContext.uiFont.drawString(GameEngine.currentGraphics,
						materialName, m_materialX + 1 + 18 + 2,
						m_materialY + 3 + i * 22,
						20);
				GameContext.uiFont.drawString(GameEngine.currentGraphics,
						countStr, left + width - 20, m_materialY + 3 + i
								* 22,
						24);
			}
			int synCost = entry[1];
			// The cost line appears only for a positive cost, and its colour code switches when
			// the hero's gold is below the cost.
			if (synCost > 0) {
				String costColor = "\\2";
				if (GameContext.hero.getGold() < synCost) {
					costColor = "\\1";
				}
				String costStr = "需要金币：" + costColor + entry[1] + "\\0";
				GameContext.uiFont.drawString(GameEngine.currentGraphics, costStr, left
								+ (width >> 1), this.top + height
								- 30 - 20,
								17);
			}
			int materialRows = this.m_materialRows;
			int materialCountTotal = this.m_materialCount;
			// The scroll bar is drawn only when there are more material slots than visible rows.
			if (materialCountTotal > materialRows) {
				MainMenuScreen.drawProgressBar(left + width - 5 - 3,
						m_materialY, 3, materialRows * 22 - 4,
						m_materialIndex, materialRows, materialCountTotal);
			}
		} else {
			// Grid position of the selection; row may exceed the visible rows and is handled by
			// the scroll offset below.
			int row = selectedIndex / gridCols;
			int col = selectedIndex % gridCols;
			GameEngine.setDrawColor(0);
			GameContext.uiFont.setColorIndex(0);
			sendRelease(this.left + (this.width >> 1), this.top);
			GameContext.uiFont.drawString(GameEngine.currentGraphics, title,
					this.left + (width >> 1), this.top + 13,
					3);

			GameEngine.setDrawColor(0);
			GameEngine.fillScreenRect(detailX - 2, detailY - 2, listWidth,
					listHeight + 4);
			GameEngine.setDrawColor(0x727272);
			GameEngine.drawRect(detailX - 2, detailY - 2, listWidth,
					listHeight + 4);
			if (this.itemCount > 0 && selectedIndex < this.itemCount
					&& selectedIndex >= 0) {
				int[] entry = this.items[selectedIndex];
				int id = entry[0];
				if (id > 0) {
					// The second label column starts 90 pixels left of the panel's right edge.
					int attrColumnX = detailX + listWidth - 90;
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							nameText, detailX + (listWidth >> 1), detailY,
							17);
					// An empty grade (raw grade outside 1..5) shows the fixed fallback label;
					// otherwise the letter plus a suffix.
					if (gradeText.equals("")) {
						GameContext.uiFont.drawString(
								GameEngine.currentGraphics, "普通", detailX
										+ listWidth - 4, detailY,
								24);
					} else {
						GameContext.uiFont.drawString(GameEngine.currentGraphics,
								gradeText + "级", detailX + listWidth - 4,
								detailY, 24);
					}
					GameContext.uiFont.setColorIndex(6);
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							"等级：", detailX, detailY + 14,
							20);
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							"职业：", attrColumnX, detailY + 14,
							20);
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							"类型：", detailX, detailY + 28,
							20);
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							"属性：", attrColumnX, detailY + 28,
							20);
					// Colours come from flags cached by loadItemInfo, not from a fresh gold or
					// class check each frame.
					boolean enoughMoney = canAfford;
					if (!enoughMoney) {
						GameContext.uiFont.setColorIndex(8);
					} else {
						GameContext.uiFont.setColorIndex(0);
					}
					GameContext.uiFont.drawString(GameEngine.currentGraphics, ""
							+ price, detailX + 35, detailY + 14,
							20);
					boolean hasRequiredClass = hasAttr;
					if (!hasRequiredClass) {
						GameContext.uiFont.setColorIndex(8);
					} else {
						GameContext.uiFont.setColorIndex(0);
					}
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							levelText, attrColumnX + 35, detailY + 14,
							20);
					GameContext.uiFont.setColorIndex(0);
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							typeText, detailX + 35, detailY + 28,
							20);
					GameContext.uiFont.drawString(GameEngine.currentGraphics,
							attrText, attrColumnX + 35, detailY + 28,
							20);
					GameEngine.setDrawColor(0xFFFFFF);
					GameEngine.fillScreenRect(detailX - 2, detailY + 42,
							listWidth, 1);
					int attrStartY = detailY + 42 + 1;
					int attrCount = attrValues.length;
					int column = 0;
					String attrLabel = "";
					int diffIndex = 0;
					// itemId holds attributes[0]; values 1 to 4 show the wrapped description
					// instead of the stat list.
					if (itemId <= 4 && itemId > 0) {
						if (descText != null && textLayout != null
								&& descText != "") {
							GameContext.uiFont.setColorIndex(0);
							textLayout = GameContext.uiFont.computeLineBreaks(
									descText, listWidth - 2);
							GameContext.uiFont.drawLines(
									GameEngine.currentGraphics, descText,
									textLayout, detailX, attrStartY, 0, -1,
									20);
						}
					} else {
						// Only positive stats take a cell, filling two columns left then right,
						// three rows under the header lines.
						for (int i = 0; i < attrCount; i++) {
							int value = attrValues[i];
							if (value > 0) {
								int cellX = detailX;
								if (column % 2 != 0) {
									cellX = attrColumnX + 14;
								}
								// The third shown stat has column 2, so it sits in the left column
								// at detailY + 14 * 4 + 1 = detailY + 57.
								int cellY = detailY + 14 * (3 + column / 2) + 1;
								switch (i) {
								case 0:
									attrLabel = "力量";
									break;
								case 1:
									attrLabel = "敏捷";
									break;
								case 2:
									attrLabel = "体力";
									break;
								case 3:
									attrLabel = "幸运";
									break;
								case 4:
									attrLabel = "攻击";
									break;
								case 5:
									attrLabel = "防御";
									break;
								case 6:
									attrLabel = "闪避";
									break;
								case 7:
									attrLabel = "命中";
									break;
								case 8:
									attrLabel = "暴击";
									break;
								case 9:
									attrLabel = "韧性";
									break;
								case 10:
									attrLabel = "血量";
									break;
								case 11:
									attrLabel = "蓝量";
									break;
								}
								GameContext.uiFont.setColorIndex(0);
								if (!attrLabel.equals("")) {
									// column advances only when a label is drawn, so skipped zero
									// stats leave no gaps.
									column++;
									GameContext.uiFont.drawString(
											GameEngine.currentGraphics,
											attrLabel + "：", cellX, cellY,
											20);
									cellX += 33;
									// statDelta comes from the parent screen: -1 draws frame 91
									// with colour index 1, +1 draws frame 90 with colour index 2,
									// and 0 draws no frame.
									if (i < statDelta.length) {
										diffIndex = statDelta[i];
										switch (diffIndex) {
										case -1:
											GameContext.uiFont.setColorIndex(1);
											MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics,
															91, cellX + 32,
															cellY + 2, 0);
											break;
										case 0:
											GameContext.uiFont.setColorIndex(0);
											break;
										case 1:
											GameContext.uiFont.setColorIndex(2);
											MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics,
															90, cellX + 32,
															cellY + 2, 0);
											break;
										default:
											break;
										}
									}
									GameContext.uiFont.drawString(GameEngine.currentGraphics,
													"" + value, cellX, cellY,
													20);
								}
							}
						}
					}
				}
			}
			for (int i = 0; i < this.gridRows; i++) {
				for (int j = 0; j < gridCols; j++) {
					int cellX = gridX + j * 22;
					int cellY = gridY + i * 22;
					MainMenuScreen.sendTap(cellX, cellY);
					GameContext.uiFont.setColorIndex(0);
					// Scrolls the grid so the selected row is the last visible one: row 5 with 3
					// visible rows gives offset 3, drawing rows 3 to 5.
					int rowOffset = row - this.gridRows + 1;
					rowOffset = rowOffset < 0 ? 0 : rowOffset;
					int idx = (i + rowOffset) * gridCols + j;
					if (idx < this.itemCount) {
						MainMenuScreen.loadItem(this.items[idx][0], cellX
								+ 2, cellY + 2);
					}
				}
			}
			if (selectedIndex >= 0) {
				GameEngine.setDrawColor(0xFF0000);
				int selX = gridX + col * 22;
				int selY = gridY + row * 22;
				// Matches the scroll above by keeping the highlight on the bottom visible row.
				if (row >= this.gridRows) {
					selY = gridY + (this.gridRows - 1) * 22;
				}
				MainMenuScreen.sendHold(selX, selY);
			}
			if (this.gridPageCount > this.gridRows) {
				MainMenuScreen.drawProgressBar(left + width - 5 - 3, gridY, 3,
						gridRows * 22 - 4, row, this.gridRows,
						this.gridPageCount);
			}
		}
	}

	/**
	 * When moveFlag is 2, compose mode closes back to the grid (tab 8) with direction forced to 2;
	 * otherwise the screen is made visible.
	 */
	public final void setMoveFlag(int direction) {
		if (moveFlag == 2) {
			if (composing) {
				direction = 2;
				composing = false;
				MainMenuScreen.setTabIndex(8);
			} else {
				this.visible = true;
			}
		}
		super.setMoveFlag(direction);
	}

	public final boolean accept(MessageDispatcher message) {
		int[] value = message.getArgs();
		switch (message.getType()) {

		case 2: {
			int key = value[1];
			int columns = this.gridCols;
			// The selection can range over a full grid even when there are fewer item rows than
			// visible rows.
			int pageSize = gridPageCount > gridRows ? gridPageCount : gridRows;
			if ((key & 0x102) != 0) {
				if (!composing) {
					if (selectedIndex >= 0) {
						// Moves up one row; from the top row the subtraction is undone, so the
						// index stays put.
						selectedIndex -= columns;
						if (selectedIndex < 0) {
							selectedIndex += columns;
						}
					}
					refreshSelection();
					loadItemInfo();
				} else {
					if (m_materialIndex > 0) {
						--m_materialIndex;
					}
				}
			} else if ((key & 0x4004) != 0) {
				if (!composing) {
					if (selectedIndex >= 0) {
						selectedIndex += columns;
						// Moving down past the last allowed index undoes the move.
						if (selectedIndex > columns * pageSize - 1) {
							selectedIndex -= columns;
						}
					}
					refreshSelection();
					loadItemInfo();
				} else {
					if (m_materialIndex < m_materialCount - 1) {
						++m_materialIndex;
					}
				}
			} else if ((key & 0x408) != 0) {
				if (!composing) {
					if (selectedIndex >= 0) {
						--selectedIndex;
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
					}
					refreshSelection();
					loadItemInfo();
				}
			} else if ((key & 0x1010) != 0) {
				if (!composing) {
					if (selectedIndex >= 0) {
						++selectedIndex;
						if (selectedIndex > columns * pageSize - 1) {
							selectedIndex = columns * pageSize - 1;
						}
					}
					refreshSelection();
					loadItemInfo();
				}
			} else if ((key & 0x40820) != 0 && selectedIndex < this.itemCount) {
				if (composing) {
					// In compose view with confirmPending set, it skips the prompt and moves on
					// through setMoveFlag(1).
					if (confirmPending) {
						setMoveFlag(1);
						break;
					}
					GameContext.showToast(95,
							GameContext.menuLayer.id);
					if (hiddenShop) {
						GameContext.popupPanel.setLabel("确定兑换吗？");
					}
				} else {
					// Entering compose view snapshots the four material slots and restarts the
					// material scroll at the top.
					m_materialIndex = 0;
					int[] entry = this.items[this.selectedIndex];
					int count = 4;
					for (int i = 0; i < 4; i++) {
						int at = i << 1;
						int materialId = entry[3 + at];
						int materialCount = entry[4 + at];
						int hasCount = ItemStorage
								.countItem(materialId);
						// A slot with a negative id or count is treated as empty and not counted,
						// so two empty slots give m_materialCount 2.
						if (materialId < 0 || materialCount < 0) {
							count--;
						}
						// {materialId, materialCount, playerHasCount}
						m_materialSlots[i] = new int[] { materialId,
								materialCount, hasCount };
					}
					m_materialCount = count;
					int remainingHeight = height - 31
							- 30 - 16 - 20 - 12;
					m_materialRows = remainingHeight / 22
							+ remainingHeight % 22
							/ 18;
					// Unlike enterTab's cap of 4, rows are trimmed to the number of real
					// materials.
					if (m_materialRows > m_materialCount) {
						m_materialRows = m_materialCount;
					}
					m_materialHeight = m_materialRows * 22 - 4 + 4;
					// Overrides enterTab's material x with a 10-pixel indent.
					m_materialX = gridX + 10;
					m_materialY = top + 31 + 16 + 12
							+ (remainingHeight - m_materialHeight >> 1);
				}
				if (!composing) {
					composing = true;
				}
				if (composing) {
					MainMenuScreen.setTabIndex(9);
				} else {
					MainMenuScreen.setTabIndex(8);
				}
			}
			new StringBuffer().append("m_itemIndex = ").append(selectedIndex);
			break;
		}
		case 3: {
			int type = value[0];
			// Code 118 carries the synthesis request for the current selection.
			if (type == 118) {
				int[] entry = this.items[selectedIndex];
				int id = entry[0];
				new StringBuffer().append("合成物品 item:").append(id);
				// Refuses when the bag cannot take the result item's slots.
				if (ItemStorage.isBagFull(ItemStorage
								.getSlotsOf(id))) {
					GameContext.showMessage("背包已满！", 1000);
					GameContext
							.showPopupAtCenter(
									GameEngine.getScreenWidth() >> 1,
									GameEngine.getScreenHeight() >> 1,
									33);
					break;
				}
				if (!ItemSynthesis.isExcluded(id)) {
					boolean returnFlag = ItemSynthesis
							.synthesize(entry,
									hiddenShop);
					if (!returnFlag) {
					}
				} else {
					GameContext.showMessage("此物品还未开放！", 1000);
					GameContext
							.showPopupAtCenter(
									GameEngine.getScreenWidth() >> 1,
									GameEngine.getScreenHeight() >> 1,
									33);
				}
				// Reloads cached details because the gold and held counts may have changed.
				loadItemInfo();
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Passes a quantity-1 icon of the selected recipe's result to applyUpdate; an index past the
	 * table is ignored.
	 */
	private void refreshSelection() {
		if (selectedIndex > items.length - 1) {
			return;
		}
		int[] entry = this.items[selectedIndex];
		int id = entry[0];
		int quantity = 1;
		applyUpdate(ItemSprite.createItemIcon(id, quantity,
				null));
	}

	/**
	 * Caches the name, description, price, grade, stats, element, category and class text used by
	 * draw, and refreshes canAfford and hasAttr.
	 */
	private void loadItemInfo() {
		if (selectedIndex > items.length - 1) {
			return;
		}
		int[] entry = this.items[selectedIndex];
		int id = entry[0];
		if (id > 0) {
			int[] attributes = ItemSprite.getAttributes(id);
			nameText = TextCache.getText(attributes[12]);
			descText = TextCache.getText(attributes[13]);
			textLayout = GameContext.uiFont.computeLineBreaks(descText, listWidth - 2);
			price = attributes[4];
			if (GameContext.hero.getGold() >= price) {
				// Compared before the price is raised to at least 1 below.
				canAfford = true;
			} else {
				canAfford = false;
			}
			int grade = attributes[14];
			// Grades 1 to 5 map to letters D, C, B, A, S; any other value leaves the text empty.
			switch (grade) {
			case 1:
				gradeText = "D";
				break;
			case 2:
				gradeText = "C";
				break;
			case 3:
				gradeText = "B";
				break;
			case 4:
				gradeText = "A";
				break;
			case 5:
				gradeText = "S";
				break;
			default:
				gradeText = "";
			}
			if (price <= 0) {
				price = 1;
			}
			int attrType = 0;
			attrValues = new int[24];
			// int[] attrValues
			// {str,dex,vit,luck,attack,defense,dodge,hit,crit,tenacity,hp_max,mp_max,...}
			String[] attrStrings = ItemSprite.getItemAttrs(attributes[16]);
			// Stat values come from the first field of the item's attribute strings; the element
			// type comes from the third, and stays 0 when there are none.
			if (attrStrings != null) {
				QuestStatus stats = (QuestStatus) GameContext.hero.getStats();
				stats.applyBonusString(attrValues,
						attrStrings[0],
						null);
				attrType = Integer.valueOf(attrStrings[2]).intValue();
			}
			attrText = ItemSprite.getElementName(attrType);
			itemId = attributes[0];
			typeText = ItemSprite.getCategoryName(itemId);
			int requiredLevel = attributes[5];
			int heroLevel = GameContext.hero.getStats()
					.getTotalStats()[20];
			// The requirement is matched as a bit mask against the hero's total stat 20, so 33
			// matches a value with bit 1 or bit 32 set.
			if ((heroLevel & requiredLevel) != 0) {
				hasAttr = true;
			} else {
				hasAttr = false;
			}
			// 需要职业级别
			switch (requiredLevel) {
			case 0:
				levelText = "初心者";
				break;
			case 1:
				levelText = "战士";
				break;
			case 2:
				levelText = "法师";
				break;
			case 33:
				levelText = "火魔勇士";
				break;
			case 129:
				levelText = "狂魔斗士";
				break;
			case 257:
				levelText = "狂战士";
				break;
			case 1026:
				levelText = "寒冰魔导";
				break;
			case 2050:
				levelText = "火焰魔导";
				break;
			case 5:
				levelText = "怒战士";
				break;
			case 9:
				levelText = "狂战士";
				break;
			case 65:
				levelText = "混沌骑士";
				break;
			case 17:
				levelText = "冰魔剑士";
				break;
			case 513:
				levelText = "魔战士";
				break;
			default:
				levelText = "任意";
				break;
			}
		} else {
			// For an empty slot only the description is cleared; draw skips ids of 0 or below
			// anyway.
			descText = "";
		}
	}

	/**
	 * Set by loadItemInfo from the hero's gold against the raw price.
	 */
	private boolean canAfford = false;

	private int detailX;

	private int detailY;

	private int listWidth;

	private int listHeight;

	private int gridX;

	private int gridY;

	private int gridWidth;

	private int gridHeight;

	private int gridRows;

	private int gridCols;

	private int gridPageCount;

	private int m_materialX;

	private int m_materialY;

	private int m_materialHeight;

	private int m_materialRows;

	private int m_materialIndex;

	/**
	 * Set by loadItemInfo when the hero's total stat 20 shares a bit with the item's requirement.
	 */
	private boolean hasAttr = false;
}
