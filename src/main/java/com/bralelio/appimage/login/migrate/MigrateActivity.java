/*
 * Drives a move from a snei account to a Google or Facebook sign-in in two token steps, and leaves
 * the screens to subclasses. A snei login starts step FROM. After its token arrives, showSignIn
 * lets the subclass offer a provider, and migrate logs in to that provider for step TO.
 * startTokenAuthentication hands a sign-in's AuthResult to an AuthenticationTask, and the task's
 * callback advances mState and opens a MigrateResultDialogFragment. handleDialogResult logs out of
 * snei before done reports to the caller and finishes. mState and both tokens survive recreation
 * in the saved-state bundle, and the subclass listeners are fetched again in each onStart.
 */
package com.bralelio.appimage.login.migrate;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.AccountType;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.AuthResult;
import com.bralelio.appimage.login.AuthenticationTask;
import com.bralelio.appimage.login.Authenticator;
import com.bralelio.appimage.login.FacebookAuthenticator;
import com.bralelio.appimage.login.GoogleAuthenticator;
import com.bralelio.appimage.login.SneiAuthenticator;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.SystemUIUtils;

public abstract class MigrateActivity extends AppCompatActivity {
    /**
     * Bundle keys for the migration in progress; the state is stored as its enum ordinal.
     */
    private static final String KEY_STATE = "migrate:state";
    private static final String KEY_FROM_TOKEN = "migrate:fromtoken";
    private static final String KEY_TO_TOKEN = "migrate:totoken";

    /**
     * Extras on the result Intent: done puts one of the MIGRATE_RESULT_* codes under
     * MIGRATE_RESULT_EXTRA, and handleDialogResult adds the chosen provider under
     * MIGRATE_ACCOUNT_TYPE_EXTRA.
     */
    public static final String MIGRATE_RESULT_EXTRA = "migrate_result_extra";
    public static final String MIGRATE_ACCOUNT_TYPE_EXTRA = "migrate_account_type_extra";

    /**
     * Outcome codes carried in MIGRATE_RESULT_EXTRA; the activity result itself is RESULT_OK
     * whenever done runs.
     */
    public static final int MIGRATE_RESULT_OK = 1;
    public static final int MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN = 2;
    public static final int MIGRATE_RESULT_CANCELED = 3;

    /**
     * Set to false while a web-based snei logout runs, and back to true when any logout reports a
     * result.
     */
    protected boolean mBackAllowed = true;

    /**
     * The token step awaiting an answer: NONE before the start, FROM during the snei sign-in, TO
     * during the provider sign-in, DONE after both tokens arrive.
     */
    private AuthenticationTask.MigrationState mState = AuthenticationTask.MigrationState.NONE;
    /**
     * Used again after login to name the provider for dialogs and for logout.
     */
    private Authenticator mAuthenticator;
    /**
     * Kept only so onActivityResult can forward results to a running logout.
     */
    private Authenticator mLogoutAuthenticator;

    /**
     * Both come from the subclass in onStart, so migrate and getFromToken must run after onStart
     * or they pass a null listener.
     */
    private MigrateResultDialogFragment.OnResultListener mResultDialogListener;
    private Authenticator.AuthListener mAuthListener;

    /**
     * mFromToken is the snei token from step FROM, and its value is handed to the TO step.
     */
    private AuthenticationTask.AccessToken mFromToken;
    private AuthenticationTask.AccessToken mToToken;

    /**
     * Null means no progress dialog is showing; at most one exists at a time.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Returns to the state before migration; authenticators and listeners are kept.
     */
    protected void reset() {
        mState = AuthenticationTask.MigrationState.NONE;
        mFromToken = null;
        mToToken = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = SystemUIUtils.getDefaultOrientation(this);
        // Any default orientation other than portrait locks the screen to landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        reset();
        // Leaving the activity without done() reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        // On recreation the saved step and tokens replace the reset values; the ordinal lookup
        // needs the MigrationState order to match the one used when saving.
        if (savedInstanceState != null) {
            mState = AuthenticationTask.MigrationState.values()[savedInstanceState.getInt(KEY_STATE)];
            mFromToken = savedInstanceState.getParcelable(KEY_FROM_TOKEN);
            mToToken = savedInstanceState.getParcelable(KEY_TO_TOKEN);
        }
    }

