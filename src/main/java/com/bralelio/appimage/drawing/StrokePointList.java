/*
 * Keeps StrokePoint objects alive across clear, so later adds overwrite them in place instead of
 * allocating. A point returned by add is owned by the list and is rewritten once the list is
 * cleared and refilled.
 */
package com.bralelio.appimage.drawing;

import java.util.Arrays;

/**
 * Growable vector of StrokePoints
 *
 * Optimized for reuse, avoiding unnecessary allocations and preserving object memory between stroke
 * sample computations
 */
public class StrokePointList {
    private static final boolean DEBUG = false;

    public static class InvalidIndexException extends IndexOutOfBoundsException {
        public InvalidIndexException(String exception) {
            super(exception);
        }
    }

    private StrokePoint[] mPoints;
    private int mCount;
    private int mCapacity;
    private int mHistoricalMaxCount;

    public StrokePointList(int initialCapacity) {
        mPoints = new StrokePoint[initialCapacity];
        mCapacity = initialCapacity;

        for (int i = 0; i < mPoints.length; i++) {
            mPoints[i] = new StrokePoint(-1, -1);
        }
    }

    public StrokePoint add(float x, float y) {
        if (mCount == mCapacity) {
            // Doubles the capacity, with zero going to one; slots added by Arrays.copyOf are null
            // and get their point lazily just below.
            mCapacity *= 2;

            if (mCapacity == 0) {
                mCapacity = 1;
            }

            mPoints = Arrays.copyOf(mPoints, mCapacity);
        }

        if (mPoints[mCount] == null) {
            mPoints[mCount] = new StrokePoint(x, y);
        }
        else {
            mPoints[mCount].reset(x, y);
        }

        mCount++;
        mHistoricalMaxCount = Math.max(mCount, mHistoricalMaxCount);
        return mPoints[mCount - 1];
    }

    public StrokePoint add(StrokePoint point) {
        // Position comes through add(x, y); angle, color, radius, pressure and tilt are then
        // copied onto the recycled point.
        final StrokePoint newPoint = add(point.x, point.y);
        newPoint.angle = point.angle;
        newPoint.color = point.color;
        newPoint.radius = point.radius;
        newPoint.pressure = point.pressure;
        newPoint.tilt = point.tilt;
        return newPoint;
    }

    public StrokePoint get(int index) {
        // Indices from size() up to the array length throw InvalidIndexException; other indices go
        // straight to the array.
        if (index >= mCount && index < mPoints.length) {
            throw new InvalidIndexException("index of invalid point: " + index);
        }

        return mPoints[index];
    }

    public int size() {
        return mCount;
    }

    /**
     * Only resets the count; the points stay allocated for reuse.
     */
    public void clear() {
        mCount = 0;
    }
}
