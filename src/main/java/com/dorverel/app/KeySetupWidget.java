/*
 * Holds the six shortcut slots and runs the dialog that assigns an item or a skill to one of them.
 * enterKeySetup stores the pending id and type, shows the widget and registers it for messages.
 * accept then moves the cursor, assigns the slot on confirm and closes through resetKeySetup,
 * while draw paints the dialog. setSlot fills each slot's icon, cooldown and count data, and
 * loadSlots and saveSlots persist the type and id of each slot per player. HudWidget.initHud
 * writes the static slot positions, and HudWidget reads them back through getSlotPositions.
 */
package com.dorverel.app;

import app.game.DataReader2;
import app.game.GameEngine;
import app.game.RecordStore2;
import app.game.Sprite;
import app.game.Sprite2;

public final class KeySetupWidget extends SpriteActor {
    /**
     * Screen x,y of each slot as pairs (slot i at 2i and 2i+1), allocated on the first
     * setSlotPosition call and null until then.
     */
    private static int[] slotPositions;

    // Per slot: [0] type (1 = item, 2 = skill), [1] id, [2] remaining cooldown, [3] cooldown length,
    // [4] icon sprite, [5] icon frame, [6] item count
    private int[][] slots = new int[6][7];

    /**
     * Cursor position in the dialog, from 0 to 5.
     */
    private int selectedSlot;

    /**
     * Id and type to assign when the dialog is confirmed.
     */
    private int setupKeyId;

    private int setupKeyType;

    /**
     * Per-slot icon animations, created on demand by setSlot and then reused.
     */
    Sprite[] slotAnimations = new Sprite[6];

    private Sprite2 keyFrames = null;

    static {
        String[] keyLabels = {"1", "3", "7", "9", "*", "#"};
    }

    public KeySetupWidget() {
        byte[] bArr;
        bArr = new byte[]{2, 7};
        this.data = bArr;
        zGlobal.registerObject(this);
    }

    /**
     * Stores the type and id, and for a positive id and type also loads icon data. Items (type 1)
     * take the sprite and frame from ItemSprite attributes [1] and [2] plus the current stock
     * count. Any other type takes them from skill data [5] and [6] and sets the cooldown length to
     * skillData[11]*1000. The remaining cooldown [2] is not changed, and a zero id leaves earlier
     * icon fields in place.
     */
    public final void setSlot(int index, int type, int id) {
        int[] slot = this.slots[index];
        slot[0] = type;
        slot[1] = id;
        if (id > 0 && type > 0) {
            if (type == 1) {
                int[] itemData = ItemSprite.getAttributes(id);
                slot[4] = itemData[1];
                slot[5] = itemData[2];
                slot[6] = ItemStorage.countItem(id);
            } else {
                short[] skillData = PlayerStats.getSkillData(id);
                slot[4] = skillData[5];
                slot[5] = skillData[6];
                slot[3] = skillData[11] * 1000;
            }
            if (this.slotAnimations[index] == null) {
                this.slotAnimations[index] = Sprite.create();
            }
            this.slotAnimations[index].setDefinition(SpriteCache.getSprite(slot[4]));
            this.slotAnimations[index].setAnimation(slot[5], -1);
        }
    }

    /**
     * Checks key bits in slot order, so the lowest slot wins when several bits are set. Returns
     * the live slot array, or null when no bit matches.
     */
    public final int[] getSlotForFlags(int keys) {
        int index;
        if ((keys & 0x80) != 0) {
            index = 0;
        } else if ((keys & 0x200) != 0) {
            index = 1;
        } else if ((keys & 0x2000) != 0) {
            index = 2;
        } else if ((keys & 0x8000) != 0) {
            index = 3;
        } else if ((keys & 0x10000) != 0) {
            index = 4;
        } else if ((keys & 0x20000) != 0) {
            index = 5;
        } else {
            index = -1;
        }
        if (index < 0) {
            return null;
        }
        return this.slots[index];
    }

    public final int[] getSlot(int slot) {
        return this.slots[slot];
    }

    /**
     * Only skill slots (type 2) with time left count down, by one frame's elapsedMillis. The value
     * may end slightly below zero, which the HUD treats as ready.
     */
    public final void decrementCooldowns() {
        for (int i = 0; i < 6; i++) {
            int[] slot = this.slots[i];
            if (slot[0] != 2 || slot[2] <= 0) continue;
            slot[2] -= GameEngine.elapsedMillis;
        }
    }

    /**
     * Also zeroes the shared medicine cooldown that the HUD applies to item ids 2001 to 2014.
     */
    public final void clearCooldowns() {
        for (int i = 0; i < 6; i++) {
            int[] slot = this.slots[i];
            if (slot[0] != 2 || slot[2] <= 0) continue;
            slot[2] = 0;
        }
        MainCharacter.medicineCooldown = 0;
    }

