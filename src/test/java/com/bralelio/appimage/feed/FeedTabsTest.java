package com.bralelio.appimage.feed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.profile.SocialFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {

    @Test
    public void exploreShowsTheListedTabsAndLoadsMorePages() throws Exception {
        StandInBackend.start();
        String[] ann = SocialFixture.user("bea");
        for (int i = 0; i < 25; i++) {
            SocialFixture.publish(ann, "drawing " + i + " #art");
        }
        SocialFixture.signInApp(ann);

        // FeedClient keeps the tabs per locale for the process: a locale of its own loads them here.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "ZX"));
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
            intent.putExtra(DashboardActivity.EXTRA_SHOW_CONTENT, "GLOBAL_FEED");
            DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();
            activity.findViewById(R.id.explore).performClick();

            // The feeds, then the most used hashtags ("my" has its own screen).
            TabLayout tabs = activity.findViewById(R.id.tab_layout);
            waitFor(() -> tabs.getTabCount() > 3);
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) labels.add(String.valueOf(tabs.getTabAt(i).getText()));
            assertEquals("[Popular, Featured, World]", labels.subList(0, 3).toString());

            // The #art tab shows a page of 20 (the stand-in's page size); scrolling loads the next.
            tabs.getTabAt(labels.indexOf("#art")).select();
            waitFor(() -> feedList(activity, "art") != null && feedList(activity, "art").getAdapter().getItemCount() == 20);
            RecyclerView list = feedList(activity, "art");
            list.scrollBy(0, 5000);
            waitFor(() -> list.getAdapter().getItemCount() == 25);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The list of the dashboard page that shows the feed (the pager keeps its neighbours too). */
    private static RecyclerView feedList(Activity activity, String feed) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof FeedFragment && feed.equals(((FeedFragment) f).mFeedId.id) && f.getView() != null) {
                return f.getView().findViewById(R.id.feed_recycler_view);
            }
        }
        return null;
    }
}
