/*
 * Stamps a bitmap resource as a brush mark. The bitmap is scaled so its width equals the point's
 * diameter, rotated by the point's angle, centred on the point and tinted with the point's colour
 * while keeping its own alpha.
 */
package com.bralelio.appimage.drawing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

public class BitmapBrushMark implements BrushMark {
private final Paint mPaint = new Paint();
    private final Matrix mMatrix = new Matrix();
    private final Bitmap mBitmap;
    private int mColor = Color.BLACK;
    private float mRatio = 1;

    public BitmapBrushMark(Resources res, int resId) {
        mBitmap = BitmapFactory.decodeResource(res, resId);
        mRatio = (float) mBitmap.getHeight() / mBitmap.getWidth();
        mPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void reset() {
    }

    @Override
    public void draw(Canvas canvas, StrokePoint point, RectF outBounds) {
        // E.g. a 64-pixel-wide bitmap and radius 16 give scale 0.5. The rotation pivot (radius,
        // dy) is the centre of the scaled bitmap, and the translation then moves that centre onto
        // the point.
        float scale = 2 * point.radius / mBitmap.getWidth();
        float dy = scale * mBitmap.getHeight() / 2;
        mMatrix.setScale(scale, scale);
        mMatrix.postRotate(point.angle, point.radius, dy);
        mMatrix.postTranslate(point.x - point.radius, point.y - dy);
        // The tint filter is rebuilt only when the colour changes, not for every stamp.
        if (point.color != mColor) {
            mColor = point.color;
            mPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);

        // Maps the full bitmap rectangle through the matrix, giving the axis-aligned box of the
        // rotated stamp.
        outBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(outBounds);
    }

    @Override
    public float getRatio() {
        return mRatio;
    }
}