    /**
     * Setting status 16 makes draw paint the dialog. Registering with MessageDispatcher lets
     * accept receive key events until resetKeySetup unregisters the widget.
     */
    public final void enterKeySetup(int id, int type) {
        StringBuffer sb = new StringBuffer();
        sb.append("进入热键设置:id").append(id);
        sb.append(" 内型：").append(type == 1 ? "药水" : "技能");
        this.setStatus(16, true);
        this.setupKeyId = id;
        this.setupKeyType = type;
        if (this.keyFrames == null) {
            this.keyFrames = SpriteCache.getSprite(4);
        }
        MessageDispatcher.register(this);
    }

    /**
     * Returns the character code of each slot's key label in slot order ('1', '3', '7', '9', '*',
     * '#'), or -1 for an index outside 0 to 5.
     */
    public static int getKeyCode(int index) {
        int keyCode = -1;
        switch (index) {
            case 0:
                keyCode = 49;
                break;
            case 1:
                keyCode = 51;
                break;
            case 2:
                keyCode = 55;
                break;
            case 3:
                keyCode = 57;
                break;
            case 4:
                keyCode = 42;
                break;
            case 5:
                keyCode = 35;
                break;
        }
        return keyCode;
    }

    /**
     * Replaces all slot data with zeros and detaches each animation's definition, keeping the
     * Sprite objects for reuse.
     */
    public final void resetSlots() {
        this.slots = new int[6][7];
        if (this.slotAnimations != null) {
            for (int i = 5; i >= 0; i--) {
                if (this.slotAnimations[i] != null) {
                    this.slotAnimations[i].setDefinition(null);
                }
            }
        }
    }

    /**
     * Reads the record named by the fixed prefix plus playerId as six pairs of a type byte and an
     * id short, and rebuilds each slot through setSlot. A missing record leaves the slots as they
     * are.
     */
    public final void loadSlots(int playerId) {
        StringBuffer sb;
        sb = new StringBuffer();
        sb.append("GZ-RMSHK").append(playerId);
        String s = sb.toString();
        byte[] b = RecordStore2.readRecord(s);
        if (b != null) {
            DataReader2 r = new DataReader2(b);
            for (int i = 0; i < 6; i++) {
                this.setSlot(i, r.readByte(), r.readShort());
            }
        }
    }

    /**
     * Writes an 18-byte record in slot order: 1 type byte plus 2 id bytes per slot, matching what
     * loadSlots reads. Cooldowns and counts are not stored.
     */
    public final void saveSlots(int playerId) {
        byte[] data = new byte[18];
        DataReader2 writer = new DataReader2(data);
        int[][] slots = this.slots;
        for (int i = 0; i < 6; i++) {
            writer.writeByte(slots[i][0]);
            writer.writeShort(slots[i][1]);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("GZ-RMSHK").append(playerId);
        String recordName = sb.toString();
        RecordStore2.writeRecord(recordName, data);
    }

    public static void deleteSlots(int playerId) {
        StringBuffer sb = new StringBuffer();
        sb.append("GZ-RMSHK").append(playerId);
        String recordName = sb.toString();
        RecordStore2.deleteRecord(recordName);
    }

    /**
     * Paints the dialog centred on screen. At 140x40, a 240x320 screen puts it at (50, 140). Slots
     * sit 20 pixels apart starting at x+10, 18 pixels below the top, and frame 1 marks
     * selectedSlot using the same spacing.
     */
    public final void draw() {
        if (!hasStatus(16)) {
            return;
        }
        int windowW = 140;
        int windowH = 40;
        int windowX = GameEngine.getScreenWidth() - windowW >> 1;
        int windowY = GameEngine.getScreenHeight() - windowH >> 1;
        GameEngine.setFillColor(-1358954496);
        GameEngine.fillTiled(GameEngine.currentGraphics, windowX - 2, windowY - 2, windowW + 4, windowH + 4);
        GameContext.uiFont.setColorIndex(0);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, "请选择一个快捷键", GameEngine.getScreenWidth() >> 1, windowY, 17);
        GameEngine.setDrawColor(16777215);
        GameEngine.drawRect(windowX - 2, windowY - 2, windowW + 4, windowH + 4);
        int slotSpacing = 20;
        int slotOffsetX = 10;
        int slotOffsetY = 18;
        for (int i = 0; i < 6; i++) {
            int slotX = windowX + slotOffsetX + (i * slotSpacing);
            int slotY = windowY + slotOffsetY;
            if (this.keyFrames != null) {
                this.keyFrames.drawFrameAt(GameEngine.currentGraphics, 104, slotX, slotY, 0);
            }
            int skillId = this.slots[i][1];
            if (skillId > 0 && this.slotAnimations[i] != null) {
                this.slotAnimations[i].setPosition(slotX + 2, slotY + 2);
                this.slotAnimations[i].paint();
                this.slotAnimations[i].update();
            }
            if (this.keyFrames != null) {
                this.keyFrames.drawFrameAt(GameEngine.currentGraphics, i + 84, slotX + 10 + 1, slotY + 2, 0);
            }
        }
        if (this.keyFrames != null) {
            this.keyFrames.drawFrameAt(GameEngine.currentGraphics, 1, windowX + 10 + (this.selectedSlot * slotSpacing), windowY + slotOffsetY, 0);
        }
    }

