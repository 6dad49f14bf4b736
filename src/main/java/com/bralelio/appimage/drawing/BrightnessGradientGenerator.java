/*
 * Produces colours that keep the hue and saturation of a base colour, while the HSV value swings
 * back and forth by step within maxOffset of the base value, clamped to 0..1.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Color;

public class BrightnessGradientGenerator implements ColorGenerator {
private final float[] mHsv = new float[3];
    private final float mMaxOffset;
    private float mHue, mSaturation;
    private float mValue, mValueLeft, mValueRight;
    private float mStep;

    public BrightnessGradientGenerator(int color, float maxOffset, float step) {
        mMaxOffset = maxOffset;
        mStep = step;
        reset(color);
    }

    @Override
    public int nextColor() {
        mValue += mStep;
        // On overshoot the step reverses and the move is undone: base 0.5, offset 0.25 and step
        // 0.125 yield 0.625, 0.75, 0.75 again, then 0.625.
        if (mValue < mValueLeft || mValue > mValueRight) {
            mStep *= -1;
            mValue += mStep;
        }
        mHsv[0] = mHue;
        mHsv[1] = mSaturation;
        mHsv[2] = mValue;
        return Color.HSVToColor(mHsv);
    }

    @Override
    public void reset(int color) {
        Color.colorToHSV(color, mHsv);
        mHue = mHsv[0];
        mSaturation = mHsv[1];
        mValue = mHsv[2];
        mValueLeft = Math.max(0, mValue - mMaxOffset);
        mValueRight = Math.min(1, mValue + mMaxOffset);
        // Forces the step positive, so each reset starts by brightening.
        mStep = Math.abs(mStep);
    }
}
