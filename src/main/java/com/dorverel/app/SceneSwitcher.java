/*
 * Shows one of several MainMenuScreen pages at a time and draws the current page. It sends key and
 * other messages to that page, and when the page is in state 1 the switcher moves between pages
 * with wraparound. show or showAt opens it by setting status 16 and registering for messages; hide
 * clears that status, unregisters, and calls back on the current page. currentIndex is static, so
 * every instance shares one current page number.
 */
package com.dorverel.app;

import app.game.GameEngine;

/**
 * 多页界面切换器，可用方向键在各页之间切换。
 */
public final class SceneSwitcher extends SpriteActor {
    private static int currentIndex;
    private MainMenuScreen[] screens;

    public SceneSwitcher() {
        super();
        // These match the two message types that accept handles, 2 and 3.
        byte[] flags = new byte[]{2, 3};
        super.data = flags;
    }

    /**
     * 显示指定的各页，从第一页开始。
     */
    public final void show(MainMenuScreen[] screens) {
        // While the hero's moveFlag is 5 and no music is playing, the call does nothing.
        if(GameContext.hero.moveFlag == 5 && !GameContext.musicPlayer.isPlaying()) {
            return;
        }

        currentIndex = 0;
        this.screens = screens;
        // Status 16 marks the switcher as open; draw and hide check it.
        super.setStatus(16, true);
        MessageDispatcher.register(this);
        this.screens[currentIndex].show();
    }

    /**
     * 显示指定的各页，并设置光标位置。
     */
    public final void showAt(MainMenuScreen[] screens, int cursor) {
        currentIndex = 0;
        this.screens = screens;
        MainMenuScreen.setCursor(cursor);
        super.setStatus(16, true);
        MessageDispatcher.register(this);
        screens[currentIndex].show();
    }

    protected final void draw() {
        if(!this.hasStatus(16)) {
            return;
        }

        this.screens[currentIndex].draw();
        // The full-screen clip is restored so later drawing is not limited to the page's area.
        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    public final void hide() {
        // This guard makes repeated hide calls harmless, e.g. the two possible calls in one key
        // event.
        if(!this.hasStatus(16)) {
            return;
        }

        super.setStatus(16, false);
        MessageDispatcher.unregister(this);
        this.screens[currentIndex].back();
    }

    /**
     * 处理按键消息：返回、确认，以及左右切换页面。
     */
    public final boolean accept(MessageDispatcher message) {
        // While music plays and no QTE screen is showing, every message is consumed and ignored.
        if(GameContext.musicPlayer.isPlaying() && !QteScreen.showing) {
            return true;
        }

        MainMenuScreen[] screens = this.screens;
        int index = currentIndex;

        switch(message.getType()) {
            case 2: {
                if(message.getArgs() == null || message.getArgs()[0] != 1) {
                    break;
                }

                int keys = message.getArgs()[1];
                int state = screens[index].moveFlag;
                // This key closes the switcher when the page is in state 1, and otherwise puts the
                // page into state 1. A page that is visible afterwards closes it as well.
                if((keys & 0x80000) != 0) {
                    if(state == 1) {
                        this.hide();
                    }
                    else {
                        screens[index].setMoveFlag(1);
                    }

                    if(screens[index].visible) {
                        this.hide();
                    }
                }
                else if((keys & 0x40820) != 0) {
                    // In state 1 this key moves the page to state 2; in any other state the page
                    // handles it.
                    switch(state) {
                        case 1: {
                            screens[index].setMoveFlag(2);
                            break;
                        }
                        default: {
                            screens[index].accept(message);
                        }
                    }
                }
                else if((keys & 0x551E) != 0) {
                    switch(state) {
                        case 1: {
                            int count = screens.length;
                            if(count > 1) {
                                // Paging happens only in state 1 with more than one page; other
                                // bits in this mask are ignored there.
                                if((keys & 0x408) != 0) {
                                    screens[index].back();
                                    // Adding count keeps the result non-negative: with 3 pages,
                                    // going back from 0 gives (0 - 1 + 3) % 3 = 2, and going
                                    // forward from 2 gives 0.
                                    currentIndex = (index - 1 + count) % count;
                                    screens[currentIndex].show();
                                }
                                else if((keys & 0x1010) != 0) {
                                    screens[index].back();
                                    currentIndex = (index + 1 + count) % count;
                                    screens[currentIndex].show();
                                }
                            }

                            break;
                        }
                        default: {
                            screens[index].accept(message);
                        }
                    }
                }

                break;
            }
            case 3: {
                screens[index].accept(message);
            }
        }

        // Once a shown QTE has finished, the battle layer is stopped after any message.
        if(QteScreen.showing && QteScreen.finished) {
            GameContext.battleLayer.stop();
        }

        // Returning true consumes every message, including ones that were not handled.
        return true;
    }
}
