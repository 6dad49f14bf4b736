/*
 * Checks HashtagActivity and the stored ad config. The first test shows that a hashtag feed lists
 * only publishes with that tag and lists as related the other tags found in them. The second
 * stores an ad_config through ClientActions.store before the feed opens and checks the final
 * adapter layout: three publishes plus one ad slot. The third stores two versions of one config
 * and reads the frequency back through AdConfigAction.getAdConfig by provider and placement.
 */
package com.bralelio.appimage.feed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.clientactions.AdConfigAction;
import com.bralelio.appimage.clientactions.ClientActions;
import com.bralelio.appimage.profile.SocialFixture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HashtagFeedTest {

    @Test
    public void hashtagFeedShowsItsPublishesAndRelatedTags() throws Exception {
        StandInBackend.start();
        String[] ann = SocialFixture.user("ann");
        SocialFixture.publish(ann, "a #cat on a #mat");
        SocialFixture.publish(ann, "just a #dog");
        SocialFixture.signInApp(ann);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HashtagActivity.class);
        intent.putExtra(HashtagActivity.EXTRA_HASHTAG, "cat");
        HashtagActivity activity = Robolectric.buildActivity(HashtagActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.feed_recycler_view);
        // Only the first publish contains #cat, so the loaded feed holds one item.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        LinearLayout related = activity.findViewById(R.id.related);
        // "mat" shares a publish with "cat", while "dog" does not, so one related tag is shown.
        assertEquals(1, related.getChildCount());
        // Each related view's tag is the bare tag name without "#".
        assertEquals("mat", related.getChildAt(0).getTag());
    }

    @Test
    public void withFeedAdsOnUnfilledAdsLeaveOneSlotAfterThePublishes() throws Exception {
        StandInBackend.start();
        String[] ned = SocialFixture.user("ned");
        List<String> pids = new ArrayList<>();
        // Publishes "#ads 0", "#ads 1" and "#ads 2", keeping their ids in publish order.
        for (int i = 0; i < 3; i++) pids.add(SocialFixture.publish(ned, "#ads " + i).getString("publish_id"));
        SocialFixture.signInApp(ned);
        // The ad config as client_actions delivers it: an ad after every 10 items, 2 per request.
        ClientActions.store(RuntimeEnvironment.getApplication(), new JSONArray("[{\"type\":\"ad_config\","
                + "\"id\":\"feed-ads\",\"provider\":\"admob\",\"app_id\":\"app\",\"placement\":\"general-feed\","
                + "\"placement_id\":\"unit\",\"frequency\":10,\"bucket_size\":2}]"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HashtagActivity.class);
        intent.putExtra(HashtagActivity.EXTRA_HASHTAG, "ads");
        RecyclerView list = Robolectric.buildActivity(HashtagActivity.class, intent).setup().get()
                .findViewById(R.id.feed_recycler_view);
        // Every request gets no fill; after the retries the refresh ends and the list gets its ad
        // slot (left empty), the publishes still in their places.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // getPosition maps a publish id to its adapter index.
        FeedItemAdapter adapter = (FeedItemAdapter) list.getAdapter();
        // Newest first: i=0 gives position 2, i=1 gives 1 and i=2 gives 0, leaving index 3 of the
        // four items for the ad slot.
        for (int i = 0; i < 3; i++) assertEquals(2 - i, adapter.getPosition(pids.get(i)));
    }

    @Test
    public void aNewerVersionOfTheAdConfigReplacesTheStoredOne() throws Exception {
        // The two %d values are the version and the frequency.
        String config = "[{\"type\":\"ad_config\",\"id\":\"feed-ads\",\"version\":%d,\"provider\":\"admob\","
                + "\"app_id\":\"app\",\"placement\":\"general-feed\",\"placement_id\":\"unit\","
                + "\"frequency\":%d,\"bucket_size\":2}]";
        // Both stores use the id "feed-ads": version 1 with frequency 10, then version 2 with
        // frequency 20.
        ClientActions.store(RuntimeEnvironment.getApplication(), new JSONArray(String.format(config, 1, 10)));
        ClientActions.store(RuntimeEnvironment.getApplication(), new JSONArray(String.format(config, 2, 20)));
        // Reading 20 shows the version 2 config is the one kept.
        assertEquals(20, AdConfigAction.getAdConfig(RuntimeEnvironment.getApplication().getContentResolver(),
                "admob", "general-feed").frequency);
    }
}
