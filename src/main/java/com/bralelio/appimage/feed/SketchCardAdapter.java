/*
 * Feeds a RecyclerView with sketch cards, progress cards for items still being published, and
 * native ad slots mixed into the list. setItems copies the incoming items and, once the ad manager
 * has delivered ads, inserts AdItem entries at positions derived from the manager's frequency;
 * getItemViewType then maps each entry to one of three layouts. Binding loads preview and avatar
 * images through ImageViewLoader objects kept in each view's tag, fetches author profiles through
 * a cached user loader, and formats captions with user and hashtag tags resolved against the map
 * given to setUsers. Taps on a card go to SketchCardListener with the holder, whose feedItem and
 * likePending fields let the listener redraw that card. Ad ids are remembered per adapter position
 * and released on an ad refresh and when the adapter is detached.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchAnimations;
import com.bralelio.appimage.ads.AdItem;
import com.bralelio.appimage.ads.AdsFactory;
import com.bralelio.appimage.ads.SketchNativeAd;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.ui.CardImageView;
import com.bralelio.appimage.ui.ImageViewLoader;
import com.bralelio.appimage.ui.ProfileImageView;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.DateUtils;
import com.bralelio.appimage.utils.HashMapCache;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UserLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SketchCardAdapter extends FeedBaseAdapter {

    /**
     * Marks an item that has not finished publishing; such items get the progress layout, and the
     * first ad is placed after the run of them at the head of the list.
     */
    public static final long DATE_UNPUBLISHED = -1;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; an AdItem is
     * an ad, and any other item is a FeedItem split by its createdDate.
     */
    private static final int TYPE_CARD = 101;
    private static final int TYPE_PROGRESS = 102;
    private static final int TYPE_AD = 103;

    /**
     * Click callbacks from a card. Each passes the holder, so the receiver can read its feedItem,
     * set likePending while a like request runs and call updateLikeState or updateCommentState to
     * redraw it.
     */
    public interface SketchCardListener {
        void onCollabClick(CardViewHolder vh);

        void onProfileClick(CardViewHolder vh);

        void onPreviewClick(CardViewHolder vh);

        void onLikeClick(CardViewHolder vh);

        void onLikeCountClick(CardViewHolder vh);

        void onCommentClick(CardViewHolder vh);

        void onCommentCountClick(CardViewHolder vh);

        void onHashtagClick(CardViewHolder vh, String hashtag);

        void onUserTagClick(CardViewHolder vh, CollabServer.User user);
    }

    /**
     * Becomes true only when refreshAds reports completion; until then, and during a refresh,
     * setItems passes the list through without ad slots.
     */
    private boolean mHasAds;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the adapter;
     * the ad refresh runs there before it touches mItems.
     */
    private Handler mHandler;

    private final HashMap<String, CollabServer.User> mUserMap = new HashMap<>();
    private final UserLoader mUserLoader;
    /**
     * Maps an adapter position to the id of the ad first bound there, so rebinding that position
     * shows the same ad instead of taking a new one from the manager.
     */
    private final SparseArray<String> mAdPosArray = new SparseArray<>();
    private SketchCardListener mListener;
    private AdsFactory.SketchAdManager mAdsManager;
    /**
     * Applied to card and ad content containers when holders are created; the default -1 equals
     * ViewGroup.LayoutParams.MATCH_PARENT. Holders created earlier keep the width they got.
     */
    private int mCardWidth = -1;

    private final int mCallToActionColor;

    SketchCardAdapter(Context context) {
        super(context);

        mUserLoader = new UserLoader(CollabUtils.newServerConnection(context.getApplicationContext()), new HashMapCache<>());
        mHandler = new Handler();

        mCallToActionColor = ContextCompat.getColor(context, R.color.feed_ad_call_to_action_color);

        // getAdManager may return null; then no ad callback is registered, setItems returns the
        // list without slots and destroyAds only clears the position cache.
        mAdsManager = AdsFactory.getAdManager("my-feed");
        if (mAdsManager != null) {
            // On a refresh request the old ads are released and slots are turned off before new
            // ads are fetched; when they arrive, setItems(mItems) runs the slot insertion again on
            // the current list.
            mAdsManager.startAds(context, shouldRefresh -> {
                if (shouldRefresh) {
                    mHandler.post(() -> {
                        mHasAds = false;
                        destroyAds();

                        mAdsManager.refreshAds(() -> {
                            mHasAds = true;
                            setItems(mItems);
                        });
                    });
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Releases every ad id cached for this adapter once the RecyclerView lets go of it.
        destroyAds();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View contentContainer = null;
        View adContentContainer = null;

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == TYPE_PROGRESS) {
            View v = inflater.inflate(R.layout.sketch_card_publishing, parent, false);
            contentContainer = v.findViewById(R.id.content_container);
            holder = new ProgressViewHolder(v);
        } else if (viewType == TYPE_CARD) {
            View v = inflater.inflate(R.layout.sketch_card, parent, false);
            contentContainer = v.findViewById(R.id.content_container);
            holder = new CardViewHolder(v);
        } else if (viewType == TYPE_AD) {
            View v = inflater.inflate(R.layout.ads_card, parent, false);

            // Ad cards get the card width and are shifted to sit centered like the cards. Example:
            // parent 1080 px and card 800 px give x = 280 * 0.5 = 140, or -140 in a right-to-left
            // layout. Skipped while the card width is unset or the parent has not been laid out
            // yet (width 0).
            if(mCardWidth > 0) {
                int parentWidth = parent.getWidth();
                if (parentWidth > 0) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.width = mCardWidth;
                    v.setLayoutParams(params);

                    float x = ((float) parentWidth - mCardWidth) * (SystemUIUtils.isRTL(context) ? -0.5f : 0.5f);
                    v.setX(x);
                }
            }

            // The ad layout holds two variants, each with its own content container, and both get
            // the card width below.
            contentContainer = v.findViewById(R.id.app_install_ad).findViewById(R.id.ad_content_container);
            adContentContainer = v.findViewById(R.id.content_ad).findViewById(R.id.ad_content_container);
            holder = new AdViewHolder(v);
        }

        // Progress and card holders size their content container the same way; with mCardWidth
        // still -1 this sets MATCH_PARENT.
        if (contentContainer != null) {
            ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
            params.width = mCardWidth;
            contentContainer.setLayoutParams(params);
        }
        if (adContentContainer != null) {
            ViewGroup.LayoutParams params = adContentContainer.getLayoutParams();
            params.width = mCardWidth;
            adContentContainer.setLayoutParams(params);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FeedBaseItem item = mItems.get(position);

        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            onBindProgressViewHolder(vh, (FeedItem) item);
        } else if (holder instanceof CardViewHolder) {
            CardViewHolder vh = (CardViewHolder) holder;
            onBindCardViewHolder(vh, (FeedItem) item);
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder vh = (AdViewHolder) holder;
            AdItem ad = (AdItem) item;
            // The first bind at a position takes an ad from the manager and caches its id, and
            // later binds reuse it. If the manager has no ad, nothing is cached, so the next bind
            // of that position tries again and the AdItem keeps the id it had.
            String adId = mAdPosArray.get(position);
            if (adId == null) {
                SketchNativeAd fbAd = mAdsManager.getAd();
                if (fbAd != null) {
                    adId = fbAd.getId();
                }
            }
            if (adId != null) {
                ad.setId(adId);
                mAdPosArray.put(position, adId);
            }
            onBindAdViewHolder(vh, ad);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels the image load started by the last bind, held in the view's tag; the loader
        // stays in the tag and is reused at the next bind. Ad holders have nothing to cancel.
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            ImageView thumb = vh.mThumbView;
            if(thumb != null) {
                ImageViewLoader loader = (ImageViewLoader) thumb.getTag();
                if (loader != null) {
                    loader.cancel();
                }
            }
        } else if (holder instanceof CardViewHolder) {
            CardViewHolder vh = (CardViewHolder) holder;
            ImageView preview = vh.previewImage;
            if(preview != null) {
                ImageViewLoader loader = (ImageViewLoader) preview.getTag();
                if (loader != null) {
                    loader.cancel();
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every item that is not an AdItem is cast to FeedItem, so any other FeedBaseItem type
        // would throw ClassCastException here.
        FeedBaseItem e = mItems.get(position);

        if(e instanceof AdItem) {
            return TYPE_AD;
        } else if(((FeedItem) e).createdDate == DATE_UNPUBLISHED) {
            return TYPE_PROGRESS;
        } else {
            return TYPE_CARD;
        }
    }

    public void setCardWidth(int width) {
        mCardWidth = width;
    }

    /**
     * Keys the users by id for TagUtils.formatTags, which resolves user tags in captions; a later
     * user with the same id replaces the earlier one, and null just empties the map.
     * notifyDataSetChanged rebinds every card so captions are formatted again.
     */
    public void setUsers(Set<CollabServer.User> users) {
        mUserMap.clear();

        if(users != null) {
            for (CollabServer.User u : users) {
                mUserMap.put(u.id, u);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Releases each cached ad id that is not empty through the manager, then forgets all
     * positions, so the next binds take fresh ads.
     */
    private void destroyAds() {
        if (mAdsManager == null) {
            mAdPosArray.clear();
            return;
        }
        int size = mAdPosArray.size();
        for (int i = 0; i < size; i++) {
            String adId = mAdPosArray.valueAt(i);
            if (StringUtils.isNotEmpty(adId)) {
                mAdsManager.destroyAd(adId);
            }
        }
        mAdPosArray.clear();
    }

    public void setOnItemClickListener(SketchCardListener listener) {
        mListener = listener;
    }

    @Override
    public void setItems(List<? extends FeedBaseItem> items) {
        // Without loaded ads, without a manager, or for an empty or null list, the list goes to
        // the base adapter unchanged.
        if (!mHasAds || (mAdsManager == null) || (items == null) || items.isEmpty()) {
            super.setItems(items);
            return;
        }

        // At least one card between ads: with 1 or 0 the insert loop below never ends.
        final int adsFreq = Math.max(2, mAdsManager.getAdsFrequency());

        // Works on a copy, so the inserts below leave the caller's list as it was.
        ArrayList<FeedBaseItem> itemList = new ArrayList<>();
        itemList.addAll(items);

        int lastUnpublishedCardPos = -1;

        // Insert the first ad after the progress items
        for (int i = 0; i < itemList.size(); i++) {
            FeedBaseItem f = itemList.get(i);
            if (f instanceof FeedItem) {
                FeedItem fi = (FeedItem) f;
                if (fi.createdDate != DATE_UNPUBLISHED) {
                    // It stays -1 when the first item is already published or no item is, and then
                    // no ad is placed before the cards.
                    lastUnpublishedCardPos = i - 1;
                    break;
                }
            }
        }

        // Holds the index of the last ad inserted; each later insert is measured from it.
        int firstAdPosition = -1;

        if (lastUnpublishedCardPos > -1) {

            firstAdPosition = lastUnpublishedCardPos + 1;

            itemList.add(firstAdPosition, new AdItem(SketchNativeAd.INVALID_ID));
        }

        // Runs when there is no first ad or at least one item follows it. Example with adsFreq 5,
        // two unpublished items U0 U1, then cards C0 onward: the first ad goes to index 2, offset
        // is max(4 / 2, 1) = 2, so the second ad lands at index 4, giving U0 U1 Ad C0 Ad C1. With
        // no unpublished items, -1 + 2 puts it at index 1, after C0.
        if (firstAdPosition == -1 || firstAdPosition < (itemList.size() - 1)) {

            // Insert the second ad relative to the first ad
            int offset = Math.max( (adsFreq - 1) / 2, 1);
            firstAdPosition += offset;

            if (firstAdPosition < itemList.size()) {
                itemList.add(firstAdPosition, new AdItem(SketchNativeAd.INVALID_ID));
            } else {
                // If we don't have enough items in use for the second ad, add it at the end
                firstAdPosition = itemList.size();
                itemList.add(new AdItem(SketchNativeAd.INVALID_ID));
            }
        }

        // Each insert shifts later items right by one, so stepping by adsFreq leaves adsFreq - 1
        // items between ads; the size is read again on every pass because it grows. Continuing the
        // example with ten cards: ads land at 9 and 14, before C5 and C9, and the loop stops at
        // 19, past the end of the 16 entries.
        for (int i = firstAdPosition + adsFreq; i < itemList.size(); i += adsFreq ) {
            itemList.add(i, new AdItem(SketchNativeAd.INVALID_ID));
        }

        super.setItems(itemList);
    }

    private void onBindProgressViewHolder(ProgressViewHolder vh, FeedItem item) {
        ImageView thumb = vh.mThumbView;

        if(thumb != null) {
            // The loader is made once per thumbnail view and kept in its tag, so later binds and
            // onViewRecycled find the same instance.
            if(thumb.getTag() == null) {
                thumb.setTag(new ImageViewLoader(thumb, mImageLoader, false, ImageViewLoader.ScaleType.CENTER_CROP));
            }

            ImageViewLoader loader = (thumb != null) ? (ImageViewLoader) thumb.getTag(): null;
            if(loader != null) {
                loader.loadAsync(Uri.parse(item.getThumbUrl()), item.getThumbKey());
            }
        }
    }

    private void onBindCardViewHolder(CardViewHolder vh, FeedItem item) {
        ImageView preview = vh.previewImage;
        ImageView profileImage = vh.mProfileImage;

        // A pending flag left from the holder's previous item must not block the like button of
        // the new one.
        vh.likePending = false;

        // Clear stale content when the holder is reused for another item or user
        if (vh.feedItem != null && !vh.feedItem.id.equals(item.id)) {
            vh.previewImage.setImageDrawable(null);
        }
        if (vh.feedItem != null && !vh.feedItem.userId.equals(item.userId)) {
            vh.mProfileImage.setImageDrawable(null);
            vh.mName.setText("");
            vh.mUserName.setText("");
        }

        vh.feedItem = item;

        // Same loader-in-tag scheme as the progress thumbnail, without scaling.
        if (preview != null && preview.getTag() == null) {
            preview.setTag(new ImageViewLoader(preview, mImageLoader, false, ImageViewLoader.ScaleType.NONE));
        }

        ImageViewLoader loader = (preview != null) ? (ImageViewLoader) preview.getTag() : null;
        if (loader != null) {
            loader.loadAsync(Uri.parse(item.getPreviewUrl()), item.getPreviewKey());

            // Reserve the preview size until the image is loaded
            if (vh.previewImage.getDrawable() == null && item.previewWidth > 0 && item.previewHeight > 0) {
                // placeHolder reports these as its intrinsic size, so the ImageView measures to
                // the preview's dimensions while drawing nothing.
                vh.placeHolder.width = item.previewWidth;
                vh.placeHolder.height = item.previewHeight;
                vh.previewImage.setImageDrawable(vh.placeHolder);
            }
        }

        if (profileImage != null && profileImage.getTag() == null) {
            profileImage.setTag(new ImageViewLoader(profileImage, mImageLoader, false, ImageViewLoader.ScaleType.NONE));
        }

        // Gets an intermediate user result and then the loaded one; both go through updateProfile.
        CachedLoader.IntermediateLoaderListener<CollabServer.User> userListener = new CachedLoader.IntermediateLoaderListener<CollabServer.User>() {
            CollabServer.User mUser;

            @Override
            public void onIntermediateResult(CollabServer.User user) {
                updateProfile(user);
            }

            @Override
            public void onLoadResult(CollabServer.User user) {
                updateProfile(user);
            }

            private void updateProfile(CollabServer.User user) {
                // Ignores a user whose id differs from the item's userId, and skips redrawing when
                // the version matches the user already shown, so an intermediate and a final
                // result of the same version update the views once.
                if (user != null && user.id.equals(item.userId)
                        && (mUser == null || user.version != mUser.version)) {
                    mUser = user;
                    vh.mName.setText(user.name);
                    vh.mUserName.setText(user.getUIUserName());

                    if (StringUtils.isNotEmpty(user.thumbUrl)) {
                        ImageViewLoader profileLoader = (ImageViewLoader) vh.mProfileImage.getTag();
                        if (profileLoader != null) {
                            // The thumb URL is both the image URI and the cache key; users without
                            // one get the default avatar.
                            profileLoader.loadAsync(Uri.parse(user.thumbUrl), user.thumbUrl);
                        }
                    } else {
                        vh.mProfileImage.setImageResource(R.drawable.default_avatar_small_40dp);
                    }
                }
            }
        };
        mUserLoader.load(item.userId, item.userId, userListener);

        // INVISIBLE rather than GONE keeps the button's space in its row.
        vh.mCollabBtn.setVisibility(StringUtils.isNotEmpty(item.collabId) ? View.VISIBLE : View.INVISIBLE);

        // Under 60000 ms, one minute, the date shows the publish-now string: created 30 s ago
        // gives that string, 90 s ago a relative time.
        if (System.currentTimeMillis() - item.createdDate < 60000L) {
            vh.mDate.setText(R.string.collab_sketch_publish_date_now);
        } else {
            vh.mDate.setText(DateUtils.getRelativeTimeString(vh.mDate.getContext(), item.createdDate));
        }

        if (StringUtils.isNotEmpty(item.title)) {
            vh.mCaption.setVisibility(View.VISIBLE);
            vh.mCaption.setText(TagUtils.formatTags(item.title, mUserMap, vh.mTaggedTextListener));
            // Two Linkify passes add URL spans for the collaboration and feed URL patterns on top
            // of the tag spans.
            Linkify.addLinks(vh.mCaption, Constants.COLLABORATION_URL_PATTERN, null);
            Linkify.addLinks(vh.mCaption, Constants.FEED_URL_PATTERN, null);
            if (vh.mCaption.getText() instanceof Spanned) {
                // LinkMovementMethod makes the spans clickable but also makes the TextView
                // focusable, so focus is switched off again right after.
                vh.mCaption.setMovementMethod(LinkMovementMethod.getInstance());
                vh.mCaption.setFocusable(false);
                vh.mCaption.setFocusableInTouchMode(false);
            }
        } else {
            vh.mCaption.setText("");
            vh.mCaption.setVisibility(View.GONE);
        }

        // Stops a pulse left from the holder's previous item; with likePending now false,
        // updateLikeState will not start a new one.
        vh.mLikeBtn.clearAnimation();
        vh.updateLikeState();
        vh.updateCommentState();
    }

    private void onBindAdViewHolder(AdViewHolder vh, AdItem adItem) {
    }

    /**
     * Invisible drawable for a preview that has not loaded: it reports the stored width and height
     * as its intrinsic size so the ImageView reserves the preview's space, and draw paints
     * nothing.
     */
    private static class PlaceHolderDrawable extends ColorDrawable {
        int width;
        int height;

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void draw(Canvas canvas) {
        }
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbView;

        public ProgressViewHolder(View v) {
            super(v);

            mThumbView = (ImageView) v.findViewById(R.id.thumb);
        }
    }

    /**
     * Holds the views of one published card and the FeedItem bound to it; listeners get the holder
     * and read feedItem from it.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected FeedItem feedItem;
        /**
         * True while a like request for this card runs: taps on the like button are ignored, and a
         * liked item's button pulses.
         */
        protected boolean likePending;

        private ImageView mProfileImage;
        private TextView mName;
        private TextView mUserName;
        private TextView mDate;
        private View mProfile;

        protected CardImageView previewImage;
        private PlaceHolderDrawable placeHolder;

        private TextView mCaption;
        private View mCounts;
        private ImageView mLikeBtn;
        private TextView mLikeCount;
        private ImageView mCommentBtn;
        private TextView mCommentCount;
        private View mFooter;
        private ImageView mCollabBtn;

        public CardViewHolder(View v) {
            super(v);

            mProfile = v.findViewById(R.id.profile);
            mProfileImage = (ImageView) v.findViewById(R.id.profile_image);
            mName = (TextView) v.findViewById(R.id.name);
            mUserName = (TextView) v.findViewById(R.id.user_name);
            mDate = (TextView) v.findViewById(R.id.date);

            previewImage = (CardImageView) v.findViewById(R.id.sketch);
            placeHolder = new PlaceHolderDrawable();

            mFooter = v.findViewById(R.id.footer);

            mCaption = (TextView) v.findViewById(R.id.caption);
            mCounts = v.findViewById(R.id.counts);
            mLikeBtn = (ImageView) v.findViewById(R.id.like_btn);
            mLikeCount = (TextView) v.findViewById(R.id.like_count);
            mCommentBtn = (ImageView) v.findViewById(R.id.comment_btn);
            mCommentCount = (TextView) v.findViewById(R.id.comment_count);
            mCollabBtn = (ImageView) v.findViewById(R.id.collab_btn);

            mProfile.setOnClickListener(v1 -> {
                Analytics.sendEvent("feed_card_menu", "profile");
                if (mListener != null && feedItem != null) {
                    mListener.onProfileClick(CardViewHolder.this);
                }
            });

            mLikeBtn.setOnClickListener(v12 -> {
                if(!likePending) {
                    // The event label follows the state before the tap, so tapping a liked item
                    // reports unlike.
                    Analytics.sendEvent("feed_card_menu", feedItem.likedByMe ? "unlike" : "like");
                    mListener.onLikeClick(CardViewHolder.this);
                }
            });

            mLikeCount.setOnClickListener(v13 -> {
                Analytics.sendEvent("feed_card_menu", "like_count");
                mListener.onLikeCountClick(CardViewHolder.this);
            });

            mCommentBtn.setOnClickListener(v14 -> {
                Analytics.sendEvent("feed_card_menu", "comment");
                mListener.onCommentClick(CardViewHolder.this);
            });

            mCommentCount.setOnClickListener(v15 -> {
                Analytics.sendEvent("feed_card_menu", "comment_count");
                mListener.onCommentCountClick(CardViewHolder.this);
            });

            mCollabBtn.setOnClickListener(v16 -> {
                Analytics.sendEvent("feed_card_menu", "collab");
                mListener.onCollabClick(CardViewHolder.this);
            });

            previewImage.setOnClickListener(v17 -> {
                Analytics.sendEvent("feed_card_menu", "feed_item");
                mListener.onPreviewClick(CardViewHolder.this);
            });
        }

        public void updateLikeState() {

            // With no likes the empty icon is shown and the count hidden, whatever likedByMe says.
            if (feedItem.likeCount <= 0) {
                mLikeBtn.setImageResource(R.drawable.ic_feed_no_like_light);
                mLikeCount.setText("");
                mLikeCount.setVisibility(View.GONE);
            } else {
                mLikeBtn.setImageResource(feedItem.likedByMe ? R.drawable.ic_feed_like_filled : R.drawable.ic_feed_like_light);
                Resources res = mCommentCount.getContext().getResources();
                mLikeCount.setText(res.getString(R.string.collab_like_count, (int) feedItem.likeCount));
                mLikeCount.setVisibility(View.VISIBLE);
            }

            Animation animation = mLikeBtn.getAnimation();
            // While a like is pending on a liked item, the pulse starts unless one is already
            // running; otherwise a running pulse gets a repeat count of 1, so it finishes instead
            // of looping on.
            if (feedItem.likedByMe && likePending) {
                if (animation == null || !animation.hasStarted()) {
                    Animation pulse = SketchAnimations.getPulseAnimation(mLikeBtn);
                    mLikeBtn.startAnimation(pulse);
                }
            } else if (animation != null && animation.hasStarted()) {
                animation.setRepeatCount(1);
            }

            updateFooterVisibility();
        }

        public void updateCommentState() {
            if (feedItem.commentCount <= 0) {
                mCommentCount.setText("");
                mCommentCount.setVisibility(View.GONE);
            } else {
                Resources res = mCommentCount.getContext().getResources();
                // The count chooses the plural form and is also the format argument.
                mCommentCount.setText(res.getQuantityString(R.plurals.sketch_comments, (int) feedItem.commentCount, (int) feedItem.commentCount));
                mCommentCount.setVisibility(View.VISIBLE);
            }

            updateFooterVisibility();
        }

        /**
         * Called after both like and comment updates because the footer depends on the caption and
         * both counts. The counts row hides only when both counts are zero; the footer hides only
         * when the caption and the counts row are both gone.
         */
        private void updateFooterVisibility(){
            mCounts.setVisibility((feedItem.commentCount == 0 && feedItem.likeCount == 0) ? View.GONE : View.VISIBLE);
            mFooter.setVisibility((mCaption.getVisibility() == View.GONE && mCounts.getVisibility() == View.GONE) ? View.GONE : View.VISIBLE);
        }

        /**
         * Created once per holder and passed to TagUtils.formatTags on each bind, so a tap on a
         * tag reports this holder and its current item.
         */
        private final TagUtils.TaggedTextListener mTaggedTextListener = new TagUtils.TaggedTextListener() {
            @Override
            public void onUserClick(CollabServer.User user) {
                Analytics.sendEvent("usertag_click", "card");
                if(mListener != null) {
                    mListener.onUserTagClick(CardViewHolder.this, user);
                }
            }

            @Override
            public void onHashtagClick(String hashtag) {
                Analytics.sendEvent("hashtag_click", "card");
                if(mListener != null) {
                    mListener.onHashtagClick(CardViewHolder.this, hashtag);
                }
            }
        };
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root view of the inflated ad card.
         */
        View mAdView;

        // App Install Ad
        TextView mAppInstallAdBody;
        TextView mAppInstallAdHeadLine;
        ProfileImageView mAppInstallAdIcon;
        ImageView mAppInstallAdImage;
        TextView mAppInstallAdActionButton;
        TextView mAppInstallAdSponsored;

        // Content Ad
        ProfileImageView mContentAdIcon;
        ImageView mContentAdImage;
        TextView mContentAdActionButton;
        TextView mContentAdHeadLine;
        TextView mContentAdBody;
        TextView mContentAdSponsored;

        SketchNativeAd mAd;

        public AdViewHolder(View v) {
            super(v);

            mAdView = v;
            mAd = null;
        }
    }
}
