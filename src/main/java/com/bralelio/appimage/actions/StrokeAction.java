/*
 * Draws one stroke onto a layer and keeps a snapshot of the pixels under it so the change can be
 * undone and redone. The first execute clips the stroke to the layer, saves the affected area,
 * draws, then drops the stroke; after that every undo and redo goes through swap, which exchanges
 * the layer's pixels with the stored snapshot. Content bounds are kept in sketch coordinates and
 * converted to layer-local ones when applied.
 */
package com.bralelio.appimage.actions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.drawing.Stroke;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.utils.BitmapUtils;
import com.bralelio.appimage.utils.RectUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StrokeAction extends Action {

    private final Canvas mCanvas = new Canvas();

    /**
     * Content bounds in sketch coordinates before the stroke; undo restores these.
     */
    private final Rect mOldBounds = new Rect();

    private final Rect mNewBounds = new Rect();
    /**
     * Stroke bounds clipped to the layer and rounded out, in sketch coordinates; they size the
     * snapshot and stay empty when the stroke missed the layer.
     */
    private final Rect mStrokeBounds = new Rect();

    private Bitmap mSnapshotBitmap;

    private Layer mLayer;

    private Stroke mStroke;

    private SelectedRegion mSelectedRegion;

    private final Paint mRestorePaint = new Paint();

    private String mStrokeInfo;

    public StrokeAction(Layer layer, Stroke stroke, SelectedRegion selectedRegion) {
        super();
        mLayer = layer;
        mStroke = stroke;
        mSelectedRegion = selectedRegion == null || selectedRegion.isEmpty() ? null : selectedRegion;
        // SRC mode copies pixels including their alpha instead of blending them, so transparent
        // areas come back exactly.
        mRestorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public StrokeAction(Layer layer, Stroke stroke) {
        this(layer, stroke, null);
    }

    @Override
    public void execute() {
        // A non-null stroke means this is the first run; clearing it at the end also lets undo
        // check that execute happened.
        if (mStroke != null) {
            // save the old bounds of the layer
            mOldBounds.set(mLayer.getContentBounds());
            mOldBounds.offset((int) mLayer.getX(), (int) mLayer.getY());

            // find out the new bounds of the layer
            mNewBounds.set(mOldBounds);
            RectF strokeBounds = new RectF(mStroke.getBounds());
            // When the stroke misses the layer the method returns before touching content bounds,
            // and later swaps do nothing.
            if (!strokeBounds.intersect(mLayer.getBounds())) {
                // stroke is entirely outside of the layer
                mStrokeBounds.setEmpty();
                mStroke = null;
                return;
            }
            strokeBounds.roundOut(mStrokeBounds);

            if (mStroke.isEraser() && !Rect.intersects(mStrokeBounds, mOldBounds)) {
                // nothing to erase
            } else {
                // an eraser never grows the layer bounds
                if (!mStroke.isEraser()) {
                    mNewBounds.union(mStrokeBounds);
                }

                // save a snapshot of the area that is affected by the stroke
                mSnapshotBitmap = getSnapshot();

                // draw the stroke onto the layer
                mCanvas.setBitmap(mLayer.getBitmap());
                mCanvas.save();
                mCanvas.translate(-mLayer.getX(), -mLayer.getY());
                mStroke.draw(mCanvas, mSelectedRegion);
                mCanvas.restore();

                mStrokeInfo = mStroke.getStrokeInfo();
            }

            mSelectedRegion = null;
            mStroke = null;
        } else {
            // redo only
            swap();
        }

        Rect relativeBounds = new Rect(mNewBounds);
        relativeBounds.offset(-(int) mLayer.getX(), -(int) mLayer.getY());
        mLayer.setContentBounds(relativeBounds);
    }

    @Override
    public void undo() {
        if (mStroke != null) {
            throw new IllegalStateException("Cannot undo without executing first.");
        }

        // If the layer's current bounds no longer contain the stroke area, it is grown to cover
        // the old content bounds before pixels are written back.
        if (!RectUtils.contains(mLayer.getBounds(), mStrokeBounds)) {
            mLayer.expand(mOldBounds);
        }
        swap();

        Rect relativeBounds = new Rect(mOldBounds);
        relativeBounds.offset(-(int) mLayer.getX(), -(int) mLayer.getY());
        mLayer.setContentBounds(relativeBounds);
    }

    @Override
    public long getMemoryCost() {
        return mSnapshotBitmap != null ? BitmapUtils.getAllocationByteCount(mSnapshotBitmap) : 0;
    }

    private Bitmap getSnapshot() {
        // Example: a layer at (100,50) with stroke bounds (120,60)-(140,90) copies layer-local
        // (20,10)-(40,40) into a 20x30 bitmap.
        Bitmap snapshot = Bitmap.createBitmap(mStrokeBounds.width(), mStrokeBounds.height(),
                Bitmap.Config.ARGB_8888);

        Canvas snapshotCanvas = new Canvas(snapshot);

        Rect src = new Rect(mStrokeBounds);
        src.offset(-(int) mLayer.getX(), -(int) mLayer.getY());

        Rect dst = new Rect(0, 0, mStrokeBounds.width(), mStrokeBounds.height());

        snapshotCanvas.drawBitmap(mLayer.getBitmap(), src, dst, mRestorePaint);

        return snapshot;
    }

    private void swap() {
        // no snapshot exists if the stroke did not change the layer
        if (mStrokeBounds.isEmpty() || mSnapshotBitmap == null) {
            return;
        }

        // Current pixels are captured before the stored snapshot overwrites them, so the new
        // snapshot holds the state being left and the next swap reverses this one.
        Bitmap b = getSnapshot();

        mCanvas.setBitmap(mLayer.getBitmap());
        mCanvas.save();
        mCanvas.translate(-mLayer.getX(), -mLayer.getY());
        // draw the snapshot over the changed area to restore the old state
        mCanvas.drawBitmap(mSnapshotBitmap, mStrokeBounds.left, mStrokeBounds.top, mRestorePaint);
        mCanvas.restore();

        // release the old snapshot
        mSnapshotBitmap.recycle();
        mSnapshotBitmap = b;
    }

    @Override
    public List<String> getActionInfo() {
        List<String> info = new ArrayList<String>();

        if (StringUtils.isNotEmpty(mStrokeInfo)) {
            info.add(mStrokeInfo);
        }

        return info;
    }
}
