/*
 * Manages items lying in the world. create takes an object from a pool of 20, or allocates one,
 * and fills its ActorData from the item table, which is loaded on first use from config section
 * ITEM. It then pushes the item onto the head of a doubly linked active list rooted at
 * activeHead[0]. Each frame, updateAll walks that list: items become pickable after 1 s and are
 * removed after 60 s, and an aged item inside the camera bounds is handed to
 * GameScreen.stage.useItemOn on a pickup input. Only one pickup succeeds until resetPickup runs.
 * paintAll draws the on-screen items, and the static lookups also read the transmute and bag
 * tables.
 */
package com.dorverel.app;

import java.util.Hashtable;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;

class Item extends GameObject implements TaskCallback
{
	/**
	 * Reusable Item objects. poolCount counts the filled slots from index 0, so create pops from
	 * the top and recycle pushes onto it.
	 */
	private static Item[] pool = new Item[20];

	private static int poolCount = 0;

	/**
	 * List heads indexed by slot. Every loop here reads index 0 only, and create always sets slot
	 * 0.
	 */
	private static Item[] activeHead = new Item[1];

	/**
	 * Scratch buffer refilled by paintAll each call. Only the first visibleCount entries are read;
	 * older entries past that point are ignored.
	 */
	private static Item[] drawList = new Item[50];

	private Item next;

	private Item prev;

	private boolean visible = false;

	private boolean showBadge = false;

	private Sprite badge;

	static Hashtable itemTable;
	static int[] itemIds;
	static Hashtable transmuteTable;
	private static Hashtable bagTable;
	// Number of transmute entries per value range of field 1
	static int tier2Count = 0;
	static int tier1Count = 0;
	static int tier3Count = 0;
	/**
	 * These counts are only added to inside loadTransmuteTable, which returns early once the table
	 * exists. An entry whose field 1 is zero or negative goes into none of the four counts.
	 */
	static int tier0Count = 0;

	/**
	 * Set to GameCanvas.now when the item spawns. update measures the item's age from it: past
	 * 1000 ms the item is aged, past 60000 ms it is removed.
	 */
	private long lastUsedTime;

	private long currentTime;
	/**
	 * Set after a successful pickup. While it is set, updateAll breaks before testing any more
	 * items, until resetPickup clears it.
	 */
	private static boolean pickedThisFrame = false;
	private boolean aged = false;
	public int itemId = 0;
	private static int visibleCount = 0;
	private Sprite2 badgeAnim;
	/**
	 * Offset from the item's screen position at which the badge animation is drawn.
	 */
	private int badgeOffsetX = 5;
	private int badgeOffsetY = 1;

	/**
	 * Fills all 20 slots. When the pool is empty, create falls back to new Item().
	 */
	public static void initPool()
	{
		for (int i = 0; i < 20; i++) {
			pool[i] = new Item();
		}
		poolCount = 20;
	}

	/**
	 * The item's ActorData is released for every non-null item. The item itself is cleared, marked
	 * pooled and stored only while fewer than 20 are pooled.
	 */
	private static void recycle(Item obj) {
		if (obj == null) {
			return;
		}

		ActorData.recycle(obj.data);
		obj.data = null;

		if (poolCount < 20) {
			obj.sprite = null;
			obj.badgeAnim = null;
			obj.badge = null;
			obj.prev = null;
			obj.next = null;
			obj.pooled = true;
			pool[poolCount++] = obj;
			return;
		}
	}

	/**
	 * The item id x picks the definition row. Value 1 of that row is the sprite id and value 2 is
	 * the placement cell.
	 */
	public static GameObject create(int slot, int[] data, int x, boolean y) {
		Item obj;

		if (poolCount > 0) {
			obj = pool[--poolCount];
			// The slot is nulled so the pool array holds no reference to an item that is in use.
			pool[poolCount] = null;
		} else {
			obj = new Item();
		}
		obj.pooled = false;

		obj.applyParams(102, data);

		obj.itemId = x;

		if (itemTable == null) {
			loadItemTable();
		}

		obj.data = ActorData.obtain();

		int[] itemData = getItemData(obj.itemId);
		obj.data.setValues(itemData);

		obj.cellX = obj.data.values[1];

		obj.cellY = obj.data.values[2];

		obj.setImage(SpriteManager.getSprite(obj.cellX));

		obj.placeAt(obj.cellY, -1);

		// Insert at the head of the active list
		obj.slot = 0;
		obj.prev = null;
		// The old head's prev is linked back before activeHead[0] is replaced, so the list stays
		// consistent in both directions.
		obj.next = activeHead[0];
		if (obj.next != null) {
			obj.next.prev = obj;
		}
		activeHead[0] = obj;

		obj.updateHitBox();

		obj.showBadge = true;
		obj.visible = true;

		// A reused object restarts its 1 s pickup delay and its 60 s lifetime here.
		obj.aged = false;
		obj.lastUsedTime = GameCanvas.now;

		return obj;
	}

