package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Glyph font loaded from a packed resource: a 16-bit little-endian glyph count, one byte glyph
 * height, one byte of bits per sample (1 or 2), then for each glyph a 16-bit little-endian char
 * code, one width byte and its packed samples.
 */
public final class BitmapFont
{
	private int				color;
	private int				borderColor;
	public int				spaceWidth;
	private boolean			borderEnabled;
	/**
	 * Applied in drawChar only when its alpha byte is not 0xff, so the default leaves colors
	 * untouched.
	 */
	private int				tint = 0xff000000;

	/** File format support */
	private int				charCount;
	private char[]			chars;
	private byte[]			widths;
	private int[]			offsets;
	private int				bitDepth;
	private int				pixelShift;
	private int				pixelMask;
	private int				levelMask;
	private int				bitShift;
	private String			charset;
	private byte[]			glyphData;
	/**
	 * Scratch space for one glyph, row-major with the glyph width as the row length. It is sized
	 * for glyphs up to twice glyphSize wide.
	 */
	private int[]			pixels;
	private boolean			loaded	= false;
	private int				glyphSize;

	/** Debugging **/
	private static int		instanceCount	= 0;

	public BitmapFont(String fileName)
	{
		instanceCount++;
		loadFont(fileName);
	}

	public BitmapFont()
	{
		instanceCount++;
	}

	/**
	 * Loads a bitmap font file
	 * 
	 * @param fileName
	 *   Resource path of the font file
	 * @return true if load successful
	 */
	private boolean loadFont(String fileName)
	{
		int total = 0;
		int l;
		// Defaults are set before reading, so they hold even when loading fails. In that case
		// loaded stays false and drawChar draws nothing.
		color = 0xff000000;
		borderColor = 0xff000000;
		borderEnabled = true;
		bitDepth = 1;
		spaceWidth = 6;

		// Class.getResourceAsStream resolves names without a leading slash relative to the class's
		// package.
		if (fileName.charAt(0) != '/')
			fileName = "/" + fileName;

		try
		{
			InputStream fs = null;
			if ((fs = GameCanvas.getResource(fileName)) == null)
			{
				new StringBuffer().append("!!!Error!!! Can't load bitmap font data: ").append(fileName);
				return false;
			}

			// read character count
			charCount = fs.read();
			if (charCount == -1)
				return false; // end of block
			total = fs.read();
			if (total == -1)
				return false; // end of block
			charCount |= (total << 8);
			chars = new char[charCount];
			widths = new byte[charCount];

			// read image size
			glyphSize = fs.read();
			if (glyphSize == -1)
				return false; // end of block
			pixels = new int[(glyphSize * glyphSize) << 1];

			// read bit depth
			bitDepth = fs.read();
			// Samples per byte is 1 << pixelShift: 8 at one bit per sample, 4 at two bits.
			pixelShift = 4 - bitDepth;
			if (bitDepth == 1)
			{
				pixelMask = 7;
				levelMask = 1;
				bitShift = 0;
			}
			else
			{
				pixelMask = 3;
				levelMask = 3;
				bitShift = 1;
			}

			offsets = new int[charCount + 1];
			offsets[0] = 0;
			ByteArrayOutputStream fin2 = new ByteArrayOutputStream();
			byte[] b = new byte[2];
			int j = 0;
			byte[] buffer = new byte[1000];

			// read UNICODE/ASCII mapping and glyph info
			for (int i = 0; i < charCount; i++)
			{
				total = 0;

				while (2 - j > 0)
				{
					j += fs.read(b, j, 2 - j);
					total += j;
				}

				j = 0;
				if (total == -1)
					return false; // end of block

				chars[i] = (char) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));

				if ((l = fs.read()) == -1)
					return false; // end of block

				widths[i] = (byte) l;

				// length of this glyph's packed samples
				l = 1 + ((widths[i] * glyphSize) >> pixelShift);
				while (l - j > 0)
				{
					j += fs.read(buffer, j, l - j);
				}

				j = 0;

				// offsets[i] is where glyph i starts in glyphData; the extra last entry marks the
				// end of the final glyph.
				offsets[i + 1] = offsets[i] + l;

				fin2.write(buffer, 0, l);

				if (l == -1)
					return false; // end of block
			}
			fs.close();
			glyphData = fin2.toByteArray(); // packed samples of all glyphs
			fin2.close();

