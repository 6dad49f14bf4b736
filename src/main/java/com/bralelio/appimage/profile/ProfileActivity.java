/*
 * Shows a user's profile. The user id comes either from a viewed or NFC-discovered link or from an
 * intent extra, and the activity finishes at once when no id is found. The profile fragment is
 * added straight into the content view, and the user is recorded in the user history. A profile
 * analytics logger is started, paused, resumed and saved through the lifecycle, and reported at
 * the end. The logger is also handed to fragments through the profile fragment handler interface.
 */
package com.bralelio.appimage.profile;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.ProfileAnalytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.dashboard.DashboardBaseFragment;
import com.bralelio.appimage.feed.UserHistory;
import com.bralelio.appimage.gcm.FeedNotificationService;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.utils.StringUtils;

import java.util.Collections;

public class ProfileActivity extends AppCompatActivity implements DashboardBaseFragment.ProfileFragmentHandler {
    public static final String KEY_USER_ID = "user_id";
    /**
     * Its state survives recreation through the saved-state bundle, not through this field.
     */
    private final ProfileAnalytics mProfileAnalytics = ProfileAnalytics.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when the fragment manager has already restored the profile fragment, so
        // recreation neither adds a second copy nor records the user again.
        if (getFragmentManager().findFragmentByTag(ProfileFragment.TAG) == null) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            String userId;
            if(Intent.ACTION_VIEW.equals(intentAction) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intentAction)){
                Uri data = intent.getData();
                if (data != null && "sketch".equals(data.getScheme())){
                    data = Uri.parse(data.toString().replace("sketch://", Constants.getStorageServiceUrl() + "/"));
                }
                // Without link data the user id stays null, so the activity finishes below.
                userId = data != null ? data.getLastPathSegment() : null;
            }else{
                userId = intent.getStringExtra(KEY_USER_ID);
                if (StringUtils.isNotEmpty(userId)) {
                    // Opening from an extra clears any pending notification for that user; opening
                    // from a link does not.
                    FeedNotificationService.clearUserNotification(this, userId);
                }
            }
            if(StringUtils.isNotEmpty(userId)) {
                ProfileFragment fragment = ProfileFragment.newInstance(userId);
                FragmentTransaction trx = getFragmentManager().beginTransaction();
                trx.add(android.R.id.content, fragment, ProfileFragment.TAG);
                trx.commit();
            }else{
                Log.e("Sketch", "Tried to open profile with null user");
                finish();
            }

            if (StringUtils.isNotEmpty(userId)) {
                UserHistory.addUsers(Collections.singletonList(userId));
            }


        }

        // A fresh start begins a new logger session, while a recreation continues the one stored
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            mProfileAnalytics.start();

        } else {
            mProfileAnalytics.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mProfileAnalytics.saveState(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth sees the result first; only results it does not handle reach the default handling.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendActivityStart("ProfileEditor");
    }

    @Override
    protected void onPause() {
        mProfileAnalytics.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mProfileAnalytics.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Reports only when the activity is really ending, not when it is destroyed for
        // recreation, since that state was already saved.
        if(isFinishing()) {
            mProfileAnalytics.report(this);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Only for profiles opened by a viewed link is the parent activity brought to the
                // front before finishing.
                if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                    Analytics.sendEvent("user_profile", "home");
                    Intent parentIntent = getParentActivityIntent();
                    if (parentIntent != null) {
                        parentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(parentIntent);
                    }
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public ProfileAnalytics getProfileAnalyticsLogger() {
        return mProfileAnalytics;
    }
}
