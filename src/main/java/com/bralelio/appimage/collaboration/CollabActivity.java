/*
 * Shows the CollabFragment for one collaboration, chosen by an id and a FeedId.FeedType passed as
 * Intent extras. onCreate checks those extras, clears the matching notification and attaches the
 * fragment. The lifecycle callbacks drive one ExploreAnalytics session: it is started on a fresh
 * launch or restored after recreation, paused and resumed with visibility, and reported once the
 * activity finishes. The fragment reaches the same logger through getAnalyticsLogger.
 */
package com.bralelio.appimage.collaboration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.ExploreAnalytics;
import com.bralelio.appimage.dashboard.DashboardBaseFragment;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.gcm.FeedNotificationService;
import com.bralelio.appimage.utils.StringUtils;

public class CollabActivity extends AppCompatActivity implements DashboardBaseFragment.DashboardFragmentHandler {
    public static final String EXTRA_COLLABORATION_ID = "collaboration_id";
    public static final String EXTRA_COLLABORATION_TYPE = "collaboration_type";
    /**
     * Created in the constructor so it exists before onCreate, and shared with the fragment
     * through getAnalyticsLogger.
     */
    private ExploreAnalytics mExploreAnalytics;

    public CollabActivity() {
        mExploreAnalytics = ExploreAnalytics.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String collabId = intent.getStringExtra(EXTRA_COLLABORATION_ID);
        FeedId.FeedType collabType = (FeedId.FeedType) intent.getSerializableExtra(EXTRA_COLLABORATION_TYPE);
        // A missing id or type ends the activity at once, with no fragment attached and no
        // analytics session started.
        if (StringUtils.isEmpty(collabId) || collabType == null) {
            Log.e("Sketch", "Invalid arguments to CollabActivity");
            finish();
        } else {
            FeedNotificationService.clearCollabNotification(this, collabId);
            // After a configuration change the FragmentManager restores the earlier fragment under
            // this tag. A new one is added only when none is found, so two copies never stack.
            CollabFragment fragment = (CollabFragment) getFragmentManager().findFragmentByTag(CollabFragment.TAG);
            if (fragment == null) {
                fragment = CollabFragment.newInstance(new FeedId(collabType, collabId));
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment, CollabFragment.TAG)
                        .commit();
            }
            // A null bundle means a fresh launch, so a new session begins; otherwise the state
            // written in onSaveInstanceState is carried over.
            if (savedInstanceState == null) {
                mExploreAnalytics.start("collaboration");
            } else {
                mExploreAnalytics.restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Left empty, so toolbar collapse and expand requests from the fragment have no effect on this
     * screen.
     */
    @Override
    public void collapseToolbars() {

    }

    @Override
    public void expandToolbars() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mExploreAnalytics.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("Collaboration");
    }

    @Override
    protected void onPause() {
        mExploreAnalytics.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mExploreAnalytics.resume("collaboration");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates leaving the screen from a teardown for recreation, so the session
        // is reported only when the activity is really closing.
        if (isFinishing()) {
            mExploreAnalytics.report(this);
        }
        super.onDestroy();
    }

    @Override
    public ExploreAnalytics getAnalyticsLogger() {
        return mExploreAnalytics;
    }
}
