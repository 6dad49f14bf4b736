/*
 * Uploads a locally stored sketch, and optionally its preview image, to remote storage and reports
 * the outcome as an Upload. A call derives a key from the metadata. Under a lock on the shared
 * map, it reuses the future stored for that key or starts a new one on the AsyncTask thread pool,
 * then blocks on it. The task exports the sketch to temp files in the cache dir, sends them with
 * RemoteStorage and then deletes the files. Successful futures stay in the map, so later calls
 * with the same key get the earlier result without uploading again.
 */
package com.bralelio.appimage.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bralelio.appimage.model.SketchMetadata;
import com.bralelio.appimage.storage.ContainerError;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.RemoteStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class SketchResourceUploader {

    /**
     * Outcome of one upload. On success error is null and meta and sketchKey are set, with
     * previewKey null when no preview was requested. On failure only error is set.
     */
    public static class Upload {
        public final SketchMetadata meta;
        public final String sketchKey;
        public final String previewKey;
        public final Throwable error;

        Upload(final SketchMetadata meta, final String sketchKey, final String previewKey) {
            this.meta = meta;
            this.sketchKey = sketchKey;
            this.previewKey = previewKey;
            this.error = null;
        }

        Upload(final Throwable error) {
            this.meta = null;
            this.sketchKey = null;
            this.previewKey = null;
            this.error = error;
        }
    }

    private final HashMap<String, Future<Upload>> mUploads = new HashMap<String, Future<Upload>>();

    private final Context mContext;

    private static SketchResourceUploader sInstance;

    /**
     * Created once and kept for the life of the process. It stores the application context, so the
     * singleton does not keep the caller's Activity alive.
     */
    public static synchronized SketchResourceUploader getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new SketchResourceUploader(context.getApplicationContext());
        }
        return sInstance;
    }

    protected SketchResourceUploader(final Context context) {
        mContext = context;
    }

    /**
     * Blocks the calling thread until the upload finishes. An interruption, or an exception
     * escaping the task, is returned as an error Upload instead of being thrown.
     */
    public Upload uploadWithoutPreview(final SketchMetadata meta, final String token) {
        Future<Upload> task = upload(meta, token, false);

        try {
            return task.get();
        } catch (InterruptedException e) {
            return newUpload(e);
        } catch (ExecutionException e) {
            return newUpload(e);
        }
    }

    public Upload upload(final SketchMetadata meta, final String token) {
        Future<Upload> task = upload(meta, token, true);

        try {
            return task.get();
        } catch (InterruptedException e) {
            return newUpload(e);
        } catch (ExecutionException e) {
            return newUpload(e);
        }
    }

    protected Future<Upload> upload(final SketchMetadata meta, final String token, final boolean includePreviewKey) {
        final String key = calculateKey(meta);

        Future<Upload> upload;
        synchronized (mUploads) {
            // Looked up under the lock, so two callers never start the same upload.
            upload = mUploads.get(key);
            if (upload == null) {
                upload = new FutureTask<Upload>(new Callable<Upload>() {

                    @Override
                    public Upload call() throws Exception {
                        Upload upload = doUpload(meta.getId(), token, includePreviewKey);
                        // Failed uploads are forgotten so they can be retried
                        if (upload.error != null) {
                            synchronized (mUploads) {
                                mUploads.remove(key);
                            }
                        }
                        return upload;
                    }

                });

                mUploads.put(key, upload);
                // put runs before execute and inside the lock. A failing task's remove waits on
                // the same lock, so it finds the entry already stored.
                AsyncTask.THREAD_POOL_EXECUTOR.execute((FutureTask<Upload>) upload);
            }

            return upload;
        }
    }

    /**
     * Returns normally in both outcomes. The three checked errors are caught and wrapped, and the
     * finally block deletes the temp files on success and failure alike, logging but not throwing
     * when a delete fails.
     */
    private Upload doUpload(final int id, final String token, final boolean includePreviewKey) {
        File tmpSketchDataFile = null;
        File tmpTempPreviewFile = null;
        String sketch = null;
        String preview = null;
        SketchMetadata meta = null;
        Throwable error = null;
        try {
            File tmpDir = mContext.getCacheDir();
            tmpSketchDataFile = File.createTempFile("sketch-" + id, ".zip", tmpDir);
            if (includePreviewKey) {
                tmpTempPreviewFile = File.createTempFile("preview-" + id, ".jpg", tmpDir);
            }

            meta = LocalStorage.getInstance(mContext).exportData(id, tmpSketchDataFile, tmpTempPreviewFile);
            RemoteStorage rsi = new RemoteStorage(token);
            sketch = rsi.putResource(tmpSketchDataFile);

            if (includePreviewKey) {
                preview = rsi.putResource(tmpTempPreviewFile);
            }

            // The finally block still runs after this return, so the temp files are already gone
            // when the caller sees the keys.
            return new Upload(meta, sketch, preview);
        } catch (IOException e) {
            error = e;
        } catch (ContainerError e) {
            error = e;
        } catch (InvalidTokenError e) {
            error = e;
        } finally {
            if (tmpSketchDataFile != null && tmpSketchDataFile.exists() && !tmpSketchDataFile.delete()) {
                Log.e("Sketch", "Failed to delete temp: " + tmpSketchDataFile);
            }
            if (tmpTempPreviewFile != null && tmpTempPreviewFile.exists() && !tmpTempPreviewFile.delete()) {
                Log.e("Sketch", "Failed to delete temp: " + tmpTempPreviewFile);

            }
        }
        return newUpload(error);
    }

    /**
     * Builds the dedup key. With uuid "abc", a valid version 3 and modified date 100 it gives
     * "abcv3m100". With uuid "abc" and collab id "x" it gives "abccx". A uuid alone is the key.
     * Without a uuid, id 7 and modified date 100 give "id7m100". Including the modified date means
     * an edited sketch gets a new key.
     */
    private String calculateKey(final SketchMetadata meta) {
        if (meta.hasUuid()) {
            if (meta.hasValidVersion()) {
                return meta.getUuid() + "v" + meta.getVersion() + "m" + meta.getModifiedDate();
            }
            if (StringUtils.isNotEmpty(meta.getCollabId())) {
                return meta.getUuid() + "c" + meta.getCollabId();
            }
            return meta.getUuid();
        }

        if (meta.hasValidId()) {
            return "id" + meta.getId() + "m" + meta.getModifiedDate();
        }

        // Metadata with neither a uuid nor a valid id gives null, which HashMap accepts as a key,
        // so all such uploads share one map entry.
        return null;
    }

    protected static Upload newUpload(final SketchMetadata meta, final String sketchKey, final String previewKey) {
        return new Upload(meta, sketchKey, previewKey);
    }

    protected static Upload newUpload(final Throwable error) {
        return new Upload(error);
    }
}