    protected abstract Authenticator.AuthListener getAuthListener();

    protected abstract MigrateResultDialogFragment.OnResultListener getResultDialogListener();

    protected abstract void showSignIn();

    @Override
    protected void onStart() {
        super.onStart();

        // The listeners are refreshed on every start, and an existing result dialog loses its
        // listener when it is recreated, so it is reattached here.
        mAuthListener = getAuthListener();
        mResultDialogListener = getResultDialogListener();

        MigrateResultDialogFragment fragment = (MigrateResultDialogFragment) getFragmentManager()
                .findFragmentByTag(MigrateResultDialogFragment.TAG);
        if (fragment != null) {
            fragment.setListener(mResultDialogListener);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_STATE, mState.ordinal());
        outState.putParcelable(KEY_FROM_TOKEN, mFromToken);
        outState.putParcelable(KEY_TO_TOKEN, mToToken);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;

        // Only the authenticator of the current step, or of a running logout, may consume the
        // result; anything they do not consume goes to the default handling.
        if (mAuthenticator != null) {
            result = mAuthenticator.onActivityResult(requestCode, resultCode, data);
        }
        if (!result && mLogoutAuthenticator != null) {
            result = mLogoutAuthenticator.onActivityResult(requestCode, resultCode, data);
        }

        if (!result) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * AccountType.GOOGLE starts a Google sign-in and FACEBOOK a Facebook sign-in. Any other value
     * clears the authenticator and starts nothing. Only the Google path shows a progress dialog
     * here.
     */
    protected void migrate(int accountType) {
        switch (accountType) {
            case AccountType.GOOGLE:
                showProgress(R.string.snei_migrating);
                mAuthenticator = new GoogleAuthenticator(ActivityWrapper.of(this), mAuthListener,
                        false);
                break;
            case AccountType.FACEBOOK:
                mAuthenticator = new FacebookAuthenticator(ActivityWrapper.of(this), mAuthListener,
                        false);
                break;
            default:
                mAuthenticator = null;
                break;
        }

        if (mAuthenticator != null) {
            // The login result reaches mAuthListener, which the subclass supplies.
            mAuthenticator.login();
        }
    }

    private void getFromToken() {
        // Get the snei-token for the current snei before doing anything else

        reset();
        // The state set here decides how startTokenAuthentication and mAuthenticationListener
        // treat the next result.
        mState = AuthenticationTask.MigrationState.FROM;

        mAuthenticator = new SneiAuthenticator(ActivityWrapper.of(this), mAuthListener,
                false);

        if (mAuthenticator != null) {
            mAuthenticator.login();
        }
    }

    /**
     * Runs the token exchange off the main thread on the shared pool, and the answer arrives in
     * mAuthenticationListener. In FROM or TO the task gets the current step and the from-token
     * value; an empty string is passed when no from-token is held. In NONE or DONE it gets only
     * the AuthResult.
     */
    protected void startTokenAuthentication(AuthResult authResult) {

        String fromToken = mFromToken != null ? mFromToken.value : "";

        if (mState == AuthenticationTask.MigrationState.FROM
                || mState == AuthenticationTask.MigrationState.TO) {
            new AuthenticationTask(authResult, mState, fromToken, mAuthenticationListener).
                    executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AuthenticationTask(authResult, mAuthenticationListener).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Advances the migration on each AuthenticationTask answer. Result 1 with a token follows
     * mState. Code 100 shows a dialog only in FROM, 110 only in TO, and 120 in any state. Anything
     * else logs out of the current provider and finishes with
     * MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN; for example, result 110 in state FROM matches no
     * branch and ends up there.
     */
    private final AuthenticationTask.AuthenticationListener mAuthenticationListener = new
            AuthenticationTask.AuthenticationListener() {
                @Override
                public void onAuthenticationFinished(int result, AuthenticationTask.AccessToken
                        token) {

                    if (result == 1 && token != null) {
                        switch (mState) {
                            case FROM:
                                hideProgress();
                                // More than one linked account stops the flow: a two-entry list
                                // that includes "google" shows ALREADY_MIGRATED for Google. If
                                // neither name is present, no dialog appears and the state stays
                                // FROM.
                                if (token.linkedAccounts != null && token.linkedAccounts.size()
                                        > 1) {
                                    if (token.linkedAccounts.contains("google")) {
                                        showResultFragment(MigrateResultDialogFragment.DialogType
                                                .ALREADY_MIGRATED, AccountType.GOOGLE);
                                    } else if (token.linkedAccounts.contains("facebook")) {
                                        showResultFragment(MigrateResultDialogFragment.DialogType
                                                .ALREADY_MIGRATED, AccountType.FACEBOOK);
                                    }

                                    return;
                                }

                                // The snei token is kept and the state moves to TO before
                                // showSignIn, so the provider sign-in's result counts as the
                                // second step.
                                mFromToken = token;

                                mState = AuthenticationTask.MigrationState.TO;

                                showSignIn();

                                break;
                            case TO:
                                showProgress(R.string.snei_migrating);

                                mToToken = token;

                                mState = AuthenticationTask.MigrationState.DONE;

                                // The provider shown comes from the authenticator that migrate
                                // started.
                                showResultFragment(MigrateResultDialogFragment.DialogType.DONE,
                                        AccountType.toInt(mAuthenticator.getId()));
                                break;
                            // NONE or DONE: a successful answer outside the two steps cancels.
                            default:
                                hideProgress();
                                done(MIGRATE_RESULT_CANCELED);

                                break;
                        }
                    } else if (result == 100 &&
                            mState == AuthenticationTask.MigrationState.FROM) {
                        // No linked snei
                        showResultFragment(MigrateResultDialogFragment.DialogType.NOT_ALLOWED,
                                AccountType.UNDEFINED);
                    } else if (result == 110 &&
                            mState == AuthenticationTask.MigrationState.TO) {
                        // Selected snei is already migrated
                        showResultFragment(MigrateResultDialogFragment.DialogType.ALREADY_MIGRATED,
                                AccountType.toInt(mAuthenticator.getId()));
                    } else if (result == 120) {
                        // Selected account is used on another snei
                        showResultFragment(MigrateResultDialogFragment.DialogType.ALREADY_USED,
                                AccountType.toInt(mAuthenticator.getId()));
                    } else {
                        logout(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                done(MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN);
                            }
                        });
                    }
                }
            };

    /**
     * Shows the outcome dialog unless the activity is going away. A dialog already under the tag
     * is reused as it is, so a second call keeps the first type and account.
     * commitAllowingStateLoss lets this run from the async callback after state was saved, where
     * commit would throw.
     */
    private void showResultFragment(MigrateResultDialogFragment.DialogType type, int accountType) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        hideProgress();

        MigrateResultDialogFragment fragment = (MigrateResultDialogFragment) getFragmentManager()
                .findFragmentByTag(MigrateResultDialogFragment.TAG);
        if (fragment == null) {
            fragment = MigrateResultDialogFragment.newInstance(type, accountType);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(fragment, MigrateResultDialogFragment.TAG);
            ft.commitAllowingStateLoss();
        }

        fragment.setListener(mResultDialogListener);
    }

