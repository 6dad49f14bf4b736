/*
 * Drives the collab screens end to end against StandInBackend, with users made, published for and
 * signed in through SocialFixture, and waitFor polling until each condition holds. The first test
 * publishes an editable original and a child version, opens CollabActivity, follows the collab
 * through its fragment, then goes create version, SketchEditorActivity, Done, Share and
 * PublishActivity, and waits until the server lists three publishes. The second passes an install
 * referrer carrying a legacy invite link to CampaignReceiver and follows the dashboard's ticket
 * dialog into the collab. The third asks for a user the backend doesn't know. The @After sign-out
 * keeps one test's app session out of the next.
 */
package com.bralelio.appimage.collaboration;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralelio.appimage.DoneFragment;
import com.bralelio.appimage.PublishActivity;
import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.campaign.CampaignReceiver;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Jobs: a collab page with its versions, following it and a new version from the editor; a legacy
 * collaboration joined by its invite link; the users that collab pages show.
 */
@RunWith(RobolectricTestRunner.class)
public class CollabTest {

    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    @Test
    public void collabPageShowsItsVersionsFollowsItAndTakesAVersionFromTheEditor() throws Exception {
        // Each test starts the backend before it makes any user.
        StandInBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        String[] bob = SocialFixture.user("Bob");
        String[] alice = SocialFixture.user("Alice");
        // the original is a sketch that the editor can open
        File zip = File.createTempFile("collab", ".zip");
        // The local sketch is exported to the zip that Bob uploads as the resource of his publish;
        // with allow_edits the response carries the collaboration_id read below.
        LocalStorage.getInstance(app).exportData(StandInBackend.localSketch(app,
                "<sketch version=\"7\" width=\"300\" height=\"200\"/>").getId(), zip, null);
        JSONObject first = SocialFixture.publish(bob, "start", "allow_edits", "true",
                "resource_key", SocialFixture.upload(bob, zip));
        String collabId = first.getString("collaboration_id");
        // Alice's publish names Bob's as its parent, giving the collab two versions.
        SocialFixture.publish(alice, "my version", "parent_id", first.getString("publish_id"));
        // The app runs as Alice, who follows the collab and adds the third version.
        SocialFixture.signInApp(alice);

        // The header's backdrop (it enables "create version") is already in the process-wide image
        // cache, as after the feed showed it: the test does not wait on the shared image threads.
        String backdrop = SocialFixture.call(alice, HttpApiRequest.Method.GET, "collabs/" + collabId).json.getString("preview_url");
        // The cached entry is a blank 300×200 bitmap, the sketch's size, keyed by the backdrop URL
        // the server reports.
        GlobalFutureImageCache.getInstance().put(backdrop, new SketchFuture<>(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));

        // The second test opens the same activity with LEGACY_COLLAB instead of COLLAB.
        Intent intent = new Intent(app, CollabActivity.class)
                .putExtra(CollabActivity.EXTRA_COLLABORATION_ID, collabId)
                .putExtra(CollabActivity.EXTRA_COLLABORATION_TYPE, FeedId.FeedType.COLLAB);
        Activity a = Robolectric.buildActivity(CollabActivity.class, intent).setup().get();
        RecyclerView versions = a.findViewById(R.id.collab_recycler_view);
        // a header and the two versions
        waitFor(() -> versions.getAdapter().getItemCount() == 3);

        CollabFragment fragment = (CollabFragment) a.getFragmentManager().findFragmentByTag(CollabFragment.TAG);
        // The follow goes straight to the fragment with a RoboMenuItem; success is read from the
        // server's followed flag, not from the UI.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.follow));
        waitFor(() -> SocialFixture.call(alice, HttpApiRequest.Method.GET, "collabs/" + collabId)
                .json.getBoolean("followed"));

        // a new version from the original: the editor downloads it, Done > Share publishes it
        Settings.getInstance().setBool("community_rules_accepted", true);
        // A created and started service instance is registered as the binder that a bind to
        // StorageService returns, so the editor reaches this one.
        StorageService storage = Robolectric.buildService(StorageService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StorageService.class), storage.onBind(new Intent()));
        View createVersion = a.findViewById(R.id.collab_create_version_btn);
        waitFor(createVersion::isEnabled);
        createVersion.performClick();
        // The click only records the intent; the editor is built from it by hand.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(SketchEditorActivity.class.getName(), edit.getComponent().getClassName());
        SketchEditorActivity editor = Robolectric.buildActivity(SketchEditorActivity.class, edit).setup().get();
        String parent = first.getString("publish_id");
        // The editor is ready when its progress view is gone and local storage holds a sketch
        // whose parent uuid is Bob's publish id.
        waitFor(() -> editor.findViewById(R.id.progress).getVisibility() == View.GONE
                && LocalStorage.getInstance(app).debugList().stream().anyMatch(m -> parent.equals(m.getParentUuid())));
        ArrayList<View> done = new ArrayList<>();
        // Done is found by its content description.
        editor.getWindow().getDecorView().findViewsWithText(done, app.getString(R.string.editor_tool_done),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        done.get(0).performClick();
        waitFor(() -> editor.getFragmentManager().findFragmentByTag(DoneFragment.TAG) != null);
        // Share starts PublishActivity from the editor; its intent arrives later, so it is caught
        // inside waitFor.
        editor.getFragmentManager().findFragmentByTag(DoneFragment.TAG).getView().findViewById(R.id.share).performClick();
        Intent[] send = new Intent[1];
        // The one-element array lets the lambda store the intent, since a captured local must be
        // effectively final.
        waitFor(() -> (send[0] = shadowOf(editor).getNextStartedActivity()) != null);
        Activity publish = Robolectric.buildActivity(PublishActivity.class, send[0]).setup().get();
        ((EditText) publish.findViewById(R.id.share_feed_caption)).setText("from the original");
        publish.invalidateOptionsMenu();
        shadowOf(publish).clickMenuItem(R.id.send);
        // The publish screen's result is handed to the editor by hand, since each activity here
        // was built on its own.
        shadowOf(editor).receiveResult(send[0], Activity.RESULT_OK, shadowOf(publish).getResultIntent());
        // Three publishes: Bob's original, Alice's first version and the one just sent.
        waitFor(() -> SocialFixture.call(alice, HttpApiRequest.Method.GET, "collabs/" + collabId + "/publishes")
                .json.getJSONArray("data").length() == 3);
    }

