/*
 * Loads the character-view table from the bundled asset on the first lookup and caches it. Later
 * card-id lookups read the cached Hashtable and return null for ids it lacks.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import java.util.Hashtable;

// Character data loader
public final class CharViewConfig
{
	private static Hashtable charTable;
	private static boolean loaded = false;

	public static short[] getCharData(int cardId)
	{
		if(!loaded) {
			charTable = ConfigParser.loadTable(ASSET_PATH, 1, 1, SECTION_CHAR_VIEW, ENCODING);
			loaded = true;
		}
		final short[] result = (short[])charTable.get(new Integer(cardId));
		return result;
	}

	private static final String ASSET_PATH = "/char_view.ini";
	private static final String SECTION_CHAR_VIEW = "CHARVIEW";
	private static final String ENCODING = "UTF-8";
}
