/*
 * Shared base for the browser sign-in task. It keeps a token store chosen by its SSO type and an
 * environment name that selects the authorization server URL. It also exposes the protected
 * SsoTask helpers for handlers and task submission to its collaborators. Subclasses implement the
 * sign-in, sign-out, token and account-page operations that NpAccountManager and others call.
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
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.account.oauth.storage.CredentialStore;
import com.draratro.snei.np.android.common.oauth.client.OAuthClient;

import java.util.List;

/**
 * Base of the browser SSO task: the authorization server's address, the host app's version and
 * the session kept from the last sign-in.
 */
public abstract class BaseSsoDelegate extends SsoTask {

	private final TokenStore tokenStore;
	/**
	 * Null until setEnv is called; getAuthUrl passes it as is to OAuthClient.getServerUrl.
	 */
	private String env;

	public BaseSsoDelegate(Context context, List<SsoSpec> ssoSpecs, int index, SsoCallbacks callbacks) {
		super(context, ssoSpecs, index, callbacks);
		// The credential store is chosen by this task's getSsoType.
		tokenStore = new TokenStore(new CredentialStore(context, getSsoType()));
	}

	/**
	 * The session saved by a sign-in: user = auth URL, vendor = account id, value = session token
	 * under the key (client id, redirect URL, scope).
	 */
	public static final class TokenStore {
		private final CredentialStore store;

		TokenStore(CredentialStore store) {
			this.store = store;
		}

		/**
		 * Looks up the account id by auth URL only, so it can be found before the other key parts
		 * are known.
		 */
		public String getAccountId(String authUrl) {
			return store.getStoredValue(authUrl);
		}

		public String getAuthCode(String authUrl, String accountId, String clientId, String redirectUrl, String scope) {
			// Returns the value that save stored for the same auth URL, account id, client id,
			// redirect URL and scope.
			return store.load(authUrl, accountId, clientId, redirectUrl, scope);
		}

		public boolean save(String authUrl, String accountId, String clientId, String redirectUrl, String scope,
				String sessionToken) {
			// The boolean is the credential store's own result.
			return store.save(authUrl, accountId, clientId, redirectUrl, scope, sessionToken);
		}

		public boolean clear() {
			return store.clear();
		}
	}

	public ActivityResolver getActivityResolver() {
		// The spec must have been built with an ActivityResolver as its holder, or this cast
		// throws ClassCastException.
		return (ActivityResolver) getSpec().getActivityHolder();
	}

	public TokenStore getTokenStore() {
		return tokenStore;
	}

	public boolean supports(String ssoTypeName) {
		// Compares against the enum constant's name, so only an exact match such as "WEB_BROWSER"
		// returns true.
		return getSsoType().name().equals(ssoTypeName);
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getAuthUrl() {
		// With env null, this is the same URL that NpAccountManager.get gave EnvironmentChecker.
		return OAuthClient.getServerUrl(env);
	}

	/**
	 * The host app's version name, sent with every request.
	 */
	public String getAppServiceVersion() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Null when the package cannot be found; a package with no versionName also yields
			// null.
			return null;
		}
	}

	/**
	 * Together with submit, exposes the protected SsoTask helpers to classes outside the
	 * hierarchy.
	 */
	public Handler wrapHandler(Handler handler) {
		return getCallbackHandler(handler);
	}

	public <V> AccountManagerFuture<V> submit(CallbackTask<V> task) {
		return submitTask(task);
	}

	public abstract AccountManagerFuture<Bundle> requestSignIn(Activity activity, String clientId,
			String clientSecret, String redirectUrl, String scope, Bundle params,
			AccountManagerCallback<Bundle> callback, Handler handler, boolean option)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
			UnsupportedOperationException;

	public abstract AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String bundleId,
			AccountManagerCallback<Boolean> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract AccountManagerFuture<Bundle> signInWithBrowser(Activity activity, String clientId,
			String clientSecret, String redirectUrl, String bundleId, String scope, Bundle params,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract AccountManagerFuture<Bundle> getAuthGatewayToken(String clientId, String clientSecret,
			String redirectUrl, String bundleId, String scope, Bundle params, String sdkVersion, String sdkBuild,
			String locale, AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract AccountManagerFuture<Bundle> getAuthToken(String clientId, String clientSecret,
			String redirectUrl, String bundleId, String scope, Bundle params,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	/**
	 * NpAccountManager calls this with the host's package name as bundleId and, as params, its
	 * Bundle copy holding service_entity.
	 */
	public abstract AccountManagerFuture<Bundle> signIn(boolean reLoggedIn, Activity activity, String clientId,
			String clientSecret, String redirectUrl, String bundleId, String scope, Bundle params,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException;

	public abstract Intent createAccountPageIntent(int pageId, Bundle params)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
			IllegalArgumentException;
}
