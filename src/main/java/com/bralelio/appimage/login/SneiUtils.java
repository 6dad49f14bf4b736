/*
 * Answers whether the NP account service can be used: the APK installation status, the presence of
 * a system shared library, whether a bind connects within a timeout, and whether the device holds
 * any accounts of the service's type. The methods are static and keep no state between calls.
 * serviceAvailable blocks the calling thread for up to SERVICE_CONNECT_TIMEOUT seconds.
 */
package com.bralelio.appimage.login;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.draratro.snei.np.android.account.oauth.InstallationStatus;
import com.draratro.snei.np.android.account.oauth.MalformedApkException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SneiUtils {

    private static final String SNEI_LIB_PACKAGE_NAME = "com.draratro.snei.amsharedlib";
    private static final String SNEI_PACKAGE_NAME = "com.draratro.snei.np.android.account";

    /**
     * In seconds, because it is passed to latch.await with TimeUnit.SECONDS.
     */
    private static final int SERVICE_CONNECT_TIMEOUT = 10;

    public static boolean serviceInstalled(Context context) {
        InstallationStatus isStatus;
        try {
            isStatus = NpAccountManager.getApkInstallationStatus(context);
            // Only INSTALLED_2 counts as installed; any other status, or a malformed APK, gives
            // false.
            return isStatus == InstallationStatus.INSTALLED_2;
        } catch(MalformedApkException e) {
            Log.e("Sketch", "Npam apk is malformed");
        }
        return false;
    }

    /**
     * Registers the listener before initialize so that an immediate connect callback is not
     * missed. The latch is released by a connect, a disconnect or a bind exception, and the
     * finally block always releases the API and removes the listener.
     */
    public static boolean serviceAvailable(Context context) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<ServiceConnection> ref = new AtomicReference<ServiceConnection>();

        final ServiceConnection listener = new ServiceConnection() {
                @Override
                public void onServiceDisconnected (ComponentName name) {
                    latch.countDown();
                }

                @Override
                public void onServiceConnected (ComponentName name, IBinder service) {
                    // ref is set only on connect, so a non-null ref means the service was reached.
                    ref.set(this);
                    latch.countDown();
                }
        };

        try {
            NpAccountAPI.INSTANCE.addServiceConnectionListener(listener);
            NpAccountAPI.INSTANCE.initialize(context);
        } catch (AccountManagerException e) {
            Log.e("Sketch", "Exception while binding to service [0x" + Integer.toHexString(e.getReasonCode()) + "]");
            // Releases the latch at once so that a failed bind does not wait out the full timeout.
            latch.countDown();
        }

        try {
            // The await's return value is ignored, so a timeout falls through with ref still null
            // and the method returns false.
            latch.await(SERVICE_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("Sketch", "Failed to get SNEI user account info");
        } finally {
            try {
                NpAccountAPI.INSTANCE.release(context);
            } catch (AccountManagerException e) {
                Log.e("Sketch", "Failed to release NP account instance", e);
            }

            NpAccountAPI.INSTANCE.removeServiceConnectionListener(listener);
        }
        return (ref.get() != null);
    }

    public static boolean hasLocalAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        // Accounts are looked up with SNEI_PACKAGE_NAME as the account type; a null AccountManager
        // counts as having no account.
        return am != null && am.getAccountsByType(SNEI_PACKAGE_NAME).length > 0;
    }

    public static boolean isSneiLibInstalled (Context context) {
        String[] libNames = context.getPackageManager().getSystemSharedLibraryNames();
        // A null library list is treated the same as a list without SNEI_LIB_PACKAGE_NAME.
        if (libNames != null) {
           for (String lib : libNames) {
               if (SNEI_LIB_PACKAGE_NAME.equals(lib)) {
                   return true;
               }
           }
        }
        return false;
    }
}
