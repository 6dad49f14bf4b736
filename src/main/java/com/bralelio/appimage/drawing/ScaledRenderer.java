/*
 * Wraps another stroke renderer that works at reduced resolution. Stamps are divided by the sample
 * size before being passed on. Bounds and drawing coming back are multiplied up again, so callers
 * see full-size coordinates.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Scales all drawing by a integer factor.
 */
public class ScaledRenderer implements StrokeRenderer
{
    private final StrokeRenderer mRenderer;
    private final StrokePoint mPoint = new StrokePoint();
    /**
     * Changing it through setScale affects only later stamps, bounds and renders.
     */
    private int mSampleSize;

    public void setScale( int sampleSize )
    {
        mSampleSize = sampleSize;
    }

    public ScaledRenderer( StrokeRenderer renderer, int sampleSize )
    {
        mRenderer = renderer;
        mSampleSize = sampleSize;
    }

    @Override
    public void stamp( final BrushMark mark, final StrokePoint point, final RectF bounds )
    {
        // Working on the reused mPoint leaves the caller's point fields undivided. With sample
        // size 4, a point at (100, 40) with radius 8 is stamped at (25, 10) with radius 2.
        mPoint.set(point);
        mPoint.x /= mSampleSize;
        mPoint.y /= mSampleSize;
        mPoint.radius /= mSampleSize;
        mRenderer.stamp(mark, mPoint, bounds);
        // The inner renderer fills bounds in reduced coordinates, so they are scaled back.
        // Continuing the example, a left edge of 23 becomes 92.
        bounds.left *= mSampleSize;
        bounds.top *= mSampleSize;
        bounds.right *= mSampleSize;
        bounds.bottom *= mSampleSize;
    }

    @Override
    public void render( final Canvas canvas, final SelectedRegion selection, final Paint paint )
    {
        // At scale 1 the inner renderer draws directly, with no canvas transform.
        if ( mSampleSize == 1 )
        {
            mRenderer.render( canvas, selection, paint );
        }
        else if ( selection != null )
        {
            canvas.save();
            // Scaling the canvas up makes the inner renderer's reduced-size drawing cover the
            // full-size area. The inner renderer receives the variant from withScaled. save and
            // restore keep the transform from leaking into later drawing.
            canvas.scale(mSampleSize, mSampleSize);
            selection.withScaled(mSampleSize, scaledSelection -> mRenderer.render(canvas, scaledSelection, paint));
            canvas.restore();
        }
        else
        {
            canvas.save();
            canvas.scale(mSampleSize, mSampleSize);
            mRenderer.render( canvas, null, paint );
            canvas.restore();
        }
    }

    @Override
    public void reset()
    {
        mRenderer.reset();
    }

    @Override
    public void getBounds( final RectF dst )
    {
        mRenderer.getBounds(dst);
        dst.left *= mSampleSize;
        dst.top *= mSampleSize;
        dst.right *= mSampleSize;
        dst.bottom *= mSampleSize;
    }
}
