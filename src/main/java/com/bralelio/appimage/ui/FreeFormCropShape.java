/*
 * A crop shape whose selection is a free-hand closed path instead of a rectangle. getMode()
 * decides per touch-down whether an existing path is moved (mode 1) or a new one is started (mode
 * 3). While drawing, createPath() extends the path with smoothed curves and closes it on release.
 * move() shifts the whole path. The path is both the filled selection and the crop path, and
 * onDrawOutline() strokes a copy of it.
 */
package com.bralelio.appimage.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.view.MotionEvent;

public class FreeFormCropShape extends RectangleCropShape {


    private final Matrix mPathMatrix = new Matrix();

    private float mFirstX = 0, mFirstY = 0;
    private final Path mPath = new Path();
    private Path mOutlinePath = new Path();

    public FreeFormCropShape(Rect displayRect, Matrix imageMatrix, int containingWidth,
                             int containingHeight, int allowedAreaPadding) {
        super(displayRect, imageMatrix, containingWidth, containingHeight, allowedAreaPadding,
                null, null);
    }

    /**
     * Rasterizes the path into a Region clipped to its rounded bounds, then checks whether any
     * rectangle of that region contains the point.
     */
    private boolean isPointInPath(int x, int y) {

        RectF r = new RectF();
        mPath.computeBounds(r, true);
        Rect clip = new Rect();
        r.round(clip);
        Region region = new Region();
        region.setPath(mPath, new Region(clip));
        Rect bounds = new Rect();
        for (RegionIterator iter = new RegionIterator(region); iter
                .next(bounds); ) {
            if (bounds.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDrawOutline(Canvas canvas, float downScale) {
        if (mPath.isEmpty()) {
            return;
        }
        // The canvas is scaled by 1/downScale and the path by downScale, so the path ends up where
        // it was. Only the stroke width is divided by downScale; at downScale 2 it draws half as
        // wide.
        float recprocal = 1.0f / downScale;
        canvas.scale(recprocal, recprocal);
        mPathMatrix.setScale(downScale, downScale);
        // Drawing works on a copy, so the closing line to the first point shown while drawing
        // never enters mPath itself.
        mOutlinePath.set(mPath);
        // mode 3: the path is still being drawn
        if (mMode == 3) {
            mOutlinePath.lineTo(mFirstX, mFirstY);
        }
        mOutlinePath.transform(mPathMatrix);
        canvas.drawPath(mOutlinePath, mOutlinePaint);
    }

    @Override
    protected void onDrawSelectedArea(RectF cropRect, Canvas canvas, Paint fillPaint) {
        canvas.drawPath(mPath, fillPaint);
    }

    @Override
    public void createPath(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Each event adds a quadratic curve with the last point as control and the midpoint to the
        // new point as end. For example, last (0,0) to current (10,4) ends at (5,2), which smooths
        // the stroke.
        mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);

        if (MotionEvent.ACTION_UP == event.getActionMasked()) {
            mPath.lineTo(mFirstX, mFirstY);
            Rect bound = getPathBound();
            // A stroke whose bounds are under one pixel wide or tall is discarded, leaving the
            // shape empty.
            if (bound.width() < 1 || bound.height() < 1) {
                mPath.rewind();
            }
        }
    }

    @Override
    protected Path getCropPath() {
        return mPath;
    }

    @Override
    public void move(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        float dx = x - mLastX;
        float dy = y - mLastY;
        // Shifts the whole path by the distance from the last touch point to the current one.
        mPath.offset(dx, dy);
    }

    private Rect getPathBound() {
        RectF r = new RectF();
        mPath.computeBounds(r, true);
        Rect bounds = new Rect();
        r.round(bounds);
        return bounds;
    }

    @Override
    public void resize(MotionEvent event) {
    }

    @Override
    public boolean isEmpty() {
        return mPath.isEmpty();
    }

    @Override
    public int getMode(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        // 1 moves the existing path, 3 starts drawing a new one
        if (isPointInPath((int) x, (int) y)) {
            return 1;
        } else {
            mFirstX = x;
            mFirstY = y;
            // A touch outside the current path discards it and starts a new one at the touch
            // point, which is also kept as the closing point.
            mPath.rewind();
            mPath.moveTo(x, y);
            return 3;
        }
    }
}
