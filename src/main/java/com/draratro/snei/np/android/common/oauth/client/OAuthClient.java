/*
 * Builds authorize and sign-out page URIs with Uri.Builder and performs the token, token-info and
 * gateway calls through one shared request method. That method sends a GET or a form POST with
 * 30-second timeouts and turns the answer into JSON or a VersaException. Token calls authenticate
 * with HTTP Basic built from the client's ID and secret, while the gateway call takes its
 * Authorization value from the caller. VersaClient and AuthGatewayClient reuse request, the path
 * constants and appendAll, so changes to these affect them too.
 */
package com.draratro.snei.np.android.common.oauth.client;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.bralelio.appimage.utils.SystemProperties;
import com.draratro.snei.np.android.common.oauth.core.ClientInfo;
import com.draratro.snei.np.android.common.oauth.core.TokenResponse;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Client of the account authorization server (OAuth 2.0) used by the browser sign-in: authorize
 * and sign-out pages, the token endpoint and the account behind a token. The server's address is
 * the device property config.sketch.auth_url, like the app's own services take theirs.
 */
public final class OAuthClient {

	/**
	 * The %s takes the environment prefix from getServerUrl: empty for production, or a sub-domain
	 * followed by a dot.
	 */
	private static final String DEFAULT_SERVER_URL = "https://auth.api.%ssonyentertainmentnetwork.com";
	static final String AUTHORIZE_PATH = "/2.0/oauth/authorize";
	static final String TOKEN_PATH = "/2.0/oauth/token";
	static final String SIGN_OUT_PATH = "/2.0/oauth/logout";
	static final String GATEWAY_PATH = "/2.0/authgw/token";

	private OAuthClient() {
	}

	/**
	 * The server for env: "np", null or empty is the production one, any other value names a
	 * sub-domain (as in AccountUrls).
	 */
	public static String getServerUrl(String env) {
		// For env "qa" the prefix is "qa.", placed in front of the default host name; for "np",
		// null or "" nothing is inserted.
		final String prefix = (TextUtils.isEmpty(env) || env.equals("np")) ? "" : env + ".";
		// The formatted default is passed as the fallback value of the property lookup.
		return SystemProperties.get("config.sketch.auth_url", String.format(DEFAULT_SERVER_URL, prefix));
	}

	public static Uri buildAuthorizeUri(String authUrl, String responseType, ClientInfo client,
			RequestOptions options, String state) {
		return authorizeBuilder(authUrl, responseType, client, options, state).build();
	}

	public static Uri buildAuthorizeUri(String authUrl, String duid, String responseType, ClientInfo client,
			RequestOptions options, String state) {
		// duid is added after the extra parameters, so it is the last query parameter.
		return authorizeBuilder(authUrl, responseType, client, options, state)
				.appendQueryParameter("duid", duid).build();
	}

	private static Uri.Builder authorizeBuilder(String authUrl, String responseType, ClientInfo client,
			RequestOptions options, String state) {
		// The fixed parameters come first in this order, then the extras sorted by key.
		final Uri.Builder b = Uri.parse(authUrl + AUTHORIZE_PATH).buildUpon()
				.appendQueryParameter("response_type", responseType)
				.appendQueryParameter("client_id", client.clientId)
				.appendQueryParameter("redirect_uri", client.redirectUrl)
				.appendQueryParameter("scope", options.getScope())
				.appendQueryParameter("state", state);
		appendAll(b, options.getExtraParams());
		return b;
	}

	public static Uri buildSignOutUri(String authUrl, ClientInfo client, RequestOptions options, String state) {
		return Uri.parse(authUrl + SIGN_OUT_PATH).buildUpon()
				.appendQueryParameter("client_id", client.clientId)
				.appendQueryParameter("state", state).build();
	}

	/**
	 * Trades the code of a browser redirect.
	 */
	public static TokenResponse exchangeBrowserAuthCode(String authUrl, ClientInfo client, RequestOptions options,
			String appServiceVersion, String code) throws VersaException {
		final Map<String, String> form = tokenForm(client, options, appServiceVersion);
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		// The Basic header carries the client credentials; grant_type and code join the shared
		// redirect_uri, scope and app_service_version fields.
		return toTokenResponse(request(authUrl + TOKEN_PATH, basic(client), form));
	}

	/**
	 * Trades the session token that an earlier sign-in saved, without a browser.
	 */
	public static TokenResponse exchangeAuthCode(String authUrl, ClientInfo client, RequestOptions options,
			String appServiceVersion, String sessionToken) throws VersaException {
		final Map<String, String> form = tokenForm(client, options, appServiceVersion);
		form.put("grant_type", "refresh_token");
		// The saved session token is sent as a refresh_token grant rather than as a code.
		form.put("refresh_token", sessionToken);
		return toTokenResponse(request(authUrl + TOKEN_PATH, basic(client), form));
	}

