package com.draratro.snei.np.android.common.oauth.exception;

/**
 * Checked base of the sign-in library's failures; each carries a reason code (see
 * account.oauth.ReasonCode).
 */
public class NpamException extends Exception {

	private final int reasonCode;

	public NpamException(int reasonCode, Throwable cause) {
		super("reason=0x" + Integer.toHexString(reasonCode), cause);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
