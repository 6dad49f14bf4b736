package com.bralelio.appimage.login;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Identified as "Google". Signs in with Google Sign-In and hands its id token on as "googlejwt",
 * with the Google account id as digest. A silent login asks for the signed-in account without
 * showing anything; otherwise the sign-in screen returns to onActivityResult.
 */
public class GoogleAuthenticator extends Authenticator {
    private static final String TOKEN_TYPE = "googlejwt";
    static final int SIGN_IN_REQUEST_CODE = 1975;
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    GoogleApiClient mGoogleApiClient;
    private String mEmail;

    public GoogleAuthenticator(ActivityWrapper activityWrapper, AuthListener callback, boolean silent) {
        super(activityWrapper, callback, silent);
    }

    @Override
    public String getId() {
        return "Google";
    }

    /**
     * Sends the email of the signed-in Google account to the server.
     */
    @Override
    public void updateEmail() {
        sendEmail(mEmail);
    }

    @Override
    public void login() {
        GoogleConnectionListener listener = new GoogleConnectionListener(this);
        mGoogleApiClient = new GoogleApiClient.Builder(mActivityWrapper.getActivity())
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(new GoogleConnectionListenerHolder(listener))
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void logout() {
        GoogleConnectionNoOpListener listener = new GoogleConnectionNoOpListener(this);
        mGoogleApiClient = new GoogleApiClient.Builder(mActivityWrapper.getActivity())
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(new GoogleConnectionNoOpListenerHolder(listener))
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        mGoogleApiClient.connect();
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new GoogleAuthenticatorSecondaryHelper(this));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != SIGN_IN_REQUEST_CODE) {
            return false;
        }
        handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(intent));
        return true;
    }

    /**
     * Ends the login: a signed-in account with an id token succeeds, a cancelled sign-in (or a
     * silent one that finds no account) is CANCELLED, and anything else FAILED.
     */
    void handleSignInResult(GoogleSignInResult result) {
        mGoogleApiClient.disconnect();
        if (result == null) {
            mCallback.onAuthResult(this, AuthResult.authCancelled());
            return;
        }
        GoogleSignInAccount account = result.getSignInAccount();
        if (result.isSuccess() && account != null && account.getIdToken() != null) {
            mEmail = account.getEmail();
            mCallback.onAuthResult(this, AuthResult.authSuccess(account.getIdToken(), TOKEN_TYPE, account.getId()));
        } else if (mSilent || result.getStatus().getStatusCode() == SIGN_IN_CANCELLED) {
            mCallback.onAuthResult(this, AuthResult.authCancelled());
        } else {
            mCallback.onAuthResult(this, AuthResult.authFailed());
        }
    }
}
