/*
 * Reacts to system account broadcasts about the signed-in account. When an account is added, it
 * turns off the web-login setting and, if a web login was recorded, clears the stored token. When
 * an account is changed or removed, it checks whether that account is the stored one; on a match
 * it clears the token and starts a background push unregistration. The two broadcast families name
 * the sender in different extras, so each family reads its own extra key.
 */
package com.bralelio.appimage.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bralelio.appimage.gcm.GcmRegistrationUtil;
import com.bralelio.appimage.utils.Settings;

public class AccountChangedReceiver extends BroadcastReceiver {

    private final static String ACTION_BASE = "com.draratro.snei.np.android.account.intent.action.";
    private final static String ACCOUNT_ADDED = ACTION_BASE + "USER_ACCOUNT_ADDED";
    private final static String ACCOUNT_CHANGED = ACTION_BASE + "USER_ACCOUNT_CHANGED";
    private final static String ACCOUNT_REMOVED = ACTION_BASE + "USER_ACCOUNT_REMOVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because each equals call is made on a constant and not
        // on the action.
        String action = intent.getAction();

        if (ACCOUNT_ADDED.equals(action)
                || "com.draratro.snei.np.android.account.action.ACCOUNT_ADDED".equals(action)) {
            // turn off web login
            Settings.getInstance().setBool("snei_weblogin", false);

            // if we logged on snei web forget about the account
            if (Settings.getInstance().isExplicitlyTrue("snei_loggedin_web")) {
                 SyncSettingsHelper.clearToken();
            }
        } else if (ACCOUNT_CHANGED.equals(action) || ACCOUNT_REMOVED.equals(action)) {
            // USER_ACCOUNT_* broadcasts carry the sender in the FROM extra
            handleAccountChangedEvent(context, intent.getStringExtra("FROM"));
        } else if ("com.draratro.snei.np.android.account.action.ACCOUNT_REMOVED".equals(action)
                || "com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED".equals(action)) {
            // ACCOUNT_* broadcasts carry the sender in the pl1 extra
            handleAccountChangedEvent(context, intent.getStringExtra("pl1"));
        }
    }

    /**
     * Accounts other than the stored one are ignored, so changes to unrelated accounts keep the
     * current login.
     */
    private void handleAccountChangedEvent(final Context context, final String sender) {
        if (SyncSettingsHelper.isAccountEqualToStored(sender)) {
            // The id and token are read before clearToken so the unregister task gets the values
            // that were stored before clearing.
            final String userId = SyncSettingsHelper.getUserId();
            final String token = SyncSettingsHelper.getToken();
            SyncSettingsHelper.clearToken();

            new GcmRegistrationUtil.UnregisterTask(context, userId, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
