/*
 * Shows a grid of sticker content packs with a rotating banner strip above it, built from one
 * merged list of locally installed, remote and bundled categories. Loading starts at the end of
 * onActivityCreated: UpdateCategories reads local categories off the main thread, then starts the
 * remote and bundled loads, whose listeners rebuild the list with buildCategoriesList, pick
 * banners with triggerBannerRefresh and hand the result to the StoreAdapter. A remote result waits
 * for both billing queries (item details and purchases) before rebuilding, so mPurchaseItems and
 * mPurchases are filled when the merge runs. A FlipHandler timer advances the ViewFlipper only
 * once the next child's bitmap has arrived, while prepareNextFlipperView assigns the next category
 * to the hidden child. Network broadcasts, content provider changes and download progress each
 * feed back into these same rebuild or item-update paths.
 */
package com.bralelio.appimage.content;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.networkaccess.NetworkAccessRequestFragment;
import com.bralelio.appimage.notifications.StickerNotificationService;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.tools.stickertool.provider.SketchContentProvider;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.ValueHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AvailablePacksFragment extends Fragment implements NetworkAccessRequestFragment.NetworkAccessResponseListener {
    /**
     * Argument key read in onCreate; its value is passed on to DetailsFragment and DetailsActivity
     * when a pack is opened.
     */
    public static final String KEY_HIDE_START_USING = "hide_start_using_key";

    private static final int FLIP_MESSAGE = 1;
    /**
     * Delay of 7000 ms between banner flips when the next banner's bitmap is ready.
     */
    private static final long TIME_INTERVAL_BANNER_CHANGE = TimeUnit.SECONDS.toMillis(7);
    /**
     * Delay of 1000 ms before checking again when the next banner's bitmap has not been set yet,
     * so the flipper polls until it can show a loaded image.
     */
    private static final long RETRY_TIMEOUT_BANNER_CHANGE = TimeUnit.SECONDS.toMillis(1);
    /**
     * Cap on the categories collected by triggerBannerRefresh, so rotation cycles through at most
     * three banners.
     */
    private static final int MAX_NUMBER_OF_BANNERS = 3;

    private static final float BANNER_HEIGHT_TO_WIDTH_FACTOR = 0.367f;

    /**
     * Tag attached to each flipper child, tying it to the category it should show and recording
     * whether that bitmap has been set; UpdateBannerTask compares the category id to drop stale
     * results, and FlipHandler reads bannerDownloaded to decide whether to flip.
     */
    private static class BannerHolder {
        public Category category;
        public boolean bannerDownloaded;
    }

    private boolean mHideStartUsingButton = false;
    private Handler mHandler = null;
    /**
     * Replaced as a whole on each local reload rather than changed in place; buildCategoriesList
     * uses it to swap in the stickers of installed packs.
     */
    private List<Category> mLocalCategories = new ArrayList<>();
    /**
     * Latest remote list; mRemoteListener clears and refills it only when a non-null list arrives,
     * so a null result keeps the previous one.
     */
    private final List<Category> mRemoteCategories = new ArrayList<>();
    private final List<Category> mBundledCategories = new ArrayList<>();
    /**
     * Rotation queue of banner categories: prepareNextFlipperView takes one from the front and
     * appends it to the back each time a child is prepared.
     */
    private final ArrayList<Category> mBannerCategories = new ArrayList<>();
    /**
     * Billing item details keyed by category id; a purchase-required remote category is listed
     * only when its id is present here.
     */
    private final Map<String, InAppBilling.StandardItem> mPurchaseItems = new HashMap<>();
    /**
     * Purchases keyed by product id, so buildCategoriesList looks them up with getProductId rather
     * than getId.
     */
    private final Map<String, InAppBilling.Purchase> mPurchases = new HashMap<>();

    /**
     * Starts as true so onCreateView does not show the no-network view before the first real check
     * in onActivityCreated.
     */
    private boolean mHasNetwork = true;
    /**
     * Becomes true only after the user has allowed network access, through the stored setting or
     * onAccept; loadRemotes does nothing while it is false.
     */
    private boolean mShouldLoadRemotes = false;
    /**
     * True between onResume and onPause; download updates arriving while false set mRefresh, and
     * onResume then repaints the affected items once.
     */
    private boolean mVisible;
    private boolean mRefresh;

    private DataFragment mData;
    private View mNoNetworkView;
    private View mProgressView;
    private ViewFlipper mFlipper;
    /**
     * Banner request parked by updateBanner while the flipper has no size; the first global layout
     * replays it and clears both fields.
     */
    private Category mDeferredFlipperCategory;
    private ImageView mDeferredFlipperView;
    private RecyclerView mGrid;
    private GridLayoutManager mGridLayoutManager;
    private StoreAdapter mAdapter;
    private ValueHolder<InAppBilling> mBillingHolder;

    /**
     * Dialog-mode details fragment; recovered by tag in onCreate after recreation so network
     * updates keep reaching it.
     */
    private DetailsFragment mDetailsFragment;

    private StoreAdapter.OnCategorySelectedListener mCategorySelectedListener = new StoreAdapter.OnCategorySelectedListener() {
        @Override
        public void onCategorySelected(Category category) {
            handleCategorySelected(category);
        }
    };

    /**
     * Holds the fragment through a WeakReference so pending delayed messages do not keep it
     * reachable; once the fragment is collected, messages are dropped and the flip loop ends.
     */
    private static class FlipHandler extends Handler {
        private final WeakReference<AvailablePacksFragment> mFragment;

        public FlipHandler(AvailablePacksFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AvailablePacksFragment fragment = mFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    case FLIP_MESSAGE:
                        // Each FLIP_MESSAGE schedules the next one, so a single message keeps the
                        // loop running until onPause removes it.
                        long nextTime = TIME_INTERVAL_BANNER_CHANGE;
                        // Index of the hidden child, wrapping around; with two children and child
                        // 1 displayed, (1 + 1) % 2 = 0.
                        int nextChild = (fragment.mFlipper.getDisplayedChild() + 1) % fragment.mFlipper.getChildCount();
                        View child = fragment.mFlipper.getChildAt(nextChild);
                        BannerHolder holder = (BannerHolder) child.getTag();
                        // A child without a holder or without its bitmap is not shown; the check
                        // repeats after 1 s instead of 7 s.
                        if (holder == null || !holder.bannerDownloaded) {
                            nextTime = RETRY_TIMEOUT_BANNER_CHANGE;
                        } else {
                            fragment.mFlipper.showNext();
                        }

                        sendMessageDelayed(obtainMessage(FLIP_MESSAGE), nextTime);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread in onCreate, so flip messages are handled on the UI thread
        // where the flipper can be touched.
        mHandler = new FlipHandler(this);

        // Removed again in onDestroy; the listener updates grid items for download progress.
        Downloader.getInstance(getActivity()).addListener(mDownloadListener);

        // Same tag that handleCategorySelected uses when adding the dialog fragment.
        mDetailsFragment = (DetailsFragment) getFragmentManager().findFragmentByTag(
                "sketch:details:tag");

        Bundle args = getArguments();
        if (args != null) {
            mHideStartUsingButton = args.getBoolean(KEY_HIDE_START_USING);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onActivityCreated.
        getActivity().unregisterReceiver(mNetworkReceiver);

        Downloader.getInstance(getActivity()).removeListener(mDownloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        mVisible = true;
        // Applies download updates that arrived while paused, then prepares the next banner, which
        // also restarts the flip timer that onPause stopped.
        if (mRefresh) {
            refreshViews();
            mRefresh = false;
        }
        prepareNextFlipperView();
    }

    @Override
    public void onPause() {
        super.onPause();

        mVisible = false;
        // Without this the handler would keep rescheduling flips while the fragment is hidden.
        mHandler.removeMessages(FLIP_MESSAGE);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra("sketch:ContentStoreActivity:reload", false)) {
            // Reload the categories when the launching intent asks for it
            new UpdateCategories(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Handles CONNECTIVITY_ACTION broadcasts; the update is moved onto the UI thread because it
     * changes views, and is skipped when the activity is gone or finishing.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkConnectionStateUpdated();
                    }
                });
            }
        }
    };

    /**
     * Views change only when the state flips: losing the network hides a visible spinner and shows
     * the no-network view, regaining it hides that view and retries the remote load. The details
     * fragment is told the current state on every call, even without a change.
     */
    public void onNetworkConnectionStateUpdated() {
        boolean hasNetwork = Network.isAvailable(getActivity());
        if (mHasNetwork != hasNetwork) {
            mHasNetwork = hasNetwork;
            if (!mHasNetwork) {
                if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
                    mProgressView.setVisibility(View.INVISIBLE);
                }
                if (mNoNetworkView != null) {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                }
            } else {
                if (mNoNetworkView != null) {
                    mNoNetworkView.setVisibility(View.GONE);
                }
                // Still loads nothing until the user has allowed network access.
                loadRemotes();
            }
        }
        if (mDetailsFragment != null) {
            mDetailsFragment.onNetworkConnectionStateUpdated(mHasNetwork);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DataFragment must already be added under DataFragment.TAG by the host activity; it
        // supplies the billing holder here and the executor for the adapter.
        mData = (DataFragment) getActivity().getFragmentManager().findFragmentByTag(DataFragment.TAG);
        mBillingHolder = mData.getBillingHolder();

        View v = inflater.inflate(R.layout.available_content_packs, container, false);
        mNoNetworkView = v.findViewById(R.id.no_network);
        if (!mHasNetwork) {
            mNoNetworkView.setVisibility(View.VISIBLE);
        }

        mProgressView = v.findViewById(android.R.id.empty);

        mFlipper = (ViewFlipper) v.findViewById(R.id.banner_flipper);

        // Three columns unless the theme defines availablePacksColumnCount.
        int columns = 3;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(R.attr.availablePacksColumnCount, tv, true)) {
            columns = tv.data;
        }

        mGridLayoutManager = new GridLayoutManager(getActivity(), columns);

        mGrid = (RecyclerView) v.findViewById(R.id.recycler);
        mGrid.setLayoutManager(mGridLayoutManager);

        // The flipper is optional in the layout; every banner path checks it for null.
        if (mFlipper != null) {
            ViewTreeObserver observer = mFlipper.getViewTreeObserver();
            // Runs once after the first layout, when the flipper's width is known, and removes
            // itself straight away.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mFlipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFlipper.getLayoutParams();
                    // Height is two thirds of the width times 0.7; a width of 900 px gives 600,
                    // then 420 px.
                    double flipperWidth = mFlipper.getWidth() * 2.0 / 3.0;
                    int flipperHeight = (int) Math.round(flipperWidth * 0.7);
                    lp.height = flipperHeight;

                    int paddingTop = mGrid.getPaddingTop();
                    int paddingBottom = mGrid.getPaddingBottom();
                    int paddingLeft = mGrid.getPaddingLeft();
                    int paddingRight = mGrid.getPaddingRight();
                    // Pushes the grid content below the banner by its height plus about 2 dp
                    // (density * 2 + 0.5 for rounding); with density 3, top padding 0 and height
                    // 420 this gives 426 px. The equal top and bottom check applies the shift only
                    // to padding that has not been extended yet.
                    if (paddingTop == paddingBottom) {
                        int newPaddingTop = (int) (paddingTop + (flipperHeight + (getResources().getDisplayMetrics().density * 2.0f + 0.5f)));
                        mGrid.setPadding(paddingLeft, newPaddingTop, paddingRight, paddingBottom);
                    }
                    mFlipper.setLayoutParams(lp);
                    // Posted so it runs after the new layout params take effect; the parked banner
                    // can then load, because updateBanner now sees a non-zero flipper size.
                    mFlipper.post(() -> {
                        if (mDeferredFlipperCategory != null && mDeferredFlipperView != null) {
                            updateBanner(mDeferredFlipperCategory, mDeferredFlipperView);
                            mDeferredFlipperCategory = null;
                            mDeferredFlipperView = null;
                        }
                    });
                }
            });

            // The two banner children alternate in the flipper; a click opens whatever category
            // the child's holder currently points at.
            View banner1 = mFlipper.findViewById(R.id.banner_1);
            View banner2 = mFlipper.findViewById(R.id.banner_2);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BannerHolder holder = (BannerHolder) v.getTag();
                    if (holder != null && holder.category != null) {
                        handleCategorySelected(holder.category);
                    }
                }
            };
            banner1.setOnClickListener(listener);
            banner2.setOnClickListener(listener);

            // Moves the banner with the grid: its translation follows the first visible child's
            // top relative to the grid's top padding, so the banner scrolls away with the list.
            mGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (mFlipper.getTranslationY() < mFlipper.getHeight()) {
                        View firstChild = mGrid.getChildAt(0);
                        if (firstChild != null) {
                            mFlipper.setTranslationY(firstChild.getTop() - mGrid.getPaddingTop());
                        }
                    }
                }
            });
        }

        // In multi-window or screen-zoom mode the themed column count may not fit, so it is
        // recalculated from the real grid width after layout.
        if (SystemUIUtils.isInMultiWindowMode(getActivity()) || SystemUIUtils.isScreenZoomOn(getActivity())) {
            mGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    TypedValue tv = new TypedValue();
                    if (getActivity().getTheme().resolveAttribute(R.attr.contentPackWidth, tv, true)) {
                        // Fit the column count to the actual grid width
                        float packColumnWidth = TypedValue.complexToDimension(tv.data, getResources().getDisplayMetrics());
                        int currentColumns = mGridLayoutManager.getSpanCount();
                        // Columns that fit the usable width: with 800 px usable, 300 px packs and
                        // 3 columns, 900 > 800 so the span becomes floor(800 / 300) = 2. The span
                        // also changes when more columns would fit than are set.
                        int newColumns = (int) Math.floor(((mGrid.getWidth() - mGrid.getPaddingStart() - mGrid.getPaddingEnd()) / packColumnWidth));
                        if (packColumnWidth * currentColumns > (mGrid.getWidth() - mGrid.getPaddingStart() - mGrid.getPaddingEnd())
                                || (mGrid.getWidth() - mGrid.getPaddingStart() - mGrid.getPaddingEnd()) / packColumnWidth > currentColumns) {
                            mGridLayoutManager.setSpanCount(newColumns);
                        }
                    }
                }
            });
        }

        // Hidden until mRemoteListener decides whether loading is still in progress.
        mProgressView.setVisibility(View.GONE);

        // Watches the category URI and its descendants; unregistered in onDestroyView.
        getActivity().getContentResolver().registerContentObserver(SketchContentProvider.CATEGORY_CONTENT_URI, true, mContentObserver);


        return v;
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        activity.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Checks the state at once instead of waiting for a broadcast.
        onNetworkConnectionStateUpdated();

        // The adapter is created here, before any loading starts at the end of this method,
        // because every load listener ends in mAdapter.setCategories.
        mAdapter = new StoreAdapter(getActivity().getLayoutInflater(), mData.executor);
        mAdapter.setOnCategorySelectedListener(mCategorySelectedListener);
        mGrid.setAdapter(mAdapter);
        // The span count is passed as a method reference, so a later setSpanCount from the
        // multi-window fix is picked up.
        mGridLayoutManager.setSpanSizeLookup(mAdapter.createSpanSizeLookup(mGridLayoutManager::getSpanCount));

        // Remote loading needs an explicit opt-in; without it a dialog asks, and its answer
        // arrives through onAccept or onReject.
        mShouldLoadRemotes = Settings.getInstance().isExplicitlyTrue("network_access");
        if (!mShouldLoadRemotes) {
            NetworkAccessRequestFragment fragment = NetworkAccessRequestFragment.newInstance(false);
            fragment.setListener(this);
            fragment.show(getFragmentManager(), "NetworkAccessFragment");
        }

        if (mFlipper != null) {
            mFlipper.setInAnimation(getActivity(), R.anim.fade_in);
            mFlipper.setOutAnimation(getActivity(), R.anim.fade_out);
            // After each flip's outgoing animation, the child that just went hidden is assigned
            // the next banner.
            mFlipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    prepareNextFlipperView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // Clears pending content notifications now that the store is open.
        StickerNotificationService.cancelNotification(getActivity());
        BundledPackInstalledService.cancelNotification(getActivity());

        // Initial load: local categories first, then remote categories through loadRemotes
        // (USE_CACHE) and bundled ones.
        new UpdateCategories(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadRemotes() {
        Activity activity = getActivity();
        // Remote categories load only with a live activity, granted access and an available
        // network.
        if (activity != null && !activity.isFinishing() && mShouldLoadRemotes && mHasNetwork) {
            StickerManager.loadRemoteCategories(activity, mRemoteListener, StickerManager.CachePolicy.USE_CACHE);
        }
    }

    @Override
    public void onAccept() {
        // Records the opt-in for this fragment and starts the remote load right away.
        mShouldLoadRemotes = true;
        loadRemotes();
    }

    @Override
    public void onReject() {
        // Without network access the store has nothing to offer, so the host activity is closed.
        getActivity().finish();
    }

    /**
     * Reads local categories in the background, then on the main thread stores them and starts the
     * remote and bundled loads, whose listeners rebuild the grid. With loadFromServer true the
     * remote load goes through loadRemotes and its access and network checks; with false it asks
     * StickerManager directly with ONLY_CACHE.
     */
    private class UpdateCategories extends AsyncTask<Void, Void, List<Category>> {
        /**
         * Captured when the task is constructed, so the context is taken before the background
         * work starts.
         */
        private Context mContext = getActivity();
        private final boolean mLoadFromServer;

        public UpdateCategories(boolean loadFromServer) {
            mLoadFromServer = loadFromServer;
        }

        @Override
        protected List<Category> doInBackground(Void... voids) {
            return StickerManager.getLocalCategories(mContext);
        }

        @Override
        protected void onPostExecute(List<Category> categories) {
            mLocalCategories = categories;

            if (mLoadFromServer) {
                loadRemotes();
            } else {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    StickerManager.loadRemoteCategories(activity, mRemoteListener,
                            mLoadFromServer ? StickerManager.CachePolicy.USE_CACHE : StickerManager.CachePolicy.ONLY_CACHE);
                }
            }
            // Bundled categories are loaded on every run, whatever the network state.
            StickerManager.loadBundledCategories(mContext, mBundledListener);
        }
    }

    /**
     * The content_details_as_dialog resource picks between a DetailsFragment added to this
     * activity and a separate DetailsActivity.
     */
    private void handleCategorySelected(Category category) {
        final Activity activity = getActivity();
        FragmentManager mgr = getFragmentManager();
        if (activity.getResources().getBoolean(R.bool.content_details_as_dialog)) {
            mDetailsFragment = DetailsFragment.newInstance(
                    category, mHideStartUsingButton, DetailsFragment.Mode.FULL);
            // Seeds the new fragment with the current network state; later changes arrive through
            // onNetworkConnectionStateUpdated.
            mDetailsFragment.onNetworkConnectionStateUpdated(mHasNetwork);
            mDetailsFragment.setContentStateChangedListener(new DetailsFragment.OnContentStateChangedListener() {
                @Override
                public void onContentDeleted() {
                    close();
                }

                @Override
                public void onContentSelected(Sticker sticker) {
                    mData.updateSelectedContent(sticker);
                    close();
                }

                @Override
                public void onContentCategorySelected(Category category) {
                    mData.updateSelectedContentPack(category.getId());
                    close();
                }

                @Override
                public void onContentPurchaseStateChanged(Category category) {
                    // A purchase change reloads local categories and cached remote ones so
                    // purchase state is rebuilt in the grid.
                    new UpdateCategories(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Removes the dialog and forgets it; commitAllowingStateLoss does not throw if the
                // activity state was already saved.
                private void close() {
                    FragmentTransaction t = mgr.beginTransaction();
                    t.remove(mDetailsFragment);
                    t.commitAllowingStateLoss();
                    mDetailsFragment = null;
                }
            });
            FragmentTransaction t = mgr.beginTransaction();
            t.add(mDetailsFragment, "sketch:details:tag");
            t.commit();

            // Event label is the category id, a space, and "P" when purchase information is
            // attached, for example "pack1 P".
            Analytics.sendEvent("content_details_open",
                    category.getId() + " "
                            + (category.getPurchaseInformation() != null ? "P" : ""));
        } else {
            Analytics.sendEvent("content_details_open",
                    category.getId() + " "
                            + (category.getPurchaseInformation() != null ? "P" : ""));
            Intent intent = new Intent(activity, DetailsActivity.class);
            intent.putExtra("sketch:ContentDetailsActivity:category", category);
            intent.putExtra("sketch:ContentDetailsActivity:forceUseCategory", true);
            intent.putExtra("sketch:ContentDetailsActivity:hide_start_using", mHideStartUsingButton);
            // True when the host window has FLAG_FULLSCREEN set.
            intent.putExtra("sketch:ContentDetailsActivity:from_editor",
                    (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            activity.startActivityForResult(intent, StoreActivity.SELECT_STICKER_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads local categories and cached remote ones when the details screen returns OK with
        // the reload extra; every other result goes to the default handling.
        if (requestCode == StoreActivity.SELECT_STICKER_REQUEST && resultCode == Activity.RESULT_OK &&
                data != null && data.getBooleanExtra("sketch:ContentStoreActivity:reload", false)) {
            new UpdateCategories(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Scans only the grid's attached children and stops at the first view holder with a matching
     * category id, refreshing its download state.
     */
    private void updateItem(String id) {
        for (int i = 0; i < mGrid.getChildCount(); ++i) {
            View v = mGrid.getChildAt(i);
            if (v.getTag() instanceof StoreAdapter.ViewHolder) {
                StoreAdapter.ViewHolder vh = (StoreAdapter.ViewHolder) v.getTag();
                if (vh.categoryId.equals(id)) {
                    vh.download = Downloader.getInstance(v.getContext()).findDownload(id);
                    vh.update();
                    break;
                }
            }
        }
    }

    private void refreshViews() {
        // Updates each item that has a download known to the Downloader.
        for (String id : Downloader.getInstance(getActivity()).getIds()) {
            updateItem(id);
        }
    }

    /**
     * Merges remote and bundled categories into the adapter's list. Remote packs come first:
     * auth-required ones are skipped when auth is unsupported, installed stickers replace remote
     * ones, free non-deprecated packs are always listed, free deprecated ones never, and paid
     * packs only when billing details exist. Bundled packs are appended with their installed
     * stickers.
     */
    private List<Category> buildCategoriesList(Context context) {
        List<Category> categories;
        Map<String, Category> localCategoryMap = new HashMap<>();

        for (Category category : mLocalCategories) {
            localCategoryMap.put(category.getId(), category);
        }

        long lastCategoryDate = 0;
        String lastCategoryId = null;
        boolean hasAuth = Auth.isSupported(context);
        categories = new ArrayList<>();
        for (Category category : mRemoteCategories) {
            if (!hasAuth && category.isAuthRequired()) {
                continue;
            }

            if (localCategoryMap.containsKey(category.getId())) {
                category = category.withStickers(
                        localCategoryMap.get(category.getId()).getStickers());
            }

            // Example: a paid, deprecated pack with billing details is listed only if a purchase
            // exists for its product id; without billing details it is dropped either way.
            if (!category.isPurchaseRequired() && !category.isDeprecated()) {
                categories.add(category);
            } else {
                if (category.isPurchaseRequired() && mPurchaseItems.containsKey(category.getId())) {
                    InAppBilling.Purchase purchase = mPurchases.get(category.getProductId());
                    // Deprecated packs are only shown when they have been purchased
                    if (!category.isDeprecated() || purchase != null) {
                        category.setPurchaseInformation(mPurchaseItems.get(category.getId()));
                        category.setPurchase(purchase);

                        categories.add(category);
                    }
                }
            }

            // Counts every remote pack that passed the auth filter, including ones dropped above;
            // the strict comparison keeps the first of equal dates.
            if (category.getCreatedDate() > lastCategoryDate) {
                // Used for new content indicator, so ignore any bundles.
                lastCategoryDate = category.getCreatedDate();
                lastCategoryId = category.getId();
            }
        }

        for (Category category : mBundledCategories) {
            if (localCategoryMap.containsKey(category.getId())) {
                // Keep the locally installed stickers of bundled packs
                category = category.withStickers(
                        localCategoryMap.get(category.getId()).getStickers());
            }

            categories.add(category);
        }

        // Set only when some remote pack had a creation date above zero; the newest one is stored
        // as seen and the new-content flag cleared.
        if (lastCategoryId != null) {
            Settings.getInstance().setString("last_seen_content_id", lastCategoryId);
            Settings.getInstance().setBool("has_new_content", false);
        }

        return categories;
    }

    /**
     * Picks up to three banner categories, newest first, from the merged list, then tops them up
     * from the remote list, skipping banner URIs already taken. If nothing has been shown yet or
     * the current banner never loaded, the current view takes the first pick. The result replaces
     * the rotation queue and the next child is prepared.
     */
    private void triggerBannerRefresh(List<Category> categories) {
        if (getActivity() == null) {
            return;
        }

        List<Category> newBannerCategories = new ArrayList<>();

        if (categories != null && !categories.isEmpty()) {
            // Arguments are swapped in the compare, so the newest creation date comes first.
            categories = CollectionUtils.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category oCategory1, Category oCategory2) {
                    return CollectionUtils.compare(oCategory2.getCreatedDate(), oCategory1.getCreatedDate());
                }
            });


            for (Category category : categories) {
                if (newBannerCategories.size() >= MAX_NUMBER_OF_BANNERS) {
                    break;
                }

                if (category.getBannerUri() != null) {
                    newBannerCategories.add(category);
                }
            }
        }

        if (newBannerCategories.size() < MAX_NUMBER_OF_BANNERS) {
            if (!mRemoteCategories.isEmpty()) {
                // Fallback from remote packs: with one banner from the merged list and four remote
                // ones, one sharing its URI, two more are added to reach three.
                List<Category> remoteCategories =
                        CollectionUtils.sort(mRemoteCategories, new Comparator<Category>() {
                            @Override
                            public int compare(Category oCategory1, Category oCategory2) {
                                return CollectionUtils.compare(oCategory2.getCreatedDate(), oCategory1.getCreatedDate());
                            }
                        });
                for (Category category : remoteCategories) {
                    if (category.getBannerUri() != null) {
                        boolean found = false;
                        for (int i = 0; i < newBannerCategories.size(); ++i) {
                            if (category.getBannerUri().equals(newBannerCategories.get(i).getBannerUri())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            newBannerCategories.add(category);
                        }
                        // Stops as soon as the cap is reached, even with remote packs left.
                        if (newBannerCategories.size() == MAX_NUMBER_OF_BANNERS) {
                            break;
                        }
                    }
                }
            }
        }

        if (!newBannerCategories.isEmpty()) {
            if (mFlipper != null) {
                ImageView currentView = (ImageView) mFlipper.getCurrentView();
                BannerHolder holder = (BannerHolder) currentView.getTag();
                // The current view takes over the first pick, which is then moved to the back of
                // the queue because it is now on screen.
                if (mBannerCategories.isEmpty() ||
                        (holder != null && !holder.bannerDownloaded)) {
                    // Swap a category with previous banner that is not displayed
                    Category category = newBannerCategories.remove(0);
                    newBannerCategories.add(category);
                    if (holder == null) {
                        holder = new BannerHolder();
                    }
                    holder.category = category;
                    holder.bannerDownloaded = false;

                    currentView.setTag(holder);
                    updateBanner(category, currentView);
                }
            }
            mBannerCategories.clear();
            mBannerCategories.addAll(newBannerCategories);
            prepareNextFlipperView();
        }
    }

    /**
     * Schedules the flip timer when two or more banners exist and none is pending, then gives the
     * hidden child the front of the queue, or the second entry when the front is already on
     * screen. Example: queue [A, B, C] with A shown takes B and leaves [A, C, B]; with C shown it
     * takes A and leaves [B, C, A].
     */
    private void prepareNextFlipperView() {
        if (mBannerCategories.isEmpty() || mFlipper == null) {
            return;
        }

        if (mBannerCategories.size() > 1 && !mHandler.hasMessages(FLIP_MESSAGE)) {
            Message msg = mHandler.obtainMessage(FLIP_MESSAGE);
            mHandler.sendMessageDelayed(msg, TIME_INTERVAL_BANNER_CHANGE);
        }

        BannerHolder currentHolder = (BannerHolder) mFlipper.getCurrentView().getTag();
        // Category ids are compared case-insensitively.
        boolean lastCardShown = currentHolder != null && currentHolder.category != null &&
                mBannerCategories.size() > 1 && currentHolder.category.getId().equalsIgnoreCase(
                mBannerCategories.get(0).getId());
        View child = mFlipper.getChildAt((mFlipper.getDisplayedChild() + 1) % mFlipper.getChildCount());
        Category category = mBannerCategories.remove(lastCardShown ? 1 : 0);
        mBannerCategories.add(category);

        BannerHolder holder = (BannerHolder) child.getTag();
        if (holder == null) {
            holder = new BannerHolder();
        }
        holder.category = category;
        // Reset so FlipHandler waits for the new category's bitmap before showing this child.
        holder.bannerDownloaded = false;
        child.setTag(holder);

        updateBanner(category, (ImageView) child);
    }

    /**
     * With a cached or non-empty result the spinner is hidden, the activity's progress indicator
     * stays on for non-cached results, and the grid rebuild waits for billing when it is
     * available; an empty fresh result shows the spinner instead.
     */
    private final StickerManager.CategoryLoadListener mRemoteListener = new StickerManager.CategoryLoadListener() {
        @Override
        public void onCategoriesLoaded(List<Category> categories, boolean cached) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (cached || (categories != null && !categories.isEmpty())) {
                mProgressView.setVisibility(View.GONE);
                activity.setProgressBarIndeterminateVisibility(!cached);
                if (categories != null) {
                    mRemoteCategories.clear();
                    mRemoteCategories.addAll(categories);
                }

                final Runnable showCategories = new Runnable() {
                    @Override
                    public void run() {
                        List<Category> combined = buildCategoriesList(activity);
                        triggerBannerRefresh(combined);
                        mAdapter.setCategories(combined);
                    }
                };
                InAppBilling billing = mBillingHolder.get();
                if (billing != null && categories != null) {
                    // Counts finished billing queries so the rebuild runs exactly once, when the
                    // second of the two callbacks arrives, in either order.
                    final AtomicInteger loadCount = new AtomicInteger(0);

                    billing.getStandardItemsDetails(CollectionUtils.map(categories, new CollectionUtils.Function2<Category, CollectionUtils.Skipper, Category>() {
                        @Override
                        public Category apply(Category value, CollectionUtils.Skipper skipper) {
                            // Asks billing only about paid packs with a non-empty product id; the
                            // skipper drops all others from the request.
                            if (value.isPurchaseRequired() && StringUtils.isNotEmpty(value.getProductId())) {
                                return value;
                            } else {
                                return (Category) skipper.skipItem();
                            }
                        }
                    })).then(new SketchFuture.ResultListener<List<InAppBilling.StandardItem>>() {
                        @Override
                        public void onResult(List<InAppBilling.StandardItem> result) {
                            // Results arriving after the activity starts finishing are ignored and
                            // do not count toward the rebuild.
                            if (!activity.isFinishing()) {
                                // Replaced as a whole; a null result leaves no billing details, so
                                // every paid pack is left out of the grid.
                                mPurchaseItems.clear();
                                if (result != null) {
                                    for (InAppBilling.StandardItem item : result) {
                                        mPurchaseItems.put(item.contentId, item);
                                    }
                                }
                                if (loadCount.incrementAndGet() == 2) {
                                    showCategories.run();
                                }
                            }
                        }
                    });

                    billing.getStandardItemPurchases()
                            .then(new SketchFuture.ResultListener<Map<String, InAppBilling.Purchase>>() {
                                @Override
                                public void onResult(Map<String, InAppBilling.Purchase> result) {
                                    if (!activity.isFinishing()) {
                                        mPurchases.clear();
                                        if (result != null) {
                                            mPurchases.putAll(result);
                                        }
                                        if (loadCount.incrementAndGet() == 2) {
                                            showCategories.run();
                                        }
                                    }
                                }
                            });
                } else {
                    // Without billing or without a new list, the grid is rebuilt immediately from
                    // the data already held.
                    showCategories.run();
                }
            } else {
                mProgressView.setVisibility(View.VISIBLE);
            }

            // Show "no content" if the network is down and we have nothing else
            if (!mHasNetwork) {
                if (mAdapter.isEmpty()) {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                }
                mProgressView.setVisibility(View.GONE);
                activity.setProgressBarIndeterminateVisibility(false);
            }
        }
    };

    /**
     * A change under the category URI rereads local categories in the background and rebuilds the
     * grid and banners with the new stickers.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {

            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new AsyncTask<Void, Void, List<Category>>() {
                @Override
                protected List<Category> doInBackground(Void... voids) {
                    return StickerManager.getLocalCategories(activity);
                }

                @Override
                protected void onPostExecute(List<Category> categories) {
                    mLocalCategories = categories;
                    List<Category> availableCategories = buildCategoriesList(activity);
                    triggerBannerRefresh(availableCategories);
                    mAdapter.setCategories(availableCategories);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private final StickerManager.CategoryLoadListener mBundledListener = new StickerManager.CategoryLoadListener() {
        @Override
        public void onCategoriesLoaded(List<Category> categories, boolean cached) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // A null result leaves the previous bundled list untouched.
            if (categories == null) {
                return;
            }

            mBundledCategories.clear();
            mBundledCategories.addAll(categories);

            List<Category> availableCategories = buildCategoriesList(activity);
            triggerBannerRefresh(availableCategories);
            mAdapter.setCategories(availableCategories);
        }
    };

    private final Downloader.DownloadListener mDownloadListener = new Downloader.DownloadListener() {
        @Override
        public void onTransferFinished(Downloader.Download download) {
            // Don't need to do anything here
        }

        @Override
        public void onTransferUpdated(Downloader.Download download) {
            // Updates the matching grid item at once while visible; otherwise marks a full refresh
            // for onResume.
            if (mVisible) {
                updateItem(download.id);
            } else {
                mRefresh = true;
            }
        }
    };

    /**
     * Decodes a banner at the flipper's size in the background. The result is applied only if the
     * view's holder still points at the same category id, since the child may have been reassigned
     * meanwhile, and it marks the banner as downloaded so FlipHandler can show it.
     */
    private static class UpdateBannerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Context mContext;
        private final Category mCategory;
        private final ImageView mBanner;
        private final int mReqWidth;
        private final int mReqHeight;

        public UpdateBannerTask(Context context, Category category, ImageView banner, int reqWidth, int reqHeight) {
            mContext = context;
            mCategory = category;
            mBanner = banner;
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Missing inputs give no bitmap, so onPostExecute returns early and bannerDownloaded
            // stays false.
            if (mBanner == null || mContext == null || mCategory == null || mCategory.getBannerUri() == null) {
                return null;
            }
            return StickerManager.loadCategoryBanner(mContext, mCategory, mReqWidth, mReqHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || mBanner == null) {
                return;
            }

            BannerHolder holder = (BannerHolder) mBanner.getTag();
            if (holder == null || holder.category == null ||
                    !holder.category.getId().equals(mCategory.getId())) {
                return;
            }

            holder.bannerDownloaded = true;
            mBanner.setImageBitmap(bitmap);
        }
    }

    /**
     * Before the first layout the flipper reports zero size, so the request is parked and replayed
     * after layout. Only one request is parked; a later call replaces an earlier one.
     */
    private void updateBanner(Category category, ImageView imageView) {
        if (mFlipper == null) {
            return;
        }

        int width = mFlipper.getWidth();
        int height = mFlipper.getHeight();

        if (width <= 0 || height <= 0) {
            mDeferredFlipperCategory = category;
            mDeferredFlipperView = imageView;
        } else {
            new UpdateBannerTask(getActivity(), category, imageView, width, height)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
