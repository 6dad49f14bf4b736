/*
 * Drives the dashboard's MY_FEED page. The first test makes cid follow dan, checks that only dan's
 * publish appears, and likes then unlikes it from the card. The second holds uploads to
 * /api/resources with a latch while a publish is enqueued through FeedPublisher. It checks that
 * the feed shows an uploading row, and after release that the row becomes a published card with
 * the caption the server also stores. The card helper returns the first row's holder only when it
 * is a CardViewHolder.
 */
package com.bralelio.appimage.feed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import standin.StandIn;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyFeedTest {

    @Test
    public void myFeedShowsWhomIFollowAndLikesFromTheCard() throws Exception {
        StandInBackend.start();
        String[] cid = SocialFixture.user("cid");
        String[] dan = SocialFixture.user("dan");
        String[] eve = SocialFixture.user("eve");
        String pid = SocialFixture.publish(dan, "followed").getString("publish_id");
        SocialFixture.publish(eve, "not followed");
        // A POST to dan's followers made as cid makes cid follow dan; eve is not followed.
        SocialFixture.call(cid, HttpApiRequest.Method.POST, "users/" + dan[1] + "/followers");
        SocialFixture.signInApp(cid);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        intent.putExtra(DashboardActivity.EXTRA_SHOW_CONTENT, "MY_FEED");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();

        RecyclerView list = activity.findViewById(R.id.feed_recycler_view);
        // Requires one item, one attached child and a published card holding dan's publish id
        // before the like button is touched.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && card(list) != null && pid.equals(card(list).feedItem.id));
        View like = list.getChildAt(0).findViewById(R.id.like_btn);
        like.performClick();
        waitFor(() -> SocialFixture.item(cid, dan[1], pid).getInt("likes") == 1);
        // The second click waits until the card no longer has a like pending, so it starts from
        // the settled liked state.
        waitFor(() -> !card(list).likePending);
        like.performClick();
        waitFor(() -> SocialFixture.item(cid, dan[1], pid).getInt("likes") == 0);
    }

    @Test
    public void myFeedShowsMyPublishWhileItUploadsAndAfter() throws Exception {
        StandIn server = StandInBackend.start();
        String[] flo = SocialFixture.user("flo");
        SocialFixture.signInApp(flo);
        SketchMetadata meta = StandInBackend.localSketch(RuntimeEnvironment.getApplication(), "<sketch>f</sketch>");
        // The stand-in holds resource uploads until the latch opens.
        CountDownLatch upload = new CountDownLatch(1);
        // Requests to /api/resources wait on the latch, which keeps the publish in its uploading
        // state.
        StandInBackend.hold(server, "/api/resources", upload);
        try {
            FeedPublisher.getInstance(RuntimeEnvironment.getApplication()).enqueue(meta, "wip", false, false);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
            intent.putExtra(DashboardActivity.EXTRA_SHOW_CONTENT, "MY_FEED");
            RecyclerView list = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get()
                    .findViewById(R.id.feed_recycler_view);
            // The upload is held: my feed shows the publish as a thumbnail with a progress bar.
            waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.thumb) != null);
            upload.countDown();
            // card(list) returns null until the uploading row is replaced by a published card.
            waitFor(() -> list.getChildCount() == 1 && card(list) != null && "wip".equals(card(list).feedItem.title));
            assertEquals("wip", SocialFixture.item(flo, flo[1], card(list).feedItem.id).getString("title"));
        } finally {
            // A second countDown does nothing if the latch is already open, and it releases a held
            // request if the test failed before the earlier one.
            upload.countDown();
            // Removes the /api/resources context from the server so the hold does not outlast this
            // test.
            server.server().removeContext("/api/resources");
        }
    }

    /** The first card, or null while it is not a published card. */
    private static SketchCardAdapter.CardViewHolder card(RecyclerView list) {
        // The holder may be another type while a publish is uploading, and then null is returned.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
        return holder instanceof SketchCardAdapter.CardViewHolder ? (SketchCardAdapter.CardViewHolder) holder : null;
    }
}
