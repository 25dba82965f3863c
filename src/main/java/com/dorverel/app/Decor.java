/*
 * A static map decoration: it is read from a level stream, registered with MessageDispatcher when
 * built, and unregistered on reset. It paints its renderer at the computed offset and declines
 * every message.
 */
package com.dorverel.app;

import app.game.DataReader2;

public final class Decor extends SpriteActor {
    public Decor() {
        data = new byte[]{5};
        MessageDispatcher.register(this);
    }

    /**
     * The stream order is fixed: an int layer, then shorts for tile x, tile y, frame id and frame
     * index. The view is refreshed after the frame id is set and before the frame index is chosen.
     */
    public static Decor fromStream(DataReader2 reader) {
        Decor decor = new Decor();
        int layer = reader.readInt();
        short i = reader.readShort();
        short j = reader.readShort();
        short frameId = reader.readShort();
        short frame = reader.readShort();
        decor.setTileX(i);
        decor.setTileY(j);
        decor.setLayer(layer);
        decor.setFrameId(frameId);
        decor.refreshView();
        decor.setFrameIndex(frame, -1);
        return decor;
    }

    public final void reset() {
        // Unregisters before the superclass reset so the dispatcher keeps no reference to a
        // released decoration.
        MessageDispatcher.unregister(this);
        super.reset();
    }

    protected final void onRender() {
        commitRender();
    }

    public final void draw() {
        computeOffset();
        if (renderer != null) {
            renderer.setPosition(offsetX, offsetY);
            renderer.paint();
        }
    }

    /**
     * Always returns false, so the decoration never acts on a dispatched message.
     */
    public final boolean accept(MessageDispatcher dispatcher) {
        return false;
    }
}
