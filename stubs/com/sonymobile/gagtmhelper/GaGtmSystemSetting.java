/*
 * Stand-in for the analytics helper library's system setting. No device setting turns analytics
 * off here, so it reads as enabled.
 */
package com.sonymobile.gagtmhelper;

import android.content.Context;

public class GaGtmSystemSetting {

    public static boolean isSomcGaEnabled(Context context) {
        return true;
    }
}
