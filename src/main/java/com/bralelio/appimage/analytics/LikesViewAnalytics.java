/*
 * Tracks the likes screen: a likes total set from outside, plus counters for navigation, follow,
 * unfollow and profile views. Unlike the other screen classes here, its action methods only
 * increment and do not log. State goes through a Bundle in saveState and restoreState, subclass
 * fields first and then the base class. getValues reports the five values.
 */
package com.bralelio.appimage.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class LikesViewAnalytics extends UsageAnalytics {

    private static final String LIKES_COUNT = "likes_count";
    private static final String NAVIGATE_COUNT = "navigate_count";
    private static final String FOLLOW_COUNT = "follow_count";
    private static final String UNFOLLOW_COUNT = "unfollow_count";
    private static final String VIEW_PROFILE_COUNT = "view_profile_count";

    private long mLikesCount;
    private long mNavigateCount;
    private long mFollowCount;
    private long mUnfollowCount;
    private long mViewProfileCount;

    /**
     * Overwrites the total rather than counting, so the last value set is the one saved and
     * reported.
     */
    public void setLikesCount(long likesCount) {
        mLikesCount = likesCount;
    }

    public void navigateAction() {
        ++mNavigateCount;
    }

    /**
     * Follow and unfollow are counted separately, so one of each gives 1 and 1, not a net 0.
     */
    public void followAction() {
        ++mFollowCount;
    }

    public void unfollowAction() {
        ++mUnfollowCount;
    }

    public void viewProfileCount() {
        ++mViewProfileCount;
    }

    @Override
    public void saveState(Bundle state) {
        state.putLong("usage_analytics_likes_count", mLikesCount);
        state.putLong("usage_analytics_navigate_count", mNavigateCount);
        state.putLong("usage_analytics_follow_count", mFollowCount);
        state.putLong("usage_analytics_unfollow_count", mUnfollowCount);
        state.putLong("usage_analytics_view_profile_count", mViewProfileCount);
        super.saveState(state);
    }

    @Override
    public void restoreState(Bundle state) {
        // Any key missing from the Bundle restores as 0.
        mLikesCount = state.getLong("usage_analytics_likes_count");
        mNavigateCount = state.getLong("usage_analytics_navigate_count");
        mFollowCount = state.getLong("usage_analytics_follow_count");
        mUnfollowCount = state.getLong("usage_analytics_unfollow_count");
        mViewProfileCount = state.getLong("usage_analytics_view_profile_count");
        super.restoreState(state);
    }

    @Override
    protected Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        values.put(LIKES_COUNT, mLikesCount);
        values.put(NAVIGATE_COUNT, mNavigateCount);
        values.put(FOLLOW_COUNT, mFollowCount);
        values.put(UNFOLLOW_COUNT, mUnfollowCount);
        values.put(VIEW_PROFILE_COUNT, mViewProfileCount);
        return values;
    }

    @Override
    protected String getEndpointSelector() {
        return "view-likes";
    }

}
