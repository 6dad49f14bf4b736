package com.draratro.snei.np.android.account.oauth.internal.sso;

import com.draratro.snei.np.android.account.oauth.SsoType;

/**
 * The SSO type a spec serves and the account service capability version the caller needs.
 */
public class SsoConfig {

	private final SsoType ssoType;
	private final int capabilityVersion;

	public SsoConfig(SsoType ssoType, int capabilityVersion) {
		this.ssoType = ssoType;
		this.capabilityVersion = capabilityVersion;
	}

	public SsoType getSsoType() {
		return ssoType;
	}

	public int getCapabilityVersion() {
		return capabilityVersion;
	}
}
