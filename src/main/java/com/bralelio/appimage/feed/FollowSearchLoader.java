/*
 * Searches within one user's followers or followings, page by page, by implementing the loadUsers
 * hook of SearchUserLoader. An empty or null page token means a first page, which is looked up
 * with the user ID and the query. A non-empty token asks for the next page using only the token.
 */
package com.bralelio.appimage.feed;

import android.content.Context;

import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.profile.SearchUserLoader;
import com.bralelio.appimage.utils.StringUtils;

public class FollowSearchLoader extends SearchUserLoader {

    private final String mUserId;
    private final FollowLoader.FollowItemType mType;

    public FollowSearchLoader(Context context, String query, String userId, FollowLoader.FollowItemType type) {
        super(context, query);
        mType = type;
        mUserId = userId;
    }

    @Override
    protected PagedList<CollabServer.User> loadUsers(String query, String nextPageToken) {
        if (mType == FollowLoader.FollowItemType.FOLLOWERS) {
            // On later pages the query argument is not passed on; only nextPageToken decides what
            // is returned.
            if (StringUtils.isEmpty(nextPageToken)) {
                return FeedClient.get().loadMatchingFollowers(mUserId, query);
            } else {
                return FeedClient.get().loadMoreMatchingFollowers(nextPageToken);
            }
        } else {
            if (StringUtils.isEmpty(nextPageToken)) {
                return FeedClient.get().loadMatchingFollowings(mUserId, query);
            } else {
                return FeedClient.get().loadMoreMatchingFollowings(nextPageToken);
            }
        }
    }
}
