package com.bralelio.appimage.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A rectangular shape which allows the
 * user to crop the top-level background canvas.
 */

public class BackgroundCropShape extends TouchableShape {

    public static final float SCALE = 0.85f;

    protected final RectF mRect = new RectF();  // Local rectangle.
    private final Paint mCropAreaOverlayPaint = new Paint();
    private final Bitmap mCropAreaOverlay;
    private final Canvas mCropAreaOverlayCanvas;
    private final Matrix mCropAreaOverlayInverse;

    /**
     * Creates a new rectangular shape.
     *
     * @param rect       The rectangle to apply on.
     * @param matrix     The canvas matrix that this shape needs to apply to.
     * @param width      The width of the cropped result.
     * @param height     The height of the cropped result.
     * @param bgTexWidth The width of the background texture.
     * @param bgTexHeight The height of the background texture.
     */
    public BackgroundCropShape(Rect rect, Matrix matrix, int width, int height, int bgTexWidth, int bgTexHeight) {
        super(rect, matrix, width, height);

        mRect.set(rect);

        // The overlay is sized to the background texture, not the view, and is allocated once and
        // reused on every draw. ARGB_8888 gives it an alpha channel so a transparent hole can be
        // cut in it.
        mCropAreaOverlay = Bitmap.createBitmap(bgTexWidth, bgTexHeight, Bitmap.Config.ARGB_8888);
        // DST_OUT clears destination pixels wherever the source is drawn, so drawing the crop
        // shape with this paint punches a transparent hole through the opaque fill.
        mCropAreaOverlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mCropAreaOverlayCanvas = new Canvas(mCropAreaOverlay);
        mCropAreaOverlayInverse = new Matrix();
    }

    @Override
    public void onDrawNonSelectedArea(Canvas zoomAndPanCanvas) {
        // Color the background texture opaquely.
        mCropAreaOverlay.eraseColor(Color.TRANSPARENT);
        // The bitmap persists between frames, so it is erased first; without that, the previous
        // frame's hole and fill would pile up. The fill must come before the cut.
        mCropAreaOverlayCanvas.drawPaint(mNonSelectedAreaPaint);

        // Clear out the crop area.
        mCropAreaOverlayCanvas.setMatrix(mCropAreaOverlayInverse);
        // mCropAreaOverlayInverse is never changed from a new Matrix, so mRect is drawn in raw
        // overlay pixels.
        onDrawSelectedArea(mRect, mCropAreaOverlayCanvas, mCropAreaOverlayPaint);

        // Draw to the zoom-and-pan canvas.
        zoomAndPanCanvas.drawBitmap(mCropAreaOverlay, 0, 0, null);
    }

    // Override by subclasses.
    protected void onDrawSelectedArea(RectF rect, Canvas canvas, Paint paint) {
        // Overrides draw their own outline with the given paint; because that paint carries
        // DST_OUT, whatever is drawn becomes transparent.
        canvas.drawRect(rect, paint);
    }

    @Override
    public void onDrawOutline(Canvas canvas, float margin) {
        canvas.drawRect(mRect, mOutlinePaint);
    }

    @Override
    public CropData cropBitmap(Bitmap fullBitmap) {
        // Do not process areas outside the background bitmap (or the screen).
        RectF intersect = new RectF();
        // If the rects do not overlap, setIntersect returns false and leaves intersect empty, so
        // width and height are 0 and null is returned below.
        intersect.setIntersect(mRect, new RectF(mCroppableArea));

        final int width = Math.round(intersect.width());
        final int height = Math.round(intersect.height());
        // Sizes are rounded, so a 0.4 px wide overlap becomes 0 and returns null rather than
        // reaching createBitmap with a zero size.
        if (width <= 0 || height <= 0) return null;

        // Create a bitmap to draw the cropped area into.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Crop the bitmap.
        canvas.translate(-intersect.left, -intersect.top);
        // The translate puts the intersection's top-left at the bitmap origin, and the bitmap
        // bounds clip everything outside it.
        canvas.drawBitmap(fullBitmap, mMatrix, null);

        // Scale the bitmap to the canvas size.
        bitmap = Bitmap.createScaledBitmap(bitmap, mMaxWidth, mMaxHeight, true);

        // The bitmap has already been stretched to mMaxWidth by mMaxHeight, so its aspect ratio
        // follows those values rather than the crop rect.
        return new CropData(bitmap, 0, 0, 1.0f);
    }

    @Override
    protected Path getCropPath() {
        // Unused
        return null;
    }

    /**
     * Under one pixel in either dimension counts as empty, for example a 0.5 by 200 rect.
     */
    @Override
    public boolean isEmpty() {
        // The shape is empty if it has no area.
        return mRect.width() < 1 || mRect.height() < 1;
    }

    @Override
    public int getMode(MotionEvent event) {
        // Unused
        return 0;
    }

    @Override
    public void resize(MotionEvent event) {
        // Unused
    }

    @Override
    public void move(MotionEvent event) {
        // Unused
    }

    @Override
    public void createPath(MotionEvent event) {
        // Unused
    }
}
