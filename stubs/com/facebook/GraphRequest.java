/*
 * Stand-in for com.facebook.GraphRequest of the Facebook SDK, which is not rebuilt here. Only the
 * "me" request: it answers, on the main thread, with the id of the token's account and an email
 * made from it; with no token the object is null.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (mToken != null) {
                    try {
                        me = new JSONObject().put("id", mToken.getUserId())
                                .put("email", mToken.getUserId() + "@facebook.standin.example");
                    } catch (JSONException e) {
                        me = null;
                    }
                }
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
