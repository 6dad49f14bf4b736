/*
 * Base RecyclerView adapter for feed screens. It holds a list of FeedBaseItem and builds an
 * ImageLoader backed by the app-wide file and memory caches. It also gives defaults for grid span
 * sizes and spacing info that subclasses may override. setItems replaces the list and refreshes
 * all rows. applyColorAnimOnTextView fades a TextView's text and background colors, keeping the
 * AnimatorSet in the view's tag for reuse.
 */
package com.bralelio.appimage.feed;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bralelio.appimage.ui.EqualSpacingItemDecoration;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class FeedBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final String CACHE_PREFIX = "feed-item-";

    protected List<FeedBaseItem> mItems = new ArrayList<>();

    protected final ImageLoader mImageLoader;

    public FeedBaseAdapter(Context context) {
        mImageLoader = ImageLoader.builder(context)
                .withFileCache(GlobalImageFileCache.getInstance(context), (key) -> {
                    if (key.startsWith(CACHE_PREFIX)) {
                        return key.substring(CACHE_PREFIX.length());
                    }
                    return key;
                })
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .build();
    }

    public void setItems(List<? extends FeedBaseItem> items) {
        mItems.clear();
        if (items != null && !items.isEmpty()) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    protected FeedBaseItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Only FeedItem entries are matched by id and all others are skipped. Returns NO_POSITION when
     * nothing matches.
     */
    public int getPosition(String id) {
        for (int i = 0; i < getItemCount(); i++) {
            FeedBaseItem item = getItem(i);
            if (item instanceof FeedItem && ((FeedItem) item).id.equals(id)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * The default gives each item one span and ignores the grid size supplier; subclasses may
     * consult it.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(
            CollectionUtils.Supplier<Integer> gridSizeSupplier) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        };
    }

    /**
     * The default passes false together with the position for every item.
     */
    public EqualSpacingItemDecoration.ItemInfo getItemDecorationInfo(int position) {
        return new EqualSpacingItemDecoration.ItemInfo(false, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void applyColorAnimOnTextView(final TextView textView, int senderTextColor,
                                         int receiverTextColor, int senderBackgroundColor,
                                         int receiverBackgroundColor, long delay, long duration) {

        // A set left in the tag by an earlier call is cancelled and restarted from its beginning,
        // keeping the colors, delay and duration it was built with. Only the first call on a view
        // builds a new set.
        Object animSetTag = textView.getTag();
        AnimatorSet animatorSet = null;

        if (animSetTag != null && animSetTag instanceof AnimatorSet) {
            animatorSet = (AnimatorSet) animSetTag;
            animatorSet.cancel();
        }
        // The start colors are set at once, so the view shows them during the start delay.
        textView.setTextColor(senderTextColor);
        textView.setBackgroundColor(senderBackgroundColor);
        if (animatorSet == null) {
            ObjectAnimator textColorAnim = ObjectAnimator.ofInt(textView, "textColor",
                    senderTextColor, receiverTextColor);
            // ArgbEvaluator interpolates each color channel separately. A plain int animation
            // would blend the packed ints and pass through wrong colors.
            textColorAnim.setEvaluator(new ArgbEvaluator());
            ObjectAnimator backgroundColorAnim = ObjectAnimator.ofInt(textView, "backgroundColor",
                    senderBackgroundColor, receiverBackgroundColor);
            backgroundColorAnim.setEvaluator(new ArgbEvaluator());
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(textColorAnim, backgroundColorAnim);
            animatorSet.setDuration(duration);
            animatorSet.setStartDelay(delay);
            textView.setTag(animatorSet);
        }
        animatorSet.start();
    }
}
