/*
 * Runs a swipeable tutorial chosen by the TutorialMode extra: collaboration slides or what's-new
 * pages. onCreate builds the page list, stores it in mTutorialPages and hands the same list to the
 * pager adapter, then wires up the pager, the dot indicator and the skip, next and done buttons.
 * Under right-to-left layouts the list is reversed and the pager starts on its last index, so the
 * next button, indicator, background and max-position tracking all run in the opposite direction.
 * A page listener moves the selected dot, swaps the buttons on the final slide, animates the
 * background to the page's color and records the furthest page reached. Skip or done returns that
 * position as the activity result and finishes.
 */
package com.bralelio.appimage.tutorial;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This activity shows up when collab tutorial needs to be shown.
 * It shows the "whats-new" page if needed as well.
 */
public class TutorialActivity extends AppCompatActivity {

    /**
     * Result extra holding the furthest pager index selected. Under RTL the pages are reversed, so
     * index 0 is the last slide.
     */
    public static final String EXTRA_TUTORIAL_MAX_PAGE = "tutorial_max_page";
    /**
     * Key of the Serializable TutorialMode read in onCreate. If it is absent the mode is null,
     * which selects the what's-new pages and the "Tutorial" analytics name.
     */
    public static final String EXTRA_TUTORIAL_MODE = "tutorial_mode";

