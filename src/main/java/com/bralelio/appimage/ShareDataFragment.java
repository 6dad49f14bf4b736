package com.bralelio.appimage;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * This fragment stores file sharing requests like publish sketch and share with other application,
 * 1) Generate the URI where the sketch image is rendered
 * 2) Redirect the URI to
 *      - application which request the sharing
 *      - publish sketch session
 */
public class ShareDataFragment extends Fragment {
    /**
     * Also used as the fragment tag under which ShareDialogFragment looks up the retained
     * instance.
     */
    public static final String TAG = ShareDataFragment.class.getName();

    private long mSketchId;
    private Uri mUri;
    private final ArrayList<OnShareDataChangeListener> mListeners = new ArrayList<>();

    /**
     * Sketch ids whose URI task is still running, so a repeated request for the same sketch does
     * not start a second render.
     */
    private final ArrayList<Long> mWorkQueue = new ArrayList<>();

    /**
     * Add share data change listener
     *
     * @param listener callback listener
     */
    public void addListener(OnShareDataChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove share data change listener
     *
     * @param listener callback listener
     */
    public void removeListener(OnShareDataChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * create the public accessible URI for current sketch
     *
     * @param appContext context
     * @param sketchId   to generate
     */
    public void createPublicUri(Context appContext, long sketchId) {
        // A repeated call while a task for this sketch is running returns at once; the running
        // task still reports to every registered listener.
        if (mWorkQueue.contains(sketchId)) {
            return;
        }
        mWorkQueue.add(sketchId);

        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... voids) {
                // The cached URI is reused only if it belongs to this sketch and still resolves: a
                // content URI with at least one row, or a non-empty file.
                boolean valid = mSketchId == sketchId && mUri != null;
                if (valid) {
                    if ("content".equalsIgnoreCase(mUri.getScheme())) {
                        Cursor cursor = appContext.getContentResolver().query(mUri, null, null, null, null);
                        valid = cursor != null;
                        if (valid) {
                            valid = cursor.getCount() > 0;
                            cursor.close();
                        }
                    } else {
                        File file = new File(mUri.getPath());
                        valid = file.exists() && file.length() > 0;
                    }
                }
                if (!valid) {
                    // Otherwise the sketch is loaded, rendered and written to the media store, and
                    // that new URI is returned.
                    SketchXmlUtils.SketchLoadResult result = LocalStorage.getInstance(appContext).load(sketchId);
                    if (result != null && result.sketch != null) {
                        Bitmap image = result.sketch.renderToBitmap();
                        return SketchFileUtils.saveToMediaStore(appContext,
                                image,
                                result.sketch.getMetadata().getModifiedDate());
                    }
                    return null;
                }
                return mUri;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // Runs on the main thread. It frees the sketch id for new requests and caches the
                // result for the next validity check.
                mWorkQueue.remove(sketchId);
                mSketchId = sketchId;
                mUri = uri;
                // With no listener left, nobody will use the URI, so the rendered image is deleted
                // right away.
                if (mListeners.isEmpty()) {
                    cleanUp(appContext);
                } else {
                    for (OnShareDataChangeListener listener : mListeners) {
                        listener.onShareUriCreated(mSketchId, mUri);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cleanup share substance
     *
     * @param context to cleanup
     */
    public void cleanUp(Context context) {
        if (mUri != null) {
            // The URI is captured before the background delete, so later changes to mUri do not
            // affect it. A SecurityException is only logged.
            final Uri shareUri = mUri;
            final ContentResolver contentResolver = context.getContentResolver();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    if ("content".equalsIgnoreCase(shareUri.getScheme())) {
                        contentResolver.delete(shareUri, null, null);
                    } else {
                        FileUtils.deleteQuietly(new File(shareUri.getPath()));
                    }
                } catch (SecurityException sEx) {
                    Log.e("Sketch", "Failed to delete temp share URI", sEx);
                }
            });
        }
    }

    /**
     * Listener for share URI changes
     */
    public interface OnShareDataChangeListener {
        /**
         * Share URI for given sketch has been created
         *
         * @param sketchId for URI
         * @param uri      for share
         */
        void onShareUriCreated(long sketchId, Uri uri);
    }
}
