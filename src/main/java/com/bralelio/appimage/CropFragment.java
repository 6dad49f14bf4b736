/*
 * Lets the user frame an image, loaded from a URI or rendered from a stored sketch, inside a crop
 * rectangle, and reports that rectangle's corners in bitmap pixels. onCreate reads the arguments,
 * and the first layout pass sizes the crop rectangle and starts the background load. Once the
 * bitmap arrives, an action mode opens and placeImage fits the image through mMatrix. Touches then
 * pan, pinch or rotate that matrix, or, in FREE mode, resize the rectangle. Closing the action
 * mode maps the corners back through the inverted matrix for the listener; BACKDROP and PROFILE
 * also crop and save a PNG in the background, with mBitmapLock deciding who recycles the bitmap.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.ui.CropLayout;
import com.bralelio.appimage.ui.GridCropView;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.RotationGestureDetector;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

import java.util.concurrent.Callable;

public class CropFragment extends Fragment {
    public static final String TAG = "com.bralelio.appimage.CropFragment";

    /**
     * Converted to pixels in onCreate; the result is the lower bound on each crop side in
     * resizeCropRect.
     */
    private static final int SELECTOR_MIN_WIDTH = 50; // in dip
    /**
     * Converted to pixels in onCreate; it is the distance from an edge within which a touch grabs
     * that edge.
     */
    private static final int TOUCH_RADIUS = 25; // in dip

    /**
     * Share of the frame taken by the crop rectangle along its limiting side, e.g. a 1000 px high
     * frame gives a 900 px high rectangle.
     */
    private static final float CROP_VIEW_SCALE_FACTOR = 0.9f;
    /**
     * A rotation within this many degrees of a multiple of 90 is pulled onto it by snapRotate.
     */
    private static final double SNAP_ANGLE = 1f;
    /**
     * Zoom bounds measured relative to mScaleFactorBase; a pinch step that would leave the open
     * range between them is dropped whole.
     */
    private static final float MIN_SCALE_FACTOR = 0.1F;
    private static final float MAX_SCALE_FACTOR = 10F;

    /**
     * Allow a hysteresis of about 0.5% to ease snapping to entire fit scale.
     */
    private static final float SNAP_SCALE_FACTOR = 0.005F;

    /**
     * Bit flags OR-ed into mDragEdge by hitTestCropEdge, e.g. the top-left corner gives TOP | LEFT
     * = 5.
     */
    private static final int TOP = 1;
    private static final int BOTTOM = 1 << 1;
    private static final int LEFT = 1 << 2;
    private static final int RIGHT = 1 << 3;


    private int mTouchRadius;
    private int mMinSide;

    /**
     * Crop rectangle in frame pixels; mTempRect is scratch space for the hit test.
     */
    private final RectF mCropRect = new RectF();
    private final RectF mTempRect = new RectF();
    /**
     * Maps bitmap pixels to frame pixels; the image view, both gesture listeners and the corner
     * mapping all share it.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scale set by placeImage; snapScale pulls the zoom back onto it.
     */
    private float mOriginScale = 1f;
    /**
     * Scale that fits the whole image inside the crop rectangle; it normalises the zoom limits.
     */
    private float mScaleFactorBase = 1f;
    private final float[] mMatrixValues = new float[9];

    /**
     * mDestroyed and mCropRunning are read and cleared under mBitmapLock, so either onDestroy or
     * the background crop recycles the bitmap, whichever finishes last.
     */
    private boolean mDestroyed;
    private boolean mCropRunning;
    private final Object mBitmapLock = new Object();

    /**
     * Stays -1 when the fragment was built from a URI.
     */
    private long mSketchId;
    private Uri mImageUri;

    public static enum Mode {
        FREE, FIT_DEVICE, BACKDROP, PROFILE
    }

    private Mode mMode;

    private Bitmap mImageBitmap;
    private ImageView mCropImage;
    private View mFrameView;
    private CropLayout mCropLayout;
    private ProgressBar mProgressBar;

    private GridCropView mCropRectView;

    /**
     * Edge flags of the current drag, or DRAG_PICTURE to pan the image.
     */
    private int mDragEdge;
    private float mPreviousX;
    private float mPreviousY;
    /**
     * Set on down and pointer changes so the next move is not measured from a stale position.
     */
    private boolean mFirstMove;

    private ScaleGestureDetector mScaleGestureDetector;
    private RotationGestureDetector mRotationGestureDetector;
    /**
     * Captured on the first layout and used by every crop rectangle computation.
     */
    private float mFrameWidth;
    private float mFrameHeight;

    private CropActionListener mCropActionListener;

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        private CropModeMenuItemHolder[] CROP_MODES;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Only FREE and FIT_DEVICE can be switched between; other modes get an empty menu.
            if (mMode == Mode.FREE || mMode == Mode.FIT_DEVICE) {
                CROP_MODES = new CropModeMenuItemHolder[]{createFreeFormItem(), createFitDeviceItem()};
            } else {
                CROP_MODES = new CropModeMenuItemHolder[0];
            }
            for (int i = 0; i < CROP_MODES.length; i++) {
                // The icon resource id doubles as the item id, which onActionItemClicked matches
                // against.
                CROP_MODES[i].item = menu
                        .add(i, CROP_MODES[i].icon, i, CROP_MODES[i].title)
                        .setIcon(CROP_MODES[i].icon);
                CROP_MODES[i].item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateIcons();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            for (CropModeMenuItemHolder cropMode : CROP_MODES) {
                if (item.getItemId() == cropMode.icon) {
                    // setupCropRect sizes the rectangle for the new mode, then placeImage resets
                    // the matrix with setScale, discarding any rotation, zoom or pan.
                    mMode = cropMode.cropMode;
                    setupCropRect();
                    placeImage();
                    updateIcons();
                    mCropRectView.showCropHandles(mMode == Mode.FREE);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode confirms the crop; nothing is reported once the fragment is
            // destroyed or has no listener.
            if (mCropActionListener != null && !mDestroyed) {
                Analytics.sendEvent("start_image_crop", mMode.name().toLowerCase());
                // Computed on the UI thread before any background work, from the current matrix
                // and rectangle.
                final int[] cropRect = getCropRectInOriginalBitmap();
                // Orientation is judged from the on-screen rectangle, not from the mapped bitmap
                // corners.
                final boolean landscape = mCropRect.width() > mCropRect.height();
                if (mMode == Mode.BACKDROP || mMode == Mode.PROFILE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    final String dirName = getActivity().getCacheDir().getPath();
                    // A local reference is kept because onDestroy nulls mImageBitmap.
                    final Bitmap sourceBitmap = mImageBitmap;
                    mCropRunning = true;
                    // during background crop we scale the image to Max: 1080x696 (backdrop),
                    // and Max: 512x512 (profile mode):
                    final SketchFuture<Uri> cropTask = new SketchFuture<>(new Callable<Uri>() {
                        @Override
                        public Uri call() throws Exception {
                            final int maxWidth = (mMode == Mode.PROFILE) ? 512 : 1080;
                            final int maxHeight = (mMode == Mode.PROFILE) ? 512 : 696;
                            final String fileName = (mMode == Mode.PROFILE) ?
                                    "new_profile_image.png" : "new_profile_background.png";
                            // The finally block runs whether or not the crop succeeds, clearing
                            // the flag and recycling the source if onDestroy ran meanwhile and
                            // skipped it.
                            try {
                                final Bitmap cropBitmap = ImageUtils.getBitmapFromCrop(
                                        sourceBitmap, cropRect, maxWidth, maxHeight,
                                        maxWidth, maxHeight, true, Color.WHITE);
                                final Uri saveUri = ImageUtils.saveImage(cropBitmap, dirName, fileName,
                                        Bitmap.CompressFormat.PNG, 100, true);
                                cropBitmap.recycle();
                                return saveUri;
                            } finally {
                                synchronized (mBitmapLock) {
                                    mCropRunning = false;
                                    if (mDestroyed) {
                                        sourceBitmap.recycle();
                                    }
                                }
                            }
                        }
                    });
                    // Runs on the shared pool; the listener below hides the progress bar and hands
                    // the saved URI on.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(cropTask);
                    cropTask.then(new SketchFuture.ResultListener<Uri>() {
                        @Override
                        public void onResult(Uri result) {
                            mProgressBar.setVisibility(View.GONE);
                            mCropActionListener.onCropResult(cropRect, landscape, result);
                        }
                    });
                } else {
                    // FREE and FIT_DEVICE report only the corners, with no saved file.
                    mCropActionListener.onCropResult(cropRect, landscape, null);
                }
            }
        }

        // Shows the selected icon for the active mode and the plain icon for the others.
        private void updateIcons() {
            for (CropModeMenuItemHolder cropMode : CROP_MODES) {
                if (cropMode.cropMode == mMode) {
                    cropMode.item.setIcon(cropMode.selectedIcon);
                } else {
                    cropMode.item.setIcon(cropMode.icon);
                }
            }
        }

        class CropModeMenuItemHolder {
            public Mode cropMode;
            public int title;
            public int icon;
            public int selectedIcon;
            public MenuItem item;

            public CropModeMenuItemHolder(Mode cropMode, int title, int icon, int selectedIcon) {
                this.cropMode = cropMode;
                this.title = title;
                this.icon = icon;
                this.selectedIcon = selectedIcon;
            }
        }

        private boolean isPortrait() {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        private CropModeMenuItemHolder createFitDeviceItem() {
            final boolean portrait = isPortrait();
            return new CropModeMenuItemHolder(Mode.FIT_DEVICE, R.string.background_crop_fit_device,
                    portrait ? R.drawable.ic_crop_portrait : R.drawable.ic_crop_landscape,
                    portrait ? R.drawable.ic_crop_portrait_selected :
                            R.drawable.ic_crop_landscape_selected);
        }

        private CropModeMenuItemHolder createFreeFormItem() {
            return new CropModeMenuItemHolder(Mode.FREE, R.string.background_crop_free,
                    R.drawable.ic_crop_original, R.drawable.ic_crop_original_selected);
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener
            = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scale = detector.getScaleFactor();
            // Total zoom relative to the fit scale: with mScaleFactorBase 0.5, a current scale of
            // 0.5 and a step of 1.1 this gives 1.1, which is inside the bounds.
            final float scaleFactor = mMatrix.mapRadius(1f) * scale / mScaleFactorBase;
            if (scaleFactor > MIN_SCALE_FACTOR && scaleFactor < MAX_SCALE_FACTOR) {
                mMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                snapScale();
                mCropImage.setImageMatrix(mMatrix);
            }
            // Returning true makes the next getScaleFactor relative to this event, so each call
            // applies only an incremental step.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    private final RotationGestureDetector.OnRotationGestureListener mOnRotationGestureListener
            = new RotationGestureDetector.OnRotationGestureListener() {
        @Override
        public void onRotate(RotationGestureDetector detector) {
            // The detector reports radians; the image turns about the scale detector's focus
            // point.
            float angleDiff = (float) Math.toDegrees(detector.getDeltaAngle());
            mMatrix.postRotate(angleDiff,
                    mScaleGestureDetector.getFocusX(),
                    mScaleGestureDetector.getFocusY());
            snapRotate();
            mCropImage.setImageMatrix(mMatrix);
        }

        @Override
        public void onRotateBegin(RotationGestureDetector detector) {
        }
    };

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event reaches both detectors before the single-finger handling below.
            mScaleGestureDetector.onTouchEvent(event);
            mRotationGestureDetector.onTouchEvent(event);

            final float x = event.getX();
            final float y = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Edges can only be grabbed in FREE mode; elsewhere any touch pans the image.
                    mDragEdge = DRAG_PICTURE;
                    if (mMode == Mode.FREE) {
                        mDragEdge = hitTestCropEdge(x, y);
                        mCropRectView.setActionMove(true);
                    }
                    mFirstMove = true;
                    break;
                // A pointer joining, leaving or cancelling makes the next move skip its delta, so
                // the image does not jump.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    mFirstMove = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves during a pinch or rotation are left to those gestures.
                    if (!mFirstMove
                            && !mScaleGestureDetector.isInProgress()
                            && !mRotationGestureDetector.isInProgress()) {
                        if (mDragEdge != DRAG_PICTURE && mMode != Mode.FIT_DEVICE) {
                            resizeCropRect(x - mPreviousX, y - mPreviousY);
                        } else {
                            mMatrix.postTranslate(x - mPreviousX, y - mPreviousY);
                            mCropImage.setImageMatrix(mMatrix);
                        }
                    }
                    mFirstMove = false;
                    break;
                case MotionEvent.ACTION_UP:
                    mCropRectView.setActionMove(false);
                    break;
            }

            // Stored on every event, including up and down, so the next delta starts here.
            mPreviousX = x;
            mPreviousY = y;

            return true;
        }
    };

    /**
     * cropRect holds four x,y pairs in bitmap pixels: top-left, top-right, bottom-left,
     * bottom-right. The URI is non-null only for BACKDROP and PROFILE.
     */
    public static interface CropActionListener {
        public void onCropResult(int[] cropRect, boolean landscape, Uri backgroundImageUri);
    }

    /**
     * Image source variant; the URI takes precedence over a sketch id in loadImage.
     */
    public static CropFragment newInstance(String uri, Mode mode) {
        CropFragment fragment = new CropFragment();

        Bundle arguments = new Bundle();
        arguments.putString("image_uri", uri);
        arguments.putSerializable("crop_mode", mode);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Sketch source variant; the sketch is rendered to a bitmap when loaded.
     */
    public static CropFragment newInstance(long sketchId, Mode mode) {
        CropFragment fragment = new CropFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("sketch_id", sketchId);
        arguments.putSerializable("crop_mode", mode);
        fragment.setArguments(arguments);

        return fragment;
    }

    public void setCropActionListener(CropActionListener cropActionListener) {
        mCropActionListener = cropActionListener;
    }

    /**
     * Equals the empty edge mask, so a hit test result of 0 means panning.
     */
    private static final int DRAG_PICTURE = 0;

    /**
     * Returns 0 outside the rectangle grown by the touch radius. Top is checked before bottom and
     * left before right. E.g. rectangle (100,100,500,400), radius 50, touch (110,390): bottom is
     * 10 away and left is 10 away, giving BOTTOM | LEFT = 6. A touch inside but away from the
     * edges also gives 0.
     */
    private int hitTestCropEdge(float x, float y) {
        mTempRect.set(mCropRect);
        mTempRect.inset(-mTouchRadius, -mTouchRadius);
        if (!mTempRect.contains(x, y)) {
            return 0;
        }

        int result = 0;

        if (Math.abs(y - mCropRect.top) < mTouchRadius) {
            result |= TOP;
        } else if (Math.abs(y - mCropRect.bottom) < mTouchRadius) {
            result |= BOTTOM;
        }

        if (Math.abs(x - mCropRect.left) < mTouchRadius) {
            result |= LEFT;
        } else if (Math.abs(x - mCropRect.right) < mTouchRadius) {
            result |= RIGHT;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // At density 2 this is 50 px; the cast truncates.
        mTouchRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCH_RADIUS, metrics);
        mMinSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SELECTOR_MIN_WIDTH, metrics);
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), mOnScaleGestureListener);
        mRotationGestureDetector = new RotationGestureDetector(mOnRotationGestureListener);

        Bundle arguments = getArguments();
        String imageUri = arguments.getString("image_uri");
        if (StringUtils.isNotEmpty(imageUri)) {
            mImageUri = Uri.parse(imageUri);
        }
        mSketchId = arguments.getLong("sketch_id", -1);

        // A mode restored from saved state wins over the argument, so a mode switched in the
        // action mode survives recreation.
        if (savedInstanceState == null) {
            mMode = (Mode) arguments.getSerializable("crop_mode");
        } else {
            mMode = (Mode) savedInstanceState.getSerializable("crop_mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view takes every touch through mOnTouchListener.
        mFrameView = inflater.inflate(R.layout.background_crop, container, false);

        mCropLayout = (CropLayout) mFrameView.findViewById(R.id.crop_layout);
        mCropImage = (ImageView) mFrameView.findViewById(R.id.crop_image);

        mCropRectView = (GridCropView) mFrameView.findViewById(R.id.crop_rect);
        mCropRectView.setCircular(mMode == Mode.PROFILE);
        mCropRectView.showCropBorderAndGrid(true);

        mProgressBar = (ProgressBar) mFrameView.findViewById(R.id.progressbar);
        mProgressBar.setIndeterminate(true);

        mFrameView.setOnTouchListener(mOnTouchListener);

        ViewTreeObserver viewTreeObserver = mFrameView.getViewTreeObserver();
        // The crop rectangle needs the frame size, known only after layout; the listener removes
        // itself so setup and loading run once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mFrameWidth = mFrameView.getWidth();
                mFrameHeight = mFrameView.getHeight();
                setupCropRect();
                loadImage();

                mFrameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Hidden until placeImage shrinks the rectangle to the image and shows it.
        if (mMode == Mode.FREE) {
            mCropRectView.setVisibility(View.INVISIBLE);
        }

        return mFrameView;
    }

    @Override
    public void onDestroy() {
        // onDestroyActionMode checks this flag, since the bitmap is recycled right below, or by a
        // running crop when it ends.
        synchronized (mBitmapLock) {
            mDestroyed = true;
            if (mImageBitmap != null) {
                if (!mCropRunning) {
                    mImageBitmap.recycle();
                }
                mImageBitmap = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the current mode, which may differ from the argument after a switch.
        outState.putSerializable("crop_mode", mMode);
    }

    private void loadImage() {
        final Point displaySize = new Point();
        // The longer display side is passed to the import as its size hint.
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(displaySize);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Activity activity = getActivity();
                // Nothing is loaded once the activity is finishing or gone.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    Bitmap bitmap = null;
                    if (mImageUri != null) {
                        int sampleSize = Math.max(displaySize.x, displaySize.y);
                        bitmap = ImageUtils.importImage(activity, mImageUri, sampleSize);
                    } else if (mSketchId != -1) {
                        SketchXmlUtils.SketchLoadResult loadResult = LocalStorage.getInstance(activity)
                                .load(mSketchId);
                        // Any other code than RESULT_OK leaves the bitmap null.
                        if (loadResult.resultCode == SketchXmlUtils.SketchLoadResult.RESULT_OK) {
                            bitmap = loadResult.sketch.renderToBitmap();
                        }
                    }
                    return bitmap;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (bitmap == null) {
                        Toast.makeText(activity, R.string.load_image_failed, Toast.LENGTH_LONG).show();
                        activity.finish();
                    } else {
                        // The crop menu appears only once a bitmap exists, since its handlers call
                        // placeImage.
                        ActionMode actionMode = mFrameView.startActionMode(mActionModeCallback);
                        if (actionMode != null) {
                            actionMode.setTitle(getString(R.string.sketch_action_mode_crop));
                            actionMode.invalidate();
                        }
                        mFrameView.setBackgroundColor(0xfffefefd);

                        mImageBitmap = bitmap;
                        mCropImage.setImageBitmap(mImageBitmap);
                        placeImage();

                        mCropLayout.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Positions the crop rectangle and its view in frame coordinates.
     */
    private void placeCropRect(float left, float top, float width, float height) {
        // mCropRect keeps float bounds while the view's size is truncated to whole pixels.
        mCropRect.set(left, top, left + width, top + height);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCropRectView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        mCropRectView.setLayoutParams(layoutParams);
        mCropRectView.setX(left);
        mCropRectView.setY(top);

        updateCropLayout();
    }

    /**
     * Picks a size for the mode and centres it in the frame. getDefaultAspectRatio is height /
     * width; for FIT_DEVICE with a 1920 px high frame and ratio 16/9, the height is 1728 and the
     * width 972.
     */
    private void setupCropRect() {
        float placedWidth;
        float placedHeight;
        switch (mMode) {
            default:
            case FREE:
                placedHeight = mFrameHeight * CROP_VIEW_SCALE_FACTOR;
                placedWidth = mFrameWidth * CROP_VIEW_SCALE_FACTOR;
                break;
            case FIT_DEVICE:
                placedHeight = mFrameHeight * CROP_VIEW_SCALE_FACTOR;
                placedWidth = placedHeight / getDefaultAspectRatio();
                break;
            case BACKDROP:
                // backdrop aspect ratio (height / width)
                if (getDefaultAspectRatio() > 0.64444447F) {
                    placedWidth = mFrameWidth * CROP_VIEW_SCALE_FACTOR;
                    placedHeight = 0.64444447F * placedWidth;
                } else {
                    placedHeight = mFrameHeight * CROP_VIEW_SCALE_FACTOR;
                    placedWidth = placedHeight / 0.64444447F;
                }
                break;
            case PROFILE:
                // A square whose side is 90% of the frame width on a device taller than wide, else
                // 90% of its height.
                if (getDefaultAspectRatio() > 1f) {
                    placedWidth = mFrameWidth * CROP_VIEW_SCALE_FACTOR;
                    placedHeight = placedWidth;
                } else {
                    placedHeight = mFrameHeight * CROP_VIEW_SCALE_FACTOR;
                    placedWidth = placedHeight;
                }
                break;
        }

        float cropRectLeft = (mFrameWidth - placedWidth) * 0.5f;
        float cropRectTop = (mFrameHeight - placedHeight) * 0.5f;
        placeCropRect(cropRectLeft, cropRectTop, placedWidth, placedHeight);
    }

    /**
     * Needs a loaded bitmap. FREE fits the whole image inside the rectangle (min); other modes
     * fill it (max), leaving no empty area. E.g. image 2000x1000, rectangle 900x1600: min 0.45,
     * max 1.6. The image is centred on the rectangle.
     */
    private void placeImage() {
        float imageWidth = mImageBitmap.getWidth();
        float imageHeight = mImageBitmap.getHeight();
        float cropWidth = mCropRect.width();
        float cropHeight = mCropRect.height();

        if (mMode == Mode.FREE) {
            mOriginScale = Math.min(cropWidth / imageWidth, cropHeight / imageHeight);
        } else {
            mOriginScale = Math.max(cropWidth / imageWidth, cropHeight / imageHeight);
        }
        mScaleFactorBase = Math.min(cropWidth / imageWidth, cropHeight / imageHeight);
        float originX = mCropRect.left + (cropWidth - imageWidth * mOriginScale) * 0.5f;
        float originY = mCropRect.top + (cropHeight - imageHeight * mOriginScale) * 0.5f;
        mMatrix.setScale(mOriginScale, mOriginScale);
        mMatrix.postTranslate(originX, originY);
        mCropImage.setImageMatrix(mMatrix);

        // In FREE the rectangle then shrinks to the image's placed bounds, 900x450 in the example
        // above.
        if (mMode == Mode.FREE) {
            float placedWidth = imageWidth * mOriginScale;
            float placedHeight = imageHeight * mOriginScale;
            float cropRectLeft = mCropRect.left + (cropWidth - placedWidth) * 0.5f;
            float cropRectTop = mCropRect.top + (cropHeight - placedHeight) * 0.5f;
            placeCropRect(cropRectLeft, cropRectTop, placedWidth, placedHeight);

            mCropRectView.setVisibility(View.VISIBLE);
        }

        updateCropLayout();
    }

    private float getDefaultAspectRatio() {
        Point defaultSize = Sketch.getDefaultSize(getActivity());
        return (float) defaultSize.y / defaultSize.x;
    }

    /**
     * Resizes symmetrically about the frame centre, so a drag doubles: the right edge moved +10
     * px, or the left edge -10 px, widens by 20 px. A side is clamped between mMinSide and the
     * frame size; axes without a grabbed edge stay unchanged.
     */
    private void resizeCropRect(float dx, float dy) {
        float resizeWidth = (mDragEdge & LEFT) != 0 ? -dx : dx;
        float resizeHeight = (mDragEdge & TOP) != 0 ? -dy : dy;

        resizeWidth = (mDragEdge & (LEFT | RIGHT)) != 0 ? resizeWidth : 0F;
        resizeHeight = (mDragEdge & (TOP | BOTTOM)) != 0 ? resizeHeight : 0F;

        float cropWidth = Math.max(mMinSide, Math.min(mFrameWidth, mCropRect.width() + resizeWidth * 2f));
        float cropHeight = Math.max(mMinSide, Math.min(mFrameHeight, mCropRect.height() + resizeHeight * 2f));
        float cropLeft = (mFrameWidth - cropWidth) / 2;
        float cropTop = (mFrameHeight - cropHeight) / 2;
        placeCropRect(cropLeft, cropTop, cropWidth, cropHeight);
    }

    private void snapRotate() {
        float angle = getAngle();
        // E.g. 89.4 degrees rounds to 90, a delta of 0.6 that is within SNAP_ANGLE, so it is
        // applied.
        float decomposedAngle = (float) Math.round(angle / 90) * 90;
        float targetDelta = decomposedAngle - angle;
        if (Math.abs(targetDelta) <= SNAP_ANGLE) {
            mMatrix.postRotate(targetDelta,
                    mScaleGestureDetector.getFocusX(),
                    mScaleGestureDetector.getFocusY());
        }
    }

    private float getAngle() {
        mMatrix.getValues(mMatrixValues);
        // atan2 of skew-y and scale-x gives the rotation in degrees, from -180 to 180.
        return (float) Math.toDegrees(Math.atan2(mMatrixValues[Matrix.MSKEW_Y],
                mMatrixValues[Matrix.MSCALE_X]));
    }

    private void snapScale() {
        // For uniform scale with rotation, mapRadius(1) is the current scale factor.
        final float currentDiameter = mMatrix.mapRadius(1f);
        // Guards the division below against a near-zero scale.
        if (Math.abs(currentDiameter) > 1e-5f) {
            final float targetScale = mOriginScale / currentDiameter;
            // E.g. origin 0.45 and current 0.4519 give 0.9958, inside 0.5%, so the scale snaps to
            // 0.45.
            if (Math.abs(targetScale - 1f) < SNAP_SCALE_FACTOR) {
                mMatrix.postScale(targetScale, targetScale);
            }
        }
    }

    /**
     * The image may be rotated, so the rectangle's corners map to an arbitrary quadrilateral in
     * the bitmap; all four are returned, rounded to whole pixels.
     */
    private int[] getCropRectInOriginalBitmap() {
        int[] result = new int[8];

        Matrix bitmapMatrix = new Matrix();
        mMatrix.invert(bitmapMatrix);
        PointF[] points = new PointF[] {
                new PointF(mCropRect.left, mCropRect.top),
                new PointF(mCropRect.right, mCropRect.top),
                new PointF(mCropRect.left, mCropRect.bottom),
                new PointF(mCropRect.right, mCropRect.bottom)};
        float[] output = new float[2];
        for (int i = 0; i < points.length; ++i) {
            output[0] = points[i].x;
            output[1] = points[i].y;
            bitmapMatrix.mapPoints(output);
            result[i*2] = Math.round(output[0]);
            result[i*2 + 1] = Math.round(output[1]);
        }
        return result;
    }

    /**
     * PROFILE draws a circular overlay; the resize handles show only in FREE.
     */
    private void updateCropLayout() {
        if (mMode == Mode.PROFILE) {
            mCropLayout.updateCropCircle(mCropRect);
        } else {
            mCropLayout.updateCropRect(mCropRect);
        }
        mCropRectView.showCropHandles(mMode == Mode.FREE);
    }
}
