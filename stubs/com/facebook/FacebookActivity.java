/*
 * Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity), which is not
 * rebuilt here. It shows nothing: it at once logs in the account that the run or test gives it
 * (setAccount, a name; or else the device property debug.standin.facebook_account), or ends
 * cancelled when there is none. The account's user id and access token are derived from the
 * name, so the same account always comes back with the same ones.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_USER_ID = "standin.facebook_user_id";
    public static final String EXTRA_NAME = "standin.facebook_name";
    public static final String EXTRA_TOKEN = "standin.facebook_token";

    private static String sAccount;

    public static void setAccount(String name) {
        sAccount = name;
    }

    static String getAccount() {
        if (sAccount != null) {
            return sAccount;
        }
        try {
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "debug.standin.facebook_account");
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
            String userId = String.valueOf(account.hashCode() & 0x7fffffff);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_NAME, account)
                    .putExtra(EXTRA_TOKEN, "EAAstandin" + userId));
        }
        finish();
    }
}
