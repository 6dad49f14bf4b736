/*
 * Base for dashboard tabs. It gives subclasses an empty onTabExited hook and the two callback
 * interfaces that the hosting activity implements, and getHandler reaches the toolbar and
 * analytics callbacks through that activity.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.app.Fragment;

import com.bralelio.appimage.analytics.ExploreAnalytics;
import com.bralelio.appimage.analytics.ProfileAnalytics;

public abstract class DashboardBaseFragment extends Fragment {
    public interface DashboardFragmentHandler {
        void collapseToolbars();

        void expandToolbars();

        ExploreAnalytics getAnalyticsLogger();
    }

    public interface ProfileFragmentHandler {
        ProfileAnalytics getProfileAnalyticsLogger();
    }

    /**
     * This gets called every time a tab was left.
     */
    public void onTabExited() {

    }

    /**
     * Throws IllegalStateException when the activity does not implement DashboardFragmentHandler,
     * and also when the fragment is detached and getActivity returns null.
     */
    protected DashboardFragmentHandler getHandler() {
        final Activity activity = getActivity();
        if (activity instanceof DashboardFragmentHandler) {
            return (DashboardFragmentHandler) activity;
        } else {
            throw new IllegalStateException("Activity must implement DashboardFragmentHandler");
        }
    }
}
