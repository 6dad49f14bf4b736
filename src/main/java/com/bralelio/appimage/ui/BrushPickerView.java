/*
 * A panel that edits the brush manager's selected brush: its color through a color picker or an
 * optional pipette, its width through a slider, rainbow mode through a toggle, and the brush type
 * through a pager. The constructor picks one of three layouts, looks up the shared views, and then
 * syncs every control from the BrushManager. Each edit is written straight into the BrushManager,
 * the stroke preview is refreshed, and the ChangeListener, if set, is told. A row of page
 * indicators is rebuilt whenever the adapter's page count changes, and its selection follows the
 * pager's current page.
 */
package com.bralelio.appimage.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.BrushStroke;
import com.bralelio.appimage.model.RecentColors;
import com.bralelio.appimage.tools.BrushPagerAdapter;
import com.bralelio.appimage.utils.SystemUIUtils;

/**
 * A view for choosing stroke properties (color & width) including a viewpager to
 * switch between various brush types available.
 */
@SuppressLint("ViewConstructor")
public class BrushPickerView extends RelativeLayout {
    private final BrushManager mBrushManager;
    private final StrokePreviewView mPreviewView;
    private final SeekBar mWidthSlider;
    private final ImageView mRainbowToggle;
    private final ViewPager mBrushViewPager;
    private final LinearLayout mPageIndicatorLayout;
    private final ColorPickerView mColorPicker;
    private final BrushPagerAdapter mBrushPagerAdapter;
    private final LayoutInflater mInflater;
    private Pipette mPipette;
    private ChangeListener mChangeListener;

    /**
     * Only the pipette's final color is applied. It is pushed into the color picker so both stay
     * in sync, then handled like a picker change. Intermediate colors and cancellation are
     * ignored.
     */
    private final Pipette.PipetteListener mPipetteListener =
            new Pipette.PipetteListener() {
        @Override
        public void onColorChangeDone(int color) {
            mColorPicker.setColor(color);
            handleColorChanged(color);
        }

        @Override
        public void onColorChanged(int color) {}

        @Override
        public void onColorChangeCancelled() {}
    };

    /** A listener interface informed by the BrushPickerView of changes to the stroke settings */
    public interface ChangeListener {
        /** Called whenever the stroke settings have been changed. */
        void onSettingChanged();
    }

