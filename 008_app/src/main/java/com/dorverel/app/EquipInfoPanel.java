/*
 * Shows an equipment item's details in a fixed 200-pixel-wide box centred on the canvas. show
 * reads the item id from an item source, pulls its table row, works out the name, description,
 * grade, level and class requirements and stat arrays, then sizes and places the box and saves the
 * game state. render draws the box each frame while the page flag 16 is set and the item id is
 * positive, and handleEvent closes it through hide, which restores the saved state. The static
 * hideCountdown is shared by every instance and decides whether drawing and input handling run at
 * all.
 */
package com.dorverel.app;

public final class EquipInfoPanel extends GamePage {
    private GameCanvas.ItemSource source;
    private String text = "";
    private String title = "";
    private String typeName = "";
    private String className = "";
    private String attribute = "";
    private String grade = "";
    private int level;
    private int itemId;
    private int classType;
    /**
     * Base stat amounts per index, filled by show from the item row's stat string; render draws
     * each positive one and counts only positive entries when sizing the box.
     */
    private int[] statValues = null;
    /**
     * Per-index totals parsed from the item source's own string; any amount above statValues at
     * the same index is shown as a bonus in render.
     */
    private int[] statCaps = null;
    private short[] lineBreaks = null;
    /**
     * Static: -1 while a panel is open and taking input, 0 after hide; a positive value is counted
     * down by frame time in render and clamped to 0.
     */
    private static int hideCountdown = -1;
    /**
     * Game state captured at the end of show and handed back to GameCore.restoreState in hide.
     */
    private int[] savedState = new int[2];
    private int panelX;
    private int panelY;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private int panelWidth;
    private int lineHeight;
    /**
     * Whether the player's level reaches the item's level; chooses the text style of the level
     * value.
     */
    private boolean levelMet = false;
    /**
     * Whether the player's bit field shares a bit with the item's class mask; chooses the text
     * style of the class name.
     */
    private boolean attributeMet = false;

    public EquipInfoPanel() {
        setFlag(32, true);
        byte[] bArr = new byte[1];
        bArr[0] = 2;
        pageData = bArr;
    }

