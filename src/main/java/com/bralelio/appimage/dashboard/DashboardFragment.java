/*
 * GridView-based dashboard tab that asks the host activity to show or hide its toolbars as the
 * grid scrolls. onScroll compares the first visible position and its top offset with a stored
 * baseline. Whenever the tab is both started and visible, tracking resets and the toolbars are
 * forced open. An idle scroll state logs a navigation event.
 */
package com.bralelio.appimage.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.GridView;

public abstract class DashboardFragment extends DashboardBaseFragment implements AbsListView.OnScrollListener {

    /**
     * Threshold in dp, converted to pixels once in onCreate.
     */
    private static final int SCROLL_BOTTOM_BAR_LIMIT = 20;

    /**
     * Pixel threshold; on a display of density 3.0, the 20 dp limit becomes 60 px.
     */
    private float mScrollBottomBarLimit;
    /**
     * Last state requested from the handler; it starts false.
     */
    private boolean mToolbarsShowing;
    /**
     * When set, the next onScroll only records a new baseline and changes nothing.
     */
    private boolean mFirstScroll;
    private int mPreviousFirstVisible;
    private int mPreviousFirstTop;
    private boolean mIsVisibleToUser;
    private boolean mIsStarted;

    protected GridView mGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources r = getResources();
        mScrollBottomBarLimit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                SCROLL_BOTTOM_BAR_LIMIT, r.getDisplayMetrics());
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStarted = true;
        // The visibility hint can arrive before or after onStart, so both places check both flags
        // and the expansion runs when the later one arrives.
        if (mIsVisibleToUser) {
            mFirstScroll = true;
            expandToolbars(false);
        }
    }

    @Override
    public void onStop() {
        mIsStarted = false;
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        if (mIsStarted && mIsVisibleToUser) {
            mFirstScroll = true;
            expandToolbars(false);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            getHandler().getAnalyticsLogger().navigateAction();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty grid resets the baseline, and it also avoids reading a first child that does
        // not exist.
        if (visibleItemCount == 0) {
            mFirstScroll = true;
            return;
        }

        final int currentFirstVisible = firstVisibleItem;
        // mGridView must be assigned by the subclass before scroll callbacks arrive.
        final int currentFirstTop = mGridView.getChildAt(0).getTop();

        if (mFirstScroll) {
            mFirstScroll = false;
            mPreviousFirstVisible = currentFirstVisible;
            mPreviousFirstTop = currentFirstTop;
        } else {
            // The linear view was scrolled - elements were moved
            if (currentFirstVisible < mPreviousFirstVisible) {
                mPreviousFirstVisible = currentFirstVisible;
                mPreviousFirstTop = currentFirstTop;
                expandToolbars(true);
            // The linear view was scrolled - elements were removed from the top
            } else if (currentFirstVisible > mPreviousFirstVisible) {
                mPreviousFirstVisible = currentFirstVisible;
                mPreviousFirstTop = currentFirstTop;
            // Maybe an up or down scroll
            } else {
                // Same first item, so the pixel offset decides. With a 60 px limit, a top moving
                // from 0 to -70 collapses and sets the baseline to -70; a later move to -20 is
                // only 50, so nothing changes and the baseline stays put, letting small moves add
                // up.
                int topDifference = currentFirstTop - mPreviousFirstTop;
                if (topDifference < -mScrollBottomBarLimit) {
                    collapseToolbars(true);
                    mPreviousFirstTop = currentFirstTop;
                } else if (topDifference > mScrollBottomBarLimit) {
                    expandToolbars(true);
                    mPreviousFirstTop = currentFirstTop;
                }
            }
        }
    }

    /**
     * With shouldAnimate true, the handler is called only if the toolbars are not already showing,
     * which avoids repeated calls while scrolling; false always calls it.
     */
    private void expandToolbars(boolean shouldAnimate) {
        if (shouldAnimate == false || !mToolbarsShowing) {
            getHandler().expandToolbars();
            mToolbarsShowing = true;
        }
    }

    private void collapseToolbars(boolean shouldAnimate) {
        if (shouldAnimate == false || mToolbarsShowing) {
            getHandler().collapseToolbars();
            mToolbarsShowing = false;
        }
    }
}
