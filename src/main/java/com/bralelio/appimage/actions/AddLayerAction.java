package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;

/**
 * Inserts a layer at an index. The layer lives in the sketch, so the action holds no extra memory.
 */
public class AddLayerAction extends Action {

    private final Sketch mSketch;

    private final Layer mLayer;

    private final int mIndex;

    private final boolean mSignificant;

    public AddLayerAction(Sketch sketch, Layer layer, int index, boolean isSignificant) {
        mSketch = sketch;
        mLayer = layer;
        mIndex = index;
        mSignificant = isSignificant;
    }

    @Override
    public void execute() {
        mSketch.addLayer(mIndex, mLayer);
    }

    @Override
    public void undo() {
        mSketch.removeLayer(mLayer);
    }

    @Override
    public boolean isSignificant() {
        return mSignificant;
    }
}
