package com.dorverel.app;

import tiles.Engine;
import app.tiles.ResourceLoader;
import app.tiles.ScriptReader;
import java.util.Hashtable;

public final class ScriptRunner extends Actor {
    ScriptReader scriptReader;

    boolean finishRequested;

    int count = 0;

    short[] ids;

    byte[] entryLengths;

    byte[] entryStarts;

    int current = -1;

    int slotCount = 0;

    short[] actorIds;

    byte[] slotTypes;

    byte[] slotParams;

    short[] slotStarts;

    short[] slotSpans;

    int[] elapsed;

    // bit 1: active, bit 4: restart from the first key when finished, bit 8: skipped
    byte[] slotStates;

    short[] slotPositions;

    int[] stepX;

    int[] stepY;

    private boolean suspended = false;

    static Hashtable commandTable;

    static boolean tableLoaded;

    public final boolean onMessage(Message msg) {
        return false;
    }

    private void stopEntry(int id) {
        current = -1;
        Message.post(Message.create(3, new int[]{138}, null, -1, -1));
        byte start = entryStarts[id];
        for (int i = entryLengths[id] - 1; i >= 0; i--) {
            int i2 = start + i;
            slotPositions[i2] = slotStarts[i2];
            byte[] states = slotStates;
            states[i2] = (byte) (states[i2] & -2);
            elapsed[i2] = 0;
            stepX[i2] = 0;
            stepY[i2] = 0;
        }
    }

