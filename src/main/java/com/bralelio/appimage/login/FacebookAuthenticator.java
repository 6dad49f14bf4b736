package com.bralelio.appimage.login;

import android.content.Intent;

import com.facebook.Profile;
import com.bralelio.appimage.utils.ValueHolder;

/**
 * Identified as "Facebook". login, logout and updateEmail do nothing, and onActivityResult reports
 * every result as handled.
 */
public class FacebookAuthenticator extends Authenticator {
    private static final String TOKEN_TYPE = "facebook";

    /**
     * Filled in by FacebookProfileTracker when the current profile changes.
     */
    final ValueHolder<Profile> mProfile;

    public FacebookAuthenticator(ActivityWrapper activityWrapper, AuthListener callback, boolean silent){
        super(activityWrapper, callback, silent);
        mProfile = new ValueHolder<>();
    }

    @Override
    public String getId() {
        return "Facebook";
    }

    @Override
    public void updateEmail() {
    }

    @Override
    public void onFullyLoggedIn() {
        super.onFullyLoggedIn();
        // Registered after super, so the base email update runs first.
        mProfile.registerListener(profile -> {
        }, true);
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return true;
    }

}
