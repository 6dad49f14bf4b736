package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.SystemUIUtils;

/**
 * Horizontal strip of tab views built from a TabPagerAdapter. An underline indicator and per-tab
 * alpha follow the ViewPager's scroll.
 */
public class TabViewLayout extends HorizontalScrollView {

    /**
     * Implemented by page objects that must know when the user leaves their tab.
     */
    public interface OnExitTabListener {

        public void onExitTab();
    }

    private static final String SUPERSTATE_EXTRA = "TabViewLayout:superstate";
    private static final String POSITION_EXTRA = "TabViewLayout:position";
    /**
     * Alpha of tabs that are not selected. The selected tab is drawn at 1.0.
     */
    private static final float DEFAULT_ALPHA = 0.7f;

    private LinearLayout mTabsContainer;
    private TabPagerAdapter mAdapter;

    private float mIndicatorLeft;
    private float mIndicatorRight;
    private final Paint mIndicatorPaint;

    /**
     * Boolean value that indicates whether we should try to set a scroll from the current position
     * to a new position. When a layout pass through the tabstrip occurs, the scrolling cannot be
     * executed immediately as the new data have not been laid out yet. Only when the layout has
     * been refreshed, the scrolling process may take place. This variable is used to remember that
     * we should process the scroll as soon as possible in the next layout pass.
     */
    private boolean mScrollAfterLayout;

    // Store the current tab.
    private int mCurrentPos = 0;

    // The fractional offset when we are scrolling from one tab to another.
    private float mCurrentOffset = 0;

    // Remember the scroll when scrolling between tabs.
    private int mLastScrollX = 0;

    // If true, the tabs are displayed evenly across the screen.
    private boolean mDistributeEvenly = false;

    // Indicator geometry.
    private float mIndicatorHeight;
    private float mIndicatorTop;
    private float mIndicatorBottom;

    private ViewPager mPager;

    public TabViewLayout(Context context) {
        this(context, null);
    }

    public TabViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // fillViewport lets the container span the full width, which the weighted even layout
        // needs. setWillNotDraw(false) is needed so that onDraw runs for this ViewGroup.
        setFillViewport(true);
        setWillNotDraw(false);

