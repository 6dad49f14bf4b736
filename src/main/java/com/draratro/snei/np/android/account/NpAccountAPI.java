/*
 * Wraps the bound account service behind blocking and asynchronous calls. Each account method
 * builds a request Bundle with APIRequestCreator, sends it through the shared ServiceInvoker and
 * reads the status and payload with APIResponseParser; a nonzero status becomes an
 * AccountManagerException. initialize must have bound the service before any request is sent, and
 * waitForBoundService or isInitialized report when the binding is done. Each initialize pairs with
 * a release for the same Context, and the invoker is torn down only when the last registered
 * Context is released. authenticateAsync stores the caller's callback in mAuthCallbacks, and one
 * shared APICallback dispatches each result when the invoker delivers it.
 */
package com.draratro.snei.np.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.draratro.snei.np.android.account.api.APIRequestCreator;
import com.draratro.snei.np.android.account.api.APIResponseParser;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * アクセスAPI。
 * SDK内部で利用します。
 * </p>
 */
public enum NpAccountAPI {
	/**
	 * シングルトンオブジェクト。
	 */
	INSTANCE;
	
	/**
	 * 認証APIのコールバック。
	 */
	public static interface AuthenticateAsyncCallback {
		/**
		 * サーバとのやりとりが完了した際に呼び出されるコールバック。
		 * @param requestId {@link NpAccountAPI#authenticateAsync(String, String, String, String, String, AuthenticateAsyncCallback)}
		 *        により戻された値。
		 * @param ticketData 認証チケット
		 * @param accountDigest アカウントのハッシュ値
		 */
		public void onCompleted(final int requestId, final byte[] ticketData, final String accountDigest);
		
		/**
		 * サーバとのやりとりでエラーが発生した際に呼び出されるコールバック。
		 * @param requestId {@link NpAccountAPI#authenticateAsync(String, String, String, String, String, AuthenticateAsyncCallback)}
		 *        により戻された値。
		 * @param isUserAccountRegistered true なら、ユーザアカウントは登録されています。
		 */
		public void onError(final int requestId, final boolean isUserAccountRegistered);
	}

	/**
	 * Maps each request id returned by authenticateAsync to the caller's callback. Entries are
	 * added in authenticateAsync and removed in mAuthenticationCallback or cancelAsync, all under
	 * this map's lock.
	 */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, AuthenticateAsyncCallback> mAuthCallbacks = new HashMap<Integer, AuthenticateAsyncCallback>();
	/**
	 * Single APICallback passed with every authenticateAsync request. It looks up the caller's
	 * callback by request id and turns the status code into onCompleted or onError.
	 */
	private final APICallback mAuthenticationCallback = new APICallback() {
		@Override
		public void onResponse(final int requestId, final int version, final int statusCode, final Bundle out) {
			// authenticateAsync holds this same lock while it submits the request and stores the
			// callback, so a response cannot be dispatched before its callback is in the map.
			synchronized (mAuthCallbacks) {
				final AuthenticateAsyncCallback callback = mAuthCallbacks.remove(requestId);
				// A missing entry means the request was cancelled through cancelAsync or already
				// handled, so the response is dropped without notice.
				if (callback == null) {
					return;
				}
				
				// Zero is success: the ticket data and account digest are extracted, and if the
				// parser throws for either, the caller gets onError with isUserAccountRegistered
				// false.
				if (statusCode == 0) {
					try {
						final byte[] resultTicketData = mAPIResponseParser.getAuthAsyncTicketData(out);
						final String accountDigest = mAPIResponseParser.getAuthAsyncAccountDigest(out);
						// Callbacks run while the map lock is held, so a callback that blocks also
						// delays every authenticateAsync and cancelAsync call.
						callback.onCompleted(requestId, resultTicketData, accountDigest);
					} catch (final AccountManagerException e) {
						callback.onError(requestId, false);
					}
				} else {
					// For a nonzero status, these four listed codes call onError with true and
					// every other code calls it with false.
					switch (statusCode) {
					case -2146430973:
					case -2146430972:
					case -2146430970:
					case -2013200225:
						callback.onError(requestId, true);
						break;
					default:
						callback.onError(requestId, false);
					}
				}
			}
		}
	};
	
	
	/**
	 * The request creator and response parser are both built with 7, the same version
	 * authenticateAsync passes to invokeAsync.
	 */
	private final APIRequestCreator mAPIRequestCreator = new APIRequestCreator(7);
	private final APIResponseParser mAPIResponseParser = new APIResponseParser(7);
	/**
	 * The invoker shares this parser instance so it can read request ids from incoming responses.
	 */
	private final ServiceInvoker mInvoker = new ServiceInvoker(mAPIResponseParser);
	/**
	 * Holds the Contexts that called initialize, and release tears the invoker down only once this
	 * set is empty. Because it is a set, a Context initialized twice is removed by a single
	 * release.
	 */
	private final Set<Context> mContexts = new HashSet<Context>();
	

	
	/**
	 * ServiceInvoker の初期化と連携サービスへのバインドを行います。
	 * バインドには途中で非同期処理が発生します。<br>
	 * 既に初期化されている場合は、一度解放してから初期化し直します。<br>
	 * {@link #release(Context)} メソッドの呼び出しと対応してください。<br>
	 * 
	 * @param context コンテキスト。必須。
	 * @exception AccountManagerException 初期化に失敗しました。
	 */
	public void initialize(final Context context) throws AccountManagerException {
		// Reinitializing first drops the previous context, validators and binding. Errors from
		// that release are ignored so the new initialization still goes ahead.
		if (mInvoker.isInitialized()) {
			try {
				mInvoker.release();
			} catch (final AccountManagerException e) {}
		}
		mInvoker.initialize(context);
		// After the release above the invoker is unbound, so bind normally runs here. It throws if
		// the signature check or bindService fails.
		if (!mInvoker.isBound()) {
			mInvoker.bind();
		}
		// The context is recorded only after bind has succeeded or was not needed, so a failed
		// initialize leaves nothing for release to remove.
		mContexts.add(context);
	}
	
