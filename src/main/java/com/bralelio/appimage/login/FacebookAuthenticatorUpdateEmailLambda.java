package com.bralelio.appimage.login;

/**
 * Holds only the authenticator it was built with.
 */
final class FacebookAuthenticatorUpdateEmailLambda {
    private final FacebookAuthenticator authenticator;

    FacebookAuthenticatorUpdateEmailLambda(FacebookAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

}
