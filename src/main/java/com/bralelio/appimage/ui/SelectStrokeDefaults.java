package com.bralelio.appimage.ui;

import android.os.AsyncTask;

public abstract class SelectStrokeDefaults {
    /**
     * Static form of SelectStroke.finish. finish and onResult run on a worker thread; onFinished
     * runs later on the main thread. The callback must not be null. The thread pool executor lets
     * several finishes run in parallel instead of queuing on AsyncTask's default serial executor.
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
