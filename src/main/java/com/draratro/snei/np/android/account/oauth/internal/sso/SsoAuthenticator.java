/*
 * Shared base for the in-app WebView sign-in task. It holds a refresh-token store chosen by its
 * SSO type, a session id fixed per instance, and a client id that must be set before sign-in or
 * sign-out. The protected SsoTask helpers for handlers and task submission are exposed to
 * collaborators, and subclasses implement the sign-in, token, sign-out and page operations.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.account.oauth.storage.CredentialStore;

import java.util.List;
import java.util.UUID;

/**
 * Base of the in-app WebView SSO task: the client it signs in for, a session id, and the refresh
 * token kept from the last sign-in.
 */
public abstract class SsoAuthenticator extends SsoTask {

	private final TokenStore tokenStore;
	/**
	 * A new random UUID for each instance, unchanged for its life.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	/**
	 * Null until setClientId is called. NpAccountManager sets it before each signInWithBrowser and
	 * signOut call, since those methods take no client id.
	 */
	private String clientId;

	public SsoAuthenticator(Context context, List<SsoSpec> ssoSpecs, int index, SsoCallbacks callbacks) {
		super(context, ssoSpecs, index, callbacks);
		// The store is chosen by getSsoType, as in BaseSsoDelegate, but the key parts here are
		// client id, account id, scopes, language and redirect URI.
		tokenStore = new TokenStore(new CredentialStore(context, getSsoType()));
	}

	/**
	 * The refresh token saved by a sign-in: user = client id, vendor = account id, value = refresh
	 * token under the key (scopes, language, redirect URI).
	 */
	public static final class TokenStore {
		private final CredentialStore store;

		TokenStore(CredentialStore store) {
			this.store = store;
		}

		public String getAccountId(String clientId) {
			// Looked up by client id alone, so the account id can be found before the other key
			// parts.
			return store.getStoredValue(clientId);
		}

		public String getRefreshToken(String clientId, String accountId, String scopes, String npLanguage,
				String redirectUri) {
			// Returns what saveRefreshToken stored for the same client id, account id, scopes,
			// language and redirect URI.
			return store.load(clientId, accountId, scopes, npLanguage, redirectUri);
		}

		public boolean saveRefreshToken(String clientId, String accountId, String scopes, String npLanguage,
				String redirectUri, String refreshToken) {
			return store.save(clientId, accountId, scopes, npLanguage, redirectUri, refreshToken);
		}

		public boolean clear() {
			return store.clear();
		}
	}

	public ActivityHolder getActivityHolder() {
		return getSpec().getActivityHolder();
	}

	public TokenStore getTokenStore() {
		return tokenStore;
	}

	public boolean isSupported(String ssoTypeName) {
		// Exact match on the enum constant's name, e.g. "INAPP_WEBVIEW".
		return getSsoType().name().equals(ssoTypeName);
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * This and submit pass the protected SsoTask helpers through for collaborators.
	 */
	public Handler resolveHandler(Handler handler) {
		return getCallbackHandler(handler);
	}

	public <V> AccountManagerFuture<V> submit(CallbackTask<V> task) {
		return submitTask(task);
	}

	public abstract AccountManagerFuture<Bundle> addAccountUnsupported(Activity activity, String scopes,
			String serviceEntity, String npLanguage, String state, Bundle optionsKeyToServer,
			AccountManagerCallback<Bundle> callback, Handler handler, boolean ignored)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
			UnsupportedOperationException;

	/**
	 * NpAccountManager passes the device locale's language as npLanguage and null as state.
	 */
	public abstract AccountManagerFuture<Bundle> signInWithBrowser(boolean forceSignIn, Activity activity,
			String scopes, String serviceEntity, String npLanguage, String state, String redirectUri,
			Bundle optionsKeyToServer, AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract AccountManagerFuture<Bundle> getAuthToken(Activity activity, String scopes,
			String serviceEntity, String npLanguage, String state, String redirectUri, Bundle optionsKeyToServer,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	/**
	 * Takes no client id, so the one set through setClientId is the only one this object holds for
	 * it.
	 */
	public abstract AccountManagerFuture<Boolean> signOut(Activity activity, String npLanguage, String redirectUri,
			AccountManagerCallback<Boolean> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract AccountManagerFuture<Bundle> getAuthTokenFromCache(String scopes, String serviceEntity,
			String npLanguage, String state, String redirectUri, Bundle optionsKeyToServer,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract AccountManagerFuture<Bundle> getAuthTokenViaGateway(String scopes, String serviceEntity,
			String npLanguage, String state, String redirectUri, Bundle optionsKeyToServer, String gatewayRealm,
			String consumerKey, String consumerSecret, AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract Intent createPageIntent(int pageUrlId, Bundle optionsKeyToServer)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
			IllegalArgumentException;
}
