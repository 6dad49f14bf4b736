package com.bralelio.appimage.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.Settings;

/**
 * A tool for adding stickers to the image.
 */
public class StickerTool extends Tool {
  public static final String TOOL_NAME = "StickerTool";

  public interface StickerToolListener {
    void onStickerPicked(Sticker sticker);
  }

  private ImageView mBadgeView;
  private StickerToolListener mListener;

  public StickerTool(Context context, ToolsDetailedView container) {
    super(context, container);
  }

  /**
   * Sets the listener for this tool.
   */
  public void setListener(StickerToolListener listener) {
    mListener = listener;
  }

  @Override
  protected View createDetailsView() {
    Context context = getContext();

    Resources res = context.getResources();
    // Requires that a Toolbar has already registered this tool and received a view state, or this
    // throws a NullPointerException.
    Rect extents = mToolbar.getViewState().getViewExtents();
    // Get our minimum dimensions; fall back to match parent if they don't fit:
    int minHeight = (int) res.getDimension(R.dimen.sketch_sticker_tool_min_height);
    int minWidth = (int) res.getDimension(R.dimen.sketch_sticker_tool_min_width);
    // Read as a plain fraction with base 1. For example, 0.8 on a 600 px wide extent allows up to
    // 480 px before switching to match-parent.
    float widthMatchThreshold = res.getFraction(R.fraction.sticker_store_match_parent_threshold, 1, 1);

    // Height is compared with the full extent height, but width only with a fraction of the extent
    // width.
    int height = (minHeight > extents.height()) ? FrameLayout.LayoutParams.MATCH_PARENT : minHeight;
    int width = (minWidth > widthMatchThreshold * extents.width()) ? FrameLayout.LayoutParams.MATCH_PARENT : minWidth;

    // Use a frame layout for our root view:
    FrameLayout stickerLayout = new FrameLayout(context);
    FrameLayout.LayoutParams stickerParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    stickerLayout.setLayoutParams(stickerParams);
    stickerLayout.setId(View.generateViewId());

    return stickerLayout;
  }

  @Override
  protected View createActionView() {
    // Use an image view as a view for the action bar.
    ImageView image = new ImageView(getContext());
    image.setImageResource(R.drawable.sketch_ab_insert_clipart);
    image.setScaleType(ImageView.ScaleType.CENTER);
    image.setContentDescription(getContext().getResources().getString(R.string.sketch_description_add_sticker_txt));

    // Badge is stacked over the icon in the same FrameLayout, so it is drawn on top.
    mBadgeView = new ImageView(getContext());
    mBadgeView.setImageResource(R.drawable.ic_tool_new_badge);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER);
    mBadgeView.setLayoutParams(layoutParams);

    // See if a "new content" badge should be displayed
    updateBadge();

    FrameLayout container = new FrameLayout(getContext());
    container.addView(image);
    container.addView(mBadgeView);
    // The container is the action view, so Tool's long-press toast uses this description, not the
    // inner image's one.
    container.setContentDescription(getContext().getString(R.string.editor_tool_stickers));

    return container;
  }

  /**
   * Called when a sticker has been selected.
   */
  public void selectSticker(Sticker sticker) {
    // Last-used date is recorded before the listener runs.
    StickerManager.updateLastUsedDate(getContext(), sticker.getCategoryId(), sticker.getId());

    if (mListener != null) {
      mListener.onStickerPicked(sticker);
    }

    // Inform the analytics tracker that we've used a sticker:
    Analytics.sendEvent("sticker_pack_use", sticker.getCategoryId());    // Pack.
    Analytics.sendEvent("stickers", sticker.getCategoryId() + "/" + sticker.getId());  // Sticker.
  }

  /**
   * Update the state of the tool badge.
   */
  private void updateBadge() {
    if (mBadgeView != null) {
      // Only an explicit true shows the badge. An unset value hides it.
      if (Settings.getInstance().isExplicitlyTrue("has_new_content")) {
        mBadgeView.setVisibility(View.VISIBLE);
      } else {
        mBadgeView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public String getToolName() {
    return TOOL_NAME;
  }
}
