/*
 * Schedules and handles the periodic sticker check with AlarmManager alarms and manifest
 * receivers, the path the service picks below API 21. An alarm broadcasts
 * ACTION_NOTIFY_CHECK_NEW_STICKERS, StickerNotificationReceiver turns it into a service start, and
 * handleCommand schedules the next alarm before loading promotions. When access is allowed but
 * there is no network, a waiting flag in Settings and NetworkStatusReceiver carry the check over
 * to the next connectivity change. The saved trigger time lets the schedule be restored after
 * boot.
 */
package com.bralelio.appimage.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.Settings;

public class StickerNotificationHandlerBroadcast implements StickerNotificationService.StickerNotificationHandler {
    @Override
    public void resetStickerCheckTrigger(Context context, long triggerTime) {
        // The request code and action must match the ones in clearTrigger, because AlarmManager
        // cancels only by an equal PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                StickerNotificationService.TRIGGER_REQUEST_CODE,
                new Intent(
                        StickerNotificationService.ACTION_NOTIFY_CHECK_NEW_STICKERS),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.set(AlarmManager.RTC, triggerTime, pi);
            // Stored only when the alarm is set; the boot branch of handleCommand reads it back to
            // restore the schedule.
            Settings.getInstance().setLong(StickerNotificationService.CONTENT_TRIGGER_TIME, triggerTime);
        }
    }

    @Override
    public void clearTrigger(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context,
                StickerNotificationService.TRIGGER_REQUEST_CODE, new Intent(
                        StickerNotificationService.ACTION_NOTIFY_CHECK_NEW_STICKERS),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    @Override
    public boolean handleCommand(StickerNotificationService service, Intent intent) {
        final Settings settings = Settings.getInstance();
        String action = (intent != null) ? intent.getAction() : null;
        if (StickerNotificationService.ACTION_NOTIFY_CHECK_NEW_STICKERS.equals(action)) {
            // The next check is scheduled before the load, so the chain of checks continues
            // whether or not this one can reach the network.
            StickerNotificationService.resetStickerCheckTrigger(service);
            if (SyncSettingsHelper.networkAvailable(service) && settings.isExplicitlyTrue("network_access")) {
                StickerManager.loadPromotionsForNotification(service, service.createLoadListener());
            } else if (settings.isExplicitlyTrue("network_access")) {
                // Access is allowed but there is no connection, so the wait is flagged and
                // NetworkStatusReceiver restarts the service on the next connectivity change.
                settings.setBool(StickerNotificationService.CONTENT_WAITING_FOR_NETWORK, true);
                StickerNotificationService.NetworkStatusReceiver.setEnabled(service, true);
            }
        } else if (StickerNotificationService.ACTION_NOTIFY_NETWORK_STATUS_CHANGE.equals(
                action)) {
            // Acts only on a change that ends a pending wait; any other connectivity change
            // returns false so onStartCommand stops the service.
            if (settings.isExplicitlyTrue(StickerNotificationService.CONTENT_WAITING_FOR_NETWORK)
                    && SyncSettingsHelper.networkAvailable(service)) {
                settings.setBool(StickerNotificationService.CONTENT_WAITING_FOR_NETWORK, false);
                StickerNotificationService.NetworkStatusReceiver.setEnabled(service, false);
                if (settings.isExplicitlyTrue("network_access")) {
                    StickerManager.loadPromotionsForNotification(service, service.createLoadListener());
                }
            } else {
                return false;
            }
        } else if (StickerNotificationService.ACTION_NOTIFY_RESTART_AFTER_BOOT
                .equals(action)) {
            // After boot, the network receiver is turned on again while a check is still waiting
            // for a connection.
            if (settings.isExplicitlyTrue(StickerNotificationService.CONTENT_WAITING_FOR_NETWORK)) {
                StickerNotificationService.NetworkStatusReceiver.setEnabled(service,
                        settings.isExplicitlyTrue(StickerNotificationService.CONTENT_WAITING_FOR_NETWORK));
            }
            long currentTime = System.currentTimeMillis();
            long triggerTime = settings.getLong(StickerNotificationService.CONTENT_TRIGGER_TIME, 0);
            // Zero means no trigger time was ever saved, so there is nothing to restore.
            if (triggerTime <= 0) {
                return false;
            }
            // A missed trigger fires one second from now: a saved 10000 with now at 15000 sets the
            // alarm at 16000 and returns true, while a saved 20000 keeps 20000 and returns false.
            resetStickerCheckTrigger(service, triggerTime < currentTime ? currentTime + 1000 : triggerTime);
            if (triggerTime > currentTime) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setReceiversEnabled(Context context, boolean enable) {
        StickerNotificationService.StickerNotificationReceiver.setEnabled(
                context, enable);

        // Enabling leaves NetworkStatusReceiver alone, since it is turned on only while a check
        // waits for a connection.
        if (!enable) {
            //No more checks pending, disable receivers.
            StickerNotificationService.NetworkStatusReceiver.setEnabled(context, false);
        }
    }
}
