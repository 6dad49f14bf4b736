/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services.
 */
package com.google.android.gms.common.api;

public final class Status {

    public static final Status RESULT_SUCCESS = new Status(0);
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    public static final Status RESULT_CANCELED = new Status(12501);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Only 0 succeeds here; Play services also counts negative codes as success.
     */
    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
