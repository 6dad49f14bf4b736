/*
 * Shows the collabs for the user id passed to newInstance and opens the one that is tapped. A
 * LoaderManager loader with id 0, a CollabsLoader, delivers lists to onLoadFinished, which copies
 * them into mCollabs; the adapter reads that list directly. Swipe-to-refresh and a "last_sketch"
 * result from CollabActivity both go through reload(). Scrolling near the end asks the same loader
 * for the next page, with mIsLoading keeping requests one at a time. Each row fetches its preview
 * image and creator name asynchronously and checks, when the result arrives, that the recycled row
 * still wants it.
 */
package com.bralelio.appimage.collaboration;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Displays a list of collabs and opens the selected one.
 */
public class CollabListFragment extends Fragment {
    public static final String TAG = CollabListFragment.class.getName();

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String KEY_USER_ID = "user_id";

    /**
     * Identifies the return from CollabActivity in onActivityResult, as opposed to results handled
     * by Auth.
     */
    private static final int REQUEST_CODE_COLLAB = 911;

    /**
     * Sole backing store for the adapter. It is replaced wholesale in onLoadFinished and cleared
     * in onLoaderReset, so adapter positions index straight into it.
     */
    private final ArrayList<Collab> mCollabs = new ArrayList<>();
    private CollabListAdapter mAdapter;
    private ImageLoader mImageLoader;
    private SwipeRefreshLayout mRefresh;
    private String mUserId;

    /**
     * True from the moment loadNextPage reports a page request until the next onLoadFinished, so
     * scroll events in between do not ask for further pages.
     */
    private boolean mIsLoading;

    public static CollabListFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString(KEY_USER_ID, userId);
        CollabListFragment fragment = new CollabListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be built through newInstance; without arguments getArguments() returns
        // null and this line throws.
        mUserId = getArguments().getString(KEY_USER_ID);

        // Runs before onActivityCreated starts the loader, so any cache reset is in place before
        // the first load.
        FeedClient.get().resetCollabsCacheIfNeeded(mUserId);

