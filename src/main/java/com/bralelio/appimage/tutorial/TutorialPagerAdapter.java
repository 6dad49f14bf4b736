/*
 * Feeds tutorial pages to the ViewPager, building a new fragment for each position on demand. It
 * keeps the list it is given, which TutorialActivity also holds, so positions match the activity's
 * page list, including its RTL reversal.
 */
package com.bralelio.appimage.tutorial;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter for the tutorial pages shown by {@link TutorialActivity}.
 */
public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private List<TutorialPage> mPagesList;

    public TutorialPagerAdapter(FragmentManager fm, List<TutorialPage> pages) {
        super(fm);
        mPagesList = pages;
    }

    @Override
    public Fragment getItem(int position) {
        TutorialPage page = mPagesList.get(position);
        // FIRST_PAGE pages get the text-line fragment; every other style gets the image fragment.
        return page.getPageStyle() == TutorialPage.PageStyle.FIRST_PAGE ?
                TutorialFirstPageFragment.newInstance(page) :
                TutorialPageFragment.newInstance(page);
    }

    @Override
    public int getCount() {
        return mPagesList.size();
    }

}
