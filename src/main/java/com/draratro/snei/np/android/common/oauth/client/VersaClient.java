/*
 * Mirrors OAuthClient for the WebView flow against the server that getServerUrl("np") gives, and
 * reuses its request method, path constants and appendAll. It never sends an Authorization header:
 * client_id travels in the form or the query instead. Page URIs and token forms take scope,
 * language and service entity from AuthorizationRequest and redirect URI and session ID from
 * AuthorizeOptions, so callers fill both before building.
 */
package com.draratro.snei.np.android.common.oauth.client;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.model.AuthorizationRequest;
import com.draratro.snei.np.android.common.oauth.model.TokenResult;

import org.json.JSONObject;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the same authorization server for the in-app WebView sign-in, as a public client (no
 * secret) of the production environment.
 */
public final class VersaClient {

	private VersaClient() {
	}

	private static String server() {
		// Computed on each call rather than cached.
		return OAuthClient.getServerUrl("np");
	}

	public static Uri buildAuthorizeUri(String clientId, String responseType, AuthorizationRequest args,
			AuthorizeOptions opt, String state) {
		return authorizeBuilder(clientId, responseType, args, opt, state).build();
	}

	public static Uri buildAuthorizeUriForApp(String clientId, String appId, String responseType,
			AuthorizationRequest args, AuthorizeOptions opt, String state) {
		// app_id comes after the server options, as the last parameter.
		return authorizeBuilder(clientId, responseType, args, opt, state)
				.appendQueryParameter("app_id", appId).build();
	}

	private static Uri.Builder authorizeBuilder(String clientId, String responseType, AuthorizationRequest args,
			AuthorizeOptions opt, String state) {
		// Same fixed order as OAuthClient plus service_entity, ui_locales and session_id; the
		// server options follow, sorted by key.
		final Uri.Builder b = Uri.parse(server() + OAuthClient.AUTHORIZE_PATH).buildUpon()
				.appendQueryParameter("response_type", responseType)
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("redirect_uri", opt.getRedirectUri())
				.appendQueryParameter("scope", args.scopes)
				.appendQueryParameter("service_entity", args.serviceEntity)
				.appendQueryParameter("ui_locales", args.npLanguage)
				.appendQueryParameter("session_id", opt.getSessionId())
				.appendQueryParameter("state", state);
		OAuthClient.appendAll(b, opt.getServerOptions());
		return b;
	}

	public static Uri buildSignOutUri(String clientId, AuthorizationRequest args, AuthorizeOptions opt,
			String state) {
		// The sign-out redirect comes from AuthorizationRequest, while the authorize page takes it
		// from AuthorizeOptions.
		return Uri.parse(server() + OAuthClient.SIGN_OUT_PATH).buildUpon()
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("redirect_uri", args.redirectUri)
				.appendQueryParameter("ui_locales", args.npLanguage)
				.appendQueryParameter("session_id", opt.getSessionId())
				.appendQueryParameter("state", state).build();
	}

	public static TokenResult exchangeAuthorizationCode(String clientId, AuthorizationRequest args,
			AuthorizeOptions opt, String sessionId, String code) throws VersaException {
		final Map<String, String> form = form(clientId, args, opt, sessionId);
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		// A null authorization leaves out the header, so the server identifies the client only by
		// the client_id form field.
		return toTokenResult(OAuthClient.request(server() + OAuthClient.TOKEN_PATH, null, form));
	}

	public static TokenResult refreshAccessToken(String clientId, AuthorizationRequest args,
			AuthorizeOptions opt, String sessionId, String refreshToken) throws VersaException {
		final Map<String, String> form = form(clientId, args, opt, sessionId);
		form.put("grant_type", "refresh_token");
		// Same form as the code exchange, with the refresh grant in place of the code.
		form.put("refresh_token", refreshToken);
		return toTokenResult(OAuthClient.request(server() + OAuthClient.TOKEN_PATH, null, form));
	}

	public static TokenInfo getTokenInfo(String clientId, AuthorizationRequest args, String accessToken)
			throws NpamException, NoSuchAlgorithmException {
		// A GET with the token in the path and client_id in the query, both encoded, since no
		// Basic header carries the client.
		final JSONObject json = OAuthClient.request(server() + OAuthClient.TOKEN_PATH + "/" + Uri.encode(accessToken)
				+ "?client_id=" + Uri.encode(clientId), null, null);
		return new TokenInfo(json.optString("account_id", null), json.optString("account_name", null));
	}

	private static Map<String, String> form(String clientId, AuthorizationRequest args, AuthorizeOptions opt,
			String sessionId) {
		final Map<String, String> form = new TreeMap<String, String>();
		// Fields go out sorted by name, and null ones, such as a missing session ID, are dropped
		// in OAuthClient.request.
		form.put("client_id", clientId);
		form.put("redirect_uri", opt.getRedirectUri());
		form.put("scope", args.scopes);
		// The session_id here is the argument, not the opt.getSessionId() that the page URIs use.
		form.put("session_id", sessionId);
		return form;
	}

	private static TokenResult toTokenResult(JSONObject json) throws VersaException {
		final String accessToken = json.optString("access_token", null);
		if (TextUtils.isEmpty(accessToken)) {
			throw new VersaProtocolException(200, 2);
		}
		// TokenResult takes refresh_token second and keeps the granted scope; a missing expires_in
		// reads as 0.
		return new TokenResult(accessToken, json.optString("refresh_token", null), json.optLong("expires_in"),
				json.optString("id_token", null), json.optString("scope", null));
	}
}
