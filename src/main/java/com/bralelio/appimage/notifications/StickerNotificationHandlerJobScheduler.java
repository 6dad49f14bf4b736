/*
 * Runs the periodic sticker check through JobScheduler, the path the service picks from API 21.
 * Each reset or check replaces the persisted job with id 1. That job waits at least
 * TIME_INTERVAL_NEW_STICKER_CHECK and for a suitable network before JobHandlerService is started.
 * handleCommand loads promotions only for the check action.
 */
package com.bralelio.appimage.notifications;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.bralelio.appimage.JobHandlerService;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.Settings;

@TargetApi(21)
public class StickerNotificationHandlerJobScheduler implements StickerNotificationService.StickerNotificationHandler {
    @Override
    public void resetStickerCheckTrigger(Context context, long triggerTime) {
        // The passed triggerTime is not used; the delay comes from the job's minimum latency.
        scheduleNotificationJob(context);
    }

    @Override
    public void clearTrigger(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(1);
    }

    @Override
    public boolean handleCommand(StickerNotificationService service, Intent intent) {
        final Settings settings = Settings.getInstance();
        String action = (intent != null) ? intent.getAction() : null;
        if (StickerNotificationService.ACTION_NOTIFY_CHECK_NEW_STICKERS.equals(action)) {
            scheduleNotificationJob(service);
            if (SyncSettingsHelper.networkAvailable(service) && settings.isExplicitlyTrue("network_access")) {
                StickerManager.loadPromotionsForNotification(service, service.createLoadListener());
            }
        }
        // Always true, so onStartCommand does not stop the service after any of the three actions,
        // including the network and boot actions this class ignores.
        return true;
    }

    @Override
    public void setReceiversEnabled(Context context, boolean enable) {
        //No receivers to enable or disable in this case.
    }

    private void scheduleNotificationJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName(context,
                        JobHandlerService.class));
        // Persisted so the job is kept across device reboots.
        builder.setPersisted(true);
        builder.setMinimumLatency(Constants.TIME_INTERVAL_NEW_STICKER_CHECK);
        // Wi-Fi-only users get unmetered networks only; otherwise any connection satisfies the
        // job.
        builder.setRequiredNetworkType(
                SyncSettingsHelper.isWifiOnly() ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);

        // Cancelling id 1 first leaves only this new job pending; clearTrigger cancels the same
        // id.
        js.cancel(1);
        js.schedule(builder.build());
    }
}
