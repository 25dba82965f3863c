package com.dorverel.app;

import graphics.Graphics2;

import java.util.Vector;

public final class EffectSpawner extends SpriteObject
{
  private SpriteObject target;
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private int width;
  private int height;
  private int shakeTime;
  private int shakeOffset;
  private static int[] shakeState;

  static
  {
    new Vector(5);
    shakeState = new int[7];
  }

  public final void setSize(int w, int h)
  {
    this.width = w;
    this.height = h;
  }

  public final int getWidth() {
    return this.width; } 
  public final int getHeight() { return this.height; }

  public final void setBounds(int minX, int maxX, int minY, int maxY)
  {
    this.maxX = maxX;
    this.minX = minX;
    this.maxY = maxY;
    this.minY = minY;
  }

  public final void setTarget(SpriteObject target)
  {
    this.target = target;
  }

  public final void follow(SpriteObject target, int offsetX, int offsetY)
  {
    this.target = target;
    int centerX = Graphics2.width() >> 1;
    int centerY = Graphics2.height() >> 1;
    int newX = offsetX - centerX;
    int newY = offsetY - centerY;
    if (target != null)
    {
      newX += target.getPixelX();
      newY += target.getPixelY();
    }
    moveTo(newX, newY);
  }

  public final void moveTo(int x, int y) {
    if (x < this.minX) x = this.minX;
    else if (x > this.maxX) x = this.maxX;

    if (y < this.minY) y = this.minY;
    else if (y > this.maxY) y = this.maxY;

    setPos(x, y);
  }

  public final void setShake(int shakeX, int shakeY)
  {
    this.shakeTime = 0;
    this.shakeOffset = shakeY;
  }

  protected final void update() {
    if (hasState(64)) {
      return;
    }
    int w = this.width;
    int h = this.height;

    if ((this.target == null) && (GameContext.hero != null)) this.target = GameContext.hero;

    if (this.target != null) {
      int offsetX = this.target.getPixelX() - (w >> 1) - this.shakeTime;
      int offsetY = this.target.getPixelY() - (h >> 1) - this.shakeOffset;
      moveTo(offsetX, offsetY);
    }

    if (shakeState[0] <= 0) return;

    // offsets bounce between the positive and negative amplitude while the shake lasts
    int frameDelta = Graphics2.frameDelta;
    shakeState[0] -= frameDelta;
    shakeState[1] += shakeState[5] * frameDelta;
    if (Graphics2.abs(shakeState[1]) >= Graphics2.abs(shakeState[3]))
    {
      if (shakeState[5] > 0) shakeState[1] = shakeState[3]; else shakeState[1] = (-shakeState[3]);
      shakeState[5] = (-shakeState[5]);
    }
    shakeState[2] += shakeState[6] * frameDelta;
    if (Graphics2.abs(shakeState[2]) >= Graphics2.abs(shakeState[4]))
    {
      if (shakeState[6] > 0) shakeState[2] = shakeState[4]; else shakeState[2] = (-shakeState[4]);
      shakeState[6] = (-shakeState[6]);
    }
    setPos(this.posX + shakeState[1], this.posY + shakeState[2], false);
  }

  public static void startShake(int amplitude, int frequency, int decay, int duration)
  {
    shakeState[0] = 200;
    shakeState[2] = Graphics2.toFixed(Graphics2.random() % 5 - 2);
    shakeState[3] = Graphics2.toFixed(0);
    shakeState[4] = Graphics2.toFixed(5);
    shakeState[5] = ((shakeState[1] << 1) / 22);
    shakeState[6] = ((shakeState[2] << 1) / 22);
  }

  public static void stopShake()
  {
    shakeState[0] = 0;
  }

  public final boolean handleEvent(Message msg) {
    return false;
  }
}
