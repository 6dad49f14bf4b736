/*
 * Runs the app's main dashboard: a ViewPager whose tabs are rebuilt for the active
 * DashboardContentType (local sketches, explore feeds, the user's own feed, the profile or the
 * first-run startup screen), with a navigation drawer, toolbar menu and a floating button fragment
 * around it. The static sContentType, which is also persisted in Settings, decides what is shown.
 * Drawer rows, buttons, new intents, broadcasts and auth changes all end up in
 * updateDashboardContent, which swaps the tab adapter, buttons, title, sync icon and menu to
 * match. A first launch shows the startup screen; accepting the terms opens the introduction
 * activity, and its result codes lead to initDashboard. Listeners, the broadcast receiver and the
 * settings observer are attached in onStart and detached in onStop.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.archer.Vhs;
import com.bralelio.appimage.R;
import com.bralelio.appimage.ShareDialogFragment;
import com.bralelio.appimage.SizeSelectorFragment;
import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.SketchEditorLaunchActivity;
import com.bralelio.appimage.activitylog.ActivityLogDialogFragment;
import com.bralelio.appimage.ads.FacebookContentDownloadAds;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.ExploreAnalytics;
import com.bralelio.appimage.analytics.ProfileAnalytics;
import com.bralelio.appimage.analytics.UsageAnalyticsService;
import com.bralelio.appimage.clientactions.ClientAction;
import com.bralelio.appimage.clientactions.ClientActionDialog;
import com.bralelio.appimage.clientactions.ClientActions;
import com.bralelio.appimage.collaboration.CollabListActivity;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.collaboration.CollaborationTicketDialog;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.configuration.DebugConfig;
import com.bralelio.appimage.content.StoreActivity;
import com.bralelio.appimage.dashboard.drawer.DrawerAdapter;
import com.bralelio.appimage.dashboard.drawer.DrawerItem;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedFragment;
import com.bralelio.appimage.feed.FeedGalleryFragment;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.feed.FeedPreviewActivity;
import com.bralelio.appimage.feed.FeedTab;
import com.bralelio.appimage.feed.FindActivity;
import com.bralelio.appimage.feed.MyFeedFragment;
import com.bralelio.appimage.hint.HintFragment;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.networkaccess.NetworkAccessRequestFragment;
import com.bralelio.appimage.notifications.StickerNotificationService;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.profile.ProfileFragment;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.subscription.DataFragment;
import com.bralelio.appimage.subscription.SubscriptionFeaturesActivity;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tutorial.TutorialActivity;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.utils.AppServiceApiRequest;
import com.bralelio.appimage.utils.DeviceUtils;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Besides being the dashboard screen, the activity answers the startup fragment's terms callbacks
 * (onTermsAccepted and onNotNow). It also gives dashboard fragments their analytics loggers and
 * lets them show or hide the bottom bar through expandToolbars and collapseToolbars.
 */
