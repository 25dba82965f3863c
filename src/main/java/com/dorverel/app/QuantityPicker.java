/*
 * Draws a small centred panel for choosing a count from 1 to a maximum, with an optional gold
 * total, and reports the choice by dispatch. A caller builds it with create, sets the item and
 * target ids, then calls show, which sets status flag 16 and registers for key messages. accept
 * steps the count with wrap-around and, on confirm, sends the item id and count to the target
 * before hide clears the panel. Nothing is drawn unless flag 16 is set.
 */
package com.dorverel.app;

import app.game.GameEngine;

/**
 * 数量选择器。
 * <p>
 * 用于操作时选择数量（如购买/兑换），显示 &lt;&lt;[数量]&gt;&gt; 与费用，
 * 按键增减数量，确定/取消 转发结果事件。
 */
public final class QuantityPicker extends SpriteActor {

    /** 面板位置与尺寸 */
    private static final int panelX = (GameEngine.getScreenWidth() - 150) >> 1;
    /**
     * Layout constants are fixed when the class loads, using the screen size at that moment; a 240
     * by 320 screen puts the panel at (45, 120).
     */
    private static final int panelY = (GameEngine.getScreenHeight() - 80) >> 1;
    private static final int titleX = GameEngine.getScreenWidth() >> 1;
    private static final int titleY = panelY + 10;
    private static final int subtitleX = GameEngine.getScreenWidth() >> 1;
    private static final int subtitleY = panelY + 28;
    private static final int countX = GameEngine.getScreenWidth() >> 1;
    private static final int countY = panelY + 48;
    private static final int costX = GameEngine.getScreenWidth() >> 1;
    private static final int costY = panelY + 70;

    /** 当前选择的数量 */
    private int quantity = 1;
    /** 标题文字 */
    private String title;
    /** 副标题说明文字 */
    private String subtitle;
    /** 单价（用于费用计算） */
    private int unitCost;
    /** 最大可选数量 */
    private int maxQuantity;
    /** 目标物品 ID */
    private int itemId;
    /** 回调目标 ID */
    private int targetId = 0;

    /**
     * 构造数量选择器
     */
    public QuantityPicker() {
        data = new byte[]{2, 3};
    }

    /**
     * 创建 QuantityPicker 实例。
     *
     * @param title 标题
     * @param text  提示文字
     * @param price 单价（为 0 不显示费用）
     * @param max   最大数量（不大于 0 时为 99）
     * @return QuantityPicker 实例
     */
    public static QuantityPicker create(String title, String text, int price, int max) {
        QuantityPicker p = new QuantityPicker();
        p.setup(title, text, price, max);
        return p;
    }

    /**
     * 设置面板内容
     */
    public final void setup(String title, String text, int price, int max) {
        this.title = title;
        this.subtitle = text;
        this.unitCost = price;
        // A max of 0 or less becomes 99, so the picker always has an upper bound of at least 1.
        this.maxQuantity = max > 0 ? max : 99;
    }

    /**
     * 设置回调目标 ID。
     *
     * @param id 目标 ID
     */
    public final void setTargetId(int id) {
        targetId = id;
    }

    /**
     * 设置物品 ID。
     *
     * @param id 物品 ID
     */
    public final void setItemId(int id) {
        itemId = id;
    }

    /**
     * 显示面板并注册为消息接收者
     */
    public final void show() {
        // Registration makes accept receive key messages until hide runs.
        setStatus(16, true);
        MessageDispatcher.register(this);
    }

    /**
     * 隐藏面板并释放引用
     */
    private void hide() {
        // Returns early when already hidden, so unregister runs at most once per show; itemId and
        // targetId are kept for a later show.
        if (!hasStatus(16)) {
            return;
        }
        setStatus(16, false);
        MessageDispatcher.unregister(this);
        title = null;
        subtitle = null;
        quantity = 1;
        maxQuantity = 0;
        unitCost = 0;
    }