        // Every bitmap the loader delivers is center-cropped to a square of this many pixels per
        // side.
        final int size = getResources().getDimensionPixelOffset(R.dimen.collab_list_icon_size);
        mImageLoader = ImageLoader.builder(getActivity())
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(getActivity().getApplicationContext()))
                .withProcessor(
                        bitmap -> ImageUtils.getCenterCroppedBitmap(bitmap,
                                size,
                                size))
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collab_list_layout, container, false);
        ListView listView = (ListView) view.findViewById(R.id.collab_list);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setOnScrollListener(mOnScrollListener);

        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        // The spinner starts only when a network is available; onLoadFinished turns it off in
        // either case.
        mRefresh.setRefreshing(Network.isAvailable(getActivity()));
        mRefresh.setOnRefreshListener(mOnRefreshListener);

        mAdapter = new CollabListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the same id that reload() and the scroll listener look up. initLoader reuses an
        // existing loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth gets the first chance at every result; when it consumes one, nothing below runs.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        }

        // Reloads only when CollabActivity returned RESULT_OK with the "last_sketch" extra set to
        // true. Other results just pass to the superclass.
        if (requestCode == REQUEST_CODE_COLLAB && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("last_sketch", false)) {
                reload();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both early exits stop the spinner themselves, because no load will start and onLoadFinished
     * will not clear it.
     */
    private void reload() {
        if (!Network.isAvailable(getActivity())) {
            mRefresh.setRefreshing(false);
            Network.showNotAvailableToast(getActivity());
            return;
        }

        CollabsLoader loader = (CollabsLoader) (Object) getLoaderManager().getLoader(0);
        if (loader == null) {
            mRefresh.setRefreshing(false);
            return;
        }

        // forceRefresh comes before forceLoad so its effect is in place when the load begins; the
        // spinner is stopped in onLoadFinished.
        loader.forceRefresh();
        loader.forceLoad();
    }

    /**
     * Attached to each row view through setTag. position, previewUrl and creatorId record what the
     * row currently shows, so that async image and user callbacks can detect that the view was
     * recycled for another item.
     */
    private static class ViewHolder {
        int position;
        ImageView collabImage;
        TextView name;
        TextView userName;
        String creatorId;
        TextView sketchCount;
        String previewUrl;
    }

    /**
     * Passes no resource and no list to ArrayAdapter and overrides count and item lookup to read
     * mCollabs. Ids are plain positions, hence hasStableIds returns false.
     */
    private class CollabListAdapter extends ArrayAdapter<Collab> {
        private final LayoutInflater mInflater;

        CollabListAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mCollabs.size();
        }

        @Override
        public Collab getItem(int position) {
            return mCollabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // A convert view that is not a RelativeLayout is thrown away and a fresh row is
            // inflated, so the ViewHolder cast below only sees views built here.
            if (view != null && !(view instanceof RelativeLayout)) {
                view = null;
            }
            if (view == null) {
                view = mInflater.inflate(R.layout.collab_row, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.collabImage = (ImageView) view.findViewById(R.id.collab_image);
                vh.name = (TextView) view.findViewById(R.id.name);
                vh.userName = (TextView) view.findViewById(R.id.user_name);
                vh.sketchCount = (TextView) view.findViewById(R.id.sketch_count);
                view.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) view.getTag();
            vh.position = position;
            final Collab item = getItem(position);
            if (item == null) {
                return view;
            }

            // Three cases. A null URL clears the image and cancels any earlier load. A URL
            // different from the row's current one clears the image, cancels the old load and
            // starts a new one. The same URL leaves the image untouched. For example, a row
            // recycled from URL A to URL B cancels A, and a late callback for A is ignored because
            // previewUrl is now B.
            String collabUrl = item.previewUrl;
            if (collabUrl == null) {
                vh.collabImage.setImageDrawable(null);
                if (StringUtils.isNotEmpty(vh.previewUrl)) {
                    mImageLoader.cancel(vh.previewUrl);
                }
                vh.previewUrl = null;
            } else if (!collabUrl.equals(vh.previewUrl)) {
                vh.collabImage.setImageDrawable(null);

                if (StringUtils.isNotEmpty(vh.previewUrl)) {
                    mImageLoader.cancel(vh.previewUrl);
                }
                vh.previewUrl = collabUrl;

                mImageLoader.load(collabUrl, Uri.parse(collabUrl), bitmap -> {
                            // The bitmap is applied only if the fragment is still attached and
                            // this row still wants this exact URL.
                            if (bitmap != null && isAdded() && vh.previewUrl != null &&
                                    vh.previewUrl.equals(collabUrl)) {
                                vh.collabImage.setImageBitmap(bitmap);
                            }
                        }
                );
            }

            // A non-legacy collab created by the signed-in user is shown in bold; all other rows
            // use the normal weight.
            if (TextUtils.equals(item.creator, SyncSettingsHelper.getUserId()) && !item.legacy) {
                vh.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                vh.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            if (item.legacy) {
                // Clearing creatorId makes any user lookup still pending for this row fail its
                // check and leave the fixed legacy texts alone.
                vh.creatorId = null;
                vh.name.setText(R.string.collab_list_inherited);
                vh.userName.setText(R.string.collab_list_inherited_desc);
            } else {
                final String creatorId = item.creator;
                vh.creatorId = creatorId;
                // Blanked before the async lookup so a recycled row does not keep showing the
                // previous creator.
                vh.name.setText("");
                vh.userName.setText("");
                if (StringUtils.isNotEmpty(creatorId)) {
                    FeedClient.get().getUser(creatorId).then(user -> {
                        // Same recycle guard as the image: the name is written only if the row
                        // still belongs to this creator.
                        if (user != null && isAdded() && vh.creatorId != null &&
                                vh.creatorId.equals(creatorId)) {
                            vh.name.setText(user.name);
                            vh.userName.setText(user.getUIUserName());
                        }
                    });
                }
            }

            if (item.legacy) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }
            // The publish count is formatted with the default locale.
            vh.sketchCount.setText(String.format(Locale.getDefault(), "%d", item.publishes));

            return view;
        }
    }

    private final LoaderManager.LoaderCallbacks<List<Collab>> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Collab>>() {
        @Override
        public Loader<List<Collab>> onCreateLoader(int id, Bundle args) {
            return new CollabsLoader(getActivity(), mUserId);
        }

        @Override
        public void onLoadFinished(Loader<List<Collab>> loader, List<Collab> data) {
            // The offline toast is only a notice; whatever data arrived is still shown below.
            if (!Network.isAvailable(getActivity())) {
                Network.showNotAvailableToast(getActivity());
            }
            mIsLoading = false;
            mRefresh.setRefreshing(false);

            mCollabs.clear();
            if (data != null) {
                mCollabs.addAll(data);
            }

            // The HashSet removes duplicate creators and skips empty ids. For three collabs by
            // "a", "a" and "b", a single getUsers call asks for {a, b}; its return value is not
            // used here.
            Set<String> users = new HashSet<>();
            for (Collab c : mCollabs) {
                if (!TextUtils.isEmpty(c.creator)) {
                    users.add(c.creator);
                }
            }
            if (users.size() > 0) {
                FeedClient.get().getUsers(users);
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<List<Collab>> loader) {
            // Empties the backing list when the loader is discarded.
            mCollabs.clear();
        }
    };

    /**
     * The analytics event is sent before any check, so taps that end in a toast or are ignored are
     * counted too.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
        Analytics.sendEvent("collab_list", "open_collab");

        final Collab collab = mAdapter.getItem(position);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A null item and a missing network both lead to the "not available" toast. Legacy collabs
        // open with the LEGACY_COLLAB feed type.
        if (collab != null && Network.isAvailable(activity)) {
            Intent activityIntent = new Intent(getActivity(), CollabActivity.class);
            activityIntent.putExtra("collaboration_id", collab.id);
            activityIntent.putExtra("collaboration_type", collab.legacy ? FeedId.FeedType.LEGACY_COLLAB : FeedId.FeedType.COLLAB);
            startActivityForResult(activityIntent, REQUEST_CODE_COLLAB);
        } else {
            Network.showNotAvailableToast(activity);
        }
    };

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // Starts true because a new list is shown from its top.
        boolean mOnTop = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Refresh is re-enabled once scrolling stops at the top.
            if (scrollState == SCROLL_STATE_IDLE && mOnTop) {
                mRefresh.setEnabled(true);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The list counts as "on top" when it is empty or its first child is item 0 with its
            // top edge at y >= 0. Leaving the top disables swipe-to-refresh immediately; it is
            // re-enabled only when scrolling comes to rest at the top.
            mOnTop = visibleItemCount == 0 || (firstVisibleItem == 0 && view.getChildAt(0).getY() >= 0);
            if (!mOnTop) {
                mRefresh.setEnabled(false);
                // Asks for the next page when fewer than NEXT_PAGE_LIMIT items lie below the
                // visible ones. For example, with 40 items, the first visible at 20 and 8 visible,
                // 40 - 20 - 8 = 12 < 15 triggers a request. This is checked only while away from
                // the top.
                if (visibleItemCount > 0 && totalItemCount > 0
                        && totalItemCount - firstVisibleItem - visibleItemCount < NEXT_PAGE_LIMIT
                        && !mIsLoading) {
                    CollabsLoader loader = (CollabsLoader) (Object) getLoaderManager().getLoader(0);
                    if (loader != null) {
                        // Takes the loader's answer, so a false return lets a later scroll event
                        // try again.
                        mIsLoading = loader.loadNextPage();
                    }
                }
            }
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = () -> {
        Analytics.sendEvent("pull_to_refresh", "collab_list");
        reload();
    };

    /**
     * Number of items left below the visible ones at which the next page is requested.
     */
    private static int NEXT_PAGE_LIMIT = 15;
}
