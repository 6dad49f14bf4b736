/*
 * Checks that Robolectric starts the app as SketchApplication, that its static context holds that
 * same instance, and that Settings holds the upgrade version written during onCreate and reads
 * back a string just stored.
 */
package com.bralelio.appimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SketchApplicationTest {

    @Test
    public void applicationStartsAndSettingsReadBackWhatWasWritten() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SketchApplication);
        // assertSame demands the very instance Robolectric created, not just an equal object.
        assertSame(app, SketchApplication.context);
        Settings settings = Settings.getInstance();
        // onCreate ran the settings upgrade and stored the current upgrade version.
        assertEquals(Constants.UPGRADE_VERSION, settings.getInteger("version", 0));
        // A round trip through Settings; the key is set only for this test.
        settings.setString("test_key", "value");
        assertEquals("value", settings.getString("test_key"));
    }
}
