/*
 * An NpamException carrying a reason code with an optional cause; the one-argument form passes no
 * cause.
 */
package com.draratro.snei.np.android.common.oauth.exception;

public class NpamReasonCodeException extends NpamException {

	public NpamReasonCodeException(int reasonCode) {
		super(reasonCode, null);
	}

	public NpamReasonCodeException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
