/*
 * Constrains stroke points to a circle around a fixed centre. The first point after reset sets the
 * radius, which snaps to the sticky radius when it is near it. Each point is then moved along its
 * ray from the centre onto that circle.
 */
package com.bralelio.appimage.drawing;

import android.graphics.PointF;

public class CircleGuide implements StrokePointFilter {
final PointF mCenter = new PointF();
    float mRadius = 0;
    final float mStickyRadius, mStickyDistance;

    public CircleGuide(PointF center, float stickyRadius, float stickyDistance) {
        mCenter.set(center);
        mStickyRadius = stickyRadius;
        mStickyDistance = stickyDistance;
    }

    @Override
    public void process(StrokePoint point, StrokePointList output) {
        float dx = point.x - mCenter.x;
        float dy = point.y - mCenter.y;
        // E.g. centre (0, 0) and first point (30, 40) give radius 50; with sticky radius 48 and
        // sticky distance 5, the radius becomes 48.
        if (mRadius == 0) {
            mRadius = (float) Math.hypot(dx, dy);
            if (Math.abs(mRadius - mStickyRadius) <= mStickyDistance) {
                mRadius = mStickyRadius;
            }
        }
        StrokePoint newPoint = output.add(point);
        float dist = (float) Math.hypot(dx, dy);
        // A point exactly at the centre has no direction, so it stays where it is.
        if (dist != 0) {
            newPoint.x = mCenter.x + (dx / dist) * mRadius;
            newPoint.y = mCenter.y + (dy / dist) * mRadius;
        }
    }

    @Override
    public void reset() {
        mRadius = 0;
    }
}
