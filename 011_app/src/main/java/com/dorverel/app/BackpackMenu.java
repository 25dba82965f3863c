/*
 * Shows the storage contents in InventoryManager.items as a scrollable grid with a detail panel
 * below it, and moves chosen quantities back into the bag. enterMenu counts the filled slots
 * before calling layoutGrid, so the row count uses the current total, and then refreshDetail
 * caches the selected item's name and stats text. On confirm, handleEvent opens a quantity dialog
 * tagged 143. The dialog's reply comes back as a type-3 message carrying that tag and the
 * quantity, and the item is added to the bag before it is taken from storage. paintMenu draws the
 * panel, the visible rows and the cursor from this shared state.
 */
package com.dorverel.app;

import com.dorverel.app.graphics.Graphics2;
import com.dorverel.app.graphics.ItemEntry;

/**
 * 仓库取出菜单
 */
public final class BackpackMenu extends BaseScreen
{
	/**
	 * Detail panel rectangle, placed directly below the grid; layoutGrid recomputes it together
	 * with the grid fields.
	 */
	private int detailX;
	private int detailY;
	private int detailWidth;
	private int detailHeight;
	private int gridX;
	private int gridY;
	private int gridWidth;
	private int gridHeight;
	private int gridRows;
	private int gridCols;
	/**
	 * Number of grid rows needed to hold itemCount entries, rounded up; it is compared with
	 * gridRows to decide whether to scroll.
	 */
	private int pageCount;
	private int itemCount;
	/**
	 * Linear slot index of the cursor; its row is itemIndex / gridCols and its column is itemIndex
	 * % gridCols.
	 */
	private int itemIndex;
	private String titleText;
	private String statsText;

	@Override
	public void layoutGrid(final int n)
	{
		super.layoutGrid(n);
		// Vertical space left for the grid and detail panel after the fixed offsets. With height
		// 200 this is 132, n3 is 128, and the 40% share of n3 (n4) is 51 for the grid.
		final int n2 = this.height - 31 - 25 - 12;
		final int width = this.width - 24;
		final int n3 = n2 - 4;
		final int n4 = n3 * 40 / 100;
		// Each slot takes 22 px including a 4 px gap, so a remainder of at least 18 px still fits
		// one more slot. For example, 51 gives 2 + 7/18 = 2 rows, while 62 gives 2 + 18/18 = 3.
		this.gridRows = n4 / 22 + n4 % 22 / 18;
		this.gridCols = width / 22 + width % 22 / 18;
		// Ceiling division on itemCount, so itemCount must already be set; this is why enterMenu
		// counts the slots before calling layoutGrid.
		this.pageCount = this.itemCount / this.gridCols + ((this.itemCount % this.gridCols != 0) ? 1 : 0);
		this.gridWidth = this.gridCols * 22 - 4 + 4;
		this.gridHeight = this.gridRows * 22 - 4 + 4;
		// Centres the grid horizontally; the detail panel below reuses this x and width.
		this.gridX = this.originX + (this.width - this.gridWidth >> 1);
		// The detail panel takes whatever part of n3 the grid does not use; in the 200 px example
		// that is 128 - 44 = 84.
		final int detailHeight = n3 - this.gridHeight;
		// Centres the grid, the gap and the detail panel within n2. In the example 132 - 44 - 4 -
		// 84 = 0, so the grid sits 43 px below originY.
		this.gridY = this.originY + 31 + 12 + (n2 - this.gridHeight - 4 - detailHeight >> 1);
		this.detailWidth = this.gridWidth;
		this.detailHeight = detailHeight;
		this.detailX = this.gridX;
		this.detailY = this.gridY + this.gridHeight + 4;
	}

	@Override
	public void enterMenu()
	{
		super.enterMenu();
		super.switchMode(2);
		// The cursor starts on the first slot, so the detail text refreshed below is for items[0].
		this.itemIndex = 0;
		this.backPending = true;
		this.itemCount = InventoryManager.countFilledSlots();
		this.layoutGrid(11);
		this.refreshDetail();
	}

	@Override
	public void leaveMenu()
	{
		super.leaveMenu();
	}

