/*
 * Pooled pick-up objects that drop onto the map, settle and wait for the player, together with
 * static lookups over item, attribute, random-property and weapon-image tables loaded lazily from
 * .ini resources. obtain takes an instance from the pool, copies the item's table row and sets its
 * image; update then moves it through states 1, 0 and 2, and in state 2 touching the player adds
 * the item to the inventory and, for a weapon, opens the item info panel. An instance goes back to
 * the pool on pick-up or when its timeLeft of 60000 runs out. The static helpers turn row fields
 * into equip slots, categories, names and requirement checks.
 */
package com.dorverel.app;

import com.dorverel.app.engine.Graphics2;
import com.dorverel.app.engine.IniLoader;
import com.dorverel.app.engine.ItemEntry;
import com.dorverel.app.engine.Sprite;
import java.util.Hashtable;
import java.util.Vector;

public final class WeaponItemSprite extends SpriteObject {
	private static WeaponItemSprite[] itemPool;
	private static int poolCount = 0;
	private static boolean itemsLoaded;
	private static Hashtable itemTable;
	private static Hashtable randomTable;
	private static Hashtable weaponImageTable;
	private static Hashtable attrTable;
	private boolean visible = false;
	private long timeLeft;
	private boolean warned;
	private int itemId = 0;
	private short[] itemData;
	private boolean triggered = false;
	private Sprite sprite;

	static {
		new Vector(10, 1);
	}
	
	/**
	 * Fills each slot of the 10-entry array with a new instance and sets poolCount from the array
	 * length.
	 */
	public static void initPool() {
		if (itemPool == null) {
			itemPool = new WeaponItemSprite[10];
		}
		for (int i = poolCount = itemPool.length - 1; i >= 0; i--) {
			itemPool[i] = new WeaponItemSprite();
		}
	}

	/**
	 * Pops the top pooled instance, or allocates one when the pool is empty. The tile is set 8
	 * left and 16 up from pos, and draw adds these back when placing the glow sprite.
	 */
	public static WeaponItemSprite obtain(int itemId, int[] pos, int unused) {
		WeaponItemSprite item;
		if (poolCount > 0) {
			item = itemPool[poolCount - 1];
			itemPool[poolCount - 1] = null;
			poolCount--;
		} else {
			item = new WeaponItemSprite();
		}
		item.setTile(pos[0] - 8, pos[1] - 16);
		
		int imageId = 118;
		int id = itemId;
		WeaponItemSprite self = item;
        short[] data;
        int length = (data = getItemData(id)).length;
        if (self.itemData == null) 
        {
            // Allocated on first use from that row's length and reused when the instance is
            // obtained again.
            self.itemData = new short[length];
        }
        System.arraycopy(data, 0, self.itemData, 0, data.length);
        self.itemId = id;
        if (self.sprite == null) 
        {
            // Glow sprite with image 118, created once per instance and drawn only while visible.
            self.sprite = Sprite.create();
            self.sprite.setImage(ImageRes.get(imageId));
            self.sprite.setAnim(0, -1);
        }
		{
			int animSlot = 1;
			// Row fields 1 and 2 give the image id and frame; for weapons the frame comes from the
			// weapon image table and the image id from that table's entry for id 0.
			int animId = self.itemData[animSlot];
			int frameSlot = 2;
			int frame = self.itemData[frameSlot];
			int weaponFrame;
			// weapons are drawn from the large weapon image instead
			if((weaponFrame = findWeaponImage(self.itemId)) >= 0) {
				frame = weaponFrame;
				animId = findWeaponImage(0);
			}
			self.setImage(ImageRes.get(animId));
			self.setAnim(frame, -1);
			// State 1 makes the next update switch to state 0, which starts the drop.
			self.setState(1);
			new StringBuffer().append("Item : ").append(self.itemData.length).append(" , anim : ").append(self.animIndex);
			// Lifetime counted down in state 2; dispatch registers the item for message type 5.
			item.timeLeft = 60000L;
			int[] actions = {5};
			item.actions = actions;
			Message.dispatch(item);
			return item;
		}
	}
	
