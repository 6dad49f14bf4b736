/*
 * Shows the feed for one hashtag, taken from the intent extra, above a row of related hashtags
 * built from the loaded feed items. The activity hosts a FeedGalleryFragment and is its listener
 * only between onStart and onStop. Each onFeedItemsAvailable call counts, over at most the first
 * 300 items, how many distinct users used each tag, then sorts by that count and keeps at most 15.
 * onTagsAvailable shows these as links that each open another HashtagActivity. The
 * ExploreAnalytics session starts on first creation, is restored after recreation, pauses and
 * resumes with the activity, and is reported only when it finishes.
 */
package com.bralelio.appimage.feed;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.ExploreAnalytics;
import com.bralelio.appimage.dashboard.DashboardBaseFragment;
import com.bralelio.appimage.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashtagActivity
        extends AppCompatActivity
        implements DashboardBaseFragment.DashboardFragmentHandler, FeedFragment.Listener {
    public static final String EXTRA_HASHTAG = "hashtag";
    private static final int MAX_RELATED_COUNT = 15;
    private static final int MAX_RELATED_LOOKBACK = 300;
    private String mTagName;
    private ExploreAnalytics mExploreAnalytics = ExploreAnalytics.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hashtag_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mTagName = intent.getStringExtra(EXTRA_HASHTAG);
        setTitle("#" + mTagName);

        // Add the feed fragment
        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager restores the fragment, so one is added only when
        // the container is empty; the tag name serves as the fragment tag.
        if (fm.findFragmentById(R.id.feed_container) == null) {
            FeedGalleryFragment feedGalleryFragment = FeedGalleryFragment.newInstance(
                    new FeedId(FeedId.FeedType.HASHTAG, mTagName));
            fm.beginTransaction().add(R.id.feed_container, feedGalleryFragment, mTagName).commit();
        }

        // History and a new analytics session are recorded only on a fresh start; after recreation
        // the analytics state comes back from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            UserHistory.addHashTags(Collections.singletonList(mTagName));
            mExploreAnalytics.start("hashtag");
        } else {
            mExploreAnalytics.restoreState(savedInstanceState);
        }
    }

    @SuppressLint("SetTextI18n")
    public void onTagsAvailable(List<Tag> tags) {
        // With one tag or none the section is hidden and emptied; because the current tag is
        // skipped below, a single entry would leave at most one link.
        if (tags.size() <= 1) {
            findViewById(R.id.related_section).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.related)).removeAllViews();
            return;
        }
        findViewById(R.id.related_section).setVisibility(View.VISIBLE);

        LinearLayout related = (LinearLayout) findViewById(R.id.related);
        related.removeAllViews();
        for (Tag tag : tags) {
            // Tag names were lowercased when counted, so the current name is lowercased to match.
            // The current tag still uses one of the 15 slots, so when it is among them at most 14
            // links appear.
            if (tag.name.equals(mTagName.toLowerCase())) {
                // Don't put current on related.
                continue;
            }
            TextView textView = new TextView(this);
            textView.setText("#" + tag.name);
            textView.setTextColor(ContextCompat.getColor(this, R.color.text_link));
            int padding = getResources().getDimensionPixelSize(R.dimen.standard_medium_margin);
            textView.setPadding(padding, padding, padding, padding);
            // The view tag holds the bare name that onRelatedClick puts into the new intent.
            textView.setTag(tag.name);
            textView.setOnClickListener(this::onRelatedClick);
            related.addView(textView);
        }
    }

    /**
     * A related hashtag: name is lowercased, and count is the number of distinct users whose items
     * used it.
     */
    private static class Tag {
        String name;
        int count;
    }

    @Override
    public void onFeedItemsAvailable(List<FeedItem> items) {
        // A null list leaves the related section exactly as it was.
        if (items == null) {
            return;
        }
        // Gather what users have tags.
        Map<String, Set<String>> userTags = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            // Only the first MAX_RELATED_LOOKBACK (300) items are examined, however long the feed
            // is.
            if (i >= MAX_RELATED_LOOKBACK) {
                break;
            }
            FeedItem item = items.get(i);
            Set<String> tags = userTags.get(item.userId);
            if (tags == null) {
                tags = new HashSet<>();
                userTags.put(item.userId, tags);
            }
            for (String tag : TagUtils.parseHashTags(item.title)) {
                tags.add(tag.toLowerCase());
            }
        }

        Map<String, Tag> tagMap = new HashMap<>();
        for (Set<String> tags : userTags.values()) {
            for (String tagName : tags) {
                Tag tag = tagMap.get(tagName);
                if (tag == null) {
                    tag = new Tag();
                    tag.name = tagName;
                    tag.count = 1;
                    tagMap.put(tagName, tag);
                } else {
                    tag.count++;
                }
            }
        }

        // Sorted by count in descending order; tags with equal counts come from a HashMap and have
        // no fixed order.
        List<Tag> tagList = CollectionUtils.sort(new ArrayList<>(tagMap.values()),
                (lhs, rhs) -> CollectionUtils.compare(rhs.count, lhs.count));
        // The list is cut to at most MAX_RELATED_COUNT: 40 tags give 15 and 3 tags give 3.
        onTagsAvailable(tagList.subList(0, Math.min(MAX_RELATED_COUNT, tagList.size())));
    }

    private void onRelatedClick(View view) {
        Analytics.sendEvent("hashtag_click", "related");
        // The related tag opens a new activity on top of this one, so Back returns to the current
        // hashtag.
        Intent intent = new Intent(this, HashtagActivity.class);
        intent.putExtra(EXTRA_HASHTAG, (String) view.getTag());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only finishes this activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mExploreAnalytics.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("Hashtag");
        FragmentManager fm = getFragmentManager();
        // The listener is attached in onStart and cleared in onStop, so the fragment does not call
        // back into a stopped activity.
        FeedFragment feedFragment = (FeedFragment) fm.findFragmentById(R.id.feed_container);
        if (feedFragment != null) {
            feedFragment.setListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FragmentManager fm = getFragmentManager();
        FeedFragment feedFragment = (FeedFragment) fm.findFragmentById(R.id.feed_container);
        if (feedFragment != null) {
            feedFragment.setListener(null);
        }
    }

    @Override
    protected void onPause() {
        mExploreAnalytics.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mExploreAnalytics.resume("hashtag");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Reporting only when finishing means a destroy caused by recreation does not end the
        // session; its state travels in the saved bundle instead.
        if (isFinishing()) {
            mExploreAnalytics.report(this);
        }
        super.onDestroy();
    }

    @Override
    public ExploreAnalytics getAnalyticsLogger() {
        return mExploreAnalytics;
    }

    /**
     * The toolbar callbacks from DashboardFragmentHandler do nothing in this activity.
     */
    @Override
    public void collapseToolbars() {

    }

    @Override
    public void expandToolbars() {

    }
}
