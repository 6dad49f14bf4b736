package com.draratro.snei.np.android.account.oauth;

/**
 * Which generation of the on-device account service is installed.
 */
public enum InstallationStatus {
	NOT_INSTALLED,
	INSTALLED_2,
	INSTALLED_3
}
