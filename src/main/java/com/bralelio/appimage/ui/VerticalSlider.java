/*
 * Maps a touch's y position inside the padding to an integer from 0 to max, stores it and redraws.
 * The listener hears each changed value during a drag, and onStopTracking once the gesture ends.
 * onDraw asks the listener to paint the track rectangle, then draws a full-width thumb line at the
 * value's fraction of the track height.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical slider from 0 (top) to max (bottom). The listener draws the track, inside the
 * padding; the slider draws the thumb line over it.
 */
public class VerticalSlider extends View {

    public interface VerticalSliderListener {
        void onValueChanged(VerticalSlider slider, int value);

        void onStopTracking(VerticalSlider slider);

        void onDrawTrack(VerticalSlider slider, Canvas canvas, Rect track);
    }

    private final Rect mTrack = new Rect();
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VerticalSliderListener mListener;
    private int mMax = 100;
    private int mPosition;

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 3 dp, scaled to pixels by the display density.
        mThumbPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mThumbPaint.setColor(Color.WHITE);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    /**
     * Moves the thumb without notifying the listener.
     */
    public void setPosition(int position) {
        // Clamped to the range 0 to mMax, the same as values set by touch.
        mPosition = Math.max(0, Math.min(mMax, position));
        invalidate();
    }

    public void setListener(VerticalSliderListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTrack.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (mListener != null) {
            mListener.onDrawTrack(this, canvas, mTrack);
        }
        // Example: a track top of 10, height 200, max 100 and position 25 give y = 10 + 50 = 60. A
        // max of 0 pins the line to the top instead of dividing by zero.
        final float y = mTrack.top + (mMax > 0 ? mTrack.height() * mPosition / (float) mMax : 0);
        canvas.drawLine(0, y, getWidth(), y, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag once it starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTo(event.getY());
                if (mListener != null) {
                    mListener.onStopTracking(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTo(float y) {
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // Example: padding top 10, inner height 200, max 100 and y 110 give round(100 * 100 / 200)
        // = 50. A y above the padding gives a negative value, which is clamped to 0.
        final int position = Math.round((y - getPaddingTop()) * mMax / height);
        final int clamped = Math.max(0, Math.min(mMax, position));
        // Only a changed value invalidates and notifies, so small moves within one step stay
        // silent.
        if (clamped != mPosition) {
            mPosition = clamped;
            invalidate();
            if (mListener != null) {
                mListener.onValueChanged(this, mPosition);
            }
        }
    }
}
