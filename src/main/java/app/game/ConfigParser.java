/*
 * Reads line-based text into named sections, each a Hashtable of parsed key/value entries.
 * loadTable builds a parser that loads bytes through TilesetHelper.toBytes and decodes them with
 * the given charset. parseLines hands each line to parseLine, where section lines switch
 * currentTable and entry lines are split at the separator, converted by keyType and valueType, and
 * stored in that table. parseTokens splits value text into typed arrays using the static tokens
 * buffer, which it allocates on each call and sets back to null before returning. Only the
 * requested section's table is returned; the section map is then cleared.
 */
package app.game;

import java.util.Hashtable;

public final class ConfigParser {
    private Hashtable sections;
    private String currentSection;
    private Hashtable currentTable;
    /**
     * Shared by every instance; both constructors set it to ',' and parseLine uses it to split a
     * key from its value.
     */
    private static String separator = "";
    /**
     * One-entry memo for lookupSection: the last section name asked for and the table found for
     * it, which may be null.
     */
    private String cachedKey;
    private Hashtable cachedTable = null;
    /**
     * Scratch buffer of 70 slots, filled by parseTokens and set back to null when it returns;
     * tokenCount counts the slots used.
     */
    private static String[] tokens;
    private static int tokenCount;

    public ConfigParser() {
    	sections = new Hashtable();
        separator = ",";
    }

    /**
     * Parses the source at once, so the instance is ready for lookupSection; loadTable uses it.
     */
    private ConfigParser(String text, int keyType, int valueType, String charset) {
        sections = new Hashtable();
        separator = ",";
        loadText(text, keyType, valueType, charset);
    }

    private final void clearCachedTable() {
        this.cachedKey = null;
        this.cachedTable = null;
    }

    /**
     * Returns the memoized table when the same name is asked again; otherwise it reads sections
     * and remembers the result, even null for an unknown name.
     */
    private final Hashtable lookupSection(String sectionName) {
        if (!sectionName.equals(this.cachedKey)) {
            this.cachedKey = sectionName;
            this.cachedTable = (Hashtable) this.sections.get(sectionName);
        }
        return this.cachedTable;
    }

    private final void parseLines(String text, int keyType, int valueType) {
        int length = text.length();
        int endPos = 0;
        int startPos = 0;

        while (endPos < length) {
            if ((endPos = text.indexOf("\r", startPos)) == -1 && (endPos = text.indexOf("\n", startPos)) == -1) {
                // No line break left: point at the last character.
                endPos += length;
            }

            char endChar = text.charAt(endPos);
            if (endChar == '\n' || endChar == '\r') {
                parseLine(text, startPos, endPos, keyType, valueType);
                if (length > ++endPos) {
                    if (text.charAt(endPos) == '\n') {
                        endPos++;
                    }
                }
                startPos = endPos;
            } else {
                endPos++;
            }
        }
        // A one-character tail is not passed on; parseLine would drop it anyway for being shorter
        // than two.
        if (startPos < length - 1) {
            parseLine(text, startPos, length, keyType, valueType);
        }
    }

    // Lines starting with ':' open a section, "//" lines are comments, other lines are "key,value".
    private final void parseLine(String text, int linePos, int lineEndPos, int type1, int type2) {
        // Lines under two characters and lines beginning with "//" are ignored.
        if ((lineEndPos - linePos) < 2)
        	return;
        if ((text.charAt(linePos) == '/') && (text.charAt(linePos + 1) == '/'))
        	return;

        char firstChar = text.charAt(linePos);
        if ((firstChar) == ':') {
            String sectionName = text.substring(linePos + 1, lineEndPos);
            // Repeating the current section name keeps the existing table.
            if (sectionName.equals(this.currentSection)) {
                return;
            }
            this.currentSection = sectionName;
            this.currentTable = lookupSection(this.currentSection);
            // A new name gets an empty table. The memo is cleared because lookupSection just
            // stored null for this name, and a later lookup would otherwise return that null.
            if (this.currentTable == null) {
                this.currentTable = new Hashtable();
                this.sections.put(this.currentSection, this.currentTable);
                clearCachedTable();
            }
        } else {
            int sepPos = text.indexOf(separator, linePos);
            // indexOf searches past this line, so the separator counts only if it falls before
            // lineEndPos. sepPos > 0 also rejects a separator at index 0 of the whole text.
            if ((sepPos > 0) && (sepPos < lineEndPos)) {
            	Object keyObj = text.substring(linePos, sepPos);
                // Key types 0 to 2 all turn the key into an Integer, and text that does not parse
                // becomes -1, so several bad keys share one entry and the last one wins. Other
                // types keep the String.
                switch (type1) {
                    case 0:
                    case 1:
                    case 2:
                    	try {
                            keyObj = Integer.valueOf((String) keyObj);
						} catch (Exception e) {
							keyObj = new Integer(-1);
						}
                        break;
                    default:
                        break;
                }
                Object valObj = text.substring(sepPos + 1, lineEndPos);
                Object processedValue = null;
                // Value types 0 to 3 become int, short, byte or trimmed String arrays, 4 becomes a
                // DataReader, and anything else stays the raw String. Values are always split on
                // ',' here, not on separator.
                switch (type2) {
                    case 0:
                        processedValue = parseTokens((String) valObj, 0, ",", 0);
                        break;
                    case 1:
                    	processedValue = parseTokens((String) valObj, 0, ",", 1);
                        break;
                    case 2:
                    	processedValue = parseTokens((String) valObj, 0, ",", 2);
                        break;
                    case 3:
                    	processedValue = parseTokens((String) valObj, 0, ",", 3);
                        break;
                    case 4:
                    	processedValue = parseTable((String) valObj, 0, ",");
                        break;
                    default:
                        processedValue = valObj;
                        break;
                }
                // parseTokens returns null for an empty value, so such entries are not stored.
                if (processedValue != null) {
                    this.currentTable.put(keyObj, processedValue);
                }
            }
        }
    }

