package com.bralelio.appimage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIn;

/**
 * The start of the README, not a test (the normal test run leaves it out; run it with
 * -Dtest=StartApp): starts the backend stand-in of stubs/standin on 127.0.0.1, points the app at it
 * through the device properties config.sketch.storage_url, app_url and content_url, launches the
 * manifest's launcher activity under Robolectric as the home screen would, and saves its first
 * screen as a PNG: target/first-screen.png, or the file named by -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn backend = StandIn.start(0);
        try {
            ShadowSystemProperties.override("config.sketch.storage_url", backend.baseUrl());
            ShadowSystemProperties.override("config.sketch.app_url", backend.baseUrl());
            ShadowSystemProperties.override("config.sketch.content_url", backend.baseUrl() + "/content");

            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/first-screen.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(launcher.getSimpleName() + " started against " + backend.baseUrl()
                    + "; first screen saved to " + png);
        } finally {
            backend.stop();
        }
    }
}
