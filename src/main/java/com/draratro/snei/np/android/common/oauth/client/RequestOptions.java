/*
 * Holds the scope and extra authorize query values, plus an app service version, for OAuthClient's
 * requests; each field starts null and is set on its own.
 */
package com.draratro.snei.np.android.common.oauth.client;

import android.os.Bundle;

/**
 * Per-request parameters of OAuthClient.
 */
public class RequestOptions {

	/**
	 * Sent as the scope of authorize pages and token forms; in forms a null scope is left out.
	 */
	private String scope;
	private String appServiceVersion;
	/**
	 * Null adds nothing; otherwise the keys are appended in sorted order.
	 */
	private Bundle extraParams;

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getScope() {
		return scope;
	}

	public void setAppServiceVersion(String appServiceVersion) {
		this.appServiceVersion = appServiceVersion;
	}

	public String getAppServiceVersion() {
		return appServiceVersion;
	}

	/**
	 * Added to the authorize page's query.
	 */
	public void setExtraParams(Bundle extraParams) {
		this.extraParams = extraParams;
	}

	public Bundle getExtraParams() {
		return extraParams;
	}
}
