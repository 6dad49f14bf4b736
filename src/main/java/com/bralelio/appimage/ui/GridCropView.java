/*
 * Draws the overlay for a crop rectangle or circle: a rule-of-thirds grid, a border and corner
 * handles, all sized to the view's own bounds. The public setters only change flags, and all but
 * setCircular also request a redraw. onDraw reads the flags and passes one shared Paint to
 * drawGrid, drawBorder and drawHandles in that order. drawGrid and drawBorder set the Paint's
 * stroke width and color themselves, while drawHandles gets only its color from onDraw.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bralelio.appimage.R;

public class GridCropView extends View {
    /**
     * Handles start visible, while the grid and border stay hidden until
     * showCropBorderAndGrid(true) is called.
     */
    private boolean mShowHandles = true;

    private boolean mShowGrid;
    private boolean mShowBorder;
    private boolean mIsCircular;

    private Paint mPaint;
    private boolean mIsResizing;

    private int mDefaultColor;
    private int mHighLightColor;
    private int mHandlesColor;
    private int mBorderWidth;
    private int mGridWidth;
    private float mHandleSize;

    public GridCropView(Context context) {
        super(context);
        init();
    }

    public GridCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Prefetch those into fields.
        Resources res = getResources();

        mDefaultColor = res.getColor(R.color.crop_default_color);
        mHandlesColor = res.getColor(R.color.crop_handles_color);
        mHighLightColor = res.getColor(R.color.crop_highlight_color);

        mBorderWidth = res.getDimensionPixelSize(R.dimen.crop_background_border_width);
        mGridWidth = res.getDimensionPixelSize(R.dimen.crop_background_grid_width);
        mHandleSize = res.getDimensionPixelSize(R.dimen.crop_background_handles_size);

        // One stroke-only Paint is reused by every draw helper, so circles come out as outlines
        // and are never filled.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();

        // The grid and border are drawn into one layer that is composited at alpha 220 of 255
        // while resizing and 150 otherwise. Because of this, lines that overlap do not add up
        // their opacity.
        int alpha = mIsResizing ? 220 : 150;
        canvas.saveLayerAlpha(null, alpha, Canvas.ALL_SAVE_FLAG);
        {
            if (mShowGrid) {
                drawGrid(canvas, w, h);
            }

            if (mShowBorder) {
                drawBorder(canvas, w, h);
            }
        }
        canvas.restore();

        // Handles are drawn after restore, outside the translucent layer, so they keep full
        // opacity.
        if (mShowHandles) {
            mPaint.setColor(mHandlesColor);
            drawHandles(canvas, w, h);
        }
    }

    public void setActionMove(boolean isResizing) {
        mIsResizing = isResizing;
        invalidate();
    }

    public void showCropHandles(boolean showHandles) {
        mShowHandles = showHandles;
        invalidate();
    }

    public void showCropBorderAndGrid(boolean showBorder) {
        mShowBorder = showBorder;
        mShowGrid = showBorder;
        invalidate();
    }

    /**
     * Unlike the other setters, this one does not invalidate, so the new shape appears at the next
     * redraw.
     */
    public void setCircular(boolean isCircular) {
        mIsCircular = isCircular;
    }

    private void drawGrid(Canvas canvas, float w, float h) {
        mPaint.setStrokeWidth(mGridWidth);
        mPaint.setColor(mIsResizing ? mHighLightColor : mDefaultColor);

        if (mIsCircular) {
            // The circular grid lines span cx ± w·√2/3. For example, with w = 300, inner ≈ 0.471,
            // so left ≈ 8.6 and right ≈ 291.4.
            float inner = 1.0f / 3.0f * (float) Math.sqrt(2);
            float cx = w * 0.5f;
            float left = cx - w * inner;
            float right = cx + w * inner;

            // Vertical lines.
            float x = w / 3;
            // Here left and right are used as the y range of the vertical lines, which sit at x =
            // w/3 and x = 2w/3.
            canvas.drawLine(x * 2, left, x * 2, right, mPaint);
            canvas.drawLine(x, left, x, right, mPaint);

            // Horizontal lines.
            float y = h / 3;
            canvas.drawLine(left, y * 2, right, y * 2, mPaint);
            canvas.drawLine(left, y, right, y, mPaint);
        } else {
            // Vertical lines.
            float x = w / 3;
            canvas.drawLine(x * 2, 0, x * 2, h, mPaint);
            canvas.drawLine(x, 0, x, h, mPaint);

            // Horizontal lines.
            float y = h / 3;
            canvas.drawLine(0, y * 2, w, y * 2, mPaint);
            canvas.drawLine(0, y, w, y, mPaint);
        }
    }

    private void drawBorder(Canvas canvas, float w, float h) {
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setColor(mDefaultColor);

        if (mIsCircular) {
            float radius = w * 0.5f;
            // The circle has radius w/2 and is centred in the view, so its size follows the width.
            canvas.drawCircle(radius, h * 0.5f, radius, mPaint);
        } else {
            // Bottom line
            canvas.drawLine(0, h, w, h, mPaint);

            // Top line
            canvas.drawLine(0, 0, w, 0, mPaint);

            // Left line
            canvas.drawLine(0, 0, 0, h, mPaint);

            // Right line
            canvas.drawLine(w, 0, w, h, mPaint);
        }
    }

    /**
     * Two segments of mHandleSize meet at each of the four corners to form an L. The stroke width
     * is not set here, so it is whatever drawGrid or drawBorder last left on the Paint, or the
     * Paint's default if neither has run.
     */
    private void drawHandles(Canvas canvas, float w, float h) {
        canvas.drawLine(0, 0, 0, mHandleSize, mPaint);
        canvas.drawLine(0, 0, mHandleSize, 0, mPaint);
        canvas.drawLine(w, 0, w, mHandleSize, mPaint);
        canvas.drawLine(w - mHandleSize, 0, w, 0, mPaint);

        canvas.drawLine(w, h - mHandleSize, w, h, mPaint);
        canvas.drawLine(0, h - mHandleSize, 0, h, mPaint);
        canvas.drawLine(0, h, mHandleSize, h, mPaint);
        canvas.drawLine(w - mHandleSize, h, w, h, mPaint);
    }
}
