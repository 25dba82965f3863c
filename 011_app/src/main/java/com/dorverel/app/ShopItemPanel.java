/*
 * Shows the items a shop sells as a scrolling grid of icons with a detail box for the selected
 * item, and turns a confirm key into a purchase prompt and the prompt's answer into a gold check
 * plus an inventory add. open reads the shop id from BaseScreen, gets the item id list from a
 * PassiveActor cache (parsing vnd<id>.ini on a miss), and then runs layout, loadItem and
 * refreshItem in that order. layout splits the screen into the icon grid and the description box
 * below it. loadItem fills the text and stat fields that paint reads later, and handleInput reruns
 * it on every cursor move. close drops the id list, so the next open fetches it again.
 */
package com.dorverel.app;

import graphics.Graphics2;
import graphics.IniLoader;
import graphics.ItemEntry;
import java.util.Hashtable;

/**
 * 商店购买面板
 */
public final class ShopItemPanel extends BaseScreen {
	// 描述框
	private int gridX, gridY, gridWidth, gridHeight;
	// 选择框
	private int cellStartX, cellStartY;
	private int cellAreaWidth, cellAreaHeight;

	/********************************************************************************************
	 * 显示
	 ******************************************************************************************/
	private int visibleRows; // 可见行
	private int columns; // 列
	private int totalRows; // 总行数

	// 初始化
	private int[] itemIds = null; // 所有道具Id
	private int itemCount; // 所有道具Id的数量
	/**
	 * A flat index, row * columns + column, into itemIds; the cursor can rest on empty cells past
	 * itemCount - 1, so loadItem, refreshItem and the buy branch each check it before indexing.
	 */
	private int selectedIndex; // 当前选中的道具

	/********************************************************************************************
	 * 描述
	 ******************************************************************************************/
	private String descText = ""; // 道具描述
	private String nameText = ""; // 道具名称
	private String typeText = ""; // 道具类型
	private String jobText = ""; // 职业
	private String attrText = ""; // 道具属性
	private String gradeText = ""; // 品阶：B级

	private int requiredValue; // 需要等级
	private int typeCode; // 道具类型

	private int[] statValues = null; // 属性加成
	/**
	 * Wrapped-line data that textRenderer.wrapText returns for descText at the box width; paint
	 * passes it back to drawText.
	 */
	private short[] fDesc = null;
	/**
	 * Vertical gap between the last drawn text row and the price line, set by loadItem for the
	 * selected item's type.
	 */
	private int offset = 0;

	private boolean canAfford = false;
	private boolean canUse = false;

	/********************************************************************************************
	 * 初始化布局
	 ******************************************************************************************/
	public final void layout(int screenType) {
		super.layout(screenType);

		// 1.选择框
		final int areaHeight = height - 31 - 25;
		// The usable area leaves 31 pixels at the top for the title, 25 at the bottom and 12 on
		// each side.
		final int areaWidth = width - 24;

		// 1.设置选择框尺寸
		final int cellHeight = areaHeight - 4; // 选择框尺寸
		final int gridHeight = (cellHeight * 40 / 100); // 显示格子行数：区域的40%
		// Counts whole 22-pixel cells, plus one more when the remainder is at least 18; the
		// remainder is at most 21, so this adds 0 or 1. Example: 106 gives 4 cells and remainder
		// 18, so 5 rows, while 100 gives remainder 12, so 4 rows.
		visibleRows = (gridHeight / 22) + ((gridHeight % 22) / 18);

		final int cellWidth = areaWidth; // 选择框尺寸
		// Same rule as the rows: width 200 gives 9 cells and remainder 2, so 9 columns. totalRows
		// then rounds itemCount / columns up, so itemCount must be set before layout, and columns
		// must not be zero.
		columns = (cellWidth / 22) + ((cellWidth % 22) / 18);

		// 2.总行数
		totalRows = (itemCount / columns) + (itemCount % columns != 0 ? 1 : 0);

		// 3.选择框区域
		cellAreaWidth = columns * 22 - 4 + 4;
		// The -4 and +4 cancel, so each area is exactly 22 pixels per cell.
		cellAreaHeight = visibleRows * 22 - 4 + 4;

		// 4.选择框位置
		final int balanceHeight = (areaHeight - 4 - cellAreaHeight);
		{
			// Centres the grid horizontally within the panel width.
			cellStartX = originX + ((this.width - cellAreaWidth) >> 1);
			int startY = 31; // 偏移

			// Because - binds tighter than >>, the added term is ((areaHeight - cellAreaHeight -
			// 4) - balanceHeight) >> 1; balanceHeight equals that first part, so the term is 0 and
			// the grid starts 31 pixels below originY.
			cellStartY = originY + startY + ((areaHeight - cellAreaHeight - 4) - balanceHeight >> 1);
		}

		// 5.描述框
		{
			this.gridWidth = cellAreaWidth;
			// The description box gets all the height the grid leaves unused.
			this.gridHeight = balanceHeight;

			gridX = cellStartX;
			// The box sits 4 pixels below the grid.
			gridY = cellStartY + cellAreaHeight + 4;
		}
	}

