/*
 * Resamples input points so that emitted points are evenly spaced. The first point after reset
 * passes through unchanged; each later input emits interpolated points along the segment from the
 * last emitted point, at a spacing proportional to the two radii.
 */
package com.bralelio.appimage.drawing;

/**
 * Linear interpolation of stroke points, resulting in a constant spacing between points
 */
public class SpacingInterpolator extends Interpolator {
    private static final float MIN_SPACING_PX = 1.0f;
    private final StrokePoint mLastPoint = new StrokePoint();
    private boolean mReset = true;

    public SpacingInterpolator(float stepDistance) {
        super(stepDistance);
    }

    @Override
    public void process(StrokePoint point, StrokePointList output) {
        if (mReset) {
            output.add(point);
            mLastPoint.set(point);
            mReset = false;
            return;
        }

        final float dx = point.x - mLastPoint.x;
        final float dy = point.y - mLastPoint.y;
        final float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Spacing is the step times the summed radii, with a floor of 1 px; e.g. step 0.5 and
        // radii 4 and 4 give 4 px, so a 10 px segment emits points at 4 and 8 px.
        final float minSpacing = Math.max(MIN_SPACING_PX, getStep() * (point.radius + mLastPoint.radius));
        StrokePoint lastPoint = null;

        for (float dd = minSpacing; dd < d; dd += minSpacing) {
            lastPoint = output.add(point);
            final float t = dd / d;
            lastPoint.x = mLastPoint.x + dx * t;
            lastPoint.y = mLastPoint.y + dy * t;
            lastPoint.pressure = mLastPoint.pressure + (point.pressure - mLastPoint.pressure) * t;
            lastPoint.tilt = mLastPoint.tilt + (point.tilt - mLastPoint.tilt) * t;
        }

        // Save last processed point
        if (lastPoint != null) {
            // Only an emitted point moves the anchor, so the leftover 2 px in that example, or any
            // move shorter than the spacing, carries into the next input.
            mLastPoint.set(lastPoint);
        }
    }

    @Override
    public void reset() {
        mReset = true;
    }
}
