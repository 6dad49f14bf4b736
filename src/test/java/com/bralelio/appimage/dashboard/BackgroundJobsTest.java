/*
 * Drives DashboardActivity under Robolectric against the backend returned by
 * DashboardFixture.start, and checks the work the dashboard starts alongside its screen. Each test
 * starts from the fixture's settings plus the resets in setUp. It builds the dashboard through
 * launch so queued main-thread work has run, then reads the outcome from the backend's records,
 * Settings, recorded activity or service starts, or LocalStorage. Service starts are only
 * recorded, so the sync and usage tests build and run the services themselves.
 * SocialFixture.signOutApp runs after every test.
 */
package com.bralelio.appimage.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.MainLooper;
import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.UsageAnalyticsService;
import com.bralelio.appimage.campaign.CampaignReceiver;
import com.bralelio.appimage.clientactions.ClientActionDialog;
import com.bralelio.appimage.feed.FeedPreviewActivity;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.networkaccess.NetworkAccessRequestFragment;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.RemoteStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.utils.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.StandIn;

/** Network consent, client actions, campaigns, sync at start and usage analytics. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application mApp;
    /**
     * The backend from DashboardFixture.start; tests register client actions on it, hold one of
     * its paths and read its usage list.
     */
    private StandIn mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = DashboardFixture.start();
        mApp = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance();
        // Clears the token and any stored network_access answer, and zeroes last_update_check, on
        // top of the fixture's settings.
        settings.setString("token", null);
        settings.setLong("last_update_check", 0L);
        settings.setBool("network_access", null);
    }

    @After
    public void tearDown() {
        SocialFixture.signOutApp();
    }

    /**
     * setup() runs create, start and resume; MainLooper.idle then lets work those steps posted run
     * before the caller inspects the dashboard.
     */
    private static ActivityController<DashboardActivity> launch() throws InterruptedException {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        MainLooper.idle();
        return controller;
    }

    @Test
    public void clientActionsWaitForNetworkConsentThenShowTheirPrompt() throws Exception {
        // Registers a message_prompt client action with id hello and a single CLOSE button
        // labelled Later; that id is the suffix of the fragment tag looked up below.
        mBackend.addClientAction("hello", "{\"type\":\"message_prompt\",\"id\":\"hello\",\"title\":\"Hello\","
                + "\"message\":\"New brushes\",\"created_date\":1,\"urgency\":2,"
                + "\"actions\":[{\"label\":\"Later\",\"type\":\"CLOSE\"}]}");
        DashboardActivity dashboard = launch().get();
        // With no stored network_access answer, the first launch shows no prompt.
        assertNull(dashboard.getFragmentManager().findFragmentByTag(ClientActionDialog.TAG_PREFIX + "hello"));

        // The idle before the click lets the consent dialog appear, and the idle after it lets the
        // positive click store network_access as true.
        NetworkAccessRequestFragment.newInstance(true).show(dashboard.getFragmentManager(), "consent");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.getInstance().isExplicitlyTrue("network_access"));

        // A second launch, now with consent stored, must show the prompt under TAG_PREFIX plus the
        // action's id.
        dashboard = launch().get();
        ClientActionDialog prompt = (ClientActionDialog) dashboard.getFragmentManager()
                .findFragmentByTag(ClientActionDialog.TAG_PREFIX + "hello");
        assertNotNull(prompt);
        // Idling again lets the dialog fill its view before the title and the first button of the
        // action container are read.
        MainLooper.idle();
        assertEquals("Hello", ((TextView) prompt.getView().findViewById(R.id.ca_dialog_title)).getText().toString());
        RelativeLayout buttons = prompt.getView().findViewById(R.id.user_action_container);
        assertEquals("Later", ((Button) buttons.getChildAt(0)).getText().toString());
    }

    @Test
    public void anInstallReferrerCampaignIsStoredAndOpenedAtTheNextStart() throws Exception {
        // Publishes a sketch as user Cam to get a real share_url and publish_id for the referrer
        // and the later checks.
        JSONObject publish = SocialFixture.publish(SocialFixture.user("Cam"), "campaign");
        String url = publish.getString("share_url");
        // CampaignReceiver is called directly with an INSTALL_REFERRER intent whose referrer ends
        // with the share URL, and must store that URL under campaign_publish_url.
        new CampaignReceiver().onReceive(mApp, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dpublish_url%26utm_content%3D" + url));
        assertEquals(url, Settings.getInstance().getString("campaign_publish_url"));
        DashboardActivity dashboard = launch().get();
        // Starting the dashboard consumes the stored URL, so the setting reads null afterwards.
        assertNull(Settings.getInstance().getString("campaign_publish_url"));
        Intent preview = shadowOf(dashboard).getNextStartedActivity();
        // The preview may start only after later main-thread work, so this idles up to 50 times
        // until a start is recorded; if none is, preview stays null and the next assertion throws.
        for (int i = 0; i < 50 && preview == null; i++) {
            MainLooper.idle();
            preview = shadowOf(dashboard).getNextStartedActivity();
        }
        assertEquals(FeedPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(publish.getString("publish_id"), preview.getStringExtra("sketch_uuid"));
    }

    @Test
    public void aSignedInStartAndTheSyncButtonSyncWithTheStandIn() throws Exception {
        String[] user = StandInBackend.signIn("dashboard-sync");
        // The expiry is now plus 7 × 24 × 3600 × 1000 ms, one week, so the token stays valid for
        // the whole test; user[0] is also the token given to RemoteStorage.
        SyncSettingsHelper.updateToken("googlejwt", user[0], System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        SyncSettingsHelper.updateUser(user[1], "digest");
        SyncSettingsHelper.setEnabled(true);
        Settings.getInstance().setLong("sync_time", 0L);
        // A sketch of this device, not yet synced, and one that another device of the user synced.
        LocalStorage local = LocalStorage.getInstance(mApp);
        SketchMetadata mine = StandInBackend.localSketch(mApp, "<sketch>here</sketch>");
        SketchMetadata elsewhere = StandInBackend.localSketch(mApp, "<sketch>there</sketch>");
        // The second sketch is exported to a zip, uploaded as a resource plus metadata, then
        // deleted locally, so it exists only remotely under the uuid held in other.
        File zip = File.createTempFile("other", ".zip", mApp.getCacheDir());
        local.exportData(elsewhere.getId(), zip, null);
        RemoteStorage remote = new RemoteStorage(user[0]);
        String other = remote.putMetadata(elsewhere, remote.putResource(zip), null).getUuid();
        local.delete(elsewhere.getId());

        // Clearing first means the scan below sees only services started by this launch; the loop
        // skips any whose action is not ACTION_SYNC.
        shadowOf(mApp).clearStartedServices();
        DashboardActivity dashboard = launch().get();
        Intent sync = shadowOf(mApp).getNextStartedService();
        while (sync != null && !StorageService.ACTION_SYNC.equals(sync.getAction())) {
            sync = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(sync);

        // The sync button sends the same request, which the service runs against the stand-in.
        View icon = dashboard.findViewById(R.id.ab_cloud_sync);
        // Before any sync has run, the icon carries no animation.
        assertNull(icon.getAnimation());
        // The stand-in holds the sync's resource transfers until the turning icon has been seen:
        // once the sync stops, the icon's last turn ends (and its animation goes) with the frames.
        CountDownLatch transfers = new CountDownLatch(1);
        StandInBackend.hold(mBackend, "/api/resources", transfers);
        try {
            shadowOf(mApp).clearStartedServices();
            ((View) icon.getParent()).performClick();
            // The click must start StorageService; Robolectric only records the start, so the test
            // builds the service with that intent and runs the command itself.
            sync = shadowOf(mApp).getNextStartedService();
            assertEquals(StorageService.class.getName(), sync.getComponent().getClassName());
            Robolectric.buildService(StorageService.class, sync).create().startCommand(0, 1);
            // SYNC_STARTED sets the icon turning while the sync runs; on SYNC_STOPPED it finishes its turn.
            MainLooper.waitFor(() -> icon.getAnimation() != null);
            Animation turning = icon.getAnimation();
            // While the latch holds the resource transfers, the animation repeats indefinitely.
            assertEquals(Animation.INFINITE, turning.getRepeatCount());
            // Releasing the latch lets the sync finish; the wait ends once the repeat count has
            // dropped to 0.
            transfers.countDown();
            MainLooper.waitFor(() -> turning.getRepeatCount() == 0);
        } finally {
            // Counting down again and removing the context run even when an assertion fails, so
            // held requests are released and the path is freed.
            transfers.countDown();
            mBackend.server().removeContext("/api/resources");
        }
        // After the sync the local sketch has version 1, the remote list holds both sketches, and
        // the other sketch is in the local database under its remote uuid.
        assertEquals(1, local.queryDatabase(mine.getId()).getVersion());
        assertEquals(2, remote.list().size());
        assertNotNull(local.queryDatabase(other));
    }

    @Test
    public void exploreAndProfileUsageIsQueuedAndFlushedToTheStandIn() throws Exception {
        StandInBackend.useAccount("dashboard-usage");
        // Analytics is enabled before launch so the explore and profile clicks below are recorded.
        Analytics.enableAnalytics(mApp);
        ActivityController<DashboardActivity> controller = launch();
        controller.get().findViewById(R.id.explore).performClick();
        MainLooper.idle();
        // bottomBar takes the profile button from the bottom bar rather than one on a feed card.
        DashboardFixture.bottomBar(controller.get(), R.id.profile).performClick();
        MainLooper.idle();
        // The dashboard is finished and destroyed before UsageAnalyticsService runs, so the flush
        // happens after the session has ended.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Reports already held by the backend are counted so only the new ones are checked.
        int before = mBackend.usage.size();
        Robolectric.buildService(UsageAnalyticsService.class, new Intent(mApp, UsageAnalyticsService.class))
                .create().startCommand(0, 1);
        // Idles up to 100 times until at least two new reports have arrived; the check then needs
        // explore and profile among their types in any order, and prints the types when it fails.
        for (int i = 0; i < 100 && mBackend.usage.size() < before + 2; i++) {
            MainLooper.idle();
        }
        List<String> types = new ArrayList<>();
        for (Map<String, String> report : mBackend.usage.subList(before, mBackend.usage.size())) {
            types.add(report.get("type"));
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("explore", "profile")));
    }
}
