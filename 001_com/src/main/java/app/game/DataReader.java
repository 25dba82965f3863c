package app.game;

/** One parsed table row: the numbers in ints, the other tokens in strings at the same index. */
public final class DataReader {

	private int[] ints;
	private String[] strings;

	public static DataReader create() {
		return new DataReader();
	}

	public void setIntValues(int[] values) {
		ints = values;
	}

	public void setInts(int[] values) {
		ints = values;
	}

	public void setData(int[] values) {
		ints = values;
	}

	public void setStringValues(String[] values) {
		strings = values;
	}

	public void setStrings(String[] values) {
		strings = values;
	}

	public void setTexts(String[] values) {
		strings = values;
	}

	public int getInt(int index) {
		return ints[index];
	}

	public int getValue(int index) {
		return ints[index];
	}

	public int getField(int index) {
		return ints[index];
	}

	public void setField(int index, int value) {
		ints[index] = value;
	}

	public int[] getData() {
		return ints;
	}

	public int[] getInts() {
		return ints;
	}

	public int[] getFields() {
		return ints;
	}

	public String getString(int index) {
		return strings[index];
	}

	public String getText(int index) {
		return strings[index];
	}

	public String[] getStrings() {
		return strings;
	}

	public String[] getNames() {
		return strings;
	}
}
