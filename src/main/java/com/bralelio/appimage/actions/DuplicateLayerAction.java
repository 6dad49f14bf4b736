/*
 * Duplicates the layer at mIndex and inserts the copy at mIndex + 1. The copy is made only on the
 * first execute, so undo and redo move the same Layer object.
 */
package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;

/**
 * Puts a copy of the layer at index directly above it, at index + 1. Redo reinserts the same copy.
 */
public class DuplicateLayerAction extends Action {

    private final Sketch mSketch;

    private final int mIndex;

    private final boolean mSignificant;

    private Layer mCopy;

    public DuplicateLayerAction(Sketch sketch, int index) {
        this(sketch, index, true);
    }

    public DuplicateLayerAction(Sketch sketch, int index, boolean isSignificant) {
        mSketch = sketch;
        mIndex = index;
        mSignificant = isSignificant;
    }

    @Override
    public void execute() {
        // The source is whatever layer sits at mIndex at the first execute, so that index must
        // still point at it then.
        if (mCopy == null) {
            mCopy = mSketch.getLayer(mIndex).duplicate(mSketch.getNewIndex());
        }
        mSketch.addLayer(mIndex + 1, mCopy);
    }

    @Override
    public void undo() {
        mSketch.removeLayer(mCopy);
    }

    /**
     * The one-argument constructor makes the action significant; false joins it with the
     * neighbouring significant action.
     */
    @Override
    public boolean isSignificant() {
        return mSignificant;
    }
}
