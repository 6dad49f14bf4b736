/*
 * Floats a small toolbar with more, move and close buttons above the on-screen bounds of the
 * current SelectedRegion, on top of a SketchView. The toolbar is inflated once, never attached as
 * a child, and is laid out, drawn and hit-tested by hand against this view's touches. Dragging the
 * move button turns screen deltas into sketch offsets for the region, and the more button opens a
 * ToolsPane whose items run a CopyPasteAction through the shared UndoManager. When the selection
 * covers a whole layer, the action falls back to a whole-layer operation. init and setToolShower
 * must be called before layout or clicks, since measuring reads the sketch view and the more
 * button uses the pane.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.actions.CopyPasteAction;
import com.bralelio.appimage.actions.DeleteLayerAction;
import com.bralelio.appimage.actions.DuplicateLayerAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.TextLayer;
import com.bralelio.appimage.tools.ToolShower;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.tools.ToolsPane;

/**
 * A custom View that sits on top of a {@link SketchView} and draws the buttons
 * necessary to operate the selection tool, which are anchored above the zoomed
 * rectangle of the selected region.
 */
public class SelectionToolView extends View implements View.OnClickListener {
    /**
     * Item keys passed to ToolsPane.addItem and matched again in onItemClicked and
     * setItemDisabled, so each must stay unique and identical in all three places.
     */
    private static final String DUPLICATE_TOOL = "duplicate";
    private static final String CUT_TOOL = "cut";
    private static final String EDIT_TOOL = "edit";
    private static final String CLEAR_TOOL = "clear";

    /**
     * Inflated with a null parent and never added to a hierarchy, so its measure, layout and draw
     * are all driven by this view.
     */
    private final View mRoot;
    private final ImageView mMore;
    private final ImageView mMove;
    private final ImageView mClose;
    /**
     * Order used by hitTest; the first visible button whose rectangle contains the touch wins.
     */
    private final View[] mButtons;

    /**
     * Stays false until the sketch view has a non-zero size at measure time, so onLayout knows to
     * measure again.
     */
    private boolean mRootMeasured;

    /**
     * This view's padding relative to the {@link SketchView}.
     */
    private final Rect mPadding = new Rect();

    /**
     * These variables are the toolbar's state, holding the sketch, the
     * temporary {@link SelectedRegion} and a single shared
     * {@link UndoManager}.
     */
    private SketchView mSketchView;
    private Sketch mSketch;
    private SelectedRegion mRegion;
    private UndoManager mUndoManager;

    private ToolsPane mPane;
    private ToolShower mToolShower;

    /**
     * These variables hold the resources used while moving the selected
     * region.
     */
    private boolean mIsMoving;
    /**
     * Finger position relative to the toolbar's top-left at drag start, which keeps the toolbar
     * from jumping under the finger while it follows it.
     */
    private final PointF mOffset = new PointF();
    /**
     * Scratch objects reused on every touch and layout pass to avoid allocating per event.
     */
    private PointF mLastPoint = new PointF();
    private Rect mRect = new Rect();
    private RectF mRectF = new RectF();
    private float[] mValues = new float[2];
    private Matrix mMatrix = new Matrix();
    /**
     * Zoom and rotation captured once per drag by updateMatrix and used for every move in that
     * drag.
     */
    private float mZoomFactor;
    private double mAngle;

    /**
     * Button under the finger at ACTION_DOWN, or null; cleared after every up or cancel.
     */
    private View mDowned;
    private Runnable mCloseCallback;

    /**
     * Only more and close get click listeners; the move button works through the drag handling in
     * onTouchEvent.
     */
    public SelectionToolView(final Context context) {
        super(context);

        mRoot = LayoutInflater.from(context).inflate(
                R.layout.selection_tool_view, null);
        mMore = (ImageView) mRoot.findViewById(R.id.more_btn);
        mMove = (ImageView) mRoot.findViewById(R.id.move_btn);
        mClose = (ImageView) mRoot.findViewById(R.id.close_btn);
        mMore.setOnClickListener(this);
        mClose.setOnClickListener(this);

        mButtons = new View[]{ mMore, mMove, mClose };
    }

