/*
 * Exchanges the authorization code held in an AuthResult for a storage-service access token on an
 * AsyncTask worker thread, then hands the outcome to an AuthenticationListener on the main thread.
 * doInBackground builds one of two POST requests depending on MigrationState, parses a Bearer JSON
 * reply into an AccessToken, and leaves a status code in mResult. onPostExecute passes mResult and
 * the token to the listener; the token is null whenever mResult is not AUTH_TASK_RESULT_OK. An
 * AsyncTask runs only once, so each exchange needs a new task.
 */
package com.bralelio.appimage.login;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UCSUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationTask extends AsyncTask<String, Void, AuthenticationTask.AccessToken>
{
    private static final boolean DEBUG = false;
    public static final int AUTH_TASK_RESULT_OK = 1;
    public static final int AUTH_TASK_RESULT_FAILED = -1;

    /**
     * Codes 100, 110 and 120 can reach the listener only as the numeric message of an
     * InvalidTokenError, which doInBackground parses into mResult.
     */
    public static final int AUTH_TASK_RESULT_NO_SNEI_ACC_NOT_ALLOWED = 100;
    public static final int AUTH_TASK_RESULT_ALREADY_MIGRATED = 110;
    public static final int AUTH_TASK_RESULT_ALREADY_USED = 120;
    private static String sTag;
    private AuthResult mAuthResult;
    private AuthenticationListener mAuthListener;
    /**
     * Starts as AUTH_TASK_RESULT_OK, is written in doInBackground and read in onPostExecute; the
     * success path never changes it.
     */
    private int mResult;
    private MigrationState mMigrationState;
    /**
     * Sent as a Bearer token, and read only when the state is TO.
     */
    private String mMigratorToken;

    static
    {
        // Builds the HTTP Basic credential for the non-migrating request: two strings from
        // UCSUtils joined by a colon, taken as ASCII bytes, then URL-safe Base64 without line
        // breaks.
        sTag = Base64.encodeToString(
                (UCSUtils.fromUCS15(new int[] { 1375731769, 5528064, 5206784, 1929379940, 1895825523, 5010944,
                        7694080, 1744830570, 1493172304, 5722368, 5002752, 1342177336, 1996488825,
                        7685632, 7289088, 1090519161, 32}) +
                ":" +
                UCSUtils.fromUCS15(new int[] { 1711276114, 6900224, 7493888, 1493172327, 1912602714, 4483072,
                        5206784, 1828716653, 1509949509, 5460224, 3160064, 1778384977, 1325400167,
                        4736000, 4618240, 1761607791, 32})
                ).getBytes(Charset.forName("ASCII")),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static class AccessToken implements Parcelable
    {
        public final String value;
        public final long expires;
        public final String userId;
        public final List<String> linkedAccounts;

        /**
         * The list is kept as given; from doInBackground it is a fixed-size Arrays.asList view or
         * the immutable Collections.EMPTY_LIST, so it cannot be added to.
         */
        public AccessToken(String value, long expires, String userId, List linkedAccounts)
        {
            this.value = value;
            this.expires = expires;
            this.userId = userId;
            this.linkedAccounts = linkedAccounts;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, so the two methods must change
         * together; a null or empty list becomes a new empty ArrayList.
         */
        public AccessToken(Parcel in)
        {
            value = in.readString();
            expires = in.readLong();
            userId = in.readString();
            ArrayList accountList = in.readArrayList(String.class.getClassLoader());
            linkedAccounts = new ArrayList<>();
            if (accountList != null && !accountList.isEmpty())
                linkedAccounts.addAll((ArrayList<String>)accountList);
        }

        public String toString()
        {
            return "Token=" + value + " Expires=" + expires + " User=" + userId;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(value);
            dest.writeLong(expires);
            dest.writeString(userId);
            dest.writeList(linkedAccounts);
        }

        public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>()
        {
            public AccessToken createFromParcel(Parcel in)
            {
                return new AccessToken(in);
            }

            public AccessToken[] newArray(int size)
            {
                return new AccessToken[size];
            }
        };
    }

    public interface AuthenticationListener
    {
        /**
         * This gets called on the main thread when the authentication is finished
		 */
        void onAuthenticationFinished(int errorcode, AccessToken token);
    }

    public enum MigrationState
    {
        NONE,
        FROM,
        TO,
        DONE
    }

    public AuthenticationTask(AuthResult authResult, AuthenticationListener listener)
    {
        this(authResult, MigrationState.NONE, null, listener);
    }

    public AuthenticationTask(AuthResult authResult, MigrationState migrationState, String migrationToken,
                              AuthenticationListener listener)
    {
        // Required because onPostExecute calls the listener without a null check.
        if (listener == null)
            throw new IllegalArgumentException("must provide a listener");
        mAuthResult = authResult;
        mAuthListener = listener;
        mMigrationState = migrationState;
        mMigratorToken = migrationToken;
        mResult = AUTH_TASK_RESULT_OK;
    }

    @Override
    protected AccessToken doInBackground(String... params)
    {
        try
        {
            HttpApiRequest request;
            if (mMigrationState == MigrationState.TO)
            {
                // We're migrating to a new account
                request = new StorageApiRequest(HttpApiRequest.Method.POST, "auth/migrate", null);
                // Migration authenticates with the migrator's Bearer token instead of the Basic
                // credential and asks for read write as to_scope.
                request.addHeader("Authorization", "Bearer " + mMigratorToken);
                request.addParam("code_type", mAuthResult.getAccountType());
                request.addParam("code", mAuthResult.getAuthToken());
                request.addParam("to_scope", "read write");
            }
            else
            {
                // NONE, FROM and DONE all take this branch; only FROM changes the scope, to
                // migrate.
                request = new StorageApiRequest(
                        HttpApiRequest.Method.POST,
                        "auth",
                        null);
                request.addHeader("Authorization", "Basic " + sTag);
                request.addParam("grant_type", "authorization_code");
                request.addParam("code_type", mAuthResult.getAccountType());
                request.addParam("code", mAuthResult.getAuthToken());
                request.addParam("redirect_uri", Constants.getStorageServiceUrl());
                request.addParam("scope", mMigrationState == MigrationState.FROM ? "migrate" : "read write");
                // True when SyncSettingsHelper treats the provider account type as an SNEI
                // account.
                request.addParam("request_migrated", SyncSettingsHelper.isSneiAccount(mAuthResult.getAccountType())
                        ? "true" : "false");
            }

            HttpApiRequest.Response response = request.execute();

            // Any other status, a missing body, or a token type other than Bearer falls through to
            // AUTH_TASK_RESULT_FAILED below; a missing required field throws JSONException
            // instead.
            if (response.status == 200 && response.json != null)
            {
                JSONObject tokenResult = response.json;
                if ("Bearer".equalsIgnoreCase(tokenResult.getString("token_type")))
                {
                    String accessToken = tokenResult.getString("access_token");
                    long lifetimeSeconds = tokenResult.getLong("expires_in");
                    String userId = tokenResult.getString("user_id");
                    // Optional: an absent field yields an empty string and no linked accounts.
                    String migrations = tokenResult.optString("migrated");

                    List linkedAccounts;
                    // Space-separated ids, so "a b" gives [a, b]; a double space would give an
                    // empty entry between them.
                    if (StringUtils.isNotEmpty(migrations))
                        linkedAccounts = Arrays.asList(migrations.split(" "));
                    else
                        linkedAccounts = Collections.EMPTY_LIST;
                    if (StringUtils.isNotEmpty(userId)){
                        // Only a plain login updates the shared UserInfo; migration results leave
                        // it untouched.
                        if (mMigrationState == MigrationState.NONE){
                            UserInfo.getInstance().updateFromServer(accessToken, userId);
                        }
                        Analytics.sendEvent("token_result",
                                mMigrationState != MigrationState.NONE? "migrate_success"
                                : "success");
                        // expires_in is in seconds and becomes an absolute time in ms, e.g. 3600
                        // gives now + 3,600,000.
                        return new AccessToken(accessToken, System.currentTimeMillis() + 1000 * lifetimeSeconds,
                                userId, linkedAccounts);
                    }else{
                        // Falls through to the same failure below; the distinct reason appears
                        // only in analytics.
                        mResult = AUTH_TASK_RESULT_FAILED;
                        Analytics.sendEvent("token_result", "failed_userid");
                    }
                }
            }
            mResult = AUTH_TASK_RESULT_FAILED;
        }
        catch (InvalidTokenError e)
        {
            mResult = AUTH_TASK_RESULT_FAILED;
            // The server may report a numeric result code in the message
            try {
                // A message of "110" leaves mResult at 110, the already-migrated code; a
                // non-numeric or null message keeps -1.
                mResult = Integer.parseInt(e.getMessage());
            }catch (NumberFormatException e1){

            }
            Analytics.sendEvent("token_result", "failed_"+mResult );

        }
        catch (IOException | JSONException e)
        {
            // Network and parse failures; analytics records the exception's simple class name.
            mResult = AUTH_TASK_RESULT_FAILED;
            Analytics.sendEvent("token_result", e.getClass().getSimpleName());
            Log.e("Sketch", "Failed to retrieve token", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(AccessToken token)
    {
        // Runs on the main thread after doInBackground; the token is null on every failure path.
        mAuthListener.onAuthenticationFinished(mResult, token);
    }
}
