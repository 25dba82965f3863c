/*
 * Shows a centred pop-up panel with an item's details. show reads the item's id and stat string
 * from a Record, looks up its data row, and works out the title, description, level and job
 * requirements with pass or fail marks, rank, element, category and stats. It also sizes the
 * panel, pauses the game and saves the controller state. render draws the panel each frame while
 * visibility flag 16 is set. handleEvent closes it through hide, which restores the saved
 * controllers and starts nothing until show is called again.
 */
package com.dorverel.app;

import engine.Record;
import engine.Util;
import engine.Widget;

public final class ItemInfoPanel extends GameCore {
	/*
	 *  这个窗口显示物品信息
	 */
	private Record itemInfo;
	private int itemId;
	private String description = "";
	private String title = "";

	private String typeName = "";
	private String jobName = "";
	private String attrName = "";
	private String rankName = "";
	
	private int requiredLevel;
	private int category;
	private int[] statValues = null;
	private short[] textLines = null;
	
	/**
	 * Holds the controller state saved by show; hide hands it back to restoreControllers, so hide
	 * must follow the same show.
	 */
	private int[] savedState = new int[2];

	private int panelX, panelY, panelHeight, textX, textY, panelWidth;
	private int lineHeight;
	/**
	 * Shared by all panels: -1 means active, a positive value is milliseconds left before drawing
	 * stops, and 0 means hidden with no input handling.
	 */
	static private int cooldown = -1;
	
	private boolean pauseGame;
	/**
	 * Bit mask tested against the id of an incoming event in handleEvent, and against 0x820 to
	 * decide whether the extra sprite is drawn.
	 */
	private int flags = 524288;
	private Widget sprite; 
	private boolean levelOk = false;
	private boolean jobOk = false;
	
	public ItemInfoPanel() {
		super();
		setFlag(32, true);
		eventCodes = new int[1];
		eventCodes[0] = 2;

	}
	
	public static void startCooldown(int n) {
		// Always starts 3000 ms whatever n is; render counts it down with the frame time.
		cooldown = 3000;
	}
	
