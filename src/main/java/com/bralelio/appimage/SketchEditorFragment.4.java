package com.bralelio.appimage;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.BrushStroke;
import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.hint.HintFragment;
import com.bralelio.appimage.model.BackgroundImageLayer;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.StickerTool;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.PipetteView;
import com.bralelio.appimage.ui.SelectionToolView;
import com.bralelio.appimage.ui.SketchQuitDialog;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.ui.ZoomPanelView;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Settings;

public class SketchEditorFragment extends Fragment
        implements StorageService.StorageLoadCallback,
        SketchClearDialogFragment.SketchClearCallback,
        SketchSaveDialogFragment.SketchSaveCallback,
        StoreFragment.StoreFragmentListener {
    private static final String TAG = "Sketch";

    private static final String EXTRA_WIDTH = "width";
    private static final String EXTRA_HEIGHT = "height";

    private static final String BUNDLE_KEY_STICKER_TOOL_SHOWN = "sticker_tool_shown";

    private enum Mode {
        NEW,
        OPEN,
        SHARE_IMAGE,
        EDIT_IMAGE_EXTERNAL,
        EDIT_IMAGE_INTERNAL,
        CREATE_IMAGE,
        FB_MESSENGER_COLLAB,
        FB_MESSENGER_NEW
    }

    private Context mContext;
    private Activity mActivity;

    private Sketch mSketch;
    private boolean mForceDirty;
    private Uri mUri;

    private boolean mIsFullScreen = false;

    private ViewGroup mFragmentView;
    private ViewGroup mToolbarContainer;
    private ViewGroup mSketchViewContainer;
    private SketchView mSketchView;
    private StickerTool mStickerTool;
    private Mode mMode;
    private ViewGroup mToolOverlay;
    private LayerToolView mLayerToolView;
    private ProgressBar mProgressBar;
    private PipetteView mPipetteView;
    private TextView mDebugInfo;
    private ZoomPanelView mZoomPanel;
    private ImageView mFullScreenBtn;
    private SelectionToolView mSelectionToolView;
    private ToolsDetailedView mToolDetails;
    private BrushManager mBrushManager;
    private StorageService mStorageService;

    private boolean mRestoreSelectionTool;
    private boolean mRestoreSelectionActionMode;
    private boolean mRestoreSymmetryTool;

    private boolean mStickerToolShown;

    private Runnable mPendingTask;
    private boolean mSavePending;

    private final UndoManager mUndoManager = new UndoManager();

    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();

    /**
     * Checks run in order, so the first match wins. An edit or view intent carrying data always
     * resolves to OPEN or an image-edit mode, even if it is also a Messenger intent. NEW is the
     * fallback when nothing matches.
     */
    private static Mode getLaunchMode(Intent intent, ContentResolver contentResolver) {
        if ((Intent.ACTION_EDIT.equals(intent.getAction())
                || Intent.ACTION_VIEW.equals(intent.getAction())) && intent.getData() != null) {
            Uri uri = intent.getData();
            String type = contentResolver.getType(uri);
            boolean isImportDownload = isDownloadLink(uri);

            // A sketch MIME type and an http(s) link both open as a sketch. Any other data type is
            // treated as an image to edit.
            if ("vnd.android.cursor.item/vnd.sonymobile.sketch".equals(type) || isImportDownload) {
                return Mode.OPEN;
            }

            // The launchedFromParent extra only separates internal from external editing; it
            // defaults to external.
            boolean startedFromContentChooser = intent.getBooleanExtra(
                    "launchedFromParent", false);
            return startedFromContentChooser ? Mode.EDIT_IMAGE_INTERNAL
                    : Mode.EDIT_IMAGE_EXTERNAL;
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            return Mode.SHARE_IMAGE;
        } else if ("com.bralelio.appimage.CREATE_SKETCH_URI".equals(intent.getAction())) {
            return Mode.CREATE_IMAGE;
        } else if (FacebookUtils.isMessengerIntent(intent)) {
            return FacebookUtils.getMessengerCollaborationUri(intent) != null ?
                    Mode.FB_MESSENGER_COLLAB : Mode.FB_MESSENGER_NEW;
        }

        return Mode.NEW;
    }

    /**
     * The scheme match ignores case, so "HTTPS" counts. A URI with no scheme is not a download
     * link.
     */
    private static boolean isDownloadLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean mBoundToService = false;

    /**
     * Fragments found by tag here can outlive an earlier instance of this fragment. Their
     * listeners are set again on every start so callbacks reach the current instance.
     */
    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fragmentManager = getFragmentManager();

        HintFragment hintFragment = (HintFragment) fragmentManager.findFragmentByTag(
                "editor_hint_fragment");
        if (hintFragment != null) {
            hintFragment.setHintActionListener(mHintActionListener);
            setHintPosition(hintFragment);
        }

        ChooserIntentDialog sharedFragment = (ChooserIntentDialog) fragmentManager
                .findFragmentByTag(ChooserIntentDialog.TAG);
        if (sharedFragment != null) {
            sharedFragment.setOnSelectedListener(mOnSelectedListener);
        }

        SketchQuitDialog quitDialog =
                (SketchQuitDialog) fragmentManager.findFragmentByTag(SketchQuitDialog.TAG);
        if (quitDialog != null) {
            quitDialog.setListener(mSketchQuitDialogListener);
        }

        StoreFragment storeFragment =
                (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");
        if (storeFragment != null) {
            storeFragment.setListener(this);
        }

        ShareDialogFragment shareDialog =
                (ShareDialogFragment) fragmentManager.findFragmentByTag(ShareDialogFragment.TAG);
        if (shareDialog != null) {
            shareDialog.setListener(mShareDialogListener);
        }

        DoneFragment doneFragment =
                (DoneFragment) fragmentManager.findFragmentByTag(DoneFragment.TAG);
        if (doneFragment != null) {
            doneFragment.setListener(mDoneListener);
        }

        // mSketch is still null here while a new or imported sketch is loading; it is assigned
        // only when loading completes.
        setCrashReportKeys(mSketch);
    }

    @Override
    public void onDestroy() {
        // Unbind only if the bind succeeded earlier.
        if (mBoundToService) {
            mContext.getApplicationContext().unbindService(mStorageServiceConnection);
        }

        Downloader.getInstance(mActivity).removeListener(mDownloadListener);

        // Purging downloads and reporting analytics happen only when the activity is really
        // finishing, not when it is recreated for a configuration change.
        if (mActivity.isFinishing()) {
            Downloader.getInstance(mContext).purge();
            logEditorAnalytics(mSketch);
        }

        if (mActivity.isFinishing()) {
            // Action counts from the undo history are added before report() so they are part of
            // the report.
            for (Action action : mUndoManager.getActions()) {
                mEditorAnalytics.addActionCounts(action.getActionInfo());
            }

            mEditorAnalytics.report(getActivity());
        }
        super.onDestroy();
    }

    /**
     * The current brush name, width, color and rainbow flag are stored as defaults on every stop.
     * Crash keys are cleared here and set again in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        Settings settings = Settings.getInstance();

        BrushStroke.Config brushConfig = mBrushManager.getSelectedBrush();

        settings.setString("default_brush", brushConfig.name);
        settings.setInteger("default_brush_width", brushConfig.width);
        settings.setInteger("default_brush_color", mBrushManager.getColor());
        settings.setBool("default_brush_rainbow_enabled",
                mBrushManager.isRainbowModeEnabled());

        CrashUtils.resetSketchKeys();
    }

    private void logNewSketchUsageInfo() {
        Analytics.sendEvent(
                "new_sketch_saved",
                "layers",
                mSketch.getLayerCount());

        Analytics.sendEvent(
                "new_sketch_saved",
                "edits",
                mUndoManager.getCurrentActionIndex());

        BackgroundLayer backgroundLayer = mSketch.getBackgroundLayer();
        // "none" is reported when the sketch has no background layer.
        String backgroundTextureId =
                backgroundLayer != null ? backgroundLayer.getTexture().id : "none";
        Analytics.sendEvent(
                "bg_texture",
                backgroundTextureId);
    }

    @Override
    public void onResume() {
        super.onResume();

        mEditorAnalytics.resume();

        // Messenger activate and deactivate events are sent in pairs from onResume and onPause,
        // and only in the two Messenger modes.
        if (mMode == Mode.FB_MESSENGER_COLLAB || mMode == Mode.FB_MESSENGER_NEW) {
            FacebookUtils.sendAppEvent(mActivity, FacebookUtils.AppEvent.ACTIVATE_APPL);
        }

        if (mToolDetails != null) {
            mToolDetails.resume();
        }
    }

    /**
     * This is not a Fragment callback; the host activity has to forward it. If a temp save is
     * still running when focus returns, a progress dialog is shown until that save completes.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mSavePending) {
            Analytics.sendEvent("autosave", "waiting after resume");
            showProgressDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mEditorAnalytics.pause();

        if (mMode == Mode.FB_MESSENGER_COLLAB || mMode == Mode.FB_MESSENGER_NEW) {
            FacebookUtils.sendAppEvent(mActivity, FacebookUtils.AppEvent.DEACTIVATE_APPL);
        }
    }

    /**
     * mSketch must be non-null when this is called. Nothing is written when the storage service is
     * not yet bound or the sketch has no changes.
     */
    private void saveTemp() {
        if (mStorageService != null && mSketch.isDirty()) {
            mStorageService.saveTemp(mSketch, null, new StorageService.StorageSaveCallback() {
                @Override
                public void onSaveStarted() {
                    mSavePending = true;
                }

                @Override
                public void onSaveComplete(Uri uri) {
                    // The dirty flag is cleared even if the activity is finishing. Only the UI
                    // work and the pending task below are skipped in that case.
                    mSavePending = false;

                    if (mSketch != null) {
                        mSketch.resetDirty();
                    }

                    if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                        return;
                    }

                    cancelProgressDialog();

                    // The pending task runs at most once, after the save it waited for has
                    // completed.
                    if (mPendingTask != null) {
                        mPendingTask.run();
                        mPendingTask = null;
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        mFragmentView =
                (ViewGroup) inflater.inflate(R.layout.sketch_fragment, container, false);

        mFragmentView.setBackgroundColor(-65795);

        ViewStub toolbarContainerStub =
                (ViewStub) mFragmentView.findViewById(R.id.toolbar_container_stub);

        int width = getResources().getDisplayMetrics().widthPixels;
        int landWidthThreshold = getResources().getDimensionPixelSize(R.dimen.tool_expanded_width);

        // A display that is not portrait (including square or undefined orientations) gets the
        // landscape toolbar, but only if it is wider than tool_expanded_width.
        boolean landscape =
                width > landWidthThreshold &&
                        getResources().getConfiguration().orientation
                                != Configuration.ORIENTATION_PORTRAIT;

        if (landscape) {
            toolbarContainerStub.setLayoutResource(R.layout.tool_container_land);
        } else {
            toolbarContainerStub.setLayoutResource(R.layout.tool_container);
        }

        // The layout resource must be set before inflate(). A stub can be inflated only once.
        toolbarContainerStub.inflate();

        mSketchViewContainer = (ViewGroup) mFragmentView.findViewById(R.id.sketch_drawing_board);

        mToolOverlay = (FrameLayout) mFragmentView.findViewById(R.id.tool_overlay);
        mLayerToolView = (LayerToolView) mFragmentView.findViewById(R.id.layers);

        // A missing key leaves mStickerToolShown unchanged instead of forcing it to false.
        if (savedInstanceState != null &&
                savedInstanceState.get(BUNDLE_KEY_STICKER_TOOL_SHOWN) != null) {
            mStickerToolShown = savedInstanceState.getBoolean(BUNDLE_KEY_STICKER_TOOL_SHOWN, false);
        }

        setupToolbar(mFragmentView);

        initializeView();

        mFullScreenBtn = (ImageView) mFragmentView.findViewById(R.id.full_screen_toggle_btn);
        mFullScreenBtn.setVisibility(
                mIsFullScreen ? View.VISIBLE : View.INVISIBLE);
        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        mFullScreenBtn.setContentDescription(getString(R.string.editor_tool_show));

        // mToolbarContainer must already be set by setupToolbar() at this point.
        mToolbarContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                alignFullscreenButtons();
            }
        });

        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progress);
        // The spinner appears only if no sketch has arrived after 750 ms, so fast loads do not
        // flash it.
        mProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSketch == null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 750);

        mDebugInfo = (TextView) mFragmentView.findViewById(R.id.debug_info);

        mPipetteView = null;

        dismissRuler();
        dismissEllipseGuide();
        dismissSymmetry();

        mZoomPanel = (ZoomPanelView) mFragmentView.findViewById(R.id.zoom_panel);
        mZoomPanel.setListener(() -> resetZoom(true));

        Settings.getInstance().registerListener(mSettingsListener);

        // Each restore flag is cleared before use, so a later view recreation does not repeat the
        // restore.
        if (mRestoreSelectionTool) {
            mRestoreSelectionTool = false;
            initiateSelectionTool(false);

            // The saved selection path is reapplied only outside action mode and only when both
            // the view and the sketch exist.
            if (mSketchView != null && mSketch != null && !mRestoreSelectionActionMode) {
                final SelectedRegion region = mSketchView.getSelectedRegion();
                region.setPath(mSketch.getSelectedPath());
                mSelectionToolView.setSelectedRegion(region);
            }
        }

        if (mRestoreSymmetryTool) {
            mRestoreSymmetryTool = false;
            initiateSymmetry();
        }

        return mFragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();

        StoreFragment storeFragment =
                (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");
        if (storeFragment != null) {
            // commitAllowingStateLoss() avoids an exception if instance state was already saved
            // when the configuration changed.
            fragmentManager
                    .beginTransaction()
                    .remove(storeFragment)
                    .commitAllowingStateLoss();
        }

        SketchView sketchView = mSketchView;

        super.onConfigurationChanged(newConfig);
    }

    private void createNewSketch() {
        int width = 0;
        int height = 0;

        Bundle extras = mActivity.getIntent().getExtras();
        if (extras != null) {
            width = extras.getInt(EXTRA_WIDTH, 0);
            height = extras.getInt(EXTRA_HEIGHT, 0);
        }

        Point size;
        // The requested size is used only when both extras are positive. For example, 800 x 0
        // falls back to the default size.
        if (width > 0 && height > 0) {
            size = new Point(width, height);
        } else {
            size = Sketch.getDefaultSize(mActivity);
        }

        final Sketch sketch = new Sketch(size.x, size.y);

        Analytics.sendEvent(
                "max_memory",
                String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024));
        Analytics.sendEvent(
                "new_sketch",
                sketch.getWidth() + "x" + sketch.getHeight());

        setCrashReportKeys(sketch);

        sketch.getMetadata().setOriginalId(-1);
        sketch.setInitialSketchColor(-65795);
        initBackground(sketch);

        // Cleared after the background is set up, so an untouched new sketch does not count as
        // changed and saveTemp() skips it.
        sketch.resetDirty();

        // Requires a bound storage service. mSketch and mUri are assigned only in this callback,
        // which keeps the delayed spinner check valid until then.
        mStorageService.saveTemp(sketch, null, new StorageService.StorageSaveCallback() {
            @Override
            public void onSaveComplete(Uri uri) {
                if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                mSketch = sketch;
                mUri = uri;

                Intent intent = mActivity.getIntent();

                Uri imageUri = intent.getData();
                // If the intent data has no path, the ACTION_SEND stream extra is tried instead.
                // The "background" extra decides whether the image becomes the background or is
                // inserted.
                if (imageUri == null || imageUri.getPath() == null) {
                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }

                if (imageUri != null && imageUri.getPath() != null) {
                    if (intent.getBooleanExtra("background", false)) {
                        setImageBackground(imageUri);
                    } else {
                        insertImage(imageUri);
                    }
                }

                Sticker intentSticker = null;
                if (intent.hasExtra("sketch:ContentStoreActivity:sticker")) {
                    intentSticker = intent.getParcelableExtra("sketch:ContentStoreActivity:sticker");
                }
                if (intentSticker != null && mStickerTool != null) {
                    mStickerTool.selectSticker(intentSticker);
                }

                initializeView();
                updateBackgroundSelection();
                mActivity.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Decoding runs on the thread pool executor, so it can run in parallel with other AsyncTasks.
     * The image is limited to the longer screen side; for example, 1080 x 1920 gives 1920.
     */
    private void createFromImage(final Uri uri) {
        final Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);

        final int[] cropRect = mActivity.getIntent().getIntArrayExtra("crop_rect");

        new AsyncTask<Void, Void, Sketch>() {
            @Override
            protected Sketch doInBackground(Void... params) {
                Bitmap bitmap;

                if (cropRect == null) {
                    bitmap = ImageUtils.importImage(mActivity, uri,
                            Math.max(screenSize.x, screenSize.y));
                } else {
                    Bitmap uncroppedBitmap = ImageUtils.importImage(mActivity, uri,
                            Math.max(screenSize.x, screenSize.y));

                    if (uncroppedBitmap != null) {
                        bitmap = ImageUtils.getBitmapFromCrop(uncroppedBitmap,
                                cropRect,
                                screenSize.x,
                                screenSize.y,
                                0,
                                0,
                                false,
                                0);

                        // The uncropped bitmap is recycled right after cropping; only the cropped
                        // result is used afterwards.
                        uncroppedBitmap.recycle();
                    } else {
                        bitmap = null;
                    }
                }

                if (bitmap == null) {
                    return null;
                }

                Sketch sketch = new Sketch(bitmap.getWidth(), bitmap.getHeight());
                sketch.setInitialSketchColor(-65795);
                sketch.getMetadata().setOriginalId(-1);

                // The working copy is written before the background layer is attached. A failure
                // here is only logged, and the sketch is still returned.
                try {
                    LocalStorage.getInstance(mActivity).saveTemp(sketch, null, null);
                } catch (ContainerError e) {
                    Log.e(TAG, "Failed to create working copy for new sketch", e);
                }

                BackgroundImageLayer backgroundLayer = new BackgroundImageLayer(
                        mContext,
                        -65795,
                        bitmap,
                        0,
                        0,
                        0,
                        1,
                        sketch.getNewIndex(),
                        sketch.getWidth(),
                        sketch.getHeight());

                sketch.setBackgroundLayer(backgroundLayer);

                return sketch;
            }

            @Override
            protected void onPostExecute(final Sketch sketch) {
                // The result is dropped if the activity is already going away.
                if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // A null result means import or cropping failed. The user sees a toast and the
                // activity closes.
                if (sketch == null) {
                    Toast.makeText(mActivity, R.string.load_image_failed,
                            Toast.LENGTH_LONG).show();
                    mActivity.finish();
                } else {
                    mSketch = sketch;
                    mForceDirty = true;
                    mUri = sketch.getMetadata().getUri();
                    initializeView();
                    updateBackgroundSelection();
                    mActivity.invalidateOptionsMenu();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
