package com.draratro.snei.np.android.account.oauth.state;

import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;

/**
 * No account is signed in (the state a task starts in).
 */
class InitialState extends AuthState {

	@Override
	public DelegateStateId getId() {
		return DelegateStateId.SignedOut;
	}
}
