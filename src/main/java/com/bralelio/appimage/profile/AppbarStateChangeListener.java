package com.bralelio.appimage.profile;

import android.support.design.widget.AppBarLayout;

/**
 * Turns app bar offsets into state changes: expanded at offset 0, collapsed at the full scroll
 * range, in between otherwise. stateChanged runs only when the state changes; updateAlpha runs on
 * every offset.
 */
public abstract class AppbarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State mCurrentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != mCurrentState) {
            mCurrentState = state;
            stateChanged(appBarLayout, state);
        }
        updateAlpha(appBarLayout, verticalOffset);
    }

    abstract void stateChanged(AppBarLayout appBarLayout, State state);

    abstract void updateAlpha(AppBarLayout appBarLayout, int offset);
}
