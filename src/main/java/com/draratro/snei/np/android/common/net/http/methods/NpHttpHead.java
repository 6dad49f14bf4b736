/*
 * Describes a HEAD request by its URL; NpHttpClient reads the URL and the method name from it.
 */
package com.draratro.snei.np.android.common.net.http.methods;

/**
 * A HEAD request to url.
 */
public class NpHttpHead {

	private final String url;

	public NpHttpHead(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return "HEAD";
	}
}
