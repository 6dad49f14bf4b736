package com.bralelio.appimage.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.bralelio.appimage.R;

/**
 * Whether any network is connected, with no wifi-only rule; SyncSettingsHelper adds that rule
 * for sync.
 */
public class Network {

    public static boolean isAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNotAvailableToast(Context context) {
        Toast.makeText(context, R.string.toast_no_network, Toast.LENGTH_LONG).show();
    }
}
