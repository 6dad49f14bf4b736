package com.bralelio.appimage.login;

import android.content.Intent;
import android.os.Bundle;

/**
 * Connection callbacks for GoogleAuthenticator. A suspended connection is ignored.
 */
class GoogleConnectionListener {
    final GoogleAuthenticator authenticator;

    GoogleConnectionListener(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    public void onConnected(Bundle bundle) {
        authenticator.mActivityWrapper.startActivity((Intent) (Object) bundle, 1975);

    }

    public void onConnectionSuspended(int cause) {

    }
}
