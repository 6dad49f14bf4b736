/*
 * Opens ProfileActivity for users made on the backend. setUp creates Alice and Bob, publishes two
 * sketches of Bob (the second allowing edits) and signs the app in as Alice; the @After hook signs
 * it out. open() builds the activity for a user id and waits until the pager shows a name.
 * fragment() gives tests the options handler, and clickDialog() clicks a button of the newest
 * alert dialog. Results are checked in the views and also on the server through SocialFixture.call
 * with Alice's token. mServer exposes the follow limit and the stored reports; one test changes
 * the limit and restores it in finally.
 */
package com.bralelio.appimage.profile;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.collaboration.CollabListActivity;
import com.bralelio.appimage.feed.FeedFollowActivity;
import com.bralelio.appimage.feed.FollowLimitDialog;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Jobs: view a profile; follow and unfollow with the followers list and the follow limit; block; report a profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The StandIn from start(); its followLimit and reports fields are used directly.
     */
    private StandIn mServer;
    private String[] mAlice;
    private String[] mBob;

    @Before
    public void setUp() throws Exception {
        mServer = StandInBackend.start();
        mAlice = SocialFixture.user("Alice");
        mBob = SocialFixture.user("Bob");
        SocialFixture.publish(mBob, "first");
        // Only this publish allows edits, which matches the collaboration count of 1 that the
        // tests expect for Bob.
        SocialFixture.publish(mBob, "second", "allow_edits", "true");
        SocialFixture.signInApp(mAlice);
    }

    /**
     * Returns the controller rather than the activity, so a test can recreate it.
     */
    private ActivityController<ProfileActivity> open(String[] user) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.KEY_USER_ID, user[1]);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        Activity a = controller.get();
        // The profile loads in the background, so the wait lasts until the pager exists and the
        // name is non-empty.
        waitFor(() -> a.findViewById(R.id.profile_viewpager) != null
                && ((TextView) pager(a).findViewById(R.id.profile_name)).getText().length() > 0);
        return controller;
    }

    private static View pager(Activity a) {
        return a.findViewById(R.id.profile_viewpager);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ProfileFragment fragment(Activity a) {
        return (ProfileFragment) a.getFragmentManager().findFragmentByTag(ProfileFragment.TAG);
    }

    /**
     * Idling first runs the posted step that shows the dialog; button is a DialogInterface button
     * constant.
     */
    private static void clickDialog(int button) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    @Test
    public void anotherUsersProfileShowsCountsSketchesAndCollaborations() throws Exception {
        ProfileActivity a = open(mBob).get();
        assertEquals("Bob", ((TextView) pager(a).findViewById(R.id.profile_name)).getText().toString());
        // Bob has one edit-allowing publish and no followers yet.
        assertEquals("1", text(a, R.id.profile_collab_count));
        assertEquals("0", text(a, R.id.profile_followers_count));
        RecyclerView sketches = a.findViewById(R.id.profile_recycler_view);
        // the header and Bob's two publishes
        waitFor(() -> sketches.getAdapter().getItemCount() == 3);

        // The click starts CollabListActivity, which is built from the recorded intent.
        a.findViewById(R.id.profile_collabs_container).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CollabListActivity.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(CollabListActivity.class, next).setup().get();
        ListView collabs = list.findViewById(R.id.collab_list);
        // Rows minus footers gives the real entries; only the edit-allowing publish counts.
        waitFor(() -> collabs.getAdapter() != null && collabs.getCount() - collabs.getFooterViewsCount() == 1);
    }

    @Test
    public void ownProfileShowsCountsAndSketchesAndNoFollowButton() throws Exception {
        SocialFixture.publish(mAlice, "mine", "allow_edits", "true");
        ProfileActivity a = open(mAlice).get();
        assertEquals("Alice", ((TextView) pager(a).findViewById(R.id.profile_name)).getText().toString());
        // The check accepts both INVISIBLE and GONE.
        assertTrue(pager(a).findViewById(R.id.profile_follow).getVisibility() != View.VISIBLE);
        // my own profile comes through UserInfo, not the other users' load
        waitFor(() -> "1".equals(text(a, R.id.profile_collab_count)));
        RecyclerView sketches = a.findViewById(R.id.profile_recycler_view);
        // The header plus Alice's single publish makes 2.
        waitFor(() -> sketches.getAdapter().getItemCount() == 2);
    }

    @Test
    public void followAndUnfollowUpdateTheCountAndTheFollowersList() throws Exception {
        ProfileActivity a = open(mBob).get();
        View follow = pager(a).findViewById(R.id.profile_follow);
        View following = pager(a).findViewById(R.id.profile_following);
        follow.performClick();
        // The following button becomes enabled once the server has accepted the follow.
        waitFor(following::isEnabled);
        assertEquals("1", text(a, R.id.profile_followers_count));

        // Bob's followers (Alice, Carol) and Alice's following (Bob, Carol), filtered by name
        String[] carol = SocialFixture.user("Carol");
        SocialFixture.call(carol, HttpApiRequest.Method.POST, "users/" + mBob[1] + "/followers/");
        SocialFixture.call(mAlice, HttpApiRequest.Method.POST, "users/" + carol[1] + "/followers/");
        // Each pair is the action and the user id that FeedFollowActivity lists for.
        String[][] lists = {{FeedFollowActivity.ACTION_SHOW_FOLLOWERS, mBob[1]}, {FeedFollowActivity.ACTION_SHOW_FOLLOWING, mAlice[1]}};
        for (String[] show : lists) {
            Intent intent = new Intent(show[0]).setClass(a, FeedFollowActivity.class).putExtra("user_id", show[1]);
            Activity follows = Robolectric.buildActivity(FeedFollowActivity.class, intent).setup().get();
            ListView list = follows.findViewById(R.id.list);
            waitFor(() -> list.getCount() - list.getFooterViewsCount() == 2);
            // Expanding the find item shows the search field inside its action view.
            MenuItem find = shadowOf(follows).getOptionsMenu().findItem(R.id.find);
            find.expandActionView();
            ((EditText) find.getActionView().findViewById(R.id.search_text)).setText("Car");
            // "Car" leaves one row; getView(0, ...) builds that row so its name can be read.
            waitFor(() -> list.getCount() - list.getFooterViewsCount() == 1 && "Carol".equals(
                    ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.user_name)).getText().toString()));
        }

        following.performClick();
        // Tapping following asks for confirmation, and the positive button confirms the unfollow.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(follow::isEnabled);
        assertEquals("0", text(a, R.id.profile_followers_count));
        // include=by_me makes the server report Alice's relation to Bob.
        JSONObject bob = SocialFixture.call(mAlice, HttpApiRequest.Method.GET, "users/" + mBob[1], "include", "by_me").json;
        assertEquals(false, bob.getJSONObject("by_me").getBoolean("followed"));
    }

    @Test
    public void aRefusedFollowRollsTheCountBackAndShowsTheFollowLimit() throws Exception {
        // W14: the optimistic +1 stayed after the server refused the follow
        mServer.followLimit = 0;
        try {
            ProfileActivity a = open(mBob).get();
            View follow = pager(a).findViewById(R.id.profile_follow);
            follow.performClick();
            // After the refusal the follow button must be visible and enabled again.
            waitFor(() -> follow.getVisibility() == View.VISIBLE && follow.isEnabled());
            assertEquals("0", text(a, R.id.profile_followers_count));
            // at the limit a toast names it; over it (Alice follows Carol) the limit dialog shows
            assertEquals(a.getString(R.string.follow_limit2, 0), ShadowToast.getTextOfLatestToast());
            // The limit is raised only for this API call, so that Alice can follow Carol, and is
            // set back to 0 for the next click.
            mServer.followLimit = 1000;
            SocialFixture.call(mAlice, HttpApiRequest.Method.POST, "users/" + SocialFixture.user("Carol")[1] + "/followers/");
            mServer.followLimit = 0;
            follow.performClick();
            // The dialog fragment is found by its tag once the second refusal arrives.
            waitFor(() -> a.getFragmentManager().findFragmentByTag(FollowLimitDialog.TAG) != null);
            assertTrue(((DialogFragment) a.getFragmentManager().findFragmentByTag(FollowLimitDialog.TAG)).getDialog().isShowing());
            assertEquals("0", text(a, R.id.profile_followers_count));
        } finally {
            // In finally, so the limit set here does not outlast the test even when an assertion
            // fails.
            mServer.followLimit = 1000;
        }
    }

    @Test
    public void blockAndUnblockKeepTheFollowStateAndReachTheServer() throws Exception {
        // The controller is kept so the activity can be recreated later.
        ActivityController<ProfileActivity> controller = open(mBob);
        ProfileActivity a = controller.get();
        fragment(a).onOptionsItemSelected(new RoboMenuItem(R.id.profile_option_block));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Polls the server until by_me.blocked is true.
        waitFor(() -> SocialFixture.call(mAlice, HttpApiRequest.Method.GET, "users/" + mBob[1], "include", "by_me")
                .json.getJSONObject("by_me").getBoolean("blocked"));

        // W11: blocking marked the user as followed, so the restored profile showed "following"
        waitFor(() -> fragment(a).isAdded());
        // recreate() rebuilds the activity from its saved state; the wait after it needs the
        // follow button shown, not following.
        controller.recreate();
        ProfileActivity b = controller.get();
        waitFor(() -> pager(b).findViewById(R.id.profile_follow).getVisibility() == View.VISIBLE);

        // Unblocking needs no dialog click; the test polls until the server clears blocked.
        fragment(b).onOptionsItemSelected(new RoboMenuItem(R.id.profile_option_unblock));
        waitFor(() -> !SocialFixture.call(mAlice, HttpApiRequest.Method.GET, "users/" + mBob[1], "include", "by_me")
                .json.getJSONObject("by_me").getBoolean("blocked"));
    }

    @Test
    public void reportAProfilesStatus() throws Exception {
        ProfileActivity a = open(mBob).get();
        // Counting first means only this test's report is checked, whatever is already stored.
        int before = mServer.reports.size();
        fragment(a).onOptionsItemSelected(new RoboMenuItem(R.id.profile_option_report));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radiobutton_status)).setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.report_details_message)).setText("rude");
        ((RadioButton) report.findViewById(R.id.radiobutton_inappropriate)).setChecked(true);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mServer.reports.size() == before + 1);
        // The first new report names status as the reported item.
        assertEquals("status", mServer.reports.get(before).get("reported_item"));
    }
}
