package com.bralelio.appimage.profile;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages through a fixed list of prepared views, where each page object is the view itself. A view
 * is added to the pager when shown and removed when dropped, so it has only one parent at a time.
 */
class ProfileUserInfoAdapter extends PagerAdapter {

    private List<View> mViews;

    ProfileUserInfoAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = mViews.get(position);
        collection.addView(view);
        return view;

    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }


    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself.
        return view == object;
    }

}
