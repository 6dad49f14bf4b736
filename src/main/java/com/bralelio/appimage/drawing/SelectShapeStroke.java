/*
 * Builds a rectangle or ellipse selection outline from a drag. The first point becomes a fixed
 * anchor, and each later point replaces the path with a shape spanning the anchor and that point.
 * finish has nothing to add. draw paints solid white and then dashed black, so the dash gaps show
 * white.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;

import com.bralelio.appimage.ui.SelectStrokes;
import com.bralelio.appimage.ui.SelectStrokeDefaults;

public class SelectShapeStroke implements SelectStrokes.SelectStroke {
    private static final boolean NEEDS_EXTRA_PADDING = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    private float mFirstX;
    private float mFirstY;
    /**
     * True after construction or reset; the next point only becomes the anchor and draws nothing.
     */
    private boolean mFirst;
    private final Path mPath;
    private final Rect mTotalBounds;
    private SelectStrokes.Tool mTool;
    private final float mStrokeWidth;
    private final Paint mPaint;
    private final Paint mWhitePaint;

    public SelectShapeStroke(float strokeWidth, float dashOn, float dashOff) {
        mTotalBounds = new Rect();
        mFirst = true;
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        mPaint.setColor(Color.BLACK);
        mWhitePaint = new Paint();
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setStyle(Paint.Style.STROKE);
        mWhitePaint.setStrokeWidth(strokeWidth);
        mWhitePaint.setColor(Color.WHITE);
        mStrokeWidth = strokeWidth;
    }

    public void setShape(SelectStrokes.Tool shape) {
        mTool = shape;
    }

    @Override public void add(StrokePoint point) {
        if (mFirst) {
            mFirst = false;
            mFirstX = point.x;
            mFirstY = point.y;
        } else {
            mPath.rewind();

            // min and max normalise the corners so a drag in any direction works: from (10,20) to
            // (4,30) gives left 4, top 20, right 10, bottom 30.
            float l = Math.min(mFirstX, point.x);
            float t = Math.min(mFirstY, point.y);
            float r = Math.max(mFirstX, point.x);
            float b = Math.max(mFirstY, point.y);

            if (NEEDS_EXTRA_PADDING) {
                // On API levels below 21, the boxes of all drags so far are unioned, with right
                // and bottom rounded to the nearest integer, and the result is padded by twice the
                // stroke width. getCursorBounds returns it only on those levels.
                mTotalBounds.union((int) l, (int) t, (int) (r + 0.5f), (int) (b + 0.5f));
                mTotalBounds.inset(-(int) mStrokeWidth * 2, -(int) mStrokeWidth * 2);
            }

            // A null tool or RECTANGLE draws a rectangle; any other tool draws an ellipse
            // inscribed in the same box. The float overload of addOval needs API 21, so older
            // levels pass a RectF.
            if (mTool != null && mTool != SelectStrokes.Tool.RECTANGLE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mPath.addOval(l, t, r, b, Path.Direction.CW);
                } else {
                    mPath.addOval(new RectF(l, t, r, b), Path.Direction.CW);
                }
            } else {
                mPath.addRect(l, t, r, b, Path.Direction.CW);
            }
        }
    }

    @Override public void finish(OnFinishedCallback callback) {
        SelectStrokeDefaults.finish(this, callback);
    }

    @Override public void finish() {
        // N/A
    }

    @Override public void draw(Canvas canvas) {
        StrokeDefaults.draw(this, canvas);
    }

    @Override public void draw(Canvas canvas, @Nullable SelectedRegion selectedRegion) {
        canvas.drawPath(mPath, mWhitePaint);
        canvas.drawPath(mPath, mPaint);
    }

    @Override public void reset() {
        mPath.rewind();
        mTotalBounds.setEmpty();
        mFirst = true;
    }

    @Override public void drawCursor(Canvas canvas) {
        // N/A
    }

    @Override public Rect getCursorBounds() {
        return NEEDS_EXTRA_PADDING ? mTotalBounds : null;
    }

    @Override public boolean isEraser() {
        return false;
    }

    @Override public RectF getBounds() {
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, true);
        return bounds;
    }

    @Override public Path getPath() {
        return mPath;
    }

    @Override public String getStrokeInfo() {
        return "select_shape_stroke";
    }
}
