/*
 * Tracks one share-screen session: how often the mode was switched, the external app id, whether
 * the view was expanded, the caption size and how the screen was exited. saveState and
 * restoreState mirror this state into a Bundle, and getValues hands it to the base class for the
 * report to the "share" endpoint.
 */
package com.bralelio.appimage.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ShareViewAnalytics extends UsageAnalytics {

    private static final String SWITCH_MODE_COUNT = "switch_mode_count";
    private static final String EXTERNAL_APP_ID = "external_app_id";
    private static final String IS_EXPANDED = "is_expanded";
    private static final String CAPTION_SIZE = "caption_size";
    private static final String EXIT_ACTION = "exit_action";

    /**
     * Each constant carries a lowercase name that is used in the report. saveState instead stores
     * the constant's name(), such as NULL, so that restoreState can rebuild the constant with
     * valueOf.
     */
    public enum ExitAction {
        NULL("null"),
        NONE("none"),
        FEED("feed"),
        OTHER("other");

        private final String mName;

        ExitAction(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    private long mSwitchModeCount;
    private String mExternalAppId;
    private boolean mIsExpanded;
    private long mCaptionSize;
    /**
     * Starts as the NULL constant rather than a null reference, so getValues can call getName
     * before setExitAction is ever called.
     */
    private ExitAction mExitAction = ExitAction.NULL;

    public void switchMode() {
        mSwitchModeCount++;
        log("switch mode: %d", mSwitchModeCount);
    }

    public void setExternalAppId(String externalAppId) {
        mExternalAppId = externalAppId;
        log("set appId: %s", mExternalAppId);
    }

    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
        log("set expanded: %b", mIsExpanded);
    }

    public void setCaptionSize(long captionSize) {
        mCaptionSize = captionSize;
        log("caption size: %d", mCaptionSize);
    }

    public void setExitAction(ExitAction exitAction) {
        mExitAction = exitAction;
        log("set exit action: %s", mExitAction.getName());
    }

    @Override
    public void saveState(Bundle bundle) {
        bundle.putLong(USAGE + SWITCH_MODE_COUNT, mSwitchModeCount);
        // putString accepts null, so an unset external app id is saved and restored as null.
        bundle.putString(USAGE + EXTERNAL_APP_ID, mExternalAppId);
        bundle.putBoolean(USAGE + IS_EXPANDED, mIsExpanded);
        bundle.putLong(USAGE + CAPTION_SIZE, mCaptionSize);
        bundle.putString(USAGE + EXIT_ACTION, mExitAction.name());

        super.saveState(bundle);
    }

    @Override
    public void restoreState(Bundle bundle) {
        mSwitchModeCount = bundle.getLong(USAGE + SWITCH_MODE_COUNT);
        mExternalAppId = bundle.getString(USAGE + EXTERNAL_APP_ID);
        mIsExpanded = bundle.getBoolean(USAGE + IS_EXPANDED);
        mCaptionSize = bundle.getLong(USAGE + CAPTION_SIZE);
        // valueOf needs the exact constant name written by saveState. A bundle without this key
        // yields null, and valueOf then throws.
        mExitAction = ExitAction.valueOf(bundle.getString(USAGE + EXIT_ACTION));

        super.restoreState(bundle);
    }

    @Override
    protected Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        values.put(SWITCH_MODE_COUNT, mSwitchModeCount);
        values.put(EXTERNAL_APP_ID, mExternalAppId);
        values.put(IS_EXPANDED, mIsExpanded);
        values.put(CAPTION_SIZE, mCaptionSize);
        // The report uses the lowercase name, so FEED is sent as "feed", while the Bundle keeps
        // "FEED".
        values.put(EXIT_ACTION, mExitAction.getName());
        return values;
    }

    @Override
    protected String getEndpointSelector() {
        return "share";
    }
}
