package com.draratro.snei.np.android.account.oauth.hide;

import android.os.Bundle;
import android.os.Handler;

/**
 * Takes the one result of a browser launch and wakes the thread waiting on lock. The result is
 * handed over on the handler's thread, under lock.
 */
public class BrowserResponseReceiver {

	private final Handler handler;
	private final Object lock;
	private Integer resultCode;
	private Bundle resultData;

	public BrowserResponseReceiver(Handler handler, Object lock) {
		this.handler = handler;
		this.lock = lock;
	}

	public void send(final int resultCode, final Bundle resultData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					BrowserResponseReceiver.this.resultCode = resultCode;
					BrowserResponseReceiver.this.resultData = resultData;
					lock.notifyAll();
				}
			}
		});
	}

	public Integer getResultCode() {
		return resultCode;
	}

	public Bundle getResultData() {
		return resultData;
	}
}
