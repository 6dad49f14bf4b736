/*
 * Turns incoming push-message extras into feed events and Android notifications, and clears them
 * again. onStartCommand accepts four message types, checkAndShowNotification maps the sub_type to
 * a per-category setting, and showNotification queues a matching CreateNotificationTask on a
 * two-thread pool. Each task loads the acting user, looks in the feed-events content provider for
 * matching rows that still hold a notification id so it can reuse that id and count grouped items,
 * inserts a new row, raises the "has_new_feed_event" flag and, when allowed, posts the
 * notification. The static clear methods run on the AsyncTask pool: they cancel the notifications
 * whose ids are stored, then zero those ids or delete the rows. Request codes and notification ids
 * come from static counters guarded by synchronized methods, because two tasks may run at once.
 */
package com.bralelio.appimage.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.bralelio.appimage.R;
import com.bralelio.appimage.activitylog.FeedItemCache;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.collaboration.CollabActivity;
import com.bralelio.appimage.collaboration.CollabServer;
import com.bralelio.appimage.collaboration.CollabUtils;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.profile.ProfilePreviewActivity;
import com.bralelio.appimage.provider.FeedEventsProvider;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.GlobalFeedItemCache;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The actual work is done within separate tasks that are run
 * from the ExecutorService.
 */
public class FeedNotificationService extends Service {

  /**
   * At most two notification tasks run at the same time; further tasks wait in the fixed pool's
   * queue.
   */
  private static final int THREADS_IN_THREADPOOL = 2;

  /**
   * Created in onCreate and again in onStartCommand if it is null; onDestroy shuts it down and
   * sets it to null.
   */
  private ExecutorService mExecutor;

  /**
   * Gives each PendingIntent its own request code, so FLAG_UPDATE_CURRENT cannot overwrite the
   * extras of an earlier pending intent that has an equal Intent.
   */
  private static int mRequestCount = 1;
  /**
   * Next Android notification id, starting at 154; being static and in memory only, it starts from
   * 154 again whenever the process restarts.
   */
  private static int sNotificationId = 154;

  /**
   * Tasks are queued only for a non-null intent whose "type" extra is one of the four values
   * below; all other messages are dropped without a database row.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
     if (intent != null) {
         // Ensures an executor exists before checkAndShowNotification queues work on it.
         if (mExecutor == null) {
           mExecutor = Executors.newFixedThreadPool(THREADS_IN_THREADPOOL);
         }
         Bundle extras = intent.getExtras();
         if (extras != null && !extras.isEmpty()) {
           String msgType = extras.getString("type");
           // Calling equalsIgnoreCase on the literal means a missing "type" extra (null) simply
           // fails each test instead of throwing.
           if ("published_sketch".equalsIgnoreCase(msgType)
             || "mention".equalsIgnoreCase(msgType)
             || "collab_update".equalsIgnoreCase(msgType)
             || "collaboration-update".equalsIgnoreCase(msgType)) {
           checkAndShowNotification(extras);
           }
         }
     }
    // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
    // redeliver this intent, so tasks still queued are lost.
    return Service.START_NOT_STICKY;
  }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newFixedThreadPool(THREADS_IN_THREADPOOL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
        mExecutor = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized because tasks on both pool threads call it; the post-increment returns the
     * current value, so calls return 1, 2, 3 and so on.
     */
    private static synchronized int nextRequestCode() {
        return mRequestCount++;
    }

    /**
     * Same locking reason as nextRequestCode; the first call returns 154, the next 155.
     */
    private static synchronized int nextNotificationId() {
        return sNotificationId++;
    }

    /**
     * Picks the setting key from sub_type; notify is true unless that setting is explicitly false,
     * so an unset setting still shows notifications. With notify false the task still records the
     * event, it just posts nothing. An unknown sub_type does nothing.
     */
    private void checkAndShowNotification(Bundle extras) {
       String subType = extras.getString("sub_type");
       if ("new_follower".equalsIgnoreCase(subType)) {
         showNotification(extras,
           !Settings.getInstance().isExplicitlyFalse("show_feed_follow_notifications"));
       } else if ("liked".equalsIgnoreCase(subType)) {
         showNotification(extras,
           !Settings.getInstance().isExplicitlyFalse("show_feed_like_notifications"));
       } else if ("new_comment".equalsIgnoreCase(subType)) {
         showNotification(extras,
           !Settings.getInstance().isExplicitlyFalse("show_feed_comment_notifications"));
       } else if ("publish".equalsIgnoreCase(subType)
         || "comment".equalsIgnoreCase(subType)) {
         showNotification(extras,
           !Settings.getInstance().isExplicitlyFalse("show_feed_mentions_notifications"));
       } else if ("new_publish".equalsIgnoreCase(subType)
           || "new_sketch".equalsIgnoreCase(subType)
           || "new_version".equalsIgnoreCase(subType)) {
         showNotification(extras,
           !Settings.getInstance().isExplicitlyFalse("show_collaboration_notifications"));
       }
    }

