/*
 * Checks three engine parts against small inputs: table loading from an ini resource, animation
 * stepping with its frame events, and text line breaking. The MIDlet is started once, before any
 * test, because resources load through it.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The engine rules the start rests on, with the MIDlet loaded (resources come through it) and the game not yet running. */
public class EngineTest {

	@BeforeClass
	public static void loadTheMidlet() {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.dorverel.app.JYWrapper"});
	}

	@Test
	public void iniTablesAreReadBySectionKeyTypeAndValueType() {
		// Modes 0, 0 give int rows under Integer keys; modes 0, 1 give the same row as shorts;
		// modes 3, 4 give DataReader rows under string keys.
		Hashtable rows = ConfigParser.loadTable("/tables.ini", 0, 0, "ROWS", "UTF-8");
		assertEquals(2, rows.size());
		assertArrayEquals(new int[] {10, 20, 30}, (int[]) rows.get(new Integer(1)));
		assertArrayEquals(new int[] {-4, 5}, (int[]) rows.get(new Integer(2)));
		assertArrayEquals(new short[] {-4, 5}, (short[]) ConfigParser.loadTable("/tables.ini", 0, 1, "ROWS", "UTF-8").get(new Integer(2)));

		Hashtable mixed = ConfigParser.loadTable("/tables.ini", 3, 4, "MIXED", "UTF-8");
		DataReader layout = (DataReader) mixed.get("LAYOUT");
		assertEquals("/t0/o", layout.getString(0));
		assertEquals("/t0/m", layout.getString(1));
		DataReader size = (DataReader) mixed.get("INT");
		assertEquals(320, size.getInt(2));
		// A numeric field has no string at its index, so getString gives null there.
		assertNull(size.getString(2));

		// A section the file lacks gives null, not an empty table.
		assertNull(ConfigParser.loadTable("/tables.ini", 0, 0, "NONE", "UTF-8"));
	}

	/** One blank 8x8 module and an event module; frame 1 carries the event; animation 0 shows frame 0 for 2 ticks, then frame 1 for 1. */
	private static byte[] eventSprite() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int[] bytes = {
			0xdf, 0x05, 0, 0, 0, 0,                                  // version 0x05DF, export flags 0
			2, 0, 0, 8, 8, 250, 0x44, 0x33, 0x22, 0x11, 7, 0, 8, 0, 9, 0, 4, 0, // modules: blank 8x8; event (colour, 4 shorts)
			3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0,               // frame modules: 0, 0, 1
			2, 0, 1, 0, 0, 0, 2, 0, 1, 0,                            // frames: 1 module from 0, 2 modules from 1
			0, 0, 0, 0, 0, 0, 0, 0,                                  // frame rects
			2, 0, 0, 2, 0, 0, 0, 1, 1, 0, 0, 0,                      // animation frames: frame 0 for 2 ticks, frame 1 for 1
			1, 0, 2, 0, 0, 0};                                       // animation 0: 2 frames from 0
		for (int i = 0; i < bytes.length; i++) {
			b.write(bytes[i]);
		}
		return b.toByteArray();
	}

	@Test
	public void spriteAnimationsStepTheirFramesLoopOrEndAndHandEachFrameEventOnce() {
		Sprite2 definition = new Sprite2();
		definition.load(eventSprite(), 0);
		GameEngine.currentGraphics = Image.createImage(16, 16).getGraphics();
		final int[][] events = new int[2][];
		Sprite sprite = new Sprite(definition, 0, 0);
		sprite.dispatch(new Listener() {
			public boolean handleFrameEvent(int[] event) {
				// The first event goes to slot 0 and any later one to slot 1, so slot 1 shows
				// whether an event was handed on twice.
				events[events[0] == null ? 0 : 1] = event;
				return true;
			}
		});
		sprite.setAnimation(0, 1);
		// Trace: frame 0 lasts 2 ticks, so the first update only counts ticks to 1, and the second
		// reaches 2 and moves to frame 1.
		sprite.update();
		assertEquals(0, sprite.getCurrentPalette());
		sprite.update();
		assertEquals(1, sprite.getCurrentPalette());
		sprite.paint();
		// The first paint hands on frame 1's event and clears frameEntered; the second paint sends
		// nothing.
		sprite.paint();
		assertArrayEquals(new int[] {0x11223344, 7, 8, 9, 4}, events[0]);
		assertNull("a frame's event is handed on once", events[1]);
		assertFalse(sprite.isFinished());
		// Frame 1 lasts one tick, and it is the last frame, so loops goes from 1 to 0 and the
		// animation ends.
		sprite.update();
		assertTrue("one loop ends the animation", sprite.isFinished());

		sprite.setAnimation(0, -1);
		// A finished animation restarts on setAnimation; the three ticks go frame 0, frame 1,
		// then, with loops at -1, back to frame 0.
		for (int i = 0; i < 3; i++) {
			sprite.update();
		}
		assertFalse(sprite.isFinished());
		assertEquals("endless animations start over", 0, sprite.getCurrentPalette());
		assertArrayEquals(new int[] {0, 0, 8, 8}, sprite.getBounds(0, 0));
	}

	@Test
	public void textBreaksAtTheWidthAndAtLineBreaks() {
		TextRenderer text = new TextRenderer("/jy.png", new int[] {0xffffff, 0});
		assertEquals(12, text.getFontHeight());
		// Each glyph takes 6 + 1 = 7, so two fit in 20 (14) and a third would need 21; as
		// asserted, lines[0] counts the lines and lines[1], [3], [5] hold their end offsets 2, 4,
		// 5.
		short[] lines = text.computeLineBreaks("ABCDE", 20);
		assertEquals("glyphs 6 wide + 1 spacing: two to a line of 20", 3, lines[0]);
		assertEquals(2, lines[1]);
		assertEquals(4, lines[3]);
		assertEquals(5, lines[5]);
		lines = text.computeLineBreaks("AB\nC\\nD", 200);
		assertEquals(3, lines[0]);
		assertEquals(2, lines[1]);
		assertEquals("an escaped \\n ends its line after the escape", 6, lines[3]);
	}
}
