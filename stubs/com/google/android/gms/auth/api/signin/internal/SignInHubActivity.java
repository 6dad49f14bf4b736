/*
 * Stand-in for the Google Sign-In screen of Google Play services
 * (com.google.android.gms.auth.api.signin.internal.SignInHubActivity), which is not rebuilt here.
 * It shows nothing: it at once signs in the account that the run or test gives it
 * (setAccount, or else the device property debug.standin.google_account), or ends cancelled when
 * there is none.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_ACCOUNT = "standin.google_account";

    private static String sAccount;

    public static void setAccount(String email) {
        sAccount = email;
    }

    public static String getAccount() {
        if (sAccount != null) {
            return sAccount;
        }
        try {
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "debug.standin.google_account");
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getAccount();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        }
        finish();
    }
}
