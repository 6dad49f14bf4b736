/*
 * Snaps stroke points onto an ellipse given by a matrix that maps the unit circle into drawing
 * space. setMatrix stores that matrix and takes its image of the origin as the center. On the
 * first point after reset, process copies the matrix into the guide. If the point lies farther
 * than the sticky distance from that ellipse, process scales the guide about the center so the
 * ellipse passes through the point. Every later point is projected radially onto the guide's edge
 * until reset is called again.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Matrix;
import android.graphics.PointF;

public class EllipseGuide implements StrokePointFilter {
    private final PointF mCenter = new PointF();
    private final PointF mMappedPoint = new PointF();
    private final float[] mCoords = new float[2];
    private final Matrix mStickyMatrix = new Matrix();
    private final Matrix mGuideMatrix = new Matrix();
    private final Matrix mInvGuideMatrix = new Matrix();
    private float mStickyDistance;
    private boolean mReset = true;

    public void setMatrix(Matrix matrix) {
        mStickyMatrix.set(matrix);
        mCoords[0] = 0;
        mCoords[1] = 0;
        mStickyMatrix.mapPoints(mCoords);
        mCenter.set(mCoords[0], mCoords[1]);
    }

    public void setStickyDistance(float distance) {
        mStickyDistance = distance;
    }

    /**
     * Projects a point onto the guide ellipse by mapping it back into unit space, normalising its
     * length to 1 so it lies on the unit circle, then mapping it forward again; a unit-space point
     * at (2, 0) becomes (1, 0) before it is mapped out.
     */
    private void mapToEdge(float x, float y, PointF output) {
        mCoords[0] = x;
        mCoords[1] = y;
        mInvGuideMatrix.mapPoints(mCoords);
        float dist = (float) Math.hypot(mCoords[0], mCoords[1]);
        if (dist == 0) {
            // The center has no ray to the edge, so the point stays where it is.
            output.set(x, y);
            return;
        }
        mCoords[0] /= dist;
        mCoords[1] /= dist;
        mGuideMatrix.mapPoints(mCoords);
        output.set(mCoords[0], mCoords[1]);
    }

    @Override
    public void process(StrokePoint point, StrokePointList output) {
        if (mReset) {
            mReset = false;
            mGuideMatrix.set(mStickyMatrix);
            mGuideMatrix.invert(mInvGuideMatrix);
            mapToEdge(point.x, point.y, mMappedPoint);
            // The distance from the touch to its projection on the unscaled ellipse decides
            // whether the stroke sticks to the given ellipse or gets its own.
            double stickyDistance = Math.hypot(mMappedPoint.x - point.x, mMappedPoint.y - point.y);
            if (stickyDistance > mStickyDistance) {
                // Ratio of distances from the center rescales the guide through the point: an edge
                // projection 50 away and a touch 100 away give scale 2. preScale acts in unit
                // space, so the mapped origin (mCenter) stays fixed, and the inverse has to be
                // recomputed before projecting again.
                float dist = (float) Math.hypot(mMappedPoint.x - mCenter.x, mMappedPoint.y - mCenter.y);
                float distPt = (float) Math.hypot(point.x - mCenter.x, point.y - mCenter.y);
                float scale = distPt / dist;
                mGuideMatrix.preScale(scale, scale);
                mGuideMatrix.invert(mInvGuideMatrix);
                mapToEdge(point.x, point.y, mMappedPoint);
            }
        }
        else {
            mapToEdge(point.x, point.y, mMappedPoint);
        }

        // Of the point returned by add, only x and y are overwritten, with the projection.
        StrokePoint addedPoint = output.add(point);
        addedPoint.x = mMappedPoint.x;
        addedPoint.y = mMappedPoint.y;
    }

    @Override
    public void reset() {
        mReset = true;
    }
}
