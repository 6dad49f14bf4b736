/*
 * Flips a layer's visible flag in both execute and undo, so each call inverts whatever the current
 * state is.
 */
package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;

public class ToggleLayerVisibilityAction extends Action {

    private final Layer mLayer;

    private final boolean mSignificant;

    public ToggleLayerVisibilityAction(Layer layer, boolean isSignificant) {
        mLayer = layer;
        mSignificant = isSignificant;
    }

    public Layer getLayer() {
        return mLayer;
    }

    @Override
    public void execute() {
        mLayer.setVisible(!mLayer.isVisible());
    }

    @Override
    public void undo() {
        mLayer.setVisible(!mLayer.isVisible());
    }

    /**
     * Non-significant toggles are undone and redone by UndoManager in one step together with
     * adjacent actions.
     */
    @Override
    public boolean isSignificant() {
        return mSignificant;
    }
}
