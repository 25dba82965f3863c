/*
 * A data-loaded sprite with one fixed action. load reads the layer, tile position, view and
 * animation from a reader and applies them. The scene registers as a message listener on
 * construction and unregisters on release. It ignores every event and only animates and renders.
 */
package com.dorverel.app;

import com.dorverel.app.core.ByteReader;

/**
 * Scene — データから読み込まれる単純なスプライトオブジェクト
 */
public final class Scene extends SpriteObject {

    public Scene() {
    	int[] tmp = {5};
    	actions = tmp;
        Message.registerListener(this);
    }

    /** データからシーンをロード */
    public static Scene load(ByteReader reader) {
        Scene scene = new Scene();
        int layerId	= reader.readInt();
        short tileX = reader.readShort();
        short tileY = reader.readShort();
        short viewId = reader.readShort();
        short anmId	= reader.readShort();

        // The reader is finished once all five fields are read, before any of them is applied.
        reader.finish();

        scene.setTileX(tileX);
        scene.setTileY(tileY);
        scene.setLayerId(layerId);
        scene.setDefaultViewId(viewId);
        scene.setAnimIndex(anmId);
        // Runs after the default view ID is set, so the restored view uses it.
        scene.restoreView();

        return scene;
    }

    /** リソース解放 */
    public final void release() {
        Message.unregisterListener(this);
        super.release();
    }

    /** 更新 */
    protected final void update() {
        updateAnim();
    }

    /** 描画 */
    public final void draw() {
        // Screen position is refreshed before render so drawing uses the current tile coordinates.
        updateScreenPos();
        render();
    }

    /** イベントは処理しない */
    public final boolean handleEvent(Message message) { return false; }
}
