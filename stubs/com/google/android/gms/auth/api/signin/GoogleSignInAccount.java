/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play
 * services. The id token is an unsigned JWT made for the account: its subject is a stable id
 * derived from the email, and it carries the email and a name. The app names no server client
 * id, so the token has no audience.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class GoogleSignInAccount {

    private final String mEmail;
    private final String mId;
    private final String mDisplayName;

    GoogleSignInAccount(String email) {
        mEmail = email;
        mId = String.valueOf(email.toLowerCase().hashCode() & 0x7fffffff);
        int at = email.indexOf('@');
        mDisplayName = at > 0 ? email.substring(0, at) : email;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        long now = System.currentTimeMillis() / 1000;
        String payload = "{\"iss\":\"https://accounts.google.com\",\"sub\":\"" + mId + "\",\"email\":\""
                + mEmail + "\",\"name\":\"" + mDisplayName + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(payload) + ".unsigned";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