	public static AccountInfo fetchAccountInfo(String authUrl, ClientInfo client, String accessToken)
			throws NpamException, NoSuchAlgorithmException {
		// A null form makes this a GET; the access token is path-encoded into the token URL.
		final JSONObject json = request(authUrl + TOKEN_PATH + "/" + Uri.encode(accessToken), basic(client), null);
		// Missing fields become null instead of failing.
		return new AccountInfo(json.optString("account_id", null), json.optString("account_name", null));
	}

	/**
	 * POST to the gateway endpoint with the given name/value pairs; the answer's "token".
	 */
	public static String requestGatewayToken(String serverUrl, String authorization, String... nameValues)
			throws VersaException {
		final Map<String, String> form = new TreeMap<String, String>();
		// Reads names and values in pairs; with an odd count the last name has no value and is
		// dropped, e.g. five arguments give two fields.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			form.put(nameValues[i], nameValues[i + 1]);
		}
		final String token = request(serverUrl + GATEWAY_PATH, authorization, form).optString("token", null);
		// A missing or empty token in a 200 answer counts as a protocol error.
		if (TextUtils.isEmpty(token)) {
			throw new VersaProtocolException(HttpURLConnection.HTTP_OK, 2);
		}
		return token;
	}

	private static Map<String, String> tokenForm(ClientInfo client, RequestOptions options, String appServiceVersion) {
		// A TreeMap sends the fields sorted by name; request later leaves out null values.
		final Map<String, String> form = new TreeMap<String, String>();
		form.put("redirect_uri", client.redirectUrl);
		form.put("scope", options.getScope());
		form.put("app_service_version", appServiceVersion);
		return form;
	}

	private static TokenResponse toTokenResponse(JSONObject json) throws VersaException {
		final String accessToken = json.optString("access_token", null);
		if (TextUtils.isEmpty(accessToken)) {
			throw new VersaProtocolException(HttpURLConnection.HTTP_OK, 2);
		}
		// A missing expires_in reads as 0; the other optional fields become null.
		return new TokenResponse(accessToken, json.optLong("expires_in"), json.optString("token_type", null),
				json.optString("id_token", null), json.optString("refresh_token", null));
	}

	private static String basic(ClientInfo client) {
		// A null secret yields "id:" with an empty password part.
		final String pair = client.clientId + ":" + (client.clientSecret == null ? "" : client.clientSecret);
		// NO_WRAP keeps the encoded value on one line, as a header value requires.
		return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	static void appendAll(Uri.Builder b, Bundle params) {
		if (params != null) {
			// Copying the keys into a TreeSet appends them in sorted order, so the same Bundle
			// always gives the same URI.
			for (String key : new TreeSet<String>(params.keySet())) {
				// String.valueOf turns a null value into the text "null".
				b.appendQueryParameter(key, String.valueOf(params.get(key)));
			}
		}
	}

	/**
	 * GET when form is null, else a form POST. A 200 answer is the JSON returned; an error answer
	 * with a numeric error_code becomes VersaServerException, any other VersaProtocolException,
	 * and a failed connection VersaException with VERSA_NW_CONNECT.
	 */
	static JSONObject request(String url, String authorization, Map<String, String> form) throws VersaException {
		HttpURLConnection conn = null;
		// Stays 0 until a response code is read, and is passed into the protocol exceptions below.
		int status = 0;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Accept", "application/json");
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			if (form != null) {
				final Uri.Builder body = new Uri.Builder();
				for (Map.Entry<String, String> e : form.entrySet()) {
					// Null values are skipped, so unset optional fields never reach the server.
					if (e.getValue() != null) {
						body.appendQueryParameter(e.getKey(), e.getValue());
					}
				}
				// Setting DoOutput makes HttpURLConnection send the request as a POST.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				final OutputStream out = conn.getOutputStream();
				out.write(body.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Reading the code sends the request and waits for the answer, bounded by the
			// 30-second timeouts.
			status = conn.getResponseCode();
			// From 400 up the body is on the error stream, which may be null; a missing body
			// parses as {}.
			final InputStream in = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
			final JSONObject json = new JSONObject(in == null ? "{}" : read(in));
			// Only 200 counts as success; other codes below 400 fall through to the error
			// handling.
			if (status == HttpURLConnection.HTTP_OK) {
				return json;
			}
			final int errorCode = json.optInt("error_code", -1);
			// error_code defaults to -1, so only a non-negative code from the server takes this
			// branch.
			if (errorCode >= 0) {
				// Only the low 16 bits are kept, e.g. 0x12345 becomes 0x2345.
				throw new VersaServerException(errorCode & 0xFFFF);
			}
			// An error answer without error_code keeps the HTTP status.
			throw new VersaProtocolException(status, 1);
		} catch (JSONException e) {
			// A body that isn't JSON, on success or on error, ends here with the status read so
			// far.
			throw new VersaProtocolException(status, 2, e);
		} catch (IOException e) {
			// Covers a failed connect, write or read, timeouts included.
			throw new VersaException(0x80010004, e);
		} finally {
			if (conn != null) {
				// Runs on every path, including after a successful return.
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		// Reads until read reports no more bytes.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the response declares.
		return out.toString("UTF-8");
	}
}
