/*
 * Turns Facebook login outcomes into AuthResults for the authenticator's listener. Success carries
 * the token, the type "facebook" and the Facebook user id, a cancel becomes CANCELLED and an error
 * becomes FAILED. FacebookAuthenticator also calls onSuccess(AccessToken) and onCancel directly
 * for silent logins.
 */
package com.bralelio.appimage.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final FacebookAuthenticator authenticator;

    FacebookLoginCallback(FacebookAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Delegates to the token overload, which silent login also uses, so both paths report the
        // same way.
        onSuccess(loginResult.getAccessToken());
    }

    /**
     * The token goes on as "facebook" with the Facebook user id as digest. The profile may
     * still be loading; then FacebookProfileTracker stores it when it arrives.
     */
    void onSuccess(AccessToken token) {
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            authenticator.mProfile.set(profile);
        } else {
            new FacebookProfileTracker(this);
        }
        authenticator.mCallback.onAuthResult(authenticator, AuthResult.authSuccess(token.getToken(),
                FacebookAuthenticator.TOKEN_TYPE, token.getUserId()));
    }

    @Override
    public void onCancel() {
        authenticator.mCallback.onAuthResult(authenticator, AuthResult.authCancelled());
    }

    @Override
    public void onError(FacebookException error) {
        // The exception's detail is not passed on; every error becomes the shared FAILED result.
        authenticator.mCallback.onAuthResult(authenticator, AuthResult.authFailed());
    }
}
