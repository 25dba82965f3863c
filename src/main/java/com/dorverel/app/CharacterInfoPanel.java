/*
 * Shows a centred 160-pixel-wide pop-up describing one item. show reads the item id and an
 * attribute string from a DataReader, looks up the item's definition, text and requirements, and
 * works out the panel size and position. draw then paints the frame, the header rows for level,
 * class, type and element, and then either a two-column attribute list with a bonus line or the
 * wrapped description, depending on the item category. Status flag 16 and the static timer
 * together decide visibility, and draw paints content only for the positive itemId that show sets.
 * While open, the panel is registered with MessageDispatcher and swallows events in accept until a
 * key event closes it through back, which restores the hint icons saved by show.
 */
package com.dorverel.app;

import app.game.DataReader;
import app.game.GameEngine;

public final class CharacterInfoPanel extends MainMenuScreen {
    private String description = "";
    private String itemName = "";
    private String typeName = "";
    private String rankName = "";
    private String attrName = "";
    private String gradeName = "";
    private int requiredLevel;
    /**
     * Item category from definition field 0; values 1 to 4 make draw show the wrapped description,
     * and any other value shows the attribute list.
     */
    private int category;
    /**
     * Per-attribute values parsed from the item definition's first attribute string; draw lists
     * each positive entry and subtracts it from the matching attrMaxValues entry to get the bonus.
     */
    private int[] attrValues = null;
    /**
     * Parsed from the DataReader's string 0; an entry above its attrValues counterpart shows as a
     * bonus equal to the difference.
     */
    private int[] attrMaxValues = null;
    private short[] textBreaks = null;
    /**
     * Hint ids captured at the end of show and handed back to GameContext in back, so the hints
     * set before the panel opened are restored.
     */
    private int[] savedState = new int[2];

    private int panelX;
    private int panelY;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int textHeight;

    private int itemId;
    private DataReader source;

    // Negative keeps the panel open, positive counts down, zero hides it.
    private static int timer = -1;
    /**
     * Set by show when the hero's level is at least the raw required level; false draws the level
     * number in colour index 8.
     */
    private boolean levelReached = false;
    /**
     * True when the hero's class bits overlap the item's class mask; false draws the class name in
     * colour index 8.
     */
    private boolean attrMatched = false;

    public CharacterInfoPanel() {
        setStatus(32, true);
        this.data = new byte[]{2};
    }

