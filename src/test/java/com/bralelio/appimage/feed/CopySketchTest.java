/*
 * Checks two ways a remote sketch shown in FeedPreviewActivity becomes editable on the device,
 * against the backend started by StandInBackend. In the first, lou uploads a zip exported from a
 * local sketch as a collaboration, opens it and saves it from the menu, which must import a second
 * local sketch and start a SYNC on StorageService. In the second, max publishes with edits allowed
 * and ida, signed in, opens the editor from the preview; the editor intent must carry the
 * publish's resource, collaboration and parent ids, and the preview then finishes.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CopySketchTest {

    @Test
    public void ownerCopiesACollaborationSketchIntoMySketches() throws Exception {
        StandInBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        String[] lou = SocialFixture.user("lou");
        SocialFixture.signInApp(lou);
        LocalStorage local = LocalStorage.getInstance(app);
        File zip = File.createTempFile("shared", ".zip");
        // A local sketch is exported into a temporary zip, which is uploaded as the
        // collaboration's resource.
        local.exportData(StandInBackend.localSketch(app, "<sketch>l</sketch>").getId(), zip, null);
        JSONObject collab = SocialFixture.call(lou, HttpApiRequest.Method.POST, "collaborations/",
                "resource_key", SocialFixture.upload(lou, zip), "preview_key", SocialFixture.upload(lou, null)).json;

        Intent show = new Intent(app, FeedPreviewActivity.class);
        show.putExtra(FeedPreviewActivity.KEY_FEED_ID,
                new FeedId(FeedId.FeedType.LEGACY_COLLAB, collab.getString("collaboration_id")));
        show.putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, collab.getJSONArray("sketches").getJSONObject(0).getString("sketch_id"));
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, show).setup().visible().get();
        waitFor(() -> preview.findViewById(R.id.remote_info).getVisibility() == android.view.View.VISIBLE
                && ((TextView) preview.findViewById(R.id.publish_date)).length() > 0);
        // Rebuilding the menu after the remote details have shown lets it reflect the loaded item,
        // so the save item is there to click.
        preview.invalidateOptionsMenu();
        // Clearing earlier services makes the next one seen the request that follows the save.
        shadowOf(preview).clearStartedServices();
        shadowOf(preview).clickMenuItem(R.id.save);
        // The copy is imported, then a sync is asked of the storage service.
        waitFor(() -> local.count() == 2 && shadowOf(preview).peekNextStartedService() != null);
        Intent sync = shadowOf(preview).getNextStartedService();
        assertEquals("com.bralelio.appimage.action.SYNC", sync.getAction());
        assertEquals(StorageService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void aPublishThatAllowsEditsOpensInTheEditor() throws Exception {
        StandInBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        String[] max = SocialFixture.user("max");
        String[] ida = SocialFixture.user("ida");
        String pid = SocialFixture.publish(max, "edit me", "allow_edits", "true").getString("publish_id");
        // The item is fetched as ida to get the resource URL and collaboration id the editor
        // intent is compared with.
        JSONObject item = SocialFixture.item(ida, max[1], pid);
        SocialFixture.signInApp(ida);

        Intent show = new Intent(app, FeedPreviewActivity.class);
        show.putExtra(FeedPreviewActivity.KEY_FEED_ID, new FeedId(FeedId.FeedType.USER, max[1]));
        show.putExtra(FeedPreviewActivity.KEY_SKETCH_UUID, pid);
        FeedPreviewActivity preview = Robolectric.buildActivity(FeedPreviewActivity.class, show).setup().visible().get();
        waitFor(() -> "edit me".equals(((TextView) preview.findViewById(R.id.title)).getText().toString()));
        preview.invalidateOptionsMenu();
        assertTrue(shadowOf(preview).getOptionsMenu().findItem(R.id.edit_collaboration).isVisible());
        // The editor starts once the preview picture has loaded (its size sets the orientation).
        waitFor(() -> shadowOf(preview).clickMenuItem(R.id.edit_collaboration)
                && shadowOf(preview).peekNextStartedActivity() != null);
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(SketchEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(item.getString("resource_url"), edit.getDataString());
        assertEquals(item.getString("collaboration_id"), edit.getStringExtra("collab_id"));
        assertEquals(pid, edit.getStringExtra("parent_id"));
        // The preview finishes once it has handed off to the editor.
        assertTrue(preview.isFinishing());
    }
}
