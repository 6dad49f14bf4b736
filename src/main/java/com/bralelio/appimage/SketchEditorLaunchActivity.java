package com.bralelio.appimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts a sketch from an image: the user crops the image in CropActivity, then the editor opens
 * with the image, the crop rectangle and the extras this activity was given. The editor's result
 * is handed back to the caller.
 */
public class SketchEditorLaunchActivity extends Activity {

    private static final int REQUEST_CROP = 1;
    private static final int REQUEST_EDIT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent crop = new Intent(this, CropActivity.class);
            crop.setData(getIntent().getData());
            crop.putExtra(CropActivity.KEY_IMAGE_URI, String.valueOf(getIntent().getData()));
            startActivityForResult(crop, REQUEST_CROP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            Intent edit = new Intent(getIntent());
            edit.setClass(this, SketchEditorActivity.class);
            edit.putExtra(CropActivity.KEY_CROP_RECT, data.getIntArrayExtra(CropActivity.KEY_CROP_RECT));
            edit.putExtra("landscape", data.getBooleanExtra("landscape", false));
            startActivityForResult(edit, REQUEST_EDIT);
        } else {
            // A cancelled crop ends here; the editor's own result goes back unchanged.
            setResult(requestCode == REQUEST_EDIT ? resultCode : RESULT_CANCELED, data);
            finish();
        }
    }
}
