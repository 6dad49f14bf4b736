/*
 * Lays out tool action views in a row or column, links each added tool back to this toolbar, and
 * draws shadows around the selected tool and beside its detail view. Tools read this toolbar's
 * color mode and orientation through their mToolbar field, so setColorMode should be called before
 * addTool. Tool.setSelected calls setSelectedTool, which invalidates the view so onDraw repaints
 * the shadows.
 */
package com.bralelio.appimage.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bralelio.appimage.R;
import com.bralelio.appimage.ui.ViewState;

public class Toolbar extends LinearLayout {
  private ViewState mViewState;
  private ToolbarWrapper.ColorMode mColorMode;
  private final Drawable mTopShadow;
  private final Drawable mBottomShadow;
  private final Drawable mLeftShadow;
  private final Drawable mRightShadow;
  private final int mTopShadowSize;
  private final int mBottomShadowSize;
  private final int mActionViewShadowSize;
  private Tool mSelectedTool;

  public Toolbar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Enables onDraw so the shadows get drawn.
    setWillNotDraw(false);

    // Initialize the resources for our shadows
    final Resources res = getResources();
    mTopShadow = res.getDrawable(R.drawable.tool_shadow_top);
    mBottomShadow = res.getDrawable(R.drawable.tool_shadow_bottom);
    mLeftShadow = res.getDrawable(R.drawable.tool_shadow_left);
    mRightShadow = res.getDrawable(R.drawable.tool_shadow_right);
    mTopShadowSize = res.getDimensionPixelSize(R.dimen.toolbar_top_shadow);
    mBottomShadowSize = res.getDimensionPixelSize(R.dimen.toolbar_bottom_shadow);
    mActionViewShadowSize = res.getDimensionPixelSize(R.dimen.tool_icon_horizontal_shadow);
  }

  /**
   * Adds a tool to the toolbar.
   */
  public void addTool(Tool tool) {
    // Must be set before getToolActionView, which picks the action view's background from this
    // toolbar's color mode once, when the view is first created.
    tool.mToolbar = this;
    View toolView = tool.getToolActionView();
    if (getOrientation() == HORIZONTAL) {
      // Zero size with weight 1 along the main axis splits the length equally; for example, four
      // tools in a 400 px wide row each get 100 px.
      toolView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    } else {
      toolView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    addView(toolView);
  }

  /**
   * Registers a tool that has no action view in the toolbar.
   */
  public void addDetailsOnlyTool(Tool tool) {
    // Tools without an action view still use mToolbar, for example in StickerTool's detail sizing
    // and in the detail background choice.
    tool.mToolbar = this;
  }

  /**
   * Sets the selected tool and redraws the toolbar.
   */
  public void setSelectedTool(Tool tool) {
    mSelectedTool = tool;
    // A null tool clears the shadows on the next draw.
    invalidate();
  }

  public void setViewState(ViewState viewState) {
    mViewState = viewState;
  }

  /**
   * Get the view state.
   */
  public ViewState getViewState() {
    return mViewState;
  }

  public void setColorMode(ToolbarWrapper.ColorMode colorMode) {
    mColorMode = colorMode;
  }

  /**
   * Get the color mode this view was set to.
   */
  public ToolbarWrapper.ColorMode getColorMode() {
    return mColorMode;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mSelectedTool != null && hasShadows()) {
      // The toolbar's grandparent serves as the container; equal tops mean the toolbar sits at the
      // top, with the detail view below it.
      View container = (View) (this.getParent().getParent());
      View detailView = mSelectedTool.getToolDetailedView();
      // Draw the shadow next to the detail view, depending on where the toolbar sits
      if (detailView != null) {
        if (getTop() == container.getTop()) {
          // The shadow is drawn in the toolbar's bottom strip, spanning only the detail view's
          // horizontal extent.
          mTopShadow.setBounds(detailView.getLeft(), getHeight() - mTopShadowSize,
                               detailView.getRight(), getHeight());
          mTopShadow.draw(canvas);
        } else {
          mBottomShadow.setBounds(detailView.getLeft(), 0, detailView.getRight(),
                                  mBottomShadowSize);
          mBottomShadow.draw(canvas);
        }
      }

      // These getters create the tool's views on first use if they don't exist yet.
      View actionView = mSelectedTool.getToolActionView();

      int left = actionView.getLeft();
      int right = actionView.getRight();
      int top = actionView.getTop();
      int bottom = actionView.getBottom();

      // Each side gets a shadow only if it is away from the toolbar's edge; the first tool in a
      // row has left 0, so it gets no left shadow.
      if (left > 0) {
        mLeftShadow.setBounds(left - mActionViewShadowSize, top, left, bottom);
        mLeftShadow.draw(canvas);
      }

      if (right < getWidth()) {
        mRightShadow.setBounds(right, top, right + mActionViewShadowSize, bottom);
        mRightShadow.draw(canvas);
      }

      if (top > 0) {
        mTopShadow.setBounds(left, top - mActionViewShadowSize, right, top);
        mTopShadow.draw(canvas);
      }

      if (bottom < getHeight()) {
        mBottomShadow.setBounds(left, bottom, right, bottom + mActionViewShadowSize);
        mBottomShadow.draw(canvas);
      }
    }
  }

  /**
   * Reads from the resources whether tool sheets, and so shadows, are used.
   */
  private boolean hasShadows() {
    // This is read from resources on every draw.
    return getResources().getBoolean(R.bool.use_tool_sheets);
  }
}