			// char array -> string conversion to optimize search function
			charset = new String(chars);
			loaded = true;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Set font main color
	 * 
	 * @param color
	 */
	public final void setColor(int color)
	{
		// Alpha is forced opaque, so callers pass 0xRRGGBB.
		this.color = color | 0xff000000;
	}

	/**
	 * Set font border color
	 * 
	 * @param color
	 */
	public final void setBorderColor(int color)
	{
		// -1 equals 0xffffffff, so passing opaque white as a full ARGB value switches the border
		// off; pass 0xffffff instead.
		if (color == -1)
			borderEnabled = false;
		else
		{
			borderEnabled = true;
			borderColor = color | 0xff000000;
		}
	}

	/**
	 * Draw character to the graphics object
	 * 
	 * @param g
	 *   A valid graphics object to be used for drawing
	 * @param ch
	 *   Character to be drawn
	 * @param x
	 *   Screen position to draw to
	 * @param y
	 *   Screen position to draw to
	 * 
	 * @return
	 *   The glyph width of the processed character
	 */
	public final int drawChar(Graphics g, char ch, int x, int y)
	{
		// Space and '|' are answered before the loaded check, so they work without a font; '|'
		// takes no width.
		if (ch == ' ')
			return spaceWidth;
		else if (ch == '|')
			return 0;

		if (!loaded)
			return 0;

		int index = findIndex(ch);
		if (index == -1)
			return 0;
		int csw = charWidth(ch);
		if (g != null)
		{
			// A glyph wholly outside the clip is not drawn, but its width is still returned so the
			// caller's pen advances.
			if (x + csw > g.getClipX() && x <= g.getClipX() + g.getClipWidth())
			{
				if (y + glyphSize <= g.getClipY() || y > g.getClipY() + g.getClipHeight())
					return csw;
			}
			else
			{
				return csw;
			}
		}

		int level;
		int pixs;
		int position1;
		int displacement1;
		int nPixels = glyphSize * widths[index];

		int direction = 0;
		int start = 0;

		int[] pixelsCopy = pixels;

		if (pixelsCopy == null)
			pixelsCopy = new int[nPixels];

		pixs = nPixels;

		while (--pixs >= 0)
		{
			// Samples are read from last to first. The byte index is sample >> pixelShift, and the
			// bit offset within that byte is (sample & pixelMask) << bitShift.
			position1 = pixs >> pixelShift;
			displacement1 = (pixs & pixelMask) << bitShift;
			level = (glyphData[offsets[index] + position1] >> displacement1) & levelMask;

			// Level 1 is the main color, levels 2 and 3 are the border, and level 0 is
			// transparent.
			if (--level == 0)
			{
				pixelsCopy[pixs] = color | 0x0f000000;
			}
			else if ((level > 0) && borderEnabled)
			{
				pixelsCopy[pixs] = borderColor | 0x0f000000;

			}
			else
			{
				pixelsCopy[pixs] = 0x00000000;
			}

			if (pixelsCopy[pixs] != 0)
			{
				if ((tint & 0xff000000) != 0xff000000)
				{
					// Strips off transparency and puts back tint
					pixelsCopy[pixs] &= 0x00ffffff;
					pixelsCopy[pixs] |= tint;
				}
			}
		}

		// Draws the pixel data to the backbuffer
		GameCanvas.drawPixels(g, pixels, 0, csw, x + start, y, csw, glyphSize, true, direction);

		return csw;
	}

	/**
	 * Get font character glyph size
	 * 
	 * @return
	 *   The computed character glyph size
	 */
	public final int getGlyphSize()
	{
		return glyphSize;
	}

	/**
	 * Return the glyph width for a specific character
	 * 
	 * @param ch
	 *   Character to be analysed
	 * @return
	 *   Glyph width of the character
	 */
	public final int charWidth(char ch)
	{
		if (ch == ' ')
			return spaceWidth;
		else if (ch == '|')
			return 0;

		// Requires a loaded font, since charset is null until loadFont succeeds.
		int i = findIndex(ch);
		if (i == -1)
			return 0;
		return widths[i];
	}

	/**
	 * Returns the index of a specific character
	 * 
	 * @param ch
	 *   Character to be processed
	 * @return
	 *   The character's linear index in the font file
	 */
	private int findIndex(char ch)
	{
		return charset.indexOf(ch);
	}
}
