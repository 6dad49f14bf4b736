package com.bralelio.appimage.login;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * Receives the Facebook "me" request of updateEmail and sends the email found there to the
 * server.
 */
final class FacebookAuthenticatorUpdateEmailLambda implements GraphRequest.GraphJSONObjectCallback {
    private final FacebookAuthenticator authenticator;

    FacebookAuthenticatorUpdateEmailLambda(FacebookAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        if (object != null) {
            authenticator.sendEmail(object.optString("email"));
        }
    }
}
