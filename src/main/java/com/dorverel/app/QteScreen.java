/*
 * Runs a key-press sequence: enqueue stores six-int requests in a static FIFO, and startNext pops
 * the oldest one into a given instance, registers it with MessageDispatcher, builds an optional
 * effect sprite and sets the static showing flag. While it is shown, accept matches presses
 * against up to three key masks in order and sets finished once the sequence ends, draw paints the
 * effect and a flashing banner, and stop undoes the setup and clears both static flags.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;
import java.util.Vector;

public final class QteScreen extends SpriteActor {
    /**
     * Each entry is an int[6] of three key masks, a text id, a sprite id and an animation frame;
     * the initial capacity of 2 grows as needed.
     */
    private static Vector pending = new Vector(2);

    /**
     * Set by startNext and cleared by stop; while true, enqueue drops new requests and startNext
     * does nothing.
     */
    public static boolean showing;

    /**
     * Set by accept when the sequence ends and cleared by stop.
     */
    public static boolean finished;

    private int[] keyCodes;

    /**
     * Position in keyCodes of the key that must be pressed next.
     */
    private int keyIndex;

    private String label;

    private Sprite effect;

    /**
     * Nothing is popped while a sequence is showing or a talk is active, so queued requests wait
     * for a later call.
     */
    public static void startNext(final QteScreen qteScreen) {
        if (QteScreen.showing) {
            return;
        }
        if (GameContext.talkActive) {
            return;
        }
        if (QteScreen.pending != null && QteScreen.pending.size() > 0) {
            final int[] array = (int[]) QteScreen.pending.elementAt(0);
            QteScreen.pending.removeElementAt(0);
            final int key1 = array[0];
            final int key2 = array[1];
            final int key3 = array[2];
            final int textId = array[3];
            final int spriteId = array[4];
            final int frame = array[5];
            if (!QteScreen.showing) {
                qteScreen.setStatus(16, true);
                MessageDispatcher.register(qteScreen);
                qteScreen.keyCodes[0] = key1;
                qteScreen.keyCodes[1] = key2;
                qteScreen.keyCodes[2] = key3;
                qteScreen.label = TextCache.getText(textId);
                // The effect starts at screen centre; draw later moves it to the hero's offset.
                final int centerX = GameEngine.getScreenWidth() >> 1;
                final int centerY = GameEngine.getScreenHeight() >> 1;
                final Sprite2 sprite = SpriteCache.getSprite(spriteId);
                if (sprite != null) {
                    qteScreen.effect = new Sprite(sprite, centerX, centerY);
                    // A negative frame keeps the sprite's default animation.
                    if (qteScreen.effect != null && frame >= 0) {
                        qteScreen.effect.setAnimation(frame);
                    }
                }
                // Status bit 64 on the hero is cleared for the whole sequence and set again in
                // stop.
                if (GameContext.hero != null) {
                    GameContext.hero.setStatus(64, false);
                }
                QteScreen.showing = true;
            }
        }
    }

    /**
     * Bit 32 and data {2} are set for every instance; bit 16, which gates draw and stop, is set
     * only by startNext.
     */
    public QteScreen() {
        this.keyCodes = new int[3];
        super.setStatus(32, true);
        super.data = new byte[]{2};
    }

    public static void enqueue(final int key1, final int key2, final int key3, final int textId, final int spriteId, final int frame) {
        // Requests made while a sequence is showing are discarded, not queued.
        if (QteScreen.showing) {
            return;
        }
        QteScreen.pending.addElement(new int[]{key1, key2, key3, textId, spriteId, frame});
    }

    @Override
    public final void onRender() {
        if (!super.hasStatus(16)) {
            return;
        }
    }

    public final void stop() {
        if (!super.hasStatus(16)) {
            return;
        }
        // The early return above makes a second call do nothing.
        super.setStatus(16, false);
        MessageDispatcher.unregister(this);
        this.label = null;
        if (this.effect != null) {
            // Hands the sprite definition back to SpriteCache, balancing the getSprite call in
            // startNext.
            SpriteCache.releaseSprite(this.effect.getDefinition());
            this.effect = null;
        }
        // Resetting keyIndex lets the same instance run the next request from its first key.
        this.keyIndex = 0;
        GameContext.centerCamera();
        if (GameContext.hero != null) {
            GameContext.hero.setStatus(64, true);
        }
        QteScreen.showing = false;
        QteScreen.finished = false;
    }

    @Override
    public final void draw() {
        if (!super.hasStatus(16)) {
            return;
        }
        if (this.effect != null) {
            this.effect.update();
            if (GameContext.hero != null) {
                this.effect.setPosition(GameContext.hero.offsetX, GameContext.hero.offsetY);
            }
            this.effect.update();
        }
        // frameCount % 40 <= 4 gives 5 white frames in every 40, e.g. frames 0 to 4 and 40 to 44,
        // and black for the rest.
        if (GameEngine.frameCount % 40 <= 4) {
            GameEngine.setDrawColor(16777215);
        } else {
            GameEngine.setDrawColor(0);
        }
        // The banner spans the full width from y 38, two pixels above the label at y 40, and is
        // four pixels taller than the font.
        GameEngine.fillScreenRect(0, 38, GameEngine.getScreenWidth(), GameContext.uiFont.getHeight() + 4);
        GameContext.uiFont.setColorIndex(17);
        GameContext.uiFont.drawString(GameEngine.currentGraphics, this.label, GameEngine.getScreenWidth() >> 1, 40, 17);
    }

    @Override
    public final boolean accept(final MessageDispatcher messageDispatcher) {
        boolean b = true;
        switch (messageDispatcher.getType()) {
            case 2: {
                final int[] args = messageDispatcher.getArgs();
                if (args[0] == 1) {
                    int n = 0;
                    // args[1] is a bitmask; any bit shared with the current key mask counts as a
                    // hit, and a miss changes nothing.
                    if ((args[1] & this.keyCodes[this.keyIndex]) != 0x0) {
                        new StringBuffer("\u5904\u7406QTE!!!").append(this.keyIndex + 1);
                        n = 1;
                        if (this.keyIndex < this.keyCodes.length - 1) {
                            ++this.keyIndex;
                            // A key code of 0 or 1 ends the sequence early, so keys {4, 0, 0}
                            // finish after one matching press.
                            if (this.keyCodes[this.keyIndex] <= 1) {
                                QteScreen.finished = true;
                            }
                        } else {
                            QteScreen.finished = true;
                        }
                    }
                    // A matched press returns false; a miss or any other message returns true.
                    if (n != 0) {
                        b = false;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        return b;
    }
}
