package com.bralelio.appimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.ClearAction;
import com.bralelio.appimage.actions.CopyPasteAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.LinearRuler;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.drawing.StrokePoint;
import com.bralelio.appimage.drawing.StrokePointFilter;
import com.bralelio.appimage.drawing.StrokePointList;
import com.bralelio.appimage.hint.HintFragment;
import com.bralelio.appimage.model.RecentColors;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.SketchSettings;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolbarWrapper;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

public class SketchEditorFragment extends Fragment implements StorageService.StorageLoadCallback,
        SketchClearDialogFragment.SketchClearCallback, SketchSaveDialogFragment.SketchSaveCallback,
        StoreFragment.StoreFragmentListener {

    private enum ImageAction { SHARE, USE_AS, SAVE_AS_IMAGE }
    enum ShareMode { NONE, FEED, OTHER }
    private enum Mode {
        NEW,
        OPEN,
        SHARE_IMAGE,
        EDIT_IMAGE_EXTERNAL,
        EDIT_IMAGE_INTERNAL,
        CREATE_IMAGE,
        FB_MESSENGER_COLLAB,
        FB_MESSENGER_NEW,
    }

    private Context mContext;
    private Activity mActivity;

    private Sketch mSketch;
    private String mStartTime;
    private Mode mMode;
    private boolean mIsLegacyCollaboration;

    private ProgressBar mProgressBar;
    private ViewGroup mToolbarContainer;
    private ToolbarWrapper mToolbarWrapper1;
    private ToolbarWrapper mToolbarWrapper2;
    private SketchView mSketchView;
    private ToolsDetailedView mToolDetails;
    private View mActionModeToolbarContainer;
    private boolean mInActionMode;
    private SelectionToolView mSelectionToolView;
    private LayerToolView mLayerToolView;
    private View mOverlayActionView;
    private LinearLayout mToolbarSymSlider;
    private ToolbarWrapper mToolbarWrapperSymmetry;
    private Toolbar mToolbar2;
    private LayerTool mLayerTool;
    private SimpleTool mDoneTool;

    private Runnable mPendingTask;

    private boolean mIsFullScreen = false;
    private final UndoManager mUndoManager = new UndoManager();
    private BrushManager mBrushManager;
    private boolean mRecreated;
    private boolean mToolbarsHidden = false;

    private RecentColors mRecentColors;

    @Override
    public void onLoadComplete(SketchXmlUtils.SketchLoadResult loadResult) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        final Sketch sketch;
        final int resultCode;
        final SketchSettings settings;
        if (loadResult != null) {
            sketch = loadResult.sketch;
            resultCode = loadResult.resultCode;
            settings = loadResult.settings;
        } else {
            sketch = null;
            resultCode = 1;
            settings = null;
        }
        // Success needs both result code 0 and a sketch. A null load result is treated as code 1,
        // so it falls through to the final failure branch, as does code 0 with no sketch.
        if (sketch != null && resultCode == 0) {
            if (sketch.getMetadata().isTemp()) {
                Analytics.sendEvent("autosave",
                        mRecreated
                                ? "temp recreated"
                                : "changes restored");
            }
            // Each branch checks isFinishing before touching views or opening a dialog for an
            // activity that is going away.
            if (mActivity.isFinishing()) {
                return;
            }
            setCrashReportKeys(sketch);
            if (settings != null) {
                if (settings.colors != null) {
                    mRecentColors.getRecentColors().initialize(settings.colors);
                }
            }
            mSketch = sketch;
            if (mSketch.getBackgroundLayer() == null) {
                initBackground(mSketch);
            }
            final SketchMetadata metadata = mSketch.getMetadata();
            // The publish date is reset to 0 on every load.
            metadata.setPublishDate(0L);
            mIsLegacyCollaboration = metadata.isLegacy();
            initializeView();
            updateBackgroundSelection();
            mActivity.invalidateOptionsMenu();
            // A task queued before the sketch loaded runs only after the view is initialized, then
            // is cleared so it runs once.
            if (mPendingTask != null) {
                mPendingTask.run();
                mPendingTask = null;
            }
        } else if (resultCode == 2) {
            if (mActivity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dashboard_dlg_wrong_version)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mActivity.finish();
                        }
                    })
                    .show();
        } else if (resultCode == 3) {
            if (mActivity.isFinishing()) {
                return;
            }
            Log.e("Sketch", "Failed to unpack downloaded sketch, not enough memory to open sketch.");
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.sketch_fail_large_sketch)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        Analytics.sendEvent("sketch_size", "shown");
                        mActivity.finish();
                    })
                    .show();
        } else {
            if (mRecreated) {
                Analytics.sendEvent("autosave", "temp failed after recreate");
            }
            Log.e("Sketch", "Loading of sketch failed. Exiting activity.");
            mActivity.finish();
        }
    }

    private void hideToolbars() {
        mToolbarContainer.setVisibility(View.GONE);
    }

    private void showToolbars() {
        mToolbarContainer.setVisibility(View.VISIBLE);
    }

    private void hideActionModeToolbars() {
        mActionModeToolbarContainer.setVisibility(View.GONE);
    }

    private void showActionModeToolbars() {
        mActionModeToolbarContainer.setVisibility(View.VISIBLE);
    }

    private void showSelectionTool() {
        if (mSelectionToolView != null) {
            mSelectionToolView.setVisibility(View.VISIBLE);
        }
    }

    private void hideSelectionTool() {
        if (mSelectionToolView != null) {
            mSelectionToolView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSketchClear() {
        // Clearing does nothing until a sketch is loaded. The action runs before it is recorded,
        // so the undo manager only holds executed actions.
        if (mSketch != null) {
            final Action action = new ClearAction(mSketch);
            action.execute();
            mUndoManager.add(action);
        }
    }

    /**
     * Back is handled in this order: cancel the pipette, leave done mode, leave fullscreen unless
     * in action mode, then let the sketch view handle it. Returns false only if none of them took
     * it.
     */
    public boolean onBackPressed() {
        if (mPipette.isActive()) {
            Analytics.sendEvent("color_pipette_result", "cancel");
            mPipette.stop();
            return true;
        } else if (dismissDoneMode()) {
            return true;
        } else if (mIsFullScreen && !mInActionMode) {
            toggleFullscreen();
            return true;
        } else if (mSketchView != null && mSketchView.onBackPressed()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStickerSelected(Sticker sticker) {
        mToolDetails.closeCurrentTool();
        final Sticker s = sticker;
        // Before the sketch has loaded, the insert is deferred to onLoadComplete. Only one task is
        // kept, so a second sticker chosen before loading replaces the first.
        if (mSketch == null) {
            mPendingTask = new Runnable() {
                @Override
                public void run() {
                    insertSticker(s);
                }
            };
        } else {
            insertSticker(s);
        }
    }

    @Override
    public void onStickerPackSelected(String packId) {
    }

    private void addHintFragment() {
        // Looking up by tag avoids adding a second hint; the listener and margin are applied to an
        // existing hint as well as a new one.
        HintFragment fragment = (HintFragment) getFragmentManager().findFragmentByTag("editor_hint_fragment");
        if (fragment == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            fragment = HintFragment.newInstance(
                    R.string.sketch_hint_tap_and_hold_title,
                    R.string.sketch_hint_tap_and_hold,
                    R.drawable.ic_hint_illustration_long_press,
                    R.string.sketch_hint_got_it);
            ft.add(android.R.id.content, fragment, "editor_hint_fragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        }
        fragment.setHintActionListener(mHintActionListener);
        setHintPosition(fragment);
    }

    private void setHintPosition(HintFragment fragment) {
        final int topMargin = getResources().getDimensionPixelSize(
                R.dimen.standard_medium_margin);
        fragment.setTopMargin(topMargin);
    }

    private void removeHintFragment() {
        final Fragment fragment = getFragmentManager().findFragmentByTag("editor_hint_fragment");
        if (fragment != null) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commitAllowingStateLoss();
        }
    }

    private void setCrashReportKeys(Sketch sketch) {
        if (StringUtils.isNotEmpty(mStartTime)) {
            CrashUtils.setReportKey("editor_start_time", mStartTime);
        }
        // mMode must be set before this runs. The size and layer keys are skipped when sketch is
        // null.
        CrashUtils.setReportKey("editor_mode", mMode.toString());
        if (sketch != null) {
            CrashUtils.setReportKey("sketch_width", sketch.getWidth());
            CrashUtils.setReportKey("sketch_height", sketch.getHeight());
            CrashUtils.setReportKey("layers", sketch.getLayerCount());
            CrashUtils.setReportKey("collab", StringUtils.isNotEmpty(sketch.getMetadata().getCollabId()));
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateDebugInfo() {
    }

    private class DoubleSidedRuler implements StrokePointFilter {

        private final Matrix mMatrix = new Matrix();
        private final LinearRuler mRuler1;
        private final LinearRuler mRuler2;
        private final float mOffset;
        private final StrokePointList mPoints = new StrokePointList(1);

        DoubleSidedRuler(Matrix matrix, int zoomLimit) {
            mRuler1 = new LinearRuler(matrix, zoomLimit);
            mRuler2 = new LinearRuler(matrix, zoomLimit);
            mOffset = getResources().getDimensionPixelSize(R.dimen.ruler_height);
            setMatrix(matrix);
        }

        /**
         * The rulers sit half a brush width, scaled by zoom, away from the given matrix: for a
         * brush width of 10 at zoom 2 this is 10, so the first ruler shifts by -10 and the second
         * by mOffset + 10. The value is computed at call time, so a changed brush or zoom needs
         * another call.
         */
        void setMatrix(Matrix matrix) {
            final float devWidth = (mBrushManager.getSelectedBrush().width / 2.0f)
                    * mSketchView.getZoomFactor();
            mMatrix.set(matrix);
            mMatrix.preTranslate(0, -devWidth);
            mRuler1.setMatrix(mMatrix);
            // Resetting from the source matrix keeps the second shift from stacking on the first.
            mMatrix.set(matrix);
            mMatrix.preTranslate(0, mOffset + devWidth);
            mRuler2.setMatrix(mMatrix);
        }

        @Override
        public void process(StrokePoint rawPoint, StrokePointList outputPoints) {
            mPoints.clear();
            mRuler1.process(rawPoint, mPoints);
            final StrokePoint mid = mPoints.get(0);
            mRuler2.process(mid, outputPoints);
        }

        @Override
        public void reset() {
            mRuler1.reset();
            mRuler2.reset();
        }
    }

    private class CopyPasteTool extends SimpleTool {

        private final CopyPasteAction.Type mType;

        CopyPasteTool(CopyPasteAction.Type type, int iconResId, int labelResId) {
            super(type.toString(), iconResId, labelResId);
            mType = type;
        }

        @Override
        protected void onActionViewClick(View v) {
            final SelectedRegion region = mSketchView.getSelectedRegion();
            // A null or empty selection leaves action mode untouched. Otherwise the region is
            // finished before action mode exits and the action runs on it.
            if (region == null || region.isEmpty()) {
                return;
            }
            region.finish();
            mSketchView.exitActionMode();
            SelectionToolView.execute(mType, mSketch, mSketchView, region, mUndoManager);
            dismissSelectionTool();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // A disabled tool is shown at 30% opacity rather than hidden.
            if (mActionView.isEnabled()) {
                mActionView.setAlpha(1.0f);
            } else {
                mActionView.setAlpha(0.3f);
            }
        }

        @Override
        protected void logAnalyticsToolUsage() {
            String action = "action_mode_";
            if (mType == CopyPasteAction.Type.COPY_AND_PASTE) {
                action += "duplicate";
            } else if (mType == CopyPasteAction.Type.CUT_AND_PASTE) {
                action += "cut";
            } else {
                action += "clear";
            }
            Analytics.sendEvent("selection_tool_menu", action);
        }
    }

    private class SimpleTool extends Tool {
        int mIconResId;
        int mLabelResId;
        String mName;
        ImageView mActionView;

        SimpleTool(String name, int iconResId, int labelResId) {
            super(mContext, mToolDetails);
            mName = name;
            mIconResId = iconResId;
            mLabelResId = labelResId;
        }

        /**
         * Valid only after createActionView has run, since mActionView is set there.
         */
        public void setIcon(int iconResId) {
            mIconResId = iconResId;
            mActionView.setImageResource(iconResId);
        }

        @Override
        public String getToolName() {
            return mName;
        }

        @Override
        protected View createActionView() {
            mActionView = new ImageView(mContext);
            mActionView.setImageResource(mIconResId);
            // A label id of 0 or less means no content description.
            if (mLabelResId > 0) {
                mActionView.setContentDescription(getString(mLabelResId));
            }
            mActionView.setScaleType(ImageView.ScaleType.CENTER);
            return mActionView;
        }
    }

    private class LayerTool extends SimpleTool {
        LayerTool() {
            super("LayerTool", R.drawable.ic_editor_layers_light, R.string.editor_tool_layers);
        }

        @Override
        protected void onActionViewClick(View view) {
            if (isShowing()) {
                hide();
            } else {
                Analytics.sendEvent("tools", getToolName());
                show();
            }
        }

        @Override
        public boolean shouldCancelOnTouchOutside() {
            return !isPinned();
        }

        boolean isPinned() {
            return !useSheets();
        }

        /**
         * && binds tighter than ||, so sheets are used when the resource flag is set, or when in
         * multi-window mode on a small screen.
         */
        private boolean useSheets() {
            return getResources().getBoolean(R.bool.use_tool_sheets)
                    || SystemUIUtils.isInMultiWindowMode(mActivity)
                    && SystemUIUtils.isSmallScreen(getResources());
        }

        boolean isShowing() {
            return (mLayerToolView.getVisibility() == View.VISIBLE);
        }

        void show() {
            mLayerToolView.setVisibility(View.VISIBLE);
            if (isPinned()) {
                mLayerToolView.setBackgroundResource(R.drawable.editor_layers_bg_popup);
                mActionView.setImageResource(R.drawable.ic_editor_layers_active);
            } else {
                if (mToolbar2.getOrientation() == LinearLayout.VERTICAL) {
                    mLayerToolView.setBackgroundResource(R.drawable.editor_layers_bg_sheet_vert);
                } else {
                    mLayerToolView.setBackgroundResource(R.drawable.editor_layers_bg_sheet_horz);
                }
                mToolbar2.setSelectedTool(mLayerTool);
                // The overlay is created once and reused, sized to match the toolbar's layer
                // action view.
                if (mOverlayActionView == null) {
                    final View actionView = getToolActionView();
                    mOverlayActionView = createActionView();
                    mOverlayActionView.setLayoutParams(new RelativeLayout.LayoutParams(
                            actionView.getWidth(), actionView.getHeight()));
                    mOverlayActionView.setBackgroundResource(R.color.layer_sheet_action_view);
                    // Place the overlay over the toolbar's action view once it is laid out.
                    mOverlayActionView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The listener removes itself, so the overlay is positioned
                                    // once, on its first layout, at the action view's window
                                    // location.
                                    mOverlayActionView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                    int[] location = {0, 0};
                                    actionView.getLocationInWindow(location);
                                    mOverlayActionView.setX(location[0]);
                                    mOverlayActionView.setY(location[1]);
                                }
                            });
                    mToolbarContainer.addView(mOverlayActionView);
                }
                mOverlayActionView.setVisibility(View.VISIBLE);
                mToolDetails.showTool(mLayerTool);
                mToolDetails.setVisibility(View.VISIBLE);
                mDoneTool.setIcon(R.drawable.sketch_ab_exit);
            }
        }

        void hide() {
            mLayerToolView.setVisibility(View.GONE);
            if (isPinned()) {
                mActionView.setImageResource(R.drawable.ic_editor_layers_light);
            } else {
                mToolbar2.setSelectedTool(null);
                if (mOverlayActionView != null) {
                    mOverlayActionView.setVisibility(View.GONE);
                }
                if (mToolDetails.getCurrentTool() == mLayerTool) {
                    mToolDetails.showTool(null);
                    // The done icon is restored only when the layer tool was the one shown and the
                    // symmetry slider is not visible.
                    if (mToolbarSymSlider.getVisibility() != View.VISIBLE) {
                        mDoneTool.setIcon(R.drawable.sketch_ab_done);
                    }
                }
            }
        }

        @Override
        protected void logAnalyticsToolUsage() {
        }
    }

    private class SketchViewTouchListener implements View.OnTouchListener {
        final Rect mTempRect = new Rect();
        final Rect mCanvasRect = new Rect();
        final PointF mStartPoint = new PointF();
        final int mHideThreshold;
        final int mShowThreshold;
        final int mTouchSlop;

        SketchViewTouchListener(Context context) {
            final Resources res = context.getResources();
            mHideThreshold = res.getDimensionPixelSize(
                    R.dimen.toolbar_proximity_hide_threshold);
            mShowThreshold = res.getDimensionPixelSize(
                    R.dimen.toolbar_proximity_show_threshold);
            mTouchSlop = res.getDimensionPixelSize(
                    R.dimen.toolbar_proximity_touch_slop);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false here and at the end never consumes the event, so the sketch view
            // still receives every touch.
            if (mIsFullScreen || mToolbarsHidden) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    final RectF canvasRect = new RectF();
                    mSketchView.getCanvasRect(canvasRect);
                    // The canvas bounds are captured once per gesture and rounded outward, so
                    // later moves are compared against the rect from ACTION_DOWN.
                    canvasRect.roundOut(mCanvasRect);
                    mStartPoint.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleProximity(mToolbarWrapper1, event);
                    handleProximity(mToolbarWrapper2, event);
                    if (mToolbarWrapperSymmetry != null) {
                        handleProximity(mToolbarWrapperSymmetry, event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    slideInToolbars();
                    break;
            }
            return false;
        }

        void handleProximity(ToolbarWrapper toolbar, MotionEvent event) {
            toolbar.getHitRect(mTempRect);
            // Hiding is only considered while a stroke is in progress and the toolbar overlaps the
            // canvas; otherwise the toolbar is always slid back in.
            if (Rect.intersects(mTempRect, mCanvasRect) && mSketchView.isStrokeInProgress()) {
                final float d = distanceToRect(mTempRect, event.getX(), event.getY());
                final float d0 = distanceToRect(mTempRect, mStartPoint.x, mStartPoint.y);
                // The toolbar slides out only once the stroke has come more than the touch slop
                // closer to it than where the stroke began, so a stroke that starts near a toolbar
                // does not hide it at once. For example, starting 100 px away with a 20 px slop
                // gives a threshold of 80, and the hide threshold must be met as well.
                final float threshold = Math.max(0, d0 - mTouchSlop);
                // Between the hide and show thresholds neither branch runs, so the toolbar keeps
                // its current state and does not flicker near the boundary.
                if (d <= mHideThreshold && d <= threshold) {
                    toolbar.slideOut();
                } else if (d > mShowThreshold) {
                    toolbar.slideIn();
                }
            } else {
                toolbar.slideIn();
            }
        }

        /**
         * Distance from a point to a rectangle, zero on any axis where the point lies inside;
         * right and bottom edges are exclusive. For example, for left 0, right 100, top 0, bottom
         * 50 and the point (130, 90), dx is 30, dy is 40 and the result is 50.
         */
        float distanceToRect(Rect r, float x, float y) {
            final float dx = (x >= r.left && x < r.right)
                    ? 0 : Math.min(Math.abs(x - r.left), Math.abs(x - r.right));
            final float dy = (y >= r.top && y < r.bottom)
                    ? 0 : Math.min(Math.abs(y - r.top), Math.abs(y - r.bottom));
            return (float) Math.hypot(dx, dy);
        }
    }
}
