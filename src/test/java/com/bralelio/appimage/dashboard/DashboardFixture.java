package com.bralelio.appimage.dashboard;

import android.view.View;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.utils.Settings;

import standin.StandIn;

/** The state the dashboard tests start from: terms accepted, what's new seen, signed out. */
final class DashboardFixture {

    private DashboardFixture() {
    }

    static StandIn start() throws Exception {
        StandIn backend = StandInBackend.start();
        Settings settings = Settings.getInstance();
        settings.setBool("terms_accepted", true);
        settings.setInteger(DashboardActivity.SETTING_SHOWN_WHATS_NEW_VERSION, 21);
        settings.setString("dashboard_content_type", "HOME_SKETCH");
        settings.setString("auth_type", null);
        settings.setBool("wifi_only", null);
        return backend;
    }

    /** A button of the bottom bar (feed cards have profile buttons of their own). */
    static View bottomBar(DashboardActivity dashboard, int id) {
        return dashboard.getFragmentManager().findFragmentByTag(DashboardButtonFragment.TAG).getView().findViewById(id);
    }
}
