package com.bralelio.appimage.login;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Receives the result of a silent Google sign-in and ends the login with it.
 */
class GoogleAuthenticatorHelper implements ResultCallback<GoogleSignInResult> {
    final GoogleAuthenticator authenticator;

    GoogleAuthenticatorHelper(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    @Override
    public void onResult(GoogleSignInResult result) {
        authenticator.handleSignInResult(result);
    }
}
