/*
 * Draws a photo bitmap over the background color and lets the user drag it inside a crop frame,
 * snapping its edges to the frame's edges. handleTouch passes every event to a scale and a
 * rotation detector and turns single-finger drags into move() calls, measuring each delta from the
 * previous event's coordinates. move() acts only after setCropMode has supplied a shape. It
 * smooths the deltas to get a direction, shifts mX/mY, and at rotations that are multiples of 90
 * compares getImageRectangle with the crop area to snap or release each axis.
 */
package com.bralelio.appimage.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.ui.TouchableShape;
import com.bralelio.appimage.utils.RotationGestureDetector;

import java.util.List;
import java.util.Map;

public class BackgroundImageLayer extends BackgroundLayer {
    
    public final static String ELEMENT_BG_IMAGE = "background_image";
    public final static String ATTRIBUTE_IMAGE = "image";

    /**
     * Filtered fill paint carrying the layer alpha; applyDrawingParams sets it up again whenever
     * color or alpha really changes.
     */
    private final Paint mBitmapPaint = new Paint();
    
    // used for crop mode. null if a layer is not in crop mode. 
    private TouchableShape mCropMode;
    
    /**
     * Created on the first handleTouch call because it needs a Context, then reused for later
     * gestures.
     */
    private ScaleGestureDetector mScaleDetector;
    private final RotationGestureDetector mRotationDetector;
    
    /**
     * True until one MOVE has arrived since the last down, pointer change, cancel or selection;
     * that MOVE only records coordinates, so no delta spans a jump between fingers.
     */
    private boolean mFirstMove = true;
    private float mOldX = INVALID_COORDINATE, mOldY = INVALID_COORDINATE;

    private static final float INVALID_COORDINATE = -1;

     /**
     * Weight of the smoothing for the current measurement. The former accumulated value * (1 - DELTA_WEIGHT).
     */
    private static final float DELTA_WEIGHT = 0.4f;

    /**
     * Accumulated deltas in X and Y coordinates
     */
    private float mAccDx, mAccDy;

    /**
     * Touched point coordinate synched with translation from the matrix.
     */
    private float mRealX, mRealY;
    /**
     * True while that axis is held at a crop edge; move() then leaves the axis position alone
     * until isMovingTowardsSnap releases it.
     */
    private boolean mIsSnappedHorizontally;
    private boolean mIsSnappedVertically;
    /**
     * Snap distance in pixels: 6 dp times the display density, e.g. 12 px at density 2.
     */
    private final float SNAP_SENSITIVITY;
    private static final float SNAP_SENSITIVITY_DP = 6;

    /**
     * Alpha starts fully opaque here rather than at the base default.
     */
    public BackgroundImageLayer(Context context, int color, Bitmap bitmap, float x, float y, float rotation, float scaleFactor,
            int layerId, int psdWidth, int psdHeight) {
        super(bitmap, x, y, rotation, scaleFactor, layerId, psdWidth, psdHeight);
        
        mColor = color;
        mRotationDetector = new RotationGestureDetector(new RotationGestureListener(this));
        mAlpha = MAX_ALPHA;
        SNAP_SENSITIVITY = SNAP_SENSITIVITY_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Color, alpha and visibility come from the base constructor; the bitmap is loaded only when
     * the image attribute is present, and the paint then takes the parsed alpha.
     */
    public BackgroundImageLayer(Context context, Map<String, String> attributes, String imagesRoot, int psdWidth, int psdHeight) {
        super(attributes, psdWidth, psdHeight);
       
        String filename = attributes.get(ATTRIBUTE_IMAGE);
        if (filename != null) {
            mBitmap = SketchFileUtils.loadLayerImage(imagesRoot, filename, false);
        }               
        applyDrawingParams();
        mRotationDetector = new RotationGestureDetector(new RotationGestureListener(this));
        SNAP_SENSITIVITY = SNAP_SENSITIVITY_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public String getAnalyticsInfo() {
        return ELEMENT_BG_IMAGE;
    }
    
    @Override
    public String getName() {
        return ELEMENT_BG_IMAGE;
    }
    
    @Override
    public List<Pair<String, String>> storeLayer(LayerStorageManager storageManager) {
        List<Pair<String, String>> attributes = super.storeLayer(storageManager);
        Pair<String, String> pair = Pair.create(ATTRIBUTE_IMAGE, storageManager.saveLayerBitmap(mBitmap, getId(), isDirty()));
        attributes.add(pair);
        
        return attributes;
    }
    
    @Override
    protected void applyDrawingParams() {
        mBitmapPaint.setStyle(Paint.Style.FILL);
        mBitmapPaint.setFilterBitmap(true);
        mBitmapPaint.setAlpha(mAlpha);
    }
    
    @Override
    public void onLayerSelected() {
        // Makes the next MOVE only record coordinates, so a stale mOldX/mOldY from an earlier
        // touch sequence never becomes a delta origin.
        mFirstMove = true;
    }

    @Override
    public boolean isBitmapReadOnly() {
        return true;
    }
    
    @Override
    public boolean handleTouch(Context ctx, MotionEvent event, MotionEvent prevEvent, float touchTolerance) {
        if (mScaleDetector == null) {
            mScaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureListener(this));
        }
        
        // Both detectors see every event, so a gesture can start as soon as a second pointer
        // appears.
        mScaleDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);
        
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mFirstMove = true;
            break;
            
        case MotionEvent.ACTION_MOVE:
            if (mFirstMove) {
                mFirstMove = false;
            } else if (!mScaleDetector.isInProgress() && !mRotationDetector.isInProgress()){
                final float x = event.getX(), y = event.getY();
                move(x - mOldX, y - mOldY);
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_CANCEL:
            // After ACTION_POINTER_UP, getX may refer to a different finger; resetting the flag
            // prevents a jump.
            mFirstMove = true;
        default:
            break;
        }
        mOldX = event.getX();
        mOldY = event.getY();
        return true;
    }