    private boolean isEntryDone(int id) {
        if (id != -1) {
            byte start = entryStarts[id];
            for (int i = entryLengths[id] - 1; i >= 0; i--) {
                if ((slotStates[start + i] & 1) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void load(byte[] buffer) {
        if (!tableLoaded) {
            commandTable = ResourceLoader.loadTable("/cmd.ini", 0, 2, "cmd", "UTF-8");
            tableLoaded = true;
        }
        if (buffer != null) {
            scriptReader = new ScriptReader(buffer);
            ScriptReader reader = scriptReader;
            int count = reader.readVarInt();
            this.count = count;
            short[] ids = new short[count];
            this.ids = ids;
            byte[] entryLengths = new byte[count];
            this.entryLengths = entryLengths;
            byte[] entryStarts = new byte[count];
            this.entryStarts = entryStarts;
            int lengthSum = 0;
            for (int i = 0; i < count; i++) {
                ids[i] = reader.readShort();
                entryLengths[i] = reader.readByte();
                entryStarts[i] = (byte) lengthSum;
                lengthSum += entryLengths[i];
            }
            slotCount = lengthSum;
            actorIds = new short[lengthSum];
            slotTypes = new byte[lengthSum];
            slotStarts = new short[lengthSum];
            slotParams = new byte[lengthSum];
            slotSpans = new short[lengthSum];
            elapsed = new int[lengthSum];
            slotPositions = new short[lengthSum];
            stepX = new int[lengthSum];
            stepY = new int[lengthSum];
            slotStates = new byte[lengthSum];
            int j = 0;
            short[] starts = slotStarts;
            byte[] types = slotTypes;
            byte[] params = slotParams;
            short[] spans = slotSpans;
            while (true) {
                int i2 = j;
                if (i2 < lengthSum) {
                    starts[i2] = (short) reader.position;
                    types[i2] = reader.readByte();
                    params[i2] = reader.readByte();
                    switch (types[i2]) {
                        case 2:
                            reader.seek(2, 1);
                            break;
                        case 3:
                            reader.seek(2, 1);
                            break;
                    }
                    short cmdCount = reader.readShort();
                    for (int j2 = 0; j2 < cmdCount; j2++) {
                        reader.seek(2, 1);
                        byte argCount = reader.readByte();
                        for (int k = 0; k < argCount; k++) {
                            reader.seek(((byte[]) commandTable.get(new Integer(reader.readVarInt())))[0], 1);
                        }
                    }
                    spans[i2] = (short) (reader.position - starts[i2]);
                    j = i2 + 1;
                } else {
                    return;
                }
            }
        }
    }

    public final void start(int id) {
        int index = count - 1;
        while (true) {
            if (index < 0) {
                index = -1;
                break;
            } else if (ids[index] == id) {
                break;
            } else {
                index--;
            }
        }
        if (index >= 0) {
            GameScreen.enterCutscene();
            current = index;
            Message.post(Message.create(3, new int[]{137}, null, -1, -1));
            byte base = entryStarts[index];
            for (int i = entryLengths[index] - 1; i >= 0; i--) {
                int slot = base + i;
                ScriptReader reader = scriptReader;
                if (slot < slotCount && slot >= 0) {
                    boolean isToggle = false;
                    byte mode = 0;
                    reader.seek(slotStarts[slot] + 2, 0);
                    switch (slotTypes[slot]) {
                        case 2:
                            actorIds[slot] = reader.readShort();
                            break;
                        case 3:
                            reader.readShort();
                            break;
                    }
                    byte[] states = slotStates;
                    states[slot] = 1;
                    if (isToggle) {
                        states[slot] = (byte) (states[slot] | 4);
                    }
                    states[slot] = (byte) (states[slot] | mode);
                    reader.seek(2, 1);
                    slotPositions[slot] = (short) reader.position;
                }
            }
        }
    }

    public final void stop() {
        stopEntry(current);
    }

    public final void advance() {
        if (isPlaying()) {
            int id = current;
            if (entryLengths.length > 0) {
                byte first = entryStarts[id];
                int end = first + entryLengths[id];
                for (int slot = first; slot < end; slot++) {
                    byte state;
                    if ((slot < slotCount || slot >= 0) && ((state = slotStates[slot]) & 1) != 0 && (state & 8) == 0) {
                        int frameTime = Engine.frameTime;
                        ScriptReader reader = scriptReader;
                        if (slotPositions[slot] >= 0) {
                            int time = elapsed[slot] + frameTime;
                            do {
                                reader.seek(slotPositions[slot], 0);
                                int endTime = reader.readShort() * 100;
                                if (time >= endTime) {
                                    elapsed[slot] = endTime;
                                    int commandCount = reader.readVarInt();
                                    for (int j = 0; j < commandCount; j++) {
                                        switch (reader.readVarInt()) {
                                            case 11:
                                                GameScreen.cursor.setPosition(reader.readShort(), reader.readShort());
                                                GameScreen.cursor.follow((Actor) null);
                                                break;
                                            case 12: {
                                                short offsetX = reader.readShort();
                                                short offsetY = reader.readShort();
                                                GameScreen.cursor.follow(null, offsetX, offsetY);
                                                break;
                                            }
                                            case 13: {
                                                int index = reader.readVarInt();
                                                short offsetX = reader.readShort();
                                                short offsetY = reader.readShort();
                                                Actor target = zGlobal.getStoredComponent(actorIds[index + entryStarts[current]]);
                                                GameScreen.cursor.follow(target, offsetX, offsetY);
                                                break;
                                            }
                                            case 21: {
                                                short x = reader.readShort();
                                                short y = reader.readShort();
                                                zGlobal.getStoredComponent(actorIds[slot]).moveTo(x, y);
                                                break;
                                            }
                                            case 22: {
                                                short direction = reader.readShort();
                                                zGlobal.getStoredComponent(actorIds[slot]).setDirection(direction, -1);
                                                break;
                                            }
                                            case 23: {
                                                int flag = reader.readInt();
                                                zGlobal.getStoredComponent(actorIds[slot]).setFlag(flag, true);
                                                break;
                                            }
                                            case 24: {
                                                int flag = reader.readInt();
                                                zGlobal.getStoredComponent(actorIds[slot]).setFlag(flag, false);
                                                break;
                                            }
                                            case 25: {
                                                short frame = reader.readShort();
                                                zGlobal.getStoredComponent(actorIds[slot]).animator.setFrameIndex(frame);
                                                break;
                                            }
                                            case 26: {
                                                short action = reader.readShort();
                                                zGlobal.getStoredComponent(actorIds[slot]).setAction(action);
                                                break;
                                            }
                                            case 28: {
                                                short newState = reader.readShort();
                                                reader.readShort();
                                                zGlobal.getStoredComponent(actorIds[slot]).setState(newState, null, -1);
                                                break;
                                            }
                                            case 31:
                                                reader.readShort();
                                                reader.readShort();
                                                break;
                                            case 32:
                                                reader.readShort();
                                                break;
                                            case 34:
                                                reader.readShort();
                                                reader.readShort();
                                                break;
                                            case 35:
                                                reader.readShort();
                                                reader.readShort();
                                                reader.readShort();
                                                break;
                                            case 36:
                                                reader.readShort();
                                                reader.readShort();
                                                reader.readShort();
                                                reader.readShort();
                                                break;
                                            case 37:
                                                reader.readShort();
                                                break;
                                            case 38:
                                                reader.readShort();
                                                reader.readShort();
                                                break;
                                            case 39:
                                                reader.readShort();
                                                reader.readShort();
                                                reader.readShort();
                                                break;
                                            case 46:
                                                reader.readShort();
                                                break;
                                            case 50: {
                                                short actorIdToEnable = reader.readShort();
                                                Actor actorToEnable = zGlobal.getStoredComponent(actorIdToEnable);
                                                if (actorToEnable != null) {
                                                    actorToEnable.setFlag(4, false);
                                                    break;
                                                }
                                                new StringBuffer().append("try to enable a null actor:").append(actorIdToEnable);
                                                break;
                                            }
                                            case 51: {
                                                short actorIdToDisable = reader.readShort();
                                                Actor actorToDisable = zGlobal.getStoredComponent(actorIdToDisable);
                                                if (actorToDisable != null) {
                                                    actorToDisable.setFlag(4, true);
                                                    break;
                                                }
                                                new StringBuffer().append("try to destroy a null actor:").append(actorIdToDisable);
                                                break;
                                            }
                                            case 52:
                                                GameScreen.setVariable(reader.readShort(), reader.readShort());
                                                break;
                                            case 53: {
                                                short beatTime = reader.readShort();
                                                short beatStrength = reader.readShort();
                                                byte repeat = reader.readByte();
                                                short delay = reader.readShort();
                                                Message.post(Message.create(3, new int[]{130, 2, beatTime, beatStrength, repeat, delay}, null, -1, -1));
                                                break;
                                            }
                                            case 57:
                                                Engine.resetTimer();
                                                break;
                                            case 59: {
                                                short first1 = reader.readShort();
                                                byte second = reader.readByte();
                                                short third = reader.readShort();
                                                Message.post(Message.create(7, new int[]{1, first1, second, third}, null, -1, GameScreen.hero.instanceId));
                                                break;
                                            }
                                            case 60: {
                                                byte x = reader.readByte();
                                                byte repeats = reader.readByte();
                                                short startVal = reader.readShort();
                                                short endVal = reader.readShort();
                                                short startTime2 = reader.readShort();
                                                short endTime2 = reader.readShort();
                                                byte fxType = reader.readByte();
                                                byte loopTime = reader.readByte();
                                                Message.post(Message.create(3, new int[]{136, x, repeats, startVal, endVal, startTime2, endTime2, fxType, loopTime}, null, -1, -1));
                                                break;
                                            }
                                            case 61: {
                                                short y = reader.readShort();
                                                byte h = reader.readByte();
                                                Message.post(Message.create(7, new int[]{2, y, h}, null, -1, GameScreen.hero.instanceId));
                                                break;
                                            }
                                            case 65:
                                                GameScreen.showEffect(reader.readByte(), reader.readByte(), reader.readShort(), reader.readShort(), reader.readShort());
                                                break;
                                            case 66:
                                                GameScreen.setOption(reader.readByte(), reader.readByte());
                                                break;
                                            case 67:
                                                GameScreen.setMode(reader.readByte(), reader.readByte());
                                                break;
                                            case 68: {
                                                byte height = reader.readByte();
                                                byte triggerType = reader.readByte();
                                                Message.post(Message.create(3, new int[]{139, height, triggerType}, null, -1, -1));
                                                break;
                                            }
                                            case 69: {
                                                int b4 = reader.readVarInt();
                                                int b5 = reader.readVarInt();
                                                int b6 = reader.readVarInt();
                                                int b7 = reader.readVarInt();
                                                short amount = reader.readShort();
                                                byte delay = reader.readByte();
                                                Message.post(Message.create(3, new int[]{134, b4 << 24 | b5 << 16 | b6 << 8 | b7, amount, delay}, null, -1, -1));
                                                break;
                                            }
                                            case 70:
                                                Message.post(Message.create(3, new int[]{135}, null, -1, -1));
                                                break;
                                            case 71: {
                                                boolean z = reader.readBoolean();
                                                finishRequested = z;
                                                if (z) {
                                                    GameScreen.changeState(-1, 13, z);
                                                }
                                                break;
                                            }
                                            case 72: {
                                                short actorIdToToggle = reader.readShort();
                                                boolean enable = reader.readBoolean();
                                                Actor actorToToggle = zGlobal.getStoredComponent(actorIdToToggle);
                                                if (actorToToggle != null) {
                                                    actorToToggle.setFlag(64, enable);
                                                    break;
                                                }
                                                new StringBuffer().append("try to enable a null actor:").append(actorIdToToggle);
                                                break;
                                            }
                                            case 73: {
                                                int amount = reader.readInt();
                                                int radiusX = reader.readInt();
                                                int radiusY = reader.readInt();
                                                short sourceX = reader.readShort();
                                                short sourceY = reader.readShort();
                                                byte kind = reader.readByte();
                                                if (!suspended) {
                                                    Effects.spawn(amount, radiusX, radiusY, sourceX, sourceY, kind);
                                                }
                                                break;
                                            }
                                            case 74:
                                                if (Input.isKeyDown(1) && !GameScreen.skipLocked) {
                                                    setSkipFlags();
                                                    GameScreen.skipCutscene(1);
                                                    break;
                                                }
                                                Message.postNow(Message.create(3, new int[]{183, 1}, null, -1, -1));
                                                break;
                                            case 75: {
                                                byte targetX = reader.readByte();
                                                Message.post(Message.create(3, new int[]{145, targetX}, null, -1, -1));
                                                break;
                                            }
                                            case 76:
                                                GameScreen.changeState(reader.readShort(), reader.readShort(), true);
                                                break;
                                            case 77:
                                                GameScreen.sound.stopAll();
                                                break;
                                            case 78: {
                                                short sprite = reader.readShort();
                                                short spriteId = reader.readShort();
                                                short x = reader.readShort();
                                                short y = reader.readShort();
                                                short regionX = reader.readShort();
                                                short regionY = reader.readShort();
                                                short width = reader.readShort();
                                                short height = reader.readShort();
                                                if (!suspended) {
                                                    Sprites.show(sprite, spriteId, x, y, regionX, regionY, width, height);
                                                }
                                                break;
                                            }
                                            case 79:
                                                GameScreen.showEffect(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
                                                break;
                                            case 81: {
                                                byte type = reader.readByte();
                                                byte strength = reader.readByte();
                                                Vibration.start(type, strength);
                                                if (strength == 1) {
                                                    GameScreen.hero.startShake(100);
                                                }
                                                break;
                                            }
                                            case 82:
                                                GameScreen.setInputEnabled(false);
                                                GameScreen.openScreen(20, -1);
                                                break;
                                            case 83:
                                                GameScreen.setInputEnabled(false);
                                                GameScreen.openScreen(200, -1);
                                                break;
                                            case 84:
                                                GameScreen.setInputEnabled(false);
                                                GameScreen.openScreen(204, instanceId);
                                                break;
                                            case 85:
                                                GameScreen.addEmitter(reader.readShort(), reader.readByte(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readByte(), reader.readInt());
                                                break;
                                            case 86:
                                                GameScreen.saveProgress();
                                                break;
                                            case 87:
                                                GameScreen.hero.resetPose();
                                                break;
                                            case 88:
                                                Scene.setTileFlag(reader.readShort(), reader.readShort(), reader.readBoolean());
                                                break;
                                            case 89: {
                                                short level = reader.readShort();
                                                GameScreen.hero.setLevel(level);
                                                break;
                                            }
                                            case 90: {
                                                byte actorSlot = reader.readByte();
                                                byte forceSlot = reader.readByte();
                                                short spawnTime = reader.readShort();
                                                byte spawnMode = reader.readByte();
                                                Message.post(Message.create(3, new int[]{141, actorSlot, forceSlot, spawnTime, spawnMode}, null, -1, -1));
                                                break;
                                            }
                                            case 91:
                                                GameScreen.setChapter(reader.readByte());
                                                break;
                                            case 92:
                                                GameScreen.finishStage();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (reader.position >= slotStarts[slot] + slotSpans[slot]) {
                                        if ((slotStates[slot] & 4) != 0) {
                                            slotPositions[slot] = slotStarts[slot];
                                        } else {
                                            slotPositions[slot] = -1;
                                            slotStates[slot] &= ~1;
                                        }
                                    } else {
                                        slotPositions[slot] = (short) reader.position;
                                        int duration = reader.readShort() * 100 - elapsed[slot];
                                        int targetX = 0;
                                        int targetY = 0;
                                        int paramCount = reader.readVarInt();
                                        switch (slotTypes[slot]) {
                                            case 1:
                                            case 2:
                                            case 3: {
                                                // the next key's move command gives the target the slot glides toward
                                                int wanted;
                                                if (3 == slotTypes[slot]) {
                                                    wanted = 41;
                                                } else if (2 == slotTypes[slot]) {
                                                    wanted = 21;
                                                } else {
                                                    wanted = 11;
                                                }
                                                int cmd = -1;
                                                for (int k = 0; k < paramCount; k++) {
                                                    if ((cmd = reader.readVarInt()) == wanted) {
                                                        targetX = Engine.toFixed(reader.readShort());
                                                        targetY = Engine.toFixed(reader.readShort());
                                                        break;
                                                    }
                                                    byte[] argSizes = (byte[]) commandTable.get(new Integer(cmd));
                                                    if (argSizes != null) {
                                                        reader.seek(argSizes[0], 1);
                                                    }
                                                }
                                                int startX;
                                                int startY;
                                                if (1 == slotTypes[slot]) {
                                                    startX = GameScreen.cursor.posX;
                                                    startY = GameScreen.cursor.posY;
                                                } else {
                                                    startX = zGlobal.getStoredComponent(actorIds[slot]).posX;
                                                    startY = zGlobal.getStoredComponent(actorIds[slot]).posY;
                                                }
                                                stepX[slot] = 0;
                                                stepY[slot] = 0;
                                                if (cmd == wanted) {
                                                    if (targetX > 0) {
                                                        stepX[slot] = (targetX - startX) / duration;
                                                    }
                                                    if (targetY > 0) {
                                                        stepY[slot] = (targetY - startY) / duration;
                                                    }
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                } else if ((slotStates[slot] & 1) != 0) {
                                    switch (slotTypes[slot]) {
                                        case 1: {
                                            int st = time - elapsed[slot];
                                            int x = GameScreen.cursor.posX + stepX[slot] * st;
                                            int y = GameScreen.cursor.posY + stepY[slot] * st;
                                            GameScreen.cursor.setPosition(Engine.fromFixed(x), Engine.fromFixed(y));
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            int st = time - elapsed[slot];
                                            Actor actor = zGlobal.getStoredComponent(actorIds[slot]);
                                            int x = actor.posX + stepX[slot] * st;
                                            int y = actor.posY + stepY[slot] * st;
                                            if (actor == GameScreen.hero && !actor.hasFlag(64)) {
                                                break;
                                            }
                                            actor.setX(x);
                                            actor.setY(y);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    elapsed[slot] = time;
                                } else {
                                    elapsed[slot] = time;
                                }
                                reader.seek(0, 0);
                            } while (slotPositions[slot] >= 0 && time > elapsed[slot]);
                        }
                    }
                }
            }
            if (isEntryDone(id)) {
                stopEntry(id);
            }
        }
    }

    public final void setSkipFlags() {
        for (int i = count - 1; i >= 0; i--) {
            int id = i;
            ScriptRunner r = this;
            byte start = entryStarts[id];
            for (int i2 = r.entryLengths[id] - 1; i2 >= 0; i2--) {
                int i3 = start + i2;
                if (i3 < r.slotCount && i3 >= 0) {
                    byte[] states = r.slotStates;
                    states[i3] = (byte) (states[i3] | 8);
                }
            }
        }
    }

    public final boolean finishAll() {
        if (!finishRequested) {
            return false;
        }
        ScriptRunner r = this;
        this.suspended = true;
        while (!r.isEntryDone(r.current)) {
            r.advance();
        }
        r.suspended = false;
        r.finishRequested = false;
        return true;
    }

    public final boolean isPlaying() {
        return this.current >= 0;
    }
}
