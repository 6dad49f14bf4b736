/*
 * Tracks one authentication attempt across four state objects (initial, pending, succeeded,
 * failed), held once in a static map keyed by each state's own id. Each machine holds its current
 * state and an SsoCallbacks listener that states can reach through the package-private getter. A
 * transition runs the old state's exit hook, swaps the current state, then runs the new state's
 * enter hook. Both state methods hold the instance lock.
 */
package com.draratro.snei.np.android.account.oauth.state;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;

import java.util.HashMap;
import java.util.Map;

public class AuthStateMachine {

    /**
     * The key is the state identifier while the value is the state.
     */
    private static final Map<DelegateStateId, AuthState> STATES = new HashMap<DelegateStateId, AuthState>();
    static {
        // Filled once at class load. Each key comes from the state's own getId, so a lookup by id
        // returns the state reporting that id, and every machine shares these four instances.
        AuthState state = new InitialState();
        STATES.put(state.getId(), state);
        state = new PendingState();
        STATES.put(state.getId(), state);
        state = new SucceededState();
        STATES.put(state.getId(), state);
        state = new FailedState();
        STATES.put(state.getId(), state);
    }

    private AuthState currentState;

    private final SsoCallbacks listener;

    /**
     * The initial id is looked up in the shared map, so it should be one of the four registered
     * state ids.
     */
    public AuthStateMachine(DelegateStateId initialId, SsoCallbacks listener) {
        this.currentState = STATES.get(initialId);
        this.listener = listener;
    }

    SsoCallbacks getListener() {
        return listener;
    }

    public synchronized DelegateStateId getState() {
        return currentState.getId();
    }

    /**
     * Moving to the current state is a no-op, and neither hook runs. Otherwise onExit receives the
     * target id, onEnter receives the source id, and both get the same data Bundle. Because the
     * method is synchronized, one transition's hooks never interleave with another's on this
     * machine.
     */
    public synchronized void transitionTo(DelegateStateId targetId, Bundle data) {
        DelegateStateId currentId = currentState.getId();
        if (currentId.equals(targetId)) {
            return;
        }

        AuthState srcState = currentState;
        AuthState dstState = STATES.get(targetId);

        srcState.onExit(this, dstState.getId(), data);
        currentState = dstState;
        dstState.onEnter(this, srcState.getId(), data);
    }
}
