/*
 * Plays timed scripts of keyframes stored in one byte buffer. load indexes the buffer into
 * entries, each owning a contiguous run of slots; each slot holds a list of keys, and each key
 * carries a time and a list of command codes with arguments. start picks an entry by id, marks its
 * slots active and points each at its first key. advance, run once per frame, adds
 * GameEngine.elapsedMillis to each active slot's clock, runs the commands of every key whose time
 * has passed, and glides the slot's sprite group or actor toward the position named in the next
 * key; when no slot of the entry is active any more, the entry is stopped and current returns to
 * -1. Argument sizes come from the shared commandTable, so load must run before start or advance.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader2;
import app.game.GameEngine;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;

public final class ScriptRunner extends SpriteActor {
    /**
     * Reader over the whole script buffer; load creates it and start and advance reposition it at
     * byte offsets recorded in slotStarts and slotPositions.
     */
    DataReader2 scriptReader;

    /**
     * Set or cleared by command 71 while a key runs; finishAll only fast-forwards the current
     * entry while it is true, and clears it afterwards.
     */
    boolean finishRequested;

    /**
     * Number of entries read from the first value of the buffer; it sizes ids, entryLengths and
     * entryStarts.
     */
    int count = 0;

    /**
     * Script id of each entry, searched by start to turn an id into an entry index.
     */
    short[] ids;

    /**
     * Number of slots owned by each entry.
     */
    byte[] entryLengths;

    /**
     * Index of each entry's first slot in the flat slot arrays, the running sum of the lengths
     * before it.
     */
    byte[] entryStarts;

    /**
     * Index of the entry now playing, or -1 when none is; isPlaying and stop depend on it.
     */
    int current = -1;

    /**
     * Total number of slots across all entries, the length of every per-slot array.
     */
    int slotCount = 0;

    /**
     * Actor id per slot, filled by start for type 2 slots and used by advance to look up the actor
     * through zGlobal.getCachedObject.
     */
    short[] actorIds;

    /**
     * Slot type: 1 drives GameContext.spriteGroup, 2 and 3 drive the actor found by its id; the
     * type also picks which command supplies glide targets.
     */
    byte[] slotTypes;

    /**
     * Second header byte of each slot record, stored as load reads it.
     */
    byte[] slotParams;

    /**
     * Byte offset in the buffer where each slot's record begins (its type byte).
     */
    short[] slotStarts;

    /**
     * Length in bytes of each slot's record, so slotStarts plus slotSpans is the offset just past
     * its last key.
     */
    short[] slotSpans;

    /**
     * Per-slot clock in the same units as GameEngine.elapsedMillis; after a key fires it is set to
     * that key's time, otherwise to the clock reached this frame.
     */
    int[] elapsed;

    // bit 1: active, bit 4: restart from the first key when finished, bit 8: skipped
    byte[] slotStates;

    /**
     * Byte offset of the next key each slot will read, or -1 once a non-looping slot has run out
     * of keys.
     */
    short[] slotPositions;

    /**
     * Per-slot glide speed on x in fixed-point units per clock unit, set when a key fires and
     * applied each frame until the next key.
     */
    int[] stepX;

    /**
     * Per-slot glide speed on y, computed and applied like stepX.
     */
    int[] stepY;

    /**
     * True only during finishAll; command 73 checks it so fast-forwarding does not enqueue
     * QteScreen events.
     */
    boolean suspended = false;

    /**
     * Maps an Integer command code to a byte array whose first element is the byte count of that
     * command's arguments; shared by all instances.
     */
    static Hashtable commandTable;

    /**
     * Guards the one-time load of commandTable across instances.
     */
    static boolean tableLoaded;

    /**
     * Returns false for every message, so this actor handles none of them.
     */
    public final boolean accept(MessageDispatcher msg) {
        return false;
    }

    /**
     * Ends an entry: announces it with message code 138, then rewinds each of its slots to its
     * record start, clears the active bit and zeroes its clock and glide speeds so a later start
     * begins cleanly.
     */
    private void stopEntry(int id) {
        current = -1;
        // The dispatch comes before the slot reset, and current is already -1 when it is sent.
        MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{138}, null, -1, -1));
        byte start = entryStarts[id];
        for (int i = entryLengths[id] - 1; i >= 0; i--) {
            int slot = start + i;
            slotPositions[slot] = slotStarts[slot];
            byte[] states = slotStates;
            // Masking with -2 clears only bit 1 (active) and keeps the restart and skip bits.
            states[slot] = (byte) (states[slot] & -2);
            elapsed[slot] = 0;
            stepX[slot] = 0;
            stepY[slot] = 0;
        }
    }

    /**
     * Reports whether no slot of the entry is active; an id of -1 counts as done, which lets
     * finishAll and advance stop at once when nothing is playing.
     */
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

    /**
     * Parses a script buffer into the entry and slot tables; a null buffer only makes sure
     * commandTable is loaded. Each slot's record is walked to its end to learn its span, stepping
     * over every command by the size in commandTable.
     */
    public final void load(byte[] buffer) {
        // The table is needed to step over command arguments here and in advance, so it is read
        // before any buffer is parsed.
        if (!tableLoaded) {
            commandTable = ConfigParser.loadTable("/cmd.ini", 0, 2, "cmd", "UTF-8");
            tableLoaded = true;
        }
        if (buffer != null) {
            scriptReader = new DataReader2(buffer);
            DataReader2 reader = scriptReader;
            int count = reader.read();
            this.count = count;
            short[] ids = new short[count];
            this.ids = ids;
            byte[] entryLengths = new byte[count];
            this.entryLengths = entryLengths;
            byte[] entryStarts = new byte[count];
            this.entryStarts = entryStarts;
            int lengthSum = 0;
            // Entry header: a short id and a byte slot count; starts accumulate, e.g. lengths 2,
            // 3, 1 give starts 0, 2, 5 and 6 slots in all.
            for (int i = 0; i < count; i++) {
                ids[i] = reader.readShort();
                entryLengths[i] = reader.readByte();
                // The start is cast to a byte, so the layout assumes running totals that fit a
                // signed byte, up to 127.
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
            // Slot records follow the entry headers in order, each beginning with a type byte and
            // a param byte.
            int j = 0;
            short[] starts = slotStarts;
            byte[] types = slotTypes;
            byte[] params = slotParams;
            short[] spans = slotSpans;
            while (true) {
                int slot = j;
                if (slot < lengthSum) {
                    starts[slot] = (short) reader.position;
                    types[slot] = reader.readByte();
                    params[slot] = reader.readByte();
                    // Types 2 and 3 carry a two-byte field after the header, which start reads as
                    // the actor id for type 2.
                    switch (types[slot]) {
                        case 2:
                            reader.skip(reader.position, 2);
                            break;
                        case 3:
                            reader.skip(reader.position, 2);
                            break;
                    }
                    // Key list: each key is a two-byte time, a command count byte and that many
                    // commands.
                    short keyCount = reader.readShort();
                    for (int key = 0; key < keyCount; key++) {
                        // Steps over the key's two-byte time, which advance reads later.
                        reader.skip(reader.position, 2);
                        byte commandCount = reader.readByte();
                        for (int command = 0; command < commandCount; command++) {
                            int code = reader.read(); // the code first: its arguments start after it
                            reader.skip(reader.position, ((byte[]) commandTable.get(new Integer(code)))[0]);
                        }
                    }
                    // The span lets advance tell when a slot's reader has passed its last key.
                    spans[slot] = (short) (reader.position - starts[slot]);
                    j = slot + 1;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Starts the entry whose script id matches; an unknown id changes nothing. The search runs
     * from the last entry down, so with duplicate ids the highest index wins.
     */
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
            // Hints are hidden and message 137 announces the start before any slot is armed.
            GameContext.hideHints();
            current = index;
            MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{137}, null, -1, -1));
            byte base = entryStarts[index];
            // Each slot's reader is positioned just past its type and param bytes, then past the
            // optional actor field and the key count, leaving slotPositions at its first key.
            for (int i = entryLengths[index] - 1; i >= 0; i--) {
                int slot = base + i;
                DataReader2 reader = scriptReader;
                if (slot < slotCount && slot >= 0) {
                    boolean isToggle = false;
                    byte mode = 0;
                    reader.skip(slotStarts[slot] + 2, 0);
                    switch (slotTypes[slot]) {
                        case 2:
                            // Only type 2 slots store an actor id; type 3 reads the field just to
                            // move past it.
                            actorIds[slot] = reader.readShort();
                            break;
                        case 3:
                            reader.readShort();
                            break;
                    }
                    byte[] states = slotStates;
                    // Assigning 1 marks the slot active and drops bits 4 and 8, including a skip
                    // mark left by setSkipFlags.
                    states[slot] = 1;
                    if (isToggle) {
                        states[slot] = (byte) (states[slot] | 4);
                    }
                    states[slot] = (byte) (states[slot] | mode);
                    reader.skip(reader.position, 2);
                    slotPositions[slot] = (short) reader.position;
                }
            }
        }
    }

    /**
     * Stops whatever entry current names; stopEntry indexes the entry arrays with it, so a caller
     * should check isPlaying first.
     */
    public final void stop() {
        stopEntry(current);
    }

    /**
     * Per-frame step of the current entry. For each active, unskipped slot it adds the frame time
     * to the slot clock, fires every key whose time has passed, and moves the slot's target along
     * its glide between keys; at the end the entry is stopped when no slot remains active.
     */
    public final void advance() {
        if (isPlaying()) {
            // id is the entry index, not the script id; command 84 passes it on as is.
            int id = current;
            if (entryLengths.length > 0) {
                byte first = entryStarts[id];
                int end = first + entryLengths[id];
                for (int slot = first; slot < end; slot++) {
                    byte state;
                    if ((slot < slotCount || slot >= 0) && ((state = slotStates[slot]) & 1) != 0 && (state & 8) == 0) {
                        int frameTime = GameEngine.elapsedMillis;
                        DataReader2 reader = scriptReader;
                        // A position of -1 means the slot has already run its last key.
                        if (slotPositions[slot] >= 0) {
                            // The frame time is added once per slot and the loop below may fire
                            // several keys with it, so long frames catch up instead of dropping
                            // keys.
                            int time = elapsed[slot] + frameTime;
                            do {
                                reader.skip(slotPositions[slot], 0);
                                // Key times are stored in tenths of the clock unit, e.g. a stored
                                // 25 fires at 2500.
                                int endTime = reader.readShort() * 100;
                                if (time >= endTime) {
                                    // The clock snaps to the key's exact time so the next glide
                                    // duration is measured from the key, not from the frame.
                                    elapsed[slot] = endTime;
                                    int commandCount = reader.read();
                                    for (int j = 0; j < commandCount; j++) {
                                        int code = reader.read();
                                        switch (code) {
                                            case 11:
                                                // Moves the sprite group to a fixed point and drops
                                                // any target it followed.
                                                GameContext.spriteGroup.moveTo(reader.readShort(), reader.readShort());
                                                GameContext.spriteGroup.setTarget(null);
                                                break;
                                            case 12: {
                                                short offsetX = reader.readShort();
                                                short offsetY = reader.readShort();
                                                // Follows with no target, only the given offsets.
                                                GameContext.spriteGroup.follow(null, offsetX, offsetY);
                                                break;
                                            }
                                            case 13: {
                                                int index = reader.read();
                                                short offsetX = reader.readShort();
                                                short offsetY = reader.readShort();
                                                // The byte argument is a slot index relative to the
                                                // current entry's first slot, so one slot can make
                                                // the group follow another slot's actor.
                                                SpriteActor target = zGlobal.getCachedObject(actorIds[index + entryStarts[current]]);
                                                GameContext.spriteGroup.follow(target, offsetX, offsetY);
                                                break;
                                            }
                                            case 21: {
                                                short x = reader.readShort();
                                                short y = reader.readShort();
                                                // Commands 21 to 28 act on this slot's own actor,
                                                // looked up from actorIds each time.
                                                zGlobal.getCachedObject(actorIds[slot]).setTile(x, y);
                                                break;
                                            }
                                            case 22: {
                                                short direction = reader.readShort();
                                                zGlobal.getCachedObject(actorIds[slot]).setFacingMask(direction);
                                                break;
                                            }
                                            case 23: {
                                                int flag = reader.readInt();
                                                zGlobal.getCachedObject(actorIds[slot]).setStatus(flag, true);
                                                break;
                                            }
                                            case 24: {
                                                int flag = reader.readInt();
                                                zGlobal.getCachedObject(actorIds[slot]).setStatus(flag, false);
                                                break;
                                            }
                                            case 25: {
                                                short frame = reader.readShort();
                                                zGlobal.getCachedObject(actorIds[slot]).renderer.setAnimation(frame);
                                                break;
                                            }
                                            case 26: {
                                                short action = reader.readShort();
                                                zGlobal.getCachedObject(actorIds[slot]).setFrameIndex(action);
                                                break;
                                            }
                                            case 28: {
                                                short newState = reader.readShort();
                                                // The second short of command 28 is read only to
                                                // move the reader past it.
                                                reader.readShort();
                                                zGlobal.getCachedObject(actorIds[slot]).setMoveFlag(newState);
                                                break;
                                            }
                                            case 31:
                                                // Commands 31 to 46 are read and discarded so the
                                                // reader stays aligned on the next command.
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
                                                SpriteActor actorToEnable = zGlobal.getCachedObject(actorIdToEnable);
                                                if (actorToEnable != null) {
                                                    // Status bit 4 off enables the actor; command 51
                                                    // sets it to disable, and a missing actor is passed
                                                    // over.
                                                    actorToEnable.setStatus(4, false);
                                                    break;
                                                }
                                                new StringBuffer().append("try to enable a null actor:").append(actorIdToEnable);
                                                break;
                                            }
                                            case 51: {
                                                short actorIdToDisable = reader.readShort();
                                                SpriteActor actorToDisable = zGlobal.getCachedObject(actorIdToDisable);
                                                if (actorToDisable != null) {
                                                    actorToDisable.setStatus(4, true);
                                                    break;
                                                }
                                                new StringBuffer().append("try to destroy a null actor:").append(actorIdToDisable);
                                                break;
                                            }
                                            case 52:
                                                reader.skip(reader.position, 4); // no script variables in this version
                                                break;
                                            case 53: {
                                                short beatTime = reader.readShort();
                                                short beatStrength = reader.readShort();
                                                byte repeat = reader.readByte();
                                                short delay = reader.readShort();
                                                // Command 53 forwards its fields, after fixed values
                                                // 130 and 2, as one message of type 3.
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{130, 2, beatTime, beatStrength, repeat, delay}, null, -1, -1));
                                                break;
                                            }
                                            case 57:
                                                break;
                                            case 59: {
                                                short first1 = reader.readShort();
                                                byte second = reader.readByte();
                                                short third = reader.readShort();
                                                // Messages of type 7 are addressed to the hero by
                                                // id; command 61 sends the same type with a leading
                                                // 2 instead of 1.
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(7, new int[]{1, first1, second, third}, null, -1, GameContext.hero.id));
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
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{136, x, repeats, startVal, endVal, startTime2, endTime2, fxType, loopTime}, null, -1, -1));
                                                break;
                                            }
                                            case 61: {
                                                short y = reader.readShort();
                                                byte h = reader.readByte();
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(7, new int[]{2, y, h}, null, -1, GameContext.hero.id));
                                                break;
                                            }
                                            case 65:
                                                reader.skip(reader.position, 8); // no script effects in this version
                                                break;
                                            case 66:
                                                reader.skip(reader.position, 2); // no script options in this version
                                                break;
                                            case 67:
                                                reader.skip(reader.position, 2); // no script modes in this version
                                                break;
                                            case 68: {
                                                byte height = reader.readByte();
                                                byte triggerType = reader.readByte();
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{139, height, triggerType}, null, -1, -1));
                                                break;
                                            }
                                            case 69: {
                                                int b4 = reader.read();
                                                int b5 = reader.read();
                                                int b6 = reader.read();
                                                int b7 = reader.read();
                                                short amount = reader.readShort();
                                                byte delay = reader.readByte();
                                                // The four bytes combine high byte first, e.g. 1, 2,
                                                // 3, 4 give 16909060.
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{134, b4 << 24 | b5 << 16 | b6 << 8 | b7, amount, delay}, null, -1, -1));
                                                break;
                                            }
                                            case 70:
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{135}, null, -1, -1));
                                                break;
                                            case 71: {
                                                // Any nonzero byte requests finishing; when set,
                                                // hint icon flag 13 is raised for -1 as well.
                                                boolean z = reader.read() != 0;
                                                finishRequested = z;
                                                if (z) {
                                                    GameContext.setHintIconsFlag(-1, 13, z);
                                                }
                                                break;
                                            }
                                            case 72: {
                                                short actorIdToToggle = reader.readShort();
                                                boolean enable = reader.read() != 0;
                                                SpriteActor actorToToggle = zGlobal.getCachedObject(actorIdToToggle);
                                                if (actorToToggle != null) {
                                                    // Status bit 64 is also what advance checks before
                                                    // gliding the hero, so this command decides whether
                                                    // the hero follows its slot.
                                                    actorToToggle.setStatus(64, enable);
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
                                                // Skipped during finishAll so fast-forwarded keys
                                                // queue no QteScreen events.
                                                if (!suspended) {
                                                    QteScreen.enqueue(amount, radiusX, radiusY, sourceX, sourceY, kind);
                                                }
                                                break;
                                            }
                                            case 74:
                                                // Unlike the others, this message goes through
                                                // dispatch rather than dispatchOrQueue.
                                                MessageDispatcher.dispatch(MessageDispatcher.obtain(3, new int[]{183, 1}, null, -1, -1));
                                                break;
                                            case 75: {
                                                byte targetX = reader.readByte();
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{145, targetX}, null, -1, -1));
                                                break;
                                            }
                                            case 76:
                                                GameContext.setHintIconsFlag(reader.readShort(), reader.readShort(), true);
                                                break;
                                            case 77:
                                                SoundManager.stop();
                                                break;
                                            case 78: {
                                                // All eight shorts are read so the reader moves past
                                                // the command.
                                                short sprite = reader.readShort();
                                                short spriteId = reader.readShort();
                                                short x = reader.readShort();
                                                short y = reader.readShort();
                                                short regionX = reader.readShort();
                                                short regionY = reader.readShort();
                                                short width = reader.readShort();
                                                short height = reader.readShort();
                                                break;
                                            }
                                            case 79:
                                                reader.skip(reader.position, 10); // no script effects in this version
                                                break;
                                            case 81: {
                                                byte type = reader.readByte();
                                                byte strength = reader.readByte();
                                                // The type byte times 100 is the vibration duration,
                                                // e.g. type 3 vibrates for 300; strength 1 also
                                                // starts a screen shake.
                                                Display.getDisplay(zGlobal.instance).vibrate(type * 100);
                                                if (strength == 1) {
                                                    EffectSpawner.startShake(100, 0, 5, 22);
                                                }
                                                break;
                                            }
                                            case 82:
                                                GameContext.showToast(20, -1);
                                                break;
                                            case 83:
                                                GameContext.showToast(200, -1);
                                                break;
                                            case 84:
                                                GameContext.showToast(204, id);
                                                break;
                                            case 85:
                                                reader.skip(reader.position, 14); // no emitters in this version
                                                break;
                                            case 86:
                                                GameContext.autoSave();
                                                break;
                                            case 87:
                                                GameContext.hero.resetCombat();
                                                break;
                                            case 88:
                                                reader.skip(reader.position, 5); // no script tile flags in this version
                                                break;
                                            case 89: {
                                                short level = reader.readShort();
                                                // The stored value is a target level, so the hero
                                                // rises by the difference, e.g. target 10 at level 7
                                                // calls levelUp(3).
                                                GameContext.hero.levelUp(level - GameContext.hero.getLevel());
                                                break;
                                            }
                                            case 90: {
                                                byte actorSlot = reader.readByte();
                                                byte forceSlot = reader.readByte();
                                                short spawnTime = reader.readShort();
                                                byte spawnMode = reader.readByte();
                                                MessageDispatcher.dispatchOrQueue(MessageDispatcher.obtain(3, new int[]{141, actorSlot, forceSlot, spawnTime, spawnMode}, null, -1, -1));
                                                break;
                                            }
                                            case 91:
                                                reader.skip(reader.position, 1); // no script chapter in this version
                                                break;
                                            case 92:
                                                GameContext.markStageDone(GameContext.getChapterId(), GameContext.getStageId());
                                                break;
                                            default: {
                                                // Codes not handled here are stepped over by their
                                                // size in commandTable; a code missing from the
                                                // table advances nothing.
                                                byte[] argSizes = (byte[]) commandTable.get(new Integer(code));
                                                if (argSizes != null) {
                                                    reader.skip(reader.position, argSizes[0]);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // Reaching the record's end means the fired key was the last
                                    // one; with bit 4 set the slot goes back to its record start
                                    // and stays active, otherwise it is marked finished with
                                    // position -1 and bit 1 cleared.
                                    if (reader.position >= slotStarts[slot] + slotSpans[slot]) {
                                        if ((slotStates[slot] & 4) != 0) {
                                            slotPositions[slot] = slotStarts[slot];
                                        } else {
                                            slotPositions[slot] = -1;
                                            slotStates[slot] &= ~1;
                                        }
                                    } else {
                                        // Otherwise the next key is peeked: its offset is saved,
                                        // and its time minus the fired key's time gives the glide
                                        // duration, e.g. keys at 1000 and 2500 give 1500.
                                        slotPositions[slot] = (short) reader.position;
                                        int duration = reader.readShort() * 100 - elapsed[slot];
                                        int targetX = 0;
                                        int targetY = 0;
                                        // This byte is the next key's command count, scanned only
                                        // for the move command.
                                        int paramCount = reader.read();
                                        switch (slotTypes[slot]) {
                                            case 1:
                                            case 2:
                                            case 3: {
                                                // the next key's move command gives the target the slot glides toward
                                                int wanted;
                                                // Type 3 looks for command 41, type 2 for 21 (set
                                                // tile) and type 1 for 11 (group move); the first
                                                // match supplies the target.
                                                if (3 == slotTypes[slot]) {
                                                    wanted = 41;
                                                } else if (2 == slotTypes[slot]) {
                                                    wanted = 21;
                                                } else {
                                                    wanted = 11;
                                                }
                                                int cmd = -1;
                                                for (int k = 0; k < paramCount; k++) {
                                                    if ((cmd = reader.read()) == wanted) {
                                                        // Targets are converted to fixed point so they can
                                                        // be compared with posX and posY, which are kept in
                                                        // fixed point.
                                                        targetX = GameEngine.intToFixed(reader.readShort());
                                                        targetY = GameEngine.intToFixed(reader.readShort());
                                                        break;
                                                    }
                                                    byte[] argSizes = (byte[]) commandTable.get(new Integer(cmd));
                                                    if (argSizes != null) {
                                                        reader.skip(reader.position, argSizes[0]);
                                                    }
                                                }
                                                int startX;
                                                int startY;
                                                if (1 == slotTypes[slot]) {
                                                    startX = GameContext.spriteGroup.posX;
                                                    startY = GameContext.spriteGroup.posY;
                                                } else {
                                                    // The actor is looked up twice, once per axis.
                                                    startX = zGlobal.getCachedObject(actorIds[slot]).posX;
                                                    startY = zGlobal.getCachedObject(actorIds[slot]).posY;
                                                }
                                                stepX[slot] = 0;
                                                stepY[slot] = 0;
                                                // Speeds stay zero when the next key has no move
                                                // command, and an axis whose target is not positive
                                                // also stays still.
                                                if (cmd == wanted) {
                                                    if (targetX > 0) {
                                                        // The speed is the distance over the duration, e.g.
                                                        // from 1000 to 4000 over 1500 gives 2 per clock
                                                        // unit.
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
                                            int x = GameContext.spriteGroup.posX + stepX[slot] * st;
                                            int y = GameContext.spriteGroup.posY + stepY[slot] * st;
                                            // The group's position is kept in fixed point, so the
                                            // new point is rounded back before moveTo.
                                            GameContext.spriteGroup.moveTo(GameEngine.fixedToIntRound(x), GameEngine.fixedToIntRound(y));
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            int st = time - elapsed[slot];
                                            SpriteActor actor = zGlobal.getCachedObject(actorIds[slot]);
                                            int x = actor.posX + stepX[slot] * st;
                                            int y = actor.posY + stepY[slot] * st;
                                            // The hero only follows a slot while it has status 64,
                                            // set or cleared by command 72.
                                            if (actor == GameContext.hero && !actor.hasStatus(64)) {
                                                break;
                                            }
                                            actor.setPosX(x);
                                            actor.setPosY(y);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Storing the clock makes the next frame move only by its own
                                    // time, so the glide adds up across frames.
                                    elapsed[slot] = time;
                                } else {
                                    elapsed[slot] = time;
                                }
                                // Resets the reader to offset 0 before the loop test; the next
                                // pass repositions it from slotPositions.
                                reader.skip(0, 0);
                            } while (slotPositions[slot] >= 0 && time > elapsed[slot]);
                        }
                    }
                }
            }
            // Stopping here resets every slot of the entry and sends message 138 once all slots
            // have gone inactive.
            if (isEntryDone(id)) {
                stopEntry(id);
            }
        }
    }

    /**
     * Sets bit 8 on every slot of every entry, so advance runs none of their keys until start arms
     * a slot again with a fresh state.
     */
    public final void setSkipFlags() {
        for (int id = count - 1; id >= 0; id--) {
            byte start = entryStarts[id];
            for (int i = entryLengths[id] - 1; i >= 0; i--) {
                int slot = start + i;
                if (slot < slotCount && slot >= 0) {
                    slotStates[slot] = (byte) (slotStates[slot] | 8);
                }
            }
        }
    }

    /**
     * Fast-forwards the current entry when command 71 asked for it, returning false and doing
     * nothing otherwise. It calls advance until the entry is done, with suspended set so command
     * 73 is held back, then clears both flags and returns true.
     */
    public final boolean finishAll() {
        if (!finishRequested) {
            return false;
        }
        this.suspended = true;
        // Each pass adds one more GameEngine.elapsedMillis to the slot clocks, so the loop ends
        // once the last keys fire and stopEntry sets current to -1.
        while (!this.isEntryDone(this.current)) {
            this.advance();
        }
        this.suspended = false;
        this.finishRequested = false;
        return true;
    }

    /**
     * current holds -1 when no entry is running and an entry index otherwise.
     */
    public final boolean isPlaying() {
        return this.current >= 0;
    }
}