    public final void draw() {
        // Nothing is drawn unless show has set status 16 and the timer has not reached zero.
        if (!hasStatus(16) || timer == 0) {
            return;
        }
        // A positive timer counts down by the frame delta and is clamped at zero, after which the
        // early return hides the panel; the -1 set by show skips this countdown.
        if (timer > 0) {
            timer -= GameEngine.frameDelta;
            if (timer <= 0) timer = 0;
        }
        // show takes itemId from the reader and back sets it to -1, so content is painted only for
        // a positive id.
        if (this.itemId > 0) {
            // Translucent dark fill, then a 2-pixel white frame; the right and bottom edges start
            // at panelX + 160 and panelY + panelHeight, so on those sides the frame sits just
            // outside the fill.
            GameEngine.setFillColor(0xAF000000);
            GameEngine.fillTiled(GameEngine.currentGraphics, this.panelX, this.panelY, 160, this.panelHeight);
            GameEngine.setDrawColor(0xFFFFFF);
            GameEngine.fillScreenRect(this.panelX, this.panelY, 160, 2);
            GameEngine.fillScreenRect(this.panelX, this.panelY, 2, this.panelHeight);
            GameEngine.fillScreenRect(this.panelX + 160, this.panelY, 2, this.panelHeight);
            GameEngine.fillScreenRect(this.panelX, this.panelY + this.panelHeight, 160, 2);

            GameContext.uiFont.setColorIndex(0);
            // The second column starts 90 pixels left of the content's right edge; with width 152
            // and contentX = panelX + 4, that is panelX + 66.
            int col2x = this.contentX + this.contentWidth - 90;
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.itemName,
                    this.contentX + (this.contentWidth >> 1), this.contentY, 17);
            // An empty grade (definition field 14 outside 1 to 5) draws a fixed label 4 pixels in
            // from the right edge instead of a letter grade.
            if (this.gradeName.equals("")) {
                GameContext.uiFont.drawString(GameEngine.currentGraphics, "普通",
                        this.contentX + this.contentWidth - 4, this.contentY, 24);
            } else {
                GameContext.uiFont.drawString(GameEngine.currentGraphics, this.gradeName + "级",
                        this.contentX + this.contentWidth, this.contentY, 24);
            }
            GameContext.uiFont.setColorIndex(6);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "等级：", this.contentX, this.contentY + 14, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "职业：", col2x, this.contentY + 14, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "类型：", this.contentX, this.contentY + 28, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "属性：", col2x, this.contentY + 28, 20);
            // Requirement values use colour index 8 when the hero does not meet them and index 0
            // when they are met.
            if (!this.levelReached) {
                GameContext.uiFont.setColorIndex(8);
            } else {
                GameContext.uiFont.setColorIndex(0);
            }
            GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + this.requiredLevel, this.contentX + 35, this.contentY + 14, 20);
            if (!this.attrMatched) {
                GameContext.uiFont.setColorIndex(8);
            } else {
                GameContext.uiFont.setColorIndex(0);
            }
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.rankName, col2x + 35, this.contentY + 14, 20);
            GameContext.uiFont.setColorIndex(0);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.typeName, this.contentX + 35, this.contentY + 28, 20);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, this.attrName, col2x + 35, this.contentY + 28, 20);

            GameEngine.setDrawColor(0xFFFFFF);
            // Divider under the two header rows; both lower sections start just below it, at
            // contentY + 43.
            GameEngine.fillScreenRect(this.panelX, this.contentY + 42, 160, 1);

            String bonusDesc = null;
            int numAttrs = this.attrValues.length;
            int printedCount = 0;
            String attrName = "";
            int drawY = this.contentY + 1;
            int textDrawY = 0;
            // Categories 1 to 4 show the description; every other category, including zero and
            // negatives, shows attributes.
            if (this.category > 4 || this.category <= 0) {
                for (int i = 0; i < numAttrs; i++) {
                    switch (i) {
                        case 0: attrName = "力量"; break;
                        case 1: attrName = "敏捷"; break;
                        case 2: attrName = "体质"; break;
                        case 3: attrName = "幸运"; break;
                        case 4: attrName = "攻击"; break;
                        case 5: attrName = "防御"; break;
                        case 6: attrName = "闪避"; break;
                        case 7: attrName = "命中"; break;
                        case 8: attrName = "暴击"; break;
                        case 9: attrName = "韧性"; break;
                        case 10: attrName = "血量"; break;
                        case 11: attrName = "蓝量"; break;
                    }
                    int value = this.attrValues[i];
                    int maxVal = this.attrMaxValues[i];
                    // A positive gap between the two parsed values is collected into one bonus
                    // line; for example, values 5 and 8 add +3 for that attribute. The backslash
                    // sequences are passed to the font unchanged.
                    int diff = maxVal - value;
                    if (diff > 0) {
                        bonusDesc = bonusDesc == null
                                ? "\\3附加：\\3" + attrName + "\\4+" + diff + "\\0"
                                : bonusDesc + "\\0，\\3" + attrName + "\\4+" + diff + "\\0";
                    }
                    if (value > 0) {
                        // Attributes are laid out in two columns
                        int drawX = this.contentX;
                        // printedCount alternates columns: even counts draw at contentX and odd
                        // counts at col2x + 20, so each pair shares a row. For example, counts 0
                        // and 1 land at contentY + 43 and count 2 at contentY + 57.
                        if (printedCount % 2 != 0) {
                            drawX = col2x + 20;
                        }
                        drawY = this.contentY + 14 * (3 + printedCount / 2) + 1;
                        GameContext.uiFont.setColorIndex(0);
                        // printedCount advances only when a label is drawn, so the row and column
                        // were chosen from the count before this entry.
                        if (!attrName.equals("")) {
                            ++printedCount;
                            GameContext.uiFont.drawString(GameEngine.currentGraphics, attrName + "：", drawX, drawY, 20);
                            drawX += 33;
                            // statDelta comes from MainMenuScreen and may be shorter than the
                            // attribute array, hence the bounds check. A value of 1 uses colour 2
                            // with sprite frame 90, and -1 uses colour 1 with frame 91, placed 32
                            // pixels right of the value.
                            if (i < this.statDelta.length) {
                                switch (this.statDelta[i]) {
                                    case 0: GameContext.uiFont.setColorIndex(0); break;
                                    case 1:
                                        GameContext.uiFont.setColorIndex(2);
                                        MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 90, drawX + 32, drawY + 2, 0);
                                        break;
                                    case -1:
                                        GameContext.uiFont.setColorIndex(1);
                                        MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 91, drawX + 32, drawY + 2, 0);
                                        break;
                                }
                            }
                            GameContext.uiFont.drawString(GameEngine.currentGraphics, "" + value, drawX, drawY, 20);
                        }
                    }
                }
                // The bonus line goes one row below the last attribute row drawn.
                if (bonusDesc != null) {
                    drawY += 14;
                    GameContext.uiFont.setColorIndex(0);
                    GameContext.uiFont.drawString(GameEngine.currentGraphics, bonusDesc, this.contentX, drawY, 20);
                }
            } else {
                // The description is re-wrapped to 152 pixels on every frame and drawn just below
                // the divider.
                textDrawY = this.contentY + 42 + 1;
                if (this.description != null && !this.description.equals("")) {
                    GameContext.uiFont.setColorIndex(0);
                    this.textBreaks = GameContext.uiFont.computeLineBreaks(this.description, 152);
                    GameContext.uiFont.drawLines(GameEngine.currentGraphics, this.description, this.textBreaks,
                            this.contentX, textDrawY, 0, -1, 20);
                }
            }
        }
    }

    /**
     * Opens the panel for the item in source, where int 1 is the item id and string 0 is the bonus
     * attribute string. Resetting the timer to -1 keeps the panel up until back runs.
     */
    public final void show(DataReader source) {
        setStatus(16, true);
        MessageDispatcher.register(this);
        this.source = source;
        timer = -1;

        this.itemId = this.source.getInt(1);
        if (this.itemId > 0) {
            resetStats();
            applyUpdate(this.source);
            // Definition fields used here: 0 category, 4 required level, 5 class mask, 12 and 13
            // text ids for name and description, 14 grade, 16 attribute-set index.
            int[] fields = ItemSprite.getAttributes(this.itemId);
            this.itemName = TextCache.getText(fields[12]);
            this.description = TextCache.getText(fields[13]);
            this.textBreaks = GameContext.uiFont.computeLineBreaks(this.description, 152);
            // textHeight is the wrapped description's height plus one line spacing; it is added to
            // the panel height for every category.
            this.textHeight = GameContext.uiFont.getHeightOfLines(this.textBreaks[0]) + GameContext.uiFont.getLineSpacing();
            this.requiredLevel = fields[4];
            // This comparison runs before the clamp below, so a level requirement of 0 or less
            // counts as met and is then displayed as 1.
            if (GameContext.hero.getLevel() >= this.requiredLevel) {
                this.levelReached = true;
            } else {
                this.levelReached = false;
            }

            int skillLevel = fields[14];
            switch (skillLevel) {
                case 1: this.gradeName = "D"; break;
                case 2: this.gradeName = "C"; break;
                case 3: this.gradeName = "B"; break;
                case 4: this.gradeName = "A"; break;
                case 5: this.gradeName = "S"; break;
                default: this.gradeName = ""; break;
            }
            if (this.requiredLevel <= 0) {
                this.requiredLevel = 1;
            }

            int attrType = 0;
            // Fresh 24-slot arrays are made on each call; if the item's attribute set or the
            // source string is null, they stay all zero and the element index falls back to 0.
            this.attrValues = new int[24];
            this.attrMaxValues = new int[24];
            int attrIndex = fields[16];
            String[] attrs = ItemSprite.getItemAttrs(attrIndex);
            String attrDataStr = this.source.getString(0);
            if (attrs != null && attrDataStr != null) {
                QuestStatus status = (QuestStatus) GameContext.hero.getStats();
                status.applyBonusString(this.attrValues, attrs[0], null);
                status.applyBonusString(this.attrMaxValues, attrDataStr, null);
                // attrs[2] must be a decimal integer; otherwise Integer.valueOf throws
                // NumberFormatException and show stops before the layout is computed.
                attrType = Integer.valueOf(attrs[2]);
            }
            this.attrName = ItemSprite.getElementName(attrType);
            this.category = fields[0];
            this.typeName = ItemSprite.getCategoryName(this.category);
            int equipClass = fields[5];
            // Class requirement is a bit mask matched against the player's class
            int playerClass = GameContext.hero.getStats().getBaseStats()[20];
            // A mask of 0 shares no bits with any class, so it never counts as matched.
            if ((playerClass & equipClass) != 0) {
                this.attrMatched = true;
            } else {
                this.attrMatched = false;
            }
            // Names are picked by exact mask value; any other combination gets the generic
            // fallback label.
            switch (equipClass) {
                case 0: this.rankName = "初心者"; break;
                case 1: this.rankName = "战士"; break;
                case 2: this.rankName = "法师"; break;
                case 5: this.rankName = "怒战士"; break;
                case 9: this.rankName = "狂战士"; break;
                case 17: this.rankName = "冰魔剑士"; break;
                case 33: this.rankName = "火魔勇士"; break;
                case 65: this.rankName = "混沌骑士"; break;
                case 129: this.rankName = "狂魔斗士"; break;
                case 257: this.rankName = "狂战士"; break;
                case 513: this.rankName = "魔战士"; break;
                case 1026: this.rankName = "寒冰魔导"; break;
                case 2050: this.rankName = "火焰魔导"; break;
                default: this.rankName = "任意"; break;
            }
        } else {
            // With no item, draw skips its content, but the arrays, category and textHeight keep
            // their values from the previous show and feed the layout below.
            this.description = "";
        }

        int numAttrs = this.attrValues == null ? 0 : this.attrValues.length;
        int visibleAttrCount = 0;
        // Uses the same category test and positive-value rule as draw, so the row count matches
        // what draw lists.
        if (this.category > 4 || this.category <= 0) {
            for (int i = 0; i < numAttrs; i++) {
                int value = this.attrValues[i];
                if (value > 0) {
                    visibleAttrCount++;
                }
            }
        }
        // Three header rows plus one row per attribute pair (rounded up), plus the text height and
        // 8 pixels of padding; for example, 5 visible attributes give 14 * (3 + 2 + 1) = 84, plus
        // textHeight + 8.
        this.panelHeight = 14 * (3 + visibleAttrCount / 2 + visibleAttrCount % 2) + this.textHeight + 8;
        // Subtraction binds tighter than the shift, so this centres the panel; for example, screen
        // height 320 and panel height 120 give 200 >> 1 = 100.
        this.panelY = GameEngine.getScreenHeight() - this.panelHeight >> 1;
        this.panelX = GameEngine.getScreenWidth() - 160 >> 1;
        this.contentWidth = 152;
        this.contentX = this.panelX + 4;
        this.contentY = this.panelY + 4;
        this.savedState = GameContext.getHintIds();
    }

    /**
     * Runs only once per opening; a second call is ignored because status 16 is already clear.
     * Zeroing the static timer makes draw return early and makes accept stop consuming events.
     */
    public final void back() {
        if (!hasStatus(16)) {
            return;
        }
        setStatus(16, false);
        MessageDispatcher.unregister(this);
        GameContext.setHintIconsFromArray(this.savedState, true);
        this.itemId = -1;
        timer = 0;
    }

    public final boolean accept(MessageDispatcher event) {
        // While the timer is zero or counting down, the panel passes events on by returning false.
        if (timer >= 0) {
            return false;
        }
        int[] eventData = event.getArgs();
        // Type 2 falls through to default, so every event is reported as handled while the panel
        // is open, including the one that closes it.
        switch (event.getType()) {
            case 2:
                int currentKeys = eventData[1];
                // Key event with mask 0x80000 closes the panel
                if (eventData[0] == 1 && (currentKeys & 0x80000) != 0) {
                    back();
                }
            default:
                return true;
        }
    }
}
