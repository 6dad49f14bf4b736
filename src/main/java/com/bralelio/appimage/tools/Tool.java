package com.bralelio.appimage.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;

import java.util.concurrent.TimeUnit;

/**
 * The base class for all Tools. Handles interactions with the view.
 */
public abstract class Tool {
  /**
   * 200 ms, in nanoseconds so it compares directly with System.nanoTime().
   */
  private static final long INHIBITION_DURATION = TimeUnit.MILLISECONDS.toNanos(200);
  private final Context mContext;
  /**
   * Package-private so Toolbar can set it in addTool or addDetailsOnlyTool. It is null until then.
   */
  Toolbar mToolbar;
  private ToolsDetailedView mToolsDetailedView;
  private View mActionView;
  private View mDetailedView;


  /**
   * Creates a view for the action bar of this tool.
   */
  protected abstract View createActionView();

  /**
   * Creates a view for the detailed view of this tool.
   */
  protected View createDetailsView() {
    return null;
  }

  /**
   * The name of this tool. Should be unique and constant. Used for identification purposes.
   */
  public abstract String getToolName();

  public Tool(Context context, ToolsDetailedView container) {
    mContext = context;
    mToolsDetailedView = container;
  }

  /**
   * If the detailed view is not already open, show it, and close it otherwise. Return the new state. Either True
   * representing the fact that the detailed view is now open and we have selected the tool or false otherwise.
   */
  public boolean toggleToolDetails() {
    if (mToolsDetailedView != null) {
      // Selecting the tool that is already open closes it by showing null.
      if (mToolsDetailedView.getCurrentTool() != this) {
        mToolsDetailedView.showTool(this);
        return true;
      } else {
        mToolsDetailedView.showTool(null);
        return false;
      }
    }

    return false;
  }