    @Test
    public void aLegacyCollaborationIsJoinedByItsInviteLink() throws Exception {
        StandInBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        String[] bob = SocialFixture.user("Bob");
        // A legacy collaboration comes from POST collaborations/ with a resource key and a preview
        // key, both uploads given null.
        JSONObject legacy = SocialFixture.call(bob, HttpApiRequest.Method.POST, "collaborations/",
                "resource_key", SocialFixture.upload(bob, null), "preview_key", SocialFixture.upload(bob, null)).json;
        String collabId = legacy.getString("collaboration_id");
        // Alice, not Bob, receives the invite.
        SocialFixture.signInApp(SocialFixture.user("Alice"));

        // the app store hands the invite link over when the app is installed from it
        new CampaignReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                "utm_source%3Dcollaboration_url%26utm_content%3D" + legacy.getString("share_url")));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DialogFragment[] ticket = new DialogFragment[1];
        // Polls until the ticket dialog is attached and its message names Bob; ticket[0] keeps the
        // dialog for the click below.
        waitFor(() -> {
            ticket[0] = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag(CollaborationTicketDialog.TAG);
            TextView message = ticket[0] == null ? null : ticket[0].getDialog().findViewById(R.id.ticket_message);
            return message != null && message.getText().toString().contains("Bob");
        });
        ticket[0].getDialog().findViewById(R.id.join_button).performClick();
        Intent join = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CollabActivity.class.getName(), join.getComponent().getClassName());
        // The join intent must mark the collab as legacy.
        assertEquals(FeedId.FeedType.LEGACY_COLLAB, join.getSerializableExtra(CollabActivity.EXTRA_COLLABORATION_TYPE));
        Activity a = Robolectric.buildActivity(CollabActivity.class, join).setup().get();
        RecyclerView versions = a.findViewById(R.id.collab_recycler_view);
        // a header and bob's sketch
        waitFor(() -> versions.getAdapter().getItemCount() == 2);
    }

    @Test
    public void anUnknownUserIsNotCachedAsAUser() throws Exception {
        // W10: a 404 body was parsed as a user and cached for 12 hours
        StandInBackend.start();
        SocialFixture.signInApp(SocialFixture.user("Alice"));
        Context context = RuntimeEnvironment.getApplication();
        // An unknown id must give null even with USE_CACHE, and must leave no collab_users/json
        // file for that id in the cache directory.
        CollabServer server = CollabUtils.newServerConnection(context);
        assertNull(server.loadUser("0badf00d", CollabServer.CachePolicy.USE_CACHE, 15));
        assertFalse(new File(context.getCacheDir(), "collab_users/json/0badf00d").exists());
    }
}
