/*
 * Turns a response from NpHttpClient.execute into that call's result.
 */
package com.draratro.snei.np.android.common.net.http;

import java.io.IOException;

public interface NpHttpResponseHandler {
	Object handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException;
}
