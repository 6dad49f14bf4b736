/*
 * Shows one user's profile: a collapsing header with a two-page swipeable info pager, follower,
 * following and collaboration counts, and a paged grid of that user's sketches loaded through a
 * LoaderManager. The user's data comes from the server for other users, or from the UserInfo
 * singleton for one's own profile, and each result arrives in a listener field that fills the
 * header views. Pending futures are kept in a retained ProfileDataFragment, so a recreated view
 * re-attaches its listeners to the same work instead of starting it again. Follow and unfollow
 * change the buttons and counts before the server answers and roll them back on failure. The host
 * activity must implement DashboardBaseFragment.ProfileFragmentHandler, because nearly every
 * action reports to its ProfileAnalytics logger.
 */
package com.bralelio.appimage.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.activitylog.ActivityLogDialogFragment;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.ProfileAnalytics;
import com.bralelio.appimage.block.Block;
import com.bralelio.appimage.block.BlockUserDialogFragment;
import com.bralelio.appimage.collaboration.CollabListActivity;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.configuration.DebugConfig;
import com.bralelio.appimage.dashboard.DashboardBaseFragment;
import com.bralelio.appimage.dashboard.DashboardRecyclerFragment;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedFollowActivity;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.feed.FindActivity;
import com.bralelio.appimage.feed.FollowLimitDialog;
import com.bralelio.appimage.feed.RemoteFeedServer;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.profile.follow.FollowCallback;
import com.bralelio.appimage.profile.follow.FollowingCallback;
import com.bralelio.appimage.profile.follow.UnfollowDialog;
import com.bralelio.appimage.ui.ChooserIntentDialog;
import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.ui.ProfileImageView;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Shows the contents of profile.
 */
public class ProfileFragment extends DashboardRecyclerFragment implements LoaderManager.LoaderCallbacks<List<FeedItem>> {

    public static final String TAG = "ProfileFragment";
    /**
     * KEY_BOTTOM_BAR, KEY_USER and KEY_OWN_PROFILE are written to the saved instance state, while
     * KEY_USER_ID and KEY_HAS_BOTTOM_BAR are read from the arguments, so the bottom-bar flag
     * travels under two different keys depending on whether the fragment is new or restored.
     */
    private static final String KEY_BOTTOM_BAR = "bottom_bar";
    private static final String KEY_USER = "user";
    private static final String KEY_OWN_PROFILE = "own_profile";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_HAS_BOTTOM_BAR = "has_bottom_bar";
    /**
     * The three request codes let onActivityResult tell apart results from the follow lists, the
     * sketch preview and the collaboration list; they only need to differ from each other and from
     * codes that Auth.onActivityResult consumes first.
     */
    private static final int FOLLOW_REQUEST_CODE = 81;
    private static final int PREVIEW_REQUEST_CODE = 79;
    private static final int COLLABS_REQUEST_CODE = 82;
    /**
     * Despite its name, this is the prefetch threshold in onScrolled: more sketches are requested
     * once fewer than this many items remain below the visible ones.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Sets only the user id, so mActivityHasBottomBar stays false; use getArgumentsBundle when the
     * host shows a navigation bottom bar.
     */
    public static ProfileFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString(KEY_USER_ID, userId);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from resources in onCreateView; the grid uses this span count only once at least one
     * sketch is loaded, and one span while the list is empty.
     */
    private int mNumberOfColumns;
    /**
     * Guards against asking the loader for another page while one is in flight; set in onScrolled
     * and cleared in onLoadFinished or when a refresh cannot start for lack of network.
     */
    private boolean mIsLoading;
    /**
     * Retained fragment shared across configuration changes that holds the pending futures and the
     * time of the last server refresh of the own user.
     */
    private ProfileDataFragment mData;
    private GridLayoutManager mGridLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProfileAdapter mProfileAdapter;

    private AppCompatActivity mActivity;
    private String mUserId;
    /**
     * Last user shown; null until the first load or restore, and replaced through withFollowers
     * and withBlock copies as follow and block state change.
     */
    private CollabServer.User mUser;
    /**
     * True when the shown id equals the signed-in user's id; restored from saved state and also
     * set by followUser when a user follows themself after logging in.
     */
    private boolean mOwnProfile;
    private boolean mActivityHasBottomBar = false;
    /**
     * True between the start of the fade-out and the end of the fade-in in setImageViewBitmap;
     * setProfileImage skips new images while it is set.
     */
    private boolean mAnimationIsRunning = false;
    /**
     * Set after a restore so the next updateUserInfo reloads avatar and backdrop even when their
     * URLs match those of the restored user, then cleared there.
     */
    private boolean mReloadProfileImages = false;
    /**
     * Sketch id to scroll to once the next loader result arrives; onLoadFinished clears it after
     * one use.
     */
    private String mItemToFocus;

    private ImageView mBackdropImageView;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private TextView mNameTextView;
    private TextView mUserNameTextView;
    private View mAdminTextView;
    private View mAdminBulletTextView;
    private TextView mDescriptionTextView;
    private ProfileImageView mProfileImageView;
    private ProfileUserInfoAdapter mProfileInfoAdapter;
    private LinearLayout mPageIndicatorLayout;
    private ViewPager mViewPager;
    /**
     * Pixel sizes for the page indicator dots, read in onCreateView before setupPageIndicator
     * builds the dots.
     */
    private int mPageIndicatorPadding;
    private int mPageIndicatorSize;
    private TextView mCollabs;
    private TextView mNumberOfCollabs;
    private TextView mFollowers;
    private TextView mNumberFollowers;
    private TextView mFollowing;
    private TextView mNumberFollowing;
    private TextView mStatusTextView;
    private TextView mGenderTextView;
    private View mShareButton;
    private View mFollowButton;
    private ImageButton mFollowingButton;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    /**
     * Kept so onCreateOptionsMenu can remove the previous listener before adding a new one,
     * otherwise each menu rebuild would stack another listener on the app bar.
     */
    private AppBarLayout.OnOffsetChangedListener mAppBarOffsetListener;

    /**
     * Ten minutes, that is 600,000 ms; within this window after a server refresh loadOwnUserData
     * uses the locally cached user instead.
     */
    private static final long FRESH_DATA_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    /**
     * Id under which the sketch loader is registered and looked up again for refresh and paging.
     */
    private static final int SKETCH_LOADER_ID = 32;

