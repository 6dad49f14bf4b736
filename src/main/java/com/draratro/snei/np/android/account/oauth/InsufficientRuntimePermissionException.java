package com.draratro.snei.np.android.account.oauth;

/**
 * A runtime permission that the SSO type needs is not granted.
 */
public class InsufficientRuntimePermissionException extends Exception {

	public InsufficientRuntimePermissionException(String message) {
		super(message);
	}
}