    /**
     * Returns the first byte of the table entry, or -1 for a non-weapon (category other than 0) or
     * an id with no entry; id 0 skips the category check and gives the image id that obtain uses.
     */
    private static int findWeaponImage(int itemId) 
    {
    	// only weapons (type 0) have an entry in the weapon image table
		if(itemId != 0 && getItemData(itemId)[0] != 0) {
			return -1;
		}
		if(weaponImageTable == null) {
			weaponImageTable = IniLoader.load("/iweapon.ini", 0, 2, "IW", "UTF-8");
		}
		byte[] bytes;
		if((bytes = (byte[]) weaponImageTable.get(new Integer(itemId))) == null) {
			new StringBuffer().append("这个物品在武器的大图片里面没有定义。：").append(itemId);
			return -1;
		}
		return bytes[0];
	}

	/**
	 * Loads both the item and random tables on the first call; randomTable is filled only here, so
	 * getRandomDesc needs one earlier call. Unknown ids give null.
	 */
	public static short[] getItemData(int itemId) {
		short[] data;
		if(!itemsLoaded && !itemsLoaded) {
			itemTable = IniLoader.load("/item.ini", 0, 1, "ITEM", "UTF-8");
			randomTable = IniLoader.load("/rnd.ini", 0, 4, "RND", "UTF-8");
			itemsLoaded = true;
		}
		data = (short[]) itemTable.get(new Integer(itemId));
		return data;
	}

	/**
	 * Attribute rows are keyed by field 14 of an item row; an absent key gives null.
	 */
	public static String[] getItemAttrs(int itemId) {
		String[] result;
		if(attrTable == null && attrTable == null) {
			attrTable = IniLoader.load("/itemattr.ini", 0, 3, "ITEMATTR", "UTF-8");
		}
		result = (String[]) attrTable.get(new Integer(itemId));
		return result;
	}

	/**
	 * Values hold the id at index 1 and the count at index 2, which ItemInfoPanel.show reads back.
	 * Text 0 joins the attribute row's first string and param3 with "|", so "X" and "Y" give
	 * "X|Y"; with no attribute row it is param3 alone, or null.
	 */
	public static ItemEntry createItemInfo(int itemId, int param2, String param3)
	{
		ItemEntry entry;
		(entry = ItemEntry.create()).setValues(new int[] {0, itemId, param2, 0, 0, 0});
		String[] attrs = getItemAttrs(getItemData(itemId)[14]);
		String[] texts = new String[1];
		if(attrs == null) {
			if(param3 != null) {
				texts[0] = param3;
			}
		}
		else {
			texts[0] = attrs[0];
			if(param3 != null) {
				texts[0] = new StringBuffer()
				.append(texts[0])
				.append("|")
				.append(param3)
				.toString();
			}
		}
		entry.setTexts(texts);
		return entry;
	}

	/**
	 * Maps categories 10, 13, 11, 12 and 0 to slots 0, 1, 2, 3 and 4; any other category gives 0,
	 * and an unknown id gives -1.
	 */
	public static int getEquipSlot(int itemId) {
		short[] data;
		int result = -1;
		if((data = getItemData(itemId)) != null){
			final short value = data[0];
				result = 0;
				switch(value) {
					case 10:
						result = 0;
						break;
					case 11:
						result = 2;
						break;
					case 12:
						result = 3;
						break;
					case 13:
						result = 1;
						break;
					case 0:
						result = 4;
						break;
				}
		}
		return result;
	}

	/**
	 * Keeps categories 1 to 4 and folds every other value to 0, matching ItemInfoPanel's split
	 * between described items and stat-listed items.
	 */
	public static int getItemCategory(int itemId) {
		int result = 0;
		final short itemCat = getItemData(itemId)[0];
			switch(itemCat) {
				case 1:
					result = 1;
					break;
				case 2:
					result = 2;
					break;
				case 3:
					result = 3;
					break;
				case 4:
					result = 4;
					break;
				case 0:
				case 10:
				case 11:
				case 12:
				case 13:
						result = 0;
						break;
				default:
					break;
			}
		return result;
	}
	
