/*
 * Flips the layer's effects-enabled flag; execute and undo do the same inversion, so the outcome
 * depends on them being called alternately from a known state.
 */
package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;

public class ToggleLayerEffectsAction extends Action {

    private final Layer mLayer;

    public ToggleLayerEffectsAction(Layer layer) {
        mLayer = layer;
    }

    public Layer getLayer() {
        return mLayer;
    }

    @Override
    public void execute() {
        mLayer.setEffectsEnabled(!mLayer.isEffectsEnabled());
    }

    @Override
    public void undo() {
        mLayer.setEffectsEnabled(!mLayer.isEffectsEnabled());
    }
}
