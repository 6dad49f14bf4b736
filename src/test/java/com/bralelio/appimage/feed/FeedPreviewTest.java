package com.bralelio.appimage.feed;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedPreviewTest {

    @Test
    public void previewSwipesLikesAndListsWhoLiked() throws Exception {
        StandInBackend.start();
        String[] fay = FeedTestData.user("fay");
        String[] gus = FeedTestData.user("gus");
        FeedTestData.publish(fay, "older one");
        String newest = FeedTestData.publish(fay, "newest one");
        FeedTestData.signInApp(gus);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedPreviewActivity.class);
        intent.putExtra(FeedPreviewActivity.KEY_FEED_ID, new FeedId(FeedId.FeedType.USER, fay[1]));
        intent.putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, newest);
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, intent).setup().visible().get();
        TextView title = preview.findViewById(R.id.title);
        FeedTestData.waitFor(() -> "newest one".equals(title.getText().toString()));

        View frame = preview.findViewById(R.id.frame);
        frame.requestFocusFromTouch();
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        FeedTestData.waitFor(() -> "older one".equals(title.getText().toString()));
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        FeedTestData.waitFor(() -> "newest one".equals(title.getText().toString()));

        preview.findViewById(R.id.like_icon).performClick();
        FeedTestData.waitFor(() -> {
            try {
                return FeedTestData.item(gus, fay[1], newest).getInt("likes") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        FeedTestData.waitFor(() -> preview.findViewById(R.id.like_count).hasOnClickListeners());
        preview.findViewById(R.id.like_count).performClick();
        Intent likes = shadowOf(preview).getNextStartedActivity();
        LikesActivity likers = Robolectric.buildActivity(LikesActivity.class, likes).setup().visible().get();
        ListView list = likers.findViewById(R.id.list);
        FeedTestData.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
    }

    @Test
    public void sharedLinkOpensThePreview() throws Exception {
        StandInBackend.start();
        String[] hal = FeedTestData.user("hal");
        String pid = FeedTestData.publish(hal, "shared");
        String shareUrl = FeedTestData.item(hal, hal[1], pid).getString("share_url");

        for (String link : new String[]{shareUrl, "sketch://feed/" + hal[1] + "/" + pid}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            FeedPreviewLaunchActivity launch = Robolectric.buildActivity(FeedPreviewLaunchActivity.class, view).setup().get();
            FeedTestData.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
            Intent started = shadowOf(launch).getNextStartedActivity();
            assertEquals(pid, started.getStringExtra(FeedPreviewActivity.KEY_SKETCH_UUID));
            FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, started).setup().get();
            TextView title = preview.findViewById(R.id.title);
            FeedTestData.waitFor(() -> "shared".equals(title.getText().toString()));
        }
    }
}
