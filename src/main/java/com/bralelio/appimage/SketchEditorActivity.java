package com.bralelio.appimage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Hosts the sketch editor. The intent (INSERT, VIEW/EDIT of a sketch, image or link, SEND of an
 * image) is read by SketchEditorFragment itself.
 */
public class SketchEditorActivity extends Activity {

    /**
     * The fragment's permission path looks itself up by this tag.
     */
    private static final String FRAGMENT_TAG = "SketchViewFragment";

    private SketchEditorFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSystemUIFlags(this);
        mFragment = (SketchEditorFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = SketchEditorFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Hides the status bar over the editor, keeping the layout stable.
     */
    public static void setSystemUIFlags(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // Whatever the fragment does not handle itself (pipette, done mode, fullscreen, action
        // mode) leaves the editor through its save/quit path.
        if (!mFragment.onBackPressed()) {
            mFragment.onBack();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setSystemUIFlags(this);
        }
        mFragment.onWindowFocusChanged(hasFocus);
    }
}
