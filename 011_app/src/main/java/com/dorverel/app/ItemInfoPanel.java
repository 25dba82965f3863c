/*
 * Shows a centered, bordered pop-up that describes one item. show reads the item's row from the
 * WeaponItemSprite tables and the player's stats, fills the text fields and works out the panel
 * geometry; draw then paints from those fields each frame. Flag 16 marks the panel as visible:
 * show sets it, registers the panel with Message and pauses the game unless standalone, and hide
 * undoes each step and restores the soft keys that show saved. The static cooldown links the
 * parts: -1 means open and accepting input, a positive value counts down in draw, and 0 stops both
 * drawing and event handling.
 */
package com.dorverel.app;

import com.dorverel.app.engine.Graphics2;
import com.dorverel.app.engine.ItemEntry;
import com.dorverel.app.engine.Sprite;

public final class ItemInfoPanel extends BaseScreen {
	private int itemId;
	private ItemEntry itemInfo;
	private String description = "";
	private String itemName = "";
	private String typeText = "";
	private String jobText = "";
	private String elementText = "";
	private String rankText = "";
	private int requiredStrength;
	private int category;	
	/**
	 * Filled by parseStats with one value per stat slot; draw has labels for indexes 0 to 11 and
	 * shows only positive entries.
	 */
	private int[] stats = null;
	private short[] wrappedText = null;
	/**
	 * Soft-key state captured in show and handed back to restoreSoftKeys in hide.
	 */
	private int[] savedState = new int[2];
	private int panelX;
	private int panelY;
	private int panelHeight;
	private int contentX;
	private int contentY;
	private int panelWidth;
	private int textHeight;
	/**
	 * Static, so every panel shares it; draw and handleEvent read -1, 0 and positive values
	 * differently.
	 */
	private static int cooldown = -1;
	private boolean standalone;
	/**
	 * Mask tested against the trigger bits of a type 2 message; setFlags changes it and
	 * handleEvent puts it back to 524288 after closing.
	 */
	private int flags = 524288;
    private Sprite sprite;
	/**
	 * Both are computed in show and choose text color 8 instead of 0 for the level and job cells.
	 */
	private boolean strengthOk = false;
	private boolean typeOk = false;

	public ItemInfoPanel() {
		this.setFlag(32, true);
		// Type 2 is the only message type that handleEvent acts on.
		int[] actions = {2};
		this.actions = actions;
	}
	
	public static void resetCooldown(int flag) {
		// Starts a countdown of 3000 that draw lowers by Graphics2.frameTime each frame; while it
		// stays positive, handleEvent passes every message on.
		cooldown = 3000;
	}
	
