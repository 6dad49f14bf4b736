/*
 * Settings screen that places the settings fragment in the content area, reports its start to
 * analytics, and lets Auth handle activity results before the default handling.
 */
package com.bralelio.appimage.dashboard;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;

public class DashboardSettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_settings);

        // The tag check keeps a recreated activity from adding a second fragment on top of the one
        // its fragment manager restores.
        if (getFragmentManager().findFragmentByTag(TAG) == null) {
            // Add the fragment itself
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, DashboardSettingsFragment.newInstance(), TAG);
            transaction.commit();
        }
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("Settings");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the default handling only when Auth.onActivityResult returns false.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
