package com.draratro.snei.np.android.account.oauth.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.oauth.SsoType;

/**
 * Stores an encrypted value together with the SSO user information (user name and vendor)
 * in the application's private SharedPreferences. The value is returned only if the
 * provided user information matches the stored information.
 */
public class CredentialStore {

	private final Context context;
	private final SsoType ssoType;


	// public
	public CredentialStore(Context context, SsoType ssoType) {
		this.context = context;
		this.ssoType = ssoType;
	} // constructor


	/**
	 * Returns the stored vendor if the stored user name matches the provided username.
	 * If no user name or vendor is stored, the stored data is cleared and null is returned.
	 *
	 * @param	username	Current SSO user
	 * @return	Stored vendor, or null
	 */
	public synchronized String getStoredValue(String username) {
		SharedPreferences pref = getPreferences(this.context);
		String storedUserName = pref.getString("TUH", null);
		if (TextUtils.isEmpty(storedUserName)) {
			clear();
			return null;
		}

		String storedAccountSecret = null;
		// A different user returns null without clearing. Only missing stored data clears the
		// store.
		if (storedUserName.equals(username)) {
			storedAccountSecret = pref.getString("DBy", null);
			if (TextUtils.isEmpty(storedAccountSecret)) {
				clear();
				return null;
			}
		}

		return storedAccountSecret;
	} // getStoredValue()


	/**
	 * Encrypts and stores a value together with the user information and meta data.
	 * The value is stored under the key built from accountSecret, accessToken and refreshToken.
	 *
	 * @param	username			Current SSO user
	 * @param	vendor				Current SSO user's vendor
	 * @param	accountSecret		First part of the storing key
	 * @param	accessToken			Second part of the storing key
	 * @param	refreshToken		Third part of the storing key
	 * @param	webToken			Value that will be encrypted and stored
	 * @return	true/false			Returns true if it is successfully stored. Otherwise false.
	 */
	public synchronized boolean save(String username, String vendor, String accountSecret, String accessToken, String refreshToken, String webToken) {
		// Check if parameters are null or empty.
		if (TextUtils.isEmpty(username) ||
				TextUtils.isEmpty(vendor) ||
				(TextUtils.isEmpty(webToken))) {
			return false;
		}

		// Get cipher
		CredentialCipher cipher = CredentialCipherFactory.create(this.context, 1);
		// New data is always written with version 1.
		if (cipher != null) {
			// Encrypt data
			String cipherText = cipher.encrypt(webToken);
			// Dropping the cached cipher makes the next encrypt build a fresh cipher with a new IV
			// and salt.
			cipher.reset();

			// Create key
			String key = buildKey(accountSecret, accessToken, refreshToken);

			// Store data with meta data
			SharedPreferences.Editor editor = getPreferences(this.context).edit();
			editor.putString("TUH", username);
			editor.putString("DBy", vendor);
			editor.putString("CuK", encodeType(this.ssoType));
			// If encrypt returned null, putString with null removes this key, but the meta data is
			// still written and commit still reports its result. Entries under other keys stay
			// until clear().
			editor.putString(key, cipherText);
			editor.putInt("HL2", cipher.getVersion());
			return editor.commit();
		} else {
			return false;
		}
	} // save()


