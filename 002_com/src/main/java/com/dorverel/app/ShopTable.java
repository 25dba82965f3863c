/*
 * Loads the SHOP config section once into a static table mapping each entry's first integer to an
 * array of its remaining integers, then removes that section from the config.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

public class ShopTable {
	/** Category Merchant Information HashTable*/
	static Hashtable shopData;

	/** Load the category merchant information table*/
	public static void loadShopData() {
		if (shopData == null) {
			shopData = new Hashtable();
			ConfigReader ini = ConfigReader.getInstance();
			Hashtable t = ini.getSection("SHOP");
			Enumeration keys = t.keys();
			while (keys.hasMoreElements()) {
				String value = (String) t.get(keys.nextElement());
				// For example, "5,1,2" is stored under key 5 as {1,2}, and a later entry with the
				// same first number overwrites it.
				int[] id = ConfigReader.splitToInts(value, 0, ",", 0);
				int[] remaining = new int[id.length - 1];
				System.arraycopy(id, 1, remaining, 0, remaining.length);
				shopData.put(new Integer(id[0]), remaining);
			}
			ini.removeSection("SHOP");
		}
	}

}
