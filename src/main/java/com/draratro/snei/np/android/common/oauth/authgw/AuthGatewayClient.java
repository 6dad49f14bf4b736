package com.draratro.snei.np.android.common.oauth.authgw;

import com.draratro.snei.np.android.common.oauth.client.OAuthClient;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;

/**
 * Trades a fresh access token for a token of the authorization gateway (a JWS). The request goes
 * through OAuthClient's transport, to the authorization server's gateway endpoint.
 */
public final class AuthGatewayClient {

	private AuthGatewayClient() {
	}

	public static String requestToken(String authUrl, String appServiceVersion, String accessToken, String scope,
			String sdkVersion, String sdkBuild, String locale) throws VersaException {
		return OAuthClient.requestGatewayToken(authUrl, "Bearer " + accessToken,
				"scope", scope, "app_service_version", appServiceVersion, "sdk_version", sdkVersion,
				"sdk_build", sdkBuild, "locale", locale);
	}

	public static String requestAuthToken(String clientId, String sessionId, String accessToken, String redirectUri,
			String realm, String consumerKey, String consumerSecret) throws VersaException {
		return OAuthClient.requestGatewayToken(OAuthClient.getServerUrl("np"), "Bearer " + accessToken,
				"client_id", clientId, "session_id", sessionId, "redirect_uri", redirectUri, "realm", realm,
				"consumer_key", consumerKey, "consumer_secret", consumerSecret);
	}
}
