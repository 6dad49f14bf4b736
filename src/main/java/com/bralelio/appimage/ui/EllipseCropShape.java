/*
 * Elliptical crop shape that keeps the rectangle shape's bounds, touch state and drawing, and
 * changes hit-testing, outline drawing and the crop path to an ellipse inscribed in mRect. getMode
 * first looks for the four handles at the edge midpoints, then for a band around the ellipse
 * outline, and stores the resulting side mask in mResizePointMask. onDrawOutline draws at screen
 * scale and rescales mTouchAreaRadius, so later hit tests in getMode use a radius matched to the
 * current zoom.
 */
package com.bralelio.appimage.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * An ellipse crop shape.
 */
public class EllipseCropShape extends RectangleCropShape {

    private final RectF mMappedRect = new RectF();

    public EllipseCropShape(
            Rect imageRect, Matrix imageMatrix, int maxWidth, int maxHeight, int touchAreaRadius,
            ViewState viewState, Bitmap resizeHandleBitmap) {
        super(imageRect, imageMatrix, maxWidth, maxHeight, touchAreaRadius, viewState, resizeHandleBitmap);
    }

    @Override
    public int getMode(MotionEvent event) {
        // Casting truncates, so hit tests work on whole-pixel coordinates.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // Midpoint handles are checked before the band, so a touch near a handle resizes only one
        // side.
        mResizePointMask = checkOneDimensionResize(x, y);

        if (mResizePointMask == 0) {
            mResizePointMask = checkTwoDimensionalResize(x, y);
        }

        // 2: resize
        if (mResizePointMask != 0) {
            // Returns 2 when a resize mask was found, 1 for a point inside the ellipse and 0
            // otherwise.
            return 2;
        }

        // 1: inside the ellipse
        if (isInEllipse(mRect, x, y)) {
            return 1;
        }

        return 0;
    }

    @Override
    public void onDrawSelectedArea(RectF rect, Canvas canvas, Paint paint) {
        canvas.drawOval(rect, paint);
    }

    @Override
    public void onDrawOutline(Canvas canvas, float scale) {
        // The touch radius is kept in rect units; for example, an initial 40 at scale 2 gives 20,
        // so the hit area stays the same size on screen.
        mTouchAreaRadius = mInitialTouchAreaRadius / scale;

        // Drawing at 1/scale with coordinates multiplied by scale keeps the outline stroke and
        // handle bitmaps at their own pixel size whatever the zoom.
        canvas.scale(1 / scale, 1 / scale);

        mMappedRect.set(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale);
        canvas.drawOval(mMappedRect, mOutlinePaint);

        // Half the bitmap size centres each handle on the edge midpoints that
        // checkOneDimensionResize tests.
        int offsetX = mResizeHandleBitmap.getWidth() / 2;
        int offsetY = mResizeHandleBitmap.getHeight() / 2;
        float x = (mMappedRect.left + mMappedRect.right) / 2;
        float y = (mMappedRect.top + mMappedRect.bottom) / 2;

        canvas.drawBitmap(mResizeHandleBitmap, x - offsetX, mMappedRect.top - offsetY, mOutlinePaint);
        canvas.drawBitmap(mResizeHandleBitmap, mMappedRect.left - offsetX, y - offsetY, mOutlinePaint);
        canvas.drawBitmap(mResizeHandleBitmap, mMappedRect.right - offsetX, y - offsetY, mOutlinePaint);
        canvas.drawBitmap(mResizeHandleBitmap, x - offsetX, mMappedRect.bottom - offsetY, mOutlinePaint);
    }

    @Override
    public Path getCropPath() {
        Path path = new Path();
        // Uses the same mRect that the outline is drawn from, so the crop matches what the user
        // sees.
        path.addOval(mRect, Path.Direction.CW);
        return path;
    }

    private boolean isInEllipse(RectF ellipseRect, int x, int y) {
        float dx = (x - (ellipseRect.left + ellipseRect.right) / 2);
        float dy = (y - (ellipseRect.top + ellipseRect.bottom) / 2);
        float a = ellipseRect.width() / 2;
        float b = ellipseRect.height() / 2;
        // Ellipse test (dx/a)² + (dy/b)² <= 1; for example, rect (0,0,200,100) and point (150,50)
        // give 0.25, so the point is inside. A zero width or height returns false before any
        // division by zero.
        return (a != 0) && (b != 0) && (((dx * dx) / (a * a)) + ((dy * dy) / (b * b)) <= 1);
    }

    // Masks: 1 left, 2 top, 4 right, 8 bottom
    private int checkTwoDimensionalResize(int x, int y) {
        // The resize band lies between the ellipse grown by the touch radius and the ellipse
        // shrunk by it.
        RectF outerRect = new RectF(mRect);
        outerRect.inset(-mTouchAreaRadius, -mTouchAreaRadius);
        boolean isInOuterRect = isInEllipse(outerRect, x, y);

        boolean isNotInInnerRect = false;
        if (isInOuterRect) {
            RectF innerRect = new RectF(mRect);
            innerRect.inset(mTouchAreaRadius, mTouchAreaRadius);
            isNotInInnerRect = !isInEllipse(innerRect, x, y);
        }

        if (!isNotInInnerRect) {
            return 0;
        } else {
            int xMask = 0;
            // The mask comes from the quadrant relative to the centre; for example, a touch above
            // and to the left gives 1 | 2 = 3.
            if (x < outerRect.centerX()) {
                xMask = 1;
            } else {
                xMask = 4;
            }

            int yMask = 0;
            if (y < outerRect.centerY()) {
                yMask = 2;
            } else {
                yMask = 8;
            }

            return xMask | yMask;
        }
    }

    private int checkOneDimensionResize(int x, int y) {
        // Each handle is a square of half-side mTouchAreaRadius around an edge midpoint, checked
        // left, right, top, bottom, so on a small ellipse overlapping squares favour the earlier
        // side.
        if (Math.abs(x - mRect.left) < mTouchAreaRadius && Math.abs(y - mRect.centerY()) < mTouchAreaRadius) {
            return 1;
        }

        if (Math.abs(x - mRect.right) < mTouchAreaRadius && Math.abs(y - mRect.centerY()) < mTouchAreaRadius) {
            return 4;
        }

        if (Math.abs(x - mRect.centerX()) < mTouchAreaRadius && Math.abs(y - mRect.top) < mTouchAreaRadius) {
            return 2;
        }

        if (Math.abs(x - mRect.centerX()) < mTouchAreaRadius && Math.abs(y - mRect.bottom) < mTouchAreaRadius) {
            return 8;
        }

        return 0;
    }
}
