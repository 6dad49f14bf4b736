/*
 * An AsyncTask holding a share request's activity, image, collaboration Uri, reply flag and post
 * action. In the background it checks whether ImageUtils reports the image as LANDSCAPE, and that
 * flag reaches onPostExecute on the main thread.
 */
package com.bralelio.appimage.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

@SuppressWarnings("unused")
final class LandscapeCheckTask extends AsyncTask<Void, Void, Boolean> {
    final Activity activity;
    final Uri image, collaborationUri;
    final boolean reply;
    final Runnable postAction;

    LandscapeCheckTask(Activity activity, Uri image, Uri collaborationUri, boolean reply, Runnable postAction) {
        this.activity = activity;
        this.image = image;
        this.collaborationUri = collaborationUri;
        this.reply = reply;
        this.postAction = postAction;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return ImageUtils.getOrientation(activity, image) == ImageUtils.Orientation.LANDSCAPE;
    }

    @Override
    protected void onPostExecute(Boolean landscape) {
    }
}
