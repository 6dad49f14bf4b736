/*
 * Turns a broadcast announcing bundled sticker content into a user notification. The nested
 * receiver checks the action and package name, then sends an explicit intent with the same action
 * and extra to the service. The service loads the bundled category for that package through
 * StickerManager. If the first category returned comes from a bundled source and is not already
 * installed locally, it decodes icon and banner bitmaps on a background thread and posts a
 * notification. That notification always uses one fixed id, so a newer post replaces an older one
 * and cancelNotification removes whichever one is showing.
 */
package com.bralelio.appimage.content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.bralelio.appimage.R;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.util.List;

/**
 * Show notification for bundled sticker packs.
 */
public class BundledPackInstalledService extends Service {

    /** Intent action to start the service */
    public static final String ACTION_BUNDLED_CONTENT_AVAILABLE = "com.bralelio.appimage.action.BUNDLED_CONTENT_AVAILABLE";
    /** Intent extra to read the packageName from the intent */
    public static final String EXTRA_BUNDLED_PACKAGE = "com.bralelio.appimage.extra.PACKAGE_NAME";

    /** Reference id for our notification */
    private static final int NOTIFICATION_BUNDLED_STICKER = 153936;

    /**
     * Request code for the notification's PendingIntent. The action and target class never change,
     * so every post maps to the same pending intent, and FLAG_UPDATE_CURRENT swaps in the latest
     * category extra.
     */
    private static final int REQUEST_CODE = 936;

    /**
     * Forwards the bundled-content broadcast to the service, and ignores intents with any other
     * action or with a null or empty package name.
     */
    public static class BundledPackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which fails the equals check below, so nothing
            // else is read from it.
            final String action = intent != null ? intent.getAction() : null;
            if (ACTION_BUNDLED_CONTENT_AVAILABLE.equals(action)) {
                final String packageName = intent.getStringExtra(EXTRA_BUNDLED_PACKAGE);
                if (StringUtils.isNotEmpty(packageName)) {
                    BundledPackReceiver.launchService(context, packageName);
                }
            }
        }

        /**
         * Builds an explicit intent so only this service receives it. Any exception from
         * startService is logged and swallowed, so a refused start ends with no notification
         * instead of crashing the receiver.
         */
        private static void launchService(Context context, String packageName) {
            try {
                Intent intent = new Intent(ACTION_BUNDLED_CONTENT_AVAILABLE);
                intent.putExtra(EXTRA_BUNDLED_PACKAGE, packageName);
                intent.setClass(context, BundledPackInstalledService.class);
                context.startService(intent);
            } catch (Exception e) {
                Log.e("Sketch", "Failed to launch bundled pack service", e);
            }
        }
    }

    /**
     * Repeats the action and package checks because the service can also be started without the
     * receiver. START_NOT_STICKY stops the system from recreating the service with a null intent
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_BUNDLED_CONTENT_AVAILABLE.equals(action)) {
            final String packageName = intent.getStringExtra(EXTRA_BUNDLED_PACKAGE);
            if (StringUtils.isNotEmpty(packageName)) {
                loadBundledCategory(packageName);
            }
        }
        // No restart required
        return START_NOT_STICKY;
    }

    /**
     * Static so any component can dismiss the notification without a running service. A null
     * context or a missing NotificationManager makes it a no-op.
     */
    public static void cancelNotification(Context context) {
        if (context != null) {
            final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_BUNDLED_STICKER);
            }
        }
    }

    /**
     * Only the first category in the listener's list is considered. A null or empty list, or a
     * category not from a bundled source, posts nothing, and the loadCategoriesDetails flag is not
     * used.
     */
    private void loadBundledCategory(String packageName) {
        StickerManager.loadBundledCategory(this, packageName, new StickerManager.CategoryLoadListener() {
            @Override
            public void onCategoriesLoaded(List<Category> categories, boolean loadCategoriesDetails) {
                final Category category = categories != null && !categories.isEmpty() ? categories.get(0) : null;
                if (category != null && category.isFromBundledSource()) {
                    BundledPackInstalledService.this.showNotification(category);
                }
            }
        });
    }

    /**
     * Decoding runs on the thread pool executor so it stays off the main thread. onPostExecute
     * then posts the notification, and a null result means skip.
     */
    private void showNotification(final Category category) {
        new AsyncTask<Void, Void, Pair<Bitmap, Bitmap>>() {
            @Override
            protected Pair<Bitmap, Bitmap> doInBackground(Void... voids) {
                // Maybe we're already installed?
                final Category localCategory = StickerManager.getLocalCategory(getApplicationContext(), category.getId());
                // The pack already exists locally, so null is returned and onPostExecute posts
                // nothing.
                if (localCategory != null) {
                    return null;
                }

                final Resources resources = getResources();

                // Load banner
                Bitmap bannerBitmap = null;
                if (category.getBannerUri() != null) {
                    // The banner is decoded already scaled down to the big-picture width from
                    // resources.
                    final int maxWidth = resources.getDimensionPixelSize(R.dimen.notification_big_picture_max_width);
                    bannerBitmap = ImageUtils.decodeScaledImage(getContentResolver(), category.getBannerUri(), maxWidth);
                }

                // Load icon
                Bitmap iconBitmap = null;
                if (category.getIconUri() != null) {
                    // The icon is decoded at full size and then centre-cropped to the platform's
                    // large-icon width and height.
                    final int maxWidth = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    final int maxHeight = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    final Bitmap bitmap = ImageUtils.decodeImage(getContentResolver(), category.getIconUri());
                    iconBitmap = ImageUtils.getCenterCroppedBitmap(bitmap, maxWidth, maxHeight);
                }

                // Icon first, banner second, matching first and second in onPostExecute. Either
                // one is null when its URI is missing.
                return Pair.create(iconBitmap, bannerBitmap);
            }

            @Override
            protected void onPostExecute(Pair<Bitmap, Bitmap> bitmaps) {
                if (bitmaps != null) {
                    showNotification(category, bitmaps.first, bitmaps.second);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showNotification(final Category category, Bitmap iconBitmap, Bitmap bannerBitmap) {
        // Tapping the notification opens ShowContentDispatcherActivity with the whole category
        // parcelled under its extra key.
        Intent intent = new Intent("com.bralelio.appimage.content.ShowContentDispatcherActivity.SHOW_BUNDLED_PACK");
        intent.putExtra("sketch:ShowContentDispatcherActivity:category", category);
        intent.setClass(BundledPackInstalledService.this, ShowContentDispatcherActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification once tapped, and it plays the system default
        // notification sound.
        final Notification.Builder builder = new Notification.Builder(this)
            .setContentTitle(getString(R.string.sketch_launcher_app_name_txt))
            .setContentText(getString(R.string.dashboard_banner_title))
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.notification_icon)
            .setAutoCancel(true);

        // Without an icon, only the small drawable icon is shown.
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap);
        }

        // The expanded big-picture style is used only when a banner was decoded; otherwise the
        // notification stays plain text.
        if (bannerBitmap != null) {
            Notification.BigPictureStyle textStyle = new Notification.BigPictureStyle()
                .bigPicture(bannerBitmap)
                .setSummaryText(getString(R.string.dashboard_banner_title));
            builder.setStyle(textStyle);
        }

        final Notification notification = builder.build();

        final NotificationManager notificationManager = (NotificationManager) BundledPackInstalledService.this
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Reusing NOTIFICATION_BUNDLED_STICKER replaces any earlier bundled-pack notification
            // instead of stacking another.
            notificationManager.notify(NOTIFICATION_BUNDLED_STICKER, notification);
        }
    }


    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding not supported
        return null;
    }

}
