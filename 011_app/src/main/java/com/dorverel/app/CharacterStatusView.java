/*
 * Draws a read-only character status screen with a job title, four attributes, three current/max
 * bars and a grid of combat values. layout derives every box and row position from the base
 * screen's area, and loadData calls it, then copies the player's stats into this object's arrays
 * and counters. paint only reads those fields, so loadData must run before the first paint, or the
 * attribute and combat arrays are still null. The preview sprite is created once and kept until
 * releaseMenu clears it.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.Sprite;

public final class CharacterStatusView extends BaseScreen
{
    private Sprite menu = null;
    private int panelX, panelY, panelWidth, panelHeight;
    private int rowSpacing, labelX, firstRowY, contentWidth;
    private int footerHeight, footerInnerHeight;
    private int combatX, combatY, innerWidth, combatAreaHeight;
    private int combatColumnWidth, combatRowGap;
    private int titleX, titleY, buttonX, valueColumnX;
    private int attrRowStartY, leftColumnWidth;
    private int attrBoxX, attrBoxY, attrBoxWidth, attrBoxHeight;
    private int attrIconX, attrIconY, attrIconWidth, attrIconHeight;
    private int combatBoxX, combatBoxY, combatBoxWidth, combatBoxHeight;
    private int combatBox2X, combatBox2Y, combatBox2Width, combatBox2Height;
    /**
     * Filled by loadData in the same row order as attributeNames.
     */
    private int[] attributeValues = null;
    /**
     * Eight entries matching combatNames: six stat numbers, then the two ring values, which paint
     * shows as element names.
     */
    private int[] combatValues = null;
    private int row1Current, row1Max, row2Current, row2Max;
    private int row3Current, row3Max, jobProgress, jobCode;
    private String[] attributeNames = {"力量", "敏捷", "智力", "体力"};
    private String[] combatNames = {
        "攻击", "防御", "闪避", "命中", "暴击", "韧性",
        "攻击属性", "防御属性"
    };
    
    /**
     * Splits the space left after fixed margins (31+7+7+30) into three bands: 44% for the
     * attribute panel, 20% for the footer bars and the rest for the combat grid. For example,
     * areaHeight 300 gives availableHeight 225, panelHeight 99, rowSpacing 99/4-15 = 9,
     * footerHeight 45 and combatAreaHeight 81.
     */
    public final void layout(int width)
    {
        super.layout(width);
        int availableHeight = areaHeight - 31 - 7 - 7 - 30;
        panelX = areaX + 8 + 2;
        panelY = areaY + 31;
        panelWidth = areaWidth - 20;
        panelHeight = (44 * availableHeight) / 100;
        rowSpacing = panelHeight / 4 - 15;
        // On a short area the panel can't fit four 15-pixel rows, so spacing drops to zero and the
        // panel is fixed at 60 pixels tall. With availableHeight 100, rowSpacing is 44/4-15 = -4,
        // so this branch runs.
        if (rowSpacing < 0)
        {
            rowSpacing = 0;
            panelHeight = 60;
        }
        valueColumnX = panelX + panelWidth;
        attrRowStartY = panelY + (rowSpacing >> 1);
        leftColumnWidth = (panelWidth * 55) / 100;
        titleX = panelX;
        titleY = panelY + panelHeight - 6;
        contentWidth = panelWidth;
        footerHeight = (availableHeight * 20) / 100;
        footerInnerHeight = footerHeight - 22;
        labelX = panelX;
        firstRowY = panelY + panelHeight + 7 + (footerInnerHeight >> 1);
        innerWidth = panelWidth;
        combatAreaHeight = availableHeight - panelHeight - footerHeight;
        // The remainder of the three-way split goes to each column, so a width of 200 gives 66+2 =
        // 68.
        combatColumnWidth = innerWidth / 3 + innerWidth % 3;
        combatRowGap = combatAreaHeight / 3 - 15;
        if (combatRowGap < 0) combatRowGap = 0;
        combatX = panelX;
        combatY = panelY + panelHeight + footerHeight + 7 + 7 + (combatRowGap >> 1);
        combatY = firstRowY + footerHeight + 7 + (combatRowGap >> 1);
        buttonX = areaWidth - 16;
        // Each box sits 2 pixels outside the region it frames and is 4 pixels larger, leaving room
        // for the outline drawn in paint.
        attrBoxX = panelX - 2;
        attrBoxY = panelY - 2;
        attrBoxWidth = panelWidth - leftColumnWidth - 6 + 4;
        attrBoxHeight = panelHeight + 4;
        attrIconX = panelX + panelWidth - leftColumnWidth - 2;
        attrIconY = panelY - 2;
        attrIconWidth = leftColumnWidth + 4;
        attrIconHeight = panelHeight + 4;
        combatBoxX = labelX - 2;
        combatBoxY = panelY + panelHeight + 7 - 2;
        combatBoxWidth = buttonX;
        combatBoxHeight = footerHeight + 4;
        combatBox2X = combatX - 2;
        combatBox2Y = panelY + panelHeight + footerHeight + 7 + 7 - 2;
        combatBox2Width = buttonX;
        combatBox2Height = combatAreaHeight + 4;
    }
    
    public final void loadData()
    {
        super.loadData();
        // Layout is redone on every load so positions follow the current base area before the
        // sprite is placed.
        layout(0);
        // The sprite is created only when none exists, so repeated loads reuse it until
        // releaseMenu drops it.
        if (menu == null)
        {
            menu = Sprite.create();
            menu.setAnimation(GameContext.player.sprite.getAnimation());
            menu.setAction(2);
            menu.setPosition(panelX + 40, panelY + 50);
        }
        int[] attrs = GameContext.player.getStats().values;
        // Source slots 2 and 3 are swapped, so the third and fourth displayed rows take attrs[3]
        // and attrs[2].
        attributeValues = new int[]{attrs[0], attrs[1], attrs[3], attrs[2]};
        combatValues = new int[]{
            attrs[4], attrs[5], attrs[6], attrs[7],
            attrs[8], attrs[9], GameContext.player.ringAttack,
            GameContext.player.ringDefense
        };
        row1Current = GameContext.player.getHp();
        row1Max = attrs[10];
        row2Current = GameContext.player.getMp();
        row2Max = attrs[11];
        // The third bar's current value comes from the extra-values array, not from the main
        // values array.
        row3Current = GameContext.player.getStats().getExtraValues()[18];
        jobProgress = attrs[21];
        // The third bar's maximum is computed from attrs[21], which paint also draws as the number
        // beside the job title.
        row3Max = Hero.expForLevel(jobProgress);
        jobCode = attrs[20];
    }
    
    /**
     * Clearing the sprite makes the next loadData build a new one from the player's current
     * animation.
     */
    public final void releaseMenu()
    {
        super.releaseMenu();
        menu = null;
    }
    
    public final void paint()
    {
        super.paint();
        Graphics2.setColor(0);
        // Boxes are filled first and outlined afterwards, so the outlines are not covered by the
        // fills.
        Graphics2.fillRect(attrBoxX, attrBoxY, attrBoxWidth, attrBoxHeight);
        Graphics2.fillRect(attrIconX, attrIconY, attrIconWidth, attrIconHeight);
        Graphics2.fillRect(combatBoxX, combatBoxY, combatBoxWidth, combatBoxHeight);
        Graphics2.fillRect(combatBox2X, combatBox2Y, combatBox2Width, combatBox2Height);
        Graphics2.setColor(7500402);
        Graphics2.drawRect(attrBoxX, attrBoxY, attrBoxWidth, attrBoxHeight);
        Graphics2.drawRect(attrIconX, attrIconY, attrIconWidth, attrIconHeight);
        Graphics2.drawRect(combatBoxX, combatBoxY, combatBoxWidth, combatBoxHeight);
        Graphics2.drawRect(combatBox2X, combatBox2Y, combatBox2Width, combatBox2Height);
        Graphics2.setColor(16777215);
        Graphics2.drawRect(attrBoxX + 1, attrBoxY + 1, attrBoxWidth - 2, attrBoxHeight - 2);
        if (menu != null)
        {
            menu.update();
            menu.draw();
        }
        
        // Job title
        BaseScreen.icons.drawFrame(Graphics2.font, 92, titleX, titleY, 0);
        BaseScreen.drawNumber(titleX + 18, titleY + 1, jobProgress, 3, 0);
        String jobName;
        // Codes not listed here fall through to the default name.
        switch (jobCode)
        {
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
            default: jobName = "无职业"; break;
        }
        GameContext.textRenderer.setStyle(4);
        GameContext.textRenderer.drawString(Graphics2.font, jobName, titleX + (attrBoxWidth >> 1), titleY, 33);
        
        // Attribute values
        for (int i = attributeValues.length - 1; i >= 0; i--)
        {
            GameContext.textRenderer.setStyle(3);
            GameContext.textRenderer.drawString(Graphics2.font, attributeNames[i], attrIconX + 2,
                attrRowStartY + i * (15 + rowSpacing), 20);
            GameContext.textRenderer.setStyle(0);
            GameContext.textRenderer.drawString(Graphics2.font, "" + attributeValues[i], valueColumnX,
                attrRowStartY + i * (15 + rowSpacing), 24);
        }
        
        // Status bars
        int row2Y = firstRowY + 6 + 2;
        int row3Y = row2Y + 6 + 2;
        BaseScreen.icons.drawFrame(Graphics2.font, 93, labelX + 2, firstRowY, 0);
        BaseScreen.icons.drawFrame(Graphics2.font, 94, labelX + 2, row2Y, 0);
        BaseScreen.icons.drawFrame(Graphics2.font, 95, labelX + 2, row3Y, 0);
        BaseScreen.drawFraction(labelX + 20, firstRowY, row1Current, row1Max, 96);
        BaseScreen.drawFraction(labelX + 20, row2Y, row2Current, row2Max, 97);
        BaseScreen.drawFraction(labelX + 20, row3Y, row3Current, row3Max, 98);
        int barRightX = labelX + contentWidth;
        drawBar(barRightX, firstRowY, row1Current, row1Max, 0, 1);
        drawBar(barRightX, row2Y, row2Current, row2Max, 1, 1);
        drawBar(barRightX, row3Y, row3Current, row3Max, 2, 1);
        // The clip is reset to the whole screen so the combat grid is not limited by any clip set
        // earlier in this paint.
        Graphics2.setClip(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
        
        // Combat values
        for (int i = combatValues.length - 1; i >= 0; i--)
        {
            GameContext.textRenderer.setStyle(6);
            // Entries fill a three-column grid by index, so the eight values take rows 0 and 1 in
            // full and indices 6 and 7 in row 2.
            int col = i % 3;
            int row = i / 3;
            int labelX_ = combatX + col * combatColumnWidth;
            int labelY = combatY + row * (15 + combatRowGap);
            int valueX = combatX + col * combatColumnWidth + combatColumnWidth - 5;
            int valueY = combatY + row * (15 + combatRowGap);
            String elementStr = null;
            int labelOffset = 0, labelYOffset = 0, valueXOffset = 5;
            
            // Element attribute display
            if (i == combatValues.length - 2 || i == combatValues.length - 1)
            {
                if (i == combatValues.length - 1)
                {
                    // For i = 7 (column 1, row 2), the label moves 25 pixels right and
                    // labelYOffset moves the value text 35 pixels right.
                    labelOffset = 25;
                    labelYOffset = 35;
                }
                else if (i == combatValues.length - 2)
                {
                    labelOffset = 0;
                    labelYOffset = 10;
                }
                elementStr = WeaponItemSprite.getElementName(combatValues[i]);
            }
            
            GameContext.textRenderer.drawString(Graphics2.font, combatNames[i], labelX_ + labelOffset, labelY, 20);
            if (elementStr == null)
            {
                // labelYOffset is added to the x coordinate here, and valueXOffset lowers the
                // number by 5 pixels.
                BaseScreen.drawNumber(valueX + labelYOffset, valueY + valueXOffset, combatValues[i], 3, 1);
            }
            else
            {
                GameContext.textRenderer.setStyle(0);
                GameContext.textRenderer.drawString(Graphics2.font, elementStr, valueX + labelYOffset,
                    valueY, 20);
            }
        }
    }
    
    /**
     * No key handling happens at this level.
     */
    public final void onKey(int key)
    {
    }
    
    /**
     * Any message is accepted, including null.
     */
    public final boolean canEnter(Message msg)
    {
        return true;
    }
}
