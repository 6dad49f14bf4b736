package com.bralelio.appimage;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import com.bralelio.appimage.actions.CopyPasteAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.Symmetry;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.Texture;
import com.bralelio.appimage.model.TextureLayer;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.BrushPickerTool;
import com.bralelio.appimage.tools.SingleSliderTool;
import com.bralelio.appimage.tools.ToggleTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.Toolbar;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.SliderControlView;
import com.bralelio.appimage.ui.SymmetryView;
import com.bralelio.appimage.utils.StringUtils;

public class SketchEditorFragment extends Fragment implements StorageService.StorageLoadCallback, SketchClearDialogFragment.SketchClearCallback, SketchSaveDialogFragment.SketchSaveCallback, StoreFragment.StoreFragmentListener {

    // tool bars
    private Toolbar mToolbar1; // pencils etc.
    private Toolbar mToolbar2; // other
    private Toolbar mActionModeToolbar;
    private Toolbar mActionModeSelectToolbar;
    private Toolbar mToolbarSymmetry;
    private LinearLayout mToolbarSymSlider;

    private ToolsDetailedView mToolDetails;
    private ToolsDetailedView mActionModeToolDetails;
    private ViewGroup mToolOverlay;
    private BrushManager mBrushManager;

    // tools
    private SimpleTool mDoneTool;
    private Tool mUndoTool;
    private Tool mRedoTool;
    private Tool mSelectTool;
    private Tool mFullscreenTool;
    private LayerTool mLayerTool;

    private ToggleTool mMirrorTool;
    private ToggleTool mKaleidoscopeTool;
    private ToggleTool mRotationTool;
    private ToggleTool mEdgeTool;
    private ToggleTool mEdgeVisibilityTool;

    private SingleSliderTool mOpacityTool;
    private SingleSliderTool mHueTool;
    private SingleSliderTool mSaturationTool;
    private SingleSliderTool mBrightnessTool;

    private CopyPasteTool mSelectionCopyTool;
    private CopyPasteTool mSelectionCutTool;
    private CopyPasteTool mSelectionClearTool;

    private SliderControlView mSlider;
    private ImageButton mSliderConfirm;
    private boolean mIsSymmetryEditMode;

    private final UndoManager mUndoManager = new UndoManager();
    private SymmetryHolder mSymmetryHolder;
    private SymmetryView mSymmetryView;
    private TextureManager mTextureManager;
    private Context mContext;
    private SketchView mSketchView;
    private ViewGroup mFragmentView;
    /**
     * Holds the zoom that was in effect before done mode, so it can be restored when done mode is
     * dismissed.
     */
    private final Matrix mZoomMatrix = new Matrix();
    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();

    /**
     * Saving is only attempted while this is true.
     */
    private boolean mBoundToService = false;
    private Mode mMode;

    /**
     * Any brush setting change refreshes both the guides and the symmetry.
     */
    private BrushPickerTool.BrushPickerListener mBrushPickerListener = new BrushPickerTool.BrushPickerListener() {
        @Override
        public void onSettingChanged() {
            updateGuides();
            updateSymmetry();
        }
    };


    private Sketch mSketch;
    private boolean mIsLegacyCollaboration;


