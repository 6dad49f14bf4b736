package com.bralelio.appimage.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A crop selection the user moves, resizes or draws by touch, in sketch coordinates. mMatrix is the
 * layer's own matrix, so the shape follows the layer.
 */
public abstract class TouchableShape {

    /** Modes returned by getMode: 0 none, 1 move, 2 resize, 3 draw a path. */
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_RESIZE = 2;
    private static final int MODE_PATH = 3;

    /**
     * A cropped bitmap and where it goes: x and y in sketch coordinates, at the given scale.
     */
    public static class CropData {
        public final Bitmap bitmap;
        public final float x;
        public final float y;
        public final float scale;

        public CropData(Bitmap bitmap, float x, float y, float scale) {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    protected final Matrix mMatrix;
    protected final Rect mCroppableArea;
    protected final int mMaxWidth;
    protected final int mMaxHeight;
    protected float mLastX;
    protected float mLastY;
    protected int mMode = MODE_NONE;
    protected boolean mInverted;
    protected final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mNonSelectedAreaPaint = new Paint();

    public TouchableShape(Rect maxCroppableArea, Matrix matrix, int maxWidth, int maxHeight) {
        mCroppableArea = new Rect(maxCroppableArea);
        mMatrix = matrix;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;

        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(2);
        mOutlinePaint.setColor(Color.WHITE);
        mNonSelectedAreaPaint.setColor(0x99000000);
    }

    public abstract void createPath(MotionEvent event);

    public abstract void resize(MotionEvent event);

    public abstract void move(MotionEvent event);

    public abstract int getMode(MotionEvent event);

    public abstract void onDrawNonSelectedArea(Canvas canvas);

    public abstract void onDrawOutline(Canvas canvas, float scale);

    protected abstract Path getCropPath();

    public abstract boolean isEmpty();

    /**
     * Tints what will be cut away. The outline is drawn separately through onDrawOutline.
     */
    public void draw(Canvas canvas) {
        onDrawNonSelectedArea(canvas);
    }

    /**
     * Returns true while a touch sequence started on the shape.
     */
    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = getMode(event);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mMode == MODE_MOVE) {
                    move(event);
                } else if (mMode == MODE_RESIZE) {
                    resize(event);
                } else if (mMode == MODE_PATH) {
                    createPath(event);
                }
                break;
            default:
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        final boolean handled = mMode != MODE_NONE;
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mMode = MODE_NONE;
        }
        return handled;
    }

    public boolean isInverted() {
        return mInverted;
    }

    /**
     * Switches between keeping the inside and keeping the outside of the shape.
     */
    public void invert() {
        mInverted = !mInverted;
    }

    /**
     * The area the shape may crop within.
     */
    public RectF getCropArea() {
        return new RectF(mCroppableArea);
    }

    /**
     * Draws the bitmap as the layer shows it (through mMatrix) and keeps what the crop path selects,
     * or what it leaves out when inverted. Returns null when nothing remains.
     */
    public CropData cropBitmap(Bitmap bitmap) {
        final Path cropPath = getCropPath();
        if (cropPath == null || isEmpty()) {
            return null;
        }
        final RectF area = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mMatrix.mapRect(area);
        if (!mInverted) {
            final RectF pathBounds = new RectF();
            cropPath.computeBounds(pathBounds, true);
            if (!area.intersect(pathBounds)) {
                return null;
            }
        }
        final Rect bounds = new Rect();
        area.roundOut(bounds);
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return null;
        }

        final Bitmap result = Bitmap.createBitmap(bounds.width(), bounds.height(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.translate(-bounds.left, -bounds.top);
        final Path clip = new Path(cropPath);
        if (mInverted) {
            clip.toggleInverseFillType();
        }
        canvas.clipPath(clip);
        canvas.drawBitmap(bitmap, mMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return new CropData(result, bounds.left, bounds.top, 1.0f);
    }
}
