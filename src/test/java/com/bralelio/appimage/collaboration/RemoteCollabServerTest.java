/*
 * Calls RemoteCollabServer directly against StandInBackend, with no screens. The first test signs
 * in two accounts and checks the profile rules: a username one user has set is refused to another
 * even in other letter case, and its owner can't change it again until a date later than now,
 * which the exception reports. The second builds a legacy collaboration from a local sketch, adds
 * a second sketch to it, likes that one, and reads back count, latest sketch and like state.
 */
package com.bralelio.appimage.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.model.SketchMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCollabServerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void profileEditKeepsUsernamesUniqueAndFixedForAWhile() throws Exception {
        // signIn returns a String[]: index 0 goes to the server constructor and index 1 names the
        // user in profile calls.
        String[] ann = StandInBackend.signIn("profile-ann");
        String[] bob = StandInBackend.signIn("profile-bob");
        RemoteCollabServer annServer = new RemoteCollabServer(mContext, ann[0]);
        RemoteCollabServer bobServer = new RemoteCollabServer(mContext, bob[0]);
        assertTrue(annServer.updateUserInfo(ann[1], "Ann", "ann_draws", "Drawing", "Hi", "female", null, null));
        CollabServer.User user = annServer.loadUser(ann[1], CollabServer.CachePolicy.NO_CACHE, 15);
        assertEquals("Ann", user.name);
        assertEquals("ann_draws", user.userName);
        // The username can't be edited again right after it is first set.
        assertFalse(user.usernameEditable);

        // ANN_DRAWS differs only in case from the taken name, and it still validates as false.
        assertFalse(bobServer.validateUsername("ANN_DRAWS"));
        try {
            bobServer.updateUserInfo(bob[1], null, "ann_draws", null, null, null, null, null);
            fail();
        } catch (InvalidUsernameException e) {
            assertEquals(InvalidUsernameException.ERROR_UNAVAILABLE, e.getErrorCode());
        }
        try {
            annServer.updateUserInfo(ann[1], null, "ann_again", null, null, null, null, null);
            fail();
        } catch (InvalidUsernameException e) {
            assertEquals(InvalidUsernameException.ERROR_EDIT_DATE_NOT_REACHED, e.getErrorCode());
            // getDate is in epoch milliseconds, later than now: when the owner may next change the
            // name.
            assertTrue(e.getDate() > System.currentTimeMillis());
        }
    }

    @Test
    public void legacyCollaborationGrowsAndGetsLiked() throws Exception {
        // Picks the account used by the server built from a context alone below.
        StandInBackend.useAccount("legacy-ann");
        RemoteCollabServer server = new RemoteCollabServer(mContext);
        CollabServer.Collaboration collab = server.create(StandInBackend.localSketch(mContext, "<sketch/>"), null, null);
        SketchMetadata next = StandInBackend.localSketch(mContext, "<sketch>2</sketch>");
        // The collab id set on the metadata ties the second sketch to the collaboration that
        // addSketch extends.
        next.setCollabId(collab.id);
        SketchMetadata added = server.addSketch(next, null, null);
        server.like(collab.id, added.getUuid());

        CollabServer.Collaboration loaded = server.load(collab.id, false);
        assertEquals(2, loaded.sketchCount);
        // sketchId is the newest sketch, the one just added, and the like counts for it.
        assertEquals(added.getUuid(), loaded.sketchId);
        assertEquals(1, loaded.likeCount);
        assertTrue(loaded.likedByMe);
    }
}
