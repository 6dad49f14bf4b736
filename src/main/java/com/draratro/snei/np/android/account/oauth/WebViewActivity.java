/*
 * Hosts an OAuth sign-in page in a WebView and reports at most one outcome to
 * PendingBrowserResponse. onCreate reads the request and redirect URIs from saved state or intent
 * extras. A subclass must then call setupWebView to bind the WebView and its clients, and
 * startWebView to load the page or restore it. Navigation passes through SignInWebViewClient into
 * a RedirectUriHandler, which either turns the redirect URI into a success response or passes the
 * URI to onOutboundUri. mCallbackSent makes sure only the first of success, failure or cancel is
 * delivered.
 */
package com.draratro.snei.np.android.account.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.account.oauth.receiver.PendingBrowserResponse;
import com.draratro.snei.np.android.account.oauth.webview.redirect.RedirectUriHandler;
import com.draratro.snei.np.android.common.Logger;

public abstract class WebViewActivity
	extends Activity
{
	private static final String TAG = "WebView";
	
	/**
	 * Keys under which onSaveInstanceState stores state and initFromIntent reads it back; both
	 * sides must use these same constants.
	 */
	private static final String KEY_WEBVIEW_STATE = WebViewActivity.class.getCanonicalName() + ".xkm";
	private static final String KEY_REQUEST_URI = WebViewActivity.class.getCanonicalName() + ".y8K";
	private static final String KEY_REDIRECT_URI = WebViewActivity.class.getCanonicalName() + ".iN3";
		
	private Uri mRequestUri = null;
	private Uri mRedirectUri = null;
	private WebView mWebView = null;
	private Bundle mPrevWebViewState = null;
	private VersaWebAppHandler mWebAppHandler = null;
		
	/**
	 * Set once the first result or error is handed over. isOperationReady and the callback helpers
	 * check it, so later cancels or failures are dropped.
	 */
	private boolean mCallbackSent = false;
	
	/**
	 * Adapts RedirectUriHandler callbacks to this activity: a redirect becomes a success response
	 * carrying the full URI string, and other outbound URIs go to the overridable onOutboundUri.
	 */
	private class VersaWebAppHandler
		extends RedirectUriHandler
	{
		public VersaWebAppHandler(Uri redirectUri) {
			super(redirectUri);
		}
		
		@Override
		protected boolean onOutboundUri(WebView view, Uri uri) {
			return WebViewActivity.this.onOutboundUri(view, uri);
		}
		
		@Override
		protected void onRedirect(WebView view, Uri uri) {
			WebViewActivity.this.onOAuthRedirected(uri.toString());
		}
	}
	
	/**
	 * Extended WebViewClient class.
	 */
	public static class SignInWebViewClient
		extends WebViewClient
	{
		private WebViewActivity mActivity = null;
		
		public SignInWebViewClient() {}
		
		/**
		 * Called by initFromApplication. Until then shouldOverrideUrlLoading skips redirect
		 * handling and goes straight to onAppShouldOverrideUrlLoading.
		 */
		private void setActivity(WebViewActivity activity) {
			mActivity = activity;
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.infof(TAG, "url=%s", url);
			
			if (mActivity != null
					&& !TextUtils.isEmpty(url)) {
				// The redirect handler decides first; if it consumes the URL, subclasses never see
				// it.
				if (mActivity.mWebAppHandler.dispatchShouldOverrideUrlLoading(view, url)) {
					return true;
				}
			}
			return onAppShouldOverrideUrlLoading(view, url);
		}
		
		/**
		 * Notify the host application that a URL will be loaded by the WebView.
		 * @return true if the host application wants to leave the current WebView and handle the url itself, otherwise return false
		 */
		protected boolean onAppShouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Extended WebChromeClient class.
	 */
	public static class SignInWebChromeClient
		extends WebChromeClient
	{
	}
	
	/**
	 * Called for a URI that is not to be loaded in the WebView.
	 * @return true if the URI has been handled
	 */
	protected boolean onOutboundUri(WebView view, Uri uri) {		
		// By default every outbound URI is reported as handled without being opened. A subclass
		// can override this, for example to call onUriForWebBrowser.
		return true;
	}

	protected void setupWebView(int webViewResId, SignInWebViewClient wvClient, SignInWebChromeClient wcvClient, Bundle extras)
	{
		// A nonzero result, such as the id not resolving to a WebView, is thrown as an exception
		// rather than reported through onOAuthFailed.
		int ex = initFromApplication(webViewResId, wvClient, wcvClient, extras);
		if (0 != ex) {
			throw new IllegalArgumentException("Setup failed.");
		}
	}
	
	protected void startWebView()
	{
		// Does nothing after a result was sent, when onCreate did not set mRequestUri, or when
		// setupWebView was not called.
		if (!isOperationReady())
		{
			return;
		}
		
		if (mPrevWebViewState != null)
		{
			// Restore WebView's state because WebViewActivity has been recreated.
			mWebView.restoreState(mPrevWebViewState);
			// Cleared so that a later call loads the request URI instead of restoring the same
			// state again.
			mPrevWebViewState = null;
			return;
		}
		
		final String uriString = mRequestUri.toString();
		
		// Process incoming Uri from WebView.
		final boolean handled = mWebAppHandler.validateUrl(uriString)
				? false : onOutboundUri(mWebView, mRequestUri);
		// A request URI that validateUrl accepts is loaded. One it rejects goes to onOutboundUri,
		// and if that reports it handled, sign-in ends with the generic error 0x8F0000FF because
		// nothing will be shown.
		if (handled)
		{
			Logger.debugf(TAG, "Already handled outbound URI was not loading in WebView. uri=%s", uriString);
			onOAuthFailed(0x8F0000FF);
			return;
		}
		
		mWebView.loadUrl(uriString);
	}
	
	protected void reloadWebView()
	{
		if (!isOperationReady())
		{
			return;
		}
		
		mWebView.reload();
	}
		
	/**
	 * Opens the given URI in an external web browser.
	 */	
	protected void onUriForWebBrowser(WebView webView, Uri uri) {
		startWebBrowser(uri);
	}
	
	@Override
	public void finish() {
		// Any exit without a reported result counts as a user cancel. After a success or failure,
		// mCallbackSent makes this call do nothing.
		callbackErrorResultIfNeeded(ReasonCode.USER_CANCELED);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Failures here go through onOAuthFailed, which finishes the activity and sets
		// mCallbackSent, so later setup or start calls are rejected by isOperationReady.
		int ex = initActivityState(savedInstanceState);
		if (0 != ex) {
			onOAuthFailed(ex);
			return;
		}

		ex = initFromIntent(savedInstanceState);
		if (0 != ex)
		{
			onOAuthFailed(ex);
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Only the URIs and the WebView state are saved; initFromIntent rebuilds the handler from
		// the redirect URI.
		if (mRequestUri != null) {
			outState.putString(KEY_REQUEST_URI, mRequestUri.toString());
		}
		
		if (mRedirectUri != null)
		{
			outState.putString(KEY_REDIRECT_URI, mRedirectUri.toString());
		}
		
		if (mWebView != null)
		{
			Bundle webViewState = new Bundle();
			mWebView.saveState(webViewState);
			outState.putBundle(KEY_WEBVIEW_STATE, webViewState);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Destruction for a configuration change (isFinishing false) sends nothing, because the
		// recreated activity continues from saved state.
		if (isFinishing()) {
			callbackErrorResultIfNeeded(ReasonCode.USER_CANCELED);
		}
		super.onDestroy();
	}

	protected boolean isMainScreenProtectionEnabled() {
		return true;
	}
	
	private int initActivityState(Bundle savedInstanceState) {
		mCallbackSent = false;

		// FLAG_SECURE is applied only on API 23 and later, and only while
		// isMainScreenProtectionEnabled returns true, which is the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (isMainScreenProtectionEnabled()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		
		return 0;
	}
	
	private int initFromIntent(Bundle savedInstanceState)
	{
		Bundle webViewState = null;
		String requestUriString = null;
		String redirectUriString = null;
		
		// Saved state takes priority over the intent, so a recreated activity keeps the URIs it
		// was started with.
		if (savedInstanceState != null)
		{
			webViewState = savedInstanceState.getBundle(KEY_WEBVIEW_STATE);
			requestUriString = savedInstanceState.getString(KEY_REQUEST_URI);
			redirectUriString = savedInstanceState.getString(KEY_REDIRECT_URI);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras == null)
			{
				Logger.debugf(TAG, "Extras bundle is null.");
				return 0x8F0000FF;
			}
			requestUriString = extras.getString("GnH");
			redirectUriString = extras.getString("jYf");
		}
		
		if (TextUtils.isEmpty(requestUriString))
		{
			Logger.debugf(TAG, "requestUriString is null.");
			return 0x8F0000FF;
		}
		
		mRequestUri = Uri.parse(requestUriString);
		if (mRequestUri == null) {
			Logger.debugf(TAG, "Failed to parse. requestUriString=%s", requestUriString);
			return 0x8F0000FF;
		}
		
		// A missing redirect URI is allowed and is passed to the handler as null.
		if (TextUtils.isEmpty(redirectUriString)) {
			mRedirectUri = null;
		} else {
			mRedirectUri = Uri.parse(redirectUriString);
			if (mRedirectUri == null) {
				Logger.debugf(TAG, "Failed to parse. redirectUriString=%s", redirectUriString);
				return 0x8F0000FF;
			}
		}
		
		mPrevWebViewState = webViewState;
		mWebAppHandler = new VersaWebAppHandler(mRedirectUri);
		
		return 0;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private int initFromApplication(int wvResId, SignInWebViewClient wvClient,
			SignInWebChromeClient wcvClient, Bundle savedInstanceState)
	{
		// Returns the generic error if the id is not found or the view is not a WebView.
		View wv = findViewById(wvResId);
		if (!(wv instanceof WebView))
		{
			Logger.debugf(TAG, "WebView is not found.");
			return 0x8F0000FF;
		}
		mWebView = (WebView)wv;

		// Setup WebViewClient
		if (wvClient == null) {
			wvClient = new SignInWebViewClient();
		}
		// Links the client back so its URL checks reach mWebAppHandler. That handler exists only
		// after initFromIntent succeeded, so setupWebView must follow a successful onCreate.
		wvClient.setActivity(this);
		mWebView.setWebViewClient(wvClient);
		
		// Setup WebChromeClient
		if (wcvClient == null) {
			wcvClient = new SignInWebChromeClient();
		}
		mWebView.setWebChromeClient(wcvClient);
		
		// Configure WebView
		WebSettings wvSettings = mWebView.getSettings();

		//Disable file access and content access
		wvSettings.setAllowFileAccess(false);
		wvSettings.setAllowContentAccess(false);

		wvSettings.setJavaScriptEnabled(true);
		
		wvSettings.setUseWideViewPort(true);
		wvSettings.setLoadWithOverviewMode(true);
		
		return 0;
	}
	
	private boolean isOperationReady()
	{
		if (mCallbackSent) {
			Logger.debugf(TAG, "mCallbackSent is true.");
			return false;
		}

		if (mRequestUri == null)
		{
			Logger.debugf(TAG, "mRequestUri is null.");
			return false;
		}
		
		if (mWebView == null)
		{
			Logger.debugf(TAG, "mWebView is null.");
			return false;
		}
		
		return true;
	}
	
	private void onOAuthFailed(int reasonCode) {
		callbackErrorResultIfNeeded(reasonCode);
		finish();
	}
	
	private void onOAuthRedirected(String uriString)
	{
		callbackResponseIfNeeded(newAuthorizationResponse(uriString));
		finish();
	}
	
	private void callbackErrorResultIfNeeded(int reasonCode)
	{
		if (!mCallbackSent)
		{
			// The flag is set before notifying, so the finish() that follows in onOAuthFailed or
			// onOAuthRedirected does not send a second response.
			mCallbackSent = true;
			notifyServiceResponse(newErrorResponse(reasonCode));
		}
	}
	
	private void callbackResponseIfNeeded(Bundle data)
	{
		if (!mCallbackSent)
		{
			mCallbackSent = true;
			notifyServiceResponse((data != null) ? data : newErrorResponse(0x8F0000FF));
		}
	}
	
	private void notifyServiceResponse(Bundle data) {
		PendingBrowserResponse pendingResponse = PendingBrowserResponse.getInstance();
		// Without a registered receiver the response is only logged, and mCallbackSent stays true
		// because the caller already set it.
		if (pendingResponse.hasReceiver()) {
			// A missing or zero error key means success; any other value is sent as an error. For
			// example, newErrorResponse(0x800F0001) goes to sendError, while
			// newAuthorizationResponse goes to sendResult.
			if (data.getInt("pD3", 0) == 0)
			{
				pendingResponse.sendResult(data);
			}
			else
			{
				pendingResponse.sendError(data);
			}
			mCallbackSent = true;
		} else {
			Logger.debugf(TAG, "LibraryGlobal is null)");
		}
	}
	
	private Bundle newAuthorizationResponse(String redirectUri)
	{
		Bundle result = new Bundle();
		result.putString("MPc", redirectUri);
		
		Logger.infof(TAG, "newAuthorizationResponse, redirectUri=%s", redirectUri);
		return result;
	}
	
	private Bundle newErrorResponse(int errorCode)
	{
		Bundle result = new Bundle();
		result.putInt("pD3", errorCode);
		
		Logger.infof(TAG, "newErrorResponse, reasonCode=0x%08x)", errorCode);
		return result;
	}

	/**
	 * Starts an ACTION_VIEW intent. If no app can open the URI, the exception is only logged and
	 * no response is sent.
	 */
	private void startWebBrowser(Uri uri)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e)
		{
			Logger.debugf(TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
		}
	}
}
