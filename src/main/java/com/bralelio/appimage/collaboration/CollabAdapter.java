/*
 * Feeds a RecyclerView grid with two sections, unpublished drafts and published feed items, each
 * under a full-width header. Positions are computed from the two lists, not stored. Position 0 is
 * a header; drafts, if any, take positions 1 to D, a second header sits at D+1, and feed items
 * fill the rest. getItemViewType, getItem, getItemCount and getItemDecorationInfo must all agree
 * on this layout. Thumbnails load through an ImageLoader backed by global memory and file caches,
 * and clicks go to an optional OnItemClickListener.
 */
package com.bralelio.appimage.collaboration;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.ui.ImageViewLoader;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CollabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String CACHE_PREFIX = "feed-item-";
    /**
     * These are the view type ids returned by getItemViewType and checked in onCreateViewHolder
     * and the span lookup; they only need to be distinct.
     */
    private static final int TYPE_HEADER = 301;
    private static final int TYPE_DRAFT = 302;
    private static final int TYPE_FEED = 303;

    private List<CollabItem> mCollabItems;
    private List<CollabItem> mDraftItems;
    /**
     * This is the count shown in the published-section header; -1 means not yet known, and then
     * that header gets no text.
     */
    private int mTotalNbrPublishedSketches;
    private OnItemClickListener mClickListener;
    private ImageLoader mImageLoader;
    private Context mContext;

    private class CollabViewHolder extends RecyclerView.ViewHolder {
        ImageViewLoader thumbnailLoader;
        ImageView imageView;
        ProgressBar progressView;

        public CollabViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.grid_collab_image);
            this.progressView = (ProgressBar) view.findViewById(R.id.collab_progress);

            // Position and view type are read at click time rather than captured at bind, so the
            // item reported matches the current layout. Nothing happens when no listener is set.
            imageView.setOnClickListener(v -> {
                int position = getLayoutPosition();
                if (getItemViewType() == TYPE_DRAFT) {
                    if (mClickListener != null) {
                        mClickListener.onDraftItemClick(imageView, getItem(position));
                    }
                } else {
                    if (mClickListener != null) {
                        mClickListener.onFeedItemClick(imageView, getItem(position));
                    }
                }
            });
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerView;

        HeaderViewHolder(TextView headerView) {
            super(headerView);
            this.headerView = headerView;
        }
    }

    public CollabAdapter(Context context) {
        mCollabItems = new ArrayList<>();
        mDraftItems = new ArrayList<>();
        mTotalNbrPublishedSketches = -1;
        mContext = context;
        mImageLoader = ImageLoader.builder(context)
                .withFileCache(GlobalImageFileCache.getInstance(context), s -> {
                    if (s.startsWith(CACHE_PREFIX)) {
                        return s.substring(CACHE_PREFIX.length());
                    } else {
                        return s;
                    }
                })
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .build();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == TYPE_HEADER) {
            TextView headerView = (TextView) inflater.inflate(R.layout.collab_header_view, viewGroup, false);
            return new HeaderViewHolder(headerView);
        } else {
            View view = inflater.inflate(R.layout.collab_grid_item, viewGroup, false);
            CollabViewHolder collabViewHolder = new CollabViewHolder(view);
            collabViewHolder.thumbnailLoader = new ImageViewLoader(collabViewHolder.imageView, mImageLoader, false, ImageViewLoader.ScaleType.CENTER_CROP);
            view.setTag(collabViewHolder);
            return collabViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof CollabViewHolder) {
            CollabViewHolder collabViewHolder = (CollabViewHolder) viewHolder;
            CollabItem item = getItem(i);

            // Draft cache keys include the modified date, so a changed draft gets a new cache entry.
            String cacheKey = getItemViewType(i) == TYPE_DRAFT
                    ? CACHE_PREFIX + item.thumbKey + item.modifiedDate
                    : CACHE_PREFIX + item.thumbKey;
            collabViewHolder.thumbnailLoader.loadAsync(Uri.parse(item.thumbUrl), cacheKey);
            // Only drafts can show the progress spinner, and while it is visible the image ignores
            // clicks. Both branches set visibility and clickability because holders are reused
            // between items.
            if (item.progressEnabled && getItemViewType(i) == TYPE_DRAFT) {
                collabViewHolder.progressView.setVisibility(View.VISIBLE);
                collabViewHolder.imageView.setClickable(false);
            } else {
                collabViewHolder.progressView.setVisibility(View.GONE);
                collabViewHolder.imageView.setClickable(true);
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            String headerText = getHeaderText(i);
            // When getHeaderText returns null, a reused header view keeps whatever text it showed
            // before.
            if (headerText != null) {
                headerViewHolder.headerView.setText(headerText);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels a pending thumbnail load so it cannot land in a view already rebound to another
        // item.
        if (holder instanceof CollabViewHolder) {
            ((CollabViewHolder) holder).thumbnailLoader.cancel();
        }
    }

    @Override
    public int getItemCount() {
        // For example, 2 drafts and 3 feed items give 3 + 2 + 2 headers = 7 rows; with no drafts
        // there is only one header.
        return mCollabItems.size() + mDraftItems.size() + getNbrHeaders();
    }

    /**
     * Headers span the whole row and every other cell takes one column. The span count is fetched
     * from the supplier on each call, so a changed column count is picked up.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final CollectionUtils.Supplier<Integer> getSpanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getItemViewType(position) == TYPE_HEADER) {
                    return getSpanCount.get();
                } else {
                    return 1;
                }
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        int nbrDraftItems = mDraftItems.size();
        // With 2 drafts, positions 0 and 3 are headers, 1 and 2 are drafts, and 4 onward are feed
        // items. With no drafts only 0 is a header, and everything after it is a feed item.
        if (position == 0
                || (nbrDraftItems > 0 && position == nbrDraftItems + 1)) {
            return TYPE_HEADER;
        } else if (nbrDraftItems > 0 && position <= nbrDraftItems) {
            return TYPE_DRAFT;
        } else {
            return TYPE_FEED;
        }
    }

    public EqualSpacingItemDecoration.ItemInfo getItemDecorationInfo(int position) {
        int itemViewType = getItemViewType(position);
        int sectionIndex;
        // sectionIndex is the item's index within its own section. With 2 drafts, position 2 is
        // draft index 1 and position 4 is feed index 4 - 2 - 2 = 0; headers use 0.
        if (itemViewType == TYPE_DRAFT) {
            sectionIndex = position - 1;
        } else if (itemViewType == TYPE_FEED) {
            sectionIndex = position - getNbrHeaders() - mDraftItems.size();
        } else {
            sectionIndex = 0;
        }
        return new EqualSpacingItemDecoration.ItemInfo(itemViewType == TYPE_HEADER, sectionIndex);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Copies the items into the adapter's own list; null or empty leaves the feed section empty.
     */
    public void setFeedItems(List<CollabItem> collabItems) {
        mCollabItems.clear();
        if (collabItems != null && !collabItems.isEmpty()) {
            mCollabItems.addAll(collabItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Same as setFeedItems, but whether drafts exist decides the number of headers, so every later
     * position can shift; hence the full refresh.
     */
    public void setDraftItems(List<CollabItem> draftItems) {
        mDraftItems.clear();
        if (draftItems != null && !draftItems.isEmpty()) {
            mDraftItems.addAll(draftItems);
        }
        notifyDataSetChanged();
    }

    /**
     * A linear scan over both sections that skips headers. It returns the first position whose
     * item id matches, or -1.
     */
    public int getPosition(String id) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItemViewType(i) != TYPE_HEADER && getItem(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void setTotalNbrSharedSketches(int nbr) {
        if (mTotalNbrPublishedSketches != nbr) {
            mTotalNbrPublishedSketches = nbr;
            notifyDataSetChanged();
        }
    }

    /**
     * Must not be called for a header position: with 2 drafts, position 3 would ask the draft list
     * for index 2, and with no drafts position 0 would ask for index -1. Drafts map to position -
     * 1, and feed items to position minus headers minus drafts.
     */
    public CollabItem getItem(int position) {
        int nbrDraftItems = mDraftItems.size();
        int nbrHeaders = getNbrHeaders();
        if (position < nbrDraftItems + nbrHeaders) {
            return mDraftItems.get(position - 1);
        } else {
            return mCollabItems.get(position - nbrHeaders - nbrDraftItems);
        }
    }

    /**
     * Sets the flag on the stored item itself and rebinds only that row; index is an adapter
     * position, not a draft index.
     */
    public void setProgress(int index, boolean enabled) {
        CollabItem item = getItem(index);
        item.progressEnabled = enabled;
        notifyItemChanged(index);
    }

    private int getNbrHeaders() {
        return mDraftItems.size() > 0 ? 2 : 1;
    }

    private String getHeaderText(int position) {
        String headerText = null;
        // Position 0 is the drafts header only when drafts exist. Every other header, including
        // position 0 without drafts, shows the plural count of published versions, or null while
        // that count is -1.
        if (position == 0 && mDraftItems.size() > 0) {
            headerText = mContext.getResources().getString(R.string.collab_sketch_not_published);
        } else if (mTotalNbrPublishedSketches != -1) {
            headerText = mContext.getResources().getQuantityString(R.plurals.collab_detail_versions, mTotalNbrPublishedSketches, mTotalNbrPublishedSketches);
        }
        return headerText;
    }

    public interface OnItemClickListener {
        void onFeedItemClick(ImageView imageView, CollabItem item);

        void onDraftItemClick(ImageView imageView, CollabItem item);
    }

    /**
     * A grid entry for either a draft or a published item; feedItem is null when the item is built
     * from plain fields.
     */
    public static class CollabItem {
        public final FeedItem feedItem;
        public final String id;
        public final String collabId;
        public final long modifiedDate;
        public final String thumbUrl;
        public final String thumbKey;
        public boolean progressEnabled;

        public CollabItem(String id, String collabId, long modifiedDate, String thumbUrl, String thumbKey) {
            this.id = id;
            this.collabId = collabId;
            this.modifiedDate = modifiedDate;
            this.thumbUrl = thumbUrl;
            this.thumbKey = thumbKey;
            this.feedItem = null;
            this.progressEnabled = false;
        }

        public CollabItem(FeedItem item) {
            this.id = item.id;
            this.collabId = item.collabId;
            // Feed items fill modifiedDate from their creation date, but onBindViewHolder adds it
            // to the cache key only for drafts.
            this.modifiedDate = item.createdDate;
            this.thumbUrl = item.getThumbUrl();
            this.thumbKey = item.getThumbKey();
            this.feedItem = item;
            this.progressEnabled = false;
        }
    }
}