	/**
	 * ServiceInvoker の非初期化と連携サービスへのバインド解除を行います。<br>
	 * 登録されたコンテキストがすべて解放された時点で非初期化されます。<br>
	 * {@link #initialize(Context)} メソッドの呼び出しと対応してください。<br>
	 * 
	 * @param context コンテキスト。必須。
	 * @exception AccountManagerException 非初期化に失敗しました。
	 */
	public void release(final Context context) throws AccountManagerException {
		// Removing an unknown context does nothing. With contexts A and B initialized, releasing A
		// keeps the binding and releasing B unbinds.
		mContexts.remove(context);
		if (mContexts.isEmpty()) {
			if (mInvoker.isInitialized()) {
				mInvoker.release();
			}
		}
	}
	
	/**
	 * 連携サービスへの非同期バインドが完了するまで待機します。
	 * @param timeout タイムアウト(ms)
	 * @return バインドが完了したかどうか
	 */
	public boolean waitForBoundService(final int timeout) {
		// The invoker waits on its connection lock until the pending bindService connection
		// completes or the timeout runs out.
		return mInvoker.waitForBound(timeout);
	}
	
	/**
	 * 初期化されているかどうかを判別します。<br>
	 * <br>
	 * @param includeBinding true の場合、連携アプリケーションへの bindService() が
	 * 非同期でまだ実行している間も true を返します。false の場合は、バインドが
	 * 完了しているときのみ true を返します。
	 * @return 初期化されているかどうかを判別します。
	 */
	public boolean isInitialized(final boolean includeBinding) {
		// With includeBinding true, a bind request still in flight counts as initialized; with
		// false, only a live service reference counts.
		return (includeBinding
				? (mInvoker.isBinding() || mInvoker.isBound()) : mInvoker.isBound());
	}
	
	/**
	 * サービス接続リスナーを追加します。
	 * @param listener リスナー
	 */
	public void addServiceConnectionListener(final ServiceConnection listener) {
		// Listeners are held by the invoker and cleared on every release, so they must be added
		// again after reinitializing.
		mInvoker.addListener(listener);
	}
	
	/**
	 * サービス接続リスナーを削除します。
	 * @param listener リスナー
	 */
	public void removeServiceConnectionListener(final ServiceConnection listener) {
		mInvoker.removeListener(listener);
	}
	
	/**
	 * サービス接続リスナーを全削除します。
	 */
	public void clearServiceConnectionListener() {
		mInvoker.clearListener();
	}
	
	/**
	 * 連携アプリケーションを呼び出します。
	 * @param in 入力
	 * @return 出力
	 * @exception AccountManagerException
	 */
	private synchronized Bundle invoke(final Bundle in) throws AccountManagerException {
		// Synchronized on the enum instance, so only one blocking request is outstanding at a
		// time. The invoker waits a bounded time and throws if no reply arrives.
		return mInvoker.invokeSync(in);
	}
	
	/**
	 * 連携アプリケーションを呼び出します。
	 * @param in 入力
	 * @return requestId
	 * @exception AccountManagerException
	 */
	private synchronized int invokeAsync(final Bundle in, final int maxSupportedVersion, final APICallback callback) throws AccountManagerException {
		// Shares the instance lock with invoke, so submitting an async request waits for any
		// blocking call that is still waiting for its reply.
		return mInvoker.invokeAsync(in, maxSupportedVersion, callback);
	}
	
