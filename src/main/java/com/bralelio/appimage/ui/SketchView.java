/*
 * Shows a Sketch's layers through a pan/zoom matrix and turns touch input into ink strokes, layer
 * selection or a selected region. onTouchEvent copies each raw event for PanZoomGestureDetector
 * and maps the original into sketch coordinates. It then hands the event to the selected layer, to
 * the select-region tool, or to the startDraw/drawPath/stopDraw stroke pipeline; stopDraw commits
 * the stroke through UndoManager actions. Two kinds of ActionMode (layer selection and region
 * selection) share mSelectedLayer, mActionModeType and mActionMode, and exitActionMode resets all
 * three. The pan/zoom matrix and the selection survive recreation through a Bundle and the Sketch
 * itself.
 */
package com.bralelio.appimage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bralelio.appimage.R;
import com.bralelio.appimage.actions.AddLayerAction;
import com.bralelio.appimage.actions.CompositeAction;
import com.bralelio.appimage.actions.ExpandLayerAction;
import com.bralelio.appimage.actions.StrokeAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.drawing.Stroke;
import com.bralelio.appimage.drawing.StrokePoint;
import com.bralelio.appimage.model.DrawingLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.LongRunningTaskTracker;
import com.bralelio.appimage.utils.PanZoomGestureDetector;
import com.bralelio.appimage.utils.RectUtils;
import com.bralelio.appimage.utils.Settings;

import java.util.ArrayList;

/**
 * The only constructor needs a Sketch and an UndoManager, so the view cannot be inflated from XML;
 * the lint check for that is suppressed. As a Handler.Callback, it receives the delayed long-press
 * message in handleMessage.
 */
@SuppressLint("ViewConstructor")
public class SketchView extends View implements Handler.Callback {
    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String KEY_SUPER_STATE = "super_state";
    private static final String KEY_SELECTED_LAYER = "selected_layer";
    private static final String KEY_PAN_ZOOM_VALUES = "pan_zoom_values";
    private static final String KEY_ACTION_MODE_TYPE = "action_mode";
    private static final String KEY_SELECT_REGION_ENABLED = "select_region_enabled";

    /**
     * Converted to pixels in the constructor; once the finger has travelled further than this, the
     * pending long-press is cancelled.
     */
    private static final float TOUCH_TOLERANCE_DP = 15;
    /**
     * Sentinel for mOldX/mOldY before the first touch has been seen.
     */
    private static final float INVALID_COORDINATE = -1;
    /**
     * Scaled by display density in onSizeChanged and passed to PanZoomGestureDetector as its
     * TOO_SMALL_TO_ZOOM argument.
     */
    private static final float MIN_FINGER_DISTANCE_DP = 100;

    /**
     * Values for mActionModeType; the value is saved in the Bundle so that the matching action
     * mode can be re-entered after restore.
     */
    private static final int ACTION_MODE_NONE = -1;
    private static final int ACTION_MODE_LAYER = 1;
    private static final int ACTION_MODE_SELECTION = 2;
    /**
     * Sentinel for mSelectedLayer and mRecentLayer. It equals the -1 that layerAt returns for "no
     * layer", so the result of layerAt can be compared with it directly.
     */
    private static final int INVALID_SELECTION = -1;

    /**
     * Message.what of the long-press message; arg1 carries the layer index. onDraw also checks
     * whether this message is pending, to hide ink while a long-press may still fire.
     */
    private static final int LONGPRESS_ID = 22;
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Told when the layer action mode starts, when its selected layer changes (with the previous
     * index), when it ends, and, through mLayerCallback, when the selected layer enters or leaves
     * edit mode.
     */
    public interface LayerActionModeListener extends ActionModeListener {
        void onActionModeSelectionChanged(int oldLayer);
        void onExitActionMode();
        void onEnterEditMode();
    }

    /**
     * onEnterActionMode runs when a mode starts. onExitEditMode is reused in two places: for the
     * create-selection mode's exit, and for a selected layer leaving edit mode.
     */
    public interface ActionModeListener {
        void onEnterActionMode();
        void onExitEditMode();
    }

    /**
     * Forwarded from mPanZoomGestureListener, so callers see gesture start, progress and the end
     * velocity.
     */
    public interface OnPanZoomListener {
        void onPanZoomBegin(int toolType);
        void onPanZoom();
        void onPanZoomEnd(float velocity);
    }

    /**
     * Milliseconds between ACTION_DOWN over a quick-selectable layer and entering select mode for
     * it.
     */
    private static final long LONGPRESS_DELAY = 600;

    private final Sketch mSketch;
    private final UndoManager mUndoManager;
    /**
     * Sketch-sized rectangle at the origin, computed once. Strokes are clipped to it, and strokes
     * sample against it through mSketchSampler.
     */
    private final Rect mDrawingBounds;
    private final Paint mLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Bound to this view as callback, so the delayed long-press message arrives in handleMessage.
     */
    private final Handler mLongpressHandler;
    /**
     * Pixel form of TOUCH_TOLERANCE_DP, rounded by adding 0.5. At density 2 it is 0.5 + 15 * 2 =
     * 30.5 px.
     */
    private final float TOUCH_TOLERANCE;
    private final EdgeSwipeDetector mEdgeSwipeDetector;
    private final GestureDetector mTapDetector;
    private final int mCanvasBackgroundColor;
    private final Paint mSnapRectPaint;
    /**
     * Repeating tile drawn under sketches whose background is not opaque; onDraw resets its local
     * matrix on each frame.
     */
    private final Shader mTransparencyBgShader;

    /**
     * The one region object shared by the select tool, by every Stroke.draw call and by each
     * StrokeAction.
     */
    private final SelectedRegion mSelectedRegion;
    /**
     * The stroke in progress, or null. After a commit it is reset rather than nulled, so callers
     * test empty bounds (see isStrokeInProgress) instead of null.
     */
    private Stroke mStroke;
    /**
     * Set together with mSelectRegionToolEnabled by setSelectRegionToolEnabled. While true,
     * touches build selection strokes instead of ink.
     */
    private boolean mDrawingSelectedRegion;
    private final SelectStrokes mSelectStrokes;
    private Stroke.Factory mStrokeFactory;
    private LayerActionModeListener mLayerActionModeListener;
    private ActionModeListener mCreateSelectionModeListener;

    /**
     * Last raw (view-space) touch position, used to add up mStrokeDistance between events.
     */
    private float mOldX = INVALID_COORDINATE;
    private float mOldY = INVALID_COORDINATE;
    /**
     * Raw pixels travelled since ACTION_DOWN; compared with TOUCH_TOLERANCE to cancel the
     * long-press.
     */
    private float mStrokeDistance;
    /**
     * Index of the layer in the layer action mode. INVALID_SELECTION means not in select mode, and
     * inSelectMode tests only this field.
     */
    private int mSelectedLayer = INVALID_SELECTION;
    /**
     * Cached edit-mode flag of the selected layer. onLayerUpdated compares against it to fire
     * enter/exit callbacks only on a change; while set, taps do not switch layers.
     */
    private boolean mLayerInEditMode;
    /**
     * Last selected layer, kept after exitActionMode; getInitialSelection falls back to it.
     */
    private int mRecentLayer = INVALID_SELECTION;
    /**
     * One point object reused for every sample; each sample starts with reset before its fields
     * are filled.
     */
    private final StrokePoint mStrokePoint = new StrokePoint(0, 0);

    private ActionMode mActionMode;
    /**
     * Scratch objects reused across frames and touch events; getViewportRect returns mViewportRect
     * itself, so its contents change on the next call.
     */
    private final Rect mStrokeBounds = new Rect();
    private final RectF mMappedStrokeBounds = new RectF();
    private final Rect mViewportRect = new Rect();
    private final RectF mViewportRectF = new RectF();
    private final Matrix mInvZoomMatrix = new Matrix();
    private final Matrix mTouchEventMatrix = new Matrix();
    /**
     * Nine matrix values kept while no detector exists (before the first onSizeChanged, or from a
     * restore); onSizeChanged applies them to the new detector.
     */
    private float[] mSavedPanZoomValues;
    /**
     * Null until the first onSizeChanged, then rebuilt on every size change.
     */
    @Nullable private PanZoomGestureDetector mPanZoomGestureDetector;

    private int mActivePointerId = INVALID_POINTER_ID;
    private VelocityTracker mVelocityTracker;
    /**
     * The cursor rectangle from the previous invalidateStroke; it is added to the dirty area so
     * the old cursor is erased.
     */
    private final Rect mOldCursorBounds = new Rect();
    private final float mDisplayDensity;
    private Drawable mOverlay;
    private int mActionModeType = ACTION_MODE_NONE;
    /**
     * Kept here so that detectors created later by onSizeChanged get the same snap distance.
     */
    private float mSnapDistance;
    private ColorExtractor mColorExtractor = new ColorExtractor();

    private final Paint mTransparencyBgPaint = new Paint();
    private final Paint mDebugPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


    private boolean mSelectRegionToolEnabled;
    private boolean mStylusModeEnabled;
    private boolean mStylusDetected;
    private boolean mStylusPressureEnabled;
    private boolean mShowBounds;
    /**
     * ARGB colour drawn over the whole view after the sketch; 0 means no tint.
     */
    private int mTintColor;
    private boolean mCanvasRotationEnabled;
    private SelectRegionUpdateListener mSelectRegionUpdateListener;
    /**
     * Hides only the selected-region outline; strokes, overlay and selectors are still drawn.
     */
    private boolean mHideHelperElements;
    private OnPanZoomListener mPanZoomListener;
    /**
     * stopSelectRegion calls startTask on it with no null check, so it must be set before the
     * select-region tool finishes a stroke.
     */
    private LongRunningTaskTracker mTaskTracker;

