/*
 * Describes the web-browser SSO option. It needs no NPAM package, reports itself supported on
 * every device, and builds a BrowserSsoFlow as its task. Unlike the account-manager spec, it gives
 * the superclass a BrowserActivityFilter built from the supplied browser capability.
 */
package com.draratro.snei.np.android.account.oauth.browser;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoConfig;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.sso.browser.BrowserActivityFilter;
import com.draratro.snei.np.android.account.oauth.internal.sso.browser.BrowserSsoFlow;
import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;

import java.util.List;

public final class BrowserSsoSpec extends SsoSpec {

	/**
	 * Any config whose SSO type is not WEB_BROWSER is rejected with IllegalArgumentException.
	 */
	public BrowserSsoSpec(Context context, SsoConfig config,
			BrowserCapability capability) {
		super(config, new BrowserActivityFilter(capability));
		if (config.getSsoType() != SsoType.WEB_BROWSER) {
			throw new IllegalArgumentException(
				"SSO Type is invalid in SSO Spec.");
		}
	}

	@Override
	public boolean requiresNpam() {
		// The browser SSO does not require the NPAM.
		return false;
	}

	@Override
	protected boolean isSupported(Context context) {
		// This implementation is compatible with every device.
		return true;
	}

	/**
	 * The spec list and index are passed through unchanged, so the flow receives the same position
	 * information as other task types.
	 */
	@Override
	protected SsoTask createTask(Context context, List<SsoSpec> ssoSpecs,
			int index, SsoCallbacks innerListener) {
		return new BrowserSsoFlow(context, ssoSpecs, index, innerListener);
	}
}