    /**
     * Unregisters first, so later key events no longer reach accept, then clears the pending
     * selection before hiding the dialog.
     */
    private void resetKeySetup() {
        MessageDispatcher.unregister(this);
        this.selectedSlot = 0;
        this.setupKeyId = 0;
        this.setupKeyType = 0;
        if (!hasStatus(16)) {
            return;
        }
        this.setStatus(16, false);
    }

    /**
     * While music is playing outside a QTE, every event returns true without being handled.
     */
    public final boolean accept(MessageDispatcher msg) {
        boolean flag = true;
        int i;
        int[] args;
        if (GameContext.musicPlayer.isPlaying() && !QteScreen.showing) {
            return flag;
        }
        args = msg.getArgs();
        switch (msg.getType()) {
            case 2:
                int keycode = args[1];
                int action = args[0];
                // For action 1 the key bits decide the step: the first mask moves the cursor left
                // and the second moves it right, both wrapping (left from slot 0 goes to 5). The
                // third mask confirms, and 0x80000 cancels.
                if (action == 1) {
                    if ((keycode & 0x408) != 0) {
                        this.selectedSlot = (6 + this.selectedSlot - 1) % 6;
                    } else if ((keycode & 0x1010) != 0) {
                        this.selectedSlot = (6 + this.selectedSlot + 1) % 6;
                    } else if ((keycode & 0x40820) != 0) {
                        int slotIndex = this.selectedSlot;
                        int[] slot = this.slots[slotIndex];
                        // Confirming on a slot that already holds the same type and id just closes
                        // the dialog.
                        if (slot[0] != this.setupKeyType || slot[1] != this.setupKeyId) {
                            this.setSlot(slotIndex, this.setupKeyType, this.setupKeyId);
                            // The same item or skill may sit on only one slot
                            for (i = 0; i < 6; i = i + 1) {
                                if (i != slotIndex && this.slots[i][0] == this.setupKeyType && this.slots[i][1] == this.setupKeyId) {
                                    // Cleared slots get -1 as type and id, so the HUD's type
                                    // checks and positive-id checks skip them. The remaining
                                    // cooldown [2] is left as it was.
                                    this.slots[i][0] = -1;
                                    this.slots[i][1] = -1;
                                    this.slots[i][3] = -1;
                                    this.slots[i][5] = -1;
                                    this.slots[i][4] = -1;
                                    this.slots[i][6] = -1;
                                    this.slotAnimations[i].setDefinition(null);
                                }
                            }
                        }
                        String viewportx = "热键设置成功！";
                        this.resetKeySetup();
                        GameContext.showMessage(viewportx, 1000);
                        GameContext.showPopupAtCenter(GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() >> 1, 33);
                    } else if ((keycode & 0x80000) != 0) {
                        this.resetKeySetup();
                    }
                }
                break;
            case 3:
                // For type 3, an args[0] of 200 refreshes the stock count of every item slot whose
                // id equals args[1].
                i = args[0];
                int plugx = 200;
                if (i == plugx) {
                    i = args[1];
                    int j = 5;
                    while (j >= 0) {
                        if (this.slots[j][0] == 1 && i == this.slots[j][1]) {
                            this.slots[j][6] = ItemStorage.countItem(i);
                        }
                        j = j + -1;
                    }
                }
                break;
            default:
                break;
        }
        // After any event, a finished QTE stops the battle layer.
        if (QteScreen.showing && QteScreen.finished) {
            GameContext.battleLayer.stop();
        }
        return flag;
    }

    public static int[] getSlotPositions() {
        if (slotPositions != null) {
            return slotPositions;
        }
        return null;
    }

    /**
     * HudWidget.initHud calls this for each slot. The position must be 0 to 5 to fit the 12-entry
     * array.
     */
    public static final void setSlotPosition(int position, int x, int y) {
        if (slotPositions == null) {
            slotPositions = new int[12];
        }
        slotPositions[position << 1] = x;
        slotPositions[(position << 1) + 1] = y;
    }
}
