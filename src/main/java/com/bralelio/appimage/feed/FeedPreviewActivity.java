/*
 * Shows a full-screen, swipeable preview of the sketches in one feed, chosen by the FeedId in the
 * launch intent, using the paging and image loading of RemotePreviewActivity. onStart turns the
 * feed's sketches into mPreviewItems and registers an observer with FeedClient, which merges later
 * changes; onStop clears the items and unregisters the observer. When the ad manager reports ads,
 * ad items are mixed in at random positions, and reading the current item asks the feed for more
 * sketches once fewer than ten remain after it. Like, comment, share, delete, edit, report, export
 * and collaboration actions start other activities, dialogs or feed calls, some only after login.
 * Holding the parent toggle swaps the screen to the sketch's parent, saving and restoring the UI
 * through UIInfoHolder; releasing over the pin button opens the parent in a new instance of this
 * activity.
 */
package com.bralelio.appimage.feed;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.DeleteSketchDialog;
import com.bralelio.appimage.PublishActivity;
import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.ads.AdsFactory;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabActivity;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.gcm.FeedNotificationService;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.preview.FeedPreviewSketchItem;
import com.bralelio.appimage.preview.PreviewActivity;
import com.bralelio.appimage.preview.PreviewAdItem;
import com.bralelio.appimage.preview.RemotePreviewActivity;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

public class FeedPreviewActivity extends RemotePreviewActivity<FeedPreviewSketchItem> {
    /**
     * Request code given to the storage permission check; onActivityResult runs doExport when it
     * comes back with RESULT_OK.
     */
    private static final int CHECK_PERMISSION_REQUEST_CODE = 1105;
    /**
     * After an export finishes, mExportImageOngoing stays true for this long, so further export
     * taps within five seconds are ignored.
     */
    private static final long EXPORT_IMAGE_WAIT_TIME_MS = 5000L;
    /**
     * Intent extra holding the parcelable FeedId. It is read in onCreate and also put on the
     * intents for comments, likes and the parent preview.
     */
    public static final String KEY_FEED_ID = "feed_id";
    /**
     * Boolean extra. When it is false and the feed is a collaboration feed, the FAB and menu lead
     * to the editor rather than the collaboration screen; onCreate reads it with a default of
     * false.
     */
    public static final String KEY_LAUNCHED_DIRECT = "launch_direct";
    /**
     * Result extra set to true when a collaboration preview finishes with RESULT_OK and no items
     * are left in the list.
     */
    public static final String KEY_LAST_SKETCH = "last_sketch";

    /**
     * Count of live instances shared by the process. onCreate increments it, onDestroy decrements
     * it, and each change is reported to CrashUtils as a report key.
     */
    private static Integer mInstances = 0;

    /**
     * Request code for the comments screen; onActivityResult has no branch of its own for it, so
     * it goes to the superclass.
     */
    private static final int REQ_SHOW_COMMENTS = 1001;
    /**
     * Request code for the parent preview opened by openParentSketch. Its result deletes the
     * temporary local parent feed and restores this preview.
     */
    private static final int SHOW_PARENT_REQUEST_CODE = 94;

    /**
     * Source of the random choices insertAdItems uses to pick ad positions.
     */
    private Random mRandom = new Random();
    /**
     * Single delete callback, used both for new dialogs and for a dialog found again in onStart
     * after recreation.
     */
    private final Runnable mDeleteSketchRunnable = new PreviewDeleteDialogRunnable();
    /**
     * Handler created in onCreate; the ads-loaded callback posts its refresh onto this handler's
     * thread.
     */
    private Handler mAdHandler;
    /**
     * Overwritten in onCreate by the intent extra, which defaults to false.
     */
    private boolean mLaunchedDirect = true;
    /**
     * Runs the delayed progress display and the export cooldown; hideFullProgress and
     * loadPreviewInfo remove its pending runnables.
     */
    private Handler mHandler = new Handler();
    /**
     * Guards loadFeedSketches so only one load-more request is pending at a time.
     */
    private boolean mLoadingMore;

