/*
 * Waits for the next Facebook profile change, stores the new profile in the authenticator's
 * mProfile, then stops tracking, so it delivers at most one profile.
 */
package com.bralelio.appimage.login;

import com.facebook.Profile;
import com.facebook.ProfileTracker;

class FacebookProfileTracker extends ProfileTracker {
    final FacebookLoginCallback callback;

    FacebookProfileTracker(FacebookLoginCallback callback){
        this.callback = callback;
    }

    @Override
    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
        callback.authenticator.mProfile.set(currentProfile);
        stopTracking();
    }

}
