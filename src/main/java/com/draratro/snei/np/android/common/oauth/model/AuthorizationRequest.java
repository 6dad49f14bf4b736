package com.draratro.snei.np.android.common.oauth.model;

import android.net.Uri;
import android.text.TextUtils;

/**
 * What VersaClient asks the authorization server for: scopes, service entity, the redirect URI
 * the WebView waits for, and the page language.
 */
public class AuthorizationRequest {

	public final String scopes;
	public final String serviceEntity;
	public final String redirectUri;
	public final String npLanguage;

	public AuthorizationRequest(String scopes, String serviceEntity, String redirectUri, String npLanguage) {
		this.scopes = scopes;
		this.serviceEntity = serviceEntity;
		this.redirectUri = redirectUri;
		this.npLanguage = npLanguage;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(scopes) && !TextUtils.isEmpty(serviceEntity) && !TextUtils.isEmpty(redirectUri);
	}

	public Uri getRedirectUri() {
		return Uri.parse(redirectUri);
	}
}