    /**
     * The entry's values 0 to 3 are passed as maxCount, total, low and range, and its text 4 holds
     * the property characters.
     */
    public static String getRandomDesc(int itemId) 
    {
        String text = null;
        ItemEntry entry;
        if((entry = (ItemEntry)randomTable.get(new Integer(itemId)))!= null){
            final int[] values = entry.getValues();
            text = formatRandomProps(entry.getText(4), values[0], values[1], values[2], values[3]);
        }
        return text;
    }
    /**
     * Draws at most min(maxCount, str.length()) entries, each a random character of str with an
     * amount from random(low, range) capped at what is left of total; zero amounts are dropped,
     * and a character can be drawn twice. With str "ab", maxCount 3 and total 10, draws of 7 and
     * then 5 give "a7|b3|", because only 3 remains.
     */
    private static String formatRandomProps(String str, int maxCount, int total, int low, int range) 
    {
    	final StringBuffer result = new StringBuffer();
    	final int length;
    	int count = length = str.length();
        if(length > maxCount) {
        	count = maxCount;
        }
        for(; count > 0 && total > 0; count--) {
            final char index = str.charAt(Graphics2.random(0, length));
            int amount;
            if((amount = Graphics2.random(low, range)) > total) {
            	amount = total;
            }
            total -= amount;
            if(amount <= 0) continue;
            result.append(index);
            result.append(amount);
            result.append('|');
        }
        
        return result.toString();
    }
	public final boolean handleEvent(Message msg) {
		return false;
	}
	
	/**
	 * State 0 picks a sideways drift of -5 to 5 and an upward start of -60; state 2 shows the glow
	 * and keeps the item at least half a tile below the top map bound.
	 */
	public final void setState(int state) {
		switch(state) {
			case 0:
				aux0 = Graphics2.random(-5, 5);
				aux1 = -60;
				this.setZ(1);
				break;
			case 2:
				visible = true;
				this.setZ(0);
				int iH;
				if(this.getPixelY() < GameContext.mapBounds[1] + (iH = (GameContext.getTileSize() >> 1)))
					this.setTileY(GameContext.mapBounds[1] + iH);
				break;
		}
		super.setState(state);
	}

	public final void update() {
		this.updateAnim();
		final WeaponItemSprite self = this;
		switch(priority)
		{
			case 1:
				this.setState(0);
				break;
			case 0://正在出现
				final int iX = this.getPixelX();
				final int iY = this.getPixelY();
				// Integer halving runs -60, -30, -15, -7, -3, -1, 0, then jumps to 30 for a bounce
				// and runs 15, 7, 3, 1, 0, at which point state 2 begins.
				if(aux1 < 0) {
					aux1 /= 2;
					if(aux1 == 0)
						aux1 = 30;
				}
				else {
					aux1 /= 2;
					if(aux1 == 0)
					{
						setState(2);
					}
				}
				int i = iX + aux0;
				int j = iY + aux1;
				// x is kept within 2 of each side and y within 2 of the bottom; the top is handled
				// by setState(2).
				if(i < 2) {
					i = 2;
				}
				else if(i > GameContext.getMapWidth() - 2) {
					i = GameContext.getMapWidth() - 2;
				}
				if(j > GameContext.getMapHeight() - 2) {
					j = GameContext.getMapHeight() - 2;
				}
				this.setTile(i, j);
				break;
			case 2://可以被拾取
				WeaponItemSprite self2 = self;
				final int[] area = GameContext.player.getBounds();
				final int iP = GameContext.getTileSize();
				// Tests the player's bounds against a tile-sized square at the item's pixel
				// position.
				if(Graphics2.intersects(area[0], area[1], area[2], area[3], self2.getPixelX(), self2.getPixelY(), iP, iP)) {
					// The latch allows one pick-up attempt per contact and resets when the player
					// moves away, so a failed add shows its message once per contact.
					if(!triggered) {
						triggered = true;
						self2 = self;
						int flag = 0;
						switch(Inventory.checkAdd(self2.itemId, 1)) {
						case 1: {
							final ItemEntry item;
							if(Inventory.add(item = createItemInfo(self2.itemId, 1, null))) {
								Bag.onItemGained(self2.itemId, 1, 3);
								// A weapon (category 0) opens the info panel with flags 2080
								// unless the stage summary layout is ready.
								if(getItemData(self2.itemId)[0] == 0 && !StageSummary.layoutReady) {
									GameContext.itemInfoPanel.show(item,false);
									GameContext.itemInfoPanel.setFlags(2080);
									GameContext.player.refreshEquipment();
								}
								flag = 1;
							}
							break;
						}
						}
						if(flag != 0) {
							self.recycle();
							return;
						}
						GameContext.showMessage("", 3);
					}
				}
				else {
					triggered = false;
				}
				self2 = self;
				// the item expires unless a script is playing or the game is paused
				if(!GameContext.scriptPlayer.isPlaying()) {
					// timeLeft is frozen while paused or while a menu is active; crossing 59000
					// sets warned once and ends that frame early, and at 0 or below the item goes
					// back to the pool.
					if (self2.timeLeft > 0) {
						if(!BaseScreen.paused && !MenuScreen.active) {
							self2.timeLeft -= Graphics2.frameTime;
						}
						if(self2.timeLeft <= 59000 && !self2.warned) {
							self2.warned = true;
							return;
						}
					}
					else {
						self2.timeLeft = 0;
						self2.recycle();
					}
					
				}
				return;
		}
	}
	
