/*
 * Paints the in-game HUD from static state: chat lines stacking upward from near the screen
 * bottom, a skill bar of icons with cooldown masks, and quest messages stacking downward from near
 * the top. The bar background and icon animation sprites are fetched lazily on first paint and
 * cached until reset drops them. loadHeadIndices must run before the bar is first drawn, because
 * paint reads headIndices[0] while the background sprite is not yet cached.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

public class Hud {

    private static int[] headIndices;
    private static int countdown = 60;
    private static Sprite textRenderer;
    /**
     * These screen-derived positions are computed once when the class is initialized, so later
     * changes to the GameCanvas screen size are not reflected.
     */
    private static int centerX = GameCanvas.screenWidth >> 1;
    private static int bottomY = GameCanvas.screenHeight;
    private static Sprite2 sprite;
    private static int currentHeadId = 0;
    private static int currentRowStat = 0;
    private static int rowCount = 0;
    /**
     * With a screen height of 208 this is 143, and chat line n is drawn at 143 - n*20.
     */
    private static int labelY = GameCanvas.screenHeight - 60 - 5; // 标题文字Y坐标

    static void loadHeadIndices() {
        if (headIndices != null) {
            return;
        }
        ConfigReader config = ConfigReader.getInstance();
        headIndices = ConfigReader.splitToInts(config.getStr("HUD", "HEAD"), 0, ",", 0);
        config.removeSection("HUD");
    }

    static boolean loaded = false;
    static String[] labels;
    private static int spare = 0;

    static void paint() {
        if (GameScreen.stage == null) {
            return;
        }
        // 绘制聊天记录
        if (PlayerCharacter.chatLog != null) {
            int yPos = 0;
            boolean isFirstLine = false;
            // Walks from the last entry back, so the newest line sits at labelY and older ones
            // stack above it; only the first non-null line drawn gets palette 0, the rest get
            // palette 14.
            for (int i = PlayerCharacter.chatLog.length - 1; i >= 0; i--) {
                // 跳过 null 条目
                if (PlayerCharacter.chatLog[i] == null) {
                    continue;
                }
                int lineColor = 14;
                if (!isFirstLine) {
                    lineColor = 0;
                    isFirstLine = true;
                }
                // 每条间隔 20px
                ScrollText.drawText(GameCanvas.graphics, PlayerCharacter.chatLog[i], lineColor, 5, labelY - yPos * 20, 20);
                yPos++;
            }
        }
        // Once countdown is zero or below, the skill bar and quest messages are not drawn.
        if (countdown <= 0) {
            return;
        }
        int deltaTime = GameCanvas.frameDelta;
        if (sprite != null) {
            sprite.update(deltaTime);
        }
        int startX = centerX;
        int startY = bottomY;
        int xPos = startX;
        // 背景条组件
        if (textRenderer == null) {
            textRenderer = SpriteManager.getSprite(headIndices[0]);
        }
        if (textRenderer != null) {
                textRenderer.drawModules(GameCanvas.graphics, 92, xPos, startY, 0, 0, 0);
        }
        // 确保图标动画容器存在
        if (sprite == null) {
            Sprite spr = SpriteManager.getSprite(5);
            if (spr != null) {
                if (sprite == null) {
                    sprite = new Sprite2();
                }
                sprite.setSprite(spr);
            }
        }
        // 绘制技能行
        rowCount = GameScreen.stage.getSkillCount();
        for (int i = 0; i < rowCount; i++) {
            // 获取第 i 行第 0 个技能的属性
            int[] attrs = SkillEffect.getAttributes(PlayerCharacter.skillSlots[i][0]);
            currentHeadId = attrs[22];
            currentRowStat = attrs[3];
            // 计算该行坐标
            int rowX = xPos - 47 + i * 26;
            int rowY = startY - 18;
            // 设置图标动画
            if (sprite != null) {
                sprite.setAnimation(currentHeadId, -1, true);
                // 定位图标
                sprite.setPosition(rowX, rowY);
                // 绘制图标
                sprite.paint();
            }
            // 绘制该行背景条组件（93+i）
            if (textRenderer != null) {
                textRenderer.drawModules(GameCanvas.graphics, 93 + i, rowX, rowY, 0, 0, 0);
            }
            // 计算剩余量
            int remaining = currentRowStat - GameScreen.stage.getSkillTimer();
            if (remaining > 0) {
                // 按剩余比例绘制黑色遮罩（16px宽）
                int fillHeight = remaining * 16 / currentRowStat;
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(rowX, rowY, 16, fillHeight);
            }
        }

        if (PlayerCharacter.questMessages != null) {
            int yPos = 0;
            boolean isFirstLine = false;
            for (int i = PlayerCharacter.questMessages.length - 1; i >= 0; i--) {
                if (PlayerCharacter.questMessages[i] == null) {
                    continue;
                }
                int lineColor = 14;
                if (!isFirstLine) {
                    lineColor = 0;
                    isFirstLine = true;
                }
                // Quest lines start at y 70 and move down 20 px per line, newest first.
                ScrollText.drawText(GameCanvas.graphics, PlayerCharacter.questMessages[i], lineColor, 5, 50 + (yPos + 1) * 20, 20);
                yPos++;
            }
        }

    }

    // 设置标签
    static void setLabel(String label) {
        if (labels == null) {
            labels = new String[1];
        }
        labels[0] = label;
    }

    // 重置 Hud 状态
    //   释放背景精灵和图标动画容器
    static void reset() {
        textRenderer = null;
        sprite = null;
    }
}
