package com.draratro.snei.np.android.account.oauth.state;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;

/**
 * A state of AuthStateMachine. The instances are shared by all machines and keep nothing.
 */
public abstract class AuthState {

	public abstract DelegateStateId getId();

	public void onEnter(AuthStateMachine machine, DelegateStateId from, Bundle data) {
	}

	public void onExit(AuthStateMachine machine, DelegateStateId to, Bundle data) {
	}
}
