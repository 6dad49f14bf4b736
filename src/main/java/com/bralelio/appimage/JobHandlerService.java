/*
 * Handles scheduled job id 1 by starting StickerNotificationService with the new-stickers check
 * action when the network is available. Without network it calls jobFinished asking for a
 * reschedule. Other job ids do nothing and return false.
 */
package com.bralelio.appimage;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.notifications.StickerNotificationService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobHandlerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params.getJobId() == 1) {
            if (SyncSettingsHelper.networkAvailable(this)) {
                Intent intent = new Intent("com.bralelio.appimage.action.NOTIFY_CHECK_NEW_STICKERS");
                intent.setClass(this, StickerNotificationService.class);
                startService(intent);
                jobFinished(params, false);
            } else {
                // Passing true asks the scheduler to retry the job later under its backoff policy.
                jobFinished(params, true);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
