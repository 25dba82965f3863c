/*
 * Checks that DataReader2 reads and writes little-endian values and moves its cursor.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataReader2Test {

	@Test
	public void readsLittleEndianSignedAndUnsigned() {
		// Bytes fe, 34 12, ff ff and 78 56 34 12 give 254 unsigned, 0x1234, -1 as a signed short
		// and 0x12345678, which leaves the cursor at 9.
		DataReader2 reader = new DataReader2(new byte[] {(byte) 0xfe, 0x34, 0x12, (byte) 0xff, (byte) 0xff, 0x78, 0x56, 0x34, 0x12});
		assertEquals(254, reader.read());
		assertEquals(0x1234, reader.readShort());
		assertEquals(-1, reader.readShort());
		assertEquals(0x12345678, reader.readInt());
		assertEquals(9, reader.position);
	}

	@Test
	public void writesWhatItReadsAndSkipsToAnAbsolutePosition() {
		DataReader2 writer = new DataReader2(new byte[7]);
		writer.writeByte(-3);
		writer.writeShort(-2);
		writer.writeInt(70000);
		DataReader2 reader = new DataReader2(writer.buffer);
		assertEquals(-3, reader.readByte());
		// Moves to 1 + 2 = 3, past the byte and the short, to the int.
		reader.skip(1, 2);
		assertEquals(70000, reader.readInt());
	}
}
