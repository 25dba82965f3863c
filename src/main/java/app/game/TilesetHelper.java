/*
 * Static drawing and utility helpers: drawFrame and drawEdges assemble a bordered box or a
 * horizontal strip from numbered Sprite2 frames, tiling middle pieces and snapping one final piece
 * to the far edge when the size is not a whole multiple; the rest wrap GameEngine calls, a short
 * sleep and string building.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class TilesetHelper
{
  /**
   * Delegates to GameEngine.sortByKey with arr, the fixed arguments 1, 0, 0 and numb, and returns
   * its array.
   */
  public static int[] copyArray(int arr[], int destOff, int srcOff, int len, int numb)
  {
    return GameEngine.sortByKey(arr, 1, 0, 0, numb);
  }

  /**
   * Sleeps about 1 ms; on interruption it prints the stack trace and returns normally.
   */
  public static final void pause(boolean debug, int val)
  {
      try{Thread.sleep(1);
      } catch(InterruptedException e){{ e.printStackTrace();
     return; } }
  }

  /**
   * Appends the decimal form of vall to str, so "lvl" and 3 give "lvl3".
   */
  public static final String concatInt(String str, int vall)
  {
    StringBuffer sb=new StringBuffer(str).append(vall);
    return sb.toString();
  }

  /**
   * Opens the named resource through GameEngine and returns all of its bytes.
   */
  public static byte[] toBytes(String str)
  {
    return GameEngine.readAllBytes(GameEngine.getResourceStream(str));
  }

  /**
   * Clips to the frame, then fills it with a colour when filledImage is not -1, or else paints
   * frame 2 on a 16-pixel grid whose counts round up, so a 40 x 20 frame takes 3 x 2 cells.
   */
  public static void drawFrame(int frameX, int frameY, int frameW, int frameH, Sprite2 drawer,
                               int tW, int tH, int frameRightID, int frameLeftID, int frameUpID,
                               int frameDownID, int frameLeftUpID, int frameRightUpID,
                               int frameLeftDownID, int frameRightDownID, int filled,
                               int filledImage, boolean filledRepeat)
  {
    int r0,y,alleX;

    GameEngine.setClip(frameX, frameY, frameW, frameH);

    if(drawer==null) { return; }

    int alle_righe=(frameH/16)+((frameH % 16)>0 ? 1:0);
    int alle_col=(frameW/16)+((frameW % 16)>0 ? 1 :0);

    // filled part
    if( filledImage!=-1)
    {
      GameEngine.setDrawColor(filledImage);
      GameEngine.fillRect(GameEngine.currentGraphics, frameX, frameY, frameW, frameH);
    }
    else
    {
      for(r0=0; r0<alle_righe; r0++)
      {
        for(y=0, alleX=0; alleX<alle_col; alleX++, y+=16)
         drawer.paintFrameAt(2, frameX+y, frameY+(r0*16), 0);
      }
    }

    // Edges take floor(size / tile) pieces plus one snapped against the far end when a remainder
    // exists: frameW 50 with tW 16 gives pieces at 0, 16 and 32 and one more at 34.
    int maximum_tile=frameW/tW, maxtile2=frameH/tH;
    // upper and bottom
    for(r0=0; r0<maximum_tile; r0++)
    {
      drawer.paintFrameAt(5, frameX+(r0*tW), frameY, 0);
      drawer.paintFrameAt(6, frameX+(r0*tW), frameY+frameH, 0);
    }
    if( (frameW % tW) >0)
    {
      drawer.paintFrameAt(5, (frameX+frameW)-tW, frameY, 0);
      drawer.paintFrameAt(6, (frameX+frameW)-tW, frameY+frameH, 0);
    }

    // left and right
    for(r0=0; r0<maxtile2; r0++)
    {
      drawer.paintFrameAt(3, frameX, frameY+(r0*tH), 0);
      drawer.paintFrameAt(4, frameX+frameW, frameY+(r0*tH), 0);
    }
    if( (frameH % tH) >0)
    {
      drawer.paintFrameAt(3, frameX, (frameY+frameH)-tH, 0);
      drawer.paintFrameAt(4, frameX+frameW, (frameY+frameH)-tH, 0);
    }
    // restore the full-screen clip before the corners
    GameEngine.setClip(0,0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

    // 4 corners
    drawer.paintFrameAt(7, frameX,
           frameY, 0);
    drawer.paintFrameAt(8, frameX+frameW,
           frameY, 0);
    drawer.paintFrameAt(9, frameX,
           frameY+frameH, 0);
    drawer.paintFrameAt(10, frameX+frameW,
            frameY+frameH, 0);
  }

  /**
   * Draws the left piece at X, the right piece at X + frameW - rSize, and middle pieces between
   * them; with frameW 100, lSize and rSize 8 and mSize 16, five middles start at X + 8 and a sixth
   * is snapped to X + 76 to meet the right piece.
   */
  public static void drawEdges(int X, int Y, int frameW, Sprite2 drawer, int frameLeftID, int frameMidID,
                               int frameRightID, int lSize, int mSize, int rSize)
  {
    if( drawer!=null)
    {
      int maximum_tile=(frameW-lSize-rSize)/mSize;

      // middle pieces
      for(int r0=0; r0<maximum_tile; r0++)
        drawer.paintFrameAt(frameMidID, X+(r0*mSize)+lSize, Y, 0);

      if( ((frameW-lSize-rSize) % mSize) >0)
        drawer.paintFrameAt(frameMidID, (X+frameW-rSize)-mSize, Y, 0);

      drawer.paintFrameAt(frameLeftID, X, Y, 0);
      drawer.paintFrameAt(frameRightID, X+frameW-rSize, Y, 0);
    }
  }

  static boolean hasGraphics(Graphics g)
  {
    return ((g!=null)? true : false);
  }
}
