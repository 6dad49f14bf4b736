/*
 * Tracks a feed-style screen: its name plus ten long counters for likes, unlikes, comment views,
 * navigations and share, profile, delete, report, hashtag and user-tag clicks. Instances come from
 * newInstance, which runs the base init. start and resume each call the base method first and then
 * record the screen name. Each action method bumps one counter and logs its total. saveState and
 * restoreState round-trip the screen and counters through a Bundle before delegating to the base
 * class, and getValues reports them all under short keys.
 */
package com.bralelio.appimage.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ExploreAnalytics extends UsageAnalytics {

    private static final String SCREEN = "screen";
    private static final String LIKES_COUNT = "likes_count";
    private static final String UNLIKES_COUNT = "unlikes_count";
    private static final String COMMENTS_VIEW_COUNT = "comments_view_count";
    private static final String SHARE_CLICK_COUNT = "share_click_count";
    private static final String PROFILE_CLICK_COUNT = "profile_click_count";
    private static final String DELETE_CLICK_COUNT = "delete_click_count";
    private static final String REPORT_CLICK_COUNT = "report_click_count";
    private static final String NAVIGATE_COUNT = "navigate_count";
    private static final String HASHTAG_CLICK_COUNT = "hashtag_click_count";
    /**
     * The report key is spelled "usertag_click_count", the same word the Bundle key in saveState
     * and restoreState uses.
     */
    private static final String USER_TAG_CLICK_COUNT = "usertag_click_count";

    /**
     * Stays "unassigned" until start or resume supplies a screen name; restoreState replaces it
     * with whatever the Bundle holds.
     */
    private String mScreen = "unassigned";
    private long mLikesCount;
    private long mUnlikesCount;
    private long mCommentsViewCount;
    private long mShareClickCount;
    private long mProfileClickCount;
    private long mDeleteClickCount;
    private long mReportClickCount;
    private long mNavigateCount;
    private long mHashtagClickCount;
    private long mUserTagClickCount;

    public static ExploreAnalytics newInstance() {
        ExploreAnalytics analytics = new ExploreAnalytics();
        analytics.init();
        return analytics;
    }

    /**
     * Private, so every instance is built through newInstance and has had init run.
     */
    private ExploreAnalytics() {
    }

    public void start(String screen) {
        start();
        mScreen = screen;
        log("screen: %s", screen);
    }

    /**
     * Replaces the screen name after the base resume; no counter in this class is touched here.
     */
    public void resume(String screen) {
        resume();
        mScreen = screen;
        log("resume screen: %s", screen);
    }

    /**
     * Likes and unlikes go to separate counters and an unlike never lowers mLikesCount, so a like
     * followed by an unlike leaves both counters at 1.
     */
    public void likeAction(boolean isLike) {
        if (isLike) {
            ++mLikesCount;
            log("like: %d", mLikesCount);
        } else {
            ++mUnlikesCount;
            log("remove like: %d", mUnlikesCount);
        }
    }

    public void commentViewAction() {
        ++mCommentsViewCount;
        log("comments viewed: %d", mCommentsViewCount);
    }

    public void shareClickAction() {
        ++mShareClickCount;
        log("share clicks: %d", mShareClickCount);
    }

    public void profileClickAction() {
        ++mProfileClickCount;
        log("profile clicks: %d", mProfileClickCount);
    }

    public void deleteClickAction() {
        ++mDeleteClickCount;
        log("delete clicks: %d", mDeleteClickCount);
    }

    public void reportClickAction() {
        ++mReportClickCount;
        log("report clicks: %d", mReportClickCount);
    }

    public void navigateAction() {
        ++mNavigateCount;
        log("navigate count: %d", mNavigateCount);
    }

    public void hashtagClickAction() {
        ++mHashtagClickCount;
        log("hashtag click: %d", mHashtagClickCount);
    }

    public void userTagClickAction() {
        ++mUserTagClickCount;
        log("usertag click: %d", mUserTagClickCount);
    }

    @Override
    public void saveState(Bundle state) {
        state.putString("usage_analytics_screen", mScreen);
        state.putLong("usage_analytics_likes_count", mLikesCount);
        state.putLong("usage_analytics_unlikes_count", mUnlikesCount);
        state.putLong("usage_analytics_comments_view_count", mCommentsViewCount);
        state.putLong("usage_analytics_share_click_count", mShareClickCount);
        state.putLong("usage_analytics_profile_click_count", mProfileClickCount);
        state.putLong("usage_analytics_delete_click_count", mDeleteClickCount);
        state.putLong("usage_analytics_report_click_count", mReportClickCount);
        state.putLong("usage_analytics_navigate_count", mNavigateCount);
        state.putLong("usage_analytics_hashtag_click_count", mHashtagClickCount);
        state.putLong("usage_analytics_usertag_click_count", mUserTagClickCount);
        super.saveState(state);
    }

    @Override
    public void restoreState(Bundle state) {
        // Bundle.getString yields null for a missing key, so the screen becomes null rather than
        // "unassigned"; the getLong calls below yield 0 instead.
        mScreen = state.getString("usage_analytics_screen");
        mLikesCount = state.getLong("usage_analytics_likes_count");
        mUnlikesCount = state.getLong("usage_analytics_unlikes_count");
        mCommentsViewCount = state.getLong("usage_analytics_comments_view_count");
        mShareClickCount = state.getLong("usage_analytics_share_click_count");
        mProfileClickCount = state.getLong("usage_analytics_profile_click_count");
        mDeleteClickCount = state.getLong("usage_analytics_delete_click_count");
        mReportClickCount = state.getLong("usage_analytics_report_click_count");
        mNavigateCount = state.getLong("usage_analytics_navigate_count");
        mHashtagClickCount = state.getLong("usage_analytics_hashtag_click_count");
        mUserTagClickCount = state.getLong("usage_analytics_usertag_click_count");
        super.restoreState(state);
    }

    @Override
    protected Map<String, Object> getValues() {
        // A new map is built on each call with eleven entries: the screen name and the ten
        // counters boxed as Long.
        Map<String, Object> values = new HashMap<>();
        values.put(SCREEN, mScreen);
        values.put(LIKES_COUNT, mLikesCount);
        values.put(UNLIKES_COUNT, mUnlikesCount);
        values.put(COMMENTS_VIEW_COUNT, mCommentsViewCount);
        values.put(SHARE_CLICK_COUNT, mShareClickCount);
        values.put(PROFILE_CLICK_COUNT, mProfileClickCount);
        values.put(DELETE_CLICK_COUNT, mDeleteClickCount);
        values.put(REPORT_CLICK_COUNT, mReportClickCount);
        values.put(NAVIGATE_COUNT, mNavigateCount);
        values.put(HASHTAG_CLICK_COUNT, mHashtagClickCount);
        values.put(USER_TAG_CLICK_COUNT, mUserTagClickCount);
        return values;
    }

    @Override
    protected String getEndpointSelector() {
        // A fixed value for this class, distinct from "editor", "view-comments" and "view-likes"
        // in the sibling classes.
        return "explore";
    }
}
