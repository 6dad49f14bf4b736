/*
 * Binds activity-log items to recycled list rows: each row gets a bold user name, an event
 * description, a relative time and a read or unread background, plus one asynchronously loaded
 * image. getView starts a user lookup whose callback, updateProfile, fills in the name and, for
 * follow events only, the follower's avatar. For every other event type, getView looks up the
 * FeedItem for the event's publish id and then loads that item's thumbnail through an image loader
 * that center-crops it to a square. Because rows are reused while loads are in flight, the
 * ViewHolder records the userId and thumbKey a row currently expects, and the image callbacks
 * check these before touching the views. Each image view's tag holds the key of the bitmap it
 * shows, so binding the same item again skips the reload.
 */
package com.bralelio.appimage.activitylog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.provider.FeedEventsProvider;
import com.bralelio.appimage.ui.ProfileImageView;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.DateUtils;
import com.bralelio.appimage.utils.GlobalFeedItemCache;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.HashMapCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserLoader;

public class ActivityLogAdapter extends ArrayAdapter<ActivityLogItem> {

    /**
     * Prepended to thumbnail keys in memory. The file-cache key processor strips it again, so
     * cropped bitmaps get their own entries in the shared memory cache while the file cache is
     * looked up by the plain thumbnail key.
     */
    private static final String CACHE_PREFIX = "actlog-";

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final ImageLoader mProfileImageLoader;
    private final ImageLoader mImageLoader;
    private final FeedItemCache mFeedItemCache;
    private final UserLoader mUserLoader;
    /**
     * Pixel size taken from drawer_profile_icon_size and used as both the width and the height of
     * the thumbnail center crop.
     */
    private final int mSketchImageSize;

    public ActivityLogAdapter(Context context) {
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mSketchImageSize = mContext.getResources().getDimensionPixelSize(R.dimen.drawer_profile_icon_size);
        // Loads avatars for follow events. It has no bitmap processor, so avatars are shown as
        // decoded.
        mProfileImageLoader = ImageLoader.builder(context.getApplicationContext())
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(context.getApplicationContext()))
                .build();
        // The HashMapCache is created per adapter, so cached user lookups last only as long as
        // this adapter.
        mUserLoader = new UserLoader(CollabUtils.newServerConnection(context.getApplicationContext()),
                new HashMapCache<>());
        mImageLoader = ImageLoader.builder(context.getApplicationContext())
                .withMemoryCache(GlobalFutureImageCache.getInstance())
                .withFileCache(GlobalImageFileCache.getInstance(mContext), new ImageLoader.KeyProcessor() {
                                   @Override
                                   public String process(String key) {
                                       // Example: "actlog-abc" becomes "abc" for the file cache. A
                                       // key without the prefix is passed through unchanged.
                                       if (key.startsWith(CACHE_PREFIX)) {
                                           return key.substring(CACHE_PREFIX.length());
                                       } else {
                                           return key;
                                       }
                                   }
                               })
                .withProcessor(new ImageLoader.BitmapProcessor() {
                                   @Override
                                   public Bitmap process(Bitmap bitmap) {
                                       // A null bitmap stays null, so a failed decode skips the
                                       // crop instead of passing null into it.
                                       return bitmap != null ? ImageUtils.getCenterCroppedBitmap(
                                               bitmap,
                                               mSketchImageSize, mSketchImageSize
                                       ) : null;
                                   }
                               })
                .build();
        mFeedItemCache = FeedItemCache.builder()
                .withMemoryCache(GlobalFeedItemCache.getInstance())
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ActivityLogItem logItem = getItem(position);

