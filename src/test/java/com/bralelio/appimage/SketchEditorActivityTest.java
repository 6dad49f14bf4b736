package com.bralelio.appimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The editor started the way the size picker and the app start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchEditorActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The user accepted the terms earlier (LegalTermsDialog); otherwise the editor waits.
        Settings.getInstance().setBool("terms_accepted", true);
        // The editor starts and binds StorageService; Robolectric runs neither, so the started
        // service's binder is handed to the binding.
        StorageService service = Robolectric.buildService(StorageService.class).create()
                .startCommand(0, 1).get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, StorageService.class), service.onBind(new Intent()));
    }

    /** Lets the storage tasks (real background threads) finish and post their results. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private ActivityController<SketchEditorActivity> start(Intent intent) throws InterruptedException {
        ActivityController<SketchEditorActivity> controller =
                Robolectric.buildActivity(SketchEditorActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void newSketchOfAChosenSizeIsCreatedEmpty() throws Exception {
        Intent intent = new Intent(Intent.ACTION_INSERT, null, mApp, SketchEditorActivity.class)
                .putExtra("width", 300).putExtra("height", 200);
        start(intent);

        List<SketchMetadata> sketches = LocalStorage.getInstance(mApp).list();
        assertEquals(1, sketches.size());
        Sketch sketch = LocalStorage.getInstance(mApp).load(sketches.get(0).getId()).sketch;
        assertEquals(300, sketch.getWidth());
        assertEquals(200, sketch.getHeight());
        assertTrue(sketch.isEmpty());
    }
}
