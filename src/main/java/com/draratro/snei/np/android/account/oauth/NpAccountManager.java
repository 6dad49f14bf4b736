/*
 * Builds the sign-in object for the host app. createSpecs turns the requested SSO types into
 * specs, SsoSpec.createFirstSupported picks the first one this device supports and makes its task,
 * and get then checks that task's runtime permissions and points EnvironmentChecker at the default
 * server. Each instance holds that one task; signIn and signOut branch on the task's class and
 * reshape their arguments for BaseSsoDelegate, SsoAuthenticator or AccountManagerSsoTask.
 */
package com.draratro.snei.np.android.account.oauth;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.accountmanager.AccountManagerSsoSpec;
import com.draratro.snei.np.android.account.oauth.accountmanager.AccountManagerSsoTask;
import com.draratro.snei.np.android.account.oauth.browser.BrowserSsoSpec;
import com.draratro.snei.np.android.account.oauth.inapp.InAppWebViewFlow;
import com.draratro.snei.np.android.account.oauth.internal.env.NpamApkInfo;
import com.draratro.snei.np.android.account.oauth.internal.sso.BaseSsoDelegate;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoAuthenticator;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoConfig;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;
import com.draratro.snei.np.android.account.oauth.internal.util.EnvironmentChecker;
import com.draratro.snei.np.android.common.oauth.client.OAuthClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Entry point of the NPAM3 sign-in. get picks the first SSO type, in the order asked for (by
 * default the on-device account service, then the external browser), that this device supports,
 * and signIn/signOut hand their arguments to that type's task in the order it takes them.
 */
public final class NpAccountManager {

	/** The default order of SSO types. */
	public static final SsoType[] USE_SSO_TYPE_DEFAULT = null;

	/**
	 * Used when ssoTypes is null, so callers passing USE_SSO_TYPE_DEFAULT try the account service
	 * first and the browser second.
	 */
	private static final SsoType[] DEFAULT_ORDER = { SsoType.ACCOUNT_MANAGER, SsoType.WEB_BROWSER };

	private final Context context;
	private final SsoTask task;

	private NpAccountManager(Context context, SsoTask task) {
		this.context = context;
		this.task = task;
	}