	public void render() {
		// Nothing is drawn when the panel is not shown or the cooldown has already reached zero.
		if (!hasFlag(16) || cooldown==0)
			return;

		if(cooldown>0) {
			// The cooldown is clamped to 0 so that later frames hit the early return above.
			if((cooldown -= Util.frameTime) <=0) {
				cooldown = 0; 
			}
		}
		
		if(itemId>0) {
		ItemInfoPanel hc = this;
		Util.setAlphaColor(-1358954496);
		Util.fillAlphaRect(Util.graphics, hc.panelX, hc.panelY, 160, hc.panelHeight);
		Util.setColor(16777215);
		Util.fillRect(hc.panelX, hc.panelY, 160, 2);
		Util.fillRect(hc.panelX, hc.panelY, 2, hc.panelHeight );
		Util.fillRect(hc.panelX+160, hc.panelY, 2, hc.panelHeight);
		Util.fillRect(hc.panelX, hc.panelY + hc.panelHeight, 160, 2);
		
		GameManager.font.setColor(0);

		// Start of the right-hand column: with panelWidth 152 this is textX + 77.
		int t = textX + panelWidth - 75;
		GameManager.font.drawString(Util.graphics, title, textX+(panelWidth>>1), textY, 1|16);

		// An empty rank (rank code outside 1 to 5) shows the plain label instead of a grade
		// letter.
		if(rankName.equals("")) {
			GameManager.font.drawString(Util.graphics, "普通", textX+panelWidth-4, textY, 8|16);
		} else {
			GameManager.font.drawString(Util.graphics, rankName+"级", textX+panelWidth, textY, 8|16);
		}

		GameManager.font.setColor(6);
		GameManager.font.drawString(Util.graphics, "等级：", textX, textY + 14, 4|16 );
		GameManager.font.drawString(Util.graphics, "职业：", t, textY + 14, 4|16 );
		GameManager.font.drawString(Util.graphics, "类型：", textX, textY + 28, 4|16 );
		GameManager.font.drawString(Util.graphics, "属性：", t, textY + 28, 4|16 );
		// A failed level check draws the value in colour 8, otherwise colour 0; the job value
		// below follows the same rule.
		if(!levelOk)  GameManager.font.setColor(8);
		else GameManager.font.setColor(0);
		GameManager.font.drawString(Util.graphics, ""+requiredLevel, textX + 35, textY + 14, 4|16 );
		if(!jobOk) GameManager.font.setColor(8);
		else GameManager.font.setColor(0);
		GameManager.font.drawString(Util.graphics, jobName, t + 35, textY + 14, 4|16 );
		GameManager.font.setColor(0);
		GameManager.font.drawString(Util.graphics, typeName, textX + 35, textY + 28, 4|16 );
		GameManager.font.drawString(Util.graphics, attrName, t + 35, textY + 28, 4|16 );
		
		Util.setColor(16777215);
		Util.fillRect(panelX, textY + 42, 160, 1);

		// begin displaying values
		int length = statValues.length;
		int n = 0;
		String descript = "";
		int ty, tx;
		
		// equipment lists its stats, other items show their description
		if(category>4 || category<=0) {
		for(int i=0;i<length;i++) {
			int value = statValues[i];
			if(value>0) {
				tx = textX;
				// Even counts go in the left column and odd counts in the right one. For example,
				// the third listed stat (n = 2) sits left on row 4 at textY + 57.
				if( (n % 2) != 0) {
					tx = t;
				}
				ty = textY + 14*(3 + n/2)+1;
				
					switch(i) {
					case 0: descript="力量"; break;
					case 1: descript="敏捷"; break;
					case 2: descript="体力"; break;
					case 3: descript="幸运"; break;
					case 4: descript="攻击"; break;
					case 5: descript="防御"; break;
					case 6: descript="闪避"; break;
					case 7: descript="命中"; break;
					case 8: descript="暴击"; break;
					case 9: descript="韧性"; break;
					case 10: descript="血量"; break;
					case 11: descript="蓝量"; break;
					default: break;
					}
				GameManager.font.setColor(0);
				// Indices above 11 have no label, so they are skipped without taking a slot.
				if(descript.equals("") ) {
					continue;
				}
				n++;
				GameManager.font.drawString(Util.graphics, descript + "：", tx, ty, 4|16 );		

				tx += 33;
				// displaying arrow here
				if(i<statCompare.length) {
				switch (statCompare[i]) {
				case -1: GameManager.font.setColor(1); GameCore.icons.drawFrame(Util.graphics, 91, tx+32, ty+2, 0); break;
				case  0: GameManager.font.setColor(0); break;
				case  1: GameManager.font.setColor(2); GameCore.icons.drawFrame(Util.graphics, 90, tx+32, ty+2, 0); break;
				default: break;
				}
				}
				GameManager.font.drawString(Util.graphics, ""+value, tx, ty, 4|16);
			}
		}
		} else {
			int h = textY + 42 + 1;
			if(description!=null && !description.equals("")) {
                GameManager.font.setColor(0);
				textLines = GameManager.font.wrap(description, 152);
				
				GameManager.font.drawWrapped(Util.graphics, description, textLines, textX, h, 0, -1, 4|16 );
			}
		}
		
		// The extra sprite is drawn only after setFlags has created it with a 0x820 bit set. It is
		// centred horizontally just below the panel's bottom edge.
		if( sprite!=null && (flags & 0x820)!=0 ) {
			sprite.setPosition(Util.getScreenWidth() >> 1 , panelY + panelHeight );
			sprite.paint();
			sprite.advance();
		}
		}
	}
	
