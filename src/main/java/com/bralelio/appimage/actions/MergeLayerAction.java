/*
 * Merges a layer into the nearest visible layer beneath it, replacing both in the sketch with one
 * new drawing layer, and puts the two originals back on undo. The constructor fixes both indices
 * and the target layer, so the sketch's layer order must not change before execute. The first
 * execute renders target then layer into a bitmap sized to their joint bounds clipped to the
 * canvas and copies opacity, effects, assets and the DRM flag to it; later executes reuse that
 * result.
 */
package com.bralelio.appimage.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.bralelio.appimage.model.DrawingLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;

public class MergeLayerAction extends Action {

    private final Sketch mSketch;

    private final Context mContext;

    private final Layer mLayer;

    private final int mIndex;

    private final Layer mTargetLayer;

    private final int mTargetIndex;

    private DrawingLayer mResultLayer;

    private final boolean mIsSignificant;

    public MergeLayerAction(Context context, Sketch sketch, Layer layer, boolean isSignificant) {
        mContext = context;
        mSketch = sketch;
        mLayer = layer;
        mIsSignificant = isSignificant;
        // Throws IllegalStateException when the layer is the bottom one or every layer below it is
        // hidden.
        mIndex = mSketch.indexOfLayer(mLayer);
        mTargetIndex = findMergeTarget(mSketch, mIndex);
        if (mTargetIndex == -1) {
            throw new IllegalStateException("No visible layer to merge into");
        }
        mTargetLayer = mSketch.getLayer(mTargetIndex);
    }

    @Override
    public boolean isSignificant() {
        return mIsSignificant;
    }

    /**
     * Walks downward from the layer just below index, skipping hidden layers; returns -1 if index
     * is below 1 or none is visible. Example: index 3 with layer 2 hidden and layer 1 visible
     * returns 1.
     */
    public static int findMergeTarget(Sketch sketch, int index) {
        if (index < 1) {
            return -1;
        }
        int targetIndex = index - 1;
        while (targetIndex >= 0
                && !sketch.getLayer(targetIndex).isVisible()) {
            targetIndex--;
        }
        return targetIndex;
    }

