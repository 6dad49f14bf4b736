/*
 * Masks the area outside a crop region with translucent black; the region is a rectangle or an
 * oval set through updateCropRect or updateCropCircle. Nothing is drawn while the stored rect is
 * empty. Both updaters rebuild the crop path and invalidate. The oval mode also keeps an
 * inverse-filled copy of the oval and a rect 2 pixels larger on each side. For the oval, the
 * corners inside that larger rect are masked through the inverse path and the rest of the view by
 * four bands around it.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

public class CropLayout extends View {

    private final RectF mCropRect = new RectF();
    private Path mOutsideCirclePath;
    private RectF mOutsideCircleRect;

    private final Paint mOutsidePaint = new Paint();

    private final Path mCropPath;
    private final Paint mVisiblePaint = new Paint();

    private boolean mIsCircular;

    public CropLayout(Context context) {
        super(context);
        mCropPath = new Path();
        init();
    }

    public CropLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCropPath = new Path();
        init();
    }

    public CropLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCropPath = new Path();
        init();
    }

    private void init() {
        // Alpha 210 of 255 leaves about 18% of the content showing through.
        mOutsidePaint.setARGB(210, 0, 0, 0);
        mOutsidePaint.setStyle(Paint.Style.FILL);
        mOutsidePaint.setAntiAlias(true);

        // Color 0 is fully transparent, so drawing the crop path with it at the end of onDraw
        // leaves the pixels unchanged.
        mVisiblePaint.setColor(0);
        mVisiblePaint.setStyle(Paint.Style.FILL);
        mVisiblePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A rect with zero width or height, as before any update call, draws no mask at all.
        if (mCropRect.isEmpty()) {
            return;
        } else {

            canvas.save();

            if (mIsCircular) {
                drawOutsideCircle(canvas);
            } else {
                drawOutsideFallback(canvas, mCropRect);
            }

            canvas.restore();

            canvas.drawPath(mCropPath, mVisiblePaint);
        }

    }

    public void updateCropRect(@NonNull RectF cropRect) {
        mCropRect.set(cropRect);
        mIsCircular = false;
        mCropPath.reset();
        mCropPath.addRect(mCropRect, Path.Direction.CW);
        invalidate();
    }

    public void updateCropCircle(@NonNull RectF cropRect) {
        mCropRect.set(cropRect);
        mIsCircular = true;

        mCropPath.reset();
        mCropPath.addOval(mCropRect, Path.Direction.CW);

        mOutsideCirclePath = new Path(mCropPath);
        // The inverse fill covers everything outside the oval; clipped to the slightly larger rect
        // it paints only the corners between the oval and its bounds.
        mOutsideCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        mOutsideCircleRect = new RectF(mCropRect.left - 2, mCropRect.top - 2, mCropRect.right + 2,
                mCropRect.bottom + 2);

        invalidate();
    }

    private void drawOutsideFallback(Canvas canvas, RectF rect) {
        // Top and bottom bands span the full width while the side bands run only between rect.top
        // and rect.bottom, so no pixel gets the translucent paint twice and turns darker.
        canvas.drawRect(0, 0, canvas.getWidth(), rect.top, mOutsidePaint);
        canvas.drawRect(0, rect.bottom, canvas.getWidth(), canvas.getHeight(), mOutsidePaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, mOutsidePaint);
        canvas.drawRect(rect.right, rect.top, canvas.getWidth(), rect.bottom, mOutsidePaint);
    }

    private void drawOutsideCircle(Canvas canvas) {
        // draw a mask over the parts that should be transparent
        canvas.save();
        canvas.clipRect(mOutsideCircleRect);
        canvas.drawPath(mOutsideCirclePath, mOutsidePaint);
        canvas.restore();

        drawOutsideFallback(canvas, mOutsideCircleRect);
    }
}
