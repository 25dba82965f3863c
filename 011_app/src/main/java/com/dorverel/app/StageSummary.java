/*
 * Runs the end-of-stage results panel. enter() scores the hit count, best combo and clear time
 * against thresholds that depend on difficulty, and rounds their average up into an overall
 * rating. It then picks reward chest contents from a per-stage config cached in ChsData and lays
 * out the panel. draw() runs each frame: it counts each statistic up row by row, makes the chests
 * appear, open and reveal on millisecond timers, and once nothing is left to take runs a countdown
 * that ends in reset(). handleEvent() moves the chest selection, takes items into the inventory,
 * abandons the rewards, or requests the gold and triple chest features. State flag 16 marks the
 * panel as active between enter() and reset().
 */
package com.dorverel.app;

import graphics.Font;
import graphics.Graphics2;
import graphics.ImageDrawer;
import graphics.IniLoader;
import graphics.InventoryItem;
import graphics.Sprite;
import java.util.Hashtable;

/**
 * 通关统计面板
 */
public final class StageSummary extends SpriteObject {

    /**
     * 结算面板布局与渲染参数
     */
    private int textX, textY, valueOffsetX, panelHeight, rowSpacing;
    /**
     * chestRowWidth allows 30 px per chest minus the trailing 10 px gap, and chestStartX centres
     * that row in the 176 px inner panel. For example, 3 chests give a row 80 px wide that starts
     * at innerX + 48.
     */
    private int chestStartX, chestRowY, chestRowWidth, chestSlotGap;
    private int panelWidth, contentHeight, innerWidth, innerHeight;
    private int panelX, panelY, innerX, innerY;
    /**
     * fontHolder is sprite 4 from SpriteCache and is the image for the panel borders. borderTop,
     * borderBottom and the three *FontId fields are glyph widths and heights read from it in
     * enter() and passed on to ImageDrawer.
     */
    private Font fontHolder = null;
    private int borderTop, borderBottom;
    private int boxX, boxY, boxWidth;
    private int valueFontId, labelFontId, hintFontId;
    private String chestHintText = "方向键查看奖励，确定键拿取，\\n"
            + "右软键放弃奖励直接回村。";
    private String noRewardText = "真遗憾，没有奖励！\\n下次一定要加油！";

    /**
     * 战斗统计数据
     */
    public static int hitCount, maxCombo;
    /**
     * Whole seconds derived from elapsedMillis in enter(). It is private but static, so
     * resetStats() and reset() clear it together with the public counters.
     */
    private static int clearSeconds;
    public static long elapsedMillis;
    /**
     * Set only at the end of enter()'s layout and cleared in reset(). draw() returns early until
     * it is set, so no frame renders with zero coordinates.
     */
    public static boolean layoutReady = false;
    /**
     * Indexes 0, 1 and 2 hold the hit, combo and time ratings, and index 3 holds the overall
     * rating, each from 1 to 5. They are not cleared by reset(), so they keep their earlier values
     * until enter() assigns new ones. For a difficulty other than 1 or 2 they stay as they were,
     * which is all zeros on the first run.
     */
    private int[] ratingLevels = new int[4];
    /**
     * One item id per chest slot, or null when the rating earns no chest. A slot is set to -1 once
     * its item is taken, and draw() and useSelectedChest() treat any value <= 0 as empty.
     */
    private int[] chestItems;
    private int selectedChest;
    public static boolean finished;
    /**
     * draw() recomputes this every frame as revealStep < 3, so it is true while the statistics are
     * still counting up. While it is true, the reward area, the countdown and all input are
     * suppressed.
     */
    private boolean hasNoReward;
    /**
     * Counts from 0 to 3. Each of values 0, 1 and 2 means that stat row is still counting up, and
     * 3 means all rows are final.
     */
    private int revealStep;
    /**
     * Set by draw() once the last chest is revealed. Changing the selection, taking items and
     * abandoning the rewards all wait on it.
     */
    private boolean chestOpened;
    private int takenChestCount;

    /**
     * 宝箱图标数据与运行状态
     */
    private int[] chestImageIds = null, chestImageIdsAlt = null;
    /**
     * These arrays run parallel to chestItems and are allocated in enter() with the same length. A
     * chest goes from closed to opening to revealed.
     */
    private boolean[] chestRevealed, chestOpening;
    private Sprite[] closedChestSprites = null, openChestSprites = null, ratingSprites = null;
    /**
     * tickCounter is the shared count-up value for whichever stat row is animating, and it goes
     * back to 0 when a row finishes. Each frame adds target / tickDivisor, with a minimum of 1.
     * For example, with hitCount 37 it adds 3 per frame, so the row is final after about 13
     * frames.
     */
    private static int tickCounter = 0, tickDivisor = 10;
    /**
     * The feature hint banner is skipped on every frame where blinkCounter % 20 == 1, and the
     * counter is set back to 1 at that point. The banner is therefore hidden for one frame out of
     * every 20.
     */
    private static int blinkCounter = 0, blinkPeriod = 20;
    private static int titleWidth = 120;
    private static String keyHintNormal = "按\\1#\\0激活金箱子，每次通关送极品装备",
            keyHintBoss = "按\\1*\\0激活三箱子，关键材料获得几率增加";
    /**
     * chestIndexA is the number of chests shown so far, and one more appears each time
     * revealTimerA runs down. chestIndexC and chestIndexB point at the chest being opened and
     * revealed. They always advance together, each after its own timer expires.
     */
    private int chestIndexA, chestIndexB, chestIndexC;
    private long revealTimerA = 1000, revealTimerB = 1000, revealTimerC = 1000;
    /**
     * Armed to 5000 ms by enter() and only decremented once every reward is dealt with. When it
     * reaches 0, draw() calls reset().
     */
    private long countdownMillis;