	/**
	 * Loads and decrypts the stored value.
	 * Returns null if the provided user information does not match the stored information.
	 * Clears the stored data if the stored SSO type differs, the stored user information
	 * is missing or the stored cipher version is not available.
	 *
	 * @param	username		Current SSO user
	 * @param	vendor			Current SSO user's vendor
	 * @param	refreshToken	First part of the storing key
	 * @param	webToken		Second part of the storing key
	 * @param	accountSecret	Third part of the storing key
	 * @return	Decrypted value, or null
	 */
	public synchronized String load(String username, String vendor, String refreshToken, String webToken, String accountSecret) {
		// Early return
		if (TextUtils.isEmpty(username) ||
				TextUtils.isEmpty(vendor)) {
			return null;
		}

		// Get META data
		SharedPreferences pref = getPreferences(this.context);
		// If no type is stored, the default is name(), which decodeType does not recognise. That
		// mismatch clears the store.
		String encodedTokenType = pref.getString("CuK", this.ssoType.name());
		SsoType tokenType = decodeType(encodedTokenType);
		if (!this.ssoType.equals(tokenType)) {
			clear();
			return null;
		}
		String storedUserName = pref.getString("TUH", null);
		String storedVendor = pref.getString("DBy", null);
		if (TextUtils.isEmpty(storedUserName) || TextUtils.isEmpty(storedVendor)) {
			clear();
			return null;
		}

		// Check user info
		if (!username.equals(storedUserName) ||
				!vendor.equals(storedVendor)) {
			// A user or vendor mismatch returns null and keeps the data.
			return null;
		}

		// Generate storing key
		String key = buildKey(refreshToken, webToken, accountSecret);

		// Get encrypted data if META data matches
		String cipherText = pref.getString(key, null);
		if (TextUtils.isEmpty(cipherText)) {
			return null;
		}

		// Get cipher
		int cipherVersion = pref.getInt("HL2", -1);
		// A missing version reads as -1, so the factory returns null and the store is cleared
		// below.
		CredentialCipher cipher = CredentialCipherFactory.create(this.context, cipherVersion);
		if (cipher != null) {
			String decryptedData = cipher.decrypt(cipherText);
			cipher.reset();
			return decryptedData;
		} else {
			// the credential is not accessible.
			//  -> clear old or pre-mature data and this will return null, too.
			clear();
			return null;
		}
	} // load()


	/**
	 * Clear user information
	 *
	 * @return true/false				Clear all stored data
	 */
	public synchronized boolean clear() {
		return clearAll(this.context);
	} // clear()


	/**
	 * Clear all accounts
	 *
	 * @return	true/false				Clear all stored data
	 */
	public synchronized static boolean clearAll(Context context) {
		SharedPreferences pref = getPreferences(context);
		if (pref == null) {
			return false;
		}

		SharedPreferences.Editor editor = pref.edit();
		// This wipes the whole preference file, every user and key, not just one entry.
		editor.clear();
		return editor.commit();
	} // clearAll()


	/**
	 * Clear information if the user is different.
	 * If new user information does not match to the stored information,
	 * this method will clear all stored data.
	 *
	 * @param	username		Current SSO user
	 * @return	true/false		Return the result of clearing if the user is different.
	 *							Otherwise return false.
	 */
	public synchronized boolean clearIfMismatch(String username) {
		// Check preference
		SharedPreferences pref = getPreferences(this.context);
		if (pref == null) {
			return false;
		}

		// Check user
		boolean shouldClear = true;
		// An empty username always clears. Returns false whenever nothing is cleared.
		if (!TextUtils.isEmpty(username)) {
			String storedUserName = pref.getString("TUH", null);
			if (!TextUtils.isEmpty(storedUserName) && storedUserName.equals(username)) {
				shouldClear = false;
			}
		}

		if (shouldClear) {
			return clear();
		} else {
			return false;
		}
	} // clearIfMismatch()


	private static SharedPreferences getPreferences(Context context) {
		return com.draratro.snei.np.android.common.preference.PreferenceUtils.getSharedPreferences(context, "rxc", Context.MODE_PRIVATE);
	} // getPreferences()


	/**
	 * Plain concatenation, with no separator. Null parts become "null". ("a","bc","") and
	 * ("ab","c","") both give "abc".
	 */
	private static String buildKey(String refreshToken, String webToken, String vendor) {
	return refreshToken+webToken+ vendor;
	} // buildKey()


	/**
	 * These codes are stored on disk and must stay in step with decodeType. Changing one makes
	 * load() clear the existing data.
	 */
	private static String encodeType(SsoType ssoType) {
		switch (ssoType) {
			case ACCOUNT_MANAGER:
				return "Nua";
			case WEB_BROWSER:
				return "LjN";
			case INAPP_WEBVIEW:
				return "pTc";
			default:
				return null;
		}
	} // encodeType


	/**
	 * Anything unknown, including null, gives null, which load() treats as a type mismatch.
	 */
	private static SsoType decodeType(String tokenType) {
		if ("Nua".equals(tokenType)) {
			return SsoType.ACCOUNT_MANAGER;
		} else if ("LjN".equals(tokenType)) {
			return SsoType.WEB_BROWSER;
		} else if ("pTc".equals(tokenType)) {
			return SsoType.INAPP_WEBVIEW;
		} else {
			return null;
		}
	} // decodeType(String)


} // CredentialStore