    /**
     * Handles a result dialog's confirm or dismiss. DONE succeeds either way, and ALREADY_MIGRATED
     * only when confirmed (dismiss false). Both first log out of snei and call
     * done(MIGRATE_RESULT_OK) with the provider once the logout reports back. Other types return
     * false and are left to the caller.
     */
    protected boolean handleDialogResult(MigrateResultDialogFragment.DialogType type, final int
            accountType, boolean dismiss) {
        boolean handled = false;

        if ((type == MigrateResultDialogFragment.DialogType.ALREADY_MIGRATED && !dismiss) ||
                type == MigrateResultDialogFragment.DialogType.DONE) {
            final Intent intent = new Intent();

            // Only GOOGLE or FACEBOOK is passed on. Any other account type leaves the extra unset.
            if (accountType == AccountType.GOOGLE) {
                intent.putExtra(MIGRATE_ACCOUNT_TYPE_EXTRA, AccountType.GOOGLE);
            } else if (accountType == AccountType.FACEBOOK) {
                intent.putExtra(MIGRATE_ACCOUNT_TYPE_EXTRA, AccountType.FACEBOOK);
            }

            logoutSnei(new Runnable() {
                @Override
                public void run() {
                    done(MIGRATE_RESULT_OK, intent);
                }
            });

            handled = true;
        }

        return handled;
    }

