/*
 * Shows a paged list of users whose loader comes from a host-supplied factory, optionally with
 * each user's follow status and a button to follow or unfollow them. The LoaderManager callbacks
 * rebuild mUsers (display order) and mUserMap (lookup by id) from every load result, and the
 * adapter draws rows from mUsers. Scrolling near the end asks the loader for its next page. A
 * follow tap first passes through Auth login. Following is sent at once and rolled back if it
 * fails, while unfollowing goes through a confirmation dialog whose results reach
 * mUnfollowCallback, keyed by mUnFollowUserId. Follow changes set mUpdatedAfterLoad, which is
 * saved so a recreated fragment reloads, and mUpdateUserInfo, which refreshes UserInfo in onStop.
 */
package com.bralelio.appimage.feed;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.profile.follow.FollowingCallback;
import com.bralelio.appimage.profile.follow.UnfollowDialog;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment that shows a list of users.
 */
public class UserListFragment extends Fragment implements SearchFragment<UserListLoader> {
    public static final String TAG = UserListFragment.class.getName();

    /**
     * Number of rows left below the visible window under which the next page is requested. For
     * example, with 40 rows, the first visible at 20 and 8 visible, 12 remain, and 12 < 15
     * triggers loadNextPage.
     */
    private static final int NEXT_PAGE_LIMIT = 15;

    private static final String KEY_SHOW_FOLLOW_STATUS = "show_follow_status";
    private static final String KEY_SHOW_FOLLOW_BUTTON = "show_follow_button";
    private static final String KEY_DENSE_LAYOUT = "dense_layout";
    private static final String KEY_UNFOLLOW_ID = "unfollow_id";
    private static final String KEY_UPDATED_AFTER_LOAD = "updated_after_load";

    /**
     * Matched in onActivityResult so that returning from a profile opened by viewUserProfile
     * reloads the list.
     */
    private static int SHOW_PROFILE_REQUEST_CODE = 151030;

    public interface UserItemClickListener {
        /**
         * Called when the user has clicked on the user list item. Implementations can present a
         * dialog, start an activity or handle the click in other ways.
         *
         * @param user the user that was clicked on
         * @return true if the click was handled, false if the default handler should be used instead
         */
        public boolean handleItemClick(CollabServer.User user);
    }

    /**
     * Bit flags that can be OR-ed together for newInstance, which tests each bit on its own. For
     * example, 1 | 2 = 3 turns on both the status and the button.
     */
    public interface Options {
        // Show the "follow" status of each user.
        int SHOW_FOLLOW_STATUS = 1;

        // Show a button to take action to (un-)follow each user.
        int SHOW_FOLLOW_BUTTON = 2;

        /**
         * Selects the dense row layout in getView and the dense footer in onCreateView.
         */
        int USE_DENSE_LAYOUT = 4;
    }

