/*
 * Stand-in for com.facebook.CallbackManager of the Facebook SDK, which is not rebuilt here. It
 * hands the login screen's result (request code 64206, as in the SDK) to the LoginManager
 * callback registered with it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public static final int LOGIN_REQUEST_CODE = 64206;

    private FacebookCallback<com.facebook.login.LoginResult> mLoginCallback;

    private CallbackManager() {
    }

    public void registerLoginCallback(FacebookCallback<com.facebook.login.LoginResult> callback) {
        mLoginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mLoginCallback == null) {
            return false;
        }
        LoginManager.getInstance().onLoginResult(resultCode, data, mLoginCallback);
        return true;
    }
}
