/*
 * Declares a versioned string cipher; getVersion tells which implementation to recreate when
 * decrypting stored values.
 */
package com.draratro.snei.np.android.account.oauth.storage;

abstract class CredentialCipher {

	public abstract int getVersion();

	public abstract String encrypt(String value);

	public abstract String decrypt(String encryptedValue);

	public abstract void reset();

} // CredentialCipher
