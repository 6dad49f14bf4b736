package com.bralelio.appimage.profile.follow;

/**
 * Callback used when unfollowing; the two added methods correspond to the
 * two buttons in the dialog.
 */
public interface FollowingCallback extends FollowCallback {
    void canceled();

    /**
     * Fires before the unfollow request starts; success or failure follows.
     */
    void unfollowClicked();
}
