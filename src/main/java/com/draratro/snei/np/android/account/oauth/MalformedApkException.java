package com.draratro.snei.np.android.account.oauth;

/**
 * The installed account service's package info is unreadable.
 */
public class MalformedApkException extends Exception {

	public MalformedApkException(String message) {
		super(message);
	}
}
