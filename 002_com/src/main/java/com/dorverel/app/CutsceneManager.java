/*
 * Runs the camera, save records, level setup and cutscene playback, all sharing one byte cursor.
 * setScript points scriptData and scriptPos at a buffer and stashes the previous one,
 * restoreScript brings that one back, and the little-endian read and write helpers act on
 * whichever buffer is current. loadChannels parses a channel script once into parallel per-slot
 * arrays. playChannel rewinds and binds one channel's slots, and updateChannel calls executeSlot
 * each tick to fire due key-frame commands and interpolate the camera or actors between frames.
 * updateCamera follows or eases toward a target, clamps to the map, adds shake and pushes the view
 * to the sprite layers.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import app.game.Sprite;
import app.game.Sprite2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class CutsceneManager
{

  /**
   * 0 eases toward the target over moveDuration frame-delta units, 1 follows it with a velocity
   * lead; updateCamera switches from 0 to 1 when the ease ends.
   */
  private static int camMode = 0;
  /**
   * Top-left of the view; setCameraPos and updateCamera store it in 8.8 fixed point (pixels times
   * 256), and the sprite layers receive roundDiv256 of it.
   */
  static int camX = 0;
  static int camY = 0;
  /**
   * Lead applied by updateCamera: it is subtracted from the centred position, so a positive value
   * shifts the view toward lower coordinates.
   */
  private static int camVelX = 0;
  private static int camVelY = 0;
  /**
   * While null, updateCamera skips following and map clamping and only applies shake.
   */
  private static GameObject camTarget = null;
  private static int followOffsetX = 0;
  private static int followOffsetY = 0;
  /**
   * Progress of the mode 0 ease, both counted in GameCanvas.frameDelta units.
   */
  private static int moveElapsed = 0;
  private static int moveDuration = 0;
  private static int moveStartX;
  private static int moveStartY;
  /**
   * Slots 0 and 1 are the current x/y shake offsets, 2 and 3 their per-tick velocities, 4 and 5
   * the amplitudes, and 6 the remaining duration; all but slot 6 are 8.8 fixed point.
   */
  private static int[] shakeState = new int[7];
  /**
   * Raw records from the last loadState, kept so other code can read past the three fields
   * loadState parses.
   */
  private static byte[] saveData = null;
  private static byte[] taskData = null;
  /**
   * Sprite-info ids grouped by category in loadIdLists; activeIds collects the cells marked by
   * runScript through markActive.
   */
  private static Vector triggerIds;
  private static Vector flagIds;
  private static Vector activeIds;
  /**
   * Every read and write helper uses this buffer and offset, and setScript and restoreScript swap
   * them.
   */
  private static byte[] scriptData = null;
  private static int scriptPos = 0;
  /**
   * A single-level stash: a second setScript before restoreScript overwrites it.
   */
  private static byte[] savedScript = null;
  private static int savedScriptPos = 0;
  private static byte[] channelScript;
  private static int channelCount = 0;
  /**
   * For each channel, its script id and how many consecutive slots it owns.
   */
  private static short[] channelIds;
  private static byte[] channelLengths;
  private static int poolSize = 0;
  /**
   * Sprites handed to type 3 slots by index; it holds one entry, filled by loadChannels.
   */
  private static Sprite[] pool = new Sprite[1];
  private static int actorCount = 0;
  /**
   * Objects that slots animate, addressed through slotActor; addActor drops any beyond 300.
   */
  private static GameObject[] actors = new GameObject[300];
  private static int slotCount = 0;
  /**
   * Byte offset of each slot's record in channelScript; it is stored as a short, so records must
   * begin below 32768.
   */
  private static short[] slotOffset;
  private static boolean[] slotActive;
  private static short[] slotLength;
  /**
   * Playback time the slot has reached, in GameScreen.lastTick units; key-frame times in the
   * script are stored divided by 100.
   */
  private static int[] slotTime;
  /**
   * 0 only keeps time, 1 drives the camera, 2 drives an existing actor found by id, and 3 drives a
   * new effect built from the pool.
   */
  private static byte[] slotType;
  /**
   * Bit 1 turns on interpolation between key frames, bit 2 is set from showEnd, and bit 4 holds
   * the slot in updateChannel unless bit 8 is also set.
   */
  private static int[] slotFlags;
  /**
   * Index into actors, or -1 when a type 2 slot found no actor; executeSlot ignores slots with -1.
   */
  private static int[] slotActor;
  /**
   * Offset of the next unplayed key frame in channelScript, or -1 once the slot has finished.
   */
  private static int[] slotEnd;
  /**
   * Per-time-unit step in 8.8 fixed point toward the move target of the next key frame.
   */
  private static int[] slotDx;
  private static int[] slotDy;
  /**
   * Index of the playing channel, or -1 when none is playing.
   */
  static int currentChannel = -1;
  private static boolean returnToStart = false;
  private static boolean showEnd = false;
  private static boolean paused = false;
  /**
   * Set while playChannel skips ahead or consumePause drains a channel; playChannel refuses to
   * start while it is set.
   */
  static boolean fastForward = false;
  private static boolean skipPending = false;
  /**
   * While this is 0, updateChannel counts waitTimer down and runs no slots, then sets it to 1.
   */
  private static int waitPhase = -1;
  private static int waitTimer = 0;

  /**
   * Drops any pan or follow state, puts the camera at the player's position passed through
   * roundDiv256 (or at 0,0 without a player), then follows the player.
   */
  static void reset()
  {
    camMode = 0;
    camVelX = 0;
    camVelY = 0;
    camTarget = null;
    followOffsetX = 0;
    followOffsetY = 0;
    moveElapsed = 0;
    moveDuration = 0;
    moveStartX = 0;
    moveStartY = 0;
    PlayerCharacter player = GameScreen.stage;
    if(player != null)
    {
      camX = GameCanvas.roundDiv256(player.posX);
      camY = GameCanvas.roundDiv256(player.posY);
    }
    else
    {
      camX = 0;
      camY = 0;
    }
    followTarget(GameScreen.stage);
  }

  static void clearTarget()
  {
    camTarget = null;
  }

  /**
   * Takes pixel coordinates and stores them as 8.8 fixed point, so 10 becomes 2560.
   */
  private static void setCameraPos(int x, int y)
  {
    camX = x << 8;
    camY = y << 8;
  }

  /**
   * A non-null object switches the camera to mode 1; null only stops tracking and leaves camMode
   * as it is.
   */
  private static void followTarget(GameObject obj)
  {
    if(obj != null)
    {
      camTarget = obj;
      resetFollowOffset();
      camMode = 1;
    }
    else
      camTarget = null;
  }

  /**
   * Starts a mode 0 ease toward obj that lasts 500 frame-delta units from the current camera
   * position; null leaves the camera unchanged.
   */
  private static void panTo(GameObject obj, int duration)
  {
    if(obj != null)
    {
      camTarget = obj;
      moveDuration = 500;
      moveElapsed = 0;
      moveStartX = camX;
      moveStartY = camY;
      resetFollowOffset();
      camMode = 0;
    }
  }

  /**
   * The offsets are cleared only when a target exists.
   */
  private static void resetFollowOffset()
  {
    if(camTarget != null)
    {
      followOffsetX = 0;
      followOffsetY = 0;
    }
  }

  /**
   * The view is rebuilt from the target each frame and then offset by the velocity lead, so the
   * lead, not last frame's camX, carries the motion. Shake and the sprite-layer update run even
   * when there is no target.
   */
  static void updateCamera()
  {
    if(camTarget != null)
    {
      int decayX = 0;
      int decayY = 0;
      // Where the camera would have been with last frame's lead; mode 0 uses it to feed target
      // motion into the velocity.
      int prevX = camX + camVelX;
      int prevY = camY + camVelY;
      // Centre the view on the target (88 x 104 pixels in 8.8 fixed point)
      camX = camTarget.posX - 22528;
      camY = camTarget.posY - 26624;
      int dt = GameCanvas.frameDelta;
      int targetVelX;
      switch (camMode)
      {
        case 0: // '\0'
        {
          // Target movement since the last frame is added to the lead, so the view lags behind and
          // then catches up as the lead decays.
          camVelX += camX - prevX;
          camVelY += camY - prevY;
          if(moveElapsed >= 0 && moveElapsed < moveDuration)
          {
            int remain = moveDuration - moveElapsed;
            if(remain <= 0)
              remain = 1;
            int dx = moveStartX - camX;
            int dy = moveStartY - camY;
            // The decay scales the start-to-target distance by dt over the remaining time. Values
            // above 0x7fffff are divided before the shift so that stepX << 8 cannot overflow.
            // Example: distance 25600 (100 px), dt 50 and remain 400 give stepX 5000 and a decay
            // of (5000 << 8) / 400 = 3200.
            int stepX = GameCanvas.roundDiv256(Math.abs(dx)) * dt;
            if(stepX > 0x7fffff)
              decayX = (stepX / remain) << 8;
            else
              decayX = (stepX << 8) / remain;
            int stepY = GameCanvas.roundDiv256(Math.abs(dy)) * dt;
            if(stepY > 0x7fffff)
              decayY = (stepY / remain) << 8;
            else
              decayY = (stepY << 8) / remain;
          }
          else
          {
            // Outside the ease, the decay equals the whole lead, so the lead can shrink by its
            // full size in one step.
            decayX = Math.abs(camVelX);
            decayY = Math.abs(camVelY);
          }
          moveElapsed += dt;
          if((camVelX == 0 && camVelY == 0) || moveElapsed >= moveDuration)
            camMode = 1;
          break;
        }

        case 1: // '\001'
          // In mode 1 only the player gets a lead. While its sequence is 1, the direction flag
          // bits push the velocity by a dt-scaled amount up to a cap of 0xf00 vertically and 3328
          // horizontally, and with no bit set the lead decays at the same rate. Any other target
          // has no lead.
          if(camTarget == GameScreen.stage)
          {
            PlayerCharacter player = GameScreen.stage;
            switch (((GameObject) player).sequence)
            {
              case 1: // '\001'
                if((((GameObject) player).flags & 0x404) != 0)
                {
                  // Example: dt 70 gives 128 per frame, so the lead reaches the 3840 cap after 30
                  // such frames.
                  camVelY += dt * 128 / 70;
                  if(Math.abs(camVelY) > 0xf00)
                    camVelY = 0xf00;
                } else
                if((((GameObject) player).flags & 0x900) != 0)
                {
                  camVelY -= dt * 128 / 70;
                  if(Math.abs(camVelY) > 0xf00)
                    camVelY = -3840;
                } else
                {
                  decayY = dt * 128 / 70;
                }
                if((((GameObject) player).flags & 0x2040) != 0)
                {
                  camVelX -= dt * 110 / 70;
                  if(Math.abs(camVelX) > 3328)
                    camVelX = -3328;
                } else
                if((((GameObject) player).flags & 0x1010) != 0)
                {
                  camVelX += dt * 110 / 70;
                  if(Math.abs(camVelX) > 3328)
                    camVelX = 3328;
                } else
                {
                  decayX = dt * 110 / 70;
                }
                break;

              default:
                decayY = dt * 128 / 70;
                decayX = dt * 110 / 70;
                break;
            }
          } else
          {
            camVelX = 0;
            camVelY = 0;
          }
          break;
      }
      // Resting values that the lead settles to: 1280 from the 0x900 and 0x404 bits, 1024 from the
      // 0x2040 and 0x1010 bits, and 0 for any target other than the player.
      targetVelX = 0;
      if(camTarget == GameScreen.stage)
      {
        int dir = ((GameObject) GameScreen.stage).flags;
        if((dir & 0x900) != 0)
          targetVelX = -1280;
        else
        if((dir & 0x404) != 0)
          targetVelX = 1280;
      }
      int targetVelY = 0;
      if(camTarget == GameScreen.stage)
      {
        int dir = ((GameObject) GameScreen.stage).flags;
        if((dir & 0x2040) != 0)
          targetVelY = -1024;
        else
        if((dir & 0x1010) != 0)
          targetVelY = 1024;
      }
      // camVelY moves toward targetVelX, and camVelX toward targetVelY, by at most the decay, and
      // stops exactly on the target instead of overshooting. Example: camVelY 3000, decayY 128 and
      // target 1280 give 2872.
      if(camVelY > targetVelX)
        camVelY = camVelY - decayY <= targetVelX ? targetVelX : camVelY - decayY;
      if(camVelY < targetVelX)
        camVelY = camVelY + decayY >= targetVelX ? targetVelX : camVelY + decayY;
      if(camVelX > targetVelY)
        camVelX = camVelX - decayX <= targetVelY ? targetVelY : camVelX - decayX;
      if(camVelX < targetVelY)
        camVelX = camVelX + decayX >= targetVelY ? targetVelY : camVelX + decayX;
      camX -= camVelX;
      camY -= camVelY;
      // The clamps keep the view inside the map. With a map width of 40 and originX 11, camX is
      // held between 0 and 29 * 256 = 7424.
      if(camX < 0)
        camX = 0;
      if(camX + TileMap.originX * 256 > Sprite2.getMapWidth(0) * 256)
        camX = (Sprite2.getMapWidth(0) - TileMap.originX) * 256;
      if(camY < 0)
        camY = 0;
      if(camY + TileMap.originY * 256 > Sprite2.getMapHeight(0) * 256)
        camY = (Sprite2.getMapHeight(0) - TileMap.originY) * 256;
    }
    // Shake runs after the map clamp, so its offset can move the view past a map edge. Each axis
    // moves at its velocity and bounces off plus or minus its amplitude by reversing direction.
    if(shakeState[6] > 0)
    {
      int dt = GameScreen.lastTick;
      shakeState[6] -= dt;
      if(shakeState[6] <= 0)
        shakeState[6] = 0;
      shakeState[0] += shakeState[2] * dt;
      if(Math.abs(shakeState[0]) > Math.abs(shakeState[4]))
      {
        if(shakeState[2] > 0)
          shakeState[0] = shakeState[4];
        else
          shakeState[0] = -shakeState[4];
        shakeState[2] = -shakeState[2];
      }
      shakeState[1] += shakeState[3] * dt;
      if(Math.abs(shakeState[1]) > Math.abs(shakeState[5]))
      {
        if(shakeState[3] > 0)
          shakeState[1] = shakeState[5];
        else
          shakeState[1] = -shakeState[5];
        shakeState[3] = -shakeState[3];
      }
      camX += shakeState[0];
      camY += shakeState[1];
    }
    // Pushes the pixel position to sprite layers 0 through rowCount - 2.
    for (int i = 0; i < TileMap.rowCount - 1; i++)
      Sprite2.setSpritePos(i + 0, GameCanvas.roundDiv256(camX), GameCanvas.roundDiv256(camY));

  }

  /**
   * Starts a shake with a random starting offset of about half the intensity, in pixels. The
   * velocity 2 * amplitude / steps crosses the full range in steps ticks; for example, intensityX
   * 4 and steps 8 give amplitude 1024 and velocity 256 per tick. steps must be non-zero or the
   * division throws ArithmeticException. An intensity of 0 keeps that axis's current offset.
   */
  static void shake(int duration, int intensityX, int intensityY, int steps)
  {
    shakeState[6] = duration;
    if(intensityX != 0)
      shakeState[0] = (GameCanvas.nextRandom() % intensityX - (intensityX >> 1)) << 8;
    if(intensityY != 0)
      shakeState[1] = (GameCanvas.nextRandom() % intensityY - (intensityY >> 1)) << 8;
    shakeState[4] = intensityX << 8;
    shakeState[5] = intensityY << 8;
    shakeState[2] = (shakeState[4] << 1) / steps;
    shakeState[3] = (shakeState[5] << 1) / steps;
  }

  /**
   * Fills a black rectangle and frames it in white with double lines and cut corners. The
   * horizontal edges are clipped to a 176-pixel-wide screen, but the vertical edges and the corner
   * diagonals use the unclipped left and right x. Example: x -3 and width 50 become x -4, so the
   * horizontal lines run from 0 to 46.
   */
  public static void drawBorderedBox(int x, int y, int width, int height, int diamondWidth)
  {
    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.fillRect(x, y, width, height);
    GameCanvas.graphics.setColor(0xffffff);
    x--;
    int origX = x;
    int origW = width;
    if(x < 0)
    {
      width += x;
      x = 0;
    }
    if(x + width > 176)
      width = 176 - x - 1;
    GameCanvas.graphics.drawLine(x, y, x + width, y);
    GameCanvas.graphics.drawLine(x, y - 1, x + width, y - 1);
    GameCanvas.graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
    GameCanvas.graphics.drawLine(x, y + height, x + width, y + height);
    GameCanvas.graphics.drawLine(origX, y, origX, y + height);
    GameCanvas.graphics.drawLine(origX - 1, y, origX - 1, y + height);
    GameCanvas.graphics.drawLine(origX, y + 4, origX + 4, y);
    GameCanvas.graphics.drawLine(origX, (y + height) - 4, origX + 4, y + height);
    // The right edge is the unclipped start plus the original width.
    x = origX + origW;
    GameCanvas.graphics.drawLine(x + 1, y, x + 1, y + height);
    GameCanvas.graphics.drawLine(x, y, x, y + height);
    GameCanvas.graphics.drawLine(x - 4, y, x, y + 4);
    GameCanvas.graphics.drawLine(x - 4, y + height, x, (y + height) - 4);
  }

  public static byte[] getSaveData()
  {
    return saveData;
  }

  public static byte[] getTaskData()
  {
    return taskData;
  }

  /**
   * Serialises player progress into a fixed 221-byte GZ1 record and the ready task ids into
   * GZ1_TASK, and returns false if anything throws. The field order must match what readers of
   * saveData expect; loadState parses only the first three bytes.
   */
  public static boolean saveState()
  {
    try
    {
      // 221 bytes exactly fit the fields below: 28 bytes of flags, stats and gold, 7 buffs, 8
      // skill bytes, 1 bonus byte, 48 items of 3 bytes, 3 equip levels, 3 equipment shorts and 6
      // quest ints.
      byte[] buff = new byte[221];
      setScript(buff, 0);
      // musicOn is cleared before the write, so the first stored byte is 0 and loadState reads it
      // back as false.
      GameScreen.musicOn = false;
      writeByte(GameScreen.musicOn ? 1 : 0);
      writeByte(GameScreen.weaponLevel);
      writeByte(GameScreen.speedLevel);
      writeByte(PlayerCharacter.level);
      writeInt(PlayerCharacter.exp);
      writeInt(PlayerCharacter.baseHp);
      writeInt(PlayerCharacter.baseMp);
      writeShort(PlayerCharacter.baseAttack);
      writeShort(PlayerCharacter.baseDefense);
      writeByte(PlayerCharacter.baseAgility);
      writeByte(PlayerCharacter.baseEvasion);
      writeByte(PlayerCharacter.baseLuck);
      writeByte(PlayerCharacter.baseAccuracy);
      writeInt(PlayerCharacter.gold);
      for (int i = 0; i < 7; i++)
        writeByte(PlayerCharacter.getActiveBuff(i));

      for (int i = 0; i < 4; i++)
      {
        writeByte(PlayerCharacter.getSkillSlot(i)[0]);
        writeByte(PlayerCharacter.getSkillSlot(i)[1]);
      }

      writeByte(PlayerCharacter.getBonusSlots());
      for (int i = 0; i < 48; i++)
      {
        int itemId = PlayerCharacter.getItemIdAt(i);
        writeShort(itemId);
        int count = GameScreen.stage.getSlotAmount(i);
        writeByte(count);
      }

      writeByte(PlayerCharacter.getEquipLevel(0));
      writeByte(PlayerCharacter.getEquipLevel(1));
      writeByte(PlayerCharacter.getEquipLevel(2));
      writeShort(PlayerCharacter.getWeaponId(0));
      writeShort(PlayerCharacter.getArmorId(0));
      writeShort(PlayerCharacter.getAccessoryId(0));
      int[] quests1 = PlayerCharacter.getQuestIds();
      // Quest ids are copied into a zero-filled array of six, so a shorter list is padded with 0.
      // More than six ids make arraycopy throw, which lands in the catch and returns false.
      int[] questVals = new int[6];
      if(quests1 != null)
        System.arraycopy(quests1, 0, questVals, 0, quests1.length);
      int[] vals = questVals;
      int len = vals.length;
      for (int n = 0; n < len; n++)
      {
        int val = vals[n];
        writeInt(val);
      }

      // Returns the cursor to the stashed buffer before the second setScript reuses it.
      restoreScript();
      GameCanvas.saveRecord("GZ1", buff);
      for (int xxx = 0; xxx < buff.length; xxx++)
        (new StringBuffer()).append("data[").append(xxx).append("]=").append(buff[xxx]);

      int[] quests = TaskManager.getReadyTasks();
      // Each ready task takes two bytes and is written as a little-endian short.
      byte dataone[] = new byte[quests.length * 2];
      setScript(dataone, 0);
      for (int i = 0; i < quests.length; i++)
        writeShort(quests[i]);

      restoreScript();
      GameCanvas.saveRecord("GZ1_TASK", dataone);
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Reads the GZ1 record, applies only its first three fields and keeps the whole array in
   * saveData. The task record goes into taskData unparsed and may be null. Returns false only when
   * GZ1 is absent.
   */
  public static boolean loadState()
  {
    saveData = GameCanvas.loadRecord("GZ1");
    if(saveData == null)
      return false;
    setScript(saveData, 0);
    GameScreen.musicOn = readBool();
    GameScreen.weaponLevel = readByte();
    GameScreen.speedLevel = readByte();
    restoreScript();
    taskData = GameCanvas.loadRecord("GZ1_TASK");
    return true;
  }

  /**
   * Deletes both records, ignoring failures such as a missing store, and restores the defaults
   * that loadState would otherwise overwrite.
   */
  public static void deleteStores()
  {
    try
    {
      RecordStore.deleteRecordStore("GZ1");
    }
    catch(RecordStoreException e1) { }
    try
    {
      RecordStore.deleteRecordStore("GZ1_TASK");
    }
    catch(RecordStoreException e2) { }
    saveData = null;
    taskData = null;
    GameScreen.musicOn = true;
    GameScreen.weaponLevel = GameScreen.speedLevel = 0;
  }

  /**
   * Rebuilds the id lists from the sprite info table, whose values are string arrays with a
   * numeric category at index 2. Category 3 ids go to triggerIds and non-negative category 1 ids
   * to flagIds, and activeIds starts empty. A non-numeric category makes parseInt throw
   * NumberFormatException.
   */
  public static void loadIdLists()
  {
    triggerIds = new Vector();
    flagIds = new Vector();
    activeIds = new Vector();
    Hashtable tab = SpriteManager.getSpriteInfo();
    if(tab == null)
      return;
    Enumeration keys = tab.keys();
    do
    {
      if(!keys.hasMoreElements())
        break;
      Integer keyObj = (Integer)keys.nextElement();
      int id = keyObj.intValue();
      String info[] = (String[])tab.get(keyObj);
      int category = Integer.parseInt(info[2]);
      if(category == 3)
      {
        int val = id;
        if(triggerIds == null)
          triggerIds = new Vector();
        // contains compares Integer values, so each id is stored once.
        if(!triggerIds.contains(new Integer(val)))
          triggerIds.addElement(new Integer(val));
      } else
      if(category == 1)
      {
        int val = id;
        if(id >= 0)
        {
          if(flagIds == null)
            flagIds = new Vector();
          if(!flagIds.contains(new Integer(val)))
            flagIds.addElement(new Integer(val));
        }
      }
    } while(true);
  }

  public static Vector getTriggerIds()
  {
    return triggerIds;
  }

  public static Vector getFlagIds()
  {
    return flagIds;
  }

  public static boolean hasFlagId(int id)
  {
    if(flagIds == null)
      return false;
    if(flagIds.contains(new Integer(id)))
      return true;
    return false;
  }

  /**
   * Negative ids are ignored, and a duplicate id is stored once.
   */
  public static void markActive(int id)
  {
    if(id < 0)
      return;
    if(activeIds == null)
      activeIds = new Vector();
    if(!activeIds.contains(new Integer(id)))
      activeIds.addElement(new Integer(id));
  }

  public static void clearActiveIds()
  {
    if(activeIds == null)
      activeIds = new Vector();
    if(activeIds.size() > 0)
      activeIds.removeAllElements();
  }

  public static Vector getActiveIds()
  {
    return activeIds;
  }

  public static boolean isActive(int id)
  {
    if(activeIds == null)
      return false;
    if(activeIds.contains(new Integer(id)))
      return true;
    return false;
  }

  /**
   * Builds the stage from a record stream in which each record is a type byte followed by
   * little-endian fields, and parses until the buffer ends. Positions are read as pixel shorts and
   * shifted into 8.8 fixed point. Truncated data throws ArrayIndexOutOfBoundsException, and an
   * unknown type consumes only its type byte, so the byte after it is read as a new type.
   */
  public static void runScript(byte data[])
  {
    setScript(data, 0);
    int coords[] = new int[3];
    int classType = 0;
    int yp = 0;
    do
    {
      if(scriptPos >= scriptData.length)
        break;
      int type = readUByte();
      switch (type)
      {
        case 1: // '\001'
          StageController.savedStage = readUByte();
          break;

        case 2: // '\002'
        {
          // When GameScreen.musicOn is false, the chapter is stored as 0 whatever value was read.
          short val = readShort();
          if(!GameScreen.musicOn)
            StageController.savedChapter = 0;
          else
            StageController.savedChapter = val;
          break;
        }

        case 3: // '\003'
        {
          int id = readUShort();
          int val1 = readShort() << 8;
          coords[0] = val1;
          int val = readShort() << 8;
          coords[1] = val;
          coords[2] = 0;
          byte xp = readByte();
          byte yp1 = readByte();
          // Type 3 creates the player from the shared coords array and makes it GameScreen.stage;
          // its cell x is marked active.
          PlayerCharacter player = (PlayerCharacter)PlayerCharacter.create(0, coords);
          player.setCell(xp, yp1);
          markActive(xp);
          player.id = id;
          player.initialize();
          GameScreen.stage = player;
          break;
        }

        case 4: // '\004'
        {
          int id = readUShort();
          int val4 = readShort() << 8;
          coords[0] = val4;
          int val2 = readShort() << 8;
          coords[1] = val2;
          coords[2] = 0;
          // The enemy id read is offset by GameScreen.score, and a result from 100 to 498 sets
          // StageController.dialogPending.
          int eid = readShort() + GameScreen.score;
          GameObject enemy = (Enemy)Enemy.create(1, coords, eid);
          enemy.id = id;
          enemy.initialize();
          if(eid >= 100 && eid < 499)
            StageController.dialogPending = true;
          if(enemy != null)
          {
            int val3 = enemy.cellX;
            markActive(val3);
          }
          break;
        }

        case 5: // '\005'
        {
          int id = readUShort();
          int val1 = readShort() << 8;
          coords[0] = val1;
          int val2 = readShort() << 8;
          coords[1] = val2;
          coords[2] = 0;
          byte xp = readByte();
          byte yp1 = readByte();
          byte ntype = readByte();
          Entity entity;
          // Type 99 goes to Entity.create kind 99 and any other type to kind 2; a null result is
          // skipped.
          if(ntype == 99)
            entity = (Entity)Entity.create(99, coords, ntype);
          else
            entity = (Entity)Entity.create(2, coords, ntype);
          if(entity != null)
          {
            entity.setCell(xp, yp1);
            markActive(xp);
            entity.id = id;
            entity.initialize();
          }
          break;
        }

        case 6: // '\006'
        {
          int id = readUShort();
          int x1 = readShort() << 8;
          coords[0] = x1;
          int y1 = readShort() << 8;
          coords[1] = y1;
          coords[2] = 0;
          // Type 6 reads a byte and a short as the effect's cell and drops one trailing byte.
          byte w = readByte();
          short h = readShort();
          readByte();
          TimedEffect eff = (TimedEffect)TimedEffect.create(3, 0, coords);
          eff.setCell(w, h);
          markActive(w);
          eff.id = id;
          eff.initialize();
          break;
        }

        case 7: // '\007'
        {
          // Type 7 consumes its eight bytes and creates nothing.
          readUShort();
          int val1 = readShort() << 8;
          coords[0] = val1;
          int val2 = readShort() << 8;
          coords[1] = val2;
          coords[2] = 0;
          readShort();
          break;
        }

        case 8: // '\b'
        {
          int id = readUShort();
          int val1 = readShort() << 8;
          coords[0] = val1;
          int val2 = readShort() << 8;
          coords[1] = val2;
          coords[2] = 0;
          byte xp = readByte();
          byte yp1 = readByte();
          // The door's variant byte is read inside the call, after the two cell bytes.
          DoorObject door = (DoorObject)DoorObject.createDoor(5, coords, readByte());
          door.setCell(xp, yp1);
          markActive(xp);
          door.id = id;
          break;
        }

        case 9: // '\t'
        {
          int id = readUShort();
          int val1 = readShort() << 8;
          coords[0] = val1;
          int val2 = readShort() << 8;
          coords[1] = val2;
          coords[2] = 0;
          byte xp = readByte();
          byte yp1 = readByte();
          // The four shorts are stored as the carrier's hitBox in read order, and the final short
          // selects its variant.
          short x1 = readShort();
          short y1 = readShort();
          short toX = readShort();
          short toY = readShort();
          Entity carrier = (Entity)Entity.create(7, coords, readShort());
          carrier.setCell(xp, yp1);
          markActive(xp);
          carrier.id = id;
          int args[] = new int[4];
          args[0] = x1;
          args[1] = y1;
          args[2] = toX;
          args[3] = toY;
          carrier.hitBox = args;
          break;
        }

        case 11: // '\013'
        {
          int id = readUShort();
          int val1 = readShort() << 8;
          coords[0] = val1;
          int val2 = readShort() << 8;
          coords[1] = val2;
          coords[2] = 0;
          byte xp = readByte();
          byte yp1 = readByte();
          byte ttype = readByte();
          Trigger trig = new Trigger();
          trig.applyParams(6, coords);
          trig.motion = Motion.obtain();
          // The portal path is looked up under ttype + 6. The trigger is pushed as a screen and
          // added to the stage list before it gets its cell and id.
          int[] portal = (int[])Trigger.portals.get(new Integer(ttype + 6));
          if(portal == null)
            (new StringBuffer()).append("\u4f20\u9001\u95e8\u6ca1\u6709\u5b9a\u4e49\uff0cid\uff1a").append(ttype);
          trig.motion.setPath(portal);
          if(GameScreen.stage != null)
            trig.target = GameScreen.stage;
          ViewPool.pushScreen(trig);
          StageController.addToList(trig, 0);
          Trigger tr = (Trigger)trig;
          tr.setCell(xp, yp1);
          markActive(xp);
          tr.id = id;
          break;
        }

        default:
          (new StringBuffer()).append("invalid type: ").append(type).append("!");
          break;
      }
    } while(true);
    restoreScript();
  }

  /**
   * The current buffer and position are stashed only when a buffer is set, so a restoreScript that
   * follows one made from a null state brings back the older stash. A negative offset starts at 0.
   */
  public static void setScript(byte data[], int offset)
  {
    if(scriptData != null)
    {
      savedScript = scriptData;
      savedScriptPos = scriptPos;
    }
    scriptData = data;
    if(offset < 0)
      offset = 0;
    scriptPos = offset;
  }

  /**
   * The stash is not cleared, so a second call restores the same state again.
   */
  public static void restoreScript()
  {
    scriptData = savedScript;
    scriptPos = savedScriptPos;
  }

  /**
   * Only a byte of exactly 1 reads as true.
   */
  private static boolean readBool()
  {
    if((scriptData[scriptPos++] & 0xff) == 1)
      return true;
    return false;
  }

  private static int readUByte()
  {
    return scriptData[scriptPos++] & 0xff;
  }

  /**
   * Little-endian unsigned: bytes 0xFE 0xFF give 65534, while readShort on the same bytes gives
   * -2.
   */
  private static int readUShort()
  {
    return (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
  }

  public static byte readByte()
  {
    return scriptData[scriptPos++];
  }

  public static short readShort()
  {
    return (short)((scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8));
  }

  /**
   * Little-endian: bytes 1, 0, 0, 0 give 1.
   */
  public static int readInt()
  {
    int b1 = scriptData[scriptPos++] & 0xff;
    int b2 = (scriptData[scriptPos++] & 0xff) << 8;
    int b3 = (scriptData[scriptPos++] & 0xff) << 16;
    int b4 = (scriptData[scriptPos++] & 0xff) << 24;
    return b1 | b2 | b3 | b4;
  }

  public static void readInts(int data[], int offset, int len)
  {
    for (int i = 0; i < len; i++)
      data[i + 0] = readInt();

  }

  private static void skipBytes(int n)
  {
    scriptPos += n;
  }

  /**
   * The writers store the low byte first, matching the readers, and throw
   * ArrayIndexOutOfBoundsException past the end of the buffer.
   */
  private static void writeByte(int v)
  {
    scriptData[scriptPos++] = (byte)v;
  }

  private static void writeShort(int v)
  {
    scriptData[scriptPos++] = (byte)v;
    scriptData[scriptPos++] = (byte)(v >> 8);
  }

  private static void writeInt(int v)
  {
    scriptData[scriptPos++] = (byte)v;
    scriptData[scriptPos++] = (byte)(v >> 8);
    scriptData[scriptPos++] = (byte)(v >> 16);
    scriptData[scriptPos++] = (byte)(v >>> 24);
  }

  /**
   * Null is ignored and objects past the 300th are dropped without error. Indexes are never
   * reused, because only clearAll resets actorCount.
   */
  static void addActor(GameObject a)
  {
    if(a == null)
      return;
    if(actorCount < actors.length)
      actors[actorCount++] = a;
  }

  static boolean hasCurrentChannel()
  {
    if(currentChannel >= 0)
      return true;
    return false;
  }

  /**
   * Forgets the actors, pooled sprites and all channel and slot data, and resets playback state;
   * loadChannels must run again before any channel can play.
   */
  static void clearAll()
  {
    int i;
    for (i = 0; i < actorCount; i++)
      actors[i] = null;

    actorCount = 0;
    for (i = 0; i < poolSize; i++)
      pool[i] = null;

    poolSize = 0;
    channelScript = null;
    slotOffset = null;
    slotActive = null;
    slotLength = null;
    slotTime = null;
    slotType = null;
    slotFlags = null;
    slotActor = null;
    slotEnd = null;
    slotDx = null;
    slotDy = null;
    channelIds = null;
    channelLengths = null;
    currentChannel = -1;
    waitTimer = 0;
    waitPhase = -1;
    fastForward = false;
  }

  /**
   * Parses a channel script: a channel-count byte, then a short id and a slot-count byte for each
   * channel, then every slot record in order. A slot record is a type byte, a flags byte, a 2-byte
   * actor reference for types 2 and 3, a short key-frame count, and key frames made of a 2-byte
   * time, a command-count byte and commands. Only offsets and lengths are kept. A null argument
   * keeps the old data and only refills the pool and resets playback.
   */
  static void loadChannels(byte data[])
  {
    if(data != null)
    {
      channelScript = data;
      setScript(channelScript, 0);
      channelCount = readUByte();
      channelIds = new short[channelCount];
      channelLengths = new byte[channelCount];
      slotCount = 0;
      for (int i = 0; i < channelCount; i++)
      {
        channelIds[i] = readShort();
        // Slot counts are signed bytes, so a channel can hold at most 127 slots.
        channelLengths[i] = (byte)readByte();
        slotCount += channelLengths[i];
      }

      slotOffset = new short[slotCount];
      slotActive = new boolean[slotCount];
      slotLength = new short[slotCount];
      slotTime = new int[slotCount];
      slotType = new byte[slotCount];
      slotFlags = new int[slotCount];
      slotActor = new int[slotCount];
      slotEnd = new int[slotCount];
      slotDx = new int[slotCount];
      slotDy = new int[slotCount];
      for (int i = 0; i < slotCount; i++)
      {
        slotOffset[i] = (short)scriptPos;
        slotType[i] = (byte)readByte();
        slotFlags[i] = readByte();
        if(slotType[i] == 2 || slotType[i] == 3)
          skipBytes(2);
        short n1 = readShort();
        for (int j = 0; j < n1; j++)
        {
          skipBytes(2);
          int n2 = readByte();
          for (int k = 0; k < n2; k++)
          {
            int code = readUByte();
            skipCommand(code);
          }

        }

        slotLength[i] = (short)(scriptPos - slotOffset[i]);
      }

      restoreScript();
    }
    // The pool has room for one sprite, so only the first call after clearAll stores sprite 0.
    for (int i = 0; i <= 0; i++)
    {
      Sprite sp = SpriteManager.getSprite(0);
      if(poolSize < pool.length)
        pool[poolSize++] = sp;
    }
    currentChannel = -1;
    waitPhase = -1;
    waitTimer = 0;
    paused = false;
    fastForward = false;
  }

  /**
   * Advances past one command's operands. Each count must equal what executeSlot reads for that
   * code, or the cursor falls out of step and later bytes are misread. Codes not listed here, such
   * as 74, take no operands.
   */
  private static void skipCommand(int code)
  {
    switch (code)
    {
      case 11: // '\013'
        skipBytes(4);
        break;

      case 12: // '\f'
        skipBytes(4);
        break;

      case 13: // '\r'
        skipBytes(5);
        break;

      case 21: // '\025'
        skipBytes(4);
        break;

      case 22: // '\026'
        skipBytes(2);
        break;

      case 23: // '\027'
        skipBytes(4);
        break;

      case 24: // '\030'
        skipBytes(4);
        break;

      case 25: // '\031'
        skipBytes(2);
        break;

      case 26: // '\032'
        skipBytes(2);
        break;

      case 27: // '\033'
        skipBytes(2);
        break;

      case 31: // '\037'
        skipBytes(4);
        break;

      case 32: // ' '
        skipBytes(4);
        break;

      case 34: // '"'
        skipBytes(4);
        break;

      case 35: // '#'
        skipBytes(4);
        break;

      case 36: // '$'
        skipBytes(8);
        break;

      case 37: // '%'
        readShort();
        break;

      case 38: // '&'
        skipBytes(4);
        break;

      case 39: // '\''
        skipBytes(6);
        break;

      case 41: // ')'
        skipBytes(4);
        break;

      case 42: // '*'
        skipBytes(1);
        break;

      case 43: // '+'
        skipBytes(4);
        break;

      case 44: // ','
        skipBytes(4);
        break;

      case 45: // '-'
        skipBytes(2);
        break;

      case 46: // '.'
        skipBytes(2);
        break;

      case 47: // '/'
        skipBytes(2);
        break;

      case 50: // '2'
        skipBytes(2);
        break;

      case 51: // '3'
        skipBytes(2);
        break;

      case 52: // '4'
        skipBytes(4);
        break;

      case 53: // '5'
        skipBytes(7);
        break;

      case 54: // '6'
        skipBytes(1);
        break;

      case 55: // '7'
        skipBytes(2);
        break;

      case 56: // '8'
        skipBytes(2);
        break;

      case 57: // '9'
        break;

      case 58: // ':'
        break;

      case 59: // ';'
        skipBytes(2);
        break;

      case 60: // '<'
        skipBytes(2);
        break;

      case 61: // '='
        skipBytes(3);
        break;

      case 62: // '>'
        skipBytes(3);
        break;

      case 63: // '?'
        break;

      case 64: // '@'
        break;

      case 65: // 'A'
        skipBytes(2);
        break;

      case 66: // 'B'
        skipBytes(1);
        break;

      case 67: // 'C'
        skipBytes(2);
        break;

      case 68: // 'D'
        skipBytes(2);
        break;

      case 69: // 'E'
        skipBytes(7);
        break;

      case 70: // 'F'
        skipBytes(1);
        break;

      case 71: // 'G'
        skipBytes(1);
        break;

      case 72: // 'H'
        break;

      case 73: // 'I'
        skipBytes(1);
        break;
    }
  }

  /**
   * Rewinds a slot and detaches its actor. The 256 flag set at binding is cleared, and an actor
   * carrying 512, which playChannel sets on the effects it creates, is removed and its entry
   * nulled. Out-of-range slots are ignored, and actorCount is not reduced.
   */
  private static void resetSlot(int slot)
  {
    if(slot >= slotCount || slot < 0)
      return;
    slotActive[slot] = false;
    slotDx[slot] = 0;
    slotDy[slot] = 0;
    slotEnd[slot] = -1;
    slotTime[slot] = 0;
    if(slotActor[slot] >= 0 && actors[slotActor[slot]] != null)
    {
      actors[slotActor[slot]].setFlag(256, false);
      if(actors[slotActor[slot]].hasFlag(512))
      {
        actors[slotActor[slot]].remove();
        actors[slotActor[slot]] = null;
      }
    }
  }

  /**
   * Stores the name as GameCanvas.pendingUrl and sets GameCanvas.state to -1, the same state that
   * command 57 sets.
   */
  public static void setLabel(String noExt)
  {
    GameCanvas.pendingUrl = noExt;
    GameCanvas.state = -1;
  }

  /**
   * Maps a script id to the channel index that playChannel and startChannel take; returns -1 when
   * the id is absent.
   */
  static int findChannel(int id)
  {
    for (int i = 0; i < channelCount; i++)
      if(channelIds[i] == id)
        return i;

    return -1;
  }

  /**
   * Channels own consecutive runs of slots, so the first slot is the sum of the earlier lengths;
   * with lengths 3, 2 and 4, channel 2 starts at slot 5.
   */
  private static int channelStart(int channel)
  {
    if(channel >= channelCount || channel < 0)
      return -1;
    int start = 0;
    for (int i = 0; i < channel; i++)
      start += channelLengths[i];

    return start;
  }

  /**
   * Takes a channel index, not a script id, and plays it once from the start without looping.
   */
  static boolean startChannel(int id)
  {
    (new StringBuffer()).append("@@@@@@@@@@\u5f00\u59cb\u8fd0\u884ccinematics\uff1a").append(channelIds[id]);
    return playChannel(id, 0, false, false);
  }

  /**
   * Stops whatever is playing, then rewinds each slot of the channel, binds its actor, points
   * slotEnd at its first key frame and runs it. skip fast-forwards every slot by skip * 100 time
   * units, and showEnd makes updateChannel restart the channel when it finishes. Returns false for
   * a negative id, while fastForward is set, or when the id is out of range.
   */
  private static boolean playChannel(int id, int skip, boolean returnToStart, boolean showEnd)
  {
    if(id < 0 || fastForward)
      return false;
    if(skip < 0)
      skip = 0;
    stopChannel(currentChannel);
    currentChannel = id;
    CutsceneManager.returnToStart = returnToStart;
    CutsceneManager.showEnd = showEnd;
    int firstSlot = channelStart(currentChannel);
    if(firstSlot >= 0)
    {
      waitPhase = -1;
      for (int i = 0; i < channelLengths[currentChannel]; i++)
      {
        int slot = firstSlot + i;
        if(slot >= slotCount || slot < 0)
          continue;
        resetSlot(slot);
        slotActive[slot] = true;
        // offset + 2 skips the type and flags bytes, leaving the cursor on the actor reference for
        // types 2 and 3, or on the key-frame count for other types.
        setScript(channelScript, slotOffset[slot] + 2);
        switch (slotType[slot])
        {
          case 2: // '\002'
          {
            short id1 = readShort();
            int found = -1;
            for (int j = 0; j < actorCount; j++)
            {
              if(actors[j] != null && actors[j].id == id1)
              {
                found = j;
                break;
              }
            }

            slotActor[slot] = found;
            if(found >= 0)
              actors[slotActor[slot]].setFlag(256, true);
            break;
          }

          case 3: // '\003'
          {
            short id2 = readShort();
            // slotActor takes actorCount before addActor appends the new effect at that index.
            slotActor[slot] = actorCount;
            GameObject a = (TimedEffect)TimedEffect.create(3, 0, new int[]{0, 0, 0});
            a.setSprite(pool[id2]);
            a.setFlag(512, true);
            a.setFlag(256, true);
            TimedEffect te = (TimedEffect)a;
            a.setFlag(8, true);
            addActor(a);
            break;
          }
        }
        // Skips the key-frame count so that slotEnd lands on the first key frame.
        skipBytes(2);
        slotEnd[slot] = scriptPos;
        if(showEnd)
          slotFlags[slot] |= 2;
        else
          slotFlags[slot] &= -3;
        restoreScript();
      }

      fastForward = skip > 0;
      for (int i = 0; i < channelLengths[currentChannel]; i++)
      {
        // With skip 0 the loop body runs once, so each slot fires its time-0 key frame
        // immediately. With skip 3 and lastTick 50, time falls through 300, 250 and so on down to
        // 50, so each slot runs five times.
        int time = skip * 100;
        do
        {
          executeSlot(firstSlot + i, currentChannel);
        } while((time -= GameScreen.lastTick) > GameScreen.lastTick);
      }

      fastForward = false;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Rewinds the channel's slots, puts the player back in state 0, eases the camera back to the
   * player and clears the pause, wait and timer state. A non-negative id needs GameScreen.stage to
   * be set. Passing -1 still resets the shared state, which is how playChannel clears the way.
   */
  static void stopChannel(int id)
  {
    if(id >= 0)
    {
      int firstSlot = channelStart(id);
      if(firstSlot != -1)
      {
        for (int i = 0; i < channelLengths[id]; i++)
          resetSlot(firstSlot + i);

      }
      if(((GameObject) GameScreen.stage).sequence != 0)
        GameScreen.stage.setState(0);
    }
    currentChannel = -1;
    panTo(GameScreen.stage, 500);
    returnToStart = true;
    showEnd = false;
    paused = false;
    waitPhase = -1;
    waitTimer = 0;
    GameScreen.stopTimer();
  }

  /**
   * Clears hold bit 4 on every slot of every loaded channel so that updateChannel runs them again;
   * channelIds must already be loaded.
   */
  static void clearHoldFlags()
  {
    for (int i = 0; i < channelIds.length; i++)
    {
      if(i == -1)
        continue;
      int firstSlot = channelStart(i);
      if(firstSlot == -1)
        continue;
      for (int j = 0; j < channelLengths[i]; j++)
      {
        int slot = firstSlot + j;
        if(slot < 0)
          continue;
        if((slotFlags[slot] & 4) != 0)
          slotFlags[slot] &= -5;
      }

    }

  }

  /**
   * A channel is done when none of its active slots has a key frame left; -1 or an out-of-range id
   * counts as done.
   */
  private static boolean isChannelDone(int id)
  {
    if(id == -1)
      return true;
    int firstSlot = channelStart(id);
    if(firstSlot == -1)
      return true;
    for (int i = 0; i < channelLengths[id]; i++)
      if(slotActive[firstSlot + i] && slotEnd[firstSlot + i] != -1)
        return false;

    return true;
  }

  /**
   * Per-tick driver for the playing channel. While waitPhase is 0 it only counts waitTimer down.
   * Otherwise each active slot runs unless bit 4 holds it without override bit 8. A finished
   * channel restarts when showEnd is set and stops otherwise.
   */
  static void updateChannel()
  {
    if(!hasCurrentChannel())
      return;
    if(waitPhase == 0)
    {
      if(waitPhase == 0)
      {
        waitTimer -= GameScreen.lastTick;
        if(waitTimer <= 0)
          waitPhase = 1;
      }
      return;
    }
    int id = currentChannel;
    if(channelLengths.length > 0)
    {
      int firstSlot = channelStart(id);
      int total = firstSlot + channelLengths[id];
      for (int i = firstSlot; i < total; i++)
        if(slotActive[i] && ((slotFlags[i] & 4) == 0 || (slotFlags[i] & 8) != 0))
          executeSlot(i, id);

    }
    if(isChannelDone(currentChannel))
    {
      if(showEnd)
        playChannel(currentChannel, 0, returnToStart, showEnd);
      else
        stopChannel(currentChannel);
    }
  }

  /**
   * When paused, plays the rest of the current channel at once with fastForward set, then drops
   * any shake and re-centres the camera on the player with no lead. Returns whether a pause was
   * consumed.
   */
  static boolean consumePause()
  {
    if(paused)
    {
      if(hasCurrentChannel())
      {
        fastForward = true;
        // Each pass advances the slots by lastTick; stopChannel inside updateChannel sets
        // currentChannel to -1, which isChannelDone counts as done.
        while(!isChannelDone(currentChannel)) 
          updateChannel();
        fastForward = false;
        shakeState[6] = 0;
        followTarget(GameScreen.stage);
        camVelX = 0;
        camVelY = 0;
        updateCamera();
      }
      paused = false;
      GameCanvas.clearKeyStates();
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Reports and clears a pending skip set by command 73, clearing key states when one was pending.
   */
  static boolean resumeSkip()
  {
    if(skipPending)
    {
      skipPending = false;
      GameCanvas.clearKeyStates();
      return true;
    } else
    {
      return false;
    }
  }

  private static void moveActor(GameObject a, int px, int py)
  {
    if(a != null)
      a.setPixelPos(px, py);
  }

  private static void setActorFrame(GameObject a, int frame)
  {
    if(a != null)
      a.sprite.setFrame(frame, -1);
  }

  /**
   * Draws 22-pixel black bars at the top and bottom while a channel plays, with text 142 near the
   * bottom while paused and text 149 at the top while a skip is pending.
   */
  static void drawOverlay()
  {
    if(!hasCurrentChannel())
      return;
    int topBarHeight = 22;
    int bottomBarHeight = 22;
    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, topBarHeight);
    GameCanvas.graphics.fillRect(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
    if(paused)
      ScrollText.drawText(GameCanvas.graphics, SpriteManager.getText(142), 15, 148, 193, 20);
    if(skipPending)
      ScrollText.drawText(GameCanvas.graphics, SpriteManager.getText(149), 15, 2, 193, 20);
  }

  /**
   * Advances one slot by GameScreen.lastTick. A stored key-frame time of 5 fires once the slot
   * time reaches 500. Each due frame runs its commands, then reads ahead to the next frame's move
   * target to set a per-unit step; between frames, slots with flag bit 1 move the camera or actor
   * by that step. The loop repeats while frames remain and the new time is past the last fired
   * frame, so one large step can fire several frames.
   */
  private static boolean executeSlot(int slot, int id)
  {
    int deltaTime = GameScreen.lastTick;
    if(slot >= slotCount || slot < 0)
      return false;
    if(slotEnd[slot] < 0)
      return false;
    if(slotActor[slot] < 0)
      return false;
    // newTime is where the slot should end up in this call; slotTime trails it as frames fire.
    int newTime = slotTime[slot] + deltaTime;
    GameObject a = null;
    do
    {
      setScript(channelScript, slotEnd[slot]);
      int time = readShort() * 100;
      if(newTime >= time)
      {
        // slotTime snaps to the frame time, not to newTime, so a later frame that is also due
        // still fires in this call.
        slotTime[slot] = time;
        int n = readUByte();
        for (int i = 0; i < n; i++)
        {
          int code = readUByte();
          switch (code)
          {
            case 11: // '\013'
            {
              short x = readShort();
              short y = readShort();
              // Command 11 sets the view's top-left in pixels, and a negative coordinate keeps
              // that axis. Placing the camera directly ends following.
              setCameraPos(x >= 0 ? (int)x : GameCanvas.roundDiv256(camX), y >= 0 ? (int)y : GameCanvas.roundDiv256(camY));
              followTarget(null);
              break;
            }

            case 12: // '\f'
            {
              short x = readShort();
              short y = readShort();
              // script coordinates are screen centres; convert to the top-left corner
              setCameraPos((x >= 0 ? (int)x : GameCanvas.roundDiv256(camX) + 88) - 88,
                  (y >= 0 ? (int)y : GameCanvas.roundDiv256(camY) + 104) - 104);
              followTarget(null);
              break;
            }

            case 13: // '\r'
            {
              int index = readUByte();
              readShort();
              readShort();
              // index picks a slot within this channel, and the camera eases to that slot's actor;
              // the two shorts are read and discarded.
              panTo(actors[slotActor[channelStart(id) + index]], 500);
              break;
            }

            case 21: // '\025'
            {
              short px = readShort();
              // Commands 21 and 41 place the actor at a pixel position converted to 8.8.
              int ppx = px << 8;
              short py = readShort();
              int ppy = py << 8;
              moveActor(actors[slotActor[slot]], ppx, ppy);
              break;
            }

            case 22: // '\026'
            {
              int frame = readShort();
              setActorFrame(actors[slotActor[slot]], frame);
              break;
            }

            case 23: // '\027'
            {
              int flags = readInt();
              // Only bit 0x800000 of the word is used, and it sets actor flag 64; commands 24 and
              // 44 clear that flag the same way.
              if((flags & 0x800000) != 0)
                actors[slotActor[slot]].setFlag(64, true);
              break;
            }

            case 24: // '\030'
            {
              int flags = readInt();
              if((flags & 0x800000) != 0)
                actors[slotActor[slot]].setFlag(64, false);
              break;
            }

            case 26: // '\032'
            {
              short action = readShort();
              actors[slotActor[slot]].setAction(action);
              break;
            }

            case 27: // '\033'
            {
              short facing = readShort();
              actors[slotActor[slot]].facing = facing;
              break;
            }

            // Commands 31, 32, 34, 35, 36, 37, 38, 39 and 46 are read and discarded.
            case 35: // '#'
              readShort();
              readShort();
              break;

            case 31: // '\037'
              readShort();
              readShort();
              break;

            case 41: // ')'
            {
              short px = readShort();
              short py = readShort();
              moveActor(actors[slotActor[slot]], px << 8, py << 8);
              break;
            }

            case 42: // '*'
            {
              int frame = readUByte();
              setActorFrame(actors[slotActor[slot]], frame);
              break;
            }

            case 43: // '+'
            {
              int flags = readInt();
              if((flags & 0x800000) != 0)
                actors[slotActor[slot]].setFlag(64, true);
              break;
            }

            case 44: // ','
            {
              int flags = readInt();
              if((flags & 0x800000) != 0)
                actors[slotActor[slot]].setFlag(64, false);
              break;
            }

            case 45: // '-'
            {
              short seq = readShort();
              actors[slotActor[slot]].sprite.animation.setSequence(seq);
              break;
            }

            case 46: // '.'
              readShort();
              break;

            case 47: // '/'
            {
              short action = readShort();
              actors[slotActor[slot]].setAction(action);
              break;
            }

            case 34: // '"'
              readShort();
              readShort();
              break;

            case 36: // '$'
              readShort();
              readShort();
              readShort();
              readShort();
              break;

            case 32: // ' '
              readShort();
              readShort();
              break;

            case 38: // '&'
              readShort();
              readShort();
              break;

            case 39: // '\''
              readShort();
              readShort();
              readShort();
              break;

            case 37: // '%'
              readShort();
              break;

            case 53: // '5'
            {
              // The operands are a bool and then three shorts, which are passed on with mood
              // before role.
              boolean skip = readBool();
              short crole = readShort();
              short cmood = readShort();
              short cmsg = readShort();
              StageController.addDialog(cmood, crole, cmsg, skip);
              break;
            }

            case 72: // 'H'
              GameScreen.stopTimer();
              break;

            case 58: // ':'
              StageController.clearDialogs();
              break;

            case 59: // ';'
            {
              short taskId = readShort();
              TaskManager.startTask(taskId);
              break;
            }

            case 60: // '<'
            {
              short taskId = readShort();
              TaskManager.completeTask(taskId);
              break;
            }

            case 61: // '='
            {
              short gid = readShort();
              byte gcount = readByte();
              GameScreen.stage.grantItem(gid, gcount);
              break;
            }

            case 62: // '>'
            {
              short rid = readShort();
              byte rcount = readByte();
              GameScreen.stage.discardItem(rid, rcount);
              break;
            }

            case 57: // '9'
              GameCanvas.state = -1;
              break;

            case 63: // '?'
              GameScreen.showStatusMessage();
              break;

            case 64: // '@'
              // loadState swaps the cursor to the save record and restores it before returning, so
              // the remaining commands are still read from channelScript.
              loadState();
              break;

            case 65: // 'A'
            {
              byte xo = readByte();
              byte yo = readByte();
              GameScreen.startLevelTransition(xo, yo);
              break;
            }

            case 66: // 'B'
            {
              byte lvl = readByte();
              GameScreen.setWeaponLevel(lvl);
              break;
            }

            case 67: // 'C'
            {
              short aidx = readShort();
              TaskManager.makeAcceptable(aidx);
              break;
            }

            case 68: // 'D'
            {
              short sidx = readShort();
              TaskManager.submitTask(sidx);
              break;
            }

            case 69: // 'E'
            {
              int tmin = readUByte();
              int tsec = readUByte();
              int t10 = readUByte();
              int t1 = readUByte();
              // The four bytes pack into one int with the first byte highest, so 1, 30, 0, 5 give
              // 0x011E0005.
              int tm = (tmin << 24) | (tsec << 16) | (t10 << 8) | t1;
              short sid = readShort();
              boolean show = readBool();
              GameScreen.startTimer(sid, tm, show);
              break;
            }

            case 70: // 'F'
            {
              byte sp = readByte();
              GameScreen.setSpeedLevel(sp);
              break;
            }

            case 71: // 'G'
            {
              boolean flag = readBool();
              // consumePause acts on this flag.
              paused = flag;
              break;
            }

            case 73: // 'I'
              skipPending = readBool();
              break;

            case 50: // '2'
            {
              short hid = readShort();
              GameObject hb = StageController.findById(hid);
              if(hb != null)
              {
                GameObject ga = hb;
                hb.setFlag(8, true);
              }
              break;
            }

            case 51: // '3'
            {
              short did = readShort();
              GameObject da = StageController.findById(did);
              if(da != null)
              {
                GameObject ga = da;
                da.setFlag(4, true);
              } else
              {
                (new StringBuffer()).append("try to destroy a null actor:").append(did);
              }
              break;
            }

            case 74: // 'J'
              GameEvents.fire(1);
              break;
          }
        }

        // Reaching the end of the slot record marks the slot finished. Otherwise slotEnd moves to
        // the next frame, and that frame's header is read to plan interpolation.
        if(scriptPos >= slotOffset[slot] + slotLength[slot])
        {
          newTime = 0;
          slotEnd[slot] = -1;
        } else
        {
          slotEnd[slot] = scriptPos;
          int pt = slotTime[slot];
          int nextTime = readShort() * 100;
          int count = readUByte();
          switch (slotType[slot])
          {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            {
              // look ahead in the next key frame for the matching move command
              int moveCode;
              if(3 == slotType[slot])
                moveCode = 41;
              else
              if(2 == slotType[slot])
                moveCode = 21;
              else
                moveCode = 11;
              int code = readUByte();
              int i;
              for (i = 1; i < count; i++)
              {
                if(code == moveCode)
                  break;
                skipCommand(code);
                code = readUByte();
              }

              slotDx[slot] = 0;
              slotDy[slot] = 0;
              if(code == moveCode)
              {
                int fromX;
                int fromY;
                if(1 == slotType[slot])
                {
                  fromX = camX;
                  fromY = camY;
                } else
                {
                  fromX = actors[slotActor[slot]].posX;
                  fromY = actors[slotActor[slot]].posY;
                }
                short tx = readShort();
                int toX = tx << 8;
                short ty = readShort();
                int toY = ty << 8;
                // The step is set only when the frames are more than 100 units apart and the
                // target coordinate is non-negative. Example: actor x 2560 (10 px), target 50 px
                // (12800), and frames at 0 and 2000 give a step of (12800 - 2560) / 2000 = 5 after
                // truncation; the move command at the next frame then places the actor exactly.
                if(nextTime - pt > 100)
                {
                  if(toX >= 0)
                    slotDx[slot] = (toX - fromX) / (nextTime - pt);
                  if(toY >= 0)
                    slotDy[slot] = (toY - fromY) / (nextTime - pt);
                }
              }
              break;
            }
          }
        }
      } else
      if((slotFlags[slot] & 1) != 0)
      {
        switch (slotType[slot])
        {
          case 0: // '\0'
            slotTime[slot] = newTime;
            break;

          case 1: // '\001'
          {
            int fromX = camX;
            int fromY = camY;
            int dt = newTime - slotTime[slot];
            int toX = fromX + slotDx[slot] * dt;
            int toY = fromY + slotDy[slot] * dt;
            camX = toX;
            camY = toY;
            slotTime[slot] = newTime;
            break;
          }

          case 2: // '\002'
          case 3: // '\003'
          {
            GameObject ga = actors[slotActor[slot]];
            int px = ga.posX;
            int py = ga.posY;
            int dt = newTime - slotTime[slot];
            int tx = px + slotDx[slot] * dt;
            int ty = py + slotDy[slot] * dt;
            moveActor(actors[slotActor[slot]], tx, ty);
            slotTime[slot] = newTime;
            break;
          }
        }
      } else
      {
        slotTime[slot] = newTime;
      }
      // The cursor is restored on each pass so that callers find their own buffer again.
      restoreScript();
    } while(slotEnd[slot] >= 0 && newTime > slotTime[slot]);
    return false;
  }
}
