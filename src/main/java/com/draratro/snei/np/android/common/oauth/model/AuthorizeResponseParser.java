/*
 * Delegates to ResponseParser and re-wraps its result as AuthorizeResponse: parse rejects a null
 * or opaque URI with a VersaProtocolException, and checkStatus throws a VersaServerException when
 * the redirect carries an error parameter.
 */
package com.draratro.snei.np.android.common.oauth.model;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.core.ResponseParser;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;

/**
 * ResponseParser as the WebView flows name it.
 */
public final class AuthorizeResponseParser {

	private AuthorizeResponseParser() {
	}

	public static AuthorizeResponse parse(Uri uri) throws VersaException {
		return new AuthorizeResponse(ResponseParser.parse(uri).getUri());
	}

	public static void checkStatus(AuthorizeResponse response, int status) throws VersaException {
		ResponseParser.verifyResponse(response, status);
	}
}
