/*
 * Publishes a local sketch twice through PublishActivity, first with "allow edits" on and then
 * off. It checks through the API that the newest publish comes first and that only the first has a
 * collaboration_id. A #sun feed opened first must gain the matching publish without reopening. The
 * test then opens the #moon publish in FeedPreviewActivity, edits its caption through the edit
 * menu, and deletes it through the delete menu and its confirm dialog. send fills the screen and
 * taps send, and publishes reads the user's list from the server.
 */
package com.bralelio.appimage.feed;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;

import com.bralelio.appimage.PublishActivity;
import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    @Test
    public void publishWithAndWithoutEditsThenEditCaptionAndDelete() throws Exception {
        StandInBackend.start();
        String[] kim = SocialFixture.user("kim");
        SocialFixture.signInApp(kim);
        // The rules flag is set before PublishActivity is built.
        Settings.getInstance().setBool("community_rules_accepted", true);
        long id = StandInBackend.localSketch(RuntimeEnvironment.getApplication(), "<sketch>k</sketch>").getId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class);
        // The publish screen gets the local sketch as SKETCH_CONTENT_URI with its row id appended.
        intent.setData(ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id));

        // A #sun feed already on screen shows the new publish once it is sent.
        Intent tag = new Intent(RuntimeEnvironment.getApplication(), HashtagActivity.class);
        tag.putExtra(HashtagActivity.EXTRA_HASHTAG, "sun");
        RecyclerView sunFeed = Robolectric.buildActivity(HashtagActivity.class, tag).setup().get()
                .findViewById(R.id.feed_recycler_view);
        // Both the server list and the open #sun feed start empty.
        waitFor(() -> publishes(kim).length() == 0 && sunFeed.getAdapter().getItemCount() == 0);

        send(Robolectric.buildActivity(PublishActivity.class, intent).setup().get(), "a #sun", true);
        waitFor(() -> publishes(kim).length() == 1);
        // The already open #sun feed must gain the new publish on its own.
        waitFor(() -> sunFeed.getAdapter().getItemCount() == 1);
        send(Robolectric.buildActivity(PublishActivity.class, intent).setup().get(), "a #moon", false);
        waitFor(() -> publishes(kim).length() == 2);
        // The server list is newest first, so index 0 is the #moon publish.
        JSONObject moon = publishes(kim).getJSONObject(0);
        JSONObject sun = publishes(kim).getJSONObject(1);
        assertEquals("a #sun", sun.getString("title"));
        // Only the publish sent with allow edits on has a collaboration_id.
        assertTrue(!sun.isNull("collaboration_id"));
        assertTrue(moon.isNull("collaboration_id"));

        Intent show = new Intent(RuntimeEnvironment.getApplication(), FeedPreviewActivity.class);
        show.putExtra(FeedPreviewActivity.KEY_FEED_ID, new FeedId(FeedId.FeedType.USER, kim[1]));
        show.putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, moon.getString("publish_id"));
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, show).setup().visible().get();
        waitFor(() -> "a #moon".equals(((android.widget.TextView) preview.findViewById(R.id.title)).getText().toString()));
        // Rebuilds the options menu once the publish has loaded, before its edit item is clicked.
        preview.invalidateOptionsMenu();
        shadowOf(preview).clickMenuItem(R.id.edit);
        Activity edit = Robolectric.buildActivity(PublishActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        send(edit, "a #star", false);
        // The edited publish keeps index 0 and only its title changes.
        waitFor(() -> "a #star".equals(publishes(kim).optJSONObject(0).optString("title")));

        // Delete opens a confirm dialog, and the publish is removed only after its positive button
        // is clicked.
        shadowOf(preview).clickMenuItem(R.id.delete);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One of the two publishes remains.
        waitFor(() -> publishes(kim).length() == 1);
    }

    /** Types the caption, sets "allow edits" and sends from the publish screen. */
    private static void send(Activity publish, String caption, boolean allowEdits) throws Exception {
        CommentEditText captionEdit = publish.findViewById(R.id.share_feed_caption);
        // The caption field is waited on until enabled before text is typed.
        waitFor(captionEdit::isEnabled);
        captionEdit.setText(caption);
        ((Switch) publish.findViewById(R.id.start_collab_switch)).setChecked(allowEdits);
        // The menu is rebuilt after the caption and switch change so the send item is current.
        publish.invalidateOptionsMenu();
        shadowOf(publish).clickMenuItem(R.id.send);
        // Sending finishes the screen at once, so callers poll the server for the result.
        assertTrue(publish.isFinishing());
    }

    private static JSONArray publishes(String[] user) throws Exception {
        // GETs users/{id}/publishes as that user and returns its "data" array.
        return SocialFixture.call(user, HttpApiRequest.Method.GET, "users/" + user[1] + "/publishes").json.getJSONArray("data");
    }
}
