/*
 * Static helpers for collaborations: spotting draft ids, building image-cache keys, broadcasting
 * collaboration updates, opening server connections, and starting publishes and downloads. Both
 * publish methods read the sketch on a thread-pool AsyncTask and hand it to the shared Publisher
 * on the main thread. publishSketchForMessenger then waits, through a Publisher listener, for its
 * own publish to finish before sharing to Messenger. copyRemoteSketch enqueues a download with the
 * shared Downloader; its callback imports the file into local storage and then starts a sync.
 * publish and copyRemoteSketch both skip the work when a matching entry is already in progress.
 */
package com.bralelio.appimage.collaboration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.ui.UploadProgressDialog;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FacebookUtils;
import com.bralelio.appimage.utils.FileUtils;

import java.io.File;

public class CollabUtils {

    /**
     * Any collaboration id that starts with this prefix is treated as a draft by isDraft.
     */
    public static final String DRAFT_PREFIX = "draft-";

    /**
     * Put in front of the caller's id to name the download, so a repeated copy of the same id
     * finds the download already running.
     */
    private static final String DOWNLOAD_PREFIX = "local-copy-";

    /**
     * Extra key for the int reason carried by ACTION_COLLAB_UPDATED broadcasts.
     */
    public static final String EXTRA_UPDATE_REASON = "update_reason";

    public static final String EXTRA_COLLABORATION_ID = "collaboration_id";

    public static final String ACTION_COLLAB_UPDATED = "com.bralelio.appimage.action.COLLAB_UPDATED";

    /**
     * A null id is never a draft; for example, "draft-12" is a draft and "12" is not.
     */
    public static boolean isDraft(String collabId) {
        return collabId != null && collabId.startsWith(DRAFT_PREFIX);
    }

    /**
     * Uses the UUID when the sketch has one. Otherwise it joins the thumbnail URI and the modified
     * date with no separator, so editing a sketch gives a new key even if its thumbnail URI stays
     * the same. For example, "thumb/1" with date 500 gives "thumb/1500".
     */
    public static String getSketchPreviewKey(SketchMetadata sketch) {
        if (sketch.hasUuid()) {
            return sketch.getUuid();
        }
        return sketch.getThumbUri().toString() + sketch.getModifiedDate();
    }

    /**
     * For example, "a.png" with timestamp 42 gives "a.png-42".
     */
    public static String createPreviewKey(String previewUrl, long timestamp) {
        return previewUrl + "-" + timestamp;
    }

    /**
     * Listeners for ACTION_COLLAB_UPDATED read the id and the reason from the two EXTRA_ keys
     * above.
     */
    public static void sendUpdateBroadcast(Context context, String collabId, int updateReason) {
        Intent intent = new Intent(ACTION_COLLAB_UPDATED);
        intent.putExtra(EXTRA_COLLABORATION_ID, collabId);
        intent.putExtra(EXTRA_UPDATE_REASON, updateReason);
        context.sendBroadcast(intent);
    }

    /**
     * The server gets the application context, so the connection is not tied to the lifetime of
     * the caller's activity.
     */
    public static CollabServer newServerConnection(Context context) {
        return new RemoteCollabServer(context.getApplicationContext());
    }

    /**
     * Same as above, but the connection is bound to the given feed id.
     */
    public static CollabServer newServerConnection(Context context, String feedId) {
        return new RemoteCollabServer(context.getApplicationContext(), feedId);
    }

    public static int getUnviewedCount(Context context) {
        return 0;
    }

