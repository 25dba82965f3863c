/*
 * Loads recipe tables from INI files into cached int matrices and runs one craft or exchange
 * attempt against a recipe row. forId parses /trans<n>.ini once per index and keeps the result in
 * a static Hashtable. synthesize checks the locked list, material counts and gold, then deducts
 * materials and gold, rolls the success chance when crafting, grants the item and auto-saves.
 * synthesize also records its target in static fields, and showSuccess grants and announces that
 * recorded item, so showSuccess relies on an earlier synthesize call.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader;
import app.game.GameEngine;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 物品合成配方表。
 * <p>
 * 管理道具合成配方数据（从 trans&lt;id&gt;.ini 加载），
 * 实现材料校验、扣除、合成 和 兑换 等逻辑。
 */
public final class ItemSynthesis extends SpriteActor {

    /** 从 INI 中解析得到的配方矩阵 */
    private int[][] recipeRows;
    /** 最近一次合成的物品 ID */
    private static int targetItem = -1;
    /** 最近一次合成的物品类型 ID */
    private static int targetType = -1;
    /** 是否为兑换操作 */
    private static boolean exchangeMode = false;
    /** 不可合成/不可兑换的物品 ID 锁定表 */
    private static int[] excludedIds = {400, 402, 403, 404};
    private static boolean pending = false;
    /** 配方缓存表 */
    private static Hashtable cache;
    /** 是否已初始化缓存 */
    private static boolean loaded;

    /**
     * Always returns false, so a recipe table never claims a dispatched message.
     */
    public final boolean accept(MessageDispatcher btr) {
        return false;
    }

    /**
     * 从 INI 文件加载合成配方
     *
     * @param tableIndex 合成表索引 (trans&lt;tableIndex&gt;.ini)
     * @return 配方表实例
     */
    public static ItemSynthesis forId(int tableIndex) {
        // The cache is created lazily on the first call, and the loaded flag guards this rather
        // than a null check.
        if (!loaded) {
            cache = new Hashtable();
            loaded = true;
        }
        Integer key = new Integer(tableIndex);
        ItemSynthesis cached = (ItemSynthesis)cache.get(key);
        if (cached == null) {

            // Parsed with section name TRANS<n>; the casts below expect Integer keys and int[] row
            // values.
            Hashtable recipeMap = ConfigParser.loadTable(new StringBuffer().append("/trans").append(tableIndex).append(".ini").toString(), 0, 0, new StringBuffer().append("TRANS").append(tableIndex).toString(), "UTF-8");

            // 构建配方矩阵
            cached = new ItemSynthesis();
            cache.put(key, cached);
            int rowCount     = recipeMap.size();
            cached.recipeRows = new int[rowCount][];
            Enumeration ks    = recipeMap.keys();
            // Rows are stored from the last slot backwards in the order keys() yields them, so row
            // order follows Hashtable enumeration, not key value; each key is removed from the
            // parsed map once copied.
            int ri         = rowCount - 1;
            while (ks.hasMoreElements()) {
                Integer idx = (Integer)ks.nextElement();
                cached.recipeRows[ri--] = (int[])recipeMap.get(idx);
                recipeMap.remove(idx);
            }
        }
        return cached;
    }

    /**
     * 返回配方表数据
     */
    public final int[][] getTable() {
        return recipeRows;
    }

    /**
     * 合成/兑换成功后的消息通知
     */
    public static void showSuccess() {
        // targetItem starts at -1 and is set only by synthesize, so this does nothing before a
        // first synthesize call.
        if (targetItem <= 0) {
            return;
        }
        String s = ItemSprite.describeItem(targetType);
        DataReader item = ItemSprite.createItemIcon(targetItem, 1, s);
        if (ItemStorage.addItemWithMessage(item)) {
            TaskManager.onItemChange(targetItem, 1, 3);
        }
        // Element 12 of the attribute array is used as the text id of the item name, here and in
        // synthesize.
        int[] attrs = ItemSprite.getAttributes(targetItem);
        String text = TextCache.getText(attrs[12]);
        if (exchangeMode) {
            text = new StringBuffer().append("兑换成功！\n获得：").append(text).append("x1").toString();
        } else {
            text = new StringBuffer().append("合成成功！\n获得：").append(text).append("x1").toString();
        }
        GameContext.showMessage(text, 1000);
        GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
    }

