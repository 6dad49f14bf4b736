/*
 * Runs one login or logout at a time for the whole app, using static state: listener queues, the
 * running Authenticator, a silent flag and an analytics label. A login may pass through the terms
 * screen and migration screens before a type-specific Authenticator signs in. A successful sign-in
 * is exchanged for an access token by AuthenticationTask, stored through SyncSettingsHelper, and
 * followed by push registration. Hosts must forward onActivityResult so these screens and the
 * running Authenticator can move the flow on. Flows end in handleLoginFinished or
 * handleLogoutFinished, which notify the queued listeners and reset the shared state.
 */
package com.bralelio.appimage.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.gcm.GcmRegistrationUtil;
import com.bralelio.appimage.login.migrate.MigrateAccountNotAllowedActivity;
import com.bralelio.appimage.login.migrate.MigrateActivity;
import com.bralelio.appimage.login.migrate.MigrateSignInActivity;
import com.bralelio.appimage.login.migrate.MigrateUpdateTokenActivity;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class Auth {
    public interface LogoutListener {
        void onLogout(Result result);
    }

    public interface LoginListener {
        void onLogin(Result result);
    }

    public interface AuthListener {
        void onAuthStart();
        void onAuthEnd();
    }

    private static final boolean DEBUG = false;
    /**
     * Request codes for the screens Auth starts itself; onActivityResult hands every other code to
     * the running Authenticator, so an Authenticator's own codes must not reuse these.
     */
    private static final int ACCEPT_TERMS_REQUEST_CODE = 155;
    private static final int ACCEPT_TERMS_AFTER_ACCOUNT_CHANGE_REQUEST_CODE = 156;
    private static final int MIGRATE_REQUEST_CODE = 157;
    private static final int ACCOUNT_NOT_ALLOWED_REQUEST_CODE = 158;
    private static final int ACCOUNT_ALREADY_MIGRATED = 159;

    /**
     * A non-empty login list marks a running login and a non-empty logout list a running logout;
     * the guards in login, loginSilent and logout depend on this, which is why a no-op listener is
     * queued when the caller passes none.
     */
    private static final List<LoginListener>  mLoginListeners  = new ArrayList<>();
    private static final List<LogoutListener> mLogoutListeners = new ArrayList<>();
    private static final List<AuthListener>   mAuthListeners   = new ArrayList<>();

    /**
     * Authenticator of the flow in progress; inProgress reports it, and both finish handlers set
     * it back to null.
     */
    private static Authenticator sAuth;
    /**
     * Reported as a "silent " prefix in the login and logout analytics events.
     */
    private static boolean       sSilent;
    private static String        mAnalyticsLabel;
    /**
     * Cached after the first check; null means it has not been checked yet.
     */
    private static Boolean       sIsRestrictedUser;

    private Auth() { }

    public static boolean isSupported(Context context) {
        return !isRestrictedUser(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isRestrictedUser(Context context) {
        if (sIsRestrictedUser == null) {
            // UserManager.getUserRestrictions exists from API 18, so older devices are treated as
            // unrestricted.
            if(Build.VERSION.SDK_INT >= 18) {
                sIsRestrictedUser =  ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
            }
            else {
                sIsRestrictedUser = false;
            }
        }
        return sIsRestrictedUser;
    }

    public static boolean isLoggedIn(Context context) {
        // Login state rests only on the stored auth_type value, which a successful logout sets to
        // null.
        return Settings.getInstance().getString("auth_type") != null;
    }

    public static boolean inProgress() {
        return sAuth != null;
    }

    public static void addListener(AuthListener listener) {
        mAuthListeners.add(listener);
    }

    public static void removeListener(AuthListener listener) {
        mAuthListeners.remove(listener);
    }

    /**
     * Starts an interactive login. The checks run in this order: restricted user, logout running,
     * login running, network. A caller arriving during a running login is queued and gets that
     * login's result, and no second flow starts. A null listener at that point is dropped.
     */
    public static void login(final ActivityWrapper w, final LoginListener listener, String analyticsLabel) {
        final Activity activity =  w.getActivity();

        if (!isSupported(activity)) {
            Analytics.sendEvent("login", "abort restricted user");
            if (listener != null) {
                listener.onLogin(Result.FAILED);
            }
            return;
        }

        if (!mLogoutListeners.isEmpty()) {
            Analytics.sendEvent("login", "abort logout in progress");
            Toast.makeText(w.getActivity(), R.string.login_failed_unknown_reason_retry, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onLogin(Result.FAILED);
            }
            return;
        }

        if (!mLoginListeners.isEmpty()) {
            Analytics.sendEvent("login", "already in progress");
            Analytics.sendEvent("login_queue", String.valueOf(mLoginListeners.size()));
            if (listener != null) {
                mLoginListeners.add(listener);
            }
            return;
        }

        if (!Network.isAvailable(activity)) {
            Analytics.sendEvent("login", "no network");
            Network.showNotAvailableToast(activity);
            if (listener != null) {
                listener.onLogin(Result.FAILED);
            }
            return;
        }

        // The label is kept only when it is non-empty; it is reported again as
        // login_trigger_success on success, and handleLoginFinished clears it.
        if (StringUtils.isNotEmpty(analyticsLabel)) {
            mAnalyticsLabel = analyticsLabel;
            Analytics.sendEvent("login_trigger", mAnalyticsLabel);
        }

        if (listener != null) {
            mLoginListeners.add(listener);
        } else {
            mLoginListeners.add(new LoginListener() {
                @Override
                public void onLogin(Result result) {
                }
            });
        }

        sSilent = false;

        int accountType = getAccountType();

        // Without a known token type or accepted terms the user first sees SignInActivity, and
        // onActivityResult continues from its result.
        if (accountType == AccountType.UNDEFINED || !SyncSettingsHelper.hasAcceptedTerms()) {
            launchTermsDialog(w, ACCEPT_TERMS_REQUEST_CODE);
        } else {
            if (isLoggedIn(activity) && getAccountType() == AccountType.SNEI) {
                // Already logged in with SNEI: let the user update the token
                Intent migrateIntent = new Intent(w.getActivity(), MigrateUpdateTokenActivity.class);
                w.startActivity(migrateIntent, MIGRATE_REQUEST_CODE);
            } else {
                loginInternal(w, accountType, false);
            }
        }
    }

    /**
     * Uses the same guards as login but returns without any message. Without accepted terms it
     * ends at once as FAILED, which reaches only the placeholder listener and analytics.
     */
    public static void loginSilent(ActivityWrapper w, final boolean maySwitchAccount) {
        Activity activity = w.getActivity();

        if (!isSupported(activity)) {
            return;
        }

        if (!mLogoutListeners.isEmpty()) {
            return;
        }

        if (!mLoginListeners.isEmpty()) {
            return;
        }

        if (!Network.isAvailable(activity)) {
            return;
        }

        mLoginListeners.add(new LoginListener() {
            @Override
            public void onLogin(Result result) {
            }
        });
        sSilent = true;

        if (SyncSettingsHelper.hasAcceptedTerms()) {
            if (getAccountType() == AccountType.SNEI && maySwitchAccount) {
                // SNEI account may be switched: let the user update the token
                Intent migrateIntent = new Intent(w.getActivity(), MigrateUpdateTokenActivity.class);
                w.startActivity(migrateIntent, MIGRATE_REQUEST_CODE);
            } else {
                loginInternal(w, getAccountType(), true);
            }
        } else {
            handleLoginFinished(activity, Result.FAILED);
        }
    }

    /**
     * The listener must be non-null, because it is called without a check. No network gives
     * CANCELLED, not FAILED. Accepted terms with a valid token give SUCCESS at once; otherwise a
     * full login runs and its result is logged as implicit_login before it is passed on.
     */
    public static void withLogin(final ActivityWrapper w, final LoginListener listener, String analyticsLabel) {
        Activity activity =  w.getActivity();
        if (!Network.isAvailable(activity)) {
            Network.showNotAvailableToast(activity);
            listener.onLogin(Result.CANCELLED);
        } else {
            if (SyncSettingsHelper.hasAcceptedTerms() && SyncSettingsHelper.hasValidToken()) {
                listener.onLogin(Result.SUCCESS);
            } else {
                Auth.login(w, new LoginListener() {
                    @Override
                    public void onLogin(Result result) {
                        Analytics.sendEvent("implicit_login", String.valueOf(result));
                        listener.onLogin(result);
                    }
                }, analyticsLabel);
            }
        }
    }
    /**
     * The runnable runs only on SUCCESS; CANCELLED and FAILED drop it with no callback.
     */
    public static void withLogin(ActivityWrapper w, final Runnable runnable, String analyticsLabel) {
        Auth.withLogin(w, new LoginListener() {
            @Override
            public void onLogin(Result result) {
                if (result == Result.SUCCESS) {
                    runnable.run();
                }
            }
        }, analyticsLabel);
    }

    /**
     * Based on the stored token type: both npticket and npidtoken map to SNEI. A missing or
     * unknown type gives UNDEFINED, which sends login through the terms screen.
     */
    public static int getAccountType() {
        String type = SyncSettingsHelper.getTokenType();
        if ("npticket".equals(type) || "npidtoken".equals(type)) {
            return AccountType.SNEI;
        } else if ("googlejwt".equals(type)) {
            return AccountType.GOOGLE;
        } else if ("facebook".equals(type)) {
            return AccountType.FACEBOOK;
        }

        return AccountType.UNDEFINED;

    }

    /**
     * A successful authenticator result goes on to the token exchange; a failed one ends the login
     * with a toast. An UNDEFINED or unknown type yields no authenticator and ends the login as
     * FAILED at once.
     */
    private static void loginInternal(final ActivityWrapper w, final int accountType, boolean silent) {
        sAuth = getAuthenticator(w, accountType, new Authenticator.AuthListener() {
            @Override
            public void onAuthResult(Authenticator auth, AuthResult authResult) {
                Analytics.sendEvent("auth_result", String.valueOf(authResult.getResult()));
                if (authResult.success()) {
                    Auth.startTokenAuthentication(w, authResult);
                } else {
                    Auth.authLoginFinished(w.getActivity(), authResult);
                }
            }
        }, silent);

        if (sAuth != null) {
            // The loop runs over a copy so that listeners can add or remove themselves during the
            // callback without disturbing it.
            for (AuthListener listener : new ArrayList<>(mAuthListeners)) {
                listener.onAuthStart();
            }
            sAuth.login();
        } else {
            handleLoginFinished(w.getActivity(), Result.FAILED);
        }
    }

    private static void launchTermsDialog(ActivityWrapper w, int requestCode) {
        Activity activity = w.getActivity();
        Intent intent = new Intent(activity, SignInActivity.class);
        w.startActivity(intent, requestCode);
    }

    /**
     * Refuses while a login is running, and queues behind a running logout. The account type is
     * read before the token is cleared, so the authenticator matches the account that was signed
     * in. The saved id and token are used to unregister push after the authenticator reports back,
     * whatever the result.
     */
    public static void logout(ActivityWrapper w, final LogoutListener listener) {
        final Context context = w.getActivity();

        if (!mLoginListeners.isEmpty()) {
            Analytics.sendEvent("logout", "abort login in progress");
            Toast.makeText(context, R.string.logout_failed_unknown_reason_retry, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onLogout(Result.FAILED);
            }
            return;
        }

        if (!mLogoutListeners.isEmpty()) {
            Analytics.sendEvent("logout", "already in progress");
            if (listener != null) {
                mLogoutListeners.add(listener);
            }
            return;
        }

        if (!Network.isAvailable(context)) {
            Analytics.sendEvent("logout", "no network");
            Network.showNotAvailableToast(context);
            if (listener != null) {
                listener.onLogout(Result.FAILED);
            }
            return;
        }

        if (listener != null) {
            mLogoutListeners.add(listener);
        } else {
            mLogoutListeners.add(new LogoutListener() {
                @Override
                public void onLogout(Result result) {
                }
            });
        }

        int accountType = getAccountType();

        final String userId = SyncSettingsHelper.getUserId();
        final String token = SyncSettingsHelper.getToken();

        Authenticator.AuthListener authListener = new Authenticator.AuthListener() {
            @Override
            public void onAuthResult(Authenticator auth, AuthResult authResult) {
                Auth.authLogoutFinished(context,authResult);
                new GcmRegistrationUtil.UnregisterTask(context, userId, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        // Cleared before the authenticator's logout starts, so the token is gone whether or not
        // that logout succeeds.
        SyncSettingsHelper.clearToken();

        sAuth = getAuthenticator(w, accountType, authListener,false);

        if (sAuth != null) {
            for (AuthListener authListener2 : new ArrayList<>(mAuthListeners)) {
                authListener2.onAuthStart();
            }
            sAuth.logout();
        } else {
            handleLogoutFinished(context, Result.FAILED);
        }
    }

    /**
     * Returns true when the code belongs to Auth's own screens or the running Authenticator
     * consumed it; false tells the host the result is not part of a login.
     */
    public static boolean onActivityResult(ActivityWrapper w, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACCEPT_TERMS_REQUEST_CODE:
            case ACCEPT_TERMS_AFTER_ACCOUNT_CHANGE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    int accountType = data.getIntExtra("account_type", AccountType.UNDEFINED);

                    // A SNEI choice from the first terms screen goes through
                    // MigrateSignInActivity. Otherwise a valid token ends the login as SUCCESS
                    // without signing in again; without one, the chosen type's authenticator runs.
                    if(accountType == AccountType.SNEI  && requestCode != ACCEPT_TERMS_AFTER_ACCOUNT_CHANGE_REQUEST_CODE) {
                        Intent migrationIntent = new Intent(w.getActivity(), MigrateSignInActivity.class);
                        w.startActivity(migrationIntent, MIGRATE_REQUEST_CODE);
                    } else if (SyncSettingsHelper.hasValidToken()) {
                        handleLoginFinished(w.getActivity(), Result.SUCCESS);
                    } else {
                        loginInternal(w, accountType, false);
                    }
                } else {
                    // Backing out of the terms screen clears the token, so the user ends up signed
                    // out and listeners get CANCELLED.
                    SyncSettingsHelper.clearToken();

                    handleLoginFinished(w.getActivity(), Result.CANCELLED);
                }

                return true;
            case MIGRATE_REQUEST_CODE:
                // A non-OK result or a missing result extra counts as CANCELLED.
                if (resultCode == Activity.RESULT_OK && data.hasExtra("migrate_result_extra")) {
                    switch(data.getIntExtra("migrate_result_extra", MigrateActivity.MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN)){
                        case MigrateActivity.MIGRATE_RESULT_OK:
                            // With a type extra the migration asks for a sign-in with that type;
                            // without one it counts as a finished, successful login.
                            if (data.hasExtra("migrate_account_type_extra")) {
                                int newAccountType = data.getIntExtra("migrate_account_type_extra", AccountType.UNDEFINED);
                                loginInternal(w, newAccountType, false);
                            } else {
                                handleLoginFinished(w.getActivity(), Result.SUCCESS);
                            }

                            break;
                        // The sign-in screen opens again, while current listeners receive
                        // CANCELLED now and are cleared. A placeholder then marks the reopened
                        // login as running.
                        case MigrateActivity.MIGRATE_RESULT_CANCELED_SIGN_IN_AGAIN:
                            launchTermsDialog(w, ACCEPT_TERMS_REQUEST_CODE);
                            handleLoginFinished(w.getActivity(), Result.CANCELLED);
                            mLoginListeners.add(new LoginListener() {
                                @Override
                                public void onLogin(Result result) {
                                }
                            });
                            break;
                        case MigrateActivity.MIGRATE_RESULT_CANCELED:
                            handleLoginFinished(w.getActivity(), Result.CANCELLED);
                            break;
                        default:
                            // Any other code from the migration screen fails the login.
                            handleLoginFinished(w.getActivity(), Result.FAILED);
                            Log.e("Sketch", "Unexpected result code.");
                            break;
                    }

                } else {
                    handleLoginFinished(w.getActivity(), Result.CANCELLED);
                }

                return true;
            case ACCOUNT_NOT_ALLOWED_REQUEST_CODE:
                handleLoginFinished(w.getActivity(), Result.FAILED);
                return true;
            case ACCOUNT_ALREADY_MIGRATED:
                // The extra holds the type chosen by getMigratedAccount; when that is UNDEFINED,
                // loginInternal finds no authenticator and the login fails.
                if(data != null && data.hasExtra("migrated_account")) {
                    loginInternal(w, data.getIntExtra("migrated_account", AccountType.UNDEFINED), false);
                } else {
                    handleLoginFinished(w.getActivity(), Result.FAILED);
                }
                return true;
            default:
                // Codes that Auth does not own go to the running Authenticator; with none running,
                // the result is not consumed.
                if (sAuth != null) {
                    return sAuth.onActivityResult(requestCode, resultCode, data);
                }
                return false;
        }

    }

    /**
     * Returns null for UNDEFINED or any unknown code, and every caller treats null as FAILED.
     */
    private static Authenticator getAuthenticator(ActivityWrapper w, int accountType, Authenticator.AuthListener authListener, boolean silent) {
        Authenticator auth = null;

        switch (accountType) {
            case AccountType.SNEI:
                auth = new SneiAuthenticator(w, authListener, silent);
                break;
            case AccountType.GOOGLE:
                auth = new GoogleAuthenticator(w, authListener, silent);
                break;
            case AccountType.FACEBOOK:
                auth = new FacebookAuthenticator(w, authListener, silent);
                break;
            default:
                break;
        }

        return auth;
    }

    /**
     * A failure shows the authenticator's message when it has one, or a generic string otherwise.
     */
    private static void authLoginFinished(Context context, AuthResult authResult) {
        if (authResult.failure()) {
            if (authResult.hasErrorMsg()) {
                Toast.makeText(context, authResult.getErrorMsg(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.login_failed_unknown_reason, Toast.LENGTH_LONG).show();
            }
        }

        handleLoginFinished(context, authResult.getResult());
    }

    /**
     * Analytics runs first, while sAuth and sSilent still describe the finished flow.
     * onFullyLoggedIn and the subscription refresh need both SUCCESS and an authenticator, so a
     * SUCCESS reached from a valid token after the terms screen skips them. The list is copied and
     * cleared, and the state reset, before any callback, so a listener may start a new login from
     * onLogin.
     */
    private static void handleLoginFinished(Context context, Result result) {
        handleLoginResult(context, result);

        if (result == Result.SUCCESS && sAuth != null) {
            sAuth.onFullyLoggedIn();
            SubscriptionInfo.refreshSubscription();
        }

        List<LoginListener> loginListeners = new ArrayList<>(mLoginListeners);
        mLoginListeners.clear();
        sAuth = null;
        sSilent = false;
        mAnalyticsLabel = null;

        for (AuthListener listener : new ArrayList<>(mAuthListeners)) {
            listener.onAuthEnd();
        }

        for (LoginListener listener : loginListeners) {
            listener.onLogin(result);
        }
    }

    private static void authLogoutFinished(Context context, AuthResult authResult) {
        if (authResult.failure()) {
            if (authResult.hasErrorMsg()) {
                Toast.makeText(context, authResult.getErrorMsg(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.logout_failed_unknown_reason, Toast.LENGTH_LONG).show();
            }
        }

        handleLogoutFinished(context, authResult.getResult());
    }

    /**
     * UserInfo is reset for any result, but auth_type and the subscription are cleared only on
     * SUCCESS, so after a failed logout isLoggedIn still returns true. Here, unlike on the login
     * path, listeners run before the list is cleared and sAuth is reset.
     */
    private static void handleLogoutFinished(Context context, Result result) {
        handleLogoutResult(context, result);

        UserInfo.getInstance().reset();
        if (result == Result.SUCCESS) {
            Settings.getInstance().setString("auth_type", null);

            SubscriptionInfo.resetSubscription();
        }

        for (LogoutListener listener : mLogoutListeners) {
            listener.onLogout(result);
        }
        mLogoutListeners.clear();
        sAuth = null;

        for (AuthListener listener : new ArrayList<>(mAuthListeners)) {
            listener.onAuthEnd();
        }
    }

    private static void handleLoginResult(Context context, Result result) {
        // The label is an optional "silent " prefix, then the authenticator id and a space when
        // one is running, then the result; a login that never reached an authenticator reports
        // only the result.
        Analytics.sendEvent("login", (sSilent ? "silent " : "") + (sAuth == null ? "" : sAuth.getId() + " ") + result);

        switch (result) {
            case SUCCESS:
                if (StringUtils.isNotEmpty(mAnalyticsLabel) && result == Result.SUCCESS) {
                    Analytics.sendEvent("login_trigger_success", mAnalyticsLabel);
                }

                break;
            case FAILED:
                break;
            case CANCELLED:
                break;
        }
    }

    private static void handleLogoutResult(Context context, Result result) {
        Analytics.sendEvent("logout", (sSilent ? "silent " : "") + (sAuth == null ? "" : sAuth.getId() + " ") + result);

        switch (result) {
            case SUCCESS:
                break;
            case FAILED:
                break;
            case CANCELLED:
                break;
        }
    }

    /**
     * Exchanges the authenticator's result for an access token in the background. A SNEI account
     * whose token lists two or more linked accounts is sent to MigrateAccountNotAllowedActivity
     * together with the type found by getMigratedAccount. No token with error 100 opens the same
     * screen with no type, and any other missing token fails the login.
     */
    private static void startTokenAuthentication(final ActivityWrapper w, final AuthResult authResult) {
        new AuthenticationTask(authResult, new AuthenticationTask.AuthenticationListener() {
            @Override
            public void onAuthenticationFinished(int error, AuthenticationTask.AccessToken token) {
                Activity activity = w.getActivity();
                Boolean isSnei = SyncSettingsHelper.isSneiAccount(authResult.getAccountType());
                if (token == null || (isSnei && token.linkedAccounts.size() >= 2)) {
                    if (token != null) {
                        Intent intent = new Intent(w.getActivity(), MigrateAccountNotAllowedActivity.class);
                        intent.putExtra("migrated_account", getMigratedAccount(token));

                        w.startActivity(intent, ACCOUNT_ALREADY_MIGRATED);
                    } else if(error == 100) {
                        Intent intent = new Intent(w.getActivity(), MigrateAccountNotAllowedActivity.class);
                        w.startActivity(intent, ACCOUNT_NOT_ALLOWED_REQUEST_CODE);
                    } else {
                        handleLoginFinished(activity, Result.FAILED);
                    }
                } else {
                    // Terms must still be accepted when the token arrives; otherwise the token is
                    // not stored and the login fails.
                    if (!SyncSettingsHelper.hasAcceptedTerms()) {
                        handleLoginFinished(activity, Result.FAILED);
                    } else {

                        // A true result from updateUser is logged as an account switch. The token
                        // is then stored with its type and expiry, push registration starts, and
                        // the login ends as SUCCESS.
                        if (SyncSettingsHelper.updateUser(token.userId, authResult.getDigest())) {
                            Analytics.sendEvent("account_changed", "account switch");
                        }
                        SyncSettingsHelper.updateToken(authResult.getAccountType(), token.value, token.expires);

                        new GcmRegistrationUtil.RegisterTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        handleLoginFinished(activity, Result.SUCCESS);
                    }
                }
            }

            // Returns the type of the first linked entry that matches one of the two literals,
            // ignoring case. A list in which neither appears gives UNDEFINED, which later makes
            // loginInternal fail.
            private int getMigratedAccount(AuthenticationTask.AccessToken token){
                for (String account :token.linkedAccounts){
                    if(account.equalsIgnoreCase("google")){
                        return AccountType.GOOGLE;
                    } else if(account.equalsIgnoreCase("facebook")){
                        return AccountType.FACEBOOK;
                    }
                }
                return AccountType.UNDEFINED;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
