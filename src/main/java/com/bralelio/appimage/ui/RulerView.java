/*
 * Draws a translucent, tiled ruler strip that the user drags with one finger and rotates with two,
 * and reports each move to a listener. A repeating bitmap shader is built once in the constructor
 * and supplies the edge, the inner band and the tick marks. Drawing, hit testing and touch
 * handling all share one matrix that maps ruler space to view space. After each change to that
 * matrix, updateRulerRectBounds recomputes the strip and its hit area in ruler space. During a
 * two-finger rotation the angle snaps to multiples of 45 degrees when within 2 degrees of one, and
 * it is drawn as upright text.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.Locale;

public class RulerView extends View {
    /**
     * Alpha out of 255 for the layer that holds the ruler body; the tick marks are drawn after
     * that layer is restored, so it does not apply to them.
     */
    private static final int ALPHA = 216;
    /**
     * Degrees within which the rotation locks onto the nearest multiple of SNAP_ANGLE_STEP.
     */
    private static final float SNAP_PROXIMITY_ANGLE = 2f;
    private static final float SNAP_ANGLE_STEP = 45f;

    /**
     * Maps ruler space to view space; in ruler space the strip runs along x and spans y from 0 to
     * mRulerHeight.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch inverse of mMatrix, recomputed from mMatrix before each use.
     */
    private final Matrix mInvMatrix = new Matrix();
    private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAngleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRulerRect = new RectF();
    private final RectF mHitRect = new RectF();
    private final RectF mInnerRulerRect = new RectF();
    /**
     * Scratch buffer for getMatrixAngle, reused on each call.
     */
    private final float[] mMatrixValues = new float[9];
    private final int mRulerHeight;
    private final int mSmallMarkLength;
    private final int mBigMarkLength;
    private final int mSpacing;
    private final int mNumberOfSpacings;
    private final int mTouchInset;
    private final Paint mShaderPaint = new Paint();
    /**
     * View centre in view coordinates; mRulerMidPoint holds the same point mapped into ruler
     * space.
     */
    private final float[] mDisplayMidPoint = new float[]{0, 0};
    private final float[] mRulerMidPoint = new float[]{0, 0};

    private RulerListener mListener;
    private float mLastX;
    private float mLastY;
    private float mLastAngle;
    private int mPrevPointerCount;
    /**
     * Half the view diagonal; the strip reaches this far on each side of the mapped centre, so it
     * covers the view at any rotation.
     */
    private float mHalfSizeDiagonal;
    /**
     * Accumulated finger angle without snapping, so the ruler leaves a snap step once the fingers
     * turn more than 2 degrees past it.
     */
    private float mRealAngle;
    private boolean mRotating;
    /**
     * X position in ruler space of the last touch midpoint; the angle label is drawn there.
     */
    private float mTouchMidPointX;

    public RulerView(Context context) {
        super(context);

        Resources res = context.getResources();
        mRulerHeight = res.getDimensionPixelSize(R.dimen.ruler_height);
        mSmallMarkLength = res.getDimensionPixelSize(R.dimen.ruler_small_mark_length);
        mBigMarkLength = res.getDimensionPixelSize(R.dimen.ruler_big_mark_length);
        mSpacing = res.getDimensionPixelSize(R.dimen.ruler_spacing_between_marks);
        mNumberOfSpacings = res.getInteger(R.integer.ruler_number_of_spacings_between_big_marks);
        mTouchInset = res.getDimensionPixelSize(R.dimen.ruler_touch_inset);

        mEdgePaint.setColor(ContextCompat.getColor(context, R.color.ruler_edge));
        mInnerPaint.setColor(ContextCompat.getColor(context, R.color.ruler_inner));

        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setColor(ContextCompat.getColor(context, R.color.ruler_ticks));
        mTickPaint.setStrokeWidth(
                res.getDimensionPixelSize(R.dimen.ruler_mark_width));

        mAngleTextPaint.setColor(ContextCompat.getColor(context, R.color.ruler_angle_text));
        mAngleTextPaint.setTextSize(
                res.getDimensionPixelSize(R.dimen.ruler_angle_text_size));
        mAngleTextPaint.setTextAlign(Paint.Align.CENTER);

        mShaderPaint.setShader(createShader());
    }

    /**
     * Builds one tile period: for example, a 10 px spacing times 5 spacings gives a 50 px wide
     * tile. The edge colour fills the whole tile, and the inner colour fills the band between the
     * big-mark lengths at top and bottom. Each tick sits half a spacing into its slot and is
     * mirrored on both edges. Only i = 0 passes the modulo test, so each tile has one big mark
     * followed by small ones. REPEAT tiling continues the pattern along the strip.
     */
    private Shader createShader() {
        int width = mSpacing * mNumberOfSpacings;
        int height = mRulerHeight;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.saveLayerAlpha(null, ALPHA, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(0, 0, width, height, mEdgePaint);
        canvas.drawRect(0, mBigMarkLength, width, height - mBigMarkLength, mInnerPaint);
        canvas.restore();

        for (int i = 0; i < mNumberOfSpacings; ++i) {
            float offset = (i + 0.5f) * mSpacing;
            float markLen = ((i % mNumberOfSpacings) == 0) ? mBigMarkLength : mSmallMarkLength;
            canvas.drawLine(offset, 0, offset, markLen, mTickPaint);
            canvas.drawLine(offset, mRulerHeight, offset, mRulerHeight - markLen, mTickPaint);
        }
        return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * Copies the matrix into mMatrix, so later changes to the caller's object do not move the
     * ruler, then recomputes the bounds for the new placement.
     */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        updateRulerRectBounds();
    }

    public void setListener(RulerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 600 x 800 view has a diagonal of 1000, so the strip reaches 500 on each side
        // of the centre.
        mHalfSizeDiagonal = (float) Math.hypot(w, h) / 2;
        mDisplayMidPoint[0] = (float) w / 2;
        mDisplayMidPoint[1] = (float) h / 2;
        updateRulerRectBounds();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(mMatrix);

        // The canvas already carries mMatrix, so the shader is sampled in ruler space and the
        // ticks move and turn with the ruler.
        canvas.drawRect(mRulerRect, mShaderPaint);
        if (mRotating) {
            float x = mTouchMidPointX;
            float y = (float) mRulerHeight / 2;
            float matrixAngle = getMatrixAngle();
            // Folds the angle into 0..90: -135 gives min(45, 135) = 45, and 30 gives 30.
            int angle = Math.round(matrixAngle);
            angle = Math.min(180 - Math.abs(angle), Math.abs(angle));
            // Baseline that vertically centers the text on the ruler
            float textY = y - (mAngleTextPaint.descent() + mAngleTextPaint.ascent()) / 2;
            String text = String.format(Locale.getDefault(), "%d", angle);
            // For right-to-left layouts the degree sign goes before the number.
            if (SystemUIUtils.isRTL(getContext())) {
                text = "\u00B0" + text;
            } else {
                text += "\u00B0";
            }
            // Undoes the ruler's rotation about the text anchor, so the label stays upright on
            // screen.
            canvas.rotate(-matrixAngle, x, y);
            canvas.drawText(text, x, textY, mAngleTextPaint);
        }

        canvas.restore();
    }

    /**
     * Midpoint of the first two pointers, or the only pointer's position; getMidY does the same
     * for y.
     */
    private float getMidX(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            return (event.getX(0) + event.getX(1)) / 2;
        } else {
            return event.getX();
        }
    }

    private float getMidY(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            return (event.getY(0) + event.getY(1)) / 2;
        } else {
            return event.getY();
        }
    }

    /**
     * Direction in degrees, from -180 to 180, from pointer 0 to pointer 1; it is 0 when fewer than
     * two pointers are down.
     */
    private float getAngle(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.toDegrees(Math.atan2(y, x));
        }
        return 0;
    }

    /**
     * Maps a copy of the event into ruler space and reports a hit only when every pointer lies in
     * the strip, shrunk by mTouchInset at top and bottom. The finally block recycles the copy on
     * both return paths.
     */
    private boolean hitTest(MotionEvent event) {
        MotionEvent transformed = MotionEvent.obtain(event);

        mMatrix.invert(mInvMatrix);
        transformed.transform(mInvMatrix);

        try {

            for (int i = 0; i < event.getPointerCount(); ++i) {
                if (!mHitRect.contains(transformed.getX(i), transformed.getY(i))) {
                    return false;
                }
            }

            return true;

        } finally {
            transformed.recycle();
        }

    }

    /**
     * Maps the view centre back into ruler space and spans the strip from half a diagonal before
     * it to half a diagonal after it. Call this after mMatrix, the view size or mLastX and mLastY
     * change.
     */
    private void updateRulerRectBounds() {
        mMatrix.invert(mInvMatrix);
        mInvMatrix.mapPoints(mRulerMidPoint, mDisplayMidPoint);

        float left = mRulerMidPoint[0] - mHalfSizeDiagonal;
        float right;
        int totalSpacing = mNumberOfSpacings * mSpacing;
        // Align the left edge to the shader's tile period
        if (left < 0) {
            // Java's % keeps the dividend's sign. With a period of 100: -250 gives -300 and 250
            // gives 200, and an exact -200 still moves on to -300.
            left -= (totalSpacing + left % totalSpacing);
        } else {
            // Non-negative case: 250 with a period of 100 becomes 200, and an exact multiple stays
            // where it is.
            left -= left % totalSpacing;
        }
        // Only the left edge is aligned; moving it left only widens the strip, so it still covers
        // the view.
        right = mRulerMidPoint[0] + mHalfSizeDiagonal;

        mRulerRect.set(left, 0, right, mRulerHeight);

        mHitRect.set(mRulerRect);
        mHitRect.inset(0, mTouchInset);

        mInnerRulerRect.set(mRulerRect);
        mInnerRulerRect.inset(0, mBigMarkLength);

        mHitRect.set(mRulerRect);
        mHitRect.inset(0, mTouchInset);

        // mLastX and mLastY are in view coordinates, so they are mapped into ruler space for the
        // label's x position.
        float[] midPoint = new float[]{mLastX, mLastY};
        mInvMatrix.mapPoints(midPoint);
        mTouchMidPointX = midPoint[0];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        boolean hit;

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Every new finger ends any rotation in progress; rotation restarts only if the
                // finger count becomes exactly two and all fingers are on the ruler.
                mRotating = false;
                // On a miss this returns false; for ACTION_DOWN, Android then sends this view no
                // further events of the gesture.
                hit = hitTest(event);
                if (hit) {
                    mLastX = getMidX(event);
                    mLastY = getMidY(event);
                    updateRulerRectBounds();
                    if (event.getPointerCount() == 2) {
                        mRotating = true;
                        mLastAngle = getAngle(event);
                        // Starts the accumulated angle from the ruler's current angle, so that
                        // moves add only the change in the fingers' angle.
                        mRealAngle = getMatrixAngle();
                    }
                }
                mPrevPointerCount = pointerCount;
                return hit;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the rotation hides the angle label on the next draw.
                mRotating = false;
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:

                if (pointerCount == 1) {

                    // Translation happens only when the previous event also had one finger. After
                    // lifting one of two fingers, the first move just resets mLastX and mLastY, so
                    // the ruler does not jump to the remaining finger.
                    if (mPrevPointerCount == 1) {
                        mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                        updateRulerRectBounds();
                    }

                    mLastX = event.getX();
                    mLastY = event.getY();

                } else if (mRotating && pointerCount == 2) {

                    float midX = getMidX(event);
                    float midY = getMidY(event);
                    float angle = getAngle(event);
                    float deltaAngle = angle - mLastAngle;

                    mRealAngle += deltaAngle;
                    // Snap to the nearest step when close enough to it
                    float snappedAngle = Math.round(mRealAngle / SNAP_ANGLE_STEP) *
                            SNAP_ANGLE_STEP;
                    float useAngle;
                    if (Math.abs(mRealAngle - snappedAngle) <= SNAP_PROXIMITY_ANGLE) {
                        useAngle = snappedAngle;
                    } else {
                        useAngle = mRealAngle;
                    }
                    float deltaX = midX - mLastX;
                    float deltaY = midY - mLastY;

                    mMatrix.postTranslate(deltaX, deltaY);
                    // Rotating by the difference from the matrix's current angle sets the angle to
                    // useAngle rather than adding to it, so snapping does not build up drift.
                    mMatrix.postRotate(useAngle - getMatrixAngle(), midX, midY);

                    mLastAngle = angle;
                    mLastX = midX;
                    mLastY = midY;

                    updateRulerRectBounds();
                }

                // The listener receives mMatrix itself after every move, including moves that
                // changed nothing.
                if (mListener != null) {
                    mListener.onRulerChanged(mMatrix);
                }

                mPrevPointerCount = pointerCount;
                invalidate();
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * atan2(skewY, scaleX) gives the rotation in degrees, from -180 to 180, for a matrix built
     * from rotation, translation and uniform positive scale.
     */
    private float getMatrixAngle() {
        mMatrix.getValues(mMatrixValues);
        return (float) Math.toDegrees(Math.atan2(mMatrixValues[Matrix.MSKEW_Y],
                mMatrixValues[Matrix.MSCALE_X]));
    }

    /**
     * Called with the view's own matrix after each ACTION_MOVE.
     */
    public interface RulerListener {
        void onRulerChanged(Matrix matrix);
    }
}
