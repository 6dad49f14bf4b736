package com.bralelio.appimage.login;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * A Google client for logout that cannot connect ends the logout as FAILED.
 */
class GoogleConnectionNoOpListenerHolder implements GoogleApiClient.OnConnectionFailedListener {
    final GoogleConnectionNoOpListener listener;

    GoogleConnectionNoOpListenerHolder(GoogleConnectionNoOpListener listener){
        this.listener = listener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        listener.authenticator.mCallback.onAuthResult(listener.authenticator, AuthResult.authFailed());
    }
}