    public StageSummary() {
        actions = new int[]{2, 3};
    }

    /**
     * 按评级随机挑选宝箱内容。
     */
    private int[] pickChestItems(int rating, int primaryCount, int altCount) {
        // With the triple chest active, the count is 3, or 4 at rating 5. Otherwise ratings 1 and
        // 2 give 0 chests, 3 and 4 give 1, 5 gives 2, and any other value gives 0. The gold chest
        // then adds one unless the rating is 5. For example, rating 4 with only gold gives 2
        // chests, and rating 5 with both features gives 4.
        int slotCount = 0;
        // 评级到宝箱数量的映射
        if (GameContext.tripleChestActive) {
            slotCount = 3;
            if (rating == 5) slotCount++;
        } else {
            switch (rating) {
                case 1:
                case 2: slotCount = 0; break;
                case 3:
                case 4: slotCount = 1; break;
                case 5: slotCount = 2; break;
                default: break;
            }
        }
        if (GameContext.goldChestActive && rating != 5) {
            slotCount++;
        }
        // A count of 0 returns null, so chestItems stays null and the panel takes its no-reward
        // path.
        if (slotCount <= 0) {
            return null;
        }
        int[] box = new int[slotCount];
        // When hasBonusChest() holds, the last slot draws from the bonus id pool and every other
        // slot from the primary pool. Each index comes from Graphics2.randomIndex over 0 and the
        // pool length.
        int bonusSlot = box.length - 1;
        boolean useAltPool = hasBonusChest();

        for (int i = 0; i < box.length; i++) {
            if (useAltPool && i == bonusSlot) {
                int idx = Graphics2.randomIndex(0, altCount);
                box[i] = chestImageIdsAlt[idx];
            } else {
                int idx = Graphics2.randomIndex(0, primaryCount);
                box[i] = chestImageIds[idx];
            }
        }
        return box;
    }

    /**
     * Reads ratingLevels[3], which enter() fills before pickChestItems() runs. enter() also uses
     * this check to give the last chest slot its own sprite animations (14/15 instead of 12/13),
     * so its look matches the pool it was drawn from.
     */
    private boolean hasBonusChest() {
        return GameContext.goldChestActive || ratingLevels[3] == 5;
    }

    /**
     * 重置通关统计数据。
     */
    public static void resetStats() {
        // Clears only the counters. ratingLevels, tickCounter and the chest state are left as they
        // are.
        hitCount = 0;
        maxCombo = 0;
        clearSeconds = 0;
        elapsedMillis = 0L;
    }

