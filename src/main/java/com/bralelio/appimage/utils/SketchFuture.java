package com.bralelio.appimage.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link FutureTask} that delivers its final result, and any intermediate results, to listeners. Listeners are
 * called directly when on the looper of the {@link Handler}, otherwise the call is posted to that {@link Handler}.
 * Final result listeners are added with {@link #then(ResultListener)}, intermediate result listeners with
 * {@link #during(ResultListener)}.
 * 
 * @param <T> The type for this result
 */
public class SketchFuture<T> extends FutureTask<T> {
    /**
     * Get notified when a result is available
     * 
     * @param <T> The type for this result
     */
    public interface ResultListener<T> {
        /**
         * Deliver a result to this listener
         * 
         * @param result The result
         */
        void onResult(final T result);
    }

    /**
     * NOT_SET means no intermediate result yet. SET means at least one intermediate result is
     * stored. DONE is final and is only set by done().
     */
    private static final int NOT_SET = 0;

    private static final int SET = 1;

    private static final int DONE = 2;

    private final Handler mHandler;

    private final ConcurrentLinkedQueue<ResultListener<T>> mListeners = new ConcurrentLinkedQueue<ResultListener<T>>();

    private final ConcurrentLinkedQueue<ResultListener<T>> mIntermediateListeners = new ConcurrentLinkedQueue<ResultListener<T>>();

    private final AtomicInteger mRefs = new AtomicInteger(0);

    private volatile T mIntermediateResult;

    private final AtomicInteger mState = new AtomicInteger(NOT_SET);

    /**
     * Create a Future which is already completed with the given result
     * 
     * @param handler The {@link Handler} to deliver the result with
     * @param result The final result
     */
    public SketchFuture(final Handler handler, final T result) {

        // This callable never runs. set(result) completes the task first, and FutureTask.run()
        // does nothing on a task that is already complete.
        super(new Callable<T>() {

            @Override
            public T call() throws Exception {
                return null;
            }
        });
        // Must be assigned before set(result), because set() completes the task and calls done(),
        // which may deliver through mHandler.
        mHandler = handler;

        set(result);
    }

    /**
     * Create a Future
     * 
     * @param handler The {@link Handler} to deliver the result with
     * @param callable The callable to run
     */
    public SketchFuture(final Handler handler, final Callable<T> callable) {

        super(callable);
        mHandler = handler;
    }

    /**
     * Like {@link SketchFuture#SketchFuture(Handler, Callable)} with a {@link Handler} for the current thread
     * 
     * @param callable the callable to create the data
     */
    public SketchFuture(final Callable<T> callable) {

        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one.
        this(new Handler(), callable);
    }

    /**
     * Like {@link SketchFuture#SketchFuture(Handler, Object)} with a {@link Handler} for the current thread
     */
    public SketchFuture(final T result) {

        this(new Handler(), result);
    }

    /**
     * Add a listener that will get the final result. If the future is already done the result is delivered right
     * away.
     * 
     * @param listener The listener to get the result. All listeners will be emitted the same result
     * @return this instance for chaining purposes
     */
    public SketchFuture<T> then(final ResultListener<T> listener) {

        // The listener is queued before isDone() is checked. If completion races with this call,
        // either done() or the call below drains it, and polling ensures it gets the result only
        // once.
        mListeners.offer(listener);
        if (isDone()) {
            done();
        }
        return this;
    }

    /**
     * Add a listener for intermediate results, delivered using {@link #setIntermediateResult(Object)}. If an
     * intermediate result is already available it is delivered to the listener right away. Nothing is added once the
     * future is done.
     * 
     * @param listener The listener which will get the intermediate results
     * @return this instance for chaining
     */
    public SketchFuture<T> during(final ResultListener<T> listener) {

        if (!isDone()) {
            mIntermediateListeners.offer(listener);
            // Re-checked after offering. If done() ran in between, the list is cleared again so no
            // intermediate listener outlives completion.
            if (mState.get() == SET) {
                emitResult(Collections.singletonList(listener), mIntermediateResult);
            } else if (mState.get() == DONE) {
                mIntermediateListeners.clear();
            }
        }
        return this;
    }

    /**
     * Deliver an intermediate result to the intermediate result listeners. Ignored after {@link #done()}
     * 
     * @param intermediateResult The intermediate result
     */
    public void setIntermediateResult(final T intermediateResult) {

        // The second DONE check narrows the window in which an intermediate result could still be
        // emitted after completion.
        if (!(mState.get() == DONE)) {
            mIntermediateResult = intermediateResult;
            mState.compareAndSet(NOT_SET, SET);
            if (!(mState.get() == DONE)) {
                emitIntermediateResult();
            }
        }
    }

    /**
     * Increase the ref count
     * 
     * @return The current ref count
     */
    public int ref() {
        return mRefs.incrementAndGet();
    }

    /**
     * Decrease the ref count
     * 
     * @return The current ref count
     */
    public int deref() {
        return mRefs.decrementAndGet();
    }

    /**
     * @return The current ref count
     */
    public int refs() {
        return mRefs.get();
    }

    @Override
    protected void done() {

        // DONE is published before anything else, so concurrent during() and
        // setIntermediateResult() calls stop adding or emitting.
        mState.set(DONE);
        mIntermediateListeners.clear();
        // The ref count always reads zero once the future is done.
        mRefs.set(0);

        final ArrayList<ResultListener<T>> listeners = new ArrayList<SketchFuture.ResultListener<T>>(mListeners.size());
        // Listeners are drained with poll(), so each one is taken by exactly one done() call, even
        // when then() and completion both call done().
        for (;;) {
            final ResultListener<T> listener = mListeners.poll();
            if (listener == null) {
                break;
            }
            listeners.add(listener);
        }
        if (!listeners.isEmpty()) {
            // Listeners receive null when the task was cancelled or the callable threw. get() does
            // not block here because the task is already complete.
            T result = null;
            if (!isCancelled()) {
                try {
                    result = get();
                } catch (final ExecutionException e) {
                } catch (final InterruptedException e) {
                }
            }
            emitResult(listeners, result);
        }
    }

    /**
     * Emits intermediate results
     */
    private void emitIntermediateResult() {

        final ArrayList<ResultListener<T>> listeners = new ArrayList<SketchFuture.ResultListener<T>>(mIntermediateListeners.size());
        // A snapshot is taken, so listeners added while the result is posted are not part of this
        // delivery.
        listeners.addAll(mIntermediateListeners);
        if (!listeners.isEmpty()) {
            emitResult(listeners, mIntermediateResult);
        }
    }

    /**
     * Takes care of delivering a result to the specified listeners
     * 
     * @param listeners the listeners which will get the result
     * @param result delivered to the listeners
     */
    private void emitResult(final List<ResultListener<T>> listeners, final T result) {

        final Looper myLooper = Looper.myLooper();
        // Listeners run inline only on the handler's own looper thread. Otherwise the call is
        // posted, so they always run on that thread.
        if (null != myLooper && this.mHandler.getLooper() == myLooper) {
            for (final ResultListener<T> listener : listeners) {
                listener.onResult(result);
            }
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (final ResultListener<T> listener : listeners) {
                        listener.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Runs on AsyncTask's shared pool. Results are delivered on the caller's thread, which
     * therefore needs a looper.
     */
    public static <V> SketchFuture<V> execute(final Callable<V> callable) {
        final SketchFuture<V> future = new SketchFuture<V>(callable);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }
}
