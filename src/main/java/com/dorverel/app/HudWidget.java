/*
 * Draws the in-game heads-up display each frame: a bottom bar with the level number and three
 * clipped fill gauges, six shortcut slots with cooldown shading and ready blinks, a rage gauge, a
 * minimap, a scrolling ticker, a timed message with a progress bar, an edge flash and a
 * skill-point notice. Nearly all layout and timing lives in static fields. initHud computes the
 * geometry from the frames of sprite 4 and the screen size, and passes the slot positions to
 * KeySetupWidget, which draw later reads back. Other code drives the display through the public
 * static fields and through showMessage, startLevelUpTimer, setScrollLines and setMarker. draw
 * paints nothing until reloadHud sets status 16, and resetHud clears that status again.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Layers;
import app.game.Sprite;
import app.game.Sprite2;
import app.game.TextRenderer;

public final class HudWidget extends SpriteActor {

    /**
     * Full widths of fill frames 100, 101 and 102, set by initHud. The barAWidth, barBWidth and
     * barCWidth fields below are the clip widths that draw actually uses.
     */
    public static int fillWidthA;

    public static int fillWidthB;

    public static int fillWidthC;

    /**
     * Set on the first initHud call, so every later call returns at once.
     */
    private static boolean hudReady;

    private static int barWidth;

    private static int barHeight;

    private static int barX;

    private static int barY;

    /**
     * Heights of fill frames 100 to 102, used as the clip heights of the three gauges.
     */
    private static int fillOffsetA;

    private static int fillOffsetB;

    private static int fillOffsetC;

    private static int slotsWidth;

    private static int slotsOffsetY;

    private static int slotsX;

    private static int slotsY;

    private static int slotIconWidth;

    private static int slotIconOffsetY;

    private static int sepIconWidth;

    private static int sepIconOffsetY;

    private static int slotGap;

    /**
     * Clip widths for the three fill frames in draw, so a smaller value reveals less of its frame.
     * initHud sets A and B to the full frame width but does not set C, so C starts at 0 and bar C
     * shows nothing until it is assigned.
     */
    public static int barAWidth;

    public static int barBWidth;

    public static int barCWidth;

    /**
     * While true, draw paints a 3-pixel border on 3 of every 8 frames.
     */
    public static boolean flashing;

    /**
     * The empty string means no message is shown.
     */
    private static String message;

    /**
     * Width in pixels of the filled part of the 88-pixel message bar, as scaled by showMessage.
     */
    private static int messageProgress;

    /**
     * Set true to restart the message's 3000 countdown. draw clears it on its next pass.
     */
    public static boolean messageRequested;

    private static int messageTimer;

    /**
     * Remaining blink steps used when the message progress is zero or less.
     */
    private static int messageFade;

    private static int levelUpTimer;

    private static int scrollX;

    private static int scrollStep;

    private static int scrollWidth;

    private static int scrollPhase;

    /**
     * Leftward shift of the ticker text; it becomes more negative by 2 each frame.
     */
    private static int scrollOffset;

    private static String[] scrollLines;

    private static int scrollLineIndex;

    /**
     * Fallback with a single empty line, used whenever no lines are set.
     */
    private static String[] defaultScrollLines;

    /**
     * True for a slot once its ready blink has finished. It is cleared whenever the slot is
     * cooling down again.
     */
    private static boolean[] slotBlinkOff;

    private static int[] slotBlinkCount;

    private static int minimapX;

    private static int minimapY;

    private static int minimapWidth;

    private static int minimapHeight;

    private static int minimapMode;

    /**
     * Vertical scale divisor for the minimap, reread from GameContext.getCameraY() on every
     * minimap draw.
     */
    private static int minimapMapHeight;

    public static boolean markerVisible;

    public static int markerX;

    public static int markerY;

    /**
     * Frame sheet used for all HUD graphics. It stays null until initHud loads it, and draw skips
     * the bottom bar while it is null.
     */
    private Sprite2 hudSprite = null;

    /**
     * Cycles through 0 to 9 to blink the skill-point notice.
     */
    private byte blinkTick = 0;

    static {
        // Pixel gap after each slot icon.
        slotGap = 2;
        message = "";

        messageProgress = 100;
        messageRequested = false;
        messageTimer = 0;
        messageFade = 0;
        levelUpTimer = 0;
        scrollX = 0;
        scrollStep = 0;
        scrollWidth = 0;
        scrollPhase = 0;
        scrollOffset = 0;
        scrollLines = null;
        scrollLineIndex = 0;
        defaultScrollLines = new String[]{""};
        // One entry per shortcut slot, matching the six slots used throughout.
        slotBlinkOff = new boolean[6];
        slotBlinkCount = new int[6];
    }

    /**
     * Computes all HUD geometry from frame sizes and the screen size, and stores each slot's
     * screen position in KeySetupWidget. It must run before draw places the slots, because draw
     * reads those positions back.
     */
    public final void initHud() {
        if (hudReady) {
            return;
        }
        hudReady = true;
        // hudSprite is assigned only when no renderer is attached yet.
        if (this.renderer == null) {
            this.setDrawable(SpriteCache.getSprite(4));
            this.hudSprite = this.renderer.getDefinition();
        }
        barWidth = this.hudSprite.getFrameWidth(103);
        int[] rect = new int[4];
        // The bounds of frame 103 give the bar's vertical extent. A negative top is clamped to 0,
        // so the height counts only the part at or below the origin.
        this.hudSprite.getFrameBounds(rect, 103, 0, 0, 0);
        if (rect[1] < 0) {
            rect[1] = 0;
        }
        barHeight = rect[3] - rect[1];
        // Subtraction binds tighter than the shift, so this centres the bar: a 240 screen and a
        // 200 bar give x = 20. The bar sits flush with the bottom edge.
        barX = GameEngine.getScreenWidth() - barWidth >> 1;
        barY = GameEngine.getScreenHeight() - barHeight;
        sepIconWidth = this.hudSprite.getFrameWidth(105);
        sepIconOffsetY = this.hudSprite.getFrameHeight(105);
        slotIconWidth = this.hudSprite.getFrameWidth(104);
        slotIconOffsetY = this.hudSprite.getFrameHeight(104);
        // Six icons, each followed by the gap, plus the separator: an icon width of 20 and a
        // separator of 8 give 6*22+8 = 140.
        slotsWidth = 6 * (slotIconWidth + slotGap) + sepIconWidth;
        slotsOffsetY = slotIconOffsetY;
        slotsX = GameEngine.getScreenWidth() - slotsWidth >> 1;
        // Subtracting -2 adds 2, so the bottom of the slot row overlaps the top of the bar by 2
        // pixels.
        slotsY = barY - slotsOffsetY - -2;
        int gap = 0;
        for (int i = 0; i < 6; ++i) {
            // A separator sits between the third and fourth slot
            if (i == 3) {
                gap = sepIconWidth + slotGap;
            }
            // With an icon width of 20 and a separator of 8, slot 2 lands at slotsX+44 and slot 3
            // at slotsX+66+10 = slotsX+76.
            KeySetupWidget.setSlotPosition(i, slotsX + i * (slotIconWidth + slotGap) + gap, slotsY);
        }
        fillOffsetA = this.hudSprite.getFrameHeight(100);
        fillOffsetB = this.hudSprite.getFrameHeight(101);
        fillOffsetC = this.hudSprite.getFrameHeight(102);
        barAWidth = fillWidthA = this.hudSprite.getFrameWidth(100);
        barBWidth = fillWidthB = this.hudSprite.getFrameWidth(101);
        fillWidthC = this.hudSprite.getFrameWidth(102);
        // The minimap is a 40x40 box 2 pixels from the right edge and 1 pixel from the top, and
        // the ticker fills the width to its left. A 240 screen gives minimap x = 198 and ticker
        // width = 197.
        minimapWidth = 40;
        minimapHeight = 40;
        minimapMode = 0;
        minimapMapHeight = GameContext.getCameraY();
        minimapX = GameEngine.getScreenWidth() - minimapWidth - 2;
        minimapY = 1;
        scrollWidth = GameEngine.getScreenWidth() - minimapWidth - 3;
    }

    @Override
    public final boolean accept(MessageDispatcher dispatcher) {
        return false;
    }

    /**
     * Paints, in this order, the bottom bar and slots, the minimap, the ticker, the timed message,
     * the edge flash and the skill-point notice, so later layers overlap earlier ones. Several
     * timers here advance once per call, so they only move while the HUD is visible.
     */
    @Override
    public final void draw() {
        int hpBarPixelHeight;
        int hp;
        int[] slotPositions;
        int pad2;
        if (!this.hasStatus(16)) {
            return;
        }
        GameEngine.setFillColor(-1358954496);
        Layers.beginSample("HUD_Bottom");
        if (this.hudSprite != null) {
            this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 103, barX, barY, 0);
            this.drawNumber(barX + 95, barY + 4, GameContext.hero.getLevel(), 3, 0);
            // Each fill frame is clipped to its bar width and height. The clip is then reset to
            // the full screen so later drawing is not cut off.
            GameEngine.setClip(barX + 2, barY + 5, barAWidth, fillOffsetA);
            this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 100, barX + 2, barY + 5, 0);
            GameEngine.setClip(barX + 107, barY + 5, barBWidth, fillOffsetB);
            this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 101, barX + 107, barY + 5, 0);
            GameEngine.setClip(barX + 11, barY + 14, barCWidth, fillOffsetC);
            this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 102, barX + 11, barY + 14, 0);
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

            if (!ProgressFlag.isDone()) {
                ProgressFlag.setDone(true);
            }
            int cooldown = 0;
            // The shared medicine cooldown is counted down here, by one frame's elapsedMillis.
            if (MainCharacter.medicineCooldown > 0) {
                MainCharacter.medicineCooldown -= GameEngine.elapsedMillis;
            }
            slotPositions = KeySetupWidget.getSlotPositions();
            for (int i = 0; i < 6; ++i) {
                // Positions are stored as x,y pairs, so slot i uses entries 2i and 2i+1.
                int keyX = slotPositions[i << 1];
                int keyY = slotPositions[(i << 1) + 1];
                this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 104, keyX, keyY, 0);
                int[] slotData = GameContext.panelLayer.getSlot(i);
                keyX += 2;
                keyY += 2;
                Sprite slotSprite = GameContext.panelLayer.slotAnimations[i];
                // The icon animation plays only when the slot holds a positive id.
                if (slotSprite != null && slotData[1] > 0) {
                    slotSprite.setPosition(keyX, keyY);
                    slotSprite.update();
                    slotSprite.paint();
                }
                if (slotData[0] == 1) {
                    int slotId = slotData[1];
                    if (slotId > 0) {
                        cooldown = 0;
                        // Among type 1 slots, only ids 2001 to 2014 show the shared medicine
                        // cooldown. Any other id of that type shows none.
                        if (slotId >= 2001 && slotId <= 2014) {
                            cooldown = MainCharacter.medicineCooldown;
                        }
                        if (cooldown > 0) {
                            GameEngine.setDrawColor(0);
                            // The shade height scales the cooldown against a fixed 10000: 5000
                            // remaining gives 16*5000/10000 = 8 pixels.
                            GameEngine.fillScreenRect(keyX, keyY, 16, cooldown * 16 / 10000);
                            slotBlinkOff[i] = false;
                        } else if (!slotBlinkOff[i]) {
                            slotBlinkCount[i]++;
                            if (slotBlinkCount[i] > 5) {
                                slotBlinkOff[i] = true;
                                slotBlinkCount[i] = 0;
                            }
                            if (slotBlinkCount[i] % 2 == 0) {
                                GameEngine.setDrawColor(16777215);
                                GameEngine.fillScreenRect(keyX, keyY, 16, 16);
                            }
                        }
                        // The item count is drawn right-aligned with digit set 5 at the slot's
                        // lower right.
                        this.drawNumber(keyX + 16, keyY + 16 - 7, slotData[6], 5, 1);
                    }
                } else if (slotData[1] > 0) {
                    int fullCooldown = slotData[3];
                    cooldown = slotData[2];
                    if (cooldown > 0) {
                        GameEngine.setDrawColor(0);
                        GameEngine.fillScreenRect(keyX, keyY, 16, cooldown * 16 / fullCooldown);
                        slotBlinkOff[i] = false;
                    } else if (!slotBlinkOff[i]) {
                        slotBlinkCount[i]++;
                        if (slotBlinkCount[i] > 5) {
                            slotBlinkOff[i] = true;
                            slotBlinkCount[i] = 0;
                        }
                        if (slotBlinkCount[i] % 2 == 0) {
                            GameEngine.setDrawColor(16777215);
                            GameEngine.fillScreenRect(keyX, keyY, 16, 16);
                        }
                    }
                }
                // Frames 84 to 89 are the key labels for slots 0 to 5, drawn over the icon.
                this.hudSprite.drawFrameAt(GameEngine.currentGraphics, i + 84, keyX + 9, keyY, 0);
            }
            // hp holds the rage value here and is reused further down for the font height.
            hp = GameContext.hero.getRage();
            this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 122, GameEngine.getScreenWidth() >> 1, barY, 0);
            int hpFillX = (GameEngine.getScreenWidth() >> 1) - 10;
            // Rage from 0 to 100 maps to 0 to 21 pixels; for example, 50 gives 10. The clip then
            // exposes that many pixels of the gauge, rising upward from barY.
            hpBarPixelHeight = hp * 21 / 100;
            int hpFillY = barY - hpBarPixelHeight;
            GameEngine.setClip(hpFillX, hpFillY, 21, hpBarPixelHeight);
            // At full height the gauge pulses: on 3 of every 10 frames it draws frame 124, with
            // the clip widened by 5 pixels on every side.
            if (hpBarPixelHeight >= 21 && (GameEngine.frameCount % 10) < 3) {
                {
                    GameEngine.setClip(hpFillX - 5, hpFillY - 5, 31, hpBarPixelHeight + 10);
                    this.hudSprite.paintFrameAt(124, GameEngine.getScreenWidth() >> 1, barY, 0);
                }
            } else {
                this.hudSprite.drawFrameAt(GameEngine.currentGraphics, 123, GameEngine.getScreenWidth() >> 1, barY, 0);
            }
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        }
        Layers.endSample("HUD_Bottom", 1);
        Layers.beginSample("HUD_SM");
        {
            int minimapTop = minimapY;
            int minimapLeft = minimapX;
            // The minimap and the ticker are both hidden while the hero is in auto-fight.
            if (!GameContext.hero.isAutoFight()) {
                hudDrawMinimap(minimapLeft, minimapTop);
            }
        }
        Layers.endSample("HUD_SM", 1);
        Layers.beginSample("HUD_SCROLLMSG");
        if (!GameContext.hero.isAutoFight()) {
            Layers.beginSample("SCROLLM_SETCOLOR");
            GameEngine.setDrawColor(0);
            GameEngine.fillScreenRect(0, 0, scrollWidth, 16);
            Layers.endSample("SCROLLM_SETCOLOR", 1);
            GameEngine.setClip(0 + 2, 0 + 1, scrollWidth - 2 - 1, 16 - 1 - 1);
            if (scrollLines == null) {
                scrollLines = defaultScrollLines;
            }
            Layers.beginSample("SCROLLM_DRAW");
            // The text starts at the right end of the ticker and moves 2 pixels left per frame.
            scrollOffset -= 2;
            if (scrollLineIndex < scrollLines.length && scrollLines[scrollLineIndex] != null) {
                GameContext.uiFont.drawString(GameEngine.currentGraphics, scrollLines[scrollLineIndex], scrollWidth + scrollOffset, 0 + 1, 4 | 0x10);
            }
            pad2 = TextRenderer.getMaxLineWidth();
            // A line is retired once it has moved past the ticker width plus
            // TextRenderer.getMaxLineWidth(). With a width of 197 and a line width of 60, after
            // 129 frames the offset is -258, past 257, so it resets and the next line starts. The
            // index wraps to 0 at the end of the array or at a null entry.
            if (scrollOffset < 0 && -scrollOffset > pad2 + scrollWidth) {
                scrollOffset = 0;
                if (++scrollLineIndex >= scrollLines.length || scrollLines[scrollLineIndex] == null) {
                    scrollLineIndex = 0;
                }
            }
            Layers.endSample("SCROLLM_DRAW", 1);
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        }
        Layers.endSample("HUD_SCROLLMSG", 1);
        if (message != null && !message.equals("")) {
            int msgBoxRight = GameEngine.getScreenWidth() - 3;
            int msgY = 0;
            // With a 40-wide minimap, msgBoxLeft = screen width - 47. The 88-pixel bar ends at
            // msgBoxLeft, and the text is centred on msgBoxLeft-44, the middle of the bar.
            int msgBoxLeft = msgBoxRight - (minimapWidth + 2 + 2);
            // A request restarts the 3000 countdown. If the bar is empty (progress of 0 or less),
            // it also arms 8 blink steps when none are pending.
            if (messageRequested) {
                messageRequested = false;
                messageTimer = 3000;
                if (messageProgress <= 0 && messageFade == 0) {
                    messageFade = 8;
                }
            } else {
                // Without a new request the timer runs down by elapsedMillis. Once it reaches 0
                // the message is cleared, which ends the display.
                messageTimer -= GameEngine.elapsedMillis;
                if (messageTimer < 0) {
                    messageTimer = 0;
                }
                if (messageTimer <= 0 && message != null && !message.equals("")) {
                    message = "";
                    messageFade = 0;
                }
            }
            if (message != null && !message.equals("")) {
                // A positive progress draws every frame. Otherwise the message draws only on every
                // third frame and spends one blink step each time; the last step zeroes the timer,
                // so the next frame clears the message.
                if (messageProgress > 0 || messageProgress <= 0 && GameEngine.frameCount % 3 == 0) {
                    if (messageProgress <= 0) {
                        --messageFade;
                        if (messageFade <= 0) {
                            messageFade = 0;
                            messageTimer = 0;
                        }
                    }
                    hp = GameContext.uiFont.getFontHeight();
                    GameContext.uiFont.drawString(GameEngine.currentGraphics, message, msgBoxLeft - 44, msgY + 17, 17);
                    // The bar sits one pixel below the text line, at 17 plus the font height plus
                    // 1.
                    msgY = 17 + (hp + 1);
                    GameEngine.setDrawColor(0);
                    GameEngine.fillScreenRect(msgBoxLeft - 88, msgY, 88, 3);
                    GameEngine.setDrawColor(16711680);
                    // The filled part is messageProgress pixels wide, inside the 88-pixel outline
                    // drawn after it.
                    GameEngine.fillScreenRect(msgBoxLeft - 88, msgY, messageProgress, 3);
                    GameEngine.setDrawColor(16777215);
                    GameEngine.drawRect(msgBoxLeft - 88, msgY, 88, 3);
                }
            }
        }
        // The border flash shows on frames where frameCount % 8 is 0, 1 or 2.
        if (flashing && GameEngine.frameCount % 8 < 3) {
            GameEngine.setDrawColor(16711680);
            GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(), 3);
            GameEngine.fillScreenRect(0, 0, 3, GameEngine.getScreenHeight());
            GameEngine.fillScreenRect(GameEngine.getScreenWidth() - 3, 0, 3, GameEngine.getScreenHeight());
            GameEngine.fillScreenRect(0, GameEngine.getScreenHeight() - 3, GameEngine.getScreenWidth(), 3);
        }
        // The level-up countdown only runs while there is no hero or the hero is not
        // auto-fighting.
        if (levelUpTimer > 0 && (GameContext.hero == null || !GameContext.hero.isAutoFight())) {
            levelUpTimer -= GameEngine.elapsedMillis;
            int skillPoints;
            // Base stat 22 is shown as the skill-point count only when it is positive and
            // blinkTick is 0 to 4, which is half of each 10-frame cycle.
            if (GameContext.hero != null && this.blinkTick <= 4 && (skillPoints = GameContext.hero.getStats().getBaseStats()[22]) > 0) {
                GameContext.uiFont.setColorIndex(16);
                GameContext.uiFont.drawString(GameEngine.currentGraphics, "技能点：" + skillPoints, 0 + 5, 0 + 60, 20);
            }
            if (++this.blinkTick == 10) {
                this.blinkTick = 0;
            }
        }
    }

    /**
     * Stores the text and scales progress to the 88-pixel bar: 3 of 4 gives 66. Empty text or a
     * non-positive maximum cancels any pending request and keeps the old progress. Showing the
     * message also needs messageRequested set, which this method does not do.
     */
    public static void showMessage(String text, int progress, int maxProgress) {
        message = text;
        if (message == null || message.equals("") || maxProgress <= 0) {
            messageRequested = false;
            return;
        }
        messageProgress = progress * 88 / maxProgress;
    }

    public static void startLevelUpTimer() {
        // 0x0ea60 is 60000, and draw counts it down by elapsedMillis.
        levelUpTimer = 0x0ea60;
    }

    /**
     * A null array falls back to the single empty default line. The current line index is kept,
     * and draw wraps it to 0 if it is past the end.
     */
    public static final void setScrollLines(String[] lines) {
        scrollLines = lines;
        if (lines == null) {
            scrollLines = defaultScrollLines;
        }
    }

    /**
     * Shows the HUD, makes sure the geometry is computed, and has the hero refresh its damage, mp
     * and gold state.
     */
    public final void reloadHud() {
        this.setStatus(16, true);
        this.initHud();
        if (GameContext.hero != null) {
            GameContext.hero.afterDamage();
            GameContext.hero.refreshMp();
            GameContext.hero.refreshGold();
        }
    }

    public final void resetHud() {
        this.setStatus(16, false);
    }

    /**
     * Draws one frame per digit: type 0 to 5 picks the first frame of a digit set (20, 31, 42, 53,
     * 64 or 74), digit d uses that base plus d, and digits are 1 pixel apart. Align 0 draws left
     * to right from x. Any other align walks from the last digit leftwards, so the number ends at
     * x. Returns the total advance, positive for left alignment and negative for right alignment.
     */
    private int drawNumber(int x, int y, int number, int type, int align) {
        String numStr = String.valueOf(number);
        int len = numStr.length();
        int startOffset = 0;
        int frameBase = 0;
        switch (type) {
            case 0:
                frameBase = 20;
                break;
            case 1:
                frameBase = 31;
                break;
            case 2:
                frameBase = 42;
                break;
            case 3:
                frameBase = 53;
                break;
            case 4:
                frameBase = 64;
                break;
            case 5:
                frameBase = 74;
                break;
        }
        if (len == 0) {
            return 0;
        }
        if (align == 0) {
            for (int i = 0; i < len; ++i) {
                int digit = numStr.charAt(i) - 48;
                int frameWidth = this.hudSprite.getFrameWidth(frameBase + digit);
                this.hudSprite.drawFrameAt(GameEngine.currentGraphics, frameBase + digit, x + startOffset, y, 0);
                startOffset += frameWidth + 1;
            }
        } else {
            for (int i = len - 1; i >= 0; --i) {
                int digit = numStr.charAt(i) - 48;
                int frameWidth = this.hudSprite.getFrameWidth(frameBase + digit);
                startOffset -= frameWidth + 1;
                this.hudSprite.drawFrameAt(GameEngine.currentGraphics, frameBase + digit, x + startOffset, y, 0);
            }
        }
        return startOffset;
    }

    public static void setMarker(int x, int y, boolean visible) {
        markerX = x;
        markerY = y;
        markerVisible = visible;
    }

    /**
     * Draws a framed minimap box at (viewX, viewY) with the chapter name below it, then effect
     * sprites, the hero and the monsters as 3x3 dots. Tile coordinates are scaled by box size over
     * GameContext.getCameraX() and getCameraY(): tile x 50 on a map 100 wide lands 20 pixels in.
     */
    public static void hudDrawMinimap(int viewX, int viewY) {
        int drawX = viewX - 1;
        int drawY = viewY - 1;
        int width = minimapWidth + 2;
        int height = minimapHeight + 2;
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(drawX, drawY, width, height);
        GameEngine.setDrawColor(16777215);
        GameEngine.drawRect(drawX, drawY, width, height);
        int mapId = GameContext.getChapterId();
        int chapterIndex = GameContext.getChapterLevel(mapId);
        String chapterName = TextCache.getText(chapterIndex);
        GameContext.uiFont.setColorIndex(0);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, chapterName, viewX + minimapWidth, viewY + minimapHeight + 2, 8 | 0x10);
        int mapWidth = GameContext.getCameraX();
        SpriteActor[] entities = GameContext.effectSprites;
        Sprite2 iconSprite = null;
        minimapMapHeight = GameContext.getCameraY();
        for (SpriteActor entity : entities) {
            if (entity != null) {
                int px = viewX + entity.getTileX() * minimapWidth / mapWidth;
                int py = viewY + entity.getTileY() * minimapHeight / minimapMapHeight;
                // Entities whose scaled position falls outside the box are skipped.
                if (py <= viewY + minimapHeight && px >= viewX && py >= viewY && px <= viewX + minimapWidth) {
                    int[] bounds = entity.getBounds();
                    int mapObjectFlags = bounds[5];
                    // Entities with status 4 are not drawn.
                    if (!entity.hasStatus(4)) {
                        // A bounds[5] value of 3 marks an NpcSprite. Its dot colour comes from its
                        // bonus field, and modes 1, 2 and 3 add icon frames 20, 18 and 19; other
                        // modes add no icon.
                        if (mapObjectFlags == 3) {
                            NpcSprite npcEntity = (NpcSprite) entity;
                            if (npcEntity.bonus) {
                                GameEngine.setDrawColor(65535);
                            } else {
                                GameEngine.setDrawColor(16776960);
                            }
                            GameEngine.fillScreenRect(px, py, 3, 3);
                            NpcSprite minimapEntity = (NpcSprite) entity;
                            int drawMode = minimapEntity.mode;
                            // Sprite 117 is fetched only once, when the first icon is needed.
                            if (iconSprite == null) {
                                iconSprite = SpriteCache.getSprite(117);
                            }
                            switch (drawMode) {
                                case 1:
                                    iconSprite.drawFrameAt(GameEngine.currentGraphics, 20, px, py - 3, 0);
                                    break;
                                case 2:
                                    iconSprite.drawFrameAt(GameEngine.currentGraphics, 18, px, py - 3, 0);
                                    break;
                                case 3:
                                    iconSprite.drawFrameAt(GameEngine.currentGraphics, 19, px, py - 3, 0);
                                    break;
                            }
                        } else {
                            // Other entities get one icon per task of the npc id in bounds[13],
                            // chosen by task state [14]. Tasks are walked from last to first, so
                            // the first task's icon ends up on top.
                            int npcId = bounds[13];
                            int[] npcTasks = TaskManager.getTasksForNpc(npcId);
                            if (npcTasks != null && npcTasks.length != 0) {
                                for (int t = npcTasks.length - 1; t >= 0; --t) {
                                    int taskId = npcTasks[t];
                                    short[] taskDetail = TaskManager.getTask(taskId);
                                    short taskState = taskDetail[14];
                                    if (iconSprite == null) {
                                        iconSprite = SpriteCache.getSprite(117);
                                    }
                                    switch (taskState) {
                                        case 1:
                                            iconSprite.drawFrameAt(GameEngine.currentGraphics, 20, px, py - 3, 0);
                                            break;
                                        case 2:
                                            iconSprite.drawFrameAt(GameEngine.currentGraphics, 18, px, py - 3, 0);
                                            break;
                                        case 3:
                                            iconSprite.drawFrameAt(GameEngine.currentGraphics, 19, px, py - 3, 0);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The hero dot is drawn after the entities, so it stays above them.
        int heroX = viewX + GameContext.hero.getTileX() * minimapWidth / mapWidth;
        int heroY = viewY + GameContext.hero.getTileY() * minimapHeight / minimapMapHeight;
        GameEngine.setDrawColor(16777215);
        GameEngine.fillScreenRect(heroX, heroY, 3, 3);
        GameEngine.setDrawColor(16711680);
        SpriteActor[] enemies = GameContext.monsters;
        // Monsters are drawn in order until the first null entry, which ends the whole method.
        // Monsters with moveFlag 11 are skipped, and a true getX() adds an outline one pixel
        // larger than the dot.
        for (int e = 0; e < enemies.length; ++e) {
            SpriteActor enemy;
            if (enemies[e] == null) {
                return;
            }
            if ((enemy = enemies[e]).moveFlag == 11) {
                continue;
            }
            int px = viewX + enemies[e].getTileX() * minimapWidth / mapWidth;
            int py = viewY + enemies[e].getTileY() * minimapHeight / minimapMapHeight;
            GameEngine.fillScreenRect(px, py, 3, 3);
            if (((Enemy) enemies[e]).getX()) {
                GameEngine.setDrawColor(16777215);
                GameEngine.drawRect(px - 1, py - 1, 3 + 1, 3 + 1);
            }
        }
    }
}
