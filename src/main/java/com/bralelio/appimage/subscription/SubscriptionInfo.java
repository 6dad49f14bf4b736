/*
 * Keeps the user's subscription record and per-feature flags in app Settings and syncs them with a
 * content server. Feature flags are booleans keyed by feature name, so featureOn returns what
 * parseSubscription or resetSubscription last wrote. querySubscriptions, registerSubscription and
 * refreshSubscription each wrap one network request in a SketchFuture, queue it on AsyncTask's
 * thread pool and return it at once. A successful refresh stores the first subscription the server
 * returns along with its feature states, or clears the record when the server returns none and the
 * stored expiry has passed; needsUpdate tells callers when a day has passed since the last update
 * or the subscription has expired.
 */
package com.bralelio.appimage.subscription;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.ContentApiRequest;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo {

    /**
     * Feature names serve as Settings keys for their flags and are matched against the "feature"
     * names in the server's feature-set.
     */
    public static final String FEATURE_CUSTOM_CANVAS = "custom-canvas";
    public static final String FEATURE_NO_ADS = "no-ads";
    public static final String FEATURE_PAID_CONTENT = "paid-content";
    public static final String FEATURE_TRANSPARENT_BKGD = "transparent-background";

    /**
     * parseSubscriptionPlans accepts only a plan whose doc-version equals this value.
     */
    private static final String SUBSCRIPTION_PLAN_VERSION = "1.0";
    /**
     * One day, 86,400,000 ms, between refreshes in needsUpdate.
     */
    private static final long SUBSCRIPTION_UPDATE_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /**
     * parseSubscription writes STATE_REGISTERED; SubscriptionRefreshDialog compares the stored
     * state with STATE_PURCHASED to decide how to check.
     */
    public static final String STATE_PURCHASED = "purchased";
    public static final String STATE_REGISTERED = "registered";

    /**
     * getFeatureList keeps this order when it filters on showInFeatureList, and the feature grid
     * shows them in that order.
     */
    private static final Feature[] mFeatures = {
            new Feature(FEATURE_CUSTOM_CANVAS, R.drawable.ic_canvas_presets_color,
                    R.drawable.ic_canvas_presets,
                    R.string.subscription_feature_canvas_presets_title,
                    R.string.subscription_feature_canvas_presets_text, true),
            new Feature(FEATURE_TRANSPARENT_BKGD, R.drawable.ic_transparent_bg_color,
                    R.drawable.ic_transparent_bg,
                    R.string.subscription_feature_transparent_bkgr_title,
                    R.string.subscription_feature_transparent_bkgr_text, true),
            new Feature(FEATURE_NO_ADS, R.drawable.ic_no_ads_color, R.drawable.ic_no_ads,
                    R.string.subscription_feature_no_ads_title,
                    R.string.subscription_feature_no_ads_text, true),
            new Feature(FEATURE_PAID_CONTENT, R.drawable.ic_stickers_color,
                    R.drawable.ic_stickers_small, R.string.subscription_feature_stickers_title,
                    R.string.subscription_feature_stickers_text, true)
    };

    /**
     * Settings keys of the stored record; resetSubscription clears all of them except USER_ID and
     * STATE.
     */
    private static class SubscriptionKeys {
        private static final String ID = "sub.id";
        private static final String DESCR = "sub.description";
        private static final String TITLE = "sub.title";
        private static final String PAYMENT_STATE = "sub.paymentstate";
        private static final String START = "sub.start";
        private static final String STOP = "sub.stop";
        private static final String CANCEL = "sub.cancel";
        private static final String CANCEL_REASON = "sub.cancel.reason";
        private static final String AUTO = "sub.auto";
        private static final String LAST_UPDATED = "sub.lastupdated";
        private static final String USER_ID = "sub.user.id";
        private static final String STATE = "sub.state";
    }

    public static boolean featureOn(String feature) {
        // A feature that was never set reads as off.
        return Settings.getInstance().getBool(feature, false);
    }

    /**
     * Builds a new array on each call holding only features with showInFeatureList set, in
     * mFeatures order.
     */
    public static Feature[] getFeatureList() {
        final List<Feature> featureList = new ArrayList<>();
        for(Feature feature : mFeatures) {
            if(feature.showInFeatureList) {
                featureList.add(feature);
            }
        }
        Feature[] list = new Feature[featureList.size()];
        featureList.toArray(list);
        return list;
    }

    /**
     * Matches names case-insensitively and returns null when none matches, while parseSubscription
     * matches exactly.
     */
    public static Feature getFeature(String name) {
        for(Feature feature : mFeatures) {
            if(feature.name.equalsIgnoreCase(name)) {
                return feature;
            }
        }
        return null;
    }

    public static String getId() {
        return Settings.getInstance().getString(SubscriptionKeys.ID);
    }

    public static String getUserId() {
        return Settings.getInstance().getString(SubscriptionKeys.USER_ID);
    }

    public static void setUserId(String userId) {
        Settings.getInstance().setString(SubscriptionKeys.USER_ID, userId);
    }

    public static String getState() {
        return Settings.getInstance().getString(SubscriptionKeys.STATE);
    }

    public static void setState(String state) {
        Settings.getInstance().setString(SubscriptionKeys.STATE, state);
    }

    /**
     * Falls back to the subscription id when no title is stored.
     */
    public static String getTitle() {
        String title = Settings.getInstance().getString(SubscriptionKeys.TITLE);
        if (!StringUtils.isNotEmpty(title)) {
            title = Settings.getInstance().getString(SubscriptionKeys.ID);
        }
        return title;
    }

    public static String getDescription() {
        return Settings.getInstance().getString(SubscriptionKeys.DESCR);
    }

    /**
     * Returns null unless the subscription auto-renews and has a positive stop time, which is
     * formatted as a numeric date with the year.
     */
    public static String getNextBillDate() {
        if (Settings.getInstance().getBool(SubscriptionKeys.AUTO, false)) {
            long stop = Settings.getInstance().getLong(SubscriptionKeys.STOP, 0);
            if (stop > 0) {
                return DateUtils.formatDateTime(SketchApplication.context, stop,
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR);
            }
        }
        return null;
    }

    /**
     * Maps the stored cancel reason 0 to 3 to a message; for example a stored 2 gives
     * subscription_replaced, while -1 (unset, or absent from the server data) and any other value
     * give null.
     */
    public static String getCancelReason(Context context) {
        int ix = Settings.getInstance().getInteger(SubscriptionKeys.CANCEL_REASON, -1);
        int resId;
        switch (ix) {
            case 0:
                resId = R.string.subscription_cancelled_user;
                break;
            case 1:
                resId = R.string.subscription_cancelled_system;
                break;
            case 2:
                resId = R.string.subscription_replaced;
                break;
            case 3:
                resId = R.string.subscription_cancelled_provider;
                break;
            default:
                resId = -1;
                break;
        }

        String out = null;
        if (resId != -1) {
            out = context.getResources().getString(resId);
        }
        return out;
    }

    public static boolean hasSubscription() {
        String id = Settings.getInstance().getString(SubscriptionKeys.ID);
        return StringUtils.isNotEmpty(id);
    }

    /**
     * True only for the exact key under which the subscription id is stored.
     */
    public static boolean isSubscriptionIdKey(final String key) {
        return StringUtils.isNotEmpty(key) && SubscriptionKeys.ID.equals(key);
    }

    /**
     * The future yields a list with at most one plan id, or null when the request fails, the
     * response is not a success or parsing throws.
     */
    public static SketchFuture<List<String>> querySubscriptions() {
        final SketchFuture<List<String>> future = new SketchFuture<>(() -> {
            final ContentApiRequest request = new ContentApiRequest(HttpApiRequest.Method.GET,
                    "subscription_plans");
            final HttpApiRequest.Response response;
            try {
                response = request.execute();
                if(response != null && response.isSuccess() && response.json != null) {
                    return parseSubscriptionPlans(response.json.getJSONArray("data"));
                }
            } catch (IOException | InvalidTokenError | JSONException e) {
                Log.e("Sketch", "Failed to query subscription plans");
            }
            return null;
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    /**
     * Registers a subscription with the server
     * @param planId the subscription plan id
     * @param data the Play Store subscription data
     * @param signature the Play Store subscription signature
     * @return a future indicating success or not
     */
    public static synchronized SketchFuture<Boolean> registerSubscription(final String planId,
            final String data, final String signature) {
        // Without a token the future yields false and nothing is sent; the receipt is
        // base64-encoded, and the analytics event is sent before the request, so it is recorded
        // even when the request fails.
        final SketchFuture<Boolean> future = new SketchFuture<>(() -> {
            final String token = SyncSettingsHelper.getToken();
            if(token != null) {
                final ContentApiRequest request =
                        new ContentApiRequest(HttpApiRequest.Method.POST,
                                "subscriptions/" + planId,
                                SyncSettingsHelper.getToken());
                request.addParam("receipt", StringUtils.base64Encode(data));
                request.addParam("signature", signature);

                Analytics.sendEvent("subscription_info", "new subscription: " + planId);

                try {
                    final HttpApiRequest.Response response = request.execute();
                    if(response != null) {
                        return response.isSuccess();
                    }
                } catch (IOException | InvalidTokenError e) {
                    Log.e("Sketch", "Failed to set subscription");
                }
            }
            return false;
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    /**
     * True when more than a day has passed since the last update or the stored expiry has passed;
     * for example an update 25 hours ago gives true, and an unset LAST_UPDATED reads as 0 and also
     * gives true.
     */
    public static boolean needsUpdate() {
        boolean refresh = System.currentTimeMillis()
                > Settings.getInstance().getLong(SubscriptionKeys.LAST_UPDATED, 0)
                + SUBSCRIPTION_UPDATE_INTERVAL || isExpired();
        return refresh;
    }

    /**
     * An unset stop time reads as 0, so having no stored subscription counts as expired.
     */
    private static boolean isExpired() {
        return (System.currentTimeMillis() > Settings.getInstance().getLong(
                SubscriptionKeys.STOP, 0));
    }

    public static synchronized SketchFuture<Boolean> refreshSubscription() {
        // The future yields true for any successful response carrying JSON, even one with no
        // subscriptions, and false otherwise.
        final SketchFuture<Boolean> future = new SketchFuture<>(() -> {
            final ContentApiRequest request = new ContentApiRequest(
                    HttpApiRequest.Method.GET, "subscriptions",
                    SyncSettingsHelper.getToken());
            try {
                final HttpApiRequest.Response response = request.execute();

                if(response != null && response.isSuccess() && response.json != null) {
                    // Only the first subscription in the list is stored.
                    final JSONArray data = response.json.getJSONArray("data");
                    if (data != null && data.length() > 0) {
                        parseSubscription(data.getJSONObject(0));
                    } else {
                        // clear any previous data
                        if (isExpired()) {
                            resetSubscription();
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (InvalidTokenError e) {
                // invalid token -- need to log in again
                SyncSettingsHelper.clearToken();
                Log.e("Sketch", "Invalid token");
            } catch (IOException | JSONException e) {
                Log.e("Sketch", "Failed to refresh feature list", e);
            }
            return false;
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    /**
     * Clears the stored record and turns every feature off; user id and state are kept, and a
     * change to "none" is logged when an id was stored.
     */
    public static void resetSubscription() {
        Settings settings = Settings.getInstance();

        String prevSubId = settings.getString(SubscriptionKeys.ID, null);

        settings.setString(SubscriptionKeys.ID, null);
        settings.setString(SubscriptionKeys.TITLE, null);
        settings.setString(SubscriptionKeys.DESCR, null);
        settings.setInteger(SubscriptionKeys.PAYMENT_STATE, null);
        settings.setLong(SubscriptionKeys.START, null);
        settings.setLong(SubscriptionKeys.STOP, null);
        settings.setLong(SubscriptionKeys.CANCEL, null);
        settings.setInteger(SubscriptionKeys.CANCEL_REASON, null);
        settings.setBool(SubscriptionKeys.AUTO, null);
        settings.setLong(SubscriptionKeys.LAST_UPDATED, null);

        // disable all features
        for (Feature feature : mFeatures) {
            settings.setBool(feature.name, false);
        }

        sendAnalytics(prevSubId, null);
    }

    public static void enableFeatures(boolean enable) {}

    /**
     * Fields are written in order, so a required field that is missing throws part-way, leaving
     * earlier fields written and later ones, the feature flags among them, as they were.
     */
    private static void parseSubscription(final JSONObject data) {

        try {
            Settings settings = Settings.getInstance();
            String prevSubId = settings.getString(SubscriptionKeys.ID, null);

            // get the base subscription fields
            settings.setString(SubscriptionKeys.ID, data.getString("subscription-id"));
            settings.setString(SubscriptionKeys.TITLE, data.optString("title"));
            settings.setString(SubscriptionKeys.DESCR, data.optString("description"));
            settings.setInteger(SubscriptionKeys.PAYMENT_STATE,
                    data.getInt("payment-state"));
            settings.setLong(SubscriptionKeys.START, data.getLong("start-time"));
            settings.setLong(SubscriptionKeys.STOP, data.getLong("expiry-time"));
            settings.setLong(SubscriptionKeys.CANCEL, data.optLong("canceled-time"));
            settings.setInteger(SubscriptionKeys.CANCEL_REASON,
                    data.optInt("cancel-reason", -1));
            settings.setBool(SubscriptionKeys.AUTO, data.getBoolean("auto-renewing"));
            settings.setLong(SubscriptionKeys.LAST_UPDATED, System.currentTimeMillis());
            settings.setString(SubscriptionKeys.STATE, STATE_REGISTERED);

            // The id change is logged before the feature flags are read.
            sendAnalytics(prevSubId, settings.getString(SubscriptionKeys.ID, null));

            // Features not listed keep their previous flag, names not in mFeatures are ignored,
            // and any state other than "enabled" turns a feature off.
            final JSONArray featureSet = data.getJSONArray("feature-set");
            for(int i = 0; i < featureSet.length(); i++) {
                final JSONObject jsonObject = featureSet.getJSONObject(i);
                final String featureName = jsonObject.getString("feature");
                final String featureState = jsonObject.getString("state");
                for(Feature feature : mFeatures) {
                    if(feature.name.equals(featureName)) {
                        settings.setBool(feature.name,
                                "enabled".equals(featureState));
                        break;
                    }
                }
            }
        } catch(JSONException e) {
            Log.e("Sketch", "Failed to parse subscription item");
        }
    }

    /**
     * Stops at the first matching plan, so the result holds zero or one id; a malformed entry is
     * logged and skipped.
     */
    private static List<String> parseSubscriptionPlans(final JSONArray plans) {
        final List<String> result = new ArrayList<>();
        if (plans != null) {
            for (int i = 0; i < plans.length(); i++) {
                try {
                    final JSONObject plan = plans.getJSONObject(i);
                    if (SUBSCRIPTION_PLAN_VERSION.equals(plan.getString("doc-version"))) {
                        result.add(plan.getString("subscription-id"));
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("Sketch", "Failed to parse subscription plans", e);
                }
            }
        }
        return result;
    }

    private static void sendAnalytics(String prevSubId, String newSubId) {
        // For example a stored id "abc" replaced by none sends "abc -> none"; nothing is sent when
        // both ids are null.
        if (prevSubId != null || newSubId != null) {
            // not both null
            Analytics.sendEvent("subscription_info",
                    (prevSubId != null ? prevSubId : "none") + " -> "
                            + (newSubId != null ? newSubId : "none"));
        }
    }

    private static void printSubscription() {}
}
