/*
 * Collects profile-screen metrics for one session: follower, following and sketch totals, click
 * counters for navigation, follow/unfollow, share, edit and block/unblock, and whether the viewer
 * owns the profile. The values sit in plain fields. saveState and restoreState copy them to and
 * from a Bundle under prefixed keys, and getValues hands them to the base class as an unprefixed
 * map. The base class then reports that map to the "profile" endpoint.
 */
package com.bralelio.appimage.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ProfileAnalytics extends UsageAnalytics {

    /**
     * Each key is used twice: as a JSON field name in getValues, and with the USAGE prefix as a
     * Bundle key such as usage_analytics_follows_count. Renaming one changes both the report and
     * how older saved state restores.
     */
    private static final String FOLLOWERS_COUNT = "follows_count";
    private static final String FOLLOWING_COUNT = "following_count";
    private static final String SKETCHES_COUNT = "sketches_count";
    private static final String NAVIGATE_COUNT = "navigate_count";
    private static final String FOLLOW_CLICK_COUNT = "follow_click_count";
    private static final String UNFOLLOW_CLICK_COUNT = "unfollow_click_count";
    private static final String SHARE_CLICK_COUNT = "share_click_count";
    private static final String EDIT_CLICK_COUNT = "edit_click_count";
    private static final String BLOCK_CLICK_COUNT = "block_click_count";
    private static final String UNBLOCK_CLICK_COUNT = "unblock_click_count";
    private static final String IS_PROFILE_OWNER = "is_profile_owner";

    /**
     * The first three counts hold the value from their setter's latest call. The click counters
     * only grow, by one per action, until a reset restores them from the init snapshot.
     */
    private long mFollowersCount;
    private long mFollowingCount;
    private long mSketchesCount;
    private long mNavigateCount;
    private long mFollowClickCount;
    private long mUnfollowClickCount;
    private long mShareClickCount;
    private long mEditClickCount;
    private long mBlockClickCount;
    private long mUnblockClickCount;
    private boolean mIsProfileOwner;

    /**
     * Private so that instances come only from newInstance, which guarantees that init has run.
     */
    private ProfileAnalytics() {
    }

    public static ProfileAnalytics newInstance() {
        ProfileAnalytics analytics = new ProfileAnalytics();
        // init saves this freshly zeroed state into the base class's init bundle, and reset later
        // restores from it. It must therefore run before any counter changes.
        analytics.init();
        return analytics;
    }

    public void setFollowers(long followersCount) {
        mFollowersCount = followersCount;
        log("followers: %d", mFollowersCount);
    }

    public void setFollowing(long followingCount) {
        mFollowingCount = followingCount;
        log("following: %d", mFollowingCount);
    }

    public void setSketches(long sketchesCount) {
        mSketchesCount = sketchesCount;
        log("sketches: %d", mSketchesCount);
    }

    public void navigateAction() {
        mNavigateCount++;
        log("navigate count: %d", mNavigateCount);
    }

    /**
     * true counts a follow click and false an unfollow click. The two counters are independent, so
     * following and then unfollowing leaves both at 1.
     */
    public void followAction(boolean isFollow) {
        if (isFollow) {
            mFollowClickCount++;
            log("follow clicks: %d", mFollowClickCount);
        } else {
            mUnfollowClickCount++;
            log("unfollow clicks: %d", mUnfollowClickCount);
        }
    }

    public void shareClickAction() {
        mShareClickCount++;
        log("share clicks: %d", mShareClickCount);
    }

    public void editClickAction() {
        mEditClickCount++;
        log("edit clicks: %d", mEditClickCount);
    }

    /**
     * Same split as followAction: true adds to the block counter and false to the unblock counter.
     */
    public void blockClickAction(boolean isBlock) {
        if (isBlock) {
            mBlockClickCount++;
            log("block clicks: %d", mBlockClickCount);
        } else {
            mUnblockClickCount++;
            log("unblock clicks: %d", mUnblockClickCount);
        }
    }

    public void setProfileOwner(boolean isProfileOwner) {
        mIsProfileOwner = isProfileOwner;
        log("is owner: %b", mIsProfileOwner);
    }

    @Override
    public void saveState(Bundle bundle) {
        // Subclass fields are written first. super then adds usage time, the started flag and the
        // start time to the same bundle.
        bundle.putLong(USAGE + FOLLOWERS_COUNT, mFollowersCount);
        bundle.putLong(USAGE + FOLLOWING_COUNT, mFollowingCount);
        bundle.putLong(USAGE + SKETCHES_COUNT, mSketchesCount);
        bundle.putLong(USAGE + NAVIGATE_COUNT, mNavigateCount);
        bundle.putLong(USAGE + FOLLOW_CLICK_COUNT, mFollowClickCount);
        bundle.putLong(USAGE + UNFOLLOW_CLICK_COUNT, mUnfollowClickCount);
        bundle.putLong(USAGE + SHARE_CLICK_COUNT, mShareClickCount);
        bundle.putLong(USAGE + EDIT_CLICK_COUNT, mEditClickCount);
        bundle.putLong(USAGE + BLOCK_CLICK_COUNT, mBlockClickCount);
        bundle.putLong(USAGE + UNBLOCK_CLICK_COUNT, mUnblockClickCount);
        bundle.putBoolean(USAGE + IS_PROFILE_OWNER, mIsProfileOwner);

        super.saveState(bundle);
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Bundle.getLong and getBoolean return 0 and false for absent keys, so restoring from a
        // bundle without these entries zeroes the counters.
        mFollowersCount = bundle.getLong(USAGE + FOLLOWERS_COUNT);
        mFollowingCount = bundle.getLong(USAGE + FOLLOWING_COUNT);
        mSketchesCount = bundle.getLong(USAGE + SKETCHES_COUNT);
        mNavigateCount = bundle.getLong(USAGE + NAVIGATE_COUNT);
        mFollowClickCount = bundle.getLong(USAGE + FOLLOW_CLICK_COUNT);
        mUnfollowClickCount = bundle.getLong(USAGE + UNFOLLOW_CLICK_COUNT);
        mShareClickCount = bundle.getLong(USAGE + SHARE_CLICK_COUNT);
        mEditClickCount = bundle.getLong(USAGE + EDIT_CLICK_COUNT);
        mBlockClickCount = bundle.getLong(USAGE + BLOCK_CLICK_COUNT);
        mUnblockClickCount = bundle.getLong(USAGE + UNBLOCK_CLICK_COUNT);
        mIsProfileOwner = bundle.getBoolean(USAGE + IS_PROFILE_OWNER);

        // super.restoreState also restarts the timer by taking the current nanoTime.
        super.restoreState(bundle);
    }

    @Override
    protected Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        // These unprefixed keys become top-level JSON fields in the report. The values are boxed
        // Long and Boolean, so report puts them in as plain values rather than as arrays or
        // objects.
        values.put(FOLLOWERS_COUNT, mFollowersCount);
        values.put(FOLLOWING_COUNT, mFollowingCount);
        values.put(SKETCHES_COUNT, mSketchesCount);
        values.put(NAVIGATE_COUNT, mNavigateCount);
        values.put(FOLLOW_CLICK_COUNT, mFollowClickCount);
        values.put(UNFOLLOW_CLICK_COUNT, mUnfollowClickCount);
        values.put(SHARE_CLICK_COUNT, mShareClickCount);
        values.put(EDIT_CLICK_COUNT, mEditClickCount);
        values.put(BLOCK_CLICK_COUNT, mBlockClickCount);
        values.put(UNBLOCK_CLICK_COUNT, mUnblockClickCount);
        values.put(IS_PROFILE_OWNER, mIsProfileOwner);
        return values;
    }

    @Override
    protected String getEndpointSelector() {
        // The base class passes this selector to UsageAnalyticsService.send, which turns it into
        // the request path usage/profile.
        return "profile";
    }
}
