package com.bralelio.appimage.login;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * A Google client for login that cannot connect ends the login as FAILED.
 */
class GoogleConnectionListenerHolder implements GoogleApiClient.OnConnectionFailedListener {
    final GoogleConnectionListener listener;

    GoogleConnectionListenerHolder(GoogleConnectionListener listener){
        this.listener = listener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        listener.authenticator.mCallback.onAuthResult(listener.authenticator, AuthResult.authFailed());
    }
}
