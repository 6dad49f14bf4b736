/*
 * Groups actions into one undo step. Execute runs them in insertion order and undo runs them
 * backwards, so each child is undone against the state its own execute left. Memory cost and
 * analytics names are summed and concatenated over the children.
 */
package com.bralelio.appimage.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Several actions undone and redone as one step. Undo runs them in reverse order.
 */
public class CompositeAction extends Action {

    private final List<Action> mActions = new ArrayList<Action>();

    public void add(Action action) {
        mActions.add(action);
    }

    /**
     * True when nothing was added; execute and undo then change nothing.
     */
    public boolean isEmpty() {
        return mActions.isEmpty();
    }

    @Override
    public void execute() {
        for (Action action : mActions) {
            action.execute();
        }
    }

    @Override
    public void undo() {
        for (int i = mActions.size() - 1; i >= 0; i--) {
            mActions.get(i).undo();
        }
    }

    @Override
    public long getMemoryCost() {
        long cost = 0;
        for (Action action : mActions) {
            cost += action.getMemoryCost();
        }
        return cost;
    }

    @Override
    public List<String> getActionInfo() {
        List<String> info = new ArrayList<String>();
        for (Action action : mActions) {
            info.addAll(action.getActionInfo());
        }
        return info;
    }
}
