/*
 * Counts tasks in progress and reports each change between idle and busy to a single callback.
 * onTaskStarted fires on the first start after idle, and onTasksComplete fires when the count
 * falls back to zero. Start and stop are synchronized, so the count and the flag change together.
 */
package com.bralelio.appimage.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class LongRunningTaskTracker {

    public interface TaskStateCallback {
        void onTaskStarted();
        void onTasksComplete();
    }

    /**
     * Shared by every tracker, so ids are unique across instances; the first id returned is 2.
     */
    private static final AtomicInteger sId = new AtomicInteger(1);

    private boolean mStarted = false;

    private int mTaskCount = 0;
    private TaskStateCallback mCallback;

    public synchronized int startTask(String description) {
        mTaskCount++;
        if (!mStarted) {
            mStarted = true;
            if (mCallback != null) {
                mCallback.onTaskStarted();
            }
        }

        return sId.incrementAndGet();
    }

    public synchronized void stopTask(int id) {
        // Each stop must match one start; the callback and reset happen only when the count
        // reaches exactly zero.
        mTaskCount--;
        if (mTaskCount == 0) {
            if (mCallback != null) {
                mCallback.onTasksComplete();
            }
            mStarted = false;
        }
    }

    public void setTaskStateCallback(TaskStateCallback callback) {
        mCallback = callback;
    }
}
