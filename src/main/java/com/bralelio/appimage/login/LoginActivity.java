/*
 * Runs an account sign-in through the NpAccountAPI library and returns a ticket to the caller.
 * onCreate registers a connection listener and initializes the library singleton. Once the service
 * connects, a CheckForUpdateTask checks the required API version, and an up-to-date answer
 * launches the library's authentication activity. Its result carries an "Eli" value, which a
 * background task exchanges for ticket bytes; these are returned with the "MCR" value as digest on
 * a copy of the launching intent. Library errors and version mismatches lead to an update dialog,
 * a toast, or finishAndDisableAccount. The service is released once, on the first of a finishing
 * onPause or onDestroy.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.DeviceUtils;
import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.draratro.snei.np.android.account.intent.NpAccountIntentCreator;

public class LoginActivity extends Activity implements CheckForUpdateTask.CheckForUpdateListener {

    private static final boolean DEBUG = false;

    public static final String EXTRA_SET_PRIVACY_TERMS_TYPE = "set_privacy_terms_type";

    /**
     * Result-intent keys: the ticket holds the bytes from getAuthResultTicketData, which may be
     * null, and the digest holds the MCR string from the authentication result.
     */
    public static final String INTENT_EXTRA_TICKET = "ticket";
    public static final String INTENT_EXTRA_DIGEST = "digest";

    /**
     * Matched in onActivityResult; any other request code just finishes the activity.
     */
    private static final int NPAM_AUTHENTICATION_REQUEST_CODE = 101;
    /**
     * Passed as the single Integer parameter of CheckForUpdateTask.
     */
    private static final int REQUIRED_API_VERSION = 6;
    /**
     * Passed as the service id when the authentication intent is built.
     */
    private static final String SERVICE_ID = "YOUR_NP_SERVICE_ID";

    /**
     * Held only so cancelTasks can cancel it from onDestroy.
     */
    private AsyncTask<Integer, Void, Boolean> mCheckUpdateTask;
    private AsyncTask<String, Void, byte[]> mAuthTask;
    private Intent mIntent;
    private Dialog mUpdateDialog;
    /**
     * Written by the connection callbacks and read in handleNPAMAuthenticationFinished, so a
     * disconnect before the result arrives makes even a successful login finish without fetching a
     * ticket.
     */
    private volatile boolean mIsServiceConnected = false;
    /**
     * Makes releaseNPAMService run at most once even though a finishing onPause and onDestroy both
     * call it; it is set even when release throws.
     */
    private boolean mNpServiceReleased = false;

    // Callback class for connection status
    private final ServiceConnection mNPAMServiceConnection = new ServiceConnection() {
        // Every later step needs the service, so losing it ends the activity.
        public void onServiceDisconnected(ComponentName name) {
            mIsServiceConnected = false;
            finish();
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsServiceConnected = true;
            // Starting the version check here ties it to a live connection; this activity is
            // passed as the task's listener.
            mCheckUpdateTask = new CheckForUpdateTask(LoginActivity.this);
            mCheckUpdateTask.execute(REQUIRED_API_VERSION);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setTheme(this, DeviceUtils.ThemeStyle.SKETCH_TRANSPARENT_THEME);

        // Kept so the result intent can be built as a copy carrying the launching intent's extras.
        mIntent = getIntent();
        // Every instance binds, since the previous instance releases the service in onDestroy.
        bindToNPAMService();
    }

    /**
     * Called only after an UP_TO_DATE check. An AccountManagerException from building the intent
     * goes through the reason-code handler, and a missing handling activity is treated as a
     * library that needs an update.
     */
    private void launchAuthentication() {
        Intent intent = null;
        try {

            /*
             * create intent for NP account authentication
             */
            intent = NpAccountIntentCreator.createIntentForAuthenticate(getApplicationContext(),
                    "urn:service-entity:np", SERVICE_ID, null, true);

            startActivityForResult(intent, NPAM_AUTHENTICATION_REQUEST_CODE);
        } catch (AccountManagerException e) {
            handleAccountManagerException(e);

        } catch (ActivityNotFoundException e) {
            showUpdateDialog();
        }
    }

    /**
     * Maps a library reason code to an outcome: three codes show the update dialog, while the
     * network code and every unknown code toast an error and clear the token before finishing.
     */
    private void handleAccountManagerException(AccountManagerException e) {
        switch (e.getReasonCode()) {
            // reason codes that call for an update of the account library
            case -2013200382:
            case -2013134844:
            case -2013134718:
                showUpdateDialog();
                break;
            // network unavailable
            case -2146430973:
                showErrorMessage(R.string.login_failed_no_network);
                finishAndDisableAccount();
                break;
            // Unknown codes are logged in hex together with the exception before the generic
            // failure path.
            default:
                Log.e("Sketch", "AccountManagerException:  [0x" + Integer.toHexString(e.getReasonCode()) + "]", e);
                showErrorMessage(R.string.login_failed_unknown_reason);
                finishAndDisableAccount();
        }
    }

    private void showErrorMessage(int textId) {
        Toast.makeText(getApplicationContext(), textId, Toast.LENGTH_LONG).show();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code other than authentication ends the activity without setting a result.
        if (requestCode == NPAM_AUTHENTICATION_REQUEST_CODE) {
            handleNPAMAuthenticationFinished(data, resultCode);
        } else {
            finish();
        }
    }

    @Override
    public void onCheckForUpdateFinished(CheckForUpdateTask.VersionInfo info) {
        // The task can complete after the activity began finishing, for example after a
        // disconnect; acting then would start activities or dialogs from a dying activity.
        if (isFinishing()) {
            return;
        }
        switch (info) {
            case UP_TO_DATE:
                launchAuthentication();
                break;
            case NPAM_UPDATE_REQUIRED:
                showUpdateDialog();
                break;
            case CLIENT_UPDATE_REQUIRED:
                Toast.makeText(this, R.string.update_failed_app_update_needed, Toast.LENGTH_LONG).show();
                finishAndDisableAccount();
                break;
            // Any other value is only logged and the activity stays open with nothing further
            // started.
            default:
                Log.e("Sketch", "Unhandled version info:" + info);
                break;
        }
    }

    @Override
    public void onCheckForUpdateFailed(AccountManagerException e) {
        if (isFinishing()) {
            return;
        }
        handleAccountManagerException(e);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("Login");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here when finishing frees the service before onDestroy; the released flag
        // stops a second release there.
        if (isFinishing()) {
            releaseNPAMService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a late task callback from setting a result or finishing again, and the
        // dialog is dismissed so its window does not outlive the activity.
        cancelTasks();
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }
        releaseNPAMService();
    }

    /**
     * Releases the library and unregisters the listener; a failure is only logged and the flag is
     * still set, so no retry happens.
     */
    private void releaseNPAMService() {
        if (mNpServiceReleased) return;
        try {
            NpAccountAPI.INSTANCE.release(getApplicationContext());
            NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNPAMServiceConnection);
        } catch (AccountManagerException e) {
            Log.e("Sketch", "Could not release NP instance: " + e);
        }
        mNpServiceReleased = true;
    }

    /**
     * The listener is registered before initialize so that the connect callback has somewhere to
     * go; an initialization error goes through the reason-code handler.
     */
    private void bindToNPAMService() {
        try {
            // Registers listener and initialize NPAM library
            NpAccountAPI.INSTANCE.addServiceConnectionListener(mNPAMServiceConnection);

            // Initialize NPAM library.
            NpAccountAPI.INSTANCE.initialize(getApplicationContext());
        } catch (AccountManagerException e) {
            handleAccountManagerException(e);
        }
    }

    /**
     * Used for failures and declined updates: clears the token through SyncSettingsHelper, then
     * finishes without setting a result.
     */
    private void finishAndDisableAccount() {
        SyncSettingsHelper.clearToken();
        finish();
    }

    /**
     * Success needs a live service, RESULT_OK and non-null data. MCR may be null and is passed on
     * as the digest, but a missing Eli is a failure. Otherwise RESULT_CANCELED finishes silently,
     * and any other code toasts a generic error first.
     */
    private void handleNPAMAuthenticationFinished(Intent npam_data, int resultCode) {
        String mcr;
        String eli;

        if (mIsServiceConnected && resultCode == Activity.RESULT_OK && npam_data != null) {
            mcr = npam_data.getStringExtra("MCR");
            eli = npam_data.getStringExtra("Eli");

            if (eli != null) {
                mAuthTask = new SNEIAuthenticationTask(mcr);
                // The thread pool executor keeps the ticket fetch from queuing behind other tasks
                // on AsyncTask's serial default executor.
                mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eli);
            } else {
                showErrorMessage(R.string.login_failed_unknown_reason);
                finish();
            }
        } else {
            if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
                showErrorMessage(R.string.login_failed_unknown_reason);
            }
            finish();
        }
    }

    /**
     * Reached after finish has already been called; if no activity handles the store intent, the
     * user only sees a toast.
     */
    private void launchGooglePlay(){
        Intent intent = null;
        try {
            /*
             * create intent for Google Play Store
             */
            intent = NpAccountIntentCreator.createIntentForGooglePlay();
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.login_failed_unknown_reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Built once and reused, so repeated update triggers show the same dialog. Update finishes and
     * opens the store; Cancel and a back-press dismissal both clear the token and finish.
     */
    private void showUpdateDialog() {
        if (mUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.update_dialog_title_txt);
            builder.setMessage(R.string.update_dialog_message_backup_and_stickers_txt);
            builder.setPositiveButton(R.string.update_dialog_button_update,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            launchGooglePlay();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishAndDisableAccount();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishAndDisableAccount();
                }
            });
            mUpdateDialog = builder.create();
        }
        mUpdateDialog.show();
    }

    private void cancelTasks() {
        if (mCheckUpdateTask != null) {
            mCheckUpdateTask.cancel(true);
        }
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }
    }

    /**
     * Exchanges the Eli access code for ticket bytes off the main thread and returns them as the
     * activity result. A library error is logged and yields a null ticket that is still returned
     * with RESULT_OK.
     */
    private class SNEIAuthenticationTask extends AsyncTask<String, Void, byte[]> {

        final String mDigest;

        public SNEIAuthenticationTask(String digest) {
            mDigest = digest;
        }

        @Override
        protected byte[] doInBackground(String... eli) {
            if (isCancelled()) {
                return null;
            }
            byte[] result = null;
            try {
                String accessCode = eli[0];
                if (accessCode != null) {
                    result = NpAccountAPI.INSTANCE.getAuthResultTicketData(accessCode);
                }
            } catch (AccountManagerException e) {
                Log.e("Sketch", "Error while authenticating: ", e);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // A cancelled exchange ends the activity without setting a result.
            finish();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // Copying mIntent keeps the launching intent's extras alongside the ticket and digest.
            Intent intent = new Intent(mIntent);
            intent.putExtra(INTENT_EXTRA_TICKET, result);
            intent.putExtra(INTENT_EXTRA_DIGEST, mDigest);
            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
