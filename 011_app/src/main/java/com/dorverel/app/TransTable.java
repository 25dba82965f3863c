/*
 * Loads recipe tables from ini resources and carries out crafting or exchange from one recipe row.
 * load reads each table id once and keeps it in a static cache. compose checks materials, gold and
 * bag space, takes the materials and gold, and rolls the success rate for crafting. It then adds
 * the result item and reports it. compose also records the row's item, key and mode in static
 * fields, which showResult later uses to add that item and show its message.
 */
package com.dorverel.app;

import engine.Graphics2;
import engine.IniLoader;
import engine.ItemEntry;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TransTable extends SpriteObject
{
	public boolean handleEvent(Message msg)
	{
		return false;
	}
	
	public static TransTable load(int id)
	{
		TransTable table = null;
		// The cache is created on the first call only.
		if (!loaded) {
			cache = new Hashtable();
			loaded = true;
		}
		Integer k = new Integer(id);
		table = (TransTable) cache.get(k);
		if (table == null) {
			Hashtable rxs = IniLoader.load("/trans" + id + ".ini", 0, 0, "TRANS" + id, "UTF-8");
			table = new TransTable();
			// The table is cached before its rows are filled. Rows are written from the last index
			// down, in Hashtable key enumeration order, which is not sorted by key, and each entry
			// is removed from the loaded Hashtable as it is copied.
			cache.put(k, table);
			int count = rxs.size();
			table.rows = new int[count][];
			Enumeration e = rxs.keys();
			
			while (e.hasMoreElements()) {
				Integer key = (Integer) e.nextElement();
				System.out.println("k=" + key.intValue() + " Count:" + (count - 1));
				table.rows[--count] = (int[]) rxs.get(key);
				rxs.remove(key);
			}
		}
		return table;
	}
	
	public int[][] getRows()
	{
		return rows;
	}
	
	private int[][] rows;

	private static boolean loaded = false;
	private static Hashtable cache = null;
	
	
	/* 特殊物品ID，无法合成 */
	private static int[] specialIds = new int[]{400, 402, 403, 404};
	private static int itemId = -1;
	private static int itemKey = -1;
	private static boolean exchange = false;
	
	public static void showResult()
	{
		// Does nothing until compose has recorded a positive item id; the recorded fields are left
		// unchanged here.
		if (itemId <= 0)
			return;
		String text = null;
		String affix = WeaponItemSprite.getRandomDesc(itemKey);
		ItemEntry e = WeaponItemSprite.createItemInfo(itemId, 1, affix);
		boolean success = InventoryManager.addItemByType(e);
		if (success) {
			TaskManager.onItemAction(itemId, 1, 3);
		}
		String result = null;
		text = TextManager.getText(WeaponItemSprite.getItemData(itemId)[10]);
		if (exchange) {
			result = "兑换成功！\n" + "获得：" + text + "x1";
		} else {
			result = "合成成功！\n" + "获得：" + text + "x1";
		}
		Game.showMessage(result, 1000);
		Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
	}
	
	public static boolean isSpecial(int itemId)
	{
		int len = specialIds.length;
		for (int i = 0; i < len; i++) {
			if (specialIds[i] == itemId) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean compose(int[] row, boolean isExchange)
	{
		int idx = 0;
		int id = row[idx++];
		int price = row[idx++];
		int rate = row[idx++];
		int key = row[11];
		
		//[0]itemId, [1]price, [2]rate, [3..10]材料ID与数量, [11]key
		//需要判断是否是特殊物品
		if (isSpecial(id)) {
			//如果是特殊物品则不能合成
			return false;
		}
		
		// Recorded before any check, so these statics hold the latest attempted recipe even when
		// the attempt fails.
		itemId = id;
		itemKey = key;
		exchange = isExchange;
		String msg = null;
		String text = null;
		
		// 检查材料是否足够
		int used = 0;
		int itemId = 0;	//itemId为物品ID;
		int value = 0;	//value为物品个数
		ItemEntry entry = null;
		
		// Each pass reads an id at i and its count at i + 1, and the loop's own step then moves
		// on, giving the pairs (3,4), (5,6), (7,8) and (9,10). The first id of 0 or less ends the
		// list.
		for (int i = 3; i <= 10; i++) {
			itemId = row[i++];
			if (itemId <= 0)
				break;
			used = InventoryManager.countAvailable(itemId);
			value = row[i];
			if (used <= 0 || used < value) {
				text = TextManager.getText(WeaponItemSprite.getItemData(itemId)[10]);
				if (isExchange) {
					// The local itemId is reused for the value passed to Requirement.isMet and
					// Game.consume; when both allow it, consume runs in place of the message, and
					// the attempt still fails.
					itemId = 8;
					if (Requirement.isMet(itemId) && Game.canConsume) {
						Game.consume(itemId);
					} else {
						Game.showMessage(text + "数目不够！", 1000);
						Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
					}
				} else {
					itemId = 7;
					if (Requirement.isMet(itemId) && Game.canConsume) {
						Game.consume(itemId);
					} else {
						Game.showMessage(text + "数目不够！" + "\n如果身上装备有该物品，请先卸除！", 1000);
						Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
					}
				}
				return false;
			}
		}
		
		// 检查金钱
		int gold = Game.wallet.getGold();
		if (gold < price) {
			itemId = 3;
			if (Requirement.isMet(itemId) && Game.canConsume) {
				Game.consume(itemId);
			} else {
				Game.showMessage("金钱不够！", 1000);
				Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
			}
			return false;
		}
		// Any answer other than 1 stops the attempt before anything is removed.
		if (1 != InventoryManager.checkStorageSpace(id, 1)) {
			text = "背包已满！";
			Game.showMessage(text, 1000);
			Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
			return false;
		}

		// 扣除相应材料
		for (int i = 3; i <= 10; i++) {
			itemId = row[i++];
			value = row[i];
			InventoryManager.removeItems(itemId, value);
			TaskManager.onItemAction(itemId, value, 2);
		}
		
		//扣除金钱
		Game.wallet.spendGold(price);
		
		//生成物品
		if (rate < Graphics2.nextInt(0, 100) && !isExchange) {
			text = "合成失败！";
			Game.showMessage(text, 1000);
			Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
			return false;
		}
		short[] data = WeaponItemSprite.getItemData(id);
		String affix = WeaponItemSprite.getRandomDesc(key);
		entry = WeaponItemSprite.createItemInfo(id, 1, affix);
		boolean success = InventoryManager.addItemByType(entry);
		// The success message below is shown whether or not the item was added; only the task
		// update depends on it.
		if (success) {
			TaskManager.onItemAction(id, 1, 3);
		}
		new StringBuffer().append("合成成功：item = ").append(id);
		msg = null;
		text = TextManager.getText(WeaponItemSprite.getItemData(id)[10]);
		if (isExchange) {
			msg = "兑换成功！\n" + "获得：" + text + "x1";
		} else {
			msg = "合成成功！\n" + "获得：" + text + "x1";
		}
		Game.showMessage(msg, 1000);
		Game.showPopup(Graphics2.getWidth() >> 1, Graphics2.getHeight() >> 1, 33);
		return true;
	}
	
}
