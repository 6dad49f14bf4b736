/*
 * Shows the in-app sign-in page in one full-screen WebView built in code, then hands it to the
 * WebViewActivity setup and starts loading.
 */
package com.draratro.snei.np.android.account.oauth;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * The WebViewActivity that the in-app WebView sign-in starts: one full-screen WebView.
 */
public class SignInWebViewActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops here if the base onCreate has already finished the activity.
		if (isFinishing()) {
			return;
		}
		final WebView webView = new WebView(this);
		webView.setId(View.generateViewId());
		setContentView(webView);
		setupWebView(webView.getId(), new SignInWebViewClient(), new SignInWebChromeClient(), savedInstanceState);
		startWebView();
	}
}
