/*
 * Stand-in for com.facebook.Profile of the Facebook SDK, which is not rebuilt here. Setting the
 * current profile tells every ProfileTracker that is tracking.
 */
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;

public final class Profile {

    private static Profile sCurrent;

    private final String mName;

    public Profile(String name) {
        mName = name;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.TRACKING)) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    public String getName() {
        return mName;
    }

    /** The stand-in has no pictures. */
    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }
}