    /**
     * 进入通关结算流程并计算评分。
     */
    public final void enter(int stageIndex) {
        // Marks the panel active. draw() and reset() both check this flag first.
        setState(16, true);
        Message.dispatch(this);
        // The cast binds before the division, so the long becomes an int first and then the
        // division drops the fraction. For example, 245300 ms becomes 245 seconds.
        clearSeconds = (int) elapsedMillis / 1000;
        countdownMillis = 5000L;
        int difficulty = GameContext.levelStats.getDifficulty();
        StageSummary summary = this;
        // Only difficulties 1 and 2 have rating tables. In each table fewer hits score higher, a
        // longer best combo scores higher, and a faster clear scores higher.
        switch (difficulty) {
        // On difficulty 1, hits below 20 rate 5, then the bands 20, 30 and 40 step down, and 60 or
        // more rates 1. A combo of 50 or more rates 5, with bands at 35, 20 and 10. A clear under
        // 240 s rates 5, with bands at 300, 400 and 450.
        case 1:
            // 难度 1 的通关评级。
            if (summary.hitCount >= 0 && summary.hitCount < 20) {
                summary.ratingLevels[0] = 5;
            } else if (summary.hitCount >= 20 && summary.hitCount < 30) {
                summary.ratingLevels[0] = 4;
            } else if (summary.hitCount >= 30 && summary.hitCount < 40) {
                summary.ratingLevels[0] = 3;
            } else if (summary.hitCount >= 40 && summary.hitCount < 60) {
                summary.ratingLevels[0] = 2;
            } else if (summary.hitCount >= 60) {
                summary.ratingLevels[0] = 1;
            }
            if (summary.maxCombo >= 50) {
                summary.ratingLevels[1] = 5;
            } else if (summary.maxCombo < 50 && summary.maxCombo >= 35) {
                summary.ratingLevels[1] = 4;
            } else if (summary.maxCombo < 35 && summary.maxCombo >= 20) {
                summary.ratingLevels[1] = 3;
            } else if (summary.maxCombo < 20 && summary.maxCombo >= 10) {
                summary.ratingLevels[1] = 2;
            } else if (summary.maxCombo < 10 && summary.maxCombo >= 0) {
                summary.ratingLevels[1] = 1;
            }
            if (summary.clearSeconds >= 0 && summary.clearSeconds < 240) {
                summary.ratingLevels[2] = 5;
            } else if (summary.clearSeconds >= 240 && summary.clearSeconds < 300) {
                summary.ratingLevels[2] = 4;
            } else if (summary.clearSeconds >= 300 && summary.clearSeconds < 400) {
                summary.ratingLevels[2] = 3;
            } else if (summary.clearSeconds >= 400 && summary.clearSeconds < 450) {
                summary.ratingLevels[2] = 2;
            } else if (summary.clearSeconds >= 450) {
                summary.ratingLevels[2] = 1;
            }
            {
                // 平均评级按三项评分向上取整计算。
                int rawTotal = summary.ratingLevels[0] + summary.ratingLevels[1] + summary.ratingLevels[2];
                int baseRating = rawTotal / 3;
                int remainder = rawTotal % 3;
                // For example, ratings 5, 4 and 2 total 11. That is 3 with remainder 2, so the
                // overall rating rounds up to 4.
                summary.ratingLevels[3] = baseRating + (remainder > 0 ? 1 : 0);
            }
            break;

        // Difficulty 2 uses the same hit bands, but combo bands of 30/25/20/10 and time bands of
        // 300/360/420/480 s.
        case 2:
            // 难度 2 的通关评级。
            if (summary.hitCount >= 0 && summary.hitCount < 20) {
                summary.ratingLevels[0] = 5;
            } else if (summary.hitCount >= 20 && summary.hitCount < 30) {
                summary.ratingLevels[0] = 4;
            } else if (summary.hitCount >= 30 && summary.hitCount < 40) {
                summary.ratingLevels[0] = 3;
            } else if (summary.hitCount >= 40 && summary.hitCount < 60) {
                summary.ratingLevels[0] = 2;
            } else if (summary.hitCount >= 60) {
                summary.ratingLevels[0] = 1;
            }
            if (summary.maxCombo >= 30) {
                summary.ratingLevels[1] = 5;
            } else if (summary.maxCombo < 30 && summary.maxCombo >= 25) {
                summary.ratingLevels[1] = 4;
            } else if (summary.maxCombo < 25 && summary.maxCombo >= 20) {
                summary.ratingLevels[1] = 3;
            } else if (summary.maxCombo < 20 && summary.maxCombo >= 10) {
                summary.ratingLevels[1] = 2;
            } else if (summary.maxCombo < 10 && summary.maxCombo >= 0) {
                summary.ratingLevels[1] = 1;
            }
            if (summary.clearSeconds >= 0 && summary.clearSeconds < 300) {
                summary.ratingLevels[2] = 5;
            } else if (summary.clearSeconds >= 300 && summary.clearSeconds < 360) {
                summary.ratingLevels[2] = 4;
            } else if (summary.clearSeconds >= 360 && summary.clearSeconds < 420) {
                summary.ratingLevels[2] = 3;
            } else if (summary.clearSeconds >= 420 && summary.clearSeconds < 480) {
                summary.ratingLevels[2] = 2;
            } else if (summary.clearSeconds >= 480) {
                summary.ratingLevels[2] = 1;
            }
            {
                // 平均评级按三项评分向上取整计算。
                int rawTotal = summary.ratingLevels[0] + summary.ratingLevels[1] + summary.ratingLevels[2];
                int baseRating = rawTotal / 3;
                int remainder = rawTotal % 3;
                summary.ratingLevels[3] = baseRating + (remainder > 0 ? 1 : 0);
            }
            break;
        }
        int avgRating = summary.ratingLevels[3];

        // 加载当前关卡宝箱配置（按关卡缓存）。
        if (!ChsData.loaded) {
            ChsData.cache = new Hashtable<>();
            ChsData.loaded = true;
        }
        Integer cacheKey = new Integer(stageIndex);
        ChsData chsData = (ChsData) ChsData.cache.get(cacheKey);
        if (chsData == null) {
            // On a cache miss the code loads "/chs<stageIndex>.ini". Table key 0 holds the primary
            // item ids and key 1 the bonus ids. When there is no bonus list, the primary list is
            // reused, so both pools always have ids.
            Hashtable table = IniLoader.load(new StringBuffer().append("/chs").append(stageIndex).append(".ini").toString(), 0, 0,
                    "CHS", "UTF-8");
            chsData = new ChsData();
            ChsData.cache.put(cacheKey, chsData);
            chsData.primaryIds = (int[]) table.get(new Integer(0));
            chsData.bonusIds = (int[]) table.get(new Integer(1));
            if (chsData.bonusIds == null) {
                chsData.bonusIds = chsData.primaryIds;
            }
        }
        if (chsData != null) {
            summary.chestImageIds = chsData.primaryIds;
            summary.chestImageIdsAlt = chsData.bonusIds;
            // The rating passed in is the overall rating. The revealed and opening flags are sized
            // to match the chest count so draw() can index all three arrays by the same slot.
            summary.chestItems = summary.pickChestItems(avgRating, summary.chestImageIds.length, summary.chestImageIdsAlt.length);
            if (summary.chestItems != null) {
                int count = summary.chestItems.length;
                summary.chestRevealed = new boolean[count];
                summary.chestOpening = new boolean[count];
            }
        }
        // 结算面板布局参数。
        summary.panelWidth = 176;
        summary.contentHeight = 136;
        summary.panelX = (Graphics2.getWidth() - summary.panelWidth) >> 1;
        summary.panelY = (Graphics2.getHeight() - 204) - 20 >> 1;
        summary.innerWidth = 176;
        summary.innerHeight = 204 - summary.contentHeight - 2;
        summary.innerX = summary.panelX;
        summary.innerY = summary.panelY + summary.contentHeight + 2;

        int chestCount = 0;
        if (summary.chestItems != null) {
            chestCount = summary.chestItems.length;
        }
        summary.chestRowWidth = 30 * chestCount - 10;
        summary.chestRowY = summary.innerY + 30;
        summary.chestStartX = summary.innerX + (176 - summary.chestRowWidth >> 1);
        summary.chestSlotGap = 10;
        // panelHeight is 136 - 23 = 113, so rowSpacing is (113 - 30) / 3 = 27. The three stat rows
        // sit at textY, textY + 27 and textY + 54.
        summary.panelHeight = summary.contentHeight - 15 - 8;
        summary.valueOffsetX = summary.panelWidth - 40;
        summary.textX = summary.panelX + 20;
        summary.textY = summary.panelY + 15 + 4;
        summary.rowSpacing = (summary.panelHeight - 30) / 3;
        summary.fontHolder = SpriteCache.getSprite(4);
        Font font = summary.fontHolder;
        summary.borderTop = font.getGlyphW(5);
        summary.borderBottom = font.getGlyphH(3);
        summary.valueFontId = font.getGlyphW(12);
        summary.labelFontId = font.getGlyphW(14);
        summary.hintFontId = font.getGlyphW(13);
        summary.boxWidth = titleWidth;
        // Centres the 120 px title box over the 176 px panel, 28 px in from panelX. boxY is raised
        // by half the height of glyph 14 so the box straddles the panel's top edge.
        summary.boxX = summary.panelX + (176 - summary.boxWidth >> 1);
        summary.boxY = summary.panelY - (font.getGlyphH(14) >> 1) + 1;
        layoutReady = true;
        chestCount = 0;
        if (summary.chestItems != null) {
            chestCount = summary.chestItems.length;
        }
        // All rating and chest sprites share sprite 17's image. Each array is built only when
        // null, and reset() nulls them, so the next enter() rebuilds them sized for the new chest
        // count.
        Font ratingFont = SpriteCache.getSprite(17);
        if (summary.ratingSprites == null) {
            summary.ratingSprites = new Sprite[4];
            for (int i = 0; i < 4; i++) {
                summary.ratingSprites[i] = Sprite.create();
                summary.ratingSprites[i].setImage(ratingFont);
            }
        }
        if (summary.closedChestSprites == null) {
            summary.closedChestSprites = new Sprite[chestCount];
            for (int slot = 0; slot < chestCount; slot++) {
                summary.closedChestSprites[slot] = Sprite.create();
                summary.closedChestSprites[slot].setImage(ratingFont);
                if (summary.hasBonusChest() && slot == chestCount - 1) {
                    summary.closedChestSprites[slot].setAnim(14, 1);
                } else {
                    summary.closedChestSprites[slot].setAnim(12, 1);
                }
            }
        }
        if (summary.openChestSprites == null) {
            summary.openChestSprites = new Sprite[chestCount];
            for (int slot = 0; slot < chestCount; slot++) {
                summary.openChestSprites[slot] = Sprite.create();
                summary.openChestSprites[slot].setImage(ratingFont);
                if (summary.hasBonusChest() && slot == chestCount - 1) {
                    summary.openChestSprites[slot].setAnim(15, 1);
                } else {
                    summary.openChestSprites[slot].setAnim(13, 1);
                }
            }
        }
        loadFrames(ratingFont);
        // The two scene calls differ only in the first argument, which depends on whether any
        // chest was awarded.
        if (summary.chestItems == null) {
            GameContext.setScene(-1, 77, true);
        } else {
            GameContext.setScene(76, 77, true);
        }
    }

