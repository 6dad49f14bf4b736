/*
 * Color generator that returns the color passed to its constructor on every call and ignores any
 * seed given to reset.
 */
package com.bralelio.appimage.drawing;

class FixedColorGenerator implements ColorGenerator {
    private final int mColor;

    public FixedColorGenerator(int color) {
        mColor = color;
    }

    @Override
    public int nextColor() {
        return mColor;
    }

    @Override
    public void reset(int seed) {
    }
}