    @Override
    public void execute() {
        // A null result marks the first run; redo skips straight to the layer swap using the
        // stored result.
        if (mResultLayer == null) {
            // shrink the layers to their content
            mLayer.shrink();
            mTargetLayer.shrink();

            // compute result layer bounds
            Rect bounds = mLayer.computeEnclosingRect();
            bounds.union(mTargetLayer.computeEnclosingRect());
            if (!bounds.intersect(0, 0, mSketch.getWidth(), mSketch.getHeight())) {
                // bounds are outside the canvas -> no need to keep the layer
                mSketch.removeLayer(mLayer);
                return;
            }
            int width = Math.max(1, bounds.width());
            int height = Math.max(1, bounds.height());

            mResultLayer = new DrawingLayer(mContext, width, height, mSketch.getNewIndex(),
                    mSketch.getWidth(), mSketch.getHeight());

            Canvas canvas = new Canvas(mResultLayer.getBitmap());
            // Layers render in sketch coordinates, so shifting by the bounds origin puts the
            // bounds' top-left at pixel (0,0) of the result bitmap.
            canvas.translate(-bounds.left, -bounds.top);

            // optimization - change layer effects to 'identity'
            // if both layers have the same effects
            boolean isHueReset = false;
            boolean isOpacityReset = false;
            int oldTargetHue = mTargetLayer.getHue();
            int oldTargetSaturation = mTargetLayer.getSaturation();
            int oldTargetBrightness = mTargetLayer.getBrightness();

            // Effects are baked out only when both layers have them enabled with identical
            // non-zero hue, saturation and brightness; the raw pixels are merged and the shared
            // settings go on the result instead.
            if (mTargetLayer.isEffectsEnabled() && mLayer.isEffectsEnabled()
                    && (oldTargetHue != 0 || oldTargetSaturation != 0 || oldTargetBrightness != 0)
                    && oldTargetHue == mLayer.getHue()
                    && oldTargetSaturation == mLayer.getSaturation()
                    && oldTargetBrightness == mLayer.getBrightness()) {
                isHueReset = true;

                mTargetLayer.setEffectsEnabled(false);
                mLayer.setEffectsEnabled(false);
            }
            int oldOpacity = mTargetLayer.getOpacity();
            // With a shared opacity below 255, both render fully opaque and the result takes that
            // opacity once; two layers at 128 give a result at 128 rather than pixels already
            // faded by 128.
            if (oldOpacity == mLayer.getOpacity() && oldOpacity < 255) {
                isOpacityReset = true;
                mTargetLayer.setOpacity(255);
                mLayer.setOpacity(255);
            }

            // merge layers
            mTargetLayer.render(canvas);
            mLayer.render(canvas);

            mResultLayer.setPosition(bounds.left, bounds.top);
            mResultLayer.setContentBounds(new Rect(0, 0, bounds.width(), bounds.height()));

            mResultLayer.addAssets(mTargetLayer.getAssetIds());
            mResultLayer.addAssets(mLayer.getAssetIds());

            // restore the original opacity and effects
            if (isOpacityReset) {
                mTargetLayer.setOpacity(oldOpacity);
                mLayer.setOpacity(oldOpacity);
                mResultLayer.setOpacity(oldOpacity);
            }
            if (isHueReset) {
                mTargetLayer.setEffectsEnabled(true);
                mLayer.setEffectsEnabled(true);
                mResultLayer.setHue(oldTargetHue);
                mResultLayer.setSaturation(oldTargetSaturation);
                mResultLayer.setBrightness(oldTargetBrightness);
                mResultLayer.setEffectsEnabled(true);
            }
            // Only the case where the merged layer alone is protected depends on pixels; otherwise
            // the result is protected if either source is.
            if (mLayer.isDrmProtected() && !mTargetLayer.isDrmProtected()) {
                // the DRM flag is kept unless the result completely covers the protected layer
                mResultLayer.setDrmProtected(!covers(mResultLayer, mLayer));
            } else {
                mResultLayer.setDrmProtected(mTargetLayer.isDrmProtected() || mLayer.isDrmProtected());
            }
        }

        // replace layers with result layer
        mSketch.removeLayer(mIndex);
        mSketch.removeLayer(mTargetIndex);
        mSketch.addLayer(mTargetIndex, mResultLayer);
    }

    /**
     * Renders the background layer at quarter scale into an alpha-only bitmap, then draws the
     * result with DST_OUT to erase wherever it has coverage; a leftover equal to a fresh blank
     * bitmap means nothing shows through. A 1000x800 sketch compares 250x200 bitmaps.
     */
    private boolean covers(Layer resultLayer, Layer backgroundLayer) {
        int scaledWidth = mSketch.getWidth() / 4;
        int scaledHeight = mSketch.getHeight() / 4;

        // empty bitmap to compare against
        Bitmap comparisonBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ALPHA_8);

        // draw the backgroundLayer under the result layer to calculate the
        // intersection of the two layers
        Bitmap backgroundCompareBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ALPHA_8);
        Canvas backgroundCompareCanvas = new Canvas(backgroundCompareBitmap);
        backgroundCompareCanvas.scale(1.0f / 4, 1.0f / 4);
        Paint withoutDstPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        withoutDstPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        backgroundLayer.render(backgroundCompareCanvas);
        resultLayer.draw(backgroundCompareCanvas, withoutDstPaint);

        // if the resulting bitmap is empty, the new layer covers the other layer completely
        return backgroundCompareBitmap.sameAs(comparisonBitmap);
    }

    @Override
    public void undo() {
        // Removes the result from the target's slot, then reinserts in ascending index order so
        // each layer lands back at its recorded position.
        mSketch.removeLayer(mTargetIndex);
        mSketch.addLayer(mTargetIndex, mTargetLayer);
        mSketch.addLayer(mIndex, mLayer);
    }

    @Override
    public long getMemoryCost() {
        return mLayer.getMemoryCost() + mTargetLayer.getMemoryCost();
    }
}
