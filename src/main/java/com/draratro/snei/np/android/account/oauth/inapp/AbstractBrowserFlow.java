/*
 * Runs a browser activity from a blocking background task and turns its reply into a Bundle or an
 * exception. launchBrowserForResult builds a receiver bound to this flow's main-thread Handler and
 * lock, and registers it in the process-wide PendingBrowserResponse. It then starts the browser
 * activity and waits on the lock, and afterwards reads the result code and data the receiver
 * holds. Subclasses inherit callback delivery from CallbackTask.
 */
package com.draratro.snei.np.android.account.oauth.inapp;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;
import com.draratro.snei.np.android.account.oauth.receiver.PendingBrowserResponse;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.common.ObjectUtils;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;

public abstract class AbstractBrowserFlow<V> extends CallbackTask<V> {

	private final Object lock = new Object(); // lock @ BrowserResponseReceiver
	private final Handler mainHandler;

	public AbstractBrowserFlow(Context context, AccountManagerCallback<V> callback, Handler callbackHandler) {
		super(callback, callbackHandler);
		// Built from the context's main Looper, so the receiver gets a main-thread Handler
		// whichever thread constructs the flow.
		mainHandler = new Handler(context.getMainLooper());
	} // constructor


	public Bundle launchBrowserForResult(Activity activity, Class<? extends Activity> browserActivity, Uri inputUri, Uri matchString) throws OperationCanceledException, NpamReasonCodeException {
		BrowserResponseReceiver receiver = new BrowserResponseReceiver(mainHandler, lock);
		PendingBrowserResponse pending = PendingBrowserResponse.getInstance();
		try {
			synchronized (lock) {
				// Creates the Intent
				Intent intent = new Intent(activity, browserActivity);
				intent.putExtra("EGH", true);
				intent.putExtra("GnH", inputUri.toString());
				intent.putExtra("jYf", matchString.toString());

				// Sends Intent to the Browser.
				try {
					// Registration comes before startActivity so the receiver is in place before
					// the browser can reply; setReceiver first sends an empty OK result to any
					// receiver still registered.
					pending.setReceiver(receiver);
					activity.startActivity(intent);
				} catch (RuntimeException e) {
					Logger.infof(AbstractBrowserFlow.class.getSimpleName(), "Caught the exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
					throw new OperationCanceledException(e);
				}

				// Wait the Result
				ObjectUtils.await(lock);
			}
		} catch (InterruptedException e) {
			throw new OperationCanceledException();
		} finally {
			// Runs on every exit, including a failed launch or an interruption, so no later
			// response is delivered to this finished receiver.
			pending.clearReceiver();
		}


		// Extracts the result data from BrowserResponseReceiver
		if (receiver.getResultCode().intValue() != Activity.RESULT_CANCELED) {
			return receiver.getResultData();
		} else {
			int reasonCode = receiver.getResultData().getInt("pD3", 0);
			if (reasonCode != 0) {
				throw new NpamReasonCodeException(reasonCode);
			} else {
				throw new OperationCanceledException();
			}
		}

	} // launchBrowserForResult()

} // AbstractBrowserFlow
