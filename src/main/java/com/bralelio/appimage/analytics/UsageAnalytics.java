/*
 * Base for screen usage reports. It measures active time with System.nanoTime across start, pause
 * and resume, and records the session start as formatted wall-clock text. Subclasses add their own
 * fields through getValues. report pauses the timer, builds a JSONObject from the timing, an
 * optional subscription id and the subclass map, clears the started flag, and queues the object
 * through UsageAnalyticsService. A resume after a report restores the init snapshot and begins a
 * new session.
 */
package com.bralelio.appimage.analytics;

import android.content.Context;
import android.os.Bundle;

import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UsageAnalytics {

    protected static final String USAGE = "usage_analytics_";

    private static final String USAGE_TIME = "usage_time";
    private static final String START_TIME = "start_time";
    private static final String STARTED = "started";
    private static final String TIMESTAMP_EVENT = "timestamp_event";
    private static final String SUBSCRIPTION_ID = "subscription_id";

    /**
     * Holds the state captured at init; reset restores from it.
     */
    private final Bundle mInitBundle = new Bundle();

    private long mUsageTime;
    /**
     * Holds the nanoTime of the last start, resume or restore. A value of 0 means the timer is
     * paused, which stops a second pause from counting the same time twice.
     */
    private long mCurrent;
    private String mStartTime;
    protected boolean mStarted;

    protected void init() {
        log("init");
        saveState(mInitBundle);
    }

    public void start() {
        mCurrent = System.nanoTime();
        // The pattern gives local time with milliseconds and a numeric zone offset. Locale.US
        // keeps the digits ASCII whatever the device locale.
        mStartTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                .format(new Date(System.currentTimeMillis()));

        mStarted = true;
        mUsageTime = 0;
        log("start recording: %s", mStartTime);
    }

    protected void reset() {
        log("reset");
        restoreState(mInitBundle);
        // reset time
        start();
    }

    public void pause() {
        if (mCurrent > 0) {
            // Example: a resume at 2.0 s of nanoTime followed by a pause at 4.5 s adds 2.5e9 ns. A
            // later 1.2 s segment brings the total to 3.7e9 ns, which report sends as 3700 ms.
            long time = System.nanoTime() - mCurrent;
            mUsageTime += time;
            mCurrent = 0;

            log("pause. accumulated: %d", getUsageTimeDebug());
        }
    }

    public void resume() {
        // After report clears mStarted, the next resume starts a new session from the init
        // snapshot instead of adding to the time already reported.
        if (!mStarted) {
            reset();
        } else {
            mCurrent = System.nanoTime();
        }
        log("resume. accumulated: %d", getUsageTimeDebug());
    }

    public void saveState(Bundle bundle) {
        bundle.putLong(USAGE + USAGE_TIME, mUsageTime);
        bundle.putBoolean(USAGE + STARTED, mStarted);
        bundle.putString(USAGE + START_TIME, mStartTime);

        log("saved state, accumulated: %d", getUsageTimeDebug());
    }

    public void restoreState(Bundle bundle) {
        log("restore state");
        mUsageTime = bundle.getLong(USAGE + USAGE_TIME);
        mStarted = bundle.getBoolean(USAGE + STARTED);
        mStartTime = bundle.getString(USAGE + START_TIME);

        // The timer restarts on restore even if the state was saved while paused.
        mCurrent = System.nanoTime();
    }

    public void report(Context context) {
        if (!Analytics.analyticsAllowed()) {
            log("not allowed to report.");
            mStarted = false;
            return;
        }

        if (!mStarted) {
            log("NOT started!!");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // Folds the running segment into mUsageTime before it is converted to milliseconds.
            pause();

            jsonObject.put(TIMESTAMP_EVENT, mStartTime);
            jsonObject.put(USAGE_TIME, TimeUnit.NANOSECONDS.toMillis(mUsageTime));
            String subscriptionId = SubscriptionInfo.getId();
            if (StringUtils.isNotEmpty(subscriptionId)) {
                jsonObject.put(SUBSCRIPTION_ID, subscriptionId);
            }

            for (Map.Entry<String, Object> entry : getValues().entrySet()) {
                // Lists and maps are wrapped as JSONArray and JSONObject; all other values go in
                // as they are.
                if (entry.getValue() instanceof List) {
                    jsonObject.put(entry.getKey(), new JSONArray((List) entry.getValue()));
                } else if (entry.getValue() instanceof Map) {
                    jsonObject.put(entry.getKey(), new JSONObject((Map) entry.getValue()));
                } else {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }

            // Cleared only once the object is fully built. A JSONException skips this line, yet
            // the partly built object is still sent below.
            mStarted = false;
        } catch (JSONException e) {
            log("Json exception");
            //Nothing to do.
        }

        log("report: %s", jsonObject);

        UsageAnalyticsService.send(getEndpointSelector(), jsonObject, context);
    }

    public boolean isStarted() {
        return mStarted;
    }

    protected abstract String getEndpointSelector();

    protected abstract Map<String, Object> getValues();

    public static void guardedLog(Class klass, Object... args) {
    }

    protected void log(Object... args) {
        guardedLog(getClass(), args);
    }

    private long getUsageTimeDebug() {
        return 0;
    }
}
