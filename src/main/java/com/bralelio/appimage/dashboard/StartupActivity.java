/*
 * Hosts StartupFragment and reports the user's choice to the caller: RESULT_OK when the terms are
 * accepted, RESULT_CANCELED for not now or back, and the activity finishes in each case.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class StartupActivity extends Activity
        implements StartupFragment.OnStartupListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        StartupFragment f = (StartupFragment) fm.findFragmentByTag(StartupFragment.TAG);
        // Added only when absent, so a recreated activity keeps the restored fragment.
        if (f == null) {
            f = StartupFragment.newInstance();
            fm.beginTransaction()
                    .add(android.R.id.content, f, StartupFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onTermsAccepted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onNotNow() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller sees a cancel.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
