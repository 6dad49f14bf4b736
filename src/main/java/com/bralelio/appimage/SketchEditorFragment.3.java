package com.bralelio.appimage;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bralelio.appimage.actions.Action;
import com.bralelio.appimage.actions.ChangeBackgroundAlphaAction;
import com.bralelio.appimage.actions.ChangeBackgroundColorAction;
import com.bralelio.appimage.actions.ChangeBackgroundLayerAction;
import com.bralelio.appimage.actions.UndoManager;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.hint.HintFragment;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.RecentColors;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.Texture;
import com.bralelio.appimage.model.TextureLayer;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.BackgroundTool;
import com.bralelio.appimage.tools.Tool;
import com.bralelio.appimage.tools.ToolsDetailedView;
import com.bralelio.appimage.ui.BackgroundPickerView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.Pipette;
import com.bralelio.appimage.ui.PipetteView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.DateUtils;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.LongRunningTaskTracker;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.util.UUID;

/**
 * Fragment that holds the sketch view and its toolbar.  Actions are applied to the sketch and
 * recorded in the undo manager.
 */
public class SketchEditorFragment extends Fragment implements
        StorageService.StorageLoadCallback,
        SketchClearDialogFragment.SketchClearCallback,
        SketchSaveDialogFragment.SketchSaveCallback,
        StoreFragment.StoreFragmentListener {

    // The undo buffer size in bytes.
    private static final long UNDO_BUFFER_SIZE = Constants.SKETCH_EDITOR_UNDOBUFFER_SIZE * 1024L;

    private Activity mActivity;

    private BackgroundTool mBackgroundTool;

    private BrushManager mBrushManager;

    private Context mContext;

    private String mDownloadId;

    private boolean mForceDirty;

    private boolean mIsLegacyCollaboration;

    private LayerToolView mLayerToolView;

    // The mode the fragment was launch in.
    private Mode mMode;

    private String mPicPath;

    private PipetteView mPipetteView;

    private ProgressBar mProgressBar;

    private RecentColors mRecentColors;

    private boolean mRecreated;

    private Tool mRedoTool;

    private Tool mSelectTool;

    // The sketch being edited.
    private Sketch mSketch;

    // The view displaying the sketch.
    private SketchView mSketchView;

    private ViewGroup mSketchViewContainer;

    private String mStartTime;

    private TextureManager mTextureManager;

    private ToolsDetailedView mToolDetails;

    private ViewGroup mToolbarContainer;

    private Tool mUndoTool;

    // The URI representing the loaded sketch.
    private Uri mUri;

    // Whether the editor is shown in full screen.
    private boolean mIsFullScreen = false;

    private ProgressDialog mProgressDialog = null;

    private Uri mPicUri = Uri.EMPTY;

    private final UndoManager mUndoManager = new UndoManager();

    private final LongRunningTaskTracker mTaskTracker = new LongRunningTaskTracker();

    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();

    private final BackgroundPickerView.BackgroundPickerListener mBackgroundPickerListener =
            new BackgroundPickerView.BackgroundPickerListener() {
        // Pending actions, added to the undo manager once the change is done.
        private ChangeBackgroundAlphaAction mBgAlphaAction;
        private ChangeBackgroundColorAction mBgColorAction;

        @Override
        public void onBackgroundImageChanged(int backgroundIndex) {
            // Background changes are ignored until a sketch is loaded.
            if (mSketch == null) {
                return;
            }
            // Index 9 stands for a picture from the camera or the album.
            if (backgroundIndex != 9) {
                Texture texture = mTextureManager.getTexture(backgroundIndex);
                TextureLayer layer = new TextureLayer(mSketch.getNewIndex(), texture,
                        mBackgroundTool.getSelectedColor(), mSketch.getWidth(), mSketch.getHeight());
                layer.setTextureAlpha(mBackgroundTool.getSelectedAlpha());
                ChangeBackgroundLayerAction action = new ChangeBackgroundLayerAction(mSketch, layer);
                action.execute();
                mUndoManager.add(action);
                mSketch.notifyChanged();
            } else {
                boolean captureSupported = ImageUtils.isCaptureSupported(mContext);
                boolean albumSupported = ImageUtils.isAlbumSupported(mContext);
                if (captureSupported && albumSupported) {
                    // The album and capture codes match those used when only one source exists: 3
                    // for the album, 4 for the camera.
                    launchAddImageDialog(4, 3);
                } else if (albumSupported) {
                    pickImage(3);
                } else if (captureSupported) {
                    takePicture(null, 4);
                } else {
                    Toast.makeText(mContext, R.string.sketch_toast_no_image_application_txt,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onBackgroundImageAlphaChanged(int alpha) {
            BackgroundLayer layer = getBackground();
            if (layer != null) {
                // The action is created on the first change of a gesture, before the layer's alpha
                // is set, so it is built from the layer as it was before the gesture. Later
                // changes in the same gesture only update its target alpha.
                if (mBgAlphaAction == null) {
                    mBgAlphaAction = new ChangeBackgroundAlphaAction(layer);
                }
                mBgAlphaAction.setAlpha(alpha);
                layer.setTextureAlpha(alpha);
                mSketch.notifyChanged();
            }
        }

        @Override
        public void onBackgroundImageAlphaChangeDone(int alpha) {
            // One undo entry per gesture. Clearing the pending action makes the next gesture start
            // a fresh one. A "done" event with no prior change records nothing.
            if (getBackground() != null && mBgAlphaAction != null) {
                mUndoManager.add(mBgAlphaAction);
                mBgAlphaAction = null;
                Analytics.sendEvent("background", "alpha");
            }
        }

        @Override
        public void onBackgroundColorChanged(int color) {
            BackgroundLayer layer = getBackground();
            if (layer != null) {
                if (mBgColorAction == null) {
                    mBgColorAction = new ChangeBackgroundColorAction(layer);
                }
                mBgColorAction.setColor(color);
                layer.setColor(color);
                mSketch.notifyChanged();
            }
        }

        @Override
        public void onBackgroundColorChangeDone(int color) {
            BackgroundLayer layer = getBackground();
            if (layer != null) {
                // A "done" event can arrive with no change before it. The action is then built
                // from the unchanged layer and executed here, because only the change callback
                // writes the colour to the layer directly.
                if (mBgColorAction == null) {
                    mBgColorAction = new ChangeBackgroundColorAction(layer);
                    mBgColorAction.setColor(color);
                    mBgColorAction.execute();
                }
                mUndoManager.add(mBgColorAction);
                mBgColorAction = null;
                Analytics.sendEvent("background", "color");
            }
        }
    };

    private final Runnable mShowProgressDialog = () -> {
        // The dialog is built once and shown again on later calls.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.sketch_dlg_content_progress_txt), true, false);
        } else {
            mProgressDialog.show();
        }
    };

    private final HintFragment.HintActionListener mHintActionListener = new HintFragment.HintActionListener() {
        @Override
        public void onHintClose() {
            removeHintFragment();
            // Closing the hint or taking its action stores it as dismissed. A plain click only
            // removes it for now.
            Settings.getInstance().setBool("hint_tap_and_hold_dismissed", true);
            Analytics.sendEvent("hint got it", "tap and hold");
        }

        @Override
        public void onHintClicked() {
            removeHintFragment();
            Analytics.sendEvent("hint", "tap and hold");
        }

        @Override
        public void onHintAction() {
            removeHintFragment();
            Settings.getInstance().setBool("hint_tap_and_hold_dismissed", true);
            Analytics.sendEvent("hint got it", "tap and hold");
        }
    };

    private final PipetteView.PipetteTarget mPipetteTarget = new PipetteView.PipetteTarget() {
        final RectF mTargetRectF = new RectF();
        final Rect mTargetRect = new Rect();

        @Override
        public int colorAt(float x, float y) {
            return mSketchView.extractColor(x, y, 3);
        }

        @Override
        public int getCurrentColor() {
            return mBrushManager.getColor();
        }

        @Override
        public Rect getTargetArea() {
            mSketchView.getCanvasRect(mTargetRectF);
            // roundOut expands the float bounds to the enclosing whole pixels, and inset then
            // shrinks them by one pixel per side. For example, (10.2, 20.7, 110.5, 220.1) becomes
            // (10, 20, 111, 221), then (11, 21, 110, 220). The same Rect is returned and
            // overwritten on every call.
            mTargetRectF.roundOut(mTargetRect);
            mTargetRect.inset(1, 1);
            return mTargetRect;
        }
    };

    private final Pipette mPipette = new Pipette() {
        // Whether the toolbar was visible before the pipette hid it.
        private boolean mToolbarVisible = true;

        @Override
        public void start(Pipette.PipetteListener listener) {
            // The pipette view is created and added to the container once, then reused by later
            // starts.
            if (mPipetteView == null) {
                mPipetteView = new PipetteView(mActivity, mPipetteTarget);
                mSketchViewContainer.addView(mPipetteView);
            }
            hideTools();
            mPipetteView.reset();
            mPipetteView.setVisibility(View.VISIBLE);
            mPipetteView.setListener(new Pipette.PipetteListener() {
                @Override
                public void onColorChanged(int color) {
                    if (listener != null) {
                        listener.onColorChanged(color);
                    }
                }

                @Override
                public void onColorChangeDone(int color) {
                    if (listener != null) {
                        listener.onColorChangeDone(color);
                    }
                    // Done and cancelled both end the pipette session; onColorChanged leaves it
                    // running.
                    stop();
                }

                @Override
                public void onColorChangeCancelled() {
                    if (listener != null) {
                        listener.onColorChangeCancelled();
                    }
                    stop();
                }
            });
        }

        @Override
        public boolean isActive() {
            return mPipetteView != null && mPipetteView.getVisibility() == View.VISIBLE;
        }

        @Override
        public void stop() {
            // stop is a no-op when the pipette is hidden. A second call after done or cancel
            // therefore neither restores the tools nor counts the action again.
            if (isActive()) {
                mPipetteView.setVisibility(View.GONE);
                restoreTools();
                mEditorAnalytics.addActionCount("pipette");
            }
        }

        private void hideTools() {
            mToolDetails.closeCurrentTool();
            // The toolbar's visibility is recorded before hiding it, so restoreTools shows it
            // again only if it was visible when the pipette started.
            mToolbarVisible = mToolbarContainer.getVisibility() == View.VISIBLE;
            mToolbarContainer.setVisibility(View.INVISIBLE);
        }

        private void restoreTools() {
            if (mToolbarVisible) {
                mToolbarContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    private void download(String url) {
        // A random id identifies the download.
        mDownloadId = UUID.randomUUID().toString();

        Downloader.Download download = new Downloader.Download(mDownloadId, url, null);
        File tempFile = new File(mActivity.getCacheDir(), "sketch-download-" + mDownloadId);
        download.file = tempFile;
        Downloader instance = Downloader.getInstance(mActivity);
        instance.addListener(mDownloadListener);
        instance.enqueue(download);
        // The progress bar may not exist yet, and the download is queued either way.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
        }
    }

    /**
     * Download the sketch of a collaboration shared from the Messenger app, once the storage
     * permission is granted.
     */
    private void downloadForMessenger() {
        final Uri uri = FacebookUtils.getMessengerCollaborationUri(mActivity.getIntent());
        Bundle arguments = new Bundle();
        arguments.putParcelable("extra_share_uri", uri);
        ActivityWrapper activity = ActivityWrapper.of(this);
        // The download task starts here only when the check returns true. The URI and request code
        // 7 are passed along in the arguments.
        if (PermissionActivity.checkStoragePermission(activity, arguments, 7)) {
            downloadForMessengerTask(uri);
        }
    }

    private void downloadForMessengerTask(final Uri uri) {
        new AsyncTask<Void, Void, SketchMetadata>() {
            @Override
            protected SketchMetadata doInBackground(Void... params) {
                // This runs off the main thread. A null pair from the server yields null metadata,
                // which onPostExecute reports as a failed download.
                Pair result = CollabUtils.newServerConnection(mContext).loadPublicInvite(uri.toString());
                return (result != null) ? (SketchMetadata) result.first : null;
            }

            @Override
            protected void onPostExecute(SketchMetadata sketchMetadata) {
                // Nothing is shown or started once the activity is finishing.
                if (mActivity.isFinishing()) {
                    return;
                }

                // Without metadata or a URI there is nothing to download, so the editor closes.
                if (sketchMetadata == null || sketchMetadata.getUri() == null) {
                    Toast.makeText(mActivity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    mActivity.finish();
                    return;
                }

                // Fix metadata on returning invite to download.
                Intent intent = mActivity.getIntent();
                // unpackDownload reads these two extras back from the activity intent to fill in
                // the imported sketch's metadata. They must be set before download starts.
                intent.putExtra("collab_id", sketchMetadata.getCollabId());
                intent.putExtra("parent_id", sketchMetadata.getUuid());

                download(sketchMetadata.getUri().toString());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void unpackDownload(final File file) {
        new AsyncTask<Void, Void, SketchXmlUtils.SketchLoadResult>() {
            @Override
            protected SketchXmlUtils.SketchLoadResult doInBackground(Void... params) {
                SketchXmlUtils.SketchLoadResult result = null;
                // The import gets fresh metadata: the collaboration ids come from the intent, the
                // modified time equals the creation time, and the original id is -1.
                final SketchMetadata metadata = new SketchMetadata();
                Intent intent = mActivity.getIntent();
                metadata.setCollabId(intent.getStringExtra("collab_id"));
                metadata.setParentUuid(intent.getStringExtra("parent_id"));
                metadata.setLegacy(intent.getBooleanExtra("isLegacyCollaboration", false));
                metadata.setCreatedDate(System.currentTimeMillis());
                metadata.setModifiedDate(metadata.getCreatedDate());
                metadata.setOriginalId(-1);
                try {
                    LocalStorage storage = LocalStorage.getInstance(mActivity);
                    // importData returns -1 on failure. The result then stays null and
                    // onPostExecute treats it as a failed download.
                    long sketchId = storage.importData(file, metadata);
                    if (sketchId != -1) {
                        if (storage.isSketchSizeBelowLimits(sketchId)) {
                            result = storage.load(sketchId);
                        } else {
                            // A sketch over the size limits is removed from storage again. A
                            // result with no sketch and code 3 is still returned, so
                            // onLoadComplete receives it rather than the generic failure path.
                            storage.delete(sketchId);
                            // Creating a fake result
                            result = new SketchXmlUtils.SketchLoadResult();
                            result.sketch = null;
                            result.resultCode = 3;
                        }
                    }
                } catch (ContainerError containerError) {
                    Log.e("Sketch", "Failed to unzip downloaded sketch.", containerError);
                } finally {
                    // The temporary download file is deleted in every case: success, size
                    // rejection, or ContainerError.
                    FileUtils.deleteQuietly(file);
                }
                return result;
            }

            @Override
            protected void onPostExecute(SketchXmlUtils.SketchLoadResult result) {
                // The progress bar is hidden before either outcome. A failed unpack still shows a
                // toast and finishes the activity.
                if (!mActivity.isFinishing() && mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (result != null) {
                    if (result.sketch != null) {
                        // mUri is updated even when the activity is finishing. onLoadComplete runs
                        // only when it is not.
                        mUri = result.sketch.getMetadata().getUri();
                    }
                    if (!mActivity.isFinishing()) {
                        onLoadComplete(result);
                    }
                } else {
                    Log.e("Sketch", "Failed to unpack downloaded sketch: " + file);

                    Toast.makeText(mActivity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    mActivity.finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Create and return a new instance.
     */
    public static SketchEditorFragment newInstance() {
        SketchEditorFragment fragment = new SketchEditorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Intent intent = getActivity().getIntent();
        mDownloadId = intent.getStringExtra("parent_id");
        mIsLegacyCollaboration = intent.getBooleanExtra("isLegacyCollaboration", false);
        // Report whether the sketch belongs to a collaboration.
        boolean isCollab = (StringUtils.isNotEmpty(intent.getStringExtra("collab_id")) || mIsLegacyCollaboration);
        CrashUtils.setReportKey("collab", isCollab);
        mMode = getLaunchMode(intent, mContext.getContentResolver());

        String modeValue = mMode.toString();
        Analytics.sendEvent("editor_launch_mode", modeValue);
        CrashUtils.setReportKey("editor_mode", modeValue);

        mRecentColors = RecentColors.getInstance(mContext.getResources());
        // Recent colours are cleared whenever the fragment is created.
        mRecentColors.clear();
        mTextureManager = new TextureManager(mContext.getResources());
        mBrushManager = new BrushManager(mContext.getApplicationContext());

        // On recreation the picture URI, path and analytics come from the saved state. Otherwise a
        // new analytics session starts and the start time is taken.
        if (savedInstanceState != null) {
            mPicUri = (Uri) savedInstanceState.getParcelable("picUri");
            mPicPath = savedInstanceState.getString("sketch:pic_path");
            mEditorAnalytics.restoreState(savedInstanceState);
        } else {
            // Start brand new analytics.
            mEditorAnalytics.start(mMode.toString(), intent.getBooleanExtra("landscape", false)
                    ? "landscape"
                    : "portrait");

            // Save time of startup of editor.
            mStartTime = DateUtils.getCurrentUTCTimeString();
        }

        // Set up undo.
        mUndoManager.setMemoryLimit(UNDO_BUFFER_SIZE);
        mUndoManager.addListener(new UndoManager.UndoListener() {
            @Override
            public void onUndoStateUpdated() {
                mActivity.invalidateOptionsMenu();
                // If there are no more undo actions, reset the dirty flag.
                if (mUndoManager.getCurrentActionIndex() == 0 && mSketch != null && !mForceDirty) {
                    mSketch.resetDirty();
                }

                mUndoTool.setEnabled(mUndoManager.canUndo());
                mRedoTool.setEnabled(mUndoManager.canRedo());
                mSelectTool.setEnabled(mSketchView.hasSelectableLayer());
                updateBackgroundSelection();

                mLayerToolView.update();

                updateDebugInfo();
            }
        });
        // Actions pruned from the undo buffer are still counted in the editor analytics.
        mUndoManager.addPrunedListener(new UndoManager.PrunedListener() {
            @Override
            public void onRemovedAction(Action action) {
                //Analytics for undo/redo
                mEditorAnalytics.addActionCounts(action.getActionInfo());
            }
        });


        // The "temp_sketch_uri" key marks a recreated fragment. Full-screen state is restored, and
        // the saved URI is preferred over the intent data, only in that case.
        if (savedInstanceState != null && savedInstanceState.containsKey("temp_sketch_uri")) {
            mIsFullScreen = savedInstanceState.getBoolean("fullscreen");

            // Load the sketch that was being edited before the fragment was recreated.
            mUri = (Uri) savedInstanceState.getParcelable("temp_sketch_uri");
            mRecreated = true;
        } else {
            mUri = intent.getData();
        }

        // The storage service is started only once the legal terms are accepted.
        if (SyncSettingsHelper.hasAcceptedTerms()) {
            // The storage service starts either now or once the terms are accepted. Declining
            // closes the activity.
            startStorageService();
        } else {
            LegalTermsDialog dialog = LegalTermsDialog.newInstance(false);
            dialog.setListener(new LegalTermsDialog.LegalTermsListener() {
                @Override
                public void onTermsAccepted() {
                    startStorageService();
                }

                @Override
                public void onTermsDeclined() {
                    mActivity.finish();
                }

            });
            dialog.show(getFragmentManager(), LegalTermsDialog.TAG);
        }

        // The instance is kept across activity recreation, so its fields and the undo history
        // survive a configuration change.
        setRetainInstance(true);

        Settings settings = Settings.getInstance();
        // Retrieve the last brush used from the settings and apply them in the Sketch editor
        String brushId = settings.getString("default_brush", null);
        int width = settings.getInteger("default_brush_width", 0);
        boolean enableRainbowMode = settings.getBool("default_brush_rainbow_enabled", false);
        // A stored brush is applied only when it has an id and a positive width. Rainbow mode is
        // applied only together with it. The colour is applied in every case, with a built-in
        // default.
        if (brushId != null && width > 0) {
            mBrushManager.setBrush(brushId, width);
            if (enableRainbowMode) {
                mBrushManager.enableRainbowMode(true);
            }
        }
        mBrushManager.setColor(settings.getInteger("default_brush_color", -13382401));

        // Long-running tasks show the progress dialog after a 750 delay, and it is cancelled once
        // all tasks are complete.
        mTaskTracker.setTaskStateCallback(new LongRunningTaskTracker.TaskStateCallback() {
            @Override
            public void onTaskStarted() {
                showDelayedProgressDialog(750L);
            }

            @Override
            public void onTasksComplete() {
                cancelProgressDialog();
            }
        });
    }

    private void startStorageService() {
        Context appContext = mContext.getApplicationContext();
        Intent startIntent = new Intent(mContext, StorageService.class);
        appContext.startService(startIntent);
        // Both calls use the application context, so the service stays started and bound
        // independently of this activity instance.
        appContext.bindService(startIntent, mStorageServiceConnection, Context.BIND_AUTO_CREATE);
    }

}
