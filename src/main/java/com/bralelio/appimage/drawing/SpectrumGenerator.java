/*
 * Produces a color sequence by advancing the hue of a start color by a fixed step on each call,
 * wrapping past 360 degrees.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Color;

/**
 * Generates sequential colors at fixed velocity through the hue spectrum
 */
public class SpectrumGenerator implements ColorGenerator {
    private final float[] mHsv = new float[3];
    private float mVelocity;
    private static float MIN_SATURATION = 0.25f;
    private static float MIN_VALUE = 0.25f;

    public SpectrumGenerator(int startColor, float velocity) {
        mVelocity = velocity % 360;
        reset(startColor);
    }

    @Override
    public int nextColor() {
        mHsv[0] += mVelocity;

        if (mHsv[0] > 360) {
            mHsv[0] -= 360;
        }

        return Color.HSVToColor(mHsv);
    }

    @Override
    public void reset(int color) {
        // Saturation and value are raised to at least 0.25, so gray, black or white start colors
        // still show the hue changes.
        Color.colorToHSV(color, mHsv);
        mHsv[1] = Math.max(MIN_SATURATION, mHsv[1]);
        mHsv[2] = Math.max(MIN_VALUE, mHsv[2]);
    }
}
