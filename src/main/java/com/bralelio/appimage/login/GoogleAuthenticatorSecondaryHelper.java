/*
 * Closes the logout client and reports the sign-out status to the authenticator's listener.
 */
package com.bralelio.appimage.login;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Receives the result of the Google sign-out and ends the logout with it.
 */
class GoogleAuthenticatorSecondaryHelper implements ResultCallback<Status> {
    final GoogleAuthenticator authenticator;

    GoogleAuthenticatorSecondaryHelper(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    @Override
    public void onResult(Status status) {
        // Disconnects whether or not sign-out worked; a successful status maps to the shared
        // SUCCESS, anything else to FAILED.
        authenticator.mGoogleApiClient.disconnect();
        authenticator.mCallback.onAuthResult(authenticator,
                status.isSuccess() ? AuthResult.authSuccess() : AuthResult.authFailed());
    }
}