    /**
     * Creates a new view instance.
     *
     * @param context the context to use to populate this view
     * @param brushManager the {@link com.bralelio.appimage.drawing.BrushManager}
     *     instance to get & set the stroke settings
     */
    public BrushPickerView(Context context, BrushManager brushManager, Pipette pipette) {
        super(context);
        mBrushManager = brushManager;
        mPipette = pipette;
        mInflater = LayoutInflater.from(context);
        // The context is cast to Activity, so the view has to be built with an Activity context.
        // The scrolling layout wins when the window is split on a small screen or screen zoom is
        // on.
        if ((SystemUIUtils.isInMultiWindowMode((Activity) context)
                && SystemUIUtils.isSmallScreen(getResources()))
                || SystemUIUtils.isScreenZoomOn(context)) {
            mInflater.inflate(R.layout.sketch_brush_picker_scrolling, this, true);
        } else if (getResources().getBoolean(R.bool.toggle_layout)) {
            // In the toggle layout the color picker and the brush pager take turns in the same
            // space. INVISIBLE rather than GONE keeps the space reserved, so the panel keeps its
            // size when switching.
            mInflater.inflate(R.layout.sketch_brush_picker_toggle, this, true);
            final ImageView colorToggle = (ImageView) findViewById(R.id.color_toggle);
            final ImageView brushToggle = (ImageView) findViewById(R.id.brush_toggle);
            final int toggleMargin = (int) getResources().getDimension(R.dimen.toggle_margin);

            colorToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These handlers read mBrushViewPager, mPageIndicatorLayout and mColorPicker,
                    // which are assigned later in this constructor. That works because a click can
                    // only arrive after construction has finished.
                    colorToggle.setBackgroundResource(
                            R.drawable.palette_toolswitch_selected_color);
                    colorToggle.setPadding(toggleMargin, toggleMargin, toggleMargin, toggleMargin);
                    brushToggle.setBackground(null);
                    mBrushViewPager.setVisibility(View.INVISIBLE);
                    mPageIndicatorLayout.setVisibility(View.INVISIBLE);
                    mColorPicker.setVisibility(View.VISIBLE);
                }
            });
            brushToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    brushToggle.setBackgroundResource(
                            R.drawable.palette_toolswitch_selected_color);
                    brushToggle.setPadding(toggleMargin, toggleMargin, toggleMargin, toggleMargin);
                    colorToggle.setBackground(null);
                    mBrushViewPager.setVisibility(View.VISIBLE);
                    mPageIndicatorLayout.setVisibility(View.VISIBLE);
                    mColorPicker.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            mInflater.inflate(R.layout.sketch_brush_picker, this, true);
        }

        // These ids are dereferenced without null checks, so each of the three layouts is expected
        // to contain them.
        mPreviewView = (StrokePreviewView) findViewById(R.id.stroke_preview);
        mWidthSlider = (SeekBar) findViewById(R.id.stroke_width_slider);
        mRainbowToggle = (ImageView) findViewById(R.id.rainbow_toggle_button);

        mBrushViewPager = (ViewPager) findViewById(R.id.brush_pager);
        mBrushPagerAdapter = new BrushPagerAdapter(context, mBrushManager,
                new BrushPagerAdapter.BrushAdapterListener() {
                    // Picking a brush can change the width range and which options apply. So the
                    // slider is rebuilt, and the color picker and rainbow toggle are re-enabled or
                    // disabled to match the new brush.
                    @Override
                    public void onClick() {
                        // Reset the seekbar and notify our change listener of changes.
                        initWidthSlider();
                        mPreviewView.refresh();
                        if (mChangeListener != null) {
                            mChangeListener.onSettingChanged();
                        }
                        updateColorPickerEnabledState();
                        updateRainbowToggleState();
                    }

                    @Override
                    public void onPageCountChanged() {
                        // The indicator row is reconciled with the new page count rather than
                        // rebuilt from scratch.
                        layoutPageIndicator(context);
                    }
                });

        mBrushViewPager.setAdapter(mBrushPagerAdapter);
        mPageIndicatorLayout = (LinearLayout) findViewById(R.id.pageIndicatorLayout);
        // Tapping the indicators advances one page and wraps to the first, using the adapter's
        // page count.
        mPageIndicatorLayout.setOnClickListener(view -> {
            // With 3 pages and current item 2, (2 + 1) % 3 gives 0, so the pager returns to the
            // first page.
            mBrushViewPager.setCurrentItem((mBrushViewPager.getCurrentItem() + 1)
                    % mBrushPagerAdapter.getCount());
        });
        layoutPageIndicator(context);
        mBrushViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float
                    positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageSelected(int position) {
                // Set last selected page indicator to its non-selected state.
                for (int i = 0; i < mBrushPagerAdapter.getCount(); i++) {
                    ImageView imageView =
                            (ImageView) mPageIndicatorLayout.findViewWithTag(Integer.valueOf(i));
                    if (imageView != null && imageView.isSelected()) {
                        setSelectedState(imageView, false);
                    }
                }

                // Set current page indicator to its selected state.
                ImageView imageViewForPage =
                        (ImageView) mPageIndicatorLayout.findViewWithTag(Integer.valueOf(position));
                // setSelectedState ignores null, so a page without an indicator is harmless.
                setSelectedState(imageViewForPage, true);
            }
        });

        mColorPicker = (ColorPickerView) findViewById(R.id.color_picker);
        // Color changes are applied live while the user picks; the separate "done" event does
        // nothing here.
        mColorPicker.setListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                handleColorChanged(color);
            }

            @Override
            public void onColorChangeDone(int color) {
            }

            @Override
            public void onRequestColorPipette() {
                // When no pipette was supplied the request is ignored. Otherwise the picked color
                // comes back through mPipetteListener.
                if (mPipette != null) {
                    Analytics.sendEvent("color_pipette", "brush");
                    mPipette.start(mPipetteListener);
                }
            }
        });

        // This initial sync runs before any ChangeListener can be set. So the notifications inside
        // handleRainbowToggled and the other helpers reach nobody at construction time.
        mPreviewView.setStroke(mBrushManager);
        initWidthSlider();
        updateColorPickerEnabledState();
        updateRainbowToggleState();

        mColorPicker.setColor(mBrushManager.getColor());
        mColorPicker.setHistory(RecentColors.getInstance(context.getResources())
                .getRecentColors());
        handleRainbowToggled(mBrushManager.isRainbowModeEnabled());
        mRainbowToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is flipped first, and the new state then drives both the analytics
                // label and the mode. For a brush named "pencil" turned on, the label is "pencil
                // on"; with no selected brush it is " on".
                v.setSelected(!v.isSelected());
                final BrushStroke.Config brush = mBrushManager.getSelectedBrush();
                final String label = (brush != null ? brush.name : "") + " "
                        + (v.isSelected() ? "on" : "off");
                Analytics.sendEvent("rainbow_toggle", label);
                handleRainbowToggled(v.isSelected());
            }
        });
    }

    /**
     * Shared path for picker and pipette colors: store the color, redraw the preview, notify the
     * listener.
     */
    private void handleColorChanged(int color) {
        mBrushManager.setColor(color);
        mPreviewView.refresh();
        if (mChangeListener != null) {
            mChangeListener.onSettingChanged();
        }
    }

    private void handleRainbowToggled(boolean checked) {
        mBrushManager.enableRainbowMode(checked);
        mPreviewView.refresh();
        if (mChangeListener != null) {
            mChangeListener.onSettingChanged();
        }
    }

    /**
     * Set the listener for stroke change events.
     *
     * @param changeListener the listener to be notified on setting changes
     */
    public void setChangeListener(ChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    private void initWidthSlider() {
        final BrushStroke.Config brushConfig = mBrushManager.getSelectedBrush();
        // The slider works in offsets from minWidth. With minWidth 2, maxWidth 20 and width 5, max
        // becomes 18 and progress 3; moving to progress 10 sets width 12. Math.max keeps a width
        // below minWidth at progress 0.
        mWidthSlider.setMax(brushConfig.maxWidth - brushConfig.minWidth);
        mWidthSlider.setProgress(Math.max(0, brushConfig.width - brushConfig.minWidth));
        // Each call replaces the previous listener, so rebuilding the slider after a brush change
        // leaves no stale handler.
        mWidthSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The width changes live while dragging, but the ChangeListener hears only once,
                // when the drag ends.
                if (mChangeListener != null) {
                    mChangeListener.onSettingChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes from setProgress during initialization report fromUser false, so they
                // never write back into the brush.
                if (fromUser) {
                    mBrushManager.getSelectedBrush().width = progress + brushConfig.minWidth;
                    mPreviewView.refresh();
                }
            }
        });
    }

    private void updateColorPickerEnabledState() {
        // Brushes that do not support color get a disabled picker, while the stored color is left
        // untouched.
        mColorPicker.setEnabled(mBrushManager.getSelectedBrush().supportsColor);
    }

    private void updateRainbowToggleState() {
        final BrushStroke.Config brush = mBrushManager.getSelectedBrush();
        mRainbowToggle.setEnabled(brush.supportsRainbowMode);
        mRainbowToggle.setSelected(brush.rainbowModeEnabled);
    }

    /**
     * Brings the number of indicators in line with the adapter's page count, then marks the
     * starting page. The starting page is the last one in right-to-left layouts and the first one
     * otherwise.
     */
    private void layoutPageIndicator(Context context) {
        final int selectedPosition = SystemUIUtils.isRTL(context)
                ? mBrushPagerAdapter.getCount() - 1 : 0;
        final int defaultPadding = getResources()
                .getDimensionPixelSize(R.dimen.page_indicator_padding_default);
        final int indicatorSize = getResources()
                .getDimensionPixelSize(R.dimen.profile_header_page_indicator_size);
        final int indicatorCount = mPageIndicatorLayout.getChildCount();
        final int indicatorsNeeded = mBrushPagerAdapter.getCount();
        if (indicatorCount > indicatorsNeeded) {
            // Remove excessive indicators.
            for (int i = indicatorCount; i > indicatorsNeeded; i--) {
                mPageIndicatorLayout.removeViewAt(i - 1);
            }
        }
        // Add more indicators.
        for (int i = 0; i < indicatorsNeeded - indicatorCount; i++) {
            ImageView pageIndicatorImageView = new ImageView(context);
            pageIndicatorImageView.setTag(indicatorCount + i);
            pageIndicatorImageView.setImageResource(R.drawable.brush_page_indicator_selector);
            pageIndicatorImageView.setBackgroundResource(0 /*none*/);
            pageIndicatorImageView.setPadding(defaultPadding, defaultPadding, defaultPadding,
                    defaultPadding);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorSize,
                    indicatorSize);
            pageIndicatorImageView.setLayoutParams(layoutParams);
            mPageIndicatorLayout.addView(pageIndicatorImageView);
        }

        // Set up indicator.
        setSelectedState(mPageIndicatorLayout.getChildAt(selectedPosition), true /*selected*/);

        // Hide the indicator when only a single page is available.
        mPageIndicatorLayout.setVisibility(mPageIndicatorLayout.getChildCount() <= 1
                ? View.GONE
                : View.VISIBLE);
        // In right-to-left layouts the pager also jumps to the last page, matching the indicator
        // selected above.
        if (SystemUIUtils.isRTL(context)) {
            mBrushViewPager.setCurrentItem(mBrushPagerAdapter.getCount() - 1);
        }
    }

    /**
     * Selected and unselected indicators differ only in padding, taken from two dimension
     * resources, plus the selected flag that the indicator's selector drawable responds to. A null
     * view is ignored.
     */
    private void setSelectedState(View view, boolean selected) {
        if (view != null) {
            final int padding = selected
                    ? getResources()
                    .getDimensionPixelSize(R.dimen.page_indicator_padding_selected)
                    : getResources()
                            .getDimensionPixelSize(R.dimen.page_indicator_padding_default);
            view.setPadding(padding, padding, padding, padding);
            view.setSelected(selected);
        }
    }
}
