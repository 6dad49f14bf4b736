/*
 * Accumulates brush stamps in an offscreen ARGB bitmap of the size given at construction, tracks
 * the union of the stamp bounds, and draws the whole bitmap at the origin of the target canvas.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class CachedStrokeRenderer implements StrokeRenderer {
private final Canvas mCanvas;
    private final Bitmap mBitmap;
    private final RectF mBounds = new RectF();

    public CachedStrokeRenderer(int width, int height) {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    public void recycle() {
        mBitmap.recycle();
    }

    @Override
    public void stamp(BrushMark mark, StrokePoint point, RectF outBounds) {
        mark.draw(mCanvas, point, outBounds);
        // RectF.union adopts the first stamp's rectangle while the bounds are still empty.
        mBounds.union(outBounds);
    }

    @Override
    public void render(Canvas canvas, SelectedRegion selectedRegion, Paint paint) {
        canvas.drawBitmap(mBitmap, 0, 0, paint);
    }

    @Override
    public void reset() {
        // Clears the bitmap to transparent so the next stroke starts blank.
        mBitmap.eraseColor(0);
        mBounds.setEmpty();
    }

    @Override
    public void getBounds(RectF outBounds) {
        outBounds.set(mBounds);
    }
}
