/*
 * Wraps a SeekBar with step buttons and an offset range: the bar itself always runs from 0 to max
 * - min, and every value passed in or reported out is shifted by the minimum. Step-button changes
 * are told apart from drags by a flag set just before setProgress and cleared in the change
 * callback, so listeners receive both fromUser and fromInput. XML attributes pick the icon color
 * set and an optional bar height.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build.VERSION_CODES;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.DeviceUtils;

/**
 * A custom {@link View} encapsulating a {@link SeekBar} with decrease and
 * increase buttons. Uses custom thumb and progress drawables for
 * pre-Lollipop versions of Android.
 */
public class SliderControlView extends FrameLayout {
    private final SeekBar mSeekBar;

    private OnSliderControlListener mListener;
    /**
     * Set by a step button just before it calls setProgress and cleared in onProgressChanged, so
     * it marks only that one change.
     */
    private boolean mStepButtonUsed = false;

    private int mMin;
    private int mMax;

    public SliderControlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.slider_control, this, true);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SliderControlView, 0, 0);
        // Scheme 0 selects DARK and any other value selects LIGHT; DARK uses the light icons.
        final int scheme = a.getInt(R.styleable.SliderControlView_colorScheme, 0);
        final int sliderHeight = a.getDimensionPixelSize(R.styleable.SliderControlView_sliderHeight, 0);
        a.recycle();

        final ColorMode colorMode = (scheme == 0)
                ? ColorMode.DARK : ColorMode.LIGHT;

        mSeekBar = (SeekBar) findViewById(R.id.slider);

        if (!DeviceUtils.hasAPILevel(VERSION_CODES.LOLLIPOP)) {
            mSeekBar.setThumb(ContextCompat.getDrawable(context,
                    R.drawable.sketch_progress_thumb));
            mSeekBar.setProgressDrawable(ContextCompat.getDrawable(
                    context, R.drawable.seekbar_progress));
        }

        if (sliderHeight > 0) {
            final LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) mSeekBar.getLayoutParams();
            params.height = sliderHeight;
            mSeekBar.setLayoutParams(params);
        }

        final ImageButton decrease =
                (ImageButton) findViewById(R.id.decrease);
        final ImageButton increase =
                (ImageButton) findViewById(R.id.increase);
        if (colorMode == ColorMode.DARK) {
            decrease.setImageResource(R.drawable.ic_remove_18dp_light);
            increase.setImageResource(R.drawable.ic_add_18dp_light);
        } else {
            decrease.setImageResource(R.drawable.ic_remove_18dp_dark);
            increase.setImageResource(R.drawable.ic_add_18dp_dark);
        }
        mMin = 0;
        // Until setRange is called the range is 0 to the bar's own max, with no offset.
        mMax = mSeekBar.getMax();

        // Implement step buttons.
        decrease.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int progress = mSeekBar.getProgress();
                // Bounds are checked against the bar's own 0..max, so a step never leaves the
                // range; the check also sets the flag only when the progress will change.
                if (progress > 0) {
                    mStepButtonUsed = true;
                    mSeekBar.setProgress(progress - 1);
                }
            }
        });
        increase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int progress = mSeekBar.getProgress();
                if (progress < mSeekBar.getMax()) {
                    mStepButtonUsed = true;
                    mSeekBar.setProgress(progress + 1);
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar,
                    final int progress, final boolean fromUser) {
                if (mListener != null) {
                    // Values are shifted back into the caller's range; a button step reports
                    // fromUser true and fromInput false. Example: range 10 to 20 with the bar at 3
                    // reports 13.
                    mListener.onProgressChanged(progress + mMin,
                            mStepButtonUsed || fromUser,
                            !mStepButtonUsed);
                }
                mStepButtonUsed = false;
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(
                            seekBar.getProgress() + mMin);
                }
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(
                            seekBar.getProgress() + mMin);
                }
            }
        });
    }

    public void setOnSliderControlListener(
            final OnSliderControlListener listener) {
        mListener = listener;
    }

    /**
     * Set the range between the minimum allowable value {@code min} and the
     * maximum allowable value {@code max}.
     *
     * If {@code min} exceeds {@code max}, the maximum is set to the minimum.
     *
     * @param min The minimum value of this {@link SeekBar}.
     * @param max The maximum value of this {@link SeekBar}.
     */
    public void setRange(final int min, final int max) {
        // Example: min 5 and max 3 give a range of 5 to 5 and a bar max of 0.
        mMin = min;
        mMax = max;

        if (min > max) {
            mMax = mMin;
        }
        mSeekBar.setMax(mMax - mMin);
    }

    /**
     * Set the progress state of this {@link SeekBar} to {@code value}. If
     * {@code value} is out of range, it will be adjusted to reside within
     * range.
     *
     * @param value The new progress of this {@link SeekBar}.
     */
    public void setProgress(int value) {
        // Clamped to min..max before removing the offset. Example: range 10 to 20 and value 25
        // clamps to 20, so the bar is set to 10.
        if (value < mMin) {
            value = mMin;
        }
        if (value > mMax) {
            value = mMax;
        }
        mSeekBar.setProgress(value - mMin);
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mSeekBar.getProgress() + mMin;
    }

    public interface OnSliderControlListener {
        /**
         * progress is in min..max; fromUser covers drags and step buttons, and fromInput is false
         * only for step buttons.
         */
        public void onProgressChanged(int progress, boolean fromUser,
                boolean fromInput);
        public void onStartTrackingTouch(int progress);
        public void onStopTrackingTouch(int progress);
    }

    private enum ColorMode {
        DARK,
        LIGHT
    }
}
