/*
 * AuthorizationResponse under the WebView flows' names: getCode reads the same single code
 * parameter, and the package-private constructor limits creation to this package, such as
 * AuthorizeResponseParser.
 */
package com.draratro.snei.np.android.common.oauth.model;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.core.AuthorizationResponse;
import com.draratro.snei.np.android.common.oauth.exception.OAuthResponseParserException;

/**
 * AuthorizationResponse as the WebView flows name it.
 */
public class AuthorizeResponse extends AuthorizationResponse {

	AuthorizeResponse(Uri uri) {
		super(uri);
	}

	public String getCode() throws OAuthResponseParserException {
		return getAuthorizationCode();
	}
}