	/**
	 * Each detach moves activeHead[0] on to the next item, so the while loop empties the list one
	 * head at a time.
	 */
	static void clearAll() {
		for (int i = 0; i <= 0; i++) {
			while (activeHead[0] != null) {
				Item head = activeHead[0];
				head.detach();
				recycle(head);
			}
		}

		visibleCount = 0;
		drawList = new Item[50];
	}

	/**
	 * For a list A, B, C, detaching B gives A.next = C and C.prev = A. With no prev, the item is
	 * the head, so the head moves on to next. Afterwards slot is -1 and both links are null.
	 */
	final void detach() {
		if (prev != null) {
			prev.next = next;
		} else if (slot != -1 || next != null) {
			activeHead[slot] = next;
		}

		if (next != null) {
			next.prev = prev;
		}

		slot = -1;
		next = null;
		prev = null;
	}

	/**
	 * Returns null for an id with no row. loadItemTable must have run first; otherwise itemTable
	 * is null and the get throws NullPointerException.
	 */
	public static int[] getItemData(int x) {
		int[] itemData = (int[]) itemTable.get(new Integer(x));

		return itemData;
	}

	/**
	 * Returns -1 when the id has no row, so the kind checks below return false for unknown ids.
	 */
	public static int getItemField(int itemID, int field) {
		int[] itemData = getItemData(itemID);
		if (itemData == null) {
			new StringBuffer().append("所得物品为空，").append(itemID);
			return -1;
		}
		return itemData[field];
	}

	public static boolean isConsumable(int itemID) {
		if (getItemField(itemID, 20) == 1)
			return true;
		return false;
	}

	/**
	 * Field 20 holds the kind code: 1 means consumable, 3 or 4 means equipment, and only 3 means
	 * primary equipment.
	 */
	public static boolean isEquipment(int itemID) {
		if ((getItemField(itemID, 20) != 3) && (getItemField(itemID, 20) != 4)) {
			return false;
		}

		return true;
	}

	public static boolean isPrimaryEquipment(int itemID) {
		int fieldVal = getItemField(itemID, 20);
		if (fieldVal == 3) {
			return true;
		}
		return false;
	}

	public static int[] getTransmuteData(int id) {
		int[] data = (int[]) transmuteTable.get(new Integer(id));
		return data;
	}

	/**
	 * Returns field 1 of the row, the value the tier counts classify, or -1 when there is no row.
	 */
	public static int getTransmuteValue(int x, int index) {
		int[] data = getTransmuteData(x);
		if (data == null) {
			new StringBuffer().append("所得物品为空，").append(x);
			return -1;
		}
		return data[1];
	}

	/**
	 * loadBagTable must have run first, since bagTable starts null.
	 */
	public static int getBagField(int id, int field) {
		int[] data = (int[]) bagTable.get(new Integer(id));
		if (data == null) {
			new StringBuffer().append("福袋为空，").append(id);
			return -1;
		}
		return data[field];
	}

	/**
	 * Reads the count from ITEMC and then keys ITEM1 through ITEMn. Each comma-separated row is
	 * stored under its first value. For example, ITEM3 = "1005,12,40,..." sets itemIds[2] = 1005
	 * and maps 1005 to that row. A row that fails to parse is skipped, which leaves its itemIds
	 * slot at 0.
	 */
	public static void loadItemTable() {
		if (itemTable != null)
		{
			return;
		}

		itemTable = new Hashtable();

		ConfigReader info = ConfigReader.getInstance();
		Hashtable template = info.getSection("ITEM");

		String countStr = (String) template.get("ITEMC");

		int count = Integer.parseInt(countStr);

		if (itemIds == null) {
			itemIds = new int[count];
		}

		for (int i = 0; i < count; i++) {
			String itemDef = (String) template.get(new StringBuffer().append("ITEM").append(i + 1).toString());

			int[] data = ConfigReader.splitToInts(itemDef, 0, ",", 0);
			if (data == null)
			{
				continue;
			}

			itemIds[i] = data[0];

			itemTable.put(new Integer(data[0]), data);
		}

		// The section is dropped from the config after loading; the null guard above prevents a
		// reload from reading it again.
		info.removeSection("ITEM");
	}

	public static void loadTransmuteTable() {
		if (transmuteTable != null)
		{
			return;
		}

		transmuteTable = new Hashtable();

		ConfigReader info = ConfigReader.getInstance();
		Hashtable template = info.getSection("TRANSMUTE");

		String countStr = (String) template.get("TITEMC");

		int count = Integer.parseInt(countStr);

		for (int i = 0; i < count; i++) {
			String itemDef = (String) template.get(new StringBuffer().append("TITEM").append(i + 1).toString());

			int[] data = ConfigReader.splitToInts(itemDef, 0, ",", 0);
			if (data == null) {
				continue;
			}

			// Classifies each entry by field 1. For example, 150 counts as tier1 and 300 or more
			// counts as tier3.
			if ((data[1] > 0) && (data[1] < 100)) {
				tier0Count += 1;
			} else if ((data[1] >= 100) && (data[1] < 200)) {
				tier1Count += 1;
			} else if ((data[1] >= 200) && (data[1] < 300)) {
				tier2Count += 1;
			} else if (data[1] >= 300) {
				tier3Count += 1;
			}

			transmuteTable.put(new Integer(data[0]), data);
		}

		info.removeSection("TRANSMUTE");
	}

