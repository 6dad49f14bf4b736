package com.draratro.snei.np.android.account.oauth;

/**
 * The installed account service is too old for the requested SSO type.
 */
public class InsufficientApkCapabilityException extends Exception {

	public InsufficientApkCapabilityException(String packageName, SsoType ssoType) {
		super(packageName + " cannot serve " + ssoType);
	}
}
