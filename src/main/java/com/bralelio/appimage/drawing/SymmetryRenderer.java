/*
 * Wraps another renderer so that a stroke appears once per symmetry transform. Stamps go to the
 * wrapped renderer only once, while the reported bounds and each render call cover every
 * transformed copy. With clipping on, the first stamp after reset fixes a wedge from
 * Symmetry.getSlice, and each copy is clipped to it.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Renders another renderer's output in a symmetric arrangement
 */

public class SymmetryRenderer implements StrokeRenderer {
    private final StrokeRenderer mRenderer;
    private final Symmetry mSymmetry;
    private final RectF mBounds = new RectF();
    private final RectF mCanvasBounds = new RectF();

    private final Matrix mTempMatrix = new Matrix();
    private final RectF mTempRect = new RectF();
    private final Path mClipPath = new Path();
    private final RectF mEnclosingClipRect = new RectF();

    public SymmetryRenderer(StrokeRenderer renderer, Symmetry symmetry) {
        mRenderer = renderer;
        mSymmetry = symmetry;
    }

    private boolean mClipEnabled;

    public void setClipEnabled(boolean clip) {
        mClipEnabled = clip;
    }

    public void setCanvasBounds(int width, int height) {
        mCanvasBounds.set(0, 0, width, height);
    }

    @Override
    public void stamp(BrushMark mark, StrokePoint point, RectF bounds) {
        // The clip path stays empty until setCanvasBounds has been called; once built, it is kept
        // until reset, which fixes the wedge to the place where the stroke started.
        if (mClipEnabled && mClipPath.isEmpty() && !mCanvasBounds.isEmpty()) {
            mSymmetry.getSlice(mCanvasBounds, point.x, point.y, mClipPath);
            mClipPath.computeBounds(mEnclosingClipRect, true);
        }
        mRenderer.stamp(mark, point, bounds);

        // Unions the stamp bounds mapped through each transform, so mBounds covers all copies.
        for (int i = 0, count = mSymmetry.getCount(); i < count; i++) {
            mSymmetry.getTransform(i, mTempMatrix);
            mTempRect.set(bounds);
            mTempMatrix.mapRect(mTempRect);
            mBounds.union(mTempRect);
        }
    }

    @Override
    public void render(Canvas canvas, SelectedRegion selection, Paint paint) {
        for (int i = 0, count = mSymmetry.getCount(); i < count; i++) {
            canvas.save();
            mSymmetry.getTransform(i, mTempMatrix);
            canvas.concat(mTempMatrix);
            // The clip is set after concat, so each copy is clipped to the wedge as moved by its
            // own transform.
            if (!mClipPath.isEmpty()) {
                canvas.clipPath(mClipPath);
            }
            mRenderer.render(canvas, selection, paint);
            canvas.restore();
        }
    }

    @Override
    public void reset() {
        mRenderer.reset();
        mBounds.setEmpty();
        // Rewinding empties the path, so the next stamp picks a new wedge.
        mClipPath.rewind();
    }

    @Override
    public void getBounds(RectF bounds) {
        bounds.set(mBounds);
    }
}
