/*
 * Keeps one matrix that maps the canvas into view coordinates and updates it from touch, touchpad
 * and mouse-wheel events passed to onTouchEvent. A two-finger touch drives zoom, rotation and pan
 * together through handleEvent. A touchpad drag pans, or zooms when Ctrl is held, and each wheel
 * notch zooms around the cursor. After each touch or wheel step, constrainTransformToLimits undoes
 * the step if it moved the view centre further off the canvas. The listener is told when a gesture
 * begins, after each update and when it ends, and the snap helpers compute a tidied matrix for the
 * caller to apply.
 */
package com.bralelio.appimage.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class PanZoomGestureDetector {

    /**
     * Upper bound for mZoomFactor, enforced by performZoom.
     */
    private static final float MAX_ZOOM = 24;
    /**
     * Relative lower bound: multiplied by the smaller view/canvas ratio to give mAdjustedMinZoom,
     * so the limit follows the fit scale.
     */
    private static final float MIN_ZOOM = 0.35f;
    /**
     * Per-notch wheel factor: one notch up multiplies zoom by 1.1, one notch down divides it by
     * 1.1.
     */
    private static final float ZOOM_SCALE_UP = 1.1f;
    /**
     * Milliseconds allowed between the first and second finger; a longer gap is reported to
     * onPanZoomBegin as a gesture already under way.
     */
    private static final int SECOND_FINGER_MAX_DELAY = 200;
    /**
     * Degrees from a multiple of 90 within which rotation snaps, and the largest tilt that still
     * allows snapping to the view.
     */
    private static final float SNAP_ANGLE = 5f;
    /**
     * Maps canvas coordinates to view coordinates; getMatrix hands out this instance itself, so
     * callers see later changes.
     */
    private final Matrix mPanZoomMatrix = new Matrix();
    /**
     * Snapshot taken before each step so constrainTransformToLimits can roll the whole step back.
     */
    private final Matrix mPrevPanZoomMatrix = new Matrix();
    private final Matrix mInvPanZoomMatrix = new Matrix();
    /**
     * Average pointer position in view coordinates; its change from mPrevMidPoint is the pan delta
     * and it is the pinch and rotation pivot.
     */
    private final PointF mMidPoint = new PointF();
    private final PointF mPrevMidPoint = new PointF();
    /**
     * Cursor position when Ctrl went down on a touchpad, kept as a fixed zoom pivot while Ctrl
     * stays held.
     */
    private final PointF mCtrlPressPoint = new PointF();
    private final RectF mViewRect = new RectF();
    private final RectF mCanvasRect = new RectF();
    /**
     * Scratch rect shared by fillsView, fitsWithinView and shouldSnapToView.
     */
    private final RectF mZoomedCanvasRect = new RectF();
    /**
     * Finger separation below which pinch zoom is skipped.
     */
    private final float mMinPinchDistance;
    private final float mAdjustedMinZoom;
    private final int mViewWidth;
    private final int mViewHeight;
    private OnPanZoomGestureListener mListener;
    /**
     * Current uniform scale; kept equal to the matrix scale so clamping in performZoom works on
     * absolute zoom.
     */
    private float mZoomFactor = 1f;
    /**
     * Stays 0 until set, and since the edge differences are never negative, shouldSnapToView
     * returns false until then.
     */
    private float mSnapDistance;
    /**
     * True when view and canvas aspect ratios agree within 0.001, so one uniform scale can make
     * the canvas cover the view exactly.
     */
    private boolean mCanMatchView;
    private boolean mInProgress;
    private int mPreviousPointerCount;
    /**
     * Radians; the angle of the two-finger line from the previous rotation step.
     */
    private float mPrevAngle = 0f;
    private final float[] mCenterCoords = new float[2];
    private float[] mMatrixValues;
    private long mPrevZoomTime;
    private float mPrevPinchDistance;
    private boolean mCtrlWasPressed;
    /**
     * Exponentially smoothed relative pinch speed, handed to onPanZoomEnd when the fingers lift.
     */
    private float mZoomVelocity;
    private boolean mRotationEnabled = true;

    /**
     * When the sizes differ, the start matrix centres and fits the whole canvas. Example: canvas
     * 2000x1000 in a 1000x1000 view gives scales 0.5 and 1, so fit is 0.5. Translating by (-500,
     * 0) and then scaling by 0.5 about (500, 500) places the canvas at x 0..1000, y 250..750.
     * mZoomFactor becomes 0.5 and mAdjustedMinZoom 0.175.
     */
    public PanZoomGestureDetector(OnPanZoomGestureListener listener, int canvasWidth, int canvasHeight,
            int viewWidth, int viewHeight, float minPinchDis) {
        mListener = listener;
        mCanvasRect.set(0, 0, canvasWidth, canvasHeight);
        mMinPinchDistance = minPinchDis;
        mMatrixValues = new float[9];
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mViewRect.set(0, 0, mViewWidth, mViewHeight);
        float scaleX = (float) mViewWidth / canvasWidth;
        float scaleY = (float) mViewHeight / canvasHeight;
        mAdjustedMinZoom = MIN_ZOOM * Math.min(scaleX, scaleY);
        mCanMatchView = Math.abs(scaleX - scaleY) < 0.001f;
        if (canvasWidth != mViewWidth || canvasHeight != mViewHeight) {
            float fitScale = Math.min(scaleX, scaleY);
            mPanZoomMatrix.setTranslate((mViewWidth - canvasWidth) / 2f, (mViewHeight - canvasHeight) / 2f);
            mPanZoomMatrix.postScale(fitScale, fitScale, mViewWidth / 2f, mViewHeight / 2f);
            mZoomFactor = fitScale;
        }
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        mRotationEnabled = rotationEnabled;
    }

    public boolean inProgress() {
        return mInProgress;
    }

    public Matrix getMatrix() {
        return mPanZoomMatrix;
    }

    public void setMatrix(float[] panZoomValues) {
        // Length of the first column equals the uniform scale whatever the rotation, so zoom is
        // recovered even from a rotated matrix.
        mZoomFactor = (float) Math.hypot(panZoomValues[Matrix.MSCALE_X], panZoomValues[Matrix.MSKEW_Y]);
        mPanZoomMatrix.setValues(panZoomValues);
    }

    public float getZoomFactor() {
        return mZoomFactor;
    }

    public float getRotation() {
        mPanZoomMatrix.getValues(mMatrixValues);
        // Uniform scale cancels inside atan2, so zoom has no effect on the reported angle.
        return (float) Math.toDegrees(Math.atan2(mMatrixValues[Matrix.MSKEW_X], mMatrixValues[Matrix.MSCALE_X]));
    }

    public boolean fillsView() {
        // Maps the view rect back into canvas space; true when every visible point lies on the
        // canvas.
        mPanZoomMatrix.invert(mInvPanZoomMatrix);
        mInvPanZoomMatrix.mapRect(mZoomedCanvasRect, mViewRect);
        return mCanvasRect.contains(mZoomedCanvasRect);
    }

    public boolean fitsWithinView() {
        mPanZoomMatrix.mapRect(mZoomedCanvasRect, mCanvasRect);
        return mViewRect.contains(mZoomedCanvasRect);
    }

    public void setSnapDistance(float snapDistance) {
        mSnapDistance = snapDistance;
    }

    public void getSnappedAngleMatrix(Matrix matrix) {
        // Example: a reading of 87 gives steps 1 and snap -3, which is within 5, so the copy is
        // turned to read exactly 90 about the last mid point. A reading of 80 gives snap -10,
        // which is too far, so the copy keeps the live matrix's angle.
        matrix.set(mPanZoomMatrix);
        float angle = getRotation();
        int steps = Math.round(angle / 90);
        float snap = angle - steps * 90;
        if (Math.abs(snap) <= SNAP_ANGLE) {
            matrix.postRotate(snap, mMidPoint.x, mMidPoint.y);
        }
    }

    /**
     * Near a view match, the result is a plain scale of view width / canvas width with no
     * translation or rotation. Otherwise only the angle snap is applied.
     */
    public void getSnapMatrix(Matrix snapMatrix) {
        if (shouldSnapToView()) {
            // Exact view fit: with matching aspect ratios this one scale maps the canvas onto the
            // view, with no translation.
            float scale = mViewRect.width() / mCanvasRect.width();
            snapMatrix.setScale(scale, scale);
        } else {
            getSnappedAngleMatrix(snapMatrix);
        }
    }

    public boolean shouldSnapToView() {
        if (!(mCanMatchView && Math.abs(getRotation()) < SNAP_ANGLE)) {
            return false;
        }
        // The average gap of the left/right edges and of the top/bottom edges must each be under
        // mSnapDistance. Example: edges off by 4 and 6 give diffX 5, which snaps only if
        // mSnapDistance exceeds 5.
        mPanZoomMatrix.mapRect(mZoomedCanvasRect, mCanvasRect);
        float diffX = (Math.abs(mZoomedCanvasRect.left - mViewRect.left) + Math
                .abs(mZoomedCanvasRect.right - mViewRect.right)) / 2;
        float diffY = (Math.abs(mZoomedCanvasRect.top - mViewRect.top) + Math
                .abs(mZoomedCanvasRect.bottom - mViewRect.bottom)) / 2;
        return diffX < mSnapDistance && diffY < mSnapDistance;
    }

    private static void calculateMidPoint(MotionEvent event, PointF outMidPoint) {
        int pointerCount = event.getPointerCount();
        float sumX = 0f;
        float sumY = 0f;
        // Averages every pointer; for a wheel event the only pointer is the cursor.
        for (int i = 0; i < pointerCount; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        outMidPoint.set(sumX / pointerCount, sumY / pointerCount);
    }

    private static float calculatePinchDistance(MotionEvent event) {
        if (event.getPointerCount() <= 1) {
            return 0f;
        }
        // Uses only the first two pointers, so extra fingers don't change the pinch.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void performPan(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            return;
        }
        final int pointCount = event.getPointerCount();
        // Adding or lifting a finger jumps the centroid, so the baseline is reset to the new mid
        // point to stop the image leaping.
        if (mInProgress && pointCount != mPreviousPointerCount) {
            mPrevMidPoint.set(mMidPoint);
            mPreviousPointerCount = pointCount;
        }

        float xTrans = mMidPoint.x - mPrevMidPoint.x;
        float yTrans = mMidPoint.y - mPrevMidPoint.y;
        mPanZoomMatrix.postTranslate(xTrans, yTrans);
    }

    private void performZoom(MotionEvent event) {
        final float canvasX;
        final float canvasY;
        float scaleFactorIncrement = 1f;
        // Each branch computes a target absolute zoom and a pivot, and the shared clamp below
        // turns the target into a ratio for postScale.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            canvasX = event.getX();
            canvasY = event.getY();
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) {
                scaleFactorIncrement = ZOOM_SCALE_UP;
            } else {
                scaleFactorIncrement = 1f / ZOOM_SCALE_UP;
            }
            scaleFactorIncrement *= mZoomFactor;
        } else if (isFromTouchpad(event)) {
            canvasX = mCtrlPressPoint.x;
            canvasY = mCtrlPressPoint.y;
            // Touchpad: vertical motion sets the rate, 0.1% per pixel; moving 50 px down gives
            // 1.05 times the current zoom.
            float delta = mMidPoint.y - mPrevMidPoint.y;
            if (delta > 0) {
                scaleFactorIncrement = 1f + Math.abs(0.001f * delta);
            } else {
                scaleFactorIncrement = 1f - Math.abs(0.001f * delta);
            }
            scaleFactorIncrement *= mZoomFactor;
        } else {
            final float pinchDistance = calculatePinchDistance(event);
            if (pinchDistance < mMinPinchDistance) {
                // The small distance is stored so the next accepted step measures its ratio from
                // it.
                mPrevPinchDistance = pinchDistance;
                return;
            }
            canvasX = mMidPoint.x;
            canvasY = mMidPoint.y;
            float zoomValue =
                    mPrevPinchDistance == 0f ? 1f : pinchDistance / mPrevPinchDistance;
            scaleFactorIncrement = zoomValue * mZoomFactor;
            float velocity;
            long deltaTime = event.getEventTime() - mPrevZoomTime;
            // Relative change per second, capped at 20 only from above, then blended 25% new to
            // 75% old. Example: 100 to 110 px in 10 ms gives 10; from a smoothed 0 the result is
            // 2.5.
            if (deltaTime > 1 && mPrevPinchDistance > 0) {
                velocity = (pinchDistance - mPrevPinchDistance) / mPrevPinchDistance;
                velocity = 1000 * velocity / deltaTime;
                float filteredVelocity = Math.min(20f, velocity);
                mZoomVelocity = 0.25f * filteredVelocity + 0.75f * mZoomVelocity;
                mPrevZoomTime = event.getEventTime();
            }
            mPrevPinchDistance = pinchDistance;
        }

        float adjustScaleFactor;
        // Example: zoom 20 with pinch ratio 1.5 aims at 30, which is clamped to 24, so the matrix
        // scales by 1.2 and the matrix and mZoomFactor stay in agreement.
        if (scaleFactorIncrement > MAX_ZOOM) {
            adjustScaleFactor = MAX_ZOOM / mZoomFactor;
            mZoomFactor = MAX_ZOOM;
        } else if (scaleFactorIncrement < mAdjustedMinZoom) {
            adjustScaleFactor = mAdjustedMinZoom / mZoomFactor;
            mZoomFactor = mAdjustedMinZoom;
        } else {
            adjustScaleFactor = scaleFactorIncrement / mZoomFactor;
            mZoomFactor = scaleFactorIncrement;
        }

        mPanZoomMatrix.postScale(adjustScaleFactor, adjustScaleFactor, canvasX, canvasY);
    }

    private void performRotation(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            return;
        }
        if (mRotationEnabled) {
            if (event.getPointerCount() == 2) {
                // Angle of the line between the first two fingers; on ACTION_POINTER_DOWN it only
                // sets the baseline, so the first rotation applies no jump.
                float angle = (float) Math.atan2(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                if (event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
                    float deltaAngle = mPrevAngle - angle;
                    mPanZoomMatrix.postRotate((float) Math.toDegrees(deltaAngle), mMidPoint.x, mMidPoint.y);
                }
                mPrevAngle = angle;
            }
        }
    }

    private void handleEvent(MotionEvent event) {
        // Zoom, then rotation, then pan all happen in one step, and the snapshot lets
        // constrainTransformToLimits undo them together.
        mPrevPanZoomMatrix.set(mPanZoomMatrix);
        performZoom(event);
        performRotation(event);
        performPan(event);
        constrainTransformToLimits();
        mPrevPanZoomMatrix.set(mPanZoomMatrix);
        // Moving the baseline forward makes the next pan delta relative to this event.
        mPrevMidPoint.set(mMidPoint);
    }

    /**
     * When the view centre maps outside the canvas, the step stands only if it did not increase
     * the distance from the canvas edge; otherwise the snapshot is restored and zoom resynced.
     * Moves back toward the canvas are therefore always kept.
     */
    private void constrainTransformToLimits() {
        float centerX = mViewWidth / 2f;
        float centerY = mViewHeight / 2f;
        mCenterCoords[0] = centerX;
        mCenterCoords[1] = centerY;
        mPanZoomMatrix.invert(mInvPanZoomMatrix);
        mInvPanZoomMatrix.mapPoints(mCenterCoords);
        if (!mCanvasRect.contains(mCenterCoords[0], mCenterCoords[1])) {
            float canvasDis = distanceToRect(mCenterCoords[0], mCenterCoords[1], mCanvasRect);
            Matrix tempMatrix = new Matrix();
            mPrevPanZoomMatrix.invert(tempMatrix);
            mCenterCoords[0] = centerX;
            mCenterCoords[1] = centerY;
            tempMatrix.mapPoints(mCenterCoords);
            float tempCanvasDis =
                    distanceToRect(mCenterCoords[0], mCenterCoords[1], mCanvasRect);
            if (tempCanvasDis < canvasDis) {
                mPanZoomMatrix.set(mPrevPanZoomMatrix);
                mPanZoomMatrix.getValues(mMatrixValues);
                mZoomFactor = (float) Math.hypot(mMatrixValues[Matrix.MSCALE_X], mMatrixValues[Matrix.MSKEW_Y]);
            }
        }
    }

    private static float distanceToRect(float x, float y, RectF rectF) {
        // Largest per-axis overshoot: positive outside, at most 0 inside. Example: rect 0..100
        // square, point (130, 50) gives 30.
        return Math.max(Math.max(Math.max(rectF.left - x, x - rectF.right), rectF.top - y), y - rectF.bottom);
    }

    private static boolean isFromTouchpad(MotionEvent event) {
        // Treated as touchpad when the first pointer is a mouse tool with no buttons pressed.
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                && event.getButtonState() == 0; // '0' indicates touchpad
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int evActionMasked = event.getActionMasked();
        switch (evActionMasked) {
            case MotionEvent.ACTION_DOWN:
                calculateMidPoint(event, mPrevMidPoint);
                mPreviousPointerCount = 1;
                // A single finger is not claimed unless a gesture is already running, so
                // one-finger touches can go to other handlers.
                return mInProgress || isFromTouchpad(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                final int pointerCount = event.getPointerCount();
                // Only the second finger starts a gesture; a third finger changes no state here.
                if (pointerCount == 2) {
                    calculateMidPoint(event, mPrevMidPoint);
                    performRotation(event);
                    mPrevZoomTime = event.getEventTime();
                    mPrevPinchDistance = calculatePinchDistance(event);
                    mPreviousPointerCount = 2;
                    if (!mInProgress) {
                        mInProgress = true;
                        long deltaTime = event.getEventTime() - event.getDownTime();
                        mListener.onPanZoomBegin(event.getToolType(0), deltaTime > SECOND_FINGER_MAX_DELAY);
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isFromTouchpad(event)) {
                    // Touchpad path: the first move only starts the gesture and records the
                    // baseline; later moves pan, or zoom while Ctrl is held.
                    boolean ctrlPressed = ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0);
                    // The pivot is taken only when Ctrl goes from released to pressed, so it stays
                    // fixed while Ctrl is held.
                    if (!mCtrlWasPressed && ctrlPressed) {
                        mCtrlPressPoint.set(event.getX(), event.getY());
                    }

                    mCtrlWasPressed = ctrlPressed;
                    if (!mInProgress) {
                        mInProgress = true;
                        mPrevMidPoint.set(event.getX(), event.getY());
                        mListener.onPanZoomBegin(MotionEvent.TOOL_TYPE_MOUSE, false);
                    } else {
                        mMidPoint.set(event.getX(), event.getY());
                        if (ctrlPressed) {
                            performZoom(event);
                        } else {
                            float trX = mMidPoint.x - mPrevMidPoint.x;
                            float trY = mMidPoint.y - mPrevMidPoint.y;
                            mPanZoomMatrix.postTranslate(trX, trY);
                        }

                        mPrevMidPoint.set(mMidPoint);
                        mListener.onPanZoom();
                    }

                    return true;
                } else {
                    // Touch moves change the matrix only after a two-finger start; a lone finger
                    // left over from such a gesture keeps panning.
                    if (event.getPointerCount() >= 1 && mInProgress) {
                        calculateMidPoint(event, mMidPoint);
                        handleEvent(event);
                        mListener.onPanZoom();
                        return true;
                    }

                }
                return false;
            case MotionEvent.ACTION_SCROLL:
                // Each wheel notch is a complete begin, update and end sequence with zero
                // velocity; rotation and pan skip wheel events.
                mListener.onPanZoomBegin(event.getToolType(0), false);
                handleEvent(event);
                mListener.onPanZoom();
                mListener.onPanZoomEnd(0);
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mListener.onPanZoomEnd(0);
                    mInProgress = false;
                    mCtrlWasPressed = false;
                }
                return false;
            case MotionEvent.ACTION_UP: // fallthrough
            case MotionEvent.ACTION_POINTER_UP:
                // getPointerCount still includes the finger being lifted, so going from two
                // fingers to one does not end the gesture; the final ACTION_UP ends it with the
                // smoothed velocity.
                if (event.getPointerCount() <= 1 && mInProgress) {
                    mListener.onPanZoomEnd(mZoomVelocity);
                    mInProgress = false;
                    mCtrlWasPressed = false;
                    return true;
                }
                return event.getPointerCount() >= 2;
            default:
                return false;
        }
    }

    /**
     * onPanZoomBegin arrives once per gesture or wheel notch, onPanZoom after each matrix update,
     * and onPanZoomEnd with a velocity, or 0 on cancel and wheel.
     */
    public interface OnPanZoomGestureListener {

        void onPanZoomBegin(int toolType, boolean inMiddleOfGesture);

        void onPanZoom();

        void onPanZoomEnd(float velocity);
    }

}