    /**
     * 结束结算流程并回到村子。
     */
    private void reset() {
        // Returns at once when the panel is not active. This lets both the countdown and the
        // abandon key call reset() without running it twice.
        if (!hasState(16)) {
            return;
        }
        GameContext.inventory.close();
        setState(16, false);
        Message.post(this);
        // The chest count is read before the sprite arrays are cleared, so the loops below cover
        // every created chest sprite. countdownMillis and the reveal timers are not touched here,
        // and enter() re-arms the countdown.
        int chestCount = 0;
        if (this.chestItems != null) {
            chestCount = this.chestItems.length;
        }
        hitCount = 0;
        maxCombo = 0;
        clearSeconds = 0;
        elapsedMillis = 0L;
        layoutReady = false;
        finished = false;
        this.chestOpened = false;
        this.selectedChest = 0;
        this.takenChestCount = 0;
        this.hasNoReward = false;
        this.revealStep = 0;
        this.chestIndexA = 0;
        this.chestIndexB = 0;
        this.chestIndexC = 0;
        if (this.ratingSprites != null) {
            for (int i = 0; i < 4; i++) {
                if (this.ratingSprites[i] != null) {
                    this.ratingSprites[i] = null;
                }
            }
            this.ratingSprites = null;
        }
        if (this.closedChestSprites != null) {
            for (int i = 0; i < chestCount; i++) {
                if (this.closedChestSprites[i] != null) {
                    this.closedChestSprites[i] = null;
                }
            }
            this.closedChestSprites = null;
        }
        if (this.openChestSprites != null) {
            for (int i = 0; i < chestCount; i++) {
                if (this.openChestSprites[i] != null) {
                    this.openChestSprites[i] = null;
                }
            }
            this.openChestSprites = null;
        }
        // Clears the level statistics and leaves the stage.
        GameContext.levelStats.resetStats();
        GameContext.exitStage();
    }

    /**
     * 显示当前选中宝箱物品的信息。
     */
    private void useSelectedChest() {
        // Shows the item in the selected slot. draw() calls it once, when the last chest is
        // revealed, and handleEvent() calls it after each selection move.
        if (this.chestItems == null) {
            return;
        }
        int itemId = this.chestItems[this.selectedChest];

        // A slot holding -1 after its item was taken, or any other non-positive id, closes the
        // item view instead of showing it.
        if (itemId <= 0) {
            GameContext.closePanel();
            GameContext.inventory.close();
            return;
        }

        InventoryItem infoItem = ItemTable.createItemInfo(itemId, 1, null);
        GameContext.inventory.showItem(infoItem, true);
        // After showing the item, this puts a 3000 ms value into ItemInfoPanel.resetCooldown and
        // closes the current panel.
        ItemInfoPanel.resetCooldown(3000);
        GameContext.closePanel();
    }

