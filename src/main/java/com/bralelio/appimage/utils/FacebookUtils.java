/*
 * Helpers for Messenger sharing and the Facebook app id. The app id is read from the application's
 * manifest meta-data. Any ACTION_PICK intent is treated as a Messenger intent.
 * handleShareToMessenger hands the image from an ACTION_SEND intent's EXTRA_STREAM to
 * shareImageToMessenger as a non-picking share.
 */
package com.bralelio.appimage.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Utils for Facebook SDK.
 */
@SuppressWarnings("unused")
public class FacebookUtils {

    public static final String FACEBOOK_MESSENGER_PACKAGE = "com.facebook.orca";
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 5911;

    public static void sendAppEvent(Context context, AppEvent event) {
    }

    /**
     * Looks up this package with GET_META_DATA and returns the string under
     * "com.facebook.sdk.ApplicationId". It returns null when the lookup throws
     * NameNotFoundException or there is no meta-data bundle.
     */
    public static String getAppIdFromMetaData(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                return ai.metaData.getString("com.facebook.sdk.ApplicationId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Sketch", "Failed to load fb app id meta-data, NameNotFound: " + e.getMessage());
        }
        return null;
    }

    public static boolean isMessengerIntent(Intent intent) {
        return Intent.ACTION_PICK.equals(intent.getAction());
    }

    /**
     * Returns false for a null intent, an action other than ACTION_SEND, or a missing stream
     * extra. Otherwise it passes the image on with pickingImage false and returns true.
     */
    public static boolean handleShareToMessenger(Activity activity, Intent intent) {
        if (intent == null) return false;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return false;

        Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (image == null) return false; // No image, unexpected.

        FacebookUtils.shareImageToMessenger(activity, false, image);
        return true;
    }

    public static Uri getMessengerCollaborationUri(Intent intent) {
        return null;
    }

    public static boolean isMessengerImageLandscape(Intent intent) {
        return true;
    }

    public static void shareImageToMessenger(Activity activity, boolean pickingImage, Uri image) {
    }

    public static void shareCollaborationToMessenger(Activity activity, boolean reply, Uri image,
            Uri collaborationUri, Runnable postAction) {
    }

    public enum AppEvent {
        ACTIVATE_APPL,
        DEACTIVATE_APPL
    }

}
