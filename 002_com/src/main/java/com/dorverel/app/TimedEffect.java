/*
 * Effects registered on StageController list 0, whose hit box is taken from the offsets of the
 * current sprite frame.
 */
package com.dorverel.app;

public class TimedEffect extends GameObject
{
  public static GameObject create(int slot, int type, int[] data)
  {
    TimedEffect fx = new TimedEffect();

    fx.applyParams(3, data);

    StageController.addToList(fx, 0);

    fx.initData();
    return fx;
  }

  /**
   * Type 0 always uses animation 1, frame 0. The box is null when there is no sprite, no source,
   * or a negative animation.
   */
  final void updateHitBox()
  {
    int[] box = null;
    if ((sprite != null) && (sprite.source != null) && (sprite.getAnimation() >= 0))
    {
      box = new int[4];
      int offY = sprite.getFrame();
      int offX = sprite.getAnimation();
      if (type == 0) {
        offX = 1;
        offY = 0;
      }
      sprite.source.applyOffsets(offX, offY, 0, box, 0, true);
    }

    hitBox = box;
  }
}
