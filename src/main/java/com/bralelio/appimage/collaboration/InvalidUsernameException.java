/*
 * A checked exception for a rejected username. Besides the message it carries a numeric error
 * code, with two codes defined as constants here, and a date value.
 */
package com.bralelio.appimage.collaboration;

public class InvalidUsernameException extends Exception {

    public static final int ERROR_EDIT_DATE_NOT_REACHED = 5001;

    public static final int ERROR_UNAVAILABLE = 5002;

    private final int mCode;

    private final long mDate;

    public InvalidUsernameException(int code, long date, String detailMessage) {
        super(detailMessage);
        mCode = code;
        mDate = date;
    }

    public int getErrorCode() {
        return mCode;
    }

    public long getDate() {
        return mDate;
    }
}
