/*
 * Smears existing layer pixels along a stroke. At a stroke's first point, draw copies the
 * sampler's output into a full-size blend buffer, clears a matching stroke buffer and draws
 * nothing. At each later point it takes a square stamp from the blend buffer at the previous
 * point, masks it with a radial falloff scaled by strength, and blends it at the current point
 * into both buffers, so later pickups see the smeared pixels. setTarget must come before draw, and
 * reset makes the next draw resample the layer.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.nio.ByteBuffer;

/**
 * Mutating brush mark using a sample of the layer as its "paint"
 *
 * Uses a mask buffer to cache the gradient fill of the brush tip
 *
 */
class SmudgeMark implements BrushMark {
    private final Canvas mSampledCanvas = new Canvas();
    private Bitmap mSampledBitmap;

    /**
     * Both buffers match the sampled bitmap's size and are created only on the first
     * prepareBuffers call, then reused.
     */
    private PixelBuffer mBlendBuffer;
    private PixelBuffer mStrokeBuffer;

    private byte[] mMask;

    private float mStrength;
    private final Paint mSrcPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PixelBuffer mStamp;
    private final Rect mStampRect = new Rect();
    private Stroke.Sampler mSampler;
    /**
     * Null between strokes; while it is null, the next draw starts a new stroke instead of
     * stamping.
     */
    private StrokePoint mLastPoint;

    public SmudgeMark() {
        mSrcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setTarget(Stroke.Sampler renderer) {
        mSampler = renderer;
    }

    public void setStrength(float opacity) {
        mStrength = Math.max(0, Math.min(1, opacity));
    }

    @Override
    public void draw(Canvas canvas, StrokePoint point, RectF bounds) {
        if (mSampler == null) {
            return;
        }

        if (mLastPoint == null) {
            prepareBuffers();
            mLastPoint = new StrokePoint(point);
        }
        else {
            // The stamp side covers the point's diameter, e.g. radius 4.3 gives ceil(8.6) = 9
            // pixels; the stamp and the mask are rebuilt only when this size changes.
            final int stampSize = (int) Math.ceil(point.radius * 2);

            if (mStamp == null || stampSize != mStamp.getWidth()) {
                mStamp = new PixelBuffer(stampSize, stampSize);
            }

            if (mMask == null || stampSize * stampSize != mMask.length) {
                updateMask(stampSize);
            }

            // Sampling at the previous point and blending at the current one is what drags pixels
            // along the stroke direction.
            mBlendBuffer.sample(mStamp, (int) (mLastPoint.x - point.radius), (int) (mLastPoint.y - point.radius));
            // Maps strength onto 0..255: strength 1.0 gives 256, which is capped to 255, and 0.5
            // gives 128.
            final int opacity = Math.min((int) (mStrength * 256), 255);
            mStamp.applyMask(mMask, opacity);
            final int x = (int) (point.x - point.radius), y = (int) (point.y - point.radius);
            mStamp.blend(mBlendBuffer, x, y);
            mStamp.blend(mStrokeBuffer, x, y);
            mStampRect.set(x, y, x + mStamp.getWidth(), y + mStamp.getHeight());
            // SRC mode copies the stamp rectangle of the stroke buffer over the canvas instead of
            // blending it a second time.
            mStrokeBuffer.render(canvas, mStampRect, x, y, mSrcPaint);
            mLastPoint.set(point);
            bounds.set(mStampRect);
        }
    }

    private void prepareBuffers() {
        final Rect bounds = mSampler.getBounds();

        if (mSampledBitmap == null || mBlendBuffer == null) {
            mSampledBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            mSampledCanvas.setBitmap(mSampledBitmap);
            mBlendBuffer = new PixelBuffer(mSampledBitmap.getWidth(), mSampledBitmap.getHeight());
            mStrokeBuffer = new PixelBuffer(mSampledBitmap.getWidth(), mSampledBitmap.getHeight());
        }

        // Erasing first keeps pixels from an earlier stroke out of the new sample.
        mSampledBitmap.eraseColor(0);
        mSampler.sample(mSampledCanvas);
        mBlendBuffer.copyFrom(mSampledBitmap);
        mStrokeBuffer.clear();
    }

    @Override
    public void reset() {
        mLastPoint = null;
    }

    @Override
    public float getRatio() {
        return 1;
    }

    /**
     * Builds an ALPHA_8 mask with one byte per stamp pixel, fully opaque out to half the radius
     * and fading to transparent at the edge; it reads its size from mStamp, which draw resizes
     * before calling this.
     */
    private void updateMask(int size) {
        final float cx = mStamp.getWidth() / 2.0f;
        final Shader mask = new RadialGradient(cx, cx, cx, new int[] {
                0xff000000,
                0xff000000,
                0x00000000,
        }, new float[] {
                0, .5f, 1,
        }, Shader.TileMode.CLAMP);

        final Paint paint = new Paint();
        paint.setShader(mask);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, mStamp.getWidth(), mStamp.getHeight(), paint);
        final ByteBuffer buffer = ByteBuffer.allocate(mStamp.getWidth() * mStamp.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        mMask = buffer.array();
    }
}
