/*
 * Holds the redirect URI, session ID and extra server query values that VersaClient reads into its
 * page URIs and token forms; each field starts null and is set on its own.
 */
package com.draratro.snei.np.android.common.oauth.client;

import android.os.Bundle;

/**
 * Per-request parameters of VersaClient.
 */
public class AuthorizeOptions {

	private String redirectUri;
	private String sessionId;
	/**
	 * Null adds nothing; otherwise OAuthClient.appendAll appends the keys in sorted order.
	 */
	private Bundle serverOptions;

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Added to the authorize page's query.
	 */
	public void setServerOptions(Bundle serverOptions) {
		this.serverOptions = serverOptions;
	}

	public Bundle getServerOptions() {
		return serverOptions;
	}
}
