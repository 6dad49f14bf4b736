/*
 * Moves a layer from one index to another in the sketch and back on undo, notifying sketch
 * observers after each move; it holds no pixels, so its memory cost is zero.
 */
package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Sketch;

public class ReorderLayerAction extends Action {

    private final int mOldIndex;

    private final int mNewIndex;

    private final Sketch mSketch;

    public ReorderLayerAction(Sketch sketch, int oldIndex, int newIndex) {
        mSketch = sketch;
        mOldIndex = oldIndex;
        mNewIndex = newIndex;
    }

    @Override
    public void execute() {
        mSketch.reorderLayer(mOldIndex, mNewIndex);
        mSketch.notifyChanged();
    }

    @Override
    public void undo() {
        mSketch.reorderLayer(mNewIndex, mOldIndex);
        mSketch.notifyChanged();
    }

    @Override
    public long getMemoryCost() {
        return 0L;
    }
}
