/*
 * Immutable holder for the token endpoint's answer: access and refresh tokens, expiresIn, id token
 * and granted scope, each set once by the constructor.
 */
package com.draratro.snei.np.android.common.oauth.model;

/**
 * Answer of VersaClient's token endpoint.
 */
public class TokenResult {

	public final String accessToken;
	public final String refreshToken;
	public final long expiresIn;
	public final String idToken;
	public final String scope;

	public TokenResult(String accessToken, String refreshToken, long expiresIn, String idToken, String scope) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
		this.idToken = idToken;
		this.scope = scope;
	}
}
