package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.BackgroundLayer;

/**
 * Built on the first change of a gesture, so it keeps the texture alpha from before it.
 */
public class ChangeBackgroundAlphaAction extends Action {

    private final BackgroundLayer mLayer;

    private final int mOldAlpha;

    private int mNewAlpha;

    public ChangeBackgroundAlphaAction(BackgroundLayer layer) {
        mLayer = layer;
        mOldAlpha = layer.getTextureAlpha();
        mNewAlpha = mOldAlpha;
    }

    public void setAlpha(int alpha) {
        mNewAlpha = alpha;
    }

    @Override
    public void execute() {
        mLayer.setTextureAlpha(mNewAlpha);
    }

    @Override
    public void undo() {
        mLayer.setTextureAlpha(mOldAlpha);
    }
}
