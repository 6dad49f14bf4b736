/*
 * Runs the comment flow end to end against the backend started by StandInBackend: jo publishes,
 * ivy comments and sets her username, and jo, signed into the app, opens the publish in
 * FeedPreviewActivity and from there CommentsActivity. The test posts a reply through the UI,
 * checks the stored text by reading the comments back over the API, then deletes the reply through
 * the row's long-press menu. option() and shown() wrap the dialog steps, and waitFor polls because
 * both the list and the backend answer asynchronously.
 */
package com.bralelio.appimage.feed;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONArray;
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
public class CommentsTest {

    @Test
    public void replyWithMentionAndHashtagThenDeleteIt() throws Exception {
        StandInBackend.start();
        String[] jo = SocialFixture.user("jo");
        String[] ivy = SocialFixture.user("ivy");
        String pid = SocialFixture.publish(jo, "comment me").getString("publish_id");
        SocialFixture.call(ivy, HttpApiRequest.Method.POST, "users/" + jo[1] + "/publishes/" + pid + "/comments", "text", "hi");
        SocialFixture.call(ivy, HttpApiRequest.Method.PUT, "users/" + ivy[1], "username", "ivy");
        SocialFixture.signInApp(jo);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedPreviewActivity.class);
        intent.putExtra(FeedPreviewActivity.KEY_FEED_ID, new FeedId(FeedId.FeedType.USER, jo[1]));
        intent.putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, pid);
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, intent).setup().get();
        waitFor(() -> "comment me".equals(((TextView) preview.findViewById(R.id.title)).getText().toString()));
        preview.findViewById(R.id.comment_icon).performClick();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().visible().get();

        CommentEditText input = comments.findViewById(R.id.comments_text);
        // An empty comment is refused: nothing is sent, so the button is not held while posting.
        comments.findViewById(R.id.comments_post_button).performClick();
        assertTrue(comments.findViewById(R.id.comments_post_button).isEnabled());

        // Reply to ivy's comment: the reply starts with a mention of her.
        ListView list = comments.findViewById(R.id.comments_list);
        // Two header rows plus ivy's comment make 3.
        waitFor(() -> list.getCount() == 3);
        // Replying to row 2, ivy's comment, puts her mention into the input first, so the appended
        // text follows it.
        option(list, 2, 0);
        input.append("thanks #sky");
        comments.findViewById(R.id.comments_post_button).performClick();
        // The API is polled until the reply is stored beside ivy's comment, making 2.
        waitFor(() -> comments(jo, pid).length() == 2);
        // The mention goes out as the user's id between the embedding marks the app puts around it.
        assertEquals("\u202a[u:" + ivy[1] + "]\u202c thanks #sky", comments(jo, pid).optJSONObject(0).optString("text"));

        // Delete it again.
        // Both comments listed after the two headers (not the preview row shown while posting).
        waitFor(() -> list.getCount() == 4 && list.getItemAtPosition(3) instanceof Comment);
        int mine = 2;
        while (!((Comment) list.getItemAtPosition(mine)).text.endsWith("#sky")) mine++;
        option(list, mine, 2);
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> comments(jo, pid).length() == 1);
    }

    /** Long-presses a comment row and picks an option of its menu (0 reply, 2 delete). */
    private static void option(ListView list, int row, int option) throws Exception {
        // The listener is called with a null view, so it has to work from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        AlertDialog options = (AlertDialog) shown();
        options.getListView().performItemClick(null, option, 0);
        // Waiting for the menu to close keeps the next shown() from returning this same dialog.
        waitFor(() -> !options.isShowing());
    }

    private static Dialog shown() throws Exception {
        // Polls until a dialog exists and is showing, then returns it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static JSONArray comments(String[] user, String pid) throws Exception {
        // Reads the publish's comments straight from the backend as the given user.
        return SocialFixture.call(user, HttpApiRequest.Method.GET,
                "users/" + user[1] + "/publishes/" + pid + "/comments").json.getJSONArray("data");
    }
}
