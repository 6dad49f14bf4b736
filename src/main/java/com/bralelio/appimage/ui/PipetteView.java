package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

/**
 * A pipette view overlay on top of another view for picking a color from the base view.
 */
public class PipetteView extends View {
    /**
     * mPos is the pipette center in view coordinates. mOffset keeps the grab point's distance from
     * that center during a drag.
     */
    private final PointF mPos = new PointF();
    private final PointF mOffset = new PointF();

    private final Paint mPaint = new Paint();
    private final Paint mErasePaint = new Paint();
    private final RectF mRect = new RectF();
    private final Rect mTargetArea = new Rect();

    public interface PipetteTarget {
        /**
         * @return the color currently active in the target widget, which is the base view
         * of this overlay.
         */
        int getCurrentColor();

        /**
         * @return the area the pipette position is kept within.
         */
        Rect getTargetArea();

        /**
         * Get the color at the given coordinate in the given target.
         */
        int colorAt(float x, float y);
    }

    private final PipetteTarget mTarget;
    private Pipette.PipetteListener mListener;

    // Current color under the pipette.
    private int mTrackingColor;

    // Snapshot of the original color when pipetting.
    private int mPreviousColor;

    private final int BORDER_COLOR;
    private final int CROSS_HAIR_COLOR;
    private final int OUTER_RADIUS;
    private final int INNER_RADIUS;
    private final int CROSS_HAIR_RADIUS;
    private final int CROSS_HAIR_WIDTH;

