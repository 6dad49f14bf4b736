/*
 * Runs the new-sticker check from start to end. startStickerCheck starts
 * StickerNotificationService with the check action, and the test runs that command itself. It then
 * confirms that job 1 is pending on JobHandlerService and polls until a notification appears. The
 * backend is started and network access is turned on before any of this. The notification's
 * content intent must open DashboardActivity with the store action, and the has_new_content flag
 * must be set.
 */
package com.bralelio.appimage.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bralelio.appimage.JobHandlerService;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The new-sticker check: the start-up check schedules job 1 on JobHandlerService, which hands the
 * check to StickerNotificationService; the promotions of the content service stand-in then post a
 * notification that opens the store.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerNotificationTest {

    @Test
    public void promotionCheckPostsANotificationThatOpensTheStore() throws Exception {
        StandInBackend.start();
        Settings.getInstance().setBool("network_access", true);
        Settings.getInstance().setString("last_seen_content_id", "");
        Context app = RuntimeEnvironment.getApplication();

        StickerNotificationService.startStickerCheck(app);
        // Robolectric records started services without running them, so the recorded intent is
        // used to build and start the service by hand.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StickerNotificationService.ACTION_NOTIFY_CHECK_NEW_STICKERS, check.getAction());
        Robolectric.buildService(StickerNotificationService.class, check).create().startCommand(0, 1);

        // get(0) takes the first pending job, and the check needs at least one to be scheduled.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(1, job.getId());
        assertEquals(JobHandlerService.class.getName(), job.getService().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At most 1000 rounds of idling plus a 10 ms sleep, about 10 seconds, give the background
        // request time to post.
        for (int i = 0; i < 1000 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        // The content intent is a PendingIntent, and its shadow hands back the Intent it wraps.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.bralelio.appimage.action.SHOW_CONTENT_STORE", open.getAction());
        assertTrue(Settings.getInstance().getBool("has_new_content", false));
    }
}
