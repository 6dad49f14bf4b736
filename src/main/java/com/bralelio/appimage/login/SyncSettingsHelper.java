package com.bralelio.appimage.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.Settings;

import java.util.concurrent.TimeUnit;

/**
 * Central read/write access to sync and login state kept in Settings. Every check reads the stored
 * value on each call, so nothing here caches state.
 */
public class SyncSettingsHelper {

    private static final boolean DEBUG = false;

    public static final String AUTH_TYPE_SNEI_TICKET = "npticket";
    public static final String AUTH_TYPE_SNEI_TOKEN = "npidtoken";
    public static final String AUTH_TYPE_GOOGLE_TOKEN = "googlejwt";
    public static final String AUTH_TYPE_FACEBOOK_TOKEN = "facebook";

    /**
     * Are we using the web login for SNEI account
     */
    public static boolean useWebForSnei() {
        Settings settings = Settings.getInstance();
        // Web login is used only when the key is explicitly true. A missing key means no web
        // login.
        return settings.isExplicitlyTrue(SyncKeys.SNEI_WEBLOGIN);
    }

    /**
     * Whether user enables sync or not. Note that hasAcceptedTerms() should also be checked true
     * for sync to happen.
     */
    public static boolean isEnabled() {
        Settings settings = Settings.getInstance();
        // A missing key counts as enabled. Only an explicit false turns sync off.
        return !settings.isExplicitlyFalse(SyncKeys.ENABLED);
    }

    public static void setEnabled(boolean value) {
        Settings settings = Settings.getInstance();
        settings.setBool(SyncKeys.ENABLED, value);
    }

    /**
     * Whether sync is available
     */
    public static boolean syncAvailable(Context context) {
        // All three checks must pass. Evaluation short-circuits, so the network is not queried
        // when terms are not accepted or sync is disabled.
        return (hasAcceptedTerms() && isEnabled() && networkAvailable(context));
    }

    public static boolean hasValidToken() {
        return hasToken() && !hasTokenExpired();
    }

    public static boolean hasToken() {
        Settings settings = Settings.getInstance();
        // Checks presence only, not expiry. After clearToken() this returns false.
        return settings.getString(SyncKeys.TOKEN) != null;
    }

    public static boolean hasTokenExpired() {
        Settings settings = Settings.getInstance();
        // A missing expiration means the token never counts as expired.
        Long expires = settings.getLong(SyncKeys.TOKEN_EXPIRATION);
        long now = System.currentTimeMillis();
        // remove one day to be on the safe side.
        return expires != null && now > expires - TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Whether user has accepted terms for sync. Note that even if user has accepted policy, they may still
     * disable sync.
     */
    public static boolean hasAcceptedTerms() {
        Settings settings = Settings.getInstance();
        return settings.isExplicitlyTrue(SyncKeys.ACCEPTED);
    }

    /**
     * Is the network currently available?
     */
    public static boolean networkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A connected mobile network passes only when wifi-only is not set. No active network
        // always fails.
        return Network.isAvailable(context) && (
                info.getType() == ConnectivityManager.TYPE_WIFI || !isWifiOnly()
                );
    }

