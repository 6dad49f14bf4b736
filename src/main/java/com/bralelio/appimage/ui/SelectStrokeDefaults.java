package com.bralelio.appimage.ui;

import android.os.AsyncTask;

public abstract class SelectStrokeDefaults {
    /**
     * Static form of SelectStroke.finish. finish and onResult run on a worker thread; onFinished
     * runs on the main thread.
     */
    public static void finish(final SelectStrokes.SelectStroke stroke, final SelectStrokes.SelectStroke.OnFinishedCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                stroke.finish();
                callback.onResult();
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                callback.onFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
