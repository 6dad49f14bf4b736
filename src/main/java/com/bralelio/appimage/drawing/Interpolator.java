/*
 * Abstract base for stroke interpolators. It holds a step value set in the constructor or through
 * setStep. Subclasses decide how each incoming point is turned into points in the destination list
 * and how their state is reset.
 */
package com.bralelio.appimage.drawing;

import androidx.annotation.NonNull;

public abstract class Interpolator {
    private float mStep;

    public Interpolator(float step) {
        setStep(step);
    }


    public abstract void process(@NonNull StrokePoint pt,
                                 @NonNull StrokePointList dst);


    public void setStep(float value) {
        mStep = value;
    }


    public float getStep() {
        return mStep;
    }


    public abstract void reset();
}
