/*
 * Abstract base for a grid feed: a RecyclerView inside a SwipeRefreshLayout, filled by the
 * FeedItemLoader with id 0 for the FeedId passed in the arguments. Subclasses supply the adapter
 * and may change span count, empty text, edge spacing and child refresh. Loader results go to the
 * adapter, then updateUI stops the spinner and shows the empty text. Scrolling near the end asks
 * the loader for more, and pull-to-refresh forces a reload. An item id returned from the preview
 * activity is focused now, or after the next load if it is not loaded yet.
 */
package com.bralelio.appimage.feed;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.dashboard.DashboardRecyclerFragment;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.StringUtils;

import java.util.List;

public abstract class FeedFragment extends DashboardRecyclerFragment
        implements LoaderManager.LoaderCallbacks<List<FeedItem>>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Listener for parent activities who want to know when feed items are available from the
     * {@link #mFeedId}.
     */
    public interface Listener {

        /**
         * Called after each finished load with the list that was handed to the adapter.
         */
        public void onFeedItemsAvailable(List<FeedItem> feedItems);
    }


    private static final String KEY_FEED_ID = "feed_id";
    /**
     * Paging threshold: more is requested once fewer than 50 items remain below the visible ones.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Delay before showing the spinner, so a load that finishes earlier never shows it.
     */
    private static final int SWIPE_REFRESH_DELAY_MS = 700;

    /**
     * onActivityResult matches this code to read the focused item from the preview's result.
     */
    public static final int FEED_PREVIEW_REQUEST_CODE = 22;

    protected GridLayoutManager mLayoutManager;
    protected FeedBaseAdapter mAdapter;
    protected FeedId mFeedId;

    private TextView mEmptyTextView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Id waiting to be focused once its item loads; null when nothing is pending.
     */
    private String mItemToFocus;
    private Listener mListener;
    /**
     * True between showSwipeRefresh and updateUI; it gates the delayed spinner and paging.
     */
    private boolean mIsLoading = false;
    /**
     * Kept from the last scroll; swipe refresh is enabled only while the list cannot scroll up.
     */
    private boolean mAtTop = true;


    protected abstract FeedBaseAdapter createAdapter();

    /**
     * Whether equal spacing decoration is added around the grid items.
     */
    protected boolean hasEdgeDecoration() {

        return true;
    }

    protected String getEmptyText() {

        return "";
    }

    /**
     * Tells the {@link GridLayoutManager} how many columns to have.
     */
    protected int getSpanCount() {

        return 1;
    }


    /**
     * Inheritors can handle any events needed when they specifically change.
     */
    protected void refreshChildViews() {}


    /**
     * onCreate reads the FeedId from this bundle, so fragments are given these arguments.
     */
    public static Bundle getArgumentsBundle(FeedId feedId) {

        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_FEED_ID, feedId);
        return arguments;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mFeedId = getArguments().getParcelable(KEY_FEED_ID);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feed_fragment, container, false);

        int spanCount = getSpanCount();
        mAdapter = createAdapter();

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The list and the empty text are looked up inside the swipe layout.
        mRecyclerView = (RecyclerView) mSwipeRefresh.findViewById(R.id.feed_recycler_view);
        mEmptyTextView = (TextView) mSwipeRefresh.findViewById(R.id.feed_empty);
        mEmptyTextView.setText(getEmptyText());

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setEnabled(true);

        final Activity activity = getActivity();

        mLayoutManager = new GridLayoutManager(activity, spanCount);

        // Span sizes come from the adapter
        mLayoutManager.setSpanSizeLookup(mAdapter.createSpanSizeLookup(
                mLayoutManager::getSpanCount));

        if (hasEdgeDecoration()) {
            mRecyclerView.addItemDecoration(
                    new EqualSpacingItemDecoration(
                            spanCount,
                            getResources().getDimensionPixelSize(R.dimen.dashboard_grid_spacing),
                            true,
                            mAdapter::getItemDecorationInfo));
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling settles, swipe refresh is enabled again only if the list is
                    // back at the top.
                    getHandler().getAnalyticsLogger().navigateAction();

                    if (mAtTop && mSwipeRefresh != null) {
                        mSwipeRefresh.setEnabled(true);
                    }
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = mRecyclerView.getChildCount();
                int firstVisibleItem =  mLayoutManager.findFirstVisibleItemPosition();

                // mAtTop is true if we can't scroll up
                mAtTop = !mRecyclerView.canScrollVertically(-1);

                if (!mAtTop && mSwipeRefresh != null) {
                    mSwipeRefresh.setEnabled(false);

                    int totalItemCount = mLayoutManager.getItemCount();

                    // Example: 120 items, first visible 65 and 10 visible leaves 45 below, which
                    // is under 50, so more are loaded; with the first visible at 40, 70 remain and
                    // nothing is loaded.
                    if (totalItemCount - firstVisibleItem - visibleItemCount < PAGE_SIZE
                            && !mIsLoading) {
                        // Paging drops any pending focus before more items are loaded.
                        resetFocusPosition();
                        ((FeedItemLoader) (Object) getLoaderManager().getLoader(0)).loadMore();
                    }
                }

                refreshChildViews();
                // Runs on every scroll, including at the top.
                handleToolbars(firstVisibleItem, visibleItemCount);
            }
        });

        // The first load is marked as in progress from the moment the view is created.
        showSwipeRefresh();

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            // A fresh creation may clear the feed cache; recreation keeps it so the loaded items
            // return.
            FeedClient.get().resetFeedCacheIfNeeded(mFeedId);
        }

        // The scroll listener and onRefresh both get the loader by this id 0.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The refresh listener is removed and the spinner stopped, so the destroyed views stop
        // taking refresh gestures and animating.
        mSwipeRefresh.setOnRefreshListener(null);
        mSwipeRefresh.setRefreshing(false);
        mSwipeRefresh.destroyDrawingCache();
        mSwipeRefresh.clearAnimation();

        // Detaching the adapter makes the RecyclerView release its item views.
        mRecyclerView.setAdapter(null);
    }


    @Override
    public Loader<List<FeedItem>> onCreateLoader(int id, Bundle args) {

        return new FeedItemLoader(getActivity(), mFeedId);
    }


    @Override
    public void onLoadFinished(Loader<List<FeedItem>> loader, List<FeedItem> data) {

        // The loader's full list replaces the adapter's items; updateUI then ends the loading
        // state.
        mAdapter.setItems(data);

        updateUI();

        if (mListener != null) {
            mListener.onFeedItemsAvailable(data);
        }
    }


    @Override
    public void onLoaderReset(Loader<List<FeedItem>> loader) {

        // The reset loader's data must no longer be shown, so the adapter gets null.
        mAdapter.setItems(null);
    }


    @Override
    public void onRefresh() {

        Analytics.sendEvent("pull_to_refresh", mFeedId.id);

        Activity activity = getActivity();

        // Without a network the refresh ends at once, with the spinner stopped and a toast shown.
        if (!Network.isAvailable(activity)) {
            mSwipeRefresh.setRefreshing(false);
            mIsLoading = false;

            Network.showNotAvailableToast(activity);
            return;
        }

        FeedItemLoader loader = (FeedItemLoader) (Object) getLoaderManager().getLoader(0);

        if (loader != null) {
            resetFocusPosition();
            // The forced result comes back through onLoadFinished, where updateUI stops the
            // spinner.
            loader.forceRefresh();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Auth gets the result first; when it returns true the result is its own and handling
        // stops.
        if (Auth.onActivityResult(
                ActivityWrapper.of(this),
                requestCode,
                resultCode,
                data)) {
            return;
        }

        switch (requestCode) {
            case FEED_PREVIEW_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Same extra key that startFeedPreviewActivity sends, carrying the id of the
                    // item to focus.
                    String sketchId = data.getStringExtra("sketch_uuid");

                    if (StringUtils.isNotEmpty(sketchId)) {
                        focusItem(sketchId);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void setListener(@Nullable Listener listener) {

        mListener = listener;
    }


    /**
     * Scrolls the list to the top after the given delay.
     *
     * @param delayMillis the least number of milliseconds to wait before scroll.
     */
    public void scrollToTop(int delayMillis) {

        mRecyclerView.postDelayed(new Runnable() {

            @Override
            public void run() {

                mRecyclerView.scrollToPosition(0);
            }

        }, delayMillis);
    }


    public void updateUI() {

        Activity activity = getActivity();

        // Without a network the empty text is left as it was and only a toast is shown.
        if (Network.isAvailable(activity)) {
            if (mAdapter.getItemCount() == 0) {
                mEmptyTextView.setVisibility(View.VISIBLE);
            } else {
                mEmptyTextView.setVisibility(View.GONE);
            }
        } else {
            Network.showNotAvailableToast(activity);
        }

        mSwipeRefresh.setRefreshing(false);
        // Clearing the flag here keeps a pending showSwipeRefresh runnable from turning the
        // spinner on after the load ended.
        mIsLoading = false;

        if (StringUtils.isNotEmpty(mItemToFocus)) {
            // Focuses the item whose id arrived before its data loaded.
            focusItem(mItemToFocus);
            mItemToFocus = null;
        }

        // Make sure views have been laid out for us to check their location
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        refreshChildViews();
                    }

                });
    }


    protected void resetFocusPosition() {

        mItemToFocus = null;
    }


    /**
     * Attempts to focus the item with the given UUID.
     *
     * @param id the UUID of the item.
     */
    protected void focusItem(final String id) {

        int position = mAdapter.getPosition(id);

        // A negative position means the item is not loaded; its id is kept so that updateUI
        // retries after the next load.
        if (position <= -1) {
            // Item has not loaded yet. Will be handled when data is available
            mItemToFocus = id;
            return;
        }

        int first = mLayoutManager.findFirstVisibleItemPosition();
        int last = mLayoutManager.findLastVisibleItemPosition();

        // Scrolls only when the item is off screen: with items 10 to 19 visible, position 30
        // scrolls and position 15 does not.
        if (position < first || position > last) {
            // Scroll to the item after a short delay.
            mRecyclerView.postDelayed(new Runnable() {

                @Override
                public void run() {

                    mRecyclerView.scrollToPosition(position);
                }

            }, 200);
        }

    }


    protected void startFeedPreviewActivity(String uuid) {

        Intent intent = new Intent(getActivity(), FeedPreviewActivity.class);
        // The preview receives the feed and item id, and its result returns under
        // FEED_PREVIEW_REQUEST_CODE.
        intent.putExtra("feed_id", mFeedId);
        intent.putExtra("sketch_uuid", uuid);
        startActivityForResult(intent, FEED_PREVIEW_REQUEST_CODE);

        getHandler().getAnalyticsLogger().report(getActivity());
    }


    private void showSwipeRefresh() {

        // The flag is set now, but the spinner appears only if it is still set after
        // SWIPE_REFRESH_DELAY_MS.
        mIsLoading = true;
        mSwipeRefresh.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Only show the indicator if loading is still in progress
                if (mIsLoading) {
                    mSwipeRefresh.setRefreshing(true);
                }
            }

        }, SWIPE_REFRESH_DELAY_MS);
    }

}
