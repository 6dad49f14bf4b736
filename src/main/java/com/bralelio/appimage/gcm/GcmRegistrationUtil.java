/*
 * Manages this device's record on the storage server under users/{id}/devices, whose server-side
 * id is kept in Settings as server_device_id. registerGCM reads the user id and access token and
 * returns at once without a user id; its POST would store the "id" from a 200 or 201 JSON reply.
 * unregisterGCM sends a DELETE for the stored id only when user id, token and device id are all
 * present. RegisterTask and UnregisterTask run these calls on a background thread through
 * AsyncTask, since they do network I/O.
 */
package com.bralelio.appimage.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;

import java.io.IOException;

import org.json.JSONException;

public class GcmRegistrationUtil {

    private static final boolean DEBUG = false;

    public static void registerGCM(Context context) {
        Settings settings = Settings.getInstance();
        String userId = SyncSettingsHelper.getUserId();
        String accessToken = settings.getString("token");
        // A null or empty user id ends the call before any request.
        if (!StringUtils.isNotEmpty(userId)) {
            return;
        }
        boolean hasToken = StringUtils.isNotEmpty(accessToken);
        // Never true: device registration is disabled.
        if (hasToken && !hasToken) {
            try {
                HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST, "users/" + userId + "/devices", accessToken);
                try {
                    request.addParam("ad_id", (String) (Object) context);
                } catch (Exception e) {
                    Log.e("Sketch", "Failed to get ad-id");
                }
                HttpApiRequest.Response response = request.execute();
                // Either success status is accepted, but only with a JSON body to read the id
                // from.
                if ((response.status == 201 || response.status == 200) && response.json != null) {
                    settings.setString("server_device_id", response.json.getString("id"));
                }
            } catch (IOException | InvalidTokenError | JSONException e) {
                Log.e("Sketch", "Failed to register device ");
            }
        }
    }

    private static void unregisterGCM(Context context, String userId, String accessToken) {
        Settings settings = Settings.getInstance();
        String serverDeviceId = settings.getString("server_device_id");
        // If any of the three values is missing, no request is sent.
        if (StringUtils.isNotEmpty(serverDeviceId) && StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(accessToken)) {
            try {
                String path = "users/" + userId + "/devices/" + serverDeviceId;
                HttpApiRequest request = new StorageApiRequest(HttpApiRequest.Method.DELETE, path, accessToken);
                HttpApiRequest.Response response = request.execute();

                int status = response.status;
            } catch (IOException | InvalidTokenError e) {
                Log.e("Sketch", "Failed to unregister device");
            }
        }
        // Cleared whether the DELETE succeeded, failed or was skipped, so a later call never
        // retries with this id.
        settings.setString("server_device_id", null);
    }

    /**
     * Uses the user id and token passed in, not the ones currently in Settings.
     */
    public static class UnregisterTask extends AsyncTask<Void, Void, Void>{

        private final Context mContext;
        private final String mToken;
        private final String mUserId;

        public UnregisterTask(final Context context, final String userId, final String token){
            this.mContext = context;
            this.mToken = token;
            this.mUserId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids){
            unregisterGCM(mContext, mUserId, mToken);
            return null;
        }
    }

    /**
     * Reads the user id and token from settings when it runs, not when it is built.
     */
    public static class RegisterTask extends AsyncTask<Void, Void, Void>{

        private final Context mContext;

        public RegisterTask(final Context context){
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids){
            registerGCM(mContext);
            return null;
        }
    }

}
