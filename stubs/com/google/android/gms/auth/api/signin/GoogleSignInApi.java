/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInApi of Google
 * Play services), which is not rebuilt here. The sign-in screen is the stand-in SignInHubActivity;
 * a sign-in succeeds for the account that the run or test gives SignInHubActivity and ends
 * cancelled when it has none.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT);
        return GoogleSignInResult.of(email);
    }

    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new PendingResult<>(GoogleSignInResult.of(SignInHubActivity.getAccount()));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
