/*
 * Marks the SignedIn state and, like the others, keeps AuthState's empty enter and exit hooks.
 */
package com.draratro.snei.np.android.account.oauth.state;

import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;

/**
 * A sign-in succeeded.
 */
class SucceededState extends AuthState {

	@Override
	public DelegateStateId getId() {
		return DelegateStateId.SignedIn;
	}
}
