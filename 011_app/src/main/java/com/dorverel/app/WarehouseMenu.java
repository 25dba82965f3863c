/*
 * Lets the player pick an item from one of five bag categories and store a chosen quantity of it
 * in the warehouse. An itemIndex of -1 means the cursor is on the tab bar, where left and right
 * cycle the tabs; confirm moves the cursor into the grid at slot 0, and switchMode sends it back
 * to the tabs. Confirming a slot runs some checks and then opens a quantity dialog tagged 142. The
 * dialog's type-3 reply adds the item to storage before removing it from the bag slot. layoutGrid
 * stacks the tabs, grid and detail panel vertically, and paintMenu draws them from the same
 * fields, scrolling so the cursor row stays visible.
 */
package com.dorverel.app;

import com.dorverel.app.graphics.Graphics2;
import com.dorverel.app.graphics.ItemEntry;

/**
 * 仓库存入菜单
 */
public final class WarehouseMenu extends BaseScreen
{
	/**
	 * Selected category; an index into both tabNames and InventoryManager.bags.
	 */
	private int tabIndex;
	/**
	 * Slot index in the current bag, or -1 while the cursor is on the tab bar.
	 */
	private int itemIndex;
	private int tabBarWidth;
	private int tabHeight;
	private int tabX;
	private int tabY;
	private int gridWidth;
	private int gridHeight;
	private int gridX;
	private int gridY;
	private int gridRows;
	private int gridCols;
	private int detailX;
	private int detailY;
	private int detailWidth;
	private int detailHeight;
	private String titleText;
	private String statsText;
	/**
	 * Tab labels; the array's length of 5 is also the modulus for cycling through the tabs.
	 */
	private String[] tabNames;

	public WarehouseMenu()
	{
		this.tabNames = new String[] {
			"装备", "材料", "药品", "任务", "其他"
		};
	}

	@Override
	public void enterMenu()
	{
		super.enterMenu();
		super.switchMode(2);
		this.tabIndex = 0;
		// Starts on the tab bar, so refreshDetail below returns without setting any text.
		this.itemIndex = -1;
		this.layoutGrid(10);
		this.refreshDetail();
	}

	@Override
	public void layoutGrid(final int n)
	{
		super.layoutGrid(n);
		final int n2 = this.height - 31 - 25 - 12;
		final int width = this.width - 24;
		final int n3 = n2 - 2;
		// Half of the space goes to the tabs plus the grid. The 16 px tab row and 4 px gap come
		// off before rows are counted, using the same 22/18 px rule as columns: 64 gives (64 - 20)
		// / 22 = 2 rows.
		final int n4 = n3 * 50 / 100;
		this.gridRows = (n4 - 16 - 4) / 22 + (n4 - 16 - 4) % 22 / 18;
		this.gridCols = width / 22 + width % 22 / 18;
		this.tabBarWidth = 152;
		this.tabHeight = 16;
		this.gridWidth = this.gridCols * 22 - 4 + 4;
		this.gridHeight = this.gridRows * 22 - 4 + 4;
		final int detailHeight = n3 - this.tabHeight - this.gridHeight;
		// Centres whichever is wider, the tab bar or the grid; the grid and detail panel share
		// this x.
		this.tabX = this.originX + (this.width - ((this.tabBarWidth > this.gridWidth) ? this.tabBarWidth : this.gridWidth) >> 1);
		// Centres the tabs, the grid, both gaps and the detail panel vertically within n2.
		this.tabY = this.originY + 31 + 12 + (n2 - this.tabHeight - this.gridHeight - 4 - 2 - detailHeight >> 1);
		this.gridX = this.tabX;
		this.gridY = this.tabY + this.tabHeight + 4;
		// The detail panel is as wide as the wider of the tab bar and the grid.
		this.detailWidth = ((this.tabBarWidth > this.gridWidth) ? this.tabBarWidth : this.gridWidth);
		this.detailHeight = detailHeight;
		this.detailX = this.gridX;
		this.detailY = this.gridY + this.gridHeight + 2;
	}

