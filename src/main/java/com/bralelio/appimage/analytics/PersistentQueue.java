package com.bralelio.appimage.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton class that manages different named cache queues.
 */
public enum PersistentQueue {

    /**
     * Single enum constant, so one queue registry exists per process.
     */
    INSTANCE();

    private final Map<String, Queue> mQueues = new ConcurrentHashMap<>();

    public static Queue getQueueInstance(String queueName, Context context) {
        return INSTANCE.getQueue(queueName, context);
    }

    /**
     * Get the named cache queue, creating it on first use.
     *
     * @param queueName Cache folder.
     * @return Cache queue.
     */
    private Queue getQueue(String queueName, Context context) {
        // Reads skip the lock; the second lookup under the lock keeps two threads asking for the
        // same name from building two Queues. Only the first caller's context sets the directory.
        Queue queue = mQueues.get(queueName);
        if (queue == null) {
            synchronized (this) {
                queue = mQueues.get(queueName);
                if (queue == null) {
                    queue = new Queue(context, queueName);
                    mQueues.put(queueName, queue);
                }
            }
        }
        return queue;
    }

    private void log(Object... args) {
        UsageAnalytics.guardedLog(PersistentQueue.class, args);
    }

    /**
     * Class used to put and get files from cache.
     */
    public class Queue {

        // Version prefix of the cache file names; files with another
        // prefix are not read back.
        private static final String VERSION_PREFIX = "1";

        // Max number of files allowed.
        private static final int MAX_NBR_FILES = 600;

        // How far back to remove the files. Less than MAX,
        // so that the cache is not trimmed on every put.
        private static final int MAX_NBR_FILES_LEFT = 590;

        // Max number of files to flush per flush call.
        private static final int MAX_NBR_FILES_PER_FLUSH = 60;

        private static final String PREFIX_SEPARATOR = "-";

        private final File mCacheDir;

        private final AtomicBoolean mFlushAdvised = new AtomicBoolean(false);
        /**
         * Also used as the lock that keeps trimming and flushing from running at the same time.
         */
        private final TreeMap<Long, File> mSortedFiles = new TreeMap<>();
        private final AtomicBoolean mIsFlushing = new AtomicBoolean(false);
        private final AtomicLong mLastKey = new AtomicLong(0);

        private long nextKey() {
            while (true) {
                long last = mLastKey.get();
                long next = Math.max(System.currentTimeMillis(), last + 1);
                if (mLastKey.compareAndSet(last, next)) {
                    return next;
                }
            }
        }

        private Queue(Context context, String queueName) {
            mCacheDir = new File(context.getCacheDir(), queueName);
        }

        /**
         * Get the cache directory.
         * Creates the folder if it does not already exist.
         *
         * @return Cache directory.
         */
        private File getCacheDir() {
            // A failed mkdirs is only logged; later listing and writing then run against a missing
            // folder.
            if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
                log("Could not create directory: %s", mCacheDir.getName());
            }
            return mCacheDir;
        }

