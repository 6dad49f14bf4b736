/*
 * Opens a new connection for each request with the stored user agent and timeout, passes a
 * response wrapper to the handler and returns what the handler returns. The connection stays open
 * after execute and is disconnected only by the next execute or by close.
 */
package com.draratro.snei.np.android.common.net.http;

import com.draratro.snei.np.android.common.net.http.methods.NpHttpHead;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request at a time over HttpURLConnection and hands the answer to a handler.
 */
public class NpHttpClient {

	private final String userAgent;
	/**
	 * Zero until set, which HttpURLConnection treats as no timeout.
	 */
	private int timeoutMillis;
	private HttpURLConnection connection;

	private NpHttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	public static NpHttpClient newInstance(String userAgent) {
		return new NpHttpClient(userAgent);
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public Object execute(NpHttpHead request, NpHttpResponseHandler handler) throws IOException {
		// Drops the previous request's connection first, so at most one is held at a time.
		close();
		connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setRequestMethod(request.getMethod());
		connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		// The handler reads from the live connection; its return value becomes execute's result.
		return handler.handleResponse(new NpHttpResponse(connection));
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
