/*
 * Counts four user actions on the comments screen (navigation, comment created, comment deleted,
 * profile view) as long counters that start at zero. Each action method bumps one counter and logs
 * the new total. saveState and restoreState carry the counters through an Android Bundle under
 * "usage_analytics_"-prefixed keys, then pass the same Bundle to the base class. getValues reports
 * the counters under shorter keys.
 */
package com.bralelio.appimage.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CommentsViewAnalytics extends UsageAnalytics {

    /**
     * These report keys are used only by getValues. The Bundle keys in saveState and restoreState
     * are separate strings and must stay paired with each other.
     */
    private static final String NAVIGATE_COUNT = "navigate_count";
    private static final String COMMENT_CREATED_COUNT = "comment_created_count";
    private static final String COMMENT_DELETED_COUNT = "comment_deleted_count";
    private static final String VIEW_PROFILE_COUNT = "view_profile_count";

    private long mNavigateCount;
    private long mCommentCreatedCount;
    private long mCommentDeletedCount;
    private long mViewProfileCount;

    public void navigateAction() {
        ++mNavigateCount;
        log("navigate count: %d", mNavigateCount);
    }

    public void commentCreatedAction() {
        ++mCommentCreatedCount;
        log("commentCreatedCount: %d", mCommentCreatedCount);
    }

    public void commentDeletedAction() {
        ++mCommentDeletedCount;
        log("commentDeletedCount: %d", mCommentDeletedCount);
    }

    public void viewProfileCount() {
        ++mViewProfileCount;
        log("viewProfileCount: %d", mViewProfileCount);
    }


    @Override
    public void saveState(Bundle state) {
        state.putLong("usage_analytics_navigate_count", mNavigateCount);
        state.putLong("usage_analytics_comment_created_count", mCommentCreatedCount);
        state.putLong("usage_analytics_comment_deleted_count", mCommentDeletedCount);
        state.putLong("usage_analytics_view_profile_count", mViewProfileCount);
        super.saveState(state);
    }

    @Override
    public void restoreState(Bundle state) {
        // Bundle.getLong yields 0 for an absent key, so a Bundle that lacks these entries resets
        // the counters to zero.
        mNavigateCount = state.getLong("usage_analytics_navigate_count");
        mCommentCreatedCount = state.getLong("usage_analytics_comment_created_count");
        mCommentDeletedCount = state.getLong("usage_analytics_comment_deleted_count");
        mViewProfileCount = state.getLong("usage_analytics_view_profile_count");
        super.restoreState(state);
    }

    @Override
    protected Map<String, Object> getValues() {
        // A fresh map is built on each call, with every counter boxed as a Long under its report
        // key.
        Map<String, Object> values = new HashMap<>();
        values.put(NAVIGATE_COUNT, mNavigateCount);
        values.put(COMMENT_CREATED_COUNT, mCommentCreatedCount);
        values.put(COMMENT_DELETED_COUNT, mCommentDeletedCount);
        values.put(VIEW_PROFILE_COUNT, mViewProfileCount);
        return values;
    }

    @Override
    protected String getEndpointSelector() {
        return "view-comments";
    }
}
