/*
 * Follows two pointer ids through a touch stream and reports how far the line from the first to
 * the second pointer turned between consecutive moves. A move after a pointer is newly assigned
 * calls onRotateBegin and only records positions. Later moves store the angle change and call
 * onRotate, where listeners read getDeltaAngle. Lifting a tracked pointer frees its slot for the
 * next pointer to go down.
 */
package com.bralelio.appimage.utils;

import android.view.MotionEvent;

public class RotationGestureDetector {
    /**
     * Pointer ids, -1 meaning unassigned; indices are looked up again on each move because they
     * shift as fingers come and go.
     */
    private int mFirstPointerID = -1;
    private int mSecondPointerID = -1;
    private float mFirstPointerPrevX;
    private float mFirstPointerPrevY;
    private float mSecondPointerPrevX;
    private float mSecondPointerPrevY;
    /**
     * Radians turned since the previous move; positive means clockwise on screen, since y grows
     * downward.
     */
    private double mDeltaAngle;
    private boolean mInProgress;
    private final OnRotationGestureListener mListener;
    /**
     * Set when a slot is filled, so the next move only sets a baseline and there is no jump from
     * stale positions.
     */
    private boolean mFirstTime;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Checked on every event, so isInProgress goes false as soon as fewer than two pointers
        // are down.
        if (event.getPointerCount() < 2) {
            mInProgress = false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Fills the first free slot; while both are taken, further pointers are ignored.
                if (mFirstPointerID == -1) {
                    mFirstPointerID = event.getPointerId(event.getActionIndex());
                    mFirstTime = true;
                } else if (mSecondPointerID == -1) {
                    mSecondPointerID = event.getPointerId(event.getActionIndex());
                    mFirstTime = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mFirstPointerID = -1;
                mSecondPointerID = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mFirstPointerID != -1 && mSecondPointerID != -1) {
                    int firstPointerIndex = event.findPointerIndex(mFirstPointerID);
                    int secondPointerIndex = event.findPointerIndex(mSecondPointerID);
                    // If either tracked pointer is missing from this event, both slots are cleared
                    // and the next two pointers down start a new rotation.
                    if (firstPointerIndex <= -1 || secondPointerIndex <= -1) {
                        mFirstPointerID = -1;
                        mSecondPointerID = -1;
                        break;
                    }
                    final float currFx = event.getX(firstPointerIndex);
                    final float currFy = event.getY(firstPointerIndex);
                    final float currSx = event.getX(secondPointerIndex);
                    final float currSy = event.getY(secondPointerIndex);
                    if (mFirstTime) {
                        mListener.onRotateBegin(this);
                        mFirstTime = false;
                    } else {
                        // Example: the line was horizontal (0 rad) and now points down-right at 45
                        // degrees, giving a delta of about 0.785 rad.
                        final double prevAngle = Math
                                .atan2(mSecondPointerPrevY - mFirstPointerPrevY, mSecondPointerPrevX - mFirstPointerPrevX);
                        final double currAngle = Math.atan2(currSy - currFy, currSx - currFx);
                        mDeltaAngle = currAngle - prevAngle;
                        mInProgress = true;
                        mListener.onRotate(this);
                    }
                    mSecondPointerPrevX = currSx;
                    mSecondPointerPrevY = currSy;
                    mFirstPointerPrevX = currFx;
                    mFirstPointerPrevY = currFy;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifted pointer's slot is cleared; the other keeps tracking and pairs
                // with the next pointer down.
                if (event.getPointerId(event.getActionIndex()) == mFirstPointerID) {
                    mFirstPointerID = -1;
                } else if (event.getPointerId(event.getActionIndex()) == mSecondPointerID) {
                    mSecondPointerID = -1;
                }
                break;
        }
    }

    public double getDeltaAngle() {
        return mDeltaAngle;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void reset() {
        // Clears only the slots; the last delta and in-progress flag keep their values.
        mFirstPointerID = -1;
        mSecondPointerID = -1;
    }

    public interface OnRotationGestureListener {
        void onRotateBegin(RotationGestureDetector detector);

        void onRotate(RotationGestureDetector detector);
    }

}