    /**
     * 绘制评级星级图标。
     */
    private void drawRating(Sprite spr, int rating, int x, int y, int mode) {
        // Ratings outside 1 to 5 draw nothing. This covers the zeros left when the difficulty has
        // no rating table.
        if (rating > 5 || rating <= 0) {
            return;
        }
        // The base animation is 7 for the stat rows and 1 for the overall rating (mode 1). Ratings
        // 4, 3, 2, 1 and 5 add 0, 1, 2, 3 and 4 to it. For example, an overall rating of 5 uses
        // animation 5, and a row rating of 2 uses 9.
        int adjust = 7;
        if (mode == 1) {
            adjust = 1;
        }
        int animId = 0;
        switch (rating) {
        case 1:
            animId = adjust + 3;
            break;
        case 2:
            animId = adjust + 2;
            break;
        case 3:
            animId = adjust + 1;
            break;
        case 4:
            animId = adjust + 0;
            break;
        case 5:
            animId = adjust + 4;
            break;
        }
        if (spr == null) {
            return;
        }
        // The animation is set only while the sprite has none. That is why each rating row keeps
        // its own sprite from ratingSprites, and the first rating set on a sprite stays until
        // enter() recreates the sprites.
        if (spr.getAnimId() <= 0) {
            spr.setAnim(animId, 1);
        }
        if (!spr.isFinished()) {
            spr.setPos(x, y);
            spr.draw();
        }
        spr.release();
    }

