package com.bralelio.appimage.feed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HashtagFeedTest {

    @Test
    public void hashtagFeedShowsItsPublishesAndRelatedTags() throws Exception {
        StandInBackend.start();
        String[] ann = FeedTestData.user("ann");
        FeedTestData.publish(ann, "a #cat on a #mat");
        FeedTestData.publish(ann, "just a #dog");
        FeedTestData.signInApp(ann);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HashtagActivity.class);
        intent.putExtra(HashtagActivity.EXTRA_HASHTAG, "cat");
        HashtagActivity activity = Robolectric.buildActivity(HashtagActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.feed_recycler_view);
        FeedTestData.waitFor(() -> list.getAdapter().getItemCount() == 1);
        LinearLayout related = activity.findViewById(R.id.related);
        assertEquals(1, related.getChildCount());
        assertEquals("mat", related.getChildAt(0).getTag());
    }
}
