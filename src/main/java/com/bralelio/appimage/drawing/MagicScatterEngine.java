/*
 * Scatters smaller copies of each incoming point within its radius, with random size, position and
 * opacity. Candidates that would come too close to recently placed elements are dropped. Accepted
 * elements are kept in a fixed ring of 500 for the overlap test. The random generator is seeded
 * from the first point after reset, so strokes that start at the same position repeat the same
 * pattern.
 */
package com.bralelio.appimage.drawing;

import java.util.Random;

public class MagicScatterEngine implements ScatterEngine {
    private static final float MIN_ELEMENT_ALPHA = .5f;
    private static final float MAX_ELEMENT_ALPHA = 1;
    private static final int MAX_CACHED_ELEMENTS = 500;

    private final Random mRandom = new Random(0);
    /**
     * Ring buffer: after 500 elements, new ones overwrite the oldest, and the overlap test sees
     * only the latest 500.
     */
    private final StrokePoint[] mElements = new StrokePoint[MAX_CACHED_ELEMENTS];

    private final int mMultiplicity;
    private final float mMinRadius;
    private final float mMaxRadius;
    private final float mMinSpacing;
    private int mElementIndex = 0;
    private int mTotalElements;


    public MagicScatterEngine(int multiplicity, float minRadius, float maxRadius, float minSpacing) {
        mMultiplicity = multiplicity;
        mMinRadius = minRadius;
        mMaxRadius = maxRadius;
        mMinSpacing = minSpacing;

        for (int i = 0; i < mElements.length; i++) {
            mElements[i] = new StrokePoint();
        }
    }


    @Override
    public void addPoint(StrokePoint point, StrokePointList output) {
        // The seed packs the truncated y into the high 32 bits and x into the low ones: (10.5,
        // 20.9) gives (20 << 32) + 10.
        if (mTotalElements == 0) {
            // reset the RNG with a deterministic seed
            mRandom.setSeed(((long) point.y << 32) + (long) point.x);
        }

        // Multiplicity counts attempts, not guaranteed elements, since overlapping candidates are
        // skipped.
        for (int i = 0; i < mMultiplicity; i++) {
            float radius = random(mMinRadius, mMaxRadius) * point.radius;
            // Distance from the center leaves room for the element's radius, so the whole element
            // stays inside the point's circle.
            float r = random(0, point.radius - radius);
            float alpha = random(0, (float) (2 * Math.PI));
            float pointX = point.x + (float) (r * Math.cos(alpha));
            float pointY = point.y + (float) (r * Math.sin(alpha));
            if (overlaps(pointX, pointY, radius)) {
                continue;
            }
            StrokePoint newPoint = output.add(point);
            newPoint.x = pointX;
            newPoint.y = pointY;
            float newAlpha = random(MIN_ELEMENT_ALPHA, MAX_ELEMENT_ALPHA);
            // nextFloat stays below 1, so the alpha byte tops out at 255; an alpha of 0.5 gives
            // 128.
            int alphaInt = (int) (newAlpha * 256) << 24;
            newPoint.color = (point.color & 0x00FFFFFF) | alphaInt;
            newPoint.radius = radius;

            mElements[mElementIndex].set(newPoint);

            if (++mElementIndex >= MAX_CACHED_ELEMENTS) {
                mElementIndex = 0;
            }
            mTotalElements++;
        }

    }


    @Override
    public void reset() {
        mElementIndex = 0;
        mTotalElements = 0;
    }


    private boolean overlaps(float x, float y, float radius) {
        StrokePoint[] elements = mElements;
        int totalElements = Math.min(mTotalElements, MAX_CACHED_ELEMENTS);
        // Spacing is added only to the candidate, so neighbouring elements keep at least
        // mMinSpacing between their edges.
        radius = radius + mMinSpacing;

        for (int i = 0; i < totalElements; i++) {
            StrokePoint element = elements[i];
            float dx = element.x - x;
            float dy = element.y - y;
            float minDistance = element.radius + radius;
            if (dx * dx + dy * dy < minDistance * minDistance) {
                return true;
            }
        }
        return false;
    }


    private float random(float min, float max) {
        return min + (max - min) * mRandom.nextFloat();
    }

}