    /**
     * Turns the option bitmask into three boolean arguments, which onCreate reads back. Bits other
     * than 1, 2 and 4 are ignored. For example, options 5 gives status true, button false and
     * dense true.
     */
    public static UserListFragment newInstance(int options) {
        UserListFragment frag = new UserListFragment();
        Bundle args = new Bundle();
        boolean showFollowStatus =
                (options & Options.SHOW_FOLLOW_STATUS) != 0;
        args.putBoolean(KEY_SHOW_FOLLOW_STATUS, showFollowStatus);
        boolean showFollowButton =
                (options & Options.SHOW_FOLLOW_BUTTON) != 0;
        args.putBoolean(KEY_SHOW_FOLLOW_BUTTON, showFollowButton);
        boolean useDenseLayout =
                (options & Options.USE_DENSE_LAYOUT) != 0;
        args.putBoolean(KEY_DENSE_LAYOUT, useDenseLayout);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Application context used for toasts and the image caches, including inside the asynchronous
     * follow result callback.
     */
    private Context mAppContext;

    /**
     * True while a next-page load started by the scroll listener is pending. It stops every scroll
     * event from calling loadNextPage again, and onLoadFinished clears it.
     */
    private boolean mIsLoading;
    /**
     * Progress view in the list footer, set in onCreateView, so restartLoader and
     * onActivityCreated need the view to exist. It is shown when a load starts and hidden in
     * onLoadFinished.
     */
    private View mProgress;
    private boolean mShowFollowStatus;
    private boolean mShowFollowButton;
    private boolean mUseDenseLayout;
    // Set to true when the user updates user info (follows/unfollows) so we can update the
    // UserInfo instance later.
    private boolean mUpdateUserInfo;
    // User ID of the user that is being "unfollowed".
    private String mUnFollowUserId;
    // Set to true if some action was taken that changes the follow status, so the list is
    // reloaded when the fragment is restored.
    private boolean mUpdatedAfterLoad;

    private SearchFragment.LoaderFactory<UserListLoader> mLoaderFactory;

    /**
     * Holds the same UserItem objects as mUserMap, in load order, for the adapter. Both are
     * cleared and rebuilt together. If two users share an id, the list keeps both but the map
     * keeps only the last.
     */
    private List<UserItem> mUsers = new ArrayList<UserItem>();
    /**
     * Lets the follow and unfollow callbacks find a row's UserItem by user id and change it in
     * place.
     */
    private final HashMap<String, UserItem> mUserMap = new HashMap<String, UserItem>();
    private UserListAdapter mAdapter;

    /**
     * Notified after each finished load. onLoadFinished iterates over a copy, so a listener may
     * unregister from inside its callback.
     */
    private final ArrayList<StatusListener> mStatusListeners = new ArrayList<StatusListener>();

    // ImageLoader for loading user profile pictures.
    private ImageLoader mProfileImageLoader;

    // The user's own user id.
    private String mOwnUserId;

    /**
     * Kept from onCreateView for inflating rows in the adapter.
     */
    private LayoutInflater mInflater;

    // Listener that is called when a user list item is clicked.
    private UserItemClickListener mClickListener;

    /**
     * Must be set before onActivityCreated calls initLoader, since onCreateLoader returns null
     * without a factory.
     */
    @Override
    public void setLoaderFactory(SearchFragment.LoaderFactory<UserListLoader> mLoaderFactory) {
        this.mLoaderFactory = mLoaderFactory;
    }

    @Override
    public void registerStatusListener(StatusListener listener) {
        mStatusListeners.add(listener);
    }

    @Override
    public void unregisterStatusListener(StatusListener listener) {
        mStatusListeners.remove(listener);
    }

    /**
     * The query is not used here. The new loader comes from mLoaderFactory, so any query has to
     * reach it through the factory.
     */
    @Override
    public void restartLoader(String query) {
        mProgress.setVisibility(View.VISIBLE);
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    /**
     * The adapter is null before onCreateView, so the list data can be cleared earlier without a
     * refresh.
     */
    @Override
    public void clear() {
        mUsers.clear();
        mUserMap.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void filter(CharSequence query) {
        // Filtering is not supported; the list is just cleared.
        clear();
    }

    /**
     * Sets the listener that is called when a user item has been clicked. If the
     * {@link UserItemClickListener#handleItemClick(com.bralelio.appimage.collaboration.CollabServer.User)}
     * method returns <code>true</code>, the user's profile is not opened.
     */
    public void setItemClickListener(UserItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be attached, which holds in onCreate.
        mAppContext = getActivity().getApplicationContext();
        final Bundle args = getArguments();
        // Missing arguments leave all three options false.
        mShowFollowStatus = (args != null && args.getBoolean(KEY_SHOW_FOLLOW_STATUS, false));
        mShowFollowButton = (args != null && args.getBoolean(KEY_SHOW_FOLLOW_BUTTON, false));
        mUseDenseLayout = (args != null && args.getBoolean(KEY_DENSE_LAYOUT, false));
        // Profile thumbnails share the global memory and file caches, so images loaded elsewhere
        // are reused.
        mProfileImageLoader = ImageLoader.builder(mAppContext)
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(mAppContext))
                .build();
        // Used in getView to hide follow controls on the user's own row. A null id shows them on
        // every row.
        mOwnUserId = SyncSettingsHelper.getUserId();
        // Restores the pending unfollow target and the reload flag, so dialog results and the
        // reload decision still work after recreation.
        if (savedInstanceState != null) {
            mUnFollowUserId = savedInstanceState.getString(KEY_UNFOLLOW_ID);
            mUpdatedAfterLoad = savedInstanceState.getBoolean(KEY_UPDATED_AFTER_LOAD, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;

        View view = mInflater.inflate(R.layout.tag_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setOnScrollListener(mOnScrollListener);
        // Asks mClickListener first and opens the profile only if the click was not handled.
        // getView attaches the same logic to each row view.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final UserItem item = mAdapter.getItem(position);
                boolean handled = false;
                if (mClickListener != null) {
                    handled = mClickListener.handleItemClick(item.user);
                }
                if (!handled) {
                    viewUserProfile(item.user.id);
                }
            }
        });

        // The footer layout follows the dense option so the progress spinner matches the row
        // style.
        int footerLayout = R.layout.tag_list_footer;
        if (mUseDenseLayout) {
            footerLayout = R.layout.tag_list_footer_dense;
        }
        final View footerView = inflater.inflate(footerLayout, list, false);
        mProgress = footerView.findViewById(R.id.progress);
        // Added as not selectable, so taps on the footer do not reach the item click listener and
        // positions map straight to mUsers.
        list.addFooterView(footerView, null, false);

        mAdapter = new UserListAdapter();
        list.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader. initLoader reuses an existing loader across recreation
        // instead of creating a new one.
        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
        // Reloads only when restoring and a follow or unfollow happened since the last load,
        // because the reused loader's data would show the old follow state.
        if (savedInstanceState != null && mUpdatedAfterLoad) {
            // There has been some action that would update the following status (follow/unfollow),
            // so reload the list.
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
        }
        // The spinner stays until onLoadFinished hides it.
        mProgress.setVisibility(View.VISIBLE);
        // Cleared so a later save records only changes made after this point.
        mUpdatedAfterLoad = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An UnfollowDialog restored by the FragmentManager is found by its tag and pointed back
        // at mUnfollowCallback, so its result still updates this list.
        final UnfollowDialog dialog = (UnfollowDialog) getFragmentManager().findFragmentByTag(UnfollowDialog.TAG);
        if (dialog != null) {
            dialog.setCallback(mUnfollowCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which user the open unfollow dialog refers to, because the callback methods carry
        // no user id.
        outState.putString(KEY_UNFOLLOW_ID, mUnFollowUserId);
        outState.putBoolean(KEY_UPDATED_AFTER_LOAD, mUpdatedAfterLoad);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Refreshes the local user info at most once per stop, and only after a follow or unfollow
        // succeeded.
        if (mUpdateUserInfo) {
            // Update the local user info.
            UserInfo.getInstance().updateFromServer();
            mUpdateUserInfo = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth handles its own request codes first, such as a login started by updateFollowStatus.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == SHOW_PROFILE_REQUEST_CODE) {
            // The user might have (un)followed some user in the profile.
            // Refresh the page to get updated info.
            if (isAdded()) {
                // isAdded guards against restarting the loader when the fragment is detached. The
                // Bundle is ignored by onCreateLoader.
                getLoaderManager().restartLoader(0, new Bundle(), mLoaderCallbacks);
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Started for a result so onActivityResult can reload after the profile closes.
     */
    private void viewUserProfile(final String userId) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivityForResult(intent, SHOW_PROFILE_REQUEST_CODE);
    }

    /**
     * Requires login first. The row is then looked up by id, and followUpdateOngoing blocks
     * repeated taps until the request ends. It is set before branching. For unfollow, the dialog
     * callback clears it on cancel, success or failure. For follow, the server result clears it.
     */
    private void updateFollowStatus(final String userId, final String userName) {
        Auth.withLogin(ActivityWrapper.of(getActivity()), new Auth.LoginListener() {
            @Override
            public void onLogin(Result result) {
                if (result == Result.SUCCESS) {
                    final UserItem item = mUserMap.get(userId);
                    if (item == null) {
                        // A missing name is shown as an empty string in the failure message.
                        final String name = userName != null ? userName : "";
                        Toast.makeText(mAppContext,
                                getString(R.string.follow_failed, name), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (item.followUpdateOngoing) {
                        return;
                    }
                    item.followUpdateOngoing = true;
                    if (item.followedByMe) {
                        // Show the dialog to confirm with user
                        mUnFollowUserId = userId;
                        final UnfollowDialog dialog = UnfollowDialog.newInstance(item.user);
                        dialog.setCallback(mUnfollowCallback);
                        // commitAllowingStateLoss lets the add go through even if the activity
                        // state has already been saved, but then the dialog may not come back
                        // after a restore.
                        getFragmentManager().beginTransaction()
                                .add(dialog, UnfollowDialog.TAG)
                                .commitAllowingStateLoss();
                    } else {
                        Analytics.sendEvent("follow", "user list");
                        doUpdateToFollow(userId, userName);
                    }
                }
            }
        }, "user_list_follow");
    }

    /**
     * Marks the row followed before sending the request and reverts it on failure. A user no
     * longer in mUserMap only gets the failure toast.
     */
    private void doUpdateToFollow(final String userId, String userName) {
        final String name = userName != null ? userName : "";
        final UserItem item = mUserMap.get(userId);
        if (item == null) {
            Toast.makeText(mAppContext,
                    getString(R.string.follow_failed, name), Toast.LENGTH_LONG).show();
            return;
        }
        // Update the item right away; it is reverted if the request fails.
        item.followedByMe = true;
        mAdapter.notifyDataSetChanged();
        // Set before the result arrives, so a recreation in the meantime still reloads the list.
        mUpdatedAfterLoad = true;
        FeedClient.get().followUser(userId).then(new SketchFuture.ResultListener<FeedClient.Result>() {
            @Override
            public void onResult(FeedClient.Result result) {
                final UserItem item = mUserMap.get(userId);
                // The map may have been rebuilt by a reload meanwhile. If the id is gone or no
                // result came back, nothing is changed.
                if (item == null || result == null) {
                    return;
                }
                item.followUpdateOngoing = false;
                // Any failure reverts the follow mark. A null error shows a generic toast, 5000
                // (follow limit) shows the limit dialog or toast, and 403 shows the blocked
                // message. Other codes only revert the row.
                if (!result.success) {
                    item.followedByMe = false;
                    if (result.error == null) {
                        Toast.makeText(mAppContext,
                                mAppContext.getString(R.string.follow_failed, name), Toast.LENGTH_LONG).show();
                    } else if (result.error.getErrorCode() == 5000) {
                        // Follow limit reached
                        final Map<String, String> errInfo = result.error.getAdditionalInfo();
                        // The limit and the current count come as strings in the error's
                        // additional info.
                        final int userLimit = StringUtils.asInt(errInfo.get("limit"));
                        final int followCount = StringUtils.asInt(errInfo.get("current"));
                        showFollowLimitDialog(followCount, userLimit);
                    } else if (result.error.getErrorCode() == 403) {
                        // User blocked
                        Toast.makeText(
                                mAppContext, R.string.user_blocked_follow, Toast.LENGTH_LONG).show();
                    }
                    // Redraws the row with its reverted follow icon.
                    mAdapter.notifyDataSetChanged();
                } else {
                    // OK, update later
                    mUpdateUserInfo = true;
                }
            }
        });
    }

    /**
     * The dialog appears only when the current count is above the limit and the activity is
     * usable. Otherwise a toast shows the limit. For example, a count of 2000 with a limit of 2000
     * gives the toast, while 2001 gives the dialog.
     */
    private void showFollowLimitDialog(
            final int followCount, final int userLimit) {
        final Activity activity = getActivity();
        if (followCount <= userLimit || activity == null || activity.isDestroyed() || activity.isFinishing()) {
            Toast.makeText(mAppContext,
                    mAppContext.getString(R.string.follow_limit2, userLimit), Toast.LENGTH_LONG).show();
            return;
        }
        final FollowLimitDialog dialog = FollowLimitDialog.newInstance(followCount, userLimit);
        activity.getFragmentManager().beginTransaction()
                .add(dialog, FollowLimitDialog.TAG)
                .commitAllowingStateLoss();
    }

    private final LoaderManager.LoaderCallbacks<List<CollabServer.User>> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<CollabServer.User>>() {
                @Override
                public Loader<List<CollabServer.User>> onCreateLoader(int id, Bundle args) {
                    // Without a factory no loader is created, and the list stays empty.
                    if (mLoaderFactory == null) {
                        return null;
                    }
                    return mLoaderFactory.newLoader();
                }

                @Override
                public void onLoadFinished(Loader<List<CollabServer.User>> loader,
                                           List<CollabServer.User> data) {
                    // Each result replaces the whole list, so a next-page load must deliver every
                    // page loaded so far, or the earlier rows disappear.
                    mIsLoading = false;
                    mProgress.setVisibility(View.GONE);
                    mUsers.clear();
                    mUserMap.clear();
                    if (data != null) {
                        for (CollabServer.User u : data) {
                            // Each load makes fresh UserItems, so local follow marks and ongoing
                            // flags give way to the server data.
                            final UserItem item = new UserItem(u);
                            mUsers.add(item);
                            mUserMap.put(item.user.id, item);
                        }
                    }
                    // Refresh the view
                    mAdapter.notifyDataSetChanged();
                    // Notify status listeners
                    for (StatusListener listener : new ArrayList<StatusListener>(mStatusListeners)) {
                        listener.onLoadFinished(loader);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<CollabServer.User>> loader) {
                    // Only mUsers is cleared here.
                    mUsers.clear();
                }
    };

    /**
     * Reads mUsers directly, so every change to it must be followed by notifyDataSetChanged.
     */
    private class UserListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public UserItem getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public boolean hasStableIds() {
            // Row ids are positions, so they change whenever the list is rebuilt.
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The id, name and thumbnail URL are copied into finals that the click and image
            // callbacks capture, so they keep this row's values.
            final UserItem item = getItem(position);
            // Make a local copy in case the user info reloads while we are processing.
            final String userId = item.user.id;
            final String userName = item.user.name;
            final String userThumbUrl = item.user.thumbUrl;
            final ViewHolder vh;
            // Views that are not RelativeLayout are inflated fresh, and recycled ones reuse their
            // ViewHolder.
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                // Use dense layout if needed.
                int layoutId = R.layout.user_row;
                if (mUseDenseLayout) {
                    layoutId = R.layout.user_row_dense;
                }
                convertView = mInflater.inflate(layoutId, parent, false);
                vh = new ViewHolder();
                vh.row = convertView.findViewById(R.id.user_row);
                vh.userImage = (ImageView) convertView.findViewById(R.id.user_image);
                vh.name = (TextView) convertView.findViewById(R.id.user_name);
                vh.userName = (TextView) convertView.findViewById(R.id.user_user_name);
                vh.followStatusFrame = convertView.findViewById(R.id.follow_status_frame);
                vh.followStatusImage = (ImageView) convertView.findViewById(R.id.follow_status_image);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.name.setText(item.user.name);
            vh.userName.setText(item.user.getUIUserName());
            // Records which user the view now shows, so an image result that arrives after the
            // view was recycled is dropped.
            vh.userId = userId;
            // Need to reload the thumbnail only if it has changed.
            if (userThumbUrl == null) {
                // Replace any existing thumbnail with default image.
                if (StringUtils.isNotEmpty(vh.userThumbUrl)) {
                    // With no thumbnail, any pending load for the old URL is cancelled and the
                    // default avatar is shown. Clearing vh.userThumbUrl makes a later real URL
                    // count as a change.
                    mProfileImageLoader.cancel(vh.userThumbUrl);
                }
                vh.userImage.setImageResource(R.drawable.default_avatar_small_40dp);
                vh.userThumbUrl = null;
            } else if (!userThumbUrl.equals(vh.userThumbUrl)) {
                // A new URL cancels the old load and shows the default avatar until the bitmap
                // arrives. An unchanged URL leaves the current image as it is.
                if (StringUtils.isNotEmpty(vh.userThumbUrl)) {
                    mProfileImageLoader.cancel(vh.userThumbUrl);
                }
                vh.userImage.setImageResource(R.drawable.default_avatar_small_40dp);
                vh.userThumbUrl = userThumbUrl;
                // The URL is both the cache key and the source. The result is applied only if the
                // view still shows the same user id.
                mProfileImageLoader.load(
                        userThumbUrl, Uri.parse(userThumbUrl), new CachedLoader.LoaderListener<Bitmap>() {
                    @Override
                    public void onLoadResult(Bitmap result) {
                        if (result != null && vh.userId != null && vh.userId.equals(userId)) {
                            vh.userImage.setImageBitmap(result);
                        }
                    }
                });
            }
            // The icon is set even when the frame is hidden, so a recycled row never keeps the
            // previous user's icon.
            vh.followStatusImage.setImageResource(item.followedByMe ?
                    R.drawable.ic_list_feed_check : R.drawable.ic_list_feed_add);
            // Replaced on every bind, so the click always refers to the user now shown.
            vh.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean handled = false;
                    if (mClickListener != null) {
                        handled = mClickListener.handleItemClick(item.user);
                    }
                    if (!handled) {
                        viewUserProfile(userId);
                    }
                }
            });
            // The frame shows only when status is enabled, the row is not the own user, and either
            // the button is enabled or the user is already followed. For example, with status on,
            // button off and user not followed, it stays hidden. Followed, it shows a disabled
            // check icon.
            if (mShowFollowStatus && (mOwnUserId == null || !mOwnUserId.equals(userId))
                    && (mShowFollowButton || item.followedByMe)) {
                vh.followStatusFrame.setVisibility(View.VISIBLE);
                if (mShowFollowButton) {
                    vh.followStatusFrame.setEnabled(true);
                    vh.followStatusFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateFollowStatus(userId, userName);
                        }
                    });
                } else {
                    vh.followStatusFrame.setEnabled(false);
                }
            } else {
                vh.followStatusFrame.setVisibility(View.GONE);
                // Clears the listener so a recycled row cannot trigger a follow for its previous
                // user.
                vh.followStatusFrame.setOnClickListener(null);
            }
            return convertView;
        }
    }

    /**
     * Receives the UnfollowDialog outcome for mUnFollowUserId. unfollowClicked marks the row
     * unfollowed at once. success and failure clear the ongoing flag, and failure restores the
     * follow mark.
     */
    private final FollowingCallback mUnfollowCallback = new FollowingCallback() {
        @Override
        public void canceled() {
            UserItem item = mUserMap.get(mUnFollowUserId);
            if (item != null) {
                // Allow a new update if unfollow was canceled.
                item.followUpdateOngoing = false;
            }
        }

        @Override
        public void unfollowClicked() {
            Analytics.sendEvent("unfollow", "user list");
            // Set as soon as unfollow is chosen, so a recreation reloads the list even before the
            // server answers.
            mUpdatedAfterLoad = true;
            UserItem item = mUserMap.get(mUnFollowUserId);
            if (item != null) {
                item.followedByMe = false;
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void success() {
            UserItem item = mUserMap.get(mUnFollowUserId);
            if (item != null) {
                item.followUpdateOngoing = false;
                // UserInfo is refreshed in onStop only after a confirmed success.
                mUpdateUserInfo = true;
                Analytics.sendEvent("profile_unfollow_result", "succeeded");
            }
        }

        @Override
        public void failure(RemoteFeedServer.FeedServerError error) {
            UserItem item = mUserMap.get(mUnFollowUserId);
            if (item != null) {
                item.followUpdateOngoing = false;
                Toast.makeText(mAppContext,
                        mAppContext.getString(R.string.unfollow_failed, item.user.name),
                        Toast.LENGTH_LONG).show();
                // Undo update.
                item.followedByMe = true;
                mAdapter.notifyDataSetChanged();
                Analytics.sendEvent("profile_unfollow_result", "failed");
            }
        }
    };

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pages only after the first load has filled mUsers and while no page is pending.
            // totalItemCount includes the footer row.
            if ((totalItemCount - firstVisibleItem - visibleItemCount) < NEXT_PAGE_LIMIT &&
                    !mIsLoading && !mUsers.isEmpty()) {
                final UserListLoader loader =
                        (UserListLoader) (Object) getLoaderManager().getLoader(0);
                if (loader != null) {
                    // If no page was started, mIsLoading stays false and later scroll events try
                    // again.
                    mIsLoading = loader.loadNextPage();
                }
            }
        }
    };

    /**
     * Caches a row's child views along with the user id and thumbnail URL it currently shows.
     */
    private static class ViewHolder {
        public View row;
        public ImageView userImage;
        public TextView name;
        public TextView userName;
        public View followStatusFrame;
        public ImageView followStatusImage;
        // Id and thumbnail url of the current associated user
        public String userId;
        public String userThumbUrl;
    }

    /**
     * Wraps a server user with local follow state that can be changed optimistically and rolled
     * back.
     */
    private static class UserItem {
        public final CollabServer.User user;
        public boolean followedByMe;
        // Shows whether the follow/unfollow updates are taking place.
        // This way, we can prevent double clicks while the service call is ongoing.
        public boolean followUpdateOngoing;

        public UserItem(CollabServer.User user) {
            this.user = user;
            // Starts from the server's follow flag. Later local changes live only here until the
            // next load.
            this.followedByMe = user.followed;
            this.followUpdateOngoing = false;
        }
    }
}
