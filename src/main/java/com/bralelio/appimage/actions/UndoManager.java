package com.bralelio.appimage.actions;

import com.bralelio.appimage.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * The undo stack holds the newest action at its head (push/pop). Pruning removes from the tail,
 * oldest first.
 */
public class UndoManager {

    private static final boolean DEBUG = false;

    public interface UndoListener {
        public void onUndoStateUpdated();
    }

    public interface PrunedListener {
        public void onRemovedAction(Action action);
    }

    public static final int DEFAULT_MAX_STEPS = 100;
    /**
     * 32 MiB, that is 33,554,432 bytes.
     */
    public static final long DEFAULT_MAX_BYTES = 32L << 20;

    private long mMaxBytes = DEFAULT_MAX_BYTES;
    private int mMaxSteps = DEFAULT_MAX_STEPS;
    private final LinkedList<Action> mUndoStack = new LinkedList<Action>();
    private final Stack<Action> mRedoStack = new Stack<Action>();
    private final List<UndoListener> mListeners = new ArrayList<UndoListener>();
    private final List<PrunedListener> mPrunedListener = new ArrayList<PrunedListener>();

    /**
     * Incremented on every add, even when the action is too large to be stored.
     */
    private int mActionIndex;

    /**
     * Change the memory limit for stored {@link Action}s.
     * <p/>
     * The limit is applied the next time an action is added; the least
     * recent steps are removed first.
     *
     * @param maxBytes The new memory limit
     */
    public void setMemoryLimit(long maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be > 0");
        }

        mMaxBytes = maxBytes;
    }

    /**
     * Change the maximum number of steps that can be undone.
     * This does not immediately remove older entries from the stack,
     * but ensures that undo() cannot undo more than that number of steps after
     * each execute().
     *
     * @param maxSteps The new limit of actions to execute.
     */
    public void setMaxUndoSteps(int maxSteps) {
        if (maxSteps <= 0) {
            throw new IllegalArgumentException("maxSteps must be > 0");
        }

        mMaxSteps = maxSteps;
    }

    /**
     * Register a listener that is called every time the undo- or redo-stack
     * changes.
     *
     * @param listener The listener to be registered.
     */
    public void addListener(UndoListener listener) {
        mListeners.add(listener);
    }

    /**
     * Unregister a listener.
     *
     * @param listener The listener to be unregistered.
     */
    public void removeListener(UndoListener listener) {
        mListeners.remove(listener);
    }

    public void addPrunedListener(PrunedListener listener) {
        mPrunedListener.add(listener);
    }

    public void removePrunedListener(PrunedListener listener) {
        mPrunedListener.remove(listener);
    }

    /**
     * Clear undo stack and redo stack.
     */
    public void clear() {
        mUndoStack.clear();
        mRedoStack.clear();
        mActionIndex = 0;
        notifyStateChanged();
    }

    /**
     * Add an action that was already executed to the undo stack.
     *
     * @param newAction the action to add
     */
    public void add(Action newAction) {
        // A new action invalidates everything that could be redone.
        mRedoStack.clear();
        long memUsage = 0;
        // Costs are summed afresh on each add, using each action's current getMemoryCost().
        for (Action act : mUndoStack) {
            memUsage += act.getMemoryCost();
        }

        // Do not store more than max steps
        while (mUndoStack.size() >= mMaxSteps) {
            Action prunedAction = mUndoStack.removeLast();
            memUsage -= prunedAction.getMemoryCost();
            // Listeners are told about each pruned action, oldest first.
            notifyPruned(prunedAction);
        }

        // Do not store more than max bytes
        final long actionCost = newAction.getMemoryCost();
        // The oldest actions are dropped until the new one fits, stopping once the stack is empty.
        while (memUsage + actionCost > mMaxBytes && !mUndoStack.isEmpty()) {
            final Action prunedAction = mUndoStack.removeLast();
            memUsage -= prunedAction.getMemoryCost();
            notifyPruned(prunedAction);
        }

        // If the new action is too expensive to store, forget about it
        if (actionCost <= mMaxBytes) {
            mUndoStack.push(newAction);
        }
        mActionIndex++;

        notifyStateChanged();
    }

    /**
     * Execute the given action and put it on the undo stack.
     * If limit on number of actions on undo stack is reached,
     * the oldest action gets removed.
     *
     * @param action the action to execute and put on undo stack
     */
    public void execute(Action action) {
        action.execute();
        add(action);
    }

    /**
     * Gets the index of the current action
     *
     * @return the index of the current action
     */
    public int getCurrentActionIndex() {
        return mActionIndex;
    }

    /**
     * Is there an action that can be undone?
     *
     * @return true if there is a step to undo
     */
    public boolean canUndo() {
        return !mUndoStack.isEmpty();
    }

    /**
     * Is there an action that can be redone?
     *
     * @return true if there is a step to redo
     */
    public boolean canRedo() {
        return !mRedoStack.isEmpty();
    }

    /**
     * Undo the previous action.
     */
    public void undo() {
        if (canUndo()) {
            undoSingle();
            // The top action is always undone. Insignificant actions beneath it are then undone
            // with it.
            while (canUndo() && !peekUndo().isSignificant()) {
                undoSingle();
            }
            notifyStateChanged();
        }
    }

    private void undoSingle() {
        // undo a single step
        Action action = mUndoStack.pop();
        // The event is sent before the action is undone.
        Analytics.sendEvent("undo", action.getClass().getSimpleName(), action.getMemoryCost());
        mActionIndex--;
        action.undo();
        mRedoStack.push(action);
    }

    public Action peekUndo() {
        return mUndoStack.peek();
    }

    /**
     * Redo the previously undone action.
     */
    public void redo() {
        if (canRedo()) {
            // Insignificant actions are redone first, then one significant action, mirroring
            // undo().
            while (canRedo() && !mRedoStack.peek().isSignificant()) {
                redoSingle();
            }

            if (canRedo()) {
                redoSingle();
            }
            notifyStateChanged();
        }
    }

    public List<Action> getActions() {
        // Returns a copy, newest first.
        return new ArrayList<Action>(mUndoStack);
    }

    private void redoSingle() {
        Action action = mRedoStack.pop();
        action.execute();
        mUndoStack.push(action);
        mActionIndex++;
    }

    /**
     * Gets the history without pruned actions
     *
     * @return an unmodifiable list of the non-pruned actions
     */
    public List<Action> getHistory() {
        // A live read-only view: it reflects later changes and lists newest first.
        return Collections.unmodifiableList(mUndoStack);
    }

    private void notifyStateChanged() {
        for (UndoListener listener : mListeners) {
            listener.onUndoStateUpdated();
        }
    }

    private void notifyPruned(Action pruned) {
        for (PrunedListener pl : mPrunedListener) {
            pl.onRemovedAction(pruned);
        }
    }
}
