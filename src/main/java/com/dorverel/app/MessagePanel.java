/*
 * Shows one centred confirmation panel while status flag 16 is set on a shared instance, and
 * closes it on a confirm or cancel key. renderPanel wraps the text on the first draw and caches
 * the lines. accept, while the instance is registered with the dispatcher, sends a type 3 message,
 * then unregisters, restores hint icons and clears the cached lines, so the next showing wraps the
 * text again.
 */
package com.dorverel.app;

import app.game.GameEngine;

/**
 * 消息确认面板。
 * <p>
 * 全局单例，显示确认对话框，用户按 确定/取消 后转发结果给分发器。
 */
public final class MessagePanel extends SpriteActor {

    /** 单例实例 */
    private static MessagePanel instance = new MessagePanel();

    /** 关闭时恢复的键盘提示图标列表 */
    private int[] pendingMenu = new int[2];
    /** 消息文本行缓冲区 */
    private short[] textLines = null;
    /** 关闭时清空的文本缓冲 */
    private int[] pageBuffer = null;

    /**
     * 返回实例是否显示
     */
    public static boolean isVisible() {
        return instance.hasStatus(16);
    }

    /**
     * 渲染消息面板到帧缓冲
     */
    public static void renderPanel() {
        if (!instance.hasStatus(16)) return;
        // Panel width is three quarters of the screen; for example, a width of 240 gives 120 + 60
        // = 180, with text wrapped to 160.
        int w = (GameEngine.getScreenWidth() >> 1) + (GameEngine.getScreenWidth() >> 2);
        // 折行文本（首次渲染时生成）
        if (instance.textLines == null) {
            instance.textLines = GameContext.uiFont.computeLineBreaks(
                    null, w - 20);
        }
        // The first element of the line array, plus two extra rows, sets the height in font rows,
        // and the frame adds 20 more pixels.
        int h = (instance.textLines[0] + 2)
                * GameContext.uiFont.getFontHeight();
        int fx = (GameEngine.getScreenWidth() - w) >> 1;
        int fy = (GameEngine.getScreenHeight() - h) >> 1;
        GameMenu.drawFrame(fx, fy, w, h + 20);
        GameContext.uiFont.drawLines(
                GameEngine.currentGraphics, null, instance.textLines,
                GameEngine.getScreenWidth() >> 1, (GameEngine.getScreenHeight() >> 1) + 10, 0, -1, 3);
    }

    /**
     * 处理按键事件
     * @return 总是 true
     */
    public final boolean accept(MessageDispatcher b) {
        switch (b.getType()) {
            case 2: // 按键事件
                int[] prm = b.getArgs();
                int key  = prm[1];
                int type = prm[0];

                if (type == 1) {
                    boolean handled = false;
                    // Both keys dispatch the same type 3 message with argument 0 and close the
                    // panel; other keys change nothing, yet accept still returns true.
                    if ((key & 0x40820) != 0) { // 确定
                        MessageDispatcher.dispatch(
                                MessageDispatcher.obtain(3, new int[] { 0 }, null, -1, -1));
                        handled = true;
                    } else if ((key & 524288) != 0) { // 取消
                        MessageDispatcher.dispatch(
                                MessageDispatcher.obtain(3, new int[] { 0 }, null, -1, -1));
                        handled = true;
                    }

                    if (handled) {
                        MessageDispatcher.unregister(instance);
                        // 恢复键盘提示
                        if (pendingMenu != null) GameContext.setHintIconsFromArray(pendingMenu, true);
                        textLines = null;
                        pageBuffer = null;
                        instance.setStatus(16, false);
                    }
                }
                break;
        }
        return true;
    }
}
