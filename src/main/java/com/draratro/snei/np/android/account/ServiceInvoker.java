/*
 * Manages the binding to the remote account service and turns its callback replies into blocking
 * or asynchronous results. initialize stores the context and validators, and bind checks
 * signatures and starts bindService. onServiceConnected and onServiceDisconnected then update
 * mService and the connecting flag, waking threads blocked in waitForBound. Each invoke sends a
 * Bundle to the service with this object as the reply callback and records a Request under the
 * returned id. onResponse then either stores the reply and wakes the blocked caller, or removes
 * the entry and forwards the reply to the caller's APICallback. Connection state is guarded by
 * mServiceSyncObject, pending requests by mRequestMap and listeners by their own list.
 */
package com.draratro.snei.np.android.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.draratro.snei.np.android.account.api.APIResponseParser;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * サービス呼び出しクラス
 * APIResponseParserを利用して連携アプリケーションを呼び出します。
 * </p>
 */
public class ServiceInvoker extends INpAccountServiceCallback.Stub implements ServiceConnection {
	
	
	
	/**
	 * Response待ちタイムアウト(ms)
	 */
	private static final int WAIT_TIMEOUT = 500;
	
	/**
	 * Response待ち最大回数
	 */
	private static final int WAIT_COUNT_MAX = 10;
	
	/**
	 * サービス接続リスナー
	 */
	private final ArrayList<ServiceConnection> mServiceListeners;
	
	/**
	 * リクエストID対呼び出し毎のオブジェクトマップ
	 */
	private final HashMap<Integer, Request> mRequestMap;
	
	/**
	 * サービス同期用オブジェクト
	 */
	private final Object mServiceSyncObject;
	
	/**
	 * サービス接続リクエスト中フラグ
	 */
	private boolean mRequestConnecting;
	
	/**
	 * サービス
	 */
	private INpAccountService mService;
	
	/**
	 * コンテキスト
	 */
	private Context mContext;
	
	/**
	 * APK証明書検証オブジェクト
	 */
	private APKSignatureValidator mSignatureValidator;
	
	/**
	 * Used by invokeImpl to check the installed service against the version passed with async
	 * requests; it is created in initialize.
	 */
	private APKVersionValidator mVersionValiadtor;
	
	/**
	 * レスポンスパーサ
	 */
	private final APIResponseParser mAPIResponseParser;
	
	/**
	 * コンストラクタ
	 * @param apiResponseParser APIレスポンスパーサ
	 */
	public ServiceInvoker(final APIResponseParser apiResponseParser) {
		// All connection state starts empty, and nothing can be sent until initialize, bind and an
		// accepted onServiceConnected have run.
		mAPIResponseParser = apiResponseParser;
		
		// 初期化
		mServiceListeners = new ArrayList<ServiceConnection>();
		mRequestMap = new HashMap<Integer, Request>();
		mServiceSyncObject = new Object();
		mRequestConnecting = false;
		mService = null;
		mContext = null;
		mSignatureValidator = null;
		mVersionValiadtor = null;
	}
	
	/**
	 * 初期化
	 * @param context コンテキスト
	 * @exception AccountManagerException 初期化に失敗しました。
	 */
	public void initialize(final Context context) throws AccountManagerException {
		// isInitialized reports on the context alone, so this marks the invoker initialized even
		// before any binding.
		mContext = context;
		mSignatureValidator = new APKSignatureValidator(mContext);
		mVersionValiadtor = new APKVersionValidator(mContext);
	}
	
	/**
	 * 非初期化
	 * @exception AccountManagerException 非初期化に失敗しました。
	 */
	public void release() throws AccountManagerException {
		// The finally block resets the state even when unbind throws, so isInitialized and isBound
		// both report false afterwards.
		try {
			// リスナー・解除
			clearListener();
			// サービスバインド解除
			unbind();
		} catch (final AccountManagerException e) {
			throw e;
		} finally {
			// サービスオブジェクトの破棄
			mRequestConnecting = false;
			mService = null;
			mContext = null;
			mSignatureValidator = null;
		}
	}
	
	/**
	 * 初期化状態かを返す
	 * @return 初期化済みの場合に true が戻ります。それ以外の場合は falseが戻ります。<br>
	 *          release()で初期化状態はリセットされてしまうので、
	 *          initialize()が再度呼ばれるまで、falseが戻ります。
	 */
	public boolean isInitialized() {
		return (mContext != null);
	}
	