	public void show(Record info, boolean pauseAll) {
		setFlag(16, true);
		GameEvent.register(this);
		this.itemInfo = info;
		cooldown = -1;

		// A non-positive id leaves the stats from any earlier call in place and only clears the
		// description.
		if ((itemId = itemInfo.getInt(1))>0) {
			reset();
			setRecord(itemInfo);
		    short[] itemData = ItemSprite.getItemData(itemId);
			title = StringTable.get(itemData[10]);
			description = StringTable.get(itemData[11]);
			
			textLines = GameManager.font.wrap(description, 152);
			// lineHeight is the height of one wrapped line plus spacing, and it is added once to
			// the panel height.
			lineHeight = GameManager.font.getTextHeight(textLines[0])+GameManager.font.getLineSpacing();
            
			requiredLevel = itemData[4];
            
			if(GameManager.player.getLevel()>=requiredLevel ) {
				levelOk = true;
			} else {
				levelOk = false;
			}
            
			short rank = itemData[12];
			switch(rank) {
			case 1: rankName = "D"; break;
			case 2: rankName = "C"; break;
			case 3: rankName = "B"; break;
			case 4: rankName = "A"; break;
			case 5: rankName = "S"; break;
			
			default: rankName = "";
			}
			// The stored level is raised to 1 only after levelOk was computed against the raw
			// value.
			if(requiredLevel<=0) requiredLevel = 1;
			int element = 0;
			statValues = new int[23];
            String[] attrInfo = ItemSprite.getItemAttrs(itemData[14]);
            String attr = itemInfo.getString(0);
			if (attrInfo!=null && attr!=null) {
				StatParser stat = (StatParser) GameManager.player.getStats();
				// Fills the 23-slot stat array from the record's attribute string; the element
				// comes from the item's attribute row.
				stat.parse(statValues, attr, null);
				element = Integer.valueOf(attrInfo[2]); 
			} 
            attrName = ItemSprite.getElementName(element);
			category = itemData[0];
			typeName = ItemSprite.getCategoryName(category);
			
			StatsCalculator calc = GameManager.player.getStats();
			int jobId = calc.totalStats[19];
			short j = itemData[5];
			// Job requirements are bit masks. For example, item mask 5 against player job 1 gives
			// 5 & 1 = 1, so the check passes.
			if( (jobId & j)!=0 ) {
				jobOk = true;
			} else {
				jobOk = false;
			}
			
			switch(j) {
			case 0: jobName = "初心者"; break;
			case 1: jobName = "战士"; break;
			case 2: jobName = "法师"; break;
			case 5: jobName = "怒战士"; break;
			case 9: jobName = "狂战士"; break;
			case 17: jobName = "冰魔剑士"; break;
			case 33: jobName = "火魔勇士"; break;
			case 65: jobName = "混沌骑士"; break;
			case 129: jobName = "狂魔斗士"; break;
			case 257: jobName = "狂战士"; break;
			case 513: jobName = "魔战士"; break;
			case 1026: jobName = "寒冰魔导"; break;
			case 2050: jobName = "火焰魔导"; break;
				default: jobName = "任意"; break;
			}
		} else {
			description = "";
		}
		
		ItemInfoPanel hc = this;
		int length = statValues == null ? 0 : statValues.length;
		int n = 0;
		if(category>4 || category<=0) {
		for(int i=0;i < length;i++) {
			int value = statValues[i];
			if(value > 0) {
				n++;
			}
		}
		}
		// using fixed height
		hc.panelHeight = 14*(3 + n/2 + (n % 2) )+lineHeight+8;
		hc.panelY = (Util.getScreenHeight() - hc.panelHeight) >> 1 ;
		hc.panelX = (Util.getScreenWidth() - 160) >> 1 ;
		// using fixed values for width and height first
		hc.panelWidth = 160 - 8;
		hc.textX = hc.panelX + 4;
		hc.textY = hc.panelY + 4;
		
		// pause the background game.
		this.pauseGame = pauseAll;
		// The shared paused flag is set only when pauseAll is false, and hide clears it under the
		// same condition.
		if(!pauseGame) GameCore.paused = true;
		// store the old flags
		savedState = GameManager.saveControllers();
		if(!Config.simpleMode) {
			GameManager.setControllers(-1, 2, true);			
		}
		
	}
	
	/**
	 * Calls after the first are ignored because flag 16 is already cleared.
	 */
	public void hide() {
		if(!hasFlag(16)) {
			return;
		}
		setFlag(16, false);
		GameEvent.unregister(this);
		
		GameManager.restoreControllers(savedState, true);
		itemId = -1;
		// Setting the cooldown to 0 stops render and makes handleEvent refuse events until show
		// resets it to -1.
		cooldown = 0;
		if(!pauseGame) GameCore.paused = false;
		pauseGame = false;
		
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
		if((flags & 0x820)!=0) {
			// The sprite is created only once and reused on later calls.
			GameManager.setControllers(-1, -1, true);
			if(sprite==null) {
				sprite = Widget.create();
				sprite.loadData(TextRes.load(117));
				sprite.setStyle(16);
			}
		}
		
	}
	
	public boolean handleEvent(GameEvent evt ) {
		// events are ignored while the cooldown is set
		if(cooldown>=0) return false;
		
		int evtCode = evt.getType();
		int[] info = evt.getParams(); 
		
		switch(evtCode) {
		case 2:
			int id = info[1];
			if(info[0]==1) {
				// The panel closes only on parameter 0 equal to 1 with an id sharing a bit with
				// flags. The flags are then reset to their default.
				if((id & flags)!=0) {
					hide();
					setFlags(524288);
				}
			}
		}
		
		return true;
	}
	
}
