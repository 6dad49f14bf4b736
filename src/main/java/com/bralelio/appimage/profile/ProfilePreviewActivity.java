package com.bralelio.appimage.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.activitylog.FeedItemCache;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.feed.FeedPreviewActivity;
import com.bralelio.appimage.feed.ReportFeedSketchDialog;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.GlobalFeedItemCache;
import com.bralelio.appimage.utils.StringUtils;

import java.util.Collections;

/**
 * Pages through the sketches of one user's feed in the feed preview screen, with the user id taken
 * from the intent. On a first start it can drop a cached sketch and reload it before showing it.
 * If that load returns nothing, it finishes with a cancelled result. Reporting a sketch asks the
 * user to log in first, then opens a report dialog for that user and sketch.
 */
public class ProfilePreviewActivity extends FeedPreviewActivity {
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_REFRESH_FEED_ITEM_CACHE = "refresh_feed_item_cache";

    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The user feed id is put on the intent before super.onCreate runs, so it is already there
        // when the base onCreate reads the intent.
        getIntent().putExtra("feed_id", new FeedId(FeedId.FeedType.USER, getIntent().getStringExtra(KEY_USER_ID)));

        super.onCreate(savedInstanceState);

        // The refresh below runs only on a first start; after recreation only the user id is
        // restored.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            mUserId = intent.getStringExtra(KEY_USER_ID);

            if (intent.getBooleanExtra(KEY_REFRESH_FEED_ITEM_CACHE, false)) {
                String feedItemId = getIntent().getStringExtra("sketch_uuid");
                // Drops the cached copy of the sketch before it is loaded again through the same
                // memory cache.
                GlobalFeedItemCache.getInstance().remove(feedItemId);

                showFullProgress(700L);

                FeedItemCache.builder()
                             .withMemoryCache(GlobalFeedItemCache.getInstance())
                             .build()
                             .load(feedItemId,
                                   Pair.create(new FeedId(FeedId.FeedType.USER, mUserId), feedItemId),
                                   new CachedLoader.LoaderListener<FeedItem>() {
                                       @Override
                                       public void onLoadResult(FeedItem feedItem) {
                                           // A found item is shown as a one-item feed, while a
                                           // null result shows an error toast and ends the preview
                                           // as cancelled; the progress is hidden in both cases.
                                           if (feedItem != null) {
                                               onFeedLoaded(Collections.singletonList(feedItem));
                                           } else {
                                               Toast.makeText(getApplicationContext(),
                                                              R.string.sketch_failed,
                                                              Toast.LENGTH_SHORT).show();

                                               finishPreview(RESULT_CANCELED);
                                           }

                                           hideFullProgress();
                                       }
                                   });
            }

        } else {
            mUserId = savedInstanceState.getString(KEY_USER_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_USER_ID, mUserId);
    }

    @Override
    protected FeedClient.Feed getFeedServer() {
        // Reads the user id from the intent extra rather than from the field.
        return FeedClient.get().asFeed(new FeedId(FeedId.FeedType.USER,
                    getIntent().getStringExtra(KEY_USER_ID)));
    }

    @Override
    protected void report() {
        final String publishId = getSketchUuid();
        // The dialog opens only after a successful login and only when a published sketch id is
        // known. Committing with state loss allowed lets it be added even if the login result
        // arrives after state was saved.
        Auth.withLogin(
            ActivityWrapper.of(this),
            new Auth.LoginListener() {
                @Override
                public void onLogin(Result result) {
                    if (result == Result.SUCCESS && StringUtils.isNotEmpty(publishId)) {
                        ReportFeedSketchDialog dialog = ReportFeedSketchDialog.newPublishedSketchInstance(mUserId, publishId);
                        getFragmentManager().
                                beginTransaction().
                                add(dialog, ReportFeedSketchDialog.TAG).
                                commitAllowingStateLoss();
                    }
                }
            },
            "profile_preview_report");
    }

    @Override
    protected String getAnalyticsScreenName(FeedId id) {
        // The same screen name is used for every feed id.
        return "profile-preview";
    }
}
