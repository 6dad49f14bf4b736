package com.bralelio.appimage.login;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connection callbacks of GoogleAuthenticator's logout client, whose sign-out is queued on the
 * client before it connects. Both callbacks do nothing.
 */
class GoogleConnectionNoOpListener implements GoogleApiClient.ConnectionCallbacks {
    final GoogleAuthenticator authenticator;

    GoogleConnectionNoOpListener(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
}
