/*
 * Loads a feed's items in the background from FeedClient and keeps the last list it delivered.
 * onStartLoading registers a FeedClient observer once and hands back any cached list. It forces a
 * new load when content has changed or nothing is cached yet, and each observer notification
 * counts as a content change. onReset unregisters the observer and drops the cache. loadMore lets
 * only one request run at a time, and forceRefresh only clears FeedClient's cache for this feed id
 * without starting a load itself.
 */
package com.bralelio.appimage.feed;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.utils.SketchFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FeedItemLoader extends AsyncTaskLoader<List<FeedItem>> {
    private FeedId mFeedId;
    private List<FeedItem> mItemList;
    private Observer mObserver;
    private boolean mLoadingMore;

    public FeedItemLoader(Context context, FeedId feedId) {
        super(context);

        mFeedId = feedId;
    }

    public void loadMore() {
        // The flag is cleared when the request's result arrives, whatever that result is, so a
        // later call can start a new request.
        if (!mLoadingMore) {
            mLoadingMore = true;

            FeedClient.get().startLoadOfMoreFeedItems(mFeedId).then(new SketchFuture.ResultListener<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    mLoadingMore = false;
                }
            });
        }
    }

    @Override
    protected void onStartLoading() {
        if (mObserver == null) {
            mObserver = new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    // onContentChanged reloads at once while the loader is started. Otherwise it
                    // leaves a flag that takeContentChanged picks up on the next start.
                    onContentChanged();
                }
            };

            FeedClient.get().addObserver(mObserver);
        }

        if (mItemList != null) {
            deliverResult(mItemList);
        }

        if (takeContentChanged() || mItemList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        FeedClient.get().deleteObserver(mObserver);
        mObserver = null;
        mItemList = null;
    }

    public void forceRefresh() {
        FeedClient.get().resetFeedCache(mFeedId.id);
    }

    @Override
    public List<FeedItem> loadInBackground() {
        List<FeedItem> retVal = new ArrayList<>();

        // The personal "my" feed is never fetched while signed out, and the result is an empty
        // list.
        if (mFeedId.type == FeedId.FeedType.FEED && "my".equals(mFeedId.id) && !Auth.isLoggedIn(getContext())) {
            return retVal;
        }

        return FeedClient.get().loadFeed(mFeedId);
    }

    @Override
    public void deliverResult(List<FeedItem> data) {
        // Results that arrive after a reset are dropped.
        if (isReset()) {
            return;
        }

        // The list is cached even while the loader is stopped, so the next onStartLoading can
        // deliver it without loading again.
        mItemList = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
