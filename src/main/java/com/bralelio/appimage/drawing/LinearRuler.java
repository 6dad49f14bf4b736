/*
 * Snaps a stroke onto a straight line, the x axis of a snap matrix. The first point after reset
 * decides the stroke. If that point's offset from the line in the matrix's local space is below
 * the snap distance, it and every later point of the stroke get their local y set to 0 and are
 * mapped back. An identity matrix passes points through unchanged.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Matrix;

public class LinearRuler implements StrokePointFilter {
    private final Matrix mInvSnapMatrix = new Matrix();
    private final Matrix mSnapMatrix = new Matrix();
    private final float[] mPos = new float[2];
    private final int mSnapDistance;
    private boolean mSnapped;
    private boolean mFirst = true;
    

    public LinearRuler(Matrix snapMatrix, int snapDistance) {
        mSnapDistance = snapDistance;
        setMatrix(snapMatrix);
    }
    
    public void setMatrix(Matrix snapMatrix) {
        mSnapMatrix.set(snapMatrix);
        // The inverse is updated together with the matrix so process can map points into the
        // line's local space.
        mSnapMatrix.invert(mInvSnapMatrix);
    }

    /**
     * Returns the internal matrix object, not a copy.
     */
    public Matrix getMatrix() {
        return mSnapMatrix;
    }
    
    @Override
    public void process(StrokePoint point, StrokePointList output) {
        StrokePoint newPoint = output.add(point);
        if (!mSnapMatrix.isIdentity()) {
            mPos[0] = point.x;
            mPos[1] = point.y;
            mInvSnapMatrix.mapPoints(mPos);
            if (mFirst) {
                mFirst = false;
                // The snap distance is compared in local units: under a matrix that scales by 2, a
                // local y of 3 is 6 pixels away on screen.
                if (Math.abs(mPos[1]) < mSnapDistance) {
                    mSnapped = true;
                }
            }
            if (mSnapped) {
                // Keeps the position along the line and drops the offset, so local (5, 2) becomes
                // (5, 0) before it is mapped back.
                mPos[1] = 0;
                mSnapMatrix.mapPoints(mPos);
                newPoint.x = mPos[0];
                newPoint.y = mPos[1];
            }
        }
    }
    
    @Override
    public void reset() {
        mSnapped = false;
        mFirst = true;
    }

}
