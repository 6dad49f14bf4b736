/*
 * RecyclerView version of the toolbar show-and-hide logic in DashboardFragment, with the same
 * visibility, start and threshold rules. It does not listen to scrolling itself: subclasses pass
 * positions to handleToolbars and call logAnalyticsNavigateAction. Analytics go through
 * ProfileFragmentHandler while toolbars go through DashboardFragmentHandler, so using both methods
 * needs a host that implements both interfaces.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

public abstract class DashboardRecyclerFragment extends DashboardBaseFragment {

    private static final int SCROLL_BOTTOM_BAR_LIMIT = 20;

    /**
     * Pixel form of the 20 dp limit; at density 2.0 it is 40 px.
     */
    private float mScrollBottomBarLimit;
    private boolean mToolbarsShowing;
    private boolean mFirstScroll;
    private int mPreviousFirstVisible;
    private int mPreviousFirstTop;
    private boolean mIsVisibleToUser;
    private boolean mIsStarted;

    protected RecyclerView mRecyclerView;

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
        // Expansion happens once the fragment is both started and visible, whichever event comes
        // second.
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

    /**
     * Throws IllegalStateException when the activity is not a ProfileFragmentHandler, including
     * when the fragment is detached and getActivity returns null.
     */
    protected void logAnalyticsNavigateAction() {
        final Activity activity = getActivity();
        if (activity instanceof ProfileFragmentHandler) {
            ((ProfileFragmentHandler) activity).getProfileAnalyticsLogger().navigateAction();
        } else {
            throw new IllegalStateException("Activity must implement ProfileFragmentHandler");
        }
    }

    /**
     * Expands or collapses the toolbars depending on how the
     * {@link android.support.v7.widget.RecyclerView} was scrolled.
     * @param firstVisibleItem Index of the first visible item in the recyclerview.
     * @param visibleItemCount Number of items visible in the recyclerview.
     */
    protected void handleToolbars(int firstVisibleItem, int visibleItemCount) {
        // With no visible items the baseline resets, and the first-child read below is skipped.
        if (visibleItemCount == 0) {
            mFirstScroll = true;
            return;
        }

        final int currentFirstVisible = firstVisibleItem;
        // mRecyclerView must be assigned by the subclass before this runs; the child at index 0 is
        // the first view attached to the list.
        final int currentFirstTop = mRecyclerView.getChildAt(0).getTop();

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
                // With a 40 px limit, a top moving from 10 to -35 gives -45 and collapses; a move
                // from -35 to 0 gives 35, which is within the limit, so the baseline stays.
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
     * The boolean only decides whether a repeat call is skipped; the handler itself gets no
     * animation argument.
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
