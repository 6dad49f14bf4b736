package com.draratro.snei.np.android.account;

import android.os.Bundle;

/**
 * Receives the response of an asynchronous NPAM2 request.
 */
public interface APICallback {
	void onResponse(int requestId, int version, int statusCode, Bundle out);
}
