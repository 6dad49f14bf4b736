package com.bralelio.appimage;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.ClearAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.TextLayer;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.BackgroundTool;
import com.bralelio.appimage.tools.ImageTool;
import com.bralelio.appimage.tools.MiscellaneousTool;
import com.bralelio.appimage.tools.StickerTool;
import com.bralelio.appimage.tools.ToggleTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolbarWrapper;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.tools.ToolsPane;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.ui.EllipseGuideView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.RulerView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.SymmetryView;
import com.bralelio.appimage.utils.Settings;

/**
 * Fragment for editing a sketch
 */
public class SketchEditorFragment extends Fragment implements
        StorageService.StorageLoadCallback,
        SketchClearDialogFragment.SketchClearCallback, SketchSaveDialogFragment.SketchSaveCallback,
        StoreFragment.StoreFragmentListener {

    /**
     * Multiplying by the long literal keeps the product in long arithmetic, so a large constant
     * cannot overflow int. For example, a constant of 50 gives a budget of 51200.
     */
    private static final long UNDO_BUFFER_SIZE = Constants.SKETCH_EDITOR_UNDOBUFFER_SIZE * 1024L;

    private Activity mActivity;
    private Context mContext;
    private Sketch mSketch;

    // view related variables
    private SketchView mSketchView;
    private BrushManager mBrushManager;

    private Toolbar mToolbar1;
    private Toolbar mToolbar2;
    private Toolbar mToolbarSymmetry;
    private ToolbarWrapper mToolbarWrapperSymmetry;
    private ToolsDetailedView mToolDetails;

    private ViewGroup mToolbarContainer;
    private ViewGroup mToolOverlay;
    private ImageView mFullScreenBtn;
    private boolean mIsFullScreen = false;

    private RulerView mRulerView;
    private DoubleSidedRuler mRuler;
    private Matrix mRulerMatrix;

    private EllipseGuideView mEllipseGuideView;
    private SymmetryView mSymmetryView;
    private SymmetryHolder mSymmetryHolder;
    private boolean mIsSymmetryEditMode;

    private BackgroundTool mBackgroundTool;
    private StickerTool mStickerTool;
    private MiscellaneousTool mMiscTool;
    private LayerToolView mLayerToolView;
    private TextureManager mTextureManager;

    private SelectionToolView mSelectionToolView;

    private ToggleTool mEdgeTool;
    private ToggleTool mEdgeVisibilityTool;

    private ToggleTool mMirrorTool;
    private ToggleTool mKaleidoscopeTool;
    private ToggleTool mRotationTool;
    private LinearLayout mToolbarSymSlider;

    private final UndoManager mUndoManager = new UndoManager();
    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();

    private void addBackgroundTool(Toolbar toolbar) {
        mBackgroundTool = new BackgroundTool(mContext, mToolDetails, mBackgroundPickerListener, mTextureManager, mPipette);
        updateBackgroundSelection();
        toolbar.addTool(mBackgroundTool);
    }

    private void updateBackgroundSelection() {
        BackgroundLayer backgroundLayer = getBackground();
        if (backgroundLayer != null) {
            mBackgroundTool.setSelectedColor(backgroundLayer.getColor());
            mBackgroundTool.setSelectedAlpha(backgroundLayer.getTextureAlpha());
            // Assumes any existing background layer always has a non-null texture.
            mBackgroundTool.setSelectedTexture(backgroundLayer.getTexture().id);
        } else {
            // With no background layer, a loaded sketch keeps the tool's current colour, and only
            // a missing sketch falls back to the fixed default. The texture manager must hold at
            // least one texture for index 0.
            mBackgroundTool.setSelectedColor(mSketch != null ? mBackgroundTool.getSelectedColor() : -65795);
            mBackgroundTool.setSelectedAlpha(128);
            mBackgroundTool.setSelectedTexture(mTextureManager.getTexture(0).id);
        }
    }

    private void addTextTool(Toolbar toolbar) {
        Tool textTool = new SimpleTool("TextTool", R.drawable.sketch_ab_text_tools, R.string.editor_tool_text) {

            @Override
            protected void onActionViewClick(View view) {
                // Insertion is ignored without a sketch or view, and while a selection is in
                // progress.
                if (mSketch == null || mSketchView == null || mSketchView.inSelectMode()) {
                    return;
                }

                Resources res = SketchEditorFragment.this.mContext.getResources();
                float defaultSize = res.getDimension(R.dimen.text_size_default);
                float minSize = res.getDimension(R.dimen.text_size_min);

                // Scale the default size by the zoom, but never go below the minimum size
                float textSize = Math.max(minSize, defaultSize / mSketchView.getZoomFactor());

                // For example, a default of 40px at zoom 4 gives 10px, which is then raised to the
                // minimum if the minimum is 12px.
                TextLayer textLayer = new TextLayer(SketchEditorFragment.this.mContext,
                                                mSketch.getNewIndex(),
                                                mSketch.getWidth(),
                                                mSketch.getHeight(),
                                                true,
                                                textSize);
                // The new layer is limited to the viewport rectangle currently shown.
                textLayer.setClipBounds(mSketchView.getViewportRect());
                addLayer(textLayer);
                mLayerToolView.update();
                Analytics.sendEvent("text", "insert textlayer");
            }

            @Override
            protected boolean shouldInhibitDoubleClick() {
                // Returning true opts this tool out of double-click handling.
                return true;
            }
        };

        toolbar.addTool(textTool);
    }

    private boolean mStickerToolShown;

    private void addStickerTool(Toolbar toolbar) {
        Tool tool;

        mStickerTool = new StickerTool(mContext, mToolDetails);
        mStickerTool.setListener(new StickerTool.StickerToolListener() {
            @Override
            public void onStickerPicked(Sticker sticker) {
                insertSticker(sticker);
            }
        });
        tool = mStickerTool;
        toolbar.addTool(tool);

        // Show sticker tool once if the editor was called for a specific sticker pack
        if (mActivity.getIntent().hasExtra("sketch:ContentStoreActivity:stickerPack") && !mStickerToolShown) {
            // The flag is a field, so repeated calls open the sticker details at most once per
            // fragment instance.
            mStickerToolShown = true;
            mStickerTool.toggleToolDetails();
        }
    }

    /**
     * Shows, hides, adds or removes the store fragment inside the sticker tool view,
     * depending on whether the sticker tool is the current tool.
     *
     * @param show whether the store fragment should be shown
     */
    private void handleStickerToolViewState(boolean show) {
        // This is a substring test on the literal "StickerTool", so any tool name contained in it
        // counts as the sticker tool being active.
        int toolActive = (mToolDetails.getCurrentTool() != null && "StickerTool".contains(mToolDetails.getCurrentTool().getToolName())) ? 1 : 0;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        StoreFragment storeFragment = (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");

        // A store fragment whose view has lost its parent is removed and replaced by a new one
        // below, instead of being reused.
        if (storeFragment != null && storeFragment.getView() != null) {
            if (storeFragment.getView().getParent() == null)  {
                fragmentManager.beginTransaction().remove(storeFragment).commit();
                storeFragment = null;
            } else if (show || toolActive == 0) {
                fragmentManager.beginTransaction().hide(storeFragment).commit();
            }
        }

        if (toolActive != 0) {
            if (storeFragment != null) {
                // commit() only schedules a transaction, so isHidden() still reports the state
                // from before any hide queued above in this call.
                if (storeFragment.isHidden() && show) {
                    fragmentManager.beginTransaction().show(storeFragment).commit();
                } else {
                    fragmentManager.beginTransaction().hide(storeFragment).commit();
                }
            } else {
                int currentConfig;
                ViewGroup.LayoutParams params = mStickerTool.getToolDetailedView().getLayoutParams();
                // The first value is chosen only when the details view is not forced to be a
                // sheet, and the device is in landscape or the details view is not full height.
                // Otherwise the second value is used.
                currentConfig = (!mToolDetails.shouldForceAsSheet() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || params.height != ViewGroup.LayoutParams.MATCH_PARENT)) ? 9 : 1;

                storeFragment = StoreFragment.newInstance(currentConfig, mActivity.getIntent().getStringExtra("sketch:ContentStoreActivity:stickerPack"));
                // The tag lets findFragmentByTag locate this instance on the next call. The
                // fragment is placed inside the sticker tool's detailed view.
                fragmentManager.beginTransaction().add(mStickerTool.getToolDetailedView().getId(), storeFragment, "sketch:store:tag").commit();
                // The transaction is only scheduled by commit(), so the listener is set before the
                // fragment is attached.
                storeFragment.setListener(this);
            }
        }
    }

    private void addImageTool(Toolbar toolbar) {
        ImageTool.ImageToolListener imageListener = new ImageTool.ImageToolListener() {

            @Override
            public void onPhotoSelected() {
                // The open tool details are closed before the camera or picker is launched.
                mToolDetails.closeCurrentTool();
                takePicture(null, 2);
            }

            @Override
            public void onImageSelected() {
                mToolDetails.closeCurrentTool();
                pickImage(1);
            }
        };

        ImageTool tool = new ImageTool(
                mContext,
                mToolDetails,
                imageListener
        );

        toolbar.addTool(tool);
    }

    private void addMiscTool(Toolbar toolbar) {
        ToolsPane.ToolsPaneListener paneListener = new ToolsPane.ToolsPaneListener() {
            @Override
            public void onItemClicked(String itemId) {
                switch (itemId) {
                    case "ruler":
                        mToolDetails.closeCurrentTool();
                        // A guide counts as active only while it is attached to mToolOverlay, so a
                        // second click dismisses it.
                        if (mRulerView != null && mRulerView.getParent() == mToolOverlay) {
                            dismissRuler();
                        } else {
                            Analytics.sendEvent("tools", "ruler tool");
                            mEditorAnalytics.addActionCount("ruler_tool");
                            initiateRuler();
                        }
                        break;

                    case "ellipse guide":
                        mToolDetails.closeCurrentTool();
                        if (mEllipseGuideView != null && mEllipseGuideView.getParent() == mToolOverlay) {
                            dismissEllipseGuide();
                        } else {
                            Analytics.sendEvent("tools", "ellipse guide tool");
                            mEditorAnalytics.addActionCount("ellipse_guide_tool");
                            initiateEllipseGuide();
                        }
                        break;

                    case "reset zoom":
                        mToolDetails.closeCurrentTool();
                        Analytics.sendEvent("tools", "reset zoom");
                        mEditorAnalytics.addActionCount("reset_zoom");
                        resetZoom(true);
                        break;

                    case "clear canvas":
                        mToolDetails.closeCurrentTool();
                        Analytics.sendEvent("tools", "clear canvas");

                        // need to check if this operation is feasible (meaning we will not exceed the undo buffer)
                        Action clearAction = new ClearAction(mSketch);
                        // A clear whose undo record would exceed the undo budget is not executed
                        // here. It goes to the confirmation dialog, which answers through the
                        // SketchClearCallback this fragment implements.
                        if (clearAction.getMemoryCost() <= UNDO_BUFFER_SIZE) {
                            clearAction.execute();
                            mUndoManager.add(clearAction);
                        } else {
                            SketchClearDialogFragment.newInstance(SketchEditorFragment.this)
                                    .show(getFragmentManager(), "clear_dlg_id");
                        }

                        break;

                    case "Mirror symmetry":
                        mToolDetails.closeCurrentTool();
                        if (mSymmetryView != null && mSymmetryView.getParent() == mToolOverlay) {
                            dismissSymmetry();
                        } else {
                            Analytics.sendEvent("tools", "symmetry tool");
                            mEditorAnalytics.addActionCount("symmetry_tool");
                            initiateSymmetry();
                        }
                        break;

                    case "select region tool":
                        mToolDetails.closeCurrentTool();
                        if (mSelectionToolView != null && mSelectionToolView.getParent() == mToolOverlay) {
                            dismissSelectionTool();
                        } else {
                            initiateSelectionTool(true);
                        }
                        break;

                    case "rotate canvas":
                        // The item's pressed state is taken as the new value. It is persisted even
                        // without a sketch view, so it still applies later.
                        boolean enableRotation = mMiscTool.isItemPressed(itemId);
                        Settings.getInstance().setBool("canvas_rotation_enabled", enableRotation);
                        if (mSketchView != null) {
                            mSketchView.setCanvasRotationEnabled(enableRotation);
                        }
                        break;

                    case "stylus mode":
                        boolean stylusModeEnabled = mMiscTool.isItemPressed(itemId);
                        Settings.getInstance().setBool("editor_stylus_mode_enabled", stylusModeEnabled);
                        if (mSketchView != null) {
                            mSketchView.setStylusModeEnabled(stylusModeEnabled);
                        }
                        break;

                    case "stylus pressure":
                        boolean stylusPressureEnabled = mMiscTool.isItemPressed(itemId);
                        Settings.getInstance().setBool("editor_stylus_pressure_enabled", stylusPressureEnabled);
                        if (mSketchView != null) {
                            mSketchView.setStylusPressureEnabled(stylusPressureEnabled);
                        }
                        break;
                }
            }
        };

        mMiscTool = new MiscellaneousTool(mContext, mToolDetails, paneListener);

        toolbar.addTool(mMiscTool);
    }

    private void dismissRuler() {
        if (mRulerView != null) {
            // The stroke filter is shared with the ellipse guide, but only one of them is
            // installed at a time.
            mBrushManager.setStrokeFilter(null);
            if (mRulerView.getParent() == mToolOverlay) {
                mToolOverlay.removeView(mRulerView);
            }
            // Only the view is dropped. mRulerMatrix is kept, so a reopened ruler returns to its
            // last position.
            mRulerView = null;
            mMiscTool.setItemPressed("ruler", false);
        }
    }

    private void initiateRuler() {
        // This must run before setStrokeFilter below. Dismissing the ellipse guide resets the
        // shared stroke filter to null, so the ruler and the ellipse guide are never active
        // together.
        dismissEllipseGuide();

        if (mRulerView == null) {
            // The default placement is computed once and then survives dismissals.
            if (mRulerMatrix == null) {
                mRulerMatrix = getDefaultRulerMatrix();
            }

            mRulerView = new RulerView(getActivity());
            mRulerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mRulerView.setListener(new RulerView.RulerListener() {
                @Override
                public void onRulerChanged(Matrix rulerMatrix) {
                    mRulerMatrix = rulerMatrix;
                    updateGuides();
                }
            });
        }

        // mRuler is refreshed before it is installed as the stroke filter.
        updateRuler();
        mBrushManager.setStrokeFilter(mRuler);
        mRulerView.setMatrix(mRulerMatrix);
        if (mRulerView.getParent() == null) {
            mToolOverlay.addView(mRulerView);
        }
        mMiscTool.setItemPressed("ruler", true);
    }

    /**
     * The ruler is rotated about the origin first and then moved to one third of the real display
     * size, which includes system decorations. For example, a 1080x1920 display gives a
     * translation of 360, 640.
     */
    private Matrix getDefaultRulerMatrix() {
        Point displaySize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);

        Matrix initRulerMatrix = new Matrix();
        initRulerMatrix.setRotate(getResources().getInteger(R.integer.ruler_initial_angle));
        initRulerMatrix.postTranslate(displaySize.x / 3f, displaySize.y / 3f);
        return initRulerMatrix;
    }

    private void initiateEllipseGuide() {
        dismissRuler();

        if (mEllipseGuideView == null) {
            mEllipseGuideView = new EllipseGuideView(getActivity());
            mEllipseGuideView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // initialize a circle at the center of the screen
            Point displaySize = new Point();
            // getSize() excludes system decorations, unlike the ruler's getRealSize(). Integer
            // halving centres the circle, so 1080x1920 gives 540, 960.
            mActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            mEllipseGuideView.setCenter(displaySize.x / 2, displaySize.y / 2);
            float defaultRadius = getResources().getDimensionPixelSize(R.dimen.ellipse_guide_default_radius);
            mEllipseGuideView.setRadius(defaultRadius, defaultRadius);
        }

        mEllipseGuideView.setListener(new EllipseGuideView.EllipseGuideListener() {
            @Override
            public void onEllipseGuideChanged() {
                updateEllipseGuide();
            }
            @Override
            public void onEllipseGuideClosed() {
                dismissEllipseGuide();
            }
        });

        if (mEllipseGuideView.getParent() == null) {
            mToolOverlay.addView(mEllipseGuideView);
        }

        updateEllipseGuide();
    }

    private void dismissEllipseGuide() {
        if (mEllipseGuideView != null) {
            mBrushManager.setStrokeFilter(null);
            if (mEllipseGuideView.getParent() == mToolOverlay) {
                mToolOverlay.removeView(mEllipseGuideView);
            }
            // Nulling the view means the next call re-centres the guide at its default radius.
            // Unlike the ruler, its position is not kept.
            mEllipseGuideView = null;
            mMiscTool.setItemPressed("ellipse guide", false);
        }
    }

    private void dismissSymmetry() {
        if (mSymmetryView != null) {
            mBrushManager.setSymmetry(null);
            if (mSymmetryView.getParent() == mToolOverlay) {
                mToolOverlay.removeView(mSymmetryView);
            }
            mSymmetryView = null;
            mMiscTool.setItemPressed("Mirror symmetry", false);
            hideSymmetryToolbar();
        }
    }

    private void initiateSymmetry() {
        // Symmetry needs the sketch's dimensions, so it is ignored until a sketch is loaded.
        if (mSketch == null) return;
        showSymmetryToolbar();

        if (mSymmetryHolder == null) {
            // initialize the symmetry onto the center of the drawing
            mSymmetryHolder = new SymmetryHolder(mSketch.getWidth() / 2, mSketch.getHeight() / 2);
        }

        if (mSymmetryView == null) {
            mSymmetryView = new SymmetryView(mActivity);
        }

        if (mSymmetryView.getParent() == null) {
            mToolOverlay.addView(mSymmetryView);
        }

        SymmetryHolder.SymmetryType symmetryType = mSymmetryHolder.getActiveSymmetryType();
        setSymmetryTools(symmetryType, mIsSymmetryEditMode);

        ToggleTool selectedTool = getSymmetryTool(symmetryType);
        if (selectedTool != null) {
            selectedTool.setActive(true);
            if (symmetryType == SymmetryHolder.SymmetryType.MIRROR) {
                selectedTool.setEnabled(false);
            }
        }
        mEdgeTool.setActive(mBrushManager.isSymmetryClippingEnabled());
        // The edge visibility toggle always starts inactive, while edge clipping mirrors the brush
        // manager's setting.
        mEdgeVisibilityTool.setActive(false);

        updateSymmetry();
        mMiscTool.setItemPressed("Mirror symmetry", true);
    }

    private ToggleTool getSymmetryTool(SymmetryHolder.SymmetryType type) {
        switch (type) {
            case MIRROR:
                return mMirrorTool;
            case KALEIDOSCOPE:
                return mKaleidoscopeTool;
            case ROTATION:
                return mRotationTool;
        }
        // Returns null only for a type not listed above. A null type throws NullPointerException
        // at the switch itself.
        return null;
    }

    private void updateSymmetry() {
        // A fresh Matrix receives the sketch view's current zoom, so this needs calling whenever
        // the zoom changes.
        if (mSymmetryView != null) {
            Matrix zoomMatrix = new Matrix();
            mSketchView.getZoomMatrix(zoomMatrix);
            mSymmetryView.setMatrix(zoomMatrix);
        }
    }

    private void showSymmetryToolbar() {
        mToolbarSymmetry.setVisibility(View.VISIBLE);
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.setVisibility(View.VISIBLE);
        }
    }

    private void hideSymmetryToolbar() {
        mToolbarSymmetry.setVisibility(View.GONE);
        // The slider is hidden with the toolbar, but showing the toolbar does not bring it back.
        mToolbarSymSlider.setVisibility(View.GONE);
        if (mToolbarWrapperSymmetry != null) {
            mToolbarWrapperSymmetry.setVisibility(View.GONE);
        }
    }

    private void dismissSelectionTool() {
        if (mSelectionToolView != null) {
            mToolOverlay.removeView(mSelectionToolView);
            // The close callback is cleared first, so closing the view cannot call back into this
            // method.
            mSelectionToolView.executeOnClose(null);
            mSelectionToolView.setSelectedRegion(null);
            mSelectionToolView = null;
        }
        // These steps run even without a selection view, so calling this repeatedly is harmless.
        mSketchView.setSelectionRegionUpdateListener(null);
        mSketchView.disableSelectRegionTool();
        mMiscTool.setItemPressed("select region tool", false);
    }

    private void initiateSelectionTool(boolean startSelectMode) {
        if (mSketch == null || mSketchView == null) return;

        if (mSelectionToolView == null) {
            // Horizontal toolbars take space at the top and bottom, and vertical ones at the left
            // and right. Sizes are read now and are 0 before the first layout pass.
            boolean horizontal = mToolbar1.getOrientation() == LinearLayout.HORIZONTAL;

            // gather the toolbar sizes as offsets for the selection tool view
            Rect offsets = new Rect();
            if (horizontal) {
                offsets.top = mToolbar1.getHeight();
                offsets.bottom = mToolbar2.getHeight();
            } else {
                offsets.left = mToolbar1.getWidth();
                offsets.right = mToolbar2.getWidth();
            }

            mSelectionToolView = new SelectionToolView(mActivity);
            mSelectionToolView.init(mSketchView, mSketch, mUndoManager, offsets);
            mSelectionToolView.setToolShower(mToolDetails, (Tool tool) -> {
                if (tool != null) {
                    mToolbar2.addDetailsOnlyTool(tool);
                    mToolDetails.showTool(tool);
                } else {
                    mToolDetails.closeCurrentTool();
                }
            });
            mToolOverlay.addView(mSelectionToolView);
        }
        // This is re-registered on every call because dismissal clears it.
        mSelectionToolView.executeOnClose(this::dismissSelectionTool);
        // Region updates are forwarded only while the sketch view's select tool is enabled. Any
        // update after that tool is disabled tears the selection tool down.
        mSketchView.setSelectionRegionUpdateListener(region -> {
            if (mSketchView.isSelectRegionToolEnabled()) {
                mSelectionToolView.setSelectedRegion(region);
            } else {
                dismissSelectionTool();
            }
        });
        // This avoids re-entering create-selection mode when it is already active.
        if (startSelectMode && !mSketchView.inCreateSelectionMode()) {
            mSketchView.enterCreateSelectionActionMode();
        }
        mMiscTool.setItemPressed("select region tool", true);
    }

    private void toggleFullscreen() {
        // The button is visible only in fullscreen.
        mIsFullScreen = !mIsFullScreen;

        mFullScreenBtn.setVisibility(mIsFullScreen ? View.VISIBLE : View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the toolbars' layout space.
        mToolbarContainer.setVisibility(mIsFullScreen ? View.INVISIBLE : View.VISIBLE);
        updateZoomPanel();

        if (mSelectionToolView != null) {
            // The selection view is told as well, because its offsets were derived from the
            // toolbar sizes.
            mSelectionToolView.toggleFullscreen();
        }
    }
}
