package com.draratro.snei.np.android.common.oauth.exception;

/**
 * A redirect whose parameters cannot be read.
 */
public class OAuthResponseParserException extends Exception {

	public OAuthResponseParserException(String message) {
		super(message);
	}
}
