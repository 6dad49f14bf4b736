/*
 * Estimates the drawing direction of a pointer path from successive positions. process is fed each
 * point in turn. The first point only anchors mLastPos. Each later point gives a heading from the
 * previous position, stored as a sine and cosine in a ring of up to five entries. Their mean is
 * the angle that getAngle returns, in degrees. A turn of more than a right angle against the
 * newest heading calls reset, so the next point starts a fresh path.
 */
package com.bralelio.appimage.drawing;

import android.graphics.PointF;

public class AngleDetector {
private static final int MAX_NBR_ANGLES = 5;
    private static final double MIN_ANGLE_BREAK_VALUE = Math.PI / 2;

    private final float mMinDistance;
    /**
     * Ring buffers of the sine and cosine of recent headings; mStartIndex and mEndIndex mark the
     * oldest and the newest filled slots.
     */
    private Double mSin[] = new Double[MAX_NBR_ANGLES];
    private Double mCos[] = new Double[MAX_NBR_ANGLES];
    private float mAngle;
    private PointF mLastPos;

    private boolean mAngleDefined;
    private int mStartIndex;
    private int mEndIndex;

    public AngleDetector(float minDistance) {
        mMinDistance = minDistance;
        mAngle = 0;
        mAngleDefined = false;
    }

    public boolean process(float x, float y) {
        if (mLastPos == null) {
            mLastPos = new PointF(x, y);
            return false;
        }
        // Until a first heading exists, points nearer than mMinDistance to the anchor are skipped,
        // so a few pixels of jitter cannot set the direction; after that every point counts.
        if (!mAngleDefined && distance(x, y, mLastPos.x, mLastPos.y) < mMinDistance) {
            return false;
        }

        float newAngle = (float) Math.atan2(y - mLastPos.y, x - mLastPos.x);
        double newSin = Math.sin(newAngle);
        double newCos = Math.cos(newAngle);

        if (mAngleDefined) {
            float summaryAngle = (float) Math.atan2(mSin[mEndIndex], mCos[mEndIndex]);
            double diff;
            // Wraps the difference across ±π: a newest heading of 3.0 and a new one of -3.0 give
            // 2π - 6.0, about 0.28, instead of 6.0.
            if (summaryAngle - newAngle > Math.PI) {
                diff = (2 * Math.PI) + newAngle - summaryAngle;
            } else if (newAngle - summaryAngle > Math.PI) {
                diff = (2 * Math.PI) + summaryAngle - newAngle;
            } else {
                diff = (summaryAngle - newAngle);
            }

            if (Math.abs(diff) > Math.PI/2) {
                reset();
                return false;
            }

            nextArrayIndexes();
        }
        mSin[mEndIndex] = newSin;
        mCos[mEndIndex] = newCos;

        mAngleDefined = true;

        // Averaging unit vectors instead of raw angles avoids the jump at ±180°: headings of 0°
        // and 90° give a mean of (0.5, 0.5) and an angle of 45°.
        int arraySize = getArraySize();
        double sinSum = 0;
        double cosSum = 0;
        for (int i = 0; i < arraySize; i++) {
            sinSum += mSin[i];
            cosSum += mCos[i];
        }

        if (arraySize > 0) {
            sinSum = sinSum / arraySize;
            cosSum = cosSum / arraySize;
        }

        mAngle = (float) (180 * Math.atan2(sinSum, cosSum) / Math.PI);

        mLastPos.x = x;
        mLastPos.y = y;
        return true;
    }

    public float getAngle() {
        return mAngle;
    }

    public void reset() {
        mAngle = 0;
        mLastPos = null;
        mAngleDefined = false;
        mStartIndex = mEndIndex = 0;
    }

    private float distance (float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    private int getArraySize() {
        if (!mAngleDefined && mStartIndex == 0 && mEndIndex == 0 ) return 0;
        if (mStartIndex == 0 && mEndIndex < MAX_NBR_ANGLES - 1) return mEndIndex - mStartIndex + 1;
        return MAX_NBR_ANGLES;
    }

    /**
     * Fills slots 0 to 4 first; after that both indices advance modulo 5, so the new heading
     * overwrites the oldest, e.g. start 0, end 4 becomes start 1, end 0.
     */
    private void nextArrayIndexes() {
        if (mStartIndex == 0 && mEndIndex < MAX_NBR_ANGLES - 1) {
            mEndIndex += 1;
        } else {
            mStartIndex = (mStartIndex + 1) % MAX_NBR_ANGLES;
            mEndIndex = (mEndIndex + 1) % MAX_NBR_ANGLES;
        }
    }
}
