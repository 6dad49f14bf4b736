/*
 * Runs sketch storage work as an Android service: saving, temporary saves, screenshots, loading,
 * removal, and sync with a remote store. Each operation is an AsyncTask on one of two
 * single-thread executors. Bound clients call the public methods through LocalBinder. Start
 * intents dispatch delete, sync, upgrade, reset and repair actions in onStartCommand. Tasks built
 * on ServiceTask that are marked foreground add to a shared count of ongoing operations, which
 * keeps a low-priority foreground notification up until the count returns to zero and then stops
 * the service if its task was removed. Full saves and removals end by requesting a sync, and the
 * start and stop of sync runs are announced through broadcasts guarded by a separate counter.
 */
package com.bralelio.appimage.storage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.analytics.UsageAnalyticsService;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.model.SketchSettings;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SketchResourceUploader;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lives through both binding and start intents; START_NOT_STICKY in onStartCommand means the
 * system does not recreate it after a kill unless intents are pending.
 */
public class StorageService extends Service {
    /**
     * Reset the local sync state.
     */
    public static final String ACTION_RESET_SYNC = "com.bralelio.appimage.action.RESET_SYNC";
    /**
     * Check for any duplicates and clean them up.
     */
    public static final String ACTION_REPAIR_SYNC = "com.bralelio.appimage.action.REPAIR_SYNC";
    /**
     * Show the login UI to the user.
     */
    public static final String ACTION_LOGIN = "com.bralelio.appimage.action.LOGIN";
    /**
     * Start upgrade process.
     */
    public static final String ACTION_UPGRADE = "com.bralelio.appimage.action.UPGRADE";
    /**
     * Sync with the server.
     */
    public static final String ACTION_SYNC = "com.bralelio.appimage.action.SYNC";
    /**
     * Extra passed with {@link #ACTION_SYNC} intent: perform a "silent" sync (first check that
     * sync is allowed).
     */
    public static final String EXTRA_SYNC_SILENT = "silent_sync";
    /**
     * Perform delete.
     */
    public static final String ACTION_DELETE = "com.bralelio.appimage.action.DELETE";

    /**
     * Extra of ACTION_DELETE holding a serializable List of Long local sketch ids; a missing value
     * skips the delete.
     */
    public static final String DELETE_SERVICE_ID_LIST_EXTRA = "DELETE_SERVICE_ID_LIST";
    
    /**
     * Sync started (sticky broadcast option).
     */
    public static final String ACTION_SYNC_STARTED = "com.bralelio.appimage.action.SYNC_STARTED";
    /**
     * Sent as a normal broadcast when the last running sync finishes, at the same moment the
     * sticky ACTION_SYNC_STARTED is withdrawn.
     */
    public static final String ACTION_SYNC_STOPPED = "com.bralelio.appimage.action.SYNC_STOPPED";

    /**
     * Sketch was saved (created or updated).
     */
    public static final String ACTION_SKETCH_SAVED = "com.bralelio.appimage.action.SKETCH_SAVED";
    /**
     * Sketch was deleted.
     */
    public static final String ACTION_SKETCH_DELETED = "com.bralelio.appimage.action.SKETCH_DELETED";

    /**
     * Extra of ACTION_SKETCH_DELETED carrying the removed ids as a long array, in the order of the
     * list given to remove.
     */
    public static final String INTENT_EXTRA_SKETCH_IDS = "sketch_ids";

    /**
     * Sync only collaborations.
     */
    public static final String EXTRA_SYNC_COLLABS_ONLY = "sync_collabs_only";

    private static final boolean DEBUG = false;
    /**
     * Ids 301 and 302 serve both as notification ids and as PendingIntent request codes, and
     * differ from the foreground id, so each notification is posted and cancelled on its own.
     */
    private static final int NOTIFICATION_ID_INVALID_TOKEN = 301;
    private static final int NOTIFICATION_ID_SYNC_FAILED = 302;

    /**
     * Id of the progress notification passed to startForeground while client ops are pending.
     */
    private final int NOTIFICATION_ID;
    {
        NOTIFICATION_ID = 1;
    }

