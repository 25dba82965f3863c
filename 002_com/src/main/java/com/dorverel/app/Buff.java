/*
 * Loads buff definitions once from the BUFF config section into a static table keyed by id, and
 * builds timed Buff instances from its rows. create copies a row into a pooled attribute block and
 * reads the duration, effect id and effect value from it. apply stamps the start time from
 * GameCanvas.now and attaches a tracked effect to target when there is one. update later compares
 * elapsed time with the duration to clear state.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import java.util.Hashtable;

public final class Buff {

    // 定时器 + 显示效果

    private static Hashtable buffTable;
    int id;
    private long startTime;
    private long duration;
    private int effectId;
    GameObject target;
    private IntArrayPool attributes;
    int state;
    int effectParam;

    // 加载增益/减益数据表
    //   "BF'N'" -> {id, 持续时间, 特效ID, -, 特效数值}
    //   INI section: "BUFF"
    public static void loadBuffTable() {
        if (buffTable == null) {
            buffTable = new Hashtable();
            ConfigReader config = ConfigReader.getInstance();
            Hashtable buffConfig = config.getSection("BUFF");
            // BFC gives the row count and rows are read from keys BF1 through BFn, so a count of 3
            // reads BF1, BF2 and BF3.
            int buffCount = Integer.parseInt((String) buffConfig.get("BFC"));
            for (int i = 0; i < buffCount; i++) {
                int[] buffAttrs = ConfigReader.splitToInts((String) buffConfig.get("BF" + (i + 1)), 0, ",", 0);
                buffTable.put(new Integer(buffAttrs[0]), buffAttrs);
            }
            config.removeSection("BUFF");
        }
    }

    // 根据 id 创建增益效果组件
    //   attrs: {id, 持续时间, 特效ID, -, 特效数值}
    public static Buff create(int buffId) {
        Buff buff = new Buff();
        // 如果数据表未加载，先加载
        if (buffTable == null) {
            loadBuffTable();
        }
        buff.attributes = IntArrayPool.obtain();
        int[] attrs = (int[]) buffTable.get(new Integer(buffId));
        buff.attributes.setValues(attrs);
        buff.id = buffId;
        buff.effectId = buff.attributes.values[2];    // 特效ID
        buff.effectParam = buff.attributes.values[4]; // 特效数值
        buff.duration = buff.attributes.values[1];    // 持续时间
        buff.state = 0;                               // 初始状态：未激活
        return buff;
    }

    // 激活增益效果：
    //   1. 记录当前时间戳作为开始时间
    //   2. 如果特效为 -1，不创建特效
    public final void apply() {
        startTime = GameCanvas.now;
        if (effectId != -1) {
            EffectObject.createTrackedEffect(effectId, target, this);
        }
    }

    // 每帧更新增益效果状态
    //   检查持续时间是否已过，超时则标记为不再激活
    public final void update(long currentTime) {
        if (state == 0) {
            return;
        }
        // A duration of -1 never expires. Otherwise, with startTime 1000 and duration 3000, a call
        // at currentTime 4000 gives 3000 >= 3000 and sets state back to 0.
        if (duration != -1L && currentTime - startTime >= duration) {
            state = 0;
        }
    }
}