    private TextView mCommentCount;
    /**
     * Cache of users keyed by id, used to format user tags in titles. loadUserSet fills it, and
     * only users with a non-null name are stored.
     */
    private final HashMap<String, CollabServer.User> mMentionedUsers = new HashMap<>();
    private FeedId mFeedId;
    private FeedClient.Feed mFeed;
    /**
     * True from the start of an export until the cooldown ends or another sketch's info is loaded.
     */
    private boolean mExportImageOngoing;
    /**
     * Tapping the like counter requires login before the likes list opens.
     */
    private final View.OnClickListener mLikeCounterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Auth.withLogin(ActivityWrapper.of(FeedPreviewActivity.this), new Runnable() {
                @Override
                public void run() {
                    handleLikeCounterPressed();
                }
            }, "fedd_preview_show_likes");
        }
    };

    /**
     * Posted with a delay by showFullProgress. If the activity is already going away, the progress
     * view is left alone.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            mFullProgress.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Ends the export cooldown so the next export request is accepted.
     */
    private final Runnable mExportImageRunnable = new Runnable() {
        @Override
        public void run() {
            mExportImageOngoing = false;
        }
    };

    /**
     * Registered with FeedClient in onStart and removed in onStop. On each notification it reads
     * the feed's sketches again and hands them to onFeedUpdated, which either patches items in
     * place or rebuilds the list.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            mFeed.getSketches().then(new SketchFuture.ResultListener<List<FeedItem>>() {
                @Override
                public void onResult(List<FeedItem> feedItems) {
                    onFeedUpdated(feedItems);
                }
            });
        }
    };

    private View mFullProgress;
    private int mSlop;
    /**
     * Called once refreshed ads exist. It marks ads as present and inserts ad items, then reloads
     * images only when the current position or one of its neighbours holds an ad, since only those
     * pages need new bitmaps.
     */
    private final AdsFactory.SketchAdManager.AdsRefreshedListener mAdsRefreshListener = new AdsFactory.SketchAdManager.AdsRefreshedListener() {
        @Override
        public void onAdsRefreshed() {
            mHasAds = true ;
            insertAdItems();
            int itemPos = findItemPos();
            if (getPreviewAdItem(itemPos) != null
                    || getPreviewAdItem(itemPos - 1) != null
                    || getPreviewAdItem(itemPos + 1) != null) {
                forgetFrontBitmap();
                loadPreviewsImages();
            }
        }
    };

    private View mParentPinButton;
    private View mParentPinFrame;
    /**
     * Snapshot of the current sketch's UI, taken on the first toggle press; restorePreview brings
     * it back.
     */
    private RemotePreviewActivity.UIInfoHolder mPreviewUiInfo;
    private View mParentToggleButton;
    /**
     * Set only after the parent's image, user data and profile icon have all loaded. Releasing
     * over the pin button opens the parent only when this is true.
     */
    private boolean mParentLoaded;
    private View mFabFrame;
    private FeedItem mParentFeedItem;
    /**
     * Snapshot of the fully loaded parent UI. A second press restores it at once instead of
     * fetching the parent again.
     */
    private RemotePreviewActivity.UIInfoHolder mParentUiInfo;
    /**
     * True while a finger is down on the parent toggle. Every asynchronous step in showParent
     * stops when this has gone false.
     */
    private boolean mParentTogglePressed;
    /**
     * Id of the temporary single-item feed made to open the parent; it is deleted when that
     * preview returns.
     */
    private FeedId mParentFeedId;

    /**
     * ACTION_DOWN saves the current UI once, hides the FAB, and shows the cached parent or starts
     * fetching it. ACTION_UP opens the parent if the finger is released over the pin button and
     * the parent is loaded; otherwise the preview is restored. ACTION_CANCEL always restores the
     * preview.
     */
    private final View.OnTouchListener mParentToggleOnTouchListener = new View.OnTouchListener() {
        // Reused arrays and rect, so location lookups allocate nothing per touch event.
        int[] mLocationOnScreen = new int[2];
        Rect mSwitchToParentRectOnScreen = new Rect();
        int[] mParentToggleLocationOnScreen = new int[2];

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Until the preview is loaded, touches are consumed and do nothing, so no half-saved
            // UI state can form.
            if (!isPreviewLoaded()) {
                return true;
            }

            int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Analytics.sendEvent("feed_viewmode", "parent_toggle");
                    mParentTogglePressed = true;
                    // Taken only on the first press for this sketch; loadPreviewInfo clears it
                    // when the sketch changes.
                    if (mPreviewUiInfo == null) {
                        mPreviewUiInfo = new UIInfoHolder();
                        saveUIInfo(mPreviewUiInfo);
                    }
                    hideFab();
                    // The parent was loaded on an earlier press, so its saved UI and the pin are
                    // shown without a network round trip.
                    if (mParentUiInfo != null){
                        restoreUIInfo(mParentUiInfo);

                        mParentPinFrame.setVisibility(View.VISIBLE);
                    } else {
                        showParent();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A release counts as "open parent" only when it lands over the pin button
                    // once the parent is fully loaded; any other release reverts to the current
                    // sketch.
                    if (mParentLoaded && isInsideParentPinFrame((int) ev.getX(), (int) ev.getY())) {
                        openParentSketch();
                    } else {
                        restorePreview();
                    }

                    // Cleanup is the same for both release outcomes: progress hidden, pin hidden,
                    // pressed flag cleared so pending callbacks stop.
                    hideFullProgress();
                    mParentPinFrame.setVisibility(View.INVISIBLE);
                    mParentTogglePressed = false;

                    break;

                case MotionEvent.ACTION_CANCEL:
                    hideFullProgress();
                    mParentPinFrame.setVisibility(View.INVISIBLE);
                    mParentTogglePressed = false;
                    restorePreview();

                    break;
            }

            return true;
        }

        // Event coordinates are relative to the toggle button, so they are moved to screen space
        // by adding the toggle's screen position, then tested against the pin button's screen
        // bounds widened by the touch slop on each side. Example: toggle at (900,1500) and event
        // (-20,-300) give (880,1200); a 100x100 pin at (850,1150) with slop 16 accepts x 834..966
        // and y 1134..1266, so it hits. A pin frame that is not visible always fails.
        private boolean isInsideParentPinFrame(int x, int y) {
            if (mParentPinFrame.getVisibility() != View.VISIBLE) {
                return false;
            }

            mParentPinButton.getLocationOnScreen(mLocationOnScreen);
            mSwitchToParentRectOnScreen.set(
                    mLocationOnScreen[0],
                    mLocationOnScreen[1],
                    mLocationOnScreen[0] + mParentPinButton.getWidth(),
                    mLocationOnScreen[1] + mParentPinButton.getHeight()
            );

            mParentToggleButton.getLocationOnScreen(mParentToggleLocationOnScreen);
            int eventX = mParentToggleLocationOnScreen[0] + x;
            int eventY = mParentToggleLocationOnScreen[1] + y;

            return eventX >= mSwitchToParentRectOnScreen.left - mSlop
                    && eventX <= mSwitchToParentRectOnScreen.right + mSlop
                    && eventY >= mSwitchToParentRectOnScreen.top - mSlop
                    && eventY <= mSwitchToParentRectOnScreen.bottom + mSlop;
        }
    };

    /**
     * Hashtag, collaboration and legacy collaboration feeds get fixed names; any other type uses
     * its id followed by "-preview".
     */
    protected String getAnalyticsScreenName(FeedId feedId) {
        switch (feedId.type) {
            case HASHTAG:
                return "hashtag-preview";

            case COLLAB:
                return "collab-preview";

            case LEGACY_COLLAB:
                return "legacy-collab-preview";

            default:
                return feedId.id + "-preview";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The superclass may already have finished the activity; returning here keeps the view
        // setup and instance count from running.
        if (isFinishing()) {
            return;
        }

        CrashUtils.setReportKey("feed_preview_instances", ++mInstances);

        Intent intent = getIntent();
        // Later code reads mFeedId.type without a null check, so the launching intent must carry
        // this extra.
        mFeedId = intent.getParcelableExtra(KEY_FEED_ID);
        mLaunchedDirect = intent.getBooleanExtra(KEY_LAUNCHED_DIRECT, false);

        // Explore analytics start only on a fresh launch, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            mExploreAnalytics.start(getAnalyticsScreenName(mFeedId));
        }

        // The comment icon may be missing from the layout, so it is null-checked; the comment
        // count and share views are used directly.
        View commentIcon = findViewById(R.id.comment_icon);
        if (commentIcon != null) {
            commentIcon.setOnClickListener(clickedView -> {
                Analytics.sendEvent("feed_viewmode", "comment_" + mFeed.getAnalyticsType());
                mExploreAnalytics.commentViewAction();
                launchComments(true);
            });
        }

        mCommentCount = (TextView) findViewById(R.id.comment_count);
        mCommentCount.setOnClickListener(clickedView -> {
            Analytics.sendEvent("feed_viewmode", "comment_count_" + mFeed.getAnalyticsType());
            mExploreAnalytics.commentViewAction();
            launchComments(false);
        });

        findViewById(R.id.share_icon).setOnClickListener(v -> {
            Analytics.sendEvent("feed_viewmode", "share");
            share();
        });

        mFullProgress = findViewById(R.id.remote_progress);

        // mFeed must exist before onStart, which reads its sketches and relies on it for analytics
        // types.
        mFeed = getFeedServer();

        // A collaboration feed that was not launched directly gets the draw-copy icon, because its
        // FAB starts the editor; otherwise the FAB opens the collaboration. The API level check
        // picks between two drawables.
        if (mLaunchedDirect == false
                && (mFeedId.type == FeedId.FeedType.COLLAB
                || mFeedId.type == FeedId.FeedType.LEGACY_COLLAB)) {
            setFabIcon(DeviceUtils.hasAPILevel(21)
                    ? R.drawable.ic_fab_draw_copy : R.drawable.ic_add_button);
        } else {
            setFabIcon(DeviceUtils.hasAPILevel(21)
                    ? R.drawable.ic_collaboration_dark : R.drawable.ic_versions_button);
            setFabDescription(R.string.share_sketch_collab);
        }

        // Stays disabled until loadPreviewFabInfo sees a sketch with a collaboration id.
        disableFab();

        mParentToggleButton = findViewById(R.id.parent_toggle_button);
        mParentToggleButton.setOnTouchListener(mParentToggleOnTouchListener);

        mParentPinFrame = findViewById(R.id.parent_pin_frame);
        // The pin frame is lifted above the navigation bar and then by an extra margin from
        // resources.
        adjustViewToNavbar(mParentPinFrame);
        ((ViewGroup.MarginLayoutParams) mParentPinFrame.getLayoutParams()).bottomMargin +=
                (int) getResources().getDimension(R.dimen.parent_pin_margin);

        mParentPinButton = findViewById(R.id.parent_pin_button);
        mFabFrame = findViewById(R.id.viewmode_parent_fab_frame);


        // Touch slop widens the pin hit area in isInsideParentPinFrame.
        mSlop = ViewConfiguration.get(mParentToggleButton.getContext()).getScaledTouchSlop();

        // Legacy collaboration feeds show no comment controls.
        if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
            mCommentCount.setVisibility(View.GONE);
            if (commentIcon != null) {
                commentIcon.setVisibility(View.GONE);
            }
        }

        mAdHandler = new Handler();
        mAdsManager = AdsFactory.getAdManager("preview");
        if (mAdsManager != null) {
            // When the ad manager reports ads as loaded, mHasAds is reset and a refresh is posted;
            // the refresh listener sets mHasAds back to true and inserts the ad items.
            mAdsManager.startAds(this, (loaded) -> {
                if (loaded) {
                    mAdHandler.post(() -> {
                        mHasAds = false;

                        mAdsManager.refreshAds(mAdsRefreshListener);
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CrashUtils.setReportKey("feed_preview_instances", --mInstances);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendActivityStart("FeedPreview");

        // A delete dialog can outlive a recreation inside the fragment manager, so its callback is
        // pointed at this instance's runnable again.
        DeleteSketchDialog deleteDialog =
                (DeleteSketchDialog) getFragmentManager().findFragmentByTag(DeleteSketchDialog.TAG);

        if (deleteDialog != null) {
            deleteDialog.setOnDeleteCallback(mDeleteSketchRunnable);
        }

        // Items are cleared in onStop, so every start rebuilds the list from the feed.
        mFeed.getSketches().then(new SketchFuture.ResultListener<List<FeedItem>>() {
            @Override
            public void onResult(List<FeedItem> feedItems) {
                onFeedLoaded(feedItems);
            }
        });

        FeedClient.get().addObserver(mObserver);

        CrashUtils.setReportKey("feed_preview_instances", mInstances);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Bitmaps, preview pages, ads and items are all released while stopped; onStart rebuilds
        // them from the feed.
        forgetFrontBitmap();
        resetPreviews();
        destroyAds();

        mPreviewItems.clear();

        FeedClient.get().deleteObserver(mObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth gets the first chance at the result so login flows started by Auth.withLogin can
        // finish.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == CHECK_PERMISSION_REQUEST_CODE && resultCode == RESULT_OK) {
            doExport();
        } else if (requestCode == SHOW_PARENT_REQUEST_CODE) {
            // Back from the parent preview: the temporary feed is dropped and the current sketch's
            // UI comes back.
            if (mParentFeedId != null) {
                FeedClient.get().deleteLocalFeed(mParentFeedId);

                mParentFeedId = null;
            }
            
            restorePreview();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feed_viewmode_options, menu);

        // Owner-only actions (delete, edit, and save for legacy collaborations) appear only when
        // logged in as the item's user, and report is hidden for them. Edit-collaboration is
        // offered only for items with a collaboration id, and not when the FAB already starts the
        // editor. Export follows the item's allowImageExport flag.
        FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item != null) {
            String userId = SyncSettingsHelper.getUserId();
            if (userId != null && userId.equals(item.userId) && Auth.isLoggedIn(this)) {
                menu.findItem(R.id.delete).setVisible(true);
                menu.findItem(R.id.edit).setVisible(true);
                menu.findItem(R.id.report).setVisible(false);

                if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
                    menu.findItem(R.id.save).setVisible(true);
                }
            }

            if (StringUtils.isNotEmpty(item.collabId)) {
                if (mLaunchedDirect == false
                        && (mFeedId.type == FeedId.FeedType.COLLAB
                        || mFeedId.type == FeedId.FeedType.LEGACY_COLLAB)) {
                    menu.findItem(R.id.edit_collaboration).setVisible(false);
                } else {
                    menu.findItem(R.id.edit_collaboration).setVisible(true);
                }
            } else {
                menu.findItem(R.id.edit_collaboration).setVisible(false);
            }

            menu.findItem(R.id.export).setVisible(item.allowImageExport);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // When launched directly, the declared parent activity is started and reordered to
                // the front before this preview finishes with RESULT_CANCELED.
                if (mLaunchedDirect == true) {
                    Intent parentIntent = getParentActivityIntent();
                    if (parentIntent != null) {
                        parentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(parentIntent);
                    }
                }

                finishPreview(RESULT_CANCELED);
                return true;

            case R.id.edit_collaboration:
                Analytics.sendEvent("feed_viewmode", "edit_collaboration");
                startEditor();

                return true;

            case R.id.edit:
                Analytics.sendEvent("feed_viewmode", "edit");
                edit();

                return true;

            case R.id.delete:
                Analytics.sendEvent("feed_viewmode", "delete");
                delete();

                return true;

            case R.id.report:
                Analytics.sendEvent("feed_viewmode", "report");
                mExploreAnalytics.reportClickAction();
                report();

                return true;

            case R.id.export:
                Analytics.sendEvent("feed_viewmode", "export");
                export();

                return true;

            case R.id.save:
                Analytics.sendEvent("feed_viewmode", "save");
                copySketch();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Save action for legacy collaboration owners: copies the remote sketch through CollabUtils
     * using the current item's uri, uuid and creation date.
     */
    private void copySketch() {
        String publishId = getSketchUuid();
        if (StringUtils.isNotEmpty(publishId)) {
            CollabUtils.copyRemoteSketch(this,
                    Uri.parse(getPreviewSketchItem().uri),
                    publishId,
                    getPreviewSketchItem().createdDate);
        }
    }

    /**
     * Loads the parent in a chain of callbacks: fetch the parent item, show its info, resolve
     * users mentioned in its title, load its image, then its author, then the author's icon. Only
     * the last step shows the pin and sets mParentLoaded. Each step first checks that the activity
     * is alive, the toggle is still held and the same sketch is still current, so results from a
     * released or swiped-away press are dropped.
     */
    private void showParent() {
        final FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item == null) {
            return;
        }
        // A parent can be found only through both the collaboration id and the parent uuid.
        if (StringUtils.isEmpty(item.collabId) || StringUtils.isEmpty(item.parentUuid)) {
            Toast.makeText(getApplicationContext(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Zero delay, so the progress view appears on the next handler pass.
        showFullProgress(0L);

        // The parent is looked up in the COLLAB feed named by the item's collaboration id.
        FeedId parentFeedId = new FeedId(FeedId.FeedType.COLLAB, item.collabId);
        FeedClient.get().getSketch(parentFeedId, item.parentUuid).then(parentItem -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // Released before the parent arrived: nothing is shown, but the progress spinner is
            // still hidden.
            if (mParentTogglePressed == false) {
                hideFullProgress();
                return;
            }

            if (!isSketchInPreview(item.uuid)) {
                return;
            }

            // The toast tells apart a missing parent and being offline by checking network
            // availability.
            if (parentItem == null || parentItem.getPreviewUrl() == null) {
                hideFullProgress();
                Toast.makeText(getApplicationContext(), Network.isAvailable(this)
                                ? R.string.activity_toast_sketch_deleted : R.string.toast_no_network,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            mParentFeedItem = parentItem;
            FeedPreviewSketchItem parentPreviewSketchItem = new FeedPreviewSketchItem(parentItem);

            loadPreviewParentInfo(parentPreviewSketchItem);

            Set<String> userTags = new HashSet<>();
            userTags.addAll(TagUtils.parseUserTags(mParentFeedItem.title));
            loadUserSet(userTags, () -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (mParentTogglePressed == false) {
                    return;
                }

                if (!isSketchInPreview(item.uuid)) {
                    return;
                }

                loadPreviewTitleInfo(parentPreviewSketchItem);
            });

            loadPreviewImage(parentPreviewSketchItem, new PreviewActivity.PreviewLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap, long id, String uuid) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (mParentTogglePressed == false) {
                        return;
                    }

                    if (!isSketchInPreview(item.uuid)) {
                        return;
                    }

                    if (bitmap == null) {
                        Toast.makeText(getApplicationContext(), Network.isAvailable(FeedPreviewActivity.this)
                                        ? R.string.sketch_failed : R.string.toast_no_network,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Name fields are cleared until the author record arrives, so the current
                    // sketch's author is not shown next to the parent image.
                    setPreviewImageBitmap(bitmap);
                    setName("");
                    setUserName("");
                    setUserIconBitmap(null);

                    String userId = parentPreviewSketchItem.userId;
                    if (StringUtils.isEmpty(userId)) {
                        Toast.makeText(getApplicationContext(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    FeedClient.get().getUser(userId).then(user -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        if (mParentTogglePressed == false) {
                            return;
                        }

                        if (!isSketchInPreview(item.uuid)) {
                            return;
                        }

                        // The author record must match the parent's userId; a missing or different
                        // user is treated as a failure.
                        if (user == null || StringUtils.isEmpty(user.id) || !user.id.equals(userId)) {
                            Toast.makeText(getApplicationContext(), Network.isAvailable(FeedPreviewActivity.this)
                                            ? R.string.sketch_failed : R.string.toast_no_network,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        setName(user.name);
                        setUserName(user.getUIUserName());

                        // Loading the profile icon is the final step; only then is the parent
                        // treated as fully shown.
                        getProfileImageLoader().load(user.thumbUrl, Uri.parse(user.thumbUrl), image -> {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }

                            if (mParentTogglePressed == false) {
                                return;
                            }

                            if (!isSketchInPreview(item.uuid)) {
                                return;
                            }

                            setUserIconBitmap(image);

                            mParentPinFrame.setVisibility(View.VISIBLE);

                            hideFullProgress();

                            mParentLoaded = true;
                        });
                    });
                }

                // Later bitmap updates for the parent replace the displayed image while the toggle
                // is still held.
                @Override
                public void onChangeBitmap(Bitmap bitmap, long id, String uuid) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (mParentTogglePressed == false) {
                        return;
                    }

                    if (!isSketchInPreview(item.uuid)) {
                        return;
                    }

                    if (bitmap != null) {
                        setPreviewImageBitmap(bitmap);
                    }
                }
            });
        });
    }

    /**
     * A sketch with a null uuid never matches, so callbacks stop when the current item has no
     * uuid.
     */
    private boolean isSketchInPreview(String uuid) {
        FeedPreviewSketchItem currentItem = getPreviewSketchItem();

        return currentItem != null && currentItem.uuid != null && currentItem.uuid.equals(uuid);
    }

    /**
     * The first restore after a full parent load snapshots the parent UI into mParentUiInfo, so
     * the next press can reuse it. Then the current sketch's saved UI is restored and the FAB
     * enabled.
     */
    private void restorePreview() {
        if (mParentUiInfo == null && mParentLoaded) {
            mParentUiInfo = new UIInfoHolder();
            saveUIInfo(mParentUiInfo);
        }
        if (mPreviewUiInfo != null) {
            restoreUIInfo(mPreviewUiInfo);
        }

        enableFab();
    }

    /**
     * Opens the parent in a new instance of this activity, backed by a temporary COLLAB feed
     * holding only the parent. The direct-launch flag makes that instance's FAB open the
     * collaboration, and SHOW_PARENT_REQUEST_CODE makes its return delete the feed.
     */
    private void openParentSketch() {
        if (mParentFeedItem == null || StringUtils.isEmpty(mParentFeedItem.id)
                || StringUtils.isEmpty(mParentFeedItem.userId)) {
            Toast.makeText(getApplicationContext(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();

            restorePreview();

            return;
        }

        mParentFeedId = FeedClient.get().createLocalFeed(FeedId.FeedType.COLLAB, Collections.singletonList(mParentFeedItem));
        Analytics.sendEvent("feed_open_from", "parent_toggle");

        Intent intent = new Intent(this, FeedPreviewActivity.class);
        intent.putExtra("sketch_uuid", mParentFeedItem.id);
        intent.putExtra(FeedPreviewActivity.KEY_LAUNCHED_DIRECT, true);
        intent.putExtra(FeedPreviewActivity.KEY_FEED_ID, mParentFeedId);
        startActivityForResult(intent, SHOW_PARENT_REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {
        // Back uses RESULT_OK so the caller receives the uuid of the sketch being shown.
        finishPreview(RESULT_OK);
    }

    @Override
    protected void onFabClicked() {
        // Same rule as the FAB icon in onCreate: a non-direct collaboration launch edits, every
        // other launch opens the collaboration screen.
        if (mLaunchedDirect == false
                && (mFeedId.type == FeedId.FeedType.COLLAB
                || mFeedId.type == FeedId.FeedType.LEGACY_COLLAB)) {
            startEditor();
        } else {
            showCollaboration();
        }
    }

    /**
     * The delay lets short loads finish without showing progress; hideFullProgress cancels a
     * display that has not happened yet.
     */
    protected void showFullProgress(long timeoutMs) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        mHandler.postDelayed(mShowProgress, timeoutMs);
    }

    protected void hideFullProgress() {
        mHandler.removeCallbacks(mShowProgress);

        mFullProgress.setVisibility(View.GONE);
    }

    protected FeedClient.Feed getFeedServer() {
        return FeedClient.get().asFeed(mFeedId);
    }

    /**
     * Besides returning the current item, this asks for more sketches once fewer than ten items
     * follow it. Example: 30 items with current index 20 gives 30 - 1 - 20 = 9, which triggers a
     * load. Returns null when there is no current position.
     */
    private FeedPreviewSketchItem getPreviewSketchItem() {
        int itemPos = findItemPos();
        if (itemPos < 0) {
            return null;
        }

        if (mPreviewItems.size() - 1 - itemPos < 10) {
            loadFeedSketches();
        }

        return getPreviewSketchItem(itemPos);
    }

    @Override
    protected void loadPreviewInfo(FeedPreviewSketchItem item) {
        super.loadPreviewInfo(item);

        loadPreviewCommentInfo(item);
        loadPreviewTitleInfo(item);
        loadPreviewFabInfo(item);

        mExportImageOngoing = false;

        mHandler.removeCallbacks(mExportImageRunnable);

        FeedNotificationService.clearSketchNotification(this, item.uuid);

        mParentFeedItem = null;
        mParentUiInfo = null;
        mPreviewUiInfo = null;
        mParentLoaded = false;
    }

    /**
     * Parent view fields only; the FAB and parent toggle layout stay as set for the current
     * sketch.
     */
    private void loadPreviewParentInfo(FeedPreviewSketchItem item) {
        loadPreviewTitleInfo(item);
        loadPreviewCommentInfo(item);
        loadPreviewTimeInfo(item.publishDate, item.id);
        loadPreviewLikeInfo(item);
    }

    private void loadPreviewCommentInfo(FeedPreviewSketchItem item) {
        // Zero or negative counts show no text; otherwise the plural resource is formatted, e.g. 3
        // gives the "3 comments" form.
        if (item.commentCount <= 0) {
            mCommentCount.setText("");
        } else {
            mCommentCount.setText(getResources().getQuantityString(
                    R.plurals.sketch_comments, item.commentCount, item.commentCount));
        }
    }

    private void loadPreviewTitleInfo(FeedPreviewSketchItem item) {
        if (StringUtils.isNotEmpty(item.title)) {
            // Tags in the title are formatted against the cached mentioned users; clicks on a user
            // or hashtag log analytics and open that user's or hashtag's screen.
            loadPreviewTitle(TagUtils.formatTags(item.title, mMentionedUsers,
                            new TagUtils.TaggedTextListener() {
                                @Override
                                public void onUserClick(CollabServer.User user) {
                                    Analytics.sendEvent("usertag_click", "preview");
                                    mExploreAnalytics.userTagClickAction();
                                    TagUtils.launchUserActivity(FeedPreviewActivity.this, user.id);
                                }

                                @Override
                                public void onHashtagClick(String hashtag) {
                                    Analytics.sendEvent("hashtag_click", "preview");
                                    mExploreAnalytics.hashtagClickAction();
                                    TagUtils.launchHashtagActivity(FeedPreviewActivity.this, hashtag);
                                }
                            }));
        } else {
            loadPreviewTitle(null);
        }
    }

    private void loadPreviewFabInfo(FeedPreviewSketchItem item) {
        // The FAB works only for sketches in a collaboration, and it follows the current UI
        // visibility.
        if (StringUtils.isEmpty(item.collabId)) {
            disableFab();
        } else {
            enableFab();

            if (isUIVisible()) {
                showFab();
            } else {
                hideFab();
            }
        }

        int distance = 0;
        // The parent toggle appears only when both a collaboration id and a parent uuid are
        // present. The FAB frame then gets an end margin of fab_distance to leave room for it;
        // otherwise the margin is reset to zero.
        if (!StringUtils.isEmpty(item.collabId)
                && !StringUtils.isEmpty(item.parentUuid)) {
            mParentToggleButton.setVisibility(View.VISIBLE);
            distance = (int) getResources().getDimension(R.dimen.fab_distance);
        } else {
            mParentToggleButton.setVisibility(View.INVISIBLE);
        }

        // A copy of the layout params is set back on the view so the new margin takes effect.
        FrameLayout.LayoutParams fabLayoutParams = new FrameLayout.LayoutParams(mFabFrame.getLayoutParams());
        fabLayoutParams.setMarginEnd(distance);
        mFabFrame.setLayoutParams(fabLayoutParams);
    }

    @Override
    protected void doLikeUpdate(final LikeUpdateCallback callback) {
        FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item == null || item.uuid == null) {
            return;
        }

        // The current like state picks the direction: a liked sketch is unliked, any other sketch
        // is liked.
        boolean isUnLike = item.likedByMe;

        Analytics.sendEvent("feed_viewmode", (item.likedByMe ? "unlike_" : "like_")
                + mFeed.getAnalyticsType());
        mExploreAnalytics.likeAction(!item.likedByMe);

        if (isUnLike) {
            mFeed.unlike(item.uuid).then(unLiked -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // A null or false unlike result shows a failure toast; the callback then
                        // receives false.
                        if (unLiked == null || unLiked == false) {
                            Toast.makeText(FeedPreviewActivity.this, R.string.unlike_sketch_failed, Toast.LENGTH_LONG).show();
                        }

                        if (callback != null) {
                            callback.onLikeUpdated(unLiked != null && unLiked);
                        }
                    }
            );
        } else {
            mFeed.like(item.uuid).then(like -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // A null like result counts as a failure.
                        if (like == null || !like.success) {
                            // A forbidden HTTP status gets its own message for being blocked; any
                            // other failure gets the generic one.
                            if (like != null && like.error != null && like.error.getErrorCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                                Toast.makeText(FeedPreviewActivity.this, R.string.user_blocked_like, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(FeedPreviewActivity.this, R.string.like_sketch_failed, Toast.LENGTH_LONG).show();
                            }
                        }

                        // The callback receives true only for a non-null, successful like result.
                        if (callback != null) {
                            callback.onLikeUpdated(like != null && like.success);
                        }
                    }
            );
        }
    }

    /**
     * Rebuilds the list from scratch. The ad shown before is put back just before the sketch that
     * followed it, so the pager keeps its place; if the current sketch is no longer present, a
     * toast is shown and the preview finishes. Fresh ads are then inserted, images reloaded, and
     * mentioned users fetched so the title can be formatted again.
     */
    protected void onFeedLoaded(List<FeedItem> feedItems) {
        destroyAds();
        mPreviewItems.clear();

        if (feedItems != null) {
            for (FeedItem feedItem : feedItems) {
                FeedPreviewSketchItem item = new FeedPreviewSketchItem(feedItem);

                mPreviewItems.add(item);
            }
        }

        // The earlier ad is restored only while the ad manager still has it; a next-sketch
        // position of 0 or below is skipped, so this ad never becomes the first item.
        if (mAdId != null && mAdNextSketchUuid != null
                && mAdsManager != null && mAdsManager.getAd(mAdId) != null) {
            int nextSketchPos = findSketchPos(-1L, mAdNextSketchUuid);
            if (nextSketchPos > 0) {
                mPreviewItems.add(nextSketchPos, new PreviewAdItem(mAdId));
            }
        }

        // The current sketch is not in the rebuilt list, for example after it was removed from the
        // feed.
        if (findItemPos() < 0) {
            Toast.makeText(getApplicationContext(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();

            finishPreview(RESULT_CANCELED);
            return;
        }

        insertAdItems();

        forgetFrontBitmap();
        loadPreviewsImages();

        // A null list leaves no titles to scan for user tags.
        if (feedItems == null) {
            return;
        }

        Set<String> userIdSet = new HashSet<>();
        for (FeedItem feedItem : feedItems) {
            userIdSet.addAll(TagUtils.parseUserTags(feedItem.title));
        }

        loadUserSet(userIdSet, () -> {
            FeedPreviewSketchItem item = getPreviewSketchItem();
            if (item != null) {
                loadPreviewTitleInfo(item);
            }
        });
    }

    /**
     * Compares the incoming sketches with the current ones, ads left out, by count and by ids in
     * order. Any difference rebuilds through onFeedLoaded; otherwise items are replaced in place,
     * keeping ads and position, and the current item's like and comment info are refreshed.
     * Example: [a,b,c] against [a,b,c] updates in place, while [a,c] rebuilds.
     */
    private void onFeedUpdated(List<FeedItem> feedItems) {
        ArrayList<FeedPreviewSketchItem> prevItems = new ArrayList<>();
        for (int i = 0 ; i < mPreviewItems.size(); i += 1) {
            FeedPreviewSketchItem feedPreview = getPreviewSketchItem(i);
            if (feedPreview != null) {
                prevItems.add(feedPreview);
            }
        }

        // A null list counts as a change and goes through the full rebuild.
        boolean feedChanged = feedItems == null || prevItems.size() != feedItems.size();
        for (int i = 0 ; feedChanged == false && i < prevItems.size(); i += 1) {
            feedChanged = !feedItems.get(i).id.equals(prevItems.get(i).uuid);
        }

        if (feedChanged) {
            onFeedLoaded(feedItems);
            return;
        }

        int itemPos = findItemPos();
        if (itemPos < 0) {
            onFeedLoaded(feedItems);
            return;
        }

        for (FeedItem feedItem : feedItems) {
            int pos = findSketchPos(-1L, feedItem.id);
            if (pos >= 0) {
                mPreviewItems.set(pos, new FeedPreviewSketchItem(feedItem));
            }
        }

        FeedPreviewSketchItem item = getPreviewSketchItem(itemPos);
        if (item != null) {
            loadPreviewLikeInfo(item);
            loadPreviewCommentInfo(item);
        }
    }

    /**
     * The flag is cleared when the load-more future resolves, whatever its result; the added
     * sketches are not read here.
     */
    protected void loadFeedSketches() {
        if (mLoadingMore == false) {
            mLoadingMore = true;
        } else {
            return;
        }

        mFeed.startLoadOfMoreSketches().then(new SketchFuture.ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean) {
                mLoadingMore = false;
            }
        });
    }

    /**
     * Ids already in mMentionedUsers are skipped and the rest are fetched in one call.
     * postRunnable runs only after such a fetch returns a non-null list, so it does not run when
     * every id is already cached or the fetch fails.
     */
    private void loadUserSet(Set<String> userIdSet, Runnable postRunnable) {
        Set<String> userIds = new HashSet<>(userIdSet);
        for (CollabServer.User user : mMentionedUsers.values()) {
            if (!TextUtils.isEmpty(user.id)) {
                userIds.remove(user.id);
            }
        }

        if (userIds.size() > 0) {
            FeedClient.get().getUsers(userIds).then(new SketchFuture.ResultListener<List<CollabServer.User>>() {
                @Override
                public void onResult(List<CollabServer.User> users) {
                    if (users == null) {
                        return;
                    }

                    for (CollabServer.User user : users) {
                        // Users without a name are not cached, so their ids are requested again
                        // next time.
                        if (user.name != null) {
                            mMentionedUsers.put(user.id, user);
                        }
                    }

                    if (postRunnable != null) {
                        postRunnable.run();
                    }
                }
            });
        }
    }

    private void insertAdItems() {
        // Ads need the ads flag, a manager and more than three items.
        if (!mHasAds || mAdsManager == null || mPreviewItems.size() <= 3) {
            return;
        }

        int currentItemPos = findItemPos();
        if (currentItemPos < 0) {
            return;
        }

        float listSize = mPreviewItems.size();

        // Each candidate position gets an ad with probability 1/frequency. Example: 20 items and
        // an ads frequency of 10 give round(14 * 10 / 20) = 7, a one in seven chance. With six or
        // fewer items the formula is zero or below, so the floor of 1 makes every candidate get an
        // ad.
        int frequency = Math.max(1,
                Math.round((listSize - 6f) * mAdsManager.getAdsFrequency() / listSize));

        ArrayList<Integer> items = new ArrayList<>();

        // Candidates run from the second-to-last index down to 1, leaving out the current item and
        // its neighbours. They are collected in descending order, so inserting at higher indices
        // first leaves the lower indices still pointing at the positions that were chosen.
        for (int i = mPreviewItems.size() - 2; i >= 1; i--) {
            if (i == -2) {
                continue;
            }

            if (Math.abs(i - currentItemPos) <= 1) {
                continue;
            }

            if (mRandom.nextInt(frequency) == 0) {
                items.add(i);
            }
        }

        for (int i : items) {
            mPreviewItems.add(i, new PreviewAdItem());
        }
    }

    /**
     * Login comes first; the callback is set on the dialog right after its add is committed, and
     * onStart sets it again after recreation.
     */
    private void delete() {
        Auth.withLogin(ActivityWrapper.of(this), new Auth.LoginListener() {
            @Override
            public void onLogin(Result result) {
                if (result == Result.SUCCESS) {
                    DeleteSketchDialog dialog = DeleteSketchDialog.newInstance(
                            R.string.feed_remove_dialog, R.string.feed_remove_button);

                    getFragmentManager().beginTransaction().add(dialog, DeleteSketchDialog.TAG)
                            .commitAllowingStateLoss();

                    dialog.setOnDeleteCallback(mDeleteSketchRunnable);
                }
            }
        }, "feed_preview_delete");
    }

    /**
     * Needs network. The last remaining item is removed at once and deleted with a request to
     * finish. Any other item is animated out, then removed at the position captured before the
     * animation, images reloaded and the sketch deleted.
     */
    private class PreviewDeleteDialogRunnable implements Runnable {
        @Override
        public void run() {
            if (!Network.isAvailable(getApplicationContext())) {
                Network.showNotAvailableToast(getApplicationContext());
                return;
            }

            final String uuid = getSketchUuid();
            final int pos = findItemPos();
            if (uuid == null || pos < 0) {
                Toast.makeText(getApplicationContext(), R.string.collab_sketch_delete_failed,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (mPreviewItems.size() <= 1) {
                if (pos >= 0) {
                    removeFromPreviews(pos);
                    doDelete(uuid, true);
                }
            } else {
                animateDeleteFromPreviews(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        removeFromPreviews(pos);
                        loadPreviewsImages();
                        doDelete(uuid, false);
                    }
                });
            }

            mExploreAnalytics.deleteClickAction();
        }
    }

    /**
     * On success, the preview finishes only when the last sketch was deleted. On failure a toast
     * is shown and finishing happens only if this was the last sketch and the activity is already
     * finishing or destroyed.
     */
    private void doDelete(String uuid, final boolean isLastSketch) {
        mFeed.remove(uuid).then(new SketchFuture.ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                boolean finish = isLastSketch;
                if (success == false) {
                    finish = isLastSketch && (isFinishing() ||  isDestroyed());
                    Toast.makeText(getApplicationContext(), R.string.remove_sketch_failed,
                            Toast.LENGTH_LONG).show();
                }

                if (finish) {
                    finishPreview(RESULT_OK);
                }
            }
        });
    }

    private void edit() {
        Auth.withLogin(ActivityWrapper.of(this), new Auth.LoginListener() {
            @Override
            public void onLogin(Result result) {
                if (result == Result.SUCCESS) {
                    FeedPreviewSketchItem item = getPreviewSketchItem();
                    if (item != null) {
                        Intent intent = new Intent(FeedPreviewActivity.this,
                                PublishActivity.class);
                        intent.putExtra("feed_item", item);
                        startActivity(intent);
                    }
                }
            }
        }, "feed_preview_edit");
    }

    /**
     * If permission is already granted the export runs now; otherwise it runs from
     * onActivityResult once permission is granted.
     */
    private void export() {
        if (PermissionActivity.checkStoragePermission(ActivityWrapper.of(this),
                new Bundle(), CHECK_PERMISSION_REQUEST_CODE)) {
            doExport();
        }
    }

    /**
     * The bitmap is captured on the calling thread, saved to the media store on the shared
     * AsyncTask pool, and the result is shown as a toast. The ongoing flag then stays set for the
     * cooldown period.
     */
    private void doExport() {
        if (mExportImageOngoing) {
            return;
        }

        final Bitmap png = getPreviewImageBitmap();
        if (png == null) {
            return;
        }

        mExportImageOngoing = true;

        SketchFuture<Boolean> task = new SketchFuture<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return SketchFileUtils.saveToMediaStore(FeedPreviewActivity.this, png,
                        System.currentTimeMillis()) != null;
            }
        });

        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);

        task.then(new SketchFuture.ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                Toast.makeText(FeedPreviewActivity.this, success
                        ? R.string.sketch_toast_image_exported : R.string.sketch_fail,
                        Toast.LENGTH_LONG).show();

                mHandler.postDelayed(mExportImageRunnable, EXPORT_IMAGE_WAIT_TIME_MS);
            }
        });
    }

    @Override
    protected void report() {
        // The uuid is captured before the login flow, so the report names the sketch that was on
        // screen when report was tapped.
        final String publishId = getSketchUuid();

        Auth.withLogin(ActivityWrapper.of(this), new Auth.LoginListener() {
            @Override
            public void onLogin(Result result) {
                if (result == Result.SUCCESS && StringUtils.isNotEmpty(publishId)) {
                    ReportFeedSketchDialog feedReportDialog =
                            ReportFeedSketchDialog.newFeedItemInstance(mFeedId, publishId);

                    getFragmentManager().beginTransaction()
                            .add(feedReportDialog, ReportFeedSketchDialog.TAG)
                            .commitAllowingStateLoss();
                }
            }
        }, "feed_preview_report");
    }

    /**
     * Shares only the item's share URI as plain text through the app's chooser dialog; the chosen
     * component is logged to analytics.
     */
    private void share() {
        FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item == null) {
            return;
        }

        String shareUri = item.shareUri;
        if (StringUtils.isEmpty(shareUri)) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject_text));
        sendIntent.setType("text/plain");

        ChooserIntentDialog dialog = ChooserIntentDialog.newInstance(sendIntent,
                R.string.sketch_dlg_share_txt);
        dialog.setOnSelectedListener(new ChooserIntentDialog.OnSelectedListener() {
            @Override
            public boolean onSelected(ComponentName component, Intent intent) {
                Analytics.sendEvent("feed_item_share_component", component.flattenToShortString());
                mExploreAnalytics.shareClickAction();
                return false;
            }
        });

        getFragmentManager().beginTransaction().add(dialog, ChooserIntentDialog.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    protected void finishPreview(int result) {
        // A RESULT_OK finish returns the current sketch's uuid and, for collaboration feeds with
        // an empty list, KEY_LAST_SKETCH. Any other result is set with no data.
        if (result == RESULT_OK) {
            Intent intent = new Intent();

            FeedPreviewSketchItem item = getPreviewSketchItem();
            if (item != null && StringUtils.isNotEmpty(item.uuid)) {
                intent.putExtra("sketch_uuid", item.uuid);
            }

            int itemCount = mPreviewItems.size();
            if ((mFeedId.type == FeedId.FeedType.COLLAB
                        || mFeedId.type == FeedId.FeedType.LEGACY_COLLAB)
                    && itemCount == 0) {
                intent.putExtra(KEY_LAST_SKETCH, true);
            }

            setResult(RESULT_OK, intent);
        } else {
            setResult(result);
        }

        finish();
    }

    /**
     * focusInput is passed on as show_keyboard, so the icon opens comments ready to type while the
     * count opens them for reading.
     */
    private void launchComments(boolean focusInput) {
        FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item == null) {
            Toast.makeText(this, R.string.sketch_error_try_later, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, CommentsActivity.class);
        intent.putExtra("preview_item", item);
        intent.putExtra(KEY_FEED_ID, mFeed.getFeedId());
        intent.putExtra("show_keyboard", focusInput);
        startActivityForResult(intent, REQ_SHOW_COMMENTS);
    }

    /**
     * Opens the likes list for the current sketch in this feed.
     */
    protected void handleLikeCounterPressed() {
        FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item == null) {
            return;
        }

        Analytics.sendEvent("feed_viewmode", "like_count_" + mFeed.getAnalyticsType());

        Intent intent = new Intent(this, LikesActivity.class);
        intent.putExtra("feed_item_id", item.uuid);
        intent.putExtra(KEY_FEED_ID, mFeed.getFeedId());
        startActivity(intent);
    }

    @Override
    protected void loadLikeCounter(FeedPreviewSketchItem item, TextView view) {
        // A zero count hides the counter; otherwise it shows the count and opens the likes list on
        // tap after login.
        if (item.likeCounter > 0) {
            view.setText(getResources().getString(R.string.collab_like_count, item.likeCounter));
            view.setOnClickListener(mLikeCounterOnClickListener);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the item's uri, collaboration id and a loaded preview bitmap. The bitmap's shape sets
     * the orientation extra, which is left out for square images; the editor is started with the
     * item as parent and this preview then finishes.
     */
    private void startEditor() {
        FeedPreviewSketchItem item = getPreviewSketchItem();

        if (item == null || item.uri == null || item.collabId == null) {
            return;
        }

        Bitmap png = getPreviewImageBitmap();
        if (png == null) {
            return;
        }

        Uri uri = Uri.parse(item.uri);

        Intent intent = new Intent(Intent.ACTION_EDIT, uri, this, SketchEditorActivity.class);
        if (png.getWidth() != png.getHeight()) {
            intent.putExtra("landscape", png.getWidth() > png.getHeight());
        }
        intent.putExtra("collab_id", item.collabId);
        intent.putExtra("parent_id", item.uuid);
        if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
            intent.putExtra("isLegacyCollaboration", true);
        }

        startActivity(intent);

        finishPreview(RESULT_OK);
    }

    /**
     * The collaboration type passed on is LEGACY_COLLAB only for legacy feeds and COLLAB for every
     * other feed type; legacy collaborations also require login first.
     */
    private void showCollaboration() {
        FeedPreviewSketchItem item = getPreviewSketchItem();
        if (item == null || StringUtils.isEmpty(item.collabId)) {
            Toast.makeText(this, R.string.sketch_toast_failed_try_again, Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent intent = new Intent(this, CollabActivity.class);
        intent.putExtra("collaboration_id", item.collabId);
        intent.putExtra("collaboration_type",
                mFeedId.type != FeedId.FeedType.LEGACY_COLLAB
                        ? FeedId.FeedType.COLLAB : FeedId.FeedType.LEGACY_COLLAB);

        if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
            Auth.withLogin(ActivityWrapper.of(this), result -> {
                if (result == Result.SUCCESS) {
                    startActivity(intent);
                }
            }, "feed_preview_show_collab");
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected int getActionsLayoutResId() {
        return R.layout.viewmode_feed_preview_actions;
    }
}