    public final void draw() 
    {
        // A hidden panel draws nothing, and a cooldown that has reached 0 also stops drawing until
        // show sets it back to -1.
        if(!this.hasFlag(16) || cooldown == 0) {
            return;
        }
        // Clamped at 0 so an overshoot does not read as the open state; for example, 20 left minus
        // a frame time of 33 would give -13.
        if(cooldown > 0 && (cooldown -= Graphics2.frameTime) <= 0) {
            cooldown = 0;
        }
        // hide sets itemId to -1 and an empty entry leaves it at 0 or less, so nothing past the
        // countdown runs then.
        if(itemId <= 0) 
        {
            return;
        }
        Graphics2.setAlphaColor(-1358954496);
        Graphics2.fillAlphaRect(Graphics2.font, panelX, panelY, 160, panelHeight);
        Graphics2.setColor(0xFFFFFF);
        // Four 2-pixel white strips frame the 160-pixel fill; the right and bottom strips start at
        // panelX + 160 and panelY + panelHeight, just outside the filled area.
        Graphics2.fillRect(panelX, panelY, 160, 2);
        Graphics2.fillRect(panelX, panelY, 2, panelHeight);
        Graphics2.fillRect(panelX + 160, panelY, 2, panelHeight);
        Graphics2.fillRect(panelX, panelY + panelHeight, 160, 2);

        int offY;
        GameContext.textFont.setColor(0);
        // With panelWidth 152 the second column starts 77 pixels right of contentX.
        int secondColX = contentX + panelWidth - 75;
        GameContext.textFont.drawString(Graphics2.font, this.itemName, contentX + (panelWidth >> 1), contentY, 17);
        // An empty rankText, from a rank value outside 1 to 5, shows the fixed "普通" label;
        // otherwise the letter is followed by "级".
        if(this.rankText.equals("")) {
        	GameContext.textFont.drawString(Graphics2.font, "普通", contentX + panelWidth - 4, contentY, 24);
        } else {
        	GameContext.textFont.drawString(Graphics2.font, new StringBuffer().append(rankText).append("级").toString(), contentX + panelWidth, contentY, 24);
        }
        offY = contentY + 14;
        GameContext.textFont.setColor(6);
        GameContext.textFont.drawString(Graphics2.font, "等级：", contentX, offY, 20);
        GameContext.textFont.drawString(Graphics2.font, "职业：", secondColX, offY, 20);
        offY = contentY + 28;
        GameContext.textFont.drawString(Graphics2.font, "类型：", contentX, offY, 20);
        GameContext.textFont.drawString(Graphics2.font, "属性：", secondColX, offY, 20);
        offY = contentY + 14;
        if(!strengthOk) {
        	GameContext.textFont.setColor(8);
        }
        else {
            GameContext.textFont.setColor(0);
        }
        // The level value is drawn 35 pixels right of its label, in the color chosen by
        // strengthOk.
        GameContext.textFont.drawString(Graphics2.font, new StringBuffer().append("").append(requiredStrength).toString(), contentX + 35, offY, 20);
        if(!typeOk) {
        	GameContext.textFont.setColor(8);
        }
        else {
            GameContext.textFont.setColor(0);
        }
        GameContext.textFont.drawString(Graphics2.font, this.jobText, secondColX + 35, offY, 20);
        offY = contentY + 28;
        GameContext.textFont.setColor(0);
        GameContext.textFont.drawString(Graphics2.font, typeText, contentX + 35, offY, 20);
        GameContext.textFont.drawString(Graphics2.font, elementText, secondColX + 35, offY, 20);
        offY = contentY + 42;
        Graphics2.setColor(0xFFFFFF);
        Graphics2.fillRect(panelX, offY, 160, 1);

        offY += 1;
        int i = 0;
        int visibleCount = 0;
        String label = "";
        final int statsCount;
        // categories 1..4 show a description, all others list their stats
        if(category > 4 || category <= 0) {
            // Each positive stat fills the next cell of a two-column grid: an even visibleCount
            // goes left and an odd one goes right, and rows start three text lines below contentY.
            // The third shown stat has visibleCount 2, so it lands at contentX, contentY + 14 * 4
            // + 1 = contentY + 57.
            for(i = 0,statsCount = stats.length;i < statsCount;i++) {
                final int value;
                if((value = stats[i]) > 0) {
                    int offsetX = contentX;
                    if(visibleCount % 2 != 0) {
                        offsetX = secondColX;
                    }
                    int rowY = contentY + 14 * (3 + visibleCount / 2) + 1;
                    switch(i) {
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
                    GameContext.textFont.setColor(0);
                    if(!label.equals("")) {
                        visibleCount++;
                        GameContext.textFont.drawString(Graphics2.font, new StringBuffer().append(label).append("：").toString(), offsetX, rowY, 20);
                        offsetX += 33;
                        // A statChanges entry of 1 switches to color 2 with icon frame 90, and -1
                        // switches to color 1 with frame 91, both 32 pixels past the value's x.
                        // The length check lets stats beyond the array draw plainly.
                        if(i < statChanges.length) {
                            switch(statChanges[i]) {
                                case 0:
                                    GameContext.textFont.setColor(0);
                                    break;
                                case 1:
                                    GameContext.textFont.setColor(2);
                                    BaseScreen.iconFont.drawFrame(Graphics2.font, 90, offsetX + 32, rowY + 2, 0);
                                    break;
                                case -1:
                                    GameContext.textFont.setColor(1);
                                    BaseScreen.iconFont.drawFrame(Graphics2.font, 91, offsetX + 32, rowY + 2, 0);
                                    break;
                            }
                        }
                        GameContext.textFont.drawString(Graphics2.font, new StringBuffer().append("").append(value).toString(), offsetX, rowY, 20);
                    }
                }
            }
        } else {
            // For categories 1 to 4 the description is wrapped to 152 pixels again each frame and
            // drawn just below the divider.
            if(description != null && !description.equals("")) {
                GameContext.textFont.setColor(0);
                wrappedText = GameContext.textFont.wrapText(description, 152);
                GameContext.textFont.drawWrapped(Graphics2.font, description, wrappedText, contentX, offY, 0, -1, 20);
            }
        }

        // The sprite exists only after setFlags has received a 0x820 bit; it is centered on the
        // screen at the panel's bottom edge and advanced one step per frame.
        if(sprite != null && (flags & 0x820) != 0) 
        {
            sprite.setPosition(Graphics2.getScreenWidth() >> 1, panelY + panelHeight);
            sprite.draw();
            sprite.update();
        }
    }
    
    public final void show(ItemEntry itemData, boolean standalone) 
    {
        // Setting the flag and registering come first, so the panel is live even when the entry
        // holds no item.
        this.setFlag(16, true);
        Message.dispatch(this);
        this.itemInfo = itemData;
        // -1 is the open state, which lets handleEvent react at once and lets draw skip the
        // countdown.
        cooldown = -1;
        ItemInfoPanel self = this;
        // Value 1 of the entry holds the item id, as laid out by WeaponItemSprite.createItemInfo.
        self.itemId = self.itemInfo.getValue(1);
        if(self.itemId > 0) 
        {
        	self.resetStatChanges();
        	self.loadItemInfo(self.itemInfo);
			short[] wData;
			// Fields of the item row used here: 10 name text, 11 description text, 4 required
			// level, 12 rank, 14 attribute key, 0 category, 5 job mask.
			wData = WeaponItemSprite.getItemData(self.itemId);
			int w;
			w = wData[10];
			self.itemName = TextManager.getText(w);
			w = wData[11];
			self.description =  TextManager.getText(w);
			short wrappedText[] = GameContext.textFont.wrapText(self.description, 152);
			self.wrappedText = wrappedText;
			// One wrapped line's height plus the line gap, which panelHeight adds below the stat
			// rows.
			self.textHeight = GameContext.textFont.getTextHeight(self.wrappedText[0]) + GameContext.textFont.getLineGap();
			self.requiredStrength = wData[4];
			// The check uses the raw value before it is raised to 1 below, so a row value of 0
			// passes at any level from 0 upward and is displayed as 1.
			if(GameContext.player.getLevel() >= self.requiredStrength) {
				self.strengthOk = true;
			} else {
				self.strengthOk = false;
			}
        	short strLevel;
			switch(strLevel = wData[12]) {
				case 1:
					self.rankText = "D";
					break;
				case 2:
					self.rankText = "C";
					break;
				case 3:
					self.rankText = "B";
					break;
				case 4:
					self.rankText = "A";
					break;
				case 5:
					self.rankText = "S";
					break;
				default:
					self.rankText = "";
					break;
			}
            if(self.requiredStrength <= 0) {
                self.requiredStrength = 1;
            }

            int location = 0;
			// 24 zeroed slots; with no attribute row or no entry text they stay zero, so no stats
			// show and the element falls back to index 0.
			self.stats = new int[24];
			String[] attrs = WeaponItemSprite.getItemAttrs(wData[14]);
			String str = self.itemInfo.getText(0);
			if(attrs != null && str != null) {
				SkillProgress stats;
				(stats = (SkillProgress) GameContext.player.getStats()).parseStats(self.stats, str, (CharacterStats) null);
				// attrs[2] is parsed as a decimal element index; a non-numeric value throws
				// NumberFormatException.
				location = Integer.valueOf(attrs[2]).intValue();
			}
			self.elementText =  WeaponItemSprite.getElementName(location);
			self.category = wData[0];
            self.typeText = WeaponItemSprite.getTypeName(self.category);
			CharacterStats character = GameContext.player.getStats();
			int cbit = character.attributes[20];
			int ctype = wData[5];
			// The job cell counts as met when the player's attribute 20 shares any bit with the
			// item's mask; a mask of 0 shares none, so it is drawn in color 8.
			if((cbit & ctype) != 0) {
				self.typeOk = true;
			} else {
				self.typeOk = false;
			}
			switch(ctype) {
				case 1:
					self.jobText = "战士";
					break;
				case 0:
					self.jobText = "初心者";
					break;
				case 2:
					self.jobText = "法师";
					break;
				case 5:
					self.jobText = "怒战士";
					break;
				case 9:
					self.jobText = "狂战士";
					break;
				case 257:
					self.jobText = "狂战士";
					break;
				case 513:
					self.jobText = "魔战士";
					break;
				case 65:
					self.jobText = "混沌骑士";
					break;
				case 17:
					self.jobText = "冰魔剑士";
					break;
				case 33:
					self.jobText = "火魔勇士";
					break;
				case 129:
					self.jobText = "狂魔斗士";
					break;
				case 1026:
					self.jobText = "寒冰魔导";
					break;
				case 2050:
					self.jobText = "火焰魔导";
					break;
				default:
					self.jobText = "任意";
					break;
			}
       }
        else 
        {
            self.description = "";
        }
        int visibleCount = 0;
        final int statCount;
        // Counts positive stats the way draw lays them out, so the height fits the grid.
        if(self.stats != null && (self.category > 4 || self.category <= 0)) 
        {
            for(int i = 0,statsViewLength = stats.length;i < statsViewLength;i++) 
            {
                int value;
                if((value = self.stats[i]) > 0) 
                {
                    visibleCount++;
                }
            }
        }
        statCount = visibleCount;
        // Three header lines plus one line per pair of stats, rounded up, then textHeight and an
        // 8-pixel margin. With 5 shown stats that is 14 * (3 + 2 + 1) = 84 + textHeight + 8; on a
        // 240-pixel-wide screen panelX is (240 - 160) >> 1 = 40.
        self.panelHeight = 14 * (3 + statCount / 2 + statCount % 2) + self.textHeight + 8;
        self.panelY = (Graphics2.getScreenHeight() - self.panelHeight) >> 1;
        self.panelX = (Graphics2.getScreenWidth() - 160) >> 1;
        // Content is inset 4 pixels from each side of the 160-pixel panel.
        self.panelWidth = 152;
        self.contentX = self.panelX + 4;
        self.contentY = self.panelY + 4;
        this.standalone = standalone;
        // Only a non-standalone panel pauses the game, and hide resumes only in that case, so
        // standalone must not change between show and hide.
        if(!this.standalone) 
        {
            BaseScreen.paused = true;
        }
        // Saved before any change so hide can put the keys back; they are changed here only when
        // the stage summary layout is not ready.
        savedState = GameContext.getSoftKeys();
        if(!StageSummary.layoutReady) 
        {
            GameContext.setSoftKeys(-1, 2, true);
        }
    }
    
    public final void hide() {
        // A second call does nothing because flag 16 is already clear, so the keys are restored
        // only once.
        if(!this.hasFlag(16)) {
            return;
        }
        this.setFlag(16, false);
        Message.recycle(this);
        GameContext.restoreSoftKeys(savedState, true);
        this.itemId = -1;
        // Cooldown 0 makes draw return at once and handleEvent refuse messages until the next
        // show.
        cooldown = 0;
        if(!this.standalone) {
            BaseScreen.paused = false;
        }
        this.standalone = false;
    }
    
    /**
     * Any bit of 0x820 (WeaponItemSprite passes 2080, the same mask) clears the soft keys and
     * creates the marker sprite once, with image 117 and anchor 16; later calls reuse it.
     */
    public final void setFlags(int flags) 
    {
        this.flags = flags;
        if((flags & 0x820) != 0) {
            GameContext.setSoftKeys(-1, -1, true);
            if(sprite == null) 
            {
                sprite = Sprite.create();
                sprite.setImage(ImageRes.get(117));
                sprite.setAnchor(16);
            }
        }

    }

	public final boolean handleEvent(Message msg) {
		int[] params;
		int i;
		// Messages are consumed only in the open state -1; during a countdown or after hide they
		// are passed on by returning false.
		if (cooldown < 0) {
			params = msg.getParams();
			i = msg.getType();
			switch (i) {
			case 2:
				final int trigger;
				// Closes when params[0] is 1 and params[1] shares a bit with flags; resetting to
				// 524288 clears the 0x820 bits, so draw stops showing the sprite.
				if (params[0] == 1 && (trigger = params[1]) != 0
						&& (trigger & flags) != 0) {
					this.hide();
					this.setFlags(524288);
				}
				break;
			}
			return true;
		}
		return false;
	}
}
