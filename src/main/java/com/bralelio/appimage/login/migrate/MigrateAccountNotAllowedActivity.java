/*
 * Screen with no layout of its own that hosts a MigrateResultDialogFragment telling the user an
 * account either may not be migrated or was already migrated, then logs out and closes. onCreate
 * locks the orientation, uses the optional extra to pick the dialog type and account type, and
 * adds the dialog unless one with its tag already exists. The listener is set in both onCreate and
 * onStart, since a fragment restored after recreation does not keep it. Cancelling and pressing a
 * button both end in logoutAndFinish, which finishes only once logout reports back.
 */
package com.bralelio.appimage.login.migrate;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.AccountType;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.AuthResult;
import com.bralelio.appimage.login.Authenticator;
import com.bralelio.appimage.login.SneiAuthenticator;
import com.bralelio.appimage.utils.SystemUIUtils;
import com.bralelio.appimage.utils.UserInfo;

public class MigrateAccountNotAllowedActivity
    extends AppCompatActivity {

    /**
     * Read from the incoming intent to choose the dialog, and written to the result intent for the
     * caller.
     */
    public static final String EXTRA_MIGRATED_ACCOUNT = "migrated_account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to the device's default orientation: portrait stays portrait, any other
        // value becomes landscape.
        int defaultOrientation = SystemUIUtils.getDefaultOrientation(this);
        if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Intent intent = getIntent();
        // The presence of the extra, not its value, picks the dialog type.
        boolean isAlreadyMigrateFBC = intent.hasExtra(EXTRA_MIGRATED_ACCOUNT);
        // Falls back to SNEI when the extra is absent or holds no int.
        int migratedAccountType = AccountType.SNEI;
        if (isAlreadyMigrateFBC) {
            migratedAccountType = intent.getIntExtra(EXTRA_MIGRATED_ACCOUNT, AccountType.SNEI);
        }
        // check if we already have the dialog
        MigrateResultDialogFragment dialogFragment =
                (MigrateResultDialogFragment) getFragmentManager().findFragmentByTag(MigrateResultDialogFragment.TAG);
        // After recreation the fragment manager restores the dialog itself; adding another would
        // show two.
        if (dialogFragment == null) {
            MigrateResultDialogFragment.DialogType dialogType = isAlreadyMigrateFBC
                    ? MigrateResultDialogFragment.DialogType.ALREADY_MIGRATED
                    : MigrateResultDialogFragment.DialogType.NOT_ALLOWED;
            dialogFragment = MigrateResultDialogFragment.newInstance(dialogType, migratedAccountType);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialogFragment, MigrateResultDialogFragment.TAG);
            ft.commit();
        }
        // Needed on a newly added fragment as well as on a restored one.
        dialogFragment.setListener(mListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendActivityStart("MigrateAccountNotAllowed");

        // reattach listener to an existing dialog
        MigrateResultDialogFragment promoDialogFragment =
                (MigrateResultDialogFragment) getFragmentManager().findFragmentByTag(
                        MigrateResultDialogFragment.TAG);
        if (promoDialogFragment != null) {
            promoDialogFragment.setListener(mListener);
        }
    }

    private final MigrateResultDialogFragment.OnResultListener mListener
            = new MigrateResultDialogFragment.OnResultListener() {
        @Override
        public void onConfirm(MigrateResultDialogFragment.DialogType type, final int migratedAccountType, boolean dismiss) {
            // A button press (dismiss false) logs out. The report from onDismiss (dismiss true) is
            // ignored: after a cancel, onCancel has already logged out.
            if (!dismiss) {
                // For NOT_ALLOWED no result is set, so the caller receives the default
                // RESULT_CANCELED.
                if (type == MigrateResultDialogFragment.DialogType.ALREADY_MIGRATED) {
                    Intent intent = new Intent();
                    // pass back the migrated account type
                    if (migratedAccountType == AccountType.GOOGLE) {
                        intent.putExtra(EXTRA_MIGRATED_ACCOUNT, AccountType.GOOGLE);
                    } else if (migratedAccountType == AccountType.FACEBOOK) {
                        intent.putExtra(EXTRA_MIGRATED_ACCOUNT, AccountType.FACEBOOK);
                    }
                    setResult(RESULT_OK, intent);
                    // User info is reset here only for ALREADY_MIGRATED; the NOT_ALLOWED button
                    // path logs out without resetting it.
                    UserInfo.getInstance().reset();
                }
                logoutAndFinish();
            }
        }

        @Override
        public void onCancel() {
            // A cancel resets user info whatever the dialog type.
            UserInfo.getInstance().reset();
            logoutAndFinish();
        }
    };

    /**
     * Logs out and finishes the activity once logout completes.
     */
    private void logoutAndFinish() {
        Authenticator.AuthListener authListener = new Authenticator.AuthListener() {
            @Override
            public void onAuthResult(Authenticator authenticator, AuthResult result) {
                // Finishes whether or not the logout succeeded.
                finish();
            }
        };
        Authenticator auth = new SneiAuthenticator(ActivityWrapper.of(this), authListener, false);
        if (auth != null) {
            auth.logout();
        }
    }
}
