/*
 * Shows the sketch picker as the activity's whole content and creates its fragment only on a fresh
 * start.
 */
package com.bralelio.appimage.picker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts MySketchesPickerFragment, which sets the picked_sketch_id result and finishes.
 */
public class MySketchesPickerActivity extends AppCompatActivity {
    private static final String TAG = "MySketchesPickerFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment under TAG, so adding it
        // again would stack a second copy.
        if (getFragmentManager().findFragmentByTag(TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MySketchesPickerFragment(), TAG)
                    .commit();
        }
    }
}
