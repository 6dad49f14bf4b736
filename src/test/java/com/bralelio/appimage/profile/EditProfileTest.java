/*
 * Exercises EditProfileActivity with a fresh user Alice, signed in through SocialFixture. setUp
 * waits until the server's profile fills the name field, and the @After hook signs the app out
 * again. Usernames go through typeUsername so that the server's availability check ends before
 * saving. save() calls the fragment's options handler directly with the save item. A save counts
 * as a success when the activity finishes and the server, read back with Alice's token, holds the
 * new values. The image test feeds the picker and crop results in by hand.
 */
package com.bralelio.appimage.profile;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralelio.appimage.CropActivity;
import com.bralelio.appimage.CropFragment;
import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.picker.MySketchesPickerActivity;
import com.bralelio.appimage.ui.CustomEditText;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job: edit my profile (name, username, status, description, gender; a taken username is refused;
 * the avatar and the backdrop picked from my sketches and cropped).
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    /**
     * A {token, id} pair; index 1 builds the users/ paths and index 0 signs the requests.
     */
    private String[] mAlice;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        mAlice = SocialFixture.user("Alice");
        SocialFixture.signInApp(mAlice);
        mActivity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Edits start only after the loaded profile has filled the form.
        waitFor(() -> "Alice".equals(field(R.id.edit_profile_name).getText().toString()));
    }

    /**
     * The view is cast to CustomEditText, so an id of another view type would fail with
     * ClassCastException.
     */
    private CustomEditText field(int id) {
        return mActivity.findViewById(id);
    }

    /** Types a username and waits for the server's check of it. */
    private void typeUsername(String username) throws Exception {
        // The progress view turns INVISIBLE once the server's answer has arrived, which is what
        // the wait below relies on.
        View progress = mActivity.findViewById(R.id.edit_profile_username_progress);
        field(R.id.edit_profile_username).setText(username);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
    }

    /**
     * There is no real options menu here, so a RoboMenuItem carrying the save id is passed to the
     * handler.
     */
    private void save() {
        ((EditProfileFragment) mActivity.getFragmentManager().findFragmentByTag(EditProfileFragment.TAG))
                .onOptionsItemSelected(new RoboMenuItem(R.id.profile_save));
    }

    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    @Test
    public void savesNameUsernameStatusDescriptionAndGender() throws Exception {
        field(R.id.edit_profile_name).setText("Alicia");
        field(R.id.edit_profile_status).setText("drawing");
        field(R.id.edit_profile_description).setText("cats mostly");
        ((Spinner) mActivity.findViewById(R.id.edit_gender)).setSelection(Gender.FEMALE.getPosition());
        // nanoTime % 10000 gives a suffix from 0 to 9999, for example "alicia4821", which varies
        // per run so an earlier run's username is less likely to collide.
        typeUsername("alicia" + System.nanoTime() % 10000);
        save();
        // The activity finishes only after a successful save, so finishing is the signal that the
        // save is done.
        waitFor(mActivity::isFinishing);
        JSONObject me = SocialFixture.call(mAlice, HttpApiRequest.Method.GET, "users/" + mAlice[1]).json;
        assertEquals("Alicia", me.getString("name"));
        assertEquals("drawing", me.getString("status"));
        assertEquals("cats mostly", me.getString("description"));
        // The FEMALE spinner position is stored on the server as "female".
        assertEquals("female", me.getString("gender"));
    }

    @Test
    public void aTakenUsernameIsShownAsRefusedAndNotSaved() throws Exception {
        String[] bob = SocialFixture.user("Bob");
        String taken = "bob" + System.nanoTime() % 10000;
        // Bob claims the username through the API before Alice types it.
        SocialFixture.call(bob, HttpApiRequest.Method.PUT, "users/" + bob[1], "username", taken);
        typeUsername(taken);
        // The footer inside the username field holds the result of the check.
        TextView footer = field(R.id.edit_profile_username).findViewById(R.id.edit_text_footer);
        assertEquals(mActivity.getString(R.string.edit_profile_username_fail), footer.getText().toString());
        save();
        // This is checked right after save(), with no waiting: a refused username keeps the screen
        // open.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void theAvatarAndTheBackdropArePickedFromMySketchesCroppedAndUploaded() throws Exception {
        // A 16×16 PNG in the cache directory serves as the cropped image for both the avatar and
        // the backdrop.
        File png = new File(mActivity.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView avatar = mActivity.findViewById(R.id.edit_profile_image);
        View backdrop = mActivity.findViewById(R.id.edit_profile_backdrop);
        // Kept so the wait below can tell when the backdrop background has been replaced, compared
        // by identity.
        Drawable defaultBackdrop = backdrop.getBackground();
        int[] buttons = {R.id.edit_profile_button, R.id.edit_profile_edit_backdrop};
        CropFragment.Mode[] modes = {CropFragment.Mode.PROFILE, CropFragment.Mode.BACKDROP};
        // Index i pairs each button with its crop mode: the avatar first, then the backdrop.
        for (int i = 0; i < buttons.length; i++) {
            mActivity.findViewById(buttons[i]).performClick();
            Intent picker = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(MySketchesPickerActivity.class.getName(), picker.getComponent().getClassName());
            // Delivers the picker's result with sketch id 5, which makes the activity start
            // CropActivity.
            shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("picked_sketch_id", 5L));
            Intent crop = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
            // A default of -1 would show that the sketch_id extra is missing.
            assertEquals(5L, crop.getLongExtra("sketch_id", -1));
            assertEquals(modes[i], crop.getSerializableExtra("crop_mode"));
            shadowOf(mActivity).receiveResult(crop, Activity.RESULT_OK,
                    new Intent().putExtra("crop_image_uri", Uri.fromFile(png).toString()));
        }
        // A bitmap width of 16 shows that the avatar now shows the PNG.
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16
                && backdrop.getBackground() != defaultBackdrop);
        // a username is required to save
        typeUsername("ali" + System.nanoTime() % 10000);
        save();
        waitFor(mActivity::isFinishing);
        JSONObject me = SocialFixture.call(mAlice, HttpApiRequest.Method.GET, "users/" + mAlice[1]).json;
        // Both keys on the user mean that both images reached the server.
        assertTrue(me.has("image_url"));
        assertTrue(me.has("backdrop_url"));
    }
}
