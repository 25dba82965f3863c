/*
 * Turns touches into keypad key presses and draws the on-screen controls: a four-zone directional
 * pad, a square action button, two corner soft keys, and menu and shop buttons. layoutPad and
 * setStickOrigin fix the geometry, which the hit tests in updateDirection and handleTouch and the
 * drawing in drawOverlay all read. Presses and releases are sent to the canvas as
 * keyPressed/keyReleased calls, and heldDirection and stickHeld record what is currently down so
 * each press can later be matched by a release. onTap checks fixed screen regions first, then menu
 * rows or item slots, and finally releases any held keys.
 */
package com.dorverel.app;

import engine.GameCanvas;
import engine.Image;

public final class TouchInputController {
    /**
     * Gates both drawOverlay and handleTouch, so while false the pad is neither drawn nor reacts
     * to press or release.
     */
    private static boolean active;
    private static boolean stickHeld;
    public static boolean pauseTapped;
    private static boolean bottomVisible = true;
    private static boolean extraFlag;
    private static Image renderTarget;

    /**
     * Four (x, y) pairs in direction order up, down, left, right, each the top-left corner of a
     * zone; the hit tests treat every zone as about 60 to 72 px across.
     */
    private static short[] dpadBounds = new short[8];
    private static short[] stickOrigin = new short[2];
    private static boolean directionHeld;
    /**
     * -1 means no direction is held; 0 to 3 follow the dpadBounds order, and directionToKey(-1)
     * yields -9999.
     */
    private static int heldDirection = -1;

    /**
     * drawShopButton draws only when this equals 1.
     */
    public static int mode = -99;
    /**
     * Rectangles as {x, y, w, h}: 0 is the left soft key, 1 the right soft key, 2 the menu button
     * and 3 the shop button. Each is created lazily on first draw or by setMenuRect.
     */
    public static int[][] buttonRects = new int[4][];
	/**
	 * Despite its name, this also gates updateDirection and the pressed-colour highlight on the
	 * soft and shop buttons.
	 */
	public static boolean shopEnabled;

    public static void setActive(boolean enabled) {
        active = enabled;
    }

