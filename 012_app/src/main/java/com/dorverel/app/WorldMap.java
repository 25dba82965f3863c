/*
 * Keeps a room map for the current stage, or for map 0 in the zoomed world view, and a saved list
 * of (stage, level) byte pairs in the record store "stageset". The constructor loads the stage
 * map, seeds the store if it is empty, then reads the saved pairs back. enter registers for input
 * and builds the shared arrow sprites. After that, handleEvent records held keys or switches
 * views, scrollMap moves the view using those keys, and paint draws. State that lives across
 * instances is static: mapZoomed, mapOpen, inGame, pressedKeys, the arrow sprites and their image.
 */
package com.dorverel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import engine.GameCanvas;
import engine.ItemSprite;
import engine.ScreenInfo;
import engine.Image;

import javax.microedition.rms.RecordStore;

public final class WorldMap extends GameObject
{
    /**
     * Parallel per-room arrays, all sized to roomCount by loadMap, so index i means the same room
     * in each; positions are map coordinates before offsetX/offsetY and the panel origin (225, 10)
     * are added.
     */
    private String[] roomNames = null;
    private short[] roomX = null;
    private short[] roomY = null;
    private short[] roomW = null;
    private short[] roomH = null;
    /**
     * roomIds are compared with currentStage, and each id is paired with the roomLevels entry at
     * the same index for isUnlocked.
     */
    private byte[] roomIds = null;
    private byte[] roomLevels = null;
    /**
     * Index of the room that is highlighted and centred in the stage view when the map file sets
     * hasFocus false.
     */
    public byte selected = 0;
    private byte roomCount = 0;
    private byte linkCount = 0;
    /**
     * One row per link holding x1, y1, x2, y2 in map coordinates, drawn as a single line by paint.
     */
    private short[][] links = null;
    /**
     * Scroll translation added to every room and link coordinate; set by centerOnRoom and stepped
     * by 8 in scrollMap.
     */
    private short offsetX = 0;
    private short offsetY = 0;
    public byte currentStage = 1;
    private short titleId = 0;
    private short hintId = 0;
    /**
     * Both are read from the map file; when hasFocus is true, focusIndex replaces selected as the
     * highlighted room.
     */
    private byte focusIndex = 0;
    private boolean hasFocus = false;
    /**
     * Flat list of pairs: stage at each even index and level at the next index, so {1,1} holds
     * only stage 1, level 1.
     */
    private byte[] unlocked = new byte[]{1, 1};
    /**
     * Created once by the first enter call and shared by every instance afterwards.
     */
    private static ItemSprite arrowTop = null;
    private static ItemSprite arrowBottom = null;
    private static ItemSprite arrowLeft = null;
    private static ItemSprite arrowRight = null;
    private static Image mapImage = null;
    /**
     * Counts 0 to 4 in drawHighlight to make the highlight border blink.
     */
    private byte blinkTick = 0;
    /**
     * Pixel shift of the scrolling hint text in the stage view.
     */
    private short scrollX = 0;
    /**
     * Holds TouchInputController's active state from before enter, so closing the map can put it
     * back.
     */
    private static boolean musicWasOn = false;
    public static boolean mapOpen = false;
    public static boolean inGame = false;
    /**
     * Key mask from the latest press event; scrollMap reads it, and enter and exit clear it.
     */
    private static int pressedKeys = 0;
    private static boolean mapZoomed = false;

