package app.game;

/** One parsed table row: the numbers in ints, the other tokens in strings at the same index. */
public final class DataReader {

	private int[] ints;
	private String[] strings;

	public static DataReader create() {
		return new DataReader();
	}

	/** Keeps a copy: callers fill many rows from one scratch array (ItemStorage.loadBags). */
	public void setIntValues(int[] values) {
		ints = new int[values.length];
		System.arraycopy(values, 0, ints, 0, values.length);
	}

	/**
	 * Copies too, so one scratch array can fill many rows.
	 */
	public void setStringValues(String[] values) {
		strings = new String[values.length];
		System.arraycopy(values, 0, strings, 0, values.length);
	}

	public int getInt(int index) {
		return ints[index];
	}

	public void setField(int index, int value) {
		ints[index] = value;
	}

	/**
	 * Returns the stored array itself; writes through it change this row, as setField does.
	 */
	public int[] getData() {
		return ints;
	}

	public String getString(int index) {
		return strings[index];
	}

	public String[] getStrings() {
		return strings;
	}
}
