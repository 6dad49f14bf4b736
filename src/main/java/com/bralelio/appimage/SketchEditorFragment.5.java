package com.bralelio.appimage;

import android.animation.LayoutTransition;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.EllipseGuide;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.BackgroundTool;
import com.bralelio.appimage.tools.MiscellaneousTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolbarWrapper;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.ui.EllipseGuideView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.PipetteView;
import com.bralelio.appimage.ui.RulerView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.ZoomPanelView;
import com.bralelio.appimage.utils.LongRunningTaskTracker;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SystemUIUtils;

public class SketchEditorFragment extends Fragment
        implements StorageService.StorageLoadCallback, SketchClearDialogFragment.SketchClearCallback,
                   SketchSaveDialogFragment.SketchSaveCallback, StoreFragment.StoreFragmentListener {

    private Context mContext;
    private boolean mIsFullScreen = false;
    private final UndoManager mUndoManager = new UndoManager();

    private Toolbar mToolbar1;

    private Toolbar mToolbar2;

    // Row of buttons shown in symmetry mode.
    private Toolbar mToolbarSymmetry;

    // Layout holding the symmetry slider.
    private LinearLayout mToolbarSymSlider;

    private ToolbarWrapper mToolbarWrapper1;
    private ToolbarWrapper mToolbarWrapper2;
    private ToolbarWrapper mToolbarWrapperSymmetry;
    private ToolsDetailedView mToolDetails;

    private Tool mUndoTool;
    private Tool mRedoTool;
    private SimpleTool mDoneTool;
    private BackgroundTool mBackgroundTool;
    private MiscellaneousTool mMiscTool;
    private BrushManager mBrushManager;
    private PipetteView mPipetteView;

    // Toolbar placed in the action mode toolbar container.
    private Toolbar mActionModeToolbar;

    private Toolbar mActionModeSelectToolbar;
    private View mActionModeToolbarContainer;
    private ToolsDetailedView mActionModeToolDetails;

    private boolean mIsDefaultZoom = true;
    private final LongRunningTaskTracker mTaskTracker = new LongRunningTaskTracker();

    private LayerToolView mLayerToolView;

    private Sketch mSketch;
    private SketchView mSketchView;

    private LayerTool mLayerTool;
    private Tool mSelectTool;

    private Matrix mRulerMatrix;
    private DoubleSidedRuler mRuler;
    private RulerView mRulerView;
    /**
     * The id is static, so it is generated once and shared by every instance of this fragment.
     */
    private static final int sSketchViewId = View.generateViewId();
    private ZoomPanelView mZoomPanel;

    private void initializeView() {
        if (mSketch == null) {
            // Without a sketch, no sketch view is built and the toolbars stay hidden.
            mToolbarContainer.setVisibility(View.INVISIBLE);
            return;
        }

        mFragmentView.setBackground(null);
        // The stroke bitmap is sized to the sketch before the sketch view uses the brush manager.
        mBrushManager.initStrokeBitmap(mSketch.getWidth(), mSketch.getHeight());

        mSketchView = new SketchView(mContext, mSketch, mUndoManager);
        mSketchView.setPanZoomListener(mPanZoomListener);
        mSketchView.setOnDragListener(mDragListener);
        mSketchView.setOnTouchListener(new SketchViewTouchListener(mSketchView.getContext()));
        mSketchView.setId(sSketchViewId);
        mSketchView.setTaskTracker(mTaskTracker);

        boolean canvasRotationEnabled = Settings.getInstance()
                .getBool("canvas_rotation_enabled", false);
        mSketchView.setCanvasRotationEnabled(canvasRotationEnabled);
        mMiscTool.setItemPressed("rotate canvas", canvasRotationEnabled);

        mSketchView.setStroke(mBrushManager);
        mSketchView.setLayerActionModeListener(mLayerActionModeListener);
        mSketchView.setCreateSelectionActionModeListener(mSelectionActionModeListener);

        mSketchView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so this setup runs only once, on the first pre-draw
                // after the view is added. At that point the view has its laid-out size, which
                // resetZoom reads. Returning false cancels this drawing pass.
                mSketchView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (mIsDefaultZoom) {
                    resetZoom(false);
                } else {
                    updateGuides();
                    updateSymmetry();
                }
                return false;
            }
        });
        // Index 0 places the sketch view beneath the other children of the container.
        mSketchViewContainer.addView(mSketchView, 0);
        mFragmentView.setVisibility(View.VISIBLE);

        // Undo, redo and select are enabled to match the state of the undo manager and the sketch
        // view.
        mUndoTool.setEnabled(mUndoManager.canUndo());
        mRedoTool.setEnabled(mUndoManager.canRedo());
        mSelectTool.setEnabled(mSketchView.hasSelectableLayer());
        // The toolbars stay hidden in full screen.
        mToolbarContainer.setVisibility(mIsFullScreen ? View.INVISIBLE : View.VISIBLE);

        mToolbarContainer.setOnGenericMotionListener((view, motionEvent) -> {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                Tool tool = mToolDetails.getCurrentTool();
                // Scroll events on the toolbar area are consumed only while a tool detail is open.
                return tool != null;
            }
            return false;
        });
        mToolbarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Tool tool = mToolDetails.getCurrentTool();
                // A touch on the toolbar area closes a tool that cancels on outside touch. That
                // touch is consumed and goes no further.
                if (tool != null && tool.shouldCancelOnTouchOutside()) {
                    mToolDetails.closeCurrentTool();
                    return true;
                }
                return false;
            }
        });

        // If the DoneFragment is already attached, the toolbars start slid out.
        if (getFragmentManager().findFragmentByTag(DoneFragment.TAG) != null) {
            slideOutToolbars();
        }

        mPipetteView = null;

        mLayerToolView.setSketch(mSketch, mUndoManager);
        mLayerToolView.setListener(new LayerToolView.LayerToolListener() {
            @Override
            public void onTransformLayer(Layer layer) {
                if (layer.isSelectable()) {
                    // Only selectable layers enter object mode, identified by their index in the
                    // sketch.
                    mSketchView.startSelectObjectMode(mSketch.indexOfLayer(layer));
                }
            }

            @Override
            public void onLayerSelected(Layer layer) {
                // Selecting the background layer toggles the background tool's details.
                if (layer == mSketch.getBackgroundLayer()) {
                    mBackgroundTool.toggleToolDetails();
                }
            }
        });
    }

    // Shows the zoom panel while zooming or when the sketch does not fit the view outside
    // full screen. Outside full screen, hiding is delayed a bit.
    private boolean mIsZooming;

    private void updateZoomPanel() {
        // The panel is visible while zooming. Outside full screen, it is also visible while the
        // sketch does not fit the view.
        int visibility = ((mIsZooming || (!mSketchView.doesSketchFitView() && !mIsFullScreen))
                ? View.VISIBLE : View.GONE);

        if (visibility != mZoomPanel.getVisibility()) {
            if (visibility == View.GONE && !mIsFullScreen) {
                // The delayed hide checks mIsZooming again. A zoom that starts within 500 ms
                // therefore keeps the panel shown.
                mZoomPanel.postDelayed(() -> {
                        if (!mIsZooming) {
                            mZoomPanel.setVisibility(View.GONE);
                        }}, 500);
            } else {
                mZoomPanel.setVisibility(visibility);
            }
        }
        mZoomPanel.setZoom(mSketchView.getZoomFactor());
        mZoomPanel.setRotation(mSketchView.getCanvasRotation());
        mZoomPanel.setRotationVisibility(mSketchView.isCanvasRotationEnabled());
    }

    // Updates all content that depends on the view, sketch and zoom matrix.
    private EllipseGuide mEllipseGuide;
    private EllipseGuideView mEllipseGuideView;
    private SelectionToolView mSelectionToolView;

    private void updateGuides() {
        updateEllipseGuide();
        updateRuler();
        updateSelectionTool();
    }

    // Creates or updates the ruler from the ruler matrix and the current zoom matrix.
    private void updateRuler() {
        // There is nothing to update until both the ruler view and the sketch view exist.
        if (mRulerView == null || mSketchView == null) {
            return;
        }
        Matrix rulerMatrix = new Matrix();
        if (mRulerMatrix == null) {
            mRulerMatrix = getDefaultRulerMatrix();
        }
        // The stored ruler matrix is in view coordinates. Appending the inverse zoom maps it into
        // sketch coordinates. The default matrix is created once and kept for later calls.
        rulerMatrix.postConcat(mRulerMatrix);

        Matrix zoomMatrix = new Matrix();
        Matrix invZoomMatrix = new Matrix();
        mSketchView.getZoomMatrix(zoomMatrix);
        zoomMatrix.invert(invZoomMatrix);
        rulerMatrix.postConcat(invZoomMatrix);

        if (mRuler == null) {
            mRuler = new DoubleSidedRuler(rulerMatrix, getResources().getDimensionPixelSize(R.dimen.ruler_snap_proximity));
        } else {
            mRuler.setMatrix(rulerMatrix);
        }
    }

    // Updates the ellipse guide from the guide view and the current zoom.
    private void updateEllipseGuide() {
        // There is nothing to update until both the guide view and the sketch view exist.
        if (mEllipseGuideView == null || mSketchView == null) {
            return;
        }

        if (mEllipseGuide == null) {
            mEllipseGuide = new EllipseGuide();
        }

        Matrix zoomMatrix = new Matrix();
        mSketchView.getZoomMatrix(zoomMatrix);

        Matrix invZoomMatrix = new Matrix();
        zoomMatrix.invert(invZoomMatrix);

        Matrix ellipseMatrix = new Matrix(invZoomMatrix);
        ellipseMatrix.preTranslate(mEllipseGuideView.getCenterX(), mEllipseGuideView.getCenterY());
        // The guide view gives its rotation in radians, but Matrix.preRotate takes degrees. The
        // pre-calls are applied to a point in reverse order: scale by the radii, then rotate, then
        // move to the centre, and finally map through the inverse zoom into sketch coordinates.
        ellipseMatrix.preRotate(mEllipseGuideView.getRotation() * 180 / (float) Math.PI);
        ellipseMatrix.preScale(mEllipseGuideView.getRadiusX(), mEllipseGuideView.getRadiusY());
        mEllipseGuide.setMatrix(ellipseMatrix);

        // The snap distance is a screen pixel size, so it is divided by the zoom to give sketch
        // units. For example, 24 px at zoom 2 becomes 12 sketch units, so the guide snaps at the
        // same on-screen distance at any zoom.
        float stickyDistance = getResources().getDimensionPixelSize(R.dimen.ellipse_guide_snap_distance) / mSketchView.getZoomFactor();
        mEllipseGuide.setStickyDistance(stickyDistance);

        // The guide becomes the brush's stroke filter each time it is updated.
        mBrushManager.setStrokeFilter(mEllipseGuide);
    }

    // Repositions the selection tool if it holds a valid selection.
    private void updateSelectionTool() {
        // Repositioning is skipped when there is no valid selection.
        if (mSelectionToolView == null || !mSelectionToolView.hasValidSelection()) {
            return;
        }

        mSelectionToolView.updatePosition();
    }

    // Resets the zoom so that the sketch is centered and fits the space left by the toolbars.
    private void resetZoom(boolean animated) {
        Resources resources = getResources();
        Point fragmentSize = new Point(mSketchView.getWidth(),
                mSketchView.getHeight());
        Matrix resetZoomMatrix = new Matrix();
        // When the view is exactly the sketch size, the identity matrix is kept, so the sketch is
        // shown at 1:1. Only this branch sets the snap distance.
        if (fragmentSize.x == mSketch.getWidth() && fragmentSize.y == mSketch.getHeight()) {
            mSketchView.setSnapDistance(resources.getDimensionPixelSize(R.dimen.toolbar_size));
        } else {
            float scaleX, scaleY, width, height;
            // Room for one toolbar plus margin is reserved on both sides. For example, a toolbar
            // of 56 plus a margin of 16 gives 72, doubled to 144.
            int backgroundSize = resources.getDimensionPixelSize(R.dimen.toolbar_size)
                    + resources.getDimensionPixelSize(R.dimen.standard_medium_margin);
            backgroundSize *= 2;
            // Horizontal toolbars take height and vertical ones take width. For example, a
            // 1080x1920 view and sketch with 144 reserved gives scales of 1 and 0.925, and the
            // smaller one, 0.925, is used.
            if (mToolbar1.getOrientation() == LinearLayout.HORIZONTAL) {
                width = fragmentSize.x;
                height = fragmentSize.y - backgroundSize;
            } else {
                width = fragmentSize.x - backgroundSize;
                height = fragmentSize.y;
            }
            scaleX = width / mSketch.getWidth();
            scaleY = height / mSketch.getHeight();
            float scale = Math.min(scaleX, scaleY);
            float translateX = (fragmentSize.x - mSketch.getWidth()) / 2f;
            float translateY = (fragmentSize.y - mSketch.getHeight()) / 2f;

            // First the sketch is centred at scale 1. Scaling about the view centre then keeps it
            // centred at any scale.
            resetZoomMatrix.setTranslate(translateX, translateY);
            resetZoomMatrix.postScale(scale, scale, fragmentSize.x / 2f, fragmentSize.y / 2f);
        }
        if (animated) {
            mSketchView.smoothZoomTo(resetZoomMatrix, new Runnable() {
                @Override
                public void run() {
                    updateGuides();
                    updateSymmetry();
                    updateZoomPanel();
                }
            });
        } else {
            mSketchView.setZoomMatrix(resetZoomMatrix);
            updateGuides();
            updateSymmetry();
            updateZoomPanel();
        }
        // The next first pre-draw will reset the zoom again while this flag stays true.
        mIsDefaultZoom = true;
    }

    private BackgroundLayer getBackground() {
        // Returns null while no sketch is loaded.
        return (mSketch != null ? mSketch.getBackgroundLayer() : null);
    }

    private void setupToolbar(ViewGroup fragmentView) {
        LayoutTransition layoutTransition = new LayoutTransition();
        // Disappearing views animate at once. Appearing ones wait 100 ms, and both animations run
        // for 400 ms.
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0L);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 100L);
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, 400);
        layoutTransition.setDuration(LayoutTransition.APPEARING, 400);
        mFragmentView.setLayoutTransition(layoutTransition);

        mToolbarContainer = fragmentView.findViewById(R.id.toolbar_container);
        mToolDetails = mToolbarContainer.findViewById(R.id.tools_detailed_view);
        mToolbarWrapper1 = mToolbarContainer.findViewById(R.id.toolbar_wrapper1);
        mToolbarWrapper2 = mToolbarContainer.findViewById(R.id.toolbar_wrapper2);
        mToolbarWrapperSymmetry = mToolbarContainer.findViewById(R.id.toolbar_wrapper_symmetry);
        mToolbar1 = mToolbarContainer.findViewById(R.id.toolbar1);
        mToolbar2 = mToolbarContainer.findViewById(R.id.toolbar2);
        mToolbarSymmetry = mToolbarContainer.findViewById(R.id.toolbar_symmetry);
        mToolbarSymSlider = mToolbarContainer.findViewById(R.id.toolbar_slider);

        mToolbar1.setViewState(mSketchViewState);
        mToolbar2.setViewState(mSketchViewState);
        mToolbarSymmetry.setViewState(mSketchViewState);

        // In multi-window or portrait mode the symmetry toolbar takes the second wrapper's colour
        // mode; otherwise it uses its own wrapper's.
        if (SystemUIUtils.isInMultiWindowMode(getActivity())
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mToolbar1.setColorMode(mToolbarWrapper1.getColorMode());
            mToolbar2.setColorMode(mToolbarWrapper2.getColorMode());
            mToolbarSymmetry.setColorMode(mToolbarWrapper2.getColorMode());
        } else {
            mToolbar1.setColorMode(mToolbarWrapper1.getColorMode());
            mToolbar2.setColorMode(mToolbarWrapper2.getColorMode());
            mToolbarSymmetry.setColorMode(mToolbarWrapperSymmetry.getColorMode());
        }

        mToolDetails.setToolDetailedViewStateListener(new ToolsDetailedView.ToolDetailedViewStateListener() {
            @Override
            public void onDetailViewStateChanged(boolean isVisible) {
                handleStickerToolViewState(isVisible);
                setDoneButtonIcon(isVisible);
                // On any detail state change, the layer tool is hidden unless it is current or
                // pinned.
                if (mLayerTool != null
                        && mToolDetails.getCurrentTool() != mLayerTool  // Ensure the new current tool isn't layers
                        && !mLayerTool.isPinned()) {
                    mLayerTool.hide();
                }
            }
        });

        mActionModeToolbarContainer = fragmentView.findViewById(R.id.action_mode_toolbar_container);
        mActionModeToolDetails = mActionModeToolbarContainer.findViewById(R.id.action_mode_tools_detailed_view);
        mActionModeToolbar = mActionModeToolbarContainer.findViewById(R.id.action_mode_toolbar);
        mActionModeSelectToolbar = mActionModeToolbarContainer.findViewById(R.id.action_mode_select_toolbar);
        ToolbarWrapper mActionModeToolbarWrapper = mActionModeToolbarContainer.findViewById(R.id.action_mode_toolbar_wrapper);
        mActionModeToolbar.setColorMode(mActionModeToolbarWrapper.getColorMode());

        // Tools are added only after every toolbar above has been looked up.
        addTools();
        addActionModeTools();
    }

    private void slideOutToolbars() {
        mToolbarWrapper1.slideOut();
        mToolbarWrapper2.slideOut();
        // The symmetry wrapper is null-checked here, unlike the other two wrappers.
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.slideOut();
        }
    }

    private void slideInToolbars() {
        mToolbarWrapper1.slideIn();
        mToolbarWrapper2.slideIn();
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.slideIn();
        }
    }

    private void setDoneButtonIcon(boolean isVisible) {
        if (mDoneTool != null) {
            int iconRes;
            // The exit icon shows while tool details or the symmetry slider are visible; otherwise
            // the done icon shows.
            if (isVisible || mToolbarSymSlider.getVisibility() == View.VISIBLE) {
                iconRes = R.drawable.sketch_ab_exit;
            } else {
                iconRes = R.drawable.sketch_ab_done;
            }
            mDoneTool.setIcon(iconRes);
        }
    }

    private ViewGroup mFragmentView;
    private ViewGroup mSketchViewContainer;
    private ViewGroup mToolbarContainer;
}
