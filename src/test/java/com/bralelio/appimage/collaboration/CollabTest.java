package com.bralelio.appimage.collaboration;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** Job: a collab page with its versions and following it; the users that collab pages show. */
@RunWith(RobolectricTestRunner.class)
public class CollabTest {

    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    @Test
    public void collabPageShowsItsVersionsAndFollowsIt() throws Exception {
        StandInBackend.start();
        String[] bob = SocialFixture.user("Bob");
        String[] alice = SocialFixture.user("Alice");
        JSONObject first = SocialFixture.publish(bob, "start", "allow_edits", "true");
        String collabId = first.getString("collaboration_id");
        SocialFixture.publish(alice, "my version", "parent_id", first.getString("publish_id"));
        SocialFixture.signInApp(alice);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollabActivity.class)
                .putExtra(CollabActivity.EXTRA_COLLABORATION_ID, collabId)
                .putExtra(CollabActivity.EXTRA_COLLABORATION_TYPE, FeedId.FeedType.COLLAB);
        Activity a = Robolectric.buildActivity(CollabActivity.class, intent).setup().get();
        RecyclerView versions = a.findViewById(R.id.collab_recycler_view);
        // a header and the two versions
        waitFor(() -> versions.getAdapter().getItemCount() == 3);

        CollabFragment fragment = (CollabFragment) a.getFragmentManager().findFragmentByTag(CollabFragment.TAG);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.follow));
        waitFor(() -> SocialFixture.call(alice, HttpApiRequest.Method.GET, "collabs/" + collabId)
                .json.getBoolean("followed"));
    }

    @Test
    public void anUnknownUserIsNotCachedAsAUser() throws Exception {
        // W10: a 404 body was parsed as a user and cached for 12 hours
        StandInBackend.start();
        SocialFixture.signInApp(SocialFixture.user("Alice"));
        Context context = RuntimeEnvironment.getApplication();
        CollabServer server = CollabUtils.newServerConnection(context);
        assertNull(server.loadUser("0badf00d", CollabServer.CachePolicy.USE_CACHE, 15));
        assertFalse(new File(context.getCacheDir(), "collab_users/json/0badf00d").exists());
    }
}