    @Override
    public void move(float dx, float dy) {
        // Outside crop mode the image cannot be dragged.
        if (mCropMode == null) {
            return;
        }
       
        // Exponential smoothing: with mAccDx = 10 and dx = -5 the result is 10*0.6 + -5*0.4 = 4,
        // so a brief reverse jitter does not flip the direction used for snapping.
        mAccDx = mAccDx * (1 - DELTA_WEIGHT) + dx * DELTA_WEIGHT;
        mAccDy = mAccDy * (1 - DELTA_WEIGHT) + dy * DELTA_WEIGHT;
        final boolean movingRight = mAccDx > 0, movingDown = mAccDy > 0;
        // mRealX/mRealY follow the finger without snapping, so isMovingTowardsSnap can tell when a
        // snapped drag has passed the held position or turned back.
        mRealX = mRealX + dx;
        mRealY = mRealY + dy;

        if (mIsSnappedVertically) {
            // Snapped at mY = 46 with mRealY = 50 while moving up: the axis stays held until
            // mRealY reaches 46 or below, and once the smoothed direction turns downward it
            // releases at once.
            mIsSnappedVertically = isMovingTowardsSnap(mRealY, mY, movingDown);
        } 
        if (!mIsSnappedVertically) {
            mY = mY + dy;
            updateMatrix();
        }

        if (mIsSnappedHorizontally) {
            mIsSnappedHorizontally = isMovingTowardsSnap(mRealX, mX, movingRight);
        }
        if (!mIsSnappedHorizontally) {
            mX = mX + dx;
            updateMatrix();
        }
        
        // Snapping runs only for axis-aligned rotations, since getImageRectangle computes bounds
        // for 0, ±90, ±180 and ±270 degrees.
        boolean shapingMode = getRotationAngle() % 90 == 0;
        
        if (shapingMode) {
            // if moved vertically
            final RectF imageRectangle = getImageRectangle();
            final RectF cropArea = mCropMode.getCropArea();

            if (!mIsSnappedVertically) {
                // Image top 104, crop top 100, moving up, sensitivity 6: the gap of 4 is in range,
                // so mRealY takes the unsnapped mY (say 50) and mY becomes 50 + 100 - 104 = 46.
                // Top is tested before bottom.
                if (shouldSnap(imageRectangle.top, cropArea.top, movingDown)) {
                    mRealY = mY;
                    mY = mY + cropArea.top - imageRectangle.top;
                    mIsSnappedVertically = true;
                } else if (shouldSnap(imageRectangle.bottom, cropArea.bottom, movingDown)) {
                    mRealY = mY;
                    mY = mY + cropArea.bottom - imageRectangle.bottom;
                    mIsSnappedVertically = true;
                }
            }

            // if moved horizontally
            if (!mIsSnappedHorizontally) {
                if (shouldSnap(imageRectangle.left, cropArea.left, movingRight)) {
                    mRealX = mX;
                    mX = mX + cropArea.left - imageRectangle.left;
                    mIsSnappedHorizontally = true;
                } else if (shouldSnap(imageRectangle.right, cropArea.right, movingRight)) {
                    mRealX = mX;
                    mX = mX + cropArea.right - imageRectangle.right;
                    mIsSnappedHorizontally = true;
                }
            }
        }
        mIsDirty = true;
        updateMatrix();
    }

