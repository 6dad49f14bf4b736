/*
 * Builds a background picker that combines a grid of texture icons, a color picker and an opacity
 * slider, and reports the user's changes through BackgroundPickerListener. The constructor
 * inflates one of three layouts: a scrolling one in multi-window or screen-zoom mode, a toggle
 * layout that swaps the grid and the color picker, or a plain one. It then fills the grid and
 * applies the initial texture, alpha and color. mSelectedTexture and mSelectedAlpha hold the
 * current choice. setTexture and setTextureAlpha update them and the views without calling the
 * listener, while the touch handlers update them and notify. Colors picked with a Pipette come
 * back through mPipetteListener.
 */
package com.bralelio.appimage.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.model.Texture;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UIUtils;

/**
 * Selects a texture background for the drawing area and
 * applies transparency.
 */
@SuppressLint("ViewConstructor")
public class BackgroundPickerView extends RelativeLayout {

    /**
     * Upper bound of the opacity range 0..255, used both as the slider maximum and in
     * setTextureAlpha's check.
     */
    public final static int MAX_ALPHA = 255;

    private final TextureManager mManager;
    private final LayoutInflater mInflater;

    private final GridLayout mTextureView;
    private final ColorPickerView mColorPicker;
    private final SeekBar mOpacitySlider;

    private final Pipette mPipette;

    /**
     * Null until setListener is called; every callback checks for null, so events before then are
     * dropped.
     */
    private BackgroundPickerListener mListener;

    // Note: Texture index, and not resource ID.
    private int mSelectedTexture = 0;
    /**
     * Kept in step with the slider: set by setTextureAlpha and by user drags, and sent to the
     * listener when a drag ends.
     */
    private int mSelectedAlpha = MAX_ALPHA;