	public static void loadBagTable() {
		if (bagTable != null) {
			return;
		}

		bagTable = new Hashtable();

		ConfigReader info = ConfigReader.getInstance();
		Hashtable template = info.getSection("BAG");

		// Reads the count from BC and the rows from keys B1 through Bn, each stored under its
		// first value.
		String countStr = (String) template.get("BC");
		int count = Integer.parseInt(countStr);

		for (int i = 0; i < count; i++) {
			String itemDef = (String) template.get(new StringBuffer().append("B").append(i + 1).toString());

			int[] data = ConfigReader.splitToInts(itemDef, 0, ",", 0);
			bagTable.put(new Integer(data[0]), data);
		}

		info.removeSection("BAG");
	}

	/**
	 * For an item spawned at now = 5000: from 6001 it becomes aged and pickable, and from 65001 it
	 * is detached and recycled. aged is set once and then left unchanged.
	 */
	final void update() {
		if (pooled) {
			return;
		}

		super.update();

		currentTime = GameCanvas.now;

		if (currentTime - lastUsedTime > 60000L)
		{
			detach();
			recycle(this);
			return;
		}

		if ((currentTime - lastUsedTime <= 1000L) || (aged))
		{
			return;
		}

		aged = true;
	}

	public final void paint() {
		// Items flagged 4 or 64 are not drawn.
		if ((hasFlag(4)) || (hasFlag(64)))
		{
			return;
		}

		updateScreenPos();

		if (showBadge) {
			if (badge == null) {
				badge = SpriteManager.getSprite(74);
			}

			if (badge != null) {
				// Draws module 4 of sprite 74 as a static badge at offset (8, 10).
				badge.drawModules(GameCanvas.graphics, 4, screenX + 8, screenY + 10, 0, 0, 0);
			}

			// The badge animation is built on the first paint and starts drawing from the next
			// one. It follows the item's frame.
			if (badgeAnim == null) {
				Sprite badgeSprite = SpriteManager.getSprite(75);
				if (badgeSprite != null) {
					badgeAnim = new Sprite2();
					badgeAnim.setSprite(badgeSprite);
					badgeAnim.setAnimation(0, -1, true);
				}
			} else {
				badgeAnim.advance(GameCanvas.frameDelta);
				badgeAnim.source.setFrame(frame);
				badgeAnim.setPosition(screenX + badgeOffsetX, screenY + badgeOffsetY);
				badgeAnim.draw();
			}

		}

		if (sprite != null) {
			sprite.source.setFrame(frame);
			sprite.setPosition(screenX, screenY);
			sprite.draw();
		}
	}

	public static void updateAll()
	{
		for (int i = 0; i <= 0; i++) {
			Item obj = activeHead[i];
			Item nextObj;

			for (; obj != null; obj = nextObj) {
				obj.updated = false;

				// next is read before update, because update may detach and recycle obj, which
				// nulls its links.
				nextObj = obj.next;

				obj.update();

				if (obj.pooled) {
					continue;
				}

				// Stops at the first item that cannot be picked up yet
				if ((!obj.aged) || (pickedThisFrame) || (PlayerCharacter.inventoryFull))
				{
					break;
				}

				int[] cameraRect = PlayerCharacter.getCameraBounds();
				// The item's point at screen (+2, +2), with zero size, must lie in the camera
				// bounds. Key 5 or 11 must be pressed, or PlayerCharacter.mode must be 1.
				if (GameCanvas.rectOverlaps(cameraRect[0], cameraRect[1], cameraRect[2], cameraRect[3], obj.screenX + 2, obj.screenY + 2, 0, 0)
						&& ((GameCanvas.isKeyPressed(5)) || (GameCanvas.isKeyPressed(11)) || (PlayerCharacter.mode == 1)))
				{
					if (PlayerCharacter.mode == 0) {
						PlayerCharacter.requestReset();
					}

					// The item is removed only when useItemOn accepts it. After a pickup the next
					// pass breaks on pickedThisFrame.
					if (GameScreen.stage.useItemOn(obj))
					{
						obj.visible = false;

						obj.detach();
						recycle(obj);
						pickedThisFrame = true;
					}

				}

			}

		}

	}

	public static void paintAll()
	{
		for (int i = 0; i <= 0; i++) {
			Item obj = activeHead[i];
			visibleCount = 0;

			// Collection stops at 50 visible items; any items later in the list are not drawn that
			// frame.
			while ((obj != null) && (visibleCount < 50)) {
				Item nextObj = obj.next;
				if (obj.isOnScreen()) {
					drawList[visibleCount] = obj;
					visibleCount += 1;
				}

				obj = nextObj;
			}

			for (int j = 0; j < visibleCount; j++) {
				Item drawObj = drawList[j];

				// Items already picked up this frame have visible set to false and are skipped.
				if (!drawObj.visible)
				{
					continue;
				}

				drawList[j].paint();
			}

		}

	}

	/**
	 * Until this is called, updateAll allows no further pickups.
	 */
	public static void resetPickup() {
		pickedThisFrame = false;
	}
}
