/*
 * Stamps a drawable bitmap along a stroke. Each point draws the bitmap tinted white at the point's
 * size and angle. Every fourth point since reset also draws a copy four times larger, tinted with
 * the point color, beneath existing pixels as a glow. The counter is the only per-stroke state;
 * reset rewinds it so each stroke starts with a glow, and getRatio exposes the bitmap's
 * height-to-width ratio.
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
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public class GlowBrushMark implements BrushMark {
    private static final int GLOW_FACTOR = 4;

    private final Bitmap mBitmap;
    /**
     * DST_OVER places the glow beneath what is already on the canvas, so the highlights stay on
     * top, while the SRC_IN filter keeps the bitmap's alpha shape in a single color.
     */
    private final Paint mGlowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mHighlightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    /**
     * Color the glow filter was last built with, so a new filter is created only when the point
     * color changes.
     */
    private int mColor = 0xFF000000;
    private float mRatio = 1;
    private int mCounter = 0;

    public GlowBrushMark(@NonNull Resources resources, @DrawableRes int resourceId) {
        mBitmap = BitmapFactory.decodeResource(resources, resourceId);
        mRatio = (float) mBitmap.getHeight() / mBitmap.getWidth();

        mGlowPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
        mGlowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        mHighlightPaint.setColor(Color.WHITE);
        mHighlightPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
    }


    @Override
    public float getRatio() {
        return mRatio;
    }


    @Override
    public void reset() {
        mCounter = 0;
    }


    @Override
    public void draw(@NonNull Canvas canvas, @NonNull StrokePoint point, @NonNull RectF updatedRegion) {
        // Scales the bitmap so its width equals the point's diameter, and radius becomes half the
        // scaled height: a 100x50 bitmap at point radius 20 gives scale 0.4 and radius 10.
        float scaleX = point.radius * 2 / mBitmap.getWidth();
        float radius = mBitmap.getHeight() / 2f * scaleX;

        mMatrix.setScale(scaleX, scaleX);
        // Rotates about the center of the scaled bitmap, then moves that center onto the point.
        mMatrix.postRotate(point.angle, point.radius, radius);
        mMatrix.postTranslate(point.x - point.radius, point.y - radius);

        // Highlight opacity is double the point's alpha and capped at 255: alpha 100 gives 200,
        // and alpha 200 gives 255.
        mHighlightPaint.setAlpha(Math.min(255, Color.alpha(point.color) * 2));
        canvas.drawBitmap(mBitmap, mMatrix, mHighlightPaint);

        // the enlarged glow is only drawn for every GLOW_FACTOR-th point
        if (mCounter++ % GLOW_FACTOR == 0) {
            // Same placement as the highlight with every size multiplied by GLOW_FACTOR, so the
            // glow stays centered on the point.
            mMatrix.setScale(scaleX * GLOW_FACTOR, scaleX * GLOW_FACTOR);
            mMatrix.postRotate(point.angle, point.radius * GLOW_FACTOR, radius * GLOW_FACTOR);
            mMatrix.postTranslate(point.x - point.radius * GLOW_FACTOR, point.y - radius * GLOW_FACTOR);

            if (point.color != mColor) {
                mColor = point.color;
                mGlowPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
            }

            canvas.drawBitmap(mBitmap, mMatrix, mGlowPaint);
        }


        // The dirty region is the bitmap rectangle mapped through the last matrix set, which is
        // the glow's matrix on glow points and the highlight's on the others.
        updatedRegion.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(updatedRegion);
    }
}
