/*
 * Shows one collaboration as a collapsing header above a grid. The header holds the collab's
 * backdrop image, creator name and avatar, and relative creation date; the grid mixes published
 * feed items with local drafts for the same collab. Two loaders feed the shared adapter: the feed
 * loader gives published items and pages in more as the user scrolls, and the drafts loader gives
 * local sketches for this feed id. Both loaders clear the loading state and replay any pending
 * focus request. The collab record is fetched asynchronously by retrieveCollabInfo and drives the
 * header, the follow menu item and the shared-sketch count. Between onStart and onStop the
 * fragment listens to either the legacy Publisher or FeedPublisher, chosen by feed type, to mark
 * upload progress on grid cells and to raise the count when an upload completes.
 */
package com.bralelio.appimage.collaboration;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.dashboard.LocalSketchLoader;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.feed.FeedItemLoader;
import com.bralelio.appimage.feed.FeedPreviewActivity;
import com.bralelio.appimage.feed.FeedPublisher;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.preview.LocalSketchPreviewActivity;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.ui.ProfileImageView;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.Transferrer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered as the swipe layout's refresh listener in onCreateView, so a pull gesture calls
 * onRefresh.
 */
public class CollabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "CollabFragment";

    /**
     * Distinct ids let the LoaderManager keep both loaders apart; onScrolled and onRefresh look
     * the loaders up again by these ids.
     */
    private static final int DRAFTS_LOADER_ID = 0x0015;
    private static final int FEED_LOADER_ID = 0x0016;

    /**
     * Used as a prefetch threshold rather than a request size: loadMore fires once fewer than 50
     * items remain past the visible window.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Written by getArgumentsBundle and read back in onCreate.
     */
    private static final String KEY_FEED_ID = "feed_id";

    /**
     * Presence of this key in the saved state also tells onActivityCreated that the fragment is
     * being restored, so the feed cache is not reset.
     */
    private static final String KEY_COLLAB = "collab";
    private static final String KEY_RELOAD_INFO = "reload_info";
    private static final String KEY_LOCAL_FEED = "local_feed_id";

    /**
     * Shared delay for the swipe spinner and the backdrop progress view, so loads that finish
     * sooner never flash an indicator.
     */
    private static final int SWIPE_REFRESH_DELAY_MS = 700;

    /**
     * Grid item previews come back under this code; the header preview uses the next code because
     * its result must also delete a temporary local feed.
     */
    private static final int FEED_PREVIEW_REQUEST_CODE = 62;

    private static final int FEED_PREVIEW_HEADER_REQUEST_CODE = 63;

    /**
     * Null until onCreateOptionsMenu runs; follow() and the unfollow paths use it unguarded, since
     * they are only reached through the menu.
     */
    private MenuItem mFollowOption;

    private ConfirmUnfollowDialog mUnfollowDialog;

    /**
     * Read from the arguments in onCreate and never reassigned; its type picks the legacy or
     * current publisher throughout the fragment.
     */
    private FeedId mFeedId;
    /**
     * Id of the one-item local feed built for the header preview; it is saved across recreation so
     * the result handler can still delete it.
     */
    private FeedId mLocalFeedId;
    /**
     * Null until the first fetch or a restore; it is replaced by the values that withPublishes and
     * withFollow return, not changed in place.
     */
    private Collab mCollab;
    /**
     * Lets one onStart after a configuration change reuse the restored collab; onStart sets it
     * back to true, so later starts fetch again.
     */
    private boolean mReloadCollabInfo = true;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private CollabAdapter mAdapter;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private RelativeLayout mHeaderLayout;
    private SwipeRefreshLayout mSwipeRefresh;
    private ImageLoader mImageLoader;
    /**
     * Created on the fragment's construction thread with no looper argument; it only delays
     * showing the backdrop progress view.
     */
    private final Handler mHandler = new Handler();

    private ProfileImageView mUserImage;
    private TextView mName;
    private TextView mUserName;
    private TextView mCreatedDate;
    private ImageView mBackdrop;
    private AppCompatButton mCreateVersionButton;

    /**
     * Set by showSwipeRefresh and cleared when a loader delivers or a refresh aborts offline;
     * while true it blocks loadMore and stops the delayed spinner from appearing.
     */
    private boolean mIsLoading;
    /**
     * Uuid that focusItem could not find in the adapter yet; each loader delivery retries it once
     * and then clears it.
     */
    private String mItemToFocus;

    private Toolbar mToolbar;

    /**
     * Adds one to the publish count when an upload completes and pushes the new total to the
     * adapter, e.g. 7 becomes 8. It does nothing before the collab is loaded or the view exists.
     */
    private void updateCollabCount() {
        if (mCollab != null && mAdapter != null) {
            mCollab = mCollab.withPublishes(mCollab.publishes + 1);
            mAdapter.setTotalNbrSharedSketches(mCollab.publishes);
        }
    }

    /**
     * Walks every publish FeedPublisher knows about and keeps only those in progress or finished
     * whose sketch belongs to this collab. Each sketch id is mapped to an adapter position, and
     * the cell's progress flag is set true while uploading and false once finished; sketches not
     * in the grid return -1 and are skipped.
     */
    private void updateFeedProgress() {
        for (FeedPublisher.Publish publish : FeedPublisher.getInstance(getActivity()).getAll()) {
            final SketchMetadata meta = publish.getMeta();
            if ((publish.inProgress() || publish.isFinished()) && meta != null && mCollab != null && mCollab.id.equals(meta.getCollabId())) {
                // Adapter positions are looked up by the string form of the numeric sketch id,
                // matching how draft items are keyed in the drafts loader callback.
                int pos = mAdapter.getPosition(String.valueOf(meta.getId()));
                if (pos != -1) {
                    mAdapter.setProgress(pos, publish.inProgress());
                }
            }
        }
    }

    /**
     * Same scan as updateFeedProgress, but over the legacy Publisher, whose publish exposes its
     * metadata as a field.
     */
    private void updateLegacyFeedProgress() {
        for (Publisher.Publish publish : Publisher.getInstance(getActivity()).getAll()) {
            final SketchMetadata meta = publish.meta;
            if ((publish.inProgress() || publish.isFinished()) && meta != null && mCollab != null && mCollab.id.equals(meta.getCollabId())) {
                int pos = mAdapter.getPosition(String.valueOf(meta.getId()));
                if (pos != -1) {
                    mAdapter.setProgress(pos, publish.inProgress());
                }
            }
        }
    }

    /**
     * Added in onStart and removed in onStop. Both callbacks recompute progress for all publishes
     * instead of only the transfer passed in.
     */
    private final Transferrer.TransferListener<FeedPublisher.Publish> mPublishListener = new Transferrer.TransferListener<FeedPublisher.Publish>() {
        @Override
        public void onTransferUpdated(FeedPublisher.Publish transfer) {
            updateFeedProgress();
        }

        @Override
        public void onTransferFinished(FeedPublisher.Publish transfer) {
            updateFeedProgress();
            // Only completed transfers raise the count; a finished transfer that is not completed
            // still refreshes the progress flags.
            if (transfer.isCompleted()) {
                updateCollabCount();
            }
        }
    };

    /**
     * Legacy twin of mPublishListener, registered instead of it when the feed type is
     * LEGACY_COLLAB.
     */
    private final Transferrer.TransferListener<Publisher.Publish> mLegacyPublishListener = new Transferrer.TransferListener<Publisher.Publish>() {
        @Override
        public void onTransferUpdated(Publisher.Publish transfer) {
            updateLegacyFeedProgress();
        }

        @Override
        public void onTransferFinished(Publisher.Publish transfer) {
            updateLegacyFeedProgress();
            if (transfer.isCompleted()) {
                updateCollabCount();
            }
        }
    };

    /**
     * The feed id travels in the arguments bundle, so the framework can rebuild the fragment with
     * it after recreation.
     */
    public static CollabFragment newInstance(FeedId feedId) {
        CollabFragment fragment = new CollabFragment();
        Bundle args = getArgumentsBundle(feedId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public so a host can build the same arguments bundle without creating the fragment itself.
     */
    public static Bundle getArgumentsBundle(FeedId feedId) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_FEED_ID, feedId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the follow item is
        // obtained.
        setHasOptionsMenu(true);

        // Precondition: the fragment must carry arguments from newInstance or getArgumentsBundle;
        // without them getArguments() is null and this line throws.
        mFeedId = getArguments().getParcelable(KEY_FEED_ID);

        // Restores the collab, the reload flag (default true when absent) and any pending local
        // preview feed id.
        if (savedInstanceState != null) {
            mCollab = savedInstanceState.getParcelable(KEY_COLLAB);
            mReloadCollabInfo = savedInstanceState.getBoolean(KEY_RELOAD_INFO, true);
            mLocalFeedId = savedInstanceState.getParcelable(KEY_LOCAL_FEED);
        }

        // Loader backed by the global memory and file caches; it loads both the backdrop and the
        // creator's avatar.
        mImageLoader = ImageLoader.builder(getActivity())
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(getActivity().getApplicationContext()))
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetches again unless a restored collab may be reused; in that case only the header is
        // redrawn from it.
        if (mCollab == null || mReloadCollabInfo) {
            retrieveCollabInfo();
        } else {
            updateCollabHeader();
        }

        // Reset after each use, so only the first start after a configuration change can skip the
        // fetch.
        mReloadCollabInfo = true;

        final FeedPublisher publisher;
        // The listener, the initial progress sync and purge() all go to the publisher matching the
        // feed type. Progress is read from getAll() before purge() runs.
        if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
            Publisher innerPublisher = Publisher.getInstance(getActivity());
            innerPublisher.addListener(mLegacyPublishListener);
            updateLegacyFeedProgress();
            innerPublisher.purge();
        } else {
            publisher = FeedPublisher.getInstance(getActivity());
            publisher.addListener(mPublishListener);
            updateFeedProgress();
            publisher.purge();
        }

        // A confirmation dialog already in the fragment manager, for example after recreation, is
        // found by tag and given this instance's listener, so its answer reaches this fragment.
        mUnfollowDialog = (ConfirmUnfollowDialog) getFragmentManager().findFragmentByTag(ConfirmUnfollowDialog.TAG);
        if (mUnfollowDialog != null) {
            mUnfollowDialog.setListener(mConfirmUnfollowListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the same listener that onStart added, chosen by the same feed-type check.
        if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
            Publisher.getInstance(getActivity()).removeListener(mLegacyPublishListener);
        } else {
            FeedPublisher.getInstance(getActivity()).removeListener(mPublishListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.collab_view_fragment, container, false);

        mAppBarLayout = (AppBarLayout) root.findViewById(R.id.collab_app_bar_layout);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) root.findViewById(R.id.collab_collapsing_toolbar);
        mToolbar = (Toolbar) root.findViewById(R.id.collab_toolbar);

        mSwipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.collab_swipe_refresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(this);
        // Starts enabled; the feed loader callback turns pulling off whenever it delivers null
        // data.
        mSwipeRefresh.setEnabled(true);

        mRecyclerView = (RecyclerView) mSwipeRefresh.findViewById(R.id.collab_recycler_view);

        // The column count is a resource integer, so it can differ by configuration; the layout
        // manager and the spacing decoration both use it.
        final int columnCount = getResources().getInteger(R.integer.collab_view_column_count);
        final Activity activity = getActivity();

        mAdapter = new CollabAdapter(activity);
        mAdapter.setOnItemClickListener(mItemClickListener);
        // A restored collab already knows its count, so the adapter gets it before any fetch
        // returns.
        if (mCollab != null) {
            mAdapter.setTotalNbrSharedSketches(mCollab.publishes);
        }
        mLayoutManager = new GridLayoutManager(activity, columnCount);
        // The lambda reads the span count at lookup time, so the adapter's span sizes follow the
        // current column count.
        mLayoutManager.setSpanSizeLookup(mAdapter.createSpanSizeLookup(() -> mLayoutManager.getSpanCount()));

        // Final copies captured by the scroll listener and the decoration lambda.
        final GridLayoutManager layoutManager = mLayoutManager;
        final CollabAdapter adapter = mAdapter;

        // Spacing per position comes from the adapter's decoration info.
        mRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(
                columnCount,
                getResources().getDimensionPixelSize(R.dimen.dashboard_grid_spacing),
                true,
                position -> adapter.getItemDecorationInfo(position)));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Child count stands in for the number of visible items.
                int visibleItemCount = mRecyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Example: 120 items, first visible 60, 12 visible gives 120 - 60 - 12 = 48 < 50,
                // so more are requested unless a load is already under way.
                if ((totalItemCount - firstVisibleItem - visibleItemCount < PAGE_SIZE) && !mIsLoading) {
                    FeedItemLoader loader = (FeedItemLoader) (Object) getLoaderManager().getLoader(FEED_LOADER_ID);
                    loader.loadMore();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops with the first item fully shown but the last item not, the
                // app bar is expanded again. If the whole list fits on screen, the bar is left as
                // it is.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (firstCompletelyVisibleItem == 0 && lastCompletelyVisibleItem != (adapter.getItemCount() - 1)) {
                        mAppBarLayout.setExpanded(true, true);
                    }
                }
            }
        });

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mHeaderLayout = (RelativeLayout) root.findViewById(R.id.collab_header_layout);
        // isInMultiWindowMode exists only from API 24, hence the version check; in multi-window
        // mode the header stops collapsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getActivity().isInMultiWindowMode()) {
                setHeaderCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF);
            }
        }
        mUserImage = (ProfileImageView) root.findViewById(R.id.collab_user_image);
        mName = (TextView) root.findViewById(R.id.collab_name);
        mUserName = (TextView) root.findViewById(R.id.collab_user_name);
        mCreatedDate = (TextView) root.findViewById(R.id.collab_created_date);
        mBackdrop = (ImageView) root.findViewById(R.id.collab_backdrop);
        mCreateVersionButton = (AppCompatButton) root.findViewById(R.id.collab_create_version_btn);
        // Local progress view, captured by the backdrop click handler below.
        final View progress = root.findViewById(R.id.collab_backdrop_progress);

        // Opens the creator's profile only once the collab is loaded and has a non-empty creator.
        mUserImage.setOnClickListener(v -> {
            if (mCollab != null && StringUtils.isNotEmpty(mCollab.creator)) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("user_id", mCollab.creator);
                startActivity(intent);
            }
        });

        // Previews the collab's first publish. An item already in the adapter is used directly;
        // otherwise it is fetched, and the progress view appears only if the fetch takes longer
        // than the delay.
        mBackdrop.setOnClickListener(v -> {
            if (mCollab != null && StringUtils.isNotEmpty(mCollab.id) && StringUtils.isNotEmpty(mCollab.firstPublishId)) {
                FeedItem item = null;

                int pos = mAdapter.getPosition(mCollab.firstPublishId);
                if (pos > -1) {
                    item = mAdapter.getItem(pos).feedItem;
                }

                if (item == null) {
                    final Runnable r = () -> progress.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(r, SWIPE_REFRESH_DELAY_MS);
                    FeedClient.get().getSketch(mFeedId, mCollab.firstPublishId).then(fetchedItem -> {
                        // Cancels the pending show so a fast fetch never displays the progress
                        // view, then hides it in case it was already shown.
                        mHandler.removeCallbacks(r);
                        progress.setVisibility(View.GONE);
                        // launchHeaderPreview ignores a null fetched item, so a failed fetch
                        // simply hides the progress view.
                        launchHeaderPreview(fetchedItem);
                    });
                } else {
                    launchHeaderPreview(item);
                }
            }
        });

        // Arms the delayed spinner now because both loaders start in onActivityCreated.
        showSwipeRefresh();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset the cache only when this fragment is created fresh
        // and not from a config change or process re-creation/restoration.
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_COLLAB)) {
            FeedClient.get().resetFeedCacheIfNeeded(mFeedId);
        }

        // Started after the view exists because both callbacks use mAdapter and mSwipeRefresh;
        // initLoader reuses an existing loader after recreation.
        getLoaderManager().initLoader(FEED_LOADER_ID, null, mFeedItemLoaderCallbacks);
        getLoaderManager().initLoader(DRAFTS_LOADER_ID, null, mDraftsLoaderCallbacks);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when the collab is loaded. The reload flag is false during a configuration
        // change, so the next onStart reuses the saved collab instead of fetching.
        if (mCollab != null) {
            outState.putParcelable(KEY_COLLAB, mCollab);

            // if the activity is changing configs, don't reload collab info upon start
            outState.putBoolean(KEY_RELOAD_INFO, !getActivity().isChangingConfigurations());
        }

        // Kept so a header preview result that arrives after recreation can still delete the local
        // feed.
        if (mLocalFeedId != null) {
            outState.putParcelable(KEY_LOCAL_FEED, mLocalFeedId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.collab_view_options, menu);
        mFollowOption = menu.findItem(R.id.follow);
        // Called right after inflation because the collab may already be loaded by the time the
        // menu is created.
        updateFollowState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.follow) {
            // A collab that is not yet loaded is treated as not followed, so the item starts a
            // follow.
            if (mCollab != null && mCollab.followedByMe) {
                showUnfollowDialog();
            } else {
                follow();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pull-to-refresh. Offline, it stops the spinner and shows a toast without reloading. Online,
     * it refetches the collab, forces the feed loader to reload and signals the drafts loader that
     * content changed, dropping any pending focus target so an old uuid cannot move the list.
     */
    @Override
    public void onRefresh() {
        Analytics.sendEvent("pull_to_refresh", "collab_view");

        final Activity activity = getActivity();
        if (!Network.isAvailable(activity)) {
            mSwipeRefresh.setRefreshing(false);
            mIsLoading = false;
            Network.showNotAvailableToast(activity);
            return;
        }

        retrieveCollabInfo();

        FeedItemLoader feedLoader = (FeedItemLoader) (Object) getLoaderManager().getLoader(FEED_LOADER_ID);
        if (feedLoader != null) {
            resetFocusPosition();
            feedLoader.forceRefresh();
        }
        LocalSketchLoader localLoader = (LocalSketchLoader) (Object) getLoaderManager().getLoader(DRAFTS_LOADER_ID);
        if (localLoader != null) {
            resetFocusPosition();
            localLoader.onContentChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FEED_PREVIEW_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // When the preview reports its last sketch, the result is passed up to the
                        // host activity, which finishes; a host already finishing or destroyed is
                        // left alone.
                        if (data.getBooleanExtra("last_sketch", false)) {
                            final Activity activity = getActivity();
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                activity.setResult(Activity.RESULT_OK, data);
                                activity.finish();
                            }
                        } else {
                            // Otherwise the grid scrolls to the sketch the preview ended on, or
                            // keeps that uuid until a later load brings it in.
                            String uuid = data.getStringExtra("sketch_uuid");
                            focusItem(uuid);
                        }
                    }
                }
                // Returns early, so super.onActivityResult is not called for this request code.
                return;
            case FEED_PREVIEW_HEADER_REQUEST_CODE:
                // The temporary one-item feed is deleted whatever the result code.
                if (mLocalFeedId != null) {
                    FeedClient.get().deleteLocalFeed(mLocalFeedId);
                }
                if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("last_sketch", false)) {
                    final Activity activity = getActivity();
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    }
                }
                break;
            // Unknown request codes fall through to super.
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a one-item local feed from the given item so the preview shows only that sketch, and
     * stores its id for deletion when the result returns. The guards matter because this can run
     * from an async fetch after the fragment has detached.
     */
    private void launchHeaderPreview(FeedItem itemToPreview) {
        final Activity activity = getActivity();
        if (itemToPreview != null && isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            List<FeedItem> feedItems = Collections.singletonList(new FeedItem(itemToPreview));
            mLocalFeedId = FeedClient.get().createLocalFeed(mFeedId.type, feedItems);
            Intent intent = new Intent(getActivity(), FeedPreviewActivity.class);
            intent.putExtra("feed_id", mLocalFeedId);
            intent.putExtra("sketch_uuid", mCollab.firstPublishId);
            startActivityForResult(intent, FEED_PREVIEW_HEADER_REQUEST_CODE);
        }
    }

    /**
     * Marks loading at once but shows the spinner only if loading is still true after the delay; a
     * loader delivery in between clears the flag and the spinner never appears.
     */
    private void showSwipeRefresh() {
        mIsLoading = true;
        mSwipeRefresh.postDelayed(() -> {
                    if (mIsLoading) {
                        mSwipeRefresh.setRefreshing(true);
                    }
                },
                SWIPE_REFRESH_DELAY_MS
        );
    }

    /**
     * The fetched collab may be null; the adapter count then falls back to 0 and
     * updateCollabHeader collapses the header. The adapter check covers a callback arriving when
     * no view has been created.
     */
    private void retrieveCollabInfo() {
        FeedClient.get().getCollabWithCreator(mFeedId).then(collab -> {
            mCollab = collab;
            if (mAdapter != null) {
                mAdapter.setTotalNbrSharedSketches(mCollab != null ? mCollab.publishes : 0);
            }
            updateFollowState();
            updateCollabHeader();
        });
    }

    private final LoaderManager.LoaderCallbacks<List<FeedItem>> mFeedItemLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<FeedItem>>() {
        @Override
        public FeedItemLoader onCreateLoader(int id, Bundle args) {
            // Loads the published items for this fragment's feed id.
            return new FeedItemLoader(getActivity(), mFeedId);
        }

        @Override
        public void onLoadFinished(Loader<List<FeedItem>> loader, List<FeedItem> data) {
            // Shows the offline toast when either the items or the collab are missing and the
            // network is down.
            if ((data == null || mCollab == null) && !Network.isAvailable(getActivity())) {
                Network.showNotAvailableToast(getActivity());
            }
            List<CollabAdapter.CollabItem> collabItems = null;
            // Each feed item is wrapped for the adapter. Null data passes null to the adapter and
            // redraws the header instead.
            if (data != null) {
                collabItems = new ArrayList<>(data.size());
                for (FeedItem feedItem : data) {
                    collabItems.add(new CollabAdapter.CollabItem(feedItem));
                }
            } else {
                updateCollabHeader();
            }
            mAdapter.setFeedItems(collabItems);
            // Pull-to-refresh stays disabled after a null delivery until a later delivery brings
            // data.
            mSwipeRefresh.setEnabled(data != null);
            mSwipeRefresh.setRefreshing(false);
            mIsLoading = false;
            // Replays a focus request that arrived before its item was loaded, then clears it.
            if (StringUtils.isNotEmpty(mItemToFocus)) {
                focusItem(mItemToFocus);
                mItemToFocus = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<List<FeedItem>> loader) {
            // Drops the feed items so the adapter holds no items from a reset loader.
            mAdapter.setFeedItems(null);
        }
    };

    private final LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>> mDraftsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>>() {
        @Override
        public LocalSketchLoader onCreateLoader(int i, Bundle bundle) {
            // Drafts are loaded by the feed's id string.
            return new LocalSketchLoader(getActivity(), mFeedId.id);
        }

        @Override
        public void onLoadFinished(Loader<List<LocalSketchLoader.SketchItem>> loader, List<LocalSketchLoader.SketchItem> data) {
            List<CollabAdapter.CollabItem> draftItems = null;
            if (data != null) {
                draftItems = new ArrayList<>(data.size());
                for (LocalSketchLoader.SketchItem item : data) {
                    // Draft items use the numeric id as a string, which onDraftItemClick parses
                    // back. The fifth value appends "-collab-draft" to that id, e.g. 42 gives
                    // "42-collab-draft".
                    draftItems.add(new CollabAdapter.CollabItem(
                            String.valueOf(item.id),
                            item.collabId,
                            item.modifiedDate,
                            item.thumbUrl,
                            String.valueOf(item.id) + "-collab-draft"
                    ));
                }
            }
            mAdapter.setDraftItems(draftItems);
            // Only a non-empty draft list recomputes upload progress and stops loading; an empty
            // list leaves the spinner for the feed loader to clear.
            if (draftItems != null && !draftItems.isEmpty()) {
                // Progress is recomputed because the new draft cells may belong to sketches that
                // are uploading.
                if (mFeedId.type == FeedId.FeedType.LEGACY_COLLAB) {
                    updateLegacyFeedProgress();
                } else {
                    updateFeedProgress();
                }
                mSwipeRefresh.setRefreshing(false);
                mIsLoading = false;
            }

            if (StringUtils.isNotEmpty(mItemToFocus)) {
                focusItem(mItemToFocus);
                mItemToFocus = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LocalSketchLoader.SketchItem>> loader) {
            // Clears the drafts when the drafts loader is reset.
            mAdapter.setDraftItems(null);
        }
    };

    private final CollabAdapter.OnItemClickListener mItemClickListener = new CollabAdapter.OnItemClickListener() {
        @Override
        public void onDraftItemClick(ImageView imageView, CollabAdapter.CollabItem collabItem) {
            final Intent intent = new Intent(getActivity(), LocalSketchPreviewActivity.class);
            // Parses back the id that the drafts callback built with String.valueOf on a long.
            intent.putExtra("sketch_id", Long.parseLong(collabItem.id));
            intent.putExtra("collab_id", collabItem.collabId);
            intent.putExtra("extra_from_collab_act", true);
            startActivity(intent);
        }

        @Override
        public void onFeedItemClick(ImageView imageView, CollabAdapter.CollabItem collabItem) {
            Intent intent = new Intent(getActivity(), FeedPreviewActivity.class);
            // Opens the preview on a feed of the same type keyed by the item's collab id, and
            // reports back under FEED_PREVIEW_REQUEST_CODE.
            intent.putExtra("feed_id", new FeedId(mFeedId.type, collabItem.collabId));
            intent.putExtra("sketch_uuid", collabItem.id);
            startActivityForResult(intent, FEED_PREVIEW_REQUEST_CODE);
        }
    };

    /**
     * Offline, it only shows a toast. Otherwise it disables the item and shows the following state
     * before the server answers, asks for login, then calls followCollab. Success marks the collab
     * followed; failure or a declined login restores the follow state. Every path after login
     * re-enables the item.
     */
    private void follow() {
        final Activity activity = getActivity();
        if (!Network.isAvailable(activity)) {
            Network.showNotAvailableToast(activity);
            return;
        }

        // Resolved before the async calls so the callback needs only the captured activity.
        final String toastFollowing = getResources().getString(R.string.collab_toast_following);
        mFollowOption.setEnabled(false);
        setUnfollowOption();

        Auth.withLogin(ActivityWrapper.of(activity), result -> {
            if (result == Result.SUCCESS) {
                Analytics.sendEvent("collab_follow", "collab_view");
                FeedClient.get().followCollab(mFeedId).then(followed -> {
                    // A null result counts as failure. On success with no collab loaded, nothing
                    // is recorded and no toast is shown, but the item keeps its following look.
                    if (followed != null && followed) {
                        if (mCollab != null) {
                            Analytics.sendEvent("collab_follow_result", "success");
                            mCollab = mCollab.withFollow(true);
                            Toast.makeText(activity, toastFollowing, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Analytics.sendEvent("collab_follow_result", "failed");
                        setFollowOption();
                        Toast.makeText(activity, R.string.follow_failed, Toast.LENGTH_SHORT).show();
                    }
                    mFollowOption.setEnabled(true);
                });
            } else {
                setFollowOption();
                mFollowOption.setEnabled(true);
            }
        }, "collab_follow");
    }

    /**
     * Disables the item until the dialog answers, and reuses a dialog already present under the
     * tag instead of adding a second one.
     */
    private void showUnfollowDialog() {
        mFollowOption.setEnabled(false);
        mUnfollowDialog = (ConfirmUnfollowDialog) getFragmentManager().findFragmentByTag(ConfirmUnfollowDialog.TAG);
        if (mUnfollowDialog == null) {
            mUnfollowDialog = ConfirmUnfollowDialog.newInstance();
            getFragmentManager().beginTransaction().add(mUnfollowDialog, ConfirmUnfollowDialog.TAG).commit();
        }

        mUnfollowDialog.setListener(mConfirmUnfollowListener);
    }

    /**
     * Cancel only re-enables the item. Unfollow shows the follow state before the server answers
     * and restores the following state on failure or a declined login.
     */
    private final ConfirmUnfollowDialog.ConfirmUnfollowListener mConfirmUnfollowListener = new ConfirmUnfollowDialog.ConfirmUnfollowListener() {
        @Override
        public void cancel() {
            Analytics.sendEvent("collab_unfollow_result", "canceled");
            mFollowOption.setEnabled(true);
        }

        @Override
        public void unfollow() {
            setFollowOption();

            final Activity activity = getActivity();

            Auth.withLogin(ActivityWrapper.of(activity), result -> {
                if (result == Result.SUCCESS) {
                    Analytics.sendEvent("collab_unfollow", "collab_view");
                    FeedClient.get().unfollowCollab(mFeedId).then(unfollowed -> {
                        if (unfollowed != null && unfollowed) {
                            if (mCollab != null) {
                                Analytics.sendEvent("collab_unfollow_result", "success");
                                mCollab = mCollab.withFollow(false);
                            }
                            // Unlike follow, the success toast appears even when no collab is
                            // loaded.
                            Toast.makeText(activity, R.string.collab_toast_unfollowing, Toast.LENGTH_SHORT).show();
                        } else {
                            Analytics.sendEvent("collab_unfollow_result", "failed");
                            setUnfollowOption();
                            Toast.makeText(activity, R.string.unfollow_failed, Toast.LENGTH_SHORT).show();
                        }
                        mFollowOption.setEnabled(true);
                    });
                } else {
                    setUnfollowOption();
                    mFollowOption.setEnabled(true);
                }
            }, "collab_unfollow");
        }
    };

    /**
     * Does nothing until both the menu item and the collab exist; it then matches icon and title
     * to followedByMe and makes the item visible and enabled.
     */
    private void updateFollowState() {
        if (mFollowOption != null && mCollab != null) {
            if (mCollab.followedByMe) {
                setUnfollowOption();
            } else {
                setFollowOption();
            }
            mFollowOption.setVisible(true);
            mFollowOption.setEnabled(true);
        }
    }

    /**
     * Icon and title for a collab that is not followed.
     */
    private void setFollowOption() {
        mFollowOption.setIcon(R.drawable.ic_list_feed_add_black);
        mFollowOption.setTitle(R.string.profile_follow);
    }

    /**
     * Icon and title for a followed collab.
     */
    private void setUnfollowOption() {
        mFollowOption.setIcon(R.drawable.ic_list_feed_check);
        mFollowOption.setTitle(R.string.profile_unfollow);
    }

    /**
     * Scrolls to the item with the given uuid and sets the app bar to suit where it lands. If the
     * uuid is not in the adapter yet, it is stored and retried after the next loader delivery.
     */
    private void focusItem(String uuid) {
        int position = mAdapter.getPosition(uuid);
        if (position > -1) {
            // Scrolls only when the target is not fully visible. The 200 ms post lets a pending
            // layout settle first.
            if (position < mLayoutManager.findFirstCompletelyVisibleItemPosition() || position > mLayoutManager.findLastCompletelyVisibleItemPosition()) {
                mRecyclerView.postDelayed(() -> mRecyclerView.scrollToPosition(position), 200L);
            }
        } else {
            mItemToFocus = uuid;
            return;
        }

        // Items within the first row keep the header open. With 3 columns, positions 0 to 3 pass
        // this check, since the comparison includes the span count.
        if (position <= mLayoutManager.getSpanCount()) {
            mAppBarLayout.setExpanded(true, true);
        } else {
            // If the item is laid out and its top edge in the window lies below the display
            // height, the bar collapses. If it has no view yet, it is offscreen and the bar
            // collapses too.
            final View child = mLayoutManager.findViewByPosition(position);
            if (child != null) {
                int[] location = new int[2];

                child.getLocationInWindow(location);
                if (location[1] > getResources().getDisplayMetrics().heightPixels) {
                    mAppBarLayout.setExpanded(false, true);
                }
            } else {
                mAppBarLayout.setExpanded(false, true);
            }

        }
    }

    /**
     * Clears a pending focus target so a refresh does not jump to an old item.
     */
    private void resetFocusPosition() {
        mItemToFocus = null;
    }

    /**
     * Redraws the header from mCollab and returns early once the activity is gone. Rotated away
     * from ROTATION_0 with the navigation bar not at the bottom, or with no collab, the header
     * height is set to 0. Otherwise it loads the backdrop, the creator's name and avatar, and the
     * creation date.
     */
    private void updateCollabHeader() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (mCollab != null) {
            final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm.getDefaultDisplay().getRotation() != Surface.ROTATION_0 && !SystemUIUtils.isNavBarAtBottom(getActivity())) {
                setCollapsingHeaderHeight(0);
            } else {
                setCollapsingHeaderHeight(getResources().getDimensionPixelSize(R.dimen.collab_header_backdrop_height));

                String url = mCollab.previewUrl;
                if (StringUtils.isNotEmpty(url)) {
                    // The create-version button is enabled only after the backdrop bitmap arrives,
                    // because createVersionFromOriginal reads its size from the backdrop drawable.
                    mImageLoader.load(
                            url,
                            Uri.parse(url),
                            bitmap -> {
                                if (bitmap != null) {
                                    if (isAdded()) {
                                        mBackdrop.setImageBitmap(bitmap);
                                        mCreateVersionButton.setEnabled(true);
                                        mCreateVersionButton.setOnClickListener(v -> createVersionFromOriginal());
                                    }
                                }
                            }
                    );
                }

                String userId = mCollab.creator;
                if (StringUtils.isNotEmpty(userId)) {
                    FeedClient.get().getUser(userId).then(user -> {
                        if (user != null && isAdded()) {
                            mName.setText(user.name);
                            mUserName.setText(user.getUIUserName());
                            String imageUrl = user.thumbUrl;
                            if (StringUtils.isNotEmpty(imageUrl)) {
                                mImageLoader.load(
                                        imageUrl,
                                        Uri.parse(imageUrl),
                                        bitmap -> {
                                            if (bitmap != null) {
                                                mUserImage.setImageBitmap(bitmap);
                                            }
                                        }
                                );
                            }
                        }
                    });
                }

                long createdDateMillis = mCollab.createdDate;
                // Under one minute shows the "now" string; otherwise a relative span is shown with
                // minute resolution, e.g. 3,600,000 ms old is described at hour scale.
                if (System.currentTimeMillis() - createdDateMillis < 60_000) {
                    mCreatedDate.setText(R.string.collab_sketch_publish_date_now);
                } else {
                    mCreatedDate.setText(DateUtils.getRelativeTimeSpanString(createdDateMillis,
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_ALL));
                }
            }
        } else {
            setCollapsingHeaderHeight(0);
        }
    }

    /**
     * Opens the editor to edit the collab's resource URL as a new version, passing the collab and
     * first publish ids. The backdrop's proportions set the landscape extra: 1200x800 gives true,
     * 800x1200 gives false, and a square image sets none.
     */
    private void createVersionFromOriginal() {
        BitmapDrawable drawable = (BitmapDrawable) mBackdrop.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null) {
            return;
        }
        Analytics.sendEvent("create_collab_from_orig", "create_new_from_orig");
        Uri svgUri = Uri.parse(mCollab.resourceUrl);
        Intent svgEditor = new Intent(Intent.ACTION_EDIT, svgUri, getActivity(), SketchEditorActivity.class);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width != height) {
            svgEditor.putExtra("landscape", bitmap.getWidth() > bitmap.getHeight());
        }
        svgEditor.putExtra("collab_id", mCollab.id);
        svgEditor.putExtra("parent_id", mCollab.firstPublishId);

        // The legacy extra is added only for legacy collabs; other feeds send no such flag.
        boolean isLegacyCollaboration = mFeedId.type == FeedId.FeedType.LEGACY_COLLAB;
        if (isLegacyCollaboration) {
            svgEditor.putExtra("isLegacyCollaboration", true);
        }

        startActivity(svgEditor);
    }

    /**
     * Changes only the header's height in its collapsing-toolbar layout params; a height of 0
     * hides it.
     */
    private void setCollapsingHeaderHeight(int height) {
        final CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) mHeaderLayout.getLayoutParams();
        params.height = height;
        mHeaderLayout.setLayoutParams(params);
    }

    /**
     * Leaving multi-window restores the parallax collapse mode set aside in onCreateView; entering
     * it changes nothing here.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (!isInMultiWindowMode) {
            setHeaderCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
        }
    }

    /**
     * Sets the header's collapse mode. Only COLLAPSE_MODE_OFF also sets
     * scroll-and-exit-until-collapsed flags on the collapsing toolbar; other modes leave the flags
     * as they are.
     */
    private void setHeaderCollapseMode(int mode) {
        final CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) mHeaderLayout.getLayoutParams();
        params.setCollapseMode(mode);
        if (mode == CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF) {
            AppBarLayout.LayoutParams nested = (AppBarLayout.LayoutParams) mCollapsingToolbarLayout.getLayoutParams();
            nested.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        }
    }

}
