/*
 * Runs OAuth sign-in, token, gateway and sign-out requests through an in-app web view activity.
 * Each public entry point builds the request and options, then submits an AbstractBrowserFlow task
 * whose checkPreconditions, execute, onResult and onError hooks work against the shared
 * AuthStateMachine. The sign-in paths either refresh a stored refresh token or open the web view
 * found at construction. They pull the authorization code from the returned redirect, exchange it
 * for tokens, look up token info, and save the account id and refresh token in the token store.
 * The cache and gateway paths never open the web view and need a stored refresh token, while
 * sign-out opens a sign-out page and clears local state. Success and failure both come back to
 * callers as Bundles built by the private helpers.
 */
package com.draratro.snei.np.android.account.oauth.inapp;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.bits.ReasonCode;
import com.draratro.snei.np.android.account.bits.ReasonCodeMapper;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.WebViewActivity;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoAuthenticator;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.state.AuthStateMachine;
import com.draratro.snei.np.android.account.oauth.internal.util.EnvironmentChecker;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundleFactory;
import com.draratro.snei.np.android.common.AccountUrls;
import com.draratro.snei.np.android.common.oauth.authgw.AuthGatewayClient;
import com.draratro.snei.np.android.common.oauth.client.AuthorizeOptions;
import com.draratro.snei.np.android.common.oauth.client.TokenInfo;
import com.draratro.snei.np.android.common.oauth.client.VersaClient;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.common.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;
import com.draratro.snei.np.android.common.oauth.model.AuthorizationRequest;
import com.draratro.snei.np.android.common.oauth.model.AuthorizeResponse;
import com.draratro.snei.np.android.common.oauth.model.AuthorizeResponseParser;
import com.draratro.snei.np.android.common.oauth.model.TokenResult;
import com.draratro.snei.np.android.common.storage.LocalStore;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public class InAppWebViewAuthenticator extends SsoAuthenticator {

    /**
     * Resolved once in the constructor and then used for every browser launch and for
     * createPageIntent, so a missing registration fails when the instance is built rather than in
     * the middle of a flow.
     */
    private final Class<? extends Activity> webViewActivityClass;

    private final LocalStore store;

    public InAppWebViewAuthenticator(Context context, List<SsoSpec> providerList, int regeneratableMaxCount,
            SsoCallbacks callbacks) {
        super(context, providerList, regeneratableMaxCount, callbacks);

        // getActivityHolder comes from the superclass. A null here means no matching activity
        // class was found, and the constructor refuses to create the authenticator in that case.
        webViewActivityClass = getActivityHolder().findActivity(WebViewActivity.class);
        if (null == webViewActivityClass) {
            throw new IllegalStateException("WebViewActivity is not found.");
        }
        store = new LocalStore(context);
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.INAPP_WEBVIEW;
    }

    @Override
    public boolean isSupported(String ssoName) {
        return super.isSupported(ssoName);
    }

    @Override
    public String getClientId() {
        return super.getClientId();
    }

    /**
     * Always throws UnsupportedOperationException and ignores every parameter; this authenticator
     * has no add-account path.
     */
    @Override
    public AccountManagerFuture<Bundle> addAccountUnsupported(Activity activity,
            String scopes, String serviceEntity, String npLanguage, String state,
            Bundle optionsKeyToServer, AccountManagerCallback<Bundle> callback, Handler handler,
            boolean ignored) throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
            UnsupportedOperationException {

        throw new UnsupportedOperationException();
    }

    /**
     * Unless forceSignIn is set, tries a silent refresh with the stored refresh token first. It
     * falls back to the web view only when no token is stored or the refresh fails with a
     * retryable reason. The returned future completes with a bundle from buildResultBundle or
     * buildErrorBundle.
     */
    @Override
    public AccountManagerFuture<Bundle> signInWithBrowser(boolean forceSignIn, Activity activity,
        String scopes, String serviceEntity, String npLanguage, String state, String redirectUri,
        Bundle optionsKeyToServer, AccountManagerCallback<Bundle> callback, Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {

        // Called before any task is created, so its exception reaches the caller directly instead
        // of through the future.
        checkInstance();

        String clientId = getClientId();
        final AuthorizationRequest args = new AuthorizationRequest(
            scopes, serviceEntity, redirectUri, npLanguage);

		final AuthorizeOptions opt = new AuthorizeOptions();
		opt.setRedirectUri(redirectUri);
		opt.setSessionId(getSessionId());
        opt.setServerOptions(optionsKeyToServer);

        // String.valueOf(hashCode()) supplies the state argument. The URI is built here, outside
        // the task, because performRequest launches it and handleError attaches it to the retry
        // intent.
        final Uri authorizeuri = VersaClient.buildAuthorizeUri(clientId, "code", args, opt,
                String.valueOf(hashCode()));

        final AbstractBrowserFlow task = new AbstractBrowserFlow(getContext(),
                callback, resolveHandler(handler)) {

            // A disposed or invalidated machine throws IllegalStateException, and an invalid
            // request or empty redirect URI throws IllegalArgumentException. Every other state,
            // SignedOut included, may proceed, so this path can start a fresh sign-in.
            @Override
            protected void checkPreconditions(AuthStateMachine m)
                    throws IllegalStateException, NpamException {
            	
                // Runs before the state check, so an environment failure takes precedence over a
                // bad state or bad arguments.
                EnvironmentChecker.getInstance().check();
            	
    			switch (m.getState()) {
    			case Disposed:
    			case Invalidated:
    				throw new IllegalStateException(m.getState().name());
    			default:
    			    break;
    			}

    			if (!args.isValid()) {
    				throw new IllegalArgumentException();
    			}

    			if (TextUtils.isEmpty(redirectUri)) {
    				throw new IllegalArgumentException();
    			}

            }

            protected Bundle performRequest(final AuthStateMachine m)
                    throws OperationCanceledException, NpamException {
                String accountId = null;
                TokenResult result = null;
                String code = null;

                // The account id is read per client id. Together with scopes, language and
                // redirect URI it keys the refresh-token lookup, so a change in any of these finds
                // no stored token and forces the web view.
                accountId = InAppWebViewAuthenticator.this.getTokenStore().getAccountId(clientId);

                String storedRefreshToken = InAppWebViewAuthenticator.this.getTokenStore().getRefreshToken(
                        clientId, accountId, scopes, npLanguage, redirectUri);

                String sessionId = InAppWebViewAuthenticator.this.getSessionId();

                // reuse the stored refresh token unless a fresh sign-in is forced
                if (!forceSignIn
                        && !TextUtils.isEmpty(storedRefreshToken)) {
                    try {
                        result = VersaClient.refreshAccessToken(clientId, args, opt, sessionId,
                            storedRefreshToken);
                    } catch (VersaException ex) {
                        // isRecoverable decides the outcome: non-retryable failures end the task
                        // through onError, while retryable ones clear result so the web view path
                        // below runs instead.
                        if (!isRecoverable(ex)) {
                            throw ex;
                        }
                        result = null;
                    }
                }

                // Reached when forceSignIn is set, no refresh token is stored, or the refresh
                // failed recoverably. The null-activity check sits here rather than in
                // checkPreconditions, so a silent refresh still succeeds without an activity.
                if (null == result) {
                    if (null == activity) {
                        throw new NpamReasonCodeException(
                                -2131755004);
                    }
                    // Returns the web view's result bundle, with the redirect URI passed so the
                    // activity can spot the redirect. extractAuthCode turns a null result into
                    // OperationCanceledException before the code is exchanged for tokens.
                    Bundle data = launchBrowserForResult(activity,
                            getWebViewActivityClass(), authorizeuri,
                            args.getRedirectUri());
                    code = extractAuthCode(data);
                    result = VersaClient.exchangeAuthorizationCode(clientId, args, opt, sessionId,
                            code);
                }

				TokenInfo userinfo = null;
				try {
					// A NoSuchAlgorithmException from the token info lookup is wrapped in a
					// reason-code exception, so it reaches onError as an NpamException like the
					// other failures.
					userinfo = VersaClient.getTokenInfo(clientId, args,
							result.accessToken);
				} catch (NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(
							-2146566143, e);
				}

                // save accountid.
                InAppWebViewAuthenticator.this.setAccountId(userinfo.accountId);

                // save refresh token
                InAppWebViewAuthenticator.this.getTokenStore().saveRefreshToken(clientId, userinfo.accountId,
                        scopes, npLanguage, redirectUri, result.refreshToken);

                // The saved account id comes from the token info and not from the earlier store
                // lookup, so a different account signing in through the web view replaces the
                // stored one.
                return InAppWebViewAuthenticator.this.buildResultBundle(result, userinfo);
            }

            @Override
            protected Object execute(AuthStateMachine m)
                throws OperationCanceledException, NpamException {
                return performRequest(m);
            }

            @Override
            protected Object onResult(AuthStateMachine m, Object r) {
                return handleResult(m, (Bundle) r);
            }

            // Moves the machine to SignedIn only when booleanResult is true. buildResultBundle
            // always sets it, so every successful run ends signed in.
            protected Bundle handleResult(AuthStateMachine m, Bundle r) {
                if (r.getBoolean("booleanResult")) {
                    m.transitionTo(DelegateStateId.SignedIn, null);
                }
                return r;
            }

            @Override
            protected Object onError(AuthStateMachine m, Exception e)
                    throws Exception {
                return handleError(m, e);
            }

            // A retryable failure yields an error bundle carrying an intent that reopens the
            // authorize URI. The state machine is not moved here.
            protected Bundle handleError(AuthStateMachine m, Exception e)
                    throws Exception {
                return buildErrorBundle(m, e, authorizeuri);
            }
        };

        return submit(task);
    }

    /**
     * Always goes through the web view: no stored token is consulted, and the activity is demanded
     * up front. The authorize URI comes from buildAuthorizeUriForApp, which takes an extra app
     * identifier argument.
     */
    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Activity activity,
        String scopes, String serviceEntity, String npLanguage, String state,
        String redirectUri, Bundle optionsKeyToServer, AccountManagerCallback<Bundle> callback, Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {

        checkInstance();

        final String clientId = getClientId();
        final AuthorizationRequest args = new AuthorizationRequest(
            scopes, serviceEntity, redirectUri, npLanguage);

		final AuthorizeOptions opt = new AuthorizeOptions();
		opt.setRedirectUri(redirectUri);
		opt.setSessionId(getSessionId());
        opt.setServerOptions(optionsKeyToServer);

		final Uri authorizeuri = VersaClient.buildAuthorizeUriForApp(clientId, "YOUR_APP_ID", "code",
				args, opt, String.valueOf(hashCode()));

        final AbstractBrowserFlow task = new AbstractBrowserFlow(getContext(),
                callback, resolveHandler(handler)) {

            @Override
            protected void checkPreconditions(AuthStateMachine m)
                    throws IllegalStateException, NpamException {

            	EnvironmentChecker.getInstance().check();

    			switch (m.getState()) {
    			case Disposed:
    			case Invalidated:
    				throw new IllegalStateException(m.getState().name());
    			default:
    			    break;
    			}

    			if (!args.isValid()) {
    				throw new IllegalArgumentException();
    			}

    			if (TextUtils.isEmpty(redirectUri)) {
    				throw new IllegalArgumentException();
    			}

    			// Checked before the task body runs, because performRequest launches the web view
    			// unconditionally on this path.
    			if (null == activity) {
    				throw new NpamReasonCodeException(
    						-2131755004);
    			}

            }

            protected Bundle performRequest(final AuthStateMachine m)
                    throws OperationCanceledException, NpamException {
                TokenResult result = null;
                String code = null;

                String sessionId = InAppWebViewAuthenticator.this.getSessionId();
                Bundle data = launchBrowserForResult(activity,
                        getWebViewActivityClass(), authorizeuri,
                        args.getRedirectUri());
                code = extractAuthCode(data);
                result = VersaClient.exchangeAuthorizationCode(clientId, args, opt, sessionId, code);

				TokenInfo userinfo = null;
				try {
					userinfo = VersaClient.getTokenInfo(clientId, args,
							result.accessToken);
				} catch (NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(
							-2146566143, e);
				}

                // save accountid.
                InAppWebViewAuthenticator.this.setAccountId(userinfo.accountId);

                // save refresh token
                InAppWebViewAuthenticator.this.getTokenStore().saveRefreshToken(clientId, userinfo.accountId,
                        scopes, npLanguage, redirectUri, result.refreshToken);

                return InAppWebViewAuthenticator.this.buildResultBundle(result, userinfo);
            }

            @Override
            protected Object execute(AuthStateMachine m)
                throws OperationCanceledException, NpamException {
                return performRequest(m);
            }

            @Override
            protected Object onResult(AuthStateMachine m, Object r) {
                return handleResult(m, (Bundle) r);
            }

            protected Bundle handleResult(AuthStateMachine m, Bundle r) {
                // Applies the same rule as the sign-in flow, with a missing key read explicitly as
                // false.
                if (r.getBoolean("booleanResult",
                        false)) {
                    m.transitionTo(DelegateStateId.SignedIn, null);
                }
                return r;
            }

            @Override
            protected Object onError(AuthStateMachine m, Exception e)
                    throws Exception {
                return handleError(m, e);
            }

            protected Bundle handleError(AuthStateMachine m, Exception e)
                    throws Exception {
                return buildErrorBundle(m, e, authorizeuri);
            }
        };

        return submit(task);
    }

    /**
     * Opens the sign-out page only when an account id is set. Any normal completion clears the
     * account id and token store and moves to SignedOut, and the future yields whether a page was
     * shown.
     */
    @Override
    public AccountManagerFuture<Boolean> signOut(Activity activity, 
        final String npLanguage, final String redirectUri, 
        AccountManagerCallback<Boolean> callback, Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        checkInstance();

        final String clientId = getClientId();

        final AbstractBrowserFlow task = new AbstractBrowserFlow(getContext(),
                callback, resolveHandler(handler)) {

            @Override
            protected void checkPreconditions(AuthStateMachine m)
                    throws IllegalStateException, NpamException {
            	
            	EnvironmentChecker.getInstance().check();
            	
    			switch (m.getState()) {
    			case Disposed:
    			case Invalidated:
    				throw new IllegalStateException(m.getState().name());
    			default:
    			    break;
    			}

    			// Both language and redirect URI must be non-empty. No AuthorizationRequest
    			// validity check applies here, unlike the sign-in paths.
    			if (TextUtils.isEmpty(npLanguage)
    					|| TextUtils.isEmpty(redirectUri)) {
    				throw new IllegalArgumentException();
    			}

            }

			protected Boolean performRequest(final AuthStateMachine m)
					throws OperationCanceledException, NpamException {
				Boolean result = false;

				// With no stored account id nothing is sent and the result stays false, yet
				// handleResult still clears local state and signs out.
				final String accountId = InAppWebViewAuthenticator.this.getAccountId();
				if (!TextUtils.isEmpty(accountId)) {
					if (activity == null) {
						throw new NpamReasonCodeException(
								-2131755004);
					}

					// Scopes and service entity are null, because the sign-out URI is built from
					// the redirect URI, language, session id and client id alone.
					AuthorizationRequest args = new AuthorizationRequest(
							null, null, redirectUri, npLanguage);

					final AuthorizeOptions opt = new AuthorizeOptions();
					opt.setSessionId(InAppWebViewAuthenticator.this.getSessionId());

					final Uri signouturi = VersaClient.buildSignOutUri(clientId, args, opt,
							String.valueOf(hashCode()));

					// The returned bundle is ignored; coming back from the web view counts as a
					// completed sign-out.
					launchBrowserForResult(activity,
							getWebViewActivityClass(), signouturi,
							args.getRedirectUri());

					result = true;
				}

				return result;
			}

			@Override
			protected Object execute(AuthStateMachine m)
					throws OperationCanceledException, NpamException {
				return performRequest(m);
			}

			@Override
			protected Object onResult(AuthStateMachine m, Object r) {
				return handleResult(m, (Boolean) r);
			}

			@Override
			protected Object onError(AuthStateMachine m, Exception e)
					throws Exception {
				return handleError(m, e);
			}
			
			/**
			 * Every path except the IllegalArgumentException one in handleError
			 * ends in the signed-out state.
			 */
			protected Boolean handleResult(AuthStateMachine m, Boolean r) {
				InAppWebViewAuthenticator.this.setAccountId(null);
				InAppWebViewAuthenticator.this.getTokenStore().clear();
				m.transitionTo(DelegateStateId.SignedOut, null);
				return r;
			}

			protected Boolean handleError(AuthStateMachine m, Exception e)
					throws Exception {
				
				// Illegal args is caused by receiving invalid parameter by this method.
				if(e instanceof IllegalArgumentException){
					return false;
				}
				
				// Any other failure still clears local state and signs out. An NpamException then
				// becomes a false result, while other exceptions are rethrown after the cleanup.
				InAppWebViewAuthenticator.this.setAccountId(null);
				InAppWebViewAuthenticator.this.getTokenStore().clear();
				m.transitionTo(DelegateStateId.SignedOut, null);

				if(!(e instanceof NpamException)){
					throw e;
				}
				return false;
			}

        };

        return submit(task);
    }

    /**
     * Never opens UI. It refreshes from the stored refresh token and returns the new tokens,
     * without saving a refresh token or changing the account id.
     */
    @Override
    public AccountManagerFuture<Bundle> getAuthTokenFromCache(final String scopes,
        final String serviceEntity, final String npLanguage, final String state,
        final String redirectUri, Bundle optionsKeyToServer,
        final AccountManagerCallback<Bundle> callback, Handler handler)
                throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        checkInstance();

        final String clientId = getClientId();
        final AuthorizationRequest args = new AuthorizationRequest(
            scopes, serviceEntity, redirectUri, npLanguage);

        final AuthorizeOptions opt = new AuthorizeOptions();
        opt.setRedirectUri(redirectUri);
        opt.setSessionId(getSessionId());
        opt.setServerOptions(optionsKeyToServer);

        final Uri authorizeuri = VersaClient.buildAuthorizeUri(clientId, "code", args, opt,
                String.valueOf(hashCode()));
        
        
        final AbstractBrowserFlow task = new AbstractBrowserFlow(getContext(),
                callback, resolveHandler(handler)) {

            @Override
            protected void checkPreconditions(AuthStateMachine m)
                    throws IllegalStateException, NpamException {
            	
            	EnvironmentChecker.getInstance().check();
            	
    			// SignedOut is rejected here too, because this path can only refresh an existing
    			// sign-in.
    			switch (m.getState()) {
    			case Disposed:
    			case Invalidated:
    			case SignedOut:
    				throw new IllegalStateException(m.getState().name());
    			default:
    			    break;
    			}

    			if (!args.isValid()) {
    				throw new IllegalArgumentException();
    			}

    			if (TextUtils.isEmpty(redirectUri)) {
    				throw new IllegalArgumentException();
    			}
            	
            }

            protected Bundle performRequest(final AuthStateMachine m)
                    throws OperationCanceledException, NpamException {
                TokenResult result = null;

                // Keyed by the instance's current account id, where signInWithBrowser reads the id
                // from the token store per client id.
                String storedRefreshToken = InAppWebViewAuthenticator.this.getTokenStore().getRefreshToken(
                        clientId, InAppWebViewAuthenticator.this.getAccountId(),
                        scopes, npLanguage, redirectUri);
                String sessionId = InAppWebViewAuthenticator.this.getSessionId();

                // An empty or absent token fails with a reason-code exception, which onError turns
                // into an error bundle.
                if (TextUtils.isEmpty(storedRefreshToken)) {
                    throw new NpamReasonCodeException(
                            -2146435071);
                }

                result = VersaClient.refreshAccessToken(clientId, args, opt, sessionId,
                        storedRefreshToken);

				TokenInfo userinfo = null;
				try {
					userinfo = VersaClient.getTokenInfo(clientId, args,
							result.accessToken);
				} catch (NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(
							-2146566143, e);
				}

                return InAppWebViewAuthenticator.this.buildResultBundle(result, userinfo);
            }

            @Override
            protected Object execute(AuthStateMachine m)
                throws OperationCanceledException, NpamException {
                return performRequest(m);
            }

            @Override
            protected Object onResult(AuthStateMachine m, Object r) {
                return handleResult(m, (Bundle) r);
            }

            // No state transition: a cache refresh leaves the machine in whatever state it was in.
            protected Bundle handleResult(AuthStateMachine m, Bundle r) {
                return r;
            }

            @Override
            protected Object onError(AuthStateMachine m, Exception e)
                    throws Exception {
                return handleError(m, e);
            }

            protected Bundle handleError(AuthStateMachine m, Exception e)
                    throws Exception {
                // The authorize URI is still passed, so a retryable error offers an intent that
                // opens the full sign-in page.
                return buildErrorBundle(m, e, authorizeuri);
            }
        };

        return submit(task);
    }

    /**
     * Refreshes the access token like the cache path, then trades it at the auth gateway for a
     * gateway token using the realm and consumer credentials. The result's authtoken is that
     * gateway token, not the access token.
     */
    @Override
    public AccountManagerFuture<Bundle> getAuthTokenViaGateway(
        final String scopes, final String serviceEntity,
        final String npLanguage, final String state, final String redirectUri,
        Bundle optionsKeyToServer, final String gatewayRealm,
        final String consumerKey, final String consumerSecret,
        final AccountManagerCallback<Bundle> callback, Handler handler)
            throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {

        checkInstance();

        final String clientId = getClientId();
        final AuthorizationRequest args = new AuthorizationRequest(
            scopes, serviceEntity, redirectUri, npLanguage);

		final AuthorizeOptions opt = new AuthorizeOptions();
		opt.setRedirectUri(redirectUri);
		opt.setSessionId(getSessionId());
        opt.setServerOptions(optionsKeyToServer);

        final AbstractBrowserFlow task = new AbstractBrowserFlow(getContext(),
                callback, resolveHandler(handler)) {

            @Override
            protected void checkPreconditions(AuthStateMachine m)
                    throws IllegalStateException, NpamException {
            	
            	EnvironmentChecker.getInstance().check();
            	
    			switch (m.getState()) {
    			case Disposed:
    			case Invalidated:
    			case SignedOut:
    				throw new IllegalStateException(m.getState().name());
    			default:
    			    break;
    			}

    			if (!args.isValid()) {
    				throw new IllegalArgumentException();
    			}

    			if (TextUtils.isEmpty(redirectUri)) {
    				throw new IllegalArgumentException();
    			}
    			
            }

            protected Bundle performRequest(final AuthStateMachine m)
                    throws OperationCanceledException, NpamException {
                TokenResult result = null;

                String storedRefreshToken = InAppWebViewAuthenticator.this.getTokenStore().getRefreshToken(
                        clientId, InAppWebViewAuthenticator.this.getAccountId(),
                        scopes, npLanguage, redirectUri);

                if (TextUtils.isEmpty(storedRefreshToken)) {
                    throw new NpamReasonCodeException(
                            -2146435071);
                }

                result = VersaClient.refreshAccessToken(clientId, args, opt,
                        InAppWebViewAuthenticator.this.getSessionId(), storedRefreshToken);

				TokenInfo userinfo = null;
				try {
					userinfo = VersaClient.getTokenInfo(clientId, args,
							result.accessToken);
				} catch (NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(
							-2146566143, e);
				}

                // The freshly refreshed access token is the credential presented to the gateway. A
                // failure here reaches onError before any result bundle is built.
                String gw = AuthGatewayClient.requestAuthToken(clientId,
                        InAppWebViewAuthenticator.this.getSessionId(), result.accessToken, redirectUri,
                        gatewayRealm, consumerKey, consumerSecret);

                return InAppWebViewAuthenticator.this.buildResultBundleWithToken(result, userinfo, gw);
            }

            @Override
            protected Object execute(AuthStateMachine m)
                throws OperationCanceledException, NpamException {
                return performRequest(m);
            }

            @Override
            protected Object onResult(AuthStateMachine m, Object r) {
                return handleResult(m, (Bundle) r);
            }

            protected Bundle handleResult(AuthStateMachine m, Bundle r) {
                return r;
            }

            @Override
            protected Object onError(AuthStateMachine m, Exception e)
                    throws Exception {
                return handleError(m, e);
            }

            protected Bundle handleError(AuthStateMachine m, Exception e)
                    throws Exception {
                // No URI is available on this path, so a retryable error carries a view intent
                // with no data.
                return buildErrorBundle(m, e, null);
            }
        };

        return submit(task);
    }

    /**
     * Holds the success result for both sign-in flows. booleanResult is always true, which is what
     * their handleResult checks before moving to SignedIn. The scope is added only when non-empty,
     * so its absence means the token response gave none.
     */
    private Bundle buildResultBundle(
            TokenResult result,
            TokenInfo userinfo) {

        Bundle buf = new Bundle();
        buf.putBoolean("booleanResult", true);
        buf.putString("authAccount", userinfo.accountName);
        buf.putString("accountType", "com.draratro.snei.np.android.account");
        buf.putString("authtoken", result.accessToken);
        buf.putLong("SRQ", result.expiresIn);
        // V4e carries the id token, as in the browser flow and as the app reads it.
        buf.putString("V4e", result.idToken);
        if( !(TextUtils.isEmpty(result.scope)) ){
        	buf.putString("dfg", result.scope);
        }

        buf.putString("pl1", userinfo.accountId);

        return buf;
    }

    /**
     * Carries the gateway token as authtoken and leaves out the expiry value that
     * buildResultBundle includes.
     */
    private Bundle buildResultBundleWithToken(
            TokenResult result,
            TokenInfo userinfo,
            String authToken) {

        Bundle buf = new Bundle();
        buf.putBoolean("booleanResult", true);
        buf.putString("authAccount", userinfo.accountName);
        buf.putString("accountType", "com.draratro.snei.np.android.account");
        buf.putString("authtoken", authToken);

        buf.putString("pl1", userinfo.accountId);
        if( !(TextUtils.isEmpty(result.scope)) ){
        	buf.putString("V4e", result.scope);
        }

        return buf;
    }

    /**
     * A null bundle means the web view returned no result, and it becomes
     * OperationCanceledException. Otherwise the redirect URL stored under MPc is parsed, its
     * status is checked against 302, and the code is read. A missing code or a parse failure
     * becomes a VersaProtocolException with the same 302 status.
     */
    protected static String extractAuthCode(Bundle buf)
            throws OperationCanceledException, VersaException {

        String code = null;

        try {
            if (null == buf) {
                throw new OperationCanceledException();
            }

			Uri uri = Uri.parse(buf.getString("MPc"));

			AuthorizeResponse resp = AuthorizeResponseParser.parse(uri);

            AuthorizeResponseParser.checkStatus(resp, 302);

            try {
                code = resp.getCode();
                if (TextUtils.isEmpty(code)) {
                    throw new VersaProtocolException(
                            302, 2);
                }
            } catch (OAuthResponseParserException e) {
                throw new VersaProtocolException(
                        302, 2, e);
            }

        } catch (VersaServerException e) {
            // combine merges a fixed base value with the server's error code. The single matching
            // result is reported as cancellation, and every other server error is rethrown
            // unchanged.
            if (ReasonCodeMapper.combine(-2147287040,
                    e.getErrorCode()) == -2147282870) {
                throw new OperationCanceledException();
            }
            throw e;
        }

        return code;
    }

    /**
     * Derives the reason code the same way buildErrorBundle does and asks whether it is retryable.
     * Any exception while mapping counts as not recoverable, so signInWithBrowser rethrows the
     * original refresh error.
     */
    private static boolean isRecoverable(VersaException cause){
    	boolean r;
    	try{
    		int reasonCode = ErrorBundleFactory.create(cause).getInt("9qz");
    		r = ReasonCode.of(reasonCode).isRetryable();
    	}catch(Exception ex){
    		r = false;
    	}
    	return r;
    }

    /**
     * Retryable reasons get an ACTION_VIEW intent for authUri stored under intent. Non-retryable
     * reasons return the factory bundle as it is.
     */
    private static Bundle buildErrorBundle(AuthStateMachine m, Exception source, Uri authUri)
    				throws Exception{
    	Bundle result = ErrorBundleFactory.create(source);
        int reasonCode = result.getInt("9qz");
        ReasonCode reason = ReasonCode.of(reasonCode);
        
        if(reason.isRetryable()){
            result.putParcelable("intent", createViewIntent(authUri));
        }
        
        return result;
    }

    private static Intent createViewIntent(Uri uri) {
       final Intent i = new Intent(Intent.ACTION_VIEW);
       i.setData(uri);
       return i;
    }
    
    /**
     * Builds an explicit intent for the web view activity aimed at a known account page, and
     * throws before building anything when the page id is unknown. The query string is built from
     * the server options, and the client id goes into the page URL.
     */
    @Override
    public Intent createPageIntent(int pageUrlId, Bundle optionsKeyToServer)
            throws PackageManager.NameNotFoundException, SecurityException,
            InvalidInstanceException, IllegalArgumentException {
    	checkInstance();

        if (!AccountUrls.isKnownPage(pageUrlId)) {
            throw new IllegalArgumentException("Invalid page id: " + pageUrlId);
        }

        final Intent intent = new Intent(getContext(),
        		getWebViewActivityClass());
        final String query = AccountUrls.toQueryString(optionsKeyToServer);
        intent.putExtra("EGH", true);
        intent.putExtra("GnH", AccountUrls.buildUri(pageUrlId, query, getClientId()).toString());
        return intent;
    }

	private Class<? extends Activity> getWebViewActivityClass() {
		return webViewActivityClass;
	}

}
