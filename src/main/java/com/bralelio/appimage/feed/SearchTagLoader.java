package com.bralelio.appimage.feed;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader for tags, which handles both the hashtags from the user history when there is no
 * search term, and the search results.
 */
public class SearchTagLoader extends AsyncTaskLoader<List<Hashtag>> {
  private final Object LOCK = new Object();
  private final String mSearchPrefix;
  /**
   * volatile because the background load writes these fields and onStartLoading reads them on the
   * main thread.
   */
  private volatile List<Hashtag> mTags;
  private volatile String mNextPage;
  private boolean mSkipResetOnForceReload;

  public SearchTagLoader(Context context, String searchPrefix) {
    super(context);
    mSearchPrefix = searchPrefix;
  }

  /**
   * Returns the prefix that this loader is/was searching for.
   */
  public String getSearchPrefix() {
    return mSearchPrefix;
  }

  @Override
  protected void onStartLoading() {
    List<Hashtag> result = mTags;
    if (result != null) {
      // A copy is delivered so the UI never holds the list that later pages are built from.
      deliverResult(new ArrayList<>(result));
    }
    if (takeContentChanged() || result == null) {
      forceLoad();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    mTags = null;
    mNextPage = null;
  }

  @Override
  protected void onForceLoad() {
    super.onForceLoad();
    // A forced load normally restarts from the first page. loadNextPage sets the flag so exactly
    // one load appends instead.
    if (!mSkipResetOnForceReload) {
      mTags = null;
      mNextPage = null;
    }
    mSkipResetOnForceReload = false; // False by default, only skip if requested
  }

  /**
   * Loads the next page for the given prefix.
   *
   * @return true if there is a next page to load, false otherwise.
   */
  public boolean loadNextPage() {
    if (StringUtils.isNotEmpty(mNextPage)) {
      mSkipResetOnForceReload = true;
      // Forces a load if started, otherwise marks the content changed so onStartLoading loads it
      // later.
      onContentChanged();
      return true;
    }
    return false;
  }

  @Override
  public List<Hashtag> loadInBackground() {
    if (StringUtils.isEmpty(mSearchPrefix)) {
      // No search term, show the hashtags from the user history
      mNextPage = null;
      List<Hashtag> res = new ArrayList<>();
      for (String t : UserHistory.getHashtags("")) {
        res.add(new Hashtag(t, -1L));
      }
      return res;
    }

    String nextPage = mNextPage;
    String prefix = mSearchPrefix;

    if (StringUtils.isEmpty(prefix) || prefix.length() < 1) {
      return new ArrayList<>(); // Don't search for the empty string
    }

    List<Hashtag> newTags = new ArrayList<>();
    PagedList<Hashtag> pagedList = null;

    // No token means the first page for the prefix.
    if (StringUtils.isEmpty(nextPage)) {
      pagedList = FeedClient.get().loadMatchingTags(prefix);
    } else {
      pagedList = FeedClient.get().loadMoreMatchingTags(nextPage);
    }

    if (pagedList != null) {
      synchronized (LOCK) {
        mNextPage = pagedList.getNextToken();

        // Always create a new list so that we don't modify old ones used by the UI.
        List<Hashtag> prevTags = mTags;
        if (prevTags != null) {
          newTags.addAll(prevTags);
        }

        // Append in next and return the result back to the UI
        newTags.addAll(pagedList);
        mTags = new ArrayList<>(newTags);
        return newTags;
      }
    }

    // A null page returns an empty list and leaves mTags and mNextPage unchanged.
    return newTags;
  }
}
