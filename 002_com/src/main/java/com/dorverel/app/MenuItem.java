/*
 * Loads menu item rows once from the MENUITEM config section into a static table and builds
 * MenuItem instances from them. create reads kind, label id, extra and value from the first four
 * entries of a row, and draw renders either the label text or the numeric value depending on kind.
 * loadItemTable must run before create, since create reads itemTable without loading it.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import java.util.Hashtable;

public class MenuItem {

    private IntArrayPool attributes;
    int labelId;
    int extra;
    int value;
    private int kind;
    boolean enabled;
    private static Hashtable itemTable;

     // 加载菜单项数据
    // section: "MENUITEM"
    static void loadItemTable() {
        if (itemTable == null) {
            itemTable = new Hashtable();
            ConfigReader config = ConfigReader.getInstance();
            Hashtable menuConfig = config.getSection("MENUITEM");
            // MIC holds the row count; rows are read from MI1 through MIn and keyed by their first
            // value.
            int itemCount = Integer.parseInt((String) menuConfig.get("MIC"));
            for (int i = 0; i < itemCount; i++) {
                int[] itemAttrs = ConfigReader.splitToInts((String) menuConfig.get("MI" + (i + 1)), 0, ",", 0);
                itemTable.put(new Integer(itemAttrs[0]), itemAttrs);
            }
            config.removeSection("MENUITEM");
        }
    }

    public MenuItem() {
        kind = 0;

        labelId = 0;

        extra = 0;

        value = 0;

        enabled = true;
    }

    public static MenuItem create(int itemId) {
        MenuItem menuItem = new MenuItem();
        // 从 itemTable 加载属性数据
        menuItem.attributes = IntArrayPool.obtain();
        int[] itemAttrs = (int[]) itemTable.get(new Integer(itemId));
        // 未定义时仅生成提示文本
        if (itemAttrs == null) {
            new StringBuffer().append("MenuItem没有定义，id：").append(itemId);
        }
        menuItem.attributes.setValues(itemAttrs);
        menuItem.kind = menuItem.attributes.values[0];
        menuItem.labelId = menuItem.attributes.values[1];
        menuItem.extra = menuItem.attributes.values[2];
        menuItem.value = menuItem.attributes.values[3];
        return menuItem;
    }

    // 绘制项内容
    //   根据不同的类型绘制文本或数值
    public final void draw(int fontIndex, int x, int y) {
        // 文本类型：显示标签
        if (kind != 500) {
            String itemText = SpriteManager.getText(labelId);
            if (enabled) {
                ScrollText.drawText(GameCanvas.graphics, itemText, fontIndex, x, y, 3);
                return;
            }
            // 禁用状态：使用 14 号字体样式
            ScrollText.drawText(GameCanvas.graphics, itemText, 14, x, y, 3);
            return;
        }
        // 数值类型：显示值
        String valueText = String.valueOf(value);
        ScrollText.drawText(GameCanvas.graphics, valueText, fontIndex, x, y, 3);
    }

}
