/*
 * Drives a shorter migration flow made of dialog fragments shown over the activity: an info dialog
 * added in onCreate, then a provider choice dialog. A successful provider sign-in goes to
 * startTokenAuthentication. A failure, a cancelled provider choice, or any result dialog type the
 * base class leaves unhandled ends the flow with done(MIGRATE_RESULT_CANCELED). ALREADY_USED is
 * the one type that can return the user to the provider choice.
 */
package com.bralelio.appimage.login.migrate;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.AuthResult;
import com.bralelio.appimage.login.Authenticator;

public class MigrateUpdateTokenActivity extends MigrateActivity {
    private final Authenticator.AuthListener mAuthListener = new Authenticator.AuthListener() {
        @Override
        public void onAuthResult(final Authenticator authenticator, final AuthResult result) {
            // Unlike the sign-in flow, a failed provider sign-in ends the whole flow with
            // done(MIGRATE_RESULT_CANCELED).
            if (result.success()) {
                startTokenAuthentication(result);
            } else {
                hideProgress();
                done(MIGRATE_RESULT_CANCELED);
            }
        }
    };

    @Override
    protected Authenticator.AuthListener getAuthListener() {
        return mAuthListener;
    }

    private final MigrateResultDialogFragment.OnResultListener mResultDialogListener = new MigrateResultDialogFragment.OnResultListener() {
        @Override
        public void onConfirm(final MigrateResultDialogFragment.DialogType type, final int accountType, final boolean dismiss) {
            // Types the base class handles stop here. The rest either end the flow or, for
            // ALREADY_USED, log out.
            if (handleDialogResult(type, accountType, dismiss)) {
                return;
            }
            if (type == MigrateResultDialogFragment.DialogType.ALREADY_USED) {
                // Button press: log out and show the provider choice again without waiting for the
                // logout. Dismissed: finish only once the logout completes.
                if (!dismiss) {
                    logout(null);
                    showSignIn();
                } else {
                    logout(new Runnable() {
                        @Override
                        public void run() {
                            done(MIGRATE_RESULT_CANCELED);
                        }
                    });
                }
            } else {
                // Any type other than ALREADY_USED ends the flow at once, whether it was confirmed
                // or dismissed.
                done(MIGRATE_RESULT_CANCELED);
            }
        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    protected MigrateResultDialogFragment.OnResultListener getResultDialogListener() {
        return mResultDialogListener;
    }

    private final OnMigrateSignInListener mMigrateSignInListener = new OnMigrateSignInListener() {
        @Override
        public void onMigrate(final int provider) {
            migrate(provider);
        }

        @Override
        public void onCancel() {
            // Cancelling the provider dialog ends the flow, whereas the sign-in activity ignores
            // this callback.
            done(MIGRATE_RESULT_CANCELED);
        }
    };

    @Override
    protected void showSignIn() {
        // Returns without doing anything once the activity is finishing or destroyed, so a late
        // call adds no fragment.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Progress is hidden before the choice appears, including when this is reached from the
        // ALREADY_USED branch above.
        hideProgress();
        MigrateSignInDialogFragment dialog = (MigrateSignInDialogFragment) getFragmentManager()
                .findFragmentByTag(MigrateSignInDialogFragment.TAG);
        // An existing dialog found by tag is reused, so repeated calls show only one dialog.
        if (dialog == null) {
            dialog = MigrateSignInDialogFragment.newInstance();
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Added with no container, so the DialogFragment shows as a dialog, and with no back
            // stack entry.
            ft.add(dialog, MigrateSignInDialogFragment.TAG);
            ft.commitAllowingStateLoss();
        }
        // Set on both new and found dialogs, so a dialog restored after recreation also gets a
        // listener.
        dialog.setListener(mMigrateSignInListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If not recovering state, and MigrateInfoDialogFragment is not already active, show the
        // MigrateInfoDialogFragment.
        if (savedInstanceState == null) {
            final MigrateInfoDialogFragment info = (MigrateInfoDialogFragment) getFragmentManager()
                    .findFragmentByTag(MigrateInfoDialogFragment.TAG);
            if (info == null) {
                final MigrateInfoDialogFragment newInfo = MigrateInfoDialogFragment.newInstance();
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(newInfo, MigrateInfoDialogFragment.TAG);
                ft.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("MigrateUpdateToken");
        Analytics.sendEvent("snei_migrate", "renew_started");
        final MigrateInfoDialogFragment info = (MigrateInfoDialogFragment) getFragmentManager()
                .findFragmentByTag(MigrateInfoDialogFragment.TAG);
        // The info dialog is only looked up here, never created; onCreate adds it, and a null
        // result is skipped.
        if (info != null) {
            info.setListener(mMigrateInfoListener);
        }
        final MigrateSignInDialogFragment signIn = (MigrateSignInDialogFragment) getFragmentManager()
                .findFragmentByTag(MigrateSignInDialogFragment.TAG);
        if (signIn != null) {
            signIn.setListener(mMigrateSignInListener);
        }
    }
}