    public PipetteView(Context context, PipetteTarget target) {
        super(context);
        mTarget = target;
        // The target is queried in the constructor, so it must already be usable here.
        mPreviousColor = mTarget.getCurrentColor();
        mTrackingColor = mPreviousColor;

        Resources res = context.getResources();
        BORDER_COLOR = res.getColor(R.color.color_pipette_border);
        CROSS_HAIR_COLOR = res.getColor(R.color.color_pipette_cross_hair);
        OUTER_RADIUS = res.getDimensionPixelSize(R.dimen.color_pipette_outer_radius);
        INNER_RADIUS = res.getDimensionPixelSize(R.dimen.color_pipette_inner_radius);
        CROSS_HAIR_RADIUS = res.getDimensionPixelSize(R.dimen.color_pipette_cross_hair_radius);
        CROSS_HAIR_WIDTH = res.getDimensionPixelSize(R.dimen.color_pipette_cross_hair_width);

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(CROSS_HAIR_WIDTH);

        mErasePaint.setAntiAlias(true);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    public void reset() {
        // A zero width means the view is not laid out yet. onSizeChanged calls this again once it
        // has a size.
        if (getWidth() == 0) {
            return;
        }

        mPos.x = getWidth() / 2.0f;
        mPos.y = getHeight() / 2.0f;
        mTrackingColor = mTarget.colorAt(mPos.x, mPos.y);
        mPreviousColor = mTarget.getCurrentColor();
        invalidate();

        doEnterAnimation();
    }

    public void setListener(Pipette.PipetteListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float dx = mPos.x - event.getX();
                float dy = mPos.y - event.getY();
                // A touch inside the outer ring keeps its offset, so the pipette does not jump to
                // the finger. A touch outside the ring snaps the center to the finger.
                if (Math.hypot(dx, dy) < OUTER_RADIUS) {
                    mOffset.set(dx, dy);
                } else {
                    mOffset.set(0, 0);
                }
                // Refreshed on each down, so the lower half shows the color from before this drag.
                mPreviousColor = mTarget.getCurrentColor();

                // Take a snapshot of the image bounds.
                mTargetArea.set(mTarget.getTargetArea());

                // The area snapshot above is used for the whole drag. Changes to the target area
                // mid-drag are not seen.
                updatePosition(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                updatePosition(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // With no listener the pick still animates out, but the result goes nowhere.
                doExitAnimation();

                if (mListener != null) {
                    Analytics.sendEvent("color_pipette_result", "color pick");
                    mListener.onColorChangeDone(mTrackingColor);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                if (mListener != null) {
                    Analytics.sendEvent("color_pipette_result", "cancel");
                    mListener.onColorChangeCancelled();
                }
                break;
            }
        }
        // Every event is consumed, so this overlay owns the whole gesture.
        return true;
    }

    private void updatePosition(MotionEvent event) {
        mPos.set(event.getX() + mOffset.x, event.getY() + mOffset.y);

        // Keep within target image bounds.
        mPos.x = Math.max(Math.min(mPos.x, mTargetArea.right - 1), mTargetArea.left);
        // Right and bottom are exclusive, so the clamp is [left, right - 1]. For left 0 and right
        // 100, x stays in 0..99.
        mPos.y = Math.max(Math.min(mPos.y, mTargetArea.bottom - 1), mTargetArea.top);

        int color = mTarget.colorAt(mPos.x, mPos.y);
        // Listeners hear only actual color changes, not every move.
        if (color != mTrackingColor) {
            mTrackingColor = color;
            if (mListener != null) {
                mListener.onColorChanged(mTrackingColor);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Compute the bounding box so we can make mask geometries simpler.
        mRect.setEmpty();
        // Negative inset grows the empty rect to a square of side 2 * (OUTER_RADIUS + 1) around
        // the origin. For a radius of 40 that is -41..41, then shifted to mPos. The extra pixel
        // leaves room for the anti-aliased edge.
        mRect.inset(-(OUTER_RADIUS + 1), -(OUTER_RADIUS + 1));
        mRect.offset(mPos.x, mPos.y);

        // Work in a layer so the erase paint only cuts through the pipette.
        canvas.saveLayer(mRect, mPaint, Canvas.ALL_SAVE_FLAG);
        {
            // Translate canvas to mPos so all geometries are relative to mPos.
            canvas.translate(mPos.x, mPos.y);
            // Draw a solid background color first.
            mPaint.setColor(BORDER_COLOR);
            canvas.drawCircle(0, 0, OUTER_RADIUS, mPaint);

            // Draw bottom/top half circles.
            int avg = (OUTER_RADIUS + INNER_RADIUS) / 2;
            mPaint.setColor(mPreviousColor);
            // mRect is reused as the arc bounds once the layer is open. avg sits midway between
            // the radii: for outer 40 and inner 20 it is 30. That leaves a border ring from 30 to
            // 40, and the colors show from 20 to 30 after the hole is cut.
            mRect.set(-avg, -avg, avg, avg);
            // Angles run clockwise from 3 o'clock, so 0 to 180 is the lower half, which shows the
            // previous color.
            canvas.drawArc(mRect, 0, 180, true, mPaint);

            mPaint.setColor(mTrackingColor);
            // 180 to 360 is the upper half, which shows the color under the pipette.
            canvas.drawArc(mRect, 180, 180, true, mPaint);

            // Draw a hole out of the background.
            canvas.drawCircle(0, 0, INNER_RADIUS, mErasePaint);

            // Draw the center cross-hair guide.
            mPaint.setColor(CROSS_HAIR_COLOR);
            canvas.drawLine(-CROSS_HAIR_RADIUS, 0, CROSS_HAIR_RADIUS, 0, mPaint);
            canvas.drawLine(0, -CROSS_HAIR_RADIUS, 0, CROSS_HAIR_RADIUS, mPaint);
        }
        canvas.restore();
    }

    /**
     * Do a zoom-in fade in animation around the pipette center.
     */
    private void doEnterAnimation() {
        AnimationSet a = new AnimationSet(false);
        // Shrinks from 2x to 1x, pivoting on the pipette center in view pixels.
        a.addAnimation(new ScaleAnimation(2f, 1f, 2f, 1f, mPos.x, mPos.y));
        a.addAnimation(new AlphaAnimation(0f, 1f));
        a.setDuration(200);
        startAnimation(a);
    }

    /**
     * Do a zoom-out fade-out animation around the pipette center.
     */
    private void doExitAnimation() {
        // Shrinks to half size and fades out about the pipette center over 200 ms.
        AnimationSet a = new AnimationSet(true);
        a.addAnimation(new ScaleAnimation(1f, 0.5f, 1f, 0.5f, mPos.x, mPos.y));
        a.addAnimation(new AlphaAnimation(1f, 0f));
        a.setDuration(200);
        startAnimation(a);
    }
}
