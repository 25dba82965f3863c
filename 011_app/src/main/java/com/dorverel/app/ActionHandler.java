/*
 * Declares the calls a screen or handler offers for reading state, handling or posting messages,
 * counting layers and switching mode.
 */
package com.dorverel.app;

public interface ActionHandler {

    int[] getState();

    boolean handleEvent(Message msg);

    void postEvent(Message msg);

    int getLayerCount();

    void setMode(int modeId);
}
