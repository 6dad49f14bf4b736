package com.bralelio.appimage.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.utils.SketchResourceUploader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    @Test
    public void syncUploadsLocalSketchesAndDownloadsRemoteOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] account = StandInBackend.signIn("sync-user");
        LocalStorage local = LocalStorage.getInstance(context);
        SketchMetadata mine = StandInBackend.localSketch(context, "<sketch>here</sketch>");

        // A sketch that another device of the same user has synced.
        RemoteStorage remote = new RemoteStorage(account[0]);
        SketchMetadata elsewhere = StandInBackend.localSketch(context, "<sketch>there</sketch>");
        File zip = File.createTempFile("other", ".zip", context.getCacheDir());
        local.exportData(elsewhere.getId(), zip, null);
        SketchMetadata other = remote.putMetadata(elsewhere, remote.putResource(zip), null);
        local.delete(elsewhere.getId());

        new SyncEngine(remote, local, SketchResourceUploader.getInstance(context), account[1]).sync();

        assertEquals(2, remote.list().size());
        SketchMetadata uploaded = local.queryDatabase(mine.getId());
        assertEquals(1, uploaded.getVersion());
        assertNotNull(local.queryDatabase(other.getUuid()));

        // A change made against an old version is refused as a conflict.
        SketchMetadata stale = new SketchMetadata(uploaded);
        stale.setVersion(0);
        try {
            remote.putMetadata(stale, remote.putResource(zip), null);
            fail();
        } catch (RemoteStorage.ConflictError expected) {
        }
    }
}
