/*
 * Lets the player choose a count from 0 to a limit for one item and reports it as a message. setup
 * fills the name, description, unit price and limit, and setItemId and setSlot say what the result
 * applies to. open sets state bit 16 and registers for messages. While that bit is set, draw
 * paints the box and handleEvent steps the count, then confirms or cancels and closes.
 */
package com.dorverel.app;

import engine.Graphics2;

public final class QuantityPicker extends SpriteObject
{
	public static QuantityPicker create(String name, String desc, int price, int maxNum)
	{
		QuantityPicker p = new QuantityPicker();
		p.setup(name, desc, price, maxNum);
		return p;
	}
	
	public QuantityPicker()
	{
		this.actions = new int[]{2, 3};
	}
	
	public void setup(String name, String desc, int price, int maxNum)
	{
		this.name = name;
		this.desc = desc;
		this.unitPrice = price;
		// A limit of zero or less falls back to 99.
		this.maxCount = maxNum > 0 ? maxNum : 99;
	}
	
	public void setSlot(int slot)
	{
		this.slot = slot;
	}
	
	public void setItemId(int itemId)
	{
		this.itemId = itemId;
	}

	public void open()
	{
		this.setState(16, true);
		// Call setup first: open does not reset anything, and a closed picker has its name,
		// description and limit cleared.
		Message.registerListener(this);
	}
	
	private void close()
	{
		// Guarded so a second close does not unregister again; itemId and slot are kept for the
		// next use.
		if (!this.hasState(16))
			return;
		this.setState(16, false);
		Message.unregisterListener(this);
		this.name = null;
		this.desc = null;
		this.unitPrice = 0;
		this.count = 0;
		this.maxCount = 0;
	}
	
	public void draw()
	{
		if (!this.hasState(16))
			return;
		int left = QuantityPicker.boxX;
		int top = QuantityPicker.boxY;
		Graphics2.setAlphaColor(-1358954496);//0xAF000000
		Graphics2.fillAlphaRect(Graphics2.font, left, top, 100, 80);
		Graphics2.setDrawColor(0xffffff);
		// 边框
		Graphics2.fillRect(left, top, 100, 2);
		// The bottom and right strips start at offsets 80 and 100, so the frame covers 102 by 82
		// pixels.
		Graphics2.fillRect(left, top + 80, 100, 2);
		Graphics2.fillRect(left, top, 2, 80);
		Graphics2.fillRect(left + 100, top, 2, 80);
		
		Game.textPainter.setTextColor(0);
		Game.textPainter.drawText(Graphics2.font, this.name, QuantityPicker.nameX, QuantityPicker.nameY, 3);
		
		Game.textPainter.drawText(Graphics2.font, this.desc, QuantityPicker.descX, QuantityPicker.descY, 3);
		
		Game.textPainter.setTextColor(0);
		Game.textPainter.drawText(Graphics2.font, "<<[ ", QuantityPicker.countX - 15, QuantityPicker.countY, 3);
		Game.textPainter.setTextColor(2);
		Game.textPainter.drawText(Graphics2.font, "" + this.count, QuantityPicker.countX, QuantityPicker.countY, 3);
		Game.textPainter.setTextColor(0);
		Game.textPainter.drawText(Graphics2.font, " ]>>", QuantityPicker.countX + 15, QuantityPicker.countY, 3);

		if (this.unitPrice > 0) {
			Game.textPainter.setTextColor(6);
			// For a unit price of 25 and a count of 4 the subtotal is 100, and with 90 gold it
			// gets the low-funds code.
			int subtotal = this.unitPrice * this.count;
			// 文本颜色控制码：金钱不足时用 \1
			String color = Game.wallet.getGold() >= subtotal ? "\\2" : "\\1";
			Game.textPainter.drawText(Graphics2.font, "金币：" + color + subtotal + "\\0", QuantityPicker.priceX, QuantityPicker.priceY, 3);
		}
		
	}
		
	public boolean handleEvent(Message message)
	{
		int data[] = message.getData();
		switch(message.getType()) {
			case 2:
				int counters = message.getData()[0];
				int pressed = data[1];
				// Only single-count presses with none of the bits in 0x102 or 0x4004 are handled;
				// any other press is still reported as handled.
				if (counters == 1 && (pressed & 0x102) == 0 && (pressed & 0x4004) == 0) {
					
					// Stepping wraps around: with a limit of 5, going down from 0 gives 5 and
					// going up from 5 gives 0.
					if ((pressed & 0x408) != 0) {
						if (this.count > 0)
							--this.count;
						else
							this.count = this.maxCount;
					} else if ((pressed & 0x1010) != 0) {
						if (this.count < this.maxCount)
							++this.count;
						else
							this.count = 0;
					} else if ((pressed & 0x40820) != 0) {
						new StringBuffer().append("count = ").append(this.count);
						// A count of 0 closes without sending anything.
						if (this.count > 0)
							Message.dispatch(Message.obtain(3, new int[]{this.itemId, this.count}, null, 0, this.slot));
						close();
					} else if ((pressed & 0x80000) != 0) {
						close();
					}
					
				}
				break;
		}
		return true;
	}
	
	
    private String name;
    private String desc;
    private int unitPrice;
    private int count;
    private int maxCount;
	private int itemId;
	private int slot = 0;
    
    /**
     * Positions are fixed when the class loads. With a screen 240 pixels wide, boxX is (240 - 100)
     * >> 1 = 70, and every text line is centred on half the width.
     */
    private static final int boxX = (Graphics2.getWidth() - 100) >> 1;
    private static final int boxY = (Graphics2.getHeight() - 80) >> 1;
    private static final int nameX = Graphics2.getWidth() >> 1;
    private static final int nameY = boxY + 10;
    private static final int descX = Graphics2.getWidth() >> 1;
    private static final int descY = boxY + 28;
    private static final int countX = Graphics2.getWidth() >> 1;
    private static final int countY = boxY + 48;
    private static final int priceX = Graphics2.getWidth() >> 1;
    private static final int priceY = boxY + 70;
	
}