        /**
         * Put an item into the cache.
         *
         * @param data Item to put into cache.
         */
        public void put(final String data) {
            // Empty data is dropped before any background work starts.
            if (StringUtils.isEmpty(data)) {
                log("No data.");
                return;
            }
            // File work runs on the shared thread pool, so several puts may trim and write at
            // once.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Trimming comes first, and its count goes through getCacheDir, which
                        // creates the folder before the write below uses mCacheDir directly.
                        trimCache();
                        // The name is the version prefix and the current time in milliseconds,
                        // moved forward when needed so each put gets its own name, for
                        // example "1-12345", which sortFiles parses back into a sort key.
                        final String keyName = VERSION_PREFIX
                                + PREFIX_SEPARATOR + Long.toString(nextKey());
                        File file = new File(mCacheDir.getPath(), keyName);
                        if (!FileUtils.writeFile(data, file)) {
                            log("Write file failed");
                        }
                    } catch (IllegalArgumentException e) {
                        log(e.getMessage());
                    }
                    return null;
                }

                private void trimCache() throws IllegalArgumentException {
                    // Check if we need to trim the file cache
                    int cachedCount = getCachedCount();
                    // Set from the count taken before this item is written, at 590 files or more,
                    // even when no trim follows.
                    mFlushAdvised.set(cachedCount >= MAX_NBR_FILES_LEFT);

                    if (cachedCount >= MAX_NBR_FILES) {

                        // Other threads may be waiting here if a flush is running.

                        synchronized (mSortedFiles) {

                            // Counted again under the lock, since another thread may have trimmed
                            // or flushed while this one waited.
                            if (getCachedCount() >= MAX_NBR_FILES) {
                                sortFiles(mSortedFiles, getCacheDir());
                                int count = mSortedFiles.size();
                                // The TreeMap is ordered by timestamp, so the oldest files go
                                // first. Deletion continues until fewer than 590 remain: 600
                                // sorted files lose 11 and leave 589.
                                for (Map.Entry<Long, File> fileEntry : mSortedFiles.entrySet()) {
                                    File toDelete = fileEntry.getValue();

                                    if (count < MAX_NBR_FILES_LEFT) {
                                        break;
                                    }

                                    log("Trim cache delete: %s", toDelete.getName());
                                    FileUtils.deleteQuietly(toDelete);
                                    --count;
                                }
                                // Reports the size sorted before trimming, since the map is not
                                // updated as files are deleted.
                                Analytics.sendEvent("bui_send_failed", "trimCache:" + mSortedFiles.size());
                            }
                        }
                    }
                }

                /**
                 * Get the number of files currently in cache.
                 * @return number of files.
                 */
                private int getCachedCount() {
                    int totalSize = 0;
                    int count = 0;
                    for (File item : FileUtils.listFiles(getCacheDir())) {
                        // The total size is only logged.
                        totalSize += item.length();
                        count++;
                    }
                    log("CACHE: count:%d, total size:%d", count, totalSize);

                    return count;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Check if Cache dir has too many
         * files and needs to flush.
         *
         * @return True if we should
         * consider flushing the cache.
         */
        public boolean flushAdvised() {
            return mFlushAdvised.get();
        }

        /**
         * Pass each item in cache to the callback
         * and delete it from cache once handled.
         *
         * @param callback handle read items.
         */
        public void flush(PersistQueueCallback callback) {
            // If a flush is already running, this call returns at once and does not wait.
            if (mIsFlushing.compareAndSet(false, true)) {
                synchronized (mSortedFiles) {

                    try {
                        sortFiles(mSortedFiles, getCacheDir());
                        // Starts at 1 and is post-incremented, so one call visits at most 60
                        // files, whether or not they are handled.
                        int flushedCount = 1;
                        // Try to flush files that are sorted oldest first
                        for (Map.Entry<Long, File> fileEntry : mSortedFiles.entrySet()) {

                            final File file = fileEntry.getValue();

                            // A file is deleted only when the callback accepts it; rejected files
                            // stay for a later flush.
                            if (callback.onHandleItem(FileUtils.readFile(file))) {
                                if (FileUtils.deleteQuietly(file)) {
                                    log("flushed and deleted %d (%d): %s", flushedCount, mSortedFiles.size(), file.getName());
                                }
                            }

                            if (flushedCount++ >= MAX_NBR_FILES_PER_FLUSH) {
                                break;
                            }
                        }
                    }
                    // If any error occurs, reset the file cache
                    // by deleting the folder.
                    catch (final RuntimeException e) {
                        log("Resetting file cache: %s", e.getMessage());
                        FileUtils.deleteRecursively(mCacheDir.getPath());
                        mSortedFiles.clear();
                    }
                }
                mIsFlushing.set(false);
            }
        }

        /**
         * Sort all files in the given directory.
         *
         * @param filesOut Sorted list of files out.
         * @param toCache  Directory to cache.
         */
        private void sortFiles(TreeMap<Long, File> filesOut, File toCache) {

            filesOut.clear();
            final File[] fileList = FileUtils.listFiles(toCache);

            for (final File file : fileList) {
                final String[] component = file.getName().split(PREFIX_SEPARATOR);
                // Only names with exactly two parts and the current version prefix are queued;
                // other files are logged and left on disk. A non-numeric second part makes
                // Long.valueOf throw.
                if (component.length == 2 && VERSION_PREFIX.equals(component[0])) {
                    // Files with the same timestamp share one key, so only the last one listed is
                    // kept in the map.
                    filesOut.put(Long.valueOf(component[1]), file);
                } else {
                    log("Unexpected filename format: " + file.getName());
                }
            }
        }
    }

    public interface PersistQueueCallback {
        boolean onHandleItem(String item);
    }
}
