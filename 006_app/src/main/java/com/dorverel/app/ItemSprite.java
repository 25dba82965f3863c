/*
 * Handles item pickups lying on the map. create takes a sprite from a small static pool, copies
 * the item's row from the lazily loaded item table and starts a drop animation that update runs as
 * state 1, then 0 (a bouncing fall), then 2 (resting). In state 2, touching the player adds the
 * item to the bag, opens the info panel for weapons, and release returns the sprite to the pool;
 * otherwise the sprite expires after its lifetime. Static helpers read the same ini-backed tables
 * for item data, attributes, weapon frames, requirement checks and display names, and getItemData
 * must run once before getRndText because only it loads the random-text table.
 */
package com.dorverel.app;

import engine.IniLoader;
import engine.Record;
import engine.Util;
import engine.Widget;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemSprite extends Actor {
	private boolean showing = false;
	private long timeLeft;
	private boolean expiring;
	
	/**
	 * Recycled sprites; release stores at most 10 and needs initPool to have created the array
	 * first.
	 */
	private static ItemSprite[] pool;
	private static int poolSize = 0;
	
	private int itemId = 0;
	private short[] itemData;
	private boolean triggered = false;
	private Widget sprite;
	
	private static Hashtable items;
	private static Hashtable rndTable;
	private static Hashtable weaponTable;
    private static Hashtable attrTable;
	private static boolean loaded;

	static {
		new Vector(10, 1);
	}
    
	/**
	 * Create the itemsprite pool.
	 */
	public static void initPool() {
		if (null==pool) {
			pool = new ItemSprite[10];
		}
		int i = pool.length - 1;
		while (i >= 0) {
			pool[i] = new ItemSprite();
			i--;
		}
		// poolSize ends at 9 although all ten slots are filled, so the first create takes pool[8].
		poolSize = pool.length - 1; 
	}
	
	/** create an Item sprite at position x,y. */
	public static ItemSprite create(int itemId, int[] loc, int delta) {
		// delta is not used.
		ItemSprite e = null;
		int t1 = 118;
		int idxFrame = 1, idxBorder = 2;
		if (poolSize > 0) {
			// Pops from the top of the stack and clears the slot, so the pool keeps no reference
			// to a live sprite.
			e = pool[poolSize - 1];
			pool[poolSize - 1] = null;
			poolSize--;
		} else {
			e = new ItemSprite();
		}
		// These offsets place the sprite left of and above loc; render adds 8 and 16 back for the
		// overlay so it lines up with loc.
		e.moveTo(loc[0]-8, loc[1]-16);
		short[] data = getItemData(itemId);
		int len = data.length;
		// The data array is allocated once per sprite and reused after recycling.
		if (e.itemData==null) {
			e.itemData = new short[len];
		}
		System.arraycopy(data, 0, e.itemData, 0, data.length);
		e.itemId = itemId;
		if (e.sprite==null) {
			e.sprite = Widget.create();
			e.sprite.loadData(TextRes.load(t1));
			e.sprite.setAction(0,-1);
		}
		// The image comes from itemData[1] and the animation from itemData[2]; weapons found in
		// the weapon table instead use their table frame as the animation and the image given by
		// table entry 0.
		int colorIdx = e.itemData[idxFrame];
		int borderIdx = e.itemData[idxBorder];
		int t = getWeaponFrame(e.itemId);
		if(t>=0) {
			borderIdx = t; 
			colorIdx = getWeaponFrame(0);
		}
		
		e.setImage(TextRes.load(colorIdx));
		e.setAnimation(borderIdx, -1);
		e.setState(1);
		new StringBuffer().append("Item : ").append(e.itemData.length).append(" , anim : ").append(e.animation);
		
		// Lifetime in ms, counted down while resting in state 2.
		e.timeLeft = 60000L;
		int[] ex = new int[1];
		ex[0] = 5; 
		// Only event code 5 is registered, and handleEvent declines it.
		e.eventCodes = ex;
		
		GameEvent.register(e);
		
		return e;
	}

	/** Transform a weapon's image into the frame for weapon status icon index. */
	private static int getWeaponFrame(int itemId) {
		// items other than weapons have no frame
		short[] item;
		// A nonzero id whose type field is not 0 is not a weapon; id 0 skips this check and reads
		// the shared entry.
		if(itemId!=0 && (item = getItemData(itemId))[0]!=0) return -1;
		
		if(weaponTable==null) {
			weaponTable = IniLoader.load("/iweapon.ini", 0, 2, "IW", "UTF-8");
		}
		byte[] result = (byte[]) weaponTable.get(new Integer(itemId));
		if(result==null) {
			new StringBuffer().append("这个物品在武器的大图片里面没有定义。：").append(itemId);
			// A missing entry gives -1, the same result as a non-weapon.
			return -1;
		}
		return result[0];
	}
	
	public static short[] getItemData(int id) {
		// The first call loads the item table and the random-text table together, and later calls
		// read the cache.
		if(loaded || loaded) {
			return (short[]) items.get(new Integer(id));
		}
		items = IniLoader.load("/item.ini", 0, 1, "ITEM", "UTF-8");
		rndTable = IniLoader.load("/rnd.ini", 0, 4, "RND", "UTF-8");
        loaded = true;
		
		return (short[]) items.get(new Integer(id));		
	}
	
    public static String[] getItemAttrs(int id) {
        // Loaded on first use; an unknown id returns null, which callers treat as having no base
        // attributes.
        if(attrTable==null && attrTable==null) {
            attrTable = IniLoader.load("/itemattr.ini", 0, 3, "ITEMATTR", "UTF-8");
        }
        return (String[])attrTable.get(new Integer(id));
    }
	
	/**
	 * Builds the record that ItemInfoPanel.show reads: ints {0, id, amount, 0, 0, 0} and one
	 * string joining the item's base attributes with attr by "|", e.g. base "x" and attr "y" give
	 * "x|y". With neither, the string stays null.
	 */
	public static Record createInfo(int id, int amount, String attr) {
		Record r = Record.create();
		r.setInts(new int[] {0, id, amount, 0, 0, 0});
		String[] attrInfo = getItemAttrs(getItemData(id)[14]);
		String[] info = new String[1];
						
		if (attrInfo==null) {
			if (attr!=null) 
				info[0] = attr;
		} else {
			info[0] = attrInfo[0];
			if(attr!=null) {
				info[0] += "|" + attr; 
			}
		}
		r.setStrings(info);
		return r;
	}
	
	/**
	 * Get the slot of item used for placing at equip screen.
	 * @param itemId [id of the item]
	 */
	public static int getSlotIndex(int itemId) {
		short[] item = getItemData(itemId);
		int tmp = 0;
		// Types without a case, including 1..4, get slot 0 like armour.
		switch (item[0]) { // [0] - type
		case 10:
			tmp = 0; break; // armor
		case 11:
			tmp = 2; break; // boots
		case 12:
			tmp = 3; break; // ring
		case 13:
			tmp = 1; break; // hand
		case 0: //weapon
			tmp = 4; break;
		default:
			break;
		}
		return tmp;
	}
    
	public static int getItemTier(int itemId) {
		short[] item = getItemData(itemId);
		int tmp = 0;
		// Every equipment type maps to tier 0 and types 1..4 map to themselves; unknown types also
		// return 0.
		switch (item[0]) { // [0] - type
		case 10:
			tmp = 0; break; // armor
		case 11:
			tmp = 0; break; // boots
		case 12:
			tmp = 0; break; // ring
		case 13:
			tmp = 0; break; // hand
		case 0: //weapon
			tmp = 0; break;
		case 1: //材料
			tmp = 1; break;
		case 2: //药
            tmp = 2; break;
		case 3: //任务
            tmp = 3; break;
		case 4: //其他
            tmp = 4; break;
		default:
			break;
		}
		return tmp;
	}

	/**
	 * The record's ints hold the maximum entry count, maximum sum, and minimum and maximum per
	 * entry, and string 4 is the character set; an unknown id returns null.
	 */
	public static String getRndText(int rndId) {
		String s = null;
		Record r = null;
		if ((r = (Record)rndTable.get(new Integer(rndId)))!=null) {
			int config[] = r.getInts();
			s = buildRndText(r.getString(4), config[0], config[1], config[2], config[3]);
		}
		return s;		
	}
	
	/**
	 * Picks up to min(maxN, length of s) random characters, repeats allowed, each with a random
	 * amount capped by what remains of maxSum, and writes each positive pair as char, number, "|".
	 * E.g. maxSum 10 with rolls 6 and 7 gives c6|d4| and stops because the sum is spent. An empty
	 * s returns "".
	 */
	private static String buildRndText(String s, int maxN, int maxSum, int min, int max) {
		StringBuffer buffer = new StringBuffer();
		int count = maxN;
		int len = s.length();
		if (len < maxN)
			count = len;
		while (count>0 && maxSum>0) {
			char c = s.charAt(Util.random(0, len));
			int j = Util.random(min, max);
			if (j>maxSum) j = maxSum; 
			maxSum -= j;
			if (j > 0) {
				buffer.append(c);
				buffer.append(j);
				buffer.append('|');
			}
			count--;
		}
		return buffer.toString(); 
	}
	
	public boolean handleEvent(GameEvent evt) {
		// ignore all events
		return false;
	}
	
	/**
	 * State 0 starts the bounce with a random sideways speed, -60 upward and layer 1. State 2
	 * lands the item on layer 0, shows the overlay and keeps y no higher than half a tile past
	 * mapBounds[1].
	 */
	public void setState(int state) {
		switch (state) {
		case 0:
			velocityX = Util.random(-5, 5);
			velocityY = -60;
			setLayer(1);
			break;
		case 2:
			showing = true;
			setLayer(0);
			int groundY = (GameManager.getTileSize() >> 1) + GameManager.mapBounds[1];
			if (getY() < groundY) {
				setY(groundY);
			}
			break;
		}
		super.setState(state);
	}
	
	public void update() {
		updateAnimation();
		switch (currentState) {
		case 0:
			int x = getX(), y = getY();
			// The speed halves each frame with truncation: -60 gives moves of -30, -15, -7, -3 and
			// -1, then 0 flips it to 30, and the fall moves 30, 15, 7, 3 and 1 before 0 lands it.
			// The item therefore ends where it started vertically (-56, then +56).
			if (velocityY < 0) {
				velocityY = velocityY / 2;
				if (velocityY==0) {
					velocityY = 30;
				}
			} else {
				velocityY = velocityY / 2;
				if (velocityY == 0)
					setState(2);
			}
			x += velocityX;
			y += velocityY;
			// x stays at least 2 px inside the map's side edges and y at least 2 px above the
			// bottom.
			if (x < 2) {
				x = 2;
			} else if (x > GameManager.getMapWidth() - 2) {
				x = GameManager.getMapWidth() - 2;
			}
			
			if (y > GameManager.getMapHeight() - 2) 
				y = GameManager.getMapHeight() - 2;
				
			moveTo(x, y);
			break;
		case 1:
			// State 1 lasts one frame, so the velocity setup of state 0 runs on the first update.
			setState(0);
			break;
		case 2:
		{
			Actor a = this;
			int[] rectPlayer = GameManager.player.getBounds();
			int m = GameManager.getTileSize();
			// The item's hit box is one tile square at its position.
			if (Util.intersects(rectPlayer[0], rectPlayer[1], rectPlayer[2], rectPlayer[3], a.getX(), a.getY(), m, m)) {
				// triggered blocks repeated attempts while the player keeps standing on the item;
				// leaving resets it.
				if (!triggered) {
					triggered = true;
					ItemSprite is = this;
					boolean result = false;
					int remained = ItemBag.canAdd(is.itemId, 1);
					// Only a return of 1 tries the add; any other value goes straight to the
					// bag-full message.
					switch(remained) {
					case 1: 
						Record r = ItemSprite.createInfo(is.itemId, 1, null);
						if(ItemBag.add(r)) {
							ItemLog.record(is.itemId, 1, 3);
							// if this is a weapon, show it
							short[] itemInfo = ItemSprite.getItemData(is.itemId);
							if(itemInfo[0]==0 && !Config.simpleMode) {
								GameManager.itemInfoPanel.show(r, false);
								// 2080 is 0x820, which makes the panel lock the controllers and
								// show its prompt sprite.
								GameManager.itemInfoPanel.setFlags(2080);
								GameManager.player.stopMoving();
							}
							
							result = true;
						}
						break;
						
					default:
						break;
					} //  switch
					
					if(result) {
						release();
						// Leaves case 2 at once, so a released sprite skips the lifetime
						// countdown.
						break; // case 2:
					} else {
						// Display "包满提示"
						GameManager.showMessage("", 3);
					}
				}
			} else {
				triggered = false;
			}
			
			// count down the lifetime while no transition is playing
			ItemSprite is = this;
			// Time runs only while no transition plays and neither the game is paused nor the menu
			// open.
			if (!GameManager.transition.isPlaying()) {
				if (is.timeLeft > 0) {
					// Update timeLeft
					if (!GameCore.paused && !MenuScreen.active)
						is.timeLeft -= Util.frameTime;

					// expiring becomes true after the first second on the ground and is never
					// cleared here.
					if (is.timeLeft <= 59000L) {
						if (!is.expiring) {
							is.expiring = true;
						}
					}
				} else {
					is.timeLeft = 0;
					is.release();
				}
			}

			break;
		}
		} // switch
	}

	/**
	 * Detaches and unregisters events; when the pool already holds 10 sprites, this one is not
	 * stored.
	 */
	private void release() {
		showing = false;
		detach();
		ItemSprite item = this;
		if (item != null) {
			if (poolSize < 10) {
				pool[poolSize] = item;
				poolSize++;
			}
		}
	}
	
	public void detach() {
		GameEvent.unregister(this);
		super.detach();
	}
	
	public void render() {
		beginRender();
		if (spriteData!=null) {
			drawSprite();
		} else {
            Util.drawText("Item " + serial, screenX, screenY, 0);			
		}
		
		// The overlay appears only after landing, positioned with the create offsets undone.
		if (showing) {
			sprite.setPosition(screenX + 8, screenY + 16);
			sprite.advance();
			sprite.paint();
		}
	}

	/**
	 * itemData[4] must not exceed the given level, and a positive job mask in itemData[5] must
	 * share a bit with jobs; a mask of 0 or below accepts any job. Unknown ids fail.
	 */
	public static boolean meetsRequirement(int itemId, int jobs, int requiredLevel) {
		short[] item = getItemData(itemId);
		if (item == null) {
			return false;
		}
		
		short j = item[5];
		
		if (item[4] > requiredLevel)
			return false;
		if (j>0 && (j & jobs)==0)
			return false;
		return true;
	}
	
	public static int getStatA(int itemId) {
		return getItemData(itemId)[6];
	}
	
	public static int getStatB(int itemId) {
		return getItemData(itemId)[7];
	}
	
	public static String getCategoryName(int itemType) {
		// Unknown types give ""; getElementName below does the same for unknown elements.
		String result = "";
        switch (itemType) {
        case 0:
            result = "武器";
            break;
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
        case 3:
            result = "任务";
            break;
        case 4:
            result = "其他";
            break;
        default:
            break;	
        }
        return result;
	}
	
   public static String getElementName(int elementId) {
        String result = "";
        switch(elementId) {
        case 0: result = "无"; break;
        case 1: result = "金"; break;
        case 2: result = "木"; break;
        case 3: result = "冰"; break;
        case 4: result = "火"; break;
        case 5: result = "土"; break;
        case 6: result = "风"; break;
        case 7: result = "电"; break;
        default:
            break;
        }
        return result;
	}

} // end of class ItemSprite