	/**
	 * 非同期でのリクエストをキャンセルします。
	 * @param requestId invokeAsync() で戻された値。
	 */
	private synchronized void cancelInvokeAsync(final int requestId) {
		mInvoker.cancelInvokeAsync(requestId);
	}
	
	/**
	 * NPAccountアプリケーションで、自分が最新かどうかを調べます。
	 * @return レスポンスの整数値が戻ります。
	 * @exception AccountManagerException
	 */
	public int checkForUpdate() throws AccountManagerException {
		// Every blocking method below follows the same steps: build the request, wait for the
		// reply, throw on a nonzero status, then read the payload.
		final Bundle request = mAPIRequestCreator.checkForUpdate();
		final Bundle response = invoke(request);
		
		int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
		
		// The integer payload is read as mandatory here, unlike the optional boolean read by the
		// registration checks.
		return mAPIResponseParser.getMandatoryDataInteger(response);
	}
	
	/**
	 * NPAccountアプリケーションで、自分が最新かどうかを調べます。
	 * @return レスポンスの整数値が戻ります。
	 * @exception AccountManagerException
	 */
	public int checkForUpdateWithCapability(final int sdkVersion) throws AccountManagerException {
		// Same as checkForUpdate, except that the caller's SDK version is carried in the request.
		final Bundle request = mAPIRequestCreator.checkForUpdateWithCapability(sdkVersion);
		final Bundle response = invoke(request);
		
		int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
		
		return mAPIResponseParser.getMandatoryDataInteger(response);
	}
	
	/**
	 * ログインしているユーザアカウントのアカウント情報を取得します。
	 * 
	 * @return アカウント情報が戻ります。<br>
	 *         レスポンスのバージョンが2以下の場合は、特定のエラーコードでも
	 *         例外を発生させずにアカウント情報を返します。
	 *         
	 * @exception AccountManagerException
	 */
	public UserAccountInfo getUserAccount() throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.getUserAccount();
		final Bundle response = invoke(request);
		