    /**
     * Queries the sketch metadata off the main thread, then enqueues a publish unless the sketch
     * is missing, is already published, or already has an in-progress publish.
     */
    public static void publish(final Context context, final long sketchId) {
        new AsyncTask<Void, Void, SketchMetadata>() {
            @Override
            protected SketchMetadata doInBackground(Void... voids) {
                return LocalStorage.getInstance(context).queryDatabase(sketchId);
            }

            @Override
            protected void onPostExecute(SketchMetadata data) {
                if (data == null || data.isPublished()) {
                    return;
                }
                Publisher publisher = Publisher.getInstance(context);
                Publisher.Publish existing = publisher.findPublish(data);
                // An earlier publish that has finished does not stop a new one from being queued.
                if (existing == null || !existing.inProgress()) {
                    publisher.enqueue(new Publisher.Publish(data));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The wait dialog is shown at once. It is dismissed when the load fails, or when the matching
     * publish finishes while the activity is still alive.
     */
    public static void publishSketchForMessenger(final Activity activity, final long sketchId, final Uri imageUri) {
        // The dialog appears before the sketch loads, so the user sees the wait straight away.
        final UploadProgressDialog progressDialog = UploadProgressDialog.showWaitDialog(activity, null);
        new AsyncTask<Void, Void, SketchXmlUtils.SketchLoadResult>() {
            @Override
            protected SketchXmlUtils.SketchLoadResult doInBackground(Void... voids) {
                return LocalStorage.getInstance(activity).load(sketchId);
            }

            @Override
            protected void onPostExecute(SketchXmlUtils.SketchLoadResult result) {
                // Once the activity is finishing or destroyed, no dialog or toast is touched.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                if (result == null || result.sketch == null) {
                    progressDialog.dismiss();
                    Toast.makeText(activity, R.string.collab_sketch_publish_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                final Publisher publisher = Publisher.getInstance(activity);
                // Unlike publish(), this enqueues without looking for an existing publish of the
                // same sketch.
                final Publisher.Publish publish = new Publisher.Publish(result.sketch.getMetadata());
                publisher.enqueue(publish);
                // The listener is added after enqueue and gets events for every publish, so it has
                // to filter them by id.
                publisher.addListener(new Publisher.PublishListener() {
                    @Override
                    public void onTransferUpdated(Publisher.Publish p) {
                    }

                    @Override
                    public void onTransferFinished(Publisher.Publish p) {
                        // Finish events for other publishes are ignored by matching on this
                        // publish's id.
                        if (!p.id.equals(publish.id)) {
                            return;
                        }
                        // The listener is removed before the activity check, so it is released
                        // even when the activity is already gone.
                        publisher.removeListener(this);
                        if (activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }
                        progressDialog.dismiss();
                        if (!p.isCompleted()) {
                            Toast.makeText(activity, R.string.collab_sketch_publish_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Shares the local image together with the share URI of the finished
                        // collaboration.
                        FacebookUtils.shareCollaborationToMessenger(activity, false, imageUri, p.collab.shareUri, null);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only http and https URIs are downloaded; the id names both the download and its cache file.
     */
    public static void copyRemoteSketch(final Context context,
            Uri uri,
            String id,
            final long createdDate) {
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        if (!"http".equals(scheme)
                && !"https".equals(scheme)) {
            return;
        }

        Downloader downloader = Downloader.getInstance(context);
        // For example, id "abc" gives download id "local-copy-abc".
        final String downloadId = DOWNLOAD_PREFIX + id;
        Downloader.Download existing = downloader.findDownload(downloadId);
        // A download that has already finished does not block a new copy.
        if (existing != null && existing.inProgress()) {
            return;
        }

        Toast.makeText(context, R.string.notification_title_saving, Toast.LENGTH_SHORT).show();
        Downloader.Download download = new Downloader.Download(downloadId, uri.toString(),
                new Downloader.Callback() {
            @Override
            public boolean onFileDownloaded(Downloader.Download download, File file) {
                // The created date comes from the caller, and the modified date is the moment the
                // import happens.
                SketchMetadata metadata = new SketchMetadata();
                metadata.setCreatedDate(createdDate);
                metadata.setModifiedDate(System.currentTimeMillis());

                boolean result = true;
                try {
                    LocalStorage.getInstance(context).importData(file, metadata);
                    // The sync service is only started when importData returns without a
                    // ContainerError.
                    Intent intent = new Intent("com.bralelio.appimage.action.SYNC");
                    intent.setClass(context, StorageService.class);
                    context.startService(intent);
                } catch (ContainerError error) {
                    Log.e("Sketch", "Failed to import downloaded sketch", error);
                    result = false;
                } finally {
                    // The downloaded temp file is deleted whether the import succeeds or throws.
                    FileUtils.deleteQuietly(file);
                }
                // Reports the import outcome back to the Downloader: false after a ContainerError,
                // true otherwise.
                return result;
            }

            @Override
            public String onDownloadRetry(Downloader.Download d, int attemptNumber) {
                // Returns null for every retry attempt, whatever the attempt number.
                return null;
            }
        });

        // The target file sits in the cache directory under sketch-downloads, named by the raw id
        // without the download prefix.
        download.file = new File(context.getCacheDir(), "/sketch-downloads/" + id);
        downloader.enqueue(download);
    }
}
