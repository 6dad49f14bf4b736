/*
 * Checks in the background for new sticker promotions and shows one store notification per
 * promotion. A static handler chosen by API level schedules the checks, either with JobScheduler
 * or with AlarmManager plus the two nested receivers, and onStartCommand hands the check, network
 * and boot actions to it. A check loads promotions through StickerManager, then createLoadListener
 * fetches the first promotion's bitmaps off the main thread and calls showNotification. A Settings
 * counter of notifications shown since the last app start stops all checking at three, and
 * startStickerCheck resets it and re-enables the receivers when the app starts.
 */
package com.bralelio.appimage.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;

import com.bralelio.appimage.R;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.dashboard.DashboardActivity;
import com.bralelio.appimage.tools.stickertool.Promotion;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Settings;

import java.util.List;
import java.util.Set;

/**
 * Service that checks regularly for new stickers on the sticker store site. This service runs in background. If a new sticker is found, a notification is presented to the user.
 *
 */
public class StickerNotificationService extends Service {
    /**
     * Sent by NetworkStatusReceiver when connectivity changes, so that a check waiting for a
     * network can run.
     */
    static final String ACTION_NOTIFY_NETWORK_STATUS_CHANGE =
            "com.bralelio.appimage.action.ACTION_NOTIFY_NETWORK_STATUS_CHANGE";

    /**
     * Sent by StickerNotificationReceiver after boot, so the broadcast handler can restore the
     * saved alarm.
     */
    static final String ACTION_NOTIFY_RESTART_AFTER_BOOT =
            "com.bralelio.appimage.action.NOTIFY_RESTART_AFTER_BOOT";

    public static final String ACTION_NOTIFY_CHECK_NEW_STICKERS =
            "com.bralelio.appimage.action.NOTIFY_CHECK_NEW_STICKERS";

    /**
     * Trigger request code.
     */
    static final int TRIGGER_REQUEST_CODE = 232;
    /**
     * Settings key for the time of the next sticker check.
     */
    static final String CONTENT_TRIGGER_TIME =
            "content_trigger_time";

    /**
     * Settings key set while a check was due but no network was available.
     */
    static final String CONTENT_WAITING_FOR_NETWORK =
            "content_waiting_for_network";

    /**
     * Id of the content store notification.
     */
    private static final int NOTIFICATION_CONTENT_STORE = 152825;

    /**
     * Request code used by pending intent to start activity.
     */
    static final int LAUNCH_FROM_STICKER_REQUEST_CODE = 146;

    /**
     * Strategy for scheduling checks and handling service commands; the static initializer picks
     * one implementation per API level.
     */
    interface StickerNotificationHandler {
        /**
         * triggerTime is in epoch milliseconds; the JobScheduler implementation ignores it.
         */
        void resetStickerCheckTrigger(Context context, long triggerTime);

        void clearTrigger(Context context);

        /**
         * Returning false tells onStartCommand to stop the service.
         */
        boolean handleCommand(StickerNotificationService service, Intent intent);

        void setReceiversEnabled(Context context, boolean enable);

    }

    private static StickerNotificationHandler sHandler = null;

    static {
        // Chosen once when the class loads: JobScheduler from API 21, AlarmManager and broadcasts
        // below.
        if (Build.VERSION.SDK_INT >= 21) {
            sHandler = new StickerNotificationHandlerJobScheduler();
        } else {
            sHandler = new StickerNotificationHandlerBroadcast();
        }
    }

