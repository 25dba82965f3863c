/*
 * Shows a centered pop-up card for one item slot. show() reads the slot's record id, looks up its
 * record, loads base and maximum stat arrays, builds the name, rank, level, profession and type
 * texts, and sizes the panel. render() then draws that cached state each frame, and handleEvent()
 * closes the panel on a key press. show() must run before render(), because render reads the
 * arrays and geometry that show() fills. Flag 16 marks the panel as open: show() sets it and
 * subscribes to messages, while hide() clears it, unsubscribes and restores the game state
 * captured at the end of show().
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.ItemSlot;

import javax.microedition.lcdui.Graphics;

public final class CharacterPanel extends BaseScreen {
	
	private int roleId;
	private ItemSlot dataSource;	//各属性的数据来源
	private String descText = "";
	private String nameText = "";
	private String typeName = "";
	private String professionName = "";	//职业
	private String attributeName = "";	//属性
	private String rankName = "";	//优秀等级
	private int level;		//等级要求
	private int typeId;
	
	private int[] baseStats = null;	//基本属性
	private int[] maxStats = null; 	//最大属性
	private short[] wrappedLines = null;
	
	/**
	 * Game state captured at the end of show() and handed back to Game.restoreState in hide().
	 */
	private int[] savedState = new int[2];
	
	private int panelX;
	private int panelY;
	private int panelHeight;
	private int innerX;
	private int innerY;
	private int innerWidth;
	/**
	 * Height of one wrapped description line plus leading, taken from the first wrapped line and
	 * added once to the panel height.
	 */
	private int textHeight;
	/**
	 * Static, so shared by every panel: -1 while a panel is open and taking input, 0 after hide()
	 * (render and handleEvent then both stop), and positive values count down by frame time to 0.
	 */
	private static int countdown = -1;

	private boolean showLevel = false;
	private boolean showProfession = false;
	
	public CharacterPanel() {
		setFlag(32, true);
		optionBytes = new byte[] {
				2
		};
	}
	public final void render() {
		// Nothing is drawn unless flag 16 is set; a countdown of 0 also stops drawing even if the
		// flag is still set.
		if (!hasFlag(16) || countdown == 0) {
			return;
		}
		if (countdown > 0) {
			countdown -= Graphics2.deltaTime;
			if (countdown <= 0) {
				countdown = 0;
			}
		}
		if (roleId > 0) {	//可能有数据	
			// 绘制背景
			Graphics2.setBackgroundColor(0xaf000000);
			Graphics2.drawFrame(Graphics2.canvas, panelX, panelY, 160, panelHeight);
			Graphics2.setColor(0xFFFFFF);
			Graphics2.fillRect(panelX, panelY, 160, 2);
			Graphics2.fillRect(panelX, panelY, 2, panelHeight);
			Graphics2.fillRect(panelX + 160, panelY, 2, panelHeight);
			Graphics2.fillRect(panelX, panelY + panelHeight, 160, 2);
			Game.textTable.setStyle(0);
			
			// 绘制名称和等级
			int stack = innerX + innerWidth - 90;
			Game.textTable.drawString(Graphics2.canvas, nameText, innerX + (innerWidth >> 1), innerY, Graphics.HCENTER | Graphics.TOP);
			// An empty rankName means meta[14] was outside 1..5; that fallback text is drawn 4 px
			// further left than a rank.
			if (rankName.equals("")) { // 暂无排名
				Game.textTable.drawString(Graphics2.canvas, "普通", innerX + innerWidth - 4, innerY, Graphics.RIGHT | Graphics.TOP);
			} else
				Game.textTable.drawString(Graphics2.canvas, rankName + "级", innerX + innerWidth, innerY, Graphics.RIGHT | Graphics.TOP);
			
			// 绘制标签
			Game.textTable.setStyle(6);
			Game.textTable.drawString(Graphics2.canvas, "等级：", innerX, innerY + 14, Graphics.LEFT | Graphics.TOP);
			Game.textTable.drawString(Graphics2.canvas, "职业：", stack, innerY + 14, Graphics.LEFT | Graphics.TOP);
			Game.textTable.drawString(Graphics2.canvas, "类型：", innerX, innerY + 28, Graphics.LEFT | Graphics.TOP);
			Game.textTable.drawString(Graphics2.canvas, "属性：", stack, innerY + 28, Graphics.LEFT | Graphics.TOP);
			
			// Style 8 marks a level requirement the player has not reached; showLevel was decided
			// in show().
			if (!showLevel) 
				Game.textTable.setStyle(8);	
			else 
				Game.textTable.setStyle(0);	
			
			// 绘制数值
			Game.textTable.drawString(Graphics2.canvas, "" + level, innerX + 35, innerY + 14, Graphics.LEFT | Graphics.TOP);
			
			if (!showProfession) 
				Game.textTable.setStyle(8);	
			else 
				Game.textTable.setStyle(0);	
			Game.textTable.drawString(Graphics2.canvas, professionName, stack + 35, innerY + 14, Graphics.LEFT | Graphics.TOP);	
			
			Game.textTable.setStyle(0);
			Game.textTable.drawString(Graphics2.canvas, typeName, innerX + 35, innerY + 28, Graphics.LEFT | Graphics.TOP);
			Game.textTable.drawString(Graphics2.canvas, attributeName, stack + 35, innerY + 28, Graphics.LEFT | Graphics.TOP);
			
			// 绘制分割线
			Graphics2.setColor(0xFFFFFF);
			Graphics2.fillRect(panelX, innerY + 42, 160, 1);
			
			// show() allocates 24 entries, but only indices 0..11 get a name of their own in the
			// switch below.
			int count = baseStats.length;
			String attrName, bonusText = null;
			attrName = "";
			int base, end, left, y = innerY + 1;
			int pos = 0;
			
			// Types 1..4 show the wrapped description below the separator instead of stats.
			if (typeId > 4 || typeId <= 0) {	// 类型 1~4 显示描述，其余显示属性
				for (int i = 0; i < count; i++) {
					switch (i) {
						case 0:		attrName = "力量";		break;
						case 1:		attrName = "敏捷";		break;
						case 2:		attrName = "体质";		break;
						case 3:		attrName = "幸运";		break;
						case 4:		attrName = "攻击";		break;	
						case 5:		attrName = "防御";		break;
						case 6:		attrName = "闪避";		break;
						case 7:		attrName = "命中";		break;
						case 8:		attrName = "暴击";		break;	
						case 9:		attrName = "韧性";		break;
						case 10:	attrName = "血量";		break;
						case 11:	attrName = "蓝量";		break;
						default:									break;
					}
					base = baseStats[i];
					end  = maxStats[i];
					left = end - base;
					// Each positive gap between maximum and base adds the stat name and gap to one
					// comma-joined bonus line; for example, base 10 and max 13 adds +3.
					if (left > 0) {
						bonusText = bonusText == null ? "\\3附加：" : bonusText + "\\0，";	
						bonusText += "\\3" + attrName + "\\4+" + left + "\\0";
					}
					// Only stats with a positive base are laid out, two per row: even pos at
					// innerX, odd pos at stack + 20, in row 3 + pos/2. For example, pos 3 lands in
					// the right column at y = innerY + 57.
					if (base > 0) {
						int xx = innerX;
						if ((pos & 1) != 0) {
							xx = stack + 20;
						}
						y = innerY + 14 * (3 + (pos >> 1)) + 1;
						Game.textTable.setStyle(0);
						if (!attrName.equals("")) {
							pos++;
							Game.textTable.drawString(Graphics2.canvas, attrName + "：", xx, y, Graphics.LEFT | Graphics.TOP);
							// trends comes from the base class; -1 draws icon 91 with style 1, 1
							// draws icon 90 with style 2, and other values leave style 0.
							if (i < trends.length) {
								switch (trends[i]) {
									case -1:
										Game.textTable.setStyle(1);
										icons.drawIcon(Graphics2.canvas, 91, xx + 33 + 32, y + 2, 0);
									break;
									case 0:
										Game.textTable.setStyle(0);
									break;
									case 1:
										Game.textTable.setStyle(2);
										icons.drawIcon(Graphics2.canvas, 90, xx + 33 + 32, y + 2, 0);
									break;
								}
							}
							Game.textTable.drawString(Graphics2.canvas, "" + base, xx + 33, y, Graphics.LEFT | Graphics.TOP);	
						}
					}
				} 
				
				if (bonusText != null) {
					// The bonus line goes one row below the last stat row drawn.
					y += 14;
					Game.textTable.setStyle(0);
					Game.textTable.drawString(Graphics2.canvas, bonusText, innerX, y, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				y = innerY + 42 + 1;
				if (descText != null && !descText.equals("")) {
					Game.textTable.setStyle(0);	
					// Rewrapped every frame at 152 px to match innerWidth.
					wrappedLines = Game.textTable.wrapLines(descText, 152);
					Game.textTable.drawWrapped(Graphics2.canvas, descText, wrappedLines, innerX, y, 0, -1, Graphics.LEFT | Graphics.TOP);
				}
			}
		}		
	}

	public final void show(ItemSlot data) {
		setFlag(16, true);
		Message.subscribe(this);
		dataSource = data;
		countdown = -1;
		// Slot int 1 holds the record id; a value of 0 or below skips all record loading.
		roleId = dataSource.getInt(1);
		if (roleId > 0) {	//可能有数据
			reset();
			loadSlot(dataSource);
			
			int[] meta = ItemData.getRecord(roleId);
			nameText = TextTable.getString(meta[12]);
			descText = TextTable.getString(meta[13]);
			wrappedLines = Game.textTable.wrapLines(descText, 152);
			textHeight = Game.textTable.getGlyphHeight(wrappedLines[0]) + Game.textTable.getLeading();
			
			level = meta[4];
			// Compared before level is clamped to 1, so a record level of 0 or below always counts
			// as reached.
			if (Game.store.getLevel() >= level) {
				showLevel = true;
			} else 
				showLevel = false;
			
			switch (meta[14]) {
				case 1:
					rankName = "D";
				break;
				case 2:
					rankName = "C";
				break;
				case 3:
					rankName = "B";
				break;
				case 4:
					rankName = "A";
				break;
				case 5:
					rankName = "S";
				break;
				default:
					rankName = "";
				break;
			}
			
			if (level <= 0) {
				level = 1;
			}
			
			int attr = 0;
			baseStats = new int[24];
			maxStats = new int[24];
			
			String[] fields = ItemData.getNames(meta[16]);
			String str = dataSource.getText(0);
			// If the name list or slot text is missing, both arrays stay all zero and attr stays
			// 0.
			if (fields != null && str != null) {
				BaseStore dst = (TaskProgress) Game.store.getProgress();
				dst.load(baseStats, fields[0], null);	//基本属性
				dst.load(maxStats, str, null);			//最大属性
				// Integer.valueOf throws NumberFormatException when fields[2] is not a decimal
				// integer.
				attr = Integer.valueOf(fields[2]).intValue();
			}	
			attributeName = ItemData.getAttributeName(attr);
			typeId = meta[0];
			typeName = ItemData.getTypeName(typeId);
			
			// 按位判断职业是否相符
			int[] stepInfo = Game.store.getProgress().getFlags();
			
			int profession = meta[5];
			// The profession is a bit mask tested against flag word 20; profession 0 never
			// matches, so that name is always drawn in style 8.
			if ((stepInfo[20] & profession) != 0) 
				showProfession = true;
			else 
				showProfession = false;
				
			// Values not listed fall through to "任意".
			switch (profession) {
				case 0:
					professionName = "初心者";
				break;
				case 1:
					professionName = "战士";
				break;
				case 2:
					professionName = "法师";
				break;
				case 5:
					professionName = "怒战士";
				break;
				case 9:
					professionName = "狂战士";
				break;
				case 17:
					professionName = "冰魔剑士";
				break;
				case 33:
					professionName = "火魔勇士";
				break;
				case 65:
					professionName = "混沌骑士";
				break;
				case 129:
					professionName = "狂魔斗士";
				break;
				case 257:
					professionName = "狂战士";
				break;
				case 513:
					professionName = "魔战士";
				break;
				case 1026:
					professionName = "寒冰魔导";
				break;
				case 2050:
					professionName = "火焰魔导";
				break;
				default:
					professionName = "任意";
				break;
			}
		} else {
			descText = "";
		}
		
		// 重新计算面板大小
		int count = baseStats == null ? 0 : baseStats.length;
		int valid = 0;
		
		if (typeId > 4 || typeId <= 0) {
			for (int i = 0; i < count; i++) {
				if (baseStats[i] > 0) valid++;
			}
		}
		
		// Three rows for the name and labels, plus one row per pair of stats rounded up, then the
		// text height and 8 px padding; for example, 5 stats give 14*6 = 84 + textHeight + 8.
		panelHeight = 14 * (3 + (valid >> 1) + valid % 2) + textHeight + 8;
		// The panel is centered on screen, and the inner area is inset 4 px on each side.
		panelY = (Graphics2.getHeight() - panelHeight) >> 1;
		panelX = (Graphics2.getWidth() - 160) >> 1;
		innerWidth = 152;
		innerX = panelX + 4;
		innerY = panelY + 4;
		
		savedState = Game.captureState();
	}

	public final void hide() {
		if (!hasFlag(16)) {
			return;
		}
		setFlag(16, false);
		Message.unsubscribe(this);
		Game.restoreState(savedState, true);
		
		roleId = -1;
		// Setting countdown to 0 stops render and makes handleEvent refuse messages.
		countdown = 0;
	}

	public final boolean handleEvent(Message message) {
		// Only an open panel (countdown -1) takes messages; it returns true for every message it
		// receives, not just the closing key.
		if (countdown >= 0) {
			return false;
		}
		
		int[] arg = message.getData();
		switch (message.getType()) {
			case 2:
				int key = arg[1];
				int action = arg[0];
				// Message type 2 carries the action in arg[0] and key bits in arg[1]; action 1
				// with bit 0x80000 closes the panel.
				if (action == 1 && (key & 0x80000) != 0) {
					hide();
				}
			break;	
		}
		return true;
	}
}
