/*
 * Builds a SyncEngine by hand over RemoteStorage and LocalStorage for one account and sets up a
 * version conflict. A local sketch is synced once, and a second version is put straight on the
 * remote from an export of it. The local copy is then marked edited at version 1 before a second
 * sync. The engine must keep the local edit as a new sketch with another uuid and bring version 2
 * down under the synced uuid, which leaves two remote sketches.
 */
package com.bralelio.appimage.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.SketchResourceUploader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync itself, from the dashboard through StorageService, is in dashboard/BackgroundJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    @Test
    public void aLocalEditThatConflictsIsKeptAsANewSketchAndTheOtherVersionComesDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] account = StandInBackend.useAccount("sync-user");
        LocalStorage local = LocalStorage.getInstance(context);
        RemoteStorage remote = new RemoteStorage(account[0]);
        SyncEngine engine = new SyncEngine(remote, local, SketchResourceUploader.getInstance(context), account[1]);
        SketchMetadata mine = StandInBackend.localSketch(context, "<sketch>here</sketch>");
        // The first sync uploads the sketch, giving it the uuid that the conflict reuses.
        engine.sync();
        SketchMetadata synced = local.queryDatabase(mine.getId());

        // Another device changes the sketch (version 2) while this one edits its version 1 (a
        // synced date other than the modified date marks the local copy edited).
        File zip = File.createTempFile("other", ".zip", context.getCacheDir());
        local.exportData(mine.getId(), zip, null);
        // Metadata and resource are put again under the synced uuid, which makes version 2 on the
        // remote.
        remote.putMetadata(synced, remote.putResource(zip), null);
        local.updateSyncInfo(mine.getId(), synced.getUuid(), 1, 0, account[1]);
        engine.sync();

        assertEquals(2, remote.list().size());
        assertNotEquals(synced.getUuid(), local.queryDatabase(mine.getId()).getUuid());
        assertEquals(2, local.queryDatabase(synced.getUuid()).getVersion());
        SocialFixture.signOutApp();
    }
}
