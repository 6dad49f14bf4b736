/*
 * Loads the users who follow a given user, or whom that user follows, choosing the FeedClient call
 * by the FollowItemType passed in. On start it registers an observer on FeedClient, so each change
 * notification marks the content as changed and triggers a reload through the loader framework.
 * The last delivered list is cached and handed back at once when the loader starts again. onReset
 * removes the observer and drops the cache. loadNextPage only starts an asynchronous fetch of more
 * users and delivers no data itself.
 */
package com.bralelio.appimage.feed;

import android.content.Context;

import com.bralelio.appimage.collaboration.CollabServer;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FollowLoader extends UserListLoader {

    public enum FollowItemType {
        FOLLOWERS, FOLLOWING
    }

    private final String mUserId;
    private final FollowItemType mFollowItemType;
    private List<CollabServer.User> mFollowers;
    private Observer mObserver;
    private boolean mLoadingMore;

    public FollowLoader(Context context, String userId, FollowItemType followItemType) {
        super(context);
        mUserId = userId;
        mFollowItemType = followItemType;
    }

    @Override
    protected void onStartLoading() {
        // The null check keeps a second onStartLoading from registering a duplicate observer;
        // onReset nulls the field so the next start registers a fresh one.
        if (mObserver == null) {
            mObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    onContentChanged();
                }
            };
            FeedClient.get().addObserver(mObserver);
        }

        // Redelivering the cached list lets the UI show the previous result while any reload below
        // runs.
        if (mFollowers != null) {
            super.deliverResult(mFollowers);
        }
        // Reload when a change arrived while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || mFollowers == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        FeedClient.get().deleteObserver(mObserver);
        mObserver = null;

        mFollowers = null;
    }

    @Override
    public void deliverResult(List<CollabServer.User> data) {
        // Every delivered list is kept so that onStartLoading can hand it back after a stop and
        // restart.
        mFollowers = data;
        super.deliverResult(data);
    }

    @Override
    public List<CollabServer.User> loadInBackground() {
        if (mFollowItemType == FollowItemType.FOLLOWERS) {
            return FeedClient.get().loadFollowers(mUserId);
        } else {
            return FeedClient.get().loadFollowing(mUserId);
        }
    }

    @Override
    public boolean loadNextPage() {
        // The flag is set before the request and cleared in its completion callback, so calls made
        // while a fetch is running are ignored; true is returned either way.
        if (!mLoadingMore) {
            mLoadingMore = true;
            if (mFollowItemType == FollowItemType.FOLLOWERS) {
                FeedClient.get().startLoadOfMoreFollowers(mUserId)
                        .then(result -> mLoadingMore = false);
            } else {
                FeedClient.get().startLoadOfMoreFollowing(mUserId)
                        .then(result -> mLoadingMore = false);
            }
        }
        return true;
    }
}
