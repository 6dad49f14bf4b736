package com.bralelio.appimage.feed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFeedTest {

    @Test
    public void myFeedShowsWhomIFollowAndLikesFromTheCard() throws Exception {
        StandInBackend.start();
        String[] cid = FeedTestData.user("cid");
        String[] dan = FeedTestData.user("dan");
        String[] eve = FeedTestData.user("eve");
        String pid = FeedTestData.publish(dan, "followed");
        FeedTestData.publish(eve, "not followed");
        FeedTestData.request(cid, HttpApiRequest.Method.POST, "users/" + dan[1] + "/followers").execute();
        FeedTestData.signInApp(cid);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        intent.putExtra(DashboardActivity.EXTRA_SHOW_CONTENT, "MY_FEED");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();

        RecyclerView list = activity.findViewById(R.id.feed_recycler_view);
        FeedTestData.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View like = list.getChildAt(0).findViewById(R.id.like_btn);
        like.performClick();
        FeedTestData.waitFor(() -> likes(cid, dan, pid) == 1);
        FeedTestData.waitFor(() -> !((SketchCardAdapter.CardViewHolder) list.getChildViewHolder(list.getChildAt(0))).likePending);
        like.performClick();
        FeedTestData.waitFor(() -> likes(cid, dan, pid) == 0);
    }

    private static int likes(String[] user, String[] owner, String pid) {
        try {
            return FeedTestData.item(user, owner[1], pid).getInt("likes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
