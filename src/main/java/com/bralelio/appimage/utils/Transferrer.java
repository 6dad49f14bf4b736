/*
 * Keeps a list of transfers of a subclass type, each found by string id, and notifies registered
 * listeners about changes. Subclasses own the list and call notifyUpdate and notifyFinish as a
 * transfer's state moves. remove notifies the listeners, while purge drops finished entries
 * without notifying them. Each transfer carries its progress counters, its error and a state that
 * marks it in progress, finished or neither.
 */
package com.bralelio.appimage.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Transferrer<T extends Transferrer.Transfer> {
    protected final ArrayList<T> mTransfers;
    protected final Context mContext;

    private final Set<TransferListener<T>> mListeners;

    protected Transferrer(Context c) {
        mListeners = new HashSet<>();
        mTransfers = new ArrayList<>();
        mContext = c;
    }

    /**
     * Linear scan that returns the first match or null; the id argument must be non-null, while a
     * transfer with a null id simply never matches.
     */
    public T find(String id) {
        for (T t : mTransfers)
            if (id.equals(t.id))
                return t;

        return null;
    }

    /**
     * Transfers sharing an id collapse to one entry in the returned set.
     */
    public Set<String> getIds() {
        Set<String> ids = new HashSet<>();
        for (T t : mTransfers)
            ids.add(t.id);

        return ids;
    }

    public List<T> getAll() {
        // Returns a separate list, so callers can iterate it while the transfers change.
        return new ArrayList<>(mTransfers);
    }

    public void remove(String id) {
        T t = find(id);
        if (t != null) {
            mTransfers.remove(t);
            // Listeners get the removed transfer even though it is no longer in the list.
            notifyUpdate(t);
        }
    }

    public void purge() {
        // Walks backwards so each removal does not shift the indices still to be visited.
        for (int i = mTransfers.size()-1; i >= 0; i--)
            if (mTransfers.get(i).isFinished())
                mTransfers.remove(i);
    }

    public void addListener(TransferListener<T> l) {
        mListeners.add(l);
    }

    public void removeListener(TransferListener<T> l) {
        mListeners.remove(l);
    }

    protected void notifyUpdate(T t) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        ArrayList<TransferListener<T>> listeners = new ArrayList<>(mListeners);
        for (TransferListener<T> l : listeners)
            l.onTransferUpdated(t);
    }

    protected void notifyFinish(T t) {
        ArrayList<TransferListener<T>> listeners = new ArrayList<>(mListeners);
        for (TransferListener<T> l : listeners)
            l.onTransferFinished(t);
    }

    public interface TransferListener<T extends Transfer> {
        void onTransferUpdated(T t);
        void onTransferFinished(T t);
    }

    /**
     * NOT_STARTED and PRE_QUEUE count as neither in progress nor finished.
     */
    public enum State {
        NOT_STARTED, PRE_QUEUE, QUEUED, TRANSFERING, COMPLETED, FAILED
    }

    public static abstract class Transfer {
        public static final long UNKNOWN_SIZE = -1;

        public final String id;
        /**
         * Volatile makes state changes visible across threads; the other fields carry no such
         * guarantee.
         */
        public volatile State state;
        /**
         * Stays at -1 until the size becomes known.
         */
        public long totalSize = UNKNOWN_SIZE;
        public long completed;
        public Throwable error;

        public boolean inProgress() {
            return state == State.QUEUED || state == State.TRANSFERING;
        }

        public boolean isFinished() {
            return state == State.COMPLETED || state == State.FAILED;
        }

        public boolean isCompleted() {
            return state == State.COMPLETED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public Transfer(String id) {
            this.id = id;
            state = State.NOT_STARTED;
        }
    }
}
