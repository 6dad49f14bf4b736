/*
 * Runs a three-slide introduction pager with three choice buttons and a row of dot indicators.
 * Choosing a button, by click or by releasing Enter on it, ends the activity with RESULT_OK and an
 * Intent holding the chosen action string under EXTRA_ACTION. Each page change marks the matching
 * dot and highlights the matching button. Releasing Tab or a left/right D-pad key on a button
 * moves the pager to that button's page. When SystemUIUtils.isRTL is true, pager positions run
 * backwards: position p shows content index count-1-p, and the activity mirrors positions the same
 * way wherever it maps between pages and buttons.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.SystemUIUtils;

public class IntroductionActivity extends Activity {

    /**
     * The three ACTION values are the only strings done() places in the result Intent, so a caller
     * can compare the returned extra against them.
     */
    public static final String ACTION_DRAW = "draw";
    public static final String ACTION_PHOTO = "photo";
    public static final String ACTION_INSPIRE = "inspire";
    /**
     * Key under which the chosen action is stored in the result Intent.
     */
    public static final String EXTRA_ACTION = "intro_action";

    private ViewPager mViewPager;
    private IntroductionPagerAdapter mIntroPagerAdapter;
    private ImageView mDrawButton;
    private ImageView mPhotoButton;
    private ImageView mInspireButton;
    private LinearLayout mPageIndicator;
    private boolean mCountSwipe = true;

    /**
     * Shared by all three buttons, so the branches tell them apart by comparing the view against
     * the button fields.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Stays -1 for any view that is not one of the buttons, and then the pager
                        // is left where it is.
                        int pos = -1;
                        if (v == mDrawButton) {
                            pos = mIntroPagerAdapter.getPosition(IntroductionPagerAdapter.Page.DRAW);
                        } else if (v == mPhotoButton) {
                            pos = mIntroPagerAdapter.getPosition(IntroductionPagerAdapter.Page.PHOTO);
                        } else if (v == mInspireButton) {
                            pos = mIntroPagerAdapter.getPosition(IntroductionPagerAdapter.Page.INSPIRE);
                        }
                        if (pos != -1) {
                            if (SystemUIUtils.isRTL(IntroductionActivity.this)) {
                                // Mirrors the content index into a pager position: with a count of
                                // 3, the Draw button (index 0) goes to pager item 2 and Photo
                                // (index 1) stays at 1.
                                pos = mIntroPagerAdapter.getCount() - 1 - pos;
                            }
                            mViewPager.setCurrentItem(pos);
                        }
                    }
                    // Returning false lets the framework still carry out its normal focus move for
                    // the key.
                    return false;
                case KeyEvent.KEYCODE_ENTER:
                    // Starts as Draw, so only the Photo and Inspire buttons need their own
                    // branches.
                    String action = ACTION_DRAW;
                    if (v == mPhotoButton) {
                        action = ACTION_PHOTO;
                    } else if (v == mInspireButton) {
                        action = ACTION_INSPIRE;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        done(action);
                    }
                    // Both the down and up events of Enter are consumed, but only the release
                    // finishes the activity, so one press sends one result.
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep the default orientation handling.
        final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.introduction);

        mIntroPagerAdapter = new IntroductionPagerAdapter(this);

        mViewPager = (ViewPager) findViewById(R.id.intro_view_pager);
        mViewPager.setAdapter(mIntroPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                sendAnalyticsEvent(position);

                // set unselected page indicator(s)
                for (int i = 0; i < mIntroPagerAdapter.getCount(); i++) {
                    // Dots are found by the Integer tag set in setupPageIndicator. Every dot is
                    // checked because the previously selected one is not tracked.
                    final ImageView item = mPageIndicator.findViewWithTag(i);
                    if (item != null && item.isSelected()) {
                        setSelectedPageIndicator(item, false);
                    }
                }
                // set selected page indicator
                final ImageView selectedLight = mPageIndicator.findViewWithTag(position);
                // If the position has no dot, setSelectedPageIndicator receives null and does
                // nothing.
                setSelectedPageIndicator(selectedLight, true);

                // set the correct highlighted button based on selected position
                setSelectedButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            private void sendAnalyticsEvent(int position) {
            }
        });
        // With the pager not focusable, D-pad focus moves between the buttons, where the key
        // listener acts.
        mViewPager.setFocusable(false);

        mDrawButton = (ImageView) findViewById(R.id.intro_draw_button);
        mDrawButton.setOnClickListener(v -> done(ACTION_DRAW));
        mDrawButton.setOnKeyListener(mOnKeyListener);

        mPhotoButton = (ImageView) findViewById(R.id.intro_photo_button);
        mPhotoButton.setOnClickListener(v -> done(ACTION_PHOTO));
        mPhotoButton.setOnKeyListener(mOnKeyListener);

        mInspireButton = (ImageView) findViewById(R.id.intro_inspire_me_button);
        mInspireButton.setOnClickListener(v -> done(ACTION_INSPIRE));
        mInspireButton.setOnKeyListener(mOnKeyListener);

        // The buttons and the indicator layout are assigned before setupPageIndicator because its
        // RTL pager move can fire onPageSelected, which updates both.
        mPageIndicator = (LinearLayout) findViewById(R.id.intro_page_indicator);
        setupPageIndicator();
        // highlight the button for the current page
        setSelectedButton(mViewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so returning to this screen is counted again.
        Analytics.sendActivityStart("Introduction");
        Analytics.sendEvent("introduction_screen", "displayed");
    }

    @Override
    public void onBackPressed() {
        // Logged before the default back handling, which finishes without a result set here, so
        // the caller sees no RESULT_OK.
        Analytics.sendEvent("introduction_screen", "cancel");
        super.onBackPressed();
    }

    private void setupPageIndicator() {
        // In RTL the last dot starts selected, matching the pager moved to its last item below.
        // With a count of 3, dot 2 and item 2 are chosen.
        int selection = SystemUIUtils.isRTL(this) ? mIntroPagerAdapter.getCount() - 1 : 0;
        // Dots start with the default padding; setSelectedPageIndicator switches to the selected
        // padding for the one that is marked.
        int padding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_default);
        int size = getResources().getDimensionPixelSize(R.dimen.page_indicator_size);
        for (int i = 0; i < mIntroPagerAdapter.getCount(); i++) {
            final ImageView page = new ImageView(this);
            // The tag is the dot's pager position, boxed as an Integer, so
            // findViewWithTag(position) in onPageSelected matches it by equality.
            page.setTag(i);
            page.setImageResource(R.drawable.brush_page_indicator_selector);
            page.setBackgroundResource(0);
            page.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            page.setLayoutParams(params);
            // Only this single dot is marked here; after that, onPageSelected keeps exactly one
            // dot selected.
            if (i == selection) {
                setSelectedPageIndicator(page, true);
            }
            mPageIndicator.addView(page);
        }
        if (SystemUIUtils.isRTL(this)) {
            // move view pager to the last position
            mCountSwipe = false;
            mViewPager.setCurrentItem(mIntroPagerAdapter.getCount() - 1);
        }
    }

    /**
     * Selected and unselected dots differ in their padding, which changes how much of the
     * fixed-size square the image fills, as well as in their selected state. A null view is
     * ignored.
     */
    private void setSelectedPageIndicator(View view, boolean select) {
        if (view != null) {
            int padding = 0;
            if (select) {
                padding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_selected);
            } else {
                padding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_default);
            }
            view.setPadding(padding, padding, padding, padding);
            view.setSelected(select);
        }
    }

    private void setSelectedButton(int position) {
        // In LTR the pager position is used directly as the content index.
        int newPosition = position;
        // In RTL, pager positions run backwards. Position p maps to page lastIndex - p, so with a
        // count of 3, position 0 is page 2.
        if (SystemUIUtils.isRTL(this)) {
            int lastIndex = mIntroPagerAdapter.getCount() - 1;
            newPosition = lastIndex - position;
        }

        // An index outside 0 to 2 falls back to DRAW in getPage.
        IntroductionPagerAdapter.Page page = mIntroPagerAdapter.getPage(newPosition);
        // Every case sets all three buttons, so exactly one is selected and shown with its dark
        // icon while the others get light icons.
        switch (page) {
            case DRAW:
                mDrawButton.setSelected(true);
                mDrawButton.setImageResource(R.drawable.ic_brush_dark);
                mPhotoButton.setSelected(false);
                mPhotoButton.setImageResource(R.drawable.ic_camera_light);
                mInspireButton.setSelected(false);
                mInspireButton.setImageResource(R.drawable.ic_globe_light);
                break;
            case PHOTO:
                mDrawButton.setSelected(false);
                mDrawButton.setImageResource(R.drawable.ic_brush_light);
                mPhotoButton.setSelected(true);
                mPhotoButton.setImageResource(R.drawable.ic_camera_dark);
                mInspireButton.setSelected(false);
                mInspireButton.setImageResource(R.drawable.ic_globe_light);
                break;
            case INSPIRE:
                mDrawButton.setSelected(false);
                mDrawButton.setImageResource(R.drawable.ic_brush_light);
                mPhotoButton.setSelected(false);
                mPhotoButton.setImageResource(R.drawable.ic_camera_light);
                mInspireButton.setSelected(true);
                mInspireButton.setImageResource(R.drawable.ic_globe_dark);
                break;
        }
    }

    /**
     * Logs the choice, returns it to the caller under EXTRA_ACTION, and closes the screen.
     */
    private void done(String selected) {
        Analytics.sendEvent("introduction_screen", selected);
        Intent result = new Intent();
        result.putExtra(EXTRA_ACTION, selected);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Builds each slide from the two parallel resource arrays. The content index is mirrored in
     * RTL, so the adapter and the activity share the same position-to-page mapping.
     */
    public static class IntroductionPagerAdapter extends PagerAdapter {
        /**
         * The slide image and text arrays are indexed by content index and must have the same
         * length as getCount returns.
         */
        private static final int[] sImageResId = {
                R.drawable.tour_slide_1,
                R.drawable.tour_slide_2,
                R.drawable.tour_slide_3,
        };

        private static final int[] sTextResId = {
                R.string.startup_text_editor,
                R.string.startup_text_edit_photo,
                R.string.startup_text_inspiration,
        };

        private Context mContext;

        public enum Page {
            DRAW, PHOTO, INSPIRE
        }

        public IntroductionPagerAdapter(Context context) {
            mContext = context;
        }

        /**
         * Maps a content index to its page. Any index other than 0, 1 or 2 yields DRAW.
         */
        public Page getPage(int position) {
            Page page = Page.DRAW;
            switch (position) {
                case 0:
                    page = Page.DRAW;
                    break;
                case 1:
                    page = Page.PHOTO;
                    break;
                case 2:
                    page = Page.INSPIRE;
                    break;
            }

            return page;
        }

        /**
         * Inverse of getPage. Null or any unknown page gives 0.
         */
        public int getPosition(Page page) {
            int position = 0;
            if (page == Page.DRAW) {
                position = 0;
            } else if (page == Page.PHOTO) {
                position = 1;
            } else if (page == Page.INSPIRE) {
                position = 2;
            }
            return position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int newPosition = position;
            if (SystemUIUtils.isRTL(mContext)) {
                int lastIndex = this.getCount() - 1;
                // For example, with a count of 3, pager position 0 shows the content at index 2.
                newPosition = lastIndex - position;
            }
            // The layout is inflated without attaching it, then added to the container explicitly
            // so it can be removed again in destroyItem.
            View view = LayoutInflater.from(mContext).inflate(R.layout.introduction_view_page, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.intro_image);
            imageView.setImageResource(sImageResId[newPosition]);

            TextView textView = (TextView) view.findViewById(R.id.intro_text);
            textView.setText(sTextResId[newPosition]);

            container.addView(view);
            // The view itself is the page key, which is why isViewFromObject can compare by
            // identity.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
