package com.bralelio.appimage.feed;

import android.content.Intent;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {

    @Test
    public void exploreShowsTheListedTabsAndLoadsMorePages() throws Exception {
        StandInBackend.start();
        String[] ann = FeedTestData.user("bea");
        for (int i = 0; i < 25; i++) {
            FeedTestData.publish(ann, "drawing " + i + " #art");
        }
        FeedTestData.signInApp(ann);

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
            FeedTestData.waitFor(() -> tabs.getTabCount() > 3);
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) labels.add(String.valueOf(tabs.getTabAt(i).getText()));
            assertEquals("[Popular, Featured, World]", labels.subList(0, 3).toString());

            // The #art tab shows a page of 20 (the stand-in's page size); scrolling loads the next.
            tabs.getTabAt(labels.indexOf("#art")).select();
            View root = activity.getWindow().getDecorView();
            FeedTestData.waitFor(() -> onScreen(root) != null && onScreen(root).getAdapter().getItemCount() == 20);
            RecyclerView list = onScreen(root);
            list.scrollBy(0, 5000);
            FeedTestData.waitFor(() -> list.getAdapter().getItemCount() == 25);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The feed list of the page that the dashboard's pager shows. */
    private static RecyclerView onScreen(View view) {
        if (view.getId() == R.id.feed_recycler_view && view.getGlobalVisibleRect(new Rect())) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = onScreen(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
