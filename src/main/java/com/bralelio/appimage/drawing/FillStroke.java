/*
 * Performs a flood-fill stroke. add only records the latest point as the seed. finish renders the
 * sampler's image into an offscreen bitmap sized like the sampler bounds, then flood-fills from
 * the seed, or from each symmetry copy of it, into a separate pixel buffer. It then writes only
 * the filled area back into that bitmap. draw composites the bitmap at the origin, masked by a
 * non-empty selected region, and getBounds reports the filled area; the setters have to be called
 * before finish.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
class FillStroke implements Stroke {
    private final Rect mFillBounds = new Rect();
    private final RectF mFillBoundsF = new RectF();
    private final Canvas mCanvas = new Canvas();
    /**
     * Provides both the size of the work bitmap and the image the fill reads from.
     */
    private Stroke.Sampler mSampler;
    private Bitmap mBitmap;
    /**
     * Seed of the fill; each add overwrites it, so only the last point counts.
     */
    private float mX = 0;
    private float mY = 0;
    private float mTolerance;
    private int mColor;
    private Symmetry mSymmetry;
    void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mCanvas.setBitmap(mBitmap);
    }

    void setSampler(Stroke.Sampler sampler) {
        mSampler = sampler;
    }

    void setTolerance(float tolerance) {
        mTolerance = tolerance;
    }

    void setColor(int color) {
        mColor = color;
    }

    void setSymmetry(Symmetry symmetry) {
        mSymmetry = symmetry;
    }

    @Override
    public void add(@NonNull StrokePoint strokePoint) {
        mX = strokePoint.x;
        mY = strokePoint.y;
    }

    @Override
    public void finish() {
        // Only the width and height of these bounds are used; the bitmap is drawn at (0, 0) in
        // both draw branches.
        Rect bounds = mSampler.getBounds();
        fill(bounds);
    }

    private void fill(Rect bounds) {
        int width = bounds.width();
        int height = bounds.height();

        // A bitmap of matching size is reused, so repeated fills do not reallocate; one of any
        // other size is replaced and the canvas is rebound to the new one.
        if (mBitmap == null || width != mBitmap.getWidth() || height != mBitmap.getHeight()) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
        }
        // Clears old content so the sampler draws onto transparent pixels.
        mBitmap.eraseColor(Color.TRANSPARENT);

        mSampler.sample(mCanvas);

        final PixelBuffer src = new PixelBuffer(mBitmap);
        // The fill reads the sampled image from src and writes its result into the separate dst
        // buffer.
        final PixelBuffer dst = new PixelBuffer(width, height);

        if (mSymmetry != null) {
            mFillBounds.setEmpty();
            Rect currentFillBounds = new Rect();
            Matrix currentMatrix = new Matrix();
            int count = mSymmetry.getCount();
            float[] originalPoint = new float[] { mX, mY };
            float[] transformedPoint = new float[2];

            // Fills from every symmetry copy of the seed. Seeds outside the bitmap are
            // skipped. A nonzero dst pixel means an earlier copy already
            // filled there.
            for (int i = 0; i < count; i++) {
                mSymmetry.getTransform(i, currentMatrix);
                currentMatrix.mapPoints(transformedPoint, originalPoint);
                // Truncation toward zero turns 10.7 into 10, and -0.5 into 0, which then passes
                // the range check.
                int x = (int) transformedPoint[0];
                int y = (int) transformedPoint[1];
                if (x < 0 || x >= dst.getWidth() || y < 0 || y >= dst.getHeight()) {
                    continue;
                }
                // Skips a copy whose seed already landed inside an area that an earlier copy
                // filled, so the same region is not filled twice.
                if (dst.getAt(x, y) != 0) {
                    continue;
                }

                src.floodFill(x, y, mColor, mTolerance, dst, currentFillBounds, true);
                mFillBounds.union(currentFillBounds);
            }
        }
        else {
            // Without symmetry, one fill from the seed writes its bounds straight into
            // mFillBounds.
            src.floodFill((int) mX, (int) mY, mColor, mTolerance, dst, mFillBounds, true);
        }

        // Wipes the sampled image, so after the copy only pixels inside mFillBounds hold fill
        // results.
        mBitmap.eraseColor(Color.TRANSPARENT);
        dst.copyTo(mBitmap, mFillBounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas, @Nullable SelectedRegion selectedRegion) {
        if (mBitmap == null) {
            return;
        }

        if (selectedRegion == null || selectedRegion.isEmpty()) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        else {
            // Draws the fill into its own layer, so the mask path drawn next composites with the
            // fill alone before restore merges the layer onto the canvas.
            canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            selectedRegion.drawMaskPath(canvas);
            canvas.restore();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Stroke.super.draw(canvas);
    }

    @Override
    public void drawCursor(@NonNull Canvas canvas) {
    }

    @Nullable
    @Override
    public Rect getCursorBounds() {
        return null;
    }

    @Override
    public void reset() {
        if (mBitmap != null) {
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    @Override
    public RectF getBounds() {
        // Returns one shared RectF that is refilled on each call.
        mFillBoundsF.set(mFillBounds);
        return mFillBoundsF;
    }

    @Override
    public String getStrokeInfo() {
        return "fill_stroke";
    }

    @Override
    public boolean isEraser() {
        return false;
    }
}
