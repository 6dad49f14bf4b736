package com.draratro.snei.np.android.account.oauth.state;

import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;

/**
 * The task was replaced by a newer NpAccountManager and can no longer be used.
 */
class FailedState extends AuthState {

	@Override
	public DelegateStateId getId() {
		return DelegateStateId.Invalidated;
	}
}
