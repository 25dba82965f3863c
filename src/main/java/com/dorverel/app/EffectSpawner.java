/*
 * A view actor that re-centres a width×height area on its target on each update, falling back to
 * the hero when no target is set. moveTo clamps every position into the min/max bounds. Those
 * bounds start at 0, so setBounds must come before any move or the position clamps to (0,0).
 * follow places the view relative to the screen centre. A static shake state shared by all
 * instances is started by startShake, counts down by frame delta in update and adds a bouncing
 * offset to the position until it runs out. stopShake ends it at once. Status 64 suspends update.
 */
package com.dorverel.app;

import app.game.GameEngine;

import java.util.Vector;

public final class EffectSpawner extends SpriteActor
{
  private SpriteActor target;
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private int width;
  private int height;
  private int shakeTime;
  private int shakeOffset;
  /**
   * Layout: [0] time left, [1]/[2] current x/y offset, [3]/[4] x/y amplitude, [5]/[6] x/y step per
   * time unit.
   */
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

  public final void setTarget(SpriteActor target)
  {
    this.target = target;
  }

  public final void follow(SpriteActor target, int offsetX, int offsetY)
  {
    this.target = target;
    int centerX = GameEngine.getScreenWidth() >> 1;
    int centerY = GameEngine.getScreenHeight() >> 1;
    int newX = offsetX - centerX;
    int newY = offsetY - centerY;
    if (target != null)
    {
      newX += target.getTileX();
      newY += target.getTileY();
    }
    moveTo(newX, newY);
  }

  public final void moveTo(int x, int y) {
    // Example: with bounds 0..320, x = -15 becomes 0 and x = 400 becomes 320.
    if (x < this.minX) x = this.minX;
    else if (x > this.maxX) x = this.maxX;

    if (y < this.minY) y = this.minY;
    else if (y > this.maxY) y = this.maxY;

    setTile(x, y);
  }

  public final void setShake(int shakeX, int shakeY)
  {
    this.shakeTime = 0;
    this.shakeOffset = shakeY;
  }

  protected final void update() {
    if (hasStatus(64)) {
      return;
    }
    int w = this.width;
    int h = this.height;

    if ((this.target == null) && (GameContext.hero != null)) this.target = GameContext.hero;

    if (this.target != null) {
      // Centres on the target minus the offsets set by setShake, e.g. target x 200 with width 176
      // gives 200-88 = 112.
      int offsetX = this.target.getTileX() - (w >> 1) - this.shakeTime;
      int offsetY = this.target.getTileY() - (h >> 1) - this.shakeOffset;
      moveTo(offsetX, offsetY);
    }

    if (shakeState[0] <= 0) return;

    // offsets bounce between the positive and negative amplitude while the shake lasts
    int frameDelta = (int) GameEngine.frameDelta;
    shakeState[0] -= frameDelta;
    shakeState[1] += shakeState[5] * frameDelta;
    // Once an offset reaches its amplitude it is clamped to plus or minus that amplitude and its
    // step reverses, so it bounces.
    if (GameEngine.absValue(shakeState[1]) >= GameEngine.absValue(shakeState[3]))
    {
      if (shakeState[5] > 0) shakeState[1] = shakeState[3]; else shakeState[1] = (-shakeState[3]);
      shakeState[5] = (-shakeState[5]);
    }
    shakeState[2] += shakeState[6] * frameDelta;
    if (GameEngine.absValue(shakeState[2]) >= GameEngine.absValue(shakeState[4]))
    {
      if (shakeState[6] > 0) shakeState[2] = shakeState[4]; else shakeState[2] = (-shakeState[4]);
      shakeState[6] = (-shakeState[6]);
    }
    // The offsets are added after moveTo, so the shake can push the position past the clamp
    // bounds.
    setPos(this.posX + shakeState[1], this.posY + shakeState[2], false);
  }

  public static void startShake(int amplitude, int frequency, int decay, int duration)
  {
    // Lasts 200 time units of frameDelta. Each step is set to twice the current offset divided by
    // 22.
    shakeState[0] = 200;
    shakeState[2] = GameEngine.intToFixed(GameEngine.getRandomNumber() % 5 - 2);
    shakeState[3] = GameEngine.intToFixed(0);
    shakeState[4] = GameEngine.intToFixed(5);
    shakeState[5] = ((shakeState[1] << 1) / 22);
    shakeState[6] = ((shakeState[2] << 1) / 22);
  }

  public static void stopShake()
  {
    shakeState[0] = 0;
  }

  public final boolean accept(MessageDispatcher msg) {
    return false;
  }
}
