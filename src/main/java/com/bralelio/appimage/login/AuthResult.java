/*
 * Immutable outcome of a login or logout step: a Result plus either credentials or an int error
 * message. A login that produced credentials carries the provider token, account type and digest.
 * authSuccess(), authFailed() and authCancelled() return shared instances with null credentials,
 * while of and the three-argument authSuccess build new ones. Results must therefore be compared
 * through success(), failure() and cancelled() rather than by identity.
 */
package com.bralelio.appimage.login;

public final class AuthResult {
    /**
     * Sentinel for no message; hasErrorMsg compares against it, so of(result, -1) reads as having
     * no message.
     */
    public static final int NO_ERROR_MSG = -1;

    private static final AuthResult SUCCESS = new AuthResult( Result.SUCCESS );
    private static final AuthResult FAILED = new AuthResult( Result.FAILED );
    private static final AuthResult CANCELLED = new AuthResult( Result.CANCELLED );
    private final Result mResult;
    private final String mAuthToken;
    private final String mAccountType;
    private final String mDigest;
    private final int mErrorMsg;

    private AuthResult(Result result){
        this(result, NO_ERROR_MSG);
    }

    private AuthResult(Result result, int errorMsg){
        mResult = result;
        mAuthToken = null;
        mAccountType = null;
        mDigest = null;
        mErrorMsg = errorMsg;
    }

    /**
     * The only constructor that stores credentials; it always clears the error message, so a
     * result never holds both.
     */
    private AuthResult(Result result, String authToken, String accountType, String digest){
        mResult = result;
        mAuthToken = authToken;
        mAccountType = accountType;
        mDigest = digest;
        mErrorMsg = NO_ERROR_MSG;
    }

    public static AuthResult of(Result result){
        return new AuthResult(result, NO_ERROR_MSG);
    }

    public static AuthResult of(Result result, int errorMsg){
        return new AuthResult(result, errorMsg);
    }

    public static AuthResult authSuccess(String authToken, String accountType, String digest){
        return new AuthResult(Result.SUCCESS, authToken, accountType, digest);
    }

    public static AuthResult authSuccess(){
        // The shared instance has a null token, account type and digest; use the three-argument
        // overload when the caller needs them.
        return SUCCESS;
    }

    public static AuthResult authFailed(){
        return FAILED;
    }

    public static AuthResult authCancelled(){
        return CANCELLED;
    }

    public Result getResult(){
        return mResult;
    }

    public boolean success(){
        return mResult == Result.SUCCESS;
    }

    public boolean failure(){
        return mResult == Result.FAILED;
    }

    public boolean cancelled(){
        return mResult == Result.CANCELLED;
    }

    public String getAuthToken(){
        return mAuthToken;
    }

    public String getAccountType(){
        return mAccountType;
    }

    public String getDigest(){
        return mDigest;
    }

    public boolean hasErrorMsg(){
        return mErrorMsg != NO_ERROR_MSG;
    }

    public int getErrorMsg(){
        return mErrorMsg;
    }
}
