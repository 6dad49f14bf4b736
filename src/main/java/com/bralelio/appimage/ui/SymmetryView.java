/*
 * Draws symmetry guide lines radiating from a symmetry center, plus rotate and move handles that
 * the user drags to edit the Symmetry object in place. setMatrix supplies the canvas-to-display
 * matrix and keeps its inverse. update maps the center through that matrix, places the rotate
 * handle a third of the smaller view side away along the displayed angle, and centers the move
 * handle on the center. Touch points are mapped back through the inverse, so drags change the
 * center and angle in canvas units. setSymmetry must be called before sizing, drawing or touch,
 * because update, onDraw and onTouchEvent all read mSymmetry directly.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.drawing.Symmetry;

public class SymmetryView extends View {

    private Symmetry mSymmetry;

    /**
     * Hidden handles are neither drawn nor grabbable, because the hit tests also check this flag.
     */
    private boolean mShowHandles = true;
    private final Drawable mRotateHandle;
    private final Drawable mMoveHandle;

    /**
     * Only one drag mode is set per gesture; it is chosen on ACTION_DOWN and cleared on ACTION_UP
     * or ACTION_CANCEL.
     */
    private boolean mIsRotating;
    private boolean mIsMoving;

    private final Rect mTempRect = new Rect();
    /**
     * Last touch position in canvas coordinates, used to turn each move into a delta.
     */
    private final PointF mPrevPoint = new PointF();
    private final float[] mCoords = new float[2];
    /**
     * Maps canvas coordinates to display coordinates; mInvMatrix holds its inverse for mapping
     * touches back.
     */
    private final Matrix mMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final Matrix mInvMatrix = new Matrix();
    private final PointF mDisplayCenter = new PointF();
    private final Paint mLinePaint;

    public SymmetryView(Context context) {
        super(context);

        // Set up the line paint.
        final Resources resources = context.getResources();
        final float lineWidth = resources.getDimensionPixelSize(R.dimen.symmetry_line_width);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(lineWidth);
        mLinePaint.setColor(Color.LTGRAY);

        mRotateHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_rotate);
        mMoveHandle = ContextCompat.getDrawable(context, R.drawable.ic_editor_guide_move);
    }

    public void setSymmetry(Symmetry symmetry) {
        mSymmetry = symmetry;
        update();
    }

    public void setMatrix(Matrix matrix) {
        // An equal matrix skips the inversion and the handle recomputation.
        if (!mMatrix.equals(matrix)) {
            mMatrix.set(matrix);
            mMatrix.invert(mInvMatrix);

            update();
        }
    }

    public void update() {
        // Compute the symmetry center in display coordinates.
        mCoords[0] = mSymmetry.center.x;
        mCoords[1] = mSymmetry.center.y;
        mMatrix.mapPoints(mCoords);
        mDisplayCenter.set(mCoords[0], mCoords[1]);

        // Distance of the rotation handle from the center.
        final float translation = Math.min(getHeight(), getWidth()) / 3.0f;

        // Compute the display angle for the symmetry. Take into account the rotation of the matrix.
        final float rotationRadians = (float) Math.toRadians(mSymmetry.angle);
        mMatrix.getValues(mMatrixValues);
        // For a rotation by θ the matrix has MSCALE_X = cos θ and MSKEW_X = -sin θ, so atan2
        // yields -θ and the subtraction adds θ. Example: a symmetry angle of 45° under a 30° view
        // rotation is shown at 75°.
        final float angleRadians = rotationRadians - (float)Math.atan2(
                mMatrixValues[Matrix.MSKEW_X], mMatrixValues[Matrix.MSCALE_X]);

        // Compute the position of the rotation handle.
        float x = mDisplayCenter.x + translation * (float)Math.cos(angleRadians);
        float y = mDisplayCenter.y + translation * (float)Math.sin(angleRadians);

        mTempRect.set(0, 0, mRotateHandle.getIntrinsicWidth(), mRotateHandle.getIntrinsicWidth());
        // Offsetting by half the size centers the handle on the computed point, in display
        // coordinates.
        mTempRect.offset((int)(x - mTempRect.width() / 2), (int)(y - mTempRect.height() / 2));
        mRotateHandle.setBounds(mTempRect);

        mTempRect.set(0, 0, mMoveHandle.getIntrinsicWidth(), mMoveHandle.getIntrinsicWidth());
        mTempRect.offset((int)(mDisplayCenter.x - mTempRect.width() / 2),
                (int)(mDisplayCenter.y - mTempRect.height() / 2));
        mMoveHandle.setBounds(mTempRect);

        invalidate();
    }

    /**
     * Show or hide the rotate and move handles.
     */
    public void showHandles(boolean show) {
        if (mShowHandles != show) {
            mShowHandles = show;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Apply the inverse matrix to the event
        final MotionEvent toCanvas = MotionEvent.obtain(event);
        toCanvas.transform(mInvMatrix);
        final float cx = toCanvas.getX();
        final float cy = toCanvas.getY();
        toCanvas.recycle();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test uses raw display coordinates because handle bounds are in display
                // space; the rotate handle is checked first, so it wins where the two overlap.
                if (mShowHandles && mRotateHandle.getBounds().contains((int) x, (int) y)) {
                    mIsRotating = true;
                    update();
                    return true;
                } else if (mShowHandles && mMoveHandle.getBounds().contains((int) x, (int) y)) {
                    // Seeding the previous point makes the first move delta relative to the press.
                    mPrevPoint.set(cx, cy);
                    mIsMoving = true;
                    update();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up or cancel is consumed only when this view owns the gesture.
                if (mIsRotating || mIsMoving) {
                    mIsRotating = false;
                    mIsMoving = false;
                    update();
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsRotating) {
                    // Move the rotation handle
                    final float centerX = cx - mSymmetry.center.x;
                    final float centerY = cy - mSymmetry.center.y;
                    mSymmetry.angle = (float) Math.toDegrees(Math.atan2(centerY, centerX));
                    update();
                    return true;
                }
                if (mIsMoving) {
                    // Adding incremental deltas keeps the grab offset between the finger and the
                    // center constant.
                    mSymmetry.center.x += cx - mPrevPoint.x;
                    mSymmetry.center.y += cy - mPrevPoint.y;
                    mPrevPoint.set(cx, cy);
                    update();
                    return true;
                }

        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw one line per symmetry.
        final int count = mSymmetry.getCount();
        final float delta = 360.0f / mSymmetry.getCount();
        // Five times the larger side keeps every line running past the view edges wherever the
        // center sits.
        final float length = 5 * Math.max(canvas.getWidth(), canvas.getHeight());;

        canvas.save();
        canvas.rotate(mSymmetry.angle, mDisplayCenter.x, mDisplayCenter.y);

        // Rotate by angle taking into account the current matrix.
        mMatrix.getValues(mMatrixValues);
        final float angle = (float)Math.atan2(mMatrixValues[Matrix.MSKEW_X],
                mMatrixValues[Matrix.MSCALE_X]);
        // The angle is -θ, so this rotates by +θ, matching update's handle angle, and the first
        // line passes through the rotate handle.
        canvas.rotate((float)Math.toDegrees(-angle), mDisplayCenter.x, mDisplayCenter.y);

        for (int i = 0; i < count; i++) {
            // Each rotation accumulates, so line i sits at i * delta from the first.
            if (i > 0) canvas.rotate(delta, mDisplayCenter.x, mDisplayCenter.y);
            canvas.drawLine(mDisplayCenter.x, mDisplayCenter.y, mDisplayCenter.x + length,
                    mDisplayCenter.y, mLinePaint);
        }
        // Restoring before drawing the handles keeps them unrotated, since their bounds are
        // already in display coordinates.
        canvas.restore();

        if (mShowHandles) {
            mRotateHandle.draw(canvas);
            mMoveHandle.draw(canvas);
        }
    }
}
