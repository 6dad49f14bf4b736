/*
 * Signs a user in to or out of an NP account service by one of two paths. Login first makes sure
 * the needed permissions are held through PermissionActivity. A background check then decides
 * between LoginActivity, whose returned ticket becomes the token in onActivityResult, and
 * NpAccountManager.signIn, whose future is awaited in a SneiTask. Logout reads the
 * "snei_loggedin_web" setting to decide whether the service must be called at all. Outcomes end in
 * the handle* methods, which send an analytics event and pass an AuthResult to mCallback; mNpam2
 * and mHasAccount carry state between these steps.
 */
package com.bralelio.appimage.login;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.UCSUtils;
import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.SsoType;

import java.io.IOException;

public class SneiAuthenticator extends Authenticator {

	private static final boolean DEBUG = false;
	private static final String SCOPE = "openid";
	private static final String REDIRECT_URI = "com.bralelio.appimage.npam://callback";
	private static final String SERVICE_ENTITY = "urn:service-entity:np";
	/**
	 * The three request codes are distinct so that onActivityResult can tell a LoginActivity
	 * result from a login or logout permission result.
	 */
	private static final int LOGIN_REQUEST_CODE = 2054;
	private static final int LOGIN_PERMISSION_REQUEST_CODE = 2055;
	private static final int LOGOUT_PERMISSION_REQUEST_CODE = 2056;
	private static final String ENVIRONMENT = "np";

	// Placeholder: client id for the NP account service, encoded for UCSUtils.fromUCS15
	private static final int PUBLIC_ID[] = { 0 };

	// Placeholder: client secret for the NP account service, encoded for UCSUtils.fromUCS15
	private static final int PUBLIC_KEY[] = { 0 };

	/**
	 * Decoded once at class load; both values go into every signIn call, and CLIENT_ID also into
	 * signOut.
	 */
	private static final String CLIENT_ID = UCSUtils.fromUCS15(PUBLIC_ID);
	private static final String CLIENT_KEY = UCSUtils.fromUCS15(PUBLIC_KEY);

	/**
	 * Set by loginGranted from the service check and by logout from the web-login setting; read by
	 * logout and both analytics labels.
	 */
	private boolean mNpam2;
	/**
	 * Captured at the start of login; in silent mode a missing local account makes the
	 * LoginActivity path fail without starting any activity.
	 */
	private boolean mHasAccount;

	public SneiAuthenticator(ActivityWrapper aw, AuthListener callback, boolean silent) {
		super(aw, callback, silent);
	}

	@Override
	public void updateEmail() {}

	@Override
	public String getId() {
		return "SNEI";
	}

	@Override
	public String toString() {
		return "SNEI authenticator" + (mSilent ? " (silent)" : "");
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true for this class's three request codes and false for any other, so the caller
		// can route that result elsewhere.
		switch (requestCode) {
		case LOGIN_REQUEST_CODE:
			Activity activity = mActivityWrapper.getActivity();
			if (resultCode == Activity.RESULT_OK) {
				byte[] ticket = data.getByteArrayExtra("ticket");
				String entitlementId = data.getStringExtra("digest");

				if (ticket != null) {
					// URL_SAFE with NO_WRAP gives one line using - and _ instead of + and /. For
					// example, bytes 0xFB 0xFF encode to "-_8=" rather than "+/8="; padding is
					// kept because NO_PADDING is not set.
					String base64Ticket = Base64.encodeToString(ticket, Base64.URL_SAFE | Base64.NO_WRAP);
					handleLoginSuccess(activity, base64Ticket, "npticket", entitlementId, false);
				} else {
					// A RESULT_OK without a ticket counts as a failure with no specific message
					// (-1).
					handleLoginFailed(activity, -1);
				}

			} else {
				// Any result code other than RESULT_OK, including RESULT_CANCELED, is reported as
				// a cancel.
				handleLoginCancelled(activity);
			}
			return true;

		case LOGIN_PERMISSION_REQUEST_CODE:
			activity = mActivityWrapper.getActivity();
			if (resultCode == Activity.RESULT_OK) {
				// Resumes the same path that login() takes directly when the permissions are
				// already held.
				loginGranted(activity);
			} else {
				handleLoginCancelled(activity);
			}
			return true;

		case LOGOUT_PERMISSION_REQUEST_CODE:
			activity = mActivityWrapper.getActivity();
			if (resultCode == Activity.RESULT_OK) {
				logoutGranted(activity);
			} else {
				// The two-argument overload reports the failure with no message and leaves
				// "snei_loggedin_web" untouched.
				handleLogoutFinished(activity, Result.FAILED);
			}
			return true;
		}
		return false;
	}