    private volatile boolean mTerminate = false;

    private final BlockingQueue<Runnable> mPoolWorkQueue;
    private final BlockingQueue<Runnable> mSyncWorkQueue;
    private final ThreadPoolExecutor mStorageExecutor;
    private final ThreadPoolExecutor mSyncExecutor;
    {
        // The storage queue holds up to 10 waiting tasks; the sync queue holds 1.
        mPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
        mSyncWorkQueue = new LinkedBlockingQueue<Runnable>(1);
        // Core size 0 with max 1 and a bounded queue: a task is queued first, and a single worker
        // thread is created when none exists, so tasks run one at a time in queue order and the
        // thread exits after 30 idle seconds. Once a queue is full the default abort policy throws
        // RejectedExecutionException; for sync that allows roughly one running task plus one
        // waiting, and a further request is rejected.
        mStorageExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, mPoolWorkQueue);
        mSyncExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, mSyncWorkQueue);
    }

    private final IBinder mBinder;
    {
        // Handed to every binding client so they can reach this instance directly.
        mBinder = new LocalBinder();
    }

    /**
     * Assigned in onStartCommand from the LocalStorage singleton; load, save, saveTemp, remove and
     * delete tasks read this field, while upgrade, reset, repair and sync fetch the singleton
     * themselves.
     */
    private LocalStorage mLocalStorage;
    /**
     * Rebuilt on each start command and used by initClientOp when the first foreground op begins.
     */
    private Notification mNotification;

    /**
     * Count of running foreground ServiceTasks; changed in initClientOp and endClientOp, which
     * ServiceTask calls from onPreExecute and from onPostExecute or onCancelled.
     */
    private int mOngoingOps = 0;

    /**
     * Number of sync runs between notifyStartSync and notifyStopSync; changed from the sync worker
     * thread, so every change goes through mSyncLock.
     */
    private volatile int mSyncsStarted = 0;
    private final Object mSyncLock = new Object();

    @Override
    public void onCreate() {
        // Drops any foreground state and its notification before the service does any work.
        stopForeground(true);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binding clears a termination requested by onTaskRemoved, so the service is not
        // stopped when ops drain; foreground is dropped if nothing is running.
        mTerminate = false;
        if (mOngoingOps == 0) {
            stopForeground(true);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        final Resources resources = context.getResources();

        // Init foreground stuff, but only start it if needed.
        mNotification = new Notification.Builder(context)
                .setContentTitle(resources.getString(R.string.sketch_launcher_app_name_txt))
                .setSmallIcon(R.drawable.notification_icon_tint)
                .setAutoCancel(true)
                .setProgress(0,0,true)
                .setPriority(Notification.PRIORITY_MIN)
                .build();

        // Same reset as in onBind: a start intent cancels a termination requested by
        // onTaskRemoved.
        mTerminate = false;
        if (mOngoingOps == 0) {
            stopForeground(true);
        }

        // Resolved on the first start command and kept afterwards.
        if (mLocalStorage == null) {
            mLocalStorage = LocalStorage.getInstance(context);
        }

        if (intent != null){
            if (ACTION_DELETE.equals(intent.getAction())){
                // The extra must be a serializable List whose elements are Long; it is read with
                // an unchecked cast.
                List<Long> deleteIds = (List<Long>) intent.getSerializableExtra(DELETE_SERVICE_ID_LIST_EXTRA);
                if (deleteIds != null){
                    remove(deleteIds);
                }
            } else
            if (ACTION_SYNC.equals(intent.getAction())){
                // Trigger sync.
                boolean silent = intent.getBooleanExtra(EXTRA_SYNC_SILENT, false);
                // Every sync intent is gated by canSync here, while sync itself checks it only for
                // silent requests, so both paths require it.
                if (SyncSettingsHelper.canSync(this)) {
                    sync(silent);
                }
            } else
            if (ACTION_UPGRADE.equals(intent.getAction())){
                // Upgrade, reset and repair share the storage executor with saves, loads and
                // removals, so they run in queue order and never alongside them.
                new UpgradeTask().executeOnExecutor(mStorageExecutor);
            } else
            if (ACTION_RESET_SYNC.equals(intent.getAction())){
                new ResetSyncTask().executeOnExecutor(mStorageExecutor);
            } else
            if (ACTION_REPAIR_SYNC.equals(intent.getAction())){
                new RepairSyncTask().executeOnExecutor(mStorageExecutor);
            }
        }

        // Returned for every intent, including a null one.
        return START_NOT_STICKY;
    }

    public void save(Sketch sketch, SketchSettings settings, StorageSaveCallback callback) {
        // SaveTask runs in foreground, so the service stays in foreground until the save and the
        // sync it triggers finish.
        new SaveTask(sketch, settings, callback).executeOnExecutor(mStorageExecutor);
    }

    public void saveTemp(Sketch sketch, SketchSettings settings, StorageSaveCallback callback) {
        // Unlike save, a temporary save neither broadcasts ACTION_SKETCH_SAVED nor triggers a
        // sync.
        new SaveTempTask(sketch, settings, callback).executeOnExecutor(mStorageExecutor);
    }
    
    public void saveScreenshot(Sketch sketch, StorageSaveCallback callback, boolean compatMode) {
        // The sketch is rendered to a bitmap inside the ScreenshotTask constructor, on the calling
        // thread; compatMode selects the media store branch.
        new ScreenshotTask(sketch, callback, compatMode).executeOnExecutor(mStorageExecutor);
    }

    /**
     * Remove the given local sketches.
     */
    public void remove(List<Long> localSketchIds) {
        // Throws IllegalArgumentException for a null list; the removal broadcasts before storage
        // changes and then requests a non-silent sync.
        new RemoveTask(localSketchIds).executeOnExecutor(mStorageExecutor);
    }

    public void delete(final long localSketchId) {
        // Runs without foreground, broadcast or follow-up sync, unlike remove.
        new ServiceTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mLocalStorage.delete(localSketchId);
                return null;
            }
        }.executeOnExecutor(mStorageExecutor);
    }

    public void load(final Uri uri, StorageLoadCallback callback) {
        // Throws IllegalArgumentException at once for a null uri, before anything is queued.
        new LoadTask(uri, callback).executeOnExecutor(mStorageExecutor);
    }

    public void sync(boolean silent) {
        Context appContext = getApplicationContext();
        // Only silent requests check canSync here.
        if (silent && !SyncSettingsHelper.canSync(appContext)) {
            return;
        }

        // Check login.
        if (Auth.isLoggedIn(appContext) && SyncSettingsHelper.syncAvailable(appContext)) {
            // A new attempt clears an earlier failure notice before trying again.
            cancelSyncFailedNotification();

            // Check token.
            String token = SyncSettingsHelper.getToken();
            if (token != null && SyncSettingsHelper.hasValidToken()) {
                cancelInvalidTokenNotification();
                SyncTask task = new SyncTask(token);
                try {
                    // Records the trigger time and a started flag in Settings before the task is
                    // queued.
                    Settings.getInstance().setLong("sync_time", System.currentTimeMillis());
                    // Mark the sync as started.
                    Settings.getInstance().setBool("sync_started", true);
                    // executeOnExecutor runs onPreExecute on the calling thread before handing the
                    // task to the executor, so by the time a rejection is thrown, initClientOp and
                    // registerListener have already run; the catch block undoes both.
                    task.executeOnExecutor(mSyncExecutor);
                    Analytics.sendEvent("sync_trigger", "task started");
                } catch (RejectedExecutionException ex) {
                    Settings.getInstance().unregisterListener(task);
                    endClientOp();
                    Log.w("Sketch", "Sync task already queued - task rejected.");
                    Analytics.sendEvent("sync_trigger", "task rejected");
                }
            } else {
                // A missing or invalid token posts a notification that opens the login screen
                // instead of starting a task.
                showInvalidTokenNotification();
                Analytics.sendEvent("sync_trigger", "invalid token");
            }
        } else {
            Analytics.sendEvent("sync_trigger", "unavailable");
        }
    }

    /**
     * Receives the load result on the main thread through onPostExecute; nothing is delivered if
     * the task is cancelled.
     */
    public interface StorageLoadCallback {
        public void onLoadComplete(SketchXmlUtils.SketchLoadResult sketchDetails);
    }

    /**
     * Every method is a no-op, so callers override only what they need. onSaveStarted runs on the
     * thread that queued the task, and the id and metadata callbacks are posted through a Handler
     * to that same thread. onSaveComplete runs on the main thread and gets a null Uri when the
     * save failed.
     */
    public static class StorageSaveCallback {
        public void onMetaCreated(SketchMetadata metadata) {}
        public void onSaveStarted() {}
        public void onSaveIdCreated(int id) {}
        public void onSaveComplete(Uri sketchUri) {}
    }

    public class LocalBinder extends Binder{
        /**
         * Returns the enclosing service, so clients in the same process call its methods directly.
         */
        public StorageService getService() {
            return StorageService.this;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Does not stop the service at once: endClientOp stops it when the last foreground op
        // ends, and a running sync sees the flag through isSyncCancelled. A later bind or start
        // clears it.
        mTerminate = true;
        Analytics.sendEvent("task_removed", "task removed");
    }

    /**
     * The first op of a burst puts the service in foreground, and later ones only count. For
     * example, a save followed by its sync moves the count from 0 to 1, which starts foreground,
     * then from 1 to 2.
     */
    private void initClientOp() {
        mOngoingOps++;
        if (mOngoingOps == 1){
            startForeground(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * The last op ending leaves foreground and, if onTaskRemoved set mTerminate, stops the
     * service. Each call must pair with one initClientOp, or the count never returns to zero or
     * falls below it.
     */
    private void endClientOp() {
        mOngoingOps--;
        if (mOngoingOps == 0) {
            stopForeground(true);
            if (mTerminate){
                stopSelf();
            }
        }
    }

    private void showSyncFailedNotification() {
        Context appContext = getApplicationContext();

        Resources res = appContext.getResources();
        // Tapping sends ACTION_SYNC to this service without the silent extra, so onStartCommand
        // checks canSync and then runs a non-silent sync.
        Intent intent = new Intent(ACTION_SYNC);
        intent.setClass(this, StorageService.class);
        PendingIntent contentIntent = PendingIntent.getService(appContext, NOTIFICATION_ID_SYNC_FAILED,
                intent, 0);

        Notification notification = new Notification.Builder(appContext)
                .setContentTitle(res.getString(R.string.notification_title_backup_failed))
                .setContentText(res.getString(R.string.notification_message_backup_failed))
                .setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID_SYNC_FAILED, notification);
    }

    private void cancelSyncFailedNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID_SYNC_FAILED);
    }

    private void showInvalidTokenNotification() {
        Context appContext = getApplicationContext();

        Resources res = appContext.getResources();
        // Implicit activity intent for ACTION_LOGIN; the notification reuses the sync-failure
        // title and text but has its own id.
        Intent intent = new Intent(ACTION_LOGIN);
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, NOTIFICATION_ID_INVALID_TOKEN,
                intent, 0, null);

        Notification notification = new Notification.Builder(appContext)
                .setContentTitle(res.getString(R.string.notification_title_backup_failed))
                .setContentText(res.getString(R.string.notification_message_backup_failed))
                .setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID_INVALID_TOKEN, notification);
    }

    private void cancelInvalidTokenNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID_INVALID_TOKEN);
    }

    private void notifyStartSync() {
        // Only the first of overlapping syncs sends the sticky ACTION_SYNC_STARTED, so receivers
        // registered later still learn that a sync is running.
        synchronized (mSyncLock) {
            mSyncsStarted++;
            if (mSyncsStarted == 1) {
                sendStickyBroadcast(new Intent(ACTION_SYNC_STARTED));
            }
        }
    }

    private void notifyStopSync() {
        // Counterpart of notifyStartSync. With the order start, start, stop, stop, only the last
        // stop withdraws the sticky start broadcast, sends ACTION_SYNC_STOPPED and flushes
        // analytics.
        synchronized (mSyncLock) {
            mSyncsStarted--;
            if (mSyncsStarted == 0) {
                removeStickyBroadcast(new Intent(ACTION_SYNC_STARTED));
                sendBroadcast(new Intent(ACTION_SYNC_STOPPED));
                UsageAnalyticsService.submitFlush(this);
            }
        }
    }
    
    /**
     * Base async task class for all storage service operations.
     */
    private abstract class ServiceTask<T, G, F> extends AsyncTask<T, G, F>{
        /**
         * When true, the task holds one count in mOngoingOps from onPreExecute until onPostExecute
         * or onCancelled, exactly one of which AsyncTask calls.
         */
        private final boolean mForeground;

        ServiceTask() {
            this(false);
        }

        ServiceTask(boolean foreground) {
            mForeground = foreground;
        }

        /**
         * The lifecycle hooks are final so subclasses cannot skip the op bookkeeping; they extend
         * onPre, onPost and onCancel instead.
         */
        @Override
        protected final void onPreExecute() {
            if (mForeground) {
                initClientOp();
            }
            onPre();
        }

        protected void onPre() {}

        @Override
        protected final void onCancelled() {
            if (mForeground) {
                endClientOp();
            }
            onCancel();
        }

        protected void onCancel() {}

        @Override
        protected final void onPostExecute(F result) {
            // onPost runs before endClientOp, so a sync started from onPost raises the count
            // before this task lowers it, and the service stays in foreground with no stop in
            // between.
            onPost(result);
            if (mForeground) {
                endClientOp();
            }
        }

        protected void onPost(F result) {}
    }

    private class LoadTask extends ServiceTask<Void, Void, SketchXmlUtils.SketchLoadResult> {

        private final Uri mUri;
        private final StorageLoadCallback mCallback;

        public LoadTask(Uri uri, StorageLoadCallback callback) {
            if (uri == null) {
                throw new IllegalArgumentException("uri cannot be null");
            }
            mCallback = callback;
            mUri = uri;
        }

        @Override
        protected SketchXmlUtils.SketchLoadResult doInBackground(Void... params) {
            // Takes the last path segment as the id, so a uri ending in /42 loads local sketch 42;
            // a non-numeric segment throws on the worker thread.
            long sketchId = ContentUris.parseId(mUri);
            return mLocalStorage.load(sketchId);
        }

        @Override
        protected void onPost(SketchXmlUtils.SketchLoadResult result) {
            // Without a callback the result is dropped.
            if (mCallback != null) {
                mCallback.onLoadComplete(result);
            }
        }
    }

    private class RemoveTask extends ServiceTask<Void, Void, Void> {

        private final List<Long> mIds;

        public RemoveTask(List<Long> ids) {
            if (ids == null) {
                throw new IllegalArgumentException("ids cannot be null");
            }
            mIds = ids;
        }

        @Override
        protected void onPre() {
            // Runs on the calling thread before the removal is queued, so receivers hear of the
            // deletion before storage changes. Each id is unboxed into the array, so [4, 9]
            // becomes {4, 9}, and the list must hold no null element.
            final Intent intent = new Intent(ACTION_SKETCH_DELETED);
            long[] idsArray = new long[mIds.size()];
            for (int i=0;i<mIds.size();i++) {
                idsArray[i] = mIds.get(i);
            }
            intent.putExtra(INTENT_EXTRA_SKETCH_IDS, idsArray);

            sendBroadcast(intent);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mLocalStorage.remove(mIds, true);
            return null;
        }

        @Override
        protected void onPost(Void result) {
            // A finished removal is followed by a non-silent sync request, which runs in
            // foreground.
            sync(false);
        }
    }

    private class SaveTask extends ServiceTask<Void, Void, Uri> {

        private final Sketch mSketch;
        private final StorageSaveCallback mCallback;
        private Handler mHandler;
        private final SketchSettings mSettings;

        public SaveTask(Sketch sketch, SketchSettings settings, StorageSaveCallback callback) {
            super(true);
            if (sketch == null) {
                throw new IllegalArgumentException("sketch cannot be null");
            }
            mSketch = sketch;
            mSettings = settings;
            mCallback = callback;
            mHandler = null;
        }

        @Override
        protected void onPre() {
            if (mCallback != null) {
                mCallback.onSaveStarted();
                // The Handler binds to the looper of the thread that called save, so the worker
                // can post id and metadata callbacks back to it. It is created only when there is
                // a callback, which matches the null checks below, and then save must be called on
                // a thread with a looper.
                mHandler = new Handler();
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            try {
                // Bridges LocalStorage progress events from the worker thread to mCallback;
                // startTime is not forwarded.
                LocalStorage.LocalStorageSaveCallback callback = new LocalStorage.LocalStorageSaveCallback() {
                    @Override
                    public void onSketchIdCreated(final int sketchId, long startTime) {
                        if (mCallback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onSaveIdCreated(sketchId);
                                }
                            });
                        }
                    }

                    @Override
                    public void onMetaCreated(final SketchMetadata meta) {
                        if (mCallback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onMetaCreated(meta);
                                }
                            });
                        }
                    }
                };

                return mLocalStorage.save(mSketch, mSettings, callback);
            } catch (ContainerError e) {
                Log.e("Sketch", "Failed to save sketch", e);
                return null;
            }
        }

        @Override
        protected void onPost(Uri uri) {
            if (mCallback != null) {
                mCallback.onSaveComplete(uri);
            }

            // ACTION_SKETCH_SAVED goes out after every save attempt, whether it succeeded or not.
            sendBroadcast(new Intent(ACTION_SKETCH_SAVED));
            sync(false);
        }
    }

    private class SaveTempTask extends ServiceTask<Void, Void, Uri> {

        private final Sketch mSketch;
        private final StorageSaveCallback mCallback;
        private Handler mHandler;
        private final SketchSettings mSettings;

        public SaveTempTask(Sketch sketch, SketchSettings settings, StorageSaveCallback callback) {
            super(true);
            mSketch = sketch;
            mSettings = settings;
            mCallback = callback;
        }

        @Override
        protected void onPre() {
            if (mCallback != null) {
                mCallback.onSaveStarted();
                mHandler = new Handler();
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            try {
                // Only metadata is forwarded; the id event is dropped.
                return mLocalStorage.saveTemp(mSketch, mSettings,
                        new LocalStorage.LocalStorageSaveCallback() {
                    @Override
                    public void onSketchIdCreated(int localId, long startTime) {
                        // ignore
                    }

                    @Override
                    public void onMetaCreated(final SketchMetadata meta) {
                        if (mCallback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onMetaCreated(meta);
                                }
                            });
                        }
                    }
                });
            } catch (ContainerError e) {
                Log.e("Sketch", "Failed to save temp sketch", e);
                return null;
            }
        }

        @Override
        protected void onPost(Uri uri) {
            if (mCallback != null) {
                mCallback.onSaveComplete(uri);
            }
        }
    }
    
    private final class ScreenshotTask extends ServiceTask<Void, Void, Uri> {

        private final boolean mAddToMediaStore;
        private final StorageSaveCallback mCallback;
        private final Bitmap mBitmap;

        public ScreenshotTask(Sketch sketch, StorageSaveCallback callback, boolean addToMediaStore) {
            mAddToMediaStore= addToMediaStore;
            if (sketch == null) {
                throw new IllegalArgumentException("sketch cannot be null");
            }
            mCallback = callback;
            // Rendering happens here, on the thread that called saveScreenshot, before the task is
            // queued.
            mBitmap = sketch.renderToBitmap();
        }

        @Override
        protected void onPre() {
            if (mCallback != null) {
                mCallback.onSaveStarted();
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // A null bitmap yields a null Uri; both branches pass the current time in
            // milliseconds.
            if (mBitmap != null) {
                Context ctx = StorageService.this.getApplicationContext();
                if (mAddToMediaStore) {
                    return SketchFileUtils.saveToMediaStore(ctx, mBitmap, System.currentTimeMillis());
                } else {
                    // Save as a public image file, bypassing the media store.
                    Uri fileUri = SketchFileUtils.savePublicImage(mBitmap, System.currentTimeMillis());
                    // The file Uri is converted by FileUtils.getSafeUri before it reaches the
                    // callback.
                    return FileUtils.getSafeUri(ctx, fileUri);
                }
            }
            return null;
        }

        @Override
        protected void onPost(Uri uri) {
            if (mCallback != null) {
                mCallback.onSaveComplete(uri);
            }
        }
    }

    private final class UpgradeTask extends ServiceTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Upgrade, reset and repair fetch the LocalStorage singleton themselves rather than
            // reading mLocalStorage, and none of them runs in foreground.
            LocalStorage.getInstance(getApplicationContext()).upgrade();
            return null;
        }
    }

    private final class ResetSyncTask extends ServiceTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            LocalStorage.getInstance(getApplicationContext()).resetSync();
            return null;
        }
    }

    private final class RepairSyncTask extends ServiceTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                LocalStorage.getInstance(getApplicationContext()).repairSync();
            } catch (Throwable tr) {
                // Any Throwable, including Errors, is logged and reported, so a failed repair ends
                // the task normally instead of propagating out of doInBackground.
                Log.e("Sketch", "Error checking/cleaning up sync duplication", tr);
                Analytics.sendException(tr);
            }
            return null;
        }
    }

    private class SyncTask extends ServiceTask<Void, Void, Boolean> implements Settings.Listener {

        /**
         * Token captured when the sync was requested; it is used for the whole run.
         */
        private final String mToken;

        public SyncTask(String token) {
            super(true);
            if (token == null) {
                throw new IllegalArgumentException("token cannot be null");
            }
            mToken = token;
        }

        @Override
        protected void onPre() {
            // Registered before the task reaches the executor, so a settings change cancels it
            // even while it waits in the queue; onPost or onCancel unregisters it.
            Settings.getInstance().registerListener(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final Context context = getApplicationContext();

            // Checked again because the task may wait behind another sync. Returning here skips
            // notifyStartSync, so no start or stop broadcast is sent.
            if (!SyncSettingsHelper.canSync(context)) {
                return false;
            }

            // Paired with notifyStopSync in the finally block, so the counter stays balanced when
            // the engine throws.
            notifyStartSync();

            try {
                RemoteStorage connection = new RemoteStorage(mToken);
                LocalStorage localStorage = LocalStorage.getInstance(context);
                SketchResourceUploader resUploader = SketchResourceUploader.getInstance(context);
                String currentUserId = SyncSettingsHelper.getUserId();
                SyncEngine engine = new SyncEngine(connection, localStorage, resUploader, currentUserId);
                engine.setHandler(new SyncEngine.SyncHandler() {
                    @Override
                    public boolean isSyncCancelled() {
                        // Lets the engine learn that the task was cancelled, for example by a
                        // settings change, or that the app's task was removed.
                        return isCancelled() || mTerminate;
                    }
                });

                engine.sync();
                return true;
            } catch (SyncEngine.SyncError e) {
                Log.e("Sketch", "Sync failed.", e);
                Analytics.sendException(e);
                showSyncFailedNotification();
            } catch (InvalidTokenError e) {
                Log.e("Sketch", "Sync failed.", e);
                Analytics.sendException(e);
                SyncSettingsHelper.clearToken();

                showInvalidTokenNotification();
            } finally {
                notifyStopSync();
            }
            return false;
        }

        @Override
        protected void onPost(Boolean result) {
            Settings.getInstance().unregisterListener(this);
            if (result != null) {
                // Reports OK or failed to analytics; a cancelled task reports through onCancel
                // instead.
                Analytics.sendEvent("sync_result", result? "OK" : "failed");
            }
        }

        @Override
        protected void onCancel() {
            // Reached instead of onPost after cancel(true), so the listener is removed on this
            // path as well.
            Settings.getInstance().unregisterListener(this);
            Analytics.sendEvent("sync_result", "cancelled");
        }

        @Override
        public void onSettingsChanged(String key) {
            // Cancel sync task if sync setting is switched off.
            if (!SyncSettingsHelper.canSync(getApplicationContext())) {
                // Should be followed by onCancelled().
                cancel(true);
            }
        }
    }
}
