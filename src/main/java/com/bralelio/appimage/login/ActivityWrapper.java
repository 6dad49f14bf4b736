/*
 * Gives login code one way to start screens for a result from either an Activity or a Fragment, so
 * the result comes back to whichever of them started it. The private constructor means the only
 * instances come from the two of() factories. The fragment variant is the only one that overrides
 * getFragment.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

public abstract class ActivityWrapper {
    private ActivityWrapper() {
    }

    public static ActivityWrapper of(final Activity activity) {
        return new ActivityWrapper() {
            @Override
            public void startActivity(Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        };
    }

    public static ActivityWrapper of(final Fragment fragment) {
        // The activity is read once here, so later getActivity calls keep returning it even if the
        // fragment detaches afterwards.
        final Activity activity = fragment.getActivity();

        if(activity == null) {
            throw new IllegalArgumentException("Fragment must be attached to an activity");
        }

        return new ActivityWrapper() {
            @Override
            public void startActivity(Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            Fragment getFragment() {
                return fragment;
            }
        };
    }

    public abstract void startActivity(Intent intent, int requestCode);
    public abstract Activity getActivity();

    /**
     * The fragment that starts activities, or null when the activity does; for SDKs that start
     * their own screens.
     */
    Fragment getFragment() {
        return null;
    }
}
