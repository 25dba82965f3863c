/*
 * Parses a little-endian binary sprite description into parallel arrays and draws or measures it.
 * The arrays hold modules (atlas image pieces, rectangles, arcs, triangles), frames that place
 * module references with transform flags, and a table that picks frames with an origin and
 * transform; optional palettes and per-module compressed pixels are also kept. load runs the read*
 * helpers in a fixed order, each returning the position where the next section starts. Drawing
 * goes from drawFrameWithListener through drawModules, which recurses into nested frames, down to
 * drawModule; mirror and rotate bits are composed through lookup tables on the way. getFrameBounds
 * reuses that same path with a null Graphics and static bounds, and decodeModule and
 * transformPixels share static scratch pixel buffers, so that state is common to every instance.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
  /**
   * Shared by every instance: load sleeps in 1 ms steps while it is set, then sets it for its own
   * parse and clears it before returning.
   */
  private static volatile boolean loading = false;

  static
  {
    // PNG building blocks; not used by this class
    byte[] PNG_SIGNATURE =
    {-119, 80, 78, 71, 13, 10, 26, 10};
    byte[] CHUNK_IHDR = {
      73, 72, 68, 82};
    byte[] CHUNK_PLTE = {
      80, 76, 84, 69};
    byte[] CHUNK_TRNS = {
      116, 82, 78, 83};
    byte[] CHUNK_IDAT = {
      73, 68, 65, 84};
    byte[] CHUNK_IEND = {
      73, 69, 78, 68};


    byte[] RGBA_HEADER =
          {8, 6, 0, 0, 0};
    byte[] RGB_HEADER =
          {8, 3, 0, 0, 0};
    byte[] IEND = {
      0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    byte[] ZLIB_BLOCK_HEADER =
          {120, -100, 1};
  }

  /**
   * Set to 1 only inside getFrameBounds; while it is 1, drawModule and drawModules grow the static
   * bounds instead of painting. Because it is static, it affects every instance during that time.
   */
  private static int measuring = 0;



  /**
   * Maps the 3-bit transform (1 = mirror X, 2 = mirror Y, 4 = rotate, as applied in
   * drawFrameWithListener) to the transform code Graphics.drawRegion takes. For example, index 1
   * gives 2, which MIDP defines as TRANS_MIRROR, and index 3 gives 3, TRANS_ROT180.
   */
  private static int[] regionTransforms =
  {0, 2, 1, 3, 5, 7, 4, 6};

  /**
   * Gives the 3-bit transform after an X mirror is applied on top of transform i. Unrotated codes
   * toggle bit 1 (0↔1, 2↔3) and rotated codes toggle bit 2 (4↔6, 5↔7), because after a rotation
   * the axes are exchanged.
   */
  private static int[] mirrorXMap =
  {
    1, 0, 3, 2, 6, 7, 4, 5};

  /**
   * Same as mirrorXMap for a Y mirror: unrotated codes toggle bit 2 (0↔2, 1↔3) and rotated codes
   * toggle bit 1 (4↔5, 6↔7).
   */
  private static int[] mirrorYMap =
  {
    2, 3, 0, 1, 5, 4, 7, 6};

  /**
   * Composes a further rotation onto transform i. Unrotated codes just gain bit 4, while rotated
   * ones map to the unrotated code without it reversed (4→3, 7→0), so rotating an unflipped module
   * twice yields 3, both mirrors, which is a half turn.
   */
  private static int[] rotateMap =
  {
    4, 5, 6, 7, 3, 2, 1, 0};




  /**
   * Number of entries in the module table; every per-module array below has this length, and a
   * value of 0 or less makes load stop before palettes.
   */
  private int moduleCount;


  /**
   * Per-module slot in images for atlas-backed modules; filled only when export flag 0x4 is set,
   * otherwise each entry stays 0.
   */
  private byte[] imageIndices;

  /**
   * Source position of each module inside its atlas image, used by drawRegion; allocated only when
   * export flag 0x20 is set.
   */
  private short[] offsetX;

  private short[] offsetY;

  /**
   * Stored as signed bytes but always read through getModuleWidth/getModuleHeight with & 0xFF, so
   * sizes range 0..255.
   */
  private byte[] moduleWidths;

  private byte[] moduleHeights;


  /**
   * Flattened points of all arc and triangle modules: 2 values per arc (start angle, arc angle)
   * and 4 per triangle (two vertex offsets).
   */
  private short[] polyPoints;

  /**
   * Pairs of (module number, start in polyPoints), one pair per arc or triangle module, searched
   * linearly by getPolyIndex.
   */
  private short[] polyIndex;


  /**
   * Number of module references per frame; only one of frameCounts and frameCountsWide exists,
   * chosen by export flag 0x800 (set means byte counts).
   */
  private byte[] frameCounts;

  private short[] frameCountsWide;

  /**
   * Index of each frame's first record in moduleX, moduleY, moduleFlags and the module id arrays.
   */
  private short[] frameStart;

  /**
   * Records of four values (x, y, w, h), stored as bytes without flag 0x400 and as shorts with it;
   * getModuleOffset reads them.
   */
  private byte[] transformData;

  private short[] frameExtData;

  /**
   * Prefix sums of record counts per frame, one entry longer than the frame count, so records of
   * frame f lie between frameBounds[f] and frameBounds[f + 1].
   */
  private short[] frameBounds;


  /**
   * Module or nested-frame number of each frame record; byte form without flag 0x100000, short
   * form with it.
   */
  private byte[] moduleImageRefs;

  private short[] moduleIdsWide;

  /**
   * Per-record bits: low 3 are the transform, 0x4 also swaps width and height, 0x10 marks a nested
   * frame, and 0xC0 supplies two extra high bits of the byte-sized id.
   */
  private byte[] moduleFlags;

  private short[] moduleX;

  private short[] moduleY;


  /**
   * Entry count per group, returned by getModuleRef; moduleSizes (bytes) with flag 0x80000 and
   * moduleRefIds (shorts) without it.
   */
  private byte[] moduleSizes;

  private short[] moduleRefIds;

  /**
   * First entry of each group in the table read by readImageIndices; callers address that table as
   * moduleStart[frame] + module.
   */
  private short[] moduleStart;


  /**
   * Frame number of each table entry; byte-sized ids get two more high bits from pixelFlags &
   * 0xC0, just like module ids in drawModules.
   */
  private byte[] pixelIndices;

  private short[] pixelIndicesWide;

  private byte[] paletteIndices;

  /**
   * Signed per-entry origin that is added to the draw position after mirroring and rotation.
   */
  private byte[] originX;

  private byte[] originY;

  /**
   * Low 4 bits hold the entry's own transform and 0xC0 extends the frame number.
   */
  private byte[] pixelFlags;


  /**
   * Compressed pixels of all modules joined back to back; moduleDataOffsets gives where each
   * module's data starts.
   */
  private byte[] pixelData;

  private int[] moduleDataOffsets;


  /**
   * Bit set that selects field widths and optional sections in every read* method and in the
   * drawing code, so it must be read before any of them run.
   */
  private int exportFlags;


  private short[][] paletteShortCache;

  /**
   * Up to 16 decoded ARGB palettes, each paletteSize entries long.
   */
  private int[][] palettes;

  public int paletteCount;

  private int paletteSize;

  /**
   * Palette used by decodeModule and drawModule; buildPaletteImages swaps it temporarily and
   * restores it.
   */
  private int currentPalette;

  /**
   * Set by readPalettes and normalizeColor when any color or pixel format can be non-opaque;
   * passed on to GameEngine.drawPixelsWithFlags.
   */
  private boolean hasTransparentColors;


  /**
   * Atlas images indexed by imageIndices; load creates three empty slots.
   */
  private Image images[];

  private short pixelFormat;

  /**
   * For the run-length formats, the low pixelIndexShift bits of a data byte select the palette
   * entry and the remaining high bits give the run length.
   */
  private int pixelIndexMask;

  private int pixelIndexShift;

  private int[][][] paletteBitmaps;

  /**
   * Prebuilt images per palette and module, filled by buildPaletteImages and preferred by
   * drawModule over decoding.
   */
  private Image[][] paletteImages;



  /**
   * Module kinds: 0 image, 1 rectangle outline, 2 filled rectangle, 3 arc, 4 filled arc, 5 size
   * only, 6 triangle outline, 7 filled triangle.
   */
  private byte[] moduleTypes;

  /**
   * ARGB color of each shape module, little-endian in the data.
   */
  private int[] colors;



  /**
   * Bounds collected while measuring is 1; static, so a measurement must finish before another one
   * starts.
   */
  private static int boundsMinX;
  private static int boundsMinY;
  private static int boundsMaxX;
  private static int boundsMaxY;

  /**
   * Shared output of getFrameWidth and getFrameHeight; its contents are overwritten on each call.
   */
  private static int[] scratchBounds = new int[4];

  /**
   * Set only for the duration of drawFrameWithListener; drawModule hands triangle outline data to
   * it when it is collecting shapes.
   */
  private Sprite listener = null;
  /**
   * When true, drawModules and drawModule skip pieces whose box lies fully outside the current
   * clip.
   */
  private boolean clipCheckEnabled = true;

  /**
   * Controls every explicit System.gc() call in this class.
   */
  private static boolean gcEnabled = true;

  // Parses a sprite from the start of the buffer; the offset argument is not used.
  public final void load(byte data[], int strtPos)
  {
    // Waits for any parse running in another thread to clear the shared flag before this one
    // starts; an interrupt only ends the wait early.
    try
    {
      while (loading)
      {
        Thread.sleep(1L);
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    loading = true;
  
    try
    {
      // A null buffer clears the flag and returns with nothing loaded.
      if (data == null)
      {
        loading = false;
        return;
      }
      if (gcEnabled)
        System.gc();
  
      int tmpPos = 0;
  
      // Every 16-bit field in the format is little-endian, low byte first; for example the bytes
      // 0xDF 0x05 give 0x05DF.
      short verCode = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
  
      if (verCode != 1503)
      {
        new StringBuffer().append("zSprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(verCode)).append(")");
      }
  
      // The 32-bit flag word is read before any section, because every reader below chooses field
      // sizes and optional parts from it.
      this.exportFlags = ((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8) + ((data[(tmpPos++)] & 0xFF) << 16) + ((data[(tmpPos++)] & 0xFF) << 24));
  
      // The sections must be read in this order, since each reader starts at the position the
      // previous one returned.
      tmpPos = readModuleTable(tmpPos, data);
  
      tmpPos = readModuleRefs(tmpPos, data);

      tmpPos = readFrames(tmpPos, data);
  
      tmpPos = readImageIndices(tmpPos, data);
  
      tmpPos = readModuleIds(tmpPos, data);
  
      // Without modules there is nothing to draw, so the parse returns before palettes are read
      // and before images is allocated.
      if (this.moduleCount <= 0)
      {
        if (gcEnabled)
          System.gc();
        loading = false;
        return;
      }
      if ((this.exportFlags & 0x1000000) != 0)
        tmpPos = readPalettes(tmpPos, data);

      this.images = new Image[3];
      this.images[0] = null;
  
      if (gcEnabled)
        System.gc();


    }
    catch (Exception ex)
    {
      // Any exception during parsing is printed and swallowed; the fields keep whatever was filled
      // before the failure.
      new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(ex);
      ex.printStackTrace();
    }
    loading = false;
  }

  /**
   * Each module record starts with a type byte, followed by fields that depend on the type: 0 has
   * an optional image slot byte (flag 0x4), optional offset shorts (flag 0x20) and width and
   * height bytes; 255, 254 and 253 have a 4-byte color (not 253) and width and height; 252 and 251
   * have a color, width and height, and two shorts; 250 and 249 have a color and four shorts,
   * without width and height. Returns the position after the table.
   */
  private int readModuleTable(int tmpPos, byte[] data)
  {
    this.moduleCount = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
  
    if (this.moduleCount > 0)
    {
      short[] offX = null;short[] offY = null;
  
      if ((this.exportFlags & 0x20) != 0)
      {
        this.offsetX = (offX = new short[this.moduleCount]);
        this.offsetY = (offY = new short[this.moduleCount]);
      }
  
      byte[] imgInd = this.imageIndices = new byte[this.moduleCount];
      byte[] width = this.moduleWidths = new byte[this.moduleCount];
      byte[] height = this.moduleHeights = new byte[this.moduleCount];
  
      int polyPointsCount = 0;
      int polyPointsTotalLength = 0;
      short[][] polyPointsTmp = null;
  
      byte[] types = this.moduleTypes = new byte[this.moduleCount];
      int[] colr = this.colors = new int[this.moduleCount];
  
      // Only the two polygon flags are reset for each module; the other read flags are set again
      // by every recognised type byte.
      boolean readColor = false;boolean readOffsetXY = false;boolean readSizeWH = false;boolean readPoly2 = false;boolean readPoly4 = false;
      // When set, a type-0 record carries one extra byte naming its atlas image slot.
      boolean imagesAvalables = (this.exportFlags & 0x4) != 0;
  
      for (int curModule = 0; curModule < this.moduleCount; curModule++)
      {
        readPoly2 = false;
        readPoly4 = false;

        // The type byte is consumed only by a recognised branch.
        if ((data[tmpPos] & 0xFF) == 0)
        {
          tmpPos++;

          types[curModule] = 0;

          if (imagesAvalables)
          {
            imgInd[curModule] = data[(tmpPos++)];
          }
          readColor = false;
          readOffsetXY = true;
          readSizeWH = true;
        }
        else if ((data[tmpPos] & 0xFF) == 255)
        {
          tmpPos++;

          types[curModule] = 1;

          readColor = true;
          readOffsetXY = false;
          readSizeWH = true;
        }
        else if ((data[tmpPos] & 0xFF) == 254)
        {
          tmpPos++;

          types[curModule] = 2;

          readColor = true;
          readOffsetXY = false;
          readSizeWH = true;
        }
        else if ((data[tmpPos] & 0xFF) == 253)
        {
          tmpPos++;

          types[curModule] = 5;

          readColor = false;
          readOffsetXY = false;
          readSizeWH = true;
        }
        else if ((data[tmpPos] & 0xFF) == 252)
        {
          tmpPos++;

          types[curModule] = 3;

          readColor = true;
          readOffsetXY = false;
          readSizeWH = true;
          readPoly2 = true;

          polyPointsCount++;
          polyPointsTotalLength += 2;
        }
        else if ((data[tmpPos] & 0xFF) == 251)
        {
          tmpPos++;

          types[curModule] = 4;

          readColor = true;
          readOffsetXY = false;
          readSizeWH = true;
          readPoly2 = true;

          polyPointsCount++;
          polyPointsTotalLength += 2;
        }
        else if ((data[tmpPos] & 0xFF) == 250)
        {
          tmpPos++;

          types[curModule] = 6;

          readColor = true;
          readOffsetXY = false;
          readSizeWH = false;
          readPoly4 = true;

          polyPointsCount++;
          polyPointsTotalLength += 4;
        }
        else if ((data[tmpPos] & 0xFF) == 249)
        {
          tmpPos++;

          types[curModule] = 7;

          readColor = true;
          readOffsetXY = false;
          readSizeWH = false;
          readPoly4 = true;

          polyPointsCount++;
          polyPointsTotalLength += 4;
        }
        else
        {
          new StringBuffer().append("Invalid module type : ").append(data[tmpPos] & 0xFF).append("   module &").append(curModule);
        }

        if (readColor)
        {
          // Colors are 32-bit little-endian ARGB.
          colr[curModule] = ((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8) + ((data[(tmpPos++)] & 0xFF) << 16) + ((data[(tmpPos++)] & 0xFF) << 24));
        }



        // Offsets exist only for type 0, and only when the file was exported with flag 0x20, which
        // is also the only case where offX and offY were allocated.
        if ((readOffsetXY) && ((this.exportFlags & 0x20) != 0))
        {
          offX[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));

          offY[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        }

        // Each of the two size bytes is stored raw and read back unsigned, so 200 is kept as -56
        // but getModuleWidth returns 200.
        if (readSizeWH)
        {
          width[curModule] = data[(tmpPos++)];
          height[curModule] = data[(tmpPos++)];
        }

        if (readPoly2)
        {
          // The temporary per-module table is created lazily, so files without arcs or triangles
          // allocate nothing for polygons.
          if (polyPointsTmp == null)
          {
            polyPointsTmp = new short[this.moduleCount][];
          }
          short[] tmpPoly = new short[2];
  
          tmpPoly[0] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
          tmpPoly[1] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
  
          polyPointsTmp[curModule] = tmpPoly;
        }
  
        if (readPoly4)
        {
          if (polyPointsTmp == null)
          {
            polyPointsTmp = new short[this.moduleCount][];
          }
          short[] tmpPoly = new short[4];
  
          tmpPoly[0] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
          tmpPoly[1] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
  
          tmpPoly[2] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
          tmpPoly[3] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
  
          polyPointsTmp[curModule] = tmpPoly;
        }
      }
  
      // Packs the per-module point arrays in module order. For example, an arc at module 2 and a
      // triangle at module 5 give polyPoints of length 6 and polyIndex {2, 0, 5, 2}.
      if (polyPointsCount > 0)
      {
        this.polyPoints = new short[polyPointsTotalLength];
        this.polyIndex = new short[polyPointsCount << 1];
  
        int polyIndexPos = 0;
        short poliPointTmpPos = 0;
  
        for (short polyCurr = 0; polyCurr < this.moduleCount; polyCurr = (short)(polyCurr + 1))
        {
          int numOfPointsReqired = -1;
  
          if ((types[polyCurr] == 3) || (types[polyCurr] == 4))
          {
            numOfPointsReqired = 2;
          }
          else if ((types[polyCurr] == 6) || (types[polyCurr] == 7))
          {
            numOfPointsReqired = 4;
          }
  
          if (numOfPointsReqired <= 0)
            continue;
          this.polyIndex[(polyIndexPos << 1)] = polyCurr;
          this.polyIndex[((polyIndexPos << 1) + 1)] = poliPointTmpPos;
  
          for (int pointCurr = 0; pointCurr < numOfPointsReqired; pointCurr++)
          {
            this.polyPoints[poliPointTmpPos] = polyPointsTmp[polyCurr][pointCurr];
            poliPointTmpPos = (short)(poliPointTmpPos + 1);
          }
  
          // The temporary array is dropped once copied, so only the packed arrays stay alive.
          polyPointsTmp[polyCurr] = null;
  
          polyIndexPos++;
        }
      }
    }

    return tmpPos;
  }


  /**
   * Each frame record is a module id (1 byte, or 2 with flag 0x100000), x and y (signed bytes, or
   * shorts with flag 0x400) and one flag byte. Returns the position after the last record.
   */
  private int readModuleRefs(int tmpPos, byte[] data)
  {
    short curModule = 0;

    short modulesCount = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
    short[] imgRefWide = null;byte[] imgRef = null;
    short[] offX = null;short[] offY = null;
    byte[] flags = null;

    if (modulesCount > 0)
    {
      if ((this.exportFlags & 0x100000) != 0)
      {
        this.moduleIdsWide = (imgRefWide = new short[modulesCount]);
      }
      else
      {
        this.moduleImageRefs = (imgRef = new byte[modulesCount]);
      }
      this.moduleX = (offX = new short[modulesCount]);
      this.moduleY = (offY = new short[modulesCount]);

      this.moduleFlags = (flags = new byte[modulesCount]);

      for (curModule = 0; curModule < modulesCount; curModule = (short)(curModule + 1))
      {
        if ((this.exportFlags & 0x100000) != 0)
        {
          imgRefWide[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        }
        else
        {
          imgRef[curModule] = data[(tmpPos++)];
        }

        if ((this.exportFlags & 0x400) == 0)
        {
          // Byte offsets are sign-extended, so each ranges from -128 to 127.
          offX[curModule] = data[(tmpPos++)];
          offY[curModule] = data[(tmpPos++)];
        }
        else {
          offX[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
          offY[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        }

        flags[curModule] = data[(tmpPos++)];
      }

    }

    return tmpPos;
  }

  /**
   * With flag 0x8000 an extra block of four-value records comes first, with its count. Each frame
   * then has a count (short, or byte with flag 0x800), a start short and, with 0x8000, a byte with
   * its number of those records. Without flag 0x1000, 4 or 8 bytes per frame follow; they are
   * skipped and not kept.
   */
  private int readFrames(int tmpPos, byte[] data)
  {
    short curFrame = 0;
    short[] countWide = null;
    byte[] count = null;
    short[] frameBoundsTmp = null;

    if ((this.exportFlags & 0x8000) != 0)
    {
      short shortCounter = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
      if ((this.exportFlags & 0x400) == 0)
      {
        this.transformData = new byte[shortCounter << 2];
        // Byte-sized records are copied in one block: 4 bytes per record.
        System.arraycopy(data, tmpPos, this.transformData, 0, shortCounter << 2);
        tmpPos += (shortCounter << 2);
      }
      else {
        this.frameExtData = new short[shortCounter << 2];
        short[] tmpExt = this.frameExtData;
        for (int i = 0; i < shortCounter << 2; i++)
        {
          tmpExt[i] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        }
      }
    }

    short framesCounter = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);

    if (framesCounter > 0)
    {
      if ((this.exportFlags & 0x800) == 0)
      {
        this.frameCountsWide = (countWide = new short[framesCounter]);
      }
      else {
        this.frameCounts = (count = new byte[framesCounter]);
      }
      this.frameStart = new short[framesCounter];

      if ((this.exportFlags & 0x8000) != 0)
      {

        // One slot more than there are frames, so the end of the last frame's range can be read as
        // frameBounds[f + 1].
        this.frameBounds = (frameBoundsTmp = new short[framesCounter + 1]);
      }

      short totalModulesCount = 0;

      for (curFrame = 0; curFrame < framesCounter; curFrame = (short)(curFrame + 1))
      {
        if ((this.exportFlags & 0x800) == 0)
        {
          countWide[curFrame] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        }
        else {
          count[curFrame] = data[(tmpPos++)];
        }

        this.frameStart[curFrame] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));

        if ((this.exportFlags & 0x8000) != 0)
        {
          if ((this.exportFlags & 0x8000) != 0)
          {
            // Running sum: record counts 2, 0, 3 give frameBounds {0, 2, 2, 5}.
            frameBoundsTmp[curFrame] = totalModulesCount;
            totalModulesCount = (short)(totalModulesCount + data[(tmpPos++)]);
          }
        }
      }

      if ((this.exportFlags & 0x8000) != 0)
      {
        frameBoundsTmp[(frameBoundsTmp.length - 1)] = totalModulesCount;
      }

      if ((this.exportFlags & 0x1000) == 0)
      {
        if ((this.exportFlags & 0x400) == 0)
        {
          // Skips the per-frame block without storing it: 4 bytes each, or 8 when values are
          // shorts.
          tmpPos = tmpPos + (framesCounter << 2);
        }
        else {
          tmpPos = tmpPos + (framesCounter << 3);
        }
      }

    }

    return tmpPos;
  }

  /**
   * Reads the table that drawFrameWithListener indexes. Each entry is a frame id (1 byte, or 2
   * with flag 0x200000), then one byte each for paletteIndices, originX, originY and pixelFlags.
   */
  private int readImageIndices(int tmpPos, byte[] data)
  {
    short curImg = 0;

    short imgIndCounter = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);

    if (imgIndCounter > 0)
    {
      short[] indWide = null;
      byte[] ind = null;
      byte[] palInd = null;byte[] palX = null;byte[] palY = null;

      byte[] palFlags = null;

      if ((this.exportFlags & 0x200000) != 0)
      {
        this.pixelIndicesWide = (indWide = new short[imgIndCounter]);
      }
      else {
        this.pixelIndices = (ind = new byte[imgIndCounter]);
      }

      this.paletteIndices = (palInd = new byte[imgIndCounter]);

      this.originX = (palX = new byte[imgIndCounter]);
      this.originY = (palY = new byte[imgIndCounter]);

      this.pixelFlags = (palFlags = new byte[imgIndCounter]);

      for (curImg = 0; curImg < imgIndCounter; curImg = (short)(curImg + 1))
      {
        if ((this.exportFlags & 0x200000) != 0)
          indWide[curImg] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        else
          ind[curImg] = data[(tmpPos++)];
        palInd[curImg] = data[(tmpPos++)];
  
        palX[curImg] = data[(tmpPos++)];
        palY[curImg] = data[(tmpPos++)];
  
        palFlags[curImg] = data[(tmpPos++)];
      }
    }

    return tmpPos;
  }

  /**
   * Reads the groups over that table: each entry is a count (short, or byte with flag 0x80000)
   * followed by the group's start index as a short.
   */
  private int readModuleIds(int tmpPos, byte[] data)
  {
    short curModule = 0;

    short modRefCount = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
    short[] ids = null;
    byte[] sizes = null;
    short[] start = null;

    if (modRefCount > 0)
    {
      if ((this.exportFlags & 0x80000) == 0)
      {
        this.moduleRefIds = (ids = new short[modRefCount]);
      } else {
        this.moduleSizes = (sizes = new byte[modRefCount]);
      }
      this.moduleStart = (start = new short[modRefCount]);

      for (curModule = 0; curModule < modRefCount; curModule = (short)(curModule + 1))
      {
        if ((this.exportFlags & 0x80000) == 0)
          ids[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
        else {
          sizes[curModule] = data[(tmpPos++)];
        }
        start[curModule] = ((short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF));
      }
    }

    return tmpPos;
  }

  /**
   * Drops palettes and compressed pixels. Afterwards decodeModule returns null, so
   * buildPaletteImages must run before this, and drawModule can then only use prebuilt or atlas
   * images.
   */
  public final void releaseData()
  {

    this.paletteShortCache = null;
    this.palettes = null;
    this.pixelData = null;
    this.moduleDataOffsets = null;

    if (gcEnabled) System.gc();
  }

  /**
   * The table row is moduleStart[frame] + module; the stored byte is returned unsigned (0..255).
   */
  public final int getPaletteIndex(int frame, int module)
  {
    return this.paletteIndices[(this.moduleStart[frame] + module)] & 0xFF;
  }

  /**
   * Returns the entry count of group module, taken from whichever array the 0x80000 flag selected
   * during loading.
   */
  public final int getModuleRef(int module)
  {
    return (this.exportFlags & 0x80000) == 0 ? this.moduleRefIds[module] : this.moduleSizes[module] & 0xFF;
  }

  private int getModuleWidth(int module)
  {
    return this.moduleWidths[module] & 0xFF;
  }

  private int getModuleHeight(int module)
  {
    return this.moduleHeights[module] & 0xFF;
  }

  /**
   * Measures the frame drawn at (0, 0) untransformed and returns maxX - minX; for pieces spanning
   * x from -5 to 20 this gives 25. Both this and getFrameHeight overwrite the shared
   * scratchBounds.
   */
  public final int getFrameWidth(int frame)
  {
    getFrameBounds(scratchBounds, frame, 0, 0, 0);
    return scratchBounds[2] - scratchBounds[0];
  }

  public final int getFrameHeight(int frame)
  {
    getFrameBounds(scratchBounds, frame, 0, 0, 0);
    return scratchBounds[3] - scratchBounds[1];
  }

  /**
   * Builds the frame id of a table entry the same way drawFrameWithListener does. For example, a
   * byte id of 5 with pixelFlags 0x40 gives 5 | 0x100 = 261; with wide ids no extra bits are
   * added.
   */
  final int getColorIndex(int frame, int module)
  {
    int index = this.moduleStart[frame] + module;
    int ret;
    if ((this.exportFlags & 0x200000) != 0)
      ret = this.pixelIndicesWide[index];
    else
      ret = this.pixelIndices[index] & 0xFF;
    if ((this.exportFlags & 0x200000) == 0)
    {
      ret |= (this.pixelFlags[index] & 0xC0) << 2;
    }

    return ret;
  }

  /**
   * Runs the full draw path for the table entry in measuring mode with a null Graphics, so no
   * painting happens, and copies the static extremes into bounds as {minX, minY, maxX, maxY}.
   */
  public final void getFrameBounds(int[] bounds, int frame, int module, int drawX, int drawY, int flags)
  {
    // Starts the extremes inverted so that the first measured piece sets all four values.
    boundsMinX = 2147483647;boundsMinY = 2147483647;
    boundsMaxX = -2147483648;boundsMaxY = -2147483648;

    // measuring must go back to 0 afterwards, or later real draws would only update bounds.
    measuring = 1;

    drawFrame(null, frame, module, drawX, drawY, flags);

    measuring = 0;

    bounds[0] = boundsMinX;
    bounds[1] = boundsMinY;
    bounds[2] = boundsMaxX;
    bounds[3] = boundsMaxY;
  }

  /**
   * Measures the frame with that frame number directly, drawn at (0, 0) without transform,
   * bypassing the table and its origin.
   */
  public final void getFrameBounds(int[] bounds, int frame, int drawX, int drawY, int flags)
  {
    boundsMinX = 2147483647;boundsMinY = 2147483647;
    boundsMaxX = -2147483648;boundsMaxY = -2147483648;

    measuring = 1;

    drawFrameAt(null, frame, 0, 0, 0);

    measuring = 0;

    bounds[0] = boundsMinX;
    bounds[1] = boundsMinY;
    bounds[2] = boundsMaxX;
    bounds[3] = boundsMaxY;
  }

  /**
   * Returns 0 before load or for a sprite with no frames, since the count array is then null.
   */
  final int getFrameCount()
  {
    if ((this.exportFlags & 0x800) == 0)
    {
      return this.frameCountsWide == null ? 0 : this.frameCountsWide.length;
    }
    return this.frameCounts == null ? 0 : this.frameCounts.length;
  }

  /**
   * Looks up the index-th four-value record of the frame that the table entry names and writes it
   * to off as {x, y, w, h}, mirrored by the entry's own transform bits. An index past the frame's
   * range gives all zeros. Nothing is written when no record block was loaded (flag 0x8000).
   */
  public final void getModuleOffset(int frame, int module, int index, int[] off, int flags)
  {
    int moduleNumber = this.moduleStart[frame] + module;
    int paletteFlags = 0;
    if ((this.exportFlags & 0x200000) != 0)
      paletteFlags = this.pixelIndicesWide[moduleNumber];
    else
      paletteFlags = this.pixelIndices[moduleNumber] & 0xFF;
    if ((this.exportFlags & 0x200000) == 0)
    {
      paletteFlags |= (this.pixelFlags[moduleNumber] & 0xC0) << 2;
    }
    byte drawMode = 0;

    drawMode = (byte)(drawMode ^ this.pixelFlags[moduleNumber] & 0xF);


    if (this.frameBounds != null)
    {
      if (off == null) {
        return;
      }
      int startIndex = this.frameBounds[paletteFlags];
      int maxIndex = this.frameBounds[(paletteFlags + 1)];
      if ((maxIndex - startIndex <= 0) || (index >= maxIndex - startIndex))
      {
        off[0] = 0;
        off[1] = 0;
        off[2] = 0;
        off[3] = 0;
      }
      else {
        // Shift has lower precedence than +, so this is (startIndex + index) * 4; startIndex 3 and
        // index 1 give position 16.
        int cur = startIndex + index << 2;

        if ((this.exportFlags & 0x400) != 0)
        {
          if (this.frameExtData != null)
          {
            off[0] = this.frameExtData[cur];
            off[1] = this.frameExtData[(cur + 1)];

            // x and y are signed, while w and h are read unsigned.
            off[2] = (this.frameExtData[(cur + 2)] & 0xFFFF);
            off[3] = (this.frameExtData[(cur + 3)] & 0xFFFF);
          }
        }
        else if (this.transformData != null)
        {
          off[0] = this.transformData[cur];
          off[1] = this.transformData[(cur + 1)];

          off[2] = (this.transformData[(cur + 2)] & 0xFF);
          off[3] = (this.transformData[(cur + 3)] & 0xFF);
        }

  
        // Mirrors the box about the frame origin: x = 3 with w = 10 covers 3..13 and becomes -13,
        // covering -13..-3.
        if ((drawMode & 0x1) != 0)
        {
          off[0] = (-off[0] - off[2]);
        }

        if ((drawMode & 0x2) != 0)
        {
          off[1] = (-off[1] - off[3]);
        }
      }
    }
  }

  // Returns a shared buffer other than the given one, or null if both are in use.
  private static int[] getScratchBuffer(int[] source)
  {
    // A null source, or any array other than tempPixels, receives tempPixels. Passing tempPixels
    // gets tempPixelsAlt, so a module decoded into tempPixels can be transformed without
    // overwriting its own input.
    if ((source == null) || (source != tempPixels))
    {
      if (tempPixels == null)
        tempPixels = new int[20480];
      return tempPixels;
    }
    if ((source != null) && (source == tempPixelsAlt))
    {
      return null;
    }

    if (tempPixelsAlt == null)
      tempPixelsAlt = new int[20480];
    return tempPixelsAlt;
  }

  public final void paintFrame(int frame, int module, int drawX, int drawY, int flags)
  {


    drawFrameWithListener(GameEngine.currentGraphics, frame, module, drawX, drawY, 0, 0, 0, null);
  }

  public final void drawFrame(Graphics g, int frame, int module, int drawX, int drawY, int flags)
  {
    drawFrameWithListener(g, frame, module, drawX, drawY, flags, 0, 0, null);
  }

  /**
   * Resolves the table row moduleStart[frame] + module into a frame id, origin and transform,
   * combines them with the caller's flags, and draws that frame. The listener is set only while
   * this call runs.
   */
  final void drawFrameWithListener(Graphics g, int frame, int module, int drawX, int drawY, int flags, int screenW, int screenH, Sprite sprite)
  {
    this.listener = sprite;

    int moduleNumber = this.moduleStart[frame] + module;
    int paletteFlags = 0;
    if ((this.exportFlags & 0x200000) != 0)
      paletteFlags = this.pixelIndicesWide[moduleNumber];
    else
      paletteFlags = this.pixelIndices[moduleNumber] & 0xFF;
    if ((this.exportFlags & 0x200000) == 0)
    {
      paletteFlags |= (this.pixelFlags[moduleNumber] & 0xC0) << 2;
    }
    // The origin is signed and moves with the caller's mirror and rotate flags, so an entry offset
    // to the right stays attached to the same side of a mirrored sprite.
    int currentOriginX = this.originX[moduleNumber];
    int currentOriginY = this.originY[moduleNumber];

    byte drawMode = this.pixelFlags[moduleNumber];

    drawMode = (byte)(drawMode & 0xF);

    // Each caller flag is composed onto the entry's transform through the lookup tables, keeping
    // bit 0x8 untouched. The origin is mirrored to match: with X mirroring, an origin of (4, 2)
    // becomes (-4, 2).
    if ((flags & 0x1) != 0)
    {
      drawMode = (byte)(mirrorXMap[(drawMode & 0x7)] | drawMode & ~0x7);
      currentOriginX = -currentOriginX;
    }

    if ((flags & 0x2) != 0)
    {
      drawMode = (byte)(mirrorYMap[(drawMode & 0x7)] | drawMode & ~0x7);
      currentOriginY = -currentOriginY;
    }

    if ((flags & 0x4) != 0)
    {
      drawMode = (byte)(rotateMap[(drawMode & 0x7)] | drawMode & ~0x7);


      // Rotation maps (x, y) to (-y, x), so (4, 2) becomes (-2, 4).
      int oldOX = currentOriginX;
      currentOriginX = -currentOriginY;
      currentOriginY = oldOX;
    }

    drawModules(g, paletteFlags, drawX + currentOriginX, drawY + currentOriginY, drawMode, 0, 0);

    this.listener = null;
  }

  public final void paintFrameAt(int frame, int drawX, int drawY, int flags)
  {


    drawModules(GameEngine.currentGraphics, frame, drawX, drawY, 0, 0, 0);
  }

  public final void drawFrameAt(Graphics g, int frame, int drawX, int drawY, int flags)
  {
    drawModules(g, frame, drawX, drawY, flags, 0, 0);
  }

  /**
   * Draws every record of a frame. Each record yields a module or nested-frame id, a size and a
   * position, which are transformed by flags and then either recursed into, skipped by the clip
   * test, or passed to drawModule. For a frame with no records in measuring mode, the bounds are
   * reset to the draw point.
   */
  private void drawModules(Graphics graphics, int frame, int drawX, int drawY, int flags, int screenW, int screenH)
  {
    // Requires a loaded sprite and a valid frame number; the count array in use depends on flag
    // 0x800, as in readFrames.
    int modulesCount = (this.exportFlags & 0x800) == 0 ? this.frameCountsWide[frame] : this.frameCounts[frame] & 0xFF;

    if (modulesCount > 0)
    {
      for (int i = 0; i < modulesCount; i++)
      {
        int currentModule = this.frameStart[frame] + i;
        int moduleDrawingFlags = this.moduleFlags[currentModule] & 0xFF;

        int currentModuleNumber = 0;
        if ((this.exportFlags & 0x100000) != 0)
        {
          currentModuleNumber = this.moduleIdsWide[currentModule];
        }
        else {
          currentModuleNumber = this.moduleImageRefs[currentModule] & 0xFF;
        }
        if ((this.exportFlags & 0x100000) == 0)
        {
          // Byte ids get two extra high bits from the record flags, so up to 1024 ids can be
          // addressed; an id byte of 7 with flags 0x80 gives 7 | 0x200 = 519.
          currentModuleNumber |= (moduleDrawingFlags & 0xC0) << 2;
        }

        int w = 0;int h = 0;

        // Nested frames have no module size, so w and h stay 0 and the mirror and rotate steps
        // below move only the point itself.
        if ((moduleDrawingFlags & 0x10) == 0)
        {
          w = getModuleWidth(currentModuleNumber);
          h = getModuleHeight(currentModuleNumber);
        }


        int moduleX = this.moduleX[currentModule];
        int moduleY = this.moduleY[currentModule];

        // A rotated module occupies its height horizontally, so the sizes are exchanged before
        // they are used in the position math.
        if ((moduleDrawingFlags & 0x4) != 0)
        {
          int polyTmp = w;
          w = h;
          h = polyTmp;
        }

        if ((flags & 0x1) != 0)
        {
          moduleDrawingFlags = mirrorXMap[(moduleDrawingFlags & 0x7)] | moduleDrawingFlags & ~0x7;
          // Mirrors the box about the frame origin: x = 3 with w = 10 becomes -13, so the piece
          // covers -13..-3.
          moduleX = -moduleX - w;
        }

        if ((flags & 0x2) != 0)
        {
          moduleDrawingFlags = mirrorYMap[(moduleDrawingFlags & 0x7)] | moduleDrawingFlags & ~0x7;
          moduleY = -moduleY - h;
        }

        if ((flags & 0x4) != 0)
        {
          moduleDrawingFlags = rotateMap[(moduleDrawingFlags & 0x7)] | moduleDrawingFlags & ~0x7;

          int moduleXTmp = moduleX;
          // Rotation maps the box's top-left from (x, y) to (-y - h, x), using the already swapped
          // h.
          moduleX = -moduleY - h;
          moduleY = moduleXTmp;
        }

        int finalDrawX = drawX + moduleX;
        int finalDrawY = drawY + moduleY;

        // Bit 0x10 marks a nested frame instead of a module
        if ((moduleDrawingFlags & 0x10) != 0)
        {
          // Nested frames are drawn recursively with their own low 4 flag bits as the transform;
          // the caller's transform is not passed down except through the record's position and
          // flags computed above.
          drawModules(graphics, currentModuleNumber, finalDrawX, finalDrawY, moduleDrawingFlags & 0xF, screenW, screenH);
        }
        else if ((this.clipCheckEnabled) && (GameEngine.isVisible(graphics)) && ((finalDrawX + w < graphics.getClipX()) || (finalDrawX > graphics.getClipX() + graphics.getClipWidth()) || (finalDrawY + h < graphics.getClipY()) || (finalDrawY > graphics.getClipY() + graphics.getClipHeight())))
        {


          continue;
        }
        else
        {
          drawModule(graphics, currentModuleNumber, finalDrawX, finalDrawY, moduleDrawingFlags & 0xF);
        }
      }
    }
    else if (measuring == 1)
    {
      boundsMinX = drawX;boundsMinY = drawY;
      boundsMaxX = drawX;boundsMaxY = drawY;
    }
  }


  /**
   * Reads the palette header (pixel format of palette colors, palette count, palette size with 0
   * meaning 256), the palettes, the module pixel format, and the compressed data of every module.
   * Returns the position after the data, or the same position when the buffer ends first.
   */
  private int readPalettes(int tmpPos, byte[] data)
  {
    short spritePixelFormatID = 0;

    if ((this.exportFlags & 0x1000000) != 0)
    {
      if (tmpPos >= data.length)
      {
        return tmpPos;
      }

      spritePixelFormatID = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
      this.paletteCount = (data[(tmpPos++)] & 0xFF);
      this.paletteSize = (data[(tmpPos++)] & 0xFF);

      if (this.paletteSize == 0)
      {
        this.paletteSize = 256;
      }

      if (this.palettes == null)
      {
        this.palettes = new int[16][];
      }
      int paletteCount = this.paletteCount;
      int[][] tmpPalettes = this.palettes;

      for (int i = 0; i < paletteCount; i++)
      {
        tmpPalettes[i] = new int[this.paletteSize];

        // 32-bit ARGB entries; any alpha other than 0xFF marks the sprite as having transparent
        // colors.
        if (spritePixelFormatID == -30584)
        {
          int paletteSize = this.paletteSize;
          for (int j = 0; j < paletteSize; j++)
          {
            int colorValue = (data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8) + ((data[(tmpPos++)] & 0xFF) << 16) + ((data[(tmpPos++)] & 0xFF) << 24);

            if ((colorValue & 0xFF000000) != -16777216)
            {
              this.hasTransparentColors = true;
            }

            tmpPalettes[i][j] = normalizeColor(spritePixelFormatID, colorValue);
          }
        }
        else if (spritePixelFormatID == 17476)
        {
          int paletteSize = this.paletteSize;
          for (int j = 0; j < paletteSize; j++)
          {
            short ivt444 = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);

            if ((ivt444 & 0xF000) != 61440)
            {
              this.hasTransparentColors = true;
            }

            // Expands each 4-bit channel by repeating the nibble; 0xF8C0 becomes alpha 0xFF, red
            // 0x88, green 0xCC, blue 0x00, that is 0xFF88CC00.
            tmpPalettes[i][j] = normalizeColor(spritePixelFormatID, ((ivt444 & 0xF000) << 16 | (ivt444 & 0xF000) << 12 | (ivt444 & 0xF00) << 12 | (ivt444 & 0xF00) << 8 | (ivt444 & 0xF0) << 8 | (ivt444 & 0xF0) << 4 | (ivt444 & 0xF) << 4 | ivt444 & 0xF));
          }

        }
        else if (spritePixelFormatID == 21781)
        {
          int paletteSize = this.paletteSize;
          for (int j = 0; j < paletteSize; j++)
          {
            short ivt555 = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
            int colorValue = 0;

            // The top bit sets full alpha; without it the color stays fully transparent and the
            // sprite is marked as having transparency.
            if ((ivt555 & 0x8000) == 32768) colorValue = -16777216; else
              this.hasTransparentColors = true;
            // Each 5-bit channel is moved to the top of its byte, so 0xFC00 yields 0xFFF80000.
            colorValue |= (ivt555 & 0x7C00) << 9 | (ivt555 & 0x3E0) << 6 | (ivt555 & 0x1F) << 3;

            if (colorValue == 16253176)
            {
              colorValue = 16711935;
            }

            tmpPalettes[i][j] = normalizeColor(spritePixelFormatID, colorValue);
          }
        }
        else if (spritePixelFormatID == 25861)
        {
          int paletteSize = this.paletteSize;
          for (int j = 0; j < paletteSize; j++)
          {
            short ivt565 = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);
            int colorValue = 0;

            // 0xF81F (magenta) is the transparent key color
            if ((ivt565 & 0xFFFF) != 63519) colorValue = -16777216; else
              this.hasTransparentColors = true;
            // 5-6-5 channels are moved to the top of their bytes, so 0x07E0 yields green 0xFC,
            // that is 0xFF00FC00.
            colorValue |= (ivt565 & 0xF800) << 8 | (ivt565 & 0x7E0) << 5 | (ivt565 & 0x1F) << 3;

            if (colorValue == 16253176)
            {
              colorValue = 16711935;
            }

            tmpPalettes[i][j] = normalizeColor(spritePixelFormatID, colorValue);
          }
        }
        else {
          new StringBuffer().append("Sprite Pixel Format Error: Unsupported format! Format ID: 0x").append(Integer.toHexString(spritePixelFormatID));
        }
      }


      this.pixelFormat = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);

      // Both of these module formats carry a separate alpha stream, so the sprite is marked as
      // having transparency regardless of its palette.
      if ((this.pixelFormat == -22976) || (this.pixelFormat == -23978))
      {
        this.hasTransparentColors = true;
      }

      // Computes the bits needed to index the palette: for paletteSize 16, 15 halves to 0 in 4
      // steps, giving mask 15 and shift 4; for 256 it gives mask 255 and shift 8, so every run
      // length becomes 0.
      if ((this.pixelFormat == 25840) || (this.pixelFormat == -22976))
      {
        int paletteSizeCopy = this.paletteSize - 1;
        this.pixelIndexMask = 1;
        this.pixelIndexShift = 0;
        while (paletteSizeCopy != 0)
        {
          paletteSizeCopy >>= 1;
          this.pixelIndexMask <<= 1;
          this.pixelIndexShift += 1;
        }
        this.pixelIndexMask -= 1;
      }

      int count = this.moduleCount;

      if (count > 0)
      {
        int[] tmpModuleDataOffsets = this.moduleDataOffsets = new int[count];
        int offset = 0;
        int posCopy = tmpPos;
        int exportFlagsCopy = this.exportFlags;

        // The first pass only reads sizes to find offsets and the total length, so pixelData can
        // be allocated once at its exact size. Sizes 10, 6 and 20 give offsets 0, 10, 16 and a
        // total of 36.
        for (int j = 0; j < count; j++)
        {
          int size = 0;

          if ((exportFlagsCopy & 0x80) != 0)
          {
            size = (data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8) + ((data[(tmpPos++)] & 0xFF) << 16) + ((data[(tmpPos++)] & 0xFF) << 24);
          }
          else
          {
            // Without flag 0x80 sizes are signed 16-bit values, so sizes above 32767 read as
            // negative.
            size = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);

            if (size < 0)
            {
              new StringBuffer().append("LoadingModules: module ").append(j).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
            }

          }

          tmpModuleDataOffsets[j] = offset;
          offset += size;
          tmpPos += size;
        }


        // Rewinds to the first size so the second pass walks the same records and copies their
        // data.
        tmpPos = posCopy;

        this.pixelData = new byte[offset];

        exportFlagsCopy = this.exportFlags;
        for (int j = 0; j < count; j++)
        {
          int size = 0;

          if ((exportFlagsCopy & 0x80) != 0)
          {
            size = (data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8) + ((data[(tmpPos++)] & 0xFF) << 16) + ((data[(tmpPos++)] & 0xFF) << 24);
          }
          else
          {
            size = (short)(((data[(tmpPos++)] & 0xFF) + ((data[(tmpPos++)] & 0xFF) << 8)) & 0xFFFF);

            if (size < 0)
            {
              new StringBuffer().append("LoadingModules: module ").append(j).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
            }

          }

          System.arraycopy(data, tmpPos, this.pixelData, this.moduleDataOffsets[j], size);

          tmpPos += size;
        }

      }

    }

    return tmpPos;
  }

  /**
   * For each of the four palette formats, one specific RGB value (alpha ignored) is replaced by a
   * single fixed color and transparency is flagged; all other colors pass through unchanged.
   */
  private int normalizeColor(int pixelFormatID, int color)
  {
    if (pixelFormatID == -30584)
    {
      if (1709312 == (color & 0xFFFFFF))
      {
        this.hasTransparentColors = true;
        color = 1712985344;
      }
    }
    else if (pixelFormatID == 17476)
    {
      if (1118464 == (color & 0xFFFFFF))
      {
        this.hasTransparentColors = true;
        color = 1712985344;
      }
    }
    else if (pixelFormatID == 21781)
    {
      if (1576960 == (color & 0xFFFFFF))
      {
        this.hasTransparentColors = true;
        color = 1712985344;
      }
    }
    else if ((pixelFormatID == 25861) && (1577984 == (color & 0xFFFFFF)))
    {
      this.hasTransparentColors = true;
      color = 1712985344;
    }

    return color;
  }

  /**
   * Decodes every image module with palette indexMap and stores an Image for each in
   * paletteImages[indexMap], which drawModule later uses instead of decoding. Requires palette
   * data (call before releaseData) and indexMap below paletteCount.
   */
  public final void buildPaletteImages(int indexMap, int offsetX, int offsetY, int alpha)
  {
    if (this.paletteImages == null)
      this.paletteImages = new Image[this.paletteCount][];
    if (this.paletteImages[indexMap] == null)
      this.paletteImages[indexMap] = new Image[this.moduleCount];
    if (this.moduleCount == 0) return;
    int count = this.moduleCount - 1;

    if ((this.exportFlags & 0x1000008) != 0)
    {
      byte[] types = this.moduleTypes;
      int currPalette = this.currentPalette;

      // decodeModule reads currentPalette, so the requested palette is made current for the loop
      // and the previous one is restored afterwards.
      this.currentPalette = indexMap;

      if (gcEnabled) System.gc();

      for (int i = 0; i <= count; i++)
      {
        // Only type-0 modules have pixel data to decode; shape modules are drawn with Graphics
        // calls.
        if (types[i] != 0)
        {
          continue;
        }

        int width = getModuleWidth(i);
        int height = getModuleHeight(i);

        if ((width > 0) && (height > 0))
        {
          // decodeModule returns the shared tempPixels buffer, which the next iteration
          // overwrites, so the image is created from it before the loop continues.
          int[] pixels = decodeModule(i);

          if (pixels != null)
          {
            int cnt = i;
            int imgIndex = indexMap;

            int imgW = width;
            int imgH = height;
            int[] imgPixels = pixels;

            boolean imgTransparent = false;

            int pl = imgW * imgH;
            // Scans only the w*h pixels of this module; the first pixel whose alpha is not 0xFF
            // makes the image transparent.
            for (int j = 0; j < pl; j++)
            {
              if ((imgPixels[j] & 0xFF000000) != -16777216)
              {
                imgTransparent = true;
                break;
              }
            }

            this.paletteImages[imgIndex][cnt] = GameEngine.createImage(imgPixels, imgW, imgH, imgTransparent);

          }

        }

      }

      if (gcEnabled)
      {
        System.gc();
      }

      this.currentPalette = currPalette;
    }

    if (gcEnabled) System.gc();
  }


  /**
   * Returns the start of the module's points in polyPoints, or -1 when the module has none.
   */
  private int getPolyIndex(int module)
  {
    if (this.polyIndex != null)
    {
      for (int i = 0; i < this.polyIndex.length; i += 2)
      {
        if (this.polyIndex[i] == module)
        {
          return this.polyIndex[(i + 1)];
        }
      }
    }
    return -1;
  }

  /**
   * Draws one module at a point with the low 4 transform bits; with a null Graphics or while
   * measuring, every module type only extends the bounds. Image modules come from the atlas and,
   * with flags 0x1000008, from a prebuilt palette image or freshly decoded pixels; shapes use the
   * module color.
   */
  public final void drawModule(Graphics g, int module, int drawX, int drawY, int flags)
  {
    int w = getModuleWidth(module);
    int h = getModuleHeight(module);

    // The unrotated sizes are kept because atlas regions and pixel buffers are stored unrotated,
    // while w and h describe the area on screen.
    int unrotateW = w;int unrotateH = h;

    if ((flags & 0x4) != 0)
    {
      w = unrotateH;
      h = unrotateW;
    }

    byte[] types = this.moduleTypes;
    int[] clrs = this.colors;
    short[] poly = this.polyPoints;
    int currentPalette = this.currentPalette;

    if ((types[module] == 0) || (g == null))
    {
      if (measuring == 1)
      {
        // Extends the bounds by the on-screen box; a 10x4 module rotated at (2, 3) reaches maxX 6
        // and maxY 13.
        if (drawX < boundsMinX)
          boundsMinX = drawX;
        if (drawY < boundsMinY)
          boundsMinY = drawY;
        if (drawX + w > boundsMaxX)
          boundsMaxX = (drawX + w);
        if (drawY + h > boundsMaxY)
          boundsMaxY = (drawY + h);
      }
      else if ((w > 0) && (h > 0))
      {
        int[] pixels = null;

        Image image = null;

        byte imgIndex = 0;

        byte[] imgInd = this.imageIndices;

        if (imgInd != null)
        {
          imgIndex = imgInd[module];
        }
        if ((this.images != null) && (this.images[imgIndex] != null))
        {
          image = this.images[imgIndex];
        }

        if (image != null)
        {
          // Copies the module's rectangle from its atlas image, letting drawRegion apply the
          // transform.
          g.drawRegion(image, this.offsetX[module], this.offsetY[module], unrotateW, unrotateH, regionTransforms[(flags & 0x7)], drawX, drawY, 0);
        }



        if ((this.exportFlags & 0x1000008) != 0)
        {
          image = null;
          if ((this.paletteImages != null) && (this.paletteImages[currentPalette] != null))
          {
            image = this.paletteImages[currentPalette][module];
          }

          if ((this.paletteBitmaps != null) && (this.paletteBitmaps[currentPalette] != null))
          {
            pixels = this.paletteBitmaps[currentPalette][module];
          }

          boolean hasTransp = this.hasTransparentColors;
          int[] m = regionTransforms;

          // Without a prebuilt image, the pixels are decoded now and drawn with the transform by
          // GameEngine, using the unrotated width as scanline length.
          if (image == null)
          {
            if (pixels == null) {
              pixels = decodeModule(module);
            }
            if (pixels == null) return;

            GameEngine.drawPixelsWithFlags(g, pixels, 0, unrotateW, drawX, drawY, unrotateW, unrotateH, hasTransp, flags);
            return;
          }

          int iw = image.getWidth();
          int ih = image.getHeight();

          // Transform code 0 needs no region copy, so the whole image is drawn directly.
          if (m[(flags & 0x7)] == 0) {
            g.drawImage(image, drawX, drawY, 0);
          } else {
            g.drawRegion(image, 0, 0, iw, ih, m[(flags & 0x7)], drawX, drawY, 0);
          }

        }

      }

    }
    else
    {
      g.setColor(clrs[module]);

      // Shapes fully outside the clip are skipped before any drawing call.
      if ((this.clipCheckEnabled) && (GameEngine.isVisible(g)))
      {
        if ((drawX + w < g.getClipX()) || (drawX > g.getClipX() + g.getClipWidth()))
        {
          return;
        }

        if ((drawY + h < g.getClipY()) || (drawY > g.getClipY() + g.getClipHeight()))
        {
          return;
        }

      }

      switch (types[module])
      {
      case 1:
        // MIDP drawRect covers width + 1 by height + 1 pixels, so the sizes are reduced by one to
        // keep the outline inside the module box.
        w--; h--;
        g.drawRect(drawX, drawY, w, h);
        break;
      case 2:
        // Fully opaque and zero-alpha colors both use a plain fill; any other alpha goes through
        // GameEngine's fill color and tiled fill.
        if (((clrs[module] & 0xFF000000) == -16777216) || ((clrs[module] & 0xFF000000) == 0))
        {
          GameEngine.fillRect(g, drawX, drawY, w, h);
        }
        else
        {
          GameEngine.setFillColor(clrs[module]);
          GameEngine.fillTiled(g, drawX, drawY, w, h);
        }
        break;
      case 3:
      case 4:
        int polyImx = getPolyIndex(module);

        if (polyImx != -1)
        {
          // Angles come from polyPoints: start angle first, then arc angle. X mirroring replaces
          // the start by 90 minus it, Y mirroring negates both, and rotation subtracts 90 from the
          // start.
          int arcStartAngle = poly[polyImx];
          int arcStartRangeAngle = poly[(polyImx + 1)];

          if ((flags & 0x1) != 0)
          {
            arcStartAngle = 90 - arcStartAngle;
          }

          if ((flags & 0x2) != 0)
          {
            arcStartAngle = -arcStartAngle;
            arcStartRangeAngle = -arcStartRangeAngle;
          }

          if ((flags & 0x4) != 0)
          {
            arcStartAngle -= 90;
          }

          if (types[module] == 3)
            g.drawArc(drawX, drawY, w, h, arcStartAngle, arcStartRangeAngle);
          else {
            g.fillArc(drawX, drawY, w, h, arcStartAngle, arcStartRangeAngle);
          }
        }

        break;  case 6: case 7: if (types[module] == 6)
        {
          // Outline triangles are only handed to the listener, never drawn here
          if ((this.listener == null) || (!this.listener.isCollectingShapes())) break;
          int color = clrs[module];
          int polyInx = getPolyIndex(module);
          // The listener receives the color followed by the four point values.
          int[] pixels = { color, poly[polyInx], poly[(polyInx + 1)], poly[(polyInx + 2)], poly[(polyInx + 3)] };
          this.listener.collectShape(pixels);
          return;
        }
        int imx = getPolyIndex(module);

        if (imx != -1)
        {
          // The first vertex is the draw point itself; the two others are offsets from it,
          // mirrored by negation and rotated by mapping (x, y) to (-y, x), so (5, 2) becomes (-2,
          // 5).
          int polyX1 = poly[imx];
          int polyY1 = poly[(imx + 1)];
          int polyX2 = poly[(imx + 2)];
          int polyY2 = poly[(imx + 3)];

          if ((flags & 0x1) != 0)
          {
            polyX1 = -polyX1;
            polyX2 = -polyX2;
          }

          if ((flags & 0x2) != 0)
          {
            polyY1 = -polyY1;
            polyY2 = -polyY2;
          }

          if ((flags & 0x4) != 0)
          {
            int itmp = polyX1;

            polyX1 = -polyY1;
            polyY1 = itmp;

            itmp = polyX2;

            polyX2 = -polyY2;
            polyY2 = itmp;
          }

          if (types[module] == 6)
          {
            g.drawLine(drawX, drawY, drawX + polyX1, drawY + polyY1);
            g.drawLine(drawX + polyX1, drawY + polyY1, drawX + polyX2, drawY + polyY2);
            g.drawLine(drawX, drawY, drawX + polyX2, drawY + polyY2);
          }
          else
          {
            g.fillTriangle(drawX, drawY, drawX + polyX1, drawY + polyY1, drawX + polyX2, drawY + polyY2);
          }
        }
      }
    }
  }


  /**
   * Shared decode output buffer of 20480 ints, grown by decodeModule for larger modules and reused
   * by every instance.
   */
  static int[] tempPixels = null;
  private static int[] tempPixelsAlt = null;

  /**
   * Decompresses one module with the current palette into the shared tempPixels buffer and returns
   * that buffer, or null when palette data is missing or released. The result is valid only until
   * the next decode by any instance.
   */
  private int[] decodeModule(int module) {
    boolean hasNecessaryData = (this.moduleDataOffsets != null) && (this.pixelData != null);

    if (!hasNecessaryData)
    {
      return null;
    }

    byte[] imageData = this.pixelData;
    int dataOffset = this.moduleDataOffsets[module];

    int sizeX = getModuleWidth(module);
    int sizeY = getModuleHeight(module);

    int size = sizeX * sizeY;
    int pos = 0;

    if (tempPixels == null)
    {
      tempPixels = new int[20480];
    }

    if (size > tempPixels.length)
    {
      new StringBuffer().append("ERROR: sizeX x sizeY > temp_int.length (").append(sizeX).append(" x ").append(sizeY).append(" = ").append(size).append(" > ").append(tempPixels.length).append(") !!!");
      // Room for the padding that the packed pixel formats add to the size
      tempPixels = new int[size + 8];
    }

    boolean decodeDataOK = false;

    if (this.palettes != null)
    {
      int[] palette = this.palettes[this.currentPalette];

      if (palette != null)
      {
        int value = 0;

        // Each byte holds a palette index in its low bits and a run length in its high bits, and
        // the byte produces run + 1 pixels. With mask 15 and shift 4, 0x35 writes palette[5] four
        // times.
        if (this.pixelFormat == 25840)
        {
          int mask = this.pixelIndexMask;
          int shift = this.pixelIndexShift;

          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            int pixelValue = palette[(value & mask)];
            int runLength = value >> shift;

            while (runLength-- >= 0)
            {
              tempPixels[(pos++)] = pixelValue;
            }
          }
        }
        else if (this.pixelFormat == 10225)
        {
          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            // Bytes above 127 start a run: 0x83 followed by 0x07 writes palette[7] three times.
            // Smaller bytes are themselves a palette index for one pixel.
            if (value > 127)
            {
              int pixelValue = palette[(imageData[(dataOffset++)] & 0xFF)];

              value -= 128;
              while (value-- > 0)
              {
                tempPixels[(pos++)] = pixelValue;
              }
            }
            else {
              tempPixels[(pos++)] = palette[value];
            }
          }

        }
        else if (this.pixelFormat == 22258)
        {
          int runLength = 0;
          int pixelValue = 0;

          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            // Bytes above 127 introduce value - 128 literal indices; smaller bytes give a run
            // length followed by one index that is repeated.
            if (value > 127)
            {
              runLength = value - 128;
              while (runLength-- > 0)
              {
                tempPixels[(pos++)] = palette[(imageData[(dataOffset++)] & 0xFF)];
              }
            }
            else {
              runLength = value;
              pixelValue = palette[(imageData[(dataOffset++)] & 0xFF)];
              while (runLength-- > 0)
              {
                tempPixels[(pos++)] = pixelValue;
              }
            }
          }

        }
        else if (this.pixelFormat == 5632)
        {
          // Two 4-bit indices per byte, high nibble first. An odd size is padded (5 pixels become
          // 7, so 2 bytes and 4 writes), and the extra writes land in the spare room of
          // tempPixels.
          size += ((size & 0x1) == 0 ? 0 : 2);

          int byteCount = size >> 1;

          while (--byteCount >= 0)
          {
            int index = imageData[(dataOffset++)] & 0xFF;

            tempPixels[(pos++)] = palette[(index >> 4 & 0xF)];
            tempPixels[(pos++)] = palette[(index & 0xF)];
          }
        }
        else if (this.pixelFormat == 1024)
        {
          // Four 2-bit indices per byte, highest bits first.
          size += ((size & 0x3) == 0 ? 0 : 4);

          int byteCount = size >> 2;

          while (--byteCount >= 0)
          {
            int index = imageData[(dataOffset++)] & 0xFF;

            tempPixels[(pos++)] = palette[(index >> 6 & 0x3)];
            tempPixels[(pos++)] = palette[(index >> 4 & 0x3)];

            tempPixels[(pos++)] = palette[(index >> 2 & 0x3)];
            tempPixels[(pos++)] = palette[(index & 0x3)];
          }
        }
        else if (this.pixelFormat == 512)
        {
          // Eight 1-bit indices per byte, highest bit first.
          size += ((size & 0x7) == 0 ? 0 : 8);

          int byteCount = size >> 3;

          while (--byteCount >= 0)
          {
            int index = imageData[(dataOffset++)] & 0xFF;

            tempPixels[(pos++)] = palette[(index >> 7 & 0x1)];
            tempPixels[(pos++)] = palette[(index >> 6 & 0x1)];

            tempPixels[(pos++)] = palette[(index >> 5 & 0x1)];
            tempPixels[(pos++)] = palette[(index >> 4 & 0x1)];

            tempPixels[(pos++)] = palette[(index >> 3 & 0x1)];
            tempPixels[(pos++)] = palette[(index >> 2 & 0x1)];

            tempPixels[(pos++)] = palette[(index >> 1 & 0x1)];
            tempPixels[(pos++)] = palette[(index & 0x1)];
          }
        }
        else if (this.pixelFormat == 22018)
        {
          // One palette index per byte.
          while (--size >= 0)
          {
            tempPixels[(pos++)] = palette[(imageData[(dataOffset++)] & 0xFF)];
          }
        }
        else if (this.pixelFormat == -22976)
        {
          // Color pass identical to the run-length format above; the alpha stream follows directly
          // after it in the same data.
          int mask = this.pixelIndexMask;
          int shift = this.pixelIndexShift;

          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            int pixelValue = palette[(value & mask)];
            int runLength = value >> shift;

            while (runLength-- >= 0)
            {
              tempPixels[(pos++)] = pixelValue;
            }

          }

          // Second pass: per-pixel alpha, 254 introduces a run of one alpha value
          pos = 0;
          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            if (value == 254)
            {
              int runLength = imageData[(dataOffset++)] & 0xFF;
              int alphaValue = imageData[(dataOffset++)] & 0xFF;

              // Replaces only the alpha byte: 254, 5, 128 gives the next five pixels alpha 128.
              // Because 254 always starts a run, a single pixel can't take alpha 254 directly.
              while (runLength-- > 0)
              {
                tempPixels[pos] = (tempPixels[pos] & 0xFFFFFF | alphaValue << 24);
                pos++;
              }

            }
            else
            {
              tempPixels[pos] = (tempPixels[pos] & 0xFFFFFF | value << 24);
              pos++;
            }

          }

        }
        else if (this.pixelFormat == -23978)
        {
          // Color pass in the same literal/run layout as format 22258; the alpha stream follows
          // after it.
          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            if (value > 127)
            {
              int runLength = value - 128;
              while (runLength-- > 0)
              {
                tempPixels[(pos++)] = palette[(imageData[(dataOffset++)] & 0xFF)];
              }
            }
            else {
              int runLength = value;
              int pixelValue = palette[(imageData[(dataOffset++)] & 0xFF)];
              while (runLength-- > 0)
              {
                tempPixels[(pos++)] = pixelValue;
              }
            }
          }

          pos = 0;
          while (pos < size)
          {
            value = imageData[(dataOffset++)] & 0xFF;

            if (value == 254)
            {
              int runLength = imageData[(dataOffset++)] & 0xFF;
              int alpha = imageData[(dataOffset++)] & 0xFF;
              while (runLength-- > 0)
              {
                tempPixels[pos] = (tempPixels[pos] & 0xFFFFFF | alpha << 24);
                pos++;
              }

            }
            else
            {
              tempPixels[pos] = (tempPixels[pos] & 0xFFFFFF | value << 24);
              pos++;
            }
          }

        }

        decodeDataOK = true;
      }
    }

    return (decodeDataOK) ? tempPixels : null;
  }




  /**
   * Returns the w by h pixels of source after the 3-bit transform mode; w and h are the output
   * size, so rotated modes read source rows h pixels long. Mode 0 returns source itself; other
   * modes write into a scratch buffer from getScratchBuffer, which later calls overwrite.
   */
  static final int[] transformPixels(int[] source, int w, int h, int mode)
  {
    if ((mode & 0x7) == 0) {
      return source;
    }
    int[] src = source;int[] dest = getScratchBuffer(source);int i = 0;

    int destOffset = 0;int srcOffset = 0;
    int offset1;
    int j2;
    int line;
    switch (mode & 0x7)
    {
    // Reads rows from the bottom up and writes backward from the end, which mirrors each row: 2x2
    // [a b / c d] becomes [b a / d c].
    case 1:
      i = w * h;

      srcOffset = w * (h - 1);

      for (line = h; --line >= 0; srcOffset -= (w << 1))
        for (j2 = w; --j2 >= 0; dest[(--i)] = src[(srcOffset++)]);
      break;
    // Copies whole rows into reversed row order, a vertical flip.
    case 2:
      i = (h - 1) * w;

      for (line = h; --line >= 0; srcOffset += w) {
        System.arraycopy(source, srcOffset, dest, i, w);
        i -= w;
      }

      break;
    // Reverses the whole array, a half turn.
    case 3:
      i = w * h - 1;

      while (i >= 0)
      {
        dest[(destOffset++)] = src[(i--)];
      }
      break;
    // Walks source columns, with rows of h pixels, and writes backward: a source [a b c / d e f]
    // with w = 2, h = 3 becomes [d a / e b / f c], a quarter turn clockwise. Cases 5 to 7 are the
    // same walk from other starting corners.
    case 4:
      for (i = w * h, line = h; --line >= 0; ) {
        srcOffset = line;
        for (j2 = w; --j2 >= 0; srcOffset += h)
          dest[(--i)] = src[srcOffset];
      }
      break;
    case 5:
      for (i = w * h, line = h; --line >= 0; ) {
        srcOffset = h - 1 - line;
        for (j2 = w; --j2 >= 0; srcOffset += h)
          dest[(--i)] = src[srcOffset];
      }
      break;
    case 6:
      srcOffset = w * h - 1;

      for (i = w * h, line = h; --line >= 0; ) {
        offset1 = srcOffset--;
        for (j2 = w; --j2 >= 0; offset1 -= h)
          dest[(--i)] = src[offset1];
      }
      break;
    case 7:
      srcOffset = w * h - h;

      for (i = w * h, line = h; --line >= 0; ) {
        offset1 = srcOffset++;
        for (j2 = w; --j2 >= 0; offset1 -= h)
          dest[(--i)] = src[offset1];
      }
      break;
    }

    return dest;
  }


  /**
   * The array is stored as given; drawModule reads atlas images from it by imageIndices.
   */
  public final void setImages(Image[] imgs)
  {
    this.images = imgs;
  }

  /**
   * Returns the image in slot 0, or null when no array is set or it is empty.
   */
  public final Image getImage(int index)
  {
    if ((this.images != null) && ((0 < this.images.length)))
    {
      return this.images[0];
    }
    return null;
  }

  /**
   * Creates the three-slot array on first use, then stores img in slot 0.
   */
  public final void setImage(int index, Image img)
  {
    if (this.images == null)
    {
      this.images = new Image[3];
    }
    if (0 < this.images.length)
    {
      this.images[0] = img;
    }
  }
}
