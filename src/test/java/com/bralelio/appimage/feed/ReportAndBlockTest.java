/*
 * Covers blocking and unblocking a comment's author and reporting a sketch. The preview helper
 * creates Jo's publish with a "hi" comment by Ivy, signs in as Jo, opens the preview and waits for
 * its title. It also stores both users and the publish id in fields for the checks. The block test
 * goes through the comment's long-click menu and checks the by_me.blocked flag from Jo's view. The
 * report test fills the report dialog and checks the server's reports list.
 */
package com.bralelio.appimage.feed;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Job: block and unblock a user from their comment, and report a sketch from the preview. */
@RunWith(RobolectricTestRunner.class)
public class ReportAndBlockTest {
    /**
     * These fields are set by preview(), which each test calls first.
     */
    private String[] mJo;
    private String[] mIvy;
    private String mPid;

    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    private FeedPreviewActivity preview() throws Exception {
        StandInBackend.start();
        mJo = SocialFixture.user("Jo");
        mIvy = SocialFixture.user("Ivy");
        mPid = SocialFixture.publish(mJo, "comment me").getString("publish_id");
        // Ivy posts the "hi" comment before Jo signs in to the app.
        SocialFixture.call(mIvy, HttpApiRequest.Method.POST, "users/" + mJo[1] + "/publishes/" + mPid + "/comments", "text", "hi");
        SocialFixture.signInApp(mJo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedPreviewActivity.class)
                .putExtra(FeedPreviewActivity.KEY_FEED_ID, new FeedId(FeedId.FeedType.USER, mJo[1]))
                .putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, mPid);
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, intent).setup().get();
        waitFor(() -> "comment me".equals(((TextView) preview.findViewById(R.id.title)).getText().toString()));
        return preview;
    }

    /**
     * Polls until a dialog is showing, then returns the latest one.
     */
    private static Dialog shown() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void blockTheAuthorOfAComment() throws Exception {
        FeedPreviewActivity preview = preview();
        preview.findViewById(R.id.comment_icon).performClick();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().visible().get();
        ListView list = comments.findViewById(R.id.comments_list);
        // Three rows are listed, with Ivy's comment at position 2.
        waitFor(() -> list.getCount() == 3);
        // Calls the long-click listener directly with a null view and id 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        // reply, copy, delete (Jo owns the sketch), block
        ((AlertDialog) shown()).getListView().performItemClick(null, 3, 0);
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // GETs Ivy's user with include=by_me as Jo and reads the blocked flag.
        waitFor(() -> SocialFixture.call(mJo, HttpApiRequest.Method.GET, "users/" + mIvy[1], "include", "by_me")
                .json.getJSONObject("by_me").getBoolean("blocked"));
        // the comments reload with him blocked: the same menu unblocks him, without asking
        waitFor(() -> ((Comment) list.getItemAtPosition(2)).user.blocked);
        // The same long-click and menu item unblock without a confirm dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        ((AlertDialog) shown()).getListView().performItemClick(null, 3, 0);
        waitFor(() -> !SocialFixture.call(mJo, HttpApiRequest.Method.GET, "users/" + mIvy[1], "include", "by_me")
                .json.getJSONObject("by_me").getBoolean("blocked"));
    }

    @Test
    public void reportASketch() throws Exception {
        FeedPreviewActivity preview = preview();
        // start() returns the running server, whose reports list is shared across tests, so the
        // count before the report is recorded.
        StandIn server = StandInBackend.start();
        int before = server.reports.size();
        // Invokes the report menu handler directly with a RoboMenuItem.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.report));
        AlertDialog report = (AlertDialog) shown();
        ((RadioButton) report.findViewById(R.id.radiobutton_inappropriate)).setChecked(true);
        ((TextView) report.findViewById(R.id.report_details_message)).setText("not a drawing");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.size() == before + 1);
        // Index before holds the new report, and the "inappropriate" choice is sent as type
        // "offensive".
        assertEquals("offensive", server.reports.get(before).get("type"));
    }
}
