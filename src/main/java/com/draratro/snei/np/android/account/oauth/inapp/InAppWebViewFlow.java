/*
 * Describes the in-app WebView sign-in option as an SsoSpec, pairing its config with a
 * WebViewActivityHolder built from the browser capability.
 */
package com.draratro.snei.np.android.account.oauth.inapp;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoConfig;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;

import java.util.List;

public final class InAppWebViewFlow extends SsoSpec {

	public InAppWebViewFlow(Context context, SsoConfig ssoConfig, BrowserCapability browserCapability) {
		super(ssoConfig, new WebViewActivityHolder(browserCapability));
		// Rejects a config of any other SSO type, so this spec always carries INAPP_WEBVIEW.
		if (ssoConfig.getSsoType() != SsoType.INAPP_WEBVIEW) {
			throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
		}
	} // constructor


	@Override
	public boolean requiresNpam() {
		return false;
	} // requiresNpam()


	@Override
	protected boolean isSupported(Context context) {
		// Reported as supported on every device; the context is not consulted.
		return true;
	} // isSupported()

	@Override
	protected SsoTask createTask(Context context, List<SsoSpec> requestSsoSpecs, int specIndex, SsoCallbacks ssoCallbacks) {
		// The authenticator receives the full requested spec list and this spec's index within it.
		return new InAppWebViewAuthenticator(context, requestSsoSpecs, specIndex, ssoCallbacks);
	} // createTask()

} // InAppWebViewFlow
