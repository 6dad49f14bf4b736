/*
 * Shows a background bitmap, scaled down to fit the available width, with an animated preview
 * stroke drawn over it. onSizeChanged builds a fixed zigzag of interpolated points and calls
 * refresh, which runs the mRefresh task. That task asks the factory for a new preview stroke and
 * feeds it the points in slices of about 25 ms per animation frame, then finishes the stroke. If
 * refresh was called during a pass, the task runs again 200 ms later. refresh and the task share
 * mStrokePointIndex, mRefreshPending and mRefreshNeeded, so only one pass runs at a time.
 * setStroke only stores the factory, so nothing is drawn until refresh runs with a factory and a
 * nonzero size.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.drawing.Interpolator;
import com.bralelio.appimage.drawing.QuadInterpolator;
import com.bralelio.appimage.drawing.Stroke;
import com.bralelio.appimage.drawing.StrokePoint;
import com.bralelio.appimage.drawing.StrokePointList;

public class StrokePreviewView extends View {

    /**
     * Fraction of the width left empty on each side, so the anchor points run from 0.1w to 0.9w.
     */
    private static final float STROKE_REL_MARGIN = 0.1f;
    /**
     * Relative height of each anchor point, one per step across the view, giving a zigzag of four
     * anchors.
     */
    private static final float[] STROKE_REL_Y_POS = {0.68f, 0.4f, 0.61f, 0.34f};

    /**
     * Interpolated points the task replays into the stroke; cleared and rebuilt on every size
     * change.
     */
    private final StrokePointList mStrokePoints = new StrokePointList(128);

    // The stroke factory if we have one. If this is null we can't draw anything.
    private Stroke.Factory mStrokeFactory;

    /**
     * Set in onMeasure: 1 when the bitmap fits, otherwise the measured width divided by the bitmap
     * width.
     */
    private float mBackgroundScale;

    // The stroke we're previewing.
    private Stroke mStroke;

    // Index of the next point to add to the stroke.
    private int mStrokePointIndex;

    /**
     * True while a 200 ms rerun is queued; refresh ignores calls until the task clears it.
     */
    private boolean mRefreshPending;
    /**
     * Set when refresh is called in the middle of a pass, so the task queues one more pass once
     * the current one completes.
     */
    private boolean mRefreshNeeded;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            if (mStrokeFactory == null) return;
            if (getWidth() == 0 || getHeight() == 0) return;

            final int index = mStrokePointIndex;
            // Index 0 means a new pass, so the factory builds a new stroke sized to the current
            // view.
            if (index == 0) {
                mStroke = mStrokeFactory.getPreview(getWidth(), getHeight());
            }

            final long start = System.currentTimeMillis();
            int i;
            for (i = index; i < mStrokePoints.size(); i++) {
                // Budget of 25 ms per frame; the index is saved so the next frame resumes at the
                // first point not yet added.
                if (System.currentTimeMillis() > start + 25) {
                    // Take too long; pause and resume the task
                    mStrokePointIndex = i;
                    break;
                }
                mStroke.add(mStrokePoints.get(i));
            }

            // If we filled in the stroke then we should wait now; we have a pending reset, or we
            // don't need to post again.
            if (i < mStrokePoints.size() || mRefreshNeeded) {
                if (i == mStrokePoints.size()) {
                    postOnAnimationDelayed(mRefresh, 200);
                    mRefreshPending = true;
                    mRefreshNeeded = false;
                } else {
                    postOnAnimation(mRefresh);
                }
            } else {
                mRefreshPending = false;
            }

            // Resetting the index to 0 makes the next run start a new stroke instead of extending
            // this one.
            if (i == mStrokePoints.size()) {
                mStroke.finish();
                mStrokePointIndex = 0;
            }

            invalidate();
        }
    };

    // Background image.
    private Bitmap mBackground;

    public StrokePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.stroke_preview_bg);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBackground != null) {
            // Draw the preview background.
            if (mBackgroundScale == 1.0f) {
                canvas.drawBitmap(mBackground,0.0f, 0.0f, null);
            } else {
                // Save and restore keep the background scale from applying to the stroke drawn
                // afterwards.
                canvas.save();
                canvas.scale(mBackgroundScale, mBackgroundScale);
                canvas.drawBitmap(mBackground,0.0f, 0.0f, null);
                canvas.restore();
            }
        }

        // Draw the stroke if we have one.
        if (mStroke != null) {
            mStroke.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scale the background if necessary.
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        final int size = MeasureSpec.getSize(widthMeasureSpec);;
        final int width = mBackground.getWidth();
        int height = mBackground.getHeight();

        int measuredWidth = width;
        // Example: an 800x400 bitmap with AT_MOST 600 gives a scale of 0.75 and a measured size of
        // 600x300; UNSPECIFIED, or a size of at least 800, keeps 800x400.
        if ((mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) && size < width) {
            mBackgroundScale = (float)size / width;
            height = Math.round(height * mBackgroundScale);
            measuredWidth = size;
        } else {
            mBackgroundScale = 1.0f;
        }
        setMeasuredDimension(measuredWidth, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mStrokePoints.clear();

        // Set up the preview points
        final Interpolator interpolator = new QuadInterpolator(10.0f);
        final StrokePoint point = new StrokePoint();
        for (int i = 0; i < STROKE_REL_Y_POS.length; i++) {
            // Start with the x-axis margin.
            float x = w * STROKE_REL_MARGIN;
            // Go across the view.
            x += w * (1.0f - 2.0f * STROKE_REL_MARGIN)
                    * ((float)i / Math.max(1, STROKE_REL_Y_POS.length - 1));
            point.reset(x, h * STROKE_REL_Y_POS[i]);
            interpolator.process(point, mStrokePoints);
        }
        interpolator.process(point, mStrokePoints);
        // A new point set makes the next run start a new stroke from the first point.
        mStrokePointIndex = 0;
        refresh();
    }

    public void setStroke(Stroke.Factory factory) {
        mStrokeFactory = factory;
    }

    /**
     * Does nothing while a delayed rerun is queued. At index 0 it runs the pass synchronously; in
     * the middle of a pass it only flags another pass.
     */
    public void refresh() {
        if (!mRefreshPending) {
            if (mStrokePointIndex == 0) {
                mRefresh.run();
            } else {
                mRefreshNeeded = true;
            }
        }
    }
}