    /**
     * Chooses the task class from sub_type and hands it the ids from the extras; events whose
     * user_id equals the signed-in user are dropped before any row is written.
     */
    private void showNotification(Bundle extras, boolean notify) {
      String publishId = extras.getString("publish_id");
      String collabId = extras.getString("collab_id");
      String userId = extras.getString("user_id");
      String subType = extras.getString("sub_type");
      String ownerId = extras.getString("owner_id");
      // Ignore events initiated by the current user.
      if (userId != null && userId.equals(SyncSettingsHelper.getUserId())) {
        return;
      }
      CreateNotificationTask task = null;
      if ("liked".equalsIgnoreCase(subType)) {
        task = new CreateLikeNotificationTask(this,
          notify, publishId, userId);
      } else if ("new_comment".equalsIgnoreCase(subType)) {
        task = new CreateCommentNotificationTask(this,
          notify, publishId, userId);
      } else if ("new_follower".equalsIgnoreCase(subType)) {
        task = new CreateFollowNotificationTask(this,
          notify, userId);
      } else if ("comment".equalsIgnoreCase(subType)) {
        task = new CreateMentionCommentNotificationTask(this,
          notify, publishId, ownerId, userId);
      } else if ("publish".equalsIgnoreCase(subType)) {
        task = new CreateMentionTitleNotificationTask(this,
          notify, publishId, ownerId, userId);
      } else if ("new_publish".equalsIgnoreCase(subType)) {
        task = new CreateCollabNotificationTask(this,
          notify, publishId, collabId, userId);
      } else if ("new_version".equalsIgnoreCase(subType)) {
        task = new CreateCollabVersionNotificationTask(this,
          notify, publishId, collabId, userId);
      } else if ("new_sketch".equalsIgnoreCase(subType)) {
        // Legacy "new_sketch" messages carry their ids under different keys, so the two ids are
        // read again.
        publishId = extras.getString("sketch_id");
        collabId = extras.getString("collaboration_id");
        task = new CreateLegacyCollabNotificationTask(this, notify,
          publishId, collabId, userId);
      }
      if (task != null) {
        // Runs the task on a pool thread, because it loads users, feed items and images.
        mExecutor.execute(task);
      }
    }

  /**
   * Cancels every still-showing notification recorded for this collaboration id; rows whose
   * notification_id is already 0 are skipped.
   */
  public static void clearCollabNotification(final Context context, String identifier) {
    Uri uri = Uri.withAppendedPath(FeedEventsProvider.FEED_EVENTS_CONTENT_URI, "group");
    String sel = "collab_id=? AND notification_id!=0";
    clearNotification(context, uri, sel, new String[]{identifier});
  }

  /**
   * Same as clearCollabNotification, but matches on the sketch's publish id.
   */
  public static void clearSketchNotification(final Context context, String identifier) {
    Uri uri = Uri.withAppendedPath(FeedEventsProvider.FEED_EVENTS_CONTENT_URI, "group");
    String sel = "publish_id=? AND notification_id!=0";
    clearNotification(context, uri, sel, new String[]{identifier});
  }

  /**
   * Follow events have no publish id, so they are matched by the follower's user id and the follow
   * type (3), on the plain events URI rather than the "group" one.
   */
  public static void clearUserNotification(final Context context, String userId) {
    String sel = "user_id=? AND notification_id!=0 AND type=?";
    clearNotification(context, FeedEventsProvider.FEED_EVENTS_CONTENT_URI, sel,
      new String[]{userId, String.valueOf(CreateFollowNotificationTask.NOTIFICATION_TYPE)});
  }

