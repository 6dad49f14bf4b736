/*
 * Encrypts and decrypts credential strings with AES-CBC under a key that PBE derives from the
 * device's Android ID, the app's UID and the package name, so the key depends on device and app
 * identity. encrypt draws a fresh random IV and salt and puts them in front of the ciphertext
 * before Base64 encoding. decrypt splits that layout back out and builds its cipher from the
 * embedded IV and salt. Ciphers are built lazily and cached per mode until reset.
 */
package com.draratro.snei.np.android.account.oauth.storage;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class AesCredentialCipher extends CredentialCipher {

	private final Context context;
	/**
	 * Cached per mode by getCipher; the IV and salt passed on the first build stay in effect until
	 * reset clears both fields, so a caller must reset between operations for a new IV and salt to
	 * be used.
	 */
	private Cipher decryptCipher = null;
	private Cipher encryptCipher = null;

	public AesCredentialCipher(Context context) {
		this.context = context;
	} // constructor


	private byte[] generateIv() {
		// 16 bytes, one AES block, the IV size CBC requires.
		byte[] iv = new byte[16];
		(new SecureRandom()).nextBytes(iv);
		return iv;
	} // generateIv()


	private byte[] generateSalt() {
		// Random per encryption and stored beside the IV, so decrypt can derive the same key
		// again.
		byte[] salt = new byte[20];
		(new SecureRandom()).nextBytes(salt);
		return salt;
	} // generateSalt()


	private Cipher getCipher(int encryptMode, byte[] iv, byte[] salt) {
		if (encryptMode == Cipher.DECRYPT_MODE) {
			if (this.decryptCipher == null) {
				this.decryptCipher = buildCipher(salt, iv, Cipher.DECRYPT_MODE);
			}
			return this.decryptCipher;
		} else {
			if (this.encryptCipher == null) {
				this.encryptCipher = buildCipher(salt, iv, Cipher.ENCRYPT_MODE);
			}
			return this.encryptCipher;
		}
	} // getCipher()


	private Cipher buildCipher(byte[] salt, byte[] iv, int encryptMode) {
		try {
			// Key String:
			//  Android ID
			//  + App UID
			//  + Context package name
			String keyString = getAndroidId();
			// With no Android ID no key can be built, so null is returned and encrypt or decrypt
			// then return null.
			if (TextUtils.isEmpty(keyString)) {
				return null;
			}
			keyString += String.valueOf(getAppUid());
			keyString += getContext().getPackageName();

			// Create SecretKey
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			char[] keyChars = keyString.toCharArray();
			// 16 PBE iterations and a 256-bit key length; only the derived bytes are used,
			// rewrapped as a plain AES key.
			PBEKeySpec keySpec = new PBEKeySpec(keyChars, salt, 16, 256);
			// Clears the local char copy of the key string once the spec has been built.
			Arrays.fill(keyChars, '\0');
			SecretKey pbeSecretKey = keyFactory.generateSecret(keySpec);
			SecretKeySpec secretKey = new SecretKeySpec(pbeSecretKey.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(encryptMode, secretKey, new IvParameterSpec(iv));
			return cipher;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (NoSuchPaddingException e) {
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		} catch (InvalidKeySpecException e) {
			return null;
		}
	} // buildCipher()


	@Override
	public void reset() {
		this.decryptCipher = null;
		this.encryptCipher = null;
	} // reset()


	@Override
	public String encrypt(String plainString) {
		if (TextUtils.isEmpty(plainString)) {
			return null;
		}

		// Get Salt and IV
		byte[] iv = generateIv();
		byte[] salt = generateSalt();

		try {
			// Encrypt the data
			byte[] plainBytes = plainString.getBytes("UTF-8");
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv, salt);
			if (cipher != null) {
				byte[] cipherBytes = cipher.doFinal(plainBytes);

				// Merge the data
				int totalLength = cipherBytes.length + 36;
				byte[] dataBytes = new byte[totalLength];
				System.arraycopy(iv, 0, dataBytes, 0, 16);
				System.arraycopy(salt, 0, dataBytes, 16, 20);
				System.arraycopy(cipherBytes, 0, dataBytes, 36, cipherBytes.length);

				return Base64.encodeToString(dataBytes, Base64.NO_WRAP);
			} else {
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (Throwable e) {
			return null;
		}

	} // encrypt()


	@Override
	public String decrypt(String encodedString) {
		if (TextUtils.isEmpty(encodedString)) {
			return null;
		}

		// Divide and Set Byte Data
		byte[] decodedBytes = Base64.decode(encodedString, Base64.NO_WRAP);
		byte[] iv = new byte[16];
		byte[] salt = new byte[20];
		// Input of 36 bytes or fewer holds no ciphertext after the IV and salt and is rejected,
		// which also keeps the copies below in bounds.
		int cipherDataLength = decodedBytes.length - 36;
		if (cipherDataLength <= 0) {
			return null;
		}
		byte[] cipherBytes = new byte[cipherDataLength];
		System.arraycopy(decodedBytes, 0, iv, 0, 16);
		System.arraycopy(decodedBytes, 16, salt, 0, 20);
		System.arraycopy(decodedBytes, 36, cipherBytes, 0, cipherDataLength);

		// Check IV and Salt
		if ((iv.length != 16) || (salt.length != 20)) {
			return null;
		}

		// Decrypt the data
		try {
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, iv, salt);
			if (cipher != null) {
				// Decryption failures such as bad padding end as null through the catches below.
				byte[] plainBytes = cipher.doFinal(cipherBytes);
				return new String(plainBytes, "UTF-8");
			} else {
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (Throwable e) {
			return null;
		}
	} // decrypt()


	// Context accessors
	private Context getContext() {
		return this.context;
	} // getContext()


	private int getAppUid() {
		return getContext().getApplicationInfo().uid;
	} // getAppUid


	private String getAndroidId() {
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	} // getAndroidId()


	@Override
	public int getVersion() {
		// Stored with each value; CredentialCipherFactory maps 1 back to this class.
		return 1;
	} // getVersion()

} // AesCredentialCipher