	@Override
	public void leaveMenu()
	{
		super.leaveMenu();
		this.backPending = false;
	}

	private void refreshDetail()
	{
		// Returns without touching the cached texts when the cursor is on the tab bar or past the
		// bag's length, so the previous text stays.
		if (this.itemIndex < 0 || this.itemIndex >= InventoryManager.bags[this.tabIndex].length)
		{
			return;
		}
		final ItemEntry itemInfo = InventoryManager.getItem(this.tabIndex, this.itemIndex);
		final int field = itemInfo.getField(1);
		if (field > 0)
		{
			final short[] itemData = WeaponItemSprite.getItemData(field);
			this.statsText = TextManager.getText(itemData[11]);
			this.titleText = TextManager.getText(itemData[10]);
		}
		else
		{
			this.titleText = null;
			this.statsText = null;
		}
	}

	@Override
	public void paintMenu()
	{
		if (!this.isFlagSet(16))
		{
			return;
		}
		super.paintMenu();
		// Five tabs, each 28 px wide on a 30 px pitch; the current tab is highlighted only while
		// selectState is 2.
		for (int i = 0; i < 5; ++i)
		{
			Graphics2.setColor(0);
			Graphics2.fillRect(this.tabX + i * 30, this.tabY, 28, 16);
			Graphics2.setColor(14606287);
			Graphics2.drawRect(this.tabX + i * 30, this.tabY, 28, 16);
			if (this.tabIndex == i && this.selectState == 2)
			{
				GameContext.canvas.setTextColor(6);
			}
			else
			{
				GameContext.canvas.setTextColor(0);
			}
			GameContext.canvas.drawText(Graphics2.font, this.tabNames[i], this.tabX + i * 30 + 1, this.tabY + 1, 20);
		}
		GameContext.canvas.setTextColor(0);
		drawTitleBar(this.originX + (this.width >> 1), this.originY);
		GameContext.canvas.drawText(Graphics2.font, "存入", this.originX + (this.width >> 1), this.originY + 13, 3);
		GameContext.canvas.drawText(Graphics2.font, "我的背包", this.tabX - 2, this.tabY - 16, 20);
		// With itemIndex -1, Java integer division gives n = 0 and n2 = -1; n2 is used only when
		// itemIndex >= 0.
		final int n = this.itemIndex / this.gridCols;
		final int n2 = this.itemIndex % this.gridCols;
		final int length = InventoryManager.bags[this.tabIndex].length;
		Graphics2.setColor(0);
		Graphics2.fillRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
		Graphics2.setColor(7500402);
		Graphics2.drawRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
		if (length > 0 && this.itemIndex < length && this.itemIndex >= 0)
		{
			final ItemEntry itemInfo = InventoryManager.getItem(this.tabIndex, this.itemIndex);
			final int field = itemInfo.getField(1);
			if (field > 0)
			{
				final short[] itemData = WeaponItemSprite.getItemData(field);
				String describe = "";
				final String[] itemAttrs = WeaponItemSprite.getItemAttrs(itemData[14]);
				if (itemAttrs != null)
				{
					final SkillProgress skillProgress = (SkillProgress)GameContext.skillHolder.getSkill();
					final int[] array = new int[24];
					describe = skillProgress.describe(array, itemAttrs[0], null);
				}
				// The sale price shown is three times itemData[8].
				final int n3 = itemData[8] * 3;
				final StringBuffer stringBuffer = new StringBuffer(this.titleText);
				stringBuffer.append("：\n");
				stringBuffer.append(describe);
				stringBuffer.append("，");
				stringBuffer.append(this.statsText);
				stringBuffer.append("\n\\0出售价格：\\2");
				stringBuffer.append(n3);
				final short[] wrapText = GameContext.canvas.wrapText(stringBuffer.toString(), this.detailWidth - 2);
				GameContext.canvas.drawWrappedText(Graphics2.font, stringBuffer.toString(), wrapText, this.detailX, this.detailY, 0, -1, 20);
			}
		}
		final int gridRows = this.gridRows;
		final int gridCols = this.gridCols;
		final int gridX = this.gridX;
		final int gridY = this.gridY;
		for (int j = 0; j < gridRows; ++j)
		{
			for (int k = 0; k < gridCols; ++k)
			{
				final int n4 = gridX + k * 22;
				final int n5 = gridY + j * 22;
				BaseScreen.drawSlot(n4, n5);
				GameContext.canvas.setTextColor(0);
				// First visible row; once the cursor passes the window, its row becomes the bottom
				// visible row.
				int n6 = n - gridRows + 1;
				if (n6 < 0)
				{
					n6 = 0;
				}
				final int n7 = (j + n6) * gridCols + k;
				if (n7 < length)
				{
					final ItemEntry itemInfo2 = InventoryManager.getItem(this.tabIndex, n7);
					final int field2 = itemInfo2.getField(1);
					if (field2 > 0)
					{
						final int field3 = itemInfo2.getField(2);
						BaseScreen.drawItemIcon(field2, n4 + 2, n5 + 2);
						BaseScreen.drawCount(n4 + 22 - 3, n5 + 22 - 11, field3, 5, 1);
						// Equipped items get a marker, and confirming one is refused in
						// handleEvent.
						if (itemInfo2.getField(3) == 1)
						{
							BaseScreen.drawEquipped(n4, n5);
						}
					}
				}
				else
				{
					// Cells beyond the bag's length are marked X.
					GameContext.canvas.drawText(Graphics2.font, "X", n4 + 4, n5 + 2, 20);
				}
			}
		}
		if (this.itemIndex >= 0)
		{
			Graphics2.setColor(16711680);
			final int n8 = gridX + n2 * 22;
			int n9 = gridY + n * 22;
			if (n >= gridRows)
			{
				n9 = gridY + (gridRows - 1) * 22;
			}
			BaseScreen.drawCursor(n8, n9);
		}
		// Rows needed for this bag, by ceiling division; a scroll bar appears only when they
		// exceed the visible rows.
		final int n10 = length / gridCols + ((length % gridCols != 0) ? 1 : 0);
		if (n10 > gridRows)
		{
			BaseScreen.drawScrollBar(this.originX + this.width - 5 - 3, gridY, 3, gridRows * 22 - 4, n, gridRows, n10);
		}
	}

