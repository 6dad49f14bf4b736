/*
 * Holds the current selection outline as a Path and notifies Observable observers when it changes.
 * Callers set a path or union or subtract one into it. finish then caches the bounds, which offset
 * and withScaled adjust in place. The outline is drawn solid white under black dashes, and
 * drawMaskPath clears everything outside it from a canvas.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.RectUtils;

import java.util.Observable;

public class SelectedRegion extends Observable {
    private final Paint mPaint;
    private final Paint mWhitePaint;
    private final Paint mInvPaint;
    private final Path mPath;
    private final RectF mRectF;
    private final RectF mBounds;
    private final float mStrokeWidth;
    /**
     * While true, getBounds returns the cached mBounds and does not measure the path.
     */
    private boolean mIsFinished;
    /**
     * Differs from 1 only inside withScaled; drawMaskPath shrinks the canvas by this factor.
     */
    private int mScale = 1;

    public SelectedRegion(float strokeWidth, float dashOn, float dashOff) {
        mPaint = new Paint();
        mWhitePaint = new Paint();
        mInvPaint = new Paint();
        mBounds = new RectF();
        mPath = new Path();
        mRectF = new RectF();
        mStrokeWidth = strokeWidth;

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        mPaint.setColor(Color.BLACK);

        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setStyle(Paint.Style.STROKE);
        mWhitePaint.setStrokeJoin(Paint.Join.ROUND);
        mWhitePaint.setStrokeWidth(strokeWidth);
        mWhitePaint.setColor(Color.WHITE);

        mInvPaint.setAntiAlias(true);
        mInvPaint.setFilterBitmap(true);
        mInvPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mInvPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setPath(Path path) {
        mPath.set(path);
        // Once finished, getBounds copies mBounds onto itself, so the cache is refreshed from the
        // path only while unfinished.
        getBounds(mBounds);
        emitChanged();
    }

    public Path getPath() {
        // Returns a copy, so callers can change the selection only through these methods.
        return new Path(mPath);
    }

    public void withPath(CollectionUtils.Consumer<Path> modifyPath) {
        if (modifyPath != null) {
            // Edits the path in place and refreshes the cached bounds, without notifying
            // observers.
            modifyPath.apply(mPath);
            getBounds(mBounds);
        }
    }

    @RequiresApi(19) public void addPath(Path path) {
        // Path.op needs API 19; mBounds is not refreshed here.
        mPath.op(path, Path.Op.UNION);
        emitChanged();
    }

    @RequiresApi(19) public void removePath(Path path) {
        mPath.op(path, Path.Op.DIFFERENCE);
        emitChanged();
    }

    @RequiresApi(19) public void constrainPath(Rect constrainTo) {
        RectF bounds = new RectF();
        getBounds(bounds);

        // Skips the intersection and the notification when RectUtils.contains(constrainTo, bounds)
        // holds.
        if (!RectUtils.contains(constrainTo, bounds)) {
            Path constrainToPath = new Path();
            constrainToPath.addRect(constrainTo.left, constrainTo.top, constrainTo.right, constrainTo.bottom, Path.Direction.CW);

            mPath.op(constrainToPath, Path.Op.INTERSECT);

            emitChanged();
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mWhitePaint);
        canvas.drawPath(mPath, mPaint);
    }

    public void setFaded(boolean faded) {
        if (faded) {
            // 76 of 255 is about 30 percent opacity.
            mPaint.setAlpha(76);
            mWhitePaint.setAlpha(76);
        } else {
            mPaint.setAlpha(255);
            mWhitePaint.setAlpha(255);
        }
    }

    public boolean isEmpty() {
        return mPath.isEmpty();
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void finish() {
        // Bounds are measured before the flag is set, because getBounds stops reading the path
        // once finished.
        getBounds(mBounds);
        mIsFinished = true;
    }

    public void reset() {
        mPath.rewind();
        mIsFinished = false;
        emitChanged();
    }

    public void offset(float dx, float dy) {
        mPath.offset(dx, dy);
        // Moves the cached bounds along with the path, so they stay in step without being measured
        // again.
        mBounds.offset(dx, dy);
    }

    public void getBounds(RectF bounds) {
        if (isFinished()) {
            bounds.set(mBounds);
        } else {
            mPath.computeBounds(bounds, true);
        }
    }

    public RectF getBounds() {
        return mBounds;
    }

    public void withScaled(int scale, CollectionUtils.Consumer<SelectedRegion> doWithScaled) {
        float l = mBounds.left;
        float t = mBounds.top;
        float r = mBounds.right;
        float b = mBounds.bottom;

        // Example: scale 2 turns bounds (10,20,30,40) into (5,10,15,20) for the consumer. The
        // original bounds and mScale 1 are restored after it returns.
        mBounds.left /= scale;
        mBounds.top /= scale;
        mBounds.right /= scale;
        mBounds.bottom /= scale;
        mScale = scale;

        doWithScaled.apply(this);

        mScale = 1;
        mBounds.set(l, t, r, b);
    }

    public void drawMaskPath(Canvas canvas) {
        // A path that isRect reports as a rectangle draws nothing. Otherwise the fill type is
        // inverted so the CLEAR paint erases every pixel outside the outline, then toggled back so
        // mPath keeps its own fill type.
        if (!mPath.isRect(mRectF)) {
            mPath.toggleInverseFillType();
            if (mScale == 1) {
                canvas.drawPath(mPath, mInvPaint);
            } else {
                canvas.save();
                canvas.scale(1f / mScale, 1f / mScale);
                canvas.drawPath(mPath, mInvPaint);
                canvas.restore();
            }
            mPath.toggleInverseFillType();
        }
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    private void emitChanged() {
        // notifyObservers does nothing unless setChanged was called first. Calls from other
        // threads post the notification to the main looper, so observers always run on the main
        // thread.
        setChanged();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::notifyObservers);
        } else {
            notifyObservers();
        }
    }
}
