/*
 * Wraps one child in a frame with two full-size overlays stacked above it. The first is a checked
 * image that is shown with animations when checked. The second is a plain view whose background
 * turns the selection color while the layout is in the selected state. The checked flag is kept in
 * its own field, so isChecked and toggle read it rather than the overlay's visibility.
 */
package com.bralelio.appimage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchAnimations;

@SuppressLint("ViewConstructor")
public class CheckableLayout extends FrameLayout implements Checkable {
  private final ImageView mCheckedView;
  private final View mSelectedView;
  private boolean mChecked;

  public CheckableLayout(Context context, View child) {
    super(context);

    mCheckedView = new ImageView(context);
    mCheckedView.setBackgroundResource(R.drawable.dashboard_griditem_selected);
    mCheckedView.setLayoutParams(
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Starts GONE; unchecking later sets it INVISIBLE instead, so it keeps its layout space after
    // the first check.
    mCheckedView.setVisibility(View.GONE);

    mSelectedView = new View(context);
    mSelectedView.setLayoutParams(
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    StateListDrawable selectedDrawable = new StateListDrawable();
    selectedDrawable.addState(
        new int[] {android.R.attr.state_selected},
        new ColorDrawable(getResources().getColor(R.color.sketch_selected)));
    // An empty state set matches every state, and a StateListDrawable uses the first matching
    // entry, so this fallback must be added after the selected entry.
    selectedDrawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
    mSelectedView.setBackground(selectedDrawable);

    // The order of addView sets the drawing order: the child is at the bottom, the checked image
    // is above it and the selection tint is on top.
    addView(child);
    addView(mCheckedView);
    addView(mSelectedView);
  }

  @Override
  public void setChecked(boolean checked) {
    mChecked = checked;
    if (mChecked) {
      // Checking shrinks the whole layout with a pressed animation at 0.9 and fades the checked
      // image in. Unchecking plays the release animation.
      SketchAnimations.pressedAnimation(this, 0.9f);
      mCheckedView.setVisibility(View.VISIBLE);
      SketchAnimations.alphaInAnimation(mCheckedView);
    } else {
      SketchAnimations.releaseAnimation(this);
      mCheckedView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean isChecked() {
    return mChecked;
  }

  @Override
  public void toggle() {
    setChecked(!isChecked());
  }
}
