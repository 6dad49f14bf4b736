package com.draratro.snei.np.android.account.oauth.state;

import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;

/**
 * The task was disposed and waits to be released.
 */
class PendingState extends AuthState {

	@Override
	public DelegateStateId getId() {
		return DelegateStateId.Disposed;
	}
}
