package com.draratro.snei.np.android.account.oauth;

/**
 * The NpAccountManager instance was disposed or replaced.
 */
public class InvalidInstanceException extends Exception {

	public InvalidInstanceException(String message) {
		super(message);
	}
}
