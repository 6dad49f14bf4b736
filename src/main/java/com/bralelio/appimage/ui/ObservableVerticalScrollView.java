package com.bralelio.appimage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll offset change to a single listener.
 */
public class ObservableVerticalScrollView extends ScrollView {

    private VerticalScrollViewListener mScrollViewListener;

    public ObservableVerticalScrollView(Context context) {
        super(context);
    }

    public ObservableVerticalScrollView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept. A new one replaces the old, and null stops reports.
     */
    public void setScrollViewListener(VerticalScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call runs first, so the view's scroll state is updated before the listener
        // sees it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /*
      *
      * We can retrieve the x and y distances by extending the Scroll View class.
      * onScrollChanged() is protected in ScrollView, so in order to get access we must override it.
      */
    public interface VerticalScrollViewListener {
        /**
         * x and y are the new scroll offsets; oldx and oldy are the previous ones.
         */
        void onScrollChanged(ObservableVerticalScrollView scrollView,
                             int x, int y, int oldx, int oldy);
    }
}
