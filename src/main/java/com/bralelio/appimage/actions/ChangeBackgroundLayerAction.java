package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.Sketch;

/**
 * Replaces the background layer of the sketch; undo puts the previous one back.
 */
public class ChangeBackgroundLayerAction extends Action {

    private final Sketch mSketch;

    private final BackgroundLayer mOldLayer;

    private final BackgroundLayer mNewLayer;

    public ChangeBackgroundLayerAction(Sketch sketch, BackgroundLayer layer) {
        mSketch = sketch;
        mOldLayer = sketch.getBackgroundLayer();
        mNewLayer = layer;
    }

    @Override
    public void execute() {
        mSketch.setBackgroundLayer(mNewLayer);
    }

    @Override
    public void undo() {
        mSketch.setBackgroundLayer(mOldLayer);
    }

    @Override
    public long getMemoryCost() {
        // The replaced background is kept only by this action.
        return mOldLayer != null ? mOldLayer.getMemoryCost() : 0L;
    }
}
