/*
 * A shop panel lists the item ids set for one shop in a grid of icons and shows the selected
 * item's details in a box below the grid. It also buys items through a quantity dialogue. show()
 * first loads the id list, which is cached per shop id in a shared registry. It then lays out the
 * grid and detail box from the panel size and fills the detail fields for the first item.
 * Direction keys move selectedIndex and refresh the cached detail fields and icon; draw() only
 * reads those cached fields. The dialogue's answer returns as a type 3 event that charges gold and
 * stores the item.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader;
import app.game.GameEngine;
import java.util.Hashtable;

public final class ShopScreen extends MainMenuScreen {

	// 物品提示框左上角
	private int detailX, detailY;
	// 物品提示框大小
	private int detailWidth, detailHeight;

	// 物品列表左上角
	private int gridX, gridY;
	// 物品列表大小
	private int gridWidth, gridHeight;
	// 物品列表行数和列数
	private int gridRows, gridColumns;
	// 物品的总行数
	private int gridPageCount;

	/**
	 * Item ids in grid order, so a cell at row r and column c holds index r * gridColumns + c. The
	 * array comes from the shared registry entry; back() sets it to null so the next show() picks
	 * up the current shop's list.
	 */
	private int[] itemIds = null;

	// 物品总数
	private int itemCount;

	// 选中的物品索引
	private int selectedIndex;
	// 物品描述
	private String itemDescription = "";// 物品描述字符串
	private String itemName = "";// 物品名称
	private String itemTypeText = "";// 物品种类
	private String jobName = "";// 物品职业
	private String attributeText = "";// 物品属性(元素属性)
	private String gradeText = "";// 物品品阶
	private int itemCost;// 物品需求等级
	private int itemType;
	private int[] attributeValues = null; // 属性值
	private short[] descriptionLines = null;
	private int descriptionHeight = 0;
	private boolean canAfford = false;
	private boolean hasJobRequirement = false;

	/**
	 * 初始化面板
	 */
	public final void enterTab(int layer) {
		super.enterTab(layer);

		// Height left below the 31-pixel title band and above a 25-pixel bottom margin; the width
		// keeps a 24-pixel margin.
		int spaceHeight = height - 31 - 25;
		int spaceWidth = width - 24;
		int innerHeight = spaceHeight - 4;
		// The grid gets 40 percent of the inner height, and the detail box gets the rest.
		int gridAreaHeight = innerHeight * 40 / 100;

		// 物品表格; 每格占 22 像素; 这里是可以容纳的物品数.
		gridRows = gridAreaHeight / 22 + gridAreaHeight % 22 / 18;
		gridColumns = spaceWidth / 22 + spaceWidth % 22 / 18;

		// Total rows needed, rounded up: 10 items in 4 columns gives 2 + 1 = 3. itemCount must
		// already be set, and gridColumns must be nonzero, which needs spaceWidth of at least 18.
		gridPageCount = itemCount / gridColumns + (itemCount % gridColumns != 0 ? 1 : 0);

		// 物品列表框大小
		gridWidth = gridColumns * 22 - 4 + 4;
		gridHeight = gridRows * 22 - 4 + 4;

		// 物品列表左上角
		gridX = left + (width - gridWidth >> 1);
		int detailAreaHeight = innerHeight - gridHeight;
		// The centring term is always zero, because detailAreaHeight is innerHeight - gridHeight
		// and innerHeight is spaceHeight - 4. So gridY is top + 31.
		gridY = top + 31 + (spaceHeight - gridHeight - 4 - detailAreaHeight >> 1);

		// 物品提示框大小
		detailWidth = gridWidth;
		detailHeight = detailAreaHeight;

		// 物品提示框左上角
		detailX = gridX;
		// The detail box starts 4 pixels below the grid and has the same width.
		detailY = gridY + gridHeight + 4;
	}

	/**
	 * 显示面板
	 */
	public final void show() {
		super.show();

		setMoveFlag(2);

		selectedIndex = 0;

		visible = true;

		// Order matters: enterTab needs itemCount from loadShopData, and loadItemDetails wraps
		// text to the detailWidth that enterTab sets.
		loadShopData(cursorPos);

		enterTab(6);

		loadItemDetails();

		showSelectedItem();
	}

	public final void back() {
		super.back();

		// Without this, loadShopData would keep the previous shop's list, because it only fills
		// itemIds while it is null.
		itemIds = null;
	}

	public final boolean accept(MessageDispatcher event) {
		int type = event.getType();
		int[] args = event.getArgs();
		if (type == 3) {
			// 116 is the menu id passed to showDialogue on confirm, so this is the dialogue's
			// answer, with the chosen quantity in args[1].
			if (args[0] == 116) {
				int amount = args[1];
				int itemId = itemIds[selectedIndex];

				int[] itemAttrs = ItemSprite.getAttributes(itemId);
				int unitCost = itemAttrs[11];
				// Index 11 of the attribute array is the unit price; 50 gold times 3 items costs
				// 150.
				int cost = unitCost * amount;
				DataReader item = null;
				String message = "金币不足！";
				short popupHeight = 33;
				new StringBuffer().append("buy item:").append(itemId).append(" conut :").append(amount)
						.append(", need cost :").append(cost);
				if (!GameContext.hero.canAfford(cost)) {
					// 金币不足时转到付费项
					int item_id = 2;
					// When gold is short and pay item 2 is enabled with the feature open, the
					// external menu opens and the method returns without any message.
					if (BaseForm.isPayEnabled(item_id)) {
						if (GameContext.featureOpen) {
							GameContext.openExternalMenu(item_id);
							return true;
						}
						message = "金钱不够！";
					}
				} else {
					item = ItemSprite.createItemIcon(itemId, amount, null);
					message = "请确认背包空间足够！";
					// Gold is spent only after storage accepts the item, so a full bag costs
					// nothing and shows the bag-space message.
					if (ItemStorage.addItemWithMessage(item)) {
						GameContext.hero.spendGold(cost);
						TaskManager.onItemChange(itemId, amount, 3);
						message = "购买成功！";
					}
				}
				GameContext.showMessage(message, 1000);

				GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, popupHeight);
			}

		} else {
			if (type == 2) {
				int key = args[1];
				int columns = gridColumns;
				// The cursor may range over the larger of total rows and visible rows, so it can
				// enter empty visible cells but never pass the last row.
				int rows = gridPageCount > gridRows ? gridPageCount : gridRows;
				if ((key & 0x102) != 0) {
					if (selectedIndex >= 0) {
						// Moving up from the first row undoes the step, so the index stays put.
						selectedIndex -= columns;
						if (selectedIndex < 0) {
							selectedIndex += columns;
						}
					}
					if (selectedIndex < itemCount) {
						loadItemDetails();
						showSelectedItem();
					}
				} else if ((key & 0x4004) != 0) {

					if (selectedIndex >= 0) {
						// With 4 columns and 3 rows the limit is 11, so moving from index 9 to 13
						// is undone. If the cursor lands on an empty cell, the details are not
						// reloaded and the previous item stays shown.
						selectedIndex += columns;
						if (selectedIndex > columns * rows - 1) {
							selectedIndex -= columns;
						}
					}
					if (selectedIndex < itemCount) {
						loadItemDetails();
						showSelectedItem();
					}

				} else if ((key & 0x408) != 0) {

					if (selectedIndex >= 0) {
						// The index is linear, so moving left from the first column goes to the
						// last column of the row above.
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
					}
					if (selectedIndex < itemCount) {
						loadItemDetails();
						showSelectedItem();
					}

				} else if ((key & 0x1010) != 0) {
					if (selectedIndex >= 0) {
						selectedIndex++;
						// Moving right past the last cell clamps to columns * rows - 1.
						if (selectedIndex > columns * rows - 1) {
							selectedIndex = columns * rows - 1;
						}
					}
					if (selectedIndex < itemCount) {
						loadItemDetails();
						showSelectedItem();
					}

				} else if ((key & 0x40820) != 0) {
					// Only a real item opens the buy dialogue, which shows its name and unit
					// price.
					if (selectedIndex < itemCount) {
						int itemID = itemIds[selectedIndex];
						int[] itemAttrs = ItemSprite.getAttributes(itemID);

						int unitCost = itemAttrs[11];

						String itemName = TextCache.getText(itemAttrs[12]);

						short menuId = 116;
						GameContext.showDialogue("-买入-", itemName, unitCost, -1, menuId, GameContext.menuLayer.id);
					}
				}
				new StringBuffer().append("m_itemIndex = ").append(selectedIndex);
			}
		}
		return true;
	}

	public final void draw() {
		// Nothing is drawn unless status bit 16 is set.
		if (!hasStatus(16)) {
			return;
		}
		super.draw();
		int index = selectedIndex;
		int columns = gridColumns;
		// This is the cursor's row across the whole list, not the visible row; it drives scrolling
		// and the scroll bar.
		int rowIndex = index / columns;
		int colIndex = index % columns;

		GameEngine.setDrawColor(0x727272);

		w_setTitleStyle();
		MainMenuScreen.sendRelease(left + (width >> 1), top);
		GameContext.uiFont.drawString(GameEngine.currentGraphics, "买", left + (width >> 1), top + 13, 3);

		GameEngine.setDrawColor(0);

		GameEngine.fillScreenRect(detailX - 2, detailY - 2, detailWidth, detailHeight);

		GameEngine.setDrawColor(0x727272);
		GameEngine.drawRect(detailX - 2, detailY - 2, detailWidth, detailHeight);

		// 绘制物品信息
		if (itemCount > 0) {
			if (selectedIndex < itemCount && selectedIndex >= 0) {
				int itemId = itemIds[selectedIndex];
				if (itemId > 0) {
					// The right-hand column of labels starts 90 pixels in from the box's right
					// edge.
					int itemDetailX = detailX + detailWidth - 90;

					GameContext.uiFont.drawString(GameEngine.currentGraphics, itemName, detailX + (detailWidth >> 1), detailY, 17);

					// A grade outside 1 to 5 leaves gradeText empty, which is drawn as "普通".
					if (gradeText.equals("")) {
						GameContext.uiFont.drawString(GameEngine.currentGraphics, "普通", detailX + detailWidth - 4, detailY, 24);
					} else {
						GameContext.uiFont.drawString(GameEngine.currentGraphics, gradeText + "级", detailX + detailWidth - 4,
								detailY, 24);
					}

					GameContext.uiFont.setColorIndex(6);
					GameContext.uiFont.drawString(GameEngine.currentGraphics, "等级：", detailX, detailY + 14, 20);

					GameContext.uiFont.drawString(GameEngine.currentGraphics, "职业：", itemDetailX, detailY + 14, 20);

					itemTypeText = ItemSprite.getCategoryName(itemType);

					GameContext.uiFont.drawString(GameEngine.currentGraphics, "类型：", detailX, detailY + 28, 20);

					GameContext.uiFont.drawString(GameEngine.currentGraphics, "属性：", itemDetailX, detailY + 28, 20);

					// canAfford records whether the hero's level reaches itemCost, the required
					// level. Colour index 8 marks that it is not met.
					if (!canAfford) {
						GameContext.uiFont.setColorIndex(8);
					} else {
						GameContext.uiFont.setColorIndex(0);
					}
					GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + itemCost, detailX + 35, detailY + 14, 20);

					if (!hasJobRequirement) {
						GameContext.uiFont.setColorIndex(8);
					} else {
						GameContext.uiFont.setColorIndex(0);
					}
					GameContext.uiFont.drawString(GameEngine.currentGraphics, jobName, itemDetailX + 35, detailY + 14, 20);

					GameContext.uiFont.setColorIndex(0);
					GameContext.uiFont.drawString(GameEngine.currentGraphics, itemTypeText, detailX + 35, detailY + 28, 20);
					GameContext.uiFont.drawString(GameEngine.currentGraphics, attributeText, itemDetailX + 35, detailY + 28, 20);

					GameEngine.setDrawColor(0xffffff);
					GameEngine.fillScreenRect(detailX - 2, detailY + 42, detailWidth, 1);

					int unitCost = 0;
					int props = attributeValues.length;
					int posX = 0;
					int attr = 0;
					String propName = "";
					int posY = 0;
					int strLen = 0;
					// Types 1 to 4 show the wrapped description; other types list their nonzero
					// attributes in two columns.
					if (itemType <= 4 && itemType > 0) {
						posY = detailY + 42 + 1;

						GameContext.uiFont.setColorIndex(0);
						// 物品描述文字
						if (itemDescription != "" && descriptionLines != null) {

							// Line breaks are recomputed each frame from the current detailWidth.
							descriptionLines = GameContext.uiFont.computeLineBreaks(itemDescription, detailWidth - 2);
							GameContext.uiFont.drawLines(GameEngine.currentGraphics, itemDescription, descriptionLines, detailX,
									posY, 0, -1, 20);
						}

					} else {
						// index1 counts the attributes drawn: even counts go left and odd go
						// right, three rows below the header. The third attribute, with index1 =
						// 2, lands at detailY + 14 * 4 + 1.
						for (int i = 0, index1 = 0; i < props; i++) {
							attr = attributeValues[i];
							if (attr > 0) { // 设定位置
								posX = detailX;
								if (index1 % 2 != 0) { // 右边
									posX = itemDetailX + 14;
								}

								posY = detailY + 14 * (3 + index1 / 2) + 1;

								switch (i) {
								case 0:
									propName = "力量";
									break;
								case 1:
									propName = "敏捷";
									break;
								case 2:
									propName = "体力";
									break;
								case 3:
									propName = "幸运";
									break;
								case 4:
									propName = "攻击";
									break;
								case 5:
									propName = "防御";
									break;
								case 6:
									propName = "闪避";
									break;
								case 7:
									propName = "命中";
									break;
								case 8:
									propName = "暴击";
									break;
								case 9:
									propName = "韧性";
									break;
								case 10:
									propName = "血量";
									break;
								case 11:
									propName = "蓝量";
									break;
								default:
									break;
								}

								GameContext.uiFont.setColorIndex(0);
								if (!propName.equals("")) {
									index1++;
									GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + propName + "：", posX, posY, 20);

									posX = posX + 33;

									// statDelta maps -1 to colour 1 with sprite frame 91, and 1 to
									// colour 2 with frame 90; 0 keeps the default colour.
									if (i < statDelta.length) {
										switch (statDelta[i]) {
										case -1:
											GameContext.uiFont.setColorIndex(1);
											MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 91, posX + 32, posY + 2, 0);
											break;
										case 0:
											GameContext.uiFont.setColorIndex(0);
											break;
										case 1:
											GameContext.uiFont.setColorIndex(2);
											MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 90, posX + 32, posY + 2, 0);
											break;
										default:
											break;
										}
									}

									GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + attr, posX, posY, 20);

								}
							}

						}

					}

					// The price goes below the last drawn line, offset by descriptionHeight.
					unitCost = ItemSprite.getAttributes(itemId)[11];

					GameContext.uiFont.drawString(GameEngine.currentGraphics, "\\0价格：\\2" + unitCost, detailX,
							posY + descriptionHeight, 20);

				}
			}
		}

		// items
		int rows = gridRows;
		int itemCount = this.itemCount;
		for (int i = 0; i < rows; ++i) {
			for (int j = 0; j < columns; ++j) {
				int posX = gridX + j * 22;
				int posY = gridY + i * 22;

				MainMenuScreen.sendTap(posX, posY);

				GameContext.uiFont.setColorIndex(0);
				// The first visible row scrolls so the cursor row sits at the bottom: with 3 rows
				// and rowIndex 5, rows 3 to 5 are shown.
				int pageIndex = rowIndex - rows + 1;
				if (pageIndex < 0) {
					pageIndex = 0;
				}
				int itemIndex = (i + pageIndex) * columns + j;
				if (itemIndex < itemCount) {
					MainMenuScreen.loadItem(itemIds[itemIndex], posX + 2, posY + 2);
				}
			}
		}

		// cursor
		if (selectedIndex >= 0) {
			GameEngine.setDrawColor(0xff0000);
			int posX = gridX + colIndex * 22;
			int posY = gridY + rowIndex * 22;
			// When scrolled, the cursor frame is pinned to the last visible row, matching the
			// offset above.
			if (rowIndex >= rows) {
				posY = gridY + (rows - 1) * 22;
			}
			MainMenuScreen.sendHold(posX, posY);
		}

		// scroll bar
		int pageCount = gridPageCount;
		if (pageCount > rows) {
			int posX = left + width - 5 - 3;
			int posY = 0;

			// A scroll bar appears only when the list has more rows than fit.
			drawProgressBar(posX, gridY, 3, rows * 22 - 4, rowIndex, rows, pageCount);
		}
	}

	private static void w_setTitleStyle() {
		GameContext.uiFont.setColorIndex(0);
	}

	private void showSelectedItem() {
		// This guards against a cursor resting on an empty cell past the last item.
		if (selectedIndex > itemCount - 1) {
			return;
		}
		int itemId = itemIds[selectedIndex];
		super.applyUpdate(ItemSprite.createItemIcon(itemId, 1, null));
	}

	private void loadItemDetails() {
		if (selectedIndex > itemCount - 1) {
			return;
		}
		int itemId = itemIds[selectedIndex];
		if (itemId > 0) {
			int[] itemAttrs = ItemSprite.getAttributes(itemId);
			itemName = TextCache.getText(itemAttrs[12]);
			itemDescription = TextCache.getText(itemAttrs[13]);
			itemType = itemAttrs[0];
			// The description is wrapped 2 pixels narrower than the box, so enterTab must have set
			// detailWidth first.
			descriptionLines = GameContext.uiFont.computeLineBreaks(itemDescription, detailWidth - 2);
			if (itemType <= 4 && itemType > 0) {
				// Description types reserve the height of their wrapped lines plus spacing; the
				// others reserve one 14-pixel line.
				descriptionHeight = GameContext.uiFont.getHeightOfLines(descriptionLines[0]) + GameContext.uiFont.getLineSpacing();
			} else {
				descriptionHeight = 14;
			}
			itemCost = itemAttrs[4];
			if (GameContext.hero.getLevel() >= itemCost) {
				canAfford = true;
			} else {
				canAfford = false;
			}
			int grade = itemAttrs[14];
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
				break;
			}
			// A required level of zero or below is shown as 1, but canAfford was already computed
			// from the raw value.
			if (itemCost <= 0) {
				itemCost = 1;
			}
			int element = 0;
			// applyBonusString fills 24 attribute slots from the first string. The third string
			// holds the element index, and Integer.valueOf throws NumberFormatException if it is
			// not a decimal integer.
			attributeValues = new int[24];
			String[] attrData = ItemSprite.getItemAttrs(itemAttrs[16]);
			if (attrData != null) {
				PlayerStats character = GameContext.hero.getStats();
				character.applyBonusString(attributeValues, attrData[0], null);
				element = Integer.valueOf(attrData[2]);
			}
			attributeText = ItemSprite.getElementName(element);
			// 职业掩码
			int jobMask = itemAttrs[5];
			int heroJob = GameContext.hero.getStats().getBaseStats()[20];
			// Base stat 20 holds the hero's job bits, and any shared bit with the item's mask
			// counts as a match.
			if ((heroJob & jobMask) != 0) {
				hasJobRequirement = true;
			} else {
				hasJobRequirement = false;
			}
			// Only exact mask values get a job name; any other combined mask shows "任意".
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
				return;
			}
		} else { // 物品详细信息为空
			itemDescription = "";
		}
	}

	private void loadShopData(int id) {
		Hashtable table;
		int file = 0;
		// The registry is created the first time any shop opens and is then shared by all shops.
		if (NoopActor.enabled == false) {
			NoopActor.registry = new Hashtable();
			NoopActor.enabled = true;
		}
		Integer key = new Integer(id);
		NoopActor pkg = (NoopActor) NoopActor.registry.get(key);
		if (pkg == null) {
			// Section "VND" + id of /vnd.ini is read once per shop id; its entry under key 0 is
			// the int array of item ids.
			table = ConfigParser.loadTable("/vnd.ini", file, 0, "VND" + id, "UTF-8");
			pkg = new NoopActor();
			NoopActor.registry.put(key, pkg);
			pkg.slots = (int[]) table.get(new Integer(0));
		}

		if (itemIds == null) {
			itemIds = pkg.slots;
		}

		if (itemIds == null) {
			new StringBuffer().append("未定义商铺：").append(cursorPos);
			// For an undefined shop, itemCount is 0, so the grid stays empty and every itemIds
			// access is skipped by the count checks.
			itemCount = 0;
		} else {
			itemCount = itemIds.length;
		}
	}
}
