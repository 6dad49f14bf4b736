/*
 * Turns raw stroke points into a smoothed path of quadratic curves. Each curve runs from the
 * previous curve's end to the midpoint between the last two inputs, with the earlier input as
 * control point. Points are sampled roughly every step units.
 */
package com.bralelio.appimage.drawing;

public class QuadInterpolator extends Interpolator
{
    private float mX0, mY0;
    private float mX1, mY1;
    private boolean mReset = true;

    private StrokePoint mLastPoint = new StrokePoint();

    public QuadInterpolator( final float step )
    {
        super( step );
    }

    @Override
    public void process( final StrokePoint point, final StrokePointList output )
    {
        // The first point after construction or reset is emitted unchanged and seeds both the
        // curve start and the control point.
        if ( mReset )
        {
            mX0 = mX1 = point.x;
            mY0 = mY1 = point.y;
            output.add( point );
            mLastPoint.set(point);
            mReset = false;
            return;
        }

        // current midpoint is the quadric interpolation endpoint
        float cx2 = (mX1 + point.x) / 2;
        float cy2 = (mY1 + point.y) / 2;

        float dx = cx2 - mX0;
        float dy = cy2 - mY0;
        // The sample count comes from the straight chord, not the arc length. A chord of 10 with
        // step 3 gives n = 4, so t = 0.25, 0.5 and 0.75 are added here and the midpoint below. A
        // zero-length chord gives n = 0 and adds only the midpoint.
        int n = (int) Math.ceil((float) Math.sqrt(dx * dx + dy * dy) / getStep());

        for ( int i = 1; i < n; ++i )
        {
            float t = (float) i / n;
            float t1 = 1.0f - t;
            float x = mX0 * (t1 * t1) + mX1 * (2 * t * t1) + cx2 * (t * t);
            float y = mY0 * (t1 * t1) + mY1 * (2 * t * t1) + cy2 * (t * t);

            // Add interpolated points
            StrokePoint interpolatedPoint = output.add(x, y);
            // Pressure and tilt blend linearly from the previous input point to the current one,
            // using the same t.
            interpolatedPoint.pressure = mLastPoint.pressure + (point.pressure - mLastPoint.pressure) * t;
            interpolatedPoint.tilt = mLastPoint.tilt + (point.tilt - mLastPoint.tilt) * t;
        }

        // Add mid point
        StrokePoint midPoint = output.add(cx2, cy2);
        midPoint.pressure = point.pressure;
        midPoint.tilt = point.tilt;

        mLastPoint.set(point);
        // The midpoint becomes the next curve's start and the current input its control point.
        mX0 = cx2;
        mY0 = cy2;
        mX1 = point.x;
        mY1 = point.y;
    }

    @Override
    public void reset()
    {
        mReset = true;
    }
}
