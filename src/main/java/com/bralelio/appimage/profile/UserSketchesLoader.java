/*
 * Loads the published sketches of one user from the FeedClient. The last delivered list is cached
 * and redelivered when loading starts. An observer registered on FeedClient marks the content as
 * changed, and that change triggers a reload while the loader is started. loadMore asks FeedClient
 * for more items and uses mLoading to avoid starting overlapping requests. forceRefresh only
 * clears FeedClient's cache of this user's publishes.
 */
package com.bralelio.appimage.profile;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.utils.SketchFuture;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loader for the sketches of a single user.
 *
 */
public class UserSketchesLoader extends AsyncTaskLoader<List<FeedItem>> {

    private final String mUserId;

    // Cache of all sketches loaded so far.
    private List<FeedItem> mSketches;
    // True while more items are being loaded.
    private boolean mLoading;

    /**
     * The observer is created and registered once in onStartLoading, and it is removed again in
     * onReset.
     */
    private Observer mObserver;

    public UserSketchesLoader(Context context, String userId) {
        super(context);
        mUserId = userId;
    }

    public void loadMore() {
        if (!mLoading) {
            mLoading = true;
            // mLoading is cleared when the future reports a result, whatever the Boolean value is.
            FeedClient.get().startLoadOfMoreFeedItems(new FeedId(FeedId.FeedType.USER, mUserId)).then(new SketchFuture.ResultListener<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean) {
                    mLoading = false;
                }
            });
        }
    }

    public void forceRefresh() {
        FeedClient.get().resetUserPublishesCache(mUserId);
    }

    @Override
    protected void onStartLoading() {
        if (mObserver == null) {
            mObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Any FeedClient notification, even one about another feed, causes this loader
                    // to reload.
                    onContentChanged();
                }
            };
            FeedClient.get().addObserver(mObserver);
        }

        if (mSketches != null) {
            // super.deliverResult is called directly because the list is already cached.
            super.deliverResult(mSketches);
        }

        if (takeContentChanged() || mSketches == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<FeedItem> data) {
        // Results that arrive after a reset are dropped, so no list is cached again once the
        // loader is reset.
        if (isReset()) {
            return;
        }
        mSketches = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        FeedClient.get().deleteObserver(mObserver);
        mObserver = null;
        mSketches = null;
    }

    @Override
    public List<FeedItem> loadInBackground() {
        return FeedClient.get().loadFeed(new FeedId(FeedId.FeedType.USER, mUserId));
    }
}
