package com.draratro.snei.np.android.account.oauth;

/**
 * How NpAccountManager signs in: through the on-device account service (NPAM 3), the external
 * browser, or a WebView inside the app.
 */
public enum SsoType {
	ACCOUNT_MANAGER,
	WEB_BROWSER,
	INAPP_WEBVIEW
}
