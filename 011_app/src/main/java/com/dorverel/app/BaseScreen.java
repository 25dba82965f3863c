/*
 * Base for centred panel screens that draw from one static sprite sheet. onShow sets layer 1 and
 * state flag 16 and loads sprite 4 into the static bagCache and spriteSheet only when bagCache is
 * still null. enter sizes a 176×204 panel centred on the display and reads frame widths from
 * spriteSheet, so the sheet must be loaded first. draw paints the panel, the hero's gold, two text
 * buttons and, for tab modes 0–4, a tab row. Static helpers draw digit sprites, bars and scroll
 * markers, and loadStats and applyItem build a stat preview for a candidate item.
 */
package com.dorverel.app;

import graphics.Font;
import graphics.Graphics2;
import graphics.ImageDrawer;
import graphics.InventoryItem;
import graphics.Sprite;

public class BaseScreen extends SpriteObject {
  public String caption = "";
  /**
   * Static, so every screen shares one sprite, and onShow loads it only once.
   */
  public static Sprite bagCache = null;
  public int width;
  public int height;
  public int originX;
  public int originY;
  protected boolean dirty;
  public static Font spriteSheet = null;
  public int iconId;
  public int iconFrame;
  private int slotWidth;
  private int lineHeight;
  private int buttonX;
  private int buttonY;
  private int frameA;
  private int frameB;
  private int frameC;
  private int ghostX;
  private int ghostY;
  private int ghostFrameY;
  public static Sprite itemView = null;
  private int tabFrameA;
  private int tabFrameB;
  private int tabFrameC;

  /**
   * True from onShow until onBack clears it.
   */
  public static boolean active = false;
  /**
   * Values 0–4 make draw show the tab row, and 4 highlights the last tab like 3 does.
   */
  private static int currentTab;
  private static int margin = 14;
  private static int tabSpacing = 24;
  public static int selection;
  private static String[] tabNames = {"人物", "背包", "技能", "任务"};

  private int statHp;
  private int statMp;
  private int statAtk;
  private int statDef;
  private int statAgi;
  private int statInt;
  private int statLuk;
  private int statVit;
  private int statSpr;
  private int statWis;
  private int statCha;
  private int statFree;

  /**
   * Parallel to statDeltas and ordered like the hero's totals[0..11].
   */
  public int[] statValues = null;

  /**
   * Each entry is 1, -1 or 0, the direction of change that applyItem computed for that stat.
   */
  public int[] statDeltas = null;

  /**
   * Equip slot of the item last previewed by applyItem, or -1 after resetStats.
   */
  public int selectedItem = -1;

  public final void setCaption(String text) {
    this.caption = text;
  }

  public void enter(int tab) {
    currentTab = tab;
    this.width = 176;
    this.height = 204;
    // Centring by halving the free space, e.g. a 240-px-wide screen gives (240-176)>>1 = 32.
    this.originX = (Graphics2.width() - this.width) >> 1;
    this.originY = (Graphics2.height() - this.height) >> 1;
    readIcon(spriteSheet, 3, 5);
    this.frameA = spriteSheet.getFrameWidth(15);
    this.frameB = spriteSheet.getFrameWidth(16);
    this.frameC = spriteSheet.getFrameWidth(17);
    // slotWidth is 84, so buttonX = originX + ((176-84)>>1) = originX + 46 centres the frame.
    this.slotWidth = this.width - 92;
    this.lineHeight = this.frameB;
    this.buttonX = this.originX + ((this.width - this.slotWidth) >> 1);
    // Puts the frame's bottom 7 px above the panel's bottom edge.
    this.buttonY = this.originY + this.height - this.lineHeight - 7;
    readButtons(spriteSheet, 12, 14, 13);
  }

  public static void setTab(int tab) {
    currentTab = tab;
  }

  public static void setSelection(int index) {
    selection = index;
  }

  public void onShow() {
    super.setLayer(1);
    setState(16, true);
    // Loaded only on the first show; setRenderer creates bagCache, and spriteSheet is then read
    // back from it.
    if (bagCache == null) {
      setRenderer(SpriteCache.getSprite(4));
      spriteSheet = bagCache.getFont();
    }
    active = true;
    GameContext.refresh();
  }

  public final void readIcon(Font sheet, int tag, int labelId) {
    this.iconId = sheet.getFrameWidth(5);
    this.iconFrame = sheet.getFrameHeight(3);
  }

  public final void readButtons(Font sheet, int accept, int high, int low) {
    this.tabFrameA = sheet.getFrameWidth(12);
    this.tabFrameB = sheet.getFrameWidth(14);
    this.tabFrameC = sheet.getFrameWidth(13);
    // The tab strip is drawn 20 px wider than the panel, starting 10 px to its left at the panel's
    // top (see drawTabs).
    this.ghostX = this.width + 20;
    this.ghostY = this.originX - 10;
    this.ghostFrameY = this.originY;
  }

