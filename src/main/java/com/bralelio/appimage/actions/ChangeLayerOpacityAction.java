package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.Layer;

/**
 * Built when an opacity drag starts, so it keeps the opacity from before the drag.
 */
public class ChangeLayerOpacityAction extends Action {

    private final Layer mLayer;

    private final int mOldOpacity;

    private int mNewOpacity;

    public ChangeLayerOpacityAction(Layer layer) {
        mLayer = layer;
        mOldOpacity = layer.getOpacity();
        mNewOpacity = mOldOpacity;
    }

    public void setOpacity(int opacity) {
        mNewOpacity = opacity;
    }

    @Override
    public void execute() {
        mLayer.setOpacity(mNewOpacity);
    }

    @Override
    public void undo() {
        mLayer.setOpacity(mOldOpacity);
    }
}
