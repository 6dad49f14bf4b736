/*
 * Maps a feed's items onto a RecyclerView grid. Position 0 can hold a full-width sign-in header,
 * and full-width native ad cells can appear among the items. Because the header shifts every
 * adapter position by one, getItem, getItemViewType and getItemDecorationInfo subtract that offset
 * before indexing mItems. When an ad manager exists for "general-feed", its reset callback
 * releases the bound ads and refreshes. setItems then inserts AdItem placeholders at a fixed
 * stride. Binding gives each placeholder position a real ad id and records it in mAdPosArray, so
 * destroyAds can release the ads later. mSpanCount stays 1 until createSpanSizeLookup runs, and
 * the ad stride is computed from it.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.ads.AdItem;
import com.bralelio.appimage.ads.AdsFactory;
import com.bralelio.appimage.ads.SketchNativeAd;
import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.ui.ImageViewLoader;
import com.bralelio.appimage.ui.SquareImageView;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FeedItemAdapter extends FeedBaseAdapter {

    private static final int TYPE_HEADER = 101;
    private static final int TYPE_FEED = 102;
    private static final int TYPE_AD = 103;

    // Maps an adapter position to the ad id bound there, so rebinding the same position shows the
    // same ad instead of taking a new one.
    private final SparseArray<String> mAdPosArray = new SparseArray<>();

    private AdsFactory.SketchAdManager mAdsManager;

    private Handler mHandler;
    private int mSpanCount = 1;
    private boolean mHasHeader;
    private boolean mHasAds;
    // The number of list slots per ad, including the ad itself. It stays 0 until the first ad
    // refresh, and 0 keeps setItems from inserting any placeholders.
    private int mAdFrequency;
    private int mAdMaxWidth;
    private int mAdHeight;
    private final int mCallToActionColor;

    public FeedItemAdapter(Context context, boolean hasHeader) {
        super(context);

        mHasHeader = hasHeader;

        Resources res = context.getResources();
        mAdMaxWidth = res.getDimensionPixelSize(R.dimen.feed_ad_max_width);
        mAdHeight = res.getDimensionPixelSize(R.dimen.feed_ad_height);

        mHandler = new Handler();
        mCallToActionColor = ContextCompat.getColor(context, R.color.feed_ad_call_to_action_color);

        mAdsManager = AdsFactory.getAdManager("general-feed");
        if (mAdsManager != null) {
            // On a reset, ads are switched off and the bound ones released first. The refresh is
            // then posted to the thread that built the adapter, and ads are turned back on only
            // once that refresh completes.
            mAdsManager.startAds(context, (reset) -> {
                if (reset) {
                    mHasAds = false;
                    destroyAds();
                    mHandler.post(() -> mAdsManager.refreshAds(() -> {
                        mHasAds = true;
                        // Rounds the frequency down to a whole number of rows (at least one), then
                        // adds 1 so each ad follows complete rows. With frequency 10 and 3 columns:
                        // 10/3*3+1 = 10, so 9 items fill 3 rows and the full-width ad comes next.
                        mAdFrequency = Math.max(1, mAdsManager.getAdsFrequency() / mSpanCount) * mSpanCount + 1;

                        // Runs the current items through setItems again so ad placeholders get
                        // inserted at the new stride.
                        setItems(mItems);
                    }));
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Releases every bound ad once the list no longer uses this adapter.
        destroyAds();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(c);
        if (viewType == TYPE_FEED) {
            View itemView = inflater.inflate(R.layout.feed_item, parent, false);
            return new FeedViewHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            View itemView = inflater.inflate(R.layout.feed_header, parent, false);
            // Before Lollipop the header background is tinted with a colour filter. mutate() is
            // called first so other users of the same drawable are not tinted as well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                LinearLayout container = (LinearLayout) itemView.findViewById(R.id.header_container);
                Drawable backgroundTint = container.getBackground();
                backgroundTint.mutate().setColorFilter(ContextCompat.getColor(c, R.color.sign_in_header_tint), PorterDuff.Mode.ADD);
                container.setBackground(backgroundTint);
            }
            return new SignInHeaderViewHolder(itemView);
        } else if (viewType == TYPE_AD) {

            View itemView = inflater.inflate(R.layout.feed_ad_item, parent, false);

            // On wide parents the ad is capped at mAdMaxWidth and centred by shifting it. For
            // example, with a parent of 1080 px and a cap of 720 px it moves 0.5 × 360 = 180 px,
            // and in right-to-left layouts it moves −180 px.
            int parentWidth = parent.getWidth();
            if (parentWidth > 0 && mAdMaxWidth < parentWidth) {
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = mAdMaxWidth;
                itemView.setLayoutParams(params);

                itemView.setX(0.5f * (SystemUIUtils.isRTL(c) ? -1f : 1f) * (parentWidth - mAdMaxWidth));
            }

            return new AdViewHolder(itemView);
        } else {
            // Only the three known view types get a holder.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeedViewHolder) {
            FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
            FeedItem item = (FeedItem) getItem(position);

            SquareImageView imageView = feedViewHolder.mImageView;
            // One ImageViewLoader is created per image view and kept in its tag, so later binds of
            // a reused view reuse that loader.
            if (imageView != null && imageView.getTag() == null) {
                imageView.setTag(new ImageViewLoader(imageView, mImageLoader, false, ImageViewLoader.ScaleType.CENTER_CROP));
            }

            feedViewHolder.mCollaborationIndicator.setVisibility(StringUtils.isNotEmpty(item.collabId) ? View.VISIBLE : View.GONE);

            ImageViewLoader thumbLoader = imageView != null ? (ImageViewLoader) imageView.getTag() : null;
            String thumbUrl = item.getThumbUrl();
            if (thumbLoader != null && thumbUrl != null) {
                // The "feed-item-" prefix keeps these cache entries apart from other images cached
                // under the same item key.
                thumbLoader.loadAsync(Uri.parse(thumbUrl), "feed-item-" + item.getThumbKey());
            } else if (thumbLoader != null) {
                // No preview or thumbnail: a reused view drops the picture it still shows.
                thumbLoader.cancel();
                imageView.setImageDrawable(null);
            }
        } else if (holder instanceof AdViewHolder) {
            AdItem item = (AdItem) getItem(position);
            // A position keeps its earlier ad. Only an unassigned position takes a fresh ad from
            // the manager. If none is available, the item keeps its current id, which is
            // INVALID_ID right after insertion, and nothing is recorded.
            String adId = mAdPosArray.get(position);
            if (adId == null) {
                SketchNativeAd ad = mAdsManager.getAd();
                if (ad != null) {
                    adId = ad.getId();
                }
            }

            if (adId != null) {
                item.setId(adId);
                mAdPosArray.put(position, adId);
            }

            onBindAdViewHolder((AdViewHolder) holder, item);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels any pending thumbnail load so a late result cannot land in a view that is
        // rebound elsewhere.
        if (holder instanceof FeedViewHolder) {
            SquareImageView imageView = ((FeedViewHolder) holder).mImageView;
            if (imageView != null) {
                ImageViewLoader thumbLoader = (ImageViewLoader) imageView.getTag();

                if (thumbLoader != null) {
                    thumbLoader.cancel();
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        // The header counts as one extra row on top of the items.
        int base = mHasHeader ? 1 : 0;
        return mItems.size() + base;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && mHasHeader) {
            return TYPE_HEADER;
        } else {
            int base = mHasHeader ? 1 : 0;
            // Other positions are shifted back by the header offset before the list is read.
            FeedBaseItem item = mItems.get(position - base);
            if (item instanceof AdItem) {
                return TYPE_AD;
            }
        }

        return TYPE_FEED;
    }

    @Override
    protected FeedBaseItem getItem(int position) {
        int base = mHasHeader ? 1 : 0;
        return mItems.get(position - base);
    }

    // Scans adapter positions, so the index it returns already includes the header offset. Header
    // and ad cells are skipped, and -1 means no feed item has that id.
    @Override
    public int getPosition(String id) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItemViewType(i) == TYPE_FEED && ((FeedItem) getItem(i)).id.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    // Redraws only on a real change, because adding or removing the header moves every position.
    public void setHeaderStatus(boolean hasHeader) {
        if (hasHeader != mHasHeader) {
            mHasHeader = hasHeader;
            notifyDataSetChanged();
        }
    }

    // Without an ad manager the map is only cleared. Otherwise each recorded, non-empty id is
    // destroyed before the map is emptied.
    private void destroyAds() {
        if (mAdsManager == null) {
            mAdPosArray.clear();
            return;
        }

        for (int i = 0, N = mAdPosArray.size(); i < N; ++i) {
            String adId = mAdPosArray.valueAt(i);
            if (StringUtils.isNotEmpty(adId)) {
                mAdsManager.destroyAd(adId);
            }
        }

        mAdPosArray.clear();
    }

    public static interface OnItemClickListener {
        public void onFeedItemClick(String id);

        public void onSignInItemClick();
    }

    private OnItemClickListener mItemClickListener;

    private class SignInHeaderViewHolder extends RecyclerView.ViewHolder {
        @SuppressWarnings("unused")
        Button signInButton;

        SignInHeaderViewHolder(View item) {
            super(item);

            signInButton = (Button) item.findViewById(R.id.signin_button);
            // A tap is ignored when no listener is set.
            signInButton.setOnClickListener((View v) -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onSignInItemClick();
                }
            });
        }
    }

    private class FeedViewHolder extends RecyclerView.ViewHolder {
        SquareImageView mImageView;
        View mCollaborationIndicator;

        public FeedViewHolder(View feedItem) {
            super(feedItem);

            mImageView = (SquareImageView) feedItem.findViewById(R.id.grid_item_image);
            mCollaborationIndicator = feedItem.findViewById(R.id.collaboration_indicator);

            feedItem.setOnClickListener((View v) -> {
                // getItem removes the header offset itself, so the layout position can be passed
                // straight in.
                int itemPosition = getLayoutPosition();
                if (mItemClickListener != null) {
                    mItemClickListener.onFeedItemClick(((FeedItem) getItem(itemPosition)).id);
                }
            });
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        TextView mAppInstallAdActionButton;
        TextView mAppInstallAdBody;
        TextView mAppInstallAdHeadLine;
        ImageView mAppInstallAdIcon;
        TextView mContentAdActionButton;
        TextView mContentAdBody;
        TextView mContentAdHeadLine;
        ImageView mContentAdIcon;
        View mAdView = null;
        SketchNativeAd mAd = null;

        public AdViewHolder(View ad) {
            super(ad);
            mAdView = ad;
        }
    }

    private void onBindAdViewHolder(final AdViewHolder holder, AdItem item) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final CollectionUtils.Supplier<Integer> spanCountSupplier) {
        // Stores the column count so the full-span cells and the ad stride use it.
        mSpanCount = spanCountSupplier.get();

        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getItemViewType(position);
                // Header and ad cells fill the whole row, and feed cells take one column.
                boolean isFullSpan = viewType == TYPE_HEADER || viewType == TYPE_AD;
                return (isFullSpan) ? mSpanCount : 1;
            }
        };
    }

    @Override
    public EqualSpacingItemDecoration.ItemInfo getItemDecorationInfo(int position) {
        // For non-header cells the index counts only feed items. For example, with a header and
        // stride 10, position 25 gives (25 − 1) / 10 = 2 earlier ads, so its index is 25 − 1 − 2 =
        // 22.
        int viewType = getItemViewType(position);
        int index = position;
        if (viewType != TYPE_HEADER) {
            int base = mHasHeader ? 1 : 0;
            int totalAds = mHasAds && mAdFrequency > 0 ? (position - base) / mAdFrequency : 0;
            index -= base + totalAds;
        }

        return new EqualSpacingItemDecoration.ItemInfo(viewType == TYPE_HEADER || viewType == TYPE_AD, index);
    }

    @Override
    public void setItems(List<? extends FeedBaseItem> items) {
        // Placeholders are inserted only after a refresh set a stride, only with an ad manager
        // present, and only into a non-empty list.
        if (mHasAds && mAdFrequency != 0 && mAdsManager != null && items != null && !items.isEmpty()) {
            ArrayList<FeedBaseItem> list = new ArrayList<>();
            list.addAll(items);
            if (list.size() > mAdFrequency) {
                // Each insertion shifts the rest of the list and the bound grows with it. With
                // stride 10 and 25 items, ads land at indices 9 and 19, giving 9 feed items before
                // each ad and 27 entries in all.
                for (int i = mAdFrequency - 1; i < list.size(); i += mAdFrequency) {
                    list.add(i, new AdItem(SketchNativeAd.INVALID_ID));
                }
            } else {
                // A list no longer than one stride still gets a single ad, placed at its end.
                list.add(list.size(), new AdItem(SketchNativeAd.INVALID_ID));
            }

            super.setItems(list);
        } else {
            super.setItems(items);
        }
    }
}
