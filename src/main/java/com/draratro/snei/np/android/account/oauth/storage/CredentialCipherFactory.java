/*
 * Maps a stored cipher version to its implementation: 1 gives AesCredentialCipher, and any other
 * version, such as -1, gives null.
 */
package com.draratro.snei.np.android.account.oauth.storage;

import android.content.Context;

final class CredentialCipherFactory {

	public static CredentialCipher create(Context context, int version) {
		switch (version) {
			case 1:
				return new AesCredentialCipher(context);
			default:
				return null;
		}
	} // create()

} // CredentialCipherFactory
