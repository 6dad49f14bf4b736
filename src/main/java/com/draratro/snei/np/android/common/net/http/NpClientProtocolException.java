package com.draratro.snei.np.android.common.net.http;

import java.io.IOException;

/**
 * A response that breaks the expected protocol.
 */
public class NpClientProtocolException extends IOException {

	public NpClientProtocolException(String message) {
		super(message);
	}
}
