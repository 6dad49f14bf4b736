package com.bralelio.appimage.tools;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A tool that switches between an active and an inactive state when clicked.
 */
public class ToggleTool extends Tool {
  private final Context mContext;
  private final int mDefaultIconResId;
  private final int mActiveIconResId;
  private final int mInactiveHintResId;
  private final int mActiveHintResId;
  private final String mName;
  private final boolean mAsRadioButton;

  private ImageView mActionView;
  private boolean mActive = false;

  public ToggleTool(Context context, ToolsDetailedView container,
                    String name, int defaultIconResId, int activeIconResId, int inactiveHintResId, int activeHintResId,
                    boolean asRadioButton) {

    super(context, container);
    mContext = context;
    mName = name;
    mDefaultIconResId = defaultIconResId;
    mActiveIconResId = activeIconResId;
    mInactiveHintResId = inactiveHintResId;
    mActiveHintResId = activeHintResId;
    mAsRadioButton = asRadioButton;
  }

  @Override
  public String getToolName() {
    return mName;
  }

  /**
   * Changes the state of the tool.
   */
  public void setActive(boolean active) {
    if (mActive != active) {
      mActive = active;
      // Requires createActionView to have run, since both calls use mActionView.
      setImageResource(mActionView);
      setHintText();
    }
  }

  /**
   * Whether or not this tool is active.
   */
  public boolean isActive() {
    return mActive;
  }

  @Override
  protected View createActionView() {
    // Use an ImageView as a view for the action bar.
    mActionView = new ImageView(mContext);
    setImageResource(mActionView);
    setHintText();
    mActionView.setScaleType(ImageView.ScaleType.CENTER);
    return mActionView;
  }

  @Override
  protected void onActionViewClick(View view) {
    // If we're configured as a radio button, don't allow a subsequent toggle, once we've enabled
    // it.
    if (mActive && mAsRadioButton) {
      return;
    }

    // Tool's click listener calls this before it toggles the details view.
    mActive = !mActive;
    ImageView button = (ImageView) view;
    setImageResource(button);
    setHintText();
  }

  /**
   * Sets the image resource for the current state of the tool.
   */
  private void setImageResource(ImageView imageView) {
    if (mActive) {
      imageView.setImageResource(mActiveIconResId);
    } else {
      imageView.setImageResource(mDefaultIconResId);
    }
  }

  /** Sets the content description of the action view for the current state. */
  private void setHintText() {
    // A hint id of 0 or less sets no description for that state, so the previous one stays.
    if (mInactiveHintResId > 0 && !mActive) {
      mActionView.setContentDescription(mContext.getString(mInactiveHintResId));
    } else if (mActiveHintResId > 0 && mActive) {
      mActionView.setContentDescription(mContext.getString(mActiveHintResId));
    }
  }
}
