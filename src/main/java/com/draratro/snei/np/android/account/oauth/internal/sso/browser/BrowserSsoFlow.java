/*
 * Runs OAuth sign-in, sign-out and token requests for the web-browser sign-on type. Each public
 * operation first calls checkInstance, captures the auth URL and request parameters, then submits
 * an anonymous BrowserLaunchTask whose checkPreconditions, execute, onResult and onError hooks
 * validate state, do the network or browser work, and turn the outcome into a Bundle or Boolean.
 * Browser paths take the authorization code from the result bundle of launchBrowser via
 * extractAuthCode; silent paths reuse a code read from the token store. The account id and token
 * store held by the base class are shared state: sign-in writes them, sign-out clears them, and
 * the state machine moves to SignedIn or SignedOut to match.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso.browser;

import android.accounts.AccountManager;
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
import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.browser.BrowserLaunchTask;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;
import com.draratro.snei.np.android.account.oauth.internal.sso.BaseSsoDelegate;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.state.AuthStateMachine;
import com.draratro.snei.np.android.account.oauth.internal.util.EnvironmentChecker;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundleFactory;
import com.draratro.snei.np.android.common.AccountUrls;
import com.draratro.snei.np.android.common.oauth.authgw.AuthGatewayClient;
import com.draratro.snei.np.android.common.oauth.client.AccountInfo;
import com.draratro.snei.np.android.common.oauth.client.OAuthClient;
import com.draratro.snei.np.android.common.oauth.client.RequestOptions;
import com.draratro.snei.np.android.common.oauth.core.AuthorizationResponse;
import com.draratro.snei.np.android.common.oauth.core.ClientInfo;
import com.draratro.snei.np.android.common.oauth.core.ResponseParser;
import com.draratro.snei.np.android.common.oauth.core.TokenResponse;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.common.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class BrowserSsoFlow extends BaseSsoDelegate {
  /**
   * Activity class handed to launchBrowser for every browser step; final and set in the
   * constructor, which throws rather than leave it null.
   */
  private final Class<? extends Activity> browserActivityClass;

  public BrowserSsoFlow(Context context, List<SsoSpec> ssoSpecs, int ctx, SsoCallbacks callbacks) {
    super(context, ssoSpecs, ctx, callbacks);

    // Resolving here makes a missing browser activity fail at construction with
    // IllegalStateException instead of at the first browser launch.
    browserActivityClass = getActivityResolver().resolve(BrowserActivity.class);
    if (browserActivityClass == null) {
      throw new IllegalStateException("BrowserActivity is not found.");
    }
  }

  @Override
  public SsoType getSsoType() {
    return SsoType.WEB_BROWSER;
  }

  @Override
  public boolean supports(String value) {
    return super.supports(value);
  }

  @Override
  public String getAuthUrl() {
    return super.getAuthUrl();
  }

  /**
   * Always throws UnsupportedOperationException whatever the arguments; sign-in on this delegate
   * goes through signIn or signInWithBrowser.
   */
  @Override
  public AccountManagerFuture<Bundle> requestSignIn(
    Activity activity,
    String clientId,
    String clientSecret,
    String redirectUrl,
    String scope,
    Bundle params,
    AccountManagerCallback<Bundle> callback,
    Handler handler,
    boolean option)
    throws
    PackageManager.NameNotFoundException,
    SecurityException,
    InvalidInstanceException,
    UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  private Class<? extends Activity> getBrowserActivityClass() {
    return this.browserActivityClass;
  }

  /**
   * Completes with TRUE when a sign-out page was opened and FALSE when no account id was held or
   * an NpamException ended the task. Unless the failure is an IllegalArgumentException, the
   * account id and token store are cleared and the machine moves to SignedOut whichever way the
   * task ends.
   */
  @Override
  public AccountManagerFuture<Boolean> signOut(
    final Activity activity,
    final String requiredClientId,
    final String requiredBundleId,
    AccountManagerCallback<Boolean> callback,
    Handler handler)
    throws
    PackageManager.NameNotFoundException,
    SecurityException,
    InvalidInstanceException {
    this.checkInstance();
    // Read once before submit and captured by the task, so every step of this operation uses the
    // same endpoint.
    final String authUrl = this.getAuthUrl();
    // The hooks only forward: execute to perform, onResult to handleResult, onError to
    // handleError; every operation below repeats this shape.
    return this.submit(new BrowserLaunchTask(this.getContext(), callback, this.wrapHandler(handler)) {
      @Override
      protected Object onResult(AuthStateMachine stateMachine, Object result) {
        return this.handleResult(stateMachine, (Boolean) result);
      }

      @Override
      protected Object onError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return this.handleError(stateMachine, e);
      }

      @Override
      protected Object execute(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        return this.perform(stateMachine);
      }

      @Override
      protected void checkPreconditions(AuthStateMachine stateMachine) throws IllegalStateException, NpamException {
        // In every operation the environment check runs before the state and argument checks.
        EnvironmentChecker.getInstance().check();
        // Only Disposed and Invalidated are rejected; any other state, SignedOut included, may
        // proceed.
        switch (stateMachine.getState()) {
          case Disposed:
          case Invalidated:
            throw new IllegalStateException(stateMachine.getState().name());
        }
        // Both ids must be non-empty; if this exception reaches handleError it yields FALSE and
        // leaves the stored account in place.
        if (TextUtils.isEmpty(requiredClientId) || TextUtils.isEmpty(requiredBundleId)) {
          throw new IllegalArgumentException();
        }
      }

      protected Boolean perform(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        // With no account id the browser is never opened and the task yields FALSE, which
        // handleResult still turns into a cleared store and SignedOut.
        if (!TextUtils.isEmpty(BrowserSsoFlow.this.getAccountId())) {
          // The activity is checked only when a page must open, so a null activity with no account
          // signed in still completes with FALSE.
          if (activity == null) {
            throw new NpamReasonCodeException(-2131755004);
          }
          ClientInfo requestParams = new ClientInfo(requiredClientId, null, requiredBundleId, null);
          RequestOptions p = new RequestOptions();
          p.setAppServiceVersion(BrowserSsoFlow.this.getAppServiceVersion());
          // The unqualified hashCode() here resolves to the anonymous task rather than to
          // BrowserSsoFlow, because the call sits inside the task body.
          Uri uri = OAuthClient.buildSignOutUri(authUrl, requestParams, p, String.valueOf(hashCode()));
          // The bundle returned by launchBrowser is not read; opening the page counts as success.
          launchBrowser(activity, BrowserSsoFlow.this.getBrowserActivityClass(), uri);
          return Boolean.TRUE;
        } else {
          return Boolean.FALSE;
        }
      }

      protected Boolean handleResult(AuthStateMachine stateMachine, Boolean result) {
        // Local sign-in state is dropped whether result is TRUE or FALSE.
        BrowserSsoFlow.this.setAccountId((String) null);
        BrowserSsoFlow.this.getTokenStore().clear();
        stateMachine.transitionTo(DelegateStateId.SignedOut, null);
        return result;
      }

      protected Boolean handleError(AuthStateMachine stateMachine, Exception e) throws Exception {
        if (e instanceof IllegalArgumentException) {
          return Boolean.FALSE;
        }

        BrowserSsoFlow.this.setAccountId((String) null);
        BrowserSsoFlow.this.getTokenStore().clear();
        stateMachine.transitionTo(DelegateStateId.SignedOut, null);
        // Cleanup has already run at this point, so an NpamException is reported as FALSE and any
        // other exception is rethrown with the state already SignedOut.
        if (e instanceof NpamException) {
          return Boolean.FALSE;
        } else {
          throw e;
        }
      }
    });
  }

  /**
   * Always uses the browser, with no silent attempt; on success it records the account id, saves
   * the session token and moves the machine to SignedIn.
   */
  @Override
  public AccountManagerFuture<Bundle> signInWithBrowser(
    final Activity activity,
    final String requiredClientId,
    final String requiredClientSecret,
    final String requiredRedirectUrl,
    final String requiredBundleId,
    final String requiredScope,
    final Bundle params,
    AccountManagerCallback<Bundle> callback,
    Handler handler)
    throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
    this.checkInstance();
    final String authUrl = this.getAuthUrl();
    // Built before submit so the same ClientInfo and options feed both the authorize URI and the
    // later code exchange; their validity is checked only in checkPreconditions.
    final ClientInfo oauthParams = new ClientInfo(requiredClientId, requiredClientSecret, requiredBundleId, requiredRedirectUrl);
    final RequestOptions p = new RequestOptions();
    p.setScope(requiredScope);
    p.setAppServiceVersion(getAppServiceVersion());
    p.setExtraParams(params);
    // Here hashCode() is the BrowserSsoFlow instance's own, since this line is outside the
    // anonymous task.
    final Uri authUri = OAuthClient.buildAuthorizeUri(authUrl, "00000000-0000-0000-0000-000000000000", "code", oauthParams, p, String.valueOf(hashCode()));
    return this.submit(new BrowserLaunchTask(this.getContext(), callback, this.wrapHandler(handler)) {
      @Override
      protected Object onResult(AuthStateMachine stateMachine, Object result) {
        return this.handleResult(stateMachine, (Bundle) result);
      }

      @Override
      protected Object onError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return this.handleError(stateMachine, e);
      }

      @Override
      protected Object execute(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        return this.perform(stateMachine);
      }

      @Override
      protected void checkPreconditions(AuthStateMachine stateMachine) throws IllegalStateException, NpamException {
        EnvironmentChecker.getInstance().check();
        switch (stateMachine.getState()) {
          case Disposed:
          case Invalidated:
            throw new IllegalStateException(stateMachine.getState().name());
        }
        if (!oauthParams.isValid()) {
          throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(requiredScope)) {
          throw new IllegalArgumentException();
        }
        // Unlike signOut, a null activity is rejected among the preconditions, with the same
        // reason code.
        if (activity == null) {
          throw new NpamReasonCodeException(-2131755004);
        }
      }

      protected Bundle perform(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        final String appServiceVersion = BrowserSsoFlow.this.getAppServiceVersion();
        // the authorization code comes back from the browser redirect
        final String authCode = BrowserSsoFlow.extractAuthCode(launchBrowser(activity, BrowserSsoFlow.this.getBrowserActivityClass(), authUri));
        // A code obtained from the browser goes through exchangeBrowserAuthCode; the stored-code
        // paths use exchangeAuthCode instead.
        TokenResponse tokenResponse = OAuthClient.exchangeBrowserAuthCode(authUrl, oauthParams, p, appServiceVersion, authCode);
        AccountInfo accountInfo;
        try {
          accountInfo = OAuthClient.fetchAccountInfo(authUrl, oauthParams, tokenResponse.accessToken);
        } catch (NoSuchAlgorithmException e) {
          throw new NpamReasonCodeException(-2146566143, e);
        }

        // The account id comes from the fetched account info, not from the request; the session
        // token is saved under the same five values that getAuthCode is later called with.
        BrowserSsoFlow.this.setAccountId(accountInfo.accountId);
        BrowserSsoFlow.this.getTokenStore().save(authUrl, accountInfo.accountId, requiredClientId, requiredRedirectUrl, requiredScope, tokenResponse.sessionToken);
        return BrowserSsoFlow.this.buildSuccessBundle(tokenResponse, accountInfo);
      }

      protected Bundle handleResult(AuthStateMachine stateMachine, Bundle result) {
        // Only a bundle flagged true under KEY_BOOLEAN_RESULT, which buildSuccessBundle always
        // sets, moves the machine to SignedIn; any other bundle leaves the state as it was.
        if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
          stateMachine.transitionTo(DelegateStateId.SignedIn, null);
        }
        return result;
      }

      protected Bundle handleError(AuthStateMachine stateMachine, Exception e) throws Exception {
        // Passing authUri lets a retryable failure carry an intent that reopens this same
        // authorize page.
        return BrowserSsoFlow.buildErrorBundle(stateMachine, e, authUri);
      }
    });
  }

  /**
   * Exchanges the stored code for the current account for tokens, then trades the access token for
   * a gateway token; it never opens a browser, saves nothing and never changes the machine's
   * state.
   */
  @Override
  public AccountManagerFuture<Bundle> getAuthGatewayToken(
    final String requiredClientId,
    final String requiredClientSecret,
    final String requiredRedirectUrl,
    final String requiredBundleId,
    final String requiredScope,
    final Bundle params,
    final String sdkVersion,
    final String sdkBuild,
    final String locale,
    AccountManagerCallback<Bundle> callback,
    Handler handler)
    throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
    this.checkInstance();
    final String authUrl = this.getAuthUrl();
    final ClientInfo oauthParams = new ClientInfo(requiredClientId, requiredClientSecret, requiredBundleId, requiredRedirectUrl);
    final RequestOptions p = new RequestOptions();
    p.setScope(requiredScope);
    p.setAppServiceVersion(getAppServiceVersion());
    p.setExtraParams(params);
    return this.submit(new BrowserLaunchTask(this.getContext(), callback, this.wrapHandler(handler)) {
      @Override
      protected Object onResult(AuthStateMachine stateMachine, Object result) {
        return this.handleResult(stateMachine, (Bundle) result);
      }

      @Override
      protected Object onError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return this.handleError(stateMachine, e);
      }

      @Override
      protected Object execute(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        return this.perform(stateMachine);
      }

      @Override
      protected void checkPreconditions(AuthStateMachine stateMachine) throws IllegalStateException, NpamException {
        EnvironmentChecker.getInstance().check();
        // SignedOut is rejected here as well, so for example a flow in SignedOut may call signIn
        // or signOut but not this method.
        switch (stateMachine.getState()) {
          case Disposed:
          case Invalidated:
          case SignedOut:
            throw new IllegalStateException(stateMachine.getState().name());
        }
        if (!oauthParams.isValid()) {
          throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(requiredScope)) {
          throw new IllegalArgumentException();
        }
      }

      protected Bundle perform(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        // The code is looked up with the account id held by the flow; an empty result fails with a
        // reason-coded exception and there is no browser fallback.
        String authCode = BrowserSsoFlow.this.getTokenStore().getAuthCode(authUrl, BrowserSsoFlow.this.getAccountId(), requiredClientId, requiredRedirectUrl, requiredScope);

        if (TextUtils.isEmpty(authCode)) {
          throw new NpamReasonCodeException(-2146435071);
        }

        TokenResponse tokenResponse = OAuthClient.exchangeAuthCode(authUrl, oauthParams, p, BrowserSsoFlow.this.getAppServiceVersion(), authCode);
        AccountInfo accountInfo;
        try {
          accountInfo = OAuthClient.fetchAccountInfo(authUrl, oauthParams, tokenResponse.accessToken);
        } catch (NoSuchAlgorithmException e) {
          throw new NpamReasonCodeException(-2146566143, e);
        }

        // Uses the fresh access token plus the scope and the caller's SDK version, build and
        // locale; the returned JWS string replaces the access token in the result bundle.
        String jwsToken = AuthGatewayClient.requestToken(
          authUrl,
          BrowserSsoFlow.this.getAppServiceVersion(),
          tokenResponse.accessToken,
          requiredScope,
          sdkVersion,
          sdkBuild,
          locale);
        return BrowserSsoFlow.this.buildSuccessBundleWithToken(tokenResponse, accountInfo, jwsToken);
      }

      protected Bundle handleResult(AuthStateMachine stateMachine, Bundle result) {
        return result;
      }

      protected Bundle handleError(AuthStateMachine stateMachine, Exception e) throws Exception {
        // Null is passed for authUri, so even a retryable error gets a VIEW intent with no data
        // URI.
        return BrowserSsoFlow.buildErrorBundle(stateMachine, e, null);
      }
    });
  }

  /**
   * Same silent stored-code exchange as getAuthGatewayToken but returns the OAuth access token
   * itself; it saves nothing and leaves the state unchanged.
   */
  @Override
  public AccountManagerFuture<Bundle> getAuthToken(
    final String requiredClientId,
    final String requiredClientSecret,
    final String requiredRedirectUrl,
    final String requiredBundleId,
    final String requiredScope,
    final Bundle params,
    AccountManagerCallback<Bundle> callback,
    Handler handler)
    throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
    this.checkInstance();
    final String authUrl = this.getAuthUrl();
    final ClientInfo oauthParams = new ClientInfo(requiredClientId, requiredClientSecret, requiredBundleId, requiredRedirectUrl);
    final RequestOptions p = new RequestOptions();
    p.setScope(requiredScope);
    p.setAppServiceVersion(getAppServiceVersion());
    p.setExtraParams(params);
    // authUri is used only by handleError, to give retryable failures an intent that opens this
    // authorize page.
    final Uri authUri = OAuthClient.buildAuthorizeUri(authUrl, "code", oauthParams, p, String.valueOf(hashCode()));
    return this.submit(new BrowserLaunchTask(this.getContext(), callback, this.wrapHandler(handler)) {
      @Override
      protected Object onResult(AuthStateMachine stateMachine, Object result) {
        return this.handleResult(stateMachine, (Bundle) result);
      }

      @Override
      protected Object onError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return this.handleError(stateMachine, e);
      }

      @Override
      protected Object execute(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        return this.perform(stateMachine);
      }

      @Override
      protected void checkPreconditions(AuthStateMachine stateMachine) throws IllegalStateException, NpamException {
        EnvironmentChecker.getInstance().check();
        switch (stateMachine.getState()) {
          case Disposed:
          case Invalidated:
          case SignedOut:
            throw new IllegalStateException(stateMachine.getState().name());
        }
        if (!oauthParams.isValid()) {
          throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(requiredScope)) {
          throw new IllegalArgumentException();
        }
      }

      protected Bundle perform(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        String authCode = BrowserSsoFlow.this.getTokenStore().getAuthCode(authUrl, BrowserSsoFlow.this.getAccountId(), requiredClientId, requiredRedirectUrl, requiredScope);
        final String appServiceVersion = BrowserSsoFlow.this.getAppServiceVersion();

        if (TextUtils.isEmpty(authCode)) {
          throw new NpamReasonCodeException(-2146435071);
        }

        TokenResponse tokenResponse = OAuthClient.exchangeAuthCode(authUrl, oauthParams, p, appServiceVersion, authCode);
        AccountInfo accountInfo;
        try {
          accountInfo = OAuthClient.fetchAccountInfo(authUrl, oauthParams, tokenResponse.accessToken);
        } catch (NoSuchAlgorithmException e) {
          throw new NpamReasonCodeException(-2146566143, e);
        }
        return BrowserSsoFlow.this.buildSuccessBundle(tokenResponse, accountInfo);
      }

      protected Bundle handleError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return buildErrorBundle(stateMachine, e, authUri);
      }

      protected Bundle handleResult(AuthStateMachine stateMachine, Bundle result) {
        return result;
      }
    });
  }

  /**
   * Tries a silent exchange of a stored code first and falls back to the browser; on success it
   * records the account, saves the new session token and moves to SignedIn. Passing reLoggedIn as
   * true skips the silent attempt.
   */
  @Override
  public AccountManagerFuture<Bundle> signIn(
    final boolean reLoggedIn,
    final Activity activity,
    final String requiredClientId,
    final String requiredClientSecret,
    final String requiredRedirectUrl,
    final String requiredBundleId,
    final String requiredScope,
    final Bundle params,
    AccountManagerCallback<Bundle> callback,
    Handler handler)
    throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
    this.checkInstance();
    final String authUrl = this.getAuthUrl();
    final ClientInfo oauthParams = new ClientInfo(requiredClientId, requiredClientSecret, requiredBundleId, requiredRedirectUrl);
    final RequestOptions p = new RequestOptions();
    p.setScope(requiredScope);
    p.setAppServiceVersion(getAppServiceVersion());
    p.setExtraParams(params);
    final Uri authUri = OAuthClient.buildAuthorizeUri(authUrl, "code", oauthParams, p, String.valueOf(hashCode()));
    return this.submit(new BrowserLaunchTask(this.getContext(), callback, this.wrapHandler(handler)) {
      @Override
      protected Object onResult(AuthStateMachine stateMachine, Object result) {
        return this.handleResult(stateMachine, (Bundle) result);
      }

      @Override
      protected Object onError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return this.handleError(stateMachine, e);
      }

      @Override
      protected Object execute(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        return this.perform(stateMachine);
      }

      @Override
      protected void checkPreconditions(AuthStateMachine stateMachine) throws IllegalStateException, NpamException {
        EnvironmentChecker.getInstance().check();
        switch (stateMachine.getState()) {
          case Disposed:
          case Invalidated:
            throw new IllegalStateException(stateMachine.getState().name());
        }
        if (!oauthParams.isValid()) {
          throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(requiredScope)) {
          throw new IllegalArgumentException();
        }
      }

      protected Bundle perform(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
        // Unlike getAuthToken, the account id is read from the token store for this auth URL
        // rather than from the flow's field.
        String accountId = BrowserSsoFlow.this.getTokenStore().getAccountId(authUrl);
        String authCode = BrowserSsoFlow.this.getTokenStore().getAuthCode(authUrl, accountId, requiredClientId, requiredRedirectUrl, requiredScope);
        final String appServiceVersion = BrowserSsoFlow.this.getAppServiceVersion();
        TokenResponse tokenResponse;

        // try signing in without a web page first, unless a browser sign-in is requested
        if (!reLoggedIn && !TextUtils.isEmpty(authCode)) {
          try {
            tokenResponse = OAuthClient.exchangeAuthCode(authUrl, oauthParams, p, appServiceVersion, authCode);
          } catch (VersaException e) {
            // Worked case: with reLoggedIn false and a stored code, a VersaException whose reason
            // code is retryable sets tokenResponse to null and drops to the browser branch, while
            // a non-retryable one ends the task.
            if (!BrowserSsoFlow.isIgnorableError(e)) {
              throw e;
            }
            tokenResponse = null;
          }
        } else {
          tokenResponse = null;
        }

        // fall back to the browser and take the authorization code from its redirect
        if (tokenResponse == null) {
          // The activity is needed only on this branch, so a successful silent exchange works with
          // a null activity.
          if (activity == null) {
            throw new NpamReasonCodeException(-2131755004);
          }
          String browserAuthCode = BrowserSsoFlow.extractAuthCode(launchBrowser(activity, BrowserSsoFlow.this.getBrowserActivityClass(), authUri));
          tokenResponse = OAuthClient.exchangeBrowserAuthCode(authUrl, oauthParams, p, appServiceVersion, browserAuthCode);
        }

        AccountInfo accountInfo;
        try {
          accountInfo = OAuthClient.fetchAccountInfo(authUrl, oauthParams, tokenResponse.accessToken);
        } catch (NoSuchAlgorithmException e) {
          throw new NpamReasonCodeException(-2146566143, e);
        }

        BrowserSsoFlow.this.setAccountId(accountInfo.accountId);
        BrowserSsoFlow.this.getTokenStore().save(authUrl, accountInfo.accountId, requiredClientId, requiredRedirectUrl, requiredScope, tokenResponse.sessionToken);
        return BrowserSsoFlow.this.buildSuccessBundle(tokenResponse, accountInfo);
      }

      protected Bundle handleResult(AuthStateMachine stateMachine, Bundle result) {
        // A missing flag reads as false, so only a success bundle changes the state.
        if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
          stateMachine.transitionTo(DelegateStateId.SignedIn, null);
        }

        return result;
      }

      protected Bundle handleError(AuthStateMachine stateMachine, Exception e) throws Exception {
        return buildErrorBundle(stateMachine, e, authUri);
      }
    }
    );
  }

  /**
   * Builds, but does not start, a VIEW intent for a known account page; the URI joins the page id,
   * the params rendered as a query string and the auth URL. An unknown page id throws
   * IllegalArgumentException once checkInstance has passed.
   */
  @Override
  public Intent createAccountPageIntent(int pageId, Bundle params) throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException, IllegalArgumentException {
    checkInstance();
    if (AccountUrls.isKnownPage(pageId) == false) {
      throw new IllegalArgumentException("Invalid page id: " + pageId);
    }
    final Intent intent = new Intent("android.intent.action.VIEW");
    final Uri uri = AccountUrls.buildUri(pageId, AccountUrls.toQueryString(params), getAuthUrl());
    intent.setData(uri);
    return intent;
  }

  /**
   * Turns the bundle from the browser step into an authorization code: a null bundle means
   * cancellation, and the redirect URL stored under "MPc" is parsed and verified as a 302
   * response. A missing code, or one that cannot be read, becomes a VersaProtocolException with
   * status 302.
   */
  protected static String extractAuthCode(Bundle resultBundle) throws OperationCanceledException, VersaException {
    try {
      if (resultBundle == null) {
        // Not a VersaServerException, so the catch below lets it pass straight to the caller.
        throw new OperationCanceledException();
      }
      String resultUrl = resultBundle.getString("MPc");
      final AuthorizationResponse responseEntity = ResponseParser.parse(Uri.parse(resultUrl));
      ResponseParser.verifyResponse(responseEntity, HttpURLConnection.HTTP_MOVED_TEMP);
      try {
        String authCode = responseEntity.getAuthorizationCode();
        if (TextUtils.isEmpty(authCode)) {
          throw new VersaProtocolException(HttpURLConnection.HTTP_MOVED_TEMP, 2);
        }
        return authCode;
      } catch (OAuthResponseParserException ex) {
        throw new VersaProtocolException(HttpURLConnection.HTTP_MOVED_TEMP, 2, ex);
      }
    } catch (VersaServerException e) {
      // The server's error code is combined with a fixed prefix; exactly one combined value is
      // reported as OperationCanceledException and every other server error is rethrown unchanged.
      final int errorCode = ReasonCodeMapper.combine(-2147287040, e.getErrorCode());
      if (errorCode == -2147282870) {
        throw new OperationCanceledException();
      } else {
        throw e;
      }
    }
  }

  /**
   * Returns true only when the error bundle built from cause has a retryable reason code under
   * "9qz"; any exception while building or reading that bundle counts as not ignorable.
   */
  private static boolean isIgnorableError(VersaException cause) {
    try {
      final Bundle entity = ErrorBundleFactory.create(cause);
      return ReasonCode.of(entity.getInt("9qz")).isRetryable();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * When the reason code under "9qz" is retryable, a VIEW intent for authUri is attached under
   * KEY_INTENT; any exception from ErrorBundleFactory propagates to the caller.
   */
  private static Bundle buildErrorBundle(AuthStateMachine stateMachine, Exception e, Uri authUri) throws Exception {
    Bundle errorBundle = ErrorBundleFactory.create(e);
    if (ReasonCode.of(errorBundle.getInt("9qz")).isRetryable() == true) {
      Intent intent = buildViewIntent(authUri);
      errorBundle.putParcelable(AccountManager.KEY_INTENT, intent);
    }
    return errorBundle;
  }

  private static Intent buildViewIntent(Uri contentsUri) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(contentsUri);
    return intent;
  }

  /**
   * KEY_BOOLEAN_RESULT is always true here, which the sign-in handleResult hooks rely on; the
   * access token goes under KEY_AUTHTOKEN with its expiry and type under the short keys, and the
   * account id under "pl1".
   */
  private Bundle buildSuccessBundle(TokenResponse params, AccountInfo si) {
    Bundle signinResult = new Bundle();
    signinResult.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
    signinResult.putString(AccountManager.KEY_ACCOUNT_NAME, si.accountName);
    signinResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");

    signinResult.putString(AccountManager.KEY_AUTHTOKEN, params.accessToken);
    signinResult.putLong("SRQ", params.expiresIn);
    signinResult.putString("dfg", params.tokenType);

    // Added only when non-empty, so "V4e" may be absent from a success bundle.
    if (!TextUtils.isEmpty(params.extraValue)) {
      signinResult.putString("V4e", params.extraValue);
    }

    signinResult.putString("pl1", si.accountId);

    return signinResult;
  }

  /**
   * KEY_AUTHTOKEN holds the JWS token instead of the access token, and no expiry or token type is
   * included.
   */
  private Bundle buildSuccessBundleWithToken(TokenResponse params, AccountInfo si, String jwsToken) {
    Bundle signinResult = new Bundle();
    signinResult.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
    signinResult.putString(AccountManager.KEY_ACCOUNT_NAME, si.accountName);
    signinResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");

    signinResult.putString(AccountManager.KEY_AUTHTOKEN, jwsToken);
    signinResult.putString("pl1", si.accountId);

    if (!TextUtils.isEmpty(params.extraValue)) {
      signinResult.putString("V4e", params.extraValue);
    }

    return signinResult;
  }
}
