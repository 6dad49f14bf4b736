package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.utils.State;

/**
 * Records an edit already made to a layer (move, scale, rotate, crop, effects, order). Redo
 * restores the new state and index, undo the old ones.
 */
public class EditLayerAction extends Action {

    private final Sketch mSketch;

    private final Layer mLayer;

    private final State mNewState;

    private final State mOldState;

    private final int mNewIndex;

    private final int mOldIndex;

    public EditLayerAction(Sketch sketch, Layer layer, State newState, State oldState,
            int newIndex, int oldIndex) {
        mSketch = sketch;
        mLayer = layer;
        mNewState = newState;
        mOldState = oldState;
        mNewIndex = newIndex;
        mOldIndex = oldIndex;
    }

    @Override
    public void execute() {
        mLayer.restoreState(mNewState);
        mSketch.reorderLayer(mOldIndex, mNewIndex);
        mSketch.notifyChanged();
    }

    @Override
    public void undo() {
        mLayer.restoreState(mOldState);
        mSketch.reorderLayer(mNewIndex, mOldIndex);
        mSketch.notifyChanged();
    }

    @Override
    public long getMemoryCost() {
        // The layer holds the new state; the old bitmap is held only here.
        return Layer.getOldStateCost(mNewState, mOldState);
    }
}
