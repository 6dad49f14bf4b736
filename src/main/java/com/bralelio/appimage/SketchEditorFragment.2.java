package com.bralelio.appimage;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.bralelio.appimage.actions.CompositeAction;
import com.bralelio.appimage.actions.DeleteLayerAction;
import com.bralelio.appimage.actions.EditLayerAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.BrushPickerTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.State;
import java.util.Observer;

/**
 * The fragment containing all the relevant UI widgets for the editor.
 */
public class SketchEditorFragment extends Fragment
        implements StorageService.StorageLoadCallback, SketchClearDialogFragment.SketchClearCallback,
        SketchSaveDialogFragment.SketchSaveCallback, StoreFragment.StoreFragmentListener {

    private ImageView mFullScreenBtn;

    private Toolbar mActionModeToolbar;
    private ToolsDetailedView mActionModeToolDetails;
    private Toolbar mActionModeSelectToolbar;
    private View mActionModeToolbarContainer;

    private CompositeAction mLayerActions;

    private Mode mMode;

    private Sketch mSketch;
    private SketchView mSketchView;
    private Activity mActivity;

    /**
     * When set, the sketch stays dirty even after the undo history returns to index 0.
     */
    private boolean mForceDirty;

    private LayerToolView mLayerToolView;
    private LayerTool mLayerTool;

    private Tool mSelectTool;
    private CopyPasteTool mSelectionClearTool;
    private CopyPasteTool mSelectionCopyTool;
    private CopyPasteTool mSelectionCutTool;
    private boolean mIsLegacyCollaboration;

    enum ShareMode { NONE, FEED, OTHER };

    private enum ImageAction {
        SHARE,
        USE_AS,
        SAVE_AS_IMAGE
    }

    private enum Mode {
        NEW,
        OPEN, // opening an existing sketch
        SHARE_IMAGE,
        EDIT_IMAGE_EXTERNAL, // editing an existing image
        EDIT_IMAGE_INTERNAL, // editing an existing image
        CREATE_IMAGE, // creating a new image
        FB_MESSENGER_COLLAB,
        FB_MESSENGER_NEW
    }

    private final SketchView.OnPanZoomListener mPanZoomListener = new SketchView.OnPanZoomListener() {
        // True when the layer tool was showing at pan start and was hidden for the gesture, so it
        // is restored at the end.
        boolean mLayerToolHidden;
        int mToolType;

        @Override
        public void onPanZoomBegin(int type) {
            mToolType = type;
            mIsZooming = true;
            mLayerToolHidden = mLayerTool.isShowing();
            mLayerTool.hide();
        }

        @Override
        public void onPanZoom() {
            // For pan/zoom type 3 the toolbars are left where they are.
            if (mToolType != 3) {
                boolean doesSketchFitView = mSketchView.doesSketchFitView();
                boolean isSnappingToView = mSketchView.isSnappingToView();
                // Toolbars are visible only while the whole sketch fits the view and is not
                // snapping. mToolbarsHidden makes each slide run once per transition rather than
                // on every pan event.
                if (doesSketchFitView && !isSnappingToView) {
                    if (mToolbarsHidden) {
                        mToolbarsHidden = false;
                        slideInToolbars();
                    }
                } else {
                    if (!mToolbarsHidden) {
                        mToolbarsHidden = true;
                        slideOutToolbars();
                    }
                }
            }

            updateZoomPanel();
            updateSymmetry();
            updateSelectionTool();
            // Any pan or zoom means the view is no longer at its default zoom.
            mIsDefaultZoom = false;
        }

        @Override
        public void onPanZoomEnd(final float scale) {
            mIsZooming = false;
            mToolbarsHidden = false;
            slideInToolbars();
            mEditorAnalytics.addActionCount("zoom_in_out");

            Matrix currentMatrix = new Matrix();
            Matrix snappedMatrix = new Matrix();
            mSketchView.getZoomMatrix(currentMatrix);
            mSketchView.getSnapMatrix(snappedMatrix);

            // A scale below -6 resets the zoom instead of snapping to bounds.
            if (scale < -6.0F) { // if we hit threshold for reset
                resetZoom(true);
            } else if (!snappedMatrix.equals(currentMatrix)) { // if we're "outside bounds"
                mSketchView.smoothZoomTo(snappedMatrix, new Runnable() {
                    @Override
                    public void run() {
                        updateZoomPanel();
                        updateGuides();
                        updateSymmetry();
                    }
                });
            } else {
                updateZoomPanel();
                updateGuides();
                updateSymmetry();
            }

            if (mLayerToolHidden) {
                mLayerTool.show();
                mLayerToolHidden = false;
            }
        }
    };

    private final SketchView.ActionModeListener mSelectionActionModeListener = new SketchView.ActionModeListener() {
        public Observer mRegionObserver;

        @Override
        public void onEnterActionMode() {
            // Selection action mode starts only with a sketch, a view and the select-region tool
            // enabled.
            if (mSketch == null || mSketchView == null || !mSketchView.isSelectRegionToolEnabled()) {
                Log.w("Sketch", "EnterActionMode aborted");
                return;
            }

            mInActionMode = true;

            if (!mIsFullScreen) {
                hideToolbars();
            }
            mActionModeToolbarContainer.setVisibility(View.VISIBLE);
            mActionModeToolbar.setVisibility(View.GONE);
            mActionModeToolDetails.setVisibility(View.VISIBLE);
            mActionModeSelectToolbar.setVisibility(View.VISIBLE);
            mSketchView.getSelectStrokes().setToolShower(mActionModeToolDetails, tool -> {
                if (tool != null) {
                    mActionModeSelectToolbar.addDetailsOnlyTool(tool);
                    mActionModeToolDetails.showTool(tool);
                } else {
                    mActionModeToolDetails.closeCurrentTool();
                }
            });

            // The observer is kept in a field so onExitEditMode can remove the same instance.
            mRegionObserver = (o, arg) -> updateSelectionToolsState((SelectedRegion) o);

            SelectedRegion region = mSketchView.getSelectedRegion();
            region.addObserver(mRegionObserver);
            // The tool state is set once up front, because the observer only reacts to later
            // changes.
            updateSelectionToolsState(region);
        }

        @Override
        public void onExitEditMode() {
            if (mSketch == null || mSketchView == null) {
                Log.w("Sketch", "ExitActionMode aborted");
                return;
            }

            if (!mIsFullScreen) {
                showToolbars();
            }
            mSketchView.getSelectedRegion().deleteObserver(mRegionObserver);
            mActionModeToolbarContainer.setVisibility(View.GONE);
            mActionModeToolbar.setVisibility(View.VISIBLE);
            mActionModeSelectToolbar.setVisibility(View.GONE);
            if (mIsFullScreen) {
                mFullScreenBtn.setVisibility(View.VISIBLE);
            }
            mActionModeToolDetails.closeCurrentTool();
            mInActionMode = false;
        }

        private void updateSelectionToolsState(SelectedRegion region) {
            // Copy, clear and cut are always enabled or disabled together.
            boolean canExecute = SelectionToolView.canExecute(mSketch, region);
            mSelectionCopyTool.setEnabled(canExecute);
            mSelectionClearTool.setEnabled(canExecute);
            mSelectionCutTool.setEnabled(canExecute);
        }
    };

    private final SketchView.LayerActionModeListener mLayerActionModeListener = new SketchView.LayerActionModeListener() {
        private Layer mLayer;
        private State mLayerState;
        private int mOldLayerIndex;

        @Override
        public void onEnterActionMode() {
            if (mSketch == null || mSketchView == null || !mSketchView.inSelectMode()) {
                Log.w("Sketch", "EnterActionMode aborted");
                return;
            }

            mInActionMode = true;
            mActionModeSelectToolbar.setVisibility(View.GONE);
            if (!mIsFullScreen) {
                hideToolbars();
                showActionModeToolbars();
            }
            hideSelectionTool();
            mSketchView.hideHelperElements(true);
            mFullScreenBtn.setVisibility(View.INVISIBLE);
            mOldLayerIndex = mSketchView.getSelectedLayerIndex();
            mLayer = mSketch.getLayer(mOldLayerIndex);
            mLayer.setViewState(mSketchViewState);
            mLayer.setPipette(mPipette);
            // The state is snapshotted before any edit, so the undo action can restore it on exit
            // or on a selection change.
            mLayerState = mLayer.saveState();
            updateContextToolValues(mLayer);
        }

        @Override
        public void onActionModeSelectionChanged(int newLayerIndex) {
            if (mSketch == null || mSketchView == null || mLayerState == null) {
                Log.w("Sketch", "ChangeLayerActionMode aborted");
                return;
            }
            if (mLayerActions == null) {
                mLayerActions = new CompositeAction();
            }

            State newState = mLayer.saveState();
            // An edit is recorded only if the layer's state differs from the snapshot taken when
            // it was selected, or if its index moved.
            if (!newState.equals(mLayerState) || mOldLayerIndex != newLayerIndex) {
                mLayerActions.add(new EditLayerAction(mSketch, mLayer, newState,
                        mLayerState, newLayerIndex, mOldLayerIndex));
            }
            if (mLayerActions != null && !mLayerActions.isEmpty()) {
                mUndoManager.add(mLayerActions);
            }
            // Each selection change commits its own undo group. The next layer then starts fresh
            // with a new snapshot.
            mLayerActions = null;

            mOldLayerIndex = mSketchView.getSelectedLayerIndex();
            mLayer = mSketch.getLayer(mOldLayerIndex);
            mLayer.setViewState(mSketchViewState);
            mLayer.setPipette(mPipette);
            mLayerState = mLayer.saveState();

            updateContextToolValues(mLayer);
        }

        @Override
        public void onExitActionMode() {
            // Exit aborts if entry never captured a layer state, for example when entry itself
            // aborted.
            if (mSketch == null || mSketchView == null || mLayerState == null) {
                Log.w("Sketch", "ExitActionMode aborted");
                return;
            }

            if (!mIsFullScreen) {
                showToolbars();
                hideActionModeToolbars();
            }
            showSelectionTool();
            mSketchView.hideHelperElements(false);
            if (mIsFullScreen) {
                mFullScreenBtn.setVisibility(View.VISIBLE);
            }

            // Records whether a group of layer actions was already pending before this exit. That
            // decides how a deletion is recorded below and whether the tap-and-hold hint may be
            // shown.
            boolean hasAdded = (mLayerActions != null);

            if (mLayerActions == null) {
                mLayerActions = new CompositeAction();
            }

            int newLayerIndex = mSketchView.getSelectedLayerIndex();
            State newState = mLayer.saveState();
            if (!newState.equals(mLayerState) || mOldLayerIndex != newLayerIndex) {
                mLayerActions.add(new EditLayerAction(mSketch, mLayer, newState, mLayerState,
                        newLayerIndex, mOldLayerIndex));
            }
            // The deletion is carried out at once. It joins the undo group only when no group was
            // pending. If one was pending, the group is dropped, so neither it nor the deletion
            // reaches the undo manager.
            if (mLayer.isDeleted()) {
                DeleteLayerAction delAction = new DeleteLayerAction(mSketch, newLayerIndex);
                delAction.execute();
                mLayerToolView.update();
                if (hasAdded) {
                    mLayerActions = null;
                } else {
                    mLayerActions.add(delAction);
                }
                // The flag is cleared once the deletion has run, so the same layer object does not
                // report itself deleted on a later exit.
                mLayer.setDeleted(false);
            }
            if (mLayerActions != null && !mLayerActions.isEmpty()) {
                mUndoManager.add(mLayerActions);
                if (hasAdded && !Settings.getInstance().isExplicitlyTrue(
                        "hint_tap_and_hold_dismissed")) {
                    addHintFragment();
                }
            }

            // At undo index 0 the sketch counts as unchanged and its dirty mark is cleared, unless
            // mForceDirty keeps it dirty.
            if (mUndoManager.getCurrentActionIndex() == 0 && !mForceDirty) {
                mSketch.resetDirty();
            }
            mPipette.stop();
            // Clearing the snapshot makes later selection-change or exit callbacks abort through
            // the mLayerState null check until action mode is entered again.
            mLayer = null;
            mLayerState = null;
            mOldLayerIndex = -1;
            mLayerActions = null;
            mInActionMode = false;
            // The select tool is re-enabled only if a selectable layer remains, which a deletion
            // may have changed.
            mSelectTool.setEnabled(mSketchView.hasSelectableLayer());

            mActionModeToolDetails.closeCurrentTool();
            // System UI flags are reapplied 200 ms after leaving action mode.
            mSketchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SketchEditorActivity.setSystemUIFlags(mActivity);
                }
            }, 200);
        }

        @Override
        public void onEnterEditMode() {
            hideActionModeToolbars();
        }

        @Override
        public void onExitEditMode() {
            showActionModeToolbars();
        }
    };

    private final DoneFragment.DoneActionListener mDoneListener = new DoneFragment.DoneActionListener() {

        @Override
        public void onCancel() {
            Analytics.sendEvent("sketch_menu", "cancel");
            SketchEditorFragment.this.dismissDoneMode();
        }

        @Override
        public void onShare() {
            Analytics.sendEvent("sketch_menu", "share");

            // Sharing continues only after a successful login. Messenger modes close the editor,
            // legacy collaboration publishes, and everything else saves an image for the feed.
            Auth.withLogin(ActivityWrapper.of(SketchEditorFragment.this), result -> {
                        if (result == Result.SUCCESS) {
                            if (isFacebookMessenger()) {
                                SketchEditorFragment.this.close();
                            } else if (mIsLegacyCollaboration) {
                                publishToCollaboration();
                            } else {
                                initiateSaveImage(ImageAction.SHARE, ShareMode.FEED);
                            }
                        }
                    }
                    , "sketch_editor_share");
        }

        @Override
        public void onShareAsImage() {
            Analytics.sendEvent("sketch_menu", "share as image");
            initiateSaveImage(ImageAction.SHARE, ShareMode.OTHER);
        }

        @Override
        public void onSave() {
            Analytics.sendEvent("sketch_menu", "save");
            // External image edits are saved as a screenshot rather than as a sketch.
            if (mMode == Mode.EDIT_IMAGE_EXTERNAL) {
                saveScreenshot();
            } else {
                onSketchSave();
            }
        }

        @Override
        public void onDiscard() {
            Analytics.sendEvent("sketch_menu", "discard");
            onSketchDiscard();
        }

        @Override
        public void onMenu(final View anchorView) {
            SketchEditorFragment.this.showDoneMenu(anchorView);
        }
    };

    private boolean mIsFullScreen = false;
    private boolean mInActionMode;
    private boolean mIsZooming;
    private final UndoManager mUndoManager = new UndoManager();
    private boolean mIsDefaultZoom = true;
    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();
    private boolean mToolbarsHidden = false;

    private BrushPickerTool.BrushPickerListener mBrushPickerListener = new BrushPickerTool.BrushPickerListener() {
        @Override
        public void onSettingChanged() {
            updateGuides();
            updateSymmetry();
        }
    };
}