  /**
   * Runs on AsyncTask.THREAD_POOL_EXECUTOR with the application context so callers on the main
   * thread do not block. Order matters: the ids are read and cancelled first, because the update
   * that follows sets them to 0 and they could not be found afterwards.
   */
  private static void clearNotification(final Context context, final Uri uri, final String sel,
                                        final String[] args) {
    final Context ctx = context.getApplicationContext();
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      public void run() {
        Cursor cursor = null;
        try {
          // Only the notification_id column is needed, sorted by notification_id.
          cursor = ctx.getContentResolver().query(uri,
            new String[]{"notification_id"},
            sel, args, "notification_id", null);
          if (cursor != null && cursor.moveToFirst()) {
            NotificationManager manager = (NotificationManager)
              ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            int idColIdx = cursor.getColumnIndex("notification_id");
            do {
              manager.cancel(cursor.getInt(idColIdx));
            } while (cursor.moveToNext());
          }
          // Zeroing notification_id marks the row as no longer shown, so a later task's
          // "notification_id!=0" lookup will not reuse this id and starts a new notification;
          // viewed=1 marks it read.
          ContentValues values = new ContentValues();
          values.put("notification_id", 0);
          values.put("viewed", 1);
          ctx.getContentResolver().update(FeedEventsProvider.FEED_EVENTS_CONTENT_URI,
            values, sel, args);
          // The global new-event flag is cleared only when no unread row is left anywhere in the
          // table.
          if (!hasUnreadNotifications(ctx)) {
            Settings.getInstance().setBool("has_new_feed_event", false);
          }
        } finally {
          FileUtils.closeQuietly(cursor);
        }
      }
    });
  }

  /**
   * Cancels every shown feed notification and deletes all feed-event rows.
   */
  public static void removeAllNotifications(final Context context) {
    clearAllNotifications(context, false);
  }

  /**
   * Cancels every shown feed notification but keeps the rows, marking them read.
   */
  public static void clearAllNotifications(final Context context) {
    clearAllNotifications(context, true);
  }

  /**
   * readOnly true keeps the rows and only marks them read; false deletes every row. Any failure is
   * logged and reported instead of escaping the pool thread.
   */
  private static void clearAllNotifications(final Context context, final boolean readOnly) {
    final Context ctx = context.getApplicationContext();
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      public void run() {
        Cursor cursor = null;
        try {
          cursor = ctx.getContentResolver().query(Uri.withAppendedPath(
            FeedEventsProvider.FEED_EVENTS_CONTENT_URI, "group"),
            new String[]{"notification_id"},
            "notification_id!=0", null,
            "notification_id", null);
          if (cursor != null && cursor.moveToFirst()) {
            NotificationManager manager = (NotificationManager)
              ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            int idColIdx = cursor.getColumnIndex("notification_id");
            do {
              manager.cancel(cursor.getInt(idColIdx));
            } while (cursor.moveToNext());
          }
          // Marks read only the rows still tied to a notification; rows with notification_id 0 are
          // left as they are.
          if (readOnly) {
            ContentValues values = new ContentValues();
            values.put("notification_id", 0);
            values.put("viewed", 1);
            ctx.getContentResolver().update(FeedEventsProvider.FEED_EVENTS_CONTENT_URI, values,
              "notification_id!=0", null);
          } else {
            // Also delete the content.
            ctx.getContentResolver().delete(FeedEventsProvider.FEED_EVENTS_CONTENT_URI,
              null, null);
          }
        } catch (Throwable t) {
          // The throwable is logged and sent to Crashlytics; the cursor is still closed in the
          // finally block.
          Log.e("Sketch", "Error clearing notifications", t);
          Analytics.logExceptionToCrashlytics(t);
        } finally {
          FileUtils.closeQuietly(cursor);
        }
      }
    });
  }

  /**
   * Counts rows with viewed=0 across the whole table; a null cursor counts as zero, so the answer
   * is then false.
   */
  private static boolean hasUnreadNotifications(Context context) {
    Cursor cursor = null;
    int count = 0;
    try {
      cursor = context.getContentResolver()
        .query(FeedEventsProvider.FEED_EVENTS_CONTENT_URI, new String[] { "viewed" },
          "viewed=0", null, null);
      count = cursor != null ? cursor.getCount() : 0;
    } finally {
      FileUtils.closeQuietly(cursor);
    }
    return count > 0;
  }

  /**
   * Inner (non-static) class so it can use the service's getString, getResources and
   * getSystemService. run() fixes the order: load user, drop that user's feed cache, find the
   * notification id and item count, then notify. Subclasses give the text and the numeric event
   * type and may override how the item is loaded, grouped, iconed and launched.
   */
  private abstract class CreateNotificationTask implements Runnable {

    protected final Context mContext;
    protected final String mPublishId;
    protected final String mCollabId;
    protected final String mOwnerId;
    protected final String mUserId;
    /**
     * Looks up feed items through the shared global memory cache.
     */
    protected final FeedItemCache mFeedItemCache;
    /**
     * Set by setUserCountAndNotificationId before notify; reusing an existing id makes a repeat
     * event replace the shown notification instead of adding another.
     */
    protected int mNotificationId;
    /**
     * Number of matching rows still tied to a notification; run adds one for the event being
     * posted.
     */
    protected int mItemCount = 0;
    protected final boolean mNotify;
		/**
		 * Filled in by notify from loadItem; getLauncherIntent and the collaboration icon read it,
		 * so they only work after notify has loaded it.
		 */
		protected ItemHolder mItemHolder;

    protected abstract String getContentText(String userName, int sketchCount);

    protected abstract int getNotificationType();

    public CreateNotificationTask(Context context, boolean notify, String publishId,
                                  String collabId, String ownerId, String userId) {
      mContext = context;
      mNotify = notify;
      mPublishId = publishId;
      mCollabId = collabId;
      mOwnerId = ownerId;
      mUserId = userId;
      mFeedItemCache = FeedItemCache.builder()
        .withMemoryCache(GlobalFeedItemCache.getInstance())
        .build();
    }

    /**
     * The owner defaults to the signed-in user, so like and comment tasks look the sketch up in
     * that user's own feed.
     */
    public CreateNotificationTask(Context context, boolean notify, String publishId,
                                  String userId) {
      this(context, notify, publishId, null, SyncSettingsHelper.getUserId(), userId);
    }

    /**
     * The owner is given by the caller; the mention tasks use this form.
     */
    public CreateNotificationTask(Context context, boolean notify, String publishId,
                                  String ownerId, String userId) {
      this(context, notify, publishId, null, ownerId, userId);
    }

    /**
     * Returns null when there is no user or no thumbnail URL, leaving the notification without a
     * large icon.
     */
    protected Bitmap getUserIcon(CollabServer.User user) {
      return (user != null && StringUtils.isNotEmpty(user.thumbUrl))
        ? getIcon(user.id, user.thumbUrl) : null;
    }

    /**
     * Returns null when there is no item or no preview URL.
     */
    protected Bitmap getSketchIcon(ItemHolder item) {
      return (item != null && StringUtils.isNotEmpty(item.previewUrl))
              ? getIcon(item.id, item.previewUrl) : null;
    }

  /**
   * Loads the image through the shared file and memory caches under fileKey (a user or sketch id),
   * asks for the platform's large-icon size and center-crops the result to exactly that size; it
   * returns null if nothing loads.
   */
  private Bitmap getIcon(String fileKey, String uri) {
    ImageLoader loader = ImageLoader.builder(getApplicationContext())
      .withFileCache(GlobalImageFileCache.getInstance(getApplicationContext()))
      .withMemoryCache(GlobalFutureImageCache.getInstance())
      .withHandler(new Handler(Looper.getMainLooper()))
      .build();
    Resources resources = getResources();
    int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(
      Uri.parse(uri), width, height);
    Bitmap bitmap = loader.get(fileKey, request);
    return bitmap != null ? ImageUtils.getCenterCroppedBitmap(bitmap, width, height)
      : null;
  }

  // Opens the profile preview of the notified sketch.
  protected Intent getLauncherIntent() {
    // Reads mItemHolder, so it must not be called before loadItem has succeeded in notify.
    Intent launcherIntent = new Intent(mContext, ProfilePreviewActivity.class);
    launcherIntent.putExtra("refresh_feed_item_cache", true);
    launcherIntent.putExtra("sketch_uuid", mItemHolder.id);
    launcherIntent.putExtra("user_id", mItemHolder.userId);
    launcherIntent.putExtra("launch_direct", true);
    return launcherIntent;
  }

    /**
     * Needs both an owner id and a publish id; the item is fetched from the owner's user feed,
     * keyed by publish id. It returns null otherwise, and the item is never marked legacy here.
     */
    protected ItemHolder loadItem() {
			if (StringUtils.isNotEmpty(mOwnerId) && StringUtils.isNotEmpty(mPublishId)) {
				FeedId ownerFeed = new FeedId(FeedId.FeedType.USER, mOwnerId);
				FeedItem feedItem = mFeedItemCache.get(mPublishId, Pair.create(ownerFeed, mPublishId));
        if (feedItem != null) {
  		    return new ItemHolder(feedItem.id, feedItem.userId, feedItem.collabId,
              feedItem.getThumbUrl());
        }
      }
      return null;
    }

    /**
     * If the item cannot be loaded, the failure is reported and nothing is stored or shown.
     * Otherwise the event row is written first, so later grouping queries see it. The large icon
     * is the sketch preview once more than one item is grouped, for example mItemCount 3, and the
     * acting user's avatar for the first.
     */
    protected void notify(String userId, CollabServer.User user, String contentText) {
			mItemHolder = loadItem();
			if (mItemHolder == null) {
        Analytics.logExceptionToCrashlytics(
          new Exception("Failed to get feed item for notification"));
        return;
      }
      // Insert the event into the database.
      ContentValues values = new ContentValues();
      // The owner and collaboration ids come from the loaded item, not from the message extras.
      values.put("type", getNotificationType());
      values.put("user_id", userId);
      values.put("publish_id", mItemHolder.id);
      values.put("collab_id", mItemHolder.collabId);
      values.put("notification_id", mNotificationId);
      values.put("owner_id", mItemHolder.userId);
      values.put("legacy", mItemHolder.legacy ? 1 : 0);
      mContext.getContentResolver().insert(FeedEventsProvider.FEED_EVENTS_CONTENT_URI,
        values);
      Settings.getInstance().setBool("has_new_feed_event", true);
      if (mNotify) {
        // Construct and send the intent.
        Intent launcherIntent = getLauncherIntent();
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an activity;
        // CLEAR_TOP brings an existing instance of the target to the top.
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A new request code for each notification keeps earlier pending intents with the same
        // target activity from being overwritten.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
          nextRequestCode(), launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Determine the icon.
        Bitmap largeIcon = (mItemCount > 1 ? getSketchIcon(mItemHolder) : getUserIcon(user));
        createNotification(mNotificationId, contentText, largeIcon, pendingIntent);
      }
    }

    /**
     * Worked example: two earlier like rows for sketch X still showing id 160 give id 160 and
     * count 2; the count becomes 3, so the text is the "many" variant with 3 and notification 160
     * is replaced. With notify false the count is not increased, a row is still inserted and no
     * text is built.
     */
    @Override
    public void run() {
      // Load the user.
      CollabServer.User u = CollabUtils.newServerConnection(mContext).loadUser(
        mUserId, CollabServer.CachePolicy.USE_CACHE, 0);
      // Determine the content text.
      String userName = (u != null ? u.name : null);
      // Clear the server cache.
      if (u != null) {
        // Drops the feed client's cached feed for the acting user once the user has loaded.
        FeedClient.get().resetFeedCache(u.id);
      }
      // Must come before notify, since it sets mNotificationId and mItemCount, which notify uses.
      setUserCountAndNotificationId();

      if (mNotify) {
        mItemCount++;
        notify(mUserId, u, getContentText(userName, mItemCount));
      } else {
        notify(mUserId, u, null);
      }
    }

    /**
     * Auto-cancel removes the notification when tapped. Sound is throttled: with last sound time S
     * and interval T, a notification at or before S+T is silent, and a later one plays the default
     * sound and moves S to now.
     */
    protected void createNotification(int notificationId, String contentText, Bitmap largeIcon,
        PendingIntent pendingIntent) {
  		Notification.Builder builder = new Notification.Builder(mContext)
  				.setContentTitle(getString(R.string.sketch_launcher_app_name_txt))
  				.setContentText(contentText).setContentIntent(pendingIntent)
  				.setSmallIcon(R.drawable.notification_icon).setAutoCancel(true);
      // Set the large icon, if there is one.
      if (largeIcon != null) {
        builder.setLargeIcon(largeIcon);
      }
      // Add sound (if permitted by interval)
      long lastSoundInterval = Settings.getInstance().getLong(
          "feed_notification_with_sound_time", 0);
      long now = System.currentTimeMillis();
      if (now > (lastSoundInterval + Constants.TIME_INTERVAL_FEED_NOTIFICATION_SOUND)) {
        builder.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
        Settings.getInstance().setLong("feed_notification_with_sound_time",
            now);
      }
      Notification notification = builder.build();
      NotificationManager manager = (NotificationManager)
          getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting with an id that is already showing replaces that notification rather than adding a
      // new one.
      manager.notify(notificationId, notification);
    }

    /**
     * With a publish id, groups by event type and publish id among rows still showing; with none,
     * it advances the shared counter and resets the count to zero.
     */
    protected void setUserCountAndNotificationId() {
      if (StringUtils.isEmpty(mPublishId)) {
        nextNotificationId();
        mItemCount = 0;
      } else {
        setUserCountAndNotificationId(
          "type=? AND publish_id=? AND notification_id!=0",
          new String[]{String.valueOf(getNotificationType()), mPublishId}
        );
      }
    }

    /**
     * The id comes from the first matching row in the provider's order; the count is the number of
     * matching rows. If there is no row, or the first row's id is 0, a new id is taken from the
     * counter. Example: two rows with id 160 give id 160 and count 2.
     */
    protected void setUserCountAndNotificationId(String selection, String[] selectionArgs) {
      Cursor cursor = null;
      try {
        cursor = mContext.getContentResolver().query(
          FeedEventsProvider.FEED_EVENTS_CONTENT_URI,
          new String[] { "notification_id" },
          selection,
          selectionArgs, null);
        int prevNotificationId = 0;
        if (cursor != null) {
          int colIdx = cursor.getColumnIndex("notification_id");
          if (cursor.moveToFirst()) {
            prevNotificationId = cursor.getInt(colIdx);
          }
          mItemCount = cursor.getCount();
        }
        if (prevNotificationId == 0) {
          mNotificationId = nextNotificationId();
        } else {
          mNotificationId = prevNotificationId;
        }
      } finally {
        FileUtils.closeQuietly(cursor);
      }
    }
  }

  /**
   * Comment events (type 2) on one sketch are grouped into one notification through the base
   * grouping by publish id.
   */
  private class CreateCommentNotificationTask extends CreateNotificationTask {

    private static final int NOTIFICATION_TYPE = 2;

    public CreateCommentNotificationTask(Context context, boolean notify, String publishId,
        String userId) {
      super(context, notify, publishId, userId);
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (sketchCount > 1) {
        contentText = mContext.getString(R.string.notification_comment_many, sketchCount);
      } else if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_comment, userName);
      } else {
        contentText = mContext.getString(R.string.notification_comment_unknown);
      }
      return contentText;
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * Like events (type 1), grouped per sketch just like comments.
   */
  private class CreateLikeNotificationTask extends CreateNotificationTask {

    private static final int NOTIFICATION_TYPE = 1;

    public CreateLikeNotificationTask(Context context, boolean notify, String publishId,
        String userId) {
      super(context, notify, publishId, userId);
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (sketchCount > 1) {
        contentText = mContext.getString(R.string.notification_like_many, sketchCount);
      } else if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_like, userName);
      } else {
        contentText = mContext.getString(R.string.notification_like_unknown);
      }
      return contentText;
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * Follow events (type 3) have no sketch: each gets a new notification id, so follows are never
   * grouped, and tapping opens the follower's profile.
   */
  private class CreateFollowNotificationTask extends CreateNotificationTask {

    private static final int NOTIFICATION_TYPE = 3;

    public CreateFollowNotificationTask(Context context, boolean notify, String userId) {
      super(context, notify, null, userId);
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_new_follower, userName);
      } else {
        contentText = mContext.getString(R.string.notification_follower_unknown);
      }
      return contentText;
    }

    /**
     * Overrides the base version; a new id each time and a count of 0, which run raises to 1.
     */
    protected void setUserCountAndNotificationId() {
      mNotificationId = nextNotificationId();
      mItemCount = 0;
    }

    @Override
    protected void notify(String userId, CollabServer.User user, String contentText) {
      // Insert the event into the database.
      ContentValues values = new ContentValues();
      values.put("type", getNotificationType());
      values.put("user_id", userId);
      values.put("notification_id", mNotificationId);
      mContext.getContentResolver().insert(FeedEventsProvider.FEED_EVENTS_CONTENT_URI,
        values);
      Settings.getInstance().setBool("has_new_feed_event", true);
      // A notification to show.
      if (mNotify) {
        // Construct and send the intent.
        Intent launcherIntent = new Intent(mContext, ProfileActivity.class);
        // The user_id extra is added only when the follower id is non-empty.
        if (StringUtils.isNotEmpty(userId)) {
          launcherIntent.putExtra("user_id", userId);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
            nextRequestCode(), launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = getUserIcon(user);
        createNotification(mNotificationId, contentText, largeIcon, pendingIntent);
      }
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * Comment mentions (type 4) and title mentions (type 5) share one grouping: for a given publish
   * id both types are counted together, so either kind of mention on the same sketch updates one
   * notification.
   */
  private abstract class CreateMentionNotificationTask extends CreateNotificationTask {

    @Override
    protected void setUserCountAndNotificationId() {
      if (StringUtils.isEmpty(mPublishId)) {
        // Without a publish id, every mention row of either type matches, including rows whose
        // notification_id is already 0.
        setUserCountAndNotificationId(
          "type=? OR type=?",
          new String[]{
              String.valueOf(CreateMentionCommentNotificationTask.NOTIFICATION_TYPE),
              String.valueOf(CreateMentionTitleNotificationTask.NOTIFICATION_TYPE)
            }
          );
      } else {
        setUserCountAndNotificationId(
          "(type=? OR type=?) AND publish_id=? AND notification_id!=0",
          new String[]{
              String.valueOf(CreateMentionCommentNotificationTask.NOTIFICATION_TYPE),
              String.valueOf(CreateMentionTitleNotificationTask.NOTIFICATION_TYPE),
              mPublishId
            }
          );
      }
    }

    public CreateMentionNotificationTask(Context context, boolean notify, String publishId,
        String ownerId, String userId) {
      super(context, notify, publishId, ownerId, userId);
    }
  }

  /**
   * Title mentions, type 5; item loading and launching come from the base class.
   */
  private class CreateMentionTitleNotificationTask extends CreateMentionNotificationTask {

    private static final int NOTIFICATION_TYPE = 5;

    public CreateMentionTitleNotificationTask(Context context, boolean notify, String publishId,
        String ownerId, String userId) {
      super(context, notify, publishId, ownerId, userId);
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (sketchCount > 1) {
    	// The counted text is shared with comment mentions, because both types are grouped into
    	// one notification.
    	contentText = mContext.getString(R.string.notification_comment_mention_many, sketchCount);
      } else if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_title_mention, userName);
      } else {
        contentText = mContext.getString(R.string.notification_title_mention_unknown);
      }
      return contentText;
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * Comment mentions, type 4.
   */
  private class CreateMentionCommentNotificationTask extends CreateMentionNotificationTask {

    private static final int NOTIFICATION_TYPE = 4;

    public CreateMentionCommentNotificationTask(Context context, boolean notify, String publishId,
        String ownerId, String userId) {
      super(context, notify, publishId, ownerId, userId);
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (sketchCount > 1) {
        contentText = mContext.getString(R.string.notification_comment_mention_many, sketchCount);
      } else if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_comment_mention, userName);
      } else {
        contentText = mContext.getString(R.string.notification_comment_mention_unknown);
      }
      return contentText;
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * New-publish events in a collaboration (type 6). The item is loaded from the collaboration feed
   * through FeedClient instead of the cache, grouping is by collaboration id rather than sketch,
   * the icon is the sketch preview and tapping opens the collaboration.
   */
  private class CreateCollabNotificationTask extends CreateNotificationTask {

    private static final int NOTIFICATION_TYPE = 6;

    /**
     * Feed type used by loadItem and to set the legacy flag; the legacy subclass changes it in its
     * constructor, before run ever calls loadItem.
     */
    protected FeedId.FeedType mType = FeedId.FeedType.COLLAB;

    public CreateCollabNotificationTask(Context context, boolean notify, String publishId,
        String collabId, String userId) {
      super(context, notify, publishId, collabId, SyncSettingsHelper.getUserId(), userId);
    }

    @Override
    protected ItemHolder loadItem() {
      // Uses the collaboration id as the feed and the publish id as the sketch; the owner id plays
      // no part here.
      FeedItem feedItem = FeedClient.get().loadSketch(new FeedId(mType, mCollabId),
        mPublishId);
      if (feedItem != null) {
        // The legacy flag follows mType; notify stores it in the "legacy" column and
        // getLauncherIntent uses it to pick the collaboration type.
        return new ItemHolder(feedItem.id, feedItem.userId, feedItem.collabId,
            feedItem.getThumbUrl(), mType == FeedId.FeedType.LEGACY_COLLAB);
      }
      return null;
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (sketchCount > 1) {
        contentText = mContext.getString(R.string.notification_my_collab_versions, sketchCount);
      } else if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_my_collab_version,
          userName);
      } else {
        contentText = mContext.getString(R.string.notification_my_collab_version_alt);
      }
      return contentText;
    }

    @Override
    protected Intent getLauncherIntent() {
      // Open the collab activity.
      Intent launcherIntent = new Intent(mContext, CollabActivity.class);
      launcherIntent.putExtra("collaboration_id", mItemHolder.collabId);
      launcherIntent.putExtra("collaboration_type",
        mItemHolder.legacy ? FeedId.FeedType.LEGACY_COLLAB : FeedId.FeedType.COLLAB);
      return launcherIntent;
    }

    @Override
    protected Bitmap getUserIcon(CollabServer.User user) {
      return getSketchIcon(mItemHolder);
    }

    @Override
    protected void setUserCountAndNotificationId() {
      String selection;
      String[] selectionArgs;
      // Without a collaboration id, every row of this type matches, including cleared ones;
      // otherwise only rows for this collaboration still tied to a notification.
      if (StringUtils.isEmpty(mCollabId)) {
        selection = "type=?";
        selectionArgs = new String[]{ String.valueOf(getNotificationType()) };
      } else {
        selection = "type=? AND collab_id=? AND notification_id!=0";
        selectionArgs = new String[]{
          String.valueOf(getNotificationType()), mCollabId
        };
      }
      setUserCountAndNotificationId(selection, selectionArgs);
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * New-version events (type 7); loading, grouping and launching are inherited, but because the
   * type is part of the selection they group apart from type 6.
   */
  private class CreateCollabVersionNotificationTask extends CreateCollabNotificationTask {

    private static final int NOTIFICATION_TYPE = 7;

    public CreateCollabVersionNotificationTask(Context context, boolean notify, String publishId,
        String collabId, String userId) {
      super(context, notify, publishId, collabId, userId);
    }

    @Override
    protected String getContentText(String userName, int sketchCount) {
      String contentText = "";
      if (sketchCount > 1) {
        contentText = mContext.getString(R.string.notification_my_new_versions, sketchCount);
      } else if (StringUtils.isNotEmpty(userName)) {
        contentText = mContext.getString(R.string.notification_my_new_version, userName);
      } else {
        contentText = mContext.getString(R.string.notification_my_new_version_alt);
      }
      return contentText;
    }

    @Override
    protected int getNotificationType() {
      return NOTIFICATION_TYPE;
    }
  }

  /**
   * Legacy collaboration sketches: same type 6 and text as CreateCollabNotificationTask, but
   * loaded from the legacy collaboration feed and flagged legacy.
   */
  private class CreateLegacyCollabNotificationTask extends CreateCollabNotificationTask {

    public CreateLegacyCollabNotificationTask(Context context, boolean notify, String publishId,
        String collabId, String userId) {
      super(context, notify, publishId, collabId, userId);
      // Set after super() because the parent's field initializer sets COLLAB during construction;
      // this assignment replaces it.
      mType = FeedId.FeedType.LEGACY_COLLAB;
    }
  }

  /**
   * Fields of the loaded feed item that notify, the launcher intents and the icon code need:
   * sketch id, owner, collaboration id, preview URL and legacy flag.
   */
  private static class ItemHolder {
		final String id;
		final String userId;
		final String collabId;
    final String previewUrl;
    final boolean legacy;

		/**
		 * Items from a user feed are never legacy.
		 */
		ItemHolder(String id, String userId, String collabId, String previewUrl) {
  	  this(id, userId, collabId, previewUrl, false);
		}

    ItemHolder(String id, String userId, String collabId, String previewUrl, boolean legacy) {
      this.id = id;
      this.userId = userId;
      this.collabId = collabId;
      this.previewUrl = previewUrl;
      this.legacy = legacy;
    }
	}
}
