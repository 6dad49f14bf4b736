/*
 * Deletes the content_details folder under the app's cache directory and everything in it on a
 * background thread; does nothing when the folder is absent.
 */
package com.bralelio.appimage.content;

import android.content.Context;
import android.os.AsyncTask;

import com.bralelio.appimage.utils.FileUtils;

import java.io.File;

public class RemoveDetailsCacheTask extends AsyncTask<Void, Void, Void>   {

    private final Context mContext;

    public RemoveDetailsCacheTask(Context ctx) {
        // Keeps the application context so a pending task does not hold an activity.
        mContext = ctx.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        final File contentDetails = new File(mContext.getCacheDir(), "content_details");
        if (contentDetails.exists()) {
            FileUtils.deleteRecursively(contentDetails.getAbsolutePath());
        }
        return null;
    }
}
