/*
 * Converts account types between int codes and string names; toInt matches case by case, so
 * "google" gives UNDEFINED, and a null string throws NullPointerException from the switch.
 */
package com.bralelio.appimage.login;

public class AccountType {
    public final static int UNDEFINED = 0;
    public final static int SNEI = 1;
    public final static int GOOGLE = 2;
    public final static int FACEBOOK = 3;

    public static int toInt(String stringValue) {
        switch (stringValue) {
            case "SNEI":
                return SNEI;
            case "Google":
                return GOOGLE;
            case "Facebook":
                return FACEBOOK;
            default:
                return UNDEFINED;
        }
    }

    /**
     * Any code outside 1 to 3 gives "Undefined", which toInt maps back to UNDEFINED (0).
     */
    public static final String toString(int value) {
        switch (value) {
            case SNEI:
                return "SNEI";
            case GOOGLE:
                return "Google";
            case FACEBOOK:
                return "Facebook";
            default:
                return "Undefined";
        }
    }

}
