/*
 * Drives a migration flow that shows its steps as fragments stacked in one container: an info page
 * added on start, then a provider choice page that replaces it. A provider pick goes to the
 * inherited migrate(provider). The auth listener passes a successful result to
 * startTokenAuthentication and otherwise only hides progress, leaving the flow open. Result dialog
 * confirmations go first to handleDialogResult, and only types it leaves unhandled reach the
 * logout branches here. Back presses unwind the stack to the info page before they can end the
 * activity.
 */
package com.bralelio.appimage.login.migrate;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.AuthResult;
import com.bralelio.appimage.login.Authenticator;

public class MigrateSignInActivity extends MigrateActivity {
    /**
     * Returned by getAuthListener. A failure here does not call done, so the activity stays on its
     * current page.
     */
    private final Authenticator.AuthListener mAuthListener = new Authenticator.AuthListener() {
        @Override
        public void onAuthResult(final Authenticator authenticator, final AuthResult result) {
            if (result.success()) {
                startTokenAuthentication(result);
            } else {
                hideProgress();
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
            // A true return means the base class has already dealt with this type, so none of the
            // branches below run.
            if (handleDialogResult(type, accountType, dismiss)) {
                return;
            }
            if (type == MigrateResultDialogFragment.DialogType.NOT_ALLOWED) {
                // done() runs inside the callback, so the activity finishes only after the SNEI
                // logout has completed.
                logoutSnei(new Runnable() {
                    @Override
                    public void run() {
                        done(MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN);
                    }
                });
            } else if (type == MigrateResultDialogFragment.DialogType.ALREADY_MIGRATED && dismiss) {
                // ALREADY_MIGRATED does nothing when confirmed by a button. Only a dismissal logs
                // out, and nothing waits for that logout.
                logoutSnei(null);
            } else if (type == MigrateResultDialogFragment.DialogType.ALREADY_USED) {
                // ALREADY_USED calls logout, not logoutSnei, and leaves the activity open. Any
                // other type falls through with no action.
                logout(null);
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
        }
    };

    @Override
    protected void showSignIn() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Looked up by tag so that a second call, or a call after recreation, does not stack
        // another copy.
        final MigrateSignInFragment dialog = (MigrateSignInFragment) getFragmentManager()
                .findFragmentByTag(MigrateSignInFragment.TAG);
        if (dialog == null) {
            final MigrateSignInFragment fragment = MigrateSignInFragment.newInstance();
            fragment.setListener(mMigrateSignInListener);
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            // replace takes the info page out of the container, and the back stack entry gives
            // restartInfoFragment something to pop back to the info page.
            ft.replace(R.id.fragment_migrate_container, fragment, MigrateSignInFragment.TAG);
            ft.addToBackStack(MigrateSignInFragment.TAG);
            // commitAllowingStateLoss does not throw when called after the activity state is
            // saved, but the transaction may then be lost.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mig_act_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("MigrateSignIn");
        Analytics.sendEvent("snei_migrate", "started");
        MigrateInfoFragment info = (MigrateInfoFragment) getFragmentManager()
                .findFragmentByTag(MigrateInfoFragment.TAG);
        // The info page and its back stack entry are created only once. After recreation the
        // framework restores the tagged fragment instead.
        if (info == null) {
            info = MigrateInfoFragment.newInstance();
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_migrate_container, info, MigrateInfoFragment.TAG);
            ft.addToBackStack(MigrateInfoFragment.TAG);
            ft.commit();
        }
        // Listeners are plain fields, not saved state, so a fragment restored by the framework has
        // none until onStart sets them again.
        info.setListener(mMigrateInfoListener);
        final MigrateSignInFragment signIn = (MigrateSignInFragment) getFragmentManager()
                .findFragmentByTag(MigrateSignInFragment.TAG);
        if (signIn != null) {
            signIn.setListener(mMigrateSignInListener);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Only results for which Auth.onActivityResult returns false go on to the default
        // handling.
        if (!Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getFragmentManager();
        // restartInfoFragment runs first on every back press and may pop the stack and log out.
        // mBackAllowed is read only when it returns false, and when mBackAllowed is false the
        // press is ignored.
        if (!restartInfoFragment() && mBackAllowed) {
            // With only the info entry left, the flow ends with
            // done(MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN) and the stack is not popped.
            if (fm.getBackStackEntryCount() > 0) {
                done(MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * When more than the info screen is on the back stack, returns to the
     * MigrateInfoFragment and logs out of SNEI.
     */
    private boolean restartInfoFragment() {
        reset();
        final FragmentManager fm = getFragmentManager();
        // More than one entry means something sits above the info entry, for example a count of 2
        // once showSignIn has added the sign-in page.
        if (fm.getBackStackEntryCount() > 1) {
            final MigrateSignInFragment signIn = (MigrateSignInFragment) getFragmentManager()
                    .findFragmentByTag(MigrateSignInFragment.TAG);
            if (signIn != null) {
                // Pop stack to info fragment
                getFragmentManager().popBackStack(MigrateInfoFragment.TAG, 0);
                FragmentTransaction ft = fm.beginTransaction();
                ft.detach(signIn);
                ft.commit();
            }

            // The SNEI logout happens whenever the stack is deeper than the info entry, even if no
            // sign-in fragment is found.
            logoutSnei(null);
            return true;
        }
        return false;
    }
}