        // The tag is cast to ViewHolder below, so only a RelativeLayout is reused as one of these
        // rows. Any other recycled view is dropped and a new row is inflated.
        if (convertView != null) {
            if (!(convertView instanceof RelativeLayout)) {
                convertView = null;
            }
        }
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activitylog_item, parent, false);
            // The child views are looked up once per inflated row and kept in the tag for later
            // rebinds.
            ViewHolder viewholder = new ViewHolder();
            viewholder.profileIcon = (ProfileImageView) convertView.findViewById(R.id.activitylog_profile_image);
            viewholder.sketchIcon = (ImageView) convertView.findViewById(R.id.activitylog_sketch_image);
            viewholder.name = (TextView) convertView.findViewById(R.id.activitylog_name);
            viewholder.time = (TextView) convertView.findViewById(R.id.activitylog_time);
            viewholder.description = (TextView) convertView.findViewById(R.id.activitylog_description);
            convertView.setTag(viewholder);
        }

        final ViewHolder vh = (ViewHolder) convertView.getTag();

        // This is set before the load starts so that updateProfile, whenever it runs, compares
        // against the user this row is bound to now.
        vh.userId = logItem.getUserId();
        mUserLoader.load(vh.userId, vh.userId, user -> updateProfile(user, vh, logItem));

        // Follow events get their image in updateProfile instead.
        if (logItem.getType() != FeedEventsProvider.FOLLOW_EVENT) {
            // if not a follower event, set the sketch thumbnail
            final String thumbKey = CACHE_PREFIX + FeedItem.getThumbKey(logItem.getPublishId());
            // The sketch icon and the profile icon share the row. Non-follow events show only the
            // sketch icon.
            vh.profileIcon.setVisibility(View.INVISIBLE);
            vh.sketchIcon.setVisibility(View.VISIBLE);
            // This is the thumbnail the row now expects. The bitmap callback below compares
            // against it to drop results that were requested for an earlier item.
            vh.thumbKey = thumbKey;

            // look for cached version if not already set
            if (!thumbKey.equals(vh.sketchIcon.getTag())) {
                // Clears the old bitmap and tag so a reused row doesn't show the previous item's
                // sketch while the new one loads.
                vh.sketchIcon.setImageBitmap(null);
                vh.sketchIcon.setTag(null);

                // load thumbnail url from cache
                Pair<FeedId, String> lookupKey;
                // Legacy events are looked up in the legacy collab feed of the collab id. All
                // others are looked up in the owner's user feed. Both use the publish id as the
                // item key.
                if (logItem.isLegacy()) {
                    lookupKey = Pair.create(new FeedId(FeedId.FeedType.LEGACY_COLLAB, logItem.getCollabId()),
                            logItem.getPublishId());
                } else {
                    lookupKey = Pair.create(new FeedId(FeedId.FeedType.USER, logItem.getOwnerId()),
                            logItem.getPublishId());
                }
                mFeedItemCache.load(logItem.getPublishId(), lookupKey, new CachedLoader.LoaderListener<FeedItem>() {

                    @Override
                    public void onLoadResult(FeedItem result) {
                        // With no FeedItem there is no thumbnail URL, so the sketch icon stays
                        // empty.
                        if (result != null) {
                            // load image from thumbnail url
                            mImageLoader.load(thumbKey, Uri.parse(result.getThumbUrl()), new CachedLoader.LoaderListener<Bitmap>() {

                                @Override
                                public void onLoadResult(Bitmap result) {
                                    // The row may have been rebound while loading. The bitmap is
                                    // applied only if the row still expects this thumbnailKey.
                                    if (result != null && vh.thumbKey != null
                                            && vh.thumbKey.equals(thumbKey)) {
                                        vh.sketchIcon.setImageBitmap(result);
                                        // Recording the key lets the check above skip this load
                                        // the next time the same item is bound.
                                        vh.sketchIcon.setTag(thumbKey);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        // An unknown type maps to 0, which leaves the description empty.
        int typeText = getItemTypeText(logItem.getType());
        vh.description.setText(typeText != 0 ? mContext.getString(typeText) : "");
        vh.time.setText(DateUtils.getRelativeTimeString(mContext, logItem.getCreatedDate()));
        // Viewed items use the activity_log_read color. Unviewed items are white.
        convertView.setBackgroundColor(logItem.isViewed()
                ? ContextCompat.getColor(mContext, R.color.activity_log_read)
                : ContextCompat.getColor(mContext, android.R.color.white));
        return convertView;
    }

    /**
     * This is the UserLoader callback for one row. With a matching user it sets the name and, for
     * follow events, the avatar. With no user it blanks the name, but only if the row still
     * belongs to the item's user.
     */
    private void updateProfile(final CollabServer.User user, final ViewHolder vh, ActivityLogItem logItem) {
        if (user != null && vh.userId != null) {

            // A user result for a different user id means the row was reused, so it is ignored.
            if (vh.userId.equals(user.id)) {
                vh.name.setText(Html.fromHtml("<b>" + user.name + "</b>"));

                if (logItem.getType() == FeedEventsProvider.FOLLOW_EVENT) {
                    // if follower event, set the follower's profile thumbnail
                    vh.sketchIcon.setVisibility(View.INVISIBLE);
                    vh.profileIcon.setVisibility(View.VISIBLE);

                    // An empty thumbnail URL shows the default small avatar and clears the tag, so
                    // a later URL is not mistaken for one already loaded.
                    if (StringUtils.isNotEmpty(user.thumbUrl)) {
                        final String thumbUrl = user.thumbUrl;
                        // The tag holds the URL being shown. A match means the avatar is already
                        // in place.
                        if (!thumbUrl.equals(vh.profileIcon.getTag())) {
                            vh.profileIcon.setImageBitmap(null);
                            vh.profileIcon.setTag(null);

                            mProfileImageLoader.load(thumbUrl, Uri.parse(thumbUrl),
                                    new CachedLoader.LoaderListener<Bitmap>() {

                                        @Override
                                        public void onLoadResult(Bitmap result) {
                                            // Checks again after the download that the row is
                                            // still bound to this user before the bitmap is set.
                                            if (result != null && vh.userId != null
                                                    && vh.userId.equals(user.id)) {
                                                vh.profileIcon.setImageBitmap(result);
                                                vh.profileIcon.setTag(thumbUrl);
                                            }
                                        }
                                    });
                        }
                    } else {
                        vh.profileIcon.setImageResource(R.drawable.default_avatar_small_40dp);
                        vh.profileIcon.setTag(null);
                    }
                }
            }
        } else if (TextUtils.equals(vh.userId, logItem.getUserId())) {
            vh.name.setText("");
            if (logItem.getType() == FeedEventsProvider.FOLLOW_EVENT) {
                vh.sketchIcon.setVisibility(View.INVISIBLE);
                vh.profileIcon.setVisibility(View.VISIBLE);
                vh.profileIcon.setImageResource(R.drawable.default_avatar_small_40dp);
                vh.profileIcon.setTag(null);
            }
        }
    }

    /**
     * Maps type values 1 to 7 to their description strings. Any other value returns 0, which
     * getView treats as having no text.
     */
    private int getItemTypeText(int type) {
        switch(type) {
            case 1:
                return R.string.activity_like;
            case 2:
                return R.string.activity_comment;
            case 3:
                return R.string.activity_new_follower;
            case 4:
                return R.string.activity_mention_comment;
            case 5:
                return R.string.activity_mention_title;
            case 6:
                return R.string.activity_shared_version_your_collab;
            case 7:
                return R.string.activity_shared_version_your_sketch;
        }
        return 0;
    }

    /**
     * thumbKey and userId are the row identities the asynchronous callbacks check. The views' tags
     * hold the image key that is actually displayed.
     */
    private static class ViewHolder {
        ProfileImageView profileIcon;
        ImageView sketchIcon;
        TextView name;
        TextView time;
        TextView description;
        String thumbKey;
        String userId;
    }
}
