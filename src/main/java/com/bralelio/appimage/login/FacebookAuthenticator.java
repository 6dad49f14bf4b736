/*
 * Drives Facebook login for the Authenticator contract. login passes every outcome to a
 * FacebookLoginCallback, which reports to mCallback and stores the Facebook profile in mProfile.
 * onFullyLoggedIn waits on mProfile and, once a profile is there, fetches the server user and lets
 * FacebookUserInfoListener fill in the name and picture. updateEmail asks the Graph API for the
 * email field, which FacebookAuthenticatorUpdateEmailLambda then sends to the server.
 */
package com.bralelio.appimage.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.bralelio.appimage.utils.UserInfo;
import com.bralelio.appimage.utils.ValueHolder;

import java.util.Arrays;
import java.util.List;

/**
 * Identified as "Facebook". Logs in with the Facebook SDK, whose login screen returns through
 * onActivityResult; a silent login uses the current access token and is CANCELLED without one.
 * onActivityResult handles only the results of that screen.
 */
public class FacebookAuthenticator extends Authenticator {
    static final String TOKEN_TYPE = "facebook";
    private static final int PICTURE_SIZE = 256;
    /**
     * Email is requested so that the Graph request in updateEmail can return it.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");

    /**
     * Written by FacebookLoginCallback or FacebookProfileTracker after login, and read by the
     * listener registered in onFullyLoggedIn.
     */
    final ValueHolder<Profile> mProfile;

    /**
     * Created only by a non-silent login, so before that onActivityResult returns false for every
     * request.
     */
    private CallbackManager mCallbackManager;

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
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new FacebookAuthenticatorUpdateEmailLambda(this));
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onFullyLoggedIn() {
        super.onFullyLoggedIn();
        // The picture is requested at 256 by 256 pixels, and the application context, not the
        // activity, goes to the loader.
        mProfile.registerListener(profile -> {
            UserInfo.getInstance().getUser().then(new FacebookUserInfoListener(this,
                    profile.getProfilePictureUri(PICTURE_SIZE, PICTURE_SIZE),
                    mActivityWrapper.getActivity().getApplicationContext(), profile.getName()));
        }, true);
    }

    @Override
    public void login() {
        FacebookLoginCallback callback = new FacebookLoginCallback(this);
        if (mSilent) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(token);
            }
            return;
        }
        // Registered before the login screen starts so that its result, forwarded through
        // onActivityResult, reaches the callback.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);
        // Started from the wrapper's fragment when there is one, so the result returns where the
        // caller forwards it to Auth.
        if (mActivityWrapper.getFragment() != null) {
            LoginManager.getInstance().logInWithReadPermissions(mActivityWrapper.getFragment(), PERMISSIONS);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(mActivityWrapper.getActivity(), PERMISSIONS);
        }
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
        // Reports success right after the SDK clears its session, without any server round trip.
        mCallback.onAuthResult(this, AuthResult.authSuccess());
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return mCallbackManager != null && mCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

}
