/*
 * Wraps the redirect URI from the authorize page and reads its error and code query parameters;
 * ResponseParser builds it once null and opaque URIs have been rejected.
 */
package com.draratro.snei.np.android.common.oauth.core;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.exception.OAuthResponseParserException;

/**
 * The authorize page's redirect back to the app.
 */
public class AuthorizationResponse {

	private final Uri uri;

	public AuthorizationResponse(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public String getError() {
		return uri.getQueryParameter("error");
	}

	public String getAuthorizationCode() throws OAuthResponseParserException {
		// A repeated code parameter fails rather than one being picked; with no code present, null
		// is returned.
		if (uri.getQueryParameters("code").size() > 1) {
			throw new OAuthResponseParserException("More than one code in " + uri);
		}
		return uri.getQueryParameter("code");
	}
}