	/**
	 * 連携アプリケーションとバインドします。
	 * 
	 * 署名検証の後、bindService()を実行します。
	 * bindService()が失敗した場合は、連携アプリケーションの状態に応じた例外が発生します。
	 * 
	 * @exception AccountManagerException 未初期化、署名違反、バインド失敗、または、
	 *            連携アプリケーションがインストールされていない場合<br>
	 *            {@link #addListener(ServiceConnection)}等で登録した各リスナー
	 *            が呼ばれるバインドは、非同期で行われます。
	 */
	public void bind() throws AccountManagerException {
		
		// A null validator means initialize has not run since construction or since the last
		// release.
		if (mSignatureValidator == null) {
			throw new AccountManagerException(-2013134719);	
		}
		// The signature check runs before the lock is taken, and a failing check throws so no bind
		// is attempted.
		mSignatureValidator.checkSignatures();
		
		// シンクロナイズロック
		synchronized (mServiceSyncObject) {
			// Only one bind is started at a time: if a service is connected or a bind is pending,
			// this call does nothing.
			if (mService == null && !mRequestConnecting) {
				// Intent 作成
				final Intent serviceIntent = new Intent(INpAccountService.class.getName());
				serviceIntent.setComponent(new ComponentName("com.draratro.snei.np.android.account",
						"com.draratro.snei.np.android.account.AccountService"));
				// サービスバインド
				mRequestConnecting = mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
				// サービスバインドに失敗した場合
				if (!mRequestConnecting) {
					// PackageManager 取得
					final PackageManager packageManager = mContext.getPackageManager();
					// bindService returned false, so the package manager is consulted for a more
					// specific error: not installed, disabled, or enabled but still not bindable.
					if (packageManager == null) {
						// 何らかの理由で取得できていない
						throw new AccountManagerException(-2013134719);
					} else {
						try {
							// 連携アプリケーション情報取得
							final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
									"com.draratro.snei.np.android.account", PackageManager.GET_META_DATA);
							if (applicationInfo == null) {
								// 取得できていない
								throw new AccountManagerException(-2013134719);
							} else {
								// 連携アプリケーションenabledを確認
								if (applicationInfo.enabled) {
									// 何か別の原因で失敗
									throw new AccountManagerException(-2013134720);
								} else {
									// 連携アプリケーションが無効化されている
									throw new AccountManagerException(-2013134843);
								}
							}
						} catch (final PackageManager.NameNotFoundException e) {
							// インストールされていない
							throw new AccountManagerException(-2013134844);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 対象サービスを解放します。
	 * @exception AccountManagerException サービスの解放に失敗しました。
	 */
	public void unbind() throws AccountManagerException {
		// 連携アプリケーションバインド待機中判別
		if (mRequestConnecting) {
			// 待機中はバインド完了を一定時間待機
			waitForBound(WAIT_TIMEOUT);
		}
		// サービスバインド解除
		try {
			synchronized (mServiceSyncObject) {
				// unbindService is called only when a binding exists or is pending and a context
				// is set, because it throws IllegalArgumentException for an unknown connection;
				// that exception becomes an AccountManagerException below.
				if ((mService != null || mRequestConnecting)
						&& mContext != null) {
					mContext.unbindService(this);
				}
				mService = null;
				mRequestConnecting = false;
			}
		} catch (final IllegalArgumentException exception) {
			throw new AccountManagerException(-2013134720);
		}
	}
	
	/**
	 * サービスバインド中を返す
	 * @return 接続中の場合に true が戻ります。それ以外の場合は falseが戻ります。
	 */
	public boolean isBinding() {
		return mRequestConnecting;
	}
	
	/**
	 * サービスバインド済かを返す
	 * @return 接続済の場合に true が戻ります。それ以外の場合は falseが戻ります。
	 */
	public boolean isBound() {
		return (mService != null);
	}
	
	/**
	 * サービス接続リスナーを追加します。
	 * @param listener リスナー
	 */
	public void addListener(final ServiceConnection listener) {
		synchronized (mServiceListeners) {
			mServiceListeners.add(listener);
		}
	}
	
	/**
	 * サービス接続リスナーを削除します。
	 * @param listener リスナー
	 */
	public void removeListener(final ServiceConnection listener) {
		synchronized (mServiceListeners) {
			mServiceListeners.remove(listener);
		}
	}
	
	/**
	 * サービス接続リスナーを全削除します。
	 */
	public void clearListener() {
		synchronized (mServiceListeners) {
			mServiceListeners.clear();
		}
	}
	
	/**
	 * サービス接続リスナー - onServiceConnected()通知を実行します。
	 * @param name コンポーネント名
	 */
	private void notifyServiceConnected(final ComponentName name) {
		// Listeners are copied under the lock and called outside it, so a listener can add or
		// remove listeners during notification. An exception from one listener is swallowed so the
		// rest still run, and the binder argument passed is null.
		final ArrayList<ServiceConnection> listeners;
		synchronized (mServiceListeners) {
			listeners = new ArrayList<ServiceConnection>(mServiceListeners);
		}
		for (ServiceConnection listener : listeners) {
			if (listener != null) {
				try {
					listener.onServiceConnected(name, null);
				} catch (final Exception e) {}
			}
		}
	}
	
	/**
	 * サービス接続リスナー - onServiceDisconnected()通知を実行します。
	 * @param name コンポーネント名
	 */
	private void notifyServiceDisconnected(final ComponentName name) {
		// Same copy-then-notify pattern as notifyServiceConnected.
		final ArrayList<ServiceConnection> listeners;
		synchronized (mServiceListeners) {
			listeners = new ArrayList<ServiceConnection>(mServiceListeners);
		}
		for (ServiceConnection listener : listeners) {
			if (listener != null) {
				try {
					listener.onServiceDisconnected(name);
				} catch (final Exception e) {}
			}
		}
	}
	
	/**
	 * サービス接続完了待ち
	 * @param timeout タイムアウト(ms)
	 * @return 接続が完了した場合は true,タイムアウトまたは割り込みの場合は falseが戻ります。
	 */
	public boolean waitForBound(final int timeout) {
		try {
			// シンクロナイズロック
			synchronized (mServiceSyncObject) {
				// 接続待ち
				final long wtime = System.currentTimeMillis();
				// The remaining time is recomputed after each wakeup because notifyAll can end a
				// wait early. With a 500 ms timeout and a wakeup after 200 ms, the next wait is
				// about 300 ms.
				while (mRequestConnecting) {
					final long ttime = timeout - (System.currentTimeMillis() - wtime);
					if (ttime <= 0) {
						break;
					} else {
						mServiceSyncObject.wait(ttime);
					}
				}
				// Returns true whenever no bind is pending, which includes a rejected or failed
				// connection as well as a successful one.
				return !mRequestConnecting;
			}
		} catch (final InterruptedException e) {
			return false;
		}
	}
	
	/**
	 * サービス接続時処理です。
	 * 
	 * @param name サービスコンポーネント名
	 * @param service サービスのバインダー
	 */
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		// シンクロナイズロック
		synchronized (mServiceSyncObject) {
			// A connection is accepted only while a bind is pending, including the pending state
			// that onServiceDisconnected sets for a reconnect.
			if (mRequestConnecting) {
				// 接続リクエスト中フラグを解除
				mRequestConnecting = false;
				boolean rvalue = false;
				// コンポーネント検証
				if (name != null && service != null) {
					final String package_name = name.getPackageName();
					final String class_name = name.getClassName();
					// Only the expected package and service class are accepted; any other
					// component is treated as a failed bind.
					if ("com.draratro.snei.np.android.account".equals(package_name)
							&& "com.draratro.snei.np.android.account.AccountService".equals(class_name)) {
						mService = INpAccountService.Stub.asInterface(service);
						if (mService != null) {
							// 正常なバインド処理完了
							rvalue = true;
						}
					}
				}
				// 接続異常検出時は、サービスバインドを解放します
				try {
					// A rejected connection is unbound here, and unbind() then resets the state.
					// mRequestConnecting is already false at this point, so unbind does not wait
					// on the lock this thread holds.
					if (!rvalue) {
						if (mContext != null) {
							mContext.unbindService(this);
						}
						unbind();
					} else {
						notifyServiceConnected(name);
					}
				} catch (final AccountManagerException e) {
				}
				// Wakes threads blocked in waitForBound whether the connection was accepted or
				// rejected.
				mServiceSyncObject.notifyAll();
			}
		}
	}
	
	/**
	 * サービス切断時処理です。
	 * 接続リクエスト中であれば待機中のスレッドに通知し、リスナーに切断を通知します。
	 * 
	 * @param name サービスコンポーネント名
	 */
	@Override
	public void onServiceDisconnected(final ComponentName name) {
		// シンクロナイズロック
		synchronized (mServiceSyncObject) {
			// A disconnect during a pending bind ends the wait as failed. A disconnect of a live
			// service clears mService and marks the bind pending again, so isBinding reports true
			// and invoke fails with the not-connected error until onServiceConnected runs.
			if (mRequestConnecting) {
				// 接続リクエスト中フラグを解除
				mRequestConnecting = false;
				mServiceSyncObject.notifyAll();
			} else if (mService != null) {
				// バインドは残るため、システムによる再接続を待機
				mService = null;
				mRequestConnecting = true;
			}
		}
		// Listeners are notified outside the lock for every disconnect, including ones that change
		// no state above.
		notifyServiceDisconnected(name);
	}
	
	/**
	 * 連携アプリケーションを呼び出します(同期)。
	 * 
	 * @param in 連携アプリケーションに渡す Bundle
	 * @return 連携アプリケーションから受け取った返信 Bundle
	 * @exception AccountManagerException 連携アプリケーション呼び出し失敗
	 */	
	public Bundle invokeSync(final Bundle in) throws AccountManagerException {
		// The blocking call registers a Request and then waits in waitForResponse. A null result
		// means no reply arrived within up to WAIT_COUNT_MAX waits of WAIT_TIMEOUT, about 5
		// seconds in total.
		final int requestId = invokeImpl(in, true, null, null);
		final Bundle response = waitForResponse(requestId);
		if (response == null) {
			throw new AccountManagerException(-2013134845);
		}
		return response;
	}
	
	/**
	 * 連携アプリケーションを呼び出します(非同期）。
	 * 
	 * @param in 連携アプリケーションに渡す Bundle
	 * @return リクエストID
	 * @exception AccountManagerException 連携アプリケーション呼び出し失敗
	 */	
	public int invokeAsync(final Bundle in, final int maxSupportedVersion, final APICallback callback) throws AccountManagerException {
		return invokeImpl(in, false, maxSupportedVersion, callback);
	}
	
	/**
	 * 非同期でのリクエストをキャンセルします。
	 * @param requestId invokeAsync() の戻り値。
	 */
	public void cancelInvokeAsync(final int requestId) {
		if (mService != null) {
			try {
				mService.cancel(requestId);
			} catch (final RemoteException e) {}
		}
		synchronized (mRequestMap) {
			// The local entry is removed even when there is no service to cancel on, so a late
			// reply finds nothing and is dropped.
			mRequestMap.remove(requestId);
		}
	}

	/**
	 * 連携アプリケーションを呼び出します。
	 * @param in 入力データ
	 * @param isSync 同期ならtrue、非同期ならfalse
	 * @param callback コールバック、同期のときは null
	 * @return requestId
	 * @exception AccountManagerException サービス呼び出しに失敗しました。
	 */
	private int invokeImpl(final Bundle in, final boolean isSync, final Integer maxSupportedVersion, final APICallback callback) throws AccountManagerException {
		try {
			if (in == null) {
				throw new AccountManagerException(-2013134829);
			}
			
			// Only async calls pass a version, so blocking requests skip the version check.
			if (maxSupportedVersion != null) {
				mVersionValiadtor.verifyMinSupportedVersion(maxSupportedVersion);
			}
			
			// 変数定義
			final INpAccountService service;
			// 接続チェック
			synchronized (mServiceSyncObject) {
				// The service reference is copied under the connection lock and then used outside
				// it, so a disconnect that clears mService does not affect this call's local copy.
				if (mService == null) {
					throw new AccountManagerException(-2013134847);
				} else {
					service = mService;
				}
			}
			// The remote invoke runs while the request map lock is held, so onResponse on another
			// thread cannot look up this id until the Request is stored. Without this, a fast
			// reply could find no entry and be lost.
			synchronized (mRequestMap) {
				// 送信
				final int requestId = service.invoke(in, this);
				if (requestId == 0) {
					throw new AccountManagerException(-2013134593);
				}
				mRequestMap.put(requestId, new Request(isSync, callback));
				return requestId;
			}
		} catch (final RemoteException e) {
			// Binder failures from the remote call are reported as an AccountManagerException.
			throw new AccountManagerException(-2013134846);
		}
	}
	
	/**
	 * 連携アプリケーションからの応答です。
	 * 
	 * @param out 連携アプリケーションからの Bundle
	 * @param requestParams レスポンスとして扱われる Bundle
	 * @exception RemoteException リモートアクセスエラーが発生しました。
	 */
	@Override
	public void onResponse(final Bundle out, final Bundle requestParams) throws RemoteException {
		
		// A reply is ignored without notice if either Bundle is missing, the request id cannot be
		// read, or the id is zero.
		if (out == null || requestParams == null) {
			return;
		}
		
		final int requestId;
		try {
			requestId = mAPIResponseParser.getRequestId(requestParams);
		} catch (final AccountManagerException e) {
			return;
		}
		if (requestId == 0) {
			return;
		}
		
		final Request request;
		synchronized (mRequestMap) {
			request = mRequestMap.get(requestId);
		}
	
		if (request != null) {
			// Blocking requests stay in the map so the waiting thread can remove them. Async
			// requests are removed here before the callback runs.
			if (request.isSync()) {
				synchronized (request) {
					request.setResponse(requestParams);
					request.notifyAll();
				}
			} else {
				synchronized (mRequestMap) {
					mRequestMap.remove(requestId);
				}
				final APICallback callback = request.getCallback();
				if (callback != null) {
					// The version is read from the outer Bundle and the status code from the
					// request parameters, and the callback receives the request parameters as its
					// output.
					callback.onResponse(requestId, out.getInt("PR2"), requestParams.getInt("qmR"), requestParams);
				}
			}
		}
	}
	
	/**
	 * 連携アプリケーションの応答が到着するのを待ちます。
	 * @param requestId リクエストID
	 * @return レスポンスパラメータ
	 */
	private Bundle waitForResponse(final int requestId) {
		final Request request;
		synchronized (mRequestMap) {
			request = mRequestMap.get(requestId);
		}
		
		if (request != null) {
			if (request.isSync()) {
				synchronized (request) {
					// Waits up to WAIT_COUNT_MAX times WAIT_TIMEOUT (10 × 500 ms), stopping early
					// once a response is set. An interrupt is swallowed and only uses up one wait.
					for (int i = 0; !request.isRespond() && i < WAIT_COUNT_MAX; i++ ) {
						try {
							request.wait(WAIT_TIMEOUT);
						} catch (final InterruptedException e) {}
					}
				}
			}
			// The entry is removed whether or not a reply arrived, so a late reply for a timed-out
			// request finds no entry.
			synchronized (mRequestMap) {
				final Request response = mRequestMap.remove(requestId);
				response.getResponse();
				
			}
			// Null here means the wait ran out, which invokeSync turns into an exception.
			return request.getResponse();
		} else {
			return null;
		}
		
	}
	
	/**
	 * リクエストオブジェクトクラス
	 */
	private static final class Request {
		
		/**
		 * 同期・非同期フラグ
		 */
		private final boolean mIsSync;
		
		/**
		 * コールバック
		 */
		private final APICallback mCallback;
		
		/**
		 * レスポンス
		 */
		private Bundle mResponse;
		
		/**
		 * コンストラクタ
		 * @param sync 同期・非同期フラグ
		 * @param callback コールバック
		 */
		public Request(final boolean sync, final APICallback callback) {
			mCallback = callback;
			mIsSync = sync;
			mResponse = null;
		}
		
		/**
		 * 同期・非同期フラグを取得します。
		 * @return 同期・非同期フラグ
		 */
		public boolean isSync() {
			return mIsSync;
		}
		
		/**
		 * コールバックを取得します。
		 * @return コールバック
		 */
		public APICallback getCallback() {
			return mCallback;
		}
		
		/**
		 * レスポンスを設定します。
		 * @param response レスポンス
		 */
		public void setResponse(final Bundle response) {
			mResponse = response;
		}
		
		/**
		 * レスポンスを取得します。
		 * @return レスポンス
		 */
		public Bundle getResponse() {
			return mResponse;
		}
		
		/**
		 * レスポンス状態を返します。
		 * @return レスポンスが到着済みの場合はtrue、未到着の場合はfalse
		 */
		public boolean isRespond() {
			// A response counts as received once it is non-null; onResponse passes setResponse
			// only request parameters it has already checked for null.
			return (mResponse != null);
		}
	}
}
