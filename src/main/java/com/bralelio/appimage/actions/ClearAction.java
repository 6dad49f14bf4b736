package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes every layer of the sketch (the background stays); undo puts the same layers back.
 */
public class ClearAction extends Action {

    private final Sketch mSketch;

    private final List<Layer> mLayers = new ArrayList<Layer>();

    private Layer mActiveLayer;

    private final long mMemoryCost;

    public ClearAction(Sketch sketch) {
        mSketch = sketch;
        // Measured before the clear, so callers can check it against the undo buffer first.
        mMemoryCost = sketch.getMemoryUsage();
    }

    @Override
    public void execute() {
        mLayers.clear();
        for (int i = 0; i < mSketch.getLayerCount(); i++) {
            mLayers.add(mSketch.getLayer(i));
        }
        // Clearing leaves the sketch without an active layer; undo makes it active again.
        mActiveLayer = mSketch.getActiveLayer();
        mSketch.clear();
    }

    @Override
    public void undo() {
        mSketch.setLayers(mLayers);
        if (mActiveLayer != null) {
            mSketch.setActiveLayer(mActiveLayer);
        }
    }

    @Override
    public long getMemoryCost() {
        return mMemoryCost;
    }
}
