package com.bralelio.appimage.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.Auth;

import java.util.HashMap;

/**
 * Crash Utilities.
 */
public class CrashUtils {
    private static final String KEY_MAX_MEMORY = "max_memory";
    private static final String KEY_SCREEN_WIDTH = "screen_width";
    private static final String KEY_SCREEN_HEIGHT = "screen_height";

    public static final String KEY_EDITOR_INSTANCES = "editor_instances";
    public static final String KEY_FEED_PREVIEW_INSTANCES = "feed_preview_instances";
    public static final String KEY_LOGGED_IN = "logged_in";
    public static final String KEY_SKETCH_WIDTH = "sketch_width";
    public static final String KEY_SKETCH_HEIGHT = "sketch_height";
    public static final String KEY_LAYERS = "layers";
    public static final String KEY_COLLAB = "collab";
    public static final String KEY_EDITOR_MODE = "editor_mode";
    public static final String KEY_EDITOR_START_TIME = "editor_start_time";

    // A map of key value pairs which have been set for the crash report.
    private static final HashMap<String, Object> mValues;

    static {
        mValues = new HashMap<>();
    }

    /**
     * Initializes the crash log keys with device and default values.
     */
    public static void initializeCrashLogKeys(Context context) {
        // Nothing is recorded when analytics is not allowed, so the keys stay unset.
        if (Analytics.analyticsAllowed()) {
            // The Sketch keys are reset first, so a new session starts from the defaults.
            resetSketchKeys();
            // Converts bytes to whole megabytes, truncating. For example, 268435456 bytes gives
            // 256.
            setIntKeyInternal(KEY_MAX_MEMORY, (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)));

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            setIntKeyInternal(KEY_SCREEN_WIDTH, dm.widthPixels);
            setIntKeyInternal(KEY_SCREEN_HEIGHT, dm.heightPixels);

            // Feed preview instances start at 0. Editor instances are not set here.
            setIntKeyInternal(KEY_FEED_PREVIEW_INSTANCES, 0);
            setBoolKeyInternal(KEY_LOGGED_IN, Auth.isLoggedIn(context));
        }
    }

    /**
     * Resets keys relating to Sketch.
     */
    public static void resetSketchKeys() {
        if (Analytics.analyticsAllowed()) {
            setIntKeyInternal(KEY_SKETCH_WIDTH, 0);
            setIntKeyInternal(KEY_SKETCH_HEIGHT, 0);
            setIntKeyInternal(KEY_LAYERS, 0);
            setBoolKeyInternal(KEY_COLLAB, false);
            // String keys use "-" as their default value.
            setStringKeyInternal(KEY_EDITOR_MODE, "-");
            setStringKeyInternal(KEY_EDITOR_START_TIME, "-");
        }
    }

    /**
     * Sets a key in the report.
     * @param key The key.
     * @param value The value.
     */
    public static void setReportKey(String key, int value) {
        if (Analytics.analyticsAllowed()) {
            setIntKeyInternal(key, value);
        }
    }

    /**
     * Sets a key in the report.
     * @param key The key.
     * @param value The value.
     */
    public static void setReportKey(String key, String value) {
        if (Analytics.analyticsAllowed()) {
            setStringKeyInternal(key, value);
        }
    }

    /**
     * Sets a key in the report.
     * @param key The key.
     * @param value The value.
     */
    public static void setReportKey(String key, boolean value) {
        if (Analytics.analyticsAllowed()) {
            setBoolKeyInternal(key, value);
        }
    }

    private static void setIntKeyInternal(String key, Integer value) {
        if (valueUpdated(key, value)) {
        }
    }

    private static void setStringKeyInternal(String key, String value) {
        if (valueUpdated(key, value)) {
        }
    }

    private static void setBoolKeyInternal(String key, Boolean value) {
        if (valueUpdated(key, value)) {
        }
    }

    /**
     * Returns true if the key had no value or the new value differs. A null value is stored only
     * while the key is unset. Once a value exists, a null value throws NullPointerException from
     * equals.
     */
    private static boolean valueUpdated(String key, Object value) {
        // HashMap is not thread-safe, so every access to mValues goes through this lock.
        synchronized (mValues) {
            Object oldValue = mValues.get(key);
            if (oldValue == null || !value.equals(oldValue)) {
                mValues.put(key, value);
                return true;
            } else {
                return false;
            }
        }
    }
}
