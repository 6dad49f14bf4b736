/*
 * Keeps a rectangular crop selection, mRect, in the coordinates that mMatrix maps the croppable
 * area into, and moves or resizes it from touch events within 0 to mMaxWidth and 0 to mMaxHeight.
 * getMode() tests a touch against bands around the edges and records the hit edges in
 * mResizePointMask. resize() then shifts only those edges and move() shifts the whole rect, both
 * by the distance from mLastX and mLastY. onDrawOutline() sets the minimum edge length and the
 * touch band radius from the current scale, so both stay 0 until the first outline draw.
 */
package com.bralelio.appimage.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class RectangleCropShape extends TouchableShape
{
    /**
     * Measured in on-screen pixels; onDrawOutline divides it by the scale into mMinCropEdgesLimit,
     * the smallest width or height that resize() allows.
     */
    private static final int MIN_LIMIT = 50;
    private static final int INITIAL_SELECTED_INSET = 20;

    /**
     * Edge flags are OR-ed into mResizePointMask; a corner grab sets two of them, e.g. LEFT | TOP
     * = 3.
     */
    protected static final int RESIZE_POINT_MASK_NONE = 0x0;
    protected static final int RESIZE_POINT_MASK_LEFT = 0x1;
    protected static final int RESIZE_POINT_MASK_TOP = 0x1 << 1;
    protected static final int RESIZE_POINT_MASK_RIGHT = 0x1 << 2;
    protected static final int RESIZE_POINT_MASK_BOTTOM = 0x1 << 3;

    protected final RectF mRect = new RectF();
    private final RectF mTouchArea = new RectF();
    protected float mTouchAreaRadius;
    protected final int mInitialTouchAreaRadius;

    private final Paint mCropAreaOverlayPaint = new Paint();

    private float mMinCropEdgesLimit;
    protected int mResizePointMask;
    protected final Bitmap mResizeHandleBitmap;


    public RectangleCropShape(Rect maxCroppableArea, Matrix matrix, int touchAreaRadius,
            int maxWidth, int maxHeight, ViewState viewState, Bitmap resizeHandle)
    {
        super(maxCroppableArea, matrix, maxWidth, maxHeight);
        mInitialTouchAreaRadius = touchAreaRadius;
        mResizeHandleBitmap = resizeHandle;

        RectF selectedEdges = new RectF(maxCroppableArea);
        mMatrix.mapRect(selectedEdges);
        // intersect leaves the rect unchanged when there is no overlap, so a viewport or bound
        // lying outside the area has no effect.
        if (viewState != null)
            selectedEdges.intersect(viewState.getViewport());
        selectedEdges.intersect(0f, 0f, mMaxWidth, mMaxHeight);
        selectedEdges.inset(INITIAL_SELECTED_INSET, INITIAL_SELECTED_INSET);
        // keep at least a MIN_LIMIT sized square around the center
        float x = selectedEdges.centerX();
        float y = selectedEdges.centerY();
        selectedEdges.union(x - MIN_LIMIT / 2f, y - MIN_LIMIT / 2f, x + MIN_LIMIT / 2f, y + MIN_LIMIT / 2f);
        mRect.set(selectedEdges);

        // DST_OUT removes the destination wherever this paint draws; onDrawNonSelectedArea uses it
        // to cut the selection out of the tint layer.
        mCropAreaOverlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }


    @Override
    public void createPath(MotionEvent event)
    {
    }


    @Override
    public void resize(MotionEvent event)
    {
        float cropMoveX = event.getX() - mLastX;
        float cropMoveY = event.getY() - mLastY;

        float e1 = 0f, e2 = 0f, e3 = 0f, e4 = 0f;

        if (RESIZE_POINT_MASK_LEFT == (mResizePointMask & RESIZE_POINT_MASK_LEFT))
        {
            // The left edge stays between 0 and right minus the minimum. Example: left 100, right
            // 300, minimum 50 and a drag of +180 would reach 280, past the 250 limit, so the edge
            // moves 150 to 250.
            e1 = offset(mRect.left, mRect.right - mMinCropEdgesLimit, 0f, cropMoveX);
        }

        if (RESIZE_POINT_MASK_TOP == (mResizePointMask & RESIZE_POINT_MASK_TOP))
        {
            e2 = offset(mRect.top, mRect.bottom - mMinCropEdgesLimit, 0f, cropMoveY);
        }

        if (RESIZE_POINT_MASK_RIGHT == (mResizePointMask & RESIZE_POINT_MASK_RIGHT))
        {
            e3 = offset(mRect.right, mMaxWidth, mRect.left + mMinCropEdgesLimit, cropMoveX);
        }

        if (RESIZE_POINT_MASK_BOTTOM == (mResizePointMask & RESIZE_POINT_MASK_BOTTOM))
        {
            e4 = offset(mRect.bottom, mMaxHeight, mRect.top + mMinCropEdgesLimit, cropMoveY);
        }

        mRect.set(mRect.left + e1, mRect.top + e2, mRect.right + e3, mRect.bottom + e4);
    }


    @Override
    public int getMode(MotionEvent event)
    {
        int eventX = (int)event.getX();
        int eventY = (int)event.getY();

        int moveHandler = 0;

        // Each edge band is the edge line grown by mTouchAreaRadius on all sides; with radius 20,
        // a top edge at y 100 running from x 50 to 250 gives the band (30, 80, 270, 120).
        final RectF rect = mRect;
        // top edge
        mTouchArea.set(rect.left, rect.top, rect.right, rect.top);
        mTouchArea.inset(-mTouchAreaRadius, -mTouchAreaRadius);
        // Bottom is tested only when top misses, so on a rect shorter than the band height the top
        // edge wins; left and right work the same way.
        if (mTouchArea.contains(eventX, eventY))
        {
            moveHandler = 2;
        }
        else
        {
            // bottom edge
            mTouchArea.set(rect.left, rect.bottom, rect.right, rect.bottom);
            mTouchArea.inset(-mTouchAreaRadius, -mTouchAreaRadius);
            if (mTouchArea.contains(eventX, eventY))
            {
                moveHandler |= 8;
            }
        }

        // left edge
        mTouchArea.set(rect.left, rect.top, rect.left, rect.bottom);
        mTouchArea.inset(-mTouchAreaRadius, -mTouchAreaRadius);
        if (mTouchArea.contains(eventX, eventY))
        {
            moveHandler |= 1;
        }
        else
        {
            // right edge
            mTouchArea.set(rect.right, rect.top, rect.right, rect.bottom);
            mTouchArea.inset(-mTouchAreaRadius, -mTouchAreaRadius);
            if (mTouchArea.contains(eventX, eventY))
            {
                moveHandler |= 4;
            }
        }

        mResizePointMask = moveHandler;

        if (moveHandler == 0)
        {
            // With no edge hit the result is 1 inside the rect and 0 outside; any edge hit gives
            // 2.
            return rect.contains(eventX, eventY) ? 1 : 0;
        }
        else
        {
            return 2;
        }
    }


    @Override
    public void onDrawNonSelectedArea(Canvas canvas)
    {
        if (!mInverted)
        {
            // draw tinted mask for non selected area
            canvas.saveLayer(null, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            // The tint goes into the layer just opened, so the erase below clears only the tint;
            // save and concat draw the croppable area through mMatrix.
            canvas.save();
            canvas.concat(mMatrix);
            canvas.drawRect(mCroppableArea, mNonSelectedAreaPaint);

            // draw transparent crop area (erase)
            canvas.restore();
            // The matrix is already restored here because mRect was mapped by the constructor; the
            // following restore composites the tint with its hole onto the canvas.
            onDrawSelectedArea(mRect, canvas, mCropAreaOverlayPaint);
            canvas.restore();
        }
        else
        {
            // inverted: tint the selected area itself
            onDrawSelectedArea(mRect, canvas, mNonSelectedAreaPaint);
        }
    }


    protected void onDrawSelectedArea(RectF rect, Canvas canvas, Paint paint)
    {
        // Both the cut-out and the inverted tint draw through this method, so a different shape
        // here changes both.
        canvas.drawRect(rect, paint);
    }

    @Override
    public void onDrawOutline(Canvas canvas, float scale)
    {
        // Example: at scale 2 the minimum edge becomes 25 and the touch band half its initial
        // radius, keeping both constant on screen.
        mMinCropEdgesLimit = MIN_LIMIT / scale;
        mTouchAreaRadius = mInitialTouchAreaRadius / scale;
        // Scaling the canvas down and the coordinates up keeps the rect in place, while the stroke
        // and the handle bitmaps draw at unscaled pixel size, each handle centered on its corner.
        canvas.scale(1f / scale, 1f / scale);
        canvas.drawRect(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale, mOutlinePaint);

        // draw resize handlers
        Bitmap handler = mResizeHandleBitmap;
        int offsetX = handler.getWidth() / 2;
        int offsetY = handler.getHeight() / 2;
        canvas.drawBitmap(handler, mRect.left * scale - offsetX, mRect.top * scale - offsetY, mOutlinePaint);
        canvas.drawBitmap(handler, mRect.right * scale - offsetX, mRect.top * scale - offsetY, mOutlinePaint);
        canvas.drawBitmap(handler, mRect.right * scale - offsetX, mRect.bottom * scale - offsetY, mOutlinePaint);
        canvas.drawBitmap(handler, mRect.left * scale - offsetX, mRect.bottom * scale - offsetY, mOutlinePaint);
    }


    @Override
    protected Path getCropPath()
    {
        Path path = new Path();
        path.addRect(mRect, Path.Direction.CW);
        return path;
    }


    @Override
    public void move(MotionEvent event)
    {
        float cropMoveX = event.getX() - mLastX;
        float cropMoveY = event.getY() - mLastY;

        // Only the leading edge is clamped: a leftward move stops when left reaches 0, a rightward
        // one when right reaches mMaxWidth. Example: right 980, max 1000, dx +50 becomes 20.
        if (cropMoveX < 0)
        {
            cropMoveX = offset(mRect.left, mMaxWidth, 0, cropMoveX);
        }
        else
        {
            cropMoveX = offset(mRect.right, mMaxWidth, 0, cropMoveX);
        }
        if (cropMoveY < 0)
        {
            cropMoveY = offset(mRect.top, mMaxHeight, 0, cropMoveY);
        }
        else
        {
            cropMoveY = offset(mRect.bottom, mMaxHeight, 0, cropMoveY);
        }

        mRect.offset(cropMoveX, cropMoveY);
    }


    @Override
    public boolean isEmpty()
    {
        return mRect.width() < 1 || mRect.height() < 1;
    }


    /**
     * Returns delta reduced so that current + delta stays within minLimit and maxLimit; a positive
     * delta is clamped only at the top, a zero or negative one only at the bottom.
     */
    private static float offset(float current, float maxLimit, float minLimit, float delta)
    {
        if (delta > 0)
            return ((current + delta) >= maxLimit) ? maxLimit - current : delta;
        else
            return ((current + delta) < minLimit) ? minLimit - current : delta;
    }
}
