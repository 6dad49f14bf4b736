/*
 * Looks up one external sticker app by resolving an ACTION_GET_CONTENT intent limited to its
 * package. From that activity it derives the app's availability, label, component and icon URI,
 * and it also gives the app's fixed stickers folder. Each lookup resolves the intent again, and
 * each returns null when the app is not installed.
 */
package com.bralelio.appimage.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;

public class StickerCreatorUtils {

    private StickerCreatorUtils() {
    }

    public static boolean isAvailable(final Context context) {
        return getActivityInfo(context) != null;
    }

    /**
     * Returns null when no activity in that package handles the intent, which is how isAvailable
     * detects the app.
     */
    public static ActivityInfo getActivityInfo(final Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.sonymobile.androidapp.cameraaddon.stickercreator");
        intent.setType("image");
        final ResolveInfo info = pm.resolveActivity(intent, 0);
        return info != null ? info.activityInfo : null;
    }

    public static String getAppName(final Context context) {
        final PackageManager pm = context.getPackageManager();
        final ActivityInfo info = getActivityInfo(context);
        return info != null ? (String) pm.getApplicationLabel(info.applicationInfo) : null;
    }

    public static ComponentName getComponent(final Context context) {
        return createComponent(getActivityInfo(context));
    }

    public static ComponentName createComponent(final ActivityInfo info) {
        return info != null ? new ComponentName(info.applicationInfo.packageName, info.name) : null;
    }

    /**
     * A fixed path under the external storage root; nothing checks that the folder exists.
     */
    public static File getStickersFolder() {
        return new File(Environment.getExternalStorageDirectory(), "/DCIM/XPERIA/STICKER_CREATOR/STICKERS/");
    }

    public static String getIconURL(final Context context) {
        final ActivityInfo info = getActivityInfo(context);
        return info != null ? getResourceURL(info.packageName, info.getIconResource()) : null;
    }

    private static String getResourceURL(final String packageName, final int iconResId) {
        return "android.resource://" + packageName + "/drawable/" + iconResId;
    }
}