    /**
     * 检查物品 ID 是否在锁定表中
     * 不可合成/不可兑换的物品列表。
     */
    public static boolean isExcluded(int itemId) {
        // Linear scan of the four locked ids; for example 402 returns true and 401 returns false.
        int len = excludedIds.length;
        for (int i = 0; i < len; i++) {
            if (excludedIds[i] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行合成或兑换
     *
     * @param recipe      配方数组: [itemId, goldCost, chance, ...材料]
     * @param exchangeOnly true=兑换模式（不做成功率判定）, false=合成
     * @return true 成功
     */
    public static boolean synthesize(int[] recipe, boolean exchangeOnly) {

        // Recipe layout used here: 0 result item, 1 gold cost, 2 success percent, 3 to 10 four
        // material id/count pairs, 11 result type passed to describeItem.
        int destItem    = recipe[0];
        int goldCost    = recipe[1];
        int successChance = recipe[2];
        int resultType  = recipe[11];

        // 检查物品是否在锁定表中
        if (isExcluded(destItem)) {
            return false;
        }

        // 记录本次合成目标
        targetItem = destItem;
        // These statics are set before any material or gold check, so even a rejected attempt
        // changes what showSuccess will grant.
        targetType = resultType;
        exchangeMode = exchangeOnly;

        // 材料校验
        int p = 3;
        // p reads the id at p and the count at p+1, then steps past both, covering pairs (3,4),
        // (5,6), (7,8) and (9,10); an id of 0 or less ends the check, so recipes list materials
        // first and pad the rest with such ids.
        while (p <= 10) {
            int matId = recipe[p++];
            if (matId <= 0) {
                break;
            }
            int hasCnt   = ItemStorage.countItemExcludingEquipped(matId);
            int needCnt  = recipe[p];
            // Fails when none are held even if the needed count is 0; for example, needing 3 while
            // holding 2 gives 2 < 3, and the attempt stops with nothing spent.
            if (hasCnt <= 0 || hasCnt < needCnt) {
                int[] ma = ItemSprite.getAttributes(matId);
                String matName = TextCache.getText(ma[12]);
                String errMsg = null;
                // When isPayEnabled(7) for exchange or isPayEnabled(6) for crafting holds and
                // featureOpen is set, the external menu with that index opens instead of a message
                // and errMsg stays null.
                if (exchangeOnly) {

                    if (BaseForm.isPayEnabled(7) && GameContext.featureOpen) {
                        GameContext.openExternalMenu(7);
                    } else {
                        errMsg = new StringBuffer().append(matName).append("\\0数目不够！").toString();
                    }
                } else {

                    if (BaseForm.isPayEnabled(6) && GameContext.featureOpen) {
                        GameContext.openExternalMenu(6);
                    } else {
                        errMsg = new StringBuffer().append(matName).append("\\0数目不够！\n").toString();
                    }
                }
                // The message is suppressed while the music player is playing; false is returned
                // either way.
                if (!GameContext.musicPlayer.isPlaying() && errMsg != null) {
                    GameContext.showMessage(errMsg, 1000);
                    GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                }
                return false;
            }
            p++;
        }

        // 校验金钱
        int heroGold = GameContext.hero.getGold();
        if (heroGold >= goldCost) {

            // 扣除材料
            for (int i = 3; i <= 10; i++) {
                // With the loop's own i++, i advances two per pass, so all four id/count pairs at
                // 3 to 10 are removed and each is reported to TaskManager with code 2.
                int removeId = recipe[i++];
                int count    = recipe[i];
                ItemStorage.removeItemCount(removeId, count);
                TaskManager.onItemChange(removeId, count, 2);
            }

            // 扣除金钱
            GameContext.hero.spendGold(goldCost);

            // 成功率判定
            if (successChance < GameEngine.randomRange(0, 100) && !exchangeOnly) {
                // Reached when crafting and the roll exceeds successChance, for example chance 70
                // and roll 85; materials and gold are already spent, and that loss is auto-saved.
                // Exchange mode never reaches this branch.
                if (!GameContext.musicPlayer.isPlaying()) {
                    String msg = "合成失败！";
                    GameContext.showMessage(msg, 1000);
                    GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                }

                GameContext.autoSave();
                return false;
            }

            // 合成成功
            ItemSprite.getAttributes(destItem);
            // Grants one unit; TaskManager is told with code 3 only when addItemWithMessage
            // reports the item was added.
            DataReader newItem = ItemSprite.createItemIcon(destItem, 1, ItemSprite.describeItem(resultType));
            if (ItemStorage.addItemWithMessage(newItem)) {
                TaskManager.onItemChange(destItem, 1, 3);
            }

            new StringBuffer().append("合成成功：item = ").append(destItem);

            // 显示成功消息
            String msg;
            int[] info = ItemSprite.getAttributes(destItem);
            String name = TextCache.getText(info[12]);
            // While music plays the message is empty text, but showMessage and the popup still
            // run.
            if (!GameContext.musicPlayer.isPlaying()) {
                if (exchangeOnly) {
                    msg = new StringBuffer().append("兑换成功！\n获得：").append(name).append("x1").toString();
                } else {
                    msg = new StringBuffer().append("合成成功！\n获得：").append(name).append("x1").toString();
                }
            } else {
                msg = "";
            }
            GameContext.showMessage(msg, 1000);
            GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);

            // 自动存档
            GameContext.autoSave();
            return true;
        } else {
            // 金钱不足
            if (GameContext.musicPlayer.isPlaying()) {
                // With too little gold and music playing, this returns true without any message
                // and without deducting anything.
                return true;
            }
            String msg;
            int shopIdx = 2;
            // Gold shortage opens external menu 2 when it is enabled and featureOpen is set,
            // otherwise shows a message; nothing has been deducted at this point.
            if (BaseForm.isPayEnabled(2) && GameContext.featureOpen) {
                GameContext.openExternalMenu(2);
            } else {
                msg = "金钱不够！";
                GameContext.showMessage(msg, 1000);
                GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
            }
            return false;
        }
    }

}