public class DashboardActivity extends AppCompatActivity implements StartupFragment.OnStartupListener,
        DashboardBaseFragment.DashboardFragmentHandler, DashboardBaseFragment.ProfileFragmentHandler {

    private static final boolean SHOW_SURVEY = false;

    private static final String SURVEY_SHOWN = "beta_survey_shown_1";

	private static final boolean DEBUG = false;

	/**
	 * Sentinel returned by getDrawerPositionForItemId when no drawer row carries the requested id;
	 * callers skip setItemChecked on it.
	 */
	private static final int NO_POS = -1;

	/**
	 * Request codes passed to startActivityForResult. Each one has its own case in
	 * onActivityResult, which only runs after Auth.onActivityResult has declined the result, so
	 * these values must stay distinct from one another and from any codes Auth handles.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 43;

    private static final int PICK_IMAGE_REQUEST_CODE = 44;

	/**
	 * Used when the storage permission check for an image share has to ask the user first; the
	 * result carries the original share intent inside "extra-bundle".
	 */
	private static final int CHECK_PERMISSION_REQUEST_CODE = 49;

    private static final int WHATS_NEW_REQUEST_CODE = 50;

    /**
     * The three FIRST_* codes belong to the first-run introduction flow. Every one of their
     * results, including a cancel, ends in initDashboard(HOME_SKETCH).
     */
    private static final int FIRST_DRAW_REQUEST_CODE = 51;

    private static final int FIRST_PICK_IMAGE_REQUEST_CODE = 52;

    private static final int FIRST_DRAW_BKGR_REQUEST_CODE = 53;

    /**
     * Round-trip code for the storage permission requested before taking a photo. On success the
     * returned "extra-bundle" may hold a camera component to launch.
     */
    private static final int REQUEST_PERMISSION_TAKE_IMAGE = 54;

    private static final int INTRODUCTION_REQUEST_CODE = 55;

    /**
     * Shared by every launch of StoreActivity: from the drawer, from the show-store action in
     * onCreate and from onNewIntent. The result may carry a sticker or a sticker pack type for the
     * editor.
     */
    private static final int LAUNCH_FROM_STICKER_REQUEST_CODE = 48;

	/**
	 * Extra holding the local sketch id as a long. Readers use -1 for "absent", so a real sketch
	 * id of -1 could not be shared.
	 */
	public static final String INTENT_EXTRA_SHARE_ID = "ID";

	/**
	 * Minimum gap between client-action checks in checkForUpdates: 86,400,000 ms.
	 */
	private static final long UPDATE_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

	private static final String SETTING_LAST_UPDATE_CHECK = "last_update_check";

    public static final String SETTING_SHOWN_WHATS_NEW_VERSION = "shown_whats_new_version";

    private static final String SYNC_HINT_FRAGMENT_TAG = "SyncHint";

    private static final String ENABLE_SYNC_ALERT_FRAGMENT_TAG = "EnableSyncAlertFragment";

	/**
	 * A sync is started on launch only if the last one was more than 300,000 ms ago, or if the
	 * stored time lies in the future.
	 */
	private static final long MIN_SYNC_INTERVAL = 300000;	// 5 min.

	private static final String INTENT_IMAGE_TYPE_START = "image/";

	/**
	 * Key checked in the bundle returned by the photo permission flow; when it is missing,
	 * takePicture gets null and uses whichever camera app resolves the intent.
	 */
	private static final String EXTRA_COMPONENT_NAME = "component_name";

	private static final String EXTRA_SHARE_INTENT = "extra_share_intent";

	/**
	 * Keys under which the pending photo destination is saved in onSaveInstanceState. A camera
	 * round trip can outlive this activity instance, so mPicUri and mPicPath must be restored in
	 * onCreate before onActivityResult reads them.
	 */
	private static final String KEY_PIC_URI = "sketch:pic_uri";

	private static final String KEY_PIC_PATH = "sketch:pic_path";

	/**
	 * Static, so the selected content survives activity re-creation within the same process. It is
	 * also written to the "dashboard_content_type" setting, which onCreate reads to pick the
	 * starting content when no intent extra decides.
	 */
	private static DashboardContentType sContentType = DashboardContentType.HOME_SKETCH;

	private DrawerLayout mDrawerLayout;

	private DrawerAdapter mDrawerAdapter;

	private ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Version of the user last drawn in the drawer header. It starts at -1 to match an unset
	 * profile, which lets updateDrawerProfile skip redrawing an unchanged user.
	 */
	private int mProfileUserVersion = -1;

	private ImageView mDrawerProfileIcon;

	private TextView mDrawerProfileName;

	private TextView mDrawerProfileUserName;

	private String mProfileUserId;

    private View mSyncActionViewIcon;

    private View mSyncActionView;

    private Animation mSyncAnimation;

    /**
     * Set by the SYNC_STARTED and SYNC_STOPPED broadcasts. handleSyncView reads it to restart the
     * spinning icon after the sync view is shown again.
     */
    private boolean mSyncOngoing;

	private CharSequence mTitle;

    private ActionBar mActionBar;

	private ProgressDialog mProgressDialog;

	/**
	 * Where the camera is asked to write the photo. From API 24 on this is a FileProvider content
	 * URI, and mPicPath keeps the matching file: path, because the content URI's path is not the
	 * real file path.
	 */
	private Uri mPicUri;

	private String mPicPath;

    private boolean mDrawerInitOpen = false;

    private ViewPager mViewPager;

	private DashboardTabAdapter mDashboardTabAdapter;

	/**
	 * Set in onCreate when the stored what's-new version is below 21. It is consumed in onResume,
	 * and campaign checks clear it so the tutorial does not open over them.
	 */
	private boolean mShowWhatsNew = false;

    private TabLayout mTabLayout;

    public static final String EXTRA_SHOW_CONTENT = "show_content";

    /**
     * Runs on each settings change while the activity is started (registered in onStart, removed
     * in onStop). Keys that affect the drawer, campaigns, the menu icon or a pending receiver
     * action each trigger only the matching refresh.
     */
    private Settings.Listener mSettingsListener = new Settings.Listener() {
        @Override
        public void onSettingsChanged(String key) {
            if ("has_new_content".equals(key) ||
                    "auth_type".equals(key) ||
                    SubscriptionInfo.isSubscriptionIdKey(key)) {
                updateDrawerContent();
            }
            else if ("campaign_collaboration_url".equals(key)) {
                checkForCampaigns();
            }
            else if ("has_new_feed_event".equals(key)) {
                invalidateOptionsMenu();
            } else if ("dashboard_receiver_action".equals(key)) {
                String action = Settings.getInstance().getString("dashboard_receiver_action");
                if (!TextUtils.isEmpty(action)) {
                    handleReceiverBroadcast(action);
                }
            }
        }
    };

    /**
     * Redraws the drawer header whenever UserInfo notifies a change. It is added in onStart and
     * removed in onStop.
     */
    private final Observer mProfileObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            updateDrawerProfile();
        }
    };

    /**
     * Called by the chooser dialog when the user picks a target. Returning true means the share
     * was handled here; false lets the dialog launch the intent itself.
     */
    private final ChooserIntentDialog.OnSelectedListener mOnSelectedListener =
            new ChooserIntentDialog.OnSelectedListener() {
        @Override
        public boolean onSelected(ComponentName component, Intent intent) {
            Analytics.sendEvent("dashboard_share_component", component.flattenToShortString());

            // Only single-image sends to this one package go through
            // FacebookUtils.handleShareToMessenger. A multiple-item send returns false and falls
            // back to the normal launch.
            if ("com.facebook.orca".equals(component.getPackageName())) {
                if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    return false;
                }
                Analytics.sendEvent("messenger_share", "sketch");

                FacebookUtils.handleShareToMessenger(DashboardActivity.this, intent);
                return true;
            }

            return false;
        }
    };

    /**
     * Handles the floating button fragment's actions. The three content buttons switch the
     * dashboard only when another type is active, and the create buttons report the usage
     * analytics collected so far.
     */
    private final DashboardButtonFragment.OnButtonClickedListener mOnButtonClickedListener
            = new DashboardButtonFragment.OnButtonClickedListener() {

        @Override
        public void onNewPhotoClicked() {
            Bundle extras = new Bundle();
            // checkStoragePermission returns true only when the permission is already granted.
            // Otherwise the answer comes back in onActivityResult under
            // REQUEST_PERMISSION_TAKE_IMAGE. This extras bundle holds no EXTRA_COMPONENT_NAME, so
            // if it is handed back, takePicture then gets null.
            if (PermissionActivity.checkStoragePermission(ActivityWrapper.of(DashboardActivity.this), extras,
                    REQUEST_PERMISSION_TAKE_IMAGE)) {
                Analytics.sendEvent("dashboard_menu", "new_with_photo");
                takePicture(null);
            }
            reportUsageAnalytics();
        }

        @Override
        public void onNewImageClicked() {
            Analytics.sendEvent("dashboard_menu", "new_with_image");
            pickImage();
            reportUsageAnalytics();
        }

        @Override
        public void onNewDrawingClicked() {
            Analytics.sendEvent("dashboard_menu", "new_drawing");
            startWithBlank();
            reportUsageAnalytics();
        }

        @Override
        public void onHomeClicked() {
            Analytics.sendEvent("dashboard_menu", "my feed");
            // Skipping the call when already on MY_FEED avoids a redundant title and drawer
            // update. updateDashboardContent's own same-type guard only applies once an adapter
            // exists.
            if (sContentType != DashboardContentType.MY_FEED) {
                updateDashboardContent(DashboardContentType.MY_FEED);
                updateTitleAndDrawerSelection();
            }
        }

        @Override
        public void onExploreClicked() {
            Analytics.sendEvent("dashboard_menu", "explore");
            if (sContentType != DashboardContentType.GLOBAL_FEED) {
                updateDashboardContent(DashboardContentType.GLOBAL_FEED);
                updateTitleAndDrawerSelection();
            }
        }

        @Override
        public void onLocalClicked() {
            Analytics.sendEvent("dashboard_menu", "my sketches");
            if (sContentType != DashboardContentType.HOME_SKETCH) {
                updateDashboardContent(DashboardContentType.HOME_SKETCH);
                updateTitleAndDrawerSelection();
            }
        }

        @Override
        public void onProfileClicked() {
            Analytics.sendEvent("dashboard_menu", "my profile");
            // Auth.withLogin runs the runnable once the user is logged in, which may mean after a
            // login flow completes. The profile tab is never opened for a logged-out user from
            // here.
            Auth.withLogin(ActivityWrapper.of(DashboardActivity.this), new Runnable() {
                @Override
                public void run() {
                    openProfile();
                }
            }, "dashboard_profile");
        }
    };

    private Toolbar mToolbar;

    /**
     * Counts each page switch as a navigation action for the active analytics tracker. It also
     * remembers the selected explore tab so updateDashboardContent can reselect it later.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int pagePosition) {
                    mUsageAnalyticsWrapper.navigateAction();
                    // Only GLOBAL_FEED has several tabs. The other content types hold one
                    // fragment, and storing their ids would overwrite the remembered explore tab.
                    if (sContentType != DashboardContentType.GLOBAL_FEED) {
                        return;
                    }
                    String fragmentId = mDashboardTabAdapter.getFragmentId(pagePosition);
                    if (StringUtils.isNotEmpty(fragmentId)) {
                        Settings.getInstance().setString("dashboard_feed_id", fragmentId);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

    /**
     * Keeps the drawer's login row (with its progress state) and the menu in step with login. When
     * a login ends logged out while a login-only view is shown, it falls back to the local
     * sketches.
     */
    private final Auth.AuthListener mAuthListener = new Auth.AuthListener() {
        @Override
        public void onAuthStart() {
            updateDrawerContent();
        }

        @Override
        public void onAuthEnd() {
            if (!Auth.isLoggedIn(getApplicationContext()) &&
                    (sContentType == DashboardContentType.MY_FEED ||
                            sContentType == DashboardContentType.PROFILE)) {
                // Posted rather than run inline, so the content switch happens after the auth
                // callback has returned, on a later turn of this thread's message loop.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateDashboardContent(DashboardContentType.HOME_SKETCH);
                        updateTitleAndDrawerSelection();
                    }
                });
            }
            updateDrawerContent();
            invalidateOptionsMenu();
        }
    };

    /**
     * Receives the app chosen in the share dialog shown by SendShareIntentTask, and cleans up that
     * dialog's state on cancel.
     */
    private final ShareDialogFragment.ShareDialogListener mShareDialogListener = new ShareDialogFragment.ShareDialogListener() {
        @Override
        public void onAppSelected(Intent intent) {
            ComponentName componentName = intent.getComponent();

            Analytics.sendEvent("dashboard_viewmode_share_component", componentName.flattenToShortString());

            if ("com.facebook.orca".equals(componentName.getPackageName())) {
                Analytics.sendEvent("messenger_share", "sketch");
                FacebookUtils.handleShareToMessenger(DashboardActivity.this, intent);
            } else {
                // The chosen intent has an explicit component, so the startActivity override below
                // passes it straight to the platform instead of starting another share task.
                startActivity(intent);
            }
        }

        @Override
        public void onCancel() {
            ShareDialogFragment shareFragment = (ShareDialogFragment) getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
            if (shareFragment != null) {
                shareFragment.cleanUp();
            }
        }
    };

    /**
     * Registered in onStart for three actions: sync start, sync stop and sketch saved. The sync
     * pair drives the spinning cloud icon; a save may trigger the sync hint.
     */
    private final BroadcastReceiver mStorageNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            if ("com.bralelio.appimage.action.SYNC_STARTED".equals(intent.getAction())) {
                mSyncOngoing = true;
                // INFINITE keeps the rotation running for as long as the sync lasts. The animation
                // is only started when the sync icon is visible, that is on HOME_SKETCH.
                mSyncAnimation.setRepeatCount(Animation.INFINITE);
                if (showSyncView()) {
                    mSyncActionViewIcon.startAnimation(mSyncAnimation);
                }
            }
            else if ("com.bralelio.appimage.action.SYNC_STOPPED".equals(intent.getAction())) {
                mSyncOngoing = false;
                // A repeat count of 0 lets the rotation in progress finish its turn and stop,
                // instead of snapping the icon back mid-spin.
                mSyncAnimation.setRepeatCount(0);
			} else if ("com.bralelio.appimage.action.SKETCH_SAVED".equals(intent.getAction())) {
                handleSketchSaved();
            }
		}
	};

    /**
     * Kept so onStop can cancel a share still rendering and dismiss its progress dialog.
     * onPostExecute sets it back to null.
     */
    private AsyncTask<Intent, Void, Uri> mSendShareTask;

    /**
     * Renders a local sketch on a worker thread, saves the bitmap to the media store and, on the
     * UI thread, opens ShareDialogFragment with the stored image's URI as EXTRA_STREAM. Every
     * failure path returns null, which shows the share-failed toast.
     */
    private class SendShareIntentTask extends AsyncTask<Intent, Void, Uri> {

        private Intent mIntent = null;

        private boolean mLegacy = false;

        @Override
        protected Uri doInBackground(Intent... params) {
            if (params == null || params.length == 0 || params[0] == null) {
                return null;
            }

            mIntent = params[0];
            // The share intent must name the sketch through INTENT_EXTRA_SHARE_ID. Without it, or
            // when loading or rendering yields null, no image is produced.
            long localId = mIntent.getLongExtra(DashboardActivity.INTENT_EXTRA_SHARE_ID, -1);
            if (localId != -1) {
                LocalStorage localStorage = LocalStorage.getInstance(DashboardActivity.this);
                SketchXmlUtils.SketchLoadResult result = localStorage.load(localId);
                if (result != null && result.sketch != null) {
                    Bitmap renderedSketch = result.sketch.renderToBitmap();
                    if (renderedSketch != null) {
                        // The sketch's modified date is passed along with the bitmap, and the
                        // legacy flag is kept for the dialog.
                        Uri uri = SketchFileUtils.saveToMediaStore(DashboardActivity.this,
                                renderedSketch, result.sketch.getMetadata().getModifiedDate());
                        mLegacy = result.sketch.getMetadata().isLegacy();
                        return uri;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            cancelProgressDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Uri uri) {
            cancelProgressDialog();
            mSendShareTask = null;
            // mIntent stays null when doInBackground got no usable intent, so there is nothing to
            // share.
            if (isCancelled() || mIntent == null) {
                return;
            }

            if (uri != null) {
                mIntent.putExtra(Intent.EXTRA_STREAM, uri);
                long localId = mIntent.getLongExtra(DashboardActivity.INTENT_EXTRA_SHARE_ID, -1);
                ShareDialogFragment fragment = ShareDialogFragment.newInstance(mIntent, localId, true, mLegacy);
                fragment.setListener(mShareDialogListener);
                // commitAllowingStateLoss is used because this callback can arrive after the
                // activity's state has been saved; a plain commit would throw then.
                getFragmentManager().beginTransaction()
                        .add(fragment, ShareDialogFragment.TAG).commitAllowingStateLoss();
            } else {
                Toast.makeText(DashboardActivity.this, R.string.dashboard_toast_share_failed,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private final HintFragment.HintActionListener mSyncHintListener =
            new HintFragment.HintActionListener() {
        @Override
        public void onHintClose() {
            removeHintFragment(SYNC_HINT_FRAGMENT_TAG);
            Settings.getInstance().setBool("hint_sync_removed", true);
            Analytics.sendEvent("hint", "sync hint close");
        }

        @Override
        public void onHintClicked() {
            handleHintAction();
        }

        @Override
        public void onHintAction() {
            handleHintAction();
        }

        private void handleHintAction() {
            removeHintFragment(SYNC_HINT_FRAGMENT_TAG);
            startLogin();
            Settings.getInstance().setBool("hint_sync_removed", true);
            Analytics.sendEvent("hint", "sync hint");
        }
    };

    private UsageAnalyticsWrapper mUsageAnalyticsWrapper = new UsageAnalyticsWrapper();

    /**
     * Only one of two trackers is active at a time: the profile tracker while PROFILE is shown,
     * the explore tracker otherwise. Pause, resume, navigation and report calls go to whichever is
     * active.
     */
    private class UsageAnalyticsWrapper {

        private final String KEY_UA_STATE = "ua-key-state";

        private ExploreAnalytics mExploreAnalytics;

        private ProfileAnalytics mProfileAnalytics;

        private boolean mUseExploreAnalytics;

        private final String USAGE_ID = "dashboard";

        private UsageAnalyticsWrapper() {
            mExploreAnalytics = ExploreAnalytics.newInstance();
            mProfileAnalytics = ProfileAnalytics.newInstance();
            mUseExploreAnalytics = true;
        }

        /**
         * When the active tracker changes, the one that had been started is reported and the other
         * resumed. Example: going from GLOBAL_FEED to PROFILE reports the explore session and
         * resumes profile tracking. Repeated calls with the same side change nothing.
         */
        void setAnalyticsType(DashboardContentType type) {
            mUseExploreAnalytics = type != DashboardContentType.PROFILE;
            if (mUseExploreAnalytics && mProfileAnalytics.isStarted()) {
                mProfileAnalytics.report(DashboardActivity.this);
                mExploreAnalytics.resume(USAGE_ID);
            } else if (!mUseExploreAnalytics && mExploreAnalytics.isStarted()) {
                mExploreAnalytics.report(DashboardActivity.this);
                mProfileAnalytics.resume();
            }
        }

        ExploreAnalytics getExploreAnalytics() {
            return mExploreAnalytics;
        }

        ProfileAnalytics getProfileAnalytics() {
            return mProfileAnalytics;
        }

        /**
         * Only the active tracker's state goes into the bundle, together with the flag that
         * restoreState uses to pick which tracker to restore.
         */
        void saveState(Bundle bundle) {
            bundle.putBoolean(KEY_UA_STATE, mUseExploreAnalytics);
            if (mUseExploreAnalytics) {
                mExploreAnalytics.saveState(bundle);
            } else {
                mProfileAnalytics.saveState(bundle);
            }
        }

        void restoreState(Bundle bundle) {
            mUseExploreAnalytics = bundle.getBoolean(KEY_UA_STATE);
            if (mUseExploreAnalytics) {
                mExploreAnalytics.restoreState(bundle);
            } else {
                mProfileAnalytics.restoreState(bundle);
            }
        }

        void navigateAction() {
            if (mUseExploreAnalytics) {
                mExploreAnalytics.navigateAction();
            } else {
                mProfileAnalytics.navigateAction();
            }
        }

        void pause() {
            if (mUseExploreAnalytics) {
                mExploreAnalytics.pause();
            } else {
                mProfileAnalytics.pause();
            }
        }

        void resume() {
            if (mUseExploreAnalytics) {
                mExploreAnalytics.resume(USAGE_ID);
            } else {
                mProfileAnalytics.resume();
            }
        }

        void report(Context context) {
            if (mUseExploreAnalytics) {
                mExploreAnalytics.report(context);
            } else {
                mProfileAnalytics.report(context);
            }
        }
    };

    /**
     * Manifest-level receiver that cannot reach the activity directly, so it only records the
     * action in Settings. A started activity picks it up through mSettingsListener; otherwise
     * onResume handles it.
     */
    public static class DashboardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Settings.getInstance().setString("dashboard_receiver_action", intent.getAction());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Vhs.start(this);

        // Restores which tracker was active before super.onCreate re-creates saved fragments. A
        // fresh start instead picks the tracker from the static content type.
        if (savedInstanceState != null) {
            mUsageAnalyticsWrapper.restoreState(savedInstanceState);
        } else {
            mUsageAnalyticsWrapper.setAnalyticsType(sContentType);
        }
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(null);
        // Clearing the window background leaves all drawing to the dashboard layout.
        setContentView(R.layout.dashboard_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        // The action bar stays hidden during the startup screen; initDashboard shows it.
        mActionBar.hide();

        CookieSyncManager.createInstance(DashboardActivity.this);

        if (savedInstanceState != null) {
            mPicUri = savedInstanceState.getParcelable(KEY_PIC_URI);
            mPicPath = savedInstanceState.getString(KEY_PIC_PATH);
        } else {
            // Done on a fresh start only, so a rotation does not repeat the subscription check,
            // the message prompts or the ad download.
            verifySubscription();

            checkForMessagePrompt();

            // Start downloading ads.
            FacebookContentDownloadAds.getInstance(SketchApplication.context).startAds();
        }
        String previousContentType = Settings.getInstance().getString("dashboard_content_type");

        Intent intent = getIntent();
        // An explicit content type in the launch intent wins over the stored one. A value that
        // does not name an enum constant is logged and leaves the current type in place.
        if (intent.hasExtra(EXTRA_SHOW_CONTENT)) {
            try {
                sContentType = DashboardContentType.valueOf(intent.getStringExtra(EXTRA_SHOW_CONTENT));
                // MY_FEED requires a login; a logged-out user gets the local sketches instead.
                if (!Auth.isLoggedIn(this) && sContentType == DashboardContentType.MY_FEED) {
                    sContentType = DashboardContentType.HOME_SKETCH;
                }
            } catch (IllegalArgumentException e) {
                Log.e("Sketch", "Failed to read dashboard content type from intent.", e);
            }
        } else if (StringUtils.isNotEmpty(previousContentType)) {
            try {
                sContentType = DashboardContentType.valueOf(previousContentType);
                // A stored STARTUP from an earlier run no longer applies once the terms are
                // accepted. On re-creation (savedInstanceState present) it is kept, so the startup
                // screen survives a rotation.
                if (sContentType == DashboardContentType.STARTUP &&
                        SyncSettingsHelper.hasAcceptedTerms() && savedInstanceState == null) {
                    sContentType = DashboardContentType.HOME_SKETCH;
                }

                if (!Auth.isLoggedIn(this) && sContentType == DashboardContentType.MY_FEED) {
                    sContentType = DashboardContentType.HOME_SKETCH;
                }
            } catch (IllegalArgumentException e) {
                Log.e("Sketch", "Failed to read dashboard content type.", e);
            }
        }

        int lastShownWhatsNew = Settings.getInstance().getInteger(SETTING_SHOWN_WHATS_NEW_VERSION,0);
        // The what's-new tutorial shows once per version: WHATS_NEW_REQUEST_CODE stores 21, so it
        // only shows while the stored value is below 21 (0 when unset). It waits until the terms
        // are accepted and is never shown on re-creation.
        if (21 > lastShownWhatsNew &&
                SyncSettingsHelper.hasAcceptedTerms() && savedInstanceState == null) {
            mShowWhatsNew = true;
        }

		// setupDrawer must run first: handleStartup may call initDashboard, which unlocks
		// mDrawerLayout and updates the selection in mDrawerList.
		setupDrawer();
        handleStartup();

		// handleStartup has already called handleSyncView through updateDashboardContent, but the
		// icon was still null then, so it is called again here once the view exists.
		initSyncActionView();
        handleSyncView();

        // A hint fragment restored by the FragmentManager does not carry the listener set through
        // its setter, so the listener and position are re-applied here.
        HintFragment syncHintFragment =
                (HintFragment) getFragmentManager().findFragmentByTag(SYNC_HINT_FRAGMENT_TAG);
        if (syncHintFragment != null) {
            syncHintFragment.setHintActionListener(mSyncHintListener);
            setHintPosition(syncHintFragment);
        }
        initializeLogin();

        // Open the content store when launched with the show-store action, unless launched from history
        String action = getIntent().getAction();
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set when the activity is reopened from the
        // recents list. In that case the store is not reopened from the stale intent.
        if (action != null && action.equals("com.bralelio.appimage.action.SHOW_CONTENT_STORE") &&
                (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setClass(this, StoreActivity.class);
            startActivityForResult(storeIntent, LAUNCH_FROM_STICKER_REQUEST_CODE);
        }

        // Asks the usage analytics service to flush its pending data at each creation.
        UsageAnalyticsService.submitFlush(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the active tracker so time in the background is not counted; onResume resumes it.
        mUsageAnalyticsWrapper.pause();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false for a configuration change. Reporting analytics and destroying ads
        // here only when the activity really ends keeps a rotation from ending either.
        if (isFinishing()) {
            mUsageAnalyticsWrapper.report(this);
            FacebookContentDownloadAds.getInstance(SketchApplication.context).destroyAds();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started from onResume, not onCreate, and cleared right away, so it is shown once even if
        // onResume runs again. Campaign checks in onStart may already have cleared the flag.
        if (mShowWhatsNew) {
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("tutorial_mode", TutorialActivity.TutorialMode.WHATS_NEW);
            startActivityForResult(intent, WHATS_NEW_REQUEST_CODE);
            mShowWhatsNew = false;
        }
        // Handles a receiver action that arrived while the activity was stopped and its settings
        // listener unregistered.
        String action = Settings.getInstance().getString("dashboard_receiver_action");
        if (!TextUtils.isEmpty(action)) {
            handleReceiverBroadcast(action);
        }
        mUsageAnalyticsWrapper.resume();
        FacebookContentDownloadAds.getInstance(SketchApplication.context).updateAds();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pending camera destination so a photo result can still be located after
        // re-creation.
        outState.putParcelable(KEY_PIC_URI, mPicUri);
        outState.putString(KEY_PIC_PATH, mPicPath);
        mUsageAnalyticsWrapper.saveState(outState);
    }

	/**
	 * Handles intents sent to the running instance. A login action starts login; the store action
	 * opens the store. A VIEW intent with EXTRA_SHOW_CONTENT switches the content, and login-only
	 * types fall back to HOME_SKETCH for a logged-out user.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();

		if (action != null) {
            if ("com.bralelio.appimage.action.LOGIN".equals(action)) {
                startLogin();
            }
			else if (action.contains("com.facebook.application")) {
				// For actions containing this substring the activity only replaces its own intent,
				// so later getIntent() calls see the new one.
				setIntent(intent);
			} else if (action.equals("com.bralelio.appimage.action.SHOW_CONTENT_STORE")) {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setClass(this, StoreActivity.class);
                startActivityForResult(storeIntent, LAUNCH_FROM_STICKER_REQUEST_CODE);
            } else if (action.equals(Intent.ACTION_VIEW) && intent.hasExtra(EXTRA_SHOW_CONTENT)) {
                try {
                    DashboardContentType type = DashboardContentType.valueOf(intent.getStringExtra(EXTRA_SHOW_CONTENT));
                    if (!Auth.isLoggedIn(this) &&
                            (type == DashboardContentType.MY_FEED || type == DashboardContentType.PROFILE)) {
                        type = DashboardContentType.HOME_SKETCH;
                    }
                    updateDashboardContent(type);
                    updateTitleAndDrawerSelection();
                } catch (IllegalArgumentException e) {
                    Log.e("Sketch", "Failed to read dashboard content type from intent.", e);
                }
            }
        }
		super.onNewIntent(intent);
	}

	/**
	 * Builds the cloud sync view that onCreateOptionsMenu places in the toolbar. A tap walks
	 * through the sync preconditions in order and acts on the first one that fails.
	 */
	private void initSyncActionView() {
		mSyncAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_linear);
		mSyncActionView = getLayoutInflater().inflate(R.layout.action_bar_sync_view, null);
		mSyncActionViewIcon = mSyncActionView.findViewById(R.id.ab_cloud_sync);
		mSyncActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.sendEvent("dashboard_menu", "sync");
                DashboardActivity activity = DashboardActivity.this;
                // Order matters: no network shows a message, disabled sync asks to enable it, and
                // a missing token or unaccepted terms starts login. Only when all pass does it
                // sync. The sync hint is removed whatever the outcome.
                if (!SyncSettingsHelper.networkAvailable(activity)) {
                    SyncSettingsHelper.showNetworkUnavailable(activity);
                    Analytics.sendEvent("sync_manual", "no network");
                } else if (!SyncSettingsHelper.isEnabled()) {
                    new EnableSyncAlertFragment().show(getFragmentManager(), ENABLE_SYNC_ALERT_FRAGMENT_TAG);
                    Analytics.sendEvent("sync_manual", "disabled");
                } else if (!SyncSettingsHelper.hasValidToken()) {
                    startLogin();
                    Analytics.sendEvent("sync_manual", "login");
                } else if (!SyncSettingsHelper.hasAcceptedTerms()) {
                    startLogin();
                    Analytics.sendEvent("sync_manual", "login");
                } else {
                    sync();
                    Analytics.sendEvent("sync_manual", "started");
                }
                removeHintFragment(SYNC_HINT_FRAGMENT_TAG);
            }
		});
	}

	@Override
    protected void onStart() {
        super.onStart();

        // Reports the activity start to analytics and rebuilds the menu, which may depend on the
        // login state.
        Analytics.sendActivityStart("Dashboard");

		invalidateOptionsMenu();

        // The login may have ended while the activity was stopped, so a login-only view is
        // replaced before it is shown.
        if (!Auth.isLoggedIn(getApplicationContext()) &&
                (sContentType == DashboardContentType.MY_FEED ||
                        sContentType == DashboardContentType.PROFILE)) {
            updateDashboardContent(DashboardContentType.HOME_SKETCH);
        }

		final IntentFilter filters = new IntentFilter();
		filters.addAction("com.bralelio.appimage.action.SYNC_STARTED");
		filters.addAction("com.bralelio.appimage.action.SYNC_STOPPED");
        filters.addAction("com.bralelio.appimage.action.SKETCH_SAVED");
		// Paired with unregisterReceiver in onStop; broadcasts that arrive while stopped are not
		// seen.
		registerReceiver(mStorageNotificationReceiver, filters);

		// The button fragment may be a restored instance without its listener, so its type, folded
		// state and listener are set again.
		DashboardButtonFragment fragment = (DashboardButtonFragment) getFragmentManager().findFragmentByTag(DashboardButtonFragment.TAG);
		if (fragment != null) {
			fragment.setButtonsType(getButtonsType(sContentType));
            fragment.setButtonsFolded();
			fragment.setOnButtonClickedListener(mOnButtonClickedListener);
		}

		// Rebuilt because the login state, new-content badge or subscription may have changed
		// while stopped.
		updateDrawerContent();

        checkForCampaigns();

		Settings.getInstance().registerListener(mSettingsListener);
        UserInfo.getInstance().addObserver(mProfileObserver);
        Auth.addListener(mAuthListener);

        // Dialogs restored after re-creation lose the listeners set through their setters, so
        // these are re-attached here.
        ChooserIntentDialog chooserIntentDialog =
                (ChooserIntentDialog) getFragmentManager().findFragmentByTag(ChooserIntentDialog.TAG);
        if (chooserIntentDialog != null) {
            chooserIntentDialog.setOnSelectedListener(mOnSelectedListener);
        }
        ShareDialogFragment shareDialog =
                (ShareDialogFragment) getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
        if (shareDialog != null) {
            shareDialog.setListener(mShareDialogListener);
        }
	}

	@Override
    protected void onStop() {
        // Cancelled before leaving so the icon does not keep spinning while the receiver that
        // would stop it is unregistered.
        mSyncAnimation.cancel();

		unregisterReceiver(mStorageNotificationReceiver);

        // A share still rendering is cancelled along with its progress dialog, and no share dialog
        // opens after the user has left.
        if (mSendShareTask != null) {
            cancelProgressDialog();
            mSendShareTask.cancel(true);
        }

		Settings.getInstance().unregisterListener(mSettingsListener);
        UserInfo.getInstance().deleteObserver(mProfileObserver);
        Auth.removeListener(mAuthListener);

        super.onStop();
    }

    public void showBottomBar() {
        DashboardButtonFragment dashboardFragment = (DashboardButtonFragment)
                getFragmentManager().findFragmentByTag(DashboardButtonFragment.TAG);
        if (dashboardFragment != null) {
            dashboardFragment.showBottomBar();
        }
    }

    public void hideBottomBar() {
        DashboardButtonFragment dashboardFragment = (DashboardButtonFragment)
                getFragmentManager().findFragmentByTag(DashboardButtonFragment.TAG);
        if (dashboardFragment != null) {
            dashboardFragment.hideBottomBar();
        }
    }

	/**
	 * Interactive login; "dashboard" labels where it was started from.
	 */
	private void startLogin() {
		Auth.login(ActivityWrapper.of(DashboardActivity.this), null, "dashboard");
	}

	private void startLogout() {
		Auth.logout(ActivityWrapper.of(DashboardActivity.this), null);
	}

	/**
	 * Runs once from onCreate. If the launch intent asks for login, login starts. Without a valid
	 * token, a logged-in user gets a silent login that shows no UI while the what's-new tutorial
	 * is about to open. With a valid token, sync may start.
	 */
	private void initializeLogin() {
		if (!Auth.isSupported(this)) {
			return;
		}

		String action = getIntent().getAction();

		if ("com.bralelio.appimage.action.LOGIN".equals(action)) {
			startLogin();
		}
		else {
            if (!SyncSettingsHelper.hasValidToken()) {
                if (Auth.isLoggedIn(this)) {
                    Auth.loginSilent(ActivityWrapper.of(DashboardActivity.this), !mShowWhatsNew);
                }
            }
            else if (SyncSettingsHelper.syncAvailable(this)) {
				// A missing sync time counts as 0, so the first run always syncs.
				Long syncTime = Settings.getInstance().getLong("sync_time");
				if (syncTime == null) {
					syncTime = 0L;
				}
				long currentTime = System.currentTimeMillis();

				// Syncs when the clock is behind the stored time or more than MIN_SYNC_INTERVAL
				// has passed. Example: stored 1,000,000 and now 1,200,000 gives 200,000 ms, which
				// is under 300,000, so no sync.
				if (currentTime < syncTime || currentTime > syncTime + MIN_SYNC_INTERVAL) {
					sync();
				}
			}
		}
	}

	/**
	 * At most one dialog at a time; a second call while one exists does nothing. The dialog is
	 * indeterminate and cannot be cancelled by the user.
	 */
	private void showProgressBar(final String title, final String message) {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, title, message, true, false);
		}
	}

	/**
	 * Resets the field even when the dialog is no longer showing, so the next showProgressBar
	 * creates a new one.
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
			mProgressDialog = null;
		}
	}

	/**
	 * Override for handling sharing images.
	 *
	 * @param intent The intent.
	 */
	@Override
	public void startActivity(Intent intent) {
		// Image shares with no explicit target are turned into a background render and a share
		// dialog instead of a plain launch. Intents that already name a component, such as those
		// chosen in the share dialog, go straight to super and do not loop back here.
		String intentType = intent.getType();

		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getComponent() == null &&
				intentType != null && intentType.startsWith(INTENT_IMAGE_TYPE_START)) {
			Bundle permissionParam = new Bundle();
			permissionParam.putParcelable(EXTRA_SHARE_INTENT, intent);
			// When the permission is not yet granted, the share intent travels in permissionParam
			// and comes back under CHECK_PERMISSION_REQUEST_CODE, where the task is started then.
			if (PermissionActivity
                    .checkStoragePermission(ActivityWrapper.of(DashboardActivity.this), permissionParam,
							CHECK_PERMISSION_REQUEST_CODE)) {
				startShareTask(intent);
			}
		}
		else {
			super.startActivity(intent);
		}
	}

    /**
     * Until the terms are accepted, or while STARTUP is selected, the startup screen is shown
     * full-bleed and locked to portrait on phones. The action bar stays hidden and the drawer
     * locked. Otherwise the full dashboard opens with the current content type.
     */
    private void handleStartup() {
        if (SyncSettingsHelper.hasAcceptedTerms() && sContentType != DashboardContentType.STARTUP) {
            initDashboard(sContentType);
        } else {
            findViewById(R.id.dashboard_root).setFitsSystemWindows(false);
            if (!getResources().getBoolean(R.bool.is_tablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setupDashboardTabs();
            updateDashboardContent(DashboardContentType.STARTUP);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu at all until the terms are accepted.
        if (!SyncSettingsHelper.hasAcceptedTerms()) {
            return false;
        }

		getMenuInflater().inflate(R.menu.dashboard_options, menu);

		if (Auth.isSupported(DashboardActivity.this)) {
			MenuItem item = menu.findItem(R.id.sync);

			// The sync action view exists only on HOME_SKETCH. A long press shows the item title
			// as a toast next to the icon, because an action view gets no default tooltip.
			if (showSyncView()) {
				item.setVisible(true);
				item.setActionView(mSyncActionView);
				mSyncActionView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The toast is anchored to the top end. Example: screen width 1080, icon
						// at x 960 and 96 wide gives an end offset of 1080 - 960 - 48 = 72, so the
						// toast's end edge sits at the icon's center, one icon height down.
						int[] screenPos = new int[2];
						Rect displayFrame = new Rect();
						view.getLocationOnScreen(screenPos);
						view.getWindowVisibleDisplayFrame(displayFrame);
						final Context context = view.getContext();
						final int width = context.getResources().getDisplayMetrics().widthPixels;
						final Toast cheatSheet = Toast.makeText(context, item.getTitle(), Toast.LENGTH_SHORT);
						cheatSheet.setGravity(Gravity.TOP | Gravity.END, width - screenPos[0] - view.getWidth() / 2, view.getHeight());
						cheatSheet.show();
						return true;
					}
				});
			}

            // The activity log is offered only to logged-in users on the three feed-like views.
            // Its icon shows whether there are unseen feed events. Find users is added on the two
            // feeds but not on the local sketches.
            if (Auth.isLoggedIn(this) &&
                    (sContentType == DashboardContentType.GLOBAL_FEED ||
                    sContentType == DashboardContentType.MY_FEED ||
                    sContentType == DashboardContentType.HOME_SKETCH)) {
                MenuItem activityLogItem = menu.findItem(R.id.activity_log);
                activityLogItem.setIcon(Settings.getInstance().getBool("has_new_feed_event", false) ?
                        R.drawable.ic_notification_new_light : R.drawable.ic_notification_light);
                activityLogItem.setVisible(true);

                if (sContentType != DashboardContentType.HOME_SKETCH) {
                    menu.findItem(R.id.find_users).setVisible(true);
                }
            }
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (!SyncSettingsHelper.hasAcceptedTerms()) {
            return false;
        }

		// The network access item is shown only on devices that DeviceUtils reports as
		// Chinese-market devices.
		if (DeviceUtils.isChineseMarketDevice(this)) {
			menu.findItem(R.id.network_access).setVisible(true);
		}

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
            case R.id.create_new: {
                Analytics.sendEvent("dashboard_menu", "create new");
                startWithBlank();
                break;
            }
            case R.id.activity_log: {
                Analytics.sendEvent("dashboard_menu", "activity log");
                // Opening the log counts as seeing the new events. The setting change also reaches
                // mSettingsListener, which rebuilds the menu with the plain icon.
                Settings.getInstance().setBool("has_new_feed_event", false);

                FragmentManager fm = getFragmentManager();
                ActivityLogDialogFragment dialog =
                        (ActivityLogDialogFragment) fm.findFragmentByTag(ActivityLogDialogFragment.TAG);
                if (dialog == null) {
                    dialog = ActivityLogDialogFragment.newInstance();
                }
                // Reuses a dialog found by tag. The isAdded check keeps a second tap from showing
                // the same fragment twice.
                if (!dialog.isAdded()) {
                    dialog.show(fm, ActivityLogDialogFragment.TAG);
                }
                break;
            }
            case R.id.find_users: {
                Analytics.sendEvent("dashboard_menu", "find_users");
                Auth.withLogin(ActivityWrapper.of(DashboardActivity.this), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(DashboardActivity.this, FindActivity.class));
                    }
                }, "dashboard_find_users");
                break;
            }
			case R.id.survey: {
				FragmentManager fm = getFragmentManager();
				SurveyDialog surveyDialog = (SurveyDialog) fm.findFragmentByTag("Survey");
				// A dialog found by tag is already added and showing.
				if (surveyDialog == null) {
					surveyDialog = new SurveyDialog();
					// commitAllowingStateLoss lets a menu tap after state saving still add the
					// dialog instead of throwing.
					fm.beginTransaction().add(surveyDialog, "Survey").commitAllowingStateLoss();
				}
				break;
			}
			case R.id.network_access: {
				Analytics.sendEvent("dashboard_menu", "network access");
				NetworkAccessRequestFragment.newInstance(true).show(getFragmentManager(), "NetworkAccessFragment");
				break;
            }
        }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A new blank drawing starts with the size selector, added as a UI-less transaction with
	 * commitAllowingStateLoss.
	 */
	private void startWithBlank() {
		SizeSelectorFragment sizeSelectorFragment = SizeSelectorFragment.newInstance(0);
		getFragmentManager().beginTransaction().add(sizeSelectorFragment,
				"SizeSelectorFragment").commitAllowingStateLoss();
	}

	/**
	 * Creates a target file, hands its URI to the camera as EXTRA_OUTPUT and remembers it for
	 * onActivityResult. A null componentToLaunch leaves the choice of camera app to the platform.
	 * When no camera app exists, the error is only logged.
	 */
	private void takePicture(ComponentName componentToLaunch) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = ImageUtils.createPictureFilePath("photo");

        if (DeviceUtils.hasAPILevel(24)) {
            mPicUri = FileProvider.getUriForFile(DashboardActivity.this,
                    "com.bralelio.appimage.provider.FileProvider", file);
            mPicPath = "file:" + file.getAbsolutePath();
        } else {
            mPicUri = Uri.fromFile(file);
            intent.putExtra("addToMediaStore", true);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPicUri);
        if (componentToLaunch != null) {
            intent.setComponent(componentToLaunch);
        }
        try {
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e("Sketch", "No camera application", e);
        }
	}

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e("Sketch", "No album application", e);
        }
    }

	/**
	 * Sync runs in StorageService; its progress comes back as SYNC_STARTED and SYNC_STOPPED
	 * broadcasts to mStorageNotificationReceiver.
	 */
	private void sync() {
		Intent intent = new Intent("com.bralelio.appimage.action.SYNC");
		intent.setClass(DashboardActivity.this, StorageService.class);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Auth gets the first chance at every result; a result it consumes is not matched against
        // the codes below.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, intent)) {
			return;
		}

		switch (requestCode) {
			case TAKE_PHOTO_REQUEST_CODE: {
				if (resultCode == RESULT_OK) {
                    Uri photoUri = null;
                    // The photo location is tried in order: the saved file: path on API 24+, then
                    // a URI returned by the camera, then the pre-24 file URI if the file exists. A
                    // null result or a URI without a path shows the could-not-add toast.
                    if (DeviceUtils.hasAPILevel(24) && mPicPath != null) {
                        photoUri = Uri.parse(mPicPath);
                    } else if (intent != null && intent.getData() != null) {
                        photoUri = intent.getData();
                    } else if (FileUtils.fileExist(mPicUri)) {
                        photoUri = mPicUri;
                    }

					if (photoUri == null || photoUri.getPath() == null) {
						Toast.makeText(DashboardActivity.this,
								R.string.sketch_toast_could_not_add_image_txt, Toast.LENGTH_LONG)
								.show();
					}
                    else {
                        ImageUtils.addToMediaStore(this, photoUri.getPath());
						launchWithBackground(photoUri);
					}
				}

				// Cleared for any result code, including a cancel, so a stale destination is not
				// reused by the next capture.
				mPicUri = null;
                mPicPath = null;
                break;
            }
            case LAUNCH_FROM_STICKER_REQUEST_CODE: {
                // The store returns either one sticker, opened with ACTION_INSERT, or a sticker
                // pack type, opened with ACTION_VIEW. The sticker wins when both are present; a
                // cancel does nothing.
                if (resultCode == RESULT_OK && intent != null) {
                    Sticker sticker = intent.getParcelableExtra("sketch:ContentStoreActivity:sticker");
                    String stickerPackType = intent.getStringExtra("sketch:ContentStoreActivity:stickerPack");
                    if (sticker != null) {
                        // Open the editor with the sticker.
                        Intent insertIntent = new Intent(Intent.ACTION_INSERT);
                        insertIntent.setClass(this, SketchEditorActivity.class);
                        insertIntent.putExtra("launchedFromParent",true);
                        insertIntent.putExtra("sketch:ContentStoreActivity:sticker", sticker);

                        startActivity(insertIntent);
                    }
                    else if (stickerPackType != null) {
                        // Open the editor with the sticker pack.
                        Intent insertIntent = new Intent(Intent.ACTION_VIEW);
                        insertIntent.setClass(this, SketchEditorActivity.class);
                        insertIntent.putExtra("launchedFromParent",true);
                        insertIntent.putExtra("sketch:ContentStoreActivity:stickerPack", stickerPackType);
                        startActivity(insertIntent);

                    }
                }
                break;
            }
			case CHECK_PERMISSION_REQUEST_CODE: {
				if (resultCode == RESULT_OK && intent != null && intent.hasExtra("extra-bundle")) {
					// The share intent saved before the permission prompt is recovered from the
					// returned bundle, and the render and share resume.
					Intent shareIntent = (Intent) intent.getBundleExtra("extra-bundle").getParcelable(EXTRA_SHARE_INTENT);
					startShareTask(shareIntent);
				}
				break;
            }
            case PICK_IMAGE_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    Uri photoUri = intent != null ? intent.getData() : null;

                    if (photoUri == null || photoUri.getPath() == null) {
                        Toast.makeText(DashboardActivity.this,
                                R.string.sketch_toast_could_not_add_image_txt, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        launchWithBackground(photoUri);
                    }
                }
                break;
            }
            case FIRST_DRAW_BKGR_REQUEST_CODE: {
                // The first sketch from the introduction has finished, whatever its result, so the
                // full dashboard is set up and the drawer icon synced to it.
                initDashboard(DashboardContentType.HOME_SKETCH);
                mDrawerToggle.syncState();
                break;
            }
            case FIRST_DRAW_REQUEST_CODE: {
                initDashboard(DashboardContentType.HOME_SKETCH);
                mDrawerToggle.syncState();
                break;
            }
            case FIRST_PICK_IMAGE_REQUEST_CODE: {
                // A picked image opens in the editor as a background, and its result lands in
                // FIRST_DRAW_BKGR_REQUEST_CODE. A cancelled pick goes straight to the dashboard.
                if (resultCode == RESULT_OK) {
                    Uri photoUri = intent != null ? intent.getData() : null;

                    if (photoUri == null || photoUri.getPath() == null) {
                        Toast.makeText(DashboardActivity.this,
                                R.string.sketch_toast_could_not_add_image_txt, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent editIntent = new Intent(Intent.ACTION_EDIT, photoUri, this,
                                SketchEditorLaunchActivity.class);
                        editIntent.putExtra("background", true);
                        editIntent.putExtra("launchedFromParent", true);
                        startActivityForResult(editIntent, FIRST_DRAW_BKGR_REQUEST_CODE);
                    }
                }
                else {
                    initDashboard(DashboardContentType.HOME_SKETCH);
                    mDrawerToggle.syncState();
                }
                break;
            }
            case REQUEST_PERMISSION_TAKE_IMAGE: {
                // The permission flow hands back the extras given to checkStoragePermission; a
                // camera component in them is honored, and a missing one means the default camera.
                if (intent != null && intent.hasExtra("extra-bundle") && resultCode == Activity.RESULT_OK) {
                    ComponentName componentName = (ComponentName) intent.getBundleExtra("extra-bundle").getParcelable(EXTRA_COMPONENT_NAME);
                    takePicture(componentName);
                }
                break;
            }
            case WHATS_NEW_REQUEST_CODE: {
                // Marks version 21 as seen for any result, so the automatic what's-new tutorial
                // does not open again.
                Analytics.sendEvent("whats_new_index_21", "1");
                Settings.getInstance().setInteger(SETTING_SHOWN_WHATS_NEW_VERSION, 21);
                break;
            }
            case INTRODUCTION_REQUEST_CODE: {
                // A cancelled introduction opens the local sketches. Pending campaigns are dropped
                // only when there is no network, since their checks need the network.
                if (resultCode == RESULT_OK && intent != null) {
                    handleIntroductionResult(intent);
                }
                else {
                    if (!Network.isAvailable(this)) {
                        clearCampaigns();
                    }
                    initDashboard(DashboardContentType.HOME_SKETCH);
                    mDrawerToggle.syncState();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
		}
	}

    /**
     * Routes the introduction's choice. "draw" and "photo" drop pending campaigns and start a
     * first sketch, whose result later opens the dashboard. Any other non-null value opens the
     * explore feeds. A null action leaves the startup screen as it is.
     */
    private void handleIntroductionResult(Intent intent) {
        String action = intent.getStringExtra("intro_action");
        if (action != null) {
            if (action.contentEquals("draw")) {
                clearCampaigns();

                Intent insertIntent = new Intent(Intent.ACTION_INSERT, null, this,
                        SketchEditorActivity.class);
                insertIntent.putExtra("launchedFromParent", true);
                startActivityForResult(insertIntent, FIRST_DRAW_REQUEST_CODE);
            }
            else if (action.contentEquals("photo")) {
                clearCampaigns();

                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                pickIntent.setType("image/*");
                try {
                    startActivityForResult(pickIntent, FIRST_PICK_IMAGE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    Log.e("Sketch", "No image picker application", e);
                }
            }
            else {
                if (!Network.isAvailable(this)) {
                    clearCampaigns();
                }
                initDashboard(DashboardContentType.GLOBAL_FEED);
                mDrawerToggle.syncState();
            }
        }
    }

	/**
	 * The progress dialog stays up until SendShareIntentTask finishes, is cancelled, or onStop
	 * dismisses it.
	 */
	private void startShareTask(Intent intent) {
		showProgressBar(null, getResources().getString(R.string.sketch_dlg_content_progress_txt));

        mSendShareTask = new SendShareIntentTask().execute(intent);
    }

	/**
	 * Opens the editor with the image as the sketch background. The flags mark the editor as
	 * started from the dashboard.
	 */
	private void launchWithBackground(Uri photoUri) {
		Intent intent = new Intent(Intent.ACTION_EDIT, photoUri, this,
				SketchEditorLaunchActivity.class);
		intent.putExtra("background", true);
		intent.putExtra("launchedFromParent", true);
		startActivity(intent);
	}

    /**
     * The sync hint is offered only when the user has not dismissed it, has never synced, has
     * network, sync is enabled and auth is supported. The sketch count is then read on a worker
     * thread.
     */
    private void handleSketchSaved() {
        // Check if hint should be shown.
        if (!Settings.getInstance().isExplicitlyTrue("hint_sync_removed") &&
                !SyncSettingsHelper.hasSynced() &&
                SyncSettingsHelper.networkAvailable(this) &&
                Auth.isSupported(this) &&
                SyncSettingsHelper.isEnabled()) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    return LocalStorage.getInstance(DashboardActivity.this).count();
                }

                @Override
                protected void onPostExecute(Integer count) {
                    // The hint appears once at least 3 sketches are stored. Example: the third
                    // save gives count 3 and adds the hint; a hint already present is only
                    // repositioned.
                    if (count != null && count >= 3) {
                        addHintFragment(SYNC_HINT_FRAGMENT_TAG, mSyncHintListener);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adds the hint overlay on top of the content view, unless one with this tag already exists.
     * Nothing is done while finishing, so no transaction is started on a closing activity.
     */
    private void addHintFragment(String tag, HintFragment.HintActionListener listener) {
        if (!isFinishing()) {
            HintFragment hintFragment = (HintFragment)
                    getFragmentManager().findFragmentByTag(tag);
            if (hintFragment == null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Create new.
                hintFragment = HintFragment.newInstance(R.string.hint_title,
                        R.string.sync_hint, R.drawable.ic_sync_large,
                        R.string.dashboard_login);
                ft.add(android.R.id.content, hintFragment, tag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
                // The listener is set only on a newly created fragment. Restored ones get theirs
                // in onCreate.
                hintFragment.setHintActionListener(listener);
            }
            setHintPosition(hintFragment);
        }
    }

    public void removeHintFragment(String tag) {
        if (!isFinishing()) {
            HintFragment hintFragment = (HintFragment)
                    getFragmentManager().findFragmentByTag(tag);
            if (hintFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(hintFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Places the hint below the system bars. Example: 16 px padding + 24 px status bar + 56 px
     * action bar gives a top margin of 96 px.
     */
    private void setHintPosition(HintFragment hintFragment) {
        int topBackgroundPadding =
                getResources().getDimensionPixelSize(R.dimen.standard_medium_margin);
        int topMargin = topBackgroundPadding + SystemUIUtils.getStatusbarHeight(this) +
                SystemUIUtils.getActionbarHeight(this);
        hintFragment.setTopMargin(topMargin);
    }

    /**
     * Switches from the startup look to the full dashboard: app theme, opaque system bars, visible
     * action bar, any orientation and an unlocked drawer. It adds the button fragment if missing,
     * starts the background checks and then selects contentType.
     */
    private void initDashboard(DashboardContentType contentType) {
        DeviceUtils.setTheme(this, DeviceUtils.ThemeStyle.APP_THEME_DEFAULT);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        mActionBar.setCustomView(R.layout.action_bar_custom_view);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.show();

        findViewById(R.id.dashboard_root).setFitsSystemWindows(true);
        // Only a portrait lock from the startup screen is released; other requested orientations
        // are left alone.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        DashboardButtonFragment dashboardButtonFragment =
                (DashboardButtonFragment) getFragmentManager().findFragmentByTag(DashboardButtonFragment.TAG);
        if (dashboardButtonFragment == null) {
            dashboardButtonFragment = DashboardButtonFragment.newInstance();

            getFragmentManager().beginTransaction()
                    .add(R.id.dashboard_button_pane_fragment, dashboardButtonFragment,
                            DashboardButtonFragment.TAG).commitAllowingStateLoss();
            // The listener is set on a new fragment here; an existing one gets it in onStart.
            dashboardButtonFragment.setOnButtonClickedListener(mOnButtonClickedListener);
        }

        // Background checks that wait for the full dashboard: sticker notifications, client
        // actions (at most once a day) and pending campaigns.
        StickerNotificationService.startStickerCheck(this);
        checkForUpdates();
        checkForCampaigns();

        setupDashboardTabs();

        updateDashboardContent(contentType);
        updateTitleAndDrawerSelection();
    }

    private void setupDashboardTabs() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.standard_margin));
        // setupDashboardTabs can run more than once (startup, then initDashboard). Removing the
        // listener first keeps it from being registered twice.
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
    }

	/**
	 * Rebuilds the dashboard for contentType. It tells the old tab it is being left and builds a
	 * new tab adapter. It then restores the remembered explore tab, updates the buttons, persists
	 * the choice and refreshes the title, sync icon, menu, toolbar and secure flag. Calling it
	 * again with the active type does nothing once an adapter exists.
	 */
	private void updateDashboardContent(final DashboardContentType contentType) {
        if (mDashboardTabAdapter != null && sContentType == contentType) {
            return;
        }

        if (mDashboardTabAdapter != null) {
            // The previous fragment is looked up by the content type's name, the id that
            // single-tab types are added under. For GLOBAL_FEED the tabs use feed names, so no
            // match is found and onTabExited is skipped.
            int previousPos = mDashboardTabAdapter.getFragmentPosition(sContentType.name());
            DashboardBaseFragment previousFragment =
                    (DashboardBaseFragment) mDashboardTabAdapter.getFragmentInstance(previousPos);
            if (previousPos >= 0 && previousFragment != null) {
                previousFragment.onTabExited();
            }
        }

        // The static type is switched before the adapter is built, so the feeds callback below can
        // tell whether the user has already moved on.
        sContentType = contentType;
		mDashboardTabAdapter = new DashboardTabAdapter(getFragmentManager(), this);

        mUsageAnalyticsWrapper.setAnalyticsType(contentType);

        // Tells the asynchronous feeds callback whether setAdapter has already run. If the
        // callback runs before that, its tabs are simply picked up by setAdapter. If it runs
        // later, it must call notifyDataSetChanged and reselect the saved tab itself.
        final AtomicBoolean fragmentAdded = new AtomicBoolean(false);
        if (contentType == DashboardContentType.HOME_SKETCH) {
			mDashboardTabAdapter.addFragment(MySketchesFragment.class, contentType.name());
            mTabLayout.setVisibility(View.GONE);
        }
        else if (contentType == DashboardContentType.GLOBAL_FEED) {
            FeedClient.get().getAvailableFeeds().then(new SketchFuture.ResultListener<List<FeedTab>>() {
                @Override
                public void onResult(List<FeedTab> feeds) {
                    // The feed list may arrive after the user switched away; adding tabs then
                    // would fill an adapter that is no longer shown.
                    if (sContentType != DashboardContentType.GLOBAL_FEED) {
                        return;
                    }
                    // An empty or missing answer falls back to three built-in feed tabs, so the
                    // explore view is never left without tabs.
                    if (feeds == null || feeds.isEmpty()) {
                        // Just show the default tabs if no feeds were returned.
                        feeds = Arrays.asList(
                                new FeedTab("popular", "feed",
                                        getString(R.string.popular_list_scrollable)),
                                new FeedTab("featured", "feed",
                                        getString(R.string.featured_list_scrollable)),
                                new FeedTab("global", "feed",
                                        getString(R.string.world_list_scrollable)));
                    }
                    for (FeedTab tab: feeds) {
                        // The user's own feed is shown under MY_FEED, so it is skipped among the
                        // explore tabs.
                        if (tab.name.equals("my")) {
                            continue;
                        }
                        if (tab.type.equals("feed")) {
                            mDashboardTabAdapter.addFragment(FeedGalleryFragment.class,
                                    FeedFragment.getArgumentsBundle(new FeedId(FeedId.FeedType.FEED, tab.name)),
                                    tab.label, tab.name);
                        } else if (tab.type.equals("hashtag")) {
                            mDashboardTabAdapter.addFragment(FeedGalleryFragment.class,
                                    FeedFragment.getArgumentsBundle(new FeedId(FeedId.FeedType.HASHTAG, tab.name)),
                                    tab.label, "#" + tab.name);
                        }
                    }
                    if (fragmentAdded.get()) {
                        mDashboardTabAdapter.notifyDataSetChanged();
                        String feedId = Settings.getInstance().getString("dashboard_feed_id");
                        if (StringUtils.isNotEmpty(feedId)) {
                            int pos = mDashboardTabAdapter.getFragmentPosition(feedId);
                            if (pos >= 0) {
                                mViewPager.setCurrentItem(pos);
                            }
                        }
                    }

                }
            });
            mTabLayout.setVisibility(View.VISIBLE);
        }
        else if (contentType == DashboardContentType.MY_FEED) {
            mDashboardTabAdapter.addFragment(MyFeedFragment.class,
                    MyFeedFragment.getArgumentsBundle(new FeedId(FeedId.FeedType.FEED, "my")),
                    "", contentType.name());
            mTabLayout.setVisibility(View.GONE);
        }
        else if (contentType == DashboardContentType.STARTUP) {
            mDashboardTabAdapter.addFragment(StartupFragment.class, contentType.name());
            mTabLayout.setVisibility(View.GONE);
        }
        else if (contentType == DashboardContentType.PROFILE) {
            mDashboardTabAdapter.addFragment(ProfileFragment.class,
                    ProfileFragment.getArgumentsBundle(SyncSettingsHelper.getUserId(), true),
                    getString(R.string.my_profile_title), contentType.name());
            mTabLayout.setVisibility(View.GONE);
        }
        // For GLOBAL_FEED this may attach an adapter that is still empty; the tabs appear once the
        // callback above fills it.
        mViewPager.setAdapter(mDashboardTabAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        fragmentAdded.set(true);

        boolean selected = false;
        // Set default tab
        if (contentType == DashboardContentType.GLOBAL_FEED) {
            String feedId = Settings.getInstance().getString("dashboard_feed_id");
            if (StringUtils.isNotEmpty(feedId)) {
                int pos = mDashboardTabAdapter.getFragmentPosition(feedId);
                if (pos >= 0) {
                    selected = true;
                    mViewPager.setCurrentItem(pos);
                }
            }
        }
        // In a right-to-left layout the first tab sits at the right end, so the last adapter index
        // is selected. Example: 3 tabs select index 2. This happens without animation, and only
        // when no saved tab was chosen.
        if (!selected && SystemUIUtils.isRTL(this)) {
			// Most right
            mViewPager.setCurrentItem(mDashboardTabAdapter.getCount() -1, false);
		}
		// The startup screen has no bottom buttons. The others show the buttons for their type,
		// folded, with the bottom bar visible.
		if (contentType != DashboardContentType.STARTUP) {
			DashboardButtonFragment dashboardButtonFragment =
					(DashboardButtonFragment) getFragmentManager()
							.findFragmentByTag(DashboardButtonFragment.TAG);
			if (dashboardButtonFragment != null) {
				dashboardButtonFragment.setButtonsType(getButtonsType(contentType));
	            dashboardButtonFragment.setButtonsFolded();
				dashboardButtonFragment.showBottomBar();
			}
		}
		// Every type is persisted for the next launch, but only the four main views are remembered
		// as the drawer's Home target. That way STARTUP never becomes Home.
		Settings.getInstance().setString("dashboard_content_type",
				contentType.name());
        if (contentType == DashboardContentType.HOME_SKETCH ||
                contentType == DashboardContentType.GLOBAL_FEED ||
                contentType == DashboardContentType.MY_FEED ||
                contentType == DashboardContentType.PROFILE) {
            Settings.getInstance().setString("dashboard_home_content_type",
                    contentType.name());
        }
        mTitle = getFilterTitle(sContentType);

		handleSyncView();
		invalidateOptionsMenu();
        ((AppBarLayout)findViewById(R.id.dashboard_appbar)).setExpanded(true, true);
        // The profile view gets no support action bar from this toolbar, and both profile and
        // startup hide it.
        if (sContentType != DashboardContentType.PROFILE) {
            setSupportActionBar(mToolbar);
        }
        mToolbar.setVisibility(sContentType == DashboardContentType.PROFILE ||
                sContentType == DashboardContentType.STARTUP ? View.GONE : View.VISIBLE);
        updateWindowSecureFlag();
	}

    /**
     * While MY_FEED is shown the window is marked secure, which blocks screenshots and insecure
     * displays, unless DebugConfig enables screenshots. All other views clear the flag.
     */
    private void updateWindowSecureFlag() {
        if (sContentType == DashboardContentType.MY_FEED && !DebugConfig.isScreenshotEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * STARTUP and any other unlisted type get ButtonsType.NONE.
     */
    private DashboardButtonFragment.ButtonsType getButtonsType(DashboardContentType contentType) {
        DashboardButtonFragment.ButtonsType buttonsType =
                DashboardButtonFragment.ButtonsType.NONE;
        switch (contentType) {
            case HOME_SKETCH:
                buttonsType = DashboardButtonFragment.ButtonsType.HOME_SKETCH;
                break;
            case GLOBAL_FEED:
                buttonsType = DashboardButtonFragment.ButtonsType.GLOBAL;
                break;
            case MY_FEED:
                buttonsType = DashboardButtonFragment.ButtonsType.MY_FEED;
                break;
            case PROFILE:
                buttonsType = DashboardButtonFragment.ButtonsType.PROFILE;
                break;
        }
        return buttonsType;
    }

    /**
     * Target for the drawer's Home row: the last main view, or GLOBAL_FEED when nothing valid is
     * stored. A stored MY_FEED for a logged-out user becomes HOME_SKETCH and is written back.
     */
    private DashboardContentType getPreviousHomeContentType() {
        DashboardContentType defaultType = DashboardContentType.GLOBAL_FEED;
        String prevTypeText = Settings.getInstance().getString("dashboard_home_content_type");
        if (StringUtils.isNotEmpty(prevTypeText)) {
            try {
                defaultType = DashboardContentType.valueOf(prevTypeText);
            } catch (IllegalArgumentException e) {
                Log.e("Sketch", "Failed to read dashboard content type.", e);
            }
        }
        if (!Auth.isLoggedIn(getApplicationContext()) &&
                defaultType == DashboardContentType.MY_FEED) {
            defaultType = DashboardContentType.HOME_SKETCH;
            Settings.getInstance().setString("dashboard_home_content_type",
                    defaultType.name());
        }
        return defaultType;
    }

	/**
	 * Checks the drawer row for the current type and, while the drawer is closed, sets the action
	 * bar title. With the drawer open, onDrawerClosed applies the stored mTitle later.
	 */
	private void updateTitleAndDrawerSelection() {
		int selectedPos = getDrawerPositionForItemId(getFilterId(sContentType));
		if (selectedPos != NO_POS) {
			mDrawerList.setItemChecked(selectedPos, true);
		}
		if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mTitle = getFilterTitle(sContentType);
			mActionBar.setTitle(mTitle);
		}
	}

	/**
	 * Scans from the first row after the header views (profile and divider), so header rows are
	 * never matched.
	 */
	private int getDrawerPositionForItemId(int id) {
		for (int i = mDrawerList.getHeaderViewsCount(); i < mDrawerList.getCount(); ++i) {
			DrawerItem item = (DrawerItem) mDrawerList.getItemAtPosition(i);
			if (item != null && item.getId() == id) {
				return i;
			}
		}
		return NO_POS;
	}

	/**
	 * The three main views all map to the Home row. PROFILE and STARTUP map to
	 * dashboard_my_sketches, which is not among the rows built in updateDrawerContent, so no row
	 * gets checked for them.
	 */
	private int getFilterId(DashboardContentType contentType) {
		if (contentType == DashboardContentType.HOME_SKETCH) {
			return R.string.dashboard_explore_home;
		}
		else if (contentType == DashboardContentType.GLOBAL_FEED) {
			return R.string.dashboard_explore_home;
		}
		else if (contentType == DashboardContentType.MY_FEED) {
			return R.string.dashboard_explore_home;
		}

		return R.string.dashboard_my_sketches;
	}

    /**
     * Called by the startup fragment once the terms are accepted. The introduction's result
     * arrives under INTRODUCTION_REQUEST_CODE, and the ad download starts now, since onCreate
     * skipped it before acceptance.
     */
    @Override
    public void onTermsAccepted() {
        startActivityForResult(new Intent(this, IntroductionActivity.class), INTRODUCTION_REQUEST_CODE);
        // Start downloading ads.
        FacebookContentDownloadAds.getInstance(SketchApplication.context).startAds();
    }

    @Override
    public void onNotNow() {
        // Declining the startup screen closes the dashboard.
        finish();
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
    public void onBackPressed() {
        // Back closes an open drawer first and only then leaves the activity.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the drawer once per creation. It stays locked closed until initDashboard, keeps its
     * toggle in step with the title and menu, and has a profile header that opens the profile
     * after login.
     */
    private void setupDrawer() {

        mTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer_fragment
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerList = (ListView) findViewById(R.id.navigation_drawer);

		updateDrawerMargins();

		// enable ActionBar app icon to behave as action to toggle nav drawer_fragment
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.sketch_launcher_app_name_txt, R.string.sketch_launcher_app_name_txt) {
            // On close, the stored title and the checked row are restored, and the menu is
            // rebuilt. On open, the profile header is refreshed.
            public void onDrawerClosed(View view) {
                // creates call to onPrepareOptionsMenu()
				mActionBar.setTitle(mTitle);
				int position = getDrawerPositionForItemId(getFilterId(sContentType));
				if (position != NO_POS) {
					mDrawerList.setItemChecked(position, true);
				}
				invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                // creates call to onPrepareOptionsMenu()
                invalidateOptionsMenu();
				updateDrawerProfile();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

		View profileItem = getLayoutInflater().inflate(R.layout.drawer_item_profile, mDrawerList, false);
		mDrawerProfileName = (TextView) profileItem.findViewById(R.id.profile_name);
        mDrawerProfileUserName = (TextView) profileItem.findViewById(R.id.profile_user_name);
		mDrawerProfileIcon = (ImageView) profileItem.findViewById(R.id.profile_icon);
		mProfileUserId = null;
        profileItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Auth.withLogin(ActivityWrapper.of(DashboardActivity.this), new Runnable() {
					@Override
					public void run() {
						// The login flow may end after the activity is gone; switching content
						// then would touch destroyed views.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						openProfile();
                    }
                }, "drawer_profile");
            }
        });
		// The profile header is hidden where Auth is not supported, but it still takes the first
		// header slot.
		profileItem.setVisibility(Auth.isSupported(this) ? View.VISIBLE : View.GONE);
        final View dividerView = getLayoutInflater().inflate(R.layout.drawer_profile_divider, mDrawerList, false);
        // Both headers are added as non-selectable, which is why list positions are offset by two
        // from the drawer items.
        mDrawerList.addHeaderView(profileItem, null, false);
        mDrawerList.addHeaderView(dividerView, null, false);

        updateDrawerContent();

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		if (Auth.isSupported(DashboardActivity.this)) {
			updateDrawerProfile();
		}
    }

	/**
	 * Shows the profile as a dashboard view rather than a separate activity, and closes the
	 * drawer.
	 */
	private void openProfile() {
		Analytics.sendEvent("dashboard_menu", "edit_profile");
		updateDashboardContent(DashboardContentType.PROFILE);
		updateTitleAndDrawerSelection();
		mDrawerLayout.closeDrawer(mDrawerList);
	}

    /**
     * Acts on the tapped drawer item and then checks its row and closes the drawer. Sign in and
     * sign out return early, so the login row is never left checked.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The adapter is indexed by the row id, not the list position, since the position also
            // counts the two header rows.
            DrawerItem item = mDrawerAdapter.getItem((int)id);
            switch (item.getId()){
				case R.string.content_store: {
					Analytics.sendEvent("drawer_selection", "content store");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(DashboardActivity.this, StoreActivity.class);
					startActivityForResult(intent, LAUNCH_FROM_STICKER_REQUEST_CODE);
					setTitle(getResources().getString(R.string.sketch_launcher_app_name_txt));
					break;
                }
				case R.string.dashboard_explore_home: {
					Analytics.sendEvent("drawer_selection", "home");
					// Home returns to the last main view through getPreviousHomeContentType; the
					// title and selection follow when the drawer closes.
					updateDashboardContent(getPreviousHomeContentType());
					break;
				}
                case R.string.dashboard_login: {
					Analytics.sendEvent("drawer_selection", "sign in");
					handleDrawerLogin(item);
					return;
                }
                case R.string.dashboard_logout: {
					Analytics.sendEvent("drawer_selection", "sign out");
					handleDrawerLogin(item);
					return;
                }
				case R.string.dashboard_my_collaborations: {
					Analytics.sendEvent("drawer_selection", "collaborations");

					// Collaborations need a login. The list is opened for the current user id
					// after login succeeds.
					Auth.withLogin(ActivityWrapper.of(DashboardActivity.this), () -> {
						final Intent intent = new Intent(DashboardActivity.this, CollabListActivity.class);
						intent.putExtra("user_id", SyncSettingsHelper.getUserId());
						startActivity(intent);
					}, "drawer_show_collabs");
					break;
                }
				case R.string.settings_title: {
					Analytics.sendEvent("drawer_selection", "settings");
					final Intent intent = new Intent(DashboardActivity.this, DashboardSettingsActivity.class);
					startActivity(intent);
					setTitle(getResources().getString(R.string.sketch_launcher_app_name_txt));
					break;
                }
				case R.string.subscription_settings_account_start_subscription: {
					Analytics.sendEvent("drawer_selection", "subscribe");
					Intent intent = new Intent(DashboardActivity.this, SubscriptionFeaturesActivity.class);
					startActivity(intent);
					break;
                }
				case R.string.drawer_visit_web_page: {
					Analytics.sendEvent("drawer_selection", "visit web page");
					Uri uri = Uri.parse(Constants.getWebPageUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
						Log.e("Sketch", "No browser available.", e);
                    }
					break;
				}
                case R.string.whats_new_header: {
					Analytics.sendEvent("drawer_selection", "what's new");
					Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tutorial_mode", TutorialActivity.TutorialMode.WHATS_NEW);
                    startActivity(intent);
                    break;
                }
            }
            // update selected item, then close the drawer_fragment
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

	/**
	 * Loads the current user asynchronously and redraws the drawer header only when the version or
	 * id changed. The avatar is center-cropped to the icon size on a worker thread; without a
	 * thumbnail URL the default avatar is shown.
	 */
	private void updateDrawerProfile() {
		UserInfo.getInstance().getUser().then(new SketchFuture.ResultListener<CollabServer.User>() {
			@Override
			public void onResult(CollabServer.User user) {
				if (user == null) {
					return;
				}
				// An unchanged version means nothing to redraw. With version -1 (no profile) the
				// id comparison is skipped.
				if (mProfileUserVersion == user.version &&
						(user.version == -1 || mProfileUserId.equals(user.id))) {
					return;
				}
				// A user with a name or user name shows both. A user with neither and version -1
				// shows the edit-profile prompt. Any other user keeps the previous text.
				if (user.name != null || user.userName != null) {
					mDrawerProfileName.setText(user.name);
                    mDrawerProfileUserName.setText(user.getUIUserName());
                    mDrawerProfileUserName.setVisibility(View.VISIBLE);

				} else if (user.version == -1) {
					mDrawerProfileName.setText(R.string.edit_profile);
					mDrawerProfileUserName.setText("");
                    mDrawerProfileUserName.setVisibility(View.GONE);
				}
				if (user.thumbUrl != null) {
					UserInfo.getInstance().getImage().then(new SketchFuture.ResultListener<Bitmap>() {
						@Override
						public void onResult(final Bitmap bitmap) {
							if (bitmap == null) {
								return;
							}
							final Resources resources = getResources();
							final int iconWidth = resources.getDimensionPixelSize(R.dimen.drawer_profile_icon_size);
							final int iconHeight = resources.getDimensionPixelSize(R.dimen.drawer_profile_icon_size);

							new AsyncTask<Void, Void, Bitmap>() {
								@Override
								protected Bitmap doInBackground(Void... params) {
									return ImageUtils.getCenterCroppedBitmap(bitmap, iconWidth, iconHeight);
								}

								@Override
								protected void onPostExecute(Bitmap croppedBitmap) {
									// The crop can finish after the activity has started
									// finishing, in which case the view is left alone.
									if (croppedBitmap == null || isFinishing()) {
										return;
									}
									mDrawerProfileIcon.setImageBitmap(croppedBitmap);
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				} else {
					mDrawerProfileIcon.setImageResource(R.drawable.default_avatar_small_40dp);
				}
				mProfileUserVersion = user.version;
				mProfileUserId = user.id;
			}
		});
	}

    /**
     * Rebuilds every drawer row from scratch, so badges, the login or logout row and its progress
     * state match the current settings. The drawer selection is then re-applied to the new
     * adapter.
     */
    private void updateDrawerContent() {
		List<DrawerItem> navDrawerItems = new ArrayList<>();
		navDrawerItems.add(new DrawerItem(getString(R.string.dashboard_explore_home), R.drawable.ic_home,
				DrawerItem.ItemType.WITH_ICON, R.string.dashboard_explore_home, true));
		navDrawerItems.add(new DrawerItem(getString(R.string.content_store), getStickerStoreIcon(),
				DrawerItem.ItemType.WITH_ICON, R.string.content_store, false));
		navDrawerItems.add(new DrawerItem(getString(R.string.dashboard_my_collaborations), R.drawable.ic_collaboration_dark,
				DrawerItem.ItemType.WITH_ICON, R.string.dashboard_my_collaborations, false));
		navDrawerItems.add(getLoginDrawerItem());
		navDrawerItems.add(new DrawerItem(DrawerItem.ItemType.DIVIDER));
		// Rows below the divider have no icon; each uses its string id as the item id that
		// onItemClick dispatches on.
		for (int id : new int[] {R.string.settings_title, R.string.subscription_settings_account_start_subscription,
				R.string.drawer_visit_web_page, R.string.whats_new_header}) {
			navDrawerItems.add(new DrawerItem(getString(id), DrawerItem.ItemType.WITHOUT_ICON, id));
		}
		mDrawerAdapter = new DrawerAdapter(this, navDrawerItems);
		mDrawerList.setAdapter(mDrawerAdapter);

		updateTitleAndDrawerSelection();
	}

	private int getStickerStoreIcon() {
		// isExplicitlyTrue is used, so a missing setting shows no badge.
		if (Settings.getInstance().isExplicitlyTrue("has_new_content")) {
            return R.drawable.ic_sticker_store_badge;
        }
        else {
            return R.drawable.ic_sticker_store;
        }
	}

	/**
	 * Shows sign-out when logged in and sign-in otherwise, with a spinner while a login or logout
	 * is running.
	 */
	private DrawerItem getLoginDrawerItem() {
		if (Auth.isLoggedIn(DashboardActivity.this)) {
			DrawerItem item = new DrawerItem(getString(R.string.dashboard_logout),
					R.drawable.ic_signout_light, DrawerItem.ItemType.WITH_ICON,
					R.string.dashboard_logout, false);
			item.showProgress(Auth.inProgress());
			return item;
		}
        else {
			DrawerItem item = new DrawerItem(getString(R.string.dashboard_login),
					R.drawable.ic_signin_light, DrawerItem.ItemType.WITH_ICON,
					R.string.dashboard_login, false);
			item.showProgress(Auth.inProgress());
			return item;
		}
	}

	/**
	 * Chooses the action by comparing the row's title with the login and logout strings. Without
	 * network only a toast is shown.
	 */
	private void handleDrawerLogin(DrawerItem item) {
		if (Network.isAvailable(this)) {
			if (item.getTitle().equals(getResources().getString(R.string.dashboard_login))) {
				startLogin();
            }
			else if (item.getTitle().equals(getResources().getString(R.string.dashboard_logout))) {
				startLogout();
			}
		}
        else {
			Network.showNotAvailableToast(DashboardActivity.this);
		}
	}

	/**
	 * Fetches client actions from the app service at most once per UPDATE_CHECK_INTERVAL and only
	 * with network access allowed, stores them, and shows those not yet viewed that are not meant
	 * for every app start.
	 */
	private void checkForUpdates() {
		Settings settings = Settings.getInstance();
		// Only check if network access is allowed
		if (!Network.isAvailable(this) || !settings.isExplicitlyTrue("network_access")) {
			return;
		}

		long lastCheck = settings.getLong(SETTING_LAST_UPDATE_CHECK, 0L);
		long currentTime = System.currentTimeMillis();

		// Check at most once per interval.
		if (lastCheck > currentTime - UPDATE_CHECK_INTERVAL && lastCheck <= currentTime) {
			return;
		}
        final Context ctx = getApplicationContext();
		new AsyncTask<Void, Void, List<ClientAction>>() {

			@Override
			protected List<ClientAction> doInBackground(Void... params) {
				try {
					HttpApiRequest request = new AppServiceApiRequest(HttpApiRequest.Method.GET,
							"client_actions");
					// The token is sent only when one exists; the request still goes out without
					// it.
					if (SyncSettingsHelper.getToken() != null) {
						request.addParam("token", SyncSettingsHelper.getToken());
					}
                    request.addParam("sketch_count", String.valueOf(LocalStorage.getInstance(ctx).count()));
                    try {
                        if (StringUtils.isNotEmpty("sketch_count")) {
                            request.addParam("ad_id", "sketch_count");
                        }
                    } catch (Exception e) {
						Log.e("Sketch", "Failed to get ad-id");
                    }
					HttpApiRequest.Response response = request.execute();
					if (response != null && response.isSuccess() && response.json != null) {
						JSONArray data = response.json.getJSONArray("data");
						if (data != null) {
							ClientActions.store(DashboardActivity.this, data);
						}
					}
                } catch (IOException | JSONException e) {
					Log.e("Sketch", "Failed to get client actions", e);
                    Analytics.sendException(e);
                } catch (InvalidTokenError e) {
                    Log.e("Sketch", "Failed to get client actions", e);
                }
				// Stored actions are filtered even when the request fails, so actions saved
				// earlier can still be shown.
				List<ClientAction> urgentActions = new ArrayList<>();
                List<ClientAction> actions = ClientActions.get(DashboardActivity.this);
                for (ClientAction action : actions) {
                    if (!action.urgency.equals(ClientAction.Urgency.POPUP_AT_EVERY_APP_START) && !action.viewed) {
                        urgentActions.add(action);
                    }
                }
                return urgentActions;
            }

            @Override
            protected void onPostExecute(List<ClientAction> actionsToShow) {
                // The check time is stored when the task completes, whether or not the request
                // succeeded, so a failing server is not asked again within the interval.
                settings.setLong(SETTING_LAST_UPDATE_CHECK, System.currentTimeMillis());

                showActionDialogs(actionsToShow);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * On each fresh start after the terms are accepted, shows every stored action marked for popup
	 * at every app start. The store is read on a worker thread.
	 */
	private void checkForMessagePrompt() {
        if (!SyncSettingsHelper.hasAcceptedTerms()) {
            return;
        }
        new AsyncTask<Void, Void, List<ClientAction>>() {
			@Override
			protected List<ClientAction> doInBackground(Void... params) {
                List<ClientAction> everyOpenActions = new ArrayList<>();
                List<ClientAction> actions = ClientActions.get(DashboardActivity.this);
                for (ClientAction action : actions) {
                    if (action.urgency.equals(ClientAction.Urgency.POPUP_AT_EVERY_APP_START)) {
                        everyOpenActions.add(action);
                    }
				}
                return everyOpenActions;
            }

            @Override
            protected void onPostExecute(List<ClientAction> actionsToShow) {
                showActionDialogs(actionsToShow);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Asks a retained DataFragment to verify the purchase, but only when the purchase state is
     * "purchased" and belongs to the logged-in user. The fragment is reused by tag, so re-creation
     * does not add a second one.
     */
    private void verifySubscription() {
        String purchaseState = SubscriptionInfo.getState();
        String purchasedUserId = SubscriptionInfo.getUserId();
        if ("purchased".equals(purchaseState) &&
                StringUtils.isNotEmpty(purchasedUserId) &&
                purchasedUserId.contentEquals(SyncSettingsHelper.getUserId())) {
            FragmentManager fm = getFragmentManager();
            DataFragment df = (DataFragment)fm.findFragmentByTag(DataFragment.TAG);
            if (df == null) {
                df = DataFragment.newInstance();
                df.setRetainInstance(true);
                fm.beginTransaction().add(df, DataFragment.TAG).commit();
            }
            df.verifySubscription();
        }
    }

    /**
     * Adds one dialog per action, tagged with its id. An action whose dialog is already added is
     * skipped, so duplicates in the list or a repeat call open nothing twice.
     */
    private void showActionDialogs(List<ClientAction> actionsToShow) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        for (ClientAction action : actionsToShow) {
            ClientActionDialog fragment =
                    (ClientActionDialog) getFragmentManager().findFragmentByTag(ClientActionDialog.TAG_PREFIX + action.id);
            if (fragment == null) {
                fragment = ClientActionDialog.newInstance(action.id);
            }
            if (!fragment.isAdded()) {
                getFragmentManager().beginTransaction()
                        .add(fragment, ClientActionDialog.TAG_PREFIX + action.id)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Each campaign check returns early unless its own setting is present and the dashboard is
     * ready. Several can fire in one call.
     */
    private void checkForCampaigns() {
        checkForCollaborationCampaign();
        checkForPublishedCampaign();
        checkForProfileShareCampaign();
    }

    /**
     * True while any of the three campaign settings is set.
     */
    private boolean checkIfCampaign() {
        final Settings settings = Settings.getInstance();
        return settings.getString("campaign_collaboration_url", null) != null ||
                settings.getString("campaign_publish_url", null) != null ||
                settings.getString("campaign_profile_id", null) != null;
    }

    /**
     * Drops all pending campaigns, used when the introduction goes offline or straight to a first
     * sketch.
     */
    private void clearCampaigns() {
        final Settings settings = Settings.getInstance();
        settings.setString("campaign_collaboration_url", null);
        settings.setString("campaign_publish_url", null);
        settings.setString("campaign_profile_id", null);
    }

    private void checkForCollaborationCampaign() {
        final Settings settings = Settings.getInstance();
        String collabUrl = settings.getString("campaign_collaboration_url", null);
        // The ticket dialog is added only with network, accepted terms and no dialog already
        // showing. The URL is left in Settings here for the dialog to use.
        if (collabUrl == null ||
                isFinishing() ||
                !Network.isAvailable(this) ||
                mDrawerInitOpen ||
                !SyncSettingsHelper.hasAcceptedTerms() ||
                getFragmentManager().findFragmentByTag("CollaborationTicketDialog") != null) {
            return;
        }
        // Stops the what's-new tutorial from opening over the campaign in the next onResume.
        if (mShowWhatsNew) {
            mShowWhatsNew = false;
        }
        CollaborationTicketDialog ticketFragment = CollaborationTicketDialog.newInstance();
        getFragmentManager().beginTransaction()
                .add(ticketFragment, "CollaborationTicketDialog")
                .commitAllowingStateLoss();
    }

    private void checkForPublishedCampaign() {
        final Settings settings = Settings.getInstance();
        String publishedUrl = settings.getString("campaign_publish_url", null);
        if (publishedUrl == null ||
                isFinishing() ||
                isDestroyed() ||
                !Network.isAvailable(this) ||
                mDrawerInitOpen ||
                !SyncSettingsHelper.hasAcceptedTerms()) {
            return;
        }

        if (mShowWhatsNew) {
            mShowWhatsNew = false;
        }
        final Uri publishUrl = Uri.parse(publishedUrl);
        // Cleared before loading, so the campaign runs once even if the sketch cannot be loaded.
        settings.setString("campaign_publish_url", null);

        final Activity activity = this;
        new AsyncTask<Void, Void, FeedItem>() {
            @Override
            protected FeedItem doInBackground(Void... voids) {
                // One retry when the first load returns null; a second null ends the campaign
                // quietly.
                FeedItem sketch = FeedClient.get().loadSketchFromUrl(FeedId.FeedType.USER, publishUrl);
                if (sketch == null) {
                    sketch = FeedClient.get().loadSketchFromUrl(FeedId.FeedType.USER, publishUrl);
                }
                return sketch;
            }

            @Override
            protected void onPostExecute(FeedItem sketch) {
                if (sketch == null || isFinishing() || isDestroyed()) {
                    return;
                }
                Analytics.sendEvent("feed_open_from", "campaign_publish_url");
                // The loaded sketch is wrapped in a one-item local feed so the preview activity
                // can open it like any feed entry.
                FeedId feedId = FeedClient.get().createLocalFeed(FeedId.FeedType.USER, Collections.singletonList(sketch));
                Intent feedIntent = new Intent(activity, FeedPreviewActivity.class);
                feedIntent.putExtra("sketch_uuid", sketch.id);
                feedIntent.putExtra("feed_id", feedId);
                startActivity(feedIntent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the profile named by the campaign once and clears the id first, so it does not reopen
     * on the next onStart.
     */
    private void checkForProfileShareCampaign() {
        final Settings settings = Settings.getInstance();
        String userId = settings.getString("campaign_profile_id", null);
        if (userId == null ||
                isFinishing() ||
                isDestroyed() ||
                !Network.isAvailable(this) ||
                mDrawerInitOpen ||
                !SyncSettingsHelper.hasAcceptedTerms()) {
            return;
        }

        if (mShowWhatsNew) {
            mShowWhatsNew = false;
        }
        settings.setString("campaign_profile_id", null);
        Intent intent = new Intent(DashboardActivity.this, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

	/**
	 * Publishes a shared local sketch for the messenger. It needs both the local id in
	 * INTENT_EXTRA_SHARE_ID and the image URI in EXTRA_STREAM, and otherwise does nothing.
	 */
	private void publishSketchForMessenger(Intent intent) {
		long id = intent.getLongExtra(INTENT_EXTRA_SHARE_ID, -1);
		if (id == -1) {
			return;
		}
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri == null) {
			return;
		}
		CollabUtils.publishSketchForMessenger(this, id, imageUri);
	}

    /**
     * Title shown in the action bar for each content type; the startup screen has none.
     */
    private String getFilterTitle(DashboardContentType contentType) {
        switch (contentType) {
            case HOME_SKETCH:
                return getString(R.string.dashboard_my_sketches);
            case GLOBAL_FEED:
                return getString(R.string.dashboard_explore);
            case MY_FEED:
                return getString(R.string.dashboard_explore_my_feed);
            case PROFILE:
                return getString(R.string.my_profile_title);
            case STARTUP:
                return "";
            default:
                throw new IllegalArgumentException("Unknown filter type");
        }
    }

    /**
     * Confirmation shown when the sync icon is tapped with sync disabled. OK enables sync and,
     * without a valid token, also starts login; cancel changes nothing.
     */
    public static class EnableSyncAlertFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
					.setTitle(R.string.settings_backup_sync_connect)
					.setMessage(R.string.confirm_backup_and_sync_enable)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							DashboardActivity activity = (DashboardActivity) getActivity();
							SyncSettingsHelper.setEnabled(true);
                            if (!SyncSettingsHelper.hasValidToken()) {
								activity.startLogin();
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
        }
    }

	/**
	 * Shows the cloud icon only on HOME_SKETCH and restarts its spin if a sync is running and no
	 * animation is attached. Elsewhere the icon is made invisible, which keeps its layout space,
	 * and its animation is removed.
	 */
	private void handleSyncView() {
		if (mSyncActionViewIcon == null) {
			return;
		}
		if (showSyncView()) {
            mSyncActionViewIcon.setVisibility(View.VISIBLE);
            if (mSyncOngoing && mSyncActionViewIcon.getAnimation() == null) {
                mSyncActionViewIcon.startAnimation(mSyncAnimation);
            }
        }
        else {
            mSyncActionViewIcon.setVisibility(View.INVISIBLE);
			mSyncActionViewIcon.clearAnimation();
		}
	}

    private boolean showSyncView() {
        return  sContentType == DashboardContentType.HOME_SKETCH;
    }

	private void updateDrawerMargins() {
		DrawerLayout.LayoutParams lp =
				(DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, the drawer list is pushed below the status bar by its height.
			lp.setMargins(0, SystemUIUtils.getStatusbarHeight(this), 0, 0);
			mDrawerList.setLayoutParams(lp);
		}
	}

    /**
     * Applies an action recorded by DashboardReceiver: show the user's feed scrolled to the top,
     * show the local sketches, or open the collaborations list. Nothing happens while finishing or
     * on the startup screen, and the action then stays pending.
     */
    private void handleReceiverBroadcast(String action) {
        if (isFinishing() || isDestroyed() ||
                sContentType == DashboardContentType.STARTUP) {
            return;
        }
        if ("com.bralelio.appimage.action.SHOW_FEED".equals(action)) {
            updateDashboardContent(DashboardContentType.MY_FEED);
            // MY_FEED holds a single tab, so index 0 is the feed fragment; it may not be
            // instantiated yet, hence the null check.
            FeedFragment fragment = (FeedFragment) mDashboardTabAdapter.getFragmentInstance(0);
            if (fragment != null) {
                fragment.scrollToTop(500);
            }
        } else if ("com.bralelio.appimage.action.SHOW_MY_SKETCHES".equals(action)) {
            updateDashboardContent(DashboardContentType.HOME_SKETCH);
        } else if ("com.bralelio.appimage.action.SHOW_COLLAB".equals(action)) {
            final Intent intent = new Intent(DashboardActivity.this, CollabListActivity.class);
            intent.putExtra("user_id", SyncSettingsHelper.getUserId());
            startActivity(intent);
        }
        updateTitleAndDrawerSelection();
        // Clearing the key marks the action as handled, so neither onResume nor the settings
        // listener replays it.
        Settings.getInstance().setString("dashboard_receiver_action", null);
    }

    private void reportUsageAnalytics() {
        // Reports the active tracker's session; called when a create button starts a new sketch.
        mUsageAnalyticsWrapper.report(this);
    }

    @Override
    public ExploreAnalytics getAnalyticsLogger() {
        return mUsageAnalyticsWrapper.getExploreAnalytics();
    }

    @Override
    public ProfileAnalytics getProfileAnalyticsLogger() {
        return mUsageAnalyticsWrapper.getProfileAnalytics();
    }

    /**
     * Fragments call these while scrolling: expanding shows the bottom button bar and collapsing
     * hides it.
     */
    @Override
    public void expandToolbars() {
        showBottomBar();
    }

    @Override
    public void collapseToolbars() {
        hideBottomBar();
    }

    /**
     * Content the dashboard can show. The names are persisted in Settings and read with valueOf,
     * so renaming a constant makes stored values fail to parse and fall back.
     */
    public enum DashboardContentType {
        HOME_SKETCH,
        GLOBAL_FEED,
        MY_FEED,
        STARTUP,
        PROFILE
    }
}