    private ViewPager mViewPager;
    /**
     * Built once in onCreate over the same list object stored in mTutorialPages, so a position
     * means the same page in both.
     */
    private TutorialPagerAdapter mPagerAdapter;
    /**
     * Holds one ImageView per page, each tagged with its Integer position, and onPageSelected
     * finds dots by that tag.
     */
    private LinearLayout mPageIndicatorLayout;
    private RelativeLayout mTutorialRootLayout;
    private Button mDoneButton;
    /**
     * Only onPageSelected moves this, after the RTL start set in setupPageIndicator. It stays 0
     * with a single page, because no page listener is
     * added then.
     */
    private int mMaxPosition;
    /**
     * True when the adapter has exactly one page. Then no page listener is added, the dots are
     * hidden and done is shown from the start.
     */
    private boolean mSinglePage;
    private ImageButton mNextButton;
    private TutorialMode mMode;
    /**
     * Set by createCollabTutorialPages or createWhatsNewPages before the adapter is made.
     * updateBackground and onPageSelected index it by pager position.
     */
    private List<TutorialPage> mTutorialPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            // we need the bundle to have the necessary extras!
            finish();
            // finish() does not end onCreate, so without this return the setup below would run
            // with no extras.
            return;
        }

        setContentView(R.layout.tutorial);

        // Only force portrait if device is on the side.
        if (!SystemUIUtils.isNavBarAtBottom(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mMode = (TutorialMode) intentExtras.getSerializable(EXTRA_TUTORIAL_MODE);

        // set up and show tutorial
        mTutorialRootLayout = (RelativeLayout) findViewById(R.id.tutorial_layout);

        Button skipButton = (Button) findViewById(R.id.tutorial_skip);
        // Skip and done share mButtonListener, so both return the same max-page result.
        skipButton.setOnClickListener(mButtonListener);

        mDoneButton = (Button) findViewById(R.id.tutorial_done);
        mDoneButton.setOnClickListener(mButtonListener);

        mNextButton = (ImageButton) findViewById(R.id.tutorial_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages are reversed under RTL, so moving forward through the slides means a lower
                // index.
                mViewPager.setCurrentItem(SystemUIUtils.isRTL(TutorialActivity.this) ?
                        mViewPager.getCurrentItem() - 1 :
                        mViewPager.getCurrentItem() + 1);
            }
        });

        // Any mode other than COLLABORATION, null included, gets the what's-new pages. Each
        // builder also stores its list in mTutorialPages.
        List<TutorialPage> tutorialPages = mMode == TutorialMode.COLLABORATION ?
                createCollabTutorialPages() :
                createWhatsNewPages();
        mPagerAdapter = new TutorialPagerAdapter(getFragmentManager(), tutorialPages);
        // With one page the selection never changes, so the button layout is set once below
        // instead of by a listener.
        mSinglePage = mPagerAdapter.getCount() == 1;

        mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.standard_large_margin));
        // The first argument reverses the order in which page views are drawn while the
        // transformer scales and fades them.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        if (mSinglePage) {
            // INVISIBLE keeps the skip button's space in the layout while done is shown.
            skipButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.GONE);
            mDoneButton.setVisibility(View.VISIBLE);
        } else {
            // Add page listener to the view pager.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    // Deselect every selected indicator
                    for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                        // Tags are boxed Integers set in setupPageIndicator, and findViewWithTag
                        // compares with equals, so the int i matches them.
                        ImageView image = (ImageView) mPageIndicatorLayout.findViewWithTag(i);

                        if (image != null && image.isSelected()) {
                            setSelectedState(image, false);
                        }
                    }

                    // Select the indicator for the current position
                    ImageView currentImageView = (ImageView) mPageIndicatorLayout.findViewWithTag(position);
                    // setSelectedState ignores a null view, so a position with no dot changes
                    // nothing.
                    setSelectedState(currentImageView, true);

                    // The final slide is index 0 under RTL because the list is reversed. For
                    // example, three pages give 2 left-to-right and 0 right-to-left.
                    int lastTabPosition = SystemUIUtils.isRTL(TutorialActivity.this) ? 0 : mPagerAdapter.getCount() - 1;

                    // On the final slide only done remains. Any other slide brings back the dots,
                    // skip and next, so swiping back from the end restores them.
                    if (mViewPager.getCurrentItem() == lastTabPosition) {
                        mPageIndicatorLayout.setVisibility(View.GONE);
                        skipButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.GONE);
                        mDoneButton.setVisibility(View.VISIBLE);

                    } else {
                        mPageIndicatorLayout.setVisibility(View.VISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        mDoneButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.VISIBLE);
                    }

                    // Reads the color from mTutorialPages, whose indexes match the adapter's list.
                    updateBackgroundColor(mTutorialPages.get(position).getBgColorResId());
                    // Under RTL the furthest progress is the smallest index. With three RTL pages:
                    // the start is 2, selecting 1 gives min(1,2)=1, and going back to 2 keeps 1.
                    mMaxPosition = SystemUIUtils.isRTL(TutorialActivity.this) ?
                            Math.min(position, mMaxPosition) :
                            Math.max(position, mMaxPosition);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        // Set and show the adapter.
        mViewPager.setAdapter(mPagerAdapter);

        // Set up the page indicator.
        setupPageIndicator();

        // Sets the starting slide's color. The listener only changes it on later selections.
        updateBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mMode == TutorialMode.WHATS_NEW) {
            Analytics.sendActivityStart("WhatsNew_21");
        } else {
            Analytics.sendActivityStart("Tutorial");
        }
    }

    /**
     * Sets the background color of the starting page.
     */
    private void updateBackground() {
        // The starting slide is the last index under RTL, matching the pager start set in
        // setupPageIndicator.
        int bgColorPageIndex = SystemUIUtils.isRTL(this) ? mPagerAdapter.getCount() - 1 : 0;
        updateBackgroundColor(mTutorialPages.get(bgColorPageIndex).getBgColorResId());
    }

    // Updates background color for each page
    private void updateBackgroundColor(int bgColorResId) {
        // A root with no background gives null here, so the first color is applied directly. Once
        // the background is a ColorDrawable, later changes animate from its current color.
        ColorDrawable colorDrawable = (ColorDrawable) mTutorialRootLayout.getBackground();
        if (colorDrawable != null) {
            int sourceColor = colorDrawable.getColor();
            int targetColor = getResources().getColor(bgColorResId);
            // ArgbEvaluator blends each channel separately, so the background passes through
            // intermediate colors instead of jumping.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), sourceColor, targetColor);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // setBackgroundColor leaves the background a ColorDrawable, so the next call
                    // again takes the animated path.
                    mTutorialRootLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation.start();
        } else {
            mTutorialRootLayout.setBackgroundResource(bgColorResId);
        }
    }

    // Sets up all the indicator views we need for the page indicator.
    private void setupPageIndicator() {
        // Assigned before setCurrentItem below, which can trigger onPageSelected, and that
        // listener reads this field.
        mPageIndicatorLayout = (LinearLayout) findViewById(R.id.pageIndicatorLayout);

        if (!mSinglePage) {
            // The dot selected at the start mirrors the pager's starting index: the last under
            // RTL, the first otherwise.
            int defaultIndicatorPosition = SystemUIUtils.isRTL(this) ? mPagerAdapter.getCount() - 1 : 0;

            // Set up all the pages indicators.
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                ImageView imageView = new ImageView(this);

                int defaultSize = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_default);
                int indicatorSize = getResources().getDimensionPixelSize(R.dimen.page_indicator_size);

                // Set image view's tag, size, and padding
                imageView.setTag(i);
                imageView.setImageResource(R.drawable.page_indicator_selector);
                // Clears any background so only the selector drawable shows.
                imageView.setBackgroundResource(0);
                // Every dot starts with the default padding. setSelectedState later switches to
                // the selected padding, which inside the fixed square below changes the room left
                // for the drawable.
                imageView.setPadding(defaultSize, defaultSize, defaultSize, defaultSize);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(indicatorSize, indicatorSize));

                if (i == defaultIndicatorPosition) {
                    setSelectedState(imageView, true);
                }

                mPageIndicatorLayout.addView(imageView);
            }

            // Change the view to starting page if RTL
            if (SystemUIUtils.isRTL(this)) {
                // Set before setCurrentItem. If that call dispatches onPageSelected, min(position,
                // mMaxPosition) must start from the last index. With three pages, min(2,2)=2,
                // while a starting value of 0 would give 0 and report the final slide as already
                // reached.
                mMaxPosition = mPagerAdapter.getCount() - 1;
                mViewPager.setCurrentItem(mPagerAdapter.getCount() - 1);
            }
        } else {
            mPageIndicatorLayout.setVisibility(View.INVISIBLE);
        }
    }

    private List<TutorialPage> createCollabTutorialPages() {
        // Assigned to the field and also returned, so the adapter and the activity share one list
        // object.
        mTutorialPages = new ArrayList<>();

        // All three slides use the COLLAB style, so the adapter renders each with
        // TutorialPageFragment and its collab image height. They share colors and have no text
        // lines.
        mTutorialPages.add(new TutorialPage(
                R.drawable.tutorial_slide_1,
                getString(R.string.tutorial_slide_1_title_text),
                getString(R.string.tutorial_slide_1_text),
                R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimary,
                TutorialPage.PageStyle.COLLAB,
                null));
        mTutorialPages.add(new TutorialPage(
                R.drawable.tutorial_slide_2,
                getString(R.string.tutorial_slide_2_title_text),
                getString(R.string.tutorial_slide_2_text),
                R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimary,
                TutorialPage.PageStyle.COLLAB,
                null));
        mTutorialPages.add(new TutorialPage(
                R.drawable.tutorial_slide_3,
                getString(R.string.tutorial_slide_3_title_text),
                getString(R.string.tutorial_slide_3_text),
                R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimary,
                TutorialPage.PageStyle.COLLAB,
                null));

        // Reverse the pages so RTL starts from the last slide.
        if (SystemUIUtils.isRTL(this)) {
            Collections.reverse(mTutorialPages);
        }
        return mTutorialPages;
    }

    private List<TutorialPage> createWhatsNewPages() {
        mTutorialPages = new ArrayList<>();

        // TextLine arguments are: text resource, color resource, bold, italic, size in sp (0 keeps
        // the layout size), bulleted.
        ArrayList<TutorialPage.TextLine> firstSlideTextLines = new ArrayList<>();
        firstSlideTextLines.add(new TutorialPage.TextLine(R.string.whats_new_improved_brushes, android.R.color.primary_text_dark, false, false, 0, true));
        firstSlideTextLines.add(new TutorialPage.TextLine(R.string.whats_new_unique_username, android.R.color.primary_text_dark, false, false, 0, true));
        firstSlideTextLines.add(new TutorialPage.TextLine(R.string.whats_new_bug_fixes, android.R.color.primary_text_dark, false, false, 0, true));
        // The only non-bulleted line in this list, drawn bold without the bullet prefix.
        firstSlideTextLines.add(new TutorialPage.TextLine(R.string.whats_new_available_for_subscribers, android.R.color.primary_text_dark, true, false, 0, false));
        firstSlideTextLines.add(new TutorialPage.TextLine(R.string.whats_new_stickers_access, android.R.color.primary_text_dark, false, false, 0, true));

        ArrayList<TutorialPage.TextLine> secondSlideTextLines = new ArrayList<>();
        // Italic, 12sp, no bullet.
        secondSlideTextLines.add(new TutorialPage.TextLine(R.string.whats_new_unique_username_descr, android.R.color.primary_text_dark, false, true, 12, false));

        // Both pages use FIRST_PAGE, so the adapter renders them with TutorialFirstPageFragment.
        // That fragment reads only the title, title color and text lines, not the 0 image or the
        // null text.
        mTutorialPages.add(new TutorialPage(0, getString(R.string.whats_new_header), null, R.color.colorAccent, android.R.color.primary_text_dark, 0, TutorialPage.PageStyle.FIRST_PAGE, firstSlideTextLines));
        mTutorialPages.add(new TutorialPage(0, getString(R.string.whats_new_unique_username), null, R.color.colorAccent, android.R.color.primary_text_dark, android.R.color.primary_text_dark, TutorialPage.PageStyle.FIRST_PAGE, secondSlideTextLines));

        // Reverse the pages so RTL starts from the last slide.
        if (SystemUIUtils.isRTL(this)) {
            Collections.reverse(mTutorialPages);
        }

        return mTutorialPages;
    }

    // Fix the view to be selected or unselected.
    private void setSelectedState(ImageView imageView, boolean selected) {
        // Covers a findViewWithTag lookup that found no dot.
        if (imageView != null) {
            int padding = selected ?
                getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_selected) :
                getResources().getDimensionPixelSize(R.dimen.page_indicator_padding_default);
            imageView.setPadding(padding, padding, padding, padding);
            // Sets the view's selected state, which a state-list drawable such as the indicator's
            // can follow.
            imageView.setSelected(selected);
        }
    }

    // Tutorial page transformer
    private static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        // TODO (?): Make these customizable
        private static final float SCALE = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the center: 0 gives multiplier 1 (scale 1.0,
            // alpha 1), ±0.5 gives 0.5 (scale 0.75, alpha 0.5), and ±1 gives 0 (scale 0.5, alpha
            // 0). Beyond one page away it rises again, so ±2 gives 1.
            float multiplier = Math.abs(Math.abs(position) - 1);
            float scale = SCALE + (multiplier / 2);

            view.setScaleX(scale);
            view.setScaleY(scale);
            // Opacity tracks the multiplier directly, so a page fades out as it shrinks.
            view.setAlpha(multiplier);  // TODO (?): Change this to not depend on the alpha.
        }
    }

    /**
     * A field initializer runs at construction, before onCreate, so the listener already exists
     * when the skip and done buttons are given it.
     */
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Return the max page viewed as the result
            Intent result = new Intent();
            // Under RTL the value counts down, so reaching the last of three slides returns 0.
            result.putExtra(EXTRA_TUTORIAL_MAX_PAGE, mMaxPosition);
            setResult(RESULT_OK, result);
            finish();
        }
    };

    /**
     * Passed as a Serializable extra under EXTRA_TUTORIAL_MODE.
     */
    public enum TutorialMode {
        COLLABORATION,
        WHATS_NEW
    }
}
