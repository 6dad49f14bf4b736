/*
 * Shows the selected brush in the toolbar as layered views: a brush image, a color-tinted backing
 * and a rainbow overlay. It also opens a BrushPickerView bound to the BrushManager. Picker changes
 * reach mChangeListener, which redraws the toolbar icon from BrushManager and then forwards to the
 * optional external listener. updateToolbarIcon uses the icon views without null checks, so
 * createActionView must have run before any setting change is reported.
 */
package com.bralelio.appimage.tools;

import android.content.Context;
import android.content.res.Resources;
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
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.BrushStroke;
import com.bralelio.appimage.ui.BrushPickerView;
import com.bralelio.appimage.ui.Pipette;

public class BrushPickerTool extends Tool {

    private ImageView mBrushIcon;
    private ImageView mBrushIconBackground;
    private ImageView mRainbowOverlay;
    private BrushManager mBrushManager;
    private Pipette mPipette;
    /**
     * Built once and attached to each picker view created, so every picker refreshes the same
     * toolbar icon.
     */
    private final BrushPickerView.ChangeListener mChangeListener;

    private static final int ERASER_ICON_COLOR = 0xff444444;

    public BrushPickerTool(Context context, ToolsDetailedView toolbar,
                           BrushPickerListener listener, BrushManager brushManager,
                           Pipette pipette) {
        super(context, toolbar);
        mBrushManager = brushManager;
        mPipette = pipette;
        final BrushPickerListener bListener = listener;
        // Redraws the toolbar icon first, then forwards; a null external listener is allowed.
        mChangeListener = new BrushPickerView.ChangeListener() {
            @Override
            public void onSettingChanged() {
                updateToolbarIcon();
                if (bListener != null) {
                    bListener.onSettingChanged();
                }
            }
        };
    }

    @Override
    public String getToolName() {
        return "BrushPicker";
    }

    @Override
    protected View createActionView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.sketch_brush_tool, null);

        mBrushIcon = (ImageView) v.findViewById(R.id.icon);
        mBrushIconBackground = (ImageView) v.findViewById(R.id.background);
        mRainbowOverlay = (ImageView) v.findViewById(R.id.rainbow_overlay);

        // Syncs the new icon with the brush state at creation.
        updateToolbarIcon();

        v.setContentDescription(getContext().getString(R.string.editor_tool_brushes));
        
        return v;
    }

    @Override
    protected View createDetailsView() {
        // Each call builds a new picker bound to the shared BrushManager.
        BrushPickerView brushPickerView = new BrushPickerView(getContext(),mBrushManager, mPipette);

        Resources res = getContext().getResources();

        final Rect parentRect = mToolbar.getViewState().getViewExtents();
        final int width = res.getDimensionPixelSize(R.dimen.tool_expanded_width);
        final int gravity;

        // A tool area no wider than tool_expanded_width pins the picker to the top; a wider one
        // centers it.
        if (parentRect.width() <= width) {
            gravity = Gravity.TOP;
        } else {
            gravity = Gravity.CENTER;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity);
        brushPickerView.setLayoutParams(params);

        // Consumes touches inside the padded content box and returns false for touches on the
        // padding.
        brushPickerView.setOnTouchListener(new View.OnTouchListener() {
            private RectF mRect = new RectF();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mRect.set(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getWidth() - view.getPaddingRight(),
                        view.getHeight() - view.getPaddingBottom());

                return mRect.contains(motionEvent.getX(), motionEvent.getY());
            }
        });

        brushPickerView.setChangeListener(mChangeListener);
        return brushPickerView;
    }

    public interface BrushPickerListener {
        public void onSettingChanged();
    }

    /**
     * Updates the secondary icon in the top toolbar to reflect the currently selected brush
     * and its settings
     */
    public void updateToolbarIcon() {
        BrushStroke.Config conf = mBrushManager.getSelectedBrush();

        mBrushIcon.setImageResource(conf.smallIconResId);
        // INVISIBLE rather than GONE keeps the backing's layout space when the brush ignores
        // color.
        mBrushIconBackground.setVisibility(conf.supportsColor ? View.VISIBLE : View.INVISIBLE);
        // The tint is set even while hidden, so the backing is ready when it is shown.
        mBrushIconBackground.setColorFilter(mBrushManager.getColor(),
                PorterDuff.Mode.MULTIPLY);

        // The overlay shows only when rainbow mode is on and the brush supports it; rainbow mode
        // on with an unsupported brush gives GONE.
        mRainbowOverlay.setVisibility(mBrushManager.isRainbowModeEnabled() &&
                conf.supportsRainbowMode ? View.VISIBLE : View.GONE);
    }
}
