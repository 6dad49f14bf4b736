package com.draratro.snei.np.android.common.oauth.core;

import android.text.TextUtils;

/**
 * The registered client that signs in: id, secret, the host app's package (bundle id) and the
 * redirect URL.
 */
public class ClientInfo {

	public final String clientId;
	public final String clientSecret;
	public final String bundleId;
	public final String redirectUrl;

	public ClientInfo(String clientId, String clientSecret, String bundleId, String redirectUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.bundleId = bundleId;
		this.redirectUrl = redirectUrl;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)
				&& !TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(redirectUrl);
	}
}
