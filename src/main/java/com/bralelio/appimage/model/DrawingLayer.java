/*
 * A paintable image layer whose bitmap is a drawing target. A change is detected through mIsDirty
 * or by comparing the bitmap's generation id with the one recorded at init or resetDirty. shrink()
 * crops the bitmap to its content bounds when the layer is untransformed. expand() redraws the
 * layer with its current transform into a new bitmap covering a requested rect, then clears the
 * transform. mContentBounds, in bitmap coordinates, drives isEmpty, getMemoryCost and the debug
 * outline.
 */
package com.bralelio.appimage.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bralelio.appimage.utils.BitmapUtils;
import com.bralelio.appimage.utils.ImageUtils;

import java.util.Map;

public class DrawingLayer extends ImageLayer {
    public static final String ELEMENT_DRAWING = "drawing";
    
    /**
     * The bitmap's generation id changes whenever its pixels are modified, so drawing on it makes
     * isDirty() true without touching mIsDirty.
     */
    private int mInitialGenerationId;
    
    /**
     * Loading layer from a file
     */
    public DrawingLayer(Context context, Map<String, String> attributes, String gesturesImagesRoot, int psdWidth, int psdHeight) {
        super(context, attributes, gesturesImagesRoot, psdWidth, psdHeight, true);
        init();
    }

    /**
     * Creating new layer
     */
    public DrawingLayer(Context context, int width, int height,
            int layerId, int psdWidth, int psdHeight) {
        super(context, width, height, layerId, psdWidth, psdHeight);
        init();        
        // A new layer starts with empty content bounds, so isEmpty() is true until shrink or
        // expand sets them.
        mContentBounds.setEmpty();
    }
    
    private void init() {
        if (mBitmap == null) {
            throw new IllegalArgumentException("DrawingLayer bitmap was null. ID = " + getId());
        }
        mBitmap.setHasAlpha(true);
        mInitialGenerationId = mBitmap.getGenerationId();
    }
    
    @Override
    public boolean isEmpty() {
        return mContentBounds.isEmpty();
    }
    
    @Override
    public boolean isDirty() {
        return mIsDirty || mBitmap.getGenerationId() != mInitialGenerationId;
    }
    
    @Override
    public void resetDirty() {
        mInitialGenerationId = mBitmap.getGenerationId();
        mIsDirty = false;
    }