    public static void setBottomVisible(boolean visible) {
        bottomVisible = visible;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Only bottom is used. Zones are filled from index 3 down because the left zone (case 2)
     * reuses the y that the right zone just set. For bottom = 200 this gives up (73,101), down
     * (73,227), left (1,173) and right (127,173).
     */
    public static void layoutPad(int left, int bottom) {
        int x = 0;
        short y = 0;
        for (int i = 3; i >= 0; i--) {
            switch (i) {
                case 3:
                    x = 127;
                    y = (short)(bottom - 27);
                    break;
                case 2:
                    x = 1;
                    break;
                case 1:
                    x = 73;
                    y = (short)(bottom + 27);
                    break;
                case 0:
                    x = 73;
                    y = (short)(bottom - 72 - 27);
                    break;
                default:
                    break;
            }
            dpadBounds[i << 1] = (short)x;
            dpadBounds[(i << 1) + 1] = y;
        }
    }

    public static void setStickOrigin(int x, int y) {
        for (int i = 0; i >= 0; i--) {
            stickOrigin[0] = (short)x;
            stickOrigin[1] = (short)y;
        }
    }

    /**
     * Clears state only; keys already sent as pressed are not released here.
     */
    public static void reset() {
        directionHeld = false;
        heldDirection = -1;
        stickHeld = false;
        shopEnabled = false;
        pauseTapped = false;
    }

    public static void setRenderTarget(Image target) {
        renderTarget = target;
    }

    public static void drawOverlay() {
        if (active) {
            // The pad centre sits below the up zone; for bottom = 200 it is (100,200). The held
            // direction then shifts it by 20 px toward that side.
            int dx = dpadBounds[0] + 27;
            int dy = dpadBounds[1] + 27 + 72;
            if (directionHeld) {
                switch (heldDirection) {
                    case 0:
                        dy -= 20;
                        break;
                    case 1:
                        dy += 20;
                        break;
                    case 2:
                        dx -= 20;
                        break;
                    case 3:
                        dx += 20;
                        break;
                }
            }
            renderTarget.drawFrame(129, dx, dy, 0);
            // Frame 129 is the base pad; frame 130 + i is drawn on top only for the held
            // direction.
            for (int i = 0; i < 4; i++) {
                if (directionHeld && heldDirection == i) {
                    renderTarget.drawFrame(130 + i, dx, dy, 0);
                }
            }
            if (bottomVisible) {
                // Frame 134 shows the button pressed and 135 shows it released.
                int frame = stickHeld ? 134 : 135;
                renderTarget.drawFrame(frame, stickOrigin[0], stickOrigin[1], 0);
            }
        }
    }

    public static void drawShopButton(int x, int y) {
        if (mode != 1) return;

        // Fixed on first call at (0,51), size 62x34, just below the left soft key.
        if (buttonRects[3] == null) {
            buttonRects[3] = new int[4];
            buttonRects[3][0] = 0;
            buttonRects[3][1] = 51;
            buttonRects[3][2] = 62;
            buttonRects[3][3] = 34;
        }
        if (renderTarget != null) {
            renderTarget.drawFrame(137, buttonRects[3][0], buttonRects[3][1], 0);
        }
        if (shopEnabled && GameCanvas.contains(GameCanvas.getPointerX(), GameCanvas.getPointerY(), buttonRects[3])) {
            GameEngine.font.setPalette(1);
        }
        GameEngine.font.drawString(GameCanvas.graphics, "\u5546\u57ce", 31, 68, 3);
    }

    /**
     * Tracks a pointer as it moves across the pad. Leaving the pad's bounding box releases all
     * four direction keys, while entering a new zone swaps the held key.
     */
    public static void updateDirection() {
        int tx = GameCanvas.getPointerX();
        int ty = GameCanvas.getPointerY();
        int dir = -1;
        if (!shopEnabled) return;

        // With bottom = 200 the box spans x 1 to 199 and y 101 to 299.
        boolean outside = tx < dpadBounds[4] || tx > dpadBounds[6] + 72 || ty < dpadBounds[1] || ty > dpadBounds[3] + 72;
        if (outside) {
            directionHeld = false;
            heldDirection = -1;
            for (int i = 0; i < 4; i++) {
                ((GameCanvas) zGlobal.game).keyReleased(directionToKey(i));
            }
            return;
        }

        // The horizontal band is checked first, so a point in it never counts as up or down. For
        // bottom = 200 the band is y 173 to 233, with left for x < 73 and right for x > 127.
        if (ty >= dpadBounds[5] && ty <= dpadBounds[5] + 60) {
            if (tx < dpadBounds[4] + 72) {
                dir = 2;
            } else if (tx > dpadBounds[6]) {
                dir = 3;
            }
        } else if (tx >= dpadBounds[0] && tx <= dpadBounds[0] + 60) {
            if (ty <= dpadBounds[1] + 72) {
                dir = 0;
            } else if (ty >= dpadBounds[1]) {
                dir = 1;
            }
        }

        // Moving inside the same zone or into a gap between zones changes nothing.
        if (dir == -1 || (dir == heldDirection && heldDirection != -1)) return;

        ((GameCanvas) zGlobal.game).keyReleased(directionToKey(heldDirection));
        directionHeld = true;
        heldDirection = dir;
        ((GameCanvas) zGlobal.game).keyPressed(directionToKey(heldDirection));
    }

    private static void handleTouch(boolean isPress, int x, int y) {
        int dir = -1;
        int sticky = -1;

        if (!active) return;

        boolean outside = x < dpadBounds[4] || x > dpadBounds[6] + 72 || y < dpadBounds[1] || y > dpadBounds[3] + 72;
        if (!outside) {
            if (y >= dpadBounds[5] && y <= dpadBounds[5] + 60) {
                if (x < dpadBounds[4] + 72) {
                    dir = 2;
                } else if (x > dpadBounds[6]) {
                    dir = 3;
                }
            } else if (x >= dpadBounds[0] && x <= dpadBounds[0] + 60) {
                if (y <= dpadBounds[1] + 72) {
                    dir = 0;
                } else if (y >= dpadBounds[1]) {
                    dir = 1;
                }
            }
        }

        // The action button is an 87x87 square with its top-left corner at stickOrigin, tested
        // independently of the pad so one touch can hit both.
        if (x >= stickOrigin[0] && x <= stickOrigin[0] + 87 && y >= stickOrigin[1] && y <= stickOrigin[1] + 87) {
            sticky = 0;
        }

        if (isPress) {
            if (dir != -1 && (dir != heldDirection || heldDirection == -1)) {
                ((GameCanvas) zGlobal.game).keyReleased(directionToKey(heldDirection));
                directionHeld = true;
                heldDirection = dir;
                ((GameCanvas) zGlobal.game).keyPressed(directionToKey(heldDirection));
            }
            if (sticky >= 0) {
                stickHeld = true;
                ((GameCanvas) zGlobal.game).keyPressed(53);
            }
        } else {
            // On a release the coordinates are ignored, and whatever is held gets released.
            if (directionHeld) {
                ((GameCanvas) zGlobal.game).keyReleased(directionToKey(heldDirection));
                directionHeld = false;
                heldDirection = -1;
            }
            if (stickHeld) {
                stickHeld = false;
                ((GameCanvas) zGlobal.game).keyReleased(53);
            }
        }
    }

    // Maps up/down/left/right to the keypad codes of 2/8/4/6
    private static int directionToKey(int dir) {
        switch (dir) {
            case 0: return 50;
            case 1: return 56;
            case 2: return 52;
            case 3: return 54;
            default: return -9999;
        }
    }

    public static void onPress(int x, int y) {
        handleTouch(true, x, y);
    }

    /**
     * Each region that matches returns early, so corner, pause, menu and shop taps skip the final
     * release in handleTouch.
     */
    public static void onTap(int x, int y) {
        int screenW = GameCanvas.getScreenWidth();

        if (x < 62 && y < 34) {
            ((GameCanvas) zGlobal.game).keyPressed(-6);
            return;
        }
        if (x > GameCanvas.getScreenWidth() - 62 && y < 34) {
            ((GameCanvas) zGlobal.game).keyPressed(-7);
            return;
        }
        // The pause region is 60 px wide, centred horizontally, between y 20 and 60.
        if (x > (screenW >> 1) - 30 && x < (screenW >> 1) + 30 && y > 20 && y < 60) {
            ((GameCanvas) zGlobal.game).keyPressed(48);
            pauseTapped = true;
            return;
        }

        if (buttonRects[2] != null && GameCanvas.contains(x, y, buttonRects[2])) {
            // The menu and shop buttons do nothing while any listed blocking state is set, but the
            // tap is still consumed.
            if (!Config.blocked && !GameEngine.busy && !GameEngine.musicPlayer.isPlaying() && !DialogPanel.active && !PopupPanel.active && !MenuScreen.active) {
                GameEngine.openMenu();
            }
            return;
        }
        if (buttonRects[3] != null && GameCanvas.contains(x, y, buttonRects[3])) {
            if (!Config.blocked && !GameEngine.busy && !GameEngine.musicPlayer.isPlaying() && !DialogPanel.active && !PopupPanel.active && !MenuScreen.active) {
                GameEngine.openShop();
            }
            return;
        }

        int centerX = MenuScreen.getCenterX();
        if (MenuScreen.active) {
            if (x < centerX - (MenuScreen.getItemWidth() >> 1) || x > centerX + (MenuScreen.getItemWidth() >> 1)) {
                // ignore
            } else {
                short[] ys = MenuScreen.getRowPositions();
                // Rows are checked from the last one up, each treated as 30 px tall. The first hit
                // posts that row's index i.
                for (int i = ys.length - 1; i >= 0; i--) {
                    if (y > ys[i] && y < ys[i] + 30) {
                        InputEvent.post(InputEvent.create(2, new int[]{1, 32, i}, null, -1, -1));
                        break;
                    }
                }
            }
        } else {
            int[] layout;
            if (GameEngine.playerInfo.hasFlag(16) && (layout = ItemList.getSlotPositions()) != null) {
                int pairs = layout.length >> 1;
                // layout holds (x, y) pairs of 40 px slots on one row. The quick band test uses
                // the first slot's y and spans from the first x to the last x plus 40.
                if (y >= layout[1] && y <= layout[1] + 40 && x >= layout[0] && x <= layout[(pairs - 1) << 1] + 40) {
                    for (int i = 0; i < pairs; i++) {
                        int ix = layout[i << 1];
                        if (x >= ix && x <= ix + 40) {
                            ((GameCanvas) zGlobal.game).keyPressed(ItemList.getSlotKey(i));
                            break;
                        }
                    }
                }
            }
        }
        // A tap also counts as the end of a touch, so direction and action keys held from onPress
        // get released here.
        handleTouch(false, x, y);
    }

    public static void setMenuRect(int x, int y, int w, int h) {
        // Only the first call takes effect, and later calls cannot move the rectangle.
        if (buttonRects[2] != null) return;
        buttonRects[2] = new int[4];
        buttonRects[2][0] = x;
        buttonRects[2][1] = y;
        buttonRects[2][2] = w;
        buttonRects[2][3] = h;
    }

    /**
     * side 0 draws the left key and side 1 the right; any other value draws nothing but still
     * creates both rectangles. The label is centred 31 px in from its edge.
     */
    public static void drawSoftKey(int side, String label) {
        if (buttonRects[0] == null) {
            buttonRects[0] = new int[4];
            buttonRects[0][0] = 1;
            buttonRects[0][1] = 1;
            buttonRects[0][2] = 62;
            buttonRects[0][3] = 34;
        }
        if (buttonRects[1] == null) {
            buttonRects[1] = new int[4];
            buttonRects[1][0] = GameCanvas.getScreenWidth() - 62;
            buttonRects[1][1] = 0;
            buttonRects[1][2] = 62;
            buttonRects[1][3] = 34;
        }

        int mouseX = GameCanvas.getPointerX();
        int mouseY = GameCanvas.getPointerY();
        switch (side) {
            case 0:
                if (renderTarget != null) {
                    renderTarget.drawFrame(137, 0, 0, 0);
                }
                if (shopEnabled && GameCanvas.contains(mouseX, mouseY, buttonRects[0])) {
                    GameEngine.font.setPalette(1);
                }
                GameEngine.font.drawString(GameCanvas.graphics, label, 31, 17, 3);
                break;
            case 1:
                if (renderTarget != null) {
                    renderTarget.drawFrame(137, GameCanvas.getScreenWidth() - 62, 0, 0);
                }
                if (shopEnabled && GameCanvas.contains(mouseX, mouseY, buttonRects[1])) {
                    GameEngine.font.setPalette(1);
                }
                GameEngine.font.drawString(GameCanvas.graphics, label, GameCanvas.getScreenWidth() - 31, 17, 3);
                break;
        }
    }
}
