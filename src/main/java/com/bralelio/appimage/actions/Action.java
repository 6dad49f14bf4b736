package com.bralelio.appimage.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * A change to a sketch that the {@link UndoManager} can undo and redo. execute() is also the redo.
 */
public abstract class Action {

    public abstract void execute();

    public abstract void undo();

    /**
     * Bytes held only by this action for undo or redo; counted against the undo buffer.
     */
    public long getMemoryCost() {
        return 0L;
    }

    /**
     * An insignificant action is undone and redone together with the significant one next to it.
     */
    public boolean isSignificant() {
        return true;
    }

    /**
     * Names counted by the editor analytics; never null.
     */
    public List<String> getActionInfo() {
        return new ArrayList<String>();
    }
}