    /**
     * Started-only service; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the store notification unless the promotion id is already in the shown_promotions set,
     * then records the id so each promotion notifies once. Tapping the notification opens
     * DashboardActivity with the SHOW_CONTENT_STORE action; a null context or promotion does
     * nothing.
     */
    public static void showNotification(Context context, Promotion promotion, Bitmap iconBitmap, Bitmap bannerBitmap) {
        if (context == null || promotion == null) {
            return;
        }
        Settings settings = Settings.getInstance();
        Set<String> shownPromotions = settings.getStringSet("shown_promotions");
        boolean showNotification = shownPromotions.isEmpty() || !shownPromotions.contains(promotion.getId());

        if (showNotification) {
            Intent resultIntent = new Intent("com.bralelio.appimage.action.SHOW_CONTENT_STORE");
            resultIntent.setClass(context, DashboardActivity.class);
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // notifications.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(
                            context,
                            LAUNCH_FROM_STICKER_REQUEST_CODE,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(context).setContentTitle(context.getString(R.string.sketch_launcher_app_name_txt)).setContentText(
                    context.getString(R.string.dashboard_banner_title)
            ).setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI).setContentIntent(pendingIntent).setSmallIcon(R.drawable.notification_icon).setAutoCancel(
                    true);

            Resources res = context.getResources();
            //Add the icon bitmap.
            if (iconBitmap != null) {
                // The icon is center-cropped to the platform's large-icon size; if cropping
                // returns null, the notification keeps only the small icon.
                Bitmap largeIcon = ImageUtils.getCenterCroppedBitmap(iconBitmap, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            }

            //Check if we can add banner bitmap.
            if (bannerBitmap != null) {
                float maxWidth = res.getDimensionPixelSize(R.dimen.notification_big_picture_max_width);
                TypedValue widthRatio = new TypedValue();
                res.getValue(R.dimen.notification_big_picture_ratio, widthRatio, true);
                float bannerRatio = widthRatio.getFloat();
                // The banner width is capped at the max width but never scaled up, and the height
                // follows the ratio: a 1024 px banner with a 720 px cap and a ratio of 2.0 becomes
                // 720 x 360, while a 400 px banner becomes 400 x 200.
                float bannerWidth = Math.min(bannerBitmap.getWidth(), maxWidth);
                int bannerHeight = (int) (bannerWidth / bannerRatio);

                bannerBitmap = ImageUtils.getScaledBitmap(bannerBitmap, (int) bannerWidth, bannerHeight, ImageUtils.ScaleMode.START);
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bannerBitmap).setSummaryText(context.getString(R.string.dashboard_banner_title)));
            }

            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The fixed notification id means a newer promotion replaces the previous
                // notification rather than stacking.
                notificationManager.notify(NOTIFICATION_CONTENT_STORE,
                        notification);
                // The id is recorded only after notify is called, so without a NotificationManager
                // the promotion can be tried again.
                shownPromotions.add(promotion.getId());
                settings.setStringSet("shown_promotions", shownPromotions);
            }
        }
    }

    /**
     * Removes the store notification by its fixed id; a null context is ignored.
     */
    public static void cancelNotification(Context context) {
        if (context != null) {
            NotificationManager notificationMgr =
                    (NotificationManager) context.getSystemService(
                            NOTIFICATION_SERVICE);
            if (notificationMgr != null) {
                notificationMgr.cancel(NOTIFICATION_CONTENT_STORE);
            }
        }
    }

    /**
     * Called when the app starts. Re-enables the check receivers if the three-notification cap
     * switched them off and the user still allows sticker notifications, resets the cap counter,
     * and starts an immediate check at most once per TIME_INTERVAL_FOR_STARTUP_CHECK.
     */
    public static void startStickerCheck(Context context) {
        final Settings settings = Settings.getInstance();
        final long currentTime = System.currentTimeMillis();
        long lastCheck = settings.getLong("last_startup_check", 0);
        int noOfShownNotifications = settings.getInteger("sticker_notifications_counts_between_appstarts", 0);
        if (noOfShownNotifications >= 3 && settings.getBool("show_sticker_notifications", true)) {
            setReceiversEnabled(context, true);
        }

        // Resetting the counter lets onStartCommand process checks again.
        settings.setInteger("sticker_notifications_counts_between_appstarts", 0);

        // For example, a last check at 1000 with an interval of 500 starts a check at any time
        // after 1500.
        if (lastCheck + Constants.TIME_INTERVAL_FOR_STARTUP_CHECK < currentTime) {
            //Start the service to run a sticker check now.
            Intent intent = new Intent(ACTION_NOTIFY_CHECK_NEW_STICKERS);
            intent.setClass(context, StickerNotificationService.class);
            context.startService(intent);
            // Stored after the start, so the next app start within the interval skips the
            // immediate check.
            settings.setLong("last_startup_check", currentTime);
        }
    }

    public static void setReceiversEnabled(Context context, boolean enable) {
        sHandler.setReceiversEnabled(context, enable);
    }

    public static void cancelAlarms(Context context) {
        sHandler.clearTrigger(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Settings settings = Settings.getInstance();
        String action = (intent != null) ? intent.getAction() : null;
        int numOfNotificationsShown = settings.getInteger("sticker_notifications_counts_between_appstarts", 0);
        // Three notifications since the last app start stop all checking until startStickerCheck
        // resets the counter: receivers are disabled, the alarm or job is cancelled and the
        // service stops.
        if (numOfNotificationsShown >= 3) {
            setReceiversEnabled(this, false);
            cancelAlarms(this);
            stopSelf();
        } else if (ACTION_NOTIFY_CHECK_NEW_STICKERS.equals(action) ||
                ACTION_NOTIFY_NETWORK_STATUS_CHANGE.equals(action) ||
                ACTION_NOTIFY_RESTART_AFTER_BOOT.equals(action)) {
            //The handler processes all three actions.
            if (!sHandler.handleCommand(this, intent)) {
                stopSelf();
            }
        } else {
            // A null intent or an unknown action stops the service without doing any work.
            stopSelf();
        }

        // Not sticky: the system does not restart the service with a null intent after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Listener that cause a notification to be displayed.
     */
    StickerManager.PromotionsLoadListener createLoadListener() {
        // The returned listener runs the rest of a check. It takes only the first loaded promotion
        // and fetches its icon, plus its banner when it has a banner URI, on a pool thread. It
        // then posts the notification on the main thread.
        final StickerNotificationService context = this;
        return new StickerManager.PromotionsLoadListener() {
            @Override
            public void onPromotionsLoaded(List<Promotion> promotionList) {
                // A null or empty list means there is no promotion and no notification.
                if (promotionList != null && !promotionList.isEmpty()) {
                    final Promotion promotion = promotionList.get(0);
                    //We will fetch logo and banner bitmaps and then display
                    // notification. Note that these operations need non UI thread.
                    new AsyncTask<Void, Void, Pair<Bitmap, Bitmap>>() {
                        @Override
                        protected Pair<Bitmap, Bitmap> doInBackground(Void... params) {
                            return Pair.create(StickerManager.loadPromotionIcon(context, promotion)
                                    , promotion.getBannerUri() != null ? StickerManager.loadPromotionBanner(context, promotion) : null);
                        }

                        @Override
                        protected void onPostExecute(Pair<Bitmap, Bitmap> result) {
                            Settings settings = Settings.getInstance();
                            int notificationShownCount = settings.getInteger("sticker_notifications_counts_between_appstarts", 0);
                            // Only an explicit false blocks the notification, so an unset setting
                            // allows it.
                            boolean showStickerNotifications =
                                    !settings.isExplicitlyFalse("show_sticker_notifications");
                            if (showStickerNotifications) {
                                // The count rises before showNotification runs, even when that
                                // promotion was already shown and is then skipped, so such checks
                                // still count toward the cap of three.
                                settings.setInteger("sticker_notifications_counts_between_appstarts",
                                        notificationShownCount + 1);
                                StickerNotificationService.showNotification(
                                        context, promotion, result.first, result.second);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
    }

    /**
     * Reset the trigger for the next sticker check.
     *
     * @param context Context.
     */
    static void resetStickerCheckTrigger(Context context) {
        // A null context is ignored; otherwise the next check is due one
        // TIME_INTERVAL_NEW_STICKER_CHECK from now.
        if (context != null) {
            sHandler.resetStickerCheckTrigger(context, System.currentTimeMillis() + Constants.TIME_INTERVAL_NEW_STICKER_CHECK);
        }
    }

    /**
     * Receiver that handles network status changed.
     *
     */
    public static class NetworkStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every connectivity change restarts the service, which acts only if a check is
            // waiting; this code enables the receiver only during such waits.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                try {
                    Intent startMonitoringService = new Intent(StickerNotificationService.ACTION_NOTIFY_NETWORK_STATUS_CHANGE);
                    startMonitoringService.setClass(context, StickerNotificationService.class);
                    context.startService(startMonitoringService);
                } catch (SecurityException e) {
                    // A SecurityException from startService is logged rather than crashing the
                    // receiver.
                    Log.e("Sketch", "Failed to start service.", e);
                }
            }
        }

        /**
         * Enable or disable the receiver.
         *
         * @param enabled Boolean flag which indicates if the receiver is to be enabled or disabled.
         */
        public static void setEnabled(Context context, boolean enabled) {
            ComponentName component = new ComponentName(context, NetworkStatusReceiver.class);
            // The state is set through PackageManager, so it persists until set again;
            // DONT_KILL_APP keeps the running app alive.
            context.getPackageManager().setComponentEnabledSetting(component, enabled ?
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

    }

    /**
     * Receiver that starts the service on sticker check alarms and after boot.
     */
    public static class StickerNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The alarm action starts a check; boot completion starts the restore path with
            // ACTION_NOTIFY_RESTART_AFTER_BOOT.
            if (ACTION_NOTIFY_CHECK_NEW_STICKERS.equals(action)) {
                startNotificationService(context, ACTION_NOTIFY_CHECK_NEW_STICKERS);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                startNotificationService(context, ACTION_NOTIFY_RESTART_AFTER_BOOT);
            }
        }

        private void startNotificationService(Context context, String action) {
            try {
                Intent intent = new Intent(action);
                intent.setClass(context, StickerNotificationService.class);
                context.startService(intent);
            } catch (SecurityException e) {
                Log.e("Sketch", "Failed to start service.", e);
            }
        }

        /**
         * Disabling this receiver stops alarms and boot broadcasts from starting the service on
         * the AlarmManager path.
         */
        public static void setEnabled(Context context, boolean enabled) {
            final ComponentName receiver = new ComponentName(context,
                    StickerNotificationReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(
                    receiver,
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