	public static NpAccountManager get(Context context, int capabilityVersion, SsoType[] ssoTypes,
			BrowserCapability capability) throws InsufficientApkCapabilityException, InvalidSsoTypeException,
			InsufficientRuntimePermissionException {
		final List<SsoSpec> specs = createSpecs(context, capabilityVersion, ssoTypes, capability);
		final SsoTask task;
		try {
			// Spec order is the try order: with the default order, if the account service spec is
			// not supported, the browser spec's task is made. A MalformedApkException is reported
			// as InvalidSsoTypeException, while InsufficientApkCapabilityException passes straight
			// out.
			task = SsoSpec.createFirstSupported(context, specs, new SsoCallbacks() {});
		} catch (MalformedApkException e) {
			throw new InvalidSsoTypeException(e.getMessage());
		}
		// Null means no spec in the list was supported, which includes the case where ssoTypes was
		// an empty array.
		if (task == null) {
			throw new InvalidSsoTypeException("No supported SSO type.");
		}
		// Asks only for the chosen spec's permissions by passing a one-element list with
		// onlySupported false. It throws with the first missing permission's name as the message
		// before any environment is set up.
		for (String permission : SsoSpec.getRequiredPermissions(context,
				Collections.singletonList(task.getSpec()), false)) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				throw new InsufficientRuntimePermissionException(permission);
			}
		}
		// Initialised with the default server URL because env is null, the same URL a
		// BaseSsoDelegate reports until setEnv is called.
		EnvironmentChecker.getInstance().init(context, OAuthClient.getServerUrl(null));
		return new NpAccountManager(context, task);
	}

	private static List<SsoSpec> createSpecs(Context context, int capabilityVersion, SsoType[] ssoTypes,
			BrowserCapability capability) {
		// One BrowserCapability is shared by the browser and in-app WebView specs built in this
		// call.
		if (capability == null) {
			capability = new BrowserCapability(context);
		}
		final List<SsoSpec> specs = new ArrayList<SsoSpec>();
		// Each entry gives one spec, in the same order; a type listed twice yields two specs.
		for (SsoType type : (ssoTypes == null) ? DEFAULT_ORDER : ssoTypes) {
			final SsoConfig config = new SsoConfig(type, capabilityVersion);
			switch (type) {
			case ACCOUNT_MANAGER:
				specs.add(new AccountManagerSsoSpec(context, config));
				break;
			case WEB_BROWSER:
				specs.add(new BrowserSsoSpec(context, config, capability));
				break;
			case INAPP_WEBVIEW:
				specs.add(new InAppWebViewFlow(context, config, capability));
				break;
			}
		}
		return specs;
	}

	public static InstallationStatus getApkInstallationStatus(Context context) throws MalformedApkException {
		final NpamApkInfo.Info info = NpamApkInfo.getApkInfo(context);
		// Null info means the account service package is not installed. A MalformedApkException
		// from unreadable version meta-data propagates.
		return (info == null) ? InstallationStatus.NOT_INSTALLED : info.installationStatus;
	}

	/**
	 * The permissions the SSO types may need; with onlySupported, only of the types this device
	 * supports.
	 */
	public static Set<String> getRequiredRuntimePermissions(Context context, int capabilityVersion,
			SsoType[] ssoTypes, boolean onlySupported) {
		return SsoSpec.getRequiredPermissions(context, createSpecs(context, capabilityVersion, ssoTypes, null),
				onlySupported);
	}

	public void setEnv(String env) {
		// Only the browser task uses an environment. For other tasks the call does nothing, and
		// EnvironmentChecker keeps the default URL.
		if (task instanceof BaseSsoDelegate) {
			((BaseSsoDelegate) task).setEnv(env);
			EnvironmentChecker.getInstance().init(context, OAuthClient.getServerUrl(env));
		}
	}

	public SsoType getSsoType() {
		return task.getSsoType();
	}

	public AccountManagerFuture<Bundle> signIn(boolean reSignIn, Activity activity, String clientId,
			String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle params,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
		if (task instanceof BaseSsoDelegate) {
			// A copy, so adding service_entity never changes the caller's Bundle; null params
			// become an empty Bundle.
			final Bundle extra = (params == null) ? new Bundle() : new Bundle(params);
			extra.putString("service_entity", serviceEntity);
			// The abstract signIn takes the redirect URL before the bundle id and scope, so the
			// host's package name goes in as the bundle id between them.
			return ((BaseSsoDelegate) task).signIn(reSignIn, activity, clientId, clientSecret, redirectUri,
					context.getPackageName(), scope, extra, callback, handler);
		} else if (task instanceof SsoAuthenticator) {
			((SsoAuthenticator) task).setClientId(clientId);
			// The client id has just been stored on the task because signInWithBrowser takes none.
			// State is null, and the language is the device locale's, e.g. "en" for English.
			return ((SsoAuthenticator) task).signInWithBrowser(reSignIn, activity, scope, serviceEntity,
					Locale.getDefault().getLanguage(), null, redirectUri, params, callback, handler);
		}
		// Only the account-service task is left here. It gets just scope and params; client id,
		// secret, redirect URI and service entity are not passed.
		return ((AccountManagerSsoTask) task).signIn(activity, scope, params, callback, handler);
	}

	public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
			AccountManagerCallback<Boolean> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
		if (task instanceof BaseSsoDelegate) {
			// The package name again stands as the bundle id, and the redirect URI goes unused on
			// this path.
			return ((BaseSsoDelegate) task).signOut(activity, clientId, context.getPackageName(), callback, handler);
		} else if (task instanceof SsoAuthenticator) {
			((SsoAuthenticator) task).setClientId(clientId);
			return ((SsoAuthenticator) task).signOut(activity, Locale.getDefault().getLanguage(), redirectUri,
					callback, handler);
		}
		// Reached for any task that is neither kind above, such as AccountManagerSsoTask, which
		// has no sign-out method.
		throw new UnsupportedOperationException("The account service signs out in its own screens.");
	}

	public void dispose() {
		task.dispose();
	}
}