    /**
     * 生命周期渲染入口（进入场景后生效）。
     */
    public final void draw() {
        if (!hasState(16)) {
            return;
        }
        if (!layoutReady) {
            return;
        }

        StageSummary summary = this;
        // The outer statistics panel and the inner chest panel use the same border image and frame
        // parameters. Only their position and size differ.
        ImageDrawer.drawPanel(
                summary.panelX, summary.panelY,
                summary.panelWidth, summary.contentHeight,
                summary.fontHolder,
                summary.borderTop, summary.borderBottom,
                3, 4,
                5, 6,
                7, 8,
                9, 10,
                2, 0xAF000000,
                true);
        ImageDrawer.drawPanel(
                summary.innerX, summary.innerY,
                summary.innerWidth, summary.innerHeight,
                summary.fontHolder,
                summary.borderTop, summary.borderBottom,
                3, 4,
                5, 6,
                7, 8,
                9, 10,
                2, 0xAF000000,
                true);
        ImageDrawer.drawBox(
                summary.boxX, summary.boxY,
                summary.boxWidth,
                summary.fontHolder,
                12, 14,
                13,
                summary.valueFontId, summary.labelFontId, summary.hintFontId);

        GameContext.painter.setFontId(0);
        GameContext.painter.drawString(Graphics2.font, "过关统计", summary.boxX + (summary.boxWidth >> 1), summary.panelY + 2, 3);
        // When chests exist, the control hint is drawn in a 30 px translucent band 62 px above the
        // bottom of the screen.
        if (summary.chestItems != null) {
            int hintY = Graphics2.getHeight() - 62;
            Graphics2.setFillColor(0xAF000000);
            Graphics2.fillRect(Graphics2.font, 0, hintY, Graphics2.getWidth(), 30);
            GameContext.painter.drawString(Graphics2.font, summary.chestHintText, summary.boxX + (summary.boxWidth >> 1), hintY, 17);
        }
        summary = this;
        GameContext.painter.setFontId(6);
        int value;
        int step = summary.revealStep;
        int[] ratingLevels = summary.ratingLevels;
        // Row 0 counts up toward hitCount. Once tickCounter reaches the target, revealStep
        // advances, tickCounter goes back to 0 and the real value is drawn with its rating. If
        // hitCount is 0, the row completes on the first frame.
        if (step >= 0) {
            if (step > 0) {
                GameContext.painter.drawString(Graphics2.font, "受伤次数：", summary.textX, summary.textY, 20);
                GameContext.painter.drawString(Graphics2.font, summary.hitCount + "次", summary.textX + 120, summary.textY, 24);
                summary.drawRating(summary.ratingSprites[0], ratingLevels[0], summary.textX + summary.valueOffsetX - 10, summary.textY, 0);
            } else if (step == 0) {
                if (tickCounter >= summary.hitCount) {
                    ++summary.revealStep;
                    tickCounter = 0;
                    GameContext.painter.drawString(Graphics2.font, "受伤次数：", summary.textX, summary.textY, 20);
                    GameContext.painter.drawString(Graphics2.font, summary.hitCount + "次", summary.textX + 120, summary.textY, 24);
                    summary.drawRating(summary.ratingSprites[0], ratingLevels[0], summary.textX + summary.valueOffsetX - 10, summary.textY, 0);
                } else {
                    // The division by tickDivisor sets the speed, with a floor of 1. For example,
                    // hitCount 5 steps 1 per frame and hitCount 80 steps 8 per frame.
                    value = summary.hitCount / tickDivisor;
                    if (value <= 0) {
                        value = 1;
                    }
                    tickCounter = tickCounter + value;
                    GameContext.painter.drawString(Graphics2.font, "受伤次数：", summary.textX, summary.textY, 20);
                    GameContext.painter.drawString(Graphics2.font, tickCounter + "次", summary.textX + 120, summary.textY, 24);
                }
            }
        }
        // Row 1 repeats the row 0 pattern for maxCombo, one rowSpacing lower. It only starts once
        // row 0 has finished.
        if (summary.revealStep > 0) {
            if (summary.revealStep > 1) {
                GameContext.painter.drawString(Graphics2.font, "最大连击：", summary.textX, summary.textY + summary.rowSpacing, 20);
                GameContext.painter.drawString(Graphics2.font, summary.maxCombo + "击", summary.textX + 120, summary.textY + summary.rowSpacing, 24);
                summary.drawRating(summary.ratingSprites[1], ratingLevels[1], summary.textX + summary.valueOffsetX - 10, summary.textY + summary.rowSpacing, 0);
            } else if (summary.revealStep == 1) {
                if (tickCounter >= summary.maxCombo) {
                    ++summary.revealStep;
                    tickCounter = 0;
                    GameContext.painter.drawString(Graphics2.font, "最大连击：", summary.textX, summary.textY + summary.rowSpacing, 20);
                    GameContext.painter.drawString(Graphics2.font, summary.maxCombo + "击", summary.textX + 120, summary.textY + summary.rowSpacing, 24);
                    summary.drawRating(summary.ratingSprites[1], ratingLevels[1], summary.textX + summary.valueOffsetX - 10, summary.textY + summary.rowSpacing, 0);
                } else {
                    value = summary.maxCombo / tickDivisor;
                    if (value <= 0) {
                        value = 1;
                    }
                    tickCounter = tickCounter + value;
                    GameContext.painter.drawString(Graphics2.font, "最大连击：", summary.textX, summary.textY + summary.rowSpacing, 20);
                    GameContext.painter.drawString(Graphics2.font, tickCounter + "击", summary.textX + 120, summary.textY + summary.rowSpacing, 24);
                }
            }
        }
        // Row 2 counts clearSeconds up two rowSpacings down and moves revealStep to 3 when done.
        if (summary.revealStep >= 2) {
            if (summary.revealStep > 2) {
                GameContext.painter.drawString(Graphics2.font, "通关时间：", summary.textX, summary.textY + (summary.rowSpacing << 1), 20);
                GameContext.painter.drawString(Graphics2.font, summary.clearSeconds + "秒", summary.textX + 120, summary.textY + (summary.rowSpacing << 1), 24);
                summary.drawRating(summary.ratingSprites[2], ratingLevels[2], summary.textX + summary.valueOffsetX - 10, summary.textY + (summary.rowSpacing << 1), 0);
            } else if (summary.revealStep == 2) {
                if (tickCounter >= summary.clearSeconds) {
                    ++summary.revealStep;
                    tickCounter = 0;
                    GameContext.painter.drawString(Graphics2.font, "通关时间：", summary.textX, summary.textY + (summary.rowSpacing << 1), 20);
                    GameContext.painter.drawString(Graphics2.font, summary.clearSeconds + "秒", summary.textX + 120, summary.textY + (summary.rowSpacing << 1), 24);
                    summary.drawRating(summary.ratingSprites[2], ratingLevels[2], summary.textX + summary.valueOffsetX - 10, summary.textY + (summary.rowSpacing << 1), 0);
                } else {
                    value = summary.clearSeconds / tickDivisor;
                    if (value <= 0) {
                        value = 1;
                    }
                    tickCounter = tickCounter + value;
                    GameContext.painter.drawString(Graphics2.font, "通关时间：", summary.textX, summary.textY + (summary.rowSpacing << 1), 20);
                    GameContext.painter.drawString(Graphics2.font, tickCounter + "秒", summary.textX + 120, summary.textY + (summary.rowSpacing << 1), 24);
                }
            }
        }
        // Recomputed every frame, so everything after this point in draw() and in handleEvent()
        // stays inactive until all three rows are final.
        summary.hasNoReward = summary.revealStep < 3;
        Graphics2.setColor(0xFFFFFF);

        if (!summary.hasNoReward) {
            int rewardTitleX;
            int rewardTitleY;
            // With chests, the heading goes 20 px above the chest row. Without chests, the
            // no-reward message goes 10 px above it.
            if (summary.chestItems != null) {
                rewardTitleX = Graphics2.getWidth() >> 1;
                rewardTitleY = summary.chestRowY - 20;
                GameContext.painter.drawString(Graphics2.font, "宝箱奖励", rewardTitleX, rewardTitleY, 17);
            } else {
                rewardTitleX = Graphics2.getWidth() >> 1;
                rewardTitleY = summary.chestRowY - 10;
                GameContext.painter.drawString(Graphics2.font, summary.noRewardText, rewardTitleX, rewardTitleY, 17);
            }
        }
        if (!summary.hasNoReward) {
            // The 30 px overall rating icon is centred on screen, 5 px below where a fourth row
            // would start. Its label sits 15 px above it.
            int ratingX = (Graphics2.getWidth() - 30) >> 1;
            int ratingY = summary.textY + summary.rowSpacing * 3 + 5;
            int labelX = summary.panelX + (summary.panelWidth >> 1);
            int labelY = ratingY - 15;
            GameContext.painter.drawString(Graphics2.font, "总评价：", labelX, labelY, 17);
            summary.drawRating(summary.ratingSprites[3], ratingLevels[3], ratingX, ratingY, 1);

            Graphics2.setColor(0xFFFFFF);
            if (summary.chestItems != null) {
                int itemSlot = summary.selectedChest;
                int spacing = 20 + summary.chestSlotGap;
                int startX = summary.chestStartX;
                int chestCount = summary.chestItems.length;
                int frameSize = 18;
                Font iconFont = summary.frameSet.getImage();
                // Step one of the chest sequence: one more chest appears each time revealTimerA
                // runs out of frameDelta milliseconds. Decrementing the timer and adding the chest
                // happen on separate frames.
                if (summary.chestIndexA < chestCount) {
                    if (summary.revealTimerA > 0L) {
                        summary.revealTimerA = summary.revealTimerA - Graphics2.frameDelta;
                    } else {
                        summary.revealTimerA = 1000L;
                        ++summary.chestIndexA;
                    }
                }
                int iconI;
                // Each chest shown so far is drawn in one of three looks. A revealed chest is
                // drawn as a slot frame plus the item icon, using sprite id ItemTable data[1] and
                // clip data[2]. A chest that is opening uses the open sprite, and any other chest
                // uses the closed sprite.
                for (iconI = 0; iconI < summary.chestIndexA; ++iconI) {
                    frameSize = 18;
                    int frameY = 4;
                    int iconY = 4;
                    if (summary.chestRevealed[iconI]) {
                        Graphics2.drawSlotFrame(startX + spacing * iconI, summary.chestRowY + frameY, frameSize, frameSize);
                        // Taken slots hold -1, so they keep an empty frame with no icon.
                        if (summary.chestItems[iconI] > 0) {
                            short[] itemData = ItemTable.getItemData(summary.chestItems[iconI]);
                            if (itemData != null) {
                                int iconId = itemData[1];
                                int frameId = itemData[2];
                                Font iconImage = SpriteCache.getSprite(iconId);
                                Sprite icon = Sprite.create();
                                if (icon != null) {
                                    icon.setImage(iconImage);
                                    icon.setPos(startX + 1 + spacing * iconI, summary.chestRowY + iconY + 1);
                                    icon.setClip(frameId);
                                    icon.draw();
                                    icon.release();
                                }
                            }
                        }
                    } else if (summary.chestOpening[iconI]) {
                        summary.openChestSprites[iconI].setPos(startX + spacing * iconI, summary.chestRowY);
                        summary.openChestSprites[iconI].draw();
                        summary.openChestSprites[iconI].release();
                    } else {
                        summary.closedChestSprites[iconI].setPos(startX + spacing * iconI, summary.chestRowY);
                        summary.closedChestSprites[iconI].draw();
                        summary.closedChestSprites[iconI].release();
                    }
                }
                // 依次开启宝箱，先播开箱动画，再播揭示动画
                if (summary.chestIndexC < chestCount && summary.chestIndexA >= chestCount) {
                    if (summary.revealTimerC > 0L) {
                        summary.revealTimerC = summary.revealTimerC - Graphics2.frameDelta;
                    } else {
                        summary.chestOpening[summary.chestIndexC] = true;
                        if (summary.chestOpening[summary.chestIndexC]) {
                            if (summary.revealTimerB > 0L) {
                                summary.revealTimerB = summary.revealTimerB - Graphics2.frameDelta;
                            } else {
                                summary.chestRevealed[summary.chestIndexB] = true;
                                summary.revealTimerB = 1000L;
                                ++summary.chestIndexB;
                                summary.revealTimerC = 1000L;
                                ++summary.chestIndexC;
                            }
                        }
                    }
                }
                // When the last chest is revealed, the first frame shows the item in the selected
                // slot and sets chestOpened, which unlocks input. After that, a frame and marker
                // highlight the selected slot.
                if (summary.chestIndexA >= chestCount && summary.chestRevealed[chestCount - 1]) {
                    if (!summary.chestOpened) {
                        summary.useSelectedChest();
                    }
                    summary.chestOpened = true;
                    Graphics2.setColor(65280);
                    Graphics2.drawSlotFrame(startX + spacing * itemSlot, summary.chestRowY + 4, frameSize, frameSize);
                    iconFont.drawFrame(5, startX + 10 + spacing * itemSlot, summary.chestRowY + 4 + 10, 0);
                }
            }
        }
        // The feature banner needs canInteract(), at least one of the two chest features still
        // inactive, and featureOpen. Each line also needs Requirement.isAvailable for id 12 or 13,
        // the same ids handleEvent() passes to openFeature.
        if (canInteract() && ((!GameContext.goldChestActive || !GameContext.tripleChestActive) && GameContext.featureOpen)) {
            Graphics2.setFillColor(0xAF000000);
            Graphics2.fillRect(Graphics2.font, 0, 5, Graphics2.getWidth(), 30);
            ++blinkCounter;
            if (blinkCounter % blinkPeriod == 1) {
                blinkCounter = 1;
            } else {
                GameContext.painter.setFontId(0);
                if (!GameContext.goldChestActive) {
                    int modeKeyId = 12;
                    if (Requirement.isAvailable(modeKeyId)) {
                        if (GameContext.featureOpen) {
                            GameContext.painter.drawString(Graphics2.font, keyHintNormal, 1, 5, 20);
                        }
                    }
                }
                if (!GameContext.tripleChestActive) {
                    int modeKeyId = 13;
                    if (Requirement.isAvailable(modeKeyId)) {
                        if (GameContext.featureOpen) {
                            GameContext.painter.drawString(Graphics2.font, keyHintBoss, 1, 20, 20);
                        }
                    }
                }
            }
        }
        // The countdown runs only once every chest item has been taken, or when there were no
        // chests, and only after the stats have finished. The seconds shown are truncated, so 4999
        // ms shows as 4.
        if (this.chestItems == null || this.takenChestCount >= this.chestItems.length) {
            if (!this.hasNoReward) {
                if (this.countdownMillis > 0L) {
                    this.countdownMillis = this.countdownMillis - Graphics2.frameDelta;
                }
                long millis = this.countdownMillis;
                value = (int) millis / 1000;
                GameContext.painter.setFontId(2);
                GameContext.painter.drawString(Graphics2.font, "剩余时间：" + value, Graphics2.getWidth() >> 1, Graphics2.getHeight() - 20, 3);
                if (this.countdownMillis <= 0L) {
                    // 结算完成后返回村庄
                    this.reset();
                }
            }
        }
    }