  /**
   * Returns the action view of this tool. The view is created once lazily.
   *
   *
   * @return the view.
   */
  public View getToolActionView() {
    if (mActionView == null) {
      // This is the first time we add this view, we add the on click behavior here:
      mActionView = createActionView();
      mActionView.setOnClickListener(new View.OnClickListener() {
        private long mNextAllowedClick = 0;

        @Override
        public void onClick(View view) {
          // Usage is logged even for clicks that get inhibited.
          logAnalyticsToolUsage();

          long currentTime = System.nanoTime();
          // Some tools ignore clicks that follow too closely on the previous one
          if (shouldInhibitDoubleClick() && (currentTime <= mNextAllowedClick)) {
            // Ignore the repeated click
          } else {
            // Only accepted clicks restart the window. Clicks at 0, 150 and 250 ms accept the
            // first and third.
            mNextAllowedClick = currentTime + INHIBITION_DURATION;
            onActionViewClick(view);
          }

          // View the tool details if needed:
          if (getToolDetailedView() != null) {
            toggleToolDetails();
          }
        }
      });
      // Checked once, at creation. A description set later gets no long-press toast.
      if (mActionView.getContentDescription() != null) {
        mActionView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            int[] position = new int[2];
            Rect windowFrame = new Rect();
            int gravitaySide = Gravity.START;
            int x = 0;
            int y = 0;
            view.getLocationOnScreen(position);
            view.getWindowVisibleDisplayFrame(windowFrame);

            Context context = view.getContext();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            // Toolbar will be on the bottom or side depending on the orientation
            if (mToolbar.getOrientation() == LinearLayout.HORIZONTAL) {
              if (position[1] < screenHeight / 2) {
                x = position[0] - view.getWidth() / 2;
                y = position[1] + view.getHeight() / 2;  // Position the tip just below
              } else {
                x = position[0];
                y = position[1] - view.getHeight() - view.getHeight() / 2; // Position the tip just above
              }
            } else {
              gravitaySide = Gravity.START;
              if (position[0] < screenWidth / 2) {
                x = position[0] + view.getWidth();
              } else {
                gravitaySide = Gravity.END;
                // With END gravity the x offset is measured from the right edge of the screen.
                x = screenWidth - position[0] - view.getWidth() / 2;
              }
              y = position[1];
            }

            Toast t = Toast.makeText(context, mActionView.getContentDescription(),
                Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP | gravitaySide, x, y);
            t.show();

            return true;
          }
        });
      }

      // Choose a background based on the preference color:
      if (mToolbar != null && mToolbar.getColorMode() != ToolbarWrapper.ColorMode.Light) {
        mActionView.setBackgroundResource(R.drawable.tool_dark_bg);
      } else {
        mActionView.setBackgroundResource(R.drawable.tool_bg);
      }
    }
    return mActionView;
  }

  /**
   * Returns the detailed view of this tool, lazily initialized if needed.
   *
   * @return the view or null if this tool does not have a detailed view.
   */
  public View getToolDetailedView() {
    if (mDetailedView == null) {
      mDetailedView = createDetailsView();

      if (mDetailedView != null) {
        ViewGroup.LayoutParams params = mDetailedView.getLayoutParams();
        // The details view must already carry FrameLayout.LayoutParams. Other types throw
        // ClassCastException, and missing params throw NullPointerException.
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
        // In landscape, for centered views that don't match the parent width, and for full-width
        // views that don't match the parent height, the plain tool background is used.
        boolean withRoundedCorners = !((mContext.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE)
            || ((frameParams.width != FrameLayout.LayoutParams.MATCH_PARENT)
            && (frameParams.gravity == Gravity.CENTER))
            || ((frameParams.width == FrameLayout.LayoutParams.MATCH_PARENT)
            && (frameParams.height != FrameLayout.LayoutParams.MATCH_PARENT)));

        // Here we set the background on the detail view since it only looks good if you have
        // the sheet background as well.
        if (withRoundedCorners) {
          // Views that fill the parent height get no background at all in this branch.
          if (frameParams.height != FrameLayout.LayoutParams.MATCH_PARENT) {
            // On short screens a plain background color is used instead of the sheet drawable.
            Resources res = mContext.getResources();
            int screenHeight = res.getDisplayMetrics().heightPixels;

            int allowableMinimumForForcedSheets =
                mContext.getResources().getDimensionPixelSize(
                    R.dimen.forced_sheet_threshold);

            if (screenHeight < allowableMinimumForForcedSheets) {
              // Grab a color rather than a drawable (prevents shadow from overlaying on our content).
              mDetailedView.setBackgroundColor(ContextCompat.getColor(mContext,
                  R.color.view_background));
            } else {
              mDetailedView.setBackgroundResource(R.drawable.editor_top_sheet_bg);
            }
          }
        } else {
          mDetailedView.setBackgroundResource(R.drawable.editor_tool_bg);
        }
      }
    }

    return mDetailedView;
  }

  /**
   * Enables or disables the tools view state.
   */
  public void setEnabled(boolean enabled) {
    if (mActionView != null) {
      mActionView.setEnabled(enabled);
    }
  }

  /**
   * Changes whether the tools view state is selected.
   */
  protected void setSelected(boolean selected) {
    if (mActionView != null) {
      // Returns the existing mActionView, since it was checked as non-null.
      getToolActionView().setSelected(selected);
      if (mToolbar != null) {
        if (selected) {
          // The toolbar stores the selection to decide where to draw its shadows.
          mToolbar.setSelectedTool(this);
        } else {
          mToolbar.setSelectedTool(null);
        }
      }
    }
  }

  /**
   * Whether clicks on the action view that follow too closely on each other should be ignored.
   */
  protected boolean shouldInhibitDoubleClick() {
    return false;
  }

  /**
   * Returns the context.
   */
  protected Context getContext() {
    return mContext;
  }

  /**
   * Called when this tool is resumed.
   */
  public void onResume() {

  }

  /**
   * Notifies this tool when it becomes completely visible.
   */
  public void onFullyVisible() {

  }

  /**
   * Called when this tool is being clicked. Subclasses can override this method to perform any actions.
   */
  protected void onActionViewClick(View view) {
  }

  /**
   * Sent to the analytics module on a tool use.
   */
  protected void logAnalyticsToolUsage() {
    // Only log a tool use event if this tool is not already the current one.
    if (mToolsDetailedView.getCurrentTool() != this) {
        Analytics.sendEvent("tools", getToolName());
    }
  }

  /**
   * Default is true. SingleSliderTool overrides it to stay open.
   */
  public boolean shouldCancelOnTouchOutside() {
    return true;
  }
}
