/*
 * Publishes local sketches to the collaboration server in the background, one AsyncTask per
 * request, run on a private pool of two threads. Each Publish wraps a sketch's metadata and is
 * keyed by the sketch id as a decimal string. enqueue drops a finished entry with the same key,
 * refuses one still in progress, then starts a PublishTask. The task registers the Publish as
 * QUEUED, switches it to TRANSFERING, then either creates a collaboration or adds the sketch to
 * one. When it ends it copies the server's metadata back into the Publish and notifies listeners.
 */
package com.bralelio.appimage.collaboration;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.configuration.AppConfig;
import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.GlobalImageFileCache;
import com.bralelio.appimage.utils.Transferrer;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Publisher is a class for publishing collaborations and asynchronously adding sketches to collaborations.
 * It maintains a queue of publishing requests to handle that asynchronously queuing new collaborations
 * or adding sketches to a collaboration is possible.
 */
public class Publisher extends Transferrer<Publisher.Publish> {

    /**
     * Adds no methods of its own; it fixes the listener's type parameter to Publish.
     */
    public interface PublishListener extends TransferListener<Publish> {
    }

    /**
     * @hide
     */
    public static class Publish extends Transfer {
        /**
         * On success this object is overwritten in place with the server's metadata, so holders of
         * the Publish see the published values.
         */
        public final SketchMetadata meta;
        public final boolean reportProgress;
        /**
         * Filled in on the background thread once the server call returns a result; stays null if
         * the publish fails.
         */
        public CollabServer.Collaboration collab;
        /**
         * Set by enqueue; cancel does nothing while it is still null.
         */
        public PublishTask task;

        public Publish(SketchMetadata meta) {
            // The key is the sketch id in decimal, so sketch 42 gets "42", the same form
            // findPublish and remove build for their lookups.
            super(Integer.toString(meta.getId()));
            this.meta = meta;
            this.reportProgress = false;
            this.collab = null;
            this.task = null;
        }
    }

    /**
     * Connection used for both creating collaborations and adding sketches.
     */
    private final CollabServer mServer;
    private final ThreadPoolExecutor mExecutor;
    private final BlockingQueue<Runnable> mWorkQueue;

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static Publisher sInstance = null;

    /**
     * Used as both the core and the maximum pool size, so at most two publishes run at once and
     * the rest wait in the unbounded work queue.
     */
    private static final int MAX_THREADS = 2;
    /**
     * Measured in seconds by the executor below.
     */
    private static final long MAX_IDLE_TIME = 60;

    /**
     * Get the singleton Publisher.
     *
     * @param appCtx Application context
     * @return The singleton Publisher
     */
    public static synchronized Publisher getInstance(Context appCtx) {
        if (sInstance == null) {
            // Only the application context is kept, so the process-wide singleton holds no
            // Activity; the Context argument is read only on the first call.
            appCtx = appCtx.getApplicationContext();
            sInstance = new Publisher(appCtx, CollabUtils.newServerConnection(appCtx));
        }

        return sInstance;
    }

    /**
     * Constructor
     */
    private Publisher(Context appCtx, CollabServer server) {
        super(appCtx);

        mServer = server;
        mWorkQueue = new LinkedBlockingQueue<>();
        mExecutor = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, MAX_IDLE_TIME, TimeUnit.SECONDS, mWorkQueue);
        // Lets even the two core threads exit after 60 idle seconds, so an idle Publisher keeps no
        // threads alive.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Enqueue a new publish operation.
     *
     * @param publish Publish to be queued.
     */
    public void enqueue(Publish publish) {
        // Check if a request is already added in the queue
        Publish current = find(publish.id);
        // A second enqueue for a sketch still queued or transferring throws, while a finished
        // entry is replaced.
        if (current != null) {
            if (current.inProgress()) {
                throw new IllegalStateException("Already queued for publish: " + publish.id);
            }

            // The publish operation is complete and we don't need the info anymore.
            mTransfers.remove(current);
        }

        publish.task = new PublishTask(publish);
        // executeOnExecutor runs onPreExecute at once on the calling thread, so the Publish is
        // already registered when enqueue returns.
        publish.task.executeOnExecutor(mExecutor);
    }

    /**
     * Cancel the publish operation.
     *
     * @param publish Publish to be cancelled.
     */
    public void cancel(Publish publish) {
        if (publish.task != null) {
            // Passing false does not interrupt the thread; the server call sees the flag through
            // the cancel callback, and the task then ends in onCancelled.
            publish.task.cancel(false);
        }
    }

    /**
     * @hide
     */
    private class PublishTask extends AsyncTask<Void, Void, SketchMetadata> {

        private final Publish mPublish;

        public PublishTask(Publish publ) {
            mPublish = publ;
        }

        @Override
        protected void onPreExecute() {
            // Runs before any background work, so listeners see QUEUED first.
            mPublish.state = Transferrer.State.QUEUED;
            mTransfers.add(mPublish);
            notifyUpdate(mPublish);
        }

