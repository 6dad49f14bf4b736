/*
 * A circular, checkable floating button that animates between two backgrounds with a circular
 * reveal starting at the last touch point. The constructor builds an oval-clipped frame with a
 * hidden reveal child, picks two backgrounds from theme and styled colors, and adds a
 * pressed-elevation animator if the style provides none. onTouchEvent records where a press
 * starts. onCheckedChanged shows the reveal child and expands a circle from that point. When the
 * animation ends, or at once without animation, hideReveal hides the child and applies the
 * background for the current checked state.
 */
package com.bralelio.appimage.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.bralelio.appimage.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FloatingActionButton extends CheckableFrameLayout {

    private static final String TRANSLATION_Z = "translationZ";
    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    private static final int[] COLOR_ATTRS = {
            android.R.attr.colorAccent,
            android.R.attr.colorControlHighlight,
    };

    /**
     * Combined with setClipToOutline, this oval clips the background and every child, including
     * the reveal view, to the button's circle.
     */
    private static final ViewOutlineProvider OVAL = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };

    private int mRevealX;
    private int mRevealY;

    private final View mRevealView;
    private final Drawable mRevealChecked;
    private final Drawable mRevealNormal;
    private Drawable mNormalBackground;
    private Drawable mCheckedBackground;
    private Animator mRevealAnimator;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final Resources res = context.getResources();

        setOutlineProvider(OVAL);
        setClipToOutline(true);

        mRevealView = new View(context);
        mRevealView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mRevealView.setVisibility(GONE);
        // Index 0 puts the reveal view behind any other children, so an icon stays visible while
        // the reveal expands.
        addView(mRevealView, 0);

        // Indices 0 and 1 of the returned array follow the order of COLOR_ATTRS: accent as default
        // reveal color, control highlight as ripple color.
        final TypedArray colorAttributes = context.obtainStyledAttributes(attrs,
                COLOR_ATTRS, defStyleAttr, defStyleRes);
        final ColorStateList tint = colorAttributes.getColorStateList(0);
        final ColorStateList rippleColor = colorAttributes.getColorStateList(1);
        colorAttributes.recycle();

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DefaultFloatingActionButton, defStyleAttr, defStyleRes);

        try {
            final int revealColor = a.getColor(R.styleable.DefaultFloatingActionButton_revealColor, tint.getDefaultColor());
            final int normalColor = a.getColor(R.styleable.DefaultFloatingActionButton_normalColor, 0xffffffff);

            mRevealChecked = createReveal(revealColor);
            mRevealNormal = createReveal(normalColor);

            Drawable background = getBackground();

            // With an XML background and unchecked at construction, that background becomes the
            // normal one and the checked one is a ripple over normalColor. Checked with a
            // background swaps these roles, and the normal one becomes a ripple over revealColor.
            // With no background, both are ripples: revealColor for normal and normalColor for
            // checked.
            mNormalBackground = isChecked() || background == null ?
                    new RippleDrawable(rippleColor, new ColorDrawable(revealColor), null) :
                    background;
            mCheckedBackground = isChecked() && background != null ?
                    background :
                    new RippleDrawable(rippleColor, new ColorDrawable(normalColor), null);
            setBackground(isChecked() ? mCheckedBackground : mNormalBackground);

            // An animator already set by the style is kept. This return still runs the finally
            // block, so the TypedArray is recycled.
            if (getStateListAnimator() != null) return;

            // Defaults to 2dp when the attribute is absent; an explicit 0 skips the animator
            // entirely.
            float elevation = a.getDimension(R.styleable.DefaultFloatingActionButton_buttonElevation,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            2, res.getDisplayMetrics()));

            if (elevation != 0) {
                int duration = res.getInteger(android.R.integer.config_shortAnimTime);
                StateListAnimator a2 = new StateListAnimator();

                // The pressed state is added first because a StateListAnimator runs the first
                // entry whose state set matches. The empty set that follows matches every state
                // and returns translationZ to 0.
                a2.addState(STATE_PRESSED, ObjectAnimator
                        .ofFloat(this, "translationZ", elevation).setDuration(duration));

                a2.addState(new int[] {}, ObjectAnimator
                        .ofFloat(this, "translationZ", 0).setDuration(duration));

                setStateListAnimator(a2);
            }

        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the down position is kept, so the reveal starts where the press began even if
            // the finger moves before release.
            mRevealX = (int) event.getX();
            mRevealY = (int) event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCheckedChanged(boolean checked, boolean animate) {
        // The listener is removed before cancel() because cancelling also triggers onAnimationEnd.
        // Otherwise hideReveal would hide the reveal view and swap the background while the new
        // animation is starting.
        if (mRevealAnimator != null) {
            mRevealAnimator.removeListener(mListener);
            mRevealAnimator.cancel();
        }

        if (isAttachedToWindow() && animate) {
            mRevealView.setVisibility(VISIBLE);
            mRevealView.setBackground(checked ? mRevealNormal : mRevealChecked);
            // The radius grows from 0 to the button's width, which covers the circle from any
            // touch point inside it.
            mRevealAnimator = ViewAnimationUtils.createCircularReveal(
                    mRevealView, mRevealX, mRevealY, 0, getWidth());
            mRevealAnimator.addListener(mListener);
            mRevealAnimator.start();
        } else {
            hideReveal();
        }
    }

    private final Animator.AnimatorListener mListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            hideReveal();
        }
    };

    /**
     * refreshDrawableState lets the newly set background pick up the current pressed and checked
     * states.
     */
    private void hideReveal() {
        mRevealView.setVisibility(GONE);
        setBackground(isChecked() ? mCheckedBackground : mNormalBackground);
        refreshDrawableState();
    }

    private Drawable createReveal(int color) {
        GradientDrawable reveal = new GradientDrawable();
        reveal.setColor(color);
        reveal.setShape(GradientDrawable.OVAL);
        return reveal;
    }
}
