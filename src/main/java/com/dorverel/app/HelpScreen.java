/*
 * Shows full-screen help pages loaded from /txthelp.ini, one title and body per table row, with a
 * page counter. start registers the screen with MessageDispatcher, saves the current hint ids and
 * lays out positions from the screen size. accept pages back and forth with wrap-around or closes
 * the screen, and close restores the saved hints and unregisters. Status flag 16 marks the screen
 * open; draw and close do nothing without it.
 */
package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;
import app.game.ConfigParser;
import app.game.GameEngine;

public final class HelpScreen extends SpriteActor {
    private String[] helpBodies;
    private String[] helpTitles;
    private int currentPage;
    private int bodyX;
    private int bodyY;
    private int titleX;
    private int titleY;
    private int pageX;
    private int pageY;
    private int pageCount;
    private int[] savedState;
    private short[] wrappedLines;
    public static boolean showing = false;

    public HelpScreen() {
        helpBodies = null;
        helpTitles = null;
        savedState = new int[2];
        wrappedLines = null;
        setStatus(32, true);
        byte[] bytes = {2};
        data = bytes;

        // Pages are filled from the last slot downwards in Hashtable enumeration order, which does
        // not follow key order. A row holding a single string gets a body and a null title.
        Hashtable table = ConfigParser.loadTable("/txthelp.ini", 0, 3, "HELP", "UTF-8");
        if (table != null) {
            pageCount = table.size();
            helpBodies = new String[pageCount];
            helpTitles = new String[pageCount];
            int index = pageCount;
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                String[] content = (String[]) table.get(key);
                table.remove(key);
                index--;
                if (content.length > 1) {
                    helpTitles[index] = content[0];
                    helpBodies[index] = content[1];
                } else {
                    helpBodies[index] = content[0];
                }
            }
        }
    }

    public final void draw() {
        if (!hasStatus(16)) return;
        GameEngine.setDrawColor(0);
        GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        GameContext.uiFont.setColorIndex(0);
        String title = helpTitles[currentPage];
        GameContext.uiFont.drawString(GameEngine.currentGraphics, title, titleX, titleY, 3);
        GameContext.uiFont.drawLines(GameEngine.currentGraphics, helpBodies[currentPage], wrappedLines, bodyX, bodyY, 0, -1, 3);
        // Shows a 1-based page number, such as <2/5> when currentPage is 1.
        String pageLabel = "<" + (currentPage + 1) + "/" + pageCount + ">";
        GameContext.uiFont.drawString(GameEngine.currentGraphics, pageLabel, pageX, pageY, 3);
    }

    /**
     * Breaks the body into lines with a 40 pixel margin; it must rerun after each page change
     * because draw reuses wrappedLines.
     */
    private void wrapCurrentBody() {
        wrappedLines = GameContext.uiFont.computeLineBreaks(helpBodies[currentPage], GameEngine.getScreenWidth() - 40);
    }

    public final void start() {
        setStatus(16, true);
        MessageDispatcher.register(this);
        // Kept so that close can put the hint icons back.
        savedState = GameContext.getHintIds();
        GameContext.setHintIconsFlag(-1, 2, true);
        showing = true;
        bodyX = GameEngine.getScreenWidth() >> 1;
        bodyY = GameEngine.getScreenHeight() >> 1;
        titleX = GameEngine.getScreenWidth() >> 1;
        titleY = 15;
        pageX = GameEngine.getScreenWidth() >> 1;
        pageY = GameEngine.getScreenHeight() - 10;
        wrapCurrentBody();
    }

    public final void close() {
        if (!hasStatus(16)) return;
        currentPage = 0;
        showing = false;
        setStatus(16, false);
        MessageDispatcher.unregister(this);
        GameContext.setHintIconsFromArray(savedState, true);
    }

    /**
     * Returns true for every event. Only type 2 events with args[0] equal to 1 act; args[1] is
     * tested against three masks, which close the screen, go to the previous page or go to the
     * next page.
     */
    public final boolean accept(MessageDispatcher event) {
        int[] args = event.getArgs();
        switch (event.getType()) {
            case 2:
                int keyCode = args[1];
                if (args[0] == 1) {
                    if ((keyCode & 0x80000) != 0) {
                        close();
                    } else if ((keyCode & 0x408) != 0) {
                        if (currentPage > 0) {
                            currentPage--;
                        } else {
                            // Going back from the first page wraps to the last, so with 5 pages
                            // index 0 becomes 4.
                            currentPage = pageCount - 1;
                        }
                        wrapCurrentBody();
                        return true;
                    } else if ((keyCode & 0x1010) != 0) {
                        if (currentPage < pageCount - 1) {
                            currentPage++;
                        } else {
                            // Going forward past the last page wraps to the first.
                            currentPage = 0;
                        }
                        wrapCurrentBody();
                        return true;
                    }
                }
                break;
        }
        return true;
    }
}
