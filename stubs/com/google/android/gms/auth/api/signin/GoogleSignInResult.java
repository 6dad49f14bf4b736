/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult of Google Play services.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {

    private final Status mStatus;
    private final GoogleSignInAccount mAccount;

    private GoogleSignInResult(Status status, GoogleSignInAccount account) {
        mStatus = status;
        mAccount = account;
    }

    /** A signed-in result for the account with this email, or a cancelled one for null. */
    static GoogleSignInResult of(String email) {
        return email == null ? new GoogleSignInResult(Status.RESULT_CANCELED, null)
                : new GoogleSignInResult(Status.RESULT_SUCCESS, new GoogleSignInAccount(email));
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public Status getStatus() {
        return mStatus;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