	/**
	 * Drops the message registration and parent state, then returns to the pool only while fewer
	 * than 10 instances are stored there.
	 */
	private void recycle() {
		visible = false;
		this.release();
		WeaponItemSprite self = this;
		if (self != null && poolCount < 10) {
			itemPool[poolCount] = self;
			poolCount++;
		}
	}

	public final void release() {
		Message.recycle(this);
		super.release();
	}
	
	public final void draw() {
		updateScreenPos();
		if (display != null) {
			render();
		}
		else {
			// Without a display the item is drawn as the text "Item" followed by its layer id.
			Graphics2.drawText(new StringBuffer().append("Item ").append(layerId).toString(), screenX, screenY, 0);
		}
		if (visible) {
			sprite.setPosition(screenX - -8, screenY - -16);
			sprite.update();
			sprite.draw();
		}
	}
	
	/**
	 * True when field 4 is at most param3 and field 5 is 0 or less or shares a bit with param2;
	 * for example, field 5 = 5 and param2 = 1 give 5 & 1 = 1, a match. An unknown id gives false.
	 */
	public static boolean meetsRequirement(int param1, int param2, int param3) {
		short[] data;
		if((data = getItemData(param1)) == null) {
			return false;
		}
		short value;
		if((data[4] <= param3) && 
				((value = data[5]) <= 0 || (value & param2) != 0)
		   ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Attack comes from field 6 of the item row and defense from field 7.
	 */
	public static int getAttackPower(int itemId) 
	{
	    final int iData = getItemData(itemId)[6];
	    return iData;
	}
	
	public static int getDefensePower(int itemId) 
	{
		return getItemData(itemId)[7];
	}
	
	/**
	 * Category names; unlisted categories give "".
	 */
	public static String getTypeName(int param1) {
		String result = "";
		switch(param1) {
		case 10:
			result = "铠甲";
			break;
		case 11:
			result = "鞋子";
			break;
		case 12:
			result = "戒指";
			break;
		case 13:
			result = "护手";
			break;
		case 1:
			result = "材料";
			break;
		case 2:
			result = "药水";
			break;
		case 0:
			result = "武器";
			break;
		case 4:
			result = "其他";
			break;
		case 3:
			result = "任务";
			break;
		}
		return result;
	}
	
	/**
	 * Element names for indexes 0 to 7; any other index gives "".
	 */
	public static String getElementName(int param1) {
		String result = "";
		switch(param1) {
			case 0:
				result = "无";
				break;
			case 1:
				result = "金";
				break;
			case 2:
				result = "木";
				break;
			case 3:
				result = "冰";
				break;
			case 4:
				result = "火";
				break;
			case 5:
				result = "土";
				break;
			case 6:
				result = "风";
				break;
			case 7:
				result = "电";
				break;
			default:
				break;
		}
		return result;
	}
}