    /**
     * Modifies the layer's bounds to match the size of the drawing if there are no transformations.
     */
    public void shrink() {
        // Skipped under any scale, rotation or flip, because shifting mX/mY by the content offset
        // below holds only in unscaled, unrotated coordinates.
        if (getScaleFactor() != 1 || getRotationAngle() != 0 || isFlipped()) {
            return;
        }

        mContentBounds.set(ImageUtils.findContentBounds(mBitmap, mContentBounds));
        if (mWidth == mContentBounds.width() && mHeight == mContentBounds.height()) {
            // no need to shrink.
            return;
        }

        if (!mContentBounds.isEmpty() && !mContentBounds.intersects(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            // content lies outside of the bitmap
            return;
        }

        // A layer at (100, 50) with content (50, 20, 250, 120) moves to (150, 70), becomes 200x100
        // and keeps only that region of its bitmap.
        mX += mContentBounds.left;
        mY += mContentBounds.top;

        mWidth = mContentBounds.width();
        mHeight = mContentBounds.height();

        if (mWidth > 0 && mHeight > 0) {
            mBitmap = Bitmap.createBitmap(mBitmap, mContentBounds.left, mContentBounds.top, mWidth, mHeight);
        } else {
            // Bitmap.createBitmap rejects zero sizes, so empty content gets a 1x1 bitmap while
            // mWidth and mHeight become 0.
            mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        mContentBounds.set(0, 0, mWidth, mHeight);

        handleChanged();
    }

    /**
     * Expands the layer bounds so that it could contain 'desired', baking any transformation into the bitmap.
     */
    public void expand(Rect desired) {
        RectF currentRect = new RectF(mX, mY, mX + mWidth, mY + mHeight);
        RectF desiredRect = new RectF(desired);

        if (currentRect.contains(desiredRect) && getRotationAngle() == 0 && getScaleFactor() == 1 && !isFlipped()) {
            return;
        }

        // With an enclosing rect of (10,10,110,110) and desired (50,50,200,120), the union
        // (10,10,200,120) yields a 190x110 bitmap placed at (10,10).
        Rect bounds = new Rect(computeEnclosingRect());
        bounds.union(desired);
        // Clipped to the sketch; if nothing overlaps, the layer is left unchanged.
        if (!bounds.intersect(0, 0, mSketchWidth, mSketchHeight)) {
            return;
        }
        mContentBounds.set(bounds);

        // This must run before the fields below change, since draw() still uses the old bitmap and
        // matrix. Translating by the bounds origin puts that corner at pixel (0,0).
        Bitmap newBitmap = Bitmap.createBitmap(mContentBounds.width(), mContentBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.translate(-mContentBounds.left, -mContentBounds.top);
        draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG));

        mBitmap = newBitmap;

        mX = mContentBounds.left;
        mY = mContentBounds.top;
        mWidth = mContentBounds.width();
        mHeight = mContentBounds.height();

        // The transform is now baked into the pixels, so it is reset.
        mRotation = 0;
        mScaleFactor = 1;
        mFlip = false;

        // Back to bitmap coordinates, covering the whole new bitmap.
        mContentBounds.offsetTo(0, 0);

        handleChanged();
    }

    @Override
    public void drawDebugInfo(Canvas canvas, Paint paint) {
        super.drawDebugInfo(canvas, paint);

        Paint pathPaint = new Paint(paint);
        // Dashes and gaps are each twice the stroke width.
        float interval = 2 * pathPaint.getStrokeWidth();
        DashPathEffect dashPathEffect = new DashPathEffect(new float[] {
                interval, interval
        }, 0);

        canvas.save();
        // Drawn in layer coordinates: green for the content bounds, dashed dark gray for the full
        // layer size.
        canvas.concat(getMatrix());

        pathPaint.setColor(Color.GREEN);
        canvas.drawRect(getContentBounds(), pathPaint);

        pathPaint.setColor(Color.DKGRAY);
        pathPaint.setPathEffect(dashPathEffect);
        canvas.drawRect(0, 0, mWidth, mHeight, pathPaint); 

        canvas.restore();
    }

    @Override
    public long getMemoryCost() {
        long contentSize = (long) mContentBounds.width() * mContentBounds.height();
        long fullSize = (long) mWidth * mHeight;
        // Charges only the content's share: a 400x300 layer with 200x150 content and 480000 bytes
        // costs 30000*480000/120000 = 120000. Longs keep the product from overflowing.
        return mBitmap == null || fullSize <= 0 ? 0 : contentSize * BitmapUtils.getAllocationByteCount(mBitmap) / fullSize;
    }
    
    public String getAnalyticsInfo() {
        return ELEMENT_DRAWING;
    }

    @Override
    public String getName() {
        return ELEMENT_DRAWING;
    }
    
    @Override
    public DrawingLayer duplicate(int newLayerId) { 
        DrawingLayer duplicate = new DrawingLayer(getContext(), mWidth, mHeight, newLayerId, mSketchWidth, mSketchHeight);
        duplicate.restoreState(saveState());
        // copy() gives the duplicate its own mutable bitmap, so painting on one layer leaves the
        // other unchanged.
        duplicate.mBitmap = duplicate.mBitmap.copy(Bitmap.Config.ARGB_8888, true); // own mutable copy of the bitmap
        return duplicate;
    }
    
    @Override
    public boolean isSelectable() {
        return true;
    }
    
    @Override
    public boolean isBitmapReadOnly() {
        return false;
    }

    @Override
    public boolean isQuickSelectable() {
        return false;
    }
}