		// The response version is read first so that the compatibility rule below can use it.
		final int responseVersion = mAPIResponseParser.getVersion(response);
		
		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			// Responses of version 3 or higher throw on every nonzero status. Version 2 or lower
			// lets this one code through and still parses the account info, so version 2 with that
			// code returns the parsed info, while version 3 with it throws.
			if (responseVersion > 2) {
				throw new AccountManagerException(statusCode);
			} else {
				if (statusCode != -2013200129) {
					throw new AccountManagerException(statusCode);
				}
			}
		}
		
		return mAPIResponseParser.getUserAccountInfo(response);
	}
	
	/**
	 * ユーザアカウントの新規登録を行います。
	 * 
	 * @param accountInfo 登録時に使用する情報です。
	 *        
	 * @exception AccountManagerException
	 */
	public void addUserAccount(final UserAccountInfo accountInfo) throws AccountManagerException {
		// The request is built from the given info, and nothing is read from a successful reply.
		final Bundle request = mAPIRequestCreator.addUserAccount(accountInfo);
		final Bundle response = invoke(request);
		
		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
	}
	
	/**
	 * ユーザアカウントの上書きを行います。
	 * 
	 * @param accountInfo 更新に使用する情報です。
	 *        
	 * @exception AccountManagerException
	 */
	public void modifyUserAccount(final UserAccountInfo accountInfo) throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.modifyUserAccount(accountInfo);
		final Bundle response = invoke(request);
		
		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
	}
	
	/**
	 * ユーザアカウントの削除を行います。
	 * @exception AccountManagerException
	 */
	public void removeUserAccount() throws AccountManagerException {	
		final Bundle request = mAPIRequestCreator.removeUserAccount();
		final Bundle response = invoke(request);
		
		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
	}
	
	/**
	 * ユーザアカウントが登録されているかどうかを調べます。
	 * 
	 * @return ユーザアカウントが登録されている場合trueがリターンされ、
	 *         ユーザアカウントが登録されていない場合falseがリターンされます。<br>
	 *         エラー発生時は、例外が発生します。
	 *         
	 * @exception AccountManagerException
	 */
	public boolean isUserAccountRegistered() throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.isUserAccountRegistered();
		final Bundle response = invoke(request);
		
		int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
		
		// If the reply carries no boolean, false is returned rather than an error.
		return mAPIResponseParser.getOptionalDataBoolean(response, false);
	}

	/**
	 * ゲストアカウントのアカウント情報を取得します。
	 * 
	 * @return アカウント情報が戻ります。<br>
	 *         レスポンスのバージョンが2以下の場合は、特定のエラーコードでも
	 *         例外を発生させずにアカウント情報を返します。
	 * 
	 * @exception AccountManagerException
	 */
	public GuestAccountInfo getGuestAccount() throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.getGuestAccount();
		final Bundle response = invoke(request);

		final int statusCode = mAPIResponseParser.getResponseCode(response);
		final int responseVersion = mAPIResponseParser.getVersion(response);
		
		// compatibility check
		if (statusCode != 0) {
			// Same version rule as getUserAccount: only a response of version 2 or lower carrying
			// this one code goes on to parsing.
			if (responseVersion > 2) {
				throw new AccountManagerException(statusCode);
			} else {
				if (statusCode != -2013200129) {
					throw new AccountManagerException(statusCode);
				}
			}
		}
		
		return mAPIResponseParser.getGuestAccountInfo(response);	
	}

	/**
	 * ゲストアカウントの新規登録を行います。
	 * 
	 * @param accountInfo 登録時に使用する情報です。
	 * 	
	 * @exception AccountManagerException
	 */
	public void addGuestAccount(final GuestAccountInfo accountInfo) throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.addGuestAccount(accountInfo);
		final Bundle response = invoke(request);

		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
	}
	
	/**
	 * ゲストアカウントの上書きを行います。
	 * 
	 * @param accountInfo 更新に使用する情報です。
	 *        
	 * @exception AccountManagerException
	 */
	public void modifyGuestAccount(final GuestAccountInfo accountInfo) throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.modifyGuestAccount(accountInfo);
		final Bundle response = invoke(request);

		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
	}
	
	/**
	 * ゲストアカウントの削除を行います。
	 *        
	 * @exception AccountManagerException
	 */
	public void removeGuestAccount() throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.removeGuestAccount();
		final Bundle response = invoke(request);

		final int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
	}
	
	/**
	 * ゲストアカウントが登録されているかどうかを調べます。
	 * 
	 * @return ゲストアカウントが登録されている場合、trueがリターンされ、
	 *         それ以外の場合は falseがリターンされます。<br>
	 * @exception AccountManagerException<br>
	 */
	public boolean isGuestAccountRegistered() throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.isGuestAccountRegistered();
		final Bundle response = invoke(request);
		
		int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
		
		return mAPIResponseParser.getOptionalDataBoolean(response, false);
	}
	
	/**
	 * 認証済みアカウントの認証チケットデータを取得します。
	 * @param serviceId サービスID
	 * @return 認証チケットデータ
	 * @exception AccountManagerException
	 */
	public byte[] getAuthResultTicketData(final String serviceId) throws AccountManagerException {
		// The service id selects which ticket is requested, and a nonzero status throws before the
		// ticket is read.
		final Bundle request = mAPIRequestCreator.getAuthResultTicketData(serviceId);
		final Bundle response = invoke(request);
		
		int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
		
		return mAPIResponseParser.getAuthResultTicketData(response);
	}
	
	/**
	 * NPAccountアプリケーションの能力を取得します。
	 * @exception AccountManagerException
	 */
	public Bundle getNpamCapability() throws AccountManagerException {
		final Bundle request = mAPIRequestCreator.getNpamCapability();
		final Bundle response = invoke(request);
		
		int statusCode = mAPIResponseParser.getResponseCode(response);
		if (statusCode != 0) {
			throw new AccountManagerException(statusCode);
		}
		
		// Returns the capability Bundle extracted by the parser.
		return mAPIResponseParser.getNpamCapability(response);
	}
	
	/**
	 * サーバとのやりとりを開始します。非同期で実行されます。
	 * @param scopes スコープ
	 * @param nonce ノンス
	 * @param state ステート
	 * @param callback 結果を通知されるコールバック
	 * @return 後からコールバックを得るためのID
	 * @exception AccountManagerException
	 */
	public int authenticateAsync(
		final String scopes, final String nonce, final String state,
		final String telemetryRoute, final String telemetryContext,
		final AuthenticateAsyncCallback callback) throws AccountManagerException {
		synchronized (mAuthCallbacks) {
			final Bundle request = mAPIRequestCreator.authenticateAsync(scopes, nonce, state, telemetryRoute, telemetryContext);
			// The invoker checks the installed service against version 7 before anything is sent.
			final int requestId = invokeAsync(request, 7, mAuthenticationCallback);
			if (requestId == 0) {
				throw new AccountManagerException(-2013134593);
			} else {
				// The caller's callback is keyed by the id returned to the caller, which is also
				// the id later passed to onCompleted or onError.
				mAuthCallbacks.put(requestId, callback);
			}
			return requestId;
		}
	}
	
	/**
	 * 非同期でのリクエストをキャンセルします。
	 * @param requestId Async 系API の戻り値 requestId の値。
	 */
	public void cancelAsync(final int requestId) {
		// The remote request is cancelled first and the callback entry is dropped afterwards. A
		// response that arrives after the entry is gone is ignored by the shared callback.
		cancelInvokeAsync(requestId);
		synchronized (mAuthCallbacks) {
			mAuthCallbacks.remove(requestId);
		}
	}
	
}
