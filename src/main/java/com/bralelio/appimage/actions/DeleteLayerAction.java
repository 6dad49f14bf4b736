package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;

/**
 * Removes the layer at an index; undo puts it back there, active again if it was active.
 */
public class DeleteLayerAction extends Action {

    private final Sketch mSketch;

    private final int mIndex;

    private final Layer mLayer;

    private boolean mWasActive;

    public DeleteLayerAction(Sketch sketch, int index) {
        mSketch = sketch;
        mIndex = index;
        mLayer = sketch.getLayer(index);
    }

    @Override
    public void execute() {
        // Removing the active layer leaves the sketch without one.
        mWasActive = mSketch.getActiveLayer() == mLayer;
        mSketch.removeLayer(mIndex);
    }

    @Override
    public void undo() {
        mSketch.addLayer(mIndex, mLayer);
        if (mWasActive) {
            mSketch.setActiveLayer(mLayer);
        }
    }

    @Override
    public long getMemoryCost() {
        // The removed layer is kept only by this action.
        return mLayer.getMemoryCost();
    }
}
