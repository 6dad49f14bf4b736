/*
 * An AsyncTaskLoader that loads one user's collaborations from the shared FeedClient, caches the
 * latest list, and marks content changed whenever FeedClient notifies its observers. The observer
 * is added on the first start and removed in onReset.
 */
package com.bralelio.appimage.collaboration;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bralelio.appimage.feed.FeedClient;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CollabsLoader extends AsyncTaskLoader<List<Collab>> {

    private final String mUserId;

    private Observer mObserver;

    private List<Collab> mCollabs;

    private boolean mLoadingMore;

    public CollabsLoader(Context context, String userId) {
        super(context);
        mUserId = userId;
    }

    @Override
    protected void onStartLoading() {
        if (mObserver == null) {
            mObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    onContentChanged();
                }
            };
            FeedClient.get().addObserver(mObserver);
        }
        // The cached list is delivered at once, and a reload is forced only if content changed or
        // nothing is cached.
        if (mCollabs != null) {
            super.deliverResult(mCollabs);
        }
        if (takeContentChanged() || mCollabs == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        FeedClient.get().deleteObserver(mObserver);
        mObserver = null;
        mCollabs = null;
    }

    @Override
    public void deliverResult(List<Collab> collabs) {
        // Caches every result so a later start can deliver it without loading.
        mCollabs = collabs;
        super.deliverResult(collabs);
    }

    @Override
    public List<Collab> loadInBackground() {
        return FeedClient.get().loadCollabs(mUserId);
    }

    /**
     * Only clears the client's cache for this user; it does not start a load itself.
     */
    public void forceRefresh() {
        FeedClient.get().resetCollabsCache(mUserId);
    }

    public boolean loadNextPage() {
        // The flag stops overlapping page loads and is cleared in the completion callback; true is
        // returned whether or not a new load began.
        if (!mLoadingMore) {
            mLoadingMore = true;
            FeedClient.get().startLoadOfMoreCollabs(mUserId).then(collab -> {
                mLoadingMore = false;
            });
        }
        return true;
    }
}
