/*
 * Receives push message broadcasts and acts only when the extras are non-empty and a sync token is
 * stored. It dispatches on the "type" extra, ignoring case. "sync" starts a silent storage sync
 * when syncing is allowed. "user_data" refreshes user info for the signed-in user. Four
 * feed-related types forward the whole bundle to the feed notification service, and any other type
 * is ignored.
 */
package com.bralelio.appimage.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserInfo;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty() && SyncSettingsHelper.hasToken()) {
            String type = extras.getString("type");
            // A "sync" message while syncing isn't allowed matches no later branch and is dropped.
            if ("sync".equalsIgnoreCase(type) && SyncSettingsHelper.canSync(context)) {
                Intent service = new Intent("com.bralelio.appimage.action.SYNC");
                service.setClass(context, StorageService.class);
                service.putExtra("silent_sync", true);
                startService(context, service);
            } else if ("user_data".equalsIgnoreCase(type)) {
                String token = SyncSettingsHelper.getUserId();
                String userId = extras.getString("user_id");
                // The local variable holds the stored user id; messages carrying another user's id
                // are ignored.
                if(StringUtils.isNotEmpty(userId) && userId.equals(token)){
                    UserInfo.getInstance().updateFromServer();
                }
            } else if ("published_sketch".equalsIgnoreCase(type) ||
                       "mention".equalsIgnoreCase(type) ||
                       "collaboration-update".equalsIgnoreCase(type) ||
                       "collab_update".equalsIgnoreCase(type)) {
                Intent service = new Intent();
                // Copies every extra, so the service receives the type along with its payload.
                service.putExtras(extras);
                service.setClass(context, FeedNotificationService.class);
                startService(context, service);
            }
        }
    }

    /**
     * A SecurityException from starting the service is logged and swallowed so the receiver keeps
     * running.
     */
    private void startService(final Context context, final Intent service){
        try {
            context.startService(service);
        } catch (SecurityException e) {
            Log.e("Sketch", "Failed to start service.", e);
        }
    }

}
