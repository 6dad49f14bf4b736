package com.draratro.snei.np.android.common.oauth.exception;

/**
 * A server answer that could not be used (bad status or content); detail is the low part of a
 * VERSA_PR reason code.
 */
public class VersaProtocolException extends VersaException {

	public VersaProtocolException(int status, int detail) {
		this(status, detail, null);
	}

	public VersaProtocolException(int status, int detail, Throwable cause) {
		super(0x80020000 | detail, cause);
	}
}
