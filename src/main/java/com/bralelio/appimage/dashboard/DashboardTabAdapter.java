/*
 * Feeds a view pager with fragments described by a list of FragmentData entries, each holding a
 * class, its arguments, a title and an id. getItem creates pages on demand through
 * Fragment.instantiate. instantiateItem and destroyItem record and clear the live instance so
 * getFragmentInstance can return it. The ids let callers map between tab ids and positions.
 */
package com.bralelio.appimage.dashboard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.ArrayList;
import java.util.List;

public class DashboardTabAdapter extends FragmentStatePagerAdapter {

    private final List<FragmentData> mFragmentsData = new ArrayList<>();
    private Context mContext;
    private boolean mIsRtl = false;

    public DashboardTabAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        mIsRtl = SystemUIUtils.isRTL(context);
    }

    public void addFragment(Class fragmentClass, Bundle data, String title, String id) {
        // In right-to-left layouts each entry is inserted at the front, so tabs added as A, B, C
        // end up as C at 0, B at 1 and A at 2. The two-argument overload always appends and uses
        // an empty title.
        if (mIsRtl) {
            mFragmentsData.add(0, new FragmentData(fragmentClass, data, title, id));
        } else {
            mFragmentsData.add(new FragmentData(fragmentClass, data, title, id));
        }

    }

    public void addFragment(Class fragmentClass, String id) {
        mFragmentsData.add(new FragmentData(fragmentClass, null, "", id));
    }

    @Override
    public Fragment getItem(int position) {
        FragmentData fragmentData = mFragmentsData.get(position);
        return Fragment.instantiate(mContext, fragmentData.fragmentClass.getName(), fragmentData.bundle);
    }

    @Override
    public int getCount() {
        return mFragmentsData.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentsData.get(position).title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment the manager restored rather than a new one, and storing it
        // keeps getFragmentInstance in step with the pager.
        Object object = super.instantiateItem(container, position);
        FragmentData item = mFragmentsData.get(position);
        item.fragmentInstance = (Fragment)object;
        return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentData item = mFragmentsData.get(position);
        item.fragmentInstance = null;
        super.destroyItem(container, position, object);
    }

    /**
     * Returns the first position whose id matches, or -1 when none does.
     */
    public int getFragmentPosition(String id) {
        int result = -1;
        for (int i = 0; i < mFragmentsData.size() && result < 0; i++) {
            if (id.equals(mFragmentsData.get(i).id)) {
                result = i;
            }
        }

        return result;
    }

    public String getFragmentId(int position) {
        if (position < 0 || position >= mFragmentsData.size()) {
            return null;
        }
        return mFragmentsData.get(position).id;
    }

    /**
     * Out-of-range positions give null, and so does a page that is not currently instantiated.
     */
    public Fragment getFragmentInstance(int position) {
        if (position < 0 || position >= mFragmentsData.size()) {
            return null;
        }

        return mFragmentsData.get(position).fragmentInstance;
    }

    private static class FragmentData {
        final Class fragmentClass;
        final Bundle bundle;
        final String title;
        final String id;
        Fragment fragmentInstance;

        private FragmentData(Class fragmentClass, Bundle bundle, String title, String id) {
            this.fragmentClass = fragmentClass;
            this.bundle = bundle;
            this.title = title;
            this.id = id;
        }
    }
}