    protected void done(int result) {
        done(result, null);
    }

    /**
     * Copies the given Intent so the caller's instance is left unchanged, adds the outcome code
     * and sets RESULT_OK; the extra tells success from cancel. Both cancel codes log the same
     * "canceled" event, and codes outside the three constants log nothing.
     */
    protected void done(int result, Intent intent) {
        Intent returnIntent = intent;
        if (returnIntent != null) {
            returnIntent = new Intent(returnIntent);
        } else {
            returnIntent = new Intent();
        }
        returnIntent.putExtra(MIGRATE_RESULT_EXTRA, result);
        setResult(RESULT_OK, returnIntent);

        reset();

        switch (result) {
            case MIGRATE_RESULT_OK:
                Analytics.sendEvent("snei_migrate", "successful");

                break;
            case MIGRATE_RESULT_CANCELED:
                Analytics.sendEvent("snei_migrate", "canceled");

                break;
            case MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN:
                Analytics.sendEvent("snei_migrate", "canceled");

                break;
        }

        finish();
    }

    /**
     * Creates a dialog only if none is showing, so a later call with another message keeps the
     * first message until hideProgress.
     */
    protected void showProgress(int message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, null,
                    getResources().getString(message));
        }
    }

    /**
     * Skipped while the activity is finishing or destroyed, which leaves mProgressDialog set.
     */
    protected void hideProgress() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Answers from the migrate info screens. Starting shows a preparing dialog and begins step
     * FROM; cancelling finishes with MIGRATE_RESULT_CANCELED.
     */
    protected final OnMigrateInfoListener mMigrateInfoListener = new OnMigrateInfoListener() {
        @Override
        public void onMigrate() {
            showProgress(R.string.snei_migrate_prepare);
            getFromToken();
        }

        @Override
        public void onCancel() {
            done(MIGRATE_RESULT_CANCELED);
        }
    };

    protected void logoutSnei(final Runnable postLogout) {
        logout(AccountType.SNEI, postLogout);
    }

    /**
     * Logs out of the current authenticator's provider, and does nothing when no authenticator is
     * set.
     */
    protected void logout(final Runnable postLogout) {
        if (mAuthenticator == null) {
            return;
        }

        logout(AccountType.toInt(mAuthenticator.getId()), postLogout);
    }

    /**
     * postLogout runs only after the logout result arrives. Account types other than SNEI, GOOGLE
     * or FACEBOOK create no authenticator, so it never runs.
     */
    private void logout(int accountType, final Runnable postLogout) {

        // Any logout result, success or not, allows back again and runs postLogout; authResult is
        // ignored.
        Authenticator.AuthListener listener = new Authenticator.AuthListener() {
            @Override
            public void onAuthResult(Authenticator authenticator, AuthResult authResult) {
                mBackAllowed = true;
                if (postLogout != null) {
                    postLogout.run();
                }
            }
        };

        Authenticator authenticator = null;

        switch (accountType) {
            case AccountType.GOOGLE:
                authenticator = new GoogleAuthenticator(ActivityWrapper.of(this), listener, false);
                break;
            case AccountType.FACEBOOK:
                authenticator = new FacebookAuthenticator(ActivityWrapper.of(this), listener,
                        false);
                break;
            case AccountType.SNEI:
                // Back is blocked only for a web-based snei logout, until its result arrives.
                if (SyncSettingsHelper.useWebForSnei()) {
                    mBackAllowed = false;
                }
                authenticator = new SneiAuthenticator(ActivityWrapper.of(this), listener, false);
                break;
        }

        if (authenticator != null) {
            // Stored so onActivityResult forwards this logout's activity results to it.
            mLogoutAuthenticator = authenticator;
            authenticator.logout();
        }
    }
}