    public static void showNetworkUnavailable(Context context) {
        Toast.makeText(context, isWifiOnly() ? R.string.toast_no_wifi_network : R.string.toast_no_network,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only wifi should be allowed
     */
    public static boolean isWifiOnly() {
        Settings settings = Settings.getInstance();
        return settings.isExplicitlyTrue(SyncKeys.WIFI_ONLY);
    }

    public static String getUserId() {
        Settings settings = Settings.getInstance();
        return settings.getString(SyncKeys.USER_ID);
    }

    public static String getToken() {
        Settings settings = Settings.getInstance();
        return settings.getString(SyncKeys.TOKEN);
    }

    public static String getTokenType() {
        Settings settings = Settings.getInstance();
        return settings.getString(SyncKeys.AUTH_TYPE);
    }

    /**
     * All three values are overwritten together, so the auth type always matches the stored token.
     */
    public static void updateToken(String tokenType, String token, long expiration) {
        Settings settings = Settings.getInstance();
        settings.setString(SyncKeys.AUTH_TYPE, tokenType);
        settings.setString(SyncKeys.TOKEN, token);
        settings.setLong(SyncKeys.TOKEN_EXPIRATION, expiration);
    }

    /**
     * Remove stored token.
     */
    public static void clearToken() {
        Settings settings = Settings.getInstance();
        // Only the token is removed. The auth type and expiration stay stored.
        settings.setString(SyncKeys.TOKEN, null);
    }

    public static boolean isAccountEqualToStored(String digestToTest) {
        Settings settings = Settings.getInstance();
        String digest = settings.getString(SyncKeys.ACCOUNT_DIGEST);
        // Two nulls compare equal, so no stored digest matches a null argument.
        return TextUtils.equals(digestToTest, digest);
    }

    /**
     * user has changed. Any stored data should only be used if it belongs to this user.
     */
    public static boolean updateUser(String userId, String accountDigest) {
        boolean bUserChanged = false;
        Settings settings = Settings.getInstance();
        String existingUser = settings.getString(SyncKeys.USER_ID);
        // The user counts as changed only when the id differs and there was an earlier user or a
        // different earlier digest. A first login from empty state (both null) returns false.
        if (!TextUtils.equals(userId, existingUser)) {
            settings.setString(SyncKeys.USER_ID, userId);

            String existingAccountDigest = settings.getString(SyncKeys.ACCOUNT_DIGEST);
            boolean digestChanged = !TextUtils.equals(accountDigest, existingAccountDigest);
            if (existingUser != null || (existingAccountDigest != null && digestChanged)) {
                // different accounts. changed user.
                settings.setBool(SyncKeys.SYNC_STARTED, null);
                bUserChanged = true;
            }
        }
        // The digest is always stored, even when the user id is unchanged.
        settings.setString(SyncKeys.ACCOUNT_DIGEST, accountDigest);
        return bUserChanged;
    }


    public static boolean canSync(Context context) {
        // Local checks run first, and the login check runs only if they pass.
        return syncAvailable(context) && hasValidToken() && Auth.isLoggedIn(context);
    }

    public static boolean hasSynced() {
        Settings settings = Settings.getInstance();
        return settings.isExplicitlyTrue(SyncKeys.SYNC_STARTED);
    }

    /**
     * For data older than settings version 1, an existing account is given the ticket auth type.
     */
    public static void upgradeSettings(int currentVersion) {
        Settings settings = Settings.getInstance();
        // set default authentication type
        if (currentVersion < 1) {
            // if we have accounts from upgrade we want them to still be valid.
            if (settings.getString(SyncKeys.ACCOUNT_DIGEST) != null) {
                settings.setString(SyncKeys.AUTH_TYPE, AUTH_TYPE_SNEI_TICKET);
            }
        }
        final long POLICY_VERSION = 4;
        Long stored = settings.getLong(SyncKeys.POLICY_VERSION);
        if (stored != null) {
            // A stored policy older than 4 drops the token and withdraws term acceptance, so the
            // user must agree and log in again. With no stored value, 4 is recorded and nothing is
            // reset.
            if (POLICY_VERSION > stored) {
                // policy has changed since before. invalidate saved tokens.
                clearToken();
                settings.setBool(SyncKeys.ACCEPTED, false);
            }
        }
        else {
            settings.setLong(SyncKeys.POLICY_VERSION, POLICY_VERSION);
        }
    }

    public static boolean isSneiAccount(String authType) {
        // Case-insensitive. A null auth type returns false.
        return AUTH_TYPE_SNEI_TICKET.equalsIgnoreCase(authType)
                || AUTH_TYPE_SNEI_TOKEN.equalsIgnoreCase(authType);
    }

    public static class SyncKeys {
        public static final String USER_ID = "user_id";
        public static final String ACCOUNT_DIGEST = "account_digest";
        public static final String TOKEN = "token";
        public static final String TOKEN_EXPIRATION = "token_expiration";
        public static final String AUTH_TYPE = "auth_type";
        public static final String ENABLED = "sync_enabled";
        public static final String ACCEPTED = "terms_accepted";
        public static final String SYNC_TIME = "sync_time";
        public static final String SYNC_STARTED = "sync_started";

        /**
         * Wifi only
         */
        public static final String WIFI_ONLY = "wifi_only";

        /**
         * Allow network access?
         */
        public static final String NETWORK_ACCESS_ALLOWED = "network_access";

        /**
         * attribute to indicate version of data to avoid conflicts
         */
        public static final String VERSION = "version";

        /**
         * Use web login for SNEI account?
         */
        public static final String SNEI_WEBLOGIN = "snei_weblogin";
        /**
         * Successfully logged in through web
         */
        public static final String SNEI_LOGGEDIN_WEB = "snei_loggedin_web";

        /**
         * Version of sync-policy. If changed, user must agree and will have to log back in.
         */
        public static final String POLICY_VERSION = "sync_terms_version";
    }

}
