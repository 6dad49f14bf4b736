package com.draratro.snei.np.android.account.oauth.hide;

/**
 * States of an SSO task's AuthStateMachine.
 */
public enum DelegateStateId {
	SignedOut,
	SignedIn,
	Invalidated,
	Disposed
}
