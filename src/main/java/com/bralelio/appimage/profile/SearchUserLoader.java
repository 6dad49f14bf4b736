/*
 * Loads users whose names match a search prefix, page by page. Each page is appended to the cached
 * list in mUsers, and the page token is kept in mNextPage. When the prefix is empty, recently seen
 * users from UserHistory are returned instead, with no paging. loadNextPage sets a one-shot flag
 * and signals a content change, so the forced load that follows keeps the cache and fetches only
 * the next page.
 */
package com.bralelio.appimage.profile;

import android.content.Context;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.PagedList;
import com.bralelio.appimage.feed.UserHistory;
import com.bralelio.appimage.feed.UserListLoader;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Loader for a user search by prefix.
 */
public class SearchUserLoader extends UserListLoader {

	/**
	 * Both fields are null before the first page loads; onReset and a normal force load set them
	 * back to null.
	 */
	private volatile List<CollabServer.User> mUsers;
	private volatile String mNextPage;
	private final String mSearchPrefix;

	/**
	 * This flag is set by loadNextPage and is consumed by exactly one onForceLoad call.
	 */
	private boolean mSkipResetOnForceReload;
	private final Object LOCK = new Object();

	public SearchUserLoader(Context context, String searchPrefix) {
		super(context);
		mSearchPrefix = searchPrefix;
	}

	public String getSearchPrefix() {
		return mSearchPrefix;
	}

	@Override
	protected void onStartLoading() {
		final List<CollabServer.User> users = mUsers;
		if (users != null) {
			// A copy is delivered so that callers never hold the list that is used as the cache.
			deliverResult(new ArrayList<>(users));
		}

		if (takeContentChanged() || users == null) {
			forceLoad();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		mUsers = null;
		mNextPage = null;
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		// Reset cache and force load the first page.
		if (!mSkipResetOnForceReload) {
			mUsers = null;
			mNextPage = null;
		}
		// Clearing the flag here means a later refresh again starts from the first page.
		mSkipResetOnForceReload = false;
	}

	@Override
	public boolean loadNextPage() {
		// This returns false when there is no token, for example after the last page or in history
		// mode.
		if (StringUtils.isNotEmpty(mNextPage)) {
			mSkipResetOnForceReload = true;
			onContentChanged();
			return true;
		}
		return false;
	}

	@Override
	public List<CollabServer.User> loadInBackground() {
		// LinkedHashSet drops duplicate ids from the history while keeping their first-seen order.
		if (StringUtils.isEmpty(mSearchPrefix)){
			mNextPage = null;
			List<String> userIds = UserHistory.getUsers();
			LinkedHashSet<String> userSet = new LinkedHashSet<>(userIds);
			return FeedClient.get().loadUsers(userSet);
		}

		final String nextPage = mNextPage;
		final String searchPrefix = mSearchPrefix;

		if (StringUtils.isEmpty(searchPrefix) || searchPrefix.length() < 1) {
			// Do not process short prefixes.
			return new ArrayList<>();
		}
		// Load users for search query.
		ArrayList<CollabServer.User> users = new ArrayList<>();
		PagedList<CollabServer.User> userPage = loadUsers(searchPrefix, nextPage);
		// If the page is null, an empty list is returned and the cache and token stay unchanged.
		if (userPage != null) {
			// The token update and the merge of cache and new page are done under the lock, so
			// they change together. For example, 20 cached users plus a page of 20 returns 40, and
			// a copy of those 40 becomes the new cache.
			synchronized (LOCK) {
				mNextPage = userPage.getNextToken();
				final List<CollabServer.User> cachedUsers = mUsers;
				if (cachedUsers != null) {
					users.addAll(cachedUsers);
				}
				users.addAll(userPage);
				mUsers = new ArrayList<>(users);
			}
		}
		return users;
	}

	protected PagedList<CollabServer.User> loadUsers(String searchPrefix, String nextPage) {
		// The first page is requested by prefix; later pages are requested by the continuation
		// token alone.
		if (StringUtils.isEmpty(nextPage)) {
			return FeedClient.get().loadMatchingUsers(searchPrefix);
		} else {
			return FeedClient.get().loadMoreMatchingUsers(nextPage);
		}
	}
}
