package com.bralelio.appimage.actions;

import android.graphics.Rect;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.utils.BitmapUtils;
import com.bralelio.appimage.utils.State;

/**
 * An action to expand a layer to contain the given minimum bounds.
 * <p/>
 * Previous and new state are stored at the first call to execute().
 */
public class ExpandLayerAction extends Action {

    private final Layer mLayer;

    private final Rect mMinBounds;

    private final long mMemoryCost;

    private State mOldState;

    private State mNewState;

    /**
     * Creates a new ExpandLayerAction.
     *
     * @param layer     The layer to modify
     * @param minBounds The minimum bounds that must be contained
     *                  after executing the action.
     */
    public ExpandLayerAction(Layer layer, Rect minBounds) {
        mLayer = layer;
        mMinBounds = new Rect(minBounds);
        // The cost is measured on the bitmap before expand() runs, so it reflects the layer's size
        // at construction.
        mMemoryCost = BitmapUtils.getAllocationByteCount(layer.getBitmap());
    }

    @Override
    public void execute() {
        // Only the first call expands the layer and captures both states. Redo restores the
        // captured new state instead of expanding again.
        if (mNewState == null) {
            mOldState = mLayer.saveState();
            mLayer.expand(mMinBounds);
            mNewState = mLayer.saveState();
        } else {
            mLayer.restoreState(mNewState);
        }
    }

    @Override
    public void undo() {
        mLayer.restoreState(mOldState);
    }

    @Override
    public long getMemoryCost() {
        return mMemoryCost;
    }

    @Override
    public boolean isSignificant() {
        // This action is not significant, so the undo manager undoes and redoes it together with
        // the significant action that follows it.
        return false;
    }

    @Override
    public String toString() {
        return "Expand layer, " + mLayer.getName() + " id=" + mLayer.getId();
    }
}
