/*
 * Feeds a ViewPager fragments created by class name from a list of TabElement entries, plus their
 * titles and inflated tab views. The constructor copies the list and reverses it for right-to-left
 * layouts, so every position indexes the possibly reversed order. instantiateItem and destroyItem
 * maintain a list of live page objects with their positions. getTabObject searches that list so
 * callers can reach the page currently at a position. setColorOverride only affects tab views
 * built after it is called.
 */
package com.bralelio.appimage.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A PagerAdapter that builds fragments from a list of tab elements.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Describes one page: its title, the Fragment class instantiated by name, and optional
     * arguments; the two-argument constructor leaves the bundle null.
     */
    public static class TabElement {
        public final String name;
        public final Class fragmentClass;
        public final Bundle bundle;

        public TabElement(String name, Class fragmentClass) {
            this.name = name;
            this.fragmentClass = fragmentClass;
            this.bundle = null;
        }

        public TabElement(String name, Class fragmentClass, Bundle b) {
            this.name = name;
            this.fragmentClass = fragmentClass;
            this.bundle = b;
        }
    }

    /**
     * Pairs a live page object with the position it was instantiated at.
     */
    private static class TabInstance {
        Object object; // The instantiated object.
        int position; // Its position in the view pager.

        TabInstance(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<TabElement> mTabs = new ArrayList<>();
    /**
     * Entries are appended in instantiateItem and removed in destroyItem; getTabObject returns the
     * first entry matching a position.
     */
    private final List<TabInstance> mTabInstances = new ArrayList<>();
    private final Context mContext;

    private int mColor;
    /**
     * Set only by setColorOverride; until then, getTabView keeps the layout's own text color.
     */
    private boolean mColorOverriden;

    /**
     * Build the adapter from the list of tab elements.
     */
    public TabPagerAdapter(FragmentManager fm,  Context context, List<TabElement> tabs) {
        super(fm);
        mContext = context;

        mTabs.addAll(tabs);
        if (SystemUIUtils.isRTL(context)) {
            // In RTL, the list needs to be reversed so it shows in the correct order.
            Collections.reverse(mTabs);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past the end return null, while a negative position makes ArrayList.get throw.
        if (position < mTabs.size()) {
            final TabElement tab = mTabs.get(position);
            // Each call creates a new fragment by class name, with the bundle passed as its
            // arguments.
            return Fragment.instantiate(mContext, tab.fragmentClass.getName(), tab.bundle);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < mTabs.size()) {
            return mTabs.get(position).name;
        }
        return null;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    public int getPosition(final String name) {
        // Matches by case-sensitive equals on the name and returns the first match's index in the
        // possibly reversed list.
        return CollectionUtils.indexOf(mTabs, new CollectionUtils.Predicate<TabElement>() {
            @Override
            public Boolean apply(TabElement tab) {
                return tab.name.equals(name);
            }
        });
    }

    public void setColorOverride(int color) {
        mColor = color;
        mColorOverriden = true;
    }

    public View getTabView(int position) {
        // Build the tab view.
        final TextView tab = (TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.content_store_tab, null);
        // Reuses getPageTitle, so a position past the end gets a null title.
        tab.setText(getPageTitle(position));
        if (mColorOverriden) {
            tab.setTextColor(mColor);
        }
        return tab;
    }

    public Object getTabObject(int position) {
        // Linear scan, so with several entries at one position the earliest recorded one is
        // returned.
        for (TabInstance tabInstance : mTabInstances) {
            if (tabInstance.position == position) {
                return tabInstance.object;
            }
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object item = super.instantiateItem(container, position);
        // The returned object is recorded before the pager sees it, so getTabObject can find it at
        // once.
        mTabInstances.add(new TabInstance(item, position));
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the first entry with this position is removed; the break is needed because
        // continuing a for-each after remove would throw ConcurrentModificationException.
        for (TabInstance tabInstance : mTabInstances) {
            if (tabInstance.position == position) {
                mTabInstances.remove(tabInstance);
                break;
            }
        }
        super.destroyItem(container, position, object);
    }

}
