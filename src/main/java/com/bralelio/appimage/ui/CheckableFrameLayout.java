/*
 * Keeps a checked flag, exposes it as the state_checked drawable state so selectors can style it,
 * and reports each real change to onCheckedChanged. setChecked from code passes animate false,
 * while toggle, reached through performClick, passes true.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A FrameLayout with a checked state that a click toggles. Subclasses react in onCheckedChanged;
 * animate is true only for a change made by the user.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    private void setChecked(boolean checked, boolean animate) {
        // Setting the current value again does nothing, so onCheckedChanged never fires twice for
        // one state.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            onCheckedChanged(checked, animate);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked, true);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    protected void onCheckedChanged(boolean checked, boolean animate) {
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so that mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
