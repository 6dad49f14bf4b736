package com.bralelio.appimage.login;

class FacebookLoginCallback {
    final FacebookAuthenticator authenticator;

    FacebookLoginCallback(FacebookAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    public void onSuccess(Object loginResult) {
    }

    /**
     * A cancelled login is reported through the shared CANCELLED result, which carries no error
     * message.
     */
    public void onCancel() {
        authenticator.mCallback.onAuthResult(authenticator, AuthResult.authCancelled());
    }
}