    /**
     * 渲染面板到帧缓冲
     */
    public final void draw() {
        if (!hasStatus(16)) {
            return;
        }
        int fx = panelX;
        int fy = panelY;
        short w = 150;
        short h = 80;
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(fx, fy, w, h);
        GameEngine.setDrawColor(16777215);
        // Right and bottom borders are drawn at fx + w and fy + h, so the outline spans 152 by 82
        // pixels.
        GameEngine.fillScreenRect(fx, fy, w, 2);
        GameEngine.fillScreenRect(fx, fy + h, w, 2);
        GameEngine.fillScreenRect(fx, fy, 2, h);
        GameEngine.fillScreenRect(fx + w, fy, 2, h);

        // 标题
        GameContext.uiFont.setColorIndex(0);
        GameContext.uiFont.drawString(
                GameEngine.currentGraphics, title, titleX, titleY, 3);
        GameContext.uiFont.drawString(
                GameEngine.currentGraphics, subtitle, subtitleX, subtitleY, 3);

        // 数量选择行
        GameContext.uiFont.setColorIndex(0);
        GameContext.uiFont.drawString(
                GameEngine.currentGraphics, "<<[ ", countX - 20, countY, 3);
        GameContext.uiFont.setColorIndex(2);
        GameContext.uiFont.drawString(
                GameEngine.currentGraphics, new StringBuffer().append("")
                        .append(quantity).toString(),
                countX, countY, 3);
        GameContext.uiFont.setColorIndex(0);
        GameContext.uiFont.drawString(
                GameEngine.currentGraphics, " ]>>", countX + 20, countY, 3);

        // 费用行
        if (unitCost > 0) {
            GameContext.uiFont.setColorIndex(6);
            // Total is unit cost times count; for example, 15 gold each for 4 gives 60, and with
            // 50 gold the shortfall colour code is chosen.
            int total = unitCost * quantity;
            String color = "\\2"; // 金币足够
            if (GameContext.hero.getGold() < total) {
                color = "\\1"; // 金币不足
            }
            GameContext.uiFont.drawString(
                    GameEngine.currentGraphics,
                    new StringBuffer().append("金币：").append(color)
                            .append(total).append("\\0").toString(),
                    costX, costY, 3);
        }
    }

    /**
     * 处理键盘输入。
     */
    public final boolean accept(MessageDispatcher payload) {
        int[] param = payload.getArgs();
        switch (payload.getType()) {
            case 2: // 按键事件
                // Only events with args[0] == 1 are handled, and any key with a bit in 0x102 or
                // 0x4004 is ignored before the masks below are tried.
                if (payload.getArgs()[0] == 1) {
                    int key = param[1];
                    // 这些键不处理
                    if ((key & 0x102) == 0 && (key & 0x4004) == 0) {

                        // 减少数量
                        if ((key & 0x408) != 0) {
                            // Counts wrap in both directions: with a maximum of 5, decreasing from
                            // 1 gives 5, then 4, and increasing from 5 gives 1.
                            if (quantity > 1) {
                                quantity--;
                            } else {
                                quantity = maxQuantity;
                            }
                        }
                        // 增加数量
                        else if ((key & 0x1010) != 0) {
                            if (quantity < maxQuantity) {
                                quantity++;
                            } else {
                                quantity = 1;
                            }
                        }
                        // 确定
                        else if ((key & 0x40820) != 0) {
                            new StringBuffer().append("count = ").append(quantity);
                            // The dispatched args are item id then quantity, addressed to
                            // targetId; the panel hides whether or not anything was sent.
                            if (quantity > 0) {
                                // 发送数量选择事件给目标
                                MessageDispatcher.dispatch(
                                        MessageDispatcher.obtain(3,
                                                new int[]{itemId, quantity},
                                                null, 0, targetId));
                            }
                            hide();
                        }
                        // 取消
                        else if ((key & 0x80000) != 0) {
                            // Cancel hides without dispatching, so the target gets no reply.
                            hide();
                        }
                    }
                }
                break;
        }
        // Returns true for every message, whatever its type.
        return true;
    }
}
