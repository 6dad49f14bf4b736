/*
 * Hosts OpenSourceSettingsFragment in the content view and shows an up arrow in the action bar
 * that acts as the back button.
 */
package com.bralelio.appimage.dashboard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bralelio.appimage.R;

public class OpenSourceSettingsActivity extends AppCompatActivity {

    private static final String TAG = "OpenSourceSettingsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_settings);
        FragmentManager fm = getFragmentManager();
        // The fragment is added only when none with this tag exists, so a recreated activity keeps
        // the one the fragment manager restored instead of stacking a second copy.
        Fragment f = fm.findFragmentByTag(TAG);
        if (f == null) {
            FragmentTransaction ft = fm.beginTransaction();
            f = OpenSourceSettingsFragment.newInstance();
            ft.add(android.R.id.content, f, TAG);
            ft.commit();
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply goes back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
