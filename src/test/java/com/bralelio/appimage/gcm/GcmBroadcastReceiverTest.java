/*
 * Exercises the push receiver through real broadcasts. push builds a C2DM RECEIVE intent in the
 * app's package category, lets the main looper deliver it and returns the service intent the
 * receiver started. Feed messages go to FeedNotificationService, which the test then runs itself,
 * and a sync message goes to StorageService. setUp starts the backend and signs Alice in, so the
 * messages about Bob's actions are addressed to her.
 */
package com.bralelio.appimage.gcm;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.activitylog.ActivityLogDialogFragment;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.storage.StorageService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: a push message posts a notification and an activity log row; "sync" starts a sync. */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private String[] mAlice;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        mAlice = SocialFixture.user("Alice");
        SocialFixture.signInApp(mAlice);
    }

    /** Sends the push broadcast and returns the service intent the receiver started. */
    private Intent push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName());
        // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. For example ("type", "sync") gives one extra, type=sync.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        mApp.sendBroadcast(message);
        // The broadcast is queued on the main looper; idling it runs the receiver before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the next service started on the application, or null if the receiver started none.
        return shadowOf(mApp).getNextStartedService();
    }

    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    @Test
    public void followLikeCommentMentionAndCollabMessagesPostNotificationsAndActivityLogRows() throws Exception {
        String[] bob = SocialFixture.user("Bob");
        // allow_edits on Alice's sketch lets Bob publish a version of it with parent_id; the
        // collaboration_id of her sketch feeds the last message.
        JSONObject mine = SocialFixture.publish(mAlice, "mine", "allow_edits", "true");
        JSONObject mention = SocialFixture.publish(bob, "hi @alice");
        JSONObject version = SocialFixture.publish(bob, "my version", "parent_id", mine.getString("publish_id"));
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);

        // Each row is a flat key, value list for push; Bob is the actor in all five, and one
        // notification and one log row are expected per row.
        String[][] messages = {
                {"type", "published_sketch", "sub_type", "new_follower", "user_id", bob[1]},
                {"type", "published_sketch", "sub_type", "liked", "publish_id", mine.getString("publish_id"), "user_id", bob[1]},
                {"type", "published_sketch", "sub_type", "new_comment", "publish_id", mine.getString("publish_id"), "user_id", bob[1]},
                {"type", "mention", "sub_type", "publish", "publish_id", mention.getString("publish_id"),
                        "owner_id", bob[1], "user_id", bob[1]},
                {"type", "collab_update", "sub_type", "new_publish", "publish_id", version.getString("publish_id"),
                        "collab_id", mine.getString("collaboration_id"), "user_id", bob[1]}};
        for (int i = 0; i < messages.length; i++) {
            Intent service = push(messages[i]);
            assertEquals(FeedNotificationService.class.getName(), service.getComponent().getClassName());
            // startId i + 1 gives each command its own id, starting at 1.
            Robolectric.buildService(FeedNotificationService.class, service).create().startCommand(0, i + 1);
        }
        // Polled rather than asserted at once, as notifications may be posted after startCommand
        // returns; the count must reach 5, one per message.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == messages.length);

        // A bare AppCompatActivity hosts the log dialog; the wait reads its list only once the
        // dialog exists.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ActivityLogDialogFragment.newInstance().show(host.getFragmentManager(), ActivityLogDialogFragment.TAG);
        waitFor(() -> {
            ActivityLogDialogFragment log = (ActivityLogDialogFragment)
                    host.getFragmentManager().findFragmentByTag(ActivityLogDialogFragment.TAG);
            ListView rows = log.getDialog() == null ? null : log.getDialog().findViewById(R.id.activitylog_list);
            return rows != null && rows.getCount() == messages.length;
        });
    }

    @Test
    public void aSyncMessageStartsASilentSync() {
        // Sync is enabled first; the check is only that the started intent targets StorageService
        // with silent_sync set to true.
        SyncSettingsHelper.setEnabled(true);
        Intent sync = push("type", "sync");
        assertEquals(StorageService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("silent_sync", false));
    }
}
