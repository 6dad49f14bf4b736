package com.bralelio.appimage.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.UsageAnalyticsService;
import com.bralelio.appimage.campaign.CampaignReceiver;
import com.bralelio.appimage.clientactions.ClientActionDialog;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.networkaccess.NetworkAccessRequestFragment;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Network consent, client actions, campaigns, sync at start and usage analytics. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application mApp;
    private StandIn mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = DashboardFixture.start();
        mApp = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance();
        settings.setString("token", null);
        settings.setLong("last_update_check", 0L);
        settings.setBool("network_access", null);
    }

    private static ActivityController<DashboardActivity> launch() throws InterruptedException {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardFixture.idle();
        return controller;
    }

    @Test
    public void clientActionsWaitForNetworkConsentThenShowTheirPrompt() throws Exception {
        mBackend.addClientAction("hello", "{\"type\":\"message_prompt\",\"id\":\"hello\",\"title\":\"Hello\","
                + "\"message\":\"New brushes\",\"created_date\":1,\"urgency\":2,"
                + "\"actions\":[{\"label\":\"Later\",\"type\":\"CLOSE\"}]}");
        DashboardActivity dashboard = launch().get();
        assertNull(dashboard.getFragmentManager().findFragmentByTag(ClientActionDialog.TAG_PREFIX + "hello"));

        NetworkAccessRequestFragment.newInstance(true).show(dashboard.getFragmentManager(), "consent");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.getInstance().isExplicitlyTrue("network_access"));

        dashboard = launch().get();
        ClientActionDialog prompt = (ClientActionDialog) dashboard.getFragmentManager()
                .findFragmentByTag(ClientActionDialog.TAG_PREFIX + "hello");
        assertNotNull(prompt);
        DashboardFixture.idle();
        assertEquals("Hello", ((TextView) prompt.getView().findViewById(R.id.ca_dialog_title)).getText().toString());
        RelativeLayout buttons = prompt.getView().findViewById(R.id.user_action_container);
        assertEquals("Later", ((Button) buttons.getChildAt(0)).getText().toString());
    }

    @Test
    public void anInstallReferrerCampaignIsStoredAndUsedAtTheNextStart() throws Exception {
        new CampaignReceiver().onReceive(mApp, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dpublish_url%26utm_content%3D" + mBackend.baseUrl() + "/feed/u/p/"));
        assertEquals(mBackend.baseUrl() + "/feed/u/p/", Settings.getInstance().getString("campaign_publish_url"));
        launch();
        assertNull(Settings.getInstance().getString("campaign_publish_url"));
    }

    @Test
    public void aSignedInStartSyncsAndTheSyncViewFollowsTheBroadcasts() throws Exception {
        String[] user = StandInBackend.signIn("dashboard-sync");
        SyncSettingsHelper.updateToken("googlejwt", user[0], System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        SyncSettingsHelper.updateUser(user[1], "digest");
        SyncSettingsHelper.setEnabled(true);
        Settings.getInstance().setLong("sync_time", 0L);
        shadowOf(mApp).clearStartedServices();
        DashboardActivity dashboard = launch().get();
        Intent sync = shadowOf(mApp).getNextStartedService();
        while (sync != null && !"com.bralelio.appimage.action.SYNC".equals(sync.getAction())) {
            sync = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(sync);
        assertEquals(StorageService.class.getName(), sync.getComponent().getClassName());

        dashboard.sendBroadcast(new Intent("com.bralelio.appimage.action.SYNC_STARTED"));
        shadowOf(Looper.getMainLooper()).idle();
        Animation turning = dashboard.findViewById(R.id.ab_cloud_sync).getAnimation();
        assertEquals(Animation.INFINITE, turning.getRepeatCount());
        // On stop the icon finishes its turn.
        dashboard.sendBroadcast(new Intent("com.bralelio.appimage.action.SYNC_STOPPED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, turning.getRepeatCount());
    }

    @Test
    public void exploreUsageIsQueuedAndFlushedToTheStandIn() throws Exception {
        Analytics.enableAnalytics(mApp);
        ActivityController<DashboardActivity> controller = launch();
        controller.get().findViewById(R.id.explore).performClick();
        DashboardFixture.idle();
        controller.get().finish();
        controller.pause().stop().destroy();
        int before = mBackend.usage.size();
        Robolectric.buildService(UsageAnalyticsService.class, new Intent(mApp, UsageAnalyticsService.class))
                .create().startCommand(0, 1);
        for (int i = 0; i < 100 && mBackend.usage.size() == before; i++) {
            DashboardFixture.idle();
        }
        assertFalse(mBackend.usage.isEmpty());
        assertEquals("explore", mBackend.usage.get(mBackend.usage.size() - 1).get("type"));
    }
}
