/*
 * Builds a color picker from two panels. One is a palette grid of standard colors. The other is a
 * spectrum panel with a shade picker, hue and alpha sliders and a grid of recent colors taken from
 * a History. The current color is held in mColor together with its hue, saturation and value
 * parts. setColor updates all of these and refreshes the controls, and each control writes its own
 * change back into them. A listener gets onColorChanged for each intermediate change and
 * onColorChangeDone when an edit ends. In both grids the first two children are treated as
 * controls rather than color icons, so color icons start at index 2.
 */
package com.bralelio.appimage.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.History;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UIUtils;

import java.util.Observable;
import java.util.Observer;

@SuppressLint("ViewConstructor")
public class ColorPickerView extends RelativeLayout {
  /**
   * Alpha applied to the whole picker while it is disabled.
   */
  private static final float DISABLED_VIEW_ALPHA = 0.2f;
  private static final int DEFAULT_COLOR_HUE = 0;
  private static final int DEFAULT_COLOR_ALPHA = 255;
  private static final int MAX_COLOR_HUE = 360;
  private static final int MAX_COLOR_ALPHA = 255;

  /**
   * Scratch output array for Color.colorToHSV, reused on every setColor.
   */
  private final float[] mHsv = new float[3];
  private final LayoutInflater mInflater;
  private final GridLayout mPaletteView;
  private final LinearLayout mSpectrumView;
  private final GridLayout mRecentColorsView;
  private final ColorShadePickerView mColorShadeView;
  private final VerticalSlider mHueSlider;
  private final VerticalSlider mAlphaSlider;

  private OnColorChangeListener mListener;
  private int mColor = Color.BLACK;
  private int[] mStandardColors;
  /**
   * Placeholder until setHistory is called. setHistory moves the observer from this instance to
   * the new one.
   */
  private History<Integer> mRecentColors = new History<>(0);
  private float mHue;
  private float mSaturation;
  private float mLightness;

  /**
   * Re-renders the recent-colors grid whenever the history reports a change. It is registered only
   * while the view is attached.
   */
  private final Observer mHistoryObserver = new Observer() {
    @Override
    public void update(Observable observable, Object data) {
      updateRecentColors();
    }
  };

