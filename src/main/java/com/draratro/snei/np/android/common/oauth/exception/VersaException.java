package com.draratro.snei.np.android.common.oauth.exception;

/**
 * A failed exchange with the authorization server. Network failures use this class itself with a
 * VERSA_NW reason code.
 */
public class VersaException extends NpamException {

	public VersaException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
