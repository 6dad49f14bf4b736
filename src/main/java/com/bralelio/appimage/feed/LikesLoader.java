/*
 * Loads the users who liked one feed item through the FeedClient.Feed resolved from the FeedId. On
 * start it registers an observer on FeedClient, so each change notification leads to a reload. The
 * last delivered list is cached and redelivered whenever the loader starts again. onReset removes
 * the observer and clears that cache. loadNextPage starts an asynchronous fetch of more likes,
 * with only one running at a time.
 */
package com.bralelio.appimage.feed;

import android.content.Context;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.utils.SketchFuture;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LikesLoader extends UserListLoader {

    private final String mFeedItemId;
    private final FeedClient.Feed mFeed;
    private List<CollabServer.User> mLikers;
    private Observer mObserver;
    private boolean mLoadingMore;

    public LikesLoader(Context context, FeedId feedId, String feedItemId) {
        super(context);
        mFeedItemId = feedItemId;
        // The feed is resolved once here, and every load and page request afterwards uses it.
        mFeed = FeedClient.get().asFeed(feedId);
    }

    @Override
    protected void onStartLoading() {
        if (mObserver == null) {
            mObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    onContentChanged();
                }
            };
            FeedClient.get().addObserver(mObserver);
        }

        if (mLikers != null) {
            super.deliverResult(mLikers);
        }
        // Reload when a change arrived while the loader was stopped, or when no likers have been
        // loaded yet.
        if (takeContentChanged() || mLikers == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        FeedClient.get().deleteObserver(mObserver);
        mObserver = null;

        mLikers = null;
    }

    @Override
    public void deliverResult(List<CollabServer.User> data) {
        mLikers = data;
        super.deliverResult(data);
    }

    @Override
    public List<CollabServer.User> loadInBackground() {
        return mFeed.loadLikes(mFeedItemId);
    }

    @Override
    public boolean loadNextPage() {
        if (!mLoadingMore) {
            mLoadingMore = true;
            // The callback clears the flag whatever the result, so a failed fetch does not block
            // later page requests.
            mFeed.startLoadOfMoreLikes(mFeedItemId).then(new SketchFuture.ResultListener<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    mLoadingMore = false;
                }
            });
        }
        // True is returned even when the call was ignored because a fetch was already running.
        return true;
    }
}
