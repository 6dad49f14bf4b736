package com.draratro.snei.np.android.account.oauth;

/**
 * No usable SSO type for the request.
 */
public class InvalidSsoTypeException extends Exception {

	public InvalidSsoTypeException(String message) {
		super(message);
	}
}
