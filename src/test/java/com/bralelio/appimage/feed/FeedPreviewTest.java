/*
 * Runs the feed preview screens against the backend from StandInBackend.start(), using
 * SocialFixture to create users and publishes through the API and to sign the app in. The first
 * test opens a #fay hashtag feed and clicks its first card. It checks that the started intent
 * carries the newest publish id, then builds FeedPreviewActivity from that intent and drives it by
 * swipe, arrow key, like, likers list and unlike. The second test passes two link forms to
 * FeedPreviewLaunchActivity and follows the intent it starts. Loading is asynchronous, so every
 * check polls a condition with waitFor.
 */
package com.bralelio.appimage.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedPreviewTest {

    @Test
    public void previewSwipesLikesAndListsWhoLiked() throws Exception {
        StandInBackend.start();
        String[] fay = SocialFixture.user("fay");
        String[] gus = SocialFixture.user("gus");
        SocialFixture.publish(fay, "older one #fay");
        // The publish made second is the one the feed card and the intent are expected to show
        // first.
        String newest = SocialFixture.publish(fay, "newest one #fay").getString("publish_id");
        SocialFixture.signInApp(gus);

        // Opened from the #fay feed, whose first card is the newest publish.
        Intent tag = new Intent(RuntimeEnvironment.getApplication(), HashtagActivity.class);
        tag.putExtra(HashtagActivity.EXTRA_HASHTAG, "fay");
        HashtagActivity feed = Robolectric.buildActivity(HashtagActivity.class, tag).setup().get();
        RecyclerView cards = feed.findViewById(R.id.feed_recycler_view);
        // Waits until both cards are attached, because clicking child 0 before the adapter fills
        // would hit nothing.
        waitFor(() -> cards.getChildCount() == 2);
        cards.getChildAt(0).performClick();
        // Robolectric only records the started intent, so the test builds FeedPreviewActivity from
        // it itself.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(newest, intent.getStringExtra(FeedPreviewActivity.KEY_SKETCH_UUID));
        // visible() attaches the window, so the frame is shown before the touch and key events
        // below are dispatched.
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, intent).setup().visible().get();
        TextView title = preview.findViewById(R.id.title);
        waitFor(() -> "newest one #fay".equals(title.getText().toString()));

        // A finger swipe to the left shows the next publish; the arrow key goes back.
        View frame = preview.findViewById(R.id.frame);
        // Every event shares down time t, and each event time is 100 ms after the previous one.
        long t = SystemClock.uptimeMillis();
        // x runs 250, 240, 120, 60 at a fixed y of 200, which is a 190 px drag to the left over
        // 300 ms.
        float[] xs = {250, 240, 120, 60};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // The arguments are down time, event time, action, x, y and meta state 0.
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], xs[i], 200, 0));
        }
        waitFor(() -> "older one #fay".equals(title.getText().toString()));
        frame.requestFocusFromTouch();
        // Only the key's up event is sent, with no down event, and the wait below expects the
        // preview to go back on it.
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        waitFor(() -> "newest one #fay".equals(title.getText().toString()));

        View like = preview.findViewById(R.id.like_icon);
        like.performClick();
        // The wait covers both the server's like count and the end of the icon's animation before
        // the count is clicked.
        waitFor(() -> SocialFixture.item(gus, fay[1], newest).getInt("likes") == 1 && like.getAnimation() == null);
        preview.findViewById(R.id.like_count).performClick();
        // Clicking the like count starts LikesActivity, whose intent is built into a real activity
        // on the next line.
        Intent likes = shadowOf(preview).getNextStartedActivity();
        LikesActivity likers = Robolectric.buildActivity(LikesActivity.class, likes).setup().visible().get();
        ListView list = likers.findViewById(R.id.list);
        // gus alone, above the list's footer
        waitFor(() -> list.getAdapter() != null && list.getCount() - list.getFooterViewsCount() == 1);

        // Liked already: the same button unlikes.
        like.performClick();
        // The count returning to 0 on the server confirms the second click sent an unlike.
        waitFor(() -> SocialFixture.item(gus, fay[1], newest).getInt("likes") == 0);
    }

    @Test
    public void sharedLinkOpensThePreview() throws Exception {
        StandInBackend.start();
        String[] hal = SocialFixture.user("hal");
        String pid = SocialFixture.publish(hal, "shared").getString("publish_id");
        // The share link comes from the server's own item JSON, not from the app.
        String shareUrl = SocialFixture.item(hal, hal[1], pid).getString("share_url");

        for (String link : new String[]{shareUrl, "sketch://feed/" + hal[1] + "/" + pid}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            FeedPreviewLaunchActivity launch = Robolectric.buildActivity(FeedPreviewLaunchActivity.class, view).setup().get();
            // peek leaves the intent in place, so the poll does not consume it before
            // getNextStartedActivity reads it.
            waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
            Intent started = shadowOf(launch).getNextStartedActivity();
            assertEquals(pid, started.getStringExtra(FeedPreviewActivity.KEY_SKETCH_UUID));
            FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, started).setup().get();
            TextView title = preview.findViewById(R.id.title);
            waitFor(() -> "shared".equals(title.getText().toString()));
        }
    }
}
