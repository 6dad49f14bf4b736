package com.bralelio.appimage.login;

import android.os.Bundle;

/**
 * Both callbacks do nothing. It only holds its authenticator.
 */
class GoogleConnectionNoOpListener {
    final GoogleAuthenticator authenticator;

    GoogleConnectionNoOpListener(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    public void onConnected(Bundle bundle) {

    }

    public void onConnectionSuspended(int cause) {
    }
}
