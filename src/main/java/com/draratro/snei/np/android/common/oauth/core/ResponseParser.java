package com.draratro.snei.np.android.common.oauth.core;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;

/**
 * Reads the authorize page's redirect. An error in it becomes VersaServerException: its numeric
 * error_code, or 0x104A (access denied) for error=access_denied, else 0x0002 (unknown).
 */
public final class ResponseParser {

	private ResponseParser() {
	}

	public static AuthorizationResponse parse(Uri uri) throws VersaException {
		if (uri == null || uri.isOpaque()) {
			throw new VersaProtocolException(302, 3);
		}
		return new AuthorizationResponse(uri);
	}

	/**
	 * status is the HTTP status the redirect stands for (302 for a sign-in page).
	 */
	public static void verifyResponse(AuthorizationResponse response, int status) throws VersaException {
		final String error = response.getError();
		if (error == null) {
			return;
		}
		int errorCode = 0x0002;
		try {
			errorCode = Integer.parseInt(response.getUri().getQueryParameter("error_code")) & 0xFFFF;
		} catch (NumberFormatException e) {
			if ("access_denied".equals(error)) {
				errorCode = 0x104A;
			}
		}
		throw new VersaServerException(errorCode);
	}
}
