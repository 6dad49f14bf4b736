package com.bralelio.appimage.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.ui.SliderControlView;
import com.bralelio.appimage.utils.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A {@link Tool} that consists of a single slider bar, an icon and detailed info text.
 */
public class SingleSliderTool extends Tool {
  private final String mName;
  private final int mIconResId;
  private String mDisplayName;
  private final ToolsDetailedView mContainer;
  private SliderControlView mBar;
  private LinearLayout mSliderContainer;
  private TextView mDisplayProgress;
  private View mDetailsView;
  /**
   * Holds a value passed to setValue before the slider exists. Anything at or below mRawMin - 1
   * means no value is pending, so such values are dropped.
   */
  private int mDeferredValue;
  /**
   * The minimum of the range as passed in, in raw units.
   */
  private final int mRawMin;
  private final int mMin;
  private final int mMax;
  /**
   * Stays 0 unless snapping is enabled. A threshold of 0 never snaps, because a distance can't be
   * below 0.
   */
  private int mSnapThreshhold = 0;
  private boolean mShowAsPercentage = false;
  /**
   * Raw units per percent, set only in percentage mode. For example, a range of 0..200 gives 2.0.
   */
  private double mPercentageConstant;
  private final OnValueChangedListener mListener;

  /**
   * A simple listener for changes of slider value.
   */
  public interface OnValueChangedListener {
    void onValueChanged(SingleSliderTool tool, int value);
  }

  /**
   * Creates a new SingleSliderTool with the given parameters.
   */
  private SingleSliderTool(
      Context context,
      ToolsDetailedView container,
      int iconResId, int labelRes, String name,
      int min, int max, boolean snapToMidPoint, boolean showAsPercentage, OnValueChangedListener listener) {

    super(context,container);
    mContainer = container;
    mIconResId = iconResId;
    mDisplayName = labelRes > 0 ? context.getString(labelRes) : "";
    mName = StringUtils.isNotEmpty(name) ? name : "";
    mShowAsPercentage = showAsPercentage;
    mListener = listener;

    mRawMin = min;
    // Precomputes a constant that allows conversion between percentage value and slider value
    if (mShowAsPercentage) {
      // The slider then always runs 0..100 and values are scaled by this constant. For example,
      // min -100 and max 100 give 2.0.
      mPercentageConstant = (max - min) / 100.0;
      mMin = 0;
      mMax = 100;
    } else {
      mMin = min;
      mMax = max;
    }
    // Sentinel for "no deferred value".
    mDeferredValue = mRawMin - 1;
    if (snapToMidPoint) {
      // Computed from the slider's max, not the span. For example, max 200 gives a threshold of 10
      // and percentage mode gives 5. A max below 20 rounds down to 0, which disables snapping.
      mSnapThreshhold = (int) (0.05 * mMax); // 5% of the max value
    }
  }

  @Override
  public String getToolName() {
    return mName;
  }

  /**
   * Programmatically set value of slider.
   */
  public void setValue(int value) {
    // Before the details view is inflated, the value is stored and applied once in
    // createDetailsView.
    if (mBar != null) {
      setProgress(value, false);
    } else {
      mDeferredValue =  value;
    }
  }

  @Override
  protected View createDetailsView() {
    // Get a reference to the root view:
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View root = inflater.inflate(R.layout.single_slider_layout, mContainer, false);

    // Get references to some views:
    mSliderContainer = (LinearLayout) root.findViewById(R.id.slider_container);
    mDisplayProgress = (TextView) root.findViewById(R.id.display_progress);
    mBar = (SliderControlView) root.findViewById(R.id.progress_bar);

    // Add a listener for slider changes:
    mBar.setRange(mMin, mMax);
    mBar.setOnSliderControlListener(new SliderControlView.OnSliderControlListener() {
      @Override
      public void onStartTrackingTouch(int newProgress) {
      }

      @Override
      public void onProgressChanged(int newProgress, boolean localEvent, boolean showSnap) {
        // Only user-driven changes reach the listener here. Programmatic changes report only
        // through setProgress(..., true). In percentage mode progress is scaled back, so progress
        // 37 with constant 2.0 reports 74.
        if (localEvent && mListener != null) {
          int value;
          if (mShowAsPercentage) {
            value = (int) Math.round(newProgress * mPercentageConstant) + mRawMin;
          } else {
            value = newProgress;
          }
          mListener.onValueChanged(SingleSliderTool.this, value);
        }

        // Shows the slider position, which is the percentage in percentage mode, not the reported
        // value.
        setInfoText(newProgress);
        // Snapping is only attempted for user changes. The diff != 0 check in snapToMidPoint stops
        // it from snapping again once it is at the midpoint.
        if (localEvent && showSnap) {
          snapToMidPoint(newProgress);
        }
      }

      @Override
      public void onStopTrackingTouch(int newProgress) {
      }
    });

    // Set the new slider value if one is waiting..
    if (mDeferredValue > mRawMin - 1 ) {
      setProgress(mDeferredValue, false);
      // Reset the sentinel so the pending value is applied only once.
      mDeferredValue = mRawMin -1;
    }
    return root;
  }

