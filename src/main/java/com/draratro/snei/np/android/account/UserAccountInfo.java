/*
 * Typed accessors over AccountInfo's two property groups. Username and password go into the
 * credential group; region, language, account id, age and a flags value go into the user data
 * group, each under a short fixed key. Getters pass the INVALID_ constants as defaults, setters
 * pass true as the third argument to the base setters, and the Modified methods ask the base class
 * about a key. The auto sign-in setting is kept as one bit of the flags value, and the two clear
 * overrides remove every key of their group.
 */
package com.draratro.snei.np.android.account;

/**
 * ユーザアカウント情報クラスです。
 *
 */
public class UserAccountInfo extends AccountInfo {

	private static final int CURRENT_VERSION = 1;
	
	public static final String INVALID_USERNAME = "";

	public static final String INVALID_PWD = "";
	
	public static final String INVALID_REGION = "";

	public static final long INVALID_AID = -1;
	
	public static final long INVALID_AGE = -1;

	public static final String INVALID_LANGUAGE = "";
	
	/**
	 * A flags value of zero has no bit set, so getAutoSignInFlag returns false until the flag is
	 * set.
	 */
	public static final int INVALID_FLAGS = 0;


	private static final int VERSION_1 = 1;

	private static final String KEY_VERSION = "dSv";

	private static final String KEY_CREDENTIAL_USERNAME = "D8R";
	private static final String KEY_CREDENTIAL_PWD = "bum";
	
	private static final String KEY_USERDATA_REGION = "C2W";
	private static final String KEY_USERDATA_AID = "3qY";
	private static final String KEY_USERDATA_AGE = "i9c";
	private static final String KEY_USERDATA_LANGUAGE = "vVd";
	
	private static final String KEY_USERDATA_FLAGS = "5Vy";
	
	
	/**
	 * Bit 0 of the flags value holds the auto sign-in setting.
	 */
	private static final int FLAG_AUTO_SIGNIN = 0x00000001;
	

	public UserAccountInfo() {
	}

	/**
	 * Same as the empty constructor followed by setCredential.
	 */
	public UserAccountInfo(final String username, final String password) {
		setCredential(username, password);
	}

	public void setUsername(final String username) {
		setCredentialProperty(KEY_CREDENTIAL_USERNAME, username, true);
	}

	public String getUsername() {
		return getCredentialProperty(KEY_CREDENTIAL_USERNAME, INVALID_USERNAME);
	}

	protected void clearUsername() {
		removeCredentialProperty(KEY_CREDENTIAL_USERNAME);
	}

	public boolean isUsernameModified() {
		return isCredentialModified(KEY_CREDENTIAL_USERNAME);
	}
	
	public void setPassword(final String password) {
		setCredentialProperty(KEY_CREDENTIAL_PWD, password, true);
	}
	
	public String getPassword() {
		return getCredentialProperty(KEY_CREDENTIAL_PWD, INVALID_PWD);
	}
	
	protected void clearPassword() {
		removeCredentialProperty(KEY_CREDENTIAL_PWD);
	}
	
	public boolean isPasswordModified() {
		return isCredentialModified(KEY_CREDENTIAL_PWD);
	}
	
	public void setRegion(final String region) {
		setUserDataProperty(KEY_USERDATA_REGION, region, true);
	}
	
	public String getRegion() {
		return getUserDataProperty(KEY_USERDATA_REGION, INVALID_REGION);
	}

	protected void clearRegion() {
		removeUserDataProperty(KEY_USERDATA_REGION);
	}

	public boolean isRegionModified() {
		return isUserDataModified(KEY_USERDATA_REGION);
	}
	
	public void setLanguage(final String language) {
		setUserDataProperty(KEY_USERDATA_LANGUAGE, language, true);
	}
	
	public String getLanguage() {
		return getUserDataProperty(KEY_USERDATA_LANGUAGE, INVALID_LANGUAGE);
	}
	
	protected void clearLanguage() {
		removeUserDataProperty(KEY_USERDATA_LANGUAGE);
	}
	
	public boolean isLanguageModified() {
		return isUserDataModified(KEY_USERDATA_LANGUAGE);
	}

	public void setAccountId(final long AccountId) {
		setUserDataProperty(KEY_USERDATA_AID, AccountId, true);
	}
	
	public long getAccountId() {
		return getUserDataProperty(KEY_USERDATA_AID, INVALID_AID);
	}
	
	protected void clearAccountId() {
		removeUserDataProperty(KEY_USERDATA_AID);
	}
	
	public boolean isAccountIdModified() {
		return isUserDataModified(KEY_USERDATA_AID);
	}

	public void setAge(final long age) {
		setUserDataProperty(KEY_USERDATA_AGE, age, true);
	}
	
	public long getAge() {
		return getUserDataProperty(KEY_USERDATA_AGE, INVALID_AGE);
	}
	
	protected void clearAge() {
		removeUserDataProperty(KEY_USERDATA_AGE);
	}
	
	public boolean isAgeModified() {
		return isUserDataModified(KEY_USERDATA_AGE);
	}

	/**
	 * Flags are private, so callers change them only through the auto sign-in methods, which keep
	 * the other bits.
	 */
	private void setFlags(final int flags) {
		setUserDataProperty(KEY_USERDATA_FLAGS, flags, true);
	}
	
	private int getFlags() {
		return getUserDataProperty(KEY_USERDATA_FLAGS, INVALID_FLAGS);
	}
	
	private void clearFlags() {
		removeUserDataProperty(KEY_USERDATA_FLAGS);
	}
	
	private boolean isFlagsModified() {
		return isUserDataModified(KEY_USERDATA_FLAGS);
	}
	
	
	public void setCredential(final String username, final String password) {
		setUsername(username);
		setPassword(password);
	}

	/**
	 * Sets region, language, account id and age in that order through their individual setters.
	 */
	public void setAccountInfo(final String region, final String language, final long accountId, final long age) {
		setRegion(region);
		setLanguage(language);
		setAccountId(accountId);
		setAge(age);
	}
	
	public void setAutoSignInFlag(final boolean isAutoSignIn) {
		int flags = getFlags();
		// Sets or clears only bit 0 and keeps the others. For example, flags 6 becomes 7 when
		// enabling, and 7 becomes 6 when disabling.
		flags = (isAutoSignIn ? (flags | FLAG_AUTO_SIGNIN) : (flags & ~FLAG_AUTO_SIGNIN));
		setFlags(flags);
	}
	
	public boolean getAutoSignInFlag() {
		final int flags = getFlags();
		// Tests the single bit: flags 5 gives true and flags 4 gives false.
		return ((flags & FLAG_AUTO_SIGNIN) == FLAG_AUTO_SIGNIN);
	}

	/**
	 * Removes the whole flags entry, not only the auto sign-in bit.
	 */
	protected void clearAutoSignInFlag() {
		clearFlags();
	}
	
	public boolean isAutoSignInFlagModified() {
		return isFlagsModified();
	}

	@Override
	protected void clearCredentialProperties() {
		clearUsername();
		clearPassword();
	}

	@Override
	protected void clearUserDataProperties() {
		// Clears every user data key this class writes, including the flags entry.
		clearRegion();
		clearLanguage();
		clearAccountId();
		clearAge();
		clearFlags();
	}
}