  public boolean handleEvent(Message msg) {
    return false;
  }

  public void onBack() {
    if (!hasState(16)) return;

    setState(16, false);
    active = false;
    // The menu is opened only when no music is playing.
    if (!GameContext.music.isPlaying()) {
      GameContext.openMenu(11, 12, true);
    }
  }

  public void draw() {
    // The panel body starts 22 px below originY, which leaves the top band to the tab strip.
    ImageDrawer.drawPanel(this.originX, this.originY + 22, this.width, this.height - 22, spriteSheet, this.iconId, this.iconFrame, 3, 4, 5, 6, 7, 8, 9, 10, 2, -1, true);
    ImageDrawer.drawPanelFrame(this.buttonX, this.buttonY, this.slotWidth, spriteSheet, 15, 16, 17, this.frameA, this.frameB, this.frameC);

    int gold = GameContext.hero.getGold();
    GameContext.drawer.setColorIndex(6);
    // Gold is drawn at originX + width - 48 on the same row as the button frame.
    GameContext.drawer.drawText(Graphics2.font, gold + "", this.originX + this.width - 28 - 10 - 10, this.buttonY + 1, 24);

    // Both 28×16 buttons sit 7 px above the bottom, inset 8 px from the left and right edges.
    int baseline = this.originY + this.height - 16 - 7;
    int leftX = this.originX + 8;
    int rightX = this.originX + this.width - 28 - 8;

    String okText = "确定";
    String cancelText = "返回";
    GameContext.drawer.setColorIndex(0);
    Graphics2.setColor(0);
    Graphics2.fillRect(leftX, baseline, 28, 16);
    Graphics2.fillRect(rightX, baseline, 28, 16);
    Graphics2.setColor(14606287);
    Graphics2.drawRect(leftX, baseline, 28, 16);
    Graphics2.drawRect(rightX, baseline, 28, 16);
    GameContext.drawer.drawText(Graphics2.font, okText, leftX + 1, baseline + 1, 20);
    GameContext.drawer.drawText(Graphics2.font, cancelText, rightX + 1, baseline + 1, 20);

    boolean shouldDrawTabs = false;
    // Any other tab value skips drawTabs.
    switch (currentTab) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        shouldDrawTabs = true;
    }

