package com.draratro.snei.np.android.common.oauth.core;

/**
 * Answer of OAuthClient's token endpoint. extraValue is the id token, sessionToken the token that
 * a later sign-in trades without a browser.
 */
public class TokenResponse {

	public final String accessToken;
	public final long expiresIn;
	public final String tokenType;
	public final String extraValue;
	public final String sessionToken;

	public TokenResponse(String accessToken, long expiresIn, String tokenType, String extraValue,
			String sessionToken) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.tokenType = tokenType;
		this.extraValue = extraValue;
		this.sessionToken = sessionToken;
	}
}
