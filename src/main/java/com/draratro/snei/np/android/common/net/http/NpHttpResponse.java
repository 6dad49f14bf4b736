package com.draratro.snei.np.android.common.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The answer of a request sent by NpHttpClient, read from its connection.
 */
public class NpHttpResponse {

	private final HttpURLConnection connection;

	NpHttpResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	public long getHeaderFieldDate(String name, long defaultValue) {
		return connection.getHeaderFieldDate(name, defaultValue);
	}
}