    if (shouldDrawTabs == true) {
      drawTabs();
    }
  }

  public static void sendKeyOk(int glyphId, int scrollValue) {
    if (spriteSheet != null) {
      spriteSheet.send(0, glyphId, scrollValue, 0);
    }
  }

  public static void sendKeyCancel(int glyphId, int scrollValue) {
    if (spriteSheet != null) {
      spriteSheet.send(1, glyphId, scrollValue, 0);
    }
  }

  public static void sendKeyTab(int glyphId, int scrollValue) {
    if (spriteSheet != null) {
      spriteSheet.send(11, glyphId, scrollValue, 0);
    }
  }

  public static void showItem(int itemId, int posX, int posY) {
    try {
      short[] data = ItemTable.getItemData(itemId);
      short sheetTag = data[1];
      short frame = data[2];
      Font font = SpriteCache.getSprite(sheetTag);
      if (itemView == null) {
        itemView = Sprite.create();
      }
      if (itemView != null) {
        itemView.setFont(font);
        itemView.setPos(posX, posY);
        itemView.setFrame(frame);
        itemView.update();
        itemView.commit();
      }
    }
    catch (Exception msg) {
      String alert = "配置错误，itemID = " + itemId;
    }
  }

  public static void sendCommand(int minimumLevel, int equipIndex) {
    if (spriteSheet != null) {
      spriteSheet.send(109, minimumLevel, equipIndex, 0);
    }
  }

  public final void setRenderer(Font sprite) {
    if (sprite == null) return;

    if (bagCache == null) {
      bagCache = Sprite.create();
    }
    bagCache.setFont(sprite);
  }

  // Draws a vertical scroll track with a small marker for the current position
  public static void drawScrollBar(int x, int y, int barWidth, int barHeight, int position, int visible, int total) {
    // No bar is drawn unless there are more items than fit. The free height barHeight-3 is split
    // over total-1 gaps, and the first remainder gaps get one extra pixel. With barHeight 50 and
    // total 5, step is 11 and remainder 3, so position 2 gives y+24 and position 4 gives y+36+11 =
    // y+47.
    if (total > visible) {
      Graphics2.setColor(16777215);
      Graphics2.drawRect(x, y, 3, barHeight);
      int step = (barHeight - 3) / (total - 1);
      int remainder = (barHeight - 3) % (total - 1);
      int markerY;
      if (position <= remainder) {
        markerY = y + position * (step + 1);
      } else {
        markerY = y + (position - remainder) * step + remainder * (step + 1);
      }
      // position equal to total is pinned to the bottom of the track.
      if (position == total) {
        markerY = y + barHeight - 3;
      }
      Graphics2.setColor(16711680);
      Graphics2.fillRect(x + 1, markerY + 1, 2, 2);
    }
  }

  private void drawTabs() {
    ImageDrawer.drawPanelFrame(this.ghostY, this.ghostFrameY, this.ghostX, spriteSheet, 12, 14, 13, this.tabFrameA, this.tabFrameB, this.tabFrameC);
    int count = tabNames.length;
    // Spare width per tab after the margins, e.g. (176-28)/4 - 24 = 13. Tab n is then drawn at
    // originX + 6 + n*37 + 14.
    int gap = (this.width - (margin << 1)) / count - tabSpacing;
    for (int tab = 0; tab < count; tab++) {
      int color = -1;
      // the selected tab is highlighted; mode 4 highlights the last tab
      switch (currentTab) {
        case 0:
          if (tab == 0) {
            color = 6;
            break;
          }
          color = 0;
          break;
        case 1:
          if (tab == 1) {
            color = 6;
            break;
          }
          color = 0;
          break;
        case 2:
          if (tab == 2) {
            color = 6;
            break;
          }
          color = 0;
          break;
        case 3:
          if (tab == 3) {
            color = 6;
            break;
          }
          color = 0;
          break;
        case 4:
          if (tab == 3) {
            color = 6;
            break;
          }
          color = 0;
          break;
        default:
          break;
      }
      // color keeps -1 only for a tab mode outside 0–4, which leaves the previous colour index in
      // place.
      if (color != -1) {
        GameContext.drawer.setColorIndex(color);
      }
      GameContext.drawer.drawText(Graphics2.font, tabNames[tab], this.originX + (gap >> 1) + tab * (tabSpacing + gap) + margin, this.originY + 4, 20);
    }
  }

  /**
   * Digit frames are consecutive from baseFrame, so frame = baseFrame + digit, and a type outside
   * 0–5 keeps baseFrame 0. With align 0 the digits run rightwards from x and the return value is
   * the positive width. Otherwise they are laid right to left so the number ends at x, and the
   * return value is the negative width. Each digit advances by its frame width plus 1 px.
   */
  public static int drawNumber(int x, int y, int value, int type, int align) {
    String digits = String.valueOf(value);
    int length = digits.length();
    int cursor = 0;
    int baseFrame = 0;

    switch (type) {
      case 0:
        baseFrame = 20;
        break;
      case 1:
        baseFrame = 31;
        break;
      case 2:
        baseFrame = 42;
        break;
      case 3:
        baseFrame = 53;
        break;
      case 4:
        baseFrame = 64;
        break;
      case 5:
        baseFrame = 74;
    }

    if (length == 0) return 0;

    int i;
    int frame;
    if (align == 0) {
      for (i = 0; i < length; ++i) {
        frame = baseFrame + digits.charAt(i) - 48;
        spriteSheet.drawFrame(Graphics2.font, frame, x + cursor, y, 0);
        cursor += spriteSheet.getFrameWidth(frame) + 1;
      }
    }
    else {
      for (i = length - 1; i >= 0; --i) {
        frame = baseFrame + digits.charAt(i) - 48;
        cursor -= spriteSheet.getFrameWidth(frame) + 1;
        spriteSheet.drawFrame(Graphics2.font, frame, x + cursor, y, 0);
      }
    }
    return cursor;
  }

  public final void drawCostLabel(int x, int y, int type, int current, int needed, int value) {
    // current is drawn right-aligned to end at x, with needed choosing the digit set, and width
    // comes back negative.
    int width = drawNumber(x, y, current, needed, 1);
    // Frame 52 goes 4 px left of where current starts, and type is drawn right-aligned to end at
    // that point.
    spriteSheet.drawFrame(Graphics2.font, 52, x + width - 4, y, 0);
    width -= 4;
    drawNumber(x + width, y, type, needed, 1);
  }

  /**
   * The fill is the track frame's width scaled by value/limit, e.g. value 30 of max 120 on a 60-px
   * track gives 15 px.
   */
  public static void drawBar(int x, int y, int value, int max, int trackFrame) {
    int fill = value;
    int limit = max;
    int fiWidth = spriteSheet.getFrameWidth(trackFrame);
    int fiHeight = spriteSheet.getFrameHeight(trackFrame);
    // A max of 0 or less makes value the limit. If the value is also 0 or less, both become 1,
    // which avoids dividing by zero and yields a full bar.
    if (max <= 0) limit = value;
    if (value == limit && value <= 0) {
      fill = 1;
      limit = 1;
    }
    int fillPixels = fiWidth * fill / limit;
    // Order: frame 99 first, then the fill region, then the track frame, and last a region
    // spanning the whole screen.
    spriteSheet.drawFrame(Graphics2.font, 99, x, y, 0);
    Graphics2.fillRegion(x, y, fillPixels, fiHeight);
    spriteSheet.drawFrame(Graphics2.font, trackFrame, x, y, 0);
    Graphics2.fillRegion(0, 0, GameContext.screenWidth(), GameContext.screenHeight());
  }

  public final void loadStats() {
    CharacterStats profile = GameContext.hero.getProfile();
    int[] totals = profile.totals;
    this.statHp = totals[0];
    this.statMp = totals[1];
    this.statAtk = totals[2];
    this.statDef = totals[3];
    this.statAgi = totals[4];
    this.statInt = totals[5];
    this.statLuk = totals[6];
    this.statVit = totals[7];
    this.statSpr = totals[8];
    this.statWis = totals[9];
    this.statCha = totals[10];
    this.statFree = totals[11];
    // This snapshot of base totals is what applyItem recomputes from, so previews never stack.
    this.statValues = new int[] { this.statHp, this.statMp, this.statAtk, this.statDef, this.statAgi, this.statInt, this.statLuk, this.statVit, this.statSpr, this.statWis, this.statCha, this.statFree };

    // A new array starts every direction at 0.
    this.statDeltas = new int[this.statValues.length];
  }

  public final void applyItem(InventoryItem item) {
    int sel = item.getInt(1);
    // The item id is read from int field 1. Zero or a negative id restores the unmodified stats,
    // and only category-0 items are compared.
    if (sel <= 0) {
      this.resetStats();
      return;
    }
    int itemType = ItemTable.getItemCategory(sel);
    if (itemType != 0) return;

    int[] addBonus = new int[24];
    int[] currentBonus = new int[24];
    SkillProgress skills = (CharacterStats)GameContext.hero.getSkills();
    String bonusText = item.getString(0);
    if (bonusText != null && bonusText.length() > 0) {
      skills.parseBonusString(addBonus, bonusText, null);
    }

    // Only the first 12 of the 24 parsed bonus entries match the 12 previewed stats.
    int[] addStats = new int[] { addBonus[0], addBonus[1], addBonus[2], addBonus[3], addBonus[4], addBonus[5], addBonus[6], addBonus[7], addBonus[8], addBonus[9], addBonus[10], addBonus[11] };

    int slot = ItemTable.getEquipSlot(item.getInt(1));
    this.selectedItem = slot;
    // A negative id means the slot is empty, so currentBonus stays all zero and the whole new
    // bonus counts as change.
    int equipId = skills.equipIds[slot];
    if (equipId >= 0) {
      InventoryItem equipped = InventoryManager.getItem(0, equipId);
      String equippedText = equipped.getString(0);
      if (equippedText != null && equippedText.length() > 0) {
        skills.parseBonusString(currentBonus, equippedText, null);
      }
    }

    int[] currentStats = new int[] { currentBonus[0], currentBonus[1], currentBonus[2], currentBonus[3], currentBonus[4], currentBonus[5], currentBonus[6], currentBonus[7], currentBonus[8], currentBonus[9], currentBonus[10], currentBonus[11] };

    // Rebuilt from the loadStats snapshot on every call. For example, attack 50 with a new bonus
    // of 8 against an equipped bonus of 5 gives statValues[2] = 53 and statDeltas[2] = 1.
    this.statValues = new int[] { this.statHp, this.statMp, this.statAtk, this.statDef, this.statAgi, this.statInt, this.statLuk, this.statVit, this.statSpr, this.statWis, this.statCha, this.statFree };

    if (this.statDeltas == null) {
      this.statDeltas = new int[this.statValues.length];
    }

    // Walks the stats from index 11 down to 0 and returns once all are done.
    int i = this.statValues.length - 1;
    while (true) {
      if (i < 0) return;

      int delta = addStats[i] - currentStats[i];
      this.statValues[i] += delta;
      if (delta > 0)
        this.statDeltas[i] = 1;
      else if (delta < 0)
        this.statDeltas[i] = -1;
      else {
        this.statDeltas[i] = 0;
      }
      --i;
    }
  }

  public final void resetStats() {
    loadStats();
    this.selectedItem = -1;
  }
}