    /**
     * Must run before the first measure, because measureRoot reads the sketch view's size; the
     * padding is copied, not kept.
     */
    public void init(final SketchView view, final Sketch sketch,
            final UndoManager undoManager, final Rect padding) {
        mSketchView = view;
        mSketch = sketch;
        mUndoManager = undoManager;

        mPadding.set(padding);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureRoot();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        // With no selection the toolbar is neither laid out nor shown.
        if (!hasValidSelection()) {
            return;
        }

        if (!mRootMeasured) {
            measureRoot();
        }
        final int measuredWidth = mRoot.getMeasuredWidth();
        final int measuredHeight = mRoot.getMeasuredHeight();

        // Translation is reset and the toolbar laid out at the origin so updatePosition can
        // compute the whole offset from scratch as a translation.
        mRoot.setTranslationX(0);
        mRoot.setTranslationY(0);
        mRoot.layout(0, 0, measuredWidth, measuredHeight);

        updatePosition();
    }

    /**
     * Measures the toolbar AT_MOST the sketch view's size; if either side is still 0 the flag
     * stays false and onLayout measures again later.
     */
    private void measureRoot() {
        final int width = mSketchView.getWidth();
        final int height = mSketchView.getHeight();
        mRootMeasured = (width != 0) && (height != 0);

        final int widthMeasureSpec =
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        final int heightMeasureSpec =
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        mRoot.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (!hasValidSelection()) {
            return;
        }

        canvas.save();
        // getX and getY include the translation set by updatePosition or a drag, so the toolbar is
        // drawn where it was placed.
        canvas.translate(mRoot.getX(), mRoot.getY());
        mRoot.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false without a selection lets touches reach the views below.
        if (!hasValidSelection()) {
            return false;
        }

        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDowned = hitTest(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDowned == mMove) {
                    // The first move only sets up the drag. Example: finger at x 120, toolbar left
                    // 0 and translation 100 gives offset.x 20; a later finger at 150 sets
                    // translation 130, keeping the 20 px grip.
                    if (!mIsMoving) {
                        mIsMoving = true;

                        mLastPoint.set(event.getX(), event.getY());
                        mOffset.set(
                                mLastPoint.x - mRoot.getLeft() -
                                        mRoot.getTranslationX(),
                                mLastPoint.y - mRoot.getTop() -
                                        mRoot.getTranslationY());

                        updateMatrix();
                    } else {
                        // Deltas are in screen pixels since the previous event; moveSelectedRegion
                        // converts them to sketch units.
                        final float offsetX = event.getX() - mLastPoint.x;
                        final float offsetY = event.getY() - mLastPoint.y;
                        mLastPoint.set(event.getX(), event.getY());

                        moveSelectedRegion(offsetX, offsetY);

                        // While dragging, the toolbar follows the finger rather than the region;
                        // updatePosition on ACTION_UP puts it back above the region.
                        mRoot.setTranslationX(event.getX() -
                                mRoot.getLeft() - mOffset.x);
                        mRoot.setTranslationY(event.getY() -
                                mRoot.getTop() - mOffset.y);
                    }
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A click fires only when down and up land on the same visible button; a drag on
                // the move button never clicks.
                if (mDowned != mMove) {
                    final View upped = hitTest(event);
                    if (upped != null && upped == mDowned) {
                        upped.performClick();
                    }
                } else {
                    if (mIsMoving) {
                        updatePosition();
                    }
                }

                mIsMoving = false;

                handled = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mIsMoving = false;
                handled = true;
                break;
            }
        }

