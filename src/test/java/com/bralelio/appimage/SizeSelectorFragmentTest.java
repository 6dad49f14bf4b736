/*
 * Robolectric test of the free-size dialog: it is shown over a plain Activity, its width and
 * height fields are filled and its create button clicked. A size over the allowed area must start
 * nothing; a size inside it must start SketchEditorActivity with the typed width and height and a
 * landscape flag. The started intents are read from the activity's shadow queue.
 */
package com.bralelio.appimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a canvas size of one's own for a new sketch.
 */
@RunWith(RobolectricTestRunner.class)
public class SizeSelectorFragmentTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The main looper is idled after show so the fragment transaction runs and getDialog returns
     * the created dialog instead of null.
     */
    private Dialog show(DialogFragment fragment) {
        fragment.show(mActivity.getFragmentManager(), "size");
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    @Test
    public void aFreeSizeOpensTheEditorOnlyWithinTheAllowedArea() {
        // 2000 x 900 makes 1,800,000 pixels and 800 x 600 makes 480,000, on either side of the
        // 1000 * 1000 the fragment is given.
        Dialog dialog = show(SizeSelectorFragment.FreeSizeSelector.newInstance(
                SizeSelectorFragment.FLAG_DEFAULT, 1000 * 1000, 4000));
        EditText width = dialog.findViewById(R.id.width_ev);
        EditText height = dialog.findViewById(R.id.height_ev);

        // Larger than the allowed area: nothing opens.
        width.setText("2000");
        height.setText("900");
        dialog.findViewById(R.id.create_bv).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue and returns null when the
        // queue is empty, so the intent read after the second click can only come from that click.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        width.setText("800");
        height.setText("600");
        dialog.findViewById(R.id.create_bv).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SketchEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(800, intent.getIntExtra("width", 0));
        assertEquals(600, intent.getIntExtra("height", 0));
        // The wider-than-tall 800 x 600 size is expected to arrive with landscape true.
        assertTrue(intent.getBooleanExtra("landscape", false));
    }
}
