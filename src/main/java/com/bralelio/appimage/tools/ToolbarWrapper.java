/*
 * Wraps toolbar content in a LinearLayout that paints its own themed background and can slide off
 * screen and back. The constructor reads the color mode and slide direction attributes, then loads
 * the drawables and sizes. onSizeChanged stretches the background past any edge that sits flush
 * with the parent, so rounded corners show only on inner edges. On API 21 and later it also clips
 * the view to that rounded rectangle. slideIn and slideOut run a TranslateAnimation toward the
 * nearer parent edge, and mIsShowing stops repeated calls in one direction from restarting it.
 */
package com.bralelio.appimage.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.bralelio.appimage.R;

public class ToolbarWrapper extends LinearLayout {
    public static enum ColorMode {Light, Dark}

    public static enum SlideDirection {Vertical, Horizontal}

    private final ColorMode mColorMode;
    private final SlideDirection mSlideDirection;
    /**
     * Serves both as the corner radius of the outline and as how far the background reaches beyond
     * edges that are flush with the parent.
     */
    private final int mBorderRadius;
    private final Drawable mBackground;
    private final Drawable mTopShadow;
    private final Drawable mBottomShadow;
    private final int mTopShadowSize;
    private final int mBottomShadowSize;

    /**
     * Starts true, so slideIn does nothing until slideOut has run once.
     */
    private boolean mIsShowing = true;
    private static final long SLIDE_ANIMATION_DURATION = 250;

    @SuppressWarnings("ResourceType")
    public ToolbarWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this the background would never be
        // painted.
        setWillNotDraw(false);
        final Resources res = getResources();

        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToolbarWrapper, 0, 0);
        // Any value other than 0 selects Dark or Horizontal.
        final int colorMode = a.getInt(R.styleable.ToolbarWrapper_colorMode, 0);
        final int slideDirection = a.getInt(R.styleable.ToolbarWrapper_slideDirection, 0);
        a.recycle();

        mColorMode = (colorMode == 0 ? ColorMode.Light : ColorMode.Dark);
        mSlideDirection = (slideDirection == 0 ? SlideDirection.Vertical : SlideDirection.Horizontal);
        if (mColorMode == ColorMode.Light) {
            mBackground = res.getDrawable(R.drawable.toolbar_bg);
        } else {
            mBackground = res.getDrawable(R.drawable.toolbar_dark_bg);
        }

        mTopShadow = res.getDrawable(R.drawable.tool_shadow_top);
        mBottomShadow = res.getDrawable(R.drawable.tool_shadow_bottom);
        mBorderRadius = res.getDimensionPixelSize(R.dimen.toolbar_border_radius);
        mTopShadowSize = res.getDimensionPixelSize(R.dimen.toolbar_top_shadow);
        mBottomShadowSize = res.getDimensionPixelSize(R.dimen.toolbar_bottom_shadow);
    }

    public void slideIn() {
        slide(true);
    }

    public void slideOut() {
        slide(false);
    }

    public ColorMode getColorMode() {
        return mColorMode;
    }

    private void slide(final boolean in) {
        // Only a change of state starts an animation, so calling slideOut twice leaves the view
        // hidden without replaying.
        if (mIsShowing != in) {
            Animation animation = getSlideAnimation(in);
            animation.setDuration(SLIDE_ANIMATION_DURATION);
            // The animation moves only what is drawn; fill-after keeps the final offset in place
            // while the laid-out position stays untouched.
            animation.setFillAfter(true);
            startAnimation(animation);
            mIsShowing = in;
        }
    }

    /**
     * Slides toward whichever parent edge is nearer. Vertical example with parent height 1000: top
     * 50 and bottom 150 give 50 < 850, so the offset is -150. Top 900 and bottom 1000 give 900 < 0
     * false, so the offset is 1000 - 900 = 100.
     */
    private Animation getSlideAnimation(boolean in) {
        // Needs the view attached to a parent View that has been laid out, since the parent's size
        // picks the edge.
        View parent = (View) getParent();
        if (mSlideDirection == SlideDirection.Vertical) {
            final int off =
                    (getTop() < parent.getHeight() - getBottom() ? -getBottom() : parent.getHeight() -
                            getTop());
            // Sliding in runs from the offset back to 0; sliding out runs from 0 to the offset.
            return new TranslateAnimation(0, 0, in ? off : 0, in ? 0 : off);
        } else {
            final int off = (getLeft() < parent.getWidth() - getRight() ? -getRight()
                    : parent.getWidth() -
                    getLeft());
            return new TranslateAnimation(in ? off : 0, in ? 0 : off, 0, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final Rect r = new Rect(0, 0, w, h);
        View parent = (View) getParent();
        // An edge flush with the parent is pushed out by the radius so its rounded corner falls
        // outside the view; with radius 8 and width 300 at left 0, r spans -8 to 300.
        if (getLeft() == 0) {
            r.left = r.left - mBorderRadius;
        }
        if (getRight() == parent.getWidth()) {
            r.right = r.right + mBorderRadius;
        }
        if (getTop() == 0) {
            r.top = r.top - mBorderRadius;
            // When the view touches the parent's top, the top shadow takes the bottom strip of the
            // view.
            mTopShadow.setBounds(0, h - mTopShadowSize, w, h);
        }
        if (getBottom() == parent.getHeight()) {
            r.bottom = r.bottom + mBorderRadius;
            mBottomShadow.setBounds(0, 0, w, mBottomShadowSize);
        }
        mBackground.setBounds(r);
        // Outlines exist only from API 21; below that no clipping is set up.
        if (Build.VERSION.SDK_INT >= 21) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void getOutline(View view, Outline outline) {
                    // Uses r as computed for this size, so a move without a size change keeps the
                    // old shape.
                    outline.setRoundRect(r, mBorderRadius);
                }
            });
            setClipToOutline(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getVisibility() == VISIBLE) {
            mBackground.draw(canvas);
        }
    }
}