        // Up and cancel always consume and redraw; for down and move the event is kept only while
        // a button is pressed, so a down outside the buttons goes to the views below.
        if (handled) {
            mDowned = null;
            invalidate();
            return true;
        }
        return mDowned != null;
    }

    @Override
    public void onClick(final View v) {
        // More works only with a selection; duplicate, cut and clear are disabled together when
        // there is no target layer, while edit stays enabled.
        if (v == mClose) {
            if (mCloseCallback != null) {
                mCloseCallback.run();
            }
        } else if (v == mMore && hasValidSelection()) {
            final boolean allDisabled = (getTargetLayer(mSketch) == null);

            mPane.setItemDisabled(DUPLICATE_TOOL, allDisabled);
            mPane.setItemDisabled(CUT_TOOL, allDisabled);
            mPane.setItemDisabled(CLEAR_TOOL, allDisabled);
            mToolShower.showTool(mPane);
        }
    }

    /**
     * The pane is built once and kept, so the toolDetails of the first call stays bound to it;
     * later calls only replace the tool shower.
     */
    public void setToolShower(final ToolsDetailedView toolDetails,
            final ToolShower toolShower) {
        if (mPane == null) {
            ToolsPane pane = new ToolsPane(getContext(), toolDetails,
                    R.drawable.ic_editor_lasso_light,
                    R.string.editor_tool_selection,
                    new ToolsPane.ToolsPaneListener() {
                @Override
                public void onItemClicked(String item) {
                    switch (item) {
                        case DUPLICATE_TOOL: {
                            Analytics.sendEvent("selection_tool_menu",
                                    DUPLICATE_TOOL);
                            SelectionToolView.this.doAction(
                                    CopyPasteAction.Type.COPY_AND_PASTE);
                            break;
                        }
                        case CUT_TOOL: {
                            Analytics.sendEvent("selection_tool_menu",
                                    CUT_TOOL);
                            SelectionToolView.this.doAction(
                                    CopyPasteAction.Type.CUT_AND_PASTE);
                            break;
                        }
                        case EDIT_TOOL: {
                            Analytics.sendEvent("selection_tool_menu",
                                    EDIT_TOOL);
                            // Clearing the region hides this toolbar, since hasValidSelection then
                            // fails, while the old path is handed back to the sketch view for
                            // editing.
                            final Path selection = mRegion.getPath();
                            mRegion = null;
                            mSketchView.enterCreateSelectionActionMode(selection);
                            SelectionToolView.this.invalidate();
                            break;
                        }
                        case CLEAR_TOOL: {
                            Analytics.sendEvent("selection_tool_menu",
                                    CLEAR_TOOL);
                            SelectionToolView.this.doAction(
                                    CopyPasteAction.Type.CUT);
                            break;
                        }
                    }
                    // Runs after every item, closing the detailed tool panel.
                    toolDetails.closeCurrentTool();
                }
            });
            pane.addItem(DUPLICATE_TOOL,
                    R.drawable.ic_content_copy_32dp_light,
                    R.string.sketch_duplicate);
            pane.addItem(CUT_TOOL, R.drawable.ic_editor_cut_light,
                    R.string.sketch_cut);
            pane.addItem(EDIT_TOOL, R.drawable.ic_editor_select_edit_light,
                    R.string.edit);
            pane.addItem(CLEAR_TOOL, R.drawable.ic_editor_clear_light,
                    R.string.sketch_dlg_clear_button);

            pane.setForcedGravity(Gravity.CENTER);
            mPane = pane;
        }

        mToolShower = toolShower;
    }

    /**
     * Call this when the sketch's zoom or pan has changed in order to update
     * this view's position relative to the selection.
     */
    public void updatePosition() {
        if (!hasValidSelection()) {
            return;
        }

        // Maps the top-center of the region's bounds through the zoom matrix into view pixels,
        // then centers the toolbar on that point and an 8 dp gap above it.
        mRegion.getBounds(mRectF);

        mSketchView.getZoomMatrix(mMatrix);

        mValues[0] = mRectF.centerX();
        mValues[1] = mRectF.top;

        mMatrix.mapPoints(mValues);
        final float centerX = mValues[0];
        final float top = mValues[1];

        final int width = mRoot.getMeasuredWidth();
        final int height = mRoot.getMeasuredHeight();

        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        final int gap = Math.round(8 * density);
        final int offset = Math.round(1 * density);
        // Left and top are clamped first, then right and bottom, so on a view too small for the
        // toolbar the right and bottom limits win. Example at density 2: gap 16, offset 2; centerX
        // 300 and width 200 give x 200; top 50, height 60 and padding.top 0 give 50 - 60 - 16 =
        // -26, clamped to 2.
        int x = Math.max(mPadding.left + offset, (int) (centerX - width / 2));
        int y = Math.max(mPadding.top + offset, (int) (top - height - gap));

        if (x + width > getWidth() - offset - mPadding.right) {
            x = getWidth() - offset - mPadding.right - width;
        }
        if (y + height > getHeight() - offset - mPadding.bottom) {
            y = getHeight() - offset - mPadding.bottom - height;
        }

        // Expressed as translation from the layout position set in onLayout.
        mRoot.setTranslationX(x - mRoot.getLeft());
        mRoot.setTranslationY(y - mRoot.getTop());
        invalidate();
    }

    public void executeOnClose(final Runnable runnable) {
        mCloseCallback = runnable;
    }

    /**
     * Requests layout so onLayout places the toolbar; a null or empty region hides it.
     */
    public void setSelectedRegion(final SelectedRegion region) {
        this.mRegion = region;
        requestLayout();
    }

    public boolean hasValidSelection() {
        return mRegion != null && !mRegion.isEmpty();
    }

    /**
     * Only the more button is toggled; INVISIBLE also drops it from hitTest, which checks
     * visibility.
     */
    public void toggleFullscreen() {
        mMore.setVisibility((mMore.getVisibility() == View.VISIBLE)
                ? View.INVISIBLE : View.VISIBLE);
        invalidate();
    }

    private View hitTest(final MotionEvent event) {
        for (View v : mButtons) {
            if (hitTest(v, event)) {
                return v;
            }
        }

        return null;
    }

    private boolean hitTest(final View v, final MotionEvent event) {
        // The hit rectangle is in toolbar coordinates, so it is shifted by the toolbar's position,
        // translation included, into this view's coordinates.
        v.getHitRect(mRect);
        mRect.offset(Math.round(mRoot.getX()), Math.round(mRoot.getY()));
        return v.getVisibility() == View.VISIBLE &&
                mRect.contains(Math.round(event.getX()),
                        Math.round(event.getY()));
    }

    /**
     * Perform the given action on the selected region within its layer.
     */
    private void doAction(final CopyPasteAction.Type type) {
        doAction(type, mSketch, mSketchView, mRegion, mUndoManager);
    }

    /**
     * Does nothing without a target layer or when the action has no effect. The action is executed
     * directly, not through the undo manager: a partial selection is then recorded with add, while
     * a selection that fully contains the layer is undone and replaced by a whole-layer operation.
     */
    private static void doAction(final CopyPasteAction.Type type,
            final Sketch sketch, final SketchView sketchView,
            final SelectedRegion region, final UndoManager undoManager) {
        final Layer targetLayer = getTargetLayer(sketch);
        if (targetLayer == null) {
            return;
        }

        final Context context = sketchView.getContext();
        final CopyPasteAction action = new CopyPasteAction(context, sketch,
                targetLayer, type, region);
        if (action.hasEffect()) {
            action.setOnLayerCreatedListener(newLayer -> {
                if (action.wasFullyContained()) {
                    // Deferred.
                    return;
                }

                // The new layer becomes active only if some layer was active before, so a null
                // active layer, as when the top layer was targeted, stays null.
                final Layer active = sketch.getActiveLayer();
                if (active != null) {
                    sketch.setActiveLayer(newLayer);
                }
                final int pos = sketch.indexOfLayer(newLayer);
                sketchView.enterLayerActionMode(pos);
            });

            // Perform the action.
            action.execute();
            if (action.wasFullyContained()) {
                // The partial action is undone so that only the replacement whole-layer operation
                // reaches the undo history.
                action.undo();

                int pos = sketch.indexOfLayer(targetLayer);
                switch (type) {
                    case COPY_AND_PASTE: {
                        // Duplicate the whole layer instead.
                        final DuplicateLayerAction newAction =
                                new DuplicateLayerAction(sketch, pos, false);
                        undoManager.execute(newAction);
                        if (sketch.getActiveLayer() != null) {
                            // pos + 1 is taken as the copy's index for both the active layer and
                            // the layer action mode.
                            sketch.setActiveLayer(sketch.getLayer(pos + 1));
                        }
                        pos += 1;
                        sketchView.enterLayerActionMode(pos);
                        break;
                    }
                    case CUT_AND_PASTE: {
                        // A whole-layer cut records no action here and switches the sketch view to
                        // selecting that layer as an object.
                        sketchView.startSelectObjectMode(pos);
                        break;
                    }
                    case CUT: {
                        // Delete the layer.
                        final DeleteLayerAction newAction =
                                new DeleteLayerAction(sketch, pos);
                        undoManager.execute(newAction);
                        break;
                    }
                }
            } else {
                // add rather than execute, because the action has already run above.
                undoManager.add(action);
            }
        }
    }

    /**
     * Case by case: a text layer as the active layer gives null; any other active layer is
     * returned; with no active layer, the top layer is returned only if it exists, is visible and
     * is not text, otherwise null.
     */
    private static Layer getTargetLayer(final Sketch sketch) {
        // Forbid text layers, and if active is null, target top.
        final Layer firstTarget = sketch.getActiveLayer();
        final Layer secondTarget = (firstTarget instanceof TextLayer)
                ? null : firstTarget;

        if (firstTarget == null) {
            final Layer topLayer = sketch.getTopLayer();
            if (topLayer != null && topLayer.isVisible() &&
                    !(topLayer instanceof TextLayer)) {
                return topLayer;
            }
        }

        return secondTarget;
    }

    /**
     * For a matrix scaled by s and rotated by t, MSCALE_X is s cos t and MSKEW_X is -s sin t, so
     * the stored angle is -t, the inverse of the view's rotation.
     */
    private void updateMatrix() {
        final float[] values = new float[9];

        mZoomFactor = mSketchView.getZoomFactor();
        mSketchView.getZoomMatrix(mMatrix);
        mMatrix.getValues(values);
        mAngle = Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
    }

    private void moveSelectedRegion(final float dx, final float dy) {
        final double angle = mAngle;
        final float zoomFactor = mZoomFactor;

        // Rotates the screen delta by the inverse angle and divides by zoom. Example: no rotation,
        // zoom 2, a 10 px drag right moves the region 5 units right.
        final float offsetX = (float) (
                (dx * Math.cos(angle) - dy * Math.sin(angle)) / zoomFactor);
        final float offsetY = (float) (
                (dx * Math.sin(angle) + dy * Math.cos(angle)) / zoomFactor);

        mRegion.offset(offsetX, offsetY);

        mRegion.getBounds(mRectF);
        // Growing the new bounds by the move distance also covers the old position, so one
        // invalidate repaints both. Example: a 5-unit move right widens the rectangle by 5 on each
        // side.
        mRectF.inset(-Math.abs(offsetX), -Math.abs(offsetY));
        mRectF.roundOut(mRect);
        mSketchView.invalidate(mRect);
    }

    /**
     * Static entry point for callers without a toolbar view; it runs the same path as the pane's
     * items.
     */
    public static void execute(final CopyPasteAction.Type type,
            final Sketch sketch, final SketchView sketchView,
            final SelectedRegion region, final UndoManager undoManager) {
        doAction(type, sketch, sketchView, region, undoManager);
    }

    /**
     * The region must be non-null; this matches doAction's target check plus a non-empty region.
     */
    public static boolean canExecute(final Sketch sketch,
            final SelectedRegion region) {
        return !region.isEmpty() && getTargetLayer(sketch) != null;
    }
}
