package com.bralelio.appimage;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.EditorAnalytics;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.Publisher;
import com.bralelio.appimage.content.StoreFragment;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.BrushStroke;
import com.bralelio.appimage.feed.FeedPublisher;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.model.RecentColors;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.SketchSettings;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.StickerTool;
import com.bralelio.appimage.ui.SketchQuitDialog;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.ImageUtils;
import java.util.Collections;

public class SketchEditorFragment extends Fragment
        implements StorageService.StorageLoadCallback,
        SketchClearDialogFragment.SketchClearCallback,
        SketchSaveDialogFragment.SketchSaveCallback,
        StoreFragment.StoreFragmentListener
{
    private enum ImageAction {
        SHARE,
        USE_AS,
        SAVE_AS_IMAGE
    }

    enum ShareMode {
        NONE,
        FEED,
        OTHER
    }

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

    private ViewGroup mFragmentView;
    private Context mContext;
    private Activity mActivity;

    private StickerTool mStickerTool;

    private ProgressDialog mProgressDialog = null;

    private Uri mPicUri = Uri.EMPTY, mImageShareUri = Uri.EMPTY;
    private BrushManager mBrushManager;
    private RecentColors mRecentColors;

    private final EditorAnalytics mEditorAnalytics = EditorAnalytics.newInstance();
    private boolean mIsLegacyCollaboration;

    private boolean mBoundToService = false;
    private StorageService mStorageService;

    private Sketch mSketch;
    private String mPicPath;
    private Mode mMode;
    private Runnable mPendingTask;

    private void finishPublish(long publishId) {
        mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.COLLABORATE);
        if (mIsLegacyCollaboration) {
            CollabUtils.publish(mActivity, publishId);
            mActivity.finish();
        }
    }

    /**
     * Runs publisher with the sketch's metadata once the user is logged in. A clean sketch with a
     * valid id is published as it is; anything else is saved first. Nothing runs if there is no
     * sketch or no publisher.
     */
    private void prepareToUpload(final CollectionUtils.Consumer<SketchMetadata> publisher) {
        if (mSketch == null || publisher == null) {
            return;
        }

        final SketchMetadata meta = mSketch.getMetadata();
        if (!mSketch.isDirty() && meta != null && meta.hasValidId()) {
            // The progress dialog appears only after a successful login. A failed login leaves
            // nothing to cancel.
            Auth.withLogin(ActivityWrapper.of(mActivity), new Auth.LoginListener()
            {
                @Override
                public void onLogin(com.bralelio.appimage.login.Result result)
                {
                    if (result == com.bralelio.appimage.login.Result.SUCCESS) {
                        showProgressDialog();
                        publisher.apply(meta);
                    }
                }
            }, "sketch_editor_upload");
            return;
        }

        // the sketch has to be saved before it can be uploaded
        final Sketch sketch = mSketch;
        // mSketch is null while this save runs, so save, close and discardTemp return early in the
        // meantime. onSaveComplete restores it and marks it clean before publishing.
        save(new StorageService.StorageSaveCallback()
        {
            private SketchMetadata mMeta;

            @Override
            public void onSaveStarted()
            {
                mSketch = null;
            }

            @Override
            public void onSaveIdCreated(int id)
            {
                if (mActivity.isFinishing()) {
                    return;
                }
                showProgressDialog();
            }

            @Override
            public void onMetaCreated(SketchMetadata meta)
            {
                // Kept so the login callback in onSaveComplete can hand this metadata to
                // publisher.
                mMeta = meta;
            }

            @Override
            public void onSaveComplete(Uri imageUri)
            {
                if (mActivity.isFinishing()) {
                    return;
                }
                mSketch = sketch;
                mSketch.resetDirty();
                // The progress dialog is already showing from onSaveIdCreated, so a failed login
                // has to cancel it here.
                Auth.withLogin(ActivityWrapper.of(mActivity), new Auth.LoginListener()
                {
                    @Override
                    public void onLogin(com.bralelio.appimage.login.Result result)
                    {
                        if (result == com.bralelio.appimage.login.Result.SUCCESS) {
                            publisher.apply(mMeta);
                        } else {
                            cancelProgressDialog();
                        }
                    }
                }, "sketch_editor_upload");
            }
        });
    }

    private void publishSketchForMessenger(SketchMetadata meta)
    {
        final Publisher publisher = Publisher.getInstance(mActivity);
        final Publisher.Publish pending = new Publisher.Publish(meta);
        // Publisher is shared by every caller, so this listener also hears about other transfers.
        // It ignores them by id and removes itself once its own transfer finishes.
        publisher.enqueue(pending);
        publisher.addListener(new Publisher.PublishListener()
        {
            @Override
            public void onTransferUpdated(Publisher.Publish publish)
            {
            }

            @Override
            public void onTransferFinished(final Publisher.Publish publish)
            {
                if (!publish.id.equals(pending.id)) {
                    return;
                }

                cancelProgressDialog();
                publisher.removeListener(this);
                if (!publish.isCompleted()) {
                    handlePublishFailure();
                    return;
                }

                // The bitmap is rendered on the calling thread. Only the file write runs in the
                // background.
                final Bitmap bitmap = mSketch.renderToBitmap();
                final Uri collaborationUri = publish.collab.shareUri;

                new AsyncTask<Void, Void, Uri>()
                {
                    @Override
                    protected Uri doInBackground(Void... params)
                    {
                        // The current time is passed in to give each exported image a distinct
                        // timestamp.
                        return SketchFileUtils.savePublicImage(bitmap, System.currentTimeMillis());
                    }

                    @Override
                    protected void onPostExecute(Uri uri)
                    {
                        // The activity may have finished while the file was written, so nothing is
                        // shared then.
                        if (mActivity.isFinishing()) {
                            return;
                        }
                        if (uri == null) {
                            handlePublishFailure();
                            return;
                        }
                        boolean collaboration = mMode == Mode.FB_MESSENGER_COLLAB;
                        FacebookUtils.shareCollaborationToMessenger(mActivity,
                                collaboration, uri, collaborationUri, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mActivity.finish();
                                    }
                                });
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void handlePublishFailure()
    {
        Toast.makeText(mActivity, R.string.sketch_failed, Toast.LENGTH_SHORT).show();
        mActivity.finish();
    }

    private void initiateSaveImage(ImageAction action, ShareMode shareMode)
    {
        // Sharing to the feed goes through the sketch provider and never asks for storage
        // permission. The other actions go through request code 6, and extras carries the action
        // so onActivityResult can resume it.
        if (shareMode == ShareMode.FEED) {
            shareToFeed();
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("extra_image_action", action);
            boolean hasPermission = PermissionActivity.checkStoragePermission(
                    ActivityWrapper.of(this), extras, 6);
            if (hasPermission) {
                saveImage(action);
            }
        }
    }

    private void shareToFeed()
    {
        if (mStorageService == null) {
            return;
        }

        // A dirty sketch is saved as a temp copy first. Touches are blocked at once, but the
        // dialog only appears if the save takes longer than 750 ms.
        if (mSketch.isDirty()) {
            showDelayedProgressDialog(750L);
            mStorageService.saveTemp(mSketch, null, new StorageService.StorageSaveCallback()
            {
                @Override
                public void onMetaCreated(SketchMetadata meta)
                {
                    cancelProgressDialog();
                    shareToFeed(meta);
                }
            });
        } else {
            shareToFeed(mSketch.getMetadata());
        }
    }

    private void shareToFeed(SketchMetadata meta)
    {
        // This can run from an async save callback, after the activity has already gone.
        if (mActivity == null
                || mActivity.isFinishing()
                || mActivity.isDestroyed()) {
            return;
        }

        Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, meta.getId());
        Intent intent = new Intent(Intent.ACTION_SEND, uri, mActivity, PublishActivity.class);
        intent.setData(ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, meta.getId()));
        intent.putExtra("skip_publish", true);
        // A sketch with a parent is always opened in collaboration mode. The result comes back as
        // request code 10.
        intent.putExtra("force_collab", meta.getParentUuid() != null);
        startActivityForResult(intent, 10);
    }

    /**
     * FLAG_ACTIVITY_NEW_DOCUMENT below needs API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void saveImage(final ImageAction mode)
    {
        if (!mBoundToService) {
            return;
        }
        if (mSketch == null) {
            Toast.makeText(mContext,
                    R.string.sketch_failed,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        final long sketchId = mSketch.getMetadata().getId();
        // The share dialog opens before the screenshot exists. onSaveComplete hands it the image
        // uri later, if the dialog is still attached.
        if (mode == ImageAction.SHARE) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra("sketch_id", sketchId);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            SketchMetadata meta = mSketch.getMetadata();
            boolean legacy = meta.isLegacy();
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                ShareDialogFragment sd =
                        ShareDialogFragment.newInstance(share, sketchId, false, legacy);
                sd.setListener(mShareDialogListener);
                fm.beginTransaction().add(sd, ShareDialogFragment.TAG).commitAllowingStateLoss();
            }
        }

        // SHARE shows no progress dialog because the share dialog is already visible.
        if (mode == ImageAction.USE_AS || mode == ImageAction.SAVE_AS_IMAGE) {
            showProgressDialog();
        }

        mStorageService.saveScreenshot(mSketch, new StorageService.StorageSaveCallback()
        {
            @Override
            public void onSaveComplete(Uri imageUri)
            {
                if (mode == ImageAction.USE_AS) {
                    cancelProgressDialog();
                    useAs(imageUri);
                } else if (mode == ImageAction.SHARE) {
                    mImageShareUri = imageUri;
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        ShareDialogFragment sd = (ShareDialogFragment) fm.findFragmentByTag(
                                ShareDialogFragment.TAG);
                        if (sd != null) {
                            sd.setShareUri(sketchId, mImageShareUri);
                        }
                    }
                } else if (mode == ImageAction.SAVE_AS_IMAGE) {
                    cancelProgressDialog();
                    Toast.makeText(
                            mContext,
                            R.string.sketch_toast_image_exported,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, mode != ImageAction.USE_AS);
    }

    private void useAs(Uri imageUri)
    {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(imageUri, "image/*");
        // Lets the app chosen in the chooser read the image. The persistable grant exists only
        // from KitKat on.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        mContext.startActivity(Intent.createChooser(intent,
                mContext.getString(R.string.sketch_action_bar_titletip_use_as)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Login results are consumed here first and never reach the switches below.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, intent)) {
            return;
        }

        // These request codes are handled even on RESULT_CANCELED, because a refusal has to finish
        // the activity or clean up.
        switch (requestCode) {
            case 5: // create new sketch
                if (resultCode == Activity.RESULT_OK) {
                    createNewSketch();
                } else {
                    mActivity.finish();
                }
                break;
            case 6: // storage permission for saving an image
                if (resultCode == Activity.RESULT_OK && intent != null &&
                        intent.hasExtra("extra-bundle")) {
                    Bundle bundle = intent.getBundleExtra("extra-bundle");
                    ImageAction mode = (ImageAction)
                            bundle.getSerializable("extra_image_action");
                    saveImage(mode);
                }
                break;
            case 7: // storage permission for the messenger download
                if (resultCode == Activity.RESULT_OK && intent != null
                        && intent.hasExtra("extra-bundle")) {
                    Bundle bundle = intent.getBundleExtra("extra-bundle");
                    final Uri downloadUri = bundle.getParcelable("extra_share_uri");
                    // Resumes the download with the uri saved before the permission request.
                    downloadForMessengerTask(downloadUri);
                } else {
                    // Without permission the messenger flow cannot go on, so the editor closes.
                    mActivity.finish();
                }
                break;
            case 8: // storage permission on close
                if (resultCode == Activity.RESULT_OK) {
                    saveScreenshot();
                }
                // The temp copy is deleted whether or not the screenshot was allowed.
                discardTemp();
                break;
            case 9: // permission for taking a picture
                if (intent != null && intent.hasExtra("extra-bundle")
                        && resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getBundleExtra("extra-bundle");
                    int requestCodeSrc = bundle.getInt("extra_request_code");
                    ComponentName name = intent.getBundleExtra(
                            "extra-bundle").getParcelable(
                            "extra_component_name");
                    // Resumes the capture with the request code (2 or 4) that was saved before the
                    // permission request.
                    takePictureImpl(name, requestCodeSrc);
                }
                break;

            default:
        }

        // Everything below needs a result that was not cancelled.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 10: { // publish sketch
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    handlePublishDialogResult(intent);
                }
                break;
            }
            case 1: { // pick image
                if (intent != null) {
                    Uri dataUri = intent.getData();
                    if (dataUri != null && dataUri.getPath() != null) {
                        insertImage(dataUri);
                    }
                }
                break;
            }
            case 2: { // take photo for content
                if (resultCode == Activity.RESULT_OK) {
                    handleTakePictureResult(2, intent);
                }
                break;
            }
            case 3: { // pick background image
                if (intent != null) {
                    Uri dataUri = intent.getData();
                    if (dataUri != null && dataUri.getPath() != null) {
                        setImageBackground(dataUri);
                        Analytics.sendEvent("bg_image", "album");
                    }
                }
                break;
            }
            case 4: { // take photo for background
                if (resultCode == Activity.RESULT_OK) {
                    handleTakePictureResult(4, intent);
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void handleTakePictureResult(int requestCode, Intent intent)
    {
        Uri dataUri = null;
        // Order of preference: the saved path on API 24 and up, then the uri returned in the
        // intent, then mPicUri if that file exists.
        if (DeviceUtils.hasAPILevel(Build.VERSION_CODES.N) && mPicPath != null) {
            dataUri = Uri.parse(mPicPath);
        } else if (intent != null && intent.getData() != null) {
            dataUri = intent.getData();
        } else if (FileUtils.fileExist(mPicUri)) {
            dataUri = mPicUri;
        }
        if (dataUri != null && dataUri.getPath() != null) {
            ImageUtils.addToMediaStore(mContext, dataUri.getPath());
            if (requestCode == 2) {
                insertImage(dataUri);
            } else {
                setImageBackground(dataUri);
                Analytics.sendEvent("bg_image", "camera");
            }
        }
        // Cleared so a later camera result cannot reuse this capture target.
        mPicUri = null;
        mPicPath = null;
    }

    private void handlePublishDialogResult(Intent data)
    {
        // With no sketch loaded yet, this result is stored in mPendingTask and retried once one is
        // available.
        if (mSketch == null) {
            // defer until a sketch is available
            mPendingTask = () -> handlePublishDialogResult(data);
            return;
        }
        mEditorAnalytics.setExitSavedAction(
                EditorAnalytics.ExitAction.PUBLISH);
        mEditorAnalytics.addShareTarget("sketch_feed");
        save(new StorageService.StorageSaveCallback()
        {
            @Override
            public void onMetaCreated(SketchMetadata meta)
            {
                String title = data.getStringExtra("result_title");
                boolean exportable = data.getBooleanExtra("result_allow_export", false);
                // A sketch with a parent is always published as a collaboration, whatever the
                // dialog returned.
                boolean collaboration = meta.hasParent()
                        || data.getBooleanExtra("result_collab", false);
                FeedPublisher.getInstance(mContext).enqueue(
                        mSketch.getMetadata(), title, collaboration, exportable);
                mActivity.sendBroadcast(new Intent("com.bralelio.appimage.action.SHOW_FEED"));
                mActivity.finish();
            }
        });
    }

    private final Runnable mShowProgressDialog = () -> {
        // Reuses the dialog if one already exists. It is indeterminate and cannot be cancelled by
        // the user.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(
                    getActivity(),
                    null,
                    getString(R.string.sketch_dlg_content_progress_txt),
                    true,
                    false);
        } else {
            mProgressDialog.show();
        }
    };

    private void showProgressDialog()
    {
        mShowProgressDialog.run();
    }

    private void showDelayedProgressDialog(long delayMillis)
    {
        // block touches until the dialog shows up or is cancelled
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mFragmentView.postDelayed(mShowProgressDialog, delayMillis);
    }

    private void cancelProgressDialog()
    {
        Window w = mActivity.getWindow();
        if (w != null) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        // Drops a delayed show that is still pending, so the dialog cannot appear after being
        // cancelled.
        mFragmentView.removeCallbacks(mShowProgressDialog);
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            // Nulled so the next show builds a new dialog.
            mProgressDialog = null;
        }
    }

    public void close()
    {
        // Only a temp or dirty sketch needs saving on close. Anything else is simply discarded.
        if (mSketch != null && mBoundToService && (mSketch.getMetadata().isTemp() || mSketch.isDirty())) {
            if (mMode == Mode.FB_MESSENGER_COLLAB) {
                prepareToUpload(new CollectionUtils.Consumer<SketchMetadata>()
                {
                    @Override
                    public void apply(SketchMetadata meta)
                    {
                        publishSketchForMessenger(meta);
                    }
                });
                // This runs right away; the upload itself finishes later in
                // publishSketchForMessenger.
                discardTemp();
                mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.SAVE);
            } else if (mMode == Mode.CREATE_IMAGE || mMode == Mode.FB_MESSENGER_NEW) {
                // Without permission this waits for request code 8, which saves the screenshot if
                // it is granted.
                if (PermissionActivity.checkStoragePermission(ActivityWrapper.of(this), null,
                        8)) {
                    saveScreenshot();
                    discardTemp();
                    mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.SAVE);
                }
            } else {
                SketchSaveDialogFragment dialog = SketchSaveDialogFragment.newInstance(this);
                getFragmentManager().beginTransaction()
                        .add(dialog, "save_dlg_id")
                        .commitAllowingStateLoss();
            }
        } else {
            discard();
        }
    }

    public void onBack()
    {
        StoreFragment store = (StoreFragment) getFragmentManager().findFragmentByTag("sketch:store:tag");
        // While the sticker store is visible, back closes the tool details instead of leaving the
        // editor.
        if (mStickerTool != null && store != null && store.isVisible()) {
            mStickerTool.toggleToolDetails();
        } else if (mMode == Mode.FB_MESSENGER_COLLAB
                || mMode == Mode.FB_MESSENGER_NEW
                || mMode == Mode.CREATE_IMAGE) {
            // In these modes a clean sketch is left without asking.
            if (mSketch != null && mSketch.isDirty()) {
                SketchQuitDialog dialog = SketchQuitDialog.newInstance();
                getFragmentManager().beginTransaction()
                        .add(dialog, SketchQuitDialog.TAG)
                        .commitAllowingStateLoss();
                dialog.setListener(mSketchQuitDialogListener);
            } else {
                discard();
            }
        } else {
            close();
        }
    }

    private void saveScreenshot()
    {
        mStorageService.saveScreenshot(mSketch, new StorageService.StorageSaveCallback()
        {
            @Override
            public void onSaveStarted()
            {
                showProgressDialog();
            }

            @Override
            public void onSaveComplete(Uri imageUri)
            {
                cancelProgressDialog();
                if (mMode == Mode.FB_MESSENGER_NEW) {
                    FacebookUtils.shareImageToMessenger(mActivity, true, imageUri);
                } else {
                    Intent data = new Intent();
                    data.setData(imageUri);
                    mActivity.setResult(Activity.RESULT_OK, data);
                }

                // This is a no-op unless the sketch is dirty or temp.
                save();
                mActivity.finish();
            }
        }, true);
    }

    private void save()
    {
        save(null);
    }

    private void save(StorageService.StorageSaveCallback callback)
    {
        save(callback, false);
    }

    private void save(StorageService.StorageSaveCallback callback, boolean force)
    {
        // Returns unless the sketch is dirty, temp or force is set, and the service is bound.
        if (mSketch == null
                || !(mSketch.isDirty() || mSketch.getMetadata().isTemp() || force)
                || !mBoundToService) {
            return;
        }

        SketchMetadata meta = mSketch.getMetadata();
        // A sketch is counted as new when it has no valid id or its original id is -1.
        if (!meta.hasValidId() || meta.getOriginalId() == -1) {
            logNewSketchUsageInfo();
        }

        mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.SAVE);

        // save brush state
        BrushStroke.Config brushConfig = mBrushManager.getSelectedBrush();
        SketchSettings settings = new SketchSettings();
        // Only the selected brush, with the current colour, is stored alongside the sketch.
        settings.brushes = Collections.singletonList(
                new SketchSettings.BrushSettings(
                        brushConfig.name,
                        brushConfig.width,
                        mBrushManager.getColor()));
        // save recent colors
        settings.colors = mRecentColors.getRecentColors().toList();
        mStorageService.save(mSketch, settings, callback);
    }

    public void discard()
    {
        discardTemp();
        mEditorAnalytics.setExitSavedAction(EditorAnalytics.ExitAction.DISCARD);

        mActivity.setResult(Activity.RESULT_CANCELED);
        mActivity.finish();
    }

    public void discardTemp()
    {
        // Only temp copies are deleted. A saved sketch is kept on discard.
        if (mBoundToService && mSketch != null && mSketch.getMetadata().isTemp()) {
            mStorageService.delete(mSketch.getMetadata().getId());
        }
    }

    @Override
    public void onSketchSave()
    {
        save();

        mActivity.setResult(Activity.RESULT_OK);
        // Callers can set this extra to suppress the my-sketches broadcast.
        if (!mActivity.getIntent().getBooleanExtra("inhibit_save_broadcast", false)) {
            mActivity.sendBroadcast(new Intent("com.bralelio.appimage.action.SHOW_MY_SKETCHES"));
        }
        mActivity.finish();
    }

    @Override
    public void onSketchDiscard()
    {
        discard();
    }
}
