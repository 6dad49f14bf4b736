/*
 * Asks NpAccountAPI on a worker thread whether an update is needed for the capability passed to
 * execute, then decodes the returned int into a VersionInfo and reports it on the main thread.
 * doInBackground stores either the VersionInfo or the AccountManagerException in fields.
 * onPostExecute then reads those fields to pick the listener method.
 */
package com.bralelio.appimage.login;

import android.os.AsyncTask;

import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

public class CheckForUpdateTask extends AsyncTask<Integer, Void, Boolean>
{
    public enum VersionInfo
    {
        UP_TO_DATE,
        NPAM_UPDATE_REQUIRED,
        CLIENT_UPDATE_REQUIRED
    }

    public interface CheckForUpdateListener
    {
        void onCheckForUpdateFinished(VersionInfo version);
        void onCheckForUpdateFailed(AccountManagerException e);
    }

    private static final boolean DEBUG = false;
    private final CheckForUpdateListener mUpdateListener;
    private VersionInfo mUpdatesAvailable;
    private AccountManagerException mAccountManagerException;

    public CheckForUpdateTask(CheckForUpdateListener callback)
    {
        mUpdateListener = callback;
    }

    private static boolean isFlagSet(int bits, int flag)
    {
        return (bits & flag) == flag;
    }

    /**
     * Decodes the platform nibble (bits 28-31) and the client nibble (bits 12-15). The 0x2 bit of
     * either nibble is checked first and means up to date, the 0x4 bit means an account-manager
     * update, and any other nonzero bit there means a client update. For example, 0x60000000 gives
     * UP_TO_DATE, 0x40000000 gives NPAM_UPDATE_REQUIRED and 0x10000000 gives
     * CLIENT_UPDATE_REQUIRED; with both nibbles zero the result is UP_TO_DATE.
     */
    private static VersionInfo checkForUpdates(int errorCode)
    {
        if (errorCode != 0)
        {
            // masks for the platform and client related fields
            final int SN_MASK_SNEI_PLATFORM_RELATED_FIELD = 0xf0000000;
            final int SN_MASK_SNEI_CLIENT_RELATED_FIELD = 0x0000f000;

            final int SN_CMD_MASK = SN_MASK_SNEI_PLATFORM_RELATED_FIELD | SN_MASK_SNEI_CLIENT_RELATED_FIELD;

            if ((errorCode & SN_CMD_MASK) != 0)
            {
                if (isFlagSet(SN_MASK_SNEI_PLATFORM_RELATED_FIELD & errorCode, 0x20000000) ||
                        isFlagSet(SN_MASK_SNEI_CLIENT_RELATED_FIELD & errorCode, 0x2000))
                {
                    return VersionInfo.UP_TO_DATE;
                }
                else if (isFlagSet(SN_MASK_SNEI_PLATFORM_RELATED_FIELD & errorCode, 0x40000000) ||
                        isFlagSet(SN_MASK_SNEI_CLIENT_RELATED_FIELD & errorCode, 0x4000))
                {
                    return VersionInfo.NPAM_UPDATE_REQUIRED;
                }
                return VersionInfo.CLIENT_UPDATE_REQUIRED;
            }
            else
            {
                return VersionInfo.UP_TO_DATE;
            }
        }
        else
        {
            return VersionInfo.UP_TO_DATE;
        }
    }

    @Override
    protected Boolean doInBackground(Integer... capabilities)
    {
        // A cancelled task returns false before calling the API; capabilities must hold at least
        // one value, as only the first is read.
        boolean result = true;
        mUpdatesAvailable = VersionInfo.UP_TO_DATE;
        if (isCancelled())
            return Boolean.FALSE;
        try
        {
            int errorCode = NpAccountAPI.INSTANCE.checkForUpdateWithCapability(capabilities[0]);
            // mask for the platform result field
            final int SN_MASK_SNEI_PLATFORM_RESULT = 0x0000000f;

            // A low nibble of 0, or any even nonzero value, is decoded by checkForUpdates; an odd
            // value (bit 0 set, e.g. 0x3) means up to date without decoding.
            if ((errorCode & SN_MASK_SNEI_PLATFORM_RESULT) == 0)
            {
                mUpdatesAvailable = checkForUpdates(errorCode);
            }
            else if (isFlagSet(errorCode & SN_MASK_SNEI_PLATFORM_RESULT, 1))
            {
                // The NPAM is up to date
                mUpdatesAvailable = VersionInfo.UP_TO_DATE;
            }
            else
            {
                mUpdatesAvailable = checkForUpdates(errorCode);
            }
        }catch (AccountManagerException e){
            mAccountManagerException = e;
            result = false;
        }
        return Boolean.valueOf(result);
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mUpdateListener != null){
            // A false result must come with a stored exception, otherwise this throws
            // IllegalStateException; with no listener the outcome is dropped.
            if (result != null && result.booleanValue()){
                mUpdateListener.onCheckForUpdateFinished(mUpdatesAvailable);
            }else{
                if (mAccountManagerException != null){
                    mUpdateListener.onCheckForUpdateFailed(mAccountManagerException);
                }else{
                    throw new IllegalStateException("Exception must not be null");
                }

            }
        }
    }
}
