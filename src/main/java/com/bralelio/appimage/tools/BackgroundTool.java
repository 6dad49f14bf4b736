/*
 * Holds the editor's background state: color, texture index and texture alpha. It shows the color
 * as a tinted indicator in the toolbar and opens a BackgroundPickerView seeded with those values.
 * Picker events pass through a wrapping listener, which updates the cached color and the indicator
 * before forwarding every event to the caller's listener. The setSelected methods update the cache
 * and push the new value into the indicator and the open picker, when those views exist. The
 * wrapper uses the indicator without a null check, so createActionView has to run before the
 * picker can report a color.
 */
package com.bralelio.appimage.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.model.BackgroundLayer;
import com.bralelio.appimage.model.TextureManager;
import com.bralelio.appimage.ui.BackgroundPickerView;
import com.bralelio.appimage.ui.Pipette;

public class BackgroundTool extends Tool {

    private final Pipette mPipette;
    private final TextureManager mManager;
    private BackgroundPickerView.BackgroundPickerListener mListener;
    private ImageView mActionViewColorIndicator;
    private BackgroundPickerView mPickerView;
    /**
     * Starts as white, so an indicator or picker created before any setSelected call shows white.
     */
    private int mColor = Color.WHITE;
    /**
     * Texture alpha handed to a new picker; 0 until setSelectedAlpha or setSelectedBackground
     * runs.
     */
    private int mAlpha;
    /**
     * Index into mManager's textures, 0 before any lookup; picker events never write it back.
     */
    private int mTexture;

    public BackgroundTool(Context context, ToolsDetailedView toolbar,
                          BackgroundPickerView.BackgroundPickerListener listener, TextureManager manager,
                          Pipette pipette) {
        super(context, toolbar);

        mManager = manager;
        mPipette = pipette;
        // Every callback of the wrapper forwards to this listener without a null check, so a null
        // listener throws on the first picker event.
        final BackgroundPickerView.BackgroundPickerListener bgListener = listener;
        // Color events refresh mColor and the indicator before forwarding, so getSelectedColor
        // follows the picker. Image and alpha events only forward, so mTexture and mAlpha keep
        // their last set values.
        mListener = new BackgroundPickerView.BackgroundPickerListener() {
            @Override
            public void onBackgroundColorChanged(int newColor) {
                mColor = newColor;
                // MULTIPLY scales each pixel of the indicator drawable by the chosen color.
                mActionViewColorIndicator.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
                bgListener.onBackgroundColorChanged(newColor);
            }

            @Override
            public void onBackgroundColorChangeDone(int newColor) {
                mColor = newColor;
                mActionViewColorIndicator.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
                bgListener.onBackgroundColorChangeDone(newColor);
            }

            @Override
            public void onBackgroundImageChanged(int textureIndex) {
                bgListener.onBackgroundImageChanged(textureIndex);
            }

            @Override
            public void onBackgroundImageAlphaChanged(int alpha) {
                bgListener.onBackgroundImageAlphaChanged(alpha);
            }

            @Override
            public void onBackgroundImageAlphaChangeDone(int alpha) {
                bgListener.onBackgroundImageAlphaChangeDone(alpha);
            }
        };
    }

    @Override
    public String getToolName() {
        return "BackgroundTool";
    }

    @Override
    protected View createActionView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.bg_color, null);

        mActionViewColorIndicator = (ImageView) v.findViewById(R.id.selected_color);
        // Applies the cached color so a color set before this view existed still shows.
        mActionViewColorIndicator.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);

        v.setContentDescription(getContext().getString(R.string.editor_tool_background));

        return v;
    }

    @Override
    protected View createDetailsView() {
        // A new picker is built on each call, seeded from the cached color, texture and alpha.
        mPickerView = new BackgroundPickerView(getContext(), mManager, mColor, mTexture,
                mAlpha, mPipette);
        Resources res = getContext().getResources();

        final Rect parentRect = mToolbar.getViewState().getViewExtents();
        final int width = res.getDimensionPixelSize(R.dimen.tool_expanded_width);
        final int gravity;

        // A tool area no wider than tool_expanded_width pins the picker to the top; a wider one
        // centers it. For example, extents 600px wide against a 720px dimension give TOP.
        if (parentRect.width() <= width) {
            gravity = Gravity.TOP;
        } else {
            gravity = Gravity.CENTER;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity);
        mPickerView.setLayoutParams(params);
        mPickerView.setBackgroundResource(R.drawable.editor_top_sheet_bg);

        mPickerView.setListener(mListener);

        // Touches inside the padded content box are consumed and touches on the padding return
        // false. For a 400x300 view with 20px padding, (10,10) returns false and (200,150) returns
        // true.
        mPickerView.setOnTouchListener(new View.OnTouchListener() {
            // Reused for every event, so no rect is allocated per touch.
            private RectF mRect = new RectF();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mRect.set(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getWidth() - view.getPaddingRight(),
                        view.getHeight() - view.getPaddingBottom());

                return mRect.contains(motionEvent.getX(), motionEvent.getY());
            }
        });
        return mPickerView;
    }

    /**
     * Changes the cache and any existing views but does not call the caller's listener.
     */
    public void setSelectedColor(int color) {
        mColor = color;
        if (mActionViewColorIndicator != null) {
            mActionViewColorIndicator.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        }

        if (mPickerView != null) {
            mPickerView.setColor(mColor);
        }
    }

    public int getSelectedColor() {
        return mColor;
    }

    public void setSelectedTexture(CharSequence id) {
        // When the id is not found, INVALID_TEXTURE_INDEX is stored in mTexture but is never
        // pushed to an open picker.
        mTexture = mManager.indexOf(id);

        if (mPickerView != null && mTexture != TextureManager.INVALID_TEXTURE_INDEX) {
            mPickerView.setTexture(mTexture);
        }
    }

    public void setSelectedAlpha(int alpha) {
        mAlpha = alpha;
        if (mPickerView != null) {
            mPickerView.setTextureAlpha(mAlpha);
        }
    }

    public int getSelectedAlpha() {
        return mAlpha;
    }

    /**
     * Applied in the order color, texture, alpha. A null layer resets alpha to 128 and the texture
     * to the manager's first entry, and leaves the color unchanged.
     */
    public void setSelectedBackground(BackgroundLayer bg) {
        if (bg != null) {
            setSelectedColor(bg.getColor());
            setSelectedTexture(bg.getTexture().id);
            setSelectedAlpha(bg.getTextureAlpha());
        } else {
            setSelectedAlpha(128);
            setSelectedTexture(mManager.getTexture(0).id);
        }
    }
}