    private boolean shouldSnap(float value, float snappedTo, boolean movingRight) {
        // The edge must be closer than SNAP_SENSITIVITY and still approaching, so an edge that has
        // just passed the target is not pulled back. The last parameter serves both axes.
        return Math.abs(snappedTo - value) < SNAP_SENSITIVITY && isMovingTowardsSnap(value, snappedTo, movingRight);
    }
    
    /**
     * Maps an empty rect at the image origin through the matrix to find that corner, then extends
     * the opposite sides according to where the rotation turns the axes. At 90 degrees the width
     * runs down and the height runs left. Other angles give a zero-size rect.
     */
    private RectF getImageRectangle() {
        final float rotationAngle = getRotationAngle();
        final RectF imageRect = new RectF();
        final float scaleFactor = getScaleFactor();
        getMatrix().mapRect(imageRect);

        if (rotationAngle == 0) {
            imageRect.bottom += mHeight * scaleFactor;
            imageRect.right += mWidth * scaleFactor;
        } else if (rotationAngle == 90 || rotationAngle == -270) {
            imageRect.left -= mHeight * scaleFactor;
            imageRect.bottom += mWidth * scaleFactor;
        } else if (rotationAngle == 180 || rotationAngle == -180) {
            imageRect.top -= mHeight * scaleFactor;
            imageRect.left -= mWidth * scaleFactor;
        } else if (rotationAngle == 270 || rotationAngle == -90) {
            imageRect.top -= mWidth * scaleFactor;
            imageRect.right += mHeight * scaleFactor;
        }
        
        return imageRect;
    }
    
    @Override
    public boolean inEditMode() {
        return mCropMode != null; 
    }
    
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The base fills the sketch with the color, then the bitmap goes on top, and the crop
        // frame is drawn last so it stays visible.
        super.draw(canvas, paint);
        
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, getMatrix(), mBitmapPaint);
        }
        if (mCropMode != null) {
            mCropMode.draw(canvas);
        }
    }
    
    @Override
    public void drawThumb(Canvas canvas, int thumbWidth, int thumbHeight) {
        // For a 1000x500 sketch in a 100x100 thumb: scale = min(0.1, 0.2) = 0.1 and the
        // translation (-450, -200) puts the center (500, 250) at (50, 50), giving a 100x50 image
        // centered vertically.
        final float scaleW = (float)thumbWidth / (float)mSketchWidth;
        final float scaleH = (float)thumbHeight / (float)mSketchHeight;
        float scale = Math.min(scaleW, scaleH);
        
        canvas.save();
        canvas.scale(scale, scale,  thumbWidth / 2f, thumbHeight / 2f);
        canvas.translate(0.5f * (thumbWidth - mSketchWidth), 0.5f * (thumbHeight - mSketchHeight));
        draw(canvas, mBitmapPaint);
        canvas.restore();
    }

    @Override
    public void setTexture(Texture texture) {
    }
    
    @Override
    public Texture getTexture() {
        // A new Texture named "photo" wrapping the current bitmap is built on each call.
        return new Texture("photo", null, mBitmap, false);
    }

    @Override
    public void onDestroyActionMode() {
        mRotationDetector.reset();
    }
    
    @Override
    public boolean onCreateActionMenu(Menu menu, ViewGroup view) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        return false;
    }
    
    public void setCropMode(TouchableShape cropMode) {
        // Passing null leaves crop mode: move() ignores drags and inEditMode() returns false.
        mCropMode = cropMode;
    }
    
    /**
     * @param position
     *            position of the currently moving object
     * @param snapTo
     *            position of the snap-to line
     * @param movingForward
     *            if the object is moving forward or go back (as in left-to-right)
     * @return true if moving towards the snap line, false if object's moving outside of the snap area
     */
    private boolean isMovingTowardsSnap(float position, float snapTo, boolean movingForward) {
        // Moving forward at 98 toward 100 returns true; at 100 or beyond it returns false, and the
        // backward case is mirrored.
        if (movingForward && position >= snapTo) {
            return false;
        } else if (!movingForward && position <= snapTo) {
            return false;
        }        
        return true;
    }
}