  @Override
  protected View createActionView() {
    // Use an ImageView as a view for the action bar.
    ImageView image = new ImageView(getContext());
    image.setImageResource(mIconResId);
    if (StringUtils.isNotEmpty(mDisplayName)) {
      image.setContentDescription(mDisplayName);
    }
    image.setScaleType(ImageView.ScaleType.CENTER);
    return image;
  }

  @Override
  public View getToolDetailedView() {
    // Inflate the detailed view on demand:
    if (mDetailsView == null) {
      mDetailsView = createDetailsView();

      // Choose the background based on the tool bar color mode:
      if (mToolbar != null && mToolbar.getColorMode() != ToolbarWrapper.ColorMode.Light) {
        mSliderContainer.setBackgroundResource(R.drawable.editor_bottom_sheet_dark_bg);
      } else {
        mSliderContainer.setBackgroundResource(R.drawable.editor_bottom_sheet_bg);
      }
    }
    return mDetailsView;
  }

  /**
   * Executes the snap to center.
   */
  private void snapToMidPoint(int value) {
    // Integer division truncates toward zero. For example, 0..100 gives 50 and -1..0 gives 0.
    int midPoint = (mMax + mMin) / 2;
    int diff = Math.abs(value - midPoint);
    // In case the value is near the mid we snap to it:
    if (diff != 0 && diff < mSnapThreshhold) {
      setInfoText(midPoint);
      // Notify here, because the listener already saw the unsnapped value from the drag.
      int midValue = mShowAsPercentage
          ? (int) Math.round(midPoint * mPercentageConstant) + mRawMin : midPoint;
      setProgress(midValue, true);
    }
  }

  /**
   * Explicitly sets the progress and also triggers an update of the listener if the
   * snapping occurs.
   */
  private void setProgress(int value, boolean notifyListener) {
    int progress;
    if (mShowAsPercentage) {
      // Inverse of the mapping in onProgressChanged. For example, value 74 with constant 2.0 gives
      // progress 37.
      progress = (int) (Math.round((value - mRawMin) / mPercentageConstant));
    } else {
      progress = value;
    }

    mBar.setProgress(progress);
    if (notifyListener && mListener != null) {
      // The listener receives the value exactly as passed in, not the converted progress.
      mListener.onValueChanged(SingleSliderTool.this, value);
    }
  }


  /**
   * Changes the info text beneath the slider.
   *
   * @param value the value to display.
   */
  private void setInfoText(int value) {
    // Formats with the device locale, so 1000 may appear as "1,000" or "1.000".
    NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
    String infoText = mDisplayName + ": " + formatter.format(value);
    mDisplayProgress.setText(infoText);
  }

  /**
   * Starts building a new {@link SingleSliderTool}.
   */
  public static Builder builder(Context context, ToolsDetailedView root) {
    return new Builder(context, root);
  }

  @Override
  public boolean shouldCancelOnTouchOutside() {
    // Keeps the slider open when the user touches outside it.
    return false;
  }

  /**
   * A builder for creating a {@link SingleSliderTool}.
   */
  public static class Builder {
    private final Context mContext;
    private final ToolsDetailedView mToolsDetailedView;
    private int mLabelRes;
    private int mIconResId;
    private String mName;
    private int mMin;
    private int mMax;
    private OnValueChangedListener mListener;
    private boolean mSnapToMidPoint = false;
    private boolean mShowAsPercentage = false;

    private Builder(Context context, ToolsDetailedView root) {
      mContext = context;
      mToolsDetailedView = root;
    }

    /**
     * Sets the id of the icon for the tool.
     */
    public  Builder withIcon(int id) {
      mIconResId = id;
      return this;
    }

    /**
     * Sets the label to be shown for the tool.
     */
    public  Builder withLabel(int id) {
      mLabelRes = id;
      return this;
    }

    /**
     * Sets the name of the tool. Used for identification purposes.
     */
    public  Builder withName(String name) {
      mName = name;
      return this;
    }

    /**
     * Sets the min and max values of the slider.
     */
    public  Builder withRange(int min, int max) {
      mMin = min;
      mMax = max;
      return this;
    }

    /**
     * Configures whether the slider should snap to the midpoint if the user puts the slider near it.
     */
    public  Builder withSnapToMidPoint(boolean snap) {
      mSnapToMidPoint = snap;
      return this;
    }

    /**
     * Configures whether the value should be reported as a percentage in the range 0-100.
     */
    public  Builder withShowAsPercentage(boolean showAsPercentage) {
      mShowAsPercentage = showAsPercentage;
      return this;
    }

    /**
     * The listener for the value of the slider. Can be null.
     */
    public  Builder withListener(OnValueChangedListener listener) {
      mListener = listener;
      return this;
    }

    /**
     * Builds the {@link SingleSliderTool}.
     */
    public  SingleSliderTool build() {
      // If withRange was never called, the range is 0..0.
      return new SingleSliderTool(mContext, mToolsDetailedView, mIconResId, mLabelRes, mName, mMin,
          mMax, mSnapToMidPoint, mShowAsPercentage, mListener);
    }
  }
}