    public SketchView(Context context, Sketch sketch, UndoManager undoManager) {
        super(context);
        if (sketch == null) {
            throw new IllegalArgumentException("content must not be null");
        }
        if (undoManager == null) {
            throw new IllegalArgumentException("UndoManager must not be null");
        }

        mSketch = sketch;
        mUndoManager = undoManager;

        // The sketch size is read once, so mDrawingBounds reflects the dimensions at construction
        // time.
        int w = mSketch.getWidth();
        int h = mSketch.getHeight();
        mDrawingBounds = new Rect(0, 0, w, h);
        mViewportRect.set(mDrawingBounds);
        mLongpressHandler = new Handler(this);

        Resources res = getResources();
        mDisplayDensity = res.getDisplayMetrics().density;
        // Same conversion as above: 15 dp at density 3 gives 0.5 + 45 = 45.5 px.
        TOUCH_TOLERANCE = 0.5f + (TOUCH_TOLERANCE_DP * mDisplayDensity);
        mCanvasBackgroundColor = res.getColor(R.color.canvas_background);
        mSnapRectPaint = new Paint();
        mSnapRectPaint.setStyle(Paint.Style.STROKE);
        mSnapRectPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.canvas_zoom_snap_indicator_width));
        mSnapRectPaint.setColor(res.getColor(R.color.canvas_zoom_snap_indicator));
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setStrokeWidth(mDisplayDensity);
        mEdgeSwipeDetector = new EdgeSwipeDetector(this);
        mTapDetector = new GestureDetector(getContext(), mTapListener);

        final Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.preview_bg);
        // REPEAT on both axes tiles the bitmap over the whole sketch rectangle drawn in onDraw.
        mTransparencyBgShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mTransparencyBgPaint.setShader(mTransparencyBgShader);

        mSelectedRegion = new SelectedRegion(res.getDimension(R.dimen.select_stroke_width), res.getDimension(R.dimen.select_stroke_dash_length), res.getDimension(R.dimen.select_stroke_gap_length));
        // mSketchSampler is declared further down, but instance field initializers run before the
        // constructor body, so it is already assigned here.
        mSelectStrokes = new SelectStrokes(this, mSketch, mSketchSampler);

        // Persisted flag: once any stylus touch has been seen (see onTouchEvent), it stays true
        // across sessions.
        mStylusDetected =  Settings.getInstance().getBool("editor_stylus_detected", false);
    }

    public void setLayerActionModeListener(LayerActionModeListener listener) {
        mLayerActionModeListener = listener;
    }

    public void setCreateSelectionActionModeListener(ActionModeListener listener) {
        mCreateSelectionModeListener = listener;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 100 dp at density 2 gives 200 px.
        final float TOO_SMALL_TO_ZOOM = MIN_FINGER_DISTANCE_DP * getResources().getDisplayMetrics().density;
        mPanZoomGestureDetector = new PanZoomGestureDetector(mPanZoomGestureListener, mSketch.getWidth(), mSketch.getHeight(), w, h, TOO_SMALL_TO_ZOOM);
        mPanZoomGestureDetector.setSnapDistance(mSnapDistance);
        mPanZoomGestureDetector.setRotationEnabled(Settings.getInstance().getBool("canvas_rotation_enabled", false));

        if (mSavedPanZoomValues != null) {
            mPanZoomGestureDetector.setMatrix(mSavedPanZoomValues);
        }
    }

    /**
     * False while no detector exists, i.e. before the first layout.
     */
    public boolean doesSketchFillView() {
        return mPanZoomGestureDetector != null && mPanZoomGestureDetector.fillsView();
    }

    public boolean doesSketchFitView() {
        return mPanZoomGestureDetector != null && mPanZoomGestureDetector.fitsWithinView();
    }

    public void setSnapDistance(float dist) {
        mSnapDistance = dist;
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.setSnapDistance(dist);
        }
    }

    public boolean isSnappingToView() {
        return mPanZoomGestureDetector != null && mPanZoomGestureDetector.shouldSnapToView();
    }

    /**
     * Writes the identity matrix when there is no detector yet.
     */
    public void getSnapMatrix(Matrix m) {
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.getSnapMatrix(m);
        } else {
            m.reset();
        }
    }

    public float getZoomFactor() {
        return mPanZoomGestureDetector == null ? 1 : mPanZoomGestureDetector.getZoomFactor();
    }

    public void getZoomMatrix(Matrix m) {
        if (mPanZoomGestureDetector != null) {
            m.set(mPanZoomGestureDetector.getMatrix());
        } else {
            m.reset();
        }
    }

    /**
     * With no detector, the values are kept and applied by onSizeChanged once the view has a size.
     */
    public void setZoomMatrix(Matrix m) {
        float[] vals = new float[9];
        m.getValues(vals);
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.setMatrix(vals);
        } else {
            mSavedPanZoomValues = vals;
        }
        invalidate();
    }

    /**
     * With a detector, runs a 300 ms TransformAnimation from the current matrix to m and calls
     * onAnimationDone at the end. Without one, the target values are stored for onSizeChanged and
     * onAnimationDone is never called.
     */
    public void smoothZoomTo(Matrix m, final Runnable onAnimationDone) {
        if (mPanZoomGestureDetector != null) {
            TransformAnimation anim = new TransformAnimation(m);
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (onAnimationDone != null) {
                        onAnimationDone.run();
                    }
                }
            });
            startAnimation(anim);
        } else {
            if (mSavedPanZoomValues == null) {
                mSavedPanZoomValues = new float[9];
            }
            m.getValues(mSavedPanZoomValues);
        }
        invalidate();
    }

    /**
     * Inverts the zoom matrix to map the view rectangle into sketch coordinates. For example, a 2x
     * zoom with no translation on a 1000x800 view gives (0,0,500,400). Without a detector it is
     * just the view rectangle.
     */
    public Rect getViewportRect() {
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.getMatrix().invert(mInvZoomMatrix);
            mViewportRectF.set(0, 0, getWidth(), getHeight());
            mInvZoomMatrix.mapRect(mViewportRectF);
            mViewportRectF.round(mViewportRect);
        } else {
            mViewportRectF.set(0, 0, getWidth(), getHeight());
            mViewportRectF.round(mViewportRect);
        }
        return mViewportRect;
    }

    /**
     * The opposite mapping of getViewportRect: the sketch rectangle in view coordinates, so a 2x
     * zoom of a 500x400 sketch gives (0,0,1000,800).
     */
    public void getCanvasRect(RectF rect) {
        rect.set(0, 0, mSketch.getWidth(), mSketch.getHeight());
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.getMatrix().mapRect(rect);
        }
    }

    public void hideHelperElements(boolean hide) {
        // Redraws only on a real change of the flag.
        if (hide != mHideHelperElements) {
            mHideHelperElements = hide;
            invalidate();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, superState);
        bundle.putInt(KEY_SELECTED_LAYER, mSelectedLayer);
        if (mPanZoomGestureDetector != null) {
            float[] values = new float[9];
            mPanZoomGestureDetector.getMatrix().getValues(values);
            bundle.putFloatArray(KEY_PAN_ZOOM_VALUES, values);
        } else if (mSavedPanZoomValues != null) {
            bundle.putFloatArray(KEY_PAN_ZOOM_VALUES, mSavedPanZoomValues);
        }

        bundle.putInt(KEY_ACTION_MODE_TYPE, mActionModeType);
        if (!mSelectedRegion.isEmpty()) {
            mSketch.setSelectedPath(mSelectedRegion.getPath());
        }
        bundle.putBoolean(KEY_SELECT_REGION_ENABLED, mSelectRegionToolEnabled);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null) {
            super.onRestoreInstanceState(null);
            return;
        }

        Bundle bundle = (Bundle) state;
        // Clamps a stale index to the last layer: a saved 5 with 3 layers becomes 2. With no
        // layers, 0 - 1 gives INVALID_SELECTION.
        mSelectedLayer = Math.min(bundle.getInt(KEY_SELECTED_LAYER, INVALID_SELECTION), mSketch.getLayerCount() - 1); // protect against the saved state being out of date
        // A missing key reads as 0, which matches neither ACTION_MODE_LAYER nor
        // ACTION_MODE_SELECTION, so no mode is re-entered.
        mActionModeType = bundle.getInt(KEY_ACTION_MODE_TYPE);
        // Re-enters a mode only if none is showing, so a restore never starts a second action
        // mode.
        if (mActionMode == null) {
            if (mActionModeType == ACTION_MODE_LAYER && mSelectedLayer != INVALID_SELECTION) {
                enterLayerActionMode(mSelectedLayer);
            } else if (mActionModeType == ACTION_MODE_SELECTION) {
                enterCreateSelectionActionMode(mSketch.getSelectedPath());
            }
        }
        // May be null; then the detector keeps whatever matrix it has.
        mSavedPanZoomValues = bundle.getFloatArray(KEY_PAN_ZOOM_VALUES);
        if (mSavedPanZoomValues != null && mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.setMatrix(mSavedPanZoomValues);
        }
        mSelectRegionToolEnabled = bundle.getBoolean(KEY_SELECT_REGION_ENABLED, false);

        // The superclass state is restored last, from the nested parcelable saved under
        // KEY_SUPER_STATE.
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sketch and undo changes only trigger redraws while the view is attached;
        // onDetachedFromWindow removes both listeners.
        mSketch.addListener(mContentListener);
        mUndoManager.addListener(mUndoListener);
        if (inSelectMode()) {
            // startSelectObjectMode does nothing while mActionMode is set, so this only re-enters
            // select mode when no action mode is already showing.
            startSelectObjectMode(mSelectedLayer); // reset the selecting layer to enable it's listener to be called.
        }
    }

    @Override
    public void onDetachedFromWindow() {
        mSketch.removeListener(mContentListener);
        mUndoManager.removeListener(mUndoListener);
        super.onDetachedFromWindow();
    }

    public void setStroke(Stroke.Factory strokeFactory) {
        mStrokeFactory = strokeFactory;
    }

    public void setPanZoomListener(OnPanZoomListener listener) {
        mPanZoomListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Matrix m = mPanZoomGestureDetector.getMatrix();
        if (m == null) {
            return;
        }

        // First, draw a background color on the bit outside of the Sketch.
        if (!doesSketchFillView()) {
            canvas.drawColor(mCanvasBackgroundColor);
        }

        // Draw the background pattern within the canvas
        final int layerCount = mSketch.getLayerCount();
        final Layer backgroundLayer = mSketch.getBackgroundLayer();
        // Transparent sketches get a tiled pattern behind them. The shader's local matrix is the
        // inverse of the zoom that the canvas concatenates, so the two cancel and the tiles keep
        // their on-screen size at any zoom.
        final boolean drawLayersInTempBuffers = !mSketch.hasOpaqueBackground();
        if (drawLayersInTempBuffers) {
            m.invert(mInvZoomMatrix);
            mTransparencyBgShader.setLocalMatrix(mInvZoomMatrix);
            canvas.save();
            canvas.concat(mPanZoomGestureDetector.getMatrix());
            canvas.drawRect(0, 0, mSketch.getWidth(), mSketch.getHeight(), mTransparencyBgPaint);
            canvas.restore();

            // If any layer uses a blend mode other than SRC_OVER, the layers go into an offscreen
            // buffer from saveLayer. That way the blend modes combine with layer content, not with
            // the pattern already on the canvas; the final restore composites the buffer.
            boolean hasBlendModes = false;
            for (int i = 0; i < layerCount; i++) {
                if (mSketch.getLayer(i).getBlendMode() != PorterDuff.Mode.SRC_OVER) {
                    hasBlendModes = true;
                }
            }

            if (hasBlendModes) {
                canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            } else {
                canvas.save();
            }
        } else {
            canvas.save();
        }

        canvas.concat(m);
        canvas.save();
        // The nested save is popped at the matching restore below, so selectors and the cursor can
        // extend past the sketch edge.
        canvas.clipRect(0, 0, mSketch.getWidth(), mSketch.getHeight()); // constrain rendering to the drawing's bounds
        // Only for sketches without an opaque background that report protected content; each
        // layer's drawDrmBackdrop runs before any layer content.
        if (!mSketch.hasOpaqueBackground() && mSketch.hasProtectedContent()) {
            for (int i = 0; i < layerCount; i++) {
                mSketch.getLayer(i).drawDrmBackdrop(canvas);
            }
        }

        // render the background layer & draw the drawing
        if (backgroundLayer != null && backgroundLayer.isVisible()) {
            backgroundLayer.render(canvas);
        }
        boolean drawnStroke = false;
        // While a long-press or edge swipe is still undecided, ink is not drawn, so a touch that
        // turns into one of those shows no stroke.
        final boolean hideStroke = mLongpressHandler.hasMessages(LONGPRESS_ID) || mEdgeSwipeDetector.isPending();
        for (int i = 0; i < layerCount; i++) {
            Layer layer = mSketch.getLayer(i);
            mLayerPaint.set(layer.getPaint());

            if (mStroke != null) {
                mStroke.getBounds().roundOut(mStrokeBounds);
            }
            // The target layer draws the live stroke as part of its own render, unless the stroke
            // is empty, hidden, or a selection stroke is being drawn.
            if (
                !mDrawingSelectedRegion &&
                (mStroke != null && !mStroke.getBounds().isEmpty()) &&
                !hideStroke &&
                isStrokeTarget(layer)
            ) {
                // A read-only or hidden target renders normally and the stroke is painted on top.
                // Eraser strokes are skipped there, since nothing on the layer would be erased.
                if (layer.isBitmapReadOnly() || !layer.isVisible()) {
                    layer.render(canvas);
                    drawnStroke = true;
                    if (!mStroke.isEraser()) {
                        mStroke.draw(canvas, mSelectedRegion);
                    }
                } else {
                    // Writable target: mStrokeOverlay draws the stroke inside the layer's render,
                    // and erasers request a temp layer through needsTempLayer.
                    layer.render(canvas, mStrokeOverlay);
                    drawnStroke = true;
                }
            } else {
                layer.render(canvas);
            }
        }
        // If no layer took the stroke (for example, no target exists yet and stopDraw will create
        // one), non-eraser ink is still drawn above all layers.
        if (!hideStroke && mStroke != null && !mStroke.isEraser() && !drawnStroke) {
            mStroke.draw(canvas, mSelectedRegion);
        }

        // The outline shows only while the select-region tool is on, the region is non-empty and
        // helper elements are not hidden.
        if (!mHideHelperElements && mSelectRegionToolEnabled && !mSelectedRegion.isEmpty()) {
            mSelectedRegion.draw(canvas);
        }

        if (mOverlay != null) {
            // The overlay is stretched to the sketch rectangle in sketch coordinates, above all
            // layers.
            mOverlay.setBounds(0, 0, mSketch.getWidth(), mSketch.getHeight());
            mOverlay.draw(canvas);
        }
        canvas.restore();

        if (inSelectMode()) {
            // Drawn outside the clip, and given the zoom factor, for example so handles can keep a
            // constant on-screen size.
            mSketch.getLayer(mSelectedLayer).drawSelector(canvas, getZoomFactor());
        }
        // The brush cursor appears only during plain drawing, not while a layer is selected or
        // being edited.
        if (!hideStroke && mStroke != null && !inSelectMode() && !inEditMode()) {
            mStroke.drawCursor(canvas);
        }
        if (mShowBounds) {
            for (int i = 0; i < layerCount; i++) {
                mSketch.getLayer(i).drawDebugInfo(canvas, mDebugPaint);
            }
        }

        // merge the layers into the main image
        canvas.restore();
        // The tint covers the whole view in screen space, background included.
        if (mTintColor != 0) {
            canvas.drawColor(mTintColor);
        }

        // A frame around the view edges signals that releasing the current gesture will snap the
        // sketch to the view.
        if (mPanZoomGestureDetector != null && mPanZoomGestureDetector.inProgress() && mPanZoomGestureDetector.shouldSnapToView()) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mSnapRectPaint);
        }
    }

    /**
     * With an active layer, only that layer is the target. Otherwise an eraser targets every layer
     * and any other stroke only the top layer. For example, with three layers and no active one, a
     * brush stroke matches index 2 only, and an eraser matches all three.
     */
    private boolean isStrokeTarget(Layer layer) {
        if (mStroke == null) {
            return false;
        }

        Layer activeLayer = mSketch.getActiveLayer();
        if (activeLayer != null) {
            return layer == activeLayer;
        }

        return mStroke.isEraser() || layer == mSketch.getTopLayer();
    }

    public void setOverlay(Drawable drawable) {
        mOverlay = drawable;
    }

    /**
     * True only with a layer selected that reports its own edit mode.
     */
    private boolean inEditMode() {
        return mSelectedLayer != INVALID_SELECTION && mSketch.getLayer(mSelectedLayer).inEditMode();
    }

    /**
     * Selection state is set before startActionMode because
     * mLayerActionModeCallback.onCreateActionMode reads mSelectedLayer to build the layer's menu.
     */
    public void enterLayerActionMode(int newPosition) {
        mActionModeType = ACTION_MODE_LAYER;
        mSelectedLayer = newPosition;
        mRecentLayer = newPosition;
        mLayerInEditMode = false;
        mSketch.getLayer(mSelectedLayer).setLayerCallback(mLayerCallback);
        mActionMode = startActionMode(mLayerActionModeCallback);

        if (mActionMode != null) {
            mActionMode.invalidate(); // paranoia against the action mode not being initialized correctly.
        }

        // route the action mode's done button to the selected layer.
        int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View doneButton = getRootView().findViewById(doneButtonId);
        if (doneButton != null) {
            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedLayer != INVALID_SELECTION) {
                        mSketch.getLayer(mSelectedLayer).onActionModeDoneButtonPressed();
                        invalidateActionMode();
                    }
                }
            });
        }

        if (mLayerActionModeListener != null) {
            mLayerActionModeListener.onEnterActionMode();
        }

        invalidate();
    }

    public void enterCreateSelectionActionMode() {
        enterCreateSelectionActionMode(mSketch.getSelectedPath());
    }

    /**
     * The mode starts first, so its onCreateActionMode enables the select tool and hands
     * mSelectedRegion to mSelectStrokes. The region is then cleared, and filled from path if one
     * is given; a null path leaves it empty.
     */
    public void enterCreateSelectionActionMode(Path path) {
        mActionModeType = ACTION_MODE_SELECTION;
        mActionMode = startActionMode(mSelectionActionModeCallback);
        mSelectedRegion.reset();
        if (path != null) {
            mSelectedRegion.setPath(path);
        }
        if (mActionMode != null) {
            mActionMode.invalidate(); // paranoia against the action mode not being initialized correctly.
        }

        int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View doneButton = getRootView().findViewById(doneButtonId);
        if (doneButton != null) {
            // In this mode the close button simply ends the mode through exitActionMode.
            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitActionMode();
                }
            });
        }

        if (mCreateSelectionModeListener != null) {
            mCreateSelectionModeListener.onEnterActionMode();
        }

        invalidate();
    }

    /**
     * Switches to another layer without restarting the action mode. The old layer is torn down and
     * loses the callback, and the new one gains it. The menu is rebuilt by hand in the same order
     * onCreateActionMode uses, because that callback does not run again. invalidateActionMode then
     * lets onPrepareActionMode refresh item states.
     */
    private void selectionChangeActionMode(int newLayer) {
        if (mActionMode == null) {
            return;
        }

        int oldLayer = mSelectedLayer;
        if (mSelectedLayer != INVALID_SELECTION) {
            mSketch.getLayer(mSelectedLayer).onDestroyActionMode();
            mSketch.getLayer(mSelectedLayer).setLayerCallback(null);
        }

        mSelectedLayer = newLayer;
        mRecentLayer = newLayer;
        mSketch.getLayer(mSelectedLayer).setLayerCallback(mLayerCallback);

        Menu menu = mActionMode.getMenu();
        menu.clear();
        mSketch.getLayer(mSelectedLayer).onCreateActionMenu(menu, (ViewGroup) getParent());
        mActionMode.getMenuInflater().inflate(R.menu.sketch_select_options, menu);
        invalidateActionMode();

        if (mLayerActionModeListener != null) {
            mLayerActionModeListener.onActionModeSelectionChanged(oldLayer);
        }

        invalidate();
    }

    /**
     * For a layer mode, the selected layer first leaves edit mode, then is torn down. For a
     * selection mode, only the listener is told. The shared state is reset afterwards: type to
     * NONE, the mode finished and dropped, and mSelectedLayer to INVALID_SELECTION.
     */
    public void exitActionMode() {
        if (mActionMode == null) {
            return;
        }
        if (mActionModeType == ACTION_MODE_LAYER) {
            if (inSelectMode()) {
                if (inEditMode()) {
                    mSketch.getLayer(mSelectedLayer).exitEditMode(true);
                }
                mSketch.getLayer(mSelectedLayer).onDestroyActionMode();
                mSketch.getLayer(mSelectedLayer).setLayerCallback(null);
            }
            if (mLayerActionModeListener != null) {
                mLayerActionModeListener.onExitActionMode();
            }
        } else if (mActionModeType == ACTION_MODE_SELECTION) {
            if (mCreateSelectionModeListener != null) {
                mCreateSelectionModeListener.onExitEditMode();
            }
        }
        mActionModeType = ACTION_MODE_NONE;
        mActionMode.finish();
        mActionMode = null;
        mSelectedLayer = INVALID_SELECTION;
        invalidate();
    }

    /**
     * Back unwinds one level per press: the first press leaves the layer's edit mode and keeps the
     * action mode, the next exits it. Returns false only when no mode was active, so the caller
     * can handle back itself.
     */
    public boolean onBackPressed() {
        if (inSelectMode()) {
            if (inEditMode()) {
                mSketch.getLayer(mSelectedLayer).exitEditMode(true);
                invalidateActionMode();
                invalidate();
            } else {
                exitActionMode();
            }
            return true;
        } else if (inCreateSelectionMode()) {
            exitActionMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPanZoomGestureDetector == null) {
            return false;
        }

        // An edge swipe takes the whole event, and any partial stroke is discarded without being
        // committed.
        if (mEdgeSwipeDetector.onTouchEvent(event)) {
            if (mStroke != null) {
                mStroke.reset();
            }
            return true;
        }

        boolean stylusTool = false;
        // Only pointer 0's tool type decides whether this is a stylus event.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            stylusTool = true;
        }
        // Written to Settings only once, on the first stylus event ever seen.
        if (!mStylusDetected && stylusTool) {
            Settings.getInstance().setBool("editor_stylus_detected", true);
            mStylusDetected = true;
        }

        // tools need to operate in Sketch coordinates, so we transform the touch event into the sketch coordinates.
        // before that though, we want to clone the original touch event for use in the pan/zoom detector.
        MotionEvent panZoomEvent = MotionEvent.obtain(event);
        mPanZoomGestureDetector.getMatrix().invert(mTouchEventMatrix);
        event.transform(mTouchEventMatrix);

        boolean detectedEvent;
        if (inSelectMode()) {
            // Taps can switch the selected layer. Other touches go to the selected layer, unless
            // an edge swipe is pending; && binds tighter than ||, so that check guards only the
            // delegation.
            detectedEvent = mTapDetector.onTouchEvent(event) || !mEdgeSwipeDetector.isPending() && delegateTouchToSelectedLayer(event, panZoomEvent);
            panZoomEvent.recycle();
            return detectedEvent;
        }
        if (inCreateSelectionMode()) {
            if (mSelectStrokes.onTouchEvent(panZoomEvent)) { // test against raw touch events, not the canvas transformed ones
                panZoomEvent.recycle();
                return true;
            }
        }

        // In stylus mode, only stylus input draws; fingers can still pan, zoom and long-press.
        boolean touchStrokes = stylusTool || !mStylusModeEnabled;
        // The pan/zoom detector gets first claim on the raw event; when it consumes the event, no
        // drawing or long-press logic runs.
        if (!mPanZoomGestureDetector.onTouchEvent(panZoomEvent)) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Schedules a long-press for the topmost quick-selectable layer under the
                    // touch. It fires after LONGPRESS_DELAY unless movement beyond
                    // TOUCH_TOLERANCE, an up or a cancel removes it first.
                    int layer = layerAt(event.getX(), event.getY(), Layer::isQuickSelectable);
                    if (layer != -1) {
                        Message msg = Message.obtain();
                        msg.what = LONGPRESS_ID;
                        msg.arg1 = layer;
                        mLongpressHandler.sendMessageDelayed(msg, LONGPRESS_DELAY);
                    }

                    if (touchStrokes) {
                        if (mDrawingSelectedRegion) {
                            startSelectRegion(event);
                        } else {
                            startDraw(event);
                        }
                    }
                    mStrokeDistance = 0;
                    // Remembers which pointer owns the stroke, so a later MOVE without that
                    // pointer ends it.
                    mActivePointerId = event.getPointerId(0);
                    mOldX = panZoomEvent.getX();
                    mOldY = panZoomEvent.getY();
                    panZoomEvent.recycle();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mActivePointerId != INVALID_POINTER_ID) {
                        final int pointerIndex = event.findPointerIndex(mActivePointerId);
                        // The owning pointer has left the event, so the stroke or selection is
                        // finished as if it had been lifted.
                        if (pointerIndex == -1) {
                            if (touchStrokes) {
                                if (mDrawingSelectedRegion) {
                                    stopSelectRegion();
                                } else {
                                    stopDraw();
                                }
                            }
                            mActivePointerId = INVALID_POINTER_ID;
                        } else {
                            // Distance is measured in raw pixels. With a tolerance of 30.5 px,
                            // moves of 20 px then 15 px add up to 35 and cancel the long-press.
                            mStrokeDistance += Math.hypot(panZoomEvent.getX() - mOldX, panZoomEvent.getY() - mOldY);
                            if (mStrokeDistance > TOUCH_TOLERANCE) {
                                mLongpressHandler.removeMessages(LONGPRESS_ID);
                            }
                            if (touchStrokes) {
                                drawPath(event, pointerIndex);
                            }
                        }
                    }
                    mOldX = panZoomEvent.getX();
                    mOldY = panZoomEvent.getY();
                    panZoomEvent.recycle();
                    return true;
                case MotionEvent.ACTION_UP:
                // Any ACTION_POINTER_UP ends the current stroke, whichever pointer lifted.
                case MotionEvent.ACTION_POINTER_UP:
                    if (mActivePointerId != INVALID_POINTER_ID) {
                        mLongpressHandler.removeMessages(LONGPRESS_ID);
                        if (touchStrokes) {
                            if (mDrawingSelectedRegion) {
                                stopSelectRegion();
                            } else {
                                stopDraw();
                            }
                        }
                        mActivePointerId = INVALID_POINTER_ID;
                    }
                    break;
                // A cancel drops the stroke without stopDraw, so nothing is committed to the undo
                // stack.
                case MotionEvent.ACTION_CANCEL:
                    mLongpressHandler.removeMessages(LONGPRESS_ID);
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    mActivePointerId = INVALID_POINTER_ID;
                    mStroke = null;
                    break;
                default:
            }
        }
        mOldX = panZoomEvent.getX();
        mOldY = panZoomEvent.getY();
        panZoomEvent.recycle();

        return true;
    }

    /**
     * The layer receives both the sketch-space event and the raw one, plus the current zoom; the
     * view redraws whether or not the layer handled it.
     */
    private boolean delegateTouchToSelectedLayer(MotionEvent event, MotionEvent panZoomEvent) {
        boolean handled = mSketch.getLayer(mSelectedLayer).handleTouch(getContext(), event, panZoomEvent, getZoomFactor());
        invalidate();
        return handled;
    }

    /**
     * Searches from the top of the stack down, so overlapping layers resolve to the highest index.
     * A null filter accepts every layer, and -1 means no layer contains (x, y).
     */
    private int layerAt(float x, float y, @Nullable CollectionUtils.Predicate<Layer> filter) {
        int layerCount = mSketch.getLayerCount();
        for (int i = layerCount - 1; i >= 0; i--) {
            Layer layer = mSketch.getLayer(i);
            if ((filter == null || filter.apply(layer)) && layer.converges(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public boolean inSelectMode() {
        return mSelectedLayer != INVALID_SELECTION;
    }

    public boolean inCreateSelectionMode() {
        return mActionMode != null && mActionModeType == ACTION_MODE_SELECTION;
    }

    public int getSelectedLayerIndex() {
        return mSelectedLayer;
    }

    /**
     * Stops at the first selectable layer; an empty sketch gives false.
     */
    public boolean hasSelectableLayer() {
        boolean anySelectable = false;
        for (int i = 0; i < mSketch.getLayerCount() && !anySelectable; i++) {
            anySelectable = mSketch.getLayer(i).isSelectable();
        }
        return anySelectable;
    }

    /**
     * Out-of-range indices are ignored. The layer is shrunk and told it was selected before the
     * action mode is built for it.
     */
    public void startSelectObjectMode(int selectedLayer) {
        if (selectedLayer == INVALID_SELECTION || selectedLayer >= mSketch.getLayerCount()) {
            return;
        }

        if (mActionMode == null) { // protect against the action mode displaying twice
            Layer layer = mSketch.getLayer(selectedLayer);
            layer.shrink();
            layer.onLayerSelected();
            enterLayerActionMode(selectedLayer);
        }
    }

    public void startSelectObjectMode() {
        if (!inSelectMode()) {
            startSelectObjectMode(getInitialSelection());
        }
    }

    /**
     * Preference order: the active layer, then the most recently selected one, then the topmost
     * selectable layer. Each candidate must pass canSelect.
     */
    private int getInitialSelection() {
        int activeLayerIndex = mSketch.indexOfLayer(mSketch.getActiveLayer());
        if (canSelect(activeLayerIndex)) {
            return activeLayerIndex;
        } else if (canSelect(mRecentLayer)) {
            return mRecentLayer;
        }

        for (int i = mSketch.getLayerCount() - 1; i >= 0; i--) {
            if (canSelect(i)) {
                return i;
            }
        }
        return INVALID_SELECTION;
    }

    /**
     * A layer must be selectable, visible and non-empty; INVALID_SELECTION and indices past the
     * end are rejected.
     */
    private boolean canSelect(int layerIndex) {
        if (layerIndex == INVALID_SELECTION || layerIndex >= mSketch.getLayerCount()) {
            return false;
        }
        Layer layer = mSketch.getLayer(layerIndex);
        return layer.isSelectable() && layer.isVisible() && !layer.isEmpty();
    }

    public void endSelectObjectMode() {
        exitActionMode();
    }

    /**
     * Dirties only the stroke area. The stroke's sketch-space bounds are joined with the current
     * and previous cursor rects, mapped through the zoom matrix and rounded outward. The current
     * cursor rect is stored so the next call also erases it.
     */
    private void invalidateStroke() {
        mStroke.getBounds().roundOut(mStrokeBounds);
        Rect cursorBounds = mStroke.getCursorBounds();
        if (cursorBounds != null) {
            mStrokeBounds.union(cursorBounds);
            mStrokeBounds.union(mOldCursorBounds);
            mOldCursorBounds.set(cursorBounds);
        }
        mMappedStrokeBounds.set(mStrokeBounds);
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.getMatrix().mapRect(mMappedStrokeBounds);
        }
        mMappedStrokeBounds.roundOut(mStrokeBounds);
        invalidate(mStrokeBounds);
    }

    /**
     * Does nothing without a stroke factory, so touches draw nothing until setStroke is called.
     * Each touch gets a fresh stroke from the factory.
     */
    private void startDraw(MotionEvent event) {
        if (mStrokeFactory == null) {
            return;
        }
        mStroke = mStrokeFactory.getStroke(mDrawingBounds.width(), mDrawingBounds.height(), mSketchSampler);
        mStrokePoint.reset(event.getX(), event.getY());
        // Pressure is taken only from a stylus, and only with the pressure setting on; tilt is
        // recorded for every tool.
        if (mStylusPressureEnabled && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            mStrokePoint.pressure = event.getPressure();
        }
        mStrokePoint.tilt = event.getAxisValue(MotionEvent.AXIS_TILT);
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        mStroke.add(mStrokePoint);
        mOldCursorBounds.setEmpty();

        invalidateStroke();
    }

    /**
     * Every sample in one event gets the same velocity. computeCurrentVelocity(1000) gives px/s,
     * which dividing by density turns into dp/s: x 300 and y 400 give 500 px/s, or 250 at density
     * 2.
     */
    private void drawPath(MotionEvent event, int pointerIndex) {
        if (mStroke == null) {
            return;
        }

        float velocity = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
            mVelocityTracker.computeCurrentVelocity(1000);
            float xVel = mVelocityTracker.getXVelocity();
            float yVel = mVelocityTracker.getYVelocity();
            velocity = (float) Math.sqrt(xVel * xVel + yVel * yVel) / mDisplayDensity;
        }

        // Batched historical samples are added first, oldest first, then the current position, so
        // the stroke keeps every point the system collected.
        int historyCount = event.getHistorySize();
        if (historyCount > 0) {
            for (int i = 0; i < historyCount; i++) {
                mStrokePoint.reset(event.getHistoricalX(pointerIndex, i), event.getHistoricalY(pointerIndex, i));
                mStrokePoint.velocity = velocity;
                if (mStylusPressureEnabled && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                    mStrokePoint.pressure = event.getHistoricalPressure(i);
                }
                mStrokePoint.tilt = event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, i);
                mStroke.add(mStrokePoint);
            }
        }
        mStrokePoint.reset(event.getX(pointerIndex), event.getY(pointerIndex));
        mStrokePoint.velocity = velocity;
        if (mStylusPressureEnabled && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            mStrokePoint.pressure = event.getPressure();
        }
        mStrokePoint.tilt = event.getAxisValue(MotionEvent.AXIS_TILT);
        mStroke.add(mStrokePoint);

        invalidateStroke();
    }

    private final ActionMode.Callback mLayerActionModeCallback = new ActionMode.Callback() {

        // Item references are taken again on every onPrepareActionMode, because
        // selectionChangeActionMode clears and re-inflates the menu.
        private MenuItem mMoveDownMenuItem;
        private MenuItem mMoveUpMenuItem;
        private MenuItem mDeleteMenuItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mSketch.getLayer(mSelectedLayer).onCreateActionMenu(menu, (ViewGroup) getParent());
            mode.getMenuInflater().inflate(R.menu.sketch_select_options, menu);
            mMoveDownMenuItem = menu.findItem(R.id.menu_editor_sketch_move_layer_down);
            mMoveUpMenuItem = menu.findItem(R.id.menu_editor_sketch_move_layer_up);
            mDeleteMenuItem = menu.findItem(R.id.menu_editor_sketch_image_delete);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mMoveDownMenuItem = menu.findItem(R.id.menu_editor_sketch_move_layer_down);
            mMoveUpMenuItem = menu.findItem(R.id.menu_editor_sketch_move_layer_up);
            mDeleteMenuItem = menu.findItem(R.id.menu_editor_sketch_image_delete);
            updateMoveDownMenuItem();
            updateMoveUpMenuItem();
            updateDeleteMenuItem();
            // The layer can make the whole mode report no menu change.
            return mSketch.getLayer(mSelectedLayer).onPrepareActionMode(menu);
        }

        private void updateMoveDownMenuItem() {
            // Layers that do not display all items hide move and delete; otherwise index 0, the
            // bottom of the stack, cannot move down.
            if (mSketch.getLayer(mSelectedLayer).displayAllActionModeMenuItems()) {
                if (mSelectedLayer == 0) { // bottom of the stack
                    mMoveDownMenuItem.setEnabled(false);
                } else {
                    mMoveDownMenuItem.setEnabled(true);
                }
                mMoveDownMenuItem.setVisible(true);
            } else {
                mMoveDownMenuItem.setVisible(false);
            }
        }

        private void updateMoveUpMenuItem() {
            if (mSketch.getLayer(mSelectedLayer).displayAllActionModeMenuItems()) {
                if (mSelectedLayer == mSketch.getLayerCount() - 1) { // top of the stack
                    mMoveUpMenuItem.setEnabled(false);
                } else {
                    mMoveUpMenuItem.setEnabled(true);
                }
                mMoveUpMenuItem.setVisible(true);
            } else {
                mMoveUpMenuItem.setVisible(false);
            }
        }

        private void updateDeleteMenuItem() {
            mDeleteMenuItem.setVisible(mSketch.getLayer(mSelectedLayer).displayAllActionModeMenuItems());
        }

        // Move results are stored back into mSelectedLayer so the selection follows the layer to
        // its new index. Delete only marks the layer deleted, then leaves the mode.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (mSelectedLayer == INVALID_SELECTION) {
                return true; // no layer selected, nothing to do.
            }
            switch (item.getItemId()) {
                case R.id.menu_editor_sketch_move_layer_down: {
                    Analytics.sendEvent("image_edit", "move layer down");
                    mSelectedLayer = mSketch.moveLayerDown(mSelectedLayer);
                    invalidateActionMode();
                    return true;
                }
                case R.id.menu_editor_sketch_move_layer_up: {
                    Analytics.sendEvent("image_edit", "move layer up");
                    mSelectedLayer = mSketch.moveLayerUp(mSelectedLayer);
                    invalidateActionMode();
                    return true;
                }
                case R.id.menu_editor_sketch_image_delete: {
                    Analytics.sendEvent("image_edit", "delete layer");
                    mSketch.getLayer(mSelectedLayer).setDeleted(true);
                    exitActionMode();
                    return true;
                }
                default: {
                    boolean handled = mSketch.getLayer(mSelectedLayer).onActionItemClicked(item);
                    invalidateActionMode();
                    return handled;
                }
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) { }
    };

    private final ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {

        private MenuItem mMoveSelectionItem;
        private MenuItem mAddToSelectionItem;
        private MenuItem mRemoveFromSelectionItem;
        private MenuItem mToolsItem;
        private Spinner mSpinner;
        private SelectStrokes.Tool mPreviousTool;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Turning the tool on also sets mDrawingSelectedRegion, so touches now build selection
            // strokes.
            setSelectRegionToolEnabled(true);
            mSelectStrokes.setSelectedRegion(mSelectedRegion);

            mode.getMenuInflater().inflate(R.menu.create_selection_options, menu);
            mToolsItem = menu.findItem(R.id.menu_editor_sketch_select_tools);
            mSpinner = (Spinner) mToolsItem.getActionView().findViewById(R.id.select_tool_spinner);
            mSpinner.setAdapter(mSelectStrokes.createToolsAdapter(getContext()));
            // Picking a tool from the spinner turns the move mode off and resets its icon.
            mSpinner.setOnItemSelectedListener(mSelectStrokes.createToolsSelectedListener(tool -> {
                mMoveSelectionItem.setChecked(false);
                mMoveSelectionItem.setIcon(R.drawable.ic_editor_move_dark);
            }));
            // Syncs the tool with the spinner's current item whenever the spinner is touched.
            mSpinner.setOnTouchListener((v, event) -> {
                SelectStrokes.Tool tool = (SelectStrokes.Tool) mSpinner.getSelectedItem();
                if (mSelectStrokes.getTool() != tool) {
                    mSelectStrokes.setTool(tool);
                    mMoveSelectionItem.setChecked(false);
                    mMoveSelectionItem.setIcon(R.drawable.ic_editor_move_dark);
                    ((ArrayAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
                }
                return false; // let the spinner handle the touch as well.
            });


            mMoveSelectionItem = menu.findItem(R.id.menu_editor_sketch_move_selection);
            mAddToSelectionItem = menu.findItem(R.id.menu_editor_sketch_add_to_selection);
            mRemoveFromSelectionItem = menu.findItem(R.id.menu_editor_sketch_remove_from_selection);
            // Add and remove are hidden below KitKat; stopSelectRegion there always replaces the
            // whole path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mAddToSelectionItem.setVisible(false);
                mRemoveFromSelectionItem.setVisible(false);
            }
            // Each selection mode starts with the freehand tool and all mode items unchecked.
            mSelectStrokes.setTool(SelectStrokes.Tool.FREEHAND);
            mMoveSelectionItem.setChecked(false);
            mAddToSelectionItem.setChecked(false);
            mRemoveFromSelectionItem.setChecked(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With no region, there is nothing to move, add to or subtract from, so the three
            // modifiers are disabled and unchecked.
            if (mSelectedRegion.isEmpty()) {
                mMoveSelectionItem.setEnabled(false);
                mAddToSelectionItem.setEnabled(false);
                mRemoveFromSelectionItem.setEnabled(false);
                mMoveSelectionItem.setChecked(false);
                mAddToSelectionItem.setChecked(false);
                mRemoveFromSelectionItem.setChecked(false);
            } else {
                mMoveSelectionItem.setEnabled(true);
                mAddToSelectionItem.setEnabled(true);
                mRemoveFromSelectionItem.setEnabled(true);
            }

            updateState();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean refreshToolList = false;

            switch (item.getItemId()) {
                // region Modes
                case R.id.menu_editor_sketch_move_selection: {
                    // Move, add and remove act as one exclusive group. Move can only be turned on,
                    // and it remembers the current tool; choosing add, remove or clearing the
                    // selection later restores that tool.
                    if (!mMoveSelectionItem.isChecked()) {
                        Analytics.sendEvent("create_selection_action_menu", "move");
                        mMoveSelectionItem.setChecked(true);
                        mRemoveFromSelectionItem.setChecked(false);
                        mAddToSelectionItem.setChecked(false);
                        mPreviousTool = mSelectStrokes.getTool();
                        refreshToolList = true;
                    }
                    break;
                }

                case R.id.menu_editor_sketch_add_to_selection: {
                    if (mAddToSelectionItem.isChecked()) {
                        mAddToSelectionItem.setChecked(false);
                    } else {
                        Analytics.sendEvent("create_selection_action_menu", "add");
                        mAddToSelectionItem.setChecked(true);
                        mRemoveFromSelectionItem.setChecked(false);
                        mMoveSelectionItem.setChecked(false);
                        if (mPreviousTool != null) {
                            mSelectStrokes.setTool(mPreviousTool);
                            mPreviousTool = null;
                            refreshToolList = true;
                        }
                    }
                    break;
                }

                case R.id.menu_editor_sketch_remove_from_selection: {
                    if (mRemoveFromSelectionItem.isChecked()) {
                        mRemoveFromSelectionItem.setChecked(false);
                    } else {
                        Analytics.sendEvent("create_selection_action_menu", "remove");
                        mRemoveFromSelectionItem.setChecked(true);
                        mAddToSelectionItem.setChecked(false);
                        mMoveSelectionItem.setChecked(false);
                        if (mPreviousTool != null) {
                            mSelectStrokes.setTool(mPreviousTool);
                            mPreviousTool = null;
                            refreshToolList = true;
                        }
                    }
                    break;
                }
                // endregion

                case R.id.menu_editor_sketch_remove_selection: {
                    Analytics.sendEvent("create_selection_action_menu", "clear selection");
                    if (!mSelectedRegion.isEmpty()) {
                        RectF selectedBounds = new RectF();
                        Rect invalidateBounds = new Rect();
                        mSelectedRegion.getBounds(selectedBounds);
                        // A negative inset grows the rectangle: a stroke width of 2 widens it by 4
                        // on each side, so the dashed outline is fully redrawn.
                        float strokeWidth = -mSelectedRegion.getStrokeWidth() * 2;
                        selectedBounds.inset(strokeWidth, strokeWidth);
                        selectedBounds.roundOut(invalidateBounds);

                        mSelectedRegion.reset();
                        invalidate(invalidateBounds);

                        mAddToSelectionItem.setChecked(false);
                        mRemoveFromSelectionItem.setChecked(false);
                        mMoveSelectionItem.setChecked(false);
                        mMoveSelectionItem.setEnabled(false);
                        mAddToSelectionItem.setEnabled(false);
                        mRemoveFromSelectionItem.setEnabled(false);
                        if (mPreviousTool != null) {
                            mSelectStrokes.setTool(mPreviousTool);
                            mPreviousTool = null;
                            refreshToolList = true;
                        }
                    }
                    break;
                }

                default:
                    return false;
            }
            updateState();
            if (refreshToolList) {
                ((ArrayAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
            }
            return true;
        }

        private void updateState() {
            // Icons follow checked state. Mode priority is ADD, then REMOVE, then NEW. Move forces
            // the MOVE tool. Disabled icons use alpha 76 of 255.
            mMoveSelectionItem.setIcon(mMoveSelectionItem.isChecked() ?
                    R.drawable.ic_editor_move_active :
                    R.drawable.ic_editor_move_dark);
            mAddToSelectionItem.setIcon(mAddToSelectionItem.isChecked() ?
                    R.drawable.ic_editor_add_selection_active :
                    R.drawable.ic_editor_add_selection_dark);
            mRemoveFromSelectionItem.setIcon(mRemoveFromSelectionItem.isChecked() ?
                    R.drawable.ic_editor_subtract_selection_active :
                    R.drawable.ic_editor_subtract_selection_dark);

            SelectStrokes.Mode mode = mAddToSelectionItem.isChecked() ?
                    SelectStrokes.Mode.ADD :
                    mRemoveFromSelectionItem.isChecked() ?
                            SelectStrokes.Mode.REMOVE :
                            SelectStrokes.Mode.NEW;
            mSelectStrokes.setMode(mode);

            if (mMoveSelectionItem.isChecked()) {
                mSelectStrokes.setTool(SelectStrokes.Tool.MOVE);
            }

            mMoveSelectionItem.getIcon().setAlpha(mMoveSelectionItem.isEnabled() ? 255 : 76); // 30% if disabled
            mAddToSelectionItem.getIcon().setAlpha(mAddToSelectionItem.isEnabled() ? 255 : 76); // 30% if disabled
            mRemoveFromSelectionItem.getIcon().setAlpha(mRemoveFromSelectionItem.isEnabled() ? 255 : 76); // 30% if disabled
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSelectStrokes.setMode(SelectStrokes.Mode.NEW);
            mStroke = null;
            mDrawingSelectedRegion = false;
            if (mSelectedRegion.isEmpty()) {
                setSelectRegionToolEnabled(false);
            } else {
                mSelectedRegion.finish();
            }
            mSketch.setSelectedPath(mSelectedRegion.getPath());
            if (mSelectRegionUpdateListener != null) {
                mSelectRegionUpdateListener.onSelectedRegionChanged(mSelectedRegion);
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener mTapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // While the layer is in edit mode, taps belong to the layer and never switch the
            // selection.
            if (mLayerInEditMode) {
                return false;
            }
            int selectedLayer = layerAt(e.getX(), e.getY(), Layer::isSelectable);
            // Tapping the already-selected layer returns false, so onTouchEvent goes on to
            // delegate the touch to that layer.
            if (selectedLayer != INVALID_SELECTION && selectedLayer != mSelectedLayer) {
                mSketch.getLayer(selectedLayer).onLayerSelected();
                selectionChangeActionMode(selectedLayer);
                return true;
            }
            return false;
        }
    };

    private final Layer.LayerCallback mLayerCallback = new Layer.LayerCallback() {
        // Fires enter/exit edit-mode callbacks only when the layer's edit state actually changes,
        // then redraws.
        @Override
        public void onLayerUpdated() {
            if (mSelectedLayer != INVALID_SELECTION) {
                boolean oldInEditMode = mLayerInEditMode;
                mLayerInEditMode = mSketch.getLayer(mSelectedLayer).inEditMode();
                if (oldInEditMode != mLayerInEditMode && mLayerActionModeListener != null) {
                    if (mLayerInEditMode) {
                        mLayerActionModeListener.onEnterEditMode();
                    } else {
                        mLayerActionModeListener.onExitEditMode();
                    }
                }
            }
            invalidate();
        }

        @Override
        public void dismiss() {
            exitActionMode();
        }
    };

    /**
     * The velocity tracker is released first, even when there is no stroke to commit.
     */
    private void stopDraw() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        if (mStroke == null) {
            return;
        }
        mStroke.finish();

        // intersect also clips mStrokeBounds: on a 1000x800 sketch, (-20,10,50,60) becomes
        // (0,10,50,60). A stroke entirely outside is dropped.
        mStroke.getBounds().roundOut(mStrokeBounds);
        if (!mStrokeBounds.intersect(mDrawingBounds)) { // clip to our drawing bounds
            invalidateStroke();
            mStroke.reset();
            return;
        }

        final Layer activeLayer = mSketch.getActiveLayer();
        // An eraser on a read-only active layer is dropped.
        if (mStroke.isEraser()) {
            if (activeLayer != null && activeLayer.isBitmapReadOnly()) { // we can't erase from a read-only layer, so eat the stroke
                invalidateStroke();
                mStroke.reset();
                return;
            }
        }

        // With a finished, non-empty selection, strokes that miss its bounds are dropped.
        if (isSelectRegionToolEnabled() && mSelectedRegion.isFinished() && !mSelectedRegion.isEmpty()) {
            if (!RectUtils.intersects(mStrokeBounds, mSelectedRegion.getBounds())) {
                invalidateStroke();
                mStroke.reset();
                return;
            }
        }

        // Targets must be writable and visible. Erasers further keep only layers whose enclosing
        // rect touches the stroke, so untouched layers get no undo entry.
        ArrayList<Layer> targets = new ArrayList<>();
        for (int i = 0; i < mSketch.getLayerCount(); i++) {
            Layer layer = mSketch.getLayer(i);
            if (isStrokeTarget(layer) && !layer.isBitmapReadOnly() && layer.isVisible()) {
                if (mStroke.isEraser()) {
                    if (Rect.intersects(layer.computeEnclosingRect(), mStrokeBounds)) {
                        targets.add(layer);
                    }
                } else {
                    targets.add(layer);
                }
            }
        }
        // Ink with no target goes to the top layer when no layer is active. If that is not
        // possible either, a new sketch-sized DrawingLayer is created.
        if (targets.isEmpty() && !mStroke.isEraser()) {
            if (activeLayer == null) {
                Layer topLayer = mSketch.getTopLayer();
                if (topLayer != null && !topLayer.isBitmapReadOnly() && topLayer.isVisible()) {
                    targets.add(topLayer);
                }
            }
            if (targets.isEmpty()) {
                DrawingLayer layer = new DrawingLayer(
                    getContext(),
                    mSketch.getWidth(),
                    mSketch.getHeight(),
                    mSketch.getNewIndex(),
                    mSketch.getWidth(),
                    mSketch.getHeight()
                );

                // The new layer goes just above the active layer (active at index 2 gives position
                // 3), or at the top when none is active.
                int layerPosition = activeLayer != null ? mSketch.indexOfLayer(activeLayer) + 1 : mSketch.getLayerCount();
                // Adding the layer goes through the undo manager, so undo can remove it along with
                // the stroke.
                mUndoManager.execute(new AddLayerAction(mSketch, layer, layerPosition, false));
                targets.add(layer);
                // The new layer becomes active only if some layer was already active, so drawing
                // keeps going to it.
                if (mSketch.getActiveLayer() != null) {
                    mSketch.setActiveLayer(layer);
                }
            }
        }

        for (Layer layer : targets) {
            // Targets that are rotated, scaled, flipped or too small for the stroke are expanded
            // first, as undoable actions of their own.
            if (layer.getRotationAngle() != 0 || layer.getScaleFactor() != 1 || layer.isFlipped() || !RectUtils.contains(layer.getBounds(), mStrokeBounds)) {
                mUndoManager.execute(new ExpandLayerAction(layer, mStrokeBounds));
            }
        }
        int layerCount = mSketch.getLayerCount();
        for (int i = 0; i < layerCount; i++) {
            Layer layer = mSketch.getLayer(i);
            // Every layer that did not get the stroke is shrunk.
            if (!targets.contains(layer)) {
                layer.shrink();
            }
        }

        // Several targets share one CompositeAction, so one undo reverts the stroke everywhere. No
        // target is fine only for an eraser; otherwise an IllegalStateException is thrown.
        if (targets.size() > 1) {
            CompositeAction action = new CompositeAction();
            for (Layer layer : targets) {
                action.add(new StrokeAction(layer, mStroke, mSelectedRegion));
            }
            mUndoManager.execute(action);
        } else if (targets.size() == 1) {
            mUndoManager.execute(new StrokeAction(targets.get(0), mStroke, mSelectedRegion));
        } else if (!mStroke.isEraser()) {
            throw new IllegalStateException("No target layer for the stroke");
        }

        invalidateStroke();
        mStroke.reset();
    }

    /**
     * Uses the select tool's stroke instead of the factory. Starting a NEW selection over an
     * existing region fades that region and redraws the whole view.
     */
    private void startSelectRegion(MotionEvent event) {
        mStroke = mSelectStrokes.getStroke();
        if (mStroke == null) {
            return;
        }
        mStroke.reset();
        mStrokePoint.reset(event.getX(), event.getY());
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        mStroke.add(mStrokePoint);
        mOldCursorBounds.setEmpty();
        if (mSelectStrokes.getMode() == SelectStrokes.Mode.NEW && !mSelectedRegion.isEmpty()) {
            mSelectedRegion.setFaded(true);
            invalidate();
        } else {
            invalidateStroke();
        }
    }

    /**
     * Finishing runs through callbacks: onResult merges the stroke into the region, and onFinished
     * always clears up. The work is registered with mTaskTracker between startTask and stopTask.
     */
    private void stopSelectRegion() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        if (mStroke == null || !(mStroke instanceof SelectStrokes.SelectStroke)) {
            return;
        }

        SelectStrokes.SelectStroke stroke = (SelectStrokes.SelectStroke) mStroke;
        final int taskId = mTaskTracker.startTask("selection");
        stroke.finish(new SelectStrokes.SelectStroke.OnFinishedCallback() {
            @Override
            public void onResult() {
                Rect strokeBounds = new Rect();
                stroke.getBounds().roundOut(strokeBounds);
                // A selection stroke entirely outside the sketch leaves the region unchanged.
                if (!strokeBounds.intersect(mDrawingBounds)) { // clip to our drawing bounds
                    return;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mSelectedRegion.setPath(stroke.getPath());
                } else {
                    // NEW replaces the region, ADD unites the stroke with it and REMOVE subtracts
                    // it. The result is then clipped to the sketch bounds.
                    switch (mSelectStrokes.getMode()) {
                        case NEW:
                            mSelectedRegion.setPath(stroke.getPath());
                            mSelectedRegion.offset(0, 0);
                            break;
                        case ADD:
                            mSelectedRegion.addPath(stroke.getPath());
                            break;
                        case REMOVE:
                            mSelectedRegion.removePath(stroke.getPath());
                            break;
                    }
                    mSelectedRegion.constrainPath(mDrawingBounds);
                }
            }

            @Override
            public void onFinished() {
                stroke.getBounds().roundOut(mStrokeBounds);
                if (Rect.intersects(mStrokeBounds, mDrawingBounds)) {
                    Analytics.sendEvent("create_selection_action_menu", "use_tool_" + mSelectStrokes.getTool());
                }

                // Undoes the fading set in startSelectRegion, ends the tracked task and lets the
                // action menu re-enable its items for the new region.
                mSelectedRegion.setFaded(false);
                mTaskTracker.stopTask(taskId);
                stroke.reset();
                invalidate();
                invalidateActionMode();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        Analytics.sendEvent("image_edit", "enter edit image");
        mStroke = null;
        startSelectObjectMode(msg.arg1);
        return true;
    }

    /**
     * Safe to call with no action mode; then it does nothing.
     */
    private void invalidateActionMode() {
        if (mActionMode != null) {
            try {
                mActionMode.invalidate();
            } catch (NullPointerException e) {
                // invalidating the action mode can fail; ignore it.
            }
        }
    }

    /**
     * (x, y) are view coordinates; sampleSize is the side of the square sampled, in sketch pixels.
     */
    public int extractColor(float x, float y, int sampleSize) {
        return mColorExtractor.colorAt(x, y, sampleSize);
    }

    public boolean isStrokeInProgress() {
        // True only while a stroke with non-empty bounds exists.
        return mStroke != null && !mStroke.getBounds().isEmpty();
    }

    private final Sketch.SketchListener mContentListener = new Sketch.SketchListener() {
        @Override
        public void onSketchUpdated() {
            invalidate();
        }
    };

    private final UndoManager.UndoListener mUndoListener = new UndoManager.UndoListener() {
        @Override
        public void onUndoStateUpdated() {
            invalidate();
        }
    };

    /**
     * Gives strokes a way to render the whole sketch and to know its bounds.
     */
    private final Stroke.Sampler mSketchSampler = new Stroke.Sampler() {
        @Override
        public void sample(Canvas canvas) {
            mSketch.render(canvas);
        }

        @Override
        public Rect getBounds() {
            return mDrawingBounds;
        }
    };

    private final PanZoomGestureDetector.OnPanZoomGestureListener mPanZoomGestureListener = new PanZoomGestureDetector.OnPanZoomGestureListener() {
        @Override
        public void onPanZoomBegin(int toolType, boolean inProgress) {
            if (mPanZoomListener != null) {
                mPanZoomListener.onPanZoomBegin(toolType);
            }

            if (mStroke != null) {
                if (inProgress) {
                    if (mDrawingSelectedRegion) {
                        stopSelectRegion();
                    } else {
                        stopDraw();
                    }
                }
                mStroke.reset();
            }
            mSelectedRegion.setFaded(false);
            mLongpressHandler.removeMessages(LONGPRESS_ID);
        }

        @Override
        public void onPanZoom() {
            if (mPanZoomListener != null) {
                mPanZoomListener.onPanZoom();
            }
            invalidate();
        }

        @Override
        public void onPanZoomEnd(float velocity) {
            // The end is forwarded only while a detector exists.
            if (mPanZoomListener != null && mPanZoomGestureDetector != null) {
                mPanZoomListener.onPanZoomEnd(velocity);
            }
            invalidate();
        }
    };

    /**
     * Drawn by a layer inside its own render pass (see onDraw); erasers ask the layer for a
     * temporary layer.
     */
    private Layer.Overlay mStrokeOverlay = new Layer.Overlay() {
        @Override
        public void draw(Canvas canvas) {
            if (mStroke != null) {
                mStroke.draw(canvas, mSelectedRegion);
            }
        }

        @Override
        public boolean needsTempLayer() {
            return mStroke.isEraser();
        }
    };

    public void setTintColor(int tintColor) {
        if (mTintColor != tintColor) {
            mTintColor = tintColor;
            invalidate();
        }
    }

    public void setShowBounds(boolean showBounds) {
        mShowBounds = showBounds;
        invalidate();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            if (inSelectMode() && mSketch.getLayer(mSelectedLayer).handleTouch(getContext(), event, event, getZoomFactor())
                    || mPanZoomGestureDetector.onTouchEvent(event)) {
                invalidate();
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Interpolates each of the nine matrix values linearly from the matrix captured at
     * construction. A scale going from 1 to 3 is 2 at interpolated time 0.5.
     */
    private class TransformAnimation extends Animation {

        float[] mFrom = new float[9];
        float[] mTo = new float[9];
        float[] mInterpolated = new float[9];

        TransformAnimation(Matrix to) {
            mPanZoomGestureDetector.getMatrix().getValues(mFrom);
            to.getValues(mTo);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            for (int i = 0; i < 9; i++) {
                mInterpolated[i] = mFrom[i] + (mTo[i] - mFrom[i]) * interpolatedTime;
            }
            mPanZoomGestureDetector.setMatrix(mInterpolated);
            invalidate();
        }

    }

    /**
     * Reads colours by rendering the sketch into a small square bitmap centred on the sample
     * point.
     */
    private class ColorExtractor {

        private final Matrix mInputMatrix = new Matrix();
        private final Matrix mOutputMatrix = new Matrix();
        private final float[] mPoint = new float[2];
        private Bitmap mBitmap;
        private int[] mPixels;
        private final Canvas mCanvas = new Canvas();

        private int colorAt(float x, float y, int sampleSize) {
            // A zero or negative size yields Color.TRANSPARENT without rendering.
            if (sampleSize <= 0) {
                return Color.TRANSPARENT;
            }

            // The buffer is reallocated only when the sample size changes, and cleared before each
            // render.
            if (mBitmap == null || mBitmap.getWidth() != sampleSize) {
                mPixels = new int[sampleSize * sampleSize];
                mBitmap = Bitmap.createBitmap(sampleSize, sampleSize, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mBitmap);
            }
            mBitmap.eraseColor(Color.TRANSPARENT);

            if (mPanZoomGestureDetector != null) {
                mPanZoomGestureDetector.getMatrix().invert(mInputMatrix);
            } else {
                mInputMatrix.reset();
            }

            mPoint[0] = x;
            mPoint[1] = y;
            mInputMatrix.mapPoints(mPoint);
            float x2 = mPoint[0];
            float y2 = mPoint[1];

            // Puts the sketch point at the bitmap centre: size 5 at (100,50) gives
            // translate(-97.5,-47.5), so (100,50) lands at (2.5,2.5).
            mOutputMatrix.setTranslate(-x2 + (sampleSize / 2f), -y2 + (sampleSize / 2f));
            mCanvas.setMatrix(mOutputMatrix);
            mSketch.render(mCanvas);
            mBitmap.getPixels(mPixels, 0, sampleSize, 0, 0, sampleSize, sampleSize);
            if (sampleSize == 1) {
                return mPixels[0];
            } else {
                return average(mPixels);
            }
        }

        /**
         * Fully transparent pixels are ignored. The rest are averaged per channel, alpha included:
         * (255,255,0,0) and (255,0,0,255) give (255,128,0,128). With none left, the result is
         * transparent.
         */
        private int average(int[] pixels) {
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            int count = 0;

            for (int i = 0; i < pixels.length; i++) {
                int px = mPixels[i];
                if (px != Color.TRANSPARENT) {
                    alpha += Color.alpha(px);
                    red += Color.red(px);
                    green += Color.green(px);
                    blue += Color.blue(px);
                    count++;
                }
            }
            if (count > 0) {
                return Color.argb(Math.round(alpha / (float) count), Math.round(red / (float) count), Math.round(green / (float) count), Math.round(blue / (float) count));
            } else {
                return Color.TRANSPARENT;
            }
        }
    }

    public boolean isCanvasRotationEnabled() {
        return mCanvasRotationEnabled;
    }

    /**
     * Returns 0 while no detector exists.
     */
    public float getCanvasRotation() {
        return mPanZoomGestureDetector == null ? 0 : mPanZoomGestureDetector.getRotation();
    }

    /**
     * Stored so callers can query it; a detector that exists now is updated too.
     */
    public void setCanvasRotationEnabled(boolean canvasRotationEnabled) {
        mCanvasRotationEnabled = canvasRotationEnabled;
        if (mPanZoomGestureDetector != null) {
            mPanZoomGestureDetector.setRotationEnabled(canvasRotationEnabled);
        }
    }

    public void setStylusPressureEnabled(boolean enabled) {
        mStylusPressureEnabled = enabled;
    }

    public void setStylusModeEnabled(boolean enabled) {
        mStylusModeEnabled = enabled;
    }

    public void setSelectionRegionUpdateListener(SelectRegionUpdateListener listener) {
        mSelectRegionUpdateListener = listener;
    }

    public boolean isSelectRegionToolEnabled() {
        return mSelectRegionToolEnabled;
    }

    public void disableSelectRegionTool() {
        setSelectRegionToolEnabled(false);
    }

    public SelectStrokes getSelectStrokes() {
        return mSelectStrokes;
    }

    public SelectedRegion getSelectedRegion() {
        return mSelectedRegion;
    }

    /**
     * Turning the tool off writes a non-empty region to the Sketch before clearing it.
     */
    private void setSelectRegionToolEnabled(boolean selectRegionToolEnabled) {
        mSelectRegionToolEnabled = selectRegionToolEnabled;
        mDrawingSelectedRegion = selectRegionToolEnabled;

        if (!selectRegionToolEnabled) {
            if (!mSelectedRegion.isEmpty()) {
                mSketch.setSelectedPath(mSelectedRegion.getPath());
            }
            mSelectedRegion.reset();
        }
        invalidate();
    }

    public void setTaskTracker(LongRunningTaskTracker tracker) {
        mTaskTracker = tracker;
    }

    /**
     * Called when a selection action mode ends, with the region as it stands then.
     */
    public interface SelectRegionUpdateListener {
        void onSelectedRegionChanged(SelectedRegion selectedRegion);
    }
}