	@Override
	public void login() {
		final Activity activity = mActivityWrapper.getActivity();
		mHasAccount = SneiUtils.hasLocalAccount(activity);

		// When this returns false, login continues only through onActivityResult with
		// LOGIN_PERMISSION_REQUEST_CODE.
		if (PermissionActivity.checkNpamPermissions(mActivityWrapper, null, LOGIN_PERMISSION_REQUEST_CODE)) {
			loginGranted(activity);
		}
	}

    private void loginGranted(final Context context) {
        AsyncTask<Void, Void, Boolean> serviceCheckTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread because serviceAvailable can block for up to ten
                // seconds; the && chain only attempts a bind once the APK and shared library
                // checks pass.
                return SneiUtils.serviceInstalled(context) &&
                        SneiUtils.isSneiLibInstalled(context) &&
                        SneiUtils.serviceAvailable(context);
            }

            @Override
            protected void onPostExecute(Boolean npam2) {
                mNpam2 = npam2;
                if (npam2) {
                    // A silent login with no local account fails at once instead of starting
                    // LoginActivity.
                    if (mSilent && !mHasAccount) {
                        // No accounts found, silently fail
                        handleLoginFailed(context, -1);
                    } else {
                        // LoginActivity returns the NP ticket that is passed on
                        // as the login token.
                        Intent sneiIntent = new Intent(context, LoginActivity.class);
                        mActivityWrapper.startActivity(sneiIntent, LOGIN_REQUEST_CODE);
                    }
                } else {
                    loginNpam3(mActivityWrapper, mSilent);
                }
            }
        };
        // THREAD_POOL_EXECUTOR keeps the check from queuing behind other AsyncTasks on the default
        // serial executor.
        serviceCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void logout() {
		final Activity activity = mActivityWrapper.getActivity();

		// Unless the last login was recorded as a web login, no service call is made and logout
		// reports success immediately.
		mNpam2 = !Settings.getInstance().isExplicitlyTrue("snei_loggedin_web");
		if (mNpam2) {
			handleLogoutFinished(activity, Result.SUCCESS);
			return;
        }

        if (PermissionActivity.checkNpamPermissions(mActivityWrapper, null, LOGOUT_PERMISSION_REQUEST_CODE)) {
            logoutGranted(activity);
        }
	}

	/**
	 * Mutable outcome holder written by SneiTask.doInBackground and read by its callback on the
	 * main thread; if the future succeeds, the defaults FAILED and -1 stay unchanged.
	 */
	private static abstract class Error {
		public Result result = Result.FAILED;
		public int errorMsg = -1;

		public abstract void setFailedReasonUnknown();

		public abstract void setFailedReasonIO();

		public abstract String getType();
	}

	private static class LogoutError extends Error {
		@Override
		public void setFailedReasonUnknown() {
			errorMsg = R.string.logout_failed_unknown_reason;
		}

		@Override
		public void setFailedReasonIO() {
			errorMsg = R.string.logout_failed_network;
		}

		@Override
		public String getType() {
			return "Logout";
		}
	}

	private static class LoginError extends Error {
		@Override
		public void setFailedReasonUnknown() {
			errorMsg = R.string.login_failed_unknown_reason;
		}

		@Override
		public void setFailedReasonIO() {
			errorMsg = R.string.login_failed_network;
		}

		@Override
		public String getType() {
			return "Login";
		}
	}

	/**
	 * Blocks on AccountManagerFuture.getResult on a worker thread, turns each exception into
	 * fields of mError, and hands the result to the callback on the main thread. The result is
	 * null whenever an exception was caught.
	 */
	private static class SneiTask<T> extends AsyncTask<Void, Void, T> {
		private AccountManagerFuture<T> mFuture;
		private CollectionUtils.Function2 <T, Error, Void> mCallback;
		private Error mError;

		public SneiTask(AccountManagerFuture<T> future, Error error, CollectionUtils.Function2 <T, Error, Void> callback) {
			mFuture = future;
			mCallback = callback;
			mError = error;
		}

		@Override
		protected T doInBackground(Void... params) {
			T result = null;
			try {
				result = mFuture.getResult();
			} catch (OperationCanceledException e) {
				// A cancel becomes FAILED instead of CANCELLED when its cause is an
				// IllegalStateException.
				mError.result = handleOperationCancelledException(e, mError.getType());
			} catch (AuthenticatorException e) {
				Log.e("Sketch", mError.getType() + " failed: ", e);
				mError.setFailedReasonUnknown();
			} catch (IOException e) {
				Log.e("Sketch", mError.getType() + " failed: ", e);
				mError.setFailedReasonIO();
			}
			return result;
		}

		@Override
		protected void onPostExecute(T result) {
			mCallback.apply(result, mError);
		}
	}

	/**
	 * Only the WEB_BROWSER SSO type calls the service. signIn runs first, and its callback starts
	 * the signOut task only when "booleanResult" is true. Every branch disposes nam once that
	 * branch is finished with it.
	 */
	private void logoutGranted(final Activity activity) {
		int errorMsg = -1;
		try {
			final NpAccountManager nam = NpAccountManager.get(activity,
					1,
					null, null);
			nam.setEnv(ENVIRONMENT);

			if (nam.getSsoType() == SsoType.WEB_BROWSER) {

				try {
					AccountManagerFuture<Bundle> future = nam.signIn(false, activity, CLIENT_ID,
							CLIENT_KEY, SCOPE, REDIRECT_URI, SERVICE_ENTITY, null, null, null);

					final AccountManagerFuture<Boolean> logoutFuture =
							nam.signOut(activity, CLIENT_ID, REDIRECT_URI, null, null);

					// Built here but executed only from the signIn callback below, so signOut
					// never runs after a failed signIn.
					final SneiTask <Boolean> logout = new
							SneiTask <Boolean> (logoutFuture, new LogoutError(), new CollectionUtils.Function2 <Boolean, Error, Void> () {
						@Override
						public Void apply(Boolean result, Error error) {
							if (result != null && result.booleanValue()) {
								handleLogoutFinished(activity, Result.SUCCESS);
							} else {
								handleLogoutFinished(activity, error.result, error.errorMsg);
							}
							disposeNpAccountManagerInstance(nam);
							return null;
						}
					});

					new SneiTask<Bundle> (future, new LogoutError(), new CollectionUtils.Function2 <Bundle, Error, Void>() {
						@Override
						public Void apply(Bundle result, Error error) {
							boolean status = result != null && result.getBoolean("booleanResult");
							if (status) {
								logout.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else if (result != null) {
								// Passes silent as false, so checkReasonCodes never asks for a
								// foreground restart during logout.
								Integer reasonCode = result.getInt("9qz");
								ReasonCodeResult reason = checkReasonCodes(reasonCode, false, Action.LOGOUT);
								handleLogoutFinished(activity, reason.result, reason.errorMsg);
								disposeNpAccountManagerInstance (nam);
							} else {
								handleLogoutFinished(activity, error.result, error.errorMsg);
								disposeNpAccountManagerInstance(nam);
							}
							return null;
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("Sketch", "Logout failed: ", e);
					errorMsg = R.string.logout_failed_unknown_reason;
				} catch (SecurityException e) {
					Log.e("Sketch", "Logout failed: ", e);
					errorMsg = R.string.logout_failed_unknown_reason;
				} catch (InvalidInstanceException e) {
					Log.e("Sketch", "Logout failed: ", e);
					errorMsg = R.string.logout_failed_unknown_reason_retry;
				}

				// -1 means the setup calls threw nothing, so the tasks report the outcome
				// themselves and nam must not be disposed here.
				if (errorMsg != -1) {
					handleLogoutFinished(activity, Result.FAILED, errorMsg);
					disposeNpAccountManagerInstance(nam);
				}
			} else {
				// For other SSO types, logout only records non-web login state; updateSSOWay
				// clears the stored token if the saved SSO choice changes.
				updateSSOWay(activity, false);
				Settings.getInstance().setBool("snei_loggedin_web", false);
				handleLogoutFinished(activity, Result.SUCCESS);
				disposeNpAccountManagerInstance(nam);
			}
		} catch (InsufficientApkCapabilityException e) {
			handleLogoutFinished(activity, Result.FAILED, R.string.logout_failed_unknown_reason);
		} catch (InvalidSsoTypeException e) {
			Log.e("Sketch", "Logout failed: ", e);
			handleLogoutFinished(activity, Result.FAILED, R.string.logout_failed_unknown_reason);
		} catch (InsufficientRuntimePermissionException e) {
			Log.e("Sketch", "Logout failed: ", e);
			handleLogoutFinished(activity, Result.FAILED, R.string.logout_failed_unknown_reason);
		}
	}

	/**
	 * Uses the application context for NpAccountManager and passes null instead of the activity to
	 * signIn when silent. Its callback can call this method again with silent false, and nam is
	 * disposed after that call returns.
	 */
	private void loginNpam3(final ActivityWrapper aw, final boolean silent) {
		try {
			final Activity activity = aw.getActivity();
			Context appContext = activity.getApplicationContext();

			final NpAccountManager nam = NpAccountManager.get(appContext,
					1,
					null, null);
			nam.setEnv(ENVIRONMENT);

			int errorMsg = -1;
			try {
				SsoType ssotype = nam.getSsoType();
				// Updated before signIn so that a change of SSO type clears the stored token
				// before a new one arrives.
				updateSSOWay(activity, ssotype == SsoType.WEB_BROWSER);

				AccountManagerFuture<Bundle> future = nam.signIn(false, silent ? null : activity, CLIENT_ID,
						CLIENT_KEY, SCOPE, REDIRECT_URI, SERVICE_ENTITY, null, null, null);

				LoginError error = new LoginError();
				 CollectionUtils.Function2 <Bundle, Error, Void> callback = new CollectionUtils.Function2 <Bundle, Error, Void> () {
						@Override
						public Void apply(Bundle result, Error error) {
							boolean status = result != null && result.getBoolean("booleanResult");
							if (status) {
								String entitlementId = result.getString("pl1");
								String idToken = result.getString("V4e");
								// The web flag stored by handleLoginSuccess is what logout() later
								// reads to decide whether to call the service.
								handleLoginSuccess(activity, idToken, "npidtoken", entitlementId,
												nam.getSsoType() == SsoType.WEB_BROWSER);
							} else {
								if (result != null) {
									Integer reasonCode = result.getInt("9qz");
									ReasonCodeResult reason = checkReasonCodes(reasonCode, silent, Action.LOGIN);
									// restartForeground is only set for silent calls, and the
									// retry passes false, so at most one foreground retry follows
									// a silent attempt.
									if (reason.restartForeground) {
										loginNpam3(aw, false);
									} else {
										handleLoginFailed(activity, reason.errorMsg);
									}
								} else {
									// CANCELLED comes only from handleOperationCancelledException;
									// other exceptions leave FAILED with their message resource.
									if (error.result == Result.CANCELLED) {
										handleLoginCancelled(activity);
									} else {
										handleLoginFailed(activity, getErrorMsg(silent, error.errorMsg));
									}
								}
							}
							disposeNpAccountManagerInstance(nam);
							return null;
						}
				};

				new SneiTask<Bundle> (future, error, callback).executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Sketch", "Login failed: ", e);
				errorMsg = R.string.login_failed_unknown_reason;
			} catch (SecurityException e) {
				Log.e("Sketch", "Login failed: ", e);
				errorMsg = R.string.login_failed_unknown_reason;
			} catch (InvalidInstanceException e) {
				Log.e("Sketch", "Login failed: ", e);
				errorMsg = R.string.login_failed_unknown_reason_retry;
			}
			// -1 means no setup exception occurred; otherwise the failure is reported here and nam
			// is disposed, because no task was started.
			if (errorMsg != -1) {
				handleLoginFailed(activity, getErrorMsg(silent, errorMsg));
				disposeNpAccountManagerInstance(nam);
			}
		} catch (InsufficientApkCapabilityException e) {
			handleLoginFailed(aw.getActivity(), getErrorMsg(silent, R.string.login_failed_unknown_reason));
		} catch (InvalidSsoTypeException e) {
			Log.e("Sketch", "Login failed: ", e);
			handleLoginFailed(aw.getActivity(), getErrorMsg(silent, R.string.login_failed_unknown_reason));
		} catch (InsufficientRuntimePermissionException e) {
			Log.e("Sketch", "Login failed: ", e);
			handleLoginFailed(aw.getActivity(), getErrorMsg(silent, R.string.login_failed_unknown_reason));
		}
	}

	/**
	 * Clears the stored token and saves the new choice only when the saved web-login preference
	 * differs from snei_weblogin; the context argument is not read.
	 */
	private void updateSSOWay(Context context, boolean snei_weblogin) {
		if (SyncSettingsHelper.useWebForSnei() != snei_weblogin) {
			SyncSettingsHelper.clearToken();
			Settings.getInstance().setBool("snei_weblogin", snei_weblogin);
		}
	}

	/**
	 * A null code returns the defaults FAILED, -1 and no restart. The first code must match
	 * exactly, while the later groups match through isReason. In the first two groups a silent
	 * caller gets restartForeground instead of a message. The browser group always gets a message,
	 * and the last group becomes CANCELLED with no message. Unmatched codes keep the defaults.
	 */
	private ReasonCodeResult checkReasonCodes(Integer reasonCode, boolean silent, Action action) {
		ReasonCodeResult rc = new ReasonCodeResult();
		if (reasonCode == null) {
			return rc;
		}
		int code = reasonCode.intValue();
		if (code == -2131755004) {
			if (silent) {
				rc.restartForeground = true;
			} else if (action == Action.LOGIN) {
				rc.errorMsg = R.string.login_failed_unknown_reason;
			} else {
				rc.errorMsg = R.string.logout_failed_unknown_reason;
			}
		} else if ((isReason(code, -2146435072)) || (isReason(code, -2147287040)) || (isReason(code, -2146828288))) {
			if (silent) {
				rc.restartForeground = true;
			} else if (action == Action.LOGIN) {
				rc.errorMsg = R.string.login_failed_unknown_reason_retry;
			} else {
				rc.errorMsg = R.string.logout_failed_unknown_reason_retry;
			}
		} else if (isReason(code, -2146762752)) {
			if (action == Action.LOGIN) {
				rc.errorMsg = R.string.login_failed_browser;
			} else {
				rc.errorMsg = R.string.logout_failed_browser;
			}
		} else if (isReason(code, -2146500608)) {
			rc.result = Result.CANCELLED;
		}
		return rc;
	}

	private void disposeNpAccountManagerInstance(NpAccountManager nam) {
		if (nam != null) {
			nam.dispose();
		}
	}

	/**
	 * Any other cause, or none, yields CANCELLED without logging.
	 */
	private static Result handleOperationCancelledException(OperationCanceledException e, String type) {
		Result res = Result.CANCELLED;
		Throwable thrown = e.getCause();
		if ((thrown != null) && ((thrown instanceof IllegalStateException))) {
			Log.e("Sketch", type + " failed: ", e);
			res = Result.FAILED;
		}
		return res;
	}

	private void handleLoginSuccess(Context context, String token, String tokenType, String entitlementId, boolean weblogin) {
		sendLoginAnalytics(Result.SUCCESS);
		Settings.getInstance().setBool("snei_loggedin_web", weblogin);
		mCallback.onAuthResult(this, AuthResult.authSuccess(token, tokenType, entitlementId));
	}

	private void handleLoginFailed(Context context, int errorMsg) {
        sendLoginAnalytics(Result.FAILED);
        mCallback.onAuthResult(this, AuthResult.of(Result.FAILED, errorMsg));
    }

	private void handleLoginCancelled(Context context) {
		sendLoginAnalytics(Result.CANCELLED);
		mCallback.onAuthResult(this, AuthResult.of(Result.CANCELLED));
	}

	private void handleLogoutFinished(Context context, Result result, int errMsg) {
		sendLogoutAnalytics(result);
		// Only this three-argument overload passes null for "snei_loggedin_web"; the two-argument
		// overload leaves it as it is.
		Settings.getInstance().setBool("snei_loggedin_web", (Boolean) null);
		mCallback.onAuthResult(this, AuthResult.of(result, errMsg));
	}

	private void handleLogoutFinished(Context context, Result result) {
		sendLogoutAnalytics(result);
		mCallback.onAuthResult(this, AuthResult.of(result));
	}

	private void sendLoginAnalytics(Result result) {
		// For example, with mSilent false, mNpam2 true and mHasAccount false, the label is "NPAM2
		// add account " followed by the result's string form.
		Analytics.sendEvent("snei_auth_result",
		               (mSilent ? "silent " : "") +
		               (mNpam2 ? "NPAM2 " : "NPAM3 ") +
		               (!mHasAccount && mNpam2 ? "add account " : "login ") +
		               result);
	}

	private void sendLogoutAnalytics(Result result) {
		Analytics.sendEvent("snei_auth_result", (mNpam2 ? "NPAM2 " : "NPAM3 ") + "logout " + result);
	}

	private int getErrorMsg(boolean silent, int def) {
		// Silent callers always get -1, meaning no message; otherwise a -1 default becomes
		// login_failed_unknown_reason. For example, (false, -1) gives login_failed_unknown_reason
		// and (true, login_failed_network) gives -1.
		return silent ? -1 : def == -1 ? R.string.login_failed_unknown_reason : def;
	}

	// True when the upper 16 bits of the code carry no bits outside the reason mask
	private boolean isReason(int code, int reason) {
		// The low 16 bits of code are ignored, and & binds before |. For example, with reason
		// 0x00030000, code 0x00010007 gives 0x00030000 and matches, while code 0x00040001 gives
		// 0x00070000 and does not.
		return (code & 0xFFFF0000 | reason) == reason;
	}

	/**
	 * Defaults mean a failure with no message and no retry; checkReasonCodes overwrites only the
	 * fields that apply to the matched code.
	 */
	private static class ReasonCodeResult {
		public Result result = Result.FAILED;
		public int errorMsg = -1;
		public boolean restartForeground = false;
	}

	private enum Action {
		LOGIN, LOGOUT
	}
}
