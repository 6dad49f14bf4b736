package com.bralelio.appimage.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.model.DrawingLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.utils.BitmapUtils;

/**
 * Copies and/or cuts the pixels of a layer inside a selected region. The paste types put the
 * pixels on a new layer directly above the target; the cut types clear them from the target.
 */
public class CopyPasteAction extends Action {

    public enum Type {
        COPY_AND_PASTE,
        CUT_AND_PASTE,
        CUT
    }

    public interface OnLayerCreatedListener {
        void onLayerCreated(Layer layer);
    }

    private final Context mContext;

    private final Sketch mSketch;

    private final Layer mTarget;

    private final Type mType;

    /** The selection in sketch coordinates. */
    private final Path mPath;

    /** The part of the target's content inside the selection, in sketch coordinates. */
    private final Rect mBounds = new Rect();

    private final boolean mFullyContained;

    private OnLayerCreatedListener mListener;

    private DrawingLayer mNewLayer;

    private Bitmap mOldBitmap;

    private Bitmap mCutBitmap;

    public CopyPasteAction(Context context, Sketch sketch, Layer target, Type type,
            SelectedRegion region) {
        mContext = context;
        mSketch = sketch;
        mTarget = target;
        mType = type;
        mPath = region.getPath();

        Rect content = target.computeEnclosingRect();
        Path contentPath = new Path();
        contentPath.addRect(new RectF(content), Path.Direction.CW);
        Path outside = new Path(contentPath);
        outside.op(mPath, Path.Op.DIFFERENCE);
        mFullyContained = !content.isEmpty() && outside.isEmpty();

        Path inside = new Path(contentPath);
        inside.op(mPath, Path.Op.INTERSECT);
        RectF insideBounds = new RectF();
        inside.computeBounds(insideBounds, true);
        if (!inside.isEmpty()) {
            insideBounds.roundOut(mBounds);
        }
    }

    public void setOnLayerCreatedListener(OnLayerCreatedListener listener) {
        mListener = listener;
    }

    /**
     * False when the selection holds none of the target's content.
     */
    public boolean hasEffect() {
        return !mBounds.isEmpty();
    }

    /**
     * True when all of the target's content lies inside the selection.
     */
    public boolean wasFullyContained() {
        return mFullyContained;
    }

    @Override
    public void execute() {
        // The pixels are taken on the first call only; redo reuses them.
        if (mNewLayer == null && mType != Type.CUT) {
            mNewLayer = new DrawingLayer(mContext, mBounds.width(), mBounds.height(),
                    mSketch.getNewIndex(), mSketch.getWidth(), mSketch.getHeight());
            Canvas canvas = new Canvas(mNewLayer.getBitmap());
            canvas.translate(-mBounds.left, -mBounds.top);
            canvas.clipPath(mPath);
            mTarget.draw(canvas, null);
            mNewLayer.setPosition(mBounds.left, mBounds.top);
            mNewLayer.setContentBounds(new Rect(0, 0, mBounds.width(), mBounds.height()));
            mNewLayer.setOpacity(mTarget.getOpacity());
            mNewLayer.setBlendMode(mTarget.getBlendMode());
        }
        if (mCutBitmap == null && mType != Type.COPY_AND_PASTE) {
            mOldBitmap = mTarget.getBitmap();
            mCutBitmap = mOldBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The selection is mapped into the bitmap through the inverse of the layer transform.
            Matrix toBitmap = new Matrix();
            mTarget.getMatrix().invert(toBitmap);
            if (mTarget.isFlipped()) {
                toBitmap.postScale(-1, 1, mTarget.getWidth() / 2f, mTarget.getHeight() / 2f);
            }
            Path path = new Path(mPath);
            path.transform(toBitmap);
            Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            new Canvas(mCutBitmap).drawPath(path, clear);
        }

        if (mCutBitmap != null) {
            mTarget.setBitmap(mCutBitmap);
        }
        if (mNewLayer != null) {
            mSketch.addLayer(mSketch.indexOfLayer(mTarget) + 1, mNewLayer);
            if (mListener != null) {
                mListener.onLayerCreated(mNewLayer);
            }
        }
        mSketch.notifyChanged();
    }

    @Override
    public void undo() {
        if (mNewLayer != null) {
            mSketch.removeLayer(mNewLayer);
        }
        if (mOldBitmap != null) {
            mTarget.setBitmap(mOldBitmap);
        }
        mSketch.notifyChanged();
    }

    @Override
    public long getMemoryCost() {
        // The target's bitmap before the cut is kept only by this action.
        return mOldBitmap != null ? BitmapUtils.getAllocationByteCount(mOldBitmap) : 0L;
    }
}
