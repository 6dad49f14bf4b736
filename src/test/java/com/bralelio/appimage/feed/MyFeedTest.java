package com.bralelio.appimage.feed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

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
        FeedTestData.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && card(list) != null && pid.equals(card(list).feedItem.id));
        View like = list.getChildAt(0).findViewById(R.id.like_btn);
        like.performClick();
        FeedTestData.waitFor(() -> FeedTestData.likes(cid, dan, pid) == 1);
        FeedTestData.waitFor(() -> !card(list).likePending);
        like.performClick();
        FeedTestData.waitFor(() -> FeedTestData.likes(cid, dan, pid) == 0);
    }

    @Test
    public void myFeedShowsMyPublishWhileItUploadsAndAfter() throws Exception {
        StandIn server = StandInBackend.start();
        String[] flo = FeedTestData.user("flo");
        FeedTestData.signInApp(flo);
        SketchMetadata meta = StandInBackend.localSketch(RuntimeEnvironment.getApplication(), "<sketch>f</sketch>");
        // The stand-in holds resource uploads until the latch opens.
        CountDownLatch upload = new CountDownLatch(1);
        server.register("/api/resources", ex -> {
            try {
                upload.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            server.handle(ex);
        });
        try {
            FeedPublisher.getInstance(RuntimeEnvironment.getApplication()).enqueue(meta, "wip", false, false);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
            intent.putExtra(DashboardActivity.EXTRA_SHOW_CONTENT, "MY_FEED");
            RecyclerView list = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get()
                    .findViewById(R.id.feed_recycler_view);
            // The upload is held: my feed shows the publish as a thumbnail with a progress bar.
            FeedTestData.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.thumb) != null);
            upload.countDown();
            FeedTestData.waitFor(() -> list.getChildCount() == 1 && card(list) != null && "wip".equals(card(list).feedItem.title));
            assertEquals("wip", FeedTestData.item(flo, flo[1], card(list).feedItem.id).getString("title"));
        } finally {
            upload.countDown();
            server.server().removeContext("/api/resources");
        }
    }

    /** The first card, or null while it is not a published card. */
    private static SketchCardAdapter.CardViewHolder card(RecyclerView list) {
        RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
        return holder instanceof SketchCardAdapter.CardViewHolder ? (SketchCardAdapter.CardViewHolder) holder : null;
    }
}
