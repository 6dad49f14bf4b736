package com.draratro.snei.np.android.common.oauth.exception;

/**
 * An error the authorization server reported; the error code is the low part of a VERSA_SV
 * reason code.
 */
public class VersaServerException extends VersaException {

	private final int errorCode;

	public VersaServerException(int errorCode) {
		super(0x80030000 | errorCode, null);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
