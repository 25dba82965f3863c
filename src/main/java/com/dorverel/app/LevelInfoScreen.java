/*
 * Lays out and paints a character-info panel inside the menu frame. enterTab derives every box,
 * row and column position from the frame's left, top, width and height. show then reads the hero's
 * total stats into local arrays, builds the effect text from four consecutive skill ids and places
 * the hero sprite at layout-derived coordinates, which is why it runs enterTab(0) first. draw
 * paints the boxes, sprites, level and job label, four stat rows, three icon rows and a
 * three-column grid of seven labels, and it needs show to have filled statValues, effectValues,
 * effectText and the name tables.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Sprite;

public final class LevelInfoScreen extends MainMenuScreen {

    /**
     * Label tables whose order matches the value arrays: four entries pair with statValues and
     * seven with effectValues; draw reads them through statNames and effectNames, which show
     * assigns.
     */
    private static String[] STAT_NAMES = {"\u529b\u91cf", "\u654f\u6377", "\u4f53\u8d28", "\u5e78\u8fd0"};
    private static String[] EFFECT_NAMES = {"\u653b\u51fb", "\u547d\u4e2d", "\u66b4\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u6389\u7387", "\u653b\u51fb\u6548\u679c"};
    /**
     * Static flags, one per recognised effect id (5, 15, 16, 24), shared across the four
     * appendEffectNames calls in show so a repeated effect is listed once; show replaces the array
     * after its loop, so the next refresh starts clear.
     */
    private static boolean[] effectShown = new boolean[4];
    /**
     * Null until show assigns them; draw indexes both, so show must run before draw.
     */
    private static String[] statNames = null;
    private static String[] effectNames = null;
    private int[] statValues = null;
    private int[] effectValues = null;
    private int attackValue;
    private int attackBarValue;
    private int hitValue;
    private int hitBarValue;
    private int dodgeValue;
    private int dodgeBarValue;
    private int jobLevel;
    /**
     * Holds the joined effect text drawn in the last grid cell; back sets it to null and show
     * recreates it when null.
     */
    private StringBuffer effectText;
    private int jobId;
    private int originX;
    private int originY;
    private int panelWidth;
    private int sectionHeight;
    private int rowGap;
    private int columnWidth;
    private int rowStep;
    private int statLabelX, statTopY;
    private int innerWidth;
    private int titleX, titleY;
    private int valueX, valueOffset;
    private int iconX, row1Y;
    private int statsTopY;
    private int footerHeight;
    private int footerInset;
    private int barWidth;
    private int statsHeight;
    private int fontInset;
    private int borderLeft, borderTop, borderWidth, borderHeight;
    private int bar1Left, bar1Top, bar1Width, bar1Height;
    private int bar2Left, bar2Top, bar2Width, bar2Height;
    private int bar3Left, bar3Top, bar3Width, bar3Height;
    private Sprite sprite;

    /**
     * The sprite is built lazily in show, so only the effect buffer is allocated here.
     */
    LevelInfoScreen() {
        super();
        this.sprite = null;
        this.effectText = new StringBuffer();
    }

    /**
     * Worked example with left 0, top 0, width 176, height 200: innerHeight 125, originX 10,
     * originY 31, panelWidth 156 (8 px margin each side, less 4), sectionHeight 55 so rowGap 13-15
     * is negative and gets clamped.
     */
    public final void enterTab(int index) {
        super.enterTab(index);
        int afterTitle = (height - 31) - 7;
        int afterGap = afterTitle - 7;
        int innerHeight = afterGap - 30;
        this.originX = super.left + 8 + 2;
        this.originY = super.top + 31;
        this.panelWidth = super.width - (8 << 1) - 4;
        this.sectionHeight = innerHeight * 44 / 100;
        this.rowGap = (this.sectionHeight / 4) - 15;
        // Too short for four 15-pixel stat rows, so the gap drops to 0 and the section is fixed at
        // 60, exactly 4 × 15.
        if (this.rowGap < 0) {
            this.rowGap = 0;
            this.sectionHeight = 60;
        }
        // Right edge of the panel; draw places the stat values against this x.
        this.statLabelX = this.originX + this.panelWidth;
        this.statTopY = this.originY + (this.rowGap >> 1);
        // The right-hand stat box takes 55% of the panel, 85 px for a 156-px panel.
        this.innerWidth = this.panelWidth * 55 / 100;
        this.titleX = this.originX;
        this.titleY = (this.originY + this.sectionHeight) - 6;
        this.valueOffset = this.panelWidth;
        // Footer gets a fifth of innerHeight (25 of 125); footerInset is its slack over 22 px and
        // half of it offsets the first icon row (row1Y 99 in the example).
        this.footerHeight = innerHeight / 5;
        this.footerInset = this.footerHeight - 22;
        this.iconX = this.originX;
        this.row1Y = (this.originY + this.sectionHeight + 7) + (this.footerInset >> 1);
        this.barWidth = this.panelWidth;
        // Remaining height for the effect grid: 125 - 60 - 25 = 40 in the example.
        this.statsHeight = (innerHeight - this.sectionHeight) - this.footerHeight;
        // Each of the three grid columns gets a third of the width plus the remainder: 156 gives
        // 52.
        this.columnWidth = (this.barWidth / 3) + ((this.barWidth % 3));
        // Spare height per grid row beyond 15 px; 40/3 - 15 is negative in the example, so it
        // clamps to 0.
        this.rowStep = (this.statsHeight / 3) - 15;
        if (this.rowStep < 0) {
            this.rowStep = 0;
        }
        this.valueX = this.originX;
        this.statsTopY = ((((this.originY + this.sectionHeight) + this.footerHeight) + 7) + 7) + (this.rowStep >> 1);
        // Measured from row1Y, so the grid also carries the footerInset offset: 99 + 25 + 7 = 131
        // in the example.
        this.statsTopY = ((this.row1Y + this.footerHeight) + 7) + (this.rowStep >> 1);
        this.fontInset = super.width - (8 << 1);
        // Each box starts 2 px before its content and is 4 px larger, leaving a 2-px frame around
        // it.
        this.borderLeft = this.originX - 2;
        this.borderTop = this.originY - 2;
        // The left box takes what the right box leaves minus a gap: 156 - 85 - 6 + 4 = 69, ending
        // at originX+67 while bar1Left is originX+69.
        this.borderWidth = (this.panelWidth - this.innerWidth) - 6 + 4;
        this.borderHeight = this.sectionHeight + 4;
        this.bar1Left = ((this.originX + this.panelWidth) - this.innerWidth) - 2;
        this.bar1Top = this.originY - 2;
        this.bar1Width = this.innerWidth + 4;
        this.bar1Height = this.sectionHeight + 4;
        this.bar2Left = this.iconX - 2;
        this.bar2Top = (this.originY + this.sectionHeight + 7) - 2;
        // The footer and grid boxes span the full frame width minus the 8-px side margins.
        this.bar2Width = this.fontInset;
        this.bar2Height = this.footerHeight + 4;
        this.bar3Left = this.valueX - 2;
        this.bar3Top = ((this.originY + this.sectionHeight + this.footerHeight) + 7 + 7) - 2;
        this.bar3Width = this.fontInset;
        this.bar3Height = this.statsHeight + 4;
    }

    // Adds the skill's status effects to the effect text; each effect is listed only once per refresh.
    private void appendEffectNames(int skillId) {
        int i = 0;
        // Slots 31 and 39 of the skill data are read as two effect ids; ids of zero or less are
        // skipped.
        short[] skillData = PlayerStats.getSkillData(skillId);
        int firstEffect = skillData[31];
        int secondEffect = skillData[39];
        int[] effectIds = new int[2];
        effectIds[0] = firstEffect;
        effectIds[1] = secondEffect;
        StringBuffer tempBuffer = null;
        for (int eid : effectIds) {
            if (eid > 0) {
                // The buffer is created lazily, and a separator goes in before a later id only if
                // text is already present.
                if (tempBuffer == null) {
                    tempBuffer = new StringBuffer();
                } else if (tempBuffer.length() > 0) {
                    tempBuffer.append("\uff0c");
                }
                // Ids other than these four add nothing; each known id sets its flag on first use
                // and is ignored afterwards.
                switch (eid) {
                    case 5:
                        if (!effectShown[0]) {
                            tempBuffer.append("\\4\u6655\u7729\\0");
                            effectShown[0] = true;
                        }
                        break;
                    case 15:
                        if (!effectShown[1]) {
                            tempBuffer.append("\\1\u707c\u70e7\\0");
                            effectShown[1] = true;
                        }
                        break;
                    case 16:
                        if (!effectShown[2]) {
                            tempBuffer.append("\\2\u4e2d\u6bd2\\0");
                            effectShown[2] = true;
                        }
                        break;
                    case 24:
                        if (!effectShown[3]) {
                            tempBuffer.append("\u51cf\u901f");
                            effectShown[3] = true;
                        }
                        break;
                }
            }
        }
        // Merged into effectText, with a separator only when both sides hold text.
        if (tempBuffer != null && tempBuffer.length() > 0) {
            if (this.effectText.length() > 0) {
                this.effectText.append("\uff0c");
            }
            this.effectText.append(tempBuffer.toString());
        }
    }

    public final void show() {
        super.show();
        // Layout must exist before the sprite is placed at originX/originY offsets below.
        enterTab(0);
        // Built once per visit by copying the hero renderer's definition; back clears it so the
        // next show rebuilds it.
        if (this.sprite == null) {
            this.sprite = Sprite.create();
            this.sprite.setDefinition(GameContext.hero.renderer.getDefinition());
            this.sprite.setAnimation(3);
            this.sprite.setPosition((this.originX + 40) - 4, (this.originY + 50) - 16);
        }
        int[] totalStats = GameContext.hero.getStats().getTotalStats();
        this.statValues = new int[4];
        this.statValues[0] = totalStats[0];
        this.statValues[1] = totalStats[1];
        this.statValues[2] = totalStats[2];
        this.statValues[3] = totalStats[3];
        // Reordered subset of totalStats (4, 7, 8, 5, 6, 12); slot 6 stays 0 because draw shows
        // effectText in that cell instead of a number.
        this.effectValues = new int[7];
        this.effectValues[0] = totalStats[4];
        this.effectValues[1] = totalStats[7];
        this.effectValues[2] = totalStats[8];
        this.effectValues[3] = totalStats[5];
        this.effectValues[4] = totalStats[6];
        this.effectValues[5] = totalStats[12];
        this.effectValues[6] = 0;
        statNames = STAT_NAMES;
        effectNames = EFFECT_NAMES;
        // totalStats[23] is the first of four consecutive skill ids scanned for effects.
        int skillStart = totalStats[23];
        if (this.effectText == null) {
            this.effectText = new StringBuffer();
        }
        int j = 0;
        while (j < 4) {
            appendEffectNames(skillStart + j);
            j++;
        }
        // Reset only after all four skills are scanned, so duplicates within one refresh stay
        // suppressed.
        effectShown = new boolean[4];
        this.attackValue = GameContext.hero.getAttack();
        this.attackBarValue = totalStats[10];
        // Row two pairs the hero's max HP with totalStats[11]; row three pairs base stat 18 with
        // expForLevel of totalStats[21].
        this.hitValue = GameContext.hero.getMaxHp();
        this.hitBarValue = totalStats[11];
        this.dodgeValue = GameContext.hero.getStats().getBaseStats()[18];
        this.jobLevel = totalStats[21];
        this.dodgeBarValue = MainCharacter.expForLevel(this.jobLevel);
        this.jobId = totalStats[20];
    }

    /**
     * Drops the sprite and effect text; show recreates both on the next visit.
     */
    public final void back() {
        super.back();
        this.sprite = null;
        this.effectText = null;
    }

    public final void draw() {
        String jobName;
        super.draw();
        // Fills the four boxes with colour 0, outlines them in a second colour, then adds an inner
        // outline on the left box only.
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(this.borderLeft, this.borderTop, this.borderWidth, this.borderHeight);
        GameEngine.fillScreenRect(this.bar1Left, this.bar1Top, this.bar1Width, this.bar1Height);
        GameEngine.fillScreenRect(this.bar2Left, this.bar2Top, this.bar2Width, this.bar2Height);
        GameEngine.fillScreenRect(this.bar3Left, this.bar3Top, this.bar3Width, this.bar3Height);
        GameEngine.setDrawColor(7500402);
        GameEngine.drawRect(this.borderLeft, this.borderTop, this.borderWidth, this.borderHeight);
        GameEngine.drawRect(this.bar1Left, this.bar1Top, this.bar1Width, this.bar1Height);
        GameEngine.drawRect(this.bar2Left, this.bar2Top, this.bar2Width, this.bar2Height);
        GameEngine.drawRect(this.bar3Left, this.bar3Top, this.bar3Width, this.bar3Height);
        GameEngine.setDrawColor(16777215);
        GameEngine.drawRect(this.borderLeft + 1, this.borderTop + 1, this.borderWidth - 2, this.borderHeight - 2);
        Sprite loadingBar = GameContext.loadingBar;
        if (loadingBar != null) {
            // Placed two pixels lower than the hero sprite (offset -14 versus -16) so the two line
            // up.
            loadingBar.setPosition((this.originX + 40) - 4, (this.originY + 50) - 14);
            loadingBar.paint();
        }
        Sprite heroSprite = this.sprite;
        if (heroSprite != null) {
            // update advances the animation each frame before painting.
            heroSprite.update();
            heroSprite.paint();
        }
        sendMove(this.titleX, this.titleY);
        drawNumber(this.titleX + 18, this.titleY + 0 + 1, this.jobLevel, 3, 0);
        // Unlisted job ids fall through to the default label.
        switch (this.jobId) {
            case 0:
                jobName = "\u521d\u5fc3\u8005";
                break;
            case 1:
                jobName = "\u6218\u58eb";
                break;
            case 2:
                jobName = "\u6cd5\u5e08";
                break;
            case 5:
                jobName = "\u6012\u6218\u58eb";
                break;
            case 9:
                jobName = "\u72c2\u6218\u58eb";
                break;
            case 17:
                jobName = "\u51b0\u9b54\u5251\u58eb";
                break;
            case 33:
                jobName = "\u706b\u9b54\u52c7\u58eb";
                break;
            case 65:
                jobName = "\u6df7\u6c8c\u9a91\u58eb";
                break;
            case 129:
                jobName = "\u72c2\u9b54\u6597\u58eb";
                break;
            case 257:
                jobName = "\u72c2\u6218\u58eb";
                break;
            case 513:
                jobName = "\u9b54\u6218\u58eb";
                break;
            case 1026:
                jobName = "\u5bd2\u51b0\u9b54\u5bfc";
                break;
            case 2050:
                jobName = "\u706b\u7130\u9b54\u5bfc";
                break;
            default:
                jobName = "\u65e0\u804c\u4e1a";
                break;
        }
        GameContext.uiFont.setColorIndex(6);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, jobName, this.titleX + (this.borderWidth >> 1), this.titleY, 33);
        // Drawn from last to first; row i sits at statTopY + i*(15+rowGap), so rows 0, 15, 30, 45
        // when rowGap is 0, with each value one pixel lower, placed against statLabelX.
        int i = this.statValues.length - 1;
        while (i >= 0) {
            GameContext.uiFont.setColorIndex(3);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, statNames[i], this.bar1Left + 2, this.statTopY + (i * (15 + this.rowGap)), 20);
            GameContext.uiFont.setColorIndex(0);
            GameContext.uiFont.drawString(GameEngine.currentGraphics, new StringBuffer().append("").append(this.statValues[i]).toString(), this.statLabelX, this.statTopY + 1 + (i * (15 + this.rowGap)), 24);
            i--;
        }
        // The three icon rows are 8 px apart (6 + 2); frames 93-95 are the row icons and 96-98 go
        // to drawScaledIcon with each row's value pair.
        int row1Y = this.row1Y;
        int row2Y = row1Y + 6 + 2;
        int row3Y = row2Y + 6 + 2;
        MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 93, this.iconX + 2, row1Y, 0);
        MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 94, this.iconX + 2, row2Y, 0);
        MainMenuScreen.spriteSheet.drawFrameAt(GameEngine.currentGraphics, 95, this.iconX + 2, row3Y, 0);
        drawScaledIcon(this.iconX + 20, row1Y, this.attackValue, this.attackBarValue, 96);
        drawScaledIcon(this.iconX + 20, row2Y, this.hitValue, this.hitBarValue, 97);
        drawScaledIcon(this.iconX + 20, row3Y, this.dodgeValue, this.dodgeBarValue, 98);
        // The signed numbers are placed at the panel's right edge, iconX + panelWidth.
        int rightX = this.iconX + this.valueOffset;
        drawSignedNumber(rightX, row1Y, this.attackValue, this.attackBarValue, 0, 1);
        drawSignedNumber(rightX, row2Y, this.hitValue, this.hitBarValue, 1, 1);
        drawSignedNumber(rightX, row3Y, this.dodgeValue, this.dodgeBarValue, 2, 1);
        // Resets the clip to the whole screen before the effect grid is drawn.
        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        int screenHeight2 = 0;
        int screenHeight1 = 0;
        int screenWidth2 = 0;
        int screenWidth1 = 0;
        // Cell k goes to column k%3 and row k/3; with columnWidth 52, rowStep 0 and statsTopY 131,
        // k=4 lands at valueX+52, y 146.
        int k = this.effectValues.length - 1;
        while (k >= 0) {
            GameContext.uiFont.setColorIndex(6);
            int colX = this.valueX + ((k % 3) * this.columnWidth);
            int rowY = this.statsTopY + ((k / 3) * (15 + this.rowStep));
            // Numbers sit 5 px inside the right edge of their column.
            int col2X = (this.valueX + ((k % 3) * this.columnWidth) + this.columnWidth) - 5;
            int col2Y = this.statsTopY + ((k / 3) * (15 + this.rowStep));
            // The final cell shows its label followed by the effect text, and only when that text
            // is non-empty, instead of a number.
            if (k == this.effectValues.length - 1) {
                GameContext.uiFont.drawString(GameEngine.currentGraphics, effectNames[k], colX, rowY, 20);
                GameContext.uiFont.setColorIndex(0);
                if (this.effectText.length() > 0) {
                    GameContext.uiFont.drawString(GameEngine.currentGraphics, this.effectText.toString(), col2X + 15, col2Y, 20);
                }
            } else {
                GameContext.uiFont.drawString(GameEngine.currentGraphics, effectNames[k], colX, rowY, 20);
                // Drawn 5 px below the label row.
                drawNumber(col2X, col2Y + 5, this.effectValues[k], 3, 1);
            }
            k--;
        }
    }

    /**
     * Accepts every dispatcher unconditionally.
     */
    public final boolean accept(MessageDispatcher dispatcher) {
        return true;
    }

    /**
     * Ignores the flag; this screen keeps no move state.
     */
    public final void setMoveFlag(int flag) {
    }
}
