package com.bralelio.appimage;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.AddLayerAction;
import com.bralelio.appimage.actions.ChangeBackgroundLayerAction;
import com.bralelio.appimage.actions.ClearAction;
import com.bralelio.appimage.actions.CompositeAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.model.BackgroundImageLayer;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.ImageLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.BackgroundTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.ui.CropBackgroundView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.SymmetryView;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.io.File;
import java.util.Collections;

public class SketchEditorFragment extends Fragment implements StorageService.StorageLoadCallback,
        SketchClearDialogFragment.SketchClearCallback,
        SketchSaveDialogFragment.SketchSaveCallback, StoreFragment.StoreFragmentListener {

    /**
     * The long cast makes the multiplication happen in long, so a large constant cannot overflow
     * int; a constant of 4096 gives 4,194,304.
     */
    private static final long UNDO_BUFFER_SIZE = 1024 * (long) Constants.SKETCH_EDITOR_UNDOBUFFER_SIZE;

    private enum ImageAction {
        SHARE, USE_AS, SAVE_AS_IMAGE
    }

    enum ShareMode {
        NONE, FEED, OTHER
    }

    private DoubleSidedRuler mRuler;

    private boolean mStickerToolShown;
    private boolean mIsFullScreen = false;
    private ImageView mFullScreenBtn;
    private ViewGroup mSketchViewContainer;

    private void alignFullscreenButtons() {
        if (mSketchView == null) {
            return;
        }
        // Translation is reset first so getLocationInWindow reports the untranslated position;
        // otherwise each call would add to the previous offset.
        mFullScreenBtn.setTranslationX(0);
        mFullScreenBtn.setTranslationY(0);
        int[] fullscreenToolPos = new int[2];
        View fullscreenToolActionView = mFullscreenTool.getToolActionView();
        fullscreenToolActionView.getLocationInWindow(fullscreenToolPos);
        float fullscreenX = fullscreenToolPos[0] + fullscreenToolActionView.getWidth() / 2;
        float fullscreenY = fullscreenToolPos[1]
                + fullscreenToolActionView.getHeight() / 2;

        int[] btnPos = new int[2];
        mFullScreenBtn.getLocationInWindow(btnPos);
        float btnX = btnPos[0] + mFullScreenBtn.getWidth() / 2;
        float btnY = btnPos[1] + mFullScreenBtn.getHeight() / 2;
        mFullScreenBtn.setTranslationX(fullscreenX - btnX);
        mFullScreenBtn.setTranslationY(fullscreenY - btnY);
        // A button centre at 0,0 or beyond the sketch view's size means layout has not happened
        // yet, so the offset just applied is not trusted.
        if ((btnX != 0 || btnY != 0)
                && (btnX <= mSketchView.getWidth() && btnY <= mSketchView.getHeight())) {
            return;
        }

        // Views not laid out yet, retry once posted
        mFullScreenBtn.post(this::bridge$lambda$2$SketchEditorFragment);
    }

    private void launchAddImageDialog(final int takePictureRequestCode, final int pickImageRequestCode) {
        ImportImageDialogFragment fragment = ImportImageDialogFragment.newInstance();
        fragment.setCallback(new ImportImageDialogFragment.ImportImageCallback() {
            @Override
            public void onImportPhotoSelected(ComponentName componentName) {
                takePicture(componentName, takePictureRequestCode);
            }

            @Override
            public void onImportImageSelected(ComponentName componentName) {
                // The chosen component is not used; the picker intent is left to the system.
                pickImage(pickImageRequestCode);
            }
        });
        // commitAllowingStateLoss avoids an exception if state was already saved, at the cost of
        // the dialog possibly being lost on restore.
        getFragmentManager().beginTransaction().add(fragment, "ImportImageDialogFragment")
                .commitAllowingStateLoss();
    }

    private Sketch mSketch;

    private String mPicPath;
    private Uri mPicUri = Uri.EMPTY;

    private Context mContext;
    private Activity mActivity;
    private SketchView mSketchView;

    private final UndoManager mUndoManager = new UndoManager();

    private CompositeAction mLayerActions;

    private SelectionToolView mSelectionToolView;

    private boolean mRestoreSelectionTool;
    private boolean mRestoreSelectionActionMode;
    private ProgressBar mProgressBar;

    private SymmetryView mSymmetryView;

    private ViewGroup mToolOverlay;

    private Matrix mRulerMatrix;

    private Uri mUri;

    private Tool mFullscreenTool;
    private View mOverlayActionView;

    private BackgroundTool mBackgroundTool;
    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();

    private Runnable mPendingTask;

    private boolean mRestoreSymmetryTool;

    private LayerToolView mLayerToolView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSketchView != null) {
            // Read before the selection tool and other overlays are dismissed below, so the mode
            // can be restored when the view is recreated.
            mRestoreSelectionActionMode = mSketchView.inCreateSelectionMode();
        }

        if (mSketch != null && mSketchView != null && mSketchView.inSelectMode()) {
            // The selected layer's views belong to the hierarchy being destroyed.
            mSketch.getLayer(mSketchView.getSelectedLayerIndex()).onDestroyViews();
        }

        if (mSelectionToolView != null) {
            mRestoreSelectionTool = true;
            dismissSelectionTool();
        }

        // Symmetry is marked for restoring only when it is attached to the tool overlay.
        if (mSymmetryView != null && mSymmetryView.getParent() == mToolOverlay) {
            mRestoreSymmetryTool = true;
            dismissSymmetry();
        }

        dismissEllipseGuide();
        dismissRuler();
        cancelProgressDialog();

        mOverlayActionView = null;
        mRuler = null;
        mRulerMatrix = null;
        Settings.getInstance().unregisterListener(mSettingsListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A dirty sketch is written to a temp copy before mUri is stored, so the saved uri can
        // point at that copy.
        if (mSketch != null && mSketch.isDirty()) {
            saveTemp();
        }
        if (mUri != null) {
            outState.putParcelable("temp_sketch_uri", mUri);
        }
        // mPicUri starts as Uri.EMPTY, so this is stored even when no picture was taken.
        if (mPicUri != null) {
            outState.putParcelable("picUri", mPicUri);
        }

        if (mPicPath != null) {
            outState.putString("sketch:pic_path", mPicPath);
        }

        if (mSketchView != null) {
            SparseArray<Parcelable> views = new SparseArray<>();
            mSketchView.saveHierarchyState(views);
            outState.putSparseParcelableArray("sketch_view_state", views);
        }

        mEditorAnalytics.saveState(outState);
        outState.putBoolean("fullscreen", mIsFullScreen);
        outState.putBoolean("sticker_tool_shown", mStickerToolShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment storeFragment = getFragmentManager().findFragmentByTag("sketch:store:tag");
        if (storeFragment != null) {
            // A store fragment restored with the activity starts hidden.
            getFragmentManager().beginTransaction().hide(storeFragment).commitAllowingStateLoss();
        }

    }

    /**
     * Launch Intent to take Picture
     */
    private void takePicture(ComponentName componentName, int requestCode) {
        Bundle extras = new Bundle();
        // Request code and component are stored so the capture can resume with the same arguments
        // if a permission request is needed; the capture runs now only when the check returns
        // true.
        extras.putInt("extra_request_code", requestCode);
        if (componentName != null) {
            extras.putParcelable("extra_component_name", componentName);
        }

        if (PermissionActivity
                .checkStoragePermission(ActivityWrapper.of(this), extras, 9)) {
            takePictureImpl(componentName, requestCode);
        }
    }

    private void takePictureImpl(ComponentName componentName, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = ImageUtils.createPictureFilePath("sketch_pic");
        if (DeviceUtils.hasAPILevel(24)) {
            // The authority string must match the FileProvider declared in the manifest.
            mPicUri = FileProvider
                    .getUriForFile(mActivity, "com.bralelio.appimage.provider.FileProvider", file);
            mPicPath = "file:" + file.getAbsolutePath();
        } else {
            // Below API 24 mPicPath is not set; only mPicUri refers to the file.
            mPicUri = Uri.fromFile(file);
            intent.putExtra("addToMediaStore", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPicUri);
        if (componentName != null) {
            intent.setComponent(componentName);
        }
        try {
            // With no camera app the failure is only logged and the user gets no message.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Log.e("Sketch", "No camera application", ex);
        }
    }

    private void insertBitmapWithScale(Bitmap result) {
        if (result != null && mSketchView != null) {
            float scale = 1f;
            // Only when the sketch fills the view is the image scaled, by the fit ratio divided by
            // zoom: view 1080x1920, sketch 2160x3840, zoom 2 gives min(0.5, 0.5) / 2 = 0.25.
            if (mSketchView.doesSketchFillView()) {
                float widthRatio = mSketchView.getWidth() / (float) mSketch.getWidth();
                float heightRatio = mSketchView.getHeight() / (float) mSketch.getHeight();
                scale = Math.min(widthRatio, heightRatio) / mSketchView.getZoomFactor();
            }
            ImageLayer layer = addBitmap(result, scale);
            if (layer != null) {
                layer.setAnalyticsInfo("image");
            }
        } else {
            Toast.makeText(mContext, R.string.sketch_toast_could_not_add_image_txt,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void pickImage(int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");

        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Log.e("Sketch", "No album application", ex);
        }
    }

    private void insertImage(final Uri uri) {
        if (uri == null) {
            return;
        }

        // When the sketch is not loaded yet the call is deferred; only one task is kept, so a
        // later deferred call replaces an earlier one.
        if (mSketch == null) {
            mPendingTask = new Runnable() {
                @Override
                public void run() {
                    insertImage(uri);
                }
            };
            return;
        }

        new AsyncTask<Uri, Void, Bitmap>() {
            // Dimensions are read on the UI thread when the task is created, so the background
            // work never touches mSketch.
            private final int mSketchWidth = mSketch.getWidth();
            private final int mSketchHeight = mSketch.getHeight();

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Bitmap doInBackground(Uri... params) {
                // The image is limited to 85% of the sketch; a 2000x1500 sketch gives a 1700x1275
                // bound.
                return ImageUtils
                        .convertBitmap(mContext, params[0], (int) (mSketchWidth * 0.85f),
                                (int) (mSketchHeight * 0.85f), ImageUtils.ScaleMode.FIT);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                insertBitmapWithScale(result);
                cancelProgressDialog();
            }

        }.execute(uri);

    }

    private void setImageBackground(final Uri uri) {
        if (mSketch == null) {
            mPendingTask = new Runnable() {
                @Override
                public void run() {
                    setImageBackground(uri);
                }
            };
            return;
        }

        new AsyncTask<Uri, Void, Bitmap>() {
            private final int mSketchWidth = mSketch.getWidth();
            private final int mSketchHeight = mSketch.getHeight();

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Bitmap doInBackground(Uri... params) {
                // The background uses FILL rather than the FIT used for inserted images.
                return ImageUtils
                        .convertBitmap(mContext, params[0], (int) (mSketchWidth * 0.85f),
                                (int) (mSketchHeight * 0.85f), ImageUtils.ScaleMode.FILL);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A finishing activity skips the result and leaves the progress dialog to be
                // cleared by onDestroyView.
                if (mActivity.isFinishing()) {
                    return;
                }
                cancelProgressDialog();
                if (result != null) {
                    insertBackgroundImage(result);
                } else {
                    Toast.makeText(mContext, R.string.sketch_toast_could_not_add_image_txt,
                            Toast.LENGTH_LONG).show();
                }
            }

        }.execute(uri);

    }

    private void insertSticker(final Sticker sticker) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // A sticker without a uri is looked up again by category and id; if the lookup
                // fails nothing is added and no message is shown.
                if (sticker.getStickerUri() == null) {
                    Sticker toLoad = StickerManager.getSticker(mActivity,
                            sticker.getCategoryId(), sticker.getId());
                    if (toLoad != null) {
                        return toLoad.getSticker(mActivity);
                    }
                } else {
                    return sticker.getSticker(mActivity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                if (result != null && mSketchView != null) {
                    // The resource fraction is divided by zoom, then clamped to 85% of the sketch;
                    // e.g. a 1000 px wide sticker at scale 1.0 on a 1000 px sketch gets 0.85.
                    float scale = mActivity.getResources().getFraction(
                            R.fraction.sketch_sticker_scale_percent, 1, 1)
                            / mSketchView.getZoomFactor();
                    float maxWidth = 0.85f * mSketch.getWidth();
                    float maxHeight = 0.85f * mSketch.getHeight();
                    if (result.getWidth() * scale > maxWidth) {
                        scale = maxWidth / result.getWidth();
                    }
                    // The height check runs after the width clamp, so the final scale satisfies
                    // both limits.
                    if (result.getHeight() * scale > maxHeight) {
                        scale = maxHeight / result.getHeight();
                    }
                    ImageLayer imageLayer = addBitmap(result, scale);
                    if (imageLayer != null) {
                        imageLayer
                                .setAnalyticsInfo("image-sticker:" + sticker.getCategoryId()
                                        + "," + sticker.getId());

                        imageLayer.setDrmProtected(true);
                        imageLayer.addAssets(Collections.singletonList(sticker.getAssetId()));
                    }
                }
            }
        }.execute();

    }

    @Nullable
    private ImageLayer addBitmap(@NonNull Bitmap src, float scale) {
        // Returns null and adds nothing while no sketch or view exists, the activity is finishing,
        // or a selection is active.
        if (mSketch == null || mSketchView == null || mActivity.isFinishing()
                || mSketchView.inSelectMode()) {
            return null;
        }
        Rect viewportRect = mSketchView.getViewportRect();
        // Centres the unscaled bitmap in the viewport: left 100, width 800 and a 400 px bitmap
        // give x = 300.
        float centerX = viewportRect.left + (viewportRect.width() - src.getWidth()) / 2.0f;
        float centerY = viewportRect.top + (viewportRect.height() - src.getHeight()) / 2.0f;

        final ImageLayer layer = new ImageLayer(mContext, src, centerX, centerY, 0, scale,
                mSketch.getNewIndex(), mSketch.getWidth(), mSketch.getHeight());
        layer.move(0, 0);
        addLayer(layer);
        mLayerToolView.update();
        Analytics
                .sendEvent("image_edit", "new image");
        return layer;
    }

    private void addLayer(Layer layer) {
        // Determine where to insert the image
        int insertAfter = mSketch.indexOfLayer(mSketch.getActiveLayer());
        final int insertIndex;
        // The new layer goes directly above the active layer; with no active layer (-1) it is
        // appended on top.
        if (insertAfter != -1) {
            insertIndex = insertAfter + 1;
        } else {
            insertIndex = mSketch.getLayerCount();
        }
        AddLayerAction action = new AddLayerAction(mSketch, layer, insertIndex, true);
        action.execute();
        // The add action is kept in a new composite that replaces any previous one and is not
        // given to the undo manager here.
        mLayerActions = new CompositeAction();
        mLayerActions.add(action);
        dismissRuler();

        // The new layer becomes active only when some layer was already active.
        if (mSketch.getActiveLayer() != null) {
            mSketch.setActiveLayer(mSketch.getLayer(insertIndex));
        }
        mSketchView.enterLayerActionMode(insertIndex);
    }

    private void insertBackgroundImage(Bitmap src) {
        if (mSketch == null || mActivity.isFinishing()) {
            return;
        }

        if (src != null) {
            float widthRatio = mSketchView.getWidth() / (float) mSketch.getWidth();
            float heightRatio = mSketchView.getHeight() / (float) mSketch.getHeight();
            final float viewRatio = Math.min(widthRatio, heightRatio);

            // The action bar height is converted from view pixels to sketch units: 168 px at a
            // view ratio of 0.5 gives 336.
            int overlap = Math
                    .round(SystemUIUtils.getActionbarHeight(mActivity) / viewRatio);

            BackgroundImageLayer layer = new BackgroundImageLayer(mContext,
                    mBackgroundTool.getSelectedColor(), src, 0, 0, 0, 1, mSketch.getNewIndex(),
                    mSketch.getWidth(), mSketch.getHeight());
            CropBackgroundView cropBackgroundView = new CropBackgroundView(mContext,
                    mBackgroundTool.getSelectedColor(), mSketch.getWidth(), mSketch.getHeight(),
                    mSketchView.getWidth(), mSketchView.getHeight(), layer, overlap, viewRatio,
                    viewRatio, new CropBackgroundView.CropBackgroundListener() {
                @Override
                public void onCropComplete(BackgroundLayer layer) {
                    // The crop view was added over the sketch view, so the container is emptied
                    // and only the sketch view is put back.
                    mSketchViewContainer.removeAllViews();
                    mSketchViewContainer.addView(mSketchView);
                    layer.setTextureAlpha(255);
                    ChangeBackgroundLayerAction action = new ChangeBackgroundLayerAction(mSketch,
                            layer);
                    action.execute();
                    // Background changes become undoable only once the crop is confirmed.
                    mUndoManager.add(action);

                    if (!mIsFullScreen) {
                        showToolbars();
                    }
                    updateBackgroundSelection();
                }

                @Override
                public void onEnterCrop() {
                    if (!mIsFullScreen) {
                        hideToolbars();
                    }
                }
            });
            mSketchViewContainer.addView(cropBackgroundView);
            cropBackgroundView.enterActionMode();
        } else {
            Toast.makeText(getActivity(), R.string.sketch_toast_picture_not_supported_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_editor_sketch_discard:
                Analytics.sendEvent("sketch_menu",
                        "Discard");
                mActivity.finish();
                break;
            case R.id.menu_editor_sketch_save_and_close: {
                // Save work
                Analytics.sendEvent("sketch_menu",
                        "save_and_close");
                save();
                // The broadcast is skipped when the launching intent sets inhibit_save_broadcast.
                if (!mActivity.getIntent()
                        .getBooleanExtra("inhibit_save_broadcast", false)) {
                    mActivity.sendBroadcast(
                            new Intent("com.bralelio.appimage.action.SHOW_MY_SKETCHES"));
                }
                mActivity.finish();
                break;
            }
            case R.id.menu_editor_sketch_save_as_new:
                Analytics.sendEvent("sketch_menu",
                        "save_as_new");
                // Save a Copy
                // Assigning a new metadata forces saving a new copy.
                mSketch.setMetadata(new SketchMetadata());
                save(null, true);
                mActivity.finish();
                break;

            case R.id.menu_editor_sketch_save_as_image:
                Analytics.sendEvent("sketch_menu",
                        "save_as_image");
                initiateSaveImage(ImageAction.SAVE_AS_IMAGE, ShareMode.NONE);
                break;

            case R.id.menu_editor_sketch_use_as:
                Analytics.sendEvent("sketch_menu",
                        "use_as");
                initiateSaveImage(ImageAction.USE_AS, ShareMode.NONE);
                break;

            case R.id.menu_editor_sketch_share_image:
                Analytics.sendEvent("sketch_menu",
                        "share as image");
                initiateSaveImage(ImageAction.SHARE, ShareMode.OTHER);
                break;

            case R.id.menu_editor_sketch_publish_to_feed:
                Analytics.sendEvent("sketch_menu",
                        "publish to feed");
                initiateSaveImage(ImageAction.SHARE, ShareMode.FEED);
                break;

            case R.id.menu_editor_sketch_clear: {
                Analytics.sendEvent("sketch_menu",
                        "clear");
                final Action action = new ClearAction(mSketch);
                // A clear whose memory cost fits the undo buffer runs at once and can be undone; a
                // larger one needs confirmation through the dialog.
                if (action.getMemoryCost() <= UNDO_BUFFER_SIZE) {
                    action.execute();
                    mUndoManager.add(action);
                } else {
                    SketchClearDialogFragment sketchClearDialogFragment =
                            SketchClearDialogFragment.newInstance(SketchEditorFragment.this);
                    sketchClearDialogFragment
                            .show(getFragmentManager(), "clear_dlg_id");
                }
                break;
            }
            case android.R.id.home: {
                mActivity.onOptionsItemSelected(item);
                break;
            }
            default:
                break;
        }
        // The superclass is called for every item, including those handled above.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Publishing reuses the stored id only when the sketch has a real id, is not a temp copy and
     * has no unsaved changes; otherwise it saves first.
     */
    private void publishToCollaboration() {
        if (mSketch == null) {
            return;
        }
        final SketchMetadata metadata = mSketch.getMetadata();
        if (metadata.hasValidId()
                && !metadata.isTemp()
                && !mSketch.isDirty()) {
            finishPublish(metadata.getId());
        } else {
            // The sketch is kept in a local because mSketch is set to null while saving and is
            // restored from this reference when saving completes.
            final Sketch sketch = mSketch;
            save(new StorageService.StorageSaveCallback() {
                @Override
                public void onSaveStarted() {
                    // remove user sketch from memory while saving
                    mSketch = null;
                }

                @Override
                public void onSaveIdCreated(int id) {
                    if (!mActivity.isFinishing()) {
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onMetaCreated(SketchMetadata savedMetadata) {
                    // Publishing starts as soon as metadata exists, before onSaveComplete, and is
                    // skipped if the activity is finishing.
                    if (!mActivity.isFinishing()) {
                        // Start publishing job
                        finishPublish(savedMetadata.getId());
                    }
                }

                @Override
                public void onSaveComplete(Uri uri) {
                    if (!mActivity.isFinishing()) {
                        // restore the saved sketch
                        mSketch = sketch;
                        mSketch.resetDirty();
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        logEditorAnalytics(sketch);
                    }
                }
            });
        }
    }
}