    /**
     * 判断是否允许交互（宝箱开启或无奖励）。
     */
    private boolean canInteract() {
        // && binds tighter than ||, so interaction is allowed once the chests are opened, or when
        // there were no chests and the stats have finished.
        return this.chestOpened || this.chestItems == null && !this.hasNoReward;
    }

    /**
     * 处理结算阶段输入响应。
     */
    public final boolean handleEvent(Message msg) {
        int[] data = msg.getData();
        boolean handled = false;
        // Only type 2 is handled, and every type-2 message returns true even when no mask matches.
        // Input also needs data[0] == 1 and finished stats. The masks are tested in order, and the
        // first match returns.
        switch (msg.getType()) {
        case 2:
            handled = true;
            if (!this.hasNoReward && msg.getData()[0] == 1) {
                int mask;
                if (((mask = data[1]) & 0x408) != 0) {
                    // 上一个宝箱
                    if (this.chestOpened) {
                        // Moving left from slot 0 wraps to the last slot, so with 3 chests the
                        // selection goes from 0 to 2. Moving right from the last slot wraps back
                        // to 0.
                        if (this.selectedChest > 0) {
                            --this.selectedChest;
                        } else {
                            this.selectedChest = this.chestItems.length - 1;
                        }
                        this.useSelectedChest();
                    }
                    return handled;
                }
                if ((mask & 0x1010) != 0) {
                    // 下一个宝箱
                    if (this.chestOpened) {
                        if (this.selectedChest < this.chestItems.length - 1) {
                            ++this.selectedChest;
                        } else {
                            this.selectedChest = 0;
                        }
                        this.useSelectedChest();
                    }
                    return handled;
                }
                if ((mask & 0x40820) != 0) {
                    // 拾取宝箱奖励
                    if (this.chestItems == null || !this.chestOpened || this.takenChestCount > this.chestItems.length) {
                        return handled;
                    }
                    int[] items = this.chestItems;
                    int slot = this.selectedChest;
                    if (items[slot] > 0) {
                        GameContext.inventory.close();
                        InventoryItem item = ItemTable.createItemInfo(items[slot], 1, null);
                        String text = "背包已满！";
                        // The slot is cleared and counted only when the inventory accepts the
                        // item. If it is refused, the toast shows the full-bag message and the
                        // item stays.
                        if (InventoryManager.addItemByType(item)) {
                            int itemId = items[slot];
                            TaskManager.onItemAction(itemId, 1, 1);
                            short nameId = ItemTable.getItemData(itemId)[10];
                            text = new StringBuffer().append("您获得了:\n").append(TextManager.getText(nameId))
                                    .append("x1").toString();
                            items[slot] = -1;
                            ++this.takenChestCount;
                        }
                        GameContext.showToast(text, 1000);
                        GameContext.showHint(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
                    }
                    // Once every slot is taken, the scene switches the same way as in the no-chest
                    // case. draw() then starts the countdown, because takenChestCount has reached
                    // the chest count.
                    if (this.takenChestCount >= items.length) {
                        // 已拿完所有宝箱
                        GameContext.setScene(-1, 77, true);
                    }
                    return handled;
                }
                if ((mask & 0x80000) != 0) {
                    // 放弃奖励并返回村庄
                    if (!this.chestOpened && this.chestItems != null) {
                        return handled;
                    }
                    this.reset();
                    return handled;
                }
                if ((mask & 0x20000) != 0) {
                    // 激活金箱子
                    if (!this.canInteract()) {
                        return handled;
                    }
                    int featureId;
                    if (!GameContext.goldChestActive && Requirement.isAvailable(featureId = 12)) {
                        if (GameContext.featureOpen) {
                            GameContext.openFeature(featureId);
                        } else {
                            GameContext.showToast("此功能尚未开放！", 1000);
                            int centerX = Graphics2.getWidth() >> 1;
                            int centerY = Graphics2.getHeight() >> 1;
                            GameContext.showHint(centerX, centerY, 33);
                        }
                    } else {
                        GameContext.showToast("已经激活！", 1000);
                        int centerX = Graphics2.getWidth() >> 1;
                        int centerY = Graphics2.getHeight() >> 1;
                        GameContext.showHint(centerX, centerY, 33);
                    }
                    return handled;
                }
                if ((mask & 0x10000) != 0) {
                    // 激活三箱子
                    if (!this.canInteract()) {
                        return handled;
                    }
                    int featureId;
                    if (!GameContext.tripleChestActive && Requirement.isAvailable(featureId = 13)) {
                        if (GameContext.featureOpen) {
                            GameContext.openFeature(featureId);
                        } else {
                            GameContext.showToast("此功能尚未开放！", 1000);
                            int centerX = Graphics2.getWidth() >> 1;
                            int centerY = Graphics2.getHeight() >> 1;
                            GameContext.showHint(centerX, centerY, 33);
                        }
                    } else {
                        GameContext.showToast("已经激活！", 1000);
                        int centerX = Graphics2.getWidth() >> 1;
                        int centerY = Graphics2.getHeight() >> 1;
                        GameContext.showHint(centerX, centerY, 33);
                    }
                }
            }
            break;
        }
        return handled;
    }
}
