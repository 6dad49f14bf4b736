package com.bralelio.appimage.login;

/**
 * Only holds the authenticator it was built with and adds no behaviour.
 */
class GoogleAuthenticatorSecondaryHelper {
    final GoogleAuthenticator authenticator;

    GoogleAuthenticatorSecondaryHelper(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }
}
