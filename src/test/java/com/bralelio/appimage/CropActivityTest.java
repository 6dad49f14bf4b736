/*
 * Robolectric tests of CropActivity, run directly in profile mode and also as the step
 * SketchEditorLaunchActivity takes before the editor. setUp marks the terms accepted and writes a
 * 400 x 300 red PNG into the cache directory; each test crops that file's URI. The crop helper
 * builds the activity, idles the main looper so background work can post its results, confirms
 * through the action mode's close button, idles again and returns the shadow holding the result.
 * Results travel between activities only through explicit receiveResult calls.
 */
package com.bralelio.appimage;

import static com.bralelio.appimage.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Cropping an image: for a profile picture, and on the way from an image to a new sketch.
 */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    private Application mApp;
    private Uri mImage;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The terms flag is set before any activity is built, as the editor tests do, so nothing
        // waits for the legal terms.
        Settings.getInstance().setBool("terms_accepted", true);
        // A solid-colour PNG on disk gives the crop a real file URI to decode.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(mApp.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mImage = Uri.fromFile(file);
    }

    /** Starts CropActivity with the intent and confirms the crop (closes its action mode). */
    private static ShadowActivity crop(Intent intent) throws InterruptedException {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // Roughly a second of idling lets the image load and the action mode appear before the
        // window is searched.
        idle();
        // The confirm control is the platform's action-mode close button, so its id is looked up
        // by name in the android package, not in the app's R.
        int close = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View done = activity.getWindow().getDecorView().findViewById(close);
        // If the action mode never started, done is null and this click fails the test with a
        // NullPointerException.
        done.performClick();
        // A second round of idling lets the result set by the confirm click be in place before the
        // shadow is read.
        idle();
        return shadowOf(activity);
    }

    @Test
    public void aProfilePictureCropReturnsTheRectangleAndTheImage() throws Exception {
        // Profile mode takes the image as a string extra, not as the intent data.
        Intent intent = new Intent(mApp, CropActivity.class)
                .putExtra(CropActivity.KEY_IMAGE_URI, mImage.toString())
                .putExtra(CropActivity.KEY_CROP_MODE, CropFragment.Mode.PROFILE);
        ShadowActivity result = crop(intent);

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // A missing rectangle extra gives null here and fails on the length check; only the count
        // of eight values is checked, and the image URI only for presence.
        int[] rect = result.getResultIntent().getIntArrayExtra(CropActivity.KEY_CROP_RECT);
        assertEquals(8, rect.length);
        assertNotNull(result.getResultIntent().getStringExtra(CropActivity.KEY_CROP_IMAGE_URI));
    }

    @Test
    public void anImageIsCroppedThenOpensInTheEditor() throws Exception {
        // The editor intent is later expected to carry both the image data and the background flag
        // from this launch intent.
        Intent launch = new Intent(Intent.ACTION_EDIT, mImage, mApp, SketchEditorLaunchActivity.class)
                .putExtra("background", true).putExtra("launchedFromParent", true);
        SketchEditorLaunchActivity launcher =
                Robolectric.buildActivity(SketchEditorLaunchActivity.class, launch).setup().get();
        // The launcher does not open the editor first: its first started activity is CropActivity,
        // started for result.
        Intent cropIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());

        ShadowActivity cropped = crop(cropIntent);
        // Robolectric does not deliver results between activities, so the crop's result code and
        // intent are handed to the launcher explicitly.
        shadowOf(launcher).receiveResult(cropIntent, cropped.getResultCode(), cropped.getResultIntent());
        // Only after the crop result arrives does the launcher start the editor, passing on the
        // original image, the background flag and the crop rectangle.
        Intent editor = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(SketchEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(mImage, editor.getData());
        assertTrue(editor.getBooleanExtra("background", false));
        assertEquals(8, editor.getIntArrayExtra(CropActivity.KEY_CROP_RECT).length);

        // The editor returning RESULT_OK makes the launcher finish with RESULT_OK as well.
        shadowOf(launcher).receiveResult(editor, Activity.RESULT_OK, null);
        assertTrue(launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
    }
}