    /**
     * loadMap must run first because paint and scrollMap index the room arrays. saveProgress(true)
     * writes the default pair only into an empty store, so the first run leaves a record that the
     * block below reads back.
     */
    public WorldMap()
    {
        setFlag(32, true);
        byte[] layerIds = new byte[]{2};
        super.layers = layerIds;
        loadMap(currentStage);
        saveProgress(true);

        // Restore the saved list of unlocked (stage, level) pairs
        try
        {
            RecordStore store = RecordStore.openRecordStore("stageset", true);

            // With any other record count, unlocked keeps the default set in its initializer.
            if (store.getNumRecords() == 1)
            {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream input = new ByteArrayInputStream(record);
                DataInputStream data = new DataInputStream(input);
                // The record holds a length byte, then that many bytes; the default {1,1} is
                // stored as 2, 1, 1.
                byte count = data.readByte();
                unlocked = new byte[count];

                for (int i = 0; i < count; ++i)
                {
                    unlocked[i] = data.readByte();
                }

                input.close();
                data.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets flag 16, which paint and exit check, and registers for input events. It saves the
     * controller state before forcing it active, and picks the screen that matches mapZoomed.
     */
    public final void enter()
    {
        setFlag(16, true);
        InputEvent.register(this);
        musicWasOn = TouchInputController.isActive();
        TouchInputController.setActive(true);
        TouchInputController.setBottomVisible(false);
        GameEngine.reset();

        if (mapZoomed)
        {
            GameEngine.setScreen(8, 2, true);
        }
        else
        {
            GameEngine.setScreen(7, 2, true);
        }

        inGame = true;
        mapOpen = true;
        pressedKeys = 0;
        scrollX = 0;

        // Later calls reuse the image and sprites because they are static.
        if (mapImage == null)
        {
            mapImage = ImageLoader.load(4);
            arrowTop = new ItemSprite(mapImage, 40, 50);
            arrowTop.setAnimation(6);
            arrowTop.setFrame(0);
            arrowBottom = new ItemSprite(mapImage, 40, 100);
            arrowBottom.setAnimation(7);
            arrowBottom.setFrame(0);
            arrowLeft = new ItemSprite(mapImage, 20, 75);
            arrowLeft.setAnimation(11);
            arrowLeft.setFrame(0);
            arrowRight = new ItemSprite(mapImage, 60, 75);
            arrowRight.setAnimation(10);
            arrowRight.setFrame(0);
        }
    }

    /**
     * Returns at once unless enter set flag 16, so a second call does nothing; otherwise it clears
     * the view state, unregisters input and switches screen.
     */
    public final void exit()
    {
        if (!testFlag(16))
        {
            return;
        }
        else
        {
            mapOpen = false;
            pressedKeys = 0;
            blinkTick = 0;
            scrollX = 0;
            inGame = false;
            setFlag(16, false);
            InputEvent.unregister(this);
            GameEngine.setScreen(11, 12, true);
            return;
        }
    }

    /**
     * Draws a translucent cover and the header texts, then two separator lines. It then clips to
     * the panel right of x = 225 between those lines, draws links and rooms, restores the full
     * clip and draws the arrows that show more map lies off screen.
     */
    protected final void paint()
    {
        if (!testFlag(16))
        {
            return;
        }

        GameCanvas.setAlphaColor(-1358954496);
        GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());

        if (mapZoomed)
        {
            GameEngine.hud.setPalette(3);
            // The zoomed view uses fixed literal texts; the stage view below uses the string
            // table.
            GameEngine.hud.drawString(GameCanvas.graphics, "\u6e38\u620f\u4e16\u754c\u5730\u56fe", GameCanvas.getWidth() >> 1, 6, 17);
            GameEngine.hud.setPalette(3);
            GameEngine.hud.drawString(GameCanvas.graphics, "\u70b9\u51fb\u5de6\u4e0a\u89d2\u5173\u95ed\u4e16\u754c\u5730\u56fe", GameCanvas.getWidth() >> 1, GameCanvas.getHeight() - 2, 33);
        }
        else
        {
            // titleId and hintId come from the map file; the hint's x position moves left by
            // scrollX.
            GameEngine.hud.drawString(GameCanvas.graphics, StringTable.get(titleId), GameCanvas.getWidth() >> 1, 6, 17);
            GameEngine.hud.drawString(GameCanvas.graphics, StringTable.get(hintId), GameCanvas.getWidth() - 10 - scrollX, GameCanvas.getHeight() - ScreenInfo.getLineHeight() - 8, 36);

            // The hint moves 2 pixels per frame and wraps once past line width plus screen width;
            // with width 240 and line width 100, scrollX resets after exceeding 340.
            if (scrollX > ScreenInfo.getLineWidth() + GameCanvas.getWidth())
            {
                scrollX = 0;
            }
            else
            {
                scrollX += 2;
            }

            GameEngine.hud.setPalette(3);
            GameEngine.hud.drawString(GameCanvas.graphics, "\u70b9\u51fb\u5de6\u4e0a\u89d2\u6253\u5f00\u4e16\u754c\u5730\u56fe", GameCanvas.getWidth() >> 1, GameCanvas.getHeight() - 2, 33);
        }

        GameCanvas.setColor(-1);
        int topLine = ScreenInfo.getLineHeight() + 12;
        int bottomLine = GameCanvas.getHeight() - ScreenInfo.getLineHeight() - 8;
        // topLine ends at line height + 22, while clipTop is line height + 25, so drawing starts 3
        // pixels below the upper line.
        topLine += 10;
        GameCanvas.drawLine(0, topLine, GameCanvas.getWidth(), topLine);
        GameCanvas.drawLine(0, bottomLine, GameCanvas.getWidth(), bottomLine);
        int clipWidth = GameCanvas.getWidth() - 225;
        byte panelTop = 10;
        int clipTop = ScreenInfo.getLineHeight() + 15 + panelTop;
        int clipHeight = bottomLine - clipTop;
        GameCanvas.setClip(225, clipTop, clipWidth, clipHeight);
        int i;

        for (i = 0; i < linkCount; ++i)
        {
            GameCanvas.setColor(-1);
            GameCanvas.drawLine(links[i][0] + offsetX + 225, links[i][1] + offsetY + panelTop, links[i][2] + offsetX + 225, links[i][3] + offsetY + panelTop);
        }

        // Zoomed, the room whose id equals currentStage is highlighted and the others are coloured
        // by isUnlocked. In the stage view, the focused or selected room is highlighted and the
        // others are coloured by done or unlocked state.
        for (i = 0; i < roomCount; ++i)
        {
            if (roomIds[i] == currentStage && mapZoomed)
            {
                drawHighlight(i, 225, panelTop);
            }
            else if (mapZoomed)
            {
                if (isUnlocked(roomIds[i], roomLevels[i]))
                {
                    GameEngine.hud.setPalette(2);
                }
                else
                {
                    GameEngine.hud.setPalette(14);
                }

                GameEngine.hud.drawString(GameCanvas.graphics, roomNames[i], roomX[i] + offsetX + 3 + 225, roomY[i] + offsetY + 3 + panelTop, 20);
                GameCanvas.setColor(-1);
                GameCanvas.graphics.drawRoundRect(roomX[i] + offsetX + 225, roomY[i] + offsetY + panelTop, roomW[i], roomH[i], 5, 5);
            }
            else if ((i != focusIndex || !hasFocus) && (i != selected || hasFocus))
            {
                if (GameEngine.isDone(currentStage, i))
                {
                    // While GameEngine is flashing, no palette is set here, so the room keeps the
                    // palette from earlier drawing.
                    if (!GameEngine.isFlashing())
                    {
                        GameEngine.hud.setPalette(1);
                    }
                }
                else if (isUnlocked(roomIds[i], roomLevels[i]))
                {
                    GameEngine.hud.setPalette(2);
                }
                else
                {
                    GameEngine.hud.setPalette(14);
                }

                GameEngine.hud.drawString(GameCanvas.graphics, roomNames[i], roomX[i] + offsetX + 3 + 225, roomY[i] + offsetY + 3 + panelTop, 20);
                GameCanvas.setColor(-1);
                GameCanvas.graphics.drawRoundRect(roomX[i] + offsetX + 225, roomY[i] + offsetY + panelTop, roomW[i], roomH[i], 5, 5);
            }
            else
            {
                drawHighlight(i, 225, panelTop);
            }
        }

        // The clip is widened again so the arrows can be drawn outside the panel.
        GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        boolean showRight = false;
        boolean showTop = false;
        boolean showLeft = false;
        boolean showBottom = false;
        // i is reused as the right edge, the screen width minus 225.
        i = GameCanvas.getWidth() - 225;

        // The else-if chain records only one edge per room. A room that is both below and to the
        // right sets just showBottom.
        for (int room = 0; room < roomCount; ++room)
        {
            if (roomY[room] + roomH[room] + offsetY > GameCanvas.getHeight() - 40)
            {
                showBottom = true;
            }
            else if (roomY[room] + offsetY < 50)
            {
                showTop = true;
            }
            else if (roomX[room] + roomW[room] + offsetX > i)
            {
                showRight = true;
            }
            else if (roomX[room] + offsetX < 10)
            {
                showLeft = true;
            }
        }

        // Each arrow advances its animation only on frames when it is shown.
        if (showTop)
        {
            arrowTop.update();
            arrowTop.paint();
        }

        if (showBottom)
        {
            arrowBottom.update();
            arrowBottom.paint();
        }

        if (showLeft)
        {
            arrowLeft.update();
            arrowLeft.paint();
        }

        if (showRight)
        {
            arrowRight.update();
            arrowRight.paint();
        }
    }

    /**
     * Draws the room name in palette 3 at the fixed panel origin (225, 10). The border is white
     * while blinkTick is 0 to 2, then 10494192 for 3 and 4, which gives a 5-call cycle of 3 white
     * frames and 2 coloured frames.
     */
    private void drawHighlight(int roomIndex, int panelX, int panelY)
    {
        GameEngine.hud.setPalette(3);
        GameEngine.hud.drawString(GameCanvas.graphics, roomNames[roomIndex], roomX[roomIndex] + offsetX + 3 + 225, roomY[roomIndex] + offsetY + 3 + 10, 20);

        if (blinkTick > 2)
        {
            GameCanvas.setColor(10494192);
        }
        else
        {
            GameCanvas.setColor(-1);
        }

        ++blinkTick;

        if (blinkTick > 4)
        {
            blinkTick = 0;
        }

        GameCanvas.graphics.drawRoundRect(roomX[roomIndex] + offsetX + 225, roomY[roomIndex] + offsetY + 10, roomW[roomIndex], roomH[roomIndex], 5, 5);
    }

    /**
     * Reads "/damap_<id>.bin" in this order: a room-count byte; for each room a UTF name, shorts
     * x, y, w, h, and bytes id and level; a link-count byte with four shorts per link; then a
     * boolean hasFocus, a byte focusIndex and two shorts, titleId and hintId.
     */
    public final void loadMap(int mapId)
    {
        String path = "/damap_" + mapId + ".bin";
        // The absolute path is looked up from the root of the classpath through String's class.
        DataInputStream input = new DataInputStream((new String()).getClass().getResourceAsStream(path));

        try
        {
            // Counts are signed bytes, so a file can describe at most 127 rooms or links.
            roomCount = input.readByte();
            roomNames = new String[roomCount];
            roomX = new short[roomCount];
            roomY = new short[roomCount];
            roomW = new short[roomCount];
            roomH = new short[roomCount];
            roomIds = new byte[roomCount];
            roomLevels = new byte[roomCount];

            int room;

            for (room = 0; room < roomCount; ++room)
            {
                roomNames[room] = input.readUTF();
                roomX[room] = (short) input.readShort();
                roomY[room] = input.readShort();
                roomW[room] = (short) input.readShort();
                roomH[room] = input.readShort();
                roomIds[room] = input.readByte();
                roomLevels[room] = input.readByte();
            }

            linkCount = input.readByte();
            links = new short[linkCount][4];

            int coord;

            for (byte link = 0; link < linkCount; ++link)
            {
                for (coord = 0; coord < 4; ++coord)
                {
                    links[link][coord] = input.readShort();
                }

                if (links[link][0] != links[link][2])
                {
                    links[link][0] = (short) links[link][0];
                    links[link][2] = (short) links[link][2];
                }
            }

            hasFocus = input.readBoolean();
            focusIndex = input.readByte();
            titleId = input.readShort();
            hintId = input.readShort();
            input.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Zoomed, it places the first room whose id equals currentStage at (width/2 − 35, height/2 −
     * 10) relative to the panel. With a 640×360 screen and that room at (100, 40), offsetX is 185
     * and offsetY is 130. In the stage view it centres selected, or resets the offsets to 0 when
     * hasFocus is set.
     */
    public final void centerOnRoom()
    {
        if (mapZoomed)
        {
            int centerX = (GameCanvas.getWidth() >> 1) - 35;
            int centerY = (GameCanvas.getHeight() >> 1) - 10;
            byte stage = currentStage;
            byte[] ids = roomIds;
            int found = -1;
            int length = ids.length;

            for (int i = 0; i < length; ++i)
            {
                if (ids[i] == stage)
                {
                    found = i;
                    break;
                }
            }

            int newX = centerX - roomX[found];
            centerY = centerY - roomY[found];
            offsetX = (short) newX;
            offsetY = (short) centerY;
        }
        else
        {
            int newX;

            if (!hasFocus)
            {
                newX = (GameCanvas.getWidth() >> 1) - 35;
                int newY = (GameCanvas.getHeight() >> 1) - 10;
                newX -= roomX[selected];
                newY -= roomY[selected];
                offsetX = (short) newX;
                offsetY = (short) newY;
            }
            else
            {
                offsetX = 0;
                offsetY = 0;
            }
        }
    }

    /**
     * Only type 2 events with params[0] == 1 act on the key mask in params[1]; other type 2 events
     * clear mapOpen. Every event returns true.
     */
    public final boolean handleEvent(InputEvent event)
    {
        int[] params = event.getParams();

        switch (event.getType())
        {
            case 2:
            {
                int keys = params[1];

                if (params[0] == 1)
                {
                    // From the zoomed view this key returns to the stage map; otherwise it
                    // restores the saved controller state and leaves the map.
                    if ((keys & 524288) != 0)
                    {
                        if (mapZoomed)
                        {
                            mapZoomed = false;
                            GameEngine.setScreen(7, 2, true);
                            loadMap(currentStage);
                            centerOnRoom();
                        }
                        else
                        {
                            TouchInputController.setActive(musicWasOn);
                            TouchInputController.setBottomVisible(true);
                            exit();
                        }

                        mapOpen = false;
                    }
                    else if ((keys & 262144) != 0)
                    {
                        if (mapZoomed)
                        {
                            GameEngine.setScreen(7, 2, true);
                            mapZoomed = false;
                            loadMap(currentStage);
                            centerOnRoom();
                        }
                        else
                        {
                            GameEngine.setScreen(8, 2, true);
                            loadMap(0);
                            // mapZoomed is set before centerOnRoom so the zoomed centring branch
                            // runs.
                            mapZoomed = true;
                            centerOnRoom();
                        }

                        mapOpen = false;
                    }
                    else
                    {
                        // Other keys are kept for scrollMap, and mapOpen stays true while they are
                        // held.
                        pressedKeys = keys;
                        mapOpen = true;
                    }
                }
                else
                {
                    mapOpen = false;
                }
            }
        }

        return true;
    }

    /**
     * Recomputes the same edge flags that paint uses, then moves at most one direction by 8 pixels
     * per call, and only if rooms lie beyond that edge. Up takes priority, then down, left and
     * right.
     */
    public final void scrollMap()
    {
        boolean moreRight = false;
        boolean moreTop = false;
        boolean moreLeft = false;
        boolean moreBottom = false;
        int rightEdge = GameCanvas.getWidth() - 225;

        for (int room = 0; room < roomCount; ++room)
        {
            if (roomY[room] + roomH[room] + offsetY > GameCanvas.getHeight() - 40)
            {
                moreBottom = true;
            }
            else if (roomY[room] + offsetY < 50)
            {
                moreTop = true;
            }
            else if (roomX[room] + roomW[room] + offsetX > rightEdge)
            {
                moreRight = true;
            }
            else if (roomX[room] + offsetX < 10)
            {
                moreLeft = true;
            }
        }

        // Up, down, left and right key masks
        if ((pressedKeys & 258) != 0)
        {
            // Up raises offsetY so that hidden rooms above come into view. A room at y 20 with
            // offsetY 0 stays above 50 until four calls bring offsetY to 32.
            if (moreTop)
            {
                offsetY += 8;
            }
        }
        else if ((pressedKeys & 16388) != 0)
        {
            if (moreBottom)
            {
                offsetY -= 8;
            }
        }
        else if ((pressedKeys & 1032) != 0)
        {
            if (moreLeft)
            {
                offsetX += 8;
            }
        }
        else if ((pressedKeys & 4112) != 0 && moreRight)
        {
            offsetX -= 8;
        }
    }

    /**
     * Scans the pairs; a pair already present is never added twice. Otherwise it copies into an
     * array two bytes longer and appends the pair. For example, unlock(2, 3) on {1,1} gives
     * {1,1,2,3}, saved as 4, 1, 1, 2, 3.
     */
    public final void unlock(int stage, int level)
    {
        boolean found = false;
        int length = unlocked.length;

        for (int i = 0; i < length; i += 2)
        {
            if (unlocked[i] == stage && unlocked[i + 1] == level)
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            byte[] grown = new byte[length + 2];

            int i;

            for (i = 0; i < length; ++i)
            {
                grown[i] = unlocked[i];
            }

            grown[length] = (byte) stage;
            grown[length + 1] = (byte) level;
            unlocked = grown;
            saveProgress(false);
        }
    }

    /**
     * Returns true only when some pair matches both stage and level.
     */
    private boolean isUnlocked(int stage, int level)
    {
        int length = unlocked.length;
        boolean found = false;

        for (int i = 0; i < length; i += 2)
        {
            if (unlocked[i] == stage && unlocked[i + 1] == level)
            {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Replaces the list with the single pair {1,1} and writes it, adding a record if the store is
     * empty or overwriting record 1.
     */
    public final void resetSave()
    {
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;

        try
        {
            store = RecordStore.openRecordStore("stageset", true);
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            unlocked = new byte[2];
            output.writeByte(unlocked.length);

            int i;

            for (i = 0; i < unlocked.length; ++i)
            {
                // Sets each byte to 1 as it writes it, so the stored record is 2, 1, 1.
                unlocked[i] = 1;
                output.writeByte(unlocked[i]);
            }

            byte[] record = bytes.toByteArray();

            if (store.getNumRecords() <= 0)
            {
                store.addRecord(record, 0, record.length);
            }
            else
            {
                store.setRecord(1, record, 0, record.length);
            }

            output.close();
            bytes.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With onlyIfEmpty true, it writes only into a store with no records, which is how the
     * constructor seeds the default. With false, it always writes, adding a record or overwriting
     * record 1. Exceptions are printed and the in-memory list is left as it is.
     */
    private void saveProgress(boolean onlyIfEmpty)
    {
        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;

        try
        {
            store = RecordStore.openRecordStore("stageset", true);
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            int i;
            byte[] record;

            if (onlyIfEmpty)
            {
                if (store.getNumRecords() == 0)
                {
                    output.writeByte(unlocked.length);

                    for (i = 0; i < unlocked.length; ++i)
                    {
                        output.writeByte(unlocked[i]);
                    }

                    record = bytes.toByteArray();
                    store.addRecord(record, 0, record.length);
                }
            }
            else
            {
                output.writeByte(unlocked.length);

                for (i = 0; i < unlocked.length; ++i)
                {
                    output.writeByte(unlocked[i]);
                }

                record = bytes.toByteArray();

                if (store.getNumRecords() <= 0)
                {
                    store.addRecord(record, 0, record.length);
                }
                else
                {
                    store.setRecord(1, record, 0, record.length);
                }
            }

            output.close();
            bytes.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