        // Read the attributes.
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.TabViewLayout);
            final Resources resources = getResources();

            mIndicatorHeight = resources.getDimension(R.dimen.standard_tiny_margin);
            final int indicatorColor = a.getColor(R.styleable.TabViewLayout_indicatorColor, context.getResources().getColor(R.color.picker_indicator));
            mIndicatorPaint = new Paint();
            mIndicatorPaint.setAntiAlias(true);
            mIndicatorPaint.setColor(indicatorColor);
            mIndicatorPaint.setStyle(Paint.Style.FILL);

            mDistributeEvenly = a.getBoolean(R.styleable.TabViewLayout_distributeEvenly, false);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Get the container for all the tab views.
        mTabsContainer = (LinearLayout) findViewById(R.id.tab_container);

        if (SystemUIUtils.isRTL(getContext())) {
            // For some reason, the container isn't following "gravity" with RTL.
            mTabsContainer.setGravity(Gravity.END);
        }
    }

    public void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
    }

    /**
     * Set the adapter for the tablayout and set the current position.
     */
    public void setAdapter(TabPagerAdapter tabPagerAdapter, int startPos) {
        mAdapter = tabPagerAdapter;
        onDataSetChanged(startPos);
    }

    /**
     * Bind the tabstrip to a view pager.
     */
    public void bindToPager(ViewPager pager) {
        // Call this after setAdapter. Without an adapter nothing is attached, not even the page
        // listener.
        mPager = pager;
        if (mPager != null && mAdapter != null) {
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(mCurrentPos);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int
                        positionOffsetPixels) {
                    scrollToPosition(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // When the pager settles, report offset 0 so that the exit callback fires
                        // for the tab that was left.
                        scrollToPosition(mPager.getCurrentItem(), 0);
                    }
                }
            });
        }
    }

    private void onDataSetChanged(int startPos) {
        // Clear the list of tab views.
        mTabsContainer.removeAllViews();

        if (mAdapter != null) {
            final int count = mAdapter.getCount();

            // Build the tab view.
            for (int i = 0; i < count; ++i) {
                addTab(i, mAdapter.getTabView(i));
            }
            // startPos is not range-checked. onLayout scrolls only when a child exists at that
            // position.
            mCurrentPos = startPos;
        }

        mCurrentOffset = 0;
        // The new tabs have no size yet, so scrolling waits for onLayout.
        mScrollAfterLayout = true;

        if (mPager != null) {
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(mCurrentPos);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mScrollAfterLayout) {
            // We have filled in the view pager.
            if (mTabsContainer.getChildCount() > mCurrentPos) {
                mTabsContainer.getChildAt(mCurrentPos).setAlpha(1.0f);
                // Place the strip without animation on the first layout.
                scrollToChild(mCurrentPos, 0, false);
            }
            mScrollAfterLayout = false;
        }
    }

    private void addTab(final int position, View tab) {

        // Set a click handler for the view.
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager != null) {
                    mPager.setCurrentItem(position);
                }
            }
        });

        // Every tab starts dimmed. Scrolling or layout raises the selected one.
        tab.setAlpha(DEFAULT_ALPHA);

        if (mDistributeEvenly) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Width 0 with weight 1 makes all tabs share the width equally. Layout params can be
            // null because the adapter inflates tab views without a parent.
            lp.width = 0;
            lp.weight = 1;
            tab.setLayoutParams(lp);
        }
        mTabsContainer.addView(tab);
    }

    /**
     * Scroll to a given child, moving towards the next one by the given fractional offset.
     */
    private void scrollToChild(int position, float offset, boolean animated) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }

        // The position must be below the child count. Callers check this.
        final View selectedChild = mTabsContainer.getChildAt(position);
        final float selectedChildWidth = selectedChild.getWidth();

        float nextChildWidth = 0;
        float nextChildLeft = 0;
        float nextChildRight = 0;

        // Get the view for the tab next to the current one.
        if (position + 1 < mTabsContainer.getChildCount()) {
            View nextChild = mTabsContainer.getChildAt(position + 1);
            nextChildWidth = nextChild.getWidth();
            nextChildLeft = nextChild.getLeft();
            nextChildRight = nextChild.getRight();

            if (mCurrentOffset > 0) {
                // Scrolling.
                for (int i = 0; i < mTabsContainer.getChildCount(); ++i) {
                    mTabsContainer.getChildAt(i).setAlpha(DEFAULT_ALPHA);
                }
                // Cross-fade between the two tabs. With offset 0.25: the selected tab is at 1 -
                // 0.25·0.3 = 0.925 and the next at 1 - 0.3·0.75 = 0.775.
                selectedChild.setAlpha(1.0f - mCurrentOffset * (1 - DEFAULT_ALPHA));
                nextChild.setAlpha(1.0f - (1 - DEFAULT_ALPHA) * (1.0f - mCurrentOffset));
            }
        }

        final float containerHeight = getHeight();
        mIndicatorTop = containerHeight - mIndicatorHeight;
        mIndicatorBottom = containerHeight;

        // Transition indicator size and position between this tab and the next.
        mIndicatorLeft = mCurrentOffset * nextChildLeft
                + (1.0f - mCurrentOffset) * selectedChild.getLeft();
        mIndicatorRight = mCurrentOffset * nextChildRight
                + (1.0f - mCurrentOffset) * selectedChild.getRight();

        // Smoothscroll the horizontal scroll view of the tabs.
        final float scrollPos = selectedChild.getLeft()
                - (getWidth() - selectedChildWidth) / 2.0f
                + (selectedChildWidth + nextChildWidth) / 2.0f * offset;
        final int scrollX = (int) scrollPos;

        // Skips unchanged positions so smooth scrolls are not restarted on every frame.
        if (scrollX != mLastScrollX) {
            mLastScrollX = scrollX;
            if (animated) {
            smoothScrollTo(scrollX, 0);
            } else {
                scrollTo(scrollX, 0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }

        // Draw the indicator.
        canvas.drawRect(mIndicatorLeft, mIndicatorTop, mIndicatorRight, mIndicatorBottom,
                mIndicatorPaint);
    }

    public void scrollToPosition(int position, float positionOffset) {
        // Offset 0 means the pager has settled. If the position changed, the old tab is exited. If
        // the position is the same but the strip was partly toward the next tab, that next tab is
        // exited. This path needs an adapter.
        if (positionOffset == 0) {
            int exitPos = -1;
            if (position != mCurrentPos) {
                exitPos = mCurrentPos;
            } else if (mCurrentOffset > 0) {
                exitPos = position + 1;
            }

            if (exitPos >= 0 && exitPos < mAdapter.getCount()) {
                Object tab = mAdapter.getTabObject(exitPos);
                if (tab instanceof OnExitTabListener) {
                    ((OnExitTabListener) tab).onExitTab();
                }
            }
        }

        mCurrentPos = position;
        mCurrentOffset = positionOffset;

        // The views may not have refreshed, so only do this if we have a view at our current position.
        if (mTabsContainer.getChildCount() > mCurrentPos) {
            scrollToChild(mCurrentPos, positionOffset, true);
        }
        invalidate();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state is always the Bundle built by onSaveInstanceState.
        final Bundle bundle = (Bundle) state;
        final Parcelable superState = bundle.getParcelable(SUPERSTATE_EXTRA);
        super.onRestoreInstanceState(superState);

        // Restore the tab position.
        mCurrentPos = bundle.getInt(POSITION_EXTRA);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();

        final Parcelable parcelable = superState;
        bundle.putParcelable(SUPERSTATE_EXTRA, parcelable);
        bundle.putInt(POSITION_EXTRA, mCurrentPos);
        return bundle;
    }
}
