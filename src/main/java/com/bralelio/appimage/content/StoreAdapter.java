/*
 * Feeds a grid RecyclerView with sticker categories grouped under section header rows.
 * setCategories flattens the input into one list in which header rows are HeaderCategory
 * instances; view type, span size and binding all tell them apart with instanceof. Category rows
 * show price or purchase state, an icon loaded asynchronously through a cached loader, a "new"
 * badge and download progress, which ViewHolder.update works out from state copied in during
 * binding. Touch and the Enter key report the tapped category to the listener, and D-pad up and
 * down wrap around the grid through the layout manager captured when the adapter is attached.
 */
package com.bralelio.appimage.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchAnimations;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.GlobalFutureImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {

    private static final int HEADER_TYPE = 1;
    private static final int CATEGORY_TYPE = 2;

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Keyed by category id in the shared global image cache; loads run on the executor passed in.
     */
    private final CachedLoader<Bitmap, Category> mLoader;

    private final ArrayList<Category> mCategories;
    /**
     * Fixed at construction, so the "new" badge does not change while this adapter lives.
     */
    private final long mNow;

    private final int mFreeColor;
    private final int mPaidColor;
    private final int mPurchasedColor;

    /**
     * Set in onAttachedToRecyclerView; the key listener uses it, so the RecyclerView must already
     * have a GridLayoutManager when the adapter is attached.
     */
    private GridLayoutManager mLayoutManager;
    private OnCategorySelectedListener mListener;

    public interface OnCategorySelectedListener {
        void onCategorySelected(Category category);
    }

    public StoreAdapter(final LayoutInflater inflater, final ExecutorService executor) {
        mCategories = new ArrayList<>();
        mNow = System.currentTimeMillis();

        mInflater = inflater;
        mContext = inflater.getContext();
        mFreeColor = mContext.getResources().getColor(R.color.content_free);
        mPaidColor = mContext.getResources().getColor(R.color.content_paid);
        mPurchasedColor = mContext.getResources().getColor(R.color.content_purchased);

        mLoader = new CachedLoader<Bitmap, Category>(GlobalFutureImageCache.getInstance(), executor) {
            @Override
            protected Bitmap loadResult(final String s, final Category category) {
                // The string key is ignored; the icon is loaded from the category itself.
                return StickerManager.loadCategoryIcon(mContext, category);
            }
        };

        // Row ids come from hashing getId(), and a header's id is its text plus a serial. Rows
        // therefore need distinct ids, or RecyclerView may mix them up.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (getItemViewType(position) == HEADER_TYPE) {
            onBindHeader(holder, position);
        } else {
            onBindCategory(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).getId().hashCode();
    }

    @Override
    public int getItemViewType(final int position) {
        return getItem(position) instanceof HeaderCategory ? HEADER_TYPE : CATEGORY_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewHolder holder;
        if (viewType == HEADER_TYPE) {
            // The header layout's root must be a TextView, because onBindHeader casts itemView to
            // one.
            final TextView view = (TextView) mInflater.inflate(R.layout.available_pack_header_item, parent, false);
            holder = new ViewHolder(view);
        } else {
            final View view = mInflater.inflate(R.layout.content_pack_layout, parent, false);
            // All category rows share one touch and one key listener, which reach the row's holder
            // through the view tag set below.
            view.setOnTouchListener(mOnTouchListener);
            view.setFocusable(true);
            view.setOnKeyListener(mOnKeyListener);
            // The overlay marks the row that has D-pad focus.
            view.setOnFocusChangeListener((v, hasFocus) -> v.findViewById(R.id.focused_overlay).setVisibility(hasFocus ? View.VISIBLE : View.GONE));

            holder = new ViewHolder(view);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.purchaseState = (TextView) view.findViewById(R.id.purchase_state);
            holder.icon = (ImageView) view.findViewById(R.id.preview);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.lock = (ImageView) view.findViewById(R.id.lock);
            holder.downloadedBadge = (ImageView) view.findViewById(R.id.indicator_badge);
            holder.newBadge = (ImageView) view.findViewById(R.id.new_badge);

            view.setTag(holder);
        }

        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        super.onAttachedToRecyclerView(recyclerView);
    }

    private void onBindHeader(final ViewHolder holder, final int position) {
        HeaderCategory headerCategory = (HeaderCategory) mCategories.get(position);
        ((TextView) holder.itemView).setText(headerCategory.getHeaderName());
    }

    private void onBindCategory(final ViewHolder holder, final int position) {
        Category category = getItem(position);

        // A price or "purchased" label appears only when a purchase is required and the
        // paid-content feature is off; otherwise the row reads as bundled or free.
        if (category.isPurchaseRequired() && !SubscriptionInfo.featureOn("paid-content")) {
            InAppBilling.StandardItem item = category.getPurchaseInformation();
            InAppBilling.Purchase purchase = category.getPurchase();

            // Only a purchase whose state is 0 shows the purchased label; any other state, or no
            // purchase, shows the price.
            if (purchase != null && purchase.state == 0) {
                holder.purchaseState.setText(R.string.sticker_pack_purchased);
                holder.purchaseState.setTextColor(mPurchasedColor);
            } else {
                holder.purchaseState.setText(item.priceString);
                holder.purchaseState.setTextColor(mPaidColor);
            }
        } else {
            if (category.isFromBundledSource()) {
                holder.purchaseState.setText(R.string.content_bundled_tab);
                holder.purchaseState.setTextColor(mPurchasedColor);
            } else {
                holder.purchaseState.setText(R.string.sticker_pack_free);
                holder.purchaseState.setTextColor(mFreeColor);
            }
        }

        holder.name.setText(category.getName());

        // The icon is reloaded only when this holder last showed another category or has no image
        // yet, so rebinding the same row does not blank its icon. The tag lets loadIcon drop
        // results that arrive after the view is rebound.
        if (!category.getId().equals(holder.categoryId) || holder.icon.getDrawable() == null) {
            holder.icon.setImageDrawable(null);
            holder.icon.setTag(category.getId());
            loadIcon(category, holder.icon);
        }

        // A created date later than mNow gives a negative difference, which also counts as new.
        int newIcon = (mNow - category.getCreatedDate()) < Constants.REGARD_AS_NEW_DURATION ? View.VISIBLE : View.GONE;
        holder.newBadge.setVisibility(newIcon);

        holder.categoryId = category.getId();
        // Together with downloaded, this decides the lock: it shows for auth- or purchase-gated
        // packs that have no stickers locally.
        holder.authRequired = category.isAuthRequired() || category.isPurchaseRequired();
        holder.downloaded = !category.getStickers().isEmpty();
        // Looks up a download in progress for this category; update() then picks what to show from
        // it and the flags above.
        holder.download = Downloader.getInstance(mContext).findDownload(holder.categoryId);

        holder.update();
    }

    private Category getItem(final int position) {
        return mCategories.get(position);
    }

    public boolean isEmpty() {
        return mCategories.isEmpty();
    }

    /**
     * Headers span the whole row; the supplier is read on each call, so a changed span count takes
     * effect without a new lookup.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(CollectionUtils.Supplier<Integer> spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItem(position) instanceof HeaderCategory ? spanCount.get() : 1;
            }
        };
    }

    /**
     * Example: A(s1), B(s1), C(no section), D(bundled), E(s2) becomes [header s1, A, B, header "",
     * C, header s2, E, bundled header, D]. Categories with no section before any named section get
     * no header, and bundled ones do not update lastSection.
     */
    public void setCategories(final List<Category> categories) {
        final ArrayList<Category> bundledCategories = new ArrayList<>();
        final ArrayList<Category> newCategories = new ArrayList<>(categories.size() + 5);
        String lastSection = null;

        // Partition categories into either standard or retrieved from bundled
        for (final Category category : categories) {
            final String sectionName = category.getSectionName();
            if (category.isFromBundledSource()) {
                bundledCategories.add(category);
            } else {
                if (sectionName != null && !sectionName.equals(lastSection)) {
                    newCategories.add(new HeaderCategory(sectionName));
                } else if (sectionName == null && lastSection != null) {
                    newCategories.add(new HeaderCategory(""));
                }

                newCategories.add(category);
                lastSection = sectionName;
            }
        }

        // The list is replaced in place and the whole grid rebound by notifyDataSetChanged.
        mCategories.clear();
        mCategories.addAll(newCategories);

        if (!bundledCategories.isEmpty()) {
            mCategories.add(new HeaderCategory(mContext.getString(R.string.content_bundled_tab)));
            mCategories.addAll(bundledCategories);
        }

        notifyDataSetChanged();
    }

    public void setOnCategorySelectedListener(final OnCategorySelectedListener listener) {
        mListener = listener;
    }

    private void loadIcon(final Category category, final ImageView imageView) {
        mLoader.load(category.getId(), category, new CachedLoader.LoaderListener<Bitmap>() {
            @Override
            public void onLoadResult(final Bitmap result) {
                // The view may have been rebound to another category while loading; the tag check
                // keeps a late icon off the wrong row.
                if (result != null && category.getId().equals(imageView.getTag())) {
                    imageView.setImageBitmap(result);
                }
            }
        });
    }

    /**
     * One instance serves every row, so mTargetID records which row a press began on; a DOWN while
     * another press is still active is ignored.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        private String mTargetID;
        private boolean mIsDown;

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            ViewHolder holder = (ViewHolder) view.getTag();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mTargetID == null) {
                        SketchAnimations.pressedAnimation(view, .9f);
                        mTargetID = holder.categoryId;
                        mIsDown = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Selection fires only when UP lands on the row that received DOWN; a negative
                    // position means the holder is no longer in the adapter.
                    if (mIsDown && mTargetID.equals(holder.categoryId)) {
                        mTargetID = null;
                        mIsDown = false;

                        int position = holder.getAdapterPosition();
                        if (position >= 0) {
                            Category category = getItem(position);

                            if (mListener != null) {
                                mListener.onCategorySelected(category);
                            }
                        }
                    }
                    // The release animation runs on every UP, matched or not.
                    SketchAnimations.releaseAnimation(view);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel resets the press only if it belongs to the row being pressed.
                    if (mTargetID != null && mTargetID.equals(holder.categoryId)) {
                        SketchAnimations.releaseAnimation(view);
                        mTargetID = null;
                        mIsDown = false;
                    }
                    break;
            }

            // Every event is consumed, so the view's own click handling never runs.
            return true;
        }
    };

    private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter acts on key up, and returns true only once a category has been found
                    // at a valid position.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ViewHolder holder = (ViewHolder) view.getTag();

                        if (holder != null) {
                            int position = holder.getAdapterPosition();

                            if (position >= 0) {
                                Category category = getItem(position);

                                if (mListener != null) {
                                    mListener.onCategorySelected(category);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        int first = mLayoutManager.findFirstVisibleItemPosition();
                        int current = holder.getAdapterPosition();

                        // Up from the first row (position below the span count) wraps to the last
                        // item; with 3 spans, position 1 jumps to itemCount - 1. Otherwise, from
                        // the top visible row with first > 1, it scrolls one item up to reveal the
                        // row above.
                        if (current < mLayoutManager.getSpanCount()) {
                            mLayoutManager.scrollToPosition(mLayoutManager.getItemCount() - 1);
                            notifyDataSetChanged();
                        } else if (current - first < mLayoutManager.getSpanCount() && first > 1) {
                            mLayoutManager.scrollToPosition(first - 1);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        int last = mLayoutManager.findLastVisibleItemPosition();
                        int current = holder.getAdapterPosition();

                        // With 10 items and 3 spans, positions 8 and 9 pass the check and wrap to
                        // position 1. Otherwise, near the bottom visible row, it scrolls one past
                        // the last visible item if more exist.
                        if (current > mLayoutManager.getItemCount() - mLayoutManager.getSpanCount()) {
                            mLayoutManager.scrollToPosition(1);
                            notifyDataSetChanged();
                        } else if (last - current < mLayoutManager.getSpanCount() && last < getItemCount() - 1) {
                            mLayoutManager.scrollToPosition(last + 1);
                        }
                    }
            }

            // D-pad events are not consumed, so normal focus movement still follows the scroll.
            return false;
        }
    };

    /**
     * A list row that only carries a section title. It passes a null id to Category and reports
     * its title plus a per-instance serial as its id.
     */
    private static class HeaderCategory extends Category {

        /**
         * A static counter, so every header ever built gets a new serial; the headers rebuilt by
         * each setCategories call therefore get new ids.
         */
        private static long sNextSerial;

        private final CharSequence mName;
        private final long mSerial = sNextSerial++;

        public HeaderCategory(CharSequence name) {
            super((String) null);
            mName = name;
        }

        @Override
        public String getId() {
            // For example, the fifth header titled Animals, with serial 4, gets the id
            // "Animals#4".
            return mName.toString() + "#" + mSerial;
        }

        public CharSequence getHeaderName() {
            return mName;
        }

    }

    /**
     * The view fields are filled only for category rows; header holders leave them null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView purchaseState;
        public ImageView icon;
        public ProgressBar progress;
        public ImageView lock;
        public ImageView downloadedBadge;
        public ImageView newBadge;

        /**
         * Compared on rebind, to decide whether to reload the icon, and by the touch listener to
         * match DOWN with UP.
         */
        public String categoryId;
        public boolean authRequired;
        public boolean downloaded;
        public Downloader.Download download;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void update() {
            Downloader.Download download = this.download;

            if (download == null) {
                progress.setVisibility(View.INVISIBLE);
                downloadedBadge.setVisibility(downloaded ? View.VISIBLE : View.GONE);
                lock.setVisibility(authRequired && !downloaded ? View.VISIBLE : View.GONE);
            } else {
                switch (download.state) {
                    case PRE_QUEUE:
                    case QUEUED:
                    case TRANSFERING:
                        progress.setVisibility(View.VISIBLE);
                        lock.setVisibility(View.GONE);

                        // A total size of -1 makes the bar indeterminate, except on Android N,
                        // where the indeterminate mode is left as it was.
                        if (download.totalSize == -1) {
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                                progress.setIndeterminate(true);
                            }
                        } else {
                            progress.setIndeterminate(false);
                            // Sizes are cast to int because ProgressBar takes int values.
                            progress.setMax((int) download.totalSize);
                            progress.setProgress((int) download.completed);
                        }

                        downloadedBadge.setVisibility(View.GONE);
                        break;
                    case COMPLETED:
                        progress.setVisibility(View.INVISIBLE);
                        lock.setVisibility(View.GONE);
                        downloadedBadge.setVisibility(View.VISIBLE);
                        // Marks the holder as downloaded, so a later update keeps the lock hidden
                        // for this row.
                        downloaded = true;
                        break;
                    case FAILED:
                        progress.setVisibility(View.INVISIBLE);
                        downloadedBadge.setVisibility(View.GONE);
                        // On failure, the lock goes back to the same rule as when there is no
                        // download.
                        lock.setVisibility(authRequired && !downloaded ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }

    }

}
