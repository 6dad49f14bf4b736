package com.bralelio.appimage.actions;

import com.bralelio.appimage.model.BackgroundLayer;

/**
 * Built on the first change of a gesture, so it keeps the colour from before it.
 */
public class ChangeBackgroundColorAction extends Action {

    private final BackgroundLayer mLayer;

    private final int mOldColor;

    private int mNewColor;

    public ChangeBackgroundColorAction(BackgroundLayer layer) {
        mLayer = layer;
        mOldColor = layer.getColor();
        mNewColor = mOldColor;
    }

    public void setColor(int color) {
        mNewColor = color;
    }

    @Override
    public void execute() {
        mLayer.setColor(mNewColor);
    }

    @Override
    public void undo() {
        mLayer.setColor(mOldColor);
    }
}
