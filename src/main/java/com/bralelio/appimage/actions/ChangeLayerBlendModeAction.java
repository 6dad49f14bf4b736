/*
 * Sets a layer's Porter-Duff blend mode. The old mode is read in the constructor, so the action
 * must be built before the layer is changed. It keeps no bitmap, so its memory cost stays 0.
 */
package com.bralelio.appimage.actions;

import android.graphics.PorterDuff;

import com.bralelio.appimage.model.Layer;

public class ChangeLayerBlendModeAction extends Action {

    private final Layer mLayer;

    private final PorterDuff.Mode mOldMode;

    private final PorterDuff.Mode mNewMode;

    public ChangeLayerBlendModeAction(Layer layer, PorterDuff.Mode mode) {
        mLayer = layer;
        mOldMode = layer.getBlendMode();
        mNewMode = mode;
    }

    @Override
    public void execute() {
        mLayer.setBlendMode(mNewMode);
    }

    @Override
    public void undo() {
        mLayer.setBlendMode(mOldMode);
    }
}
