/*
 * Lists the users who liked one feed item. The intent must carry a non-empty feed item ID and a
 * FeedId whose id is non-empty, or onCreate throws IllegalArgumentException. The activity hosts a
 * UserListFragment in the content area and gives it a factory that builds a LikesLoader for that
 * feed and item. The likes cache for the item is reset on a fresh start and again when the
 * activity finishes for good.
 */
package com.bralelio.appimage.feed;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.StringUtils;

public class LikesActivity extends AppCompatActivity {
    public static final String EXTRA_FEED_ITEM_ID = "feed_item_id";
    public static final String EXTRA_FEED_ID = "feed_id";

    private String mFeedItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFeedItemId = intent.getStringExtra(EXTRA_FEED_ITEM_ID);
        final FeedId feedId = intent.getParcelableExtra(EXTRA_FEED_ID);
        if (StringUtils.isEmpty(mFeedItemId)
                || feedId == null
                || StringUtils.isEmpty(feedId.id)) {
            throw new IllegalArgumentException("Feed item ID and API context cannot be empty");
        }

        // Resetting only on a fresh start lets a recreated activity keep the likers already
        // loaded.
        if (savedInstanceState == null) {
            FeedClient.get().resetLikesCache(mFeedItemId);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment is found again by its tag and reused instead of being
        // added twice.
        UserListFragment fragment = (UserListFragment)
                getFragmentManager().findFragmentByTag(UserListFragment.TAG);
        if (fragment == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            fragment = UserListFragment.newInstance(3);
            transaction.add(android.R.id.content, fragment, UserListFragment.TAG);
            // commitAllowingStateLoss commits even if the activity state has already been saved.
            transaction.commitAllowingStateLoss();
        }
        // The factory is set on every creation, including for a reused fragment, so new loaders
        // get this activity as context along with the current feed ID and item ID.
        fragment.setLoaderFactory(new SearchFragment.LoaderFactory<UserListLoader>() {
            @Override
            public UserListLoader newLoader() {
                return new LikesLoader(LikesActivity.this, feedId, mFeedItemId);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("LikesActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isChangingConfigurations check keeps the cache through a rotation; it is cleared
        // only when the user really leaves.
        if (!isChangingConfigurations() && isFinishing()) {
            // When finishing, we want to clear the likes cache for the particular item.
            FeedClient.get().resetLikesCache(mFeedItemId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