  private final OnClickListener mColorClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      handleColorClick(v);
    }
  };

  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Must run before initStandardColors, which loops over mStandardColors.
    loadStandardColors(attrs);

    mInflater = LayoutInflater.from(context);
    mInflater.inflate(R.layout.sketch_color_picker, this, /*attachToRoot=*/true);

    mColorShadeView = (ColorShadePickerView) findViewById(R.id.shade_picker);
    mPaletteView = (GridLayout) findViewById(R.id.palette);
    mSpectrumView = (LinearLayout) findViewById(R.id.spectrum);
    mHueSlider = (VerticalSlider) findViewById(R.id.hue_slider);
    mAlphaSlider = (VerticalSlider) findViewById(R.id.alpha_slider);
    mRecentColorsView = (GridLayout) findViewById(R.id.recent_colors);

    initStandardColors();
    initRecentColors();
    initShadePicker();
    initHueSlider();
    initAlphaSlider();

    // The context must be an Activity, because it is cast here.
    if (SystemUIUtils.isInMultiWindowMode((Activity) context)
        || SystemUIUtils.isScreenZoomOn(context)) {
      UIUtils.reflowClippingGridLayout(mPaletteView);}
  }

  private void loadStandardColors(AttributeSet attrs) {
    TypedArray ta = getContext().obtainStyledAttributes(
        attrs, R.styleable.ColorPicker);
    // A missing value resolves to 0, which is rejected below.
    int standardColorsRes = ta.getResourceId(R.styleable.ColorPicker_standardColors, 0);
    ta.recycle();
    // A missing attribute resolves to 0, so a picker declared without a palette fails at
    // construction.
    if (standardColorsRes == 0) {
      throw new IllegalArgumentException("ColorPicker must declare a standard palette");
    }
    mStandardColors = getResources().getIntArray(standardColorsRes);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure the width exactly at the incoming width spec size.
    int wSpec = MeasureSpec.makeMeasureSpec(
        MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
    // Only the width mode is forced. For example, AT_MOST 600 becomes EXACTLY 600, and the height
    // spec is passed on unchanged.
    super.onMeasure(wSpec, heightMeasureSpec);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Refreshes before observing, because the history may have changed while the view was
    // detached.
    updateRecentColors();
    mRecentColors.addObserver(mHistoryObserver);

    // showPalette is true when the current color is not a standard color, and passing it to
    // showSpectrum then opens the spectrum panel.
    final boolean showPalette = indexOfStandardColor(mColor) == -1;
    showSpectrum(showPalette);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Unregisters, so a history that outlives this view stops calling back into it.
    mRecentColors.deleteObserver(mHistoryObserver);
    super.onDetachedFromWindow();
  }

  public void setListener(OnColorChangeListener listener) {
    mListener = listener;
  }

  @Override
  public void setEnabled(boolean enabled) {
    setAlpha(enabled ? 1 : DISABLED_VIEW_ALPHA);
    // Only descendants change their enabled state. The recursive helper never calls the superclass
    // setEnabled on this view itself.
    setEnabled(this, enabled);
  }

  private static void setEnabled(ViewGroup view, boolean enabled) {
    for (int i = 0; i < view.getChildCount(); i++) {
      View child = view.getChildAt(i);
      child.setEnabled(enabled);
      if (child instanceof ViewGroup) {
        setEnabled((ViewGroup) child, enabled);
      }
    }
  }

  public void setColor(int color) {
    // An unchanged color returns early, so the controls are not refreshed.
    if (color == mColor) {
      return;
    }

    mColor = color;
    // For opaque red, 0xFFFF0000, this gives hue 0, saturation 1 and value 1.
    Color.colorToHSV(color, mHsv);
    mHue = mHsv[0];
    mSaturation = mHsv[1];
    mLightness = mHsv[2];
    updateSelection();

    boolean isStandardColor = indexOfStandardColor(mColor) != -1;
    boolean isRecentColor = indexOfRecentColor(mColor) != -1;
    // A non-standard color shows the spectrum. A standard color not in the recent list shows the
    // palette. A color that is both standard and recent leaves the current panel in place.
    if (!isStandardColor || !isRecentColor) {
      showSpectrum(!isStandardColor);
    }
  }

  public void setHistory(History<Integer> recentColors) {
    if (recentColors == null) {
      throw new NullPointerException("recentColors");
    }
    // Moves the observer from the old history to the new one before re-rendering.
    mRecentColors.deleteObserver(mHistoryObserver);
    mRecentColors = recentColors;
    mRecentColors.addObserver(mHistoryObserver);
    updateRecentColors();
  }

  private int indexOfStandardColor(int color) {
    for (int i = 0; i < mStandardColors.length; i++) {
      if (mStandardColors[i] == color) {
        return i;
      }
    }
    return -1;
  }

  private int indexOfRecentColor(int color) {
    for (int i = 0; i < mRecentColors.getCount(); i++) {
      // get returns a boxed Integer, which is unboxed for this comparison with the int.
      if (mRecentColors.get(i) == color) {
        return i;
      }
    }
    return -1;
  }

  private void initStandardColors() {
    // Color options.
    mPaletteView.findViewById(R.id.spectrum_toggle).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.sendEvent("sketch_menu", "spectrum toggle");
            showSpectrum(true);
            updateSelection();
          }
        });
    mPaletteView.findViewById(R.id.pipette).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onRequestColorPipette();
            }
          }
        });

    // Standard colors.
    for (int i = 0; i < mStandardColors.length; i++) {
      // The tag carries the color, and both handleColorClick and updatePaletteSelection read it
      // back.
      View row = mInflater.inflate(R.layout.sketch_color_icon, null);
      row.setTag(mStandardColors[i]);
      ImageView icon = (ImageView) row.findViewById(R.id.icon);
      // MULTIPLY tints the icon image with the palette color.
      icon.setColorFilter(mStandardColors[i], PorterDuff.Mode.MULTIPLY);
      row.setOnClickListener(mColorClickListener);

      String description = getContext().getResources()
          .getString(R.string.sketch_description_brush_color_selected_txt);
      row.setContentDescription(description);
      mPaletteView.addView(row);
    }

    updateSelection();
  }

  private void initRecentColors() {
    // Color spectrum panel options.
    mSpectrumView.findViewById(R.id.palette_toggle).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showSpectrum(false);
            updateSelection();
          }
        });
    mSpectrumView.findViewById(R.id.pipette_recent).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onRequestColorPipette();
            }
          }
        });

    // Recent colors are populated in updateRecentColors.
    updateRecentColors();
  }

  private void handleColorClick(View v) {
    // Recent slots that are still empty have a null tag, so clicks on them are ignored.
    if (v.getTag() == null) {
      return;
    }
    final int color = (int) v.getTag();
    if (mColor == color) {
      // Nothing has changed.
      return;
    }
    // A tap is a complete edit, so both the change and the done notifications fire right away.
    setColor(color);
    notifyColorChanged();
    notifyColorChangeDone();
  }

  private void initShadePicker() {
    mColorShadeView.setListener(new ColorShadePickerView.ColorShadeListener() {
      @Override
      public void onChangeColorShade(float saturation, float lightness) {
        mSaturation = saturation;
        mLightness = lightness;
        // Keeps the current alpha while rebuilding the color. The alpha slider is invalidated so
        // its track redraws with the new tint.
        mColor = Color.HSVToColor(Color.alpha(mColor), new float[] {mHue, mSaturation, mLightness});
        mAlphaSlider.invalidate();
        notifyColorChanged();
      }

      @Override
      public void onChangeColorShadeDone() {
        notifyColorChangeDone();
      }
    });
  }

  private void initHueSlider() {
    mHueSlider.setMax(MAX_COLOR_HUE);
    mHueSlider.setPosition(DEFAULT_COLOR_HUE);
    mHueSlider.setListener(new VerticalSlider.VerticalSliderListener() {
      @Override
      public void onValueChanged(VerticalSlider slider, int value) {
        mHue = value;
        mColor = Color.HSVToColor(Color.alpha(mColor), new float[] {mHue, mSaturation, mLightness});
        // Keeps the shade picker's gradient in step with the new hue.
        mColorShadeView.setColor(mHue, mSaturation, mLightness);
        mAlphaSlider.invalidate();
        notifyColorChanged();
      }

      @Override
      public void onStopTracking(VerticalSlider slider) {
        notifyColorChangeDone();
      }

      @Override
      public void onDrawTrack(VerticalSlider slider, Canvas canvas, Rect track) {
      }
    });
  }

  private void initAlphaSlider() {
    mAlphaSlider.setMax(MAX_COLOR_ALPHA);
    // Starts fully opaque at 255, the slider maximum.
    mAlphaSlider.setPosition(DEFAULT_COLOR_ALPHA);

    // Both bitmaps are decoded once and captured by the listener for every track redraw.
    Bitmap overlay = BitmapFactory.decodeResource(getResources(),
        R.drawable.spectrum_opacity_slider_gridpattern_overlay);
    Bitmap gradient = BitmapFactory.decodeResource(getResources(),
        R.drawable.spectrum_opacity_slider_gradient);
    final Paint paint = new Paint();

    mAlphaSlider.setListener(new VerticalSlider.VerticalSliderListener() {
      @Override
      public void onValueChanged(VerticalSlider slider, int value) {
        // The slider value replaces the top byte. A value of 128 with mColor 0xFF3366CC gives
        // 0x803366CC, and values stay within 0..255 because of setMax.
        mColor = (value << 24) | (mColor & 0xffffff);
        notifyColorChanged();
      }

      @Override
      public void onStopTracking(VerticalSlider slider) {
        notifyColorChangeDone();
      }

      @Override
      public void onDrawTrack(VerticalSlider slider, Canvas canvas, Rect track) {
        // Forces full alpha so the tint is opaque: 0x803366CC becomes 0xFF3366CC. The gradient is
        // tinted, and the grid overlay is drawn on top without a filter.
        int color = mColor | (0xff << 24);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(gradient, track.left, track.top, paint);
        canvas.drawBitmap(overlay, track.left, track.top, null);
      }
    });
  }

  private void updateSelection() {
    updatePaletteSelection(mPaletteView);
    updatePaletteSelection(mRecentColorsView);

    mColorShadeView.setColor(mHue, mSaturation, mLightness);
    // The hue is truncated to an int, so 200.7 places the slider at 200.
    mHueSlider.setPosition((int) mHue);
    mAlphaSlider.setPosition(Color.alpha(mColor));
  }

  private void updatePaletteSelection(GridLayout paletteView) {
    // Starts at index 2 to skip the two leading controls. Each later child must contain a view
    // with the id selected.
    for (int i = 2; i < paletteView.getChildCount(); i++) {
      View child = paletteView.getChildAt(i);
      View selected = child.findViewById(R.id.selected);
      boolean isSelected = child.getTag() != null && ((int) child.getTag()) == mColor;
      selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }
  }

  private void updateRecentColors() {
    // Create missing icons.
    while (mRecentColorsView.getChildCount() < mRecentColors.getMaxCount() + 2) {
      View row = mInflater.inflate(R.layout.sketch_color_icon, null);
      String description = getContext().getResources()
          .getString(R.string.sketch_description_brush_color_selected_txt);
      row.setContentDescription(description);
      row.setOnClickListener(mColorClickListener);
      mRecentColorsView.addView(row);
    }

    // Update icon color.
    for (int i = 0; i < mRecentColors.getMaxCount(); i++) {
      View row = mRecentColorsView.getChildAt(2 + i);
      ImageView background = (ImageView) row.findViewById(R.id.background);
      ImageView empty = (ImageView) row.findViewById(R.id.empty);
      ImageView icon = (ImageView) row.findViewById(R.id.icon);
      // The first getCount() slots show history colors. The remaining slots show the empty image
      // and get a null tag.
      if (i < mRecentColors.getCount()) {
        int color = mRecentColors.get(i);
        row.setTag(color);
        background.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      } else {
        background.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        row.setTag(null);
      }
    }

    // Reapplies the selection marks, because tags in the recent grid may have changed.
    updateSelection();
  }

  private void notifyColorChanged() {
    if (mListener != null) {
      mListener.onColorChanged(mColor);
    }
  }

  private void notifyColorChangeDone() {
    if (mListener != null) {
      mListener.onColorChangeDone(mColor);
    }
  }

  private void showSpectrum(boolean show) {
    // The palette becomes INVISIBLE and keeps its layout space while the spectrum shows. The
    // hidden spectrum is GONE and takes none.
    if (show) {
      mSpectrumView.setVisibility(View.VISIBLE);
      mPaletteView.setVisibility(View.INVISIBLE);
    } else {
      mSpectrumView.setVisibility(View.GONE);
      mPaletteView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * onColorChanged fires for each step of a drag, and onColorChangeDone when a slider or the shade
   * picker is released or a swatch is tapped.
   */
  public interface OnColorChangeListener {
    public void onColorChanged(int color);
    public void onColorChangeDone(int color);
    public void onRequestColorPipette();
  }
}
