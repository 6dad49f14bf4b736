/*
 * Drives the @ and # suggestion flow on two screens against StandInBackend: the publish caption,
 * whose suggestions sit in a child fragment of the publish dialog, and the comment box, whose
 * suggestions show in a list popup. Each test creates a uniquely named user who publishes a
 * uniquely named tag, then signs in as another user. It types a prefix, polls with waitFor until
 * the wanted row appears, clicks it and checks the completed text. list finds the caption's list
 * and row finds an entry by its text, so clicks target rows by content, not by position.
 */
package com.bralelio.appimage.feed;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.PublishActivity;
import com.bralelio.appimage.PublishDialogFragment;
import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Job: the @ and # suggestions while typing a caption or a comment. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    /**
     * Runs after each test, so a sign-in made by one test does not carry into the next.
     */
    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    /** The suggestion list of the caption, or null while none shows. */
    private static ListView list(Activity a) {
        // The dialog lookup is dereferenced without a check, so this must only be called once the
        // publish dialog exists, or it throws a NullPointerException.
        Fragment list = a.getFragmentManager().findFragmentByTag(PublishDialogFragment.TAG)
                .getChildFragmentManager().findFragmentById(R.id.suggestions_container);
        // A missing child fragment and one whose view is not yet created both give null, which row
        // turns into -1, so waitFor keeps polling.
        return list == null || list.getView() == null ? null : list.getView().findViewById(R.id.list);
    }

    /** The row of rows whose view id shows text (a tag without its #), or -1. */
    private static int row(ListView rows, int id, String text) {
        // Stops before the footer rows, which come last in getCount and hold no entries; a null
        // list gives -1 at once. For example, 5 rows with 1 footer scans indexes 0 to 3.
        for (int i = 0; rows != null && i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            // Builds each row through the adapter instead of reading laid-out children, so rows
            // that are not drawn still count.
            TextView view = rows.getAdapter().getView(i, null, rows).findViewById(id);
            // Removing every # lets one comparison match a tag row whether or not it shows the #
            // prefix; a row without the view id is skipped.
            if (view != null && view.getText().toString().replace("#", "").equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void atAndHashSuggestUsersAndTagsAndThePickCompletesTheCaption() throws Exception {
        StandInBackend.start();
        // nanoTime suffixes make the user and the tag unique among tests sharing the backend, so
        // no earlier data or prefix cache can supply the match.
        String name = "Abby" + System.nanoTime();
        String tag = "tart" + System.nanoTime();
        String[] abby = SocialFixture.user(name);
        // Publishing a caption that holds the tag gives the # search a hit; the publish is deleted
        // when the test ends.
        JSONObject publish = SocialFixture.publish(abby, "a #" + tag);
        SocialFixture.signInApp(SocialFixture.user("Kim"));
        // PublishActivity is opened on a local sketch, whose id is appended to the sketch content
        // URI as the intent data.
        long id = StandInBackend.localSketch(RuntimeEnvironment.getApplication(), "<sketch>k</sketch>").getId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)
                .setData(ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id));
        Activity a = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
        CommentEditText caption = a.findViewById(R.id.share_feed_caption);

        // The caption text before the pick comes only from this button plus "ab"; after the pick
        // it must read "@" + name + " ", so the typed prefix is replaced, not kept.
        a.findViewById(R.id.tag_user).performClick();
        caption.append("ab");
        waitFor(() -> row(list(a), R.id.user_name, name) >= 0);
        // Clicks the row found by content, because other users whose names start with "ab" may
        // come before it.
        list(a).performItemClick(null, row(list(a), R.id.user_name, name), 0);
        assertEquals("@" + name + " ", caption.getText().toString());

        // The # is typed right after the space left by the user pick; the result must keep the
        // mention and add the tag.
        caption.append("#ta");
        waitFor(() -> row(list(a), R.id.name, tag) >= 0);
        list(a).performItemClick(null, row(list(a), R.id.name, tag), 0);
        assertEquals("@" + name + " #" + tag + " ", caption.getText().toString());
        // the stand-in serves every test: its top hashtags are feed tabs elsewhere
        SocialFixture.call(abby, HttpApiRequest.Method.DELETE, "users/" + abby[1] + "/publishes/" + publish.getString("publish_id"));
    }

    /**
     * Same flow in CommentsActivity, whose suggestions show in a ListPopupWindow read through
     * Robolectric's shadow; both user and tag rows are matched on R.id.name there.
     */
    @Test
    public void atAndHashInACommentSuggestUsersAndTagsInAPopupAndThePickCompletesTheComment() throws Exception {
        StandInBackend.start();
        String name = "Abe" + System.nanoTime();
        String tag = "tab" + System.nanoTime();
        String[] abe = SocialFixture.user(name);
        JSONObject publish = SocialFixture.publish(abe, "a #" + tag);
        String[] kim = SocialFixture.user("Kim");
        // Kim's own publish is the one the preview opens and comments on.
        String pid = SocialFixture.publish(kim, "comment me").getString("publish_id");
        SocialFixture.signInApp(kim);
        Intent show = new Intent(RuntimeEnvironment.getApplication(), FeedPreviewActivity.class)
                .putExtra(FeedPreviewActivity.KEY_FEED_ID, new FeedId(FeedId.FeedType.USER, kim[1]))
                .putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, pid);
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, show).setup().get();
        // Waits for the publish title to load before the comment icon is tapped.
        waitFor(() -> "comment me".equals(((TextView) preview.findViewById(R.id.title)).getText().toString()));
        preview.findViewById(R.id.comment_icon).performClick();
        // The comments screen is built from the intent the preview started, then made visible.
        Activity comments = Robolectric.buildActivity(CommentsActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().visible().get();
        CommentEditText input = comments.findViewById(R.id.comments_text);

        // user searches are cached per prefix for minutes: the caption test's "ab" holds no Abe
        input.append("@abe");
        // The latest popup may not exist yet or may still show an earlier list, so the wait checks
        // both that it exists and that it holds the user.
        waitFor(() -> ShadowListPopupWindow.getLatestListPopupWindow() != null
                && row(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), R.id.name, name) >= 0);
        ListView users = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        users.performItemClick(null, row(users, R.id.name, name), 0);
        assertEquals("@" + name + " ", input.getText().toString());

        // tag searches are cached per prefix too: the caption test's "ta" holds no "tab" tag
        input.append("#tab");
        // The latest popup is read again on each poll, so the list shown after "#tab" is the one
        // searched.
        waitFor(() -> row(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), R.id.name, tag) >= 0);
        ListView tags = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        tags.performItemClick(null, row(tags, R.id.name, tag), 0);
        assertEquals("@" + name + " #" + tag + " ", input.getText().toString());
        // Only the tag-bearing publish is deleted; Kim's publish is left in place.
        SocialFixture.call(abe, HttpApiRequest.Method.DELETE, "users/" + abe[1] + "/publishes/" + publish.getString("publish_id"));
    }
}
