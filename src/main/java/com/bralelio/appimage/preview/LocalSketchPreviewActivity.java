/*
 * Shows the device's locally stored sketches in a circular, swipeable preview and runs per-sketch
 * actions on the sketch currently in view. A loader supplies the sketch list; each reload rebuilds
 * mPreviewItems and reloads images only when the current item or its two wrap-around neighbours
 * changed. Images arrive in two steps: a thumbnail first, then the full preview file read on a
 * background thread. Menu actions (export, use as, share, duplicate, delete, publish,
 * collaboration) read the current item through findItemPos and getSketchId. Dialog fragments get
 * their listeners both when created and again in onStart, and results come back through
 * onActivityResult request codes.
 */
package com.bralelio.appimage.preview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bralelio.appimage.DeleteSketchDialog;
import com.bralelio.appimage.PublishActivity;
import com.bralelio.appimage.R;
import com.bralelio.appimage.ShareDialogFragment;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabActivity;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.PublishInfoDialog;
import com.bralelio.appimage.dashboard.LocalSketchLoader;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalSketchPreviewActivity extends PreviewActivity<PreviewSketchItem> {

    public final static String EXTRA_COLLAB_ID = "collab_id";
    public final static String EXTRA_LAUNCHED_FROM_COLLAB_ACTIVITY = "extra_from_collab_act";

    private final static String KEY_LAUNCHED_FROM_COLLAB_ACTIVITY = "key_collab_act";

    private final static String EXTRA_IMAGE_ACTION = "extra_image_action";
    private final static String EXTRA_SKETCH_ID = "sketch_id";

    /**
     * Static, so every instance of this activity shares one pool; it has at least four threads,
     * e.g. 2 cores gives 4 and 8 cores gives 8.
     */
    private static final ExecutorService LOAD_EXECUTOR = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()));

    private static final String IMAGE_MIME_TYPE = "image/*";

    /**
     * Id under which the sketch loader is registered with the LoaderManager in onCreate.
     */
    private static final int LOADER_ID = 33;

    /**
     * Request codes told apart in onActivityResult: the first resumes an image action after the
     * storage permission check, the second follows a finished publish.
     */
    private static final int CHECK_PERMISSION_REQUEST_CODE = 1005;
    private static final int PUBLISH_REQUEST_CODE = 1006;

    private View mTopBackground;

    private ImageLoader mImageLoader;

    /**
     * Read from the launch intent; when non-empty the loader is built with it, otherwise the
     * loader is built with no collab id.
     */
    private String mCollabId;
    /**
     * Restored from saved state on recreation; decides whether showing a collaboration opens a new
     * screen or just finishes, and whether the show-collaboration menu item appears.
     */
    private boolean mLaunchedFromCollabActivity = false;

    /**
     * Supplies the sketch list; onLoadFinished runs on every reload, so it compares the new list
     * with the old one before redrawing.
     */
    private final LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>>() {
                @Override
                public Loader<List<LocalSketchLoader.SketchItem>> onCreateLoader(int id, Bundle args) {
                    // An empty or null collab id selects the constructor without an id.
                    if (StringUtils.isNotEmpty(mCollabId)) {
                        return new LocalSketchLoader(LocalSketchPreviewActivity.this, mCollabId);
                    } else {
                        return new LocalSketchLoader(LocalSketchPreviewActivity.this);
                    }
                }

                @Override
                public void onLoadFinished(Loader<List<LocalSketchLoader.SketchItem>> loader, List<LocalSketchLoader.SketchItem> items) {
                    // save current items
                    int oldCurrent = findItemPos();
                    // Remembers the current item and its neighbours before the list is rebuilt.
                    // Neighbours wrap around, matching the circular switcher: with 3 items and
                    // current index 2, previous is 1 and next is 0; with current 0, previous is 2.
                    PreviewBaseItem previousItem = null;
                    PreviewBaseItem currentItem = null;
                    PreviewBaseItem nextItem = null;
                    if (oldCurrent >= 0) {
                        // With a single item, last is 0, so previous and next both resolve to the
                        // current item itself.
                        int last = mPreviewItems.size() - 1;
                        currentItem = mPreviewItems.get(oldCurrent);
                        previousItem = mPreviewItems.get(oldCurrent > 0 ? oldCurrent - 1 : last);
                        nextItem = mPreviewItems.get(oldCurrent < last ? oldCurrent + 1 : 0);
                    }
                    // clear items
                    mPreviewItems.clear();
                    // re-init
                    for (LocalSketchLoader.SketchItem item : items) {
                        // The whole list is rebuilt from the loader output, so any state kept on
                        // the old item objects is lost here.
                        mPreviewItems.add(new PreviewSketchItem(item));
                    }

                    // check items again
                    oldCurrent = findItemPos();
                    // A negative position means the current sketch is no longer in the new list,
                    // for example after it was deleted, so the preview closes with
                    // RESULT_CANCELED.
                    if (oldCurrent < 0) {
                        finishPreview(RESULT_CANCELED);
                    } else {
                        int last = mPreviewItems.size() - 1;
                        PreviewBaseItem newCurrent = mPreviewItems.get(oldCurrent);
                        PreviewBaseItem newPrevious = mPreviewItems.get(oldCurrent > 0 ? oldCurrent - 1 : last);
                        PreviewBaseItem newNext = mPreviewItems.get(oldCurrent < last ? oldCurrent + 1 : 0);
                        // Images are reloaded only when the current item or either neighbour
                        // differs, so a reload that leaves these three unchanged does not flicker
                        // the visible bitmaps.
                        if (!isSameSketchItem(newCurrent, currentItem) ||
                                !isSameSketchItem(newPrevious, previousItem) ||
                                !isSameSketchItem(newNext, nextItem)) {
                            forgetFrontBitmap();
                            loadPreviewsImages();
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<LocalSketchLoader.SketchItem>> loader) {
                    // Drops items when the loader is reset so no stale sketch ids remain.
                    mPreviewItems.clear();
                }
            };

    /**
     * Returning true means the share was handled here; it does so only for one package and only
     * for a single-item ACTION_SEND. Multi-item sends to that package and every other package
     * return false.
     */
    private final ChooserIntentDialog.OnSelectedListener mOnSelectedListener = (name, intent) -> {
        Analytics.sendEvent("dashboard_viewmode_share_component", name.flattenToShortString());
        if ("com.facebook.orca".equals(name.getPackageName())) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                return false;
            }
            Analytics.sendEvent("messenger_share", "sketch");
            FacebookUtils.handleShareToMessenger(LocalSketchPreviewActivity.this, intent);
            return true;
        }
        return false;
    };

    /**
     * The id is read once, before any animation starts, so the deletion uses the sketch that was
     * current when delete was confirmed even if the position changes during the animation.
     */
    private final Runnable mDeleteSketchRunnable = () -> {
        final long id = getSketchId();
        // With one item or none left there is nothing to animate to, so the sketch is deleted and
        // the preview closes with RESULT_OK.
        if (mPreviewItems.size() <= 1) {
            // Last item: delete immediately and close the preview
            doDelete(id);
            finishPreview(RESULT_OK);
        } else {
            // Animate deletion
            animateDeleteFromPreviews(() -> doDelete(id));
        }
        // Recorded on both branches, after the deletion has been started or scheduled.
        mExploreAnalytics.deleteClickAction();
    };

    /**
     * Routes the app picked in the share dialog: one specific package goes to a dedicated helper,
     * this app's own package means publish, and any other component is started directly.
     */
    private final ShareDialogFragment.ShareDialogListener mShareDialogListener = new ShareDialogFragment.ShareDialogListener() {
        @Override
        public void onAppSelected(Intent intent) {
            final ComponentName componentName = intent.getComponent();
            Analytics.sendEvent("dashboard_viewmode_share_component", componentName.flattenToShortString());
            if ("com.facebook.orca".equals(componentName.getPackageName())) {
                Analytics.sendEvent("messenger_share", "sketch");
                FacebookUtils.handleShareToMessenger(LocalSketchPreviewActivity.this, intent);
            } else if (getPackageName().equals(componentName.getPackageName())) {
                cleanUpTemp();
                publish();
            } else {
                startActivity(intent);
            }
        }

        @Override
        public void onCancel() {
            cleanUpTemp();
        }

        // Looks the dialog up by tag instead of holding a reference, so it still works when the
        // fragment was recreated.
        private void cleanUpTemp() {
            ShareDialogFragment fragment = (ShareDialogFragment) getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
            if (fragment != null) {
                fragment.cleanUp();
            }
        }
    };

    /**
     * Publishes through CollabUtils, then either opens the collaboration or, when this preview was
     * opened from the collaboration screen, finishes instead of stacking another one.
     */
    private final PublishInfoDialog.PublishInfoListener mPublishCollabListener = info -> {
        CollabUtils.publish(this, info);
        if (!mLaunchedFromCollabActivity) {
            showCollaboration();
        } else {
            finish();
        }
    };

    /**
     * Set in onCreateOptionsMenu and read in onPrepareOptionsMenu, so they are null until the menu
     * has been inflated.
     */
    private MenuItem mPublishToFeedItem;
    private MenuItem mPublishToCollabItem;
    private MenuItem mShowCollaborationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        mCollabId = intent.getStringExtra(EXTRA_COLLAB_ID);
        mTopBackground = findViewById(R.id.top_bg);
        mImageLoader = ImageLoader.builder(this).withExecutor(LOAD_EXECUTOR).build();
        // The loader callbacks read mCollabId, so it must be set above before initLoader is
        // called.
        getLoaderManager().initLoader(LOADER_ID, null, mLoaderCallbacks);

        // Circular switcher
        makeCircular();

        // Analytics start and the intent flag are taken only on first creation; on recreation the
        // flag comes from saved state and analytics are not restarted.
        if (savedInstanceState == null) {
            mExploreAnalytics.start("dashboard-preview");
            mLaunchedFromCollabActivity = intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_COLLAB_ACTIVITY, false);
        } else {
            mLaunchedFromCollabActivity = savedInstanceState.getBoolean(KEY_LAUNCHED_FROM_COLLAB_ACTIVITY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("DashboardPreview");
        // Dialog fragments
        final FragmentManager fm = getFragmentManager();
        // Dialogs still held by the FragmentManager under their tags, for example after a
        // configuration change, are given this instance's listeners again; each lookup is skipped
        // when no such dialog exists.
        final DeleteSketchDialog deleteDialog = (DeleteSketchDialog) fm.findFragmentByTag(DeleteSketchDialog.TAG);
        if (deleteDialog != null) {
            deleteDialog.setOnDeleteCallback(mDeleteSketchRunnable);
        }
        final ChooserIntentDialog chooserIntentDialog = (ChooserIntentDialog) fm.findFragmentByTag(ChooserIntentDialog.TAG);
        if (chooserIntentDialog != null) {
            chooserIntentDialog.setOnSelectedListener(mOnSelectedListener);
        }
        final ShareDialogFragment shareDialogFragment = (ShareDialogFragment) fm.findFragmentByTag(ShareDialogFragment.TAG);
        if (shareDialogFragment != null) {
            shareDialogFragment.setListener(mShareDialogListener);
        }
        final PublishInfoDialog publishInfoDialog = (PublishInfoDialog) fm.findFragmentByTag(PublishInfoDialog.TAG);
        if (publishInfoDialog != null) {
            publishInfoDialog.setListener(mPublishCollabListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept under a separate key so the value survives recreation independently of the launch
        // intent.
        outState.putBoolean(KEY_LAUNCHED_FROM_COLLAB_ACTIVITY, mLaunchedFromCollabActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth gets the first chance at every result; when it consumes one, none of the branches
        // below run.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            // The storage permission flow returns the bundle built in initiateSaveImage under
            // "extra-bundle", from which the pending ImageAction is read back and performed.
            if (requestCode == CHECK_PERMISSION_REQUEST_CODE && resultCode == RESULT_OK) {
                performImageAction((ImageAction) data.getBundleExtra("extra-bundle").getSerializable(EXTRA_IMAGE_ACTION));
            } else if (requestCode == PUBLISH_REQUEST_CODE && resultCode == RESULT_OK) {
                sendBroadcast(new Intent("com.bralelio.appimage.action.SHOW_FEED"));
                finish();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dashboard_viewmode_options, menu);
        mPublishToFeedItem = menu.findItem(R.id.viewmode_option_publish_to_feed);
        mPublishToCollabItem = menu.findItem(R.id.viewmode_option_publish_to_collaboration);
        mShowCollaborationItem = menu.findItem(R.id.viewmode_option_show_collaboration);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called again after invalidateOptionsMenu from loadPreviewInfo, so visibility follows the
        // sketch now in view.
        final PreviewSketchItem item = getPreviewSketchItem(findItemPos());
        if (item != null) {
            mShowCollaborationItem.setVisible(!mLaunchedFromCollabActivity && StringUtils.isNotEmpty(item.collabId));
            mPublishToCollabItem.setVisible(item.legacy);
            mPublishToFeedItem.setVisible(!item.legacy);
            // Publishing to a collaboration is enabled only when the sketch changed after its last
            // publish: modified 200 and published 150 enables it; equal values disable it.
            mPublishToCollabItem.setEnabled(item.modifiedDate > item.publishDate);
        } else {
            // With no current item, only publish-to-feed stays visible and the enabled state is
            // left as it was.
            mShowCollaborationItem.setVisible(false);
            mPublishToCollabItem.setVisible(false);
            mPublishToFeedItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Each case logs an analytics event and returns true; ids not listed fall through to
            // the superclass.
            case android.R.id.home:
                finishPreview(RESULT_CANCELED);
                return true;
            case R.id.viewmode_option_export:
                Analytics.sendEvent("dashboard_viewmode_menu", "export image");
                initiateSaveImage(ImageAction.EXPORT);
                return true;
            case R.id.viewmode_option_use_as:
                Analytics.sendEvent("dashboard_viewmode_menu", "use as");
                initiateSaveImage(ImageAction.USE_AS);
                return true;
            case R.id.viewmode_option_duplicate:
                Analytics.sendEvent("dashboard_viewmode_menu", "duplicate");
                duplicate();
                return true;
            case R.id.viewmode_option_share:
                Analytics.sendEvent("dashboard_viewmode_menu", "share");
                initiateSaveImage(ImageAction.SHARE);
                return true;
            case R.id.viewmode_option_delete:
                Analytics.sendEvent("dashboard_viewmode_menu", "delete");
                deleteSketch();
                return true;
            case R.id.viewmode_option_publish_to_collaboration:
                Analytics.sendEvent("dashboard_viewmode_menu", "publish to collaboration");
                publishCollaboration();
                return true;
            case R.id.viewmode_option_show_collaboration:
                Analytics.sendEvent("dashboard_viewmode_menu", "show collaboration");
                showCollaboration();
                return true;
            case R.id.viewmode_option_publish_to_feed:
                Analytics.sendEvent("dashboard_viewmode_menu", "publish to feed");
                publish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Delivers up to two bitmaps for one item: the thumbnail as soon as it loads, then the full
     * preview file. The activity state is checked after each asynchronous step so nothing is
     * delivered to a finishing or destroyed activity.
     */
    @Override
    protected void loadPreviewImage(final PreviewSketchItem item, final View parent, final PreviewLoadListener listener) {
        // Pre load thumbnail
        final Uri uri = Uri.parse(SketchFileUtils.getThumbnailPath(LocalSketchPreviewActivity.this, item.id));

        // Load thumb first
        mImageLoader.load(null, uri, thumb -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // A missing thumbnail is not reported; the full preview is still attempted below.
            if (thumb != null) {
                listener.onLoaded(thumb, item.id, item.uuid);
            }

            // Load preview image
            new AsyncTask<Void, Void, File>() {
                // Reading the preview file from LocalStorage is kept off the main thread.
                @Override
                protected File doInBackground(Void... params) {
                    return LocalStorage.getInstance(LocalSketchPreviewActivity.this)
                            .getPreviewFile(item.id);
                }

                @Override
                protected void onPostExecute(File file) {
                    if (isFinishing() || isDestroyed()) return;
                    if (file != null) {
                        final Uri imageUri = Uri.fromFile(file);
                        // Runs only when LocalStorage returned a file; a null file ends loading
                        // with whatever the thumbnail step delivered.
                        mImageLoader.load(null, imageUri, fullBitmap -> {
                            if (isFinishing() || isDestroyed()) return;
                            if (fullBitmap != null) {
                                // If no thumbnail was delivered the full bitmap is the first
                                // image, so it goes through onLoaded; otherwise it replaces the
                                // thumbnail through onChangeBitmap.
                                if (thumb == null) {
                                    listener.onLoaded(fullBitmap, item.id, item.uuid);
                                } else {
                                    listener.onChangeBitmap(fullBitmap, item.id, item.uuid);
                                }
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    /**
     * Skips the thumbnail step and reports only the full preview, always through onLoaded.
     */
    private void loadFullPreviewImage(final PreviewSketchItem item, final PreviewLoadListener listener) {
        // Load preview image
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return LocalStorage.getInstance(LocalSketchPreviewActivity.this)
                        .getPreviewFile(item.id);
            }

            @Override
            protected void onPostExecute(File file) {
                if (file != null) {
                    final Uri imageUri = Uri.fromFile(file);
                    mImageLoader.load(null, imageUri, fullBitmap -> listener.onLoaded(fullBitmap, item.id, item.uuid));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only refreshes the options menu, which reads the current item in onPrepareOptionsMenu.
     */
    @Override
    protected void loadPreviewInfo(PreviewSketchItem item) {
        invalidateOptionsMenu();
    }

    @Override
    protected void onFabClicked() {
        startEditor();
    }

    /**
     * Adds the top background fade to the superclass animators; when it ends the view is made
     * invisible and its alpha restored to 1, so a later showUI, which only changes visibility,
     * does not leave it transparent.
     */
    @Override
    protected void animateHideUI(ArrayList<Animator> animators, boolean animated, Runnable onEnd) {
        animators.add(ObjectAnimator.ofFloat(mTopBackground, View.ALPHA, 1f, 0f));
        super.animateHideUI(animators, animated, () -> {
            mTopBackground.setVisibility(View.INVISIBLE);
            mTopBackground.setAlpha(1f);
            if (onEnd != null) {
                onEnd.run();
            }
        });
    }

    @Override
    protected void animateShowUI(ArrayList<Animator> animators, boolean animated, Runnable onEnd) {
        // Made visible at alpha 0 before the fade is added, so it does not appear at full opacity
        // before fading in.
        mTopBackground.setVisibility(View.VISIBLE);
        mTopBackground.setAlpha(0f);
        animators.add(ObjectAnimator.ofFloat(mTopBackground, View.ALPHA, 0f, 1f));
        // Alpha is forced to 1 at the end so the view ends opaque even if the fade does not run to
        // its end.
        super.animateShowUI(animators, animated, () -> {
            mTopBackground.setAlpha(1f);
            if (onEnd != null) {
                onEnd.run();
            }
        });
    }

    /**
     * Non-animated counterparts that only switch the top background's visibility, relying on the
     * animated paths leaving alpha at 1.
     */
    protected void hideUI(boolean animated) {
        super.hideUI(animated);
        mTopBackground.setVisibility(View.INVISIBLE);
    }

    protected void showUI(boolean animated) {
        super.showUI(animated);
        mTopBackground.setVisibility(View.VISIBLE);
    }

    private void startEditor() {
        final Bitmap bitmap = getPreviewImageBitmap();
        // Without a loaded preview bitmap the editor is not opened at all.
        if (bitmap == null) {
            return;
        }
        final Uri uri = ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, getSketchId());
        final Intent editIntent = new Intent(Intent.ACTION_EDIT, uri, this, SketchEditorActivity.class);
        // The orientation extra is set only for non-square bitmaps: 1200x800 gives landscape true,
        // 800x1200 gives false, and 1000x1000 leaves the extra out.
        if (bitmap.getWidth() != bitmap.getHeight()) {
            editIntent.putExtra("landscape", bitmap.getWidth() > bitmap.getHeight());
        }
        editIntent.putExtra("launchedFromParent", true);
        startActivity(editIntent);
        finishPreview(RESULT_OK);
    }

    /**
     * The action is packed into a bundle so it can come back through onActivityResult when the
     * permission check does not pass at once.
     */
    private void initiateSaveImage(ImageAction shareAction) {
        final Bundle extraBundle = new Bundle();
        extraBundle.putSerializable(EXTRA_IMAGE_ACTION, shareAction);
        // Performed immediately only when the check returns true; otherwise onActivityResult
        // performs it on RESULT_OK.
        if (PermissionActivity.checkStoragePermission(ActivityWrapper.of(this), extraBundle, CHECK_PERMISSION_REQUEST_CODE)) {
            performImageAction(shareAction);
        }
    }

    /**
     * SHARE opens the share dialog; USE_AS and EXPORT both render and save the sketch first.
     */
    private void performImageAction(ImageAction shareAction) {
        if (shareAction == ImageAction.SHARE) {
            shareAsImage();
        } else {
            saveImage(shareAction);
        }
    }

    /**
     * Loads the sketch by id, renders it to a bitmap in the background, saves it and then either
     * opens a use-as chooser or shows an export toast. The id is read on the main thread before
     * the task starts.
     */
    private void saveImage(final ImageAction imageAction) {
        final long sketchId = getSketchId();
        new AsyncTask<Void, Void, Uri>() {
            // Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so it
            // stays up for the whole save.
            ProgressDialog mProgress;

            @Override
            protected void onPreExecute() {
                mProgress = ProgressDialog.show(LocalSketchPreviewActivity.this, null,
                        LocalSketchPreviewActivity.this.getResources().getString(R.string.sketch_dlg_content_progress_txt),
                        true, false);
            }

            @Override
            protected Uri doInBackground(Void... params) {
                final LocalSketchPreviewActivity activity = LocalSketchPreviewActivity.this;
                final SketchXmlUtils.SketchLoadResult result =
                        LocalStorage.getInstance(activity).load(sketchId);
                // Only a loaded sketch is rendered. Any other code yields a null uri and the
                // failure toast.
                if (result.resultCode == SketchXmlUtils.SketchLoadResult.RESULT_OK) {
                    final Bitmap bitmap = result.sketch.renderToBitmap();
                    // For USE_AS on Android M and newer, the image is written as a public file and
                    // its Uri passed through FileUtils.getSafeUri; every other case saves into the
                    // MediaStore.
                    if (imageAction == ImageAction.USE_AS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final Uri file = SketchFileUtils.savePublicImage(bitmap, System.currentTimeMillis());
                        return FileUtils.getSafeUri(activity, file);
                    } else {
                        return SketchFileUtils.saveToMediaStore(activity, bitmap, System.currentTimeMillis());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // The dialog is dismissed only while the activity is alive; the result handling
                // below runs either way.
                if (!isFinishing() && !isDestroyed()) {
                    mProgress.dismiss();
                }
                if (uri != null) {
                    // USE_AS hands the saved image to other apps through an ACTION_ATTACH_DATA
                    // chooser; EXPORT only confirms with a toast.
                    if (imageAction == ImageAction.USE_AS) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, IMAGE_MIME_TYPE);
                        // Read access is granted on the Uri so the receiving app can open it; the
                        // persistable grant is added from KitKat on.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        }
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.sketch_action_bar_titletip_use_as)));
                    } else {
                        Toast.makeText(LocalSketchPreviewActivity.this, R.string.sketch_toast_image_exported, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Any failed load or save ends here with a null Uri; the exception is created
                    // only to attach a stack trace to the log entry.
                    Log.e("LocalSketchPreview", "Failed to save sketch image for action: " + imageAction,
                            new NullPointerException("Failed to save sketch image for action: " + imageAction));
                    Toast.makeText(LocalSketchPreviewActivity.this, R.string.sketch_fail, Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void publish() {
        // Runs only once the user is logged in; the current item is read inside the callback, so
        // it reflects the item in view when login completes.
        Auth.withLogin(ActivityWrapper.of(this), () -> {
            PreviewSketchItem item = getPreviewSketchItem(findItemPos());
            if (item != null) {
                final Intent intent = new Intent(this, PublishActivity.class);
                intent.setData(ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, getSketchId()));
                // Any non-null collabId, including an empty one, sets force_collab.
                intent.putExtra("force_collab", item.collabId != null);
                startActivityForResult(intent, PUBLISH_REQUEST_CODE);
            }
        }, "local_preview_publish");
    }

    private void shareAsImage() {
        boolean isLegacy = false;

        // The intent describes an image ACTION_SEND and carries the sketch id; it is handed to
        // ShareDialogFragment rather than started here.
        Intent requestQueryIntent = new Intent();
        requestQueryIntent.setAction(Intent.ACTION_SEND);
        requestQueryIntent.setType(IMAGE_MIME_TYPE);
        requestQueryIntent.putExtra(EXTRA_SKETCH_ID, getSketchId());
        PreviewSketchItem item = getPreviewSketchItem(findItemPos());
        if (item != null) {
            isLegacy = item.legacy;
        }
        // Legacy status defaults to false when there is no current item.
        final ShareDialogFragment fragment =
                ShareDialogFragment.newInstance(requestQueryIntent, getSketchId(), true, isLegacy);
        fragment.setListener(mShareDialogListener);
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved.
        getFragmentManager().beginTransaction()
                .add(fragment, ShareDialogFragment.TAG)
                .commitAllowingStateLoss();
    }

    private void deleteSketch() {
        final DeleteSketchDialog dialog = DeleteSketchDialog.newInstance();
        getFragmentManager().beginTransaction()
                .add(dialog, DeleteSketchDialog.TAG)
                .commitAllowingStateLoss();
        // The callback is set on the new instance here and set again in onStart if the dialog is
        // recreated.
        dialog.setOnDeleteCallback(mDeleteSketchRunnable);
    }

    /**
     * Deletion runs in StorageService, which gets a one-element id list under the DELETE action,
     * so the list in the preview updates only when the loader reloads.
     */
    private void doDelete(long id) {
        Intent intent = new Intent("com.bralelio.appimage.action.DELETE");
        intent.setClass(this, StorageService.class);
        final ArrayList<Long> idList = new ArrayList<>();
        idList.add(id);
        intent.putExtra("DELETE_SERVICE_ID_LIST", idList);
        startService(intent);
    }

    private void duplicate() {
        final long id = getSketchId();
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return LocalStorage.getInstance(LocalSketchPreviewActivity.this).copy(id);
            }

            @Override
            protected void onPostExecute(Long resId) {
                // copy reports failure as null or -1; any other id counts as a successful
                // duplicate.
                boolean success = resId != null && resId != -1;
                final int msgId = success ? R.string.collab_sketch_local_copy_done : R.string.sketch_fail;
                Toast.makeText(LocalSketchPreviewActivity.this, msgId, Toast.LENGTH_LONG).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Legacy sketches open the collaboration as LEGACY_COLLAB, others as COLLAB; nothing happens
     * without a current item.
     */
    private void showCollaboration() {
        final PreviewSketchItem item = getPreviewSketchItem(findItemPos());
        if (item != null) {
            final Intent intent = new Intent(this, CollabActivity.class);
            intent.putExtra("collaboration_id", item.collabId);
            intent.putExtra("collaboration_type", item.legacy ? FeedId.FeedType.LEGACY_COLLAB : FeedId.FeedType.COLLAB);
            startActivity(intent);
        }
    }

    private void publishCollaboration() {
        final PreviewSketchItem item = getPreviewSketchItem(findItemPos());
        // Acts only on legacy sketches that belong to a collaboration, mirroring the menu item
        // shown only for legacy items.
        if (item != null && item.legacy && StringUtils.isNotEmpty(item.collabId)) {
            // The sketch id is narrowed to int for the dialog, so values above Integer.MAX_VALUE
            // wrap.
            final PublishInfoDialog publishInfoDialog = PublishInfoDialog.newInstance((int) item.id, false);
            getFragmentManager().beginTransaction()
                    .add(publishInfoDialog, PublishInfoDialog.TAG)
                    .commitAllowingStateLoss();
            publishInfoDialog.setListener(mPublishCollabListener);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.viewmode_dashboard_preview;
    }

    @Override
    protected boolean shouldAssumeTransparentBackground() {
        return true;
    }

    /**
     * Enum constants are Serializable, which lets the chosen action travel in the permission
     * bundle read back in onActivityResult.
     */
    private enum ImageAction {
        SHARE, USE_AS, EXPORT
    }
}