    public BackgroundPickerView(
            Context context, TextureManager manager, int color, int texture, int alpha, Pipette pipette) {
        super(context);

        mManager = manager;
        mPipette = pipette;
        mInflater = LayoutInflater.from(context);

        // The context must be an Activity, or this cast throws ClassCastException.
        boolean isScrollingView = SystemUIUtils.isInMultiWindowMode((Activity) context)
                                    || SystemUIUtils.isScreenZoomOn(context);
        if (isScrollingView) {
            mInflater.inflate(R.layout.sketch_background_picker_scrolling, this, true);
        } else if (getResources().getBoolean(R.bool.toggle_layout)) {
            // The toggle listeners below use mTextureView and mColorPicker, which are assigned
            // later in this constructor; they only run on a click, after construction has
            // finished.
            mInflater.inflate(R.layout.sketch_background_picker_toggle, this, true);

            // Add toggles for texture view and color picker.
            final ImageView colorToggle = (ImageView) findViewById(R.id.color_toggle);
            final ImageView textureToggle = (ImageView) findViewById(R.id.texture_toggle);
            final int toggleMargin = (int) getResources().getDimension(R.dimen.toggle_margin);

            colorToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the color toggle as selected and clears the texture toggle; the grid
                    // is made INVISIBLE rather than GONE, so it keeps its space in the layout.
                    colorToggle.setBackgroundResource(R.drawable.palette_toolswitch_selected_color);
                    colorToggle.setPadding(toggleMargin, toggleMargin, toggleMargin, toggleMargin);
                    textureToggle.setBackground(null);

                    mTextureView.setVisibility(INVISIBLE);
                    mColorPicker.setVisibility(VISIBLE);
                }
            });

            textureToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    textureToggle.setBackgroundResource(R.drawable.palette_toolswitch_selected_color);
                    textureToggle.setPadding(toggleMargin, toggleMargin, toggleMargin, toggleMargin);
                    colorToggle.setBackground(null);

                    mTextureView.setVisibility(VISIBLE);
                    mColorPicker.setVisibility(INVISIBLE);
                }
            });
        } else {
            mInflater.inflate(R.layout.sketch_background_picker, this, true);
        }

        /*
         * Connect view components and set listeners.
         */
        mTextureView = (GridLayout) findViewById(R.id.texture_palette);

        mOpacitySlider = (SeekBar) findViewById(R.id.opacity_slider);

        mColorPicker = (ColorPickerView) findViewById(R.id.color_picker);
        // Hide the alpha slider of the color picker.
        mColorPicker.findViewById(R.id.alpha_slider).setVisibility(GONE);

        // Forwards color picker events straight to the listener; a pipette request is ignored when
        // no Pipette was given.
        mColorPicker.setListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                if (mListener != null) {
                    mListener.onBackgroundColorChanged(color);
                }
            }

            @Override
            public void onColorChangeDone(int color) {
                if (mListener != null) {
                    mListener.onBackgroundColorChangeDone(color);
                }
            }

            @Override
            public void onRequestColorPipette() {
                if (mPipette != null) {
                    Analytics.sendEvent("color_pipette", "background");
                    // mPipetteListener is a field initializer, so it is already set by the time
                    // the constructor body runs, and pipette results arrive through it.
                    mPipette.start(mPipetteListener);
                }
            }
        });

        // Order matters: the grid must be filled before setTexture marks an icon in it.
        // initOpacitySlider must also raise the maximum to 255 before setTextureAlpha sets the
        // progress, because a SeekBar clamps progress to its current max (default 100), so an
        // alpha of 200 would otherwise become 100.
        initTexturePicker();
        initOpacitySlider();

        setTexture(texture);
        setTextureAlpha(alpha);
        setColor(color);

        // Change layout type for the scrolling layout.
        if (isScrollingView) {
            // Called after initTexturePicker, so it works on the fully populated grid.
            UIUtils.reflowClippingGridLayout(mTextureView);
        }
    }

    /**
     * Defines a listener for changes to the background.
     */
    public interface BackgroundPickerListener {
        void onBackgroundColorChanged(int color);
        void onBackgroundColorChangeDone(int color);

        void onBackgroundImageChanged(int textureIndex);
        void onBackgroundImageAlphaChanged(int alpha);
        void onBackgroundImageAlphaChangeDone(int alpha);
    }

    /**
     * Sets the listener for all background changes.
     */
    public void setListener(BackgroundPickerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the selected background texture. If {@code textureIndex}
     * is -1, then no background texture is used.
     */
    public void setTexture(int textureIndex) {
        // Accepts -1 through getCount() - 1; with 8 textures, -1..7 pass and 8 throws.
        if (textureIndex < -1 ||
            textureIndex >= mManager.getCount()) {
            throw new IllegalArgumentException("Invalid background index: " + textureIndex);
        }

        mSelectedTexture = textureIndex;

        // Each icon's tag holds its unique texture index, so at most one icon shows its selected
        // marker; with -1 none match and every marker is hidden.
        for (int i = 0; i < mTextureView.getChildCount(); i++) {
            View textureView = mTextureView.getChildAt(i);

            if ((Integer) textureView.getTag() == mSelectedTexture) {
                textureView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            } else {
                textureView.findViewById(R.id.selected).setVisibility(View.GONE);
            }
        }

        // Change alpha slider state.
        if (mSelectedTexture != TextureManager.INVALID_TEXTURE_INDEX) {
            // With no texture, the slider keeps whatever enabled state it had.
            mOpacitySlider.setEnabled(
                mManager.getTexture(mSelectedTexture).canSetOpacity
            );
        }
    }

    public void setColor(int color) {
        mColorPicker.setColor(color);
    }

    public void setTextureAlpha(int alpha) {
        if (alpha < 0 || alpha > MAX_ALPHA) {
            throw new IllegalArgumentException("alpha must be >= 0 and <= " + MAX_ALPHA);
        }

        // Initialize the opacity.
        mSelectedAlpha = alpha;
        // This does not reach the listener, because onProgressChanged only reports changes with
        // fromUser set.
        mOpacitySlider.setProgress(mSelectedAlpha);
    }

    private void initTexturePicker() {
        // Generate views for our background textures.
        for (int i = 0; i < mManager.getCount(); i++) {
            // Inflated with a null parent, so layout_ attributes on the icon's root are ignored
            // and addView gives it the grid's default params.
            View textureView = mInflater.inflate(R.layout.sketch_texture_icon, null);
            Texture texture = mManager.getTexture(i);

            textureView.setTag(i);  // Texture picker ID
            ((ImageView) textureView.findViewById(R.id.icon)).setImageDrawable(texture.icon);

            textureView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads back the index stored by setTag(i); the cast unboxes that Integer.
                    int whichTexture = (Integer) v.getTag();

                    // The background image is always reported to the listener without being
                    // selected.
                    if (whichTexture == TextureManager.BACKGROUND_IMAGE_TEXTURE) {
                        if (mListener != null) {
                            mListener.onBackgroundImageChanged(whichTexture);
                        }

                        // Returning here leaves mSelectedTexture, the marker and the slider
                        // unchanged, and because it comes before the same-texture check, tapping
                        // this icon again reports again.
                        return;
                    }

                    // Only register a change if a new texture is selected.
                    if (whichTexture == mSelectedTexture) return;

                    // Moves the marker and updates mSelectedTexture before the listener is told of
                    // the new index.
                    setTexture(whichTexture);
                    mOpacitySlider.setEnabled(
                        mManager.getTexture(whichTexture).canSetOpacity
                    );

                    if (mListener != null) {
                        mListener.onBackgroundImageChanged(whichTexture);
                    }
                }
            });

            mTextureView.addView(textureView);
        }
    }

    private void initOpacitySlider() {
        mOpacitySlider.setMax(MAX_ALPHA);
        // At this point mSelectedTexture still holds its initial 0 and mSelectedAlpha holds 255;
        // the constructor's later setTexture and setTextureAlpha calls replace both.
        mOpacitySlider.setProgress(mSelectedAlpha);

        if (mSelectedTexture != TextureManager.INVALID_TEXTURE_INDEX) {
            mOpacitySlider.setEnabled(
                mManager.getTexture(mSelectedTexture).canSetOpacity);
        }

        mOpacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final value once per drag, after the stream of
                // onBackgroundImageAlphaChanged calls.
                if (mListener != null) {
                    mListener.onBackgroundImageAlphaChangeDone(mSelectedAlpha);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update mSelectedAlpha and notify; programmatic setProgress calls
                // pass through here without effect.
                if (fromUser) {
                    mSelectedAlpha = progress;

                    if (mListener != null) {
                        mListener.onBackgroundImageAlphaChanged(mSelectedAlpha);
                    }
                }
            }
        });
    }

    /**
     * Intermediate pipette colors and cancels are ignored; only the final color is applied to the
     * picker and sent as a done event.
     */
    private final Pipette.PipetteListener mPipetteListener = new Pipette.PipetteListener() {
        @Override
        public void onColorChanged(int color) {
            // Do not do anything.
        }

        @Override
        public void onColorChangeDone(int color) {
            // Pass the new color to the color picker.
            mColorPicker.setColor(color);

            // Also notify the listener.
            if (mListener != null) {
                mListener.onBackgroundColorChangeDone(color);
            }
        }

        @Override
        public void onColorChangeCancelled() {
            // Do not do anything.
        }
    };
}