	/********************************************************************************************
	 * 加载数据
	 ******************************************************************************************/
	public final void open() {
		super.open();

		// 初始化
		super.setMode(2);
		selectedIndex = 0;
		// ShopMenu closes the whole shop on the exit key while this flag is set.
		ready = true;

		// 1.商店Id
		final int shopId = BaseScreen.shopId;

		// 2.加载道具Id
		{
			// The registry is a static cache, created on first use and shared across opens,
			// mapping a shop id to its loaded item list.
			if (!PassiveActor.enabled) {
				PassiveActor.registry = new Hashtable<Integer, PassiveActor>();
				PassiveActor.enabled = true;
			}

			final Integer key = new Integer(shopId);
			// A cache hit skips re-reading the ini file.
			PassiveActor aiConfig = (PassiveActor) PassiveActor.registry.get(key);

			if (aiConfig == null) {
				final String VND = "VND";

				// 读取文件
				final Hashtable ht = IniLoader.load("/vnd" + shopId + ".ini", 0, 0, VND, "UTF-8");

				// 创建缓存
				aiConfig = new PassiveActor(); // 缓存对象
				PassiveActor.registry.put(key, aiConfig); // 缓存对象
				// The int[] stored under key 0 of the parsed table becomes the shop's item list; a
				// null result is cached as well, so later opens of that shop also find no items.
				aiConfig.extraIds = (int[]) ht.get(new Integer(0)); // 缓存对象
			}

			// The list is only taken when none is held, which close guarantees before each reopen.
			if (itemIds == null) {
				itemIds = aiConfig.extraIds;
			}

			if (itemIds != null) {
				// 道具数量
				itemCount = itemIds.length;
			} else {
				// 商店未定义
				new StringBuffer().append("未定义商铺：").append(shopId);
			}
		}
		// layout needs itemCount for totalRows, and loadItem wraps text at gridWidth set by
		// layout, so these three calls must run in this order.
		layout(6);
		loadItem();
		refreshItem();
	}

	/********************************************************************************************
	 * 清除数据
	 ******************************************************************************************/
	public final void close() {
		super.close();
		itemIds = null;
		itemCount = 0;
	}

