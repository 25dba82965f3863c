package app.game;

/** Little-endian cursor over a byte array, for reading and writing records. */
public final class DataReader2 {

	public byte[] buffer;
	public int position;

	public DataReader2(byte[] buffer) {
		this.buffer = buffer;
	}

	/** Unsigned byte. */
	public int read() {
		return buffer[position++] & 0xff;
	}

	public byte readByte() {
		return buffer[position++];
	}

	/**
	 * Sign-extends: bytes 0xFF 0xFF read as -1.
	 */
	public short readShort() {
		return (short) (read() | read() << 8);
	}

	/**
	 * Bytes 01 00 00 00 read as 1.
	 */
	public int readInt() {
		return read() | read() << 8 | read() << 16 | read() << 24;
	}

	/** Moves the cursor to position + offset. */
	public void skip(int position, int offset) {
		this.position = position + offset;
	}

	public void writeByte(int value) {
		buffer[position++] = (byte) value;
	}

	/**
	 * Writes the low 16 bits, low byte first; higher bits are dropped.
	 */
	public void writeShort(int value) {
		writeByte(value);
		writeByte(value >> 8);
	}

	public void writeInt(int value) {
		writeShort(value);
		writeShort(value >> 16);
	}
}
