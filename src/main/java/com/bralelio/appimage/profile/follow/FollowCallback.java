/*
 * Callback that reports whether a follow-related server request succeeded or failed.
 */
package com.bralelio.appimage.profile.follow;

import com.bralelio.appimage.feed.RemoteFeedServer;

public interface FollowCallback {
    void success();

    void failure(final RemoteFeedServer.FeedServerError error);
}