	/********************************************************************************************
	 * 事件处理
	 ******************************************************************************************/
	public final boolean handleInput(Message msg) {
		final int[] param = msg.getData();
		int keyState;

		// Type 2 carries key presses; type 3 carries the answer from the purchase prompt.
		switch (msg.getType()) {
		case 2: {
			keyState = param[1];

			// 方向切换物品
			final int cols = columns;
			// At least the visible row count, so the cursor can move into empty cells when the
			// list is shorter than the grid.
			final int rows = totalRows > visibleRows ? totalRows : visibleRows;

			if ((keyState & 0x102) != 0) {
				// 向上切换
				if (selectedIndex >= 0) {
					// Up moves one whole row; if that goes above row 0 the step is undone. With 9
					// columns, index 4 becomes -5 and is set back to 4.
					selectedIndex -= cols;
					if (selectedIndex < 0) {
						selectedIndex += cols;
					}
				}

				// 重新加载信息
				loadItem();
				refreshItem();
			}

			else if ((keyState & 0x4004) != 0) {
				// 向下切换
				if (selectedIndex >= 0) {
					// Down moves one row and is undone if it passes the last cell of the
					// rows-by-cols grid.
					selectedIndex += cols;
					// 不在末尾
					if (selectedIndex > cols * rows - 1) {
						selectedIndex -= cols;
					}
				}

				// 重新加载信息
				loadItem();
				refreshItem();
			}

			else if ((keyState & 0x408) != 0) {
				// 向左切换
				if (selectedIndex >= 0) {
					// Left steps one flat index, so from the start of a row it goes to the end of
					// the previous row; it stops at 0.
					selectedIndex -= 1;

					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
				}

				// 重新加载信息
				loadItem();
				refreshItem();
			}

			else if ((keyState & 0x1010) != 0) {
				// 向右切换
				if (selectedIndex >= 0) {
					// Right steps one flat index, wrapping to the next row, and is clamped to the
					// grid's last cell, cols * rows - 1.
					selectedIndex += 1;
					// 不在末尾
					if (selectedIndex > cols * rows - 1) {
						selectedIndex = cols * rows - 1;
					}
				}

				// 重新加载信息
				loadItem();
				refreshItem();
			}

			else if ((keyState & 0x40820) != 0) {
				// 选择购买道具
				if (selectedIndex < itemCount) {
					// Only a cursor on a real item opens the prompt.
					final int itemId = itemIds[selectedIndex];

					final short[] SHOP = WeaponItemSprite.getItemData(itemId);
					final short requiredGold = SHOP[10];
					// SHOP[9] is read as an unsigned 16-bit value, the same value case 3
					// multiplies into the total cost; SHOP[10] is the text id that loadItem also
					// uses for the name.
					final int flagId = 0xffff & SHOP[9];
					// 弹出购买确认
					final ShopMenu shopScreen = GameContext.shop;
					// The tag 116 comes back as param[0] in case 3 and selects the buy branch
					// there.
					GameContext.showPrompt("-买入-", TextManager.getText(requiredGold), flagId, -1, 116, shopScreen.handle);
				}

			}

			new StringBuffer().append("m_itemIndex = ").append(selectedIndex);
			break;
		}
		// 购买确认
		case 3: {

			// param[0] is the prompt's tag and param[1] the quantity chosen.
			final int optionIndex = param[0];
			// 购买道具
			if (optionIndex == 116) {
				final int itemNum = param[1];

				// Uses the selection as it is when the answer arrives, so it depends on the cursor
				// not moving while the prompt is open.
				final int itemId = itemIds[selectedIndex];
				final short[] SHOP = WeaponItemSprite.getItemData(itemId);
				int TMP_STRING_ID = SHOP[9];
				// Total cost is the unit value times the quantity: 150 × 3 gives 450.
				int gold = (0xffff & TMP_STRING_ID) * itemNum;
				new StringBuffer().append("buy item:").append(itemId).append(" conut :").append(itemNum).append(", need cost :")
						.append(gold);

				// 通知
				String result = "金币不足！";
				// The message starts as not enough gold and becomes the bag-space warning once the
				// gold check passes. Gold is only spent after addItemByType succeeds, so a failed
				// add costs nothing.
				if (GameContext.player.hasGold(gold)) {
					// 添加货品
					final ItemEntry info = WeaponItemSprite.createItemInfo(itemId, itemNum, null);
					result = "请确认背包空间足够！";
					if (InventoryManager.addItemByType(info)) {
						GameContext.player.spendGold(gold);

						// 统计
						TaskManager.onItemAction(itemId, itemNum, 3);

						result = "购买成功！";
					}
				} else {
					// 金币不足
					if (Requirement.check(3)) {
						// 提示回充
						if (GameContext.confirmFlag) {
							GameContext.openDialog(3);
							// The break leaves the switch, so the notice and effect below are
							// skipped when the dialog opens.
							break;
						}
						result = "金钱不够！";
					}
				}

				GameContext.showNotice(result, 1000);
				// The effect is drawn at the centre of the screen.
				GameContext.showEffect(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
			}

			break;
		}
		default:
			break;
		}

		return true;
	}

	/********************************************************************************************
	 * 图形处理
	 ******************************************************************************************/
	public final void paint() {
		// Draws nothing unless state bit 16 is set.
		if (false == hasState(16)) {
			return;
		}
		super.paint();

		// 描述区
		final int itemIndex = selectedIndex;
		final int cols = columns;

		// Row and column of the selection, used both for the scroll start and for where the cursor
		// is drawn.
		final int currentRow = itemIndex / cols; // 当前行
		final int currentCol = itemIndex % cols; // 当前列

		// 标题
		Graphics2.setColor(0x727272);

		GameContext.textRenderer.setTextColor(0);
		// 标题
		drawTitle(originX + (width >> 1), originY);
		String strTitle = "买";

		GameContext.textRenderer.drawText(Graphics2.font, strTitle, originX + (width >> 1), originY + 13, 3);

		{
			// 边框
			Graphics2.setColor(0);
			// The box is drawn 2 pixels up and left of gridX/gridY, at the size layout gave it.
			Graphics2.fillRect(gridX - 2, gridY - 2, gridWidth, gridHeight);
			Graphics2.setColor(0x727272);
			Graphics2.drawRect(gridX - 2, gridY - 2, gridWidth, gridHeight);

			// 1.名称
			int itemId = 0;
			// Details are only drawn for a valid index holding a positive id; otherwise only the
			// empty box, the grid and the cursor appear.
			if (itemCount > 0 && itemIndex < itemCount && itemIndex >= 0) {
				itemId = itemIds[itemIndex];
				if (itemId > 0) {
					final int colX = gridX;
					final int colY = gridY;

					// 第二列
					final int initX = gridX + gridWidth - 77;
					GameContext.textRenderer.drawText(Graphics2.font, nameText, gridX + (gridWidth >> 1), gridY, 17);
					if (gradeText.equals("")) {
						strTitle = "普通";
					} else {
						strTitle = gradeText + "级";
					}
					// An empty grade shows "普通"; otherwise the letter from loadItem gets "级"
					// appended.
					GameContext.textRenderer.drawText(Graphics2.font, strTitle, gridX + gridWidth - 4, gridY, 24);

					// 标签
					GameContext.textRenderer.setTextColor(0x06);
					{
						strTitle = "等级：";
						GameContext.textRenderer.drawText(Graphics2.font, strTitle, colX, colY + 14, 20);

						strTitle = "职业：";
						GameContext.textRenderer.drawText(Graphics2.font, strTitle, initX, colY + 14, 20);
					}

					// 类型
					typeText = WeaponItemSprite.getTypeName(typeCode);

					{
						strTitle = "类型：";
						GameContext.textRenderer.drawText(Graphics2.font, strTitle, colX, colY + 28, 20);

						strTitle = "属性：";
						GameContext.textRenderer.drawText(Graphics2.font, strTitle, initX, colY + 28, 20);
					}

					// 内容
					{
						// 等级
						if (!canAfford) {
							// Colour 0x08 marks a failed canAfford check from loadItem.
							GameContext.textRenderer.setTextColor(0x08); // 等级不足
						} else {
							GameContext.textRenderer.setTextColor(0x00);
						}
						GameContext.textRenderer.drawText(Graphics2.font, "" + requiredValue, colX + 35, colY + 14, 20);

						// 职业
						if (!canUse) {
							GameContext.textRenderer.setTextColor(0x08); // 职业不符
						} else {
							GameContext.textRenderer.setTextColor(0x00);
						}
						GameContext.textRenderer.drawText(Graphics2.font, jobText, initX + 35, colY + 14, 20);

						// 类型、属性
						GameContext.textRenderer.setTextColor(0x00);
						GameContext.textRenderer.drawText(Graphics2.font, typeText, colX + 35, colY + 28, 20);

						GameContext.textRenderer.drawText(Graphics2.font, attrText, initX + 35, colY + 28, 20);
					}

					// 分割线
					{
						Graphics2.setColor(0xffffff);
						// The separator sits 42 pixels down, under the three 14-pixel text rows
						// above.
						Graphics2.fillRect(gridX - 2, gridY + 42, gridWidth, 1);
					}

					// statValues is the 24-slot array that loadItem fills.
					final int attrLength = statValues.length;

					strTitle = "";
					int effectIndexX = 0;

					int rowY = 0;
					int rowX = 0;
					// Types 1 to 4 show the wrapped description here instead of a stat list.
					if ((typeCode) <= 4 && typeCode > 0) {
						// 显示描述
						final int OVERLAP_WIDTH = gridWidth - 2; // 2为框

						rowY = gridY + 42 + 1;

						GameContext.textRenderer.setTextColor(0);

						// 描述
						if (descText != "" && fDesc != null) {
							// Wraps again at the current box width on each paint before drawing.
							fDesc = GameContext.textRenderer.wrapText(descText, OVERLAP_WIDTH);
							GameContext.textRenderer.drawText(Graphics2.font, descText, fDesc, gridX, rowY, 0, -1, 20);
						}
					} else {
						// 显示属性加成，每行两项
						for (int index = 0; index < attrLength; index++) {
							// Entries of zero or below are skipped, so only positive bonuses are
							// listed.
							if (statValues[index] <= 0) {
								continue;
							}
							rowX = gridX;
							if (effectIndexX % 2 != 0) {
								rowX = initX;
							}
							// Two entries per row, even counts in the left column and odd ones at
							// initX, starting on the fourth text line: entry 0 is at gridY + 43
							// and entry 2 at gridY + 57.
							rowY = gridY + 14 * ((int) (effectIndexX / 2) + 3) + 1;

							// Labels exist for indices 0 to 11.
							switch (index) {
							case 0:
								strTitle = "力量";
								break;
							case 1:
								strTitle = "敏捷";
								break;
							case 2:
								strTitle = "体力";
								break;
							case 3:
								strTitle = "幸运";
								break;
							case 4:
								strTitle = "攻击";
								break;
							case 5:
								strTitle = "防御";
								break;
							case 6:
								strTitle = "闪避";
								break;
							case 7:
								strTitle = "命中";
								break;
							case 8:
								strTitle = "暴击";
								break;
							case 9:
								strTitle = "韧性";
								break;
							case 10:
								strTitle = "血量";
								break;
							case 11:
								strTitle = "蓝量";
								break;
							default:
								break;
							}

							GameContext.textRenderer.setTextColor(0);

							if (!strTitle.equals("")) {

								// The entry count only advances when a label is actually drawn,
								// keeping the two-column layout packed.
								effectIndexX++;

								GameContext.textRenderer.drawText(Graphics2.font, strTitle + "：", rowX, rowY, 20);
								// The value is drawn 33 pixels right of its label.
								rowX += 33;

								if (index < attrFlags.length) {
									// Flag 0 draws plain colour 0; -1 draws colour 1 with symbol
									// frame 91; 1 draws colour 2 with frame 90, beside the value.
									switch (attrFlags[index]) {
									case 0:
										GameContext.textRenderer.setTextColor(0);
										break;
									case -1: {
										GameContext.textRenderer.setTextColor(1);

										BaseScreen.symbolSprite.paintFrame(Graphics2.font, 91, rowX + 32, rowY + 2, 0);
									}
										break;
									case 1: {
										GameContext.textRenderer.setTextColor(2);

										BaseScreen.symbolSprite.paintFrame(Graphics2.font, 90, rowX + 32, rowY + 2, 0);
									}
										break;
									default:
										break;
									}
								}

								// 加成数字
								GameContext.textRenderer.drawText(Graphics2.font, "" + statValues[index], rowX, rowY, 20);
							}
						}

					}

					// 价格
					{
						final short[] SHOP = WeaponItemSprite.getItemData(itemId);
						final int gold = (0xffff & SHOP[9]);
						// The price goes offset pixels below the last row drawn above.
						GameContext.textRenderer.drawText(Graphics2.font, "\\0价格：\\2" + gold, gridX, rowY + offset, 20);
					}
				}
			}

			final int currentRows = visibleRows;
			final int cellStartX = this.cellStartX;
			final int cellStartY = this.cellStartY;
			final int maxItemSprites2 = itemCount;

			// 1.方格
			for (int drawXMarker = 0; drawXMarker < currentRows; ++drawXMarker) {
				for (int column = 0; column < cols; ++column) {
					int curXMarker = cellStartX + (column * 22);
					int curYMarker = cellStartY + (drawXMarker * 22);

					drawCellFrame(curXMarker, curYMarker);

					// 着色
					GameContext.textRenderer.setTextColor(0);

					// 滚动后的起始行
					int startRow = currentRow - currentRows + 1;
					// Once the selection passes the visible rows, the grid scrolls so that the
					// selected row is the bottom one: with 4 visible rows and currentRow 6,
					// startRow is 3 and rows 3 to 6 are shown.
					if (startRow < 0) {
						startRow = 0;
					}
					// Flat index of the item in this cell after scrolling.
					final int currentTileX = (startRow + drawXMarker) * cols + column;
					// Cells past the end of the list stay empty.
					if (currentTileX < maxItemSprites2) {
						BaseScreen.drawItemIcon(itemIds[currentTileX], curXMarker + 2, curYMarker + 2);
					}
				}
			}

			// 选择
			// 1.选择框
			if (itemIndex >= 0) {
				Graphics2.setColor(0xff0000); // 选择色
				int currentTileX = cellStartX + (currentCol * 22);
				int currentTileY = cellStartY + (currentRow * 22);

				if (currentRow >= currentRows) {
					// While scrolled, the cursor is pinned to the bottom visible row, matching the
					// startRow rule above.
					currentTileY = cellStartY + ((currentRows - 1) * 22);
				}

				// 2.绘制选择框
				drawCursor(currentTileX, currentTileY);
			}

			// 滚动条
			final int totalRows = this.totalRows;
			// A scrollbar only appears when the list has more rows than are visible.
			if (totalRows > currentRows) {
				drawScrollbar(originX + width - 5 - 3, cellStartY, 3, currentRows * 22 - 4,
						currentRow, currentRows, totalRows);
			}

		}
	}

	/********************************************************************************************
	 * 工具
	 ******************************************************************************************/

	// 显示商店道具
	private void refreshItem() {
		// On an empty cell nothing is refreshed, so the previous item stays shown.
		if (selectedIndex > itemCount - 1) {
			return;
		}

		// 道具
		final int itemId = itemIds[selectedIndex];
		int itemNum = 1;
		// Builds an entry for one unit of the item, which the base class showItem displays.
		final ItemEntry entry = WeaponItemSprite.createItemInfo(itemId, itemNum, null);

		super.showItem(entry);

	}

	private void loadItem() {
		// 越界
		if (selectedIndex > itemCount - 1) {
			return;
		}

		// 道具
		final int itemId = itemIds[selectedIndex];

		// 有效
		if (itemId > 0) {
			final short[] SHOP = WeaponItemSprite.getItemData(itemId);

			// 名称
			nameText = TextManager.getText(SHOP[10]);
			// 介绍
			descText = TextManager.getText(SHOP[11]);
			typeCode = SHOP[0];

			// 描述换行
			int OVERLAP_WIDTH = gridWidth - 2; // 2为框
			// Wraps at gridWidth - 2, so layout must have run first.
			fDesc = GameContext.textRenderer.wrapText(descText, OVERLAP_WIDTH);

			// Types 1 to 4 draw a description, so the price is pushed further down than the fixed
			// 14 used for other types.
			if (typeCode <= 4 && typeCode > 0) {
				// 偏移一行，会重叠
				offset = GameContext.textRenderer.getWidth(fDesc[0]) + GameContext.textRenderer.getLineHeight();
			} else {
				offset = 14;
			}

			// 等级
			requiredValue = SHOP[4];
			// canAfford is true when the player's gold is at least SHOP[4].
			if (GameContext.player.getGold() >= requiredValue) {
				canAfford = true;
			} else {
				canAfford = false;
			}

			// 品阶
			final short grade = SHOP[12];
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

			if (requiredValue <= 0) {
				// Raised to 1 after the comparison above, so the shown value is at least 1.
				requiredValue = 1;
			}

			// 加成
			int attr = 0;
			// A fresh 24-slot array for each item, filled by applyBonus when the item has extra
			// properties; otherwise every slot stays 0 and paint lists nothing.
			statValues = new int[24];

			// 加成属性
			final String[] extraProperty = WeaponItemSprite.getItemAttrs(SHOP[14]);

			if (extraProperty != null) {
				final SkillProgress stats = (SkillProgress) (GameContext.player.getStats());

				stats.applyBonus(statValues, extraProperty[0], null);

				// 属性
				attr = Integer.valueOf(extraProperty[2]);
			}

			// 属性
			attrText = WeaponItemSprite.getElementName(attr);

			// 角色职业
			final short TMP_STRING_ID = SHOP[5];
			// totals[20] is tested as a bit set: canUse is true when it shares any bit with
			// SHOP[5]. With SHOP[5] = 5 and a player value of 1, they share bit 1 and the item is
			// usable.
			final int playerRank = GameContext.player.getStats().totals[20];
			if ((playerRank & TMP_STRING_ID) != 0) {
				canUse = true;
			} else {
				canUse = false;
			}

			// The label needs an exact match on the value; any unlisted value shows "任意".
			switch (TMP_STRING_ID) {
			case 0:
				jobText = "初心者";
				break;
			case 1:
				jobText = "战士";
				break;
			case 2:
				jobText = "法师";
				break;
			case 5:
				jobText = "怒战士";
				break;
			case 9:
				jobText = "狂战士";
				break;
			case 17:
				jobText = "冰魔剑士";
				break;
			case 33:
				jobText = "火魔勇士";
				break;
			case 65:
				jobText = "混沌骑士";
				break;
			case 129:
				jobText = "狂魔斗士";
				break;
			case 257:
				jobText = "狂战士";
				break;
			case 513:
				jobText = "魔战士";
				break;
			case 1026:
				jobText = "寒冰魔导";
				break;
			case 2050:
				jobText = "火焰魔导";
				break;
			default: // 任意
				jobText = "任意";
				break;
			}
		} else {
			// An invalid id clears only the description; the other fields keep the previous item's
			// values.
			descText = "";
		}
	}
}
