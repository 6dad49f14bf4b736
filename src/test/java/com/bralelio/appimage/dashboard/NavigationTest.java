/*
 * Exercises the dashboard's navigation: the bottom bar signed out and signed in, the explore tabs
 * loaded from an HTTP feed endpoint, the drawer items, and the settings and open-source licence
 * screens. setUp starts the dashboard fixture and keeps the backend it returns, so a test can
 * register its own handler and remove it again afterwards. Signed-in flows create users, follows
 * and publishes through SocialFixture calls on that backend before the activity is built, and sign
 * out in a finally block. Asynchronous loads are awaited by idling the main looper or by polling
 * with SocialFixture.waitFor.
 */
package com.bralelio.appimage.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.LegalTermsDialog;
import com.bralelio.appimage.MainLooper;
import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.content.StoreActivity;
import com.bralelio.appimage.dashboard.drawer.DrawerItem;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.StandIn;

/** The bottom bar and its tabs, the drawer, and the settings screen reached from it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private Application mApp;
    /**
     * Backend returned by DashboardFixture.start; its server takes handlers per path through
     * register and removeContext.
     */
    private StandIn mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = DashboardFixture.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Clicks the drawer row whose DrawerItem title equals the given string; rows that are not
     * DrawerItem are skipped, and a missing title fails with an AssertionError naming it.
     */
    private static void clickDrawerItem(DashboardActivity dashboard, int titleRes) {
        ListView drawer = dashboard.findViewById(R.id.navigation_drawer);
        for (int p = 0; p < drawer.getAdapter().getCount(); p++) {
            Object item = drawer.getAdapter().getItem(p);
            if (item instanceof DrawerItem && dashboard.getString(titleRes).equals(((DrawerItem) item).getTitle())) {
                drawer.performItemClick(null, p, drawer.getAdapter().getItemId(p));
                return;
            }
        }
        throw new AssertionError("no drawer item " + dashboard.getString(titleRes));
    }

    @Test
    public void exploreShowsTheStandInsFeedTabsAndLocalMySketches() throws Exception {
        // Serves three entries: two of type feed and one hashtag.
        mBackend.register("/api/feeds", exchange -> {
            byte[] body = ("{\"data\":[{\"name\":\"popular\",\"type\":\"feed\",\"label\":\"Popular\"},"
                    + "{\"name\":\"my\",\"type\":\"feed\",\"label\":\"My feed\"},"
                    + "{\"name\":\"cats\",\"type\":\"hashtag\",\"label\":\"#cats\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // FeedClient caches the tabs per locale for the process; a locale of its own loads them here.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "ZZ"));
        try {
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            MainLooper.idle();
            // Signed out: home (my feed) and profile are not offered.
            assertEquals(View.GONE, dashboard.findViewById(R.id.bb_home).getVisibility());
            assertEquals(View.GONE, dashboard.findViewById(R.id.profile).getVisibility());

            dashboard.findViewById(R.id.explore).performClick();
            MainLooper.idle();
            TabLayout tabs = dashboard.findViewById(R.id.tab_layout);
            assertEquals(View.VISIBLE, tabs.getVisibility());
            // Of the three entries, the signed-out tabs are Popular and #cats; "My feed" is left
            // out, which gives 2.
            assertEquals(2, tabs.getTabCount());
            assertEquals("Popular", tabs.getTabAt(0).getText());
            assertEquals("#cats", tabs.getTabAt(1).getText());

            dashboard.findViewById(R.id.local).performClick();
            MainLooper.idle();
            assertEquals(View.GONE, tabs.getVisibility());
            // Switching to local records HOME_SKETCH as the dashboard content type in Settings.
            assertEquals("HOME_SKETCH", Settings.getInstance().getString("dashboard_content_type"));
        } finally {
            // Restoring the locale and removing the handler in finally keeps a failed assertion
            // from leaving them for later tests.
            Locale.setDefault(locale);
            mBackend.server().removeContext("/api/feeds");
        }
    }

    @Test
    public void signedInHomeShowsMyFeedAndProfileMyProfileFromTheStandIn() throws Exception {
        // Nia follows Oto, who has one publish, so Nia's home feed should hold exactly one item.
        String[] me = SocialFixture.user("Nia");
        String[] followed = SocialFixture.user("Oto");
        SocialFixture.publish(followed, "followed");
        SocialFixture.call(me, HttpApiRequest.Method.POST, "users/" + followed[1] + "/followers");
        SocialFixture.signInApp(me);
        try {
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
            MainLooper.idle();
            assertEquals(View.VISIBLE, dashboard.findViewById(R.id.bb_home).getVisibility());
            dashboard.findViewById(R.id.bb_home).performClick();
            // The feed loads over HTTP, so the check polls until the recycler exists and holds
            // that one item.
            SocialFixture.waitFor(() -> {
                RecyclerView feed = dashboard.findViewById(R.id.feed_recycler_view);
                return feed != null && feed.getAdapter().getItemCount() == 1;
            });

            DashboardFixture.bottomBar(dashboard, R.id.profile).performClick();
            SocialFixture.waitFor(() -> {
                View profile = dashboard.findViewById(R.id.profile_viewpager);
                return profile != null && "Nia".equals(((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
            });
        } finally {
            // Signing out in finally keeps the signed-in state from leaking into later tests.
            SocialFixture.signOutApp();
        }
    }

    @Test
    public void theDrawerOpensTheStoreAndTheSettings() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        MainLooper.idle();
        clickDrawerItem(dashboard, R.string.content_store);
        // The store is started for a result and the settings as a plain activity, hence the two
        // different shadow getters.
        Intent store = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());

        clickDrawerItem(dashboard, R.string.settings_title);
        Intent settings = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void settingsSwitchSyncNotificationsAndShowAboutAndTerms() throws Exception {
        DashboardSettingsActivity activity = Robolectric.buildActivity(DashboardSettingsActivity.class).setup().get();
        MainLooper.idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SettingsFragment");

        Preference sync = fragment.findPreference("cloud_connected");
        // Calling the listener with false must accept the change and turn sync off, after which
        // the network preference is disabled.
        assertTrue(sync.getOnPreferenceChangeListener().onPreferenceChange(sync, false));
        assertFalse(SyncSettingsHelper.isEnabled());
        Preference network = fragment.findPreference("sync_network");
        assertFalse(network.isEnabled());
        network.getOnPreferenceClickListener().onPreferenceClick(network);
        shadowOf(Looper.getMainLooper()).idle();
        // The network choice is a list dialog; item 1 is expected to set Wi-Fi only.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(SyncSettingsHelper.isWifiOnly());
        // Writes null to wifi_only so the value set above does not carry over.
        Settings.getInstance().setBool("wifi_only", null);

        Preference likes = fragment.findPreference("feed_like_notifications_state");
        likes.getOnPreferenceChangeListener().onPreferenceChange(likes, false);
        // The default of true means the check passes only if false was actually stored.
        assertFalse(Settings.getInstance().getBool("show_feed_like_notifications", true));

        Preference about = fragment.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.about_version);
        assertEquals(SketchApplication.getAppVersionName(mApp), version.getText().toString());

        Preference terms = fragment.findPreference("about_terms");
        terms.getOnPreferenceClickListener().onPreferenceClick(terms);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(LegalTermsDialog.TAG));

        Preference licences = fragment.findPreference("about_open_source");
        licences.getOnPreferenceClickListener().onPreferenceClick(licences);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenSourceSettingsActivity.class.getName(), open.getComponent().getClassName());
        // One entry per licence zip in the assets; an entry shows its licence.
        PreferenceFragment list = (PreferenceFragment) Robolectric.buildActivity(OpenSourceSettingsActivity.class, open)
                .setup().get().getFragmentManager().findFragmentByTag("OpenSourceSettingsFragment");
        // The licence list fills asynchronously, so the test polls until it holds as many entries
        // as assets/open_source has files.
        int zips = mApp.getAssets().list("open_source").length;
        SocialFixture.waitFor(() -> list.getPreferenceScreen().getPreferenceCount() == zips);
        Preference first = list.getPreferenceScreen().getPreference(0);
        first.getOnPreferenceClickListener().onPreferenceClick(first);
        // The first entry must open an AlertDialog titled like the entry; the latest dialog is
        // polled until both hold.
        SocialFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && first.getTitle().equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
    }
}
