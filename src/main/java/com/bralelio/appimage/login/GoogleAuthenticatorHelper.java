package com.bralelio.appimage.login;

/**
 * Only holds the authenticator it was built with and adds no behaviour.
 */
class GoogleAuthenticatorHelper {
    final GoogleAuthenticator authenticator;

    GoogleAuthenticatorHelper(GoogleAuthenticator authenticator){
        this.authenticator = authenticator;
    }
}
