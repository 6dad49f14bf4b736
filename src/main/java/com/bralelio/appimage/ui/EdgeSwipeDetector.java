/*
 * Tracks one touch gesture and reports whether it became a fast swipe that started near an edge of
 * the given view. ACTION_DOWN records the start point and time and marks which axis is pending,
 * then MOVE events compare the average speed since the start against a threshold from dimension
 * resources while still within the timeout, and UP or CANCEL resets the result. onTouchEvent
 * returns the current result after each event, and isPending tells whether a swipe can still be
 * detected in this gesture.
 */
package com.bralelio.appimage.ui;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import com.bralelio.appimage.R;

/**
 * Helper object to detect swipe gestures from the edge of the screen.
 */
class EdgeSwipeDetector {
    /**
     * Once more than 200 ms have passed since touch down, no new swipe is detected in that
     * gesture.
     */
    private static final long TIMEOUT_MS = 200L;
    private final float THRESHOLD_PIXELS_PER_SEC;
    private final float EDGE_WIDTH;

    private View mView;
    private boolean mSwipeDetected;
    private boolean mPendingX;
    private boolean mPendingY;
    private float mStartX;
    private float mStartY;
    private long mStartTime;

    EdgeSwipeDetector(View view) {
        mView = view;
        Resources res = mView.getContext().getResources();
        THRESHOLD_PIXELS_PER_SEC = res.getDimension(R.dimen.swipe_detector_speed_threshold);
        EDGE_WIDTH = res.getDimension(R.dimen.swipe_detector_edge_width);
    }

    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                mStartTime = event.getEventTime();
                // Horizontal speed is checked only for a start within EDGE_WIDTH of the left or
                // right side, and vertical speed only for a start near the top or bottom.
                mPendingX = mStartX < EDGE_WIDTH || mStartX > mView.getWidth() - EDGE_WIDTH;
                mPendingY = mStartY < EDGE_WIDTH || mStartY > mView.getHeight() - EDGE_WIDTH;
                mSwipeDetected = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Clamped to at least 1 ms so that a move with the same timestamp as the down
                // event cannot divide by zero.
                final long time = Math.max(1, event.getEventTime() - mStartTime);

                if (mPendingX) {
                    // The velocity has to be high enough that a short move near the edge
                    // does not count as a swipe.
                    float vel = 1000f * Math.abs(event.getX() - mStartX) / time;
                    if (vel > THRESHOLD_PIXELS_PER_SEC) {
                        mSwipeDetected = true;
                    }
                }

                if (mPendingY) {
                    float vel = 1000f * Math.abs(event.getY() - mStartY) / time;
                    if (vel > THRESHOLD_PIXELS_PER_SEC) {
                        mSwipeDetected = true;
                    }
                }

                // Stop waiting for an edge swipe once the timeout has passed.
                if (time > TIMEOUT_MS) {
                    mPendingX = false;
                    mPendingY = false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSwipeDetected = false;
                break;
        }
        return mSwipeDetected;
    }

    boolean isPending() {
        return mPendingX || mPendingY;
    }
}
