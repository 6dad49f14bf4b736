package com.bralelio.appimage.login;

import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connection callbacks of GoogleAuthenticator's login client. A silent login asks for the
 * signed-in account; otherwise the sign-in screen starts. A suspended connection is ignored.
 */
class GoogleConnectionListener implements GoogleApiClient.ConnectionCallbacks {
    final GoogleAuthenticator authenticator;

    GoogleConnectionListener(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (authenticator.mSilent) {
            Auth.GoogleSignInApi.silentSignIn(authenticator.mGoogleApiClient).setResultCallback(new GoogleAuthenticatorHelper(authenticator));
            return;
        }
        authenticator.mActivityWrapper.startActivity(Auth.GoogleSignInApi.getSignInIntent(authenticator.mGoogleApiClient),
                GoogleAuthenticator.SIGN_IN_REQUEST_CODE);

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
