/*
 * Draws an ellipse guide with five touch handles and lets the user drag them to move, scale,
 * rotate, flatten or close it. update() places the ellipse rectangle and every handle's bounds in
 * an unrotated frame around the centre. onDraw() rotates the canvas by mRotation so that frame
 * lands on screen at the guide's angle. onTouchEvent() maps each touch back into the unrotated
 * frame before hit testing. On ACTION_DOWN one handle is chosen and its gesture flag is set.
 * ACTION_MOVE then changes the centre, radii or angle, reports the change to the listener and
 * calls update(); up or cancel clears the flags.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bralelio.appimage.R;

public class EllipseGuideView extends View {

    private static final float INNER_STROKE_WIDTH_DP = 1f;
    private static final float OUTER_STROKE_WIDTH_DP = 2f;
    private static final float CONTROL_MARGIN_DP = 8f;

    /**
     * onEllipseGuideChanged fires on every drag step of a move, scale, rotate or shrink gesture.
     * onEllipseGuideClosed fires only when a touch that went down on the close handle is also
     * lifted on it.
     */
    public interface EllipseGuideListener {
        public void onEllipseGuideChanged();
        public void onEllipseGuideClosed();
    }

    private final Drawable mMoveHandle;
    private final Drawable mScaleHandle;
    private final Drawable mRotateHandle;
    private final Drawable mCloseHandle;
    private final Drawable mShrinkHandle;
    private final Drawable mScaleHandleIcon;
    private final Drawable mShrinkHandleIcon;
    /**
     * Lower bound for both radii during scale and shrink drags: half the move handle's intrinsic
     * width, so the ellipse cannot shrink below the centre handle. The halving is integer division
     * done before the value becomes a float.
     */
    private final float mMinRadius;
    /**
     * Distance from the ellipse's edge to the centre of each outer handle. For example, a 48px
     * handle at density 2 gives 24 + 8 * 2 = 40px.
     */
    private final float mControlOffset;

    private float mCenterX;
    private float mCenterY;
    private float mRadiusX;
    private float mRadiusY;
    /**
     * Angle in radians; onDraw and onTouchEvent convert it to degrees for the canvas and the
     * matrix.
     */
    private float mRotation;

    private EllipseGuideListener mListener;

    /**
     * At most one flag is set per ACTION_DOWN, because the hit tests return on the first match;
     * ACTION_UP and ACTION_CANCEL clear them all.
     */
    private boolean mIsMoving;
    private boolean mIsRotating;
    private boolean mIsScaling;
    private boolean mIsClosing;
    private boolean mIsShrinking;

    /**
     * Offset of the down point from the grabbed handle's centre, in the unrotated frame, so a drag
     * keeps the handle at the same spot under the finger instead of snapping its centre to it.
     */
    private final PointF mTouchOffset = new PointF();
    private final RectF mOvalRect = new RectF();
    private final Rect mTempRect = new Rect();
    private final Paint mInnerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOuterStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EllipseGuideView(Context context) {
        super(context);

        mMoveHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_move);
        mScaleHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_bg);
        mRotateHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_rotate);
        mCloseHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_close);
        mShrinkHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_bg);
        mScaleHandleIcon = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_scale);
        mShrinkHandleIcon = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_shrink);

        mMinRadius = mMoveHandle.getIntrinsicWidth() / 2;

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        mInnerStrokePaint.setStyle(Paint.Style.STROKE);
        mInnerStrokePaint.setStrokeWidth(INNER_STROKE_WIDTH_DP * metrics.density);
        mInnerStrokePaint.setColor(Color.BLACK);
        mInnerStrokePaint.setAlpha(0x60);

        // Both paints use the same alpha. The wider white stroke is drawn first and the thin black
        // one over it, so the outline shows as a dark line with a light border.
        mOuterStrokePaint.setStyle(Paint.Style.STROKE);
        mOuterStrokePaint.setStrokeWidth(OUTER_STROKE_WIDTH_DP * metrics.density);
        mOuterStrokePaint.setColor(Color.WHITE);
        mOuterStrokePaint.setAlpha(0x60);

        mControlOffset = mScaleHandle.getIntrinsicWidth() / 2 +
                CONTROL_MARGIN_DP * metrics.density;
    }

    public void setCenter(float x, float y) {
        mCenterX = x;
        mCenterY = y;
        update();
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public void setRadius(float radiusX, float radiusY) {
        mRadiusX = radiusX;
        mRadiusY = radiusY;
        update();
    }

    public float getRadiusX() {
        return mRadiusX;
    }

    public float getRadiusY() {
        return mRadiusY;
    }

    /**
     * Returns the guide's angle in radians from mRotation, not the View's own rotation property,
     * which this class never sets.
     */
    @Override
    public float getRotation() {
        return mRotation;
    }

    public void setListener(EllipseGuideListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    /**
     * Must run after any change to the centre, radii or view size, because hit testing reads the
     * handle bounds set here. Each outer handle sits mControlOffset beyond the radius: scale to
     * the right, rotate above, close to the left, shrink below, with move at the centre.
     */
    private void update() {
        mOvalRect.set(mCenterX - mRadiusX, mCenterY - mRadiusY,
                mCenterX + mRadiusX, mCenterY + mRadiusY);

        mTempRect.set(0, 0,
                mMoveHandle.getIntrinsicWidth(), mMoveHandle.getIntrinsicWidth());
        // The casts truncate, so handle bounds can be up to a pixel off the exact float position.
        mTempRect.offset((int) (mCenterX - mTempRect.width() / 2),
                (int) (mCenterY - mTempRect.height() / 2));
        mMoveHandle.setBounds(mTempRect);

        mTempRect.set(0, 0,
                mRotateHandle.getIntrinsicWidth(), mRotateHandle.getIntrinsicWidth());
        mTempRect.offset(
                (int) (mCenterX + mRadiusX + mControlOffset - mTempRect.width() / 2),
                (int) (mCenterY - mTempRect.height() / 2));
        mScaleHandle.setBounds(mTempRect);
        mScaleHandleIcon.setBounds(mTempRect);

        mTempRect.set(0, 0,
                mRotateHandle.getIntrinsicWidth(), mRotateHandle.getIntrinsicWidth());
        mTempRect.offset(
                (int) (mCenterX - mTempRect.width() / 2),
                (int) (mCenterY - mRadiusY - mControlOffset - mTempRect.height() / 2));
        mRotateHandle.setBounds(mTempRect);

        mTempRect.set(0, 0,
                mCloseHandle.getIntrinsicWidth(), mCloseHandle.getIntrinsicWidth());
        mTempRect.offset(
                (int) (mCenterX - mRadiusX - mControlOffset - mTempRect.width() / 2),
                (int) (mCenterY - mTempRect.height() / 2));
        mCloseHandle.setBounds(mTempRect);

        mTempRect.set(0, 0,
                mShrinkHandle.getIntrinsicWidth(), mShrinkHandle.getIntrinsicWidth());
        mTempRect.offset(
                (int) (mCenterX - mTempRect.width() / 2),
                (int) (mCenterY + mRadiusY + mControlOffset - mTempRect.height() / 2));
        mShrinkHandle.setBounds(mTempRect);
        mShrinkHandleIcon.setBounds(mTempRect);

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rotating the canvas about the centre turns the unrotated geometry from update() into the
        // guide on screen.
        final float degrees = mRotation * 180 / (float) Math.PI;
        canvas.rotate(degrees, mCenterX, mCenterY);

        mOvalRect.set(mCenterX - mRadiusX, mCenterY - mRadiusY,
                mCenterX + mRadiusX, mCenterY + mRadiusY);

        canvas.drawOval(mOvalRect, mOuterStrokePaint);
        canvas.drawOval(mOvalRect, mInnerStrokePaint);

        // Each handle is turned back by -degrees about its own centre so its icon stays upright
        // while its position follows the ellipse.
        drawHandle(canvas, mMoveHandle, -degrees);

        drawHandle(canvas, mScaleHandle, -degrees);
        drawHandle(canvas, mRotateHandle, -degrees);
        drawHandle(canvas, mCloseHandle, -degrees);

        drawHandle(canvas, mShrinkHandle, -degrees);

        mScaleHandleIcon.draw(canvas);

        mShrinkHandleIcon.draw(canvas);
    }

    /**
     * The save/restore pair keeps the handle's counter-rotation from carrying over into the next
     * drawable.
     */
    private void drawHandle(Canvas canvas, Drawable handle, float degrees) {
        canvas.save();
        Rect rect = handle.getBounds();
        canvas.rotate(degrees, rect.centerX(), rect.centerY());
        handle.draw(canvas);
        canvas.restore();
    }

    /**
     * Writes touchOffset even on a miss, so successive tests overwrite it. After a match the value
     * left is the matched handle's offset, because the caller stops testing at that point.
     */
    private boolean hitTest(Drawable handle, float x, float y, PointF touchOffset) {
        Rect rect = handle.getBounds();
        touchOffset.set(x - rect.centerX(), y - rect.centerY());
        return rect.contains(Math.round(x), Math.round(y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-pointer events are not consumed, so pinch-style gestures pass to other handlers.
        if (event.getPointerCount() > 1) return false;

        // The inverse rotation maps the touch into the frame used by update(). For example, at
        // mRotation PI/2 the rotate handle is drawn to the right of the centre; a touch there maps
        // to a point straight above it, where that handle's bounds are.
        Matrix matrix = new Matrix();
        matrix.setRotate((float) (-mRotation * 180 / Math.PI), mCenterX, mCenterY);
        float[] temp = new float[] { event.getX(), event.getY() };
        matrix.mapPoints(temp);
        float x = temp[0];
        float y = temp[1];

        switch (event.getActionMasked()) {
            // The order of these tests sets the priority where handles overlap on small ellipses;
            // the move handle wins.
            case MotionEvent.ACTION_DOWN:
                if (hitTest(mMoveHandle, x, y, mTouchOffset)) {
                    mIsMoving = true;
                    return true;
                }

                if (hitTest(mScaleHandle, x, y, mTouchOffset)) {
                    mIsScaling = true;
                    return true;
                }

                if (hitTest(mRotateHandle, x, y, mTouchOffset)) {
                    mIsRotating = true;
                    return true;
                }

                if (hitTest(mCloseHandle, x, y, mTouchOffset)) {
                    mIsClosing = true;
                    return true;
                }

                if (hitTest(mShrinkHandle, x, y, mTouchOffset)) {
                    mIsShrinking = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger anywhere else cancels the close, so a press that slides off
                // the handle does not close the guide.
                if (mIsClosing && hitTest(mCloseHandle, x, y, mTouchOffset)) {
                    if (mListener != null) mListener.onEllipseGuideClosed();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // All gestures end together here; invalidate() redraws so the final state is
                // shown.
                mIsMoving = false;
                mIsScaling = false;
                mIsRotating = false;
                mIsClosing = false;
                mIsShrinking = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsMoving) {
                    // Uses the raw event position rather than the rotated x, y, because the centre
                    // is stored in view coordinates.
                    setCenter(event.getX() - mTouchOffset.x, event.getY() - mTouchOffset.y);
                    if (mListener != null) mListener.onEllipseGuideChanged();
                    update();
                    return true;
                }

                if (mIsScaling) {
                    // The scale handle's centre is mCenterX + mRadiusX + mControlOffset, and the
                    // touch began mTouchOffset.x from it, so at the start of a drag this
                    // expression equals the current mRadiusX.
                    float newHalfWidth = x - mCenterX - mTouchOffset.x - mControlOffset;
                    float previousHalfWidth = mRadiusX;
                    mRadiusX = Math.max(mMinRadius, newHalfWidth);
                    // A circle stays a circle; otherwise the aspect ratio is kept. For example, rx
                    // 100, ry 50 dragged to rx 150 gives ry = 50 * 150 / 100 = 75.
                    mRadiusY = (previousHalfWidth == mRadiusY) ? mRadiusX :
                            mRadiusY * mRadiusX / previousHalfWidth;
                    if (mListener != null) mListener.onEllipseGuideChanged();
                    update();
                    return true;
                }

                if (mIsRotating) {
                    float diffX = event.getX() - mCenterX - mTouchOffset.x;
                    float diffY = event.getY() - mCenterY - mTouchOffset.y;
                    // The rotate handle sits above the centre, where atan2 gives -PI/2 in screen
                    // coordinates with y pointing down. Adding PI/2 makes a finger straight above
                    // the centre give angle 0.
                    mRotation = (float) (Math.PI / 2 + Math.atan2(diffY, diffX));
                    if (mListener != null) mListener.onEllipseGuideChanged();
                    update();
                    return true;
                }

                if (mIsShrinking) {
                    float newHalfHeight = y - mCenterY - mTouchOffset.y - mControlOffset;
                    // Clamps the vertical radius between mMinRadius and mRadiusX, so this handle
                    // can only flatten the ellipse, down to the minimum, and at most restore it to
                    // a circle.
                    mRadiusY = Math.max(mMinRadius, Math.min(mRadiusX, newHalfHeight));
                    if (mListener != null) mListener.onEllipseGuideChanged();
                    update();
                    return true;
                }
                break;
        }

        return false;
    }
}
