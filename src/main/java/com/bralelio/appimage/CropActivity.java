/*
 * Hosts a CropFragment full-screen and passes its crop result back to the launching activity.
 * onCreate reads the crop mode, which defaults to FREE, along with an image URI or a sketch id,
 * and adds a fragment only when none with CropFragment.TAG exists yet. onStart attaches the
 * listener each time, because a fragment restored after recreation does not carry it. A crop
 * result finishes with RESULT_OK and a result Intent. Back, the back key release and Up each
 * finish with RESULT_CANCELED.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.DeviceUtils;

/**
 * Allows user to perform a crop operation on an existing Sketch or one that is
 * to-be-added.
 */
public class CropActivity extends Activity {

  /**
   * Callers supply an image URI or a sketch id, plus an optional mode; the result carries the rect
   * and an optional crop image URI.
   */
  public static final String KEY_SKETCH_ID = "sketch_id";
  public static final String KEY_IMAGE_URI = "image_uri";
  public static final String KEY_CROP_MODE = "crop_mode";
  public static final String KEY_CROP_RECT = "crop_rect";
  public static final String KEY_CROP_IMAGE_URI = "crop_image_uri";

  private final CropFragment.CropActionListener mCropActionListener = new CropFragment.CropActionListener() {
    @Override
    public void onCropResult(int[] rect, boolean isLandscape, Uri uri) {
      Intent data = new Intent();
      // The launching intent's data URI is copied back unchanged with the result.
      data.setData(getIntent().getData());
      data.putExtra("landscape",
          isLandscape);
      data.putExtra(KEY_CROP_RECT, rect);
      // The crop image URI is stored as a String and only when one is given, so callers must check
      // for the extra.
      if (uri != null) {
        data.putExtra(KEY_CROP_IMAGE_URI, uri.toString());
      }
      setResult(RESULT_OK, data);
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DeviceUtils.setTheme(this,
        DeviceUtils.ThemeStyle.SKETCH_FULLSCREEN_THEME);

    Intent intent = getIntent();

    CropFragment.Mode mode;
    if (intent.hasExtra(KEY_CROP_MODE)) {
      // The cast requires the extra to have been stored as a CropFragment.Mode.
      mode = (CropFragment.Mode)intent.getSerializableExtra(KEY_CROP_MODE);
    } else {
      mode = CropFragment.Mode.FREE;
    }

    final String imageUri = intent.getStringExtra(KEY_IMAGE_URI);
    // -1 marks a missing sketch id.
    final long sketchId = intent.getLongExtra(KEY_SKETCH_ID, -1);

    FragmentManager fm = getFragmentManager();
    // After recreation the fragment manager restores the existing fragment, and skipping the add
    // avoids a second copy.
    if (fm.findFragmentByTag(CropFragment.TAG) == null) {
      CropFragment fragment = null;
      // If both extras are given, the image URI wins; if neither is, no fragment is added and the
      // content stays empty.
      if (imageUri != null) {
        fragment = CropFragment.newInstance(imageUri, mode);
      } else if (sketchId != -1) {
        fragment = CropFragment.newInstance(sketchId, mode);
      }

      if (fragment != null) {
        FragmentTransaction tx = fm.beginTransaction();
        tx.add(android.R.id.content, fragment, CropFragment.TAG);
        tx.commit();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.sendActivityStart("Crop");

    FragmentManager fm = getFragmentManager();
    CropFragment fragment = (CropFragment)fm.findFragmentByTag(CropFragment.TAG);
    // onStart runs after onCreate, including after recreation, so both a new and a restored
    // fragment get the listener.
    if (fragment != null) {
      fragment.setCropActionListener(mCropActionListener);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Consuming the release here makes the back key cancel in the same way onBackPressed does;
    // press events still reach super.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
        event.getAction() == KeyEvent.ACTION_UP) {
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == android.R.id.home) {
      Intent upIntent = getParentActivityIntent();
      // With no declared parent, the activity still cancels and finishes; otherwise an existing
      // parent is reordered to the front.
      if (upIntent != null) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(upIntent);
      }

      setResult(RESULT_CANCELED);
      finish();

      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }
}