    @Override
    public final void render() {
        EquipInfoPanel equipInfoPanel = this;
        if (!isFlag(16)) {
            return;
        }
        // Drawing goes on while the countdown is -1 or positive and stops once hide has set it to
        // 0.
        if (hideCountdown != 0) {
            if (hideCountdown > 0 && (hideCountdown = hideCountdown - GameCanvas.instance.frameTime) <= 0) {
                hideCountdown = 0;
            }
            if (equipInfoPanel.itemId > 0) {
                GameCanvas.instance.setColor(0);
                GameCanvas.instance.fillRect(equipInfoPanel.panelX, equipInfoPanel.panelY, 200, equipInfoPanel.panelHeight);
                GameCanvas.instance.setColor(16777215);
                int i = equipInfoPanel.panelX;
                int i2 = equipInfoPanel.panelY;
                GameCanvas.instance.fillRect(i, i2, 200, 2);
                int i3 = equipInfoPanel.panelX;
                int i4 = equipInfoPanel.panelY;
                GameCanvas.instance.fillRect(i3, i4, 2, equipInfoPanel.panelHeight);
                // The right and bottom edges sit at +200 and +panelHeight, so the 2-pixel frame
                // lies just outside the filled area.
                int i5 = equipInfoPanel.panelX + 200;
                int i6 = equipInfoPanel.panelY;
                GameCanvas.instance.fillRect(i5, i6, 2, equipInfoPanel.panelHeight);
                int i7 = equipInfoPanel.panelX;
                int i8 = equipInfoPanel.panelY + equipInfoPanel.panelHeight;
                GameCanvas.instance.fillRect(i7, i8, 200, 2);
                GameCore.textRenderer.setStyle(0);
                // x of the right-hand column
                int i9 = equipInfoPanel.contentX + equipInfoPanel.panelWidth - 100;
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, equipInfoPanel.title, equipInfoPanel.contentX + (equipInfoPanel.panelWidth >> 1), equipInfoPanel.contentY, 17);
                // An empty grade means row[14] was outside 1 to 5, so a fixed label is drawn 4
                // pixels in from the right edge instead of the grade letter plus suffix.
                if (equipInfoPanel.grade.equals("")) {
                    int i10 = equipInfoPanel.contentX + equipInfoPanel.panelWidth;
                    int i11 = equipInfoPanel.contentY;
                    GameCore.textRenderer.drawText(GameCanvas.instance.canvas, "\u666e\u901a", i10 - 4, i11, 24);
                } else {
                    int i12 = equipInfoPanel.contentX + equipInfoPanel.panelWidth;
                    GameCore.textRenderer.drawText(GameCanvas.instance.canvas, new StringBuffer().append(equipInfoPanel.grade).append("\u7ea7").toString(), i12, equipInfoPanel.contentY, 24);
                }
                GameCore.textRenderer.setStyle(6);
                int i13 = equipInfoPanel.contentX;
                int i14 = equipInfoPanel.contentY;
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, "\u7b49\u7ea7\uff1a", i13, i14 + 16, 20);
                int i15 = equipInfoPanel.contentY;
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, "\u804c\u4e1a\uff1a", i9, i15 + 16, 20);
                int i16 = equipInfoPanel.contentX;
                int i17 = equipInfoPanel.contentY;
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, "\u7c7b\u578b\uff1a", i16, i17 + 32, 20);
                int i18 = equipInfoPanel.contentY;
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, "\u5c5e\u6027\uff1a", i9, i18 + 32, 20);
                // Style 8 marks a requirement the player does not meet and style 0 one that is
                // met; the same choice is made for the class name below.
                if (!equipInfoPanel.levelMet) {
                    GameCore.textRenderer.setStyle(8);
                } else {
                    GameCore.textRenderer.setStyle(0);
                }
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, new StringBuffer().append("").append(equipInfoPanel.level).toString(), equipInfoPanel.contentX + 45, equipInfoPanel.contentY + 16, 20);
                // attributeMet comes from a bitwise AND with row[5], so an item whose row[5] is 0
                // always takes style 8 here.
                if (!equipInfoPanel.attributeMet) {
                    GameCore.textRenderer.setStyle(8);
                } else {
                    GameCore.textRenderer.setStyle(0);
                }
                int i19 = i9 + 45;
                int i20 = equipInfoPanel.contentY;
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, equipInfoPanel.className, i19, i20 + 16, 20);
                GameCore.textRenderer.setStyle(0);
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, equipInfoPanel.typeName, equipInfoPanel.contentX + 45, equipInfoPanel.contentY + 32, 20);
                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, equipInfoPanel.attribute, i9 + 45, equipInfoPanel.contentY + 32, 20);
                GameCanvas.instance.setColor(16777215);
                int i21 = equipInfoPanel.panelX;
                // One-pixel rule under the three header rows at contentY + 48.
                GameCanvas.instance.fillRect(i21, equipInfoPanel.contentY + 48, 200, 1);
                String str2 = "";
                int length = equipInfoPanel.statValues.length;
                // Starts one pixel below the top, so if no stat is drawn the bonus line lands at
                // contentY + 17.
                int i22 = equipInfoPanel.contentY + 1;
                int i24 = 0;
                // Class types 1 to 4 skip the stat list and show the wrapped description; every
                // other type lists stats.
                if (equipInfoPanel.classType > 4 || equipInfoPanel.classType <= 0) {
                    String str3 = null;
                    for (int i26 = 0; i26 < length; i26++) {
                        switch (i26) {
                            case 0:
                                str2 = "\u529b\u91cf";
                                break;
                            case 1:
                                str2 = "\u654f\u6377";
                                break;
                            case 2:
                                str2 = "\u4f53\u8d28";
                                break;
                            case 3:
                                str2 = "\u5e78\u8fd0";
                                break;
                            case 4:
                                str2 = "\u653b\u51fb";
                                break;
                            case 5:
                                str2 = "\u9632\u5fa1";
                                break;
                            case 6:
                                str2 = "\u95ea\u907f";
                                break;
                            case 7:
                                str2 = "\u547d\u4e2d";
                                break;
                            case 8:
                                str2 = "\u66b4\u51fb";
                                break;
                            case 9:
                                str2 = "\u97e7\u6027";
                                break;
                            case 10:
                                str2 = "\u8840\u91cf";
                                break;
                            case 11:
                                str2 = "\u84dd\u91cf";
                                break;
                        }
                        int i27 = equipInfoPanel.statValues[i26];
                        int i28 = equipInfoPanel.statCaps[i26];
                        // A positive gap between the total and the base amount is a bonus; each
                        // one is appended to a single marked-up line, the first with a leading
                        // label and later ones after a separator.
                        int i29 = i28 - i27;
                        if (i29 > 0) {
                            if (str3 == null) {
                                str3 = "\\3\u9644\u52a0\uff1a";
                            } else {
                                str3 = new StringBuffer().append(str3).append("\\0\uff0c").toString();
                            }
                            str3 = new StringBuffer().append(str3).append("\\3").append(str2).append("\\4+").append(i29).append("\\0").toString();
                        }
                        // Only positive base amounts take a grid slot, matching the count show
                        // used to size the box.
                        if (i27 > 0) {
                            int i30 = equipInfoPanel.contentX;
                            // i24 counts stats already drawn: even counts go in the left column at
                            // contentX, odd ones at the right column plus 20.
                            if (i24 % 2 != 0) {
                                i30 = i9 + 20;
                            }
                            // two stats per row, starting below the three header rows
                            i22 = equipInfoPanel.contentY + 16 * (3 + i24 / 2) + 1;
                            GameCore.textRenderer.setStyle(0);
                            if (!str2.equals("")) {
                                i24++;
                                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, new StringBuffer().append(str2).append("\uff1a").toString(), i30, i22, 20);
                                // The value sits 43 pixels right of the label, and any icon 32
                                // pixels further right and 2 pixels lower.
                                int i32 = i30 + 43;
                                // The bounds check lets indices without an icon entry keep the
                                // style set before the label.
                                if (i26 < equipInfoPanel.statIcons.length) {
                                    switch (equipInfoPanel.statIcons[i26]) {
                                        case -1:
                                            GameCore.textRenderer.setStyle(1);
                                            GamePage.imageDrawer.drawImage(GameCanvas.instance.canvas, 91, i32 + 32, i22 + 2, 0);
                                            break;
                                        case 0:
                                            GameCore.textRenderer.setStyle(0);
                                            break;
                                        case 1:
                                            GameCore.textRenderer.setStyle(2);
                                            GamePage.imageDrawer.drawImage(GameCanvas.instance.canvas, 90, i32 + 32, i22 + 2, 0);
                                            break;
                                    }
                                }
                                GameCore.textRenderer.drawText(GameCanvas.instance.canvas, new StringBuffer().append("").append(i27).toString(), i32, i22, 20);
                            }
                        }
                    }
                    if (str3 != null) {
                        // The bonus line goes one 16-pixel row below the last stat row drawn.
                        int i33 = i22 + 16;
                        GameCore.textRenderer.setStyle(0);
                        GameCore.textRenderer.drawText(GameCanvas.instance.canvas, str3, equipInfoPanel.contentX, i33, 20);
                        return;
                    }
                    return;
                }
                int i34 = equipInfoPanel.contentY + 48 + 1;
                if (equipInfoPanel.text != null && !equipInfoPanel.text.equals("")) {
                    GameCore.textRenderer.setStyle(0);
                    // Description is re-wrapped to the 192-pixel content width on every frame and
                    // drawn just under the header rule.
                    equipInfoPanel.lineBreaks = GameCore.textRenderer.wrapText(equipInfoPanel.text, 192);
                    GameCore.textRenderer.drawWrapped(GameCanvas.instance.canvas, equipInfoPanel.text, equipInfoPanel.lineBreaks, equipInfoPanel.contentX, i34, 0, -1, 20);
                }
            }
        }
    }

    public final void show(GameCanvas.ItemSource itemSource) {
        EquipInfoPanel equipInfoPanel = this;
        // Sets flag 16, which render and hide both check, and registers for input before any data
        // is loaded.
        setFlag(16, true);
        InputEvent.register(this);
        equipInfoPanel.source = itemSource;
        // Resetting to -1 reopens both drawing and input after an earlier hide left the shared
        // value at 0.
        hideCountdown = -1;
        // A non-positive id skips all table lookups and only clears the text; layout below then
        // reuses whatever fields earlier calls left.
        equipInfoPanel.itemId = equipInfoPanel.source.getInt(1);
        if (equipInfoPanel.itemId > 0) {
            equipInfoPanel.reset();
            equipInfoPanel.load(equipInfoPanel.source);
            int[] row = DataTable.getRow(equipInfoPanel.itemId);
            equipInfoPanel.title = StringTable.getString(row[12]);
            equipInfoPanel.text = StringTable.getString(row[13]);
            equipInfoPanel.lineBreaks = GameCore.textRenderer.wrapText(equipInfoPanel.text, 192);
            // Box height adds this value to the stat rows, so it must be computed before the
            // layout step at the end.
            equipInfoPanel.lineHeight = GameCore.textRenderer.measureHeight(equipInfoPanel.lineBreaks[0]) + GameCore.textRenderer.getCharHeight();
            equipInfoPanel.level = row[4];
            int level = GameCore.player.getLevel();
            // The level comparison runs before a level of 0 or less is shown as 1, so such an item
            // always counts as met.
            if (level >= equipInfoPanel.level) {
                equipInfoPanel.levelMet = true;
            } else {
                equipInfoPanel.levelMet = false;
            }
            switch (row[14]) {
                case 1:
                    equipInfoPanel.grade = "D";
                    break;
                case 2:
                    equipInfoPanel.grade = "C";
                    break;
                case 3:
                    equipInfoPanel.grade = "B";
                    break;
                case 4:
                    equipInfoPanel.grade = "A";
                    break;
                case 5:
                    equipInfoPanel.grade = "S";
                    break;
                default:
                    equipInfoPanel.grade = "";
                    break;
            }
            if (equipInfoPanel.level <= 0) {
                equipInfoPanel.level = 1;
            }
            int i = 0;
            // Both arrays hold 24 entries; render gives stat labels only to indices 0 to 11.
            equipInfoPanel.statValues = new int[24];
            equipInfoPanel.statCaps = new int[24];
            String[] strings = DataTable.getStrings(row[16]);
            String string = equipInfoPanel.source.getString(0);
            // Stats and the attribute index are parsed only when both the row's string list and
            // the source string exist; otherwise the arrays stay zero and attribute index 0 is
            // used.
            if (strings != null && string != null) {
                StatTable stats = (StatTable) GameCore.player.getProperties();
                // The row string fills the base amounts and the source string the totals, so their
                // difference in render is the bonus.
                stats.parseStats(equipInfoPanel.statValues, strings[0], null);
                stats.parseStats(equipInfoPanel.statCaps, string, null);
                i = Integer.valueOf(strings[2]).intValue();
            }
            equipInfoPanel.attribute = DataTable.getAttribute(i);
            equipInfoPanel.classType = row[0];
            equipInfoPanel.typeName = DataTable.getTypeName(equipInfoPanel.classType);
            // Index 20 of the player's values is tested as a bit mask against the item's class
            // mask in row[5].
            if ((GameCore.player.getProperties().getValues()[20] & row[5]) != 0) {
                equipInfoPanel.attributeMet = true;
            } else {
                equipInfoPanel.attributeMet = false;
            }
            // row[5] values here are bit combinations (1, 2, 5, 9, 17 and so on); any value not
            // listed gets the default name.
            switch (row[5]) {
                case 0:
                    equipInfoPanel.className = "\u521d\u5fc3\u8005";
                    break;
                case 1:
                    equipInfoPanel.className = "\u6218\u58eb";
                    break;
                case 2:
                    equipInfoPanel.className = "\u6cd5\u5e08";
                    break;
                case 5:
                    equipInfoPanel.className = "\u6012\u6218\u58eb";
                    break;
                case 9:
                    equipInfoPanel.className = "\u72c2\u6218\u58eb";
                    break;
                case 17:
                    equipInfoPanel.className = "\u51b0\u9b54\u5251\u58eb";
                    break;
                case 33:
                    equipInfoPanel.className = "\u706b\u9b54\u52c7\u58eb";
                    break;
                case 65:
                    equipInfoPanel.className = "\u6df7\u6c8c\u9a91\u58eb";
                    break;
                case 129:
                    equipInfoPanel.className = "\u72c2\u9b54\u6597\u58eb";
                    break;
                case 257:
                    equipInfoPanel.className = "\u72c2\u6218\u58eb";
                    break;
                case 513:
                    equipInfoPanel.className = "\u9b54\u6218\u58eb";
                    break;
                case 1026:
                    equipInfoPanel.className = "\u5bd2\u51b0\u9b54\u5bfc";
                    break;
                case 2050:
                    equipInfoPanel.className = "\u706b\u7130\u9b54\u5bfc";
                    break;
                default:
                    equipInfoPanel.className = "\u4efb\u610f";
                    break;
            }
        } else {
            equipInfoPanel.text = "";
        }
        // Counts positive stats only for the stat-listing class types, mirroring the branch in
        // render; other types reserve no stat rows.
        int i2 = 0;
        int length = equipInfoPanel.statValues != null ? equipInfoPanel.statValues.length : 0;
        if (equipInfoPanel.classType > 4 || equipInfoPanel.classType <= 0) {
            for (int i3 = 0; i3 < length; i3++) {
                if (equipInfoPanel.statValues[i3] > 0) {
                    i2++;
                }
            }
        }
        // Rows are the three header rows plus the stats rounded up to pairs; for example 5 stats
        // give 3 + 2 + 1 = 6 rows, so the height is 96 plus lineHeight plus 8.
        equipInfoPanel.panelHeight = 16 * (3 + (i2 / 2) + (i2 % 2)) + equipInfoPanel.lineHeight + 8;
        equipInfoPanel.panelY = (GameCanvas.instance.getHeight() - equipInfoPanel.panelHeight) >> 1;
        // Centres the 200-pixel box; for a 240-pixel-wide canvas panelX is 20, and content starts
        // 4 pixels in from both the left and top edges.
        equipInfoPanel.panelX = (GameCanvas.instance.getWidth() - 200) >> 1;
        equipInfoPanel.panelWidth = 192;
        equipInfoPanel.contentX = equipInfoPanel.panelX + 4;
        equipInfoPanel.contentY = equipInfoPanel.panelY + 4;
        // Taken after layout so that hide can restore the state that was current when the panel
        // opened.
        equipInfoPanel.savedState = GameCore.saveState();
    }

    public final void hide() {
        // The flag check makes repeat calls do nothing, so unregistering and restoring happen once
        // per show.
        if (!isFlag(16)) {
            return;
        }
        setFlag(16, false);
        InputEvent.unregister(this);
        GameCore.restoreState(this.savedState, true);
        this.itemId = -1;
        // Setting the shared countdown to 0 stops render from drawing and makes handleEvent
        // decline events until the next show.
        hideCountdown = 0;
    }

    @Override
    public final boolean handleEvent(InputEvent inputEvent) {
        // While no panel is open (countdown 0 or above) the event is left unconsumed by returning
        // false.
        if (hideCountdown >= 0) {
            return false;
        }
        int[] params = inputEvent.getParams();
        switch (inputEvent.getType()) {
            case 2:
                int i = params[1];
                // Closes only on an event of type 2 whose first parameter is 1 and whose second
                // has bit 19 set; all other events are still consumed by the true below.
                if (params[0] == 1 && (i & 524288) != 0) {
                    hide();
                    break;
                }
                break;
        }
        return true;
    }
}