    /**
     * Registered in onStart and removed in onStop for the own profile only; any change in UserInfo
     * reloads the locally cached user into the header.
     */
    private final Observer mProfileObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            loadOwnLocalUserData();
        }
    };

    /**
     * Receives the server load of another user's profile; a null user means the load failed and
     * the default avatar and backdrop are shown.
     */
    private final SketchFuture.ResultListener<CollabServer.User> mLoadUserCallback = new SketchFuture.ResultListener<CollabServer.User>() {
        @Override
        public void onResult(CollabServer.User user) {
            if (isAdded()) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Clears the finished future so onCreateView does not attach this listener again
                // to a completed load after a configuration change.
                mData.loadUser = null;
                if (user != null && user.showAsAdmin) {
                  mAdminTextView.setVisibility(View.VISIBLE);
                  mAdminBulletTextView.setVisibility(View.VISIBLE);
                } else {
                  mAdminTextView.setVisibility(View.GONE);
                  mAdminBulletTextView.setVisibility(View.GONE);
                }
                if(user != null){
                    updateUserInfo(user);
                    setupFollowButtons(user);
                    // Passes the server's sketch total so the adapter can size itself
                    // independently of how many sketches the loader has fetched so far.
                    mProfileAdapter.updateAdapter(user.nbrSketches);
                }else{
                    setDefaultProfileAndBackdrop();
                }

                // Block and unblock visibility in onPrepareOptionsMenu depend on mUser, so the
                // menu is rebuilt after each load.
                activity.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Receives the own user from UserInfo, either the local copy or the result of a server
     * refresh, and clears the pending future in mData.
     */
    private final SketchFuture.ResultListener<CollabServer.User> mLoadOwnUserCallback = new SketchFuture.ResultListener<CollabServer.User>() {
        @Override
        public void onResult(CollabServer.User user) {
            if (isAdded()) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                mData.loadOwnUser = null;
                if(user != null) {
                  // A user whose id differs from the shown id is ignored, so data for another
                  // signed-in account never overwrites this profile.
                  if (mUserId.equals(user.id)) {
                    updateUserInfo(user);
                    mProfileAdapter.updateAdapter(user.nbrSketches);
                  }
                }else{
                    setDefaultProfileAndBackdrop();
                }
                activity.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Attached with during() to the server refresh future, alongside mLoadOwnUserCallback attached
     * with then(); unlike that one it leaves mData.loadOwnUser untouched.
     */
    private final SketchFuture.ResultListener<CollabServer.User> mUpdateOwnUserCallback = new SketchFuture.ResultListener<CollabServer.User>() {
        @Override
        public void onResult(CollabServer.User user) {
            if (isAdded()) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if(user != null){
                    if(mUserId.equals(user.id)) {
                        updateUserInfo(user);
                        mProfileAdapter.updateAdapter(user.nbrSketches);
                    }
                }else{
                  setDefaultProfileAndBackdrop();
                }
                activity.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Shows a downloaded avatar of another user; a null bitmap leaves the current image and its
     * enabled state unchanged.
     */
    private final SketchFuture.ResultListener<Bitmap> mLoadBitmapCallback = new SketchFuture.ResultListener<Bitmap>() {
        @Override
        public void onResult(Bitmap bmp) {
            if (isAdded()) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                mData.loadBitmap = null;
                if (bmp != null) {
                    mProfileImageView.setImageBitmap(bmp);
                    mProfileImageView.setEnabled(true);
                }
            }
        }
    };

    /**
     * Receives a downloaded backdrop; setBackdropImage ignores null, so a failed download keeps
     * the current backdrop.
     */
    private final SketchFuture.ResultListener<Bitmap> mLoadBackdropCallback = new SketchFuture.ResultListener<Bitmap>() {
        @Override
        public void onResult(Bitmap bmp) {
            if (isAdded()) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                mData.loadBackdrop = null;
                setBackdropImage(bmp);
            }
        }
    };

    /**
     * Completes a follow request started in followUser, where the button swap and the follower
     * increment were already applied.
     */
    private final FollowCallback mFollowCallback = new FollowCallback() {
        @Override
        public void success() {
            // The request can finish after the activity closed or the fragment was removed, so
            // both views and mActivity are left alone then.
            if(mActivity.isFinishing() || mActivity.isDestroyed() || !isAdded()){
                return;
            }
            // Re-enables the Following button that followUser disabled, and shows the follower
            // count already incremented in mUser.
            mFollowingButton.setEnabled(true);
            updateCountTexts(mUser);
            Analytics.sendEvent("profile_follow_result", "succeeded");
        }

        @Override
        public void failure(RemoteFeedServer.FeedServerError feedServerError) {
            if(mActivity.isFinishing() || mActivity.isDestroyed() || !isAdded()){
                return;
            }
            // Rolls the followed flag and the follower count back and shows the Follow button again.
            mUser = mUser.withFollowers(false, mUser.nbrFollowers - 1);
            updateCountTexts(mUser);
            mFollowingButton.setVisibility(View.INVISIBLE);
            mFollowButton.setVisibility(View.VISIBLE);
            mFollowButton.setEnabled(true);
            // Error code 5000 carries the allowed and current follow counts in its additional info
            // and leads to the follow-limit dialog or toast; code 403 gets its own blocked-user
            // message; any other error, or no error object, gets the generic failure toast.
            if(feedServerError != null && feedServerError.getErrorCode() == 5000) {
                Map<String, String> addInfo = feedServerError.getAdditionalInfo();
                int limit = StringUtils.asInt(addInfo.get("limit"));
                int current = StringUtils.asInt(addInfo.get("current"));
                showFollowLimitDialog(current, limit);
            } else if(feedServerError != null && feedServerError.getErrorCode() == 403) {
                Toast.makeText(mActivity, R.string.user_blocked_follow, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivity, getString(R.string.follow_failed, mUser.name), Toast.LENGTH_LONG).show();
            }
            Analytics.sendEvent("profile_follow_result", "failed");
        }
    };

    /**
     * Drives the unfollow dialog: unfollowClicked applies the change on confirmation, and success,
     * failure or canceled then settle the buttons.
     */
    private final FollowingCallback mFollowingCallback = new FollowingCallback() {
        @Override
        public void success() {
            // we already called "unfollowing" when we pressed the unfollow confirmation dialog so
            // just enable it again
            mFollowButton.setEnabled(true);
            Analytics.sendEvent("profile_unfollow_result", "succeeded");
        }

        @Override
        public void failure(RemoteFeedServer.FeedServerError feedServerError) {
            // Undoes the decrement and the button swap made in unfollowClicked, restoring the
            // followed state and the previous count.
            mUser = mUser.withFollowers(true, mUser.nbrFollowers + 1);
            updateCountTexts(mUser);
            mFollowingButton.setEnabled(true);
            mFollowingButton.setVisibility(View.VISIBLE);
            mFollowButton.setVisibility(View.INVISIBLE);
            Toast.makeText(mActivity, getString(R.string.unfollow_failed, mUser.name), Toast.LENGTH_LONG).show();
            Analytics.sendEvent("profile_unfollow_result", "failed");
        }

        @Override
        public void canceled() {
            // set back following button
            mUser = mUser.withFollowers(true, mUser.nbrFollowers);
            // Only the followed flag is set back, with the count unchanged, since nothing was
            // decremented before the dialog was canceled.
            mFollowingButton.setEnabled(true);
            mFollowingButton.setVisibility(View.VISIBLE);
            mFollowButton.setVisibility(View.INVISIBLE);
            Analytics.sendEvent("profile_unfollow_result", "canceled");
        }

        @Override
        public void unfollowClicked() {
            Analytics.sendEvent("unfollow", "profile");
            // we set to be unfollowing before we take action
            mUser = mUser.withFollowers(false, mUser.nbrFollowers - 1);
            updateCountTexts(mUser);
            getUsageAnalytics().followAction(false);
            // The Follow button stays disabled until success re-enables it, so the user cannot
            // follow again while the unfollow is still in flight.
            mFollowButton.setEnabled(false);
            mFollowButton.setVisibility(View.VISIBLE);
            mFollowingButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Marks mUser as blocked only when the fragment is still added; the failure toast uses the
     * application context so it can show even after the fragment is gone.
     */
    private final SketchFuture.ResultListener<Boolean> mBlockUserCallback = new SketchFuture.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean success) {
            if (isAdded()) {
                if (success) {
                    mUser = mUser.withBlock(true);
                }
            }
            if (!success) {
                Toast.makeText(mActivity.getApplicationContext(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same as the block result, but clears the blocked flag and reports the unblock to analytics
     * only on success.
     */
    private final SketchFuture.ResultListener<Boolean> mUnblockUserCallback = new SketchFuture.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean success) {
            if (isAdded()) {
                if (success) {
                    mUser = mUser.withBlock(false);
                    getUsageAnalytics().blockClickAction(false);
                }
            }
            if (!success) {
                Toast.makeText(mActivity.getApplicationContext(), R.string.sketch_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Called by the block confirmation dialog; the block runs only after Auth.withLogin has a
     * signed-in user, and the application context is captured so the call does not hold the
     * activity.
     */
    private final BlockUserDialogFragment.BlockUserListener mBlockUserListener = new BlockUserDialogFragment.BlockUserListener() {
        @Override
        public void onBlock(String userId) {
            final Context context = mActivity.getApplicationContext();
            Auth.withLogin(ActivityWrapper.of(ProfileFragment.this),
                    () -> {
                        Block.blockUser(context, userId, mBlockUserCallback);
                        getUsageAnalytics().blockClickAction(true);
                    }, "profile_block");
        }
    };

    /**
     * Writes the three counts and their plural labels and pushes sketch, follower and following
     * totals to analytics; a null user shows zeros everywhere.
     */
    private void updateCountTexts(final CollabServer.User user) {
        int nbrCollaborations = 0;
        int nbrSketches = 0;
        int nbrFollowers = 0;
        int nbrFollowing = 0;

        if (user != null) {
            nbrCollaborations = user.nbrCollaborations;
            nbrSketches = user.nbrSketches;
            nbrFollowers = user.nbrFollowers;
            nbrFollowing = user.nbrFollowing;
        }

        Locale localDefault = Locale.getDefault();
        mNumberOfCollabs.setText(String.format(localDefault, "%d", nbrCollaborations));
        mNumberFollowers.setText(String.format(localDefault, "%d", nbrFollowers));
        mNumberFollowing.setText(String.format(localDefault, "%d", nbrFollowing));

        // Plural resources need an attached, live activity, so the labels are skipped while the
        // activity is finishing or destroyed, even though the numbers were already set.
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            mCollabs.setText(getResources().getQuantityString(R.plurals.profile_collaboration, nbrCollaborations));
            mFollowers.setText(getResources().getQuantityString(R.plurals.profile_followers, nbrFollowers));
            mFollowing.setText(getResources().getQuantityString(R.plurals.profile_following, nbrFollowing));
        }
        // The sketch count is only reported to analytics here; no count view shows it.
        getUsageAnalytics().setSketches(nbrSketches);
        getUsageAnalytics().setFollowers(nbrFollowers);
        getUsageAnalytics().setFollowing(nbrFollowing);

    }

    /**
     * Loads another user's avatar from thumbUrl through the shared memory and file caches, using
     * the URL itself as the cache key.
     */
    private void setUserImage(final CollabServer.User user) {
        if (mActivity.isFinishing()) {
            return;
        }
        SketchFuture<Bitmap> profileFuture = ImageLoader.builder(getActivity())
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(getActivity()))
                .build()
                .load(user.thumbUrl, Uri.parse(user.thumbUrl));

        // Stored in mData so a recreated view can attach mLoadBitmapCallback to the same download
        // in onCreateView.
        profileFuture.then(mLoadBitmapCallback);
        mData.loadBitmap = profileFuture;
    }

    /**
     * Installs the follow and unfollow click handlers and shows exactly one of the two buttons
     * according to user.followed; with a null user both stay invisible.
     */
    private void setupFollowButtons(final CollabServer.User user) {
        if (user != null) {
            mFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followUser();
                    getUsageAnalytics().followAction(true);
                }
            });
            mFollowButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SystemUIUtils.displayContentDescriptionForView(v);
                    return true;
                }
            });
            mFollowingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnfollowDialog();
                }
            });
            mFollowingButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SystemUIUtils.displayContentDescriptionForView(v);
                    return true;
                }
            });
            // The two buttons are swapped with INVISIBLE rather than GONE, so the header keeps its
            // layout when they change.
            if (user.followed) {
                mFollowButton.setVisibility(View.INVISIBLE);
                mFollowingButton.setVisibility(View.VISIBLE);
            } else {
                mFollowingButton.setVisibility(View.INVISIBLE);
                mFollowButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Both buttons hidden when no user is known, since there is nobody to follow.
            mFollowButton.setVisibility(View.INVISIBLE);
            mFollowingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the follower or following list for the shown user after ensuring login; the action
     * string chooses which list.
     */
    private void startFollowActivity(final String action) {
        Auth.withLogin(ActivityWrapper.of(mActivity),
                () -> {
                    // The login step can finish after the fragment was removed, and
                    // startActivityForResult on a detached fragment is not allowed, hence the
                    // isAdded check.
                    if (isAdded()) {
                        Intent followIntent = new Intent();
                        followIntent.setAction(action);
                        followIntent.setClass(mActivity, FeedFollowActivity.class);
                        followIntent.putExtra("user_id", mUserId);
                        startActivityForResult(followIntent, FOLLOW_REQUEST_CODE);
                    }
                }, "profile_show_follow");
    }

    /**
     * Opens the collaboration list for the shown user once a login is ensured; the result comes
     * back under COLLABS_REQUEST_CODE and refreshes the own profile's counts.
     */
    private void startCollabListActivity() {
        Auth.withLogin(ActivityWrapper.of(mActivity),
                () -> {
                    if (isAdded()) {
                        Intent collabListIntent = new Intent();
                        collabListIntent.setClass(mActivity, CollabListActivity.class);
                        collabListIntent.putExtra("user_id", mUserId);
                        startActivityForResult(collabListIntent, COLLABS_REQUEST_CODE);
                    }
                }, "profile_show_collab_list");
    }

    /**
     * Disables the Following button while the dialog is open; the dialog's callbacks re-enable it,
     * and onViewCreated reconnects mFollowingCallback to a dialog restored after recreation.
     */
    private void showUnfollowDialog() {
        if (Network.isAvailable(mActivity)) {
            mFollowingButton.setEnabled(false);
            UnfollowDialog unfollowDialog = UnfollowDialog.newInstance(mUser);
            mActivity.getFragmentManager().beginTransaction().add(unfollowDialog, UnfollowDialog.TAG).commitAllowingStateLoss();
            // The callback is set after the add is committed, which works because the commit is
            // carried out later on the main thread, not at this call.
            unfollowDialog.setCallback(mFollowingCallback);
        } else {
            Network.showNotAvailableToast(mActivity);
        }

    }

    /**
     * Shows the full dialog only when the current count is above the limit and the activity is
     * alive, e.g. current 201 and limit 200; current 200 with limit 200 gets the short toast
     * instead.
     */
    private void showFollowLimitDialog(int current, int limit) {
        final Activity activity = getActivity();
        if(current > limit && activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            FollowLimitDialog dialog = FollowLimitDialog.newInstance(current, limit);
            activity.getFragmentManager().beginTransaction().add(dialog, FollowLimitDialog.TAG).commitAllowingStateLoss();
        } else {
            Toast.makeText(mActivity, getString(R.string.follow_limit2, limit), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the shown user, updating the buttons first and the count once login succeeds, then
     * sending the request and passing its outcome to mFollowCallback.
     */
    private void followUser() {
        if (Network.isAvailable(mActivity)) {
            // we change button before we take action
            mFollowButton.setVisibility(View.INVISIBLE);
            mFollowingButton.setVisibility(View.VISIBLE);
            mFollowingButton.setEnabled(false);

            Auth.withLogin(ActivityWrapper.of(mActivity),
                    result -> {
                        // Login may lead to the login screen and return later, so the follow
                        // itself happens only on a successful result.
                        if (result == Result.SUCCESS) {
                            // A user who logs in from their own profile cannot follow themself;
                            // the fragment switches to own-profile mode and hides the Following
                            // button instead.
                            if (SyncSettingsHelper.getUserId().equals(mUser.id)) {
                                mOwnProfile = true;
                                mProfileImageView.setEnabled(true);
                                mFollowingButton.setVisibility(View.INVISIBLE);
                            } else {
                                Analytics.sendEvent("follow", "profile");
                                // The count is raised before the server replies;
                                // mFollowCallback.failure lowers it again if the request fails.
                                mUser = mUser.withFollowers(true, mUser.nbrFollowers + 1);
                                FeedClient.get().followUser(mUser.id)
                                        .then(followResult -> {
                                            if (followResult != null) {
                                                if (followResult.success) {
                                                    mFollowCallback.success();
                                                } else {
                                                    mFollowCallback.failure(followResult.error);
                                                }
                                            } else {
                                                // A null result is treated as a failure without an
                                                // error object, which ends in the generic failure
                                                // toast.
                                                mFollowCallback.failure(null);
                                            }
                                        });
                            }
                        } else {
                            // not logged in
                            mFollowingButton.setVisibility(View.INVISIBLE);
                            mFollowButton.setVisibility(View.VISIBLE);
                            mFollowButton.setEnabled(true);
                        }
                    }, "profile_follow");
            // Runs right after starting the login flow, so it shows whatever mUser holds at this
            // moment.
            updateCountTexts(mUser);
        } else {
            Network.showNotAvailableToast(mActivity);
        }
    }

    /**
     * Refreshes the own user from the server when the last refresh is older than
     * FRESH_DATA_TIMEOUT, otherwise reads the local copy; e.g. last refresh at 1,000,000 ms and
     * now 1,300,000 ms gives 1,600,000 < 1,300,000, false, so the local copy is used.
     */
    private void loadOwnUserData() {
        if(mData.lastOwnUserUpdate + FRESH_DATA_TIMEOUT < System.currentTimeMillis()) {
            mData.lastOwnUserUpdate = System.currentTimeMillis();
            SketchFuture<CollabServer.User> ownUserFuture = UserInfo.getInstance().updateFromServer();
            // The refresh time is stored before the request, so repeated calls within ten minutes
            // do not start a second server load even if this one is still running.
            ownUserFuture.during(mUpdateOwnUserCallback);
            ownUserFuture.then(mLoadOwnUserCallback);
            mData.loadOwnUser = ownUserFuture;
        } else {
            loadOwnLocalUserData();
        }
    }

    /**
     * Reads the cached own user from UserInfo; used for the first load in onStart, by the profile
     * observer, and when the server refresh is still fresh.
     */
    private void loadOwnLocalUserData() {
        SketchFuture<CollabServer.User> ownUserFuture = UserInfo.getInstance().getUser();
        ownUserFuture.then(mLoadOwnUserCallback);
        mData.loadOwnUser = ownUserFuture;
    }

    /**
     * A new loader fetches the sketches of mUserId, which therefore must be set in onCreate before
     * initLoader runs in onActivityCreated.
     */
    @Override
    public Loader<List<FeedItem>> onCreateLoader(int id, Bundle args) {
        return new UserSketchesLoader(getActivity(), mUserId);
    }

    /**
     * Sets up the grid for the loaded sketches, hands them to the adapter, ends the loading state
     * and scrolls to a pending item.
     */
    @Override
    public void onLoadFinished(final Loader<List<FeedItem>> loader, List<FeedItem> data) {
        if (data != null) {
            // With three columns and some sketches the grid has three spans; with no sketches one
            // span, so the single item fills the width.
            int spanCount = data.isEmpty() ? 1 : mNumberOfColumns;
            mGridLayoutManager.setSpanCount(spanCount);
            final int spanCountFinal = spanCount;
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Position 0 always takes the whole row, e.g. three spans out of three, while
                    // every other item takes one span.
                    return position == 0 ? spanCountFinal : 1;
                }
            });
          int nbrSketches;
            if (mUser != null) {
                nbrSketches = mUser.nbrSketches;
            } else if (!data.isEmpty()) {
                // Without a loaded user, show as many sketches as were loaded
                nbrSketches = data.size();
            } else {
                nbrSketches = 0;
            }
            // The total comes from the server's count when the user is known, so the adapter can
            // account for sketches not loaded yet; otherwise the loaded size or zero is used.
            mProfileAdapter.updateAdapter(data, nbrSketches);
        }
        mIsLoading = false;
        mSwipeRefreshLayout.setRefreshing(false);
        // Focus has to wait for data because focusItem looks the id up in the adapter and returns
        // without scrolling when it is not found.
        if (StringUtils.isNotEmpty(mItemToFocus)) {
            focusItem(mItemToFocus);
            mItemToFocus = null;
        }
    }

    /**
     * Clears the adapter when the loader's data is released, so no stale list stays on screen.
     */
    @Override
    public void onLoaderReset(Loader<List<FeedItem>> loader) {
        mProfileAdapter.updateAdapter(null, 0);
    }

    /**
     * Reconnects state that does not survive recreation and starts listening for own-profile
     * changes.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A block dialog restored by the fragment manager no longer has its listener, so it is set
        // again here before the dialog can report a choice.
        final BlockUserDialogFragment blockDialog = (BlockUserDialogFragment) getFragmentManager().findFragmentByTag(BlockUserDialogFragment.TAG);
        if (blockDialog != null) {
            blockDialog.setListener(mBlockUserListener);
        }

        if (mOwnProfile) {
            UserInfo.getInstance().addObserver(mProfileObserver);
            // initial load of user data if this is our own profile
            loadOwnLocalUserData();
        }
    }

    /**
     * Mirrors onStart, so the singleton UserInfo does not keep notifying a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mOwnProfile) {
            UserInfo.getInstance().deleteObserver(mProfileObserver);
        }
    }

    /**
     * Resolves which user to show and whether it is the signed-in user, from saved state after
     * recreation or from the arguments on first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The id from the arguments is only a fallback; when a saved user exists its id
            // replaces it, so a later change of mUserId, e.g. by followUser, survives recreation.
            mUserId = getArguments().getString(KEY_USER_ID);
            mUser = (CollabServer.User) savedInstanceState.getSerializable(KEY_USER);
            if (mUser != null) {
                // mUserId of mUser can differ from "mUserId". Just a sanity check
                mUserId = mUser.id;
                mReloadProfileImages = true;
            } else {
                Log.w(TAG, "Could not extract the user from savedInstanceState");
            }
            mOwnProfile = savedInstanceState.getBoolean(KEY_OWN_PROFILE);
            mActivityHasBottomBar = savedInstanceState.getBoolean(KEY_BOTTOM_BAR);
        } else {
            Bundle arguments = getArguments();
            mUserId = arguments.getString(KEY_USER_ID);
            mActivityHasBottomBar = arguments.getBoolean(KEY_HAS_BOTTOM_BAR, false);
            // The own-profile flag is fixed here by comparing with the signed-in user's id; a null
            // or differing id gives false.
            mOwnProfile = TextUtils.equals(mUserId, SyncSettingsHelper.getUserId());
        }
        getUsageAnalytics().setProfileOwner(mOwnProfile);
    }

    /**
     * Builds the header, count rows, pull-to-refresh and sketch grid, and reconnects listeners to
     * loads still pending in the retained data fragment.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile, container, false);
        // The data fragment is looked up by tag first, so after rotation the same retained
        // instance with its pending futures is reused instead of a new empty one.
        mData = (ProfileDataFragment) getFragmentManager().findFragmentByTag(ProfileDataFragment.TAG);
        if (mData == null) {
            mData = new ProfileDataFragment();
            mData.setRetainInstance(true);
            getFragmentManager().beginTransaction().add(mData, ProfileDataFragment.TAG).commitAllowingStateLoss();
        }

        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        mToolbar = (Toolbar) rootView.findViewById(R.id.profile_toolbar);
        if (mActivityHasBottomBar) {
            mToolbar.setNavigationIcon(R.drawable.ic_drawer_dark);
        }
        mPageIndicatorPadding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_default);
        mPageIndicatorSize = getResources().getDimensionPixelSize(R.dimen.profile_header_page_indicator_size);
        mPageIndicatorLayout = (LinearLayout) rootView.findViewById(R.id.pageIndicatorLayout);
        List<View> headerPages = getProfileHeaderPages();
        mProfileInfoAdapter = new ProfileUserInfoAdapter(headerPages);
        mViewPager = (ViewPager) rootView.findViewById(R.id.profile_viewpager);
        // The pager starts locked; updateUserInfo unlocks it only when the about page has gender
        // or description to show.
        enableViewPager(false);
        mViewPager.setPageTransformer(true, new FadingPageTransformer());
        mViewPager.setAdapter(mProfileInfoAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // NO OP
            }

            @Override
            public void onPageSelected(int position) {
                // unselect the selected page indicator
                for (int i = 0; i < mProfileInfoAdapter.getCount(); i++) {
                    // Indicators are found by their Integer tag, the page index set in
                    // setupPageIndicator; a missing view is skipped by both this check and
                    // setSelectedState.
                    ImageView indicator = (ImageView) mPageIndicatorLayout.findViewWithTag(i);
                    if (indicator != null && indicator.isSelected()) {
                        setSelectedState(indicator, false);
                    }
                }

                // select current page indicator
                ImageView newSelected = (ImageView) mPageIndicatorLayout.findViewWithTag(position);
                setSelectedState(newSelected, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // NO OP
            }
        });
        mBackdropImageView = (ImageView) rootView.findViewById(R.id.profile_backdrop);
        mNumberOfCollabs = (TextView) rootView.findViewById(R.id.profile_collab_count);
        mCollabs = (TextView) rootView.findViewById(R.id.profile_collabs);
        mNumberFollowers = (TextView) rootView.findViewById(R.id.profile_followers_count);
        mFollowers = (TextView) rootView.findViewById(R.id.profile_followers);
        mNumberFollowing = (TextView) rootView.findViewById(R.id.profile_following_count);
        mFollowing = (TextView) rootView.findViewById(R.id.profile_following);
        // Fills the counts at once, with zeros before a user is loaded or from the restored user
        // after recreation.
        updateCountTexts(mUser);

        View followersContainer = rootView.findViewById(R.id.profile_followers_container);
        followersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three count rows ignore taps until a user is loaded.
                if (mUser != null) {
                    Analytics.sendEvent("user_profile", "followers");
                    startFollowActivity("com.bralelio.appimage.action.SHOW_FOLLOWERS");
                }
            }
        });

        View followingContainer = rootView.findViewById(R.id.profile_following_container);
        followingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    Analytics.sendEvent("user_profile", "following");
                    startFollowActivity("com.bralelio.appimage.action.SHOW_FOLLOWING");
                }
            }
        });

        View collabsContainer = rootView.findViewById(R.id.profile_collabs_container);
        collabsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    Analytics.sendEvent("user_profile", "collabs");
                    startCollabListActivity();
                }
            }
        });

        // Pull-to-refresh asks the existing loader to reload; the spinner stops in onLoadFinished.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.profile_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Analytics.sendEvent("pull_to_refresh", "user");

            Activity activity = getActivity();
            if (Network.isAvailable(activity)) {
                UserSketchesLoader loader = (UserSketchesLoader) (Object) getLoaderManager().getLoader(SKETCH_LOADER_ID);
                // A missing loader is skipped, leaving the spinner running until another load
                // finishes.
                if (loader != null) {
                    loader.forceRefresh();
                }
            } else {
                // Without network no load starts, so the spinner and the loading flag must be
                // reset here or onScrolled would never request more pages.
                mSwipeRefreshLayout.setRefreshing(false);
                mIsLoading = false;
                Network.showNotAvailableToast(activity);
            }
        });

        mNumberOfColumns = getResources().getInteger(R.integer.profile_items_column_count);
        mProfileAdapter = new ProfileAdapter(getActivity());
        mGridLayoutManager = new GridLayoutManager(getActivity(), mNumberOfColumns);
        // Starts with a single span until onLoadFinished knows whether there are sketches; the
        // number of columns is still passed to the item decoration.
        mGridLayoutManager.setSpanCount(1);
        mGridLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.profile_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(mNumberOfColumns,
                getResources().getDimensionPixelSize(R.dimen.dashboard_grid_spacing), true,
                mProfileAdapter::getItemDecorationInfo));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Each time scrolling stops, analytics records it, and the app bar expands if the
                // top of the list is fully in view.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    logAnalyticsNavigateAction();
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstCompletelyVisibleItem = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItem = mGridLayoutManager.findLastVisibleItemPosition();
                    // Expands only when item 0 is completely visible and the last item is not,
                    // i.e. the list is scrolled to its top and is longer than the screen.
                    if (firstCompletelyVisibleItem == 0 && lastVisibleItem != mProfileAdapter.getItemCount() - 1) {
                        mAppBarLayout.setExpanded(true, true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = mRecyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

                // Example: 120 items, first visible 60, 12 on screen gives 48 below the visible
                // ones, fewer than 50, so the next page is requested.
                if (totalItemCount - firstVisibleItem - visibleItemCount < PAGE_SIZE) {
                    if (!mIsLoading) {
                        mIsLoading = true;
                        UserSketchesLoader loader = (UserSketchesLoader) (Object) getLoaderManager().getLoader(SKETCH_LOADER_ID);
                        // mIsLoading stays true until onLoadFinished runs, so scrolling does not
                        // pile up further requests.
                        loader.loadMore();
                    }
                }

                if (mActivityHasBottomBar) {
                    // Let the toolbars react to scrolling only when there is a navigation bottom bar and more
                    // than two rows of items
                    if (mProfileAdapter.getItemCount() > 2 * mNumberOfColumns) {
                        handleToolbars(firstVisibleItem, visibleItemCount);
                    }
                }
            }
        });

        // Opens the sketch preview for the tapped sketch; the preview can return a sketch id that
        // focusItem scrolls to.
        mProfileAdapter.setOnItemClickListener((view, sketch) -> {

            if (Network.isAvailable(mActivity) && sketch != null) {
                String uuid = sketch.id;
                Intent intent = new Intent(mActivity, ProfilePreviewActivity.class);
                intent.putExtra("sketch_uuid", uuid);
                intent.putExtra("user_id", mUserId);
                startActivityForResult(intent, PREVIEW_REQUEST_CODE);
            } else {
                Network.showNotAvailableToast(mActivity);
            }
        });
        mRecyclerView.setAdapter(mProfileAdapter);
        setupPageIndicator();

        // Reattaches listeners to loads begun by a previous view; each listener clears its field
        // when done, so finished loads are not attached again.
        if (mData.loadUser != null) {
            mData.loadUser.then(mLoadUserCallback);
        }
        if (mData.loadOwnUser != null) {
            mData.loadOwnUser.then(mLoadOwnUserCallback);
        }
        if (mData.loadBitmap != null) {
            mData.loadBitmap.then(mLoadBitmapCallback);
        }
        return rootView;
    }

    /**
     * Chooses how the header gets its data: the restored user after recreation, UserInfo for an
     * editable own profile, or a fresh server load for anyone else.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            if (mUser != null) {
                updateUserInfo(mUser);
                if (!isProfileEditable()) {
                    // follow buttons are only set up for profiles that are not editable
                    setupFollowButtons(mUser);
                }
                if (mUser != null && mUser.showAsAdmin) {
                  mAdminTextView.setVisibility(View.VISIBLE);
                  mAdminBulletTextView.setVisibility(View.VISIBLE);
                } else {
                  mAdminTextView.setVisibility(View.GONE);
                  mAdminBulletTextView.setVisibility(View.GONE);
                }
            } else {
                // no user - get default image's
                setDefaultProfileAndBackdrop();
            }
            // A restored unfollow dialog gets its callback back, and the Following button stays
            // disabled while it is open, matching showUnfollowDialog.
            UnfollowDialog unfollowDialog = (UnfollowDialog) getFragmentManager().findFragmentByTag(UnfollowDialog.TAG);
            if (unfollowDialog != null) {
                unfollowDialog.setCallback(mFollowingCallback);
                mFollowingButton.setEnabled(false);
            }
        } else if (isProfileEditable()) {
            // Own profile with a signed-in user: loads from UserInfo, refreshing from the server
            // if the last refresh is older than ten minutes.
            loadOwnUserData();
        } else {
            final Context context = getActivity().getApplicationContext();
            // Loads the user without the cache on the thread pool; the future is kept in mData so
            // a recreated view can reattach mLoadUserCallback.
            SketchFuture<CollabServer.User> userFuture = new SketchFuture<>(() -> CollabUtils.newServerConnection(context).loadUser(mUserId, CollabServer.CachePolicy.NO_CACHE, 15));
            userFuture.then(mLoadUserCallback);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(userFuture);
            mData.loadUser = userFuture;
        }
    }

    /**
     * Starts or reconnects the sketch loader once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The publishes cache is reset only on a first creation with a known user id, so a
        // configuration change keeps the already loaded sketches.
        if (savedInstanceState == null && StringUtils.isNotEmpty(mUserId)){
            FeedClient.get().resetUserPublishesCacheIfNeeded(mUserId);
        }
        // initLoader reuses an existing loader with this id after recreation and delivers its last
        // data to onLoadFinished.
        getLoaderManager().initLoader(SKETCH_LOADER_ID, new Bundle(), this);
    }

    /**
     * The user object and both flags are saved so onCreate and onViewCreated can redraw the header
     * without waiting for the network.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUser != null) {
            outState.putSerializable(KEY_USER, mUser);
        }
        outState.putBoolean(KEY_OWN_PROFILE, mOwnProfile);
        outState.putBoolean(KEY_BOTTOM_BAR, mActivityHasBottomBar);
    }

    /**
     * The toolbar is installed each time the fragment resumes, making it the activity's action bar
     * with an up button.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (isProfileEditable()) {
            // Allow screenshot of my own profile or if in debug mode
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            // FLAG_SECURE keeps other users' profiles out of screenshots and screen recordings
            // unless the debug setting allows them.
            if (!DebugConfig.isScreenshotEnabled()) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * Auth gets the first look at every result, since login flows started from this fragment
     * return here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        }
        switch (requestCode) {
            case PREVIEW_REQUEST_CODE:
                // The preview returns the id of the sketch the user ended on, and the grid scrolls
                // to it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    focusItem(data.getStringExtra("sketch_uuid"));
                }
                break;
            case FOLLOW_REQUEST_CODE:
            case COLLABS_REQUEST_CODE:
                // Following, unfollowing or collaborating in those screens can change the own
                // counts, so the own user is reloaded, from the server once the ten-minute window
                // has passed.
                if (isProfileEditable()) {
                    loadOwnUserData();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inflates the options menu and ties the toolbar icons and header fade to the app bar's expand
     * and collapse.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_options, menu);
        // changing toolbar icons and header alpha while the app bar collapses or expands
        mAppBarLayout.removeOnOffsetChangedListener(mAppBarOffsetListener);
        // Expanded shows dark icons over the backdrop and collapsed shows light ones; the
        // navigation icon is the drawer with a bottom bar and the back arrow without.
        mAppBarOffsetListener = new AppbarStateChangeListener() {
            @Override
            void stateChanged(AppBarLayout appBarLayout, State state) {
                switch (state) {
                    case EXPANDED:
                        mToolbar.setOverflowIcon(ContextCompat.getDrawable(mActivity, R.drawable.ic_option_dark));
                        if (mActivityHasBottomBar) {
                            mToolbar.setNavigationIcon(R.drawable.ic_drawer_dark);
                        } else {
                            mToolbar.setNavigationIcon(R.drawable.ic_back_dark);
                        }
                        updateSearchIcon(R.drawable.ic_search_dark);
                        updateNotificationIcon(AppbarStateChangeListener.State.EXPANDED);
                        break;
                    case COLLAPSED:
                        mToolbar.setOverflowIcon(ContextCompat.getDrawable(mActivity, R.drawable.ic_option_light));
                        if (mActivityHasBottomBar) {
                            mToolbar.setNavigationIcon(R.drawable.ic_drawer_light);
                        } else {
                            mToolbar.setNavigationIcon(R.drawable.ic_back_light);
                        }
                        updateSearchIcon(R.drawable.ic_search_light);
                        updateNotificationIcon(AppbarStateChangeListener.State.COLLAPSED);
                        break;
                }
            }

            @Override
            void updateAlpha(AppBarLayout appBarLayout, int alpha) {
                // Fades the info pager as the app bar collapses; with a total scroll range of 400
                // and an offset of -100 the alpha is 1 - 100/400 = 0.75.
                float value = 1.f - (float) Math.abs(alpha) / appBarLayout.getTotalScrollRange();
                mViewPager.setAlpha(value);
            }
        };
        mAppBarLayout.addOnOffsetChangedListener(mAppBarOffsetListener);
    }

    /**
     * Shows only the options that fit the profile's owner, login state and block state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemEdit = menu.findItem(R.id.profile_option_edit);
        MenuItem itemBlock = menu.findItem(R.id.profile_option_block);
        MenuItem itemUnblock = menu.findItem(R.id.profile_option_unblock);
        MenuItem itemReport = menu.findItem(R.id.profile_option_report);
        MenuItem itemLogout = menu.findItem(R.id.profile_option_logout);
        // A null edit item means the menu has not been inflated yet, so the menu is invalidated to
        // be prepared again.
        if (itemEdit != null) {
            itemEdit.setVisible(isProfileEditable());
            MenuItem notificationItem = menu.findItem(R.id.profile_notifications);
            notificationItem.setVisible(mActivityHasBottomBar);
            if (Auth.isLoggedIn(mActivity)) {
                updateNotificationIcon(AppbarStateChangeListener.State.EXPANDED);
            }
            // Block and unblock are offered only for another user's loaded profile while logged
            // in, and just one of them according to mUser.blocked.
            boolean isBlockable = !mOwnProfile && mUser != null && Auth.isLoggedIn(mActivity.getApplicationContext());
            itemBlock.setVisible(isBlockable && !mUser.blocked);
            itemUnblock.setVisible(isBlockable && mUser.blocked);
            MenuItem shareItem = menu.findItem(R.id.profile_share);
            // Sharing from the menu is offered only on the own profile and only when a share URL
            // exists, matching the check in share().
            if (mOwnProfile) {
                shareItem.setVisible(mUser != null && StringUtils.isNotEmpty(mUser.shareUrl));
                shareItem.setTitle(R.string.sketch_action_bar_share_my_profile);
                itemReport.setVisible(false);
            } else {
                shareItem.setVisible(false);
                itemLogout.setVisible(false);
            }
        } else {    // OverflowMenu not yet inflated
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Handles the profile menu; each case does its own work and the call then still reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile_option_edit:
                Analytics.sendEvent("user_profile", "option_menu_edit_profile");
                openProfileEditor();
                break;
            case R.id.profile_share:
                Analytics.sendEvent("user_profile", "option_menu_share_profile");
                share();
                break;
            case R.id.profile_notifications:
                Analytics.sendEvent("dashboard_menu", "activity log");
                FragmentManager fm = getFragmentManager();
                ActivityLogDialogFragment activityLog = (ActivityLogDialogFragment) fm.findFragmentByTag(ActivityLogDialogFragment.TAG);
                // An activity log dialog already in the fragment manager is reused and shown only
                // if it is not attached, so repeated taps do not open it twice.
                if (activityLog == null) {
                    activityLog = ActivityLogDialogFragment.newInstance();
                }
                if (!activityLog.isAdded()) {
                    activityLog.show(fm, ActivityLogDialogFragment.TAG);
                }
                break;
            case R.id.profile_option_search:
                Analytics.sendEvent("dashboard_menu", "find_users");
                Auth.withLogin(ActivityWrapper.of(this),
                        () -> startActivity(new Intent(getActivity(), FindActivity.class)), "profile_find_users");
                break;
            case R.id.profile_option_report:
                Auth.withLogin(ActivityWrapper.of(mActivity),
                        result -> {
                            // Unlike the block option, the report dialog opens only after a
                            // successful login result.
                            if (result == Result.SUCCESS) {
                                ReportProfileSelectionDialog.newInstance(mUserId).show(getFragmentManager(), ReportProfileSelectionDialog.TAG);
                            }
                        }, "profile_report");
                break;
            case R.id.profile_option_block:
                // Block goes through a confirmation dialog whose listener, mBlockUserListener,
                // performs the login and the block.
                BlockUserDialogFragment blockDialog = BlockUserDialogFragment.newInstance(mUserId);
                blockDialog.setListener(mBlockUserListener);
                blockDialog.show(getFragmentManager(), BlockUserDialogFragment.TAG);
                break;
            case R.id.profile_option_unblock:
                final Context context = mActivity.getApplicationContext();
                Auth.withLogin(ActivityWrapper.of(this),
                        () -> Block.unblockUser(context, mUserId, mUnblockUserCallback), "profile_unblock");
                break;
            case R.id.profile_option_logout:
                Analytics.sendEvent("user_profile", "log_out");
                // Logout result is ignored here.
                Auth.logout(ActivityWrapper.of(ProfileFragment.this), result -> {});
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Arguments for a fragment shown in a host that may have a bottom navigation bar; onCreate
     * reads both values from this bundle on first creation.
     */
    public static Bundle getArgumentsBundle(final String userId, boolean hasNavigationBottomBar) {
        final Bundle args = new Bundle();
        args.putString(KEY_USER_ID, userId);
        args.putBoolean(KEY_HAS_BOTTOM_BAR, hasNavigationBottomBar);
        return args;
    }

    /**
     * Creates and setup page indicator.
     */
    private void setupPageIndicator() {
        // Builds one dot per pager page, tagged with its index, and selects the dot of the first
        // page, which in right-to-left layouts is the last index.
        int initIndicatorPos = 0;
        if (SystemUIUtils.isRTL(getActivity())) {
            // create page indicator in right to left
            initIndicatorPos = mProfileInfoAdapter.getCount() - 1;
        }
        for (int i = 0; i < mProfileInfoAdapter.getCount(); i++) {
            ImageView indicatorView = new ImageView(getActivity());
            indicatorView.setTag(i);
            indicatorView.setImageResource(R.drawable.profile_page_indicator_seletor);
            indicatorView.setBackgroundResource(0);
            indicatorView.setPadding(mPageIndicatorPadding, mPageIndicatorPadding, mPageIndicatorPadding, mPageIndicatorPadding);
            indicatorView.setLayoutParams(new LinearLayout.LayoutParams(mPageIndicatorSize, mPageIndicatorSize));
            if (i == initIndicatorPos) {
                setSelectedState(indicatorView, true);
            }
            mPageIndicatorLayout.addView(indicatorView);
        }
        if (SystemUIUtils.isRTL(getActivity())) {
            // make init indicator position same as in right to left
            mViewPager.setCurrentItem(mProfileInfoAdapter.getCount() - 1);
        }
    }

    /**
     * Selection is shown through the dot's selected state and its padding; a null view, which
     * findViewWithTag can return, is ignored.
     */
    private void setSelectedState(final ImageView selectedIndicator, boolean isSelected) {
        if (selectedIndicator != null) {
            int padding;
            if (isSelected) {
                padding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_selected);
            } else {
                padding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_default);
            }
            selectedIndicator.setPadding(padding, padding, padding, padding);
            selectedIndicator.setSelected(isSelected);
        }
    }

    /**
     * Page 0 is the header page and page 1 the about page; Arrays.asList gives a fixed-size list,
     * which Collections.reverse can still reorder in place.
     */
    private List<View> getProfileHeaderPages() {
        List<View> pageViews = Arrays.asList(getProfileHeaderPage(), getProfileAboutPage());
        if (SystemUIUtils.isRTL(getActivity())) {
            // page order will change when rtl
            Collections.reverse(pageViews);
        }
        return pageViews;
    }

    /**
     * Inflates the main header page and stores its views in fields; the name, username and avatar
     * taps only open the editor for an editable profile with a loaded user.
     */
    @SuppressLint("InflateParams")
    private View getProfileHeaderPage() {
        View profileInfoPage = LayoutInflater.from(getActivity()).inflate(R.layout.profile_info_page, null);
        mNameTextView = (TextView) profileInfoPage.findViewById(R.id.profile_name);
        mNameTextView.setSelected(true);
        mNameTextView.setOnClickListener(v -> {
            Analytics.sendEvent("user_profile", "profile_name_edit_profile");
            openProfileEditor();
        });
        mUserNameTextView = (TextView) profileInfoPage.findViewById(R.id.profile_user_name);
        mUserNameTextView.setOnClickListener(v -> {
            Analytics.sendEvent("user_profile", "profile_username_edit_profile");
            openProfileEditor();
        });
        mAdminTextView = profileInfoPage.findViewById(R.id.profile_admin_text);
        mAdminBulletTextView = profileInfoPage.findViewById(R.id.bullet_separator);
        mProfileImageView = (ProfileImageView) profileInfoPage.findViewById(R.id.profile_image);
        mProfileImageView.setOnClickListener(view -> {
            Analytics.sendEvent("user_profile", "profile_avatar_edit_profile");
            openProfileEditor();
        });
        mShareButton = profileInfoPage.findViewById(R.id.profile_share);
        mShareButton.setOnClickListener(view -> {
            Analytics.sendEvent("user_profile", "option_menu_share_profile");
            share();
        });
        mShareButton.setOnLongClickListener(view -> {
            SystemUIUtils.displayContentDescriptionForView(view);
            return true;
        });
        mFollowButton = profileInfoPage.findViewById(R.id.profile_follow);
        mFollowingButton = (ImageButton) profileInfoPage.findViewById(R.id.profile_following);
        mStatusTextView = (TextView) profileInfoPage.findViewById(R.id.profile_status);
        // Status taps open the editor with the status field focused, under the same conditions as
        // openProfileEditor.
        mStatusTextView.setOnClickListener(view -> {
            if (isProfileEditable() && mUser != null) {
                Intent editProfileIntent = new Intent(mActivity, EditProfileActivity.class);
                editProfileIntent.putExtra("focus_input_field", EditProfileFragment.InputFieldType.STATUS);
                startActivity(editProfileIntent);
                getUsageAnalytics().editClickAction();
            }
        });
        return profileInfoPage;
    }

    /**
     * Inflates the about page and stores its gender and description views; updateUserInfo fills
     * them.
     */
    @SuppressLint("InflateParams")
    private View getProfileAboutPage() {
        View profileAboutPage = LayoutInflater.from(getActivity())
                .inflate(R.layout.profile_about_page, null);
        mGenderTextView = (TextView) profileAboutPage.findViewById(R.id.profile_header_gender);
        mDescriptionTextView = (TextView) profileAboutPage.findViewById(R.id.profile_header_about_text);
        return profileAboutPage;
    }

    /**
     * Scrolls to a sketch by id when it is not fully visible, and expands the app bar for items in
     * the first row and collapses it for the rest.
     */
    private void focusItem(final String itemUuid) {
        int position = mProfileAdapter.getPosition(itemUuid);
        if (position > -1) {
            // Only items outside the completely visible range are scrolled to; the 200 ms delay
            // lets the scroll start after the current layout pass.
            if (position < mGridLayoutManager.findFirstCompletelyVisibleItemPosition() || position > mGridLayoutManager.findLastCompletelyVisibleItemPosition()) {
                // focus selected item
                mRecyclerView.postDelayed(() -> mRecyclerView.scrollToPosition(position), 200);
                if (position < mNumberOfColumns) {
                    // show app bar layout
                    mAppBarLayout.setExpanded(true, true);
                } else {
                    // hide app bar layout
                    mAppBarLayout.setExpanded(false, true);
                }
            }
        }
    }

    /**
     * The host activity must implement ProfileFragmentHandler; any other host makes this throw on
     * the first analytics call, which includes onCreate.
     */
    private ProfileAnalytics getUsageAnalytics() {
        final Activity activity = getActivity();
        if (!(activity instanceof DashboardBaseFragment.ProfileFragmentHandler)) {
            throw new IllegalStateException("Activity must implement ProfileFragmentHandler");
        }
        return ((DashboardBaseFragment.ProfileFragmentHandler) activity).getProfileAnalyticsLogger();
    }

    /**
     * Fallback when no user could be loaded: the default avatar and the default backdrop
     * background.
     */
    private void setDefaultProfileAndBackdrop() {
        mProfileImageView.setImageResource(R.drawable.default_avatar_big_90dp);
        mBackdropImageView.setBackgroundResource(R.drawable.bg_profile_default);
    }

    /**
     * Copies a user into the header and counts, reloads images only when needed, then stores the
     * user as mUser.
     */
    private void updateUserInfo(CollabServer.User user) {

        // A gender counts as set only when the string is non-empty and does not map to
        // Gender.NOT_SET.
        final boolean isGenderSet = StringUtils.isNotEmpty(user.gender) && (Gender.get(user.gender) != Gender.NOT_SET);

        // Without gender and description the about page would be empty, so the pager is moved to
        // the header page, which is the last index in right-to-left layouts, then locked and its
        // dots hidden.
        if (!isGenderSet && !StringUtils.isNotEmpty(user.description)) {
            final int pos;
            if (SystemUIUtils.isRTL(getActivity())) {
                pos = mProfileInfoAdapter.getCount() - 1;
            } else {
                pos = 0;
            }
            mViewPager.setCurrentItem(pos);
            mPageIndicatorLayout.setVisibility(View.INVISIBLE);
            enableViewPager(false);
        } else {
            mPageIndicatorLayout.setVisibility(View.VISIBLE);
            enableViewPager(true);
        }
        if (user.name != null) {
            String displayName = user.name;
            mNameTextView.setText(displayName);
            mCollapsingToolbarLayout.setTitle(displayName);
        }

        mUserNameTextView.setText(user.getUIUserName());
        mDescriptionTextView.setText(user.description);
        if (StringUtils.isNotEmpty(user.status)) {
            mStatusTextView.setText(user.status);
        } else {
            mStatusTextView.setText(null);
            mStatusTextView.setHint(isProfileEditable() ? getString(R.string.edit_profile_add_status) : "");
        }
        if (user.gender != null) {
            mGenderTextView.setText(Gender.getLocalizedString(mActivity, user));
        }

        updateCountTexts(user);

        if (user.showAsAdmin) {
          mAdminTextView.setVisibility(View.VISIBLE);
          mAdminBulletTextView.setVisibility(View.VISIBLE);
        } else {
          mAdminTextView.setVisibility(View.GONE);
          mAdminBulletTextView.setVisibility(View.GONE);
        }

        if (mUser == null) {
            // first time we parse user's data
            updateProfileImage(user);
        } else if (mReloadProfileImages || !TextUtils.equals(user.thumbUrl, mUser.thumbUrl)) {
            // setUserImage() handles the live url image and setProfileImage() handles local file.
            updateProfileImage(user);
        }

        if (mUser == null) {
            updateBackdropImage(user);
        } else if (mReloadProfileImages || !TextUtils.equals(user.backdropUrl, mUser.backdropUrl)) {
            updateBackdropImage(user);
        }

        // The image checks above compare against the previous mUser, so this assignment must stay
        // after them or changes of thumbUrl and backdropUrl would never be detected.
        mUser = user;
        mReloadProfileImages = false;

        if (!isProfileEditable()) {
            mShareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An editable own profile takes its avatar from UserInfo; anyone else's is downloaded from
     * thumbUrl; an empty thumbUrl shows the default avatar.
     */
    private void updateProfileImage(final CollabServer.User user) {
        if (StringUtils.isNotEmpty(user.thumbUrl)) {
            if (isProfileEditable()) {
                setProfileImage();
            } else {
                setUserImage(user);
            }
        } else {    // User has no image yet
            mProfileImageView.setImageResource(R.drawable.default_avatar_big_90dp);
            mProfileImageView.setEnabled(true);
        }
    }

    /**
     * Takes the own avatar from UserInfo and fades it in; a null image, a detached fragment or a
     * fade still running leaves the current image.
     */
    private void setProfileImage() {
        UserInfo.getInstance().getImage()
                .then(image -> {
                    if (isAdded() && image != null && !mAnimationIsRunning) {
                        mProfileImageView.setEnabled(true);
                        setImageViewBitmap(mProfileImageView, image);
                    }
                });
    }

    /**
     * An empty backdrop URL shows the default background; otherwise the own profile takes its
     * backdrop from UserInfo and other users' backdrops are downloaded and tracked in mData.
     */
    private void updateBackdropImage(final CollabServer.User user) {
        if (StringUtils.isEmpty(user.backdropUrl)) {
            // no backdrop image
            mBackdropImageView.setBackgroundResource(R.drawable.bg_profile_default);
            return;
        } else {
            if (isProfileEditable()) {
                UserInfo.getInstance().getBackdrop()
                        .then(backdrop -> {
                            if (isAdded()) {
                                setBackdropImage(backdrop);
                            }
                        });
            } else {
                SketchFuture<Bitmap> userBackdrop = ImageLoader.builder(getActivity())
                        .withMemoryCache(GlobalFutureImageCache.getInstance())
                        .withFileCache(GlobalImageFileCache.getInstance(getActivity())).build()
                        .load(user.backdropUrl, Uri.parse(user.backdropUrl));
                userBackdrop.then(mLoadBackdropCallback);
                mData.loadBackdrop = userBackdrop;
            }
        }
    }

    /**
     * Crops the backdrop to the display width and the header height on the thread pool, then
     * cross-fades it in on the main thread.
     */
    private void setBackdropImage(final Bitmap backdrop) {
        if (backdrop != null) {
            final Resources res = mActivity.getResources();
            final Display display = mActivity.getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            final int width = size.x;
            // Sizes are read on the calling thread, so the background task never touches the
            // activity or its resources lookup.
            final int height = res.getDimensionPixelSize(R.dimen.profile_header_backdrop_height);

            new AsyncTask<Void, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(Void... ignore) {
                    // When the fragment has been removed the crop is skipped and null is returned,
                    // and onPostExecute then does nothing.
                    if (isAdded()) {
                        final Bitmap croppedBitmap = ImageUtils.getCenterCroppedBitmap(backdrop, width, height);
                        return new BitmapDrawable(res, croppedBitmap);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Drawable croppedDrawable) {
                    if (croppedDrawable != null) {      // Null if the fragment was no longer added
                        setImageViewBackground(mBackdropImageView, croppedDrawable);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cross-fades from the view's current foreground drawable to the new one over 600 ms, setting
     * the result as the view's background.
     */
    private void setImageViewBackground(final ImageView imageView, final Drawable drawable) {
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{imageView.getDrawable(), drawable});
        imageView.setBackground(td);
        td.startTransition(600);
    }

    /**
     * Fades the view out for 200 ms, swaps in the bitmap, then fades in for 400 ms, holding
     * mAnimationIsRunning for the whole sequence.
     */
    private void setImageViewBitmap(final ImageView imageView, final Bitmap bitmap) {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(200);
        final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(400);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimationIsRunning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bitmap);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // NO OP
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // NO OP
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mAnimationIsRunning = false;
                    }
                });
                imageView.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NO OP
            }
        });
        imageView.startAnimation(fadeOut);
    }

    // A disabled ViewPager consumes all touch events so it cannot be swiped
    private void enableViewPager(boolean enabled) {
        if (enabled) {
            mViewPager.setOnTouchListener(null);
        } else {
            mViewPager.setOnTouchListener((view, motionEvent) -> true);
        }
    }

    /**
     * Opens a share chooser for the profile link; returns without action when no user or share URL
     * is known.
     */
    private void share() {
        if (mUser == null || StringUtils.isEmpty(mUser.shareUrl)) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, mUser.shareUrl);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject_text));
        shareIntent.setType("text/plain");
        // The chooser is added with commitAllowingStateLoss, so a share requested after state was
        // saved does not throw.
        ChooserIntentDialog dialog = ChooserIntentDialog.newInstance(shareIntent, R.string.sketch_dlg_share_txt);
        dialog.setOnSelectedListener((component, intent) -> {
            Analytics.sendEvent("profile_share", component.flattenToShortString());
            return false;
        });
        getFragmentManager().beginTransaction().add(dialog, ChooserIntentDialog.TAG).commitAllowingStateLoss();
        getUsageAnalytics().shareClickAction();
    }

    /**
     * Editing needs both the own profile and a signed-in user; after logout the own profile is
     * shown as read-only.
     */
    private boolean isProfileEditable() {
        return mOwnProfile && Auth.isLoggedIn(mActivity);
    }

    /**
     * Changes the search icon in the toolbar menu; before the menu is inflated the item is missing
     * and nothing happens.
     */
    private void updateSearchIcon(int drawableId) {
        MenuItem searchIcon = mToolbar.getMenu().findItem(R.id.profile_option_search);
        if (searchIcon != null) {
            searchIcon.setIcon(ContextCompat.getDrawable(mActivity, drawableId));
        }
    }

    /**
     * Chooses the notification icon from the app bar state and the stored "has_new_feed_event"
     * flag; dark icons go with the expanded header and light icons with the collapsed one.
     */
    private void updateNotificationIcon(final AppbarStateChangeListener.State state) {
        MenuItem notificationsItem = mToolbar.getMenu().findItem(R.id.profile_notifications);
        if (notificationsItem != null) {
            final boolean hasNewFeedEvents = Settings.getInstance().getBool("has_new_feed_event", false);
            int iconId = R.drawable.ic_notification_light;
            // Each state picks a variant with or without the new-events badge, e.g. EXPANDED with
            // new events gives the new dark icon.
            switch (state) {
                case EXPANDED:
                    iconId = hasNewFeedEvents ? R.drawable.ic_notification_new_dark : R.drawable.ic_notification_dark;
                    break;
                case COLLAPSED:
                    iconId = hasNewFeedEvents ? R.drawable.ic_notification_new_light : R.drawable.ic_notification_light;
                    break;
                default:
                    Log.w(TAG, "Could not decide what icon to use. Will default to dark.");
                    iconId = hasNewFeedEvents ? R.drawable.ic_notification_new_light : R.drawable.ic_notification_light;
                    break;
            }
            notificationsItem.setIcon(iconId);
        }
    }

    /**
     * Opens the editor only for an editable profile whose user has loaded, so the header taps do
     * nothing on other users' profiles.
     */
    private void openProfileEditor() {
        if (mUser != null && isProfileEditable()) {
            startActivity(new Intent(mActivity, EditProfileActivity.class));
            getUsageAnalytics().editClickAction();
        }
    }

    /**
     * Fades pager pages by their distance from the center.
     */
    private static class FadingPageTransformer implements ViewPager.PageTransformer {

        // affects the fading speed
        private static final float FADE_SPEED = 2.5f;

        @Override
        public void transformPage(View view, float position) {
            // Position 0 gives alpha 1, position 0.2 gives 1 - 0.5 = 0.5, and position 0.4 gives
            // 0, so a page is already invisible well before it has moved halfway out.
            view.setAlpha(1 - Math.abs(FADE_SPEED * position));
        }
    }
}