        @Override
        protected SketchMetadata doInBackground(Void... params) {
            // A task cancelled before it starts returns null, which onCancelled records as FAILED.
            if (isCancelled()) {
                return null;
            }

            SketchMetadata result = null;

            // Lets CollabServer poll this task's cancelled flag during a long transfer.
            CollabServer.IsCancelledCallback cancelCallback = new CollabServer.IsCancelledCallback() {
                @Override
                public boolean isPublishCancelled() {
                    return isCancelled();
                }
            };

            CollabServer.Collaboration collab;
            String collabId = mPublish.meta.getCollabId();
            int sketchId = mPublish.meta.getId();
            Uri thumbUri = mPublish.meta.getThumbUri();
            boolean isDraft = CollabUtils.isDraft(collabId);
            // A null or empty collab id counts as new; a draft id also leads to creating a
            // collaboration.
            boolean isNew = TextUtils.isEmpty(collabId);

            // Triggers onProgressUpdate on the main thread, which switches the state to
            // TRANSFERING.
            publishProgress();

            if (isDraft || isNew) {
                // Create a new collaboration
                collab = mServer.create(mPublish.meta, null, cancelCallback);
                if (collab != null) {
                    collab.viewed = true;
                    // The created collaboration's first sketch stands for this sketch; a draft
                    // keeps its local id so it still matches local storage.
                    result = collab.sketches.get(0);
                    if (isDraft) {
                        result.setId(sketchId);
                    }
                    mPublish.collab = collab;
                }
            } else {
                result = mServer.addSketch(mPublish.meta, null, cancelCallback);
                if (result != null) {
                    // We pretend the added sketch in the result is stored on the client-side, not the
                    // server. We know the ID of the sketch in the collab but it is not the ID we use on the client.
                    result.setId(sketchId);
                    collab = new CollabServer.Collaboration(result.getCollabId());
                    collab.modifiedDate = result.getCreatedDate();
                    collab.shareUri = result.getShareUri();
                    // Combines id and modified date, e.g. "abc" and 1000 give "abc-1000", so a new
                    // modification yields a new preview key.
                    collab.previewKey = collab.id + "-" + collab.modifiedDate;
                    collab.previewUri = result.getThumbUri();
                    collab.likeCount = -1; // Unknown
                    collab.viewed = true;
                    mPublish.collab = collab;
                }
            }

            if (result != null) {
                // A brand-new collaboration that was not a draft skips this step; drafts and
                // additions to existing collaborations get the current time.
                if (isDraft || !isNew) {
                    // Update publish date for new sketch, and created collaboration if it was a draft
                    mPublish.meta.setPublishDate(System.currentTimeMillis());
                    LocalStorage storage = LocalStorage.getInstance(mContext);
                    storage.updatePublishDate(sketchId, mPublish.meta.getPublishDate());
                }

                // Copy thumbnail to image cache
                if (thumbUri != null && FileUtils.fileExist(thumbUri)) {
                    try {
                        // The thumbnail is copied to a randomly named cache file and that copy is
                        // handed to the image cache, leaving the original file in place.
                        File tempFile = new File(mContext.getCacheDir(), UUID.randomUUID().toString());
                        FileUtils.copyFile(thumbUri, tempFile);
                        String key = CollabUtils.getSketchPreviewKey(result);
                        GlobalImageFileCache.getInstance(mContext).take(key, tempFile);
                    } catch (IOException e) {
                        // A failed copy only logs; the publish still counts as successful.
                        Log.w(AppConfig.LOGTAG, "Failed to copy sketch preview to cache");
                    }
                }

                // Force refresh feed
                FeedClient.get().resetFeedCache(result.getCollabId());
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mPublish.state = Transferrer.State.TRANSFERING;
            notifyUpdate(mPublish);
        }

        @Override
        protected void onPostExecute(SketchMetadata result) {
            if (result != null) {
                mPublish.meta.copy(result);
                mPublish.state = State.COMPLETED;
            } else {
                mPublish.state = State.FAILED;
            }

            // Set for both outcomes, marking the progress as full.
            mPublish.completed = mPublish.totalSize;

            Analytics.sendEvent("publish_collaboration", mPublish.state == State.COMPLETED ?
                    "completed" : "failed");
            // The state update is sent before the finish notification.
            notifyUpdate(mPublish);
            notifyFinish(mPublish);
        }

        @Override
        protected void onCancelled(SketchMetadata result) {
            // If the server call finished before the cancel took effect, the returned result is
            // still treated as a completed publish.
            if (result != null) {
                mPublish.meta.copy(result);
                mPublish.state = State.COMPLETED;
            } else {
                mPublish.state = State.FAILED;
            }

            Analytics.sendEvent("publish_collaboration", mPublish.state == State.COMPLETED ?
                    "completed" : "cancelled");
            notifyUpdate(mPublish);
            notifyFinish(mPublish);
        }
    }

    public Publish findPublish(SketchMetadata meta) {
        // Builds the same decimal key as the Publish constructor; a null meta returns null.
        return meta != null ? find(Integer.toString(meta.getId())) : null;
    }

    public Publish findPublish(int sketchId) {
        return find(Integer.toString(sketchId));
    }

    public void remove(SketchMetadata meta) {
        // A null meta is ignored.
        if (meta != null) {
            remove(Integer.toString(meta.getId()));
        }
    }
}