    /**
     * Splits text at delim into trimmed strings, the same as parseTokens with type 3.
     */
    public static final String[] splitToStrings(String text, int offset, String delim) {
        return (String[]) parseTokens(text, 0, delim, 3);
    }

    // type: 0 = int[], 1 = short[], 2 = byte[], 3 = trimmed String[].
    public static final Object parseTokens(String text, int offset, String delim, int type) {
        // Null text, empty text or a null delim gives null. An empty delim yields the whole text
        // as one token. "1,2," splits into "1", "2" and a trailing empty token, because a position
        // equal to textLen still takes one more substring.
        if (text == null || delim == null) {
            return null;
        }
        int textLen;
        if ((textLen = text.length()) == 0) {
            return null;
        }
        tokenCount = 0;
        tokens = new String[70];
        int delimLen;
        if ((delimLen = delim.length()) != 0) {
            int currentPos = 0;
            while (true) {
                if (currentPos > textLen) {
                    break;
                }
                int nextPos = text.indexOf(delim, currentPos);
                if (nextPos < 0) {
                    nextPos = textLen;
                }
                tokens[tokenCount++] = text.substring(currentPos, nextPos);
                currentPos = nextPos + delimLen;
                // After 69 tokens, the rest of the text, delimiters included, becomes the 70th
                // token, so the buffer never overflows.
                if (tokenCount >= 69 && currentPos <= textLen) {
                    tokens[tokenCount++] = text.substring(currentPos, textLen);
                    break;
                }
            }
        } else {
            tokens[tokenCount++] = text;
        }
        Object result = null;
        switch (type) {
            case 0:
                int[] intArray = new int[tokenCount - offset];
                for (int i = intArray.length - 1; i >= 0; i--) {
                    intArray[i] = Integer.valueOf(tokens[i + offset]);
                }
                result = intArray;
                break;
            case 1:
            	// The casts keep only the low bits: 70000 becomes 4464 as a short, and 200 becomes
            	// -56 as a byte.
            	short[] shortArray = new short[tokenCount - offset];
                for (int i = shortArray.length - 1; i >= 0; i--) {
                    shortArray[i] = (short) Integer.valueOf(tokens[i + offset]).intValue();
                }
                result = shortArray;
                break;
            case 2:
            	byte[] byteArray = new byte[tokenCount - offset];
                for (int i = byteArray.length - 1; i >= 0; i--) {
                    byteArray[i] = (byte) Integer.valueOf(tokens[i + offset]).intValue();
                }
                result = byteArray;
                break;
            case 3:
            	String[] strArray = new String[tokenCount - offset];
                for (int i = strArray.length - 1; i >= 0; i--) {
                	strArray[i] = tokens[i + offset].trim();
                    tokens[i + offset] = null;
                }
                result = strArray;
                break;
        }
        // Drops the shared buffer so the next call starts from a fresh one.
        tokens = null;
        tokenCount = 0;
        if (type == 0) {
            return (int[]) result;
        }
        if (type == 1) {
            return (short[]) result;
        }
        if (type == 2) {
            return (byte[]) result;
        }
        return (String[]) result;
    }

    // Numeric tokens go to the int array; tokens that are not numbers stay in the string array.
    private static DataReader parseTable(String text, int offset, String delim) {
        DataReader table = null;
        String[] tokensArray = (String[]) parseTokens(text, 0, delim, 3);
        if (tokensArray == null) {
            return null;
        }
        // A token that fails to parse leaves 0 in intArray and keeps its string, while a parsed
        // one is nulled in tokensArray. For "5,abc" the arrays end as [5, 0] and [null, "abc"].
        int[] intArray = new int[tokensArray.length];
        for (int i = tokensArray.length - 1; i >= 0; i--) {
            try {
                intArray[i] = Integer.parseInt(tokensArray[i]);
                tokensArray[i] = null;
            } catch (Exception e) {
            }
        }
        table = DataReader.create();
        table.setIntValues(intArray);
        table.setStringValues(tokensArray);
        return table;
    }

    /**
     * A null byte array leaves the section map empty. Any exception while reading or decoding is
     * swallowed and keeps whatever sections were parsed so far.
     */
    private ConfigParser loadText(String filename, int keyType, int valueType, String charset) {
        try {
            byte[] bytes;
            if ((bytes = TilesetHelper.toBytes(filename)) != null) {
                parseLines(new String(bytes, charset), keyType, valueType);
                return this;
            }
            return this;
        } catch (Exception e) {
            return this;
        }
    }

    /**
     * Returns the named section's table, or null if the text has no such section. The table
     * outlives the clear below, since clearing drops only the map's references to it.
     */
    public static final Hashtable loadTable(String filename, int keyType, int valueType, String sectionName, String charset) {
        Hashtable table = null;
        ConfigParser config = null;
        config = new ConfigParser(filename, keyType, valueType, charset);
        table = config.lookupSection(sectionName);
        config.clearCachedTable();
        config.sections.clear();
        config.sections = null;
        return table;
    }
}