	@Override
	public void switchMode(int n)
	{
		// A mode-1 request while the cursor is in the grid becomes mode 2 and only returns the
		// cursor to the tabs. From the tabs it stays mode 1 and sets backPending, and itemIndex is
		// reset to -1 in both cases.
		if (n == 1)
		{
			if (this.itemIndex >= 0)
			{
				n = 2;
			}
			else
			{
				this.backPending = true;
			}
		}
		this.itemIndex = -1;
		super.switchMode(n);
	}

	@Override
	public boolean handleEvent(final Message message)
	{
		final int[] data = message.getData();
		switch (message.getType())
		{
		case 2:
		{
			final int n = data[1];
			final int length = InventoryManager.bags[this.tabIndex].length;
			final int gridCols2 = this.gridCols;
			// Rows needed for this bag; n3 below lets the cursor reach at least every visible row.
			final int n2 = length / this.gridCols + ((length % this.gridCols != 0) ? 1 : 0);
			final int n3 = (n2 > this.gridRows) ? n2 : this.gridRows;
			if ((n & 0x102) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					// Moves one row up; the move is undone if the index would go negative.
					this.itemIndex -= gridCols2;
					if (this.itemIndex < 0)
					{
						this.itemIndex += gridCols2;
					}
				}
			}
			else if ((n & 0x4004) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					this.itemIndex += gridCols2;
					// Moves one row down; the move is undone if it passes the last cell of the n3
					// rows.
					if (this.itemIndex > gridCols2 * n3 - 1)
					{
						this.itemIndex -= gridCols2;
					}
				}
			}
			else if ((n & 0x408) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					--this.itemIndex;
					if (this.itemIndex < 0)
					{
						this.itemIndex = 0;
					}
				}
				else
				{
					// On the tab bar, left moves to the previous tab and wraps: from 0, (-1 + 5) %
					// 5 = 4.
					final int tabIndex = this.tabIndex - 1;
					this.tabIndex = tabIndex;
					this.tabIndex = (tabIndex + this.tabNames.length) % this.tabNames.length;
				}
			}
			else if ((n & 0x1010) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					++this.itemIndex;
					if (this.itemIndex > gridCols2 * n3 - 1)
					{
						this.itemIndex = gridCols2 * n3 - 1;
					}
				}
				else
				{
					// On the tab bar, right moves to the next tab and wraps from 4 back to 0.
					final int tabIndex2 = this.tabIndex + 1;
					this.tabIndex = tabIndex2;
					this.tabIndex = (tabIndex2 + this.tabNames.length) % this.tabNames.length;
				}
			}
			else if ((n & 0x40820) != 0x0)
			{
				// The first confirm on the tab bar enters the grid at slot 0 and clears
				// backPending.
				if (this.itemIndex < 0)
				{
					this.itemIndex = 0;
					this.backPending = false;
				}
				else if (this.itemIndex < length)
				{
					final ItemEntry itemInfo = InventoryManager.getItem(this.tabIndex, this.itemIndex);
					final int field = itemInfo.getField(1);
					if (field > 0)
					{
						// Items in tab 3 are refused with a message, and so are equipped items
						// (field 3 equal to 1).
						if (this.tabIndex == 3)
						{
							GameContext.showMessage("任务物品请勿放入仓库！", 1000);
							GameContext.showCursor(Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 33);
						}
						else if (itemInfo.getField(3) == 1)
						{
							GameContext.showMessage("请先把该装备卸除！", 1000);
							GameContext.showCursor(Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 33);
						}
						else
						{
							final short n4 = WeaponItemSprite.getItemData(field)[10];
							final int itemCount = InventoryManager.getItemCount(this.tabIndex, this.itemIndex);
							// The dialog gets 0 and the slot's count, and tag 142 routes its reply
							// to the type-3 branch below.
							GameContext.openDialog("-存入-", TextManager.getText(n4), 0, itemCount, 142, GameContext.shopMenu.handle);
						}
					}
				}
			}
			// Refreshes after every key so the detail text follows the cursor.
			this.refreshDetail();
			break;
		}
		case 3:
		{
			final int n5 = data[0];
			if (n5 == 142)
			{
				// The reply uses the current tabIndex and itemIndex, so both must be unchanged
				// since the dialog opened.
				final int quantity = data[1];
				final ItemEntry itemInfo2 = InventoryManager.getItem(this.tabIndex, this.itemIndex);
				final int field2 = itemInfo2.getField(1);
				final String[] strings = itemInfo2.getStrings();
				String single = null;
				if (strings.length > 2 && strings[2] != null)
				{
					single = strings[2];
				}
				final ItemEntry itemInfo3 = WeaponItemSprite.createItemInfo(field2, quantity, single);
				String s = "存入成功！";
				// The item is stored first and removed from the bag only on success, so a full
				// warehouse leaves the bag unchanged.
				if (InventoryManager.addToStorage(itemInfo3))
				{
					InventoryManager.removeFromBagSlot(this.tabIndex, quantity, this.itemIndex);
					TaskManager.onItemAction(field2, quantity, 2);
				}
				else
				{
					s = "存入失败！请检查仓库剩余容量！";
				}
				GameContext.showMessage(s, 1000);
				GameContext.showCursor(Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 33);
				break;
			}
			break;
		}
		}
		return true;
	}
}
