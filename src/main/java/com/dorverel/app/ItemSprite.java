/*
 * Dropped items live in the world as pooled sprites, and this class also answers lookups on the
 * item data behind them. obtain takes an instance from a static pool, copies its attribute row
 * from the item table and registers it with MessageDispatcher. onRender then moves it through move
 * flags 1, 0 (a vertical bounce), 2 (waiting for pickup under a countdown) and 3 (flying to the
 * hero), and release puts it back in the pool. Static helpers lazily load the item, random and
 * attribute tables for slot, category, price, use and label lookups. A per-item known-state map is
 * saved to and restored from a record store as 3-byte entries and drives an achievement
 * percentage.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader;
import app.game.DataReader2;
import app.game.GameEngine;
import app.game.RecordStore2;
import app.game.Sprite;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemSprite extends SpriteActor {
    /**
     * Key into the item table, set by obtain and used for pickup.
     */
    private int itemId = 0;
    /**
     * Used as a gold amount on pickup: when positive, the hero gets that much gold instead of the
     * item. Set only through setSlot, and release zeroes it.
     */
    private int slot;
    /**
     * Copy of the item's table row, reused across obtain calls. It is allocated only while null,
     * so its length comes from the first row copied into it.
     */
    private int[] attributes;

    /**
     * Overlay sprite, created once per instance with definition 120 and painted by draw while
     * selected.
     */
    private Sprite sprite;
    private boolean selected = false;

    /**
     * Countdown in milliseconds, started at 60000 by obtain and on pickup; reaching zero releases
     * the item.
     */
    private long timeLeft;
    /**
     * Becomes true once at least 1000 ms have been counted down; state 2 tests pickup only while
     * it is true.
     */
    private boolean triggered;

    /**
     * Number of item ids whose known state is non-zero, as rebuilt by loadCounts and raised by
     * markKnown.
     */
    public static int knownCount = 0;
    /**
     * Stack of idle instances: obtain pops from index poolCount - 1, and release pushes at
     * poolCount while it is under 10.
     */
    private static ItemSprite[] pool;
    private static int poolCount = 0;

    static {
        new Vector(10, 1);
    }

    /**
     * Only the first call fills the pool. Every slot gets a new instance, but poolCount is set to
     * 9, so the first obtain hands out pool[8]. release writes into pool directly, so this must
     * run before any item is released.
     */
    public static void initPool()
    {
        if (pool == null)
        {
            pool = new ItemSprite[10];
            int n = pool.length - 1;
            for (int i = n; i >= 0; i--) {
                pool[i] = new ItemSprite();
            }
            poolCount = n;
        }
    }

    /**
     * position holds tile x and y in its first two entries. itemId must have a row in the item
     * table, or attrs.length below throws.
     */
    public static ItemSprite obtain(int itemId, int[] position, boolean bind, int extraAmount)
    {
        ItemSprite item = null;

        if (poolCount > 0) {
            item = pool[poolCount - 1];
            pool[poolCount - 1] = null;
            poolCount--;
        } else {
            item = new ItemSprite();
        }

        item.setTile(position[0], position[1]);

        int[] attrs = getAttributes(itemId);
        int attrLen = attrs.length;

        // The copy below throws if a reused array is shorter than the new row, so every row must
        // fit the length the array was first given.
        if (item.attributes == null) {
            item.attributes = new int[attrLen];
        }

        System.arraycopy(attrs, 0, item.attributes, 0, attrs.length);
        item.itemId = itemId;

        // Create sprite if null
        if (item.sprite == null) {
            item.sprite = Sprite.create();
            item.sprite.setDefinition(SpriteCache.getSprite(120));
            item.sprite.setAnimation(0, -1);
        }

        // Row entries 1 and 2 choose the drawable and its starting frame.
        int spriteId = item.attributes[1];
        int frameIdx = item.attributes[2];

        item.setDrawable(SpriteCache.getSprite(spriteId));
        item.setFrameIndex(frameIdx, -1);
        // Flag 1 only passes through to the superclass here; the first onRender frame in state 1
        // then switches to flag 0, which starts the bounce.
        item.setMoveFlag(1);

        StringBuffer sb = new StringBuffer();
        sb.append("Item : ");
        sb.append(item.attributes.length);
        sb.append(" , anim : ");
        sb.append(item.frameIndex);

        item.selected = true;
        item.timeLeft = 60000L;

        byte[] evtData = new byte[1];
        evtData[0] = 5;
        item.data = evtData;

        // reset unregisters the instance, so each obtain must pair with a later release.
        MessageDispatcher.register(item);

        return item;
    }

    private static Hashtable itemTable;
    private static Hashtable randomTable;
    private static Hashtable knownStates;
    private static boolean tablesLoaded;

    /**
     * Table loading happens once, guarded by tablesLoaded. knownStates is seeded with state 0 for
     * every item key only while it is null, so a map already restored by loadCounts is not
     * overwritten.
     */
    private static void loadTables()
    {
        if (!tablesLoaded)
        {
            itemTable = ConfigParser.loadTable("/item.ini", 0, 0, "ITEM", "UTF-8");
            randomTable = ConfigParser.loadTable("/rnd.ini", 0, 4, "RND", "UTF-8");
            tablesLoaded = true;
        }

        Enumeration keys = itemTable.keys();
        if (knownStates == null)
        {
            knownStates = new Hashtable();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                knownStates.put(key, new Integer(0));
            }
        }
    }

    /**
     * Loads the tables on first use and returns null for an id with no row.
     */
    public static int[] getAttributes(int itemId)
    {
        if (!tablesLoaded) {
            loadTables();
        }
        int[] attrs = (int[]) itemTable.get(new Integer(itemId));
        return attrs;
    }

    /**
     * Writes one entry per map key, in Hashtable enumeration order: a 2-byte key followed by a
     * 1-byte state. The buffer is sized to exactly size * 3 bytes. Keys are narrowed to short and
     * states to a byte, which holds the states 0, 1 and 2.
     */
    public static void saveCounts()
    {
        if (knownStates == null) {
            return;
        }

        int size = knownStates.size();
        int byteLen = size * 3;
        byte[] buffer = new byte[byteLen];
        DataReader2 reader = new DataReader2(buffer);

        Enumeration keys = knownStates.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            short keyVal = key.shortValue();
            int val = ((Integer) knownStates.get(key)).intValue();
            reader.writeShort(keyVal);
            reader.writeByte(val);
        }

        String storeName = "GZ2-HANDBOOK";
        byte[] saved = reader.buffer;
        RecordStore2.writeRecord(storeName, saved);
    }

    /**
     * Rebuilds knownCount from the stored record. For example, a 12-byte record gives 4 entries,
     * and trailing bytes beyond a multiple of 3 are ignored. Restored entries are merged into any
     * existing map. With no record, loadTables seeds every item at 0, but only if the map is still
     * null.
     */
    public static void loadCounts()
    {
        knownCount = 0;
        String storeName = "GZ2-HANDBOOK";
        byte[] data = RecordStore2.readRecord(storeName);

        if (data != null) {
            if (knownStates == null) {
                knownStates = new Hashtable();
            }

            DataReader2 reader = new DataReader2(data);
            int count = data.length / 3;

            for (int i = 0; i < count; i++) {
                short key = reader.readShort();
                int val = reader.readByte();
                knownStates.put(new Integer(key), new Integer(val));
                if (val != 0) {
                    knownCount++;
                }
            }
        } else {
            loadTables();
        }
    }

    /**
     * knownCount is left unchanged. Until loadCounts or loadTables recreates the map, markKnown
     * and markFailed do nothing and getCountPairs returns null.
     */
    public static void clearCounts()
    {
        String storeName = "GZ2-HANDBOOK";
        RecordStore2.deleteRecord(storeName);
        if (knownStates != null) {
            knownStates = null;
        }
    }

    /**
     * Each pair is placed at the row given by its item's attribute 17, not by enumeration order.
     * Those values must therefore be distinct and lie in 0 to size - 1, or rows are overwritten or
     * the index throws.
     */
    public static int[][] getCountPairs()
    {
        if (knownStates == null) {
            return null;
        }

        int[][] result = new int[knownStates.size()][2];

        Enumeration keys = knownStates.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            short keyVal = key.shortValue();
            int count = ((Integer) knownStates.get(key)).intValue();
            int[] attrs = getAttributes(keyVal);
            int idx = attrs[17];
            result[idx][0] = keyVal;
            result[idx][1] = count;
        }

        return result;
    }

    /**
     * Only a 0 to 1 change counts, so states 1 and 2 are left as they are. The id must be a key in
     * the map, since its stored value is unboxed. The percentage uses integer division: 3 known
     * out of 40 gives 300 / 40 = 7.
     */
    public static void markKnown(int itemId)
    {
        if (knownStates == null) {
            return;
        }

        Integer key = new Integer(itemId);
        int val = ((Integer) knownStates.get(key)).intValue();

        if (val == 0) {
            knownStates.put(key, new Integer(1));
            knownCount++;

            int total = knownStates.size();
            MainCharacter.setAchievementProgress(0, knownCount * 100 / total);
        }
    }

    /**
     * Sets state 2 whatever the prior state was and leaves knownCount unchanged, although
     * loadCounts later counts state 2 as non-zero.
     */
    public static void markFailed(int itemId, int type)
    {
        if (knownStates != null) {
            Integer key = new Integer(itemId);
            knownStates.put(key, new Integer(2));
        }
    }

    private static Hashtable itemAttrTable;

    /**
     * Loads the attribute table on the first call and returns null for ids that have no entry.
     */
    public static String[] getItemAttrs(int itemId)
    {
        if (itemAttrTable == null && itemAttrTable == null) {
            itemAttrTable = ConfigParser.loadTable("/itemattr.ini", 0, 3, "ITEMATTR", "UTF-8");
        }
        return (String[]) itemAttrTable.get(new Integer(itemId));
    }

    /**
     * The six ints are a bind flag of 0, the id, the amount and three zeros. Attribute 16 keys the
     * attribute table. The text is its first line, with "|" and extra appended when extra is
     * given, so "A" and "B" give "A|B". With no line and no extra, the single string stays null.
     */
    public static DataReader createItemIcon(int itemId, int amount, String extra)
    {
        DataReader reader = DataReader.create();

        int bindFlag = 0;
        int[] data = new int[6];
        data[0] = bindFlag;
        data[1] = itemId;
        data[2] = amount;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;

        reader.setIntValues(data);

        int[] attrs = getAttributes(itemId);
        int categoryIdx = attrs[16];
        String[] lines = getItemAttrs(categoryIdx);

        String[] result = new String[1];
        if (lines != null)
        {
            result[0] = lines[0];
            if (extra != null) {
                result[0] = result[0] + "|" + extra;
            }
        }
        else
        {
            if (extra != null) {
                result[0] = extra;
            }
        }

        reader.setStringValues(result);

        return reader;
    }

    /**
     * Maps type code attribute 0 to a slot: 10 to 0, 13 to 1, 11 to 2, 12 to 3 and 0 to 4. Other
     * codes and unknown ids give -1.
     */
    public static int getSlotType(int itemId)
    {
        int[] attrs = getAttributes(itemId);
        if (attrs == null) {
            return -1;
        }

        int slot = -1;
        int attr = attrs[0];

        switch (attr)
        {
            case 0:
                slot = 4;
                break;
            case 10:
                slot = 0;
                break;
            case 11:
                slot = 2;
                break;
            case 12:
                slot = 3;
                break;
            case 13:
                slot = 1;
                break;
        }

        return slot;
    }

    /**
     * Type codes 0 and 10 to 13 all collapse to category 0, codes 1 to 4 keep their value, and any
     * other code gives 0. The id must exist, since attrs is read without a null check.
     */
    public static int getCategory(int itemId)
    {
        int[] attrs = getAttributes(itemId);
        int cat = 0;
        int attr = attrs[0];

        switch (attr)
        {
            case 0:
            case 10:
            case 11:
            case 12:
            case 13:
                cat = 0;
                break;
            case 1:
                cat = 1;
                break;
            case 2:
                cat = 2;
                break;
            case 3:
                cat = 3;
                break;
            case 4:
                cat = 4;
                break;
        }

        return cat;
    }

    /**
     * randomTable is filled only by loadTables, so this needs the tables loaded first. The entry's
     * first four ints are passed as maxLen, budget, min and max, and its string 4 supplies the
     * characters. Returns null when no entry exists.
     */
    public static String describeItem(int itemId)
    {
        String result = null;

        DataReader reader = (DataReader) randomTable.get(new Integer(itemId));
        if (reader != null) {
            int[] attrs = reader.getData();
            String str = reader.getString(4);
            result = formatAttr(str, attrs[0], attrs[1], attrs[2], attrs[3]);
        }

        return result;
    }

    // Picks random characters of attrStr, each with a random amount in [min, max),
    // until maxLen entries are made or the budget is spent; entries look like "<char><amount>|".
    private static String formatAttr(String attrStr, int maxLen, int budget, int min, int max)
    {
        StringBuffer sb = new StringBuffer();

        // The number of picks is the smaller of the string length and maxLen.
        int len = attrStr.length();
        int count = len;
        if (len > maxLen) {
            count = maxLen;
        }

        while (count > 0 && budget > 0)
        {
            char ch = attrStr.charAt(GameEngine.randomRange(0, len));
            int amount = GameEngine.randomRange(min, max);

            // Each amount is clamped to what is left of the budget. With budget 5 and draws 3 then
            // 4, the output is "a3|b2|", and the budget of 0 ends the loop.
            if (amount > budget) {
                amount = budget;
            }

            budget -= amount;

            // A draw of zero or less still uses up a pick but adds no entry.
            if (amount > 0) {
                sb.append(ch);
                sb.append(amount);
                sb.append('|');
            }

            count--;
        }

        return sb.toString();
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Reports every dispatched message as not handled.
     */
    public boolean accept(MessageDispatcher event) {
        return false;
    }

    /**
     * Flag 0 starts the bounce at -60 and falls through to raise the tile z to 1, which flag 3
     * also does. Flag 2 turns on the overlay and drops z to 0. Every flag is then handed to the
     * superclass.
     */
    public void setMoveFlag(int flag)
    {
        switch (flag)
        {
            case 0:
                dirX = -60;
                // fall through
            case 3:
                setTileZ(1);
                break;
            case 2:
                selected = true;
                setTileZ(0);
                break;
        }

        super.setMoveFlag(flag);
    }

    public void onRender()
    {
        commitRender();

        // state serves as the horizontal step in states 0 and 3, and dirX as the vertical step.
        switch (moveFlag)
        {
            case 0:
                int baseX = getTileX();
                int baseY = getTileY();
                // Truncating halving gives upward steps of -30, -15, -7, -3 and -1 for a total of
                // -56. At 0 the step becomes 30, then 15, 7, 3 and 1 for +56, so the item lands at
                // its starting height before switching to state 2.
                if (dirX < 0)
                {
                    dirX /= 2;
                    if (dirX == 0) {
                        dirX = 30;
                        setTileZ(0);
                    }
                }
                else
                {
                    dirX /= 2;
                    if (dirX == 0) {
                        setMoveFlag(2);
                    }
                }
                int bx = baseX + state;
                int by = baseY + dirX;
                // Keeps the item at least 2 from each edge of the range given by the camera
                // extents.
                if (bx < 2) {
                    bx = 2;
                } else if (bx > GameContext.getCameraX() - 2) {
                    bx = GameContext.getCameraX() - 2;
                }
                if (by < 2) {
                    by = 2;
                } else if (by > GameContext.getCameraY() - 2) {
                    by = GameContext.getCameraY() - 2;
                }
                setTile(bx, by);
                break;

            case 1:
                setMoveFlag(0);
                break;

            case 2:
                // Pickup is tested only after the first second of the countdown. A positive slot
                // is paid out as gold. Otherwise only a space check result of 1 adds the item, and
                // any other result leaves it on the ground with a hint line.
                if (triggered)
                {
                    int[] bounds = GameContext.hero.getHitBox();
                    int tileSize = GameContext.getTileSize();

                    int myX = getTileX();
                    int myY = getTileY();

                    boolean collide = GameEngine.intersectsRect(bounds[0], bounds[1], bounds[2], bounds[3], myX, myY, tileSize, tileSize);

                    if (collide)
                    {
                        boolean picked = false;
                        if (slot > 0)
                        {
                            GameContext.hero.addGold(slot);
                            picked = true;
                        }
                        else
                        {
                            int itemId = this.itemId;
                            int check = ItemStorage.checkSpace(itemId, 1);

                            switch (check)
                            {
                                case 1:
                                {
                                    int itemId2 = this.itemId;
                                    int qty = 1;
                                    DataReader item = createItemIcon(itemId2, qty, null);

                                    if (ItemStorage.addItemWithMessage(item))
                                    {
                                        TaskManager.onItemChange(this.itemId, 1, 3);
                                        picked = true;
                                    }
                                    break;
                                }
                            }
                        }

                        if (picked)
                        {
                            // After pickup the item flies to the hero with a fresh 60000 ms timer.
                            // triggered is cleared so the timer can count again.
                            setMoveFlag(3);
                            timeLeft = 60000L;
                            triggered = false;
                        }
                        else
                        {
                            GameContext.addHintLine("", 3);
                        }
                    }
                }
                // Runs every frame in state 2, so an item nobody collects is released once its 60
                // seconds run out.
                updateTimer();
                break;

            case 3:
            {
                int heroX = GameContext.hero.getTileX();
                int heroY = GameContext.hero.getTileY();
                int myX2 = getTileX();
                int myY2 = getTileY();

                int dx = heroX - myX2;
                // Aims 20 above the hero's tile.
                int dy = heroY - 20 - myY2;
                int distSq = dx * dx + dy * dy;
                // The lookup result is used as the distance, and each step is scaled to 12 along
                // it. For dx 30 and dy 40, if the lookup gives 50, the step is (7, 9).
                int dist = GameEngine.lookupScaled(distSq);

                if (dist > 0) {
                    state = dx * 12 / dist;
                    dirX = dy * 12 / dist;
                } else {
                    timeLeft = 0L;
                    triggered = false;
                    release();
                    return;
                }

                int absDx = GameEngine.absValue(dx);
                int absDy = GameEngine.absValue(dy);

                // Arrival means being within 8 on both axes, which releases the item. A
                // non-positive distance releases it at once.
                if (absDx > 8 || absDy > 8)
                {
                    setTile(myX2 + state, myY2 + dirX);
                    updateTimer();
                }
                else
                {
                    timeLeft = 0L;
                    triggered = false;
                    release();
                }
                break;
            }
        }
    }

    /**
     * The countdown stops entirely while music plays and stops counting while either menu is
     * showing.
     */
    private void updateTimer()
    {
        if (GameContext.musicPlayer.isPlaying()) {
            return;
        }

        if (timeLeft > 0L)
        {
            if (!MainMenuScreen.showing && !GameMenu.showing)
            {
                timeLeft -= (long) GameEngine.elapsedMillis;
            }

            if (timeLeft <= 59000L && !triggered)
            {
                triggered = true;
            }

            if (timeLeft <= 0L)
            {
                timeLeft = 0L;
                triggered = false;
                release();
            }
        }
    }

    /**
     * The pool holds at most 10 instances, and an extra release is simply not stored.
     */
    private void release() {
        selected = false;
        slot = 0;
        reset();
        if (poolCount < 10) {
            pool[poolCount] = this;
            poolCount++;
        }
    }

    /**
     * Unregisters from the dispatcher before the superclass reset.
     */
    public void reset()
    {
        MessageDispatcher.unregister(this);
        super.reset();
    }

    /**
     * Falls back to drawing "Item" plus the layer number when there is no renderer. The overlay
     * sprite is drawn at the same offset while selected.
     */
    public void draw()
    {
        computeOffset();

        if (renderer != null)
        {
            drawFrame();
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Item ");
            sb.append(layer);
            String text = sb.toString();

            GameEngine.drawText(text, offsetX, offsetY, 0);
        }

        if (selected)
        {
            sprite.setPosition(offsetX, offsetY);
            sprite.update();
            sprite.paint();
        }
    }

    /**
     * The level check comes first. A required job of -1 or 0, or an exact match, allows use.
     * Otherwise jobs 0 and 1 are refused. Jobs 17, 33 and 65 accept required jobs 1, 5 and 9, job
     * 9 accepts 1 and 5, and job 5 accepts only 1. Any other job is allowed. So job 9 with
     * required job 5 passes, but with 17 it fails.
     */
    public static boolean canUse(int itemId, int job, int level)
    {
        int[] attrs = getAttributes(itemId);
        if (attrs == null) {
            return false;
        }

        int requiredLevel = attrs[4];
        if (requiredLevel > level) {
            return false;
        }

        int requiredJob = attrs[5];
        if (requiredJob == -1 || job == requiredJob || requiredJob == 0) {
            return true;
        }

        switch (job)
        {
            case 0:
                return false;
            case 1:
                return false;
            case 17:
                if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                    return false;
                }
                // fall through
            case 65:
            case 33:
                if (requiredJob != 1 && requiredJob != 5 && requiredJob != 9) {
                    return false;
                }
                break;
            case 9:
                if (requiredJob != 1 && requiredJob != 5) {
                    return false;
                }
                break;
            case 5:
                if (requiredJob != 1) {
                    return false;
                }
                break;
            default:
                return true;
        }

        return true;
    }

    /**
     * Price is attribute 6, and the id must exist.
     */
    public static int getPrice(int itemId)
    {
        int[] attrs = getAttributes(itemId);
        int price = attrs[6];
        return price;
    }

    /**
     * Covers the type codes used by getCategory and getSlotType (0 to 4 and 10 to 13). Any other
     * code gives an empty string.
     */
    public static String getCategoryName(int category)
    {
        String name = "";

        switch (category)
        {
            case 0:
                name = "武器";
                break;
            case 1:
                name = "材料";
                break;
            case 2:
                name = "药水";
                break;
            case 3:
                name = "任务";
                break;
            case 4:
                name = "其他";
                break;
            case 10:
                name = "铠甲";
                break;
            case 11:
                name = "鞋子";
                break;
            case 12:
                name = "戒指";
                break;
            case 13:
                name = "护手";
                break;
        }

        return name;
    }

    /**
     * Gives fixed labels for element codes 0 to 7 and an empty string otherwise.
     */
    public static String getElementName(int element)
    {
        String name = "";

        switch (element)
        {
            case 0:
                name = "无";
                break;
            case 1:
                name = "金";
                break;
            case 2:
                name = "木";
                break;
            case 3:
                name = "冰";
                break;
            case 4:
                name = "火";
                break;
            case 5:
                name = "土";
                break;
            case 6:
                name = "风";
                break;
            case 7:
                name = "电";
                break;
        }

        return name;
    }
}
