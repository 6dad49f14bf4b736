package com.bralelio.appimage.profile;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.ui.ImageViewLoader;
import com.bralelio.appimage.ui.SquareImageView;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a grid of a user's shared sketches to a RecyclerView. One header row at position 0 shows
 * how many sketches are available, and the feed items follow it. Every read of the item list
 * shifts the adapter position by the header count, in binding, clicks and position lookups.
 * Thumbnails load through an image loader backed by the global file and memory caches. Each image
 * view keeps its own loader object in its tag, and it is cancelled when the view is recycled. The
 * update methods replace the data and rebind every row.
 */
class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Prefix for thumbnail cache keys; the file cache mapping in the constructor strips it again.
     */
    private static final String CACHE_PREFIX = "feed-item-";

    private static final int EMPTY_VIEW = 101;
    private static final int HEADER_VIEW = 102;
    private static final int ITEM_VIEW = 103;
    /**
     * Number of rows before the first feed item; an item's list index is its adapter position
     * minus this.
     */
    private static final int HEADER_COUNT = 1;

    private List<FeedItem> mFeedItems = new ArrayList<>();
    private final ImageLoader mImageLoader;
    private OnItemClickListener mListener;
    private boolean mShowEmptyView = false;
    /**
     * Total sketches shown in the header. The caller sets it, and it can differ from the number of
     * loaded items.
     */
    private int mFeedItemsAvailable= 0;

    private class ViewHolder extends RecyclerView.ViewHolder {
        SquareImageView mImageView;
        View mCollabIndicator;

        private ViewHolder(View itemView) {
            super(itemView);
            mImageView = (SquareImageView) itemView.findViewById(R.id.grid_item_image);
            // The item is looked up at click time, not at bind time, so the current layout
            // position picks it; position 4 reads list item 3.
            mImageView.setOnClickListener(view -> {
                FeedItem item = mFeedItems.get(getLayoutPosition() - HEADER_COUNT);
                if (mListener != null) {
                    mListener.onItemClick(mImageView, item);
                }
            });
            mCollabIndicator = itemView.findViewById(R.id.collaboration_indicator);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        View mHeaderView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderView = itemView;
        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        View mEmptyView;

        EmptyViewHolder(View itemView) {
            super(itemView);
            mEmptyView = itemView;
        }
    }

    ProfileAdapter(Context context) {
        mImageLoader = ImageLoader.builder(context).
            withFileCache(GlobalImageFileCache.getInstance(context), (s) -> {
                // Key "feed-item-abc" maps to file cache key "abc"; keys without the prefix pass
                // through unchanged.
                if(s.startsWith(CACHE_PREFIX)) {
                    return s.substring(CACHE_PREFIX.length());
                }else{
                    return s;
                }
            }).
            withMemoryCache(GlobalFutureImageCache.getInstance()).
            build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type other than the header gets a feed item row.
        if(viewType == HEADER_VIEW){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_header_view, parent, false);
            return new HeaderViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feed_item, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolder) {
            ViewHolder profileViewHolder = (ViewHolder) holder;

            // Show placeholder
            SquareImageView imageView = profileViewHolder.mImageView;
            // The loader is made once per image view and kept in its tag, so binding a recycled
            // view reuses it instead of creating another.
            if (imageView != null && imageView.getTag() == null) {
                ImageViewLoader imageLoader = new ImageViewLoader(imageView, mImageLoader, false, ImageViewLoader.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(Color.WHITE);

                imageView.setTag(imageLoader);
            }

            FeedItem item = mFeedItems.get(position - HEADER_COUNT);

            // Load thumb
            String cacheKey = CACHE_PREFIX + item.getThumbKey();
            ImageViewLoader imageLoader = imageView != null ? (ImageViewLoader) imageView.getTag():null;
            // Starts an asynchronous load of the thumbnail URL under the prefixed cache key.
            if(imageLoader != null)
                imageLoader.loadAsync(Uri.parse(item.getThumbUrl()), cacheKey);
            // The collaboration marker shows only for items with a non-empty collaboration id.
            profileViewHolder.mCollabIndicator.setVisibility((StringUtils.isNotEmpty(item.collabId))?View.VISIBLE: View.GONE);
        }else if(holder instanceof EmptyViewHolder){
            if(mShowEmptyView) {
                EmptyViewHolder header = (EmptyViewHolder) holder;
                header.mEmptyView.setVisibility(View.VISIBLE);
            }
        }else if(holder instanceof HeaderViewHolder){
            HeaderViewHolder header = (HeaderViewHolder) holder;
            TextView sketchCount = ((TextView)header.mHeaderView);
            // The available count is passed twice: once to choose the plural form and once as the
            // format argument.
            sketchCount.setText(header.mHeaderView.getContext().getResources()
                    .getQuantityString(R.plurals.shared_sketches, mFeedItemsAvailable, mFeedItemsAvailable));
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if(holder instanceof ViewHolder){
            SquareImageView imageView = ((ViewHolder) holder).mImageView;
            if (imageView != null) {
                // Cancels the view's pending load before the holder is reused for another item.
                ImageViewLoader imageLoader = imageView != null ? (ImageViewLoader) imageView.getTag():null;
                if(imageLoader != null)
                    imageLoader.cancel();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The header row is always counted, so an empty list still gives one row.
        return mFeedItems.size() + HEADER_COUNT;
    }

    /**
     * Position here indexes the item list directly, with no header offset; returns null when the
     * list is empty.
     */
    public FeedItem getItem(int position) {
        if (mFeedItems != null && !mFeedItems.isEmpty()) {
            return mFeedItems.get(position);
        } else {
            return null;
        }
    }

    /**
     * Returns the adapter position, the list index plus the header, so a match at index 2 gives 3;
     * returns -1 when there is no match or no items.
     */
    public int getPosition(String feedId) {
        if (mFeedItems != null && !mFeedItems.isEmpty()) {
            for (int i = 0; i < mFeedItems.size(); ++i) {
                if (mFeedItems.get(i).id.equals(feedId)) {
                    return i + HEADER_COUNT;
                }
            }
        }

        return -1;
    }

    public EqualSpacingItemDecoration.ItemInfo getItemDecorationInfo(int position){
        final int viewType = getItemViewType(position);
        // The header gets 0 and item rows get their list index, so position 3 gives 2; edge
        // spacing is drawn only for the header.
        int firstInRow = viewType != HEADER_VIEW && position >= HEADER_COUNT?position - HEADER_COUNT:0;
        boolean drawEdgeSpacing = viewType == HEADER_VIEW;

        return new EqualSpacingItemDecoration.ItemInfo(drawEdgeSpacing, firstInRow);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Clears and refills the same list rather than swapping it. It flags the empty view when the
     * new list is null or empty.
     */
    public void updateAdapter(List<FeedItem> feedItems, int feedItemsAvailable) {
        mFeedItems.clear();
        if(feedItems != null && !feedItems.isEmpty()) {
            mShowEmptyView = false;
            mFeedItems.addAll(feedItems);
        }else{
            mShowEmptyView = true;
        }
        mFeedItemsAvailable = feedItemsAvailable;
        notifyDataSetChanged();
    }

    /**
     * Changes only the header count, leaving the loaded items as they are.
     */
    public void updateAdapter(int feedItemsAvailable){
        mFeedItemsAvailable = feedItemsAvailable;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(ImageView imageView, FeedItem item);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is an item row.
        if(position == 0){
            return HEADER_VIEW;
        }else{
            return ITEM_VIEW;
        }
    }
}