    private void addTools() {
        addBrushTool(mToolbar1);
        addBackgroundTool(mToolbar1);
        addTextTool(mToolbar1);
        addStickerTool(mToolbar1);
        addImageTool(mToolbar1);
        addMiscTool(mToolbar1);

        mDoneTool = new SimpleTool("DoneTool", R.drawable.sketch_ab_done, R.string.editor_tool_done) {
            @Override
            protected void onActionViewClick(View v) {
                // Each press of Done backs out one level: first an open tool detail panel, then
                // the rotation slider, and only then the editor itself.
                if (mToolDetails.getCurrentTool() != null) {
                    mToolDetails.closeCurrentTool();
                } else if (mToolbarSymSlider.getVisibility() == View.VISIBLE) {
                    mToolbarSymSlider.setVisibility(View.GONE);
                    mToolbarSymmetry.setVisibility(View.VISIBLE);
                    mSymmetryView.showHandles(false);
                    setDoneButtonIcon(false);
                } else {
                    done();
                }
            }
        };
        mToolbar2.addTool(mDoneTool);

        mSelectTool = new SimpleTool("SelectTool", R.drawable.sketch_ab_select, R.string.editor_tool_transform) {
            @Override
            protected void onActionViewClick(View v) {
                if (mSketchView.inSelectMode()) {
                    mSketchView.endSelectObjectMode();
                } else {
                    mSketchView.startSelectObjectMode();
                    Analytics.sendEvent("sketch_menu", "select_mode_btn");
                }
            }
        };
        mToolbar2.addTool(mSelectTool);

        mUndoTool = new SimpleTool("UndoTool", R.drawable.sketch_ab_undo, R.string.editor_tool_undo) {
            @Override
            protected void onActionViewClick(View v) {
                mUndoManager.undo();
            }
        };
        mToolbar2.addTool(mUndoTool);

        mRedoTool = new SimpleTool("RedoTool", R.drawable.sketch_ab_redo, R.string.editor_tool_redo) {
            @Override
            protected void onActionViewClick(View v) {
                mUndoManager.redo();
            }
        };
        mToolbar2.addTool(mRedoTool);

        mLayerTool = new LayerTool();
        mToolbar2.addTool(mLayerTool);

        mFullscreenTool = new SimpleTool("FullscreenTool", R.drawable.ic_editor_fold_light, R.string.editor_tool_hide) {
            @Override
            protected void onActionViewClick(View v) {
                toggleFullscreen();
            }
        };
        mToolbar2.addTool(mFullscreenTool);

        mMirrorTool = new ToggleTool(mContext, mToolDetails, "MirrorTool", R.drawable.ic_toolbar_mirror_light,
                R.drawable.ic_toolbar_mirror_active, R.string.editor_tool_mirror,
                R.string.editor_tool_mirror, true) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                // The three symmetry types are exclusive, so choosing one deactivates the other
                // two. Mirror disables its own button once chosen, and the other two re-enable it.
                setSymmetryTools(SymmetryHolder.SymmetryType.MIRROR, true);
                mKaleidoscopeTool.setActive(false);
                mRotationTool.setActive(false);
                mMirrorTool.setEnabled(false);
            }
        };
        mToolbarSymmetry.addTool(mMirrorTool);

        mKaleidoscopeTool = new ToggleTool(mContext, mToolDetails, "KaleidoscopeTool", R.drawable.ic_toolbar_kaleidoscope_light,
                R.drawable.ic_toolbar_kaleidoscope_active, R.string.editor_tool_kaleidoscope,
                R.string.editor_tool_kaleidoscope, true) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                setSymmetryTools(SymmetryHolder.SymmetryType.KALEIDOSCOPE, true);
                mMirrorTool.setActive(false);
                mRotationTool.setActive(false);
                mMirrorTool.setEnabled(true);
            }
        };
        mToolbarSymmetry.addTool(mKaleidoscopeTool);

        mRotationTool = new ToggleTool(mContext, mToolDetails, "RotationTool", R.drawable.ic_toolbar_kaleidoscope_rotation_light,
                R.drawable.ic_toolbar_kaleidoscope_rotation, R.string.editor_tool_rotation,
                R.string.editor_tool_rotation, true) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                setSymmetryTools(SymmetryHolder.SymmetryType.ROTATION, true);
                mMirrorTool.setActive(false);
                mKaleidoscopeTool.setActive(false);
                mMirrorTool.setEnabled(true);
            }
        };
        mToolbarSymmetry.addTool(mRotationTool);

        mEdgeTool = new ToggleTool(mContext, mToolDetails, "EdgeTool", R.drawable.ic_editor_symmetry_off_light,
                R.drawable.ic_editor_symmetry_on_light, R.string.editor_tool_outside_edges,
                R.string.editor_tool_within_edges, false) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                // This reads the state after super has handled the click, so clipping follows what
                // the toggle now shows.
                mBrushManager.setSymmetryClippingEnabled(this.isActive());
            }
        };
        mToolbarSymmetry.addTool(mEdgeTool);

        mEdgeVisibilityTool = new ToggleTool(mContext, mToolDetails, "EdgeVisibilityTool",
                R.drawable.ic_toolbar_symmetry_visibility_light, R.drawable.ic_toolbar_symmetry_visibility_off_light,
                R.string.editor_tool_hide_guide, R.string.editor_tool_show_guide, false) {
            @Override
            protected void onActionViewClick(View v) {
                super.onActionViewClick(v);
                // Active means hidden: the active icon of this tool is the visibility-off
                // drawable.
                mSymmetryView.setVisibility(isActive()
                        ? View.GONE
                        : View.VISIBLE);
            }
        };
        mToolbarSymmetry.addTool(mEdgeVisibilityTool);

        mSlider = (SliderControlView) mToolbarSymSlider.findViewById(R.id.progress_bar);
        mSlider.setOnSliderControlListener(new SliderControlView.OnSliderControlListener() {
            @Override
            public void onStartTrackingTouch(int requestCode) {

            }

            @Override
            public void onStopTrackingTouch(int requestCode) {
            }

            @Override
            public void onProgressChanged(int value, boolean fromUser, boolean extra) {
                // Only drags by the user change the rotation count. setSymmetryTools moves the
                // slider programmatically and must not write back into the holder.
                if (fromUser) {
                    mSymmetryHolder.setRotationCount(value);
                    mSymmetryView.update();
                }
            }
        });

        mSliderConfirm = (ImageButton) mToolbarSymSlider.findViewById(R.id.progress_confirm_button);
        mSliderConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsSymmetryEditMode = false;
                mToolbarSymSlider.setVisibility(View.GONE);
                mToolbarSymmetry.setVisibility(View.VISIBLE);
                mSymmetryView.showHandles(false);
                setDoneButtonIcon(mToolDetails.getCurrentTool() != null);
            }
        });
    }

    /**
     * Makes the given symmetry type active and hands it to the guide view, the brush manager and
     * the rotation slider. When clicked is false, the regular symmetry toolbar stays visible, and
     * handles are shown only for symmetries with a fixed rotation count.
     */
    private void setSymmetryTools(SymmetryHolder.SymmetryType type, boolean clicked) {
        mSymmetryHolder.setActiveSymmetry(type);
        Symmetry symmetry = mSymmetryHolder.getActiveSymmetry();
        mSymmetryView.setSymmetry(symmetry);
        mBrushManager.setSymmetry(symmetry);

        // the rotation slider is only offered when the symmetry allows more than one rotation count
        if (symmetry.minRotationCount == symmetry.maxRotationCount || !clicked) {
            mToolbarSymmetry.setVisibility(View.VISIBLE);
            mToolbarSymSlider.setVisibility(View.GONE);
            mSymmetryView.showHandles(symmetry.minRotationCount == symmetry.maxRotationCount);
        } else {
            mToolbarSymmetry.setVisibility(View.GONE);
            mToolbarSymSlider.setVisibility(View.VISIBLE);
            mDoneTool.setIcon(R.drawable.sketch_ab_exit);
            mSymmetryView.showHandles(true);
        }

        // Set the range before the progress so the current rotation count is placed against the
        // new symmetry's limits.
        mSlider.setRange(symmetry.minRotationCount, symmetry.maxRotationCount);
        mSlider.setProgress(symmetry.rotationCount);

        // Symmetry edit mode is on only when the user picked the symmetry, not when it is applied
        // without a click.
        mIsSymmetryEditMode = clicked;
    }

    private void addActionModeTools() {
        SingleSliderTool.OnValueChangedListener o = new SingleSliderTool.OnValueChangedListener() {
            @Override
            public void onValueChanged(SingleSliderTool tool, int newValue) {
                int currentLayerIndex = mSketchView.getSelectedLayerIndex();
                // -1 means no layer is selected, and the slider change is then ignored.
                if (currentLayerIndex > -1) {
                    Layer layer = mSketch.getLayer(currentLayerIndex);
                    // The cases must match the names given to the slider tools below. Any other
                    // name changes nothing but still redraws. Opacity alone leaves effects off,
                    // while hue, saturation and brightness turn them on.
                    switch (tool.getToolName()) {
                        case "Opacity":
                            layer.setOpacity(newValue);
                            break;
                        case "Hue":
                            layer.setHue(newValue);
                            layer.setEffectsEnabled(true);
                            break;
                        case "Saturation":
                            layer.setSaturation(newValue);
                            layer.setEffectsEnabled(true);
                            break;
                        case "Brightness":
                            layer.setBrightness(newValue);
                            layer.setEffectsEnabled(true);
                            break;
                    }
                    mSketchView.invalidate();
                }
            }
        };

        // Opacity uses the raw 0-255 alpha range and is displayed as a percentage. The three
        // colour sliders are centred on zero and snap to that midpoint.
        mOpacityTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_opacity)
                .withLabel(R.string.sketch_image_alpha).withName("Opacity").withRange(0,
                        255).withSnapToMidPoint(false).withShowAsPercentage(true).withListener(o).build();

        mHueTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_hue)
                .withLabel(R.string.sketch_image_hue).withName("Hue").withRange(-180,
                        180).withSnapToMidPoint(true).withShowAsPercentage(false).withListener(o).build();

        mSaturationTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_saturation)
                .withLabel(R.string.sketch_image_saturation).withName("Saturation").withRange(-100,
                        100).withSnapToMidPoint(true).withShowAsPercentage(false).withListener(o).build();

        mBrightnessTool = SingleSliderTool.builder(mContext, mActionModeToolDetails).withIcon(R.drawable.ic_editor_brightness)
                .withLabel(R.string.sketch_image_brightness).withName("Brightness").withRange(-128,
                        128).withSnapToMidPoint(true).withShowAsPercentage(false).withListener(o).build();

        mActionModeToolbar.addTool(mOpacityTool);
        mActionModeToolbar.addTool(mHueTool);
        mActionModeToolbar.addTool(mSaturationTool);
        mActionModeToolbar.addTool(mBrightnessTool);

        mSelectionCopyTool = new CopyPasteTool(CopyPasteAction.Type.COPY_AND_PASTE, R.drawable.ic_content_copy_32dp_dark,
                R.string.sketch_duplicate);
        mSelectionCutTool = new CopyPasteTool(CopyPasteAction.Type.CUT_AND_PASTE, R.drawable.ic_editor_cut_dark, R.string.sketch_cut);
        mSelectionClearTool = new CopyPasteTool(CopyPasteAction.Type.CUT, R.drawable.ic_editor_clear_dark, R.string.sketch_dlg_clear_button);

        mActionModeSelectToolbar.addTool(mSelectionCopyTool);
        mActionModeSelectToolbar.addTool(mSelectionCutTool);
        mActionModeSelectToolbar.addTool(mSelectionClearTool);

    }

    /**
     * Loads the selected layer's values into the four sliders so they start from what the layer
     * already has.
     */
    private void updateContextToolValues(Layer layer) {
        mOpacityTool.setValue(layer.getOpacity());
        mHueTool.setValue(layer.getHue());
        mSaturationTool.setValue(layer.getSaturation());
        mBrightnessTool.setValue(layer.getBrightness());
    }

    private void showDoneMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.done_options);
        // "Save as new" is only shown when editing an existing sketch.
        popup.getMenu().findItem(R.id.menu_editor_sketch_save_as_new).setVisible(isEditingExisting());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return SketchEditorFragment.this.onOptionsItemSelected(item);
            }
        });
    }

    private boolean isEditingExisting() {
        // An opened sketch counts as existing only if it has no parent. This also decides whether
        // "save as new" is offered in the done menu.
        return mMode == Mode.OPEN && !mSketch.getMetadata().hasParent();
    }

    private boolean isFacebookMessenger() {
        return mMode == Mode.FB_MESSENGER_NEW || mMode == Mode.FB_MESSENGER_COLLAB;
    }

    /**
     * Saving needs a loaded sketch and a bound storage service. The sketch must also be a temp
     * sketch or carry unsaved changes.
     */
    private boolean shouldSave() {
        return mSketch != null &&
                mBoundToService &&
                (mSketch.getMetadata().isTemp() || mSketch.isDirty());
    }

    private void done() {
        // With nothing to save, the sketch is discarded and no done screen is shown.
        if (!shouldSave()) {
            discard();
            return;
        }
        // CREATE_IMAGE skips the done screen and closes straight away.
        if (mMode == Mode.CREATE_IMAGE) {
            close();
        } else {
            mLayerTool.hide();
            mToolOverlay.setVisibility(View.GONE);
            slideOutToolbars();

            mSketchView.hideHelperElements(true);

            // The first matching case wins: a messenger mode outranks legacy collaboration, which
            // outranks editing an existing sketch; everything else is treated as new.
            DoneFragment fragment = DoneFragment.newInstance(
                    isFacebookMessenger() ? DoneFragment.DoneMode.SEND_TO_FB_MESSENGER :
                            mIsLegacyCollaboration ? DoneFragment.DoneMode.COLLABORATION :
                                    isEditingExisting() ? DoneFragment.DoneMode.EDIT_EXISTING :
                                            DoneFragment.DoneMode.NEW);

            // Copy the current zoom before smoothZoomTo replaces it, because dismissDoneMode zooms
            // back to this saved matrix. Moving this line after the zoom would save the
            // done-screen zoom instead.
            mSketchView.getZoomMatrix(mZoomMatrix);

            fragment.setListener(mDoneListener);

            Resources res = getResources();
            float topMargin = res.getDimension(R.dimen.done_mode_top_margin);
            float bottomMargin = res.getDimension(R.dimen.done_mode_bottom_margin);
            float doneHorizontalMargin = res.getDimension(R.dimen.done_mode_horizontal_margin);

            float fullWidth = mFragmentView.getWidth() - doneHorizontalMargin * 2;
            float fullHeight = mFragmentView.getHeight() - topMargin - bottomMargin;

            float widthScale = fullWidth / mSketch.getWidth();
            float heightScale = fullHeight / mSketch.getHeight();

            // The done screen fits the whole sketch inside the margins without distortion by
            // taking the smaller of the two scales, then centring it. For example, a 1080x1920
            // view with 16 px side margins, 100 px top and 200 px bottom gives a 1048x1620 area. A
            // 1000x1000 sketch then gets scale 1.048, dx 16 and dy 100 + (1620 - 1048) / 2 = 386.
            float scale = Math.min(widthScale, heightScale);
            float dx = (mFragmentView.getWidth() - (((float) mSketch.getWidth()) * scale)) / 2.0f;
            float dy = topMargin + (mFragmentView.getHeight() - topMargin - bottomMargin -
                    mSketch.getHeight() * scale) / 2.0f;

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            mSketchView.smoothZoomTo(matrix, null);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.enter, R.animator.leave);
            // The tag is how dismissDoneMode finds this fragment again. Adding it under another
            // tag would leave done mode impossible to dismiss.
            ft.add(R.id.fragment_place_holder, fragment, DoneFragment.TAG).commit();
        }
    }

    private boolean dismissDoneMode() {
        mToolOverlay.setVisibility(View.VISIBLE);

        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentByTag(DoneFragment.TAG);
        if (frag != null) {
            fm.beginTransaction().setCustomAnimations(R.animator.enter, R.animator.leave).remove(frag).commit();
            if (mSketchView != null) {
                // Helper elements come back only when the zoom-back animation finishes, matching
                // done(), which hid them before zooming out.
                mSketchView.smoothZoomTo(mZoomMatrix, () -> mSketchView.hideHelperElements(false));
            }

            // This step runs 150 ms after the DoneFragment removal is committed, and only when
            // such a fragment was found.
            mFragmentView.postDelayed(this::bridge$lambda$0$SketchEditorFragment, 150);
            return true;
        }

        // The tool overlay is made visible even when no DoneFragment was present. The caller
        // learns from false that done mode was not showing.
        return false;
    }

    private void logEditorAnalytics(Sketch sketch) {
        // A null sketch logs nothing. Otherwise the background layer is counted first, then every
        // layer from index 0 up.
        if (sketch != null) {
            SketchMetadata metadata = sketch.getMetadata();
            mEditorAnalytics.addSketchIds("local", String.valueOf(metadata.getId()));
            mEditorAnalytics.addSketchIds("uuid", metadata.getUuid());
            mEditorAnalytics.addSketchIds("parent_uuid", metadata.getParentUuid());

            logEditorAnalyticsLayer(sketch.getBackgroundLayer());
            for (int i = 0; i < sketch.getLayerCount(); i++) {
                logEditorAnalyticsLayer(sketch.getLayer(i));
            }
        }
    }

    private void logEditorAnalyticsLayer(Layer layer) {
        // Layers without analytics info add no structural counts.
        if (StringUtils.isNotEmpty(layer.getAnalyticsInfo())) {
            mEditorAnalytics.addStructuralCounts(layer.getAnalyticsInfo());
        }
    }

    private void initBackground(Sketch sketch) {
        // The background always uses texture 0, tinted with the sketch's initial colour and sized
        // to the whole sketch.
        Texture texture = mTextureManager.getTexture(0);
        int color = sketch.getInitialSketchColor();
        sketch.setBackgroundLayer(new TextureLayer(sketch.getNewIndex(), texture, color, sketch.getWidth(),
                sketch.getHeight()));
    }

    private void addBrushTool(Toolbar toolbar) {
        toolbar.addTool(new BrushPickerTool(mContext, mToolDetails, mBrushPickerListener, mBrushManager, mPipette));
    }

    private enum Mode {
        NEW, OPEN, SHARE_IMAGE, EDIT_IMAGE_EXTERNAL, EDIT_IMAGE_INTERNAL, CREATE_IMAGE, FB_MESSENGER_COLLAB, FB_MESSENGER_NEW
    }


}
