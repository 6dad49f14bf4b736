/*
 * Concrete account type that holds five credential values (region, language, yob, mob, dob) and
 * one user-data value (age) in AccountInfo's maps. Each value has a setter that stores a modified
 * entry, a getter that falls back to an INVALID_ constant, a protected remover and a modified
 * check. The two clear hooks call the removers, and the base constructor runs them through
 * clear().
 */
package com.draratro.snei.np.android.account;

public class GuestAccountInfo extends AccountInfo {

    /**
     * These are the defaults the getters return when their key is missing.
     */
    public static final String INVALID_REGION = "";

    public static final String INVALID_LANGUAGE = "";

    public static final int INVALID_YOB = -1;

    public static final int INVALID_MOB = -1;

    public static final int INVALID_DOB = -1;

    public static final long INVALID_AGE = -1;

    /**
     * Map keys for the stored entries. Changing one makes strings saved by the serialize methods
     * load under a key the getters no longer read.
     */
    private static final String KEY_CREDENTIAL_REGION = "Se4";

    private static final String KEY_CREDENTIAL_LANGUAGE = "K17";

    private static final String KEY_CREDENTIAL_YOB = "u3P";

    private static final String KEY_CREDENTIAL_MOB = "eMZ";

    private static final String KEY_CREDENTIAL_DOB = "9Zy";

    private static final String KEY_USERDATA_AGE = "zPf";

    private static final String KEY_VERSION = "CEf";

    private static final int VERSION_1 = 1;

    private static final int CURRENT_VERSION = VERSION_1;

    /**
     * Every setter marks its entry modified, so merging this instance into another overwrites that
     * key there. A null region is not stored.
     */
    public void setRegion(String region) {

        setCredentialProperty(KEY_CREDENTIAL_REGION, region, true);
    }

    public String getRegion() {

        return getCredentialProperty(KEY_CREDENTIAL_REGION, INVALID_REGION);
    }

    protected void clearRegion() {
        removeCredentialProperty(KEY_CREDENTIAL_REGION);
    }

    public boolean isRegionModified() {
        return isCredentialModified(KEY_CREDENTIAL_REGION);
    }

    public void setLanguage(String language) {
        setCredentialProperty(KEY_CREDENTIAL_LANGUAGE, language, true);
    }

    public String getLanguage() {
        return getCredentialProperty(KEY_CREDENTIAL_LANGUAGE, INVALID_LANGUAGE);
    }

    protected void clearLanguage() {
        removeCredentialProperty(KEY_CREDENTIAL_LANGUAGE);
    }

    public boolean isLanguageModified() {
        return isCredentialModified(KEY_CREDENTIAL_LANGUAGE);
    }

    /**
     * The int is boxed to Integer, which getYob unboxes; a stored value of another type throws
     * ClassCastException there.
     */
    public void setYob(int yob) {
        setCredentialProperty(KEY_CREDENTIAL_YOB, yob, true);
    }

    public int getYob() {
        return getCredentialProperty(KEY_CREDENTIAL_YOB, INVALID_YOB);
    }

    protected void clearYob() {
        removeCredentialProperty(KEY_CREDENTIAL_YOB);
    }

    public boolean isYobModified() {
        return isCredentialModified(KEY_CREDENTIAL_YOB);
    }

    public void setMob(int mob) {
        setCredentialProperty(KEY_CREDENTIAL_MOB, mob, true);
    }

    public int getMob() {
        return getCredentialProperty(KEY_CREDENTIAL_MOB, INVALID_MOB);
    }

    protected void clearMob() {
        removeCredentialProperty(KEY_CREDENTIAL_MOB);
    }

    public boolean isMobModified() {
        return isCredentialModified(KEY_CREDENTIAL_MOB);
    }

    public void setDob(int dob) {
        setCredentialProperty(KEY_CREDENTIAL_DOB, dob, true);
    }

    public int getDob() {
        return getCredentialProperty(KEY_CREDENTIAL_DOB, INVALID_DOB);
    }

    protected void clearDob() {
        removeCredentialProperty(KEY_CREDENTIAL_DOB);
    }

    public boolean isDobModified() {
        return isCredentialModified(KEY_CREDENTIAL_DOB);
    }

    /**
     * Stored as a Long in user data rather than credentials, so it is serialized separately and
     * removed by clearUserDataProperties.
     */
    public void setAge(long age) {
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

    public GuestAccountInfo() {
        super();
    }

    /**
     * Fills all five credential entries, each marked modified.
     */
    public GuestAccountInfo(String region, String language, int yob, int mob, int dob) {
        super();
        clear();
        setCredential(region, language, yob, mob, dob);
    }

    public void setCredential(String region, String language, int yob, int mob, int dob) {
        setRegion(region);
        setLanguage(language);
        setYob(yob);
        setMob(mob);
        setDob(dob);
    }

    public void setUserData(long age) {
        setAge(age);
    }

    @Override
    protected void clearCredentialProperties() {
        clearRegion();
        clearLanguage();
        clearYob();
        clearMob();
        clearDob();
    }

    @Override
    protected void clearUserDataProperties() {
        // Only the age key is removed, so the digest entry kept by AccountInfo survives clear().
        clearAge();
    }
}
