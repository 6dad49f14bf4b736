/*
 * Queues usage-report JSON in a persistent queue named usage and uploads it from an IntentService.
 * send tags each object with its event type, stores it as a string, and starts the service when
 * the queue advises a flush. onHandleIntent runs flush, which checks network and token state. It
 * then passes each queued string to a callback that rebuilds the request path and POSTs the body
 * to the storage API.
 */
package com.bralelio.appimage.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageAnalyticsService extends IntentService {

    /**
     * An internal tag that exists only inside the queue. flush reads it into the request path and
     * removes it before posting.
     */
    private static final String EVENT_TYPE_KEY = "internal_event_type";
    private static final String USAGE_QUEUE_ID = "usage";

    public UsageAnalyticsService() {
        super(UsageAnalyticsService.class.getName());
    }

    public static void submitFlush(Context context) {
        Intent intent = new Intent(context, UsageAnalyticsService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log("FLUSH: Start");
        flush();
        log("FLUSH Done!");
    }

    public static void send(String eventType, JSONObject jsonObject, Context context) {
        PersistentQueue.Queue queue = PersistentQueue.getQueueInstance(USAGE_QUEUE_ID, context);
        try {
            jsonObject.put(EVENT_TYPE_KEY, eventType);
            queue.put(jsonObject.toString());
            // The service starts only when the queue advises a flush; otherwise items wait for a
            // later send or submitFlush.
            if (queue.flushAdvised()) {
                submitFlush(context);
            }
        } catch (JSONException e) {
            log(e.getMessage());
        }
    }

    private void flush() {
        final PersistentQueue.Queue queue = PersistentQueue.getQueueInstance(USAGE_QUEUE_ID, this);
        final Context context = this;
        if (isFlushAllowed(context)) {
            queue.flush(new PersistentQueue.PersistQueueCallback() {
                @Override
                public boolean onHandleItem(String object) {
                    boolean handled = false;
                    try {
                        JSONObject json = new JSONObject(object);
                        // An endpoint selector of profile gives the path usage/profile.
                        String eventType = "usage/" + json.getString(EVENT_TYPE_KEY);
                        json.remove(EVENT_TYPE_KEY);

                        String token = SyncSettingsHelper.getToken();
                        StorageApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST, eventType, token);
                        request.setBody(json.toString());
                        // Without a user token, the request adds the simple token instead.
                        if (StringUtils.isEmpty(token)) {
                            request.addSimpleToken();
                        }
                        request.addHeader("Content-Type", "application/json");
                        HttpApiRequest.Response response = request.execute();
                        // Set as soon as execute returns, whatever the status code. Only the
                        // caught exceptions make the callback report the item as unhandled.
                        handled = true;

                        log("Request result: %d", response.status);

                    } catch (IOException e) {
                        log("Request failed: %s", e.getMessage());
                        Analytics.sendEvent("bui_send_failed", "failed");
                    } catch (InvalidTokenError e) {
                        // The stored token is cleared and the item is reported as unhandled.
                        SyncSettingsHelper.clearToken();
                        log("Clear invalid token.");
                    } catch (JSONException e) {
                        log(e.getMessage());
                    }

                    return handled;
                }
            });
        }
    }

    private boolean isFlushAllowed(Context context) {
        if (!Network.isAvailable(context)) {
            log("Ignore flush, no network.");
            return false;
        }

        // Logged-out users may flush and fall back to the simple token. Logged-in users need a
        // valid token first.
        if (Auth.isLoggedIn(context) && !SyncSettingsHelper.hasValidToken()) {
            log("Ignore flush, no valid token.");
            return false;
        }

        return true;
    }

    private static void log(Object... args) {
        UsageAnalytics.guardedLog(UsageAnalyticsService.class, args);
    }
}