	@Override
	public boolean handleEvent(final Message message)
	{
		final int[] data = message.getData();
		switch (message.getType())
		{
		case 2:
		{
			// data[1] is a key bitmask. The branches are tested in order, so only the first
			// matching group acts.
			final int n = data[1];
			final int gridCols = this.gridCols;
			// The cursor may roam over at least every visible row, even when there are fewer items
			// than slots shown.
			int n2 = this.pageCount;
			if (n2 < this.gridRows)
			{
				n2 = this.gridRows;
			}
			if ((n & 0x102) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					// Moves one row up; on the top row the subtraction goes negative and is
					// undone, so the cursor stays where it was.
					this.itemIndex -= gridCols;
					if (this.itemIndex < 0)
					{
						this.itemIndex += gridCols;
					}
				}
			}
			else if ((n & 0x4004) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					// Moves one row down; if that passes the last cell of the n2 rows, the move is
					// undone.
					this.itemIndex += gridCols;
					if (this.itemIndex > gridCols * n2 - 1)
					{
						this.itemIndex -= gridCols;
					}
				}
			}
			else if ((n & 0x408) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					// Moves one slot left, clamped at index 0 rather than wrapping.
					--this.itemIndex;
					if (this.itemIndex < 0)
					{
						this.itemIndex = 0;
					}
				}
			}
			else if ((n & 0x1010) != 0x0)
			{
				if (this.itemIndex >= 0)
				{
					++this.itemIndex;
					// Moves one slot right, clamped to the last cell of the n2 rows; with 6
					// columns and 3 rows that cell is 17.
					if (this.itemIndex > gridCols * n2 - 1)
					{
						this.itemIndex = gridCols * n2 - 1;
					}
				}
			}
			else if ((n & 0x40820) != 0x0 && this.itemIndex < this.itemCount)
			{
                // Confirm acts only on a slot that holds an entry. The dialog gets 0 and the
                // stored count (field 2), and tag 143 routes its reply to the type-3 branch below.
                final ItemEntry itemInfo = InventoryManager.items[this.itemIndex];
                final int itemId = itemInfo.getField(1);
                final int itemCount = itemInfo.getField(2);
                final short[] itemData = WeaponItemSprite.getItemData(itemId);
                final short n3 = itemData[10];
                GameContext.openDialog("-取出-", TextManager.getText(n3), 0, itemCount, 143,
                                GameContext.shopMenu.handle);
            }
			// Runs after every key, so the cached title and stats follow the cursor's slot.
			this.refreshDetail();
			final StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("m_itemIndex = ").append(this.itemIndex);
			break;
		}
		case 3:
		{
			final int n4 = data[0];
			// data[0] is the dialog tag; only the withdraw dialog's 143 is handled here.
			if (n4 == 143)
			{
				// Quantity chosen in the dialog. itemIndex is reused here, so the cursor must not
				// have moved since the dialog opened.
				final int quantity = data[1];
				final ItemEntry itemInfo2 = InventoryManager.items[this.itemIndex];
				final int field = itemInfo2.getField(1);
				String s = "成功取出！";
				final String[] strings = itemInfo2.getStrings();
				String single = null;
				// Carries the entry's third string, when present, over to the new bag item.
				if (strings.length > 2 && strings[2] != null)
				{
					single = strings[2];
				}
				// The item is added to the bag first and removed from storage only if that
				// succeeds, so a full bag leaves storage unchanged and shows the failure text.
				if (InventoryManager.addItemByType(WeaponItemSprite.createItemInfo(field, quantity, single)))
				{
					InventoryManager.takeFromStorage(this.itemIndex, quantity);
					TaskManager.onItemAction(field, quantity, 3);
				}
				else
				{
					s = "取出失败！请检查背包剩余空间！";
				}
				// Recounts after a withdrawal so that an emptied slot drops out of the drawn grid.
				this.itemCount = InventoryManager.countFilledSlots();
				GameContext.showMessage(s, 1000);
				GameContext.showCursor(Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 33);
			}
			break;
		}
		}
		return true;
	}

	private void refreshDetail()
	{
		final int itemIndex = this.itemIndex;
		final ItemEntry itemInfo = InventoryManager.items[itemIndex];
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
		// Nothing is drawn until flag 16 is set on the screen.
		if (!this.isFlagSet(16))
		{
			return;
		}
		super.paintMenu();
		final int itemIndex = this.itemIndex;
		final int gridCols = this.gridCols;
		// Cursor row and column, used both for the scroll offset and for the red cursor position.
		final int n = itemIndex / gridCols;
		final int n2 = itemIndex % gridCols;
		Graphics2.setColor(7500402);
		GameContext.canvas.setTextColor(0);
		drawTitleBar(this.originX + (this.width >> 1), this.originY);
		GameContext.canvas.drawText(Graphics2.font, "取出", this.originX + (this.width >> 1), this.originY + 13, 3);
		GameContext.canvas.drawText(Graphics2.font, "道具列表", this.gridX - 2, this.gridY - 16, 20);
		Graphics2.setColor(0);
		Graphics2.fillRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
		Graphics2.setColor(7500402);
		Graphics2.drawRect(this.detailX - 2, this.detailY - 2, this.detailWidth, this.detailHeight);
		// Detail text is built only when the cursor is on a slot within itemCount.
		if (this.itemCount > 0 && itemIndex < this.itemCount && itemIndex >= 0)
		{
			final ItemEntry itemInfo = InventoryManager.items[itemIndex];
			final int field = itemInfo.getField(1);
			final short[] itemData = WeaponItemSprite.getItemData(field);
			String describe = "";
			String[] itemAttrs = null;
			if (itemData != null)
			{
				itemAttrs = WeaponItemSprite.getItemAttrs(itemData[14]);
			}
			if (itemAttrs != null)
			{
				final SkillProgress skillProgress = (SkillProgress)GameContext.skillHolder.getSkill();
				final int[] array = new int[24];
				describe = skillProgress.describe(array, itemAttrs[0], null);
			}
			if (field > 0)
			{
				// Level comes from the item data and is shown as at least 1.
				short n3 = itemData[4];
				if (n3 <= 0)
				{
					n3 = 1;
				}
				final short n4 = itemData[5];
				String s = "任意";
				// Maps the item's class code to a class name; codes not listed keep "任意".
				switch (n4)
				{
				case 0:
				{
					s = "初心者";
					break;
				}
				case 1:
				{
					s = "战士";
					break;
				}
				case 2:
				{
					s = "法师";
					break;
				}
				case 5:
				{
					s = "怒战士";
					break;
				}
				case 9:
				{
					s = "狂战士";
					break;
				}
				case 17:
				{
					s = "冰魔剑士";
					break;
				}
				case 33:
				{
					s = "火魔勇士";
					break;
				}
				case 65:
				{
					s = "混沌骑士";
					break;
				}
				case 129:
				{
					s = "狂魔斗士";
					break;
				}
				case 257:
				{
					s = "狂战士";
					break;
				}
				case 513:
				{
					s = "魔战士";
					break;
				}
				case 1026:
				{
					s = "寒冰魔导";
					break;
				}
				case 2050:
				{
					s = "火焰魔导";
					break;
				}
				}
				// Masks the price so the short is read as unsigned, 0 to 65535.
				final int n5 = itemData[9] & 0xFFFF;
				final StringBuffer stringBuffer = new StringBuffer(this.titleText);
				stringBuffer.append("：\n");
				stringBuffer.append(new StringBuffer().append("等级：").append(n3).append("，职业：").append(s).toString());
				stringBuffer.append("\n");
				stringBuffer.append(describe);
				stringBuffer.append("，");
				stringBuffer.append(this.statsText);
				stringBuffer.append("\n\\0价格：\\2");
				stringBuffer.append(n5);
				// Wraps to the panel width less 2 px, then draws the same text with those breaks.
				final short[] wrapText = GameContext.canvas.wrapText(stringBuffer.toString(), this.detailWidth - 2);
				GameContext.canvas.drawWrappedText(Graphics2.font, stringBuffer.toString(), wrapText, this.detailX, this.detailY, 0, -1, 20);
			}
		}
		final int gridRows = this.gridRows;
		final int gridX = this.gridX;
		final int gridY = this.gridY;
		final int itemCount2 = this.itemCount;
		for (int i = 0; i < gridRows; ++i)
		{
			for (int j = 0; j < gridCols; ++j)
			{
				final int n6 = gridX + j * 22;
				final int n7 = gridY + i * 22;
				BaseScreen.drawSlot(n6, n7);
				GameContext.canvas.setTextColor(0);
				// First visible row; once the cursor passes the window, its row becomes the bottom
				// visible row. With 2 visible rows and the cursor on row 4, rows 3 and 4 are
				// shown.
				int n8 = n - gridRows + 1;
				if (n8 < 0)
				{
					n8 = 0;
				}
				final int n9 = (i + n8) * gridCols + j;
				// Slots past itemCount are drawn empty.
				if (n9 < itemCount2)
				{
					final ItemEntry itemInfo2 = InventoryManager.items[n9];
					final int field2 = itemInfo2.getField(1);
					final int field3 = itemInfo2.getField(2);
					BaseScreen.drawItemIcon(field2, n6 + 2, n7 + 2);
					if (field2 > 0)
					{
						BaseScreen.drawCount(n6 + 22 - 3, n7 + 22 - 11, field3, 5, 1);
					}
				}
			}
		}
		if (itemIndex >= 0)
		{
			Graphics2.setColor(16711680);
			final int n10 = gridX + n2 * 22;
			int n11 = gridY + n * 22;
			// Once the grid has scrolled, the cursor row is the bottom visible row, so the cursor
			// is drawn there.
			if (n >= gridRows)
			{
				n11 = gridY + (gridRows - 1) * 22;
			}
			BaseScreen.drawCursor(n10, n11);
		}
		final int pageCount = this.pageCount;
		// A scroll bar appears only when the rows needed exceed the visible rows.
		if (pageCount > gridRows)
		{
			BaseScreen.drawScrollBar(this.originX + this.width - 5 - 3, gridY, 3, gridRows * 22 - 4, n, gridRows, pageCount);
		}
	}
}
